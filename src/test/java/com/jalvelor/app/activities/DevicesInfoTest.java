/*
 * Checks the WM622 info screen, opened through a model screen's upgrade button. It shows the three
 * version registers, fills its pager and copies the versions to the clipboard. After a confirmed
 * factory reset it changes register 18 and closes. The process is ended after each test so state
 * does not carry over.
 */
package com.jalvelor.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import androidx.viewpager.widget.ViewPager;
import com.jalvelor.app.R;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import standin.Host;
import standin.UsbDeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class DevicesInfoTest {

    @After
    public void endProcess() {
        Host.endProcess();
    }

    @Test
    public void wm622InfoCopyAndFactoryReset() {
        // the user allowed the microphone before
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        UsbDeviceStandIn d = UsbDeviceStandIn.of("0x0407");
        // Each register holds a version, low byte first: 0x030201 shows as V1.2.3, 0x000102 as
        // V2.1.0 and 0x030000 as V0.0.3.
        d.regs.put(2, 0x030201);
        d.regs.put(3, 0x000102);
        d.regs.put(4, 0x030000);
        Activity wm = Wm650Test.open(d);
        wm.findViewById(R.id.bt_upgradeActivity).performClick();
        Activity info = Host.follow();
        assertEquals(DevicesInfoActivity.class, info.getClass());
        // Gives the screen time to read the registers before its texts are collected.
        Host.run(1500);
        List<String> texts = Host.texts(info.getWindow().getDecorView());
        assertTrue(texts.containsAll(List.of("V1.2.3", "V2.1.0", "V0.0.3")));
        // The pager must have at least one page once the data has arrived.
        assertTrue(((ViewPager) info.findViewById(R.id.viewpager_page)).getAdapter().getCount() > 0);
        info.findViewById(R.id.copy_button).performClick();
        // The copy button puts the info text on the clipboard; its first item is read back here.
        String clip = info.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(clip.contains("V1.2.3"));
        // factory reset: KSD 1, the device's settings go back to defaults, the screens close
        d.regs.put(18, 0x0500);
        info.findViewById(R.id.tv_ResetFactory).performClick();
        // The reset is written only after the dialog's confirm button is pressed.
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_confirm).performClick();
        Host.run(300);
        assertEquals(0x0A00, d.reg(18));
        // The info screen closes itself after the reset.
        assertTrue(info.isFinishing());
    }
}

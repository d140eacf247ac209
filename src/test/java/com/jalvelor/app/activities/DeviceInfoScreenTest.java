/*
 * Checks the device info screen reached through a model screen's upgrade button. The screen shows
 * the firmware and DSP versions and the serial number it reads from the device. Its reset button
 * writes 2010 to register 0x100A and shows a toast, and back returns result code 1.
 */
package com.jalvelor.app.activities;

import static com.jalvelor.app.project.ModelScreen.pass;
import static com.jalvelor.app.project.ModelScreen.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import com.jalvelor.app.R;
import com.jalvelor.app.project.ModelScreen;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import standin.Host;
import standin.UsbDeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoScreenTest extends ModelScreen {

    @Test
    public void versionsAndSerialAreShownAndFactoryResetIsSent() {
        UsbDeviceStandIn d = UsbDeviceStandIn.of("P0KT02");
        Activity screen = ModelScreen.screenOf(d);
        tap(screen.findViewById(R.id.bt_upgradeActivity));
        // Host.follow returns the activity that the tap started.
        Activity about = Host.follow();
        assertTrue(about instanceof AActivity);
        pass(500);
        // All the texts on the screen are joined into one string, so a single contains check
        // covers every view, and the same string serves as the failure message.
        String texts = Host.texts(about.getWindow().getDecorView()).toString();
        assertTrue(texts, texts.contains(about.getString(R.string.firmware_version) + "V1.2.3"));
        assertTrue(texts, texts.contains(about.getString(R.string.dsp_version) + "V2.0.1"));
        assertTrue(texts, texts.contains("SN:PX022024000123"));
        tap(about.findViewById(R.id.tv_reset));
        pass(300);
        assertEquals(2010, d.reg(0x100A));
        assertEquals(about.getString(R.string.reset_factory_setting), ShadowToast.getTextOfLatestToast());
        tap(about.findViewById(R.id.iv_back));
        assertEquals(1, shadowOf(about).getResultCode());
    }
}

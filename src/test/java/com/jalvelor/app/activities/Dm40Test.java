/*
 * Robolectric tests for the DM40 live screen, opened for device 1042. The first taps the controls
 * and checks the register each one writes, then goes on to the info screen, copying, the firmware
 * screen and a factory reset. The second checks that a state the device reports is shown without
 * being written back, and that the tab it names is the one styled. The third checks that
 * confirming the external output writes its register and closes the screen. The process is ended
 * after each test so the next one starts fresh.
 */
package com.jalvelor.app.activities;

import static com.jalvelor.app.activities.T1FamilyTest.open;
import static com.jalvelor.app.activities.T1FamilyTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;
import com.jalvelor.app.customview.SceneSelectorRadioView;
import java.util.List;
import org.robolectric.util.ReflectionHelpers;
import com.jalvelor.app.R;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import standin.Host;
import standin.UsbDeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class Dm40Test {

    @After
    public void endProcess() {
        Host.endProcess();
    }

    @Test
    public void liveScreenWritesItsRegisters() {
        UsbDeviceStandIn d = UsbDeviceStandIn.of("1042");
        Activity a = open(d);
        // open chooses the screen class from the device, so this checks that 1042 leads to the
        // live screen.
        assertEquals(Dm40LiveActivity.class, a.getClass());
        assertTrue(Host.texts(a.getWindow().getDecorView()).contains("Noise reduction"));
        d.regs.put(8320, 50);   // the level the device streams: 50 lights 22 bars
        Host.run(300);
        ViewGroup meter = a.findViewById(R.id.level_layout);
        // The meter has 32 bars, each a container whose first child carries the bar's background
        // colour.
        int lit = 0;
        for (int i = 0; i < 32; i++) {
            View bar = ((ViewGroup) meter.getChildAt(i)).getChildAt(0);
            if (((GradientDrawable) bar.getBackground()).getColor().getDefaultColor() != 0xFF4A4F57) lit++; // unlit grey
        }
        assertEquals(22, lit);
        // Each tap toggles one control; the register checks below follow the same order.
        tap(a.findViewById(R.id.llMicContainer));
        tap(a.findViewById(R.id.dpSwitch));
        tap(a.findViewById(R.id.lights_switch));
        tap(a.findViewById(R.id.cbMonitor));
        tap(a.findViewById(R.id.noiseReductionView).findViewById(R.id.radio_powerful));
        assertEquals(1, d.reg(8317)); // mute
        assertEquals(1, d.reg(8321)); // DP switch off (the device keeps it inverted)
        assertEquals(1, d.reg(8329)); // lights on
        assertEquals(1, d.reg(8367)); // monitor routing: monitor
        assertEquals(1, d.reg(8324)); // noise reduction on, strong
        assertEquals(2, d.reg(8325));
        SeekBar gain = a.findViewById(R.id.vcGain).findViewById(R.id.seekbar);
        SeekBar volume = a.findViewById(R.id.vcVolume).findViewById(R.id.volSeekbar);
        gain.setProgress(40);   // a drag ends on a value
        // The change listener is called here as the end of a drag would call it; setProgress alone
        // is not what the register checks rely on.
        shadowOf(gain).getOnSeekBarChangeListener().onStopTrackingTouch(gain);
        volume.setProgress(30);
        shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);
        SceneSelectorRadioView scenes = a.findViewById(R.id.sceneSelector);
        // Reflection reads the private fields radioButtons and sceneItemContainer, so renaming
        // them breaks this test.
        tap(ReflectionHelpers.<List<View>>getField(scenes, "radioButtons").get(2));  // tab 2, then its second scene
        tap(ReflectionHelpers.<ViewGroup>getField(scenes, "sceneItemContainer").getChildAt(1));
        assertEquals(40, d.reg(8318));
        assertEquals(30, d.reg(8319));
        assertEquals(0x0102, d.reg(8226));
        d.regs.put(13, 30);   // a second mic, whose version is reported after the receiver's
        // The upgrade button leads to the info screen, which follows the tap.
        tap(a.findViewById(R.id.bt_upgrade_layout));
        Activity info = Host.follow();
        Host.run(2000);
        tap(info.findViewById(R.id.copy_button));
        ClipboardManager clipboard = info.getSystemService(ClipboardManager.class);
        // The copied text must include the receiver's version.
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains("RX:V 1.0.5"));
        // the firmware screen: nothing in the app opens it, Android launches it
        Activity firmware = Host.launch(Dm40LiveFirmwareUpgradeActivity.class, new Intent());
        Host.run(1000);
        assertTrue(Host.texts(firmware.getWindow().getDecorView()).contains("SN1042"));
        // The firmware screen is closed before the info screen is used again.
        firmware.finish();
        tap(info.findViewById(R.id.tv_ResetFactory));
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_confirm).performClick();
        Host.run(500);
        assertEquals(1, d.reg(0x20AE)); // factory reset
        // Detaching and running on lets the removal be handled before the test ends.
        d.detach();
        Host.run(200);
    }

    /** States the receiver reports are shown and not written back; its scene tab is the one styled. */
    @Test
    public void reportedStatesAreShownNotWrittenBack() {
        UsbDeviceStandIn d = UsbDeviceStandIn.of("1042");
        d.regs.put(8226, 0x0002);   // scene tab 2
        Activity a = open(d);
        // Bytes 5 and 6 hold 8367 low byte first, and byte 4 is 4 in this report; the loop below
        // treats a frame with byte 4 equal to 3 and this address as a write.
        d.push(new byte[]{(byte) 0xC4, 11, 0, 0, 4, (byte) 0xAF, 0x20, 3, 0, 0, 0});   // 8367: monitor and phone both on
        Host.run(300);
        assertTrue(((CheckBox) a.findViewById(R.id.cbMonitor)).isChecked());
        assertTrue(((CheckBox) a.findViewById(R.id.cbPhone)).isChecked());
        // d.sent returns the 0xC4 frames the app sent; none of them may write 8367 back.
        for (byte[] f : d.sent(0xC4)) {
            assertFalse(f[4] == 3 && (f[5] & 0xFF) == 0xAF && (f[6] & 0xFF) == 0x20);   // no write of 8367
        }
        // The selected tab's label must be bold and the others plain, read through the private
        // textViews field.
        List<TextView> labels = ReflectionHelpers.getField(a.findViewById(R.id.sceneSelector), "textViews");
        assertEquals(Typeface.DEFAULT_BOLD, labels.get(2).getTypeface());
        assertEquals(Typeface.DEFAULT, labels.get(0).getTypeface());
    }

    /** The external output, once confirmed, is written and the screen closes (the app drops the receiver). */
    @Test
    public void externalOutputRemovesTheReceiver() {
        UsbDeviceStandIn d = UsbDeviceStandIn.of("1042");
        Activity a = open(d);
        // A single UP touch is dispatched to the switch, and the confirm dialog is expected to
        // open from it.
        a.findViewById(R.id.phoneExternalSwitch).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_confirm).performClick();
        Host.run(300);
        // Register 8372 is written only after the confirm button is pressed.
        assertEquals(1, d.reg(8372));
        assertTrue(a.isFinishing());
        d.detach();
        Host.run(200);
    }
}

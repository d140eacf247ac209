/*
 * Robolectric tests for the T1 Pro receivers: the upgrade screen they open, a firmware write read
 * from a file in the app's files directory, and the T1ProActivity controls, each checked against
 * the device's register values. They reuse T1FamilyTest.open and tap, so each device is opened
 * through the normal start and each tap is a pressed click spaced out on the wall clock. Every
 * test detaches its device and runs 200 ms at the end.
 */
package com.jalvelor.app.activities;

import static com.jalvelor.app.activities.T1FamilyTest.open;
import static com.jalvelor.app.activities.T1FamilyTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import com.jalvelor.app.R;
import com.jalvelor.app.bis.Ucmm;
import com.jalvelor.app.bis.Ucmr;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import standin.C4Records;
import standin.Host;
import standin.UsbDeviceStandIn;

/** T1 Pro registers only in a debug build (DebugBuild). */
@RunWith(RobolectricTestRunner.class)
public class T1ProTest extends DebugBuild {

    @Test
    public void screenWritesAndUpgradeRunsFromTheFile() throws Exception {
        UsbDeviceStandIn d = UsbDeviceStandIn.of("1048");
        Activity up = open(d);
        // Device 1048 opens the upgrade screen first, not a control screen.
        assertEquals(WsUpgradeActivity.class, up.getClass());
        assertTrue(Host.texts(up.getWindow().getDecorView()).contains("1.2.3")); // receiver version read

        byte[] image = new byte[500];
        // Each byte is its index cut to a byte, e.g. index 300 becomes 44, so the image is not all
        // one value.
        for (int i = 0; i < image.length; i++) image[i] = (byte) i;
        Files.write(new File(up.getFilesDir(), "WaveT1Pro_TypeC_Rx.up").toPath(), image);
        // The device's size register is set to the file length, 500.
        d.regs.put(C4Records.UP_SIZE, image.length);
        tap(up.findViewById(R.id.confirm_button));
        // Picks the dialog's rx_layout entry, the receiver target.
        ShadowDialog.getLatestDialog().findViewById(R.id.rx_layout).performClick();
        // 3000 ms of app clock for the transfer to reach the completion dialog.
        Host.run(3000);
        Dialog done = ShadowDialog.getLatestDialog();
        assertTrue(Host.texts(done.getWindow().getDecorView()).contains(up.getString(R.string.Upgrade_completed)));

        // T1ProActivity: nothing in the app opens it, Android launches it
        Activity t1 = Host.launch(T1ProActivity.class, new Intent());
        // 2000 ms for the newly launched screen to read the registers before the level is changed.
        Host.run(2000);
        d.regs.put(0x44, 50);   // the level the receiver streams: 50 lights bars 0-21
        Host.run(300);
        ViewGroup meter = t1.findViewById(R.id.level_layout);
        // Bars 0 and 21 bracket the lit range and 22 is the first bar past it, so a mapping off by
        // one bar fails one of the three checks.
        int[] bars = {0, 21, 22};
        int[] colours = {R.color.level_low_color, R.color.level_low_color, R.color.level_normal_color};
        for (int i = 0; i < 3; i++) {
            View bar = meter.getChildAt(bars[i]).findViewById(R.id.level_view);
            assertEquals(t1.getColor(colours[i]), ((GradientDrawable) bar.getBackground()).getColor().getDefaultColor());
        }
        tap(t1.findViewById(R.id.reverb_switch));
        for (int id : new int[]{R.id.mic_seekbar, R.id.reverb_seekbar}) {   // drags that end at 7
            SeekBar bar = t1.findViewById(id);
            Thread.sleep(60);   // the screen throttles writes to one per 50 ms of the wall clock
            bar.setProgress(6);
            // Stepping through 6 and ending the drag at 7 leaves 7 as the value asserted in 0x2024
            // and 0x2026.
            bar.setProgress(7);
            shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        }
        tap(t1.findViewById(R.id.radio_stereo));
        assertEquals(1, d.reg(0x2025));  // reverb on, level 7
        assertEquals(7, d.reg(0x2026));
        assertEquals(7, d.reg(0x2024));  // gain
        assertEquals(1, d.reg(0x46));    // stereo
        tap(t1.findViewById(R.id.mute_tx1));
        tap(t1.findViewById(R.id.noise_switch));
        tap(t1.findViewById(R.id.Indicator_switch));
        tap(t1.findViewById(R.id.autoOff_switch));
        tap(t1.findViewById(R.id.radio_warmth));  // an EQ level while EQ is off turns it on
        assertEquals(1, d.reg(0x202C));
        assertEquals(1, d.reg(0x2022));  // mute
        assertEquals(1, d.reg(0x2027));  // noise reduction
        assertEquals(1, d.reg(0x202B));  // indicator
        assertEquals(15, d.reg(0x202A)); // auto power off
        tap(t1.findViewById(R.id.external_switch));   // external output, once confirmed, closes the screen
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_confirm).performClick();
        Host.run(300);
        // The confirmed external-output write lands in register 0x4A before the screen finishes.
        assertEquals(1, d.reg(0x4A));
        assertTrue(t1.isFinishing());

        d.detach();
        Host.run(200);
    }

    @Test
    public void newestVersionsTheDeviceHasOfferNoUpgrade() {
        UsbDeviceStandIn d = UsbDeviceStandIn.of("1049");
        Activity up = open(d);
        Ucmr device = Ucmm.getInstance().getUcmr(Ucmm.getInstance().getCur());
        // Setting the newest versions equal to the current ones leaves nothing newer to install.
        device.setNewRx_version(device.getCurRx_version());   // the update server's newest versions
        device.setNewTx_version(device.getCurTx1_version());
        // This broadcast makes the screen re-evaluate the versions set above.
        up.sendBroadcast(new Intent("com.android.version_success"));
        Host.run(300);
        assertFalse(up.findViewById(R.id.confirm_button).isEnabled());
        d.detach();
        Host.run(200);
    }

    @Test
    public void missingFileLeavesItPreparing() {
        UsbDeviceStandIn d = UsbDeviceStandIn.of("1049");
        Activity up = open(d);
        tap(up.findViewById(R.id.confirm_button));
        ShadowDialog.getLatestDialog().findViewById(R.id.rx_layout).performClick();
        // No file was written, so after 2000 ms the screen must still show Firmware_preparing.
        Host.run(2000);
        assertTrue(Host.texts(up.getWindow().getDecorView()).contains(up.getString(R.string.Firmware_preparing)));
        // Nothing matching d.sent(0xAA, 0x55) reached the device, so no transfer began.
        assertTrue(d.sent(0xAA, 0x55).isEmpty());
        d.detach();
        Host.run(200);
    }
}

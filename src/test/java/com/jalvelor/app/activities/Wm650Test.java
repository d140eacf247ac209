package com.jalvelor.app.activities;

import static com.jalvelor.app.project.ModelScreen.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import org.robolectric.android.controller.ActivityController;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.SeekBar;
import com.jalvelor.app.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import standin.Host;
import standin.Ksd;
import standin.UsbDeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class Wm650Test {

    @After
    public void endProcess() {
        Host.endProcess();
    }

    /** Welcome -> SpActivity (agree, cancel) -> attach the device -> the screen it auto-opens. */
    static Activity open(UsbDeviceStandIn device) {
        start(device);
        Activity screen = Host.follow();
        Host.run(1500);
        return screen;
    }

    /** Welcome -> SpActivity (agree, cancel) -> attach the device; the app then asks to open its screen. */
    static void start(UsbDeviceStandIn device) {
        Host.startApp();
        device.attach();
        Host.run(1000);
    }

    static void press(View v) {
        v.setPressed(true);
        v.performClick();
        v.setPressed(false);
    }

    @Test
    public void wm650ControlsReachTheDevice() {
        UsbDeviceStandIn d = UsbDeviceStandIn.of("0x0401");
        Activity s = open(d);
        assertEquals(WM650Activity.class, s.getClass());
        assertTrue(Host.texts(s.getWindow().getDecorView()).containsAll(java.util.List.of("Tx1", "80%", "Tx2")));
        // gain: a drag to 15 is written (18 = [1,15]) and the device's answer shows
        SeekBar gain = s.findViewById(R.id.seekbar);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(gain).getOnSeekBarChangeListener();
        gain.setProgress(15);
        drag.onStopTrackingTouch(gain);
        Host.run(300);
        assertEquals(15, d.reg(18) >> 8);
        assertEquals("15", text(s, R.id.currentValue_progress));
        // noise reduction: switch off, the strong preset (switch back on), then custom at the stored 7
        press(s.findViewById(R.id.toggle_switch));
        Host.run(200);
        assertEquals(1, d.reg(46) >> 8);
        press(s.findViewById(R.id.radio_powerful));
        Host.run(200);
        assertEquals(2, d.reg(46) >> 8);
        assertEquals(14, d.reg(12) >> 8 & 0xFF);
        assertTrue(((RadioButton) s.findViewById(R.id.radio_powerful)).isChecked());
        press(s.findViewById(R.id.custom_noise_switch));
        Host.run(200);
        assertEquals(0x010700, d.reg(12));
        assertEquals("7", text(s, R.id.noise_progress));
        // mute Tx1: 19 = [1,2], the answer keeps it muted
        press(s.findViewById(R.id.mute_tx1));
        Host.run(200);
        assertEquals(2, d.reg(19) >> 8);
        // EQ dialog: High -> 47 = [1,5]
        s.findViewById(R.id.eq_Button).performClick();
        press(ShadowDialog.getLatestDialog().findViewById(R.id.radio_High));
        Host.run(200);
        assertEquals(5, d.reg(47) >> 8);
        assertTrue(((CompoundButton) s.findViewById(R.id.cooledit_switch)).isChecked());
        // mono: 10 = [1,1]
        press(s.findViewById(R.id.radio_mono));
        Host.run(2200);
        assertEquals(1, d.reg(10) >> 8);
        assertTrue(((RadioButton) s.findViewById(R.id.radio_mono)).isChecked());
        // level meter: the device streams type-21 frames at 200, the lowest bar lights
        d.regs.put(21, 200);
        Host.run(300);
        d.regs.remove(21);
        assertEquals(s.getColor(R.color.level_low_color), barColor(s, 0));
        // help opens the web view
        s.findViewById(R.id.helpSupport_layout).performClick();
        assertEquals(WVActivity.class, Host.follow().getClass());
        // external output (off = 2): confirm writes 24 = [1,1], which the device reports as on, and the screen closes
        press(s.findViewById(R.id.exocytosis_switch));
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_confirm).performClick();
        Host.run(300);
        assertEquals(1, d.reg(24) >> 8);
        assertTrue(s.isFinishing());
    }

    @Test
    public void wm622MeterFromTheMicrophoneVoiceAndSoundEffects() throws InterruptedException {
        // the phone hears a loud tone
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) data[offset + i] = (short) (i % 2 == 0 ? 16000 : -16000);
                return size;
            }
        });
        UsbDeviceStandIn d = UsbDeviceStandIn.of("0x0408");
        start(d);
        // the screen asks for the microphone; the user allows it in the system dialog, which pauses the screen
        ActivityController<WM650Activity> c = Robolectric.buildActivity(WM650Activity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        WM650Activity s = c.get();
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(s).getLastRequestedPermission().requestedPermissions[0]);
        c.pause();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        s.onRequestPermissionsResult(100, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        c.resume();
        Host.run(1500);
        assertEquals("WM622", text(s, R.id.tv_device_name));
        // a loud tone lights the top bars (the recording thread runs in real time)
        assertTrue(SettingsTest.await(() -> s.getColor(R.color.level_hight_color) == barColor(s, 28), 5000));
        // voice changer: Lolita -> 51 = [1,3]
        press(s.findViewById(R.id.voice_lolita));
        Host.run(200);
        assertEquals(3, d.reg(51) >> 8);
        assertTrue(((RadioButton) s.findViewById(R.id.voice_lolita)).isChecked());
        // sound effect: Warmth -> 47 = [1,4], the effects switch turns on
        press(s.findViewById(R.id.bt_warmth));
        Host.run(200);
        assertEquals(4, d.reg(47) >> 8);
        assertTrue(((CompoundButton) s.findViewById(R.id.sound_switch)).isChecked());
        // noise cancelling (phone side of the WM622): Medium -> 12 = [1,1,2]
        press(s.findViewById(R.id.radio_medium));
        Host.run(200);
        assertEquals(0x020100, d.reg(12));
        assertTrue(((RadioButton) s.findViewById(R.id.radio_medium)).isChecked());
    }

    static int barColor(Activity a, int i) {
        ViewGroup bar = (ViewGroup) ((ViewGroup) a.findViewById(R.id.level_layout)).getChildAt(i);
        return ((GradientDrawable) bar.findViewById(R.id.level_view).getBackground()).getColor().getDefaultColor();
    }
}

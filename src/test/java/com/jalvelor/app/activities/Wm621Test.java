package com.jalvelor.app.activities;

import static com.jalvelor.app.activities.T1FamilyTest.open;
import static com.jalvelor.app.activities.T1FamilyTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import com.jalvelor.app.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import standin.Host;
import standin.UsbDeviceStandIn;

/** WM621 registers only in a debug build (DebugBuild). */
@RunWith(RobolectricTestRunner.class)
public class Wm621Test extends DebugBuild {

    @Test
    public void screenAndPresetsWriteTheirRegisters() throws InterruptedException {
        // the person has let the app use the microphone (the screen's level meter) before
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.RECORD_AUDIO");
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override   // the phone hears a loud tone
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) data[offset + i] = (short) (i % 2 == 0 ? 16000 : -16000);
                return size;
            }
        });
        UsbDeviceStandIn d = UsbDeviceStandIn.of("1033");
        Activity a = open(d);
        assertEquals(WM621Activity.class, a.getClass());
        ViewGroup meter = a.findViewById(R.id.level_layout);   // a loud tone lights every band in its colour
        int[] bands = {R.color.level_low_color, R.color.level_middle_color, R.color.level_hight_color};
        int[] bars = {0, 22, 31};
        assertTrue(SettingsTest.await(() -> a.getColor(bands[2]) == ((GradientDrawable) meter.getChildAt(31)
                .findViewById(R.id.level_view).getBackground()).getColor().getDefaultColor(), 5000)); // the recording thread runs in real time
        for (int i = 0; i < 3; i++) {
            View bar = meter.getChildAt(bars[i]).findViewById(R.id.level_view);
            assertEquals(a.getColor(bands[i]), ((GradientDrawable) bar.getBackground()).getColor().getDefaultColor());
        }
        for (int id : new int[]{R.id.mic_seekbar, R.id.monitor_seekbar}) {   // a drag that ends at 15
            SeekBar bar = a.findViewById(id);
            Thread.sleep(60);   // the screen throttles writes to one per 50 ms of the wall clock
            bar.setProgress(14);
            bar.setProgress(15);
            shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        }
        Host.run(300);
        assertEquals(14, d.reg(8318));     // shown 1-based
        assertEquals(14, d.reg(8319));
        tap(a.findViewById(R.id.mute_tx1));
        tap(a.findViewById(R.id.voice_goddess));
        tap(a.findViewById(R.id.radio_ktv));
        tap(a.findViewById(R.id.toggle_side));   // side chain on, then Bluetooth off, which locks side chain
        tap(a.findViewById(R.id.toggle_blue));
        tap(a.findViewById(R.id.toggle_side));
        assertEquals(1, d.reg(8332));
        assertEquals(0, d.reg(8333));
        assertEquals(1, d.reg(8317));      // mute Tx1
        assertEquals(2, d.reg(8330));      // goddess
        assertEquals(0x0300, d.reg(8337)); // karaoke, its saved style 0
        tap(a.findViewById(R.id.scene_select));  // the style dialog: Cabaret
        tap(((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.scene_select_layout)).getChildAt(2));
        assertEquals(0x0302, d.reg(8337));
        tap(a.findViewById(R.id.bt_scene_presets));
        Activity p = Host.follow();
        Host.run(2000);
        tap(p.findViewById(R.id.radio_vlog));       // vlog at its saved style: the style and its stored values
        assertEquals(0x0100, d.reg(8337));
        tap(p.findViewById(R.id.radio_powerful));   // noise reduction strong, kept for this style
        assertEquals(2, d.reg(8325));
        tap(p.findViewById(R.id.radio_ktv));
        assertEquals(1, d.reg(8325));               // karaoke's own (default) values
        tap(p.findViewById(R.id.radio_vlog));
        assertEquals(2, d.reg(8325));
        tap(p.findViewById(R.id.tv_ResetFactory));
        assertEquals(1, d.reg(8325));
        p.finish();
        Host.run(300);
        tap(a.findViewById(R.id.toggle_external));   // external sound, once confirmed, closes the screen
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_confirm).performClick();
        Host.run(300);
        assertEquals(1, d.reg(8334));
        assertTrue(a.isFinishing());
        d.detach();
        Host.run(200);
    }
}

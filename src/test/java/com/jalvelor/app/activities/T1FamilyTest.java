package com.jalvelor.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import com.jalvelor.app.R;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import standin.Host;
import standin.UsbDeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class T1FamilyTest {

    @After
    public void endProcess() {
        Host.endProcess();
    }

    /** The start as a person goes (Host.open), then the screen SpActivity opens for the device. */
    static Activity open(UsbDeviceStandIn device) {
        Activity screen = Host.open(device, 4000);
        Host.run(2000);
        return screen;
    }

    /**
     * A tap as a finger makes it: the view is pressed while it is clicked (the screens write only then), and the
     * next one comes later on the wall clock too (ViewUtil.validInterval drops taps within 200 ms of it).
     */
    static void tap(View v) {
        v.setPressed(true);
        v.performClick();
        v.setPressed(false);
        com.jalvelor.app.project.ModelScreen.pass(300);
    }

    @Test
    public void t1PlusPageWritesItsRegisters() {
        UsbDeviceStandIn d = UsbDeviceStandIn.of("1038");
        d.regs.put(65, 0x0101); // both transmitters online: the page offers mono/stereo
        Activity a = open(d);
        assertEquals(PD_T1WActivity.class, a.getClass());
        View page = a.getWindow().getDecorView();
        d.regs.put(0x44, 50);   // the level the receiver streams: 50 lights bars 0-21
        Host.run(300);
        ViewGroup meter = a.findViewById(R.id.level_layout);
        int[] bars = {0, 21, 22};
        int[] colours = {R.color.level_low_color, R.color.level_low_color, R.color.level_normal_color};
        for (int i = 0; i < 3; i++) {
            View bar = meter.getChildAt(bars[i]).findViewById(R.id.level_view);
            assertEquals(a.getColor(colours[i]), ((GradientDrawable) bar.getBackground()).getColor().getDefaultColor());
        }
        assertTrue(page.findViewById(R.id.channel_layout).isShown());
        tap(page.findViewById(R.id.radio_stereo));
        assertEquals(1, d.reg(70));
        tap(a.findViewById(R.id.mute_tx1));
        tap(page.findViewById(R.id.noise_switch));
        tap(page.findViewById(R.id.radio_powerful));
        tap(page.findViewById(R.id.Indicator_switch));
        tap(page.findViewById(R.id.checkBox_host));
        tap(((ViewGroup) page.findViewById(R.id.scene_group)).getChildAt(1));
        assertEquals(1, d.reg(12413));      // mute
        assertEquals(1, d.reg(12420));      // noise reduction on
        assertEquals(2, d.reg(12421));      // powerful
        assertEquals(1, d.reg(12422));      // indicator
        assertEquals(2, d.reg(12424));      // monitor routing: host
        assertEquals(0x0100, d.reg(12433)); // scene vlog, style 0
        tap(page.findViewById(R.id.external_switch));   // external output, once confirmed, closes the screen
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_confirm).performClick();
        Host.run(300);
        assertEquals(1, d.reg(74));
        assertTrue(a.isFinishing());
        d.detach();
        Host.run(200);
    }

    @Test
    public void twoTransmittersGetAPageEachSyncAndCustomLights() {
        UsbDeviceStandIn d = UsbDeviceStandIn.of("1038");
        d.regs.put(71, 0x0202); // two PD200XW transmitters
        d.regs.put(65, 0x0202);
        d.regs.put(0x207E, 12); // Tx1 gain
        d.regs.put(0x208E, 1);  // Tx1 lights: one custom colour, H S V x100
        d.regs.put(0x208F, 12000);
        d.regs.put(0x2090, 100);
        d.regs.put(0x2091, 100);
        Activity a = open(d);
        assertEquals(PD_T1WActivity.class, a.getClass());
        List<String> texts = Host.texts(a.getWindow().getDecorView());
        assertTrue(texts.contains("PD200XW-1") && texts.contains("PD200XW-2"));
        tap(a.findViewById(R.id.bt_sync));
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_confirm).performClick();
        Host.run(500);
        assertEquals(12, d.reg(0x287E)); // Tx1's gain copied to Tx2
        View page = a.getWindow().getDecorView();
        tap(page.findViewById(R.id.lights_switch));
        tap(page.findViewById(R.id.lights_layout));
        ViewGroup colours = ShadowDialog.getLatestDialog().findViewById(R.id.light_RadioGroup);
        assertEquals(9, colours.getChildCount()); // 8 preset colours and the custom one
        tap(colours.getChildAt(8));
        assertEquals(1, d.reg(8329)); // lights on
        assertEquals(8, d.reg(8332)); // the custom colour
        d.detach();
        Host.run(200);
    }
}

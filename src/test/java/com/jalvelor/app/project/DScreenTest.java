package com.jalvelor.app.project;

import static com.jalvelor.app.project.ModelScreen.drag;
import static com.jalvelor.app.project.ModelScreen.pass;
import static com.jalvelor.app.project.ModelScreen.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import androidx.recyclerview.widget.RecyclerView;
import com.jalvelor.app.R;
import com.jalvelor.app.project.d.activities.DActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import standin.FourB;
import standin.UsbDeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class DScreenTest extends ModelScreen {

    @Test
    public void advancedNormalAndLightPagesDriveTheReceiver() {
        UsbDeviceStandIn d = UsbDeviceStandIn.of("P0KT06");
        d.regs.put(0x2035, 1);   // left on the Advanced page
        d.regs.put(0x2033, 2);   // distance far
        Activity a = ModelScreen.screenOf(d);
        assertTrue(a instanceof DActivity);
        tap(a.findViewById(R.id.iv_eq2));
        // The second EQ preset writes 1, so presets count from 0; the P test's third preset writes
        // 2.
        assertEquals(1, d.reg(0x2025));
        drag(a.findViewById(R.id.sb_gain), 80);
        assertEquals(80, d.reg(0x2023));
        tap(a.findViewById(R.id.ll_comp_switch));
        assertEquals(0, d.reg(0x2026));
        tap(a.findViewById(R.id.ll_comp_switch));
        assertEquals(1, d.reg(0x2026));
        drag(a.findViewById(R.id.sb_limiter), 30);
        assertEquals(1900, d.reg(0x202D));
        tap(a.findViewById(R.id.iv_limiter));
        Dialog limiter = ShadowDialog.getLatestDialog();
        tap(limiter.findViewById(R.id.tv_limiter_reset));
        assertEquals(1600, d.reg(0x202D));
        assertEquals(100, d.reg(0x202E));
        assertEquals(200, d.reg(0x202F));
        tap(limiter.findViewById(R.id.tv_limiter_confirm));
        tap(a.findViewById(R.id.iv_compressor));
        Dialog comp = ShadowDialog.getLatestDialog();
        drag(comp.findViewById(R.id.sb_comp_max_gain), 5);
        assertEquals(2050, d.reg(0x2028));
        tap(comp.findViewById(R.id.tv_comp_reset));
        // The reset sends several registers through the 70 ms send queue, so another 200 ms passes
        // before all of them are checked.
        pass(200);
        assertEquals(1200, d.reg(0x2027));
        assertEquals(2010, d.reg(0x2028));
        assertEquals(1, d.reg(0x202B));
        tap(comp.findViewById(R.id.tv_comp_confirm));
        // The receiver reports eqMode 3 itself; once the loopers have run, the label shows the
        // presence-boost string.
        FourB.report(d, 0x2025, 3);
        pass(300);
        assertEquals(a.getString(R.string.hpf_presence_boost), text(a, R.id.tv_eq_value));
        FourB.report(d, 0x2023, 70);   // a gain set on the receiver, then the user's own drag
        // pass sleeps as it runs the loopers, so this second also moves the wall clock that the
        // app's click guards and throttles read before the next drag.
        pass(1000);
        drag(a.findViewById(R.id.sb_gain), 60);
        assertEquals(60, d.reg(0x2023));

        // To Normal: userMode 0, gainBase pinned to 100, and at distance far the -20 dB compressor threshold
        tap(a.findViewById(R.id.ll_normal));
        pass(300);
        assertEquals(0, d.reg(0x2035));
        assertEquals(100, d.reg(0x2023));
        assertEquals(1800, d.reg(0x2027));
        tap(a.findViewById(R.id.tv_classic));
        assertEquals(3, d.reg(0x2032));
        drag(a.findViewById(R.id.sb_earphone_volume), 70);
        assertEquals(70, d.reg(0x2030));
        tap(a.findViewById(R.id.tb_mix));
        // The mix button writes 3000 to the remix register, the same value the P screen's remix
        // slider writes at its right end.
        assertEquals(3000, d.reg(0x2031));
        tap(a.findViewById(R.id.iv_volume));
        assertEquals(1, d.reg(0x2022));
        FourB.report(d, 0x2030, 33);
        pass(300);
        assertEquals("33", text(a, R.id.tv_earphone_volume));
        FourB.report(d, 0x2034, 1800);
        pass(300);
        // A reported level of 1800 lights 12 segments; lit counts the segments whose colour is not
        // the empty grey.
        assertEquals(12, ModelScreen.lit(a.findViewById(R.id.v_level)));

        // Light: swatches of their own colours, a mode, the LED switch, brightness, and a report
        tap(a.findViewById(R.id.ll_light));
        RecyclerView grid = a.findViewById(R.id.recyclerview);
        // P0KT06 shows 8 swatches; the P0KT05 test below finds 9, with a white one first.
        assertEquals(8, grid.getAdapter().getItemCount());
        ImageView red = grid.getChildAt(1).findViewById(R.id.iv_color);
        ImageView orange = grid.getChildAt(2).findViewById(R.id.iv_color);
        assertNotEquals(((GradientDrawable) red.getDrawable()).getColor(), ((GradientDrawable) orange.getDrawable()).getColor());
        tap(orange);
        // The swatch at grid position 2 writes light mode 2.
        assertEquals(2, d.reg(0x2038));
        drag(a.findViewById(R.id.sb_light_brightness), 40);
        assertEquals(40, d.reg(0x2037));
        tap(a.findViewById(R.id.tb_ledShowOnOff));
        assertEquals(0, d.reg(0x2036));
        // Turning the LED off writes 0 to 0x2036 and makes v_mask visible.
        assertEquals(View.VISIBLE, a.findViewById(R.id.v_mask).getVisibility());
        FourB.report(d, 0x2037, 20);
        pass(300);
        assertEquals("20", text(a, R.id.tv_brightness_ms));

        // Back to Advanced: the page and the receiver both hold the 0 dB compressor threshold
        tap(a.findViewById(R.id.ll_advanced));
        pass(300);
        // The pairs these tests assert are progress 80 with 2000 here, and progress 60 with 1800
        // in PScreenTest; that is 10 register units per step of the bar.
        assertEquals(2000, d.reg(0x2027));
        assertEquals(80, ((SeekBar) a.findViewById(R.id.sb_compressor)).getProgress());
    }

    @Test
    public void p0kt05HasAWhiteSwatchFirstAndItsOwnToneLabels() {
        UsbDeviceStandIn d = UsbDeviceStandIn.of("P0KT05");
        d.regs.put(0x2035, 2);   // left on the Light page
        Activity a = ModelScreen.screenOf(d);
        RecyclerView grid = a.findViewById(R.id.recyclerview);
        // P0KT05 has one swatch more than P0KT06: a white one at position 0.
        assertEquals(9, grid.getAdapter().getItemCount());
        ImageView white = grid.getChildAt(0).findViewById(R.id.iv_color);
        assertEquals(0xFFFFFFFF, ((GradientDrawable) white.getDrawable()).getColor().getDefaultColor());
        tap(a.findViewById(R.id.ll_normal));
        // On P0KT05 the tone views carry shifted labels: tv_nature reads original, tv_bright reads
        // nature, and a tap on tv_bright writes tone 2.
        assertEquals(a.getString(R.string.original), text(a, R.id.tv_nature));
        assertEquals(a.getString(R.string.nature), text(a, R.id.tv_bright));
        tap(a.findViewById(R.id.tv_bright));
        assertEquals(2, d.reg(0x2032));
    }
}

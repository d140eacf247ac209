package com.jalvelor.app.project;

import static com.jalvelor.app.project.ModelScreen.drag;
import static com.jalvelor.app.project.ModelScreen.pass;
import static com.jalvelor.app.project.ModelScreen.slideToEnd;
import static com.jalvelor.app.project.ModelScreen.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;
import com.jalvelor.app.R;
import com.jalvelor.app.project.p.activities.PActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import standin.FourB;
import standin.Host;
import standin.UsbDeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class PScreenTest extends ModelScreen {

    @Test
    public void normalAndAdvancedPagesDriveTheReceiver() {
        UsbDeviceStandIn d = UsbDeviceStandIn.of("P0KT01");
        Activity p = ModelScreen.screenOf(d);
        assertTrue(p instanceof PActivity);
        // userMode 0: the Normal page, with the volume read from 0x2030
        assertEquals("50", ((TextView) p.findViewById(R.id.tv_earphone_volume)).getText().toString());
        // FourB.report stores 33 and pushes a command-3 frame; the 300 ms pass lets the background
        // and main loopers carry it to the label.
        FourB.report(d, 0x2030, 33);
        pass(300);
        assertEquals("33", ((TextView) p.findViewById(R.id.tv_earphone_volume)).getText().toString());
        tap(p.findViewById(R.id.tv_distance_far));
        tap(p.findViewById(R.id.tv_bright));
        drag(p.findViewById(R.id.sb_earphone_volume), 70);
        slideToEnd(p.findViewById(R.id.sb_remix));
        tap(p.findViewById(R.id.iv_volume));
        // Each touch above already waited 300 ms, so all five writes are in the map: distance far
        // 2, tone 2, volume 70, remix 3000 from the slider's right end, and mute 1.
        assertEquals(2, d.reg(0x2033));
        assertEquals(2, d.reg(0x2032));
        assertEquals(70, d.reg(0x2030));
        assertEquals(3000, d.reg(0x2031));
        assertEquals(1, d.reg(0x2022));

        // The tab switch, right after the mute (the Normal page's meter clear, due half a second after it, finds the
        // page gone), writes userMode, the gains, then the EQ mode with compressor and limiter defaults
        tap(p.findViewById(R.id.ll_advanced));
        pass(300);
        assertEquals(1, d.reg(0x2035));
        assertEquals(0, d.reg(0x202C));
        assertEquals(0, d.reg(0x2026));
        tap(p.findViewById(R.id.iv_eq3));
        // The third EQ preset writes 2, counting from 0.
        assertEquals(2, d.reg(0x2025));
        drag(p.findViewById(R.id.sb_gain), 80);
        assertEquals(80, d.reg(0x2023));
        tap(p.findViewById(R.id.ll_limiter_switch));
        tap(p.findViewById(R.id.ll_comp_switch));
        assertEquals(1, d.reg(0x202C));
        assertEquals(1, d.reg(0x2026));
        drag(p.findViewById(R.id.sb_limiter), 30);
        drag(p.findViewById(R.id.sb_compressor), 60);
        assertEquals(1900, d.reg(0x202D));
        assertEquals(1800, d.reg(0x2027));

        tap(p.findViewById(R.id.iv_limiter));
        Dialog limiter = ShadowDialog.getLatestDialog();
        drag(limiter.findViewById(R.id.sb_limiter_start_time), 150);
        // The start-time bar writes its progress unchanged, 150, into the limiter attack register;
        // the reset below sets that register back to 100.
        assertEquals(150, d.reg(0x202E));
        tap(limiter.findViewById(R.id.tv_limiter_reset));
        assertEquals(1600, d.reg(0x202D));
        assertEquals(100, d.reg(0x202E));
        assertEquals(200, d.reg(0x202F));
        tap(limiter.findViewById(R.id.tv_limiter_confirm));
        tap(p.findViewById(R.id.iv_compressor));
        Dialog comp = ShadowDialog.getLatestDialog();
        drag(comp.findViewById(R.id.sb_comp_ratio), 4);
        // The ratio bar also writes its progress as it is.
        assertEquals(4, d.reg(0x202B));
        pass(300);
        tap(comp.findViewById(R.id.tv_comp_reset));
        // The reset writes five compressor registers one after another through the send queue, so
        // 200 ms more passes before they are read.
        pass(200);
        assertEquals(1200, d.reg(0x2027));
        assertEquals(100, d.reg(0x2029));
        assertEquals(200, d.reg(0x202A));
        assertEquals(2010, d.reg(0x2028));
        assertEquals(1, d.reg(0x202B));
        tap(comp.findViewById(R.id.tv_comp_confirm));

        // Reports from the receiver: its own mute button, then the level meter
        FourB.report(d, 0x2022, 0);
        pass(300);
        // A reported mute of 0 shows up as the mute icon's tag being true.
        assertEquals(true, p.findViewById(R.id.iv_volume).getTag());
        FourB.report(d, 0x2025, 17);
        pass(300);
        // 17 belongs to the alternate preset set and shows as the high-pass label.
        assertEquals(p.getString(R.string.high_pass), ((TextView) p.findViewById(R.id.tv_eq_value)).getText().toString());
        tap(p.findViewById(R.id.iv_eq1));   // in the alternate set the first preset is 16, as the others are 17-19
        assertEquals(16, d.reg(0x2025));
        FourB.report(d, 0x2034, 1800);   // -20 dB lights 12 of 25 segments
        pass(300);
        assertEquals(12, ModelScreen.lit(p.findViewById(R.id.v_level)));
        FourB.report(d, 0x2022, 1);      // muted on the receiver: the meter empties half a second later
        pass(600);
        assertEquals(0, ModelScreen.lit(p.findViewById(R.id.v_level)));
    }

    @Test
    public void aReceiverThatStopsAnsweringClosesTheScreen() {
        UsbDeviceStandIn d = UsbDeviceStandIn.of("P0KT01");
        // Any value under NO_BLOCK_READS makes FourB skip block reads from 0x2022 on, so the
        // screen's state reads go unanswered.
        d.regs.put(FourB.NO_BLOCK_READS, 1);
        Activity p = ModelScreen.screenOf(d);
        // Host.run moves only the app's clock, so these two seconds pass without sleeping.
        Host.run(2000);
        assertEquals(p.getString(R.string.please_reconnect_device), ShadowToast.getTextOfLatestToast());
        assertTrue(p.isFinishing());
        // Exactly five such reads went out. Each is 4B C4 with length 0x000B little-endian,
        // command 6 at byte 5 and address 0x2022 at bytes 6 and 7, the layout FourB.answer parses.
        assertEquals(5, d.sent(0x4B, 0xC4, 0x0B, 0x00, 0x00, 0x06, 0x22, 0x20).size());
    }
}

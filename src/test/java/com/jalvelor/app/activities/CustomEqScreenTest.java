/*
 * Robolectric tests for the custom-EQ screen and the vertical slider. The first opens
 * CustomEqActivity over a model screen and checks the value in register 0x2025 after each mode
 * button, then the result the screen returns on back. The second checks how a slider maps a touch
 * to progress when its range does not start at 0.
 */
package com.jalvelor.app.activities;

import static com.jalvelor.app.project.ModelScreen.pass;
import static com.jalvelor.app.project.ModelScreen.tap;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.widget.TextView;
import com.jalvelor.app.R;
import com.jalvelor.app.bis.Tools;
import com.jalvelor.app.utils.SeekBarVerticalView;
import com.jalvelor.app.project.ModelScreen;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import standin.UsbDeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class CustomEqScreenTest extends ModelScreen {

    @Test
    public void basicHighOffAndOnSendTheirFrames() {
        UsbDeviceStandIn d = UsbDeviceStandIn.of("P0KT01");
        // Set before screenOf, so the device holds this value from the moment the screen opens.
        d.regs.put(0x2035, 1);
        Activity p = ModelScreen.screenOf(d);
        // The Advanced page's custom-EQ button is hidden: start the screen as Android would on its tap,
        // and give its window the focus, as Android does when the window is shown (Robolectric's setup does not)
        Intent intent = new Intent(p, CustomEqActivity.class).putExtra("modelValue", 0);
        Activity eq = Robolectric.buildActivity(CustomEqActivity.class, intent).setup().windowFocusChanged(true).get();
        pass(300);
        // Opening the screen alone writes 4 to the register, and the first label already shows
        // "0.0dB".
        assertEquals(4, d.reg(0x2025));
        assertEquals("0.0dB", ((TextView) eq.findViewById(R.id.currentValue1)).getText().toString());
        tap(eq.findViewById(R.id.highBtn));
        assertEquals(20, d.reg(0x2025));
        // Tapping off four times must still leave 16, the same value a single tap gives.
        for (int i = 0; i < 4; i++) tap(eq.findViewById(R.id.offBtn));
        assertEquals(16, d.reg(0x2025));
        tap(eq.findViewById(R.id.onBtn));
        assertEquals(20, d.reg(0x2025));
        tap(eq.findViewById(R.id.basicBtn));
        assertEquals(4, d.reg(0x2025));
        tap(eq.findViewById(R.id.iv_back));
        // Back returns result code 11, with the last mode written, 4, in the extra backEqModel.
        assertEquals(11, shadowOf(eq).getResultCode());
        assertEquals(4, shadowOf(eq).getResultIntent().getIntExtra("backEqModel", -1));
    }

    /** A one-ended slider whose range starts above 0: halfway down its track is halfway through the range. */
    @Test
    public void aSliderRangeStartingAbove0CoversTheWholeTrack() {
        // A plain activity is enough to host the slider, which is built directly from an attribute
        // set.
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        SeekBarVerticalView slider = new SeekBarVerticalView(a, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.sbv_minProgress, "20").addAttribute(R.attr.sbv_maxProgress, "120").build())
                .setCenterModeEnable(false);
        slider.layout(0, 0, 200, 480);
        // Drawing before the touch gives the slider its layout size, which the touch mapping uses.
        slider.draw(new Canvas(Bitmap.createBitmap(200, 480, Bitmap.Config.ARGB_8888)));   // a 400 px track from y 40
        // The touch lands at the track's middle, y 240, plus half of 57 dp in pixels. The expected
        // 70 is midway between 20 and 120.
        int finger = Tools.dip2px(a, 57) / 2;
        // Only an UP event is sent, so the progress comes from that single event.
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 240 + finger, 0));
        assertEquals(70, slider.getProgress());
    }
}

package com.jalvelor.app.project;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.MotionEvent;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import com.jalvelor.app.R;
import com.jalvelor.app.activities.WelcomeActivity;
import com.jalvelor.app.bis.Ucmm;
import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import standin.Host;
import standin.UsbDeviceStandIn;

/** The way to a model screen as a user goes (welcome, the two dialogs, plug the receiver in, its screen opens) and a person's touches. */
public class ModelScreen {

    @After
    public void endProcess() {
        Host.endProcess();
    }

    public static Activity screenOf(UsbDeviceStandIn device) {
        return Host.open(device, 1000);
    }

    /** The text a TextView of the screen shows. */
    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** A tap, then time for the 70 ms send queue. */
    public static void tap(View v) {
        v.performClick();
        pass(300);
    }

    /**
     * Lets the time pass on the app's clock and on the wall clock: the app's click guards and throttles
     * (ViewUtil.validInterval, 50 and 200 ms) read System.currentTimeMillis, which Robolectric leaves real.
     */
    public static void pass(long millis) {
        for (long t = 0; t < millis; t += 10) {
            Host.run(10);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** A drag of a seek bar to a value that ends with the finger lifted. */
    public static void drag(SeekBar bar, int value) {
        bar.setProgress(value);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        pass(300);
    }

    /** A finger lifted at the right end of a horizontal slider. */
    public static void slideToEnd(View bar) {
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, bar.getWidth(), 1, 0));
        pass(300);
    }

    /** How many segments of a level meter are lit, that is not the grey of an empty segment. */
    public static int lit(View meter) {
        ViewGroup segments = (ViewGroup) meter;
        int n = 0;
        for (int i = 0; i < segments.getChildCount(); i++) {
            GradientDrawable s = (GradientDrawable) ((ViewGroup) segments.getChildAt(i)).getChildAt(0).getBackground();
            if (s.getColor().getDefaultColor() != meter.getContext().getColor(R.color.color_E6E6E6)) n++;
        }
        return n;
    }
}

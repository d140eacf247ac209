/*
 * STAND-IN (not part of the app): the host's part that Android plays on a phone. Android runs the app's loopers
 * in real time; under Robolectric the clock stands still until it is moved, so run() moves it in 10 ms steps and
 * lets the main looper and every background looper (the USB send and receive threads) run what has come due.
 * follow() starts the activity the app asked Android to start, as Android would; startApp() is a person starting
 * the app from its launcher; endProcess() ends the app's process between runs.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import com.jalvelor.app.R;
import com.jalvelor.app.activities.WelcomeActivity;
import com.jalvelor.app.bis.Ucmm;
import com.jalvelor.app.business.UsbConnectionManagerMap;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

public class Host {

    /** Lets the given time pass on the app's clock. */
    public static void run(long millis) {
        for (long t = 0; t < millis; t += 10) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(10));
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive() && !shadowOf(looper).isIdle()) {
                    try {
                        shadowOf(looper).idle();
                    } catch (IllegalStateException quitting) {
                        // the app quit this looper (a receiver let go) while it was being run
                    }
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * A person starts the app from its launcher: the welcome screen counts down, the device list shows the privacy
     * dialog, the person agrees and closes the service dialog. Returns the device list. Unless a run set the server
     * setting (UpdateServer does), it points at a port of this machine where nothing listens.
     */
    public static Activity startApp() {
        if (System.getProperty("jalvelor.server") == null) System.setProperty("jalvelor.server", "http://127.0.0.1:9");
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        run(1600);
        Activity list = follow();
        run(300);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_agree).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_cancel).performClick();
        run(100);
        return list;
    }

    /** startApp(), then the device is plugged in; returns the screen the app opens for it. */
    public static Activity open(UsbDeviceStandIn device, long millis) {
        startApp();
        device.attach();
        run(millis);
        Activity screen = follow();
        run(1000);
        return screen;
    }

    /**
     * The app's process ends. Its connection maps and listeners are static and Robolectric keeps them from one run
     * to the next, so they are emptied here, as a new process would have them.
     */
    public static void endProcess() {
        UsbDeviceStandIn.unplugAll();
        run(200); // replies already on their way are taken before the maps are emptied
        Ucmm.getInstance().quitAll();
        Ucmm.getInstance().setChangeListener(null);
        Ucmm.getInstance().setDataListener(null);
        UsbConnectionManagerMap.getInstance().quitAll();
        UsbConnectionManagerMap.getInstance().setCurrentSelectModelCode(null);
        System.clearProperty("jalvelor.server");
    }

    /** Starts an activity as Android does when it is launched (created, started, resumed and shown). */
    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Starts the next activity that the app asked Android to start, or returns null when it asked for none. */
    @SuppressWarnings("unchecked")
    public static Activity follow() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null) return null;
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return launch(type, intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The texts a person sees in the view tree, in order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (!view.isShown()) return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString().trim());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    /** Draws the view as the screen shows it into a PNG file. */
    public static void screenshot(View view, String file) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new android.graphics.Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

/*
 * STAND-IN (not part of the app): the start. Robolectric plays the host: it launches the launcher activity
 * (WelcomeActivity) with the app of the manifest, a person agrees to the privacy terms and closes the service
 * dialog, plugs in the stand-in receiver given by -Ddevice (a model code such as P0KT01 or a product id such as
 * 1025; none means no device), and the main looper runs. It prints the visible texts of the screen on top (the device list, then
 * the model screen the app opens) and writes a PNG of each to target/start-*.png. Run: see README.md "Start". Not a test: surefire runs it only when asked.
 */
package standin;

import android.app.Activity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Activity top = Host.startApp();
        String device = System.getProperty("device", "");
        if (!device.isEmpty()) UsbDeviceStandIn.of(device).attach();
        Host.run(400);
        show("list", top);
        Host.run(2600);
        Activity screen = Host.follow();
        if (screen != null) {
            Host.run(2000);
            show("screen", screen);
        }
    }

    private static void show(String name, Activity activity) throws Exception {
        System.out.println("== " + name + ": " + activity.getClass().getSimpleName());
        System.out.println(String.join(" | ", Host.texts(activity.getWindow().getDecorView())));
        Host.screenshot(activity.getWindow().getDecorView(), "target/start-" + name + ".png");
    }
}

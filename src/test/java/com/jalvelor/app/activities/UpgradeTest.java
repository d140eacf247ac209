/*
 * Robolectric tests of the forced firmware upgrade for device 0x0401. Each test serves version
 * answers, a release log and sometimes a firmware image from a temporary folder through
 * UpdateServer, and reports a validated internet connection. It then drives UpgradeActivity to
 * completion, download failure or device timeout. forcedUpgradeScreen reaches the upgrade screen
 * by collecting the two activities the app starts, building them in order and pressing Back when
 * WM650Activity is on top. until alternates app-clock time with real sleeps because downloads run
 * on real threads.
 */
package com.jalvelor.app.activities;

import static com.jalvelor.app.project.ModelScreen.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import com.jalvelor.app.R;
import com.jalvelor.app.bis.Ucmm;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import android.content.Intent;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import standin.Host;
import standin.Ksd;
import standin.UpdateServer;
import standin.UsbDeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {

    private Path folder;
    private UpdateServer server;
    /**
     * Firmware image for the tests that serve one; serve fills it with (byte) (i * 7).
     */
    private final byte[] bin = new byte[2500];

    @Before
    public void serve() throws Exception {
        folder = Files.createTempDirectory("upd");
        // Rx answers 1.1.0 and Tx answers 1.0.0; the log carries the release notes and
        // ImposeRelease 1.0.5.
        put("upinfo_test.aspx/proj_name=WaveT5_Lighting_RX", "[{\"f_ver\":\"1.1.0\",\"proj_name\":\"WaveT5_Lighting_RX\"}]");
        put("upinfo_test.aspx/proj_name=WaveT5_TX", "[{\"f_ver\":\"1.0.0\",\"proj_name\":\"WaveT5_TX\"}]");
        put("dnfile_test.aspx/f_sn=68", "{\"CN_Log\":\"A、B\",\"EN_Log\":\"Louder、Fewer drops\",\"ImposeRelease\":\"1.0.5\"}");
        for (int i = 0; i < bin.length; i++) bin[i] = (byte) (i * 7);
        server = UpdateServer.start(folder);
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        // Both capabilities are set on the active network, so a connectivity check sees a
        // validated internet connection.
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    @After
    public void stop() throws InterruptedException {
        // The server is closed before the process ends, in every test including failed ones.
        server.close();
        Host.endProcess();
    }

    private void put(String name, String text) throws Exception {
        UpdateServer.put(folder, name, text.getBytes(StandardCharsets.UTF_8));
    }

    /** Lets the app's clock run until the condition holds (HTTP runs on real threads). */
    static void until(BooleanSupplier done, int seconds) throws InterruptedException {
        until(done, seconds, "");
    }

    static void until(BooleanSupplier done, int seconds, Object state) throws InterruptedException {
        boolean ok = done.getAsBoolean();
        // Checks once before any round; each round is 100 ms of app clock and a 20 ms real sleep,
        // so seconds = 10 allows 100 rounds, 10 s of app clock and about 2 s of sleep.
        for (int i = 0; i < seconds * 10 && !ok; i++) {
            Host.run(100);
            Thread.sleep(20);
            ok = done.getAsBoolean();
        }
        // On failure, state is printed as the message, e.g. the intents collected so far or the
        // current tips text.
        assertTrue(String.valueOf(state), ok);
    }

    /**
     * Starts from SpActivity with the device attached. The log's ImposeRelease 1.0.5 is above the device's
     * 1.0.0, so besides WM650Activity the app opens UpgradeActivity, once; Android stacks them in the order
     * asked, and Back on WM650Activity (when on top) shows the upgrade screen.
     */
    private UpgradeActivity forcedUpgradeScreen(UsbDeviceStandIn d) throws InterruptedException {
        Wm650Test.start(d);
        List<Intent> asked = new ArrayList<>();
        // Drains started intents until exactly two have been collected.
        until(() -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) asked.add(next);
            return asked.size() == 2;
        }, 10, asked);
        List<ActivityController<? extends Activity>> stack = new ArrayList<>();
        for (Intent i : asked) {
            // Pauses the current top before building the next activity, as Android does when a new
            // one starts above it.
            if (!stack.isEmpty()) stack.get(stack.size() - 1).pause();
            Class<? extends Activity> type = i.getComponent().getClassName().endsWith("UpgradeActivity")
                    ? UpgradeActivity.class : WM650Activity.class;
            stack.add(Robolectric.buildActivity(type, i).setup());
        }
        // If WM650Activity was started second it sits on top, so it is run for 1500 ms, destroyed
        // as Back would, and the upgrade screen below is resumed; if the upgrade screen is already
        // on top, nothing changes.
        if (stack.get(1).get() instanceof WM650Activity) {
            Host.run(1500);
            stack.get(1).pause().stop().destroy();
            stack.get(0).resume();
        }
        UpgradeActivity up = (UpgradeActivity) stack.get(stack.get(0).get() instanceof UpgradeActivity ? 0 : 1).get();
        // both checks answered (Rx 1.1.0, Tx 1.0.0): before the Tx one, Upgrade only re-checks
        until(() -> up.findViewById(R.id.confirm_button).isEnabled()
                && Ucmm.getInstance().getUcmr(Ucmm.CODE5).getNewTx_version() != null, 10);
        return up;
    }

    @Test
    public void forcedUpgradeRunsToTheEnd() throws Exception {
        UpdateServer.put(folder, "upgrade/WM650UpdateBin/WM650-Lighting-RX-OTA.bin", bin);
        UsbDeviceStandIn d = UsbDeviceStandIn.of("0x0401");
        // The device expects as many bytes as the served image holds, 2500.
        d.regs.put(Ksd.IMAGE_SIZE, bin.length);
        UpgradeActivity up = forcedUpgradeScreen(d);
        List<String> texts = Host.texts(up.getWindow().getDecorView());
        assertTrue(texts.containsAll(List.of("New firmware found", "Louder", "Fewer drops")));
        up.findViewById(R.id.confirm_button).performClick();
        until(() -> "100".equals(text(up, R.id.progress_value)), 30, text(up, R.id.Firmware_update_tips));
        int sum = 0;
        // Masking with 0xFF sums the bytes as unsigned: index 20 holds 140, stored as -116, and
        // counts as 140.
        for (byte b : bin) sum += b & 0xFF;
        assertEquals(bin.length, d.reg(Ksd.IMAGE_RECEIVED));
        assertEquals(sum, d.reg(Ksd.IMAGE_SUM));
        assertEquals(up.getString(R.string.Upgrade_completed), text(up, R.id.Firmware_update_tips));
        assertTrue(Host.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString().contains("V1.1.0"));
        // No further screen is started after completion.
        assertNull(Host.follow());
    }

    @Test
    public void aDownloadThatFailsThreeTimesShowsDownloadFailed() throws Exception {
        // no .bin on the server: three tries, then Download_failed
        UsbDeviceStandIn d = UsbDeviceStandIn.of("0x0401");
        UpgradeActivity up = forcedUpgradeScreen(d);
        up.findViewById(R.id.confirm_button).performClick();
        until(() -> up.getString(R.string.Download_failed).equals(text(up, R.id.Firmware_update_tips)), 30);
        Host.run(26000); // the 25 s timer was stopped with the failure: no second failure, no second unregister
    }

    @Test
    public void aDeviceThatStopsAnsweringTimesOut() throws Exception {
        UpdateServer.put(folder, "upgrade/WM650UpdateBin/WM650-Lighting-RX-OTA.bin", bin);
        UsbDeviceStandIn d = UsbDeviceStandIn.of("0x0401");
        UpgradeActivity up = forcedUpgradeScreen(d);
        // 2000 ms of normal answers before the device goes silent.
        Host.run(2000);
        d.silent = true;
        up.findViewById(R.id.confirm_button).performClick();
        until(() -> ShadowDialog.getLatestDialog() != null && Host.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(up.getString(R.string.Upgrade_timeout_failure)), 40);
        d.silent = false;
        // The device answers again after the timeout dialog; the tips must then show
        // Upgrade_completed.
        d.push(new byte[]{0x55, 1, 1});   // the device's result after all: shown with no second unregister
        Host.run(2500);
        assertEquals(up.getString(R.string.Upgrade_completed), text(up, R.id.Firmware_update_tips));
    }
}

/*
 * Drives the app's background parts as Android would start them: a boot broadcast, a directly
 * built ForegroundService, and a firmware check against a local UpdateServer that is rerun when a
 * connectivity broadcast reports the network back. Each test reads its results from what the app
 * leaves behind, such as log lines, the foreground notification, toasts, sent broadcasts and the
 * version fields of the WM650 manager. The server property is set before each test and
 * Host.endProcess runs after it.
 */
package com.jalvelor.app.bis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import com.jalvelor.app.activities.SettingsTest;
import standin.Host;
import standin.UpdateServer;
import standin.UsbDeviceStandIn;

/** The service, the boot receiver, the network receiver and PostReceiver. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    /**
     * Holds the files UpdateServer serves; JUnit deletes the folder after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void pointServerHere() {
        System.setProperty("jalvelor.server", "http://127.0.0.1:9");
    }

    @After
    public void endProcess() {
        Host.endProcess();
    }

    @Test
    public void serviceAndBootReceiverRunWhenAndroidStartsThem() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The broadcast is limited to this package so only the app's own receivers get it; the log
        // line it writes is the only trace checked.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        Host.run(10);
        assertTrue(ShadowLog.getLogsForTag("Jalvelor").stream().anyMatch(l -> l.msg.equals("AutoStartReceiver: App---")));

        // create then startCommand runs the service's start path once, with flags 0 and start id
        // 1, which yields the foreground notification and the toast checked below.
        ForegroundService service = Robolectric.buildService(ForegroundService.class).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("通知标题", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("service starting", ShadowToast.getTextOfLatestToast());
        // Its task sleeps 3 s a round on "ServiceThread"; end it as the process ending would, so later runs don't wait on it.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("ServiceThread")) {
                looper.quit();
                looper.getThread().interrupt();
                // join waits at most 5 s, so a thread that ignores the interrupt cannot hang the
                // suite.
                looper.getThread().join(5000);
            }
        }
    }

    @Test
    public void versionsAndLogArriveAndNetworkChangeRechecks() throws Exception {
        Path dir = folder.getRoot().toPath();
        // Each put stores a canned reply under a request path: one for the change log and one per
        // firmware project, with the receiver at 2.0.0 and the transmitter at 2.1.0.
        UpdateServer.put(dir, "dnfile_test.aspx/f_sn=68",
                "{\"CN_Log\":\"修复\",\"EN_Log\":\"Fixes\",\"ImposeRelease\":\"1.0.0\"}".getBytes(StandardCharsets.UTF_8));
        UpdateServer.put(dir, "upinfo_test.aspx/proj_name=WaveT5_Lighting_RX",
                "[{\"f_ver\":\"2.0.0\",\"proj_name\":\"WaveT5_Lighting_RX\"}]".getBytes(StandardCharsets.UTF_8));
        UpdateServer.put(dir, "upinfo_test.aspx/proj_name=WaveT5_TX",
                "[{\"f_ver\":\"2.1.0\",\"proj_name\":\"WaveT5_TX\"}]".getBytes(StandardCharsets.UTF_8));
        Application app = RuntimeEnvironment.getApplication();
        // try-with-resources closes the server even when an assertion fails.
        try (UpdateServer server = UpdateServer.start(dir)) {
            Host.startApp();
            UsbDeviceStandIn.of("1025").attach(); // WM650: the app checks its firmware on its own
            Host.run(4000);
            Ucmr wm650 = Ucmm.getInstance().getUcmr("WM650");
            // await polls for up to 8 s until both versions appear, rather than assuming the check
            // is done after the fixed run.
            assertTrue(SettingsTest.await(() -> "2.1.0".equals(wm650.getNewTx_version()) && "2.0.0".equals(wm650.getNewRx_version()), 8000));
            assertEquals("Fixes", wm650.getEN_Log());
            assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "com.android.version_success".equals(i.getAction())));

            ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
            // The connected NetworkInfo is kept so it can be restored below.
            NetworkInfo online = cm.getActiveNetworkInfo();
            // With no active network, the connectivity broadcast makes the app clear both new
            // versions and show the not-connected toast.
            shadowOf(cm).setActiveNetworkInfo(null);
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            Host.run(100);
            assertNull(wm650.getNewTx_version());
            assertNull(wm650.getNewRx_version());
            assertEquals("网络未连接", ShadowToast.getTextOfLatestToast());

            shadowOf(cm).setActiveNetworkInfo(online);
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            Host.run(100);
            assertEquals("网络已连接", ShadowToast.getTextOfLatestToast());
            assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "com.android.network_connect".equals(i.getAction())));
            // The recheck starts from the connect broadcast, so this run plus a second await are
            // needed before the transmitter version is back at 2.1.0.
            Host.run(3000);
            assertTrue(SettingsTest.await(() -> "2.1.0".equals(wm650.getNewTx_version()), 8000));
        }
    }
}

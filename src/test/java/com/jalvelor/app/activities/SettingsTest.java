/*
 * Robolectric tests that take the app from its launch screens into the settings, app-info,
 * update-check, customer-service and older device-picker flows, and assert on loaded pages,
 * started intents, dialogs and toasts. Static helpers chain the steps: agree runs the welcome
 * countdown and accepts the privacy dialog, settings starts the app and opens SetActivity, and
 * page reads the URL the next web-view screen loaded. Update checks read answers that upinfo
 * writes into a temporary folder, which an UpdateServer serves. await polls for those answers
 * because HTTP runs on real threads, while the app's clock only moves through Host.run.
 */
package com.jalvelor.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import androidx.viewpager.widget.ViewPager;
import com.jalvelor.app.R;
import com.jalvelor.app.bis.Jalvelor;
import com.jalvelor.app.bis.Ucmm;
import com.jalvelor.app.project.d.activities.DActivity;
import com.jalvelor.app.project.p.activities.PActivity;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import standin.Host;
import standin.UpdateServer;
import standin.UsbDeviceStandIn;

/** Settings, customer service, app update check, service, the older device picker. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * A fresh folder for each test; upinfo writes the update server's answers into it, and JUnit
     * removes it after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void pointServerHere() {
        // Runs before each test, so every app start in this class reads this loopback address from
        // the jalvelor.server property.
        System.setProperty("jalvelor.server", "http://127.0.0.1:9");
    }

    @After
    public void endProcess() {
        // JUnit runs this after every test, failed ones included, so no test inherits the previous
        // one's app process.
        Host.endProcess();
    }

    /** Welcome -> SpActivity -> privacy dialog (agree); returns the service dialog that follows. */
    public static Dialog agree() {
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        // 1600 ms of app clock is past the welcome countdown: StartTest.countdownThenPrivacyDialog
        // finds no next screen at 1400 ms and SpActivity at 1600 ms.
        Host.run(1600);
        assertTrue(Host.follow() instanceof SpActivity);
        // Gives SpActivity 300 ms to show its privacy dialog, which must be the latest dialog on
        // the next line.
        Host.run(300);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_agree).performClick();
        // Read again after the click, so callers get the dialog shown in response to agreeing, not
        // the privacy dialog.
        return ShadowDialog.getLatestDialog();
    }

    /** ... then cancels the service dialog and opens SetActivity from the personal-center button. */
    private static Activity settings() {
        Host.startApp();
        // Clicks on whichever activity is on top after startApp; that activity must hold
        // personal_center.
        Jalvelor.getInstance().getTopActivity().findViewById(R.id.personal_center).performClick();
        Activity set = Host.follow();
        assertEquals(SetActivity.class, set.getClass());
        return set;
    }

    /** The page the next WVActivity loads. */
    private static String page() {
        Activity wv = Host.follow();
        assertEquals(WVActivity.class, wv.getClass());
        // The WebView's shadow records the last loaded URL, so the page is checked without
        // rendering it.
        return shadowOf((WebView) wv.findViewById(R.id.web_view)).getLastLoadedUrl();
    }

    /** Lets the app's clock and real time pass until the condition holds (the HTTP threads run in real time). */
    public static boolean await(BooleanSupplier condition, long realMillis) throws InterruptedException {
        // The deadline is in real time, and each round advances the app clock by 10 ms, however
        // many rounds fit.
        long end = System.currentTimeMillis() + realMillis;
        while (System.currentTimeMillis() < end) {
            Host.run(10);
            if (condition.getAsBoolean()) return true;
            Thread.sleep(10);
        }
        // One last check after the deadline, so a condition that turns true during the final sleep
        // still counts; assertFalse callers therefore wait the full time.
        return condition.getAsBoolean();
    }

    private void upinfo(String fVer) throws Exception {
        // Stores the JSON the update check fetches for this project name. A later call writes a
        // new answer under the same name, which lets one test move from a newer version to the
        // current one.
        UpdateServer.put(folder.getRoot().toPath(), "upinfo_test.aspx/proj_name=ExampleLink_Android",
                ("[{\"f_ver\":\"" + fVer + "\",\"proj_name\":\"ExampleLink_Android\"}]").getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void settingsOpenAgreementPrivacyAppInfoAndLanguage() {
        Activity set = settings();
        set.findViewById(R.id.rl_agreement).performClick();
        assertEquals("https://www.vendor.example/pages/end-user-license-agreement", page());
        set.findViewById(R.id.rl_privacy_policy).performClick();
        assertEquals("https://update.vendor.example/Html/Privacy_Policy/Privacy_Policy.html", page());

        set.findViewById(R.id.rl_app_info).performClick();
        Activity info = Host.follow();
        assertEquals("V1.6.6", ((TextView) info.findViewById(R.id.app_vesion)).getText().toString());
        info.findViewById(R.id.share_item).performClick();
        ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.follow_layout)).getChildAt(0).performClick();
        assertEquals("https://www.facebook.com/examplebrand", page());

        // Checked in English before the switch, so the Chinese texts found later prove that the
        // language change took effect.
        assertTrue(Host.texts(set.getWindow().getDecorView()).contains("User Agreement"));
        set.findViewById(R.id.rl_language).performClick();
        // Choosing Chinese restarts at SpActivity and finishes SetActivity, so settings are
        // reopened from SpActivity to read the new texts.
        Host.follow().findViewById(R.id.rl_language_zh).performClick();
        Activity sp = Host.follow();
        assertEquals(SpActivity.class, sp.getClass());
        assertTrue(set.isFinishing());
        sp.findViewById(R.id.personal_center).performClick();
        java.util.List<String> zh = Host.texts(Host.follow().getWindow().getDecorView());
        assertTrue(zh.contains("《用户协议》"));
        // Passing the whole list as the message prints every text on the screen if the label is
        // missing.
        assertTrue(zh.toString(), zh.contains("语言"));   // a layout's text (sett.xml)
    }

    @Test
    public void updateCheckShowsUpdateDialogOrVersionNotes() throws Exception {
        settings().findViewById(R.id.rl_app_info).performClick();
        Activity info = Host.follow();
        // 1.10.0 is newer than the app's V1.6.6 because parts compare as numbers (10 > 6), so an
        // update dialog is expected.
        upinfo("1.10.0");
        try (UpdateServer server = UpdateServer.start(folder.getRoot().toPath())) {
            info.findViewById(R.id.tv_check_for_update).performClick();
            // Remembered so the wait below ends only when a different dialog appears.
            Dialog before = ShadowDialog.getLatestDialog();
            assertTrue(await(() -> ShadowDialog.getLatestDialog() != before, 5000));
            Dialog update = ShadowDialog.getLatestDialog();
            assertEquals("V1.10.0", ((TextView) update.findViewById(R.id.tv_version_update)).getText().toString());
            update.findViewById(R.id.tv_update).performClick();
            // The shadow application records the activity the update button starts, so its data
            // string can be read without opening it.
            Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals("https://downloads.example/upgrade/app-latest.apk", download.getDataString());

            // Same version as the app: the second check must show the version-notes dialog with
            // tv_desc instead.
            upinfo("1.6.6");
            info.findViewById(R.id.tv_check_for_update).performClick();
            assertTrue(await(() -> ShadowDialog.getLatestDialog() != update, 5000));
            assertEquals("Current version: V1.6.6",
                    ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_desc)).getText().toString());
        }
        Dialog last = ShadowDialog.getLatestDialog();
        info.findViewById(R.id.tv_check_for_update).performClick();
        // The try block has closed the server, so this check gets no answer; the full 1500 ms
        // passing with no new dialog shows that the failure is silent.
        assertFalse(await(() -> ShadowDialog.getLatestDialog() != last, 1500)); // no server: nothing is shown
    }

    /** The version rule: parts compare as numbers, so 1.5.10 is older than the app's 1.6.6 (digits alone say 1510 > 166). */
    @Test
    public void olderVersionWithMoreDigitsIsNotOffered() throws Exception {
        // Opens InfoActivity directly, skipping the start flow that the other tests go through.
        Activity info = Host.launch(InfoActivity.class, null);
        upinfo("1.5.10");
        try (UpdateServer server = UpdateServer.start(folder.getRoot().toPath())) {
            info.findViewById(R.id.tv_check_for_update).performClick();
            assertTrue(await(() -> ShadowDialog.getLatestDialog() != null, 5000));
            // The dialog must carry tv_desc, the view that the up-to-date case fills in the test
            // above.
            assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.tv_desc) != null);
        }
    }

    @Test
    public void customerServiceOpensChatPageOrWeChat() {
        // agree returns the service dialog; its bt_service button starts the chat page checked
        // below.
        agree().findViewById(R.id.bt_service).performClick();
        Intent chat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("https://chat.example/invite", chat.getDataString());

        Locale locale = Locale.getDefault();
        // Under Locale.CHINA, service_center on the top activity leads to the WeChat toast below;
        // the finally block restores the default so later tests in the same JVM keep theirs.
        Locale.setDefault(Locale.CHINA);
        try {
            Jalvelor.getInstance().getTopActivity().findViewById(R.id.service_center).performClick();
            // 100 ms of app clock lets the toast be posted before it is read.
            Host.run(100);
            // Its text is in the language Resources were last configured with (BActivity.getResources).
            assertTrue(Arrays.asList("WeChat is not installed or too old to open customer service",
                    "未安装微信或微信版本过低，无法打开客服").contains(ShadowToast.getTextOfLatestToast()));
        } finally {
            Locale.setDefault(locale);
        }
    }

    /** Nothing opens SActivity; Android starts it. Each page shows a registered receiver and opens its screen. */
    @Test
    public void olderPickerShowsDevicesAndOpensTheirScreens() {
        Host.startApp();
        UsbDeviceStandIn.of("P0KT01").attach();
        Host.run(1000);   // one after the other: the app's device map takes no two handshakes at once
        UsbDeviceStandIn.of("P0KT05").attach();
        Host.run(1000);
        // Both devices attached 1000 ms apart end up in Ucmm.
        assertEquals(2, Ucmm.getInstance().size());
        // Drops the screens SpActivity opened for the two devices, so the follows below see only
        // what the picker opens.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities(); // SpActivity's auto-open
        Activity picker = Host.launch(SActivity.class, null);
        ViewPager pager = picker.findViewById(R.id.viewpager);
        // One page per device in Ucmm.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(Ucmm.getInstance().getUcmr(pager.getCurrentItem()).getName(), ((TextView) picker.findViewById(R.id.tv_device_name)).getText().toString());
        // Moves back to page 0 when needed, so the loop can start there and step right.
        if (pager.getCurrentItem() == 1) picker.findViewById(R.id.iv_left).performClick(); // it opens on the last selected device
        java.util.Set<Class<?>> opened = new java.util.HashSet<>();
        for (int page = 0; page < 2; page++) {
            if (page == 1) picker.findViewById(R.id.iv_right).performClick();
            // Lets the pager settle after iv_right before its position is checked.
            Host.run(500);
            assertEquals(page, pager.getCurrentItem());
            pager.getChildAt(page).performClick();
            opened.add(Host.follow().getClass());
            picker.findViewById(R.id.iv_select).performClick(); // the button opens a screen too
            opened.add(Host.follow().getClass());
        }
        // A set, so the order of pages does not matter, but both screens must appear: a picker
        // that opens the same screen for both devices fails.
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList(PActivity.class, DActivity.class)), opened);
    }

}

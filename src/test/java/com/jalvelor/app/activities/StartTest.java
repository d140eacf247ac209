/*
 * Robolectric tests of the start flow: the welcome countdown, the privacy dialog and its stored
 * answer, the SpActivity device list as receivers attach and detach, and the screen each device
 * family opens. Devices are attached by id and given app-clock time through Host.run before the
 * list or the next screen is read. rows gathers every text under listview_devices, and the app
 * process is ended after each test.
 */
package com.jalvelor.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.jalvelor.app.R;
import com.jalvelor.app.project.d.activities.DActivity;
import com.jalvelor.app.project.p.activities.PActivity;
import com.jalvelor.app.utils.SharedPreferencesUtils;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import standin.Host;
import standin.UsbDeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @After
    public void endProcess() {
        Host.endProcess();
    }

    static List<String> rows(Activity sp) {
        // Flattens the texts of all rows into one list; to find a single row, the delete test
        // reads each child on its own instead.
        return Host.texts(sp.findViewById(R.id.listview_devices));
    }

    @Test
    public void countdownThenPrivacyDialog() {
        // Set inside the test because this class has no @Before.
        System.setProperty("jalvelor.server", "http://127.0.0.1:9");
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        Host.run(1400);
        // At 1400 ms the countdown is still running and no next screen has been started.
        assertNull(Host.follow());
        Host.run(200);
        Activity sp = Host.follow();
        assertTrue(sp instanceof SpActivity);
        Host.run(300);
        Dialog privacy = ShadowDialog.getLatestDialog();
        assertTrue(privacy.isShowing());
        TextView content = privacy.findViewById(R.id.tv_content);
        ClickableSpan[] links = ((Spanned) content.getText()).getSpans(0, content.length(), ClickableSpan.class);
        // Exactly two links in the privacy text, one for the agreement and one for the privacy
        // policy.
        assertEquals(2, links.length);
        for (ClickableSpan link : links) {
            link.onClick(content); // the agreement and the privacy policy open in the app's web view
            // Host.follow consumes each web screen, so the next link's check sees only its own.
            assertEquals(WVActivity.class, Host.follow().getClass());
        }
        privacy.findViewById(R.id.tv_agree).performClick();
        assertTrue(SharedPreferencesUtils.getBoolean("agree"));
        Dialog service = ShadowDialog.getLatestDialog();
        assertTrue(service.isShowing() && service.findViewById(R.id.bt_service) != null);
    }

    @Test
    public void cancellingThePrivacyDialogStoresFalse() {
        System.setProperty("jalvelor.server", "http://127.0.0.1:9");
        Robolectric.buildActivity(SpActivity.class).setup();
        Host.run(300);
        // Set to true first, so the false read below can only come from tv_cancel.
        SharedPreferencesUtils.putBoolean("agree", true);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_cancel).performClick();
        assertFalse(SharedPreferencesUtils.getBoolean("agree"));
    }

    @Test
    public void devicesGetRowsKeptAfterUnplugAndDeletedOnConfirm() {
        SpActivity sp = (SpActivity) Host.startApp();
        UsbDeviceStandIn first = UsbDeviceStandIn.of("P0KT01").attach();
        Host.run(1000);
        // Consumes the screen opened for the device, so it does not count as a later follow.
        Host.follow();
        UsbDeviceStandIn.of("P0KT02").attach();
        Host.run(1000);
        Host.follow();
        LinearLayout list = sp.findViewById(R.id.listview_devices);
        // One row per attached device.
        assertEquals(2, list.getChildCount());
        assertTrue(rows(sp).toString(), String.join(" ", rows(sp)).contains("Receiver 01"));
        assertTrue(String.join(" ", rows(sp)).contains("Receiver 02"));

        first.detach();
        Host.run(500);
        sp.finish();
        // A new SpActivity built after the unplug must still list the detached receiver, now
        // marked No_connect.
        SpActivity again = Robolectric.buildActivity(SpActivity.class).setup().get();
        Host.run(500);
        assertTrue(rows(again).contains(again.getString(R.string.No_connect)));

        LinearLayout rows = again.findViewById(R.id.listview_devices);
        int before = rows.getChildCount();
        View offline = null;
        for (int i = 0; i < before; i++) {
            if (Host.texts(rows.getChildAt(i)).contains(again.getString(R.string.No_connect))) offline = rows.getChildAt(i);
        }
        offline.findViewById(R.id.devices_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_confirm).performClick();
        // Confirming the delete dialog removes exactly that one row.
        assertEquals(before - 1, rows.getChildCount());
    }

    @Test
    public void eachFamilyOpensItsScreen() {
        String[][] cases = {{"P0KT01", PActivity.class.getName()}, {"P0KT02", DActivity.class.getName()},
                {"1025", WM650Activity.class.getName()}, {"1038", PD_T1WActivity.class.getName()},
                {"1042", Dm40LiveActivity.class.getName()}};
        SpActivity sp = (SpActivity) Host.startApp();
        for (String[] c : cases) {
            UsbDeviceStandIn device = UsbDeviceStandIn.of(c[0]).attach();
            Host.run(3000);
            Activity screen = Host.follow();
            // The device id is the failure message, and a missing screen yields null instead of a
            // call on null, so it fails as an assertion naming the case.
            assertEquals(c[0], c[1], screen == null ? null : screen.getClass().getName());
            screen.finish();
            // Detached, with 500 ms to settle, so only one device is connected in each case.
            device.detach();
            Host.run(500);
        }
    }

    @Test
    public void aDeviceThatNeverAnswersGetsNoRow() {
        SpActivity sp = (SpActivity) Host.startApp();
        UsbDeviceStandIn mute = UsbDeviceStandIn.of("P0KT01");
        mute.silent = true;
        mute.attach();
        Host.run(3000);
        // The device did receive data from the app, so the empty list and the missing screen after
        // 3000 ms come from its silence, not from the app never contacting it.
        assertFalse(mute.received.isEmpty());
        assertEquals(0, ((LinearLayout) sp.findViewById(R.id.listview_devices)).getChildCount());
        assertNull(Host.follow());
    }
}

package com.jalvelor.app.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import com.jalvelor.app.activities.AboutActivity;
import com.jalvelor.app.activities.LanguageActivity;
import com.jalvelor.app.activities.LegalNoticeActivity;
import com.jalvelor.app.activities.SpActivity;
import com.jalvelor.app.activities.WVActivity;
import com.jalvelor.app.utils.SharedPreferencesUtils;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import com.jalvelor.app.project.pd400.activities.PX400MainActivity;
import com.jalvelor.app.project.pd400.fragment.PX400AdvancedFragment;
import com.jalvelor.app.project.pd400.fragment.PX400NormalFragment;
import java.util.List;
import androidx.recyclerview.widget.RecyclerView;
import com.jalvelor.app.project.dm30.activities.DM30MainActivity;
import com.jalvelor.app.project.dm30.fragment.DM30AdvancedFragment;
import com.jalvelor.app.project.dm30.fragment.DM30LightShowFragment;
import com.jalvelor.app.project.dm30.fragment.DM30NormalFragment;
import com.jalvelor.app.R;
import com.jalvelor.app.activities.DeviceSelectionActivity;
import com.jalvelor.app.activities.SplashActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import com.jalvelor.app.project.ModelScreen;
import standin.FourB;
import standin.Host;
import standin.UsbDeviceStandIn;

/** Stack B from SplashActivity (host-joined: nothing in stack A opens it, so it is started as Android would). */
@RunWith(RobolectricTestRunner.class)
public class StackBTest {

    @Before
    public void pointServerHere() {
        System.setProperty("jalvelor.server", "http://127.0.0.1:9");
    }

    /**
     * Set by deviceList and null until it runs, so every test calls that first.
     */
    private UsbDeviceStandIn device;

    @After
    public void endProcess() {
        Host.endProcess();
    }

    /**
     * Fresh install: SplashActivity, privacy dialog (agree), the model plugged in without permission, so the app asks
     * for it; Android's grant broadcast follows -> the device list.
     */
    private Activity deviceList(String model) {
        // setup runs create, start and resume, so the privacy dialog tapped below belongs to this
        // activity.
        Robolectric.buildActivity(SplashActivity.class).setup();
        Host.run(300);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_agree).performClick();
        Host.run(600);
        device = UsbDeviceStandIn.of(model);
        Context app = RuntimeEnvironment.getApplication();
        // Registered without permission first, so the attach broadcast makes the app ask for
        // permission instead of connecting; the empty map below shows nothing connected yet.
        shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device.device, false);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device.device));
        Host.run(500);
        assertTrue(UsbConnectionManagerMap.getInstance().isEmpty());
        shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device.device, true);
        // The grant arrives as the permission broadcast with EXTRA_PERMISSION_GRANTED true; the
        // device list is the activity followed after it.
        app.sendBroadcast(new Intent("com.android.usb.USB_PERMISSION").putExtra(UsbManager.EXTRA_DEVICE, device.device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        Host.run(1500);
        return Host.follow();
    }

    /** The name reply of the plugged-in PX400 opens the device list, one page for it. */
    @Test
    public void splashAgreeThenDeviceList() {
        Activity list = deviceList("P0KT01");
        assertTrue(list instanceof DeviceSelectionActivity);
        Host.run(300);
        // One connected device gives one map entry and one page, titled Receiver 01.
        assertEquals(1, UsbConnectionManagerMap.getInstance().size());
        assertTrue(Host.texts(list.getWindow().getDecorView()).contains("Receiver 01"));
    }

    /** PX400 opens on Normal (device userMode 0); Advanced writes the mode; limiter and compressor resets. */
    @Test
    public void px400Pages() {
        Activity list = deviceList("P0KT01");
        device.regs.put(0x202F, 60); // limiter release, which the reset sets back to 200
        list.findViewById(R.id.iv_select).performClick();
        PX400MainActivity px = (PX400MainActivity) Host.follow();
        Host.run(1500);
        assertTrue(fragment(px) instanceof PX400NormalFragment);
        FourB.report(device, 0x2034, 1800);   // level -20 lights 12 of the 25 bars
        Host.run(300);
        assertEquals(12, ModelScreen.lit(px.findViewById(R.id.v_level)));
        px.findViewById(R.id.ll_advanced).performClick();
        ModelScreen.pass(1000);
        assertTrue(fragment(px) instanceof PX400AdvancedFragment);
        // Advanced writes user mode 1 to 0x2035; Normal is the mode 0 the screen opened on.
        assertEquals(1, device.reg(0x2035));
        px.findViewById(R.id.iv_limiter).performClick();
        ModelScreen.pass(250);    // the throttle (ViewUtil.validInterval) takes taps 200 ms apart
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_limiter_reset).performClick();
        ModelScreen.pass(500);
        // 1600 is 2000 + 10 × -40, so the limiter reset sets register 0x202D to -40 dB under the
        // decibel rule.
        assertEquals(2000 - 400, device.reg(0x202D));
        assertEquals(200, device.reg(0x202F));
        ShadowDialog.getLatestDialog().dismiss();
        px.findViewById(R.id.iv_compressor).performClick();
        ModelScreen.pass(250);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_comp_reset).performClick();
        ModelScreen.pass(800);
        // 1200 is -80 dB by the same rule; 0x202B reads 1 after the compressor reset.
        assertEquals(2000 - 800, device.reg(0x2027));
        assertEquals(1, device.reg(0x202B));
        // Prints every text on the screen to the console for inspection; it asserts nothing.
        System.out.println(Host.texts(px.getWindow().getDecorView()));
    }

    /** Unplugging the only device empties the map: the device list and the open model screen close. */
    @Test
    public void detachClosesScreens() {
        Activity list = deviceList("P0KT01");
        list.findViewById(R.id.iv_select).performClick();
        Activity px = Host.follow();
        Host.run(1500);
        // The 1500 ms run lets the model screen finish opening before the unplug.
        device.detach();
        Host.run(300);
        assertTrue(UsbConnectionManagerMap.getInstance().isEmpty());
        assertTrue(px.isFinishing() && list.isFinishing());
    }

    /** DM30 opens on Normal (device userMode 0); Advanced writes the mode; Light-show switches the LED and its mode. */
    @Test
    public void dm30Pages() {
        Activity list = deviceList("P0KT02");
        list.findViewById(R.id.iv_select).performClick();
        DM30MainActivity dm = (DM30MainActivity) Host.follow();
        Host.run(1500);
        assertTrue(fragment(dm) instanceof DM30NormalFragment);
        FourB.report(device, 0x2034, 1800);   // level -20 lights 12 of the 25 bars
        Host.run(300);
        assertEquals(12, ModelScreen.lit(dm.findViewById(R.id.v_level)));
        FourB.report(device, 0x2031, 2500);   // a remix set on the receiver is not written back over
        Host.run(300);
        assertEquals(2500, device.reg(0x2031));
        dm.findViewById(R.id.ll_advanced).performClick();
        ModelScreen.pass(1000);
        assertTrue(fragment(dm) instanceof DM30AdvancedFragment);
        assertEquals(1, device.reg(0x2035));
        dm.findViewById(R.id.ll_light).performClick();
        ModelScreen.pass(300);
        assertTrue(fragment(dm) instanceof DM30LightShowFragment);
        // Switching the LED show writes 0 to 0x2036; the mode tapped at adapter position 5 is
        // written as 5 to 0x2038.
        dm.findViewById(R.id.tb_ledShowOnOff).performClick();
        RecyclerView modes = dm.findViewById(R.id.recyclerview);
        // findViewHolderForAdapterPosition returns null for an item not laid out, so this relies
        // on position 5 being bound.
        modes.findViewHolderForAdapterPosition(5).itemView.findViewById(R.id.iv_color).performClick();
        Host.run(300);
        assertEquals(0, device.reg(0x2036));
        assertEquals(5, device.reg(0x2038));
        // The drag ends at 12 but the device then reports 90, and the label shows 90, so it shows
        // the reported value, not the dragged one.
        ModelScreen.drag(dm.findViewById(R.id.sb_light_brightness), 12);
        FourB.report(device, 0x2037, 90);
        Host.run(300);
        assertEquals("90", ModelScreen.text(dm, R.id.tv_brightness_ms));
    }

    /** Host-joined screens: About reads versions and serial and resets; language and legal links. */
    @Test
    public void aboutLanguageLegal() {
        // Called for its side effects: the connected device is what About reads the serial from
        // and writes the reset to.
        deviceList("P0KT01");
        Activity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        Host.run(1000);
        List<String> texts = Host.texts(about.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("SN:PX012024000123"));
        about.findViewById(R.id.tv_reset).performClick();
        Host.run(600);
        assertEquals(2010, device.reg(0x100A));

        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Cleared so getNextStartedActivity below returns the activity the language tap starts,
        // not one left from the earlier flow.
        app.clearNextStartedActivities();
        Robolectric.buildActivity(LanguageActivity.class).setup().get().findViewById(R.id.rl_language_en).performClick();
        // Choosing English stores "en" under the language key and restarts at SpActivity.
        assertEquals("en", SharedPreferencesUtils.getString("language"));
        assertEquals(SpActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
        Robolectric.buildActivity(LegalNoticeActivity.class).setup().get().findViewById(R.id.rl_privacy_policy).performClick();
        // The privacy link opens WVActivity with the page address in its url extra.
        Intent web = app.getNextStartedActivity();
        assertEquals(WVActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://www.vendor.example/pages/privacy-policy", web.getStringExtra("url"));
    }

    /**
     * Returns the fragment added last to the support manager, taken as the page on show, or null
     * when none was added.
     */
    private static Fragment fragment(AppCompatActivity a) {
        List<Fragment> f = a.getSupportFragmentManager().getFragments();
        return f.isEmpty() ? null : f.get(f.size() - 1);
    }
}

package com.jalvelor.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import com.jalvelor.app.R;
import com.jalvelor.app.project.p.activities.PActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import standin.Host;
import standin.UsbDeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void pointServerHere() {
        System.setProperty("jalvelor.server", "http://127.0.0.1:9");
    }

    @Test
    public void p0kt01OpensItsScreen() {
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        Host.run(1600);
        Activity sp = Host.follow();
        assertTrue(sp instanceof SpActivity);
        Host.run(300);
        Dialog privacy = ShadowDialog.getLatestDialog();
        privacy.findViewById(R.id.tv_agree).performClick();
        Dialog service = ShadowDialog.getLatestDialog();
        service.findViewById(R.id.tv_cancel).performClick();
        Host.run(100);
        UsbDeviceStandIn device = UsbDeviceStandIn.of("P0KT01").attach();
        Host.run(1000);
        System.out.println(Host.texts(sp.getWindow().getDecorView()));
        Activity p = Host.follow();
        assertNotNull(p);
        assertEquals(PActivity.class, p.getClass());
        Host.run(1000);
        System.out.println(Host.texts(p.getWindow().getDecorView()));
    }
}

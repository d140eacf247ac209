package com.jalvelor.app.activities;

import com.jalvelor.app.bis.HttpUrlTools;
import com.jalvelor.app.bis.Jalvelor;
import org.junit.After;
import org.junit.Before;
import standin.Host;

/** WM621 and T1 Pro register only in a debug build: Jalvelor.isRelease is set false for these tests (NOTES decision 8). */
public abstract class DebugBuild {

    @Before
    public void debugBuild() {
        System.setProperty("jalvelor.server", "http://127.0.0.1:9");
        HttpUrlTools.getInstance(); // its addresses are fixed by isRelease when the class loads: keep the release ones for later runs
        Jalvelor.isRelease = false;
    }

    @After
    public void releaseBuild() {
        Jalvelor.isRelease = true;
        Host.endProcess();
    }
}

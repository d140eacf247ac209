package com.jalvelor.app.bis;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Util.compareVersion decides whether an upgrade is offered and whether ImposeRelease forces one. */
public class VersionRuleTest {

    @Test
    public void onlyAStrictlyLowerVersionCountsAsOlder() {
        assertTrue(Util.compareVersion("1.9.9", "1.10.0"));  // numbers, not text
        assertTrue(Util.compareVersion("1.2", "1.2.1"));     // a missing part is 0
        assertFalse(Util.compareVersion("1.2", "1.2.0"));
        assertFalse(Util.compareVersion("2.0.0", "1.9.9"));
        assertFalse(Util.compareVersion(null, "1.0.0"));     // an unknown version offers nothing
        assertFalse(Util.compareVersion("1.0.0", null));
    }
}

package com.syvolin.fly360.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** How firmware versions are ordered when the cloud's offer is weighed against the camera's version. */
public class VersionComparatorTest {
    private final VersionComparator versions = new VersionComparator();

    @Test
    public void comparesPartByPartAsNumbers() {
        assertTrue(versions.compareVersions("2.6.3", "2.7.0") < 0);
        assertTrue(versions.compareVersions("1.10", "1.9") > 0);
        assertEquals(0, versions.compareVersions("2.7", "2.7.0"));
        // a hyphen is a part separator, other characters are dropped
        assertTrue(versions.compareVersions("2.7.0-12", "2.7.0-3") > 0);
        assertEquals(0, versions.compareVersions("v2.7.0", "2.7.0"));
        // a camera that has not told its version ("N.A.") is older than any release
        assertTrue(versions.compareVersions("N.A.", "2.0.9") < 0);
    }

    @Test
    public void onlyDigitsDotsAndHyphensMakeAVersion() {
        assertTrue(versions.isVersionString(" 2.6.3-1 "));
        assertFalse(versions.isVersionString("N.A."));
        assertFalse(versions.isVersionString("2.6.3b"));
        assertFalse(versions.isVersionString(null));
    }
}

/*
 * Orders version strings numerically after stripping them down to digits and dots, either through
 * the Comparator interface or by a direct call.
 */
package com.syvolin.fly360.utils;

import java.util.Comparator;

public class VersionComparator implements Comparator {

    @Override
    public int compare(Object version1, Object version2) {
        return compareVersions((String) version1, (String) version2);
    }

    /**
     * Hyphens become dots and every other non-digit, non-dot character is removed before
     * VersionNumber compares the results: v1.2-3 becomes 1.2.3.
     */
    public int compareVersions(String version1, String version2) {
        //Replace hyphens with periods
        version1 = version1.replaceAll("\\-", ".");
        version2 = version2.replaceAll("\\-", ".");

        //Strip all other characters
        version1 = version1.replaceAll("[^\\d.]", "");
        version2 = version2.replaceAll("[^\\d.]", "");

        return new VersionNumber(version1).compareTo(new VersionNumber(version2));
    }

    /**
     * True only for a non-null string that, once trimmed, holds just digits, dots and hyphens with
     * at least one digit: 1.2-3 passes, and ... fails.
     */
    public boolean isVersionString(String version) {
        boolean isVersion = false;

        if( version != null ) {
            version = version.trim();
            isVersion = (version.matches("[\\d.-]+") && version.matches(".*[\\d]+.*"));
        }

        return isVersion;
    }
}

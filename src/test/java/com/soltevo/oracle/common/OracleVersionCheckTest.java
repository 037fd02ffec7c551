/*
 * Tests OracleVersionCheck's minimum-requirement check, which picks among several minimums the one
 * with the same major and minor release as the actual version. It also checks Version ordering and
 * equality across four- and five-part strings, and the string-prefix family tests.
 */
package com.soltevo.oracle.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.soltevo.common.util.Version;
import com.soltevo.oracle.common.OracleVersionCheck.VersionComparison;
import com.soltevo.oracle.common.OracleVersionCheck.VersionComparisonResult;

class OracleVersionCheckTest {

    @Test
    void theMinimumWithTheSameMajorAndMinorDecides() {
        Version v11204 = new Version("11.2.0.4.0");
        VersionComparisonResult met = OracleVersionCheck.compareMinimumRequirements(v11204,
                new Version("10.2.0.4"), new Version("11.2.0.0"));
        assertEquals(VersionComparison.GREATER_THAN_OR_EQUAL, met.getVersionComparison());
        assertEquals(new Version("11.2.0.0"), met.getMatchingVersion());

        VersionComparisonResult notMet = OracleVersionCheck.compareMinimumRequirements(v11204, new Version("11.2.0.5"));
        assertEquals(VersionComparison.LESS_THAN, notMet.getVersionComparison());

        // No minimum shares 11.2, so nothing is compared and the matching version is null.
        VersionComparisonResult none = OracleVersionCheck.compareMinimumRequirements(v11204, new Version("11.1.0.7"));
        assertEquals(VersionComparison.NOT_FOUND, none.getVersionComparison());
        assertNull(none.getMatchingVersion());
    }

    @Test
    void fourAndFivePartVersionsCompareComponentByComponent() {
        assertTrue(new Version("11.2.0.0").isLessThanOrEqualTo(new Version("11.2.0.4.0")));
        assertFalse(new Version("11.2.0.4.0").isLessThanOrEqualTo(new Version("11.2.0.0")));
        // Parts compare as numbers, so 9 is below 10 even though "9" sorts after "10" as text.
        assertTrue(new Version("9.2.0.8").compareTo(new Version("10.2.0.1")) < 0);
        // A trailing zero part does not change the version, and the hash codes agree as equals
        // requires.
        assertEquals(new Version("11.2.0.4"), new Version("11.2.0.4.0"));
        assertEquals(new Version("11.2.0.4").hashCode(), new Version("11.2.0.4.0").hashCode());
    }

    @Test
    void releaseFamiliesArePrefixTests() {
        assertTrue(OracleVersionCheck.is10g("10.2.0.4.0"));
        assertTrue(OracleVersionCheck.is11g("11.1.0.7.0"));
        // "19.3.0.0.0" is not 9i, so the family test is not just any occurrence of the digit.
        assertFalse(OracleVersionCheck.is9i("19.3.0.0.0"));
    }
}

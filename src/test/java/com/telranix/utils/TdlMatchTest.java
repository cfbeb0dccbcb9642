/*
 * Tests how findBestTdlMatch picks the index of the candidate nearest the request's value, within
 * a distance threshold, or returns -1.
 */
package com.telranix.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telranix.api.TelraNix;
import com.telranix.api.TelraNixException;
import com.telranix.api.TestRequests;
import com.telranix.config.Version;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class TdlMatchTest {

    @Test
    void picksTheNearestTdlWithinTheThreshold() throws TelraNixException {
        TelraNix telraNix = TestRequests.desktop("1920", TestRequests.configuration(Version.WEB_4_0));
        assertEquals(2, TelraNixUtils.findBestTdlMatch(telraNix, Arrays.asList(1000L, 2000L, 2450L, 2700L), 500));
        // 2300 and 2500 tie at distance 100, and the lower index wins.
        assertEquals(1, TelraNixUtils.findBestTdlMatch(telraNix, Arrays.asList(1000L, 2300L, 2500L), 100));
        // Each candidate now lies one past the threshold.
        assertEquals(-1, TelraNixUtils.findBestTdlMatch(telraNix, Arrays.asList(1000L, 2299L, 2501L), 100));
        // A null request gives -1.
        assertEquals(-1, TelraNixUtils.findBestTdlMatch(null, Arrays.asList(2400L), 100));
    }
}

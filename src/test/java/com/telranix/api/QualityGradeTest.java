/*
 * Checks quality grades and scores computed from the sample grading data in
 * example/quality-score.di. It expects one grade per configured version, grades that fall from A
 * to C as the screen width in desktopPayload drops from 1920 to 1366 to 1024, and fixed scores for
 * a Wi-Fi-only payload and an Android request without a payload.
 */
package com.telranix.api;

import static com.telranix.api.TestRequests.ANDROID_USER_AGENT;
import static com.telranix.api.TestRequests.DESKTOP_USER_AGENT;
import static com.telranix.api.TestRequests.IP;
import static com.telranix.api.TestRequests.SERVER_TIME;
import static com.telranix.api.TestRequests.WIFI_PAYLOAD;
import static com.telranix.api.TestRequests.configuration;
import static com.telranix.api.TestRequests.desktop;
import static com.telranix.api.TestRequests.headers;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.telranix.config.Configuration;
import com.telranix.config.ConfigurationBuilder;
import com.telranix.config.Version;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class QualityGradeTest {

    /**
     * Sets no salt, unlike TestRequests.configuration; try-with-resources closes the file once
     * build() has returned, so the grading data must already have been read by then.
     */
    static Configuration sampleConfiguration(Version... versions) throws TelraNixException, IOException {
        try (InputStream qualityScore = new FileInputStream("example/quality-score.di")) {
            return new ConfigurationBuilder(versions).withQualityGradeConfiguration(qualityScore).build();
        }
    }

    @Test
    void gradesEveryVersion() throws Exception {
        Configuration configuration = sampleConfiguration(Version.WEB_4_0, Version.WEB_2_1_5);
        TelraNix telraNix = desktop("1920", configuration);
        Map<Version, String> expected = new HashMap<Version, String>();
        expected.put(Version.WEB_4_0, "A");
        expected.put(Version.WEB_2_1_5, "A");
        assertEquals(expected, telraNix.getQualityGrades());
        assertEquals("A", telraNix.getQualityGrade());
        assertEquals("B", desktop("1366", configuration).getQualityGrade());
        assertEquals("C", desktop("1024", configuration).getQualityGrade());

        TelraNix odin = new TelraNix(headers(DESKTOP_USER_AGENT), WIFI_PAYLOAD, SERVER_TIME, IP, configuration);
        // A payload carrying only a Sha1WifiMac scores 100, while the Android request below, which
        // has no payload at all, scores 33.
        assertEquals(100, odin.getQualityScore());
        TelraNix android = new TelraNix(headers(ANDROID_USER_AGENT), null, SERVER_TIME, IP, configuration);
        assertEquals(33, android.getQualityScore());

        // TestRequests.configuration adds no quality grade configuration, so asking for a grade is
        // expected to throw TelraNixException rather than return null.
        assertThrows(TelraNixException.class, () -> desktop("1920", configuration(Version.WEB_4_0)).getQualityGrade());
    }
}

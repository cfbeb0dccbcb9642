/*
 * Checks payloads produced by PayloadCompressor.compressPayload. The compressed form must be
 * shorter than the plain one and decode to the same IDs, raw fields and TDL. Altering one
 * character of it must make the payload count as malformed.
 */
package com.telranix.api;

import static com.telranix.api.TestRequests.DESKTOP_USER_AGENT;
import static com.telranix.api.TestRequests.IP;
import static com.telranix.api.TestRequests.SERVER_TIME;
import static com.telranix.api.TestRequests.configuration;
import static com.telranix.api.TestRequests.desktopPayload;
import static com.telranix.api.TestRequests.headers;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telranix.config.Configuration;
import com.telranix.config.Version;

import org.junit.jupiter.api.Test;

class PayloadCompressionTest {

    @Test
    void decodesACompressedPayloadLikeThePlainOne() throws Exception {
        Configuration configuration = configuration(Version.WEB_4_0, Version.WEB_2_1_5);
        String plain = desktopPayload("1920");
        String compressed = PayloadCompressor.compressPayload(plain, 1);
        assertTrue(compressed.length() < plain.length(), compressed);

        TelraNix fromPlain = new TelraNix(headers(DESKTOP_USER_AGENT), plain, SERVER_TIME, IP, configuration);
        TelraNix fromCompressed = new TelraNix(headers(DESKTOP_USER_AGENT), compressed, SERVER_TIME, IP, configuration);
        assertFalse(fromCompressed.isCollectorPayloadMalformed());
        assertEquals(fromPlain.getTelraNixIds(), fromCompressed.getTelraNixIds());
        assertEquals(fromPlain.getInputData().getRawField("NavigatorUserAgent"),
            fromCompressed.getInputData().getRawField("NavigatorUserAgent"));
        // 2400 ms is the client time 1700000002400 in desktopPayload minus SERVER_TIME
        // 1700000000000, so the client time survived compression.
        assertEquals(2400, fromCompressed.getTdl(TdlResolution.MILLISECONDS));

        // Picks 'b' when index 12 holds 'a' and 'a' otherwise, so the corrupt string always
        // differs from the compressed one in exactly that position.
        char changed = compressed.charAt(12) == 'a' ? 'b' : 'a';
        String corrupt = compressed.substring(0, 12) + changed + compressed.substring(13);
        TelraNix fromCorrupt = new TelraNix(headers(DESKTOP_USER_AGENT), corrupt, SERVER_TIME, IP, configuration);
        assertTrue(fromCorrupt.isCollectorPayloadMalformed());
        // A malformed payload is expected to give a different ID from the valid one it was derived
        // from.
        assertNotEquals(fromPlain.getTelraNixId(), fromCorrupt.getTelraNixId());
    }
}

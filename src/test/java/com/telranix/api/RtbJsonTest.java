/*
 * Checks that the RTB JSON written by AdTruthTelraNixUtils.getRtbJson can be read back by
 * RtbJsonResult. It also checks that RtbJsonResult rejects truncated JSON and keys that name no
 * version.
 */
package com.telranix.api;

import static com.telranix.api.TestRequests.DESKTOP_USER_AGENT;
import static com.telranix.api.TestRequests.IP;
import static com.telranix.api.TestRequests.SERVER_TIME;
import static com.telranix.api.TestRequests.configuration;
import static com.telranix.api.TestRequests.desktop;
import static com.telranix.api.TestRequests.headers;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.telranix.config.Version;

import org.junit.jupiter.api.Test;

class RtbJsonTest {

    @Test
    void writesAndReadsTheTdlAndIds() throws TelraNixException {
        TelraNix telraNix = desktop("1920", configuration(Version.WEB_4_0, Version.WEB_2_1_5));
        RtbJsonResult result = new RtbJsonResult(AdTruthTelraNixUtils.getRtbJson(telraNix));
        // 2400 is the 2.4-second lead of the client clock in desktopPayload over SERVER_TIME.
        assertEquals(2400, result.getTdlMillis());
        assertEquals(telraNix.getTelraNixIds(), result.getTelraNixIdMap());
    }

    @Test
    void reportsMissingTdlAndBadJson() throws TelraNixException {
        TelraNix withoutTime = new TelraNix(headers(DESKTOP_USER_AGENT), null, SERVER_TIME, IP, configuration(Version.WEB_4_0));
        RtbJsonResult result = new RtbJsonResult(AdTruthTelraNixUtils.getRtbJson(withoutTime));
        assertEquals(withoutTime.getTelraNixIds(), result.getTelraNixIdMap());
        // Without a payload there is no client time, so the IDs are still written but reading the
        // TDL throws.
        assertThrows(TelraNixException.class, result::getTdlMillis);
        assertThrows(TelraNixException.class, () -> new RtbJsonResult("{\"tdl_millis\": 5"));
        // A key that names no Version is refused when the result is constructed, not later when
        // the map is read.
        assertThrows(TelraNixException.class, () -> new RtbJsonResult("{\"NO_SUCH_VERSION\": \"0A\"}"));
    }
}

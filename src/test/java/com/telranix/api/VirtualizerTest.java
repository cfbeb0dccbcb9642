/*
 * Checks the VirtualUserAgent that the WEB_APP_BRIDGE_2_3_16 recipe derives from an Android
 * User-Agent. The text after the fourth semicolon is dropped, up to and including the closing
 * parenthesis and the space after it. Agents with fewer semicolons are kept whole.
 */
package com.telranix.api;

import static com.telranix.api.TestRequests.ANDROID_USER_AGENT;
import static com.telranix.api.TestRequests.IP;
import static com.telranix.api.TestRequests.SERVER_TIME;
import static com.telranix.api.TestRequests.configuration;
import static com.telranix.api.TestRequests.headers;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.telranix.config.Version;

import org.junit.jupiter.api.Test;

class VirtualizerTest {

    /**
     * No payload is given, so the virtual parameters come from the User-Agent header alone.
     */
    private static TelraNix android(String userAgent) throws TelraNixException {
        return new TelraNix(headers(userAgent), null, SERVER_TIME, IP, configuration(Version.WEB_4_0));
    }

    private static String virtualUserAgent(TelraNix telraNix) {
        return telraNix.getInputDataCore().getVirtualParameterMap()
            .get(InternalRecipeVersion.WEB_APP_BRIDGE_2_3_16).get("VirtualUserAgent");
    }

    @Test
    void cutsAndroidUserAgentsOnlyFromTheirFourthSemicolon() throws TelraNixException {
        TelraNix android10 = android(ANDROID_USER_AGENT);
        // ANDROID_USER_AGENT has only two semicolons, so nothing is cut and the Android version
        // still affects the ID.
        assertEquals(ANDROID_USER_AGENT, virtualUserAgent(android10));
        assertNotEquals(android10.getTelraNixId(), android(ANDROID_USER_AGENT.replace("Android 10", "Android 13")).getTelraNixId());

        // Semicolons follow Linux, U, 4.4.2 and en-us; the text after the fourth, SM-G900F
        // Build/KOT49H) and its trailing space, is removed.
        TelraNix withBuild = android("Mozilla/5.0 (Linux; U; Android 4.4.2; en-us; SM-G900F Build/KOT49H) "
            + "AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30");
        assertEquals("Mozilla/5.0 (Linux; U; Android 4.4.2; en-us; AppleWebKit/534.30 (KHTML, like Gecko) "
            + "Version/4.0 Mobile Safari/534.30", virtualUserAgent(withBuild));
    }
}

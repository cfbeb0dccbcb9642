package com.telranix.api;

import com.telranix.config.Configuration;
import com.telranix.config.ConfigurationBuilder;
import com.telranix.config.Version;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds the requests that the tests hand to TelraNix, as a web application would.
 */
public final class TestRequests {

    public static final String DESKTOP_USER_AGENT =
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36";
    public static final String ANDROID_USER_AGENT =
        "Mozilla/5.0 (Linux; Android 10; K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36";
    public static final LocalTime SERVER_TIME = LocalTime.utcInstance(new Date(1700000000000L));
    public static final String IP = "203.0.113.7";

    private TestRequests() {
    }

    /** A plain payload of revision 1 with the given values, the missing ones empty. */
    public static String payload(String... values) {
        // The revision header "TF1;1;" comes first, then exactly 15 fields, each ending in ';'.
        // Values past the fifteenth are dropped.
        StringBuilder builder = new StringBuilder("TF1;1;");
        for (int i = 0; i < 15; i++) {
            builder.append(i < values.length ? values[i] : "").append(';');
        }
        return builder.toString();
    }

    /** A desktop browser 2.4 seconds ahead of the server, with the given screen width. */
    public static String desktopPayload(String screenWidth) {
        // ';' inside a value is written as %3B because it separates fields. The client time
        // 1700000002400 is 2400 ms after SERVER_TIME.
        return payload(DESKTOP_USER_AGENT.replace(";", "%3B"), "5.0 (Windows NT 10.0%3B Win64%3B x64)", "Win32",
            "en-US", "UTF-8", screenWidth, "1080", "1700000002400", "0", "false", "0", "0", "1000");
    }

    /** A payload whose only value is a Sha1WifiMac, which selects ODIN_3_3_17. */
    public static final String WIFI_PAYLOAD = payload("", "", "", "", "", "", "", "", "", "", "", "", "", "0a1b2c");

    public static Map<String, String> headers(String userAgent) {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("User-Agent", userAgent);
        // Tests read this value back under the lower-case key "accept-language".
        headers.put("Accept-Language", "en-US,en;q=0.9");
        return headers;
    }

    public static Configuration configuration(Version... versions) throws TelraNixException {
        // Every test uses the same salt so ids can be compared across tests. No grade
        // configuration is set, so quality grades are unavailable.
        return new ConfigurationBuilder(versions).withSalt("salt").build();
    }

    public static TelraNix desktop(String screenWidth, Configuration configuration) throws TelraNixException {
        return new TelraNix(headers(DESKTOP_USER_AGENT), desktopPayload(screenWidth), SERVER_TIME, IP, configuration);
    }
}

/*
 * Checks the main TelraNix behaviour on requests built by TestRequests. It covers deterministic,
 * salted IDs for each configured version and the parsing and unescaping of payload fields. It also
 * covers flags for null and malformed payloads, the internal recipe chosen per version, device
 * detection, TDL measurement, the dsp similarity score and privacy flags. Each test builds new
 * TelraNix objects from header and cookie maps, a payload string, SERVER_TIME and IP, so no state
 * is shared between tests.
 */
package com.telranix.api;

import static com.telranix.api.TestRequests.ANDROID_USER_AGENT;
import static com.telranix.api.TestRequests.DESKTOP_USER_AGENT;
import static com.telranix.api.TestRequests.IP;
import static com.telranix.api.TestRequests.SERVER_TIME;
import static com.telranix.api.TestRequests.WIFI_PAYLOAD;
import static com.telranix.api.TestRequests.configuration;
import static com.telranix.api.TestRequests.desktop;
import static com.telranix.api.TestRequests.desktopPayload;
import static com.telranix.api.TestRequests.headers;
import static com.telranix.api.TestRequests.payload;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telranix.config.Configuration;
import com.telranix.config.ConfigurationBuilder;
import com.telranix.config.Version;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class TelraNixTest {

    /**
     * Web and isolated versions in one configuration, so recipe selection can be checked for both
     * kinds at once.
     */
    private static final Version[] VERSIONS = {Version.WEB_4_0, Version.WEB_2_3_16, Version.ISOLATED_4_3};

    @Test
    void givesOneIdPerVersion() throws TelraNixException {
        Configuration configuration = configuration(VERSIONS);
        TelraNix telraNix = desktop("1920", configuration);

        // One ID per configured version, each exactly 40 upper-case hex digits.
        assertEquals(3, telraNix.getTelraNixIds().size());
        for (String id : telraNix.getTelraNixIds().values()) {
            assertTrue(id.matches("[0-9A-F]{40}"), id);
        }
        // getTelraNixId gives the ID of WEB_4_0, the first version passed to the builder.
        assertEquals(telraNix.getTelraNixIds().get(Version.WEB_4_0), telraNix.getTelraNixId());
        // The same input gives the same IDs, while a changed screen width or a different salt
        // gives a different ID.
        assertEquals(telraNix.getTelraNixIds(), desktop("1920", configuration).getTelraNixIds());
        assertNotEquals(telraNix.getTelraNixId(), desktop("1366", configuration).getTelraNixId());
        Configuration otherSalt = new ConfigurationBuilder(VERSIONS).withSalt("other").build();
        assertNotEquals(telraNix.getTelraNixId(), desktop("1920", otherSalt).getTelraNixId());
        assertFalse(telraNix.isCollectorPayloadNull() || telraNix.isCollectorPayloadMalformed());
    }

    @Test
    void readsTheRequestData() throws TelraNixException {
        Map<String, String> cookies = new HashMap<String, String>();
        cookies.put("session", "abc");
        // payload fills fields in order: the first is read as NavigatorUserAgent, the second as
        // NavigatorAppVersion and the third, left empty, as NavigatorPlatform.
        TelraNix telraNix = new TelraNix(headers(DESKTOP_USER_AGENT), cookies, payload("a%3Bb", "caf%u00E9 100%"),
            SERVER_TIME, IP, configuration(VERSIONS));

        InputData inputData = telraNix.getInputData();
        // %3B is unescaped to a semicolon, so a%3Bb is stored as a;b.
        assertEquals("a;b", inputData.getRawField("NavigatorUserAgent"));
        // In caf%u00E9 100%, the sequence %u00E9 becomes é; the final % has no hex digits after
        // it, so it is kept, giving café 100%.
        assertEquals("caf\u00e9 100%", inputData.getRawField("NavigatorAppVersion"));
        // An empty field reads as null, not as an empty string.
        assertNull(inputData.getRawField("NavigatorPlatform"));
        assertEquals(DESKTOP_USER_AGENT, inputData.getUserAgent());
        // Header names are lower-cased, so Accept-Language is found as accept-language.
        assertEquals("en-US,en;q=0.9", inputData.getHttpHeaders().get("accept-language"));
        assertEquals(cookies, inputData.getHttpCookies());
        assertEquals(SERVER_TIME, inputData.getServerTime());
        assertEquals(IP, inputData.getBrowserIp());
    }

    @Test
    void flagsNullAndMalformedPayloads() throws TelraNixException {
        // A null payload is flagged as null but not as malformed.
        TelraNix withoutPayload = new TelraNix(headers(DESKTOP_USER_AGENT), null, SERVER_TIME, IP, configuration(VERSIONS));
        assertTrue(withoutPayload.isCollectorPayloadNull());
        assertFalse(withoutPayload.isCollectorPayloadMalformed());

        // XX1;1;a; does not start with the TF1;1; prefix that payload writes, so it is flagged
        // malformed and gives the same IDs as no payload at all.
        TelraNix malformed = new TelraNix(headers(DESKTOP_USER_AGENT), "XX1;1;a;", SERVER_TIME, IP, configuration(VERSIONS));
        assertTrue(malformed.isCollectorPayloadMalformed());
        assertFalse(malformed.isCollectorPayloadNull());
        assertEquals(withoutPayload.getTelraNixIds(), malformed.getTelraNixIds());
    }

    @Test
    void choosesTheRecipeByUserAgentAndWifiMac() throws TelraNixException {
        Configuration configuration = configuration(VERSIONS);
        TelraNix desktop = desktop("1920", configuration);
        TelraNix mobile = new TelraNix(headers(ANDROID_USER_AGENT), desktopPayload("1920"), SERVER_TIME, IP, configuration);
        // The recipe depends on the User-Agent as well as the version: for WEB_4_0 a desktop agent
        // gets WEB_2_3_16 and an Android agent gets WEB_APP_BRIDGE_2_3_16, even with the same
        // desktop payload.
        assertEquals(InternalRecipeVersion.WEB_2_3_16, recipe(desktop, Version.WEB_4_0));
        assertEquals(InternalRecipeVersion.WEB_APP_BRIDGE_2_3_16, recipe(mobile, Version.WEB_4_0));
        assertEquals(InternalRecipeVersion.MOBILE_ISOLATED_4_3, recipe(mobile, Version.ISOLATED_4_3));

        // A Sha1WifiMac in the payload overrides both the version and the User-Agent, so every
        // version gets ODIN_3_3_17.
        TelraNix odin = new TelraNix(headers(DESKTOP_USER_AGENT), WIFI_PAYLOAD, SERVER_TIME, IP, configuration);
        for (Version version : VERSIONS) {
            assertEquals(InternalRecipeVersion.ODIN_3_3_17, recipe(odin, version));
        }
    }

    /**
     * Reads the internal recipe chosen for one version from the per-version map of InputDataCore.
     */
    private static InternalRecipeVersion recipe(TelraNix telraNix, Version version) {
        return telraNix.getInputDataCore().getInternalRecipeVersionMap().get(version);
    }

    @Test
    void describesTheDevice() throws TelraNixException {
        DeviceInfo desktop = desktop("1920", configuration(VERSIONS)).getDeviceInfo();
        assertFalse(desktop.isMobile() || desktop.isTablet() || desktop.isGameConsole());
        // whyMobile names the matched lower-case token, or returns null when the device is not
        // mobile.
        assertNull(desktop.whyMobile());

        DeviceInfo android = new TelraNix(headers(ANDROID_USER_AGENT), null, SERVER_TIME, IP, configuration(VERSIONS))
            .getDeviceInfo();
        assertTrue(android.isMobile());
        assertEquals("android", android.whyMobile());

        DeviceInfo tablet = new TelraNix(headers("Mozilla/5.0 (iPad; CPU OS 17_0 like Mac OS X)"), null, SERVER_TIME, IP,
            configuration(VERSIONS)).getDeviceInfo();
        assertEquals("ipad", tablet.whyTablet());

        DeviceInfo console = new TelraNix(headers("Mozilla/5.0 (PlayStation 5 3.21) AppleWebKit/605.1.15"), null,
            SERVER_TIME, IP, configuration(VERSIONS)).getDeviceInfo();
        assertTrue(console.isGameConsole());
        // The reason is playstation in lower case although the agent says PlayStation, so the
        // match ignores case.
        assertEquals("playstation", console.whyGameConsole());
    }

    @Test
    void measuresTheTdl() throws TelraNixException {
        TelraNix telraNix = desktop("1920", configuration(VERSIONS));
        // 2400 ms is 1700000002400, the client time in desktopPayload, minus SERVER_TIME
        // 1700000000000; in whole seconds it is truncated to 2.
        assertEquals(2400, telraNix.getTdl(TdlResolution.MILLISECONDS));
        assertEquals(2, telraNix.getTdlInSeconds());

        // payload("x") sets only the first field, so there is no client time and getTdlInSeconds
        // throws rather than returning 0.
        TelraNix withoutTime = new TelraNix(headers(DESKTOP_USER_AGENT), payload("x"), SERVER_TIME, IP,
            configuration(VERSIONS));
        assertThrows(TelraNixException.class, withoutTime::getTdlInSeconds);
    }

    @Test
    void comparesTwoRequests() throws TelraNixException {
        TelraNix telraNix = desktop("1920", configuration(VERSIONS));
        // dsp scores identical requests 1.0; changing only the screen width from 1920 to 1366
        // gives a score strictly between 0.9 and 1.0, and a null argument throws.
        assertEquals(1.0, telraNix.dsp(desktop("1920", configuration(VERSIONS))));
        double changed = telraNix.dsp(desktop("1366", configuration(VERSIONS)));
        assertTrue(changed < 1.0 && changed > 0.9, String.valueOf(changed));
        assertThrows(TelraNixException.class, () -> telraNix.dsp(null));
    }

    @Test
    void readsThePrivacyFlags() throws TelraNixException {
        Map<String, String> headers = headers(DESKTOP_USER_AGENT);
        headers.put("DNT", "1");
        Map<String, String> cookies = new HashMap<String, String>();
        cookies.put("optout", "yes");
        // The fifteenth and last value, true, is the field read as iOS tracking.
        String tracking = payload("", "", "", "", "", "", "", "", "", "", "", "", "", "", "true");
        // With a cookie value set, the cookie counts only when its name and value both match.
        Configuration configuration = new ConfigurationBuilder(Version.WEB_4_0).withPrivacyCookie("optout", "yes").build();

        TelraNix telraNix = new TelraNix(headers, cookies, tracking, SERVER_TIME, IP, configuration);
        assertTrue(telraNix.isDntEnabled());
        assertTrue(telraNix.isPrivacyCookiePresent());
        assertTrue(telraNix.isIosTrackingEnabled());

        // optout=no no longer matches the required yes, and these headers carry no DNT, so all
        // three flags are false.
        cookies.put("optout", "no");
        TelraNix other = new TelraNix(headers(DESKTOP_USER_AGENT), cookies, payload(), SERVER_TIME, IP, configuration);
        assertFalse(other.isDntEnabled() || other.isPrivacyCookiePresent() || other.isIosTrackingEnabled());
        // With a null value the cookie counts whatever its value, so optout=no now makes it
        // present.
        Configuration anyValue = new ConfigurationBuilder(Version.WEB_4_0).withPrivacyCookie("optout", null).build();
        assertTrue(new TelraNix(headers, cookies, payload(), SERVER_TIME, IP, anyValue).isPrivacyCookiePresent());
    }
}

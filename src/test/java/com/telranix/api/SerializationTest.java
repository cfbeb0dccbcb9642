/*
 * Checks that a TelraNix survives a round trip under every SerializationStrategy. After writing
 * with serialize or store and reading with deserialize, it must keep its IDs, headers, payload,
 * server time, IP and configuration. deserialize without a configuration still restores the salt
 * and privacy cookie settings, so serialize has to carry them in the stream; store is paired with
 * the deserialize overload that is handed the configuration. The file also checks that JSON
 * streams lacking stm or ids are refused and that quality grades are written only for versions
 * that have one.
 */
package com.telranix.api;

import static com.telranix.api.TestRequests.DESKTOP_USER_AGENT;
import static com.telranix.api.TestRequests.IP;
import static com.telranix.api.TestRequests.SERVER_TIME;
import static com.telranix.api.TestRequests.desktopPayload;
import static com.telranix.api.TestRequests.headers;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telranix.config.Configuration;
import com.telranix.config.ConfigurationBuilder;
import com.telranix.config.Version;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SerializationTest {

    @Test
    void roundTripsInEveryStrategy() throws TelraNixException {
        Map<String, String> cookies = new HashMap<String, String>();
        cookies.put("optout", "yes");
        // Each strategy gets its own configuration, and the same strategy is handed to
        // deserialize, so writing and reading use one format.
        for (SerializationStrategy strategy : SerializationStrategy.values()) {
            Configuration configuration = new ConfigurationBuilder(Version.WEB_4_0, Version.WEB_2_1_5).withSalt("salt")
                .withSerializationStrategy(strategy).withPrivacyCookie("optout", "yes").build();
            TelraNix original = new TelraNix(headers(DESKTOP_USER_AGENT), cookies, desktopPayload("1920"), SERVER_TIME, IP,
                configuration);
            // A one-element array is used because the anonymous class can capture only an
            // effectively final variable, yet must record that close() was called.
            boolean[] closed = {false};
            ByteArrayOutputStream stored = new ByteArrayOutputStream() {
                @Override
                public void close() {
                    closed[0] = true;
                }
            };
            original.serialize(stored);
            // The test expects serialize to leave the caller's stream open; closing it stays with
            // the caller.
            assertFalse(closed[0], strategy.name());

            TelraNix rebuilt = TelraNix.deserialize(new ByteArrayInputStream(stored.toByteArray()), strategy);
            assertEquals(original.getTelraNixIds(), rebuilt.getTelraNixIds(), strategy.name());
            assertEquals("salt", rebuilt.getInputData().getConfiguration().getSalt());
            assertEquals("optout", rebuilt.getInputData().getConfiguration().getPrivacyCookieName());
            assertEquals("yes", rebuilt.getInputData().getConfiguration().getPrivacyCookieValue());
            assertTrue(rebuilt.isPrivacyCookiePresent());
            assertEquals(original.getInputData().getHttpHeaders(), rebuilt.getInputData().getHttpHeaders());
            assertEquals(desktopPayload("1920"), rebuilt.getInputData().getCollectorPayload());
            assertEquals(SERVER_TIME, rebuilt.getInputData().getServerTime());
            assertEquals(IP, rebuilt.getInputData().getBrowserIp());

            // A new plain stream replaces the watching one, so the close check applies only to
            // serialize, not to store.
            stored = new ByteArrayOutputStream();
            original.store(stored);
            TelraNix withConfiguration = TelraNix.deserialize(new ByteArrayInputStream(stored.toByteArray()), strategy,
                configuration);
            assertEquals(original.getTelraNixId(), withConfiguration.getTelraNixId());
            // The rebuilt object holds a configuration equal to the one handed to deserialize.
            assertEquals(configuration, withConfiguration.getInputData().getConfiguration());
        }
    }

    @Test
    void refusesStreamsWithoutServerTimeOrVersion() {
        // withoutTime lacks stm, and withoutVersion lacks the ids map, so one names no server time
        // and the other no version.
        String withoutTime = "{\"headers\":{},\"ids\":{\"WEB_4_0\":{}}}";
        String withoutVersion = "{\"headers\":{},\"stm\":1700000000000,\"stz\":0,\"dst\":false}";
        // Only the two JSON strategies are tried, because these inputs are JSON text.
        for (SerializationStrategy strategy
            : new SerializationStrategy[] {SerializationStrategy.JSON_JSON_ORG_UTF8, SerializationStrategy.JSON_JACKSON_UTF8}) {
            for (String json : new String[] {withoutTime, withoutVersion}) {
                assertThrows(TelraNixException.class,
                    () -> TelraNix.deserialize(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)), strategy));
            }
        }
    }

    @Test
    void writesAGradeOnlyForTheVersionsThatHaveOne() throws TelraNixException {
        // WEB_2_1_5 has an empty entry with no qg, so after a write and a second read the grade
        // map holds only WEB_4_0 rather than a null grade for WEB_2_1_5.
        String json = "{\"headers\":{},\"stm\":1700000000000,\"stz\":0,\"dst\":false,"
            + "\"ids\":{\"WEB_4_0\":{\"qg\":\"A\"},\"WEB_2_1_5\":{}}}";
        TelraNixCore core = TelraNixCore.deserialize(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)),
            SerializationStrategy.JSON_JSON_ORG_UTF8);
        ByteArrayOutputStream stored = new ByteArrayOutputStream();
        core.serialize(stored);

        TelraNixCore rebuilt = TelraNixCore.deserialize(new ByteArrayInputStream(stored.toByteArray()),
            SerializationStrategy.JSON_JSON_ORG_UTF8);
        assertEquals(Collections.singletonMap(Version.WEB_4_0, "A"), rebuilt.getQualityGrades());
    }
}

/*
 * Checks that ConfigurationBuilder keeps every setting it is given and drops repeated versions
 * while keeping their first order. It also checks that it refuses missing versions, a null
 * version, a null privacy cookie name and a null serialization strategy.
 */
package com.telranix.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.telranix.api.SerializationStrategy;
import com.telranix.api.TelraNixException;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class ConfigurationBuilderTest {

    @Test
    void buildsWithVersionsInOrderWithoutRepeats() throws TelraNixException {
        // WEB_4_0 is passed twice; only its first place is kept, and getVersion returns the first
        // version.
        Configuration configuration = new ConfigurationBuilder(Version.WEB_4_0, Version.ISOLATED_4_3, Version.WEB_4_0)
            .withSalt("salt")
            .withSerializationStrategy(SerializationStrategy.JSON_JACKSON_UTF8)
            .withPrivacyCookie("optout", "1")
            .withQualityGradeConfiguration(null)
            .build();

        assertEquals(Arrays.asList(Version.WEB_4_0, Version.ISOLATED_4_3), configuration.getVersions());
        assertEquals(Version.WEB_4_0, configuration.getVersion());
        assertEquals("salt", configuration.getSalt());
        assertEquals(SerializationStrategy.JSON_JACKSON_UTF8, configuration.getSerializationStrategy());
        assertEquals("optout", configuration.getPrivacyCookieName());
        assertEquals("1", configuration.getPrivacyCookieValue());
        // A null quality grade stream given to the builder is accepted and read back as null.
        assertNull(configuration.getQualityScoreConfiguration());
    }

    @Test
    void refusesInvalidSettings() throws TelraNixException {
        // An empty version list and a null array are both refused in the constructor, before any
        // setter runs.
        assertThrows(TelraNixException.class, () -> new ConfigurationBuilder());
        assertThrows(TelraNixException.class, () -> new ConfigurationBuilder((Version[]) null));
        assertThrows(TelraNixException.class, () -> new ConfigurationBuilder(Version.WEB_4_0, null));
        // Either the setter or build may throw, because the lambda covers both; a null cookie
        // value, by contrast, is allowed, as TelraNixTest shows.
        assertThrows(TelraNixException.class,
            () -> new ConfigurationBuilder(Version.WEB_4_0).withPrivacyCookie(null, "1").build());
        assertThrows(TelraNixException.class,
            () -> new ConfigurationBuilder(Version.WEB_4_0).withSerializationStrategy(null).build());
    }
}

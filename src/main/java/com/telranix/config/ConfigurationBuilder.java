package com.telranix.config;

import com.telranix.api.TelraNixException;

/**
 * This class can be thought as a stepped process in configuring the TelraNixCore. First of all, in its
 * constructor, we pass the recipe versions, which are required. After that we
 * pass the salt, if we have one, there's a method withSalt that sets this parameter, that can be called or not.
 * As well withSerializationStrategy, which sets the serialization used by the TelraNixCore. If this method
 * isn't called, then the default value JSON_JSON_ORG_UTF8_GZIP is used.
 * As well withPrivacyCookie, withQualityGradeConfiguration methods can be used or not. And finally, as with every
 * Builder, we call build() method, which builds a Configuration.
 */
public class ConfigurationBuilder extends ConfigurationBuilderCore<ConfigurationBuilder> {
    /**
     * Both stay null unless withPrivacyCookie is called; the pair is validated only in build().
     */
    private String privacyCookieName;
    private String privacyCookieValue;

    /**
     * This constructor generates a new ConfigurationBuilder. This configuration builder wil create configurations
     * with the given recipe versions and default settings for salt, serialization strategy and privacy cookie name/value.
     *
     * @param versions the recipe versions for this configuration. See class Version. At least one version must be
     *                 passed, and none of them may be null.
     *
     * @throws TelraNixException if versions is null, empty or contains a null value.
     */
    public ConfigurationBuilder(final Version... versions) throws TelraNixException {
        // The parent rejects null, empty or null-containing version arrays and removes duplicates
        // before any setter can run.
        super(versions);
    }

    /**
     * Sets the name and value of a privacy cookie. A value cannot be given without a name; this is checked in
     * build().
     *
     * @param privacyCookieName  the name for your privacy cookie.
     * @param privacyCookieValue the value for your privacy cookie.
     *
     * @return an instance of this ConfigurationBuilder
     */
    public ConfigurationBuilder withPrivacyCookie(final String privacyCookieName, final String privacyCookieValue) {
        // No check happens here, so a value with a null name is accepted now and rejected later by
        // build().
        this.privacyCookieName = privacyCookieName;
        this.privacyCookieValue = privacyCookieValue;
        return this;
    }

    /**
     * Sets the salt used when recording pseudonyms. This field accepts null values, and null is also the default.
     *
     * @param salt this value will be used for every pseudonym for this configuration. Can be null.
     *
     * @return an instance of this ConfigurationBuilder
     */
    @Override
    public ConfigurationBuilder withSalt(final String salt) {
        // Overridden only to narrow the return type; the parent already returns this builder
        // through its type parameter.
        return super.withSalt(salt);
    }

    /**
     * Builds a Configuration from the core parameters and the privacy cookie name/value pair.
     * If the configuration parameters of this configuration builder pass the validation checks, then a valid
     * Configuration object is returned, otherwise an exception is thrown.
     *
     * @return a new Configuration
     *
     * @throws TelraNixException if the configuration parameters contain invalid values.
     */
    @Override
    public Configuration build() throws TelraNixException {
        // Core validation runs first, so a null serialization strategy or an unreadable quality
        // stream fails before the cookie rule is checked.
        ConfigurationCore configurationCore = super.build();

        // A name without a value is allowed; only a value without a name is rejected.
        if ((privacyCookieName == null) && (privacyCookieValue != null)) {
            throw new TelraNixException(
                "Privacy cookie value cannot be non-null when the privacy cookie name is null. "
                + "Please supply a privacy cookie name.");
        }

        // The core object is built only to validate and collect the fields, which are then copied
        // into the richer Configuration.
        return new Configuration(configurationCore.getVersions(), configurationCore.getSalt(),
                                 configurationCore.getSerializationStrategy(),
                                 configurationCore.getQualityScoreConfiguration(), privacyCookieName,
                                 privacyCookieValue);
    }
}

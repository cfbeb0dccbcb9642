package com.telranix.config;

import com.telranix.api.QualityScoreConfiguration;
import com.telranix.api.SerializationStrategy;

import java.util.List;

/**
 * This class contains all configuration parameters required by the TelraNixCore. It is an immutable class,
 * and it is instantiated through the ConfigurationBuilder. The following is a description of all parameters:
 * * version: This parameter specifies which recipe version to use when instantiating a TelraNixCore object.
 * It is a required parameter, and a valid parameter needs to be passed to the ConfigurationBuilder in order to be able
 * to build a proper Configuration object.
 * * salt: This parameter is used by TelraNix when recording pseudonyms. It is optional, and if not passed to the
 * ConfigurationBuilder, it will default to null.
 * * serializationStrategy: This parameter contains information about the data format and compression. It is an optional
 * parameter, and if not passed to the ConfigurationBuilder, it will default to JSON_JSON_ORG_UTF8_GZIP.
 * * The privacy cookie name/value pair is optional, and if these fields are not passed to the ConfigurationBuilder,
 * they will default to null. A privacy cookie value cannot be set without a privacy cookie name.
 */
public class Configuration extends ConfigurationCore {
    /**
     * Both cookie fields may be null; build() only guarantees that a value is never set while the
     * name is null.
     */
    private final String privacyCookieName;
    private final String privacyCookieValue;

    protected Configuration(final List<Version> version, final String salt,
                            final SerializationStrategy serializationStrategy,
                            final QualityScoreConfiguration qualityScoreConfiguration,
                            final String privacyCookieName, final String privacyCookieValue) {
        // The version list is stored as passed by the builder, so this object shares the builder's
        // list rather than a copy.
        super(version, salt, serializationStrategy, qualityScoreConfiguration);
        this.privacyCookieName = privacyCookieName;
        this.privacyCookieValue = privacyCookieValue;
    }

    /**
     * Returns the name of the privacy cookie. See ConfigurationBuilder.withPrivacyCookie
     *
     * @return the privacy cookie name
     */
    public String getPrivacyCookieName() {
        return privacyCookieName;
    }

    /**
     * Returns the value of the privacy cookie. See ConfigurationBuilder.withPrivacyCookie
     *
     * @return the privacy cookie value
     */
    public String getPrivacyCookieValue() {
        return privacyCookieValue;
    }

    /**
     * A Configuration is equal to another Configuration if its core parameters and its privacy cookie name/value
     * are equal. Also see the hashCode method.
     *
     * @param o the other Configuration object
     *
     * @return true if the compared fields of this Configuration object are equal to the ones in the object given as
     * the param o.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // Comparing getClass() rather than instanceof keeps a Configuration from ever equalling a
        // plain ConfigurationCore with the same core fields, which keeps equals symmetric.
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }

        // The core comparison covers versions, salt and serialization strategy only; the quality
        // score configuration never affects equality.
        if (!super.equals(o)) {
            return false;
        }

        final Configuration that = (Configuration) o;

        // Null-aware comparison: two null names are equal, a null and a non-null name are not.
        if (privacyCookieName != null ? !privacyCookieName.equals(that.privacyCookieName)
                                      : that.privacyCookieName != null) {
            return false;
        }
        if (privacyCookieValue != null ? !privacyCookieValue.equals(that.privacyCookieValue)
                                       : that.privacyCookieValue != null) {
            return false;
        }

        return true;
    }

    /**
     * Computes the hash code from the core parameters and the privacy cookie name/value.
     * Also see the equals method.
     *
     * @return the hash code of this Configuration object.
     */
    @Override
    public int hashCode() {
        // Must mix the same fields that equals compares, so equal configurations always produce
        // equal hash codes; absent cookie fields contribute 0.
        int result = super.hashCode();
        result = 31 * result + ((privacyCookieName != null) ? privacyCookieName.hashCode() : 0);
        result = 31 * result + ((privacyCookieValue != null) ? privacyCookieValue.hashCode() : 0);
        return result;
    }
}

package com.telranix.config;

import com.telranix.api.QualityScoreConfiguration;
import com.telranix.api.SerializationStrategy;

import java.util.List;

/**
 * This class contains the core configuration parameters required by the TelraNixCore. It is an immutable class,
 * and it is instantiated through a configuration builder. The following is a description of
 * all parameters:
 * * version: This parameter specifies which recipe version to use when instantiating a TelraNixCore object.
 * It is a required parameter, and a valid parameter needs to be passed to the builder in order to be able
 * to build a proper configuration object.
 * * salt: This parameter is used by TelraNix when recording pseudonyms. It is optional, and if not passed to the
 * builder, it will default to null.
 * * serializationStrategy: This parameter contains information about the data format and compression. It is an optional
 * parameter, and if not passed to the builder, it will default to JSON_JSON_ORG_UTF8_GZIP.
 */
public class ConfigurationCore {
    /**
     * Never empty when built through the builder, because the builder rejects empty version
     * arrays.
     */
    private final List<Version> versions;
    private final String salt;
    private final SerializationStrategy serializationStrategy;
    private final QualityScoreConfiguration qualityScoreConfiguration;

    protected ConfigurationCore(final List<Version> versions, final String salt,
                                final SerializationStrategy serializationStrategy,
                                final QualityScoreConfiguration qualityScoreConfiguration) {
        this.versions = versions;
        this.salt = salt;
        this.serializationStrategy = serializationStrategy;
        this.qualityScoreConfiguration = qualityScoreConfiguration;
    }

    /**
     * Returns the first configured version for this configuration.
     *
     * @return the first configured TelraNix recipe version for this configuration
     */
    public Version getVersion() {
        // Relies on the list being non-empty; an empty list would throw IndexOutOfBoundsException
        // here.
        return this.versions.get(0);
    }

    /**
     * Returns a list of the configured versions for this configuration.
     *
     * @return a list of the configured TelraNix recipe versions for this configuration
     */
    public List<Version> getVersions() {
        // Returns the internal list itself, so changes made through it alter this configuration
        // and any others sharing it.
        return versions;
    }

    /**
     * Returns the configured salt for this configuration. See ConfigurationBuilderCore.withSalt
     *
     * @return the configured salt
     */
    public String getSalt() {
        return salt;
    }

    /**
     * Returns the configured serialization strategy for this Configuration. See ConfigurationBuilderCore.withSerializationStrategy
     *
     * @return the configured serialization strategy for this Configuration
     */
    public SerializationStrategy getSerializationStrategy() {
        return serializationStrategy;
    }

    /**
     * May return null when no quality grade configuration stream was set.
     */
    public QualityScoreConfiguration getQualityScoreConfiguration() {
        return qualityScoreConfiguration;
    }

    /**
     * A configuration is equal to another one if its versions, salt and serialization strategy are equal.
     * Also see the hashCode method.
     *
     * @param o the other configuration object
     *
     * @return true if the compared fields of this configuration object are equal to the ones in the object given as
     * the param o.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if ((o == null) || (getClass() != o.getClass())) return false;

        final ConfigurationCore that = (ConfigurationCore) o;

        if (salt != null ? !salt.equals(that.salt) : that.salt != null) return false;
        // Reference comparison suits enum constants.
        if (serializationStrategy != that.serializationStrategy) return false;
        // List equality is order-sensitive, so the same versions in a different order make the
        // configurations unequal.
        if (!versions.equals(that.versions)) return false;

        return true;
    }

    /**
     * Computes the hash code from the versions, salt and serialization strategy.
     * Also see the equals method.
     *
     * @return the hash code of this configuration object.
     */
    @Override
    public int hashCode() {
        // The quality score configuration is left out, matching equals. Serialization strategy
        // must not be null here, which the builder guarantees.
        int result = versions.hashCode();
        result = 31 * result + ((salt != null) ? salt.hashCode() : 0);
        result = 31 * result + serializationStrategy.hashCode();
        return result;
    }
}

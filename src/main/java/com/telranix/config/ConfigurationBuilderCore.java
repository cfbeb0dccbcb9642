package com.telranix.config;

import com.telranix.api.TelraNixException;
import com.telranix.api.QualityScoreConfiguration;
import com.telranix.api.SerializationStrategy;
import com.telranix.priv.ValueBouncer;

import java.io.InputStream;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * This class can be thought as a stepped process in configuring the TelraNixCore. First of all, in its
 * constructor, we pass the recipe versions, which are required. After that we
 * pass the salt, if we have one, there's a method withSalt that sets this parameter, that can be called or not.
 * As well withSerializationStrategy, which sets the serialization used by the TelraNixCore. If this method
 * isn't called, then the default value JSON_JSON_ORG_UTF8_GZIP is used. And finally, as with every
 * Builder, we call build() method, which builds a ConfigurationCore.
 */
public class ConfigurationBuilderCore<T extends ConfigurationBuilderCore> {
    /**
     * Holds the deduplicated versions in first-seen order; it is handed to every built
     * configuration without being copied.
     */
    protected final List<Version> versions;
    protected String salt;
    protected SerializationStrategy serializationStrategy;
    /**
     * Only the stream is kept; it is read when build() runs, so building twice reads the same
     * stream twice.
     */
    protected InputStream qualityScoreConfigStream;

    protected static final String DEFAULT_SALT = null;
    protected static final SerializationStrategy DEFAULT_SERIALIZATION_STRATEGY =
        SerializationStrategy.JSON_JSON_ORG_UTF8_GZIP;

    /**
     * This constructor generates a new builder with the given recipe versions and default settings for salt and
     * serialization strategy. Duplicate versions are dropped, keeping the order of first occurrence.
     *
     * @param versions the recipe versions for this configuration. See class Version. At least one version must be
     *                 passed, and none of them may be null.
     *
     * @throws TelraNixException if versions is null, empty or contains a null value.
     */
    public ConfigurationBuilderCore(final Version... versions) throws TelraNixException {
        if (versions == null) {
            throw new TelraNixException("Missing ConfigurationBuilder parameter: versions");
        }
        if (versions.length == 0) {
            throw new TelraNixException("Configuration parameter cannot be empty: versions");
        }
        // LinkedHashSet drops duplicates while keeping first-occurrence order, so (WEB_4_0,
        // ISOLATED_4_3, WEB_4_0) becomes (WEB_4_0, ISOLATED_4_3). The first entry matters because
        // getVersion() returns it.
        Set<Version> versionSet = new LinkedHashSet<Version>(16);
        for (int i = 0; i < versions.length; i++) {
            Version version = versions[i];
            // A null element aborts construction, even when valid versions came before it.
            if (version == null) {
                throw new TelraNixException("Cannot pass null values for parameter: versions");
            }
            versionSet.add(version);
        }
        this.versions = new LinkedList<Version>(versionSet);
        this.salt = DEFAULT_SALT;
        this.serializationStrategy = DEFAULT_SERIALIZATION_STRATEGY;
    }

    /**
     * Sets the salt used when recording pseudonyms. This field accepts null values, and null is also the default.
     *
     * @param salt this value will be used for every pseudonym for this configuration. Can be null.
     *
     * @return an instance of this builder
     */
    public T withSalt(final String salt) {
        this.salt = salt;
        // Unchecked cast; it is correct only when T is the concrete subclass, as with
        // ConfigurationBuilder.
        return (T) this;
    }

    /**
     * Sets the SerializationStrategy used by TelraNixCore objects.
     * If this method isn't called, then JSON_JSON_ORG_UTF8_GZIP is used. A null value makes build() fail.
     *
     * @param serializationStrategy the serialization strategy that will be used by TelraNixCore objects.
     *
     * @return an instance of this builder
     */
    public T withSerializationStrategy(final SerializationStrategy serializationStrategy) {
        // Null is accepted here and rejected only in build().
        this.serializationStrategy = serializationStrategy;
        return (T) this;
    }

    /**
     * This method allows a quality grade configuration to be set. The stream is read and closed when build() is called,
     * through QualityScoreConfiguration(InputStream).
     * <p/>
     * Calling the method with a null value leaves the configuration without a quality score configuration.
     *
     * @param qualityGradeConfigStream - the quality grade configuration
     *
     * @return an instance of this builder
     */
    public T withQualityGradeConfiguration(final InputStream qualityGradeConfigStream) {
        this.qualityScoreConfigStream = qualityGradeConfigStream;
        return (T) this;
    }

    /**
     * Builds a ConfigurationCore. The serialization strategy must not be null, and if a quality grade configuration
     * stream was set, it is loaded here. Otherwise an exception is thrown.
     *
     * @return a new ConfigurationCore
     *
     * @throws TelraNixException if the configuration parameters contain invalid values.
     */
    public ConfigurationCore build() throws TelraNixException {
        // The serialization strategy is the only core field that must be non-null; salt and
        // quality configuration may be null.
        ValueBouncer.throwExceptionIfNull(this.serializationStrategy, "serializationStrategy");

        QualityScoreConfiguration qualityScoreConfiguration = null;
        // With no stream set, the built configuration carries a null quality score configuration.
        if (qualityScoreConfigStream != null) {
            qualityScoreConfiguration = new QualityScoreConfiguration(qualityScoreConfigStream);
        }
        return new ConfigurationCore(this.versions, this.salt, this.serializationStrategy, qualityScoreConfiguration);
    }
}

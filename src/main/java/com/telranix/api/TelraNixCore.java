package com.telranix.api;

import com.telranix.config.ConfigurationCore;
import com.telranix.config.Version;
import com.telranix.priv.ValueBouncer;
import com.telranix.serialization.CompressionType;
import com.telranix.serialization.Serializer;
import com.telranix.utils.TelraNixUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 Core Device Insight class computing ids, quality scores, TDL and DSP values from the collected input data.
 */
public class TelraNixCore {

    /** Milliseconds in one second */
    private static final int MILLIS_PER_SECOND = 1000;

    /** Milliseconds in one minute */
    private static final int MILLIS_PER_MINUTE = 60 * MILLIS_PER_SECOND;

    /** Milliseconds in one hour */
    private static final int MILLIS_PER_HOUR = 60 * MILLIS_PER_MINUTE;

    /** Maximum value that the score can take from the cost function */
    private static final int MAX_QUALITY_SCORE = 100;

    /** Encapsulates all the input raw DFP meta-data. */
    private InputDataCore inputData;

    /** Encapsulates all the device-specific information. */
    private DeviceInfoCore deviceInfo;

    /** Quality grade map. */
    Map<Version, String> qualityGradeMap;

    /**
     * The quality score
     */
    private Map<Version, Integer> qualityScoreMap;


    /**
     Construct the object using a Java Servlet HTTP Request object containing all the information.

     @param httpRequest HTTP Request
     @param collectorPayloadParameter the name of the parameter in the HTTP Request containing the data collected using JavaScript
     @param configuration instance of {@link ConfigurationCore} containing configuration parameters
     @throws TelraNixException thrown if there is an error in constructing the TelraNixCore object
     */
    public TelraNixCore(
        HttpServletRequest httpRequest,
        String collectorPayloadParameter,
        ConfigurationCore configuration) throws TelraNixException {
        // The server time is read before any header, cookie or payload extraction so that the TDL
        // measures arrival time, not processing time.
        try {
            // Capture server time ASAP
            LocalTime serverTime = LocalTime.utcNow();

            ValueBouncer.throwExceptionIfNull(httpRequest, "httpRequest");
            ValueBouncer.throwExceptionIfNull(collectorPayloadParameter, "collectionRequestParameter");

            Map<String, String> httpHeaders = TelraNixUtils.extractHttpHeaders(httpRequest);
            Map<String, String> httpCookies = TelraNixUtils.extractHttpCookies(httpRequest);
            String collectorPayload = httpRequest.getParameter(collectorPayloadParameter);
            String remoteHostAddr= TelraNixUtils.extractBrowserIp(httpRequest);
            initialize(httpHeaders, httpCookies, collectorPayload, serverTime, remoteHostAddr, configuration);
        } catch (TelraNixException ex){ throw ex; }
        catch (Exception ex) { throw new TelraNixException("Error constructing TelraNix", ex); }
    }


    /**
     Construct the object from already extracted HTTP data, without cookies.

     @param httpHeaderMap Map containing the HTTP header names and values
     @param collectorPayload the Collector payload containing the data collected using JavaScript
     @param serverTime the server time at arrival
     @param browserIp the browser IP address
     @param configuration instance of {@link ConfigurationCore} containing configuration parameters
     @throws TelraNixException thrown if there is an error in constructing the TelraNixCore object
     */
    public TelraNixCore(
        Map<String, String> httpHeaderMap,
        String collectorPayload,
        LocalTime serverTime,
        String browserIp,
        ConfigurationCore configuration) throws TelraNixException
    {
        // A fresh empty map stands in for the absent cookies, which satisfies the non-null check
        // in initialize.
        initialize(httpHeaderMap, new HashMap<>(), collectorPayload, serverTime, browserIp, configuration);
    }


    /**
     Construct the object from already extracted HTTP data.

     @param httpHeaderMap Map containing the HTTP header names and values
     @param httpCookieMap Map containing the cookies set by the Device Insight Collector in a previous HTTP request, if available, else a non-null but empty map
     @param collectorPayload the DFP Collector payload containing the data collected using JavaScript
     @param serverTime The server time at arrival
     @param browserIp The browser IP address
     @param configuration instance of {@link ConfigurationCore} containing configuration parameters
     @throws TelraNixException thrown if there is an error in constructing the object
     */
    public TelraNixCore(
        Map<String, String> httpHeaderMap,
        Map<String, String> httpCookieMap,
        String collectorPayload,
        LocalTime serverTime,
        String browserIp,
        ConfigurationCore configuration) throws TelraNixException
    {
        initialize(httpHeaderMap, httpCookieMap, collectorPayload, serverTime, browserIp, configuration);
    }


    /**
     Initializer common to all constructors.
     @param httpHeaderMap Map containing the HTTP header names and values
     @param httpCookieMap Map containing the HTTP cookie names and values
     @param collectorPayload the DFP Collector payload containing the data collected using JavaScript
     @param serverTime The server time at arrival
     @param browserIp The browser IP address
     @param configuration instance of {@link ConfigurationCore} containing configuration parameters
     @throws TelraNixException thrown if there is an error in constructing the TelraNixCore object
     */
    private void initialize(
        Map<String, String> httpHeaderMap,
        Map<String, String> httpCookieMap,
        String collectorPayload,
        LocalTime serverTime,
        String browserIp,
        ConfigurationCore configuration) throws TelraNixException {

        try {
            ValueBouncer.throwExceptionIfNull(httpHeaderMap, "httpHeaderMap" );
            ValueBouncer.throwExceptionIfNull(httpCookieMap, "httpCookieMap");
            ValueBouncer.throwExceptionIfNull(serverTime, "serverTime");
            ValueBouncer.throwExceptionIfNull(configuration, "configuration");

            // InputDataCore must be built first, because device info is derived from its user
            // agent.
            inputData = new InputDataCore(httpHeaderMap, httpCookieMap, collectorPayload, serverTime, browserIp, configuration);
            deviceInfo = new DeviceInfoCore(inputData.getUserAgent());
        } catch (TelraNixException ex) {
            throw ex;
        } catch (Exception ex){
            // Any unchecked failure during construction is wrapped, so callers see only
            // TelraNixException.
            throw new TelraNixException(ex);
        }
    }

    /**
     Get the Input Data object
     @return the {@link InputDataCore} instance
     */
    InputDataCore getInputDataCore() {
        return inputData;
    }


    /**
     Get the Device Info object
     @return the {@link DeviceInfoCore} instance
     */
    DeviceInfoCore getDeviceInfoCore(){
        return deviceInfo;
    }


    /**
     Get the Device Insight ID for the configured version.
     @return the DFP ID
     @see #getTelraNixIds()
     @see #isCollectorPayloadMalformed()
     */
    public String getTelraNixId() {
        // Returns null when no id was computed for the configured version.
        return getInputDataCore().getTelraNixIds().get( getInputDataCore().getConfiguration().getVersion() );
    }


    /**
     Get the ids for every version.
     @return the {@link Map} of Version objects and ids.
     @see #getTelraNixId()
     */
    public Map<Version, String> getTelraNixIds() { return getInputDataCore().getTelraNixIds(); }


    /**
     Gets the quality grade for the DFP data of the configured version.
     @return the quality grade
     @throws TelraNixException thrown if an exception occurs in deriving the quality grade
     */
    public String getQualityGrade() throws TelraNixException {
        // The grade and score maps are computed lazily on the first request and cached for the
        // lifetime of this object.
        if (qualityGradeMap == null)
            populateQualityScoreMaps();

        return qualityGradeMap.get( getInputDataCore().getConfiguration().getVersion() );
    }


    /**
     Gets the quality grades for the DFP data of every version.
     @return the map of versions to quality grades
     @throws TelraNixException thrown if an exception occurs in deriving the quality grade
     */
    public Map<Version, String> getQualityGrades() throws TelraNixException {
        if (qualityGradeMap == null)
            populateQualityScoreMaps();

        return qualityGradeMap;
    }


    /**
     Test if the DFP data is being derived from a malformed collector payload.
     @return This returns true if the collector payload is malformed, else returns false
     @see #getTelraNixId()
     @see #isCollectorPayloadNull() */
    public boolean isCollectorPayloadMalformed() {
        return getInputDataCore().isCollectorPayloadMalformed();
    }


    /**
     Test if the DFP data is being derived from a collector payload that is null.
     @return This returns true if the collector payload is null, else false
     @see #getTelraNixId()
     @see #isCollectorPayloadMalformed() */
    public boolean isCollectorPayloadNull() {
        return getInputDataCore().isCollectorPayloadNull();
    }


    /**
     Returns the TDL in integral seconds. Computes the time difference between the browser time and the server time.<p>
     Returns a positive value if the browser is a certain number of seconds in the future and a negative value if the browser is behind.
     @return returns the TDL value in seconds
     @throws TelraNixException thrown if the TDL cannot be computed
     */
    public long getTdlInSeconds() throws TelraNixException {
        return getTdl(TdlResolution.SECONDS);
    }


    /**
     Returns the TDL in integral milliseconds or seconds. Computes the time difference between the browser time and the server time.<p>
     Returns a positive value if the browser is in the future and a negative value if the browser is behind.
     @param tdlResolution the resolution of the returned value
     @return returns the TDL value in milliseconds or seconds, depending on the resolution
     @throws TelraNixException thrown if the TDL cannot be computed
     */
    public long getTdl(TdlResolution tdlResolution) throws TelraNixException {
        LocalTime browserTime = getInputDataCore().getBrowserTime();
        LocalTime serverTime = getInputDataCore().getServerTime();

        // Only the browser time is checked here; the server time cannot be null because initialize
        // rejects a null serverTime.
        if (browserTime == null)
            throw new TelraNixException("Could not compute TDL - browser time information is missing in the payload. Please ensure " +
                "that TelraNix.isCollectorPayloadMalformed() and TelraNix.isCollectorPayloadNull() both return 'false'.");

        // Both instants are shifted by their zone offset in hours before subtracting; a fractional
        // offset such as 5.5 adds 19,800,000 ms.
        long browserMillis = browserTime.getDate().getTime() +
            (long) (MILLIS_PER_HOUR * browserTime.getTimeZoneOffset());
        long serverMillis = serverTime.getDate().getTime() +
            (long) (MILLIS_PER_HOUR * serverTime.getTimeZoneOffset());
        // Positive when the browser is ahead: browser 10:00:02.400 against server 10:00:00.000
        // gives 2400 ms.
        long differenceInMillis = browserMillis - serverMillis;

        if (tdlResolution == TdlResolution.MILLISECONDS)
            return differenceInMillis;
        else {
            // Rounded half up to whole seconds, so 2400 ms becomes 2 and 2500 ms becomes 3; -2500
            // ms becomes -2 because Math.round rounds toward positive infinity.
            double differenceInSeconds = (double) differenceInMillis / MILLIS_PER_SECOND;
            return Math.round(differenceInSeconds);
        }
    }


    /**
     Gets the DSP value by comparing this DFP instance with another DFP instance. The DSP value is a double between 0.0 and 1.0 representing how similar two DFP instances are at a meta-data level, based on the Levenshtein distance of the recipe parameter values.
     @param oldDfp the other (older) Device Insight instance
     @return a double between 0.0 and 1.0 indicating relative stability of the DFP
     @throws TelraNixException thrown if a problem occurs in comparing the two instances
     */
    public double dsp(TelraNixCore oldDfp) throws TelraNixException {

        int sumOfMaxLengths = 0; // sum of the max length of all image id strings being compared
        double sumOfLevenshteinDiffs = 0; // sum of all the LevenshteinDiff scores between image id strings

        ValueBouncer.throwExceptionIfNull( oldDfp, "other" );

        // get the currently configured recipe version
        InternalRecipeVersion internalRecipeVersion = getInputDataCore().getInternalRecipeVersionMap().get(getInputDataCore().getConfiguration().getVersion());
        List<Parameter> recipe = Hasher.getRecipeParameters(internalRecipeVersion);

        // Every recipe parameter contributes, including ones missing from both instances; those
        // add zero to both sums and so do not lower the score.
        for(Parameter parameter : recipe){
            Map<String, String> thisCollectedParamMap = null;
            Map<String, String> otherCollectedParamMap = null;
            String parameterKey = null;

            // check the type and hence where to get it from
            switch (parameter.getType()){
                case COLLECTED:
                    thisCollectedParamMap = getInputDataCore().getCollectedParameterMap();
                    otherCollectedParamMap = oldDfp.getInputDataCore().getCollectedParameterMap();
                    parameterKey = parameter.getName();
                    break;
                case HTTP_HEADER:
                    thisCollectedParamMap = getInputDataCore().getHttpHeaders();
                    otherCollectedParamMap = oldDfp.getInputDataCore().getHttpHeaders();
                    // Header keys are looked up in lower case, so the header map is expected to
                    // hold lower-cased names.
                    parameterKey = parameter.getName().toLowerCase();
                    break;
                case VIRTUAL:
                    thisCollectedParamMap = getInputDataCore().getVirtualParameterMap().get(internalRecipeVersion);
                    otherCollectedParamMap = oldDfp.getInputDataCore().getVirtualParameterMap().get(internalRecipeVersion);
                    parameterKey = parameter.getName();
                    break;
            }

            // get the parameter val or null if none available
            String thisParamVal = thisCollectedParamMap == null ? null : thisCollectedParamMap.get(parameterKey);
            String oldDfpParamVal = otherCollectedParamMap == null ? null : otherCollectedParamMap.get(parameterKey);

            // null safe
            if(thisParamVal == null) {
                // A missing value counts as an empty string, so a parameter present on only one
                // side costs its full length in edit distance.
                thisParamVal = "";
            }

            if(oldDfpParamVal == null) {
                oldDfpParamVal = "";
            }

            // add the length of the longest string to our combined length
            sumOfMaxLengths += Math.max(thisParamVal.length(), oldDfpParamVal.length());

            // add the score on to our combined levenshtein score
            int levenshteinDistance = Utility.calculateLevenshteinDistance(thisParamVal, oldDfpParamVal);
            sumOfLevenshteinDiffs += levenshteinDistance;
        } // for

        // divide total Levenshtein score by longest string length
        // need to subtract from 1 so that a repeated comparison gives a perfect score of 1
        double result = (sumOfMaxLengths == 0) ? 1.0 : 1.0 - (sumOfLevenshteinDiffs / sumOfMaxLengths);
        return result;
    }


    /**
     Any subclass can populate the Map with extra fields to use in <tt>serialize</tt> and <tt>deserialize</tt>.
     @param map any extra field map for common serialization/de-serialization
     */
    void populateExtraSerializationFields(Map<String, String> map) {
    }


    /**
     De-serialize the Device Insight object from a stream that is in the given serialization strategy. The deserialization strategy
     should be identical to the serialization strategy. There may be a loss of data (required to create this object).
     @param inputStream the stream containing the serialized object (must be in the correct encoding for the serialization strategy)
     @param serializationStrategy the serialization to be used
     @return a reconstituted instance of {@link TelraNixCore}
     @throws TelraNixException thrown if an exception occurs in converting the string
     */
    public static TelraNixCore deserialize(
        InputStream inputStream,
        SerializationStrategy serializationStrategy) throws TelraNixException {

        Serializer serializer = getSerializerForStrategy(serializationStrategy);
        // Without a configuration the serializer receives null and must rely on whatever the
        // serialized data carries.
        return serializer.deserialize(inputStream, null);
    }


    /**
     De-serialize the Device Insight object from a stream that is in the given serialization strategy. The deserialization strategy
     should be identical to the serialization strategy. There may be a loss of data (required to create this object).
     @param inputStream the stream containing the serialized object (must be in the correct encoding for the serialization strategy)
     @param serializationStrategy the serialization to be used
     @param configuration instance of {@link ConfigurationCore} passed to the serializer
     @return a reconstituted instance of {@link TelraNixCore}
     @throws TelraNixException thrown if an exception occurs in converting the string
     */
    public static TelraNixCore deserialize(
        InputStream inputStream,
        SerializationStrategy serializationStrategy,
        ConfigurationCore configuration) throws TelraNixException {

        Serializer serializer = getSerializerForStrategy(serializationStrategy);
        return serializer.deserialize(inputStream, configuration);
    }


     /**
     Store this object so that it can be reloaded at a later date. There may be data loss on performing this operation
     @param outputStream the stream to where the data needs to be serialized
     @throws TelraNixException thrown if a problem occurs in the serialization
     @see #serialize(OutputStream)
     */
    public void store(OutputStream outputStream) throws TelraNixException {
        serialize(outputStream);
    }


    /**
     Store this object so that it can be reloaded at a later date. There may be data loss on performing this operation
     @param outputStream the stream to where the data needs to be serialized
     @throws TelraNixException thrown if a problem occurs in the serialization
     */
    public void serialize(OutputStream outputStream) throws TelraNixException {


        // The strategy comes from this instance's configuration, so the reader must use the same
        // strategy when deserializing.
        Serializer serializer = getSerializerForStrategy(getInputDataCore().getConfiguration().getSerializationStrategy());
        serializer.serialize(this, outputStream);
    }


    /**
     * Gets the Quality Score for the currently configured version.
     * @return int which is between 100 and 0
     * @throws TelraNixException thrown if no quality score configuration is given
     */
    protected int getQualityScore() throws TelraNixException {
        if (qualityScoreMap == null)
            populateQualityScoreMaps();

        return qualityScoreMap.get( getInputDataCore().getConfiguration().getVersion() );
    }


    /**
     * Gets the Quality Score for every version.
     * @return a map for the versions -> quality scores
     * @throws TelraNixException thrown if no quality score configuration is given
     */
    protected Map<Version, Integer> getQualityScores() throws TelraNixException {
        if (qualityScoreMap == null)
            populateQualityScoreMaps();

        return qualityScoreMap;
    }


    /**
     Get the appropriate de-serializer for the passed in strategy
     @param strategy one of the de-serialization strategies defined in {@link SerializationStrategy}
     @return the matching {@link Serializer} object, or null if there is none
     */
    private static Serializer getSerializerForStrategy(SerializationStrategy strategy){
        Serializer returnVal = null;

        // A strategy with no case here leaves the result null, and the callers then fail with a
        // NullPointerException when they use it.
        switch (strategy) {
            case JSON_JSON_ORG_UTF8:
                returnVal = new JsonOrgSerializer(CompressionType.NONE);
                break;
            case JSON_JSON_ORG_UTF8_GZIP:
                returnVal = new JsonOrgSerializer(CompressionType.GZIP);
                break;
            case JSON_JACKSON_UTF8:
                returnVal = new JacksonSerializer(CompressionType.NONE);
                break;
            case JSON_JACKSON_UTF8_GZIP:
                returnVal = new JacksonSerializer(CompressionType.GZIP);
                break;
        }

        return returnVal;
    }


    /**
     * Populates the Quality Score maps with the grades and scores for all configured versions.
     * @throws TelraNixException thrown if no quality score configuration is given
     */
    private void populateQualityScoreMaps() throws TelraNixException{
        QualityScoreConfiguration qualityScoreConfiguration = getInputDataCore().getConfiguration().getQualityScoreConfiguration();
        if (qualityScoreConfiguration == null)
            throw new TelraNixException("Cannot compute Quality Score. No configuration given.");

        // Both maps are rebuilt together, so the null checks in the getters stay consistent. If
        // the configuration is missing, the exception is thrown before either map is assigned, and
        // the next call tries again.
        qualityGradeMap = new HashMap<Version, String>();
        qualityScoreMap = new HashMap<Version, Integer>();

        // The detected device type fixes the base constant of the weighted sum for every version,
        // even when the generic weights are used.
        DeviceType deviceType = Utility.deduceDeviceType(getInputDataCore().getUserAgent());

        // INFO make sure that the generic device type comes last, so non-generic is tried first
        Set<DeviceType> possibleDeviceTypes = new LinkedHashSet<DeviceType>();
        possibleDeviceTypes.add(deviceType);
        // The LinkedHashSet keeps insertion order and drops duplicates, so a GENERIC device is
        // scored once, while any other type adds both its own and the generic weights.
        possibleDeviceTypes.add(DeviceType.GENERIC);

        // do the scoring for all the versions
        Iterator<Version> versionIterator = getInputDataCore().getConfiguration().getVersions().iterator();
        versionLoop:
        while (versionIterator.hasNext()) {
            Version version = versionIterator.next();
            // The sum starts from the per-device constant and is reset for each version.
            double weightSum = qualityScoreConfiguration.CONSTANT_MAP.get(deviceType);

            for (DeviceType possibleDeviceType : possibleDeviceTypes){
                // scoring weights per parameter name for this device type
                Map<String, Set<QualityScoreFeatureGroup>> recipeScoreWeights = qualityScoreConfiguration.DATA_MAP.get(possibleDeviceType);

                // the ODIN_3_3_17 recipe always gets the maximum score
                final InternalRecipeVersion internalRecipeVersion = getInputDataCore().internalRecipeVersionMap.get(version);
                // This version is assigned the maximum score at once, and its recipe and weights
                // are never evaluated.
                if (internalRecipeVersion == InternalRecipeVersion.ODIN_3_3_17) {
                    qualityGradeMap.put(version, qualityScoreConfiguration.deduceQualityGrade(MAX_QUALITY_SCORE));
                    qualityScoreMap.put(version, MAX_QUALITY_SCORE);
                    continue versionLoop;
                }

                // get the recipe parameters of the internal recipe version
                List<Parameter> recipe = Hasher.RECIPE_MAP.get(internalRecipeVersion);

                for (Parameter parameter : recipe) {
                    // A parameter without weights for this device type adds nothing.
                    Set<QualityScoreFeatureGroup> qualityScoreFeatureGroups = recipeScoreWeights.get(parameter.getName());
                    if (qualityScoreFeatureGroups == null) // skip if a parameter has no quality score logic
                        continue;

                    Iterator<QualityScoreFeatureGroup> qualityScoreFeatureGroupIterator = qualityScoreFeatureGroups.iterator();
                    while (qualityScoreFeatureGroupIterator.hasNext()) {
                        QualityScoreFeatureGroup qualityScoreFeatureGroup = qualityScoreFeatureGroupIterator.next();
                        // Only the first feature group that returns a non-zero weight counts for a
                        // parameter; later groups are skipped.
                        String collectedValue = getInputDataCore().getParameterValue(parameter, internalRecipeVersion);
                        double scoreWeight = qualityScoreFeatureGroup.run(collectedValue);
                        if (0.0 != scoreWeight) {
                            weightSum += scoreWeight;
                            break;
                        }
                    }
                }
            }

            // transform the sum for the required aggregated Quality Score
            double denom = 1 + Math.pow(Math.E, weightSum);
            double exponentialTransformed = 1 - (Math.pow(Math.E, weightSum)/denom);
            // The result always lies between 0 and MAX_QUALITY_SCORE after rounding.
            int qualityScore = (int) Math.round(MAX_QUALITY_SCORE * exponentialTransformed);

            // get the grade and store in maps
            String grade = qualityScoreConfiguration.deduceQualityGrade(qualityScore);
            qualityGradeMap.put(version, grade);
            qualityScoreMap.put(version, qualityScore);
        }
    }
}

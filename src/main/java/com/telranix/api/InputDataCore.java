package com.telranix.api;

import com.telranix.config.ConfigurationCore;
import com.telranix.config.Version;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The core collected data object of TelraNix.
 */
class InputDataCore {
    private final Map<String,String> normalizedHttpHeaderMap;
    private final Map<String,String> httpCookieMap;
    private final String collectorPayload;
    private final LocalTime serverTime;
    private final String browserIp;
    private final ConfigurationCore configuration;

    private boolean collectorPayloadNull;
    private boolean collectorPayloadMalformed;
    private boolean collectorPayloadScrubbed;
    private Map<String,String> collectedParameterMap;
    private Map<InternalRecipeVersion, Map<String, String>> virtualParameterMap;
    Map<Version, InternalRecipeVersion> internalRecipeVersionMap;
    private LocalTime browserTime;
    private Map<Version,String> telraNixIds;

    /**
     * Created empty and returned as a live mutable map; nothing here fills it.
     */
    private final Map<String,String> extraSerializedFields = new HashMap<String,String>();

    private static final String PARAM_NAME_BROWSER_TS = "BrowserLocalTimeUTC";
    private static final String PARAM_NAME_BROWSER_TZ = "TimeZoneOffsetHours";
    private static final String PARAM_NAME_BROWSER_DST = "isDSTActive";
    // Opera Mini detection and time zone scrubbing
    private static final String
            PARAM_NAME_BROWSER_WIN_TZ_OFFSET = "winterTimezoneOffset",
            PARAM_NAME_BROWSER_SUM_TZ_OFFSET = "summerTimezoneOffset",
            PARAM_NAME_FIXED_PAST_DATETIME = "FixedPastDateTime",
            PARAM_NAME_NAV_APP_VER = "NavigatorAppVersion",
            PARAM_NAME_NAV_USR_AGENT = "NavigatorUserAgent";

    /**
     * Constructs a collected-information object with the given data.
     *
     * @param httpHeaderMap HTTP request headers.
     * @param httpCookieMap HTTP cookies received in the request.
     * @param collectorPayload an encoded String that contains information collected from the user's browser if
     *     possible.
     * @param serverTime the time of this web server when it received the request to collect information about the
     *     client.
     * @param browserIp the IP address of the web browser on the client's computer.
     * @param configuration the TelraNix configuration to use for this object.
     */
    protected InputDataCore(
            Map<String,String> httpHeaderMap, Map<String,String> httpCookieMap, String collectorPayload,
            LocalTime serverTime, String browserIp, ConfigurationCore configuration) {
        // Headers are lower-cased once here; every later header lookup relies on lower-case keys.
        this.normalizedHttpHeaderMap = Collections.unmodifiableMap(Utility.lowerCaseMapKeys(httpHeaderMap));
        this.httpCookieMap = Collections.unmodifiableMap(new HashMap<String,String>(httpCookieMap));
        this.collectorPayload = collectorPayload;
        this.serverTime = serverTime;
        this.browserIp = browserIp;
        this.configuration = configuration;

        // Order matters: recipe choice needs the decoded payload, virtualization needs the recipe
        // choice, and hashing needs both. Scrubbing must run before hashing so that removed time
        // zone fields are left out of the IDs.
        collectedParameterMap = decodeCollectorPayload();
        internalRecipeVersionMap =
                Hasher.generateInternalRecipeVersionMap(this.configuration.getVersions(), normalizedHttpHeaderMap,
                        collectedParameterMap);
        virtualParameterMap = Virtualizer.virtualizeInputData(normalizedHttpHeaderMap, collectedParameterMap,
                this.browserIp, internalRecipeVersionMap);
        collectorPayloadScrubbed = scrubCollectorData();

        telraNixIds = Hasher.hashInputData(normalizedHttpHeaderMap, collectedParameterMap, virtualParameterMap,
                this.configuration.getSalt(), internalRecipeVersionMap);
        // Browser time runs last because it reads the scrub flag and may write a "0" offset into
        // the collected map after hashing.
        browserTime = extractBrowserTime();
    }

    /**
     * Returns the raw client-side values collected from the browser.
     *
     * @param parameterName the name of the requested collected raw parameter, as decoded from the collector payload.
     *
     * @return the raw collected parameter value, or {@code null} if the collector payload was
     *         malformed or did not contain a raw parameter with the given name.
     */
    public String getRawField(String parameterName) {
        return collectedParameterMap.get(parameterName);
    }

    /**
     * Returns all HTTP headers that were extracted from the client's request to initiate this process.
     *
     * @return map from the all-lower-case header names to the header values.
     */
    public Map<String,String> getHttpHeaders() {
        return normalizedHttpHeaderMap;
    }

    /**
     * Returns all HTTP cookies that were extracted from the client's request to initiate this process.  Note that these
     * cookies are NOT part of the {@link InputDataCore#getHttpHeaders() HTTP headers}.
     *
     * @return map from the cookie names to the corresponding cookie values.
     */
    public Map<String,String> getHttpCookies() {
        return httpCookieMap;
    }

    /**
     * Returns the original unmodified payload of data collected from the browser.
     *
     * @return the original collector payload, or {@code null} if none was available.
     */
    public String getCollectorPayload() {
        return collectorPayload;
    }

    /**
     * Returns the time that this web server received the request of this user, used to collect information about the
     * client-side browser and other data closer related to the user's computer.
     *
     * @return the time that this web server received the user's request.
     */
    public LocalTime getServerTime() {
        return serverTime;
    }

    /**
     * Returns the IP address of this client, as recorded by this web server for this particular request.
     *
     * @return the IPv4 or IPv6 network address without any modifications (such as name resolution and removal of port
     *     numbers)
     */
    public String getBrowserIp() {
        return browserIp;
    }

    /**
     * Returns the TelraNix configuration that was used to create this object.
     */
    public ConfigurationCore getConfiguration() {
        return configuration;
    }

    /**
     * Returns the string that the client's web browser sent in its request in the "{@code User-Agent}" HTTP header.
     * <p>
     *     Note that this user agent string is the "user-agent" map entry in the result
     *     from {@link InputDataCore#getHttpHeaders()}.
     * </p>
     *
     * @return the full user agent string provided in the HTTP request, or {@code null} if that
     *         request didn't contain any user-agent header.
     */
    public String getUserAgent() {
        return normalizedHttpHeaderMap.get("user-agent");
    }

    /**
     * Returns the string that the client's web browser sent in its request in the "{@code Accept-Language}" HTTP
     * header.
     *
     * @return the full list of acceptable languages provided in the HTTP request, or {@code null}
     *         if that request didn't contain any accepted-languages header.
     */
    public String getAcceptLanguage() {
        return normalizedHttpHeaderMap.get("accept-language");
    }

    /**
     * Returns the local time on the client's computer (i.e. the time of the browser being used), along with that
     * computer's current time zone and daylight-savings-time status.
     *
     * @return the local time on the client's computer.
     */
    public LocalTime getBrowserTime() {
        return browserTime;
    }

    /**
     * Returns the extra serialized fields that have not yet been standardized by TelraNix.
     *
     * @return map from extra serialized field name to value.
     */
    Map<String,String> getExtraSerializedFields() {
        return extraSerializedFields;
    }

    Map<Version,String> getTelraNixIds() {
        return telraNixIds;
    }

    Map<Version, InternalRecipeVersion> getInternalRecipeVersionMap() {
        return internalRecipeVersionMap;
    }

    Map<InternalRecipeVersion, Map<String, String>> getVirtualParameterMap() {
        return virtualParameterMap;
    }

    boolean isCollectorPayloadNull() {
        return collectorPayloadNull;
    }

    boolean isCollectorPayloadMalformed() {
        return collectorPayloadMalformed;
    }

    boolean isCollectorPayloadScrubbed() {
        return collectorPayloadScrubbed;
    }

    Map<String, String> getCollectedParameterMap() {
        return collectedParameterMap;
    }

    /**
     * Resolves a parameter the same way hashInputData does; a null type or a missing virtual map
     * throws.
     */
    String getParameterValue(Parameter parameter,
            InternalRecipeVersion internalRecipeVersion) {

        Map<String, String> parameterMap = null;
        String lookupKey = parameter.getName();
        switch (parameter.getType()) {
            case COLLECTED:
                parameterMap = collectedParameterMap;
                break;
            case HTTP_HEADER:
                parameterMap = normalizedHttpHeaderMap;
                lookupKey = lookupKey.toLowerCase();
                break;
            case VIRTUAL:
                parameterMap = virtualParameterMap.get(internalRecipeVersion);
                break;
        }
        return parameterMap.get(lookupKey);
    }

    /**
     * Never returns null: a missing or undecodable payload yields an empty mutable map, and
     * exactly one of the two flags records the cause.
     */
    private Map<String, String> decodeCollectorPayload() {
        // next we extract the collector payload parameters, if we received that string.
        collectorPayloadNull = false;
        collectorPayloadMalformed = false;
        if (collectorPayload == null) {
            collectorPayloadNull = true;
        } else {
            try {
                return PayloadDecoder.decodeCollectorPayload(collectorPayload);
            } catch (Exception ex) {
                collectorPayloadMalformed = true;
            }
        }
        return new HashMap<String, String>();
    }

    private boolean scrubCollectorData() {

        boolean isOperaMini = false;

        String navigatorAppVersion = collectedParameterMap.get(PARAM_NAME_NAV_APP_VER);
        if (navigatorAppVersion != null) {
            // Either the app version or the navigator user agent containing "opera mini", in any
            // case, marks the client as Opera Mini.
            isOperaMini = navigatorAppVersion.toLowerCase().contains("opera mini");
        }
        if (!isOperaMini) {
            String navigatorUserAgent = collectedParameterMap.get(PARAM_NAME_NAV_USR_AGENT);
            if (navigatorUserAgent != null) {
                isOperaMini = navigatorUserAgent.toLowerCase().contains("opera mini");
            }
        }
        if (!isOperaMini) {
            return false;
        }

        String browserTimezoneOffsetString = collectedParameterMap.get(PARAM_NAME_BROWSER_TZ);
        if (browserTimezoneOffsetString != null) {
            // An out-of-range time zone offset from Opera Mini is treated as invalid; the offset and all
            // dependent time zone elements are removed.
            double browserTimezoneOffsetValueDouble;
            try {
                // An unparseable offset leaves the data untouched and reports no scrub.
                browserTimezoneOffsetValueDouble = Double.parseDouble(browserTimezoneOffsetString);
            } catch (Exception ex) {
                return false;
            }
            // Only offsets outside -99..99 are removed, for example 120 is removed while -5.5 is
            // kept; the summer, winter and fixed-date fields are removed along with it.
            if (browserTimezoneOffsetValueDouble < -99 || browserTimezoneOffsetValueDouble > 99) {
                collectedParameterMap.remove(PARAM_NAME_BROWSER_TZ);
                collectedParameterMap.remove(PARAM_NAME_BROWSER_SUM_TZ_OFFSET);
                collectedParameterMap.remove(PARAM_NAME_BROWSER_WIN_TZ_OFFSET);
                collectedParameterMap.remove(PARAM_NAME_FIXED_PAST_DATETIME);
                return true;
            }
        }
        return false;
    }

    private LocalTime extractBrowserTime() {
        // First extract local time on client machine (nullable)
        String browserTimeUTCStamp = collectedParameterMap.get(PARAM_NAME_BROWSER_TS);
        if (browserTimeUTCStamp == null) {
            return null;
        }
        double browserTimeUTCStampValueDouble;
        try {
            // The stamp is parsed as a double and truncated to milliseconds, for example "1.5E12"
            // becomes 1500000000000.
            browserTimeUTCStampValueDouble = Double.parseDouble(browserTimeUTCStamp);
        } catch (Exception ex) {
            return null;
        }
        // TimeZoneOffsetHours can be null in the case the payload has been scrubbed
        if (collectorPayloadScrubbed) {
            // After a scrub the offset was removed, so UTC (0) is used instead of giving no time
            // at all.
            collectedParameterMap.put(PARAM_NAME_BROWSER_TZ, "0");
        }
        String timezoneOffset = collectedParameterMap.get(PARAM_NAME_BROWSER_TZ);
        if (timezoneOffset == null) {
            return null;
        }
        double timezoneOffsetDouble;
        try {
            timezoneOffsetDouble = Double.parseDouble(timezoneOffset);
        } catch (Exception ex) {
            return null;
        }
        String daylightSaving = collectedParameterMap.get(PARAM_NAME_BROWSER_DST);
        // Only the exact string "true" counts as active; a missing or other value means false.
        boolean daylightSavingBool = "true".equals(daylightSaving);
        return new LocalTime(new Date((long)browserTimeUTCStampValueDouble), timezoneOffsetDouble, daylightSavingBool);
    }
}

package com.telranix.api;

import com.telranix.config.Configuration;
import com.telranix.config.Version;

import java.util.Map;

/**
 * Collected information about a specific client.
 * <p>
 *     Objects of this class contain collected information about a particular client, including data about its browser
 *     and the computer on which that browser is running.
 * </p>
 */
public class InputData {
    private InputDataCore inputDataCore;
    private Configuration configuration;

    /**
     * The core and configuration are stored as given; all data getters delegate to the core.
     */
    InputData (InputDataCore inputDataCore, Configuration configuration) {
        this.inputDataCore = inputDataCore;
        this.configuration = configuration;
    }

    /**
     * Returns the raw client-side values collected from the browser.
     *
     * @param parameterName the name of the requested collected raw parameter, as decoded from the collector payload.
     *
     * @return the raw collected parameter value, or {@code null} if the collector payload was malformed or did not
     *         contain a raw parameter with the given name.
     */
    public String getRawField(String parameterName) {
        return inputDataCore.getRawField(parameterName);
    }

    /**
     * Returns all HTTP headers that were extracted from the client's request to initiate this process.
     *
     * @return map from the lower-cased header names to the header values.
     */
    public Map<String, String> getHttpHeaders() {
        // Keys are lower case, so callers must look headers up by lower-case name, for example
        // "user-agent".
        return inputDataCore.getHttpHeaders();
    }

    /**
     * Returns all HTTP cookies that were extracted from the client's request to initiate this process.  Note that these
     * cookies are NOT part of the {@link InputData#getHttpHeaders() HTTP headers}.
     *
     * @return map from the cookie names to the corresponding cookie values.
     */
    public Map<String, String> getHttpCookies() {
        return inputDataCore.getHttpCookies();
    }

    /**
     * Returns the original unmodified data collected from the browser, encoded in the "collector payload" string.
     *
     * @return the original collector payload, or {@code null} if none was available.
     */
    public String getCollectorPayload() {
        return inputDataCore.getCollectorPayload();
    }

    /**
     * Returns the time that this web server received the request of this user, used to collect information about the
     * client-side browser and other data closer related to the user's computer.
     * <p>
     *     Note that this is a VERY different concept than the {@link InputData#getBrowserTime() "browser time"} of the
     *     request.  This server time is an accurate (UTC-based) timestamp with the time zone and
     *     daylight-savings-time status of this web server at that point.  Of course, this server time may not always be
     *     precisely accurate since the real time on this computer may be slightly out of sync with the real-world time.
     * </p>
     *
     * @return the time that this web server received the user's request.
     *
     * @see LocalTime
     * @see InputData#getBrowserTime()
     */
    public LocalTime getServerTime() {
        return inputDataCore.getServerTime();
    }

    /**
     * Returns the IP address of this client, as recorded by this web server for this particular request.
     *
     * @return the IPv4 or IPv6 network address without any modifications (such as name resolution and removal of port
     *         numbers)
     */
    public String getBrowserIp() {
        return inputDataCore.getBrowserIp();
    }

    /**
     * Returns the string that the client's web browser sent in its request in the "{@code User-Agent}" HTTP header.
     * <p>
     *     Note that this user agent string is the "user-agent" map entry in the result from
     *     {@link InputData#getHttpHeaders()}.
     * </p>
     *
     * @return the full user agent string provided in the HTTP request, or {@code null} if that request didn't contain
     *         any user-agent header.
     */
    public String getUserAgent() {
        return inputDataCore.getUserAgent();
    }

    /**
     * Returns the string that the client's web browser sent in its request in the "{@code Accept-Language}" HTTP
     * header.
     *
     * @return the full list of acceptable languages provided in the HTTP request, or {@code null} if that request
     *         didn't contain any accepted-languages header.
     */
    public String getAcceptLanguage() {
        return inputDataCore.getAcceptLanguage();
    }

    /**
     * Returns the local time on the client's computer (i.e. the time of the browser being used), along with that
     * computer's current time zone and daylight-savings-time status.
     * <p>
     *     Note that this is a VERY different concept than the {@link InputData#getServerTime() "server time"} of the
     *     request.  This browser time is not necessarily accurate because it came directly from the user's browser, and
     *     that computer might be misconfigured or tampered with.  So, this time data should not be relied upon unless
     *     there are no better alternatives available to the calling application.
     * </p>
     *
     * @return the local time on the client's computer.
     *
     * @see LocalTime
     * @see InputData#getServerTime()
     */
    public LocalTime getBrowserTime() {
        return inputDataCore.getBrowserTime();
    }

    /**
     * Returns the configuration that was used to create this object.
     */
    public Configuration getConfiguration() {
        return configuration;
    }

    /**
     * IDs are computed once when the core is built; this returns that map.
     */
    Map<Version, String> getTelraNixIds() {
        return inputDataCore.getTelraNixIds();
    }

    /**
     * True only when no payload string was given, which is different from a payload that was
     * present but malformed.
     */
    boolean isCollectorPayloadNull() {
        return inputDataCore.isCollectorPayloadNull();
    }

    boolean isCollectorPayloadMalformed() {
        return inputDataCore.isCollectorPayloadMalformed();
    }

    /**
     * True when Opera Mini time zone fields were removed, in which case the browser time is
     * computed with a zero offset.
     */
    boolean isCollectorPayloadScrubbed() {
        return inputDataCore.isCollectorPayloadScrubbed();
    }

    Map<String, String> getCollectedParameterMap() {
        return inputDataCore.getCollectedParameterMap();
    }
}

package com.telranix.utils;

import com.telranix.api.TelraNixCore;
import com.telranix.api.TelraNixException;
import com.telranix.api.TdlResolution;
import com.telranix.priv.ValueBouncer;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/**
 * Utility methods for HTTP requests and TDL matching.
 *
 */
public final class TelraNixUtils {

    private TelraNixUtils() {
    }

    /**
     * Default header names to get the browser ip address from. We are dealing with lower case letters here!
     */
    private static final String[] DEFAULT_BROWSER_IP_HEADER_NAMES = new String[]{"x-forwarded-for"};

    private static final Pattern IPV4_LITERAL =
        Pattern.compile("((25[0-5]|2[0-4]\\d|1?\\d?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1?\\d?\\d)");

    /**
     * Extract Http cookies from a request.
     *
     * @param request the request to read from
     * @return map containing the cookies. Empty if there are no cookies.
     */
    public static Map<String, String> extractHttpCookies(HttpServletRequest request) {

        // A new map is returned even when the request has no cookies, so the result is never null.
        // A repeated cookie name keeps the last value.
        Map<String, String> cookieMap = new HashMap<String, String>();
        Cookie[] cookies = request.getCookies();
        if (null == cookies) {
            return cookieMap;
        }
        for (Cookie cookie : cookies) {
            cookieMap.put(cookie.getName(), cookie.getValue());
        }
        return cookieMap;
    }

    /**
     * Extract headers.
     *
     * @param request the request to read from
     * @return map containing the headers
     */
    public static Map<String, String> extractHttpHeaders(HttpServletRequest request) {

        Map<String, String> result = new HashMap<String, String>();
        Enumeration<String> headerNames = request.getHeaderNames();
        if (headerNames != null) {
            while (headerNames.hasMoreElements()) {
                String key = headerNames.nextElement();
                // getHeader returns only the first value of a repeated header.
                result.put(key, request.getHeader(key));
            }
        }
        return result;
    }


    /**
     * Searches for the ip address of the client in the Http Header attributes. The headers are checked
     * in the given order (default: "x-forwarded-for"); from a comma separated list the first address
     * that is neither loopback nor site local is used.
     * If there is none, the source ip address is used.
     *
     * @param request         request
     * @param headerNamesOpt  an optional list of the header attributes, in which the ip address will be searched.
     * @return the browser ip address as {@link String}
     */
    public static String extractBrowserIp(HttpServletRequest request, String... headerNamesOpt) {

        String[] workableHeaderNames;
        // Both null and an empty varargs array fall back to the defaults, so a call with no names
        // still checks x-forwarded-for.
        if (headerNamesOpt == null || headerNamesOpt.length == 0) {
            workableHeaderNames = DEFAULT_BROWSER_IP_HEADER_NAMES;
        } else {
            workableHeaderNames = headerNamesOpt;
        }
        String extractedIp = null;
        for (String headerName : workableHeaderNames) {
            String headerValue = request.getHeader(headerName);
            if (headerValue != null) {
                extractedIp = extractIpFromList(headerValue.split(","));
                // The first header that yields a usable address wins, and later headers are never
                // read.
                if (extractedIp != null) {
                    break;
                }
            }
        }
        // Used when no header is present or every listed address was empty, unparsable, loopback
        // or site local.
        return extractedIp != null ? extractedIp : request.getRemoteAddr();
    }

    private static String extractIpFromList(String[] ipAddresses) {
        for (String ipAddress : ipAddresses) {
            try {
                String trimmedAddress = ipAddress.trim();
                if (trimmedAddress.length() == 0) {
                    continue;
                }
                // Only an IP literal is parsed, so no host name is ever looked up: a dotted quad, or
                // one that starts with a hex digit or ':' and holds a ':' (IPv6).
                if (IPV4_LITERAL.matcher(trimmedAddress).matches()
                    || ((Character.digit(trimmedAddress.charAt(0), 16) != -1 || trimmedAddress.charAt(0) == ':')
                        && trimmedAddress.indexOf(':') != -1)) {
                    InetAddress address = InetAddress.getByName(trimmedAddress);
                    if (address.isLoopbackAddress() || address.isSiteLocalAddress()) {
                        continue;
                    }
                    // Returns the normalized textual form from InetAddress, which can differ from
                    // the header text.
                    return address.getHostAddress();
                }
            } catch (UnknownHostException e) {
                // just ignore
            }
        }
        return null;
    }

    /**
     * Searches for the TDL in the list that is closest to the TDL of the TelraNix object
     * (in milliseconds) and within the given threshold. On equal differences the lower index wins.
     *
     * @param telraNix the TelraNix object containing one or more TDLs
     * @param tdls          the TDLs
     * @param threshold     the maximum allowed difference in milliseconds
     * @return the index of the TDL in the supplied list, which has the best match, or -1
     */
    public static int findBestTdlMatch(TelraNixCore telraNix, List<Long> tdls, long threshold) {
        // Stays -1 until some entry lies within the threshold, so the caller gets -1 when nothing
        // matches.
        int bestMatchIndex = -1;
        long difference;
        long bestMatchDifference = 0;
        long tdl;
        try {
            ValueBouncer.throwExceptionIfNull(telraNix, "telraNix");
            ValueBouncer.throwExceptionIfNull(tdls, "tdls");
            long diTdl = telraNix.getTdl(TdlResolution.MILLISECONDS);
            for (int i = 0; i < tdls.size(); i++) {
                tdl = tdls.get(i);
                difference = Math.abs(diTdl - tdl);
                // An entry exactly at the threshold still counts. For example, target 1000 with
                // threshold 50 accepts 950 and 1050 but rejects 949.
                if (difference > threshold) {
                    continue;
                }
                if (bestMatchIndex == -1) {
                    bestMatchIndex = i;
                } else {
                    // The best difference is recomputed from the stored index instead of being
                    // cached. Strict < keeps the lower index on ties, e.g. target 100 with entries
                    // 90 and 110.
                    bestMatchDifference = Math.abs(diTdl - tdls.get(bestMatchIndex));
                    if (difference < bestMatchDifference) {
                        bestMatchIndex = i;
                    }
                }
            }

        } catch (TelraNixException diE) {
            // invalid arguments yield -1
        }
        return bestMatchIndex;
    }
}

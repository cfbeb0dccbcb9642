package com.telranix.api;

import java.util.HashMap;
import java.util.Map;

/**
 * Static string and map helpers shared by the classes of this package.
 */
final class Utility {

    private Utility() {
    }

    static String emptyIfNull(String value) {
        return value == null ? "" : value;
    }

    /**
     * Two nulls are equal; a null and a non-null value are not.
     */
    static boolean safeStringEquals(String first, String second) {
        return first == null ? second == null : first.equals(second);
    }

    /**
     * Returns a new map with every key lower-cased and the values unchanged.
     */
    static Map<String, String> lowerCaseMapKeys(Map<String, String> map) {
        // Keys that differ only in case fall into one entry, and which value is kept depends on
        // HashMap iteration order.
        Map<String, String> result = new HashMap<String, String>();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            result.put(entry.getKey().toLowerCase(), entry.getValue());
        }
        return result;
    }

    /**
     * Reverses JavaScript's escape(): every %XX and %uXXXX becomes its character; anything else,
     * a '%' without a valid sequence after it included, is kept as it is.
     */
    static String unescape(String value) {
        StringBuilder builder = new StringBuilder(value.length());
        int index = 0;
        while (index < value.length()) {
            char current = value.charAt(index);
            if (current == '%') {
                int start = index + 1;
                int digits = 2;
                // After "%u" four hex digits are needed, otherwise two. If they are not there, the
                // '%' is copied as a plain character and the text after it is read again as
                // ordinary text.
                if (start < value.length() && value.charAt(start) == 'u') {
                    start++;
                    digits = 4;
                }
                // Example: "caf%u00E9 100%" becomes "café 100%"; the trailing '%' has no digits
                // after it, so it is kept.
                int code = parseHex(value, start, digits);
                if (code != -1) {
                    // At most four hex digits give 0xFFFF, so the cast to char never loses bits.
                    builder.append((char) code);
                    index = start + digits;
                    continue;
                }
            }
            builder.append(current);
            index++;
        }
        return builder.toString();
    }

    /**
     * Returns the value of the given number of hex digits from start, or -1 if they are not all
     * there.
     */
    private static int parseHex(String value, int start, int digits) {
        // A sequence cut off at the end of the string, such as a trailing "%4", is rejected here
        // rather than read out of range.
        if (start + digits > value.length()) {
            return -1;
        }
        int code = 0;
        for (int i = start; i < start + digits; i++) {
            // Upper- and lower-case hex letters both count, so "%3b" and "%3B" both decode to ';'.
            int digit = Character.digit(value.charAt(i), 16);
            if (digit == -1) {
                return -1;
            }
            code = code * 16 + digit;
        }
        return code;
    }

    /**
     * The edit distance: insertions, deletions and substitutions each cost 1.
     */
    static int calculateLevenshteinDistance(String first, String second) {
        // Two rows of length second.length() + 1 are enough. Example: "kitten" and "sitting" give
        // 3.
        int[] previous = new int[second.length() + 1];
        int[] current = new int[second.length() + 1];
        for (int j = 0; j <= second.length(); j++) {
            previous[j] = j;
        }
        for (int i = 1; i <= first.length(); i++) {
            current[0] = i;
            for (int j = 1; j <= second.length(); j++) {
                int substitution = previous[j - 1] + (first.charAt(i - 1) == second.charAt(j - 1) ? 0 : 1);
                current[j] = Math.min(substitution, Math.min(previous[j], current[j - 1]) + 1);
            }
            // The rows are swapped so previous holds the row just filled. The old row is fully
            // overwritten on the next pass, because current[0] is set first.
            int[] swap = previous;
            previous = current;
            current = swap;
        }
        // If first is empty the loop never runs, and the result is second.length(), taken from the
        // start row.
        return previous[second.length()];
    }

    /**
     * "android" is checked before the Apple names, so a user agent naming both counts as ANDROID;
     * a null user agent gives GENERIC.
     */
    static DeviceType deduceDeviceType(String userAgent) {
        String lowerCaseUserAgent = emptyIfNull(userAgent).toLowerCase();
        if (lowerCaseUserAgent.contains("android")) {
            return DeviceType.ANDROID;
        }
        if (lowerCaseUserAgent.contains("iphone") || lowerCaseUserAgent.contains("ipad")
            || lowerCaseUserAgent.contains("ipod")) {
            return DeviceType.IOS;
        }
        return DeviceType.GENERIC;
    }
}

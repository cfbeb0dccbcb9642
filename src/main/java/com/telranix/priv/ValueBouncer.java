/*
 * Rejects null arguments by throwing a TelraNixException whose message names the offending
 * parameter.
 */
package com.telranix.priv;

import com.telranix.api.TelraNixException;

/**
 * Helper class for checking arguments.
 *
 */
public final class ValueBouncer {

    private ValueBouncer() {
    }

    public static void throwExceptionIfNull(
            Object object, String name) throws TelraNixException {
        if (object == null) {
            // For example, name "tdls" gives the message "tdls cannot be null."
            throw new TelraNixException(String.format("%s cannot be null.", name));
        }
    }
}

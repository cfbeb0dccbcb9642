/*
 * Four constructors pass an optional message and cause straight to Exception; TelraNixCore
 * rethrows this type unchanged and wraps any other failure in it, so callers catch one checked
 * type.
 */
package com.telranix.api;

/**
 Checked exception thrown in the DFP library.
 */
public class TelraNixException extends Exception {

    public TelraNixException() {
        super();
    }

    public TelraNixException(String message) {
        super(message);
    }

    public TelraNixException(String message, Throwable cause) {
        super(message, cause);
    }

    public TelraNixException(Throwable cause) {
        super(cause);
    }
}

/*
 * Four constructors mirror TelraNixException and forward message and cause to RuntimeException, so
 * code in this package can raise it where no throws clause is declared.
 */
package com.telranix.api;

/**
 Unchecked counterpart of {@link TelraNixException}.
 */
class TelraNixRuntimeException extends RuntimeException {

    public TelraNixRuntimeException() {
        super();
    }

    public TelraNixRuntimeException(String message) {
        super(message);
    }

    public TelraNixRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

    public TelraNixRuntimeException(Throwable cause) {
        super(cause);
    }

}

/*
 * Defines the checked exception the Web runtime throws, pairing a human-readable message with a
 * code from a fixed enum so that callers can branch on code() instead of parsing text.
 */
package com.telrovio.shawer.api;

/**
 * A code-bearing refusal from the Web runtime.
 *
 * The code is machine-matchable; the message is the sentence a human acts on.
 */
public class WebException extends Exception {

    private static final long serialVersionUID = 1L;

    /** The closed set of refusal codes. */
    public enum Code {
        /**
         * Callers match on these constants, so renaming or removing one changes what code() can
         * report.
         */
        INCOMPATIBLE_API,     // an extension's required Web API exceeds what the core provides
        ROUTE_CONFLICT,       // two owners claimed the same route
        INVALID_REGISTRATION, // a malformed registration
        REGISTRATION_CLOSED,  // registration attempted after it was closed
        NOT_RUNNING,          // an operation that needs a running interface
        START_REFUSED,        // startup was refused
        NOT_PERMITTED,        // a session may not perform this operation
        FAILED                // any other failure; also used when no code is given
    }

    private final Code code;

    public WebException(Code code, String message) {
        super(message);
        // A null code is replaced with FAILED, so code() never returns null; the constructor that
        // takes a cause applies the same rule.
        this.code = code == null ? Code.FAILED : code;
    }

    public WebException(Code code, String message, Throwable cause) {
        super(message, cause);
        this.code = code == null ? Code.FAILED : code;
    }

    /** The machine-matchable refusal code. */
    public Code code() {
        return code;
    }
}

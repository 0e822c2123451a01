package com.galnemex.server.httpsession;

/**
 * Thrown when session data, element data or variable data is invalid. Unchecked, so the
 * constructors and setters of the session model can throw it without a throws clause.
 */
public class HttpSessionInvalidDataException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public HttpSessionInvalidDataException(String message) {
        super(message);
    }
}

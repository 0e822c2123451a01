package com.prinorio.desktop.businesslogic;

/**
 * Unchecked error of a REST call: the request could not be sent, or the answer was not usable.
 */
public class TransportClientException extends RuntimeException {

    public TransportClientException(String message) {
        super(message);
    }

    public TransportClientException(String message, Throwable cause) {
        super(message, cause);
    }
}

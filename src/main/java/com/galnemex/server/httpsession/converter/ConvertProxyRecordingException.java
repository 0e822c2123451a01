package com.galnemex.server.httpsession.converter;

/**
 * Thrown by ConvertProxyRecording when a recorded session cannot be converted.
 */
public class ConvertProxyRecordingException extends Exception {

    private static final long serialVersionUID = 1L;

    public ConvertProxyRecordingException(String message) {
        super(message);
    }

    public ConvertProxyRecordingException(String message, Throwable cause) {
        super(message, cause);
    }
}

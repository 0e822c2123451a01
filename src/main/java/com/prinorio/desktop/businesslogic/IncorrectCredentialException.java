package com.prinorio.desktop.businesslogic;

/**
 * Unchecked: the portal refused the URL or the authentication token.
 */
public class IncorrectCredentialException extends RuntimeException {

    public IncorrectCredentialException(String message) {
        super(message);
    }
}

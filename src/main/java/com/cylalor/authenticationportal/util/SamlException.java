package com.cylalor.authenticationportal.util;

/**
 * Thrown when a SAML message cannot be read.
 */
public class SamlException extends Exception {

    private static final long serialVersionUID = 1L;

    public SamlException(String message, Throwable cause) {
        super(message, cause);
    }
}

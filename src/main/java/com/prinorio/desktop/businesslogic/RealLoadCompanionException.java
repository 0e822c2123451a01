package com.prinorio.desktop.businesslogic;

/**
 * Unchecked error of the companion's business logic, raised through LogUtil.
 */
public class RealLoadCompanionException extends RuntimeException {

    public RealLoadCompanionException(String message) {
        super(message);
    }

    public RealLoadCompanionException(String message, Throwable cause) {
        super(message, cause);
    }
}

/*
 * Logs a message at error level and then throws a RealLoadCompanionException with the same text,
 * so neither method ever returns normally.
 */
package com.prinorio.desktop.utility;

import com.prinorio.desktop.businesslogic.RealLoadCompanionException;

import org.apache.logging.log4j.Logger;

public class LogUtil {

    public static void logAndRaiseRealLoadCompanionException(String errorMessage, Logger logger) {
        logger.error(errorMessage);
        throw new RealLoadCompanionException(errorMessage);
    }

    /**
     * This overload also passes the cause to both the log entry and the exception, which keeps its
     * stack trace.
     */
    public static void logAndRaiseRealLoadCompanionException(String errorMessage, Logger logger, Exception e) {
        logger.error(errorMessage, e);
        throw new RealLoadCompanionException(errorMessage, e);
    }
}

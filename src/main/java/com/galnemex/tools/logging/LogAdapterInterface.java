package com.galnemex.tools.logging;

import java.util.ArrayList;

/**
 * Where the proxy recorder writes its log. A message is written when its level is at or above the
 * adapter's level; level 7 (INFO) is the default.
 */
public interface LogAdapterInterface {
    int LOG_ALL = 0;
    int LOG_TRACE = 3;
    int LOG_DEBUG = 5;
    int LOG_INFO = 7;
    int LOG_WARN = 8;
    int LOG_ERROR = 9;
    int LOG_FATAL = 10;
    int LOG_OFF = 11;

    void init(String[] args);
    void setLogLevel(int logLevel);
    int getLogLevel();
    void message(int logLevel, String message);
    void message(int logLevel, ArrayList<String> messageList);
    void message(int logLevel, String context, String message);
    void message(int logLevel, String context, ArrayList<String> messageList);
    void message(int logLevel, String message, Throwable throwable);
    void message(int logLevel, String context, String message, Throwable throwable);
    void messageStacktrace(int logLevel, String message);
    void messageStacktrace(int logLevel, String message, Throwable throwable);
    void clearLog();

    // Throws IllegalArgumentException for a level that is none of the LOG_ constants.
    static void verifyLogLevel(int logLevel) {
        logLevelToString(logLevel);
    }

    static String logLevelToString(int logLevel) {
        switch (logLevel) {
        case LOG_ALL: return "ALL";
        case LOG_TRACE: return "TRACE";
        case LOG_DEBUG: return "DEBUG";
        case LOG_INFO: return "INFO";
        case LOG_WARN: return "WARN";
        case LOG_ERROR: return "ERROR";
        case LOG_FATAL: return "FATAL";
        case LOG_OFF: return "OFF";
        default: throw new IllegalArgumentException("Invalid log level: " + logLevel);
        }
    }

    // Takes the level names the log level filters show (the log4j names), in any case.
    static int stringToLogLevel(String logLevel) {
        for (int level = LOG_ALL; level <= LOG_OFF; level++) {
            try {
                if (logLevelToString(level).equalsIgnoreCase(logLevel.trim()))
                    return level;
            }
            catch (IllegalArgumentException ignored) {
            }
        }
        throw new IllegalArgumentException("Invalid log level: " + logLevel);
    }
}

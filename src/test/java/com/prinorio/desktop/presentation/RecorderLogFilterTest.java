/*
 * Checks the recorder log level filter end to end. The helper applies the level chosen in a
 * ComboBox to the log adapter, messages logged through the adapter then go through log4j, and the
 * "LogToCache" appender writes them into a buffer. The level takes effect only when the helper is
 * called, and an unknown level name makes the helper throw IllegalArgumentException.
 */
package com.prinorio.desktop.presentation;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galnemex.tools.logging.LogAdapterInterface;
import com.prinorio.desktop.businesslogic.GalnemexLogAdapter;
import com.prinorio.desktop.businesslogic.LogCacheAppender;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.scene.control.ComboBox;

import org.apache.logging.log4j.core.LoggerContext;
import org.junit.jupiter.api.Test;

/**
 * The proxy recorder's log level filter, as the main window applies it: the chosen level decides
 * which recorder messages reach the log cache that "Refresh log" shows.
 */
class RecorderLogFilterTest {

    @Test
    void theChosenLevelDecidesWhatReachesTheLogCache() throws Exception {
        // The ComboBox below is a JavaFX control, so the toolkit must be running. An
        // IllegalStateException means another test already started it.
        CountDownLatch started = new CountDownLatch(1);
        try {
            Platform.startup(started::countDown);
        } catch (IllegalStateException alreadyStarted) {
            started.countDown();
        }
        assertTrue(started.await(30, TimeUnit.SECONDS));

        StringBuffer logCache = new StringBuffer();
        // Reads the current log4j context. The configuration must define an appender named
        // "LogToCache" of type LogCacheAppender, or the cast or the lookup fails.
        LoggerContext loggerContext = (LoggerContext) LoggerContext.getContext(false);
        ((LogCacheAppender) loggerContext.getConfiguration().getAppender("LogToCache")).setLogCache(logCache);
        GalnemexLogAdapter galnemexLogAdapter = new GalnemexLogAdapter();
        ComboBox<String> logLevelFilter = new ComboBox<>(FXCollections.observableArrayList("INFO", "WARN", "LOUD"));
        MainWindowControllerHelper helper = new MainWindowControllerHelper();

        // The order matters: the INFO message sent while the level is WARN must be dropped, and
        // the level changes only once the helper is called again after setValue.
        logLevelFilter.setValue("WARN");
        helper.setRealtimeMessagesConsoleLogLevel(logLevelFilter, galnemexLogAdapter);
        galnemexLogAdapter.message(LogAdapterInterface.LOG_INFO, "info while at warn");
        galnemexLogAdapter.message(LogAdapterInterface.LOG_WARN, "warn while at warn");
        logLevelFilter.setValue("INFO");
        helper.setRealtimeMessagesConsoleLogLevel(logLevelFilter, galnemexLogAdapter);
        galnemexLogAdapter.message(LogAdapterInterface.LOG_INFO, "info while at info");

        assertFalse(logCache.toString().contains("info while at warn"));
        assertTrue(logCache.toString().contains("warn while at warn"));
        assertTrue(logCache.toString().contains("info while at info"));
        logLevelFilter.setValue("LOUD");
        // "LOUD" is among the combo box items but is not a level, so applying it must throw
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class,
                () -> helper.setRealtimeMessagesConsoleLogLevel(logLevelFilter, galnemexLogAdapter));
    }
}

package com.galnemex.tools.logging;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class LogAdapterInterfaceTest {
    @Test
    void levelNamesOfTheFilterMapToLevelsAndUnknownOnesAreRefused() {
        assertEquals(7, LogAdapterInterface.stringToLogLevel("INFO"));
        assertTrue(LogAdapterInterface.stringToLogLevel("debug") < 7);
        assertTrue(LogAdapterInterface.stringToLogLevel("ERROR") > LogAdapterInterface.stringToLogLevel("WARN"));
        assertEquals("WARN", LogAdapterInterface.logLevelToString(LogAdapterInterface.stringToLogLevel("WARN")));
        assertThrows(IllegalArgumentException.class, () -> LogAdapterInterface.stringToLogLevel("LOUD"));
        assertThrows(IllegalArgumentException.class, () -> LogAdapterInterface.verifyLogLevel(6));
    }
}

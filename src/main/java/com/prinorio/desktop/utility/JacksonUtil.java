/*
 * Guards a parsed Jackson tree by asserting the kind of one node, logging through the caller's
 * logger and throwing RealLoadCompanionException via LogUtil when it differs. A null node fails
 * every check the same way a wrong kind does, so a field missing from a get lookup is reported as
 * having the wrong type; the name only labels the message.
 */
package com.prinorio.desktop.utility;

import com.fasterxml.jackson.databind.JsonNode;

import org.apache.logging.log4j.Logger;

public class JacksonUtil {

    public static void checkIfObject(JsonNode node, String name, Logger logger) {
        if (node == null || !node.isObject()) {
            LogUtil.logAndRaiseRealLoadCompanionException("The '" + name + "' is not object.", logger);
        }
    }

    public static void checkIfArray(JsonNode node, String name, Logger logger) {

        if (node == null || !node.isArray()) {
            LogUtil.logAndRaiseRealLoadCompanionException("The '" + name + "' is not array.", logger);
        }
    }

    public static void checkIfText(JsonNode node, String name, Logger logger) {
        if (node == null || !node.isTextual()) {
            LogUtil.logAndRaiseRealLoadCompanionException("The '" + name + "' is not text.", logger);
        }
    }

    /**
     * isNumber accepts both integral and floating values, while a number written as a JSON string
     * fails.
     */
    public static void checkIfNumber(JsonNode node, String name, Logger logger) {
        if (node == null || !node.isNumber()) {
            LogUtil.logAndRaiseRealLoadCompanionException("The '" + name + "' is not number.", logger);
        }
    }

    public static void checkIfBoolean(JsonNode node, String name, Logger logger) {
        if (node == null || !node.isBoolean()) {
            LogUtil.logAndRaiseRealLoadCompanionException("The '" + name + "' is not boolean.", logger);
        }
    }
}

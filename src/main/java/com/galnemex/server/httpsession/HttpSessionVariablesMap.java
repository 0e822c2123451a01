package com.galnemex.server.httpsession;

import java.util.TreeMap;

/**
 * The variables of a session, keyed by variable name. Like Variable.compareTo, names compare
 * ignoring case, so "Token" and "token" are the same variable.
 */
public class HttpSessionVariablesMap extends TreeMap<String, Variable> {

    private static final long serialVersionUID = 1L;

    public HttpSessionVariablesMap() {
        super(String.CASE_INSENSITIVE_ORDER);
    }

    public void deleteAllVariables() {
        this.clear();
    }
}

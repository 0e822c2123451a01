/*
 * Keeps the definition of a header field to add to requests: its name, the host and path patterns
 * that select URLs, the value source and the direct value. setData checks the four required
 * settings for both constructors. directValue is set apart through setDirectValue, which the JSON
 * constructor and clone call after construction. Only VALUE_SOURCE_DIRECT passes as a source. The
 * class does no matching and sends nothing.
 */
package com.galnemex.server.httpsession;

import com.eclipsesource.json.JsonObject;

/**
 * An HTTP request header field sent with every following URL whose host and path match the two
 * wildcard patterns ("*" matches all). With VALUE_SOURCE_DIRECT the value is the one given by
 * setDirectValue.
 */
public class GeneralRequestHeaderFieldSessionElement extends AbstractSessionElement {

    public static final int VALUE_SOURCE_DIRECT = 1;

    private String httpHeaderFieldName;
    private String hostPattern;
    private String pathPattern;
    private int valueSource;
    /**
     * Starts as "" so an element built by the plain constructor has a non-null value before
     * setDirectValue is called.
     */
    private String directValue = "";

    public GeneralRequestHeaderFieldSessionElement(String httpHeaderFieldName, String hostPattern, String pathPattern, int valueSource) {
        super(TYPE_GENERAL_REQUEST_HEADER_FIELD);
        setData(httpHeaderFieldName, hostPattern, pathPattern, valueSource);
    }

    public GeneralRequestHeaderFieldSessionElement(JsonObject sessionElementObject, long elementId, boolean elementInactive) {
        super(TYPE_GENERAL_REQUEST_HEADER_FIELD, elementId);
        setElementInactive(elementInactive);
        // Missing strings default to "" and a missing valueSource to -1, so setData rejects a
        // record that lacks any of these four keys.
        setData(sessionElementObject.getString("httpHeaderFieldName", ""),
                sessionElementObject.getString("hostPattern", ""),
                sessionElementObject.getString("pathPattern", ""),
                sessionElementObject.getInt("valueSource", -1));
        // directValue may be missing from the record. It then becomes "", which setDirectValue
        // accepts.
        setDirectValue(sessionElementObject.getString("directValue", ""));
    }

    private void setData(String httpHeaderFieldName, String hostPattern, String pathPattern, int valueSource) {
        if (httpHeaderFieldName == null || httpHeaderFieldName.length() == 0) {
            throw new HttpSessionInvalidDataException("httpHeaderFieldName is empty");
        }
        if (hostPattern == null || hostPattern.length() == 0) {
            throw new HttpSessionInvalidDataException("hostPattern is empty");
        }
        if (pathPattern == null || pathPattern.length() == 0) {
            throw new HttpSessionInvalidDataException("pathPattern is empty");
        }
        // Any value other than 1 throws, for example -1 from a missing key, or 2.
        if (valueSource != VALUE_SOURCE_DIRECT) {
            throw new HttpSessionInvalidDataException("Invalid valueSource: " + valueSource);
        }
        this.httpHeaderFieldName = httpHeaderFieldName;
        this.hostPattern = hostPattern;
        this.pathPattern = pathPattern;
        this.valueSource = valueSource;
    }

    /**
     * Public, so the value can change after construction. An empty string is allowed; only null
     * throws.
     */
    public void setDirectValue(String directValue) {
        if (directValue == null) {
            throw new HttpSessionInvalidDataException("directValue is null");
        }
        this.directValue = directValue;
    }

    @Override
    public GeneralRequestHeaderFieldSessionElement clone() {
        // The copy's settings pass through setData's checks again. directValue and the inactive
        // flag are copied afterwards because the plain constructor takes neither.
        GeneralRequestHeaderFieldSessionElement element = new GeneralRequestHeaderFieldSessionElement(this.httpHeaderFieldName, this.hostPattern, this.pathPattern, this.valueSource);
        element.setDirectValue(this.directValue);
        element.setElementInactive(this.isElementInactive());
        return element;
    }

    @Override
    public JsonObject toJsonObject() {
        JsonObject jsonObject = new JsonObject();
        addAbstractSessionElementJsonData(jsonObject);
        jsonObject.add("httpHeaderFieldName", this.httpHeaderFieldName);
        jsonObject.add("hostPattern", this.hostPattern);
        jsonObject.add("pathPattern", this.pathPattern);
        // valueSource is written as its number, matching the getInt call in the JSON constructor.
        jsonObject.add("valueSource", this.valueSource);
        jsonObject.add("directValue", this.directValue);
        return jsonObject;
    }

    @Override
    public void dumpToStdout() {
        System.out.println("--- vvv --- " + this.getClass().getSimpleName() + "--- vvv ---");
        dumpAbstractSessionElementToStdout();
        System.out.println("httpHeaderFieldName = " + this.httpHeaderFieldName);
        System.out.println("hostPattern = " + this.hostPattern);
        System.out.println("pathPattern = " + this.pathPattern);
        System.out.println("valueSource = " + this.valueSource);
        System.out.println("directValue = " + this.directValue);
        System.out.println("--- ^^^ --- " + this.getClass().getSimpleName() + "--- ^^^ ---");
    }
}

package com.galnemex.server.httpsession;

import com.eclipsesource.json.JsonObject;

/**
 * One HTTP header field, a name and its value. The name must be non-empty, the value non-null.
 */
public class HttpHeaderField {

    private String name;
    private String value;

    public HttpHeaderField(String name, String value) {
        if (name == null || name.length() == 0) {
            throw new HttpSessionInvalidDataException("Invalid header field name");
        }
        if (value == null) {
            throw new HttpSessionInvalidDataException("Header field value is null");
        }
        this.name = name;
        this.value = value;
    }

    /**
     * Reads the object written by toJsonObject. Missing keys read as "", and an empty name throws.
     */
    public HttpHeaderField(JsonObject jsonObject) {
        this(jsonObject.getString("name", ""), jsonObject.getString("value", ""));
    }

    public String getName() {
        return this.name;
    }

    public String getValue() {
        return this.value;
    }

    public JsonObject toJsonObject() {
        JsonObject jsonObject = new JsonObject();
        jsonObject.add("name", this.name);
        jsonObject.add("value", this.value);
        return jsonObject;
    }
}

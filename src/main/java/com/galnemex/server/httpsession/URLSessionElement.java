/*
 * Holds the settings of one request and keeps them valid: the method and URL must be non-empty,
 * status codes must lie in 100 to 999, and response content types must be non-empty. The same
 * helper enforces each rule whether the value comes from a caller or from JSON. The JSON
 * constructor reads exactly the keys toJsonObject writes and routes each array entry through the
 * add methods, so a loaded element obeys the same rules as a built one. clone rebuilds through the
 * plain constructor and then copies the remaining fields one by one.
 */
package com.galnemex.server.httpsession;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Set;
import java.util.TreeSet;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

/**
 * One HTTP request of the session: method, absolute URL, request content and the checks made on
 * the response (valid status codes and content types). The request content is written to JSON as
 * Base64 text.
 */
public class URLSessionElement extends AbstractSessionElement {

    private String httpRequestMethod;
    private String url;
    /**
     * Starts empty rather than null, so toJsonObject, clone and dumpToStdout use it without a null
     * check; setRequestContent keeps it non-null.
     */
    private byte[] requestContent = new byte[0];
    private String requestContentType = "";
    private String requestContentCharset = "";
    private boolean sendZeroContentLength = false;
    /**
     * Kept in insertion order, and duplicates are allowed, unlike the two sets below.
     */
    private ArrayList<HttpHeaderField> additionalRequestHeaderFieldList = new ArrayList<>();
    // A TreeSet, so the codes stay sorted and callers may take first() as the lowest code.
    private TreeSet<Integer> validHttpStatusCodeSet = new TreeSet<>();
    /**
     * Sorted in String order, which is case-sensitive, so "Text/html" and "text/html" are kept as
     * two entries.
     */
    private TreeSet<String> validResponseContentTypeSet = new TreeSet<>();
    private boolean executeAsynchronous = false;

    /**
     * The element id is left to the base class constructor that takes only the type.
     */
    public URLSessionElement(String httpRequestMethod, String url) {
        super(TYPE_URL);
        setMethodAndUrl(httpRequestMethod, url);
    }

    /**
     * Reads the object written by toJsonObject. The method and URL are required, the other keys
     * default to empty values.
     */
    public URLSessionElement(JsonObject sessionElementObject, long elementId, boolean elementInactive) {
        super(TYPE_URL, elementId);
        // The inactive flag comes from the caller, not from the JSON object.
        setElementInactive(elementInactive);
        // The "" defaults make setMethodAndUrl throw when either key is missing.
        setMethodAndUrl(sessionElementObject.getString("httpRequestMethod", ""), sessionElementObject.getString("url", ""));

        try {
            // A missing key decodes from "" to an empty array. Text that is not valid standard
            // Base64 makes the decoder throw, and that is turned into
            // HttpSessionInvalidDataException below, so callers see one exception type.
            this.requestContent = Base64.getDecoder().decode(sessionElementObject.getString("requestContent", ""));
        }
        catch (IllegalArgumentException e) {
            throw new HttpSessionInvalidDataException("Invalid requestContent: " + e.getMessage());
        }
        this.requestContentType = sessionElementObject.getString("requestContentType", "");
        this.requestContentCharset = sessionElementObject.getString("requestContentCharset", "");
        this.sendZeroContentLength = sessionElementObject.getBoolean("sendZeroContentLength", false);
        this.executeAsynchronous = sessionElementObject.getBoolean("executeAsynchronous", false);

        for (JsonValue jsonValue : jsonArray(sessionElementObject, "additionalRequestHeaderFieldsArray")) {
            this.additionalRequestHeaderFieldList.add(new HttpHeaderField(jsonValue.asObject()));
        }
        // Going through addValidHttpStatusCode rechecks the range, so a stored code such as 42
        // fails the load; duplicates in the array collapse into one entry.
        for (JsonValue jsonValue : jsonArray(sessionElementObject, "validHttpStatusCodesArray")) {
            addValidHttpStatusCode(jsonValue.asInt());
        }
        for (JsonValue jsonValue : jsonArray(sessionElementObject, "validResponseContentTypesArray")) {
            addValidResponseContentType(jsonValue.asString());
        }
    }

    private void setMethodAndUrl(String httpRequestMethod, String url) {
        // Shared by both constructors, so the same two non-empty checks apply to direct and JSON
        // construction; the URL's form is not checked here.
        if (httpRequestMethod == null || httpRequestMethod.length() == 0) {
            throw new HttpSessionInvalidDataException("Invalid httpRequestMethod");
        }
        if (url == null || url.length() == 0) {
            throw new HttpSessionInvalidDataException("Invalid url");
        }
        this.httpRequestMethod = httpRequestMethod;
        this.url = url;
    }

    /**
     * Lets an absent array key count as an empty array, so each loop in the JSON constructor runs
     * zero times.
     */
    private static JsonArray jsonArray(JsonObject jsonObject, String name) {
        JsonValue jsonValue = jsonObject.get(name);
        return (jsonValue == null) ? new JsonArray() : jsonValue.asArray();
    }

    @Override
    public URLSessionElement clone() {
        // Rebuilding through the plain constructor revalidates the method and URL. The copy gets
        // whatever id the base class assigns, not this element's id.
        URLSessionElement urlSessionElement = new URLSessionElement(this.httpRequestMethod, this.url);
        urlSessionElement.setElementInactive(this.isElementInactive());
        // The byte array is copied, so changing one element's content array does not change the
        // other's.
        urlSessionElement.requestContent = this.requestContent.clone();
        urlSessionElement.requestContentType = this.requestContentType;
        urlSessionElement.requestContentCharset = this.requestContentCharset;
        urlSessionElement.sendZeroContentLength = this.sendZeroContentLength;
        // The list is new but holds the same HttpHeaderField objects as this one.
        urlSessionElement.additionalRequestHeaderFieldList.addAll(this.additionalRequestHeaderFieldList);
        urlSessionElement.validHttpStatusCodeSet.addAll(this.validHttpStatusCodeSet);
        urlSessionElement.validResponseContentTypeSet.addAll(this.validResponseContentTypeSet);
        urlSessionElement.executeAsynchronous = this.executeAsynchronous;
        return urlSessionElement;
    }

    public String getHttpRequestMethod() {
        return this.httpRequestMethod;
    }

    public String getUrl() {
        return this.url;
    }

    /**
     * Returns the stored array itself, not a copy, so writes to it change this element.
     */
    public byte[] getRequestContent() {
        return this.requestContent;
    }

    /**
     * Null is taken as no content.
     */
    public void setRequestContent(byte[] requestContent) {
        // A non-null array is stored as given, so the caller still shares it afterwards.
        this.requestContent = (requestContent == null) ? new byte[0] : requestContent;
    }

    public String getRequestContentType() {
        return this.requestContentType;
    }

    /**
     * An empty string is accepted; only null is refused.
     */
    public void setRequestContentType(String requestContentType) {
        if (requestContentType == null) {
            throw new HttpSessionInvalidDataException("requestContentType is null");
        }
        this.requestContentType = requestContentType;
    }

    public String getRequestContentCharset() {
        return this.requestContentCharset;
    }

    public void setRequestContentCharset(String requestContentCharset) {
        if (requestContentCharset == null) {
            throw new HttpSessionInvalidDataException("requestContentCharset is null");
        }
        this.requestContentCharset = requestContentCharset;
    }

    public void setSendZeroContentLength(boolean sendZeroContentLength) {
        this.sendZeroContentLength = sendZeroContentLength;
    }

    public void addAdditionalRequestHeaderField(HttpHeaderField httpHeaderField) {
        this.additionalRequestHeaderFieldList.add(httpHeaderField);
    }

    /**
     * HTTP status codes are three digits, 100 to 999.
     */
    public void addValidHttpStatusCode(int httpStatusCode) {
        // For example, 99 and 1000 throw, 404 is added, and adding 404 again leaves the set
        // unchanged.
        if (httpStatusCode < 100 || httpStatusCode > 999) {
            throw new HttpSessionInvalidDataException("Invalid HTTP status code: " + httpStatusCode);
        }
        this.validHttpStatusCodeSet.add(httpStatusCode);
    }

    /**
     * Returns the live set, always a TreeSet.
     */
    public Set<Integer> getValidHttpStatusCodeSet() {
        return this.validHttpStatusCodeSet;
    }

    public void addValidResponseContentType(String contentType) {
        if (contentType == null || contentType.length() == 0) {
            throw new HttpSessionInvalidDataException("Invalid response content type");
        }
        this.validResponseContentTypeSet.add(contentType);
    }

    public void setExecuteAsynchronous(boolean executeAsynchronous) {
        this.executeAsynchronous = executeAsynchronous;
    }

    @Override
    public JsonObject toJsonObject() {
        JsonObject jsonObject = new JsonObject();
        addAbstractSessionElementJsonData(jsonObject);
        jsonObject.add("httpRequestMethod", this.httpRequestMethod);
        jsonObject.add("url", this.url);
        // Empty content encodes to "", which the JSON constructor decodes back to an empty array.
        jsonObject.add("requestContent", Base64.getEncoder().encodeToString(this.requestContent));
        jsonObject.add("requestContentType", this.requestContentType);
        jsonObject.add("requestContentCharset", this.requestContentCharset);
        jsonObject.add("sendZeroContentLength", this.sendZeroContentLength);

        JsonArray additionalRequestHeaderFieldsArray = new JsonArray();
        for (HttpHeaderField httpHeaderField : this.additionalRequestHeaderFieldList) {
            additionalRequestHeaderFieldsArray.add(httpHeaderField.toJsonObject());
        }
        jsonObject.add("additionalRequestHeaderFieldsArray", additionalRequestHeaderFieldsArray);

        JsonArray validHttpStatusCodesArray = new JsonArray();
        // The TreeSet yields codes in ascending order, so 404, 200 and 302, added in any order,
        // are written as 200, 302, 404.
        for (Integer httpStatusCode : this.validHttpStatusCodeSet) {
            validHttpStatusCodesArray.add(httpStatusCode);
        }
        jsonObject.add("validHttpStatusCodesArray", validHttpStatusCodesArray);

        JsonArray validResponseContentTypesArray = new JsonArray();
        for (String contentType : this.validResponseContentTypeSet) {
            validResponseContentTypesArray.add(contentType);
        }
        jsonObject.add("validResponseContentTypesArray", validResponseContentTypesArray);

        jsonObject.add("executeAsynchronous", this.executeAsynchronous);
        return jsonObject;
    }

    @Override
    public void dumpToStdout() {
        System.out.println("--- vvv --- " + this.getClass().getSimpleName() + "--- vvv ---");
        dumpAbstractSessionElementToStdout();
        System.out.println("httpRequestMethod = " + this.httpRequestMethod);
        System.out.println("url = " + this.url);
        // Prints only the byte count, not the content.
        System.out.println("requestContent = " + this.requestContent.length + " bytes");
        System.out.println("requestContentType = " + this.requestContentType);
        System.out.println("requestContentCharset = " + this.requestContentCharset);
        System.out.println("sendZeroContentLength = " + this.sendZeroContentLength);
        for (HttpHeaderField httpHeaderField : this.additionalRequestHeaderFieldList) {
            // Each header is shown as name: value, in list order.
            System.out.println("additionalRequestHeaderField = " + httpHeaderField.getName() + ": " + httpHeaderField.getValue());
        }
        System.out.println("validHttpStatusCodes = " + this.validHttpStatusCodeSet);
        System.out.println("validResponseContentTypes = " + this.validResponseContentTypeSet);
        System.out.println("executeAsynchronous = " + this.executeAsynchronous);
        System.out.println("--- ^^^ --- " + this.getClass().getSimpleName() + "--- ^^^ ---");
    }
}

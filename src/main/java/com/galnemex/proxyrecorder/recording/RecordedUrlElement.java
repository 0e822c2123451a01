/*
 * Holds one forwarded request. The target, request header and request body are fixed at
 * construction, and the response header is filled in later through setHttpResponseHeader. The
 * element id comes from AbstractRecordedElement's counter when the object is created.
 */
package com.galnemex.proxyrecorder.recording;

import com.galnemex.proxyrecorder.product.HTTPRequestContent;
import com.galnemex.proxyrecorder.product.HTTPRequestHeader;
import com.galnemex.proxyrecorder.product.HTTPResponseHeader;

/**
 * One request forwarded by the recorder. It is recorded when the request was read; the response
 * header is null until the response arrived.
 */
public class RecordedUrlElement extends AbstractRecordedElement {
    private final String protocol;      // "http" or "https"
    private final String targetHost;
    private final int targetPort;
    private final HTTPRequestHeader httpRequestHeader;
    private final HTTPRequestContent httpRequestContent;   // null: no request body
    /**
     * Volatile, so a header set by one thread is visible to any thread that reads it afterwards.
     * Readers must still handle null while the response is outstanding.
     */
    private volatile HTTPResponseHeader httpResponseHeader = null;

    public RecordedUrlElement(String protocol, String targetHost, int targetPort, HTTPRequestHeader httpRequestHeader, HTTPRequestContent httpRequestContent) {
        this.protocol = protocol;
        this.targetHost = targetHost;
        this.targetPort = targetPort;
        this.httpRequestHeader = httpRequestHeader;
        this.httpRequestContent = httpRequestContent;
    }

    @Override
    public int getElementType() {
        // Lets code that walks the session's AbstractRecordedElement list tell this element from a
        // page break by its type number.
        return ELEMENT_TYPE_URL;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getTargetHost() {
        return targetHost;
    }

    public int getTargetPort() {
        return targetPort;
    }

    public HTTPRequestHeader getHttpRequestHeader() {
        return httpRequestHeader;
    }

    public HTTPRequestContent getHttpRequestContent() {
        return httpRequestContent;
    }

    public HTTPResponseHeader getHttpResponseHeader() {
        return httpResponseHeader;
    }

    /**
     * No check is made here, so passing null returns the element to the state of having no
     * response header.
     */
    public void setHttpResponseHeader(HTTPResponseHeader httpResponseHeader) {
        this.httpResponseHeader = httpResponseHeader;
    }
}

package com.galnemex.proxyrecorder.product;

import java.util.List;

/**
 * A request header as the browser sent it to the recorder. getUrl() is the path and query only, also
 * when the browser sent the absolute form to the proxy.
 */
public class HTTPRequestHeader extends AbstractHTTPHeader {
    private final String httpMethod;
    private final String url;

    public HTTPRequestHeader(List<String> headerLines, String url) {
        super(headerLines);
        this.httpMethod = getFirstLine().split(" ")[0];
        this.url = url;
    }

    public String getHttpMethod() {
        return httpMethod;
    }

    public String getUrl() {
        return url;
    }
}

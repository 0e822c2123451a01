/*
 * Reads the status code from the first header line once, in the constructor, so a header with a
 * malformed status line fails there as an IOException.
 */
package com.galnemex.proxyrecorder.product;

import java.io.IOException;
import java.util.List;

/**
 * A response header as the target server sent it through the recorder.
 */
public class HTTPResponseHeader extends AbstractHTTPHeader {
    private final int httpStatusCode;

    public HTTPResponseHeader(List<String> headerLines) throws IOException {
        super(headerLines);
        String[] parts = getFirstLine().split(" ");
        try {
            // "HTTP/1.1 404 Not Found" splits to parts[1] = "404". A line with no space, or a
            // non-numeric second token, throws a RuntimeException, and the catch turns either into
            // an IOException.
            httpStatusCode = Integer.parseInt(parts[1]);
        }
        catch (RuntimeException ex) {
            throw new IOException("Invalid HTTP response line: " + getFirstLine());
        }
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }
}

package com.galnemex.proxyrecorder.product;

/**
 * The body of a recorded request, de-chunked.
 */
public class HTTPRequestContent {
    private final byte[] content;

    public HTTPRequestContent(byte[] content) {
        this.content = content;
    }

    public byte[] getContent() {
        return content;
    }
}

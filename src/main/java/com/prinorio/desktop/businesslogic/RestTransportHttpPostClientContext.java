/*
 * Bundles a configured client with one prepared POST, so the caller sends that request with that
 * client.
 */
package com.prinorio.desktop.businesslogic;

import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;

/**
 * A prepared POST together with the client that sends it.
 */
public class RestTransportHttpPostClientContext {
    private final CloseableHttpClient httpClient;
    private final HttpPost httpPost;

    /**
     * Both are stored as given; this class neither builds nor closes them.
     */
    public RestTransportHttpPostClientContext(CloseableHttpClient httpClient, HttpPost httpPost) {
        this.httpClient = httpClient;
        this.httpPost = httpPost;
    }

    public CloseableHttpClient getHttpClient() {
        return httpClient;
    }

    public HttpPost getHttpPost() {
        return httpPost;
    }
}

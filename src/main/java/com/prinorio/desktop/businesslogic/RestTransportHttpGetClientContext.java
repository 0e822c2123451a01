/*
 * Bundles a configured client with one prepared GET, so the caller sends that request with that
 * client.
 */
package com.prinorio.desktop.businesslogic;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;

/**
 * A prepared GET together with the client that sends it.
 */
public class RestTransportHttpGetClientContext {
    private final CloseableHttpClient httpClient;
    private final HttpGet httpGet;

    /**
     * Both are stored as given; this class neither builds nor closes them.
     */
    public RestTransportHttpGetClientContext(CloseableHttpClient httpClient, HttpGet httpGet) {
        this.httpClient = httpClient;
        this.httpGet = httpGet;
    }

    public CloseableHttpClient getHttpClient() {
        return httpClient;
    }

    public HttpGet getHttpGet() {
        return httpGet;
    }
}

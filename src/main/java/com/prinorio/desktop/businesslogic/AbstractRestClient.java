/*
 * Base for REST clients that exchange JSON. The constructor builds one pooled HTTP client with TLS
 * hostname verification and one Jackson ObjectMapper, and every request built here shares them.
 * Subclasses supply the endpoint and the two timeouts through three abstract methods, which are
 * read each time a request is built, not in the constructor. The create methods wrap a configured
 * GET or POST, together with the shared client, in a context object. Setup and URI errors surface
 * as the unchecked TransportClientException.
 */
package com.prinorio.desktop.businesslogic;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.client5.http.ssl.DefaultHostnameVerifier;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactory;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.hc.core5.net.URIBuilder;
import org.apache.hc.core5.ssl.SSLContextBuilder;
import org.apache.hc.core5.util.TimeValue;
import org.apache.hc.core5.util.Timeout;

public abstract class AbstractRestClient {
  protected CloseableHttpClient httpClient;
  protected ObjectMapper objectMapper;

  public AbstractRestClient() {
    try {
      this.httpClient = createHttpClient();
    } catch (KeyManagementException | NoSuchAlgorithmException | KeyStoreException e) {
      throw new TransportClientException("an unexpected error occurs while creating HTTP client", e);
    }
    this.objectMapper = new ObjectMapper();
  }

  protected RestTransportHttpGetClientContext createHttpGetClientContext() {
    final HttpGet httpGet = new HttpGet(buildUri(retrieveEndpoint()));
    // Timeouts are read from the subclass in milliseconds on every call, so a subclass may change
    // them between requests.
    httpGet.setConfig(RequestConfig.custom()
      .setConnectTimeout(Timeout.ofMilliseconds(retrieveConnectionTimeout()))
      .setResponseTimeout(Timeout.ofMilliseconds(retrieveResponseTimeout()))
      .build());
    httpGet.addHeader("Accept", "application/json");
    return new RestTransportHttpGetClientContext(httpClient, httpGet);
  }

  protected RestTransportHttpPostClientContext createHttpPostClientContext(String payload) {
    return createHttpPostClientContext(retrieveEndpoint(), payload);
  }
  /**
   * Lets a caller post to a URL other than retrieveEndpoint while keeping the same timeouts, JSON
   * content-type header and shared client; the payload becomes the request body as given.
   */
  protected RestTransportHttpPostClientContext createHttpPostClientContext(String url, String payload) {
    final HttpPost httpPost = new HttpPost(buildUri(url));
    httpPost.setConfig(RequestConfig.custom()
      .setConnectTimeout(Timeout.ofMilliseconds(retrieveConnectionTimeout()))
      .setResponseTimeout(Timeout.ofMilliseconds(retrieveResponseTimeout()))
      .build());
    httpPost.addHeader("Content-Type", "application/json");
    httpPost.setEntity(new StringEntity(payload));
    return new RestTransportHttpPostClientContext(httpClient, httpPost);
  }

  protected abstract String retrieveEndpoint();
  protected abstract int retrieveResponseTimeout();
  protected abstract int retrieveConnectionTimeout();

  private CloseableHttpClient createHttpClient()
    throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException {
    // Built with no custom key or trust material. The DefaultHostnameVerifier then checks that the
    // server certificate matches the requested host on each TLS connection.
    SSLContext sslContext = SSLContextBuilder
      .create()
      .build();
    HostnameVerifier hostnameVerifier = new DefaultHostnameVerifier();
    SSLConnectionSocketFactory connectionFactory = new SSLConnectionSocketFactory(sslContext, hostnameVerifier);
    PoolingHttpClientConnectionManagerBuilder httpBuilder = PoolingHttpClientConnectionManagerBuilder.create();
    PoolingHttpClientConnectionManager connectionManager = httpBuilder.setSSLSocketFactory(connectionFactory).build();
    // Sets to zero the inactivity period after which a pooled connection is validated before
    // reuse.
    connectionManager.setValidateAfterInactivity(TimeValue.ZERO_MILLISECONDS);
    return HttpClients.custom().setConnectionManager(connectionManager).build();
  }

  /**
   * Parsing happens in the URIBuilder constructor, and build can fail again, so the two failures
   * get separate messages. Both keep the URISyntaxException as the cause.
   */
  private URI buildUri(String url) {
    URIBuilder builder;
    try {
      builder = new URIBuilder(url);
    } catch (URISyntaxException e) {
      throw new TransportClientException("Invalid URI: " + url, e);
    }
    URI uri;
    try {
      uri = builder.build();
    } catch (URISyntaxException e) {
      throw new TransportClientException("An unexpected error occurs while building a URI.", e);
    }
    return uri;
  }
}

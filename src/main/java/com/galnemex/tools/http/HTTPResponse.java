package com.galnemex.tools.http;

import java.io.IOException;

/**
 * Access to the HTTP Response.
 */
public class HTTPResponse {

    /**
     * Global HTTPClientContext.
     */
    private HTTPClientContext  clientContext;

    /**
     * The associated HTTP request.
     */
    private HTTPRequest        httpRequest;

    /**
     * The connection to the HTTP server.
     */
    private HTTPConnection     httpConnection          = null;

    /**
     * The HTTP response header.
     */
    private HTTPResponseHeader httpResponseHeader      = null;

    /**
     * The HTTP response content.
     */
    private HTTPResponseContent httpResponseContent     = null;

    /**
     * The performance values of the HTTP request/response.
     */
    private HTTPPerformanceData httpPerformanceData     = null;

    
    /**
     * Connection, header and content stay null until setHTTPConnection() and receive() are called.
     */
    HTTPResponse(HTTPClientContext clientContext, HTTPRequest httpRequest) {

	this.clientContext = clientContext;
	this.httpRequest = httpRequest;
	
    }

    void setHTTPConnection(HTTPConnection httpConnection) {
	this.httpConnection = httpConnection;
    }

    HTTPConnection getHTTPConnection() {
        return httpConnection;
    }

    public HTTPRequest getHttpRequest() {
        return httpRequest;
    }
    
    /**
     * setHTTPConnection() must be called first. The header is read before the content because the
     * content reader chooses its method from the response header fields. Both read the same
     * pushback stream, in order.
     */
    void receive() throws IOException, HTTPProtocolViolationException {

	// Read HTTP response header
	httpResponseHeader = new HTTPResponseHeader(clientContext, httpConnection.getPushbackInputStream());

	// Read HTTP response content
	httpResponseContent = new HTTPResponseContent(clientContext, 
		                                      httpConnection.getPushbackInputStream(), 
		                                      httpRequest.getHttpRequestHeader(), 
		                                      httpResponseHeader);
    }


    /**
     * Get the HTTP header informations of the response.
     * @return The HTTP response header.
     */
    public HTTPResponseHeader getHttpResponseHeader() {
        return httpResponseHeader;
    }


    /**
     * Get the HTTP content informations of the response.
     * @return The HTTP response content.
     */
    public HTTPResponseContent getHttpResponseContent() {
        return httpResponseContent;
    }


    /**
     * Get the total response size in bytes.
     * That is header size + content size (before uncompressing).
     * @return The size in bytes.
     */
    public long getTotalResponseSize(){

	// Valid only after receive(). This sum uses the bytes as received, so compressed content
	// counts at its compressed size.
	long totalResponseSize = httpResponseHeader.getHeaderSize();
	totalResponseSize += httpResponseContent.getRawReceivedContentLength();

	return totalResponseSize;
    }


    /**
     * Get the HTTP status code of the response.
     * @return the HTTP status code as a 3-digit number (i.e. 200, 404, 500).
     */
    public int getHttpStatusCode() {
        return httpResponseHeader.getHttpStatusCode();
    }


    /**
     * Get the HTTP status text of the response.
     * @return the HTTP status text without the HTTP status code. 
     *         i.e. for '200 OK' only 'OK' will be returned.
     */
    public String getReceivedHttpStatusText() {
        return httpResponseHeader.getReceivedHttpStatusText();
    }


    /**
     * Get HTTP content type object of the response.
     * @return HTTPContentType object.
     */
    public HTTPContentType getContentType() {
	
 	// Null is passed on when the response has no Content-Type field.
 	return new HTTPContentType(httpResponseHeader.getHeaderField("Content-Type"));
    }


    /**
     * Get the performance values of the HTTP request/response.
     * @return The performance values of the HTTP request/response.
     */
    public HTTPPerformanceData getHttpPerformanceData() {
	return httpPerformanceData;
    }


    void setHttpPerformanceData(HTTPPerformanceData httpPerformanceData) {
	this.httpPerformanceData = httpPerformanceData;
    }
}

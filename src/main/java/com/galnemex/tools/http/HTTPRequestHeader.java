package com.galnemex.tools.http;

import com.galnemex.tools.lib.ParseURL;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * The first HTTP request line (= GET / HTTP/1.1), all header fields and a blank line after the header fields.
 */
public class HTTPRequestHeader {

    /**
     * The HTTP request method.
     */
    private String                                  httpRequestMethod;

    /**
     * Informations to the parsed URL.
     */
    private ParseURL                                parseURL;

    /**
     * The first HTTP request line (= GET / HTTP/1.1).
     */
    private String                                  firstRequestLine;

    /**
     * All header fields.
     */
    private ArrayList<HTTPHeaderField>              headerFieldList     = new ArrayList<>();


    /**
     * Time in PNWMS (System.currentTimeMillis()) for the sending time of the header.
     */
    private long                                    startHeaderSendTimestamp = -1;

    /**
     * The time in milliseconds that it took to send the header.
     */
    private long                                    headerSendTimeMillis = -1;

    
    HTTPRequestHeader(String httpRequestMethod, ParseURL parseURL) throws MalformedURLException {

	// The method is stored upper-cased, so the HEAD check in HTTPResponseContent and the first
	// request line always see the same spelling.
	this.httpRequestMethod = httpRequestMethod.toUpperCase();
	this.parseURL = parseURL;
	// The request line takes the raw path as ParseURL returns it, without further encoding.
	firstRequestLine = httpRequestMethod.toUpperCase() +  " " + parseURL.getRawPath() + " HTTP/1.1";

	// Build default fields
	// --------------------
	String hostValue = parseURL.getHost();
	int port = parseURL.getPort();
	// The protocol must be exactly "http" or "https". Any other value, including a different
	// letter case, is rejected before a field is built.
	switch (parseURL.getProtocol()) {

	case "http":
	    // The port goes into Host only when it is not the protocol default. For example, https on
	    // port 8443 gives "host:8443", while http on port 80 gives just "host".
	    if (port != 80) {
		hostValue += ":" + port;
	    }
	    break;

	case "https":
	    if (port != 443) {
		hostValue += ":" + port;
	    }
	    break;

	default:
	    throw new MalformedURLException("Invalid protocol: " + parseURL.getProtocol());
	}
	headerFieldList.add(new HTTPHeaderField("Host", hostValue));

    	// These defaults come after Host. Field order is kept when sending, so Host is always the
    	// first field line unless the list is replaced.
    	headerFieldList.add(new HTTPHeaderField("Connection",      "keep-alive"));

    	headerFieldList.add(new HTTPHeaderField("Accept",          "*/*"));
    	headerFieldList.add(new HTTPHeaderField("Accept-Encoding", "gzip, deflate"));
    }


    /**
     * Returns the complete HTTP request header.
     * With first line, fields and last blank line.
     * @return The complete HTTP request header as a string with CRLF as the line delimiter.
     */
    public String getAsString() {

	// This produces the same text as send(), because getHeaderFields() uses the same "name: value"
	// format.
	StringBuilder sb = new StringBuilder(2048);
	sb.append(getFirstRequestLine());
	sb.append("\r\n");

	// Unlike getAsString(), this has no request line and no closing blank line.
	for (String headerField : getHeaderFields()) {
	    sb.append(headerField);
 	    sb.append("\r\n");
	}
	sb.append("\r\n");

	return sb.toString();
    }


    /**
     * Returns the HTTP request header as a string which simulates all header fields.
     * 
     * @return Synthetic HTTP request header fields as a string. A line in this string contains 'name: value' of
     *             a header field. Lines are separated by a CRLF.
     */
    public String getSyntheticHeaderFields() {

	StringBuilder sb = new StringBuilder(2048);

	// Syntetic fields
	for (String headerField : getHeaderFields()) {
	    sb.append(headerField);
 	    sb.append("\r\n");
	}

	return sb.toString();
    }


    /**
     * Sets all header fields as a string.
     * All header fields of the current header field list will be cleared.
     *
     * @param syntheticHeaderFields
     *            String with header fields (name:value). The lines are separated with CRLF.
     */
    public void setSyntheticHeaderFields(String syntheticHeaderFields) {

	// Clearing first also empties any list a caller got from getHeaderFieldList(). The parsed
	// fields then replace it with a new list.
	headerFieldList.clear();

	ArrayList<HTTPHeaderField> newHeaderFieldList = new ArrayList<>(); 
        // StringTokenizer treats CR and LF as separate delimiters and skips empty tokens, so blank
        // lines and lone CR or LF all vanish.
        StringTokenizer strtok = new StringTokenizer(syntheticHeaderFields, "\r\n");
        while (strtok.hasMoreTokens()) {

            String token = strtok.nextToken().trim();

            String fieldName  = token;
	    String fieldValue = "";
            // The text is split at the first colon only. "Host: a:8080" gives name "Host" and
            // value "a:8080". A line without a colon becomes a field with an empty value, where
            // setHeaderFields() would throw instead.
            int colonIndex = token.indexOf(":");
            if (colonIndex != -1) {
        	fieldName  = token.substring(0, colonIndex).trim();
        	fieldValue = token.substring(colonIndex + 1).trim();
            }

            newHeaderFieldList.add(new HTTPHeaderField(fieldName, fieldValue)); 
        }

	// Set new header fields 
        setHeaderFieldList(newHeaderFieldList);
    }


    /**
     * Add a header field or replace an existing field with its value.
     * When the field does not exist it will be added.
     * When the field already exists the value of the first field with this name will be replaced.
     * @param fieldName
     *            The HTTP field name to add/replace.
     * @param fieldValue
     *            The value of the HTTP field name.
     * @return true: The field name does not exist and was added.
     *         false: The field name did exist.
     */
    public boolean addOrReplaceHeaderField(String fieldName, String fieldValue) {

	// Names match ignoring case. If duplicates exist, only the first is changed and later ones
	// keep their old values.
	for (HTTPHeaderField httpHeaderField : headerFieldList) {
	    if (httpHeaderField.getName().equalsIgnoreCase(fieldName)) {

		// replace
		httpHeaderField.setValue(fieldValue);
		return false;
	    }
	}

	// add
        headerFieldList.add(new HTTPHeaderField(fieldName, fieldValue));
        return true;
    }


    /**
     * Check if a specific header field exists.
     * 
     * @param fieldName
     *            The HTTP field name the check.
     * @return true: The field name exists, otherwise false.
     */
    public boolean hasHeaderField(String fieldName) {

	for (HTTPHeaderField httpHeaderField : headerFieldList) {
	    if (httpHeaderField.getName().equalsIgnoreCase(fieldName)) {
		return true;
	    }
	}

	return false;
    }


    /**
     * Remove the first field with the passed header field name.
     * @param fieldName
     *            The HTTP field name to remove.
     * @return true: A field was deleted.
     */
    public boolean removeHeaderField(String fieldName) {
	
	// The loop returns right after the remove, so the index shift it causes never matters. Later
	// duplicates stay.
	for (int x = 0; x < headerFieldList.size(); x++) {
	    HTTPHeaderField httpHeaderField = headerFieldList.get(x);
	    if (httpHeaderField.getName().equalsIgnoreCase(fieldName)) {

		// delete
		headerFieldList.remove(x);
		return true;
	    }
	}

	// fields was not found
        return false;
    }


    /**
     * Get the first field value of the passed header field name.
     * 
     * @param fieldName
     *            The HTTP field name to lookup.
     * @return The value of the first field name. null of the field name does not exist.
     */
    public String getHeaderField(String fieldName) {

	for (HTTPHeaderField httpHeaderField : headerFieldList) {
	    if (httpHeaderField.getName().equalsIgnoreCase(fieldName)) {
		return httpHeaderField.getValue();
	    }
	}
	
	return null;
    }


    /**
     * Send first request line, all header fields and blank line to the server.
     * 
     * @param bout
     *            The output stream.
     */
    void send(BufferedOutputStream bout) throws IOException {

	// The wall-clock time is only the start mark. The duration uses nanoTime, which is not
	// affected by clock changes.
	startHeaderSendTimestamp = System.currentTimeMillis();
	long startHeaderSendNano = System.nanoTime();

	bout.write((firstRequestLine + "\r\n").getBytes(StandardCharsets.UTF_8));
	for (HTTPHeaderField httpHeaderField : headerFieldList) {
	    bout.write((httpHeaderField.getName() + ": " + httpHeaderField.getValue() + "\r\n").getBytes(StandardCharsets.UTF_8));
	}
	// An empty line ends the header block, and the server starts reading the body after it.
	bout.write("\r\n".getBytes(StandardCharsets.UTF_8)); // end of header
	// The flush falls inside the timed span, so the measured time includes pushing buffered bytes
	// to the underlying stream.
	bout.flush();

	// Integer division truncates toward zero. For example, 1,999,999 ns is recorded as 1 ms.
	headerSendTimeMillis = (System.nanoTime() - startHeaderSendNano) / (1000 * 1000);
    }


    /**
     * Calculates the size of the HTTP header (includes the blank line at the end).
     * 
     * @return The size of the HTTP header (UTF-8 encoded).
     */
    public int getHeaderSize() {

	// This counts UTF-8 bytes exactly as send() writes them, so non-ASCII values count as more
	// than one byte each.
	int headerSize = (firstRequestLine + "\r\n").getBytes(StandardCharsets.UTF_8).length;
	for (HTTPHeaderField httpHeaderField : headerFieldList) {
	    headerSize += (httpHeaderField.getName() + ": " + httpHeaderField.getValue() + "\r\n").getBytes(StandardCharsets.UTF_8).length;
	}
	headerSize += "\r\n".getBytes(StandardCharsets.UTF_8).length;

	return headerSize;
    }

    public String getHttpRequestMethod() {
        return httpRequestMethod;
    }


    public String getFirstRequestLine() {
        return firstRequestLine;
    }


    public void replaceParseUrl(ParseURL replaceParseURL) {
	
	parseURL = replaceParseURL;
	// Only the request line follows the new URL. The Host field keeps the value built in the
	// constructor.
	firstRequestLine = httpRequestMethod.toUpperCase() + " " + parseURL.getRawPath() + " HTTP/1.1";
    }


    /**
     * Get all HTTP header fields.
     * @return List with all http header fields.
     */
    public ArrayList<HTTPHeaderField> getHeaderFieldList() {
        return headerFieldList;
    }


    /**
     * Replace all existing header fields.
     * Caution: This method does not make a deep copy of the passed list.
     */
    public void setHeaderFieldList(ArrayList<HTTPHeaderField> headerFieldList) {
        // The list is kept as the same object, so later changes by the caller show up in this
        // header.
        this.headerFieldList = headerFieldList;
    }


    /**
     * Get all HTTP header fields.
     * @return List with all http header fields.
     *         Format of an element: "HeaderFieldName: HeaderFieldValue"
     */
    public ArrayList<String> getHeaderFields() {

	ArrayList<String> resultList = new ArrayList<>(); 	
	for (HTTPHeaderField headerField : headerFieldList) {
	    resultList.add(headerField.getName() + ": " + headerField.getValue());
	}
        return resultList;
    }


    /**
     * Replace all header fields with an new List.
     * All existing all present fields will be deleted.
     * @param headerFields The new HTTP header fields. An element in the List is a field and its value
     * Format of an element: "HeaderFieldName: HeaderFieldValue".
     * @throws IllegalArgumentException
     */
    public void setHeaderFields(ArrayList<String> headerFields) {
	
	// Fields are cleared before validation. If an element is bad, the header keeps only the fields
	// added before that element.
	headerFieldList.clear();

	for (String headerField : headerFields) {
	    
            int colonIndex = headerField.indexOf(":");
            if (colonIndex == -1) {
        	throw new IllegalArgumentException("Invalid format of HTTP Header field: " + headerField);
            }

            String name = headerField.substring(0, colonIndex).trim();
            String value = headerField.substring(colonIndex + 1).trim();
            // A line like ": value" passes the colon check but is rejected here because the name
            // is empty.
            if (name.length() == 0) {
        	throw new IllegalArgumentException("Invalid format of HTTP Header field: " + headerField);
            }

            headerFieldList.add(new HTTPHeaderField(name, value));
        }
    }


    /**
     * Get HTTP content type object of the request.
     * 
     * @return HTTPContentType object, built from the value of the content-type header field.
     */
    public HTTPContentType getContentType() {

	// Null is passed on when the request has no Content-Type field.
	return new HTTPContentType(getHeaderField("Content-Type"));
    }


    /**
     * Get the time in PNWMS (System.currentTimeMillis()) for the sending time of the header.
     * @return the time in PNWMS.
     */
    public long getStartHeaderSendTimestamp() {
        return startHeaderSendTimestamp;
    }


    /**
     * Get the time in milliseconds that it took to send the header.
     * The real send process will only be performed when calling the send() methods.
     * @return the sending time in milliseconds.
     */
    public long getHeaderSendTimeMillis() {
        return headerSendTimeMillis;
    }


    /**
     * Output the complete HTTP request header.
     * @throws IOException
     */
    public void dumpToStdout() throws IOException {
	
	// Write header to output stream
	ByteArrayOutputStream baOut = new ByteArrayOutputStream(1024);
	BufferedOutputStream bout = new BufferedOutputStream(baOut);
	// This goes through send(), so the send timestamp and duration are overwritten by this dump.
	send(bout);
	
	// Write to console
	String outString = new String(baOut.toByteArray(),StandardCharsets.UTF_8);
	// The output already ends with CRLF CRLF, and println adds one more line break.
	System.out.println(outString);
	bout.close();
	baOut.close();
    }  
}

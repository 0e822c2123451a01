package com.galnemex.tools.http;

import com.galnemex.tools.lib.Utils;
import com.galnemex.tools.logging.LogAdapterInterface;

import java.io.IOException;
import java.io.PushbackInputStream;
import java.util.ArrayList;

/**
 * The HTTP response content.
 */
public class HTTPResponseContent {
    
   /**
    * The content will not be read because no content is expected.
    */
   public static final int                   CONTENT_READ_IGNORED             = 0;
   
   /**
    * The content was read because of a given 'Content-Length'. 
    */   
   public static final int                   CONTENT_READ_FIXED_LENGTH        = 1;    

   /**
    * The content was read because of 'Transfer-Encoding: chunked'. 
    */   
   public static final int                   CONTENT_READ_CHUNKED             = 2;    

   /**
    * The content was read until the end of the stream (no 'Content-Length' and not chunked).
    */   
   public static final int                   CONTENT_READ_UNTIL_END_OF_STREAM = 3;    
   
   // Receive buffer size
   private static final int                  RECEIVE_BUFFER_SIZE              = 16384;


    /**
     * Global HTTPClientContext.
     */
    private HTTPClientContext                 clientContext;
    
    /**
     * To use logging.
     */
    private LogAdapterInterface               log;

    /**
     * The request header.
     */
    private HTTPRequestHeader httpRequestHeader;

    /**
     * The response header.
     */
    private HTTPResponseHeader httpResponseHeader;
    
    /**
     * The method how the content was read.
     * Information about this allows to check the correct reading.
     */
    private int                                   contentReadMethod;

    /**
     * The raw contents of the input stream. The List is filled when reading.
     */
    private ArrayList<byte[]>                     rawResponseContentFragmentList  = new ArrayList<byte[]>();

    /**
     * Time in PNWMS (System.currentTimeMillis()), when the reading from the stream was started.
     */    
    private long                                  startContentReceiveTimestamp   = -1;

    /**
     * The time in milliseconds that it took to read the content from the stream.
     */    
    private long                                  contentReceiveTimeMillis       = -1;

    /**
     * This value is cached so it must be calculated only once. 
     */
    private Long rawReceivedContentLength             = null;
    
    /**
     * The completely merged raw content. 
     * This value is cached so it must be calculated only once. 
     */
    private byte[]                            rawMergedContent                = null;


    /**
     * Read the real HTTP content.
     * @param clientContext
     * @param pin
     * @param httpRequestHeader
     * @param httpResponseHeader
     * @throws IOException
     * @throws HTTPProtocolViolationException
     */
    HTTPResponseContent(HTTPClientContext clientContext, 
	                PushbackInputStream pin, 
	                HTTPRequestHeader httpRequestHeader, 
	                HTTPResponseHeader httpResponseHeader) throws IOException, HTTPProtocolViolationException {
	
	// The constructor reads the whole body from the stream, so every later getter works on data
	// already in memory.
	this.clientContext      = clientContext;
	this.log                = clientContext.getLogAdapter();
	this.httpRequestHeader  = httpRequestHeader;
	this.httpResponseHeader = httpResponseHeader;

	// If HTTP request is "HEAD" the response header contains only the size of the expected content.
	// 1xx, 204 and 304 responses have no content either, whatever their header fields say.
	int httpStatusCode = httpResponseHeader.getHttpStatusCode();
	if (httpRequestHeader.getHttpRequestMethod().equalsIgnoreCase("HEAD")
		|| ((httpStatusCode >= 100) && (httpStatusCode < 200)) || (httpStatusCode == 204) || (httpStatusCode == 304)) {

	    contentReadMethod = CONTENT_READ_IGNORED;
	    startContentReceiveTimestamp = System.currentTimeMillis();
	    contentReceiveTimeMillis = 0;
	    return;
	}
	    
	// Determine content length from 'Content-Length' and if not present 
	// by the 'Transfer-Encoding' field and as the final option by the HTTP version (1.0/1.1).
	Long responseHeaderContentLength = null;
	// Content-Length takes precedence over Transfer-Encoding when both are present.
	String contentLengthValue = httpResponseHeader.getHeaderField("Content-Length");
	if (contentLengthValue != null) {
	    try {
		// Long.valueOf accepts no surrounding spaces, so a value such as " 12" is reported as
		// corrupted.
		responseHeaderContentLength = Long.valueOf(contentLengthValue);
	    } catch (NumberFormatException nex) {
		throw new HTTPProtocolViolationException("Corrupted data in 'Content-Length'", nex);
	    }
	}

	if (responseHeaderContentLength == null) {

	    String transferEncoding = httpResponseHeader.getHeaderField("Transfer-Encoding");
	    if (transferEncoding != null) {

		// Only the exact token "chunked" is accepted, ignoring case. A value such as "gzip,
		// chunked" is rejected.
		if (!transferEncoding.equalsIgnoreCase("chunked")) {
                    throw new HTTPProtocolViolationException("Invalid value of transfer-encoding field: " + transferEncoding);
		}

		// Read chunked data until receiving last chunk with a chunk size of 0
		contentReadMethod = CONTENT_READ_CHUNKED;
		startContentReceiveTimestamp = System.currentTimeMillis();
		long startNanoTime = System.nanoTime();
		readChunkedContent(pin);
		contentReceiveTimeMillis = (System.nanoTime() - startNanoTime) / (1000 * 1000);
		traceHTTPResponseContent();

	    } else {

		// HTTP 1.0 and 1.1: Without "Content-Length" and "Transfer-Encoding" the content ends
		// when the server closes the connection.
		String receivedHttpVersion = httpResponseHeader.getReceivedHttpVersion();
		if ((receivedHttpVersion.compareTo("1.0") == 0) || (receivedHttpVersion.compareTo("1.1") == 0)) {
		    
		    log.message(LogAdapterInterface.LOG_WARN, "HTTP " + receivedHttpVersion + ": Try to read HTTP response content until end of stream");
		    contentReadMethod = CONTENT_READ_UNTIL_END_OF_STREAM;
		    startContentReceiveTimestamp = System.currentTimeMillis();
		    long startNanoTime = System.nanoTime();
		    readContentUntilEndOfStream(pin);
		    contentReceiveTimeMillis = (System.nanoTime() - startNanoTime) / (1000 * 1000);
		    traceHTTPResponseContent();
		}
	    }
	    
	} else {

	    // Check Content-Length value
	    if (responseHeaderContentLength < 0) {
                throw new HTTPProtocolViolationException("Negative value for 'Content-Length' received");
	    }

	    contentReadMethod = CONTENT_READ_FIXED_LENGTH;
	    startContentReceiveTimestamp = System.currentTimeMillis();
	    // A zero length reads nothing and skips tracing. The start timestamp is still set.
	    if (responseHeaderContentLength == 0) {

		// No content
		contentReceiveTimeMillis = 0;
		return;
	    }

	    // responseHeaderContentLength > 0:
	    // - Read response length of the HTTP response header (raw content)
	    long startNanoTime = System.nanoTime();
	    readFixedContent(pin, responseHeaderContentLength);
	    contentReceiveTimeMillis = (System.nanoTime() - startNanoTime) / (1000 * 1000);
	    traceHTTPResponseContent();
	}
    }


    /**
     * Read response content with the size determined by the HTTP header 'Content-Length'.
     * 
     * @param pin
     * @param contentLength
     * @throws IOException
     */
    private void readFixedContent(PushbackInputStream pin, long contentLength) throws IOException {
	
	// Read raw content with known size 
	// ('Transfer-Encoding: chunked' must be handled separately).
	long receivedBytes = 0;
	byte[] buffer = new byte[RECEIVE_BUFFER_SIZE];
	while (receivedBytes < contentLength) {
	    
	    long bytesToRead = contentLength - receivedBytes;
	    // Each read is capped at the bytes still missing, so bytes after the body stay in the
	    // stream for the next response. For 40000 bytes, the reads ask for at most 16384, 16384
	    // and 7232.
	    if (bytesToRead > RECEIVE_BUFFER_SIZE) {
		bytesToRead = RECEIVE_BUFFER_SIZE;
	    }

	    // The cast is in range because bytesToRead is at most 16384 here.
	    int readBytes = pin.read(buffer, 0, (int) bytesToRead);            
	    if (readBytes == -1) {
		throw new IOException(getClass().getSimpleName() + ": Unexpected end of stream while reading the HTTP response content");
	    }

	    // Add a new array in the Array List
	    // (it will be merged in the getter methods - not before as we do not know the full size yet)
	    receivedBytes += readBytes;
	    // Each read may return fewer bytes than asked, so each fragment is sized to what actually
	    // arrived.
	    byte[] fragmentData = new byte[readBytes];
	    System.arraycopy(buffer, 0, fragmentData, 0, readBytes);
	    rawResponseContentFragmentList.add(fragmentData);
	}
	
	log.message(4, "HTTP response content | " + receivedBytes + " bytes received");
    }


    /**
     * Read all content data.
     * Exit loop on chunk size zero.
     * A {@link HTTPProtocolViolationException} is thrown when a protocol violation is found.
     * 
     * @param pin
     *            Input stream.
     * @throws IOException
     * @throws HTTPProtocolViolationException
     */
    private void readChunkedContent(PushbackInputStream pin) throws IOException, HTTPProtocolViolationException {
	
	// Wire format: a hex size line, then that many data bytes, then CRLF. For example, "1a\r\n"
	// announces 26 bytes.
	byte ch;
	int chunkSize;
	long receivedBytes = 0;
	byte[] buffer = new byte[RECEIVE_BUFFER_SIZE];
	while (true) {

	    // Read HEX number of the chunk
	    StringBuilder sb = new StringBuilder();
	    while (true) {
		ch = readChunkByte(pin);
		if (ch == 13) { // \r
		    break;
		}
		// Everything before the CR, including any text after the hex digits, becomes part of the
		// size string. A chunk extension after ';' and surrounding whitespace are cut off below.
		sb.append((char) ch);
	    }

	    ch = readChunkByte(pin);
	    if (ch != 10) { // \n
		throw new HTTPProtocolViolationException("Missing \\n after \\r in chunked response data");
	    }

	    // Determine chunk size
	    try {
		chunkSize = Integer.parseInt(sb.toString().split(";", 2)[0].trim(), 16);
	    } catch (NumberFormatException nex) {
		throw new HTTPProtocolViolationException("Corrupted chunk size received: " + sb, nex);
	    }
	    // parseInt accepts a leading '-', so a negative size can reach this check.
	    if (chunkSize < 0) {
		throw new HTTPProtocolViolationException("Negative number received for chunk size: " + chunkSize);
	    }
	    
	    // Last chunk -> stop further content reads
	    if (chunkSize == 0) {
		
		// After the zero-size line, trailer field lines may follow. They are skipped up to the
		// empty line, which must be CRLF.
		ch = readChunkByte(pin);
		while (ch != 13) { // \r
		    
		    // Skip the rest of the trailer field line up to its CRLF
		    while (ch != 13) { // \r
			ch = readChunkByte(pin);
		    }
		    if (readChunkByte(pin) != 10) { // \n
			throw new HTTPProtocolViolationException("Missing \\n after \\r in chunked trailer data");
		    }
		    ch = readChunkByte(pin);
		}
		
		ch = readChunkByte(pin);
		if (ch != 10) { // \n
		    
		    throw new HTTPProtocolViolationException("Missing \\n after \\r at end of receiving chunked content data");
		}
		
		// Chunk header finished
		break;
	    }

	    // Read chunk
	    // (stored as fragments of the received data - the announced chunk size is not allocated in advance)
	    int readBytes = 0;
	    while (readBytes < chunkSize) {

		// Reads stop at the chunk boundary, so the CRLF after the data is left for the checks
		// below.
		int bytesToRead = Math.min(chunkSize - readBytes, RECEIVE_BUFFER_SIZE);
		int len = pin.read(buffer, 0, bytesToRead);
		if (len == -1) {
		    // End of stream detected
		    throw new IOException(getClass().getSimpleName() + ": Unexpected end of stream while reading the HTTP response content");
		}
		
		byte[] fragmentData = new byte[len];
		System.arraycopy(buffer, 0, fragmentData, 0, len);
		rawResponseContentFragmentList.add(fragmentData);
		readBytes += len;
	    }
	    
	    // Only data bytes are counted, never the size lines or CRLF framing.
	    receivedBytes += chunkSize;
	    
	    ch = readChunkByte(pin);
	    if (ch != 13) { // \r
		throw new HTTPProtocolViolationException("Missing \\r in chunked content data");
	    }

	    ch = readChunkByte(pin);
	    if (ch != 10) { // \n
		throw new HTTPProtocolViolationException("Missing \\n after \\r in chunked content data");
	    }
	}
	
	log.message(4, "HTTP response content | " + receivedBytes + " bytes received");
    }
    

    private byte readChunkByte(PushbackInputStream pin) throws IOException {

	int i = pin.read();
	if (i == -1) {
	    // End of stream detected
	    throw new IOException(getClass().getSimpleName() + ": Unexpected end of stream while reading the HTTP response content");
	}
	
	// Comparing with 13 and 10 works on the signed byte because both values are below 128.
	return (byte) i;
    }

    
    /**
     * Read all content until the end of the stream ist reached. This should be done only without 'Content-Length' and 'Transfer-Encoding'.
     * @param pin
     *            Input stream.
     * @throws IOException
     */
    private void readContentUntilEndOfStream(PushbackInputStream pin) throws IOException {

	long receivedBytes = 0;
	byte[] buffer = new byte[RECEIVE_BUFFER_SIZE];
	// Only end of stream marks the end of the body here, so the connection cannot carry another
	// response.
	int readBytes = pin.read(buffer);            
	while (readBytes != -1) {
	    
	    // Add a new array in the Array List
	    // (it will be merged in the getter methods - not before as we do not know the full size yet)
	    receivedBytes += readBytes;
	    byte[] fragmentData = new byte[readBytes];
	    System.arraycopy(buffer, 0, fragmentData, 0, readBytes);
	    rawResponseContentFragmentList.add(fragmentData);
	    
	    readBytes = pin.read(buffer);            
	}
	
	log.message(4, "HTTP response content | " + receivedBytes + " bytes received");
    }


    /**
     * Get the HTTP request header (the lines preceeding the response HTTP header). 
     * @return HTTP request header.
     */
    public HTTPRequestHeader getHttpRequestHeader() {
        return httpRequestHeader;
    }


    /**
     * Get the HTTP response header (the lines preceeding the content of the HTTP response).
     * @return HTTP response header.
     */
    public HTTPResponseHeader getHttpResponseHeader() {
        return httpResponseHeader;
    }


    /**
     * Get the method how the content was read.
     * @return One of the CONTENT_READ_* values.
     */    
    public int getContentReadMethod() {
	return contentReadMethod;
    }


    /**
     * Check if content exists. An HTTP response header does not need to have content ([Content-Length: 0]).
     * @return true: ResponseContent is present. false: ResponseContent not possible or has zero content size.  
     */
    public boolean hasContent() {

	return (getRawReceivedContentLength() != 0);
    }


    /**
     * Get the Length of the content before it was uncompressed [GZip, deflate].
     *
     * @return The length of the content (compressed state).
     */
    public long getRawReceivedContentLength() {
        
        // The sum is cached on first use. All reading is finished in the constructor, so the
        // fragment list is complete by then.
        if (rawReceivedContentLength == null) {
            
            long totalReceivedContentLength = 0;
            for (byte[] responseContentFragment : rawResponseContentFragmentList) {
        	totalReceivedContentLength += responseContentFragment.length;
            }
            rawReceivedContentLength = totalReceivedContentLength;
        }
        
        return rawReceivedContentLength;
    }

    
    /**
     * Get the collected content fragments. 
     * Each collected content fragments is stored as a byte array.
     * All content fragments together build the complete response content. 
     * @return The collected content fragments.
     */
    public ArrayList<byte[]> getRawReceivedContent() {
	// The live list is returned. Changes made through it are not reflected in a length or merged
	// content already cached.
	return rawResponseContentFragmentList;
    }

    
    /**
     * Get the pure content received from the stream. It is not decoded with GZIP or something like that..
     * @return The raw stream content. Do not alter the content.
     * @throws HTTPContentTooLargeException Thrown when the length of the content exceeds 2^31-1 bytes.
     */
    public byte[] getRawMergedContent() throws HTTPContentTooLargeException {

	// Get length
	long totalContentLength = getRawReceivedContentLength();
	// The check runs before the cache test because a Java array cannot hold more than
	// Integer.MAX_VALUE elements.
	if (totalContentLength > Integer.MAX_VALUE) {
	    throw new HTTPContentTooLargeException("Content larger than 2^31-1 bytes");
	}

	// Merge when not cached
	if (rawMergedContent == null) {
	    
	    // The cached array is returned to every caller and also by getContent() when there is no
	    // Content-Encoding.
	    rawMergedContent = new byte[(int) totalContentLength];
	    int offset = 0;
	    for (byte[] responseContentFragment : rawResponseContentFragmentList) {
		
		System.arraycopy(responseContentFragment, 0, rawMergedContent, offset, responseContentFragment.length);
		offset += responseContentFragment.length;
	    }
	}
	
	return rawMergedContent;
    }


    /**
     * Get uncompressed content of the stream.
     * Following algorithms are supported:
     *  - gzip (see RFC-1952)
     *  - deflate (see RFC-1951)
     *  
     * @return The uncompressed content. Without 'Content-Encoding' the cached raw content is returned; do not alter it.
     * @throws IOException
     * @throws HTTPContentTooLargeException Thrown when the length of the content exceeds 2^31-1 bytes.
     */
    public byte[] getContent() throws HTTPContentTooLargeException, IOException {
	
	byte[] rawContent = getRawMergedContent();
	// An empty body returns a new empty array, even when Content-Encoding is set, so no
	// decompression of zero bytes is attempted.
	if (rawContent.length == 0) {
	    return new byte[0];
	}

	String contentEncoding = httpResponseHeader.getHeaderField("Content-Encoding");
	if (contentEncoding == null) {
	    return rawContent;
	}
	
	// Only an exact, case-sensitive "gzip" or "deflate" matches. Stacked values like "gzip, br"
	// end in the exception below.
	switch (contentEncoding) {
	
	case "gzip":
	    return Utils.gUnZip(rawContent);

	case "deflate":
	    return Utils.inflate(rawContent);

	default:
	    throw new IOException("Unsupported 'Content-Encoding' algorithm received: " + contentEncoding);
	}
    }


    /**
     * Gets uncompressed server response content depending on the encoding (charset).
     * The encoding info is retrieved from the response header.
     * When no encoding info is found in the response header UTF-8 will be used.
     * 
     * @return Content of the response.
     * @throws UnsupportedEncodingException
     * @throws IOException
     * @throws HTTPContentTooLargeException Thrown when the length of the content exceeds 2^31-1 bytes.
     */
    public String getContentAsString() throws HTTPContentTooLargeException, IOException {

	String charset = "UTF-8";
	String contentType = httpResponseHeader.getHeaderField("Content-Type");
	if (contentType != null) {
        
	    // Only the first parameter after the first ';' is examined. "text/html;
	    // charset=iso-8859-1" gives "ISO-8859-1", but "text/html; a=b; charset=x" stays UTF-8.
	    int semicolonIndex = contentType.indexOf(";");
	    if (semicolonIndex != -1) {
	        
	        String contentTypeParameter = contentType.substring(semicolonIndex + 1).trim();
	        if (contentTypeParameter.toLowerCase().startsWith("charset")) {
	            
	            int equalIndex = contentTypeParameter.indexOf("=");
	            if (equalIndex != -1) {
	                charset = contentTypeParameter.substring(equalIndex + 1).trim().toUpperCase();
	            }
	        }
	    }
	}

	// An unknown charset name makes the String constructor throw UnsupportedEncodingException,
	// which is an IOException.
	return new String(getContent(), charset);
    }


    /**
     * Get the time in PNWMS (System.currentTimeMillis()) when the reading from the stream was started.
     * This time corresponds to the time when the first byte was read from the stream.
     * @return the reading time in PNWMS.
     */
    public long getStartContentReceiveTimestamp() {
        return startContentReceiveTimestamp;
    }


    /**
     * Get the time in milliseconds that it took to read the whole content from the stream.
     * @return The content read time in milliseconds.
     */
    public long getContentReceiveTimeMillis() {
        return contentReceiveTimeMillis;
    }

    /**
     * Traces the http response content when the log level is not above 6 and the MIME-Type of the content is contained in HTTPClientContext.getTraceResponseContentTypesSet().
     * @throws IOException 
     */
    private void traceHTTPResponseContent() throws IOException {

	// Returning early here avoids decompressing and decoding the content when level 6 messages
	// would not be logged.
	if (log.getLogLevel() > 6) {
	    return;
	}
	        
	// getContentAsString() also fills the merged-content cache as a side effect.
	if (hasContent() && clientContext.getTraceResponseContentTypesSet().contains(httpResponseHeader.getContentMIMEType())) {

	    try {
		log.message(6, "HTTP response content | " + getContentAsString());
	    } catch (IOException ie) {
		// Content that cannot be decoded is not traced; the response itself stays valid.
		log.message(6, "HTTP response content | Not traced: " + ie.getMessage());
	    }
	}
    }


    /**
     * Log the content of the HTTP response when <b>NOT</b> contained in a white list.
     * Useful when tracing binary data.
     * @throws IOException 
     */
    public void traceContent() throws IOException {

	if (log.getLogLevel() > 6) {
	    return;
	}

	// This is the inverse of the set test in traceHTTPResponseContent(), so a content type is
	// traced by exactly one of the two methods.
	if (hasContent() && !clientContext.getTraceResponseContentTypesSet().contains(httpResponseHeader.getContentMIMEType())) {

	    log.message(6, "HTTP response content | " + getContentAsString());
	}
    }
}

/*
 * Reads one HTTP response header from a pushback stream, all within the constructor: first the
 * status line, then "Name: Value" lines up to the first empty line. The status line is split into
 * version, status code and reason text, and each field is stored in arrival order. While reading,
 * the class counts the consumed bytes and times the read from the first byte, then traces the
 * header at log level 6. The getters rebuild text forms from the stored fields, and the
 * Content-Type helpers split out the MIME type and charset.
 */
package com.galnemex.tools.http;

import com.galnemex.tools.logging.LogAdapterInterface;

import java.io.IOException;
import java.io.PushbackInputStream;
import java.util.ArrayList;

/**
 * HTTPResponseHeader
 *
 * Receives and parses a HTTP response header.
 */
public class HTTPResponseHeader {

    /**
     * Taken from the client context and used only by traceHTTPResponseHeader.
     */
    private LogAdapterInterface log;

    //
    // Received HTTP Header Data
    //
    private String firstResponseLine = null;
    /**
     * Keeps fields in received order; repeated field names stay as separate entries.
     */
    private ArrayList<HTTPHeaderField> headerFieldList = new ArrayList<HTTPHeaderField>();

    //
    // Parsed HTTP Header data
    //
    private String receivedHttpVersion = "";
    /**
     * Stays -1 only if construction failed before parsing.
     */
    private int httpStatusCode = -1;
    private String receivedHttpStatusText = "";

    //
    // Total size of the HTTP response header
    //
    private int headerSize = 0;

    //
    // Timestamp of the first received byte of the HTTP response header
    //
    private long firstReceivedByteTimeStamp = -1;
    /**
     * The nano value is used only to measure duration; the millis value is the wall-clock time
     * exposed by the getter.
     */
    private long firstReceivedByteNano = -1;

    //
    // Time to receive the entire HTTP response header
    //
    private long headerReceiveTimeMillis = -1;


    /**
     * Receives and parses a HTTP response header.
     * @param clientContext The client context.
     * @param pin The data reader from the socket, wrapping the input stream.
     */
    HTTPResponseHeader(HTTPClientContext clientContext, PushbackInputStream pin) throws IOException,
                                                                                        HTTPProtocolViolationException {

        // Must be set before the constructor ends, because the trace at the end uses it.
        log = clientContext.getLogAdapter();

        //
        // Read the first response line
        //
        firstResponseLine = readLine(pin, true);
        // Parsing before the fields are read makes a bad status line fail before any field bytes
        // are consumed.
        parseFirstResponseLine();


        //
        // Read header fields from reply
        //
        String headerLine = readLine(pin, false);
        // The empty line ends the header, so any body bytes stay unread in the stream for the
        // caller.
        while (headerLine.length() > 0) {

            //
            // Start parsing the field key-value pairs, "Field-Key: Field-Value"
            //
            int colonIndex = headerLine.indexOf(":");
            if (colonIndex == -1) {
                throw new HTTPProtocolViolationException("Invalid HTTP response header field received. Colon delimiter absent: " + headerLine);
            }

            String headerFieldName = headerLine.substring(0, colonIndex).trim();
            String headerFieldValue = headerLine.substring(colonIndex + 1).trim();

            headerFieldList.add(new HTTPHeaderField(headerFieldName, headerFieldValue));

            headerLine = readLine(pin, false);
        }


        //
        // Trace the received header
        //
        headerReceiveTimeMillis = (System.nanoTime() - firstReceivedByteNano) / (1000 * 1000);
        // The receive time runs from the first status-line byte to the end of the blank line, in
        // whole milliseconds.
        traceHTTPResponseHeader();
    }


    /**
     * Reads a line from the socket input stream.
     */
    private String readLine(PushbackInputStream pin, boolean onFirstLine) throws IOException {

        // Each byte becomes one char, so bytes above 127 map to their Latin-1 characters and no
        // charset decoding is done.
        StringBuilder sb = new StringBuilder(64);

        while (true) {
            int i = pin.read();
            if (i == -1) {
                throw new IOException("Unexpected end of stream reached while receiving HTTP response header");
            }

            // Counts every consumed byte, terminators included, so "HTTP/1.1 200 OK\r\n" adds 17.
            headerSize++;

            if (onFirstLine) {
                // Only the first byte of the status line sets the timestamps; later calls with
                // onFirstLine false never touch them.
                if (firstReceivedByteTimeStamp == -1) {
                    firstReceivedByteTimeStamp = System.currentTimeMillis();
                    firstReceivedByteNano = System.nanoTime();
                }
            }

            // CR ends the line, and a following LF is consumed as part of the same terminator.
            if (i == 13) {
                i = pin.read();
                headerSize++;

                if (i != 10) {
                    //
                    // the CR was not followed by an LF as it should be - try to push back character
                    //
                    pin.unread(i);
                    headerSize--;
                }
                break;
            }

            // A bare LF is also accepted as a line end.
            if (i == 10) {
                break;
            }

            sb.append((char)i);
        }

        return sb.toString();
    }


    /**
     * Parses the first response line, that should be "HTTP/..."
     */
    private void parseFirstResponseLine() throws HTTPProtocolViolationException {

        // The prefix check ignores case, so "http/1.1 200 OK" is accepted.
        if (firstResponseLine.toUpperCase().startsWith("HTTP/") == false) {
            throw new HTTPProtocolViolationException("First response header line does not start with \"HTTP/\"");
        }

        // The rest of the line is upper-cased, so the stored status text is upper case too:
        // "HTTP/1.1 200 Ok" gives version "1.1", code 200 and text "OK".
        String remainingResponseLine = firstResponseLine.substring("HTTP/".length()).toUpperCase();

        int spaceIndex = remainingResponseLine.indexOf(" ");
        if (spaceIndex == -1) {
            throw new HTTPProtocolViolationException("Failed to extract received HTTP version");
        }

        receivedHttpVersion = remainingResponseLine.substring(0, spaceIndex);

        // Trimming tolerates several spaces between the version and the code.
        remainingResponseLine = remainingResponseLine.substring(spaceIndex + 1).trim();
        spaceIndex = remainingResponseLine.indexOf(" ");
        try {
            if (spaceIndex == -1) {
                //
                // There is no "reason phrase" after the status code.
                // This is allowed but not recommend.
                //
                httpStatusCode = Integer.parseInt(remainingResponseLine);
                remainingResponseLine = "";
            }
            else {
                httpStatusCode = Integer.parseInt(remainingResponseLine.substring(0, spaceIndex));
                remainingResponseLine = remainingResponseLine.substring(spaceIndex + 1).trim();
            }
        }
        catch (NumberFormatException nex) {
            throw new HTTPProtocolViolationException("Failed to extract HTTP status code", nex);
        }

        if (remainingResponseLine.length() > 0) {
            receivedHttpStatusText = remainingResponseLine;
        }
    }


    /**
     * Rebuilds the header from the parsed fields rather than the raw bytes, so spacing around
     * colons becomes ": ". The result ends with the blank line that closes the header.
     */
    public String getAsString() {

        StringBuilder sb = new StringBuilder(2 * 1024);

        //
        // Add first line
        //
        sb.append(getFirstResponseLine());
        sb.append("\r\n");

        //
        // Add header fields
        //
        for (String headerField : getHeaderFields()) {
            sb.append(headerField);
            sb.append("\r\n");
        }
        sb.append("\r\n");

        return sb.toString();
    }

    public String getFirstResponseLine() {
        return firstResponseLine;
    }

    public String getReceivedHttpVersion() {
        return receivedHttpVersion;
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }

    public String getReceivedHttpStatusText() {
        return receivedHttpStatusText;
    }

    public ArrayList<HTTPHeaderField> getHeaderFieldList() {
        return headerFieldList;
    }

    public ArrayList<String> getHeaderFields() {

        ArrayList<String> resultList = new ArrayList<>();

        for (HTTPHeaderField headerField : headerFieldList) {
            resultList.add(headerField.getName() + ": " + headerField.getValue());
        }

        return resultList;
    }

    /**
     * Same field lines as getAsString, but without the status line and without the closing blank
     * line.
     */
    public String getSyntheticHeaderFields() {

        StringBuilder sb = new StringBuilder(2 * 1024);

        for (String headerField : getHeaderFields()) {
            sb.append(headerField);
            sb.append("\r\n");
        }

        return sb.toString();
    }


    /**
     * The name match ignores case and returns the first matching field; it returns null if none
     * matches.
     */
    public String getHeaderField(String fieldName) {

        for (HTTPHeaderField headerField : headerFieldList) {
            if (headerField.getName().equalsIgnoreCase(fieldName)) {
                return headerField.getValue();
            }
        }

        return null;
    }


    /**
     * Returns the Content-Type value unchanged, or an empty string when the field is absent.
     */
    public String getRawContentType() {

        String contentTypeHeaderField = getHeaderField("Content-Type");
        if (contentTypeHeaderField == null) {
            return "";
        }
        return contentTypeHeaderField;
    }

    public String getContentMIMEType() {

        String contentTypeHeaderField = getHeaderField("Content-Type");
        if (contentTypeHeaderField == null) {
            return "";
        }

        int semicolonIndex = contentTypeHeaderField.indexOf(";");
        if (semicolonIndex == -1) {
            return contentTypeHeaderField.trim().toLowerCase();
        }

        // "Text/HTML; charset=utf-8" gives "text/html".
        return contentTypeHeaderField.substring(0, semicolonIndex).trim().toLowerCase();
    }


    public String getContentTypeCharset() {

        String contentTypeHeaderField = getHeaderField("Content-Type");
        if (contentTypeHeaderField == null) {
            return "";
        }

        int semicolonIndex = contentTypeHeaderField.indexOf(";");
        if (semicolonIndex == -1) {
            //
            // The content type header field does not have any charset attribute
            //
            return "";
        }

        // Only the text after the first semicolon is examined, and the value runs to the end of
        // the string. "text/html; charset=utf-8" gives "UTF-8"; any other parameter name gives "".
        String contentTypeExtension = contentTypeHeaderField.substring(semicolonIndex + 1).trim();

        int equalIndex = contentTypeExtension.indexOf("=");
        if (equalIndex == -1) {
            return "";
        }

        String key = contentTypeExtension.substring(0, equalIndex).trim();
        if (key.equalsIgnoreCase("charset") == false) {
            return "";
        }

        String charsetValue = contentTypeExtension.substring(equalIndex + 1).trim();

        return charsetValue.toUpperCase();
    }


    public long getFirstReceivedByteTimeStamp() {
        return firstReceivedByteTimeStamp;
    }

    public long getHeaderReceiveTimeMillis() {
        return headerReceiveTimeMillis;
    }

    public int getHeaderSize() {
        return headerSize;
    }

    private void traceHTTPResponseHeader() {

        // The header is traced only when the configured log level is 6 or lower. Returning early
        // skips building the message list.
        if (6 < log.getLogLevel()) {
            // return before filling message list below because some objects would be created for nothing just for
            // not writing the message to the log
            return;
        }

        ArrayList<String> messageList = new ArrayList<String>();
        messageList.add("HTTP response header | " + getFirstResponseLine());
        for (String responseHeaderField : getHeaderFields()) {
            messageList.add("HTTP response header | " + responseHeaderField);
        }
        log.message(6, messageList);
    }

    /**
     * Prints the raw status line, the parsed status parts and every field, followed by a blank
     * line.
     */
    public void dumpToStdout() {

        System.out.println(firstResponseLine);

        System.out.println("HTTP version = " + receivedHttpVersion
                           + ", status code = " + httpStatusCode
                           + ", status text = " + receivedHttpStatusText);

        for (HTTPHeaderField headerField : headerFieldList) {
            System.out.println(headerField.getName() + ": " + headerField.getValue());
        }

        System.out.println();
    }

}

package com.galnemex.proxyrecorder.product;

import java.util.ArrayList;
import java.util.List;

/**
 * The first line and the header fields of an HTTP request or response, as the recorder read them.
 */
public abstract class AbstractHTTPHeader {
    private final String firstLine;
    private final List<String[]> headerFieldList = new ArrayList<String[]>();   // {name, value}

    // headerLines: the first line, then one "Name: value" line per field.
    protected AbstractHTTPHeader(List<String> headerLines) {
        firstLine = headerLines.get(0);
        for (String line : headerLines.subList(1, headerLines.size())) {
            int colon = line.indexOf(':');
            if (colon > 0)
                headerFieldList.add(new String[] { line.substring(0, colon).trim(), line.substring(colon + 1).trim() });
        }
    }

    public String getFirstLine() {
        return firstLine;
    }

    public List<String[]> getHeaderFieldList() {
        return headerFieldList;
    }

    // The value of the first field of that name (any case), or null.
    public String getHeaderField(String fieldName) {
        for (String[] field : headerFieldList)
            if (field[0].equalsIgnoreCase(fieldName))
                return field[1];
        return null;
    }

    // "text/html" of "text/html; charset=UTF-8", or null without a Content-Type field.
    public String getContentTypeMimeType() {
        String contentType = getHeaderField("Content-Type");
        if (contentType == null)
            return null;
        return contentType.split(";")[0].trim();
    }

    public String getContentTypeCharset() {
        String contentType = getHeaderField("Content-Type");
        if (contentType == null)
            return null;
        for (String parameter : contentType.split(";")) {
            parameter = parameter.trim();
            if (parameter.toLowerCase().startsWith("charset="))
                return parameter.substring(8).replace("\"", "").trim();
        }
        return null;
    }

    public String getAsString() {
        StringBuilder sb = new StringBuilder(firstLine).append("\r\n");
        for (String[] field : headerFieldList)
            sb.append(field[0]).append(": ").append(field[1]).append("\r\n");
        return sb.toString();
    }
}

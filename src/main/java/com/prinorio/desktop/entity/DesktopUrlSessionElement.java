/*
 * Extends the library URL session element with a millisecond timestamp: the HTTP method and URL go
 * to the superclass unchanged, and the timestamp is kept here.
 */
package com.prinorio.desktop.entity;

import com.galnemex.server.httpsession.URLSessionElement;

public class DesktopUrlSessionElement extends URLSessionElement {

    // member vars
    private long relativeTimestampInMillisecond;


    public DesktopUrlSessionElement(String httpRequestMethod, String url, long relativeTimestampInMillisecond) {
        super(httpRequestMethod, url);

        this.relativeTimestampInMillisecond = relativeTimestampInMillisecond;
    }


    /**
     * Returns the constructor value as given, with no range check, so a negative value passes
     * through.
     */
    public long getRelativeTimestampInMillisecond() {
        return this.relativeTimestampInMillisecond;
    }


}

/*
 * Extends the library delay-time session element with a millisecond timestamp: the title, delay
 * and deviation percentage go to the superclass unchanged, and the timestamp is kept here.
 */
package com.prinorio.desktop.entity;

import com.galnemex.server.httpsession.DelayTimeSessionElement;

public class DesktopDelayTimeSessionElement extends DelayTimeSessionElement {

    // member vars
    private long relativeTimestampInMillisecond;


    public DesktopDelayTimeSessionElement(String title, long delayTimeMillis, int randomDeviationPercent, long relativeTimestampInMillisecond) {
        super(title, delayTimeMillis, randomDeviationPercent);

        // This is the only place the field is assigned; the getter returns it unchanged.
        this.relativeTimestampInMillisecond = relativeTimestampInMillisecond;
    }


    public long getRelativeTimestampInMillisecond() {
        return this.relativeTimestampInMillisecond;
    }


}

package com.prinorio.desktop.businesslogic;

import com.galnemex.server.httpsession.AbstractSessionElement;

/**
 * The session element types that the request list shows, with the type numbers of
 * AbstractSessionElement and the text of the type column.
 */
public enum GalnemexElementEnum {

    URL(AbstractSessionElement.TYPE_URL, "URL"),
    TIME_DELAY(AbstractSessionElement.TYPE_DELAY_TIME, "Time Delay");

    private final int typeNumber;
    private final String type;

    private GalnemexElementEnum(int typeNumber, String type) {
        this.typeNumber = typeNumber;
        this.type = type;
    }

    public int getTypeNumber() {
        return typeNumber;
    }

    public String getType() {
        return type;
    }
}

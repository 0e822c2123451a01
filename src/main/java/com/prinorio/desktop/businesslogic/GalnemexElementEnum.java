package com.prinorio.desktop.businesslogic;

/**
 * The session element types that the request list shows, with the type numbers of
 * AbstractSessionElement and the text of the type column.
 */
public enum GalnemexElementEnum {

    URL(10, "URL"),
    TIME_DELAY(5, "Time Delay");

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

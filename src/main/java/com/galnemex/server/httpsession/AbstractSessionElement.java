/*
 * Base for session elements: each carries a type code checked against VALID_ELEMENT_TYPES_SET, a
 * numeric id and an inactive flag. A subclass either lets the first constructor generate the id or
 * passes a known id to the second. Both constructors reject unknown type codes with
 * HttpSessionInvalidDataException and start the element active. Subclasses supply clone,
 * toJsonObject and dumpToStdout, and call addAbstractSessionElementJsonData and
 * dumpAbstractSessionElementToStdout to emit the shared fields.
 */
package com.galnemex.server.httpsession;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;

import com.eclipsesource.json.JsonObject;

import com.galnemex.server.internal.ProductSettings;

public abstract class AbstractSessionElement {

    // --- elementType ---
    static public final int TYPE_INVALID = -1;
    // session data
    static public final int TYPE_MEASUREMENT_GROUP = 1;
    static public final int TYPE_INPUT_FILE = 2;
    static public final int TYPE_BASIC_AUTHENTICATION = 3;
    static public final int TYPE_CLIENT_CERTIFICATE = 4;
    static public final int TYPE_DELAY_TIME = 5;
    static public final int TYPE_GENERAL_REQUEST_HEADER_FIELD = 6;
    static public final int TYPE_USER_INPUT_FIELD = 7;
    // sent HTTP data
    static public final int TYPE_URL = 10;
    static public final int TYPE_URL_SYNCH_POINT = 11;
    static public final int TYPE_COOKIE_MODIFIER = 12;
    static public final int TYPE_PLUGIN = 13;
    // output files
    static public final int TYPE_OUTPUT_FILE = 50;

    /**
     * Only these codes pass the constructor checks; TYPE_INVALID and unlisted numbers such as 8 or
     * 20 are rejected.
     */
    static public final HashSet<Integer> VALID_ELEMENT_TYPES_SET = new HashSet<>(Arrays.asList(
            TYPE_MEASUREMENT_GROUP,
            TYPE_INPUT_FILE,
            TYPE_BASIC_AUTHENTICATION,
            TYPE_CLIENT_CERTIFICATE,
            TYPE_DELAY_TIME,
            TYPE_GENERAL_REQUEST_HEADER_FIELD,
            TYPE_USER_INPUT_FIELD,
            TYPE_URL,
            TYPE_URL_SYNCH_POINT,
            TYPE_COOKIE_MODIFIER,
            TYPE_PLUGIN,
            TYPE_OUTPUT_FILE
    ));
    /**
     * One generator shared by every instance, seeded once from the nano clock when the class
     * loads.
     */
    private static final Random elementIdGenerator = new Random(System.nanoTime());
    private int elementType = TYPE_INVALID;

    // --- elementId ---
    private long elementId = -1;

    // --- elementInactive ---
    // true: element deactivated
    private boolean elementInactive = false;


    public AbstractSessionElement(int elementType) {
        if (VALID_ELEMENT_TYPES_SET.contains(elementType) == false) {
            throw new HttpSessionInvalidDataException("Invalid elementType :" + elementType);
        }

        this.elementType = elementType;
        // Id is the absolute value of a random int plus nanoTime modulo 1000; e.g. nextInt
        // returning -500 gives 500, and a nanoTime ending in 042 adds 42, for an id of 542.
        this.elementId = Math.abs(elementIdGenerator.nextInt()) + System.nanoTime() % 1000;
        // Every new element starts active, whichever constructor is used.
        this.elementInactive = false;
    }


    /**
     * Keeps the given id as is, with no range check, for callers that already know the element's
     * id.
     */
    public AbstractSessionElement(int elementType, long elementId) {
        if (VALID_ELEMENT_TYPES_SET.contains(elementType) == false) {
            throw new HttpSessionInvalidDataException("Invalid elementType :" + elementType);
        }

        this.elementType = elementType;
        this.elementId = elementId;
        this.elementInactive = false;
    }


    public int getElementType() {
        return this.elementType;
    }


    public long getElementId() {
        return elementId;
    }


    public boolean isElementInactive() {
        return this.elementInactive;
    }


    public void setElementInactive(boolean elementInactive) {
        this.elementInactive = elementInactive;
    }


    /**
     * Maps a type code to a display label; TYPE_INVALID and any code without a case give "???"
     * instead of throwing.
     */
    public static String elementTypeToString(int elementType) {
        switch (elementType) {
            case TYPE_MEASUREMENT_GROUP:
                return "Measurement Group";
            case TYPE_INPUT_FILE:
                return "Input File";
            case TYPE_BASIC_AUTHENTICATION:
                return "Basic Authentication";
            case TYPE_CLIENT_CERTIFICATE:
                return "SSL/TLS Client Certificate";
            case TYPE_DELAY_TIME:
                return "Delay Time";
            case TYPE_GENERAL_REQUEST_HEADER_FIELD:
                return "General Request Header Field";
            case TYPE_USER_INPUT_FIELD:
                return "User Input Field";
            case TYPE_COOKIE_MODIFIER:
                return "Cookie Modifier";
            case TYPE_URL_SYNCH_POINT:
                return "URL Synchronisation Point";
            case TYPE_URL:
                return "URL";
            case TYPE_PLUGIN:
                return "Plug-In";
            case TYPE_OUTPUT_FILE:
                return "Output File";
        }

        return "???";
    }


    public abstract AbstractSessionElement clone();


    public abstract JsonObject toJsonObject();


    // ---------------------------------------------------------------------------
    // --- METHOD: addAbstractSessionElementJsonData ------------------------------------
    // ---------------------------------------------------------------------------
    public void addAbstractSessionElementJsonData(JsonObject jsonObject) // called from the specific toJsonObject classes
    {
        // Writes the product version and the three shared fields into the caller's object, which
        // then receives the subclass's own keys.
        jsonObject.add("productVersion", ProductSettings.PRODUCT_VERSION);
        jsonObject.add("elementType", elementType);
        jsonObject.add("elementId", elementId);
        jsonObject.add("elementInactive", elementInactive);
    }


    public abstract void dumpToStdout();


    public void dumpAbstractSessionElementToStdout() {
        // Prints the type as its label, not its number.
        System.out.println("elementType = " + elementTypeToString(this.elementType));
        System.out.println("elementId = " + this.elementId);
        System.out.println("elementInactive = " + this.elementInactive);
    }
}

/*
 * Base for variable assigners, each tied to an element id and described by two validated codes:
 * the target it writes to (assignToType) and how it writes (assignerType). Constructors check
 * assignToType first, then assignerType, and throw HttpSessionInvalidDataException on the first
 * code not in its set. The assigner id is either generated from a shared random source or taken
 * from the caller. Subclasses build getHash by passing their own settings to calcHash, which
 * prefixes the base fields and returns a SHA-256 hex digest, and they serialize through
 * addAbstractVariableAssignerJsonData.
 */
package com.galnemex.server.httpsession;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;

import com.eclipsesource.json.JsonObject;

import com.galnemex.server.internal.ProductSettings;

import org.apache.commons.codec.digest.DigestUtils;

public abstract class AbstractVariableAssigner {

    // --- assignToType ---
    static public final int ASSIGN_TO_INVALID = -1;
    static public final int ASSIGN_TO_URL = 0;
    static public final int ASSIGN_TO_HTTP_REQUEST_HEADER = 1;
    static public final int ASSIGN_TO_HTTP_REQUEST_CONTENT = 2;
    static public final int ASSIGN_TO_OUTPUT_FILE = 3;
    static public final int ASSIGN_TO_PLUGIN = 4;
    static public final int ASSIGN_TO_URL_PLUGIN = 5;
    /**
     * Codes accepted for assignToType; ASSIGN_TO_INVALID is left out so it always fails
     * validation.
     */
    static public final HashSet<Integer> VALID_ASSIGN_TO_SET = new HashSet<>(Arrays.asList(
            ASSIGN_TO_URL,
            ASSIGN_TO_HTTP_REQUEST_HEADER,
            ASSIGN_TO_HTTP_REQUEST_CONTENT,
            ASSIGN_TO_OUTPUT_FILE,
            ASSIGN_TO_PLUGIN,
            ASSIGN_TO_URL_PLUGIN
    ));
    // --- assignerType ---
    static public final int TYPE_INVALID = -1;
    static public final int TYPE_IMPLICIT_ASSIGNER = 0;
    // 1..9: text / header
    static public final int TYPE_REPLACE_TEXT_PATTERN = 1;
    static public final int TYPE_ANCHOR_LEFT_RIGHT_TOKEN = 2;
    static public final int TYPE_ANCHOR_DELIMITER_TOKEN = 3;
    static public final int TYPE_SIMPLE_JSON_QUERY = 4;
    static public final int TYPE_REPLACE_HTTP_HEADER_FIELD_VALUE = 5;
    // 10..19: URL/site
    static public final int TYPE_REPLACE_URL_PROTOCOL = 10;
    static public final int TYPE_REPLACE_URL_HOST = 11;
    static public final int TYPE_REPLACE_URL_PORT = 12;
    static public final int TYPE_REPLACE_URL_PATH = 13;
    static public final int TYPE_REPLACE_URL_QUERY_PARAMETER_VALUE = 14;
    // 20..29: plugin (-input values)
    static public final int TYPE_PLUGIN_INPUT_VALUE = 20;
    static public final int TYPE_URL_PLUGIN_INPUT_VALUE = 21;
    // output file (-input values)
    static public final int TYPE_OUTPUT_FILE_VALUE = 30;
    // TYPE_ANCHOR_DELIMITER_TOKEN is not a valid assigner type
    static public final HashSet<Integer> VALID_ASSIGNER_TYPES_SET = new HashSet<>(Arrays.asList(
            TYPE_IMPLICIT_ASSIGNER,
            TYPE_REPLACE_TEXT_PATTERN,
            TYPE_ANCHOR_LEFT_RIGHT_TOKEN,
            TYPE_SIMPLE_JSON_QUERY,
            TYPE_REPLACE_HTTP_HEADER_FIELD_VALUE,
            TYPE_REPLACE_URL_PROTOCOL,
            TYPE_REPLACE_URL_HOST,
            TYPE_REPLACE_URL_PORT,
            TYPE_REPLACE_URL_PATH,
            TYPE_REPLACE_URL_QUERY_PARAMETER_VALUE,
            TYPE_PLUGIN_INPUT_VALUE,
            TYPE_URL_PLUGIN_INPUT_VALUE,
            TYPE_OUTPUT_FILE_VALUE
    ));
    /**
     * Shared by all assigners and seeded once from the nano clock; only the id-generating
     * constructor draws from it.
     */
    private static Random assignerIdGenerator = new Random(System.nanoTime());
    // --- elementId ---
    private long elementId = -1;

    // --- assignToType ---
    private int assignToType = ASSIGN_TO_INVALID;

    // --- assignerType ---
    private int assignerType = TYPE_INVALID;

    // --- assignerId ---
    private long assignerId = -1;


    /**
     * Constructor for a new assigner; when both codes are invalid, the exception reports
     * assignToType because it is checked first.
     */
    public AbstractVariableAssigner(long elementId, int assignToType, int assignerType) {
        if (VALID_ASSIGN_TO_SET.contains(assignToType) == false) {
            throw new HttpSessionInvalidDataException("Invalid assignToType: " + assignToType);
        }

        if (VALID_ASSIGNER_TYPES_SET.contains(assignerType) == false) {
            throw new HttpSessionInvalidDataException("Invalid assignerType: " + assignerType);
        }

        this.elementId = elementId;
        this.assignToType = assignToType;
        this.assignerType = assignerType;
        // Same id formula as session elements: absolute value of a random int plus nanoTime modulo
        // 1000, e.g. 7000 plus 315 gives 7315.
        this.assignerId = Math.abs(assignerIdGenerator.nextInt()) + System.nanoTime() % 1000;
    }


    /**
     * Takes the id from the caller unchanged instead of generating one; the two codes are
     * validated exactly as in the other constructor.
     */
    public AbstractVariableAssigner(long elementId, int assignToType, int assignerType, long assignerId) {
        if (VALID_ASSIGN_TO_SET.contains(assignToType) == false) {
            throw new HttpSessionInvalidDataException("Invalid assignToType: " + assignToType);
        }

        if (VALID_ASSIGNER_TYPES_SET.contains(assignerType) == false) {
            throw new HttpSessionInvalidDataException("Invalid assignerType: " + assignerType);
        }

        this.elementId = elementId;
        this.assignToType = assignToType;
        this.assignerType = assignerType;
        this.assignerId = assignerId;
    }


    public abstract AbstractVariableAssigner clone();


    /**
     * Helper for getHash: the base prefix lists elementId, assignToType and assignerType but not
     * assignerId, so two assigners with equal settings hash the same whatever their ids. For
     * elementId 42, assignToType 1 and assignerType 5 the hashed text starts with
     * |elementId=42|assignToType=1|assignerType=5; the result is a 64-character lowercase hex
     * SHA-256.
     */
    String calcHash(String concreteData) {
        String targetString = "|elementId=" + this.elementId
                + "|assignToType=" + this.assignToType
                + "|assignerType=" + this.assignerType;
        // concreteData is appended with no separator added, so the caller supplies its own leading
        // |.
        targetString += concreteData;

        return DigestUtils.sha256Hex(targetString);
    }


    public abstract String getHash();


    public long getElementId() {
        return this.elementId;
    }


    public int getAssignToType() {
        return this.assignToType;
    }


    public int getAssignerType() {
        return this.assignerType;
    }


    public long getAssignerId() {
        return this.assignerId;
    }


    /**
     * Label for an assign-to code; unknown codes, including ASSIGN_TO_INVALID, give "???".
     */
    public static String assignToTypeToString(int assignToType) {
        switch (assignToType) {
            case ASSIGN_TO_URL:
                return "URL";
            case ASSIGN_TO_HTTP_REQUEST_HEADER:
                return "HTTP Request Header";
            case ASSIGN_TO_HTTP_REQUEST_CONTENT:
                return "HTTP Request Content";
            case ASSIGN_TO_OUTPUT_FILE:
                return "Output File";
            case ASSIGN_TO_PLUGIN:
                return "Plug-In";
            case ASSIGN_TO_URL_PLUGIN:
                return "URL Plug-In";
        }

        return "???";
    }


    /**
     * Label for an assigner code; TYPE_ANCHOR_DELIMITER_TOKEN still has a label here even though
     * the constructors reject it, and codes with no case give "???".
     */
    public static String assignerTypeToString(int assignerType) {
        switch (assignerType) {
            case TYPE_IMPLICIT_ASSIGNER:
                return "Implicit Assigner";

            case TYPE_REPLACE_TEXT_PATTERN:
                return "Replace Text";
            case TYPE_ANCHOR_LEFT_RIGHT_TOKEN:
                return "Search Anchor: Replace Left-Side/Right-Side Token";
            case TYPE_ANCHOR_DELIMITER_TOKEN:
                return "Search Anchor: Replace Delimiter-Char Token";
            case TYPE_SIMPLE_JSON_QUERY:
                return "Simple Json Query";
            case TYPE_REPLACE_HTTP_HEADER_FIELD_VALUE:
                return "Replace HTTP Header Field Value";

            case TYPE_REPLACE_URL_PROTOCOL:
                return "Replace URL Protocol";
            case TYPE_REPLACE_URL_HOST:
                return "Replace URL Host";
            case TYPE_REPLACE_URL_PORT:
                return "Replace URL Port";
            case TYPE_REPLACE_URL_PATH:
                return "Replace URL Path";
            case TYPE_REPLACE_URL_QUERY_PARAMETER_VALUE:
                return "Replace URL Query Parameter Value";
            case TYPE_PLUGIN_INPUT_VALUE:
                return "Plug-In Input Value";
            case TYPE_URL_PLUGIN_INPUT_VALUE:
                return "URL Plug-In Input Value";
            case TYPE_OUTPUT_FILE_VALUE:
                return "Output File Line Value";
        }

        return "???";
    }


    public abstract JsonObject toJsonObject();


    // ---------------------------------------------------------------------------
    // --- METHOD: addAbstractVariableAssignerJsonData ------------------------------------
    // ---------------------------------------------------------------------------
    public void addAbstractVariableAssignerJsonData(JsonObject jsonObject) // called from the specific toJsonObject classes
    {
        // Adds the version and all four base fields, including assignerId, which calcHash leaves
        // out.
        jsonObject.add("productVersion", ProductSettings.PRODUCT_VERSION);
        jsonObject.add("elementId", elementId);
        jsonObject.add("assignToType", assignToType);
        jsonObject.add("assignerType", assignerType);
        jsonObject.add("assignerId", assignerId);
    }


    public abstract void dumpToStdout();


    public void dumpAbstractVariableAssignerToStdout() {
        System.out.println("elementId = " + this.elementId);
        // Codes print as labels via the two ToString helpers, ids as numbers.
        System.out.println("assignToType = " + assignToTypeToString(assignToType));
        System.out.println("assignerType = " + assignerTypeToString(assignerType));
        System.out.println("assignerId = " + assignerId);
    }
}

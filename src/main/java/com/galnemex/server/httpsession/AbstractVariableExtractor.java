/*
 * Base for variable extractors, each tied to an element id and described by a data source code and
 * an extractor type code, both checked against fixed sets at construction. The first constructor
 * generates the extractor id from a shared random source; the second keeps a caller-supplied id.
 * Subclasses such as AnchorDelimiterCharsVariableExtractor pass their settings to calcHash for
 * getHash. They call addAbstractVariableExtractorJsonData and
 * dumpAbstractVariableExtractorToStdout before adding their own fields.
 */
package com.galnemex.server.httpsession;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;

import com.eclipsesource.json.JsonObject;

import com.galnemex.server.internal.ProductSettings;

import org.apache.commons.codec.digest.DigestUtils;

public abstract class AbstractVariableExtractor {

    // --- dataSource ---
    static public final int SOURCE_INVALID = -1;
    static public final int SOURCE_HTTP_RESPONSE_HEADER = 1;
    static public final int SOURCE_HTTP_RESPONSE_CONTENT = 2;
    static public final int SOURCE_INPUT_FILE = 3;
    static public final int SOURCE_USER_INPUT_FIELD = 4;
    static public final int SOURCE_PLUGIN = 5;
    static public final int SOURCE_URL_PLUGIN = 6;
    /**
     * Valid sources run from 1 to 6; SOURCE_INVALID is excluded so -1 is rejected.
     */
    static public final HashSet<Integer> VALID_EXTRACTOR_SOURCES_SET = new HashSet<>(Arrays.asList(
            SOURCE_HTTP_RESPONSE_HEADER,
            SOURCE_HTTP_RESPONSE_CONTENT,
            SOURCE_INPUT_FILE,
            SOURCE_USER_INPUT_FIELD,
            SOURCE_PLUGIN,
            SOURCE_URL_PLUGIN
    ));
    // --- extractorType ---
    static public final int TYPE_INVALID = -1;
    static public final int TYPE_ANCHOR_LEFT_RIGHT_PATTERN = 1;
    static public final int TYPE_SIMPLE_JSON_QUERY = 3;
    static public final int TYPE_ANCHOR_DELIMITER_CHARS = 4;
    static public final int TYPE_HTTP_STATUS_CODE = 5;
    static public final int TYPE_HTTP_HEADER_FIELD_VALUE = 6;
    // plugin (-output values)
    static public final int TYPE_PLUGIN_OUTPUT_VALUE = 7;
    static public final int TYPE_URL_PLUGIN_OUTPUT_VALUE = 8;
    // input file / user input field values
    static public final int TYPE_INPUT_FILE_LINE_TOKEN = 10;
    static public final int TYPE_USER_INPUT_FIELD_VALUE = 11;
    /**
     * Type codes are not contiguous: 2 and 9 have no constant, so they fail the check like
     * TYPE_INVALID.
     */
    static public final HashSet<Integer> VALID_EXTRACTOR_TYPES_SET = new HashSet<>(Arrays.asList(
            TYPE_ANCHOR_LEFT_RIGHT_PATTERN,
            TYPE_SIMPLE_JSON_QUERY,
            TYPE_ANCHOR_DELIMITER_CHARS,
            TYPE_HTTP_STATUS_CODE,
            TYPE_HTTP_HEADER_FIELD_VALUE,
            TYPE_PLUGIN_OUTPUT_VALUE,
            TYPE_URL_PLUGIN_OUTPUT_VALUE,
            TYPE_INPUT_FILE_LINE_TOKEN,
            TYPE_USER_INPUT_FIELD_VALUE
    ));
    /**
     * Shared by every extractor and seeded once from the nano clock at class load.
     */
    private static final Random extractorIdGenerator = new Random(System.nanoTime());
    /**
     * Id passed in by the caller with no range check; it is hashed and serialized but not
     * validated.
     */
    private long elementId = -1;
    private int dataSourceType = SOURCE_INVALID;
    private int extractorType = TYPE_INVALID;
    private long extractorId = -1;
    /**
     * Source is checked before type, so the exception names the first bad code; both checks run
     * before any field is set.
     */
    public AbstractVariableExtractor(long elementId, int dataSourceType, int extractorType) {
        if (VALID_EXTRACTOR_SOURCES_SET.contains(dataSourceType) == false) {
            throw new HttpSessionInvalidDataException("Invalid dataSourceType :" + dataSourceType);
        }

        if (VALID_EXTRACTOR_TYPES_SET.contains(extractorType) == false) {
            throw new HttpSessionInvalidDataException("Invalid extractorType :" + extractorType);
        }

        this.elementId = elementId;
        this.dataSourceType = dataSourceType;
        this.extractorType = extractorType;
        // Absolute value of a random int plus nanoTime modulo 1000; e.g. a draw of 12000 and a
        // nanoTime ending in 007 give 12007.
        this.extractorId = Math.abs(extractorIdGenerator.nextInt()) + System.nanoTime() % 1000;
    }


    /**
     * Same checks as above, but the id is taken from the caller as is;
     * AnchorDelimiterCharsVariableExtractor's JSON constructor uses this form.
     */
    public AbstractVariableExtractor(long elementId, int dataSourceType, int extractorType, long extractorId) {
        if (VALID_EXTRACTOR_SOURCES_SET.contains(dataSourceType) == false) {
            throw new HttpSessionInvalidDataException("Invalid dataSourceType :" + dataSourceType);
        }

        if (VALID_EXTRACTOR_TYPES_SET.contains(extractorType) == false) {
            throw new HttpSessionInvalidDataException("Invalid extractorType :" + extractorType);
        }

        this.elementId = elementId;
        this.dataSourceType = dataSourceType;
        this.extractorType = extractorType;
        this.extractorId = extractorId;
    }


    public abstract AbstractVariableExtractor clone();


    /**
     * Hash input is the base prefix, e.g. |elementId=42|dataSourceType=2|extractorType=4, followed
     * directly by concreteData. The extractor id is not part of it, so copies with new ids keep
     * the same hash. The result is SHA-256 as 64 lowercase hex characters.
     */
    String calcHash(String concreteData) {
        String targetString = "|elementId=" + this.elementId
                + "|dataSourceType=" + this.dataSourceType
                + "|extractorType=" + this.extractorType;
        targetString += concreteData;

        return DigestUtils.sha256Hex(targetString);
    }


    public abstract String getHash();


    public long getElementId() {
        return this.elementId;
    }


    public int getDataSourceType() {
        return this.dataSourceType;
    }


    public int getExtractorType() {
        return this.extractorType;
    }


    public long getExtractorId() {
        return this.extractorId;
    }


    /**
     * Label for a source code; unknown codes give "???".
     */
    public static String dataSourceTypeToString(int dataSourceType) {
        switch (dataSourceType) {
            case SOURCE_HTTP_RESPONSE_HEADER:
                return "HTTP Response Header";
            case SOURCE_HTTP_RESPONSE_CONTENT:
                return "HTTP Response Content";
            case SOURCE_INPUT_FILE:
                return "Input File";
            case SOURCE_USER_INPUT_FIELD:
                return "User Input Field";
            case SOURCE_PLUGIN:
                return "Plug-In";
            case SOURCE_URL_PLUGIN:
                return "URL Plug-In";
        }

        return "???";
    }


    /**
     * Label for an extractor code; unknown codes give "???" rather than an exception.
     */
    public static String extractorTypeToString(int extractorType) {
        switch (extractorType) {
            case TYPE_ANCHOR_LEFT_RIGHT_PATTERN:
                return "Search Anchor: Extract Left-Side/Right-Side Token";
            case TYPE_SIMPLE_JSON_QUERY:
                return "Simple Json Query";

            case TYPE_ANCHOR_DELIMITER_CHARS:
                return "Search Anchor: Extract Delimiter-Chars Token";
            case TYPE_HTTP_STATUS_CODE:
                return "HTTP Status Code";
            case TYPE_HTTP_HEADER_FIELD_VALUE:
                return "HTTP Header Field Value";

            case TYPE_PLUGIN_OUTPUT_VALUE:
                return "Plug-In Output Value";
            case TYPE_URL_PLUGIN_OUTPUT_VALUE:
                return "URL Plug-In Output Value";

            case TYPE_INPUT_FILE_LINE_TOKEN:
                return "Input File Line Token";
            case TYPE_USER_INPUT_FIELD_VALUE:
                return "User Input Field Value";
        }

        return "???";
    }


    public abstract JsonObject toJsonObject();


    // ---------------------------------------------------------------------------
    // --- METHOD: addAbstractVariableExtractorJsonData ------------------------------------
    // ---------------------------------------------------------------------------
    public void addAbstractVariableExtractorJsonData(JsonObject jsonObject) // called from the specific toJsonObject classes
    {
        // Writes the version and all four base fields, including extractorId, which calcHash
        // leaves out.
        jsonObject.add("productVersion", ProductSettings.PRODUCT_VERSION);
        jsonObject.add("elementId", elementId);
        jsonObject.add("dataSourceType", dataSourceType);
        jsonObject.add("extractorType", extractorType);
        jsonObject.add("extractorId", extractorId);
    }


    public abstract void dumpToStdout();


    public void dumpAbstractVariableExtractorToStdout() {
        System.out.println("elementId = " + this.elementId);
        // Codes print as labels, so the output reads by name rather than number.
        System.out.println("dataSourceType = " + dataSourceTypeToString(dataSourceType));
        System.out.println("extractorType = " + extractorTypeToString(extractorType));
        System.out.println("extractorId = " + this.extractorId);
    }
}

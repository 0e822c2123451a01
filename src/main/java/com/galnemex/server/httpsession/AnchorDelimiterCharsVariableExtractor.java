/*
 * Holds and validates the settings of a TYPE_ANCHOR_DELIMITER_CHARS extractor: an anchor pattern,
 * a set of delimiter characters, a reverse-search flag, a trim flag and a token index. Both
 * constructors and the setters keep three rules: anchorPattern and delimiterChars are non-empty,
 * and extractIndex is at least 0, with HttpSessionInvalidDataException on any breach. The settings
 * feed getHash, toJsonObject and dumpToStdout, each of which adds them after the base fields from
 * AbstractVariableExtractor.
 */
package com.galnemex.server.httpsession;

import com.eclipsesource.json.JsonObject;

public class AnchorDelimiterCharsVariableExtractor extends AbstractVariableExtractor {

    /**
     * Field defaults are placeholders that fail validation; every constructor replaces them or
     * throws.
     */
    private String anchorPattern = "";
    private String delimiterChars = "";
    private boolean searchReverse = false;
    private boolean trimExtractedValues = false;
    private int extractIndex = -1;


    public AnchorDelimiterCharsVariableExtractor(long elementId, int dataSourceType, String anchorPattern, String delimiterChars, boolean searchReverse, boolean trimExtractedValues, int extractIndex) {
        // The type is fixed here; the base constructor validates dataSourceType and generates a
        // new extractorId.
        super(elementId, dataSourceType, AbstractVariableExtractor.TYPE_ANCHOR_DELIMITER_CHARS);

        // Null is checked before emptiness so a null never reaches length().
        if (anchorPattern == null) {
            throw new HttpSessionInvalidDataException("anchorPattern is null");
        }
        if (anchorPattern.length() == 0) {
            throw new HttpSessionInvalidDataException("anchorPattern is empty");
        }

        if (delimiterChars == null) {
            throw new HttpSessionInvalidDataException("delimiterChars is null");
        }
        if (delimiterChars.length() == 0) {
            throw new HttpSessionInvalidDataException("delimiterChars is empty");
        }

        // Zero passes; only negative values are rejected.
        if (extractIndex < 0) {
            throw new HttpSessionInvalidDataException("invalid extractIndex");
        }

        this.anchorPattern = anchorPattern;
        this.delimiterChars = delimiterChars;
        this.searchReverse = searchReverse;
        this.trimExtractedValues = trimExtractedValues;
        this.extractIndex = extractIndex;
    }


    /**
     * Rebuilds an extractor from JSON; elementId, dataSourceType and extractorId come in as
     * arguments rather than from varExtractorObject, and the id is kept as given.
     */
    public AnchorDelimiterCharsVariableExtractor(JsonObject varExtractorObject, long elementId, int dataSourceType, long extractorId) {
        super(elementId, dataSourceType, AbstractVariableExtractor.TYPE_ANCHOR_DELIMITER_CHARS, extractorId);

        // Missing keys fall back to "" or -1, which the checks below reject, so a JSON object
        // lacking anchorPattern, delimiterChars or extractIndex throws; the two flags default to
        // false and need no check.
        this.anchorPattern = varExtractorObject.getString("anchorPattern", "");
        this.delimiterChars = varExtractorObject.getString("delimiterChars", "");
        this.searchReverse = varExtractorObject.getBoolean("searchReverse", false);
        this.trimExtractedValues = varExtractorObject.getBoolean("trimExtractedValues", false);
        this.extractIndex = varExtractorObject.getInt("extractIndex", -1);

        if (this.anchorPattern.length() == 0) {
            throw new HttpSessionInvalidDataException("anchorPattern is empty");
        }
        if (this.delimiterChars.length() == 0) {
            throw new HttpSessionInvalidDataException("delimiterChars is empty");
        }

        // Checked last, after both strings, so a JSON object missing several keys reports
        // anchorPattern first.
        if (this.extractIndex < 0) {
            throw new HttpSessionInvalidDataException("invalid extractIndex");
        }
    }


    @Override
    public AnchorDelimiterCharsVariableExtractor clone() {
        // Goes through the generating constructor, so the copy gets a fresh extractorId, while its
        // hash matches the original because calcHash leaves the id out; the copied settings pass
        // the same validation again.
        return new AnchorDelimiterCharsVariableExtractor(getElementId(), getDataSourceType(),
                new String(this.anchorPattern),
                new String(this.delimiterChars),
                this.searchReverse,
                this.trimExtractedValues,
                this.extractIndex);
    }


    // ---------------------------------------------------------------------------
    // --- METHOD: getHash ------------------------------------
    // ---------------------------------------------------------------------------
    @Override
    public String getHash() {
        // Example: anchorPattern id=, delimiterChars &, searchReverse false, trim true, index 2
        // gives
        // |anchorPattern=id=|delimiterChars=&|searchReverse=false|trimExtractedValues=true|extractIndex=2,
        // appended to the base prefix before hashing; any setter call changes the hash.
        return calcHash("|anchorPattern=" + this.anchorPattern
                + "|delimiterChars=" + this.delimiterChars
                + "|searchReverse=" + this.searchReverse
                + "|trimExtractedValues=" + this.trimExtractedValues
                + "|extractIndex=" + this.extractIndex);
    }


    // ---------------------------------------------------------------------------
    // --- METHOD: getAnchorPattern ------------------------------------
    // ---------------------------------------------------------------------------
    public String getAnchorPattern() {
        return this.anchorPattern;
    }


    // ---------------------------------------------------------------------------
    // --- METHOD: setAnchorPattern ------------------------------------
    // ---------------------------------------------------------------------------
    public void setAnchorPattern(String anchorPattern) {
        // Same null and empty checks as the constructor, so the rule holds after any change; on
        // failure the old value is kept.
        if (anchorPattern == null) {
            throw new HttpSessionInvalidDataException("anchorPattern is null");
        }
        if (anchorPattern.length() == 0) {
            throw new HttpSessionInvalidDataException("anchorPattern is empty");
        }

        this.anchorPattern = anchorPattern;
    }


    // ---------------------------------------------------------------------------
    // --- METHOD: getDelimiterChars ------------------------------------
    // ---------------------------------------------------------------------------
    public String getDelimiterChars() {
        return this.delimiterChars;
    }


    // ---------------------------------------------------------------------------
    // --- METHOD: setDelimiterChars ------------------------------------
    // ---------------------------------------------------------------------------
    public void setDelimiterChars(String delimiterChars) {
        // Rejects null and empty exactly as the constructor does, leaving the old value on
        // failure.
        if (delimiterChars == null) {
            throw new HttpSessionInvalidDataException("delimiterChars is null");
        }
        if (delimiterChars.length() == 0) {
            throw new HttpSessionInvalidDataException("delimiterChars is empty");
        }

        this.delimiterChars = delimiterChars;
    }


    // ---------------------------------------------------------------------------
    // --- METHOD: isSearchReverse ------------------------------------
    // ---------------------------------------------------------------------------
    public boolean isSearchReverse() {
        return this.searchReverse;
    }


    // ---------------------------------------------------------------------------
    // --- METHOD: setSearchReverse ------------------------------------
    // ---------------------------------------------------------------------------
    public void setSearchReverse(boolean searchReverse) {
        // Either boolean value is valid, so no check is needed.
        this.searchReverse = searchReverse;
    }


    // ---------------------------------------------------------------------------
    // --- METHOD: isTrimExtractedValues ------------------------------------
    // ---------------------------------------------------------------------------
    public boolean isTrimExtractedValues() {
        return this.trimExtractedValues;
    }


    // ---------------------------------------------------------------------------
    // --- METHOD: setTrimExtractedValues ------------------------------------
    // ---------------------------------------------------------------------------
    public void setTrimExtractedValues(boolean trimExtractedValues) {
        this.trimExtractedValues = trimExtractedValues;
    }


    // ---------------------------------------------------------------------------
    // --- METHOD: getExtractIndex ------------------------------------
    // ---------------------------------------------------------------------------
    public int getExtractIndex() {
        return this.extractIndex;
    }


    // ---------------------------------------------------------------------------
    // --- METHOD: setExtractIndex ------------------------------------
    // ---------------------------------------------------------------------------
    public void setExtractIndex(int extractIndex) {
        // Negative indexes are rejected and the old value kept; any index from 0 up is accepted.
        if (extractIndex < 0) {
            throw new HttpSessionInvalidDataException("invalid extractIndex");
        }

        this.extractIndex = extractIndex;
    }


    @Override
    public JsonObject toJsonObject() {
        // Base fields come first via the base helper, then the five settings under the same keys
        // the JSON constructor reads, so the result can be read back when the caller also supplies
        // the id and the two codes.
        JsonObject jsonObject = new JsonObject();
        addAbstractVariableExtractorJsonData(jsonObject);

        jsonObject.add("anchorPattern", this.anchorPattern);
        jsonObject.add("delimiterChars", this.delimiterChars);
        jsonObject.add("searchReverse", this.searchReverse);
        jsonObject.add("trimExtractedValues", this.trimExtractedValues);
        jsonObject.add("extractIndex", this.extractIndex);

        return jsonObject;
    }


    @Override
    public void dumpToStdout() {
        // Output is framed by start and end banners carrying the runtime class name, with base
        // fields printed before the settings.
        System.out.println("--- vvv --- " + getClass().getSimpleName() + "--- vvv ---");

        dumpAbstractVariableExtractorToStdout();
        System.out.println("anchorPattern = " + this.anchorPattern);
        System.out.println("delimiterChars = " + this.delimiterChars);
        System.out.println("searchReverse = " + this.searchReverse);
        System.out.println("trimExtractedValues = " + this.trimExtractedValues);
        System.out.println("extractIndex = " + this.extractIndex);

        System.out.println("--- ^^^ --- " + getClass().getSimpleName() + "--- ^^^ ---");
    }
}

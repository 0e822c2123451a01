/*
 * Describes extracting one token of the current input file line by position, and holds only the
 * non-negative tokenIndex. The class validates, copies, hashes, serializes and prints that index,
 * and does no file reading itself.
 */
package com.galnemex.server.httpsession;

import com.eclipsesource.json.JsonObject;

/**
 * Extracts one token of the current input file line.
 * The plain constructor always uses dataSourceType 3; the JSON constructor takes it from the caller.
 */
public class InputFileLineTokenVariableExtractor extends AbstractVariableExtractor {

    private final int tokenIndex;

    /**
     * Index 0 and above pass; -1 throws the unchecked HttpSessionInvalidDataException.
     */
    public InputFileLineTokenVariableExtractor( long elementId, int tokenIndex ) {
        super( elementId, SOURCE_INPUT_FILE, TYPE_INPUT_FILE_LINE_TOKEN );
        if ( tokenIndex < 0 ) {
            throw new HttpSessionInvalidDataException( "Invalid tokenIndex" );
        }
        this.tokenIndex = tokenIndex;
    }

    public InputFileLineTokenVariableExtractor( JsonObject varExtractorObject, long elementId, int dataSourceType, long extractorId ) {
        super( elementId, dataSourceType, TYPE_INPUT_FILE_LINE_TOKEN, extractorId );
        // Missing keys read as "", -1 or false; the checks below reject the first two.
        this.tokenIndex = varExtractorObject.getInt( "tokenIndex", -1 );
        if ( tokenIndex < 0 ) {
            throw new HttpSessionInvalidDataException( "Invalid tokenIndex" );
        }
    }

    @Override
    public InputFileLineTokenVariableExtractor clone() {
        // The copy goes through the plain constructor, so it gets that constructor's data source
        // and is given no extractorId.
        return new InputFileLineTokenVariableExtractor( this.getElementId(), this.tokenIndex );
    }

    @Override
    public String getHash() {
        // For tokenIndex 2 this passes "|tokenIndex=2" to calcHash, so extractors with the same
        // index give the same input.
        return calcHash( "|tokenIndex=" + tokenIndex );
    }

    @Override
    public JsonObject toJsonObject() {
        JsonObject jsonObject = new JsonObject();
        addAbstractVariableExtractorJsonData( jsonObject );
        jsonObject.add( "tokenIndex", this.tokenIndex );
        return jsonObject;
    }

    @Override
    public void dumpToStdout() {
        System.out.println( "--- vvv --- " + this.getClass().getSimpleName() + "--- vvv ---" );
        dumpAbstractVariableExtractorToStdout();
        System.out.println( "tokenIndex = " + this.tokenIndex );
        System.out.println( "--- ^^^ --- " + this.getClass().getSimpleName() + "--- ^^^ ---" );
    }
}

package com.galnemex.server.httpsession;

import com.eclipsesource.json.JsonObject;

/**
 * Assigns a variable to one value (column) of the output file line.
 * The plain constructor always uses assignToType 3; the JSON constructor takes it from the caller.
 */
public class OutputFileValueVariableAssigner extends AbstractVariableAssigner {

    private final int valueIndex;

    public OutputFileValueVariableAssigner( long elementId, int valueIndex ) {
        super( elementId, ASSIGN_TO_OUTPUT_FILE, TYPE_OUTPUT_FILE_VALUE );
        if ( valueIndex < 0 ) {
            throw new HttpSessionInvalidDataException( "Invalid valueIndex" );
        }
        this.valueIndex = valueIndex;
    }

    public OutputFileValueVariableAssigner( JsonObject varAssignerObject, long elementId, int assignToType, long assignerId ) {
        super( elementId, assignToType, TYPE_OUTPUT_FILE_VALUE, assignerId );
        // Missing keys read as "", -1 or false; the checks below reject the first two.
        this.valueIndex = varAssignerObject.getInt( "valueIndex", -1 );
        if ( valueIndex < 0 ) {
            throw new HttpSessionInvalidDataException( "Invalid valueIndex" );
        }
    }

    @Override
    public OutputFileValueVariableAssigner clone() {
        return new OutputFileValueVariableAssigner( this.getElementId(), this.valueIndex );
    }

    @Override
    public String getHash() {
        return calcHash( "|valueIndex=" + valueIndex );
    }

    @Override
    public JsonObject toJsonObject() {
        JsonObject jsonObject = new JsonObject();
        addAbstractVariableAssignerJsonData( jsonObject );
        jsonObject.add( "valueIndex", this.valueIndex );
        return jsonObject;
    }

    @Override
    public void dumpToStdout() {
        System.out.println( "--- vvv --- " + this.getClass().getSimpleName() + "--- vvv ---" );
        dumpAbstractVariableAssignerToStdout();
        System.out.println( "valueIndex = " + this.valueIndex );
        System.out.println( "--- ^^^ --- " + this.getClass().getSimpleName() + "--- ^^^ ---" );
    }
}

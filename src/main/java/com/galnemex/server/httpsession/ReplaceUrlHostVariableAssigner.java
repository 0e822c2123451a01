package com.galnemex.server.httpsession;

import com.eclipsesource.json.JsonObject;

/**
 * Assigns a variable to the host of the URL. It has no data of its own.
 * The plain constructor always uses assignToType 0; the JSON constructor takes it from the caller.
 */
public class ReplaceUrlHostVariableAssigner extends AbstractVariableAssigner {

    public ReplaceUrlHostVariableAssigner( long elementId ) {
        super( elementId, ASSIGN_TO_URL, TYPE_REPLACE_URL_HOST );
    }

    public ReplaceUrlHostVariableAssigner( JsonObject varAssignerObject, long elementId, int assignToType, long assignerId ) {
        super( elementId, assignToType, TYPE_REPLACE_URL_HOST, assignerId );
    }

    @Override
    public ReplaceUrlHostVariableAssigner clone() {
        return new ReplaceUrlHostVariableAssigner( this.getElementId() );
    }

    @Override
    public String getHash() {
        return calcHash( "" );
    }

    @Override
    public JsonObject toJsonObject() {
        JsonObject jsonObject = new JsonObject();
        addAbstractVariableAssignerJsonData( jsonObject );
        return jsonObject;
    }

    @Override
    public void dumpToStdout() {
        System.out.println( "--- vvv --- " + this.getClass().getSimpleName() + "--- vvv ---" );
        dumpAbstractVariableAssignerToStdout();
        System.out.println( "--- ^^^ --- " + this.getClass().getSimpleName() + "--- ^^^ ---" );
    }
}

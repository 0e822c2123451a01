package com.galnemex.server.httpsession;

import com.eclipsesource.json.JsonObject;

/**
 * Assigns a variable to the whole path of the URL. It has no data of its own.
 * The plain constructor always uses assignToType 0; the JSON constructor takes it from the caller.
 */
public class ReplaceUrlPathVariableAssigner extends AbstractVariableAssigner {

    public ReplaceUrlPathVariableAssigner( long elementId ) {
        super( elementId, ASSIGN_TO_URL, TYPE_REPLACE_URL_PATH );
    }

    public ReplaceUrlPathVariableAssigner( JsonObject varAssignerObject, long elementId, int assignToType, long assignerId ) {
        super( elementId, assignToType, TYPE_REPLACE_URL_PATH, assignerId );
    }

    @Override
    public ReplaceUrlPathVariableAssigner clone() {
        return new ReplaceUrlPathVariableAssigner( this.getElementId() );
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

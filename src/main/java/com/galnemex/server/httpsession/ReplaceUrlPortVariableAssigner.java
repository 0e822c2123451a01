package com.galnemex.server.httpsession;

import com.eclipsesource.json.JsonObject;

/**
 * Assigns a variable to the port of the URL. It has no data of its own.
 * The plain constructor always uses assignToType 0; the JSON constructor takes it from the caller.
 */
public class ReplaceUrlPortVariableAssigner extends AbstractVariableAssigner {

    public ReplaceUrlPortVariableAssigner( long elementId ) {
        super( elementId, ASSIGN_TO_URL, TYPE_REPLACE_URL_PORT );
    }

    public ReplaceUrlPortVariableAssigner( JsonObject varAssignerObject, long elementId, int assignToType, long assignerId ) {
        super( elementId, assignToType, TYPE_REPLACE_URL_PORT, assignerId );
    }

    @Override
    public ReplaceUrlPortVariableAssigner clone() {
        return new ReplaceUrlPortVariableAssigner( this.getElementId() );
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

package com.galnemex.server.httpsession;

import com.eclipsesource.json.JsonObject;

/**
 * Assigns a variable to the value of one named URL query parameter. The name must be non-empty.
 * The plain constructor always uses assignToType 0; the JSON constructor takes it from the caller.
 */
public class ReplaceUrlQueryParameterValueVariableAssigner extends AbstractVariableAssigner {

    private final String queryParameterName;

    public ReplaceUrlQueryParameterValueVariableAssigner( long elementId, String queryParameterName ) {
        super( elementId, ASSIGN_TO_URL, TYPE_REPLACE_URL_QUERY_PARAMETER_VALUE );
        if ( queryParameterName == null || queryParameterName.length() == 0 ) {
            throw new HttpSessionInvalidDataException( "queryParameterName is empty" );
        }
        this.queryParameterName = queryParameterName;
    }

    public ReplaceUrlQueryParameterValueVariableAssigner( JsonObject varAssignerObject, long elementId, int assignToType, long assignerId ) {
        super( elementId, assignToType, TYPE_REPLACE_URL_QUERY_PARAMETER_VALUE, assignerId );
        // Missing keys read as "", -1 or false; the checks below reject the first two.
        this.queryParameterName = varAssignerObject.getString( "queryParameterName", "" );
        if ( queryParameterName == null || queryParameterName.length() == 0 ) {
            throw new HttpSessionInvalidDataException( "queryParameterName is empty" );
        }
    }

    @Override
    public ReplaceUrlQueryParameterValueVariableAssigner clone() {
        return new ReplaceUrlQueryParameterValueVariableAssigner( this.getElementId(), this.queryParameterName );
    }

    @Override
    public String getHash() {
        return calcHash( "|queryParameterName=" + queryParameterName );
    }

    @Override
    public JsonObject toJsonObject() {
        JsonObject jsonObject = new JsonObject();
        addAbstractVariableAssignerJsonData( jsonObject );
        jsonObject.add( "queryParameterName", this.queryParameterName );
        return jsonObject;
    }

    @Override
    public void dumpToStdout() {
        System.out.println( "--- vvv --- " + this.getClass().getSimpleName() + "--- vvv ---" );
        dumpAbstractVariableAssignerToStdout();
        System.out.println( "queryParameterName = " + this.queryParameterName );
        System.out.println( "--- ^^^ --- " + this.getClass().getSimpleName() + "--- ^^^ ---" );
    }
}

/*
 * Describes a variable assigner that replaces the value of one named HTTP header field. The
 * constructors and the setter all reject a null or empty name. The JSON constructor reads the same
 * "httpHeaderFieldName" key that toJsonObject writes after the base assigner data. getHash covers
 * only the field name.
 */
package com.galnemex.server.httpsession;

import com.eclipsesource.json.JsonObject;

public class ReplaceHttpHeaderFieldValueVariableAssigner extends AbstractVariableAssigner {

    private String httpHeaderFieldName;

    /**
     * Always targets ASSIGN_TO_HTTP_REQUEST_HEADER. The null check comes before the length check,
     * so a null name gets its own message instead of failing on length().
     */
    public ReplaceHttpHeaderFieldValueVariableAssigner( long elementId, String httpHeaderFieldName ) {
        super( elementId, ASSIGN_TO_HTTP_REQUEST_HEADER, TYPE_REPLACE_HTTP_HEADER_FIELD_VALUE );
        this.httpHeaderFieldName = "";

        if ( httpHeaderFieldName == null ) {
            throw new HttpSessionInvalidDataException( "httpHeaderFieldName is null" );
        }
        if ( httpHeaderFieldName.length() == 0 ) {
            throw new HttpSessionInvalidDataException( "httpHeaderFieldName is empty" );
        }
        this.httpHeaderFieldName = httpHeaderFieldName;
    }
    /**
     * Takes the assign target and the assigner id from the caller rather than fixing them. A
     * missing key reads as "" and is rejected as empty.
     */
    public ReplaceHttpHeaderFieldValueVariableAssigner( JsonObject varAssignerObject, long elementId, int assignToType, long assignerId ) {
        super( elementId, assignToType, TYPE_REPLACE_HTTP_HEADER_FIELD_VALUE, assignerId );
        this.httpHeaderFieldName = "";

        this.httpHeaderFieldName = varAssignerObject.getString( "httpHeaderFieldName", "" );

        if ( httpHeaderFieldName == null ) {
            throw new HttpSessionInvalidDataException( "httpHeaderFieldName is null" );
        }
        if ( httpHeaderFieldName.length() == 0 ) {
            throw new HttpSessionInvalidDataException( "httpHeaderFieldName is empty" );
        }
    }

    @Override
    public ReplaceHttpHeaderFieldValueVariableAssigner clone() {
        // The copy goes through the first constructor, so its target is
        // ASSIGN_TO_HTTP_REQUEST_HEADER whatever assignToType this instance was loaded with.
        return new ReplaceHttpHeaderFieldValueVariableAssigner( this.getElementId(), new String(httpHeaderFieldName) );
    }

    @Override
    public String getHash() {
        StringBuilder stringBuilder = new StringBuilder();
        // Example: the header name Cookie is hashed from the string "|httpHeaderFieldName=Cookie".
        stringBuilder.append( "|httpHeaderFieldName=" ); stringBuilder.append( httpHeaderFieldName );
        return ( calcHash( stringBuilder.toString() ) );
    }

    public String getHttpHeaderFieldName() {
        return httpHeaderFieldName;
    }
    public void setHttpHeaderFieldName( String httpHeaderFieldName ) {
        if ( httpHeaderFieldName == null ) {
            throw new HttpSessionInvalidDataException( "httpHeaderFieldName is null" );
        }
        if ( httpHeaderFieldName.length() == 0 ) {
            throw new HttpSessionInvalidDataException( "httpHeaderFieldName is empty" );
        }
        this.httpHeaderFieldName = httpHeaderFieldName;
    }

    @Override
    public JsonObject toJsonObject() {
        JsonObject jsonObject = new JsonObject();
        addAbstractVariableAssignerJsonData( jsonObject );
        jsonObject.add( "httpHeaderFieldName", httpHeaderFieldName );

        return ( jsonObject );
    }

    @Override
    public void dumpToStdout() {
        System.out.println( "--- vvv --- " + this.getClass().getSimpleName() + "--- vvv ---" );
        dumpAbstractVariableAssignerToStdout();
        System.out.println( "httpHeaderFieldName = " + httpHeaderFieldName );
        System.out.println( "--- ^^^ --- " + this.getClass().getSimpleName() + "--- ^^^ ---" );
    }
}

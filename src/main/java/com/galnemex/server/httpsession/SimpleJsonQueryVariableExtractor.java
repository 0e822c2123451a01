/*
 * Describes a variable extractor that takes its value by running a simple JSON query string
 * against a data source. The source type is supplied by the caller. Both constructors and the
 * setter require a non-empty query. toJsonObject writes the "extractQuery" key that the JSON
 * constructor reads, and getHash covers only the query.
 */
package com.galnemex.server.httpsession;

import com.eclipsesource.json.JsonObject;

public class SimpleJsonQueryVariableExtractor extends AbstractVariableExtractor {

    private String extractQuery;

    /**
     * Takes the data source type from the caller rather than fixing it, unlike extractors tied to
     * one source.
     */
    public SimpleJsonQueryVariableExtractor( long elementId, int dataSourceType, String extractQuery ) {
        super( elementId, dataSourceType, TYPE_SIMPLE_JSON_QUERY );
        this.extractQuery = "";

        if ( extractQuery == null ) {
            throw new HttpSessionInvalidDataException( "extractQuery is null" );
        }
        if ( extractQuery.length() == 0 ) {
            throw new HttpSessionInvalidDataException( "extractQuery is empty" );
        }
        this.extractQuery = extractQuery;
    }
    public SimpleJsonQueryVariableExtractor( JsonObject varExtractorObject, long elementId, int dataSourceType, long extractorId ) {
        super( elementId, dataSourceType, TYPE_SIMPLE_JSON_QUERY, extractorId );
        this.extractQuery = "";

        // A missing key becomes "", which the emptiness check below rejects.
        this.extractQuery = varExtractorObject.getString( "extractQuery", "" );

        if ( extractQuery.length() == 0 ) {
            throw new HttpSessionInvalidDataException( "extractQuery is empty" );
        }
    }

    @Override
    public SimpleJsonQueryVariableExtractor clone() {
        // The copy keeps the data source type and the query by going through the validating
        // constructor.
        return new SimpleJsonQueryVariableExtractor( this.getElementId(), this.getDataSourceType(), new String(extractQuery) );
    }

    @Override
    public String getHash() {
        StringBuilder stringBuilder = new StringBuilder();
        // Example: the query "user.id" is hashed from the string "|extractQuery=user.id".
        stringBuilder.append( "|extractQuery=" ); stringBuilder.append( extractQuery );
        return ( calcHash( stringBuilder.toString() ) );
    }

    public String getExtractQuery() {
        return extractQuery;
    }
    public void setExtractQuery( String extractQuery ) {
        if ( extractQuery == null ) {
            throw new HttpSessionInvalidDataException( "extractQuery is null" );
        }
        if ( extractQuery.length() == 0 ) {
            throw new HttpSessionInvalidDataException( "extractQuery is empty" );
        }
        this.extractQuery = extractQuery;
    }

    @Override
    public JsonObject toJsonObject() {
        JsonObject jsonObject = new JsonObject();
        addAbstractVariableExtractorJsonData( jsonObject );
        jsonObject.add( "extractQuery", this.extractQuery );

        return ( jsonObject );
    }

    @Override
    public void dumpToStdout() {
        System.out.println( "--- vvv --- " + this.getClass().getSimpleName() + "--- vvv ---" );
        dumpAbstractVariableExtractorToStdout();
        System.out.println( "extractQuery = " + extractQuery );
        System.out.println( "--- ^^^ --- " + this.getClass().getSimpleName() + "--- ^^^ ---" );
    }
}

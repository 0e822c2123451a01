package com.galnemex.server.httpsession;

import com.eclipsesource.json.JsonObject;

/**
 * Extracts the HTTP status code of the response. It has no data of its own.
 * The plain constructor always uses dataSourceType 1; the JSON constructor takes it from the caller.
 */
public class HttpStatusCodeVariableExtractor extends AbstractVariableExtractor {

    public HttpStatusCodeVariableExtractor( long elementId ) {
        super( elementId, SOURCE_HTTP_RESPONSE_HEADER, TYPE_HTTP_STATUS_CODE );
    }

    public HttpStatusCodeVariableExtractor( JsonObject varExtractorObject, long elementId, int dataSourceType, long extractorId ) {
        super( elementId, dataSourceType, TYPE_HTTP_STATUS_CODE, extractorId );
    }

    @Override
    public HttpStatusCodeVariableExtractor clone() {
        return new HttpStatusCodeVariableExtractor( this.getElementId() );
    }

    @Override
    public String getHash() {
        return calcHash( "" );
    }

    @Override
    public JsonObject toJsonObject() {
        JsonObject jsonObject = new JsonObject();
        addAbstractVariableExtractorJsonData( jsonObject );
        return jsonObject;
    }

    @Override
    public void dumpToStdout() {
        System.out.println( "--- vvv --- " + this.getClass().getSimpleName() + "--- vvv ---" );
        dumpAbstractVariableExtractorToStdout();
        System.out.println( "--- ^^^ --- " + this.getClass().getSimpleName() + "--- ^^^ ---" );
    }
}

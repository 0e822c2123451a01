/*
 * Stores one non-empty query string together with the base assigner data and passes it through
 * clone, hash, JSON and the stdout dump; both constructors apply the same emptiness check.
 */
package com.galnemex.server.httpsession;

import com.eclipsesource.json.JsonObject;

/**
 * Assigns a variable to the value a simple JSON query selects. The query must be non-empty.
 */
public class SimpleJsonQueryVariableAssigner extends AbstractVariableAssigner {

    private final String assignQuery;

    /**
     * Unlike the assigners that fix their target, this one takes assignToType from the caller in
     * both constructors.
     */
    public SimpleJsonQueryVariableAssigner( long elementId, int assignToType, String assignQuery ) {
        super( elementId, assignToType, TYPE_SIMPLE_JSON_QUERY );
        if ( assignQuery == null || assignQuery.length() == 0 ) {
            throw new HttpSessionInvalidDataException( "assignQuery is empty" );
        }
        this.assignQuery = assignQuery;
    }

    public SimpleJsonQueryVariableAssigner( JsonObject varAssignerObject, long elementId, int assignToType, long assignerId ) {
        super( elementId, assignToType, TYPE_SIMPLE_JSON_QUERY, assignerId );
        // Missing keys read as "", -1 or false; the checks below reject the first two.
        this.assignQuery = varAssignerObject.getString( "assignQuery", "" );
        if ( assignQuery == null || assignQuery.length() == 0 ) {
            throw new HttpSessionInvalidDataException( "assignQuery is empty" );
        }
    }

    @Override
    public SimpleJsonQueryVariableAssigner clone() {
        // The copy keeps the element id, assignToType and query, but no assignerId is passed to
        // the plain constructor.
        return new SimpleJsonQueryVariableAssigner( this.getElementId(), this.getAssignToType(), this.assignQuery );
    }

    @Override
    public String getHash() {
        // A query "a.b" adds "|assignQuery=a.b" to the text hashed by calcHash.
        return calcHash( "|assignQuery=" + assignQuery );
    }

    @Override
    public JsonObject toJsonObject() {
        JsonObject jsonObject = new JsonObject();
        addAbstractVariableAssignerJsonData( jsonObject );
        // Written under the same key the JSON constructor reads.
        jsonObject.add( "assignQuery", this.assignQuery );
        return jsonObject;
    }

    @Override
    public void dumpToStdout() {
        System.out.println( "--- vvv --- " + this.getClass().getSimpleName() + "--- vvv ---" );
        dumpAbstractVariableAssignerToStdout();
        System.out.println( "assignQuery = " + this.assignQuery );
        System.out.println( "--- ^^^ --- " + this.getClass().getSimpleName() + "--- ^^^ ---" );
    }
}

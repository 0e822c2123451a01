/*
 * Describes a rule that assigns a variable from a token found by three text patterns, but does not
 * run the search itself. It validates the patterns, copies itself, writes itself to JSON, builds a
 * hash string from its settings and prints them. The plain constructor leaves the assigner id to
 * the base class. The JSON constructor passes the stored assignerId through, so a saved assigner
 * keeps its id when reloaded.
 */
package com.galnemex.server.httpsession;

import com.eclipsesource.json.JsonObject;

/**
 * Assigns a variable to the token between leftSidePattern and rightSidePattern found next to
 * anchorPattern (searched from the end when searchReverse is set). All three patterns must be
 * non-empty.
 */
public class AnchorLeftRightPatternVariableAssigner extends AbstractVariableAssigner {

    private final String anchorPattern;
    private final String leftSidePattern;
    private final String rightSidePattern;
    private final boolean searchReverse;
    private final boolean escapeValue;

    /**
     * Throws the unchecked HttpSessionInvalidDataException for a null or empty pattern. The
     * patterns are checked in the order anchor, left, right, so the first failing one names the
     * error. searchReverse and escapeValue accept either value.
     */
    public AnchorLeftRightPatternVariableAssigner( long elementId, int assignToType, String anchorPattern, String leftSidePattern, String rightSidePattern, boolean searchReverse, boolean escapeValue ) {
        super( elementId, assignToType, TYPE_ANCHOR_LEFT_RIGHT_TOKEN );
        if ( anchorPattern == null || anchorPattern.length() == 0 ) {
            throw new HttpSessionInvalidDataException( "anchorPattern is empty" );
        }
        if ( leftSidePattern == null || leftSidePattern.length() == 0 ) {
            throw new HttpSessionInvalidDataException( "leftSidePattern is empty" );
        }
        if ( rightSidePattern == null || rightSidePattern.length() == 0 ) {
            throw new HttpSessionInvalidDataException( "rightSidePattern is empty" );
        }
        this.anchorPattern = anchorPattern;
        this.leftSidePattern = leftSidePattern;
        this.rightSidePattern = rightSidePattern;
        this.searchReverse = searchReverse;
        this.escapeValue = escapeValue;
    }

    public AnchorLeftRightPatternVariableAssigner( JsonObject varAssignerObject, long elementId, int assignToType, long assignerId ) {
        super( elementId, assignToType, TYPE_ANCHOR_LEFT_RIGHT_TOKEN, assignerId );
        // Missing keys read as "", -1 or false; the checks below reject the first two.
        this.anchorPattern = varAssignerObject.getString( "anchorPattern", "" );
        this.leftSidePattern = varAssignerObject.getString( "leftSidePattern", "" );
        this.rightSidePattern = varAssignerObject.getString( "rightSidePattern", "" );
        this.searchReverse = varAssignerObject.getBoolean( "searchReverse", false );
        this.escapeValue = varAssignerObject.getBoolean( "escapeValue", false );
        // The fields are final, so they are assigned from JSON first and checked afterwards. A
        // record that lacks all three patterns reports "anchorPattern is empty", because that
        // check comes first.
        if ( anchorPattern == null || anchorPattern.length() == 0 ) {
            throw new HttpSessionInvalidDataException( "anchorPattern is empty" );
        }
        if ( leftSidePattern == null || leftSidePattern.length() == 0 ) {
            throw new HttpSessionInvalidDataException( "leftSidePattern is empty" );
        }
        if ( rightSidePattern == null || rightSidePattern.length() == 0 ) {
            throw new HttpSessionInvalidDataException( "rightSidePattern is empty" );
        }
    }

    @Override
    public AnchorLeftRightPatternVariableAssigner clone() {
        // The copy goes through the validating constructor with the same element id, assign-to
        // type and settings. No assignerId is passed, so the copy's assigner id is whatever the
        // base class gives a new assigner.
        return new AnchorLeftRightPatternVariableAssigner( this.getElementId(), this.getAssignToType(), this.anchorPattern, this.leftSidePattern, this.rightSidePattern, this.searchReverse, this.escapeValue );
    }

    @Override
    public String getHash() {
        // Each setting appears as "|name=value", for example
        // "|anchorPattern=x|leftSidePattern=a|rightSidePattern=b|searchReverse=false|escapeValue=true".
        // Assigners with equal settings therefore feed calcHash the same string.
        return calcHash( "|anchorPattern=" + anchorPattern + "|leftSidePattern=" + leftSidePattern + "|rightSidePattern=" + rightSidePattern + "|searchReverse=" + searchReverse + "|escapeValue=" + escapeValue );
    }

    @Override
    public JsonObject toJsonObject() {
        JsonObject jsonObject = new JsonObject();
        // The base data is written first, then the five keys under the same names the JSON
        // constructor reads, so this output reloads through that constructor.
        addAbstractVariableAssignerJsonData( jsonObject );
        jsonObject.add( "anchorPattern", this.anchorPattern );
        jsonObject.add( "leftSidePattern", this.leftSidePattern );
        jsonObject.add( "rightSidePattern", this.rightSidePattern );
        jsonObject.add( "searchReverse", this.searchReverse );
        jsonObject.add( "escapeValue", this.escapeValue );
        return jsonObject;
    }

    @Override
    public void dumpToStdout() {
        System.out.println( "--- vvv --- " + this.getClass().getSimpleName() + "--- vvv ---" );
        dumpAbstractVariableAssignerToStdout();
        System.out.println( "anchorPattern = " + this.anchorPattern );
        System.out.println( "leftSidePattern = " + this.leftSidePattern );
        System.out.println( "rightSidePattern = " + this.rightSidePattern );
        System.out.println( "searchReverse = " + this.searchReverse );
        System.out.println( "escapeValue = " + this.escapeValue );
        System.out.println( "--- ^^^ --- " + this.getClass().getSimpleName() + "--- ^^^ ---" );
    }
}

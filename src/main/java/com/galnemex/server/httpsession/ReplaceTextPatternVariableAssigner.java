/*
 * Describes a variable assigner that writes a value in place of a text pattern, with three
 * settings: the text, which must not be empty, a position, and a flag for escaping the value. The
 * explicit constructor, the JSON constructor and the setters share the same checks. The JSON
 * constructor reads the keys that toJsonObject writes after the base assigner data. getHash
 * combines all three settings.
 */
package com.galnemex.server.httpsession;

import com.eclipsesource.json.JsonObject;

public class ReplaceTextPatternVariableAssigner extends AbstractVariableAssigner {

    /**
     * The only negative value replacePosition accepts. The JSON constructor also falls back to it
     * when the key is absent.
     */
    public static int REPLACE_POSITION_ALL = -1;

    private String replaceText;
    private int replacePosition;
    /**
     * Defaults to false when the JSON has no "escapeValue" key. No check applies to it.
     */
    private boolean escapeValue;

    public ReplaceTextPatternVariableAssigner( long elementId,
                                               int assignToType,
                                               String replaceText,
                                               int replacePosition,
                                               boolean escapeValue ) {
        super( elementId, assignToType, TYPE_REPLACE_TEXT_PATTERN );
        this.replaceText = "";
        this.replacePosition = -1;

        if ( replaceText == null ) {
            throw new HttpSessionInvalidDataException( "replaceText is null" );
        }
        if ( replaceText.length() == 0 ) {
            throw new HttpSessionInvalidDataException( "replaceText is empty" );
        }
        // Accepted positions are -1 or any value from 1 upward. For example, -2 and 0 throw, while
        // -1 and 3 pass.
        if ( replacePosition < -1 ||
             replacePosition == 0 ) {
            throw new HttpSessionInvalidDataException( "Invalid value of replacePosition" );
        }

        this.replaceText = replaceText;
        this.replacePosition = replacePosition;
        this.escapeValue = escapeValue;
    }
    /**
     * The assign target and the assigner id come from the caller. Absent keys yield "", -1 and
     * false, so only a missing or empty replaceText stops loading.
     */
    public ReplaceTextPatternVariableAssigner( JsonObject varAssignerObject, long elementId, int assignToType, long assignerId ) {
        super( elementId, assignToType, TYPE_REPLACE_TEXT_PATTERN, assignerId );
        this.replaceText = "";
        this.replacePosition = -1;

        this.replaceText = varAssignerObject.getString( "replaceText", "" );
        this.replacePosition = varAssignerObject.getInt( "replacePosition", -1 );
        this.escapeValue = varAssignerObject.getBoolean( "escapeValue", false );

        if ( replaceText.length() == 0 ) {
            throw new HttpSessionInvalidDataException( "replaceText is empty" );
        }
        if ( replacePosition < -1 ||
             replacePosition == 0 ) {
            throw new HttpSessionInvalidDataException( "Invalid value of replacePosition" );
        }
    }

    @Override
    public ReplaceTextPatternVariableAssigner clone() {
        // The copy keeps the assign target, text, position and escape flag by passing them through
        // the validating constructor.
        return new ReplaceTextPatternVariableAssigner( this.getElementId(), this.getAssignToType(),
                new String(replaceText), replacePosition, escapeValue );
    }

    @Override
    public String getHash() {
        StringBuilder stringBuilder = new StringBuilder();
        // Example: text "${id}", position -1 and escaping on give
        // "|replaceText=${id}|replacePosition=-1|escapeValue=true" before calcHash.
        stringBuilder.append( "|replaceText=" ); stringBuilder.append( replaceText );
        stringBuilder.append( "|replacePosition=" ); stringBuilder.append( replacePosition );
        stringBuilder.append( "|escapeValue=" ); stringBuilder.append( escapeValue );
        return ( calcHash( stringBuilder.toString() ) );
    }

    public String getReplaceText() {
        return replaceText;
    }
    public void setReplaceText( String replaceText ) {
        if ( replaceText == null ) {
            throw new HttpSessionInvalidDataException( "replaceText is null" );
        }
        if ( replaceText.length() == 0 ) {
            throw new HttpSessionInvalidDataException( "replaceText is empty" );
        }

        this.replaceText = replaceText;
    }

    public int getReplacePosition() {
        return replacePosition;
    }
    public void setReplacePosition( int replacePosition ) {
        if ( replacePosition < -1 ||
                replacePosition == 0 ) {
            throw new HttpSessionInvalidDataException( "Invalid value of replacePosition" );
        }

        this.replacePosition = replacePosition;
    }

    public boolean isEscapeValue() {
        return escapeValue;
    }
    /**
     * Any boolean is valid, so unlike the other setters this one has no check.
     */
    public void setEscapeValue( boolean escapeValue ) {
        this.escapeValue = escapeValue;
    }

    @Override
    public JsonObject toJsonObject() {
        JsonObject jsonObject = new JsonObject();
        addAbstractVariableAssignerJsonData( jsonObject );
        jsonObject.add( "replaceText", this.replaceText );
        jsonObject.add( "replacePosition", this.replacePosition );
        jsonObject.add( "escapeValue", this.escapeValue );

        return ( jsonObject );
    }

    @Override
    public void dumpToStdout() {
        System.out.println( "--- vvv --- " + this.getClass().getSimpleName() + "--- vvv ---" );
        dumpAbstractVariableAssignerToStdout();
        System.out.println( "replaceText = " + replaceText );
        System.out.println( "replacePosition = " + replacePosition );
        System.out.println( "escapeValue = " + escapeValue );
        System.out.println( "--- ^^^ --- " + this.getClass().getSimpleName() + "--- ^^^ ---" );
    }
}

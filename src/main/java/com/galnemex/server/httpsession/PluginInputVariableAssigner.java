/*
 * Carries a plugin method name and a non-negative input index on top of the base assigner data.
 * Both constructors apply the same two checks. toJsonObject writes the keys the JSON constructor
 * reads back, so an object survives a round trip through JSON. clone, getHash and dumpToStdout all
 * work from these two fields plus the base class helpers.
 */
package com.galnemex.server.httpsession;

import com.eclipsesource.json.JsonObject;

/**
 * Assigns a variable to one input value of a plugin method. The method names are those of
 * PluginOutputVariableExtractor.
 * The plain constructor always uses assignToType 4; the JSON constructor takes it from the caller.
 */
public class PluginInputVariableAssigner extends AbstractVariableAssigner {

    private final String pluginMethod;
    private final int inputValueIndex;

    public PluginInputVariableAssigner( long elementId, String pluginMethod, int inputValueIndex ) {
        super( elementId, ASSIGN_TO_PLUGIN, TYPE_PLUGIN_INPUT_VALUE );
        if ( !PluginOutputVariableExtractor.VALID_PLUGIN_METHODS_SET.contains( pluginMethod ) ) {
            throw new HttpSessionInvalidDataException( "Invalid pluginMethod" );
        }
        // Zero is a valid index. -1, which is the JSON constructor's default, is rejected along
        // with every other negative value.
        if ( inputValueIndex < 0 ) {
            throw new HttpSessionInvalidDataException( "Invalid inputValueIndex" );
        }
        this.pluginMethod = pluginMethod;
        this.inputValueIndex = inputValueIndex;
    }

    public PluginInputVariableAssigner( JsonObject varAssignerObject, long elementId, int assignToType, long assignerId ) {
        // The base class is built first with the caller's assignToType and assignerId; the two
        // fields are read and checked only afterwards.
        super( elementId, assignToType, TYPE_PLUGIN_INPUT_VALUE, assignerId );
        // Missing keys read as "", -1 or false; the checks below reject the first two.
        this.pluginMethod = varAssignerObject.getString( "pluginMethod", "" );
        this.inputValueIndex = varAssignerObject.getInt( "inputValueIndex", -1 );
        if ( !PluginOutputVariableExtractor.VALID_PLUGIN_METHODS_SET.contains( pluginMethod ) ) {
            throw new HttpSessionInvalidDataException( "Invalid pluginMethod" );
        }
        if ( inputValueIndex < 0 ) {
            throw new HttpSessionInvalidDataException( "Invalid inputValueIndex" );
        }
    }

    @Override
    public PluginInputVariableAssigner clone() {
        // Goes through the plain constructor, so the copy carries ASSIGN_TO_PLUGIN and not this
        // object's assignToType, and no assignerId is passed on.
        return new PluginInputVariableAssigner( this.getElementId(), this.pluginMethod, this.inputValueIndex );
    }

    @Override
    public String getHash() {
        // For method name m and index 2, this class adds "|pluginMethod=m|inputValueIndex=2" to
        // the text given to calcHash, so assigners that differ in either field give it different
        // text.
        return calcHash( "|pluginMethod=" + pluginMethod + "|inputValueIndex=" + inputValueIndex );
    }

    @Override
    public JsonObject toJsonObject() {
        JsonObject jsonObject = new JsonObject();
        addAbstractVariableAssignerJsonData( jsonObject );
        jsonObject.add( "pluginMethod", this.pluginMethod );
        jsonObject.add( "inputValueIndex", this.inputValueIndex );
        return jsonObject;
    }

    @Override
    public void dumpToStdout() {
        System.out.println( "--- vvv --- " + this.getClass().getSimpleName() + "--- vvv ---" );
        dumpAbstractVariableAssignerToStdout();
        System.out.println( "pluginMethod = " + this.pluginMethod );
        System.out.println( "inputValueIndex = " + this.inputValueIndex );
        System.out.println( "--- ^^^ --- " + this.getClass().getSimpleName() + "--- ^^^ ---" );
    }
}

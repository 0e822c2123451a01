/*
 * Identifies one plugin of a URL session element by its id, plus a plugin method name and an input
 * index, on top of the base assigner data. Both constructors apply the same three checks.
 * toJsonObject writes the three keys the JSON constructor reads, and clone, getHash and
 * dumpToStdout use the same fields with the base class helpers.
 */
package com.galnemex.server.httpsession;

import com.eclipsesource.json.JsonObject;

/**
 * Assigns a variable to one input value of a URL session element plugin method. The method
 * names are those of URLSessionElementPluginOutputVariableExtractor.
 * The plain constructor always uses assignToType 5; the JSON constructor takes it from the caller.
 */
public class URLSessionElementPluginInputVariableAssigner extends AbstractVariableAssigner {

    /**
     * -1 marks a missing id and is the only value rejected; any other long, negatives included, is
     * accepted.
     */
    private final long urlSessionElementPluginId;
    private final String pluginMethod;
    private final int inputValueIndex;

    public URLSessionElementPluginInputVariableAssigner( long elementId, long urlSessionElementPluginId, String pluginMethod, int inputValueIndex ) {
        super( elementId, ASSIGN_TO_URL_PLUGIN, TYPE_URL_PLUGIN_INPUT_VALUE );
        // Only the exact value -1 fails, so an id of -2 or 0 passes this check.
        if ( urlSessionElementPluginId == -1 ) {
            throw new HttpSessionInvalidDataException( "Invalid urlSessionElementPluginId" );
        }
        if ( !URLSessionElementPluginOutputVariableExtractor.VALID_PLUGIN_METHODS_SET.contains( pluginMethod ) ) {
            throw new HttpSessionInvalidDataException( "Invalid pluginMethod" );
        }
        // Zero is the lowest valid index.
        if ( inputValueIndex < 0 ) {
            throw new HttpSessionInvalidDataException( "Invalid inputValueIndex" );
        }
        this.urlSessionElementPluginId = urlSessionElementPluginId;
        this.pluginMethod = pluginMethod;
        this.inputValueIndex = inputValueIndex;
    }

    public URLSessionElementPluginInputVariableAssigner( JsonObject varAssignerObject, long elementId, int assignToType, long assignerId ) {
        // The base class is set up first with the caller's assignToType and assignerId. The three
        // fields are read next and checked only after all three are read.
        super( elementId, assignToType, TYPE_URL_PLUGIN_INPUT_VALUE, assignerId );
        // Missing keys read as "", -1 or false; the checks below reject the first two.
        this.urlSessionElementPluginId = varAssignerObject.getLong( "urlSessionElementPluginId", -1 );
        this.pluginMethod = varAssignerObject.getString( "pluginMethod", "" );
        this.inputValueIndex = varAssignerObject.getInt( "inputValueIndex", -1 );
        if ( urlSessionElementPluginId == -1 ) {
            throw new HttpSessionInvalidDataException( "Invalid urlSessionElementPluginId" );
        }
        if ( !URLSessionElementPluginOutputVariableExtractor.VALID_PLUGIN_METHODS_SET.contains( pluginMethod ) ) {
            throw new HttpSessionInvalidDataException( "Invalid pluginMethod" );
        }
        if ( inputValueIndex < 0 ) {
            throw new HttpSessionInvalidDataException( "Invalid inputValueIndex" );
        }
    }

    @Override
    public URLSessionElementPluginInputVariableAssigner clone() {
        // Built through the plain constructor, so the copy carries ASSIGN_TO_URL_PLUGIN instead of
        // this object's assignToType, and no assignerId is passed on.
        return new URLSessionElementPluginInputVariableAssigner( this.getElementId(), this.urlSessionElementPluginId, this.pluginMethod, this.inputValueIndex );
    }

    @Override
    public String getHash() {
        // With plugin id 7, method name m and index 1, the text given to calcHash is
        // "|urlSessionElementPluginId=7|pluginMethod=m|inputValueIndex=1".
        return calcHash( "|urlSessionElementPluginId=" + urlSessionElementPluginId + "|pluginMethod=" + pluginMethod + "|inputValueIndex=" + inputValueIndex );
    }

    @Override
    public JsonObject toJsonObject() {
        JsonObject jsonObject = new JsonObject();
        addAbstractVariableAssignerJsonData( jsonObject );
        jsonObject.add( "urlSessionElementPluginId", this.urlSessionElementPluginId );
        jsonObject.add( "pluginMethod", this.pluginMethod );
        jsonObject.add( "inputValueIndex", this.inputValueIndex );
        return jsonObject;
    }

    @Override
    public void dumpToStdout() {
        System.out.println( "--- vvv --- " + this.getClass().getSimpleName() + "--- vvv ---" );
        dumpAbstractVariableAssignerToStdout();
        System.out.println( "urlSessionElementPluginId = " + this.urlSessionElementPluginId );
        System.out.println( "pluginMethod = " + this.pluginMethod );
        System.out.println( "inputValueIndex = " + this.inputValueIndex );
        System.out.println( "--- ^^^ --- " + this.getClass().getSimpleName() + "--- ^^^ ---" );
    }
}

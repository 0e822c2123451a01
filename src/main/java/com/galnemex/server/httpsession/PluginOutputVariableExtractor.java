/*
 * Describes a session variable whose value comes from a plugin's output: one of three plugin
 * callbacks plus a non-negative index into that callback's output values. An instance is built
 * from explicit arguments or from a stored JSON object. Both constructors and both setters reject
 * a method outside VALID_PLUGIN_METHODS_SET and a negative index. toJsonObject writes the base
 * extractor data and then the two own fields under the keys the JSON constructor reads back.
 * getHash and compareTo are derived from these fields.
 */
package com.galnemex.server.httpsession;

import java.util.Arrays;
import java.util.HashSet;

import com.eclipsesource.json.JsonObject;

public class PluginOutputVariableExtractor extends AbstractVariableExtractor implements Comparable<PluginOutputVariableExtractor> {

    public final static String ON_INITIALIZE_PLUGIN_METHOD = "onInitialize";
    public final static String ON_EXECUTE_PLUGIN_METHOD = "onExecute";
    public final static String ON_DECONSTRUCT_PLUGIN_METHOD = "onDeconstruct";

    /**
     * Lookup set for the checks in both constructors and in setPluginMethod. Matching is exact, so
     * a differently cased name such as "onexecute" is rejected.
     */
    public final static HashSet<String> VALID_PLUGIN_METHODS_SET = new HashSet<>( Arrays.asList(
            PluginOutputVariableExtractor.ON_INITIALIZE_PLUGIN_METHOD,
            PluginOutputVariableExtractor.ON_EXECUTE_PLUGIN_METHOD,
            PluginOutputVariableExtractor.ON_DECONSTRUCT_PLUGIN_METHOD) );

    private String pluginMethod;
    private int outputValueIndex;

    /**
     * Always uses SOURCE_PLUGIN as the data source. Both arguments are validated only after the
     * base constructor has run.
     */
    public PluginOutputVariableExtractor( long elementId,
            String pluginMethod,
            int outputValueIndex ) {
        super( elementId, SOURCE_PLUGIN, TYPE_PLUGIN_OUTPUT_VALUE );
        this.pluginMethod = "";
        this.outputValueIndex = -1;

        if ( !VALID_PLUGIN_METHODS_SET.contains( pluginMethod ) ) {
            throw new HttpSessionInvalidDataException( "Invalid plugin method" );
        }
        if ( outputValueIndex < 0 ) {
            throw new HttpSessionInvalidDataException( "Invalid output value index" );
        }

        this.pluginMethod = pluginMethod;
        this.outputValueIndex = outputValueIndex;
    }
    /**
     * Rebuilds an extractor from stored JSON. Unlike the first constructor, the data source type
     * and the extractor id come from the caller.
     */
    public PluginOutputVariableExtractor( JsonObject varExtractorObject, long elementId, int dataSourceType, long extractorId ) {
        super( elementId, dataSourceType, TYPE_PLUGIN_OUTPUT_VALUE, extractorId );
        this.pluginMethod = "";
        this.outputValueIndex = -1;

        // A missing key falls back to "" or -1. These defaults are exactly the values the checks
        // below reject, so an object lacking either key cannot be loaded.
        this.pluginMethod = varExtractorObject.getString( "pluginMethod", "" );
        this.outputValueIndex = varExtractorObject.getInt( "outputValueIndex", -1 );

        if ( !VALID_PLUGIN_METHODS_SET.contains( pluginMethod ) ) {
            throw new HttpSessionInvalidDataException( "Invalid plugin method" );
        }
        if ( outputValueIndex < 0 ) {
            throw new HttpSessionInvalidDataException( "Invalid output value index" );
        }
    }

    @Override
    public PluginOutputVariableExtractor clone() {
        // The copy is built through the first constructor from the element id, method and index,
        // so its data source is SOURCE_PLUGIN.
        return new PluginOutputVariableExtractor( this.getElementId(), new String(pluginMethod), outputValueIndex );
    }

    @Override
    public String getHash() {
        // Example: method onExecute with index 3 gives
        // "|pluginMethod=onExecute|outputValueIndex=3", which is then passed to calcHash.
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append( "|pluginMethod=" ); stringBuilder.append( pluginMethod );
        stringBuilder.append( "|outputValueIndex=" ); stringBuilder.append( outputValueIndex );
        return ( calcHash( stringBuilder.toString() ) );
    }

    public String getPluginMethod() {
        return pluginMethod;
    }
    public void setPluginMethod( String pluginMethod ) {
        if ( !VALID_PLUGIN_METHODS_SET.contains( pluginMethod ) ) {
            throw new HttpSessionInvalidDataException( "Invalid plugin method" );
        }
        this.pluginMethod = pluginMethod;
    }

    public int getOutputValueIndex() {
        return outputValueIndex;
    }
    public void setOutputValueIndex( int outputValueIndex ) {
        if ( outputValueIndex < 0 ) {
            throw new HttpSessionInvalidDataException( "Invalid output value index" );
        }
        this.outputValueIndex = outputValueIndex;
    }

    @Override
    public JsonObject toJsonObject() {
        JsonObject jsonObject = new JsonObject();
        addAbstractVariableExtractorJsonData( jsonObject );
        jsonObject.add( "pluginMethod", this.pluginMethod );
        jsonObject.add( "outputValueIndex", this.outputValueIndex );

        return ( jsonObject );
    }

    @Override
    public void dumpToStdout() {
        System.out.println( "--- vvv --- " + this.getClass().getSimpleName() + "--- vvv ---" );
        dumpAbstractVariableExtractorToStdout();
        System.out.println( "pluginMethod = " + pluginMethod );
        System.out.println( "outputValueIndex = " + outputValueIndex );
        System.out.println( "--- ^^^ --- " + this.getClass().getSimpleName() + "--- ^^^ ---" );
    }

    /**
     * Orders by output index alone, so index 0 sorts before index 2. Two extractors with the same
     * index but different methods compare as equal (0).
     */
    @Override
    public int compareTo( PluginOutputVariableExtractor otherVariableExtractor ) {
        return ( Integer.compare( this.outputValueIndex, otherVariableExtractor.outputValueIndex ) );
    }
}

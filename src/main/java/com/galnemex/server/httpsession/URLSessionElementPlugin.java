/*
 * Records which plugin file a URL session element uses, identified by project id, testplan id and
 * file name, together with the scope in which the plugin is initialized. These persistent values
 * are checked on construction, written by toJsonObject() and read back by the JSON constructor. A
 * second group of transient fields is filled in later through setters: file existence, hash code,
 * resolved project and testplan names, the bound plugin description, and the loaded class and
 * plugin instance. These transient fields appear only in toJsonObject(true). New instances get a
 * random id, while loaded ones keep the id stored in the JSON.
 */
package com.galnemex.server.httpsession;

import com.galnemex.server.httpsession.plugins.BoundToUrlSessionElementPlugin;
import com.galnemex.server.internal.ProductSettings;
import com.galnemex.server.utils.VerifyBasicInput;
import com.galnemex.tools.javatest.AbstractJavaTestHttpPluginInterface;

import java.util.Random;

import com.eclipsesource.json.JsonObject;

public class URLSessionElementPlugin {

    /**
     * Shared by every instance and seeded once with System.nanoTime when the class is initialized,
     * so all ids created in one run come from a single random sequence.
     */
    private static final Random idGenerator = new Random( System.nanoTime() );

    /**
     * Set once: drawn at random in the first constructor, or read from JSON in the second.
     */
    private final long id;

    private final long pluginFileProjectId;
    private final long pluginFileTestplanId;
    private final String pluginFileName;

    /**
     * Must be a member of BoundToUrlSessionElementPlugin.VALID_SCOPES_SET. Both constructors and
     * setInitializeScope check this.
     */
    private int initializeScope;

    // Transient data - will NOT be stored.
    private boolean pluginFileExists;
    private int pluginFileHashCode;
    private String pluginFileProjectName;
    private String pluginFileTestplanName;
    private boolean boundToUrlSessionElementPluginWellFormed;
    private BoundToUrlSessionElementPlugin boundToUrlSessionElementPlugin;

    private Class pluginClass;
    private AbstractJavaTestHttpPluginInterface abstractJavaTestHttpPluginInstance;

    /**
     * Transient fields start at neutral values (false, -1, empty strings, null) before any check
     * runs. The final fields are assigned only after every check passes.
     */
    public URLSessionElementPlugin( long pluginFileProjectId, long pluginFileTestplanId, String pluginFileName, int initializeScope ) {
        this.initializeScope = -1;

        this.pluginFileExists = false;
        this.pluginFileHashCode = -1;
        this.pluginFileProjectName = "";
        this.pluginFileTestplanName = "";
        this.boundToUrlSessionElementPluginWellFormed = false;
        this.boundToUrlSessionElementPlugin = null;

        this.pluginClass = null;
        this.abstractJavaTestHttpPluginInstance = null;

        // Only -1 is rejected, because the JSON constructor uses -1 for a missing id. Other
        // negative ids pass.
        if ( pluginFileProjectId == -1 ) {
            throw new HttpSessionInvalidDataException( "pluginFileProjectId is -1" );
        }
        if ( pluginFileTestplanId == -1 ) {
            throw new HttpSessionInvalidDataException( "pluginFileTestplanId is -1" );
        }
        if ( !VerifyBasicInput.verifyFileOrDirectoryName( pluginFileName ) ) {
            throw new HttpSessionInvalidDataException( "Illegal pluginFileName" );
        }
        if ( !BoundToUrlSessionElementPlugin.VALID_SCOPES_SET.contains( initializeScope ) ) {
            throw new HttpSessionInvalidDataException( "Invalid initialize scope" );
        }

        // System.nanoTime() is a long, so the addition happens in long and an int near 2147483647
        // plus up to 999 does not wrap. For example, nextInt() of -1234567 with nanoTime ending in
        // 089 gives 1234567 + 89 = 1234656.
        id = Math.abs( idGenerator.nextInt() ) + System.nanoTime() % 1000;

        this.pluginFileProjectId = pluginFileProjectId;
        this.pluginFileTestplanId = pluginFileTestplanId;
        this.pluginFileName = pluginFileName;

        this.initializeScope = initializeScope;
    }
    /**
     * The transient fields are not assigned here, so they keep the Java defaults false, 0 and
     * null, not the -1 and empty strings that the other constructor sets.
     */
    public URLSessionElementPlugin( JsonObject jsonObject ) {
        // The stored product version is read, but its value is discarded.
        jsonObject.getString( "productVersion", "" );

        // A missing id becomes -1 without an error. No random id is drawn, so a loaded element
        // keeps its stored id.
        id = jsonObject.getLong( "id", -1 );
        pluginFileProjectId = jsonObject.getLong( "pluginFileProjectId", -1 );
        pluginFileTestplanId = jsonObject.getLong( "pluginFileTestplanId", -1 );
        pluginFileName = jsonObject.getString( "pluginFileName", "" );
        initializeScope = jsonObject.getInt( "initializeScope", -1 );

        if ( pluginFileProjectId == -1 ) {
            throw new HttpSessionInvalidDataException( "pluginFileProjectId is -1" );
        }
        if ( pluginFileTestplanId == -1 ) {
            throw new HttpSessionInvalidDataException( "pluginFileTestplanId is -1" );
        }
        if ( !VerifyBasicInput.verifyFileOrDirectoryName( pluginFileName ) ) {
            throw new HttpSessionInvalidDataException( "Illegal pluginFileName" );
        }
        if ( !BoundToUrlSessionElementPlugin.VALID_SCOPES_SET.contains( initializeScope ) ) {
            throw new HttpSessionInvalidDataException( "Invalid initialize Scope" );
        }
    }

    @Override
    public URLSessionElementPlugin clone() {
        // The copy goes through the first constructor, so it gets a fresh random id and none of
        // the transient data.
        return new URLSessionElementPlugin( pluginFileProjectId, pluginFileTestplanId, new String(pluginFileName), initializeScope );
    }

    public long getId() {
        return id;
    }

    public long getPluginFileProjectId() {
        return pluginFileProjectId;
    }
    public long getPluginFileTestplanId() {
        return pluginFileTestplanId;
    }
    public String getPluginFileName() {
        return pluginFileName;
    }

    public int getInitializeScope() {
        return initializeScope;
    }
    public void setInitializeScope( int initializeScope ) {
        if ( !BoundToUrlSessionElementPlugin.VALID_SCOPES_SET.contains( initializeScope ) ) {
            throw new HttpSessionInvalidDataException( "Invalid initialize scope" );
        }
        this.initializeScope = initializeScope;
    }

    // Transient data - will NOT be stored.
    public boolean isTransientPluginFileExists() {
        return pluginFileExists;
    }
    public void setTransientPluginFileExists( boolean pluginFileExists ) {
        this.pluginFileExists = pluginFileExists;
    }

    public int getTransientPluginFileHashCode() {
        return pluginFileHashCode;
    }
    public void setTransientPluginFileHashCode( int pluginFileHashCode ) {
        this.pluginFileHashCode = pluginFileHashCode;
    }

    public String getTransientPluginFileProjectName() {
        return pluginFileProjectName;
    }
    public void setTransientPluginFileProjectName( String pluginFileProjectName ) {
        this.pluginFileProjectName = pluginFileProjectName;
    }

    public String getTransientPluginFileTestplanName() {
        return pluginFileTestplanName;
    }
    public void setTransientPluginFileTestplanName( String pluginFileTestplanName ) {
        this.pluginFileTestplanName = pluginFileTestplanName;
    }

    public boolean isTransientBoundToUrlSessionElementPluginWellFormed() {
        return boundToUrlSessionElementPluginWellFormed;
    }
    public void setTransientBoundToUrlSessionElementPluginWellFormed( boolean boundToUrlSessionElementPluginWellFormed ) {
        this.boundToUrlSessionElementPluginWellFormed = boundToUrlSessionElementPluginWellFormed;
    }

    public BoundToUrlSessionElementPlugin getTransientBoundToUrlSessionElementPlugin() {
        return boundToUrlSessionElementPlugin;
    }
    public void setTransientBoundToUrlSessionElementPlugin( BoundToUrlSessionElementPlugin boundToUrlSessionElementPlugin ) {
        this.boundToUrlSessionElementPlugin = boundToUrlSessionElementPlugin;
    }

    public Class getTransientPluginClass() {
        return pluginClass;
    }
    public void setTransientPluginClass( Class pluginClass ) {
        this.pluginClass = pluginClass;
    }

    public AbstractJavaTestHttpPluginInterface getTransientAbstractJavaTestHttpPluginInstance() {
        return abstractJavaTestHttpPluginInstance;
    }
    public void setTransientAbstractJavaTestHttpPluginInstance( AbstractJavaTestHttpPluginInterface abstractJavaTestHttpPluginInstance ) {
        this.abstractJavaTestHttpPluginInstance = abstractJavaTestHttpPluginInstance;
    }

    /**
     * Adds the transient fields to the persistent JSON when asked. The bound plugin is nested only
     * when the well-formed flag is true, and its toJsonObject(true) is then called directly, so
     * that flag must not be true while the bound plugin is null.
     */
    public JsonObject toJsonObject( boolean includeTransientData ) {
        JsonObject jsonObject = toJsonObject();

        if ( includeTransientData ) {
            jsonObject.add( "pluginFileExists", pluginFileExists );
            jsonObject.add( "pluginFileHashCode", pluginFileHashCode );
            jsonObject.add( "pluginFileProjectName", pluginFileProjectName );
            jsonObject.add( "pluginFileTestplanName", pluginFileTestplanName );
            jsonObject.add( "boundToUrlSessionElementPluginWellFormed", boundToUrlSessionElementPluginWellFormed );

            if ( boundToUrlSessionElementPluginWellFormed ) {
                jsonObject.add( "boundToUrlSessionElementPlugin", boundToUrlSessionElementPlugin.toJsonObject( true ) );
            }
        }

        return ( jsonObject );
    }

    /**
     * Writes only the persistent fields, under the keys the JSON constructor reads.
     * "productVersion" always carries this build's ProductSettings value, not the value present
     * when the object was loaded.
     */
    public JsonObject toJsonObject() {
        JsonObject jsonObject = new JsonObject();

        jsonObject.add( "productVersion", ProductSettings.PRODUCT_VERSION );
        jsonObject.add( "id", id );
        jsonObject.add( "pluginFileProjectId", pluginFileProjectId );
        jsonObject.add( "pluginFileTestplanId", pluginFileTestplanId );
        jsonObject.add( "pluginFileName", pluginFileName );

        jsonObject.add( "initializeScope", initializeScope );

        return ( jsonObject );
    }

    /**
     * Prints only the persistent fields and leaves out every transient value.
     */
    public void dumpToStdout() {
        System.out.println( "--- vvv --- " + this.getClass().getSimpleName() + "--- vvv ---" );
        System.out.println( "id = " + id );

        System.out.println( "pluginFileProjectId = " + pluginFileProjectId );
        System.out.println( "pluginFileTestplanId = " + pluginFileTestplanId );
        System.out.println( "pluginFileName = " + pluginFileName );

        System.out.println( "initializeScope = " + initializeScope );
        System.out.println( "--- ^^^ --- " + this.getClass().getSimpleName() + "--- ^^^ ---" );
    }
}

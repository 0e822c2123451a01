/*
 * Describes which output value of a plugin attached to a URL session element a variable reads, as
 * three validated fields: the plugin id, one of three plugin callback names and a non-negative
 * output index. An instance is built either from explicit arguments or from a JSON object that
 * Variable reads. Both paths reject the same bad values with HttpSessionInvalidDataException. The
 * fields declared here are final. getHash and toJsonObject render them so Variable can skip
 * duplicates and save the extractor, and clone rebuilds the object through the argument
 * constructor.
 */
package com.galnemex.server.httpsession;

import java.util.Arrays;
import java.util.HashSet;

import com.eclipsesource.json.JsonObject;

public class URLSessionElementPluginOutputVariableExtractor extends AbstractVariableExtractor
{   
  public static final String ON_INITIALIZE_PLUGIN_METHOD    = "onInitialize";
  public static final String ON_HTTP_REQUEST_PLUGIN_METHOD  = "onHttpRequest";
  public static final String ON_HTTP_RESPONSE_PLUGIN_METHOD = "onHttpResponse";
  
  /**
   * Both constructors test membership here, so a method name that does not match one of the three
   * constants exactly, for example onhttprequest in lower case, is rejected.
   */
  public static final HashSet<String> VALID_PLUGIN_METHODS_SET = new HashSet<String>(Arrays.asList(ON_INITIALIZE_PLUGIN_METHOD, 
                                                                                                   ON_HTTP_REQUEST_PLUGIN_METHOD,
                                                                                                   ON_HTTP_RESPONSE_PLUGIN_METHOD));
  
  private        final long   urlSessionElementPluginId;    // url session element plugin id
  private        final String pluginMethod;
  /**
   * Must be zero or greater; the JSON constructor defaults a missing index to -1, so that check
   * rejects it.
   */
  private        final int    outputValueIndex;
  
  public URLSessionElementPluginOutputVariableExtractor(long urlSessionElementId, long urlSessionElementPluginId, String pluginMethod, int outputValueIndex)
  {
    super(urlSessionElementId, SOURCE_URL_PLUGIN, TYPE_URL_PLUGIN_OUTPUT_VALUE);
    
    // -1 is the only plugin id rejected; other negative ids pass.
    if (urlSessionElementPluginId == -1)
    {
      throw new HttpSessionInvalidDataException("Invalid urlSessionElementPluginId"); 
    }
    
    if (VALID_PLUGIN_METHODS_SET.contains(pluginMethod) == false)
    {
      throw new HttpSessionInvalidDataException("Invalid plugin method");    
    }

    if (outputValueIndex < 0)
    {
      throw new HttpSessionInvalidDataException("Invalid output value index");    
    }

    this.urlSessionElementPluginId = urlSessionElementPluginId;
    this.pluginMethod = pluginMethod; 
    this.outputValueIndex = outputValueIndex;
  }  

  /**
   * Reads the keys that toJsonObject writes. Missing members default to -1, "" and -1, and each of
   * these then fails its check below. Unlike the first constructor, this one passes the caller's
   * dataSourceType and extractorId on to the base class.
   */
  public URLSessionElementPluginOutputVariableExtractor(JsonObject varExtractorObject, long elementId, int dataSourceType, long extractorId)
  {
    super(elementId, dataSourceType, TYPE_URL_PLUGIN_OUTPUT_VALUE, extractorId);
    this.urlSessionElementPluginId = varExtractorObject.getLong("urlSessionElementPluginId", -1);
    this.pluginMethod = varExtractorObject.getString("pluginMethod", "");
    this.outputValueIndex = varExtractorObject.getInt("outputValueIndex", -1);
    
    if (this.urlSessionElementPluginId == -1)
    {
      throw new HttpSessionInvalidDataException("Invalid urlSessionElementPluginId"); 
    }
    
    if (VALID_PLUGIN_METHODS_SET.contains(this.pluginMethod) == false)
    {
      throw new HttpSessionInvalidDataException("Invalid plugin method");    
    }
    
    if (this.outputValueIndex < 0)
    {
      throw new HttpSessionInvalidDataException("Invalid output value index");    
    }
  }
  
  @Override
  public URLSessionElementPluginOutputVariableExtractor clone()
  {
    // The copy is made by the first constructor, so no extractorId is passed and the data source
    // is the one that constructor fixes; new String gives a distinct string with the same text.
    return new URLSessionElementPluginOutputVariableExtractor(this.getElementId(),
                                                              this.urlSessionElementPluginId,
                                                              new String(this.pluginMethod),
                                                              this.outputValueIndex);
  }

  @Override
  public String getHash()
  {
    // Example: plugin id 7, method onHttpRequest and index 0 give calcHash the text
    // |urlSessionElementPluginId=7|pluginMethod=onHttpRequest|outputValueIndex=0;
    // Variable.addVariableExtractor compares such hashes to find an already listed equal
    // extractor.
    return this.calcHash("|urlSessionElementPluginId=" + this.urlSessionElementPluginId +
                         "|pluginMethod=" + this.pluginMethod +
                         "|outputValueIndex=" + this.outputValueIndex);
  }

	public long getUrlSessionElementPluginId()
	{
		return this.urlSessionElementPluginId;
	}

	public String getPluginMethod()
	{
		return this.pluginMethod;
	}

	public int getOutputValueIndex()
	{
		return this.outputValueIndex;
	}
  
  @Override 
  public JsonObject toJsonObject()
  {
    JsonObject jsonObject = new JsonObject();

    // Base-class fields go into the same object first, followed by the three keys the JSON
    // constructor reads back.
    this.addAbstractVariableExtractorJsonData(jsonObject);
    jsonObject.add("urlSessionElementPluginId", this.urlSessionElementPluginId);
    jsonObject.add("pluginMethod",              this.pluginMethod);    
    jsonObject.add("outputValueIndex",          this.outputValueIndex);    

    return jsonObject;
  }

  @Override
  public void dumpToStdout()
  {
    System.out.println("--- vvv --- " + this.getClass().getSimpleName() + "--- vvv ---");
    this.dumpAbstractVariableExtractorToStdout();    
    System.out.println("urlSessionElementPluginId = " + this.urlSessionElementPluginId);
    System.out.println("pluginMethod = " + this.pluginMethod);
    System.out.println("outputValueIndex = " + this.outputValueIndex);
    System.out.println("--- ^^^ --- " + this.getClass().getSimpleName() + "--- ^^^ ---");
  }
}

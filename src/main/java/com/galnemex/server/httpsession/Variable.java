/*
 * Holds one named variable: its scope, a default value, a current value and two ordered lists of
 * rules, assigners and extractors, each tied to a session element by id. A Variable is built
 * either from arguments or from a JSON object. The JSON constructor rebuilds every rule by
 * dispatching on its type code, and it rejects duplicate ids or unknown types by throwing
 * HttpSessionInvalidDataException. Callers add rules deduplicated by hash, look them up or remove
 * them by id, filter them by element or data source, and write the whole variable back out with
 * getJsonObject. compareTo orders variables by name without regard to case.
 */
package com.galnemex.server.httpsession;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import com.galnemex.server.internal.ProductSettings;

public class Variable implements Comparable<Variable>
{
  /**
   * SCOPE_INVALID is only a placeholder before validation; it is not in VALID_SCOPES_SET, so no
   * constructed Variable keeps it.
   */
  public static final int SCOPE_INVALID      = -1;  
  public static final int SCOPE_GLOBAL       =  1;
  public static final int SCOPE_USER         =  2;
  public static final int SCOPE_USER_SESSION =  3;
  
  public static final HashSet<Integer> VALID_SCOPES_SET = new HashSet<Integer>(Arrays.asList(SCOPE_GLOBAL,
                                                                                             SCOPE_USER,
                                                                                             SCOPE_USER_SESSION));

	
	private String    name = "";
	private int       scope = SCOPE_INVALID;
	private String    defaultValue = "";
	/**
	 * Both lists keep insertion order, and getJsonObject and dumpToStdout follow that order.
	 */
	private ArrayList<AbstractVariableAssigner> varAssignerList = new ArrayList<AbstractVariableAssigner>();
	private ArrayList<AbstractVariableExtractor> varExtractorList = new ArrayList<AbstractVariableExtractor>();	
	/**
	 * Starts equal to defaultValue unless the JSON constructor is asked to load a stored current
	 * value.
	 */
	private String    currentValue = "";   // initialized with defaultValue
	
	/**
	 * All three checks run before any field is set. A null name fails with a NullPointerException
	 * from length(), not with HttpSessionInvalidDataException.
	 */
	public Variable(String name, int scope, String defaultValue)
	{
    if (name.length() == 0)                           throw new HttpSessionInvalidDataException("Invalid variable name: Empty String");
    if (VALID_SCOPES_SET.contains(scope) == false)    throw new HttpSessionInvalidDataException("Invalid scope");
    if (defaultValue == null)                         throw new HttpSessionInvalidDataException("Default value is null");
    
    this.name = name;
    this.scope = scope;
    this.defaultValue = defaultValue;
		this.currentValue = defaultValue;
	}
	
	/**
	 * Scalar fields are read first, and name and scope are checked before any rule is built. A
	 * missing name becomes "" and a missing scope becomes SCOPE_INVALID, so both are rejected
	 * here.
	 */
	public Variable(JsonObject variableObject, boolean includeCurrentValue)
	{
		this.name = variableObject.getString("name", "");
	  this.scope = variableObject.getInt("scope", SCOPE_INVALID);
	  this.defaultValue = variableObject.getString("defaultValue", "");
	  
	  // When true, this pairs with getJsonObject(true), which writes currentValue; a missing key
	  // gives "". When false, any stored value is ignored and the variable starts at its default.
	  if (includeCurrentValue == true)
	  {
	  	this.currentValue = variableObject.getString("currentValue", "");
	  }
	  else
	  {
	    this.currentValue = this.defaultValue;
	  }
	  
    if (this.name.length() == 0)                               throw new HttpSessionInvalidDataException("Invalid variable name: Empty String");
    if (VALID_SCOPES_SET.contains(this.scope) == false)        throw new HttpSessionInvalidDataException("Invalid scope"); 
	  
	  // Assigner ids and extractor ids are checked in separate sets, so the same number may appear
	  // once among assigners and once among extractors.
	  HashSet<Long> uniqueAssignerIdSet = new HashSet<Long>();
	  HashSet<Long> uniqueExtractorIdSet = new HashSet<Long>();
	  
	  // Both arrays must be present. JsonObject.get returns null for a missing member, so asArray
	  // would then throw before any rule is read.
	  JsonArray variableAssignersArray = variableObject.get("variableAssignersArray").asArray();
    for (JsonValue jsonValue : variableAssignersArray)
    {
      JsonObject variableAssignerObject = jsonValue.asObject();
      
      // Missing members fall back to -1 or the INVALID constants, and these values are passed
      // unchanged to the concrete rule's constructor.
      long elementId = variableAssignerObject.getLong("elementId", -1);
      int assignToType = variableAssignerObject.getInt("assignToType", AbstractVariableAssigner.ASSIGN_TO_INVALID);
      int assignerType = variableAssignerObject.getInt("assignerType", AbstractVariableAssigner.TYPE_INVALID);
      long assignerId = variableAssignerObject.getLong("assignerId", -1);
      
      // The duplicate test runs before type dispatch. Two entries without assignerId both read -1,
      // so the second one throws even if its type is valid.
      if (uniqueAssignerIdSet.contains(assignerId) == true)
      {
      	throw new HttpSessionInvalidDataException("Duplicated assigner id detected: " + assignerId);
      }
      else
      {
      	uniqueAssignerIdSet.add(assignerId);
      }

      // Each case hands the raw JSON object to the matching subclass constructor, which reads its
      // own settings. An unknown type code throws and ends construction of the whole Variable.
      switch (assignerType)
      {
        case AbstractVariableAssigner.TYPE_REPLACE_TEXT_PATTERN : { ReplaceTextPatternVariableAssigner replaceTextPatternVariableAssigner = new ReplaceTextPatternVariableAssigner(variableAssignerObject, elementId, assignToType, assignerId);
                   varAssignerList.add(replaceTextPatternVariableAssigner);
                   break;                                                                              }
        case AbstractVariableAssigner.TYPE_ANCHOR_LEFT_RIGHT_TOKEN : { AnchorLeftRightPatternVariableAssigner anchorLeftRightPatternVariableAssigner = new AnchorLeftRightPatternVariableAssigner(variableAssignerObject, elementId, assignToType, assignerId);
                   varAssignerList.add(anchorLeftRightPatternVariableAssigner);
                   break;                                                                              }        
        case AbstractVariableAssigner.TYPE_REPLACE_HTTP_HEADER_FIELD_VALUE : { ReplaceHttpHeaderFieldValueVariableAssigner replaceHttpHeaderFieldValueVariableAssigner = new ReplaceHttpHeaderFieldValueVariableAssigner(variableAssignerObject, elementId, assignToType, assignerId);
                   varAssignerList.add(replaceHttpHeaderFieldValueVariableAssigner);
                   break;                                                                              }		  
        case AbstractVariableAssigner.TYPE_REPLACE_URL_PROTOCOL : { ReplaceUrlProtocolVariableAssigner replaceUrlProtocolVariableAssigner = new ReplaceUrlProtocolVariableAssigner(variableAssignerObject, elementId, assignToType, assignerId);
                    varAssignerList.add(replaceUrlProtocolVariableAssigner);
                    break;                                                                              }
        case AbstractVariableAssigner.TYPE_REPLACE_URL_HOST : { ReplaceUrlHostVariableAssigner replaceUrlHostVariableAssigner = new ReplaceUrlHostVariableAssigner(variableAssignerObject, elementId, assignToType, assignerId);
                    varAssignerList.add(replaceUrlHostVariableAssigner);
                    break;                                                                                        }
        case AbstractVariableAssigner.TYPE_REPLACE_URL_PORT : { ReplaceUrlPortVariableAssigner replaceUrlPortVariableAssigner = new ReplaceUrlPortVariableAssigner(variableAssignerObject, elementId, assignToType, assignerId);
                    varAssignerList.add(replaceUrlPortVariableAssigner);
                    break;                                                                                        }
        case AbstractVariableAssigner.TYPE_REPLACE_URL_PATH : { ReplaceUrlPathVariableAssigner replaceUrlPathVariableAssigner = new ReplaceUrlPathVariableAssigner(variableAssignerObject, elementId, assignToType, assignerId);
                    varAssignerList.add(replaceUrlPathVariableAssigner);
                    break;                                                                                        }
        case AbstractVariableAssigner.TYPE_REPLACE_URL_QUERY_PARAMETER_VALUE : { ReplaceUrlQueryParameterValueVariableAssigner replaceUrlQueryParameterValueVariableAssigner = new ReplaceUrlQueryParameterValueVariableAssigner(variableAssignerObject, elementId, assignToType, assignerId);
                    varAssignerList.add(replaceUrlQueryParameterValueVariableAssigner);
                    break;                                                                               }
        case AbstractVariableAssigner.TYPE_SIMPLE_JSON_QUERY : { SimpleJsonQueryVariableAssigner simpleJsonQueryVariableAssigner = new SimpleJsonQueryVariableAssigner(variableAssignerObject, elementId, assignToType, assignerId);
                   varAssignerList.add(simpleJsonQueryVariableAssigner);
                   break;                                                                                        }
        case AbstractVariableAssigner.TYPE_PLUGIN_INPUT_VALUE : { PluginInputVariableAssigner pluginInputVariableAssigner = new PluginInputVariableAssigner(variableAssignerObject, elementId, assignToType, assignerId);
                    varAssignerList.add(pluginInputVariableAssigner);
                    break;                                                                                        }
        case AbstractVariableAssigner.TYPE_URL_PLUGIN_INPUT_VALUE : { URLSessionElementPluginInputVariableAssigner urlSessionElementPluginInputVariableAssigner = new URLSessionElementPluginInputVariableAssigner(variableAssignerObject, elementId, assignToType, assignerId);
                    varAssignerList.add(urlSessionElementPluginInputVariableAssigner);
                    break;                                                                                        }
        case AbstractVariableAssigner.TYPE_OUTPUT_FILE_VALUE : { OutputFileValueVariableAssigner outputFileValueVariableAssigner = new OutputFileValueVariableAssigner(variableAssignerObject, elementId, assignToType, assignerId);
                    varAssignerList.add(outputFileValueVariableAssigner);
                    break;                                                                                        }        
        default : { throw new HttpSessionInvalidDataException("Illegal assigner type: " + assignerType); }
      }
    }

    // Extractors are rebuilt the same way as assigners, with the same -1 defaults and the same
    // rejection of a duplicated extractorId.
    JsonArray variableExtractorsArray = variableObject.get("variableExtractorsArray").asArray();
    for (JsonValue jsonValue : variableExtractorsArray)
    {
      JsonObject variableExtractorObject = jsonValue.asObject();
      
      long elementId                = variableExtractorObject.getLong("elementId", -1);
      int dataSourceType            = variableExtractorObject.getInt("dataSourceType", AbstractVariableExtractor.SOURCE_INVALID);
      int extractorType             = variableExtractorObject.getInt("extractorType", AbstractVariableExtractor.TYPE_INVALID);
      long extractorId              = variableExtractorObject.getLong("extractorId", -1); 
      
      if (uniqueExtractorIdSet.contains(extractorId) == true)
      {
        throw new HttpSessionInvalidDataException("Duplicated extractor id detected: " + extractorId);
      }
      else
      {
        uniqueExtractorIdSet.add(extractorId);
      }
      
      switch (extractorType)
      {
        case AbstractVariableExtractor.TYPE_ANCHOR_LEFT_RIGHT_PATTERN : { AnchorLeftRightPatternVariableExtractor anchorLeftRightPatternVariableExtractor = new AnchorLeftRightPatternVariableExtractor(variableExtractorObject, elementId, dataSourceType, extractorId);
                   varExtractorList.add(anchorLeftRightPatternVariableExtractor);  
                   break; }
        case AbstractVariableExtractor.TYPE_SIMPLE_JSON_QUERY : { SimpleJsonQueryVariableExtractor simpleJsonQueryVariableExtractor = new SimpleJsonQueryVariableExtractor(variableExtractorObject, elementId, dataSourceType, extractorId);
                   varExtractorList.add(simpleJsonQueryVariableExtractor);  
                   break; }
        case AbstractVariableExtractor.TYPE_ANCHOR_DELIMITER_CHARS : { AnchorDelimiterCharsVariableExtractor anchorDelimiterCharsVariableExtractor = new AnchorDelimiterCharsVariableExtractor(variableExtractorObject, elementId, dataSourceType, extractorId);
                   varExtractorList.add(anchorDelimiterCharsVariableExtractor);
                   break; }   
        case AbstractVariableExtractor.TYPE_HTTP_STATUS_CODE : { HttpStatusCodeVariableExtractor httpStatusCodeVariableExtractor = new HttpStatusCodeVariableExtractor(variableExtractorObject, elementId, dataSourceType, extractorId);
                   varExtractorList.add(httpStatusCodeVariableExtractor);
                   break; }
        case AbstractVariableExtractor.TYPE_HTTP_HEADER_FIELD_VALUE : { HttpHeaderFieldValueVariableExtractor httpHeaderFieldValueVariableExtractor = new HttpHeaderFieldValueVariableExtractor(variableExtractorObject, elementId, dataSourceType, extractorId);
                   varExtractorList.add(httpHeaderFieldValueVariableExtractor);
                   break; }
        // This case gets the dataSourceType read from JSON, and its constructor passes it to the
        // base class.
        case AbstractVariableExtractor.TYPE_URL_PLUGIN_OUTPUT_VALUE : { URLSessionElementPluginOutputVariableExtractor urlSessionElementPluginOutputVariableExtractor = new URLSessionElementPluginOutputVariableExtractor(variableExtractorObject, elementId, dataSourceType, extractorId);
                   varExtractorList.add(urlSessionElementPluginOutputVariableExtractor);
                   break; }
        // Its constructor ignores the JSON content and the dataSourceType passed in.
        case AbstractVariableExtractor.TYPE_USER_INPUT_FIELD_VALUE : { UserInputFieldVariableExtractor userInputFieldVariableExtractor = new UserInputFieldVariableExtractor(variableExtractorObject, elementId, dataSourceType, extractorId);
                    varExtractorList.add(userInputFieldVariableExtractor);
                    break; }
        case AbstractVariableExtractor.TYPE_PLUGIN_OUTPUT_VALUE : { PluginOutputVariableExtractor pluginOutputVariableExtractor = new PluginOutputVariableExtractor(variableExtractorObject, elementId, dataSourceType, extractorId);
                   varExtractorList.add(pluginOutputVariableExtractor);
                   break; }
        case AbstractVariableExtractor.TYPE_INPUT_FILE_LINE_TOKEN : { InputFileLineTokenVariableExtractor inputFileLineTokenVariableExtractor = new InputFileLineTokenVariableExtractor(variableExtractorObject, elementId, dataSourceType, extractorId);
                    varExtractorList.add(inputFileLineTokenVariableExtractor);
                    break; }        
        default : { throw new HttpSessionInvalidDataException("Illegal extractor type: " + extractorType); }
      }
    }
	}
	
	public String getName()
	{
		return this.name;
	}
	
	/**
	 * Applies the same non-empty rule as the constructors; a null name throws
	 * NullPointerException.
	 */
	protected void setName(String name)
	{
	  if (name.length() == 0)  throw new HttpSessionInvalidDataException("Invalid variable name: Empty String");
	  this.name = name;
	}
	
	public int getScope()
	{
		return this.scope;
	}
	
	protected void setScope(int scope)
	{
	  if (VALID_SCOPES_SET.contains(scope) == false)  throw new HttpSessionInvalidDataException("Invalid scope");
		this.scope = scope;
	}
	
	/**
	 * Maps the three valid scopes to display text and anything else to "???". For example,
	 * SCOPE_INVALID or 0 both give "???".
	 */
	public static String scopeToString(int scope)
	{
		String result = "???";
		switch (scope)
		{
			case SCOPE_GLOBAL        : { result = "Global"; break; }
			case SCOPE_USER          : { result = "User"; break; }
			case SCOPE_USER_SESSION  : { result = "User Session"; break; }
		}	  
		return result;		
	}
	
	public String getDefaultValue()
	{
		return this.defaultValue;
	}
	
	/**
	 * Changing the default leaves currentValue as it is.
	 */
	public void setDefaultValue(String defaultValue)
	{
	  if (defaultValue == null) throw new HttpSessionInvalidDataException("Default value is null"); 
		this.defaultValue = defaultValue;
	}
	
	public String getCurrentValue()
	{
    return this.currentValue;
	}

	/**
	 * Null is the only value rejected; an empty string is accepted.
	 */
	protected void setCurrentValue(String currentValue)
	{
	  if (currentValue == null) throw new HttpSessionInvalidDataException("Current value is null"); 
    this.currentValue = currentValue;
	}
	
	/**
	 * Scans the list for a rule with an equal hash and returns that rule instead of the argument,
	 * so callers should keep the returned object. Ids are not checked here, so two rules with
	 * different hashes but the same assignerId can both be added.
	 */
	public AbstractVariableAssigner addVariableAssigner(AbstractVariableAssigner variableAssigner)
	{
		String hash = variableAssigner.getHash();
		Iterator<AbstractVariableAssigner> arrayIt = this.varAssignerList.iterator();
		while (arrayIt.hasNext())
		{
		  AbstractVariableAssigner definedVariableAssigner = arrayIt.next();
		  if (definedVariableAssigner.getHash().compareTo(hash) == 0)
		  {
			  return definedVariableAssigner;		    
		  }
		}
		
	  this.varAssignerList.add(variableAssigner);
		return variableAssigner;
	}
	
	/**
	 * Linear search returning the first rule with that id, or null when none matches.
	 */
	public AbstractVariableAssigner getVariableAssigner(long assignerId)
	{
		Iterator<AbstractVariableAssigner> it = this.varAssignerList.iterator();
		while (it.hasNext())
		{
			AbstractVariableAssigner varAssigner = it.next();
			if (varAssigner.getAssignerId() == assignerId)
			{
				return varAssigner;
			}
		}
		return null;
	}
	
	/**
	 * Returns a new list, but it holds the same assigner objects that are stored in this variable.
	 */
	public ArrayList<AbstractVariableAssigner> getVariableAssignersOfSessionElement(long elementId)
	{
    ArrayList<AbstractVariableAssigner> resultList = new ArrayList<AbstractVariableAssigner>();  
		Iterator<AbstractVariableAssigner> it = this.varAssignerList.iterator();
		while (it.hasNext())
		{
		  AbstractVariableAssigner varAssigner = it.next();
		  if (varAssigner.getElementId() == elementId)
		  {
		  	resultList.add(varAssigner);
		  }
		}
		return resultList;
	}
	
	
  /**
   * Returns the internal list itself, so a caller's changes to it change this variable.
   */
  public ArrayList<AbstractVariableAssigner> getVariableAssignerList()
  {
    return this.varAssignerList;
  }
  
	/**
	 * Removes only the first rule with the id and reports whether one was found. The index loop
	 * stops right after remove, so no element is skipped.
	 */
	public boolean removeVariableAssigner(long assignerId)
	{
		for(int x=0;x<this.varAssignerList.size();x++)
		{
			if (this.varAssignerList.get(x).getAssignerId() == assignerId)
			{
				this.varAssignerList.remove(x);
				return true;
			}
		}
		return false;
	}
	
	public void removeAllVariableAssigners()
	{
	  this.varAssignerList.clear();  
	}
	
	/**
	 * Deduplicates by hash in the same way as addVariableAssigner. For example, adding a second
	 * URL plugin extractor with the same plugin id, method and index returns the first instance
	 * and leaves the list unchanged.
	 */
	public AbstractVariableExtractor addVariableExtractor(AbstractVariableExtractor variableExtractor)
	{
		String hash = variableExtractor.getHash();
		Iterator<AbstractVariableExtractor> arrayIt = this.varExtractorList.iterator();
		while (arrayIt.hasNext())
		{
			AbstractVariableExtractor definedVariableExtractor = arrayIt.next();
			if (definedVariableExtractor.getHash().compareTo(hash) == 0)
			{
			  return definedVariableExtractor;                  
			}
		}
		
	  this.varExtractorList.add(variableExtractor);
		return variableExtractor;
	}
	
	/**
	 * Returns the first extractor whose id matches, or null.
	 */
	public AbstractVariableExtractor getVariableExtractor(long extractorId)
	{
		Iterator<AbstractVariableExtractor> it = this.varExtractorList.iterator();
		while (it.hasNext())
		{
			AbstractVariableExtractor varExtractor = it.next();
			if (varExtractor.getExtractorId() == extractorId)
			{
				return varExtractor;
			}
		}
		return null;
	}

	/**
	 * Collects the extractors whose base-class data source equals the argument, in list order; an
	 * unmatched type gives an empty list, never null.
	 */
	public ArrayList<AbstractVariableExtractor> getVariableExtractorsOfDataSourceType(int dataSourceType)
	{
    ArrayList<AbstractVariableExtractor> resultList = new ArrayList<AbstractVariableExtractor>();  
		Iterator<AbstractVariableExtractor> it = this.varExtractorList.iterator();
		while (it.hasNext())
		{
			AbstractVariableExtractor varExtractor = it.next();
			if (varExtractor.getDataSourceType() == dataSourceType)
			{
				resultList.add(varExtractor);
			}
		}
		return resultList;
	}
	
  /**
   * Builds a fresh list of the extractors bound to the given element id, keeping list order.
   */
  public ArrayList<AbstractVariableExtractor> getVariableExtractorsOfSessionElement(long elementId)
  {
    ArrayList<AbstractVariableExtractor> resultList = new ArrayList<AbstractVariableExtractor>();  
    Iterator<AbstractVariableExtractor> it = this.varExtractorList.iterator();
    while (it.hasNext())
    {
      AbstractVariableExtractor varExtractor = it.next();
      if (varExtractor.getElementId() == elementId)
      {
        resultList.add(varExtractor);
      }
    }
    return resultList;
  }
    
  /**
   * Returns the internal list itself, so changes through it affect this variable.
   */
  public ArrayList<AbstractVariableExtractor> getVariableExtractorList()
  {
    return this.varExtractorList;
  }
  
	/**
	 * Removes the first extractor with a matching id and returns true, or returns false when there
	 * is none.
	 */
	public boolean removeVariableExtractor(long extractorId)
	{
		for(int x=0;x<this.varExtractorList.size();x++)
		{
			if (this.varExtractorList.get(x).getExtractorId() == extractorId)
			{
				this.varExtractorList.remove(x);
				return true;
			}
		}
		return false;
	}

	public void removeAllVariableExtractors()
	{
	  this.varExtractorList.clear();  
	}
	
  /**
   * For the variable itself, this writes the keys the JSON constructor reads, plus productVersion,
   * which that constructor does not read. currentValue is written only when requested, matching
   * the constructor's flag of the same name.
   */
  public JsonObject getJsonObject(boolean includeCurrentValue)
  {    
    JsonObject jsonObject = new JsonObject();

    jsonObject.add("productVersion", ProductSettings.PRODUCT_VERSION);
    jsonObject.add("name",           this.name);
    jsonObject.add("scope",          this.scope);
    jsonObject.add("defaultValue",   this.defaultValue);
    if (includeCurrentValue == true)
    {
      jsonObject.add("currentValue",   this.currentValue);  
    }

    JsonArray variableAssignersArray = new JsonArray();
    Iterator<AbstractVariableAssigner> assignersIt = this.varAssignerList.iterator();
    while (assignersIt.hasNext())
    {
      AbstractVariableAssigner varAssigner = assignersIt.next();
      // Each rule serialises itself, so the array order is the list order.
      variableAssignersArray.add(varAssigner.toJsonObject());
    }
    jsonObject.add("variableAssignersArray", variableAssignersArray);

    JsonArray variableExtractorsArray = new JsonArray();
    Iterator<AbstractVariableExtractor> extractorsIt = this.varExtractorList.iterator();
    while (extractorsIt.hasNext())
    {
      AbstractVariableExtractor varExtractor = extractorsIt.next();
      variableExtractorsArray.add(varExtractor.toJsonObject());
    }
    jsonObject.add("variableExtractorsArray", variableExtractorsArray);    
    
    return jsonObject;
  }
	
	/**
	 * Prints name, scope and default, then each rule's own dump; the current value is not printed.
	 */
	public void dumpToStdout()
	{
	  System.out.println("--- vvv --- " + this.getClass().getSimpleName() + "--- vvv ---");
	  
	  System.out.println("name = " + this.name);
	  System.out.println("scope = " + this.scope);
	  System.out.println("defaultValue = " + this.defaultValue);
	  
    Iterator<AbstractVariableAssigner> assignersIt = this.varAssignerList.iterator();
    while (assignersIt.hasNext())
    {
    	AbstractVariableAssigner varAssigner = assignersIt.next();
    	varAssigner.dumpToStdout();
    }
	  
    Iterator<AbstractVariableExtractor> extractorsIt = this.varExtractorList.iterator();
    while (extractorsIt.hasNext())
    {
    	AbstractVariableExtractor varExtractor = extractorsIt.next();
    	varExtractor.dumpToStdout();
    }
	  
	  System.out.println("--- ^^^ --- " + this.getClass().getSimpleName() + "--- ^^^ ---");	  	  
	}	

  @Override
  public int compareTo(Variable otherVariable)
  {
    // Case is ignored, so "Token" and "token" compare as 0, and sorted collections keyed on this
    // ordering treat such names as equal.
    return this.name.compareToIgnoreCase(otherVariable.name);  // case insensitive comparison
  }  
}

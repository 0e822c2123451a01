/*
 * Holds the one setting of a variable extractor that takes the value of a named HTTP header field:
 * the non-empty field name. The direct constructor fixes the data source to
 * SOURCE_HTTP_RESPONSE_HEADER, while the JSON constructor takes the data source and extractor id
 * from its caller. Both constructors and the setter reject an empty name, and toJsonObject writes
 * the name under the key the JSON constructor reads.
 */
package com.galnemex.server.httpsession;

import com.eclipsesource.json.JsonObject;

public class HttpHeaderFieldValueVariableExtractor extends AbstractVariableExtractor
{
	private String httpHeaderFieldName = "";
	
	public HttpHeaderFieldValueVariableExtractor(long elementId, String httpHeaderFieldName)
	{
		// The data source is fixed here; callers of this constructor cannot choose one.
		super(elementId, SOURCE_HTTP_RESPONSE_HEADER, TYPE_HTTP_HEADER_FIELD_VALUE);
		
		if (httpHeaderFieldName == null)
		    throw new HttpSessionInvalidDataException("httpHeaderFieldName is null");
		if (httpHeaderFieldName.length() == 0)
		    throw new HttpSessionInvalidDataException("httpHeaderFieldName is empty");
		
		this.httpHeaderFieldName = httpHeaderFieldName;
	}
	
    public HttpHeaderFieldValueVariableExtractor(JsonObject varExtractorObject, long elementId, int dataSourceType, long extractorId) 
	{
    	super(elementId, dataSourceType, TYPE_HTTP_HEADER_FIELD_VALUE, extractorId);
		
		// A missing key reads as "" and is then rejected as empty.
		httpHeaderFieldName = varExtractorObject.getString("httpHeaderFieldName", "");
		if (httpHeaderFieldName == null)
		    throw new HttpSessionInvalidDataException("httpHeaderFieldName is null");
		if (httpHeaderFieldName.length() == 0)
		    throw new HttpSessionInvalidDataException("httpHeaderFieldName is empty");
    }

	@Override
	public HttpHeaderFieldValueVariableExtractor clone()
	{
		// Goes through the direct constructor, passing only the element id and a new String copy
		// of the name, so the copy's data source is SOURCE_HTTP_RESPONSE_HEADER.
		return (new HttpHeaderFieldValueVariableExtractor(this.getElementId(), new String(httpHeaderFieldName)));
	}

	public String getHash() 
	{
		// For the field name "Location" the string handed to calcHash is
		// "|httpHeaderFieldName=Location".
		return (calcHash("|httpHeaderFieldName=" + httpHeaderFieldName));
	}
	
	public String getHttpHeaderFieldName()
	{
		return (httpHeaderFieldName);
	}
	
	public void setHttpHeaderFieldName(String httpHeaderFieldName)
	{
		if (httpHeaderFieldName == null)
		    throw new HttpSessionInvalidDataException("httpHeaderFieldName is null");
		if (httpHeaderFieldName.length() == 0)
		    throw new HttpSessionInvalidDataException("httpHeaderFieldName is empty");
		this.httpHeaderFieldName = httpHeaderFieldName;
	}
	
	public JsonObject toJsonObject() 
	{
		JsonObject jsonObject;
		
		jsonObject = new JsonObject();
		// The base class fields go in first, then the name under the key the JSON constructor
		// reads.
		addAbstractVariableExtractorJsonData(jsonObject);
		jsonObject.add("httpHeaderFieldName", httpHeaderFieldName);
		return (jsonObject);
	}	
	
	public void dumpToStdout()
	{
		System.out.println("--- vvv --- " + this.getClass().getSimpleName() + "--- vvv ---");
		dumpAbstractVariableExtractorToStdout();
		System.out.println("httpHeaderFieldName = " + httpHeaderFieldName);
		System.out.println("--- ^^^ --- " + this.getClass().getSimpleName() + "--- ^^^ ---");
	}
}

/*
 * Collects HTTP session elements for export as JSON and rebuilds them from such JSON. One
 * constructor wraps a list given by the caller; the other checks the magicPattern key, then walks
 * the exportsElementsArray entries, rejecting a repeated elementId and building each element by
 * dispatching on elementType to the matching element class's JSON constructor. getJsonObject
 * writes the magic pattern, the product version and each element's own JSON in list order, the
 * shape the parsing constructor reads back. Any check that fails throws
 * HttpSessionInvalidDataException out of the constructor, so no partly filled instance is
 * returned.
 */
package com.galnemex.server.httpsession;

import java.util.ArrayList;
import java.util.HashSet;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import com.galnemex.server.internal.ProductSettings;

/**
 * 
 * Exports and imports multiple HTTP test session elements at once as JSON data. <p>
 * 
 * The JSON data contains a magic pattern which is checked on import. 
 * Each element is identified by its element id; an import with duplicated element ids is rejected. <p>
 * 
 * The following test session elements can be exported and imported:
 * <ul>
 * <li>Measurement group</li>
 * <li>Input file</li>
 * <li>Basic Authentication</li>
 * <li>Client certificate</li>
 * <li>Delay time</li>
 * <li>General request header field</li>
 * <li>User input field</li>
 * <li>URL</li>
 * <li>URL synch point</li>
 * <li>Cookie modifier</li>
 * <li>Plugin</li>
 * <li>Output file</li>
 * </ul>
 */
public class ExportMultipleSessionElements 
{
	public static final String EXPORT_FILE_NAME_PREFIX = "HttpSessionExport_";
	public static final String EXPORT_FILE_NAME_EXTENSION = ".json";

	/**
	 * Written under magicPattern by getJsonObject and compared exactly on import; any other value
	 * rejects the data.
	 */
	public static final String MAGIC_PATTERN = "ExportHttpSessionElements";
	
	/**
	 * Order matches the order of the JSON array on import, and getJsonObject writes in this same
	 * order, so a round trip keeps the element order.
	 */
	private ArrayList<AbstractSessionElement> exportElementList;

	/**
	 * Keeps the caller's list reference, so later changes the caller makes to that list show up in
	 * getJsonObject and dumpToStdout.
	 */
	public ExportMultipleSessionElements(ArrayList<AbstractSessionElement> exportElementList)
	{
		this.exportElementList = exportElementList;
	}
	
	public ExportMultipleSessionElements(JsonObject exportObject) throws HttpSessionInvalidDataException
	{
		int elementType;
		long elementId; 
		boolean elementInactive;
		JsonObject sessionElementObject;
		JsonArray exportsElementsArray;
		HashSet<Long> uniqueElementIdSet;
		MeasurementGroupSessionElement measurementGroupSessionElement;
		InputFileSessionElement inputFileSessionElement;
		BasicAuthenticationSessionElement basicAuthenticationSessionElement;
		ClientCertificateSessionElement clientCertificateSessionElement;
		DelayTimeSessionElement delayTimeSessionElement;
		GeneralRequestHeaderFieldSessionElement generalRequestHeaderFieldSessionElement;
		UserInputFieldSessionElement userInputFieldSessionElement;
		URLSessionElement urlSessionElement;
		URLSynchPointSessionElement urlSynchPointSessionElement;
		CookieModifierSessionElement cookieModifierSessionElement;
		PluginSessionElement pluginSessionElement;
		OutputFileSessionElement outputFileSessionElement;
		
		exportElementList = new ArrayList<AbstractSessionElement>();
		
		// A missing magicPattern key reads as "", which does not match, so such data is rejected
		// as well.
		if (exportObject.getString("magicPattern", "").compareTo(ExportMultipleSessionElements.MAGIC_PATTERN) != 0)
			throw new HttpSessionInvalidDataException("Invalid object data - magic pattern mismatch");
		
		exportObject.getString("productVersion", "");
		
		// Element ids seen so far in this import; the check runs once per entry.
		uniqueElementIdSet = new HashSet<Long>();
		
		exportsElementsArray = exportObject.get("exportsElementsArray").asArray();
		for (JsonValue jsonValue : exportsElementsArray)
		{
			// Each array entry must be a JSON object.
			sessionElementObject = jsonValue.asObject();
			
			elementType = sessionElementObject.getInt("elementType", AbstractSessionElement.TYPE_INVALID);
			// A missing elementId reads as -1, so two entries that both lack it collide on -1 and
			// the second is rejected as a duplicate.
			elementId = sessionElementObject.getLong("elementId", -1);
			elementInactive = sessionElementObject.getBoolean("elementInactive", false);

			// Checked before adding, so the first occurrence passes; with ids 5, 7, 5 the third
			// entry throws "Duplicated element id detected: 5".
			if (uniqueElementIdSet.contains(elementId) == true)
				throw new HttpSessionInvalidDataException("Duplicated element id detected: " + elementId);
			uniqueElementIdSet.add(elementId);
			
			// The id and inactive flag read above are handed to the chosen element constructor,
			// which reads its remaining fields from the same entry object.
			switch(elementType)
			{
				case AbstractSessionElement.TYPE_MEASUREMENT_GROUP:
					measurementGroupSessionElement = new MeasurementGroupSessionElement(sessionElementObject, elementId, elementInactive);
					exportElementList.add(measurementGroupSessionElement);
					break;
					
				case AbstractSessionElement.TYPE_INPUT_FILE:
					inputFileSessionElement = new InputFileSessionElement(sessionElementObject, elementId, elementInactive);
					exportElementList.add(inputFileSessionElement);
					break;
					
				case AbstractSessionElement.TYPE_BASIC_AUTHENTICATION:
					basicAuthenticationSessionElement = new BasicAuthenticationSessionElement(sessionElementObject, elementId, elementInactive);
					exportElementList.add(basicAuthenticationSessionElement);
					break;
					
				case AbstractSessionElement.TYPE_CLIENT_CERTIFICATE:
					clientCertificateSessionElement = new ClientCertificateSessionElement(sessionElementObject, elementId, elementInactive);
					exportElementList.add(clientCertificateSessionElement);
					break;
					
				case AbstractSessionElement.TYPE_DELAY_TIME:
					delayTimeSessionElement = new DelayTimeSessionElement(sessionElementObject, elementId, elementInactive);
					exportElementList.add(delayTimeSessionElement);
					break;
					
				case AbstractSessionElement.TYPE_GENERAL_REQUEST_HEADER_FIELD:
					generalRequestHeaderFieldSessionElement = new GeneralRequestHeaderFieldSessionElement(sessionElementObject, elementId, elementInactive);
					exportElementList.add(generalRequestHeaderFieldSessionElement);
					break;
					
				case AbstractSessionElement.TYPE_USER_INPUT_FIELD:
					userInputFieldSessionElement = new UserInputFieldSessionElement(sessionElementObject, elementId, elementInactive);
					exportElementList.add(userInputFieldSessionElement);
					break;
					
				case AbstractSessionElement.TYPE_URL:
					urlSessionElement = new URLSessionElement(sessionElementObject, elementId, elementInactive);
					exportElementList.add(urlSessionElement);
					break;
					
				case AbstractSessionElement.TYPE_URL_SYNCH_POINT:
					urlSynchPointSessionElement = new URLSynchPointSessionElement(sessionElementObject, elementId, elementInactive);
					exportElementList.add(urlSynchPointSessionElement);
					break;

				case AbstractSessionElement.TYPE_COOKIE_MODIFIER:
					cookieModifierSessionElement = new CookieModifierSessionElement(sessionElementObject, elementId, elementInactive);
					exportElementList.add(cookieModifierSessionElement);
					break;

				case AbstractSessionElement.TYPE_PLUGIN:
					pluginSessionElement = new PluginSessionElement(sessionElementObject, elementId, elementInactive);
					exportElementList.add(pluginSessionElement);
					break;
					
				case AbstractSessionElement.TYPE_OUTPUT_FILE:
					outputFileSessionElement = new OutputFileSessionElement(sessionElementObject, elementId, elementInactive);
					exportElementList.add(outputFileSessionElement);
					break;

				default:
					// A type matched by no case aborts the whole import; the elements already
					// built are lost with the exception.
					throw new HttpSessionInvalidDataException("Illegal element type: " + elementType);
			}
		}
	}
	
	/**
	 * Returns the internal list itself, so changes made through it affect this object's later
	 * output.
	 */
	public ArrayList<AbstractSessionElement> getExportElementList()
	{
		return (exportElementList);
	}
	
	public JsonObject getJsonObject() 
	{
		JsonObject jsonObject;
		JsonArray exportsElementsArray;
		
		jsonObject = new JsonObject();
		
		jsonObject.add("magicPattern", MAGIC_PATTERN);
		// The import side reads this key but makes no decision on its value.
		jsonObject.add("productVersion", ProductSettings.PRODUCT_VERSION);

		exportsElementsArray = new JsonArray();
		for (AbstractSessionElement sessionElement : exportElementList)
		{
			// The import side expects each of these objects to carry elementType and elementId,
			// with elementInactive optional and defaulting to false.
			exportsElementsArray.add(sessionElement.toJsonObject());
		}
		jsonObject.add("exportsElementsArray", exportsElementsArray);
		
		return (jsonObject);
	}
	
	public void dumpToStdout()
	{
		System.out.println("=== vvv === " + this.getClass().getSimpleName() + "=== vvv ===");
		for (AbstractSessionElement sessionElement : exportElementList)
		{
			sessionElement.dumpToStdout();
		}
		System.out.println("=== ^^^ === " + this.getClass().getSimpleName() + "=== ^^^ ===");
	}
}

/*
 * Holds and validates the settings of a variable extractor that finds a value by an anchor pattern
 * plus a left and a right delimiting pattern, with flags for reverse search and trimming and the
 * index of the match to take. Instances are built directly or from a JsonObject, changed through
 * setters, copied with clone, reduced to a hash over all six settings, and written out as JSON or
 * to standard output. Both constructors and the pattern and index setters reject empty patterns
 * and a negative extractIndex, so a built object always has non-empty patterns and extractIndex of
 * zero or more. toJsonObject writes the same keys the JSON constructor reads, so the two
 * round-trip.
 */
package com.galnemex.server.httpsession;

import com.eclipsesource.json.JsonObject;

/**
 * 
 * Variable extractor which uses an <i>anchorPattern</i>, a <i>leftSidePattern</i> and a <i>rightSidePattern</i>,
 * serialized in JSON format.
 *
 */
public class AnchorLeftRightPatternVariableExtractor extends AbstractVariableExtractor
{
	/**
	 * These initial values are replaced in both constructors before the checks run; an
	 * extractIndex of -1 is refused, so no built object keeps it.
	 */
	private String anchorPattern = "";
	private String leftSidePattern = "";
	private String rightSidePattern = "";
	private boolean searchReverse = false;  
	private boolean trimExtractedValues = false;
	private int extractIndex = -1;

	public AnchorLeftRightPatternVariableExtractor(long elementId, int dataSourceType, String anchorPattern, String leftSidePattern, String rightSidePattern, 
								boolean searchReverse, boolean trimExtractedValues, int extractIndex)
	{
		// Java requires the base constructor to run first, so the checks below run after the base
		// setup; a throw from them discards the half-built object.
		super(elementId, dataSourceType, TYPE_ANCHOR_LEFT_RIGHT_PATTERN);
		
		if (anchorPattern == null)
		    throw new HttpSessionInvalidDataException("anchorPattern is null");
		if (anchorPattern.length() == 0)
		    throw new HttpSessionInvalidDataException("anchorPattern is empty");
		if (leftSidePattern == null)
		    throw new HttpSessionInvalidDataException("leftSidePattern is null");
		if (leftSidePattern.length() == 0)
		    throw new HttpSessionInvalidDataException("leftSidePattern is empty");
		if (rightSidePattern == null)
		    throw new HttpSessionInvalidDataException("rightSidePattern is null");
		if (rightSidePattern.length() == 0)
		    throw new HttpSessionInvalidDataException("rightSidePattern is empty");
		// Zero is the lowest accepted index; only negative values are refused.
		if (extractIndex < 0)
			throw new HttpSessionInvalidDataException("invalid extractIndex");
		
		this.anchorPattern = anchorPattern;
		this.leftSidePattern = leftSidePattern;
		this.rightSidePattern = rightSidePattern;
		this.searchReverse = searchReverse;
		this.trimExtractedValues = trimExtractedValues;
		this.extractIndex = extractIndex;
	}
	
    /**
     * Missing keys fall back to "" or -1, which the checks below then reject, so all three
     * patterns and extractIndex must be present in the JSON; searchReverse and trimExtractedValues
     * may be left out and default to false.
     */
    public AnchorLeftRightPatternVariableExtractor(JsonObject varExtractorObject, long elementId, int dataSourceType, long extractorId) 
	{
    	// Unlike the direct constructor, this one passes the stored extractorId on to the base
    	// class.
    	super(elementId, dataSourceType, TYPE_ANCHOR_LEFT_RIGHT_PATTERN, extractorId);
		
		anchorPattern = varExtractorObject.getString("anchorPattern", "");
		leftSidePattern = varExtractorObject.getString("leftSidePattern", "");
		rightSidePattern = varExtractorObject.getString("rightSidePattern", "");
		searchReverse = varExtractorObject.getBoolean("searchReverse", false);
		trimExtractedValues = varExtractorObject.getBoolean("trimExtractedValues", false);
		extractIndex = varExtractorObject.getInt("extractIndex", -1);
		
		if (anchorPattern.length() == 0)
		    throw new HttpSessionInvalidDataException("anchorPattern is empty");
		if (leftSidePattern.length() == 0)
		    throw new HttpSessionInvalidDataException("leftSidePattern is empty");
		if (rightSidePattern.length() == 0)
		    throw new HttpSessionInvalidDataException("rightSidePattern is empty");
		if (extractIndex < 0)
			throw new HttpSessionInvalidDataException("invalid extractIndex");
    }

	@Override
	public AnchorLeftRightPatternVariableExtractor clone()
	{
		// The copy is built through the validating constructor, with new String copies of the
		// patterns and the element id and data source type taken from the getters.
		return (new AnchorLeftRightPatternVariableExtractor(this.getElementId(), this.getDataSourceType(), 
							new String(anchorPattern), new String(leftSidePattern), new String(rightSidePattern), 
							searchReverse, trimExtractedValues, extractIndex));
	}

	public String getHash() 
	{
		// The string handed to calcHash names each setting, e.g. anchor "id", left "=", right ";",
		// no reverse, trimming on, index 0 gives
		// "|anchorPattern=id|leftSidePattern==|rightSidePattern=;|searchReverse=false|trimExtractedValues=true|extractIndex=0".
		return (calcHash(   "|anchorPattern=" + anchorPattern + "|leftSidePattern=" + leftSidePattern + "|rightSidePattern=" + rightSidePattern 
					   		  + "|searchReverse=" + searchReverse + "|trimExtractedValues=" + trimExtractedValues + "|extractIndex=" + extractIndex
						)
		);
	}

	public String getAnchorPattern()
	{
		return (anchorPattern);
	}
	
	public void setAnchorPattern(String anchorPattern)
	{
		if (anchorPattern == null)
		    throw new HttpSessionInvalidDataException("anchorPattern is null");
		if (anchorPattern.length() == 0)
		    throw new HttpSessionInvalidDataException("anchorPattern is empty");
		this.anchorPattern = anchorPattern;
	}
	
	public String getLeftSidePattern()
	{
		return (leftSidePattern);
	}
	
	public void setLeftSidePattern(String leftSidePattern)
	{
		if (leftSidePattern == null)
		    throw new HttpSessionInvalidDataException("leftSidePattern is null");
		if (leftSidePattern.length() == 0)
		    throw new HttpSessionInvalidDataException("leftSidePattern is empty");
		this.leftSidePattern = leftSidePattern;
	}
	
	public String getRightSidePattern()
	{
		return (rightSidePattern);
	}
	
	public void setRightSidePattern(String rightSidePattern)
	{
		if (rightSidePattern == null)
		    throw new HttpSessionInvalidDataException("rightSidePattern is null");
		if (rightSidePattern.length() == 0)
		    throw new HttpSessionInvalidDataException("rightSidePattern is empty");
		this.rightSidePattern = rightSidePattern;
	}
	
	public boolean isSearchReverse()
	{
		return (searchReverse);
	}
	
	public void setSearchReverse(boolean searchReverse)
	{
		this.searchReverse = searchReverse;
	}
	
	public boolean isTrimExtractedValues()
	{
		return (trimExtractedValues);
	}
	
	public void setTrimExtractedValues(boolean trimExtractedValues)
	{
		this.trimExtractedValues = trimExtractedValues;
	}
	
	public int getExtractIndex()
	{
		return (extractIndex);
	}
	
	public void setExtractIndex(int extractIndex)
	{
		// Same range rule as the constructors: zero or more.
		if (extractIndex < 0)
			throw new HttpSessionInvalidDataException("invalid extractIndex");
		this.extractIndex = extractIndex;
	}
	
	public JsonObject toJsonObject() 
	{
		JsonObject jsonObject;
		
		jsonObject = new JsonObject();
		// The base class fields go in first, then the six settings under the key names the JSON
		// constructor reads back.
		addAbstractVariableExtractorJsonData(jsonObject);
		jsonObject.add("anchorPattern", anchorPattern);
		jsonObject.add("leftSidePattern", leftSidePattern);
		jsonObject.add("rightSidePattern", rightSidePattern);
		jsonObject.add("searchReverse", searchReverse);
		jsonObject.add("trimExtractedValues", trimExtractedValues);
		jsonObject.add("extractIndex", extractIndex);
		return (jsonObject);
	}	
	
	public void dumpToStdout()
	{
		System.out.println("--- vvv --- " + this.getClass().getSimpleName() + "--- vvv ---");
		dumpAbstractVariableExtractorToStdout();
		System.out.println("anchorPattern = " + anchorPattern);
		System.out.println("leftSidePattern = " + leftSidePattern);
		System.out.println("rightSidePattern = " + rightSidePattern);
		System.out.println("searchReverse = " + searchReverse);
		System.out.println("trimExtractedValues = " + trimExtractedValues);
		System.out.println("extractIndex = " + extractIndex);
		System.out.println("--- ^^^ --- " + this.getClass().getSimpleName() + "--- ^^^ ---");
	}
}

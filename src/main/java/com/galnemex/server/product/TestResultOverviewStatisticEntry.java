/*
 * Holds the sample counters of one statistic, identified by an id and ordered by a sort position,
 * plus a map of named extra values that are each typed as long, float or double. The inc and dec
 * methods move the counters one step at a time. An extra value is created the first time its name
 * is set and is updated in place after that. The JSON constructor and toJsonObject both pick long
 * or short member names by the same flag, so data must be read back with the flag it was written
 * with. Entries sort by sort position, and their extra values are always listed sorted by name,
 * ignoring case.
 */
package com.galnemex.server.product;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

public class TestResultOverviewStatisticEntry implements Comparable<TestResultOverviewStatisticEntry>
{
	// Statistic.
	private long statisticId = -1;
	private int statisticSortPosition = -1;

	/**
	 * The five counters start at zero, each inc or dec call moves one of them by exactly one, and
	 * no method checks their range.
	 */
	private long pendingSamples = 0;
	private long passedSamples = 0;
	private long failedWarningSamples = 0;
	private long failedErrorSamples = 0;
	private long failedFatalSamples = 0;
	
	// Statistic values.
	private final HashMap<String, TestResultOverviewStatisticEntrySpecificValue> specificValueMap = 
			new HashMap<String, TestResultOverviewStatisticEntrySpecificValue>();



	public TestResultOverviewStatisticEntry(long statisticId, int statisticSortPosition)
	{
		// Fixed values.
		this.statisticId = statisticId;
		this.statisticSortPosition = statisticSortPosition;
	}

	
	
	/**
	 * The scalar fields are copied, but the value objects are the same instances. Setting an
	 * existing name on the copy therefore also changes the original, while adding a new name stays
	 * local to the copy.
	 */
	public TestResultOverviewStatisticEntry(TestResultOverviewStatisticEntry instanceToClone)
	{
		// Fixed values.
		this.statisticId = instanceToClone.getStatisticId();
		this.statisticSortPosition = instanceToClone.getStatisticSortPosition();
		this.pendingSamples = instanceToClone.getPendingSamples();
		this.passedSamples = instanceToClone.getPassedSamples();
		this.failedWarningSamples = instanceToClone.getFailedWarningSamples();
		this.failedErrorSamples = instanceToClone.getFailedErrorSamples();
		this.failedFatalSamples = instanceToClone.getFailedFatalSamples();
		
		// Copy specific values (the value instances are shared).
		final ArrayList<TestResultOverviewStatisticEntrySpecificValue> specificValueList = instanceToClone.getAllSpecificValuesList();
		for( final TestResultOverviewStatisticEntrySpecificValue specificValue : specificValueList )
		{
			this.specificValueMap.put(specificValue.getName(), specificValue);
		}
	}



	/**
	 * Reads an entry written by toJsonObject with the same useShortNames flag. The version member
	 * must be non-empty, but its content is not compared. Missing numeric members fall back to -1
	 * for id and sort position and to 0 for the counters, while the specific value array member is
	 * required.
	 */
	public TestResultOverviewStatisticEntry(JsonObject statisticObject, boolean useShortNames) throws TestResultInvalidDataException
	{
		if( !useShortNames )
		{
			// Mandatory
			final String productVersion = statisticObject.getString("productVersion", "");
			if( productVersion.length() == 0 ) { throw new TestResultInvalidDataException( "productVersion missing" ); }
			
			this.statisticId 					= statisticObject.getLong("statisticId", -1);
			this.statisticSortPosition 			= statisticObject.getInt("statisticSortPosition", -1);
			this.pendingSamples 				= statisticObject.getLong("pendingSamples", 0);
			this.passedSamples 					= statisticObject.getLong("passedSamples", 0);
			this.failedWarningSamples  			= statisticObject.getLong("failedWarningSamples", 0);
			this.failedErrorSamples             = statisticObject.getLong("failedErrorSamples", 0);
			this.failedFatalSamples             = statisticObject.getLong("failedFatalSamples", 0);

			// Deserialize specific values.
			final JsonArray specificValuesArray = statisticObject.get("specificValuesArray").asArray();
			for( final JsonValue jsonValue : specificValuesArray )
			{
				final JsonObject jsonObject = jsonValue.asObject();
				// Each element is parsed by the value class, which throws if its type code is not
				// one of the three known types; an element whose name repeats an earlier one
				// replaces it.
				final TestResultOverviewStatisticEntrySpecificValue specificValue = new TestResultOverviewStatisticEntrySpecificValue(jsonObject, false);
				specificValueMap.put( specificValue.getName(), specificValue );
			}
		}
		else
		{
			// Mandatory
			final String productVersion = statisticObject.getString("pV", "");
			if( productVersion.length() == 0 ) { throw new TestResultInvalidDataException( "productVersion missing" ); }
			
			this.statisticId  = statisticObject.getLong("si", -1);
			this.statisticSortPosition = statisticObject.getInt("sp", -1);
			this.pendingSamples = statisticObject.getLong("pe", 0);
			this.passedSamples = statisticObject.getLong("pa", 0);
			this.failedWarningSamples = statisticObject.getLong("fw", 0);
			this.failedErrorSamples = statisticObject.getLong("fe", 0);
			this.failedFatalSamples = statisticObject.getLong("ff", 0);

			// Deserialize specific values.
			final JsonArray specificValuesArray = statisticObject.get("svArray").asArray();
			for( final JsonValue jsonValue : specificValuesArray )
			{
				final JsonObject jsonObject = jsonValue.asObject();
				final TestResultOverviewStatisticEntrySpecificValue specificValue = new TestResultOverviewStatisticEntrySpecificValue(jsonObject, true);
				specificValueMap.put( specificValue.getName(), specificValue );
			}
		}
	}

	
	
	public void incPendingSamples() { pendingSamples++; }
	
	public void decPendingSamples() { pendingSamples--; }
	
	public void incPassedSamples() { passedSamples++; }
	
	public void incFailedWarningSamples() { failedWarningSamples++; }
	
	public void incFailedErrorSamples() { failedErrorSamples++; }
	
	public void incFailedFatalSamples() { failedFatalSamples++; }
	

	
	public long getStatisticId() { return this.statisticId; }
	
	public int getStatisticSortPosition() { return this.statisticSortPosition; }
	
	public long getPendingSamples() { return this.pendingSamples; }
	
	public long getPassedSamples() { return this.passedSamples; }
	
	public long getFailedWarningSamples() { return this.failedWarningSamples; }
	
	public long getFailedErrorSamples() { return this.failedErrorSamples; }
	
	public long getFailedFatalSamples() { return this.failedFatalSamples; }
	
	
	
	/**
	 * Creates a long-typed value the first time a name is used and otherwise updates the existing
	 * one. If the name already holds a float or double value, that value's setter throws instead
	 * of changing its type.
	 */
	public void setSpecificLongValue(String name, long value)
	{
		final TestResultOverviewStatisticEntrySpecificValue specificValue = specificValueMap.get(name);
		if( specificValue != null )
		{
			specificValue.setLongValue(value);
		}
		else
		{
			final TestResultOverviewStatisticEntrySpecificValue newSpecificValue = new TestResultOverviewStatisticEntrySpecificValue(name, TestResultOverviewStatisticEntrySpecificValue.DATA_TYPE_LONG);
			newSpecificValue.setLongValue(value);
			specificValueMap.put(name, newSpecificValue);
		}
	}
	
	
	
	/**
	 * Same create-or-update steps as the long setter, for float-typed values; an existing value of
	 * another type makes the setter throw.
	 */
	public void setSpecificFloatValue(String name, float value)
	{
		final TestResultOverviewStatisticEntrySpecificValue specificValue = specificValueMap.get(name);
		if( specificValue != null )
		{
			specificValue.setFloatValue(value);
		}
		else
		{
			final TestResultOverviewStatisticEntrySpecificValue newSpecificValue = new TestResultOverviewStatisticEntrySpecificValue(name, TestResultOverviewStatisticEntrySpecificValue.DATA_TYPE_FLOAT);
			newSpecificValue.setFloatValue(value);
			specificValueMap.put(name, newSpecificValue);
		}
	}
	
	
	
	/**
	 * Same create-or-update steps for double-typed values, with the same type check on an existing
	 * name.
	 */
	public void setSpecificDoubleValue(String name, double value)
	{
		final TestResultOverviewStatisticEntrySpecificValue specificValue = specificValueMap.get(name);
		if( specificValue != null )
		{
			specificValue.setDoubleValue(value);
		}
		else
		{
			final TestResultOverviewStatisticEntrySpecificValue newSpecificValue = new TestResultOverviewStatisticEntrySpecificValue(name, TestResultOverviewStatisticEntrySpecificValue.DATA_TYPE_DOUBLE);
			newSpecificValue.setDoubleValue(value);
			specificValueMap.put(name, newSpecificValue);
		}
	}

	
	
	/**
	 * Builds a new list on each call from the map's values and sorts it by name, ignoring case.
	 * Callers may reorder or shrink the list without touching the map, but the value objects in it
	 * are the live ones.
	 */
	public ArrayList<TestResultOverviewStatisticEntrySpecificValue> getAllSpecificValuesList()
	{
		ArrayList<TestResultOverviewStatisticEntrySpecificValue> resultList = new ArrayList<TestResultOverviewStatisticEntrySpecificValue>(specificValueMap.values());
		Collections.sort(resultList);
		return resultList;
	}



	/**
	 * Writes the version string first, then the id, position and counters, then the specific
	 * values in the order given by getAllSpecificValuesList.
	 */
	public JsonObject toJsonObject(boolean useShortNames)
	{
		final JsonObject jsonObject = new JsonObject();
		if( !useShortNames )
		{
			// Version info, required on deserialization.
			jsonObject.add("productVersion", "4.3.23");
			
			jsonObject.add("statisticId", this.statisticId);
			jsonObject.add("statisticSortPosition", this.statisticSortPosition);
			jsonObject.add("pendingSamples", this.pendingSamples);
			jsonObject.add("passedSamples", this.passedSamples);
			jsonObject.add("failedWarningSamples", this.failedWarningSamples);
			jsonObject.add("failedErrorSamples", this.failedErrorSamples);
			jsonObject.add("failedFatalSamples", this.failedFatalSamples);

			// Serialize specific values.
			final ArrayList<TestResultOverviewStatisticEntrySpecificValue> specificValuesList = getAllSpecificValuesList();

			final JsonArray jsonArray = new JsonArray();
			for( final TestResultOverviewStatisticEntrySpecificValue specificValue : specificValuesList ) 
			{ 
				jsonArray.add( specificValue.toJsonObject(false) );
			}
			jsonObject.add("specificValuesArray", jsonArray);
		}
		else
		{
			// Version info, required on deserialization.
			jsonObject.add("pV", "4.3.23");
			
			jsonObject.add("si", this.statisticId);
			jsonObject.add("sp", this.statisticSortPosition);
			jsonObject.add("pe", this.pendingSamples);
			jsonObject.add("pa", this.passedSamples);
			jsonObject.add("fw", this.failedWarningSamples);
			jsonObject.add("fe", this.failedErrorSamples);
			jsonObject.add("ff", this.failedFatalSamples);

			// Serialize specific values.
			final ArrayList<TestResultOverviewStatisticEntrySpecificValue> specificValuesList = getAllSpecificValuesList();

			final JsonArray jsonArray = new JsonArray();
			for( final TestResultOverviewStatisticEntrySpecificValue specificValue : specificValuesList ) 
			{ 
				jsonArray.add( specificValue.toJsonObject(true) );
			}
			jsonObject.add("svArray", jsonArray);
		}
		return jsonObject;
	}

	
	
	/**
	 * Orders by sort position only, so two entries with equal positions compare as 0 even if their
	 * ids differ, and the -1 default of an unset position sorts before any non-negative position.
	 */
	@Override
	public int compareTo(TestResultOverviewStatisticEntry otherStatisticEntry)
	{
		return Integer.compare(this.statisticSortPosition, otherStatisticEntry.getStatisticSortPosition() );
	}
}

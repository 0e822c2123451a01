/*
 * Counts how often each long value occurs, with one entry per distinct value, and answers
 * percentile queries from those counts. addValue bumps the entry for a value and the running
 * total. Percentile lookups walk the entries in ascending value order, using a list that is built
 * on the first lookup and kept until clearPercentileValueCache is called. The JSON form holds a
 * version string and an array of value entries in ascending order, under long or short member
 * names.
 */
package com.galnemex.server.product;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

public class TestResultPercentileLongValueMap
{
	/**
	 * Keyed by the value itself; when the map is filled through addValue, the counts of all
	 * entries sum to totalAddedValues.
	 */
	private HashMap<Long, TestResultPercentileLongValueMapEntry> percentileMap = new HashMap<Long, TestResultPercentileLongValueMapEntry>(2048);
	long totalAddedValues = 0;	
	
	/**
	 * Sorted snapshot of the entries, where null means it has not been built yet. addValue does
	 * not reset it, so values added after a lookup stay unseen until the cache is cleared.
	 */
	ArrayList<TestResultPercentileLongValueMapEntry> longValueMapEntryCachedList = null;
		

		
	public TestResultPercentileLongValueMap()
	{
	}
	
	
	
	/**
	 * Rebuilds the map and recomputes totalAddedValues from the stored counts, because the total
	 * itself is not written to JSON.
	 */
	public TestResultPercentileLongValueMap(JsonObject statisticObject, boolean useShortNames) throws TestResultInvalidDataException
	{
		if( !useShortNames )
		{
			// Mandatory
			final String productVersion = statisticObject.getString("productVersion", "");
			if( productVersion.length() == 0 ) { throw new TestResultInvalidDataException( "productVersion missing" ); }

			final JsonArray longValueMapEntriesJsonArray = statisticObject.get("longValueMapEntriesArray").asArray();
			for( final JsonValue jsonValue : longValueMapEntriesJsonArray )
			{
				final JsonObject jsonObject = jsonValue.asObject();
				final TestResultPercentileLongValueMapEntry valueMapEntry = new TestResultPercentileLongValueMapEntry(jsonObject, false);				
				this.percentileMap.put(valueMapEntry.getValue(), valueMapEntry);
				totalAddedValues += valueMapEntry.getNumSimilarValues();
			}
		}
		else
		{
			// Mandatory
			final String productVersion = statisticObject.getString("pV", "");
			if( productVersion.length() == 0 ) { throw new TestResultInvalidDataException( "productVersion missing" ); }

			final JsonArray longValueMapEntriesJsonArray = statisticObject.get("lvmeArray").asArray();
			for( final JsonValue jsonValue : longValueMapEntriesJsonArray )
			{
				final JsonObject jsonObject = jsonValue.asObject();
				final TestResultPercentileLongValueMapEntry valueMapEntry = new TestResultPercentileLongValueMapEntry(jsonObject, true);				
				this.percentileMap.put(valueMapEntry.getValue(), valueMapEntry);
				totalAddedValues += valueMapEntry.getNumSimilarValues();
			}
		}
	}

	
	
	/**
	 * A new value starts an entry with count 1 and a repeated value only increments its entry, so
	 * the map grows with distinct values, not with calls.
	 */
	public void addValue(final long value)
	{
		final TestResultPercentileLongValueMapEntry valueMapEntry = percentileMap.get(value);
		if( valueMapEntry == null )
		{
			percentileMap.put(value, new TestResultPercentileLongValueMapEntry(value, 1) );
		}
		else
		{
			valueMapEntry.incrementNumSimilarValues();
		}
		totalAddedValues++;
	}
	
	
	
	public long getTotalAddedValues()
	{
		return this.totalAddedValues;
	}
	
	
	public int getNumberOfDifferentValues()
	{
		return this.percentileMap.size();
	}
	
	
	
	public void clearPercentileValueCache()
	{
		this.longValueMapEntryCachedList = null;
	}
	
	
	/**
	 * Warning cache: clear before use. 
	 * 
	 * @param percentilePercent in range 1..100.
	 * @return value of percentile 1..100 or -1.
	 */
	public long getPercentileValueFromCache(int percentilePercent)
	{
		if( percentilePercent <= 0 || percentilePercent > 100 ) 
		{
			throw new IllegalArgumentException("Invalid percentilePercent");
		}
		
		// With no values there is nothing to rank, so -1 is returned before the cache is built,
		// which also keeps the division below from using a zero total.
		if( totalAddedValues == 0 )
		{
			// No values.
			return -1;
		}
		
		if( longValueMapEntryCachedList == null )
		{
			longValueMapEntryCachedList = getValueMapEntries();
		}
		
		// The 100th percentile is the largest value, which is the last element of the ascending
		// list.
		if( percentilePercent == 100 )
		{
			return longValueMapEntryCachedList.get(longValueMapEntryCachedList.size() - 1).getValue();
		}
		
		// Walks the values upward, adding counts until the share reached is at least the requested
		// percent. Example: 10 added three times and 20 once gives a total of 4. For 50, the first
		// step reaches 3*100/4 = 75 >= 50, so 10 is returned. For 80, 75 falls short and the next
		// step reaches 100, so 20 is returned.
		long numValues = 0;
		for( final TestResultPercentileLongValueMapEntry longValueMapEntry : longValueMapEntryCachedList )
		{
			numValues += longValueMapEntry.getNumSimilarValues();
			
			final float numReachedPercent = numValues * 100.0F / totalAddedValues;			
			if( numReachedPercent >= percentilePercent ) 
			{
				return longValueMapEntry.getValue();
			}
		}
		
		// Falls back to the largest value if the loop ends without reaching the requested percent.
		return longValueMapEntryCachedList.get(longValueMapEntryCachedList.size() - 1).getValue();
	}
	
	
	
	/**
	 * Returns a fresh list sorted by ascending value, and both the percentile cache and
	 * serialization depend on this order.
	 */
	public ArrayList<TestResultPercentileLongValueMapEntry> getValueMapEntries()
	{
		final ArrayList<TestResultPercentileLongValueMapEntry> resultList = new ArrayList<TestResultPercentileLongValueMapEntry>(this.percentileMap.values());
		Collections.sort(resultList);
		return resultList;
	}



	public JsonObject toJsonObject(boolean useShortNames)
	{
		final JsonObject jsonObject = new JsonObject();
		final JsonArray longValueMapEntriesArray = new JsonArray();

		for( final TestResultPercentileLongValueMapEntry valueMapEntry : getValueMapEntries() ) 
		{ 
			longValueMapEntriesArray.add( valueMapEntry.toJsonObject(useShortNames) );
		}
		
		if( !useShortNames )
		{
			// Version info, required on deserialization.
			jsonObject.add("productVersion", "4.3.23");
			jsonObject.add("longValueMapEntriesArray", longValueMapEntriesArray);
		}
		else
		{
			// Version info, required on deserialization.
			jsonObject.add("pV", "4.3.23");
			jsonObject.add("lvmeArray", longValueMapEntriesArray);
		}
		return jsonObject;
	}

	
	
	public void dumpToStdout()
	{
		System.out.println("--- vvv --- " + this.getClass().getSimpleName() + "--- vvv ---");
		System.out.println("totalAddedValues = " + this.totalAddedValues);
		for( final TestResultPercentileLongValueMapEntry valueMapEntry : getValueMapEntries() ) 
		{ 
			valueMapEntry.dumpToStdout();
		}
		System.out.println("--- ^^^ --- " + this.getClass().getSimpleName() + "--- ^^^ ---");
	}
}

/*
 * Stores one distinct long value together with how many times it was added, and sorts by the value
 * itself.
 */
package com.galnemex.server.product;

import com.eclipsesource.json.JsonObject;

public class TestResultPercentileLongValueMapEntry implements Comparable<TestResultPercentileLongValueMapEntry>
{
	private long value = -1;
	/**
	 * Both constructors keep the count at 1 or more by throwing on zero or negative counts,
	 * including a count missing from JSON, which defaults to -1.
	 */
	private long numSimilarValues = -1;



	public TestResultPercentileLongValueMapEntry(long value, long numSimilarValues) throws TestResultInvalidDataException
	{
		// Mandatory
		if( numSimilarValues <= 0 ) { throw new TestResultInvalidDataException( "Invalid number of similar values (1..n)" ); }
		
		this.value = value;
		this.numSimilarValues = numSimilarValues;
	}

	
	
	public TestResultPercentileLongValueMapEntry(JsonObject statisticObject, boolean useShortNames) throws TestResultInvalidDataException
	{
		if( !useShortNames )
		{
			this.value = statisticObject.getLong("value", -1);
			this.numSimilarValues = statisticObject.getLong("numSimilarValues", -1);
		}
		else
		{			
			this.value = statisticObject.getLong("v", -1);
			this.numSimilarValues = statisticObject.getLong("n", -1);
		}

		// Mandatory
		if( this.numSimilarValues <= 0 ) { throw new TestResultInvalidDataException( "Invalid number of similar values (1..n)" ); }
	}
	
	

	/**
	 * Only ever increments, so the count never drops below the positive value it started with.
	 */
	public void incrementNumSimilarValues()
	{
		this.numSimilarValues++;
	}
	
	
	
	public long getValue()
	{
		return this.value;
	}

	
	
	public long getNumSimilarValues()
	{
		return this.numSimilarValues;
	}

	
	
	public JsonObject toJsonObject(boolean useShortNames)
	{
		final JsonObject jsonObject = new JsonObject();
		if( !useShortNames )
		{
			jsonObject.add("value", this.value);
			jsonObject.add("numSimilarValues", this.numSimilarValues);
		}
		else
		{
			jsonObject.add("v", this.value);
			jsonObject.add("n", this.numSimilarValues);
		}
		return jsonObject;
	}

	
	
	public void dumpToStdout()
	{
		System.out.println("value = " + this.value + ", numSimilarValues = " + this.numSimilarValues);
	}



	/**
	 * Long.compare avoids the overflow that subtracting two longs could cause, and ordering by
	 * value gives the ascending lists used for percentile lookups.
	 */
	@Override
	public int compareTo(TestResultPercentileLongValueMapEntry otherInstance)
	{
		return Long.compare(this.value, otherInstance.value);
	}
}

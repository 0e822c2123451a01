/*
 * Holds one named extra value of a statistic entry in one of three numeric types. The type is
 * fixed at construction and checked on every get and set, so the accessors only ever read or write
 * the field of that type. A value is built either empty from a name and a type, or from JSON in
 * long or short member form, and toJsonObject writes back only the field that matches the type.
 */
package com.galnemex.server.product;

import java.util.Arrays;
import java.util.HashSet;

import com.eclipsesource.json.JsonObject;

public class TestResultOverviewStatisticEntrySpecificValue implements Comparable<TestResultOverviewStatisticEntrySpecificValue>
{
	public static final int DATA_TYPE_LONG = 1;
	public static final int DATA_TYPE_FLOAT = 2;
	public static final int DATA_TYPE_DOUBLE = 3;
	
	/**
	 * Lookup set used by both constructors to reject any type code other than the three constants
	 * above.
	 */
	public static final HashSet<Integer> validDataTypeSet = new HashSet<Integer>( Arrays.asList(
			DATA_TYPE_LONG, 
			DATA_TYPE_FLOAT, 
			DATA_TYPE_DOUBLE
			 ));
	
	private String name = "";
	private int dataType = -1;
	/**
	 * All three value fields start at -1, so a value created from a name and type reads -1 until
	 * it is set.
	 */
	private long longValue = -1;
	private float floatValue = -1;
	private double doubleValue = -1;

	
	
	public TestResultOverviewStatisticEntrySpecificValue(String name, int dataType) throws TestResultInvalidDataException
	{
		if( !validDataTypeSet.contains(dataType) ) { throw new TestResultInvalidDataException("Invalid data type = " + dataType); }
		
		this.name = name;
		this.dataType = dataType;
	}
	
	
	
	/**
	 * Reads every value member whatever the type, with missing ones defaulting to -1, and checks
	 * the type only after reading. The name is not checked, so an absent name gets the default
	 * passed to getString.
	 */
	public TestResultOverviewStatisticEntrySpecificValue(JsonObject statisticObject, boolean useShortNames) throws TestResultInvalidDataException
	{
		if( !useShortNames )
		{
			this.name = statisticObject.getString("name", "");
			this.dataType = statisticObject.getInt("dataType", -1);			
			this.longValue = statisticObject.getLong("longValue", -1);
			this.floatValue = statisticObject.getFloat("floatValue", -1);
			this.doubleValue = statisticObject.getDouble("doubleValue", -1);
		}
		else
		{
			this.name = statisticObject.getString("na", "");
			this.dataType = statisticObject.getInt("ty", -1);			
			this.longValue = statisticObject.getLong("lv", -1);
			this.floatValue = statisticObject.getFloat("fv", -1);
			this.doubleValue = statisticObject.getDouble("dv", -1);
		}
		
		if( !validDataTypeSet.contains(dataType) ) { throw new TestResultInvalidDataException("Invalid data type = " + dataType); }
	}
	
	
	
	public String getName() { return this.name; }
	
	public int getDataType() { return this.dataType; }
	
	
	
	/**
	 * Each typed getter and setter compares dataType with its own constant first and throws on a
	 * mismatch. For example, setLongValue on a DATA_TYPE_FLOAT value throws and leaves longValue
	 * unchanged.
	 */
	public void setLongValue(long value) throws TestResultInvalidDataException 
	{ 
		if( this.dataType != DATA_TYPE_LONG ) { throw new TestResultInvalidDataException("Wrong datatype of value"); }
		this.longValue = value; 
	}
	public long getLongValue() throws TestResultInvalidDataException 
	{ 
		if( this.dataType != DATA_TYPE_LONG ) { throw new TestResultInvalidDataException("Wrong datatype of value"); }
		return this.longValue; 
	}
	
	
	
	public void setFloatValue(float value) throws TestResultInvalidDataException 
	{ 
		if( this.dataType != DATA_TYPE_FLOAT ) { throw new TestResultInvalidDataException("Wrong datatype of value"); }
		this.floatValue = value; 
	}
	public float getFloatValue() throws TestResultInvalidDataException 
	{ 
		if( this.dataType != DATA_TYPE_FLOAT ) { throw new TestResultInvalidDataException("Wrong datatype of value"); }
		return this.floatValue; 
	}
	
	
	
	public void setDoubleValue(double value)
	{ 
		if( this.dataType != DATA_TYPE_DOUBLE ) { throw new TestResultInvalidDataException("Wrong datatype of value"); }
		this.doubleValue = value; 
	}
	public double getDoubleValue()
	{ 
		if( this.dataType != DATA_TYPE_DOUBLE ) { throw new TestResultInvalidDataException("Wrong datatype of value"); }
		return this.doubleValue; 
	}

	
	
	/**
	 * Writes only the member for the current type, so a DATA_TYPE_DOUBLE value yields name,
	 * dataType and doubleValue; the default branch throws for any other type code.
	 */
	public JsonObject toJsonObject(boolean useShortNames) throws TestResultInvalidDataException
	{
		final JsonObject jsonObject = new JsonObject();
		if( !useShortNames )
		{
			jsonObject.add("name", this.name);
			jsonObject.add("dataType", this.dataType);
			
			switch( this.dataType )
			{
				case DATA_TYPE_LONG:
					jsonObject.add("longValue", this.longValue);
					break;
					
				case DATA_TYPE_FLOAT:
					jsonObject.add("floatValue", this.floatValue);
					break;
					
				case DATA_TYPE_DOUBLE:
					jsonObject.add("doubleValue", this.doubleValue);
					break;
					
				default:
					throw new TestResultInvalidDataException("Invalid datatype = " + this.dataType);
			}
		}
		else
		{
			jsonObject.add("na", this.name);
			jsonObject.add("ty", this.dataType);
			
			switch( this.dataType )
			{
				case DATA_TYPE_LONG:
					jsonObject.add("lv", this.longValue);
					break;
					
				case DATA_TYPE_FLOAT:
					jsonObject.add("fv", this.floatValue);
					break;
					
				case DATA_TYPE_DOUBLE:
					jsonObject.add("dv", this.doubleValue);
					break;
					
				default:
					throw new TestResultInvalidDataException("Invalid datatype = " + this.dataType);
			}
		}
		return jsonObject;
	}

	
	
	/**
	 * Compares names ignoring case, so names such as A and a compare as 0 even though the owning
	 * map keeps them as separate keys.
	 */
	@Override
	public int compareTo(TestResultOverviewStatisticEntrySpecificValue otherSpecificValue)
	{
		return this.name.compareToIgnoreCase( otherSpecificValue.getName() );
	}
}

/*
 * Describes one declared statistic: an id, a type that must be one of five accepted strings, a
 * title, and display settings such as subtitle, y-axis title, unit text, sort position, a summary
 * flag and a background colour. Every string field is kept non-null: the fields start as empty
 * strings, and the constructors and the setters for the optional strings reject null. toJsonObject
 * and the json constructor form a matched pair with two key sets, long names or abbreviated ones,
 * chosen by useShortNames. The reader must therefore be given the same flag the writer used.
 * Instances sort by sortPosition.
 */
package com.galnemex.server.product;

import java.util.Arrays;
import java.util.HashSet;

import com.eclipsesource.json.JsonObject;

/**
 * Declared statistic.<br>
 */
public class TestResultDeclaredStatistic implements Comparable<TestResultDeclaredStatistic> {

	/**
	 * Accepted statisticType values; any other string, including the empty default, makes every
	 * constructor throw.
	 */
	public static final String STATISTIC_TYPE_SAMPLE_EVENT_TIME_CHART = "sample-event-time-chart";
	public static final String STATISTIC_TYPE_THROUGHPUT_TIME_CHART = "throughput-time-chart";
	public static final String STATISTIC_TYPE_CUMULATIVE_COUNTER_LONG = "cumulative-counter-long";
	public static final String STATISTIC_TYPE_EFFICIENCY_RATIO_PERCENT = "efficiency-ratio-percent";
	public static final String STATISTIC_TYPE_AVERAGE_AND_CURRENT_VALUE = "average-and-current-value";

	/**
	 * Those statistic types which are accepted as valid.<br>
	 */
	public static final HashSet<String> VALID_STATISTIC_TYPES_SET = new HashSet<>(
			Arrays.asList(STATISTIC_TYPE_SAMPLE_EVENT_TIME_CHART, STATISTIC_TYPE_THROUGHPUT_TIME_CHART, STATISTIC_TYPE_CUMULATIVE_COUNTER_LONG,
					STATISTIC_TYPE_EFFICIENCY_RATIO_PERCENT, STATISTIC_TYPE_AVERAGE_AND_CURRENT_VALUE));

	/**
	 * Defaults kept by the short constructor and used as fallbacks by the json constructor: id and
	 * sort position -1, empty strings and a false summary flag.
	 */
	private long statisticId = -1;
	private String statisticType = "";
	private String statisticTitle = "";
	private String statisticSubtitle = "";
	private String yAxisTitle = "";
	private String unitText = "";
	private int sortPosition = -1;
	private boolean addToSummaryStatistic = false;
	private String backgroundColor = "";

	/**
	 * Minimal form: only the type and the title are checked, and the other fields keep their
	 * defaults, so sortPosition stays -1.
	 */
	public TestResultDeclaredStatistic(long statisticId, String statisticType, String statisticTitle) {
		if (TestResultDeclaredStatistic.VALID_STATISTIC_TYPES_SET.contains(statisticType) == false)
			throw new TestResultInvalidDataException("Invalid statisticType");
		if (statisticTitle == null)
			throw new TestResultInvalidDataException("statisticTitle is null");

		this.statisticId = statisticId;
		this.statisticType = statisticType;
		this.statisticTitle = statisticTitle;
	}

	/**
	 * Full form: statisticId and sortPosition are stored as given without range checks, while each
	 * string argument must be non-null.
	 */
	public TestResultDeclaredStatistic(long statisticId, String statisticType, String statisticTitle, String statisticSubtitle, String yAxisTitle,
			String unitText, int sortPosition, boolean addToSummaryStatistic, String backgroundColor) {
		if (TestResultDeclaredStatistic.VALID_STATISTIC_TYPES_SET.contains(statisticType) == false)
			throw new TestResultInvalidDataException("Invalid statisticType");
		if (statisticTitle == null)
			throw new TestResultInvalidDataException("statisticTitle is null");
		if (statisticSubtitle == null)
			throw new TestResultInvalidDataException("statisticSubtitle is null");
		if (yAxisTitle == null)
			throw new TestResultInvalidDataException("yAxisTitle is null");
		if (unitText == null)
			throw new TestResultInvalidDataException("unitText is null");
		if (backgroundColor == null)
			throw new TestResultInvalidDataException("backgroundColor is null");

		this.statisticId = statisticId;
		this.statisticType = statisticType;
		this.statisticTitle = statisticTitle;
		this.statisticSubtitle = statisticSubtitle;
		this.yAxisTitle = yAxisTitle;
		this.unitText = unitText;
		this.sortPosition = sortPosition;
		this.addToSummaryStatistic = addToSummaryStatistic;
		this.backgroundColor = backgroundColor;
	}

	/**
	 * Re-creates the object from its json object.<br>
	 */
	public TestResultDeclaredStatistic(JsonObject statisticObject, boolean useShortNames) throws TestResultInvalidDataException {
		// Both branches read the same fields and differ only in key names, so the title is read
		// from "statisticTitle" or from "sTi". Missing keys fall back to the same defaults the
		// fields start with.
		String productVersion;
		if (useShortNames == false) {
			// A non-empty version is required, but its value is not compared with anything, and it
			// is not stored.
			productVersion = statisticObject.getString("productVersion", "");
			if (productVersion.length() == 0)
				throw new TestResultInvalidDataException("productVersion missing");

			this.statisticId = statisticObject.getLong("statisticId", -1);
			this.statisticType = statisticObject.getString("statisticType", "");
			this.statisticTitle = statisticObject.getString("statisticTitle", "");
			this.statisticSubtitle = statisticObject.getString("statisticSubtitle", "");
			this.yAxisTitle = statisticObject.getString("yAxisTitle", "");
			this.unitText = statisticObject.getString("unitText", "");
			this.sortPosition = statisticObject.getInt("sortPosition", -1);
			this.addToSummaryStatistic = statisticObject.getBoolean("addToSummaryStatistic", false);
			this.backgroundColor = statisticObject.getString("backgroundColor", "");
		} else {
			productVersion = statisticObject.getString("pV", "");
			if (productVersion.length() == 0)
				throw new TestResultInvalidDataException("productVersion missing");

			this.statisticId = statisticObject.getLong("sId", -1);
			this.statisticType = statisticObject.getString("sTy", "");
			this.statisticTitle = statisticObject.getString("sTi", "");
			this.statisticSubtitle = statisticObject.getString("sSub", "");
			this.yAxisTitle = statisticObject.getString("yAT", "");
			this.unitText = statisticObject.getString("uTx", "");
			this.sortPosition = statisticObject.getInt("sPo", -1);
			this.addToSummaryStatistic = statisticObject.getBoolean("aSu", false);
			this.backgroundColor = statisticObject.getString("bCo", "");
		}

		// Validation runs after reading so that the same checks cover both key styles; a missing
		// type reads as the empty string and is rejected here.
		if (TestResultDeclaredStatistic.VALID_STATISTIC_TYPES_SET.contains(this.statisticType) == false)
			throw new TestResultInvalidDataException("Invalid statisticType");
		if (this.statisticTitle == null)
			throw new TestResultInvalidDataException("statisticTitle is null");
		if (this.statisticSubtitle == null)
			throw new TestResultInvalidDataException("statisticSubtitle is null");
		if (this.yAxisTitle == null)
			throw new TestResultInvalidDataException("yAxisTitle is null");
		if (this.unitText == null)
			throw new TestResultInvalidDataException("unitText is null");
		if (this.backgroundColor == null)
			throw new TestResultInvalidDataException("backgroundColor is null");
	}

	/**
	 * Type, title and id have no setters, so they are fixed once constructed; the optional strings
	 * keep the constructors' non-null rule.
	 */
	public void setStatisticSubtitle(String statisticSubtitle) {
		if (statisticSubtitle == null)
			throw new TestResultInvalidDataException("statisticSubtitle is null");
		this.statisticSubtitle = statisticSubtitle;
	}

	public void setyAxisTitle(String yAxisTitle) {
		if (yAxisTitle == null)
			throw new TestResultInvalidDataException("yAxisTitle is null");
		this.yAxisTitle = yAxisTitle;
	}

	public void setUnitText(String unitText) {
		if (unitText == null)
			throw new TestResultInvalidDataException("unitText is null");
		this.unitText = unitText;
	}

	/**
	 * No range check: any int, including the -1 default, is stored and used as it is by compareTo.
	 */
	public void setSortPosition(int sortPosition) {
		this.sortPosition = sortPosition;
	}

	public void setAddToSummaryStatistic(boolean addToSummaryStatistic) {
		this.addToSummaryStatistic = addToSummaryStatistic;
	}

	public void setBackgroundColor(String backgroundColor) {
		if (backgroundColor == null)
			throw new TestResultInvalidDataException("backgroundColor is null");
		this.backgroundColor = backgroundColor;
	}

	public long getStatisticId() {
		return this.statisticId;
	}

	public String getStatisticType() {
		return this.statisticType;
	}

	public String getStatisticTitle() {
		return this.statisticTitle;
	}

	public String getStatisticSubtitle() {
		return this.statisticSubtitle;
	}

	public String getyAxisTitle() {
		return yAxisTitle;
	}

	public int getSortPosition() {
		return this.sortPosition;
	}

	public boolean isAddToSummaryStatistic() {
		return this.addToSummaryStatistic;
	}

	public String getBackgroundColor() {
		return backgroundColor;
	}

	/**
	 * Writes every field, with keys that mirror the json constructor's branch for the same flag.
	 * The version is written as a constant and is not taken from the object.
	 */
	public JsonObject toJsonObject(boolean useShortNames) {
		JsonObject jsonObject = new JsonObject();
		if (useShortNames == false) {
			jsonObject.add("productVersion", "4.3.23");
			jsonObject.add("statisticId", this.statisticId);
			jsonObject.add("statisticType", this.statisticType);
			jsonObject.add("statisticTitle", this.statisticTitle);
			jsonObject.add("statisticSubtitle", this.statisticSubtitle);
			jsonObject.add("yAxisTitle", this.yAxisTitle);
			jsonObject.add("unitText", this.unitText);
			jsonObject.add("sortPosition", this.sortPosition);
			jsonObject.add("addToSummaryStatistic", this.addToSummaryStatistic);
			jsonObject.add("backgroundColor", this.backgroundColor);
		} else {
			jsonObject.add("pV", "4.3.23");
			jsonObject.add("sId", this.statisticId);
			jsonObject.add("sTy", this.statisticType);
			jsonObject.add("sTi", this.statisticTitle);
			jsonObject.add("sSub", this.statisticSubtitle);
			jsonObject.add("yAT", this.yAxisTitle);
			jsonObject.add("uTx", this.unitText);
			jsonObject.add("sPo", this.sortPosition);
			jsonObject.add("aSu", this.addToSummaryStatistic);
			jsonObject.add("bCo", this.backgroundColor);
		}
		return jsonObject;
	}

	/**
	 * Sorts ascending by sortPosition, so statistics left at -1 come before positioned ones, and
	 * equal positions compare as 0 whatever their ids. Widening the ints to long for Long.compare
	 * avoids the overflow a plain subtraction could cause.
	 */
	@Override
	public int compareTo(TestResultDeclaredStatistic otherTestResultDeclaredStatistic) {
		return Long.compare(this.sortPosition, otherTestResultDeclaredStatistic.getSortPosition());
	}

	/**
	 * Prints all values to stdout.
	 */
	public void dump() {
		// Brackets the output with marker lines named after the runtime class, so an instance of a
		// subclass shows its own name.
		System.out.println("--- vvv --- " + this.getClass().getSimpleName() + " --- vvv ---");
		System.out.println("statisticId = " + this.statisticId);
		System.out.println("statisticType = " + this.statisticType);
		System.out.println("statisticTitle = " + this.statisticTitle);
		System.out.println("statisticSubtitle = " + this.statisticSubtitle);
		System.out.println("yAxisTitle = " + this.yAxisTitle);
		System.out.println("unitText = " + this.unitText);
		System.out.println("sortPosition = " + this.sortPosition);
		System.out.println("addToSummaryStatistic = " + this.addToSummaryStatistic);
		System.out.println("backgroundColor = " + this.backgroundColor);
		System.out.println("--- ^^^ --- " + this.getClass().getSimpleName() + " --- ^^^ ---");
	}
}

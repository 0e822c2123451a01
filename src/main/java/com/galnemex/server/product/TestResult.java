/*
 * Holds one test result as a type code plus optional statistic sections, and converts it to and
 * from a single json object. The json constructor first checks the magic pattern, a non-empty
 * product version, an accepted type and the presence of the useShortNames flag. Only then does it
 * read each section, and only when that section's key is present. It passes the flag on to each
 * section's own parser, so that parser reads the same key style the section was written with.
 * toJsonObject writes the same keys and skips null sections, so a result that is written and read
 * back keeps the same sections. Results can be ordered by the peak concurrent users in their
 * measured samples, or with NumberOfUsersComparator by the configured number of concurrent users.
 */
package com.galnemex.server.product;

import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;

import com.eclipsesource.json.JsonObject;

/**
 * Test result file: Json object containing the test results (only a test result object of type "load test" atm).<br>
 */
public class TestResult implements Comparable<TestResult> {

	/**
	 * Prefix of test result file names.<br>
	 */
	public static final String TEST_RESULT_FILE_NAME_PREFIX = "TestResult_";

	/**
	 * Extension of test result json file names.<br>
	 */
	public static final String TEST_RESULT_FILE_EXTENSION = ".json";

	/**
	 * Marks a json object as a valid test result.<br>
	 */
	public static final String MAGIC_PATTERN = "TestResult";

	/**
	 * Type codes stored in testResultType. INVALID is only the field's initial value and is not in
	 * the accepted set, so every constructor rejects it.
	 */
	public static final int TEST_RESULT_TYPE_INVALID = -1;
	public static final int TEST_RESULT_TYPE_LOAD_TEST = 1;

	/**
	 * Those test result types which are accepted as valid.<br>
	 */
	public static final HashSet<Integer> VALID_TEST_RESULT_TYPES_SET = new HashSet<>(Arrays.asList(TestResult.TEST_RESULT_TYPE_LOAD_TEST));

	/**
	 * Every section starts as null and stays null unless it is set through its setter or found in
	 * the json; a null section is left out by toJsonObject.
	 */
	private int testResultType = TestResult.TEST_RESULT_TYPE_INVALID;
	private TestjobProperties testjobProperties = null;
	private TestResultSummaryStatistic testResultSummaryStatistic = null;
	private TestResultMeasuredAndFailedSamples testResultMeasuredAndFailedSamples = null;
	private TestResultRealtimeStatistics testResultRealtimeStatistics = null;
	private TestResultOverviewStatistic testResultOverviewStatistic = null;
	private TestResultMeasuredErrorMap testResultMeasuredErrorMap = null;

	/**
	 * Only types in VALID_TEST_RESULT_TYPES_SET are accepted: 1 passes, while -1 or 2 throw.
	 */
	public TestResult(int testResultType) throws TestResultInvalidDataException {
		if (TestResult.VALID_TEST_RESULT_TYPES_SET.contains(testResultType) == false)
			throw new TestResultInvalidDataException("Invalid test result type");
		this.testResultType = testResultType;
	}

	/**
	 * Re-creates a test result from its json object.<br>
	 */
	public TestResult(JsonObject statisticObject) throws TestResultInvalidDataException, IOException {
		// An absent key yields the empty string, which fails the comparison, so objects without
		// the marker are rejected before anything else is read.
		String magicPattern = statisticObject.getString("magicPattern", "");
		if (magicPattern.compareTo(TestResult.MAGIC_PATTERN) != 0)
			throw new TestResultInvalidDataException("Invalid object data - magic pattern mismatch");
		String productVersion = statisticObject.getString("productVersion", "");
		if (productVersion.length() == 0)
			throw new TestResultInvalidDataException("No product version specified");

		// A missing type falls back to TEST_RESULT_TYPE_INVALID, which the set lookup below then
		// rejects.
		this.testResultType = statisticObject.getInt("testResultType", TEST_RESULT_TYPE_INVALID);
		if (TestResult.VALID_TEST_RESULT_TYPES_SET.contains(this.testResultType) == false)
			throw new TestResultInvalidDataException("Invalid test result type");

		// Presence is checked separately because otherwise the false default of getBoolean would
		// quietly choose the long key names for a file that lacks the flag.
		if (statisticObject.names().contains("useShortNames") == false)
			throw new TestResultInvalidDataException("'useShortNames' boolean value missing");
		boolean useShortNames = statisticObject.getBoolean("useShortNames", false);

		// Each section is optional and independent: a missing key leaves its field null instead of
		// failing, while a present key whose value is not a json object makes asObject throw.
		JsonObject jsonObject;
		if (statisticObject.names().contains("testjobProperties") == true) {
			jsonObject = statisticObject.get("testjobProperties").asObject();
			this.testjobProperties = new TestjobProperties(jsonObject);
		}
		if (statisticObject.names().contains("summaryStatistic") == true) {
			jsonObject = statisticObject.get("summaryStatistic").asObject();
			this.testResultSummaryStatistic = new TestResultSummaryStatistic(jsonObject, useShortNames);
		}
		if (statisticObject.names().contains("measuredAndFailedSamples") == true) {
			jsonObject = statisticObject.get("measuredAndFailedSamples").asObject();
			this.testResultMeasuredAndFailedSamples = new TestResultMeasuredAndFailedSamples(jsonObject, useShortNames);
		}
		if (statisticObject.names().contains("realtimeStatistics") == true) {
			jsonObject = statisticObject.get("realtimeStatistics").asObject();
			this.testResultRealtimeStatistics = new TestResultRealtimeStatistics(jsonObject, useShortNames);
		}
		if (statisticObject.names().contains("overviewStatistic") == true) {
			jsonObject = statisticObject.get("overviewStatistic").asObject();
			this.testResultOverviewStatistic = new TestResultOverviewStatistic(jsonObject, useShortNames);
		}
		if (statisticObject.names().contains("measuredErrorMap") == true) {
			jsonObject = statisticObject.get("measuredErrorMap").asObject();
			this.testResultMeasuredErrorMap = new TestResultMeasuredErrorMap(jsonObject, useShortNames);
		}
	}

	public int getTestResultType() {
		return this.testResultType;
	}

	public void setTestjobProperties(TestjobProperties testjobProperties) {
		this.testjobProperties = testjobProperties;
	}

	public TestjobProperties getTestjobProperties() {
		return this.testjobProperties;
	}

	public void setTestResultSummaryStatistic(TestResultSummaryStatistic testResultSummaryStatistic) {
		this.testResultSummaryStatistic = testResultSummaryStatistic;
	}

	public TestResultSummaryStatistic getTestResultSummaryStatistic() {
		return this.testResultSummaryStatistic;
	}

	public void setTestResultMeasuredAndFailedSamples(TestResultMeasuredAndFailedSamples testResultMeasuredAndFailedSamples) {
		this.testResultMeasuredAndFailedSamples = testResultMeasuredAndFailedSamples;
	}

	public TestResultMeasuredAndFailedSamples getTestResultMeasuredAndFailedSamples() {
		return this.testResultMeasuredAndFailedSamples;
	}

	public void setTestResultRealtimeStatistics(TestResultRealtimeStatistics testResultRealtimeStatistics) {
		this.testResultRealtimeStatistics = testResultRealtimeStatistics;
	}

	public TestResultRealtimeStatistics getTestResultRealtimeStatistics() {
		return this.testResultRealtimeStatistics;
	}

	public void setTestResultOverviewStatistic(TestResultOverviewStatistic testResultOverviewStatistic) {
		this.testResultOverviewStatistic = testResultOverviewStatistic;
	}

	public TestResultOverviewStatistic getTestResultOverviewStatistic() {
		return this.testResultOverviewStatistic;
	}

	public void setTestResultMeasuredErrorMap(TestResultMeasuredErrorMap testResultMeasuredErrorMap) {
		this.testResultMeasuredErrorMap = testResultMeasuredErrorMap;
	}

	public TestResultMeasuredErrorMap getTestResultMeasuredErrorMap() {
		return this.testResultMeasuredErrorMap;
	}

	/**
	 * Writes the header keys first, including the useShortNames flag that the json constructor
	 * requires, and passes the same flag to each section so the whole tree uses one key style.
	 */
	public JsonObject toJsonObject(boolean useShortNames) throws IOException {
		JsonObject resultObject = new JsonObject();
		resultObject.add("magicPattern", TestResult.MAGIC_PATTERN);
		resultObject.add("productVersion", "4.3.23");
		resultObject.add("testResultType", this.testResultType);
		resultObject.add("useShortNames", useShortNames);

		// testjobProperties takes no flag and is written through getAsJsonObject in the same form
		// whatever key style the other sections use.
		if (this.testjobProperties != null) {
			JsonObject jsonObject = this.testjobProperties.getAsJsonObject();
			resultObject.add("testjobProperties", jsonObject);
		}
		if (this.testResultSummaryStatistic != null) {
			JsonObject jsonObject = this.testResultSummaryStatistic.toJsonObject(useShortNames);
			resultObject.add("summaryStatistic", jsonObject);
		}
		if (this.testResultMeasuredAndFailedSamples != null) {
			JsonObject jsonObject = this.testResultMeasuredAndFailedSamples.toJsonObject(useShortNames);
			resultObject.add("measuredAndFailedSamples", jsonObject);
		}
		if (this.testResultRealtimeStatistics != null) {
			JsonObject jsonObject = this.testResultRealtimeStatistics.toJsonObject(useShortNames);
			resultObject.add("realtimeStatistics", jsonObject);
		}
		if (this.testResultOverviewStatistic != null) {
			JsonObject jsonObject = this.testResultOverviewStatistic.toJsonObject(useShortNames);
			resultObject.add("overviewStatistic", jsonObject);
		}
		if (this.testResultMeasuredErrorMap != null) {
			JsonObject jsonObject = this.testResultMeasuredErrorMap.toJsonObject(useShortNames);
			resultObject.add("measuredErrorMap", jsonObject);
		}
		return resultObject;
	}

	/**
	 * Orders by the peak concurrent users from the measured-and-failed samples section, so both
	 * results need that section set before they are compared or sorted.
	 */
	@Override
	public int compareTo(TestResult otherInstance) {
		return Long.compare(this.testResultMeasuredAndFailedSamples.getPeakConcurrentUsers(), 
				otherInstance.testResultMeasuredAndFailedSamples.getPeakConcurrentUsers());
	}

	/**
	 * Orders results by their testjobConcurrentUsers property, using -1 as the fallback passed to
	 * the lookup, so a result read with that fallback sorts before any non-negative count. Both
	 * results need testjobProperties set.
	 */
	public static class NumberOfUsersComparator implements Comparator<TestResult> {

		@Override
		public int compare(TestResult testResult1, TestResult testResult2) {
			long numberOfUsers1 = testResult1.testjobProperties.getPropertyAsInt("testjobConcurrentUsers", -1);
			long numberOfUsers2 = testResult2.testjobProperties.getPropertyAsInt("testjobConcurrentUsers", -1);
			return Long.compare(numberOfUsers1, numberOfUsers2);
		}
		
	}
}

/*
 * Collects timed measurement values for one statistic into buckets of samplingGranularity
 * milliseconds. Alongside the per-bucket MergedAverageLongValue objects it keeps a running count,
 * sum, latest, min, max and a percentile map. Values arrive through addSample, and a live
 * TestResultRealtimeSamplingGranularityThread also pushes clock ticks through
 * receiveSamplingGranularityTimestamp, so that periods without values still get a bucket. When a
 * new bucket key first appears, the previous open bucket is handed to registered listeners. While
 * realtime, getSamples and toJsonObject refuse to run. The JSON constructor reads the keys that
 * toJsonObject writes. Counters and buckets are guarded by the samplesMap monitor, and listeners
 * by listenersList.
 */
package com.galnemex.server.product;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

/**
 *  Event time samples management for realtime updated object.
 */
public class TestResultRealtimeSampleEventTimeSamples implements TestResultRealtimeSamplingGranularityInterface {

	  /**
	   * Passed with every listener call so a listener can tell which statistic a bucket belongs
	   * to.
	   */
	  private final long statisticId;

	  /**
	   * Bucket width in milliseconds, used as the divisor that turns a timestamp into a bucket
	   * key; a value of zero would make addSample and addTimestamp throw ArithmeticException.
	   */
	  private final long samplingGranularity;

	  /**
	   * Counts only values given to addSample, not timestamp-only ticks; it is atomic so
	   * getTotalAddedSamples and listener calls can read it without taking the samplesMap lock.
	   */
	  private AtomicLong totalAddedSamples = new AtomicLong();

	  // control sum
	  private long totalAddedSum = 0;

	  // last added sample value
	  private long latestValue = -1;

	  // min value
	  private long minValue = -1;

	  // max value
	  private long maxValue = -1;

	  // HashMap of samples (long granularity-timestamp => MergedAverageLongValue)
	  // needs synchronization!
	  private final HashMap<Long, MergedAverageLongValue> samplesMap = new HashMap<Long, MergedAverageLongValue>(2048);

	  // needs synchronization!
	  private TestResultPercentileLongValueMap percentileValueMap = new TestResultPercentileLongValueMap();

	  // containing object reference
	  private TestResultSummaryStatistic testResultSummaryStatistic = null;

	  // last placed sample in samplesMap, not yet propagated to listeners
	  private MergedAverageLongValue latestMergedSample = null;

	  // only for realtime updated object
	  private volatile boolean isRealtime = false;

	  // only for realtime updated object
	  private ArrayList<TestResultRealtimeSampleEventTimeSamplesListenerInterface>
	               listenersList = new ArrayList<TestResultRealtimeSampleEventTimeSamplesListenerInterface>();


	  //
	  // constructors
	  //
	  /**
	   *  create empty object
	   */
	  public TestResultRealtimeSampleEventTimeSamples(long statisticId,
	                                                  long samplingGranularity,
	                                                  TestResultSummaryStatistic testResultSummaryStatistic) {
	    super();

	    this.statisticId = statisticId;
	    this.samplingGranularity = samplingGranularity;
	    this.testResultSummaryStatistic = testResultSummaryStatistic;

	    // testResultSummaryStatistic is dereferenced here, so it must not be null; realtime mode
	    // is switched on only when its tick thread exists and is still running.
	    TestResultRealtimeSamplingGranularityThread samplingGranularityThread = testResultSummaryStatistic.getSamplingGranularityThread();

        if ((samplingGranularityThread != null) && samplingGranularityThread.isAlive()) {
	      isRealtime = true;
	      // From here the tick thread calls receiveSamplingGranularityTimestamp on its own thread,
	      // so addTimestamp can run alongside addSample; both serialize on the samplesMap lock.
	      samplingGranularityThread.registerReceiver(this);
	    }
	  }

	  /**
	   *  create object from JsonObject
	   *
	   * @param statisticObject  statistic by TestResultRealtimeSampleEventTimeSamples.toJsonObject(..)
	   * @param useShortNames  true if to use short name property keys (like productVersion => pV), false for long names
	   */
	  public TestResultRealtimeSampleEventTimeSamples(JsonObject statisticObject,
	                                                  boolean useShortNames)
	                                       throws TestResultInvalidDataException {

	    super();

	    // create object from long name property keys
	    if (useShortNames == false) {
	        // product version
	        String productVersion = statisticObject.getString("productVersion", "");
	        // An absent or empty version makes the whole object invalid; the value itself is not
	        // compared with anything.
	        if (productVersion.length() == 0) {
	          throw new TestResultInvalidDataException("productVersion missing");
	        }

	        // statisticId
	        statisticId = statisticObject.getLong("statisticId", -1);

	        // samplingGranularity
	        samplingGranularity = statisticObject.getLong("samplingGranularity", -1);

	        // totalAddedSamples
	        totalAddedSamples.set(statisticObject.getLong("totalAddedSamples", 0));

	        // totalAddedSum
	        totalAddedSum = statisticObject.getLong("totalAddedSum", 0);

	        // latestValue
	        latestValue = statisticObject.getLong("latestValue", -1);

	        // minValue
	        minValue = statisticObject.getLong("minValue", -1);

	        // maxValue
	        maxValue = statisticObject.getLong("maxValue", -1);

	        // samplesArray
	        JsonArray jsonSamplesArray = statisticObject.get("samplesArray").asArray();

	        // Each stored bucket is keyed by its own stored timestamp divided by
	        // samplingGranularity; two entries landing on the same key reject the whole input.
	        for (JsonValue jsonValue : jsonSamplesArray) {
	          JsonObject jsonObject = jsonValue.asObject();
	          // The false flag makes each bucket read long property names, matching the outer
	          // object.
	          MergedAverageLongValue mergedAverageLongValue = new MergedAverageLongValue(jsonObject, false);

	          // check and put sample
	          long granularityTimestamp = mergedAverageLongValue.getTimestamp() / samplingGranularity;

	          if (samplesMap.containsKey(granularityTimestamp)) {
	            throw new TestResultInvalidDataException("Duplicated granularityTimestamp : "
	                                                      + granularityTimestamp);
	          }
	          samplesMap.put(granularityTimestamp, mergedAverageLongValue);
	        }

	        // percentileValueMap
	        JsonObject percentileValueMapObject = statisticObject.get("percentileValueMap").asObject();
	        // Replaces the empty map created by the field initializer with the one read from JSON.
	        percentileValueMap = new TestResultPercentileLongValueMap(percentileValueMapObject, false);
	    }
	    else {
	        // product version
	        String productVersion = statisticObject.getString("pV", "");
	        // Same checks and defaults as the long-name branch, using the abbreviated keys written
	        // by toJsonObject(true, ..).
	        if (productVersion.length() == 0) {
	          throw new TestResultInvalidDataException("productVersion missing");
	        }

	        // statisticId
	        statisticId = statisticObject.getLong("sI", -1);

	        // samplingGranularity
	        samplingGranularity = statisticObject.getLong("sG", -1);

	        // totalAddedSamples
	        totalAddedSamples.set(statisticObject.getLong("tA", 0));

	        // totalAddedSum
	        totalAddedSum = statisticObject.getLong("tS", 0);

	        // latestValue
	        latestValue = statisticObject.getLong("lV", -1);

	        // minValue
	        minValue = statisticObject.getLong("miV", -1);

	        // maxValue
	        maxValue = statisticObject.getLong("maV", -1);

	        // samplesArray
	        JsonArray jsonSamplesArray = statisticObject.get("sA").asArray();

	        for (JsonValue jsonValue : jsonSamplesArray) {
	          JsonObject jsonObject = jsonValue.asObject();
	          // The true flag makes each bucket read short property names as well.
	          MergedAverageLongValue mergedAverageLongValue = new MergedAverageLongValue(jsonObject, true);

	          // check and put sample
	          long granularityTimestamp = mergedAverageLongValue.getTimestamp() / samplingGranularity;

	          if (samplesMap.containsKey(granularityTimestamp)) {
	            throw new TestResultInvalidDataException("Duplicated granularityTimestamp : "
	                                                      + granularityTimestamp);
	          }
	          samplesMap.put(granularityTimestamp, mergedAverageLongValue);
	        }

	        // percentileValueMap
	        JsonObject percentileValueMapObject = statisticObject.get("pMap").asObject();
	        percentileValueMap = new TestResultPercentileLongValueMap(percentileValueMapObject, true);
	    }
	  }


	  /**
	   * Lifts the realtime block on getSamples and toJsonObject; it does not itself deregister
	   * from the tick thread.
	   */
	  public void setMeasuringCompleted() {
	    isRealtime = false;
	  }

	  public long getStatisticId() {
	    return statisticId;
	  }

	  public long getSamplingGranularity() {
	    return samplingGranularity;
	  }

	  /**
	   * add sample
	   */
	  public void addSample(long value, long timestamp) {
	    // Integer division picks the bucket: with granularity 1000, timestamp 12345 gives key 12,
	    // as does any timestamp from 12000 to 12999.
	    long granularityTimestamp = timestamp / samplingGranularity;

	    // Counters, min/max, percentiles and the bucket change under one lock, so getters that
	    // take the same lock never see a half-applied value.
	    synchronized (samplesMap) {
	      totalAddedSamples.incrementAndGet();
	      totalAddedSum += value;
	      latestValue = value;

	      // -1 means no value yet, so the first value sets both min and max; values 7, 3, 9 end
	      // with min 3 and max 9.
	      if (minValue == -1) { minValue = value; }
	      else {
	        if (value < minValue) { minValue = value; }
	      }

	      if (maxValue == -1) { maxValue = value; }
	      else {
	        if (value > maxValue) { maxValue = value; }
	      }

	      percentileValueMap.addValue(value);

	      // check existing sample for this granularityTimestamp
	      MergedAverageLongValue oldMergedSample = samplesMap.get(granularityTimestamp);

	      // A key not yet in the map starts a new bucket, and only at that point is the previously
	      // opened bucket published to listeners.
	      if (oldMergedSample == null) {
	        // notify last MergedAverageLongValue added to listeners
	        if (latestMergedSample != null) { notifyRealtimeSampleListeners(latestMergedSample); }

	        // put new MergedAverageLongValue
	        MergedAverageLongValue newMergedSample = new MergedAverageLongValue();
	        newMergedSample.addValue(value);
	        // The bucket is stamped with the end of its period: key 12 with granularity 1000 gives
	        // 12 * 1000 + 1000 = 13000, closing the range 12000..12999.
	        newMergedSample.setTimestamp(              // set to milliseconds of end of sampling granularity
	                (granularityTimestamp * samplingGranularity) + samplingGranularity
	        );
	        // Concurrent users are captured once, when the bucket is created, and not updated as
	        // later values join it.
	        newMergedSample.setConcurrentUsers(testResultSummaryStatistic.getNumberOfConcurrentUsers());
	        samplesMap.put(granularityTimestamp, newMergedSample);
	        // Held as the open bucket until a later new key causes it to be published.
	        latestMergedSample = newMergedSample;
	      }
	      else {
	        // Later values in the same period only merge into the existing bucket; listeners are
	        // not called.
	        oldMergedSample.addValue(value);
	      }
	    }
	  }

	  /**
	   * adds only timestamp
	   */
	  public void addTimestamp(long timestamp) {
	    // The tick path touches no counters, min/max or percentiles, only the bucket map.
	    long granularityTimestamp = timestamp / samplingGranularity;

	    synchronized (samplesMap) {
	      // check existing sample for this granularityTimestamp
	      MergedAverageLongValue oldMergedSample = samplesMap.get(granularityTimestamp);

	      // A tick in a period that has no bucket yet creates an empty, timestamp-only bucket. It
	      // also publishes the previous bucket, so listeners get it even when no further values
	      // arrive. If a value already opened this period's bucket, the tick does nothing.
	      if (oldMergedSample == null) {
	        // notify last MergedAverageLongValue added to listeners
	        if (latestMergedSample != null) { notifyRealtimeSampleListeners(latestMergedSample); }

	        // put new MergedAverageLongValue
	        MergedAverageLongValue newTimestampOnlyMergedSample = new MergedAverageLongValue();
	        newTimestampOnlyMergedSample.setTimestamp(           // set to milliseconds of end of sampling granularity
	                (granularityTimestamp * samplingGranularity) + samplingGranularity
	        );

	        newTimestampOnlyMergedSample.setConcurrentUsers(testResultSummaryStatistic.getNumberOfConcurrentUsers());
	        samplesMap.put(granularityTimestamp, newTimestampOnlyMergedSample);
	        latestMergedSample = newTimestampOnlyMergedSample;
	      }
	    }
	  }

	  /**
	   * add timestamp by TestResultRealtimeSamplingGranularityInterface
	   */
	  public void receiveSamplingGranularityTimestamp(long timestamp) { this.addTimestamp(timestamp); }

	  /**
	   * notify listeners
	   */
	  private void notifyRealtimeSampleListeners(MergedAverageLongValue mergedAverageLongValue) {
	    // Runs on the thread that called addSample or addTimestamp while that thread holds
	    // samplesMap, so a slow listener delays every adder.
	    synchronized (listenersList) {
	      for (TestResultRealtimeSampleEventTimeSamplesListenerInterface listenerInterface : listenersList) {
	        try {
	          // The count passed may already include the value that opened the new bucket.
	          listenerInterface.newSampleEventTimeSample(statisticId, mergedAverageLongValue, totalAddedSamples.get());
	        }
	        catch (Exception ex) {
	          // A listener failure is wrapped and rethrown, so the remaining listeners are skipped
	          // for this bucket and the exception reaches the adding caller; on the tick path the
	          // tick thread logs it.
	          throw new RuntimeException("Error in implementation of TestResultRealtimeSampleEventTimeSamplesListenerInterface.newSampleEventTimeSample(..)", ex);
	        }
	      }
	    }
	  }

	  public long getMinValue() {
	    synchronized (samplesMap) { return minValue; }
	  }

	  public long getAverageValue() {
	    synchronized (samplesMap) {
	      // Returns -1 before any value; otherwise sum/count is rounded to nearest, e.g. sum 10
	      // over 4 values gives 2.5, rounded to 3.
	      if (totalAddedSamples.get() == 0) { return -1L; }

	      return Math.round(totalAddedSum / (double) totalAddedSamples.get());
	    }
	  }

	  public long getMaxValue() {
	    synchronized (samplesMap) { return maxValue; }
	  }

	  public long getLatestValue() {
	    synchronized (samplesMap) { return latestValue; }
	  }

	  public long getTotalAddedSamples() {
	    // Read without the samplesMap lock, so during a concurrent addSample it may already count
	    // a value whose sum and min/max are not yet updated.
	    return totalAddedSamples.get();
	  }

	  public ArrayList<MergedAverageLongValue> getSamples() {
	    // Only allowed when not realtime, i.e. after setMeasuringCompleted or for an object built
	    // from JSON.
	    if (isRealtime) {
	      throw new RuntimeException("Method " + this.getClass().getSimpleName()
	                                  + ".getSamples() not supported at real-time");
	    }

	    // 512 is only the initial capacity.
	    ArrayList<MergedAverageLongValue> resultList = new ArrayList<MergedAverageLongValue>(512);
	    synchronized (samplesMap) {
	      resultList.addAll(samplesMap.values());
	    }
	    // Order comes from MergedAverageLongValue's own compareTo, not from the HashMap.
	    Collections.sort(resultList);

	    return resultList;
	  }

	  public TestResultPercentileLongValueMap getPercentileValueMap() {
	    // The field itself is returned, not a copy.
	    synchronized (samplesMap) { return percentileValueMap; }
	  }

	  /**
	   * create JSON object for object serialization, using same property keys as class constructor
	   *
	   * @see TestResultRealtimeSampleEventTimeSamples#TestResultRealtimeSampleEventTimeSamples(JsonObject, boolean)
	   *
	   * @param useShortNames     true if to use short names for property keys
	   * @param includePercentileValueMap  true if to include PercentileValueMap
	   */
	  public JsonObject toJsonObject(boolean useShortNames, boolean includePercentileValueMap) {

	    // Checked before getSamples, which repeats the same realtime check.
	    if (isRealtime) {
	      throw new RuntimeException("Method " + this.getClass().getSimpleName()
	                                  + ".toJsonObject(..) not supported at real-time");
	    }

	    JsonArray jsonArray = new JsonArray();

	    // Buckets are written in getSamples' sorted order, so the array order follows
	    // MergedAverageLongValue's compareTo.
	    ArrayList<MergedAverageLongValue> samplesList = getSamples();
	    for (MergedAverageLongValue mergedAverageLongValue : samplesList) {
	      jsonArray.add(mergedAverageLongValue.toJsonObject(useShortNames));
	    }

	    JsonObject resultObject = new JsonObject();

	    if (useShortNames == false) {
	        // The JSON constructor requires this key to be present and non-empty.
	        resultObject.add("productVersion", "4.3.23");
	        resultObject.add("statisticId", statisticId);
	        resultObject.add("samplingGranularity", samplingGranularity);
	        resultObject.add("totalAddedSamples", totalAddedSamples.get());
	        resultObject.add("totalAddedSum", totalAddedSum);
	        resultObject.add("latestValue", latestValue);
	        resultObject.add("minValue", minValue);
	        resultObject.add("maxValue", maxValue);
	        resultObject.add("samplesArray", jsonArray);
	        if (includePercentileValueMap == true) {
	          resultObject.add("percentileValueMap", percentileValueMap.toJsonObject(false));
	        }
	    }
	    else {
	        // Short-name keys; each must match the keys read by the constructor's short-name
	        // branch.
	        resultObject.add("pV", "4.3.23");
	        resultObject.add("sI", statisticId);
	        resultObject.add("sG", samplingGranularity);
	        resultObject.add("tA", totalAddedSamples.get());
	        resultObject.add("tS", totalAddedSum);
	        resultObject.add("lV", latestValue);
	        resultObject.add("miV", minValue);
	        resultObject.add("maV", maxValue);
	        resultObject.add("sA", jsonArray);
	        if (includePercentileValueMap == true) {
	          resultObject.add("pMap", percentileValueMap.toJsonObject(true));
	        }
	    }

	    return resultObject;
	  }

	  /**
	   * Writes a debug listing to standard output; unlike getSamples it is allowed while realtime.
	   */
	  public void dump() {
	                               System.out.println("--- vvv --- " + this.getClass().getSimpleName() + " --- vvv ---");
	                               System.out.println("statisticId = " + statisticId);
	                               System.out.println("samplingGranularity = " + samplingGranularity);

	    synchronized (samplesMap) { System.out.println("totalAddedSamples = " + totalAddedSamples.get());
	                                System.out.println("totalAddedSum = " + totalAddedSum);
	                                System.out.println("latestValue = " + latestValue);
	                                System.out.println("minValue = " + minValue);
	                                System.out.println("maxValue = " + maxValue);

	                                int entryIndex = -1;
	                                // Buckets print in HashMap iteration order, not sorted, and
	                                // entryIndex simply counts from 0 in that order.
	                                for (Map.Entry<Long, MergedAverageLongValue> entry : samplesMap.entrySet()) {
	                                  entryIndex++;
	                                  long granularityTimestamp = entry.getKey();
	                                  MergedAverageLongValue mergedAverageLongValue = entry.getValue();

                                      // Buckets created only by ticks have no average to print.
                                      if (mergedAverageLongValue.isTimestampOnly()) {
                                        System.out.println("[" + entryIndex
                                                   + "] granularityTimestamp = " + granularityTimestamp
                                                   + " [timestamp only]");

                                      }
                                      else {
                                        System.out.println("[" + entryIndex
                                                           + "] granularityTimestamp = " + granularityTimestamp
                                                           + ", mergedAverageLongValue ="
                                                           + mergedAverageLongValue.getAverageValue());
                                      }
	                                }
                                  }

                                  // Printed after the samplesMap lock has been released.
                                  percentileValueMap.dumpToStdout();

                                  System.out.println("--- ^^^ --- " + this.getClass().getSimpleName() + " --- ^^^ ---");
                                }

	  /**
	   * Optionally sends the buckets added so far to the new listener, then adds it to the
	   * listener list so it also receives later buckets.
	   */
	  public void registerRealtimeListener(TestResultRealtimeSampleEventTimeSamplesListenerInterface listenerInterface, boolean includeAllAlreadyAddedSamples) {
	    // create ArrayList of already added samples
	    ArrayList<MergedAverageLongValue> alreadyAddedSamplesList = null;

	    // samplesMap is held until the listener is registered, so no bucket can be published
	    // between the snapshot and the registration.
	    synchronized (samplesMap) {
	      if (includeAllAlreadyAddedSamples == true) {
	        // The size only sets the initial capacity.
	        alreadyAddedSamplesList = new ArrayList<MergedAverageLongValue>(samplesMap.size());
	        synchronized (samplesMap) {
	          alreadyAddedSamplesList.addAll(samplesMap.values());
	          Collections.sort(alreadyAddedSamplesList);

	          // remove latest sample
	          if (alreadyAddedSamplesList.size()>0) {
	            // The last element after sorting is dropped because the open bucket still reaches
	            // listeners later through notifyRealtimeSampleListeners; an empty map gives an
	            // empty list.
	            alreadyAddedSamplesList.remove(alreadyAddedSamplesList.size()-1);
	          }
	        }
	      }

	      // call listener interface method with sorted ArrayList of already added samples
	      if (includeAllAlreadyAddedSamples == true) {
	        try {
	          // Called under the samplesMap lock and before registration, so the old list always
	          // arrives before any new-sample call.
	          listenerInterface.oldSampleEventTimeSamplesList(statisticId, alreadyAddedSamplesList, totalAddedSamples.get());
	        }
	        catch (Exception ex) {
	          // A failing listener is not registered, since the exception leaves the method before
	          // the add.
	          throw new RuntimeException("Error in implementation of TestResultRealtimeSampleEventTimeSamplesListenerInterface.oldSampleEventTimeSamplesList(..)", ex);
	        }
	      }

	      // NOW register new listener
	      synchronized (listenersList) {
	        // Duplicates are not checked, so a listener registered twice gets each bucket twice.
	        listenersList.add(listenerInterface);
	      }
	    }
	  }

	  public void deregisterRealtimeListener(TestResultRealtimeSampleEventTimeSamplesListenerInterface listenerInterface) {
	    synchronized (listenersList) {
	      // ArrayList.remove drops only the first matching entry, found by equals.
	      listenersList.remove(listenerInterface);
	    }
	  }

	  public void deregisterAllRealtimeListeners() {
	    synchronized (listenersList) {
	      // Only the listeners are cleared; this object stays registered with the tick thread.
	      listenersList.clear();
	    }
	  }

}

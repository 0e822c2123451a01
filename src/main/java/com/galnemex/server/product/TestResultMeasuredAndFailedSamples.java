/*
 * Collects the pass and fail events of a running test into time buckets of fixed length and hands
 * each finished bucket to registered realtime listeners. It can also be rebuilt from the JSON of a
 * stored result. Each add method turns a timestamp into a bucket index by dividing it by the
 * sampling granularity. The first event in a new bucket pushes the previously created bucket to
 * the listeners, then stores a fresh sample that copies pending samples, concurrent users and CPU
 * load from the shared summary statistic. The bucket map and latest bucket are guarded by the
 * map's monitor, the listener list by its own monitor, and the running totals are atomic counters.
 */
package com.galnemex.server.product;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicLong;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

/**
# Thread-Safety: full thread safe
 */
public class TestResultMeasuredAndFailedSamples implements TestResultRealtimeSamplingGranularityInterface
{
  /**
   * Length of one bucket, in the same unit as the timestamps. Every add method divides by it, so
   * it must be nonzero or an ArithmeticException is thrown.
   */
  private long samplingGranularity;
  /**
   * Buckets keyed by bucket index (timestamp / samplingGranularity). Map access is done inside
   * synchronized (samplesMap), and that same lock also guards latestMergedSample.
   */
  private HashMap<Long, MergedMeasuredAndFailedSample> samplesMap;
  /**
   * Running totals for the whole run, kept apart from the buckets. They are atomic so the add
   * methods can increment them before taking the map lock.
   */
  private AtomicLong totalPassedSamples;
  private AtomicLong totalFailedSamples;
  /**
   * Source of the pending samples, concurrent users and CPU load copied into each bucket when it
   * is created. The JSON constructor does not set it.
   */
  private TestResultSummaryStatistic testResultSummaryStatistic;
  /**
   * Most recently created bucket. It is sent to listeners only once a later bucket is created, so
   * the bucket still being filled is not notified.
   */
  private MergedMeasuredAndFailedSample latestMergedSample;
  /**
   * Listeners told about finished buckets, guarded by synchronized (listenerList).
   */
  private ArrayList<TestResultMeasuredAndFailedSamplesListenerInterface> listenerList;

  /**
   * Used for live collection: the map starts empty and no listener is registered.
   */
  public TestResultMeasuredAndFailedSamples(long samplingGranularity, TestResultSummaryStatistic testResultSummaryStatistic)
  {
    // Used for preparing this instance for real time monitoring (test run in progress, samples are collected)
    super();

    this.samplesMap = new HashMap<Long, MergedMeasuredAndFailedSample>(512);
    this.totalPassedSamples = new AtomicLong();
    this.totalFailedSamples = new AtomicLong();
    this.samplingGranularity = samplingGranularity;
    this.testResultSummaryStatistic = testResultSummaryStatistic;
    this.latestMergedSample = null;
    this.listenerList = new ArrayList<TestResultMeasuredAndFailedSamplesListenerInterface>();
  } // TestResultMeasuredAndFailedSamples()


  /**
   * Rebuilds the buckets from JSON written by toJsonObject with the same useShortNames flag. A
   * missing or empty product version is rejected, missing totals default to 0 and a missing
   * granularity defaults to -1.
   */
  public TestResultMeasuredAndFailedSamples(JsonObject statisticObject, boolean useShortNames) throws TestResultInvalidDataException
  {
    // Used for instantiation of an old test result
    super();

    this.samplesMap = new HashMap<Long, MergedMeasuredAndFailedSample>(512);
    this.totalPassedSamples = new AtomicLong();
    this.totalFailedSamples = new AtomicLong();
    this.latestMergedSample = null;
    this.listenerList = new ArrayList<TestResultMeasuredAndFailedSamplesListenerInterface>();

    if (useShortNames == false)
    {
      String productVersion = statisticObject.getString("productVersion", "");
      if (productVersion.length() == 0)
      {
        throw new TestResultInvalidDataException("productVersion missing");
      } // if

      this.samplingGranularity = statisticObject.getLong("samplingGranularity", -1);

      // Unlike the other keys, the samples array is read without a default value.
      JsonArray mergedMeasuredAndFailedSamplesArray = statisticObject.get("mergedMeasuredAndFailedSamplesArray").asArray();
      for (JsonValue jsonValue : mergedMeasuredAndFailedSamplesArray)
      {
        JsonObject jsonObject = jsonValue.asObject();
        MergedMeasuredAndFailedSample mergedMeasuredAndFailedSample = new MergedMeasuredAndFailedSample(jsonObject, false);
        //
        long granularityTimestamp = mergedMeasuredAndFailedSample.getTimestamp() / samplingGranularity;
        // The map key is rebuilt from each stored sample's timestamp. For example, a sample
        // stamped 13000 with granularity 1000 goes under key 13. A later sample with the same key
        // replaces the earlier one.
        this.samplesMap.put(granularityTimestamp, mergedMeasuredAndFailedSample);
      } // for

      this.totalPassedSamples.set(statisticObject.getLong("totalPassedSamples", 0));
      this.totalFailedSamples.set(statisticObject.getLong("totalFailedSamples", 0));
    }
    else
    {
      String productVersion = statisticObject.getString("pV", "");
      if (productVersion.length() == 0)
      {
        throw new TestResultInvalidDataException("productVersion missing");
      } // if

      this.samplingGranularity = statisticObject.getLong("sG", -1);

      // The short-name branch mirrors the long-name one, using the abbreviated keys written by
      // toJsonObject(true).
      JsonArray mergedMeasuredAndFailedSamplesArray = statisticObject.get("samplesArray").asArray();
      for (JsonValue jsonValue : mergedMeasuredAndFailedSamplesArray)
      {
        JsonObject jsonObject = jsonValue.asObject();
        MergedMeasuredAndFailedSample mergedMeasuredAndFailedSample = new MergedMeasuredAndFailedSample(jsonObject, true);
        //
        long granularityTimestamp = mergedMeasuredAndFailedSample.getTimestamp() / samplingGranularity;
        this.samplesMap.put(granularityTimestamp, mergedMeasuredAndFailedSample);
      } // for

      this.totalPassedSamples.set(statisticObject.getLong("tpS", 0));
      this.totalFailedSamples.set(statisticObject.getLong("tfS", 0));
    } // if
  } // TestResultMeasuredAndFailedSamples()


  public long getSamplingGranularity()
  {
    return this.samplingGranularity;
  } // getSamplingGranularity()


  public void addPassedSample(long timestamp)
  {
    // The total is counted even when the bucket already exists. Because it is incremented before
    // the lock, a listener notified below already sees this sample in the passed total, although
    // the sample belongs to the new bucket.
    this.totalPassedSamples.incrementAndGet();
    //
    long granularityTimestamp = timestamp / this.samplingGranularity;
    //
    synchronized (this.samplesMap)
    {
      MergedMeasuredAndFailedSample oldMergedSample = this.samplesMap.get(granularityTimestamp);
      // First event of a new bucket: the previous bucket is treated as finished and sent to
      // listeners before the new one replaces it as latestMergedSample.
      if (oldMergedSample == null)
      {
        if (this.latestMergedSample != null)
        {
          // Send the old and *finished* previous sample for realtime evaluation
          notifyRealtimeSampleListeners(this.latestMergedSample);
        } // if

        MergedMeasuredAndFailedSample newMergedSample = new MergedMeasuredAndFailedSample();
        newMergedSample.incPassedSamples();
        // Pending samples, users and CPU load are captured only when the bucket is created. Later
        // events in the same bucket leave them unchanged.
        newMergedSample.setPendingSamples(testResultSummaryStatistic.getPendingSamples());
        // The bucket is stamped with the end of its interval. With granularity 1000 and timestamp
        // 12345, index 12 gives 12*1000+1000 = 13000.
        newMergedSample.setTimestamp(granularityTimestamp * this.samplingGranularity + this.samplingGranularity); // End of the granularity interval
        newMergedSample.setConcurrentUsers(testResultSummaryStatistic.getNumberOfConcurrentUsers());
        newMergedSample.setOsCpuLoadPercent(testResultSummaryStatistic.getOsCpuLoadPercent());
        this.samplesMap.put(granularityTimestamp, newMergedSample);
        //
        this.latestMergedSample = newMergedSample;
      }
      else
      {
        // Same bucket: only its pass count grows, and no listener is notified.
        oldMergedSample.incPassedSamples();
      } // if
    } // synchronized
  } // addPassedSample()


  /**
   * Same as addPassedSample, except that it counts a failure in the total and in the bucket.
   */
  public void addFailedSample(long timestamp)
  {
    this.totalFailedSamples.incrementAndGet();
    //
    long granularityTimestamp = timestamp / this.samplingGranularity;
    //
    synchronized (this.samplesMap)
    {
      MergedMeasuredAndFailedSample oldMergedSample = this.samplesMap.get(granularityTimestamp);
      if (oldMergedSample == null)
      {
        if (this.latestMergedSample != null)
        {
          // Send the old and *finished* previous sample for realtime evaluation
          notifyRealtimeSampleListeners(this.latestMergedSample);
        } // if

        MergedMeasuredAndFailedSample newMergedSample = new MergedMeasuredAndFailedSample();
        newMergedSample.incFailedSamples();
        newMergedSample.setPendingSamples(testResultSummaryStatistic.getPendingSamples());
        newMergedSample.setTimestamp(granularityTimestamp * this.samplingGranularity + this.samplingGranularity); // End of the granularity interval
        newMergedSample.setConcurrentUsers(testResultSummaryStatistic.getNumberOfConcurrentUsers());
        newMergedSample.setOsCpuLoadPercent(testResultSummaryStatistic.getOsCpuLoadPercent());
        this.samplesMap.put(granularityTimestamp, newMergedSample);
        //
        this.latestMergedSample = newMergedSample;
      }
      else
      {
        oldMergedSample.incFailedSamples();
      } // if
    } // synchronized
  } // addFailedSample()


  /**
   * Creates an empty bucket for this timestamp's interval if none exists. This way an interval
   * with no pass or fail still gets a record with the load snapshot, and the previous bucket is
   * still sent to listeners when time moves on. Totals are not touched, and an existing bucket is
   * left as it is.
   */
  public void addTimestamp(long timestamp)
  {
    // This method is mainly not called by addPassedSample()/addFailedSample() but instead by the TestResultRealtimeSamplingGranularityInterface
    long granularityTimestamp = timestamp / this.samplingGranularity;
    //
    synchronized (this.samplesMap)
    {
      MergedMeasuredAndFailedSample oldMergedSample = this.samplesMap.get(granularityTimestamp);
      if (oldMergedSample == null)
      {
        if (this.latestMergedSample != null)
        {
          // Send the old and *finished* previous sample for realtime evaluation
          notifyRealtimeSampleListeners(this.latestMergedSample);
        } // if

        MergedMeasuredAndFailedSample newTimestampOnlyMergedSample = new MergedMeasuredAndFailedSample();
        newTimestampOnlyMergedSample.setTimestamp(granularityTimestamp * this.samplingGranularity + this.samplingGranularity); // End of the granularity interval
        //
        newTimestampOnlyMergedSample.setPendingSamples(testResultSummaryStatistic.getPendingSamples());
        newTimestampOnlyMergedSample.setConcurrentUsers(testResultSummaryStatistic.getNumberOfConcurrentUsers());
        newTimestampOnlyMergedSample.setOsCpuLoadPercent(testResultSummaryStatistic.getOsCpuLoadPercent());
        this.samplesMap.put(granularityTimestamp, newTimestampOnlyMergedSample);
        //
        this.latestMergedSample = newTimestampOnlyMergedSample;
      } // if
    } // synchronized
  } // addTimestamp()


  /**
   * Periodic tick from the granularity interface, passed on to addTimestamp.
   */
  @Override
  public void receiveSamplingGranularityTimestamp(long timestamp)
  {
    addTimestamp(timestamp);
  } // receiveSamplingGranularityTimestamp()


  /**
   * Called only by the add methods while they hold the samplesMap lock, so listeners run inside
   * both that lock and the listenerList lock. Each listener receives the finished bucket plus the
   * current totals.
   */
  private void notifyRealtimeSampleListeners(MergedMeasuredAndFailedSample latestMergedSample)
  {
    // Send latest sample to all registered listeners
    synchronized (this.listenerList) // Never do synchronized() in your implementation of receiveNewMeasuredAndFailedSample(..)!
    {
      for (TestResultMeasuredAndFailedSamplesListenerInterface listenerInterface : this.listenerList)
      {
        try
        {
          listenerInterface.receiveNewMeasuredAndFailedSample(latestMergedSample, totalPassedSamples.get(), totalFailedSamples.get());
        }
        catch (Exception ex)
        {
          // A listener exception is wrapped and rethrown. The remaining listeners are skipped, and
          // the calling add method exits before storing its new bucket.
          throw new RuntimeException("Error in implementation of TestResultMeasuredAndFailedSamplesListenerInterface.receiveNewMeasuredAndFailedSample(..)", ex);
        } // try
      } // for
    } // synchronized
  } // notifyRealtimeSampleListeners()


  public long getTotalPassedSamples()
  {
    return this.totalPassedSamples.get();
  } // getTotalPassedSamples()


  public long getTotalFailedSamples()
  {
    return this.totalFailedSamples.get();
  } // getTotalFailedSamples()


  /**
   * Returns a new list separate from the map, sorted by the samples' natural ordering (oldest
   * first per the inline comment), so callers can walk it without holding the lock.
   */
  public ArrayList<MergedMeasuredAndFailedSample> getAllMergedSamples()
  {
    ArrayList<MergedMeasuredAndFailedSample> resultList = new ArrayList<MergedMeasuredAndFailedSample>(this.samplesMap.size());
    synchronized (this.samplesMap)
    {
      resultList.addAll(this.samplesMap.values());
    } // synchronized
    Collections.sort(resultList); // Sort by time stamp - oldest timestamp is first element

    return resultList;
  } // getAllMergedSamples()


  /**
   * Highest concurrent user count over all buckets, or -1 when there are no buckets.
   */
  public long getPeakConcurrentUsers()
  {
    long maxConcurrentUsers = -1;

    synchronized (this.samplesMap)
    {
      for (MergedMeasuredAndFailedSample mergedMeasuredAndFailedSample : this.samplesMap.values())
      {
        long concurrentUsers = mergedMeasuredAndFailedSample.getConcurrentUsers();
        if (concurrentUsers > maxConcurrentUsers)
        {
          maxConcurrentUsers = concurrentUsers;
        } // if
      } // for
    } // synchronized

    return maxConcurrentUsers;
  } // getPeakConcurrentUsers()


  /**
   * Highest pending sample count over all buckets, or -1 when there are no buckets.
   */
  public long getPeakPendingSamples()
  {
    long maxPendingSamples = -1;

    synchronized (this.samplesMap)
    {
      for (MergedMeasuredAndFailedSample mergedMeasuredAndFailedSample : this.samplesMap.values())
      {
        long pendingSamples = mergedMeasuredAndFailedSample.getPendingSamples();
        if (pendingSamples > maxPendingSamples)
        {
          maxPendingSamples = pendingSamples;
        } // if
      } // for
    } // synchronized

    return maxPendingSamples;
  } // getPeakPendingSamples()


  /**
   * Averages CPU load over the buckets whose value is not negative; negative values count as not
   * measured. For example, 40, 55 and -1 give 95 / 2 = 47.5, rounded to 48. Returns -1 when no
   * bucket has a value.
   */
  public int getAverageOsCpuLoadPercent()
  {
    long validSamples = 0;
    long sumCpu = 0;

    synchronized (this.samplesMap)
    {
      for (MergedMeasuredAndFailedSample mergedMeasuredAndFailedSample : this.samplesMap.values())
      {
        int osCpuLoadPercent = mergedMeasuredAndFailedSample.getOsCpuLoadPercent();
        if (osCpuLoadPercent >= 0)
        {
          validSamples++;
          sumCpu = sumCpu + osCpuLoadPercent;
        } // if
      } // for
    } // synchronized

    if (validSamples == 0)
    {
      return -1; // Error
    } // if

    return Math.round(((float) sumCpu / (float) validSamples));
  } // getAverageOsCpuLoadPercent()


  /**
   * Writes the sorted buckets, the granularity and the totals under long or abbreviated keys that
   * the JSON constructor reads back. The product version entry is a fixed string, which the
   * constructor requires to be non-empty.
   */
  public JsonObject toJsonObject(boolean useShortNames)
  {
    JsonObject resultObject = new JsonObject();

    JsonArray mergedMeasuredAndFailedSamplesArray = new JsonArray();
    for (MergedMeasuredAndFailedSample mergedMeasuredAndFailedSample : getAllMergedSamples())
    {
      mergedMeasuredAndFailedSamplesArray.add(mergedMeasuredAndFailedSample.toJsonObject(useShortNames));
    } // for

    if (useShortNames == false)
    {
      resultObject.add("productVersion", "4.3.23");
      resultObject.add("samplingGranularity", this.samplingGranularity);
      resultObject.add("mergedMeasuredAndFailedSamplesArray", mergedMeasuredAndFailedSamplesArray);
      resultObject.add("totalPassedSamples", this.totalPassedSamples.get());
      resultObject.add("totalFailedSamples", this.totalFailedSamples.get());
    }
    else
    {
      resultObject.add("pV", "4.3.23");
      resultObject.add("sG", this.samplingGranularity);
      resultObject.add("samplesArray", mergedMeasuredAndFailedSamplesArray);
      resultObject.add("tpS", this.totalPassedSamples.get());
      resultObject.add("tfS", this.totalFailedSamples.get());
    } // if

    return resultObject;
  } // toJsonObject()


  /**
   * The map lock is held for the whole registration, so no bucket can be created and sent out
   * between taking the history snapshot and adding the listener. The listener therefore gets each
   * finished bucket once, either in the old list or as a realtime call.
   */
  public void registerRealtimeListener(TestResultMeasuredAndFailedSamplesListenerInterface listenerInterface, boolean includeOldSampleList) throws RuntimeException
  {
    synchronized (this.samplesMap) // Prevents a samples to be added to listeners concurrently
    {
      // Send the old sample list (if requested)
      if (includeOldSampleList == true)
      {
        ArrayList<MergedMeasuredAndFailedSample> oldSamplesList = new ArrayList<MergedMeasuredAndFailedSample>(this.samplesMap.size());
        synchronized (this.samplesMap)
        {
          oldSamplesList.addAll(this.samplesMap.values());
          Collections.sort(oldSamplesList);
          // Remove possibly incomplete (= very latest) sample from list
          if (oldSamplesList.size() > 0)
          {
            // The newest bucket may still be filling. It is dropped here because the listener will
            // receive it through notifyRealtimeSampleListeners once the next bucket starts.
            oldSamplesList.remove(oldSamplesList.size() - 1);
          } // if
        } // synchronized

        try
        {
          listenerInterface.receiveOldMeasuredAndFailedSamplesList(oldSamplesList, getTotalPassedSamples(), getTotalFailedSamples());
        }
        catch (Exception ex)
        {
          // A failing history callback stops the registration, and the listener is not added.
          throw new RuntimeException("Error in implementation of TestResultMeasuredAndFailedSamplesListenerInterface.receiveOldMeasuredAndFailedSamplesList(..)", ex);
        } // try
      } // if

      synchronized (this.listenerList)
      {
        this.listenerList.add(listenerInterface);
      } // synchronized
    } // synchronized
  } // registerRealtimeListener()


  /**
   * Removes the first listener equal to the argument. A listener that was never registered raises
   * a RuntimeException.
   */
  public void deregisterRealtimeListener(TestResultMeasuredAndFailedSamplesListenerInterface listenerInterface)
  {
    synchronized (this.listenerList)
    {
      boolean removeResult = this.listenerList.remove(listenerInterface);
      if (removeResult == false)
      {
        throw new RuntimeException("Listener not previously registered");
      } // if
    } // synchronized
  } // deregisterRealtimeListener()


} // class TestResultMeasuredAndFailedSamples

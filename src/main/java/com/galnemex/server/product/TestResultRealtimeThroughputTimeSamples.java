/*
 * Collects the throughput deltas of one statistic into time buckets that are samplingGranularity
 * milliseconds wide, and tracks a running total and the earliest and latest timestamps. Deltas
 * arrive through addDeltaValue, and empty buckets come from addTimestamp when the granularity
 * thread registered by the first constructor calls receiveSamplingGranularityTimestamp. A
 * timestamp that opens a new bucket closes the newest existing bucket, caches its rate and
 * notifies the registered listeners with its per-second throughput and the overall average.
 * samplesMap's monitor guards the counters and buckets, and listenersList's monitor is taken
 * inside it. After setMeasuringCompleted, toJsonObject writes everything in long or short property
 * names, and the JSON constructor reads it back.
 */
package com.galnemex.server.product;

import com.galnemex.tools.lib.KeyValuePair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

public class TestResultRealtimeThroughputTimeSamples implements TestResultRealtimeSamplingGranularityInterface
{
   /**
    * Passed to every listener callback and written to JSON; not otherwise interpreted here.
    */
   private final long	statisticId;
   /**
    * Bucket width in milliseconds; timestamps are integer-divided by it to get a bucket key, so it
    * must be nonzero.
    */
   private final long	samplingGranularity;
   
   /**
    * Sum of every delta added across all buckets; with the min and max timestamps it gives the
    * overall average.
    */
   private double							totalDeltaSum = 		0.0;
   /**
    * -1 means no timestamp seen yet; the first addDeltaValue or addTimestamp call replaces it.
    */
   private long								minTimestamp = 			-1L;
   private long								maxTimestamp = 			-1L;
   /**
    * Keyed by bucket number (timestamp / samplingGranularity), not by milliseconds; its monitor
    * also guards the counters above and latestMergedSample.
    */
   private final HashMap<Long,MergedSummaryDoubleValue>		samplesMap = 			new HashMap<>(2048);

   private final double					samplingGranularitySeconds;			// sampling granularity in seconds
   
   /**
    * Used only to read the concurrent user count when a bucket is created; the JSON constructor
    * leaves it null.
    */
   private TestResultSummaryStatistic	testResultSummaryStatistic = 	null;
   /**
    * Volatile so a clear by setMeasuringCompleted is seen by toJsonObject on another thread.
    */
   private volatile boolean				isRealtime = 					false;
   /**
    * The most recently created bucket, still being filled; it is closed when a timestamp whose
    * bucket is not yet in the map arrives.
    */
   private MergedSummaryDoubleValue		latestMergedSample = 			null;
   
   private final ArrayList<TestResultRealtimeThroughputTimeSamplesListenerInterface>	listenersList = new ArrayList<>();
   /**
    * Read without a lock through getLatestMergedThroughput, hence volatile.
    */
   private volatile double																latestMergedThroughput = -1.0;		// "-1.0" means has no value yet..
   
   /**
    * Real-time mode is set only if the statistic's granularity thread exists and is alive;
    * otherwise buckets change only through direct add calls.
    */
   public TestResultRealtimeThroughputTimeSamples(long statisticId, long samplingGranularity, TestResultSummaryStatistic testResultSummaryStatistic)
   {
      this.statisticId = 				statisticId;
      this.samplingGranularity = 		samplingGranularity;
      // For example 1000 ms gives 1.0 and 500 ms gives 0.5, so a bucket summing 20 over 500 ms
      // reports 40 per second.
      this.samplingGranularitySeconds =	samplingGranularity / 1000.0;
      
      this.testResultSummaryStatistic = testResultSummaryStatistic;
      
      // Registering hands out this object before the constructor returns, so the thread may call
      // receiveSamplingGranularityTimestamp at once; every field that call uses is already
      // assigned above.
      TestResultRealtimeSamplingGranularityThread samplingGranularityThread = testResultSummaryStatistic.getSamplingGranularityThread();
      if ((samplingGranularityThread != null) && samplingGranularityThread.isAlive())
      {
         // real-time samples will be added..
         isRealtime = true;
         
         // register this object as a receiver..
         samplingGranularityThread.registerReceiver(this);
      }
   }
   
   /**
    * Rebuilds a series from toJsonObject output; isRealtime stays false, and neither
    * testResultSummaryStatistic nor any listeners are restored. Absent numeric fields fall back to
    * -1 or 0.
    */
   public TestResultRealtimeThroughputTimeSamples(JsonObject statisticObject, boolean useShortNames) throws TestResultInvalidDataException
   {
      if (!useShortNames)
      {
         // read "long-named" properties..
         
         String productVersion = statisticObject.getString("productVersion", "");
         // An empty or absent version string rejects the whole object before any other field is
         // read.
         if (productVersion.length() == 0)
         {
            throw new TestResultInvalidDataException("productVersion missing");
         }
         
         this.statisticId = 			statisticObject.getLong("statisticId", -1);
         this.samplingGranularity = 	statisticObject.getLong("samplingGranularity", -1);
         this.samplingGranularitySeconds = this.samplingGranularity / 1000.0;
         this.totalDeltaSum = 			statisticObject.getDouble("totalDeltaSum", 0);
         this.minTimestamp = 			statisticObject.getLong("minTimestamp", -1);
         this.maxTimestamp = 			statisticObject.getLong("maxTimestamp", -1);
         
         JsonArray jsonSamplesArray = statisticObject.get("samplesArray").asArray();
         
         for (JsonValue jsonValue : jsonSamplesArray)
         {
            JsonObject jsonObject = jsonValue.asObject();
         
            MergedSummaryDoubleValue mergedSummaryDoubleValue = new MergedSummaryDoubleValue(jsonObject, false);
            // The key comes from the stored end-of-interval timestamp, so at granularity 1000 a
            // sample stored with timestamp 5000 lands under key 5; here keys are only checked for
            // duplicates.
            long granularityTimestamp = mergedSummaryDoubleValue.getTimestamp() / this.samplingGranularity;
            
            // Two samples in one bucket make the data invalid rather than one silently replacing
            // the other.
            if (this.samplesMap.containsKey(granularityTimestamp))
            {
               throw new TestResultInvalidDataException("Duplicated granularityTimestamp : " + granularityTimestamp);
            }
            this.samplesMap.put(granularityTimestamp, mergedSummaryDoubleValue);
         }
      }
      else
      {
         // read "short-named" properties..
         
         String productVersion = statisticObject.getString("pV", "");
         if (productVersion.length() == 0)
         {
            throw new TestResultInvalidDataException("productVersion missing");
         }
         
         // Same fields and defaults as the long-named branch, under the abbreviated keys that
         // toJsonObject writes in short mode.
         this.statisticId = 			statisticObject.getLong("sI", -1);
         this.samplingGranularity = 	statisticObject.getLong("sG", -1);
         this.samplingGranularitySeconds = this.samplingGranularity / 1000.0;
         this.totalDeltaSum = 			statisticObject.getDouble("tS", 0);
         this.minTimestamp = 			statisticObject.getLong("minT", -1);
         this.maxTimestamp = 			statisticObject.getLong("maxT", -1);
         
         JsonArray jsonSamplesArray = statisticObject.get("sA").asArray();
         
         for (JsonValue jsonValue : jsonSamplesArray)
         {
            JsonObject jsonObject = jsonValue.asObject();
         
            MergedSummaryDoubleValue mergedSummaryDoubleValue = new MergedSummaryDoubleValue(jsonObject, true);
            long granularityTimestamp = mergedSummaryDoubleValue.getTimestamp() / this.samplingGranularity;
            
            if (this.samplesMap.containsKey(granularityTimestamp))
            {
               throw new TestResultInvalidDataException("Duplicated granularityTimestamp : " + granularityTimestamp);
            }
            this.samplesMap.put(granularityTimestamp, mergedSummaryDoubleValue);
         }
      }
   }
   
   /**
    * Only clears the flag; it does not deregister from the granularity thread, and afterwards
    * toJsonObject is allowed.
    */
   public void setMeasuringCompleted()
   {
      // samples are no longer added in real-time..
      this.isRealtime = false;
   }
   
   public long getStatisticId()
   {
      return this.statisticId;
   }
   
   public long getSamplingGranularity()
   {
      return this.samplingGranularity;
   }
   
   /**
    * At granularity 1000, timestamp 4321 goes to bucket 4, whose sample timestamp is 5000. If
    * bucket 4 exists the delta is just added; otherwise the newest bucket is closed and notified
    * first.
    */
   public void addDeltaValue(double deltaValue, long timestamp)
   {
      // Computed outside the lock because it uses only the final granularity.
      long granularityTimestamp = timestamp / this.samplingGranularity;
      
      synchronized (this.samplesMap)
      {
         // Updated for every delta, including ones that land in an older, already closed bucket.
         this.totalDeltaSum = this.totalDeltaSum + deltaValue;
         // Without the sentinel check the minimum would stay at -1, since no positive timestamp is
         // smaller.
         if (this.minTimestamp == -1L)
         {
            this.minTimestamp = timestamp;
         }
         else if (timestamp < this.minTimestamp)
         {
            this.minTimestamp = timestamp;
         }
         if (this.maxTimestamp == -1L)
         {
            this.maxTimestamp = timestamp;
         }
         else if (timestamp > this.maxTimestamp)
         {
            this.maxTimestamp = timestamp;
         }
         
         // Null means the bucket is new, which can also be a skipped older bucket, not only one
         // later than latestMergedSample.
         MergedSummaryDoubleValue oldMergedSample = this.samplesMap.get(granularityTimestamp);
         if (oldMergedSample == null)
         {
            // Skipped for the very first bucket, so the first notification comes only when a
            // second bucket opens; the open bucket is never reported while it is still filling.
            if (this.latestMergedSample != null)
            {
               // previous sample group is completed..
               this.latestMergedSample.setTotalizingCompleted(true);
               // For example a sum of 30 over 2000 ms gives 15.0; it stays -1.0 until the first
               // bucket closes.
               this.latestMergedThroughput = this.latestMergedSample.getSumValue() / (this.samplingGranularity / 1000.0);
               
               // ..send it through real-time-listener-interface..
               this.notifyRealtimeSampleListeners(this.latestMergedSample);
            }

            // Listener callbacks above run while samplesMap is held and before the new bucket is
            // in the map.
            MergedSummaryDoubleValue newMergedSample = new MergedSummaryDoubleValue();

            // Only the opening delta is added here; later deltas for this bucket take the else
            // branch.
            newMergedSample.addValue(deltaValue);
            // the samples timestamp is the end of its sampling interval..
            newMergedSample.setTimestamp((granularityTimestamp * this.samplingGranularity) + this.samplingGranularity);
            // set the current number of concurrent users..
            newMergedSample.setConcurrentUsers(this.testResultSummaryStatistic.getNumberOfConcurrentUsers());

            this.samplesMap.put(granularityTimestamp, newMergedSample);
            
            this.latestMergedSample = newMergedSample;

            // note that notification of real-time-sample-listeners for "the new sample" is sent AFTER it has been reported completed (in preceding codeblock)..
         }
         else
         {
            // Existing buckets, even closed ones, still accept deltas, and no listener is told of
            // the change.
            oldMergedSample.addValue(deltaValue);
         }
      }
   }
   
   /**
    * Lets buckets without traffic exist and close on time; it moves the min and max timestamps,
    * widening the span getAverageThroughputPerSecond divides by, but leaves totalDeltaSum
    * unchanged.
    */
   public void addTimestamp(long timestamp)
   {
      // similar to 'addDeltaValue' except no value is added..
      
      long granularityTimestamp = timestamp / this.samplingGranularity;
      
      synchronized (this.samplesMap)
      {
         if (this.minTimestamp == -1L)
         {
            this.minTimestamp = timestamp;
         }
         else if (timestamp < this.minTimestamp)
         {
            this.minTimestamp = timestamp;
         }
         if (this.maxTimestamp == -1L)
         {
            this.maxTimestamp = timestamp;
         }
         else if (timestamp > this.maxTimestamp)
         {
            this.maxTimestamp = timestamp;
         }
         
         // When the bucket exists nothing else happens, so repeated ticks within one bucket have
         // no effect.
         MergedSummaryDoubleValue oldMergedSample = this.samplesMap.get(granularityTimestamp);
         if (oldMergedSample == null)
         {
            if (this.latestMergedSample != null)
            {
               // previous sample group is completed..
               this.latestMergedSample.setTotalizingCompleted(true);
               this.latestMergedThroughput = this.latestMergedSample.getSumValue() / (this.samplingGranularity / 1000.0);
               
               // ..send it through real-time-listener-interface..
               this.notifyRealtimeSampleListeners(this.latestMergedSample);
            }

            // Created without a value; deltas for this bucket reach it through addDeltaValue's
            // else branch.
            MergedSummaryDoubleValue newMergedSample = new MergedSummaryDoubleValue();

            // the samples timestamp is the end of its sampling interval..
            newMergedSample.setTimestamp((granularityTimestamp * this.samplingGranularity) + this.samplingGranularity);
            // set the current number of concurrent users..
            newMergedSample.setConcurrentUsers(this.testResultSummaryStatistic.getNumberOfConcurrentUsers());
            
            this.samplesMap.put(granularityTimestamp, newMergedSample);
            
            this.latestMergedSample = newMergedSample;

            // note that notification of real-time-sample-listeners for "the new sample" is sent AFTER it has been reported completed (in preceding codeblock)..
         }
      }
   }
   
   /**
    * Called by the granularity thread that the first constructor registers with.
    */
   @Override
   public void receiveSamplingGranularityTimestamp(long timestamp)
   {
      // add an empty sample for this timestamp (if none exists yet)..
      this.addTimestamp(timestamp);
   }
   
   /**
    * Per-second rate of one bucket, for example 12 over 250 ms is 48.
    */
   private double getSampleThroughputPerSecond(MergedSummaryDoubleValue sample)
   {
      return sample.getSumValue() / this.samplingGranularitySeconds;
   }
   
   /**
    * Called only from the add methods while samplesMap is held; taking listenersList inside it
    * follows the same lock order as registerRealtimeListener.
    */
   private void notifyRealtimeSampleListeners(MergedSummaryDoubleValue sample)
   {
      // the timestamp is the END-OF-MEASURING-INTERVAL for the sample
      // KeyValuePair: key=timestamp, value=throughput-per-second of the sample
      KeyValuePair<Long, Double> keyValuePair = new KeyValuePair<>(sample.getTimestamp(), this.getSampleThroughputPerSecond(sample));
      
      synchronized (this.listenersList)
      {
         for (TestResultRealtimeThroughputTimeSamplesListenerInterface listenerInterface : this.listenersList)
         {
            try
            {
               // getAverageThroughputPerSecond re-enters the samplesMap lock already held, so
               // every listener in one pass sees the same average.
               listenerInterface.newThroughputTimeSample(this.statisticId, keyValuePair, this.getAverageThroughputPerSecond());
            }
            catch (Exception ex)
            {
               // A throwing listener ends the loop, so later listeners miss this sample, and the
               // exception leaves addDeltaValue or addTimestamp on the caller's thread.
               throw new RuntimeException("Error in implementation of TestResultRealtimeThroughputTimeSamplesListenerInterface.newThroughputTimeSample(..)", ex);
            }
         }
      }
   }

   /**
    * For example a sum of 600 between 1000 and 61000 ms gives 600 / 60 = 10 per second; 0.0 when
    * fewer than two distinct timestamps were seen.
    */
   public double getAverageThroughputPerSecond()
   {
      synchronized (this.samplesMap)
      {
         if ((this.minTimestamp == -1L) || (this.maxTimestamp == -1L))
         {
            return 0.0;
         }
         if ((this.maxTimestamp - this.minTimestamp) <= 0L)
         {
            return 0.0;
         }
         // timestamps are in milliseconds
         double totalSeconds = (double)(this.maxTimestamp - this.minTimestamp) / 1000.0;
         
         // total-over-time
         return this.totalDeltaSum / totalSeconds;
      }
   }
   
   /**
    * -1.0 until the first bucket closes, and never set by the JSON constructor.
    */
   public double getLatestMergedThroughput()
   {
      return this.latestMergedThroughput;
   }
   
   public double getTotalDeltaSum()
   {
      synchronized (this.samplesMap)
      {
         return this.totalDeltaSum;
      }
   }

   public long getMinTimestamp()
   {
      synchronized (this.samplesMap)
      {
         return this.minTimestamp;
      }
   }
   
   public long getMaxTimestamp()
   {
      synchronized (this.samplesMap)
      {
         return this.maxTimestamp;
      }
   }
   
   /**
    * With true only closed buckets are returned, so the open newest bucket is left out; sorting
    * and rate computation run outside the lock on the copied list.
    */
   public List<KeyValuePair<Long,Double>> getThroughputSamples(boolean totalizingCompletedOnly)
   {
      ArrayList<MergedSummaryDoubleValue> allSamplesList = new ArrayList<>(512);
      
      synchronized (this.samplesMap)
      {
         for (MergedSummaryDoubleValue mergedSummaryDoubleValue : this.samplesMap.values())
         {
            if (totalizingCompletedOnly)
            {
               if (mergedSummaryDoubleValue.isTotalizingCompleted())
               {
                  allSamplesList.add(mergedSummaryDoubleValue);
               }
            }
            else
            {
               allSamplesList.add(mergedSummaryDoubleValue);
            }
         }
      }

      // sort samples for granularityTimestamp..
      Collections.sort(allSamplesList);
      
      // Sized exactly, since every collected sample yields one pair.
      ArrayList<KeyValuePair<Long,Double>> resultList = new ArrayList<>(allSamplesList.size());
      for (MergedSummaryDoubleValue sample : allSamplesList)
      {
         // the end-of-sample-interval timestamp is used..
         KeyValuePair<Long,Double> keyValuePair = new KeyValuePair<>(sample.getTimestamp(), this.getSampleThroughputPerSecond(sample));
         resultList.add(keyValuePair);
      }
      return resultList;
   }
   
   /**
    * Throws while isRealtime is set, so setMeasuringCompleted must be called first; an instance
    * built from JSON is never real-time.
    */
   public JsonObject toJsonObject(boolean useShortNames)
   {
      if (this.isRealtime)
      {
         // not supported..
         throw new RuntimeException("Method " + this.getClass().getSimpleName() + ".toJsonObject(..) not supported at real-time");
      }
      
      ArrayList<MergedSummaryDoubleValue> allSamplesList = new ArrayList<>(512);
      // Only the copy is made under the lock; the scalar fields below are read without it.
      synchronized (this.samplesMap)
      {
         allSamplesList.addAll(this.samplesMap.values());
      }

      // sort samples for granularityTimestamp..
      Collections.sort(allSamplesList);

      JsonArray jsonArray = new JsonArray();

      for (MergedSummaryDoubleValue sample : allSamplesList)
      {
         jsonArray.add(sample.toJsonObject(useShortNames));
      }
      
      JsonObject resultObject = new JsonObject();

      // These keys must match the ones the JSON constructor reads for the same useShortNames
      // value.
      if (!useShortNames)
      {
         // create long-named properties..
         resultObject.add("productVersion",		"4.3.23");
         resultObject.add("statisticId",	 		this.statisticId);
         resultObject.add("samplingGranularity",this.samplingGranularity);
         resultObject.add("totalDeltaSum",		this.totalDeltaSum);
         resultObject.add("minTimestamp",	 		this.minTimestamp);
         resultObject.add("maxTimestamp",		 	this.maxTimestamp);
         resultObject.add("samplesArray",		 	jsonArray);
      }
      else
      {
         // create short-named properties..
         resultObject.add("pV",					"4.3.23");
         resultObject.add("sI",			 		this.statisticId);
         resultObject.add("sG",					this.samplingGranularity);
         resultObject.add("tS",					this.totalDeltaSum);
         resultObject.add("minT",	 				this.minTimestamp);
         resultObject.add("maxT",		 		 	this.maxTimestamp);
         resultObject.add("sA",		 			jsonArray);
      }

      return resultObject;
   }
   
   /**
    * Debug output; entries print in HashMap order, not in time order.
    */
   public void dump()
   {
      System.out.println("--- vvv --- " + this.getClass().getSimpleName() + " --- vvv ---");
      System.out.println("statisticId = " + this.statisticId);
      System.out.println("samplingGranularity = " + this.samplingGranularity);
      
      synchronized (this.samplesMap)
      {
         System.out.println("totalDeltaSum = " + this.totalDeltaSum);
         System.out.println("minTimestamp = " + this.minTimestamp);
         System.out.println("maxTimestamp = " + this.maxTimestamp);
         
         int entryIndex = -1;
         
         for (Map.Entry<Long, MergedSummaryDoubleValue> entry : samplesMap.entrySet())
         {
            entryIndex++;
            
            long granularityTimestamp = entry.getKey();
            MergedSummaryDoubleValue mergedSummaryDoubleValue = entry.getValue();
   
            System.out.println("[" + entryIndex + "] granularityTimestamp = " + granularityTimestamp + ", mergedSummaryDoubleValue = " + mergedSummaryDoubleValue.getSumValue());
         }
      }

      System.out.println("--- ^^^ --- " + this.getClass().getSimpleName() + " --- ^^^ ---");
   }

   /**
    * With includeAllAlreadyAddedSamples the closed buckets go to oldThroughputTimeSamplesList
    * before the listener is added; because buckets close only under samplesMap, each closed bucket
    * reaches the listener exactly once, in the history or as a new sample.
    */
   public void registerRealtimeListener(TestResultRealtimeThroughputTimeSamplesListenerInterface listenerInterface, boolean includeAllAlreadyAddedSamples)
   {
      // samplesMap is held until the listener is registered, so no bucket can be completed and
      // notified between the history and the registration.
      synchronized (this.samplesMap)
      {
         if (includeAllAlreadyAddedSamples)
         {
            // send existing samples (the whole statistic-sample list)
            try
            {
               // The history is sent before the listener is registered, while samplesMap is held.
               listenerInterface.oldThroughputTimeSamplesList(this.statisticId, this.getThroughputSamples(true), this.getAverageThroughputPerSecond());
            }
            catch (Exception ex)
            {
               // If the history callback throws, the listener is not registered.
               throw new RuntimeException("Error in implementation of TestResultRealtimeThroughputTimeSamplesListenerInterface.oldThroughputTimeSamplesList(..)", ex);
            }
         }
         
         synchronized (this.listenersList)
         {
            // register the new listener..
            this.listenersList.add(listenerInterface);
         }
      }
   }
   
   /**
    * Removes only the first equal entry, so a listener registered twice stays once.
    */
   public void deregisterRealtimeListener(TestResultRealtimeThroughputTimeSamplesListenerInterface listenerInterface)
   {
      synchronized (this.listenersList)
      {
         this.listenersList.remove(listenerInterface);
      }
   }

   /**
    * Leaves the samples, the counters and real-time mode unchanged.
    */
   public void deregisterAllRealtimeListeners()
   {
      synchronized (this.listenersList)
      {
         this.listenersList.clear();
      }
   }

}

/*
 * Tracks, for one statistic, two running sums, an efficient and an inefficient share, and derives
 * the efficient share from them as a whole percentage. Writer threads add paired deltas under
 * syncLock. On each tick, the sampling-granularity thread it registered with calls
 * receiveSamplingGranularityTimestamp, which sends the percentage to every registered listener
 * under the list's own monitor. toJsonObject and the JSON constructor store and restore both sums,
 * not the percentage, with long or short key names.
 */
package com.galnemex.server.product;

import java.util.ArrayList;

import com.eclipsesource.json.JsonObject;

public class TestResultRealtimeEfficiencyRatioPercentValue implements TestResultRealtimeSamplingGranularityInterface
{
    /*
     * Remarks:
     * Different java threads may write to this data structure.
     * The assigned TestResultRealtimeSamplingGranularityThread will read from the data structure.
     */
    private final long statisticId;
    /**
     * Both sums change together under syncLock, so the percentage is computed from a matching
     * pair; volatile alone would not make the += updates atomic.
     */
    private volatile long efficiencySumValue = 0;
    private volatile long inefficiencySumValue = 0;
    /**
     * The boxed cached Integer 1 is the same object as in the other statistic classes, so they all
     * share this monitor.
     */
    private final Integer syncLock = 1;
    private final ArrayList<TestResultRealtimeEfficiencyRatioPercentValueListenerInterface> percentValueListenerList = new ArrayList<>();






    /**
     * Registers only with a sampling thread that exists and is alive; otherwise the sums still
     * grow, but no tick reports the percentage.
     */
    public TestResultRealtimeEfficiencyRatioPercentValue(long statisticId, TestResultSummaryStatistic testResultSummaryStatistic)
    {
        this.statisticId = statisticId;
        TestResultRealtimeSamplingGranularityThread samplingGranularityThread = testResultSummaryStatistic.getSamplingGranularityThread();
        if (samplingGranularityThread != null)
        {
            // samplingGranularityThread might already be terminated; in such a case the registration is skipped
            if (samplingGranularityThread.isAlive() == true) // ...if it isn't in state TERMINATED
                samplingGranularityThread.registerReceiver(this);
        }
    }


    /**
     * Restores both sums: an empty or missing version string is rejected, missing sums become 0
     * and a missing id -1. No sampling thread is attached.
     */
    public TestResultRealtimeEfficiencyRatioPercentValue(JsonObject statisticObject, boolean useShortNames) throws TestResultInvalidDataException
    {
        if (useShortNames == false)
        {
            String productVersion = statisticObject.getString("productVersion", "");
            if (productVersion.length() == 0)
                throw new TestResultInvalidDataException("productVersion missing");
            this.statisticId = statisticObject.getLong("statisticId", -1);
            this.efficiencySumValue = statisticObject.getLong("efficiencySumValue", 0);
            this.inefficiencySumValue = statisticObject.getLong("inefficiencySumValue", 0);
        }
        else
        {
            String productVersion = statisticObject.getString("pV", "");
            if (productVersion.length() == 0)
                throw new TestResultInvalidDataException("productVersion missing");
            this.statisticId = statisticObject.getLong("sI", -1);
            this.efficiencySumValue = statisticObject.getLong("esV", 0);
            this.inefficiencySumValue = statisticObject.getLong("isV", 0);
        }
    }


    public long getStatisticId()
    {
        return statisticId;
    }


    /**
     * Both deltas are applied in one locked step, e.g. (3, 1) for three efficient and one
     * inefficient unit.
     */
    public void addEfficiencyRatioDelta(long efficiencyDeltaValue, long inefficiencyDeltaValue)
    {
        synchronized (syncLock)
        {
            this.efficiencySumValue += efficiencyDeltaValue;
            this.inefficiencySumValue += inefficiencyDeltaValue;
        }
    }


    /**
     * Returns -1 when both sums are zero. Otherwise it is the efficient sum times 100 over the
     * total, rounded half up, e.g. 30 and 10 give 3000 / 40 = 75, and 1 and 2 give 33.33, which
     * rounds to 33.
     */
    public long getEfficiencyPercent()
    {
        synchronized (syncLock)
        {
            long totalSum = this.efficiencySumValue + this.inefficiencySumValue;
            if (totalSum == 0)
                return(-1);
            else
                return(Math.round(((double)this.efficiencySumValue * 100.0) / (double)totalSum));
        }
    }


    @Override
    public void receiveSamplingGranularityTimestamp(long timestamp) throws Exception
    {
        synchronized (percentValueListenerList)
        {
            for (TestResultRealtimeEfficiencyRatioPercentValueListenerInterface percentValueListener : percentValueListenerList)
            {
                try
                {
                    // The percentage is recomputed for each listener, so one tick can report
                    // different values if a writer adds in between. A throwing listener ends the
                    // loop with a wrapping RuntimeException, and later listeners miss this tick.
                    percentValueListener.updateEfficiencyPercentValue(statisticId, getEfficiencyPercent());
                }
                catch (Exception ex)
                {
                    // >>> If a listener fails, we stop processing (very early!)
                    throw new RuntimeException("Error in implementation of " + TestResultRealtimeEfficiencyRatioPercentValueListenerInterface.class.getSimpleName() + ".updateEfficiencyPercentValue(..)", ex);
                    // <<< If a listener fails, we stop processing (very early!)
                }
            }
        }
    }


    /**
     * Storing the sums rather than the percentage lets a restored object recompute the same
     * percentage and keep adding deltas; both sums are read under one lock.
     */
    public JsonObject toJsonObject(boolean useShortNames)
    {
        JsonObject resultObject = new JsonObject();
        if (useShortNames == false)
        {
            resultObject.add("productVersion", "4.3.23");
            resultObject.add("statisticId", statisticId);
            synchronized (syncLock)
            {
                resultObject.add("efficiencySumValue", efficiencySumValue);
                resultObject.add("inefficiencySumValue", inefficiencySumValue);
            }
        }
        else
        {
            resultObject.add("pV", "4.3.23");
            resultObject.add("sI", statisticId);
            synchronized (syncLock)
            {
                resultObject.add("esV", efficiencySumValue);
                resultObject.add("isV", inefficiencySumValue);
            }
        }
        return(resultObject);
    }


    /**
     * Prints to standard output; the two sums are read under the lock, so they form one pair.
     */
    public void dump()
    {
        System.out.println("--- vvv --- " + this.getClass().getSimpleName() + " --- vvv ---");
        System.out.println("statisticId = " + statisticId);
        synchronized (syncLock)
        {
            System.out.println("efficiencySumValue = " + efficiencySumValue);
            System.out.println("inefficiencySumValue = " + inefficiencySumValue);
        }
        System.out.println("--- ^^^ --- " + this.getClass().getSimpleName() + " --- ^^^ ---");
    }


    public void registerRealtimeListener(TestResultRealtimeEfficiencyRatioPercentValueListenerInterface listenerInterface)
    {
        synchronized (percentValueListenerList)
        {
            percentValueListenerList.add(listenerInterface);
        }
    }


    /**
     * remove matches by equals and drops only the first occurrence.
     */
    public void deregisterRealtimeListener(TestResultRealtimeEfficiencyRatioPercentValueListenerInterface listenerInterface)
    {
        synchronized (percentValueListenerList)
        {
            percentValueListenerList.remove(listenerInterface);
        }
    }


    public void deregisterAllRealtimeListeners()
    {
        synchronized (percentValueListenerList)
        {
            percentValueListenerList.clear();
        }
    }
}

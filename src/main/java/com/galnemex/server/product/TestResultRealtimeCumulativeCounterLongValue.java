/*
 * Keeps one running total for a statistic, to which writer threads add amounts through addValue
 * under syncLock. On each tick, the sampling-granularity thread it registered with calls
 * receiveSamplingGranularityTimestamp, which reports the current total to every registered
 * listener. The listener list has its own monitor, separate from the one guarding the total.
 * toJsonObject and the JSON constructor store and restore the total and id under long or short key
 * names.
 */
package com.galnemex.server.product;

import java.util.ArrayList;

import com.eclipsesource.json.JsonObject;

public class TestResultRealtimeCumulativeCounterLongValue implements TestResultRealtimeSamplingGranularityInterface
{
    /*
     * Remarks:
     * Different java threads may write to this data structure.
     * The assigned TestResultRealtimeSamplingGranularityThread will read from the data structure.
     */
    private final long statisticId;
    /**
     * += is a read-modify-write, so it is the lock in addValue, not volatile, that keeps
     * concurrent additions from being lost.
     */
    private volatile long cumulativeValue = 0;
    /**
     * The boxed cached Integer 1 is the same object as in the other statistic classes, so they all
     * share this monitor.
     */
    private final Integer syncLock = 1;
    private final ArrayList<TestResultRealtimeCumulativeCounterLongValueListenerInterface> longValueListenerList = new ArrayList<>();






    /**
     * Registers with the summary's sampling thread only if it exists and is alive; otherwise the
     * total still grows, but no tick reports it.
     */
    public TestResultRealtimeCumulativeCounterLongValue(long statisticId, TestResultSummaryStatistic testResultSummaryStatistic)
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
     * Restores a stored total: an empty or missing version string is rejected, a missing total
     * becomes 0 and a missing id -1. No sampling thread is attached.
     */
    public TestResultRealtimeCumulativeCounterLongValue(JsonObject statisticObject, boolean useShortNames) throws TestResultInvalidDataException
    {
        if (useShortNames == false)
        {
            String productVersion = statisticObject.getString("productVersion", "");
            if (productVersion.length() == 0)
                throw new TestResultInvalidDataException("productVersion missing");
            this.statisticId = statisticObject.getLong("statisticId", -1);
            this.cumulativeValue = statisticObject.getLong("cumulativeValue", 0);
        }
        else
        {
            String productVersion = statisticObject.getString("pV", "");
            if (productVersion.length() == 0)
                throw new TestResultInvalidDataException("productVersion missing");
            this.statisticId = statisticObject.getLong("sI", -1);
            this.cumulativeValue = statisticObject.getLong("cV", 0);
        }
    }


    public long getStatisticId()
    {
        return statisticId;
    }


    /**
     * A negative value lowers the total; there is no overflow check, so the long sum wraps past
     * its range.
     */
    public void addValue(long value)
    {
        synchronized (syncLock)
        {
            cumulativeValue += value;
        }
    }


    public long getCumulativeValue()
    {
        synchronized (syncLock)
        {
            return(cumulativeValue);
        }
    }


    @Override
    public void receiveSamplingGranularityTimestamp(long timestamp) throws Exception
    {
        synchronized (longValueListenerList)
        {
            for (TestResultRealtimeCumulativeCounterLongValueListenerInterface longValueListener : longValueListenerList)
            {
                try
                {
                    // The total is read anew for each listener, so listeners of the same tick can
                    // see different totals if a writer adds in between. A throwing listener ends
                    // the loop with a wrapping RuntimeException, and later listeners miss this
                    // tick.
                    longValueListener.updateCounterValue(statisticId, getCumulativeValue());
                }
                catch(Exception ex)
                {
                    // >>> If a listener fails, we stop processing (very early!)
                    throw new RuntimeException("Error in implementation of " + TestResultRealtimeCumulativeCounterLongValueListenerInterface.class.getSimpleName() + ".updateCounterValue(..)", ex);
                    // <<< If a listener fails, we stop processing (very early!)
                }
            }
        }
    }


    /**
     * The version string is fixed and must be non-empty for the JSON constructor to accept the
     * output; the short key cV holds the total.
     */
    public JsonObject toJsonObject(boolean useShortNames)
    {
        JsonObject resultObject = new JsonObject();
        if (useShortNames == false)
        {
            resultObject.add("productVersion", "4.3.23");
            resultObject.add("statisticId", statisticId);
            resultObject.add("cumulativeValue", getCumulativeValue());
        }
        else
        {
            resultObject.add("pV", "4.3.23");
            resultObject.add("sI", statisticId);
            resultObject.add("cV", getCumulativeValue());
        }
        return(resultObject);
    }


    public void dump()
    {
        System.out.println("--- vvv --- " + this.getClass().getSimpleName() + " --- vvv ---");
        System.out.println("statisticId = " + statisticId);
        System.out.println("cumulativeValue = " + getCumulativeValue());
        System.out.println("--- ^^^ --- " + this.getClass().getSimpleName() + " --- ^^^ ---");
    }


    public void registerRealtimeListener(TestResultRealtimeCumulativeCounterLongValueListenerInterface listenerInterface)
    {
        synchronized (longValueListenerList)
        {
            longValueListenerList.add(listenerInterface);
        }
    }


    /**
     * Removes only the first equal entry, so a listener added twice stays registered once.
     */
    public void deregisterRealtimeListener(TestResultRealtimeCumulativeCounterLongValueListenerInterface listenerInterface)
    {
        synchronized (longValueListenerList)
        {
            longValueListenerList.remove(listenerInterface);
        }
    }


    public void deregisterAllRealtimeListeners()
    {
        synchronized (longValueListenerList)
        {
            longValueListenerList.clear();
        }
    }
}

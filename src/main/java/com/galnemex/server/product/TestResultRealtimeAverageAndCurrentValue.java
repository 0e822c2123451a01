/*
 * Keeps, for one statistic, a running sum and count from which a rounded average is derived, plus
 * the latest single value with its timestamp. Measuring threads call addAverageDelta and
 * setCurrentValue. On each tick, the sampling-granularity thread it registered with calls
 * receiveSamplingGranularityTimestamp, which snapshots the values and pushes them to every
 * registered listener. Values are guarded by syncLock and the listener list by its own monitor, so
 * value updates do not wait for listener calls. toJsonObject and the JSON constructor convert the
 * state to and from long or short key names.
 */
package com.galnemex.server.product;

import com.galnemex.tools.lib.KeyValuePair;

import java.util.ArrayList;

import com.eclipsesource.json.JsonObject;

public class TestResultRealtimeAverageAndCurrentValue implements TestResultRealtimeSamplingGranularityInterface
{
    /*
     * Remarks:
     * Different java threads may write to this data structure.
     * The assigned TestResultRealtimeSamplingGranularityThread will read from the data structure.
     */
    private final long statisticId;
    private long sumValues = 0;
    private long numValues = 0;
    /**
     * -1 in both current value fields means no current value has been set yet.
     */
    private long currentValue = -1;
    private long currentValueTimestamp = -1;
    /**
     * Autoboxing turns 1 into the cached Integer instance, so this is the same object in every
     * instance of this class and of the sibling statistic classes, and they all share one monitor.
     */
    private final Integer syncLock = 1;
    /**
     * Listeners receive the snapshot on each tick; the list's own monitor guards add, remove,
     * clear and iteration.
     */
    private final ArrayList<TestResultRealtimeAverageAndCurrentValueListenerInterface> listenerList = new ArrayList<>();






    /**
     * Registration needs the summary's thread to exist and be alive; otherwise the object still
     * collects values, but no tick ever notifies its listeners.
     */
    public TestResultRealtimeAverageAndCurrentValue(long statisticId, TestResultSummaryStatistic testResultSummaryStatistic)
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
     * Restores a stored statistic. An empty or missing version string is rejected, missing numeric
     * fields fall back to the same defaults as a fresh object, and a missing id becomes -1. The
     * restored object is not registered with any sampling thread.
     */
    public TestResultRealtimeAverageAndCurrentValue(JsonObject statisticObject, boolean useShortNames) throws TestResultInvalidDataException
    {
        if (useShortNames == false)
        {
            String productVersion = statisticObject.getString("productVersion", "");
            if (productVersion.length() == 0)
                throw new TestResultInvalidDataException("productVersion missing");
            this.statisticId = statisticObject.getLong("statisticId", -1);
            this.sumValues = statisticObject.getLong("sumValues", 0);
            this.numValues = statisticObject.getLong("numValues", 0);
            this.currentValue = statisticObject.getLong("currentValue", -1);
            this.currentValueTimestamp = statisticObject.getLong("currentValueTimestamp", -1);
        }
        else
        {
            String productVersion = statisticObject.getString("pV", "");
            if (productVersion.length() == 0)
                throw new TestResultInvalidDataException("productVersion missing");
            this.statisticId = statisticObject.getLong("sI", -1);
            this.sumValues = statisticObject.getLong("sV", 0);
            this.numValues = statisticObject.getLong("nV", 0);
            this.currentValue = statisticObject.getLong("cV", -1);
            this.currentValueTimestamp = statisticObject.getLong("cvT", -1);
        }
    }


    public long getStatisticId()
    {
        return statisticId;
    }


    /**
     * Deltas let a caller fold in several measurements at once, e.g. (250, 2) after two samples of
     * 125. Both fields change under one lock, so a reader never pairs the sum of one update with
     * the count of another.
     */
    public void addAverageDelta(long sumValuesDelta, long numValuesDelta)
    {
        synchronized (syncLock)
        {
            sumValues += sumValuesDelta;
            numValues += numValuesDelta;
        }
    }


    /**
     * Returns -1 while the count is zero; otherwise the mean rounded half up, e.g. sum 7 and count
     * 2 give 3.5, which rounds to 4.
     */
    public long getAverageValue()
    {
        synchronized (syncLock)
        {
            if (numValues == 0)
                return(-1);
            else
                return(Math.round((double)sumValues / (double)numValues));
        }
    }


    public void setCurrentValue(long currentValue, long currentValueTimestamp)
    {
        synchronized (syncLock)
        {
            this.currentValue = currentValue;
            this.currentValueTimestamp = currentValueTimestamp;
        }
    }


    public KeyValuePair<Long, Long> getCurrentValue() // getKey() --> currentValue, getValue() --> currentValueTimestamp
    {
        synchronized (syncLock)
        {
            return(new KeyValuePair<Long, Long>(currentValue, currentValueTimestamp));
        }
    }


    @Override
    public void receiveSamplingGranularityTimestamp(long timestamp) throws Exception
    {
        long avValue;
        long cValue;
        long cValueTimestamp;
        // Copies the three values under syncLock and releases it before any listener runs, so a
        // slow listener does not block writers; calling getAverageValue here is fine because Java
        // monitors are reentrant.
        synchronized (syncLock)
        {
            avValue = getAverageValue();
            cValue = currentValue;
            cValueTimestamp = currentValueTimestamp;
        }
        // Listeners run while the list monitor is held, so register and deregister calls from
        // other threads wait until the whole tick is delivered.
        synchronized (listenerList)
        {
            for (TestResultRealtimeAverageAndCurrentValueListenerInterface listener : listenerList)
            {
                try
                {
                    // The first listener that throws ends the loop with a RuntimeException
                    // wrapping its cause; listeners after it miss this tick and the exception goes
                    // to the caller.
                    listener.updateAverageAndCurrentValue(statisticId, avValue, cValue, cValueTimestamp);
                }
                catch (Exception ex)
                {
                    // >>> If a listener fails, we stop processing (very early!)
                    throw new RuntimeException("Error in implementation of " + TestResultRealtimeAverageAndCurrentValueListenerInterface.class.getSimpleName() + ".updateAverageAndCurrentValue(..)", ex);
                    // <<< If a listener fails, we stop processing (very early!)
                }
            }
        }
    }


    /**
     * Writes a fixed version string because the reading constructor rejects an empty one.
     * statisticId is final and read outside the lock; the mutable fields are read inside it, so
     * the four values form one snapshot.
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
                resultObject.add("sumValues", sumValues);
                resultObject.add("numValues", numValues);
                resultObject.add("currentValue", currentValue);
                resultObject.add("currentValueTimestamp", currentValueTimestamp);
            }
        }
        else
        {
            resultObject.add("pV", "4.3.23");
            resultObject.add("sI", statisticId);
            synchronized (syncLock)
            {
                resultObject.add("sV", sumValues);
                resultObject.add("nV", numValues);
                resultObject.add("cV", currentValue);
                resultObject.add("cvT", currentValueTimestamp);
            }
        }
        return(resultObject);
    }


    public void dump()
    {
        System.out.println("--- vvv --- " + this.getClass().getSimpleName() + " --- vvv ---");
        System.out.println("statisticId = " + statisticId);
        System.out.println("sumValues = " + sumValues);
        System.out.println("numValues = " + numValues);
        System.out.println("currentValue = " + currentValue);
        System.out.println("currentValueTimestamp = " + currentValueTimestamp);
        System.out.println("--- ^^^ --- " + this.getClass().getSimpleName() + " --- ^^^ ---");
    }


    /**
     * Registering the same listener twice makes it called twice per tick.
     */
    public void registerRealtimeListener(TestResultRealtimeAverageAndCurrentValueListenerInterface listenerInterface)
    {
        synchronized (listenerList)
        {
            listenerList.add(listenerInterface);
        }
    }


    /**
     * remove matches by equals and drops only the first occurrence.
     */
    public void deregisterRealtimeListener(TestResultRealtimeAverageAndCurrentValueListenerInterface listenerInterface)
    {
        synchronized (listenerList)
        {
            listenerList.remove(listenerInterface);
        }
    }


    public void deregisterAllRealtimeListeners()
    {
        synchronized (listenerList)
        {
            listenerList.clear();
        }
    }
}

/*
 * Holds a running double total for one timestamped bucket together with a concurrent-user count
 * and a completion flag. addValue grows the total until setTotalizingCompleted(true) is called,
 * after which further additions throw. The flag is saved and restored with the JSON, so a finished
 * bucket stays closed after a round trip. Buckets order by timestamp.
 */
package com.galnemex.server.product;

import com.eclipsesource.json.JsonObject;

public class MergedSummaryDoubleValue implements Comparable<MergedSummaryDoubleValue> {
    private double sumValue = 0;
    private long timestamp = -1;
    private long concurrentUsers = -1;
    /**
     * volatile makes a flag change made in one thread visible to addValue calls in other threads.
     */
    private volatile boolean totalizingCompleted = false;

    public MergedSummaryDoubleValue() {
        super();
    }

    /**
     * Missing keys give a zero total, -1 timestamp and users, and a bucket not yet marked
     * completed.
     */
    public MergedSummaryDoubleValue(final JsonObject statisticObject, final boolean useShortNames) {
        super();
       
        if (useShortNames == false) {
            // Normal:
            sumValue = statisticObject.getDouble("sumValue", 0);
            timestamp = statisticObject.getLong("timestamp", -1l);
            concurrentUsers = statisticObject.getLong("concurrentUsers", -1l);
            totalizingCompleted = statisticObject.getBoolean("totalizingCompleted", false);
        }
        else {
            // Short names:
            sumValue = statisticObject.getDouble("sv", 0);
            timestamp = statisticObject.getLong("t", -1l);
            concurrentUsers = statisticObject.getLong("cu", -1l);
            totalizingCompleted = statisticObject.getBoolean("tc", false);
        }
    }

    /**
     * The flag is checked before adding, so once completed the total can no longer change; a
     * bucket at 12.5 stays at 12.5 and the call throws.
     */
    public void addValue(final double value) throws TestResultInvalidDataException {
        if (totalizingCompleted == true) {
            throw new TestResultInvalidDataException("Totalizing already completed");
        }
        
        sumValue += value;
    }

    public double getSumValue() {
        return sumValue;
    }

    public void setTimestamp(final long timestamp) {
        this.timestamp = timestamp;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setConcurrentUsers(final long concurrentUsers) {
        this.concurrentUsers = concurrentUsers;
    }

    public long getConcurrentUsers() {
        return concurrentUsers;
    }

    public boolean isTotalizingCompleted() {
        return totalizingCompleted;
    }
    
    /**
     * Setting the flag back to false reopens the bucket for addValue.
     */
    public void setTotalizingCompleted(final boolean totalizingCompleted) {
        this.totalizingCompleted = totalizingCompleted;
    }

    public JsonObject toJsonObject(final boolean useShortNames) {
        final JsonObject jsonObject = new JsonObject();

        if (useShortNames == false) {
            // Normal:
            jsonObject.add("sumValue", sumValue);
            jsonObject.add("timestamp", timestamp);
            jsonObject.add("concurrentUsers", concurrentUsers);
            jsonObject.add("totalizingCompleted", totalizingCompleted);
        }
        else {
            // Short names:
            jsonObject.add("sv", sumValue);
            jsonObject.add("t", timestamp);
            jsonObject.add("cu", concurrentUsers);
            jsonObject.add("tc", totalizingCompleted);
        }

        return jsonObject;
    }
    
    public void dump() {
        System.out.println("sumValue = " + sumValue);
        System.out.println("timestamp = " + timestamp);
        System.out.println("concurrentUsers = " + concurrentUsers);
        System.out.println("totalizingCompleted = " + totalizingCompleted);
    }

    /**
     * Unset timestamps of -1 sort before any set timestamp.
     */
    public int compareTo(final MergedSummaryDoubleValue otherInstance) {
        // Ordering is by timestamp
        return Long.compare(timestamp, otherInstance.getTimestamp());
    }
}

/*
 * Accumulates long samples into a running sum, count, minimum and maximum for one timestamped
 * bucket, alongside a concurrent-user count. Instances are built empty and fed through addValue,
 * or rebuilt from JSON written by toJsonObject with the same useShortNames choice, because the two
 * key spellings are never mixed. A bucket with a timestamp but no values counts as timestamp-only,
 * and both JSON writers then drop the statistic fields for it. compareTo orders buckets by
 * timestamp alone.
 */
package com.galnemex.server.product;

import com.eclipsesource.json.JsonObject;

public class MergedAverageLongValue implements Comparable<MergedAverageLongValue> {
    private long sumValue = 0;
    /**
     * Count of added values; while it is zero the min, max and average getters throw instead of
     * returning the placeholders.
     */
    private long numValues = 0;
    /**
     * Stays -1 until the first addValue, which replaces it whatever the sample's size.
     */
    private long minValue = -1;
    private long maxValue = -1;
    /**
     * -1 means no timestamp has been set, and isTimestampOnly relies on that marker.
     */
    private long timestamp = -1;
    private long concurrentUsers = -1;

    public MergedAverageLongValue() {
        super();
    }

    /**
     * Each read uses the same default as the field initializer, so a missing key leaves that field
     * as a fresh instance would have it; useShortNames must match the flag used when the object
     * was written.
     */
    public MergedAverageLongValue(final JsonObject statisticObject, final boolean useShortNames) {
        super();
       
        if (useShortNames == false) {
            // Normal:
            sumValue = statisticObject.getLong("sumValue", 0l);
            numValues = statisticObject.getLong("numValues", 0l);
            minValue = statisticObject.getLong("minValue", -1l);
            maxValue = statisticObject.getLong("maxValue", -1l);
            timestamp = statisticObject.getLong("timestamp", -1l);
            concurrentUsers = statisticObject.getLong("concurrentUsers", -1l);
        }
        else {
            // Short names:
            sumValue = statisticObject.getLong("sv", 0l);
            numValues = statisticObject.getLong("nv", 0l);
            minValue = statisticObject.getLong("mi", -1l);
            maxValue = statisticObject.getLong("ma", -1l);
            timestamp = statisticObject.getLong("t", -1l);
            concurrentUsers = statisticObject.getLong("cu", -1l);
        }
    }

    public void addValue(final long value) {
        sumValue += value;
        ++numValues;
            
        // The first value sets both bounds directly, so the -1 placeholders never take part in a
        // comparison; adding 5 then 3 gives min 3 and max 5. A bucket restored from JSON with a
        // count above zero skips this and compares against the stored bounds.
        if (numValues == 1) {
            minValue = value;
            maxValue = value;
        }
        else {
            if (value < minValue) {
                minValue = value;
            }
                        
            if (value > maxValue) {
                maxValue = value;
            }
        }
    }

    public void setTimestamp(final long timestamp) {
        this.timestamp = timestamp;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * True for a bucket that has a time but no samples, such as timestamp 1000 with numValues 0; a
     * bucket with no timestamp at all is not timestamp-only.
     */
    public boolean isTimestampOnly() {
        return ((timestamp != -1) && (numValues == 0));
    }

    public void setConcurrentUsers(final long concurrentUsers) {
        this.concurrentUsers = concurrentUsers;
    }

    public long getConcurrentUsers() {
        return concurrentUsers;
    }

    public long getMinValue() {
        if (numValues == 0) {
            throw new RuntimeException("No value added");
        }

        return minValue;
    }

    public long getAverageValue() {
        if (numValues == 0) {
            throw new RuntimeException("No value added");
        }

        // Divides in double and rounds half up, so a sum of 7 over 2 values gives 3.5 and returns
        // 4.
        return Math.round(sumValue / (double)numValues);
    }
            
    public long getMaxValue() {
        if (numValues == 0) {
            throw new RuntimeException("No value added");
        }

        return maxValue;
    }
    
    public long getNumberOfAddedValues() {
        return numValues;
    }
 
    public JsonObject toJsonObject(final boolean useShortNames) {
        final JsonObject jsonObject = new JsonObject();
         
        if (useShortNames == false) {
            // Normal:
            if (isTimestampOnly() == false) {
                jsonObject.add("sumValue", sumValue);
                jsonObject.add("numValues", numValues);
                jsonObject.add("minValue", minValue);
                jsonObject.add("maxValue", maxValue);
                jsonObject.add("timestamp", timestamp);
                jsonObject.add("concurrentUsers", concurrentUsers);
            }
            else {
                jsonObject.add("numValues", numValues);
                jsonObject.add("timestamp", timestamp);
                jsonObject.add("concurrentUsers", concurrentUsers);
            }
        }
        else {
            // Short names:
            if (isTimestampOnly() == false) {
                jsonObject.add("sv", sumValue);
                jsonObject.add("nv", numValues);
                jsonObject.add("mi", minValue);
                jsonObject.add("ma", maxValue);
                jsonObject.add("t", timestamp);
                jsonObject.add("cu", concurrentUsers);
            }
            else {
                jsonObject.add("nv", numValues);
                jsonObject.add("t", timestamp);
                jsonObject.add("cu", concurrentUsers);
            }
        }
        
        return jsonObject;
    }

    /**
     * Same layout as toJsonObject but carries the rounded average instead of the sum, so feeding
     * this output to the JSON constructor would restore a sum of 0.
     */
    public JsonObject toAvMinMaxTimestampJsonObject(final boolean useShortNames) {
        final JsonObject jsonObject = new JsonObject();
        
        if (useShortNames == false) {
            // Normal:
            if (isTimestampOnly() == false) {
                jsonObject.add("numValues", numValues);
                jsonObject.add("avValue", getAverageValue());
                jsonObject.add("minValue", minValue);
                jsonObject.add("maxValue", maxValue);
                jsonObject.add("timestamp", timestamp);
                jsonObject.add("concurrentUsers", concurrentUsers);
            }
            else {
                jsonObject.add("numValues", numValues);
                jsonObject.add("timestamp", timestamp);
                jsonObject.add("concurrentUsers", concurrentUsers);
            }
        }
        else {
            // Short names:
            if (isTimestampOnly() == false) {
                jsonObject.add("nv", numValues);
                jsonObject.add("av", getAverageValue());
                jsonObject.add("mi", minValue);
                jsonObject.add("ma", maxValue);
                jsonObject.add("t", timestamp);
                jsonObject.add("cu", concurrentUsers);
            }
            else {
                jsonObject.add("nv", numValues);
                jsonObject.add("t", timestamp);
                jsonObject.add("cu", concurrentUsers);
            }
        }

        return jsonObject;
    }
 
    public void dump() {
        System.out.println("isTimestampOnly = " + isTimestampOnly());
        System.out.println("sumValue = " + sumValue);
        System.out.println("numValues = " + numValues);
        System.out.println("minValue = " + minValue);
        System.out.println("maxValue = " + maxValue);
        System.out.println("timestamp = " + timestamp);
        System.out.println("concurrentUsers = " + concurrentUsers);
    }
    
    /**
     * Buckets with no timestamp (-1) sort before any set time, and equal timestamps compare as 0
     * even if their values differ.
     */
    public int compareTo(final MergedAverageLongValue otherMergedAverageLongValue) {
        // Ordering is by timestamp

        return Long.compare(timestamp, otherMergedAverageLongValue.getTimestamp());
    }
}

/*
 * Counts passed and failed samples for one timestamped bucket and carries snapshot figures set
 * from outside: pending samples, concurrent users and an OS CPU load percent. The two counters
 * grow only through the inc methods, while the other fields are plain setters. The JSON
 * constructor and toJsonObject mirror each other under either key spelling, so a bucket can be
 * saved and restored. Buckets order by timestamp.
 */
package com.galnemex.server.product;

import com.eclipsesource.json.JsonObject;

public class MergedMeasuredAndFailedSample implements Comparable<MergedMeasuredAndFailedSample> {
    /**
     * Both counters start at zero and grow by one per inc call unless loaded from JSON.
     */
    private long numPassedSamples = 0;
    private long numFailedSamples = 0;
    /**
     * Overwritten rather than summed: each setPendingSamples call replaces the earlier figure.
     */
    private long currentlyPendingSamples = 0;
    /**
     * -1 in this and the next two fields means the value was never set; the JSON constructor uses
     * the same defaults for missing keys.
     */
    private long timestamp = -1;
    private long concurrentUsers = -1;
    private int osCpuLoadPercent = -1;
    
    public MergedMeasuredAndFailedSample() {
        super();
    }
    
    /**
     * Missing keys fall back to the field defaults (0 for counts, -1 for timestamp, users and CPU
     * load); the CPU load is read as an int while the rest are longs.
     */
    public MergedMeasuredAndFailedSample(final JsonObject statisticObject, final boolean useShortNames) throws TestResultInvalidDataException {
        super();
       
        if (useShortNames == false) {
            // Normal:
            numPassedSamples = statisticObject.getLong("passedSamples", 0l);
            numFailedSamples = statisticObject.getLong("failedSamples", 0l);
            currentlyPendingSamples = statisticObject.getLong("pendingSamples", 0l);
            timestamp = statisticObject.getLong("timestamp", -1l);
            concurrentUsers = statisticObject.getLong("concurrentUsers", -1l);
            osCpuLoadPercent = statisticObject.getInt("osCpuLoadPercent", -1);
        }
        else {
            // Short names:
            numPassedSamples = statisticObject.getLong("pa", 0l);
            numFailedSamples = statisticObject.getLong("fa", 0l);
            currentlyPendingSamples = statisticObject.getLong("pe", 0l);
            timestamp = statisticObject.getLong("t", -1l);
            concurrentUsers = statisticObject.getLong("cu", -1l);
            osCpuLoadPercent = statisticObject.getInt("cp", -1);
        }
    }
    
    public void incPassedSamples() {
        ++numPassedSamples;
    }
   
    public void incFailedSamples() {
        ++numFailedSamples;
    }

    public void setPendingSamples(final long currentlyPendingSamples) {
        this.currentlyPendingSamples = currentlyPendingSamples;
    }

    public void setTimestamp(final long timestamp) {
        this.timestamp = timestamp;
    }
    
    public void setConcurrentUsers(final long concurrentUsers) {
        this.concurrentUsers = concurrentUsers;
    }
  
    public void setOsCpuLoadPercent(final int osCpuLoadPercent) {
        this.osCpuLoadPercent = osCpuLoadPercent;
    }

    public long getPassedSamples() {
        return numPassedSamples;
    }

    public long getFailedSamples() {
        return numFailedSamples;
    }

    public long getPendingSamples() {
        return currentlyPendingSamples;
    }

    public long getTimestamp() {
        return timestamp;
    }
    
    public long getConcurrentUsers() {
        return concurrentUsers;
    }
    
    public int getOsCpuLoadPercent() {
        return osCpuLoadPercent;
    }
 
    public JsonObject toJsonObject(final boolean useShortNames) {
        final JsonObject jsonObject = new JsonObject();
        
        // Unlike the averaging bucket, every field is written in both spellings, including -1
        // markers, so reading the result back with the same useShortNames flag restores matching
        // field values.
        if (useShortNames == false) {
            // Normal:
            jsonObject.add("passedSamples", numPassedSamples);
            jsonObject.add("failedSamples", numFailedSamples);
            jsonObject.add("pendingSamples", currentlyPendingSamples);
            jsonObject.add("timestamp", timestamp);
            jsonObject.add("concurrentUsers", concurrentUsers);
            jsonObject.add("osCpuLoadPercent", osCpuLoadPercent);
        }
        else {
            // Short names:
            jsonObject.add("pa", numPassedSamples);
            jsonObject.add("fa", numFailedSamples);
            jsonObject.add("pe", currentlyPendingSamples);
            jsonObject.add("t", timestamp);
            jsonObject.add("cu", concurrentUsers);
            jsonObject.add("cp", osCpuLoadPercent);
        }

        return jsonObject;
    }
    
    public void dump() {
        System.out.println("numPassedSamples = " + numPassedSamples);
        System.out.println("numFailedSamples = " + numFailedSamples);
        System.out.println("currentlyPendingSamples = " + currentlyPendingSamples);
        System.out.println("timestamp = " + timestamp);
        System.out.println("concurrentUsers = " + concurrentUsers);
        System.out.println("osCpuLoadPercent = " + osCpuLoadPercent);
    }
    
    /**
     * Orders by timestamp only, so an unset timestamp of -1 sorts first.
     */
    public int compareTo(final MergedMeasuredAndFailedSample otherMergedMeasuredAndFailedSample) {
        // Ordering is by timestamp

        return Long.compare(timestamp, otherMergedMeasuredAndFailedSample.getTimestamp());
    }
}

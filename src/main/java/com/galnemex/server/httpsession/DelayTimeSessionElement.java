/*
 * Holds a pause element's title, delay and deviation. One private setData validates them for both
 * constructors, and the class also copies itself, writes JSON and prints a dump. The JSON
 * constructor takes the element id and the inactive flag from the saved record. The plain
 * constructor leaves the id to AbstractSessionElement. Nothing here computes the randomized delay.
 */
package com.galnemex.server.httpsession;

import com.eclipsesource.json.JsonObject;

/**
 * A pause between requests: the delay in milliseconds, varied at random by up to
 * randomDeviationPercent (0 to 100) percent. The title may be empty.
 */
public class DelayTimeSessionElement extends AbstractSessionElement {

    private String title;
    private long delayTimeMillis;
    private int randomDeviationPercent;

    public DelayTimeSessionElement(String title, long delayTimeMillis, int randomDeviationPercent) {
        super(TYPE_DELAY_TIME);
        setData(title, delayTimeMillis, randomDeviationPercent);
    }

    /**
     * A missing delayTimeMillis defaults to -1, which setData rejects, so a saved record must
     * carry it. A missing title becomes "", which is allowed, and a missing randomDeviationPercent
     * becomes 0, meaning no variation.
     */
    public DelayTimeSessionElement(JsonObject sessionElementObject, long elementId, boolean elementInactive) {
        super(TYPE_DELAY_TIME, elementId);
        setElementInactive(elementInactive);
        setData(sessionElementObject.getString("title", ""),
                sessionElementObject.getLong("delayTimeMillis", -1),
                sessionElementObject.getInt("randomDeviationPercent", 0));
    }

    /**
     * Every check runs before any field is assigned, so a failing call changes nothing. Both
     * bounds are inclusive: 0 and 100 pass, 101 and -1 throw. A delay of 0 passes.
     */
    private void setData(String title, long delayTimeMillis, int randomDeviationPercent) {
        if (title == null) {
            throw new HttpSessionInvalidDataException("title is null");
        }
        if (delayTimeMillis < 0) {
            throw new HttpSessionInvalidDataException("Invalid delayTimeMillis: " + delayTimeMillis);
        }
        if (randomDeviationPercent < 0 || randomDeviationPercent > 100) {
            throw new HttpSessionInvalidDataException("Invalid randomDeviationPercent: " + randomDeviationPercent);
        }
        this.title = title;
        this.delayTimeMillis = delayTimeMillis;
        this.randomDeviationPercent = randomDeviationPercent;
    }

    @Override
    public DelayTimeSessionElement clone() {
        // The plain constructor takes no element id or inactive flag. The flag is copied
        // afterwards so the copy stays active or inactive like the original.
        DelayTimeSessionElement delayTimeSessionElement = new DelayTimeSessionElement(this.title, this.delayTimeMillis, this.randomDeviationPercent);
        delayTimeSessionElement.setElementInactive(this.isElementInactive());
        return delayTimeSessionElement;
    }

    public String getTitle() {
        return this.title;
    }

    public long getDelayTimeMillis() {
        return this.delayTimeMillis;
    }

    public int getRandomDeviationPercent() {
        return this.randomDeviationPercent;
    }

    @Override
    public JsonObject toJsonObject() {
        JsonObject jsonObject = new JsonObject();
        addAbstractSessionElementJsonData(jsonObject);
        jsonObject.add("title", this.title);
        // The keys match those the JSON constructor reads, so this output reloads with the same
        // title, delay and deviation.
        jsonObject.add("delayTimeMillis", this.delayTimeMillis);
        jsonObject.add("randomDeviationPercent", this.randomDeviationPercent);
        return jsonObject;
    }

    @Override
    public void dumpToStdout() {
        System.out.println("--- vvv --- " + this.getClass().getSimpleName() + "--- vvv ---");
        dumpAbstractSessionElementToStdout();
        System.out.println("title = " + this.title);
        System.out.println("delayTimeMillis = " + this.delayTimeMillis);
        System.out.println("randomDeviationPercent = " + this.randomDeviationPercent);
        System.out.println("--- ^^^ --- " + this.getClass().getSimpleName() + "--- ^^^ ---");
    }
}

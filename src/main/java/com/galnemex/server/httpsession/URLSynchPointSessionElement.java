/*
 * Keeps a title string beside the base session element data and carries it through both
 * constructors, clone, JSON and the stdout dump, with setTitle as the single place that checks it.
 */
package com.galnemex.server.httpsession;

import com.eclipsesource.json.JsonObject;

/**
 * Waits until all asynchronous URL requests before it are done. The title may be empty.
 */
public class URLSynchPointSessionElement extends AbstractSessionElement {

    private String title;

    public URLSynchPointSessionElement(String title) {
        super(TYPE_URL_SYNCH_POINT);
        setTitle(title);
    }

    public URLSynchPointSessionElement(JsonObject sessionElementObject, long elementId, boolean elementInactive) {
        super(TYPE_URL_SYNCH_POINT, elementId);
        setElementInactive(elementInactive);
        // A missing title key reads as "", which setTitle accepts, so the key is optional.
        setTitle(sessionElementObject.getString("title", ""));
    }

    private void setTitle(String title) {
        if (title == null) {
            throw new HttpSessionInvalidDataException("title is null");
        }
        this.title = title;
    }

    @Override
    public URLSynchPointSessionElement clone() {
        // The copy keeps the title and inactive flag, but its element id comes from the base class
        // constructor that takes only the type.
        URLSynchPointSessionElement urlSynchPointSessionElement = new URLSynchPointSessionElement(this.title);
        urlSynchPointSessionElement.setElementInactive(this.isElementInactive());
        return urlSynchPointSessionElement;
    }

    @Override
    public JsonObject toJsonObject() {
        JsonObject jsonObject = new JsonObject();
        addAbstractSessionElementJsonData(jsonObject);
        // Written under the key the JSON constructor reads.
        jsonObject.add("title", this.title);
        return jsonObject;
    }

    @Override
    public void dumpToStdout() {
        System.out.println("--- vvv --- " + this.getClass().getSimpleName() + "--- vvv ---");
        dumpAbstractSessionElementToStdout();
        System.out.println("title = " + this.title);
        System.out.println("--- ^^^ --- " + this.getClass().getSimpleName() + "--- ^^^ ---");
    }
}

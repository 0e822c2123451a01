/*
 * Holds the title that starts a measurement group. Both constructors route the title through
 * setTitle, so an instance never holds a null or empty title. Copying keeps the title and the
 * inactive flag, and the JSON output writes the base data plus "title".
 */
package com.galnemex.server.httpsession;

import com.eclipsesource.json.JsonObject;

/**
 * Starts a group of the following elements, measured together under the title (for example one
 * page of a web site). The title must be non-empty.
 */
public class MeasurementGroupSessionElement extends AbstractSessionElement {

    private String title;

    public MeasurementGroupSessionElement(String title) {
        super(TYPE_MEASUREMENT_GROUP);
        setTitle(title);
    }

    public MeasurementGroupSessionElement(JsonObject sessionElementObject, long elementId, boolean elementInactive) {
        super(TYPE_MEASUREMENT_GROUP, elementId);
        setElementInactive(elementInactive);
        // A record without "title" reads as "", which setTitle rejects, so that record fails to
        // load with HttpSessionInvalidDataException.
        setTitle(sessionElementObject.getString("title", ""));
    }

    private void setTitle(String title) {
        if (title == null || title.length() == 0) {
            throw new HttpSessionInvalidDataException("title is empty");
        }
        this.title = title;
    }

    @Override
    public MeasurementGroupSessionElement clone() {
        // The plain constructor has no parameter for the inactive flag, so it is copied after
        // construction to keep the copy in the same state as the original.
        MeasurementGroupSessionElement measurementGroupSessionElement = new MeasurementGroupSessionElement(this.title);
        measurementGroupSessionElement.setElementInactive(this.isElementInactive());
        return measurementGroupSessionElement;
    }

    @Override
    public JsonObject toJsonObject() {
        JsonObject jsonObject = new JsonObject();
        addAbstractSessionElementJsonData(jsonObject);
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

package com.galnemex.server.httpsession;

import java.util.ArrayList;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;

import com.galnemex.server.internal.ProductSettings;

/**
 * A named HTTP session: the ordered list of its session elements and the map of its variables.
 */
public class HttpSession {

    private String name;
    private String description;
    private ArrayList<AbstractSessionElement> sessionElementList = new ArrayList<>();
    private HttpSessionVariablesMap variablesMap = new HttpSessionVariablesMap();

    public HttpSession(String name, String description) {
        if (name == null) {
            throw new HttpSessionInvalidDataException("Session name is null");
        }
        if (description == null) {
            throw new HttpSessionInvalidDataException("Session description is null");
        }
        this.name = name;
        this.description = description;
    }

    public void addSessionElement(AbstractSessionElement sessionElement) {
        this.sessionElementList.add(sessionElement);
    }

    /**
     * Inserts at the index, moving the element there and all after it one place back. An index
     * equal to the number of elements appends.
     */
    public void insertSessionElement(int index, AbstractSessionElement sessionElement) {
        this.sessionElementList.add(index, sessionElement);
    }

    /**
     * Removes the first element with the id. Returns false when no element has it.
     */
    public boolean removeSessionElement(long elementId) {
        int index = getSessionElementIndex(elementId);
        if (index < 0) {
            return false;
        }
        this.sessionElementList.remove(index);
        return true;
    }

    public AbstractSessionElement getSessionElementByIndex(int index) {
        return this.sessionElementList.get(index);
    }

    /**
     * The index of the first element with the id, or -1 when no element has it.
     */
    public int getSessionElementIndex(long elementId) {
        for (int x = 0; x < this.sessionElementList.size(); x++) {
            if (this.sessionElementList.get(x).getElementId() == elementId) {
                return x;
            }
        }
        return -1;
    }

    /**
     * Returns the live list.
     */
    public ArrayList<AbstractSessionElement> getSessionElementList() {
        return this.sessionElementList;
    }

    public int getNumberOfSessionElements() {
        return this.sessionElementList.size();
    }

    public HttpSessionVariablesMap getVariablesMap() {
        return this.variablesMap;
    }

    /**
     * Elements are written in list order, variables in name order, each in its own JSON form.
     */
    public JsonObject getJsonObject(boolean includeCurrentValue) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.add("productVersion", ProductSettings.PRODUCT_VERSION);
        jsonObject.add("name", this.name);
        jsonObject.add("description", this.description);

        JsonArray sessionElementsArray = new JsonArray();
        for (AbstractSessionElement sessionElement : this.sessionElementList) {
            sessionElementsArray.add(sessionElement.toJsonObject());
        }
        jsonObject.add("sessionElementsArray", sessionElementsArray);

        JsonArray variablesArray = new JsonArray();
        for (Variable variable : this.variablesMap.values()) {
            variablesArray.add(variable.getJsonObject(includeCurrentValue));
        }
        jsonObject.add("variablesArray", variablesArray);

        return jsonObject;
    }
}

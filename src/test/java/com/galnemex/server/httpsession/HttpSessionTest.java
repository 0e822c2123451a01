/*
 * Exercises the HTTP session model through three tests. The first covers the in-memory element
 * DAO, its position-based inserts and its JSON export order. The second round-trips a fully
 * configured URLSessionElement through JSON. The third checks that a bad element type, bad
 * variable JSON or an empty URL raises HttpSessionInvalidDataException.
 */
package com.galnemex.server.httpsession;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.prinorio.desktop.dataaccess.InMemoryHttpSessionElementDaoImpl;

import java.nio.charset.StandardCharsets;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

class HttpSessionTest {

    @Test
    void delaysInsertedBeforeAndAfterAPositionAreExportedInListOrder() {
        InMemoryHttpSessionElementDaoImpl dao = new InMemoryHttpSessionElementDaoImpl();
        // The name and description given here come back as the export's "name" and "description".
        dao.init("Shop", "checkout");
        URLSessionElement first = new URLSessionElement("GET", "https://shop.test/");
        URLSessionElement second = new URLSessionElement("POST", "https://shop.test/cart");
        URLSessionElement removed = new URLSessionElement("GET", "https://shop.test/ad");
        dao.save(first);
        dao.save(removed);
        dao.save(second);
        // A deleted element's position is reported as -1.
        dao.delete(removed.getElementId());
        assertEquals(-1, dao.getPosition(removed.getElementId()));

        // The arguments are the name, the delay in milliseconds and the random deviation percent,
        // as the exported fields below confirm.
        DelayTimeSessionElement before = new DelayTimeSessionElement("before", 1000, 10);
        DelayTimeSessionElement after = new DelayTimeSessionElement("after", 2000, 35);
        // After the delete, first is at 0 and second at 1. Inserting before 1 moves second to 2,
        // and its position is looked up again so that "after" lands at 3. This gives the order
        // first, before, second, after.
        dao.saveBefore(before, dao.getPosition(second.getElementId()));
        dao.saveAfter(after, dao.getPosition(second.getElementId()));

        JsonObject export = Json.parse(dao.exportToJson()).asObject();
        assertEquals("Shop", export.getString("name", null));
        assertEquals("checkout", export.getString("description", null));
        JsonArray elements = export.get("sessionElementsArray").asArray();
        long[] ids = new long[elements.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = elements.get(i).asObject().getLong("elementId", -1);
        }
        assertArrayEquals(new long[] { first.getElementId(), before.getElementId(), second.getElementId(), after.getElementId() }, ids);
        // Index 3 holds the "after" delay, so its 2000 ms and 35 percent are checked.
        JsonObject delay = elements.get(3).asObject();
        assertEquals(AbstractSessionElement.TYPE_DELAY_TIME, delay.getInt("elementType", -1));
        assertEquals(2000, delay.getLong("delayTimeMillis", -1));
        assertEquals(35, delay.getInt("randomDeviationPercent", -1));
        assertEquals("POST", elements.get(2).asObject().getString("httpRequestMethod", null));
        // With no variables defined, the export still contains an empty variables array.
        assertEquals(0, export.get("variablesArray").asArray().size());
    }

    @Test
    void urlElementSurvivesJsonRoundTrip() {
        URLSessionElement url = new URLSessionElement("POST", "https://shop.test:8443/login?next=%2F");
        url.setRequestContent("user=a&pw=\u00e9".getBytes(StandardCharsets.UTF_8));
        url.setRequestContentType("application/x-www-form-urlencoded");
        url.setRequestContentCharset("UTF-8");
        url.setSendZeroContentLength(true);
        url.addAdditionalRequestHeaderField(new HttpHeaderField("Referer", "https://shop.test/"));
        // The codes are added as 302 and then 200. The copy's set is a TreeSet, so first() gives
        // the smallest, 200, whatever the insertion order.
        url.addValidHttpStatusCode(302);
        url.addValidHttpStatusCode(200);
        url.addValidResponseContentType("text/html");
        url.setExecuteAsynchronous(true);
        url.setElementInactive(true);

        JsonObject json = Json.parse(url.toJsonObject().toString()).asObject();
        // The identifier and inactive flag are read from the JSON and passed in separately, so the
        // copy keeps the original's identifier.
        URLSessionElement copy = new URLSessionElement(json, json.getLong("elementId", -1), json.getBoolean("elementInactive", false));

        assertEquals(url.getElementId(), copy.getElementId());
        assertArrayEquals(url.getRequestContent(), copy.getRequestContent());
        assertEquals(200, ((TreeSet<Integer>) copy.getValidHttpStatusCodeSet()).first());
        // Comparing the two JSON forms covers every field set above, including content, headers,
        // status codes and flags.
        assertEquals(url.toJsonObject(), copy.toJsonObject());
    }

    @Test
    void invalidElementTypeOrVariableJsonIsRejected() {
        // Type 8 is refused in the abstract constructor itself. The anonymous subclass exists only
        // so that constructor can be called.
        assertThrows(HttpSessionInvalidDataException.class, () -> new AbstractSessionElement(8) {
            public AbstractSessionElement clone() { return this; }
            public JsonObject toJsonObject() { return null; }
            public void dumpToStdout() { }
        });

        // A valid variable with one assigner and one extractor serves as the base. Each broken
        // copy is parsed afresh from its JSON text, so every copy carries exactly one defect.
        Variable variable = new Variable("v", Variable.SCOPE_GLOBAL, "");
        variable.addVariableAssigner(new ReplaceUrlQueryParameterValueVariableAssigner(1, "q"));
        variable.addVariableExtractor(new InputFileLineTokenVariableExtractor(1, 0));
        String good = variable.getJsonObject(false).toString();

        JsonObject unknownAssigner = Json.parse(good).asObject();
        // Each of these is rejected: an unknown assigner type of 99, a missing query parameter
        // name and a token index of -2.
        unknownAssigner.get("variableAssignersArray").asArray().get(0).asObject().set("assignerType", 99);
        JsonObject missingParameterName = Json.parse(good).asObject();
        missingParameterName.get("variableAssignersArray").asArray().get(0).asObject().remove("queryParameterName");
        JsonObject negativeTokenIndex = Json.parse(good).asObject();
        negativeTokenIndex.get("variableExtractorsArray").asArray().get(0).asObject().set("tokenIndex", -2);

        for (JsonObject bad : new JsonObject[] { unknownAssigner, missingParameterName, negativeTokenIndex }) {
            assertThrows(HttpSessionInvalidDataException.class, () -> new Variable(bad, false));
        }
        // A URL element whose JSON has an empty "url" is rejected when read back.
        JsonObject emptyUrl = new URLSessionElement("GET", "https://shop.test/").toJsonObject().set("url", "");
        assertThrows(HttpSessionInvalidDataException.class, () -> new URLSessionElement(emptyUrl, 1, false));
    }
}

/*
 * Wraps one WebSocket frame with its direction and a millisecond timestamp, and converts it to and
 * from a JSON object. One constructor stamps a live frame with the current time. The other
 * rebuilds a record from JSON whose keys match those written by toJsonObject, so toJsonObject
 * output can be read back. All three fields are final and set once.
 */
package com.galnemex.proxyrecorder.recording;

import com.galnemex.proxyrecorder.product.WebSocketFrame;
import com.eclipsesource.json.JsonObject;

public class RecordedWebSocketFrame {
    // --- IMMMUTABLE CLASS ---

    // --- FIELDS ---
    private final long transmitTimestamp; // -1: undefined
    private final boolean send; // send (or receive)
    private final WebSocketFrame webSocketFrame;

    // ---------------------------------------------------------------------------
    // --- CONSTRUCTOR: fromJsonData ------------------------------------
    // ---------------------------------------------------------------------------
    public RecordedWebSocketFrame(JsonObject jsonObject) {
        jsonObject.getString("productVersion", "");
        // A record without this key gets -1, the undefined marker.
        transmitTimestamp = jsonObject.getLong("transmitTimestamp", -1);
        send = jsonObject.getBoolean("send", false);
        // The nested frame is rebuilt by WebSocketFrame's own JSON constructor, mirroring how
        // toJsonObject nests it.
        webSocketFrame = new WebSocketFrame(jsonObject.get("webSocketFrame").asObject());
    }


    public RecordedWebSocketFrame(boolean send, WebSocketFrame webSocketFrame) {
        // Wall-clock time in milliseconds since the epoch, taken when this record is built rather
        // than supplied by the caller.
        transmitTimestamp = System.currentTimeMillis();
        this.send = send;
        this.webSocketFrame = webSocketFrame;
    }


    public long getTransmitTimestamp() {
        return transmitTimestamp;
    }


    public boolean isSend() {
        return send;
    }


    public WebSocketFrame getWebSocketFrame() {
        return webSocketFrame;
    }


    // ---------------------------------------------------------------------------
    // --- METHOD: toJsonObject ----------------------------------------
    // ---------------------------------------------------------------------------
    public JsonObject toJsonObject() {
        JsonObject jsonObject = new JsonObject();
        jsonObject.add("productVersion", "1.1.2");
        jsonObject.add("transmitTimestamp", transmitTimestamp);
        jsonObject.add("send", send);
        jsonObject.add("webSocketFrame", webSocketFrame.toJsonObject());

        return jsonObject;
    }
}

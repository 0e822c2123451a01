// Stand-in (stubs/), not the real portal: a local replacement for the portal's user API.
package standin;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;

/**
 * Stand-in for the portal's user API, not the portal: a small in-memory server on a loopback port
 * that answers the six actions the desktop program posts (getUserAccountInfo, getProjectTree,
 * createFile, addMeasuringAgent, getMeasuringAgents, deleteMeasuringAgent) at /RemoteUserAPI.
 * Projects, resource sets, files and measuring agents are seeded from a JSON data file and kept in
 * memory until the process ends. A missing or wrong authTokenValue answers 401; a bad request 400;
 * an unknown project, resource set or agent id 404; every error body has isError true.
 */
public class PortalStandIn {

    public static final String PATH = "/RemoteUserAPI";

    private final String secret;
    private final JsonObject userAccountInfo;
    private final JsonArray projects;
    private final JsonArray agents;
    private long nextAgentId = 1;

    private PortalStandIn(String secret, JsonObject data) {
        this.secret = secret;
        this.userAccountInfo = data.get("userAccountInfo").asObject();
        this.projects = data.get("projectsArray").asArray();
        this.agents = data.get("measuringAgentsArray").asArray();
        for (JsonValue agent : agents) {
            nextAgentId = Math.max(nextAgentId, agent.asObject().getLong("agentId", 0) + 1);
        }
    }

    /**
     * Starts the stand-in on 127.0.0.1:port with the given token and seed file; port 0 takes a free
     * port (see the returned server's address).
     */
    public static HttpServer start(int port, String secret, String dataFile) throws Exception {
        JsonObject data = Json.parse(Files.readString(Paths.get(dataFile), StandardCharsets.UTF_8)).asObject();
        PortalStandIn portal = new PortalStandIn(secret, data);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, portal::handle);
        server.start();
        System.out.println("portal stand-in: http://127.0.0.1:" + server.getAddress().getPort() + PATH);
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JsonObject answer;
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                throw new PortalError(405, "only POST is served");
            }
            JsonObject request;
            try {
                request = Json.parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).asObject();
            } catch (RuntimeException e) {
                throw new PortalError(400, "request body is not a JSON object");
            }
            if (!secret.equals(text(request, "authTokenValue", false))) {
                throw new PortalError(401, "invalid authTokenValue");
            }
            synchronized (this) {
                answer = perform(request);
            }
            answer.add("isError", false);
        } catch (PortalError e) {
            status = e.status;
            answer = new JsonObject().add("isError", true).add("genericErrorText", e.getMessage());
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JsonObject perform(JsonObject request) {
        String action = text(request, "action", true);
        switch (action) {
            case "getUserAccountInfo":
                return new JsonObject().add("userAccountInfo", userAccountInfo);
            case "getProjectTree":
                return new JsonObject().add("projectsArray", projectTree());
            case "createFile":
                return createFile(request);
            case "addMeasuringAgent":
                return addMeasuringAgent(request);
            case "getMeasuringAgents":
                return new JsonObject().add("measuringAgentsArray", agentList());
            case "deleteMeasuringAgent":
                agents.remove(indexOfAgent(number(request, "agentId")));
                return new JsonObject();
            default:
                throw new PortalError(400, "unknown action " + action);
        }
    }

    /** The stored tree without file contents. */
    private JsonArray projectTree() {
        JsonArray tree = new JsonArray();
        for (JsonValue p : projects) {
            JsonArray resourceSets = new JsonArray();
            for (JsonValue r : p.asObject().get("resourceSetsArray").asArray()) {
                JsonArray files = new JsonArray();
                for (JsonValue f : r.asObject().get("filesArray").asArray()) {
                    files.add(new JsonObject().add("fileName", f.asObject().get("fileName")));
                }
                resourceSets.add(new JsonObject().add("resourceSetId", r.asObject().get("resourceSetId"))
                        .add("resourceSetName", r.asObject().get("resourceSetName")).add("filesArray", files));
            }
            tree.add(new JsonObject().add("projectId", p.asObject().get("projectId"))
                    .add("projectName", p.asObject().get("projectName")).add("resourceSetsArray", resourceSets));
        }
        return tree;
    }

    /** Stores the file in the resource set, replacing a file of the same name. */
    private JsonObject createFile(JsonObject request) {
        long projectId = number(request, "projectId");
        long resourceSetId = number(request, "resourceSetId");
        String fileName = text(request, "fileName", true);
        String content = text(request, "fileContentB64", true);
        try {
            Base64.getDecoder().decode(content);
        } catch (IllegalArgumentException e) {
            throw new PortalError(400, "fileContentB64 is not Base64");
        }
        JsonArray files = find(find(projects, "projectId", projectId).get("resourceSetsArray").asArray(),
                "resourceSetId", resourceSetId).get("filesArray").asArray();
        for (int i = 0; i < files.size(); i++) {
            if (fileName.equals(files.get(i).asObject().getString("fileName", null))) {
                files.remove(i);
                break;
            }
        }
        files.add(new JsonObject().add("fileName", fileName).add("fileContentB64", content));
        return new JsonObject();
    }

    private JsonObject addMeasuringAgent(JsonObject request) {
        String host = text(request, "agentHost", true);
        long port = number(request, "agentPort");
        JsonValue active = request.get("agentActive");
        if (active == null || !active.isBoolean() || port < 1 || port > 65535) {
            throw new PortalError(400, "agentActive or agentPort is invalid");
        }
        long agentId = nextAgentId++;
        agents.add(new JsonObject().add("agentId", agentId).add("agentActive", active.asBoolean())
                .add("agentDescription", request.getString("agentDescription", ""))
                .add("agentHost", host).add("agentPort", port)
                .add("agentAuthToken", request.getString("agentAuthToken", "")));
        return new JsonObject().add("agentId", agentId);
    }

    /** The stored agents without their tokens. */
    private JsonArray agentList() {
        JsonArray list = new JsonArray();
        for (JsonValue a : agents) {
            JsonObject agent = new JsonObject().merge(a.asObject());
            agent.remove("agentAuthToken");
            list.add(agent);
        }
        return list;
    }

    private int indexOfAgent(long agentId) {
        for (int i = 0; i < agents.size(); i++) {
            if (agents.get(i).asObject().getLong("agentId", -1) == agentId) {
                return i;
            }
        }
        throw new PortalError(404, "no measuring agent " + agentId);
    }

    private static JsonObject find(JsonArray array, String idKey, long id) {
        for (JsonValue v : array) {
            if (v.asObject().getLong(idKey, -1) == id) {
                return v.asObject();
            }
        }
        throw new PortalError(404, "no " + idKey + " " + id);
    }

    private static String text(JsonObject request, String key, boolean required) {
        JsonValue value = request.get(key);
        if (value != null && value.isString() && !value.asString().isBlank()) {
            return value.asString();
        }
        if (required) {
            throw new PortalError(400, key + " is missing");
        }
        return null;
    }

    private static long number(JsonObject request, String key) {
        JsonValue value = request.get(key);
        try {
            return value.asLong();
        } catch (RuntimeException e) {
            throw new PortalError(400, key + " is not a whole number");
        }
    }

    private static class PortalError extends RuntimeException {
        private final int status;

        PortalError(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}

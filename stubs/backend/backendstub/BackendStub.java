// Stand-in for the SDK vendor's backend, which can't be had here: a small working replacement on
// this machine (JDK HttpServer and Gson) that answers each path the SDK calls, computing every reply
// from the request. The licence check (items/config) is always refused. Run it alone with the
// command in README.md; tests start it in-process. It prints one line for each request it serves.
package backendstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class BackendStub {

    /** The port that the SDK's string settings (res/values/strings.xml) name. */
    public static final int PORT = 8089;

    private static final String[] WORDS = {
            "apple", "river", "stone", "cloud", "maple", "tiger", "ocean", "lemon",
            "piano", "candle", "forest", "garden", "harbor", "island", "jacket", "kettle",
            "ladder", "meadow", "needle", "orange", "pepper", "quartz", "rocket", "saddle",
            "tunnel", "velvet", "walnut", "yellow", "zipper", "bridge", "copper", "dragon"};
    /** Side of a what3words grid square, in degrees (about 3 m). */
    private static final double SQUARE = 0.00003;

    /** One request as it was served. */
    public static class Request {
        public final String path;
        public final String authorization;
        public final String apiKey;
        public final JsonElement body;

        Request(String path, String authorization, String apiKey, JsonElement body) {
            this.path = path;
            this.authorization = authorization;
            this.apiKey = apiKey;
            this.body = body;
        }
    }

    public final List<Request> requests = new CopyOnWriteArrayList<>();
    /** Sent messages, SMS and email alike, by their sid or id. */
    public final Map<String, JsonObject> outbox = new ConcurrentHashMap<>();
    public final Map<String, JsonObject> incidents = new ConcurrentHashMap<>();
    public final Map<String, JsonObject> activities = new ConcurrentHashMap<>();
    private final AtomicInteger nextId = new AtomicInteger(1);
    private final HttpServer server;

    public BackendStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::serve);
    }

    public static void main(String[] args) throws IOException {
        BackendStub stub = new BackendStub(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
        stub.start();
        System.out.println("Backend stand-in listening on http://localhost:" + stub.server.getAddress().getPort() + "/");
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The requests served on the given path, in order. */
    public List<Request> requests(String path) {
        List<Request> found = new ArrayList<>();
        for (Request request : requests) {
            if (request.path.equals(path)) {
                found.add(request);
            }
        }
        return found;
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonElement body = text.isEmpty() ? JsonNull.INSTANCE : JsonParser.parseString(text);
        Request request = new Request(path, exchange.getRequestHeaders().getFirst("Authorization"),
                exchange.getRequestHeaders().getFirst("x-api-key"), body);
        requests.add(request);

        int status = 200;
        JsonElement reply;
        switch (path) {
            case "/items/config":
                status = 401;
                reply = failure("401", "Invalid license key");
                break;
            case "/items/sms":
                reply = sms(body.getAsJsonObject());
                break;
            case "/items/fetchSmsStatus":
                reply = smsStatus(string(body.getAsJsonObject(), "sid"));
                break;
            case "/items/email":
                reply = email(body.getAsJsonObject());
                break;
            case "/items/what3word":
                reply = what3words(body.getAsJsonObject().getAsJsonObject("coords"));
                break;
            case "/items/insertIncident":
                reply = insert(incidents, body.getAsJsonObject());
                break;
            case "/items/insertActivity":
                reply = insert(activities, body.getAsJsonObject());
                break;
            case "/items/updateTotalAlerts":
                reply = update(incidents, body.getAsJsonObject(), "incidentId");
                break;
            case "/items/updateActivity":
                reply = update(activities, body.getAsJsonObject(), "activityId");
                break;
            case "/incidents/v2":
                if (request.apiKey == null || request.apiKey.isEmpty()) {
                    status = 403;
                    reply = failure("403", "x-api-key is required");
                } else {
                    reply = machineLearning(body.getAsJsonObject());
                }
                break;
            default:
                reply = success(new JsonObject());
        }
        System.out.println(exchange.getRequestMethod() + " " + path + " -> " + status);
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonObject sms(JsonObject message) {
        if (string(message, "phoneNumber").isEmpty()) {
            return failure("400", "phoneNumber is required");
        }
        String sid = "SM" + nextId.getAndIncrement();
        JsonObject reply = smsBody(sid, "queued");
        message.addProperty("sid", sid);
        // The outbox sends it at once, so a later status check finds it delivered.
        message.addProperty("status", "delivered");
        outbox.put(sid, message);
        return reply;
    }

    private JsonObject smsStatus(String sid) {
        JsonObject message = outbox.get(sid);
        if (message == null || !message.has("phoneNumber")) {
            return failure("404", "No message with sid " + sid);
        }
        return smsBody(sid, string(message, "status"));
    }

    /** The SMS replies carry their status and sid as a JSON string under response.body. */
    private static JsonObject smsBody(String sid, String status) {
        JsonObject body = new JsonObject();
        body.addProperty("status", status);
        body.addProperty("sid", sid);
        JsonObject response = new JsonObject();
        response.addProperty("body", body.toString());
        return success(response);
    }

    private JsonObject email(JsonObject mail) {
        if (string(mail, "toEmail").isEmpty()) {
            return failure("400", "toEmail is required");
        }
        String id = "EM" + nextId.getAndIncrement();
        outbox.put(id, mail);
        JsonObject response = new JsonObject();
        response.addProperty("id", id);
        response.addProperty("status", "sent");
        return success(response);
    }

    /**
     * Unlike the what3words service, whose three-word addresses are each unique to one square,
     * this reply picks its words by arithmetic on the square's row and column from a list of 32.
     * Only 32768 combinations exist, so squares far apart can share an address.
     */
    private static JsonObject what3words(JsonObject coords) {
        double latitude = coords.get("latitude").getAsDouble();
        double longitude = coords.get("longitude").getAsDouble();
        long row = (long) Math.floor(latitude / SQUARE);
        long column = (long) Math.floor(longitude / SQUARE);
        // A step to a neighbouring square changes the last word; the first two spread the rest.
        String words = WORDS[(int) Math.floorMod(row * 13 + column * 5, (long) WORDS.length)] + "."
                + WORDS[(int) Math.floorMod(row / WORDS.length + column * 7, (long) WORDS.length)] + "."
                + WORDS[(int) Math.floorMod(row * 3 + column, (long) WORDS.length)];
        JsonObject coordinates = new JsonObject();
        coordinates.addProperty("lat", latitude);
        coordinates.addProperty("lng", longitude);
        JsonObject response = new JsonObject();
        response.add("coordinates", coordinates);
        response.addProperty("words", words);
        response.addProperty("map", "https://maps.google.com/maps?q=" + latitude + "," + longitude);
        return success(response);
    }

    private JsonObject insert(Map<String, JsonObject> table, JsonObject record) {
        String id = String.valueOf(nextId.getAndIncrement());
        record.addProperty("id", id);
        table.put(id, record);
        JsonObject item = new JsonObject();
        item.addProperty("id", id);
        JsonObject response = new JsonObject();
        response.add("Item", item);
        return success(response);
    }

    private static JsonObject update(Map<String, JsonObject> table, JsonObject changes, String idKey) {
        JsonObject record = table.get(string(changes, idKey));
        if (record == null) {
            return failure("404", "No record with " + idKey + " " + string(changes, idKey));
        }
        for (String key : changes.keySet()) {
            record.add(key, changes.get(key));
        }
        return success(record.deepCopy());
    }

    /** The rider rode on while the largest maxSpeed is at or above 2 m/s. */
    private static JsonArray machineLearning(JsonObject motion) {
        double maxSpeed = 0;
        if (motion.has("maxSpeed")) {
            for (JsonElement speed : motion.getAsJsonArray("maxSpeed")) {
                maxSpeed = Math.max(maxSpeed, speed.getAsDouble());
            }
        }
        JsonObject result = new JsonObject();
        result.addProperty("result", maxSpeed >= 2 ? "ok" : "incident");
        JsonArray reply = new JsonArray();
        reply.add(result);
        return reply;
    }

    private static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static JsonObject success(JsonObject response) {
        return reply(true, response);
    }

    private static JsonObject failure(String status, String message) {
        JsonObject response = new JsonObject();
        response.addProperty("status", status);
        response.addProperty("message", message);
        return reply(false, response);
    }

    /** The backend's reply wrapper, as Response reads it. */
    private static JsonObject reply(boolean success, JsonObject response) {
        JsonObject reply = new JsonObject();
        reply.addProperty("success", success);
        reply.add("response", response);
        return reply;
    }
}

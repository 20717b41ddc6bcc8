/*
 * Requests to /OblaFenAPI arrive as a form whose ACTION and DATA fields api() dispatches: an
 * action marked as failing gives an internal error, Authenticate creates a session id, and any
 * other action needs a known session and, except GetFirebaseToken, a known enterprise. Answers
 * carry statusCode 1, or statusCode 0 with an error code and name. A token from
 * GetNotificationAccess lets a socket register as a Listener, and push() writes to the listeners
 * of one enterprise, dropping any whose write fails. GetOrders returns orders not yet marked for
 * the caller's POS id or executor key, marks them only when acknowledgeExport is set, and pushes
 * again while any remain.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/**
 * Small working replacement for the app's API server (stubs/server), written from its callers in
 * AMApiInterface and AMOrderDetailsHelper. It keeps sessions, enterprises, orders with their export
 * marks and active flags, scripts and pauses, seeded from seed.json beside it, and answers every
 * request from that state. It listens on loopback only: HTTP on 8089 (R.string.base_url) and the
 * notification socket on 8090. /admin/order, /admin/push and /admin/script feed it from outside.
 */
public class ApiStandIn {
    /** The client skips the first 7 characters of every answer. */
    static final String PREFIX = "ANSWER:";
    static final int LOGIN_FAILED = 109;
    static final int INVALID_SESSION = 104;
    static final int NOT_FOUND = 110;
    static final int ALREADY_TAKEN = 111;
    static final int INTERNAL = 103;

    private final Gson gson = new Gson();
    private final Map<String, JsonObject> users = new HashMap<>();
    private final Map<String, JsonObject> enterprises = new HashMap<>();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final Map<String, String[]> notificationTokens = new ConcurrentHashMap<>();
    private final List<Order> orders = new CopyOnWriteArrayList<>();
    private final Map<String, List<long[]>> pauses = new ConcurrentHashMap<>();
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final Set<String> failing = ConcurrentHashMap.newKeySet();
    private final HttpServer http;
    private final ServerSocket notifications;
    private final int socketPort;
    private int lastOrderCounter = 0;

    static class Order {
        String id;
        String enterpriseId;
        int counter;
        long date;
        JsonObject spec;
        Set<String> exportedTo = new LinkedHashSet<>();
        Set<String> activeFlags = ConcurrentHashMap.newKeySet();
        Map<String, String> executors = new ConcurrentHashMap<>();
    }

    /** One open notification socket, after its token was accepted. */
    static class Listener {
        Socket socket;
        Writer writer;
        String enterpriseId;
    }

    public ApiStandIn(int httpPort, int socketPort, String seedPath) throws IOException {
        JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement user : seed.getAsJsonArray("users")) {
            users.put(user.getAsJsonObject().get("username").getAsString(), user.getAsJsonObject());
        }
        for (JsonElement enterprise : seed.getAsJsonArray("enterprises")) {
            enterprises.put(enterprise.getAsJsonObject().get("id").getAsString(), enterprise.getAsJsonObject());
        }
        InetAddress loopback = InetAddress.getLoopbackAddress();
        notifications = new ServerSocket(socketPort, 50, loopback);
        this.socketPort = notifications.getLocalPort();
        http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/OblaFenAPI", exchange -> respond(exchange, PREFIX + api(form(body(exchange)))));
        http.createContext("/OrderDetails", exchange -> respond(exchange, orderDetails(form(exchange.getRequestURI().getRawQuery()))));
        http.createContext("/admin/order", exchange -> respond(exchange, addOrder(JsonParser.parseString(body(exchange)).getAsJsonObject())));
        http.createContext("/admin/push", exchange -> {
            JsonObject push = JsonParser.parseString(body(exchange)).getAsJsonObject();
            push(push.get("enterpriseId").getAsString(), push.get("message").getAsString());
            respond(exchange, "pushed");
        });
        http.createContext("/admin/script", exchange -> {
            JsonObject script = JsonParser.parseString(body(exchange)).getAsJsonObject();
            setScript(script.get("enterpriseId").getAsString(), script.get("script").getAsString());
            respond(exchange, "saved");
        });
        http.start();
        Thread acceptor = new Thread(this::acceptNotificationSockets, "stand-in notifications");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** The stand-in on the address R.string.base_url names. */
    public static ApiStandIn start() throws IOException {
        return new ApiStandIn(8089, 8090, "stubs/server/standin/seed.json");
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("API stand-in on http://127.0.0.1:8089, notification socket on 127.0.0.1:8090");
        Thread.currentThread().join();
    }

    /** The server goes away: its sockets are closed and HTTP stops. */
    public void stop() {
        http.stop(0);
        try {
            notifications.close();
        } catch (IOException ignored) {
        }
        for (Listener listener : listeners) {
            try {
                listener.socket.close();
            } catch (IOException ignored) {
            }
        }
        listeners.clear();
    }

    /**
     * Adds an order for an enterprise and tells its sockets. The spec holds enterpriseId, items
     * [{name, quantity}] (an item may also be another enterprise's MenuInstance node with its
     * childs) and optionally username, firstName, lastName, latitude, longitude, activeFlags
     * [key], orderDetailsFile, and placedAt, the POS where it was placed, which has it already.
     * Returns the order id.
     */
    public synchronized String addOrder(JsonObject spec) {
        Order order = new Order();
        order.counter = ++lastOrderCounter;
        order.id = "O" + order.counter;
        order.enterpriseId = spec.get("enterpriseId").getAsString();
        order.date = System.currentTimeMillis();
        order.spec = spec;
        if (spec.has("placedAt")) {
            order.exportedTo.add(spec.get("placedAt").getAsString());
        }
        if (spec.has("activeFlags")) {
            for (JsonElement flag : spec.getAsJsonArray("activeFlags")) {
                order.activeFlags.add(flag.getAsString());
            }
        }
        orders.add(order);
        push(order.enterpriseId, "ApiAction_GetOrders");
        return order.id;
    }

    /** Adds a pause [start, end] in epoch millis, as another POS of the enterprise would. */
    public void pause(String enterpriseId, long start, long end) {
        pauses.computeIfAbsent(enterpriseId, key -> new CopyOnWriteArrayList<>()).add(new long[]{start, end});
    }

    public void setScript(String enterpriseId, String script) {
        enterprises.get(enterpriseId).addProperty("script", script);
    }

    public Set<String> activeFlags(String orderId) {
        return findOrder(orderId).activeFlags;
    }

    /** "email / user group" of the executor who took the order's flag, or null. */
    public String executorOf(String orderId, String flagKey) {
        return findOrder(orderId).executors.get(flagKey);
    }

    /** Sends a message, ended by \0, to every socket of the enterprise. */
    /** While set, the server answers this action with an internal error, as when it is troubled. */
    public void fail(String action, boolean fail) {
        if (fail) {
            failing.add(action);
        } else {
            failing.remove(action);
        }
    }

    public void push(String enterpriseId, String message) {
        for (Listener listener : listeners) {
            if (listener.enterpriseId.equals(enterpriseId)) {
                try {
                    synchronized (listener) {
                        listener.writer.write(message + "\0");
                        listener.writer.flush();
                    }
                } catch (IOException e) {
                    listeners.remove(listener);
                }
            }
        }
    }

    private String api(Map<String, String> form) {
        JsonObject data = JsonParser.parseString(form.get("DATA")).getAsJsonObject();
        String action = form.get("ACTION");
        if (failing.contains(action)) {
            return error(INTERNAL, "INTERNAL_ERROR");
        }
        if (action.equals("Authenticate")) {
            return authenticate(data);
        }
        String username = sessions.get(string(data, "sessionId"));
        if (username == null) {
            return error(INVALID_SESSION, "INVALID_SESSION");
        }
        JsonObject answer = new JsonObject();
        String enterpriseId = string(data, "enterpriseId");
        JsonObject enterprise = enterpriseId.isEmpty() ? null : enterprises.get(enterpriseId);
        if (enterprise == null && !action.equals("GetFirebaseToken")) {
            return error(NOT_FOUND, "ENTERPRISE_NOT_FOUND");
        }
        switch (action) {
            case "GetEnterprisePosIds":
                answer.add("posIds", enterprise.get("posIds"));
                break;
            case "GetEnterpriseDivisionIds":
                answer.add("divisionTree", enterprise.get("divisions"));
                break;
            case "GetEnterpriseFlags":
                answer.add("flags", enterprise.get("flags"));
                break;
            case "GetPosScripts": {
                JsonArray scripts = new JsonArray();
                if (!enterprise.get("script").getAsString().isEmpty()) {
                    JsonObject instance = new JsonObject();
                    instance.add("script", enterprise.get("script"));
                    scripts.add(instance);
                }
                answer.add("scriptInstances", scripts);
                break;
            }
            case "GetNotificationAccess": {
                String token = UUID.randomUUID().toString();
                notificationTokens.put(token, new String[]{enterpriseId, posKey(data, username)});
                answer.addProperty("host", "http://127.0.0.1/");
                answer.addProperty("port", String.valueOf(socketPort));
                answer.addProperty("token", token);
                break;
            }
            case "GetOrders": {
                String posKey = posKey(data, username);
                answer.add("orders", nextOrders(enterpriseId, posKey, data.get("singleOrder").getAsBoolean(), data.get("acknowledgeExport").getAsBoolean()));
                // the client takes one order per message, so it is told again while more wait
                if (!nextOrders(enterpriseId, posKey, true, false).entrySet().isEmpty()) {
                    push(enterpriseId, "ApiAction_GetOrders");
                }
                break;
            }
            case "ActivateFlag": {
                Order order = findOrder(string(data, "orderId"));
                if (order == null || !order.enterpriseId.equals(enterpriseId)) {
                    return error(NOT_FOUND, "ORDER_NOT_FOUND");
                }
                String flagKey = string(data, "flagKey");
                if (string(data, "flagActivationType").equals("untoggle")) {
                    order.activeFlags.remove(flagKey);
                } else if (!order.activeFlags.add(flagKey) && data.get("asExecutor").getAsBoolean()) {
                    // an executor takes an order's flag only while nobody has it
                    return error(ALREADY_TAKEN, "ALREADY_TAKEN");
                } else if (data.get("asExecutor").getAsBoolean()) {
                    order.executors.put(flagKey, string(data, "executorEmail") + " / " + string(data, "userGroup"));
                }
                push(enterpriseId, "ApiAction_GetOrder_" + order.id);
                break;
            }
            case "GetActiveFlags": {
                JsonObject activeFlags = new JsonObject();
                for (JsonElement orderId : data.getAsJsonArray("orderIds")) {
                    Order order = findOrder(orderId.getAsString());
                    if (order != null && order.enterpriseId.equals(enterpriseId)) {
                        activeFlags.add(order.id, gson.toJsonTree(new ArrayList<>(order.activeFlags)));
                    }
                }
                answer.add("activeFlags", activeFlags);
                break;
            }
            case "GetRestrictedBooking": {
                JsonObject intervals = new JsonObject();
                intervals.add("", gson.toJsonTree(pauses.getOrDefault(enterpriseId, new ArrayList<>())));
                answer.add("divisionRestrictedIntervals", intervals);
                break;
            }
            case "UpdateRestrictedBooking":
                updatePause(enterpriseId, string(data, "orderAcceptanceStatus"), data.has("until") ? data.get("until").getAsLong() : 0);
                push(enterpriseId, "ApiAction_GetRestrictedBooking");
                break;
            case "GetFirebaseToken":
                answer.addProperty("token", "custom-" + UUID.nameUUIDFromBytes(username.getBytes(StandardCharsets.UTF_8)));
                break;
            default:
                return error(NOT_FOUND, "UNKNOWN_ACTION");
        }
        answer.addProperty("statusCode", 1);
        return answer.toString();
    }

    private String authenticate(JsonObject data) {
        JsonObject user = users.get(string(data, "username"));
        if (user == null || !user.get("password").getAsString().equals(string(data, "password"))
                || (data.get("asExecutor").getAsBoolean() && !(user.has("executor") && user.get("executor").getAsBoolean()))) {
            return error(LOGIN_FAILED, "LOGIN_FAILED");
        }
        String sessionId = UUID.randomUUID().toString();
        sessions.put(sessionId, string(data, "username"));
        JsonArray ids = new JsonArray();
        JsonArray names = new JsonArray();
        for (JsonElement id : user.getAsJsonArray("enterprises")) {
            ids.add(id);
            names.add(enterprises.get(id.getAsString()).get("name"));
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("sessionId", sessionId);
        answer.add("enterpriseIds", ids);
        answer.add("enterpriseNames", names);
        answer.addProperty("statusCode", 1);
        return answer.toString();
    }

    /** An executor has its own export marks, as the POS ids have theirs. */
    private static String posKey(JsonObject data, String username) {
        return data.has("asExecutor") && data.get("asExecutor").getAsBoolean() ? "executor#" + username : string(data, "posId");
    }

    private synchronized JsonObject nextOrders(String enterpriseId, String posKey, boolean singleOrder, boolean acknowledgeExport) {
        JsonObject result = new JsonObject();
        for (Order order : orders) {
            if (order.enterpriseId.equals(enterpriseId) && !order.exportedTo.contains(posKey)) {
                JsonArray items = new JsonArray();
                items.add(menuInstance(order));
                result.add(order.id, items);
                if (acknowledgeExport) {
                    order.exportedTo.add(posKey);
                }
                if (singleOrder) {
                    break;
                }
            }
        }
        return result;
    }

    /** The order as the client's MenuInstance: the enterprise node holding the ordered items. */
    private JsonObject menuInstance(Order order) {
        JsonObject spec = order.spec;
        JsonObject enterprise = enterprises.get(order.enterpriseId);
        JsonObject root = new JsonObject();
        root.addProperty("orderId", order.id);
        root.addProperty("orderDate", order.date);
        root.addProperty("orderCounter", String.valueOf(order.counter));
        root.addProperty("username", spec.has("username") ? spec.get("username").getAsString() : "anonymous@example.com");
        for (String name : new String[]{"firstName", "lastName"}) {
            if (spec.has(name)) {
                root.add(name, spec.get(name));
            }
        }
        JsonArray activeFlags = new JsonArray();
        for (String flag : order.activeFlags) {
            JsonObject key = new JsonObject();
            key.addProperty("key", flag);
            activeFlags.add(key);
        }
        root.add("activeFlags", activeFlags);
        if (spec.has("latitude")) {
            JsonObject location = new JsonObject();
            location.addProperty("latitude", spec.get("latitude").getAsString());
            location.addProperty("longitude", spec.get("longitude").getAsString());
            JsonArray extraInfo = new JsonArray();
            extraInfo.add(location);
            root.add("extraInfo", extraInfo);
        }
        if (spec.has("orderDetailsFile")) {
            JsonObject exportInfo = new JsonObject();
            exportInfo.add("orderDetailsFile", spec.get("orderDetailsFile"));
            root.add("exportInfo", exportInfo);
        }
        root.addProperty("menuRelation", "enterprise");
        root.add("referencedEnterpriseName", enterprise.get("name"));
        root.add("referencedEnterpriseLatitude", enterprise.get("latitude"));
        root.add("referencedEnterpriseLongitude", enterprise.get("longitude"));
        JsonArray childs = new JsonArray();
        for (JsonElement item : spec.getAsJsonArray("items")) {
            JsonObject child = item.getAsJsonObject().deepCopy();
            if (!child.has("menuRelation")) {
                child.addProperty("menuRelation", "item");
            }
            childs.add(child);
        }
        root.add("childs", childs);
        return root;
    }

    /** The receipt: plain text wrapped to numOfTextColumns, or HTML bitmapSize pixels wide. */
    private String orderDetails(Map<String, String> query) {
        Order order = findOrder(query.getOrDefault("orderId", ""));
        if (order == null || !order.enterpriseId.equals(query.get("enterpriseId"))) {
            return "";
        }
        List<String> lines = new ArrayList<>();
        lines.add(enterprises.get(order.enterpriseId).get("name").getAsString());
        lines.add("Order " + order.counter + "  " + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(order.date)));
        if (order.spec.has("firstName")) {
            lines.add((order.spec.get("firstName").getAsString() + " " + (order.spec.has("lastName") ? order.spec.get("lastName").getAsString() : "")).trim());
        }
        for (JsonElement item : order.spec.getAsJsonArray("items")) {
            JsonObject line = item.getAsJsonObject();
            lines.add((line.has("quantity") ? line.get("quantity").getAsInt() : 1) + " x " + (line.has("name") ? line.get("name") : line.get("referencedEnterpriseName")).getAsString());
        }
        if (query.containsKey("numOfTextColumns")) {
            int columns = Integer.parseInt(query.get("numOfTextColumns"));
            StringBuilder text = new StringBuilder();
            for (String line : lines) {
                for (int start = 0; start < line.length(); start += columns) {
                    text.append(line, start, Math.min(line.length(), start + columns)).append('\n');
                }
            }
            return text.toString();
        }
        StringBuilder html = new StringBuilder("<html><body style=\"margin:0;width:" + query.getOrDefault("bitmapSize", "1200") + "px;font-family:monospace\">");
        for (String line : lines) {
            html.append("<p>").append(line.replace("&", "&amp;").replace("<", "&lt;")).append("</p>");
        }
        return html.append("</body></html>").toString();
    }

    private void updatePause(String enterpriseId, String status, long until) {
        long now = System.currentTimeMillis();
        if (status.equals("PAUSED")) {
            pause(enterpriseId, now, until);
        } else {
            for (long[] interval : pauses.getOrDefault(enterpriseId, new ArrayList<>())) {
                if (interval[0] <= now && now <= interval[1]) {
                    interval[1] = now;
                }
            }
        }
    }

    private Order findOrder(String orderId) {
        for (Order order : orders) {
            if (order.id.equals(orderId)) {
                return order;
            }
        }
        return null;
    }

    private void acceptNotificationSockets() {
        while (!notifications.isClosed()) {
            try {
                Socket socket = notifications.accept();
                Thread reader = new Thread(() -> serveNotificationSocket(socket), "stand-in socket");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** The token and a newline, then SUCCESS; after that each ping is answered with pong. */
    private void serveNotificationSocket(Socket socket) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            String[] access = notificationTokens.get(String.valueOf(in.readLine()));
            if (access == null) {
                out.write("FAILURE");
                out.flush();
                socket.close();
                return;
            }
            Listener listener = new Listener();
            listener.socket = socket;
            listener.writer = out;
            listener.enterpriseId = access[0];
            synchronized (listener) {
                out.write("SUCCESS");
                out.flush();
            }
            listeners.add(listener);
            String line;
            while ((line = in.readLine()) != null) {
                if (line.equals("ping")) {
                    synchronized (listener) {
                        out.write("pong");
                        out.flush();
                    }
                }
            }
            listeners.remove(listener);
            socket.close();
        } catch (IOException ignored) {
        }
    }

    private static String string(JsonObject data, String name) {
        return data.has(name) && !data.get(name).isJsonNull() ? data.get(name).getAsString() : "";
    }

    private static String error(int code, String name) {
        JsonObject error = new JsonObject();
        error.addProperty("statusCode", 0);
        error.addProperty("errorCode", code);
        error.addProperty("errorName", name);
        return error.toString();
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> form = new HashMap<>();
        if (encoded != null) {
            for (String pair : encoded.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    form.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return form;
    }

    private static void respond(HttpExchange exchange, String answer) throws IOException {
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

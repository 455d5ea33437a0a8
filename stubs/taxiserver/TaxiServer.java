/*
 * Stand-in for the taxi company's server: its HTTP API (usersTaxistaApi, taxiApi, inboxApi) and the
 * driver WebSocket, as ../shared/PROTOCOL.md describes them, plus the operator controls that play
 * the dispatcher's and the passenger's side. Accounts and trips come from seed.json; all state is
 * kept in memory. Run it with main(), or in-process with new TaxiServer().start() / stop().
 */
package taxiserver;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.technorides.common.application.CommonSettings;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.*;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class TaxiServer {
    static final int PAGE_SIZE = 10;
    static final String JSON_TYPE = "application/json; charset=utf-8";
    static final Gson GSON = new GsonBuilder().setPrettyPrinting().serializeNulls().create();
    /** The status a trip takes when its driver reports each action. */
    static final Map<String, String> REPORTED = Map.of("driver/HoldingUser", "HOLDINGUSER",
            "driver/RingUser", "HOLDINGUSER", "driver/InTransactionTrip", "INTRANSACTION",
            "driver/FinishTrip", "COMPLETED", "driver/CancelTrip", "CANCELED");

    /** One open driver socket. */
    static class Conn {
        transient WebSocket ws;
        String driverId, serial, state = "ONLINE";
        JsonElement lat, lng;
    }

    private final int httpPort, wsPort;
    private HttpServer http;
    private Ws ws;

    private final Map<String, JsonObject> drivers = new LinkedHashMap<>();
    private final Map<String, String> tokens = new LinkedHashMap<>();
    private final Map<Long, JsonObject> trips = new LinkedHashMap<>();
    private final Map<String, Conn> conns = new LinkedHashMap<>();
    private final Map<String, byte[]> photos = new LinkedHashMap<>();
    private final Map<String, byte[]> audio = new LinkedHashMap<>();
    private final JsonArray mails = new JsonArray(), requests = new JsonArray(), sent = new JsonArray();
    private final List<JsonObject> received = new ArrayList<>();
    private final Set<JsonObject> consumed = Collections.newSetFromMap(new IdentityHashMap<>());
    private long nextTripId = 1;
    private int nextMessageId = 1, nextAudioId = 1;

    public TaxiServer() {
        this(CommonSettings.HTTP_PORT, CommonSettings.WS_PORT);
    }

    public TaxiServer(int httpPort, int wsPort) {
        this.httpPort = httpPort;
        this.wsPort = wsPort;
        JsonObject seed = JsonParser.parseReader(new InputStreamReader(
                TaxiServer.class.getResourceAsStream("seed.json"), UTF_8)).getAsJsonObject();
        for (JsonElement d : seed.getAsJsonArray("drivers")) {
            drivers.put(str(d.getAsJsonObject(), "id"), d.getAsJsonObject());
        }
        for (JsonElement t : seed.getAsJsonArray("trips")) {
            addTrip(t.getAsJsonObject());
        }
    }

    public static void main(String[] args) throws Exception {
        final TaxiServer server = new TaxiServer();
        server.start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("Taxi server on http://localhost:" + server.httpPort + "/ and ws://localhost:"
                + server.wsPort + "/driver (operator: /operator/newTrip, message, close, audio, dump)");
        Thread.currentThread().join();
    }

    /** Binds both ports on the loopback address; returns once both listen. */
    public void start() throws IOException {
        InetAddress lo = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(lo, httpPort), 0);
        http.createContext("/", this::handle);
        http.start();
        ws = new Ws(new InetSocketAddress(lo, wsPort));
        ws.start();
        try {
            ws.started.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (ws.failure != null) {
            Exception failure = ws.failure;
            stop();
            throw new IOException("WebSocket port " + wsPort, failure);
        }
    }

    /** Releases both ports; not synchronized, so socket threads waiting for the lock can finish. */
    public void stop() {
        if (http != null) {
            http.stop(0);
            http = null;
        }
        try {
            if (ws != null) ws.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        ws = null;
    }

    // ------------------------------------------------------------------ operator controls

    /** Stores a PENDING trip (missing fields get defaults) and offers it to the free drivers. */
    public synchronized long newTrip(JsonObject trip) {
        JsonObject t = trip == null ? new JsonObject() : trip.deepCopy();
        if (t.has("id") && trips.containsKey(t.get("id").getAsLong())) {
            t.remove("id");
        }
        t.remove("driver");
        t.addProperty("status", "PENDING");
        def(t, "createdDate", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
        addTrip(t);
        if (!"SCHEDULED".equals(str(t, "type"))) {
            for (Conn c : conns.values()) {
                if ("ONLINE".equals(c.state) && activeTrip(c.driverId) == null) {
                    JsonObject m = msg("driver/NewTrip");
                    m.add("operation", t.deepCopy());
                    send(c, m);
                }
            }
        }
        return t.get("id").getAsLong();
    }

    public long newTrip(String json) {
        return newTrip(json == null || json.trim().isEmpty() ? null : JsonParser.parseString(json).getAsJsonObject());
    }

    /** Sends any message to one connected driver (a message_id is added when missing). */
    public synchronized boolean sendToDriver(String driverId, JsonObject message) {
        Conn c = conns.get(driverId);
        if (c == null) return false;
        JsonObject m = message.deepCopy();
        if (!m.has("message_id")) {
            m.addProperty("message_id", "srv-" + nextMessageId++);
        }
        JsonObject t = trip(m.get("opid"));
        if (t != null && String.valueOf(str(m, "action")).endsWith("/CancelTrip")) {
            t.addProperty("status", "CANCELED");
        }
        send(c, m);
        return true;
    }

    public boolean sendToDriver(String driverId, String message) {
        return sendToDriver(driverId, JsonParser.parseString(message).getAsJsonObject());
    }

    /** Closes the driver's socket with the code (3000 logged out, 3001 account used elsewhere). */
    public synchronized boolean closeDriver(String driverId, int code) {
        Conn c = conns.get(driverId);
        if (c == null) return false;
        c.ws.close(code, "closed by operator");
        return true;
    }

    /** Keeps an audio file and returns the URL it is served at. */
    public synchronized String addAudio(String filename, byte[] data) {
        String name = safeName(filename);
        audio.put(name, data);
        return audioUrl(name);
    }

    public String audioUrl(String filename) {
        return "http://" + CommonSettings.SERVER_HOST + ":" + httpPort + "/audio/" + filename;
    }

    /** Waits for the first not yet consumed socket message with that action; its JSON, or null. */
    public synchronized String awaitMessage(String action, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            for (JsonObject e : received) {
                JsonObject m = e.getAsJsonObject("message");
                if (!consumed.contains(e) && action.equals(str(m, "action"))) {
                    consumed.add(e);
                    return m.toString();
                }
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) return null;
            try {
                wait(left);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
    }

    /** Everything held and received, in order, as JSON. */
    public synchronized String dump() {
        JsonObject d = new JsonObject();
        d.add("drivers", GSON.toJsonTree(drivers.values()));
        d.add("tokens", GSON.toJsonTree(tokens));
        d.add("connections", GSON.toJsonTree(conns));
        d.add("trips", GSON.toJsonTree(trips.values()));
        d.add("mails", mails);
        d.add("photos", sizes(photos));
        d.add("audio", sizes(audio));
        d.add("requests", requests);
        d.add("received", GSON.toJsonTree(received));
        d.add("sent", sent);
        return GSON.toJson(d);
    }

    // ------------------------------------------------------------------ HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceAll("(.)/$", "$1");
            Map<String, String> p = params(ex.getRequestURI().getRawQuery());
            byte[] body = ex.getRequestBody().readAllBytes();
            if (path.startsWith("/operator/")) {
                reply(ex, 200, JSON_TYPE, operator(path, p, body).getBytes(UTF_8));
                return;
            }
            if ("POST".equals(ex.getRequestMethod())) {
                p.putAll(params(new String(body, UTF_8)));
            }
            log(ex.getRequestMethod(), path, p);
            if (path.startsWith("/audio/") || path.equals("/taxiApi/displayDriverLogoByEmail")) {
                byte[] file = file(path, p);
                reply(ex, file == null ? 404 : 200, path.startsWith("/audio/") ? "application/octet-stream" : "image/jpeg",
                        file == null ? new byte[0] : file);
            } else {
                JsonObject r = api(path, p);
                reply(ex, r == null ? 404 : 200, JSON_TYPE, String.valueOf(r == null ? status(404) : r).getBytes(UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply(ex, 500, "text/plain", String.valueOf(e).getBytes(UTF_8));
        } finally {
            ex.close();
        }
    }

    private synchronized void log(String method, String path, Map<String, String> p) {
        JsonObject logged = GSON.toJsonTree(Map.of("method", method, "path", path, "params", p)).getAsJsonObject();
        if (p.containsKey("image")) {
            logged.getAsJsonObject("params").addProperty("image", p.get("image").length() + " chars");
        }
        requests.add(logged);
    }

    private synchronized byte[] file(String path, Map<String, String> p) {
        return path.startsWith("/audio/") ? audio.get(path.substring(7))
                : photos.get(String.valueOf(p.get("email")).toLowerCase());
    }

    private String operator(String path, Map<String, String> p, byte[] body) {
        String json = new String(body, UTF_8);
        JsonObject r = status(100);
        switch (path) {
            case "/operator/newTrip":
                r.addProperty("id", newTrip(json));
                return r.toString();
            case "/operator/message":
                return status(sendToDriver(p.get("driver"), json) ? 100 : 2).toString();
            case "/operator/close":
                return status(closeDriver(p.get("driver"), Integer.parseInt(p.get("code"))) ? 100 : 2).toString();
            case "/operator/audio":
                r.addProperty("url", addAudio(p.get("filename"), body));
                return r.toString();
            case "/operator/dump":
                return dump();
            default:
                return status(404).toString();
        }
    }

    private synchronized JsonObject api(String path, Map<String, String> p) {
        if (path.equals("/usersTaxistaApi/login")) {
            return login(JsonParser.parseString(p.get("json")).getAsJsonObject());
        }
        if (path.equals("/inboxApi/send_email")) {
            mails.add(GSON.toJsonTree(p));
            return status(100);
        }
        String token = p.get("token");
        final String id = token == null ? null : tokens.get(token);
        if (id == null) return path.matches("/(taxiApi|usersTaxistaApi)/.*") ? status(1) : null;
        JsonObject me = drivers.get(id);
        JsonObject r = status(100);
        switch (path) {
            case "/usersTaxistaApi/logout":
                tokens.remove(token);
                return r;
            case "/usersTaxistaApi/editSettings":
                String[] keys = {"firstName", "firstName", "lastName", "lastName", "phone", "phone",
                        "patente", "plate", "marca", "brandCompany", "modelo", "model"};
                for (int i = 0; i < keys.length; i += 2) {
                    if (p.containsKey(keys[i])) {
                        me.addProperty(keys[i + 1], p.get(keys[i]));
                    }
                }
                return r;
            case "/usersTaxistaApi/changePassword":
                if (!str(me, "password").equals(p.get("current")) || p.get("newPass") == null) {
                    return status(104);
                }
                me.addProperty("password", p.get("newPass"));
                tokens.remove(token);
                r.addProperty("token", newToken(id));
                return r;
            case "/taxiApi/uploadPhoto":
                photos.put(str(me, "email").toLowerCase(), Base64.getMimeDecoder().decode(p.get("image")));
                return r;
            case "/taxiApi/getOperationHistory":
                List<JsonObject> done = select(t -> id.equals(str(t, "driver"))
                        && ("COMPLETED".equals(str(t, "status")) || "CANCELED".equals(str(t, "status"))));
                Collections.reverse(done);
                return page(r, done, p.get("page"));
            case "/taxiApi/getOperationScheduled":
                return page(r, select(t -> isScheduled(t) && id.equals(str(t, "driver"))
                        && "ASSIGNEDTAXI".equals(str(t, "status"))), p.get("page"));
            case "/taxiApi/getOperationPending":
                return page(r, select(t -> !isScheduled(t) && isPending(t)), p.get("page"));
            case "/taxiApi/getPendingOperationScheduled":
                return page(r, select(t -> isScheduled(t) && isPending(t)), p.get("page"));
            case "/taxiApi/getCountPendingOperation":
                r.addProperty("operations_count", select(t -> !isScheduled(t) && isPending(t)).size());
                r.addProperty("delay_counts", select(t -> isScheduled(t) && isPending(t)).size());
                return r;
            case "/taxiApi/acceptDelayTrip": {
                JsonObject t = trip(GSON.toJsonTree(p.get("id")));
                if (t == null || !isScheduled(t) || !isPending(t)) return status(2);
                t.addProperty("driver", id);
                t.addProperty("status", "ASSIGNEDTAXI");
                return r;
            }
            case "/taxiApi/sendToPendingDelayTrip": {
                JsonObject t = trip(GSON.toJsonTree(p.get("id")));
                if (t == null || !isScheduled(t) || !id.equals(str(t, "driver"))) return status(2);
                t.remove("driver");
                t.addProperty("status", "PENDING");
                return r;
            }
            default:
                return null;
        }
    }

    private JsonObject login(JsonObject req) {
        for (JsonObject d : drivers.values()) {
            if (str(d, "email").equalsIgnoreCase(String.valueOf(str(req, "email")))
                    && str(d, "password").equals(str(req, "password"))
                    && str(d, "rtaxi").equalsIgnoreCase(String.valueOf(str(req, "rtaxi")))) {
                JsonObject r = d.deepCopy();
                r.remove("password");
                r.addProperty("status", 100);
                r.addProperty("token", newToken(str(d, "id")));
                return r;
            }
        }
        return status(104);
    }

    private String newToken(String driverId) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, driverId);
        return token;
    }

    private JsonObject page(JsonObject r, List<JsonObject> list, String pageParam) {
        int page = pageParam == null || pageParam.isEmpty() ? 0 : Integer.parseInt(pageParam);
        JsonArray rows = new JsonArray();
        for (int i = page * PAGE_SIZE; i < list.size() && i < (page + 1) * PAGE_SIZE; i++) {
            JsonObject t = list.get(i), row = new JsonObject();
            for (String k : new String[] {"id", "createdDate", "executionTime", "type", "status", "comments"}) {
                row.add(k, t.get(k));
            }
            for (String k : new String[] {"placeFrom", "placeTo"}) {
                JsonObject place = new JsonObject();
                place.add("street", t.getAsJsonObject(k).get("street"));
                place.add("streetNumber", t.getAsJsonObject(k).get("streetNumber"));
                row.add(k, place);
            }
            rows.add(row);
        }
        r.add("rows", rows);
        return r;
    }

    private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            ex.getResponseBody().write(body);
        }
    }

    // ------------------------------------------------------------------ WebSocket

    class Ws extends WebSocketServer {
        final CountDownLatch started = new CountDownLatch(1);
        volatile Exception failure;

        Ws(InetSocketAddress address) {
            super(address);
            setReuseAddr(true);
        }

        @Override public void onOpen(WebSocket c, ClientHandshake h) { opened(c, h.getResourceDescriptor()); }
        @Override public void onClose(WebSocket c, int code, String reason, boolean remote) { closed(c); }
        @Override public void onMessage(WebSocket c, String message) { message(c, message); }
        @Override public void onStart() { started.countDown(); }

        @Override
        public void onError(WebSocket c, Exception e) {
            if (c == null) {
                failure = e;
                started.countDown();
            }
        }
    }

    private synchronized void opened(WebSocket c, String resource) {
        int q = resource.indexOf('?');
        Map<String, String> p = params(q < 0 ? "" : resource.substring(q + 1));
        log("WS", q < 0 ? resource : resource.substring(0, q), p);
        String id = p.get("token") == null ? null : tokens.get(p.get("token"));
        if (id == null || !resource.startsWith("/driver")) {
            c.close(3000, "unknown token");
            return;
        }
        Conn n = new Conn();
        n.ws = c;
        n.driverId = id;
        n.serial = p.containsKey("serial_number") ? p.get("serial_number") : "";
        n.lat = p.containsKey("lat") ? GSON.toJsonTree(p.get("lat")) : null;
        n.lng = p.containsKey("lng") ? GSON.toJsonTree(p.get("lng")) : null;
        Conn old = conns.get(id);
        if (old != null && old.ws.isOpen() && !old.serial.equals(n.serial)) {
            old.ws.close(3001, "account used elsewhere");
        }
        c.setAttachment(n);
        conns.put(id, n);
    }

    private synchronized void closed(WebSocket c) {
        Conn n = c.getAttachment();
        if (n != null && conns.get(n.driverId) == n) {
            conns.remove(n.driverId);
        }
    }

    private synchronized void message(WebSocket c, String text) {
        Conn n = c.getAttachment();
        JsonObject m;
        try {
            m = JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException e) {
            return;
        }
        if (n == null) return;
        JsonObject logged = m.deepCopy();
        if (logged.has("audio")) {
            logged.addProperty("audio", str(m, "audio").length() + " chars");
        }
        received.add(GSON.toJsonTree(Map.of("driver", n.driverId, "message", logged)).getAsJsonObject());
        notifyAll();
        String action = String.valueOf(str(m, "action"));
        JsonObject t = trip(m.get("opid"));
        boolean mine = t != null && n.driverId.equals(str(t, "driver"));
        if (action.equals("driver/PullingTrips") || action.equals("driver/PullInTransaction")) {
            n.state = str(m, "state");
            n.lat = m.get("lat");
            n.lng = m.get("lng");
        } else if ((action.equals("driver/AcceptTrip") || action.equals("driver/AssignTrip")) && t != null) {
            // The first driver to take a pending trip gets it; everyone is told who has it.
            if (isPending(t)) {
                t.addProperty("driver", n.driverId);
                t.addProperty("status", "ASSIGNEDTAXI");
            }
            JsonObject r = msg("driver/AcceptTrip");
            r.add("opid", t.get("id"));
            r.addProperty("driver", str(t, "driver"));
            r.add("operation", t.deepCopy());
            send(n, r);
        } else if (REPORTED.containsKey(action) && mine) {
            t.addProperty("status", REPORTED.get(action));
            JsonObject r = msg(action);
            r.add("opid", t.get("id"));
            if (action.equals("driver/FinishTrip") && t.has("amount")) {
                r.add("amount", t.get("amount"));
            }
            send(n, r);
        } else if (action.equals("driver/SetAmount") && mine) {
            JsonElement amount = m.get("amount");
            t.add("amount", amount);
            JsonObject r = msg(action);
            r.add("opid", t.get("id"));
            r.add("amount", amount);
            send(n, r);
        } else if (action.equals("driver/SendSms") && mine) {
            if (!t.has("sms")) {
                t.add("sms", new JsonArray());
            }
            t.getAsJsonArray("sms").add(m.get("sms"));
        } else if (action.equals("getOperation")) {
            JsonObject active = activeTrip(n.driverId);
            if (active != null) {
                JsonObject r = msg("driver/GetOperation");
                r.add("operation", active.deepCopy());
                send(n, r);
            }
        } else if (action.equals("driver/AlertNewAudioBroadcast") && m.has("audio")) {
            String name = safeName(str(m, "filename"));
            audio.put(name, Base64.getMimeDecoder().decode(str(m, "audio")));
            JsonObject r = msg(action);
            r.addProperty("filename", name);
            r.addProperty("url", audioUrl(name));
            String company = str(drivers.get(n.driverId), "rtaxiId");
            for (Conn o : conns.values()) {
                if (o != n && company.equals(str(drivers.get(o.driverId), "rtaxiId"))) {
                    send(o, r);
                }
            }
        }
        // ackMessageReceived, PaymentStarted, messenger/ReadMessage and the rest are only kept.
    }

    private void send(Conn c, JsonObject m) {
        sent.add(GSON.toJsonTree(Map.of("driver", c.driverId, "message", m)));
        if (c.ws.isOpen()) {
            c.ws.send(m.toString());
        }
    }

    // ------------------------------------------------------------------ trips and helpers

    /** Stores a trip, filling what an operation needs and the trip does not say. */
    private JsonObject addTrip(JsonObject t) {
        if (!t.has("id")) {
            t.addProperty("id", nextTripId);
        }
        nextTripId = Math.max(nextTripId, t.get("id").getAsLong() + 1);
        def(t, "type", "REGULAR");
        def(t, "status", "PENDING");
        def(t, "comments", "");
        def(t, "createdDate", "");
        def(t, "executionTime", str(t, "createdDate"));
        JsonObject from = place(t, "placeFrom");
        place(t, "placeTo");
        def(t, "lat", from.get("lat"));
        def(t, "lng", from.get("lng"));
        JsonObject user = obj(t, "user");
        for (String k : new String[] {"firstName", "lastName", "phone"}) {
            def(user, k, "");
        }
        def(user, "isCC", "CORPORATE".equals(str(t, "type")));
        JsonObject options = obj(t, "options");
        for (String o : new String[] {"luggage", "smoker", "messaging", "airConditioning", "pet",
                "specialAssistant", "airport", "invoice", "vip"}) {
            def(options, o, false);
        }
        trips.put(t.get("id").getAsLong(), t);
        return t;
    }

    private static JsonObject place(JsonObject t, String key) {
        JsonObject p = obj(t, key);
        for (String k : new String[] {"street", "streetNumber", "floor", "appartment"}) {
            def(p, k, "");
        }
        def(p, "lat", -34.6037);
        def(p, "lng", -58.3816);
        return p;
    }

    private static JsonObject obj(JsonObject o, String key) {
        if (!(o.get(key) instanceof JsonObject)) {
            o.add(key, new JsonObject());
        }
        return o.getAsJsonObject(key);
    }

    private static void def(JsonObject o, String key, Object value) {
        if (!o.has(key) || o.get(key).isJsonNull()) {
            o.add(key, value instanceof JsonElement ? (JsonElement) value : GSON.toJsonTree(value));
        }
    }

    private List<JsonObject> select(Predicate<JsonObject> which) {
        return trips.values().stream().filter(which).collect(Collectors.toList());
    }

    /** The driver's trip under way: assigned and not finished (a scheduled one once started). */
    private JsonObject activeTrip(String driverId) {
        for (JsonObject t : trips.values()) {
            String s = str(t, "status");
            if (driverId.equals(str(t, "driver")) && ("HOLDINGUSER".equals(s) || "INTRANSACTION".equals(s)
                    || ("ASSIGNEDTAXI".equals(s) && !isScheduled(t)))) {
                return t;
            }
        }
        return null;
    }

    private JsonObject trip(JsonElement id) {
        try {
            return id == null || id.isJsonNull() ? null : trips.get(id.getAsLong());
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static boolean isScheduled(JsonObject t) {
        return "SCHEDULED".equals(str(t, "type"));
    }

    private static boolean isPending(JsonObject t) {
        return "PENDING".equals(str(t, "status"));
    }

    private String safeName(String filename) {
        String name = filename == null ? "" : filename.replaceAll(".*[/\\\\]", "");
        return name.isEmpty() ? "audio-" + nextAudioId++ : name;
    }

    private static JsonElement sizes(Map<String, byte[]> files) {
        return GSON.toJsonTree(files.entrySet().stream().collect(Collectors.toMap(e -> e.getKey(), e -> e.getValue().length)));
    }

    private static JsonObject msg(String action) {
        return GSON.toJsonTree(Map.of("action", action)).getAsJsonObject();
    }

    private static JsonObject status(int status) {
        return GSON.toJsonTree(Map.of("status", status)).getAsJsonObject();
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static Map<String, String> params(String raw) {
        Map<String, String> p = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return p;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            p.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), UTF_8),
                    URLDecoder.decode(i < 0 ? "" : kv.substring(i + 1), UTF_8));
        }
        return p;
    }
}

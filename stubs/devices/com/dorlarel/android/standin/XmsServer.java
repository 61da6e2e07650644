/*
 * Stand-in for an XMS server (the video management server a device entry of model 33 points to): a small HTTP
 * server on 127.0.0.1 that answers in the JSON the app parses. It logs a user in (/Login: token and cookie), tells
 * its version (/api/Device/DeviceInfo), keeps the phones registered for push events (/api/Device/InsertByMobile,
 * UpdateByMobile, DeleteByMobile) and hands out the events it was given, newest first and paged by sequence number
 * (/api/Event/GetMobileEvent). Each path has its handler in a map; more are added with on(path, handler).
 * Standalone: java ... com.dorlarel.android.standin.XmsServer [port [user password]].
 */
package com.dorlarel.android.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public class XmsServer {

    /** Answers one request; the returned object's toString() is the body (null: empty). */
    public interface Handler {
        Object handle(Call call) throws Exception;
    }

    /** One request received, and the status/headers of its reply. */
    public static class Call {
        public final String method;
        public final String path;
        public final String query;
        public final String body;
        final HttpExchange exchange;
        public int status = 200;
        public final Map<String, String> replyHeaders = new LinkedHashMap<>();

        Call(HttpExchange exchange, String body) {
            this.exchange = exchange;
            this.method = exchange.getRequestMethod();
            this.path = exchange.getRequestURI().getPath();
            this.query = exchange.getRequestURI().getRawQuery();
            this.body = body;
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        public JSONObject json() throws Exception {
            return new JSONObject(body);
        }

        /** A field of a form body or of the query string. */
        public String param(String name) {
            for (String text : new String[]{query, body}) {
                if (text == null) {
                    continue;
                }
                for (String pair : text.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0 && URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8).equals(name)) {
                        return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                    }
                }
            }
            return null;
        }

        @Override
        public String toString() {
            return method + " " + path + (query != null ? "?" + query : "") + " " + body;
        }
    }

    /** An event the server holds; group is "General" or "xFleet". */
    public static class Event {
        public final long sequence;
        public final String group;
        public final JSONObject json;
        final String uuid;

        Event(long sequence, String group, JSONObject json, String uuid) {
            this.sequence = sequence;
            this.group = group;
            this.json = json;
            this.uuid = uuid;
        }

        /** The "message" the push service delivers to a registered phone for this event. */
        public String pushMessage() throws Exception {
            JSONObject eventInfo = new JSONObject(json.getJSONObject("eventInfo").toString());
            eventInfo.put("eventDate", json.getLong("Timestamp") + ".000");
            if (!"IPCAM".equals(eventInfo.getString("devType"))) {
                eventInfo.put("devType", "DVR");
            }
            return new JSONObject().put("xmsInfo", new JSONObject().put("uuid", uuid))
                    .put("eventInfo", eventInfo).put("devData", json.getJSONObject("devData")).toString();
        }
    }

    public final String uuid = UUID.randomUUID().toString();
    public final String user;
    public final String password;
    public volatile String version = "XMS_v2.0.3";
    public final String token = UUID.randomUUID().toString();
    public final String cookie = "sid=" + UUID.randomUUID();

    private final Map<String, Handler> handlers = new HashMap<>();
    private final List<Call> calls = new CopyOnWriteArrayList<>();
    private final List<Event> events = new ArrayList<>();
    private final Map<String, JSONObject> mobiles = new LinkedHashMap<>();
    private HttpServer server;

    public XmsServer(String user, String password) {
        this.user = user;
        this.password = password;
        on("/Login", this::login);
        on("/api/Device/DeviceInfo", call -> new JSONObject().put("Version", version));
        on("/api/Device/InsertByMobile", call -> register(call, true));
        on("/api/Device/UpdateByMobile", call -> register(call, false));
        on("/api/Device/DeleteByMobile", this::unregister);
        on("/api/Event/GetMobileEvent", this::mobileEvents);
    }

    /** Adds or replaces the handler of a path. Every path but /Login needs the token or the cookie. */
    public synchronized XmsServer on(String path, Handler handler) {
        handlers.put(path, handler);
        return this;
    }

    /** Starts on 127.0.0.1; port 0 picks a free one. Returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::serve);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return getPort();
    }

    /** Serves every path under prefix with a handler of its own (e.g. a body streamed without end); after start. */
    public void context(String prefix, com.sun.net.httpserver.HttpHandler handler) {
        server.createContext(prefix, handler);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Every request received so far, in order. */
    public List<Call> calls() {
        return new ArrayList<>(calls);
    }

    /** The phones registered for push events: MobileID → the "Data" object last sent for it. */
    public synchronized Map<String, JSONObject> mobiles() {
        return new LinkedHashMap<>(mobiles);
    }

    /**
     * Adds an event with the next sequence number. devType "IPCAM" takes channel as the camera's EID, any other
     * (e.g. "DVR") as the 0-based channel number. devName is sent Base64-encoded, as the server does.
     */
    public synchronized Event addEvent(String group, String devType, String devName, String ip, String channel,
                                       String eventType, long timeSec) throws Exception {
        JSONObject devData = new JSONObject().put("ip", ip);
        if ("IPCAM".equals(devType)) {
            devData.put("eid", channel);
        } else {
            devData.put("ch", Integer.parseInt(channel));
        }
        JSONObject json = new JSONObject().put("Sequence", events.size() + 1).put("Timestamp", timeSec)
                .put("eventInfo", new JSONObject().put("devType", devType).put("eventType", eventType)
                        .put("devName", Base64.getEncoder().encodeToString(devName.getBytes(StandardCharsets.UTF_8))))
                .put("devData", devData);
        Event event = new Event(events.size() + 1, group, json, uuid);
        events.add(event);
        return event;
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            Call call = new Call(exchange, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            calls.add(call);
            Handler handler;
            synchronized (this) {
                handler = handlers.get(call.path);
            }
            Object reply = null;
            if (handler == null) {
                call.status = 404;
            } else if (!call.path.equals("/Login") && !("Bearer " + token).equals(call.header("Authorization"))
                    && !(cookie + ";").equals(call.header("Cookie")) && !cookie.equals(call.header("Cookie"))) {
                call.status = 401;
            } else {
                reply = handler.handle(call);
            }
            byte[] bytes = reply == null ? new byte[0] : reply.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            for (Map.Entry<String, String> h : call.replyHeaders.entrySet()) {
                exchange.getResponseHeaders().add(h.getKey(), h.getValue());
            }
            exchange.sendResponseHeaders(call.status, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } catch (Exception e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        }
    }

    private Object login(Call call) throws Exception {
        if (!user.equals(call.param("username")) || !password.equals(call.param("password"))) {
            call.status = 401;
            return null;
        }
        call.replyHeaders.put("Set-Cookie", cookie + "; Path=/");
        return new JSONObject().put("TokenInfo", token);
    }

    private synchronized Object register(Call call, boolean insert) throws Exception {
        JSONObject data = call.json().getJSONObject("Data");
        mobiles.put(data.getJSONObject("Property").getString("MobileID"), data);
        JSONObject reply = new JSONObject().put("success", "true");
        return insert ? reply.put("uuid", uuid) : reply;
    }

    private synchronized Object unregister(Call call) throws Exception {
        String mobileId = call.json().getJSONObject("Data").getJSONObject("Property").getString("MobileID");
        return new JSONObject().put("success", mobiles.remove(mobileId) != null ? "true" : "false");
    }

    /** {"Sequence":"<n, -1 = newest>","Count":"<c>","Type":"General|xFleet"}: up to c events at or below n, newest first. */
    private synchronized Object mobileEvents(Call call) throws Exception {
        JSONObject request = call.json();
        long from = request.getLong("Sequence");
        int count = request.getInt("Count");
        JSONArray page = new JSONArray();
        for (int i = events.size() - 1; i >= 0 && page.length() < count; i--) {
            Event event = events.get(i);
            if (event.group.equals(request.getString("Type")) && (from < 0 || event.sequence <= from)) {
                page.put(event.json);
            }
        }
        return new JSONObject().put("result", true)
                .put("data", new JSONObject().put("xmsInfo", new JSONObject().put("uuid", uuid)).put("data", page));
    }

    public static void main(String[] args) throws Exception {
        XmsServer xms = new XmsServer(args.length > 2 ? args[1] : "admin", args.length > 2 ? args[2] : "admin");
        long now = System.currentTimeMillis() / 1000;
        xms.addEvent("General", "IPCAM", "Front door", "127.0.0.1", "E1", "Motion", now - 60);
        xms.addEvent("General", "DVR", "Lobby", "127.0.0.1", "0", "Video Loss", now);
        int port = xms.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("XMS stand-in on 127.0.0.1:" + port + " (user " + xms.user + ", uuid " + xms.uuid + ")");
    }
}

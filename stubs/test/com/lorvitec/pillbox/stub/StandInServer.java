/*
 * Stand-in for the servers the app talks to, which can't be had here: the SSO sign-in server
 * (POST /api/agent/rp_login), the token server the start screen posts the rpToken to, and the
 * app's cloud server (the paths under ConstantValue's base URL). It serves on 127.0.0.1 only, on
 * the port it is given (0 for a free one), and answers from what it is sent, keeping its state in
 * memory. Sign-in is a plain stand-in: a login takes the user named by the Basic Authorization
 * header (any password) and answers an nztoken header; the token check names the user an rpToken
 * was issued for. Everything else is kept per user (the one the request's nztoken was issued to):
 * records, medicines, plans, the box profile, blood pressure, the user profile and the avatar.
 *
 * Start it by hand with:
 *   mvn -q test-compile
 *   mvn -q exec:java -Dexec.classpathScope=test \
 *       -Dexec.mainClass=com.lorvitec.pillbox.stub.StandInServer -Dexec.args=8080
 */
package com.lorvitec.pillbox.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

public class StandInServer {
    private final HttpServer server;

    /** rpToken -> the host token and the payload it was issued for. */
    private final Map<String, String[]> issued = new ConcurrentHashMap<>();
    private final Set<String> revokedHostTokens = ConcurrentHashMap.newKeySet();
    /** nztoken -> the user it was issued to. */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    /** The medicine catalogue every user reads (type 2), in the order added. */
    private final List<JsonObject> catalogue = new CopyOnWriteArrayList<>();
    private final AtomicInteger ids = new AtomicInteger();

    /** What the server keeps for one user. */
    public static class Account {
        public final List<JsonObject> records = new ArrayList<>();
        public final Map<Integer, JsonObject> medicines = new LinkedHashMap<>();
        public final Map<Integer, JsonObject> plans = new LinkedHashMap<>();
        public final List<JsonObject> bloodPressure = new ArrayList<>();
        public final JsonObject user = new JsonObject();
        public JsonArray boxProfile;
        public byte[] avatar;
    }

    private interface Handler {
        /** Answers a signed-in user's request: the JSON body, or null for 400. */
        JsonElement answer(Account a, String user, Map<String, String> query, String body);
    }

    public StandInServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/agent/rp_login", this::rpLogin);
        server.createContext("/api/token", this::tokenCheck);
        server.createContext("/api/login", this::login);
        server.createContext("/api/logout", ex -> signedIn(ex, (a, user, q, b) -> {
            sessions.remove(ex.getRequestHeaders().getFirst("nztoken"));
            return ok();
        }));
        serve("/api/record/upload", (a, user, q, b) -> {
            for (JsonElement e : JsonParser.parseString(b).getAsJsonArray()) {
                JsonObject r = e.getAsJsonObject();
                r.addProperty("id", ids.incrementAndGet());
                r.addProperty("pid", user);
                if (!r.has("comment")) r.addProperty("comment", "");
                a.records.add(r);
            }
            return ok();
        });
        serve("/api/record/list", (a, user, q, b) -> {
            long from = day(q.get("starttime"), 0), to = day(q.get("endtime"), 1);
            List<JsonObject> in = new ArrayList<>();
            for (JsonObject r : a.records) {
                long t = r.get("takingTime").getAsLong();
                if (t >= from && t < to) in.add(r);
            }
            return data(in, q);
        });
        serve("/api/medicine/list", (a, user, q, b) ->
                data("2".equals(q.get("type")) ? catalogue : new ArrayList<>(a.medicines.values()), q));
        serve("/api/medicine/save", (a, user, q, b) -> save(a.medicines, b, user, m -> { }));
        serve("/api/medicine/del", (a, user, q, b) -> delete(a.medicines, q));
        serve("/api/plan/listByPage", (a, user, q, b) -> data(new ArrayList<>(a.plans.values()), q));
        serve("/api/plan/save", (a, user, q, b) -> save(a.plans, b, user, p -> {
            // the name of the medicine it is for, the user's own or the catalogue's
            String medicine = "";
            for (JsonObject m : a.medicines.values()) {
                if (m.get("id").equals(p.get("mid"))) medicine = m.get("name").getAsString();
            }
            for (JsonObject m : catalogue) {
                if (m.get("id").equals(p.get("mid"))) medicine = m.get("name").getAsString();
            }
            p.addProperty("medicine", medicine);
        }));
        serve("/api/plan/del", (a, user, q, b) -> delete(a.plans, q));
        serve("/api/profile/upload", (a, user, q, b) -> {
            a.boxProfile = JsonParser.parseString(b).getAsJsonArray();
            return ok();
        });
        serve("/api/bp/upload", (a, user, q, b) -> {
            for (JsonElement e : JsonParser.parseString(b).getAsJsonArray()) {
                a.bloodPressure.add(e.getAsJsonObject());
            }
            return ok();
        });
        serve("/api/user/info", (a, user, q, b) -> {
            JsonObject answer = ok();
            answer.add("data", a.user);
            return answer;
        });
        serve("/api/user/update", (a, user, q, b) -> {
            for (Map.Entry<String, String> e : q.entrySet()) {
                a.user.addProperty(e.getKey(), e.getValue());
            }
            return ok();
        });
        server.createContext("/api/user/avatar", ex -> {
            byte[] form = bytes(ex);
            signedIn(ex, (a, user, q, b) -> {
                a.avatar = filePart(form, ex);
                return a.avatar == null ? null : ok();
            });
        });
        server.start();
    }

    public static void main(String[] args) throws IOException {
        StandInServer s = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("stand-in server on " + s.baseUrl());
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Sign-in: a host token the sign-in service has withdrawn. */
    public void revokeHostToken(String hostToken) {
        revokedHostTokens.add(hostToken);
    }

    /** The host token and payload an rpToken was issued for, or null. */
    public String[] issuedFor(String rpToken) {
        return issued.get(rpToken);
    }

    /** What the server keeps for a user; made on first use, its profile naming the user. */
    public Account account(String user) {
        return accounts.computeIfAbsent(user, u -> {
            Account a = new Account();
            a.user.addProperty("pname", u);
            return a;
        });
    }

    /** The nztoken of the user's session, or null when signed out. */
    public String tokenOf(String user) {
        for (Map.Entry<String, String> e : sessions.entrySet()) {
            if (e.getValue().equals(user)) return e.getKey();
        }
        return null;
    }

    /** Adds a medicine to the catalogue all users read; returns its id. */
    public int addToCatalogue(String name, String hesd, String pinyin, String ename) {
        JsonObject m = new JsonObject();
        m.addProperty("id", ids.incrementAndGet());
        m.addProperty("name", name);
        m.addProperty("hesd", hesd);
        m.addProperty("pinyin", pinyin);
        m.addProperty("ename", ename);
        catalogue.add(m);
        return m.get("id").getAsInt();
    }

    /** The token check: the user the posted rpToken was issued for (the host token's owner). */
    private void tokenCheck(HttpExchange ex) throws IOException {
        String[] issuedTo = null;
        try {
            issuedTo = issued.get(JsonParser.parseString(body(ex)).getAsJsonObject().get("rpToken").getAsString());
        } catch (RuntimeException e) {
            // not a token this server issued
        }
        JsonObject answer = new JsonObject();
        if (issuedTo == null) {
            answer.addProperty("status", 0);
            send(ex, 401, answer.toString());
            return;
        }
        answer.addProperty("status", 1);
        answer.addProperty("username", issuedTo[0]);
        send(ex, 200, answer.toString());
    }

    /** Login: any password; a Basic header naming a user gets the user's session token. */
    private void login(HttpExchange ex) throws IOException {
        body(ex);
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String user = "";
        if (auth != null && auth.startsWith("Basic ")) {
            String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
            user = pair.contains(":") ? pair.substring(0, pair.indexOf(':')) : "";
        }
        JsonObject answer = new JsonObject();
        if (user.isEmpty()) {
            answer.addProperty("status", 0);
            send(ex, 401, answer.toString());
            return;
        }
        String token;
        synchronized (sessions) {
            token = tokenOf(user);
            if (token == null) {
                token = UUID.randomUUID().toString();
                sessions.put(token, user);
            }
        }
        account(user);
        ex.getResponseHeaders().set("nztoken", token);
        send(ex, 200, ok().toString());
    }

    private void serve(String path, Handler handler) {
        server.createContext(path, ex -> {
            String b = body(ex);
            signedIn(ex, (a, user, q, x) -> handler.answer(a, user, q, b));
        });
    }

    /** Runs the handler for the user the nztoken header names; 401 without one, 400 on bad input. */
    private void signedIn(HttpExchange ex, Handler handler) throws IOException {
        String token = ex.getRequestHeaders().getFirst("nztoken");
        String user = token == null ? null : sessions.get(token);
        if (user == null) {
            send(ex, 401, "{\"status\":0}");
            return;
        }
        Map<String, String> query = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        JsonElement answer;
        Account a = account(user);
        try {
            synchronized (a) {
                answer = handler.answer(a, user, query, null);
            }
        } catch (RuntimeException e) {
            answer = null;
        }
        send(ex, answer == null ? 400 : 200, answer == null ? "{\"status\":0}" : answer.toString());
    }

    /** Saves each item of the posted array: a new id, or the one it names if held. */
    private JsonElement save(Map<Integer, JsonObject> kept, String body, String user,
            Consumer<JsonObject> fill) {
        JsonArray saved = new JsonArray();
        for (JsonElement e : JsonParser.parseString(body).getAsJsonArray()) {
            JsonObject item = e.getAsJsonObject();
            if (item.has("id") && !kept.containsKey(item.get("id").getAsInt())) {
                return null;
            }
            int id = item.has("id") ? item.get("id").getAsInt() : ids.incrementAndGet();
            item.addProperty("id", id);
            item.addProperty("pid", user);
            fill.accept(item);
            kept.put(id, item);
            saved.add(item);
        }
        JsonObject answer = ok();
        answer.add("data", saved);
        return answer;
    }

    private static JsonElement delete(Map<Integer, JsonObject> kept, Map<String, String> query) {
        for (String id : query.get("ids").split(",")) {
            kept.remove(Integer.parseInt(id.trim()));
        }
        return ok();
    }

    /** {"status":1,"data":[...]}, one page of the items when page and pagesize are given. */
    private static JsonElement data(List<JsonObject> items, Map<String, String> query) {
        int from = 0, to = items.size();
        if (query.containsKey("page") && query.containsKey("pagesize")) {
            int size = Integer.parseInt(query.get("pagesize"));
            from = Math.min(to, Integer.parseInt(query.get("page")) * size);
            to = Math.min(to, from + size);
        }
        JsonArray data = new JsonArray();
        for (JsonObject item : items.subList(from, to)) {
            data.add(item);
        }
        JsonObject answer = ok();
        answer.add("data", data);
        return answer;
    }

    private static JsonObject ok() {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", 1);
        return answer;
    }

    /** The start of the day yyyy-MM-dd names, plus days, in this machine's time zone. */
    private static long day(String date, int plusDays) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(date).getTime() + plusDays * 86400000L;
        } catch (ParseException | NullPointerException e) {
            throw new IllegalArgumentException(date);
        }
    }

    /** The bytes of the multipart form's file, or null. */
    private static byte[] filePart(byte[] form, HttpExchange ex) {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.contains("boundary=")) {
            return null;
        }
        byte[] end = ("\r\n--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.UTF_8);
        int start = indexOf(form, "\r\n\r\n".getBytes(StandardCharsets.UTF_8), 0) + 4;
        int stop = indexOf(form, end, start);
        return start < 4 || stop < 0 ? null : Arrays.copyOfRange(form, start, stop);
    }

    private static int indexOf(byte[] in, byte[] part, int from) {
        for (int i = from; i <= in.length - part.length; i++) {
            if (Arrays.equals(Arrays.copyOfRange(in, i, i + part.length), part)) {
                return i;
            }
        }
        return -1;
    }

    private void rpLogin(HttpExchange ex) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String payload = body(ex);
        if (!"POST".equals(ex.getRequestMethod()) || auth == null
                || !auth.toLowerCase().startsWith("bearer ") || auth.length() <= 7) {
            send(ex, 401, "");
            return;
        }
        String hostToken = auth.substring(7).trim();
        JsonObject answer = new JsonObject();
        if (revokedHostTokens.contains(hostToken)) {
            answer.addProperty("errorNum", 301);
        } else {
            String rpToken = UUID.randomUUID().toString();
            issued.put(rpToken, new String[]{hostToken, payload});
            JsonObject id = new JsonObject();
            id.addProperty("sub", hostToken);
            id.addProperty("rp", payload);
            answer.addProperty("errorNum", 0);
            answer.addProperty("rpToken", rpToken);
            answer.addProperty("idToken", id.toString());
        }
        send(ex, 200, answer.toString());
    }

    static String body(HttpExchange ex) throws IOException {
        return new String(bytes(ex), StandardCharsets.UTF_8);
    }

    static byte[] bytes(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}

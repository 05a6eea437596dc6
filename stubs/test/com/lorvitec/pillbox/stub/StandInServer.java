/*
 * Stand-in for the servers the app talks to, which can't be had here: the SSO sign-in server
 * (POST /api/agent/rp_login). It serves on 127.0.0.1 only, on the port it is given (0 for a free
 * one), and answers from what it is sent, keeping its state in memory.
 *
 * Start it by hand with:
 *   mvn -q test-compile exec:java -Dexec.classpathScope=test \
 *       -Dexec.mainClass=com.lorvitec.pillbox.stub.StandInServer -Dexec.args=8080
 */
package com.lorvitec.pillbox.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class StandInServer {
    private final HttpServer server;

    /** rpToken -> the host token and the payload it was issued for. */
    private final Map<String, String[]> issued = new ConcurrentHashMap<>();
    private final Set<String> revokedHostTokens = ConcurrentHashMap.newKeySet();

    public StandInServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/agent/rp_login", this::rpLogin);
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
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toString(StandardCharsets.UTF_8.name());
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

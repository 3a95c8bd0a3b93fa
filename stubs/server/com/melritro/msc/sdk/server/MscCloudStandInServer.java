/*
 * Stand-in for the MSC cloud OpenAPI server, which cannot be had here. It serves the token and the
 * device search paths of the client's replacement API on 127.0.0.1, from memory.
 */
package com.melritro.msc.sdk.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class MscCloudStandInServer {

    private static final String PREFIX = "/openapi/v1/";
    private static final long REFRESH_TOKEN_SECONDS = 30L * 24 * 3600;

    private final ObjectMapper mapper = new ObjectMapper();
    private final HttpServer server;
    private final String clientId;
    private final String clientSecret;
    private final long accessTokenSeconds;
    private final List<Map<String, Object>> devices = new ArrayList<>();
    /** Issued token to the time in milliseconds when it expires. */
    private final Map<String, Long> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, Long> refreshTokens = new ConcurrentHashMap<>();

    public MscCloudStandInServer(final int port, final String clientId, final String clientSecret,
                                 final long accessTokenSeconds, final int deviceCount) throws IOException {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.accessTokenSeconds = accessTokenSeconds;
        for (int i = 1; i <= deviceCount; i++) {
            Map<String, Object> device = new LinkedHashMap<>();
            device.put("deviceId", String.format("device-%04d", i));
            device.put("name", "Device " + i);
            devices.add(device);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PREFIX + "oauth/token", this::token);
        server.createContext(PREFIX + "devices/search/details", this::search);
        server.createContext("/", exchange -> error(exchange, 404, "NOT_FOUND", "No such path"));
    }

    public MscCloudStandInServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void token(final HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : read(exchange.getRequestBody()).split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2) {
                form.put(URLDecoder.decode(parts[0], "UTF-8"), URLDecoder.decode(parts[1], "UTF-8"));
            }
        }
        String grantType = form.get("grant_type");
        boolean granted = "client_credentials".equals(grantType)
                ? clientId.equals(form.get("client_id")) && clientSecret.equals(form.get("client_secret"))
                : "refresh_token".equals(grantType) && isLive(refreshTokens, form.get("refresh_token"));
        if (!granted) {
            error(exchange, 401, "INVALID_CLIENT", "Unknown client, secret or refresh token");
            return;
        }
        long now = System.currentTimeMillis();
        String accessToken = UUID.randomUUID().toString();
        String refreshToken = UUID.randomUUID().toString();
        accessTokens.put(accessToken, now + accessTokenSeconds * 1000);
        refreshTokens.put(refreshToken, now + REFRESH_TOKEN_SECONDS * 1000);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("access_token", accessToken);
        data.put("expires_in", accessTokenSeconds);
        data.put("refresh_token", refreshToken);
        data.put("refresh_token_expires_in", REFRESH_TOKEN_SECONDS);
        send(exchange, 200, Collections.singletonMap("data", data));
    }

    private void search(final HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Bearer ")
                || !isLive(accessTokens, authorization.substring("Bearer ".length()))) {
            error(exchange, 401, "UNAUTHORIZED", "Missing, unknown or expired access token");
            return;
        }
        JsonNode request = mapper.readTree(read(exchange.getRequestBody()));
        long pageNumber = request.path("pageNumber").asLong(0);
        long pageSize = request.path("pageSize").asLong(0);
        if (pageNumber < 1 || pageSize < 1) {
            error(exchange, 400, "INVALID_PARAMETER", "pageNumber and pageSize must be at least 1");
            return;
        }
        long from = Math.min((pageNumber - 1) * pageSize, devices.size());
        long to = Math.min(from + pageSize, devices.size());
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("total", devices.size());
        data.put("pageNumber", pageNumber);
        data.put("pageSize", pageSize);
        data.put("list", devices.subList((int) from, (int) to));
        send(exchange, 200, Collections.singletonMap("data", data));
    }

    private static boolean isLive(final Map<String, Long> tokens, final String token) {
        Long expiresAt = token == null ? null : tokens.get(token);
        return expiresAt != null && expiresAt > System.currentTimeMillis();
    }

    private void error(final HttpExchange exchange, final int status, final String errCode, final String errMsg)
            throws IOException {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("errCode", errCode);
        body.put("errMsg", errMsg);
        send(exchange, status, body);
    }

    private void send(final HttpExchange exchange, final int status, final Object body) throws IOException {
        byte[] bytes = mapper.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String read(final InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Arguments: port, client id, client secret, access token lifetime in seconds, number of
     * devices.
     */
    public static void main(final String[] args) throws IOException {
        MscCloudStandInServer server = new MscCloudStandInServer(Integer.parseInt(args[0]), args[1], args[2],
                Long.parseLong(args[3]), Integer.parseInt(args[4])).start();
        System.out.println("MSC stand-in server listening on http://127.0.0.1:" + server.getPort() + "/");
    }

}

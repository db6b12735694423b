/*
 * Stand-in for the CGM SDK's HTTP server (the platform behind the SDK's Config URLs), run on this
 * machine: start() listens on 127.0.0.1 and points the SDK at it through the "xlib.server" system
 * property. Account (/authorization) and device (/verificationAuthority) authorization are licence
 * checks: they are always refused (code 1, data.code 10003) and no key or token is ever made. The
 * upload endpoints store each body they receive and confirm it (code 1, data.code 200); CGM
 * uploads are confirmed per record, which needs the records' ids from the encrypted payload, so
 * they are confirmed only once readPayloadsWith has been given the SDK's decryption.
 */
package sdkserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.UnaryOperator;

public final class SdkServer {
    private static SdkServer running;

    private final HttpServer server;
    private final Map<String, List<String>> received = new ConcurrentHashMap<>();
    private volatile UnaryOperator<String> decrypt;
    private int records;

    private SdkServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server once and points the SDK at it. */
    public static synchronized SdkServer start() throws IOException {
        if (running == null) {
            running = new SdkServer();
        }
        System.setProperty("xlib.server", "http://127.0.0.1:" + running.server.getAddress().getPort());
        return running;
    }

    /** Bodies received by the endpoint named by its last path part, e.g. "/saveBgData". */
    public List<String> received(String endpoint) {
        return received.computeIfAbsent(endpoint, k -> new CopyOnWriteArrayList<>());
    }

    public void readPayloadsWith(UnaryOperator<String> decrypt) {
        this.decrypt = decrypt;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String endpoint = path.substring(path.lastIndexOf('/'));
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        received(endpoint).add(body);
        JSONObject data = new JSONObject();
        try {
            if (endpoint.equals("/authorization") || endpoint.equals("/verificationAuthority")) {
                data.put("code", 10003).put("msg", "not authorized");
            } else {
                data.put("code", 200).put("data", endpoint.equals("/saveCgmRecordData") ? confirm(body) : new JSONArray());
            }
            reply(exchange, new JSONObject().put("code", 1).put("data", data).toString());
        } catch (Exception e) {
            reply(exchange, new JSONObject().toString());
        }
    }

    private synchronized JSONArray confirm(String body) throws Exception {
        JSONArray confirmed = new JSONArray();
        UnaryOperator<String> reader = decrypt;
        if (reader == null) {
            return confirmed;
        }
        JSONArray list = new JSONObject(body).getJSONArray("list");
        for (int i = 0; i < list.length(); i++) {
            JSONObject record = new JSONObject(reader.apply(list.getJSONObject(i).getString("data")));
            records++;
            confirmed.put(new JSONObject().put("frontRecordId", record.getString("frontRecordId"))
                    .put("cgmRecordId", "cgm-" + records).put("autoIncrementColumn", records));
        }
        return confirmed;
    }

    private static void reply(HttpExchange exchange, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

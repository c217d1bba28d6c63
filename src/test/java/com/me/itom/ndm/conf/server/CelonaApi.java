package com.me.itom.ndm.conf.server;

import com.me.itom.ndm.conf.HostOutput;
import com.adventnet.me.opmanager.server.HostRunner;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The host started with a local Celona-like REST API on 127.0.0.1 serving examples/celona
 * (answers a test replaces win). Requests without the header X-API-Key: k1 get 401. Credential
 * "celona" (port and key k1) points at it.
 */
final class CelonaApi {

    private static final Map<String, String> REPLACED = new ConcurrentHashMap<>();
    private static HttpServer server;

    private CelonaApi() {
    }

    static synchronized void start() throws Exception {
        HostRunner.startHost();
        Path root = Paths.get(System.getProperty("server.dir"), "examples", "celona").toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            Path file = root.resolve(path.substring(1)).normalize();
            String body = REPLACED.containsKey(path) ? REPLACED.get(path)
                    : file.startsWith(root) && Files.isRegularFile(file) ? Files.readString(file) : null;
            int code = !"k1".equals(exchange.getRequestHeaders().getFirst("X-API-Key")) ? 401 : body == null ? 404 : 200;
            byte[] bytes = code == 200 ? body.getBytes(StandardCharsets.UTF_8) : new byte[0];
            exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        APIDBUtil.addCredential("celona", "REST API", null, Map.of("port", String.valueOf(port()), "apiKey", "k1"));
    }

    static synchronized void stop() {
        server.stop(0);
    }

    static int port() {
        return server.getAddress().getPort();
    }

    /** From now on the path is answered with this JSON text instead of its example file (null: the file again). */
    static void answer(String path, String json) {
        if (json == null) {
            REPLACED.remove(path);
        } else {
            REPLACED.put(path, json);
        }
    }

    static String run(String... lines) {
        return HostOutput.run(lines);
    }
}

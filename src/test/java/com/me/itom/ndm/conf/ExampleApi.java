package com.me.itom.ndm.conf;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A local HTTP API on 127.0.0.1 that serves the files under examples/&lt;folder&gt; of the server home
 * (answers a test puts in place win). With an API key, requests without the header X-API-Key: key get 401.
 */
public final class ExampleApi {

    private final Map<String, String> replaced = new ConcurrentHashMap<>();
    private final HttpServer server;

    public ExampleApi(String folder, String apiKey) throws IOException {
        Path root = Paths.get(System.getProperty("server.dir"), "examples", folder).toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            Path file = root.resolve(path.substring(1)).normalize();
            String body = replaced.containsKey(path) ? replaced.get(path)
                    : file.startsWith(root) && Files.isRegularFile(file) ? Files.readString(file) : null;
            int code = apiKey != null && !apiKey.equals(exchange.getRequestHeaders().getFirst("X-API-Key")) ? 401 : body == null ? 404 : 200;
            byte[] bytes = code == 200 ? body.getBytes(StandardCharsets.UTF_8) : new byte[0];
            exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** From now on the path is answered with this JSON text instead of its example file (null: the file again). */
    public void answer(String path, String json) {
        if (json == null) {
            replaced.remove(path);
        } else {
            replaced.put(path, json);
        }
    }

    public void stop() {
        server.stop(0);
    }
}

package com.me.itom.ndm.conf.server;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.opmanager.server.HostRunner;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.me.itom.ndm.conf.ExampleApi;
import com.me.itom.ndm.conf.HostOutput;

import java.util.Map;

/** The host started with the example Celona API (examples/celona, key k1) and credential "celona" pointing at it. */
public final class CelonaApi {

    private static ExampleApi api;

    private CelonaApi() {
    }

    public static synchronized void start() throws Exception {
        HostRunner.startHost();
        api = new ExampleApi("celona", "k1");
        APIDBUtil.addCredential("celona", "REST API", null, Map.of("port", String.valueOf(port()), "apiKey", "k1"));
    }

    /** Starts and discovers the orchestrator's tree with credential "celona"; returns what discover printed. */
    public static String startAndDiscover() throws Exception {
        start();
        String out = HostOutput.run("discover \"Celona Orchestrator\" 127.0.0.1 celona");
        assertTrue(out.contains("stored: DB_PERSIST_SUCCESS"), out);
        return out;
    }

    public static void stop() {
        api.stop();
    }

    public static int port() {
        return api.port();
    }

    /** From now on the path is answered with this JSON text instead of its example file (null: the file again). */
    public static void answer(String path, String json) {
        api.answer(path, json);
    }
}

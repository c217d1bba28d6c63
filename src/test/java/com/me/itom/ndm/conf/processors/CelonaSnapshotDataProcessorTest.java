package com.me.itom.ndm.conf.processors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.opmanager.server.HostRunner;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.poll.StoreData;
import com.adventnet.nms.util.NmsUtil;
import com.me.itom.ndm.conf.server.ConfDataCollectionProvider;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Celona Orchestrator's own snapshot (in its template) for a controller discovered from a local
 * HTTP server: the Celona* widgets through CelonaSnapshotDataProcessor, and the polled values.
 */
class CelonaSnapshotDataProcessorTest {

    private static final Map<String, String> API = Map.of(
            "/api/v1/orchestrator.json", "{\"orchestratorId\": \"orc-1\", \"name\": \"orch\", \"displayName\": \"Orch\", \"version\": \"5.4\", \"siteCount\": 2, \"status\": \"online\"}",
            "/api/v1/stats.json", "{\"connectedUEs\": 42}",
            "/api/v1/sites.json", "[{\"siteId\": \"s1\", \"name\": \"HQ\", \"accessPoints\": 2}, {\"siteId\": \"s2\", \"name\": \"Lab\", \"accessPoints\": 0}]",
            "/api/v1/alarms.json", "[]",
            "/api/v1/edges.json", "[{\"serialNumber\": \"EE-1\", \"name\": \"edge-1\", \"displayName\": \"Edge 1\", \"ipAddress\": \"127.0.0.21\","
                    + " \"dnsName\": \"edge-1\", \"model\": \"EE-10\", \"firmware\": \"5.4.2\", \"status\": \"online\"}]",
            "/api/v1/access-points.json", "[{\"serialNumber\": \"AP-1\", \"name\": \"ap-1\", \"displayName\": \"AP 1\", \"ipAddress\": \"127.0.0.31\","
                    + " \"dnsName\": \"ap-1\", \"model\": \"AP-22\", \"siteName\": \"HQ\", \"status\": \"online\", \"radios\": [{\"band\": \"n48\", \"channel\": 55240},"
                    + " {\"band\": \"n78\", \"channel\": 636000}]}, {\"serialNumber\": \"AP-2\", \"name\": \"ap-2\", \"displayName\": \"AP 2\","
                    + " \"ipAddress\": \"127.0.0.32\", \"dnsName\": \"ap-2\", \"model\": \"AP-22\", \"siteName\": \"HQ\", \"status\": \"online\", \"radios\": []}]");

    private static final HostRunner RUNNER = new HostRunner();
    private static HttpServer server;

    @BeforeAll
    static void discoverTheOrchestrator() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/v1/", exchange -> {
            String body = API.get(exchange.getRequestURI().getPath());
            byte[] bytes = (body != null ? body : "{}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(body != null ? 200 : 404, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        HostRunner.startHost();
        run("credential add celona-cred \"REST API\" port=" + server.getAddress().getPort() + " apiKey=k1 protocol=http");
        String discovered = run("discover \"Celona Orchestrator\" 127.0.0.1 celona-cred");
        assertTrue(discovered.contains("child: ap-2 "), discovered);
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    private static String run(String line) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        RUNNER.execute(line, new PrintStream(bytes, true, StandardCharsets.UTF_8));
        return bytes.toString(StandardCharsets.UTF_8);
    }

    /** The one JSON value a snap command printed. */
    private static Object snap(String line) {
        String[] lines = run(line).split("\n");
        return new JSONTokener(lines[lines.length - 1]).nextValue();
    }

    private static List<Object> rows(String widgetId) {
        return ((JSONObject) snap("snap widget orch " + widgetId)).getJSONArray("rowData").toList();
    }

    @Test
    void servesTheCelonaWidgetsFromTheTemplatesOwnSnapshot() {
        JSONArray tabs = ((JSONObject) snap("snap layout orch")).getJSONArray("tabDefinitions");
        assertEquals(List.of(Map.of("displayName", "Summary", "tabIdentifier", "tab-summary"),
                Map.of("displayName", "Sites", "tabIdentifier", "tab-sites"),
                Map.of("displayName", "Edge Devices", "tabIdentifier", "tab-edges", "count", "true", "countValue", "1"),
                Map.of("displayName", "Access Points", "tabIdentifier", "tab-access-points", "count", "true", "countValue", "2")), tabs.toList());
        assertEquals(List.of(Map.of("site", "HQ", "siteId", "s1", "accessPoints", "2"), Map.of("site", "Lab", "siteId", "s2", "accessPoints", "0")), rows("5"));
        assertEquals(List.of(Map.of("accessPoint", "ap-1", "band", "n48", "channel", "55240"), Map.of("accessPoint", "ap-1", "band", "n78", "channel", "636000")),
                rows("6"));
        assertEquals(List.of(Map.of("edge", "edge-1", "ipAddress", "127.0.0.21", "model", "EE-10", "firmware", "5.4.2")), rows("7"));
        assertEquals(List.of("HQ", "HQ"), column(rows("8"), "site"));
    }

    @Test
    void showsThePolledValuesOfTheOrchestrator() throws Exception {
        Properties ofOrchestrator = new Properties();
        ofOrchestrator.put("agent", "orch");
        PolledData connectedUEs = null;
        for (Object o : ((PollAPI) NmsUtil.getAPI("PollAPI")).getObjects("PolledData", ofOrchestrator)) {
            if (((PolledData) o).getName().equals("Celona-ConnectedUEs")) {
                connectedUEs = (PolledData) o;
            }
        }
        assertNotNull(connectedUEs);
        assertTrue(ConfDataCollectionProvider.getInstance().doDataCollection(connectedUEs));
        for (long deadline = System.currentTimeMillis() + 10000; StoreData.getLastStoredValue(connectedUEs.getId()) == null
                && System.currentTimeMillis() < deadline;) {
            Thread.sleep(50);
        }
        JSONArray details = (JSONArray) snap("snap widget orch 2");
        assertEquals(List.of("Orch", "orc-1", "5.4", "2", "42.0", "21"), column(details.toList(), "value"));
        assertEquals(List.of(Map.of("instance", "-1", "ues", 42)), rows("4"));
        assertEquals(List.of("ap-1", "ap-2"), column(rows("9"), "snap_moName"));
    }

    private static List<Object> column(List<Object> rows, String key) {
        List<Object> values = new ArrayList<>();
        for (Object row : rows) {
            values.add(((Map<?, ?>) row).get(key));
        }
        return values;
    }
}

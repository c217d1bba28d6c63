/*
 * Discovers a Celona Orchestrator once against CelonaApi, after setting the access point list the
 * server answers with. The tests then read the device's layout and widgets through "snap"
 * commands, and poll it. snap parses the last printed line as JSON, and rows and column reduce
 * widget data to plain lists for equality checks. The server is stopped after both tests.
 */
package com.me.itom.ndm.conf.processors;

import static com.me.itom.ndm.conf.HostOutput.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.itom.ndm.conf.server.CelonaApi;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Celona Orchestrator's own snapshot (in its template) for the example controller: the Celona*
 * widgets through CelonaSnapshotDataProcessor, and the polled values. One access point has two
 * radios, the other none.
 */
class CelonaSnapshotDataProcessorTest {

    @BeforeAll
    static void discoverTheOrchestrator() throws Exception {
        CelonaApi.start();
        // AP-1 carries two radios and AP-2 none, which sets the two rows of widget 6 and the
        // access point count of 2.
        CelonaApi.answer("/api/v1/access-points.json", "[{\"serialNumber\": \"AP-1\", \"name\": \"ap-1\", \"displayName\": \"AP 1\","
                + " \"ipAddress\": \"127.0.0.31\", \"dnsName\": \"ap-1\", \"model\": \"AP-22\", \"siteName\": \"HQ\", \"status\": \"online\","
                + " \"radios\": [{\"band\": \"n48\", \"channel\": 55240}, {\"band\": \"n78\", \"channel\": 636000}]}, {\"serialNumber\": \"AP-2\","
                + " \"name\": \"ap-2\", \"displayName\": \"AP 2\", \"ipAddress\": \"127.0.0.32\", \"dnsName\": \"ap-2\", \"model\": \"AP-22\","
                + " \"siteName\": \"HQ\", \"status\": \"online\", \"radios\": []}]");
        // Waiting for "child: ap-2" shows that the access point with no radios was still
        // discovered as a child.
        String discovered = run("discover \"Celona Orchestrator\" 127.0.0.1 celona");
        assertTrue(discovered.contains("child: ap-2 "), discovered);
    }

    @AfterAll
    static void stop() {
        CelonaApi.stop();
    }

    /** The one JSON value a snap command printed. */
    private static Object snap(String line) {
        // Only the last output line is parsed, so a snap command must print its JSON value last.
        String[] lines = run(line).split("\n");
        return new JSONTokener(lines[lines.length - 1]).nextValue();
    }

    private static List<Object> rows(String widgetId) {
        return ((JSONObject) snap("snap widget celona-orchestrator " + widgetId)).getJSONArray("rowData").toList();
    }

    @Test
    void servesTheCelonaWidgetsFromTheTemplatesOwnSnapshot() {
        JSONArray tabs = ((JSONObject) snap("snap layout celona-orchestrator")).getJSONArray("tabDefinitions");
        // The count tabs carry countValue as a string: one edge device and two access points.
        assertEquals(List.of(Map.of("displayName", "Summary", "tabIdentifier", "tab-summary"),
                Map.of("displayName", "Sites", "tabIdentifier", "tab-sites"),
                Map.of("displayName", "Edge Devices", "tabIdentifier", "tab-edges", "count", "true", "countValue", "1"),
                Map.of("displayName", "Access Points", "tabIdentifier", "tab-access-points", "count", "true", "countValue", "2")), tabs.toList());
        assertEquals(List.of(Map.of("site", "HQ", "siteId", "site-1", "accessPoints", "1"),
                Map.of("site", "Warehouse", "siteId", "site-2", "accessPoints", "1")), rows("5"));
        // Widget 6 gives one row per radio, so ap-1 gives two rows and ap-2 gives none.
        assertEquals(List.of(Map.of("accessPoint", "ap-1", "band", "n48", "channel", "55240"), Map.of("accessPoint", "ap-1", "band", "n78", "channel", "636000")),
                rows("6"));
        assertEquals(List.of(Map.of("edge", "edge-hq", "ipAddress", "127.0.0.21", "model", "EE-10", "firmware", "5.4.2")), rows("7"));
        assertEquals(List.of("HQ", "HQ"), column(rows("8"), "site"));
    }

    @Test
    void showsThePolledValuesOfTheOrchestrator() {
        // Polling stores 42.0 for instance -1, which widgets 2 and 4 then show.
        String polled = run("poll celona-orchestrator");
        assertTrue(polled.contains("Celona-ConnectedUEs = {-1=42.0}"), polled);
        JSONArray details = (JSONArray) snap("snap widget celona-orchestrator 2");
        // Reads only each row's "value", in widget order; the sixth value, 21, is part of the
        // expected widget output.
        assertEquals(List.of("Celona Orchestrator", "orc-7f3a", "5.4.2", "2", "42.0", "21"), column(details.toList(), "value"));
        assertEquals(List.of(Map.of("instance", "-1", "ues", 42)), rows("4"));
        assertEquals(List.of("ap-1", "ap-2"), column(rows("9"), "snap_moName"));
    }

    /**
     * A row without the key adds null, so the list always has one entry per row.
     */
    private static List<Object> column(List<Object> rows, String key) {
        List<Object> values = new ArrayList<>();
        for (Object row : rows) {
            values.add(((Map<?, ?>) row).get(key));
        }
        return values;
    }
}

/*
 * Drives the runner's snap layout and snap widget commands and checks the JSON each one prints,
 * for script device packages with and without a custom snapshot file. BeforeAll adds a credential,
 * creates the Linux Script Server package, writes its discovery output and discovers it, and the
 * device is stored as localhost. The tests then read layouts and fetch widgets by the ids that the
 * custom file or the generated layout gives. Under JUnit's order annotation the two ordered tests
 * run first and the unannotated ones after them. That way the other tests see the disk package
 * created by the first.
 */
package com.me.itom.ndm.conf.snap.api.handler;

import static com.me.itom.ndm.conf.HostOutput.addDevice;
import static com.me.itom.ndm.conf.HostOutput.run;
import static com.me.itom.ndm.conf.HostOutput.scriptDevice;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.nms.eventdb.Event;
import com.adventnet.nms.eventdb.EventMgr;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The snapshot page's two calls as the host makes them ("snap layout" / "snap widget"), for script
 * device packages: "Linux Script Server" has the custom file custom/linux-script-server.xml,
 * "Snap Appliance" uses default-snap-config.xml with generated tabs.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SnapConfigAPIHandlerTest {

    /** A Linux Script Server's discovery output: its address, then more fields (each followed by ", "). */
    private static final String SERVER = "{\"IP Address\": \"%s\", \"DNS Name\": \"srv-%<s\", \"Unique Name\": \"srv-%<s\","
            + " \"OS Version\": \"Debian 12\", \"Memory Total\": 4096, \"Memory Used\": 3072, %s\"File Systems\": [{\"Mount\": \"/\","
            + " \"Size\": 40, \"Used\": 10}, {\"Mount\": \"/home\", \"Size\": 200, \"Used\": 150}]}";

    @TempDir
    static Path dir;
    /**
     * Kept so that answersTheModuleErrors can rewrite the output for a second server.
     */
    private static Path serverOutput;

    @BeforeAll
    static void discoverTheServer() throws Exception {
        run("credential add srv-cred Linux username=admin password=secret");
        serverOutput = scriptDevice(dir, "srv", "Linux Script Server",
                "\"field=Memory Total:2\" \"field=Memory Used:2\" \"field=Memory Cached:2\" \"field=File Systems:3\"", "");
        Files.writeString(serverOutput, String.format(SERVER, "127.0.0.1", "\"Memory Cached\": 512, \"Linux Script Disk\": [{\"IP Address\":"
                + " \"127.0.0.41\", \"DNS Name\": \"sda\", \"Unique Name\": \"sda\", \"Capacity\": 500}], "));
        String out = run("script-discover 127.0.0.1 srv-cred \"Linux Script Server\"");
        // From here on the server is addressed as localhost.
        assertTrue(out.contains("deviceName: localhost\n"), out);
    }

    /** Runs one runner command and returns the one JSON value it printed (a second answer appended fails). */
    private static Object snap(String line) {
        // Only the last line is parsed, because the runner first echoes the command.
        String[] lines = run(line).split("\n");
        JSONTokener json = new JSONTokener(lines[lines.length - 1]);
        Object value = json.nextValue();
        assertFalse(json.more(), lines[lines.length - 1]);
        return value;
    }

    private static int errorCode(Object answer) {
        // The cast means that a successful array answer throws and fails the test, so no success
        // can be mistaken for an error.
        return ((JSONObject) answer).getJSONObject("error").getInt("code");
    }

    private static List<String> names(JSONArray items, String key) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            names.add(items.getJSONObject(i).getString(key));
        }
        return names;
    }

    /** Runs first: the custom file names the child package "Linux Script Disk", which does not exist yet. */
    @Test
    @Order(1)
    void customFileNamingAMissingChildPackageAnswers21002UntilItExists() throws Exception {
        // The layout and widget 2 both answer 21002 while the Linux Script Disk package is
        // missing.
        assertEquals(21002, errorCode(snap("snap layout localhost")));
        assertEquals(21002, errorCode(snap("snap widget localhost 2")));
        // The disk package is created, and then localhost is rediscovered so that the layout can
        // show its three tabs.
        scriptDevice(dir, "srv-disk", "Linux Script Disk", "\"parent=Linux Script Server\" field=Capacity:2", "");
        assertTrue(run("script-rediscover localhost srv-cred").contains("rediscovered localhost"));
        JSONObject layout = (JSONObject) snap("snap layout localhost");
        assertEquals(List.of("tab-summary", "tab-storage", "tab-disks"), names(layout.getJSONArray("tabDefinitions"), "tabIdentifier"));
    }

    @Test
    @Order(2)
    void servesLayoutAndWidgetsFromTheCustomFile() {
        JSONObject layout = (JSONObject) snap("snap layout localhost");
        JSONObject disksTab = layout.getJSONArray("tabDefinitions").getJSONObject(2);
        // The tab-disks count is the one disk child at 127.0.0.41.
        assertEquals("1", disksTab.getString("countValue"));
        assertFalse(layout.getBoolean("isChildTabsAvailable"));

        JSONArray details = (JSONArray) snap("snap widget localhost 2");
        assertEquals(List.of("Device Name", "IP Address", "Device Type", "OS Version", "Memory Total", "Memory Used", "Memory Available"),
                names(details, "displayName"));
        // Memory Used shows as 75 %, which is 3072 of 4096. The 1536 MB for Memory Available
        // equals 4096 - 3072 + 512 cached.
        assertEquals(List.of("localhost", "127.0.0.1", "Linux Script Server", "Debian 12", "4096 MB", "75 %", "1536 MB"), names(details, "value"));

        JSONObject fileSystems = (JSONObject) snap("snap widget localhost 5");
        // Row 1 is /home, where 150 of 200 GB gives 75 % usage. Row keys are the lower-cased
        // column names.
        assertEquals(Map.of("mount", "/home", "size", "200 GB", "used", "150 GB", "usage", "75 %"),
                fileSystems.getJSONArray("rowData").getJSONObject(1).toMap());
        assertEquals(List.of("Mount", "Size", "Used", "Usage"), fileSystems.getJSONObject("gridData").getJSONArray("colNamesList").toList());

        JSONObject disks = (JSONObject) snap("snap widget localhost 6");
        // Widget 6 lists the disk child by its address.
        assertEquals("127.0.0.41", disks.getJSONArray("rowData").getJSONObject(0).getString("snap_deviceName"));
    }

    @Test
    void generatesTabsAndWidgetsForAPackageWithoutFile() throws Exception {
        // Snap Appliance has no custom file, so its tabs are generated: one per package, such as
        // snap_appliance_tab and snap_module_tab.
        Path box = scriptDevice(dir, "box", "Snap Appliance", "field=Firmware:1 field=Ports:3", "");
        scriptDevice(dir, "box-module", "Snap Module", "\"parent=Snap Appliance\" field=Slot:2", "");
        Files.writeString(box, "{\"IP Address\": \"127.0.0.51\", \"DNS Name\": \"box\", \"Unique Name\": \"box\", \"Firmware\": \"2.1\","
                + " \"Ports\": [{\"Port\": \"eth0\", \"Speed\": \"1000\"}, {\"Port\": \"eth1\", \"Speed\": \"100\"}], \"Snap Module\":"
                + " [{\"IP Address\": \"127.0.0.52\", \"DNS Name\": \"m1\", \"Unique Name\": \"m1\", \"Slot\": 3}]}");
        assertTrue(run("script-discover 127.0.0.51 srv-cred \"Snap Appliance\"").contains("deviceName: 127.0.0.51\n"));

        JSONObject layout = (JSONObject) snap("snap layout 127.0.0.51");
        JSONArray tabs = layout.getJSONArray("tabDefinitions");
        assertEquals(List.of("snap_appliance_tab", "snap_module_tab"), names(tabs, "tabIdentifier"));
        assertEquals(List.of("tab-summary", "tab-monitors"), names(tabs.getJSONObject(0).getJSONArray("subTabs"), "tabIdentifier"));
        assertEquals("1", tabs.getJSONObject(1).getString("countValue"));
        JSONArray summary = layout.getJSONArray("layoutDefinitions").getJSONObject(0).getJSONArray("widgetData");
        // The four default widgets come first, followed by the generated scalar widget and the
        // widget for the Ports rows.
        assertEquals(List.of("device-summary", "recent-alarms", "custom-dials", "custom-fields", "snap_appliance_scalar", "snap_appliance_ports_tabular"),
                names(summary, "widgetIdentifierStr"));

        // Generated widgets are fetched by the widgetId the layout returned, at positions 4 and 5
        // of the summary.
        JSONArray scalar = (JSONArray) snap("snap widget 127.0.0.51 " + summary.getJSONObject(4).getLong("widgetId"));
        assertTrue(scalar.toList().contains(Map.of("displayName", "Firmware", "value", "2.1")), scalar.toString());
        JSONObject ports = (JSONObject) snap("snap widget 127.0.0.51 " + summary.getJSONObject(5).getLong("widgetId"));
        assertEquals(List.of(Map.of("port", "eth0", "speed", "1000"), Map.of("port", "eth1", "speed", "100")), ports.getJSONArray("rowData").toList());
        JSONObject moduleTab = layout.getJSONArray("layoutDefinitions").getJSONObject(1);
        assertEquals("snap_module_tab", moduleTab.getString("tabIdentifier"));
        // The module tab's first widget lists m1 by its address, 127.0.0.52.
        JSONObject modules = (JSONObject) snap("snap widget 127.0.0.51 " + moduleTab.getJSONArray("widgetData").getJSONObject(0).getLong("widgetId"));
        assertEquals("127.0.0.52", modules.getJSONArray("rowData").getJSONObject(0).getString("snap_deviceName"));
    }

    @Test
    void defaultWidgetsAnswerThroughTheHostHandlers() {
        // Three alarms on localhost with severities 3, 5 and 1. The widget is expected to list
        // only 1 and then 3.
        for (int severity : new int[] {3, 5, 1}) {
            Event event = new Event();
            event.setSource("localhost");
            event.setEntity("localhost_" + severity);
            event.setSeverity(severity);
            event.setText("severity " + severity);
            EventMgr.emgr.addEvent(event);
        }
        JSONArray alarms = (JSONArray) snap("snap widget localhost 3");
        assertEquals(List.of("severity 1", "severity 3"), names(alarms, "message"));
        // Widget 1 is the device summary, whose type is the package name.
        JSONObject summary = (JSONObject) snap("snap widget localhost 1");
        assertEquals("Linux Script Server", summary.getString("type"));
    }

    @Test
    void answersTheModuleErrors() throws Exception {
        // An unknown device and a plain Linux Server without a package both answer 5051.
        assertEquals(5051, errorCode(snap("snap layout 987654")));
        addDevice("plain-linux", "Linux Server");
        assertEquals(5051, errorCode(snap("snap widget plain-linux 1")));
        // An unknown widget id on a known device answers 21002.
        assertEquals(21002, errorCode(snap("snap widget localhost 99")));
        // A formula over a field the device never reported fails the whole key-value widget.
        Files.writeString(serverOutput, String.format(SERVER, "127.0.0.2", ""));
        assertTrue(run("script-discover 127.0.0.2 srv-cred \"Linux Script Server\"").contains("deviceName: 127.0.0.2\n"));
        assertEquals(21001, errorCode(snap("snap widget 127.0.0.2 2")));
    }

    @Test
    void writeActionsAreHiddenFromUsersWithoutWritePermission() {
        // The permission property and the thread-local user 42 together make the request
        // read-only. Both are cleared in finally, so the layout after the block shows the edit
        // action again.
        System.setProperty("conf.user.permissions", "monitoringRead");
        Properties readOnlyUser = new Properties();
        readOnlyUser.setProperty("USERID", "42");
        APIThreadLocal.set(readOnlyUser);
        try {
            JSONObject customFields = ((JSONObject) snap("snap layout localhost")).getJSONArray("layoutDefinitions").getJSONObject(0)
                    .getJSONArray("widgetData").getJSONObject(3);
            assertEquals("custom-fields", customFields.getString("widgetIdentifierStr"));
            // Index 3 of the first layout's widgets is custom-fields, following device-summary,
            // recent-alarms and custom-dials.
            assertEquals(0, customFields.getJSONArray("actions").length());
        } finally {
            APIThreadLocal.set(null);
            System.clearProperty("conf.user.permissions");
        }
        JSONObject customFields = ((JSONObject) snap("snap layout localhost")).getJSONArray("layoutDefinitions").getJSONObject(0)
                .getJSONArray("widgetData").getJSONObject(3);
        assertEquals("Inventory.Device.EditFields", customFields.getJSONArray("actions").getJSONObject(0).getString("routeName"));
    }
}

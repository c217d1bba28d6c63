package com.me.itom.ndm.conf.snap.api.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.opmanager.server.HostRunner;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.eventdb.Event;
import com.adventnet.nms.eventdb.EventMgr;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.itom.ndm.conf.openfw.OpenFWUtil;
import com.me.itom.ndm.conf.openfw.response.discovery.model.DiscoveryEntity;
import com.me.itom.ndm.conf.openfw.response.discovery.model.ScalarData;
import com.me.itom.ndm.conf.openfw.response.discovery.model.TabularData;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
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
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * The snapshot page's two calls as the host makes them ("snap layout" / "snap widget"), for script
 * device packages: "Linux Script Server" has the custom file custom/linux-script-server.xml,
 * "Snap Appliance" uses default-snap-config.xml with generated tabs.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SnapConfigAPIHandlerTest {

    private static final HostRunner RUNNER = new HostRunner();
    private static long serverMoId;

    @BeforeAll
    static void startHost() throws Exception {
        HostRunner.startHost();
        addPackage("Linux Script Server", null, "Memory Total:2", "Memory Used:2", "Memory Cached:2", "File Systems:3");
        serverMoId = addDevice("srv1", "Linux Script Server", null, Map.of("OS Version", "Debian 12", "Memory Total", "4096",
                "Memory Used", "3072", "Memory Cached", "512", "File Systems", new TabularData("File Systems", List.of("Mount", "Size", "Used"),
                        List.of(List.of("/", "40", "10"), List.of("/home", "200", "150")))));
    }

    /** Runs one runner command and returns the one JSON value it printed (a second answer appended fails). */
    private static Object run(String line) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        RUNNER.execute(line, new PrintStream(bytes, true, StandardCharsets.UTF_8));
        String[] lines = bytes.toString(StandardCharsets.UTF_8).split("\n");
        JSONTokener json = new JSONTokener(lines[lines.length - 1]);
        Object value = json.nextValue();
        assertFalse(json.more(), lines[lines.length - 1]);
        return value;
    }

    private static int errorCode(Object answer) {
        return ((JSONObject) answer).getJSONObject("error").getInt("code");
    }

    /** A script device package made as the host's new device template step makes it. */
    private static void addPackage(String type, String parent, String... fields) throws Exception {
        OpenFWUtil util = OpenFWUtil.getInstance();
        MockHttpServletRequest script = new MockHttpServletRequest();
        script.setParameter("scriptName", type + " discovery");
        script.setParameter("commandLine", "sh discover.sh");
        script.setParameter("scriptBody", "echo {}");
        script.setParameter("timeout", "10");
        Long scriptId = util.addScript(script, 1);
        WritableDataObject devTypeDO = new WritableDataObject();
        Row packageRow = new Row("DevicePackage");
        packageRow.set("DEVICETYPE", type);
        packageRow.set("CATEGORY", "Server");
        devTypeDO.addRow(packageRow);
        DataAccess.add(devTypeDO);
        Long typeId = (Long) packageRow.get("DEVICETYPEID");
        util.processScriptDevicePackageEntries(scriptId, parent == null ? null : util.getScriptDevicePackageID(parent), typeId, devTypeDO);
        DataAccess.update(devTypeDO);
        util.updateDevicePackageCacheData(typeId, devTypeDO);
        JSONArray columns = new JSONArray();
        for (String field : fields) {
            String[] nameAndType = field.split(":");
            columns.put(new JSONObject().put("name", nameAndType[0]).put("type", Integer.parseInt(nameAndType[1])));
        }
        util.performCategoryColumnAllocation(typeId, "Server", columns);
    }

    /** A device of the topology with the values its discovery script reported. */
    private static long addDevice(String name, String type, Long parentMoId, Map<String, Object> values) throws Exception {
        OpManagerObject mo = new OpManagerObject();
        Properties props = new Properties();
        props.setProperty("name", name);
        props.setProperty("displayName", name);
        props.setProperty("type", type);
        props.setProperty("category", "Server");
        props.setProperty("classname", "Node");
        props.setProperty("ipAddress", "127.0.0.1");
        mo.setProperties(props);
        assertTrue(((TopoAPI) NmsUtil.getAPI("TopoAPI")).addObject(mo));
        DiscoveryEntity entity = new DiscoveryEntity(type);
        entity.setMoid(mo.getMoID());
        entity.setParentMoid(parentMoId);
        values.forEach((key, value) -> {
            if (value instanceof TabularData) {
                entity.addTabularData((TabularData) value);
            } else {
                entity.addScalarData(new ScalarData(key, value));
            }
        });
        OpenFWUtil.getInstance().persistDiscoveredEntityData(entity);
        return mo.getMoID();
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
        assertEquals(21002, errorCode(run("snap layout srv1")));
        assertEquals(21002, errorCode(run("snap widget srv1 2")));
        addPackage("Linux Script Disk", "Linux Script Server", "Capacity:2");
        addDevice("srv1-sda", "Linux Script Disk", serverMoId, Map.of("Capacity", "500"));
        JSONObject layout = (JSONObject) run("snap layout srv1");
        assertEquals(List.of("tab-summary", "tab-storage", "tab-disks"), names(layout.getJSONArray("tabDefinitions"), "tabIdentifier"));
    }

    @Test
    @Order(2)
    void servesLayoutAndWidgetsFromTheCustomFile() {
        JSONObject layout = (JSONObject) run("snap layout srv1");
        JSONObject disksTab = layout.getJSONArray("tabDefinitions").getJSONObject(2);
        assertEquals("1", disksTab.getString("countValue"));
        assertFalse(layout.getBoolean("isChildTabsAvailable"));

        JSONArray details = (JSONArray) run("snap widget srv1 2");
        assertEquals(List.of("Device Name", "IP Address", "Device Type", "OS Version", "Memory Total", "Memory Used", "Memory Available"),
                names(details, "displayName"));
        assertEquals(List.of("srv1", "127.0.0.1", "Linux Script Server", "Debian 12", "4096 MB", "75 %", "1536 MB"), names(details, "value"));

        JSONObject fileSystems = (JSONObject) run("snap widget srv1 5");
        assertEquals(Map.of("mount", "/home", "size", "200 GB", "used", "150 GB", "usage", "75 %"),
                fileSystems.getJSONArray("rowData").getJSONObject(1).toMap());
        assertEquals(List.of("Mount", "Size", "Used", "Usage"), fileSystems.getJSONObject("gridData").getJSONArray("colNamesList").toList());

        JSONObject disks = (JSONObject) run("snap widget srv1 6");
        assertEquals("srv1-sda", disks.getJSONArray("rowData").getJSONObject(0).getString("snap_deviceName"));
    }

    @Test
    void generatesTabsAndWidgetsForAPackageWithoutFile() throws Exception {
        addPackage("Snap Appliance", null, "Firmware:1", "Ports:3");
        addPackage("Snap Module", "Snap Appliance", "Slot:2");
        long box = addDevice("box1", "Snap Appliance", null, Map.of("Firmware", "2.1", "Ports", new TabularData("Ports",
                List.of("Port", "Speed"), List.of(List.of("eth0", "1000"), List.of("eth1", "100")))));
        addDevice("box1-m1", "Snap Module", box, Map.of("Slot", "3"));

        JSONObject layout = (JSONObject) run("snap layout box1");
        JSONArray tabs = layout.getJSONArray("tabDefinitions");
        assertEquals(List.of("snap_appliance_tab", "snap_module_tab"), names(tabs, "tabIdentifier"));
        assertEquals(List.of("tab-summary", "tab-monitors"), names(tabs.getJSONObject(0).getJSONArray("subTabs"), "tabIdentifier"));
        assertEquals("1", tabs.getJSONObject(1).getString("countValue"));
        JSONArray summary = layout.getJSONArray("layoutDefinitions").getJSONObject(0).getJSONArray("widgetData");
        assertEquals(List.of("device-summary", "recent-alarms", "custom-dials", "custom-fields", "snap_appliance_scalar", "snap_appliance_ports_tabular"),
                names(summary, "widgetIdentifierStr"));

        JSONArray scalar = (JSONArray) run("snap widget box1 " + summary.getJSONObject(4).getLong("widgetId"));
        assertTrue(scalar.toList().contains(Map.of("displayName", "Firmware", "value", "2.1")), scalar.toString());
        JSONObject ports = (JSONObject) run("snap widget box1 " + summary.getJSONObject(5).getLong("widgetId"));
        assertEquals(List.of(Map.of("port", "eth0", "speed", "1000"), Map.of("port", "eth1", "speed", "100")), ports.getJSONArray("rowData").toList());
        JSONObject moduleTab = layout.getJSONArray("layoutDefinitions").getJSONObject(1);
        assertEquals("snap_module_tab", moduleTab.getString("tabIdentifier"));
        JSONObject modules = (JSONObject) run("snap widget box1 " + moduleTab.getJSONArray("widgetData").getJSONObject(0).getLong("widgetId"));
        assertEquals("box1-m1", modules.getJSONArray("rowData").getJSONObject(0).getString("snap_deviceName"));
    }

    @Test
    void defaultWidgetsAnswerThroughTheHostHandlers() {
        for (int severity : new int[] {3, 5, 1}) {
            Event event = new Event();
            event.setSource("srv1");
            event.setEntity("srv1_" + severity);
            event.setSeverity(severity);
            event.setText("severity " + severity);
            EventMgr.emgr.addEvent(event);
        }
        JSONArray alarms = (JSONArray) run("snap widget srv1 3");
        assertEquals(List.of("severity 1", "severity 3"), names(alarms, "message"));
        JSONObject summary = (JSONObject) run("snap widget srv1 1");
        assertEquals("Linux Script Server", summary.getString("type"));
    }

    @Test
    void answersTheModuleErrors() throws Exception {
        assertEquals(5051, errorCode(run("snap layout 987654")));
        OpManagerObject hostDevice = new OpManagerObject();
        Properties props = new Properties();
        props.setProperty("name", "plain-linux");
        props.setProperty("type", "Linux Server");
        props.setProperty("category", "Server");
        hostDevice.setProperties(props);
        ((TopoAPI) NmsUtil.getAPI("TopoAPI")).addObject(hostDevice);
        assertEquals(5051, errorCode(run("snap widget plain-linux 1")));
        assertEquals(21002, errorCode(run("snap widget srv1 99")));
        // A formula over a field the device never reported fails the whole key-value widget.
        addDevice("srv2", "Linux Script Server", null, Map.of("Memory Total", "2048", "Memory Used", "1024"));
        assertEquals(21001, errorCode(run("snap widget srv2 2")));
    }

    @Test
    void writeActionsAreHiddenFromUsersWithoutWritePermission() {
        System.setProperty("conf.user.permissions", "monitoringRead");
        Properties readOnlyUser = new Properties();
        readOnlyUser.setProperty("USERID", "42");
        APIThreadLocal.set(readOnlyUser);
        try {
            JSONObject customFields = ((JSONObject) run("snap layout srv1")).getJSONArray("layoutDefinitions").getJSONObject(0)
                    .getJSONArray("widgetData").getJSONObject(3);
            assertEquals("custom-fields", customFields.getString("widgetIdentifierStr"));
            assertEquals(0, customFields.getJSONArray("actions").length());
        } finally {
            APIThreadLocal.set(null);
            System.clearProperty("conf.user.permissions");
        }
        JSONObject customFields = ((JSONObject) run("snap layout srv1")).getJSONArray("layoutDefinitions").getJSONObject(0)
                .getJSONArray("widgetData").getJSONObject(3);
        assertEquals("Inventory.Device.EditFields", customFields.getJSONArray("actions").getJSONObject(0).getString("routeName"));
    }
}

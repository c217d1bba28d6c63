/* Stand-in for the host's CelonaAPIUtil: cached collection values of private-cellular devices and their table widgets. */
package com.adventnet.me.opmanager.wireless.api;

import com.adventnet.db.api.RelationalAPI;
import com.manageengine.opmanager.server.restapi.fw.RestAPIV2Util;
import com.me.itom.ndm.conf.config.DeviceTemplateConfig;
import com.me.itom.ndm.conf.openfw.OpenFWUtil;
import com.me.itom.ndm.conf.server.ConfDCResponse;
import com.me.itom.ndm.conf.server.ConfDiscoveryProviderFactory;
import com.me.itom.ndm.conf.snap.model.ColumnDefinition;
import com.me.itom.ndm.conf.snap.model.Field;
import com.me.itom.ndm.conf.snap.model.WidgetDefinition;
import com.me.itom.ndm.conf.snap.util.SnapConfigUtil;
import com.me.itom.ndm.conf.xmlparser.ConfTemplateProvider;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CelonaAPIUtil {

    private static final Logger LOG = Logger.getLogger(CelonaAPIUtil.class.getName());
    private static final CelonaAPIUtil INSTANCE = new CelonaAPIUtil();

    /** Collected values per device IP address, filled by the collector or the runner. */
    private final Map<String, Map<String, String>> dataCollectionCache = new ConcurrentHashMap<>();

    private CelonaAPIUtil() {
    }

    public static CelonaAPIUtil getInstance() {
        return INSTANCE;
    }

    /**
     * The values cached for this address (empty when none).
     */
    public Map getDatacollectionCacheProps(String ip) {
        Map<String, String> props = dataCollectionCache.get(ip);
        return props != null ? new HashMap<>(props) : new HashMap<>();
    }

    /**
     * Merges these values into the cache of this address.
     */
    public void putDatacollectionCacheProps(String ip, Map<String, String> props) {
        dataCollectionCache.computeIfAbsent(ip, k -> new ConcurrentHashMap<>()).putAll(props);
    }

    /**
     * {gridData, rowData}: one row per site the orchestrator's API lists (its "sites" on-demand
     * request, made with the device's REST API credential); empty when the request fails.
     */
    public Map getCelonaSites(String deviceName, WidgetDefinition widgetDef) throws Exception {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, String> site : onDemandRows(deviceName, "sites")) {
            rows.add(toRow(site, widgetDef));
        }
        return table(widgetDef, rows);
    }

    public Map getCelonaEdgeDevices(String deviceName, WidgetDefinition widgetDef) throws SQLException {
        return getChildTable(deviceName, widgetDef, "edge");
    }

    public Map getCelonaAccessPoints(String deviceName, WidgetDefinition widgetDef) throws SQLException {
        return getChildTable(deviceName, widgetDef, "access point");
    }

    /**
     * {gridData, rowData}: one row per radio of the access points below the device (the rows of
     * their stored "radios" table), each also carrying its access point's values.
     */
    public Map getCelonaRadios(String deviceName, WidgetDefinition widgetDef) throws SQLException {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, String> accessPoint : children(deviceName, widgetDef, "access point")) {
            String radios = accessPoint.get("radios");
            if (radios == null || !radios.trim().startsWith("{")) {
                continue;
            }
            JSONObject table = new JSONObject(radios);
            JSONArray columns = table.optJSONArray("columns");
            JSONArray data = table.optJSONArray("data");
            for (int i = 0; columns != null && data != null && i < data.length(); i++) {
                Map<String, String> radio = new LinkedHashMap<>(accessPoint);
                JSONArray cells = data.getJSONArray(i);
                for (int j = 0; j < columns.length() && j < cells.length(); j++) {
                    radio.put(columns.getString(j), String.valueOf(cells.get(j)));
                }
                rows.add(toRow(radio, widgetDef));
            }
        }
        return table(widgetDef, rows);
    }

    /**
     * {gridData, rowData}: one row per descendant of the device (ParentChildMapper, any depth)
     * whose type is the widget's child device type or, when it names none, contains typeWord.
     */
    private Map getChildTable(String deviceName, WidgetDefinition widgetDef, String typeWord) throws SQLException {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, String> child : children(deviceName, widgetDef, typeWord)) {
            rows.add(toRow(child, widgetDef));
        }
        return table(widgetDef, rows);
    }

    private Map table(WidgetDefinition widgetDef, List<Map<String, Object>> rows) {
        Map table = new HashMap();
        table.put("gridData", SnapConfigUtil.getInstance().getWidgetGridData(widgetDef));
        table.put("rowData", rows);
        return table;
    }

    /**
     * The descendants of the device of the given kind (see getChildTable), each as its
     * ManagedObject columns over its PROPERTIES, its stored inventory fields and the values
     * cached for its IP address.
     */
    private List<Map<String, String>> children(String deviceName, WidgetDefinition widgetDef, String typeWord) throws SQLException {
        String childType = widgetDef.getWidgetConfig().getChildDeviceType();
        List<Map<String, String>> children = new ArrayList<>();
        try (Connection con = RelationalAPI.getInstance().getConnection()) {
            Long moId = findMoId(con, deviceName);
            if (moId != null) {
                for (Map<String, String> child : descendants(con, moId)) {
                    String type = child.getOrDefault("type", "");
                    boolean matches = childType != null && !childType.isEmpty() ? childType.equalsIgnoreCase(type)
                            : type.toLowerCase(Locale.ROOT).contains(typeWord);
                    if (matches) {
                        Map<String, String> values = new LinkedHashMap<>();
                        if (child.get("ipAddress") != null) {
                            values.putAll(getDatacollectionCacheProps(child.get("ipAddress")));
                        }
                        values.putAll(inventoryFields(Long.parseLong(child.get("moid"))));
                        values.putAll(child);
                        children.add(values);
                    }
                }
            }
        }
        return children;
    }

    /** The inventory field values the module stored for the device (name to value). */
    private Map<String, String> inventoryFields(long moId) {
        try {
            return OpenFWUtil.getInstance().getAllScalarDataForDevice(moId);
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Could not read the inventory fields of MOID " + moId, e);
            return Collections.emptyMap();
        }
    }

    /** The rows the device's on-demand request of this key answers, through the module's discovery provider. */
    @SuppressWarnings("unchecked")
    private List<Map<String, String>> onDemandRows(String deviceName, String key) throws Exception {
        List<Map<String, String>> rows = new ArrayList<>();
        String deviceType = null;
        try (Connection con = RelationalAPI.getInstance().getConnection();
                PreparedStatement ps = con.prepareStatement("SELECT MOID, TYPE FROM ManagedObject WHERE NAME = ?")) {
            ps.setString(1, deviceName);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    deviceType = rs.getString("TYPE");
                }
            }
        }
        Properties credentialDetails = RestAPIV2Util.getCredentialsForDevice(deviceName);
        if (deviceType == null || credentialDetails.isEmpty()) {
            return rows;
        }
        DeviceTemplateConfig template = ConfTemplateProvider.getInstance().getTemplateXML(deviceType);
        Properties moProps = new Properties();
        moProps.setProperty("moname", deviceName);
        Hashtable<String, Object> config = new Hashtable<>();
        config.put("deviceType", deviceType);
        config.put("credentialDetails", credentialDetails);
        config.put("MOProps", moProps);
        config.put("onDemandApiRequestKeys", new ArrayList<>(List.of(key)));
        HashMap<?, ?> result = ConfDiscoveryProviderFactory.create(template).doOnDemandApiRequest(config);
        Object xml = result.get("xmlResponse");
        Object dcs = xml == null ? null : new ConfDCResponse(xml.toString(), null).getResponseMap().get("dc");
        if (dcs != null) {
            rows.addAll((List<Map<String, String>>) dcs);
        }
        return rows;
    }

    /** The widget's columns of one row: each field's value "{key}" (or its column id) looked up in the values, ignoring case. */
    private Map<String, Object> toRow(Map<String, String> values, WidgetDefinition widgetDef) {
        Map<String, String> source = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        source.putAll(values);
        Map<String, String> keysByColumn = new LinkedHashMap<>();
        for (ColumnDefinition column : widgetDef.getColumnConfig()) {
            keysByColumn.put(column.getColumnId(), column.getColumnId());
        }
        for (Field field : widgetDef.getWidgetConfig().getApplicableFields()) {
            String value = field.getValue();
            String key = value != null && value.startsWith("{") && value.endsWith("}") ? value.substring(1, value.length() - 1) : field.getColumnId();
            keysByColumn.put(field.getColumnId(), key);
        }
        Map<String, Object> row = new LinkedHashMap<>();
        keysByColumn.forEach((columnId, key) -> {
            if (source.get(key) != null) {
                row.put(columnId, source.get(key));
            }
        });
        return row;
    }

    private Long findMoId(Connection con, String name) throws SQLException {
        try (PreparedStatement ps = con.prepareStatement("SELECT MOID FROM ManagedObject WHERE NAME = ?")) {
            ps.setString(1, name);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getLong(1) : null;
            }
        }
    }

    /**
     * The ManagedObject rows below moId, breadth first, as column values keyed by field name.
     */
    private List<Map<String, String>> descendants(Connection con, long moId) throws SQLException {
        List<Map<String, String>> children = new ArrayList<>();
        Set<Long> seen = new HashSet<>(Collections.singleton(moId));
        Deque<Long> queue = new ArrayDeque<>(Collections.singleton(moId));
        String sql = "SELECT M.MOID, M.NAME, M.DISPLAYNAME, M.TYPE, M.CATEGORY, M.IPADDRESS, M.DNSNAME, M.STATUS, M.STATE, M.MANAGED, M.PROPERTIES"
                + " FROM ParentChildMapper P JOIN ManagedObject M ON M.MOID = P.CHILD_ID WHERE P.PARENT_ID = ? ORDER BY M.NAME";
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            while (!queue.isEmpty()) {
                ps.setLong(1, queue.poll());
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        long childId = rs.getLong("MOID");
                        if (!seen.add(childId)) {
                            continue;
                        }
                        queue.add(childId);
                        Map<String, String> child = new LinkedHashMap<>();
                        String properties = rs.getString("PROPERTIES");
                        if (properties != null && properties.trim().startsWith("{")) {
                            JSONObject json = new JSONObject(properties);
                            for (String key : json.keySet()) {
                                child.put(key, String.valueOf(json.get(key)));
                            }
                        }
                        child.put("moid", String.valueOf(childId));
                        putIfSet(child, "name", rs.getString("NAME"));
                        putIfSet(child, "displayName", rs.getString("DISPLAYNAME"));
                        putIfSet(child, "type", rs.getString("TYPE"));
                        putIfSet(child, "category", rs.getString("CATEGORY"));
                        putIfSet(child, "ipAddress", rs.getString("IPADDRESS"));
                        putIfSet(child, "dnsName", rs.getString("DNSNAME"));
                        putIfSet(child, "status", rs.getString("STATUS"));
                        putIfSet(child, "state", rs.getString("STATE"));
                        putIfSet(child, "managed", rs.getString("MANAGED"));
                        children.add(child);
                    }
                }
            }
        }
        return children;
    }

    private static void putIfSet(Map<String, String> map, String key, String value) {
        if (value != null) {
            map.put(key, value);
        }
    }
}

/* Stand-in for the host's CelonaAPIUtil: cached collection values of private-cellular devices and their table widgets. */
package com.adventnet.me.opmanager.wireless.api;

import com.adventnet.db.api.RelationalAPI;
import com.me.itom.ndm.conf.snap.model.ColumnDefinition;
import com.me.itom.ndm.conf.snap.model.Field;
import com.me.itom.ndm.conf.snap.model.WidgetDefinition;
import com.me.itom.ndm.conf.snap.util.SnapConfigUtil;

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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class CelonaAPIUtil {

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

    public Map getCelonaSites(String deviceName, WidgetDefinition widgetDef) throws SQLException {
        return getChildTable(deviceName, widgetDef, "site");
    }

    public Map getCelonaEdgeDevices(String deviceName, WidgetDefinition widgetDef) throws SQLException {
        return getChildTable(deviceName, widgetDef, "edge");
    }

    public Map getCelonaAccessPoints(String deviceName, WidgetDefinition widgetDef) throws SQLException {
        return getChildTable(deviceName, widgetDef, "access point");
    }

    public Map getCelonaRadios(String deviceName, WidgetDefinition widgetDef) throws SQLException {
        return getChildTable(deviceName, widgetDef, "radio");
    }

    /**
     * {gridData, rowData}: one row per descendant of the device (ParentChildMapper, any depth)
     * whose type is the widget's child device type or, when it names none, contains typeWord.
     * Each field's value "{key}" (or its column id) is looked up, ignoring case, in the child's
     * ManagedObject columns, its PROPERTIES and the values cached for its IP address.
     */
    private Map getChildTable(String deviceName, WidgetDefinition widgetDef, String typeWord) throws SQLException {
        String childType = widgetDef.getWidgetConfig().getChildDeviceType();
        List<Map<String, Object>> rows = new ArrayList<>();
        try (Connection con = RelationalAPI.getInstance().getConnection()) {
            Long moId = findMoId(con, deviceName);
            if (moId != null) {
                for (Map<String, String> child : descendants(con, moId)) {
                    String type = child.getOrDefault("type", "");
                    boolean matches = childType != null && !childType.isEmpty() ? childType.equalsIgnoreCase(type)
                            : type.toLowerCase(Locale.ROOT).contains(typeWord);
                    if (matches) {
                        rows.add(toRow(child, widgetDef));
                    }
                }
            }
        }
        Map table = new HashMap();
        table.put("gridData", SnapConfigUtil.getInstance().getWidgetGridData(widgetDef));
        table.put("rowData", rows);
        return table;
    }

    private Map<String, Object> toRow(Map<String, String> child, WidgetDefinition widgetDef) {
        Map<String, String> source = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        String ip = child.get("ipAddress");
        if (ip != null) {
            source.putAll(getDatacollectionCacheProps(ip));
        }
        source.putAll(child);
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

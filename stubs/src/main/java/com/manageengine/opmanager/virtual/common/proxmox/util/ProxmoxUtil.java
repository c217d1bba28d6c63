/* Stand-in for the host's ProxmoxUtil: helpers of Proxmox discovery, and what the host keeps of a Proxmox entity. */
package com.manageengine.opmanager.virtual.common.proxmox.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ProxmoxUtil {

    private static final Logger LOGGER = Logger.getLogger(ProxmoxUtil.class.getName());
    private static final ProxmoxUtil INSTANCE = new ProxmoxUtil();

    /** Virtual type -> {its entity table, that table's key column}. */
    private static final Map<String, String[]> TABLES = Map.of(
            "Proxmox-Node", new String[]{"VirtualHostInfo", "HOST_ID"},
            "Proxmox-VM", new String[]{"VirtualVMInfo", "VM_ID"},
            "Proxmox-Container", new String[]{"VirtualContainerInfo", "CONTAINER_ID"},
            "Proxmox-StoragePool", new String[]{"VirtualStoragePoolInfo", "SPOOL_ID"});

    private ProxmoxUtil() {
    }

    public static ProxmoxUtil getInstance() {
        return INSTANCE;
    }

    /**
     * A shared storage is one pool for the whole cluster ("shared:name"); a local one is per node
     * ("node:name").
     */
    public String getStoragePoolUniqueID(String name, String node, boolean shared) {
        return shared ? "shared:" + name : node + ":" + name;
    }

    /**
     * "Windows", "Linux" or "Solaris" from the guest agent's OS name (preferred) or the VM's
     * configured ostype code (l24 and l26 for Linux, codes starting with w such as win10
     * or w2k8 for Windows, solaris); null when neither tells.
     */
    public String getVMOsType(String ostype, String agentOStype) {
        String fromAgent = osFamily(agentOStype, false);
        return fromAgent != null ? fromAgent : osFamily(ostype, true);
    }

    private static String osFamily(String value, boolean configCode) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        String v = value.trim().toLowerCase(Locale.ROOT);
        if (v.contains("windows") || (configCode && v.startsWith("w"))) {
            return "Windows";
        }
        if (v.contains("linux") || (configCode && (v.equals("l24") || v.equals("l26")))) {
            return "Linux";
        }
        if (v.contains("solaris")) {
            return "Solaris";
        }
        return null;
    }

    /**
     * A row meant to become a new monitored device whose managed object does not exist (no MOID,
     * or no object of its name) is set back to unmonitored with discStatus 1.
     */
    public void checkAndRevertIfAddMOFailed(List<HashMap<String, String>> responseRows) {
        TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        for (HashMap<String, String> row : responseRows) {
            if (!"true".equals(row.get("isNewlyAddedMO")) || !"true".equals(row.get("isMonitored"))) {
                continue;
            }
            String moName = row.get("MONAME") != null ? row.get("MONAME") : row.get("name");
            boolean added = row.get("MOID") != null && !row.get("MOID").isEmpty() && moName != null && topoAPI.getByName(moName) != null;
            if (!added) {
                row.put("isMonitored", "false");
                row.put("discStatus", "1");
                row.remove("MOID");
                row.remove("MONAME");
            }
        }
    }

    /**
     * What the host keeps of the virtual entity whose managed object is named agent (not removed):
     * ENTITY_ID, PARENT_MOID, ENTITY_TYPE, the columns of its row in its own table (UNIQUE_ID,
     * VM_NAME, HOST_ID, ...) and HOST_NAME of the node it is on; empty when there is none.
     */
    public Map getDatacollectionCacheProps(String agent) {
        Map<String, String> props = new HashMap<>();
        try (Connection con = RelationalAPI.getInstance().getConnection()) {
            try (PreparedStatement ps = con.prepareStatement("SELECT P.ENTITY_ID, P.PARENT_MOID, P.ENTITY_TYPE FROM ManagedObject M"
                    + " JOIN VirtualEntityToMOMapping E ON E.ENTITY_MOID = M.MOID AND E.IS_REMOVED = FALSE"
                    + " JOIN VirtualEntityToParentMapping P ON P.ENTITY_ID = E.ENTITY_ID WHERE M.NAME = ? ORDER BY P.ENTITY_ID DESC")) {
                ps.setString(1, agent);
                putFirstRow(ps, props);
            }
            String[] table = TABLES.get(props.get("ENTITY_TYPE"));
            if (table != null) {
                try (PreparedStatement ps = con.prepareStatement("SELECT * FROM " + table[0] + " WHERE " + table[1] + " = ?")) {
                    ps.setLong(1, Long.parseLong(props.get("ENTITY_ID")));
                    putFirstRow(ps, props);
                }
            }
            if (props.get("HOST_ID") != null) {
                try (PreparedStatement ps = con.prepareStatement("SELECT HOST_NAME FROM VirtualHostInfo WHERE HOST_ID = ?")) {
                    ps.setLong(1, Long.parseLong(props.get("HOST_ID")));
                    putFirstRow(ps, props);
                }
            }
        } catch (SQLException e) {
            LOGGER.log(Level.SEVERE, "Reading the virtual entity of " + agent + " failed", e);
        }
        return props;
    }

    /** The first row's non-null values by column name. */
    private static void putFirstRow(PreparedStatement ps, Map<String, String> props) throws SQLException {
        try (ResultSet rs = ps.executeQuery()) {
            if (rs.next()) {
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    if (rs.getObject(i) != null) {
                        props.put(rs.getMetaData().getColumnLabel(i), rs.getString(i));
                    }
                }
            }
        }
    }
}

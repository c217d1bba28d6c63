/* Stand-in for the host's VirtualDBUtil: lookups and removals in the virtualization tables. */
package com.manageengine.opmanager.virtual.common.util;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class VirtualDBUtil {

    private static final Logger LOGGER = Logger.getLogger(VirtualDBUtil.class.getName());
    private static final VirtualDBUtil INSTANCE = new VirtualDBUtil();

    private VirtualDBUtil() {
    }

    public static VirtualDBUtil getInstance() {
        return INSTANCE;
    }

    /**
     * {NAME: the cluster's managed-object name (else its cluster name)} when a cluster of this
     * name was discovered before; empty otherwise.
     */
    public Map<String, String> checkIfClusterPresent(String clusterName) {
        return nameOf("SELECT COALESCE(M.NAME, C.CLUSTER_NAME) FROM VirtualClusterInfo C LEFT JOIN ManagedObject M ON M.MOID = C.MOID"
                + " WHERE C.CLUSTER_NAME = ?", clusterName);
    }

    /**
     * {NAME: the node's managed-object name (else its host name)} when a node of this name (and
     * this IP address, when given) was discovered before and is not marked removed; empty
     * otherwise.
     */
    public Map<String, String> checkIfHostPresent(String nodeName, String ipAddress) {
        String sql = "SELECT COALESCE(M.NAME, H.HOST_NAME) FROM VirtualHostInfo H"
                + " JOIN VirtualEntityToParentMapping P ON P.ENTITY_ID = H.HOST_ID AND P.IS_REMOVED = FALSE"
                + " LEFT JOIN VirtualEntityToMOMapping E ON E.ENTITY_ID = H.HOST_ID"
                + " LEFT JOIN ManagedObject M ON M.MOID = E.ENTITY_MOID"
                + " WHERE H.HOST_NAME = ?" + (ipAddress != null ? " AND H.HOST_IP = ?" : "");
        return ipAddress != null ? nameOf(sql, nodeName, ipAddress) : nameOf(sql, nodeName);
    }

    private Map<String, String> nameOf(String sql, String... params) {
        Map<String, String> result = new HashMap<>();
        Object name = VirtualUtil.firstValue(sql, (Object[]) params);
        if (name != null) {
            result.put("NAME", (String) name);
        }
        return result;
    }

    /**
     * The entity id of the removed virtual entity mapped to this managed object, or null.
     */
    public static Long isRemovedEntity(long moId) {
        Object entityId = VirtualUtil.firstValue("SELECT ENTITY_ID FROM VirtualEntityToMOMapping WHERE ENTITY_MOID = ? AND IS_REMOVED = TRUE", moId);
        return entityId != null ? ((Number) entityId).longValue() : null;
    }

    /**
     * Deletes the entity: its row in its own table (found through its type) and its mappings (to
     * its parent, its managed object and resource pools).
     */
    public void deleteEntity(Long entityId) {
        try (Connection con = RelationalAPI.getInstance().getConnection()) {
            String[] table = null;
            try (PreparedStatement ps = con.prepareStatement("SELECT ENTITY_TYPE FROM VirtualEntityToParentMapping WHERE ENTITY_ID = ?")) {
                ps.setLong(1, entityId);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        table = VirtualUtil.TABLE_BY_DEVICE_TYPE.get(VirtualUtil.DEVICE_TYPE_BY_VIRTUAL_TYPE.get(rs.getString(1)));
                    }
                }
            }
            if (table != null) {
                try (PreparedStatement ps = con.prepareStatement("DELETE FROM " + table[0] + " WHERE " + table[1] + " = ?")) {
                    ps.setLong(1, entityId);
                    ps.executeUpdate();
                }
            }
            for (String mapping : new String[]{"VirtualEntityToParentMapping", "VirtualEntityToMOMapping", "VirtualRPoolToVEntityMapping"}) {
                try (PreparedStatement ps = con.prepareStatement("DELETE FROM " + mapping + " WHERE ENTITY_ID = ?")) {
                    ps.setLong(1, entityId);
                    ps.executeUpdate();
                }
            }
        } catch (SQLException e) {
            LOGGER.log(Level.SEVERE, "Deleting virtual entity " + entityId + " failed", e);
        }
    }
}

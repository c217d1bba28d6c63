/* Stand-in for the host's VirtualUtil: what earlier virtualization discoveries stored, and address helpers. */
package com.manageengine.opmanager.virtual.common.util;

import com.adventnet.db.api.RelationalAPI;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class VirtualUtil {

    private static final Logger LOGGER = Logger.getLogger(VirtualUtil.class.getName());
    private static final VirtualUtil INSTANCE = new VirtualUtil();

    /** Virtual type -> template device type. */
    static final Map<String, String> DEVICE_TYPE_BY_VIRTUAL_TYPE = Map.of(
            "Proxmox-Cluster", "Proxmox Cluster",
            "Proxmox-Node", "Proxmox Node",
            "Proxmox-VM", "Proxmox Virtual Machine",
            "Proxmox-Container", "Proxmox Container",
            "Proxmox-StoragePool", "Proxmox Storage",
            "Proxmox-ResourcePool", "Proxmox Resource Pool");

    /** Template device type -> {entity table, its key column}. */
    static final Map<String, String[]> TABLE_BY_DEVICE_TYPE = Map.of(
            "Proxmox Cluster", new String[]{"VirtualClusterInfo", "CLUSTER_ID"},
            "Proxmox Node", new String[]{"VirtualHostInfo", "HOST_ID"},
            "Proxmox Virtual Machine", new String[]{"VirtualVMInfo", "VM_ID"},
            "Proxmox Container", new String[]{"VirtualContainerInfo", "CONTAINER_ID"},
            "Proxmox Storage", new String[]{"VirtualStoragePoolInfo", "SPOOL_ID"},
            "Proxmox Resource Pool", new String[]{"VirtualResourcePoolInfo", "RPOOL_ID"});

    private VirtualUtil() {
    }

    public static VirtualUtil getInstance() {
        return INSTANCE;
    }

    public static String getEUMDeviceTypeForVirtualType(String virtualType) {
        return DEVICE_TYPE_BY_VIRTUAL_TYPE.get(virtualType);
    }

    /**
     * unique id -> {ENTITY_ID Long, TO_DISCOVER Boolean, MONITORED_ENTITY Boolean,
     * DISCOVERY_SELECTION Integer} of the entities of this device type found under the parent
     * before (not removed). A cluster is found by its own managed object.
     */
    public Map<String, Map> getEntityDetailsForRedisc(String deviceType, Long parentMOID) {
        Map<String, Map> entities = new HashMap<>();
        String[] table = TABLE_BY_DEVICE_TYPE.get(deviceType);
        if (table == null) {
            return entities;
        }
        String sql = "VirtualClusterInfo".equals(table[0])
                ? "SELECT UNIQUE_ID, CLUSTER_ID, TRUE, TRUE, 1 FROM VirtualClusterInfo WHERE MOID = ?"
                : "SELECT T.UNIQUE_ID, T." + table[1] + ", M.TO_DISCOVER, M.MONITORED_ENTITY, M.DISCOVERY_SELECTION FROM " + table[0]
                        + " T JOIN VirtualEntityToParentMapping M ON M.ENTITY_ID = T." + table[1] + " WHERE M.PARENT_MOID = ? AND M.IS_REMOVED = FALSE";
        try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setLong(1, parentMOID);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Map<String, Object> details = new HashMap<>();
                    details.put("ENTITY_ID", rs.getLong(2));
                    details.put("TO_DISCOVER", rs.getBoolean(3));
                    details.put("MONITORED_ENTITY", rs.getBoolean(4));
                    details.put("DISCOVERY_SELECTION", rs.getInt(5));
                    entities.put(rs.getString(1), details);
                }
            }
        } catch (SQLException e) {
            LOGGER.log(Level.SEVERE, "Reading earlier entities of " + deviceType + " failed", e);
        }
        return entities;
    }

    /**
     * storage pool id -> (volume unique id -> volume id) for the pools under the parent.
     */
    public Map<Long, Map<String, Long>> getSPoolDetailsForRedisc(Long parentMOID) {
        return childIds("SELECT V.SPOOL_ID, V.UNIQUE_ID, V.VOL_ID FROM VirtualStorageVolumeInfo V"
                + " JOIN VirtualEntityToParentMapping M ON M.ENTITY_ID = V.SPOOL_ID WHERE M.PARENT_MOID = ?", parentMOID);
    }

    /**
     * node (host) id -> (disk unique id -> disk id) for the nodes under the parent.
     */
    public Map<Long, Map<String, Long>> getDiskDetailsForRedisc(Long parentMOID) {
        return childIds("SELECT D.HOST_ID, D.UNIQUE_ID, D.DISK_ID FROM VirtualStorageDiskInfo D"
                + " JOIN VirtualEntityToParentMapping M ON M.ENTITY_ID = D.HOST_ID WHERE M.PARENT_MOID = ?", parentMOID);
    }

    private Map<Long, Map<String, Long>> childIds(String sql, Long parentMOID) {
        Map<Long, Map<String, Long>> ids = new HashMap<>();
        try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setLong(1, parentMOID);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    ids.computeIfAbsent(rs.getLong(1), k -> new HashMap<>()).put(rs.getString(2), rs.getLong(3));
                }
            }
        } catch (SQLException e) {
            LOGGER.log(Level.SEVERE, "Reading earlier child entities failed", e);
        }
        return ids;
    }

    /**
     * The first entry that is an IP address other than a link-local one (a "/bits" suffix is
     * dropped); else, when resolve is true, the address of the device the host already knows by
     * this host name (resolution stays within the host's own records); else null.
     */
    public String getIPtoDiscover(List<String> ipList, String hostname, Boolean resolve) {
        for (String entry : ipList) {
            String ip = entry == null ? "" : entry.trim();
            if (ip.contains("/")) {
                ip = ip.substring(0, ip.indexOf('/'));
            }
            if (ip.matches("\\d{1,3}(\\.\\d{1,3}){3}") || (ip.contains(":") && ip.matches("[0-9a-fA-F:.]+"))) {
                try {
                    InetAddress address = InetAddress.getByName(ip);
                    if (!address.isLinkLocalAddress()) {
                        return address.getHostAddress();
                    }
                } catch (UnknownHostException e) {
                    LOGGER.log(Level.FINE, "Not an address: {0}", ip);
                }
            }
        }
        if (Boolean.TRUE.equals(resolve) && hostname != null && !hostname.trim().isEmpty()) {
            return (String) firstValue("SELECT IPADDRESS FROM ManagedObject WHERE (NAME = ? OR DNSNAME = ?) AND IPADDRESS IS NOT NULL ORDER BY MOID",
                    hostname.trim(), hostname.trim());
        }
        return null;
    }

    /**
     * The DNS name a managed object with this address already has, else the address itself.
     */
    public static String getDNSForDiscovery(String ip) {
        Object dnsName = firstValue("SELECT DNSNAME FROM ManagedObject WHERE IPADDRESS = ? AND DNSNAME IS NOT NULL", ip);
        return dnsName != null ? (String) dnsName : ip;
    }

    /**
     * The vendor of the device type named like the OS type; 1 (the default vendor) when none.
     */
    public static Long getVendorIDForOsType(String osType) {
        Object vendorId = firstValue("SELECT VENDORID FROM DevicePackage WHERE DEVICETYPE = ? AND VENDORID IS NOT NULL", osType);
        return vendorId != null ? ((Number) vendorId).longValue() : 1L;
    }

    /** The first column of the query's first row; null when there is none or the query fails (logged). */
    static Object firstValue(String sql, Object... params) {
        Map<String, Object> row = firstRow(sql, params);
        return row == null ? null : row.values().iterator().next();
    }

    private static Map<String, Object> firstRow(String sql, Object... params) {
        try {
            return RelationalAPI.getInstance().getFirstRow(sql, params);
        } catch (IllegalStateException e) {
            LOGGER.log(Level.SEVERE, "Virtual entity lookup failed", e);
            return null;
        }
    }

    /**
     * {isDeviceDiscovered "true"/"false"} plus, for a managed object with this address, name or
     * DNS name: moid, moName and virtualType (its "virtualType" property, empty for a plain device).
     */
    public static Map<String, String> checkDeviceExistInOPM(String ip, String dns) {
        Map<String, String> result = new HashMap<>();
        result.put("isDeviceDiscovered", "false");
        Map<String, Object> row = firstRow("SELECT MOID, NAME, PROPERTIES FROM ManagedObject WHERE IPADDRESS = ? OR NAME = ? OR DNSNAME = ? ORDER BY MOID",
                ip, dns, dns);
        if (row != null) {
            String properties = (String) row.get("PROPERTIES");
            result.put("isDeviceDiscovered", "true");
            result.put("moid", String.valueOf(row.get("MOID")));
            result.put("moName", (String) row.get("NAME"));
            result.put("virtualType", properties != null && properties.trim().startsWith("{")
                    ? new JSONObject(properties).optString("virtualType", "") : "");
        }
        return result;
    }
}

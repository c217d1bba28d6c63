/* Stand-in for the host's VirtualDiscoveryUtil: what a virtualization rediscovery no longer finds. */
package com.manageengine.opmanager.virtual.common.util;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Entity ids arrive as lists of decimal strings (the ids kept by the last discovery).
 */
public class VirtualDiscoveryUtil {

    private static final Logger LOGGER = Logger.getLogger(VirtualDiscoveryUtil.class.getName());
    private static final VirtualDiscoveryUtil INSTANCE = new VirtualDiscoveryUtil();

    /** parent MOID -> (virtual type -> entity summaries) of the latest discovery. */
    public static final Map discoveryCache = Collections.synchronizedMap(new HashMap<>());

    private VirtualDiscoveryUtil() {
    }

    public static VirtualDiscoveryUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Marks the entities of this type under the parent that are not in currentEntityIds as
     * removed, in the parent mapping and the managed-object mapping (the devices stay).
     */
    public void handleRemovedMOEntityForRedisc(Long parentMOID, List<String> currentEntityIds, String vendor, String entityType) {
        String notCurrent = notIn("ENTITY_ID", currentEntityIds);
        execute("UPDATE VirtualEntityToMOMapping SET IS_REMOVED = TRUE WHERE ENTITY_ID IN (SELECT ENTITY_ID FROM VirtualEntityToParentMapping"
                + " WHERE PARENT_MOID = ? AND ENTITY_TYPE = ?" + notCurrent + ")", parentMOID, entityType);
        execute("UPDATE VirtualEntityToParentMapping SET IS_REMOVED = TRUE WHERE PARENT_MOID = ? AND ENTITY_TYPE = ?" + notCurrent, parentMOID, entityType);
    }

    /**
     * Same as for devices: the missing entities (for example storage pools) are marked removed.
     */
    public void handleRemovedNonDevMOEntityForRedisc(Long parentMOID, List<String> currentEntityIds, String entityType) {
        handleRemovedMOEntityForRedisc(parentMOID, currentEntityIds, null, entityType);
    }

    /**
     * Entities without a managed object (resource pools): the missing ones are deleted with their
     * rows and mappings.
     */
    public void handleRemovedNonMOEntityForRedisc(Long parentMOID, List<String> currentEntityIds, String entityType) {
        String notCurrent = notIn("ENTITY_ID", currentEntityIds);
        String removed = "SELECT ENTITY_ID FROM VirtualEntityToParentMapping WHERE PARENT_MOID = ? AND ENTITY_TYPE = ?" + notCurrent;
        String[] table = VirtualUtil.TABLE_BY_DEVICE_TYPE.get(VirtualUtil.DEVICE_TYPE_BY_VIRTUAL_TYPE.get(entityType));
        if (table != null) {
            execute("DELETE FROM " + table[0] + " WHERE " + table[1] + " IN (" + removed + ")", parentMOID, entityType);
            if ("VirtualResourcePoolInfo".equals(table[0])) {
                execute("DELETE FROM VirtualRPoolToVEntityMapping WHERE RPOOL_ID IN (" + removed + ")", parentMOID, entityType);
            }
        }
        execute("DELETE FROM VirtualEntityToParentMapping WHERE PARENT_MOID = ? AND ENTITY_TYPE = ?" + notCurrent, parentMOID, entityType);
    }

    /**
     * Deletes the disks of these nodes that are not in currentDiskIds.
     */
    public void handleRemovedStorageDiskData(List<String> currentDiskIds, List<String> hostIds) {
        execute("DELETE FROM VirtualStorageDiskInfo WHERE " + in("HOST_ID", hostIds) + notIn("DISK_ID", currentDiskIds));
    }

    /**
     * Deletes the volumes of these storage pools that are not in currentVolumeIds.
     */
    public void handleRemovedStorageVolumeData(List<String> currentVolumeIds, List<String> storagePoolIds) {
        execute("DELETE FROM VirtualStorageVolumeInfo WHERE " + in("SPOOL_ID", storagePoolIds) + notIn("VOL_ID", currentVolumeIds));
    }

    /**
     * Deletes the memberships of these resource pools whose member is not in currentMemberIds.
     */
    public void handleRemovedResourcePoolData(List<String> currentMemberIds, List<String> resourcePoolIds) {
        execute("DELETE FROM VirtualRPoolToVEntityMapping WHERE " + in("RPOOL_ID", resourcePoolIds) + notIn("ENTITY_ID", currentMemberIds));
    }

    /**
     * "column IN (ids)" with the ids as numbers (FALSE for no ids).
     */
    private static String in(String column, List<String> ids) {
        String list = numbers(ids);
        return list.isEmpty() ? "FALSE" : column + " IN (" + list + ")";
    }

    private static String notIn(String column, List<String> ids) {
        String list = numbers(ids);
        return list.isEmpty() ? "" : " AND " + column + " NOT IN (" + list + ")";
    }

    private static String numbers(List<String> ids) {
        StringBuilder list = new StringBuilder();
        for (String id : ids) {
            if (id != null && id.trim().matches("-?\\d+")) {
                list.append(list.length() > 0 ? "," : "").append(Long.parseLong(id.trim()));
            }
        }
        return list.toString();
    }

    private static void execute(String sql, Object... params) {
        try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            ps.executeUpdate();
        } catch (SQLException e) {
            LOGGER.log(Level.SEVERE, "Virtual entity cleanup failed: " + sql, e);
        }
    }
}

/* Stand-in for the host's VirtualizationUtil: which virtual types are hypervisors, and device mappings. */
package com.manageengine.opmanager.virtual.util;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;

public class VirtualizationUtil {

    private static final Logger LOGGER = Logger.getLogger(VirtualizationUtil.class.getName());

    /** Virtual types of devices that host virtual machines. */
    public static final Collection<String> virtualServerVTypes = Collections.singletonList("Proxmox-Node");

    /**
     * True when the managed object is mapped to a (not removed) virtual entity.
     */
    public static boolean isDeviceMappedToAnyVirtualServer(long moId) {
        try (Connection con = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = con.prepareStatement("SELECT 1 FROM VirtualEntityToMOMapping WHERE ENTITY_MOID = ? AND IS_REMOVED = FALSE")) {
            ps.setLong(1, moId);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        } catch (SQLException e) {
            LOGGER.log(Level.SEVERE, "Virtual mapping lookup failed", e);
            return false;
        }
    }
}

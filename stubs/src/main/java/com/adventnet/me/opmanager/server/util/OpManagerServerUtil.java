/* Stand-in for the host's server utilities: the API registry, the cached system settings and the audit operation ids. */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.nms.util.NmsUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class OpManagerServerUtil {

    /** The SystemSettings table (PROPNAME to PROPVAL), read when this class is first used. */
    public static Properties systemSettingsProps = new Properties();

    /** Audit operation key to operation id. */
    public static Map<String, Integer> auditOperations = new HashMap<>();

    static {
        auditOperations.put("webclient.audit.adddevice", 1);
        auditOperations.put("webclient.audit.addnetwork", 2);
        auditOperations.put("webclient.openfw.script.execution.success", 3);
        auditOperations.put("webclient.openfw.script.execution.failure", 4);
        try (Connection con = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = con.prepareStatement("SELECT PROPNAME, PROPVAL FROM SystemSettings");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                if (rs.getString(2) != null) {
                    systemSettingsProps.setProperty(rs.getString(1), rs.getString(2));
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Could not read the system settings", e);
        }
    }

    private OpManagerServerUtil() {
    }

    /** Same registry as NmsUtil.getAPI. */
    public static Object getAPI(String name) {
        return NmsUtil.getAPI(name);
    }
}

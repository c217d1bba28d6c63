/* Stand-in for the host's DB helper: device details by IP address from the ManagedObject table. */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class OpManagerDBUtil {

    private static final OpManagerDBUtil INSTANCE = new OpManagerDBUtil();

    private OpManagerDBUtil() {
    }

    public static OpManagerDBUtil getInstance() {
        return INSTANCE;
    }

    /** IP address to {moid, moName, deviceType} for every managed object that has an IP address. */
    public Map<String, Map<String, String>> getIpVsDeviceDetails() {
        Map<String, Map<String, String>> result = new LinkedHashMap<>();
        try (Connection con = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = con.prepareStatement("SELECT MOID, NAME, TYPE, IPADDRESS FROM ManagedObject WHERE IPADDRESS IS NOT NULL ORDER BY MOID");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                Map<String, String> details = new HashMap<>();
                details.put("moid", String.valueOf(rs.getLong("MOID")));
                details.put("moName", rs.getString("NAME"));
                details.put("deviceType", rs.getString("TYPE"));
                result.put(rs.getString("IPADDRESS"), details);
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Could not read the device details", e);
        }
        return result;
    }
}

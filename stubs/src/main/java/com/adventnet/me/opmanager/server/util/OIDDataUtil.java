/* Stand-in for the host's OIDDataUtil: device-type data, here the icon each device type is shown with. */
package com.adventnet.me.opmanager.server.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;

import com.adventnet.db.api.RelationalAPI;

public class OIDDataUtil {

    private static final OIDDataUtil INSTANCE = new OIDDataUtil();

    public static OIDDataUtil getInstance() {
        return INSTANCE;
    }

    /** Device type to icon file name, for the device packages that name an icon (DevicePackage.ICON). */
    public Hashtable getDeviceTypeVsIconMap() {
        Hashtable<String, String> icons = new Hashtable<>();
        try (Connection con = RelationalAPI.getInstance().getConnection();
                PreparedStatement ps = con.prepareStatement("SELECT DEVICETYPE, ICON FROM DevicePackage WHERE ICON IS NOT NULL");
                ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                icons.put(rs.getString(1), rs.getString(2));
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Could not read device type icons", e);
        }
        return icons;
    }
}

/* Stand-in for the host's RESTAPIUtil: which REST API credential a device is monitored with (RESTAPICREDENTIALMAP). */
package com.manageengine.opmanager.server.restapi;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import com.adventnet.db.api.RelationalAPI;

public class RESTAPIUtil {

    private static final RESTAPIUtil INSTANCE = new RESTAPIUtil();

    public static RESTAPIUtil getInstance() {
        return INSTANCE;
    }

    /** Whether a REST API credential is associated with the device. */
    public boolean isRestAPIDevice(Long moId) {
        if (moId == null) {
            return false;
        }
        try (Connection con = RelationalAPI.getInstance().getConnection();
                PreparedStatement ps = con.prepareStatement("SELECT 1 FROM RESTAPICREDENTIALMAP WHERE MOID = ?")) {
            ps.setLong(1, moId);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Could not read the REST API credential of " + moId, e);
        }
    }

    /** Associates the REST API credential with the device, replacing any earlier one. */
    public void addRestAPIForDevice(long moId, long credentialId) {
        update("MERGE INTO RESTAPICREDENTIALMAP (MOID, CREDENTIALID) KEY (MOID) VALUES (?, ?)", moId, credentialId);
    }

    /** Removes the device's REST API credential association. */
    public void dissociateRestAPIForDevice(long moId) {
        update("DELETE FROM RESTAPICREDENTIALMAP WHERE MOID = ?", moId);
    }

    private void update(String sql, long... params) {
        try (Connection con = RelationalAPI.getInstance().getConnection();
                PreparedStatement ps = con.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setLong(i + 1, params[i]);
            }
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("Could not change the REST API credential of " + params[0], e);
        }
    }
}

/* Stand-in for the host's managed-object DB helper: allocates MOIDs and looks up MO names in the ManagedObject table. */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.nms.topodb.ManagedObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class MODBUtil {

    private static final MODBUtil INSTANCE = new MODBUtil();

    private MODBUtil() {
    }

    public static MODBUtil getInstance() {
        return INSTANCE;
    }

    /** A new MOID from the sequence UID_SEQ for the object about to be added; the object itself is not changed. */
    public Long addMODetails(ManagedObject mo) {
        try (Connection con = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = con.prepareStatement("SELECT NEXT VALUE FOR UID_SEQ");
             ResultSet rs = ps.executeQuery()) {
            rs.next();
            return rs.getLong(1);
        } catch (SQLException e) {
            throw new IllegalStateException("Could not allocate a MOID", e);
        }
    }

    /** The name of the managed object with this MOID, or null. */
    public String getMONameForId(Long moId) {
        if (moId == null) {
            return null;
        }
        try (Connection con = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = con.prepareStatement("SELECT NAME FROM ManagedObject WHERE MOID = ?")) {
            ps.setLong(1, moId);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Could not read the name of MOID " + moId, e);
        }
    }

    public String getMOName(Long moId) {
        return getMONameForId(moId);
    }
}

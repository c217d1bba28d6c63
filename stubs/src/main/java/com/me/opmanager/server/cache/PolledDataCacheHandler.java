/* Stand-in for the host's polled-data cache: looks up stored polled data by id. */
package com.me.opmanager.server.cache;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class PolledDataCacheHandler {

    private static final PolledDataCacheHandler INSTANCE = new PolledDataCacheHandler();

    private PolledDataCacheHandler() {
    }

    public static PolledDataCacheHandler getInstance() {
        return INSTANCE;
    }

    /** The polled data with this id in the POLLEDDATA table, or null. */
    public PolledDataCache getPolledData(Long pollId) {
        try (Connection con = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = con.prepareStatement("SELECT NAME FROM POLLEDDATA WHERE ID = ?")) {
            ps.setLong(1, pollId);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? new PolledDataCache(pollId, rs.getString(1)) : null;
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Could not read polled data " + pollId, e);
        }
    }
}

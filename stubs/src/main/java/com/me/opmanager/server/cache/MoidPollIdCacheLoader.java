/* Stand-in for the host's MOID to poll-id cache: the polled data stored for a managed object (agent = its name). */
package com.me.opmanager.server.cache;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.Set;

public class MoidPollIdCacheLoader {

    private static final MoidPollIdCacheLoader INSTANCE = new MoidPollIdCacheLoader();

    private MoidPollIdCacheLoader() {
    }

    public static MoidPollIdCacheLoader getInstance() {
        return INSTANCE;
    }

    /** Ids of the polled data whose agent is the name of the managed object with this MOID; empty when none. */
    public Set<Long> getPollIds(long moid) {
        Set<Long> ids = new LinkedHashSet<>();
        try (Connection con = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = con.prepareStatement(
                     "SELECT pd.ID FROM POLLEDDATA pd JOIN ManagedObject mo ON pd.AGENT = mo.NAME WHERE mo.MOID = ? ORDER BY pd.ID")) {
            ps.setLong(1, moid);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    ids.add(rs.getLong(1));
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Could not read the poll ids of MOID " + moid, e);
        }
        return ids;
    }
}

/* Stand-in for the host's GraphInfoDBUtil: writes monitor (graph) definitions. */
package com.adventnet.me.opmanager.server.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import com.adventnet.db.api.RelationalAPI;

public class GraphInfoDBUtil {

    private static final GraphInfoDBUtil INSTANCE = new GraphInfoDBUtil();

    public static GraphInfoDBUtil getInstance() {
        return INSTANCE;
    }

    /** Sets GraphDetails.POLLING_INTERVAL (seconds) of the given graphs. */
    public void updateScriptPollingIntervalForGraph(List<Long> graphIds, int pollingIntervalSeconds) {
        try (Connection con = RelationalAPI.getInstance().getConnection();
                PreparedStatement ps = con.prepareStatement("UPDATE GraphDetails SET POLLING_INTERVAL = ? WHERE GRAPHID = ?")) {
            for (Long graphId : graphIds) {
                ps.setInt(1, pollingIntervalSeconds);
                ps.setLong(2, graphId);
                ps.executeUpdate();
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Could not update the polling interval of graphs " + graphIds, e);
        }
    }
}

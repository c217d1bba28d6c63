/* Stand-in for the host's graph cache: reads and adds graph definitions in the GraphDetails table. */
package com.me.opmanager.server.cache;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class GraphDetailsCacheHandler {

    private static final GraphDetailsCacheHandler INSTANCE = new GraphDetailsCacheHandler();

    private GraphDetailsCacheHandler() {
    }

    public static GraphDetailsCacheHandler getInstance() {
        return INSTANCE;
    }

    /** The graph with this name, or null. */
    public GraphDetailsCache getGraphDetailsByName(String graphName) {
        return find("SELECT GRAPHID, GRAPHNAME FROM GraphDetails WHERE GRAPHNAME = ?", graphName);
    }

    /** The graph with this id, or null. */
    public GraphDetailsCache getGraphDetailsById(Long graphId) {
        return find("SELECT GRAPHID, GRAPHNAME FROM GraphDetails WHERE GRAPHID = ?", graphId);
    }

    /** Adds a graph the host knows (polling interval in seconds) and returns it; an existing graph of that name is returned as it is. */
    public GraphDetailsCache addGraphDetails(String graphName, int pollingInterval) {
        GraphDetailsCache existing = getGraphDetailsByName(graphName);
        if (existing != null) {
            return existing;
        }
        try (Connection con = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = con.prepareStatement("INSERT INTO GraphDetails (GRAPHNAME, POLLING_INTERVAL) VALUES (?, ?)")) {
            ps.setString(1, graphName);
            ps.setInt(2, pollingInterval);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("Could not add graph " + graphName, e);
        }
        return getGraphDetailsByName(graphName);
    }

    private static GraphDetailsCache find(String sql, Object param) {
        try (Connection con = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setObject(1, param);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? new GraphDetailsCache(rs.getLong("GRAPHID"), rs.getString("GRAPHNAME")) : null;
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Could not read graph details", e);
        }
    }
}

/* Stand-in for the host's device deletion: removes devices with their polled data, credential maps and parent-child rows. */
package com.adventnet.me.opmanager.server;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.me.opmanager.server.util.CredentialsUtil;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class DeleteDevices {

    public DeleteDevices() {
    }

    /**
     * Deletes each named managed object (and its cache entry), its polled data, its credential maps
     * and the parent-child rows that name it; unknown names are skipped.
     */
    public void delete(String[] moNames) {
        TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        for (String moName : moNames) {
            ManagedObject mo = topoAPI.getByName(moName);
            if (mo == null) {
                continue;
            }
            try (Connection con = RelationalAPI.getInstance().getConnection()) {
                try (PreparedStatement ps = con.prepareStatement("DELETE FROM POLLEDDATA WHERE AGENT = ?")) {
                    ps.setString(1, moName);
                    ps.executeUpdate();
                }
                try (PreparedStatement ps = con.prepareStatement("DELETE FROM ParentChildMapper WHERE PARENT_ID = ? OR CHILD_ID = ?")) {
                    ps.setLong(1, mo.getMoID());
                    ps.setLong(2, mo.getMoID());
                    ps.executeUpdate();
                }
                for (String table : CredentialsUtil.getMapTables()) {
                    try (PreparedStatement ps = con.prepareStatement("DELETE FROM " + table + " WHERE MOID = ?")) {
                        ps.setLong(1, mo.getMoID());
                        ps.executeUpdate();
                    }
                }
            } catch (SQLException e) {
                throw new IllegalStateException("Could not delete the data of " + moName, e);
            }
            topoAPI.deleteObject(mo, false, false);
        }
    }
}

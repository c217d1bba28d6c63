/* Stand-in for the host's poll manager: hands out polled-data ids from the database sequence UID_SEQ. */
package com.adventnet.nms.poll;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class PollMgr {

    private PollMgr() {
    }

    public static long getNextPollId() {
        try (Connection con = RelationalAPI.getInstance().getConnection();
             Statement st = con.createStatement();
             ResultSet rs = st.executeQuery("SELECT NEXT VALUE FOR UID_SEQ")) {
            rs.next();
            return rs.getLong(1);
        } catch (SQLException e) {
            throw new IllegalStateException("Could not allocate a poll id", e);
        }
    }
}

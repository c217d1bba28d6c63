/* Stand-in for the host's managed-object DB helper: allocates MOIDs and looks up MO names in the ManagedObject table. */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.nms.poll.PollMgr;
import com.adventnet.nms.topodb.ManagedObject;

import java.util.Map;

public class MODBUtil {

    private static final MODBUtil INSTANCE = new MODBUtil();

    private MODBUtil() {
    }

    public static MODBUtil getInstance() {
        return INSTANCE;
    }

    /** A new MOID from the sequence UID_SEQ (which poll ids share) for the object about to be added; the object itself is not changed. */
    public Long addMODetails(ManagedObject mo) {
        return PollMgr.getNextPollId();
    }

    /** The name of the managed object with this MOID, or null. */
    public String getMONameForId(Long moId) {
        Map<String, Object> row = moId == null ? null : RelationalAPI.getInstance().getFirstRow("SELECT NAME FROM ManagedObject WHERE MOID = ?", moId);
        return row == null ? null : (String) row.get("NAME");
    }

    public String getMOName(Long moId) {
        return getMONameForId(moId);
    }
}

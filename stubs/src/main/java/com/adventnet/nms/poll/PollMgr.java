/* Stand-in for the host's poll manager: hands out polled-data ids from the database sequence UID_SEQ. */
package com.adventnet.nms.poll;

import com.adventnet.db.api.RelationalAPI;

public class PollMgr {

    private PollMgr() {
    }

    public static long getNextPollId() {
        return ((Number) RelationalAPI.getInstance().getFirstRow("SELECT NEXT VALUE FOR UID_SEQ AS ID").get("ID")).longValue();
    }
}

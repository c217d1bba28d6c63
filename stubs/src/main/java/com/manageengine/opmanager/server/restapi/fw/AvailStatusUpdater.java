/* Stand-in for the host's AvailStatusUpdater: turns an availability poll result into the device's status. */
package com.manageengine.opmanager.server.restapi.fw;

import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AvailStatusUpdater {

    private static final Logger LOGGER = Logger.getLogger(AvailStatusUpdater.class.getName());
    private static final int STATUS_CLEAR = 5;
    private static final int STATUS_CRITICAL = 1;

    public AvailStatusUpdater() {
    }

    /**
     * result "true", "1", "success" or "up" (any case) sets the device up (status 5), anything
     * else down (status 1); the device is then written back through the topology API.
     */
    public void processData(Properties responseProps, PolledData pd, OpManagerObject mo) {
        if (mo == null) {
            LOGGER.log(Level.WARNING, "No managed object for availability poll of {0}", pd.getAgent());
            return;
        }
        String result = responseProps.getProperty("result");
        boolean up = result != null && (result.trim().equalsIgnoreCase("true") || result.trim().equals("1")
                || result.trim().equalsIgnoreCase("success") || result.trim().equalsIgnoreCase("up"));
        mo.setStatus(up ? STATUS_CLEAR : STATUS_CRITICAL);
        TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        topoAPI.updateObject(mo, false, false);
    }
}

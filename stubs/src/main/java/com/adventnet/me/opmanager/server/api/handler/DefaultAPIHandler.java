/* Stand-in for the host's DefaultAPIHandler: base of the REST API handlers the dispatcher calls by method name. */
package com.adventnet.me.opmanager.server.api.handler;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;

public class DefaultAPIHandler {

    /** Error code of an answer about a device that does not exist. */
    protected static final int DEVICE_NOT_EXIST = 5051;

    public DefaultAPIHandler() {
    }

    /** The managed object with this name, or null. */
    protected ManagedObject getDevice(String name) {
        return name == null ? null : ((TopoAPI) NmsUtil.getAPI("TopoAPI")).getByName(name);
    }

    /** Answers that the named device does not exist. */
    protected void sendDeviceNotExist(APIRequestParams params, HttpServletResponse response, String name) throws IOException {
        params.resp.sendResponse(response, params.resp.getErrorResponse(DEVICE_NOT_EXIST, "Device " + name + " does not exist"));
    }
}

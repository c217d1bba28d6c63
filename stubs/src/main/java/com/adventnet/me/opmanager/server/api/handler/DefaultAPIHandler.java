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
    private static final int DEVICE_NOT_EXIST = 5051;

    public DefaultAPIHandler() {
    }

    /** The managed object with this name; null, after answering that the device does not exist, when there is none. */
    protected ManagedObject getDeviceOrSendNotExist(APIRequestParams params, HttpServletResponse response, String name) throws IOException {
        ManagedObject device = name == null ? null : ((TopoAPI) NmsUtil.getAPI("TopoAPI")).getByName(name);
        if (device == null) {
            params.resp.sendResponse(response, params.resp.getErrorResponse(DEVICE_NOT_EXIST, "Device " + name + " does not exist"));
        }
        return device;
    }
}

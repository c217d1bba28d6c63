/*
 * Stand-in for the host's REST calls of the device snapshot page: the runner commands
 * "snap layout" and "snap widget" call the module's SnapConfigAPIHandler as the host's API layer
 * would, with spring-test's request and response, and print the JSON the response holds.
 */
package com.adventnet.me.opmanager.server;

import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.me.itom.ndm.conf.snap.api.handler.SnapConfigAPIHandler;

import java.io.PrintStream;
import java.util.List;

import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class SnapCommands {

    private SnapCommands() {
    }

    public static void register(HostRunner runner) {
        runner.register("snap", SnapCommands::snap);
    }

    /**
     * snap layout &lt;deviceName&gt; | snap widget &lt;deviceName&gt; &lt;widgetId&gt;. A name the host
     * does not know but that is a number is passed on as the MOID itself.
     */
    private static void snap(List<String> args, PrintStream out) throws Exception {
        String op = HostRunner.arg(args, 0, "layout|widget");
        if (!op.equals("layout") && !op.equals("widget")) {
            throw new IllegalArgumentException("unknown snap operation '" + op + "' (known: layout, widget)");
        }
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/api/json/device/snap" + op);
        request.setParameter("moId", String.valueOf(moId(HostRunner.arg(args, 1, "deviceName"))));
        if (op.equals("widget")) {
            String widgetId = HostRunner.arg(args, 2, "widgetId");
            try {
                Long.parseLong(widgetId);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("widget id must be a number, got '" + widgetId + "'");
            }
            request.setParameter("widgetId", widgetId);
        }
        MockHttpServletResponse response = new MockHttpServletResponse();
        APIRequestParams params = new APIRequestParams(request, response, "json", null);
        SnapConfigAPIHandler handler = new SnapConfigAPIHandler();
        if (op.equals("layout")) {
            handler.getSnapConfigData(params, request, response);
        } else {
            handler.getSnapWidgetData(params, request, response);
        }
        out.println(response.getContentAsString());
    }

    private static long moId(String deviceName) {
        ManagedObject mo = ((TopoAPI) NmsUtil.getAPI("TopoAPI")).getByName(deviceName);
        if (mo != null) {
            return mo.getMoID();
        }
        if (deviceName.matches("\\d+")) {
            return Long.parseLong(deviceName);
        }
        throw new IllegalArgumentException("unknown device '" + deviceName + "'");
    }
}

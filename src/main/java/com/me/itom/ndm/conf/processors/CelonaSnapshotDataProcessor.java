/*
 * Serves snapshot widget data for four Celona data sources. For each one it fetches a map from
 * CelonaAPIUtil for the device name and widget, and returns that map wrapped in a JSONObject. Any
 * other data source goes to DefaultSnapDataProcessor, which handles its own set or throws
 * SnapProcessingException. For logical entity types the error response is written straight to the
 * servlet response and null is returned; fetch errors are logged and also give null.
 */
package com.me.itom.ndm.conf.processors;

import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.wireless.api.CelonaAPIUtil;
import com.me.itom.ndm.conf.ConfV2Util;
import com.me.itom.ndm.conf.snap.model.SnapDeviceInfo;
import com.me.itom.ndm.conf.snap.model.WidgetDefinition;
import com.me.itom.ndm.conf.snap.util.SnapConfigConstants;

import java.util.Map;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class CelonaSnapshotDataProcessor extends DefaultSnapDataProcessor {
    @Override
    public Object processSnapshotWidgetData(HttpServletRequest request, HttpServletResponse response, WidgetDefinition widgetDef, SnapDeviceInfo deviceInfo) throws SnapProcessingException {
        // Checked first because a switch on a null String would throw NullPointerException instead
        // of this exception.
        if (widgetDef == null || widgetDef.getDataSourceRef() == null) {
            throw new SnapProcessingException("WidgetDefinition or DataSourceRef is null. Cannot process snapshot data.");
        }
        String dataSourceRef = widgetDef.getDataSourceRef();
        switch (dataSourceRef) {
            case "CelonaSites":
            case "CelonaEdgeDevices":
            case "CelonaAccessPoints":
            case "CelonaRadios":
                return processDefaultWidgetsData(request, response, widgetDef, deviceInfo);
            default:
                // Passes the request to the base class, which handles DeviceSummary, CustomDials,
                // CustomFields and RecentAlarms and throws SnapProcessingException for anything
                // else.
                return super.processSnapshotWidgetData(request, response, widgetDef, deviceInfo);
        }
    }

    private Object processDefaultWidgetsData(HttpServletRequest request, HttpServletResponse response, WidgetDefinition widgetDef, SnapDeviceInfo deviceInfo) {
        try {
            String dataSourceRef = widgetDef.getDataSourceRef();
            String deviceName = deviceInfo.getDeviceName();
            APIRequestParams apiParams = new APIRequestParams(request, response, "json", request.getParameter("jsoncallback"));
            if (ConfV2Util.getInstance().isLogicalEntityType(deviceInfo.getDeviceType())) {
                // Unlike the base class, this method exempts no Celona source for logical
                // entities. The 15010 error is written to the response and the caller gets null.
                apiParams.resp.sendResponse(response, apiParams.resp.getErrorResponse(15010, "Widget not supported for Logical entity"));
                return null;
            }

            switch (dataSourceRef) {
                case "CelonaSites":
                    Map siteData = CelonaAPIUtil.getInstance().getCelonaSites(deviceName, widgetDef);
                    // Each fetched map is returned as a JSONObject rather than written to the
                    // response.
                    return new JSONObject(siteData);
                case "CelonaEdgeDevices":
                    Map edgeData = CelonaAPIUtil.getInstance().getCelonaEdgeDevices(deviceName, widgetDef);
                    return new JSONObject(edgeData);
                case "CelonaAccessPoints":
                    Map apData = CelonaAPIUtil.getInstance().getCelonaAccessPoints(deviceName, widgetDef);
                    return new JSONObject(apData);
                case "CelonaRadios":
                    Map radioData = CelonaAPIUtil.getInstance().getCelonaRadios(deviceName, widgetDef);
                    return new JSONObject(radioData);
                default:
                    // Reached only for a ref that the outer switch did not route here; the ref is
                    // logged and the method returns null.
                    SnapConfigConstants.LOG_ERR.log(Level.SEVERE, "Unknown data source: " + dataSourceRef + " for widget: " + widgetDef.getWidgetName() + " (ID: " + widgetDef.getWidgetId() + ")");
            }
        } catch (Exception e) {
            // Exceptions are not rethrown as SnapProcessingException; they are logged and null is
            // returned.
            SnapConfigConstants.LOG_ERR.log(Level.SEVERE, "Error processing default widget data for widget: " + widgetDef.getWidgetName() + " (ID: " + widgetDef.getWidgetId() + ")", e);
        }
        return null;
    }
}

/*
 * Base snapshot processor that serves four built-in widget data sources by reusing the device and
 * alarm API handlers. Those handlers write the JSON response themselves, so these calls return
 * null. The request is wrapped and rewritten first: the moId and widgetId parameters are dropped,
 * the widget ID and an isSnapFWFlow flag become attributes, and handler-specific parameters such
 * as the device name are set. Unknown data sources throw SnapProcessingException. Subclasses such
 * as CelonaSnapshotDataProcessor route their own sources before falling back here.
 * performFieldFormatting separately turns a field's formatter processor name into a display value.
 */
package com.me.itom.ndm.conf.processors;

import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.api.APIServletRequestWrapper;
import com.adventnet.me.opmanager.server.api.handler.AlarmApiHandler;
import com.adventnet.me.opmanager.server.api.handler.DeviceApiHandler;
import com.me.itom.ndm.conf.ConfV2Util;
import com.me.itom.ndm.conf.openfw.OpenFWUtil;
import com.me.itom.ndm.conf.snap.model.Field;
import com.me.itom.ndm.conf.snap.model.SnapDeviceInfo;
import com.me.itom.ndm.conf.snap.model.WidgetDefinition;
import com.me.itom.ndm.conf.snap.util.SnapConfigConstants;

import java.util.Map;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DefaultSnapDataProcessor implements SnapshotDataProcessor {

    @Override
    public Object processSnapshotWidgetData(HttpServletRequest request, HttpServletResponse response, WidgetDefinition widgetDef, SnapDeviceInfo deviceInfo) throws SnapProcessingException {
        // Guards the switch below, which would throw NullPointerException on a null ref.
        if (widgetDef == null || widgetDef.getDataSourceRef() == null) {
            throw new SnapProcessingException("WidgetDefinition or DataSourceRef is null. Cannot process snapshot data.");
        }
        String dataSourceRef = widgetDef.getDataSourceRef();
        switch (dataSourceRef) {
            case "DeviceSummary":
            case "CustomDials":
            case "CustomFields":
            case "RecentAlarms":
                return processDefaultWidgetsData(request, response, widgetDef, deviceInfo);
            default:
                // Subclasses call this method after their own cases, so any ref nobody handles
                // ends up here.
                throw new SnapProcessingException("No processing logic defined for data source: " + dataSourceRef);
        }
    }

    @Override
    public String performFieldFormatting(WidgetDefinition widgetDef, Field field, String fieldValue, SnapDeviceInfo deviceInfo) throws SnapProcessingException {
        try {
            String formattedValue = null;
            String processor = field.getFormatter().getProcessor();
            // A formatter with no processor gives a null result.
            if (processor == null) {
                return formattedValue;
            }
            switch (processor) {
                case "getParentMOName":
                    // Looks up the parent device by this device's MO ID and returns its
                    // parentDeviceName entry, which is null if the map lacks that key.
                    Map<String, String> parentDetails = OpenFWUtil.getInstance().getParentDeviceDetails(deviceInfo.getMoId());
                    formattedValue = parentDetails.get("parentDeviceName");
                    break;
                default:
                    // Any other processor name is returned as the value itself; for example, the
                    // processor "N/A" yields "N/A".
                    formattedValue = processor;
            }

            return formattedValue;
        } catch (Exception e) {
            // Any failure, including a null formatter or missing parent details, is wrapped
            // together with the field's display name.
            throw new SnapProcessingException("Error formatting field: " + field.getDisplayName(), e);
        }
    }

    private Object processDefaultWidgetsData(HttpServletRequest request, HttpServletResponse response, WidgetDefinition widgetDef, SnapDeviceInfo deviceInfo) {
        try {
            // The handlers below receive this wrapper, so the parameter edits made on it are what
            // they see.
            APIServletRequestWrapper requestWrapper = new APIServletRequestWrapper(request);
            String dataSourceRef = widgetDef.getDataSourceRef();
            String deviceName = deviceInfo.getDeviceName();
            APIRequestParams apiParams = new APIRequestParams(request, response, "json", request.getParameter("jsoncallback"));
            // RecentAlarms is the only source allowed for logical entity types. The other sources
            // get the 15010 error written to the response and the method returns null.
            if (ConfV2Util.getInstance().isLogicalEntityType(deviceInfo.getDeviceType()) && !dataSourceRef.equals("RecentAlarms")) {
                // For logical entities, if the widget is not Recent Alarms, we return an error response
                apiParams.resp.sendResponse(response, apiParams.resp.getErrorResponse(15010, "Widget not supported for Logical entity"));
                return null;
            }

            // The incoming moId and widgetId parameters are removed so that the handlers see only
            // the values set here. The widget ID is passed as an attribute instead.
            requestWrapper.removeParameter("moId");
            requestWrapper.removeParameter("widgetId"); // Replaced by the widgetId attribute set below
            requestWrapper.setAttribute("widgetId", widgetDef.getWidgetId());
            requestWrapper.setAttribute("isSnapFWFlow", "true");
            switch (dataSourceRef) {
                case "DeviceSummary":
                    // The device handlers take the device under the "name" parameter.
                    requestWrapper.setParameter("name", deviceName);
                    new DeviceApiHandler().getDeviceCompleteDetails(apiParams, requestWrapper, response);
                    return null; // We are directly writing the response in API handler. 
                case "CustomDials":
                    requestWrapper.setParameter("name", deviceName);
                    new DeviceApiHandler().getAssociatedDials(apiParams, requestWrapper, response);
                    return null; // We are directly writing the response in API handler.
                case "CustomFields":
                    requestWrapper.setParameter("name", deviceName);
                    new DeviceApiHandler().getDeviceNotes(apiParams, requestWrapper, response);
                    return null; // We are directly writing the response in API handler.
                case "RecentAlarms":
                    // The alarm handler takes the device under "deviceName" instead, with
                    // severities 1 to 4 and results sorted ascending by statusNum.
                    requestWrapper.setParameter("deviceName", deviceName);
                    requestWrapper.setParameter("severity", "1,2,3,4");
                    requestWrapper.setParameter("sortByColumn", "statusNum");
                    requestWrapper.setParameter("sortByType", "asc");
                    new AlarmApiHandler().listAlarms(apiParams, requestWrapper, response);
                    return null; // We are directly writing the response in API handler.
                default:
                    SnapConfigConstants.LOG_ERR.log(Level.SEVERE, "Unknown data source: " + dataSourceRef + " for widget: " + widgetDef.getWidgetName() + " (ID: " + widgetDef.getWidgetId() + ")");
            }
        } catch (Exception e) {
            SnapConfigConstants.LOG_ERR.log(Level.SEVERE, "Error processing default widget data for widget: " + widgetDef.getWidgetName() + " (ID: " + widgetDef.getWidgetId() + ")", e);
        }
        // Reached after an unknown ref or a logged failure; every path in this method returns
        // null.
        return null;
    }
}

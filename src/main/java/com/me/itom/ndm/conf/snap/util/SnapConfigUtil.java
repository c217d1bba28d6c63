/*
 * Builds device snapshot pages and serves their widget data for both regular devices and logical
 * entities. processWidgetDefinition is the request entry point: it resolves the device and its
 * snapshot configuration, checks access, then fills a key-value or tabular widget itself or hands
 * off to a data processor named by the widget. Field values come from scalar data, tabular data,
 * polled monitor values, managed-object properties or arithmetic formulas over placeholders such
 * as {name}. getSnapshotTabLayoutData turns tabs and layouts into maps for the client, and
 * populateDefaultSnapConfig generates tabs, layouts and widgets when a template has no
 * hand-written ones. Tabular widgets generated at run time change the shared WidgetDefinition, so
 * their population is locked on that object.
 */
package com.me.itom.ndm.conf.snap.util;

import com.adventnet.me.itom.framework.usermgmnt.CurrentUserDetails;
import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.util.OIDDataUtil;
import com.adventnet.nms.eventdb.EventMgr;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.itom.ndm.conf.ConfV2Util;
import com.me.itom.ndm.conf.logicalentity.LogicalEntity;
import com.me.itom.ndm.conf.logicalentity.LogicalEntityCacheHandler;
import com.me.itom.ndm.conf.openfw.OpenFWUtil;
import com.me.itom.ndm.conf.openfw.config.OpenFWConfig;
import com.me.itom.ndm.conf.processors.DefaultSnapDataProcessor;
import com.me.itom.ndm.conf.processors.SnapProcessingException;
import com.me.itom.ndm.conf.snap.model.ColumnDefinition;
import com.me.itom.ndm.conf.snap.model.DeviceSnapshot;
import com.me.itom.ndm.conf.snap.model.Field;
import com.me.itom.ndm.conf.snap.model.SnapDeviceInfo;
import com.me.itom.ndm.conf.snap.model.TabDefinition;
import com.me.itom.ndm.conf.snap.model.TabLayout;
import com.me.itom.ndm.conf.snap.model.WidgetConfig;
import com.me.itom.ndm.conf.snap.model.WidgetDefinition;
import com.me.itom.ndm.conf.snap.model.WidgetPosition;
import com.me.itom.ndm.conf.snap.parser.SnapConfigErrorHandler.SnapConfigErrConstants;
import com.me.itom.ndm.conf.snap.parser.SnapConfigParseException;
import com.me.itom.ndm.conf.snap.parser.SnapConfigXMLConstants;
import com.me.itom.ndm.conf.snap.service.SnapConfigService;
import com.me.itom.ndm.conf.snap.service.SnapConfigServiceException;
import com.me.itom.ndm.conf.xmlparser.ConfTemplateProvider;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.cache.DeviceCacheHandler;
import com.me.opmanager.server.cache.MoidPollIdCacheLoader;
import com.me.opmanager.server.cache.PolledDataCache;
import com.me.opmanager.server.cache.PolledDataCacheHandler;
import com.me.opmanager.server.cache.PolledDataCacheUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Its only instance field is the service reference, so per-request data lives in locals and in the
 * configuration objects the service returns, some of which the tabular path changes and then
 * restores.
 */
public class SnapConfigUtil {

    /**
     * The service supplies snapshot configurations, widget and tab lookups and data processors.
     * The singleton fetches it once at construction and shares it across all requests.
     */
    private final SnapConfigService snapConfigService = SnapConfigService.getInstance();
    /**
     * Matches one brace placeholder, with group 1 holding the text inside. Because the class [^}]+
     * cannot cross a closing brace, "{A}+{B}" yields two separate matches. Empty braces "{}" never
     * match, so they stay in the expression as written.
     */
    private static final Pattern FIELD_REFERENCE_PATTERN = Pattern.compile("\\{([^}]+)\\}");

    /**
     * volatile is needed for the double-checked locking below. Without it, another thread could
     * see a non-null reference before the constructor's writes are visible.
     */
    private static volatile SnapConfigUtil instance;

    /**
     * Creates the instance lazily. The second null check inside the lock stops two threads that
     * both passed the first check from each building an instance.
     */
    public static SnapConfigUtil getInstance() {
        if (instance == null) { // First check (no locking)
            synchronized (SnapConfigUtil.class) {
                if (instance == null) { // Second check (with locking)
                    instance = new SnapConfigUtil();
                }
            }
        }
        return instance;
    }

    /**
     * Private, so getInstance is the only way to obtain the object.
     */
    private SnapConfigUtil() {
    }

    /**
     * A device found in the device cache qualifies if it is an OpenFW device, or a ConfFW device
     * whose type is a ConfV2 template. Only when the device cache has no entry does the check fall
     * back to the logical-entity cache, where ConfFW alone is enough. A cached device that fails
     * both tests returns false without consulting logical entities.
     */
    public boolean isSnapFWSupportedDevice(long deviceMOID) {
        DeviceCache device = DeviceCacheHandler.getInstance().getDevice(deviceMOID);
        if (device != null) { // Check if it's a non-logical device
            if (device.isOpenFWDevice() || (device.isConfFWDevice() && ConfTemplateProvider.getInstance().isConfV2Template(device.getDeviceType()))) {
                return true;
            }
        } else {
            // Unknown MOIDs miss both caches and return false.
            LogicalEntity logicalEntity = LogicalEntityCacheHandler.getInstance().getLogicalEntityByMOID(deviceMOID);
            return logicalEntity != null && logicalEntity.isConfFWDevice();
        }
        return false;
    }

    /**
     * Returns null for unsupported devices and for any failure while reading the caches. The
     * device cache takes precedence. A logical entity gets the two-argument setter, which carries
     * no category. If the cache entry vanishes between the support check and these lookups, the
     * result carries only the MOID.
     */
    public SnapDeviceInfo getSnapDeviceInfo(long moId) {
        if (!isSnapFWSupportedDevice(moId)) {
            return null; // Return null if not a supported SnapFW device
        }
        try {
            SnapDeviceInfo deviceInfo = new SnapDeviceInfo(moId);
            DeviceCache device = DeviceCacheHandler.getInstance().getDevice(moId);
            LogicalEntity logicalEntity = LogicalEntityCacheHandler.getInstance().getLogicalEntityByMOID(moId);
            if(device != null) {
                deviceInfo.setDeviceData(device.getDeviceType(), device.getCategory(), device.getName());
            } else if (logicalEntity != null) {
                deviceInfo.setDeviceData(logicalEntity.getDeviceType(), logicalEntity.getName());
            }
            return deviceInfo;
        } catch (Exception e) {
            SnapConfigConstants.LOG_ERR.log(Level.SEVERE, "Error fetching device type and category for MOID: " + moId, e);
            return null; // Handle exception and return null
        }
    }

    /**
     * Reads the required request parameters moId and widgetId. A missing or non-numeric value
     * throws NumberFormatException before any lookup. The configuration is chosen by device type
     * and category, and the widget by numeric id within it. Widgets with no data-source reference
     * are built here by type. All others go to the processor bound to that reference, which may
     * write the response itself or return JSON for this method to send.
     */
    public void processWidgetDefinition(HttpServletRequest request, HttpServletResponse response) throws Exception {
        long deviceMOID = Long.parseLong(request.getParameter("moId"));
        Long widgetId = Long.valueOf(request.getParameter("widgetId"));
        // A null result covers both unsupported devices and cache errors, and both are reported as
        // the same processing exception.
        SnapDeviceInfo deviceInfo = getSnapDeviceInfo(deviceMOID); // Fetch device info once
        if (deviceInfo == null) {
            throw new SnapProcessingException("Device info not available for MOID: " + deviceMOID);
        }
        DeviceSnapshot snapshotConfig = snapConfigService.getConfiguration(deviceInfo.getDeviceType(), deviceInfo.getCategory());
        WidgetDefinition widgetDef = snapConfigService.getSpecificWidgetDefinition(snapshotConfig, widgetId);
        if (widgetDef == null) {
            throw new SnapProcessingException("Widget definition not found for widget ID: " + widgetId);
        }

        // Check widget-level access
        if (widgetDef.getAccessDefinition() != null && !widgetDef.getAccessDefinition().isAccessibleForUser(getCurrentUserId())) {
            throw new SnapProcessingException("Access denied for user to widget: " + widgetDef.getWidgetName() + " (ID: " + widgetDef.getWidgetId() + ")");
        }

        // An unknown widget type is only logged. The method then returns without writing anything
        // to the response.
        if (widgetDef.getDataSourceRef() == null){
            // No custom data source for this widget, proceed with default processing
            switch (widgetDef.getType()) {
                case "keyvalue":
                    populateKeyValueWidgetData(request, response, snapshotConfig, widgetDef, deviceMOID);
                    break;
                case "table":
                    // Tabular population can add generated columns and fields to this shared
                    // definition and clears them again afterwards. Without the lock, a concurrent
                    // request for the same widget could read half-built columns or clear them
                    // while another request is still using them.
                    synchronized (widgetDef) {
                        populateTabularWidgetData(request, response, snapshotConfig, widgetDef, deviceMOID);
                    }
                    break;
                default:
                    SnapConfigConstants.LOG_ERR.log(Level.SEVERE, "Unknown widget type: " + widgetDef.getType());
                    break;
            }
            return;
        }

        // Get the appropriate data processor based on dataSourceRef
        DefaultSnapDataProcessor dataProcessor = snapConfigService.getSnapshotDataProcessorForDataSource(snapshotConfig, widgetDef.getDataSourceRef());
        Object processorResult = dataProcessor.processSnapshotWidgetData(request, response, widgetDef, deviceInfo);

        // Check if processor already sent a response
        if (response.isCommitted()) {
            return; // Response handled by processor, exit here
        }

        // A null result reaches this point only when the processor wrote nothing, so it is treated
        // as a failure.
        if (processorResult == null) {
            throw new SnapProcessingException("No data returned from SnapshotDataProcessor for widget: " + widgetDef.getWidgetName() + " (ID: " + widgetDef.getWidgetId() + ")");
        }

        // Handle different return types from processors
        if (processorResult instanceof JSONArray || processorResult instanceof JSONObject) {
            // Processor returned data, send it as is
            APIRequestParams apiParams = new APIRequestParams(request, response, "json", request.getParameter("jsoncallback"));

            if (processorResult instanceof JSONArray) {
                // Tabular widget data
                apiParams.resp.sendResponse(response, ((JSONArray) processorResult).toString());
            } else if (processorResult instanceof JSONObject) {
                // Key-value widget data
                apiParams.resp.sendResponse(response, ((JSONObject) processorResult).toString());
            }
        } else {
            // Processor returned unsupported data type
            throw new SnapProcessingException("Invalid data returned from SnapshotDataProcessor for widget: " + widgetDef.getWidgetName() + " (ID: " + widgetDef.getWidgetId() + ")");
        }
    }

    /**
     * Sends a JSON list with one map per field that resolved: displayName, value and, when the
     * field has a formatter, formatType and formatValue. The device's scalar data is fetched once
     * and reused for every plain field and every formula. A SnapConfigServiceException aborts the
     * whole widget with error 21001. Any other exception only drops that field's entry.
     */
    private void populateKeyValueWidgetData(HttpServletRequest request, HttpServletResponse response, DeviceSnapshot snapshotConfig, WidgetDefinition widgetDef, long deviceMOID) throws Exception {
        APIRequestParams apiParams = new APIRequestParams(request, response, "json", request.getParameter("jsoncallback"));
        List<Map> fieldValuesList = new LinkedList<>();
        boolean isGeneratedSuccessfully = true;
        String errMsg = null;
        Map<String, String> allScalarData = OpenFWUtil.getInstance().getAllScalarDataForDevice(deviceMOID);
        boolean isInternallyGenerated = widgetDef.isInternallyGenerated();
        List<Field> applicableFields = widgetDef.getWidgetConfig().getApplicableFields();
        // Get the appropriate data processor based on dataSourceRef
        DefaultSnapDataProcessor dataProcessor = new DefaultSnapDataProcessor();
        if (widgetDef != null && widgetDef.getDataSourceRef() != null){
            dataProcessor = snapConfigService.getSnapshotDataProcessorForDataSource(snapshotConfig, widgetDef.getDataSourceRef());
        }
        // The managed object is found by the device name from SnapDeviceInfo. When topology has no
        // object of that name, the method logs and returns without sending any response.
        SnapDeviceInfo deviceInfo = getSnapDeviceInfo(deviceMOID);
        TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        ManagedObject mObj = topoAPI.getByName(deviceInfo.getDeviceName());
        if(mObj == null) {
            SnapConfigConstants.LOG_ERR.log(Level.SEVERE, "ManagedObject not found for MOID: " + deviceMOID);
            return;
        }
        // Each field resolves in this order: a non-empty value placeholder, split into monitor
        // data, built-in snap_* names or scalar data; otherwise the field's formula.
        for (Field field : applicableFields) {
            try {
                Map<String, Object> fieldValues = new HashMap<>();
                String result = null;

                if (field.getValue() != null && !field.getValue().isEmpty()) {
                    // Handle field value
                    String actualFieldName = getActualFieldName(field.getValue());
                    
                    // Handle monitor DC data fields
                    if (actualFieldName.startsWith("monitor:")) {
                        String pdName = actualFieldName.substring("monitor:".length());
                        // Get agent name from device MOID
                        String agentName = getAgentNameForDevice(deviceMOID);
                        Object monitorValue = resolveMonitorValue(agentName, deviceMOID, pdName, field.getInstance());
                        result = monitorValue != null ? monitorValue.toString() : null;
                    } else if (SnapConfigConstants.ALLOWED_DEFAULT_FIELD_VALUES.contains(actualFieldName)) {
                        result = getValueForDefaultField(mObj, actualFieldName);
                    } else {
                        // A name missing from the scalar map yields null, which falls through to
                        // the snapshot's default value below.
                        result = allScalarData.get(actualFieldName);
                    }
                } else {
                    // Handle functional expression (formula) field
                    result = evaluateFunctionalExpr(deviceMOID, field.getFormula(), allScalarData);

                    // For non-internally generated widgets, a formula without a result is an error
                    if (result == null && !isInternallyGenerated) {
                        throw new SnapConfigServiceException(SnapConfigErrConstants.SNAP_ERR_FORMULA_EVALUATION_FAILED, field.getFormula());
                    }
                }

                // The unit is appended after a space, so "45" with unit "%" becomes "45 %". Null
                // or empty results show the snapshot's localized default field value instead.
                if (result != null && !result.isEmpty()) {
                    result += (field.getUnit() != null ? " " + field.getUnit() : "");
                    SnapConfigConstants.LOG_OUT.log(Level.FINE, "Final field value with unit: {0}", result);
                    fieldValues.put("displayName", NmsUtil.GetString(field.getDisplayName()));
                    fieldValues.put("value", result);
                } else {
                    fieldValues.put("displayName", NmsUtil.GetString(field.getDisplayName()));
                    fieldValues.put("value", NmsUtil.GetString(snapshotConfig.getDefaultFieldValue()));
                }
                
                // The formatter receives result after the unit was appended, or null when nothing
                // resolved. SnapDeviceInfo is looked up again for every formatted field.
                if (field.getFormatter() != null) {
                    fieldValues.put("formatType", field.getFormatter().getType());
                    String fieldFormattedValue = dataProcessor.performFieldFormatting(widgetDef, field, result, getSnapDeviceInfo(deviceMOID));
                    fieldValues.put("formatValue", fieldFormattedValue);
                }

                fieldValuesList.add(fieldValues);
            } catch (SnapConfigServiceException serviceException) {
                SnapConfigConstants.LOG_ERR.log(Level.SEVERE, "Error parsing expression for field: {0} with exception: {1}", new Object[]{field.getDisplayName(), serviceException.getMessage()});
                errMsg=serviceException.getMessage();
                isGeneratedSuccessfully = false;
                break;
            } catch (Exception e) {
                SnapConfigConstants.LOG_ERR.log(Level.SEVERE, "Error evaluating expression for field: {0} with exception: {1}", new Object[]{field.getDisplayName(), e.getMessage()});
            }
        }
        if (isGeneratedSuccessfully) {
            String responseData = APIUtil.getInstance().listToJSON(fieldValuesList);
            apiParams.resp.sendResponse(response, responseData);
        } else {
            String errResponse = apiParams.resp.getErrorResponse(21001, errMsg);
            apiParams.resp.sendResponse(response, errResponse);
        }
    }

    /**
     * Maps the built-in snap_* names to managed-object or cache properties. snap_status is the
     * numeric status and snap_statusStr its localized severity name. Unknown names are logged and
     * return null, and so do cache misses. Callers treat null as "no value".
     */
    private String getValueForDefaultField(ManagedObject mObj, String fieldName) {
        switch (fieldName) {
            case "snap_deviceName" -> {
                return mObj.getDisplayName();
            }
            case "snap_moName" -> {
                return mObj.getName();
            }
            case "snap_status" -> {
                return String.valueOf(mObj.getStatus());
            }
            case "snap_statusStr" -> {
                return NmsUtil.GetString(EventMgr.emgr.getSeverityName(mObj.getStatus()));
            }
            case "snap_ipAddress" -> {
                // IP address, DNS name and category come only from the device cache, so logical
                // entities get null for them.
                DeviceCache device = DeviceCacheHandler.getInstance().getDevice(mObj.getMoID());
                return device != null ? device.getIpAddress() : null;
            }
            case "snap_dnsName" -> {
                DeviceCache device = DeviceCacheHandler.getInstance().getDevice(mObj.getMoID());
                return device != null ? device.getDnsName() : null;
            }
            // Device type falls back to the logical-entity cache, unlike the IP, DNS and category
            // cases.
            case "snap_deviceType" -> {
                DeviceCache device = DeviceCacheHandler.getInstance().getDevice(mObj.getMoID());
                if (device != null) {
                    return device.getDeviceType();
                } else {
                    LogicalEntity logicalEntity = LogicalEntityCacheHandler.getInstance().getLogicalEntityByMOID(mObj.getMoID());
                    return logicalEntity != null ? logicalEntity.getDeviceType() : null;
                }
            }
            case "snap_category" -> {
                DeviceCache device = DeviceCacheHandler.getInstance().getDevice(mObj.getMoID());
                return device != null ? device.getCategory() : null;
            }
            // Resolves the direct parent's display name, trying the device cache first and then
            // logical entities. A device with no parent yields null.
            case "snap_parentDeviceName" -> {
                Long parentMOID = OpenFWUtil.getInstance().getDirectParentDeviceMOID(mObj.getMoID());
                if (parentMOID != null) {
                    DeviceCache parentDevice = DeviceCacheHandler.getInstance().getDevice(parentMOID);
                    if (parentDevice != null) {
                        return parentDevice.getDisplayName();
                    } else {
                        LogicalEntity parentLogicalEntity = LogicalEntityCacheHandler.getInstance().getLogicalEntityByMOID(parentMOID);
                        return parentLogicalEntity != null ? parentLogicalEntity.getDisplayName() : null;
                    }
                }
                return null;
            }
            default -> {
                SnapConfigConstants.LOG_ERR.log(Level.SEVERE, "Unknown default field: " + fieldName);
                return null;
            }
        }
    }

    /**
     * Picks the row source by the first configured setting: child device type, then monitor data
     * source, then column data model, and otherwise default fields of child devices. On success it
     * sends {gridData, rowData}. Any exception becomes error 21001 with a localized message.
     */
    private void populateTabularWidgetData(HttpServletRequest request, HttpServletResponse response, DeviceSnapshot snapshotConfig, WidgetDefinition widgetDef, long deviceMOID) throws Exception {
        APIRequestParams apiParams = new APIRequestParams(request, response, "json", request.getParameter("jsoncallback"));
        boolean isGeneratedSuccessfully = true;
        String errMsg=null;
        JSONArray rowData = null;
        boolean isDynamicFieldsAdded = false;
        try {
            if(widgetDef.getWidgetConfig().getChildDeviceType() != null && !widgetDef.getWidgetConfig().getChildDeviceType().isEmpty()) {
                // Process child device fields with monitor:data support
                rowData = processChildDeviceFieldsWithMonitorData(deviceMOID, widgetDef, snapshotConfig.getDefaultFieldValue());
            } else if(widgetDef.getWidgetConfig().getMonitorDataSource() != null && !widgetDef.getWidgetConfig().getMonitorDataSource().isEmpty()) {
                // Process monitor instance data
                rowData = processMonitorInstanceData(deviceMOID, widgetDef);
            } else if (widgetDef.getWidgetConfig().getColumnDataModel() != null && !widgetDef.getWidgetConfig().getColumnDataModel().isEmpty()) {
                //Single tabular data evaluation
                if (widgetDef.isInternallyGenerated()) {
                    // Generated widgets with no columns get them from the OpenFW table now. The
                    // flag records whether this call added them, so only this call removes them
                    // again.
                    isDynamicFieldsAdded=addDynamicFieldsForInternalWidget(snapshotConfig, widgetDef, deviceMOID);
                }
                // Keyed by column id in field order, so each row map keeps the column order. A
                // repeated column id keeps its first position but the last field.
                Map<String, Field> definedFieldData = new LinkedHashMap<>();
                List<Field> fields = widgetDef.getWidgetConfig().getApplicableFields();
                for(Field field : fields) {
                    try {
                        definedFieldData.put(field.getColumnId(), field);
                    } catch (Exception e) {
                        SnapConfigConstants.LOG_ERR.log(Level.SEVERE, "Error processing field expression for field: " + field.getDisplayName(), e);
                        errMsg = MessageFormat.format(NmsUtil.GetString("webclient.openfw.script.widget.processingError"), NmsUtil.GetString(field.getDisplayName()));
                        isGeneratedSuccessfully=false;
                        break;
                    }
                }
                // The column data model serves as the name of the tabular column to fetch for the
                // device.
                rowData = evaluateTabularFieldValue(deviceMOID, widgetDef.getWidgetConfig().getColumnDataModel(), definedFieldData, snapshotConfig.getDefaultFieldValue());
            }else{
                //Default Tabular data evaluation
                rowData = processDefaultFields(deviceMOID, snapshotConfig, widgetDef);
            }

        } catch (SnapConfigServiceException serviceException) {
            SnapConfigConstants.LOG_ERR.log(Level.SEVERE, "Error parsing expression for tabular widget", serviceException);
            errMsg = NmsUtil.GetString(serviceException.getMessage());
            isGeneratedSuccessfully = false;
        } catch (Exception e) {
            SnapConfigConstants.LOG_ERR.log(Level.SEVERE, "Error evaluating expression for tabular widget", e);
            errMsg = NmsUtil.GetString("webclient.openfw.script.widget.processingError");
            isGeneratedSuccessfully = false;
        }

        if (isGeneratedSuccessfully) {
            Map responseData = new HashMap<>();
            // Grid data is built after rows, so columns added dynamically above are included in
            // the column model.
            responseData.put("gridData", getWidgetGridData(widgetDef));
            responseData.put("rowData", rowData);
            String jsonResponse = APIUtil.getInstance().mapToJSON(responseData);
            apiParams.resp.sendResponse(response, jsonResponse);
        } else {
            String errResponse = apiParams.resp.getErrorResponse(21001, errMsg);
            apiParams.resp.sendResponse(response, errResponse);
        }
        // Runs after the response whether or not evaluation succeeded. It clears the generated
        // columns and all fields, so the next request rebuilds them from the current OpenFW
        // columns. Callers must hold the lock on widgetDef for this reset to be consistent.
        if(isDynamicFieldsAdded){
            widgetDef.getColumnConfig().clear();
            widgetDef.getWidgetConfig().getFields().clear();
        }
    }

    /**
     * Acts only when the widget has no columns yet. It fetches the OpenFW tabular JSON for the
     * widget's table and column. A null result raises NO_TABULAR_DATA, and other failures are
     * wrapped as FETCHING_TABULAR_JSON. Every column name becomes a visible column and a field
     * whose value is "{name}". Returns true only when columns were added.
     */
    private boolean addDynamicFieldsForInternalWidget(DeviceSnapshot snapshotConfig, WidgetDefinition widgetDef, Long deviceMOID) throws SnapConfigServiceException, SnapConfigParseException {
        if(widgetDef.getColumnConfig() == null || widgetDef.getColumnConfig().isEmpty()){
            JSONObject tabularJSON = null;
            try {
                tabularJSON = OpenFWUtil.getInstance().getTabularJSONFromOpenFW(widgetDef.getDFTableName(), widgetDef.getDFColumnName(), deviceMOID);
                if (tabularJSON == null) {
                    throw new SnapConfigServiceException(SnapConfigErrConstants.SNAP_ERR_NO_TABULAR_DATA, new Object[0]);
                }
            }catch(SnapConfigServiceException se){
                    throw se;
            }catch (Exception e) {
                throw new SnapConfigServiceException(SnapConfigErrConstants.SNAP_ERR_FETCHING_TABULAR_JSON, e.getMessage());
            }
            WidgetConfig widgetConfig = widgetDef.getWidgetConfig();
            if(tabularJSON != null){
                JSONArray columns = tabularJSON.optJSONArray("columns");
                // Integer division, so three columns get 33% each and the widths can add up to
                // less than 100.
                int defaultWidth = 100 / (columns != null ? columns.length() : 1);
                for (int i = 0; i < columns.length(); i++) {
                    String columnName = columns.optString(i);
                    // "In Octets" gives the column id "in_octets"; the field keeps the original
                    // name inside braces for the tabular lookup.
                    String columnId = columnName.replace(" ", "_").toLowerCase();
                    ColumnDefinition colDef = new ColumnDefinition(columnName, columnId, defaultWidth + "%");
                    widgetDef.addColumnDefinition(colDef);
                    Field field = new Field();
                    field.setColumnId(columnId);
                    field.setValue("{"+columnName+"}");
                    widgetConfig.addField(field);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Builds one row per child device of the widget's tab type, each holding built-in snap_*
     * values keyed by column id. Children are taken from the default lookup list when the type is
     * one of its keys, otherwise from the child mapping. Children absent from the caches or from
     * topology are skipped, and null values leave the cell out of that row.
     */
    private JSONArray processDefaultFields(Long deviceMOID, DeviceSnapshot snapshotConfig, WidgetDefinition widgetDef) throws Exception {
        TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        JSONArray rowData = new JSONArray();
        // The child type comes from the tab definition found for this widget id, not from the
        // widget's own configuration.
        TabDefinition childTabDefinition = snapConfigService.getTabDefinitionByWidgetId(snapshotConfig, widgetDef.getWidgetId());
        String childTemplateName = childTabDefinition.getDeviceType();
        // Logical-entity types take child names from the logical-entity cache and all others from
        // the device cache.
        boolean isLogicalEntityType = ConfV2Util.getInstance().isLogicalEntityType(childTemplateName);
        List<Long> childMapping;
        if(OpenFWUtil.getInstance().getDefaultChildDeviceLookupKeys().contains(childTemplateName)) {
            childMapping = OpenFWUtil.getInstance().getDefaultChildDeviceList(deviceMOID, childTemplateName);
        } else {
            childMapping = OpenFWUtil.getInstance().getChildMappingMOs(deviceMOID, childTemplateName, isLogicalEntityType);
        }
        List<Field> fields = widgetDef.getWidgetConfig().getApplicableFields();
        for(Long childMOID : childMapping) {
            String moName;
            if (isLogicalEntityType) {
                LogicalEntity logicalEntity = LogicalEntityCacheHandler.getInstance().getLogicalEntityByMOID(childMOID);
                moName = logicalEntity != null ? logicalEntity.getName() : null;
            } else {
                DeviceCache device = DeviceCacheHandler.getInstance().getDevice(childMOID);
                moName = device != null ? device.getName() : null;
            }
            if(moName == null) {
                continue;
            }
            ManagedObject childMO = topoAPI.getByName(moName);
            if (childMO == null) {
                SnapConfigConstants.LOG_ERR.log(Level.SEVERE, "ManagedObject not found for child MOID: " + childMOID);
                continue;
            }
            Map<String, Object> row = new HashMap<>();
            for (Field field : fields) {
                String fieldValue = getValueForDefaultField(childMO, field.getColumnId());
                if (fieldValue != null) {
                    row.put(field.getColumnId(), fieldValue);
                }
            }
            rowData.put(row);
        }
        return rowData;
    }

    /**
     * Builds colModelList and colNamesList from the widget's columns, plus the tabular actions.
     * Columns the current user may not see are left out of both lists together, so they stay
     * aligned by index. isDefaultFieldsAvailable holds exactly when none of the three row sources
     * is set, the same condition that sends tabular population to processDefaultFields.
     */
    public Map getWidgetGridData(WidgetDefinition widgetDef) {
        List<Map<String, Object>> columnModel = new LinkedList<>();
        List<String> columnNames = new LinkedList<>();
        boolean isDefaultFieldsAvailable = (widgetDef.getWidgetConfig().getColumnDataModel() == null || widgetDef.getWidgetConfig().getColumnDataModel().isEmpty()) && 
                                          (widgetDef.getWidgetConfig().getChildDeviceType() == null || widgetDef.getWidgetConfig().getChildDeviceType().isEmpty()) &&
                                          (widgetDef.getWidgetConfig().getMonitorDataSource() == null || widgetDef.getWidgetConfig().getMonitorDataSource().isEmpty());
        for (ColumnDefinition colDef : widgetDef.getColumnConfig()) {
            if (colDef.getAccessDefinition() != null && !colDef.getAccessDefinition().isAccessibleForUser(getCurrentUserId())) {
                SnapConfigConstants.LOG_OUT.log(Level.SEVERE, "SnapConfigUtil.getWidgetGridData() :: Access denied for user. Column ID: " + colDef.getColumnId());
                continue;
            }
            columnModel.add(colDef.getColumnModelData(isDefaultFieldsAvailable));
            columnNames.add(NmsUtil.GetString(colDef.getDisplayName()));
        }
        Map gridData = new HashMap<>();
        gridData.put("colModelList", columnModel);
        gridData.put("colNamesList", columnNames);
        gridData.put("gridActions", widgetDef.getWidgetConfig().getTabularAttributeData());
        return gridData;
    }

    /**
     * Combines visible tab data with layout data for the device page. When the only visible
     * top-level tab has children, its sub tabs become the top level and isChildTabsAvailable is
     * reported as false. hasChildTabs is set only for a tab that was added, so that single tab
     * always carries subTabs.
     */
    public Map<String, Object> getSnapshotTabLayoutData(DeviceSnapshot snapshot, long deviceMOID) {
        Map<String, Object> tabLayoutData = new HashMap<>();
        List<Map<String, Object>> widgetLayoutData = new ArrayList<>();
        List<Map<String, Object>> tabData = new ArrayList<>();

        boolean hasChildTabs = populateTabDefinitionData(deviceMOID, snapshot.getTabDefinitions(true), tabData);

        populateLayoutData(deviceMOID, snapshot, widgetLayoutData);

        if(hasChildTabs && tabData.size() == 1) {
            tabData = (List<Map<String, Object>>) tabData.get(0).get("subTabs"); // Single top-level tab: use its sub tabs directly
            hasChildTabs = false;
        }

        tabLayoutData.put("tabDefinitions", tabData);
        tabLayoutData.put("isChildTabsAvailable", hasChildTabs);
        tabLayoutData.put("layoutDefinitions", widgetLayoutData);
        return tabLayoutData;
    }

    /**
     * Emits one map per layout with the tab name as tabIdentifier and a widgetData list. Each
     * entry starts from the position config and is then overlaid with the widget definition
     * config, whose keys win on collision. Widgets the user may not see are dropped. A lookup
     * failure keeps the position with widgetType "unknown".
     */
    private void populateLayoutData(long deviceMOID, DeviceSnapshot snapshot, List<Map<String, Object>> layoutData) {
        for(TabLayout layoutDef : snapshot.getLayoutDefinitions()) {
            Map<String, Object> layoutInfo = new HashMap<>();
            layoutInfo.put("tabIdentifier", layoutDef.getTabName());

            List<Map<String, Object>> widgetPositions = new ArrayList<>();
            for(WidgetPosition widgetPosition : layoutDef.getWidgetPositions()) {
                Map<String, Object> widgetInfo = new HashMap<>();
                String widgetName = widgetPosition.getWidgetName();
                widgetInfo.putAll(widgetPosition.getWidgetPositionConfig());

                try {
                    // Fetch widget definition
                    WidgetDefinition widgetDef = snapConfigService.getSpecificWidgetDefinition(snapshot, widgetName);
                    if (widgetDef.getAccessDefinition() != null && !widgetDef.getAccessDefinition().isAccessibleForUser(getCurrentUserId())) {
                        SnapConfigConstants.LOG_OUT.log(Level.SEVERE, "SnapConfigUtil.populateLayoutData() :: Access denied for user. Widget ID: " + widgetName);
                        continue;
                    }
                    widgetInfo.putAll(widgetDef.getWidgetDefinitionConfig());
                } catch (Exception e) {
                    SnapConfigConstants.LOG_ERR.log(Level.SEVERE, "Error fetching widget definition for device MOID: "+deviceMOID+" and widget ID: " + widgetName, e);
                    // Set default widget info if not found
                    widgetInfo.put("widgetType", "unknown");
                }

                widgetPositions.add(widgetInfo);
            }
            layoutInfo.put("widgetData", widgetPositions);
            layoutData.add(layoutInfo);
        }
    }

    /**
     * Recursively converts tabs to maps, skipping inaccessible tabs together with their subtrees.
     * Count tabs for a default child type with no devices are hidden. Other count tabs get
     * countValue, the number of children as a string. The return value reports children at this
     * level only; the recursive call's result is ignored.
     */
    private boolean populateTabDefinitionData(long deviceMOID, List<TabDefinition> tabDefinitions, List<Map<String, Object>> tabData) {
        boolean hasChildTabs = false;
        for(TabDefinition tabDef : tabDefinitions) {
            if(tabDef.getAccessDefinition() != null && !tabDef.getAccessDefinition().isAccessibleForUser(getCurrentUserId())){
                SnapConfigConstants.LOG_OUT.log(Level.SEVERE, "Access denied for user to tab: " + tabDef.getDisplayName() + " (ID: " + tabDef.getTabName() + ")");
                continue;
            }
            Map<String, Object> tabInfo = new HashMap<>();
            tabInfo.putAll(tabDef.getTabDefinitionConfig());
            if(tabDef.isCount()) {
                if(OpenFWUtil.getInstance().getDefaultChildDeviceLookupKeys().contains(tabDef.getDeviceType())) {
                    List<Long> terminalDevices = OpenFWUtil.getInstance().getDefaultChildDeviceList(deviceMOID, tabDef.getDeviceType());
                    if (terminalDevices.isEmpty()) {
                        continue;
                    }
                }
                try {
                    // A count failure is logged and the tab is still shown, just without
                    // countValue.
                    tabInfo.put("countValue", getCountForMOInDeviceType(deviceMOID, tabDef.getDeviceType()));
                } catch (Exception e) {
                    SnapConfigConstants.LOG_ERR.log(Level.SEVERE, "Error evaluating count expression for tab: " + tabDef.getDisplayName(), e);
                }
            }
            if(tabDef.getChildren() != null && !tabDef.getChildren().isEmpty()) {
                hasChildTabs = true;
                List<Map<String, Object>> subTabData = new ArrayList<>();
                // The boolean argument passed to getChildren here matches the one used for
                // top-level tabs in getSnapshotTabLayoutData.
                populateTabDefinitionData(deviceMOID, tabDef.getChildren(true), subTabData);
                tabInfo.put("subTabs", subTabData);
            }
            tabData.add(tabInfo);
        }
        return hasChildTabs;
    }

    /**
     * Normalizes the formula, replaces each placeholder with a numeric scalar or monitor value,
     * and evaluates the result. For example "({Used}*100/{Total})" loses its outer parentheses,
     * and with Used=40 and Total=200 becomes "40*100/200" before evaluation. Unresolvable
     * references raise SnapConfigServiceException.
     */
    private String evaluateFunctionalExpr(long deviceMOID, String formula, Map<String, String> allScalarData) throws SnapConfigParseException, SnapConfigServiceException {
        // Normalize expression
        String expr = normalizeExpression(formula);
        SnapConfigConstants.LOG_OUT.log(Level.FINE, "Normalized expression: {0}", expr);

        // Replace field references with actual values from OpenFW
        String processedExpression = replaceFieldReferencesFromOpenFW(expr, deviceMOID, allScalarData);
        SnapConfigConstants.LOG_OUT.log(Level.FINE, "Expression after field replacement: {0}", processedExpression);

        String result = MathExpressionEvaluator.evaluate(processedExpression, formula);
        SnapConfigConstants.LOG_OUT.log(Level.FINE, "Final evaluation result: {0}", result);
        return result;
    }

    /**
     * Trims, then drops one leading "(" and one trailing ")" when both are present. Only the first
     * and last characters are checked. The input must not be null.
     */
    private String normalizeExpression(String expression) {
        String expr = expression.trim();
        // Remove surrounding parentheses if present
        if (expr.startsWith("(") && expr.endsWith(")")) {
            expr = expr.substring(1, expr.length() - 1);
        }
        return expr;
    }

    /**
     * Parses a width setting. "250px" is returned as the Integer 250 only when it lies within the
     * pixel limits, and null otherwise. A percentage below the minimum becomes "10%" and one above
     * the maximum becomes "100%"; any other percentage is returned unchanged. Other units return
     * null, and a non-numeric number part throws NumberFormatException.
     */
    public Object widthStrFormatter(String widthConfig) {
        if(widthConfig.endsWith("px")) {
            Integer pxValue = Integer.parseInt(widthConfig.replace("px", ""));
            if(pxValue >= SnapConfigXMLConstants.MIN_WIDTH_PX && pxValue <= SnapConfigXMLConstants.MAX_WIDTH_PX) {
                return pxValue;
            }
        } else if(widthConfig != null && !widthConfig.isEmpty() && widthConfig.endsWith("%")) {
            int percentValue = Integer.parseInt(widthConfig.replace("%", ""));
            if(percentValue < SnapConfigXMLConstants.MIN_WIDTH_PERCENT) {
                return "10%";
            } else if(percentValue > SnapConfigXMLConstants.MAX_WIDTH_PERCENT) {
                return "100%";
            }
            return widthConfig;
        }
        return null;
    }

    /**
     * For each {name}, a "monitor:" name reads this device's polled data, and any other name reads
     * the scalar map after brace trimming. Values pass through ensureNumericValue. A missing
     * scalar value, or a missing monitor value whose poll does not exist at all, raises
     * INVALID_FIELD_REFERENCE. Any other exception is logged and converted to that same error.
     */
    private String replaceFieldReferencesFromOpenFW(String expression, long deviceMOID, Map<String, String> allScalarData) throws SnapConfigServiceException {
        SnapConfigConstants.LOG_OUT.log(Level.FINE, "Replacing field references in expression: {0} for deviceMOID: {1}", new Object[]{expression, deviceMOID});
        String result = expression;
        Matcher matcher = FIELD_REFERENCE_PATTERN.matcher(expression);

        while (matcher.find()) {
            String fieldReference = matcher.group(0); // {fieldName}
            String fieldName = matcher.group(1); // fieldName
            SnapConfigConstants.LOG_OUT.log(Level.FINE, "Found field reference: {0}, field name: {1}", new Object[]{fieldReference, fieldName});

            try {
                String fieldValue;
                
                // Handle monitor DC data fields
                if (fieldName.startsWith("monitor:")) {
                    String pdName = fieldName.substring("monitor:".length());
                    String agentName = getAgentNameForDevice(deviceMOID);
                    Object monitorValue = resolveMonitorValue(agentName, deviceMOID, pdName, null);
                    fieldValue = monitorValue != null ? monitorValue.toString() : null;
                    
                    // When the poll exists but has no value yet, no error is raised and the
                    // placeholder stays unreplaced, so evaluation decides what happens to it.
                    if (fieldValue == null && !OpenFWUtil.getInstance().isPolledDataAvailable(agentName, pdName)) {
                        throw new SnapConfigServiceException(SnapConfigErrConstants.SNAP_ERR_INVALID_FIELD_REFERENCE, fieldName);
                    }
                    
                    if (fieldValue != null) {
                        String numericValue = MathExpressionEvaluator.ensureNumericValue(fieldValue);
                        result = result.replace(fieldReference, numericValue);
                    }
                } else {
                    // Use passed allScalarData instead of calling OpenFW again
                    String actualFieldName = getActualFieldName(fieldName);
                    fieldValue = allScalarData.get(actualFieldName);
                    SnapConfigConstants.LOG_OUT.log(Level.FINE, "Field value resolved: {0} -> {1}", new Object[]{fieldName, fieldValue});

                    if (fieldValue == null) {
                        throw new SnapConfigServiceException(SnapConfigErrConstants.SNAP_ERR_INVALID_FIELD_REFERENCE, fieldName);
                    }
                    String numericValue = MathExpressionEvaluator.ensureNumericValue(fieldValue);

                    // Replace every occurrence of the field reference
                    result = result.replace(fieldReference, numericValue);
                }
            } catch (SnapConfigServiceException e) {
                throw e;
            } catch (Exception e) {
                SnapConfigConstants.LOG_ERR.log(Level.SEVERE, "Error getting field value for: " + fieldName, e);
                throw new SnapConfigServiceException(SnapConfigErrConstants.SNAP_ERR_INVALID_FIELD_REFERENCE, fieldName);
            }
        }
        SnapConfigConstants.LOG_OUT.log(Level.FINE, "Field replacement completed. Final result: {0}", new Object[]{result});
        return result;
    }

    /**
     * Row variant used by tabular formulas. Names are lowercased to match the column index keys. A
     * missing or null cell becomes "0", so formulas still evaluate.
     */
    private String replaceFieldReferencesFromRow(String expression, JSONArray row, Map<String, Integer> columnIndexMap) {
        String result = expression;
        Matcher matcher = FIELD_REFERENCE_PATTERN.matcher(expression);

        while (matcher.find()) {
            String fieldReference = matcher.group(0); // {fieldName}
            String fieldName = matcher.group(1); // fieldName
            SnapConfigConstants.LOG_OUT.log(Level.FINE, "Found field reference: {0}, field name: {1}", new Object[]{fieldReference, fieldName});

            String fieldValue = getFieldValueFromRow(fieldName.toLowerCase(), row, columnIndexMap, true);
            SnapConfigConstants.LOG_OUT.log(Level.FINE, "Field value from row: {0}", fieldValue);

            result = result.replace(fieldReference, fieldValue);
        }
        SnapConfigConstants.LOG_OUT.log(Level.FINE, "Row field replacement completed. Final result: {0}", new Object[]{result});
        return result;
    }

    /**
     * Removes every brace and trims, so "{monitor:CPU}" becomes "monitor:CPU" and " {A}{B} "
     * becomes "AB". A null input throws.
     */
    public static String getActualFieldName(String fieldPlaceHolder) {
        return fieldPlaceHolder.trim().replaceAll("\\{", "").replaceAll("\\}", "").trim();
    }

    /**
     * An empty field map returns an empty array without fetching. Otherwise it fetches the
     * device's tabular data for the named column; fetch failures become FETCHING_TABULAR_DATA.
     * Missing data or a missing "columns" or "data" array gives an empty result. If any field has
     * a formula, every field goes through the formula path, which also handles plain placeholders.
     */
    private JSONArray evaluateTabularFieldValue(Long deviceMOID, String columnName, Map<String, Field> rawFieldData, String defaultFieldValue) throws SnapConfigParseException, SnapConfigServiceException {
        if (rawFieldData.isEmpty()) {
            return new JSONArray();
        }

        JSONObject tabularData = null;
        try {
            tabularData = OpenFWUtil.getInstance().getTabularDataForDevice(deviceMOID, columnName);
        } catch (Exception e) {
            throw new SnapConfigServiceException(SnapConfigErrConstants.SNAP_ERR_FETCHING_TABULAR_DATA, e, columnName);
        }

        SnapConfigConstants.LOG_OUT.log(Level.INFO, "SnapConfigUtil.evaluateTabularFieldValue() :: Got tabularData for device MOID: " + deviceMOID + ", Field Value: " + columnName + ", Result: " + tabularData);

        if (tabularData == null) {
            return new JSONArray();
        }

        JSONArray columns = tabularData.optJSONArray("columns");
        JSONArray dataRows = tabularData.optJSONArray("data");

        if (columns == null || dataRows == null) {
            return new JSONArray();
        }

        // A single formula field is enough to switch all columns to per-row expression evaluation.
        boolean hasFormulas = rawFieldData.values().stream()
                .anyMatch(field -> field.getFormula() != null);

        if (hasFormulas) {
            return evaluateTabularFormulas(columns, dataRows, rawFieldData, defaultFieldValue);
        } else {
            return constructRowsDataFromModel(columns, dataRows, rawFieldData, defaultFieldValue);
        }
    }

    /**
     * Column names are lowercased into an index map. Each entry of "data" that is an array becomes
     * one ordered row map keyed by column id, and other entries are skipped. A field uses its
     * formula if present, else its value placeholder. A failing cell gets the default value and
     * does not affect the rest of its row.
     */
    private JSONArray evaluateTabularFormulas(JSONArray columns, JSONArray dataRows, Map<String, Field> rawFieldData, String defaultFieldValue) throws SnapConfigParseException {
        JSONArray resultArray = new JSONArray();

        Map<String, Integer> columnIndexMap = new LinkedHashMap<>();
        for (int j = 0; j < columns.length(); j++) {
            columnIndexMap.put(columns.optString(j).toLowerCase(), j);
        }

        int dataRowsLength = dataRows.length();
        for (int i = 0; i < dataRowsLength; i++) {
            JSONArray row = dataRows.optJSONArray(i);
            if (row != null) {
                Map<String, Object> rowResult = new LinkedHashMap<>();

                for (String columnId : rawFieldData.keySet()) {
                    Field fieldData = rawFieldData.get(columnId);
                    try {
                        String expression = fieldData.getFormula() != null ? fieldData.getFormula() : fieldData.getValue();
                        String evaluatedValue = evaluateFieldExpression(expression, row, columnIndexMap);

                        if (evaluatedValue != null && !evaluatedValue.isEmpty()) {
                            // The unit is appended only to non-empty results; empty results show
                            // the localized default.
                            evaluatedValue += (fieldData.getUnit() != null ? " " + fieldData.getUnit() : "");
                            rowResult.put(columnId, evaluatedValue);
                        } else {
                            rowResult.put(columnId, NmsUtil.GetString(defaultFieldValue));
                        }
                    } catch (Exception e) {
                        SnapConfigConstants.LOG_ERR.log(Level.SEVERE, "Error evaluating field expression: " + fieldData.getFormula() + " for row: " + i, e);
                        rowResult.put(columnId, NmsUtil.GetString(defaultFieldValue));
                    }
                }

                resultArray.put(rowResult);
            }
        }

        return resultArray;
    }

    /**
     * Expressions that the evaluator reports as formulas are computed with row values. Anything
     * else is treated as a single placeholder whose raw cell text is returned, and a missing cell
     * returns "".
     */
    private String evaluateFieldExpression(String fieldExpression, JSONArray row, Map<String, Integer> columnIndexMap) throws SnapConfigParseException {
        if (MathExpressionEvaluator.containsFormula(fieldExpression)) {
            SnapConfigConstants.LOG_OUT.log(Level.FINE, "Expression contains formula, evaluating with row context");
            String result = evaluateFormulaWithReplacement(fieldExpression, row, columnIndexMap, null);
            SnapConfigConstants.LOG_OUT.log(Level.FINE, "Formula evaluation result: {0}", result);
            return result;
        } else {
            String fieldName = getActualFieldName(fieldExpression).toLowerCase();
            SnapConfigConstants.LOG_OUT.log(Level.FINE, "Field name extracted: {0}", fieldName);
            String result = getFieldValueFromRow(fieldName, row, columnIndexMap, false);
            SnapConfigConstants.LOG_OUT.log(Level.FINE, "Field value: {0}", result);
            return result;
        }
    }

    /**
     * Looks up the lowercased column name's index and reads that cell from the row. A missing
     * column, an index past the row's end or a null cell gives "0" when ensureNumeric is set, so
     * arithmetic still works, and "" otherwise, so display code shows the default value.
     */
    private String getFieldValueFromRow(String fieldName, JSONArray row, Map<String, Integer> columnIndexMap, boolean ensureNumeric) {
        Integer colIndex = columnIndexMap.get(fieldName);
        if (colIndex != null && colIndex < row.length()) {
            Object cellValue = row.opt(colIndex);
            if (cellValue != null) {
                String value = cellValue.toString();
                String result = ensureNumeric ? MathExpressionEvaluator.ensureNumericValue(value) : value;
                SnapConfigConstants.LOG_OUT.log(Level.FINE, "Final field value: {0} (original: {1})", new Object[]{result, value});
                return result;
            }
        }
        String defaultValue = ensureNumeric ? "0" : "";
        SnapConfigConstants.LOG_OUT.log(Level.FINE, "Using default value: {0}", defaultValue);
        return defaultValue;
    }

    /**
     * Normalizes, replaces placeholders with this row's numeric values, and evaluates. The
     * original formula is passed to the evaluator alongside the processed text.
     */
    private String evaluateFormulaWithReplacement(String formula, JSONArray row, Map<String, Integer> columnIndexMap, JSONArray columns) throws SnapConfigParseException {
        String expression = normalizeExpression(formula);
        SnapConfigConstants.LOG_OUT.log(Level.FINE, "Normalized formula expression: {0}", expression);
        String processedExpression = replaceFieldReferencesFromRow(expression, row, columnIndexMap);
        SnapConfigConstants.LOG_OUT.log(Level.FINE, "Formula after field replacement: {0}", processedExpression);
        String result = MathExpressionEvaluator.evaluate(processedExpression, formula);
        SnapConfigConstants.LOG_OUT.log(Level.FINE, "Formula evaluation result: {0}", result);
        return result;
    }

    /**
     * Direct mapping without formulas. Each field's placeholder names a column, matched
     * case-insensitively. For example, with columns ["Name","In Octets"], field "{In Octets}" with
     * unit "bytes" and row ["Gi0/1","1200"], the cell becomes "1200 bytes". Empty or missing cells
     * get the default value.
     */
    private JSONArray constructRowsDataFromModel(JSONArray columns, JSONArray dataRows, Map<String, Field> rawFieldValues, String defaultFieldValue) {
        JSONArray resultArray = new JSONArray();

        Map<String, Integer> fieldIndexMap = new LinkedHashMap<>();
        for (int j = 0; j < columns.length(); j++) {
            fieldIndexMap.put(columns.optString(j).toLowerCase(), j);
        }

        int dataRowsLength = dataRows.length();
        for (int i = 0; i < dataRowsLength; i++) {
            JSONArray row = dataRows.optJSONArray(i);
            if (row != null) {
                Map rowResult = new LinkedHashMap<>();

                for (String columnId : rawFieldValues.keySet()) {
                    Field fieldData = rawFieldValues.get(columnId);
                    String fieldName = getActualFieldName(fieldData.getValue()).toLowerCase();

                    String fieldValue = getFieldValueFromRow(fieldName, row, fieldIndexMap, false);

                    if (fieldValue != null && !fieldValue.isEmpty()) {
                        String value = fieldValue + (fieldData.getUnit() != null ? " " + fieldData.getUnit() : "");
                        rowResult.put(columnId, value);
                    } else {
                        rowResult.put(columnId, NmsUtil.GetString(defaultFieldValue));
                    }
                }

                resultArray.put(rowResult);
            }
        }

        return resultArray;
    }

    /**
     * Counts children of the given type as a string, using the default lookup list for its keys
     * and the child mapping otherwise. Any failure is logged and reported as "0", so a tab shows
     * zero rather than disappearing.
     */
    private String getCountForMOInDeviceType(Long deviceMOID, String countDeviceType) throws SnapConfigServiceException {
        try {
            List<Long> childMapping = new ArrayList<>();
            if(OpenFWUtil.getInstance().getDefaultChildDeviceLookupKeys().contains(countDeviceType)) {
                childMapping = OpenFWUtil.getInstance().getDefaultChildDeviceList(deviceMOID, countDeviceType);
            } else {
                childMapping = OpenFWUtil.getInstance().getChildMappingMOs(deviceMOID, countDeviceType);
            }
            return String.valueOf(childMapping.size());
        } catch (Exception e) {
            SnapConfigConstants.LOG_ERR.log(Level.SEVERE, "Error while fetching count for child device type: " + countDeviceType + " for device MOID: " + deviceMOID, e);
            return "0";
        }
    }

    /**
     * Order matters: the tab step also creates one tabular widget per child type, and the scalar
     * and tabular steps then add their widgets. Each new widget takes max id + 1, so the ids
     * increase across the steps. An exception stops the remaining steps and is only logged,
     * leaving whatever was already added in the snapshot.
     */
    public void populateDefaultSnapConfig(DeviceSnapshot snapshotData, String deviceTemplateName, String category) {
        try {
            // Step 1: Children tab definitions
            populateDefaultTabDefinitionData(snapshotData, deviceTemplateName);

            // Step 2: Default scalar widget and layout
            populateDefaultScalarWidgetData(snapshotData, deviceTemplateName, category);

            // Step 3: Default tabular widgets for each column and tabs
            populateDefaultTabularWidgetData(snapshotData, deviceTemplateName, category);

        } catch (SnapConfigParseException e) {
            SnapConfigConstants.LOG_ERR.log(Level.SEVERE, "Error populating default snapshot config for template: " + deviceTemplateName, e);
        } catch (SnapConfigServiceException e) {
            SnapConfigConstants.LOG_ERR.log(Level.SEVERE, "Error fetching tabular data for template: " + deviceTemplateName, e);
        }
    }

    /**
     * Replaces the snapshot's tabs with one top-level tab per type in the hierarchy. The
     * template's own tab wraps the existing tabs as children. Each child type gets a count tab
     * plus a generated tabular widget in that tab's layout. Script device packages also get a
     * count tab per default child lookup key. The hierarchy list always contains the template
     * itself.
     */
    private void populateDefaultTabDefinitionData(DeviceSnapshot snapshotData, String deviceTemplateName) throws SnapConfigParseException {
        List<String> allDevicePackages = getAllDeviceTypesInHierarchy(deviceTemplateName);
        if (allDevicePackages != null && !allDevicePackages.isEmpty()) {
            Hashtable deviceTypeVsIcon = OIDDataUtil.getInstance().getDeviceTypeVsIconMap();
            SnapConfigConstants.LOG_OUT.log(Level.INFO, "SnapConfigUtil.populateDefaultTabDefinitionData() :: All Child Device Packages: " + allDevicePackages);
            
            // Handle Logical Entity type device templates
            boolean isLogicalEntityType = ConfV2Util.getInstance().isLogicalEntityType(deviceTemplateName);
            // For logical entities without a custom snapshot XML, all widgets are removed, layouts
            // are emptied and the monitors tab is dropped before the remaining tabs are wrapped as
            // children.
            if(isLogicalEntityType && !snapshotData.isCustomSnapshotXml()) {
                // If custom snapshot is not configured, simplify default snapshot config for logical entity types
                modifySnapshotForLogicalEntityType(snapshotData);
                SnapConfigConstants.LOG_OUT.log(Level.INFO, "SnapConfigUtil.populateDefaultTabDefinitionData() :: Modified snapshot for logical type :" + snapshotData.toString());
            }
            // Order counts from 1 across hierarchy tabs and then default child tabs, so the
            // default ones always sort last.
            int order = 1;
            List<TabDefinition> tabDefinitions = new ArrayList<>();
            for(String templateName : allDevicePackages) {
                // "Edge Router" becomes "edge_router_tab". When that name exists, five characters
                // of a random UUID are appended to keep it unique.
                String tabName = (templateName.replace(" ", "_") + "_tab").toLowerCase();
                if(SnapConfigService.getInstance().isTabNamePresent(snapshotData, tabName)) {
                    tabName += "_" + UUID.randomUUID().toString().substring(0, 5);
                }
                TabDefinition tabHierarchy = new TabDefinition(templateName, tabName);
                tabHierarchy.setOrder(order++);
                // Icons come from the device-type icon map, falling back to "workstation.png".
                String icon = (String) deviceTypeVsIcon.getOrDefault(templateName, "workstation.png"); // Use custom icon or default
                if(templateName.equals(deviceTemplateName)) {
                    // The current tabs become children of the template's own tab, which shows no
                    // count.
                    tabHierarchy.setChildren(snapshotData.getTabDefinitions());
                    tabHierarchy.setCount(false);
                    tabHierarchy.setIcon(icon);
                } else {
                    tabHierarchy.setCount(true);
                    tabHierarchy.setDeviceType(templateName);
                    tabHierarchy.setIcon(icon);
                    populateTabularDataForChildDevice(snapshotData, templateName, tabName);
                }
                tabDefinitions.add(tabHierarchy);
            }

            // Add default child device types
            if(OpenFWUtil.getInstance().isScriptDevicePackage(deviceTemplateName)) {
                for(String lookupKey : OpenFWUtil.getInstance().getDefaultChildDeviceLookupKeys()) {
                    String displayName = NmsUtil.GetString(lookupKey);
                    String tabName = (lookupKey.replace(" ", "_") + "_tab").toLowerCase();
                    TabDefinition terminalTabDef = new TabDefinition(displayName, tabName);
                    terminalTabDef.setDeviceType(lookupKey);
                    terminalTabDef.setOrder(order++);
                    terminalTabDef.setCount(true);
                    terminalTabDef.setIcon(OpenFWConfig.getInstance().getDefaultChildDeviceIcon(lookupKey));
                    populateTabularDataForChildDevice(snapshotData, lookupKey, tabName);
                    tabDefinitions.add(terminalTabDef);
                }
            }
            snapshotData.setTabDefinitions(tabDefinitions);
        } else {
            SnapConfigConstants.LOG_OUT.log(Level.INFO, "SnapConfigUtil.populateDefaultTabDefinitionData() :: No Child Device Packages found for device template: " + deviceTemplateName);
        }
    }

    /**
     * Empties each layout's widget list, removes all widget definitions and drops the tab named
     * "tab-monitors". The tabs and layouts themselves remain.
     */
    private void modifySnapshotForLogicalEntityType(DeviceSnapshot snapshotData) {
        // Remove the widgets from all layouts, leaving blank layouts
        snapshotData.getLayoutDefinitions().forEach(layoutDef -> layoutDef.getWidgetPositions().clear());
        // Remove all widget definitions
        snapshotData.getWidgetDefinitions().clear();
        // Remove monitor tab from the snapshot data
        snapshotData.getTabDefinitions().removeIf(tabDef -> "tab-monitors".equals(tabDef.getTabName()));
    }

    /**
     * Creates a generated table widget named "<type>_tabular" whose columns are the built-in
     * snap_* fields: the logical list for logical-entity types, otherwise the regular list. Parent
     * name is always removed, and device type is removed unless the type is a default child lookup
     * key. The widget is placed in the layout of the given tab.
     */
    private void populateTabularDataForChildDevice(DeviceSnapshot snapshotData, String deviceTemplateName, String tabName) throws SnapConfigParseException {
        // Default tabular widget configuration
        String widgetName = (deviceTemplateName.replace(" ", "_") + "_tabular").toLowerCase();
        if(SnapConfigService.getInstance().isWidgetNamePresent(snapshotData, widgetName)) {
            widgetName += "_" + UUID.randomUUID().toString().substring(0, 5); // Ensure widget name is unique
        }
        String displayName = deviceTemplateName;
        if(OpenFWUtil.getInstance().getDefaultChildDeviceLookupKeys().contains(deviceTemplateName)) {
            displayName = NmsUtil.GetString(deviceTemplateName);
        }
        // The display name is the type, localized for default lookup keys, followed by a localized
        // suffix.
        displayName += " " + NmsUtil.GetString("msp.billing.invoicedetails.export.pdf.details");
        WidgetDefinition widgetDef = new WidgetDefinition(findNextWidgetId(snapshotData), widgetName, displayName, "table");

        WidgetConfig widgetConfig = new WidgetConfig();
        widgetConfig.setTabularAttributes(null, true, true, true, true);
        List<Field> fields = new LinkedList<>();
        List<ColumnDefinition> columnDefinitions = new LinkedList<>();
        // Check Expected tab content type 
        boolean isLogicalEntityType = ConfV2Util.getInstance().isLogicalEntityType(deviceTemplateName);
        List<String> defaultFieldNames = new ArrayList<>();
        if(isLogicalEntityType) {
            defaultFieldNames.addAll(SnapConfigConstants.ALLOWED_LOGICAL_DEFAULT_FIELD_VALUES);
        } else {
            defaultFieldNames.addAll(SnapConfigConstants.ALLOWED_DEFAULT_FIELD_VALUES);
        }
        // Remove default fields not applicable for child devices
        defaultFieldNames.remove("snap_parentDeviceName");
        if(!OpenFWUtil.getInstance().getDefaultChildDeviceLookupKeys().contains(deviceTemplateName)) {
            defaultFieldNames.remove("snap_deviceType");
        }
        // Integer division over visible fields only, so seven fields get 14% each. Hidden
        // companion columns add no width.
        int defaultWidth = 100 / defaultFieldNames.size();
        for(String defaultFieldName : defaultFieldNames) {
            fields.add(new Field(defaultFieldName, "{"+defaultFieldName+"}"));
            ColumnDefinition columnDefinition = new ColumnDefinition(NmsUtil.GetString("webclient.openfw.snap.widget.column."+defaultFieldName), defaultFieldName, defaultWidth + "%");
            // Predefined formatters are attached by field name from the default formatter map.
            if(SnapConfigConstants.DEFAULT_FIELD_FORMATTER_MAP.containsKey(defaultFieldName)) {
                // Add default formatters for predefined fields
                columnDefinition.setFormatterStr(SnapConfigConstants.DEFAULT_FIELD_FORMATTER_MAP.get(defaultFieldName));
            }
            columnDefinitions.add(columnDefinition);
            // A field with a companion in the hidden-field map gets a hidden, non-sortable column
            // right after it. Its field reads "{hidden name}", so the value travels in the row
            // data without being shown.
            if(SnapConfigConstants.DEFAULT_HIDDEN_FIELD_MAP.containsKey(defaultFieldName)) {
                // Add hidden fields for predefined hidden fields
                String hiddenField = SnapConfigConstants.DEFAULT_HIDDEN_FIELD_MAP.get(defaultFieldName);
                fields.add(new Field(hiddenField, "{"+hiddenField+"}"));
                ColumnDefinition hiddenCol = new ColumnDefinition(hiddenField, hiddenField);
                hiddenCol.setHidden(true);
                hiddenCol.setSortable(false);
                columnDefinitions.add(hiddenCol);
            }
        }
        widgetConfig.setFields(fields);
        widgetDef.setWidgetConfig(widgetConfig);
        widgetDef.setColumnConfig(columnDefinitions);
        widgetDef.setInternallyGenerated(true);
        snapshotData.addWidgetDefinition(widgetDef);
        addWidgetToLeafLayout(snapshotData, tabName, widgetName);
    }

    /**
     * The list always starts with the template itself. OpenFW script packages are checked before
     * ConfV2 templates, and only one source contributes children.
     */
    private List<String> getAllDeviceTypesInHierarchy(String deviceTemplateName) {
        List<String> childDevicePackages = new ArrayList<>();
        // Always include the parent device
        childDevicePackages.add(deviceTemplateName);

        if (OpenFWUtil.getInstance().isScriptDevicePackage(deviceTemplateName)) {
            // OpenFW logic
            childDevicePackages.addAll(OpenFWUtil.getInstance().getAllChildDevicePackages(deviceTemplateName));
        } else if (ConfTemplateProvider.getInstance().isConfV2Template(deviceTemplateName)) {
            // ConfFW logic
            childDevicePackages.addAll(ConfTemplateProvider.getInstance().getAllChildDevicePackages(deviceTemplateName));
        }
        return childDevicePackages;
    }

    /**
     * Generates a key-value widget from the template's type 1 and 2 columns, one field
     * "{DISPLAY_NAME}" per DTColumnDetails row. With no rows, no widget is added. For logical
     * entities the widget is renamed to the inventory summary and, when a parent template exists,
     * gets a first field linking to the parent's name. The widget goes into the "tab-summary"
     * layout.
     */
    private void populateDefaultScalarWidgetData(DeviceSnapshot snapshotData, String deviceTemplateName, String category) throws SnapConfigParseException {
        String widgetName = (deviceTemplateName.replace(" ", "_") + "_scalar").toLowerCase();
        if(SnapConfigService.getInstance().isWidgetNamePresent(snapshotData, widgetName)) {
            widgetName += "_" + UUID.randomUUID().toString().substring(0, 5);
        }
        String displayName = NmsUtil.GetString("webclient.openfw.script.widget.name.scalarData");
        WidgetDefinition widgetDef = new WidgetDefinition(findNextWidgetId(snapshotData), widgetName, displayName, "keyvalue");
        try {
            List<Integer> columnTypes = Arrays.asList(1, 2);
            DataObject columnDO = OpenFWUtil.getInstance().getColumnDataBasedOnType(deviceTemplateName, category, columnTypes);

            if (columnDO == null || columnDO.isEmpty()) {
                SnapConfigConstants.LOG_ERR.log(Level.SEVERE, "No scalar column data found for device template: " + deviceTemplateName);
                return;
            }
            SnapConfigConstants.LOG_OUT.log(Level.INFO, "SnapConfigUtil.populateDefaultScalarWidgetData() :: Creating scalar widget for Device Template: " + deviceTemplateName);

            WidgetConfig widgetConfig = new WidgetConfig();
            Iterator<Row> rowIterator = columnDO.getRows("DTColumnDetails");
            while (rowIterator.hasNext()) {
                Row row = rowIterator.next();
                Field field = new Field();
                field.setDisplayName((String) row.get("DISPLAY_NAME"));
                field.setValue("{"+row.get("DISPLAY_NAME")+"}");
                widgetConfig.addField(field);
            }
            // Check Expected tab content type 
            if(ConfV2Util.getInstance().isLogicalEntityType(deviceTemplateName)) {
                widgetDef.setDisplayName(NmsUtil.GetString("webclient.inventory.summary"));
                String parentType = ConfTemplateProvider.getInstance().getParentDeviceTemplate(deviceTemplateName);
                if(parentType != null && !parentType.isEmpty()) {
                    Field parentDeviceField = new Field();
                    parentDeviceField.setDisplayName(parentType);
                    parentDeviceField.setValue("{snap_parentDeviceName}");
                    // The parent field reads "{snap_parentDeviceName}", which
                    // getValueForDefaultField resolves, and the moLink formatter renders it as a
                    // link.
                    parentDeviceField.setFormatter("moLink", "getParentMOName");
                    // Add parent device as first field
                    widgetConfig.getFields().add(0, parentDeviceField);
                }
            }
            widgetDef.setWidgetConfig(widgetConfig);
            widgetDef.setInternallyGenerated(true);
            snapshotData.addWidgetDefinition(widgetDef);
            addWidgetToLeafLayout(snapshotData, "tab-summary", widgetName);
        } catch (DataAccessException dEx) {
            SnapConfigConstants.LOG_ERR.log(Level.SEVERE, "Error populating scalar widget data for template: " + deviceTemplateName, dEx);
        }
    }

    /**
     * Highest existing widget id plus one, or 1 when the snapshot has none. For example, ids 3 and
     * 7 give 8.
     */
    private long findNextWidgetId(DeviceSnapshot snapshotData) {
        return snapshotData.getWidgetDefinitions().stream()
                .mapToLong(WidgetDefinition::getWidgetId)
                .max()
                .orElse(0) + 1L;
    }

    /**
     * Finds the layout for the tab by name, creating and registering it if absent. The widget is
     * appended at the next row (highest row + 1, or 1 when empty) in column 1 at full width. For
     * example, rows 1 and 2 give row 3.
     */
    private void addWidgetToLeafLayout(DeviceSnapshot snapshotData, String tabName, String widgetName) throws SnapConfigParseException {
        TabLayout layout = snapshotData.getLayoutDefinitions().stream()
                .filter(l -> tabName.equals(l.getTabName()))
                .findFirst()
                .orElse(null);
        if (layout == null) {
            layout = new TabLayout();
            layout.setTabName(tabName);
            snapshotData.addLayoutDefinition(layout);
        }
        int nextRow = layout.getWidgetPositions().stream()
                .mapToInt(WidgetPosition::getRow)
                .max()
                .orElse(0) + 1;
        WidgetPosition widgetPos = new WidgetPosition(widgetName, nextRow, 1, "100%");
        layout.addWidgetPosition(widgetPos);
    }

    /**
     * Generates one table widget per type 3 column of the template, each bound to its data-frame
     * table and column. They get no columns here; addDynamicFieldsForInternalWidget builds them at
     * request time from the OpenFW table. Every widget goes into the "tab-summary" layout.
     */
    private void populateDefaultTabularWidgetData(DeviceSnapshot snapshotData, String deviceTemplateName, String category) throws SnapConfigParseException, SnapConfigServiceException {
        try {
            DataObject columnDO = OpenFWUtil.getInstance().getColumnDataBasedOnType(deviceTemplateName, category, Arrays.asList(3));

            if (columnDO == null || columnDO.isEmpty()) {
                SnapConfigConstants.LOG_ERR.log(Level.SEVERE, "No tabular column data found for device template: " + deviceTemplateName);
                return;
            }
            Iterator<Row> dtColumnDetailsRows = columnDO.getRows("DTColumnDetails");
            while (dtColumnDetailsRows.hasNext()) {
                Row columnDetail = dtColumnDetailsRows.next();
                String displayName = (String) columnDetail.get("DISPLAY_NAME");
                // "Edge Router" with column "Interface Table" gives
                // "edge_router_interface_table_tabular".
                String widgetName = (deviceTemplateName.replace(" ", "_") + "_" + displayName.replace(" ", "_") + "_tabular").toLowerCase();
                if(SnapConfigService.getInstance().isWidgetNamePresent(snapshotData, widgetName)) {
                    widgetName += "_" + UUID.randomUUID().toString().substring(0, 5); // Ensure widget name is unique
                }
                String widgetDisplayName = displayName; // Use column display name as widget display name
                WidgetDefinition widgetDef = new WidgetDefinition(findNextWidgetId(snapshotData), widgetName, widgetDisplayName, "table");
                // The table row is looked up in DTTableDetails for this column row and supplies
                // the table name stored on the widget.
                Row tableMeta = columnDO.getRow("DTTableDetails", columnDetail);
                String tableName = (String) tableMeta.get("TABLE_NAME");
                SnapConfigConstants.LOG_OUT.log(Level.INFO, "SnapConfigUtil.populateDefaultTabularWidgetData() :: Creating tabular widget for table: " + tableName + ", Device Template: " + deviceTemplateName);
                String dfColumnName = columnDetail.getString("COLUMN_NAME");
                String colDisplayName = columnDetail.getString("DISPLAY_NAME");
                WidgetConfig widgetConfig = new WidgetConfig();
                widgetDef.setInternallyGenerated(true);
                widgetDef.setDFTableProps(tableName, dfColumnName);
                // The column display name is passed as the first tabular attribute of the widget
                // configuration.
                widgetConfig.setTabularAttributes(colDisplayName, true, true, true, true);
                widgetDef.setWidgetConfig(widgetConfig);
                snapshotData.addWidgetDefinition(widgetDef);
                addWidgetToLeafLayout(snapshotData, "tab-summary", widgetName);
            }
        } catch (DataAccessException e) {
            SnapConfigConstants.LOG_ERR.log(Level.SEVERE, "Error while loading tabular widget configuration", e);
        }
    }

    /**
     * Builds one row per child of the widget's child device type, keyed by column id. Each field
     * resolves from monitor data, from built-in or hidden default fields, from the child's scalar
     * data, or from its formula, in that order. Children without a cached name or topology object
     * are skipped. A null value shows the localized default, and otherwise the unit is appended
     * after a space.
     */
    private JSONArray processChildDeviceFieldsWithMonitorData(long parentMOID, WidgetDefinition widgetDef, String defaultFieldValue) throws Exception {
        TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        JSONArray rowData = new JSONArray();

        String childDeviceType = widgetDef.getWidgetConfig().getChildDeviceType();
        boolean isLogicalEntityType = ConfV2Util.getInstance().isLogicalEntityType(childDeviceType);
        List<Long> childMapping;
        
        if(OpenFWUtil.getInstance().getDefaultChildDeviceLookupKeys().contains(childDeviceType)) {
            childMapping = OpenFWUtil.getInstance().getDefaultChildDeviceList(parentMOID, childDeviceType);
        } else {
            childMapping = OpenFWUtil.getInstance().getChildMappingMOs(parentMOID, childDeviceType, isLogicalEntityType);
        }
        
        List<Field> fields = widgetDef.getWidgetConfig().getApplicableFields();
        for (Long childMOID : childMapping) {
            String moName = null;
            if (isLogicalEntityType) {
                LogicalEntity logicalEntity = LogicalEntityCacheHandler.getInstance().getLogicalEntityByMOID(childMOID);
                moName = logicalEntity != null ? logicalEntity.getName() : null;
            } else {
                DeviceCache device = DeviceCacheHandler.getInstance().getDevice(childMOID);
                moName = device != null ? device.getName() : null;
            }
            if (moName == null) {
                SnapConfigConstants.LOG_ERR.log(Level.SEVERE, "SnapConfigUtil.processChildDeviceFieldsWithMonitorData() :: Device name not found for child MOID: " + childMOID);
                continue;
            }
            ManagedObject childMO = topoAPI.getByName(moName);
            if (childMO == null) {
                SnapConfigConstants.LOG_ERR.log(Level.SEVERE, "ManagedObject not found for child MOID: " + childMOID);
                continue;
            }
            // Loaded lazily and at most once per child, only when a field actually needs scalar
            // data.
            Map<String, String> childScalarData = null;
            Map<String, Object> row = new HashMap<>();
            for (Field field : fields) {
                // Handle monitor DC data fields
                String fieldValue = field.getValue();
                Object resolvedValue = null;
                
                // Check if field is monitor data (starts with "monitor:")
                String actualFieldName = fieldValue != null ? getActualFieldName(fieldValue) : null;

                if (actualFieldName != null && actualFieldName.startsWith("monitor:")) {
                    String pdName = actualFieldName.substring("monitor:".length());
                    // The child's name is passed as agent name; the poll itself is found by the
                    // child MOID.
                    resolvedValue = resolveMonitorValue(moName, childMOID, pdName, field.getInstance());
                } else if (fieldValue != null) {
                    // Default fields and custom scalar data
                    if (SnapConfigConstants.ALLOWED_DEFAULT_FIELD_VALUES.contains(actualFieldName) || SnapConfigConstants.DEFAULT_HIDDEN_FIELD_MAP.containsValue(actualFieldName)) {
                        resolvedValue = getValueForDefaultField(childMO, actualFieldName);
                    } else {
                        if(childScalarData == null) {
                            childScalarData = OpenFWUtil.getInstance().getAllScalarDataForDevice(childMOID);
                        }
                        resolvedValue = childScalarData.get(actualFieldName);
                    }
                } else if (field.getFormula() != null) {
                    if(childScalarData == null) {
                        childScalarData = OpenFWUtil.getInstance().getAllScalarDataForDevice(childMOID);
                    }
                    // Handle formula fields
                    resolvedValue = evaluateFormulaWithMonitorData(field.getFormula(), moName, childMOID, childScalarData);
                }
                
                if (resolvedValue == null) {
                    resolvedValue = NmsUtil.GetString(defaultFieldValue);
                } else if (field.getUnit() != null) {
                    resolvedValue += " " + field.getUnit();
                }
                row.put(field.getColumnId(), resolvedValue);
            }
            rowData.put(row);
        }
        return rowData;
    }

    /**
     * Lists every instance of the polled data named by the widget's monitor data source. Each
     * instance becomes a row: "{instance}" fields get the instance name and "{value}" fields get
     * its value, with the unit when both are present. Other placeholders leave their cell out. A
     * missing name, poll or instance map gives an empty array.
     */
    private JSONArray processMonitorInstanceData(long deviceMOID, WidgetDefinition widgetDef) throws Exception {
        JSONArray rowData = new JSONArray();
        String monitorDataSource = widgetDef.getWidgetConfig().getMonitorDataSource();
        String pdName = getActualFieldName(monitorDataSource);
        DeviceCache device = DeviceCacheHandler.getInstance().getDevice(deviceMOID);
        LogicalEntity logicalEntity = LogicalEntityCacheHandler.getInstance().getLogicalEntityByMOID(deviceMOID);
        // The agent name only guards against unknown MOIDs and feeds log messages; the poll is
        // found by MOID.
        String agentName = null;
        if(device != null) {
            agentName = device.getName();
        } else if(logicalEntity != null) {
            agentName = logicalEntity.getName();
        }
        if (agentName == null) {
            SnapConfigConstants.LOG_ERR.log(Level.SEVERE, "SnapConfigUtil.processMonitorInstanceData() :: Agent name not found for device MOID: " + deviceMOID);
            return rowData;
        }
        
        // Get PolledDataCache for the specific device MOID and pdName
        PolledDataCache pdc = findPolledDataCache(deviceMOID, pdName);
        if (pdc == null) {
            SnapConfigConstants.LOG_ERR.log(Level.SEVERE, "SnapConfigUtil.processMonitorInstanceData() :: PolledDataCache not found for agent: " + agentName + ", pdName: " + pdName);
            return rowData;
        }

        //Fetch instance data
        Map<String, Object> instanceMap = PolledDataCacheUtil.getInstanceValuesMap(pdc);
        
        if (instanceMap == null || instanceMap.isEmpty()) {
            return rowData;
        }
        
        List<Field> fields = widgetDef.getWidgetConfig().getApplicableFields();
        
        // Process each instance
        for (Map.Entry<String, Object> entry : instanceMap.entrySet()) {
            Map<String, Object> row = new HashMap<>();
            
            for (Field field : fields) {
                String fieldValue = field.getValue();
                // Handle different value placeholders
                String actualFieldName = fieldValue != null ? getActualFieldName(fieldValue) : null;

                if ("instance".equals(actualFieldName)) {
                    row.put(field.getColumnId(), entry.getKey());
                } else if ("value".equals(actualFieldName)) {
                    Object val = entry.getValue();
                    if (field.getUnit() != null && val != null) {
                        row.put(field.getColumnId(), val.toString() + " " + field.getUnit());
                    } else {
                        row.put(field.getColumnId(), val);
                    }
                }
            }
            
            rowData.put(row);
        }
        
        return rowData;
    }

    /**
     * Common method to resolve monitor data values
     */
    private Object resolveMonitorValue(String agentName, long moid, String pdName, String instanceName) {
        try {
            PolledDataCache pdc = findPolledDataCache(moid, pdName);
            if (pdc == null) {
                SnapConfigConstants.LOG_OUT.log(Level.FINE, "SnapConfigUtil.resolveMonitorValue() :: PolledDataCache not found for agent: {0}, pdName: {1}", new Object[]{agentName, pdName});
                return null;
            }
            
            synchronized (pdc) {
                if (instanceName != null && !instanceName.isEmpty()) {
                    return PolledDataCacheUtil.getIntanceValueAsString(pdc, instanceName);
                } else {
                    Object lastValue = pdc.getLastCollectedValue();
                    return lastValue != null ? lastValue.toString() : null;
                }
            }
        } catch (Exception e) {
            SnapConfigConstants.LOG_ERR.log(Level.SEVERE, "SnapConfigUtil.resolveMonitorValue() :: Error resolving monitor value for agent: " + agentName + ", pdName: " + pdName, e);
            return null;
        }
    }
    
    /**
     * Helper to find PolledDataCache
     */
    private PolledDataCache findPolledDataCache(long moid, String pdName) {
        Set<Long> pollIds = MoidPollIdCacheLoader.getInstance().getPollIds(moid);
        if (pollIds == null || pollIds.isEmpty()) {
            return null;
        }
        
        for (Long pollId : pollIds) {
            PolledDataCache pdc = PolledDataCacheHandler.getInstance().getPolledData(pollId);
            if (pdc != null && pdName.equals(pdc.getName())) {
                return pdc;
            }
        }
        return null;
    }
    
    /**
     * Evaluate formula expressions with monitor data for child devices
     */
    private String evaluateFormulaWithMonitorData(String formula, String agentName, long moid, Map<String, String> allScalarData) {
        try {
            // Normalize expression
            String expr = normalizeExpression(formula);
            
            // Find all field references and replace them
            Matcher matcher = FIELD_REFERENCE_PATTERN.matcher(expr);
            String result = expr;
            
            while (matcher.find()) {
                String fieldReference = matcher.group(0); // {fieldName}
                String fieldName = matcher.group(1); // fieldName
                
                String resolvedValue;
                if (fieldName.startsWith("monitor:")) {
                    String pdName = fieldName.substring("monitor:".length());
                    Object monitorValue = resolveMonitorValue(agentName, moid, pdName, null);
                    resolvedValue = monitorValue != null ? MathExpressionEvaluator.ensureNumericValue(monitorValue.toString()) : "0";
                } else {
                    String fieldValue = allScalarData.get(fieldName);
                    resolvedValue = fieldValue != null ? MathExpressionEvaluator.ensureNumericValue(fieldValue) : "0";
                }
                
                result = result.replace(fieldReference, resolvedValue);
            }
            
            return MathExpressionEvaluator.evaluate(result, formula);
        } catch (Exception e) {
            SnapConfigConstants.LOG_ERR.log(Level.SEVERE, "SnapConfigUtil.evaluateFormulaWithMonitorData() :: Error evaluating formula: " + formula, e);
            return null;
        }
    }
    
    /**
     * Get agent name for a device
     */
    private String getAgentNameForDevice(long deviceMOID) {
        DeviceCache device = DeviceCacheHandler.getInstance().getDevice(deviceMOID);
        if(device != null) {
            return device.getName();
        }
        LogicalEntity logicalEntity = LogicalEntityCacheHandler.getInstance().getLogicalEntityByMOID(deviceMOID);
        if(logicalEntity != null) {
            return logicalEntity.getName();
        }
        return null;
    }

    /**
     * Every access check in this class, for tabs, widgets and columns, goes through this id of the
     * user bound to the current request.
     */
    public long getCurrentUserId() {
        // Retrieve current user ID from current user object
        return CurrentUserDetails.getCurrentUser().getUserId();
    }
}

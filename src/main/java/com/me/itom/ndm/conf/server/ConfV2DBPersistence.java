package com.me.itom.ndm.conf.server;

import com.adventnet.me.opmanager.server.category.CategoryHandler;
import com.adventnet.me.opmanager.server.devicetype.DevicePackageHandler;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.WritableDataObject;
import com.me.itom.ndm.conf.ConfConstants;
import com.me.itom.ndm.conf.ConfException;
import com.me.itom.ndm.conf.ConfV2Util;
import com.me.itom.ndm.conf.config.DeviceTemplateConfig;
import com.me.itom.ndm.conf.openfw.OpenFWConstants;
import com.me.itom.ndm.conf.openfw.OpenFWUtil;
import com.me.itom.ndm.conf.openfw.response.discovery.model.ScalarData;
import com.me.itom.ndm.conf.openfw.response.discovery.model.TabularData;
import com.me.itom.ndm.conf.xmlparser.XMLConfigConstants;
import com.me.itom.ndm.eum.fw.DCStatusCode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfV2DBPersistence extends ConfDBPersistence {
    private final DeviceTemplateConfig deviceTemplateConfig;
    private final ConfV2Util confV2Util;
    private final ConfDCProcessor confDCProcessor;
    private final Properties credentialDetails;
    private final boolean isRediscovery;
    private final List<ConfDCResponse> dcResponseList;

    /**
     * The list starts with only the main device's response, so persistData walks exactly that one
     * response unless more are added to dcResponseList.
     */
    public ConfV2DBPersistence(String xmlResponse, Properties credentialDetails, DeviceTemplateConfig deviceTemplateConfig, boolean isRediscovery) throws ConfException {
        super(xmlResponse, credentialDetails, deviceTemplateConfig, isRediscovery);
        this.deviceTemplateConfig = deviceTemplateConfig;
        this.confV2Util = ConfV2Util.getInstance();
        this.isRediscovery = isRediscovery;
        this.credentialDetails = credentialDetails;
        this.dcResponseList = new ArrayList<>();

        // Add the main device's DC response
        this.dcResponseList.add(new ConfDCResponse(xmlResponse, deviceTemplateConfig));

        try {
            String processorClass = deviceTemplateConfig.getProcessorClass();
            ConfConstants.LOGOUT.log(Level.INFO, "ConfV2DBPersistence.ConfV2DBPersistence() :: processorClass :: {0} for deviceType :: {1}", new Object[]{processorClass, deviceTemplateConfig.getDeviceType()});
            // Processor creation comes after the fields it reads are set; any failure is logged
            // and rethrown as ConfException, so no instance exists without a processor.
            confDCProcessor = SynchronizedConfDCProxyFactory.createSynchronizedProxy(processorClass, this.deviceTemplateConfig);
        } catch (Exception e) {
            ConfConstants.LOGERR.log(Level.SEVERE, "ConfV2DBPersistence.ConfV2DBPersistence() :: Exception occurred while trying to create processor class instance for deviceType [ " + deviceTemplateConfig.getDeviceType() + " ] ", e);
            throw new ConfException("Error while creating processor class instance for device type [ " + deviceTemplateConfig.getDeviceType() + " ] ", e);
        }
    }

    /**
     * Persists data based on the device's DC (data collection) response.
     * This method processes table data from the device's DC response and adds it to the given ConfDeviceDO.
     *
     * @param confDeviceDO   The ConfDeviceDO object containing device details.
     * @param isChildDiscovery Indicates if it's a child discovery process.
     * @return A map containing the status of the database persistence operation and additional response information.
     *         On failure, the status and failure reason are returned in the map instead of an exception being thrown.
     * @throws ConfException Declared by the method signature.
     */
    public Map<String, Object> persistData(ConfDeviceDO confDeviceDO, boolean isChildDiscovery) throws ConfException {
        // Every outcome is reported through this map ("status", plus "failureReason" on failure),
        // so callers must check the status rather than rely on an exception.
        Map<String, Object> dbRespMap = new HashMap<>();
        try {
            ConfConstants.LOGOUT.log(Level.INFO, "ConfV2DBPersistence.persistData() :: Going to persist data for deviceType {0}", deviceTemplateConfig.getDeviceType());

            List<HashMap<String, String>> multipleRowsOfData = new ArrayList<>();
            // Iterate over each DC response and process it
            for (ConfDCResponse dcResponse : dcResponseList) {
                // Each response is processed before its rows are gathered, so its rows have gone
                // through preProcessData and processRowData first.
                processConfDCResponse(dcResponse, confDeviceDO, isChildDiscovery);
                // This collects every row from each response, including rows that processRowData
                // rejected. A missing "dc" list throws here, and the catch reports it as
                // DB_PERSIST_FAILURE.
                multipleRowsOfData.addAll((List<HashMap<String, String>>) dcResponse.getResponseMap().get("dc"));
            }
            // This runs once, after all responses, so postProcessData sees the combined rows and
            // the propagation properties collected from every response.
            confDCProcessor.postProcessData(multipleRowsOfData, getPropagationProperties(), credentialDetails, isRediscovery);

            dbRespMap.put("status", DCStatusCode.DB_PERSIST_SUCCESS.getCode());
            dbRespMap.put("dcResponseList", dcResponseList);
            dbRespMap.put("propagationProps", getPropagationProperties());

        } catch (Exception e) {
            dbRespMap.put("status", DCStatusCode.DB_PERSIST_FAILURE.getCode());

            String errReason = "An error occurred while persisting data for deviceType: " + deviceTemplateConfig.getDeviceType();
            // Only a ConfException's own message is passed to callers, and only when it is
            // non-null. Other exceptions get the generic reason, and their detail goes to the log
            // only.
            if (e instanceof ConfException)
            {
                dbRespMap.put("failureReason", e.getMessage() != null ? e.getMessage() : errReason);
            } else
            {
                dbRespMap.put("failureReason", errReason);
            }
            ConfConstants.LOGERR.log(Level.SEVERE, "ConfV2DBPersistence.persistData() :: Exception occurred while trying to persist data for deviceType :: " + deviceTemplateConfig.getDeviceType(), e);
        }
        return dbRespMap;
    }

    /**
     * Processes a single DC response and prepares the data for persistence.
     * This method extracts the table data from the DC response and calls processTableData for each row.
     *
     * @param dcResponse The ConfDCResponse object containing the DC response data.
     * @param confDeviceDO The ConfDeviceDO object containing device details.
     * @param isChildDiscovery Indicates if it's a child discovery process.
     * @throws DataAccessException If an error occurs during data access.
     * @throws ConfException If an error occurs during configuration processing.
     */
    private void processConfDCResponse(ConfDCResponse dcResponse, ConfDeviceDO confDeviceDO, boolean isChildDiscovery) throws DataAccessException, ConfException {
        Map<String, Object> responseMap = dcResponse.getResponseMap();
        List<HashMap<String, String>> tableData = (List<HashMap<String, String>>) responseMap.get("dc");
        // This counter is the index handed to storePropagationProps. It advances only when a
        // property was actually stored, so stored indexes stay contiguous (0, 1, 2...) even when
        // rows are skipped.
        int rowCount = 0;

        // Checking for default entity values from processor class
        confDCProcessor.populateDefaultValues();
        ConfConstants.LOGOUT.log(Level.INFO, "ConfV2DBPersistence.processConfDCResponse() :: deviceType :: {0}, defaultValues from processor :: {1}, for deviceType :: {2}", new Object[]{deviceTemplateConfig.getDeviceType(), confDCProcessor.getDefaultValues(), deviceTemplateConfig.getAdditionalConfig("default.values")});
        confDCProcessor.preProcessData(tableData, isRediscovery);
        // A null "dc" list fails here and ends the whole persist as a failure.
        for (HashMap<String, String> data : tableData) {
            //resetting instance to be safe
            deviceTemplateConfig.setClassInstance(null);

            if (confDCProcessor.processRowData(data, isRediscovery)) {

                processTableData(data, confDeviceDO, isChildDiscovery);
                if (deviceTemplateConfig.getResponsePropagationKey() != null) {
                    if (storePropagationProps(data, rowCount)) { // Check if propagation property was added
                        rowCount++; // Increment only if propagation property added
                    }
                }
            }
        }
    }

    /**
     * Processes table data for a single row.
     * This method allocates the entity's columns if they don't exist yet and adds the row's
     * scalar and tabular inventory fields to the ConfDeviceDO (or to a new child ConfDeviceDO).
     *
     * @param data         The data for a single row in the table.
     * @param confDeviceDO The ConfDeviceDO object containing device details.
     * @param isChildDiscovery Indicates if it's a child discovery process.
     * @throws DataAccessException If an error occurs during data access.
     * @throws ConfException If an error occurs during configuration processing.
     */
    private void processTableData(HashMap<String, String> data, ConfDeviceDO confDeviceDO, boolean isChildDiscovery) throws DataAccessException, ConfException {

        boolean createDFTable = false;
        // This stays -1 for LOGICAL_ENTITY, and that is the value passed to
        // performLogicalEntityColumnAllocation.
        long typeID = -1;
        // Columns are allocated only when the entity is not yet known, meaning it has no package
        // name or no positive logical ID. Any other entity type is rejected before anything is
        // written.
        if (deviceTemplateConfig.getEntityType() == XMLConfigConstants.EntityType.CATEGORY) {
            typeID = DevicePackageHandler.getInstance().getDeviceTemplateID(deviceTemplateConfig.getDeviceType());
            String confDevicePackageName = confV2Util.getConfDevicePackageName(typeID);
            if (confDevicePackageName == null || confDevicePackageName.isEmpty()) {
                createDFTable = true;
            }
        } else if (deviceTemplateConfig.getEntityType() == XMLConfigConstants.EntityType.LOGICAL_ENTITY) {
            Long logicalTypeID = confV2Util.getIDForLogicalEntity(deviceTemplateConfig.getDeviceType());
            if (logicalTypeID == null || logicalTypeID <= 0) {
                createDFTable = true;
            }
        } else {
            throw new ConfException("Unsupported entity type: " + deviceTemplateConfig.getEntityType());
        }
        if (createDFTable) {
            XMLConfigConstants.EntityType entityType = deviceTemplateConfig.getEntityType();
            if (entityType == XMLConfigConstants.EntityType.LOGICAL_ENTITY) {
                OpenFWUtil.getInstance().performLogicalEntityColumnAllocation(typeID, deviceTemplateConfig.getDeviceType(), ConfV2Util.getInstance().getConfInventoryFieldsWithoutMOProps(deviceTemplateConfig.getInventoryFields()));
                long logicalTypeID = ConfV2Util.getInstance().getIDForLogicalEntity(deviceTemplateConfig.getDeviceType());
                OpenFWUtil.getInstance().syncLogicalEntityForEE(logicalTypeID);
            } else if (entityType == XMLConfigConstants.EntityType.CATEGORY) {
                DataObject devTypeDO = new WritableDataObject();
                OpenFWUtil.getInstance().processScriptDevicePackageEntries(-1L, null, typeID, devTypeDO);
                // The device package entries are filled into devTypeDO first and persisted here,
                // before columns are allocated for the category.
                DataAccess.add(devTypeDO);
                String categoryName = DevicePackageHandler.getInstance().getCategoryNameForDeviceType(deviceTemplateConfig.getDeviceType());
                long categoryId = CategoryHandler.getInstance().getCategoryID(categoryName);
                Map<String, Integer> confInventoryFields = ConfV2Util.getInstance().getConfInventoryFieldsWithoutMOProps(deviceTemplateConfig.getInventoryFields());
                OpenFWUtil.getInstance().performCategoryColumnAllocation(typeID, categoryName, confInventoryFields);
                // Caching the package name means later rows of this device type find it and skip
                // allocation.
                confV2Util.addOrUpdateConfDevicePackageCache(typeID, deviceTemplateConfig.getDeviceType());
                OpenFWUtil.getInstance().syncConfDTForEE(categoryId, typeID);
            }
        }
        ConfDeviceDO parentConfDeviceDO = confDeviceDO;
        // In child discovery, every accepted row becomes its own ConfDeviceDO and is attached to
        // the caller's object at the end. Otherwise all rows add their fields to the same
        // confDeviceDO.
        if (isChildDiscovery) {
            confDeviceDO = new ConfDeviceDO(this.deviceTemplateConfig.getDeviceType());
        }
        XMLConfigConstants.EntityType entityType = deviceTemplateConfig.getEntityType();
        confDeviceDO.setEntityType(entityType);
        if (entityType == XMLConfigConstants.EntityType.LOGICAL_ENTITY) {
            confDeviceDO.setEntityName(deviceTemplateConfig.getDeviceType());
        } else if (entityType == XMLConfigConstants.EntityType.CATEGORY) {
            String categoryName = DevicePackageHandler.getInstance().getCategoryNameForDeviceType(deviceTemplateConfig.getDeviceType());
            confDeviceDO.setEntityName(categoryName);
        } else {
            throw new ConfException("Unsupported entity type: " + entityType);
        }

        // Field kinds 1 and 2 are stored as scalar data, kind 3 as tabular (JSON) data
        for (Map.Entry<String, Integer> entry : confV2Util.getConfInventoryFields(deviceTemplateConfig.getInventoryFields()).entrySet()) {
            // Fields with a null kind, or a kind other than 1, 2 or 3, are not added.
            if (entry.getValue() != null && (entry.getValue().intValue() == OpenFWConstants.COLUMN_TYPE_SCALAR_TEXT || entry.getValue().intValue() == OpenFWConstants.COLUMN_TYPE_SCALAR_NUMERIC)) {
                String fieldName = entry.getKey();
                confDeviceDO.addScalarData(new ScalarData(
                        fieldName,
                        data.get(fieldName)
                ));
            }
            if (entry.getValue() != null && entry.getValue().intValue() == OpenFWConstants.COLUMN_TYPE_TABULAR) {
                String fieldName = entry.getKey();
                String fieldValue = data.get(fieldName);
                Object val = parseIfJson(fieldValue);
                // A missing, empty or non-JSON value is logged and skipped, and the remaining
                // fields are still processed.
                if (val == null) {
                    ConfConstants.LOGERR.log(Level.SEVERE, "ConfV2DBPersistence.processTableData() :: The parsed field value is null or empty for field name [ " + fieldName + " ::  " + fieldValue + " ] ");
                } else if (val instanceof org.json.JSONArray) {
                    if (((org.json.JSONArray) val).isEmpty()) {
                        continue;
                    }
                    confDeviceDO.addTabularData(new TabularData(
                            fieldName,
                            (org.json.JSONArray) val
                    ));
                } else if (val instanceof org.json.JSONObject) {
                    confDeviceDO.addTabularData(new TabularData(
                            fieldName,
                            (org.json.JSONObject) val
                    ));
                }
            }
        }
        if (isChildDiscovery) {
            parentConfDeviceDO.addChildDevice(confDeviceDO);
        }
    }

    /**
     * Returns a JSONObject for text starting with "{", a JSONArray for text starting with "[", and
     * null otherwise. Surrounding whitespace is trimmed first, so "  [1]" parses as an array.
     */
    private static Object parseIfJson(String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        value = value.trim();
        try {
            if (value.startsWith("{")) {
                return new org.json.JSONObject(value);
            } else if (value.startsWith("[")) {
                return new org.json.JSONArray(value);
            }
        } catch (Exception ignored) {
            // Malformed JSON is logged and turned into null, so one bad field never aborts the
            // row.
            ConfConstants.LOGERR.log(Level.SEVERE, "ConfV2DBPersistence.parseIfJson() :: The tabular value is not in the format of JSON :: {0}", value);
            return null;
        }
        // Text that is neither an object nor an array, such as "abc" or whitespace only, returns
        // null without a log entry.
        return null;
    }

}

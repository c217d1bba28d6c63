/*
 * Turns a data-collection response for one device template into database rows and topology managed
 * objects. The constructor wraps the response and obtains a processor from the template's
 * processor class. persistData walks each response that has a "dc" row list and runs the
 * processor's default, pre and row hooks. For each accepted row it may create or update a managed
 * object, then maps the row onto every configured table. Afterwards it hands all rows, the per-row
 * propagation properties and the values touched during rediscovery to the processor's
 * postProcessData. Row maps are changed in place along the way, and the shared maps below collect
 * state across all rows of one instance.
 */
package com.me.itom.ndm.conf.server;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.discovery.DiscoveryUtil;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.SnmpNode;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.itom.ndm.conf.ConfConstants;
import com.me.itom.ndm.conf.ConfDataProcessor;
import com.me.itom.ndm.conf.ConfException;
import com.me.itom.ndm.conf.ConfUtil;
import com.me.itom.ndm.conf.config.ColumnDefinitionConfig;
import com.me.itom.ndm.conf.config.ConditionConfig;
import com.me.itom.ndm.conf.config.DeviceTemplateConfig;
import com.me.itom.ndm.conf.config.PdConfig;
import com.me.itom.ndm.conf.config.TableDefinitionConfig;
import com.me.itom.ndm.eum.fw.DCStatusCode;
import com.me.opmanager.server.cache.DeviceCacheHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.WeakHashMap;
import java.util.logging.Level;

public class ConfDBPersistence {

    /**
     * The constructor adds exactly one response to this list, and persistData loops over whatever
     * it holds.
     */
    private final List<ConfDCResponse> dcResponseList;
    private final Properties credentialDetails;
    private final DeviceTemplateConfig deviceTemplateConfig;
    /**
     * When true, each table row is first looked up by its primary columns and updated; otherwise
     * new rows are always added.
     */
    private boolean isRediscovery = Boolean.FALSE;
    private ConfDCProcessor confDCProcessor;
    /**
     * Keyed "ROW_0", "ROW_1", … and each value is a Properties of propagated key values for one
     * accepted row; it is passed to postProcessData and returned by persistData.
     */
    private Properties propagationProperties = new Properties();
    /**
     * Per propagation property name, the values already seen across all rows, used to drop rows
     * that repeat a unique value.
     */
    private Map<String, Set<String>> uniquePropsMap = new HashMap<>();
    /**
     * Table name to column name to set of values, filled only on rediscovery paths (primary-column
     * lookups and generated values of looked-up rows) and passed to postProcessData.
     */
    private Map<String,Map<String,Set<String>>> updatedTableData = new HashMap<>();
    /**
     * Wrapping the response happens outside the try, so its ConfException propagates directly;
     * only processor creation failures are logged and rewrapped, so a constructed instance always
     * has a processor.
     */
    public ConfDBPersistence(String xmlResponse, Properties credentialDetails, DeviceTemplateConfig deviceTemplateConfig,
	    boolean isRediscovery) throws ConfException {
	dcResponseList = new ArrayList<>();
	dcResponseList.add(new ConfDCResponse(xmlResponse, deviceTemplateConfig));
	this.credentialDetails = credentialDetails;
	this.deviceTemplateConfig = deviceTemplateConfig;
	this.isRediscovery = isRediscovery;
	try {
	    String processorClass = deviceTemplateConfig.getProcessorClass();
	    ConfConstants.LOGOUT.log(Level.INFO, "ConfDBPersistence.ConfDBPersistence() :: processorClass :: {0} for deviceType :: {1}", new Object[] {processorClass, deviceTemplateConfig.getDeviceType()});
	    // Every later hook call (defaults, pre/row/post processing, MO key lists) goes through
	    // this object built from the template's processor class name.
	    confDCProcessor = SynchronizedConfDCProxyFactory.createSynchronizedProxy(processorClass, this.deviceTemplateConfig);
	} catch (Exception e) {
	    ConfConstants.LOGERR.log(Level.SEVERE, "ConfDBPersistence.ConfDBPersistence() :: Exception occurred while trying to create processor class instance for deviceType [ " + deviceTemplateConfig.getDeviceType() + " ] ", e);
	    throw new ConfException("Error while creating processor class instance for device type [ " + deviceTemplateConfig.getDeviceType() + " ] ", e);
	}
    }

    /**
     * Never throws: any failure yields status DB_PERSIST_FAILURE with a failureReason, and success
     * yields DB_PERSIST_SUCCESS plus the response list and propagation properties. Only a
     * ConfException's own message is exposed; any other exception, such as a NumberFormatException
     * from typeCastDataType, gets the generic reason.
     */
    public Map<String, Object> persistData(DataObject dobj) {
	Map<String, Object> dbRespMap = new HashMap<>();
	try {
	    ConfConstants.LOGOUT.log(Level.INFO, "ConfDBPersistence.persistData() :: Going to persist data for deviceType {0}", deviceTemplateConfig.getDeviceType());
	    List<HashMap<String, String>> multipleRowsOfData = new ArrayList<>();
	    for (ConfDCResponse dcResponse : dcResponseList) {
		Map<String, Object> responseMap = dcResponse.getResponseMap();
		// A null map or one without "dc" is skipped entirely, so it adds no rows and runs no
		// hooks.
		if (responseMap != null && responseMap.containsKey("dc")) {
		    processConfDCResponse(dcResponse, dobj);
		    // Rows are collected after processing, and processing mutates these same maps, so
		    // postProcessData sees keys added on the way such as MOID, MONAME and generated
		    // values.
		    multipleRowsOfData.addAll((List<HashMap<String,String>>) responseMap.get("dc"));
		}				// No need to process empty responses
	    }
	    ConfConstants.LOGOUT.log(Level.INFO, "ConfDBPersistence.processConfDCResponse() :: updatedTableData after processing :: {0}", new Object[] {updatedTableData});
	    // Called once after all responses, even with an empty row list when no response had "dc".
	    confDCProcessor.postProcessData(multipleRowsOfData, propagationProperties, credentialDetails, isRediscovery, updatedTableData, dobj);
	    dbRespMap.put("status", DCStatusCode.DB_PERSIST_SUCCESS.getCode());
	    dbRespMap.put("dcResponseList", dcResponseList);
	    dbRespMap.put("propagationProps", propagationProperties);
	} catch (Exception e) {
	    dbRespMap.put("status", DCStatusCode.DB_PERSIST_FAILURE.getCode());
	    String errReason = "An error occurred while persisting data for deviceType: " + deviceTemplateConfig.getDeviceType();
	    if (e instanceof ConfException) {
		dbRespMap.put("failureReason", e.getMessage() != null ? e.getMessage() : errReason);
	    } else {
		dbRespMap.put("failureReason", errReason);
	    }
	    ConfConstants.LOGERR.log(Level.SEVERE, "ConfDBPersistence.persistData() :: Exception occurred while trying to persist data for deviceType :: " + deviceTemplateConfig.getDeviceType(), e);
	}
	return dbRespMap;
    }

    /**
     * Processing the ConfDC response.
     *
     * @param dcResponse DC Response to be parsed and processed.
     * @param dobj data object the rows are added to
     *
     * The response map holds under the "dc" key a list of row maps, for eg:
     * { "dc": [ { "key-1": "value-1-a", "key-2": "value-2-a", ... },
     * { "key-1": "value-1-b", "key-2": "value-2-b", ... } ] }
     */
    private void processConfDCResponse(ConfDCResponse dcResponse, DataObject dobj) throws DataAccessException, ConfException {
	Map<String, Object> responseMap = dcResponse.getResponseMap();
	if (responseMap != null && !responseMap.containsKey("dc")) {
	    return;	// No need to process empty responses
	}
	List<HashMap<String, String>> tableData = (List<HashMap<String, String>>) responseMap.get("dc");
	// Counts rows accepted into propagationProperties so ROW_ keys advance only on success. For
	// example, rows A, B and C where B repeats a unique value give A as ROW_0, while B writes
	// ROW_1, removes it and is rejected, and C then takes ROW_1.
	int rowCount = 0;
	// Must run before any row is handled, because getColumnValue and addManagedObject read the
	// processor's default values.
	confDCProcessor.populateDefaultValues();
	ConfConstants.LOGOUT.log(Level.INFO, "ConfDBPersistence.processConfDCResponse() :: deviceType :: {0}, defaultValues from processor :: {1}, for deviceType :: {2}", new Object[] {deviceTemplateConfig.getDeviceType(), confDCProcessor.getDefaultValues(), deviceTemplateConfig.getAdditionalConfig("default.values")});

	// Call to pre process data
	confDCProcessor.preProcessData(tableData, isRediscovery);
	// For loop to process each row data
	for (HashMap<String, String> data : tableData) {
	    // Resetting the value
	    deviceTemplateConfig.setClassInstance(null);
	    // Call to process data
	    if (confDCProcessor.processRowData(data, isRediscovery,dobj)) {
		// Call to process table data
		processTableData(data, dobj);
		// storePropagationProps repeats this check, so skipping the call only keeps rowCount from
		// moving when no propagation key is configured.
		if (deviceTemplateConfig.getResponsePropagationKey() != null) {
		    // Storing the additional key-value pair for post processing
		    if (storePropagationProps(data, rowCount)) {
			rowCount++;
		    }
		}
	    }
	}				// End of for loop for each row data
    }

    private void processTableData(HashMap<String, String> data, DataObject dobj) throws DataAccessException, ConfException {
	// The class instance was reset to null before processRowData, so a value here was set for this
	// row only and overrides the template's MO handler.
	String moClassName = deviceTemplateConfig.getClassInstance() != null ? deviceTemplateConfig.getClassInstance() : deviceTemplateConfig.getMOHandler();
	ConfConstants.LOGOUT.log(Level.INFO, "ConfDBPersistence.processTableData() :: moClassName :: {0}", moClassName);
	// Handle MO class instance
	if (moClassName != null && !moClassName.isEmpty()) {
	    // Runs before any table is mapped so MOID and MONAME are already in data for the columns
	    // that read them.
	    addManagedObject(data, moClassName);
	}
	// Shared across all tables of this row, so a later table's uvgRef column can read a value
	// generated while saving an earlier one; the iteration order of the config table map decides
	// what is available.
	Map<String,Object> generatedUvgValues = new WeakHashMap<>();
	Map<String, TableDefinitionConfig> configTable = deviceTemplateConfig.getConfigTableMap();
	for (Map.Entry<String, TableDefinitionConfig> entry : configTable.entrySet()) {
	    String tableName = entry.getKey();
	    TableDefinitionConfig confTableDef = entry.getValue();
	    // Check if the condition is satisfied
	    if (!isConditionSatisfied(confTableDef.getConditionsList(), data, tableName, confTableDef.isRequired())) {
		continue;		// If condition not satisfied for optional tables, skip the rest of the processing and continue with the next table
	    }
	    // Process the table
	    Map<String, String> defaultValues = new TreeMap<>();
	    // The template's map replaces the empty TreeMap whole; it is used as the second fallback
	    // in getColumnValue.
	    if (null != deviceTemplateConfig.getAdditionalConfig("default.values")) {
		defaultValues = (Map<String, String>) deviceTemplateConfig.getAdditionalConfig("default.values");
	    }
	    Row row = null;
	    // Stays false on rediscovery when an existing row is found, and that row is then updated
	    // instead of added.
	    boolean addRow = !isRediscovery;// If not rediscovery, add row by default
	    // Try to fetch the row from primary cols if it is a rediscovery
	    if (isRediscovery) {
		row = getRowFromPrimaryCol(confTableDef, generatedUvgValues, data, defaultValues);
	    }
	    // If no existing row was found, create a new one
	    if (row == null) {
		row = new Row(tableName);
		addRow = Boolean.TRUE;
	    }
	    // get the uvg columns map
	    Map<String, String> tempUvgColumnsMap = getUvgColumnsMap(row);
	    // Process the columns
	    List<ColumnDefinitionConfig> columnsList = confTableDef.getColumnsList();
	    for (ColumnDefinitionConfig colDef : columnsList) {
		String colVal = getColumnValue(data, colDef, generatedUvgValues, defaultValues);
		// Proceed if a value is present or the column is nullable or UVG generated
		if (colVal != null || colDef.isNullable() || colDef.isUVGConfigColumn()) {
		    if (ConfUtil.validateDataType(colVal, colDef.getDataType())) {
			// If the tempUvgColumnsMap contains the column name and the value is same, remove the entry as it will be overwritten with the same value
			if (tempUvgColumnsMap.containsKey(colDef.getColumnName())
				&& tempUvgColumnsMap.get(colDef.getColumnName()).equals(colVal)) {
			    // Removing the entry keeps populateUvgValues from copying this column back, and if
			    // the map becomes empty fillGeneratedValues is skipped.
			    tempUvgColumnsMap.remove(colDef.getColumnName());
			}
			// Converts the text to the column's type, so "42" for an INTEGER column is stored as
			// Integer 42.
			row.set(colDef.getColumnName(), typeCastDataType(colVal, colDef.getDataType()));
		    } else if (!colDef.isNullable() && !colDef.isUVGConfigColumn() && confTableDef.isRequired()) {
			ConfConstants.LOGERR.log(Level.SEVERE, "ConfDBPersistence.processTableData() :: Mandatory column value does not match the datatype for column {0} in table {1} for deviceType {2}",
				new Object[] {colDef.getColumnName(), tableName, deviceTemplateConfig.getDeviceType()});
			throw new ConfException("Mandatory column value does not match the datatype for column " + colDef.getColumnName() + " in table " + tableName + " for device type " + deviceTemplateConfig.getDeviceType());
		    }
		} else if (confTableDef.isRequired()) {
		    ConfConstants.LOGERR.log(Level.SEVERE, "ConfDBPersistence.processTableData() :: Mandatory column value is missing for column {0} in table {1} for deviceType {2}",
			    new Object[] {colDef.getColumnName(), tableName, deviceTemplateConfig.getDeviceType()});
		    throw new ConfException("Mandatory column value is missing for column " + colDef.getColumnName() + " in table " + tableName + " for device type " + deviceTemplateConfig.getDeviceType());
		} else {
		    ConfConstants.LOGOUT.log(Level.WARNING, "ConfDBPersistence.processTableData() :: Mandatory column value is missing for column {0} in table {1} for deviceType {2}, hence, skipping this table from processing",
			    new Object[] {colDef.getColumnName(), tableName, deviceTemplateConfig.getDeviceType()});
		    // Clearing addRow and breaking stops further columns; on a fresh discovery the row is
		    // then never added to dobj.
		    addRow = Boolean.FALSE;
		    break;
		}
	    }						// End of for loop for column list
	    if (addRow) {
		// A row is added first so fillGeneratedValues can assign its UVG columns; then those
		// values are copied into data and generatedUvgValues.
		dobj.addRow(row);
		// If the row is newly added fill the generated values
		if (!tempUvgColumnsMap.isEmpty()) {
		    DataAccess.fillGeneratedValues(dobj);
		    populateUvgValues(tempUvgColumnsMap,generatedUvgValues,data, row);
		}
	    }else if(isRediscovery){
		// An existing row found on rediscovery is updated in dobj and its stored UVG values are
		// still passed to later tables and recorded as touched.
		dobj.updateBlindly(row);
		populateUvgValues(tempUvgColumnsMap,generatedUvgValues,data, row);
	    }
	    ConfConstants.LOGOUT.log(Level.INFO, "ConfDBPersistence.processTableData() :: generatedUvgValues after processing table {0} :: {1}", new Object[] {tableName, generatedUvgValues});
	}						// End of for loop for config table map
    }

    /**
     * Parse errors are unchecked NumberFormatExceptions, which persistData reports with the
     * generic reason; CHAR and DATETIME stay strings.
     */
    private Object typeCastDataType(String colVal, ConfConstants.DATATYPE dataType) throws ConfException {
	switch (dataType) {
	    case INTEGER:
		return Integer.parseInt(colVal);
	    case LONG:
	    case BIGINT:
		return Long.parseLong(colVal);
	    case DOUBLE:
		return Double.parseDouble(colVal);
	    case BOOLEAN:
		return Boolean.parseBoolean(colVal);
	    case CHAR:
	    case DATETIME:
		return colVal;
	    default:
		throw new ConfException("Unsupported data type: " + dataType);
	}
    }

    /**
     * For each UVG column, copies the row's value into data under the generator name unless data
     * already has that key. It also keeps the raw object in generatedUvgValues for uvgRef columns
     * of later tables. For example, a column with generator "G" holding 501 sets data "G" to
     * "501".
     */
    private void populateUvgValues(Map<String, String> tempUvgColumnsMap, Map<String, Object> generatedUvgValues, Map<String, String> data,Row populatedRow){
	// map generated values to xml name
	    if (!tempUvgColumnsMap.isEmpty()) {
		String tableName = populatedRow.getTableDefinition().getTableName();
		for(Map.Entry<String,String> entryUvg : tempUvgColumnsMap.entrySet()){
		    if(!data.containsKey(entryUvg.getValue())){
			 data.put(entryUvg.getValue(), populatedRow.get(entryUvg.getKey()).toString());
		    }
		    if(isRediscovery){
			 // Only rediscovery records generated values as touched, matching the primary-column
			 // values recorded in getRowFromPrimaryCol.
			 updateTableModifiedData(tableName,entryUvg.getKey(),populatedRow.get(entryUvg.getKey()).toString());
		    }
		    generatedUvgValues.put(entryUvg.getValue(),populatedRow.get(entryUvg.getKey()));
		}
	    }    
    }
    /**
     * ANDs an equality criterion for every primary column whose xml name is present in data,
     * resolving each value through getColumnValue so defaults and data processors apply. For
     * example, with primary columns for name and address but only the name in data, the criteria
     * has just the name. No usable column, no match or a DataAccessException all give null, and
     * the caller then adds a new row.
     */
    private Row getRowFromPrimaryCol(TableDefinitionConfig tableDef, Map<String,Object> generatedUvgValues, HashMap<String, String> data, Map<String, String> defaultValues) {
	String tableName = tableDef.getTableName();
	try {
	    Criteria criteria = null;
	    Map<String, String> primaryColXmlVsNames = tableDef.getPrimaryColXmlVsNames();
	    for (String xmlName : primaryColXmlVsNames.keySet()) {
		String colName = primaryColXmlVsNames.get(xmlName);
		// Resolve the value for the column
		String colVal = getColumnValue(data, tableDef.getColumnDefinition(colName), generatedUvgValues, defaultValues);
		// Only columns whose xml name is present in the data take part in the criteria
		if(data.containsKey(xmlName)){
		    // Recorded before the query, so the value counts as touched even when no row matches.
		    updateTableModifiedData(tableName,colName,colVal);
		    if(criteria == null){
			criteria = new Criteria(new Column(tableName, colName), colVal, QueryConstants.EQUAL);
		    }else{
			criteria = criteria.and(new Criteria(new Column(tableName, colName), colVal, QueryConstants.EQUAL));
		    }
		}
	    }  
	    if(criteria == null){
		return null;
	    }
	    DataObject dataObject = DataAccess.get(tableName, criteria);
	    if (dataObject == null || dataObject.isEmpty()) {
		return null;
	    }
	    // Only the first matching row is reused; any others are left as they are.
	    return dataObject.getFirstRow(tableName);
	} catch (DataAccessException e) {
	    ConfConstants.LOGERR.log(Level.SEVERE, "ConfDBPersistence.getRowFromPrimaryCol() :: Exception occurred while trying to get row from primary column for table {0}",
		    new Object[] {tableName});
	    return null;
	}
    }
    
    /**
     * Creates the table and column entries on first use; a null value still registers the column,
     * with an empty set, and repeated values collapse in the set.
     */
    private void updateTableModifiedData(String tableName,String colName, String colVal){
	if(!updatedTableData.containsKey(tableName)){
	    updatedTableData.put(tableName, new HashMap<>());
	}
	Map<String,Set<String>> colMap = updatedTableData.get(tableName);
	if(!colMap.containsKey(colName)){
	    colMap.put(colName, new HashSet<>());
	}
	if(colVal != null){
	    colMap.get(colName).add(colVal);
	}
    }

    /**
     * Builds MO properties in rising precedence: processor defaults, then template default.values,
     * then the row's non-null values. It keeps only the keys the processor allows for this class,
     * requires every mandatory key, then updates the MO found under the generated name or creates
     * a new one. Any failure becomes a ConfException, which aborts the whole persistData call.
     */
    private synchronized void addManagedObject(HashMap<String, String> data, String moClassName) throws ConfException {
	long moAdditionStartedTime = System.currentTimeMillis();
	Properties moProps = new Properties();
	moProps.putAll(confDCProcessor.getDefaultValues());
	if (deviceTemplateConfig.getAdditionalConfig("default.values") != null) {
	    moProps.putAll((Map<String, String>) deviceTemplateConfig.getAdditionalConfig("default.values"));
	}
	// Properties is a Hashtable, which rejects null values, so null entries are dropped from a
	// copy and the caller's map keeps them.
	HashMap<String, String> dataCopy = new HashMap<>(data); // To avoid NPE while putting null values
	dataCopy.entrySet().removeIf(entry -> entry.getValue() == null);
	moProps.putAll(dataCopy);
	List<String> moObjDefaultPropsKey = confDCProcessor.getMoObjDefaultPropsKey(moClassName, (List<String>) deviceTemplateConfig.getAdditionalConfig("topouser.props"));
	ConfConstants.LOGOUT.log(Level.INFO, "ConfDBPersistence.addManagedObject() :: moObjDefaultPropsKey :: {0} for deviceType {1}", new Object[] {moObjDefaultPropsKey, deviceTemplateConfig.getDeviceType()});
	// Remove all the props that are not in moObjDefaultPropsKey
	moProps.entrySet().removeIf(entry -> !moObjDefaultPropsKey.contains(entry.getKey()));
	List<String> moObjMandatePropsKey = confDCProcessor.getMoObjMandatePropsKey(moClassName);
	ConfConstants.LOGOUT.log(Level.INFO, "ConfDBPersistence.addManagedObject() :: moObjMandatePropsKey :: {0} for deviceType {1}", new Object[] {moObjMandatePropsKey, deviceTemplateConfig.getDeviceType()});
	// Check if all the mandatory props are present
	for (String moObjMandateProp : moObjMandatePropsKey) {
	    if (!moProps.containsKey(moObjMandateProp)) {
		ConfConstants.LOGERR.log(Level.SEVERE, "ConfDBPersistence.addManagedObject() :: MO Property without {0} so skipping the MO addition for deviceType {1}", new Object[] {moObjMandateProp, deviceTemplateConfig.getDeviceType()});
		throw new ConfException("MO Property without " + moObjMandateProp + " so skipping the MO addition for Props for device type " + deviceTemplateConfig.getDeviceType());
	    }
	}
	try {
	    TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
	    String moName = data.get("name");
	    moName = confDCProcessor.generateMoName(moName);
	    ManagedObject oldMO = topoAPI.getByName(moName);
	    // An OpManagerObject that exists in topology but not in the device cache is treated as
	    // absent, so a new MO is created for it.
	    if (DeviceCacheHandler.getInstance().getDevice(moName) == null && oldMO != null && oldMO instanceof OpManagerObject) {
		oldMO = null;
	    }
	    Long moid;
	    // The update path only replaces properties; no default interface or polled data is added.
	    if (oldMO != null) {
		moid = oldMO.getMoID();
		oldMO.setProperties(moProps);
		topoAPI.updateObject(oldMO, true, Boolean.FALSE);
	    } else {
		// The class is instantiated by name through its no-argument constructor; a missing class
		// or a failed cast ends in the catch below.
		Class<?> moClass = Class.forName(moClassName);
		ManagedObject mo = (ManagedObject) moClass.newInstance();
		// The MO ID is obtained before addObject so the object carries it when added.
		moid = MODBUtil.getInstance().addMODetails(mo);
		ConfConstants.LOGOUT.log(Level.FINE, "ConfDBPersistence.addManagedObject() :: MOID Generated successfully for the MO {0} :: {1}", new Object[] {moName, moid});
		mo.setName(moName);
		mo.setMoID(moid);
		mo.setProperties(moProps);
		boolean addSuccessfully = topoAPI.addObject(mo);
		ConfConstants.LOGOUT.log(Level.FINE, "ConfDBPersistence.addManagedObject() :: MOEntry added for the MOName : {0} :: MOClass : {1} : Status : {2}",
			new Object[] {moName, moClassName, addSuccessfully});
		// A default interface is added only when the add succeeded and the object is an
		// OpManagerObject.
		if (addSuccessfully && mo instanceof OpManagerObject) {
		    String netMask = ((SnmpNode) mo).getNetmask();
		    DiscoveryUtil.getInstance().addDefaultInterface(mo.getName(), ((SnmpNode) mo).getIpAddress(), netMask);
		    ConfConstants.LOGOUT.log(Level.FINE, "ConfDBPersistence.addManagedObject() :: Default interface added for the MO {0} :: {1}", new Object[] {moName, mo.getMoID()});
		}
		// Adding the polled data for the added MO
		for (PdConfig currPD : deviceTemplateConfig.getPds()) {
		    PdConfig pd = currPD.clone();
		    pd.setValues(data);
		    pd.addPolleddata();
		}
	    }
	    // Writing these into data lets table columns mapped afterwards and postProcessData use the
	    // MO's ID and name.
	    data.put("MOID", String.valueOf(moid));
	    data.put("MONAME", moName);
	    confDCProcessor.processMOData(data);
	} catch (Exception e) {
	    ConfConstants.LOGERR.log(Level.SEVERE, "ConfDBPersistence.addManagedObject() :: Exception occurred while trying to add Managed Object :: ", e);
	    throw new ConfException("Error while adding Managed Object for device type " + deviceTemplateConfig.getDeviceType(), e);
	}
	ConfConstants.LOGOUT.log(Level.FINE, "ConfDBPersistence.addManagedObject() :: Managed Object addition / update along with all PDs completed in {0} ms.",
		System.currentTimeMillis() - moAdditionStartedTime);
    }

    /**
     * The UVH indices are 1-based, hence the minus one, so index 1 maps to the first column; null
     * indices give an empty map.
     */
    private Map<String, String> getUvgColumnsMap(Row row) {
	Map<String, String> tempUvgColumnsMap = new HashMap<>();
	TableDefinition td = row.getTableDefinition();
	int[] uvhColumnIndices = td.getUVHColumnIndices();
	List<ColumnDefinition> columnList = td.getColumnList();
	if (uvhColumnIndices != null) {
	    for (int uvhColumnIndex : uvhColumnIndices) {
		ColumnDefinition cd = columnList.get(uvhColumnIndex - 1);
		tempUvgColumnsMap.put(cd.getColumnName(), cd.getUniqueValueGeneration().getGeneratorName());
	    }
	}
	ConfConstants.LOGOUT.log(Level.INFO, "ConfDBPersistence.getUvgColumnsMap() :: tempUvgColumnsMap for table {0} :: {1}", new Object[] {td.getTableName(), tempUvgColumnsMap});
	return tempUvgColumnsMap;
    }

    /**
     * The first failing condition decides the result, and an empty list is always satisfied.
     */
    private boolean isConditionSatisfied(List<ConditionConfig> conditionsList, HashMap<String, String> data, String tableName, boolean isMandatoryTable) throws ConfException {
	for (ConditionConfig condition : conditionsList) {
	    if (!condition.isConditionSatisfied(data)) {
		ConfConstants.LOGERR.log(Level.SEVERE, "ConfDBPersistence.isConditionSatisfied() :: Condition not satisfied for table {0} for the condition :: {1} for deviceType {2}",
			new Object[] {tableName, condition.getXmlName(), deviceTemplateConfig.getDeviceType()});
		if (isMandatoryTable) {
		    throw new ConfException("Condition not satisfied for table " + tableName + " for device type " + deviceTemplateConfig.getDeviceType());
		}
		ConfConstants.LOGOUT.log(Level.WARNING, "ConfDBPersistence.isConditionSatisfied() :: Condition not satisfied for table {0} for deviceType {1}, hence, skipping this table from processing",
			new Object[] {tableName, deviceTemplateConfig.getDeviceType()});
		return Boolean.FALSE;
	    }
	}
	return Boolean.TRUE;
    }

    /**
     * Resolution order is row data, then column default, then template default.values, then
     * processor defaults, then a generated value for uvgRef columns. A key present in data with a
     * null value skips the column default, because getOrDefault returns that null and the next
     * step is the default maps. A configured data processor then transforms any non-null result.
     */
    private String getColumnValue(HashMap<String, String> data, ColumnDefinitionConfig colDef, Map<String,Object> generatedUvgValues, Map<String, String> defaultValues) {
	String xmlName = colDef.getXmlName();
	String colVal = data.getOrDefault(xmlName, colDef.getDefaultValue());
	if (colVal == null) {
	    colVal = defaultValues.getOrDefault(xmlName, confDCProcessor.getDefaultValues().get(xmlName));
	}
	if(colVal == null && colDef.isUvgRef() &&  generatedUvgValues.containsKey(xmlName)){
	    colVal = generatedUvgValues.get(xmlName).toString();
	}
	// Handle data processor
	if (colDef.getDataProcessor() != null && colVal != null) {
	    colVal = ConfDataProcessor.getInstance().processData(xmlName, new Object[] {colVal}, colDef.getDataProcessor());
	    // Update the value back to the data map
	    data.replace(xmlName, colVal);
	}
	return colVal;
    }

    /**
     * For each configured response key found in data, stores its value under the mapped property
     * name in this row's ROW_n entry. A repeated unique value discards the whole entry and returns
     * false, so the caller does not advance rowCount. A row with none of the keys returns true
     * without creating an entry, so ROW_ numbering can have gaps.
     */
    protected boolean storePropagationProps(HashMap<String, String> data, int rowCount) {
	String rowKey = "ROW_" + rowCount;
	if (deviceTemplateConfig.getResponsePropagationKey() != null) {
	    boolean isDuplicateRow = Boolean.FALSE;
	    // Storing the additional key-value pair for post processing
	    for (Map.Entry<String, String> entry : deviceTemplateConfig.getResponsePropagationData().entrySet()) {
		String additionalKey = entry.getKey();
		if (data.containsKey(additionalKey)) {
		    String propagationPropName = entry.getValue();
		    if (deviceTemplateConfig.getUniqueResponsePropagationData().contains(additionalKey)) {
			if (isDuplicateUniqueValue(propagationPropName, data.get(additionalKey))) {
			    ConfConstants.LOGOUT.log(Level.FINE, "ConfDBPersistence.storePropagationProps() :: Unique response key {0} already exists for row {1}, skipping duplicate entry",
				    new Object[] {additionalKey, rowKey});
			    // The rowKey is removed from the propagationProperties map after the loop
			    isDuplicateRow = Boolean.TRUE;
			    break;
			}
		    }
		    if (propagationProperties.containsKey(rowKey)) {
			((Properties) propagationProperties.get(rowKey)).put(propagationPropName, data.get(additionalKey));
		    } else {
			Properties tempProp = new Properties();
			tempProp.put(propagationPropName, data.get(additionalKey));
			propagationProperties.put(rowKey, tempProp);
		    }
		}
	    }
	    if (isDuplicateRow) {
		propagationProperties.remove(rowKey);
		return Boolean.FALSE;
	    }
	    return Boolean.TRUE;  // Row added successfully
	}
	// No propagation configured, but still row is valid
	return Boolean.TRUE;

    }

    /**
     * Checks and records in one call: the first occurrence of a value returns false and stores it,
     * and every later one for the same key returns true.
     */
    private boolean isDuplicateUniqueValue(String key, String value) {
	if (uniquePropsMap.containsKey(key)) {
	    Set<String> existingValues = uniquePropsMap.get(key);
	    if (existingValues.contains(value)) {
		return true;
	    } else {
		existingValues.add(value);
		return false;
	    }
	}else{
		Set<String> values = new HashSet<>();
		values.add(value);
		uniquePropsMap.put(key, values);
		return false;
	}
    }

    /**
     * Returns the live map that persistData and postProcessData also use.
     */
    protected Properties getPropagationProperties() {
	return propagationProperties;
    }

}

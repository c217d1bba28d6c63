package com.me.itom.ndm.conf.openfw;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.me.opmanager.server.category.CategoryHandler;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.itom.ndm.conf.ConfException;
import com.me.itom.ndm.conf.ConfV2Util;
import com.me.itom.ndm.conf.dda.DDASchemaManager;
import com.me.itom.ndm.conf.logicalentity.LogicalEntity;
import com.me.itom.ndm.conf.logicalentity.LogicalEntityCacheHandler;
import com.me.itom.ndm.conf.openfw.config.FieldConfig;
import com.me.itom.ndm.conf.openfw.response.discovery.model.DiscoveryEntity;
import com.me.itom.ndm.conf.xmlparser.ConfTemplateProvider;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.cache.DeviceCacheHandler;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helpers that read, update and delete the OpenFW additional-field data of devices and logical
 * entities, keyed by MOID, and that convert field rows between Properties lists and a columns/data
 * JSON shape.
 */
public class OpenFWUtil {

	/**
	 * This is a common method to fetch all configured OpenFW fields data for a device,
	 * first from the device/logical entity cache and otherwise from the OpenFW table
	 * 
	 * @param deviceMOID
	 * @param colTypes - currently not used
	 * @param fieldNames - Requested field names to get the values
	 * @return Map<String, String> - fieldDisplayName, value
	 */
	private Map<String, String> getDFDataForDevice(long deviceMOID, List<Integer> colTypes, List<String> fieldNames) {
		// Both caches are looked up, but the device cache wins when the MOID is in both. The
		// logical entity cache is used only when there is no device entry.
		DeviceCache deviceCache = DeviceCacheHandler.getInstance().getDevice(deviceMOID);
		LogicalEntity logicalEntity = LogicalEntityCacheHandler.getInstance().getLogicalEntityByMOID(deviceMOID);
		Map<String, String> dfData = new HashMap<String, String>();
		if(deviceCache != null) {
			// A null or empty cached map counts as a miss. A device with no field data in the
			// table is therefore read from the table again on every call.
			dfData = deviceCache.getConfAddnlFieldData();
			if(dfData != null && !dfData.isEmpty()){
				OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.getDFDataForDevice() :: Fetched DF data from Device cache for device MOID: " + deviceMOID);
			}else{
				dfData = getDFDataForDeviceFromTable(deviceMOID, deviceCache.getDeviceType(), deviceCache.getCategory());
				deviceCache.setConfAddnlFieldData(dfData);
				OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.getDFDataForDevice() :: Fetched DF data from Table & set in Device cache for device MOID: " + deviceMOID);
			}
		}else if(logicalEntity != null) {
			dfData = logicalEntity.getConfAddnlFieldData();
			if(dfData != null && !dfData.isEmpty()){
				OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.getDFDataForDevice() :: Fetched DF data from Logical Entity cache for device MOID: " + deviceMOID);
			}else{
				// Logical entities have no category, so only the device type selects their
				// columns.
				dfData = getDFDataForDeviceFromTable(deviceMOID, logicalEntity.getDeviceType(), null);
				logicalEntity.setConfAddnlFieldData(dfData);
				OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.getDFDataForDevice() :: Fetched DF data from Table & set in Logical Entity cache for device MOID: " + deviceMOID);
			}
		}else {
			// With neither cache entry, the result stays an empty map and no table is read.
			OpenFWConstants.LOGOUT.log(Level.WARNING, "OpenFWUtil.getDFDataForDevice() :: Cache not found for device MOID: " + deviceMOID);
		}
		if(fieldNames != null && !fieldNames.isEmpty()) {
			// Filtering works on a copy because dfData may be the map held in the cache, and
			// retainAll would trim it. Requested names with no data are simply absent from the
			// result.
			Map<String, String> filteredData = new HashMap<String, String>(dfData);
			filteredData.keySet().retainAll(fieldNames);
			return filteredData;
		}
		return dfData;
	}
	
		
	/**
	 * This fetches all configured OpenFW fields data for a device(DFs/Categories) from the OpenFW Table
	 * 
	 * @param deviceMOID
	 * @param deviceType
	 * @param category
	 * @return Map<String, String> - fieldDisplayName, value
	 */
	public Map<String, String> getDFDataForDeviceFromTable(long deviceMOID, String deviceType, String category) {
		// Only script device packages and ConfV2 templates have OpenFW tables. Other types get an
		// immutable empty map, which is then cached by the caller.
		if(isScriptDevicePackage(deviceType) || ConfTemplateProvider.getInstance().isConfV2Template(deviceType)){
			return getDFDataForDeviceFromTable(deviceMOID, deviceType, category, null, null);
		}
		return Collections.emptyMap();
	}
	
	
	/**
	 * This fetches configured OpenFW fields for a device
	 * based on the device type, category and columnType/fieldNames
	 * 
	 * @param deviceMOID
	 * @param deviceType
	 * @param category
	 * @param colTypes
	 * @param fieldNames
	 * @return Map<String, String> - fieldDisplayName, value
	 */
	private Map<String, String> getDFDataForDeviceFromTable(long deviceMOID, String deviceType, String category, List<Integer> colTypes, List<String> fieldNames) {
		if(deviceType != null ) {
			String dfTableName = null;
			Map<String, String> dfColumnNames = new HashMap<String, String>();
			Map<String, Integer> dfColumnTypes = new HashMap<String, Integer>();
			try{
				DataObject columnData = getColumnDataBasedOnType(deviceType, category, colTypes, fieldNames);
				Iterator<Row> columnRows = columnData.getRows("DTColumnDetails"); // No i18n
				while (columnRows.hasNext()) {
					Row columnRow = columnRows.next();
					String dfColumnName = columnRow.getString("COLUMN_NAME"); // No i18n
					String colDisplayName = columnRow.getString("DISPLAY_NAME"); // No i18n
					// Keyed by display name, so if two columns share a display name, the later
					// column wins.
					dfColumnNames.put(colDisplayName, dfColumnName);
					dfColumnTypes.put(colDisplayName, columnRow.getInt("COLUMN_TYPE")); // No i18n
					// The table name comes from the first column row that has a table row. All
					// selected columns are read from that one table.
					if(dfTableName == null) {
						Row tableRow = columnData.getRow("DTTableDetails", columnRow); // No i18n
						if(tableRow != null) {
							dfTableName = tableRow.getString("TABLE_NAME"); // No i18n
						}
					}
				}
			} catch (Exception e) {
				OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.getDFDataForDeviceFromTable() :: Error while fetching column data for device type: " + deviceType + ", category: " + category, e);
				return Collections.emptyMap();
			}
			OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.getDFDataForDeviceFromTable() :: Fetching value from OpenFW. Table: " + dfTableName + ", Columns: " + dfColumnNames.values() + ", Device MOID: " + deviceMOID );
			try{ 
				Map<String, String> allDataForDevice = new HashMap<String, String>();
				List<Column> selColumns = new ArrayList<Column>();
				Iterator<String> iterator = dfColumnNames.values().iterator();
				while(iterator.hasNext()){
					String colName = iterator.next();
					selColumns.add(Column.getColumn(dfTableName, colName));
				}
				selColumns.add(Column.getColumn(dfTableName, "MOID")); // No i18n

				SelectQuery query = null;
				query = new SelectQueryImpl(Table.getTable(dfTableName));
				query.addSelectColumns(selColumns);
				// Comparator 0 is equality, so only this device's rows are read.
				query.setCriteria(new Criteria(Column.getColumn(dfTableName, "MOID"), deviceMOID, 0)); // No i18n

				DataObject dataObject = (DataObject) DataAccess.get(query);
				Iterator<Row> rows = dataObject.getRows(dfTableName);
				// No matching row gives an empty map. If several rows match, later rows overwrite
				// earlier values.
				while (rows.hasNext()) {
					Row row = rows.next();
					Iterator<String> rowsIterator = dfColumnNames.keySet().iterator();
					while(rowsIterator.hasNext()){
						String colName = rowsIterator.next();
						Object value = row.get(dfColumnNames.get(colName));
						String valueStr = (value != null) ? String.valueOf(value) : null;
						// Numeric columns (type 2) lose trailing zeros, but only when a dot is
						// present: "12.500" becomes "12.5" and "12.000" becomes "12". Without the
						// dot check, "100" would become "1".
						if(dfColumnTypes.get(colName) == 2) { //  in case of numeric value, trailing zeros are stripped
							valueStr = (valueStr != null && valueStr.contains(".")) ? valueStr.replaceAll("\\.?0+$", "") : valueStr; // No I18N
							allDataForDevice.put(colName, valueStr);
						}else {
							allDataForDevice.put(colName, valueStr);
						}
					}
				}
				return allDataForDevice;

			} catch (Exception e) {
				// Query failures are logged and fall through to the empty map, so callers cannot
				// tell an error from a device with no data.
				OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.getDFDataForDeviceFromTable() :: Error while fetching value from OpenFW. Table: " + dfTableName, e);
			}
		
		}
		return Collections.emptyMap();
	}

	
	/**
	 * Updates a single OpenFW field of a device, resolved by the device name
	 * @param deviceName
	 * @param deviceType
	 * @param category
	 * @param fieldName
	 * @param value
	 * @return true if a row was updated
	 */
	public boolean updateDFFieldForDevice(String deviceName, String deviceType, String category, String fieldName, Object value){
		try {
			DeviceCacheHandler deviceCacheHandler = DeviceCacheHandler.getInstance();
			LogicalEntityCacheHandler logicalEntityCacheHandler = LogicalEntityCacheHandler.getInstance();
			Long deviceMOID = null;
			// Resolved by name. The device cache takes priority over the logical entity for the
			// MOID, but after a successful update both cached entries are cleared.
			DeviceCache deviceCache = (DeviceCache) deviceCacheHandler.getDevice(deviceName);
			LogicalEntity logicalEntity = logicalEntityCacheHandler.getLogicalEntityByName(deviceName);
			if(deviceCache != null) {
				deviceMOID = deviceCache.getMoID();
			}else if(logicalEntity != null) {
				deviceMOID = logicalEntity.getMoID();
			}
			if(deviceMOID == null) {
				OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.updateDFFieldForDevice() :: Unable to resolve MOID for device name: {0}", deviceName);
				return false;
			}
			String dfTableName 		= null;
			String dfColumnName 	= null;
			DataObject columnData 	= getColumnDataBasedOnType(deviceType, category, null, Collections.singletonList(fieldName));
			Iterator<Row> columnRows = columnData.getRows("DTColumnDetails");
			// Only the first column row matching the field name is used.
			if (columnRows.hasNext()) {
				Row columnRow 	= columnRows.next();
				dfColumnName 	= columnRow.getString("COLUMN_NAME");
				Row tableRow 	= columnData.getRow("DTTableDetails", columnRow);
				if(tableRow != null) {
					dfTableName = tableRow.getString("TABLE_NAME");
				}
			}
			if(dfTableName != null && dfColumnName != null) {
				OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.updateDFFieldForDevice() :: Resolved Table: {0}, Column: {1} for device: {2} (MOID: {3})",new Object[] { dfTableName, dfColumnName, deviceName, deviceMOID });
				UpdateQuery uq = new UpdateQueryImpl(dfTableName);
				uq.setCriteria(new Criteria(Column.getColumn(dfTableName, "MOID"), (Object) deviceMOID, 0));
				uq.setUpdateColumn(dfColumnName, value);
				int rowsUpdated = DataAccess.update(uq);
				// Zero rows updated returns false without syncing and leaves the caches as they
				// are.
				if(rowsUpdated == 0) {
					OpenFWConstants.LOGOUT.log(Level.WARNING,"OpenFWUtil.updateDFFieldForDevice() :: No row updated in table: {0} for device: {1} (MOID: {2}). Row may not exist.",new Object[] { dfTableName, deviceName, deviceMOID });
					return false;
				}
				OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.updateDFFieldForDevice() :: Updated {0} row(s) for device: {1} (MOID: {2})", new Object[] { rowsUpdated, deviceName, deviceMOID });
				// Sync runs only after the local update succeeds. The caches are cleared
				// afterwards so the next read reloads from the table, since null counts as a miss.
				syncDeviceDataToCentral("update", uq);
				if(deviceCache != null) {
					deviceCache.setConfAddnlFieldData(null);
				}
				if(logicalEntity != null) {
					logicalEntity.setConfAddnlFieldData(null);
				}
				return true;
			} else {
				OpenFWConstants.LOGERR.log(Level.SEVERE,"OpenFWUtil.updateDFFieldForDevice() :: Unable to resolve table/column for deviceType: {0}, category: {1}, fieldName: {2}", new Object[] { deviceType, category, fieldName });
				return false;
			}
		} catch (Exception e) {
			OpenFWConstants.LOGERR.log(Level.SEVERE,"OpenFWUtil.updateDFFieldForDevice() :: Error while updating field for device: " + deviceName + ", deviceType: " + deviceType + ", category: " + category + ", fieldName: " + fieldName, e);
		}
		return false;
	}
	
	/**
	 * This method is to get json from Properties
	 * @param propertiesList
	 * @return
	 */
	public JSONObject getJSONFromPropertiesForOpenFW(List<Properties> propertiesList) {
		JSONObject jsonObject = new JSONObject();
		JSONArray columns = new JSONArray();
		JSONArray data = new JSONArray();

		// Empty or null input still yields both keys, each holding an empty array.
		if (propertiesList == null || propertiesList.isEmpty()) {
			jsonObject.put("columns", columns);  // No i18n
			jsonObject.put("data", data);  // No i18n
			return jsonObject;
		}

		// getting unique column names from all Properties 
		Set<String> columnNames = new LinkedHashSet<>();
		for (Properties properties : propertiesList) {
			for (String key : properties.stringPropertyNames()) {
				columnNames.add(key);
			}
		}

		// populating columns JSONArray
		for (String columnName : columnNames) {
			columns.put(columnName);
		}

		// populating data JSONArray
		for (Properties properties : propertiesList) {
			JSONArray rowArray = new JSONArray();
			for (String columnName : columnNames) {
				String cellValue = properties.getProperty(columnName);
				if (cellValue != null) {
					try {
						// A value with a dot becomes a double, and one without becomes a long.
						// Non-numeric text stays a string. For example, "1.50" turns into 1.5,
						// "007" into 7 and "abc" stays "abc", so converting back gives "1.5" and
						// "7".
						if(cellValue.contains(".")) {
							rowArray.put(Double.parseDouble(cellValue));
						} else {
							rowArray.put(Long.parseLong(cellValue));
						}
					} catch (NumberFormatException e) {
						rowArray.put(cellValue);
					}
				} else {
					rowArray.put("");
				}
			}
			data.put(rowArray);
		}

		jsonObject.put("columns", columns);  // No i18n
		jsonObject.put("data", data);  // No i18n

		return jsonObject;
	}

	/**
	 * This method is to get List<Properties> from JSON
	 * @param jsonObject
	 * @return
	 */
	public List<Properties> getPropertiesFromJSONForOpenFW(JSONObject jsonObject) {
		List<Properties> propertiesList = new ArrayList<>();
		if (jsonObject == null) {
			return propertiesList;
		}
		JSONArray columns = jsonObject.optJSONArray("columns");  // No i18n
		JSONArray data = jsonObject.optJSONArray("data");  // No i18n
		if (columns == null || data == null) {
			return propertiesList;
		}
		for (int rowIndex = 0; rowIndex < data.length(); rowIndex++) {
			JSONArray row = data.optJSONArray(rowIndex);
			if (row == null) {
				continue;
			}
			Properties properties = new Properties();
			// Cells past the shorter of the column list and the row are dropped. Entries of data
			// that are not arrays are skipped entirely.
			for (int colIndex = 0; colIndex < columns.length() && colIndex < row.length(); colIndex++) {
				String columnName = columns.optString(colIndex);
				Object cellValue = row.opt(colIndex);
				properties.setProperty(columnName, cellValue != null ? cellValue.toString() : "");
			}
			propertiesList.add(properties);
		}
		return propertiesList;
	}
	

	/** 
	* Get the category's additional field for the respective category
	* @param categoryName
	* @return Map with the category's default field properties ("defaultProps") and additional field properties ("dfProps")
	*/
	public Map getCategoryAdditionalProps(String categoryName) throws DataAccessException, ConfException {
		Map categoryAdditionalProps           = new HashMap();
		List<Properties> categoryFeild        = new ArrayList<Properties>();
		List<String> defaultFields                  = new ArrayList<String>();
		// Default fields come from the parent category when one exists, otherwise from the
		// category itself.
		String parentCategory     			 = CategoryHandler.getInstance().getParentCategory(categoryName);
		for(FieldConfig categoryDefaultFeild : getOpenFWConfig().fetchCategoryFields(parentCategory != null ? parentCategory : categoryName)){
			Properties columnProps 			 = new Properties();
			// Raw display names go to DDASchemaManager, while the props carry the names passed
			// through NmsUtil.GetString.
			defaultFields                    .add(categoryDefaultFeild.getDisplayName());
			columnProps                      .put("displayName", NmsUtil.GetString(categoryDefaultFeild.getDisplayName()));  // No i18n
			columnProps                      .put("isMandatory", categoryDefaultFeild.isMandatory()); // No i18n
			// Column types: 1 is a text scalar, 2 a numeric scalar and 3 tabular. Any other type
			// throws, and the whole call fails.
			switch(categoryDefaultFeild.getColumnType()){
				case 1 :
					columnProps                  .put("type", NmsUtil.GetString("webclient.openfw.script.field.scalar")); // No i18n
					columnProps                  .put("dataType", NmsUtil.GetString("webclient.openfw.script.field.text")); // No i18n
				break;
				case 2 :
					columnProps                  .put("type", NmsUtil.GetString("webclient.openfw.script.field.scalar")); // No i18n
					columnProps                  .put("dataType", NmsUtil.GetString("webclient.openfw.script.field.numeric")); // No i18n
				break;
				case 3 :
					columnProps                  .put("type", NmsUtil.GetString("webclient.openfw.script.field.tabular"));                          // No i18n
					columnProps                  .put("dataType", "-");                                  // No i18n
				break;
				default:
				throw new ConfException("Unknown column type: "+categoryDefaultFeild.getColumnType());
			}
			categoryFeild.add(columnProps);
		}
		categoryAdditionalProps.put("defaultProps", categoryFeild); // No i18n
		List<Properties> dfProps =  DDASchemaManager.getInstance().getCategoryAdditionalProps(categoryName, defaultFields);
		categoryAdditionalProps.put("dfProps", dfProps); // No i18n
		return categoryAdditionalProps;
	}
	
	/** 
	* Get the default fields configured for the category (or its parent category)
	* @param categoryName
	* @return List of default field configurations
	*/
	public List<FieldConfig> getCategoryDefaultFieldsList(String categoryName){
		String parentCategory     			 = CategoryHandler.getInstance().getParentCategory(categoryName);
		String category                      = parentCategory != null ? parentCategory : categoryName;
		return getOpenFWConfig().fetchCategoryFields(category);
	}
	

	/** 
	* Get the dynamic Datatable ID's additional field properties for the respective category
	* @param deviceTypeID
	* @param categoryName
	* @return List of additional field properties of the device type
	* @throws DataAccessException 
	*/
	public List<Properties> getCategoryAdditionalPropsListForDT(Long deviceTypeID, String categoryName) throws DataAccessException{
		List<String> defaultFields                  = new ArrayList<String>();
		String parentCategory     			 = CategoryHandler.getInstance().getParentCategory(categoryName);
		String category                      = parentCategory != null ? parentCategory : categoryName;
		for(FieldConfig categoryDefaultFeild : getOpenFWConfig().fetchCategoryFields(category)){
			defaultFields                    .add(categoryDefaultFeild.getDisplayName());
		}
		return DDASchemaManager.getInstance().getDTAdditionalProps(deviceTypeID, defaultFields);
	}
	
	/**
	 * This method will delete the additional field table entry
	 * @param moIds
	 * @param mosToBeSkipped - child MOIDs whose parent-child mapping entries should not be deleted
	 */
	public void deleteDFTableEntryForMOs(List<Long> moIds, List<Long> mosToBeSkipped) {
		try {
			OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.deleteDFTableEntryForMO() :: Starting deletion of DF table entry for MOIDs. Count : {0}", moIds.size());
			// MOIDs are grouped by table so that each table gets a single delete.
			Map<String, List<Long>> tableToMoIdsMap = new HashMap<String, List<Long>>();
			CategoryHandler categoryHandler = CategoryHandler.getInstance();
			for(Long moId : moIds) {
				DeviceCache deviceCache = DeviceCacheHandler.getInstance().getDevice(moId);
				LogicalEntity logicalEntity = LogicalEntityCacheHandler.getInstance().getLogicalEntityByMOID(moId);
				String dfTableName = null;
				String deviceType = null;
				if(deviceCache != null) {
					String category = deviceCache.getCategory();
					deviceType = deviceCache.getDeviceType();
					// Devices find their table through their category, and logical entities
					// through their device type.
					dfTableName = categoryHandler.getDFTableName(category);
				} else if (logicalEntity != null) {
					deviceType = logicalEntity.getDeviceType();
					dfTableName = ConfV2Util.getInstance().getDTTableNameForLogicalEntity(logicalEntity.getDeviceType());
				}
				if(dfTableName != null) {
					tableToMoIdsMap.computeIfAbsent(dfTableName, k -> new ArrayList<Long>()).add(moId);
				} else {
					// A MOID without a table is skipped here, but it is still used for the
					// parent-child delete and the cache clearing below.
					OpenFWConstants.LOGERR.log(Level.SEVERE,"OpenFWUtil.deleteDFTableEntryForMO() :: No table assigned for device type : {0}. Cannot delete DF table entry for MOID: {1}",new Object[] {deviceType, moId});
				}
			}
			for(String tableName : tableToMoIdsMap.keySet()) {
				List<Long> tableMoIds = tableToMoIdsMap.get(tableName);
				// Comparator 8 matches any of the listed MOIDs.
				Criteria moIdCrit = new Criteria(Column.getColumn(tableName, "MOID"), tableMoIds.toArray(), 8);
				DataAccess.delete(moIdCrit);
				syncDeviceDataToCentral("delete", moIdCrit);
			}
			// Remove the parent-child mappings of the given MOs, keeping those of the children to be skipped
			Criteria parentChildCrit = new Criteria(Column.getColumn("ParentChildMapper", "PARENT_ID"), moIds.toArray(), 8); 
			if(mosToBeSkipped != null && !mosToBeSkipped.isEmpty()) {
				// Comparator 9 excludes the listed children, so their mappings survive.
				parentChildCrit = parentChildCrit.and(new Criteria(Column.getColumn("ParentChildMapper", "CHILD_ID"), mosToBeSkipped.toArray(), 9));
			}
			DataAccess.delete(parentChildCrit);
			// Each delete is synced right after it runs. An exception part way through leaves
			// earlier deletes done and synced, and the caches uncleared.
			syncDeviceDataToCentral("delete", parentChildCrit);
			// Clear the cached additional field data so that it is reloaded from the table
			for(Long moId : moIds) {
				DeviceCache deviceCache = DeviceCacheHandler.getInstance().getDevice(moId);
				if(deviceCache != null) {
					deviceCache.setConfAddnlFieldData(null);
				}
				LogicalEntity logicalEntity = LogicalEntityCacheHandler.getInstance().getLogicalEntityByMOID(moId);
				if(logicalEntity != null) {
					logicalEntity.setConfAddnlFieldData(null);
				}
			}
			OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.deleteDFTableEntryForMO() :: Successfully deleted DF table entry for MOIDs : {0}", moIds);
		} catch (Exception e) {
			OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.deleteDFTableEntryForMO() :: Error while deleting DF table entry for MOIDs : " + moIds, e);
		}
	}
	
	/**
	 * The overload fills a fresh DataObject, which is then added and synced in one step. The
	 * filling runs outside the try, so its exceptions reach the caller.
	 */
	public void persistDiscoveredEntityData(DiscoveryEntity entity) {
		DataObject discoveredDO = new WritableDataObject();
		persistDiscoveredEntityData(entity, discoveredDO);
		try{
			DataAccess.add(discoveredDO);
			syncDeviceDataToCentral("add", discoveredDO);
			OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.persistDiscoveredEntityData() :: Successfully persisted discovered entity data to database.");
		}catch (Exception e) {
			OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.persistDiscoveredEntityData() :: Error while persisting discovered entity data to database. entity: " + entity, e);
		}
	}
}

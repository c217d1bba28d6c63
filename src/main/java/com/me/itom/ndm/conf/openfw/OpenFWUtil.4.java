package com.me.itom.ndm.conf.openfw;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.itom.ndm.conf.ConfV2Util;
import com.me.itom.ndm.conf.logicalentity.LogicalEntity;
import com.me.itom.ndm.conf.logicalentity.LogicalEntityCacheHandler;
import com.me.itom.ndm.conf.xmlparser.ConfTemplateProvider;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.cache.DeviceCacheHandler;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import org.json.JSONObject;

/**
 * Helpers that look up child and parent device MOs through the parent-child mapping,
 * and helpers that read DF column data and build JSON for a device.
 */
public class OpenFWUtil {

	public List<Long> getChildDevicePackageList(List<Long> devicePackageIds) throws DataAccessException {

		List<Long> childDeviceTemplateIds = new ArrayList<Long>();
		SelectQuery query = new SelectQueryImpl(Table.getTable("ConfDevicePackage"));
		query.addSelectColumn(Column.getColumn("DevicePackage", "*"));
		query.addSelectColumn(Column.getColumn("DevicePackageHierarchy", "*"));
		query.addJoin(new Join("ConfDevicePackage", "DevicePackage", new String[] { "DEVICETYPEID" },
				new String[] { "DEVICETYPEID" }, 2));
		query.addJoin(new Join("DevicePackage", "DevicePackageHierarchy", new String[] { "DEVICETYPEID" },
				new String[] { "PARENT_DEVICETYPEID" }, 2));
		query.setCriteria(new Criteria(Column.getColumn("DevicePackage", "DEVICETYPEID"), devicePackageIds.toArray(),
				8));

		DataObject childPackageDO = DataAccess.get(query);

		if (childPackageDO != null && !childPackageDO.isEmpty()) {

			Iterator<Row> rows = childPackageDO.getRows("DevicePackageHierarchy");

			while (rows.hasNext()) {
				Row row = rows.next();
				Long childDeviceTemplateId = (Long) row.get("CHILD_DEVICETYPEID");
				childDeviceTemplateIds.add(childDeviceTemplateId);
			}
		}

		return childDeviceTemplateIds;
	}

	/**
	 * Returns every descendant of deviceMOID whose type equals childTemplateName, at any depth.
	 * The device itself is not included.
	 */
	public List<Long> getChildMappingMOs(long deviceMOID, String childTemplateName, boolean isLogicalEntityType) throws DataAccessException {

		List<Long> childMapping = new ArrayList<Long>();
		SelectQuery query = new SelectQueryImpl(Table.getTable("ParentChildMapper"));
		query.addSelectColumn(Column.getColumn("ParentChildMapper", "*"));
		query.setCriteria(new Criteria(Column.getColumn("ParentChildMapper", "PARENT_ID"), deviceMOID, 0));
		DataObject dataObject  = DataAccess.get(query);

		if (dataObject  != null && !dataObject.isEmpty()) {

			Iterator<Row> childRows = dataObject.getRows("ParentChildMapper");			

			while (childRows.hasNext()) {

				Row row = childRows.next();
				Long childMOID = (Long) row.get("CHILD_ID");
				// Recurses before testing this child, so a child's matching descendants come
				// before the child itself in the result. The recursion ends only when a level has
				// no mapping rows.
				childMapping.addAll(getChildMappingMOs(childMOID, childTemplateName, isLogicalEntityType));

				// The flag picks which cache decides the type match. A child found only in the
				// other cache is never added, though its descendants are still searched.
				if(isLogicalEntityType) {
					LogicalEntity childEntity = LogicalEntityCacheHandler.getInstance().getLogicalEntityByMOID(childMOID);
					if(childEntity != null && childEntity.getDeviceType().equals(childTemplateName)) {
						childMapping.add(childMOID);
					}
				}
				else {
					DeviceCache childDeviceCache = DeviceCacheHandler.getInstance().getDevice(childMOID);
					if(childDeviceCache != null && childDeviceCache.getDeviceType().equals(childTemplateName)) {
						childMapping.add(childMOID);
					}

				}
			}
		}

		return childMapping;
	}

	public List<Long> getDirectChildMappingMOs(Long deviceMOID) {

		List<Long> childMOIDs = new ArrayList<Long>();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("ParentChildMapper"));
			query.addSelectColumn(Column.getColumn("ParentChildMapper", "*"));
			query.setCriteria(new Criteria(Column.getColumn("ParentChildMapper", "PARENT_ID"), deviceMOID, 0));
			DataObject dataObject = DataAccess.get(query);

			if (dataObject == null || dataObject.isEmpty()) {
				return childMOIDs;
			}

			Iterator<Row> childRows = dataObject.getRows("ParentChildMapper");    

			while (childRows.hasNext()) {

				Row row = childRows.next();
				Long childMOID = (Long) row.get("CHILD_ID");
				childMOIDs.add(childMOID);
			}
		}
		catch(Exception e) {
			OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.getDirectChildMappingMOs() :: Error while fetching all child mapping MOs for device MOID: " + deviceMOID, e);
		}

		return childMOIDs;
	}

	public List<String> getDirectChildMappingMOs(String deviceName, String childDeviceType) {

		long startTime = System.currentTimeMillis();
		DeviceCacheHandler deviceCacheHandler = DeviceCacheHandler.getInstance();
		LogicalEntityCacheHandler logicalEntityCacheHandler = LogicalEntityCacheHandler.getInstance();
		Long deviceMOID = null;
		// The device cache is checked first. The logical entity is only used when no device has
		// this name.
		DeviceCache device = deviceCacheHandler.getDevice(deviceName);
		LogicalEntity logicalEntity = logicalEntityCacheHandler.getLogicalEntityByName(deviceName);
		if(device != null) {
			deviceMOID = device.getMoID();
		}
		else if(logicalEntity != null) {
			deviceMOID = logicalEntity.getMoID();
		}

		List<String> childDeviceNames = new ArrayList<String>();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("ParentChildMapper"));
			query.addSelectColumn(Column.getColumn("ParentChildMapper", "*"));
			query.setCriteria(new Criteria(Column.getColumn("ParentChildMapper", "PARENT_ID"), deviceMOID, 0));
			DataObject dataObject = DataAccess.get(query);

			if (dataObject == null || dataObject.isEmpty()) {
				return childDeviceNames;
			}

			Iterator<Row> childRows = dataObject.getRows("ParentChildMapper");    

			while (childRows.hasNext()) {

				Row row = childRows.next();
				Long childMOID = (Long) row.get("CHILD_ID");

				DeviceCache childDevice = deviceCacheHandler.getDevice(childMOID);
				LogicalEntity childLogicalEntity = logicalEntityCacheHandler.getLogicalEntityByMOID(childMOID);
				// A device-cache match is preferred. The logical entity is only tried when the
				// device is absent or its type differs.
				if(childDevice != null && childDevice.getDeviceType().equals(childDeviceType)) {
					childDeviceNames.add(childDevice.getName());
				}
				else if(childLogicalEntity != null && childLogicalEntity.getDeviceType().equals(childDeviceType)) {
					childDeviceNames.add(childLogicalEntity.getName());
				}
			}
		}
		catch(Exception e) {
			OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.getDirectChildMappingMOs() :: Error while fetching all child mapping MOs for device name: " + deviceName, e);
		}

		OpenFWConstants.LOGOUT.log(Level.FINE, "OpenFWUtil.getDirectChildMappingMOs() :: Time taken to get child MOs for DT :"+childDeviceType+" is "+(System.currentTimeMillis()-startTime) );
		return childDeviceNames;
	}

	public List<String> getAllOpenFWChildMappingMOs(List<String> deviceNamesList) {

		DeviceCacheHandler deviceCacheHandler = DeviceCacheHandler.getInstance();
		List<Long> deviceMOIDs = new ArrayList<Long>();
		for(String deviceName : deviceNamesList) {

			DeviceCache device = deviceCacheHandler.getDevice(deviceName);
			if(device != null && device.isOpenFWDevice()) {
				deviceMOIDs.add(device.getMoID());
			}
		}

		// Stops here when no OpenFW device was found, so the level-by-level query is never built
		// from an empty ID list.
		if(deviceMOIDs.isEmpty()) {
			return Collections.emptyList();
		}

		List<String> childDeviceNames = new ArrayList<String>();
		try {
			List<Long> childMapping = getAllChildMappingMOIDs(deviceMOIDs);
			for(Long moId : childMapping) {

				// Only descendants present in the device cache are named. Logical entities and
				// other IDs missing from that cache are dropped.
				DeviceCache device = deviceCacheHandler.getDevice(moId);
				if(device != null) {
					childDeviceNames.add(device.getName());
				}
			}
		}
		catch(Exception e) {
			OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.getAllOpenFWChildMappingMOs() :: Error while fetching all child mapping MOs for device names: " + deviceNamesList, e);
		}

		return childDeviceNames;
	}

	/**
	 * Errors are logged and an empty list is returned. Callers cannot tell a failure apart from
	 * having no children.
	 */
	public List<Long> getAllChildMappingMOs(long deviceMOID) {

		List<Long> deviceMOIDs = new ArrayList<Long>();
		deviceMOIDs.add(deviceMOID);
		try {
			return getAllChildMappingMOIDs(deviceMOIDs);
		}
		catch(Exception e) {
			OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.getAllChildMappingMOs() :: Error while fetching all child mapping MOs for device MOID: " + deviceMOID, e);
		}

		return new ArrayList<Long>();
	}

	/**
	 * Collects descendants level by level. All children of the given IDs come first, then their
	 * descendants, in one query per level. The recursion stops when a level returns no rows.
	 */
	private List<Long> getAllChildMappingMOIDs(List<Long> deviceMOIDs) throws DataAccessException {

		List<Long> childMapping = new ArrayList<Long>();
		SelectQuery query = new SelectQueryImpl(Table.getTable("ParentChildMapper"));
		query.addSelectColumn(Column.getColumn("ParentChildMapper", "*"));
		query.setCriteria(new Criteria(Column.getColumn("ParentChildMapper", "PARENT_ID"), deviceMOIDs.toArray(), 8));
		DataObject dataObject  = DataAccess.get(query);

		if (dataObject  != null && !dataObject.isEmpty()) {

			Iterator<Row> childRows = dataObject.getRows("ParentChildMapper");			

			while (childRows.hasNext()) {

				Row row = childRows.next();
				Long childMOID = (Long) row.get("CHILD_ID");
				childMapping.add(childMOID);
			}

			List<Long> childOfChild = getAllChildMappingMOIDs(childMapping);
			childMapping.addAll(childOfChild);
		}

		return childMapping;
	}

	public Map<String, String> getParentDeviceDetails(long childMOID) {

		Map<String, String> parentDetails = new HashMap<String, String>();
		try {
			// Uses the direct parent, not the topmost one. A device mapped to itself gets an empty
			// map.
			Long parentMOID = getParentDeviceMOID(childMOID, false);
			if(parentMOID != null && !parentMOID.equals(childMOID)) {
				DeviceCache deviceCache = DeviceCacheHandler.getInstance().getDevice(parentMOID);
				LogicalEntity logicalCache = LogicalEntityCacheHandler.getInstance().getLogicalEntityByMOID(parentMOID);
				// The device cache wins over the logical entity cache when both hold the parent
				// ID. If neither holds it, the map stays empty.
				if(deviceCache != null) {
					parentDetails.put("parentDeviceName", deviceCache.getName());
					parentDetails.put("parentDeviceType", deviceCache.getDeviceType());
					parentDetails.put("parentDeviceDisplayName", deviceCache.getDisplayName());
				}
				else if(logicalCache != null) {
					parentDetails.put("parentDeviceName", logicalCache.getName());
					parentDetails.put("parentDeviceType", logicalCache.getDeviceType());
					parentDetails.put("parentDeviceDisplayName", logicalCache.getDisplayName());
				}
			}
		}
		catch(Exception e) {
			OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.getParentDeviceDetails() :: Error while fetching parent device details for child MOID: " + childMOID, e);
		}

		return parentDetails;
	}

	public boolean isTopHierarchyParent(long childMOID) {

		// True when there is no mapping or when the top of the chain is the device itself. Callers
		// therefore see both cases as "already top".
		Long parentMOID = getParentDeviceMOID(childMOID);
		return (parentMOID == null || parentMOID.equals(childMOID));
	}

	public Long getParentDeviceMOID(long childMOID) {

		return getParentDeviceMOID(childMOID, true);
	}

	public Long getDirectParentDeviceMOID(long childMOID) {

		return getParentDeviceMOID(childMOID, false);
	}

	/**
	 * Walks the parent-child mapping upward from childMOID. With isTopParent false it stops after
	 * one step and returns the direct parent. With isTopParent true it keeps climbing until a row
	 * maps a device to itself or no row is found. Any exception is logged and null is returned, so
	 * callers cannot tell a failure apart from having no parent.
	 */
	public Long getParentDeviceMOID(long childMOID, boolean isTopParent) {

		try {
			Long currentMOID = childMOID;
			Long parentMOID = null;
			// climbs the mapping until a device maps to itself or has no parent, unless only the direct parent is wanted
			while(true) {

				SelectQuery query = new SelectQueryImpl(Table.getTable("ParentChildMapper"));
				query.addSelectColumn(Column.getColumn("ParentChildMapper", "*"));
				query.setCriteria(new Criteria(Column.getColumn("ParentChildMapper", "CHILD_ID"), currentMOID, 0));
				DataObject dataObject = DataAccess.get(query);

				// If the very first lookup finds no row, parentMOID is still null. So a device
				// with no mapping yields null rather than its own ID.
				if (dataObject == null || dataObject.isEmpty()) {
					return parentMOID;
				}

				// Only the first mapping row for the child is followed. If a child has several
				// parents, the one chosen is whichever row the DataObject returns first.
				Row row = dataObject.getRow("ParentChildMapper");
				if (row == null) {
					return parentMOID;
				}

				parentMOID = row.getLong("PARENT_ID");
				if(!isTopParent || (parentMOID == null || parentMOID.equals(currentMOID))) {
					break;
				}
				else {
					currentMOID = parentMOID;
				}
			}

			return parentMOID;
		}
		catch(Exception e) {
			OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.getParentDeviceMOID() :: Error while fetching parent device MOID for child MOID: " + childMOID, e);
		}

		return null;
	}

	public DataObject getColumnDataBasedOnType(String deviceType, String category) throws DataAccessException{
		return getColumnDataBasedOnType(deviceType, category, null);
	}

	public DataObject getColumnDataBasedOnType(String deviceType, String category, List<Integer> columnTypes) throws DataAccessException {
		return getColumnDataBasedOnType(deviceType, category, columnTypes, null);
	}

	public DataObject getColumnDataBasedOnType(String deviceType, String category, List<Integer> columnTypes, List<String> fieldNames) throws DataAccessException {

		String primaryTableName = null;

		boolean isConfv2DT = ConfTemplateProvider.getInstance().isConfV2Template(deviceType);
		boolean isLogicalEntity = ConfV2Util.getInstance().isLogicalEntityType(deviceType);
		boolean isScriptDevicePackage = isScriptDevicePackage(deviceType);

		// The order of these checks decides the source table. Script packages and conf v2 types
		// that are not logical entities always use the package tables, even when the category is a
		// conf category. A logical entity only reaches LogicalTypeDefinition when its category is
		// not a conf category.
		if(isScriptDevicePackage || (isConfv2DT && !isLogicalEntity)) {
			primaryTableName = "ConfDevicePackage";
		}
		else if(isConfCategory(category)) {
			primaryTableName = "ConfCategory";
		}
		else if(isLogicalEntity) {
			primaryTableName = "LogicalTypeDefinition";
		}
		else {
			throw new IllegalArgumentException("Invalid device type or category. Device Type: " + deviceType + ", Category: " + category);
		}

		SelectQuery query = new SelectQueryImpl(Table.getTable(primaryTableName));
		query.addSelectColumn(Column.getColumn(primaryTableName, "*"));

		if(isScriptDevicePackage || (isConfv2DT && !isLogicalEntity)) {

			query.addJoin(new Join(primaryTableName, "DevicePackage", new String[] { "DEVICETYPEID" }, new String[] { "DEVICETYPEID" }, 2));
			query.addJoin(new Join(primaryTableName, "DevicePackageColumnMapping", new String[] { "CONF_PACKAGE_ID" }, new String[] { "CONF_PACKAGE_ID" }, 2));
			query.addJoin(new Join("DevicePackageColumnMapping", "DTColumnDetails", new String[] { "COLUMN_ID" }, new String[] { "COLUMN_ID" }, 2));
			query.addJoin(new Join("DTColumnDetails", "DTTableDetails", new String[] { "TABLE_ID" }, new String[] { "TABLE_ID" }, 2));

			Criteria devicePackageCriteria = new Criteria(Column.getColumn("DevicePackage", "DEVICETYPE"), deviceType, 0);
			query.setCriteria(devicePackageCriteria);
		}
		else if(isLogicalEntity) {

			query.addJoin(new Join(primaryTableName, "LogicalTypeColumnMapping", new String[] { "LOGICAL_TYPE_ID" }, new String[] { "LOGICAL_TYPE_ID" }, 2));
			query.addJoin(new Join("LogicalTypeColumnMapping", "DTColumnDetails", new String[] { "COLUMN_ID" }, new String[] { "COLUMN_ID" }, 2));
			query.addJoin(new Join("DTColumnDetails", "DTTableDetails", new String[] { "TABLE_ID" }, new String[] { "TABLE_ID" }, 2));

			query.setCriteria(new Criteria(Column.getColumn(primaryTableName, "LOGICAL_TYPE"), deviceType, 0));
		}
		else {

			query.addJoin(new Join(primaryTableName, "DTTableDetails", new String[] { "TABLE_ID" }, new String[] { "TABLE_ID" }, 2));
			query.addJoin(new Join(primaryTableName, "CategoryColumnMapping", new String[] { "CONF_CATEGORY_ID" }, new String[] { "CONF_CATEGORY_ID" }, 2));
			query.addJoin(new Join("CategoryColumnMapping", "DTColumnDetails", new String[] { "COLUMN_ID" }, new String[] { "COLUMN_ID" }, 2));

			query.setCriteria(new Criteria(Column.getColumn(primaryTableName, "CATEGORYNAME"), category, 0));
		}

		query.addSelectColumn(Column.getColumn("DTTableDetails", "*"));
		query.addSelectColumn(Column.getColumn("DTColumnDetails", "*"));

		// Every branch above must set its own criteria first, because the optional filters here
		// are ANDed onto it.
		Criteria criteria = query.getCriteria();

		// A null or empty list means no filter on column type or display name.
		if (columnTypes != null && !columnTypes.isEmpty()) {
			criteria = criteria.and(new Criteria(Column.getColumn("DTColumnDetails", "COLUMN_TYPE"), columnTypes.toArray(new Integer[0]), 8));
		}

		if (fieldNames != null && !fieldNames.isEmpty()) {
			criteria = criteria.and(new Criteria(Column.getColumn("DTColumnDetails", "DISPLAY_NAME"), fieldNames.toArray(new String[0]), 8));
		}

		query.setCriteria(criteria);

		DataObject devicePackageColumnsDO = DataAccess.get(query);
		return devicePackageColumnsDO;
	}

	public JSONObject getTabularJSONFromOpenFW(String dfTableName, String dfColumnName, Long deviceMOID) throws DataAccessException {

		SelectQuery query = new SelectQueryImpl(Table.getTable(dfTableName));
		query.addSelectColumn(Column.getColumn(dfTableName, "*"));

		Criteria criteria = new Criteria(Column.getColumn(dfTableName, dfColumnName), null, 1);
		// Without a MOID the query is not limited to one device, and the first matching row of any
		// device is used.
		if(deviceMOID != null) {
			criteria = criteria.and(new Criteria(Column.getColumn(dfTableName, "MOID"), deviceMOID, 0));
		}
		query.setCriteria(criteria);

		DataObject dataObject = DataAccess.get(query);
		if(dataObject != null && !dataObject.isEmpty()) {
			// Only the first row is read, and the stored value must be JSON text or the JSONObject
			// constructor throws.
			return new JSONObject(String.valueOf((Object) dataObject.getFirstRow(dfTableName).get(dfColumnName)));
		}

		return null;
	}

	public JSONObject getAllScalarDataAsJSONForDevice(long deviceMOID) throws Exception {

		Map dataMap = getAllScalarDataForDevice(deviceMOID);
		return new JSONObject(APIUtil.getInstance().mapToJSON(dataMap));
	}

	public Map<String, String> getAllScalarDataForDevice(long deviceMOID) throws Exception {

		// The scalar lookups below pass types 1 and 2, and the tabular lookups pass 3. These must
		// stay in step with COLUMN_TYPE values in DTColumnDetails.
		List<Integer> colTypes = Arrays.asList(2, 1);
		return getDFDataForDevice(deviceMOID, colTypes);
	}

	public Map<String, JSONObject> getAllTabularDataForDevice(long deviceMOID) throws Exception {

		List<Integer> colTypes = Arrays.asList(3);
		Map<String, String> dataMap = getDFDataForDevice(deviceMOID, colTypes);
		Map<String, JSONObject> tabularDataMap = new HashMap<String, JSONObject>();
		for(Map.Entry<String, String> entry : dataMap.entrySet()) {
			// Every tabular value must parse as JSON. One bad value fails the whole call.
			tabularDataMap.put(entry.getKey(), new JSONObject(entry.getValue()));
		}

		return tabularDataMap;
	}

	public String getScalarTextDataForDevice(long deviceMOID, String columnName) throws Exception {

		Map<String, String> dataMap = getDFDataForDevice(deviceMOID, Integer.valueOf(1), columnName);
		return dataMap.get(columnName);
	}

	public String getScalarNumericDataForDevice(long deviceMOID, String columnName) throws Exception {

		Map<String, String> dataMap = getDFDataForDevice(deviceMOID, Integer.valueOf(2), columnName);
		return dataMap.get(columnName);
	}

	public JSONObject getTabularDataForDevice(long deviceMOID, String columnName) throws Exception {

		Map<String, String> dataMap = getDFDataForDevice(deviceMOID, Integer.valueOf(3), columnName);
		return new JSONObject(dataMap.get(columnName));
	}

	private Map<String, String> getDFDataForDevice(long deviceMOID, Integer colTypes, String fieldName) {

		// Wraps the single type and field name as one-element lists, so the result holds at most
		// that one field.
		List<String> fieldNames = Arrays.asList(fieldName);
		List<Integer> colTypeList = Arrays.asList(colTypes);
		return getDFDataForDevice(deviceMOID, colTypeList, fieldNames);
	}

	private Map<String, String> getDFDataForDevice(long deviceMOID, List<Integer> colTypes) {
		return getDFDataForDevice(deviceMOID, colTypes, null);
	}	
}

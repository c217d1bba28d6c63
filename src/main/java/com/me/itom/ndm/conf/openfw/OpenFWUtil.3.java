package com.me.itom.ndm.conf.openfw;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.server.category.CategoryHandler;
import com.adventnet.me.opmanager.server.devicetype.DevicePackageHandler;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.itom.ndm.conf.ConfV2Util;
import com.me.itom.ndm.conf.dda.DDASchemaManager;
import com.me.itom.ndm.conf.openfw.config.FieldConfig;
import com.me.itom.ndm.conf.snap.cache.SnapConfigCacheManager;
import com.me.itom.ndm.conf.xmlparser.ConfTemplateProvider;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.cache.DeviceCacheHandler;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds in-memory caches of script device packages, their parent/child hierarchy and conf
 * categories. It also provides database and device-cache lookups built on them.
 */
public class OpenFWUtil {

	private Map<Long, Map<Long, Integer>> scriptDTHierarchyCache = new LinkedHashMap<>(); // <parentDTID, Map<childDTID, order>>
	private Map<Long, String> scriptDTIdNameCache = new TreeMap<>(); // <deviceTypeID, deviceTypeName>
	private Map<Long, String> confCategoryCache = new HashMap<>(); // <catID, categoryName>

	/* Device package related methods */
	public Long getScriptDevicePackageID(String deviceType) {
		// Linear scan by name. A null or unknown name yields null.
		if (scriptDTIdNameCache != null) {
			for (Map.Entry<Long, String> entry : scriptDTIdNameCache.entrySet()) {
				if (entry.getValue().equals(deviceType)) {
					return entry.getKey();
				}
			}
		}
		return null;
	}

	public List<String> getAllScriptDevicePackages() {
		return new ArrayList<>(scriptDTIdNameCache.values());
	}
	
	/**
	 * Returns the first parent whose child map contains the id, in the iteration order of
	 * scriptDTHierarchyCache.
	 */
	public Long getParentDevicePackageId(long childDeviceTypeId) { // Returns the parent device type ID for the given child device type ID
		for (Map.Entry<Long, Map<Long, Integer>> entry : scriptDTHierarchyCache.entrySet()) {
			if (entry.getValue().containsKey(childDeviceTypeId)) {
				return entry.getKey();
			}
		}
		return null;
	}

	/**
	 * Depth-first: each direct child is followed by all of its descendants. A package reachable
	 * through more than one parent appears once per path. getAllChildDevicePackageIds collapses
	 * such repeats into a set.
	 */
	public List<String> getAllChildDevicePackages(String deviceType) { // Returns all the child device types recursively
		List<String> childDevicePackages = new ArrayList<>();
		Long deviceTypeId = getScriptDevicePackageID(deviceType);
		if (!scriptDTHierarchyCache.containsKey(deviceTypeId)) {
			return childDevicePackages;
		}
		Map<Long, Integer> directChildMap = scriptDTHierarchyCache.get(deviceTypeId);
		for (Long childId : directChildMap.keySet()) {
			String childDeviceType = getScriptDevicePackage(childId);
			childDevicePackages.add(childDeviceType);
			childDevicePackages.addAll(getAllChildDevicePackages(childDeviceType));
		}
		return childDevicePackages;
	}
	
	/**
	 * Walks upward recursively and returns the highest ancestor, or null when the id has no
	 * parent. The hierarchy must be acyclic, because the recursion keeps no visited set.
	 */
	public Long getTopParentDevicePackageId(long childDeviceTypeId) { // Returns the top parent device type ID for the given child device type ID
		for (Map.Entry<Long, Map<Long, Integer>> entry : scriptDTHierarchyCache.entrySet()) {
			if (entry.getValue().containsKey(childDeviceTypeId)) {
				Long topParentDevicePackageId = getTopParentDevicePackageId(entry.getKey());
				if (topParentDevicePackageId != null) {
					return topParentDevicePackageId;
				} else {
					return entry.getKey();
				}
			}
		}
		return null;
	}
	
	public int getAllChildDevicePackageCount(long deviceTypeId) {
		return getAllChildDevicePackageIds(deviceTypeId).size();
	}

	public Set<Long> getAllChildDevicePackageIds(long deviceTypeId) { // Returns all the child device type IDs recursively
		Set<Long> childIds = new LinkedHashSet<>();
		if (!scriptDTHierarchyCache.containsKey(deviceTypeId)) {
			return childIds;
		}
		Map<Long, Integer> directChildMap = scriptDTHierarchyCache.get(deviceTypeId);
		for (Long childId : directChildMap.keySet()) {
			childIds.add(childId);
			childIds.addAll(getAllChildDevicePackageIds(childId));
		}
		return childIds;
	}

	public Set<String> getDirectChildDevicePackages(String deviceType) {
		Set<String> childIds = new LinkedHashSet<>();
		Long deviceTypeId = getScriptDevicePackageID(deviceType);
		if (deviceTypeId != null && scriptDTHierarchyCache.containsKey(deviceTypeId)) {
			Map<Long, Integer> directChildMap = scriptDTHierarchyCache.get(deviceTypeId);
			for (Long childId : directChildMap.keySet()) {
				childIds.add(getScriptDevicePackage(childId));
			}
			return childIds;
		}
		return new LinkedHashSet<>();
	}

	public boolean isChildDevicePackage(String parentTypeName, String childTypeName) {
		Long parentId = getScriptDevicePackageID(parentTypeName);
		Long childId = getScriptDevicePackageID(childTypeName);
		if (parentId != null && childId != null) {
			Map<Long, Integer> childMap = scriptDTHierarchyCache.get(parentId);
			return childMap != null && childMap.containsKey(childId);
		}
		return false;
	}

	public String getScriptDevicePackage(long deviceTypeID) {
		return scriptDTIdNameCache.get(deviceTypeID);
	}

	public Long getDevicePackageDiscScriptId(long deviceTypeID) throws DataAccessException {
		Criteria crit1 = new Criteria(Column.getColumn("DevicePackage", "DEVICETYPEID"), deviceTypeID, 0);
		return (Long) fetchScriptDevicePackage("ConfDevicePackage", "SCRIPT_ID", crit1);
	}

	public long getDevicePackageDiscScriptId(String deviceType) throws DataAccessException {
		Criteria crit1 = new Criteria(Column.getColumn("DevicePackage", "DEVICETYPE"), deviceType, 0);
		return (Long) fetchScriptDevicePackage("ConfDevicePackage", "SCRIPT_ID", crit1);
	}

	/**
	 * Any lookup error is logged and reported as "not mapped".
	 */
	public boolean isScriptMappedToDevicePackage(long scriptId) {
		try {
			Criteria crit1 = new Criteria(Column.getColumn("ConfDevicePackage", "SCRIPT_ID"), scriptId, 0);
            return fetchScriptDevicePackage("ConfDevicePackage", "DEVICETYPEID", crit1) != null;
        } catch (Exception e) {
			OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.isScriptMappedToDevicePackage() :: Error while checking if scriptId: {0} is mapped to any device package", scriptId);
            return false;
        }
	}

	/**
	 * Joins DevicePackage to ConfDevicePackage on DEVICETYPEID and returns one field from the
	 * first matching row. It returns null when nothing matches. Access errors are logged and
	 * rethrown.
	 */
	private Object fetchScriptDevicePackage(String tableName, String fieldName, Criteria criteria) throws DataAccessException {
		try {
			SelectQuery sq = new SelectQueryImpl(new Table("DevicePackage"));
        	sq.addSelectColumn(new Column("DevicePackage", "*"));
        	sq.addSelectColumn(new Column("ConfDevicePackage", "*"));
        	sq.addJoin(new Join("DevicePackage", "ConfDevicePackage", new String[]{"DEVICETYPEID"}, new String[]{"DEVICETYPEID"}, 2));
        	sq.setCriteria(criteria);
        	DataObject dObj = DataAccess.get(sq);
			if (dObj == null || dObj.isEmpty()) {
				return null;
			}
			return dObj.getFirstValue(tableName, fieldName);
		} catch (DataAccessException e) {
			OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.fetchScriptDevicePackage() :: Error while fetching field: {0}, criteria: {1}", new Object[]{fieldName, criteria});
			throw e;
		}
	}

	/* Category related methods */
	public boolean isConfCategory(String category) {
    	return (category != null) && (getConfCategoryID(category) != null);
    }

    public boolean isConfCategory(long categoryID) {
    	return getConfCategory(categoryID) != null;
    }

	/**
	 * Reverse lookup by name. A null name returns null without scanning.
	 */
	public Long getConfCategoryID(String category) {
		if (category == null) {
			return null;
		}
		for (Map.Entry<Long, String> entry : confCategoryCache.entrySet()) {
			if (entry.getValue().equals(category)) {
				return entry.getKey();
			}
		}
		return null;
	}

	public String getConfCategory(long categoryID) {
		return confCategoryCache.get(categoryID);
	}

    /**
     * Maps category name to the NmsUtil.GetString value of MAPDISPLAY, sorted by name. It is empty
     * when nothing matches or on any error.
     */
    public Map getScriptSupportedCategories() {
        Map toRet = new TreeMap<>();
        try {
            // Blocked categories are the default ones minus the allowed ones. For example, default
            // [A, B, C] with allowed [B] blocks [A, C]. Both the category name and its parent name
            // are tested against this list. crit3 lets rows whose PARENTNAME is null pass the
            // parent test.
            List<String> blockedCategories = new ArrayList<>(getOpenFWConfig().getList("default.category"));
            blockedCategories.removeAll(getOpenFWConfig().getList("allowed.default.category"));
            SelectQuery sq = new SelectQueryImpl(new Table("CategoryDefinition"));
            sq.addSelectColumn(Column.getColumn("CategoryDefinition", "*"));
            sq.addJoin(new Join("CategoryDefinition", "ParentCategory", new String[] { "CATEGORYID" }, new String[] { "CATEGORYID" }, 1));
            Criteria crit1 = new Criteria(Column.getColumn("CategoryDefinition", "CATEGORYNAME"), blockedCategories.stream().toArray(String[]::new), 9);
            Criteria crit2 = new Criteria(Column.getColumn("ParentCategory", "PARENTNAME"), blockedCategories.stream().toArray(String[]::new), 9);
            Criteria crit3 = new Criteria(Column.getColumn("ParentCategory", "PARENTNAME"), null, 0);
            sq.setCriteria(crit1.and(crit2.or(crit3)));
            DataObject dObj = DataAccess.get(sq);
            if(!dObj.isEmpty()) {
                Iterator itr = dObj.getRows("CategoryDefinition");
                while(itr.hasNext()) {
                    Row row = (Row) itr.next();
					toRet.put(row.getString("CATEGORYNAME"), NmsUtil.GetString(row.getString("MAPDISPLAY")));
                }
            }
        } catch (Exception e) {
            OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.getScriptSupportedCategories() :: Error while fetching script supported categories ", e);
        }
        return toRet;
    }

	/* Device Create/Restore related methods */
	public void processScriptDevicePackageEntries(Long scriptId, Long parentDeviceTypeId, Object deviceTypeID, DataObject devTypeDO) throws DataAccessException {

		// Check if the script id is already present in the data object
		Row packageDORow = devTypeDO.getRow("ConfDevicePackage");
		Long existingScriptId = (packageDORow != null && packageDORow.get("SCRIPT_ID") != null) ? (Long) packageDORow.get("SCRIPT_ID") : null;
		
		if (existingScriptId != null && existingScriptId.equals(scriptId)) {
			OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.processScriptDevicePackageEntries() :: No changes in script ID for deviceTypeID: {0}", deviceTypeID);
		} else if (existingScriptId == null || existingScriptId == -1) {
			Row packageRow = new Row("ConfDevicePackage");
			packageRow.set("DEVICETYPEID", deviceTypeID);
			packageRow.set("AVAILABILITY_TYPE", 1);
			packageRow.set("SCRIPT_ID", scriptId);
			devTypeDO.addRow(packageRow);
		} else {
			packageDORow.set("SCRIPT_ID", scriptId);
			devTypeDO.updateRow(packageDORow);
		}

		// Check if the parent device package id is already present and different for the given ids
		if (parentDeviceTypeId != null) {
			Criteria deviceTypeCriteria = new Criteria(Column.getColumn("DevicePackageHierarchy", "CHILD_DEVICETYPEID"), deviceTypeID, 0);
			Row hierarchyDORow = devTypeDO.getRow("DevicePackageHierarchy", deviceTypeCriteria);
			// A missing hierarchy row or a null parent column becomes -1. The branches below treat
			// -1 as "no parent yet".
			Long existingParentId = (hierarchyDORow != null && hierarchyDORow.get("PARENT_DEVICETYPEID") != null) ? (Long) hierarchyDORow.get("PARENT_DEVICETYPEID") : -1;
	
			if (existingParentId.equals(parentDeviceTypeId)) {
				OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.processScriptDevicePackageEntries() :: No changes in parent device type ID for deviceTypeID: {0}", deviceTypeID);
			} else if (existingParentId != -1) {
				OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.processScriptDevicePackageEntries() :: Changing parent device type ID from {0} to {1} for deviceTypeID: {2} is not supported. Skipping parent update.", new Object[]{existingParentId, parentDeviceTypeId, deviceTypeID});
			} else {
				Row hierarchyRow = new Row("DevicePackageHierarchy");
				hierarchyRow.set("PARENT_DEVICETYPEID", parentDeviceTypeId);
				// ORDER is one more than the highest order already cached under this parent:
				// existing orders {1, 3} give 4, and no cached children give 1. It reads the
				// in-memory hierarchy cache, so that cache must already hold the parent's
				// children.
				hierarchyRow.set("CHILD_DEVICETYPEID", deviceTypeID);
	
				int maxOrder = 1;
				Map<Long, Integer> childMap = scriptDTHierarchyCache.get(parentDeviceTypeId);
				if (childMap != null && !childMap.isEmpty()) {
					maxOrder = Collections.max(childMap.values()) + 1;
				}
				hierarchyRow.set("ORDER", maxOrder);
	
				devTypeDO.addRow(hierarchyRow);
			}
		}
	}
	
	/**
	 * Builds the field-to-column-type map first. A duplicate name raises an exception here, and no
	 * column is allocated.
	 */
	public void performCategoryColumnAllocation(long deviceTypeId, String category, JSONArray additionalFields) {
		try {
			Map<String, Integer> fieldConfigMap = getFieldConfigData(category, additionalFields);
			performCategoryColumnAllocation(deviceTypeId, category, fieldConfigMap);
		} catch (Exception e) {
			OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.performCategoryColumnAllocation() :: Error while performing column allocation for deviceTypeId: " + deviceTypeId + ", category: " + category, e);
		}
	}
	
	public void performCategoryColumnAllocation(long deviceTypeId, String category, Map<String, Integer> fieldConfigMap) {
		try {
			DDASchemaManager schemaManager = DDASchemaManager.getInstance();
			String tableName;
			long tableId;
			// The table is chosen in this order: the category's own table; otherwise the parent
			// category's table, which is then recorded for this category; otherwise a newly
			// assigned table.
			if (schemaManager.getTableNameForCategory(category) != null) {
				OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.performCategoryColumnAllocation() :: Fetching details from category");
				tableName = schemaManager.getTableNameForCategory(category);
				tableId = schemaManager.getTableIDForCategory(category);
			} else if (schemaManager.getTableIDFromParentCategory(category) != null) {
				OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.performCategoryColumnAllocation() :: Fetching details from parent category");
				tableName = schemaManager.getTableNameFromParentCategory(category);
				tableId = schemaManager.getTableIDFromParentCategory(category);
				schemaManager.assignTableToCategory(category, tableId, tableName);
			} else {
				OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.performCategoryColumnAllocation() :: Creating new table for category");
				tableId = schemaManager.checkAndAssignTableToCategory(category);
				tableName = schemaManager.getTableNameForCategory(category);
			}
			WritableDataObject tableSchemaDO = new WritableDataObject();
			OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.performCategoryColumnAllocation() :: tableId: {0}, tableName: {1}, category: {2}, deviceTypeId: {3}", new Object[]{tableId, tableName, category, deviceTypeId});
			schemaManager.ensureCapacityAndAllocateColumns(tableId, tableName, fieldConfigMap, category, deviceTypeId, tableSchemaDO);
			OpenFWConstants.LOGOUT.log(Level.INFO, "Column allocation performed for deviceTypeId: {0}, category: {1}, fieldConfigMap: {2}", new Object[]{deviceTypeId, category, fieldConfigMap});
			OpenFWConstants.LOGOUT.log(Level.INFO, "Table schema changes: {0}", tableSchemaDO);
			// tableSchemaDO collects only the schema rows changed by the allocation. The snapshot
			// cache is evicted only when it holds changes. Any failure is logged and swallowed, so
			// callers are not told.
			DataAccess.update(tableSchemaDO);
			if (!tableSchemaDO.isEmpty()) {
				SnapConfigCacheManager.getInstance().evictFromCache(getScriptDevicePackage(deviceTypeId));
			}
		} catch (Exception e) {
			OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.performCategoryColumnAllocation() :: Error while performing column allocation for deviceTypeId: " + deviceTypeId + ", category: " + category, e);
		}
	}

	public Map<String, Integer> getFieldConfigData(String category, JSONArray additionalFields) throws Exception {
		Map<String, Integer> fieldConfigMap = new HashMap<>();
		try {
			List<FieldConfig> fieldConfigs = getOpenFWConfig().fetchCategoryFields(category);
			if (fieldConfigs != null) {
				for (FieldConfig config : fieldConfigs) {
					// MO property fields get no column. Display names must be unique across
					// configured fields and additional fields, otherwise an exception is thrown.
					if (!config.isMOProps()) {
						if (fieldConfigMap.containsKey(config.getDisplayName())) {
							throw new Exception("Duplicate field display name found in configuration for category: " + category + ", field name: " + config.getDisplayName());
						}
						fieldConfigMap.put(config.getDisplayName(), config.getColumnType());
					}
				}
			}
			if (additionalFields != null) {
				for (int i = 0; i < additionalFields.length(); i++) {
					// Each additional field must carry "name" and "type" keys. A missing key makes
					// the JSON getter throw, and the exception is logged and rethrown.
					JSONObject field = additionalFields.getJSONObject(i);
					String fieldName = field.getString("name");
					int columnType = field.getInt("type");
					if (fieldConfigMap.containsKey(fieldName)) {
						throw new Exception("Duplicate field display name found in additional fields for category: " + category + ", field name: " + fieldName);
					}
					fieldConfigMap.put(fieldName, columnType);
				}
			}
			return fieldConfigMap;
		} catch (Exception e) {
			OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.getFieldConfigData() :: Error while fetching field config data for category: " + category, e);
			throw e;
		}
	}

	public void updateDevicePackageCacheData(Long childDeviceTypeId, DataObject devTypeDO) throws DataAccessException {
		
		// Updating hierarchy cache
		Criteria childCrit = new Criteria(Column.getColumn("DevicePackageHierarchy", "CHILD_DEVICETYPEID"), childDeviceTypeId, 0);
		Row hierarchyRow = devTypeDO.getRow("DevicePackageHierarchy", childCrit);
		if (hierarchyRow != null) {
			long parentDeviceTypeId = (long) hierarchyRow.get("PARENT_DEVICETYPEID");
			int order = hierarchyRow.getInt("ORDER");
			// The hierarchy cache is updated before the eviction loop, so getParentDevicePackageId
			// can walk up through the new link.
			scriptDTHierarchyCache.computeIfAbsent(parentDeviceTypeId, k -> new HashMap<>()).put(childDeviceTypeId, order);
			Long parentDevId = Long.valueOf(parentDeviceTypeId);
			// Evicts the direct parent and then every ancestor up to the top. Eviction goes by
			// package name, so ancestor names must already be in scriptDTIdNameCache. The child's
			// own name entry is added only afterwards.
			do {
				SnapConfigCacheManager.getInstance().evictFromCache(getScriptDevicePackage(parentDevId));
			} while ((parentDevId = getParentDevicePackageId(parentDevId)) != null);
		}
		
		// Updating scriptDTIdNameCache
		Criteria deviceCrit = new Criteria(Column.getColumn("DevicePackage", "DEVICETYPEID"), childDeviceTypeId, 0);
		Row deviceRow = devTypeDO.getRow("DevicePackage", deviceCrit);
		if (deviceRow != null) {
			long deviceTypeId = (long) deviceRow.get("DEVICETYPEID");
			String deviceTypeName = deviceRow.getString("DEVICETYPE");
			scriptDTIdNameCache.put(deviceTypeId, deviceTypeName);
		}
	}

	/**
	 * Replaces both package caches with fresh maps before reloading, so lookups never mix old and
	 * new entries. It then clears the whole snapshot cache.
	 */
	public void reloadDevicePackageCacheData() {
		scriptDTHierarchyCache = new HashMap<>();
		scriptDTIdNameCache = new HashMap<>();
		loadScriptDTHierarchyCache();
		loadScriptDevicePackageIdNameCache();
		SnapConfigCacheManager.getInstance().clearCache();
	}
	
	/**
	 * The first name stored for a category id wins, and later names for the same id are ignored.
	 */
	public void updateConfCategoryCache(Long categoryId, String categoryName) {
		if (confCategoryCache.containsKey(categoryId)) {
			return;
		}
		confCategoryCache.put(categoryId, categoryName);
	}

	/* Active Device related methods */
	public boolean isOpenFWDevice(String deviceType, long moId) {
		return isOpenFWDevice(null, deviceType, moId);
	}

	public boolean isOpenFWDevice(String category, String deviceType, long moId) {
		try {

			// Script device packages are OpenFW devices
			if (isScriptDevicePackage(deviceType)) {
				return true;
			}

			// Devices handled by conf templates are not OpenFW devices
			if (ConfTemplateProvider.getInstance().isConfDevice(deviceType)) {
				return false;
			}

			if (category == null || !isConfCategory(category)) {
				return false;
			}

			// A known device package that is not a script package is not an OpenFW device
			boolean isDeviceTypeExists = deviceType != null && DevicePackageHandler.getInstance().getDeviceTypeId(deviceType) != null;

            if (isDeviceTypeExists) {
                return false;
            }

            // Check if the category's DF table has an entry for this MO
            String dfTableName = CategoryHandler.getInstance().getDFTableName(category);
            Criteria moIdCrit = new Criteria(Column.getColumn(dfTableName, "MOID"), moId, 0);
            // The device counts as OpenFW only when the category's DF table holds a row for this
            // MOID. Any exception yields false.
            DataObject dfDO = DataAccess.get(dfTableName, moIdCrit);
            return !dfDO.isEmpty();
        } catch (Exception e) {
            OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.isOpenFWDevice() :: Error while checking if device type is OpenFW", e);
            return false;
        }
	}

	public boolean isOpenFWDevice(long deviceMOID) {
		DeviceCache device = DeviceCacheHandler.getInstance().getDevice(Long.valueOf(deviceMOID));
		return device != null && device.isOpenFWDevice();
	}

	public boolean isOpenFWDevice(String deviceName) {
		DeviceCache device = DeviceCacheHandler.getInstance().getDevice(deviceName);
		return device != null && device.isOpenFWDevice();
	}

	public boolean isAnyOpenFWDevice(List<Long> deviceMOIDs) {
		DeviceCacheHandler deviceCacheHandler = DeviceCacheHandler.getInstance();
		for (Long deviceMOID : deviceMOIDs) {
			DeviceCache device = deviceCacheHandler.getDevice(deviceMOID);
			if (device != null && device.isOpenFWDevice()) {
				return true;
			}
		}
		return false;
	}

	public boolean isAnyOpenFWDeviceByName(List<String> deviceNames) {
		DeviceCacheHandler deviceCacheHandler = DeviceCacheHandler.getInstance();
		for (String deviceName : deviceNames) {
			DeviceCache device = deviceCacheHandler.getDevice(deviceName);
			if (device != null && device.isOpenFWDevice()) {
				return true;
			}
		}
		return false;
	}

	/* Mapping Interface MOIDs related methods */
	public List<Long> getChildMappingMOs(long deviceMOID, String childTemplateName) throws DataAccessException {
		boolean isLogicalEntity = ConfV2Util.getInstance().isLogicalEntityType(childTemplateName);
		return getChildMappingMOs(deviceMOID, childTemplateName, isLogicalEntity);
	}
}

package com.me.itom.ndm.conf.openfw;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.server.category.CategoryHandler;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.json.Do2JsonConverter;
import com.me.itom.ndm.conf.ConfV2Util;
import com.me.itom.ndm.conf.dda.DDASchemaManager;
import com.me.itom.ndm.conf.dda.model.DTTableDetails;
import com.me.itom.ndm.conf.logicalentity.LogicalEntity;
import com.me.itom.ndm.conf.logicalentity.LogicalEntityCacheHandler;
import com.me.itom.ndm.conf.xmlparser.XMLConfigConstants;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.cache.DeviceCacheHandler;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.regex.Pattern;

public class OpenFWUtil
{
	private Map<XMLConfigConstants.EntityType, Map<Integer, Integer>> ddaInitialColumnsCache = new HashMap<>();

	public boolean skipScriptEnabledCheckEditions()
	{			
		// This is true for every edition other than EE and MSP.
		return !(NmsUtil.isOPMEE_OR_OPMPlusEE || NmsUtil.isMSPEdition);
	}

	public int getDTMonitorScriptCount(final List<Long> graphIDs) throws DataAccessException
	{
		// A set is used so that a script mapped to several graphs counts once. A null or empty
		// list returns 0 without a query.
		Set<Long> scriptIDs = new HashSet<>();
		if (graphIDs != null && !graphIDs.isEmpty())
		{
            final SelectQuery sq = new SelectQueryImpl(new Table("ScriptGraphMap"));
            sq.addSelectColumn(new Column("ScriptGraphMap", "*"));
            sq.setCriteria(new Criteria(Column.getColumn("ScriptGraphMap", "GRAPHID"), graphIDs.toArray(), 8));
            DataObject dObj = DataAccess.get(sq);
            if (!dObj.isEmpty())
            {
                Iterator itr = dObj.getRows("ScriptGraphMap");
                while (itr.hasNext())
                {
                    Row row = (Row) itr.next();
                    // Going through toString accepts whatever numeric type the column holds.
                    scriptIDs.add(Long.parseLong(row.get("SCRIPT_ID").toString()));
                }
            }
		}
		OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.getDTMonitorScriptCount() :: graphIDs: {0} scriptIDs : {1} with scriptCount: {2}", new Object[]{graphIDs, scriptIDs, scriptIDs.size()});
		return scriptIDs.size();
	}

	public void syncConfDTForEE(long categoryID, long devicePackageID) throws DataAccessException
	{
		syncConfDTForEE(categoryID, devicePackageID, false);
	}

	public void syncLogicalEntityForEE(long logicalTypeId) throws DataAccessException
	{
		// Logical entities have no category, so -1 is passed, and that branch ignores it.
		syncConfDTForEE(-1L, logicalTypeId, true);
	}

	public void syncConfDTForEE(long categoryID, long devicePackageID, boolean isLogicalEntity) throws DataAccessException
	{
		// Only EE and MSP editions send device template data.
		if (!(NmsUtil.isOPMEE_OR_OPMPlusEE || NmsUtil.isMSPEdition))
		{
			OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.syncConfDTForEE() :: Not an EE edition. Skipping data sync for categoryID: {0} and devicePackageID: {1}", new Object[]{categoryID, devicePackageID});
			return;
		}

		DataObject dObj = new WritableDataObject();

		if (isLogicalEntity)
		{
			OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.syncConfDTForEE() :: Building data for Logical entity : device type id : {0}", new Object[]{devicePackageID});
			dObj.append(buildConfLogicalEntityDO(devicePackageID));
		}
		else
		{
			OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.syncConfDTForEE() :: Building data for categoryID: {0} and devicePackageID: {1}", new Object[]{categoryID, devicePackageID});
			dObj.append(buildConfCategoryDO(categoryID));
			// On probes the ScriptGraphDetails join is left out of the package data.
			dObj.append(buildConfDevicePackageDO(devicePackageID, NmsUtil.isOPMProbe_OR_OPMPlusProbe || NmsUtil.isMSPProbe, isLogicalEntity));
			// The script adjustment runs after both parts are appended, so it sees the full
			// payload.
			if (isScriptDevicePackage(devicePackageID))
			{
				modifyScriptDObj(dObj);
			}
		}

		OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.syncConfDTForEE() :: Sending data for DataTransferID.OPENFW_DEVICE_TEMPLATE_ADD_UPDATE with DataObject");
		// The log above names transfer id 619 as OPENFW_DEVICE_TEMPLATE_ADD_UPDATE.
		ITOMEEDataTransfer.getInstance().sendData("update", dObj, 619, null);
	}

	private DataObject buildConfCategoryDO(long categoryID) throws DataAccessException
	{
        final SelectQuery sq = new SelectQueryImpl(new Table("ConfCategory"));
        sq.addSelectColumn(new Column("ConfCategory", "*"));
        sq.addSelectColumn(new Column("DTTableDetails", "*"));
        sq.addSelectColumn(new Column("DTColumnDetails", "*"));
        sq.addSelectColumn(new Column("CategoryColumnMapping", "*"));
        // The table and column definitions come along with the category, so the receiver gets the
        // full schema in one payload.
        sq.addJoin(new Join("ConfCategory", "DTTableDetails", new String[]{"TABLE_ID"}, new String[]{"TABLE_ID"}, 1));
        sq.addJoin(new Join("DTTableDetails", "DTColumnDetails", new String[]{"TABLE_ID"}, new String[]{"TABLE_ID"}, 1));
        sq.addJoin(new Join("ConfCategory", "CategoryColumnMapping", new String[]{"CONF_CATEGORY_ID"}, new String[]{"CONF_CATEGORY_ID"}, 1));
        sq.setCriteria(new Criteria(new Column("ConfCategory", "CATEGORYID"), categoryID, 0));
		OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.buildConfCategoryDO() :: Starting to build DataObject for categoryID: {0} with SelectQuery: {1}", new Object[]{categoryID, sq});
		DataObject dObj = DataAccess.get(sq);
		return dObj;
	}

	private DataObject buildConfLogicalEntityDO(long devicePackageID) throws DataAccessException
	{
        final SelectQuery sq = new SelectQueryImpl(new Table("LogicalTypeDefinition"));
        sq.addSelectColumn(new Column("LogicalTypeDefinition", "*"));
        sq.addSelectColumn(new Column("LogicalTypeColumnMapping", "*"));
        sq.addSelectColumn(new Column("DTTableDetails", "*"));
        sq.addSelectColumn(new Column("DTColumnDetails", "*"));
        sq.addJoin(new Join("LogicalTypeDefinition", "LogicalTypeColumnMapping", new String[]{"LOGICAL_TYPE_ID"}, new String[]{"LOGICAL_TYPE_ID"}, 1));
        sq.addJoin(new Join("LogicalTypeDefinition", "DTTableDetails", new String[]{"TABLE_ID"}, new String[]{"TABLE_ID"}, 1));
        sq.addJoin(new Join("DTTableDetails", "DTColumnDetails", new String[]{"TABLE_ID"}, new String[]{"TABLE_ID"}, 1));
        sq.setCriteria(new Criteria(new Column("LogicalTypeDefinition", "LOGICAL_TYPE_ID"), devicePackageID, 0));
		OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.buildConfLogicalEntityDO() :: Starting to build DataObject for logical entity ID: {0} with SelectQuery: {1}", new Object[]{devicePackageID, sq});
		DataObject dObj = DataAccess.get(sq);
		return dObj;
	}

	private DataObject buildConfDevicePackageDO(long devicePackageID, boolean isProbe, boolean isLogicalEntity) throws DataAccessException
	{
        final SelectQuery sq = new SelectQueryImpl(new Table("ConfDevicePackage"));
        sq.addSelectColumn(new Column("ConfDevicePackage", "*"));
        sq.addSelectColumn(new Column("DevicePackageColumnMapping", "*"));
        sq.addJoin(new Join("ConfDevicePackage", "DevicePackageColumnMapping", new String[]{"CONF_PACKAGE_ID"}, new String[]{"CONF_PACKAGE_ID"}, 1));
        sq.setCriteria(new Criteria(new Column("ConfDevicePackage", "DEVICETYPEID"), devicePackageID, 0));

		if (isScriptDevicePackage(devicePackageID))
		{
			sq.addSelectColumn(new Column("DevicePackage", "*"));
			sq.addSelectColumn(new Column("DevicePackageHierarchy", "*"));
	        sq.addJoin(new Join("ConfDevicePackage", "DevicePackage", new String[]{"DEVICETYPEID"}, new String[]{"DEVICETYPEID"}, 1));
	        // The package is matched as the child in the hierarchy.
	        sq.addJoin(new Join("ConfDevicePackage", "DevicePackageHierarchy", new String[]{"DEVICETYPEID"}, new String[]{"CHILD_DEVICETYPEID"}, 1));

	        // not required for probe
			if (!isProbe)
			{
				sq.addSelectColumn(new Column("ScriptGraphDetails", "*"));
				sq.addJoin(new Join("ConfDevicePackage", "ScriptGraphDetails", new String[]{"SCRIPT_ID"}, new String[]{"SCRIPT_ID"}, 1));
			}
		}
		OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.buildConfDevicePackageDO() :: Starting to build DataObject for devicePackageID: {0} with SelectQuery: {1}", new Object[]{devicePackageID, sq});
		DataObject dObj = DataAccess.get(sq);
		return dObj;
	}

	/**
	 * Failures are logged and swallowed, so rows already written by syncConfFWDetails stay in
	 * place even if the table change fails.
	 */
	private void updateDFTablesSchema(DataObject dObj)
	{
		try
		{
			 OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.updateDFTablesSchema() :: Starting to update DF Tables Schema from DataObject.");
			 if (dObj != null && !dObj.isEmpty())
			 {
				 // Only the first DTTableDetails row is used, so one table is created or altered
				 // per call.
				 Row row = dObj.getRow("DTTableDetails");
				 if (row != null)
				 {
					 long tableID = (Long) row.get("TABLE_ID");
					 OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.updateDFTablesSchema() :: Updating DF Tables Schema for TABLE_ID: {0}", tableID);
					 DataObject dtDObj = DDASchemaManager.getInstance().getTableDefinitionManager().getDTTableDetailsDO(tableID);
					 dtDObj.append(DDASchemaManager.getInstance().getTableDefinitionManager().getDTColumnDetailsDO(tableID, false));
					 // The definition goes through JSON because parseSchema accepts only that
					 // form.
					 String json = Do2JsonConverter.getJsonString(dtDObj);
					 OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.updateDFTablesSchema() :: Updating DF Tables Schema with JSON: {0}", json);
					 List<DTTableDetails> tableDetails = DDASchemaManager.getInstance().getTableDefinitionManager().parseSchema(json);
					 OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.updateDFTablesSchema() :: Parsed DTTableDetails: {0}", tableDetails);
						for (DTTableDetails tableDetail : tableDetails)
						{
							DDASchemaManager.getInstance().getTableDefinitionManager().createOrAlterTable(tableDetail.getTableName(), tableDetail.getColumns());
						}
				}
			}
		}
		catch (Exception e)
		{
			OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.updateDFTablesSchema() :: Error while updating DF Tables Schema from DataObject.", e);
		}
	}

	public void syncDeviceDataToCentral(String operation, Object obj)
	{
		// Only probes send to central. On other editions this does nothing.
		if (NmsUtil.isOPMProbe_OR_OPMPlusProbe || NmsUtil.isMSPProbe)
		{
			OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.syncDeviceDataToCentral() :: Syncing device data to central for operation: {0}", operation);
			ITOMEEDataTransfer.getInstance().sendData(operation, obj, 620, null, 1);
		}
	}

	public void syncConfFWDetails(DataObject dObj, boolean fromProbe) throws DataAccessException
	{
		OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.syncConfFWDetails() :: Starting to sync ConfFWDetails from DataObject. fromProbe: {0}", fromProbe);
		if (dObj != null && !dObj.isEmpty())
		{
			Map<String, String> tableVsColumnMap = new HashMap<>();
			tableVsColumnMap.put("ConfCategory", "CATEGORYID");
			tableVsColumnMap.put("DTTableDetails", "TABLE_ID");
			tableVsColumnMap.put("DTColumnDetails", "TABLE_ID");
			tableVsColumnMap.put("CategoryColumnMapping", "CONF_CATEGORY_ID");

			tableVsColumnMap.put("LogicalTypeDefinition", "LOGICAL_TYPE_ID");
			tableVsColumnMap.put("LogicalTypeColumnMapping", "LOGICAL_TYPE_ID");
			
			tableVsColumnMap.put("DevicePackage", "DEVICETYPEID");
			tableVsColumnMap.put("ConfDevicePackage", "CONF_PACKAGE_ID");
			// Probe payloads never include ScriptGraphDetails, because buildConfDevicePackageDO
			// skips that join for probes. Its stored rows are therefore not loaded for comparison.
			if (!fromProbe)
			{
				tableVsColumnMap.put("ScriptGraphDetails", "SCRIPT_ID");
			}
			tableVsColumnMap.put("DevicePackageHierarchy", "CHILD_DEVICETYPEID");
			tableVsColumnMap.put("DevicePackageColumnMapping", "CONF_PACKAGE_ID");

			DataObject existingDO = new WritableDataObject();
			for(Map.Entry<String, String> entry : tableVsColumnMap.entrySet())
			{
				String tableName = entry.getKey();
				String columnName = entry.getValue();
				Row row = dObj.getRow(tableName);
				if (row != null)
				{
					Object criteria = row.get(columnName);
					existingDO.append(getExistingDO(tableName, columnName, criteria));
				}
			}
			// Comparing the stored rows with the incoming ones yields only the rows to insert,
			// change or delete. Stored rows are looked up by the key of the first incoming row per
			// table, so one payload should carry one category, package or logical type.
			DataObject diffDObj = existingDO.diff(dObj);
			OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.syncConfFWDetails() :: Going to update Diff DataObject");
			// The update must run before the schema step, because updateDFTablesSchema reads the
			// table definition back from the database, not from the payload.
			DataAccess.update(diffDObj);
			updateDFTablesSchema(dObj);

			OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.syncConfFWDetails() :: Going to reload Device Package Cache Data");
			reloadDevicePackageCacheData();
			ConfV2Util.getInstance().reloadConfDevicePackageCacheData();

			Row row = dObj.getRow("ConfCategory");
			if (row != null)
			{
				long categoryID = (long) row.get("CATEGORYID");
				long confCategoryID = (long) row.get("CONF_CATEGORY_ID");
				String categoryName = (String) row.get("CATEGORYNAME");

				long tableID = (long) row.get("TABLE_ID");
				Criteria criteria = new Criteria(new Column("DTTableDetails", "TABLE_ID"), tableID, 0);
				// The category's DTTableDetails row is expected in the same payload, as
				// buildConfCategoryDO joins it in.
				String tableName = dObj.getRow("DTTableDetails", criteria).getString("TABLE_NAME");
				
				CategoryHandler.getInstance().setDFTable(categoryName, confCategoryID, tableID, tableName);
				OpenFWUtil.getInstance().updateConfCategoryCache(categoryID, categoryName);
			}
		}
	}

	private DataObject getExistingDO(String tableName, String columnName, Object criteria) throws DataAccessException
	{
        final SelectQuery sq = new SelectQueryImpl(new Table(tableName));
        sq.addSelectColumn(new Column(tableName, "*"));
        sq.setCriteria(new Criteria(new Column(tableName, columnName), criteria, 0));
		OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.getExistingDO() :: Fetching existing DataObject for table: {0}, column: {1}, criteria: {2}", new Object[]{tableName, columnName, criteria});
		DataObject dObj = DataAccess.get(sq);
		return dObj;
	}

	public void performLogicalEntityColumnAllocation(long deviceTypeId, String logicalEntityName, Map<String, Integer> fieldConfigMap)
	{

		try
		{
			DDASchemaManager schemaManager = DDASchemaManager.getInstance();
			WritableDataObject wdObj = new WritableDataObject();
			// Check existing tables and assign or create new table
			StringBuilder tableNameBuilder = new StringBuilder();
			// The chosen table's name comes back through the builder, and its id is returned.
			long tableId = schemaManager.checkAndAssignTableToLogicalEntity(tableNameBuilder);
			String tableName = tableNameBuilder.toString();
			// Update LogicalTypeDefinition table
			Row row = new Row("LogicalTypeDefinition");
			row.set("LOGICAL_TYPE", logicalEntityName);
			row.set("TABLE_ID", tableId);
			// This fills LOGICAL_TYPE_ID now, because column allocation needs the id before
			// anything is written.
			DataAccess.generateValues(row);
            wdObj.addRow(row);
			long logicalEntityId = (long) row.get("LOGICAL_TYPE_ID");

			// Check table capacity and expand if necessary
			schemaManager.ensureCapacityAndAllocateColumnsForLogicalEntity(tableId, tableName, fieldConfigMap, logicalEntityId, deviceTypeId, wdObj);
			OpenFWConstants.LOGOUT.log(Level.INFO, "Column allocation performed for deviceTypeId: {0}, logicalEntityName: {1}, fieldConfigMap: {2}",
					new Object[]{deviceTypeId, logicalEntityName, fieldConfigMap});
			OpenFWConstants.LOGOUT.log(Level.INFO, "Table schema changes: {0}", wdObj);
			// The definition row and the allocated columns are written in one update. The caches
			// below are touched only if that update succeeds.
			DataAccess.update(wdObj);
			ConfV2Util.getInstance().addOrUpdateLogicalEntityCache(logicalEntityName, tableName);
			ConfV2Util.getInstance().addOrUpdateLogicalEntityIDCache(logicalEntityName, logicalEntityId);
		}
		catch (Exception e)
		{
			OpenFWConstants.LOGERR.log(Level.SEVERE, "Error while performing column allocation for deviceTypeId: " + deviceTypeId + ", category: " + logicalEntityName, e);
		}
	}

	public int getDDALogicalEntityInitialColumns()
	{
		return getOpenFWConfig().getInteger("dda.logical.entity.initial.columns", 10);
	}

	public int getDDALogicalEntityMaximumColumns()
	{
		return getOpenFWConfig().getInteger("dda.logical.entity.maximum.columns", 50);
	}

	public int getDDALogicalEntityExpansionSteps(int stepCount)
	{
		// stepCount indexes the configured list, which defaults to 15, 10, 5. An index past the
		// end throws IndexOutOfBoundsException, and entries must be numeric strings.
		return Integer.parseInt((String) getOpenFWConfig().getList("dda.logical.entity.expansion.steps", new ArrayList<>(Arrays.asList("15", "10", "5"))).get(stepCount));
	}

	public Map<Integer, Integer> getDDAInitialColumnsMap()
	{
		return getDDAInitialColumnsMap(false);
	}
	
	public Map<Integer, Integer> getDDAInitialColumnsMap(boolean isForLogicalEntity)
	{
		XMLConfigConstants.EntityType cacheKey = isForLogicalEntity ? XMLConfigConstants.EntityType.LOGICAL_ENTITY : XMLConfigConstants.EntityType.CATEGORY;
		// Each entity type's split is computed once and then served from this cache, so later
		// config changes are not seen by this instance.
		if (!ddaInitialColumnsCache.isEmpty() && ddaInitialColumnsCache.containsKey(cacheKey))
		{
			return ddaInitialColumnsCache.get(cacheKey);
		}


		int initialColumns = isForLogicalEntity ? getDDALogicalEntityInitialColumns() : getDDAInitialColumns();
		// Text and numeric scalars each get 40% of the initial columns, truncated, and tabular
		// takes the rest. For example, 10 gives 4, 4 and 2, and 11 gives 4, 4 and 3.
		int scalarText = (int) (initialColumns * 0.4);
		int scalarNumeric = (int) (initialColumns * 0.4);
		int tabular = (initialColumns - scalarText - scalarNumeric);

		Map<Integer, Integer> columnsMap = new HashMap<>();
		columnsMap.put(1, scalarText);
		columnsMap.put(2, scalarNumeric);
		columnsMap.put(3, tabular);

		// The cached map is unmodifiable, so no caller can alter the shared split.
		columnsMap = Collections.unmodifiableMap(columnsMap);

		ddaInitialColumnsCache.put(cacheKey, columnsMap);

		OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.getDDAInitialColumnsMap() :: DDA initial columns cache loaded successfully :: {0}", ddaInitialColumnsCache);
		return columnsMap;
	}

	public String[] splitLines(String response)
	{
		// This accepts both LF and CRLF endings. Trailing empty strings are dropped by
		// String.split.
		return response.split("\\r?\\n");
	}

	public String[] splitData(String data, String delimiter, boolean limitTwo)
	{
		if (limitTwo)
		{
			// The delimiter is taken literally. With a limit of 2 the rest stays whole, so "a=b=c"
			// split on "=" gives ["a", "b=c"].
			return data.split(Pattern.quote(delimiter), 2);
		}
		else
		{
			return data.split(Pattern.quote(delimiter));
		}
	}

	/**
	 * Children missing from the cache or lacking the field are skipped. If two children share a
	 * field value, the later one wins.
	 */
	public Map<String, String> getConfFieldToMoMap(List<Long> childMoIds, String addnlFieldRef, boolean isLogicalEntityType)
	{
		Map<String, String> childFieldDataToMOName = new HashMap<>();
		for (Long childMoId : childMoIds)
		{
			if(isLogicalEntityType)
			{
				LogicalEntity childEntity = LogicalEntityCacheHandler.getInstance().getLogicalEntityByMOID(childMoId);
				if (childEntity != null && childEntity.getConfAddnlFieldData() != null)
				{
					String childFieldData = (String) childEntity.getConfAddnlFieldData().get(addnlFieldRef);
					if (childFieldData != null)
					{
						childFieldDataToMOName.put(childFieldData, childEntity.getName());
					}
				}
			}
			else
			{
				DeviceCache childCache = DeviceCacheHandler.getInstance().getDevice(childMoId);
				if (childCache != null && childCache.getConfAddnlFieldData() != null)
				{
					String childFieldData = (String) childCache.getConfAddnlFieldData().get(addnlFieldRef);
					if (childFieldData != null)
					{
						childFieldDataToMOName.put(childFieldData, childCache.getName());
					}
				}
			}
		}
		return childFieldDataToMOName;
	}
}

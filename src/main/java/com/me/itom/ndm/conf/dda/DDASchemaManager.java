/*
 * Creates dynamic data tables, assigns them to categories or logical entities, and allocates
 * columns in them, through one shared instance that hands the work to three managers built once in
 * the private constructor. Table IDs come from a BIGINT sequence generator, and each new table is
 * named "DFTable" followed by its ID. A caller usually resolves a category's table, directly or
 * through its parents, and creates and assigns one with checkAndAssignTableToCategory if there is
 * none. It then passes the returned ID and name to ensureCapacityAndAllocateColumns. Both
 * column-allocation methods hold the instance lock, so concurrent callers of those two methods
 * cannot interleave the capacity check and the allocation.
 */
package com.me.itom.ndm.conf.dda;

import com.adventnet.db.persistence.SequenceGenerator;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.internal.SequenceGeneratorRepository;
import com.me.itom.ndm.conf.ConfException;
import com.me.itom.ndm.conf.dda.manager.CategoryTableManager;
import com.me.itom.ndm.conf.dda.manager.ColumnAllocationManager;
import com.me.itom.ndm.conf.dda.manager.TableDefinitionManager;
import com.me.itom.ndm.conf.openfw.OpenFWConstants;
import com.me.itom.ndm.conf.openfw.OpenFWUtil;
import com.me.itom.ndm.conf.xmlparser.XMLConfigConstants;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

public class DDASchemaManager {

	/**
	 * Volatile is required for the double-checked locking in getInstance, so that another thread
	 * never reads a reference to a partly constructed instance.
	 */
	private static volatile DDASchemaManager instance;

	private final TableDefinitionManager tableDefinitionManager;
	private final ColumnAllocationManager columnAllocationManager;
	private final CategoryTableManager categoryTableManager;
	private final SequenceGenerator tableIDSequenceGenerator;

	private DDASchemaManager() {
		this.tableDefinitionManager = new TableDefinitionManager();
		// The column allocation manager is given the same table definition manager instance that
		// this class uses, so both work through one object.
		this.columnAllocationManager = new ColumnAllocationManager(tableDefinitionManager);
		this.categoryTableManager = new CategoryTableManager();
		// The generator is keyed on DTTableDetails.TABLE_ID with type BIGINT, and the cast to Long
		// in getNextTableID depends on that type.
		this.tableIDSequenceGenerator = SequenceGeneratorRepository
				.getOrCreate("DTTableDetails.TABLE_ID", "BIGINT");
	}

	public static DDASchemaManager getInstance() {
		// The outer check skips the lock once the instance exists. The inner check stops two
		// threads that both saw null from each building an instance.
		if (instance == null) {
			synchronized (DDASchemaManager.class) {
				if (instance == null) {
					instance = new DDASchemaManager();
				}
			}
		}
		return instance;
	}

	/**
	 * Get table ID for a category string
	 * @param categoryName
	 * @return 
	 */
	public Long getTableIDForCategory(String categoryName) {
		return categoryTableManager.getTableIDForCategory(categoryName);
	}
	
	/**
	 * Get table name for a category string
	 * @param categoryName
	 * @return 
	 */
	public String getTableNameForCategory(String categoryName) {
		return categoryTableManager.getTableNameForCategory(categoryName);
	}
	
	/**
	 * Get table ID from a parent category
	 * @param categoryName
	 * @return 
	 */
	public Long getTableIDFromParentCategory(String categoryName) {
		// Walks up the parent chain and returns the first ancestor's table ID, or null if no
		// ancestor has a table.
		return categoryTableManager.getTableIDFromParentCategory(categoryName);
	}
	
	/**
	 * Get table name from a parent category
	 * @param categoryName
	 * @return 
	 */
	public String getTableNameFromParentCategory(String categoryName) {
		return categoryTableManager.getTableNameFromParentCategory(categoryName);
	}

	/**
	 * Assign table to category
	 * @param categoryName
	 * @param tableID
	 * @param tableName
	 * @throws ConfException
	 * @throws DataAccessException 
	 */
	public void assignTableToCategory(String categoryName, long tableID, String tableName)
			throws ConfException, DataAccessException {
		OpenFWConstants.LOGOUT.log(Level.INFO, "DDASchemaManager.assignTableToCategory() :: Assigning table {0} (ID: {1}) to category {2}",
				new Object[] { tableName, tableID, categoryName });
		categoryTableManager.assignTableToCategory(categoryName, tableID, tableName);
	}
	
	/**
	 * Check if a table exists and assign to a category
	 * @param categoryName
	 * @return 
	 * @throws com.adventnet.db.persistence.metadata.MetaDataException 
	 * @throws com.adventnet.persistence.DataAccessException 
	 * @throws com.me.itom.ndm.conf.ConfException 
	 */
	public long checkAndAssignTableToCategory(String categoryName) throws MetaDataException, DataAccessException, ConfException {
												
		// The sequence value is used up even if table creation later fails, so table IDs can have
		// gaps. For example, a generator value of 42 gives table DFTable42.
		long tableID = this.getNextTableID();
		String tableName = "DFTable" + tableID;
		OpenFWConstants.LOGOUT.log(Level.INFO, "DDASchemaManager.checkAndAssignTableToCategory() :: Checking/Creating table {0} (ID: {1}) for category {2}",
				new Object[] { tableName, tableID, categoryName });
		try {
			// Passes false here, while the logical-entity path passes true for the same argument.
			tableDefinitionManager.createTable(tableID, tableName, false);
		}
		catch (SQLException se) {
			// An existing table is recognised only by this exact message text. In that case the ID
			// stored for the name replaces the sequence value, and any other SQL error is wrapped
			// with its cause.
			if (("Table " + tableName + " already exists.").equals(se.getMessage())) {
				OpenFWConstants.LOGOUT.log(Level.WARNING, "DDASchemaManager.checkAndAssignTableToCategory() :: Table {0} already exists. Fetching existing table ID.", tableName);
				tableID = tableDefinitionManager.getTableIdByName(tableName);
			} else {
				throw new DataAccessException("Failed to create table " + tableName, se);
			}
		}
		catch (MetaDataException | DataAccessException e) {
			throw e;
		}
		// Assignment runs only after the table exists. If a category in the hierarchy already
		// points to another table, a ConfException is thrown here and the table stays created but
		// unassigned.
		categoryTableManager.assignTableToCategory(categoryName, tableID, tableName);
		return tableID;
	}
	
	/**
	 * Ensure capacity for required columns and allocate columns
	 * @param tableID
	 * @param tableName
	 * @param additionalPropsByType 
	 * @param categoryName
	 * @param wdObj
	 * @throws com.adventnet.persistence.DataAccessException 
	 * @throws com.me.itom.ndm.conf.ConfException 
	 * @throws com.adventnet.ds.query.QueryConstructionException 
	 * @throws java.sql.SQLException 
	 */
	public void ensureCapacityAndAllocateColumns(long tableID, String tableName, Map<String, Integer> additionalPropsByType,
			String categoryName, long deviceTypeID, WritableDataObject wdObj)
			throws DataAccessException, ConfException, QueryConstructionException, SQLException {
		// The logical-entity variant takes the same lock. This keeps another caller from using up
		// the room made by ensureCapacity before allocateColumns runs.
		synchronized (this) {
			columnAllocationManager.ensureCapacity(tableID, tableName, additionalPropsByType, false);
			columnAllocationManager.allocateColumns(tableID, additionalPropsByType, categoryName, deviceTypeID, wdObj);
		}
	}
	
	/**
	 * Get additional properties for a category
	 * @param categoryName
	 * @param defaultAddnlProps 
	 * @return 
	 * @throws com.adventnet.persistence.DataAccessException 
	 */
	public List<Properties> getCategoryAdditionalProps(String categoryName, List<String> defaultAddnlProps) throws DataAccessException {
		// Unlike the device-type variant, this also hands the current manager to the column
		// allocation manager.
		return columnAllocationManager.getCategoryAdditionalProps(categoryName, defaultAddnlProps, this);
	}
	
	/**
	 * Get additional properties for a device type
	 * @param deviceTypeID 
	 * @param defaultAddnlProps
	 * @return 
	 * @throws com.adventnet.persistence.DataAccessException 
	 */
	public List<Properties> getDTAdditionalProps(long deviceTypeID, List<String> defaultAddnlProps) throws DataAccessException {
		return columnAllocationManager.getDTAdditionalProps(deviceTypeID, defaultAddnlProps);
	}
	
	/**
	 * Get field name vs column map for a device type
	 * @param deviceTypeId
	 * @return 
	 * @throws com.adventnet.persistence.DataAccessException 
	 */
	public Map<String, String> getFieldNameVsColumnMap(long deviceTypeId) throws DataAccessException {
		return columnAllocationManager.getFieldNameVsColumnMap(deviceTypeId);
	}
	
	/**
	 * Get field name vs column map for a logical entity
	 * @param logicalEntityID
	 * @return 
	 * @throws com.adventnet.persistence.DataAccessException 
	 */
	public Map<String, String> getFieldNameVsColumnMapForLogicalEntity(long logicalEntityID) throws DataAccessException {
		return columnAllocationManager.getFieldNameVsColumnMapForLogicalEntity(logicalEntityID);
	}

	public TableDefinitionManager getTableDefinitionManager() {
		return this.tableDefinitionManager;
	}

	/**
	 * Uses the same create-or-reuse steps as the category path but passes true to createTable and
	 * assigns no category. The name goes back through the caller's builder, because the return
	 * value carries the ID.
	 */
	public long checkAndAssignTableToLogicalEntity(StringBuilder tableNameBuilder) throws MetaDataException, DataAccessException, ConfException {
		long tableID = this.getNextTableID();
		String tableName = "DFTable" + tableID;

		OpenFWConstants.LOGOUT.log(Level.INFO, "DDASchemaManager.checkAndAssignTableToCategory() :: Checking/Creating table {0} (ID: {1})",
			new Object[]{tableName, tableID});
		try {
			tableDefinitionManager.createTable(tableID, tableName, true);
		} catch (SQLException se) {
			if (("Table " + tableName + " already exists.").equals(se.getMessage())) {
				OpenFWConstants.LOGOUT.log(Level.WARNING, "DDASchemaManager.checkAndAssignTableToCategory() :: Table {0} already exists. Fetching existing table ID.", tableName);
				tableID = tableDefinitionManager.getTableIdByName(tableName);
			} else {
				throw new DataAccessException("Failed to create table " + tableName, se);
			}
		} catch (MetaDataException | DataAccessException e) {
			throw e;
		}

		// The name is appended, so the builder should be empty to hold only the name. An empty
		// builder and ID 7 give "DFTable7".
		tableNameBuilder.append(tableName);
		return tableID;
	}

	public void ensureCapacityAndAllocateColumnsForLogicalEntity(long tableID, String tableName, Map<String, Integer> additionalPropsByType, long logicalEntityId,
																 long deviceTypeID, WritableDataObject wdObj) throws DataAccessException, ConfException, QueryConstructionException, SQLException {
		// Shares the instance lock with the category variant, so allocations for categories and
		// logical entities are serialised against each other.
		synchronized (this) {
			columnAllocationManager.ensureCapacity(tableID, tableName, additionalPropsByType, true);
			columnAllocationManager.allocateColumns(tableID, additionalPropsByType, logicalEntityId, deviceTypeID, wdObj, XMLConfigConstants.EntityType.LOGICAL_ENTITY);
		}
	}

	public Map<String, Integer> getFieldDisplayNameTypeMap(long tableID) throws DataAccessException {
		return columnAllocationManager.getDisplayNameTypeMap(tableID);
	}

	public Map<Integer, Integer> computeShortage(long tableID, Map<Integer, Integer> requiredByType) throws ConfException {
		return columnAllocationManager.computeShortage(tableID, requiredByType);
	}

	/**
	 * A tableID of -1 means no table yet, and the result is the sum of the configured initial
	 * column counts. Map values 10 and 5 give 15.
	 */
	public int countColumns(long tableID) throws DataAccessException {
		return tableID == -1 ? OpenFWUtil.getInstance().getDDAInitialColumnsMap().values().stream().mapToInt(Integer::intValue).sum()
		: columnAllocationManager.countColumns(tableID);
	}

	/**
	 * Synchronised on the instance. The cast assumes the BIGINT generator returns a Long.
	 */
	private synchronized long getNextTableID() {
		return (Long) tableIDSequenceGenerator.nextValue();
	}
}

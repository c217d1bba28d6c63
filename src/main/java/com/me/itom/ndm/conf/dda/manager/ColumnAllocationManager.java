/*
 * Manages a pool of generic physical columns in a dynamic table, tracked as DTColumnDetails rows
 * that carry COLUMN_TYPE, DISPLAY_NAME and an IS_OCCUPIED flag. ensureCapacity grows the physical
 * table with ALTER TABLE in rounds, capped at a configured maximum, until enough free columns of
 * each type exist. allocateColumns then marks free rows as occupied under the requested display
 * names and stages category, logical-entity and device-package mapping rows into the caller's
 * WritableDataObject. The remaining public methods read the same metadata back as display-name
 * maps or property lists. allocateColumns throws as soon as a type runs out of free rows, so
 * callers need capacity ensured first.
 */
package com.me.itom.ndm.conf.dda.manager;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.server.category.CategoryHandler;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.itom.ndm.conf.ConfException;
import com.me.itom.ndm.conf.dda.DDASchemaManager;
import com.me.itom.ndm.conf.openfw.OpenFWConstants;
import com.me.itom.ndm.conf.openfw.OpenFWUtil;
import com.me.itom.ndm.conf.xmlparser.XMLConfigConstants;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;

public class ColumnAllocationManager {
    
    /**
     * Supplies the DTColumnDetails data object for a table and builds the column definitions and
     * metadata rows used during expansion.
     */
    private final TableDefinitionManager tableDefinitionManager;    
    private final CategoryHandler categoryHandler;
    /**
     * Only the write side is taken, in ensureCapacity, so expansions through one instance run one
     * at a time and each reads fresh counts from the database after acquiring it.
     */
    private final ReadWriteLock expansionLock = new ReentrantReadWriteLock();
    
    public ColumnAllocationManager(TableDefinitionManager tableDefinitionManager) {
        this.tableDefinitionManager = tableDefinitionManager;
        categoryHandler = CategoryHandler.getInstance();
    }
        
    /**
     * Makes sure every display name not yet on the table has a free column of its type, widening
     * the table as needed. For example, with input {A:text, B:text, C:numeric} where A already
     * exists as text, the requirement becomes {text:1, numeric:1}. Any exception leaves the lock
     * released through the finally block.
     */
    public void ensureCapacity(long tableID, String tableName, Map<String, Integer> additionalPropsByType, boolean isForLogicalEntity) throws DataAccessException, ConfException, QueryConstructionException, SQLException {
        expansionLock.writeLock().lock();
        try {
            // A name already present with the same type needs no new column; the same name with a
            // different type is rejected before anything is changed.
            Map<String, Integer> existingPropsByType = getDisplayNameTypeMap(tableID);
            Map<Integer, Integer> requiredByType = new HashMap<>();
            for (Map.Entry<String, Integer> entry : additionalPropsByType.entrySet()) {
                String displayName = entry.getKey();
                int columnType = entry.getValue();
                if (!existingPropsByType.containsKey(displayName)) {
                    // Each new name adds one to the count for its column type.
                    requiredByType.merge(columnType, 1, Integer::sum);
                } else if (!existingPropsByType.get(displayName).equals(columnType)) {
                    throw new ConfException("Column expansion type mismatch: Property '" + displayName + "' already exists with different type.");
                }
            }
            OpenFWConstants.LOGOUT.log(Level.INFO, "ColumnAllocationManager.ensureCapacity() :: Additional required columns by type for tableID {0}: {1}", new Object[]{tableID, requiredByType});
            // Counts every column row of the table, occupied or free; zero means the table has no
            // metadata rows, which is treated as an error here.
            int totalCount = countColumns(tableID);
            if (totalCount == 0) {
                throw new ConfException("Total columns cannot be 0 for already created table.");
            }
            // Shortage is the requirement minus the free columns of that type, with only positive
            // results kept; needing 3 text columns with 1 free gives {text:2}.
            Map<Integer, Integer> shortage = computeShortage(tableID, requiredByType);
            int maximumColumns = isForLogicalEntity ? OpenFWUtil.getInstance().getDDALogicalEntityMaximumColumns() : OpenFWUtil.getInstance().getDDAMaximumColumns();
            int neededSum = shortage.values().stream().mapToInt(Integer::intValue).sum();
            // The cap is checked once against the exact shortage; later rounds may add extra
            // columns beyond it, but each round is clamped to the remaining capacity.
            if (totalCount + neededSum > maximumColumns) {
                throw new ConfException("Adding " + neededSum + " columns would exceed maximum limit of " + maximumColumns + " columns.");
            }
            OpenFWConstants.LOGOUT.log(Level.INFO, "ColumnAllocationManager.ensureCapacity() :: Current shortage for tableID {0}: {1}", new Object[]{tableID, shortage});
            // Each round picks a quota by size tier, clamps it to what the cap allows, plans a
            // split by type, alters the table and re-reads the shortage. With 48 columns and a
            // maximum of 100, a round adds min(tier-0 step, 52) columns.
            while (anyShortage(shortage)) {
                int quota = nextQuota(totalCount, isForLogicalEntity);
                int remainingCapacity = maximumColumns - totalCount;
                int expansionSize = Math.min(quota, remainingCapacity);
                OpenFWConstants.LOGOUT.log(Level.INFO, "ColumnAllocationManager.ensureCapacity() :: tableID :: {0}, quota :: {1}, remainingCapacity :: {2}, expansionSize :: {3}", new Object[]{tableID, quota, remainingCapacity, expansionSize});
                if (expansionSize <= 0) {
                    throw new ConfException("Cannot expand further, maximum limit reached.");
                }
                // Totals include occupied columns, so types that are used more receive more of any
                // extra columns.
                Map<Integer, Integer> existingTotals = getCountByType(tableID);
                Map<Integer, Integer> plan = allocateWithUsageRatio(shortage, expansionSize, existingTotals);
                if (plan.isEmpty()) {
                    throw new ConfException("Allocation plan is empty despite shortage.");
                }
                OpenFWConstants.LOGOUT.log(Level.INFO, "ColumnAllocationManager.ensureCapacity() :: plan for tableID {0}: {1}", new Object[]{tableID, plan});
                applyExpansion(tableID, tableName, plan);
                // The running total is kept locally for the next quota and capacity checks;
                // applyExpansion recounts from the database for naming.
                totalCount += plan.values().stream().mapToInt(Integer::intValue).sum();
                // Re-reading from the database makes the newly added free columns count, and the
                // loop ends once no type is short.
                shortage = computeShortage(tableID, requiredByType);
                OpenFWConstants.LOGOUT.log(Level.INFO, "ColumnAllocationManager.ensureCapacity() :: tableID :: {0}, totalCount :: {1}, shortage :: {2}", new Object[]{tableID, totalCount, shortage});
            }
        } finally {
            expansionLock.writeLock().unlock();
        }
    }
    
    /**
     * Resolves the category name to its conf category ID and delegates with the CATEGORY entity
     * type.
     */
    public void allocateColumns(long tableID, Map<String, Integer> additionalPropsByType, String categoryName, long deviceTypeID, WritableDataObject wdObj) throws DataAccessException, ConfException {
        long confCategoryID = categoryHandler.getConfCategoryID(categoryName);
        allocateColumns(tableID, additionalPropsByType, confCategoryID, deviceTypeID, wdObj, XMLConfigConstants.EntityType.CATEGORY);
    }

    /**
     * Binds each display name to a column, reusing an occupied column with that name or claiming a
     * free one of the right type. Row updates and new mapping rows are staged in wdObj for the
     * caller to persist. Any name that cannot be placed throws, after earlier names have already
     * been staged.
     */
    public void allocateColumns(long tableID, Map<String, Integer> additionalPropsByType, long categoryOrLogicalEntityId, long deviceTypeID, WritableDataObject wdObj, XMLConfigConstants.EntityType entityType) throws DataAccessException, ConfException {
        
        DataObject dObj = tableDefinitionManager.getDTColumnDetailsDO(tableID, false);
        
        // A table with no column rows has nothing to allocate from, so the call fails immediately.
        if (dObj.isEmpty()) {
            throw new DataAccessException("No columns found for table ID: " + tableID);
        }
        
        Map<String, Row> occupiedRows = new HashMap<>();
        List<Row> scalarTextRows = new ArrayList<>();
        List<Row> scalarNumericRows = new ArrayList<>();
        List<Row> tabularRows = new ArrayList<>();
        
        // Occupied rows are keyed by display name, and free rows are queued per type in the data
        // object's iteration order.
        organizeColumnsByType(dObj, occupiedRows, scalarTextRows, scalarNumericRows, tabularRows);
        
        // For categories this holds the column IDs already linked to the category, so no mapping
        // is added twice. For logical entities it stays empty, so every reused column gets a new
        // mapping row.
        List<Long> categoryOrLogicalColID = new ArrayList<>();
        
        if (entityType == XMLConfigConstants.EntityType.CATEGORY) {
            String  categoryName = categoryHandler.getCategoryName(categoryOrLogicalEntityId);
            categoryOrLogicalColID = categoryHandler.getDFColIDs(categoryName);
        }
        
        for (Map.Entry<String, Integer> entry : additionalPropsByType.entrySet()) {
            
            String displayName = entry.getKey();
            int columnType = entry.getValue();
            
            Row occRow = occupiedRows.get(displayName);
            
            // The name already owns a column: the requested type must match, and only a missing
            // category or logical link is added before moving to the next name.
            if(occRow != null){
                int occColType = occRow.getInt("COLUMN_TYPE");
                if(columnType != occColType){
                    throw new ConfException("ColumnType passed for the displayName [ " + displayName  + " ] has got different columnType already assigned");
                }
                long columnID = occRow.getLong("COLUMN_ID");
                if (!categoryOrLogicalColID.contains(columnID)) {
                    addColumnToCategoryOrLogicalMapping(categoryOrLogicalEntityId,columnID, wdObj, entityType);
                }
                continue;
            }
            
            Row unoccRow;
            switch (columnType) {
                case OpenFWConstants.COLUMN_TYPE_SCALAR_TEXT:
                    if (scalarTextRows.isEmpty()) {
                        throw new ConfException("No more SCALAR_TEXT columns available");
                    }
                    // Taking the head of the queue removes the row, so no free column can be
                    // handed out twice in one call.
                    unoccRow = scalarTextRows.remove(0);
                    break;
                    
                case OpenFWConstants.COLUMN_TYPE_SCALAR_NUMERIC:
                    if (scalarNumericRows.isEmpty()) {
                        throw new ConfException("No more SCALAR_NUMERIC columns available");
                    }
                    unoccRow = scalarNumericRows.remove(0);
                    break;
                    
                case OpenFWConstants.COLUMN_TYPE_TABULAR:
                    if (tabularRows.isEmpty()) {
                        throw new ConfException("No more TABULAR columns available");
                    }
                    unoccRow = tabularRows.remove(0);
                    break;
                    
                default:
                    throw new ConfException("Unknown column type: " + columnType);
            }
            long columnID = unoccRow.getLong("COLUMN_ID");
            unoccRow.set("DISPLAY_NAME", displayName);
            unoccRow.set("IS_OCCUPIED", true);
            // The update is only staged in wdObj; the row is written when the caller commits the
            // object.
            wdObj.updateBlindly(unoccRow);
            // Recording the new owner lets updateDeviceTypeColumnMappings find the column ID for
            // every requested name.
            occupiedRows.put(displayName, unoccRow);
            addColumnToCategoryOrLogicalMapping(categoryOrLogicalEntityId,columnID, wdObj, entityType);
        }
        // Device-package mappings are kept only for categories; logical entities stop after their
        // own mapping rows.
        if (entityType == XMLConfigConstants.EntityType.CATEGORY) {
            updateDeviceTypeColumnMappings(deviceTypeID, additionalPropsByType, occupiedRows, wdObj);
        }
    }
    
    /**
     * Lists a category's columns as Properties holding displayName, passed through
     * NmsUtil.GetString, and columnType, skipping names in defaultAddnlProps. When the category
     * has no table of its own, the parent category's table is used. An unresolved table yields an
     * empty list.
     */
    public List<Properties> getCategoryAdditionalProps(String categoryName, List<String> defaultAddnlProps, DDASchemaManager schemaManager) throws DataAccessException {
        Long tableID = schemaManager.getTableIDForCategory(categoryName);
        
        if (tableID == null) {
            tableID = schemaManager.getTableIDFromParentCategory(categoryName);
        }
        
        List<Properties> categoryAdditionalProps = new ArrayList<>();
        
        if (tableID != null) {
            DataObject dObj = tableDefinitionManager.getDTColumnDetailsDO(tableID, true);
            if (!dObj.isEmpty()) {
                Iterator itr = dObj.getRows("DTColumnDetails");
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    Properties columnProps = new Properties();
                    String displayName = row.getString("DISPLAY_NAME");
                    if(defaultAddnlProps != null && defaultAddnlProps.contains(displayName)){
                        continue;
                    }
                    columnProps.put("displayName", NmsUtil.GetString(displayName));
                    columnProps.put("columnType", row.getInt("COLUMN_TYPE"));
                    categoryAdditionalProps.add(columnProps);
                }
            }
        }
        return categoryAdditionalProps;
    }
    
    /**
     * Lists the columns mapped to a device type's package, ordered by column type and then column
     * ID. Unlike the category variant, displayName is returned as stored.
     */
    public List<Properties> getDTAdditionalProps(long deviceTypeID, List<String> defaultAddnlProps) throws DataAccessException {
        List<Properties> dtAdditionalProps = new ArrayList<>();
        
        SelectQuery sq = new SelectQueryImpl(new Table("ConfDevicePackage"));
        sq.addSelectColumn(new Column("ConfDevicePackage", "*"));
        sq.addSelectColumn(new Column("DevicePackageColumnMapping", "*"));
        sq.addSelectColumn(new Column("DTColumnDetails", "*"));
        sq.addJoin(new Join("ConfDevicePackage", "DevicePackageColumnMapping", new String[]{"CONF_PACKAGE_ID"}, new String[]{"CONF_PACKAGE_ID"}, 1));
        sq.addJoin(new Join("DevicePackageColumnMapping", "DTColumnDetails", new String[]{"COLUMN_ID"}, new String[]{"COLUMN_ID"}, 1));
        sq.setCriteria(new Criteria(Column.getColumn("ConfDevicePackage", "DEVICETYPEID"), deviceTypeID, QueryConstants.EQUAL));
        sq.addSortColumn(new SortColumn(Column.getColumn("DTColumnDetails", "COLUMN_TYPE"), true));
        sq.addSortColumn(new SortColumn(Column.getColumn("DTColumnDetails", "COLUMN_ID"), true));
        // Rows come back through the join from ConfDevicePackage, filtered by device type, so only
        // columns linked through DevicePackageColumnMapping are listed.
        DataObject dObj = DataAccess.get(sq);
        
        if (!dObj.isEmpty()) {
            Iterator itr = dObj.getRows("DTColumnDetails");
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                Properties columnProps = new Properties();
                String displayName = row.getString("DISPLAY_NAME");
                if(defaultAddnlProps != null && defaultAddnlProps.contains(displayName)){
                    continue;
                }
                columnProps.put("displayName", displayName);
                columnProps.put("columnType", row.getInt("COLUMN_TYPE"));
                dtAdditionalProps.add(columnProps);
            }
        }
        return dtAdditionalProps;
    }
    
    /**
     * Maps display name to column type for the table's rows; if two rows share a display name, the
     * one read last wins.
     */
    public Map<String, Integer> getDisplayNameTypeMap(long tableID) throws DataAccessException {
        Map<String, Integer> displayNameTypeMap = new HashMap<>();
        DataObject dObj = tableDefinitionManager.getDTColumnDetailsDO(tableID, true);
        if (!dObj.isEmpty()) {
            Iterator itr = dObj.getRows("DTColumnDetails");
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                displayNameTypeMap.put(row.getString("DISPLAY_NAME"), row.getInt("COLUMN_TYPE"));
            }
        }
        return displayNameTypeMap;
    }
    
    /**
     * Maps display name to physical column name for the columns linked to the device type's
     * package; an unknown device type gives an empty map.
     */
    public Map<String, String> getFieldNameVsColumnMap(Long deviceTypeId) throws DataAccessException {
        Map<String, String> fieldNameColumnMap = new HashMap<>();
        
        SelectQuery sq = new SelectQueryImpl(new Table("ConfDevicePackage"));
        
        sq.addSelectColumn(new Column("ConfDevicePackage", "*"));
        sq.addSelectColumn(new Column("DevicePackageColumnMapping", "*"));
        sq.addSelectColumn(new Column("DTColumnDetails", "*"));
        
        sq.addJoin(new Join("ConfDevicePackage", "DevicePackageColumnMapping", new String[]{"CONF_PACKAGE_ID"}, new String[]{"CONF_PACKAGE_ID"}, 1));
        sq.addJoin(new Join("DevicePackageColumnMapping", "DTColumnDetails", new String[]{"COLUMN_ID"}, new String[]{"COLUMN_ID"}, 1));
        
        sq.setCriteria(new Criteria(Column.getColumn("ConfDevicePackage", "DEVICETYPEID"), deviceTypeId, QueryConstants.EQUAL));
        
        DataObject dObj = DataAccess.get(sq);
        if (!dObj.isEmpty()) {
            Iterator itr = dObj.getRows("DTColumnDetails");
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                fieldNameColumnMap.put(row.getString("DISPLAY_NAME"), row.getString("COLUMN_NAME"));
            }
        }
        return fieldNameColumnMap;
    }
    
    /**
     * Joins on TABLE_ID rather than a mapping table, so every column row of the logical entity's
     * table is returned, whether or not it is mapped.
     */
    public Map<String, String> getFieldNameVsColumnMapForLogicalEntity(Long logicalEntityID) throws DataAccessException {
        Map<String, String> fieldNameColumnMap = new HashMap<>();
        
        SelectQuery sq = new SelectQueryImpl(new Table("LogicalTypeDefinition"));
        
        sq.addSelectColumn(new Column("LogicalTypeDefinition", "*"));
        sq.addSelectColumn(new Column("DTColumnDetails", "*"));
        
        sq.addJoin(new Join("LogicalTypeDefinition", "DTColumnDetails", new String[]{"TABLE_ID"}, new String[]{"TABLE_ID"}, 1));
        sq.setCriteria(new Criteria(Column.getColumn("LogicalTypeDefinition", "LOGICAL_TYPE_ID"), logicalEntityID, QueryConstants.EQUAL));
        DataObject dObj = DataAccess.get(sq);
        if (!dObj.isEmpty()) {
            Iterator itr = dObj.getRows("DTColumnDetails");
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                fieldNameColumnMap.put(row.getString("DISPLAY_NAME"), row.getString("COLUMN_NAME"));
            }
        }
        return fieldNameColumnMap;
    }
    
    /**
     * Loads all of the table's column rows and returns their number, or 0 when there are none.
     */
    public int countColumns(long tableID) throws DataAccessException {
        SelectQuery sq = new SelectQueryImpl(new Table("DTColumnDetails"));
        sq.addSelectColumn(new Column("DTColumnDetails", "*"));
        sq.setCriteria(new Criteria(Column.getColumn("DTColumnDetails", "TABLE_ID"), tableID, QueryConstants.EQUAL));
        DataObject dObj = DataAccess.get(sq);
        
        return dObj.isEmpty() ? 0 : dObj.size("DTColumnDetails");
    }
    
    /**
     * A tableID of -1 stands for a table not yet created, so free counts come from the configured
     * initial column map. For example, an initial map {text:10} with a need of {text:12,
     * numeric:1} gives {text:2, numeric:1} when numeric is absent from the map.
     */
    public Map<Integer, Integer> computeShortage(long tableID, Map<Integer, Integer> requiredByType) throws ConfException {
        Map<Integer, Integer> free = tableID == -1L 
                ? OpenFWUtil.getInstance().getDDAInitialColumnsMap() 
                : getFreeCountByType(tableID);
        Map<Integer, Integer> shortage = new HashMap<>();
        for (Map.Entry<Integer, Integer> e : requiredByType.entrySet()) {
            int type = e.getKey();
            int need = e.getValue();
            int freeCnt = free.getOrDefault(type, 0);
            int shortCnt = Math.max(0, need - freeCnt);
            if (shortCnt > 0) {
                shortage.put(type, shortCnt);
            }
        }
        return shortage;
    }
    
    private Map<Integer, Integer> getCountByType(long tableID) throws ConfException {
        return countByColumnType(tableID, true, false);
    }
    
    private Map<Integer, Integer> getFreeCountByType(long tableID) throws ConfException {
        return countByColumnType(tableID, false, false); 
    }
    
    private Map<Integer, Integer> getOccupiedCountByType(long tableID) throws ConfException {
        return countByColumnType(tableID, false, true);
    }
    
    /**
     * Groups the table's column rows by COLUMN_TYPE and counts them. There are three modes: all
     * rows, free rows only, or occupied rows only. Types with no rows are absent from the map, so
     * callers read them with getOrDefault(…, 0). The connection and dataset are closed by
     * try-with-resources, and any failure is logged and rethrown as ConfException.
     */
    private Map<Integer, Integer> countByColumnType(long tableID, boolean includeAllColumns, boolean isOccupiedOnly) throws ConfException {
        // The two flags together would ask for all rows and occupied rows at once, so this
        // combination is rejected.
        if (includeAllColumns && isOccupiedOnly) {
            throw new ConfException("Cannot include all columns and occupied only simultaneously.");
        }
        Map<Integer, Integer> typeCount = new HashMap<>();
        SelectQuery sq = new SelectQueryImpl(new Table("DTColumnDetails"));
        sq.addSelectColumn(new Column("DTColumnDetails", "COLUMN_TYPE"));
        Column col = new Column("DTColumnDetails", "COLUMN_TYPE").count();
        col.setColumnAlias("CT_COUNT");
        sq.addSelectColumn(col);
        Criteria crit1 = new Criteria(Column.getColumn("DTColumnDetails", "TABLE_ID"), tableID, QueryConstants.EQUAL);
        if (!includeAllColumns) {
            Criteria crit2 = new Criteria(Column.getColumn("DTColumnDetails", "IS_OCCUPIED"), isOccupiedOnly, QueryConstants.EQUAL);
            crit1 = crit1.and(crit2);
        }
        sq.setCriteria(crit1);
        sq.setGroupByClause(new GroupByClause(Arrays.asList(new Column("DTColumnDetails", "COLUMN_TYPE"))));
        try (Connection conn = RelationalAPI.getInstance().getConnection();
             DataSet ds = RelationalAPI.getInstance().executeQuery(sq, conn)) {
            while (ds.next()) {
                int colType = ds.getInt("COLUMN_TYPE");
                int count = ds.getInt("CT_COUNT");
                typeCount.put(colType, count);
            }
        } catch (Exception e) {
            OpenFWConstants.LOGERR.log(Level.SEVERE, "ColumnAllocationManager.countByColumnType() :: Exception while fetching free columns by type for tableID " + tableID, e);
            throw new ConfException("Unable to count columns by type for tableID " + tableID + " : " + e.getMessage());
        }
        return typeCount;
    }
    
    /**
     * Null or empty counts as no shortage; otherwise any positive value keeps expansion going.
     */
    private boolean anyShortage(Map<Integer, Integer> shortage) {
        if (shortage == null || shortage.isEmpty()) return false;
        return shortage.values().stream().anyMatch(v -> v > 0);
    }
    
    /**
     * Chooses the expansion step from the current total using inclusive bounds. For ordinary
     * tables, 50 columns takes step 0, 51 to 75 take step 1, and above 75 take step 2. Logical
     * entities switch at 25 and 35 instead.
     */
    private int nextQuota(int currentTotal, boolean isForLogicalEntity) {
        if (isForLogicalEntity) {
            if (currentTotal <= 25) return OpenFWUtil.getInstance().getDDALogicalEntityExpansionSteps(0);
            if (currentTotal <= 35) return OpenFWUtil.getInstance().getDDALogicalEntityExpansionSteps(1);
            return OpenFWUtil.getInstance().getDDALogicalEntityExpansionSteps(2);
        }
        if (currentTotal <= 50) return OpenFWUtil.getInstance().getDDAExpansionSteps(0);
        if (currentTotal <= 75) return OpenFWUtil.getInstance().getDDAExpansionSteps(1);
        return OpenFWUtil.getInstance().getDDAExpansionSteps(2);
    }
    
    /**
     * When the round is no larger than the total shortage, it is split in proportion to the
     * shortage. Otherwise every shortage is covered and the surplus is spread by existing totals.
     * For example, shortage {text:2, numeric:1}, size 10 and totals {text:6, numeric:3, tabular:1}
     * leave 7 extras with exact shares 4.2, 2.1 and 0.7. Floors give 4, 2 and 0, and the last unit
     * goes to tabular's 0.7, ending at {text:6, numeric:3, tabular:1}.
     */
    private Map<Integer, Integer> allocateWithUsageRatio(Map<Integer, Integer> shortage, int expansionSize, Map<Integer, Integer> existingTotals) {
        Map<Integer, Integer> plan = new HashMap<>();
        if (expansionSize <= 0 || shortage == null || shortage.isEmpty()) return plan;
        int shortageTotal = shortage.values().stream().mapToInt(Integer::intValue).sum();
        if (expansionSize <= shortageTotal) {
            // A round smaller than the shortage leaves some need uncovered, and the caller's loop
            // runs another round.
            proportionalAdd(plan, shortage, expansionSize);
            return plan;
        }
        for (Map.Entry<Integer, Integer> e : shortage.entrySet()) {
            plan.put(e.getKey(), e.getValue());
        }
        int extras = expansionSize - shortageTotal;
        if (extras <= 0) return plan;
        proportionalAdd(plan, existingTotals, extras);
        return plan;
    }
    
    /**
     * Largest-remainder split: each type gets the floor of its exact share, then the leftover
     * units go one each in order of decreasing fractional part. Weights are summed as long so
     * large totals cannot overflow int.
     */
    private void proportionalAdd(Map<Integer, Integer> plan, Map<Integer, Integer> weights, int totalToAdd) {
        if (totalToAdd <= 0 || weights == null || weights.isEmpty()) return;
        long sum = weights.values().stream().mapToLong(Integer::longValue).sum();
        // With all-zero weights there is no ratio, so units are dealt round-robin across the types
        // in key order.
        if (sum <= 0) {
            List<Integer> types = new ArrayList<>(weights.keySet());
            int idx = 0;
            for (int i = 0; i < totalToAdd; i++) {
                plan.merge(types.get(idx), 1, Integer::sum);
                idx = (idx + 1) % types.size();
            }
            return;
        }
        int prelim = 0;
        class Rem { int type; double frac; Rem(int t, double f){type=t;frac=f;} }
        List<Rem> remainders = new ArrayList<>();
        for (Map.Entry<Integer, Integer> e : weights.entrySet()) {
            int type = e.getKey();
            int w = e.getValue();
            double exact = (double) w * totalToAdd / (double) sum;
            int base = (int) Math.floor(exact);
            plan.merge(type, base, Integer::sum);
            prelim += base;
            remainders.add(new Rem(type, exact - base));
        }
        int remaining = totalToAdd - prelim;
        // Fractions are sorted largest first; because the sort is stable, ties keep the map's
        // iteration order.
        remainders.sort((a, b) -> Double.compare(b.frac, a.frac));
        int idx = 0;
        // Each floor loses less than one unit, so the leftover count is below the number of types;
        // the modulo only guards the index.
        while (remaining-- > 0 && !remainders.isEmpty()) {
            plan.merge(remainders.get(idx).type, 1, Integer::sum);
            idx = (idx + 1) % remainders.size();
        }
    }
    
    /**
     * Adds physical columns per the plan, named DF followed by consecutive numbers starting after
     * the current row count, in text, numeric, tabular order. With 40 rows and a plan of {text:2,
     * tabular:1}, it adds DF41 and DF42 as text and DF43 as tabular. The names stay distinct only
     * while existing columns occupy DF1 to DFn.
     */
    private void applyExpansion(long tableID, String tableName, Map<Integer, Integer> planByType)
        throws DataAccessException, QueryConstructionException, SQLException, ConfException   {
        if (planByType == null || planByType.isEmpty()) return;

        WritableDataObject expansionDO = new WritableDataObject();
        int base = countColumns(tableID) + 1;
        int[] order = new int[]{
            OpenFWConstants.DDA_DATA_TYPE.SCALAR_TEXT.getTypeID(),
            OpenFWConstants.DDA_DATA_TYPE.SCALAR_NUMERIC.getTypeID(),
            OpenFWConstants.DDA_DATA_TYPE.TABULAR.getTypeID()
        };
        int offset = 0;
        AlterTableQueryImpl impl = new AlterTableQueryImpl(tableName);
        for (int t : order) {
            int add = planByType.getOrDefault(t, 0);
            for (int i = 0; i < add; i++) {
                String colName = "DF" + (base + offset);
                ((AlterTableQuery) impl).addColumn(tableDefinitionManager.createColumnDefinition(colName, OpenFWConstants.DDA_DATA_TYPE.getType(t), expansionDO, tableID));
                offset++;
            }
        }
        OpenFWConstants.LOGOUT.log(Level.INFO, "ColumnAllocationManager.applyExpansion() :: AlterTableQuery for table {0} is {1} with DTTableDetails row {2}", new Object[]{tableName, impl, expansionDO});
        // The physical columns are added first, and their DTColumnDetails rows are added in a
        // separate call afterwards.
        DataAccess.alterTable((AlterTableQuery) impl);
        DataAccess.add(expansionDO);
    }
    
    /**
     * Splits the table's rows into occupied rows keyed by display name, where a repeated name
     * keeps the last row, and per-type queues of free rows. A free row with an unrecognized type
     * aborts the whole allocation.
     */
    private void organizeColumnsByType(DataObject dObj, Map<String, Row> occupiedRows, List<Row> scalarTextRows, List<Row> scalarNumericRows, List<Row> tabularRows) throws DataAccessException, ConfException {
        Iterator itr = dObj.getRows("DTColumnDetails");
        while (itr.hasNext()) {
            Row row = (Row) itr.next();
            boolean isOccupied = row.getBoolean("IS_OCCUPIED");
            if (isOccupied) {
                occupiedRows.put(row.getString("DISPLAY_NAME"), row);
            } else {
                int columnType = row.getInt("COLUMN_TYPE");
                switch (columnType) {
                    case OpenFWConstants.COLUMN_TYPE_SCALAR_TEXT:
                        scalarTextRows.add(row);
                        break;
                        
                    case OpenFWConstants.COLUMN_TYPE_SCALAR_NUMERIC:
                        scalarNumericRows.add(row);
                        break;
                        
                    case OpenFWConstants.COLUMN_TYPE_TABULAR:
                        tabularRows.add(row);
                        break;
                        
                    default:
                        throw new ConfException("Unknown column type: " + columnType);
                }
            }
        }
    }
    
    /**
     * Stages one mapping row linking the column to a logical type or a category. Any other entity
     * type adds nothing.
     */
    private void addColumnToCategoryOrLogicalMapping(long categoryOrLogicalEntityId, long columnID, WritableDataObject wdObj, XMLConfigConstants.EntityType entityType) throws DataAccessException {
        if(entityType == XMLConfigConstants.EntityType.LOGICAL_ENTITY){
            Row catColMapRow = new Row("LogicalTypeColumnMapping");
            catColMapRow.set("LOGICAL_TYPE_ID", categoryOrLogicalEntityId);
            catColMapRow.set("COLUMN_ID", columnID);
            wdObj.addRow(catColMapRow);
        }else if(entityType == XMLConfigConstants.EntityType.CATEGORY){
            Row catColMapRow = new Row("CategoryColumnMapping");
            catColMapRow.set("CONF_CATEGORY_ID", categoryOrLogicalEntityId);
            catColMapRow.set("COLUMN_ID", columnID);
            wdObj.addRow(catColMapRow);
            // The category handler's column-ID list is updated at once, before wdObj is persisted,
            // so later lookups already see the link.
            categoryHandler.setDFColIDs(categoryHandler.getCategoryName(categoryOrLogicalEntityId), columnID);
        }
    }
    
    /**
     * Makes the device type's package mapping match exactly the columns of the requested names:
     * missing links are staged as new rows, and links to any other column are deleted.
     */
    private void updateDeviceTypeColumnMappings(long deviceTypeID, Map<String, Integer> additionalPropsByType, Map<String, Row> occupiedRows, WritableDataObject wdObj) throws DataAccessException, ConfException {
        
        List<Long> columnIDs = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : additionalPropsByType.entrySet()) {
            String displayName = entry.getKey();
            Row occRow = occupiedRows.get(displayName);
            if (occRow == null) {
                throw new ConfException("Row cannot be empty for displayName [ " + displayName  + " ] on trying to assign DT");
            }
            // Every requested name must have been placed by allocateColumns; a missing one means
            // allocation did not cover it.
            columnIDs.add(occRow.getLong("COLUMN_ID"));
        }
        
        SelectQuery sq = new SelectQueryImpl(new Table("ConfDevicePackage"));
        sq.addSelectColumn(new Column("ConfDevicePackage", "*"));
        sq.addSelectColumn(new Column("DevicePackageColumnMapping", "*"));
        sq.addJoin(new Join("ConfDevicePackage", "DevicePackageColumnMapping", new String[]{"CONF_PACKAGE_ID"}, new String[]{"CONF_PACKAGE_ID"}, 1));
        sq.setCriteria(new Criteria(Column.getColumn("ConfDevicePackage", "DEVICETYPEID"), deviceTypeID, QueryConstants.EQUAL));
        DataObject dObj = DataAccess.get(sq);
        List<Long> colIdsToBeDeleted = new ArrayList<>();
        if (!dObj.isEmpty()) {
            Iterator itr = dObj.getRows("DevicePackageColumnMapping");
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                long columnID = row.getLong("COLUMN_ID");
                if (columnIDs.contains(columnID)) {
                    // A primitive long cannot narrow to the int index, so this boxes and removes
                    // by value; what remains afterwards are the columns not yet mapped.
                    columnIDs.remove(columnID);
                }else{
                    colIdsToBeDeleted.add(columnID);
                }
            }
        }
        // The package ID is read from the first ConfDevicePackage row the query returned.
        long confPackageID = (Long) dObj.getFirstValue("ConfDevicePackage", "CONF_PACKAGE_ID");
        for (long columnID : columnIDs) {
            Row row = new Row("DevicePackageColumnMapping");
            row.set("CONF_PACKAGE_ID", confPackageID);
            row.set("COLUMN_ID", columnID);
            wdObj.addRow(row);
        }
        // The delete runs against the database immediately, while the additions above are only
        // staged in wdObj.
        if (!colIdsToBeDeleted.isEmpty()) {
            Criteria delCrit = new Criteria(Column.getColumn("DevicePackageColumnMapping", "CONF_PACKAGE_ID"), confPackageID, QueryConstants.EQUAL).and(new Criteria (Column.getColumn("DevicePackageColumnMapping", "COLUMN_ID"), colIdsToBeDeleted.toArray(), QueryConstants.IN));
            DataAccess.delete(delCrit);
        }
    }
}

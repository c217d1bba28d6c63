package com.me.itom.ndm.conf.dda.manager;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.me.itom.ndm.conf.ConfException;
import com.me.itom.ndm.conf.dda.model.DTColumnDetails;
import com.me.itom.ndm.conf.dda.model.DTTableDetails;
import com.me.itom.ndm.conf.openfw.OpenFWConstants;
import com.me.itom.ndm.conf.openfw.OpenFWUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Creates and extends DDA tables, all keyed by a MOID column that references MANAGEDOBJECTID, and
 * reads or parses their DTTableDetails and DTColumnDetails metadata.
 */
public class TableDefinitionManager {

    /**
     * Creates a base DDA table with fixed PK/FK, adds initial columns, and persists metadata.
     *
     * @param tableID unique identifier for the table metadata row
     * @param tableName exact physical table name to create
     * @param isForLogicalEntity whether to use logical entity mapping for initial column counts
     * @throws MetaDataException when table definition creation fails
     * @throws SQLException when persistence operations fail
     * @throws DataAccessException when metadata access fails
     * @throws ConfException when DDA configuration is invalid
     */
    public void createTable(long tableID, String tableName, boolean isForLogicalEntity) throws MetaDataException, SQLException, DataAccessException, ConfException {
        // Fails with SQLException before anything is built if the table already exists.
        assertTableNotExists(tableName, OpenFWConstants.LOGOUT);

        // One writable object gathers the DTTableDetails row and every DTColumnDetails row, so all
        // metadata is written by the single add call below.
        WritableDataObject wdObj = new WritableDataObject();

        //build base table definition
        TableDefinition td = buildBaseTableDefinition(tableName);

        //add metadata row for the table
        addTableMetadataRow(wdObj, tableID, tableName);

        //distribute initial columns
        distributeInitialColumns(td, wdObj, tableID, isForLogicalEntity);

        OpenFWConstants.LOGOUT.log(Level.INFO, "TableDefinitionManager.createTable() :: TableDefinition for table {0} is {1}", new Object[]{tableName, td});
        // The physical table is created before any metadata is written, so a failed create leaves
        // no DTTableDetails or DTColumnDetails rows behind.
        DataAccess.createTable("OpManager", td);
        DataAccess.add(wdObj);
    }

    /**
     * Creates a physical table using the supplied column definitions without writing metadata rows.
     *
     * @param tableName exact physical table name
     * @param columns DTColumnDetails rows describing the table columns
     * @throws SQLException when DB-level creation fails
     * @throws ConfException when configuration is invalid
     * @throws MetaDataException when table definition retrieval fails
     * @throws DataAccessException when metadata access fails
     */
    public void createTable(String tableName, List<DTColumnDetails> columns) throws SQLException, ConfException, MetaDataException, DataAccessException {
        createTable(tableName, columns, OpenFWConstants.LOGOUT, Level.INFO);
    }

    /**
     * Creates a physical table using the supplied column definitions without writing metadata rows.
     *
     * @param tableName exact physical table name
     * @param columns DTColumnDetails rows describing the table columns
     * @param logger logger used for contextual logs
     * @param level log level to use for contextual logs
     * @throws SQLException when DB-level creation fails
     * @throws ConfException when configuration is invalid
     * @throws MetaDataException when table definition retrieval fails
     * @throws DataAccessException when metadata access fails
     */
    public void createTable(String tableName, List<DTColumnDetails> columns, Logger logger, Level level) throws SQLException, ConfException, MetaDataException, DataAccessException {
        // No metadata rows are written here. Callers that need DTColumnDetails must record them
        // separately.
        assertTableNotExists(tableName, logger);
        TableDefinition td = buildBaseTableDefinition(tableName);

        for (DTColumnDetails column : columns) {
            td.addColumnDefinition(createColumnDefinition(column));
        }

        logger.log(level, "TableDefinitionManager.createTable() :: TD for table {0} is {1}", new Object[]{tableName, td});
        DataAccess.createTable("OpManager", td);
    }

    /**
     * Creates a table if it does not exist, otherwise adds any columns that are missing.
     *
     * @param tableName exact physical table name
     * @param columns DTColumnDetails rows describing the desired columns
     * @throws SQLException when DB-level creation or alteration fails
     * @throws ConfException when configuration is invalid
     * @throws MetaDataException when table definition retrieval fails
     * @throws DataAccessException when metadata access or alteration fails
     * @throws QueryConstructionException when altering fails due to query setup
     */
    public void createOrAlterTable(String tableName, List<DTColumnDetails> columns)
            throws SQLException, ConfException, MetaDataException, DataAccessException, QueryConstructionException {
        if (!isTablePresent(tableName)) {
            OpenFWConstants.LOGOUT.log(Level.INFO, "TableDefinitionManager.createOrAlterTable() :: Table {0} does not exist. Creating new table.", tableName);
            // Takes the path that builds the table without writing metadata rows, the same as an
            // explicit createTable call with a column list.
            createTable(tableName, columns);
            return;
        }
        OpenFWConstants.LOGOUT.log(Level.INFO, "TableDefinitionManager.createOrAlterTable() :: Table {0} already exists. Altering existing table if necessary.", tableName);

        TableDefinition existingTd = MetaDataUtil.getTableDefinitionByName(tableName);
        List<String> existingColumns = existingTd.getColumnNames();
        OpenFWConstants.LOGOUT.log(Level.INFO, "TableDefinitionManager.createOrAlterTable() :: Existing column names in table {0}: {1}", new Object[]{tableName, existingColumns});
        OpenFWConstants.LOGOUT.log(Level.FINE, "TableDefinitionManager.createOrAlterTable() :: Existing columns in table {0}: {1}", new Object[]{tableName, existingTd.getColumnList()});

        boolean isTableAltered = false;
        // A null column list is treated as empty, so every requested column is then added.
        if(existingColumns == null) {
            existingColumns = new ArrayList<>();
        }
        
        AlterTableQuery query = new AlterTableQueryImpl(tableName);
        for (DTColumnDetails column : columns) {
            // List.contains compares with equals, so a name that differs only in letter case
            // counts as missing and is added.
            if (existingColumns.contains(column.getColumnName())) {
                OpenFWConstants.LOGOUT.log(Level.FINE, "TableDefinitionManager.createOrAlterTable() :: Column {0} already exists in table {1}. Skipping addition.", new Object[]{column.getColumnName(), tableName});
            } else {
                OpenFWConstants.LOGOUT.log(Level.INFO, "TableDefinitionManager.createOrAlterTable() :: Adding new column {0} to table {1}.", new Object[]{column.getColumnName(), tableName});
                query.addColumn(createColumnDefinition(column));
                isTableAltered = true;
            }
        }
        OpenFWConstants.LOGOUT.log(Level.INFO, "TableDefinitionManager.createOrAlterTable() :: AlterTableQuery for table {0} with isTableAltered: {1} after checking for new columns", new Object[]{tableName, isTableAltered});
        // The ALTER runs only when at least one column was queued, so an existing table that
        // already has every column is left untouched.
        if (isTableAltered) {
            OpenFWConstants.LOGOUT.log(Level.INFO, "TableDefinitionManager.createOrAlterTable() :: Altering table with new columns: {0}", query);
            DataAccess.alterTable(query);
        }
    }

    /**
     * Ensures the target table does not already exist in the database.
     *
     * @param tableName exact physical table name
     * @param logger logger used for contextual logs
     * @throws SQLException when the table already exists
     */
    public void assertTableNotExists(String tableName, Logger logger) throws SQLException {
        if (isTablePresent(tableName)) {
            logger.log(Level.SEVERE, "TableDefinitionManager.assertTableNotExists() :: Table {0} already exists.", tableName);
            throw new SQLException("Table " + tableName + " already exists.");
        }
    }

    private boolean isTablePresent(String tableName) throws SQLException {
        // try-with-resources closes the connection even when the presence check throws.
        try (Connection con = RelationalAPI.getInstance().getConnection()) {
            return RelationalAPI.getInstance().getDBAdapter().isTablePresentInDB(con, null, tableName);
        }
    }

    /**
     * Builds a base DDA table definition with fixed PK/FK and the MOID column.
     *
     * @param tableName exact physical table name
     * @return initialized TableDefinition
     * @throws MetaDataException when metadata access fails
     * @throws DataAccessException when metadata access fails
     * @throws ConfException when DDA configuration is invalid
     */
    public TableDefinition buildBaseTableDefinition(String tableName) throws MetaDataException, DataAccessException, ConfException {
        TableDefinition td = new TableDefinition();
        td.setTableName(tableName);
        td.setModuleName("OpManager");

        //add primary key column
        ColumnDefinition moidCol = createColumnDefinition("MOID", OpenFWConstants.DDA_DATA_TYPE.MOID, null, -1l);
        td.addColumnDefinition(moidCol);

        //define primary key
        PrimaryKeyDefinition pk = new PrimaryKeyDefinition();
        pk.setTableName(tableName);
        // The constraint names come from the table name; for example, table DDA_T1 gives DDA_T1_PK
        // and DDA_T1_FK1.
        pk.setName(tableName + "_PK");
        pk.addColumnName(moidCol.getColumnName());
        td.setPrimaryKey(pk);

        //create foreign key referencing ManagedObjectID
        ForeignKeyColumnDefinition fkDef = new ForeignKeyColumnDefinition();
        fkDef.setLocalColumnDefinition(moidCol);
        // If MANAGEDOBJECTID or its MOID column is missing from the metadata, getColumnDefinition
        // returns null and null is set as the referenced column.
        fkDef.setReferencedColumnDefinition(getColumnDefinition("MANAGEDOBJECTID", "MOID"));

        ForeignKeyDefinition fk = new ForeignKeyDefinition();
        fk.setName(tableName + "_FK1");
        fk.setMasterTableName("MANAGEDOBJECTID");
        fk.setSlaveTableName(tableName);
        fk.setConstraints(1);
        fk.addForeignKeyColumns(fkDef);

        td.addForeignKey(fk);

        return td;
    }

    /**
     * Builds a column definition and optionally records it into metadata.
     * MOID columns are never recorded.
     *
     * @param colName physical column name
     * @param type DDA data type
     * @param wdObj writable metadata object, or null to skip metadata persistence
     * @param tableID table metadata id used when writing DTColumnDetails
     * @return ColumnDefinition instance
     * @throws DataAccessException when metadata persistence fails
     * @throws ConfException when unsupported data type is used
     */
    public ColumnDefinition createColumnDefinition(String colName, OpenFWConstants.DDA_DATA_TYPE type, WritableDataObject wdObj, long tableID) throws DataAccessException, ConfException {
        ColumnDefinition colDef;
        colDef = new ColumnDefinition();
        colDef.setColumnName(colName);

        // MOID returns before the metadata block, so it is always BIGINT NOT NULL and is never
        // recorded in DTColumnDetails, whatever wdObj and tableID are.
        if (type == OpenFWConstants.DDA_DATA_TYPE.MOID) {
            colDef.setDataType("BIGINT");
            colDef.setNullable(false);
            return colDef;
        } else {
            applyDataType(colDef, type);
        }

        if (wdObj != null) {
            Row row = new Row("DTColumnDetails");
            row.set("TABLE_ID", tableID);
            row.set("COLUMN_NAME", colDef.getColumnName());
            row.set("DATA_TYPE", colDef.getDataType());
            // MAX_SIZE is recorded only for CHAR columns, which covers both SCALAR_TEXT and
            // TABULAR. DECIMAL columns leave it unset.
            if("CHAR".equals(colDef.getDataType())) {
                row.set("MAX_SIZE", colDef.getMaxLength());
            }
            row.set("COLUMN_TYPE", type.getTypeID());
            wdObj.addRow(row);
        }

        return colDef;
    }

    /**
     * Builds a ColumnDefinition from a DTColumnDetails row.
     *
     * @param column DTColumnDetails metadata row
     * @return ColumnDefinition instance
     */
    private ColumnDefinition createColumnDefinition(DTColumnDetails column) {
        ColumnDefinition colDef = new ColumnDefinition();
        colDef.setColumnName(column.getColumnName());
        colDef.setDataType(column.getDataType());
        // This mirrors applyDataType: only the two CHAR-backed types carry a max length, and
        // SCALAR_NUMERIC keeps the default.
        if (column.getColumnType() == OpenFWConstants.DDA_DATA_TYPE.SCALAR_TEXT || column.getColumnType() == OpenFWConstants.DDA_DATA_TYPE.TABULAR) {
            colDef.setMaxLength(column.getMaxSize());
        }
        return colDef;
    }
    /**
     * Retrieves a column definition from an existing table.
     *
     * @param tableName exact physical table name
     * @param columnName physical column name
     * @return ColumnDefinition or null if table/column is missing
     * @throws MetaDataException when metadata access fails
     */
    private ColumnDefinition getColumnDefinition(String tableName, String columnName) throws MetaDataException {
        TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
        return td != null ? td.getColumnDefinitionByName(columnName) : null;
    }

    /**
     * Adds a DTTableDetails metadata row for the table.
     *
     * @param wdObj writable metadata object
     * @param tableID table metadata id
     * @param tableName exact physical table name
     * @throws DataAccessException when metadata persistence fails
     */
    private void addTableMetadataRow(WritableDataObject wdObj, long tableID, String tableName) throws DataAccessException {
        Row row = new Row("DTTableDetails");
        row.set("TABLE_ID", tableID);
        row.set("TABLE_NAME", tableName);
        wdObj.addRow(row);
    }

    /**
     * Adds initial DF1..DFN columns based on configuration counts and records them in metadata.
     *
     * @param td table definition being built
     * @param wdObj writable metadata object for DTColumnDetails
     * @param tableID table metadata id
     * @param isForLogicalEntity whether to use logical entity mapping for column counts
     * @throws DataAccessException when metadata persistence fails
     * @throws ConfException when DDA configuration is invalid
     */
    private void distributeInitialColumns(TableDefinition td, WritableDataObject wdObj, long tableID, boolean isForLogicalEntity) throws DataAccessException, ConfException {
        Map<Integer, Integer> initialColumns = OpenFWUtil.getInstance().getDDAInitialColumnsMap(isForLogicalEntity);
        // Keys 1, 2 and 3 hold the text, numeric and tabular counts. Each key must be present,
        // because unboxing a missing value throws NullPointerException.
        int scalarText = initialColumns.get(OpenFWConstants.COLUMN_TYPE_SCALAR_TEXT);
        int scalarNumeric = initialColumns.get(OpenFWConstants.COLUMN_TYPE_SCALAR_NUMERIC);
        int tabular = initialColumns.get(OpenFWConstants.COLUMN_TYPE_TABULAR);

        // The counter carries across all three loops, so column names keep counting up. With
        // counts of 3 text, 2 numeric and 1 tabular, the names are DF1..DF3 text, DF4..DF5 numeric
        // and DF6 tabular. A count of zero adds nothing for that type.
        int idx = 1;
        for (int i = 0; i < scalarText; i++) {
            td.addColumnDefinition(createColumnDefinition("DF" + idx++, OpenFWConstants.DDA_DATA_TYPE.SCALAR_TEXT, wdObj, tableID));
        }
        for (int i = 0; i < scalarNumeric; i++) {
            td.addColumnDefinition(createColumnDefinition("DF" + idx++, OpenFWConstants.DDA_DATA_TYPE.SCALAR_NUMERIC, wdObj, tableID));
        }
        for (int i = 0; i < tabular; i++) {
            td.addColumnDefinition(createColumnDefinition("DF" + idx++, OpenFWConstants.DDA_DATA_TYPE.TABULAR, wdObj, tableID));
        }
    }

    /**
     * Applies the physical data type configuration for a DDA column definition.
     *
     * @param colDef column definition to update
     * @param type DDA data type
     * @throws ConfException when data type is unsupported
     */
    private void applyDataType(ColumnDefinition colDef, OpenFWConstants.DDA_DATA_TYPE type) throws ConfException {
        switch (type) {
            case SCALAR_TEXT:
                colDef.setDataType("CHAR");
                colDef.setMaxLength(OpenFWConstants.DDA_SCALAR_TEXT_COLUMN_MAX_LEN);
                break;
            case SCALAR_NUMERIC:
                colDef.setDataType("DECIMAL");
                break;
            case TABULAR:
                colDef.setDataType("CHAR");
                colDef.setMaxLength(OpenFWConstants.DDA_TABULAR_COLUMN_MAX_LEN);
                break;
            // MOID never gets here from createColumnDefinition, because it returns first. Any
            // other unlisted type fails with ConfException.
            default:
                throw new ConfException("Unsupported DDA data type: " + type);
        }
    }

    /**
     * Looks up a table ID by table name from DTTableDetails.
     *
     * @param tableName exact physical table name
     * @return table ID or -1 when not found
     * @throws DataAccessException when metadata access fails
     */
    public long getTableIdByName(String tableName) throws DataAccessException {
        Criteria criteria = new Criteria(new Column("DTTableDetails", "TABLE_NAME"), tableName, QueryConstants.EQUAL);
        Row row = DataAccess.get("DTTableDetails", criteria).getFirstRow("DTTableDetails");
        // Returns -1 when no row matches. When several rows share the name, only the first row's
        // ID is returned.
        return row != null ? (long) row.get("TABLE_ID") : -1L;
    }

    /**
     * Fetches all DTTableDetails rows sorted by table ID.
     *
     * @return DataObject containing DTTableDetails rows
     * @throws DataAccessException when metadata access fails
     */
    public DataObject getDTTableDetailsDO() throws DataAccessException {
        return getDTTableDetailsDO(null);
    }

    /**
     * Fetches DTTableDetails rows, optionally for a specific table ID.
     *
     * @param tableID table ID to filter by, or null for all tables
     * @return DataObject containing DTTableDetails rows
     * @throws DataAccessException when metadata access fails
     */
    public DataObject getDTTableDetailsDO(Long tableID) throws DataAccessException {
        SelectQuery sq = new SelectQueryImpl(new Table("DTTableDetails"));
        sq.addSelectColumn(new Column("DTTableDetails", "*"));
        // A single-table lookup is not sorted. Only the full listing is ordered by TABLE_ID.
        if (tableID != null) {
            sq.setCriteria(new Criteria(Column.getColumn("DTTableDetails", "TABLE_ID"), tableID, QueryConstants.EQUAL));
        } else {
            sq.addSortColumn(new SortColumn(Column.getColumn("DTTableDetails", "TABLE_ID"), true));
        }
        return DataAccess.get(sq);
    }

    /**
     * Fetches all DTColumnDetails rows sorted by table ID.
     *
     * @return DataObject containing DTColumnDetails rows
     * @throws DataAccessException when metadata access fails
     */
    public DataObject getDTColumnDetailsDO() throws DataAccessException {
        return getDTColumnDetailsDO(null, false);
    }

    /**
     * Fetches DTColumnDetails rows for a table, optionally restricted to occupied columns.
     *
     * @param tableID table ID to filter by, or null for all tables
     * @param isOccupiedOnly whether to return only columns marked as occupied
     * @return DataObject containing DTColumnDetails rows
     * @throws DataAccessException when metadata access fails
     */
    public DataObject getDTColumnDetailsDO(Long tableID, boolean isOccupiedOnly) throws DataAccessException {
        SelectQuery sq = new SelectQueryImpl(new Table("DTColumnDetails"));
        sq.addSelectColumn(new Column("DTColumnDetails", "*"));
        if (tableID != null) {
            sq.setCriteria(new Criteria(Column.getColumn("DTColumnDetails", "TABLE_ID"), tableID, QueryConstants.EQUAL));
        } else {
            sq.addSortColumn(new SortColumn(Column.getColumn("DTColumnDetails", "TABLE_ID"), true));
        }
        // Columns are always ordered by COLUMN_ID. In the full listing this applies within each
        // TABLE_ID.
        sq.addSortColumn(new SortColumn(Column.getColumn("DTColumnDetails", "COLUMN_ID"), true));

        if (isOccupiedOnly) {
            Criteria crit = new Criteria(Column.getColumn("DTColumnDetails", "IS_OCCUPIED"), true, QueryConstants.EQUAL);
            // The occupied filter is ANDed onto any table filter rather than replacing it.
            sq.setCriteria(sq.getCriteria() != null ? sq.getCriteria().and(crit) : crit);
        }
        return DataAccess.get(sq);
    }

    // -------------------------------------------------------------------------
    //  DT schema parsing
    // -------------------------------------------------------------------------

    /**
     * Parses DT schema JSON from a file into a list of table definitions.
     *
     * @param file JSON file to parse
     * @param logger logger used for warnings/errors
     * @param level severity used when file is missing
     * @return parsed table definitions or an empty list when missing
     * @throws IOException when reading the file fails
     */
    public List<DTTableDetails> parseSchema(File file, Logger logger, Level level) throws IOException {
        if (!file.exists()) {
            logger.log(level, "TableDefinitionManager.parseSchema() :: File {0} does not exist.", file.getAbsolutePath());
            return Collections.emptyList();
        }
        // The bytes are decoded with the platform default charset. Trimming makes a
        // whitespace-only file reach the empty-input branch below.
        String json = new String(Files.readAllBytes(file.toPath())).trim();
        return parseSchema(json, logger, level);
    }

    /**
     * Parses DT schema JSON into a list of table definitions.
     *
     * @param json JSON string
     * @return parsed table definitions or an empty list when missing
     */
    public List<DTTableDetails> parseSchema(String json) {
        return parseSchema(json, OpenFWConstants.LOGOUT, Level.INFO);
    }

    /**
     * Parses DT schema JSON into a list of table definitions.
     *
     * @param json JSON string
     * @param logger logger used for warnings/errors
     * @param level severity used when the json string is null or empty
     * @return parsed table definitions or an empty list when missing
     */
    public List<DTTableDetails> parseSchema(String json, Logger logger, Level level) {
        // Null or empty input yields an immutable empty list, so callers must not add to the
        // result.
        if (json == null || json.isEmpty()) {
            logger.log(level, "TableDefinitionManager.parseSchema() :: Provided json string is null or emtpy.");
            return Collections.emptyList();
        }
        // Gson throws if the text is not valid JSON or if its root is not a JSON object.
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();

        // A missing or JSON-null key also yields an empty list. This is always logged at FINE,
        // whatever level was passed in.
        if (!root.has("dttabledetails") || root.get("dttabledetails").isJsonNull()) {
            logger.log(Level.FINE, "TableDefinitionManager.parseSchema() :: Key dttabledetails missing in {0}.", json);
            return Collections.emptyList();
        }

        // The registered deserializer is used to turn the JSON column type into DDA_DATA_TYPE.
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(OpenFWConstants.DDA_DATA_TYPE.class, new DTColumnDetails.ColumnTypeDeserializer())
                .create();
        List<DTTableDetails> dtTableDetails = gson.fromJson(
                root.get("dttabledetails"),
                new TypeToken<List<DTTableDetails>>() {}.getType()
        );
        // Tables are ordered by ascending table ID, and each table's columns are sorted in turn.
        dtTableDetails.sort(Comparator.comparingLong(DTTableDetails::getTableID));
        for (DTTableDetails table : dtTableDetails) {
            table.sortColumns();
        }
        return dtTableDetails;
    }
}

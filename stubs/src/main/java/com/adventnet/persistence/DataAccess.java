/*
 * Stand-in for the host's DataAccess: reads DataObjects with select queries and writes them back, runs
 * update and delete queries, and creates and alters tables, all on the H2 database of RelationalAPI.
 */
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.nms.poll.PollMgr;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Every write goes through write(), which takes a connection from RelationalAPI with auto-commit
 * off and commits the whole unit or rolls it back, so an insert that fails during add leaves none
 * of that call's rows in place. Reads map each result column to its table through the result set's
 * metadata. Repeated values of a table across result rows fold into a single Row, so a master row
 * joined to several detail rows appears once. Before inserts, key columns that have a value
 * generation and hold null are filled from PollMgr. Updates and deletes find each row by its
 * primary key, using the values the row was last stored with. All table and column names are sent
 * quoted in upper case.
 */
public class DataAccess {

    /**
     * The distinct rows of each table whose columns the query selects, in the order the result lists them.
     * A table missing from a result row (an unmatched left join) contributes no row for it.
     */
    public static DataObject get(SelectQuery query) throws DataAccessException {
        Map<String, String> tableNames = new HashMap<>();
        for (String name : query.getTableNames()) {
            tableNames.put(name.toUpperCase(Locale.ROOT), name);
        }
        List<Object> params = new ArrayList<>();
        String sql = query.toSQL(params);
        try (Connection con = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = prepare(con, sql, params);
             ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData md = rs.getMetaData();
            int count = md.getColumnCount();
            String[] tableOf = new String[count + 1];
            String[] columnOf = new String[count + 1];
            for (int i = 1; i <= count; i++) {
                String table = md.getTableName(i);
                if (table != null && !table.isEmpty()) {
                    tableOf[i] = tableNames.getOrDefault(table.toUpperCase(Locale.ROOT), table);
                    columnOf[i] = md.getColumnName(i);
                }
            }
            WritableDataObject dobj = new WritableDataObject();
            dobj.addJoins(query.getJoins());
            Map<List<Object>, Row> seen = new HashMap<>();
            while (rs.next()) {
                Map<String, Map<String, Object>> byTable = new LinkedHashMap<>();
                for (int i = 1; i <= count; i++) {
                    if (tableOf[i] != null) {
                        byTable.computeIfAbsent(tableOf[i], t -> new LinkedHashMap<>()).put(columnOf[i], rs.getObject(i));
                    }
                }
                List<Row> resultRow = new ArrayList<>();
                for (Map.Entry<String, Map<String, Object>> e : byTable.entrySet()) {
                    Map<String, Object> values = e.getValue();
                    if (values.values().stream().allMatch(v -> v == null)) {
                        continue;
                    }
                    List<Object> key = new ArrayList<>();
                    key.add(e.getKey().toUpperCase(Locale.ROOT));
                    key.addAll(values.values());
                    Row row = seen.get(key);
                    if (row == null) {
                        row = new Row(e.getKey(), values);
                        seen.put(key, row);
                        dobj.addStoredRow(row);
                    }
                    resultRow.add(row);
                }
                dobj.recordReadTogether(resultRow);
            }
            return dobj;
        } catch (SQLException e) {
            throw new DataAccessException("Select failed: " + e.getMessage() + " [" + sql + "]", e);
        }
    }

    /** All columns of the table's rows that match the criteria (all rows for null criteria). */
    public static DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(new Table(tableName));
        query.addSelectColumn(new Column(tableName, "*"));
        query.setCriteria(criteria);
        return get(query);
    }

    /** Inserts every row of the object, filling generated keys first, and returns the object. */
    public static DataObject add(DataObject dataObject) throws DataAccessException {
        WritableDataObject dobj = (WritableDataObject) dataObject;
        fillGeneratedValues(dobj);
        write(con -> {
            for (Row row : dobj.allRows()) {
                insert(con, row);
            }
        });
        dobj.clearChanges();
        return dobj;
    }

    /** Applies the pending changes of the object: deletes, then inserts, then updates by primary key. */
    public static DataObject update(DataObject dataObject) throws DataAccessException {
        WritableDataObject dobj = (WritableDataObject) dataObject;
        fillGeneratedValues(dobj.addedRows());
        Map<String, List<String>> keys = new HashMap<>();
        List<Row> changed = dobj.deletedRows();
        changed.addAll(dobj.updatedRows());
        for (Row row : changed) {
            if (!keys.containsKey(row.getTableName())) {
                keys.put(row.getTableName(), keyColumns(row.getTableName()));
            }
        }
        write(con -> {
            for (Row row : dobj.deletedRows()) {
                delete(con, row, keys.get(row.getTableName()));
            }
            for (Row row : dobj.addedRows()) {
                insert(con, row);
            }
            for (Row row : dobj.updatedRows()) {
                update(con, row, keys.get(row.getTableName()));
            }
        });
        dobj.clearChanges();
        return dobj;
    }

    /** Returns the number of rows changed. */
    public static int update(UpdateQuery query) throws DataAccessException {
        Map<Column, Object> columns = query.getUpdateColumns();
        if (columns.isEmpty()) {
            return 0;
        }
        List<Object> params = new ArrayList<>(columns.values());
        String sql = "UPDATE " + quote(query.getTableName()) + " SET "
                + columns.keySet().stream().map(c -> quote(c.getColumnName()) + " = ?").collect(Collectors.joining(", "))
                + where(query.getCriteria(), params);
        return executeUpdate(sql, params);
    }

    /** Returns the number of rows deleted. */
    public static int delete(DeleteQuery query) throws DataAccessException {
        List<Object> params = new ArrayList<>();
        return executeUpdate("DELETE FROM " + quote(query.getTableName()) + where(query.getCriteria(), params), params);
    }

    /** Deletes from the table of the criteria's (first) column the rows that match. */
    public static int delete(Criteria criteria) throws DataAccessException {
        List<Object> params = new ArrayList<>();
        return executeUpdate("DELETE FROM " + quote(criteria.getColumn().getTableName()) + where(criteria, params), params);
    }

    /** Fills the row's generated key columns that hold no value yet. */
    public static void generateValues(Row row) throws DataAccessException {
        generateValues(row, tableDefinition(row.getTableName()));
    }

    public static void fillGeneratedValues(DataObject dataObject) throws DataAccessException {
        fillGeneratedValues(((WritableDataObject) dataObject).allRows());
    }

    private static void fillGeneratedValues(List<Row> rows) throws DataAccessException {
        Map<String, TableDefinition> definitions = new HashMap<>();
        for (Row row : rows) {
            String table = row.getTableName().toUpperCase(Locale.ROOT);
            if (!definitions.containsKey(table)) {
                definitions.put(table, tableDefinition(row.getTableName()));
            }
            generateValues(row, definitions.get(table));
        }
    }

    private static void generateValues(Row row, TableDefinition td) throws DataAccessException {
        if (td == null) {
            return;
        }
        for (ColumnDefinition cd : td.getColumnList()) {
            if (cd.getUniqueValueGeneration() != null && row.get(cd.getColumnName()) == null) {
                row.set(cd.getColumnName(), nextGeneratedValue());
            }
        }
    }

    /**
     * Creates the table with its primary key and with each foreign key whose referenced columns are known
     * and whose master table exists. Fails with "Table NAME already exists." when the table is present.
     */
    public static void createTable(String moduleName, TableDefinition td) throws DataAccessException {
        String tableName = td.getTableName();
        if (tableExists(tableName)) {
            throw new DataAccessException("Table " + tableName + " already exists.");
        }
        List<String> parts = new ArrayList<>();
        for (ColumnDefinition cd : td.getColumnList()) {
            parts.add(columnSQL(cd));
        }
        if (td.getPrimaryKey() != null && !td.getPrimaryKey().getColumnList().isEmpty()) {
            String name = td.getPrimaryKey().getName();
            parts.add((name != null ? "CONSTRAINT " + quote(name) + " " : "") + "PRIMARY KEY (" + quoteAll(td.getPrimaryKey().getColumnList()) + ")");
        }
        for (ForeignKeyDefinition fk : td.getForeignKeyList()) {
            List<String> local = new ArrayList<>();
            List<String> referenced = new ArrayList<>();
            for (ForeignKeyColumnDefinition fkc : fk.getForeignKeyColumns()) {
                if (fkc.getLocalColumnDefinition() != null && fkc.getReferencedColumnDefinition() != null) {
                    local.add(fkc.getLocalColumnDefinition().getColumnName());
                    referenced.add(fkc.getReferencedColumnDefinition().getColumnName());
                }
            }
            if (local.isEmpty() || local.size() != fk.getForeignKeyColumns().size() || !tableExists(fk.getMasterTableName())) {
                continue;
            }
            parts.add((fk.getName() != null ? "CONSTRAINT " + quote(fk.getName()) + " " : "") + "FOREIGN KEY (" + quoteAll(local) + ") REFERENCES "
                    + quote(fk.getMasterTableName()) + " (" + quoteAll(referenced) + ")"
                    + (fk.getConstraints() == ForeignKeyDefinition.ON_DELETE_CASCADE ? " ON DELETE CASCADE" : ""));
        }
        String sql = "CREATE TABLE " + quote(tableName) + " (" + String.join(", ", parts) + ")";
        write(con -> {
            try (Statement st = con.createStatement()) {
                st.execute(sql);
            }
        });
    }

    public static void alterTable(AlterTableQuery query) throws DataAccessException {
        write(con -> {
            try (Statement st = con.createStatement()) {
                for (ColumnDefinition cd : query.getAddedColumns()) {
                    st.execute("ALTER TABLE " + quote(query.getTableName()) + " ADD COLUMN " + columnSQL(cd));
                }
            }
        });
    }

    // ---- SQL helpers ----

    private interface Work {
        void run(Connection con) throws SQLException;
    }

    /** Runs the work in one transaction. */
    private static void write(Work work) throws DataAccessException {
        try (Connection con = RelationalAPI.getInstance().getConnection()) {
            con.setAutoCommit(false);
            try {
                work.run(con);
                con.commit();
            } catch (SQLException e) {
                con.rollback();
                throw e;
            }
        } catch (SQLException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
    }

    private static int executeUpdate(String sql, List<Object> params) throws DataAccessException {
        int[] count = new int[1];
        write(con -> {
            try (PreparedStatement ps = prepare(con, sql, params)) {
                count[0] = ps.executeUpdate();
            }
        });
        return count[0];
    }

    private static PreparedStatement prepare(Connection con, String sql, List<Object> params) throws SQLException {
        PreparedStatement ps = con.prepareStatement(sql);
        for (int i = 0; i < params.size(); i++) {
            ps.setObject(i + 1, params.get(i));
        }
        return ps;
    }

    private static String where(Criteria criteria, List<Object> params) {
        return criteria == null ? "" : " WHERE " + criteria.toSQL(params);
    }

    private static void insert(Connection con, Row row) throws SQLException {
        Map<String, Object> values = row.getValues();
        String sql = values.isEmpty() ? "INSERT INTO " + quote(row.getTableName()) + " DEFAULT VALUES"
                : "INSERT INTO " + quote(row.getTableName()) + " (" + quoteAll(values.keySet()) + ") VALUES ("
                + String.join(", ", Collections.nCopies(values.size(), "?")) + ")";
        try (PreparedStatement ps = prepare(con, sql, new ArrayList<>(values.values()))) {
            ps.executeUpdate();
        }
    }

    /** Sets every column but the key ones, finding the row by the key values it was read with. */
    private static void update(Connection con, Row row, List<String> keyColumns) throws SQLException {
        Map<String, Object> values = row.getValues();
        List<String> setColumns = new ArrayList<>(values.keySet());
        setColumns.removeIf(c -> keyColumns.stream().anyMatch(c::equalsIgnoreCase));
        if (setColumns.isEmpty()) {
            return;
        }
        List<Object> params = new ArrayList<>();
        for (String col : setColumns) {
            params.add(values.get(col));
        }
        String sql = "UPDATE " + quote(row.getTableName()) + " SET " + setColumns.stream().map(c -> quote(c) + " = ?").collect(Collectors.joining(", "))
                + rowCondition(row, keyColumns, params);
        try (PreparedStatement ps = prepare(con, sql, params)) {
            ps.executeUpdate();
        }
    }

    private static void delete(Connection con, Row row, List<String> keyColumns) throws SQLException {
        List<Object> params = new ArrayList<>();
        try (PreparedStatement ps = prepare(con, "DELETE FROM " + quote(row.getTableName()) + rowCondition(row, keyColumns, params), params)) {
            ps.executeUpdate();
        }
    }

    /** WHERE on the primary key, or on every stored column when the table has none; stored values win over current ones. */
    private static String rowCondition(Row row, List<String> keyColumns, List<Object> params) {
        Map<String, Object> stored = row.getStoredValues() != null ? row.getStoredValues() : row.getValues();
        List<String> columns = keyColumns.isEmpty() ? new ArrayList<>(stored.keySet()) : keyColumns;
        List<String> conditions = new ArrayList<>();
        for (String col : columns) {
            String key = col.toUpperCase(Locale.ROOT);
            Object value = stored.containsKey(key) ? stored.get(key) : row.get(col);
            if (value == null) {
                conditions.add(quote(col) + " IS NULL");
            } else {
                conditions.add(quote(col) + " = ?");
                params.add(value);
            }
        }
        return " WHERE " + String.join(" AND ", conditions);
    }

    private static List<String> keyColumns(String tableName) throws DataAccessException {
        TableDefinition td = tableDefinition(tableName);
        if (td == null) {
            throw new DataAccessException("Unknown table " + tableName);
        }
        return td.getPrimaryKey() == null ? new ArrayList<>() : td.getPrimaryKey().getColumnList();
    }

    private static TableDefinition tableDefinition(String tableName) throws DataAccessException {
        try {
            return MetaDataUtil.getTableDefinitionByName(tableName);
        } catch (MetaDataException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
    }

    /** The next value of UID_SEQ, the sequence generated key columns draw on; PollMgr hands it out. */
    private static Object nextGeneratedValue() throws DataAccessException {
        try {
            return PollMgr.getNextPollId();
        } catch (IllegalStateException e) {
            throw new DataAccessException("Could not draw a value from UID_SEQ: " + e.getMessage(), e);
        }
    }

    private static boolean tableExists(String tableName) throws DataAccessException {
        try (Connection con = RelationalAPI.getInstance().getConnection()) {
            return RelationalAPI.getInstance().getDBAdapter().isTablePresentInDB(con, null, tableName);
        } catch (SQLException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
    }

    /** "CHAR" becomes VARCHAR of the max length (unlimited for -1); "DECIMAL" keeps ten decimal places. */
    private static String columnSQL(ColumnDefinition cd) {
        String type = cd.getDataType() == null ? "VARCHAR" : cd.getDataType().toUpperCase(Locale.ROOT);
        switch (type) {
            case "CHAR":
            case "VARCHAR":
                type = cd.getMaxLength() > 0 ? "VARCHAR(" + cd.getMaxLength() + ")" : "VARCHAR";
                break;
            case "DECIMAL":
                type = "DECIMAL(38, 10)";
                break;
            default:
                break;
        }
        return quote(cd.getColumnName()) + " " + type + (cd.isNullable() ? "" : " NOT NULL");
    }

    private static String quote(String identifier) {
        return "\"" + identifier.toUpperCase(Locale.ROOT) + "\"";
    }

    private static String quoteAll(Collection<String> identifiers) {
        return identifiers.stream().map(DataAccess::quote).collect(Collectors.joining(", "));
    }
}

/*
 * Stand-in for the host's Row: the column values of one row of a table, by column name regardless of letter
 * case. A new row already holds the values of its generated key columns.
 */
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Row implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String tableName;
    /** Column values keyed by the upper-case column name; a column that was never set is absent. */
    private final Map<String, Object> values = new LinkedHashMap<>();
    /** The values as last read from or written to the database; null for a row not yet stored. */
    private Map<String, Object> storedValues;

    /** A new row of the table; its generated key columns are filled at once. */
    public Row(String tableName) {
        this.tableName = tableName;
        try {
            DataAccess.generateValues(this);
        } catch (DataAccessException e) {
            throw new IllegalStateException("Could not generate key values for a new row of " + tableName + ": " + e.getMessage(), e);
        }
    }

    /** A row as stored in the database. */
    Row(String tableName, Map<String, Object> storedValues) {
        this.tableName = tableName;
        storedValues.forEach(this::set);
        markStored();
    }

    public String getTableName() {
        return tableName;
    }

    /** The upper-case names of the columns that hold a value (possibly null), in the order they were set. */
    public List<String> getColumns() {
        return new ArrayList<>(values.keySet());
    }

    public void set(String columnName, Object value) {
        values.put(columnName.toUpperCase(Locale.ROOT), value);
    }

    public Object get(String columnName) {
        return values.get(columnName.toUpperCase(Locale.ROOT));
    }

    public Long getLong(String columnName) {
        Object value = get(columnName);
        if (value == null || value instanceof Long) {
            return (Long) value;
        }
        return value instanceof Number ? Long.valueOf(((Number) value).longValue()) : Long.valueOf(value.toString().trim());
    }

    public Integer getInt(String columnName) {
        Object value = get(columnName);
        if (value == null || value instanceof Integer) {
            return (Integer) value;
        }
        return value instanceof Number ? Integer.valueOf(((Number) value).intValue()) : Integer.valueOf(value.toString().trim());
    }

    public String getString(String columnName) {
        Object value = get(columnName);
        return value == null ? null : value.toString();
    }

    public Boolean getBoolean(String columnName) {
        Object value = get(columnName);
        if (value == null || value instanceof Boolean) {
            return (Boolean) value;
        }
        return value instanceof Number ? ((Number) value).intValue() != 0 : Boolean.valueOf(value.toString().trim());
    }

    /** The table's definition as it stands in the database, or null when the table does not exist. */
    public TableDefinition getTableDefinition() {
        try {
            return MetaDataUtil.getTableDefinitionByName(tableName);
        } catch (MetaDataException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** The set columns with their values, in the order they were first set. */
    Map<String, Object> getValues() {
        return new LinkedHashMap<>(values);
    }

    Map<String, Object> getStoredValues() {
        return storedValues;
    }

    void setStoredValues(Map<String, Object> storedValues) {
        this.storedValues = storedValues == null ? null : new LinkedHashMap<>(storedValues);
    }

    void markStored() {
        storedValues = new LinkedHashMap<>(values);
    }

    Row copy() {
        Row copy = new Row(tableName, values);
        copy.setStoredValues(storedValues);
        return copy;
    }

    @Override
    public String toString() {
        return tableName + values;
    }
}

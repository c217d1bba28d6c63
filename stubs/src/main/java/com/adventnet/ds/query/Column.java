/* Stand-in for the host's query Column: a table column, "*" for all columns of the table, or COUNT of a column. */
package com.adventnet.ds.query;

import java.io.Serializable;
import java.util.Locale;
import java.util.Objects;

public class Column implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String tableName;
    private final String columnName;
    private final boolean count;
    private String columnAlias;

    public Column(String tableName, String columnName) {
        this(tableName, columnName, false);
    }

    private Column(String tableName, String columnName, boolean count) {
        this.tableName = tableName;
        this.columnName = columnName;
        this.count = count;
    }

    public static Column getColumn(String tableName, String columnName) {
        return new Column(tableName, columnName);
    }

    /** A new column that counts this one; give it an alias to read it back by name. */
    public Column count() {
        return new Column(tableName, columnName, true);
    }

    public void setColumnAlias(String columnAlias) {
        this.columnAlias = columnAlias;
    }

    public String getColumnAlias() {
        return columnAlias;
    }

    public String getTableName() {
        return tableName;
    }

    public String getColumnName() {
        return columnName;
    }

    /** The SQL expression of the column, without its alias. */
    public String toSQL() {
        String table = "\"" + tableName.toUpperCase(Locale.ROOT) + "\"";
        String expr = "*".equals(columnName) ? table + ".*" : table + ".\"" + columnName.toUpperCase(Locale.ROOT) + "\"";
        return count ? "COUNT(" + expr + ")" : expr;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Column)) {
            return false;
        }
        Column other = (Column) o;
        return count == other.count && tableName.equalsIgnoreCase(other.tableName) && columnName.equalsIgnoreCase(other.columnName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tableName.toUpperCase(Locale.ROOT), columnName.toUpperCase(Locale.ROOT), count);
    }

    @Override
    public String toString() {
        String name = tableName + "." + columnName;
        return (count ? "COUNT(" + name + ")" : name) + (columnAlias != null ? " AS " + columnAlias : "");
    }
}

/* Stand-in for the host's query Table: names one database table of a query. */
package com.adventnet.ds.query;

import java.util.Locale;

public class Table {

    private final String tableName;

    public Table(String tableName) {
        this.tableName = tableName;
    }

    public static Table getTable(String tableName) {
        return new Table(tableName);
    }

    public String getTableName() {
        return tableName;
    }

    /** The quoted upper-case name, as H2 stores unquoted identifiers. */
    public String toSQL() {
        return "\"" + tableName.toUpperCase(Locale.ROOT) + "\"";
    }

    @Override
    public String toString() {
        return tableName;
    }
}

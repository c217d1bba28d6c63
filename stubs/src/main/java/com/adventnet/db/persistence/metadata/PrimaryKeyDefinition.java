/* Stand-in for the host's PrimaryKeyDefinition. */
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class PrimaryKeyDefinition {

    private String tableName;
    private String name;
    private final List<String> columnList = new ArrayList<>();

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void addColumnName(String columnName) {
        columnList.add(columnName);
    }

    public List<String> getColumnList() {
        return new ArrayList<>(columnList);
    }

    @Override
    public String toString() {
        return tableName + "." + name + columnList;
    }
}

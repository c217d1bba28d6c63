/* Stand-in for the host's TableDefinition: the columns, primary key and foreign keys of a table. */
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class TableDefinition {

    private String tableName;
    private String moduleName;
    private final List<ColumnDefinition> columnList = new ArrayList<>();
    private PrimaryKeyDefinition primaryKey;
    private final List<ForeignKeyDefinition> foreignKeyList = new ArrayList<>();

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public void addColumnDefinition(ColumnDefinition columnDefinition) {
        columnList.add(columnDefinition);
    }

    public List<ColumnDefinition> getColumnList() {
        return new ArrayList<>(columnList);
    }

    public List<String> getColumnNames() {
        List<String> names = new ArrayList<>();
        for (ColumnDefinition cd : columnList) {
            names.add(cd.getColumnName());
        }
        return names;
    }

    /** Matches the name regardless of letter case; null when there is no such column. */
    public ColumnDefinition getColumnDefinitionByName(String columnName) {
        for (ColumnDefinition cd : columnList) {
            if (cd.getColumnName().equalsIgnoreCase(columnName)) {
                return cd;
            }
        }
        return null;
    }

    public PrimaryKeyDefinition getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(PrimaryKeyDefinition primaryKey) {
        this.primaryKey = primaryKey;
    }

    public void addForeignKey(ForeignKeyDefinition foreignKey) {
        foreignKeyList.add(foreignKey);
    }

    public List<ForeignKeyDefinition> getForeignKeyList() {
        return new ArrayList<>(foreignKeyList);
    }

    /** The 1-based positions in the column list of the generated columns, or null when there are none. */
    public int[] getUVHColumnIndices() {
        List<Integer> indices = new ArrayList<>();
        for (int i = 0; i < columnList.size(); i++) {
            if (columnList.get(i).getUniqueValueGeneration() != null) {
                indices.add(i + 1);
            }
        }
        return indices.isEmpty() ? null : indices.stream().mapToInt(Integer::intValue).toArray();
    }

    @Override
    public String toString() {
        return "TableDefinition{" + tableName + " (module " + moduleName + "), columns=" + columnList + ", primaryKey=" + primaryKey
                + ", foreignKeys=" + foreignKeyList + "}";
    }
}

/* Stand-in for the host's AlterTableQueryImpl. */
package com.adventnet.ds.query;

import com.adventnet.db.persistence.metadata.ColumnDefinition;

import java.util.ArrayList;
import java.util.List;

public class AlterTableQueryImpl implements AlterTableQuery {

    private final String tableName;
    private final List<ColumnDefinition> addedColumns = new ArrayList<>();

    public AlterTableQueryImpl(String tableName) {
        this.tableName = tableName;
    }

    @Override
    public String getTableName() {
        return tableName;
    }

    @Override
    public void addColumn(ColumnDefinition columnDefinition) {
        addedColumns.add(columnDefinition);
    }

    @Override
    public List<ColumnDefinition> getAddedColumns() {
        return new ArrayList<>(addedColumns);
    }

    @Override
    public String toString() {
        return "ALTER TABLE " + tableName + " ADD " + addedColumns;
    }
}

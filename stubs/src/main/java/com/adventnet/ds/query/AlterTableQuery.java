/* Stand-in for the host's AlterTableQuery: columns to add to an existing table. */
package com.adventnet.ds.query;

import com.adventnet.db.persistence.metadata.ColumnDefinition;

import java.util.List;

public interface AlterTableQuery {

    String getTableName();

    void addColumn(ColumnDefinition columnDefinition);

    List<ColumnDefinition> getAddedColumns();
}

/* Stand-in for the host's GroupByClause: the GROUP BY columns of a select query. */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class GroupByClause {

    private final List<Column> columns;

    public GroupByClause(List<Column> columns) {
        this.columns = new ArrayList<>(columns);
    }

    public String toSQL() {
        return columns.stream().map(Column::toSQL).collect(Collectors.joining(", "));
    }

    @Override
    public String toString() {
        return columns.toString();
    }
}

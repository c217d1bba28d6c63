/* Stand-in for the host's SelectQuery: the columns, joins, criteria, grouping and order of a SELECT. */
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery {

    void addSelectColumn(Column column);

    void addSelectColumns(List<Column> columns);

    void addJoin(Join join);

    void setCriteria(Criteria criteria);

    Criteria getCriteria();

    void addSortColumn(SortColumn sortColumn);

    void setGroupByClause(GroupByClause groupByClause);

    /** The names of the base table and of every joined table, base first. */
    List<String> getTableNames();

    List<Join> getJoins();

    /** The SELECT statement; the criteria values are appended to params in placeholder order. */
    String toSQL(List<Object> params);
}

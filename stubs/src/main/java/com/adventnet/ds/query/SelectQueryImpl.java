/* Stand-in for the host's SelectQueryImpl: builds a SELECT statement over a base table and its joins. */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

public class SelectQueryImpl implements SelectQuery {

    private final Table baseTable;
    private final List<Column> selectColumns = new ArrayList<>();
    private final List<Join> joins = new ArrayList<>();
    private final List<SortColumn> sortColumns = new ArrayList<>();
    private Criteria criteria;
    private GroupByClause groupByClause;

    public SelectQueryImpl(Table baseTable) {
        this.baseTable = baseTable;
    }

    @Override
    public void addSelectColumn(Column column) {
        selectColumns.add(column);
    }

    @Override
    public void addSelectColumns(List<Column> columns) {
        selectColumns.addAll(columns);
    }

    @Override
    public void addJoin(Join join) {
        joins.add(join);
    }

    /** Replaces any criteria set before. */
    @Override
    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    @Override
    public Criteria getCriteria() {
        return criteria;
    }

    @Override
    public void addSortColumn(SortColumn sortColumn) {
        sortColumns.add(sortColumn);
    }

    @Override
    public void setGroupByClause(GroupByClause groupByClause) {
        this.groupByClause = groupByClause;
    }

    @Override
    public List<String> getTableNames() {
        List<String> names = new ArrayList<>();
        names.add(baseTable.getTableName());
        for (Join join : joins) {
            for (String name : new String[] {join.getBaseTableName(), join.getReferencedTableName()}) {
                if (names.stream().noneMatch(name::equalsIgnoreCase)) {
                    names.add(name);
                }
            }
        }
        return names;
    }

    @Override
    public List<Join> getJoins() {
        return new ArrayList<>(joins);
    }

    /** Each join brings in whichever of its two tables is not yet part of the FROM clause. */
    @Override
    public String toSQL(List<Object> params) {
        StringBuilder sql = new StringBuilder("SELECT ");
        if (selectColumns.isEmpty()) {
            sql.append("*");
        } else {
            sql.append(selectColumns.stream()
                    .map(c -> c.getColumnAlias() == null ? c.toSQL() : c.toSQL() + " AS \"" + c.getColumnAlias().toUpperCase(Locale.ROOT) + "\"")
                    .collect(Collectors.joining(", ")));
        }
        sql.append(" FROM ").append(baseTable.toSQL());
        List<String> present = new ArrayList<>();
        present.add(baseTable.getTableName());
        for (Join join : joins) {
            boolean baseKnown = present.stream().anyMatch(join.getBaseTableName()::equalsIgnoreCase);
            String added = baseKnown ? join.getReferencedTableName() : join.getBaseTableName();
            present.add(added);
            sql.append(join.getJoinType() == Join.INNER_JOIN ? " INNER JOIN " : " LEFT OUTER JOIN ").append(new Table(added).toSQL()).append(" ON ");
            String[] baseCols = join.getBaseTableColumns();
            String[] refCols = join.getReferencedTableColumns();
            for (int i = 0; i < baseCols.length; i++) {
                if (i > 0) {
                    sql.append(" AND ");
                }
                sql.append(new Column(join.getBaseTableName(), baseCols[i]).toSQL()).append(" = ")
                        .append(new Column(join.getReferencedTableName(), refCols[i]).toSQL());
            }
        }
        if (criteria != null) {
            sql.append(" WHERE ").append(criteria.toSQL(params));
        }
        if (groupByClause != null) {
            sql.append(" GROUP BY ").append(groupByClause.toSQL());
        }
        if (!sortColumns.isEmpty()) {
            sql.append(" ORDER BY ").append(sortColumns.stream().map(SortColumn::toSQL).collect(Collectors.joining(", ")));
        }
        return sql.toString();
    }

    @Override
    public String toString() {
        List<Object> params = new ArrayList<>();
        String sql = toSQL(params);
        return params.isEmpty() ? sql : sql + " " + params;
    }
}

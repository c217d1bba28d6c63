/* Stand-in for the host's UpdateQueryImpl. */
package com.adventnet.ds.query;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class UpdateQueryImpl implements UpdateQuery, Serializable {

    private static final long serialVersionUID = 1L;

    private final String tableName;
    private final Map<Column, Object> updateColumns = new LinkedHashMap<>();
    private Criteria criteria;

    public UpdateQueryImpl(String tableName) {
        this.tableName = tableName;
    }

    @Override
    public String getTableName() {
        return tableName;
    }

    @Override
    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    @Override
    public Criteria getCriteria() {
        return criteria;
    }

    @Override
    public void setUpdateColumn(String columnName, Object value) {
        updateColumns.put(new Column(tableName, columnName), value);
    }

    @Override
    public Map<Column, Object> getUpdateColumns() {
        return updateColumns;
    }

    @Override
    public String toString() {
        return "UPDATE " + tableName + " SET " + updateColumns + " WHERE " + criteria;
    }
}

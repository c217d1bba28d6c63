/* Stand-in for the host's DeleteQueryImpl. */
package com.adventnet.ds.query;

public class DeleteQueryImpl implements DeleteQuery {

    private final String tableName;
    private Criteria criteria;

    public DeleteQueryImpl(String tableName) {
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
    public String toString() {
        return "DELETE FROM " + tableName + " WHERE " + criteria;
    }
}

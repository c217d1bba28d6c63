/* Stand-in for the host's DeleteQuery: deletes the rows of one table that match a criteria. */
package com.adventnet.ds.query;

public interface DeleteQuery {

    String getTableName();

    void setCriteria(Criteria criteria);

    Criteria getCriteria();
}

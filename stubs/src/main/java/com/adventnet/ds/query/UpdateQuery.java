/* Stand-in for the host's UpdateQuery: new values for some columns of the rows of one table that match a criteria. */
package com.adventnet.ds.query;

import java.util.Map;

public interface UpdateQuery {

    String getTableName();

    void setCriteria(Criteria criteria);

    Criteria getCriteria();

    /** A null value sets the column to NULL. */
    void setUpdateColumn(String columnName, Object value);

    Map<Column, Object> getUpdateColumns();
}

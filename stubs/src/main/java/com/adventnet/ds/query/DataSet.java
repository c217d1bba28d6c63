/* Stand-in for the host's DataSet: a cursor over the result of a select query, read by column name or alias. */
package com.adventnet.ds.query;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DataSet implements AutoCloseable {

    private final PreparedStatement statement;
    private final ResultSet resultSet;

    /** Takes over the statement and its result; closing the data set closes both, not the connection. */
    public DataSet(PreparedStatement statement, ResultSet resultSet) {
        this.statement = statement;
        this.resultSet = resultSet;
    }

    public boolean next() throws SQLException {
        return resultSet.next();
    }

    public int getInt(String columnNameOrAlias) throws SQLException {
        return resultSet.getInt(columnNameOrAlias);
    }

    @Override
    public void close() throws SQLException {
        try {
            resultSet.close();
        } finally {
            statement.close();
        }
    }
}

/* Stand-in for the host's ConnectionPool: prepares statements on fresh connections to the H2 database. */
package com.adventnet.management.transaction;

import com.adventnet.db.api.RelationalAPI;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class ConnectionPool {

    private static final ConnectionPool INSTANCE = new ConnectionPool();

    public static ConnectionPool getInstance() {
        return INSTANCE;
    }

    /** A statement on a connection of its own; closing the statement closes that connection too. */
    public PreparedStatement getPreparedStatement(String sql) throws SQLException {
        Connection con = RelationalAPI.getInstance().getConnection();
        PreparedStatement ps;
        try {
            ps = con.prepareStatement(sql);
        } catch (SQLException e) {
            con.close();
            throw e;
        }
        return (PreparedStatement) Proxy.newProxyInstance(PreparedStatement.class.getClassLoader(), new Class<?>[] {PreparedStatement.class},
                (proxy, method, args) -> {
                    try {
                        return method.invoke(ps, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    } finally {
                        if ("close".equals(method.getName()) && method.getParameterCount() == 0) {
                            con.close();
                        }
                    }
                });
    }
}

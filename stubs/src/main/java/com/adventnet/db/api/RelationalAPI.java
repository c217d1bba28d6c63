/* Stand-in for the host's relational API: hands out JDBC connections to an embedded H2 database and runs select queries on them. */
package com.adventnet.db.api;

import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

public class RelationalAPI {

    private static final RelationalAPI INSTANCE = new RelationalAPI();
    private final DBAdapter dbAdapter = new DBAdapter();
    private volatile boolean schemaLoaded = false;

    public static RelationalAPI getInstance() {
        return INSTANCE;
    }

    /**
     * The database named by the system property conf.db.url (in memory by default). The first call
     * creates the module's tables and then the host's.
     */
    public Connection getConnection() throws SQLException {
        Connection con = DriverManager.getConnection(System.getProperty("conf.db.url", "jdbc:h2:mem:conf;DB_CLOSE_DELAY=-1"), "sa", "");
        if (!schemaLoaded) {
            synchronized (this) {
                if (!schemaLoaded) {
                    runScript(con, "conf-schema.sql");
                    runScript(con, "host-schema.sql");
                    schemaLoaded = true;
                }
            }
        }
        return con;
    }

    public DBAdapter getDBAdapter() {
        return dbAdapter;
    }

    /** Runs the query on the given connection; closing the data set leaves the connection open. */
    public DataSet executeQuery(SelectQuery query, Connection con) throws SQLException {
        List<Object> params = new ArrayList<>();
        PreparedStatement ps = con.prepareStatement(query.toSQL(params));
        try {
            for (int i = 0; i < params.size(); i++) {
                ps.setObject(i + 1, params.get(i));
            }
            ResultSet rs = ps.executeQuery();
            return new DataSet(ps, rs);
        } catch (SQLException e) {
            ps.close();
            throw e;
        }
    }

    /**
     * The first row of the query, its parameters set in order, as upper-case column label to value in
     * column order; null when there is no row. A failing query raises IllegalStateException.
     */
    public Map<String, Object> getFirstRow(String sql, Object... params) {
        try (Connection con = getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return null;
                }
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.put(rs.getMetaData().getColumnLabel(i).toUpperCase(Locale.ROOT), rs.getObject(i));
                }
                return row;
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Query failed: " + sql + ": " + e.getMessage(), e);
        }
    }

    private void runScript(Connection con, String resource) throws SQLException {
        try (InputStream in = RelationalAPI.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null) {
                throw new SQLException("Schema resource not found: " + resource);
            }
            String sql = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)).lines()
                    .filter(l -> !l.trim().startsWith("--")).collect(Collectors.joining("\n"));
            try (Statement st = con.createStatement()) {
                for (String stmt : sql.split(";")) {
                    if (!stmt.trim().isEmpty()) {
                        st.execute(stmt);
                    }
                }
            }
        } catch (java.io.IOException e) {
            throw new SQLException(e);
        }
    }

    /** Database-specific checks. */
    public static class DBAdapter {

        /** Whether the table exists, matching its name regardless of letter case; a null schema means the current one. */
        public boolean isTablePresentInDB(Connection con, String schema, String tableName) throws SQLException {
            try (PreparedStatement ps = con.prepareStatement("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES"
                    + " WHERE UPPER(TABLE_SCHEMA) = UPPER(COALESCE(?, CURRENT_SCHEMA)) AND UPPER(TABLE_NAME) = UPPER(?)")) {
                ps.setString(1, schema);
                ps.setString(2, tableName);
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next() && rs.getInt(1) > 0;
                }
            }
        }
    }
}

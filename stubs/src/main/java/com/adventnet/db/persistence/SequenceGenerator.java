/*
 * Stand-in for the host's SequenceGenerator: hands out increasing values for a "Table.COLUMN" key, always above
 * the largest value the column holds.
 */
package com.adventnet.db.persistence;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;

public class SequenceGenerator {

    private final String name;
    private final String dataType;
    private long lastValue = 0;

    public SequenceGenerator(String name, String dataType) {
        this.name = name;
        this.dataType = dataType;
    }

    /** A Long (an Integer for an "INTEGER" generator) one above both the last value given and the column's maximum. */
    public synchronized Object nextValue() {
        lastValue = Math.max(lastValue, maxInColumn()) + 1;
        return "INTEGER".equalsIgnoreCase(dataType) ? (Object) Integer.valueOf((int) lastValue) : (Object) Long.valueOf(lastValue);
    }

    private long maxInColumn() {
        int dot = name.indexOf('.');
        if (dot < 0) {
            return 0;
        }
        String table = name.substring(0, dot).toUpperCase(Locale.ROOT);
        String column = name.substring(dot + 1).toUpperCase(Locale.ROOT);
        try (Connection con = RelationalAPI.getInstance().getConnection();
             Statement st = con.createStatement();
             ResultSet rs = st.executeQuery("SELECT MAX(\"" + column + "\") FROM \"" + table + "\"")) {
            return rs.next() ? rs.getLong(1) : 0;
        } catch (SQLException e) {
            throw new IllegalStateException("Could not read the largest " + name + ": " + e.getMessage(), e);
        }
    }
}

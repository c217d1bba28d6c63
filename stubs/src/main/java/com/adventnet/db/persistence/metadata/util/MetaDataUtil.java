/* Stand-in for the host's MetaDataUtil: reads table definitions from the H2 database's INFORMATION_SCHEMA. */
package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueValueGeneration;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class MetaDataUtil {

    /** H2's length for a VARCHAR declared without one. */
    private static final long UNLIMITED_VARCHAR_LENGTH = 1_000_000_000L;

    /**
     * The definition of the named table as it stands in the database (the name matches regardless of
     * letter case), or null when there is no such table. Columns filled from UID_SEQ carry a
     * UniqueValueGeneration named "Table.COLUMN".
     */
    public static TableDefinition getTableDefinitionByName(String tableName) throws MetaDataException {
        try (Connection con = RelationalAPI.getInstance().getConnection()) {
            TableDefinition td = new TableDefinition();
            td.setTableName(tableName);
            String storedName = null;
            try (PreparedStatement ps = con.prepareStatement("SELECT TABLE_NAME, COLUMN_NAME, DATA_TYPE, CHARACTER_MAXIMUM_LENGTH, NUMERIC_PRECISION,"
                    + " IS_NULLABLE, COLUMN_DEFAULT FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = CURRENT_SCHEMA AND UPPER(TABLE_NAME) = UPPER(?)"
                    + " ORDER BY ORDINAL_POSITION")) {
                ps.setString(1, tableName);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        storedName = rs.getString("TABLE_NAME");
                        td.addColumnDefinition(toColumnDefinition(tableName, rs));
                    }
                }
            }
            if (storedName == null) {
                return null;
            }
            try (PreparedStatement ps = con.prepareStatement("SELECT tc.CONSTRAINT_NAME, k.COLUMN_NAME FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS tc"
                    + " JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE k ON k.CONSTRAINT_SCHEMA = tc.CONSTRAINT_SCHEMA AND k.CONSTRAINT_NAME = tc.CONSTRAINT_NAME"
                    + " WHERE tc.CONSTRAINT_TYPE = 'PRIMARY KEY' AND tc.TABLE_SCHEMA = CURRENT_SCHEMA AND tc.TABLE_NAME = ? ORDER BY k.ORDINAL_POSITION")) {
                ps.setString(1, storedName);
                try (ResultSet rs = ps.executeQuery()) {
                    PrimaryKeyDefinition pk = null;
                    while (rs.next()) {
                        if (pk == null) {
                            pk = new PrimaryKeyDefinition();
                            pk.setTableName(tableName);
                            pk.setName(rs.getString(1));
                        }
                        pk.addColumnName(rs.getString(2));
                    }
                    td.setPrimaryKey(pk);
                }
            }
            return td;
        } catch (SQLException e) {
            throw new MetaDataException("Could not read the definition of table " + tableName + ": " + e.getMessage(), e);
        }
    }

    private static ColumnDefinition toColumnDefinition(String tableName, ResultSet rs) throws SQLException {
        ColumnDefinition cd = new ColumnDefinition();
        cd.setColumnName(rs.getString("COLUMN_NAME"));
        String type = rs.getString("DATA_TYPE");
        long charLength = rs.getLong("CHARACTER_MAXIMUM_LENGTH");
        boolean hasCharLength = !rs.wasNull();
        if ("CHARACTER VARYING".equals(type) || "CHARACTER".equals(type)) {
            cd.setDataType("CHAR");
            cd.setMaxLength(charLength >= UNLIMITED_VARCHAR_LENGTH ? -1 : (int) charLength);
        } else if ("NUMERIC".equals(type)) {
            cd.setDataType("DECIMAL");
            cd.setMaxLength(rs.getInt("NUMERIC_PRECISION"));
        } else {
            cd.setDataType(type);
            if (hasCharLength) {
                cd.setMaxLength(charLength >= Integer.MAX_VALUE ? -1 : (int) charLength);
            }
        }
        cd.setNullable("YES".equals(rs.getString("IS_NULLABLE")));
        String columnDefault = rs.getString("COLUMN_DEFAULT");
        if (columnDefault != null && columnDefault.toUpperCase().contains("UID_SEQ")) {
            cd.setUniqueValueGeneration(new UniqueValueGeneration(tableName + "." + cd.getColumnName()));
        }
        return cd;
    }
}

/*
 * Stand-in for the host's CategoryHandler: device categories (CategoryDefinition, ParentCategory) and
 * the extra-field (DF) table each category uses (ConfCategory, DTTableDetails, CategoryColumnMapping).
 */
package com.adventnet.me.opmanager.server.category;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.adventnet.db.api.RelationalAPI;

public class CategoryHandler {

    private static final CategoryHandler INSTANCE = new CategoryHandler();

    /** DF table of a category as last set with setDFTable: CONF_CATEGORY_ID, TABLE_ID, TABLE_NAME. */
    private static class DFTable {
        final long confCategoryId;
        final long tableId;
        final String tableName;

        DFTable(long confCategoryId, long tableId, String tableName) {
            this.confCategoryId = confCategoryId;
            this.tableId = tableId;
            this.tableName = tableName;
        }
    }

    private final Map<String, DFTable> dfTables = new ConcurrentHashMap<>();

    /** Column ids added with setDFColIDs whose mapping rows may not be written yet. */
    private final Map<String, List<Long>> addedColIds = new ConcurrentHashMap<>();

    public static CategoryHandler getInstance() {
        return INSTANCE;
    }

    /** CategoryDefinition.CATEGORYID of the category; -1 for an unknown category. */
    public long getCategoryID(String categoryName) {
        Object id = value("SELECT CATEGORYID FROM CategoryDefinition WHERE CATEGORYNAME = ?", categoryName);
        return id == null ? -1L : ((Number) id).longValue();
    }

    /** The parent category's name; null for a category without a parent. */
    public String getParentCategory(String categoryName) {
        return (String) value("SELECT p.PARENTNAME FROM ParentCategory p JOIN CategoryDefinition c ON c.CATEGORYID = p.CATEGORYID "
                + "WHERE c.CATEGORYNAME = ?", categoryName);
    }

    /** The monitoring policy devices of the category get; null when none is set. */
    public String getPolicyName(String categoryName) {
        return (String) value("SELECT POLICYNAME FROM CategoryDefinition WHERE CATEGORYNAME = ?", categoryName);
    }

    /** ConfCategory.CONF_CATEGORY_ID of the category; null when it has no ConfCategory row. */
    public Long getConfCategoryID(String categoryName) {
        DFTable df = dfTables.get(categoryName);
        if (df != null) {
            return df.confCategoryId;
        }
        Object id = value("SELECT CONF_CATEGORY_ID FROM ConfCategory WHERE CATEGORYNAME = ?", categoryName);
        return id == null ? null : ((Number) id).longValue();
    }

    /** The category name of a ConfCategory row, by CONF_CATEGORY_ID; null when there is none. */
    public String getCategoryName(long confCategoryId) {
        for (Map.Entry<String, DFTable> e : dfTables.entrySet()) {
            if (e.getValue().confCategoryId == confCategoryId) {
                return e.getKey();
            }
        }
        return (String) value("SELECT CATEGORYNAME FROM ConfCategory WHERE CONF_CATEGORY_ID = ?", confCategoryId);
    }

    /** The TABLE_ID of the category's DF table; null when none is assigned. */
    public Long getDFTableID(String categoryName) {
        DFTable df = dfTables.get(categoryName);
        if (df != null) {
            return df.tableId;
        }
        Object id = value("SELECT TABLE_ID FROM ConfCategory WHERE CATEGORYNAME = ?", categoryName);
        return id == null ? null : ((Number) id).longValue();
    }

    /** The name of the category's DF table; null when none is assigned. */
    public String getDFTableName(String categoryName) {
        DFTable df = dfTables.get(categoryName);
        if (df != null) {
            return df.tableName;
        }
        return (String) value("SELECT t.TABLE_NAME FROM ConfCategory c JOIN DTTableDetails t ON t.TABLE_ID = c.TABLE_ID "
                + "WHERE c.CATEGORYNAME = ?", categoryName);
    }

    /** Records the DF table assigned to the category; the getters return these values from now on. */
    public void setDFTable(String categoryName, long confCategoryId, long tableId, String tableName) {
        dfTables.put(categoryName, new DFTable(confCategoryId, tableId, tableName));
    }

    /** Ids of the DF columns mapped to the category (CategoryColumnMapping plus those added with setDFColIDs). */
    public List<Long> getDFColIDs(String categoryName) {
        List<Long> ids = new ArrayList<>();
        Long confCategoryId = getConfCategoryID(categoryName);
        if (confCategoryId != null) {
            try (Connection con = RelationalAPI.getInstance().getConnection();
                    PreparedStatement ps = con.prepareStatement("SELECT COLUMN_ID FROM CategoryColumnMapping WHERE CONF_CATEGORY_ID = ?")) {
                ps.setLong(1, confCategoryId);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        ids.add(rs.getLong(1));
                    }
                }
            } catch (SQLException e) {
                throw new IllegalStateException("Could not read the DF columns of category " + categoryName, e);
            }
        }
        for (Long id : addedColIds.getOrDefault(categoryName, List.of())) {
            if (!ids.contains(id)) {
                ids.add(id);
            }
        }
        return ids;
    }

    /** Adds a DF column id to the category's columns. */
    public void setDFColIDs(String categoryName, long columnId) {
        addedColIds.computeIfAbsent(categoryName, k -> new CopyOnWriteArrayList<>()).add(columnId);
    }

    /** The first column of the query's first row; null when there is none. */
    private Object value(String sql, Object param) {
        Map<String, Object> row = param == null ? null : RelationalAPI.getInstance().getFirstRow(sql, param);
        return row == null ? null : row.values().iterator().next();
    }
}

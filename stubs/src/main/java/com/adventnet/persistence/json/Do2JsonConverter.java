/*
 * Stand-in for the host's Do2JsonConverter: writes a DataObject as JSON, one array of row objects per table
 * under the lower-case table name, with lower-case column names. The rows of a table that carries another
 * table's primary key columns are nested in the matching row of that table, as in
 * {"dttabledetails":[{"table_id":1,"table_name":"T","dtcolumndetails":[{"column_id":5,...}]}]}.
 */
package com.adventnet.persistence.json;

import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Do2JsonConverter {

    public static String getJsonString(DataObject dataObject) throws DataAccessException {
        List<String> tables = dataObject.getTableNames();
        Map<String, List<String>> primaryKeys = new LinkedHashMap<>();
        for (String table : tables) {
            primaryKeys.put(table, primaryKey(table));
        }
        // parent of each table: the first earlier table whose primary key columns all hold values in its first row
        Map<String, String> parentOf = new LinkedHashMap<>();
        for (int i = 0; i < tables.size(); i++) {
            Row first = dataObject.getFirstRow(tables.get(i));
            for (int j = 0; j < i; j++) {
                List<String> pk = primaryKeys.get(tables.get(j));
                if (!pk.isEmpty() && pk.stream().allMatch(c -> first.get(c) != null)) {
                    parentOf.put(tables.get(i), tables.get(j));
                    break;
                }
            }
        }
        JsonObject root = new JsonObject();
        List<Row> nested = new ArrayList<>();
        for (String table : tables) {
            if (!parentOf.containsKey(table)) {
                root.add(table.toLowerCase(Locale.ROOT), rowsToJson(dataObject, table, allRows(dataObject, table), parentOf, primaryKeys, nested));
            }
        }
        for (String table : tables) {
            if (parentOf.containsKey(table)) {
                List<Row> orphans = allRows(dataObject, table);
                orphans.removeIf(r -> nested.stream().anyMatch(n -> n == r));
                if (!orphans.isEmpty()) {
                    root.add(table.toLowerCase(Locale.ROOT), rowsToJson(dataObject, table, orphans, parentOf, primaryKeys, nested));
                }
            }
        }
        return root.toString();
    }

    private static JsonArray rowsToJson(DataObject dataObject, String table, List<Row> rows, Map<String, String> parentOf,
            Map<String, List<String>> primaryKeys, List<Row> nested) {
        JsonArray array = new JsonArray();
        for (Row row : rows) {
            JsonObject obj = new JsonObject();
            for (String column : row.getColumns()) {
                Object value = row.get(column);
                String key = column.toLowerCase(Locale.ROOT);
                if (value instanceof Number) {
                    obj.addProperty(key, (Number) value);
                } else if (value instanceof Boolean) {
                    obj.addProperty(key, (Boolean) value);
                } else if (value != null) {
                    obj.addProperty(key, value.toString());
                }
            }
            for (Map.Entry<String, String> e : parentOf.entrySet()) {
                if (!e.getValue().equals(table)) {
                    continue;
                }
                List<Row> children = new ArrayList<>();
                for (Row child : allRows(dataObject, e.getKey())) {
                    if (primaryKeys.get(table).stream().allMatch(c -> Criteria.valuesEqual(row.get(c), child.get(c)))) {
                        children.add(child);
                    }
                }
                nested.addAll(children);
                obj.add(e.getKey().toLowerCase(Locale.ROOT), rowsToJson(dataObject, e.getKey(), children, parentOf, primaryKeys, nested));
            }
            array.add(obj);
        }
        return array;
    }

    private static List<Row> allRows(DataObject dataObject, String table) {
        List<Row> list = new ArrayList<>();
        Iterator<Row> it = dataObject.getRows(table);
        it.forEachRemaining(list::add);
        return list;
    }

    private static List<String> primaryKey(String table) throws DataAccessException {
        try {
            TableDefinition td = MetaDataUtil.getTableDefinitionByName(table);
            return td == null || td.getPrimaryKey() == null ? Collections.emptyList() : td.getPrimaryKey().getColumnList();
        } catch (MetaDataException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
    }
}

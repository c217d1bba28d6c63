/* Stand-in for the host's WritableDataObject, the DataObject that DataAccess reads into and writes from. */
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class WritableDataObject implements DataObject, Serializable {

    private static final long serialVersionUID = 1L;

    /** Rows by upper-case table name, tables in the order they first got a row. */
    private final Map<String, List<Row>> rows = new LinkedHashMap<>();
    private final Set<Row> added = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Set<Row> updated = Collections.newSetFromMap(new IdentityHashMap<>());
    private final List<Row> deleted = new ArrayList<>();
    /** The joins of the query the rows were read with. */
    private final List<Join> joins = new ArrayList<>();
    /** For each row read by a query, the rows of the other tables in the same result rows. */
    private final Map<Row, Set<Row>> readTogether = new IdentityHashMap<>();

    @Override
    public boolean isEmpty() {
        return rows.values().stream().allMatch(List::isEmpty);
    }

    @Override
    public List<String> getTableNames() {
        List<String> names = new ArrayList<>();
        for (List<Row> list : rows.values()) {
            if (!list.isEmpty()) {
                names.add(list.get(0).getTableName());
            }
        }
        return names;
    }

    @Override
    public int size(String tableName) {
        return tableRows(tableName).size();
    }

    @Override
    public Iterator<Row> getRows(String tableName) {
        return new ArrayList<>(tableRows(tableName)).iterator();
    }

    @Override
    public Iterator<Row> getRows(String tableName, Criteria criteria) {
        List<Row> matching = new ArrayList<>();
        for (Row row : tableRows(tableName)) {
            if (criteria == null || criteria.matches(row::get)) {
                matching.add(row);
            }
        }
        return matching.iterator();
    }

    @Override
    public Row getRow(String tableName) {
        return getFirstRow(tableName);
    }

    @Override
    public Row getRow(String tableName, Criteria criteria) {
        Iterator<Row> it = getRows(tableName, criteria);
        return it.hasNext() ? it.next() : null;
    }

    @Override
    public Row getRow(String tableName, Row joinedRow) {
        for (Join join : joins) {
            String[] ownCols;
            String[] otherCols;
            if (join.getBaseTableName().equalsIgnoreCase(tableName) && join.getReferencedTableName().equalsIgnoreCase(joinedRow.getTableName())) {
                ownCols = join.getBaseTableColumns();
                otherCols = join.getReferencedTableColumns();
            } else if (join.getReferencedTableName().equalsIgnoreCase(tableName) && join.getBaseTableName().equalsIgnoreCase(joinedRow.getTableName())) {
                ownCols = join.getReferencedTableColumns();
                otherCols = join.getBaseTableColumns();
            } else {
                continue;
            }
            for (Row candidate : tableRows(tableName)) {
                boolean match = true;
                for (int i = 0; i < ownCols.length && match; i++) {
                    Object value = joinedRow.get(otherCols[i]);
                    match = value != null && Criteria.valuesEqual(value, candidate.get(ownCols[i]));
                }
                if (match) {
                    return candidate;
                }
            }
            return null;
        }
        for (Row partner : readTogether.getOrDefault(joinedRow, Collections.emptySet())) {
            if (partner.getTableName().equalsIgnoreCase(tableName) && tableRows(tableName).contains(partner)) {
                return partner;
            }
        }
        return null;
    }

    @Override
    public Row getFirstRow(String tableName) {
        List<Row> list = tableRows(tableName);
        return list.isEmpty() ? null : list.get(0);
    }

    @Override
    public Object getFirstValue(String tableName, String columnName) {
        Row row = getFirstRow(tableName);
        return row == null ? null : row.get(columnName);
    }

    @Override
    public void addRow(Row row) {
        hold(row);
        added.add(row);
    }

    @Override
    public void updateRow(Row row) {
        updateBlindly(row);
    }

    @Override
    public void updateBlindly(Row row) {
        if (!holds(row)) {
            hold(row);
        }
        if (!added.contains(row)) {
            updated.add(row);
        }
    }

    /** Rows already held with the same values and no pending change are not added twice. */
    @Override
    public void append(DataObject other) {
        WritableDataObject source = (WritableDataObject) other;
        for (Row row : source.allRows()) {
            if (holds(row)) {
                continue;
            }
            boolean unchanged = !source.added.contains(row) && !source.updated.contains(row);
            if (unchanged && tableRows(row.getTableName()).stream()
                    .anyMatch(r -> !added.contains(r) && !updated.contains(r) && sameValues(r.getValues(), row.getValues()))) {
                continue;
            }
            hold(row);
            if (source.added.contains(row)) {
                added.add(row);
            } else if (source.updated.contains(row)) {
                updated.add(row);
            }
        }
        deleted.addAll(source.deleted);
        joins.addAll(source.joins);
        source.readTogether.forEach((row, partners) -> readTogether.computeIfAbsent(row, r -> new LinkedHashSet<>()).addAll(partners));
    }

    @Override
    public DataObject diff(DataObject other) throws DataAccessException {
        WritableDataObject target = (WritableDataObject) other;
        WritableDataObject changes = new WritableDataObject();
        Set<String> tables = new LinkedHashSet<>(rows.keySet());
        tables.addAll(target.rows.keySet());
        for (String table : tables) {
            List<String> keyColumns = primaryKeyColumns(firstTableName(table, target));
            Map<String, Row> mine = new LinkedHashMap<>();
            for (Row row : rows.getOrDefault(table, Collections.emptyList())) {
                mine.put(rowKey(row, keyColumns), row);
            }
            for (Row theirs : target.rows.getOrDefault(table, Collections.emptyList())) {
                Row own = mine.remove(rowKey(theirs, keyColumns));
                Row change = theirs.copy();
                if (own == null) {
                    change.setStoredValues(null);
                    changes.addRow(change);
                } else if (!sameValues(own.getValues(), theirs.getValues())) {
                    change.setStoredValues(own.getValues());
                    changes.updateBlindly(change);
                }
            }
            for (Row own : mine.values()) {
                changes.deleted.add(own.copy());
            }
        }
        return changes;
    }

    @Override
    public Object clone() {
        WritableDataObject copy = new WritableDataObject();
        Map<Row, Row> copies = new IdentityHashMap<>();
        for (Row row : allRows()) {
            Row rowCopy = row.copy();
            copies.put(row, rowCopy);
            copy.hold(rowCopy);
            if (added.contains(row)) {
                copy.added.add(rowCopy);
            } else if (updated.contains(row)) {
                copy.updated.add(rowCopy);
            }
        }
        for (Row row : deleted) {
            copy.deleted.add(row.copy());
        }
        copy.joins.addAll(joins);
        readTogether.forEach((row, partners) -> {
            if (copies.containsKey(row)) {
                Set<Row> partnerCopies = new LinkedHashSet<>();
                partners.stream().filter(copies::containsKey).forEach(p -> partnerCopies.add(copies.get(p)));
                copy.readTogether.put(copies.get(row), partnerCopies);
            }
        });
        return copy;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("DataObject{");
        for (List<Row> list : rows.values()) {
            for (Row row : list) {
                sb.append(added.contains(row) ? "\n  +" : updated.contains(row) ? "\n  *" : "\n   ").append(row);
            }
        }
        for (Row row : deleted) {
            sb.append("\n  -").append(row);
        }
        return sb.append(rows.isEmpty() && deleted.isEmpty() ? "}" : "\n}").toString();
    }

    // ---- used by DataAccess ----

    List<Row> allRows() {
        List<Row> all = new ArrayList<>();
        rows.values().forEach(all::addAll);
        return all;
    }

    List<Row> addedRows() {
        List<Row> list = allRows();
        list.removeIf(r -> !added.contains(r));
        return list;
    }

    List<Row> updatedRows() {
        List<Row> list = allRows();
        list.removeIf(r -> !updated.contains(r));
        return list;
    }

    List<Row> deletedRows() {
        return new ArrayList<>(deleted);
    }

    /** Adds a row as read from the database, with no pending change. */
    void addStoredRow(Row row) {
        hold(row);
    }

    void addJoins(List<Join> queryJoins) {
        joins.addAll(queryJoins);
    }

    void recordReadTogether(List<Row> resultRow) {
        for (Row row : resultRow) {
            Set<Row> partners = readTogether.computeIfAbsent(row, r -> new LinkedHashSet<>());
            for (Row other : resultRow) {
                if (other != row) {
                    partners.add(other);
                }
            }
        }
    }

    /** After a successful write: every held row now matches the database and nothing is pending. */
    void clearChanges() {
        allRows().forEach(Row::markStored);
        added.clear();
        updated.clear();
        deleted.clear();
    }

    // ---- internals ----

    private List<Row> tableRows(String tableName) {
        return rows.getOrDefault(tableName.toUpperCase(Locale.ROOT), Collections.emptyList());
    }

    private boolean holds(Row row) {
        return tableRows(row.getTableName()).stream().anyMatch(r -> r == row);
    }

    private void hold(Row row) {
        rows.computeIfAbsent(row.getTableName().toUpperCase(Locale.ROOT), t -> new ArrayList<>()).add(row);
    }

    private String firstTableName(String upperName, WritableDataObject other) {
        List<Row> list = rows.getOrDefault(upperName, other.rows.get(upperName));
        return list != null && !list.isEmpty() ? list.get(0).getTableName() : upperName;
    }

    private static List<String> primaryKeyColumns(String tableName) throws DataAccessException {
        try {
            TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
            return td == null || td.getPrimaryKey() == null ? Collections.emptyList() : td.getPrimaryKey().getColumnList();
        } catch (MetaDataException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
    }

    /** The primary key values of the row, or all its values when the table has no primary key. */
    private static String rowKey(Row row, List<String> keyColumns) {
        StringBuilder key = new StringBuilder();
        if (keyColumns.isEmpty()) {
            new TreeMap<>(row.getValues()).forEach((col, value) -> key.append(col).append('=').append(normalize(value)).append('\u0000'));
        } else {
            for (String col : keyColumns) {
                key.append(normalize(row.get(col))).append('\u0000');
            }
        }
        return key.toString();
    }

    private static String normalize(Object value) {
        if (value instanceof Number) {
            return new BigDecimal(value.toString()).stripTrailingZeros().toPlainString();
        }
        return value == null ? "\u0001" : value.toString();
    }

    /** Whether every column of b holds the same value in a. */
    private static boolean sameValues(Map<String, Object> a, Map<String, Object> b) {
        for (Map.Entry<String, Object> e : b.entrySet()) {
            if (!Criteria.valuesEqual(a.get(e.getKey()), e.getValue())) {
                return false;
            }
        }
        return true;
    }
}

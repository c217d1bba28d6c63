/*
 * Stand-in for the host's Criteria: a condition on one column (EQUAL 0, NOT_EQUAL 1, IN 8, NOT_IN 9), or an
 * AND/OR of two criteria. It renders itself as SQL with JDBC parameters and can also be checked against
 * values held in memory.
 */
package com.adventnet.ds.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

public class Criteria implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Column column;
    private final Object value;
    private final int comparator;
    private final Criteria leftCriteria;
    private final Criteria rightCriteria;
    private final boolean isAnd;

    /** A null value with EQUAL means IS NULL, with NOT_EQUAL IS NOT NULL. IN and NOT_IN take arrays or collections. */
    public Criteria(Column column, Object value, int comparator) {
        if (comparator != QueryConstants.EQUAL && comparator != QueryConstants.NOT_EQUAL
                && comparator != QueryConstants.IN && comparator != QueryConstants.NOT_IN) {
            throw new IllegalArgumentException("Unsupported comparator: " + comparator);
        }
        this.column = column;
        this.value = value;
        this.comparator = comparator;
        this.leftCriteria = null;
        this.rightCriteria = null;
        this.isAnd = false;
    }

    private Criteria(Criteria left, Criteria right, boolean isAnd) {
        this.column = null;
        this.value = null;
        this.comparator = -1;
        this.leftCriteria = left;
        this.rightCriteria = right;
        this.isAnd = isAnd;
    }

    public Criteria and(Criteria other) {
        return new Criteria(this, other, true);
    }

    public Criteria or(Criteria other) {
        return new Criteria(this, other, false);
    }

    /** The left side of an AND/OR; null for a single condition. */
    public Criteria getLeftCriteria() {
        return leftCriteria;
    }

    public Criteria getRightCriteria() {
        return rightCriteria;
    }

    public Object getValue() {
        return value;
    }

    /** The column of a single condition, or the first column of a compound one. */
    public Column getColumn() {
        return column != null ? column : leftCriteria.getColumn();
    }

    /** The condition as SQL; the values are appended to params in placeholder order. */
    public String toSQL(List<Object> params) {
        if (column == null) {
            return "(" + leftCriteria.toSQL(params) + (isAnd ? " AND " : " OR ") + rightCriteria.toSQL(params) + ")";
        }
        String col = column.toSQL();
        switch (comparator) {
            case QueryConstants.EQUAL:
                if (value == null) {
                    return col + " IS NULL";
                }
                params.add(value);
                return col + " = ?";
            case QueryConstants.NOT_EQUAL:
                if (value == null) {
                    return col + " IS NOT NULL";
                }
                params.add(value);
                return col + " <> ?";
            default:
                List<Object> values = valueList();
                if (values.isEmpty()) {
                    return comparator == QueryConstants.IN ? "1 = 0" : "1 = 1";
                }
                params.addAll(values);
                String marks = String.join(", ", Collections.nCopies(values.size(), "?"));
                return col + (comparator == QueryConstants.IN ? " IN (" : " NOT IN (") + marks + ")";
        }
    }

    /** Checks the condition against column values looked up by column name, the way the database would. */
    public boolean matches(Function<String, Object> columnValues) {
        if (column == null) {
            return isAnd ? leftCriteria.matches(columnValues) && rightCriteria.matches(columnValues)
                    : leftCriteria.matches(columnValues) || rightCriteria.matches(columnValues);
        }
        Object actual = columnValues.apply(column.getColumnName());
        switch (comparator) {
            case QueryConstants.EQUAL:
                return value == null ? actual == null : actual != null && valuesEqual(actual, value);
            case QueryConstants.NOT_EQUAL:
                return value == null ? actual != null : actual != null && !valuesEqual(actual, value);
            default:
                boolean found = false;
                for (Object v : valueList()) {
                    if (actual != null && v != null && valuesEqual(actual, v)) {
                        found = true;
                        break;
                    }
                }
                return comparator == QueryConstants.IN ? found : actual != null && !found;
        }
    }

    /** Numbers compare by value whatever their class; values of different kinds compare as text. */
    public static boolean valuesEqual(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
        }
        if (a.getClass() == b.getClass()) {
            return a.equals(b);
        }
        return String.valueOf(a).equals(String.valueOf(b));
    }

    private List<Object> valueList() {
        List<Object> values = new ArrayList<>();
        if (value instanceof Collection) {
            values.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                values.add(Array.get(value, i));
            }
        } else {
            values.add(value);
        }
        return values;
    }

    @Override
    public String toString() {
        if (column == null) {
            return "(" + leftCriteria + (isAnd ? " AND " : " OR ") + rightCriteria + ")";
        }
        String name = column.getTableName() + "." + column.getColumnName();
        switch (comparator) {
            case QueryConstants.EQUAL:
                return name + (value == null ? " IS NULL" : " = " + value);
            case QueryConstants.NOT_EQUAL:
                return name + (value == null ? " IS NOT NULL" : " != " + value);
            default:
                String list = valueList().stream().map(String::valueOf).collect(Collectors.joining(", "));
                return name + (comparator == QueryConstants.IN ? " IN (" : " NOT IN (") + list + ")";
        }
    }
}

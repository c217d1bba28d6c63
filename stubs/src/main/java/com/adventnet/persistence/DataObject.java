/*
 * Stand-in for the host's DataObject: rows of one or more tables held in memory, with a record of the rows
 * added, changed and deleted since they were read or last written, which DataAccess.update applies.
 */
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.util.Iterator;
import java.util.List;

public interface DataObject {

    /** True when the object holds no rows. */
    boolean isEmpty();

    /** The tables that have rows, in the order they got their first row. */
    List<String> getTableNames();

    /** The number of rows of the table (0 when there are none). */
    int size(String tableName);

    Iterator<Row> getRows(String tableName);

    /** The rows of the table that match the criteria, checked in memory. */
    Iterator<Row> getRows(String tableName, Criteria criteria);

    /** The first row of the table, or null. */
    Row getRow(String tableName);

    Row getRow(String tableName, Criteria criteria);

    /**
     * The row of the table joined to the given row: by the columns of a join between the two tables, or
     * otherwise the row read together with it in one result row. Null when there is none.
     */
    Row getRow(String tableName, Row joinedRow);

    Row getFirstRow(String tableName);

    /** The column's value in the first row of the table, or null when the table has no rows. */
    Object getFirstValue(String tableName, String columnName);

    /** Adds a row to be inserted. */
    void addRow(Row row);

    /** Records that a row of this object has changed. */
    void updateRow(Row row);

    /** Records a change to a row read elsewhere, adding the row here if it is not yet held. */
    void updateBlindly(Row row);

    /** Adds the rows of another object, with their pending changes. */
    void append(DataObject other);

    /**
     * The changes that turn this object into the other: rows only the other holds are added, rows whose
     * values differ are changed and rows only this one holds are deleted. Rows are paired by primary key.
     */
    DataObject diff(DataObject other) throws DataAccessException;

    /** A deep copy, including the pending changes. */
    Object clone();
}

/* Stand-in for the host's ForeignKeyDefinition: a slave table's columns that reference a master table. */
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class ForeignKeyDefinition {

    /** Constraint value for rows that are deleted along with their master row. */
    public static final int ON_DELETE_CASCADE = 1;

    private String name;
    private String masterTableName;
    private String slaveTableName;
    private int constraints;
    private final List<ForeignKeyColumnDefinition> foreignKeyColumns = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMasterTableName() {
        return masterTableName;
    }

    public void setMasterTableName(String masterTableName) {
        this.masterTableName = masterTableName;
    }

    public void setSlaveTableName(String slaveTableName) {
        this.slaveTableName = slaveTableName;
    }

    public int getConstraints() {
        return constraints;
    }

    public void setConstraints(int constraints) {
        this.constraints = constraints;
    }

    public void addForeignKeyColumns(ForeignKeyColumnDefinition foreignKeyColumn) {
        foreignKeyColumns.add(foreignKeyColumn);
    }

    public List<ForeignKeyColumnDefinition> getForeignKeyColumns() {
        return new ArrayList<>(foreignKeyColumns);
    }

    @Override
    public String toString() {
        return name + " " + slaveTableName + foreignKeyColumns + " -> " + masterTableName;
    }
}

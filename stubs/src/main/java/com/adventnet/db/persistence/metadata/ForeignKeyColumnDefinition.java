/* Stand-in for the host's ForeignKeyColumnDefinition: a local column and the master column it references. */
package com.adventnet.db.persistence.metadata;

public class ForeignKeyColumnDefinition {

    private ColumnDefinition localColumnDefinition;
    private ColumnDefinition referencedColumnDefinition;

    public ColumnDefinition getLocalColumnDefinition() {
        return localColumnDefinition;
    }

    public void setLocalColumnDefinition(ColumnDefinition localColumnDefinition) {
        this.localColumnDefinition = localColumnDefinition;
    }

    public ColumnDefinition getReferencedColumnDefinition() {
        return referencedColumnDefinition;
    }

    public void setReferencedColumnDefinition(ColumnDefinition referencedColumnDefinition) {
        this.referencedColumnDefinition = referencedColumnDefinition;
    }

    @Override
    public String toString() {
        return (localColumnDefinition != null ? localColumnDefinition.getColumnName() : null) + " -> "
                + (referencedColumnDefinition != null ? referencedColumnDefinition.getColumnName() : null);
    }
}

/* Stand-in for the host's UniqueValueGeneration: marks a column whose values the database generates. */
package com.adventnet.db.persistence.metadata;

public class UniqueValueGeneration {

    private final String generatorName;

    public UniqueValueGeneration(String generatorName) {
        this.generatorName = generatorName;
    }

    /** Named "Table.COLUMN" after the column it fills. */
    public String getGeneratorName() {
        return generatorName;
    }

    @Override
    public String toString() {
        return generatorName;
    }
}

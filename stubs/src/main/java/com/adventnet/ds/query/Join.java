/* Stand-in for the host's Join: joins a referenced table to a base table on pairs of columns. */
package com.adventnet.ds.query;

import java.io.Serializable;
import java.util.Arrays;

public class Join implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final int INNER_JOIN = 2;

    private final String baseTableName;
    private final String referencedTableName;
    private final String[] baseTableColumns;
    private final String[] referencedTableColumns;
    private final int joinType;

    /** joinType 2 is an inner join, 1 a left outer join. */
    public Join(String baseTableName, String referencedTableName, String[] baseTableColumns, String[] referencedTableColumns, int joinType) {
        this.baseTableName = baseTableName;
        this.referencedTableName = referencedTableName;
        this.baseTableColumns = baseTableColumns.clone();
        this.referencedTableColumns = referencedTableColumns.clone();
        this.joinType = joinType;
    }

    public String getBaseTableName() {
        return baseTableName;
    }

    public String getReferencedTableName() {
        return referencedTableName;
    }

    public String[] getBaseTableColumns() {
        return baseTableColumns.clone();
    }

    public String[] getReferencedTableColumns() {
        return referencedTableColumns.clone();
    }

    public int getJoinType() {
        return joinType;
    }

    @Override
    public String toString() {
        return (joinType == INNER_JOIN ? "INNER JOIN " : "LEFT JOIN ") + baseTableName + Arrays.toString(baseTableColumns)
                + " -> " + referencedTableName + Arrays.toString(referencedTableColumns);
    }
}

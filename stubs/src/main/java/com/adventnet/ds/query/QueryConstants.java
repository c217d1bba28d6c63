/* Stand-in for the host's query constants: the comparators a Criteria understands. */
package com.adventnet.ds.query;

public interface QueryConstants {

    int EQUAL = 0;
    int NOT_EQUAL = 1;
    int IN = 8;
    int NOT_IN = 9;
}

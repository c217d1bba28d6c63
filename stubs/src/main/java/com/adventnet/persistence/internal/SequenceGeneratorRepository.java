/* Stand-in for the host's SequenceGeneratorRepository: one SequenceGenerator per name for the life of the process. */
package com.adventnet.persistence.internal;

import com.adventnet.db.persistence.SequenceGenerator;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SequenceGeneratorRepository {

    private static final Map<String, SequenceGenerator> GENERATORS = new ConcurrentHashMap<>();

    /** The generator for "Table.COLUMN", created on first use; dataType is "BIGINT" or "INTEGER". */
    public static SequenceGenerator getOrCreate(String name, String dataType) {
        return GENERATORS.computeIfAbsent(name, n -> new SequenceGenerator(n, dataType));
    }
}

/* Stand-in for the host's store of collected values: keeps the last value per polled-data id and instance in memory. */
package com.adventnet.nms.poll;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class StoreData {

    /** poll id -> instance (null for a single value) -> last value. */
    private static final Map<Long, Map<String, Object>> VALUES = new HashMap<>();
    /** poll id -> time of the last stored value, in milliseconds. */
    private static final Map<Long, Long> TIMES = new HashMap<>();
    /** poll id -> the value stored last, whatever its instance. */
    private static final Map<Long, Object> LAST_VALUES = new HashMap<>();

    /** Stores every value of the batch, stamped with the batch time (or now when it has none). */
    public StoreData(CollectedInfo info) {
        long time = info.getTime() > 0 ? info.getTime() : System.currentTimeMillis();
        synchronized (StoreData.class) {
            for (Object[] entry : info.getValues()) {
                long pollId = ((PolledData) entry[0]).getId();
                VALUES.computeIfAbsent(pollId, k -> new LinkedHashMap<>()).put((String) entry[1], entry[2]);
                LAST_VALUES.put(pollId, entry[2]);
                TIMES.put(pollId, time);
            }
        }
    }

    /** Instance -> last value stored for the poll id (key null for a single value); empty when none. */
    public static synchronized Map<String, Object> getStoredValues(long pollId) {
        Map<String, Object> values = VALUES.get(pollId);
        return values == null ? new LinkedHashMap<>() : new LinkedHashMap<>(values);
    }

    /** The value stored last for the poll id, or null. */
    public static synchronized Object getLastStoredValue(long pollId) {
        return LAST_VALUES.get(pollId);
    }

    /** Time of the last store for the poll id, or null. */
    public static synchronized Long getLastStoredTime(long pollId) {
        return TIMES.get(pollId);
    }
}

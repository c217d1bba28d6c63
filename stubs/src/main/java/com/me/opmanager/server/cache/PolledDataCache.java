/* Stand-in for the host's cached polled data: the monitor's name and the values collected for it so far. */
package com.me.opmanager.server.cache;

import com.adventnet.nms.poll.StoreData;

import java.util.Map;

public class PolledDataCache {

    private final long pollId;
    private final String name;

    PolledDataCache(long pollId, String name) {
        this.pollId = pollId;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The value stored last for this polled data, or null before the first collection. */
    public Object getLastCollectedValue() {
        return StoreData.getLastStoredValue(pollId);
    }

    /** Instance to last value (key null for a single value). */
    Map<String, Object> getStoredValues() {
        return StoreData.getStoredValues(pollId);
    }

    @Override
    public String toString() {
        return "PolledDataCache[pollId=" + pollId + ", name=" + name + "]";
    }
}

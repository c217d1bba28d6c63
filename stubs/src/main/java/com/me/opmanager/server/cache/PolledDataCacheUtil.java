/* Stand-in for the host's helpers over cached polled data: per-instance values. */
package com.me.opmanager.server.cache;

import java.util.LinkedHashMap;
import java.util.Map;

public class PolledDataCacheUtil {

    private PolledDataCacheUtil() {
    }

    /** Instance name to last value, for the values collected per instance. */
    public static Map<String, Object> getInstanceValuesMap(PolledDataCache pdc) {
        Map<String, Object> values = new LinkedHashMap<>(pdc.getStoredValues());
        values.remove(null);
        return values;
    }

    /** The last value of the instance as text, or null. */
    public static String getIntanceValueAsString(PolledDataCache pdc, String instance) {
        Object value = pdc.getStoredValues().get(instance);
        return value != null ? value.toString() : null;
    }
}

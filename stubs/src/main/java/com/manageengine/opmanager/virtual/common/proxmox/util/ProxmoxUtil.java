/* Stand-in for the host's ProxmoxUtil: helpers of Proxmox discovery and its collected-value cache. */
package com.manageengine.opmanager.virtual.common.proxmox.util;

import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ProxmoxUtil {

    private static final ProxmoxUtil INSTANCE = new ProxmoxUtil();

    /** Collected values per agent, filled by the collector or the runner. */
    private final Map<String, Map<String, String>> dataCollectionCache = new ConcurrentHashMap<>();

    private ProxmoxUtil() {
    }

    public static ProxmoxUtil getInstance() {
        return INSTANCE;
    }

    /**
     * A shared storage is one pool for the whole cluster ("shared:name"); a local one is per node
     * ("node:name").
     */
    public String getStoragePoolUniqueID(String name, String node, boolean shared) {
        return shared ? "shared:" + name : node + ":" + name;
    }

    /**
     * "Windows", "Linux" or "Solaris" from the guest agent's OS name (preferred) or the VM's
     * configured ostype code (l24 and l26 for Linux, codes starting with w such as win10
     * or w2k8 for Windows, solaris); null when neither tells.
     */
    public String getVMOsType(String ostype, String agentOStype) {
        String fromAgent = osFamily(agentOStype, false);
        return fromAgent != null ? fromAgent : osFamily(ostype, true);
    }

    private static String osFamily(String value, boolean configCode) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        String v = value.trim().toLowerCase(Locale.ROOT);
        if (v.contains("windows") || (configCode && v.startsWith("w"))) {
            return "Windows";
        }
        if (v.contains("linux") || (configCode && (v.equals("l24") || v.equals("l26")))) {
            return "Linux";
        }
        if (v.contains("solaris")) {
            return "Solaris";
        }
        return null;
    }

    /**
     * A row meant to become a new monitored device whose managed object does not exist (no MOID,
     * or no object of its name) is set back to unmonitored with discStatus 1.
     */
    public void checkAndRevertIfAddMOFailed(List<HashMap<String, String>> responseRows) {
        TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        for (HashMap<String, String> row : responseRows) {
            if (!"true".equals(row.get("isNewlyAddedMO")) || !"true".equals(row.get("isMonitored"))) {
                continue;
            }
            String moName = row.get("MONAME") != null ? row.get("MONAME") : row.get("name");
            boolean added = row.get("MOID") != null && !row.get("MOID").isEmpty() && moName != null && topoAPI.getByName(moName) != null;
            if (!added) {
                row.put("isMonitored", "false");
                row.put("discStatus", "1");
                row.remove("MOID");
                row.remove("MONAME");
            }
        }
    }

    /**
     * The values cached for this agent (empty when none).
     */
    public Map getDatacollectionCacheProps(String agent) {
        Map<String, String> props = dataCollectionCache.get(agent);
        return props != null ? new HashMap<>(props) : new HashMap<>();
    }

    /**
     * Merges these values into the cache of this agent.
     */
    public void putDatacollectionCacheProps(String agent, Map<String, String> props) {
        dataCollectionCache.computeIfAbsent(agent, k -> new ConcurrentHashMap<>()).putAll(props);
    }
}

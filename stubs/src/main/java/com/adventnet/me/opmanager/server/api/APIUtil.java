/* Stand-in for the host's APIUtil: helpers of the server's REST API layer. */
package com.adventnet.me.opmanager.server.api;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;

public class APIUtil {

    private static final APIUtil INSTANCE = new APIUtil();

    /** ManagedObject.STATUS of an unmanaged device, and of a device just managed again (clear). */
    private static final int STATUS_UNMANAGED = 7;
    private static final int STATUS_CLEAR = 5;

    public static APIUtil getInstance() {
        return INSTANCE;
    }

    /** JSON object text of the map; nested maps, lists, arrays and org.json values are kept as structure. */
    public String mapToJSON(Map map) {
        return toJSON(map).toString();
    }

    /** JSON array text of the list, converted as in mapToJSON. */
    public String listToJSON(List list) {
        return toJSON(list).toString();
    }

    private Object toJSON(Object value) {
        if (value == null) {
            return JSONObject.NULL;
        }
        if (value instanceof JSONObject || value instanceof JSONArray || value instanceof Number
                || value instanceof Boolean || value instanceof String) {
            return value;
        }
        if (value instanceof Map) {
            JSONObject json = new JSONObject();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                json.put(String.valueOf(e.getKey()), toJSON(e.getValue()));
            }
            return json;
        }
        if (value instanceof Collection) {
            JSONArray json = new JSONArray();
            for (Object item : (Collection<?>) value) {
                json.put(toJSON(item));
            }
            return json;
        }
        if (value.getClass().isArray()) {
            JSONArray json = new JSONArray();
            for (int i = 0; i < Array.getLength(value); i++) {
                json.put(toJSON(Array.get(value, i)));
            }
            return json;
        }
        return String.valueOf(value);
    }

    /** The strings with surrounding white space removed (nulls stay null). */
    public String[] trimArray(String[] values) {
        String[] trimmed = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            trimmed[i] = values[i] == null ? null : values[i].trim();
        }
        return trimmed;
    }

    /** The address the device is polled with: its IP address, else its name; null for an unknown device. */
    public String getPollUsing(String deviceName) {
        Map<String, Object> row = RelationalAPI.getInstance().getFirstRow("SELECT NAME, IPADDRESS FROM ManagedObject WHERE NAME = ?", deviceName);
        if (row == null) {
            return null;
        }
        String ip = (String) row.get("IPADDRESS");
        return ip != null && !ip.trim().isEmpty() ? ip.trim() : (String) row.get("NAME");
    }

    /**
     * Manages or unmanages the managed object with the given name (the type names its kind, e.g.
     * "Device"): sets its managed flag, and its status to unmanaged (7) or back to clear (5).
     */
    public void setManaged(String userName, String moName, String type, boolean managed) {
        TopoAPI topo = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        ManagedObject mo = topo.getByName(moName);
        if (mo == null) {
            throw new IllegalArgumentException(type + " " + moName + " does not exist");
        }
        Properties props = new Properties();
        props.setProperty("managed", String.valueOf(managed));
        props.setProperty("status", String.valueOf(managed ? STATUS_CLEAR : STATUS_UNMANAGED));
        mo.setProperties(props);
        topo.updateObject(mo, false, false);
    }

    /** Audits that the named credentials were associated with the device. */
    public void auditForCredAssociation(String moId, Vector<String> credentialNames) {
        String deviceName = MODBUtil.getInstance().getMONameForId(Long.parseLong(moId));
        if (deviceName == null) {
            deviceName = moId;
        }
        Properties audit = new Properties();
        audit.put("OPERATIONID", "credential.association");
        audit.put("TIME", String.valueOf(System.currentTimeMillis()));
        audit.put("LEVEL", 1);
        audit.put("DESCRIPTION", "Credential(s) " + String.join(", ", credentialNames) + " associated with device " + deviceName);
        audit.put("MOID", moId);
        Properties user = APIThreadLocal.get();
        audit.put("USERNAME", user != null && user.getProperty("USERNAME") != null ? user.getProperty("USERNAME") : "System");
        audit.put("CLIENTADDRESS", user != null && user.getProperty("clientAddress") != null ? user.getProperty("clientAddress") : "localhost");
        AuditUtil.getInstance().auditEntry(audit);
    }
}

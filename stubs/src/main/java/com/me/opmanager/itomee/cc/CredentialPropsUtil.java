/* Stand-in for the host's CredentialPropsUtil: a stored credential profile in the form scripts receive it. */
package com.me.opmanager.itomee.cc;

import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;

import com.adventnet.db.api.RelationalAPI;

public class CredentialPropsUtil {

    private static final CredentialPropsUtil INSTANCE = new CredentialPropsUtil();

    public static CredentialPropsUtil getInstance() {
        return INSTANCE;
    }

    /**
     * CREDENTIALID, credentialName, description, credentialType, and credentialDetails: JSON text of
     * the stored key/values, all as strings. Empty for an unknown name.
     */
    public Properties getCredDetails(String credentialName) {
        Properties details = new Properties();
        if (credentialName == null) {
            return details;
        }
        Map<String, Object> row = RelationalAPI.getInstance().getFirstRow(
                "SELECT CREDENTIALID, CREDENTIALNAME, TYPE, DESCRIPTION, PROPS FROM CredentialManager WHERE CREDENTIALNAME = ?", credentialName);
        if (row == null) {
            return details;
        }
        details.setProperty("CREDENTIALID", String.valueOf(row.get("CREDENTIALID")));
        details.setProperty("credentialName", (String) row.get("CREDENTIALNAME"));
        details.setProperty("description", row.get("DESCRIPTION") == null ? "" : (String) row.get("DESCRIPTION"));
        details.setProperty("credentialType", row.get("TYPE") == null ? "" : (String) row.get("TYPE"));
        JSONObject values = new JSONObject();
        String props = (String) row.get("PROPS");
        if (props != null && !props.trim().isEmpty()) {
            JSONObject stored = new JSONObject(props);
            for (String key : stored.keySet()) {
                values.put(key, String.valueOf(stored.get(key)));
            }
        }
        details.setProperty("credentialDetails", values.toString());
        return details;
    }
}

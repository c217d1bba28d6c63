/* Stand-in for the host's CredentialPropsUtil: a stored credential profile in the form scripts receive it. */
package com.me.opmanager.itomee.cc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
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
        try (Connection con = RelationalAPI.getInstance().getConnection();
                PreparedStatement ps = con.prepareStatement(
                        "SELECT CREDENTIALID, CREDENTIALNAME, TYPE, DESCRIPTION, PROPS FROM CredentialManager WHERE CREDENTIALNAME = ?")) {
            ps.setString(1, credentialName);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return details;
                }
                details.setProperty("CREDENTIALID", String.valueOf(rs.getLong("CREDENTIALID")));
                details.setProperty("credentialName", rs.getString("CREDENTIALNAME"));
                details.setProperty("description", rs.getString("DESCRIPTION") == null ? "" : rs.getString("DESCRIPTION"));
                details.setProperty("credentialType", rs.getString("TYPE") == null ? "" : rs.getString("TYPE"));
                JSONObject values = new JSONObject();
                String props = rs.getString("PROPS");
                if (props != null && !props.trim().isEmpty()) {
                    JSONObject stored = new JSONObject(props);
                    for (String key : stored.keySet()) {
                        values.put(key, String.valueOf(stored.get(key)));
                    }
                }
                details.setProperty("credentialDetails", values.toString());
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Could not read credential " + credentialName, e);
        }
        return details;
    }
}

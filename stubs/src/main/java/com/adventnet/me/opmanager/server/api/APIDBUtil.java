/*
 * Stand-in for the host's APIDBUtil: credential profiles in table CredentialManager (CREDENTIALID,
 * CREDENTIALNAME, TYPE, DESCRIPTION, PROPS = JSON object of the credential's key/values).
 */
package com.adventnet.me.opmanager.server.api;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.me.opmanager.server.util.CredentialsUtil;

public class APIDBUtil {

    private static final APIDBUtil INSTANCE = new APIDBUtil();

    public static APIDBUtil getInstance() {
        return INSTANCE;
    }

    /**
     * The stored key/values of the named credential as strings, plus "type", "credentialId" and
     * "credentialName"; empty when there is no such credential.
     */
    public Properties getCredentialDetails(String credentialName) {
        Properties details = new Properties();
        Map<String, Object> row = credentialName == null ? null : RelationalAPI.getInstance().getFirstRow(
                "SELECT CREDENTIALID, CREDENTIALNAME, TYPE, PROPS FROM CredentialManager WHERE CREDENTIALNAME = ?", credentialName);
        if (row != null) {
            String props = (String) row.get("PROPS");
            if (props != null && !props.trim().isEmpty()) {
                JSONObject json = new JSONObject(props);
                for (String key : json.keySet()) {
                    details.setProperty(key, String.valueOf(json.get(key)));
                }
            }
            if (row.get("TYPE") != null) {
                details.setProperty("type", (String) row.get("TYPE"));
            }
            details.setProperty("credentialId", String.valueOf(row.get("CREDENTIALID")));
            details.setProperty("credentialName", (String) row.get("CREDENTIALNAME"));
        }
        return details;
    }

    /**
     * Adds a credential and returns its id. Types the module knows: "REST API", "SNMP v1/v2",
     * "SNMP v3", "Windows", "Linux".
     */
    public static long addCredential(String name, String type, String description, Map<String, ?> props) throws SQLException {
        try (Connection con = RelationalAPI.getInstance().getConnection();
                PreparedStatement ps = con.prepareStatement(
                        "INSERT INTO CredentialManager (CREDENTIALNAME, TYPE, DESCRIPTION, PROPS) VALUES (?, ?, ?, ?)",
                        new String[]{"CREDENTIALID"})) {
            ps.setString(1, name);
            ps.setString(2, type);
            ps.setString(3, description);
            ps.setString(4, new JSONObject(props == null ? Map.of() : props).toString());
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                keys.next();
                return keys.getLong(1);
            }
        }
    }

    /**
     * Changes the named credential; a null argument keeps the stored value, and props replaces all
     * stored key/values. False when there is no such credential.
     */
    public static boolean updateCredential(String name, String type, String description, Map<String, ?> props) throws SQLException {
        try (Connection con = RelationalAPI.getInstance().getConnection();
                PreparedStatement ps = con.prepareStatement("UPDATE CredentialManager SET TYPE = COALESCE(?, TYPE), "
                        + "DESCRIPTION = COALESCE(?, DESCRIPTION), PROPS = COALESCE(?, PROPS) WHERE CREDENTIALNAME = ?")) {
            ps.setString(1, type);
            ps.setString(2, description);
            ps.setString(3, props == null ? null : new JSONObject(props).toString());
            ps.setString(4, name);
            return ps.executeUpdate() > 0;
        }
    }

    /** Deletes the named credential and its device associations. False when there is no such credential. */
    public static boolean deleteCredential(String name) throws SQLException {
        String credentialId = getInstance().getCredentialDetails(name).getProperty("credentialId");
        if (credentialId == null) {
            return false;
        }
        long id = Long.parseLong(credentialId);
        try (Connection con = RelationalAPI.getInstance().getConnection()) {
            for (String table : CredentialsUtil.getMapTables()) {
                try (PreparedStatement ps = con.prepareStatement("DELETE FROM " + table + " WHERE CREDENTIALID = ?")) {
                    ps.setLong(1, id);
                    ps.executeUpdate();
                }
            }
            try (PreparedStatement ps = con.prepareStatement("DELETE FROM CredentialManager WHERE CREDENTIALID = ?")) {
                ps.setLong(1, id);
                ps.executeUpdate();
            }
            return true;
        }
    }
}

/* Stand-in for the host's CredentialsUtil: removes credential associations of devices. */
package com.adventnet.me.opmanager.server.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import com.adventnet.db.api.RelationalAPI;

public class CredentialsUtil {

    private static final CredentialsUtil INSTANCE = new CredentialsUtil();

    /**
     * Credential type (CredentialManager.TYPE; "RESTAPI" is the other spelling of "REST API") to the
     * table that maps devices to such credentials.
     */
    private static final Map<String, String> MAP_TABLE_BY_TYPE = Map.of(
            "REST API", "RESTAPICREDENTIALMAP",
            "RESTAPI", "RESTAPICREDENTIALMAP",
            "SNMP v1/v2", "SNMPCredentialMap",
            "SNMP v3", "SNMPCredentialMap",
            "Windows", "WMICredentialMap",
            "Linux", "CLICredentialMap");

    public static CredentialsUtil getInstance() {
        return INSTANCE;
    }

    /** The table that maps devices to credentials of this type; null for a type without one. */
    public static String getMapTable(String credType) {
        return credType == null ? null : MAP_TABLE_BY_TYPE.get(credType);
    }

    /** Every table that maps devices to credentials. */
    public static Set<String> getMapTables() {
        return new TreeSet<>(MAP_TABLE_BY_TYPE.values());
    }

    /** Deletes the named devices' rows from the map table of the given credential type. */
    public void dissociateCredential(String credType, List<String> deviceNames) {
        String table = getMapTable(credType);
        if (table == null) {
            throw new IllegalArgumentException("Unknown credential type: " + credType);
        }
        String sql = "DELETE FROM " + table + " WHERE MOID IN (SELECT MOID FROM ManagedObject WHERE NAME = ?)";
        try (Connection con = RelationalAPI.getInstance().getConnection();
                PreparedStatement ps = con.prepareStatement(sql)) {
            for (String name : deviceNames) {
                ps.setString(1, name);
                ps.executeUpdate();
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Could not dissociate " + credType + " credentials from " + deviceNames, e);
        }
    }
}

/* Stand-in for the host's discovery utilities: MO naming, lookups by address and credential-to-device maps. */
package com.adventnet.me.opmanager.server.discovery;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Properties;

public class DiscoveryUtil {

    private static final DiscoveryUtil INSTANCE = new DiscoveryUtil();

    private DiscoveryUtil() {
    }

    public static DiscoveryUtil getInstance() {
        return INSTANCE;
    }

    /** One thread per device, at most max and at least 1. */
    public int getThreadCount(int deviceCount, int min, int max) {
        return Math.max(1, Math.min(deviceCount, max));
    }

    /** The MO name for a device name: the name without surrounding blanks. */
    public String generateMOName(String deviceName, Properties props) {
        return deviceName == null ? null : deviceName.trim();
    }

    /** Interfaces are not kept: no table holds them and nothing reads them. */
    public void addDefaultInterface(String moName, String ipAddress, String netmask) {
    }

    /** {moname} of the managed object with this IP address or this name; empty when there is none. */
    public HashMap<String, String> getDeviceNameFromIP(String ipAddress, String name) {
        HashMap<String, String> result = new HashMap<>();
        try (Connection con = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = con.prepareStatement(
                     "SELECT NAME FROM ManagedObject WHERE IPADDRESS = ? OR LOWER(NAME) = LOWER(?) OR LOWER(DNSNAME) = LOWER(?) ORDER BY MOID")) {
            ps.setString(1, ipAddress);
            ps.setString(2, name);
            ps.setString(3, name);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    result.put("moname", rs.getString(1));
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Could not look up the device of " + ipAddress, e);
        }
        return result;
    }

    public void addToSNMPCredentialMap(long moId, long credId) {
        addToCredentialMap("SNMPCredentialMap", moId, credId);
    }

    public void addToWMICredentialMap(long moId, long credId) {
        addToCredentialMap("WMICredentialMap", moId, credId);
    }

    public void addToCLICredentialMap(long moId, long credId) {
        addToCredentialMap("CLICredentialMap", moId, credId);
    }

    /** Maps the credential to the device in the given map table, replacing an earlier credential of that table. */
    void addToCredentialMap(String table, long moId, long credId) {
        try (Connection con = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = con.prepareStatement("MERGE INTO " + table + " (MOID, CREDENTIALID) KEY (MOID) VALUES (?, ?)")) {
            ps.setLong(1, moId);
            ps.setLong(2, credId);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("Could not map credential " + credId + " to MOID " + moId, e);
        }
    }
}

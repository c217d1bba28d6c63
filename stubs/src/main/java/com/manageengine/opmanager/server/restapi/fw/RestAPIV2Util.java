/* Stand-in for the host's RestAPIV2Util: the REST API credential details used to reach a device. */
package com.manageengine.opmanager.server.restapi.fw;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.me.itom.framework.credential.CredentialManager;

public class RestAPIV2Util {

    /**
     * The stored key/values of the REST API credential with "credentialId" and "credentialName",
     * and "hostName" when a host is given; empty when there is no such REST API credential.
     */
    public static Properties getCredentialsForDevice(String hostName, String credentialName) {
        Properties details = CredentialManager.getInstance().getRESTAPICredentialDetails(credentialName);
        if (!details.isEmpty() && hostName != null) {
            details.setProperty("hostName", hostName);
        }
        return details;
    }

    /**
     * The REST API credential associated with the device (RESTAPICREDENTIALMAP), as above with the
     * device's IP address as "hostName"; a device without a usable IP address (none, or the
     * unspecified address of a controller known only by its API) is reached by its DNS name, else
     * its name. Empty when the device has no such credential.
     */
    public static Properties getCredentialsForDevice(String deviceName) {
        try (Connection con = RelationalAPI.getInstance().getConnection();
                PreparedStatement ps = con.prepareStatement("SELECT c.CREDENTIALNAME, m.NAME, m.IPADDRESS, m.DNSNAME FROM ManagedObject m "
                        + "JOIN RESTAPICREDENTIALMAP r ON r.MOID = m.MOID JOIN CredentialManager c ON c.CREDENTIALID = r.CREDENTIALID "
                        + "WHERE m.NAME = ?")) {
            ps.setString(1, deviceName);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return new Properties();
                }
                String ip = rs.getString("IPADDRESS");
                String dnsName = rs.getString("DNSNAME");
                String host = isUsable(ip) ? ip.trim() : dnsName != null && !dnsName.trim().isEmpty() ? dnsName.trim() : rs.getString("NAME");
                return getCredentialsForDevice(host, rs.getString("CREDENTIALNAME"));
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Could not read the REST API credential of " + deviceName, e);
        }
    }

    private static boolean isUsable(String ip) {
        if (ip == null || ip.trim().isEmpty()) {
            return false;
        }
        try {
            return !InetAddress.getByName(ip.trim()).isAnyLocalAddress();
        } catch (UnknownHostException e) {
            return true;
        }
    }
}

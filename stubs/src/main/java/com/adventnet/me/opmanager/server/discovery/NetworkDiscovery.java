/* Stand-in for the host's network discovery: adds a device object to the topology for each address, with its credential. */
package com.adventnet.me.opmanager.server.discovery;

import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.devicetype.DevicePackageHandler;
import com.adventnet.me.opmanager.server.util.CredentialsUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NetworkDiscovery {

    private static final Logger LOG = Logger.getLogger(NetworkDiscovery.class.getName());
    private static final NetworkDiscovery INSTANCE = new NetworkDiscovery();

    private NetworkDiscovery() {
    }

    public static NetworkDiscovery getInstance() {
        return INSTANCE;
    }

    /**
     * Discovers the addresses one after another and returns when all are in the topology. Each new device
     * is named after its host name (the address when it has none or the name is taken) and gets its type
     * from props "deviceType" (address to type), its properties from props "moProps" (address to
     * Properties), its vendor from props "vendor", and the credentials named in credentialNames.
     * Addresses already in the topology are skipped.
     */
    public void startDevicesDiscovery(List<String> ipAddresses, String[] credentialNames, String netmask, boolean flag, Map<String, Object> props) {
        TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        Map<?, ?> deviceTypes = (Map<?, ?>) props.get("deviceType");
        Map<?, ?> vendors = (Map<?, ?>) props.get("vendor");
        Map<?, ?> moPropsByAddress = (Map<?, ?>) props.get("moProps");
        for (String ip : ipAddresses) {
            if (!DiscoveryUtil.getInstance().getDeviceNameFromIP(ip, null).isEmpty()) {
                LOG.log(Level.INFO, "Device {0} is already in the topology", ip);
                continue;
            }
            String hostName = new Discovery().getDeviceName(ip);
            String type = deviceTypes != null ? (String) deviceTypes.get(ip) : null;
            Properties moProps = findMOProps(moPropsByAddress, ip);

            String name = DiscoveryUtil.getInstance().generateMOName(hostName, moProps);
            if (topoAPI.getByName(name) != null) {
                name = ip;
            }
            Properties deviceProps = new Properties();
            deviceProps.setProperty("name", name);
            deviceProps.setProperty("displayName", name);
            deviceProps.setProperty("dnsName", hostName);
            if (netmask != null) {
                deviceProps.setProperty("netmask", netmask);
            }
            if (type != null) {
                deviceProps.setProperty("type", type);
            }
            if (vendors != null && vendors.get(ip) != null) {
                deviceProps.setProperty("vendorID", String.valueOf(vendors.get(ip)));
            }
            if (moProps != null) {
                deviceProps.putAll(moProps);
            }
            if (deviceProps.getProperty("category") == null && deviceProps.getProperty("type") != null) {
                Object category = DevicePackageHandler.getInstance().getCategoryAndVendor(deviceProps.getProperty("type")).get("category");
                if (category != null) {
                    deviceProps.setProperty("category", String.valueOf(category));
                }
            }
            // The device is found again by the address it was discovered with.
            deviceProps.setProperty("ipAddress", ip);

            OpManagerObject mo = new OpManagerObject();
            mo.setProperties(deviceProps);
            if (!topoAPI.addObject(mo)) {
                LOG.log(Level.SEVERE, "Could not add device {0} ({1})", new Object[] {mo.getName(), ip});
                continue;
            }
            LOG.log(Level.INFO, "Discovered device {0} ({1}) with MOID {2}", new Object[] {mo.getName(), ip, mo.getMoID()});
            if (credentialNames != null) {
                for (String credentialName : credentialNames) {
                    mapCredential(mo.getMoID(), credentialName);
                }
            }
        }
    }

    /** The properties given for the address, or for a name given in props that resolves to it. */
    private static Properties findMOProps(Map<?, ?> moPropsByAddress, String ip) {
        if (moPropsByAddress == null) {
            return null;
        }
        if (moPropsByAddress.get(ip) != null) {
            return (Properties) moPropsByAddress.get(ip);
        }
        for (Map.Entry<?, ?> entry : moPropsByAddress.entrySet()) {
            try {
                if (entry.getKey() != null && InetAddress.getByName(String.valueOf(entry.getKey())).getHostAddress().equals(ip)) {
                    return (Properties) entry.getValue();
                }
            } catch (UnknownHostException e) {
                // not this one
            }
        }
        return null;
    }

    /** Maps the named credential to the device in the map table of the credential's type. */
    private static void mapCredential(long moId, String credentialName) {
        Properties credential = APIDBUtil.getInstance().getCredentialDetails(credentialName);
        if (credential.isEmpty()) {
            LOG.log(Level.SEVERE, "Credential {0} does not exist", credentialName);
            return;
        }
        long credentialId = Long.parseLong(credential.getProperty("credentialId"));
        String type = credential.getProperty("type");
        String table = CredentialsUtil.getMapTable(type);
        if (table == null) {
            LOG.log(Level.SEVERE, "Credential {0} has a type without a device map: {1}", new Object[] {credentialName, type});
            return;
        }
        DiscoveryUtil.getInstance().addToCredentialMap(table, moId, credentialId);
    }
}

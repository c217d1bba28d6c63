/* Stand-in for the host's addressable topology node: a managed object with an IP address, DNS name and netmask. */
package com.adventnet.nms.topodb;

import java.util.Properties;

public class SnmpNode extends ManagedObject {

    private String ipAddress;
    private String dnsName;
    private String netmask;

    public SnmpNode() {
        setClassname("SnmpNode");
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getNetmask() {
        return netmask;
    }

    @Override
    public Properties getProperties() {
        Properties props = super.getProperties();
        putIfSet(props, "ipAddress", ipAddress);
        putIfSet(props, "dnsName", dnsName);
        putIfSet(props, "netmask", netmask);
        return props;
    }

    @Override
    protected void setProperty(String key, String value) {
        switch (key) {
            case "ipAddress" -> ipAddress = value;
            case "dnsName" -> dnsName = value;
            case "netmask" -> netmask = value;
            default -> super.setProperty(key, value);
        }
    }
}

/* Stand-in for the host's discovery helper: resolves the name of a device address. */
package com.adventnet.me.opmanager.server.discovery;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class Discovery {

    public Discovery() {
    }

    /** The canonical host name of the address, or the address itself when it has no name. */
    public String getDeviceName(String ipAddress) {
        try {
            return InetAddress.getByName(ipAddress).getCanonicalHostName();
        } catch (UnknownHostException e) {
            return ipAddress;
        }
    }
}

/* Stand-in for the host's IPv6 helper: recognizes IPv6 literals and writes address bytes in one canonical form. */
package com.adventnet.nms.util;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class IPv6UtilManager {

    private static final IPv6UtilManager INSTANCE = new IPv6UtilManager();

    private IPv6UtilManager() {
    }

    public static IPv6UtilManager getIpv6Util() {
        return INSTANCE;
    }

    /** True for an IPv6 literal; host names are never resolved here. */
    public boolean isIpv6Address(String address) {
        if (address == null || address.indexOf(':') < 0 || !address.matches("\\[?[0-9A-Fa-f:.]+(%[\\w.]+)?\\]?")) {
            return false;
        }
        try {
            return InetAddress.getByName(address) instanceof Inet6Address;
        } catch (UnknownHostException e) {
            return false;
        }
    }

    public String getIpv6AddressAsString(byte[] address) throws UnknownHostException {
        return InetAddress.getByAddress(address).getHostAddress();
    }
}

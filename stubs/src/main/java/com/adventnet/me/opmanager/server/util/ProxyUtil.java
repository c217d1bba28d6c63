/* Stand-in for the host's ProxyUtil: the HTTP proxy the server is configured to use. */
package com.adventnet.me.opmanager.server.util;

import java.util.Properties;

public class ProxyUtil {

    private static final ProxyUtil INSTANCE = new ProxyUtil();

    public static ProxyUtil getInstance() {
        return INSTANCE;
    }

    /**
     * proxyHost and proxyPort from the system properties http.proxyHost and http.proxyPort (port
     * 80 when only the host is set); empty when no proxy is configured.
     */
    public Properties getProxyProps() {
        Properties props = new Properties();
        String host = System.getProperty("http.proxyHost");
        if (host != null && !host.trim().isEmpty()) {
            props.setProperty("proxyHost", host.trim());
            props.setProperty("proxyPort", System.getProperty("http.proxyPort", "80").trim());
        }
        return props;
    }
}

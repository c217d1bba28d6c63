/* Stand-in for the host's RESTAPIHandler: trusts the TLS certificates of REST API endpoints. */
package com.manageengine.opmanager.server.restapi;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.Proxy;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import com.adventnet.me.opmanager.server.util.ProxyUtil;
import com.adventnet.nms.util.PureUtils;

public class RESTAPIHandler {

    private static final RESTAPIHandler INSTANCE = new RESTAPIHandler();

    /** The server's trust store for REST API endpoints (PKCS12), kept with the server's data. */
    private static final String TRUST_STORE = PureUtils.rootDir + File.separator + "data" + File.separator + "restapi-truststore.p12";
    private static final char[] TRUST_STORE_PASSWORD = "changeit".toCharArray();
    private static final int TIMEOUT_MILLIS = 15000;

    public static RESTAPIHandler getInstance() {
        return INSTANCE;
    }

    /**
     * Connects to the https URL (through the configured proxy, if any) and adds the certificate
     * chain it presents to the trust store, under the aliases host:port-0, host:port-1, ...
     */
    public void addCertificateFromURLWithProxy(String url) throws Exception {
        URL target = URI.create(url).toURL();
        if (!"https".equalsIgnoreCase(target.getProtocol())) {
            throw new IllegalArgumentException("Not an https URL: " + url);
        }
        X509Certificate[][] presented = new X509Certificate[1][];
        TrustManager recorder = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
                presented[0] = chain;
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[]{recorder}, null);

        Properties proxyProps = ProxyUtil.getInstance().getProxyProps();
        Proxy proxy = proxyProps.isEmpty() ? Proxy.NO_PROXY : new Proxy(Proxy.Type.HTTP,
                new InetSocketAddress(proxyProps.getProperty("proxyHost"), Integer.parseInt(proxyProps.getProperty("proxyPort"))));
        HttpsURLConnection connection = (HttpsURLConnection) target.openConnection(proxy);
        connection.setSSLSocketFactory(context.getSocketFactory());
        connection.setHostnameVerifier((host, session) -> true);
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        try {
            connection.connect();
        } finally {
            connection.disconnect();
        }
        if (presented[0] == null || presented[0].length == 0) {
            throw new IOException("No certificate presented by " + url);
        }
        int port = target.getPort() == -1 ? target.getDefaultPort() : target.getPort();
        store(target.getHost() + ":" + port, presented[0]);
    }

    private static synchronized void store(String aliasPrefix, Certificate[] chain) throws Exception {
        File file = new File(TRUST_STORE);
        KeyStore trustStore = KeyStore.getInstance("PKCS12");
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                trustStore.load(in, TRUST_STORE_PASSWORD);
            }
        } else {
            trustStore.load(null, TRUST_STORE_PASSWORD);
            file.getParentFile().mkdirs();
        }
        for (int i = 0; i < chain.length; i++) {
            trustStore.setCertificateEntry(aliasPrefix + "-" + i, chain[i]);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            trustStore.store(out, TRUST_STORE_PASSWORD);
        }
    }
}

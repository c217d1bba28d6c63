/*
 * Calls each utility method the host exposes through the runner's util command and compares the
 * whole printed transcript, for successes and for failures. One Celona Orchestrator device is
 * added before the tests so the name and id lookups have something to find. A local HTTPS server
 * gives the certificate import a live endpoint.
 */
package com.me.itom.ndm.conf;

import static com.me.itom.ndm.conf.HostOutput.addDevice;
import static com.me.itom.ndm.conf.HostOutput.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.me.opmanager.server.HostRunner;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The host's utility calls into the module (ConfUtilityImpl), through the runner's "util". */
class ConfUtilityImplTest {

    /**
     * Used as keytool's -storepass, and again to load the PKCS12 file and to unlock its key.
     */
    private static final char[] PASSWORD = "changeit".toCharArray();
    /**
     * Topology id of util-dev, set in start, expected back from getDeviceUniqueId and passed to
     * getDeviceConfData.
     */
    private static long deviceId;

    @BeforeAll
    static void start() throws Exception {
        HostRunner.startHost();
        deviceId = addDevice("util-dev", "Celona Orchestrator");
    }

    /** A local HTTPS server with a key pair made by keytool for this test. */
    private static HttpsServer httpsServer(Path dir) throws Exception {
        File keyStoreFile = dir.resolve("server.p12").toFile();
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
                "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1",
                "-validity", "1", "-storetype", "PKCS12", "-keystore", keyStoreFile.getPath(), "-storepass", "changeit")
                .redirectErrorStream(true).redirectOutput(dir.resolve("keytool.txt").toFile()).start();
        keytool.waitFor(60, TimeUnit.SECONDS);
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStoreFile)) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        // No trust managers or random source are given, so the defaults apply; the server only has
        // to present its key.
        context.init(kmf.getKeyManagers(), null, null);
        // Port 0 lets the system pick a free port, which is read back through getAddress.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", exchange -> {
            // Every path answers 204 with length -1, meaning no body, so a request completes right
            // after the handshake.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        return server;
    }

    @Test
    void eachUtilityAnswersThroughTheRunner(@TempDir Path dir) throws Exception {
        String deviceConfig = new File(System.getProperty("server.dir"), "conf/OpManager/device-config.xml").getPath();
        HttpsServer server = httpsServer(dir);
        int port = server.getAddress().getPort();
        try {
            String out = run("util parseXML uriString=" + deviceConfig, "util getSafeDocument", "util getProxyProperties",
                    "util getDeviceUniqueId deviceName=util-dev", "util getDeviceConfData deviceUniqueId=" + deviceId,
                    "util addCertificateFromUrlWithProxy connectUrl=https://127.0.0.1:" + port, "util nosuch");
            // getSafeDocument prints an empty root name and getProxyProperties an empty map. The
            // conf data names the device's data collection file and address. An unknown method
            // comes back as an error line, not an exception.
            assertEquals("> util parseXML uriString=" + deviceConfig + "\nDocument: XML document <device-config>\n"
                    + "> util getSafeDocument\nDocument: XML document <>\n"
                    + "> util getProxyProperties\nproxyProperties: {}\n"
                    + "> util getDeviceUniqueId deviceName=util-dev\ndeviceUniqueId: " + deviceId + "\n"
                    + "> util getDeviceConfData deviceUniqueId=" + deviceId + "\n"
                    + "confData: {collectMachineName=127.0.0.1, dcXML=dc-celona-orchestrator.xml, deviceType=Celona Orchestrator}\n"
                    + "> util addCertificateFromUrlWithProxy connectUrl=https://127.0.0.1:" + port + "\nstatus: true\n"
                    + "> util nosuch\nerror: Unknown util method invocation. No implementation available for : nosuch\n", out);
        } finally {
            // Stopping in finally keeps a failed assertion from leaving the listener open.
            server.stop(0);
        }
    }

    @Test
    void failuresComeBackAsTheModuleReportsThem() throws Exception {
        int closedPort;
        // The port is bound and released at once, so nothing is likely to be listening on it when
        // the import connects.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String out = run("util getDeviceConfData deviceUniqueId=5", "util getDeviceUniqueId deviceName=",
                "util parseXML uriString=" + new File(System.getProperty("server.dir"), "temp/none.xml").getPath(),
                "util addCertificateFromUrlWithProxy connectUrl=https://127.0.0.1:" + closedPort);
        // Failures print error: with the module's message in parentheses. The certificate import
        // reports its failed connection only as status: false.
        assertEquals("> util getDeviceConfData deviceUniqueId=5\n"
                + "error: Exception while trying to get device details (Device not found for the given unique ID: 5)\n"
                + "> util getDeviceUniqueId deviceName=\nerror: Device name is null or empty\n"
                + "> util parseXML uriString=" + System.getProperty("server.dir") + "/temp/none.xml\n"
                + "error: Exception while trying to parseXML (" + System.getProperty("server.dir") + "/temp/none.xml (No such file or directory))\n"
                + "> util addCertificateFromUrlWithProxy connectUrl=https://127.0.0.1:" + closedPort + "\nstatus: false\n", out);
    }
}

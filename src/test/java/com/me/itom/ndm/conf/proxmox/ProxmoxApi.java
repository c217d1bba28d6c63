package com.me.itom.ndm.conf.proxmox;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.me.opmanager.server.HostRunner;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.manageengine.opmanager.server.restapi.fw.RestAPIV2Util;
import com.me.itom.ndm.conf.server.ConfDiscoveryProviderFactory;
import com.me.itom.ndm.conf.xmlparser.ConfTemplateProvider;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The host started with a local Proxmox-like REST API on 127.0.0.1 that serves examples/proxmox
 * (answers a test replaces win), and credential "pve-cred" pointing at it.
 */
final class ProxmoxApi {

    private static final Map<String, String> REPLACED = new ConcurrentHashMap<>();
    private static HttpServer server;

    private ProxmoxApi() {
    }

    static synchronized void start() throws Exception {
        HostRunner.startHost();
        Path root = Paths.get(System.getProperty("server.dir"), "examples", "proxmox").toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            Path file = root.resolve(path.substring(1)).normalize();
            String body = REPLACED.containsKey(path) ? REPLACED.get(path)
                    : file.startsWith(root) && Files.isRegularFile(file) ? Files.readString(file) : null;
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        APIDBUtil.addCredential("pve-cred", "REST API", null, Map.of("port", String.valueOf(server.getAddress().getPort()),
                "userName", "root@pam", "password", "secret"));
    }

    static synchronized void stop() {
        server.stop(0);
    }

    /** From now on the path is answered with this JSON text instead of its example file (null: the file again). */
    static void answer(String path, String json) {
        if (json == null) {
            REPLACED.remove(path);
        } else {
            REPLACED.put(path, json);
        }
    }

    /** The JSON text of an example file under examples/proxmox. */
    static String example(String file) throws Exception {
        return Files.readString(Paths.get(System.getProperty("server.dir"), "examples", "proxmox", file));
    }

    static HashMap discover(String deviceType) throws Exception {
        return ConfDiscoveryProviderFactory.create(ConfTemplateProvider.getInstance().getTemplateXML(deviceType))
                .doDiscovery(request(new Properties()));
    }

    /** Rediscovery of the tree whose root has this MOID, as the host asks for it. */
    static HashMap rediscover(String deviceType, long rootMOID) throws Exception {
        Properties additionalProps = new Properties();
        additionalProps.put("parentMOID", rootMOID);
        return ConfDiscoveryProviderFactory.create(ConfTemplateProvider.getInstance().getTemplateXML(deviceType))
                .doRediscovery(request(additionalProps));
    }

    private static Hashtable<String, Object> request(Properties additionalProps) {
        Hashtable<String, Object> config = new Hashtable<>();
        config.put("credentialDetails", RestAPIV2Util.getCredentialsForDevice("127.0.0.1", "pve-cred"));
        config.put("additionalProps", additionalProps);
        config.put("credentials", new String[]{"pve-cred"});
        return config;
    }

    /** Each result row as its values joined by " ". */
    static List<String> select(String sql, Object... params) throws Exception {
        List<String> rows = new ArrayList<>();
        try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    StringBuilder row = new StringBuilder();
                    for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++) {
                        row.append(c > 1 ? " " : "").append(rs.getObject(c));
                    }
                    rows.add(row.toString());
                }
            }
        }
        return rows;
    }

    static long moid(String name) throws Exception {
        return Long.parseLong(select("SELECT MOID FROM ManagedObject WHERE NAME = ?", name).get(0));
    }

    /** Entity type, managed-object name (- for none), monitored and removed flags of the entities under the root. */
    static List<String> entities(long rootMOID) throws Exception {
        return select("SELECT P.ENTITY_TYPE, COALESCE(M.NAME, '-'), P.MONITORED_ENTITY, P.IS_REMOVED FROM VirtualEntityToParentMapping P"
                + " LEFT JOIN VirtualEntityToMOMapping E ON E.ENTITY_ID = P.ENTITY_ID LEFT JOIN ManagedObject M ON M.MOID = E.ENTITY_MOID"
                + " WHERE P.PARENT_MOID = ? ORDER BY P.ENTITY_ID", rootMOID);
    }
}

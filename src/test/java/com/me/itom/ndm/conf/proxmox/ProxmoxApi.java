package com.me.itom.ndm.conf.proxmox;

import com.adventnet.me.opmanager.server.HostRunner;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.manageengine.opmanager.server.restapi.fw.RestAPIV2Util;
import com.me.itom.ndm.conf.ExampleApi;
import com.me.itom.ndm.conf.HostOutput;
import com.me.itom.ndm.conf.server.ConfDiscoveryProviderFactory;
import com.me.itom.ndm.conf.xmlparser.ConfTemplateProvider;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The host started with the example Proxmox API (examples/proxmox) on 127.0.0.1, and credential
 * "pve-cred" pointing at it.
 */
final class ProxmoxApi {

    private static ExampleApi api;

    private ProxmoxApi() {
    }

    static synchronized void start() throws Exception {
        HostRunner.startHost();
        api = new ExampleApi("proxmox", null);
        APIDBUtil.addCredential("pve-cred", "REST API", null, Map.of("port", String.valueOf(api.port()),
                "userName", "root@pam", "password", "secret"));
    }

    static synchronized void stop() {
        api.stop();
    }

    /** From now on the path is answered with this JSON text instead of its example file (null: the file again). */
    static void answer(String path, String json) {
        api.answer(path, json);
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

    static long moid(String name) throws Exception {
        return Long.parseLong(HostOutput.select("SELECT MOID FROM ManagedObject WHERE NAME = ?", name).get(0));
    }

    /** Entity type, managed-object name (- for none), monitored and removed flags of the entities under the root. */
    static List<String> entities(long rootMOID) throws Exception {
        return HostOutput.select("SELECT P.ENTITY_TYPE, COALESCE(M.NAME, '-'), P.MONITORED_ENTITY, P.IS_REMOVED FROM VirtualEntityToParentMapping P"
                + " LEFT JOIN VirtualEntityToMOMapping E ON E.ENTITY_ID = P.ENTITY_ID LEFT JOIN ManagedObject M ON M.MOID = E.ENTITY_MOID"
                + " WHERE P.PARENT_MOID = ? ORDER BY P.ENTITY_ID", rootMOID);
    }
}

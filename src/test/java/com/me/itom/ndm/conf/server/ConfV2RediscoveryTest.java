/*
 * Rediscovers one discovered Celona Orchestrator tree and checks how access points missing from
 * the new answer are kept or removed. It uses the runner first and then a provider built from an
 * edited template copy. The tests are ordered because each relies on the tree the previous one
 * left. ap-warehouse is unmanaged in the first test and must stay a child in the second. ap-dock
 * is added in the first test and deleted in the third. The last test builds the same configuration
 * without a parent MOID to show that rediscovery refuses it.
 */
package com.me.itom.ndm.conf.server;

import static com.me.itom.ndm.conf.HostOutput.run;
import static com.me.itom.ndm.conf.HostOutput.select;
import static com.me.itom.ndm.conf.HostOutput.topo;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.nms.topodb.ManagedObject;
import com.manageengine.opmanager.server.restapi.fw.RestAPIV2Util;
import com.me.itom.ndm.conf.ConfException;
import com.me.itom.ndm.conf.config.DeviceTemplateConfig;
import com.me.itom.ndm.conf.openfw.OpenFWUtil;
import com.me.itom.ndm.conf.xmlparser.ConfTemplateProvider;
import com.me.itom.ndm.eum.fw.DCStatusCode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * Rediscovery of one Celona Orchestrator tree, in order: the shipped template unmanages a gone
 * access point, then a copy saying DELETE deletes one.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ConfV2RediscoveryTest {

    /**
     * ap-lobby with a new display name and site, so rediscovery must update the existing device
     * rather than add one.
     */
    private static final String LOBBY = "{\"serialNumber\": \"AP-1001\", \"name\": \"ap-lobby\", \"displayName\": \"AP Lobby East\","
            + " \"ipAddress\": \"127.0.0.31\", \"dnsName\": \"ap-lobby\", \"model\": \"AP-22\", \"siteName\": \"HQ-East\"}";
    /**
     * An access point absent at discovery, which the first rediscovery adds.
     */
    private static final String DOCK = "{\"serialNumber\": \"AP-1003\", \"name\": \"ap-dock\", \"displayName\": \"AP Dock\","
            + " \"ipAddress\": \"127.0.0.33\", \"dnsName\": \"ap-dock\", \"model\": \"AP-24\", \"siteName\": \"Warehouse\"}";

    @BeforeAll
    static void discover() throws Exception {
        CelonaApi.startAndDiscover();
    }

    @AfterAll
    static void stop() {
        CelonaApi.stop();
    }

    @Test
    @Order(1)
    void rediscoverUpdatesMatchedAddsNewAndUnmanagesGone() throws Exception {
        // ap-warehouse is missing from this answer, while edge-hq still comes from its own edges
        // endpoint.
        CelonaApi.answer("/api/v1/access-points.json", "[" + LOBBY + ", " + DOCK + "]");
        String out = run("rediscover celona-orchestrator");
        assertTrue(out.contains("status: DATA_COLLECTION_SUCCESS, stored: DB_PERSIST_SUCCESS"), out);
        ManagedObject lobby = topo().getByName("ap-lobby");
        assertEquals("AP Lobby East", lobby.getDisplayName());
        assertEquals("HQ-East", OpenFWUtil.getInstance().getAllScalarDataForDevice(lobby.getMoID()).get("siteName"));
        assertEquals("AP-1003", OpenFWUtil.getInstance().getAllScalarDataForDevice(topo().getByName("ap-dock").getMoID()).get("serialNumber"));
        // Under the shipped template's UNMANAGE retention, the vanished access point stays in the
        // topology but is unmanaged.
        assertFalse(topo().getByName("ap-warehouse").getManaged());
        // ap-warehouse stays a child, and ap-dock appears last in MOID order.
        assertEquals(List.of("edge-hq", "ap-lobby", "ap-warehouse", "ap-dock"), select("SELECT M.NAME FROM ParentChildMapper P"
                + " JOIN ManagedObject M ON M.MOID = P.CHILD_ID WHERE P.PARENT_ID = ? ORDER BY M.MOID", topo().getByName("celona-orchestrator").getMoID()));
    }

    @Test
    @Order(2)
    void anAccessPointUnmanagedEarlierStaysUnderItsOrchestrator() {
        String out = run("rediscover celona-orchestrator");
        // The access-point override from the first test was never cleared, so this rediscovery
        // sees the same list and still prints the unmanaged ap-warehouse as a child.
        assertTrue(out.contains("  child: ap-warehouse (moid "), out);
    }

    @Test
    @Order(3)
    void aTemplateSayingDeleteDeletesTheGoneAccessPoint(@TempDir Path dir) throws Exception {
        // The copy lives in a temporary directory with retention-on-rediscovery switched from
        // UNMANAGE to DELETE, and the shipped file under server.dir is left as it is.
        Path copy = dir.resolve("celona-orchestrator.xml");
        Files.writeString(copy, Files.readString(Paths.get(System.getProperty("server.dir"), "conf", "OpManager", "devicetemplate",
                "celona-orchestrator.xml")).replace("retention-on-rediscovery=\"UNMANAGE\"", "retention-on-rediscovery=\"DELETE\""));
        // Loading the copy into its own DeviceTemplateConfig gives a DELETE provider, while the
        // runner keeps the shipped template.
        DeviceTemplateConfig deleting = new DeviceTemplateConfig(ConfExecService.getInstance());
        deleting.loadFile(copy.toString());
        CelonaApi.answer("/api/v1/access-points.json", "[" + LOBBY + "]");
        // Only LOBBY is listed now, so ap-dock vanishes from the answer. The configuration carries
        // the root's MOID.
        HashMap<?, ?> result = ConfDiscoveryProviderFactory.create(deleting).doRediscovery(config(topo().getByName("celona-orchestrator").getMoID()));
        // If storing fails, the provider's failure reason becomes the assertion message.
        assertEquals(DCStatusCode.DB_PERSIST_SUCCESS.getCode(), result.get("dbPersistStatus"), String.valueOf(result.get("failureReason")));
        // Waits up to 10 s, checking every 50 ms, because ap-dock may still be findable by name
        // just after doRediscovery returns.
        long until = System.currentTimeMillis() + 10_000;
        while (topo().getByName("ap-dock") != null && System.currentTimeMillis() < until) {
            Thread.sleep(50);
        }
        assertNull(topo().getByName("ap-dock"));
        assertNotNull(topo().getByName("ap-lobby"));
    }

    @Test
    @Order(4)
    void rediscoveryNeedsTheRootMOID() throws Exception {
        Hashtable<String, Object> config = config(null);
        ConfDiscoveryProvider provider = ConfDiscoveryProviderFactory.create(ConfTemplateProvider.getInstance().getTemplateXML("Celona Orchestrator"));
        // config(null) leaves parentMOID out of additionalProps, which must make doRediscovery
        // throw ConfException.
        assertThrows(ConfException.class, () -> provider.doRediscovery(config));
    }

    /** What the runner's rediscover hands the provider; a null parent MOID is left out. */
    private static Hashtable<String, Object> config(Long parentMOID) {
        Properties additionalProps = new Properties();
        if (parentMOID != null) {
            additionalProps.put("parentMOID", parentMOID);
        }
        Hashtable<String, Object> config = new Hashtable<>();
        // The credential details are read for the stored device. The credentials entry is a
        // one-element array holding the name celona.
        config.put("credentialDetails", RestAPIV2Util.getCredentialsForDevice("celona-orchestrator"));
        config.put("additionalProps", additionalProps);
        config.put("credentials", new String[]{"celona"});
        return config;
    }
}

/*
 * Exercises discovery, failed discovery and on-demand API requests for the Celona Orchestrator
 * template. Most calls go through the host runner, and two checks use a provider built straight
 * from the template. Discovery runs once in BeforeAll with custom access-point data, and its
 * output is kept for the first test. The other tests either read the stored tree or compare a
 * combined row count before and after, to show that failing or read-only calls store nothing. No
 * test order is fixed, and each endpoint override is cleared in finally.
 */
package com.me.itom.ndm.conf.server;

import static com.me.itom.ndm.conf.HostOutput.run;
import static com.me.itom.ndm.conf.HostOutput.select;
import static com.me.itom.ndm.conf.HostOutput.topo;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.util.NmsUtil;
import com.me.itom.ndm.conf.ConfException;
import com.me.itom.ndm.conf.openfw.OpenFWUtil;
import com.me.itom.ndm.conf.xmlparser.ConfTemplateProvider;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Discovery and the on-demand request of a Celona Orchestrator tree, from the host runner. */
class ConfV2DiscoveryProviderTest {

    private static String discovered;

    /**
     * Discovers once (one orchestrator per host: it has no address of its own). The access points
     * add one with no radios, one repeating an address and one without an address.
     */
    @BeforeAll
    static void discover() throws Exception {
        CelonaApi.start();
        CelonaApi.answer("/api/v1/access-points.json", "["
                + "{\"serialNumber\": \"AP-1001\", \"name\": \"ap-lobby\", \"displayName\": \"AP Lobby\", \"ipAddress\": \"127.0.0.31\", \"dnsName\": \"ap-lobby\","
                + " \"model\": \"AP-22\", \"siteName\": \"HQ\", \"radios\": [{\"band\": \"n48\", \"channel\": 55240}]},"
                + "{\"serialNumber\": \"AP-1004\", \"name\": \"ap-yard\", \"displayName\": \"AP Yard\", \"ipAddress\": \"127.0.0.34\", \"dnsName\": \"ap-yard\","
                + " \"model\": \"AP-24\", \"siteName\": \"Yard\", \"radios\": []},"
                + "{\"serialNumber\": \"AP-1005\", \"name\": \"ap-copy\", \"displayName\": \"AP Copy\", \"ipAddress\": \"127.0.0.31\", \"dnsName\": \"ap-copy\"},"
                + "{\"serialNumber\": \"AP-1006\", \"name\": \"ap-new\", \"displayName\": \"AP New\", \"ipAddress\": \"\", \"dnsName\": \"ap-new\"}]");
        // Discovery runs after the access-point override, so the stored tree reflects those four
        // entries.
        discovered = run("discover \"Celona Orchestrator\" 127.0.0.1 celona");
    }

    @AfterAll
    static void stop() {
        CelonaApi.stop();
    }

    @Test
    void discoverStoresTheTreeWithItsFieldsMappingsAndPolledData() throws Exception {
        assertTrue(discovered.contains("status: DATA_COLLECTION_SUCCESS, stored: DB_PERSIST_SUCCESS"), discovered);
        ManagedObject root = topo().getByName("celona-orchestrator");
        // The orchestrator has no address of its own; the address it was reached at is its DNS name.
        assertEquals("0.0.0.0", root.getProperties().getProperty("ipAddress"));
        assertEquals("127.0.0.1", root.getProperties().getProperty("dnsName"));
        assertEquals("orc-7f3a", fields(root).get("orchestratorId"));
        assertEquals("2", fields(root).get("siteCount"));
        // Sorting by MOID makes the child list comparable as an ordered list.
        assertEquals(List.of("edge-hq", "ap-lobby", "ap-yard"), select("SELECT M.NAME FROM ParentChildMapper P JOIN ManagedObject M ON M.MOID = P.CHILD_ID"
                + " WHERE P.PARENT_ID = ? ORDER BY M.MOID", root.getMoID()));
        assertEquals("AP-1001", fields(topo().getByName("ap-lobby")).get("serialNumber"));
        assertTrue(fields(topo().getByName("ap-lobby")).get("radios").contains("55240"));
        // An empty table leaves the entity in the tree with its other fields.
        assertEquals("Yard", fields(topo().getByName("ap-yard")).get("siteName"));
        // The root polls itself; the children's status comes from the orchestrator's bulk answer.
        assertEquals(List.of("stat RESTAPIV3 true", "Celona-ConnectedUEs RESTAPI true"), polledData("celona-orchestrator"));
        // A child gets a stat poll entry that is stored inactive; only the root's entries are
        // active.
        assertEquals(List.of("stat RESTAPIV3 false"), polledData("ap-yard"));
    }

    @Test
    void dropsAccessPointsWithARepeatedOrEmptyAddress() {
        assertNull(topo().getByName("ap-copy"));
        assertNull(topo().getByName("ap-new"));
    }

    @Test
    void failedCollectionOrPersistPrintsStatusAndReasonAndAddsNoDevice() throws Exception {
        // The summed row count must come out equal after both failed discoveries.
        String rows = count();
        // The second credential uses the same port with apiKey k0, which the server answers with
        // HTTP 401. The runner prints this as CREDENTIAL_FAILURE together with the reason.
        APIDBUtil.addCredential("celona-old", "REST API", null, Map.of("port", String.valueOf(CelonaApi.port()), "apiKey", "k0"));
        String rejected = run("discover \"Celona Orchestrator\" 127.0.0.1 celona-old");
        assertTrue(rejected.contains("status: CREDENTIAL_FAILURE\ndiscovery failed: HTTP 401 from http://127.0.0.1:"), rejected);
        // This orchestrator answer has a display name but no name field. Collection goes through,
        // but storing fails with DB_PERSIST_FAILURE.
        CelonaApi.answer("/api/v1/orchestrator.json", "{\"orchestratorId\": \"orc-9\", \"displayName\": \"No name\"}");
        try {
            String unnamed = run("discover \"Celona Orchestrator\" 127.0.0.1 celona");
            assertTrue(unnamed.contains("status: DB_PERSIST_FAILURE\ndiscovery failed: "), unnamed);
        } finally {
            CelonaApi.answer("/api/v1/orchestrator.json", null);
        }
        assertEquals(rows, count());
    }

    @Test
    void apiRequestAnswersPerKeyAndStoresNothing() throws Exception {
        String rows = count();
        // Each row of each requested key is printed as the key followed by that row's fields;
        // nothing is stored.
        String answer = run("api-request celona-orchestrator sites alarms");
        assertTrue(answer.startsWith("> api-request celona-orchestrator sites alarms\nstatus: DATA_COLLECTION_SUCCESS\n"), answer);
        assertTrue(answer.contains("sites: {accessPoints=1, name=HQ, siteId=site-1}\nsites: {accessPoints=1, name=Warehouse, siteId=site-2}\n"
                + "alarms: {alarmId=al-31, message=Access point offline, severity=major, source=ap-warehouse}"), answer);
        assertEquals(rows, count());
    }

    @Test
    void onDemandRequestNeedsKeysAndReportsAnUnknownOne() throws Exception {
        // The provider is built directly so that an empty key list can be passed, which must throw
        // ConfException. The runner call after it shows that each key is reported on its own:
        // sites succeeds while nosuch fails.
        ConfDiscoveryProvider provider = ConfDiscoveryProviderFactory.create(ConfTemplateProvider.getInstance().getTemplateXML("Celona Orchestrator"));
        Hashtable<String, Object> config = new Hashtable<>();
        config.put("credentialDetails", new Properties());
        config.put("onDemandApiRequestKeys", new ArrayList<String>());
        assertThrows(ConfException.class, () -> provider.doOnDemandApiRequest(config));
        String unknown = run("api-request celona-orchestrator sites nosuch");
        assertTrue(unknown.contains("request sites: DATA_COLLECTION_SUCCESS\nrequest nosuch: DATA_COLLECTION_FAILURE\n"), unknown);
    }

    /**
     * Returns the device's stored scalar fields, keyed by field name.
     */
    private static Map<String, String> fields(ManagedObject mo) throws Exception {
        return OpenFWUtil.getInstance().getAllScalarDataForDevice(mo.getMoID());
    }

    /**
     * Gives each poll entry of one agent as "name group active", in the order PollAPI returns
     * them, because the tests compare ordered lists.
     */
    private static List<String> polledData(String agent) {
        Properties match = new Properties();
        match.setProperty("agent", agent);
        List<String> pds = new ArrayList<>();
        for (PolledData pd : ((PollAPI) NmsUtil.getAPI("PollAPI")).getObjects("PolledData", match)) {
            pds.add(pd.getName() + " " + pd.getGroupName() + " " + pd.isActive());
        }
        return pds;
    }

    /**
     * A single query adds the three table counts and returns the sum as text. For example, 10
     * objects, 3 poll entries and 4 mappings give "17".
     */
    private static String count() throws Exception {
        return select("SELECT (SELECT COUNT(*) FROM ManagedObject) + (SELECT COUNT(*) FROM POLLEDDATA) + (SELECT COUNT(*) FROM ParentChildMapper)").get(0);
    }
}

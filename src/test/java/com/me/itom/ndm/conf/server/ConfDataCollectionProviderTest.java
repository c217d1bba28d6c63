/*
 * Drives the runner's poll command against the CelonaApi server, which is started and discovered
 * once for the class, and checks both the printed result and the stored poll data. The tests run
 * in a fixed order. Each later test overrides some endpoint answers and clears them again in a
 * finally block, so the next test starts from the default answers. The first test checks the
 * normal path. The others break the grouped orchestrator request or the children's listing and
 * check which statuses are still audited.
 */
package com.me.itom.ndm.conf.server;

import static com.me.itom.ndm.conf.HostOutput.run;
import static com.me.itom.ndm.conf.HostOutput.topo;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.util.NmsUtil;
import com.me.itom.ndm.conf.openfw.OpenFWUtil;

import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Polling a Celona Orchestrator tree with the shipped templates, from the runner's poll command:
 * the orchestrator's monitors go in one grouped request, its "stat" answer sets availability, and
 * the dependent monitor sets each child's from the child's own row.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ConfDataCollectionProviderTest {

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
    void pollStoresConvertedValuesSetsAvailabilityAndReschedulesTheStatusPoll() throws Exception {
        String out = run("poll celona-orchestrator");
        // The expected text has the root's status, then its converted value keyed by -1, then each
        // child's status. With the default answers ap-warehouse is Critical and the rest are
        // Clear.
        assertTrue(out.contains("RESTAPI/SPOLL: 2 polled data handed to ConfDataCollectionProvider\n"
                + "stat: status 5 (Clear)\nCelona-ConnectedUEs = {-1=42.0}\nedge-hq stat: status 5 (Clear)\n"
                + "ap-lobby stat: status 5 (Clear)\nap-warehouse stat: status 1 (Critical)\n"), out);
        PolledData stat = polledData("celona-orchestrator", "stat");
        // The status poll is rescheduled one interval later. The next time must equal the last
        // poll time plus 300000 ms, which is five minutes.
        assertEquals(stat.getLastTimeValue() + 300_000, stat.getTimeVal());
        // The access point's status monitor leaves its inventory fields alone.
        assertEquals("AP-1001", OpenFWUtil.getInstance().getAllScalarDataForDevice(topo().getByName("ap-lobby").getMoID()).get("serialNumber"));
    }

    @Test
    @Order(2)
    void aMonitorFailingInTheGroupedRequestIsAuditedAndTheOtherIsStillProcessed() {
        // health.json answers with a zero uptime and stats.json with truncated JSON. Both monitors
        // are in the same grouped request, yet stat is still audited as Critical while
        // Celona-ConnectedUEs is reported as failed.
        CelonaApi.answer("/api/v1/health.json", "{\"uptime\": 0}");
        CelonaApi.answer("/api/v1/stats.json", "{");
        try {
            String out = run("poll celona-orchestrator");
            assertTrue(out.contains("\nstat: status 1 (Critical)\n"), out);
            assertTrue(out.contains("\nCelona-ConnectedUEs: failed: Problem in collecting data from this entity\n"), out);
        } finally {
            // Clearing the overrides in finally keeps a failed assertion from carrying broken
            // answers into the later tests.
            CelonaApi.answer("/api/v1/health.json", null);
            CelonaApi.answer("/api/v1/stats.json", null);
        }
    }

    @Test
    @Order(3)
    void dependentMonitorSetsOnlyTheChildrenWhoseRowsItFinds() {
        // AP-9999 matches no discovered child and ap-lobby's row is absent, so only ap-warehouse
        // is set, now Clear with an uptime of 60. The truncated edges answer must not print a
        // failed line either.
        CelonaApi.answer("/api/v1/access-points.json", "[{\"serialNumber\": \"AP-9999\", \"uptime\": 0}, {\"serialNumber\": \"AP-1002\", \"uptime\": 60}]");
        CelonaApi.answer("/api/v1/edges.json", "{");
        try {
            String out = run("poll celona-orchestrator");
            assertTrue(out.contains("\nap-warehouse stat: status 5 (Clear)\n"), out);
            assertFalse(out.contains("ap-lobby") || out.contains("edge-hq") || out.contains("failed"), out);
        } finally {
            CelonaApi.answer("/api/v1/access-points.json", null);
            CelonaApi.answer("/api/v1/edges.json", null);
        }
    }

    /** An availability answer without its value leaves the status as it was, unaudited, for the root as for its children. */
    @Test
    @Order(4)
    void aStatusAnswerWithoutItsValueIsNotAudited() {
        // Both answers carry a status string but no uptime value.
        CelonaApi.answer("/api/v1/health.json", "{\"status\": \"online\"}");
        CelonaApi.answer("/api/v1/access-points.json", "[{\"serialNumber\": \"AP-1001\", \"status\": \"online\"}]");
        try {
            String out = run("poll celona-orchestrator");
            assertFalse(out.contains("failed"), out);
            assertFalse(out.contains("\nstat: ") || out.contains("ap-lobby"), out);
        } finally {
            CelonaApi.answer("/api/v1/health.json", null);
            CelonaApi.answer("/api/v1/access-points.json", null);
        }
    }

    /**
     * Matches PolledData by both agent and name through the host's PollAPI and takes the first
     * match, so it fails when nothing matches.
     */
    private static PolledData polledData(String agent, String name) {
        Properties match = new Properties();
        match.setProperty("agent", agent);
        match.setProperty("name", name);
        return ((PollAPI) NmsUtil.getAPI("PollAPI")).getObjects("PolledData", match).get(0);
    }
}

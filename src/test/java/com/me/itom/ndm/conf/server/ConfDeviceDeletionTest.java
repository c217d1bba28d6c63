/*
 * Checks the runner's show and delete commands on a Celona tree that is discovered once for the
 * class. The tests are ordered because each delete changes the tree the next test sees. The
 * orchestrator's MOID is captured before anything is deleted. After its deletion it can no longer
 * be found by name, but it is still needed to check the parent-child table.
 */
package com.me.itom.ndm.conf.server;

import static com.me.itom.ndm.conf.HostOutput.run;
import static com.me.itom.ndm.conf.HostOutput.select;
import static com.me.itom.ndm.conf.HostOutput.topo;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.opmanager.server.category.CategoryHandler;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The host's delete of conf devices and its reporting server, on a discovered Celona tree. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ConfDeviceDeletionTest {

    private static long orchestratorId;

    @BeforeAll
    static void discover() throws Exception {
        CelonaApi.startAndDiscover();
        orchestratorId = topo().getByName("celona-orchestrator").getMoID();
    }

    @AfterAll
    static void stop() {
        CelonaApi.stop();
    }

    @Test
    @Order(1)
    void showNamesTheOrchestratorAsItsChildrensReportingServer() {
        assertTrue(run("show ap-lobby").contains("\nreporting server: celona-orchestrator\n"));
        // The orchestrator's template names no reporting device type.
        assertTrue(run("show celona-orchestrator").contains("\nreporting server: null\n"));
    }

    @Test
    @Order(2)
    void deletingAChildTakesOnlyItself() throws Exception {
        assertEquals("> delete ap-warehouse\ndeleted ap-warehouse\n", run("delete ap-warehouse"));
        // ap-warehouse was deleted just above, so only edge-hq and ap-lobby remain as children.
        assertTrue(run("show celona-orchestrator").contains("\nchildren: [edge-hq, ap-lobby]\n"));
    }

    @Test
    @Order(3)
    void deletingTheOrchestratorTakesItsChildrenButThePreservedEdge() throws Exception {
        // These MOIDs are read before the delete because topo() cannot find the devices by name
        // afterwards.
        long lobbyId = topo().getByName("ap-lobby").getMoID();
        long edgeId = topo().getByName("edge-hq").getMoID();
        // Only ap-lobby is reported as a deleted child: ap-warehouse is already gone and edge-hq
        // is kept.
        assertEquals("> delete celona-orchestrator\ndeleted celona-orchestrator, with the children ap-lobby\n",
                run("delete celona-orchestrator"));
        assertNull(topo().getByName("celona-orchestrator"));
        assertNull(topo().getByName("ap-lobby"));
        String table = CategoryHandler.getInstance().getDFTableName("Wireless");
        // The Wireless category's data table must keep edge-hq's row alone.
        assertEquals(List.of(String.valueOf(edgeId)), select("SELECT MOID FROM " + table));
        // No mapping row may still refer to the orchestrator or ap-lobby, whether as parent or as
        // child.
        assertEquals(List.of(), select("SELECT PARENT_ID FROM ParentChildMapper WHERE PARENT_ID IN (" + orchestratorId + ", " + lobbyId + ")"
                + " OR CHILD_ID IN (" + orchestratorId + ", " + lobbyId + ")"));
        // Poll entries must remain for edge-hq alone.
        assertEquals(List.of("edge-hq"), select("SELECT DISTINCT AGENT FROM POLLEDDATA"));
        // The edge stays with its fields; it has no orchestrator to report through any more.
        String edge = run("show edge-hq");
        assertTrue(edge.contains("serialNumber=EE-2001") && edge.contains("\nreporting server: null\n"), edge);
    }
}

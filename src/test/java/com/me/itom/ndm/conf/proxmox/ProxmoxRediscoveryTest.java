/*
 * Discovers the example node once for the class and keeps its MOID, then rediscovers it under
 * changed API answers: a VM list where one VM is gone and a new one appears, and a nodes answer
 * with a single bare pve1 entry. A gone VM is flagged removed rather than deleted, and a new one
 * is appended. All tests share one database, so state one test leaves is seen by the other; the
 * nodes answer is restored in finally.
 */
package com.me.itom.ndm.conf.proxmox;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.me.itom.ndm.conf.HostOutput;
import com.me.itom.ndm.eum.fw.DCStatusCode;

import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ProxmoxRediscoveryTest {

    private static long node;

    @BeforeAll
    static void discover() throws Exception {
        ProxmoxApi.start();
        // Setup fails unless the first discovery persisted.
        assertEquals(DCStatusCode.DB_PERSIST_SUCCESS.getCode(), ProxmoxApi.discover("Proxmox Node").get("dbPersistStatus"));
        node = ProxmoxApi.moid("127.0.0.1");
    }

    @AfterAll
    static void stop() {
        ProxmoxApi.stop();
    }

    @Test
    void handsGoneVirtualMachineToRemovalAndAddsNewOne() throws Exception {
        // qemu-after.json from examples/proxmox replaces pve1's VM list from now on.
        ProxmoxApi.answer("/api/nodes/pve1/qemu.json", ProxmoxApi.example("qemu-after.json"));
        HashMap result = ProxmoxApi.rediscover("Proxmox Node", node);
        assertEquals(DCStatusCode.DB_PERSIST_SUCCESS.getCode(), result.get("dbPersistStatus"), String.valueOf(result.get("failureReason")));
        assertEquals(List.of("Proxmox-Node 127.0.0.1 true false",
                "Proxmox-VM 127.0.0.11 true true", "Proxmox-VM 127.0.0.12 true false", "Proxmox-VM - false false",
                "Proxmox-Container 127.0.0.61 true false",
                "Proxmox-StoragePool local false false", "Proxmox-StoragePool nfs-backup false false",
                "Proxmox-ResourcePool - false false",
                "Proxmox-VM 127.0.0.13 true false"), ProxmoxApi.entities(node));
        // The VMs' managed-object mappings carry the same removed flags, ordered by name.
        assertEquals(List.of("127.0.0.11 true", "127.0.0.12 false", "127.0.0.13 false"), HostOutput.select("SELECT M.NAME, E.IS_REMOVED"
                + " FROM VirtualEntityToMOMapping E JOIN ManagedObject M ON M.MOID = E.ENTITY_MOID WHERE M.TYPE IN ('Linux', 'Windows') ORDER BY M.NAME"));
        // The pool keeps its container and storage members; the gone virtual machine is no longer one.
        assertEquals(List.of("Proxmox-Container", "Proxmox-StoragePool"), HostOutput.select("SELECT P.ENTITY_TYPE FROM VirtualRPoolToVEntityMapping R"
                + " JOIN VirtualEntityToParentMapping P ON P.ENTITY_ID = R.ENTITY_ID ORDER BY P.ENTITY_TYPE"));
    }

    @Test
    void removesTheDisksOfNodeThatReportsNone() throws Exception {
        // The node entry carries only these fields.
        ProxmoxApi.answer("/api/nodes.json", "[{\"entitytype\": \"node\", \"nodename\": \"pve1\", \"displayName\": \"pve1\","
                + " \"unique_id\": \"node/pve1\", \"online\": \"1\", \"local\": \"1\"}]");
        try {
            HashMap result = ProxmoxApi.rediscover("Proxmox Node", node);
            assertEquals(DCStatusCode.DB_PERSIST_SUCCESS.getCode(), result.get("dbPersistStatus"), String.valueOf(result.get("failureReason")));
            // All disks are gone while the host row stays: counts 0 and 1.
            assertEquals(List.of("0 1"), HostOutput.select("SELECT (SELECT COUNT(*) FROM VirtualStorageDiskInfo), (SELECT COUNT(*) FROM VirtualHostInfo)"));
        } finally {
            // null brings back the example file, even when an assertion above failed.
            ProxmoxApi.answer("/api/nodes.json", null);
        }
    }
}

/*
 * Checks cluster discovery against the example Proxmox API: a second node pve2 is spliced into the
 * nodes answer, then discovering a "Proxmox Cluster" must store the cluster lab as parent of both
 * nodes, their guests and pools. A second discovery must be refused. Answers set with
 * ProxmoxApi.answer stay in force for the rest of the class.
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

class ProxmoxClusterDiscoveryTest {

    @BeforeAll
    static void start() throws Exception {
        ProxmoxApi.start();
    }

    @AfterAll
    static void stop() {
        ProxmoxApi.stop();
    }

    /** Two nodes under the cluster; the storage both share is one pool. */
    @Test
    void clusterIsParentOfItsNodesAndTheirEntities() throws Exception {
        String nodes = ProxmoxApi.example("api/nodes.json");
        ProxmoxApi.answer("/api/nodes.json", nodes.substring(0, nodes.lastIndexOf(']'))
                + ", {\"entitytype\": \"node\", \"nodename\": \"pve2\", \"displayName\": \"pve2\", \"unique_id\": \"node/pve2\","
                + " \"online\": \"1\", \"local\": \"0\", \"ipAddressNode\": \"127.0.0.2\"}]");
        // pve2 has no guests, so every VM and container expected below comes from the example
        // node.
        ProxmoxApi.answer("/api/nodes/pve2/qemu.json", "[]");
        ProxmoxApi.answer("/api/nodes/pve2/lxc.json", "[]");
        String storage = ProxmoxApi.example("api/nodes/pve1/storage.json");
        // pve2's storage keeps pve1's array from the nfs-backup object on, so both nodes report
        // nfs-backup; it must still give one pool, named with the cluster prefix as
        // lab_nfs-backup.
        ProxmoxApi.answer("/api/nodes/pve2/storage.json", "[" + storage.substring(storage.indexOf("{\"name\": \"nfs-backup\"")));

        HashMap result = ProxmoxApi.discover("Proxmox Cluster");
        // The failure reason is the assertion message, so a failed persist shows why.
        assertEquals(DCStatusCode.DB_PERSIST_SUCCESS.getCode(), result.get("dbPersistStatus"), String.valueOf(result.get("failureReason")));
        long cluster = ProxmoxApi.moid("lab");
        // Rows are entity type, managed-object name or -, monitored and removed flags, by entity
        // id.
        assertEquals(List.of("Proxmox-Node 127.0.0.1 true false", "Proxmox-Node 127.0.0.2 true false",
                "Proxmox-VM 127.0.0.11 true false", "Proxmox-VM 127.0.0.12 true false", "Proxmox-VM - false false",
                "Proxmox-Container 127.0.0.61 true false",
                "Proxmox-StoragePool lab_local false false", "Proxmox-StoragePool lab_nfs-backup false false",
                "Proxmox-ResourcePool - false false"), ProxmoxApi.entities(cluster));
        // The cluster is the parent entity, with its own MOID as PARENT_MOID.
        assertEquals(List.of("lab Proxmox-Cluster " + cluster), HostOutput.select("SELECT C.CLUSTER_NAME, P.ENTITY_TYPE, P.PARENT_MOID"
                + " FROM VirtualClusterInfo C JOIN VirtualParentEntity P ON P.PARENT_MOID = C.MOID"));
        assertEquals(List.of(ProxmoxApi.moid("127.0.0.1") + ""), HostOutput.select("SELECT MOID FROM RESTAPICREDENTIALMAP"));

        HashMap again = ProxmoxApi.discover("Proxmox Cluster");
        // The name lab is already stored; the reason joins message and name with '-'.
        assertEquals("Cluster already exists-lab", again.get("failureReason"));
    }
}

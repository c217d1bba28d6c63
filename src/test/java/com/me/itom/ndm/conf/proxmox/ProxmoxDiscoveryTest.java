package com.me.itom.ndm.conf.proxmox;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.me.itom.ndm.conf.HostOutput;
import com.me.itom.ndm.eum.fw.DCStatusCode;

import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ProxmoxDiscoveryTest {

    @BeforeAll
    static void start() throws Exception {
        ProxmoxApi.start();
    }

    @AfterAll
    static void stop() {
        ProxmoxApi.stop();
    }

    @Test
    void discoversNodeWithItsEntitiesAndRefusesItAgain() throws Exception {
        HashMap result = ProxmoxApi.discover("Proxmox Node");
        assertEquals(DCStatusCode.DB_PERSIST_SUCCESS.getCode(), result.get("dbPersistStatus"), String.valueOf(result.get("failureReason")));
        // The node's managed object is named by its address, and its entities hang under its MOID.
        long node = ProxmoxApi.moid("127.0.0.1");
        // Without a cluster the storage pools keep their plain names; one VM has no managed object
        // (-) and is not monitored.
        assertEquals(List.of("Proxmox-Node 127.0.0.1 true false",
                "Proxmox-VM 127.0.0.11 true false", "Proxmox-VM 127.0.0.12 true false", "Proxmox-VM - false false",
                "Proxmox-Container 127.0.0.61 true false",
                "Proxmox-StoragePool local false false", "Proxmox-StoragePool nfs-backup false false",
                "Proxmox-ResourcePool - false false"), ProxmoxApi.entities(node));
        // Containers are left out by the query; the node gets type Proxmox Node and display name
        // pve1, the VMs their OS as type, so backup01 has no managed object here.
        assertEquals(List.of("127.0.0.1 Proxmox Node pve1", "127.0.0.11 Linux web01", "127.0.0.12 Windows db01"),
                HostOutput.select("SELECT NAME, TYPE, DISPLAYNAME FROM ManagedObject WHERE CLASSNAME = 'OpManagerObject' AND TYPE <> 'Proxmox Container' ORDER BY MOID"));
        // UNION ALL keeps each part's order; the inner ORDER BY sits in subqueries so VM and
        // storage pool rows come by id, and the resource pool prod counts 3 members.
        assertEquals(List.of("pve1 127.0.0.1 online", "web01 Linux", "db01 Windows", "backup01 Linux", "cache01 running", "local enabled",
                        "nfs-backup enabled", "prod 3"),
                HostOutput.select("SELECT HOST_NAME || ' ' || HOST_IP || ' ' || STATUS FROM VirtualHostInfo"
                        + " UNION ALL SELECT * FROM (SELECT VM_NAME || ' ' || OS_TYPE FROM VirtualVMInfo ORDER BY VM_ID)"
                        + " UNION ALL SELECT CONTAINER_NAME || ' ' || STATUS FROM VirtualContainerInfo"
                        + " UNION ALL SELECT * FROM (SELECT SPOOL_NAME || ' ' || STATUS FROM VirtualStoragePoolInfo ORDER BY SPOOL_ID)"
                        + " UNION ALL SELECT RPOOL_NAME || ' ' || (SELECT COUNT(*) FROM VirtualRPoolToVEntityMapping M WHERE M.RPOOL_ID = R.RPOOL_ID)"
                        + " FROM VirtualResourcePoolInfo R"));
        // Two disks and three volumes are stored for the node.
        assertEquals(List.of("2 3"), HostOutput.select("SELECT (SELECT COUNT(*) FROM VirtualStorageDiskInfo), (SELECT COUNT(*) FROM VirtualStorageVolumeInfo)"));
        // The map links the node's MOID to pve-cred through the credential id.
        assertEquals(List.of(node + " pve-cred"), HostOutput.select("SELECT R.MOID, C.CREDENTIALNAME FROM RESTAPICREDENTIALMAP R"
                + " JOIN CredentialManager C ON C.CREDENTIALID = R.CREDENTIALID"));

        HashMap again = ProxmoxApi.discover("Proxmox Node");
        // The refusal is reported under status, not the dbPersistStatus key checked on success.
        assertEquals(DCStatusCode.DB_PERSIST_FAILURE.getCode(), again.get("status"));
        assertEquals("Node already exists-127.0.0.1", again.get("failureReason"));
        // The refused run leaves the single host row in place.
        assertEquals(List.of("1"), HostOutput.select("SELECT COUNT(*) FROM VirtualHostInfo"));
    }
}

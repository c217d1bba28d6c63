/*
 * Drives the host runner's command lines, in this JVM and in a child process, and checks what the
 * conf module sees afterwards. It covers credentials kept across a restart, the snapshot cache and
 * template map after reload, credential properties read by OpenFWUtil, and the session pool after
 * a credential changes. The host starts once, and run shares one runner, so credentials and cached
 * templates carry over between tests.
 */
package com.me.itom.ndm.conf;

import static com.me.itom.ndm.conf.HostOutput.run;
import static com.me.itom.ndm.conf.HostOutput.runProcess;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.opmanager.server.HostRunner;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.WritableDataObject;
import com.me.itom.ndm.conf.config.DeviceTemplateConfig;
import com.me.itom.ndm.conf.openfw.OpenFWUtil;
import com.me.itom.ndm.conf.snap.service.SnapConfigService;
import com.me.itom.ndm.conf.xmlparser.ConfTemplateProvider;
import com.me.itom.ndm.eum.sessionmgr.DeviceSessionPoolMgr;

import java.net.http.HttpClient;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Start, stop, reload and credentials, as the host runner drives them. */
class ConfUtilTest {

    @BeforeAll
    static void start() throws Exception {
        HostRunner.startHost();
    }

    @Test
    void theRunnerStopsAndKeepsItsDataForTheNextStart(@TempDir Path dir) throws Exception {
        // Two separate processes use the same file database under dir. The first adds a credential
        // and quits. The second gets no quit and still prints stopped, and it finds the stored
        // credential to update. Ids are matched as \d+ because the database assigns them.
        String first = runProcess(dir, List.of(), "credential add keep Linux username=u password=p", "quit");
        assertTrue(first.matches("> credential add keep Linux username=u password=p\ncredential keep added, id \\d+\nstopped\n"), first);
        String second = runProcess(dir, List.of(), "credential update keep password=q");
        assertTrue(second.matches("> credential update keep password=q\ncredential keep updated, cached sessions of id \\d+ dropped\nstopped\n"), second);
    }

    @Test
    void reloadDropsTheCachedSnapshotsOnly() throws Exception {
        // The snapshot page of a conf device type, cached by its first use.
        WritableDataObject confPackage = new WritableDataObject();
        // Records device type 111 the way the module does, with its package rows and its Wireless
        // columns, before its snapshot configuration is requested and cached.
        OpenFWUtil.getInstance().processScriptDevicePackageEntries(-1L, null, 111L, confPackage);
        DataAccess.add(confPackage);
        OpenFWUtil.getInstance().performCategoryColumnAllocation(111, "Wireless", Map.of("Sites", 2));
        SnapConfigService.getInstance().getConfiguration("Celona Orchestrator", "Wireless");
        assertTrue(SnapConfigService.getInstance().isConfigurationCached("Celona Orchestrator"));
        // A template with a snapshot of its own and one without.
        assertNotNull(ConfTemplateProvider.getInstance().getTemplateXML("Celona Orchestrator").getDeviceSnapshot());
        DeviceTemplateConfig plain = ConfTemplateProvider.getInstance().getTemplateXML("Proxmox Node");

        // Reload removes the cached snapshot page and the template that has a snapshot of its own.
        // The Proxmox template, which has none, stays in the map as the very same object.
        assertEquals("> reload\nreloaded\n", run("reload"));
        assertFalse(SnapConfigService.getInstance().isConfigurationCached("Celona Orchestrator"));
        assertFalse(ConfTemplateProvider.getInstance().getDeviceTemplateMap().containsKey("Celona Orchestrator"));
        assertSame(plain, ConfTemplateProvider.getInstance().getDeviceTemplateMap().get("Proxmox Node"));
    }

    @Test
    void theModuleReadsACredentialAddedByTheRunner() {
        run("credential add rest-1 \"REST API\" username=admin password=pw port=8443");
        // The type is quoted as "REST API" so it stays one argument, and it reads back as rest.
        // Each key=value option becomes a script property, with port as the string 8443.
        assertEquals(Map.of("credtype", "rest", "error", "reason"), OpenFWUtil.getInstance().getTestCredentialResponseKeys("rest-1"));
        assertEquals(Map.of("username", "admin", "password", "pw", "port", "8443"),
                OpenFWUtil.getInstance().getCredentialPropsForScriptExecution("rest-1"));
    }

    @Test
    void changingOrDeletingACredentialDropsItsSessions() throws Exception {
        run("credential add rest-2 \"REST API\" username=admin password=pw");
        // The pool keys its sessions by credential id, so the id is read from the stored details.
        long id = Long.parseLong(APIDBUtil.getInstance().getCredentialDetails("rest-2").getProperty("credentialId"));
        DeviceSessionPoolMgr pool = DeviceSessionPoolMgr.getInstance();
        HttpClient session = pool.getClient(id, "https://127.0.0.1:1", null);

        run("credential update rest-2 password=new");
        HttpClient newSession = pool.getClient(id, "https://127.0.0.1:1", null);
        // Both the update and the delete give a new client for the same id and URL, so the cached
        // session was dropped each time.
        assertNotSame(session, newSession);
        run("credential delete rest-2");
        assertNotSame(newSession, pool.getClient(id, "https://127.0.0.1:1", null));
    }
}

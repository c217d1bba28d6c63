package com.me.itom.ndm.conf;

import static com.me.itom.ndm.conf.HostOutput.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.itom.framework.credential.CredentialManager;
import com.adventnet.me.opmanager.server.HostRunner;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.WritableDataObject;
import com.manageengine.opmanager.server.restapi.RESTAPIUtil;
import com.manageengine.opmanager.server.restapi.fw.RestAPIV2Util;
import com.me.itom.ndm.conf.config.DeviceTemplateConfig;
import com.me.itom.ndm.conf.openfw.OpenFWUtil;
import com.me.itom.ndm.conf.snap.service.SnapConfigService;
import com.me.itom.ndm.conf.xmlparser.ConfTemplateProvider;
import com.me.itom.ndm.eum.sessionmgr.DeviceSessionPoolMgr;

import java.io.File;
import java.net.http.HttpClient;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Start, stop, reload and credentials, as the host runner drives them. */
class ConfUtilTest {

    @BeforeAll
    static void start() throws Exception {
        HostRunner.startHost();
    }

    /** Runs the runner in its own process on a database in dir, with the input on standard input; returns standard output. */
    private static String runnerProcess(Path dir, String input) throws Exception {
        File in = Files.writeString(dir.resolve("in.txt"), input).toFile();
        File out = dir.resolve("out.txt").toFile();
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Dserver.dir=" + System.getProperty("server.dir"), "-Dconf.db.url=jdbc:h2:file:" + dir.resolve("conf"),
                "-cp", System.getProperty("java.class.path"), HostRunner.class.getName())
                .redirectInput(in).redirectOutput(out).redirectError(dir.resolve("err.txt").toFile()).start();
        if (!p.waitFor(90, TimeUnit.SECONDS)) {
            p.destroyForcibly();
        }
        assertEquals(0, p.exitValue());
        return Files.readString(out.toPath());
    }

    @Test
    void theRunnerStopsOnQuitAndKeepsItsDataForTheNextStart(@TempDir Path dir) throws Exception {
        String first = runnerProcess(dir, "credential add keep Linux username=u password=p\nreload\nquit\ncredential delete keep\n");
        assertTrue(first.matches("> credential add keep Linux username=u password=p\ncredential keep added, id \\d+\n"
                + "> reload\nreloaded\nstopped\n"), first);
        String second = runnerProcess(dir, "credential update keep password=q\n");
        assertTrue(second.matches("> credential update keep password=q\ncredential keep updated, cached sessions of id \\d+ dropped\nstopped\n"), second);
    }

    @Test
    void reloadDropsTheCachedSnapshotsOnly() throws Exception {
        // The snapshot page of a conf device type, cached by its first use.
        WritableDataObject confPackage = new WritableDataObject();
        OpenFWUtil.getInstance().processScriptDevicePackageEntries(-1L, null, 111L, confPackage);
        DataAccess.add(confPackage);
        OpenFWUtil.getInstance().performCategoryColumnAllocation(111, "Wireless", Map.of("Sites", 2));
        SnapConfigService.getInstance().getConfiguration("Celona Orchestrator", "Wireless");
        assertTrue(SnapConfigService.getInstance().isConfigurationCached("Celona Orchestrator"));
        // A template with a snapshot of its own and one without.
        assertNotNull(ConfTemplateProvider.getInstance().getTemplateXML("Celona Orchestrator").getDeviceSnapshot());
        DeviceTemplateConfig plain = ConfTemplateProvider.getInstance().getTemplateXML("Proxmox Node");

        assertEquals("> reload\nreloaded\n", run("reload"));
        assertFalse(SnapConfigService.getInstance().isConfigurationCached("Celona Orchestrator"));
        assertFalse(ConfTemplateProvider.getInstance().getDeviceTemplateMap().containsKey("Celona Orchestrator"));
        assertSame(plain, ConfTemplateProvider.getInstance().getDeviceTemplateMap().get("Proxmox Node"));
    }

    @Test
    void aCredentialAddedByTheRunnerReadsAlikeEverywhere() throws Exception {
        run("credential add rest-1 \"REST API\" username=admin password=pw port=8443");
        Properties details = APIDBUtil.getInstance().getCredentialDetails("rest-1");
        String id = details.getProperty("credentialId");
        assertEquals("REST API", details.getProperty("type"));
        assertEquals(Map.of("credtype", "rest", "error", "reason"), OpenFWUtil.getInstance().getTestCredentialResponseKeys("rest-1"));
        assertEquals(details, CredentialManager.getInstance().getRESTAPICredentialDetails("rest-1"));
        assertEquals(Map.of("username", "admin", "password", "pw", "port", "8443"),
                OpenFWUtil.getInstance().getCredentialPropsForScriptExecution("rest-1"));

        Properties props = new Properties();
        props.setProperty("name", "rest-dev");
        props.setProperty("type", "Celona Orchestrator");
        props.setProperty("ipAddress", "127.0.0.9");
        OpManagerObject device = new OpManagerObject();
        device.setProperties(props);
        ((TopoAPI) NmsUtil.getAPI("TopoAPI")).addObject(device);
        RESTAPIUtil.getInstance().addRestAPIForDevice(device.getMoID(), Long.parseLong(id));
        Properties forDevice = RestAPIV2Util.getCredentialsForDevice("rest-dev");
        assertEquals("127.0.0.9", forDevice.getProperty("hostName"));
        assertEquals(id, forDevice.getProperty("credentialId"));
        assertEquals("admin", forDevice.getProperty("username"));
    }

    @Test
    void changingOrDeletingACredentialDropsItsSessions() throws Exception {
        run("credential add rest-2 \"REST API\" username=admin password=pw");
        long id = Long.parseLong(APIDBUtil.getInstance().getCredentialDetails("rest-2").getProperty("credentialId"));
        DeviceSessionPoolMgr pool = DeviceSessionPoolMgr.getInstance();
        HttpClient session = pool.getClient(id, "https://127.0.0.1:1", null);

        assertEquals("> credential update rest-2 password=new\ncredential rest-2 updated, cached sessions of id " + id + " dropped\n",
                run("credential update rest-2 password=new"));
        assertEquals("admin", APIDBUtil.getInstance().getCredentialDetails("rest-2").getProperty("username"));
        assertEquals("new", APIDBUtil.getInstance().getCredentialDetails("rest-2").getProperty("password"));
        HttpClient newSession = pool.getClient(id, "https://127.0.0.1:1", null);
        assertNotSame(session, newSession);

        run("credential delete rest-2");
        assertTrue(APIDBUtil.getInstance().getCredentialDetails("rest-2").isEmpty());
        assertNotSame(newSession, pool.getClient(id, "https://127.0.0.1:1", null));
    }

    @Test
    void badCredentialCommandsPrintOneLine() {
        run("credential add dup Linux a=b");
        String out = run("credential add dup Linux a=b", "credential update nosuch a=b", "credential delete", "credential rename dup",
                "credential add odd Linux novalue");
        assertTrue(out.matches("> credential add dup Linux a=b\nerror: credential 'dup' already exists \\(id \\d+\\)\n"
                + "> credential update nosuch a=b\nerror: unknown credential 'nosuch'\n"
                + "> credential delete\nerror: missing argument <name>\n"
                + "> credential rename dup\nerror: unknown credential operation 'rename' \\(known: add, update, delete\\)\n"
                + "> credential add odd Linux novalue\nerror: expected key=value, got 'novalue'\n"), out);
    }
}

package com.me.itom.ndm.conf.server;

import static com.me.itom.ndm.conf.HostOutput.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.itom.ndm.conf.HostOutput;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * What the module sends between a central server and a probe: two runner processes, each with its own
 * database and outbox, taking in each other's outbox with sync-receive.
 */
class CentralProbeSyncTest {

    private static final String SCRIPT = " \"commandLine=sh ${FileName}.sh {deviceName}\" executionDirectory=${TempDir} timeout=30";

    @TempDir
    static Path dir;

    @BeforeAll
    static void start() throws Exception {
        CelonaApi.start();
    }

    @AfterAll
    static void stop() {
        CelonaApi.stop();
    }

    @Test
    void aCentralsScriptReachesTheProbeAndAProbesTemplatesAndDevicesReachTheCentral() throws Exception {
        runner("central", "script add monitor scriptName=load scriptBody=examples/scripts/monitor-site.sh pollingInterval=5" + SCRIPT,
                "setting enableScriptDiscovery true");
        String probe = runner("probe", "setting enableScriptDiscovery false", "sync-receive " + dir.resolve("central/outbox"),
                "setting enableScriptDiscovery",
                "script add discovery scriptName=disc scriptBody=examples/scripts/discover-site.sh" + SCRIPT, "package add Site Server disc",
                "credential add celona \"REST API\" port=" + CelonaApi.port() + " apiKey=k1", "discover \"Celona Orchestrator\" 127.0.0.1 celona",
                "monitor add celona-orchestrator.1 load");
        assertTrue(probe.contains("616 add: rows ScriptGraphDetails 1: applied\n600 update: rows SystemSettings 1: applied\n2 of 2 item(s) applied\n"
                + "> setting enableScriptDiscovery\nenableScriptDiscovery = true\n"), probe);
        assertTrue(probe.contains("monitor load added to celona-orchestrator.1"), probe);

        String central = runner("central", "sync-receive " + dir.resolve("probe/outbox"), "script list discovery", "script show disc",
                "script update load pollingInterval=10", "script delete load");
        // The probe's discovery script arrives blanked and disabled; its device type, the Celona
        // templates' tables and the discovered devices' fields and hierarchy follow.
        assertTrue(central.contains("6 of 6 item(s) applied\n> script list discovery\n{description=, isEnabled=false, scriptID=100000000, scriptName=disc}\n")
                && central.contains("\nscriptBody: \n"), central);
        assertTrue(central.matches("(?s).*\n620 add: rows DFTable\\d 4, ParentChildMapper 3: applied\n.*"), central);

        String probeAgain = runner("probe", "sync-receive " + dir.resolve("central/outbox"), "script show load");
        assertTrue(probeAgain.matches("(?s).*\n617 updateQuery: update ScriptGraphDetails .*: applied\n618 delete: .*: applied\n"
                + "2 of 2 item\\(s\\) applied\n> script show load\nerror: unknown script 'load'\n.*"), probeAgain);
        // The new interval (minutes) reached the graph of the probe's monitor (seconds).
        assertEquals(List.of("600"), query("probe", "SELECT POLLING_INTERVAL FROM GraphDetails WHERE GRAPHNAME = 'load'"));
        // The central holds the probe's device type and the fields of the devices the probe found, under the probe's ids.
        assertEquals(List.of("Site"), query("central", "SELECT DEVICETYPE FROM DevicePackage WHERE DEVICETYPEID >= 100000000"));
        assertEquals(query("probe", "SELECT MOID FROM ManagedObject WHERE TYPE LIKE 'Celona%' ORDER BY MOID"),
                query("central", "SELECT MOID FROM " + query("central", "SELECT TABLE_NAME FROM DTTableDetails t JOIN ConfCategory c"
                        + " ON c.TABLE_ID = t.TABLE_ID WHERE c.CATEGORYNAME = 'Wireless'").get(0) + " ORDER BY MOID"));
    }

    @Test
    void aStandaloneServerSendsNothing() throws Exception {
        System.setProperty("conf.outbox.dir", dir.resolve("standalone").toString());
        String out = run("script add monitor scriptName=alone scriptBody=examples/scripts/monitor-site.sh pollingInterval=5" + SCRIPT, "outbox");
        assertTrue(out.contains("\nrole: standalone, outbox: " + dir.resolve("standalone") + ", 0 item(s)\n"), out);
    }

    /** Runs the runner in its own process in that role, on the role's database and outbox under dir; returns its output. */
    private static String runner(String role, String... lines) throws Exception {
        Path home = dir.resolve(role);
        return HostOutput.runProcess(home, List.of("-Dconf.server.role=" + role, "-Dconf.outbox.dir=" + home.resolve("outbox")), lines);
    }

    private static List<String> query(String role, String sql) throws Exception {
        List<String> values = new ArrayList<>();
        try (Connection con = DriverManager.getConnection("jdbc:h2:file:" + dir.resolve(role).resolve("conf"), "sa", "");
                ResultSet rs = con.createStatement().executeQuery(sql)) {
            while (rs.next()) {
                values.add(rs.getString(1));
            }
        }
        return values;
    }
}

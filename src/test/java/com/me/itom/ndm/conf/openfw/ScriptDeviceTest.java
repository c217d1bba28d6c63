/*
 * Drives script devices through the host runner's text commands and checks the printed output
 * together with direct SELECTs on the host tables. Each test writes its script bodies and the
 * output files the scripts print into one class-wide temporary directory, then registers scripts
 * and templates with "script add" or scriptDevice. It then runs discovery, rediscovery or
 * credential commands against loopback addresses. The credentials added once in start are shared
 * by the tests. Every test uses names and addresses of its own, since the host database persists
 * across them.
 */
package com.me.itom.ndm.conf.openfw;

import static com.me.itom.ndm.conf.HostOutput.run;
import static com.me.itom.ndm.conf.HostOutput.select;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.itom.ndm.conf.HostOutput;
import com.me.itom.ndm.conf.dda.DDASchemaManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Script devices through the host runner: the script catalogue, script device templates, discovery and
 * rediscovery by scripts the module runs, and credentials. Devices are addresses on the loopback network.
 */
class ScriptDeviceTest {

    /**
     * Static, so one directory serves the whole class and start can run before any test.
     */
    @TempDir
    static Path dir;

    @BeforeAll
    static void start() {
        // t-cred logs in as admin, guest-cred as guest, and win-cred is the only Windows
        // credential. The credential test depends on these three differing.
        run("credential add t-cred Linux username=admin password=secret",
                "credential add guest-cred Linux username=guest password=guest",
                "credential add win-cred Windows username=admin password=secret");
    }

    private static Path write(String name, String text) throws Exception {
        return Files.writeString(dir.resolve(name), text);
    }

    /**
     * Binds the helper to this class's directory. The returned path is the file the template's
     * discovery script prints, as the delimited-text test shows by writing through it. Other tests
     * write "<name>.out" directly.
     */
    private static Path scriptDevice(String name, String deviceType, String options, String scriptOptions) throws Exception {
        return HostOutput.scriptDevice(dir, name, deviceType, options, scriptOptions);
    }

    /** Names of the device's children, sorted. */
    private static List<String> children(String deviceName) throws Exception {
        // The CHILD_ID <> PARENT_ID condition drops the row that maps a device to itself. Ordering
        // by name keeps the list stable for equality checks.
        return select("SELECT m.NAME FROM ParentChildMapper p JOIN ManagedObject m ON m.MOID = p.CHILD_ID WHERE p.CHILD_ID <> p.PARENT_ID"
                + " AND p.PARENT_ID = (SELECT MOID FROM ManagedObject WHERE NAME = ?) ORDER BY m.NAME", deviceName);
    }

    @Test
    void scriptCatalogue() throws Exception {
        Path body = write("cat.sh", "echo hello\n");
        // scriptBody takes a file path, and "script show" prints that file's content. The update
        // changes only description and timeout, and the delete removes cat-a while cat-m stays.
        String out = run("script add discovery scriptName=cat-a description=first \"commandLine=sh ${FileName}.sh\" scriptBody="
                        + body + " executionDirectory=${TempDir} timeout=10",
                "script add monitor scriptName=cat-m \"commandLine=sh ${FileName}.sh\" scriptBody=" + body
                        + " executionDirectory=${TempDir} timeout=10 pollingInterval=5",
                "script update cat-a description=second timeout=20",
                "script show cat-a",
                "script list monitor",
                "script delete cat-a");
        assertTrue(out.contains("script cat-a updated, 1 row(s)"), out);
        assertTrue(out.contains("description: second\n") && out.contains("timeout: 20\n") && out.contains("scriptBody: echo hello\n"), out);
        assertTrue(out.contains("pollingInterval=5") && out.contains("scriptName=cat-m"), out);
        assertTrue(out.contains("script cat-a deleted, 1 row(s)"), out);
        // Once deleted, the name no longer resolves to an ID.
        assertNull(OpenFWUtil.getInstance().getScriptID("cat-a", 1));
        // An ID with no script behind it throws instead of returning null.
        assertThrows(IllegalArgumentException.class, () -> OpenFWUtil.getInstance().getScriptDetails(424242));
    }

    @Test
    void catalogueRefusesUnsafeScriptsAndDirectories() throws Exception {
        Path body = write("bad.sh", "echo hello\n");
        // The first add is refused for the markup in commandLine and the second for a directory
        // that does not exist. Both use the name "bad", which the null check below shows was never
        // stored.
        String out = run("script add discovery scriptName=bad \"commandLine=sh ${FileName}.sh <script>alert(1)</script>\" scriptBody="
                        + body + " executionDirectory=${TempDir} timeout=10",
                "script add discovery scriptName=bad \"commandLine=sh ${FileName}.sh\" scriptBody=" + body
                        + " executionDirectory=" + dir.resolve("missing") + " timeout=10");
        assertTrue(out.contains("error: invalid value for commandLine"), out);
        assertTrue(out.contains("error: invalid value for executionDirectory"), out);
        assertNull(OpenFWUtil.getInstance().getScriptID("bad", 1));
    }

    @Test
    void deviceTemplateGetsHierarchyAndFieldColumns() throws Exception {
        scriptDevice("tpl", "Tpl Site", "field=Racks:3", "");
        // The parent option places Tpl Node under Tpl Site. Its two fields become columns of its
        // package, next to the two fields every template has.
        scriptDevice("tpl-node", "Tpl Node", "parent=\"Tpl Site\" field=Role:1 field=Load:2", "");
        OpenFWUtil util = OpenFWUtil.getInstance();
        assertEquals(Set.of("Tpl Node"), util.getDirectChildDevicePackages("Tpl Site"));
        assertEquals((long) util.getScriptID("tpl-node", 1), util.getDevicePackageDiscScriptId("Tpl Node"));
        Set<String> fields = DDASchemaManager.getInstance().getFieldNameVsColumnMap(util.getScriptDevicePackageID("Tpl Node")).keySet();
        // "Unique Name" and "OS Version" are present without being declared, alongside Role and
        // Load.
        assertEquals(Set.of("Unique Name", "OS Version", "Role", "Load"), fields);
        // A script that a template still uses cannot be deleted.
        assertTrue(run("script delete tpl").contains("error: script 'tpl' is in use"));
    }

    @Test
    void discoveryStoresDeviceChildrenAndTheirData() throws Exception {
        scriptDevice("disc", "Disc Site", "field=Racks:3", "");
        scriptDevice("disc-node", "Disc Node", "parent=\"Disc Site\" field=Role:1", "");
        // Top-level keys describe the site itself. "Racks" carries the rows of the table field,
        // and the array keyed by the child type's name "Disc Node" gives the two children.
        write("disc.out", "{\"IP Address\": \"127.0.0.1\", \"DNS Name\": \"site\", \"Unique Name\": \"site-1\", \"OS Version\": \"8\","
                + " \"Racks\": [{\"rack\": \"R1\", \"units\": 42}],"
                + " \"Disc Node\": [{\"IP Address\": \"127.0.0.2\", \"DNS Name\": \"a\", \"Unique Name\": \"a\", \"Role\": \"primary\"},"
                + " {\"IP Address\": \"127.0.0.3\", \"DNS Name\": \"b\", \"Unique Name\": \"b\", \"Role\": \"standby\"}]}\n");
        String out = run("script-discover 127.0.0.1 t-cred \"Disc Site\"", "show localhost", "show 127.0.0.3", "script-discover localhost t-cred \"Disc Site\"");
        assertTrue(out.contains("deviceName: localhost\nmessage: webclient.admin.addnode.success.added"), out);
        // Table fields are stored as JSON: "columns" come from the object keys (rack, units) and
        // each object becomes one "data" row.
        assertTrue(out.contains("extra fields: {OS Version=8, Racks={\"data\":[[\"R1\",42]],\"columns\":[\"rack\",\"units\"]}, Unique Name=site-1}"), out);
        assertEquals(List.of("127.0.0.2", "127.0.0.3"), children("localhost"));
        assertTrue(out.contains("type Disc Node") && out.contains("Role=standby, Unique Name=b}"), out);
        assertTrue(out.contains("code: 5123\ndeviceName: localhost"), out);
        // The child discovered under the site gets exactly one CLI credential mapping.
        assertEquals(List.of("1"), select("SELECT COUNT(*) FROM CLICredentialMap WHERE MOID = (SELECT MOID FROM ManagedObject WHERE NAME = '127.0.0.2')"));
    }

    @Test
    void discoveryReadsDelimitedTextOutput() throws Exception {
        // With delimiter ";", each line is a key;value pair. A table sits between the tabular
        // markers, and the first line inside the markers gives the column names.
        Path output = scriptDevice("text", "Text Box", "field=Ports:3", "delimiter=;");
        // Long enough that the script exits before the module has read all of it.
        StringBuilder ports = new StringBuilder();
        for (int port = 1; port <= 20000; port++) {
            ports.append(port).append(";open\n");
        }
        Files.writeString(output, "IP Address;127.0.0.5\nDNS Name;box\nUnique Name;box-5\n"
                + "<--tabular Ports starts-->\nport;state\n" + ports + "<--tabular Ports ends-->\n");
        String out = run("script-discover 127.0.0.5 t-cred \"Text Box\"", "show 127.0.0.5");
        // The output has no OS Version line, so that field is stored as null.
        assertTrue(out.contains("extra fields: {OS Version=null, Ports={\"data\":[[\"1\",\"open\"],[\"2\",\"open\"],"), out);
        assertTrue(out.contains(",[\"20000\",\"open\"]],\"columns\":[\"port\",\"state\"]}, Unique Name=box-5}"), out);
    }

    @Test
    void discoveryFailuresComeBackWithTheModulesMessage() throws Exception {
        // Three failures on one address: an "Error:" line, output without a DNS Name, and a body
        // that sleeps 3 seconds under a 1 second timeout.
        scriptDevice("fail", "Fail Box", "", "");
        write("fail.out", "Error: access denied\n");
        String refused = run("script-discover 127.0.0.11 t-cred \"Fail Box\"");
        write("fail.out", "{\"IP Address\": \"127.0.0.11\", \"Unique Name\": \"f\"}\n");
        String noDns = run("script-discover 127.0.0.11 t-cred \"Fail Box\"");
        Path slowBody = write("slow.sh", "sleep 3\n");
        String slow = run("script update fail scriptBody=" + slowBody + " timeout=1", "script-discover 127.0.0.11 t-cred \"Fail Box\"");
        assertTrue(refused.contains("code: 5127\nmessage: webclient.openfw.discovery.script.error.scriptErrResponse"), refused);
        assertTrue(noDns.contains("message: webclient.openfw.discovery.script.error.mandatoryFieldsMissing"), noDns);
        assertTrue(slow.contains("message: webclient.openfw.discovery.script.error.scriptErrResponse"), slow);
        // None of the three runs may leave a device behind.
        assertEquals(List.of(), select("SELECT NAME FROM ManagedObject WHERE IPADDRESS = '127.0.0.11'"));
    }

    @Test
    void rediscoveryAddsUpdatesAndUnmanagesChildren() throws Exception {
        scriptDevice("redisc", "Re Site", "", "");
        scriptDevice("redisc-node", "Re Node", "parent=\"Re Site\" field=Role:1", "");
        String node = "{\"IP Address\": \"127.0.0.%d\", \"DNS Name\": \"n%<d\", \"Unique Name\": \"n%<d\", \"Role\": \"%s\"}";
        String site = "{\"IP Address\": \"127.0.0.6\", \"DNS Name\": \"re\", \"Unique Name\": \"re-6\", \"Re Node\": [%s, %s]}\n";
        write("redisc.out", String.format(site, String.format(node, 7, "primary"), String.format(node, 8, "standby")));
        assertTrue(run("script-discover 127.0.0.6 t-cred \"Re Site\"").contains("moid: "));
        // The second output changes node 7 to standby, drops node 8 and adds node 9.
        write("redisc.out", String.format(site, String.format(node, 7, "standby"), String.format(node, 9, "new")));
        String out = run("script-rediscover 127.0.0.6 t-cred", "show 127.0.0.7", "show 127.0.0.9");
        assertTrue(out.contains("rediscovered 127.0.0.6"), out);
        assertEquals(List.of("127.0.0.7", "127.0.0.8", "127.0.0.9"), children("127.0.0.6"));
        assertTrue(out.contains("Role=standby, Unique Name=n7}") && out.contains("Role=new, Unique Name=n9}"), out);
        // Ordered by address: node 7 stays managed, node 8 is kept but unmanaged, and node 9 is
        // added as managed.
        assertEquals(List.of("true", "false", "true"), select("SELECT MANAGED FROM ManagedObject WHERE IPADDRESS IN ('127.0.0.7', '127.0.0.8', '127.0.0.9') ORDER BY IPADDRESS"));
    }

    @Test
    void credentialsAreBoundAndTestedThroughTheDiscoveryScript() throws Exception {
        // When isTestCredentials is true and the username ($2) is not admin, the script prints an
        // Error line and exits 1. Otherwise it prints a device for the name in $1.
        Path body = write("cred.sh", "#!/bin/sh\n[ \"$isTestCredentials\" = true ] && [ \"$2\" != admin ] && { echo \"Error: login refused for $2\"; exit 1; }\n"
                + "echo '{\"IP Address\": \"'$1'\", \"DNS Name\": \"c\", \"Unique Name\": \"c\"}'\n");
        run("script add discovery scriptName=cred \"commandLine=sh ${FileName}.sh {deviceName} {username}\" scriptBody=" + body
                + " executionDirectory=${TempDir} timeout=10", "package add \"Cred Box\" Server cred");
        // script-credential swaps the device's CLI credential for the Windows one, which the
        // counts below check. The test-credential runs use t-cred (admin) and guest-cred (guest).
        String out = run("script-discover 127.0.0.12 t-cred \"Cred Box\"", "script-credential 127.0.0.12 win-cred",
                "script-test-credential t-cred 127.0.0.12 \"Cred Box\"", "script-test-credential guest-cred 127.0.0.12 \"Cred Box\"");
        assertTrue(out.contains("device 127.0.0.12: credential win-cred (Windows)"), out);
        String moId = "(SELECT MOID FROM ManagedObject WHERE NAME = '127.0.0.12')";
        assertEquals(List.of("0", "1"), select("SELECT COUNT(*) FROM CLICredentialMap WHERE MOID = " + moId
                + " UNION ALL SELECT COUNT(*) FROM WMICredentialMap WHERE MOID = " + moId));
        assertTrue(out.contains("> script-test-credential t-cred 127.0.0.12 \"Cred Box\"\ncli: true\nnonsnmp: true\n"), out);
        // Only guest-cred fails, and it carries the test-failed reason.
        assertTrue(out.contains("cli: false\nnonsnmp: false\nreason: webclient.openfw.script.testcredential.testFailedError"), out);
    }
}

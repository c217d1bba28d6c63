/*
 * Adds monitor scripts to discovered script devices and polls them through the host runner,
 * checking the values and audit lines the runner prints. It also checks MonitorResponseParser
 * directly on a made-up response. start discovers nothing itself; it creates one template whose
 * discovery output file each test rewrites through device. Because that file is shared,
 * discoveries must run one after another. Each test uses its own address, so the polled data of
 * the tests stays apart.
 */
package com.me.itom.ndm.conf.openfw.poll;

import static com.me.itom.ndm.conf.HostOutput.run;
import static com.me.itom.ndm.conf.HostOutput.scriptDevice;
import static com.me.itom.ndm.conf.HostOutput.select;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.itom.ndm.conf.openfw.response.monitor.model.MonitorEntity;
import com.me.itom.ndm.conf.openfw.response.monitor.parser.MonitorResponseParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Script monitors through the host runner: `monitor add/remove` (graph, polled data, hidden polled data)
 * and `poll` (ScriptPollProvider runs the monitor script once per device and stores every monitor's value).
 * Each test polls a device of its own on the loopback network.
 */
class ScriptMonitorPollTest {

    @TempDir
    static Path dir;
    /**
     * The file the "Mon Box" discovery script prints. device overwrites it before each discovery.
     */
    private static Path discoveryOutput;

    @BeforeAll
    static void start() throws Exception {
        run("credential add mon-cred Linux username=admin password=secret");
        discoveryOutput = scriptDevice(dir, "mon-disc", "Mon Box", "", "");
    }

    /** Discovers a script device at the address with the credential; the runner names it by the address. */
    private static void device(String ip, String credential) throws Exception {
        Files.writeString(discoveryOutput, "{\"IP Address\": \"" + ip + "\", \"DNS Name\": \"mon-" + ip + "\", \"Unique Name\": \"mon-" + ip + "\"}");
        String out = run("script-discover " + ip + " " + credential + " \"Mon Box\"");
        assertTrue(out.contains("deviceName: " + ip + "\n"), out);
    }

    /** Adds a monitor script (delimiter ",") whose body is the text given. */
    private static void monitorScript(String name, String body, int timeout) throws Exception {
        Path file = Files.writeString(dir.resolve(name + ".sh"), body);
        // {deviceName} arrives as $1. Every script here splits lines on ",".
        String out = run("script add monitor scriptName=" + name + " \"commandLine=sh ${FileName}.sh {deviceName}\" scriptBody=" + file
                + " executionDirectory=${TempDir} timeout=" + timeout + " pollingInterval=5 delimiter=,");
        assertTrue(out.contains("script " + name + " added"), out);
    }

    @Test
    void oneScriptRunGivesEveryMonitorOfTheDeviceItsValue() throws Exception {
        device("127.0.0.2", "mon-cred");
        Path runs = dir.resolve("runs.txt");
        // Each run appends the device name to runs.txt, so a single line afterwards proves the
        // script ran once for all three monitors.
        monitorScript("m-all", "echo \"$1\" >> '" + runs + "'\n"
                + "printf '<--monitor m-load starts-->\\n7\\n<--monitor m-load ends-->\\n"
                + "<--monitor m-disks starts-->\\ninstance,value\\n/,80\\n/home,20.5\\n<--monitor m-disks ends-->\\n"
                + "<--monitor m-services starts-->\\nsshd\\ncron\\n<--monitor m-services ends-->\\n'\n", 10);
        // The arguments are the device, the script, then the monitors, each with an optional
        // ":type". m-load takes the default.
        String out = run("monitor add 127.0.0.2 m-all m-load m-disks:double m-services:text", "poll 127.0.0.2");
        assertTrue(out.contains("monitor m-services added to 127.0.0.2") && out.contains("hidden polled data HIDDEN_MONITOR_SCRIPT_PD_"), out);
        assertTrue(out.contains("ScriptPollV1: 1 polled data handed to ScriptPollProvider\n"), out);
        // A double monitor with instance rows prints as a map of instance to value, and a text
        // monitor prints the lines of its block as a list.
        assertTrue(out.contains("m-load = 7\n") && out.contains("m-disks = {/=80.0, /home=20.5}\n") && out.contains("m-services = [sshd, cron]\n"), out);
        assertEquals(List.of("127.0.0.2"), Files.readAllLines(runs));
    }

    @Test
    void parserTakesInstanceRowsOneValueAndLists() throws Exception {
        // Lines outside blocks are ignored, and a header row starting "Instance" is dropped in any
        // case. "/tmp" without a value gets null, and "eth0,5" still forms a row without a header.
        // "  42  " is trimmed, and the empty line in "list" is skipped. The empty block and the
        // unterminated "open" block yield no entity.
        List<MonitorEntity> found = new MonitorResponseParser(",").parse("noise\n"
                + "<--monitor rows starts-->\nInstance,Value\n/,80\n/tmp\n<--monitor rows ends-->\n"
                + "<--monitor headless starts-->\neth0,5\n<--monitor headless ends-->\n"
                + "<--monitor one starts-->\n  42  \n<--monitor one ends-->\n"
                + "<--monitor list starts-->\na\n\nb,c\n<--monitor list ends-->\n"
                + "<--monitor empty starts-->\n<--monitor empty ends-->\n"
                + "<--monitor open starts-->\n1\n");
        assertEquals("rows headless one list", found.stream().map(MonitorEntity::getMonitorName).collect(Collectors.joining(" ")));
        assertEquals("[[/, 80], [/tmp, null]]", rows(found.get(0)));
        assertEquals("[[eth0, 5]]", rows(found.get(1)));
        assertEquals("42", found.get(2).getValue());
        // "b,c" stays one list entry rather than being split.
        assertEquals(List.of("a", "b,c"), found.get(3).getValue());
        assertTrue(found.get(0).isInstance() && !found.get(3).isInstance());
        // With no delimiter every block holds plain values.
        assertEquals("a,1", new MonitorResponseParser("").parse("<--monitor x starts-->\na,1\n<--monitor x ends-->").get(0).getValue());
    }

    @SuppressWarnings("unchecked")
    private static String rows(MonitorEntity entity) {
        // The cast is unchecked: instance values come back as a List of String arrays, printed
        // here row by row.
        return ((List<String[]>) entity.getValue()).stream().map(Arrays::toString).collect(Collectors.toList()).toString();
    }

    @Test
    void valuesThatCannotBeStoredAndFailedRunsReachTheAudit() throws Exception {
        device("127.0.0.3", "mon-cred");
        monitorScript("f-values", "printf '<--monitor f-cut starts-->\\n12.9\\n<--monitor f-cut ends-->\\n"
                + "<--monitor f-word starts-->\\nhigh\\n<--monitor f-word ends-->\\n"
                + "<--monitor f-rows starts-->\\ninstance,value\\n/,80\\n/home,full\\n<--monitor f-rows ends-->\\n'\n", 10);
        monitorScript("f-error", "echo 'Error: device unreachable'\n", 10);
        monitorScript("f-late", "sleep 5\n", 1);
        // Three scripts give three polled data. f-absent has no block in the output, and f-error-a
        // and f-error-b share the failing script.
        String out = run("monitor add 127.0.0.3 f-values f-cut f-word f-absent f-rows:double",
                "monitor add 127.0.0.3 f-error f-error-a f-error-b",
                "monitor add 127.0.0.3 f-late",
                "poll 127.0.0.3");
        assertTrue(out.contains("ScriptPollV1: 3 polled data handed to ScriptPollProvider\n"), out);
        // A long keeps the whole part; a word in a number monitor and a missing block are audited.
        assertTrue(out.contains("f-cut = 12\n"), out);
        // A row that cannot be stored leaves the other rows of its monitor stored.
        assertTrue(out.contains("f-rows = {/=80.0}\n"), out);
        assertTrue(out.contains("f-word: failed: No data found from device for this monitor through Script\n")
                && out.contains("f-absent: failed: No data found from device for this monitor through Script\n"), out);
        // A failed run is audited for every monitor of its script.
        assertTrue(out.contains("f-error-a: failed: Error from Monitor Script execution - device unreachable\n")
                && out.contains("f-error-b: failed: Error from Monitor Script execution - device unreachable\n"), out);
        // f-late sleeps 5 seconds under a 1 second timeout. Only the message prefix is fixed.
        assertTrue(out.contains("f-late: failed: Error from Monitor Script execution - "), out);
    }

    @Test
    void deviceWithoutCredentialIsStillPolled() throws Exception {
        // A credential of its own, so deleting it affects only this device.
        run("credential add gone-cred Linux username=admin password=secret");
        device("127.0.0.4", "gone-cred");
        monitorScript("n-cred", "printf '<--monitor n-cred starts-->\\nup\\n<--monitor n-cred ends-->\\n'\n", 10);
        // The credential is deleted after the monitor is added and before the poll, and the poll
        // still stores "up".
        String out = run("monitor add 127.0.0.4 n-cred n-cred:text", "credential delete gone-cred", "poll 127.0.0.4");
        assertTrue(out.contains("credential gone-cred deleted"), out);
        assertTrue(out.contains("n-cred = up\n"), out);
    }

    @Test
    void hiddenPolledDataGoesWithTheLastMonitorOfItsScript() throws Exception {
        device("127.0.0.5", "mon-cred");
        monitorScript("r-script", "echo\n", 10);
        String added = run("monitor add 127.0.0.5 r-script r-a r-b");
        // Takes the hidden polled data's name from the add output so the removal lines can be
        // matched against it.
        String hidden = added.replaceFirst("(?s).*hidden polled data (HIDDEN_MONITOR_SCRIPT_PD_\\d+).*", "$1");
        String out = run("monitor remove 127.0.0.5 r-a", "monitor remove 127.0.0.5 r-b");
        // The hidden polled data stays while r-b still uses the script and goes with r-b.
        assertTrue(out.contains("monitor r-a removed from 127.0.0.5, hidden polled data " + hidden + " kept\n"), out);
        assertTrue(out.contains("monitor r-b removed from 127.0.0.5, hidden polled data " + hidden + " removed\n"), out);
        // Nothing polled is left for the device's address.
        assertEquals(List.of(), select("SELECT NAME FROM POLLEDDATA WHERE AGENT = '127.0.0.5'"));
    }
}

/*
 * Drives the host runner with the "templates" and "template" commands and checks what they print
 * for the shipped device templates. It then writes broken template files and checks the reason
 * each is refused for. HostRunner.startHost runs once for the class before any command is sent
 * with HostOutput.run. The broken files go into a temporary directory shared by the whole class.
 */
package com.me.itom.ndm.conf.xmlparser;

import static com.me.itom.ndm.conf.HostOutput.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.opmanager.server.HostRunner;
import com.me.itom.ndm.conf.config.DeviceTemplateConfig;
import com.me.itom.ndm.conf.server.ConfExecService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The template registry as the runner's "templates" and "template" show it. */
class ConfTemplateProviderTest {

    /**
     * Static so that the static refusal helper can use it; JUnit makes one directory for the
     * class, and each broken case writes its own file, named after the case.
     */
    @TempDir
    static Path dir;

    @BeforeAll
    static void start() throws Exception {
        HostRunner.startHost();
    }

    @Test
    void listsTheShippedTypesAndPrintsWhatATemplateHolds() {
        // All four commands go in one call, so out holds each command echoed after "> " with its
        // output below, in this order; that is why the first check uses startsWith and the last
        // endsWith.
        String out = run("templates", "template \"Celona Orchestrator\"", "template \"Celona Access Points\"", "template Nothing");
        assertTrue(out.startsWith("> templates\nprotocols: [RESTAPI]\ndevice types: [Celona Orchestrator, Celona Edge Express, Celona Access Points"), out);
        assertTrue(out.contains("> template \"Celona Orchestrator\"\ntype: Celona Orchestrator, protocol: RESTAPI, version: 2.0\n"
                + "children: [Celona Edge Express, Celona Access Points]\n"), out);
        assertTrue(out.contains("field: siteCount (Sites)\n"), out);
        assertTrue(out.contains("polled data: stat, monitor: orchestratorStatus\npolled data: Celona-ConnectedUEs, monitor: connectedUEs\n"), out);
        // The Access Points monitor is printed with "(bulk)", the bulk one of the two monitors a
        // polled data may have.
        assertTrue(out.contains("polled data: stat, monitor: apStatus (bulk)\n"), out);
        // An unknown type prints an error line as the last output instead of cutting off the lines
        // before it.
        assertTrue(out.endsWith("> template Nothing\nerror: Device Nothing is not a configuration device\n"), out);
        // A type without a template does not hide a later one with a status poll.
        assertTrue(ConfTemplateProvider.getInstance().isRestAPIStatusPollInAnyTemplate(List.of("Nothing", "Celona Orchestrator")));
    }

    /** Loads a template body (inside device-description) from a file and returns why it was refused. */
    private static String refusal(String name, String attributes, String body) throws Exception {
        // The type is "Broken " plus the name, which is why the child case's message names parent
        // device type [ Broken child ]. The attributes go into the root element and the body
        // between its tags.
        Path file = Files.writeString(dir.resolve(name + ".xml"), "<device-description type=\"Broken " + name + "\" version=\"2.0\" "
                + attributes + ">" + body + "</device-description>");
        // loadFile wraps the reason: the outer message only names the file, so the helper returns
        // the cause's message for the checks to compare.
        ConfParsingException e = assertThrows(ConfParsingException.class,
                () -> new DeviceTemplateConfig(ConfExecService.getInstance()).loadFile(file.toString()));
        assertEquals("Exception while loading device template : " + file, e.getMessage());
        return e.getCause().getMessage();
    }

    @Test
    void aBrokenTemplateIsRefusedWithTheReason() throws Exception {
        // One RESTAPI polled data named stat, which each monitor built from the template below
        // points at through pd-name.
        String pd = "<polled-data><pd name=\"stat\" agent=\"currentDevice\" timeval=\"300\" policyname=\"stat\" protocol=\"RESTAPI\""
                + " groupname=\"RESTAPI\"/></polled-data>";
        // The first %s is the monitor's name and the second is extra content inside it, such as
        // dependent monitors.
        String monitor = "<monitor name=\"%s\" pd-name=\"stat\"><column name=\"val\" xml-name=\"status\"/>%s</monitor>";
        // The body is empty, so the refusal shown is the one for protocol SNMP.
        assertEquals("Unsupported 'protocol' [ SNMP ] is specified in 'device-description' element", refusal("protocol", "protocol=\"SNMP\"", ""));
        // The parent declares child-type Known, so a dependent monitor that refers to Celona
        // Access Points falls outside its child types, even though the "templates" output lists
        // that type.
        assertEquals("Dependent monitor [ apStatus ] is referring invalid child device type [ Celona Access Points ] which is not defined under"
                + " child-device-types of parent device type [ Broken child ]", refusal("child", "protocol=\"RESTAPI\" child-type=\"Known\"",
                pd + "<monitors>" + String.format(monitor, "m", "<dependent-monitors><dependent-monitor name=\"d\">"
                + "<monitor-ref name=\"apStatus\" type=\"Celona Access Points\"/></dependent-monitor></dependent-monitors>") + "</monitors>"));
        // Three monitors, a, b and c, on the one polled data stat are one more than the two
        // allowed.
        assertEquals("Only two monitors (single & bulk) are allowed for a polled data [ stat ] in the device template configuration",
                refusal("monitors", "protocol=\"RESTAPI\"", pd + "<monitors>" + String.format(monitor, "a", "")
                        + String.format(monitor, "b", "") + String.format(monitor, "c", "") + "</monitors>"));
    }
}

/*
 * Starts the CelonaApi server and discovers the orchestrator once for the class, then stops the
 * server after the last test. The single test polls the device and checks the text that "show"
 * prints for it.
 */
package com.me.itom.ndm.conf.openfw;

import static com.me.itom.ndm.conf.HostOutput.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.itom.ndm.conf.server.CelonaApi;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The runner's "show": the host's view of one device, here a discovered and polled Celona Orchestrator. */
class DeviceViewTest {

    @BeforeAll
    static void start() throws Exception {
        CelonaApi.startAndDiscover();
    }

    @AfterAll
    static void stop() {
        CelonaApi.stop();
    }

    @Test
    void showsTheDeviceItsFieldsChildrenAndPolledValues() {
        // "poll" comes first so that Celona-ConnectedUEs has a last value to print. The stat
        // polled data still shows "no value yet".
        String out = run("poll celona-orchestrator", "show celona-orchestrator");
        // "(?s)" lets ".*" span lines. The MOID is matched by \d+ because it is assigned at
        // discovery.
        assertTrue(out.matches("(?s).*\ndevice: celona-orchestrator \\(moid \\d+\\), type Celona Orchestrator, status 5, managed true\n.*"), out);
        assertTrue(out.contains("\nextra fields: {orchestratorId=orc-7f3a, siteCount=2, version=5.4.2}\nchildren: [edge-hq, ap-lobby, ap-warehouse]\n"), out);
        assertTrue(out.matches("(?s).*\npolled data: stat \\(id \\d+, RESTAPI/RESTAPIV3\\) no value yet\n"
                + "polled data: Celona-ConnectedUEs \\(id \\d+, RESTAPI/RESTAPI\\) last values \\{-1=42.0}\n.*"), out);
    }
}

/*
 * Runs the host's test-credential command for a Celona Orchestrator with lists of credentials and
 * checks which one is reported. Setup adds three credentials beside celona: one with a wrong key,
 * one on a port with nothing listening, and an SNMP one.
 */
package com.me.itom.ndm.conf.server;

import static com.me.itom.ndm.conf.HostOutput.run;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.opmanager.server.api.APIDBUtil;

import java.net.ServerSocket;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The credential test of a Celona Orchestrator, from the host runner. */
class ConfCredentialsValidatorTest {

    @BeforeAll
    static void start() throws Exception {
        CelonaApi.start();
        // Same server as celona but key k0, while the API was started with k1.
        APIDBUtil.addCredential("old-key", "REST API", null, Map.of("port", String.valueOf(CelonaApi.port()), "apiKey", "k0"));
        int closedPort;
        // Port 0 picks a free port; closing the socket leaves no listener on it.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        APIDBUtil.addCredential("no-server", "REST API", null, Map.of("port", String.valueOf(closedPort), "apiKey", "k1"));
        APIDBUtil.addCredential("snmp-public", "SNMP v1/v2", null, Map.of("community", "public"));
    }

    @AfterAll
    static void stop() {
        CelonaApi.stop();
    }

    @Test
    void testCredentialGivesTheFirstCredentialTheDeviceAccepts() {
        // old-key is refused, so celona, the next in the list, is reported with the orchestrator's
        // answer.
        String out = run("test-credential \"Celona Orchestrator\" 127.0.0.1 old-key,celona,no-server");
        assertTrue(out.contains("status: CREDENTIAL_SUCCESS (Credential validated successfully)\ncredential: celona\n"
                + "response: {displayName=Celona Orchestrator, name=celona-orchestrator, orchestratorId=orc-7f3a, siteCount=2, status=online, version=5.4.2}"), out);
    }

    @Test
    void rejectedUnreachableOrUnknownCredentialsGiveNotExist() {
        // A refused key, a closed port and an unknown name all end in no valid credential, and no
        // credential line is printed.
        String out = run("test-credential \"Celona Orchestrator\" 127.0.0.1 old-key,no-server,missing");
        assertTrue(out.contains("status: CREDENTIAL_NOT_EXIST (No valid credential exists)\n"), out);
        assertFalse(out.contains("credential:"), out);
    }

    @Test
    void refusesAFirstCredentialOfAnotherProtocolAndADeviceTypeWithoutTemplate() {
        // A first credential of another protocol gives an error even with celona after it.
        String snmp = run("test-credential \"Celona Orchestrator\" 127.0.0.1 snmp-public,celona");
        assertTrue(snmp.contains("error: Exception occurred while validating Credential compliance with protocol: No RESTAPI credentials found"), snmp);
        // A device type without a template is refused by name.
        String linux = run("test-credential \"Linux Server\" 127.0.0.1 celona");
        assertTrue(linux.contains("error: Unsupported device type: Linux Server"), linux);
    }
}

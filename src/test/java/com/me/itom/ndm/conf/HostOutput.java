package com.me.itom.ndm.conf;

import com.adventnet.me.opmanager.server.HostRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/** Runs host runner command lines, starting the host once, and returns what they printed. */
public final class HostOutput {

    private static HostRunner runner;

    private HostOutput() {
    }

    public static synchronized String run(String... lines) {
        if (runner == null) {
            try {
                HostRunner.startHost();
            } catch (Exception e) {
                throw new IllegalStateException("host did not start", e);
            }
            runner = new HostRunner();
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        PrintStream out = new PrintStream(buf, true, StandardCharsets.UTF_8);
        for (String line : lines) {
            runner.execute(line, out);
        }
        return buf.toString(StandardCharsets.UTF_8);
    }
}

package com.me.itom.ndm.conf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.me.opmanager.server.HostRunner;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

/** Runs host runner command lines (starting the host once) and reads what the host holds. */
public final class HostOutput {

    private static HostRunner runner;

    private HostOutput() {
    }

    /** Runs the lines and returns what they printed. */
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

    /**
     * Runs the runner in a process of its own on the database file dir/conf, with these -D options and
     * the lines on its standard input; returns what it printed.
     */
    public static String runProcess(Path dir, List<String> options, String... lines) throws Exception {
        Files.createDirectories(dir);
        List<String> command = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djdk.net.hosts.file=/etc/hosts", "-Dserver.dir=" + System.getProperty("server.dir"),
                "-Dconf.db.url=jdbc:h2:file:" + dir.resolve("conf") + ";DB_CLOSE_DELAY=-1"));
        command.addAll(options);
        command.addAll(List.of("-cp", System.getProperty("java.class.path"), HostRunner.class.getName()));
        File in = Files.writeString(dir.resolve("in.txt"), String.join("\n", lines) + "\n").toFile();
        Path out = dir.resolve("out.txt");
        Path err = dir.resolve("err.txt");
        Process p = new ProcessBuilder(command).redirectInput(in).redirectOutput(out.toFile()).redirectError(err.toFile()).start();
        if (!p.waitFor(90, TimeUnit.SECONDS)) {
            p.destroyForcibly().waitFor();
        }
        assertEquals(0, p.exitValue(), Files.readString(out) + Files.readString(err));
        return Files.readString(out);
    }

    /** Each row of the query on the host's database, its values joined by " ". */
    public static List<String> select(String sql, Object... params) throws Exception {
        List<String> rows = new ArrayList<>();
        try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    StringBuilder row = new StringBuilder();
                    for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++) {
                        row.append(c > 1 ? " " : "").append(rs.getObject(c));
                    }
                    rows.add(row.toString());
                }
            }
        }
        return rows;
    }

    /**
     * Adds a discovery script that prints the file dir/name.out (run for a child type, what its parent
     * printed), with these script options, and the device type "package add" makes for it with these
     * package options; returns the .out file.
     */
    public static Path scriptDevice(Path dir, String name, String deviceType, String packageOptions, String scriptOptions) throws Exception {
        Path output = dir.resolve(name + ".out");
        Path body = Files.writeString(dir.resolve(name + ".sh"), "#!/bin/sh\nif [ -n \"$parentScriptOutput\" ]; then"
                + " printf '%s\\n' \"$parentScriptOutput\"; exit 0; fi\ncat '" + output + "'\n");
        String out = run("script add discovery scriptName=" + name + " \"commandLine=sh ${FileName}.sh {deviceName}\" scriptBody=" + body
                + " executionDirectory=${TempDir} timeout=10 " + scriptOptions, "package add \"" + deviceType + "\" Server " + name + " " + packageOptions);
        assertTrue(out.contains("device type " + deviceType + " added"), out);
        return output;
    }

    public static TopoAPI topo() {
        return (TopoAPI) NmsUtil.getAPI("TopoAPI");
    }

    /** Adds a device of that type at 127.0.0.1 to the host's topology; returns its MOID. */
    public static long addDevice(String name, String type) {
        Properties props = new Properties();
        props.setProperty("name", name);
        props.setProperty("type", type);
        props.setProperty("ipAddress", "127.0.0.1");
        OpManagerObject mo = new OpManagerObject();
        mo.setProperties(props);
        if (!topo().addObject(mo)) {
            throw new IllegalStateException("device " + name + " not added");
        }
        return mo.getMoID();
    }
}

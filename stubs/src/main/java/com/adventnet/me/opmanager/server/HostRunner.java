/*
 * Stand-in for the host server that loads the conf module: it opens the host's database, seeds what
 * the host itself holds, starts the module, and turns typed commands into the calls the host would
 * make, printing what comes back. It is not part of the module.
 */
package com.adventnet.me.opmanager.server;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.nms.eventdb.Event;
import com.adventnet.nms.eventdb.EventMgr;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.poll.StoreData;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.me.itom.ndm.conf.ConfUtil;
import com.me.itom.ndm.conf.ConfUtilityImpl;
import com.me.itom.ndm.conf.ConfV2Util;
import com.me.itom.ndm.conf.config.DeviceTemplateConfig;
import com.me.itom.ndm.conf.config.MonitorConfig;
import com.me.itom.ndm.conf.config.PdConfig;
import com.me.itom.ndm.conf.openfw.OpenFWUtil;
import com.me.itom.ndm.conf.openfw.config.FieldConfig;
import com.me.itom.ndm.conf.xmlparser.ConfParsingException;
import com.me.itom.ndm.conf.xmlparser.ConfTemplateProvider;
import com.me.itom.ndm.eum.fw.EUMException;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.w3c.dom.Document;

public class HostRunner {

    /** One runner command: its arguments after the command word, and where to print. */
    public interface Command {
        void run(List<String> args, PrintStream out) throws Exception;
    }

    private final Map<String, Command> commands = new TreeMap<>();
    private static boolean started = false;

    public HostRunner() {
        commands.put("reload", (a, out) -> {
            ConfUtil.reloadConfCacheData();
            out.println("reloaded");
        });
        commands.put("credential", this::credential);
        commands.put("templates", (a, out) -> {
            out.println("protocols: " + ConfTemplateProvider.getInstance().getSupportedProtocols());
            out.println("device types: " + ConfTemplateProvider.getInstance().getConfDevices());
        });
        commands.put("template", this::template);
        commands.put("util", this::util);
        commands.put("show", this::show);
        SnapCommands.register(this);
        ScriptCommands.register(this);
        RestCommands.register(this);
        PollCommands.register(this);
        DeviceCommands.register(this);
        SyncCommands.register(this);
    }

    /** Makes a command known to the runner; the other command groups call this. */
    public void register(String name, Command command) {
        commands.put(name, command);
    }

    /**
     * Opens the database, seeds what the host holds and starts the module, once per process.
     * The server home defaults to the working folder.
     */
    public static synchronized void startHost() throws Exception {
        if (started) {
            return;
        }
        if (System.getProperty("server.dir") == null) {
            System.setProperty("server.dir", new File(".").getCanonicalPath());
        }
        System.setProperty("server.home", System.getProperty("server.home", System.getProperty("server.dir")));
        try (Connection con = RelationalAPI.getInstance().getConnection();
                InputStream in = HostRunner.class.getClassLoader().getResourceAsStream("host-seed.sql");
                Statement st = con.createStatement()) {
            String sql = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)).lines()
                    .filter(l -> !l.trim().startsWith("--")).collect(Collectors.joining("\n"));
            for (String stmt : sql.split(";")) {
                if (!stmt.trim().isEmpty()) {
                    st.execute(stmt);
                }
            }
        }
        SyncCommands.applyRole();
        ConfUtil.performConfStartupActivities();
        started = true;
    }

    public static void main(String[] args) throws Exception {
        String home = new File(System.getProperty("server.dir", ".")).getCanonicalPath();
        System.setProperty("server.dir", home);
        if (System.getProperty("conf.db.url") == null) {
            System.setProperty("conf.db.url", "jdbc:h2:file:" + home + File.separator + "data" + File.separator + "conf;DB_CLOSE_DELAY=-1");
        }
        new File(home, "data").mkdirs();
        Logger root = Logger.getLogger("");
        for (Handler h : root.getHandlers()) {
            root.removeHandler(h);
        }
        FileHandler log = new FileHandler(home + File.separator + "data" + File.separator + "runner.log", true);
        log.setFormatter(new SimpleFormatter());
        root.addHandler(log);
        startHost();
        HostRunner runner = new HostRunner();
        PrintStream out = System.out;
        if (args.length > 0) {
            for (String line : args) {
                runner.execute(line, out);
            }
        } else {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
                runner.execute(line, out);
            }
        }
        ConfUtil.performConfShutdownActivities();
        out.println("stopped");
        System.exit(0);
    }

    /** Runs one command line; bad input or a failure prints one line and the runner goes on. */
    public void execute(String line, PrintStream out) {
        List<String> words = split(line);
        if (words.isEmpty() || words.get(0).startsWith("#")) {
            return;
        }
        out.println("> " + line.trim());
        Command command = commands.get(words.get(0));
        if (command == null) {
            out.println("error: unknown command '" + words.get(0) + "' (known: " + String.join(", ", commands.keySet()) + ")");
            return;
        }
        try {
            command.run(words.subList(1, words.size()), out);
        } catch (Exception e) {
            out.println("error: " + (e.getMessage() != null ? e.getMessage() : e.toString()));
        }
    }

    /** Splits on spaces; double quotes keep spaces inside one word. */
    static List<String> split(String line) {
        List<String> words = new ArrayList<>();
        StringBuilder word = new StringBuilder();
        boolean quoted = false;
        boolean inWord = false;
        for (char c : line.trim().toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
                inWord = true;
            } else if (c == ' ' && !quoted) {
                if (inWord) {
                    words.add(word.toString());
                    word.setLength(0);
                    inWord = false;
                }
            } else {
                word.append(c);
                inWord = true;
            }
        }
        if (inWord) {
            words.add(word.toString());
        }
        return words;
    }

    /** The argument at index i, or an error that names what is missing. */
    public static String arg(List<String> args, int i, String name) {
        if (args.size() <= i) {
            throw new IllegalArgumentException("missing argument <" + name + ">");
        }
        return args.get(i);
    }

    /** key=value arguments from index i on, in order. */
    public static Map<String, String> keyValues(List<String> args, int from) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String a : args.subList(Math.min(from, args.size()), args.size())) {
            int eq = a.indexOf('=');
            if (eq <= 0) {
                throw new IllegalArgumentException("expected key=value, got '" + a + "'");
            }
            map.put(a.substring(0, eq), a.substring(eq + 1));
        }
        return map;
    }

    /** The managed object of that name, or an error when the host does not know it. */
    public static ManagedObject device(String name) throws Exception {
        ManagedObject mo = ((TopoAPI) NmsUtil.getAPI("TopoAPI")).getByName(name);
        if (mo == null) {
            throw new IllegalArgumentException("unknown device '" + name + "'");
        }
        return mo;
    }

    private void credential(List<String> args, PrintStream out) throws Exception {
        String op = arg(args, 0, "add|update|delete");
        if (!op.equals("add") && !op.equals("update") && !op.equals("delete")) {
            throw new IllegalArgumentException("unknown credential operation '" + op + "' (known: add, update, delete)");
        }
        String name = arg(args, 1, "name");
        Long id = credentialId(name);
        if (op.equals("add")) {
            if (id != null) {
                throw new IllegalArgumentException("credential '" + name + "' already exists (id " + id + ")");
            }
            long newId = APIDBUtil.addCredential(name, arg(args, 2, "type"), null, keyValues(args, 3));
            out.println("credential " + name + " added, id " + newId);
            return;
        }
        if (id == null) {
            throw new IllegalArgumentException("unknown credential '" + name + "'");
        }
        if (op.equals("update")) {
            // An optional new type, then the keys to change; the other stored keys stay.
            String type = args.size() > 2 && !args.get(2).contains("=") ? args.get(2) : null;
            Map<String, Object> props = storedProps(name);
            props.putAll(keyValues(args, type == null ? 2 : 3));
            APIDBUtil.updateCredential(name, type, null, props);
        } else {
            APIDBUtil.deleteCredential(name);
        }
        ConfUtil.cleanupCredentialCachedData(id);
        out.println("credential " + name + " " + op + "d, cached sessions of id " + id + " dropped");
    }

    /** The stored key/values of the credential. */
    private static Map<String, Object> storedProps(String name) throws Exception {
        try (Connection con = RelationalAPI.getInstance().getConnection();
                PreparedStatement ps = con.prepareStatement("SELECT PROPS FROM CredentialManager WHERE CREDENTIALNAME = ?")) {
            ps.setString(1, name);
            try (ResultSet rs = ps.executeQuery()) {
                String props = rs.next() ? rs.getString(1) : null;
                return props == null || props.trim().isEmpty() ? new LinkedHashMap<>() : new JSONObject(props).toMap();
            }
        }
    }

    private static Long credentialId(String name) throws Exception {
        try (Connection con = RelationalAPI.getInstance().getConnection();
                PreparedStatement ps = con.prepareStatement("SELECT CREDENTIALID FROM CredentialManager WHERE CREDENTIALNAME = ?")) {
            ps.setString(1, name);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getLong(1) : null;
            }
        }
    }

    private void template(List<String> args, PrintStream out) throws Exception {
        DeviceTemplateConfig t;
        try {
            t = ConfTemplateProvider.getInstance().getTemplateXML(arg(args, 0, "deviceType"));
        } catch (ConfParsingException e) {
            throw withCause(e);
        }
        out.println("type: " + t.getDeviceType() + ", protocol: " + t.getProtocol() + ", version: " + t.getVersion());
        out.println("children: " + t.getChildDeviceTypes());
        for (FieldConfig f : t.getInventoryFields()) {
            out.println("field: " + f.getName() + " (" + f.getDisplayName() + ")");
        }
        for (PdConfig pd : t.getPds()) {
            // PdConfig has no getter for its name; its text form begins with it.
            String pdName = pd.toString().replaceFirst("(?s)^PdConfig\\{name='(.*?)'.*", "$1");
            MonitorConfig monitor = t.getMonitorConfig(pdName);
            out.println("polled data: " + pdName + ", monitor: " + (monitor == null ? "none" : monitor.getMonitorName())
                    + (t.getBulkMonitorConfigForPD(pdName) != null ? " (bulk)" : ""));
        }
    }

    /** The module wraps what went wrong as the cause; the message then names both. */
    private static Exception withCause(Exception e) {
        Throwable cause = e.getCause();
        return cause == null ? e : new Exception(e.getMessage() + " (" + (cause.getMessage() != null ? cause.getMessage() : cause) + ")", e);
    }

    private void util(List<String> args, PrintStream out) throws Exception {
        Hashtable<String, Object> request = new Hashtable<>();
        request.put("util", arg(args, 0, "name"));
        for (Map.Entry<String, String> e : keyValues(args, 1).entrySet()) {
            request.put(e.getKey(), e.getKey().equals("deviceUniqueId") ? (Object) Long.valueOf(e.getValue()) : e.getValue());
        }
        if (request.get("util").equals("getDeviceConfData") && !request.containsKey("deviceUniqueId")) {
            throw new IllegalArgumentException("missing argument deviceUniqueId=<moid>");
        }
        HashMap<?, ?> result;
        try {
            result = new ConfUtilityImpl().process(request);
        } catch (EUMException e) {
            throw withCause(e);
        }
        for (Map.Entry<?, ?> e : result.entrySet()) {
            Object v = e.getValue();
            out.println(e.getKey() + ": " + (v instanceof Document ? "XML document <" + (((Document) v).getDocumentElement() != null
                    ? ((Document) v).getDocumentElement().getTagName() : "") + ">" : v instanceof Map ? new TreeMap<>((Map<?, ?>) v) : v));
        }
    }

    /** The host's view of one device. */
    private void show(List<String> args, PrintStream out) throws Exception {
        ManagedObject mo = device(arg(args, 0, "deviceName"));
        long moId = mo.getMoID();
        out.println("device: " + mo.getName() + " (moid " + moId + "), type " + mo.getType() + ", status " + mo.getStatus()
                + ", managed " + mo.getManaged());
        out.println("properties: " + new TreeMap<>(mo.getProperties()));
        out.println("extra fields: " + new TreeMap<>(OpenFWUtil.getInstance().getAllScalarDataForDevice(moId)));
        List<String> children = new ArrayList<>();
        try (Connection con = RelationalAPI.getInstance().getConnection();
                PreparedStatement ps = con.prepareStatement("SELECT CHILD_ID FROM ParentChildMapper WHERE PARENT_ID = ? AND CHILD_ID <> PARENT_ID")) {
            ps.setLong(1, moId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    children.add(MODBUtil.getInstance().getMOName(rs.getLong(1)));
                }
            }
        }
        out.println("children: " + children);
        if (ConfTemplateProvider.getInstance().isConfDevice(mo.getType())) {
            out.println("reporting server: " + ConfV2Util.getInstance().getReportingServerForDevice(mo.getName(), mo.getType()));
        }
        Properties match = new Properties();
        match.put("agent", mo.getName());
        Vector<PolledData> pds = ((PollAPI) NmsUtil.getAPI("PollAPI")).getObjects("PolledData", match);
        for (PolledData pd : pds) {
            Map<String, Object> values = StoreData.getStoredValues(pd.getId());
            out.println("polled data: " + pd.getName() + " (id " + pd.getId() + ", " + pd.getProtocol() + "/" + pd.getGroupName()
                    + (pd.isActive() ? "" : ", inactive") + ") " + (values.isEmpty() ? "no value yet"
                    : values.keySet().equals(Collections.singleton(null)) ? "last value " + values.get(null) : "last values " + values));
        }
        for (Event e : EventMgr.emgr.getEvents()) {
            if (mo.getName().equals(e.getSource())) {
                out.println("event: severity " + e.getSeverity() + ", " + e.getText());
            }
        }
    }
}

/*
 * Stand-in for the host's poll engine, run by hand: `poll <deviceName>` hands the device's active polled
 * data to the module's provider for their group or protocol, waits until the work the provider queued is
 * done and prints what was stored, set or audited. It is not part of the module.
 */
package com.adventnet.me.opmanager.server;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.me.opmanager.server.audit.DataCollectionAudit;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.nms.eventdb.Event;
import com.adventnet.nms.eventdb.EventMgr;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.poll.StoreData;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.me.itom.ndm.conf.ScriptPollProvider;
import com.me.itom.ndm.conf.openfw.OpenFWUtil;
import com.me.itom.ndm.conf.openfw.poll.ScriptPDDCHandler;
import com.me.itom.ndm.conf.server.ConfDataCollectionHandler;
import com.me.itom.ndm.conf.server.ConfDataCollectionProvider;

import java.io.PrintStream;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ThreadPoolExecutor;

public final class PollCommands {

    private PollCommands() {
    }

    public static void register(HostRunner runner) {
        runner.register("poll", PollCommands::poll);
    }

    /**
     * poll deviceName: one round of the poll engine for the device. Each provider gets the polled data of
     * its group (ScriptPollV1) or protocol (RESTAPI, SPOLL) in one call; the runner then waits (bounded)
     * until the provider's own pools are idle.
     */
    private static void poll(List<String> args, PrintStream out) throws Exception {
        ManagedObject mo = HostRunner.device(HostRunner.arg(args, 0, "deviceName"));
        Properties match = new Properties();
        match.setProperty("agent", mo.getName());
        match.setProperty("active", "true");
        Vector<PolledData> due = ((PollAPI) NmsUtil.getAPI("PollAPI")).getObjects("PolledData", match);
        Vector<PolledData> scriptPoll = new Vector<>();
        List<PolledData> restPoll = new ArrayList<>();
        for (PolledData pd : due) {
            if ("ScriptPollV1".equals(pd.getGroupName())) {
                scriptPoll.add(pd);
            } else if ("RESTAPI".equalsIgnoreCase(pd.getProtocol()) || "SPOLL".equalsIgnoreCase(pd.getProtocol())) {
                restPoll.add(pd);
            }
        }
        long start = System.currentTimeMillis();
        int eventsBefore = EventMgr.emgr.getEvents().size();
        int handed = 0;
        if (!scriptPoll.isEmpty()) {
            new ScriptPollProvider().collectData(scriptPoll);
            long bound = scriptTimeouts(scriptPoll) + 10_000;
            boolean done = awaitIdle(ScriptPDDCHandler.class.getName(), bound);
            out.println("ScriptPollV1: " + scriptPoll.size() + " polled data handed to ScriptPollProvider"
                    + (done ? "" : ", still running after " + bound / 1000 + " s"));
            handed += scriptPoll.size();
        }
        if (!restPoll.isEmpty()) {
            boolean accepted = ConfDataCollectionProvider.getInstance().doDataCollection(restPoll);
            // The collector waits up to 30 s for an answer; dependent and nested monitors send more requests.
            long bound = 30_000L * (restPoll.size() + 1) + 10_000;
            boolean done = !accepted || awaitIdle(confPools(), bound);
            out.println("RESTAPI/SPOLL: " + restPoll.size() + " polled data handed to ConfDataCollectionProvider"
                    + (!accepted ? ", refused (see the log)" : done ? "" : ", still running after " + bound / 1000 + " s"));
            handed += restPoll.size();
        }
        if (handed == 0) {
            throw new IllegalArgumentException("device " + mo.getName() + " has no active polled data a provider takes");
        }
        printResults(mo.getName(), start, out);
        List<Event> events = EventMgr.emgr.getEvents();
        for (Event e : events.subList(Math.min(eventsBefore, events.size()), events.size())) {
            out.println("event: " + e.getSource() + ", severity " + e.getSeverity() + ", " + e.getText());
        }
    }

    /**
     * The module's pools a REST round runs on: the provider's own pool (one handler per device) and the
     * dependent/nested monitor pool. The module keeps both private; the runner only reads their counts.
     */
    private static List<ThreadPoolExecutor> confPools() throws ReflectiveOperationException {
        Field provider = ConfDataCollectionProvider.class.getDeclaredField("dataCollectionExecutorService");
        provider.setAccessible(true);
        Field dependent = ConfDataCollectionHandler.class.getDeclaredField("DEPENDENT_MONITOR_EXECUTOR");
        dependent.setAccessible(true);
        return List.of((ThreadPoolExecutor) provider.get(ConfDataCollectionProvider.getInstance()),
                (ThreadPoolExecutor) dependent.get(null));
    }

    /**
     * Waits until every pool has no running and no queued task, seen twice in a row (a task may hand
     * work to another pool just as it ends), or until the bound runs out; true when idle.
     */
    private static boolean awaitIdle(List<ThreadPoolExecutor> pools, long boundMillis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + boundMillis;
        int idleChecks = 0;
        while (idleChecks < 2) {
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            Thread.sleep(50);
            boolean idle = true;
            for (ThreadPoolExecutor pool : pools) {
                idle &= pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
            }
            idleChecks = idle ? idleChecks + 1 : 0;
        }
        return true;
    }

    /** The script timeouts (ms) of the polled data's monitor scripts, added up: the drain runs them one by one. */
    private static long scriptTimeouts(List<PolledData> pds) {
        long total = 0;
        for (PolledData pd : pds) {
            long scriptId = OpenFWUtil.getInstance().getScriptIDForPoll(pd.getId());
            Object timeout = scriptId == -1 ? null : OpenFWUtil.getInstance().getScriptDetails(scriptId).get("timeout");
            total += timeout instanceof Number ? ((Number) timeout).longValue() * 1000 : 30_000;
        }
        return total;
    }

    /**
     * Waits until no thread is inside the given class's code (the provider's pool threads run it while
     * they work), or until the bound runs out; true when idle. The provider itself returns only after its
     * worker has started or about a second has passed.
     */
    private static boolean awaitIdle(String workerClass, long boundMillis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + boundMillis;
        while (busy(workerClass)) {
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            Thread.sleep(50);
        }
        return true;
    }

    private static boolean busy(String workerClass) {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals(workerClass)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * What the round did for the device and the devices below it (their values come from its answers):
     * values stored, availability set by a "stat" polled data, and failures audited, since start.
     */
    private static void printResults(String agent, long start, PrintStream out) throws Exception {
        Set<String> agents = new LinkedHashSet<>();
        agents.add(agent);
        agents.addAll(descendants(agent));
        int stored = 0;
        for (String name : agents) {
            String prefix = name.equals(agent) ? "" : name + " ";
            Properties match = new Properties();
            match.setProperty("agent", name);
            for (PolledData pd : ((PollAPI) NmsUtil.getAPI("PollAPI")).getObjects("PolledData", match)) {
                Long time = StoreData.getLastStoredTime(pd.getId());
                if (time != null && time >= start) {
                    Map<String, Object> values = StoreData.getStoredValues(pd.getId());
                    out.println(prefix + pd.getName() + " = " + (values.keySet().equals(Collections.singleton(null)) ? values.get(null) : values));
                    stored++;
                } else if (pd.getLastTimeValue() >= start) {
                    // An availability poll stores no value: it sets the device's status and reschedules the poll.
                    ManagedObject mo = ((TopoAPI) NmsUtil.getAPI("TopoAPI")).getByName(name);
                    out.println(prefix + pd.getName() + ": status " + (mo == null ? "?" : mo.getStatus() + " (" + EventMgr.emgr.getSeverityName(mo.getStatus()) + ")"));
                    stored++;
                }
            }
        }
        int failed = 0;
        for (DataCollectionAudit.Failure f : DataCollectionAudit.getFailures()) {
            if (f.time >= start && f.polledData != null && agents.contains(f.polledData.getAgent())) {
                out.println((f.polledData.getAgent().equals(agent) ? "" : f.polledData.getAgent() + " ") + f.polledData.getName() + ": failed: " + f.message);
                failed++;
            }
        }
        if (stored == 0 && failed == 0) {
            out.println("no value stored, no failure audited");
        }
    }

    /** The names of the devices below the device (parent/child rows, any depth), nearest first. */
    private static List<String> descendants(String name) throws Exception {
        List<String> names = new ArrayList<>();
        List<Long> queue = new ArrayList<>(List.of(HostRunner.device(name).getMoID()));
        Set<Long> seen = new LinkedHashSet<>(queue);
        try (Connection con = RelationalAPI.getInstance().getConnection();
                PreparedStatement ps = con.prepareStatement("SELECT CHILD_ID FROM ParentChildMapper WHERE PARENT_ID = ? ORDER BY CHILD_ID")) {
            while (!queue.isEmpty()) {
                ps.setLong(1, queue.remove(0));
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        if (seen.add(rs.getLong(1))) {
                            queue.add(rs.getLong(1));
                            names.add(MODBUtil.getInstance().getMOName(rs.getLong(1)));
                        }
                    }
                }
            }
        }
        return names;
    }
}

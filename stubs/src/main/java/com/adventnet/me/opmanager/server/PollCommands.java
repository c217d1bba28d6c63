/*
 * Stand-in for the host's poll engine, run by hand: `poll <deviceName>` hands the device's active polled
 * data to the module's protocol provider for their group, waits until the work the provider queued is done
 * and prints what was stored or audited. It is not part of the module.
 */
package com.adventnet.me.opmanager.server;

import com.adventnet.me.opmanager.server.audit.DataCollectionAudit;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.poll.StoreData;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.util.NmsUtil;
import com.me.itom.ndm.conf.ScriptPollProvider;
import com.me.itom.ndm.conf.openfw.OpenFWUtil;
import com.me.itom.ndm.conf.openfw.poll.ScriptPDDCHandler;

import java.io.PrintStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public final class PollCommands {

    private PollCommands() {
    }

    public static void register(HostRunner runner) {
        runner.register("poll", PollCommands::poll);
    }

    /**
     * poll deviceName: one round of the poll engine for the device. Each provider gets the polled data of
     * its group in one call; the runner then waits (bounded) until the provider's own pool is idle.
     */
    private static void poll(List<String> args, PrintStream out) throws Exception {
        ManagedObject mo = HostRunner.device(HostRunner.arg(args, 0, "deviceName"));
        Properties match = new Properties();
        match.setProperty("agent", mo.getName());
        match.setProperty("active", "true");
        Vector<PolledData> due = ((PollAPI) NmsUtil.getAPI("PollAPI")).getObjects("PolledData", match);
        Vector<PolledData> scriptPoll = new Vector<>();
        for (PolledData pd : due) {
            if ("ScriptPollV1".equals(pd.getGroupName())) {
                scriptPoll.add(pd);
            }
        }
        long start = System.currentTimeMillis();
        int handed = 0;
        if (!scriptPoll.isEmpty()) {
            new ScriptPollProvider().collectData(scriptPoll);
            long bound = scriptTimeouts(scriptPoll) + 10_000;
            boolean done = awaitIdle(ScriptPDDCHandler.class.getName(), bound);
            out.println("ScriptPollV1: " + scriptPoll.size() + " polled data handed to ScriptPollProvider"
                    + (done ? "" : ", still running after " + bound / 1000 + " s"));
            handed += scriptPoll.size();
        }
        if (handed == 0) {
            throw new IllegalArgumentException("device " + mo.getName() + " has no active polled data a provider takes");
        }
        printResults(mo.getName(), start, out);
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

    /** The values stored and the failures audited for the device's polled data since start. */
    private static void printResults(String agent, long start, PrintStream out) {
        Properties match = new Properties();
        match.setProperty("agent", agent);
        int stored = 0;
        for (PolledData pd : ((PollAPI) NmsUtil.getAPI("PollAPI")).getObjects("PolledData", match)) {
            Long time = StoreData.getLastStoredTime(pd.getId());
            if (time != null && time >= start) {
                Map<String, Object> values = StoreData.getStoredValues(pd.getId());
                out.println(pd.getName() + " = " + (values.keySet().equals(Collections.singleton(null)) ? values.get(null) : values));
                stored++;
            }
        }
        int failed = 0;
        for (DataCollectionAudit.Failure f : DataCollectionAudit.getFailures()) {
            if (f.time >= start && f.polledData != null && agent.equals(f.polledData.getAgent())) {
                out.println(f.polledData.getName() + ": failed: " + f.message);
                failed++;
            }
        }
        if (stored == 0 && failed == 0) {
            out.println("no value stored, no failure audited");
        }
    }
}

/*
 * Stand-in for the host's script-device screens (script catalogue, new device template, add device by
 * script, rediscover, credentials, script monitors): runner commands that make the calls the host makes into the module's
 * script framework and print what comes back. It is not part of the module.
 */
package com.adventnet.me.opmanager.server;

import com.adventnet.me.opmanager.server.devicetype.DevicePackageHandler;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.itom.ndm.conf.dda.DDASchemaManager;
import com.me.itom.ndm.conf.openfw.OpenFWCCUtil;
import com.me.itom.ndm.conf.openfw.OpenFWConstants;
import com.me.itom.ndm.conf.openfw.OpenFWUtil;
import com.me.itom.ndm.conf.openfw.discovery.OpenFWDiscoveryHandler;
import com.me.itom.ndm.conf.openfw.script.DiscoveryScriptHelper;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.cache.DeviceCacheHandler;
import com.me.opmanager.server.cache.GraphDetailsCache;
import com.me.opmanager.server.cache.GraphDetailsCacheHandler;

import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.mock.web.MockHttpServletRequest;

public final class ScriptCommands {

    private ScriptCommands() {
    }

    public static void register(HostRunner runner) {
        runner.register("script", ScriptCommands::script);
        runner.register("package", ScriptCommands::devicePackage);
        runner.register("script-discover", ScriptCommands::discover);
        runner.register("script-rediscover", ScriptCommands::rediscover);
        runner.register("script-credential", ScriptCommands::credential);
        runner.register("script-test-credential", ScriptCommands::testCredential);
        runner.register("monitor", ScriptCommands::monitor);
    }

    /** script add|update|delete|list|show ... : the script catalogue screen. */
    private static void script(List<String> args, PrintStream out) throws Exception {
        OpenFWUtil util = OpenFWUtil.getInstance();
        String op = HostRunner.arg(args, 0, "add|update|delete|list|show");
        switch (op) {
            case "add": {
                int type = util.getScriptType(HostRunner.arg(args, 1, "discovery|monitor"));
                Map<String, String> params = HostRunner.keyValues(args, 2);
                MockHttpServletRequest request = request(params, type, params.get("scriptBody"));
                if (util.isScriptExist(request.getParameter("scriptName"), type)) {
                    throw new IllegalArgumentException("script '" + request.getParameter("scriptName") + "' already exists");
                }
                Long id = util.addScript(request, type);
                if (id == null) {
                    throw new IllegalStateException("script '" + request.getParameter("scriptName") + "' was not added");
                }
                out.println("script " + request.getParameter("scriptName") + " added, id " + id);
                break;
            }
            case "update": {
                String name = HostRunner.arg(args, 1, "name");
                long id = scriptId(name);
                // The form starts from the stored values; the given ones replace them.
                Map<String, Object> stored = util.getScriptDetails(id);
                int type = (Integer) stored.get("scriptType");
                Map<String, String> given = HostRunner.keyValues(args, 2);
                Map<String, String> params = new TreeMap<>();
                for (String key : new String[] {"description", "pollingInterval", "commandLine", "scriptBody",
                        "executionDirectory", "delimiter", "timeout"}) {
                    if (stored.get(key) != null) {
                        params.put(key, String.valueOf(stored.get(key)));
                    }
                }
                params.putAll(given);
                params.put("scriptName", name);
                MockHttpServletRequest request = request(params, type, given.get("scriptBody"));
                int rows = util.updateScript(request, id, name, type);
                out.println("script " + name + " updated, " + rows + " row(s)");
                break;
            }
            case "delete": {
                String name = HostRunner.arg(args, 1, "name");
                long id = scriptId(name);
                if (util.isScriptInUse(id)) {
                    throw new IllegalArgumentException("script '" + name + "' is in use by a device template or monitor");
                }
                out.println("script " + name + " deleted, " + util.deleteScript(id) + " row(s)");
                break;
            }
            case "list": {
                List<?> scripts = util.getScriptGraphList(util.getScriptType(HostRunner.arg(args, 1, "discovery|monitor")));
                for (Object o : scripts) {
                    out.println(new TreeMap<>((Properties) o));
                }
                out.println(scripts.size() + " script(s)");
                break;
            }
            case "show": {
                Map<?, ?> details = util.getScriptDetails(scriptId(HostRunner.arg(args, 1, "name")));
                for (Map.Entry<?, ?> e : new TreeMap<>(details).entrySet()) {
                    out.println(e.getKey() + ": " + e.getValue());
                }
                break;
            }
            default:
                throw new IllegalArgumentException("unknown script operation '" + op + "'");
        }
    }

    /**
     * The request the script form sends. bodyFile (may be null) names the file the body is read from, else
     * scriptBody is taken as is. Missing and bad values are refused.
     */
    private static MockHttpServletRequest request(Map<String, String> params, int type, String bodyFile) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/api/script");
        for (Map.Entry<String, String> e : params.entrySet()) {
            String value = e.getValue();
            if (e.getKey().equals("scriptBody") && bodyFile != null) {
                File file = new File(bodyFile);
                if (!file.isAbsolute()) {
                    file = new File(System.getProperty("server.dir", "."), bodyFile);
                }
                if (!file.isFile()) {
                    throw new IllegalArgumentException("no script file '" + bodyFile + "'");
                }
                value = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            }
            request.setParameter(e.getKey(), value);
        }
        for (String required : type == OpenFWConstants.OPENFW_SCRIPT_TYPE_MONITOR_INT ? new String[] {"scriptName", "commandLine", "scriptBody", "executionDirectory", "timeout", "pollingInterval"}
                : new String[] {"scriptName", "commandLine", "scriptBody", "executionDirectory", "timeout"}) {
            if (request.getParameter(required) == null || request.getParameter(required).isEmpty()) {
                throw new IllegalArgumentException("missing parameter " + required);
            }
        }
        OpenFWUtil util = OpenFWUtil.getInstance();
        String invalid = util.getScriptInvalidParam(request);
        if (invalid != null) {
            throw new IllegalArgumentException("invalid value for " + invalid);
        }
        if (!util.validateScriptExecutionDir(request.getParameter("executionDirectory"))) {
            throw new IllegalArgumentException("invalid value for executionDirectory: " + request.getParameter("executionDirectory"));
        }
        return request;
    }

    private static long scriptId(String name) {
        OpenFWUtil util = OpenFWUtil.getInstance();
        Long id = util.getScriptID(name, OpenFWConstants.OPENFW_SCRIPT_TYPE_DISCOVERY_INT);
        if (id == null) {
            id = util.getScriptID(name, OpenFWConstants.OPENFW_SCRIPT_TYPE_MONITOR_INT);
        }
        if (id == null) {
            throw new IllegalArgumentException("unknown script '" + name + "'");
        }
        return id;
    }

    /**
     * package add deviceType category discoveryScript [parent=deviceType] [field=name:1|2|3 ...]: the host's
     * new device template step for a script device type.
     */
    private static void devicePackage(List<String> args, PrintStream out) throws Exception {
        String op = HostRunner.arg(args, 0, "add");
        if (!op.equals("add")) {
            throw new IllegalArgumentException("unknown package operation '" + op + "'");
        }
        OpenFWUtil util = OpenFWUtil.getInstance();
        String deviceType = HostRunner.arg(args, 1, "deviceType");
        String category = HostRunner.arg(args, 2, "category");
        String scriptName = HostRunner.arg(args, 3, "discoveryScriptName");
        Long parentId = null;
        JSONArray fields = new JSONArray();
        for (String a : args.subList(4, args.size())) {
            Map<String, String> kv = HostRunner.keyValues(List.of(a), 0);
            if (kv.containsKey("parent")) {
                parentId = util.getScriptDevicePackageID(kv.get("parent"));
                if (parentId == null) {
                    throw new IllegalArgumentException("unknown script device type '" + kv.get("parent") + "'");
                }
            } else if (kv.containsKey("field")) {
                String field = kv.get("field");
                int colon = field.lastIndexOf(':');
                if (colon <= 0 || !field.substring(colon + 1).matches("[123]")) {
                    throw new IllegalArgumentException("expected field=<name>:<1|2|3>, got '" + a + "'");
                }
                fields.put(new JSONObject().put("name", field.substring(0, colon)).put("type", Integer.parseInt(field.substring(colon + 1))));
            } else {
                throw new IllegalArgumentException("unknown option '" + a + "'");
            }
        }
        if (DevicePackageHandler.getInstance().getDeviceTypeId(deviceType) != null) {
            throw new IllegalArgumentException("device type '" + deviceType + "' already exists");
        }
        if (!util.getScriptSupportedCategories().containsKey(category)) {
            throw new IllegalArgumentException("unknown category '" + category + "'");
        }
        Long scriptId = util.getScriptID(scriptName, OpenFWConstants.OPENFW_SCRIPT_TYPE_DISCOVERY_INT);
        if (scriptId == null) {
            throw new IllegalArgumentException("unknown discovery script '" + scriptName + "'");
        }
        WritableDataObject devTypeDO = new WritableDataObject();
        Row packageRow = new Row("DevicePackage");
        packageRow.set("DEVICETYPE", deviceType);
        packageRow.set("CATEGORY", category);
        devTypeDO.addRow(packageRow);
        DataAccess.add(devTypeDO);
        Long typeId = (Long) packageRow.get("DEVICETYPEID");
        util.processScriptDevicePackageEntries(scriptId, parentId, typeId, devTypeDO);
        DataAccess.update(devTypeDO);
        util.updateDevicePackageCacheData(typeId, devTypeDO);
        util.performCategoryColumnAllocation(typeId, category, fields);
        util.syncConfDTForEE(com.adventnet.me.opmanager.server.category.CategoryHandler.getInstance().getCategoryID(category), typeId);
        out.println("device type " + deviceType + " added, id " + typeId + ", category " + category + ", discovery script " + scriptName
                + (parentId != null ? ", parent " + util.getScriptDevicePackage(parentId) : "")
                + ", field columns " + new TreeMap<>(DDASchemaManager.getInstance().getFieldNameVsColumnMap(typeId)));
    }

    /** script-discover deviceName credentialName deviceType: add a device whose type is discovered by a script. */
    private static void discover(List<String> args, PrintStream out) {
        Map<String, Object> result = OpenFWDiscoveryHandler.getInstance().performOpenFWDeviceDiscovery(
                HostRunner.arg(args, 0, "deviceName"), credentialName(args, 1), scriptDeviceType(args, 2));
        print(result, out);
    }

    /** script-rediscover deviceName credentialName: rediscover a script device and its children. */
    private static void rediscover(List<String> args, PrintStream out) throws Exception {
        ManagedObject mo = HostRunner.device(HostRunner.arg(args, 0, "deviceName"));
        String credName = credentialName(args, 1);
        Map<String, Object> result = OpenFWDiscoveryHandler.getInstance().performOpenFWDeviceRediscovery(mo.getName(), credName, mo.getType(), mo.getMoID());
        if (result.isEmpty()) {
            out.println("rediscovered " + mo.getName());
        }
        print(result, out);
    }

    /** script-credential deviceName credentialName: bind the credential to the script device. */
    private static void credential(List<String> args, PrintStream out) throws Exception {
        ManagedObject mo = HostRunner.device(HostRunner.arg(args, 0, "deviceName"));
        String credName = credentialName(args, 1);
        OpenFWDiscoveryHandler.getInstance().associateCredentialToDevice(mo.getMoID(), credName);
        OpenFWCCUtil cc = OpenFWCCUtil.getInstance();
        out.println("device " + mo.getName() + ": credential " + cc.getCredentialNameFromCache(mo.getMoID()) + " ("
                + cc.getCredentialTypeFromCache(mo.getMoID()) + ")");
    }

    /** script-test-credential credentialName deviceName deviceType: run the type's discovery script as a credential test. */
    private static void testCredential(List<String> args, PrintStream out) throws Exception {
        String credName = credentialName(args, 0);
        Map<String, String> result = DiscoveryScriptHelper.getInstance().performTestCredentialAndGetResponse(credName,
                HostRunner.arg(args, 1, "deviceName"), scriptDeviceType(args, 2));
        if (result == null) {
            throw new IllegalArgumentException("credential '" + credName + "' is of a type scripts cannot use");
        }
        print(new TreeMap<String, Object>(result), out);
    }

    /** Data types of a script monitor: what its values are stored as (the polled data's numeric type). */
    private static final Map<String, Integer> MONITOR_TYPES = Map.of("long", 1, "text", 2, "double", 3);

    /**
     * monitor add deviceName monitorScriptName [monitorName[:long|double|text] ...] | monitor remove deviceName
     * monitorName: the host's "add a script monitor" and "remove monitor" steps. With no monitor named, the
     * monitor takes the script's name; values are stored as long unless a type is given.
     */
    private static void monitor(List<String> args, PrintStream out) throws Exception {
        String op = HostRunner.arg(args, 0, "add|remove");
        if (!op.equals("add") && !op.equals("remove")) {
            throw new IllegalArgumentException("unknown monitor operation '" + op + "' (known: add, remove)");
        }
        ManagedObject mo = HostRunner.device(HostRunner.arg(args, 1, "deviceName"));
        OpenFWUtil util = OpenFWUtil.getInstance();
        PollAPI pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
        if (op.equals("remove")) {
            String monitorName = HostRunner.arg(args, 2, "monitorName");
            PolledData pd = scriptMonitor(pollAPI, mo.getName(), monitorName);
            if (pd == null || monitorName.startsWith("HIDDEN_MONITOR_SCRIPT_PD_")) {
                throw new IllegalArgumentException("device " + mo.getName() + " has no script monitor '" + monitorName + "'");
            }
            long scriptId = util.getScriptIDForPoll(pd.getId());
            pollAPI.removePoll(pd, true);
            util.removeScriptPollEntry(pd.getId(), mo.getName());
            String hidden = "HIDDEN_MONITOR_SCRIPT_PD_" + scriptId;
            out.println("monitor " + monitorName + " removed from " + mo.getName() + (scriptMonitor(pollAPI, mo.getName(), hidden) == null
                    ? ", hidden polled data " + hidden + " removed" : ", hidden polled data " + hidden + " kept"));
            return;
        }
        String scriptName = HostRunner.arg(args, 2, "monitorScriptName");
        Long scriptId = util.getScriptID(scriptName, OpenFWConstants.OPENFW_SCRIPT_TYPE_MONITOR_INT);
        if (scriptId == null) {
            throw new IllegalArgumentException("unknown monitor script '" + scriptName + "'");
        }
        DeviceCache device = DeviceCacheHandler.getInstance().getDevice(mo.getName());
        if (device == null) {
            throw new IllegalArgumentException("device '" + mo.getName() + "' is not in the device cache");
        }
        int interval = ((Number) util.getScriptDetails(scriptId).get("pollingInterval")).intValue() * 60;
        List<String> monitors = args.size() > 3 ? args.subList(3, args.size()) : List.of(scriptName);
        for (String spec : monitors) {
            int colon = spec.lastIndexOf(':');
            String name = colon > 0 ? spec.substring(0, colon) : spec;
            Integer type = MONITOR_TYPES.get(colon > 0 ? spec.substring(colon + 1) : "long");
            if (type == null || name.startsWith("HIDDEN_MONITOR_SCRIPT_PD_")) {
                throw new IllegalArgumentException("expected <monitorName>[:long|double|text], got '" + spec + "'");
            }
            if (scriptMonitor(pollAPI, mo.getName(), name) != null) {
                throw new IllegalArgumentException("device " + mo.getName() + " already has the monitor '" + name + "'");
            }
            // The graph the host knows by this name, mapped to the script (a graph runs one script only).
            GraphDetailsCache graph = GraphDetailsCacheHandler.getInstance().addGraphDetails(name, interval);
            Long graphScript = util.getScriptIdForGraph(graph.getGraphId());
            if (graphScript == null) {
                WritableDataObject graphDO = new WritableDataObject();
                graphDO.addRow(util.setGraphVsScriptRow(graph.getGraphId(), scriptId));
                DataAccess.add(graphDO);
            } else if (graphScript.longValue() != scriptId) {
                throw new IllegalArgumentException("monitor '" + name + "' runs script " + util.getScriptName(graphScript, OpenFWConstants.OPENFW_SCRIPT_TYPE_MONITOR_INT));
            }
            // The monitor's own polled data stays inactive: the script runs through the hidden one.
            PolledData pd = new PolledData();
            pd.setName(name);
            pd.setPolicyName(name);
            pd.setOid(name);
            pd.setAgent(mo.getName());
            pd.setParentObj(mo.getName());
            pd.setDnsName(device.getDnsName());
            pd.setProtocol("SCRIPT_POLL");
            pd.setGroupName("ScriptPollV1");
            pd.setPeriod(interval);
            pd.setNumericType(type);
            pd.setActive(false);
            pollAPI.addPoll(pd);
            util.addScriptPollEntry(pd.getId(), scriptId);
            util.createHiddenPolledDataIfRequired(pd, scriptId);
            PolledData hidden = util.getHiddenPDForThisPD(pd);
            out.println("monitor " + name + " added to " + mo.getName() + ": polled data id " + pd.getId() + ", script " + scriptName
                    + ", every " + interval + " s, hidden polled data " + (hidden == null ? "missing" : hidden.getName() + " (id " + hidden.getId() + ")"));
        }
    }

    /** The device's script-poll polled data of that name, or null. */
    private static PolledData scriptMonitor(PollAPI pollAPI, String agent, String name) {
        Properties match = new Properties();
        match.setProperty("agent", agent);
        match.setProperty("name", name);
        match.setProperty("protocol", "SCRIPT_POLL");
        Vector<PolledData> found = pollAPI.getObjects("PolledData", match);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The host offers only script device types here. */
    private static String scriptDeviceType(List<String> args, int i) {
        String type = HostRunner.arg(args, i, "deviceType");
        if (!OpenFWUtil.getInstance().isScriptDevicePackage(type)) {
            throw new IllegalArgumentException("unknown script device type '" + type + "'");
        }
        return type;
    }

    private static String credentialName(List<String> args, int i) {
        String name = HostRunner.arg(args, i, "credentialName");
        if (OpenFWUtil.getInstance().getCredentialPropsForScriptExecution(name) == null) {
            throw new IllegalArgumentException("unknown credential '" + name + "'");
        }
        return name;
    }

    private static void print(Map<String, ?> result, PrintStream out) {
        for (Map.Entry<String, ?> e : new TreeMap<>(result).entrySet()) {
            out.println(e.getKey() + ": " + e.getValue());
        }
    }
}

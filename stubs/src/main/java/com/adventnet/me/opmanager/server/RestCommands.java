/*
 * Stand-in for the host's REST device actions: the runner commands "discover", "rediscover",
 * "api-request" and "test-credential" call the module's discovery provider and credential
 * validator as the host would, and print what comes back.
 */
package com.adventnet.me.opmanager.server;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.nms.topodb.ManagedObject;
import com.manageengine.opmanager.server.restapi.fw.RestAPIV2Util;
import com.me.itom.ndm.conf.ConfException;
import com.me.itom.ndm.conf.config.DeviceTemplateConfig;
import com.me.itom.ndm.conf.server.ConfCredentialsValidator;
import com.me.itom.ndm.conf.server.ConfDCResponse;
import com.me.itom.ndm.conf.server.ConfDiscoveryProviderFactory;
import com.me.itom.ndm.conf.xmlparser.ConfTemplateProvider;
import com.me.itom.ndm.eum.fw.DCStatusCode;
import com.me.itom.ndm.eum.fw.EUMConstants;

import java.io.PrintStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public class RestCommands {

    private RestCommands() {
    }

    public static void register(HostRunner runner) {
        runner.register("discover", RestCommands::discover);
        runner.register("rediscover", RestCommands::rediscover);
        runner.register("api-request", RestCommands::apiRequest);
        runner.register("test-credential", RestCommands::testCredential);
    }

    /** discover &lt;deviceType&gt; &lt;address&gt; &lt;credentialName&gt;: the address goes to the collector as the credential's hostName. */
    private static void discover(List<String> args, PrintStream out) throws Exception {
        DeviceTemplateConfig template = template(HostRunner.arg(args, 0, "deviceType"));
        String address = HostRunner.arg(args, 1, "address");
        String credentialName = HostRunner.arg(args, 2, "credentialName");
        Properties credentialDetails = RestAPIV2Util.getCredentialsForDevice(address, credentialName);
        if (credentialDetails.isEmpty()) {
            throw new IllegalArgumentException("unknown REST API credential '" + credentialName + "'");
        }
        Hashtable<String, Object> config = new Hashtable<>();
        config.put("deviceType", template.getDeviceType());
        config.put("credentialDetails", credentialDetails);
        config.put("additionalProps", new Properties());
        config.put("credentials", new String[]{credentialName});
        HashMap<?, ?> result = ConfDiscoveryProviderFactory.create(template).doDiscovery(config);
        Map<String, String> atAddress = OpManagerDBUtil.getInstance().getIpVsDeviceDetails().get(address);
        Long addressMoId = atAddress != null ? Long.valueOf(atAddress.get("moid")) : null;
        Long parentId = addressMoId != null ? parentOf(addressMoId) : null;
        printResult("discovery", result, parentId != null ? parentId : addressMoId, out);
    }

    /**
     * rediscover &lt;deviceName&gt;: the root device of a discovered tree, reached with the credential
     * and address the host keeps for it.
     */
    private static void rediscover(List<String> args, PrintStream out) throws Exception {
        ManagedObject device = HostRunner.device(HostRunner.arg(args, 0, "deviceName"));
        DeviceTemplateConfig template = template(device.getType());
        Long parentId = parentOf(device.getMoID());
        if (parentId != null) {
            String parentType = HostRunner.device(MODBUtil.getInstance().getMOName(parentId)).getType();
            throw new IllegalArgumentException("'" + device.getName() + "' is a " + template.getDeviceType()
                    + ", a child of " + parentType + "; rediscover its " + parentType);
        }
        Properties credentialDetails = RestAPIV2Util.getCredentialsForDevice(device.getName());
        // A version-1.0 root such as a cluster keeps its credential on a device below it.
        for (long child : entitiesUnder(device.getMoID()).keySet()) {
            if (credentialDetails.isEmpty()) {
                credentialDetails = RestAPIV2Util.getCredentialsForDevice(MODBUtil.getInstance().getMOName(child));
            }
        }
        if (credentialDetails.isEmpty()) {
            throw new IllegalArgumentException("device '" + device.getName() + "' has no REST API credential");
        }
        Properties additionalProps = new Properties();
        additionalProps.put("parentMOID", device.getMoID());
        Hashtable<String, Object> config = new Hashtable<>();
        config.put("deviceType", template.getDeviceType());
        config.put("credentialDetails", credentialDetails);
        config.put("additionalProps", additionalProps);
        config.put("credentials", new String[]{credentialDetails.getProperty("credentialName")});
        HashMap<?, ?> result = ConfDiscoveryProviderFactory.create(template).doRediscovery(config);
        printResult("rediscovery", result, device.getMoID(), out);
    }

    /** api-request &lt;deviceName&gt; &lt;key&gt;...: the answer rows per key; nothing is stored. */
    private static void apiRequest(List<String> args, PrintStream out) throws Exception {
        ManagedObject device = HostRunner.device(HostRunner.arg(args, 0, "deviceName"));
        HostRunner.arg(args, 1, "key");
        DeviceTemplateConfig template = template(device.getType());
        Properties moProps = new Properties();
        moProps.setProperty("moname", device.getName());
        moProps.setProperty("moid", String.valueOf(device.getMoID()));
        Hashtable<String, Object> config = new Hashtable<>();
        config.put("deviceType", template.getDeviceType());
        config.put("credentialDetails", credentialsOf(device.getName()));
        config.put("MOProps", moProps);
        config.put("onDemandApiRequestKeys", new ArrayList<>(args.subList(1, args.size())));
        HashMap<?, ?> result = ConfDiscoveryProviderFactory.create(template).doOnDemandApiRequest(config);
        out.println("status: " + statusName(result.get("status")));
        if (result.get("requestStatuses") instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) result.get("requestStatuses")).entrySet()) {
                out.println("request " + e.getKey() + ": " + statusName(e.getValue()));
            }
        }
        if (result.get("failureReason") != null) {
            out.println("reason: " + result.get("failureReason"));
        }
        for (Map<String, String> row : rows(result.get("xmlResponse"))) {
            String key = row.remove("_requestKey");
            out.println((key != null ? key + ": " : "") + row);
        }
    }

    /** test-credential &lt;deviceType&gt; &lt;address&gt; &lt;credentialName&gt;[,&lt;credentialName&gt;...] */
    private static void testCredential(List<String> args, PrintStream out) throws Exception {
        String deviceType = HostRunner.arg(args, 0, "deviceType");
        String address = HostRunner.arg(args, 1, "address");
        String credentialNames = HostRunner.arg(args, 2, "credentialName[,credentialName...]");
        ConfCredentialsValidator validator;
        try {
            validator = new ConfCredentialsValidator(EUMConstants.PROTOCOL.RESTAPI, deviceType, address, credentialNames);
        } catch (ConfException e) {
            throw new IllegalArgumentException(e.getMessage() + (e.getCause() != null ? ": " + e.getCause().getMessage() : ""));
        }
        out.println("status: " + statusName(validator.getCode()) + " (" + validator.getMessage() + ")");
        if (validator.isValidCredExist()) {
            out.println("credential: " + validator.getValidCredName());
            Properties responseProps = validator.getResponseProps();
            if (responseProps != null) {
                Map<String, String> props = new TreeMap<>();
                for (String name : responseProps.stringPropertyNames()) {
                    props.put(name, responseProps.getProperty(name));
                }
                out.println("response: " + props);
            }
        }
    }

    private static DeviceTemplateConfig template(String deviceType) throws Exception {
        if (!ConfTemplateProvider.getInstance().isConfDevice(deviceType)) {
            throw new IllegalArgumentException("'" + deviceType + "' is not a conf device type (known: "
                    + ConfTemplateProvider.getInstance().getConfDevices() + ")");
        }
        return ConfTemplateProvider.getInstance().getTemplateXML(deviceType);
    }

    private static Properties credentialsOf(String deviceName) {
        Properties credentialDetails = RestAPIV2Util.getCredentialsForDevice(deviceName);
        if (credentialDetails.isEmpty()) {
            throw new IllegalArgumentException("device '" + deviceName + "' has no REST API credential");
        }
        return credentialDetails;
    }

    /**
     * The statuses, the reason of a failure, else the root device and the devices below it. A
     * version-1.0 template gives no root back, so the given device is shown with its entities.
     */
    private static void printResult(String what, HashMap<?, ?> result, Long v1RootId, PrintStream out) throws Exception {
        out.println("status: " + statusName(result.get("status"))
                + (result.get("dbPersistStatus") != null ? ", stored: " + statusName(result.get("dbPersistStatus")) : ""));
        boolean stored = DCStatusCode.DB_PERSIST_SUCCESS.getCode().equals(result.get("dbPersistStatus"))
                && !DCStatusCode.DB_PERSIST_FAILURE.getCode().equals(result.get("status"));
        if (!stored) {
            out.println(what + " failed: " + (result.get("failureReason") != null ? result.get("failureReason")
                    : DCStatusCode.getMessageByCode(String.valueOf(result.get("status"))) != null
                    ? DCStatusCode.getMessageByCode(String.valueOf(result.get("status"))).getMessage() : "no reason given"));
            return;
        }
        Properties moProps = (Properties) result.get("moProps");
        if ((moProps == null || moProps.get("parentMoId") == null) && v1RootId != null) {
            out.println("device: " + device(v1RootId));
            for (Map.Entry<Long, String> e : entitiesUnder(v1RootId).entrySet()) {
                out.println("  " + e.getValue() + ": " + device(e.getKey()));
            }
            return;
        }
        if (moProps == null || moProps.get("parentMoId") == null) {
            out.println(what + " stored no device");
            return;
        }
        long rootId = ((Number) moProps.get("parentMoId")).longValue();
        out.println("device: " + device(rootId));
        try (Connection con = RelationalAPI.getInstance().getConnection();
                PreparedStatement ps = con.prepareStatement(
                        "SELECT CHILD_ID FROM ParentChildMapper WHERE PARENT_ID = ? AND CHILD_ID <> PARENT_ID ORDER BY CHILD_ID")) {
            ps.setLong(1, rootId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    out.println("  child: " + device(rs.getLong(1)));
                }
            }
        }
    }

    /** The device a device is discovered under (parent/child rows, or virtual entity rows), or null. */
    private static Long parentOf(long moId) throws Exception {
        try (Connection con = RelationalAPI.getInstance().getConnection();
                PreparedStatement ps = con.prepareStatement("SELECT PARENT_ID FROM ParentChildMapper WHERE CHILD_ID = ? AND PARENT_ID <> CHILD_ID "
                        + "UNION SELECT p.PARENT_MOID FROM VirtualEntityToParentMapping p JOIN VirtualEntityToMOMapping m "
                        + "ON m.ENTITY_ID = p.ENTITY_ID WHERE m.ENTITY_MOID = ? AND p.PARENT_MOID <> ? AND p.IS_REMOVED = FALSE")) {
            ps.setLong(1, moId);
            ps.setLong(2, moId);
            ps.setLong(3, moId);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getLong(1) : null;
            }
        }
    }

    /** The devices of the virtual entities kept under a version-1.0 root, with their entity type. */
    private static Map<Long, String> entitiesUnder(long rootId) throws Exception {
        Map<Long, String> entities = new LinkedHashMap<>();
        try (Connection con = RelationalAPI.getInstance().getConnection();
                PreparedStatement ps = con.prepareStatement("SELECT m.ENTITY_MOID, p.ENTITY_TYPE FROM VirtualEntityToParentMapping p "
                        + "JOIN VirtualEntityToMOMapping m ON m.ENTITY_ID = p.ENTITY_ID WHERE p.PARENT_MOID = ? AND p.IS_REMOVED = FALSE "
                        + "AND m.ENTITY_MOID <> ? ORDER BY m.ENTITY_MOID")) {
            ps.setLong(1, rootId);
            ps.setLong(2, rootId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    entities.put(rs.getLong(1), rs.getString(2));
                }
            }
        }
        return entities;
    }

    private static String device(long moId) throws Exception {
        String name = MODBUtil.getInstance().getMOName(moId);
        ManagedObject mo = name != null ? HostRunner.device(name) : null;
        return mo == null ? "moid " + moId : mo.getName() + " (moid " + moId + ", " + mo.getType() + (mo.getManaged() ? "" : ", unmanaged") + ")";
    }

    private static String statusName(Object code) {
        DCStatusCode status = DCStatusCode.getMessageByCode(String.valueOf(code));
        return status != null ? status.name() : String.valueOf(code);
    }

    /** The attributes of each &lt;dc&gt; row of a collector answer, read by the module's ConfDCResponse, sorted by name. */
    @SuppressWarnings("unchecked")
    private static List<Map<String, String>> rows(Object xmlResponse) {
        List<Map<String, String>> rows = new ArrayList<>();
        if (xmlResponse != null) {
            Object dcs = new ConfDCResponse(xmlResponse.toString(), null).getResponseMap().get("dc");
            if (dcs != null) {
                ((List<Map<String, String>>) dcs).forEach(row -> rows.add(new TreeMap<>(row)));
            }
        }
        return rows;
    }
}

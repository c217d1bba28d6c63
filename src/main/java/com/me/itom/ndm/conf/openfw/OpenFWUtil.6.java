package com.me.itom.ndm.conf.openfw;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.server.category.CategoryHandler;
import com.adventnet.me.opmanager.server.devicetype.ApplyDeviceType;
import com.adventnet.me.opmanager.server.devicetype.DevicePackageHandler;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.itom.ndm.conf.dda.DDASchemaManager;
import com.me.itom.ndm.conf.logicalentity.LogicalEntity;
import com.me.itom.ndm.conf.logicalentity.LogicalEntityCacheHandler;
import com.me.itom.ndm.conf.openfw.config.FieldConfig;
import com.me.itom.ndm.conf.openfw.response.discovery.model.DiscoveryEntity;
import com.me.itom.ndm.conf.openfw.response.discovery.model.ScalarData;
import com.me.itom.ndm.conf.openfw.response.discovery.model.TabularData;
import com.me.opmanager.itomee.cc.CredentialPropsUtil;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.cache.DeviceCacheHandler;
import com.me.opmanager.server.cache.GraphDetailsCache;
import com.me.opmanager.server.cache.GraphDetailsCacheHandler;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.stream.Collectors;
import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * Utility class for various operations on OpenFW modules
 */
public class OpenFWUtil {

    /**
     * Maps an agent to script IDs whose hidden PD was seen on it. IDs are appended on every update
     * or lookup, so the same ID can appear more than once.
     */
    private Map<String, List<Long>> hiddenPDCreatedForAgentCache = new HashMap<>();
    /**
     * Maps a hidden PD checkout key to its poll period.
     */
    private Map<String, Integer> hiddenPDIntervalCache = new HashMap<>();

    private static final List<String> CRED_PROPS_TO_BE_REMOVED = Arrays.asList(
            new String[]{"CREDENTIALID", "credentialName", "description", "credentialType"});

    /**
     * Builds rows into discoveredDO without persisting them. Any exception is logged and
     * swallowed, so a failure in this entity also skips its children and its parent mapping row.
     */
    private void persistDiscoveredEntityData(DiscoveryEntity entity, DataObject discoveredDO) {
        if (entity == null || discoveredDO == null) {
            OpenFWConstants.LOGERR.log(Level.SEVERE,
                    "OpenFWUtil.persistDiscoveredEntityData() :: Discovered entity data / discoveredDO is null. entity: {0}", entity);
            return;
        }

        try {
            Long moId = entity.getMoid();
            if (moId == null) {
                // A null MOID returns quietly, so child entities and the parent mapping row for
                // this entity are skipped too.
                return;
            }

            DeviceCache deviceCache = DeviceCacheHandler.getInstance().getDevice(moId);
            String category = deviceCache.getCategory();
            String deviceType = deviceCache.getDeviceType();

            List<FieldConfig> defaultFields = getCategoryDefaultFieldsList(category);
            // Fields flagged as MO props are never written to the DF table row.
            List<String> moPropsFieldNames = defaultFields.stream()
                    .filter(FieldConfig::isMOProps)
                    .map(FieldConfig::getDisplayName)
                    .collect(Collectors.toList());

            // Only script device packages get a DF table row. Other device types still recurse
            // into children and add the parent mapping.
            if (isScriptDevicePackage(deviceType)) {
                String dfTableName = CategoryHandler.getInstance().getDFTableName(category);
                CategoryHandler.getInstance().getDFTableID(category);

                if (dfTableName != null) {
                    long deviceTypeId = getScriptDevicePackageID(deviceType);
                    Map<String, String> fieldNameVsColumnMap = DDASchemaManager.getInstance()
                            .getFieldNameVsColumnMap(deviceTypeId);

                    Row dfTableRow = new Row(dfTableName);
                    dfTableRow.set("MOID", entity.getMoid());

                    // Scalar keys are matched to columns by field name. Names missing from the map
                    // are logged and dropped, not stored.
                    for (ScalarData scalar : entity.getScalarData()) {
                        if (moPropsFieldNames.contains(scalar.getKey())) {
                            continue;
                        }
                        if (!fieldNameVsColumnMap.containsKey(scalar.getKey())) {
                            OpenFWConstants.LOGERR.log(Level.WARNING, "OpenFWUtil.persistDiscoveredEntityData() :: " +
                                    "Field name: {0} not found in column map for category: {1}. Ignoring field while persisting discovered entity data. entity: {2}, deviceType: {3}", new Object[]{scalar.getKey(), category, entity, deviceType});
                            continue;
                        }
                        String columnName = fieldNameVsColumnMap.get(scalar.getKey());
                        dfTableRow.set(columnName, scalar.getValue());
                    }

                    for (TabularData tabular : entity.getTabularData()) {
                        if (moPropsFieldNames.contains(tabular.getName())) {
                            continue;
                        }
                        if (!fieldNameVsColumnMap.containsKey(tabular.getName())) {
                            OpenFWConstants.LOGERR.log(Level.WARNING, "OpenFWUtil.persistDiscoveredEntityData() :: " +
                                    "Field name: {0} not found in column map for category: {1}. Ignoring field while persisting discovered entity data. entity: {2}, deviceType: {3}", new Object[]{tabular.getName(), category, entity, deviceType});
                            continue;
                        }
                        String columnName = fieldNameVsColumnMap.get(tabular.getName());
                        // A tabular field is stored as one JSON string in a single column.
                        String tabularJSON = tabular.toJsonString();
                        dfTableRow.set(columnName, tabularJSON);
                    }
                    // The row is added even when only MOID was set, for example when every field
                    // was skipped.
                    discoveredDO.addRow(dfTableRow);
                } else {
                    OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.persistDiscoveredEntityData() :: No table assigned to " +
                            "category: {0}. Cannot persist discovered entity data. entity: {1}, deviceType: {2}", new Object[]{category, entity, deviceType});
                }
            }

            // If entity has child devices, process them recursively
            for (DiscoveryEntity childEntity : entity.getChildDevices()) {
                OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.persistDiscoveredEntityData() :: Persisting child entity: {0} of parent entity: {1}", new Object[]{childEntity.getMoid(), entity.getMoid()});
                persistDiscoveredEntityData(childEntity, discoveredDO);
            }
            // Each entity adds only its own link to its parent. Children add theirs in their own
            // recursive call, giving one mapping row per child.
            if (entity.getParentMoid() != null) {
                Row parentChildMORow = new Row("ParentChildMapper");
                parentChildMORow.set("PARENT_ID", entity.getParentMoid());
                parentChildMORow.set("CHILD_ID", entity.getMoid());
                discoveredDO.addRow(parentChildMORow);
            }

            OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.persistDiscoveredEntityData() :: Persisting discovered entity data. entity: {0}, deviceType: {1}", new Object[]{entity, deviceType});
        } catch (Exception e) {
            OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.persistDiscoveredEntityData() :: Error while persisting discovered entity data. entity: " + entity, e);
        }
    }


    public Properties getCredentialPropsForScriptExecution(String credentialName) {
        return this.getCredentialPropsForScriptExecution(credentialName, true);
    }

    /**
     * Returns null when the credential is unknown or has no properties. Keys inside the
     * credentialDetails JSON are lifted to top level and overwrite same-named keys.
     */
    public Properties getCredentialPropsForScriptExecution(String credentialName, boolean isLowerCaseProps) {
        Properties credentialProps = CredentialPropsUtil.getInstance().getCredDetails(credentialName);
        if(credentialProps == null || credentialProps.isEmpty()){
            return null;
        } else {
            // cred props may be stored as a json string under the key credentialDetails
            if(credentialProps.containsKey("credentialDetails")){
                JSONObject credDetails = new JSONObject(credentialProps.getProperty("credentialDetails"));
                for (String key : credDetails.keySet()) {
                    credentialProps.put(key, credDetails.getString(key));
                }
                credentialProps.remove("credentialDetails");
            }
            // This runs after the JSON expansion, so listed metadata keys that came from
            // credentialDetails are removed as well.
            credentialProps.keySet().removeAll(CRED_PROPS_TO_BE_REMOVED);
        }

        if (!isLowerCaseProps) {
            return credentialProps;
        } else {
            // Keys that differ only in case collapse into one entry, and whichever is visited last
            // in hash order wins.
            Properties lowerCaseProps = new Properties();
            for (Object keyObj : credentialProps.keySet()) {
                String key = keyObj.toString();
                String lowerKey = key.toLowerCase();
                lowerCaseProps.put(lowerKey, credentialProps.getProperty(key));
            }
            return lowerCaseProps;
        }
    }

    /**
     * Returns lower-cased keys, since the one-argument overload is used.
     */
    public Properties getCredentialPropsForDevice(String deviceMOName) {

        DeviceCache deviceDetails = DeviceCacheHandler.getInstance().getDevice(deviceMOName);
        String credName = OpenFWCCUtil.getInstance().getCredentialNameFromCache(deviceDetails.getMoID());

        return getCredentialPropsForScriptExecution(credName);
    }

    /**
     * Applies the given device-template on the given device
     *
     * @param deviceMOName
     * @param deviceTemplateName
     */
    public void applyDeviceTemplate(String deviceMOName, String deviceTemplateName) {

        // Failures are only printed. The caller gets no signal that the template was not applied.
        try {
            // Get the device-template xml to apply
            ApplyDeviceType adt = new ApplyDeviceType();
            long typeid = DevicePackageHandler.getInstance().getDeviceTemplateID(deviceTemplateName);
            Element elem = DevicePackageHandler.getInstance().getDevicePackageContent(typeid);
            OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.applyDeviceTemplate() :: Applying device template: {0} to device: {1} : {2}", new Object[]{deviceTemplateName, deviceMOName, elem});

            // Apply this template on the device
            adt.applyDeviceType(deviceMOName, elem);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isScriptBasedCustomMonitor(String monitorName) {
        GraphDetailsCache graphDetails = GraphDetailsCacheHandler.getInstance().getGraphDetailsByName(monitorName);
        long graphId = graphDetails.getGraphId();
        return isScriptBasedCustomMonitorGraph(graphId);
    }

    public boolean isScriptBasedCustomMonitorGraph(long graphId) {
        return getScriptIdForGraph(graphId) != null;
    }

    public Long getScriptIdForGraphName(String graphName) {
        GraphDetailsCache graphDetails = GraphDetailsCacheHandler.getInstance().getGraphDetailsByName(graphName);
        long graphId = graphDetails.getGraphId();
        return getScriptIdForGraph(graphId);
    }

    public Long getScriptIdForGraph(long graphId) {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ScriptGraphMap"));
            query.addSelectColumn(Column.getColumn("ScriptGraphMap", "*"));
            query.setCriteria(new Criteria(Column.getColumn("ScriptGraphMap", "GRAPHID"), graphId, 0));

            DataObject dataObject = DataAccess.get(query);
            if (dataObject == null || dataObject.isEmpty()) {
                return null; // Not a script based custom monitor
            }

            // Only the first mapping row is read if several rows share this graph ID.
            Row row = dataObject.getRow("ScriptGraphMap");
            if (row == null) {
                return null; // Not a script based custom monitor
            }
            return (Long) row.get("SCRIPT_ID");
        } catch (Exception e) {
            OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.getScriptIdForGraph() :: Error while fetching script id for graph id: " + graphId, e);
        }
        // A query error also yields null, so callers cannot tell it apart from an unmapped graph.
        return null;
    }

    public List<Long> getGraphIdsMappedToScript(long scriptId) {
        List<Long> graphIds = new ArrayList<>();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ScriptGraphMap"));
            query.addSelectColumn(Column.getColumn("ScriptGraphMap", "*"));
            query.setCriteria(new Criteria(Column.getColumn("ScriptGraphMap", "SCRIPT_ID"), scriptId, 0));

            DataObject dataObject = DataAccess.get(query);
            if (dataObject != null && !dataObject.isEmpty()) {
                Iterator<Row> rows = dataObject.getRows("ScriptGraphMap");
                while (rows.hasNext()) {
                    Row row = rows.next();
                    Long graphId = (Long) row.get("GRAPHID");
                    graphIds.add(graphId);
                }
            }
        } catch (Exception e) {
            OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.getGraphIdsMappedToScript() :: Error while fetching graph ids for script id: " + scriptId, e);
        }
        return graphIds;
    }

    public List<String> getGraphNamesMappedToScript(long scriptId) {
        List<String> graphNames = new ArrayList<>();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ScriptGraphMap"));
            query.addSelectColumn(Column.getColumn("ScriptGraphMap", "*"));
            query.setCriteria(new Criteria(Column.getColumn("ScriptGraphMap", "SCRIPT_ID"), scriptId, 0));

            // An exception inside the loop, for example a graph missing from the cache, returns
            // the names collected so far.
            DataObject dataObject = DataAccess.get(query);
            if (dataObject != null && !dataObject.isEmpty()) {
                Iterator<Row> rows = dataObject.getRows("ScriptGraphMap");
                while (rows.hasNext()) {
                    Row row = rows.next();
                    Long graphId = (Long) row.get("GRAPHID");
                    GraphDetailsCache gdCache = GraphDetailsCacheHandler.getInstance().getGraphDetailsById(graphId);
                    graphNames.add(gdCache.getGraphName());
                }
            }
        } catch (Exception e) {
            OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.getGraphIdsMappedToScript() :: Error while fetching graph ids for script id: " + scriptId, e);
        }
        return graphNames;
    }

    public boolean isScriptMappedToAnyMonitor(long scriptId) {
        List<Long> graphIds = getGraphIdsMappedToScript(scriptId);
        return !graphIds.isEmpty();
    }

    /**
     * A script counts as in use when any monitor graph or any device package refers to it.
     */
    public boolean isScriptInUse(long scriptId) {
        return isScriptMappedToAnyMonitor(scriptId) || isScriptMappedToDevicePackage(scriptId);
    }

    public PolledData getHiddenPDForThisPD(PolledData pd) {
        long scriptId = getScriptIDForPoll(pd.getId());
        // There is one hidden PD per script per agent, named with this prefix plus the script ID.
        // Null is returned when none exists or the lookup fails.
        String hiddenPolicyName = "HIDDEN_MONITOR_SCRIPT_PD_" + scriptId;
        Properties matchProps = new Properties();
        matchProps.put("policyName", hiddenPolicyName);
        matchProps.put("agent", pd.getAgent());
        matchProps.put("protocol", "SCRIPT_POLL");
        PolledData hiddenPD = null;
        try {
            Vector<PolledData> pds = getPollAPI().getObjects("PolledData", matchProps);
            if (pds != null && !pds.isEmpty()) {
                hiddenPD = pds.firstElement();
            }
        } catch (Exception e) {
            OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.getHiddenPDForThisPD() :: Error while checking out hidden polled data for scriptId: " + scriptId + " on agent: " + pd.getAgent());
        }
        return hiddenPD;
    }

    /**
     * Returns the polled data of the other monitors mapped to the same script as the given hidden polled data.
     * Returns an empty list if the given polled data is not a hidden one.
     */
    public List<PolledData> getOtherDependentMonitorPDs(PolledData pd) {

        // Only hidden script PDs have dependents. Any other policy name yields an immutable empty
        // list.
        if (!pd.getPolicyName().startsWith("HIDDEN_MONITOR_SCRIPT_PD_")) {
            return Collections.emptyList();
        }

        // Get the graph names configured for this script
        long scriptId = getScriptIDForPoll(pd.getId());
        List<String> monitorNames = getGraphNamesMappedToScript(scriptId);

        List<PolledData> dependentPDs = new ArrayList<>();
        for (String monitorName : monitorNames) {
            // Do not include pd.getPolicyName()
            if (monitorName.equals(pd.getPolicyName())) {
                continue;
            }
            Properties matchProps = new Properties();
            matchProps.put("policyName", monitorName);
            matchProps.put("agent", pd.getAgent());
            matchProps.put("protocol", "SCRIPT_POLL");
            PolledData targetPD = null;
            try {
                Vector<PolledData> pds = getPollAPI().getObjects("PolledData", matchProps);
                if (pds != null && !pds.isEmpty()) {
                    targetPD = pds.firstElement();
                }
            } catch (Exception e) {
                OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.getOtherDependentMonitorPDs() :: Error while checking out polled data for graph: " + monitorName + " on agent: " + pd.getAgent());
            }
            if (targetPD != null) {
                dependentPDs.add(targetPD);
            }
        }
        return dependentPDs;
    }

    public void updateOtherDependentMonitorPDs(PolledData pd) {
        // Get the graph names configured for this script
        long scriptId = getScriptIDForPoll(pd.getId());
        List<String> otherGraphs = getGraphNamesMappedToScript(scriptId);
        // The given monitor is dropped and the hidden script PD is added, so the period spreads to
        // every sibling monitor and the shared hidden PD. If pd is itself the hidden PD, remove
        // finds nothing and the hidden PD is set to its own period.
        otherGraphs.remove(pd.getPolicyName());
        otherGraphs.add("HIDDEN_MONITOR_SCRIPT_PD_" + scriptId);
        for (String policyName : otherGraphs) {
            // The checkout key is "policy\tagent\tpolicy", e.g. script 42 on agent dev1 gives
            // "HIDDEN_MONITOR_SCRIPT_PD_42\tdev1\tHIDDEN_MONITOR_SCRIPT_PD_42".
            // getMonIntervalFromHiddenPD builds the same key, so both must keep this format.
            String targetKey = policyName + "\t" + pd.getAgent() + "\t" + policyName;
            PolledData targetPD = null;
            try {
                targetPD = getPollAPI().checkOutIfAvailable(targetKey);
            } catch (Exception e) {
                OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.updateOtherDependentMonitorPDs() :: Error while checking out polled data for graph: " + policyName + " on agent: " + pd.getAgent());
            }

            try {
                if (targetPD == null) {
                    OpenFWConstants.LOGOUT.log(Level.FINE, "OpenFWUtil.updateOtherDependentMonitorPDs() :: Graph is not associated with agent. So skipping update of polled data for graph: {0}", policyName);
                    continue;
                }
                targetPD.setPeriod(pd.getPeriod()); // In sync with the given pd
                getPollAPI().modifyPoll(targetPD, true);

                if (policyName.startsWith("HIDDEN_MONITOR_SCRIPT_PD_")) {
                    // The caches are updated only after modifyPoll succeeds, so a failed update
                    // leaves the previously cached interval in place.
                    hiddenPDCreatedForAgentCache.computeIfAbsent(targetPD.getAgent(), k -> new ArrayList<>()).add(scriptId);
                    hiddenPDIntervalCache.put(targetKey, pd.getPeriod());
                }
            } catch (Exception ex) {
                OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.updateOtherDependentMonitorPDs() :: Error while updating polled data: " + targetPD + " for graph: " + policyName, ex);
            } finally {
                // Every PD checked out above is released here, including after a failed modify.
                // targetPD is still null when the checkout threw or found nothing.
                unlockPD(targetPD);
            }
        }
    }

    public String getReportingServerForDevice(long deviceMOID) {
        // Get the parent device MOID for this device
        Long parentMOID = getParentDeviceMOID(deviceMOID);
        // Comparing Long with long unboxes, so this is a value comparison and is reached only
        // after the null check. A device that is its own parent has no reporting server.
        if (parentMOID == null || parentMOID == deviceMOID) {
            return null; // No parent device
        }
        DeviceCache device = DeviceCacheHandler.getInstance().getDevice(parentMOID != null ? parentMOID : deviceMOID);
        return device != null ? device.getName() : null;
    }

    public String getReportingServerForConfMO(long ciMOID, String reportingServerType) {
        if (reportingServerType == null) {
            return null;
        }

        // Recursively process until we find the parent device of the given device type
        Long parentMOID = getParentDeviceMOIDByType(ciMOID, reportingServerType);
        if (parentMOID == null || parentMOID == ciMOID) {
            return null; // No parent of the given device type
        }
        DeviceCache device = DeviceCacheHandler.getInstance().getDevice(parentMOID);
        if (device != null) {
            return device.getName();
        } else {
            LogicalEntity logicalEntity = LogicalEntityCacheHandler.getInstance().getLogicalEntityByMOID(parentMOID);
            if (logicalEntity != null) {
                return logicalEntity.getName();
            } else {
                return null;
            }
        }
    }

    /**
     * Walks up one parent at a time until a device or logical entity of the requested type is
     * found. It stops with null when there is no parent or a node is its own parent.
     */
    private Long getParentDeviceMOIDByType(long ciMOID, String reportingServerType) {
        // Get the immediate parent device MOID for this device
        Long parentMOID = getParentDeviceMOID(ciMOID, false);
        if (parentMOID == null || parentMOID == ciMOID) {
            return null; // No parent device
        }
        // Check if the parent device is of the given device type
        DeviceCache parentDevice = DeviceCacheHandler.getInstance().getDevice(parentMOID);
        // Device cache entries are checked first. Logical entities are consulted only when the
        // device is absent or of another type.
        if (parentDevice != null && parentDevice.getDeviceType().equals(reportingServerType)) {
            return parentMOID;
        } else {
            LogicalEntity logicalEntity = LogicalEntityCacheHandler.getInstance().getLogicalEntityByMOID(parentMOID);
            if (logicalEntity != null && logicalEntity.getDeviceType().equals(reportingServerType)) {
                return parentMOID;
            } else {
                return getParentDeviceMOIDByType(parentMOID, reportingServerType);
            }
        }
    }

    public Integer getMonIntervalFromHiddenPD(String deviceMOName, String graphName, int pollInterval) {

        // The graph must be mapped to a script, because the Long from getScriptIdForGraphName is
        // unboxed to long here.
        long scriptId = getScriptIdForGraphName(graphName);
        String hiddenPolicyName = "HIDDEN_MONITOR_SCRIPT_PD_" + scriptId;
        String targetKey = hiddenPolicyName + "\t" + deviceMOName + "\t" + hiddenPolicyName;

        // A cached interval is returned without checking out the PD. Only
        // updateOtherDependentMonitorPDs and a lookup miss write this cache, and nothing in this
        // class removes entries.
        if (hiddenPDIntervalCache.containsKey(targetKey)) {
            OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.getMonIntervalFromHiddenPD() :: Found interval for hidden polled data in cache.");
            return hiddenPDIntervalCache.get(targetKey);
        }

        PolledData hiddenPD = null;
        try {
            hiddenPD = getPollAPI().checkOutIfAvailable(targetKey);
            OpenFWConstants.LOGOUT.log(Level.FINE, "OpenFWUtil.getMonIntervalFromHiddenPD() :: Checked out hidden polled data for scriptId: {0} on agent: {1}.", new Object[]{scriptId, deviceMOName});

            // Even this early return runs the finally block, which calls unlockPD with null.
            if (hiddenPD == null) {
                return null;
            }
            hiddenPDCreatedForAgentCache.computeIfAbsent(hiddenPD.getAgent(), k -> new ArrayList<>()).add(scriptId);
            hiddenPDIntervalCache.put(targetKey, hiddenPD.getPeriod());
            return hiddenPD.getPeriod();
        } catch (Exception e) {
            OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.getMonIntervalFromHiddenPD() :: Error while checking out hidden polled data for scriptId: {0} on agent: {1} Exception: {2}", new Object[]{scriptId, deviceMOName, e.getMessage()});
        } finally {
            unlockPD(hiddenPD);
        }
        return null;
    }
}

/*
 * Collects data for one dependent monitor that belongs to a child device type and applies it to
 * the children of a parent device. It looks up the child template and monitor, then checks that
 * the child's reporting device type fits the parent. It builds the request through the shared
 * handler, collects it with the template's REST collector and parses the XML into "dc" rows. Each
 * row is matched to a child managed object by its instance-column value and then updates either a
 * logical entity's state or the child's first PolledData, which can recurse into further dependent
 * monitors. Any exception is caught and logged, and the elapsed time is always logged.
 */
package com.me.itom.ndm.conf.server;

import com.adventnet.me.opmanager.server.audit.DataCollectionAudit;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.me.itom.ndm.conf.ConfConstants;
import com.me.itom.ndm.conf.ConfException;
import com.me.itom.ndm.conf.ConfV2Util;
import com.me.itom.ndm.conf.config.DependentMonitorConfig;
import com.me.itom.ndm.conf.config.DeviceTemplateConfig;
import com.me.itom.ndm.conf.config.MonitorConfig;
import com.me.itom.ndm.conf.openfw.OpenFWUtil;
import com.me.itom.ndm.conf.xmlparser.ConfTemplateProvider;
import com.me.itom.ndm.eum.fw.DCStatusCode;
import com.me.itom.ndm.eum.protocol.restapi.fw.DefaultRestApiDataCollector;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.cache.DeviceCacheHandler;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;

class ProcessDependentMonitors implements Runnable {
    /**
     * Supplies the child device type and the monitor name that are looked up in that type's
     * template.
     */
    private DependentMonitorConfig.MonitorRefConfig monitorRefConfig;
    /**
     * Only used to resolve the parent's template and its child mappings; child MOIDs are derived
     * from it.
     */
    private long moId; //parent device MOID
    /**
     * Passed through unchanged to handler.processDependentMonitors; this class never changes it.
     */
    private int depth;
    /**
     * Shared handler that builds request data, converts values, assigns rows to PolledData and
     * starts nested dependent-monitor processing.
     */
    private ConfDataCollectionHandler handler;

    public ProcessDependentMonitors(DependentMonitorConfig.MonitorRefConfig monitorRefConfig, long moId, int depth, ConfDataCollectionHandler handler) {
        this.monitorRefConfig = monitorRefConfig;
        this.moId = moId;
        this.depth = depth;
        this.handler = handler;
    }

    @Override
    public void run() {
        long startTime = System.currentTimeMillis();
        String childDeviceType = monitorRefConfig.getType();
        String monitorName = monitorRefConfig.getName();
        try {
            // Fetched before collection because both the success and failure branches query
            // PolledData through it.
            PollAPI pollApi = (PollAPI) NmsUtil.getAPI("PollAPI");
            ConfConstants.LOGOUT.log(Level.INFO,"ProcessDependentMonitors.run() :: Initiating dependent monitor {0} of type {1} " +
                    "for device MOID {2}", new Object[]{monitorName, childDeviceType, moId});
            DeviceTemplateConfig childDeviceTemplate = ConfTemplateProvider.getInstance().getTemplateXML(childDeviceType);
            MonitorConfig childMonitorConfig = childDeviceTemplate.getBulkMonitorConfig(monitorName);
            // An unknown monitor name stops the run before any collection; the finally block still
            // logs completion.
            if (childMonitorConfig == null) {
                ConfConstants.LOGERR.log(Level.SEVERE,"ProcessDependentMonitors.run() :: Monitor {0} not found in device template config" +
                        " for device MOID {1}", new Object[]{monitorName, moId});
                return;
            }            
            // The parent's own template is needed only for the device-type compatibility check
            // below.
            DeviceCache parentCache = DeviceCacheHandler.getInstance().getDevice(moId);
            DeviceTemplateConfig parentDeviceTemplate = ConfTemplateProvider.getInstance().getTemplateXML(parentCache.getDeviceType());
            
            // The child is accepted only if its reporting device type equals the parent's device
            // type or the parent's reporting device type. For example, a child reporting "A"
            // passes under a parent of type "A", or under a parent of type "B" that reports "A".
            // Any other pairing throws, and the catch below logs it.
            if (!(childDeviceTemplate.getReportingDeviceType().equals(parentDeviceTemplate.getDeviceType())) &&
                   (!childDeviceTemplate.getReportingDeviceType().equals(parentDeviceTemplate.getReportingDeviceType()))) {
                // The status is looked up from the fixed failure code only to get a readable
                // reason for the log.
                DCStatusCode statusCode = DCStatusCode.getMessageByCode(DCStatusCode.DATA_COLLECTION_FAILURE.getCode());
                ConfConstants.LOGERR.log(Level.SEVERE, "ProcessDependentMonitors.run() :: Data collection failed for dependent monitor {0} of type {1} " +
                        "for device MOID {2}. Reason: {3}", new Object[]{monitorName, childDeviceType, moId, statusCode.getMessage()});
                throw new ConfException("Unsupported scenario for child dependent monitors");
            }
            // The request is built from the child template and monitor, not from the parent's
            // template.
            Hashtable config = handler.getConfDataForDependentPD(childDeviceTemplate, childMonitorConfig);
            DefaultRestApiDataCollector restApiDataCollector = ConfDataCollectionHandler.createDataCollector(childDeviceTemplate.getDataCollectorClass());
            HashMap responseMap = restApiDataCollector.collectData(config);
            // Child MOIDs are fetched before the status check because both branches iterate or map
            // over them.
            List<Long> childMoIds = OpenFWUtil.getInstance().getChildMappingMOs(moId, childDeviceType);
            boolean isLogicalEntityType = ConfV2Util.getInstance().isLogicalEntityType(childDeviceType);
            ConfDCProcessor childProcessor = null;
            // Success is decided only by the "status" entry of the collector's response matching
            // the success code.
            if (DCStatusCode.DATA_COLLECTION_SUCCESS.getCode().equals(responseMap.get("status"))) {
                ConfConstants.LOGOUT.log(Level.INFO,"ProcessDependentMonitors.run() :: Data collection successful for dependent monitor {0} of type {1} " +
                        "for device MOID {2}. Processing the data and triggering the monitor.", new Object[]{monitorName, childDeviceType, moId});
                // match the response's instance column value against the child MOs' additional field
                String addnlFieldRef = childMonitorConfig.getInstanceColDef().getXmlName();
                // The map goes from the child's additional-field value to the MO name, keyed by
                // the same XML name as the response's instance column, so a row matches a child
                // when the two values are equal.
                Map<String, String>  childFieldDataToMOName = OpenFWUtil.getInstance().getConfFieldToMoMap(childMoIds, addnlFieldRef, isLogicalEntityType);
                if (isLogicalEntityType) {
                    // The processor is created only for logical entities and stays null otherwise;
                    // it is only dereferenced inside the logical-entity branch.
                    childProcessor = SynchronizedConfDCProxyFactory.createSynchronizedProxy(childDeviceTemplate.getProcessorClass(), childDeviceTemplate);
                }
                // The raw XML under "xmlResponse" is parsed against the child template into a
                // response map.
                ConfDCResponse dcResponse = new ConfDCResponse(responseMap.get("xmlResponse").toString(), childDeviceTemplate);
                Map<String, Object> monitorResponse = dcResponse.getResponseMap();
                // Rows sit under "dc"; if that key is absent the loop below throws, and the catch
                // logs it.
                List<HashMap<String, String>> tableData = (List<HashMap<String, String>>) monitorResponse.get("dc");
                // In this case data collected will be a multi instance attribute , so iterate, check whether the additional column matches with response data and trigger
                for (HashMap<String, String> data : tableData) {
                    // Rows whose instance value matches no child are skipped without logging.
                    if (childFieldDataToMOName.containsKey(data.get(addnlFieldRef))) {
                        String childMOName = childFieldDataToMOName.get(data.get(addnlFieldRef));
                        ConfConstants.LOGOUT.log(Level.FINE,"ProcessDependentMonitors.run() :: Matching data found" +
                                " for child device MOID {0} with additional field reference {1} with value {2}", new Object[]{childMOName, addnlFieldRef, data.get(addnlFieldRef)});
                        if (isLogicalEntityType) {
                            TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
                            // Logical entities are resolved by name through TopoAPI rather than
                            // through DeviceCache.
                            ManagedObject mo = topoAPI.getByName(childMOName);
                            if (mo != null) {
                                // The value column is converted by the handler and written
                                // directly as the entity's state; no PolledData is involved.
                                String collectedValue = handler.processCollectedValue(data, childMonitorConfig.getValColDef());
                                childProcessor.updateMOStateAndStatus(mo, collectedValue);
                            } else {
                                ConfConstants.LOGERR.log(Level.SEVERE, "ProcessDependentMonitors.run() :: ManagedObject not found for logical entity {0}", childMOName);
                            }
                            // Logical entities skip PolledData assignment and any further
                            // dependent-monitor recursion.
                            continue;
                        }
                        DeviceCache childCache = DeviceCacheHandler.getInstance().getDevice(childMOName);
                        Properties reqProps = new Properties();
                        reqProps.setProperty("agent", childMOName);
                        reqProps.setProperty("name", childMonitorConfig.getPdName());
                        // Takes the first PolledData for this child and PD name. An empty result
                        // is logged and the row is skipped, so the remaining rows are still processed.
                        Vector childPDs = pollApi.getObjects("PolledData", reqProps);
                        if (childPDs.isEmpty()) {
                            ConfConstants.LOGERR.log(Level.SEVERE, "ProcessDependentMonitors.run() :: PolledData {0} not found for device {1}",
                                    new Object[]{childMonitorConfig.getPdName(), childMOName});
                            continue;
                        }
                        PolledData childPD = (PolledData) childPDs.elementAt(0);
                        // Returns false when the row could not be applied to the PolledData;
                        // recursion below still runs either way.
                        boolean isDataProcessed = handler.validateAndAssignToPD(data, childPD, childMonitorConfig, childCache);
                        // A "stat" PolledData is exempt from the failure log and audit entry,
                        // matched case-insensitively.
                        if (!isDataProcessed && !childMonitorConfig.getPdName().equalsIgnoreCase("stat")) {
                            ConfConstants.LOGOUT.log(Level.SEVERE, "ProcessDependentMonitors.run() :: Data collection successful but failed to process the " +
                                    "data for monitor {0} for device {1}", new Object[]{childMonitorConfig.getMonitorName(), childMOName});
                            DataCollectionAudit.getInstance().logFailure(childPD,"Data collection successful but failed to process the data for monitor " +
                                    childMonitorConfig.getMonitorName() + " for device " + childMOName + ".", true);
                        }
                        List<DependentMonitorConfig> dependentMonitors = childMonitorConfig.getDependentMonitors();
                        if (dependentMonitors != null && !dependentMonitors.isEmpty()) {
                            ConfConstants.LOGOUT.log(Level.FINE,"ProcessDependentMonitors.run() :: Found {0} dependent monitors for monitor {1} " +
                                     "for device {2}. Initiating the processing of dependent monitors.", new Object[]{dependentMonitors.size(), childMonitorConfig.getMonitorName(), childMOName});
                            // The whole table, not just the matched row, is passed on with the
                            // child's MOID and the unchanged depth.
                            handler.processDependentMonitors(dependentMonitors, tableData, childCache.getMoID(), depth);
                        }
                    }
                }
            } else if(!childMonitorConfig.getPdName().equalsIgnoreCase("stat") && !isLogicalEntityType){
                // Data collection was not successful. Logging the error for all the child MOs.
                for (Long childMoId : childMoIds) {
                    // Reached only when collection failed, the PD name is not "stat" and the type
                    // is not a logical entity; every mapped child gets the failure recorded.
                    DeviceCache childCache = DeviceCacheHandler.getInstance().getDevice(childMoId);
                    // load the child's PolledData for this monitor
                    Properties reqProps = new Properties();
                    reqProps.setProperty("agent",childCache.getName());
                    reqProps.setProperty("name",childMonitorConfig.getPdName());
                    Vector childPDs = pollApi.getObjects("PolledData", reqProps);
                    if (childPDs.isEmpty()) {
                        ConfConstants.LOGERR.log(Level.SEVERE, "ProcessDependentMonitors.run() :: PolledData {0} not found for device {1}",
                                new Object[]{childMonitorConfig.getPdName(), childCache.getName()});
                        continue;
                    }
                    PolledData childPD = (PolledData) childPDs.elementAt(0);
                    // The handler inspects the failed response and records the failure against
                    // this child's PolledData.
                    handler.validateResponseAndLogIfFailure(responseMap, childPD, childCache);
                }
            } else {
                // Reached when collection failed for a "stat" PD or a logical entity; only one
                // summary line is logged, with no per-child audit.
                ConfConstants.LOGERR.log(Level.SEVERE, "ProcessDependentMonitors.run() :: Data collection failed for dependent monitor {0} " +
                        "of type {1} for device MOID {2}", new Object[]{monitorName, childDeviceType, moId});
            }
        } catch (Exception e) {
            // Catches template mismatches, missing data and unexpected nulls alike, so a failing
            // monitor never propagates out of run().
            ConfConstants.LOGERR.log(Level.SEVERE, "ProcessDependentMonitors.run() :: Exception while initiating dependent monitors for device MOID {0}", moId);
            ConfConstants.LOGERR.log(Level.SEVERE, "ProcessDependentMonitors.run() :: Exception trace ", e);
        } finally {
            // Runs after early returns and exceptions too, so every run logs its duration.
            long endTime = System.currentTimeMillis();
            ConfConstants.LOGOUT.log(Level.INFO,"ProcessDependentMonitors.run() :: Completed initiating dependent monitor {0} of type {1} " +
                    "for device MOID {2} in {3} ms", new Object[]{monitorName, childDeviceType, moId, (endTime - startTime)});
        }
    }
}

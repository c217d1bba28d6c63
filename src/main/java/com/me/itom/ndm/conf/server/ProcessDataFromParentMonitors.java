/*
 * Runs as a task that pushes rows collected by a parent device's monitor into the matching child
 * devices or logical entities. The instance column of the child monitor joins each row to a child
 * MO name taken from the children mapped to moId. Logical-entity children get their state and
 * status updated through the child template's processor. Other children have the row assigned to
 * their PolledData through the handler, and processing failures are audited. The handler supplies
 * value conversion and PD assignment; errors are logged and the elapsed time is always logged at
 * the end.
 */
package com.me.itom.ndm.conf.server;

import com.adventnet.me.opmanager.server.audit.DataCollectionAudit;
import com.adventnet.me.opmanager.server.devicetype.DevicePackageHandler;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.me.itom.ndm.conf.ConfConstants;
import com.me.itom.ndm.conf.ConfV2Util;
import com.me.itom.ndm.conf.config.DependentMonitorConfig;
import com.me.itom.ndm.conf.config.DeviceTemplateConfig;
import com.me.itom.ndm.conf.config.MonitorConfig;
import com.me.itom.ndm.conf.openfw.OpenFWUtil;
import com.me.itom.ndm.conf.xmlparser.ConfTemplateProvider;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.cache.DeviceCacheHandler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;

class ProcessDataFromParentMonitors implements Runnable
{
    /**
     * Names the child device type and the bulk monitor whose definitions drive the processing.
     */
    private DependentMonitorConfig.MonitorRefConfig monitorRefConfig;
    /**
     * Parent rows, each mapping a column XML name to its collected value.
     */
    private List<HashMap<String, String>> tableData;
    private long moId;
    private int depth;
    private ConfDataCollectionHandler handler;

    public ProcessDataFromParentMonitors(DependentMonitorConfig.MonitorRefConfig monitorRefConfig, List<HashMap<String, String>> tableData, long moId , int depth, ConfDataCollectionHandler handler)
    {
        this.monitorRefConfig = monitorRefConfig;
        this.tableData = tableData;
        this.moId = moId;
        this.depth = depth;
        this.handler = handler;
    }

    @Override
    public void run() {
        // Start time for the duration logged in the finally block.
        long startTime = System.currentTimeMillis();
        String childDeviceType = monitorRefConfig.getType();
        String monitorName = monitorRefConfig.getName();
        try{
            PollAPI pollApi = (PollAPI) NmsUtil.getAPI("PollAPI");
            DeviceTemplateConfig childDeviceTemplate = ConfTemplateProvider.getInstance().getTemplateXML(childDeviceType);
            MonitorConfig childMonitorConfig = childDeviceTemplate.getBulkMonitorConfig(monitorName);
            // A missing monitor ends the task early; the finally block still logs the duration.
            if(childMonitorConfig == null){
                ConfConstants.LOGERR.log(Level.SEVERE, "ProcessDataFromParentMonitors.run() :: Monitor {0} not found in device template config for device MOID {1}", new Object[]{monitorName, moId});
                return;
            }
            // This instance column's XML name is the join key between parent rows and child MOs.
            String addnlFieldRef = childMonitorConfig.getInstanceColDef().getXmlName();
            ConfConstants.LOGOUT.log(Level.INFO, "ProcessDataFromParentMonitors.run() :: Processing dependent monitor {0} of type {1} for parent monitor {2} for device MOID {3}", new Object[]{monitorName, childDeviceType, childMonitorConfig.getMonitorName(), moId});
            List<Long> childMoIds = OpenFWUtil.getInstance().getChildMappingMOs(moId, childDeviceType);
            boolean isLogicalEntityType = ConfV2Util.getInstance().isLogicalEntityType(childDeviceType);
            // Maps a child's conf field value to its MO name, for example {"eth0" -> "child-1"}; a
            // row whose join value has no entry is skipped.
            Map<String,String> childFieldDataToMOName = OpenFWUtil.getInstance().getConfFieldToMoMap(childMoIds, addnlFieldRef, isLogicalEntityType);
            ConfDCProcessor childProcessor = null;
            String categoryName = null;
            // Only logical-entity children get a processor, and only other children get a category
            // name, so each branch below uses just its own value.
            if(isLogicalEntityType){
                childProcessor = SynchronizedConfDCProxyFactory.createSynchronizedProxy(childDeviceTemplate.getProcessorClass(), childDeviceTemplate);
            } else {
                categoryName = DevicePackageHandler.getInstance().getCategoryNameForDeviceType(childDeviceType);
            }
            ConfConstants.LOGOUT.log(Level.FINE, "ProcessDataFromParentMonitors.run() :: Additional field reference {0} to child MO name mapping for dependent monitor {1} is {2}", new Object[]{addnlFieldRef, monitorName, childFieldDataToMOName});
            for (HashMap<String, String> data: tableData) {
                if(childFieldDataToMOName.containsKey((data.get(addnlFieldRef)))) {
                    String childMOName = childFieldDataToMOName.get(data.get(addnlFieldRef));
                    // The additional field is updated from the value column for both kinds of
                    // child before the state or PD step; categoryName is null for logical
                    // entities.
                    if(childMonitorConfig.getAdditionalFieldRef() != null){
                        OpenFWUtil.getInstance().updateDFFieldForDevice(childMOName, childDeviceType, categoryName, childMonitorConfig.getAdditionalFieldRef(), data.get(childMonitorConfig.getValColDef().getXmlName()));
                    }
                    ConfConstants.LOGOUT.log(Level.FINE, "ProcessDataFromParentMonitors.run() :: Matching data found for child device MOID {0} with additional field reference {1} with value {2}", new Object[]{childFieldDataToMOName.get(data.get(addnlFieldRef)), addnlFieldRef, data.get(addnlFieldRef)});
                    if(isLogicalEntityType){
                        TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
                        ManagedObject mo = topoAPI.getByName(childMOName);
                        if(mo != null){
                            // An exception from the state update reaches the outer catch, which
                            // ends processing of all remaining rows, not just this one.
                            String collectedValue = handler.processCollectedValue(data, childMonitorConfig.getValColDef());
                            childProcessor.updateMOStateAndStatus(mo, collectedValue);
                        } else {
                            ConfConstants.LOGERR.log(Level.SEVERE, "ProcessDataFromParentMonitors.run() :: ManagedObject not found for logical entity {0}", childMOName);
                        }
                        // Logical entities have no PolledData step, so the loop moves on to the
                        // next row.
                        continue;
                    }
                    // The child cache may be null here; it is passed on to the handler as it is.
                    DeviceCache childCache = DeviceCacheHandler.getInstance().getDevice(childMOName);
                    Properties reqProps = new Properties();
                    reqProps.setProperty("agent", childMOName);
                    reqProps.setProperty("name", childMonitorConfig.getPdName());
                    // This expects at least one PolledData for this agent and name. An empty
                    // result is logged and only this row is skipped.
                    Vector childPDs = pollApi.getObjects("PolledData", reqProps);
                    if(childPDs.isEmpty()){
                        ConfConstants.LOGERR.log(Level.SEVERE, "ProcessDataFromParentMonitors.run() :: PolledData {0} not found for device {1}", new Object[]{childMonitorConfig.getPdName(), childMOName});
                        continue;
                    }
                    // Only the first matching PolledData receives the row.
                    PolledData childPD = (PolledData)childPDs.elementAt(0);
                    boolean isDataProcessed = handler.validateAndAssignToPD(data, childPD, childMonitorConfig, childCache);
                    // A processing failure is logged and audited unless the PD name is "stat" in
                    // any letter case, which is left unaudited.
                    if(!isDataProcessed && !childMonitorConfig.getPdName().equalsIgnoreCase("stat")) {
                        ConfConstants.LOGOUT.log(Level.SEVERE, "ProcessDataFromParentMonitors.run() :: Data collection successful but failed to process the data for monitor {0} for device {1}", new Object[]{childMonitorConfig.getMonitorName(), childMOName});
                        DataCollectionAudit.getInstance().logFailure(childPD, "Data collection successful but failed to process the data for monitor " + childMonitorConfig.getMonitorName() + " for device " + childFieldDataToMOName.get(data.get(addnlFieldRef)) + ".", true);
                    }
                }
            }
        } catch (Exception e) {
            ConfConstants.LOGERR.log(Level.SEVERE, "ProcessDataFromParentMonitors.run() :: Exception while processing dependent monitor {0}", monitorName);
            ConfConstants.LOGERR.log(Level.SEVERE, "ProcessDataFromParentMonitors.run() :: Exception trace ", e);
        } finally {
            // Runs on normal completion, early return and exception alike, so every task logs its
            // duration.
            long endTime = System.currentTimeMillis();
            ConfConstants.LOGOUT.log(Level.INFO, "ProcessDataFromParentMonitors.run() :: Completed processing dependent monitor {0} of type {1} for device MOID {2} in {3} ms", new Object[]{monitorName, childDeviceType, moId, endTime - startTime});
        }
    }
}

/*
 * Drains a queue of script-polled PolledData, one thread at a time, running each PD's monitor
 * script against its device and storing the parsed values. For each PD, doDataCollection finds the
 * device cache and script ID, and executeMonitorScriptPD checks the script and hands off to
 * executeMonitorScript, which builds the script's Properties, runs it and parses the output.
 * parseAndPersistMonitorOutput then matches parsed entities to PDs by policy name, and
 * storeCollectedData with setCollectedInfoValue converts each value by the PD's numeric type.
 * Failures come back as message strings, which logDCMFailureForPDs records against every matching
 * non-hidden PD on the device.
 */
package com.me.itom.ndm.conf.openfw.poll;

import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.audit.DataCollectionAudit;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.nms.poll.CollectedInfo;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.poll.StoreData;
import com.me.itom.ndm.conf.openfw.OpenFWConstants;
import com.me.itom.ndm.conf.openfw.OpenFWUtil;
import com.me.itom.ndm.conf.openfw.response.monitor.model.MonitorEntity;
import com.me.itom.ndm.conf.openfw.response.parser.DiscoveryMonitorParser;
import com.me.itom.ndm.conf.openfw.script.MonitorScriptDetails;
import com.me.itom.ndm.conf.openfw.script.ScriptExecutionHandler;
import com.me.itom.ndm.conf.openfw.script.ScriptResult;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.cache.DeviceCacheHandler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

public class ScriptPDDCHandler implements Runnable {

    /**
     * Shared between the threads that call addPD and the executor thread draining it in
     * doDataCollection.
     */
    private LinkedBlockingQueue pdList;
    /**
     * True only while a drain loop is running; ScriptPDDCProvider reads it to decide whether to
     * submit this handler again.
     */
    private AtomicBoolean schedulerStatus = new AtomicBoolean(false);

    ScriptPDDCHandler() {
        this.pdList = new LinkedBlockingQueue();
    }

    public void addPD(PolledData pd) {
        pdList.add(pd);
    }

    public boolean getSchedulerStatus() {
        return schedulerStatus.get();
    }

    @Override
    public void run() {
        doDataCollection();
    }

    private void doDataCollection() {
        // Only one thread may drain at a time; a second submitted run finds the flag already true
        // and returns at once, leaving its PDs to the running loop.
        if (!schedulerStatus.compareAndSet(false, true)) {
            return;
        }
        while (!pdList.isEmpty()) {
            try {
                PolledData pd = (PolledData)pdList.take();
                // PDs are keyed to devices by agent name; if no cache entry exists the PD is
                // logged and dropped without any audit failure.
                DeviceCache cache = DeviceCacheHandler.getInstance().getDevice(pd.getAgent());
                if (cache != null) {
                    // May yield null or -1; executeMonitorScriptPD then falls back to a lookup by
                    // policy name.
                    Long monitorScriptId = OpenFWUtil.getInstance().getScriptIDForPoll(pd.getId());
                    String errorMsg = executeMonitorScriptPD(pd, monitorScriptId, cache);
                    // A non-empty message means this PD failed, and the failure is recorded for
                    // every PD on the device that shares the same script, not only this one.
                    if (errorMsg != null && !errorMsg.isEmpty()) {
                        logDCMFailureForPDs(pd, monitorScriptId, errorMsg);
                    }
                } else {
                    OpenFWConstants.LOGERR.log(Level.SEVERE, "ScriptPDDCHandler.processPD() :: Device cache not found for device {0} for Monitor {1} so returning", new Object[] { pd.getAgent(), pd.getName() });
                }
            } catch (Exception e) {
                OpenFWConstants.LOGERR.log(Level.SEVERE, "ScriptPDDCHandler.doDataCollection() :: Exception while polling. Skipping this PD and proceeding. ", e);
            }
        }
        // The flag is cleared before the recheck: a PD added while the loop was finishing saw the
        // flag true, so the provider did not submit, and without this recursion it would wait for
        // the next submission.
        schedulerStatus.set(false);
        if (!pdList.isEmpty()) {
            doDataCollection();
        }
    }

    /**
     * Returns null on success or a human-readable failure message for logDCMFailureForPDs. A
     * script ID of null or -1 counts as missing, e.g. poll lookup -1 then graph-name lookup 42
     * runs script 42; if both miss, the "not associated" message is returned.
     */
    private String executeMonitorScriptPD(PolledData pd, Long monitorScriptId, DeviceCache deviceCache) {
        OpenFWConstants.LOGOUT.log(Level.INFO, "ScriptPDDCHandler.executeMonitorScriptPD() :: Starting data collection for Monitor : {0} on device : {1}", new Object[] { pd.getPolicyName(), pd.getAgent() });
        long startTime = System.currentTimeMillis();
        String policyName = pd.getPolicyName();
        OpenFWConstants.LOGOUT.log(Level.INFO, "ScriptPDDCHandler.executeMonitorScriptPD() :: Retrieved scriptId : {0} for PD policy : {1}", new Object[] { monitorScriptId, policyName });
        if (monitorScriptId == null || monitorScriptId == -1L) {
            monitorScriptId = OpenFWUtil.getInstance().getScriptIdForGraphName(pd.getPolicyName());
        }
        if (monitorScriptId != null && monitorScriptId != -1L) {
            if (!OpenFWUtil.getInstance().isScriptEnabled(monitorScriptId)) {
                OpenFWConstants.LOGERR.log(Level.SEVERE, "ScriptPDDCHandler.executeMonitorScriptPD() :: Monitor Script ID : " + monitorScriptId + " is disabled for PD ID : " + pd.getId() + " , policy : " + policyName + ". Aborting data collection for this PD.");
                return "Monitor Script associated with the Monitor - " + policyName + " is disabled";
            }
            // The result is a String on script failure, null when no script result was returned,
            // or the parser's output otherwise.
            Object result = executeMonitorScript(pd, deviceCache, monitorScriptId);
            if (result != null && result instanceof String) {
                OpenFWConstants.LOGOUT.log(Level.INFO, "ScriptPDDCHandler.executeMonitorScriptPD() :: Script execution failed with error message. Output : {0}", new Object[] { result });
                return "Error from Monitor Script execution - " + result;
            }
            // A null result reaches here and is reported as "No data received", since
            // parseAndPersistMonitorOutput returns false for null.
            boolean isDataCollectionSuccess = parseAndPersistMonitorOutput(monitorScriptId, pd, result);
            if (!isDataCollectionSuccess) {
                return "No data received from device through Monitor Script";
            }
            OpenFWConstants.LOGOUT.log(Level.INFO, "ScriptPDDCHandler.executeMonitorScriptPD() :: Completed data collection for PD ID : {0} on device : {1} in {2} ms", new Object[] { pd.getId(), pd.getAgent(), System.currentTimeMillis() - startTime });
        } else {
            OpenFWConstants.LOGERR.log(Level.SEVERE, "ScriptPDDCHandler.executeMonitorScriptPD() :: Monitor Script ID not found for PD ID : " + pd.getId() + " , policy : " + policyName + ". Aborting data collection for this PD.");
            return "Monitor Script not associated with the Monitor - " + policyName;
        }
        return null;
    }

    /**
     * Builds the script's input Properties from the device, credentials, scalar data and display
     * name, runs the script locally, and returns a String error, null, or the parsed output.
     */
    private Object executeMonitorScript(PolledData pd, DeviceCache deviceDetails, long monitorScriptId) {
        String deviceMOName = pd.getAgent();
        String policyName = pd.getPolicyName();
        Properties credentialProps = OpenFWUtil.getInstance().getCredentialPropsForDevice(deviceMOName);
        // The script is given the name the device is polled by, not its managed-object name.
        String pollDeviceName = APIUtil.getInstance().getPollUsing(deviceMOName);
        Properties scriptProps = new Properties();
        scriptProps.setProperty("deviceName", pollDeviceName);
        if (pd.getReportingServer() != null) {
            // A null reporting server leaves the property unset; an empty one falls back to the
            // device's own poll name.
            String reportingServer = pd.getReportingServer().isEmpty() ? pollDeviceName : APIUtil.getInstance().getPollUsing(pd.getReportingServer());
            scriptProps.setProperty("reportingServer", reportingServer);
        }
        if (credentialProps != null) {
            scriptProps.put("credentialProps", credentialProps);
        }
        scriptProps.setProperty("monitorName", policyName);
        // A failure building the scalar JSON is logged and the script still runs, with whichever
        // of the scalar properties were set before the exception.
        try {
            scriptProps.put("scalarProps", OpenFWUtil.getInstance().getAllScalarDataAsJSONForDevice(deviceDetails.getMoID()));
            Long parentMOID = OpenFWUtil.getInstance().getParentDeviceMOID(deviceDetails.getMoID().longValue());
            if (parentMOID != null) {
                scriptProps.put("parentScalarProps", OpenFWUtil.getInstance().getAllScalarDataAsJSONForDevice(parentMOID));
            }
        } catch (Exception e) {
            OpenFWConstants.LOGERR.log(Level.SEVERE, "ScriptPDDCHandler.executeMonitorScript() :: Exception while converting scalar props to JSON for device: " + deviceMOName, e);
        }
        Properties deviceProps = new Properties();
        deviceProps.setProperty("displayName", deviceDetails.getDisplayName());
        scriptProps.put("deviceProps", deviceProps);
        scriptProps.put("moId", String.valueOf(deviceDetails.getMoID()));
        MonitorScriptDetails monitorScript = new MonitorScriptDetails(monitorScriptId, scriptProps);
        ScriptResult result = ScriptExecutionHandler.getInstance().executeScriptLocally(monitorScript);
        if (result != null) {
            // The general message is checked before stderr, so when both are set only the message
            // is returned.
            if (result.getMessage() != null && !result.getMessage().isEmpty()) {
                OpenFWConstants.LOGOUT.log(Level.INFO, "ScriptPDDCHandler.executeMonitorScript() :: Script execution failed with error message. Output : {0}", new Object[] { result.getMessage() });
                return result.getMessage();
            }
            if (result.getErrMessage() != null && !result.getErrMessage().isEmpty()) {
                OpenFWConstants.LOGOUT.log(Level.INFO, "ScriptPDDCHandler.executeMonitorScript() :: Script execution failed with error message in stderr. Output : {0}", new Object[] { result.getErrMessage() });
                return result.getErrMessage();
            }
        } else {
            return null;
        }
        // The delimiter comes from the script details, and the device type is passed so the parser
        // can interpret the output for that device.
        DiscoveryMonitorParser parser = new DiscoveryMonitorParser(monitorScript.getDelimiter());
        return parser.parse(deviceDetails.getDeviceType(), result.getOutput());
    }

    /**
     * Returns true when this PD's own entity was stored, or when the sibling pass ran without an
     * exception even if some siblings got no data. Only the first element's type is checked before
     * each element is cast.
     */
    private boolean parseAndPersistMonitorOutput(long scriptId, PolledData pd, Object parsedOutput) {
        if (parsedOutput != null && parsedOutput instanceof List) {
            List<?> monitorEntityList = (List<?>)parsedOutput;
            if (monitorEntityList.isEmpty() || !(monitorEntityList.get(0) instanceof MonitorEntity)) {
                OpenFWConstants.LOGERR.log(Level.SEVERE, "ScriptPDDCHandler.parseAndPersistMonitorOutput() :: Parsed output list is empty or not of type MonitorEntity. Parsed Output List : " + monitorEntityList);
                return false;
            }
            // Keyed by monitor name exactly as parsed; a duplicate name keeps the later entity.
            Map<String, MonitorEntity> monitorEntities = new HashMap<String, MonitorEntity>();
            for (Object monObj : monitorEntityList) {
                MonitorEntity monData = (MonitorEntity)monObj;
                String targetPolicyName = monData.getMonitorName();
                monitorEntities.put(targetPolicyName, monData);
                // The match for this PD ignores case and returns at once, so distribution to
                // sibling PDs happens only when none of the entities scanned matches this PD.
                if (pd.getPolicyName().equalsIgnoreCase(targetPolicyName)) {
                    return storeCollectedData(pd, monData);
                }
            }
            // The output does not belong to this PD; distribute it to the other PDs sharing the same script
            PollAPI pollAPI = (PollAPI)OpManagerServerUtil.getAPI("PollAPI");
            Properties match = new Properties();
            match.setProperty("parentObj", pd.getAgent());
            match.setProperty("protocol", "SCRIPT_POLL");
            match.setProperty("groupName", "ScriptPollV1");
            try {
                // Selects every script-polled PD on the same device; the loop then keeps those
                // whose script ID equals this one.
                Vector<PolledData> pdKeys = pollAPI.getObjects("PolledData", match);
                for (PolledData pdKey : pdKeys) {
                    long pdId = pdKey.getId();
                    long curPDScriptId = OpenFWUtil.getInstance().getScriptIDForPoll(pdId);
                    String targetPolicyName = pdKey.getPolicyName();
                    // PDs whose policy name has the HIDDEN_MONITOR_SCRIPT_PD_ prefix are never
                    // given data or failures here.
                    if (curPDScriptId != scriptId || targetPolicyName.startsWith("HIDDEN_MONITOR_SCRIPT_PD_")) {
                        continue;
                    }
                    boolean isDataCollectionSuccess = false;
                    // Unlike the match above, this lookup is case-sensitive. E.g. entities CPU and
                    // Memory with siblings CPU, Memory and Swap: the first two are stored and Swap
                    // gets an audit failure.
                    if (monitorEntities.containsKey(targetPolicyName)) {
                        MonitorEntity monData = monitorEntities.get(targetPolicyName);
                        isDataCollectionSuccess = storeCollectedData(pdKey, monData);
                    }
                    if (isDataCollectionSuccess) {
                        continue;
                    }
                    OpenFWConstants.LOGERR.log(Level.SEVERE, "ScriptPDDCHandler.parseAndPersistMonitorOutput() :: No data found for PD ID : " + pdId + " , policy : " + targetPolicyName + " in the parsed output. Aborting data collection for this PD.");
                    DataCollectionAudit.getInstance().logFailure(pdKey, "No data found from device for this monitor through Script", true);
                }
            } catch (Exception e) {
                OpenFWConstants.LOGERR.log(Level.SEVERE, "ScriptPDDCHandler.parseAndPersistMonitorOutput() :: Exception while retrieving PolledData objects for device : " + pd.getAgent(), e);
                return false;
            }
            return true;
        }
        OpenFWConstants.LOGERR.log(Level.SEVERE, "ScriptPDDCHandler.parseAndPersistMonitorOutput() :: Parsed output is null or not of expected type List. Parsed Output : " + parsedOutput);
        return false;
    }

    /**
     * Builds one CollectedInfo stamped with the current time and stores it only if at least one
     * value converted, returning that status.
     */
    private boolean storeCollectedData(PolledData targetPD, MonitorEntity monData) {
        CollectedInfo colInfo = new CollectedInfo();
        colInfo.setAgent(targetPD.getAgent());
        colInfo.setTime(System.currentTimeMillis());
        boolean collectedInfoStatus = false;
        if (monData.isInstance()) {
            // Instance data is a list of [instance, value] pairs. E.g.
            // [["eth0","5"],["","3"],["eth1",null]] skips the empty instance, sets eth0=5 and
            // eth1=0, and returns true.
            List<String[]> props = (List) monData.getValue();
            for (String[] prop : props) {
                if (prop.length != 2 || prop[0] == null || prop[0].isEmpty()) {
                    continue;
                }
                // A null value is stored as "0". The status is true if any usable pair was set.
                collectedInfoStatus = setCollectedInfoValue(colInfo, targetPD, prop[1] != null ? prop[1] : "0", prop[0]) || collectedInfoStatus;
            }
        } else {
            // A scalar value is stored with a null instance string, using the value's toString
            // form.
            collectedInfoStatus = setCollectedInfoValue(colInfo, targetPD, monData.getValue().toString(), null);
        }
        if (collectedInfoStatus) {
            OpenFWConstants.LOGOUT.log(Level.INFO, "ScriptPDDCHandler.storeCollectedData() :: Storing collected data for device : {0}, monitor : {1}", new Object[] { targetPD.getAgent(), targetPD.getPolicyName() });
            // Storing is done by constructing StoreData with the collected info; the object itself
            // is not kept.
            new StoreData(colInfo);
        } else {
            OpenFWConstants.LOGERR.log(Level.SEVERE, "ScriptPDDCHandler.storeCollectedData() :: No data to store for device : {0}, monitor : {1}", new Object[] { targetPD.getAgent(), targetPD.getPolicyName() });
        }
        OpenFWConstants.LOGOUT.log(Level.INFO, "ScriptPDDCHandler.storeCollectedData() :: Returning from storeCollectedData for device : {0}, monitor : {1}, collectedInfoStatus : {2}", new Object[] { targetPD.getAgent(), targetPD.getPolicyName(), collectedInfoStatus });
        return collectedInfoStatus;
    }

    /**
     * Converts the text by the PD's numeric type (3, 1 or 2) and sets it on the CollectedInfo; any
     * other type throws, is caught below, and yields false.
     */
    private boolean setCollectedInfoValue(CollectedInfo colInfo, PolledData pd, String collectedValue, String instanceString) {
        try {
            switch (pd.getNumericType()) {
                case 3:
                    try {
                        colInfo.setValue(pd, Double.parseDouble(collectedValue), instanceString);
                        return true;
                    } catch (NumberFormatException nfe) {
                        OpenFWConstants.LOGERR.log(Level.SEVERE, "ScriptPDDCHandler.setCollectedInfoValue() :: NumberFormatException for Monitor : {0} on device : {1}", new Object[] { pd.getPolicyName(), pd.getAgent() });
                        // Leaves the switch to the return false below, so a bad double is reported
                        // as not set.
                        break;
                    }
                case 1:
                    try {
                        // Parsed as a double then truncated toward zero, so "12.7" is stored as 12
                        // and "1e3" as 1000.
                        colInfo.setValue(pd, (long)Double.parseDouble(collectedValue), instanceString);
                        return true;
                    } catch (NumberFormatException nfe) {
                        OpenFWConstants.LOGERR.log(Level.SEVERE, "ScriptPDDCHandler.setCollectedInfoValue() :: NumberFormatException for Monitor : {0} on device : {1}", new Object[] { pd.getPolicyName(), pd.getAgent() });
                        return false;
                    }
                case 2:
                    // Text values are cut to their first 200 characters.
                    String charValue = collectedValue.length() > 200 ? collectedValue.substring(0, 200) : collectedValue;
                    colInfo.setValue(pd, charValue, instanceString);
                    return true;
                default:
                    throw new IllegalArgumentException("Unknown data type for PolledData ID: " + pd.getId());
            }
            return false;
        } catch (Exception e) {
            OpenFWConstants.LOGERR.log(Level.SEVERE, "ScriptPDDCHandler.setCollectedInfoValue() :: Unexpected exception while setting collected value for Monitor : {0} on device : {1}", new Object[] { pd.getPolicyName(), pd.getAgent() });
            return false;
        }
    }
    
    /**
     * Records errorMsg as an audit failure for each non-hidden script-polled PD on the same device
     * whose script ID equals monitorScriptId, which is the ID from the poll lookup before any
     * policy-name fallback.
     */
    private void logDCMFailureForPDs(PolledData pd, Long monitorScriptId, String errorMsg) {
        PollAPI pollAPI = (PollAPI)OpManagerServerUtil.getAPI("PollAPI");
        Properties match = new Properties();
        match.setProperty("parentObj", pd.getAgent());
        match.setProperty("protocol", "SCRIPT_POLL");
        match.setProperty("groupName", "ScriptPollV1");
        try {
            Vector<PolledData> pdKeys = pollAPI.getObjects("PolledData", match);
            for (PolledData pdKey : pdKeys) {
                long pdId = pdKey.getId();
                long curPDScriptId = OpenFWUtil.getInstance().getScriptIDForPoll(pdId);
                if (curPDScriptId != monitorScriptId.longValue() || pdKey.getPolicyName().startsWith("HIDDEN_MONITOR_SCRIPT_PD_")) {
                    continue;
                }
                DataCollectionAudit.getInstance().logFailure(pdKey, errorMsg, true);
            }
        } catch (Exception e) {
            OpenFWConstants.LOGERR.log(Level.SEVERE, "ScriptPDDCHandler.parseAndPersistMonitorOutput() :: Exception while retrieving PolledData objects for device : " + pd.getAgent(), e);
        }
    }
}

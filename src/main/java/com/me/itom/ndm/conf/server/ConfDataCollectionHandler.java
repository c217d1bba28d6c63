/*
 * Collects monitor data for PDs queued against one parent device and stores the results. Callers
 * add PDs with addPD and then run the handler. doDataCollection drains the queue and resolves each
 * PD's device template and monitor config. It then either sends all PDs of one agent and device
 * type through a single grouped collector call, or collects each PD on its own through processPD.
 * Parsed rows go through validateAndAssignToPD, either to the availability path for "stat" PDs or
 * into a stored CollectedInfo. Nested and dependent monitors then run inline or on a bounded
 * executor. The executor and the collector constructor cache are static and shared by every
 * handler, while the queue and the running flag belong to each instance.
 */
package com.me.itom.ndm.conf.server;

import com.adventnet.me.itom.framework.FrameworkUtil;
import com.adventnet.me.itom.framework.concurrent.ITOMThreadPoolExecutor;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.audit.DataCollectionAudit;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.poll.CollectedInfo;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.poll.StoreData;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.manageengine.opmanager.server.restapi.fw.AvailStatusUpdater;
import com.manageengine.opmanager.virtual.common.util.VirtualUtil;
import com.me.itom.ndm.conf.ConfConstants;
import com.me.itom.ndm.conf.ConfDataProcessor;
import com.me.itom.ndm.conf.ConfException;
import com.me.itom.ndm.conf.config.ColumnDefinitionConfig;
import com.me.itom.ndm.conf.config.DependentMonitorConfig;
import com.me.itom.ndm.conf.config.DeviceTemplateConfig;
import com.me.itom.ndm.conf.config.MonitorConfig;
import com.me.itom.ndm.conf.config.PreLoadDataConfig;
import com.me.itom.ndm.conf.openfw.OpenFWUtil;
import com.me.itom.ndm.conf.xmlparser.ConfParsingException;
import com.me.itom.ndm.conf.xmlparser.ConfTemplateProvider;
import com.me.itom.ndm.eum.fw.DCStatusCode;
import com.me.itom.ndm.eum.fw.EUMConstants;
import com.me.itom.ndm.eum.protocol.restapi.fw.DefaultRestApiDataCollector;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.cache.DeviceCacheHandler;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

public class ConfDataCollectionHandler implements Runnable {

    /**
     * Read once when the class loads. The default is 50, and a value that is not an integer makes
     * class initialisation fail with a NumberFormatException.
     */
    private static final int DEPENDENT_MONITOR_QUEUE_CAPACITY =
            Integer.parseInt(System.getProperty("conf.dependent.monitor.queue.capacity", "50"));
    private static final String DEPENDENT_MONITOR_POOL_NAME = "CONF_DEPENDENT_MONITOR";
    /**
     * One pool serves nested and dependent monitors for every handler in the process. Its queue is
     * bounded, so once the queue holds DEPENDENT_MONITOR_QUEUE_CAPACITY waiting tasks, submit
     * throws RejectedExecutionException. The callers below catch that and run the task on their
     * own thread instead.
     */
    private static final ITOMThreadPoolExecutor DEPENDENT_MONITOR_EXECUTOR = new ITOMThreadPoolExecutor(
            DEPENDENT_MONITOR_POOL_NAME,
            FrameworkUtil.getThreadCount(DEPENDENT_MONITOR_POOL_NAME),
            0L, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<>(DEPENDENT_MONITOR_QUEUE_CAPACITY));

    /**
     * Maps a collector class name to its no-argument constructor, so each class is looked up by
     * reflection only once per process. A new collector instance is still built on every call.
     */
    private static final ConcurrentHashMap<String, Constructor<?>> DATA_COLLECTOR_CACHE = new ConcurrentHashMap<>();

    /**
     * Name of the parent device this handler collects for. It is passed to the collector as
     * "parentObj" and used to find the polling machine.
     */
    private String parentDevice;
    /**
     * Decides the collection path. SPOLL never uses grouped execution, and processPD accepts only
     * RESTAPI or SPOLL.
     */
    EUMConstants.PROTOCOL protocol;
    /**
     * Credentials sent unchanged to the collector in every config this handler builds.
     */
    private Properties credentialDetails;
    /**
     * Unbounded queue of pending PDs. addPD feeds it from any thread, and doDataCollection drains
     * it.
     */
    private LinkedBlockingQueue pdList;
    /**
     * True while a doDataCollection run owns the queue. The compareAndSet on this flag lets only
     * one drain run per handler at a time.
     */
    private AtomicBoolean schedulerStatus = new AtomicBoolean(false);

    /**
     * Every PD queued on this instance is collected with this one parent device, protocol and
     * credential set.
     */
    public ConfDataCollectionHandler(final String parentDevice, final EUMConstants.PROTOCOL protocol,
                                     final Properties credentials) {
        this.parentDevice = parentDevice;
        this.protocol = protocol;
        this.credentialDetails = credentials;
        this.pdList = new LinkedBlockingQueue();
    }

    /**
     * Only enqueues the PD. Nothing is collected until run or doDataCollection is called.
     */
    public void addPD(PolledData pd) {
        pdList.add(pd);
    }

    /**
     * Reports whether a drain is in progress right now, for example so a scheduler can skip
     * starting another one.
     */
    public boolean getSchedulerStatus() {
        return schedulerStatus.get();
    }

    /**
     * Collects on the calling thread, so a pool or scheduler can run the handler directly.
     */
    @Override
    public void run() {
        doDataCollection();
    }

    /**
     * Loops until the queue is empty. Each pass drains a snapshot of the queue and sorts its PDs
     * into grouped batches or individual runs. Per-PD failures are logged and skipped, so one bad
     * PD does not stop the rest of the batch.
     */
    private void doDataCollection() {

        // If a run is already draining the queue, this call returns at once. The queue is checked
        // again after the flag is cleared, so a PD added meanwhile is still picked up.
        if (!schedulerStatus.compareAndSet(false, true)) {
            return;
        }
        // PDs added while a pass is being processed are picked up by the next pass of this loop.
        while (!pdList.isEmpty()) {
            List<PolledData> drainedPDs = new ArrayList<>();
            // drainTo moves everything currently queued in one call, so a PD is processed in
            // exactly one pass.
            pdList.drainTo(drainedPDs);

            // Classify the PDs into grouped and individual execution lists
            // Only group if grouped_api_execution is set for the deviceType AND protocol is not SPOLL
            Map<String, List<GroupedPDInfo>> groupedByAgent = new LinkedHashMap<>();
            // The grouping key is agent plus the resolved device type. For example, PDs "CPU" and
            // "Memory" on agent "host1" of type "T" share the key "host1|T" and go out in one
            // call.
            for (PolledData pd : drainedPDs) {
                try {
                    String agent = pd.getAgent();
                    // The device cache is looked up by agent name. A PD whose device is not cached
                    // is dropped from this pass and is not re-queued.
                    DeviceCache cache = DeviceCacheHandler.getInstance().getDevice(agent);
                    if (cache == null) {
                        ConfConstants.LOGERR.log(Level.SEVERE,
                            "ConfDataCollectionHandler.doDataCollection() :: Device cache not found for device {0} for Monitor {1} so skipping",
                            new Object[] {agent, pd.getName()});
                        continue;
                    }
                    String deviceType = cache.getDeviceType();
                    // For PDs whose name contains "Proxmox-", the template comes from the virtual
                    // type rather than the device type. processPD repeats this mapping, so the two
                    // must stay in step.
                    if (pd.getName().contains("Proxmox-")) {
                        deviceType = VirtualUtil.getEUMDeviceTypeForVirtualType(cache.getVirtualType());
                    }

                    // The template resolved here is kept in GroupedPDInfo, so the grouped call
                    // does not look it up again.
                    DeviceTemplateConfig dtc = ConfTemplateProvider.getInstance().getTemplateXML(deviceType);
                    MonitorConfig monitorConfig = dtc.getMonitorConfig(pd.getName());
                    if (monitorConfig == null) {
                        ConfConstants.LOGERR.log(Level.SEVERE,
                            "ConfDataCollectionHandler.doDataCollection() :: PD {0} not found in device template config for device {1}, skipping",
                            new Object[] {pd.getName(), cache.getName()});
                        continue;
                    }

                    // Grouping needs both the template's grouped-execution flag and a protocol
                    // other than SPOLL. Otherwise the PD is collected right away, before any
                    // grouped batch of this pass.
                    if (dtc.isEnableGroupedApiExecution() && protocol != EUMConstants.PROTOCOL.SPOLL) {
                        ConfConstants.LOGOUT.log(Level.FINE,
                            "ConfDataCollectionHandler.doDataCollection() :: Adding PD {0} for device {1} to grouped execution batch",
                            new Object[] {pd.getName(), cache.getName()});
                        // LinkedHashMap keeps batches in the order their first PD was drained, so
                        // batches run in queue order.
                        groupedByAgent.computeIfAbsent(agent + "|" + deviceType, k -> new ArrayList<>())
                            .add(new GroupedPDInfo(pd, cache, deviceType, dtc, monitorConfig));
                    } else {
                        ConfConstants.LOGOUT.log(Level.FINE,
                            "ConfDataCollectionHandler.doDataCollection() :: Processing PD {0} for device {1} individually as grouped execution is not enabled for deviceType {2} or protocol is SPOLL",
                            new Object[] {pd.getName(), cache.getName(), deviceType});
                        // processPD throws ConfException for a protocol other than RESTAPI or
                        // SPOLL, or for a collection error. The catch below logs it and moves on
                        // to the next PD.
                        processPD(pd, cache);
                    }
                } catch (Exception e) {
                    ConfConstants.LOGERR.log(Level.SEVERE,
                        "ConfDataCollectionHandler.doDataCollection() :: Exception while processing PD. Skipping this PD and proceeding. ",
                        e);
                }
            }

            // Process grouped PDs per device (per agent)
            for (Map.Entry<String, List<GroupedPDInfo>> entry : groupedByAgent.entrySet()) {
                // Each batch is tried as a unit. Any exception that escapes processGroupedPDs
                // sends the whole batch through processPD one PD at a time.
                List<GroupedPDInfo> groupedPDs = entry.getValue();
                try {
                    ConfConstants.LOGOUT.log(Level.FINE,
                        "ConfDataCollectionHandler.doDataCollection() :: Processing {0} PDs for device {1} with grouped execution",
                        new Object[] {groupedPDs.size(), entry.getKey()});
                    processGroupedPDs(groupedPDs);
                } catch (Exception e) {
                    ConfConstants.LOGERR.log(Level.SEVERE,
                        "ConfDataCollectionHandler.doDataCollection() :: Grouped execution failed for device " + entry.getKey() + ". Falling back to individual processing.",
                        e);
                    // Fallback: process each PD individually
                    for (GroupedPDInfo info : groupedPDs) {
                        try {
                            // The fallback resolves the template again and makes one collector
                            // call per PD, so a failing grouped call costs as many calls as the
                            // batch has PDs.
                            processPD(info.pd, info.cache);
                        } catch (Exception ex) {
                            ConfConstants.LOGERR.log(Level.SEVERE,
                                "ConfDataCollectionHandler.doDataCollection() :: Fallback individual processing also failed for PD " + info.pd.getName(),
                                ex);
                        }
                    }
                }
            }
        }
        // The flag is cleared only after the queue is seen empty. A PD added after that check but
        // before this line would otherwise wait for the next external run.
        schedulerStatus.set(false);
        // If a PD slipped in during that gap, this call takes the flag again through
        // compareAndSet, unless another thread has already started a drain.
        if (!pdList.isEmpty()) {
            doDataCollection();
        }
    }

    /**
     * Processes a group of PDs for the same device by making a single grouped API call and then
     * processing each PD's monitoring logic using the corresponding per-monitor response data.
     */
    private void processGroupedPDs(List<GroupedPDInfo> groupedPDs) throws Exception {
        // An empty batch makes no collector call.
        if (groupedPDs == null || groupedPDs.isEmpty()) {
            return;
        }
        // The shared config is built from the first entry only. All PDs in a group share one
        // agent and device type, and so use the same template.
        GroupedPDInfo first = groupedPDs.get(0);
        // The polling machine is looked up for the parent device. If it is missing, an exception
        // is thrown and the caller falls back to collecting each PD on its own.
        String collectMachineName = APIUtil.getInstance().getPollUsing(this.parentDevice);
        if (collectMachineName == null) {
            throw new ConfException("Unable to get the collectMachineName for device " + this.parentDevice);
        }

        // Build grouped config hashtable
        Hashtable config = new Hashtable();
        // These shared keys match the ones processPD sends. Per-monitor data goes into
        // "monitorInfoList" instead of the top-level "PDProps", "MOProps" and "monitorName".
        config.put("dcXML", first.dtc.getDataCollectorXML());
        config.put("credentialDetails", this.credentialDetails);
        config.put("parentObj", this.parentDevice);
        config.put("deviceType", first.deviceType);
        config.put("collectMachineName", collectMachineName);

        // One Hashtable per PD, in batch order, each carrying the monitor name that the
        // collector's per-monitor status and row tagging refer to.
        List<Hashtable> monitorInfoList = new ArrayList<>();
        for (GroupedPDInfo info : groupedPDs) {
            Properties pdProps = new Properties();
            pdProps.put("agent", info.pd.getAgent());
            pdProps.put("pollid", info.pd.getId());
            // Each PD gets its own timestamp, taken while this list is built and not when the
            // response arrives.
            pdProps.put("polledtime", System.currentTimeMillis());

            Properties moProps = new Properties();
            moProps.put("moname", info.cache.getName());
            moProps.put("moid", info.cache.getMoID());

            Properties preLoadDataProps = new Properties();
            // Preload values are computed per PD from its own pdProps, so monitors in one batch
            // can send different preload data.
            for (PreLoadDataConfig preLoadDataConfig : info.monitorConfig.getPreLoadDataList()) {
                preLoadDataProps.put(preLoadDataConfig.getName(), preLoadDataConfig.getProps(info.dtc, pdProps));
            }

            Hashtable monitorInfo = new Hashtable();
            monitorInfo.put("monitorName", info.monitorConfig.getMonitorName());
            monitorInfo.put("PDProps", pdProps);
            monitorInfo.put("MOProps", moProps);
            monitorInfo.put("preLoadDataProps", preLoadDataProps);
            monitorInfoList.add(monitorInfo);
        }
        config.put("monitorInfoList", monitorInfoList);

        ConfConstants.LOGOUT.log(Level.INFO,
            "ConfDataCollectionHandler.processGroupedPDs() :: Grouped execution for deviceType {0} with {1} monitors",
            new Object[] {first.deviceType, monitorInfoList.size()});

        // Make the single grouped API call
        DefaultRestApiDataCollector restApiDataCollector = createDataCollector(first.dtc.getDataCollectorClass());
        // The collector returns an overall "status", an "xmlResponse" holding all monitors' rows,
        // and an optional "monitorStatuses" map from monitor name to status code.
        HashMap responseMap = restApiDataCollector.collectGroupedData(config);
        // When the collector gives no per-monitor statuses, every PD takes the overall status in
        // the per-monitor check below.
        Map<String, String> monitorStatuses = (Map) responseMap.get("monitorStatuses");
        if (monitorStatuses == null) {
            monitorStatuses = new HashMap<>();
        }

        // A non-success overall status, or no xmlResponse at all, stops processing for the whole
        // batch. No rows are parsed in that case.
        if (!DCStatusCode.DATA_COLLECTION_SUCCESS.getCode().equals(responseMap.get("status")) || responseMap.get("xmlResponse") == null) {
            // Overall failure - log for individual PDs based on overall status
            for (GroupedPDInfo info : groupedPDs) {
                // Each PD gets a map holding only the overall status, so
                // validateResponseAndLogIfFailure picks the audit message (credential, session or
                // generic) from that code. "stat" PDs are not audited.
                HashMap failedResponseMap = new HashMap();
                failedResponseMap.put("status", responseMap.get("status"));
                validateResponseAndLogIfFailure(failedResponseMap, info.pd, info.cache);
            }
            return;
        }

        ConfConstants.LOGOUT.log(Level.FINE,
            "ConfDataCollectionHandler.processGroupedPDs() :: Combined xml response for deviceType {0} : {1}",
            new Object[] {first.deviceType, responseMap.get("xmlResponse").toString()});

        // Parse the combined response
        ConfDCResponse dcResponse = new ConfDCResponse(responseMap.get("xmlResponse").toString(), first.dtc);
        // The combined XML is parsed with the first PD's template, which is valid because every PD
        // in the batch shares that template.
        Map<String, Object> combinedResponse = dcResponse.getResponseMap();

        // Get table data from the combined response
        List<HashMap<String, String>> allTableData = (List<HashMap<String, String>>) combinedResponse.get("dc");

        // Group the table data by monitorName
        Map<String, List<HashMap<String, String>>> monitorDataMap = new LinkedHashMap<>();
        if (allTableData != null) {
            for (HashMap<String, String> row : allTableData) {
                // Rows carry the monitor they belong to in "_monitorName", and rows without it are
                // dropped. For example, rows tagged A, A and B give {A: [r1, r2], B: [r3]}, and a
                // PD for monitor C gets no rows.
                String monitorName = row.get("_monitorName");
                if (monitorName != null) {
                    monitorDataMap.computeIfAbsent(monitorName, k -> new ArrayList<>()).add(row);
                }
            }
        }

        // Process each PD with its corresponding monitor data
        for (GroupedPDInfo info : groupedPDs) {
            // Matching uses the monitor name and not the PD name, so two PDs configured for the
            // same monitor would both receive the same rows.
            String monitorName = info.monitorConfig.getMonitorName();
            // A missing per-monitor entry falls back to the overall status, which is the success
            // code at this point, so that PD's rows are processed.
            String monitorStatus = monitorStatuses.getOrDefault(monitorName, (String) responseMap.get("status"));
            if (!DCStatusCode.DATA_COLLECTION_SUCCESS.getCode().equals(monitorStatus)) {
                HashMap failedResponseMap = new HashMap();
                failedResponseMap.put("status", monitorStatus);
                validateResponseAndLogIfFailure(failedResponseMap, info.pd, info.cache);
                continue;
            }
            // A monitor with no rows gets an empty list. With a value column defined, that leads
            // to a failure audit unless the PD is "stat".
            List<HashMap<String, String>> tableData = monitorDataMap.getOrDefault(monitorName, new ArrayList<>());
            // Nested and dependent monitors started from here see only this monitor's rows, not
            // the whole combined response.
            processGroupedResponseForMonitoring(info.pd, tableData, info.dtc, info.monitorConfig, info.cache);
        }
    }

    /**
     * Processes the grouped DC response for a single PD's monitor configuration.
     */
    private void processGroupedResponseForMonitoring(PolledData pd, List<HashMap<String, String>> tableData,
                                                      DeviceTemplateConfig dtc, MonitorConfig monitorConfig,
                                                      DeviceCache cache) {
        // Works like processAPIResponseForMonitoring, except that the rows are already parsed and
        // filtered by monitor. Exceptions are logged here and never reach processGroupedPDs, so
        // they do not trigger the individual fallback.
        try {
            if (monitorConfig.getValColDef() != null) {
                boolean isDataProcessed = false;
                // isDataProcessed is true when any row is processed. With no rows it stays false.
                for (HashMap<String, String> data : tableData) {
                    isDataProcessed |= validateAndAssignToPD(data, pd, monitorConfig, cache);
                }
                // A "stat" PD is exempt, as in validateResponseAndLogIfFailure.
                if (!isDataProcessed && !monitorConfig.getPdName().equalsIgnoreCase("stat")) {
                    ConfConstants.LOGOUT.log(Level.SEVERE,
                        "ConfDataCollectionHandler.processGroupedResponseForMonitoring() :: Data collection successful but failed to process the data for monitor {0} for device {1}",
                        new Object[] {monitorConfig.getMonitorName(), cache.getName()});
                    DataCollectionAudit.getInstance().logFailure(pd,
                        "Data collection successful but failed to process the data for monitor "
                            + monitorConfig.getMonitorName() + " for device "
                            + cache.getName() + ".", true);
                }
            } else {
                ConfConstants.LOGOUT.log(Level.FINE,
                    "ConfDataCollectionHandler.processGroupedResponseForMonitoring() :: No value column defined for monitor {0} for device {1}. So skipping the data processing. ",
                    new Object[] {monitorConfig.getMonitorName(), cache.getName()});
            }

            // Nested and dependent monitors run even when no row was processed, and even when
            // there is no value column.
            List<MonitorConfig> nestedMonitors = monitorConfig.getNestedMonitors();
            if (nestedMonitors != null && !nestedMonitors.isEmpty()) {
                ConfConstants.LOGOUT.log(Level.FINE,
                    "ConfDataCollectionHandler.processGroupedResponseForMonitoring() :: Found {0} nested monitors for monitor {1} for device {2}. Initiating the processing of nested monitors.",
                    new Object[] {nestedMonitors.size(), monitorConfig.getMonitorName(), cache.getName()});
                processNestedMonitors(nestedMonitors, tableData, cache.getMoID());
            }
            List<DependentMonitorConfig> dependentMonitors = monitorConfig.getDependentMonitors();
            if (dependentMonitors != null && !dependentMonitors.isEmpty()) {
                ConfConstants.LOGOUT.log(Level.FINE,
                    "ConfDataCollectionHandler.processGroupedResponseForMonitoring() :: Found {0} dependent monitors for monitor {1} for device {2}. Initiating the processing of dependent monitors.",
                    new Object[] {dependentMonitors.size(), monitorConfig.getMonitorName(), cache.getName()});
                processDependentMonitors(dependentMonitors, tableData, cache.getMoID());
            }
        } catch (Exception e) {
            ConfConstants.LOGERR.log(Level.SEVERE,
                "ConfDataCollectionHandler.processGroupedResponseForMonitoring() :: Exception occurred while processing the response for PD {0} : monitor {1} for device {2}",
                new Object[] {monitorConfig.getPdName(), monitorConfig.getMonitorName(), pd.getAgent()});
            ConfConstants.LOGERR.log(Level.SEVERE, "ConfDataCollectionHandler.processGroupedResponseForMonitoring() :: Exception trace ", e);
        }
    }

    /**
     * Collects one PD with its own collector call. The return value is an empty Properties on
     * every path that returns, and failures are reported by exception or by audit. The template
     * and monitor are resolved again here, so the fallback path does not depend on the grouped
     * lookups.
     */
    private Properties processPD(PolledData pd, DeviceCache cache) throws ConfException, ConfParsingException {

        String pdName = pd.getName();
        ConfConstants.LOGOUT.log(Level.FINE,"ConfDataCollectionHandler.processPD() :: DataCollection invoked for device {0} for PD Name {1} ", new Object[]{cache.getName(), pdName});
        // A missing polling machine is thrown before any audit entry is written, so the PD leaves
        // no audit record for this failure.
        String collectMachineName = APIUtil.getInstance().getPollUsing(this.parentDevice);
        if (collectMachineName == null) {
            ConfConstants.LOGERR.log(Level.SEVERE,"ConfDataCollectionHandler.processPD() :: Unable to get the collectMachineName for device {0} for PD Name {1}", new Object[]{cache.getName(), pdName});
            throw new ConfException("Unable to get the collectMachineName for device " + cache.getName() + " for PD Name " + pdName);
        }

        String deviceType = cache.getDeviceType();
        if (pd.getName().contains("Proxmox-")) {
            deviceType = VirtualUtil.getEUMDeviceTypeForVirtualType(cache.getVirtualType());
        }

        DeviceTemplateConfig deviceTemplateConfig = ConfTemplateProvider.getInstance().getTemplateXML(deviceType);
        MonitorConfig monitorConfig = deviceTemplateConfig.getMonitorConfig(pdName);
        if (monitorConfig == null) {
            ConfConstants.LOGERR.log(Level.SEVERE, "ConfDataCollectionHandler.processPD() :: PD {0} not found in device template config for device {1}", new Object[]{pdName, cache.getName()});
            // A PD with no monitor in its template returns without collecting and without writing
            // an audit entry.
            return new Properties();
        }

        Properties moProps = new Properties();
        moProps.put("moname", cache.getName());
        moProps.put("moid", cache.getMoID());

        // pollid and agent tie the collected rows back to this PD, and polledtime is the moment
        // the request was built.
        Properties pdProps = new Properties();
        pdProps.put("agent", pd.getAgent());
        pdProps.put("pollid", pd.getId());
        pdProps.put("polledtime", System.currentTimeMillis());
        Properties preLoadDataProps = new Properties();
        for (PreLoadDataConfig preLoadDataConfig : monitorConfig.getPreLoadDataList()) {
            preLoadDataProps.put(preLoadDataConfig.getName(), preLoadDataConfig.getProps(deviceTemplateConfig, pdProps));
        }

        // Both RESTAPI and SPOLL use the same REST collector and config. SPOLL differs only in
        // never being grouped.
        if (protocol == EUMConstants.PROTOCOL.RESTAPI || protocol == EUMConstants.PROTOCOL.SPOLL) {
            try {
                Hashtable config = new Hashtable();
                config.put("dcXML", deviceTemplateConfig.getDataCollectorXML());
                config.put("credentialDetails", this.credentialDetails);
                config.put("parentObj", this.parentDevice);
                config.put("PDProps", pdProps);
                config.put("MOProps", moProps);
                config.put("monitorName", monitorConfig.getMonitorName());
                config.put("preLoadDataProps", preLoadDataProps);
                config.put("deviceType", deviceType);
                config.put("collectMachineName", collectMachineName);
                DefaultRestApiDataCollector restApiDataCollector = createDataCollector(deviceTemplateConfig.getDataCollectorClass());
                HashMap responseMap = restApiDataCollector.collectData(config);
                // Only a success status leads to parsing. Any other status is audited inside
                // validateResponseAndLogIfFailure, except for "stat" PDs.
                if (validateResponseAndLogIfFailure(responseMap, pd, cache)) {
                    processAPIResponseForMonitoring(pd, responseMap, deviceTemplateConfig, monitorConfig, cache);
                }
            } catch (Exception e) {
                // The failure is audited before the exception is rethrown, so the PD shows a
                // failure even though the caller only logs the ConfException. Exceptions from
                // response processing are caught inside processAPIResponseForMonitoring and never
                // reach here.
                DataCollectionAudit.getInstance().logFailure(pd, "Data collection failed due to exception : " + e.getMessage(), true);
                throw new ConfException("Exception occurred while trying to collect data device ", e);
            }
        } else {
            throw new ConfException("Unsupported protocol: " + this.protocol);
        }
        return new Properties();
    }

    /**
     * Returns true only for the success code. Any other status writes one audit failure for the PD
     * and returns false. "stat" PDs return false silently, because their result goes to
     * availability rather than to the audit.
     */
    boolean validateResponseAndLogIfFailure(HashMap responseMap, PolledData pd, DeviceCache cache) {
        String pdName = pd.getName();
        if (DCStatusCode.DATA_COLLECTION_SUCCESS.getCode().equals(responseMap.get("status"))) {
            return true;
        }
        // The "stat" check ignores case, so a PD named "STAT" is also exempt.
        if (pdName.equalsIgnoreCase("stat")) {
            // Dont log failure for stat monitor
            return false;
        }
        String errorMessage = "Problem in collecting data from this entity";
        // Credential failure is told apart from session failure and from every other code. Any
        // other non-success code, including a missing status, gets the generic message.
        if (DCStatusCode.CREDENTIAL_FAILURE.getCode().equals(responseMap.get("status"))) {
            errorMessage = "Polling failed. Check credential for target";
            // The parent device's display name is added only when the parent is in the device
            // cache. Otherwise the message ends at "target".
            DeviceCache parentCache = DeviceCacheHandler.getInstance().getDevice(this.parentDevice);
            if (parentCache != null) {
                errorMessage += " - " + parentCache.getDisplayName();
            }
        } else if (DCStatusCode.SESSION_FAILURE.getCode().equals(responseMap.get("status"))) {
            errorMessage = "Unable to establish a session with the device";
        }
        // The true flag is passed on every audit failure in this class.
        DataCollectionAudit.getInstance().logFailure(pd, errorMessage, true);
        ConfConstants.LOGERR.log(Level.SEVERE,"ConfDataCollectionHandler.validateResponseAndLogIfFailure() :: Failed to collect data for device {0} for PD Name {1} with error: {2}", new Object[]{cache.getName(), pdName, errorMessage});
        return false;
    }

    /**
     * Parses a single-monitor response and hands each row to validateAndAssignToPD. It then starts
     * nested and dependent monitors with the full row list. All exceptions are logged here and
     * none are rethrown, so processPD does not audit them.
     */
    private void processAPIResponseForMonitoring(PolledData pd, HashMap responseMap, DeviceTemplateConfig deviceTemplateConfig, MonitorConfig monitorConfig, DeviceCache cache) {
        try {
            ConfConstants.LOGOUT.log(Level.FINE,"ConfDataCollectionHandler.processAPIResponseForMonitoring() :: xml response {0} for monitor {1} from device type {2}", new Object[]{responseMap.get("xmlResponse").toString(), monitorConfig.getMonitorName(), deviceTemplateConfig.getDeviceType()});
            // ConfDCResponse turns the XML into a map, and the rows are read from its "dc" entry
            // as a list of column-to-value maps.
            ConfDCResponse dcResponse = new ConfDCResponse(responseMap.get("xmlResponse").toString(), deviceTemplateConfig);
            Map<String, Object> monitorResponse = dcResponse.getResponseMap();
            List<HashMap<String, String>> tableData = (List<HashMap<String, String>>) monitorResponse.get("dc");

            if (monitorConfig.getValColDef() != null) {
                // Monitor has value column definition, so process it
                // For all the monitor, adding the value fetched to the PD
                boolean isDataProcessed = false;
                for (HashMap<String, String> data : tableData) {
                    // The |= operator visits every row even after one succeeds, so a table with
                    // several instances stores each row. The monitor counts as processed if at
                    // least one row was accepted.
                    isDataProcessed |= validateAndAssignToPD(data, pd, monitorConfig, cache);
                }
                if (!isDataProcessed && !monitorConfig.getPdName().equalsIgnoreCase("stat")) {
                    //Log failure only for success status and failure of data processing
                    ConfConstants.LOGOUT.log(Level.SEVERE,"ConfDataCollectionHandler.processAPIResponseForMonitoring() :: Data collection successful but failed to process the data for monitor {0} for device {1}", new Object[]{monitorConfig.getMonitorName(), cache.getName()});
                    DataCollectionAudit.getInstance().logFailure(pd, "Data collection successful but failed to process the data for monitor " + monitorConfig.getMonitorName() + " for device " + cache.getName() + ".", true);
                }
            } else {
                ConfConstants.LOGOUT.log(Level.FINE,"ConfDataCollectionHandler.processAPIResponseForMonitoring() :: No value column defined for monitor {0} for device {1}. So skipping the data processing. ", new Object[]{monitorConfig.getMonitorName(), cache.getName()});
            }
            // Nested monitors run before dependent ones, and both receive the same row list.
            List<MonitorConfig> nestedMonitors = monitorConfig.getNestedMonitors();
            if (nestedMonitors != null && !nestedMonitors.isEmpty()) {
                ConfConstants.LOGOUT.log(Level.FINE, "ConfDataCollectionHandler.processAPIResponseForMonitoring() :: Found {0} nested monitors for monitor {1} for device {2}. Initiating the processing of nested monitors.", new Object[]{nestedMonitors.size(), monitorConfig.getMonitorName(), cache.getName()});
                processNestedMonitors(nestedMonitors, tableData, cache.getMoID());
            }
            List<DependentMonitorConfig> dependentMonitors = monitorConfig.getDependentMonitors();
            if (dependentMonitors != null && !dependentMonitors.isEmpty()) {
                ConfConstants.LOGOUT.log(Level.FINE, "ConfDataCollectionHandler.processAPIResponseForMonitoring() :: Found {0} dependent monitors for monitor {1} for device {2}. Initiating the processing of dependent monitors.", new Object[]{dependentMonitors.size(), monitorConfig.getMonitorName(), cache.getName()});
                processDependentMonitors(dependentMonitors, tableData, cache.getMoID());
            }
        } catch (Exception e) {
            ConfConstants.LOGERR.log(Level.SEVERE,"ConfDataCollectionHandler.processAPIResponseForMonitoring() :: Exception occurred while processing the response for PD {0} : monitor {1} for device {2}", new Object[]{monitorConfig.getPdName(),monitorConfig.getMonitorName(),pd.getAgent()});
            ConfConstants.LOGERR.log(Level.SEVERE, "ConfDataCollectionHandler.processAPIResponseForMonitoring() :: Exception trace ", e);
        }
    }

    /**
     * Turns a "stat" row into an availability result. The processed value is passed as "result" to
     * AvailStatusUpdater together with the device object. The PD's next poll time is then pushed
     * one period ahead. Errors are logged and not rethrown.
     */
    private void processSPOLLData(PolledData pd, HashMap<String, String> data, MonitorConfig monitorConfig) {
        try {
            ColumnDefinitionConfig valColDef = monitorConfig.getValColDef();
            ColumnDefinitionConfig instanceColDef = monitorConfig.getInstanceColDef();

            // The value goes through the same data processor as ordinary monitors, so "result"
            // holds the processed string and not the raw column.
            String collectedValue = processCollectedValue(data, valColDef);

            AvailStatusUpdater statusUpdater = new AvailStatusUpdater();
            Properties responseProps = new Properties();
            TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
            // The device object is found by the PD's agent name. It is not looked up by the parent
            // device.
            OpManagerObject deviceMO = (OpManagerObject) topoAPI.getByName(pd.getAgent());

            responseProps.setProperty("result", collectedValue);
            ConfConstants.LOGOUT.log(Level.INFO,"ConfDataCollectionHandler.processSPOLLData() :: response for PD {0} : {1} for device {2} collectedValue {3} ", new Object[]{monitorConfig.getPdName(), monitorConfig.getMonitorName(),pd.getAgent(), collectedValue});
            statusUpdater.processData(responseProps, pd, deviceMO);

            long currentTime = System.currentTimeMillis();
            // The period is multiplied by 1000, so it is in seconds. For a period of 300 and a
            // current time of T ms, the next poll time becomes T + 300000.
            pd.setLastTimeValue(currentTime);
            pd.setTimeVal(currentTime + (pd.getPeriod() * 1000));
            PollAPI pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
            // Saves the new times back to the poll so the rescheduling takes effect. The false
            // argument is passed through unchanged.
            pollAPI.modifyPoll(pd, false);
        } catch (Exception e) {
            ConfConstants.LOGERR.log(Level.SEVERE,"ConfDataCollectionHandler.processSPOLLData() :: Exception occurred while storing the response for PD {0} : stat {1} for device {2}", new Object[]{monitorConfig.getPdName(), monitorConfig.getMonitorName(),pd.getAgent()});
            ConfConstants.LOGERR.log(Level.SEVERE, "ConfDataCollectionHandler.processSPOLLData() :: Exception trace ", e);
        }
    }

    /**
     * Accepts or rejects one row and, when accepted, stores it. Returns true only if the row
     * reached the store step. Callers OR these results together to decide whether to audit
     * "processed nothing".
     */
    boolean validateAndAssignToPD(HashMap<String, String> data, PolledData pd, MonitorConfig monitorConfig, DeviceCache cache) {
        // The row must contain the value column's XML name. A row without it is rejected before
        // any side effect.
        if (!data.containsKey(monitorConfig.getValColDef().getXmlName())) {
            ConfConstants.LOGERR.log(Level.SEVERE,"ConfDataCollectionHandler.validateAndAssignToPD() :: Value column {0} not found in the collected data for PD {1} : monitor {2} for device {3}", new Object[]{monitorConfig.getValColDef().getXmlName(), pd.getName(), monitorConfig.getMonitorName(), cache.getName()});
            // Skipping as we have not found the value in the collected data
            return false;
        }
        // For a bulk "stat" monitor, a response may hold rows for many devices. Only the row whose
        // instance column equals this device's cached additional-field value is used. For example,
        // a cache value "vm-7" keeps the row with "vm-7" and rejects "vm-8".
        if (monitorConfig.isBulkMonitor() && pd.getName().equalsIgnoreCase("stat")) {
            String addnlFieldRef = monitorConfig.getInstanceColDef().getXmlName();
            String value = data.get(addnlFieldRef);
            Map<String, String> addnlFieldData = cache.getConfAddnlFieldData();
            // No additional-field map counts as a null cached value, so only a row whose instance
            // value is also missing would match.
            String cachedValue = addnlFieldData != null ? addnlFieldData.get(addnlFieldRef) : null;
            if (!Objects.equals(cachedValue, value)) {
                ConfConstants.LOGOUT.log(Level.FINE,"ConfDataCollectionHandler.validateAndAssignToPD() :: Skipping row as additional field value {0} does not match with device cache value {1} for device {2}", new Object[]{value, cachedValue, cache.getName()});
                return false;
            }
        }
        // The device field is updated with the raw value column, before the data processor runs.
        // Every accepted row writes it, so with several rows the last one wins.
        if (monitorConfig.getAdditionalFieldRef() != null) {
            // Additional field is configured, so update the additional field value for the device
            OpenFWUtil.getInstance().updateDFFieldForDevice(cache.getName(), cache.getDeviceType(), cache.getCategory(), monitorConfig.getAdditionalFieldRef(), data.get(monitorConfig.getValColDef().getXmlName()));
        }
        // The "stat" check ignores case, so "Stat" also takes the availability path.
        if (pd.getName().equalsIgnoreCase("stat")) {
            processSPOLLData(pd, data, monitorConfig);
        } else {
            processMonitorData(pd, data, monitorConfig);
        }
        // true means the row was dispatched. Store errors are logged inside processSPOLLData or
        // processMonitorData and do not change this result.
        return true;
    }

    /**
     * Entry point for a top-level monitor, starting the depth count at zero.
     */
    void processDependentMonitors(List<DependentMonitorConfig> dependentMonitors, List<HashMap<String, String>> tableData, long moId) throws ConfException {
        processDependentMonitors(dependentMonitors, tableData, moId, 0);
    }

    /**
     * Starts one ProcessNestedMonitor per nested monitor for the device with this MOID. "async"
     * entries are queued on the shared executor, and every other value runs on the calling thread.
     * Any failure is wrapped in ConfException.
     */
    void processNestedMonitors(List<MonitorConfig> nestedMonitors, List<HashMap<String, String>> parentTableData, long moId) throws ConfException {
        try {
            // The device is looked up by MOID. If it is not cached, no nested monitor runs and
            // nothing is thrown.
            DeviceCache cache = DeviceCacheHandler.getInstance().getDevice(moId);
            if (cache == null) {
                ConfConstants.LOGERR.log(Level.SEVERE,"ConfDataCollectionHandler.processNestedMonitors() :: Device cache not found for MOID {0}", moId);
                return;
            }
            String deviceType = cache.getDeviceType();
            // The template comes from the cached device type. The "Proxmox-" virtual-type mapping
            // used in doDataCollection is not applied here.
            DeviceTemplateConfig deviceTemplateConfig = ConfTemplateProvider.getInstance().getTemplateXML(deviceType);

            for (MonitorConfig nestedMonitor : nestedMonitors) {
                ConfConstants.LOGOUT.log(Level.INFO, "ConfDataCollectionHandler.processNestedMonitors() :: Processing nested monitor {0} for device {1} (MOID {2}) with execution mode {3}",new Object[]{nestedMonitor.getMonitorName(), cache.getName(), moId, nestedMonitor.getExecution()});
                // The handler passes itself in, so the task can use this handler's parent device
                // and credentials.
                ProcessNestedMonitor nestedMonProcess = new ProcessNestedMonitor(nestedMonitor, deviceTemplateConfig, cache, this);
                // Only the exact lower-case string "async" is queued. Any other value, including
                // null, runs synchronously.
                if ("async".equals(nestedMonitor.getExecution())) {
                    try {
                        // Once submitted, the task's own failures stay inside the executor and are
                        // not seen by this method.
                        DEPENDENT_MONITOR_EXECUTOR.submit(nestedMonProcess);
                    } catch (RejectedExecutionException rex) {
                        ConfConstants.LOGERR.log(Level.WARNING,
                                "ConfDataCollectionHandler.processNestedMonitors() :: Executor queue full, running synchronously for nested monitor {0} on device {1}",
                                new Object[]{nestedMonitor.getMonitorName(), cache.getName()});
                        // When the queue is full the task runs on the caller's thread, so no work
                        // is lost but this drain takes longer.
                        nestedMonProcess.run();
                    }
                } else {
                    ConfConstants.LOGOUT.log(Level.FINE,"ConfDataCollectionHandler.processNestedMonitors() :: Running nested monitor synchronously for nested monitor {0} for device {1}", new Object[]{nestedMonitor.getMonitorName(), cache.getName()});
                    nestedMonProcess.run();
                }
            }
        } catch (Exception e) {
            throw new ConfException("Exception occurred while processing nested monitors for device MOID " + moId, e);
        }
    }


    /**
     * Starts one task per monitor reference of each dependent monitor. A task either reads from
     * the parent's rows or collects on its own, and runs queued or inline according to the "async"
     * setting. Each task is given depth + 1, and this method does no work once the depth it
     * receives reaches MAX_DEPENDENT_MONITOR_DEPTH.
     */
    void processDependentMonitors(List<DependentMonitorConfig> dependentMonitors, List<HashMap<String, String>> tableData, long moId, int depth) throws ConfException {
        // For example, with a limit of 2, calls at depth 0 and 1 do their work and a call at depth
        // 2 logs and returns.
        if (depth >= ConfConstants.MAX_DEPENDENT_MONITOR_DEPTH) {
            ConfConstants.LOGERR.log(Level.SEVERE,"ConfDataCollectionHandler.processDependentMonitors() :: Max recursion depth {0} reached for device MOID {1}. Aborting.",new Object[]{ConfConstants.MAX_DEPENDENT_MONITOR_DEPTH, moId});
            return;
        }
        try {
            for (final DependentMonitorConfig dependentMonitor : dependentMonitors) {
                for (DependentMonitorConfig.MonitorRefConfig monConfig : dependentMonitor.getMonitorRefs()) {
                    // The data-from-parent flag belongs to the dependent monitor, not to each
                    // reference, so all its references take the same path.
                    if (dependentMonitor.getDataFromParent()) {
                        ConfConstants.LOGOUT.log(Level.FINE,"ConfDataCollectionHandler.processDependentMonitors() :: Initiating data from parent processing for dependent monitor {0} for device MOID {1}", new Object[]{monConfig.getName(), moId});
                        // This path passes the parent's rows on, so the dependent monitor is built
                        // from data already collected, with no new call.
                        ProcessDataFromParentMonitors dataFromParentProcess = new ProcessDataFromParentMonitors(monConfig, tableData, moId, depth + 1, this);
                        if ("async".equals(dependentMonitor.getExecution())) {
                            try {
                                DEPENDENT_MONITOR_EXECUTOR.submit(dataFromParentProcess);
                            } catch (RejectedExecutionException rex) {
                                ConfConstants.LOGERR.log(Level.WARNING,
                                        "ConfDataCollectionHandler.processDependentMonitors() :: Executor queue full, running synchronously for monitor {0} on MOID {1}",
                                        new Object[]{monConfig.getName(), moId});
                                dataFromParentProcess.run();
                            }
                        } else {
                            ConfConstants.LOGOUT.log(Level.FINE,"ConfDataCollectionHandler.processDependentMonitors() :: Running data from parent processing synchronously for dependent monitor {0} for device MOID {1}", new Object[]{monConfig.getName(), moId});
                            dataFromParentProcess.run();
                        }
                    } else {
                        ConfConstants.LOGOUT.log(Level.FINE,"ConfDataCollectionHandler.processDependentMonitors() :: Initiating dependent monitor {0} for device MOID {1}", new Object[]{monConfig.getName(), moId});
                        // This path gets no rows, only the reference, MOID and depth, and handles
                        // its own collection.
                        ProcessDependentMonitors dependentMonProcess = new ProcessDependentMonitors(monConfig, moId, depth + 1, this);
                        if ("async".equals(dependentMonitor.getExecution())) {
                            try {
                                DEPENDENT_MONITOR_EXECUTOR.submit(dependentMonProcess);
                            } catch (RejectedExecutionException rex) {
                                ConfConstants.LOGERR.log(Level.WARNING,
                                        "ConfDataCollectionHandler.processDependentMonitors() :: Executor queue full, running synchronously for monitor {0} on MOID {1}",
                                        new Object[]{monConfig.getName(), moId});
                                dependentMonProcess.run();
                            }
                        } else {
                            ConfConstants.LOGOUT.log(Level.FINE,"ConfDataCollectionHandler.processDependentMonitors() :: Running dependent monitor synchronously for dependent monitor {0} for device MOID {1}", new Object[]{monConfig.getName(), moId});
                            dependentMonProcess.run();
                        }
                    }
                }
            }
        } catch (Exception e) {
            // A runtime exception from a synchronous task, or from reading the configs, stops the
            // remaining references. It surfaces as ConfException with the same message.
            throw new ConfException(e.getMessage(), e);
        }
    }

    /**
     * Stores one row as a poll value for the PD, stamped with the agent and the current time.
     * Parse and store errors are logged and not rethrown.
     */
    private void processMonitorData(PolledData pd, HashMap<String, String> data, MonitorConfig monitorConfig) {
        try {
            CollectedInfo colInfo = new CollectedInfo();
            colInfo.setAgent(pd.getAgent());
            colInfo.setTime(System.currentTimeMillis());
            ColumnDefinitionConfig valColDef = monitorConfig.getValColDef();
            ColumnDefinitionConfig instanceColDef = monitorConfig.getInstanceColDef();

            String collectedValue = processCollectedValue(data, valColDef);
            // Without an instance column, or when the row lacks that column, the instance is "-1".
            String instanceString = instanceColDef != null ? data.getOrDefault(instanceColDef.getXmlName(), "-1") : "-1";
            setCollectedInfoValue(colInfo, pd, collectedValue, instanceString);
            // Building StoreData is the step that hands colInfo on to storage, so the object
            // itself is not kept.
            new StoreData(colInfo);
        } catch (Exception e) {
            ConfConstants.LOGERR.log(Level.SEVERE,"ConfDataCollectionHandler.processMonitorData() :: Exception occurred while storing the response for PD {0} : monitor {1} for device {2}", new Object[]{monitorConfig.getPdName(), monitorConfig.getMonitorName(),pd.getAgent()});
            ConfConstants.LOGERR.log(Level.SEVERE, "ConfDataCollectionHandler.processMonitorData() :: Exception trace ", e);
        }
    }

    /**
     * Returns the row's value for the value column, or null when the column is absent. If a data
     * processor is configured, its result is returned instead. The processor receives the column
     * name and the raw value as a one-element array.
     */
    String processCollectedValue(HashMap<String, String> data, ColumnDefinitionConfig valColDef) {
        String collectedValue = data.get(valColDef.getXmlName());
        if (valColDef.getDataProcessor() != null) {
            collectedValue = ConfDataProcessor.getInstance().processData(valColDef.getXmlName(), new Object[]{collectedValue}, valColDef.getDataProcessor());
        }
        return collectedValue;
    }

    /**
     * The PD's numeric type picks how the string is converted: 1 is a counter, 2 is a string, and
     * anything else is a gauge. A non-numeric value for a counter or gauge throws
     * NumberFormatException, and processMonitorData logs it.
     */
    private void setCollectedInfoValue(CollectedInfo colInfo, PolledData pd, String collectedValue, String instanceString) {
        switch (pd.getNumericType()) {
            case 1: //Counter
                // The value is parsed as a double and then truncated, so "12.9" is stored as 12
                // and "1e3" as 1000.
                colInfo.setValue(pd, (long) Double.parseDouble(collectedValue), instanceString);
                break;
            case 2: //String
                // Strings longer than 200 characters are cut to their first 200. A 250-character
                // value keeps characters 0 to 199.
                String charValue = collectedValue.length() > 200 ? collectedValue.substring(0, 200) : collectedValue;
                colInfo.setValue(pd, charValue, instanceString);
                break;
            default: //Gauge
                colInfo.setValue(pd, Double.parseDouble(collectedValue), instanceString);
                break;
        }
    }

    /**
     * Stops new nested and dependent tasks, waits up to 5 seconds for running and queued ones to
     * finish, and then interrupts whatever is left. The executor is static, so after this call any
     * handler's later submit is rejected and its task runs inline.
     */
    public static void shutdownDependentMonitorExecutor() {
        ConfConstants.LOGOUT.log(Level.INFO, "ConfDataCollectionHandler.shutdownDependentMonitorExecutor() :: Shutting down dependent monitor executor");
        DEPENDENT_MONITOR_EXECUTOR.shutdown();
        try {
            if (!DEPENDENT_MONITOR_EXECUTOR.awaitTermination(5, TimeUnit.SECONDS)) {
                DEPENDENT_MONITOR_EXECUTOR.shutdownNow();
            }
        } catch (InterruptedException e) {
            ConfConstants.LOGERR.log(Level.SEVERE, "ConfDataCollectionHandler.shutdownDependentMonitorExecutor() :: Interrupted during shutdown", e);
            DEPENDENT_MONITOR_EXECUTOR.shutdownNow();
            // The interrupt is set again so code higher up the stack still sees that this thread
            // was interrupted.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Creates a data collector instance, caching the reflected constructor per class name.
     */
    static DefaultRestApiDataCollector createDataCollector(String className) throws Exception {
        // Two threads can miss the cache at once and both look up the constructor. Both get the
        // same constructor, and the later put just replaces an equal entry.
        Constructor<?> ctor = DATA_COLLECTOR_CACHE.get(className);
        if (ctor == null) {
            // Needs a no-argument constructor. A missing class or constructor throws, which
            // processPD wraps and processGroupedPDs passes to the fallback.
            ctor = Class.forName(className).getDeclaredConstructor();
            DATA_COLLECTOR_CACHE.put(className, ctor);
        }
        // A fresh collector is made for every call, so collectors share no state between PDs. A
        // class that is not a DefaultRestApiDataCollector throws ClassCastException here.
        return (DefaultRestApiDataCollector) ctor.newInstance();
    }

    /**
     * Builds a collector config for a dependent monitor that has no PD of its own. It has the same
     * keys as processPD's config, but without "PDProps" and "MOProps". The polling machine must be
     * known, or ConfException is thrown.
     */
    Hashtable getConfDataForDependentPD(DeviceTemplateConfig deviceTemplateConfig, MonitorConfig monitorConfig) throws ConfException, ConfParsingException {
        String collectMachineName = APIUtil.getInstance().getPollUsing(this.parentDevice);
        if (collectMachineName == null) {
            ConfConstants.LOGERR.log(Level.SEVERE,"ConfDataCollectionHandler.processPD() :: Unable to get the collectMachineName for device {0}", new Object[]{parentDevice});
            throw new ConfException("Unable to get the collectMachineName for device " + parentDevice);
        }
        Properties parentData = new Properties();
        // Preload values are computed from a props object that holds only the parent device as
        // "agent", with no poll id or poll time.
        parentData.put("agent", this.parentDevice);
        Properties preLoadDataProps = new Properties();
        for (PreLoadDataConfig preLoadDataConfig : monitorConfig.getPreLoadDataList()) {
            preLoadDataProps.put(preLoadDataConfig.getName(), preLoadDataConfig.getProps(deviceTemplateConfig, parentData));
        }

        Hashtable config = new Hashtable();
        config.put("dcXML", deviceTemplateConfig.getDataCollectorXML());
        config.put("credentialDetails", this.credentialDetails);
        config.put("parentObj", this.parentDevice);
        config.put("monitorName", monitorConfig.getMonitorName());
        config.put("preLoadDataProps", preLoadDataProps);
        config.put("deviceType", deviceTemplateConfig.getDeviceType());
        config.put("collectMachineName", collectMachineName);
        return config;
    }

    /**
     * Holder for grouped PD information to process
     */
    private static class GroupedPDInfo {
        /**
         * Values resolved while sorting PDs in doDataCollection, kept so the grouped call can
         * reuse the cache, template and monitor without looking them up again.
         */
        final PolledData pd;
        final DeviceCache cache;
        final String deviceType;
        final DeviceTemplateConfig dtc;
        final MonitorConfig monitorConfig;

        GroupedPDInfo(PolledData pd, DeviceCache cache, String deviceType, DeviceTemplateConfig dtc, MonitorConfig monitorConfig) {
            this.pd = pd;
            this.cache = cache;
            this.deviceType = deviceType;
            this.dtc = dtc;
            this.monitorConfig = monitorConfig;
        }
    }

}

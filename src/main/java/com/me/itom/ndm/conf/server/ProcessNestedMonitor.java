/*
 * Collects one nested monitor for a single device using that device's own template, then passes
 * the parsed rows on. On a successful status the XML response is parsed into "dc" rows. The
 * monitor's dependent monitors and its further nested monitors are each handed to the shared
 * handler with those rows and the device MOID, which lets nesting continue to any depth the
 * templates define. A failed status, or any exception, ends the run with a log entry, and the
 * finally block always logs the elapsed time.
 */
package com.me.itom.ndm.conf.server;

import com.me.itom.ndm.conf.ConfConstants;
import com.me.itom.ndm.conf.config.DependentMonitorConfig;
import com.me.itom.ndm.conf.config.DeviceTemplateConfig;
import com.me.itom.ndm.conf.config.MonitorConfig;
import com.me.itom.ndm.eum.fw.DCStatusCode;
import com.me.itom.ndm.eum.protocol.restapi.fw.DefaultRestApiDataCollector;
import com.me.opmanager.server.cache.DeviceCache;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

class ProcessNestedMonitor implements Runnable {
    private MonitorConfig nestedMonitor;
    private DeviceTemplateConfig deviceTemplateConfig;
    /**
     * Source of the MOID and device name; the MOID is passed on to every handler call.
     */
    private DeviceCache cache;
    private ConfDataCollectionHandler handler;

    public ProcessNestedMonitor(MonitorConfig nestedMonitor, DeviceTemplateConfig deviceTemplateConfig, DeviceCache cache, ConfDataCollectionHandler handler) {
        this.nestedMonitor = nestedMonitor;
        this.deviceTemplateConfig = deviceTemplateConfig;
        this.cache = cache;
        this.handler = handler;
    }

    @Override
    public void run() {
        long startTime = System.currentTimeMillis();
        String monitorName = nestedMonitor.getMonitorName();
        long moId = cache.getMoID();
        try {
            ConfConstants.LOGOUT.log(Level.INFO,"ProcessNestedMonitor.run() :: Starting nested monitor {0} " +
                    "for device {1} (MOID {2})", new Object[]{monitorName, cache.getName(), moId});
            
            // Unlike dependent monitors, the request uses the same device template for both
            // request and parsing, with no compatibility check.
            Hashtable config = handler.getConfDataForDependentPD(deviceTemplateConfig, nestedMonitor);
            DefaultRestApiDataCollector restApiDataCollector = ConfDataCollectionHandler.createDataCollector(deviceTemplateConfig.getDataCollectorClass());
            HashMap responseMap = restApiDataCollector.collectData(config);
            
            if (!DCStatusCode.DATA_COLLECTION_SUCCESS.getCode().equals(responseMap.get("status"))) {
                // The reason comes from the actual returned status code; a missing status would
                // throw here and be caught below.
                DCStatusCode statusCode = DCStatusCode.getMessageByCode(responseMap.get("status").toString());
                ConfConstants.LOGERR.log(Level.SEVERE,"ProcessNestedMonitor.run() :: Data collection failed for nested monitor {0} " +
                        "for device {1}. Reason: {2}", new Object[]{monitorName, cache.getName(), statusCode.getMessage()});
                return;
            }
            
            ConfConstants.LOGOUT.log(Level.FINE,"ProcessNestedMonitor.run() :: Data collection successful for nested monitor {0}. Processing response.", monitorName);
            
            // The raw XML under "xmlResponse" is parsed with the device's own template.
            ConfDCResponse dcResponse = new ConfDCResponse(responseMap.get("xmlResponse").toString(), deviceTemplateConfig);
            Map<String, Object> monitorResponse = dcResponse.getResponseMap();
            List<HashMap<String, String>> nestedTableData = (List<HashMap<String, String>>) monitorResponse.get("dc");
            
            // A value column is only noted in the log; this class writes no collected value
            // anywhere.
            if (nestedMonitor.getValColDef() != null) {
                ConfConstants.LOGOUT.log(Level.FINE,"ProcessNestedMonitor.run() :: Nested monitor {0} has value column, " +
                        "processing its own data", monitorName);
            }
            
            List<DependentMonitorConfig> nestedDependentMonitors = nestedMonitor.getDependentMonitors();
            if (nestedDependentMonitors != null && !nestedDependentMonitors.isEmpty()) {
                ConfConstants.LOGOUT.log(Level.FINE,"ProcessNestedMonitor.run() :: Found {0} dependent monitors " +
                        "in nested monitor {1} for device {2}. Initiating processing.", new Object[]{nestedDependentMonitors.size(), monitorName, cache.getName()});
                // Uses the overload without a depth argument, unlike the call in
                // ProcessDependentMonitors.
                handler.processDependentMonitors(nestedDependentMonitors, nestedTableData, moId);
            }
            
            List<MonitorConfig> furtherNestedMonitors = nestedMonitor.getNestedMonitors();
            if (furtherNestedMonitors != null && !furtherNestedMonitors.isEmpty()) {
                ConfConstants.LOGOUT.log(Level.FINE,"ProcessNestedMonitor.run() :: Found {0} further nested monitors " +
                        "in nested monitor {1} for device {2}", new Object[]{furtherNestedMonitors.size(), monitorName, cache.getName()});
                // Further nested monitors get the same rows and MOID, so each level of nesting is
                // handled by the handler in turn.
                handler.processNestedMonitors(furtherNestedMonitors, nestedTableData, moId);
            }
            
        } catch (Exception e) {
            // Exceptions are logged with the monitor and device name and are not rethrown, so the
            // caller never sees them.
            ConfConstants.LOGERR.log(Level.SEVERE, "ProcessNestedMonitor.run() :: Exception while processing nested monitor {0} " +
                    "for device {1}", new Object[]{monitorName, cache.getName()});
            ConfConstants.LOGERR.log(Level.SEVERE, "ProcessNestedMonitor.run() :: Exception trace ", e);
        } finally {
            // Also runs after the early return on a failed status, so duration is logged for every
            // run.
            long endTime = System.currentTimeMillis();
            ConfConstants.LOGOUT.log(Level.INFO,"ProcessNestedMonitor.run() :: Completed processing nested monitor {0} " +
                    "for device {1} (MOID {2}) in {3} ms", new Object[]{monitorName, cache.getName(), moId, (endTime - startTime)});
        }
    }

}

/*
 * Dispatches polled data to per-device collection handlers that run on a shared pool of ten
 * threads, creating a handler the first time a device is seen and reusing it afterwards. A device
 * is keyed by the polled data's reporting server, or by its agent when that is blank, and each new
 * handler is built with credentials looked up for that device by protocol. Each credential lookup
 * records which devices use which credential ID, so clearing by credential drops every handler
 * built from it. Clearing a device drops only its handler, and the next dispatch builds a fresh
 * one. In both dispatch paths, map updates and submissions run inside a lock on the singleton.
 */
package com.me.itom.ndm.conf.server;

import com.adventnet.nms.poll.PolledData;
import com.manageengine.opmanager.server.restapi.fw.RestAPIV2Util;
import com.me.itom.ndm.conf.ConfConstants;
import com.me.itom.ndm.conf.ConfException;
import com.me.itom.ndm.eum.fw.EUMConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;

public class ConfDataCollectionProvider {

    /**
     * Lazily created singleton; getInstance is synchronized, so only one instance is made.
     */
    private static ConfDataCollectionProvider confDcProvider = null;
    private ExecutorService dataCollectionExecutorService;
    /**
     * Device name to its cached handler; being concurrent, it lets the clear methods remove
     * entries without taking the lock.
     */
    private ConcurrentHashMap<String, ConfDataCollectionHandler> deviceDataCollectionMap;
    /**
     * A plain HashMap, so every read and write of it happens inside synchronized(this). A device
     * can be listed more than once under the same ID if its credentials are looked up again.
     */
    private Map<Long, List<String>> credentialVsDeviceMap = new HashMap();

    private ConfDataCollectionProvider() {
        deviceDataCollectionMap = new ConcurrentHashMap<>();
        dataCollectionExecutorService = Executors.newFixedThreadPool(10);
    }

    public static synchronized ConfDataCollectionProvider getInstance() {
        return (confDcProvider == null) ? confDcProvider = new ConfDataCollectionProvider() : confDcProvider;
    }

    /**
     * Returns false only when an exception is caught, after printing its stack trace; otherwise it
     * returns true once the polled data is handed to a handler.
     */
    public boolean doDataCollection(PolledData pd) {
        try {
            String device = pd.getReportingServer();
            boolean submitHandler = false;
            ConfDataCollectionHandler dcHandler = null;

            // Lookup, creation, adding the polled data and submission share one lock, so two
            // callers for the same device cannot both create a handler.
            synchronized (this) {
                if (device == null || device.trim().equals("")) {
                    device = pd.getAgent();
                }

                dcHandler = deviceDataCollectionMap.get(device);
                if (dcHandler == null) {
                    EUMConstants.PROTOCOL protocol = EUMConstants.PROTOCOL.valueOf(pd.getProtocol().toUpperCase());
                    String reportServer = pd.getReportingServer();
                    Properties credentialDetails = null;
                    if (reportServer != null && !reportServer.trim().equals("")) {
                        credentialDetails = getCredentialsForDataCollection(protocol, reportServer);
                    } else {
                        credentialDetails = getCredentialsForDataCollection(protocol, device);
                    }
                    dcHandler = new ConfDataCollectionHandler(device, protocol, credentialDetails);
                    deviceDataCollectionMap.put(device, dcHandler);
                    submitHandler = true;
                }

                dcHandler.addPD(pd);
                // An existing handler is resubmitted only when getSchedulerStatus returns false;
                // when it returns true, the polled data just accumulates in the handler, and the
                // log line below records that. The put stores the same handler again.
                if (!submitHandler && !dcHandler.getSchedulerStatus()) {
                    submitHandler = true;
                    deviceDataCollectionMap.put(device, dcHandler);
                }

                if (submitHandler) {
                    ConfConstants.LOGOUT.log(Level.FINE, "ConfDataCollectionProvider.doDataCollection() :: Submitted dcHandler for PD Name : {0} ", pd.getName());
                    dataCollectionExecutorService.submit(dcHandler);
                } else {
                    ConfConstants.LOGOUT.log(Level.FINE, "ConfDataCollectionProvider.doDataCollection() :: dcHandler scheduler is occupied. "
                            + "Accumulating PDs in dcHandler to process in bulk. PD Name : {0} ", pd.getName());
                }

                // Waits for getSchedulerStatus to become true, at most 10 tries of 100 ms, about
                // one second. wait releases the lock meanwhile, so other dispatches can proceed,
                // and the loop ends after ten tries whatever the status.
                int counter = 0;
                while (!dcHandler.getSchedulerStatus() && counter < 10) {
                    this.wait(100);
                    counter++;
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Null or empty input returns true at once. An exception is logged and returns false, and
     * devices already dispatched before it stay dispatched.
     */
    public boolean doDataCollection(List<PolledData> pds) {
        if (pds == null || pds.isEmpty()) {
            return true; // nothing to process
        }

        try {
            // Group PDs by device (reporting server, else agent)
            Map<String, List<PolledData>> pdsByDeviceName = new LinkedHashMap<>();
            for (PolledData pd : pds) {
                String device = pd.getReportingServer();
                if (device == null || device.trim().equals("")) {
                    device = pd.getAgent();
                }
                pdsByDeviceName.computeIfAbsent(device, k -> new ArrayList<>()).add(pd);
            }

            ConfConstants.LOGOUT.log(Level.INFO,
                    "ConfDataCollectionProvider.doDataCollection() :: Bulk dispatch - {0} PDs across {1} devices",
                    new Object[]{pds.size(), pdsByDeviceName.size()});

            for (Map.Entry<String, List<PolledData>> entry : pdsByDeviceName.entrySet()) {
                String device = entry.getKey();
                List<PolledData> devicePDs = entry.getValue();
                ConfDataCollectionHandler candidateHandler = null;

                // The handler, including its credential lookup, is built outside the lock. This
                // containsKey is only a hint, and the map is checked again under the lock below.
                if (!deviceDataCollectionMap.containsKey(device)) {
                    candidateHandler = newDataCollectionHandler(device, devicePDs);
                }

                synchronized (this) {
                    ConfDataCollectionHandler dcHandler = deviceDataCollectionMap.get(device);

                    boolean submitHandler = false;

                    // If another thread stored a handler for this device in the meantime, that
                    // handler is used and the candidate is dropped.
                    if (dcHandler == null) {
                        if (candidateHandler == null) {
                            // The cache was cleared after the check above, so build the handler here.
                            candidateHandler = newDataCollectionHandler(device, devicePDs);
                        }
                        dcHandler = candidateHandler;
                        deviceDataCollectionMap.put(device, dcHandler);
                        submitHandler = true;
                    }

                    for (PolledData pd : devicePDs) {
                        dcHandler.addPD(pd);
                    }

                    // Same resubmit rule as the single-item path, but unlike that path there is no
                    // wait for the scheduler status here.
                    if (!submitHandler && !dcHandler.getSchedulerStatus()) {
                        submitHandler = true;
                    }

                    if (submitHandler) {
                        ConfConstants.LOGOUT.log(Level.FINE,
                                "ConfDataCollectionProvider.doDataCollection() :: Submitted dcHandler for device {0} with {1} PDs",
                                new Object[]{device, devicePDs.size()});
                        dataCollectionExecutorService.submit(dcHandler);
                    } else {
                        ConfConstants.LOGOUT.log(Level.FINE,
                                "ConfDataCollectionProvider.doDataCollection() :: dcHandler for device {0} is occupied. "
                                + "Accumulated {1} PDs in queue.",
                                new Object[]{device, devicePDs.size()});
                    }
                }
            }
            return true;
        } catch (Exception e) {
            ConfConstants.LOGERR.log(Level.SEVERE,
                    "ConfDataCollectionProvider.doDataCollection() :: Exception during bulk PD dispatch", e);
            return false;
        }
    }

    private ConfDataCollectionHandler newDataCollectionHandler(String device, List<PolledData> devicePDs) throws ConfException {
        // Protocol and reporting server come from the first polled data only, so the list must be
        // non-empty, and the other entries are not checked.
        PolledData firstPD = devicePDs.get(0);
        EUMConstants.PROTOCOL protocol = EUMConstants.PROTOCOL.valueOf(firstPD.getProtocol().toUpperCase());
        String reportServer = firstPD.getReportingServer();

        Properties credentialDetails;
        if (reportServer != null && !reportServer.trim().equals("")) {
            credentialDetails = getCredentialsForDataCollection(protocol, reportServer);
        } else {
            credentialDetails = getCredentialsForDataCollection(protocol, device);
        }

        return new ConfDataCollectionHandler(device, protocol, credentialDetails);
    }

    /**
     * RESTAPI and SPOLL use the same lookup. Any other protocol, or a null or empty result, throws
     * ConfException.
     */
    private Properties getCredentialsForDataCollection(EUMConstants.PROTOCOL protocol, String deviceName) throws ConfException {
        Properties credentialDetails = null;
        try {
            switch (protocol) {
                case RESTAPI:
                    credentialDetails = RestAPIV2Util.getCredentialsForDevice(deviceName);
                    break;
                case SPOLL:
                    credentialDetails = RestAPIV2Util.getCredentialsForDevice(deviceName);
                    break;          
                default:
                    ConfConstants.LOGERR.log(Level.SEVERE, "ConfDataCollectionHandler:populateCredentials: Invalid protocol type {0}", protocol);
                    throw new ConfException("Invalid protocol type " + protocol);
            }
            if (credentialDetails == null || credentialDetails.isEmpty()) {
                throw new ConfException("Credential not available for device: " + deviceName);
            }
        } catch (ConfException e) {
            throw e;
        } finally {
            // Runs whether or not the lookup threw. A non-null result is recorded against the
            // device under its credentialId property, parsed as a Long.
            if (credentialDetails != null) {
                Long credentialId = Long.valueOf(credentialDetails.getProperty("credentialId"));
                synchronized (this) {
                    credentialVsDeviceMap.computeIfAbsent(credentialId, k -> new ArrayList<>()).add(deviceName);
                }
            }
        }
        return credentialDetails;
    }

    public void clearDataCollectionCacheForCredential(long credentialId) {

        List<String> devices;
        synchronized (this) {
            // The device list is taken out under the lock, and the handlers are then removed
            // outside it, since the device map is concurrent.
            devices = credentialVsDeviceMap.remove(credentialId);
        }

        if (devices != null) {
            for (String deviceName : devices) {
                deviceDataCollectionMap.remove(deviceName);
                ConfConstants.LOGOUT.log(Level.FINE, "ConfDataCollectionProvider.clearDataCollectionCacheForCredential() :: Clearing data collection cache for Device : {0} with Credential : {1}", new Object[]{deviceName, credentialId});
            }
        }
    }

    /**
     * Only the cache entry is removed; the next doDataCollection for this device creates a new
     * handler with a fresh credential lookup.
     */
    public void clearDataCollectionCacheForDevice(String deviceName) {

        if (deviceDataCollectionMap.containsKey(deviceName)) {
            ConfConstants.LOGOUT.log(Level.FINE, "ConfDataCollectionProvider.clearDataCollectionCacheForDevice() :: Clearing data collection cache for device: {0}", deviceName);
            deviceDataCollectionMap.remove(deviceName);
        } else {
            ConfConstants.LOGOUT.log(Level.FINE, "ConfDataCollectionProvider.clearDataCollectionCacheForDevice() :: No data collection cache found for device: {0}", deviceName);
        }
    }

}

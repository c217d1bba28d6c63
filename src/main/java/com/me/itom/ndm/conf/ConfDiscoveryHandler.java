/*
 * Resolves a batch of device names to addresses and drops any already in the inventory. It records
 * each device's type and vendor, starts NetworkDiscovery on the remaining addresses, then looks up
 * the stored records to return moId, moName and type for each input name. Resolution runs on a
 * thread pool, and an atomic counter tells the caller when every task has finished. When the
 * "skipPing" property is set, the names are used as addresses directly.
 * setDiscoveryAdditionalProperties must be called before performConfNetworkDiscovery for its
 * values to affect that run.
 */
package com.me.itom.ndm.conf;

import com.adventnet.me.opmanager.server.devicetype.DevicePackageHandler;
import com.adventnet.me.opmanager.server.discovery.DiscoveryUtil;
import com.adventnet.me.opmanager.server.discovery.NetworkDiscovery;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.IPv6UtilManager;
import com.me.itom.ndm.conf.openfw.OpenFWUtil;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

public class ConfDiscoveryHandler {

    /**
     * Only ever true here, so run() prefers the numeric address over the canonical DNS name.
     */
    private Boolean pollUsingIpAddress = true;
    /**
     * Shared by the worker tasks, which decrement it, and by the waiting loop, which polls it.
     */
    private AtomicInteger remAddrToResolve;
    /**
     * Caller-supplied properties. They are merged last in getDiscoveryAddnlProps, so a key here
     * overrides isConfDiscovery, deviceType or vendor.
     */
    private Map<String, Object> confDiscoveryAddnlProps = new HashMap<>();
    ExecutorService inetAddrExecutor;
    /**
     * Maps each input name to the address to discover. It is synchronized because pool threads
     * write to it, and its order follows the order in which tasks finish.
     */
    Map<String, String> deviceIPsMap = Collections.synchronizedMap(new LinkedHashMap());
    /**
     * Keyed by the resolved address, not the input name.
     */
    Map<String, String> deviceTypeMap = Collections.synchronizedMap(new LinkedHashMap());
    /**
     * Keyed by the resolved address. It only has entries for device types whose lookup returned a
     * vendorId.
     */
    Map<String, Long> vendorMap = Collections.synchronizedMap(new LinkedHashMap());
    /**
     * A snapshot of inventory addresses taken in the constructor. Devices added later in the same
     * run are not in it.
     */
    List<String> existIpList = new ArrayList();

    public ConfDiscoveryHandler() {
        loadExistingIPs();
    }

    public Map<String, Map<String, String>> performConfNetworkDiscovery(final Map<String, Properties> discoveryDeviceData, Map<String, String> devicesVsTypeMap, String[] credentialNames) {
        ConfConstants.LOGOUT.log(Level.INFO, "ConfDiscoveryHandler.performConfNetworkDiscovery() :: Starting performConfNetworkDiscovery with {0} devices and credentials: {1}", new Object[]{discoveryDeviceData.size(), credentialNames != null ? Arrays.toString(credentialNames) : "null"});
        if (credentialNames == null || credentialNames.length == 0 || credentialNames.length > 1) {
            ConfConstants.LOGERR.log(Level.SEVERE, "ConfDiscoveryHandler.performConfNetworkDiscovery() :: Credentials provided for discovery is not valid.");
            // Exactly one credential is required for discovery
            return null;
        }
        
        List<String> devicesList = new ArrayList(discoveryDeviceData.keySet());
        // "skipPing" must be a Boolean if present; another type throws ClassCastException here.
        if (confDiscoveryAddnlProps.get("skipPing") == null || !((Boolean)confDiscoveryAddnlProps.get("skipPing"))) {
            int executorCount = DiscoveryUtil.getInstance().getThreadCount(devicesList.size(), 40, 100);
            ConfConstants.LOGOUT.log(Level.INFO, "ConfDiscoveryHandler.performConfNetworkDiscovery() :: Executor thread count for address resolution: {0}", executorCount);
            // Starts at 1 for the first task (0 when there is none) and gains one per later task, so
            // once submission ends it counts tasks still running.
            remAddrToResolve = new AtomicInteger(devicesList.isEmpty() ? 0 : 1);
            // A fixed pool with an unbounded queue accepts every task; tasks beyond the thread
            // count wait in the queue.
            inetAddrExecutor = new ThreadPoolExecutor(executorCount, executorCount, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue());
            for (int i = 0; i < devicesList.size(); i++) {
                String devName = devicesList.get(i);
                ConfConstants.LOGOUT.log(Level.INFO, "ConfDiscoveryHandler.performConfNetworkDiscovery() :: Submitting ResolveInetAddr task for device: {0}, type: {1}", new Object[]{devName, devicesVsTypeMap.get(devName)});
                inetAddrExecutor.execute(new ResolveInetAddr(devName, devicesVsTypeMap.get(devName)));
                // For example, with three devices the counter starts at 1 and reaches 3 after the
                // two later submissions, less any tasks already finished.
                if (i != 0) {
                    remAddrToResolve.incrementAndGet();
                }
            }
            // shutdown lets queued tasks finish but does not wait for them, which is why the
            // polling loop follows.
            inetAddrExecutor.shutdown();

            // Polls once a second until every task has decremented the counter. Interruption
            // restores the flag and returns null; other exceptions are printed and waiting continues.
            while (true) {
                try {
                    int remainingCount = remAddrToResolve.get();
                    ConfConstants.LOGOUT.log(Level.FINE, "ConfDiscoveryHandler.performConfNetworkDiscovery() :: Waiting for address resolution tasks to complete. Remaining: {0}", remainingCount);
                    if (remainingCount > 0) {
                        Thread.sleep(1000);
                    } else {
                        break;
                    }
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    // Discovery is not started, and tasks already queued keep running in the pool.
                    return null;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } else {
            ConfConstants.LOGOUT.log(Level.INFO, "ConfDiscoveryHandler.performConfNetworkDiscovery() :: skipPing property is set to true. Skipping IP address resolution.");
            // Names are not resolved or normalised on this path, so each name serves as both key
            // and address.
            for (String deviceName : devicesList) {
                if(!existIpList.contains(deviceName)){
                    populateDeviceMaps(deviceName, deviceName, devicesVsTypeMap.get(deviceName));
                } else {
                    ConfConstants.LOGOUT.log(Level.INFO, "ConfDiscoveryHandler.performConfNetworkDiscovery() :: Device {0} with IP address already exists. Skipping addition.", deviceName);
                }
            }
        }

        Map<String, Object> discoveryAddnlProps = getDiscoveryAddnlProps();
        // The raw per-device Properties are passed on unchanged, still keyed by input name.
        discoveryAddnlProps.put("moProps", discoveryDeviceData);

        //Starting Discovery for the devices
        List<String> deviceNames = new ArrayList<>();
        // The values are resolved addresses, so discovery runs on addresses rather than input
        // names.
        for (String devName : deviceIPsMap.values()) {
            deviceNames.add(devName);
        }
        ConfConstants.LOGOUT.log(Level.INFO, "ConfDiscoveryHandler.performConfNetworkDiscovery() :: Starting NetworkDiscovery for devices: {0}", deviceNames);
        NetworkDiscovery.getInstance().startDevicesDiscovery(deviceNames, credentialNames, ConfConstants.DEFAULT_NETMASK, false, discoveryAddnlProps);
        ConfConstants.LOGOUT.log(Level.INFO, "ConfDiscoveryHandler.performConfNetworkDiscovery() :: NetworkDiscovery completed. Proceeding to postConfNetworkDiscovery.");

        // The database is read right after discovery returns, so a device not yet stored is
        // reported as having no MO.
        return postConfNetworkDiscovery();
    }

    protected Map<String, Object> getDiscoveryAddnlProps() {
        Map<String, Object> discoveryAddnlProps = new HashMap<>();
        discoveryAddnlProps.put("isConfDiscovery", true);
        discoveryAddnlProps.put("deviceType", deviceTypeMap);
        discoveryAddnlProps.put("vendor", vendorMap);
        discoveryAddnlProps.putAll(confDiscoveryAddnlProps);
        return discoveryAddnlProps;
    }
    
    public void setDiscoveryAdditionalProperties(Map<String, Object> discoveryAddnlProps) {
        confDiscoveryAddnlProps.putAll(discoveryAddnlProps);
    }

    protected Map<String, Map<String, String>> postConfNetworkDiscovery() {
        Map<String, Map<String, String>> discoveredDevicesInfo = new LinkedHashMap<>();
        Map<String, Map<String, String>> ipVsDeviceDetails = OpManagerDBUtil.getInstance().getIpVsDeviceDetails();
        
        for (String deviceName : deviceIPsMap.keySet()) {
            try {
                String ipAddress = deviceIPsMap.get(deviceName);
                // The address is trimmed before the lookup. A null address throws here and is
                // handled by the catch below as a skipped device.
                Map<String, String> deviceDetails = ipVsDeviceDetails.get(ipAddress.trim());
                if (deviceDetails == null) { 
                    ConfConstants.LOGERR.log(Level.SEVERE, "ConfDiscoveryHandler.postConfNetworkDiscovery() :: No MO found for the device: {0} with IP address: {1}", new Object[]{deviceName, ipAddress});
                    ConfConstants.LOGOUT.log(Level.INFO, "ConfDiscoveryHandler.postConfNetworkDiscovery() :: Skipping post handling MO details for the device: {0}", deviceName);
                    continue;
                }
                Map<String, String> data = new HashMap<>();
                data.put("moId", deviceDetails.get("moid"));
                data.put("moName", deviceDetails.get("moName"));
                data.put("type", deviceDetails.get("deviceType"));
                discoveredDevicesInfo.put(deviceName, data);
            }catch (Exception e) {
                ConfConstants.LOGERR.log(Level.SEVERE, "ConfDiscoveryHandler.postConfNetworkDiscovery() :: Exception occurred while trying to process MO details for the device: " + deviceName, e);
                ConfConstants.LOGOUT.log(Level.INFO, "ConfDiscoveryHandler.postConfNetworkDiscovery() :: Skipping post handling MO details for the device: {0} due to exception", deviceName);
            }
        }
        
        return discoveredDevicesInfo;
    }

    /**
     * Collects the addresses of all OpManagerObject records, then adds DomainController addresses
     * from DCObject that are not already listed. Any exception is printed and leaves the list as
     * far as it got.
     */
    private void loadExistingIPs() {
        try {
            TopoAPI topoAPI = (TopoAPI) OpManagerServerUtil.getAPI("TopoAPI");
            Properties props = new Properties();
            props.setProperty("classname", OpManagerObject.class.getSimpleName());
            Vector existDevices = topoAPI.getObjects(OpManagerObject.class.getSimpleName(), props);
            if (existDevices != null) {
                int length = existDevices.size();
                for (int i = 0; i < length; i++) {
                    OpManagerObject obj = (OpManagerObject) existDevices.get(i);
                    if (obj != null) {
                        existIpList.add(obj.getIpAddress());
                    }
                }
                existDevices.clear();
                existDevices = null;
            }
            Properties dcprops = new Properties();
            dcprops.setProperty("category", "DomainController");
            Vector existDC = topoAPI.getObjects("DCObject", dcprops);
            if (existDC != null) {
                int dcLen = existDC.size();
                for (int k = 0; k < dcLen; k++) {
                    OpManagerObject dcObj = (OpManagerObject) existDC.get(k);
                    if ((dcObj != null) && (existIpList.contains(dcObj.getIpAddress()) == false)) {
                        existIpList.add(dcObj.getIpAddress());
                    }
                }
                existDC.clear();
                existDC = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * deviceToAdd is the address used as a key; devName is the caller's name. The cast requires
     * DevicePackageHandler to return a HashMap, and vendorId must be a Long.
     */
    private void populateDeviceMaps(String deviceToAdd, String devName, String deviceType) {
        deviceTypeMap.put(deviceToAdd, deviceType);
        deviceIPsMap.put(devName, deviceToAdd);
        ConfConstants.LOGOUT.log(Level.FINE, "ConfDiscoveryHandler.populateDeviceMaps() :: Added device to devName :: {0} deviceToAdd :: {1}", new Object[]{devName, deviceToAdd});

        HashMap deviceDetail = (HashMap) DevicePackageHandler.getInstance().getCategoryAndVendor(deviceType);
        if (!deviceDetail.isEmpty()) {
            if (deviceDetail.get("vendorId") != null) {
                vendorMap.put(deviceToAdd, (Long) deviceDetail.get("vendorId"));
            }
        }
    }

    /**
     * One task per device. It resolves a name to the address to discover and records it unless it
     * is already in the inventory.
     */
    class ResolveInetAddr implements Runnable {

        String devName = null;
        String deviceType = null;
        OpenFWUtil util = OpenFWUtil.getInstance();

        ResolveInetAddr(String devName, String deviceType) {
            this.devName = devName;
            this.deviceType = deviceType;
        }

        @Override
        public void run() {
            InetAddress inAddr;
            String dnsName;
            String ipaddress;
            String deviceToAdd = null;
            ConfConstants.LOGOUT.log(Level.FINE, "ResolveInetAddr.run() :: Starting address resolution for device: {0}, type: {1}", new Object[]{devName, deviceType});
            try {
                // getByName parses literal addresses directly and resolves host names through DNS.
                // A failure jumps to the catch block.
                inAddr = InetAddress.getByName(devName);
                dnsName = inAddr.getCanonicalHostName();
                ipaddress = inAddr.getHostAddress();
                if (pollUsingIpAddress) {
                    if (!util.isNullOrBlank(ipaddress)) {
                        deviceToAdd = ipaddress;
                    } else if (!util.isNullOrBlank(devName)) {
                        deviceToAdd = devName;
                    }
                } else if (!util.isNullOrBlank(dnsName)) {
                    deviceToAdd = dnsName;
                } else if (!util.isNullOrBlank(ipaddress)) {
                    deviceToAdd = ipaddress;
                }
            } catch (Exception ex) {
                ConfConstants.LOGERR.log(Level.FINE, "ResolveInetAddr.run() :: Exception during address resolution for device: " + devName, ex);
                // Falls back to the raw name so that an unresolvable device can still be
                // discovered by name.
                if (!util.isNullOrBlank(devName)) {
                    deviceToAdd = devName;
                    ConfConstants.LOGOUT.log(Level.FINE, "ResolveInetAddr.run() :: Using device name due to exception: {0}", deviceToAdd);
                }
            } finally {
                if (deviceToAdd != null && !existIpList.contains(deviceToAdd)) {
                    try {
                        // IPv6 addresses are rebuilt from their raw bytes into IPv6Util's string
                        // form. If that conversion fails, the unconverted string is kept.
                        if (IPv6UtilManager.getIpv6Util().isIpv6Address(deviceToAdd)) {
                            byte[] address = InetAddress.getByName(deviceToAdd).getAddress();
                            deviceToAdd = IPv6UtilManager.getIpv6Util().getIpv6AddressAsString(address);
                            ConfConstants.LOGOUT.log(Level.FINE, "ResolveInetAddr.run() :: Converted to IPv6 address: {0}", deviceToAdd);
                        }
                    } catch (Exception ipe) {
                        ConfConstants.LOGERR.log(Level.SEVERE, "Error in converting to IPv6 address: " + deviceToAdd, ipe);
                    }

                    populateDeviceMaps(deviceToAdd, devName, deviceType);
                }
                // This sits in finally so the count drops even after a failure; otherwise the
                // waiting loop would never end.
                remAddrToResolve.decrementAndGet();
                ConfConstants.LOGOUT.log(Level.FINE, "ResolveInetAddr.run() :: Decremented remAddrToResolve, current value: {0}", remAddrToResolve.get());
            }
        }
    }
}

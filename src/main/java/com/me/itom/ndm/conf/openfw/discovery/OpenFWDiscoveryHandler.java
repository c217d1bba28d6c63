package com.me.itom.ndm.conf.openfw.discovery;

import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.devicetype.DevicePackageHandler;
import com.adventnet.me.opmanager.server.discovery.Discovery;
import com.adventnet.me.opmanager.server.discovery.DiscoveryUtil;
import com.adventnet.me.opmanager.server.util.CredentialsUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.manageengine.opmanager.server.restapi.RESTAPIUtil;
import com.me.itom.ndm.conf.ConfDiscoveryHandler;
import com.me.itom.ndm.conf.openfw.OpenFWCCUtil;
import com.me.itom.ndm.conf.openfw.OpenFWConstants;
import com.me.itom.ndm.conf.openfw.OpenFWUtil;
import com.me.itom.ndm.conf.openfw.config.FieldConfig;
import com.me.itom.ndm.conf.openfw.response.discovery.model.DiscoveryEntity;
import com.me.itom.ndm.conf.openfw.script.DiscoveryScriptHelper;
import com.me.itom.ndm.conf.openfw.script.ScriptExecutionException;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.cache.DeviceCacheHandler;

import java.net.InetAddress;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;

import static com.me.itom.ndm.conf.openfw.OpenFWConstants.LOGERR;
import static com.me.itom.ndm.conf.openfw.OpenFWConstants.LOGOUT;

/**
 * Handler class to perform discovery of devices of Open Framework Device Packages
 */
public class OpenFWDiscoveryHandler {
    
    private static OpenFWDiscoveryHandler openFWDiscoveryHandler = null;

    private OpenFWDiscoveryHandler() {
    }

    public static OpenFWDiscoveryHandler getInstance() {
        if (openFWDiscoveryHandler == null) {
            openFWDiscoveryHandler = new OpenFWDiscoveryHandler();
        }
        return openFWDiscoveryHandler;
    }
    
    /**
     * API to perform device discovery for device of Open Framework Device Packages when device is created from UI workflow.
     *
     * @param deviceName  device IP/DNS name
     * @param credName    credential name to be used for discovery
     * @param deviceType device type of the device for fetching respective Open Framework discovery script
     * @return Map containing discovery result - device moid, device name, deviceIP, response code and message
     */
    public Map<String,Object> performOpenFWDeviceDiscovery(String deviceName, String credName, String deviceType) {
        long startTime = System.currentTimeMillis();
        LOGOUT.log(Level.INFO,"OpenFWDiscoveryHandler.performOpenFWDeviceDiscovery() :: Starting OpenFW device discovery for device: {0}, credential: {1}, type: {2}",
                new Object[]{deviceName, credName, deviceType});
        try {
            Map<String,Object> response = new HashMap<>();
            
            //checking whether the device exists in DB or not
            LOGOUT.log(Level.INFO,"OpenFWDiscoveryHandler.performOpenFWDeviceDiscovery() :: invokeDiscovery for device: {0} with deviceType: {1}",
                    new Object[]{deviceName, deviceType});
            // The existing-device check runs on the resolved address, so the same device entered
            // by DNS name or by IP is caught. An unresolvable name lands in the general-failure
            // branch.
            String ipAddress = InetAddress.getByName(deviceName).getHostAddress();
            Discovery discObj = new Discovery();
            String name = discObj.getDeviceName(ipAddress).toLowerCase();
            HashMap deviceDBList = DiscoveryUtil.getInstance().getDeviceNameFromIP(ipAddress, name);
            if (deviceDBList != null && !deviceDBList.isEmpty()) {
                response.put("code", 5123);
                response.put("deviceName", (String) deviceDBList.get("moname"));
                response.put("message", NmsUtil.GetString("webclient.api.adddevice.alreadyexist"));
                performDiscoveryAudit(1, MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.error.exist"), deviceName));
                return response;
            }

            //fetching discovery script details
            DiscoveryEntity entity = DiscoveryScriptHelper.getInstance().getDiscoveredEntityForDevice(deviceName, credName, deviceType);
            Map<String, String> typeVsCategoryCache = new HashMap<>();
            Map<String, List<String>> missingMandatoryProps = new HashMap<>();
            Map<String, Properties> moPropsMap = new HashMap<>();
            // This fills both maps in one walk. Any missing mandatory field rejects the whole
            // discovery before any MO is created.
            collectPropsRecursive(entity, missingMandatoryProps, moPropsMap, typeVsCategoryCache);
            if (missingMandatoryProps != null && !missingMandatoryProps.isEmpty()) {
                LOGERR.log(Level.SEVERE, "OpenFWDiscoveryHandler.performOpenFWDeviceDiscovery() :: Mandatory field(s) missing {0} in DiscoveryEntity: {1}",
                                new Object[]{missingMandatoryProps,entity});
                response.put("code", 5127);
                response.put("message", NmsUtil.GetString("webclient.openfw.discovery.script.error.mandatoryFieldsMissing"));
                performDiscoveryAudit(1, NmsUtil.GetString("webclient.openfw.discovery.script.error.mandatoryFieldsMissing"));
                return response;
            }
            
            //prerequisite checks for discovery - duplicate unique name, no devices in response, etc.
            String errorMsg = performPreRequisiteChecksForDiscovery(entity);
            if(errorMsg != null){
                LOGERR.log(Level.SEVERE,"OpenFWDiscoveryHandler.performOpenFWDeviceDiscovery() :: Pre-requisite check failed during discovery for device: "+deviceName+", credential: "+credName+", type: "+deviceType+". Error: "+errorMsg);
                response.put("code", 5127);
                response.put("message", NmsUtil.GetString(errorMsg));
                performDiscoveryAudit(1, NmsUtil.GetString(errorMsg));
                return response;
            }

            //performing device discovery for all devices in entity
            Map<String, Map<String, String>> discoveredDevicesInfo = performNewDevicesDiscovery(entity, moPropsMap,credName);
            
            //check if devices are discovered or not
            if (discoveredDevicesInfo == null || discoveredDevicesInfo.isEmpty()) {
                LOGERR.log(Level.SEVERE,"OpenFWDiscoveryHandler.performOpenFWDeviceDiscovery() :: No devices were discovered during OpenFW device discovery.");
                response.put("code", 5127);
                response.put("message", NmsUtil.GetString("webclient.openfw.discovery.script.error.nodevicesDiscovered"));
                performDiscoveryAudit(1, NmsUtil.GetString("webclient.openfw.discovery.script.error.nodevicesDiscovered"));
                return response;
            }
            
            //MO configurations for discovered devices
            TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
            Map<String,Long> addedDeviceMOsMap = new java.util.HashMap<>();

            for (String devIP : discoveredDevicesInfo.keySet()) {
                Map<String, String> discData = discoveredDevicesInfo.get(devIP);
                String moName = discData.get("moName");
                String moId = discData.get("moId");
                String deviceTypeOfMO = discData.get("type");
                LOGOUT.log(Level.INFO,"OpenFWDiscoveryHandler.performOpenFWDeviceDiscovery() :: Discovered device: {0}, MO Name: {1}, MO ID: {2}",
                        new Object[]{devIP, moName, moId});
                // moId is parsed outside the inner try. A missing or non-numeric moId aborts the
                // whole discovery through the outer catch, not just this device.
                addedDeviceMOsMap.put(devIP, Long.parseLong(moId));
                //checkout to process the current MO further 
                try {
                    ManagedObject opmObj = topoAPI.getByName(moName);
                    if (opmObj != null) {
                        LOGOUT.log(Level.INFO,"OpenFWDiscoveryHandler.performOpenFWDeviceDiscovery() :: Successfully checked out the device: " + opmObj.getMoID());
                        // Only the first iterated MO whose type equals the requested deviceType
                        // fills moid/deviceName/deviceIP. After that the response is no longer
                        // empty, so later matches do not overwrite it.
                        if (response.isEmpty() && opmObj.getType().equals(deviceType)) {
                            response.put("moid", moId);
                            response.put("deviceName", moName);
                            if (opmObj instanceof OpManagerObject) {
                                response.put("deviceIP", ((OpManagerObject) opmObj).getIpAddress());
                            }
                        }
                        //Add MO to cache
                        DeviceCache device = DeviceCacheHandler.getInstance().getDevice(moName);
                        if (device == null && opmObj instanceof OpManagerObject) {
                            device = DeviceCacheHandler.getInstance().addDevice((OpManagerObject) opmObj);
                        }
                        OpenFWUtil.getInstance().applyDeviceTemplate(moName, deviceTypeOfMO);
                        // The new-device flag skips the cached-credential comparison and
                        // dissociation.
                        associateCredentialToDevice(opmObj.getMoID(),credName, true);
                    }
                } catch (Exception e) {
                    LOGERR.log(Level.SEVERE,"OpenFWDiscoveryHandler.performOpenFWDeviceDiscovery() :: Error while checking out the device: " + moName, e);
                }
            }
            
            // updating MO ids of the entity and its children with the discovered MO ids
            updateMODetailsInEntity(entity, addedDeviceMOsMap);
            LOGOUT.log(Level.INFO,"OpenFWDiscoveryHandler.performOpenFWDeviceDiscovery() :: Updated MO details in DiscoveryEntity: {0}", entity);
            
            //Persist discovered data into db
            OpenFWUtil.getInstance().persistDiscoveredEntityData(entity);
            
            //updating pd properties for child devices
            updatePDPropsForChildDevices(entity.getMoid(), entity.getChildDevices());
            
            //Add success response
            response.put("message", NmsUtil.GetString("webclient.admin.addnode.success.added"));

            //Audit History Entry for discovery success
            performDiscoveryAudit(3, MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.success.added"), deviceName));
            LOGOUT.log(Level.INFO,"OpenFWDiscoveryHandler.performOpenFWDeviceDiscovery() :: OpenFW device discovery completed for device: {0}, credential: {1}, type: {2}. Response: {3}",
                    new Object[]{deviceName,credName,deviceType,response});
            return response;
        } catch (ScriptExecutionException se) {
            LOGERR.log(Level.SEVERE,"OpenFWDiscoveryHandler.performOpenFWDeviceDiscovery() :: Script execution error during OpenFW device discovery for device: "+deviceName+", credential: "+credName+", type: "+deviceType, se);
            Map<String,Object> errorResponse = new HashMap<>();
            errorResponse.put("code", 5127);
            // The exception message is used as a resource key.
            errorResponse.put("message", NmsUtil.GetString(se.getMessage()));
            performDiscoveryAudit(1, NmsUtil.GetString(se.getMessage()));
            return errorResponse;
        } catch (Exception e) {
            LOGERR.log(Level.SEVERE,"OpenFWDiscoveryHandler.performOpenFWDeviceDiscovery() :: Error during OpenFW device discovery for device: "+deviceName+", credential: "+credName+", type: "+deviceType, e);
            Map<String,Object> errorResponse = new HashMap<>();
            errorResponse.put("code", 5127);
            errorResponse.put("message", MessageFormat.format(NmsUtil.GetString("webclient.openfw.discovery.script.error.generalFailure"), deviceName));
            performDiscoveryAudit(1, MessageFormat.format(NmsUtil.GetString("webclient.openfw.discovery.script.error.generalFailure"), deviceName));
            return errorResponse;
        } finally {
            // The duration is logged on every path, including early returns.
            long endTime = System.currentTimeMillis();
            LOGOUT.log(Level.INFO,"OpenFWDiscoveryHandler.performOpenFWDeviceDiscovery() :: Total time taken for OpenFW device discovery for device: {0} is {1} ms",
                    new Object[]{deviceName, (endTime - startTime)});
        }
    }
    
    
    /**
     * API to perform device rediscovery for device of Open Framework Device Packages when device is rediscovered via UI
     *
     * @param deviceMOName device MO name
     * @param credName credential name to be used for discovery
     * @param deviceType device type of the device
     * @param deviceMOId device MO id of existing device 
     * @return Map containing error flag and message on failure, empty on success
     */
    public Map<String, Object> performOpenFWDeviceRediscovery(String deviceMOName, String credName, String deviceType, long deviceMOId) {
        long startTime = System.currentTimeMillis();
        LOGOUT.log(Level.INFO,
                "OpenFWDiscoveryHandler.performOpenFWDeviceRediscovery() :: Starting OpenFW device rediscovery for device MO Name: {0}, MO ID: {1}",
                new Object[]{deviceMOName, deviceMOId});
        Map<String, Object> response;
        try {
            response = new HashMap<>();
            LOGOUT.log(Level.INFO,
                    "OpenFWDiscoveryHandler.performOpenFWDeviceRediscovery() :: invokeRediscovery for device MO Name: {0} with MO ID: {1}",
                    new Object[]{deviceMOName, deviceMOId});
            DeviceCache moCache = DeviceCacheHandler.getInstance().getDevice(deviceMOName);
            String devicePollName = moCache.getIpAddress();
            // The device falls back to its DNS name only when the flag is "false"
            // (case-insensitive). Any other value, including null, keeps the IP.
            if ("false".equalsIgnoreCase(moCache.getPollUsingIPAddress())) {
                devicePollName = moCache.getDnsName();
            }
            Long parentMOID = OpenFWUtil.getInstance().getParentDeviceMOID(deviceMOId);
            DiscoveryEntity entity = DiscoveryScriptHelper.getInstance().getDiscoveredEntityForDevice(devicePollName, credName, deviceType,true, deviceMOId, parentMOID);
            
            //prerequisite check for rediscovery - duplicate unique name, no devices in response, etc.
            String errorResp = performPreRequisiteChecksForDiscovery(entity);
            if (errorResp != null) {
                LOGERR.log(Level.SEVERE,
                        "OpenFWDiscoveryHandler.performOpenFWDeviceRediscovery() :: Pre-requisite check failed during rediscovery for device MO Name: "
                        + deviceMOName + ", MO ID: " + deviceMOId + ". Error: " + errorResp);
                response.put("error", "true");
                // Rediscovery responses carry the message key itself, while the audit gets the
                // resolved text.
                response.put("message", errorResp);
                performRediscoveryAudit(1,NmsUtil.GetString(errorResp), deviceMOId);
                return response;
            }

            //mandatory check for props of all devices in entity
            Map<String, String> typeVsCategoryCache = new HashMap<>();
            Map<String, List<String>> missingMandatoryProps = new HashMap<>();
            Map<String, Properties> moPropsMap = new HashMap<>();
            collectPropsRecursive(entity, missingMandatoryProps, moPropsMap, typeVsCategoryCache);
            if (missingMandatoryProps != null && !missingMandatoryProps.isEmpty()) {
                LOGERR.log(Level.SEVERE, "OpenFWDiscoveryHandler.performOpenFWDeviceRediscovery() :: Mandatory field(s) missing {0} in DiscoveryEntity: {1}",
                        new Object[]{missingMandatoryProps, entity});
                response.put("error", "true");
                response.put("message", "webclient.openfw.discovery.script.error.mandatoryFieldsMissing");
                performRediscoveryAudit(1, NmsUtil.GetString("webclient.openfw.discovery.script.error.mandatoryFieldsMissing"), deviceMOId);
                return response;
            }

            //checking unique name in response and whether already exist or not
            Map<String, Long> existingDevicesUniqueNames = getExistingDevicesUniqueNames(deviceMOId);
            // This must run before segregation. It reads the full map to give matched entities
            // their existing MO ids, while segregateEntitiesForRediscovery then removes every
            // matched key from the same map.
            updateExistingMOIdsInEntity(entity, existingDevicesUniqueNames);
            String uniqueName = entity.getScalarValue("Unique Name");
            boolean isUniqueNameMatched = false;
            // Rediscovery proceeds only when the root is a script package whose unique name maps
            // to an existing MO. Otherwise it is always rejected.
            if (OpenFWUtil.getInstance().isScriptDevicePackage(entity.getDeviceType()) && existingDevicesUniqueNames.containsKey(uniqueName)) {
                isUniqueNameMatched = true;
            }
            if (!isUniqueNameMatched) {
                LOGERR.log(Level.SEVERE, "OpenFWDiscoveryHandler.performOpenFWDeviceRediscovery() :: Unique Name not matched for this device during rediscovery in DiscoveryEntity: " + entity);
                response.put("error", "true");
                response.put("message", "webclient.openfw.discovery.script.rediscovery.uniqueNameNotMatched");
                performRediscoveryAudit(1, NmsUtil.GetString("webclient.openfw.discovery.script.rediscovery.uniqueNameNotMatched"), deviceMOId);
                return response;
            }

            //segregating entities to be updated, to be removed and to be discovered
            Map<String, List<DiscoveryEntity>> segregatedEntities = new HashMap<>();
            // Segregation removes matched keys from existingDevicesUniqueNames as it walks the
            // tree. Changing this order changes which MOs end up in mosToBeRemoved.
            segregateEntitiesForRediscovery(entity, existingDevicesUniqueNames, segregatedEntities);
            List<DiscoveryEntity> newEntities = segregatedEntities.get("new");
            List<DiscoveryEntity> entitiesToUpdate = segregatedEntities.get("update");
            // Whatever segregateEntitiesForRediscovery left in the map is an existing MO that no
            // longer appears in the script response. A non-OpenFW device is keyed by both its IP
            // and its DNS name, so if neither matched, its MO id appears twice in this list.
            List<Long> mosToBeRemoved = new ArrayList<>(existingDevicesUniqueNames.values());
            LOGOUT.log(Level.INFO,
                    "OpenFWDiscoveryHandler.performOpenFWDeviceRediscovery() :: Entities to be updated: {0} \n New entities to be discovered: {1} \n MO IDs to be removed: {2}",
                    new Object[]{entitiesToUpdate, newEntities, mosToBeRemoved});

            //discovery of new devices or device entities
            List<Long> newDeviceMOIds = new ArrayList<>();
            if (newEntities != null && !newEntities.isEmpty()) {
                // An empty result skips the loop, and no new MO is recorded.
                Map<String, Map<String, String>> discoveredDevicesInfo = performNewDevicesDiscovery(newEntities, moPropsMap,credName);
                //MO configurations for discovered new devices
                TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
                Map<String, Long> addedDeviceMOsMap = new java.util.HashMap<>();
                for (String devIP : discoveredDevicesInfo.keySet()) {
                    Map<String, String> discData = discoveredDevicesInfo.get(devIP);
                    String moName = discData.get("moName");
                    String moId = discData.get("moId");
                    String deviceTypeOfMO = discData.get("type");
                    LOGOUT.log(Level.INFO,
                            "OpenFWDiscoveryHandler.performOpenFWDeviceRediscovery() :: Discovered device: {0}, MO Name: {1}, MO ID: {2}",
                            new Object[]{devIP, moName, moId});
                    addedDeviceMOsMap.put(devIP, Long.parseLong(moId));

                    DeviceCache device = DeviceCacheHandler.getInstance().getDevice(moName);
                    if (device == null) {
                        OpManagerObject obj = (OpManagerObject) topoAPI.getByName(moName);
                        if (obj != null) {
                            //Add MO to cache
                            device = DeviceCacheHandler.getInstance().addDevice(obj);
                        }
                    }
                    OpenFWUtil.getInstance().applyDeviceTemplate(moName, deviceTypeOfMO);
                    // The new-device flag is used, so any previous credential is not compared or
                    // dissociated.
                    associateCredentialToDevice(Long.parseLong(moId), credName, true);
                    newDeviceMOIds.add(Long.parseLong(moId));
                }
                // updating MO ids of the entity and its children with the discovered MO ids
                updateMODetailsInEntity(entity, addedDeviceMOsMap);
                LOGOUT.log(Level.INFO, "OpenFWDiscoveryHandler.performOpenFWDeviceRediscovery() :: Updated MO details in DiscoveryEntity after rediscovery: {0}", entity);
            }

            // device props update for all other existing devices
            List<Long> updatedMOIds = new ArrayList<>();
            if (entitiesToUpdate != null && !entitiesToUpdate.isEmpty()) {
                // A matched child is added to "update" on its own and is also reached through its
                // parent's recursion in updateMOPropsForExistingEntities. Such children are
                // therefore processed more than once.
                for (DiscoveryEntity updateEntity : entitiesToUpdate) {
                    // update devices props
                    updateMOPropsForExistingEntities(updateEntity, credName, moPropsMap, newDeviceMOIds);
                    updatedMOIds.addAll(updateEntity.getAllMOIds());
                }
            }

            //unmanaging devices that are not available anymore
            if (mosToBeRemoved != null && !mosToBeRemoved.isEmpty()) {
                int childNotAvailableAction = OpenFWUtil.getInstance().getRediscoveryActionIfChildNotAvailable();
                for(long moIdToBeRemoved : mosToBeRemoved) {
                    DeviceCache cache = DeviceCacheHandler.getInstance().getDevice(moIdToBeRemoved);
                    String moName = cache.getName();
                    // Only action 1 unmanages the device. For other values it stays managed, but
                    // it is still passed for removal below.
                    if (childNotAvailableAction == OpenFWConstants.REDISCOVERY_ACTION_UNMANAGE) {
                        APIUtil.getInstance().setManaged(null, moName, "Device", false);
                    }
                }
            }
            
            //deleting entry from db for devices to be removed
            OpenFWUtil.getInstance().deleteDFTableEntryForMOs(updatedMOIds, mosToBeRemoved);
            
            //persist data to db
            OpenFWUtil.getInstance().persistDiscoveredEntityData(entity);
            
            //updating pd properties for child devices
            updatePDPropsForChildDevices(entity.getMoid(), entity.getChildDevices());

            //Audit History Entry for rediscovery success
            String auditMsg = MessageFormat.format(NmsUtil.GetString("webclient.openfw.rediscovery.success.message"), moCache.getDisplayName());
            performRediscoveryAudit(3, auditMsg, deviceMOId);
        } catch (ScriptExecutionException se) {
            LOGERR.log(Level.SEVERE, "OpenFWDiscoveryHandler.performOpenFWDeviceRediscovery() :: Script execution error during OpenFW device rediscovery for device MO Name: " + deviceMOName + ", MO ID: " + deviceMOId, se);
            response = new HashMap<>();
            response.put("error", "true");
            response.put("message", NmsUtil.GetString(se.getMessage()));
            performRediscoveryAudit(1, NmsUtil.GetString(se.getMessage()), deviceMOId);
        } catch (Exception e) {
            LOGERR.log(Level.SEVERE, "OpenFWDiscoveryHandler.performOpenFWDeviceRediscovery() :: Error during OpenFW device rediscovery for device MO Name: " + deviceMOName + ", MO ID: " + deviceMOId, e);
            response = new HashMap<>();
            response.put("error", "true");
            // The general-failure response carries "error" but no "message" entry.
            performRediscoveryAudit(1, NmsUtil.GetString("webclient.devices.rediscovery.failuremessage"), deviceMOId);
        } finally {
            long endTime = System.currentTimeMillis();
            LOGOUT.log(Level.INFO,"OpenFWDiscoveryHandler.performOpenFWDeviceRediscovery() :: Total time taken for OpenFW device rediscovery for device MO Name: {0} is {1} ms", new Object[]{deviceMOName, (endTime - startTime)});
        }
        // The map is empty on success. On failure it holds "error" = "true" and usually a message
        // key or text.
        return response;
    }

    
    /**
     * API to perform discovery for new devices or device entity
     *
     * @param newEntity all the discovered devices in one entity
     * @param moPropsMap all mo properties of discovered entities
     * @param credName credential name to be used for discovery
     * @return discovered devices info map
     * @throws Exception if any error occurs during discovery
     */
    private Map<String, Map<String, String>> performNewDevicesDiscovery(DiscoveryEntity newEntity, Map<String, Properties> moPropsMap,String credName) throws Exception {
        List<DiscoveryEntity> newEntities = new ArrayList<>();
        newEntities.add(newEntity);
        return performNewDevicesDiscovery(newEntities, moPropsMap,credName);
    }
    
    
    /**
     * API to perform discovery for new devices or device entity
     *
     * @param newEntities all the discovered devices in one entity
     * @param moPropsMap all mo properties of discovered entities
     * @param credName credential name to be used for discovery
     * @return discovered devices info map
     * @throws Exception if any error occurs during discovery
     */
    private Map<String, Map<String, String>> performNewDevicesDiscovery(List<DiscoveryEntity> newEntities, Map<String, Properties> moPropsMap,String credName)throws Exception {
        Map<String, Properties> devicesPropsData = new LinkedHashMap<>();
        Map<String, String> deviceTypesForDiscovery = new LinkedHashMap<>(); 
        for(DiscoveryEntity newEntity : newEntities) {
            Map<String, List<String>> newEntityDeviceTypeToIPList = newEntity.getScalarValueFromAllChilds("IP Address");
            for (String devType : newEntityDeviceTypeToIPList.keySet()) {
                List<String> ips = newEntityDeviceTypeToIPList.get(devType);
                for (String ip : ips) {
                    if(!deviceTypesForDiscovery.containsKey(ip)) {
                        // Deduplicated by IP: the first device type seen for an IP wins. The
                        // linked maps keep discovery in entity order.
                        deviceTypesForDiscovery.put(ip, devType);
                        // An IP with no collected properties is sent with empty Properties rather
                        // than being left out.
                        devicesPropsData.put(ip, moPropsMap.getOrDefault(ip, new java.util.Properties())); // MO Properties for each device
                    }
                }
            }
        }
        LOGOUT.log(Level.INFO, "OpenFWDiscoveryHandler.performNewDevicesDiscovery() :: New devices to be sent for discovery: {0}",
                deviceTypesForDiscovery);
        ConfDiscoveryHandler confDiscoveryHandler = new ConfDiscoveryHandler();
        Map<String, Object> discoveryAddnlProps = new HashMap<>();
        discoveryAddnlProps.put("isOpenFWDiscovery", Boolean.TRUE);
        confDiscoveryHandler.setDiscoveryAdditionalProperties(discoveryAddnlProps);
        Map<String, Map<String, String>> discoveredDevicesInfo = confDiscoveryHandler.performConfNetworkDiscovery(devicesPropsData, deviceTypesForDiscovery, new String[]{credName});
        return discoveredDevicesInfo;
    }
    
    
    /**
     * API to collect MO properties from discovery entities recursively
     *
     * @param entity discovery entity which contains mo properties for discovering parent 
     * @param missingMandatoryProps Map of mandatory props of parent devices which are not mapped from script response
     * @param moPropsMap mo properties map for all discovered entities
     * @param typeVsCategoryCache cache map to store device type vs category for optimisation
     */
    private void collectPropsRecursive(DiscoveryEntity entity, Map<String, List<String>> missingMandatoryProps,
            Map<String, Properties> moPropsMap, Map<String, String> typeVsCategoryCache) {
        // The category lookup result is assumed to be non-null, and its category is assumed
        // present.
        HashMap deviceDetail = (HashMap) DevicePackageHandler.getInstance().getCategoryAndVendor(entity.getDeviceType());
        String category = (String) deviceDetail.get("category");
        collectPropsRecursive(entity, category, missingMandatoryProps, moPropsMap, typeVsCategoryCache);
    }
    
    
    /**
     * API to collect MO properties from discovery entities recursively
     *
     * @param entity discovery entity which contains mo properties for discovering parent 
     * @param category device category of entity
     * @param missingMandatoryProps Map of mandatory props of parent devices which are not mapped from script response
     * @param moPropsMap mo properties map for all discovered entities
     * @param typeVsCategoryCache cache map to store device type vs category for optimisation
     */
    private void collectPropsRecursive(DiscoveryEntity entity, String category, Map<String, List<String>> missingMandatoryProps,
            Map<String, Properties> moPropsMap, Map<String, String> typeVsCategoryCache) {
        String deviceType = entity.getDeviceType();
        typeVsCategoryCache.put(deviceType, category);
        List<FieldConfig> defaultFields = OpenFWUtil.getInstance().getCategoryDefaultFieldsList(category);
        String ipAddress = entity.getScalarValue("IP Address");
        Properties moProps = new Properties();
        moProps.setProperty("category", category);
        List<String> missingMandatoryFields = new ArrayList<>();
        for (FieldConfig fieldConfig : defaultFields) {
            // Only fields flagged as MO props are mapped or checked. A mandatory field that is not
            // an MO prop is never reported missing here.
            if (!fieldConfig.isMOProps()) {
                continue;
            }
            String fieldValue = entity.getScalarValue(fieldConfig.getDisplayName());
            if (fieldValue != null) {
                // The value is read by display name but stored under the internal field name.
                moProps.setProperty(fieldConfig.getName(), fieldValue);
            } else if (fieldConfig.isMandatory()) {
                // A missing Unique Name is tolerated only for allowed default child types. Every
                // other mandatory MO-prop field is always required.
                if (!fieldConfig.getDisplayName().equals("Unique Name")
                        || !OpenFWUtil.getInstance().isAllowedDefaultChildDeviceType(deviceType)) { // ignore missing unique name for allowed default child types
                    missingMandatoryFields.add(fieldConfig.getDisplayName());
                }
            }
        }
        if (!missingMandatoryFields.isEmpty()) {
            // Keyed by device type, so when two devices of the same type miss fields, only the
            // later list is kept. The walk continues after a miss, so all types are reported in
            // one pass.
            missingMandatoryProps.put(deviceType, missingMandatoryFields);
        } else {
            // Keyed by IP, so two entities reporting the same IP overwrite each other's
            // properties.
            moPropsMap.put(ipAddress, moProps);
        }
        // repeat the same for child entities
        for (DiscoveryEntity child : entity.getChildDevices()) {
            String childType = child.getDeviceType();
            // The root's category was cached at the top, so repeated child types cost one package
            // lookup each.
            String childCategory = typeVsCategoryCache.computeIfAbsent(childType, k -> {
                HashMap deviceDetail = (HashMap) DevicePackageHandler.getInstance().getCategoryAndVendor(childType);
                return (String) deviceDetail.get("category");
            });
            collectPropsRecursive(child, childCategory, missingMandatoryProps, moPropsMap, typeVsCategoryCache);
        }
    }    
    
    
    /**
     * API to update MO id for entity and devices in the entity
     *
     * @param entity DiscoveryEntity which contains discovered device data
     * @param addedDeviceMOsMap mo details of discovered devices
     */
    private void updateMODetailsInEntity(DiscoveryEntity entity, Map<String, Long> addedDeviceMOsMap) {
        String ip = entity.getScalarValue("IP Address");
        if (ip != null && addedDeviceMOsMap.containsKey(ip)) {
            entity.setMoid(addedDeviceMOsMap.get(ip));
        }
        for (DiscoveryEntity child : entity.getChildDevices()) {
            child.setParentMoid(entity.getMoid()); // set parent MOId in child entity
            updateMODetailsInEntity(child, addedDeviceMOsMap);
        }
    }    
    
    /**
     * API to segregate devices to be updated, removed and discovered based on existing devices unique names map by checking unique names and name change
     * for existing devices
     *
     * @param entity device entity of a parent device
     * @param existingDevicesUniqueNames map containing all devices info against their unique names
     * @param segregatedEntities map of segregated entities to be updated, added and removed
     */
    private void segregateEntitiesForRediscovery(DiscoveryEntity entity, Map<String, Long> existingDevicesUniqueNames,
            Map<String, List<DiscoveryEntity>> segregatedEntities) {
        String uniqueName = entity.getScalarValue("Unique Name");
        String dnsName = entity.getScalarValue("DNS Name");
        String ipAddress = entity.getScalarValue("IP Address");
        
        if (OpenFWUtil.getInstance().isScriptDevicePackage(entity.getDeviceType()) && existingDevicesUniqueNames.containsKey(uniqueName)) {
            segregatedEntities.computeIfAbsent("update", k -> new ArrayList<>()).add(entity);
            existingDevicesUniqueNames.remove(uniqueName); // removing existing devices from map that are considered
        } else if (existingDevicesUniqueNames.containsKey(dnsName) || existingDevicesUniqueNames.containsKey(ipAddress)) {
            segregatedEntities.computeIfAbsent("update", k -> new ArrayList<>()).add(entity);
            Long matchedMoId = existingDevicesUniqueNames.containsKey(dnsName) ? existingDevicesUniqueNames.get(dnsName) : existingDevicesUniqueNames.get(ipAddress);
            existingDevicesUniqueNames.remove(dnsName); // removing existing devices from map that are considered
            existingDevicesUniqueNames.remove(ipAddress); // removing existing devices from map that are considered
            existingDevicesUniqueNames.values().removeIf(v -> v.equals(matchedMoId)); // removing other keys of the matched device
        } else {
            // new entities to be added
            segregatedEntities.computeIfAbsent("new", k -> new ArrayList<>()).add(entity);
            // A new parent goes into "new" as a whole subtree, and its children are never matched
            // against existing devices. This relies on performNewDevicesDiscovery reading IPs from
            // all children of the entity.
            return; // Parent is new - all children are new too, no need to recurse
        }
        
        // repeat the same for child entities
        for (DiscoveryEntity child : entity.getChildDevices()) {
            segregateEntitiesForRediscovery(child, existingDevicesUniqueNames, segregatedEntities);
        }
    }

    /**
     * API to update device properties of existing devices including its children by associating same credential to all devices
     *
     * @param entity DiscoveryEntity to be updated
     * @param credName credential name to be used all devices in entities
     * @param moPropsMap mo props mapping for all devices in entities
     * @param newDeviceMOIds moIds to be not updated
     */
    private void updateMOPropsForExistingEntities(DiscoveryEntity entity, String credName, Map<String, Properties> moPropsMap, List<Long> newDeviceMOIds) {
        // An entity without an MO id is skipped together with its whole subtree.
        if (entity.getMoid() == null) {
            LOGERR.log(Level.SEVERE, "OpenFWDiscoveryHandler.updateMOPropsForExistingEntities() :: MO ID is null for entity: " + entity);
            return;
        }
        // A newly discovered MO also stops the walk here, so its children are not visited through
        // this entity.
        if(newDeviceMOIds != null && newDeviceMOIds.contains(entity.getMoid())) {
            return;
        }
        long moId = entity.getMoid();
        // The device must be in the cache. This lookup is outside the try, so a miss propagates to
        // the rediscovery caller.
        DeviceCache device = DeviceCacheHandler.getInstance().getDevice(moId);
        String ipAddress = device.getIpAddress();
        String moName = device.getName();
        try {
            // Update managed object properties
            TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
            ManagedObject opmObj = topoAPI.getByName(moName);
            if (opmObj != null) {
                if (OpenFWUtil.getInstance().isScriptDevicePackage(device.getDeviceType())) {
                    associateCredentialToDevice(opmObj.getMoID(), credName);
                }
                // Properties are looked up by the cached device IP, not the IP in the entity.
                Properties moProps = moPropsMap.get(ipAddress);
                if (moProps != null && !moProps.isEmpty()) {
                    opmObj.setProperties(moProps);
                    topoAPI.updateObject(opmObj, true, false);
                }
            }
        } catch (Exception e) {
            LOGERR.log(Level.SEVERE, "OpenFWDiscoveryHandler.updateMOPropsForExistingEntities() :: Error while updating MO properties for MO ID: " + moId + ", MO Name: " + moName, e);
        }
        // repeat the same for child entities
        for (DiscoveryEntity child : entity.getChildDevices()) {
            updateMOPropsForExistingEntities(child, credName, moPropsMap, newDeviceMOIds);
        }
    }
    
    /**
     * API to update MO id for entity and devices in the entity after checking ip address or name
     *
     * @param entity DiscoveryEntity which contains discovered device data
     * @param existingDevicesUniqueNames map containing all devices info against their unique names
     */
    private void updateExistingMOIdsInEntity(DiscoveryEntity entity, Map<String, Long> existingDevicesUniqueNames) {
        String uniqueName = entity.getScalarValue("Unique Name");
        String dnsName = entity.getScalarValue("DNS Name");
        String ipAddress = entity.getScalarValue("IP Address");
        boolean isMOIDExists = false;
        // Precedence is unique name (script packages only), then DNS name, then IP. Unmatched
        // entities keep whatever moid they had.
        if (OpenFWUtil.getInstance().isScriptDevicePackage(entity.getDeviceType()) && existingDevicesUniqueNames.containsKey(uniqueName)) {
            entity.setMoid(existingDevicesUniqueNames.get(uniqueName));
            isMOIDExists = true;
        } else if (existingDevicesUniqueNames.containsKey(dnsName)) {
            entity.setMoid(existingDevicesUniqueNames.get(dnsName));
            isMOIDExists = true;
        } else if (existingDevicesUniqueNames.containsKey(ipAddress)) {
            entity.setMoid(existingDevicesUniqueNames.get(ipAddress));
            isMOIDExists = true;
        }
        // repeat the same for child entities
        for (DiscoveryEntity child : entity.getChildDevices()) {
            // The parent MO id is pushed to children only when the parent itself was matched.
            if (isMOIDExists) {
                child.setParentMoid(entity.getMoid()); // set parent MOId in child entity
            }
            updateExistingMOIdsInEntity(child, existingDevicesUniqueNames);
        }
    }
    
    /**
     * API to update parent device name in child devices to report in OpenFW PD for creating hierarchy
     *
     * @param parentDeviceMOId parent moid of child entities
     * @param childEntities discovered parent entity which contains its children
     */
    private void updatePDPropsForChildDevices(long parentDeviceMOId, List<DiscoveryEntity> childEntities) {
        if (childEntities == null || childEntities.isEmpty()) {
            LOGOUT.log(Level.INFO, "OpenFWDiscoveryHandler.updatePDPropsForChildDevices() :: Child entities list is null or empty. Parent MO ID: {0}", parentDeviceMOId);
            return;
        }
        DeviceCache parentDevice = DeviceCacheHandler.getInstance().getDevice(parentDeviceMOId);
        // If the parent is absent from the cache or not a script package, its entire subtree is
        // left untouched.
        if (parentDevice == null || !OpenFWUtil.getInstance().isScriptDevicePackage(parentDevice.getDeviceType())) {
            LOGERR.log(Level.SEVERE, "OpenFWDiscoveryHandler.updatePDPropsForChildDevices() :: Parent device is not a script device or does not exist. Parent MO ID: {0}", parentDeviceMOId);
            return;
        }
        String parentDeviceMOName = parentDevice.getName();
        for (DiscoveryEntity child : childEntities) {
            Long childMoId = child.getMoid();
            // Children without an MO id are skipped along with their descendants.
            if (childMoId != null) {
                DeviceCache childDevice = DeviceCacheHandler.getInstance().getDevice(childMoId);
                String childDeviceMOName = childDevice.getName();
                //update openFW PD for device
                if (childDeviceMOName != null) {
                    updateOpenFWPDReportServer(childDeviceMOName, parentDeviceMOName);
                }
                // Each child becomes the parent for its own children. A child that is not a script
                // package therefore stops the walk below it.
                updatePDPropsForChildDevices(childMoId, child.getChildDevices());
            }
        }
    }

    /**
     * helping method to get polled data for device and update reporting server for all of them
     *
     * @param deviceMOName managed device moName
     * @param reportServer polled data reporting server to be updated
     */
    private void updateOpenFWPDReportServer(String deviceMOName, String reportServer) {
        try {
            PollAPI pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
            Properties match = new Properties();
            match.setProperty("parentObj", deviceMOName);
            match.setProperty("protocol", "SCRIPT_POLL");
            match.setProperty("groupName", "ScriptPollV1");
            Vector<PolledData> pdKeys = pollAPI.getObjects("PolledData", match);
            if (pdKeys != null && !pdKeys.isEmpty()) {
                // Only the first polled data entry is compared. If it already reports to
                // reportServer, no entry is modified, even if others differ.
                PolledData testPD = pdKeys.get(0);
                String checkRServer = testPD.getReportingServer();
                if (checkRServer == null || "".equals(checkRServer) || !reportServer.equals(checkRServer)) {
                    for (PolledData pd : pdKeys) {
                        try {
                            // The owner is cleared before the reporting server is reassigned. Each
                            // entry is modified independently, so one failure does not stop the
                            // rest.
                            pd.setOwnerName(null);
                            pd.setReportingServer(reportServer);
                            pollAPI.modifyPoll(pd);
                        } catch (Exception ex) {
                            LOGERR.log(Level.SEVERE, "Error while modifying polled data properties for device: " + deviceMOName, ex);
                        }
                    }
                }
            }
        } catch (Exception e) {
            LOGERR.log(Level.SEVERE, "Error while modifying polled data properties for device: " + deviceMOName, e);
        }
    }
    
    /**
     * API to associate credentials to existing devices
     *
     * @param moId mo id of the device to be associated with credential
     * @param credName credential name to be associated
     */
    public void associateCredentialToDevice(long moId, String credName) {
        associateCredentialToDevice(moId, credName, false);
    }
    
    /**
     * API to associate credentials to new or existing devices
     *
     * @param moId mo id of the device to be associated with credential
     * @param credName credential name to be associated
     * @param isNewDeviceDiscovery flag to detect new device discovery or existing updation
     */
    private void associateCredentialToDevice(long moId, String credName, boolean isNewDeviceDiscovery) {
        try {
            DeviceCache device = DeviceCacheHandler.getInstance().getDevice(moId);
            LOGOUT.log(Level.INFO,
                    "OpenFWDiscoveryHandler.associateCredentialToDevice() :: Associating credential: {0} to device MO ID: {1}",
                    new Object[]{credName, moId});
            // Devices that are not script packages never get a credential through this path.
            if(!OpenFWUtil.getInstance().isScriptDevicePackage(device.getDeviceType())) {
                LOGOUT.log(Level.INFO,
                        "OpenFWDiscoveryHandler.associateCredentialToDevice() :: Skipping credential association as existing device MO ID: {0} is not an OpenFW device.",
                        moId);
                return;
            }
            Properties reqProps = new Properties();
            Properties credDetails = APIDBUtil.getInstance().getCredentialDetails(credName);
            String credType = credDetails.getProperty("type");
            String credentialID = credDetails.getProperty("credentialId");
            // credentialId is parsed before the null check below. A missing id ends in the catch
            // and is only logged, so the credential is not associated.
            long credId = Long.valueOf(credentialID);
            reqProps.setProperty("name", device.getName());
            if (credType != null && credentialID != null) {
                if (!isNewDeviceDiscovery) {
                    String lastCredType = OpenFWCCUtil.getInstance().getCredentialTypeFromCache(moId);
                    String lastCredName = OpenFWCCUtil.getInstance().getCredentialNameFromCache(moId);
                    // For an existing device, a credential of the same type and name is a no-op.
                    // Otherwise the previous credential is dissociated first so the device ends up
                    // with one.
                    if (lastCredType != null && credType.equals(lastCredType) && (credName.equals(lastCredName))) {
                        return;
                    }
                    if (lastCredType != null) {
                        dissociateCredentialAndRemoveCache(lastCredType, moId, Arrays.asList(device.getName()));
                    }
                }
                // An unrecognized credential type adds no mapping, but it is still audited and
                // cached below.
                switch (credType) {
                    case "REST API":
                        RESTAPIUtil.getInstance().addRestAPIForDevice(moId, credId);
                        break;
                    case "SNMP v1/v2":
                    case "SNMP v3":
                        DiscoveryUtil.getInstance().addToSNMPCredentialMap(moId, credId);
                        break;
                    case "Windows":
                        DiscoveryUtil.getInstance().addToWMICredentialMap(moId, credId);
                        break;
                    case "Linux":
                        DiscoveryUtil.getInstance().addToCLICredentialMap(moId, credId);
                        break;
                }
                //audit for credential association
                Vector<String> credVector = new Vector<>();
                credVector.add(credName);
                APIUtil.getInstance().auditForCredAssociation(Long.toString(moId), credVector);
                //update cache
                OpenFWCCUtil.getInstance().addOrUpdateCredentialCacheForMO(moId, credId, credType, credName);
            }
        } catch (Exception e) {
            LOGERR.log(Level.SEVERE,
                    "OpenFWDiscoveryHandler.associateCredentialToDevice() :: Error while associating credentials to device: "
                    + moId + ", credential: " + credName, e);
        }
    }
    
    /**
     * API to dissociate credentials from deleted or rediscovered devices for device properties update
     * 
     * @param credType type of the credential to be dissociated
     * @param moId mo id of the device
     * @param deviceNames names of the devices to dissociate the credential from
     */
    private void dissociateCredentialAndRemoveCache(String credType, long moId, List<String> deviceNames) {
        try {
            // Both spellings of the REST type are dissociated by MO id. Other types are
            // dissociated by device name.
            if (credType != null && (credType.equals("RESTAPI") || credType.equals("REST API"))) {
                RESTAPIUtil.getInstance().dissociateRestAPIForDevice(moId);
            } else {
                CredentialsUtil.getInstance().dissociateCredential(credType, deviceNames);
            }
            // remove cache
            OpenFWCCUtil.getInstance().removeCredentialCacheForMO(moId);
        } catch (Exception e) {
            LOGERR.log(Level.SEVERE, "OpenFWDiscoveryHandler.dissociateCredentialAndRemoveCache() :: Error while dissociating credentials from device: " + moId, e);
        }
    }
    
    /**
     * API to get existing devices unique names under a device
     *
     * @param deviceMOId mo id of the parent device
     * @return Map containing all devices info against their unique names
     */
    private Map<String, Long> getExistingDevicesUniqueNames(Long deviceMOId) {
        List<Long> allHierarchyMOs = OpenFWUtil.getInstance().getAllChildMappingMOs(deviceMOId);
        // The list returned for the children must accept add(), because the parent is appended to
        // it.
        allHierarchyMOs.add(deviceMOId); // adding parent device as well into the list
        Map<String, Long> existingDevicesUniqueNames = new HashMap<>();
        try {
            for(long moId : allHierarchyMOs) {
                if (OpenFWUtil.getInstance().isOpenFWDevice(moId)) {
                    String uniqueName = OpenFWUtil.getInstance().getScalarTextDataForDevice(moId, "Unique Name");
                    // A unique name shared by two MOs keeps only the last one. A null unique name
                    // becomes a null key.
                    existingDevicesUniqueNames.put(uniqueName, moId);
                } else {
                    DeviceCache device = DeviceCacheHandler.getInstance().getDevice(moId);
                    // Non-OpenFW devices are keyed by both IP and DNS name, mapping to the same MO
                    // id.
                    existingDevicesUniqueNames.put(device.getIpAddress(), moId);
                    existingDevicesUniqueNames.put(device.getDNSName(), moId);
                }
            }
        } catch (Exception e) {
            LOGERR.log(Level.SEVERE, "OpenFWDiscoveryHandler.getExistingDevicesUniqueNames() :: Error while fetching existing devices' unique names for device MO ID: " + deviceMOId, e);
        }
        return existingDevicesUniqueNames;
    }
    
    /**
     * API to perform prerequisite checks for discovery - duplicate unique names check, no devices in response check, etc.
     *
     * @param entity entity DiscoveryEntity which contains discovered device data
     * @return error message key if prerequisite check fails, null otherwise
     */
    private String performPreRequisiteChecksForDiscovery(DiscoveryEntity entity) {
        Map<String, List<String>> deviceTypeToIPList = entity.getScalarValueFromAllChilds("IP Address");
        // An entity tree with no IP Address values at all fails with the no-devices key.
        if (deviceTypeToIPList == null || deviceTypeToIPList.isEmpty()) {
            LOGERR.log(Level.SEVERE, "OpenFWDiscoveryHandler.performPreRequisiteChecksForDiscovery() :: No devices found to be discovered in DiscoveryEntity: " + entity);
            return "webclient.openfw.discovery.script.nodevicesInResponse";
        }
        // Check for duplicate unique names
        Map<String, List<String>> deviceTypeToUniqueList = entity.getScalarValueFromAllChilds("Unique Name");
        Set<String> uniqueNameSet = new HashSet<>();
        for (Map.Entry<String, List<String>> entry : deviceTypeToUniqueList.entrySet()) {
            List<String> uniqueNames = entry.getValue();
            for (String uniqueName : uniqueNames) {
                // Duplicates are checked across all device types together. Two null unique names
                // also count as a duplicate, since the set accepts null.
                if (uniqueNameSet.contains(uniqueName)) {
                    LOGERR.log(Level.SEVERE, "OpenFWDiscoveryHandler.performPreRequisiteChecksForDiscovery() :: Duplicate Unique Name found: {0} in DiscoveryEntity: {1}",
                            new Object[]{uniqueName, entity});
                    return "webclient.openfw.discovery.script.error.duplicateUniqueName";
                }
                uniqueNameSet.add(uniqueName);
            }
        }
        return null;
    }
    
    /**
     * helping method to send discovery audit message after discovery
     *
     * @param auditLevel failed or success audit
     * @param message audit message to be send in case success or failure of discovery 
     */    
    private void performDiscoveryAudit(int auditLevel, String message) {
        // A missing audit-operation entry becomes the string "null" through the concatenation.
        String operationId = OpManagerServerUtil.auditOperations.get("webclient.audit.adddevice") + "";
        OpenFWUtil.getInstance().doAudit(operationId, auditLevel, message);
    }
    
    /**
      * helping method to send discovery audit message after rediscovery
      *
      * @param auditLevel failed or success audit
      * @param message audit message to be send in case success or failure of rediscovery
      * @param moID mo id of the rediscovered device
      */
    private void performRediscoveryAudit(int auditLevel, String message, long moID) {
        // Rediscovery audits under a different operation key than first-time discovery.
        String operationId = OpManagerServerUtil.auditOperations.get("webclient.audit.addnetwork") + "";
        OpenFWUtil.getInstance().doAudit(operationId, auditLevel, message, moID);
    }
    
}

/*
 * Prepares discovery rows for Proxmox clusters, nodes, virtual machines, containers, storage pools
 * and resource pools around a generic configuration data-collection pipeline. preProcessData
 * filters and enriches the whole row list: it keeps only cluster rows, removes duplicate shared
 * pools, copies rediscovery state from stored entity details and stops discovery when a cluster or
 * host already exists. processRowData then decides for each row whether to keep it, resolves IP
 * addresses and monitoring flags, and looks up the IDs of rows already stored in the passed
 * DataObject. postProcessData reconciles entities that were removed and builds per-parent lists of
 * device-template actions in a shared cache. All three share and change the same row maps in
 * place, and the device type held in the inherited template config selects every branch.
 */
package com.me.itom.ndm.conf.proxmox;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.opmanager.server.restapi.RESTAPIUtil;
import com.manageengine.opmanager.virtual.common.proxmox.ProxmoxConstants;
import com.manageengine.opmanager.virtual.common.proxmox.util.ProxmoxUtil;
import com.manageengine.opmanager.virtual.common.util.VirtualDBUtil;
import com.manageengine.opmanager.virtual.common.util.VirtualDiscoveryUtil;
import com.manageengine.opmanager.virtual.common.util.VirtualUtil;
import com.manageengine.opmanager.virtual.util.VirtualizationUtil;
import com.me.itom.ndm.conf.ConfConstants;
import com.me.itom.ndm.conf.ConfException;
import com.me.itom.ndm.conf.config.DeviceTemplateConfig;
import com.me.itom.ndm.conf.server.DefaultConfDCProcessor;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;

import org.json.JSONObject;

/**
 * Each instance serves the one device type fixed by its template config. Most branches compare the
 * type strings case-sensitively; processMOData and the node branch of postProcessData ignore case.
 * processRowData also changes the class instance on that shared config, and nothing here resets
 * it.
 */
public class ProxmoxProcessor extends DefaultConfDCProcessor {

    /**
     * The template config passed here supplies the deviceTemplateConfig whose device type and
     * class instance every method below reads or sets.
     */
    public ProxmoxProcessor(DeviceTemplateConfig deviceTemplateConfig) {
        super(deviceTemplateConfig);
    }
    
    /**
     * Pre-process the data before processing each record.
     * This method is called before processing each record in the response data.
     *
     * @param responseRows The list of response data rows.
     * @throws ConfException If an error occurs during processing.
     */
    @Override
    public void preProcessData(List<HashMap<String, String>> responseRows, boolean isRediscovery) throws ConfException {
        
        // A null or empty list is only logged before returning, so none of the checks below run
        // for it, including the duplicate host check on first discovery.
        if (responseRows == null || responseRows.isEmpty()) {
            ConfConstants.LOGOUT.log(Level.SEVERE, "ProxmoxProcessor.preProcessData() :: No data found for the type:{0}", deviceTemplateConfig.getDeviceType());
            return;
        }
        // The whole row list is concatenated into this INFO message on every call, so a large
        // inventory produces a very large log line.
        ConfConstants.LOGOUT.log(Level.INFO, "ProxmoxProcessor.preProcessData() :: responseRows : " + responseRows + " isRediscovery: " + isRediscovery);
        // Only rows whose entitytype is exactly "cluster" survive. The match is case-sensitive,
        // and rows without the key are removed as well.
        if ("Proxmox Cluster".equals(deviceTemplateConfig.getDeviceType())) {
            // Cluster discovery - exclude non-cluster entries as cluster is the parent entity.
            Iterator<HashMap<String, String>> iterator = responseRows.iterator();
            // Removing through the iterator rather than through the list keeps the loop from
            // throwing ConcurrentModificationException.
            while (iterator.hasNext()) {
                HashMap<String, String> data = iterator.next();
                String type = data.get("entitytype");
                if (!"cluster".equals(type)) {
                    iterator.remove();
                }
            }
            // An exception here, rather than a return, aborts discovery for this type, and its
            // message is what the caller sees.
            if (responseRows.isEmpty()) {
                ConfConstants.LOGOUT.log(Level.SEVERE, "ProxmoxProcessor.preProcessData() :: No valid cluster data found for device type: {0}", deviceTemplateConfig.getDeviceType());
                throw new ConfException("Cluster is not configured");
            }
            // On first discovery, abort if a cluster with the same name is already present.
            if (!isRediscovery) {
                // Only the first surviving row's clustername is checked. Any further cluster rows
                // are kept without a check.
                Map<String, String> clusterData = VirtualDBUtil.getInstance().checkIfClusterPresent(responseRows.get(0).get("clustername"));
                if (clusterData != null && !clusterData.isEmpty()) {
                    String clusterMO = clusterData.get("NAME");
                    ConfConstants.LOGOUT.log(Level.WARNING, "ProxmoxProcessor.preProcessData() :: Cluster {0} already exists, hence skipping discovery", responseRows.get(0).get("clustername"));
                    // The stored MO name from the lookup's NAME entry follows a hyphen, e.g. an
                    // existing "pve1" gives "Cluster already exists-pve1".
                    throw new ConfException("Cluster already exists-" + clusterMO);
                }
            }
        }

        // Every storage row gets a unique_id, a status string and two JSON bundles. A shared pool
        // reported on several rows keeps only its first row, and the pool name alone is the key.
        if ("Proxmox Storage".equals(deviceTemplateConfig.getDeviceType())) {
            // handle duplicates in case of shared storages.
            Set<String> storageSet = new HashSet<>();
            Iterator<HashMap<String, String>> iterator = responseRows.iterator();
            while (iterator.hasNext()) {
                HashMap<String, String> data = iterator.next();
                String name = data.get("name");
                String nodename = data.get("nodename");
                // Only the exact string "1" marks a pool as shared. A missing key defaults to "0",
                // so the pool is not shared.
                boolean isShared = "1".equals(data.getOrDefault("shared", "0"));
                String uniqueID = ProxmoxUtil.getInstance().getStoragePoolUniqueID(name, nodename, isShared);
                // unique_id is written before the duplicate check. Every surviving row therefore
                // carries it, and the rediscovery block below matches stored entities by this key.
                data.put("unique_id", uniqueID);
                
                if (isShared) {
                    // Example: rows (cephpool, node1, shared), (cephpool, node2, shared), (local,
                    // node1) and (local, node2) leave the first cephpool row and both local rows.
                    // Non-shared rows never enter storageSet.
                    if (storageSet.contains(name)) { // if the storage is shared and already exists in the set, skip it
                        iterator.remove();
                        continue;
                    }
                    storageSet.add(name);
                }
                // Only the exact string "1" gives "enabled". A missing or other value gives
                // "disabled".
                String status = "1".equals(data.getOrDefault("enabled", "0")) ? "enabled" : "disabled";
                data.put("storage_status", status);

                // Pool properties and volume properties go into separate JSON strings.
                // setAdditionalProps removes each packed key from the row, so these keys no longer
                // appear as flat entries.
                setAdditionalProps(data, ProxmoxConstants.ADDNPROPS_STORAGE, "additionaldata");
                setAdditionalProps(data, ProxmoxConstants.ADDNPROPS_SPVOLUME, "vol_additionaldata");
            }

        }
        // Every row is expected to carry the parent's MOID, and it is read from the first row
        // only. A missing or non-numeric value makes parseLong throw NumberFormatException and
        // stops pre-processing.
        if (isRediscovery) { // add additional properties for re-discovery, discovered entity id, to discover status etc
            Long parentMOID = Long.parseLong(responseRows.get(0).get("parentMOID"));
            // <Unique_id, <PROPERTY_NAME, PROPERTY_VALUE>>
            // PROPERTY_NAME => ENTITY_ID, TO_DISCOVER, MONITORED_ENTITY, DISCOVERY_SELECTION
            Map<String, Map> entMap = VirtualUtil.getInstance().getEntityDetailsForRedisc(deviceTemplateConfig.getDeviceType(), parentMOID);
            // sPoolMap maps a stored pool's ENTITY_ID to its volumes, each keyed by volume unique
            // ID with the stored volume ID as value. It is fetched only for storage.
            Map<Long, Map<String, Long>> sPoolMap = null;
            if ("Proxmox Storage".equals(deviceTemplateConfig.getDeviceType())) {
                sPoolMap = VirtualUtil.getInstance().getSPoolDetailsForRedisc(parentMOID);
            }
            // diskMap has the same shape for nodes and their disks. It stays null for every other
            // type, and the node block below checks for that.
            Map<Long, Map<String, Long>> diskMap = null;
            if ("Proxmox Node".equals(deviceTemplateConfig.getDeviceType())) {
                diskMap = VirtualUtil.getInstance().getDiskDetailsForRedisc(parentMOID);
            }
            Iterator<HashMap<String, String>> redisItr = responseRows.iterator();
            while (redisItr.hasNext()) {
                HashMap<String, String> data = redisItr.next();
                String uniqueID = data.get("unique_id");
                // Cluster rows and rows from a single-node add point at the existing parent MO
                // through MOID, e.g. parentMOID 1234 gives MOID "1234".
                if ("Proxmox Cluster".equals(deviceTemplateConfig.getDeviceType()) || data.getOrDefault("discType", "").equals("addProxmoxNode")) {
                    data.put("MOID", String.valueOf(parentMOID));
                }
                // An entity not yet stored is always discovered when it is a storage pool or a
                // node. A VM or container follows its autoDiscovery flag. Other types get no
                // toDiscover key, and continue skips the stored-ID lookups.
                if (!entMap.containsKey(uniqueID)) {
                    if ("Proxmox Storage".equals(deviceTemplateConfig.getDeviceType())
                            || "Proxmox Node".equals(deviceTemplateConfig.getDeviceType())) {
                        data.put("toDiscover", "true");
                    } else if ("Proxmox Virtual Machine".equals(deviceTemplateConfig.getDeviceType())
                            || "Proxmox Container".equals(deviceTemplateConfig.getDeviceType())) {
                        // parseBoolean gives false for null or any value other than "true" in any
                        // case, so a missing autoDiscovery means the VM or container is not
                        // discovered.
                        boolean autoDiscovery = Boolean.parseBoolean(data.get("autoDiscovery"));
                        if (autoDiscovery) {
                            data.put("toDiscover", "true");
                        } else {
                            data.put("toDiscover", "false");
                        }
                    }
                    continue;
                } else {
                    // A known entity keeps its stored ID as entityId. The cast of TO_DISCOVER
                    // unboxes a Boolean, so the stored map must hold that key with a Boolean
                    // value.
                    Map propMap = entMap.get(uniqueID);
                    data.put("entityId", String.valueOf(propMap.get("ENTITY_ID")));
                    boolean toDisc = (boolean) propMap.get("TO_DISCOVER");
                    // For MO-backed types the previous monitoring state carries over. The stored
                    // TO_DISCOVER applies only while autoDiscovery is on, e.g. stored true with
                    // autoDiscovery "false" gives toDiscover "false".
                    if (ProxmoxConstants.PROXMOX_MO_DEVICETYPES.contains(deviceTemplateConfig.getDeviceType())) {
                        boolean autoDiscovery = Boolean.parseBoolean(data.get("autoDiscovery"));
                        data.put("isMonitored", String.valueOf(propMap.get("MONITORED_ENTITY")));
                        data.put("discStatus", String.valueOf(propMap.get("DISCOVERY_SELECTION")));
                        if (autoDiscovery) {
                            data.put("toDiscover", String.valueOf(toDisc));
                        } else {
                            data.put("toDiscover", "false");
                        }
                    }
                    if ("Proxmox Node".equals(deviceTemplateConfig.getDeviceType())) {
                        // The disk row of a known node gets its stored disk ID when the node's
                        // disk map contains this row's disk_unique_id. Otherwise entityDiskId
                        // stays unset.
                        if (diskMap != null && !diskMap.isEmpty() && diskMap.containsKey((Long) propMap.get("ENTITY_ID"))) {
                            Map<String, Long> sdiskMap = diskMap.get((Long) propMap.get("ENTITY_ID"));
                            if (sdiskMap.containsKey(data.get("disk_unique_id"))) {
                                data.put("entityDiskId", String.valueOf(sdiskMap.get(data.get("disk_unique_id"))));
                            }
                        }
                    }
                    if ("Proxmox Storage".equals(deviceTemplateConfig.getDeviceType())) {
                        // This runs after the MO block above, so for storage the stored
                        // TO_DISCOVER wins over anything that block set. The pool's existing
                        // volume ID is attached the same way as node disks.
                        data.put("toDiscover", String.valueOf(toDisc));
                        if (sPoolMap != null && !sPoolMap.isEmpty() && sPoolMap.containsKey((Long) propMap.get("ENTITY_ID"))) {
                            Map<String, Long> spMap = sPoolMap.get((Long) propMap.get("ENTITY_ID"));
                            if (spMap.containsKey(data.get("vol_unique_id"))) {
                                data.put("entityVolId", String.valueOf(spMap.get(data.get("vol_unique_id"))));
                            }
                        }
                    }
                }
            }
        } else {
            // check if host already exists in other discovered clusters
            Map<String, String> nodeData = VirtualDBUtil.getInstance().checkIfHostPresent(responseRows.get(0).get("nodename"), responseRows.get(0).get("hostIP"));
            if (nodeData != null && !nodeData.isEmpty()) {
                String nodeMO = nodeData.get("NAME");
                ConfConstants.LOGOUT.log(Level.WARNING, "ProxmoxProcessor.preProcessData() :: Node {0} already exists, hence aborting discovery with exception", responseRows.get(0).get("nodename"));
                throw new ConfException("Node already exists-" + nodeMO);
            }
        }
    }

    /**
     * Process each data row in the ArrayList.
     *
     * @param data The data row to be processed.
     * @return A boolean indicating whether the data row was successfully processed.
     */
    @Override
    public boolean processRowData(HashMap<String, String> data, boolean isRediscovery, DataObject dobj) {
        // A false return drops the row and a true return keeps it. The finally block strips
        // null-valued keys on every exit, including early returns. A null osType put by the VM branch
        // therefore leaves the row with no "ostype" key at all.
        try {
            // Cluster rows are always kept. Their properties are packed into JSON, and the time is
            // stamped in Timestamp.toString form, e.g. "2024-05-01 10:00:00.123", in the JVM's
            // zone.
            if ("Proxmox Cluster".equals(deviceTemplateConfig.getDeviceType())) {
                setAdditionalProps(data, ProxmoxConstants.ADDNPROPS_CLUSTER, "additionaldata");
                data.put("lastUpdatedTime", new Timestamp(System.currentTimeMillis()).toString()); // set cluster's last updated time as current time
                if (!isRediscovery) {
                    // The class instance is set on the shared config, so it stays in effect for
                    // later rows until another branch changes it.
                    deviceTemplateConfig.setClassInstance("com.adventnet.nms.topodb.ManagedObject");
                }
            } else if ("Proxmox Node".equals(deviceTemplateConfig.getDeviceType())) {
                String type = data.get("entitytype");
                boolean isNodeBasedDiscovery = data.get("discType") != null && data.get("discType").equals("addProxmoxNode");
                // Returning false drops the cluster-typed row from node processing, and the
                // finally block still strips its null values.
                if ("cluster".equals(type)) { // exclude cluster entries from node discovery
                    return false;
                }
                // Only the exact string "1" in online gives "online". A missing or other value
                // gives "offline".
                String status = "1".equals(data.getOrDefault("online", "0")) ? "online" : "offline";
                data.put("nodestatus", status);
                setAdditionalProps(data, ProxmoxConstants.ADDNPROPS_NODE, "additionaldata");
                // The node's disk properties go into a separate JSON string, and
                // setAdditionalProps turns disk_gpt "1" into "Yes" there.
                setAdditionalProps(data, ProxmoxConstants.ADDNPROPS_NODEDISK, "disk_additionaldata");
                if (isNodeBasedDiscovery) {
                    data.put("lastUpdatedTime", new Timestamp(System.currentTimeMillis()).toString());
                }
                // The DataObject holds the rows already stored for this discovery. A node found
                // there by UNIQUE_ID is updated and not inserted again.
                try {
                    // if the node is already present in the model, mark it as an update instead of an insert
                    String unique_id = data.get("unique_id");
                    Criteria hostCriteria = new Criteria(new Column("VirtualHostInfo", "UNIQUE_ID"), unique_id, QueryConstants.EQUAL);
                    Iterator hItr = dobj.getRows("VirtualHostInfo", hostCriteria);
                    boolean isExistingRow = Boolean.FALSE;
                    if (hItr.hasNext()) {
                        Row hostRow = (Row) hItr.next();
                        // The known host's HOST_ID becomes the parent-mapping ENTITY_ID. The early
                        // return then skips IP resolution and discovery props for this row.
                        data.put("VirtualEntityToParentMapping.ENTITY_ID", String.valueOf(hostRow.get("HOST_ID")));
                        data.put("NodeInsert", "false");
                        isExistingRow = Boolean.TRUE;
                    }
                    if (!isExistingRow) {
                        data.put("NodeInsert", "true");
                    }
                    if (isExistingRow) {
                        return true;
                    }
                } catch (Exception e) {
                    // When the lookup throws, NodeInsert may stay unset. postProcessData treats a
                    // missing value as "false", so the row is left out of the node list.
                    ConfConstants.LOGERR.log(Level.WARNING, "ProxmoxProcessor.preProcessData() :: Exception occurred while processing storage data: {0}", e);
                }
                // This relies on preProcessData having put toDiscover on the row; equalsIgnoreCase
                // on a missing value throws NullPointerException.
                if (isRediscovery && data.get("toDiscover").equalsIgnoreCase("false")) {
                    return true;
                }
                String ipAddrToAdd = null;
                boolean local = "1".equals(data.getOrDefault("local", "0"));
                // A local node is reached at hostIP, the address the discovery ran against. Other
                // nodes offer their ipAddressNode list and nodename as candidates.
                if (local) { // for local host, the IP address should be same as the host's IP using which discovery is done.
                    ipAddrToAdd = data.get("hostIP"); // hostIP
                } else {
                    String ipAddress = data.get("ipAddressNode");
                    String hostname = data.get("nodename");
                    List<String> ipList = new ArrayList<>();
                    if (ipAddress != null) {
                        ipList = Arrays.asList(ipAddress.split(","));
                    }
                    ipAddrToAdd = VirtualUtil.getInstance().getIPtoDiscover(ipList, hostname, Boolean.TRUE);
                }
                if (ipAddrToAdd == null) { // either IP not returned or unable to resolve IP
                    ConfConstants.LOGOUT.log(Level.WARNING, "ProxmoxProcessor.preProcessData() :: IP not returned or unable to resolve IP for Host: {0}", data.get("nodename"));
                    // Without a usable IP the node is kept as unmonitored with discStatus "1", and
                    // setDiscoveryProps is not called.
                    data.put("isMonitored", "false");
                    data.put("discStatus", String.valueOf(1));
                } else {
                    // setDiscoveryProps decides isMonitored and may fill MOID and MONAME when the
                    // address already belongs to a known device.
                    String dns = VirtualUtil.getDNSForDiscovery(ipAddrToAdd);
                    setDiscoveryProps(data, dns, ipAddrToAdd, dobj);
                    // No MOID with monitoring on means a device not yet known. Only then is the
                    // class instance switched, and it stays set on the shared config.
                    if ((data.get("MOID") == null || data.get("MOID").isEmpty()) && data.get("isMonitored").equals("true")) {
                        deviceTemplateConfig.setClassInstance("com.adventnet.me.opmanager.topodb.OpManagerObject");
                    }
                    // A single-node add with a resolved MOID records that MO as its parent, the
                    // same keys processMOData sets.
                    if (isNodeBasedDiscovery && data.get("MOID") != null && !data.get("MOID").isEmpty()) {
                        data.put("parentMOID", data.get("MOID"));
                        data.put("parentMOName", data.get("MONAME"));
                        data.put("entType", "Proxmox-Node");
                    }
                }
            } else if ("Proxmox Virtual Machine".equals(deviceTemplateConfig.getDeviceType())) {
                boolean autoDiscovery = Boolean.parseBoolean(data.get("autoDiscovery"));
                // Only "1" in isTemplateVM marks a template, and such rows are dropped before any
                // lookup.
                boolean isTemplateVM = "1".equals(data.getOrDefault("isTemplateVM", "0"));
                if (isTemplateVM) {
                    ConfConstants.LOGOUT.log(Level.INFO, "ProxmoxProcessor.preProcessData() :: template VM hence ignoring it: {0}", data.getOrDefault("vmname", ""));
                    return false;
                }
                String unique_id = data.get("unique_id");
                // A VM whose unique_id already has a VirtualVMInfo row in the DataObject is
                // dropped, so it is not added twice.
                if (checkIfUniqueIDExists(unique_id, "VirtualVMInfo", dobj)) {
                    ConfConstants.LOGOUT.log(Level.INFO, "ProxmoxProcessor.preProcessData() :: VM with same unique id already exists, hence ignoring it: {0}", data.getOrDefault("vmname", ""));
                    return false;
                }
                // When no OS type resolves, the device type string stands in as type and no
                // vendorID is set. Otherwise vendorID comes from the resolved OS type.
                String osType = ProxmoxUtil.getInstance().getVMOsType(data.get("ostype"), data.get("agentOStype"));
                if (osType == null || osType.isEmpty()){
                    ConfConstants.LOGOUT.log(Level.WARNING, "ProxmoxProcessor.preProcessData() :: Unable to determine OS type for VM: {0}", data.get("vmname"));
                    data.put("type", deviceTemplateConfig.getDeviceType());
                } else {
                    data.put("type", osType);
                    Long vendorID = VirtualUtil.getVendorIDForOsType(osType);
                    data.put("vendorID", vendorID.toString());
                }
                data.put("ostype", osType);
                setAdditionalProps(data, ProxmoxConstants.ADDNPROPS_VM, "additionaldata");
                // On rediscovery autoDiscovery was already folded into toDiscover by
                // preProcessData. On first discovery a disabled flag keeps the row as unmonitored
                // with discStatus "2".
                if (isRediscovery) {
                    if (data.get("toDiscover").equalsIgnoreCase("false")) {
                        return true;
                    }
                } else if (!autoDiscovery) {
                    ConfConstants.LOGOUT.log(Level.INFO, "ProxmoxProcessor.preProcessData() :: VM {0} is not to be discovered as auto discovery is false", data.get("name"));
                    data.put("isMonitored", "false");
                    data.put("discStatus", String.valueOf(2));
                    return true;
                }

                // An empty ipAddressList is skipped as well as a null one, so only the hostname is
                // left for getIPtoDiscover to try.
                String ipAddress = data.get("ipAddressList");
                String hostname = data.get("hostname");
                String ipAddrToAdd = null;
                List<String> ipList = new ArrayList<>();
                if (ipAddress != null && !ipAddress.isEmpty()) {
                    ipList = Arrays.asList(ipAddress.split(","));
                }
                ipAddrToAdd = VirtualUtil.getInstance().getIPtoDiscover(ipList, hostname, Boolean.TRUE);

                // Without a usable IP the VM is kept unmonitored with discStatus "1". The VM keeps
                // its resolved type and OS fields.
                if (ipAddrToAdd == null) { // either IP not returned or unable to resolve IP
                    ConfConstants.LOGOUT.log(Level.WARNING, "ProxmoxProcessor.preProcessData() :: IP not returned or unable to resolve IP for VM: {0}", hostname);
                    data.put("isMonitored", "false");
                    data.put("discStatus", String.valueOf(1));
                } else {
                    String dns = VirtualUtil.getDNSForDiscovery(ipAddrToAdd);
                    setDiscoveryProps(data, dns, ipAddrToAdd, dobj);
                    if ((data.get("MOID") == null || data.get("MOID").isEmpty()) && data.get("isMonitored").equals("true")) { // if empty and its monitored, set class instance
                        deviceTemplateConfig.setClassInstance("com.adventnet.me.opmanager.topodb.OpManagerObject");
                    }
                }
            } else if ("Proxmox Container".equals(deviceTemplateConfig.getDeviceType())) {
                boolean autoDiscovery = Boolean.parseBoolean(data.get("autoDiscovery"));
                // Only "1" in template marks a template container, and such rows are dropped
                // before any lookup.
                boolean isTemplateLXC = "1".equals(data.getOrDefault("template", "0"));
                if (isTemplateLXC) { // ignore template LXCs
                    ConfConstants.LOGOUT.log(Level.INFO, "ProxmoxProcessor.preProcessData() :: template LXC hence ignoring it: {0}", data.getOrDefault("cname", ""));
                    return false;
                }
                String unique_id = data.get("unique_id");
                // The duplicate check reads VirtualContainerInfo in the DataObject, as the VM
                // branch reads VirtualVMInfo.
                if (checkIfUniqueIDExists(unique_id, "VirtualContainerInfo", dobj)) { // ignore duplicate LXCs in other discovered servers.
                    ConfConstants.LOGOUT.log(Level.INFO, "ProxmoxProcessor.preProcessData() :: Container with same unique id already exists, hence ignoring it: {0}", data.getOrDefault("cname", ""));
                    return false;
                }
                setAdditionalProps(data, ProxmoxConstants.ADDNPROPS_LXC, "additionaldata");
                // This repeats the VM rule: toDiscover decides on rediscovery, and autoDiscovery
                // decides on first discovery.
                if (isRediscovery) {
                    if (data.get("toDiscover").equalsIgnoreCase("false")) {
                        return true;
                    }
                } else if (!autoDiscovery) {
                    ConfConstants.LOGOUT.log(Level.INFO, "ProxmoxProcessor.preProcessData() :: LXC {0} is not to be discovered as auto discovery is false", data.get("cname"));
                    data.put("isMonitored", "false");
                    data.put("discStatus", String.valueOf(2));
                    return true;
                }
                // the IP address is taken from the net0 property
                String net0 = data.get("net0"); // final sample : ip=IPV4/NetMASKBITS,ip6=IPV6/NetMASKBITS,gw=GATEWAYIP,gw6=GATEWAYIP6,name=NIC,bridge=BRIDGENAME,firewall=1,hwaddr=MACADDRESS
                String hostname = data.get("hostname");
                String ipAddrToAdd = null;
                List<String> ipList = new ArrayList<>();
                Map<String, String> netMap = splitCommaSeparatedValues(net0);
                if (netMap != null) {
                    String ip = netMap.get("ip");
                    // A missing, empty or "dhcp" address leaves the candidate list empty, so
                    // getIPtoDiscover has only the hostname to work with.
                    if (ip != null && !"".equals(ip) && !ip.equalsIgnoreCase("dhcp")) {
                        ipList = Arrays.asList(ip.split("/")[0]);
                    }
                } else {
                    ConfConstants.LOGOUT.log(Level.WARNING, "ProxmoxProcessor.preProcessData() :: net0 is null or empty for LXC: {0}", data.getOrDefault("cname", ""));
                }
                ipAddrToAdd = VirtualUtil.getInstance().getIPtoDiscover(ipList, hostname, Boolean.TRUE);

                if (ipAddrToAdd == null) { // either IP not returned or unable to resolve IP
                    ConfConstants.LOGOUT.log(Level.WARNING, "ProxmoxProcessor.preProcessData() :: IP not returned or unable to resolve IP for LXC: {0}", hostname);
                    data.put("isMonitored", "false");
                    data.put("discStatus", String.valueOf(1));
                } else {
                    String dns = VirtualUtil.getDNSForDiscovery(ipAddrToAdd);
                    setDiscoveryProps(data, dns, ipAddrToAdd, dobj);
                    if ((data.get("MOID") == null || data.get("MOID").isEmpty()) && data.get("isMonitored").equals("true")) {
                        deviceTemplateConfig.setClassInstance("com.adventnet.me.opmanager.topodb.OpManagerObject");
                    }
                }
            } else if ("Proxmox Storage".equals(deviceTemplateConfig.getDeviceType())) {
                // Storage rows are always kept. This branch renames the pool, records whether it
                // is stored already and links it to its node's HOST_ID.
                String nodename = data.get("nodename");
                boolean isExistingRow = Boolean.FALSE; // check if storage pool is already present in the model, if present set its SPOOL_ID for further updation
                try {
                    String sPoolname = data.get("name");
                    // Only the first VirtualClusterInfo row is used, e.g. cluster "prod" and pool
                    // "local-lvm" give name "prod_local-lvm". Without a cluster row the name stays
                    // unchanged.
                    Iterator cItr = dobj.getRows("VirtualClusterInfo");
                    if (cItr.hasNext()) {
                        Row cRow = (Row) cItr.next();
                        String clusterName = cRow.getString("CLUSTER_NAME");
                        String sPoolMO = clusterName + "_" + sPoolname;
                        data.put("name", sPoolMO);
                    }

                    String unique_id = data.get("unique_id");
                    // The match uses the unique_id set in preProcessData, not the renamed name. A
                    // stored pool gives its SPOOL_ID as the parent-mapping ENTITY_ID.
                    Criteria scrit = new Criteria(new Column("VirtualStoragePoolInfo", "UNIQUE_ID"), unique_id, QueryConstants.EQUAL);
                    Iterator sItr = dobj.getRows("VirtualStoragePoolInfo", scrit);
                    if (sItr.hasNext()) {
                        Row sRow = (Row) sItr.next();
                        data.put("VirtualEntityToParentMapping.ENTITY_ID", String.valueOf(sRow.get("SPOOL_ID")));
                        data.put("storagePoolInsert", "false");
                        isExistingRow = Boolean.TRUE;
                    }
                    if (!isExistingRow) {
                        data.put("storagePoolInsert", "true");
                    }

                    // nodeID is left unset when no host matches nodename. For a shared pool only
                    // the node of the surviving first row is linked.
                    Criteria crit = new Criteria(new Column("VirtualHostInfo", "HOST_NAME"), nodename, QueryConstants.EQUAL);
                    Iterator hItr = dobj.getRows("VirtualHostInfo", crit);
                    if (hItr.hasNext()) {
                        Row hRow = (Row) hItr.next();
                        data.put("nodeID", String.valueOf(hRow.get("HOST_ID")));
                    }
                } catch (Exception e) {
                    ConfConstants.LOGERR.log(Level.WARNING, "ProxmoxProcessor.preProcessData() :: Exception occurred while processing storage data: {0}", e);
                }
                // This relies on toDiscover from preProcessData, which for a storage row is set on
                // both the new and the known path.
                if (isRediscovery && data.get("toDiscover").equalsIgnoreCase("false")) {
                    return true;
                }

                // isExistingRow stays false if the lookup above threw, so such a row is treated as a
                // new storage pool.
                if (!isExistingRow) {
                    // The class instance is set on the shared config, and isNewlyAddedMO marks the
                    // pool as an MO to create.
                    deviceTemplateConfig.setClassInstance("com.adventnet.nms.topodb.ManagedObject");
                    data.put("isNewlyAddedMO", "true");
                }

            } else if ("Proxmox Resource Pool".equals(deviceTemplateConfig.getDeviceType())) {
                // A row without mem_enttype passes through unchanged and is still kept. It gets no
                // RPoolInsert and no member ID.
                String enttype = data.get("mem_enttype");
                String uniqueID = null;
                try {
                    if (enttype != null && !enttype.trim().equals("")) {
                        String unique_id = data.get("unique_id");
                        Criteria rCrit = new Criteria(new Column("VirtualResourcePoolInfo", "UNIQUE_ID"), unique_id, QueryConstants.EQUAL);
                        Iterator rItr = dobj.getRows("VirtualResourcePoolInfo", rCrit);
                        boolean isExistingRow = Boolean.FALSE;
                        if (rItr.hasNext()) {
                            Row sRow = (Row) rItr.next();
                            data.put("VirtualEntityToParentMapping.ENTITY_ID", String.valueOf(sRow.get("RPOOL_ID")));
                            data.put("RPoolInsert", "false");
                            isExistingRow = Boolean.TRUE;
                        }
                        if (!isExistingRow) {
                            data.put("RPoolInsert", "true");
                        }

                        // Each member type is resolved against its own table in the DataObject,
                        // and the type match ignores case. A member with no matching row gets no
                        // mem_entityID.
                        if (enttype.equalsIgnoreCase("qemu")) {
                            uniqueID = data.get("mem_vmid");
                            Criteria crit = new Criteria(new Column("VirtualVMInfo", "UNIQUE_ID"), uniqueID, QueryConstants.EQUAL);
                            Iterator vItr = dobj.getRows("VirtualVMInfo", crit);
                            if (vItr.hasNext()) {
                                Row vRow = (Row) vItr.next();
                                data.put("mem_entityID", String.valueOf(vRow.get("VM_ID")));
                            }
                        } else if (enttype.equalsIgnoreCase("lxc")) {
                            uniqueID = data.get("mem_vmid");
                            Criteria crit = new Criteria(new Column("VirtualContainerInfo", "UNIQUE_ID"), uniqueID, QueryConstants.EQUAL);
                            Iterator cItr = dobj.getRows("VirtualContainerInfo", crit);
                            if (cItr.hasNext()) {
                                Row cRow = (Row) cItr.next();
                                data.put("mem_entityID", String.valueOf(cRow.get("CONTAINER_ID")));
                            }
                        } else if (enttype.equalsIgnoreCase("storage")) {
                            String storagename = data.get("mem_storage");
                            String nodename = data.get("mem_node");
                            boolean isShared = "1".equals(data.getOrDefault("mem_shared", "0"));
                            // The storage member's key is rebuilt with the same unique ID function
                            // preProcessData uses, so it matches the pool's stored UNIQUE_ID.
                            uniqueID = ProxmoxUtil.getInstance().getStoragePoolUniqueID(storagename, nodename, isShared);
                            Criteria crit = new Criteria(new Column("VirtualStoragePoolInfo", "UNIQUE_ID"), uniqueID, QueryConstants.EQUAL);
                            Iterator sItr = dobj.getRows("VirtualStoragePoolInfo", crit);
                            if (sItr.hasNext()) {
                                Row sRow = (Row) sItr.next();
                                data.put("mem_entityID", String.valueOf(sRow.get("SPOOL_ID")));
                            }
                        }
                    }
                } catch (Exception e) {
                    ConfConstants.LOGERR.log(Level.WARNING, "ProxmoxProcessor.preProcessData() :: Exception occurred while processing resource pool data: {0}", e);
                }
            }

            ConfConstants.LOGOUT.log(Level.INFO, "ProxmoxProcessor.preProcessData() :: Valid type and name values, hence, returning as true from preProcessData. Final processed data:" + data);
            // Every path that reaches this point keeps the row.
            return true;

        } finally { // remove key value pairs for which value is null
            // Removing by value from the entry set changes this row's map itself, so the caller
            // sees the stripped row.
            data.entrySet().removeIf(entry -> entry.getValue() == null);
        }
    }

    /**
     * Post-process the data after processing each record.
     * This method is called after processing each record in the response data.
     *
     * @param responseRows The list of response data rows.
     */
    @Override
    public void postProcessData(List<HashMap<String, String>> responseRows, Properties propagationProperties, Properties credentialDetails, boolean isRediscovery, Map<String, Map<String, Set<String>>> updatedPrimaryData, DataObject dobj) {
        // Only a null list returns early. An empty list still runs the reconciliation below, where
        // it means every previously stored entity is gone.
        if (responseRows == null) {
            ConfConstants.LOGOUT.log(Level.SEVERE, "ProxmoxProcessor.postProcessData() :: response data is null for the type:{0}", deviceTemplateConfig.getDeviceType());
            return;
        }
        Long parentMOIDFromDO = null;
        try {
            // The parent MOID read here is used only when the response is empty. If it cannot be
            // read it stays null, and the warning is the only trace.
            Row pRow = dobj.getRow("VirtualParentEntity");
            parentMOIDFromDO = (Long) pRow.get("PARENT_MOID");
        } catch (Exception e) {
            ConfConstants.LOGERR.log(Level.WARNING, "ProxmoxProcessor.postProcessData() :: Exception occurred while getting Resource pool parent MOID : {0}", e);
        }

        String deviceTemplate = deviceTemplateConfig.getDeviceType();
        ConfConstants.LOGOUT.log(Level.INFO, "ProxmoxProcessor.postProcessData() :: Device Template: {0}", deviceTemplate);

        // This branch matches the type case-insensitively, unlike the others, and for nodes it
        // runs reconciliation and writes the cache even on first discovery.
        if ("Proxmox Node".equalsIgnoreCase(deviceTemplate)) {

            Long parentMOID = null;
            if (responseRows.isEmpty()) {
                parentMOID = parentMOIDFromDO;
            } else {
                // With rows present the parent comes from the first row, as in preProcessData, so
                // a missing parentMOID throws NumberFormatException.
                parentMOID = Long.parseLong(responseRows.get(0).get("parentMOID"));
            }
            List<Map> nodeList = new ArrayList<>();

            for (HashMap<String, String> data : responseRows) {
                HashMap tempMap = new HashMap<>();
                // Only rows processRowData marked as new inserts enter the node list. Known hosts
                // and rows whose lookup failed default to "false" and are skipped.
                boolean isActualNodeEntry = "true".equals(data.getOrDefault("NodeInsert", "false"));
                if(!isActualNodeEntry) { // possibly duplicate entry, so skip it
                    continue;
                }
                tempMap.put("entityName", data.get("nodename"));

                String deviceMOName = data.get("MONAME");
                boolean isExistDevice = "true".equals(data.getOrDefault("isExistDevice", "false"));

                // A newly resolved MO gets the device template applied. A device that existed
                // before gets updateDiscProps instead, and both carry deviceType.
                if (deviceMOName != null && !deviceMOName.isEmpty() && !isExistDevice) {
                    ConfConstants.LOGOUT.log(Level.INFO, "ProxmoxProcessor.postProcessData() :: Device Name: {0}, Device Type: {1}", new Object[]{deviceMOName, deviceTemplate});
                    tempMap.put("applyDeviceTemplate", "true");
                    tempMap.put("moid", data.get("MOID"));
                    tempMap.put("moName", data.get("MONAME"));
                    tempMap.put("deviceType", deviceTemplate);
                }

                boolean local = "1".equals(data.getOrDefault("local", "0"));
                // On first discovery the local host's MOID is linked to the credential used for
                // the discovery. This needs a non-null credentialDetails and a numeric MOID on the
                // row.
                if (!isRediscovery && local) {
                    // mapping credential id with the local host also to provide credentials associated with that host.
                    if (credentialDetails.containsKey("credentialId")) {
                        long credentialID = Long.parseLong((String) credentialDetails.get("credentialId"));
                        long moid = Long.parseLong(data.get("MOID"));
                        RESTAPIUtil.getInstance().addRestAPIForDevice(moid, credentialID);
                    } else {
                        ConfConstants.LOGOUT.log(Level.INFO, "ProxmoxProcessor.postProcessData() :: Unable to map credential for proxmox device {0}, Device Type: {1}", new Object[]{deviceMOName, deviceTemplate});
                    }
                }

                if (isExistDevice) {
                    ConfConstants.LOGOUT.log(Level.INFO, "ProxmoxProcessor.postProcessData() :: Device {0} already exists, hence updating virtualType, vendor and deviceType", deviceMOName);
                    tempMap.put("updateDiscProps", "true");
                    tempMap.put("virtualType", "Proxmox-Node");
                    tempMap.put("deviceType", deviceTemplate);
                    tempMap.put("vendor", "Proxmox");
                }

                nodeList.add(tempMap);
            }
            if (isRediscovery) {
                // ENTITY_ID holds the entities this response still reports, and
                // handleRemovedMOEntityForRedisc gets them as the set to keep for the parent.
                Set<String> currentEntityIds = updatedPrimaryData.get("VirtualEntityToParentMapping").get("ENTITY_ID");
                if (currentEntityIds != null) {
                    VirtualDiscoveryUtil.getInstance().handleRemovedMOEntityForRedisc(parentMOID, new ArrayList<>(currentEntityIds), "Proxmox", "Proxmox-Node");

                    // check for removed storage disks
                    Set<String> nodeListInfo = updatedPrimaryData.get("VirtualHostInfo").get("HOST_ID");
                    // No disk rows in the answer: the nodes have no disks now, so none is current.
                    Set<String> diskList = updatedPrimaryData.get("VirtualStorageDiskInfo") != null ? updatedPrimaryData.get("VirtualStorageDiskInfo").get("DISK_ID") : new HashSet<>();
                    // The disk check runs only when host IDs are present. An absent disk table
                    // still counts, as an empty list.
                    if (nodeListInfo != null && diskList != null) {
                        VirtualDiscoveryUtil.getInstance().handleRemovedStorageDiskData(new ArrayList<>(diskList), new ArrayList<>(nodeListInfo));
                    }
                }
            }
            // Each branch here except resource pools passes the full row list to
            // checkAndRevertIfAddMOFailed after its own reconciliation.
            ProxmoxUtil.getInstance().checkAndRevertIfAddMOFailed(responseRows);
            HashMap<String, List<Map>> nodeMap = new HashMap<>();
            nodeMap.put("Proxmox-Node", nodeList);
            // The node branch replaces the cache entry for this parent with a fresh map, and the
            // VM and container branches later read that map back and add their own lists to it.
            // Node post-processing must therefore run first for a parent; otherwise get() returns
            // null and their put() throws NullPointerException.
            VirtualDiscoveryUtil.discoveryCache.put(parentMOID, nodeMap); // cache the node details
        } else if ("Proxmox Virtual Machine".equals(deviceTemplate)) {
            Long parentMOID = null;
            if (responseRows.isEmpty()) {
                parentMOID = parentMOIDFromDO;
            } else {
                // This branch and the container branch add every row to the list, whatever its
                // NodeInsert-style state, unlike the node branch.
                parentMOID = Long.parseLong(responseRows.get(0).get("parentMOID"));
            }
            List<Map> vmList = new ArrayList<>();
            for (HashMap<String, String> data : responseRows) {
                String deviceMOName = data.get("MONAME");
                HashMap tempMap = new HashMap<>();
                tempMap.put("entityName", data.get("vmname"));
                if (deviceMOName != null && !deviceMOName.isEmpty()) {
                    ConfConstants.LOGOUT.log(Level.INFO, "ProxmoxProcessor.postProcessData() :: Device Name: {0}, Device Type: {1}", new Object[]{deviceMOName, deviceTemplate});
                    tempMap.put("moid", data.get("MOID"));
                    tempMap.put("moName", data.get("MONAME"));
                    tempMap.put("deviceType", deviceTemplate);
                    tempMap.put("applyDeviceTemplate", "true");
                }
                boolean isExistDevice = "true".equals(data.getOrDefault("isExistDevice", "false"));
                if (isExistDevice) {
                    tempMap.put("updateDiscProps", "true");
                    tempMap.put("virtualType", "Proxmox-VM");
                    tempMap.put("deviceType", deviceTemplate);
                    // osType is the value processRowData resolved. The key is missing when it
                    // resolved to null, and the map then holds null for it.
                    tempMap.put("osType", data.get("ostype"));
                    tempMap.put("vendor", "Proxmox");
                }
                vmList.add(tempMap);
            }
            if (isRediscovery) {
                Set<String> currentEntityIds = null;
                // An empty response gives an empty set, which removes every VM stored under this
                // parent. A non-empty response without mapping data gives null, and no removal
                // runs.
                if (responseRows.isEmpty()) { // if no entries are returned, make it empty to delete old discovered entries.
                    currentEntityIds = new HashSet<>();
                } else if (updatedPrimaryData != null && updatedPrimaryData.get("VirtualEntityToParentMapping") != null) {
                    currentEntityIds = updatedPrimaryData.get("VirtualEntityToParentMapping").get("ENTITY_ID");
                }
                if (currentEntityIds != null) {
                    VirtualDiscoveryUtil.getInstance().handleRemovedMOEntityForRedisc(parentMOID, new ArrayList<>(currentEntityIds), "Proxmox", "Proxmox-VM");
                }
            }
            ProxmoxUtil.getInstance().checkAndRevertIfAddMOFailed(responseRows);
            // The node branch's map for this parent is reused, and the VM list is added under its
            // own key beside the node list.
            HashMap<String, List<Map>> entMap = (HashMap) VirtualDiscoveryUtil.discoveryCache.get(parentMOID);
            entMap.put("Proxmox-VM", vmList);
            VirtualDiscoveryUtil.discoveryCache.put(parentMOID, entMap);
        } else if ("Proxmox Container".equals(deviceTemplate)) {
            Long parentMOID = null;
            if (responseRows.isEmpty()) {
                parentMOID = parentMOIDFromDO;
            } else {
                parentMOID = Long.parseLong(responseRows.get(0).get("parentMOID"));
            }
            List<Map> lxcList = new ArrayList<>();
            for (HashMap<String, String> data : responseRows) {
                String deviceMOName = data.get("MONAME");
                HashMap tempMap = new HashMap<>();
                // Containers are named from cname, so the entityName keys of the three entity
                // lists come from different row fields.
                tempMap.put("entityName", data.get("cname"));
                if (deviceMOName != null && !deviceMOName.isEmpty()) {
                    ConfConstants.LOGOUT.log(Level.INFO, "ProxmoxProcessor.postProcessData() :: Device Name: {0}, Device Type: {1}", new Object[]{deviceMOName, deviceTemplate});
                    tempMap.put("moid", data.get("MOID"));
                    tempMap.put("moName", data.get("MONAME"));
                    tempMap.put("deviceType", deviceTemplate);
                    tempMap.put("applyDeviceTemplate", "true");
                }

                boolean isExistDevice = "true".equals(data.getOrDefault("isExistDevice", "false"));

                if (isExistDevice) {
                    ConfConstants.LOGOUT.log(Level.INFO, "ProxmoxProcessor.postProcessData() :: Device {0} already exists, hence updating virtualType, vendor and deviceType", deviceMOName);
                    tempMap.put("updateDiscProps", "true");
                    tempMap.put("virtualType", "Proxmox-Container");
                    tempMap.put("deviceType", deviceTemplate);
                    tempMap.put("vendor", "Proxmox");
                }
                lxcList.add(tempMap);
            }
            if (isRediscovery) {
                Set<String> currentEntityIds = null;
                // This follows the VM rules: an empty response removes all stored containers, and
                // missing mapping data skips removal.
                if (responseRows.isEmpty()) { // if no entries are returned, make it empty to delete old discovered entries.
                    currentEntityIds = new HashSet<>();
                } else if (updatedPrimaryData != null && updatedPrimaryData.get("VirtualEntityToParentMapping") != null) {
                    currentEntityIds = updatedPrimaryData.get("VirtualEntityToParentMapping").get("ENTITY_ID");
                }
                if (currentEntityIds != null) {
                    VirtualDiscoveryUtil.getInstance().handleRemovedMOEntityForRedisc(parentMOID, new ArrayList<>(currentEntityIds), "Proxmox", "Proxmox-Container");
                }
            }
            ProxmoxUtil.getInstance().checkAndRevertIfAddMOFailed(responseRows);
            // The container list joins the same cached map as the nodes and VMs, under its own
            // key.
            HashMap<String, List<Map>> entMap = (HashMap) VirtualDiscoveryUtil.discoveryCache.get(parentMOID);
            entMap.put("Proxmox-Container", lxcList);
            VirtualDiscoveryUtil.discoveryCache.put(parentMOID, entMap);
        } else if ("Proxmox Storage".equals(deviceTemplate)) {
            // Storage has no cache entry and no template list. Only rediscovery reconciliation
            // runs here, through the variant for MOs that are not devices.
            if (isRediscovery) {
                Long parentMOID = null;
                if (responseRows.isEmpty()) {
                    parentMOID = parentMOIDFromDO;
                } else {
                    parentMOID = Long.parseLong(responseRows.get(0).get("parentMOID"));
                }
                Set<String> currentEntityIds = null;
                if (responseRows.isEmpty()) { // if no entries are returned, make it empty to delete old discovered entries.
                    currentEntityIds = new HashSet<>();
                } else if (updatedPrimaryData != null && updatedPrimaryData.get("VirtualEntityToParentMapping") != null) {
                    currentEntityIds = updatedPrimaryData.get("VirtualEntityToParentMapping").get("ENTITY_ID");
                }
                if (currentEntityIds != null) {
                    VirtualDiscoveryUtil.getInstance().handleRemovedNonDevMOEntityForRedisc(parentMOID, new ArrayList<>(currentEntityIds), "Proxmox-StoragePool");

                    // check for removed storage volumes
                    Set<String> spoolList = null;
                    Set<String> volList = null;
                    // On an empty response both the pool and volume lists are empty, so all stored
                    // volumes count as removed. Otherwise the volume check runs only when both
                    // tables are in the updated data.
                    if (responseRows.isEmpty()) {
                        spoolList = new HashSet<>();
                    } else if (updatedPrimaryData.get("VirtualStoragePoolInfo") != null) {
                        spoolList = updatedPrimaryData.get("VirtualStoragePoolInfo").get("SPOOL_ID");
                    }
                    if (responseRows.isEmpty()) {
                        volList = new HashSet<>();
                    } else if (updatedPrimaryData.get("VirtualStorageVolumeInfo") != null) {
                        volList = updatedPrimaryData.get("VirtualStorageVolumeInfo").get("VOL_ID");
                    }
                    if (spoolList != null && volList != null) {
                        VirtualDiscoveryUtil.getInstance().handleRemovedStorageVolumeData(new ArrayList<>(volList), new ArrayList<>(spoolList));
                    }
                }
            }
            ProxmoxUtil.getInstance().checkAndRevertIfAddMOFailed(responseRows);
        } else if ("Proxmox Resource Pool".equals(deviceTemplate)) {
            // Resource pools run only rediscovery reconciliation and skip
            // checkAndRevertIfAddMOFailed, unlike every other branch.
            if (isRediscovery) {
                Long parentMOID = null;
                if (responseRows.isEmpty()) {
                    parentMOID = parentMOIDFromDO;
                } else {
                    parentMOID = Long.parseLong(responseRows.get(0).get("parentMOID"));
                }
                Set<String> currentEntityIds = null;
                if (responseRows.isEmpty()) { // if no entries are returned, make it empty to delete old discovered resource pool entries.
                    currentEntityIds = new HashSet<>();
                } else if (updatedPrimaryData != null && updatedPrimaryData.get("VirtualEntityToParentMapping") != null) {
                    currentEntityIds = updatedPrimaryData.get("VirtualEntityToParentMapping").get("ENTITY_ID");
                }
                if (currentEntityIds != null) {
                    VirtualDiscoveryUtil.getInstance().handleRemovedNonMOEntityForRedisc(parentMOID, new ArrayList<>(currentEntityIds), "Proxmox-ResourcePool");

                    // check for removed member entities
                    Set<String> rpoolList = null;
                    Set<String> memList = null;
                    // Members are tracked by ENTITY_ID in the pool-to-entity mapping. An empty
                    // response clears both lists, and missing tables skip the member check.
                    if (responseRows.isEmpty()) {
                        rpoolList = new HashSet<>();
                    } else if (updatedPrimaryData.get("VirtualResourcePoolInfo") != null) {
                        rpoolList = updatedPrimaryData.get("VirtualResourcePoolInfo").get("RPOOL_ID");
                    }
                    if (responseRows.isEmpty()) {
                        memList = new HashSet<>();
                    } else if (updatedPrimaryData.get("VirtualRPoolToVEntityMapping") != null) {
                        memList = updatedPrimaryData.get("VirtualRPoolToVEntityMapping").get("ENTITY_ID");
                    }
                    if (rpoolList != null && memList != null) {
                        VirtualDiscoveryUtil.getInstance().handleRemovedResourcePoolData(new ArrayList<>(memList), new ArrayList<>(rpoolList));
                    }
                }
            }
        }
    }

    /**
     * Copies each listed key from the row into one JSON object, removes it from the row and stores
     * the JSON string under jsonKey. Missing keys become "".
     */
    private void setAdditionalProps(Map<String, String> data, List<String> additionalProps, String jsonKey) {
        JSONObject jsonAddnData = new JSONObject();
        for (String prop : additionalProps) {
            try {
                // Nothing is written under a key that is absent from the row, so the JSON always
                // holds every listed property, and absent ones hold an empty string.
                String value = data.getOrDefault(prop, ""); // set empty if value is missing
                if (jsonKey.equals("vol_additionaldata") && prop.equals("vol_ctime")) {
                    // convert epoch time to timestamp
                    value = new Timestamp(Long.parseLong(value) * 1000).toString();
                }
                if (jsonKey.equals("disk_additionaldata") && prop.equals("disk_gpt") && value != null && !value.isEmpty()) {
                    // convert 1 to yes and others to no
                    value = "1".equals(value) ? "Yes" : "No";
                }
                jsonAddnData.put(prop, value);
                data.remove(prop);
            } catch (Exception e) {
                ConfConstants.LOGERR.log(Level.WARNING, "ProxmoxProcessor.setAdditionalProps() :: Exception occurred while setting additional property: {0}", prop);
            }
        }
        // The JSON string is stored even when every property failed, in which case it is "{}".
        data.put(jsonKey, jsonAddnData.toString());
    }

    /**
     * Parses "key=value" pairs separated by commas into a map and trims each key and value. A null
     * input gives an empty map, never null.
     */
    private Map<String, String> splitCommaSeparatedValues(String commaSeparatedValues) {
        Map<String, String> resultMap = new HashMap<>();
        try {
            if (commaSeparatedValues == null) {
                return resultMap;
            }
            String[] pairs = commaSeparatedValues.split(",");
            for (String pair : pairs) {
                String[] keyValue = pair.split("=");
                // A pair without exactly one "=" is dropped, e.g. "firewall" or "a=b=c". A
                // repeated key keeps its last value.
                if (keyValue.length == 2) {
                    resultMap.put(keyValue[0].trim(), keyValue[1].trim());
                }
            }
        } catch (Exception e) {
            ConfConstants.LOGERR.log(Level.SEVERE, "ProxmoxProcessor.splitCommaSeparatedValues() :: Exception occurred while splitting comma separated values: {0}", commaSeparatedValues);
        }
        return resultMap;
    }

    /**
     * Sets the monitoring keys from the device lookup by IP and DNS, and reuses an existing MO
     * when that is allowed.
     */
    private void setDiscoveryProps(Map<String, String> data, String dns, String ipAddrToAdd, DataObject dobj) {
        try {
            Map<String, String> result = VirtualUtil.checkDeviceExistInOPM(ipAddrToAdd, dns);
            // These defaults are written first, so any early return or caught exception leaves the
            // row unmonitored with discStatus "1".
            data.put("isMonitored", "false");
            data.put("discStatus", String.valueOf(1));
            if (result == null || result.isEmpty()) { // no result for the device
                return;
            }
            String discResult = result.get("isDeviceDiscovered"); // if the discResult is false, then it is safe to discover the device
            // A device not yet discovered is monitored as a new MO named by its DNS, with no MOID,
            // so callers see an empty MOID.
            if ((discResult != null && !discResult.isEmpty()) && "false".equalsIgnoreCase(discResult)) {
                data.put("ipAddress", ipAddrToAdd);
                data.put("isMonitored", "true");
                data.put("discStatus", String.valueOf(1));
                data.put("dnsName", dns);
                data.put("name", dns);
                data.put("isNewlyAddedMO", "true");
                return;
            } else { // otherwise the device is already discovered in OpManager, so we need to take action.
                String vType = result.get("virtualType");
                // A device with no virtual type, or one stored as a plain device, is reused: its
                // MOID and MONAME go on the row, and isExistDevice marks it for updating.
                if (vType == null || vType.equals("") || vType.equals("OPM-DEVICE")) {
                    // device is already discovered as a physical device and not as virtual server
                    // if the device is marked as a removed entity, delete that entity first
                    Long remEntityID = VirtualDBUtil.isRemovedEntity(Long.parseLong(result.get("moid")));
                    if (remEntityID != null && remEntityID > 0l) {
                        VirtualDBUtil.getInstance().deleteEntity(remEntityID);
                    }
                    String moid = result.get("moid");
                    String moName = result.get("moName");
                    ConfConstants.LOGOUT.log(Level.SEVERE, "ProxmoxProcessor.setDiscoveryProps() :: Device already exists as physical device with moid {0}", (Object[]) new String[]{moid});
                    data.put("ipAddress", ipAddrToAdd);
                    data.put("isMonitored", "true");
                    data.put("discStatus", String.valueOf(1));
                    data.put("dnsName", dns);
                    data.put("isNewlyAddedMO", "true");
                    data.put("name", dns);
                    data.put("MOID", moid);
                    data.put("MONAME", moName);
                    data.put("isExistDevice", "true");
                } else {
                    ConfConstants.LOGOUT.log(Level.SEVERE, "ProxmoxProcessor.setDiscoveryProps() :: Device already exists with different virtual type: {0}, current type: {1} for device {2}", new Object[]{vType, deviceTemplateConfig.getDeviceType(), ipAddrToAdd});
                    // Virtual types that are not virtual servers, and servers already mapped to a
                    // virtual server, keep the unmonitored defaults.
                    if (!VirtualizationUtil.virtualServerVTypes.contains(vType)) { // if the virtual type is not a virtual server, then we do nothing.
                        return;
                    }
                    boolean isVirtual = VirtualizationUtil.isDeviceMappedToAnyVirtualServer(Long.parseLong(result.get("moid")));
                    if (isVirtual) { // if the device is mapped to any virtual server, then we do nothing.
                        return;
                    }
                    String moid = result.get("moid");
                    String moName = result.get("moName");
                    // The check covers only the VirtualEntityToMOMapping rows loaded in this
                    // DataObject. A matching row keeps the defaults, and no match reuses the MO as
                    // in the physical case.
                    Criteria mCrit = new Criteria(new Column("VirtualEntityToMOMapping", "ENTITY_MOID"), moid, QueryConstants.EQUAL);
                    Iterator iter = dobj.getRows("VirtualEntityToMOMapping", mCrit);
                    if (!iter.hasNext()) { // not yet mapped in this cluster
                        ConfConstants.LOGOUT.log(Level.SEVERE, "ProxmoxProcessor.setDiscoveryProps() :: Device already exists with virtual type but not mapped as virtual server {0} with moid", new Object[]{moid});
                        // the device is not discovered in this cluster, so we just add this device for monitoring.
                        data.put("ipAddress", ipAddrToAdd);
                        data.put("isMonitored", "true");
                        data.put("discStatus", String.valueOf(1));
                        data.put("dnsName", dns);
                        data.put("isNewlyAddedMO", "true");
                        data.put("name", dns);
                        data.put("MOID", moid);
                        data.put("MONAME", moName);
                        data.put("isExistDevice", "true");
                    } else {
                        // already discovered in this cluster, so we do nothing.
                        ConfConstants.LOGOUT.log(Level.SEVERE, "ProxmoxProcessor.setDiscoveryProps() :: Device with same MOID {0} already exists as virtual server in this cluster", new Object[]{moid});
                    }
                }
            }
        } catch (Exception e) {
            ConfConstants.LOGERR.log(Level.SEVERE, "ProxmoxProcessor.setDiscoveryProps() :: Exception occurred while setting discovery properties for device: " + ipAddrToAdd, e);
        }
    }

    /**
     * Returns true only when the DataObject holds a row of tableName with this UNIQUE_ID. Any
     * exception is logged and gives false, so the row is treated as new.
     */
    private boolean checkIfUniqueIDExists(String uniqueID, String tableName, DataObject dobj) {
        try {
            Criteria crit = new Criteria(new Column(tableName, "UNIQUE_ID"), uniqueID, QueryConstants.EQUAL);
            Iterator<Row> hItr = dobj.getRows(tableName, crit);
            if (hItr.hasNext()) {
                return true;
            }
        } catch (Exception e) {
            ConfConstants.LOGERR.log(Level.SEVERE, "ProxmoxProcessor.checkIfUniqueIDExists() :: Exception occurred while checking unique ID: " + uniqueID, e);
        }
        return false;
    }
    
    /**
     * Populates properties from the cache for a given agent.
     *
     * @param agent The agent name.
     * @param keyFromCache List of keys to fetch from the cache.
     * @param keysInProp List of keys to be used in the properties.
     * @return A Properties object containing the populated properties.
     */
    @Override
    public Properties populatePropsFromCache(String agent, List<String> keyFromCache, List<String> keysInProp) {
        Properties props = new Properties();
        try {
            // A null or blank agent returns empty Properties without touching the cache.
            if (agent != null && !agent.trim().equals("")) {
                Map entProps = ProxmoxUtil.getInstance().getDatacollectionCacheProps(agent);
                if (entProps != null && !entProps.isEmpty()) {
                    // Example: keyFromCache ["user","port"] with keysInProp ["username","PORT"]
                    // gives username and PORT entries. A cached null is skipped, and a shorter
                    // keysInProp throws inside the try, so the keys copied so far are returned.
                    for (int i = 0; i < keyFromCache.size(); i++) {
                        String key = keyFromCache.get(i);
                        String value = (String) entProps.get(key);
                        if (value != null) {
                            props.put(keysInProp.get(i), value);
                        }
                    }
                } else {
                    ConfConstants.LOGOUT.log(Level.WARNING, "ProxmoxProcessor.populatePropsFromCache() :: No properties found in cache for agent: {0}", agent);
                }
            }
        } catch (Exception e) {
            ConfConstants.LOGERR.log(Level.SEVERE, "ProxmoxProcessor.populatePropsFromCache() :: Exception occurred while populating properties from cache", e);
        }
        return props;
    }
    
    /**
     * Processes the MO data.
     *
     * @param data The data map containing MO information.
     */
    @Override
    public void processMOData(HashMap<String, String> data) {
        // Only a node row from a single-node add gets its own MOID and MONAME as parent keys. The
        // type match ignores case here.
        if ("Proxmox Node".equalsIgnoreCase(deviceTemplateConfig.getDeviceType()) && data.get("discType") != null && data.get("discType").equals("addProxmoxNode")) {
            data.put("parentMOID", data.get("MOID"));
            data.put("parentMOName", data.get("MONAME"));
            data.put("entType", "Proxmox-Node");
        }
    }
}

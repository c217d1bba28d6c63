/*
 * Supplies the default processor behaviour for a device template: it builds default property
 * values and the lists of mandatory and default managed-object property keys, reads property
 * values for a device or logical entity from the caches, and turns a collected value into a
 * managed object's state and status, raising an availability event when either changes. This class
 * fills the default map only in populateDefaultValues, so that call must come before
 * getDefaultValues is useful. The row and pre/post processing hooks do nothing, and processRowData
 * always returns true, leaving those steps for subclasses. updateMOStateAndStatus chains
 * resolveState, resolveStatus and generateEventForLogicalEntity.
 */
package com.me.itom.ndm.conf.server;

import com.adventnet.me.opmanager.server.devicetype.DevicePackageHandler;
import com.adventnet.me.opmanager.server.discovery.DiscoveryUtil;
import com.adventnet.nms.eventdb.Event;
import com.adventnet.nms.eventdb.EventMgr;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataObject;
import com.me.itom.ndm.conf.ConfConstants;
import com.me.itom.ndm.conf.ConfException;
import com.me.itom.ndm.conf.config.DeviceTemplateConfig;
import com.me.itom.ndm.conf.logicalentity.LogicalEntity;
import com.me.itom.ndm.conf.logicalentity.LogicalEntityCacheHandler;
import com.me.itom.ndm.conf.openfw.OpenFWUtil;
import com.me.itom.ndm.conf.xmlparser.ConfTemplateProvider;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.cache.DeviceCacheHandler;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;

public class DefaultConfDCProcessor implements ConfDCProcessor {
    /**
     * Template this processor was built for; it supplies the device type and protocol used for the
     * defaults.
     */
    protected final DeviceTemplateConfig deviceTemplateConfig;
    /**
     * Property name to default value, shared with callers through getDefaultValues.
     */
    protected final Map<String, String> defaultValues = new HashMap<>();

    public DefaultConfDCProcessor(final DeviceTemplateConfig config) {
        this.deviceTemplateConfig = config;
    }

    @Override
    public void populateDefaultValues() {
        this.defaultValues.put("type", this.deviceTemplateConfig.getDeviceType());
        this.defaultValues.put("uClass", "com.adventnet.me.opmanager.statuspoll.OpManagerStatusPoller");
        this.defaultValues.put("tester", "usertest");
        // When the returned map is empty, neither category nor vendorID is put, so "Server" is
        // used as the category only when the map has entries but no category.
        final HashMap deviceDetail = (HashMap)DevicePackageHandler.getInstance().getCategoryAndVendor(this.deviceTemplateConfig.getDeviceType());
        if (!deviceDetail.isEmpty()) {
            if (deviceDetail.get("category") != null) {
                this.defaultValues.put("category", (String)deviceDetail.get("category"));
            }
            else {
                this.defaultValues.put("category", "Server");
            }
            if (deviceDetail.get("vendorId") != null) {
                // The vendor id comes back as a Long and is stored as its decimal text, for
                // example 42L becomes "42".
                this.defaultValues.put("vendorID", String.valueOf((Long)deviceDetail.get("vendorId")));
            }
        }
        // The comparison is exact and case-sensitive, so "snmp" or a null protocol gives "false".
        this.defaultValues.put("isSNMP", String.valueOf("SNMP".equals(this.deviceTemplateConfig.getProtocol())));
        this.defaultValues.put("encoding", NmsUtil.getParameter("CHAR_ENCODING"));
    }

    @Override
    public Map<String, String> getDefaultValues() {
        // Returns the live map rather than a copy, so a caller's changes alter this processor's
        // defaults.
        return this.defaultValues;
    }

    @Override
    public List<String> getMoObjMandatePropsKey(final String moClassName) {
        final List<String> moObjMandatePropsKey = new ArrayList<String>();
        // Five keys are always required; any class name other than the plain ManagedObject class,
        // including null, adds three more for eight in all.
        Collections.addAll(moObjMandatePropsKey, new String[] { "name", "displayName", "type", "uClass", "tester" });
        if (!"com.adventnet.nms.topodb.ManagedObject".equals(moClassName)) {
            Collections.addAll(moObjMandatePropsKey, new String[] { "ipAddress", "dnsName", "vendorID" });
        }
        return moObjMandatePropsKey;
    }

    @Override
    public List<String> getMoObjDefaultPropsKey(final String moClassName, final List<String> topouserList) {
        final List<String> moObjDefaultPropsKey = new ArrayList<String>();
        Collections.addAll(moObjDefaultPropsKey, new String[] { "dependent", "debounceCount", "ramSize", "hardDiskSize", "upDependency", "category", "OS", "profile", "encoding", "portNumber", "vendorID", "exchangeVersion", "virtualType", "POLLUSINGIPADDRESS", "agentType", "macaddress", "serialNumber" });
        Collections.addAll(moObjDefaultPropsKey, new String[] { "name", "hostNetmask", "sysDescr", "sysName", "sysOID", "hcTraffic" });
        Collections.addAll(moObjDefaultPropsKey, new String[] { "InterfaceList", "parentNet", "dnsName" });
        Collections.addAll(moObjDefaultPropsKey, new String[] { "ipAddress", "domainName", "netmask", "baseMibs", "isSNMP", "isDHCP", "community", "writeCommunity", "version", "userName", "contextName", "snmpport", "isRouter", "isNode", "isNetwork", "isInterface", "snmpTimeout", "snmpRetries", "isIpv6" });
        Collections.addAll(moObjDefaultPropsKey, new String[] { "moID", "probeID", "siteID", "state", "pollInterval", "statusPollEnabled", "status", "statusChangeTime", "statusUpdateTime", "displayName", "failureCount", "failureThreshold", "type", "tester", "uClass", "classname", "webNMS", "groupNames", "managed", "stringstatus", "groupMembers", "parentKey", "childrenKeys", "ownerName", "isGroup", "isContainer" });
        // Caller-supplied keys are appended in order after the fixed list, and each is added only
        // if not already present, so overlaps and repeats appear once; a null or empty list leaves
        // the fixed list as it is.
        if (topouserList != null && !topouserList.isEmpty()) {
            for (final String topouser : topouserList) {
                if (!moObjDefaultPropsKey.contains(topouser)) {
                    moObjDefaultPropsKey.add(topouser);
                }
            }
        }
        return moObjDefaultPropsKey;
    }

    @Override
    public Properties populatePropsFromCache(final String agent, final List<String> keyFromCache, final List<String> keysInProp) {
        // The agent name is looked up in both caches, and the device cache wins when both hold it.
        final DeviceCache cache = DeviceCacheHandler.getInstance().getDevice(agent);
        final LogicalEntity logicalEntity = LogicalEntityCacheHandler.getInstance().getLogicalEntityByName(agent);
        final Properties rowProp = new Properties();
        // With neither entry found, an empty Properties is returned after logging.
        if (cache == null && logicalEntity == null) {
            ConfConstants.LOGERR.log(Level.SEVERE, "DefaultConfDCProcessor.populatePropsFromCache() :: Device not available in cache");
            return rowProp;
        }
        // keyFromCache and keysInProp are parallel lists: the value read for keyFromCache[i] is
        // stored under keysInProp[i], so keysInProp must be at least as long. For example,
        // ["ipAddress"] with ["host"] gives host=<cached ipAddress>.
        for (int i = 0; i < keyFromCache.size(); ++i) {
            final String cacheKey = keyFromCache.get(i);
            if (cache != null) {
                final String cacheValue = cache.getValueForProp(cacheKey);
                // The plain property value is tried first and the conf field value second; when
                // both are null the key is left out, since Properties does not accept null values.
                final String finalValue = (cacheValue != null) ? cacheValue : cache.getConfFieldValueForProp(cacheKey);
                if (finalValue != null) {
                    rowProp.put(keysInProp.get(i), finalValue);
                }
            }
            else if (logicalEntity != null) {
                final String confFieldValue = logicalEntity.getConfFieldValueForProp(cacheKey);
                if (confFieldValue != null) {
                    rowProp.put(keysInProp.get(i), confFieldValue);
                }
            }
        }
        return rowProp;
    }

    @Override
    public void preProcessData(final List<HashMap<String, String>> responseRows, final boolean isRediscovery) throws ConfException {
    }

    @Override
    public boolean processRowData(final HashMap<String, String> data, final boolean isRediscovery) throws ConfException {
        return true;
    }

    @Override
    public boolean processRowData(final HashMap<String, String> data, final boolean isRediscovery, final DataObject dobj) throws ConfException {
        return true;
    }

    @Override
    public void postProcessData(final List<HashMap<String, String>> responseRows, final Properties propagationProperties, final Properties credentialDetails, final boolean isRediscovery, final Map<String, Map<String, Set<String>>> updatedPrimaryData, final DataObject dobj) throws ConfException {
    }

    @Override
    public String generateMoName(final String deviceName) {
        // On server role 2, a dot and the probe key read as a long are appended, so "router1" with
        // probe key "0012" becomes "router1.12"; a non-numeric key throws NumberFormatException.
        String moName = DiscoveryUtil.getInstance().generateMOName(deviceName, new Properties());
        if (NmsUtil.getServerRole() == 2) {
            moName = moName + "." + Long.parseLong(NmsUtil.getProbeKey());
        }
        return moName;
    }

    @Override
    public void processMOData(final HashMap<String, String> data) {
    }

    @Override
    public void postProcessData(final List<HashMap<String, String>> responseRows, final Properties propagationProperties, final Properties credentialDetails, final boolean isRediscovery) throws ConfException {
    }

    @Override
    public final String getReportingServerForMO(final Long moId, final String deviceType, final String reportingDeviceType) {
        // A reporting server is looked up only for Conf V2 templates that name a reporting device
        // type; every other case returns null.
        if (reportingDeviceType != null && ConfTemplateProvider.getInstance().isConfV2Template(deviceType)) {
            ConfConstants.LOGOUT.log(Level.FINE, "DefaultConfDCProcessor.getReportingServerForMO() :: Getting reporting server for Conf V2 template deviceType: {0}, moId: {1}, reportingDeviceType: {2}", new Object[] { deviceType, moId, reportingDeviceType });
            return OpenFWUtil.getInstance().getReportingServerForConfMO(moId, reportingDeviceType);
        }
        return null;
    }

    @Override
    public void updateMOStateAndStatus(final ManagedObject mo, final String collectedValue) throws ConfException {
        // State and status are resolved and the previous values saved before the setters run, so
        // the change check below compares against what the object held before. Any failure,
        // including from the topology update, is rethrown as a ConfException naming the MO.
        try {
            final int state = this.resolveState(collectedValue);
            final int status = this.resolveStatus(state);
            final int previousState = mo.getState();
            final int previousStatus = mo.getStatus();
            mo.setState(state);
            mo.setStatus(status);
            final TopoAPI topoAPI = (TopoAPI)NmsUtil.getAPI("TopoAPI");
            topoAPI.updateObject(mo, true, false);
            ConfConstants.LOGOUT.log(Level.FINE, "DefaultConfDCProcessor.updateMOStateAndStatus() :: Updated MO={0}, state={1}, status={2}", new Object[] { mo.getName(), state, status });
            // An event is raised only when state or status actually changed, so repeated identical
            // values produce no repeated events.
            if (state != previousState || status != previousStatus) {
                ConfConstants.LOGOUT.log(Level.INFO, "DefaultConfDCProcessor.updateMOStateAndStatus() :: State/Status change detected for MO={0}. Previous State={1}, Previous Status={2}, New State={3}, New Status={4}", new Object[] { mo.getName(), previousState, previousStatus, state, status });
                final Event eventObj = this.generateEventForLogicalEntity(mo);
                // A null event, returned for status 7, means nothing is added to the event
                // manager.
                if (eventObj != null) {
                    EventMgr.emgr.addEvent(eventObj);
                    ConfConstants.LOGOUT.log(Level.INFO, "DefaultConfDCProcessor.updateMOStateAndStatus() :: Generated event for MO={0} with severity={1}", new Object[] { mo.getName(), eventObj.getSeverity() });
                }
            }
        }
        catch (final Exception e) {
            throw new ConfException("Exception while updating MO state and status for " + mo.getName(), e);
        }
    }

    @Override
    public Event generateEventForLogicalEntity(final ManagedObject mo) throws ConfException {
        // Status 7 gives no event. Status 5 picks the "is connected" text and any other status the
        // "has lost connectivity" text; the key is the MO type plus that phrase, resolved through
        // NmsUtil.GetString, with {0} filled by the display name.
        if (mo.getStatus() != 7) {
            String message = MessageFormat.format(NmsUtil.GetString(mo.getType() + " {0} has lost connectivity"), new Object[] { mo.getDisplayName() });
            // For type "vpn" and moID 301 the alarm code is "VPN_301" and the entity below is
            // "vpn_Availability_301", so both stay the same across the connected and lost events
            // for one MO.
            final String alarmCode = mo.getType().toUpperCase() + "_" + mo.getMoID();
            if (mo.getStatus() == 5) {
                message = MessageFormat.format(NmsUtil.GetString(mo.getType() + " {0} is connected"), new Object[] { mo.getDisplayName() });
            }
            final Event evt = new Event();
            evt.setSource(mo.getName());
            evt.setDisplayName(mo.getDisplayName());
            evt.setCategory(mo.getType() + " Availability");
            // Severity is the MO's status number itself.
            evt.setSeverity(mo.getStatus());
            evt.setEntity(mo.getType() + "_Availability_" + mo.getMoID());
            evt.setText(message);
            evt.setAlarmCode(alarmCode);
            evt.setEventType("Logical Entity Availability");
            return evt;
        }
        return null;
    }

    protected int resolveState(final String collectedValue) {
        // Null or empty gives 2. A whitespace-only value is not empty here; it trims to "", fails
        // to parse, and falls to the default case, also giving 2.
        if (collectedValue == null || collectedValue.isEmpty()) {
            return 2;
        }
        try {
            // Numeric text is returned as parsed after trimming, with no range check, so " 7 "
            // gives 7.
            return Integer.parseInt(collectedValue.trim());
        }
        catch (final NumberFormatException e) {
            // Words are matched after trimming and lower-casing, so "UP" gives 1 and "Offline"
            // gives 2; any unrecognised word also gives 2.
            switch (collectedValue.trim().toLowerCase()) {
                case "active":
                case "up":
                case "online":
                case "available":
                case "connected":
                case "true":
                case "yes": {
                    return 1;
                }
                case "inactive":
                case "down":
                case "offline":
                case "unavailable":
                case "disconnected":
                case "false":
                case "no": {
                    return 2;
                }
                default: {
                    return 2;
                }
            }
        }
    }

    protected int resolveStatus(final int state) {
        // State 1 maps to status 5 and every other state to 1, so "up" leads to a connected event
        // and "down" to a lost-connectivity event.
        return (state == 1) ? 5 : 1;
    }

    @Override
    public HashMap<String, String> getDataForPD(final ConfDeviceDO confDO) {
        // The map holds currentDevice and reportServer only when each is found. Any exception,
        // such as from the template lookup, is logged and the map built so far is returned.
        final HashMap<String, String> data = new HashMap<String, String>();
        try {
            String agentName = null;
            final DeviceCache deviceCache = DeviceCacheHandler.getInstance().getDevice(confDO.getMoid());
            // Both caches are queried by MO id, and a device cache name takes precedence over a
            // logical entity name.
            final LogicalEntity logicalEntity = LogicalEntityCacheHandler.getInstance().getLogicalEntityByMOID(confDO.getMoid());
            if (deviceCache != null) {
                agentName = deviceCache.getName();
            }
            else if (logicalEntity != null) {
                agentName = logicalEntity.getName();
            }
            if (agentName != null) {
                data.put("currentDevice", agentName);
            }
            // The template is fetched for the device type of the given object, not taken from this
            // processor's own template field.
            final DeviceTemplateConfig deviceTemplateConfig = ConfTemplateProvider.getInstance().getTemplateXML(confDO.getDeviceType());
            final String reportServer = getReportingServerForMO(confDO.getMoid(), confDO.getDeviceType(), deviceTemplateConfig.getReportingDeviceType());
            if (reportServer != null) {
                data.put("reportServer", reportServer);
            }
        }
        catch (final Exception e) {
            ConfConstants.LOGERR.log(Level.SEVERE, "Exception occurred while getting data for PD for device: " + confDO.getMoid(), e);
        }
        return data;
    }
}

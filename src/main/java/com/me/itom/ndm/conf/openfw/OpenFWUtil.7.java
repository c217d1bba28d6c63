package com.me.itom.ndm.conf.openfw;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.nms.poll.PollMgr;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.cache.DeviceCacheHandler;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;

public class OpenFWUtil {

	/**
	 * Maps each agent to the script IDs whose hidden poll is known to exist there.
	 */
	private Map<String, List<Long>> hiddenPDCreatedForAgentCache = new HashMap<>();
	/**
	 * Maps each hidden poll key to its polling period.
	 */
	private Map<String, Integer> hiddenPDIntervalCache = new HashMap<>();
	
	/*
	 * This method creates hidden polled data for a given scriptId on a given agent if it does not already exist.
	 * 
	 * This method checks for available polled data using the key
	 * Name + "\t" + Agent + "\t" + Name, where
	 * 
	 * 	Name  = "HIDDEN_MONITOR_SCRIPT_PD_" + scriptId
		Agent = @see pd.getAgent()
	 */
	public void createHiddenPolledDataIfRequired(PolledData pd, long scriptId) {
		
		if(scriptId == -1) {
			// scriptId is not there, so nothing to do
			return;
		}
		

		// Once an agent/script pair is cached, this instance never asks the poll API again, so a
		// hidden poll removed elsewhere is not recreated until the cache is rebuilt.
		if(hiddenPDCreatedForAgentCache.containsKey(pd.getAgent()) && hiddenPDCreatedForAgentCache.get(pd.getAgent()).contains(scriptId)){
			//Hidden polled data is already created for this script on this agent. So no need to check/create again.
			OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.createHiddenPolledDataIfRequired() :: Hidden polled data already available. Found in cache.");
			return;
		}

		String hiddenPolicyName = "HIDDEN_MONITOR_SCRIPT_PD_" + scriptId;
		PolledData hiddenPD = null;
		// Example: scriptId 42 on agent "host1" gives
		// "HIDDEN_MONITOR_SCRIPT_PD_42\thost1\tHIDDEN_MONITOR_SCRIPT_PD_42".
		String targetKey = hiddenPolicyName + "\t" + pd.getAgent() + "\t" + hiddenPolicyName;

		try {
			// Any exception here is treated as "not found", and creation goes ahead.
			hiddenPD = getPollAPI().checkOutIfAvailable(targetKey);
			OpenFWConstants.LOGOUT.log(Level.FINE, "OpenFWUtil.createHiddenPolledDataIfRequired() :: Hidden polled data already exists for scriptId: {0} on agent: {1}. So not creating again.", new Object[]{scriptId, pd.getAgent()});
		}
		catch(Exception e) {
			// Log error and proceed to create hidden polled data
			OpenFWConstants.LOGERR.log(Level.FINE, "OpenFWUtil.createHiddenPolledDataIfRequired() :: Error while checking out hidden polled data for scriptId: " + scriptId + " on agent: " + pd.getAgent(), e);
			OpenFWConstants.LOGOUT.log(Level.FINE, "OpenFWUtil.createHiddenPolledDataIfRequired() :: Hidden polled data does not exist for scriptId: {0} on agent: {1}. So creating new hidden polled data.", new Object[]{scriptId, pd.getAgent()});
		}

														// Check if hidden polled data was checked out from the poll API
		if(hiddenPD != null) {							// If it is available, then we have already checked out the PD, so unlock and update cache
			// The found poll has been checked out, so it is released before the method returns.
			unlockPD(hiddenPD);
			hiddenPDCreatedForAgentCache.computeIfAbsent(pd.getAgent(), k -> new ArrayList<>()).add(scriptId);
			// The interval is taken from the existing hidden poll, not from the period of the poll
			// passed in.
			hiddenPDIntervalCache.put(targetKey, hiddenPD.getPeriod());
			return;
		}
		else {
			try {
				hiddenPD = new PolledData();
				hiddenPD.setPolicyName(hiddenPolicyName);
				hiddenPD.setName(hiddenPolicyName);
				hiddenPD.setAgent(pd.getAgent());
				hiddenPD.setDnsName(pd.getDnsName());
				// The OID is set to the same value as the name so a poll created here matches the
				// key looked up above on later calls.
				hiddenPD.setOid(hiddenPolicyName);
				hiddenPD.setPeriod(pd.getPeriod());
				hiddenPD.setProtocol("SCRIPT_POLL");
				hiddenPD.setGroupName("ScriptPollV1");
				hiddenPD.setActive(true);
				hiddenPD.setOwnerName(pd.getOwnerName());
				hiddenPD.setId(PollMgr.getNextPollId());
				hiddenPD.setParentObj(pd.getParentObj());
				hiddenPD.setReportingServer(pd.getReportingServer());

				// The poll must be added first; the script entry below uses the ID it was given.
				getPollAPI().addPoll(hiddenPD);
				addScriptPollEntry(hiddenPD.getId(), scriptId);
				// The caches are updated only after both the poll and the script entry are stored,
				// so a failure leaves nothing cached and the next call tries again.
				hiddenPDCreatedForAgentCache.computeIfAbsent(pd.getAgent(), k -> new ArrayList<>()).add(scriptId);
				hiddenPDIntervalCache.put(targetKey, hiddenPD.getPeriod());
				OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.createHiddenPolledDataIfRequired() :: Created hidden polled data: {0} for scriptId: {1} on agent: {2}", new Object[]{hiddenPD, scriptId, pd.getAgent()});
			}
			catch (Exception ex) {
				OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.createHiddenPolledDataIfRequired() :: Error while creating hidden polled data for scriptId: " + scriptId + " on agent: " + pd.getAgent(), ex);
			}
			finally {
				// Runs whether creation succeeded or failed, so the poll object built here is
				// always passed to unlock.
				unlockPD(hiddenPD);
			}
		}
	}
	
	private void unlockPD(PolledData pd) {
		// Lets callers pass a poll that was never found or created.
		if(pd == null) {
			return;
		}
		try {
			getPollAPI().unlock(pd);
		} catch (Exception e) {
			OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.unlockPD() :: Error while unlocking polled data: " + pd, e);
		}
	}

	// DDA Constants

	private int getDDAInitialColumns() {
		return getOpenFWConfig().getInteger("dda.initial.columns", 50);
	}

	public int getDDAMaximumColumns() {
		return getOpenFWConfig().getInteger("dda.maximum.columns", 100);
	}

	/**
	 * stepCount is a zero-based index into the list, so with the defaults step 0 gives 25, step 2
	 * gives 10, and step 3 throws. Every entry must be a numeric string.
	 */
	public int getDDAExpansionSteps(int stepCount) {
		return Integer.parseInt((String) getOpenFWConfig().getList("dda.expansion.steps", new ArrayList<>(Arrays.asList("25", "15", "10"))).get(stepCount));
	}

	public int getRediscoveryActionIfChildNotAvailable() {
		// No default is given, unlike the DDA settings.
		return getOpenFWConfig().getInteger("device.rediscovery.childNotAvailableAction");
	}
	
	public int getMinIntervalForScriptMonitorGraph() {
		// No default is given here either.
		return getOpenFWConfig().getInteger("devicetype.monitor.script.minPollInterval");
	}
	
	public int getMaxDeviceTemplateInHierarchy() {
		return getOpenFWConfig().getInteger("devicetype.hierarchy.maximum.allowed", 10);
	}
	
	public boolean isAgentMigrationDisabledForOpenFWDevices() {
		// Migration stays disabled unless the setting says otherwise.
		return getOpenFWConfig().getBoolean("agent.migration.disable.for.openfw.devices", true);
	}

	/**
	 * Any failure while reading the credential, including missing details, gives false.
	 */
	public boolean isAllowedCredentialTypeForOpenFW(String credentialName) {
		try {
			Properties credDetails = APIDBUtil.getInstance().getCredentialDetails(credentialName);
			String credType = credDetails.getProperty("type");
			return OpenFWConstants.ALLOWED_CREDENTIAL_TYPES.contains(credType);
		} catch (Exception e) {
			OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.isAllowedCredentialTypeForOpenFW() :: Error while fetching credential details for credential: " + credentialName, e);
		}
		return false;
	}

	/**
	 * Returns null when the type is not allowed, has no case below, or the lookup fails. Otherwise
	 * the map holds exactly "credtype" and "error".
	 */
	public Map<String, String> getTestCredentialResponseKeys(String credName) {
		Map<String, String> responseKeyMap = new HashMap<>();
		try {
			Properties credDetails = APIDBUtil.getInstance().getCredentialDetails(credName);
			String credType = credDetails.getProperty("type");
			if(!OpenFWConstants.ALLOWED_CREDENTIAL_TYPES.contains(credType)) {
				return null;
			}
			switch (credType) {
				case "Windows":
					responseKeyMap.put("credtype", "wmi");
					responseKeyMap.put("error", "reason");
					break;
				case "Linux":
					responseKeyMap.put("credtype", "cli");
					responseKeyMap.put("error", "reason");
					break;
				case "REST API":
					responseKeyMap.put("credtype", "rest");
					responseKeyMap.put("error", "reason");
					break;
				case "SNMP v1/v2":
				case "SNMP v3":
					responseKeyMap.put("credtype", "snmp");
					responseKeyMap.put("error", "snmperr");
					break;
				// Reached for an allowed type that has no mapping here.
				default:
					return null;
			}
			return responseKeyMap;
		} catch (Exception e) {
			OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.getTestCredentialResponseKeys() :: Error while fetching credential type display name for credential: " + credName, e);
		}
		return null;
	}
	
	public void reloadConfSettings(DataObject dObj) {
		try {
			if(dObj == null || dObj.isEmpty()) {
				OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.reloadConfSettings() :: DataObject is null or empty. Skipping reload of OpenFW enabled status.");
				return;
			}
			OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.reloadConfSettings() :: Reloading OpenFW enabled status from DataObject.");
			Iterator<Row> rows = dObj.getRows("SystemSettings");
			while(rows.hasNext()) {
				Row row = rows.next();
				String propName = (String) row.get("PROPNAME");
				String propValue = (String) row.get("PROPVAL");
				// This only ever turns the setting on; a row with any other value leaves the
				// cached setting as it is.
				if("enableScriptDiscovery".equals(propName) && "true".equalsIgnoreCase(propValue)) {
					OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.reloadConfSettings() :: Going to update ConfFWSettings status cache");
					OpManagerServerUtil.systemSettingsProps.put("enableScriptDiscovery", "true");
				}
			}
		} catch (Exception e) {
			OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.reloadConfSettings() :: Error while checking OpenFW enabled status in DataObject.", e);
		}
	}
	
	/**
	 * Union of the device types across all lookup keys, so a type listed under several keys
	 * appears once.
	 */
	public Set<String> getAllowedDefaultChildDeviceTypes() {
		Map<String, Set<String>> defaultChildDeviceConfig = getOpenFWConfig().getDefaultChildDeviceConfig();
		Set<String> allowedDefaultChildDeviceTypes = new HashSet<>();
		for(Set<String> deviceTypes : defaultChildDeviceConfig.values()) {
			allowedDefaultChildDeviceTypes.addAll(deviceTypes);
		}
		return allowedDefaultChildDeviceTypes;
	}
	
	public Set<String> getDefaultChildDeviceLookupKeys() {
		Map<String, Set<String>> defaultChildDeviceConfig = getOpenFWConfig().getDefaultChildDeviceConfig();
		return new HashSet<>(defaultChildDeviceConfig.keySet());
	}

	public Set<String> getDefaultChildDeviceTypesForLookupKey(String lookupKey) {
		Map<String, Set<String>> defaultChildDeviceConfig = getOpenFWConfig().getDefaultChildDeviceConfig();
		// An unknown lookup key gives an empty set, never null.
		return defaultChildDeviceConfig.getOrDefault(lookupKey, Collections.emptySet());
	}

	/**
	 * Walks ParentChildMapper depth first, so a matching grandchild comes before its matching
	 * parent. Example: P has child C and C has child G, both types allowed, which gives [G, C].
	 */
	public List<Long> getDefaultChildDeviceList(long deviceMOID, String  lookupKey) {

		List<Long> childMapping = new ArrayList<>();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("ParentChildMapper"));
			query.addSelectColumn(Column.getColumn("ParentChildMapper", "*"));
			query.setCriteria(new Criteria(Column.getColumn("ParentChildMapper", "PARENT_ID"), deviceMOID, QueryConstants.EQUAL));

			DataObject dataObject = DataAccess.get(query);
			if (dataObject == null || dataObject.isEmpty()) {
				return childMapping;
			}

			Iterator<Row> childRows = dataObject.getRows("ParentChildMapper");
			while (childRows.hasNext()) {
				Row row = childRows.next();
				Long childMOID = (Long) row.get("CHILD_ID");
				childMapping.addAll(getDefaultChildDeviceList(childMOID, lookupKey));
				DeviceCache childDeviceCache = DeviceCacheHandler.getInstance().getDevice(childMOID);
				// A child missing from the device cache is left out, but its descendants have
				// already been searched.
				if (childDeviceCache != null && getDefaultChildDeviceTypesForLookupKey(lookupKey).contains(childDeviceCache.getDeviceType())) {
					childMapping.add(childMOID);
				}
			}

		} catch (Exception e) {
			// An error in a nested call is caught inside that call, so the caller still gets the
			// entries gathered up to that point.
			OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.getDefaultChildDeviceList() :: Error while fetching defaultChild device count for device MOID: " + deviceMOID + " and lookup key: " + lookupKey, e);
		}
		return childMapping;
	}

	public boolean isAllowedDefaultChildDeviceType(String deviceType) {
		Map<String, Set<String>> defaultChildDeviceConfig = getOpenFWConfig().getDefaultChildDeviceConfig();
		for(Set<String> deviceTypes : defaultChildDeviceConfig.values()) {
			if(deviceTypes.contains(deviceType)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Does nothing outside probe editions. On probes it blanks the script content and disables
	 * each ScriptGraphDetails row in the given DataObject only; nothing is written to the database
	 * here.
	 */
	private void modifyScriptDObj(DataObject dObj) throws DataAccessException {
		if (!NmsUtil.isOPMProbe_OR_OPMPlusProbe && !NmsUtil.isMSPProbe) {

			OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.modifyScriptDObj() :: Not a probe edition. Skipping modification of ScriptGraphDetails in DataObject.");
			return;
		}
		OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.modifyScriptDObj() :: Modifying ScriptGraphDetails in DataObject to clear command line, script body, execution directory and disable scripts.");
		Iterator itr = dObj.getRows("ScriptGraphDetails");
		while (itr.hasNext()) {
			Row row = (Row) itr.next();
			row.set("COMMAND_LINE", "");
			row.set("SCRIPT_BODY", "");
			row.set("EXECUTION_DIRECTORY", "");
			row.set("CHECKSUM", "");
			row.set("IS_ENABLED", false);
			dObj.updateRow(row);
		}
	}
	
	/**
	 * Returns true when no disabled script is linked to any of the given packages. A query error
	 * gives false.
	 */
	private boolean isDTScriptsEnabled(Set<Long> allID) {

		if (skipScriptEnabledCheckEditions()) {
			return true;
		}
		boolean isDTScriptsEnabled = false;
		try {
            SelectQuery sq = new SelectQueryImpl(new Table("ConfDevicePackage"));
			sq.addSelectColumn(new Column("ConfDevicePackage", "*"));
			sq.addSelectColumn(new Column("ScriptGraphDetails", "*"));
			sq.addJoin(new Join("ConfDevicePackage","ScriptGraphDetails",new String[]{"SCRIPT_ID"}, new String[]{"SCRIPT_ID"},Join.INNER_JOIN));

			Criteria crit1 =  new Criteria(Column.getColumn("ConfDevicePackage","DEVICETYPEID"), allID.toArray(),QueryConstants.IN);
			Criteria crit2 = new Criteria(Column.getColumn("ScriptGraphDetails","IS_ENABLED"),false,QueryConstants.EQUAL);
			// Packages whose SCRIPT_ID is -1 have no script and are not counted as disabled.
			Criteria crit3 = new Criteria(Column.getColumn("ConfDevicePackage","SCRIPT_ID"),-1,QueryConstants.NOT_EQUAL);
			sq.setCriteria(crit1.and(crit2).and(crit3));

			DataObject dObj = DataAccess.get(sq);
			if (dObj.isEmpty()) {
				isDTScriptsEnabled = true;
			}
		} catch (DataAccessException e) {
			OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.isDTScriptsEnabled() :: Error while checking if all scripts are enabled for device packages: " + allID, e);
			isDTScriptsEnabled = false;
		}
		OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.isDTScriptsEnabled() :: isDTScriptsEnabled :: {0} for device packages: {1}", new Object[]{isDTScriptsEnabled, allID});
		return isDTScriptsEnabled;
	}
	
	/**
	 * Same check as isDTScriptsEnabled, but it reaches scripts through the package's graphs and
	 * ScriptGraphMap.
	 */
	private boolean isDTMonitorScriptsEnabled(Set<Long> allID) {

		if (skipScriptEnabledCheckEditions()) {
        	return true;
		}
        boolean isDTMonitorScriptsEnabled = false;
        try {

			SelectQuery sq = new SelectQueryImpl(new Table("DevicePackageToGraph"));

			sq.addSelectColumn(new Column("DevicePackageToGraph", "*"));
			sq.addSelectColumn(new Column("ScriptGraphMap", "*"));
			sq.addSelectColumn(new Column("ScriptGraphDetails", "*"));

			sq.addJoin(new Join("DevicePackageToGraph","ScriptGraphMap",new String[]{"GRAPHID"}, new String[]{"GRAPHID"},Join.INNER_JOIN));
			sq.addJoin(new Join("ScriptGraphMap","ScriptGraphDetails",new String[]{"SCRIPT_ID"}, new String[]{"SCRIPT_ID"},Join.INNER_JOIN));

			Criteria crit1 =  new Criteria(Column.getColumn("DevicePackageToGraph","DEVICETYPEID"), allID.toArray(),QueryConstants.IN);
			Criteria crit2 = new Criteria(Column.getColumn("ScriptGraphDetails","IS_ENABLED"),false,QueryConstants.EQUAL);
			sq.setCriteria(crit1.and(crit2));

			DataObject dObj = DataAccess.get(sq);
			if (dObj.isEmpty()) {
				isDTMonitorScriptsEnabled = true;
			}
		} catch (DataAccessException e) {
			OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.isDTMonitorScriptsEnabled() :: Error while checking if all scripts are enabled for device packages: " + allID, e);
			isDTMonitorScriptsEnabled = false;
		}
		OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.isDTMonitorScriptsEnabled() :: isDTMonitorScriptsEnabled :: {0} for device packages: {1}", new Object[]{isDTMonitorScriptsEnabled, allID});
		return isDTMonitorScriptsEnabled;
	}
	
	public int isAllDTScriptsEnabled(String deviceType) {
		return isAllDTScriptsEnabled(deviceType, false);
	}
	
	public int isAllDTScriptsEnabled(String deviceType, boolean currentDTOnly) {

		OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.isAllDTScriptsEnabled() :: Checking if all scripts are enabled for device type: {0}, currentDTOnly: {1}", new Object[]{deviceType,currentDTOnly});
		return isAllDTScriptsEnabled(getScriptDevicePackageID(deviceType).longValue(),currentDTOnly);
	}
	
	public int isAllDTScriptsEnabled(long deviceTypeID) {
		return isAllDTScriptsEnabled(deviceTypeID, false);
	}
	
	// Returns 1 if all scripts are enabled, 2 if device package scripts are disabled, 3 if monitor scripts are disabled
	public int isAllDTScriptsEnabled(long deviceTypeID, boolean currentDTOnly) {

		if (skipScriptEnabledCheckEditions()) {
			return 1;
		}

		OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.isAllDTScriptsEnabled() :: Checking if all scripts are enabled for device type ID: {0}, currentDTOnly: {1}", new Object[]{deviceTypeID, currentDTOnly});
		Set<Long> allID = new HashSet<Long>();
		// With currentDTOnly set, only deviceTypeID itself is checked, not its child packages.
		if (!currentDTOnly) {
			// The returned set has deviceTypeID added to it next, so it must accept additions.
			allID = getAllChildDevicePackageIds(deviceTypeID);
		}
		allID.add(deviceTypeID);
		OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.isAllDTScriptsEnabled() :: allID :: {0}", allID);
		boolean isDTScriptsEnabled = isDTScriptsEnabled(allID);
		OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.isAllDTScriptsEnabled() :: isDTScriptsEnabled :: {0}", isDTScriptsEnabled);
		if (!isDTScriptsEnabled) {
			OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.isAllDTScriptsEnabled() :: Scripts are not enabled for all device packages under device type: {0}", deviceTypeID);
			return 2;
		}
		boolean isDTMonitorScriptsEnabled = isDTMonitorScriptsEnabled(allID);
		OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.isAllDTScriptsEnabled() :: isDTMonitorScriptsEnabled :: {0}", isDTMonitorScriptsEnabled);
		if (!isDTMonitorScriptsEnabled) {
			OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.isAllDTScriptsEnabled() :: Scripts are not enabled for all monitors under device type: {0}", deviceTypeID);
			return 3;
		}
		OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.isAllDTScriptsEnabled() :: All scripts are enabled for device type: {0}", deviceTypeID);
		return 1;
	}
	
	/**
	 * True when none of the scripts mapped to these graph IDs is disabled. A query error gives
	 * false.
	 */
	public boolean isMonitorScriptEnabled(long[] graphID) {

		if (skipScriptEnabledCheckEditions()) {
			return true;
		}

		boolean isMonitorScriptEnabled = false;
		try {
			
			SelectQuery sq = new SelectQueryImpl(new Table("ScriptGraphMap"));
			sq.addSelectColumn(new Column("ScriptGraphMap", "*"));
			sq.addSelectColumn(new Column("ScriptGraphDetails", "*"));

			sq.addJoin(new Join("ScriptGraphMap","ScriptGraphDetails",new String[]{"SCRIPT_ID"}, new String[]{"SCRIPT_ID"},Join.INNER_JOIN));
			
			Criteria crit1 =  new Criteria(Column.getColumn("ScriptGraphMap","GRAPHID"), graphID,QueryConstants.IN);
			Criteria crit2 = new Criteria(Column.getColumn("ScriptGraphDetails","IS_ENABLED"),false,QueryConstants.EQUAL);
			sq.setCriteria(crit1.and(crit2));
			
			DataObject dObj = DataAccess.get(sq);
			if (dObj.isEmpty()) {
				isMonitorScriptEnabled = true;
			}
		} catch (DataAccessException e) {
			OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.isMonitorScriptEnabled() :: Error while checking if all scripts are enabled for graph IDs: " + Arrays.toString(graphID), e);
			isMonitorScriptEnabled = false;
		}
		OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.isMonitorScriptEnabled() :: isMonitorScriptEnabled :: {0} for graphIDs: {1}", new Object[]{isMonitorScriptEnabled, Arrays.toString(graphID)});
		return isMonitorScriptEnabled;
	}
	
}

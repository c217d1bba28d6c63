package com.me.itom.ndm.conf.openfw;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.iam.xss.XSSUtil;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.util.GraphInfoDBUtil;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.itom.ndm.conf.openfw.script.ScriptDetails;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;

public class OpenFWUtil
{
	/**
	 * Keyed by agent name; entries are removed in deleteHiddenPDForAgent.
	 */
	private Map<String, List<Long>> hiddenPDCreatedForAgentCache = new HashMap<String, List<Long>>();
	/**
	 * Keyed by the tab-joined poll key built in deleteHiddenPDForAgent.
	 */
	private Map<String, Integer> hiddenPDIntervalCache = new HashMap<String, Integer>();

	/**
	 * Failures are only logged. A scriptId with no row updates nothing.
	 */
	public void updateScriptGraphChecksum(long scriptId, String checksum){
		try {
			Criteria crit1		= new Criteria(new Column("ScriptGraphDetails", "SCRIPT_ID"), scriptId, 0);
			UpdateQuery uq		= new UpdateQueryImpl("ScriptGraphDetails");
			uq.setCriteria(crit1);
			uq.setUpdateColumn("CHECKSUM", checksum);
			DataAccess.update(uq);
			OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.updateScriptGraphChecksum() :: Checksum updated successfully for scriptId: {0}", scriptId);
		}
		catch (Exception e) {
			OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.updateScriptGraphChecksum() :: Error while trying to update checksum for scriptId: {0}", scriptId);
			OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.updateScriptGraphChecksum() :: Error trace: ", e);
		}
	}
	/**
	 * This method updates the polling interval for the given scriptID in the graphs that are mapped to that script,
	 * and the script's polling interval (in minutes) in the script table
	 * @param scriptID
	 * @param newPollingInterval (in seconds)
	 */
	public void updateScriptPollingIntervalInGraphs(long scriptID, int newPollingInterval) {
		updateScriptPollingIntervalInGraphs(scriptID, newPollingInterval, true);
	}
	public void updateScriptPollingIntervalInGraphs(UpdateQuery uq) {
		// Expects the criteria to be a pair whose right side holds the script type as an Integer
		// and whose left side holds the script ID; any other shape throws here.
		int scriptType = (Integer) uq.getCriteria().getRightCriteria().getValue();
		OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.updateScriptPollingIntervalInGraphs() :: scriptType : {0}", scriptType);
		if(scriptType != 2){
			OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.updateScriptPollingIntervalInGraphs() :: Script type is not MONITOR, skipping graph update.");
			return;
		}
		Column col = new Column("ScriptGraphDetails", "POLLING_INTERVAL");
		boolean isPollingIntervalUpdated = uq.getUpdateColumns().containsKey(col);
		OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.updateScriptPollingIntervalInGraphs() :: isPollingIntervalUpdated : {0}", isPollingIntervalUpdated);
		if(!isPollingIntervalUpdated){
			OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.updateScriptPollingIntervalInGraphs() :: Polling interval not updated in the UpdateQuery, skipping graph update.");
			return;
		}
		OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.updateScriptPollingIntervalInGraphs() :: Updating polling interval in graphs for scriptID: {0} to new interval: {1} seconds", new Object[]{uq.getCriteria().getLeftCriteria().getValue(), ((Integer) uq.getUpdateColumns().get(col)) * 60});
		// The query's POLLING_INTERVAL is in minutes and is converted to seconds, e.g. 5 becomes
		// 300. Passes false because the caller's own query already writes the script table.
		updateScriptPollingIntervalInGraphs(Long.parseLong(uq.getCriteria().getLeftCriteria().getValue().toString()), ((Integer) uq.getUpdateColumns().get(col)) * 60, false);
	}
	/**
	 * Errors are logged and never thrown, so callers cannot tell whether the update succeeded.
	 */
	private void updateScriptPollingIntervalInGraphs(long scriptID, int newPollingInterval, boolean updateScriptTable) {
		List<Long> graphIDs = getGraphIdsMappedToScript(scriptID);
		OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.updateScriptPollingIntervalInGraphs() :: Graph IDs mapped to scriptID {0} : {1}", new Object[]{scriptID, graphIDs});
		try {
			if(!graphIDs.isEmpty()){ // if no graphs are mapped to the given scriptID, skip graph polling interval update
				OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.updateScriptPollingIntervalInGraphs() :: Updating polling interval to {0} seconds in graphs for scriptID: {1}", new Object[]{newPollingInterval, scriptID});
				GraphInfoDBUtil.getInstance().updateScriptPollingIntervalForGraph(graphIDs, newPollingInterval);
			}
			else{
				OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.updateScriptPollingIntervalInGraphs() :: No graphs mapped to scriptID: {0}, skipping graph polling interval update.", scriptID);
			}
			// Runs after the graph update in the same try, so if the graph update throws, the
			// script table keeps its old interval.
			if(updateScriptTable){
				Criteria crit1		= new Criteria(new Column("ScriptGraphDetails", "SCRIPT_ID"), scriptID, 0);
				UpdateQuery uq		= new UpdateQueryImpl("ScriptGraphDetails");
				uq.setCriteria(crit1);
				// The script table stores minutes, so seconds are divided by 60 with integer
				// truncation: 300 gives 5, and 90 gives 1.
				uq.setUpdateColumn("POLLING_INTERVAL", newPollingInterval/60);
				DataAccess.update(uq);
			}
		}
		catch (Exception e) {
			OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.updateScriptPollingIntervalInGraphs() :: Error while trying to update polling interval in graphs for scriptID: {0}, newPollingInterval: {1}", new Object[]{scriptID, newPollingInterval});
			OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.updateScriptPollingIntervalInGraphs() :: Error trace: ", e);
		}
	}
	
	public String getScriptInvalidParam(HttpServletRequest request){
		// commandLine is checked first, so only the first flagged parameter name is returned. Null
		// means neither was flagged.
		if(XSSUtil.detectXSS(request.getParameter("commandLine"))){
			return "commandLine";
		}
		else if(XSSUtil.detectXSS(request.getParameter("scriptBody"))){
			return "scriptBody";
		}
		return null;
	}
	
	/**
	 * Returns an empty list when nothing matches. Rows are ordered by SCRIPT_ID ascending, and
	 * pollingInterval is filled only for type 2.
	 */
	public List getScriptGraphList(int scriptType) throws Exception {
		List<Properties> scriptList = new LinkedList<Properties>();
		SelectQuery sq = new SelectQueryImpl(new Table("ScriptGraphDetails"));
		sq.addSelectColumn(new Column("ScriptGraphDetails","*"));
		sq.setCriteria(new Criteria(Column.getColumn("ScriptGraphDetails","SCRIPT_TYPE"), scriptType, 0));
		sq.addSortColumn(new SortColumn("ScriptGraphDetails", "SCRIPT_ID", true));

		DataObject dObj = DataAccess.get(sq);

		if (!dObj.isEmpty()) {
			Iterator itr = dObj.getRows("ScriptGraphDetails");
			while (itr.hasNext()) {
				Row row = (Row) itr.next();
				Properties scriptProps = new Properties();
				scriptProps.setProperty("scriptID",(row.get("SCRIPT_ID").toString()));
				scriptProps.setProperty("scriptName",(row.get("SCRIPT_NAME").toString()));
				// A null DESCRIPTION is reported as an empty string rather than omitted.
				String description = "";
				if(row.get("DESCRIPTION") != null)
				{
					description = row.get("DESCRIPTION").toString();
				}
				scriptProps.setProperty("description",description);
				if(scriptType == 2)
				{
					scriptProps.setProperty("pollingInterval",(row.get("POLLING_INTERVAL").toString()));
				}
				scriptProps.setProperty("isEnabled",(row.get("IS_ENABLED").toString()));
				scriptList.add(scriptProps);
			}
		}

		return scriptList;
	}
	
	public Map getScriptDetails(long scriptID) {
		Map scriptDetailsMap = new HashMap();
		ScriptDetails scriptDetails = new ScriptDetails(scriptID);
		scriptDetailsMap.put("scriptID", scriptDetails.getScriptID());
		scriptDetailsMap.put("scriptName", scriptDetails.getScriptName());
		scriptDetailsMap.put("description",scriptDetails.getDescription());
		scriptDetailsMap.put("pollingInterval",scriptDetails.getPollingInterval());
		scriptDetailsMap.put("commandLine", scriptDetails.getCommandLine());
		scriptDetailsMap.put("scriptBody", scriptDetails.getScriptBody());
		scriptDetailsMap.put("executionDirectory",scriptDetails.getExecutionDirectory());
		scriptDetailsMap.put("delimiter",scriptDetails.getDelimiter());
		scriptDetailsMap.put("timeout",scriptDetails.getTimeout());
		scriptDetailsMap.put("scriptType",scriptDetails.getScriptType());

		return scriptDetailsMap;
	}
	
	public int deleteScript(long scriptID) 
	{
		int rowsDeleted = 0;
		try {
			DeleteQuery dq		= new DeleteQueryImpl("ScriptGraphDetails");
			Criteria crit		= new Criteria(new Column("ScriptGraphDetails", "SCRIPT_ID"), scriptID, 0);
			dq.setCriteria(crit);
			rowsDeleted = DataAccess.delete(dq);
			// Only central deployments forward the delete. It reuses the same criteria and is
			// skipped when the local delete throws.
			if(NmsUtil.isOPMCentral_OR_OPMPlusCentral || NmsUtil.isMSPCentral) {
				OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.deleteScript() :: Sending script delete data to ITOMEEDataTransfer for scriptID {0} from Central to Probes", scriptID);
				ITOMEEDataTransfer.getInstance().sendData("delete", crit, 618, null, 1);
			}
		}
		catch (Exception e) {
			OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.deleteScript() :: Error while trying to delete script with ID: {0}", scriptID);
			OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.deleteScript() :: Error trace: ", e);
		}	
		// Returns 0 when the local delete fails. If the local delete succeeded but forwarding
		// fails, the local count is still returned.
		return rowsDeleted;
	}
	/**
	 * Only builds the row; the caller is responsible for adding it to a DataObject and persisting
	 * it.
	 */
	public Row setGraphVsScriptRow(long graphID, long scriptID)
	{
		Row row =  new Row("ScriptGraphMap");
		row.set("GRAPHID", graphID);
		row.set("SCRIPT_ID", scriptID);
		return row;
	}
	
	/**
	 * A failed insert, such as a repeated pair, is logged and not thrown.
	 */
	public void addScriptPollEntry(long pollId, long scriptID){
		try {
			DataObject dObj = new WritableDataObject();
			Row row = new Row("ScriptPollMap");
			row.set("POLLID", pollId);
			row.set("SCRIPT_ID", scriptID);
			dObj.addRow(row);
			DataAccess.add(dObj);
		} catch (Exception e) {
			OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.addScriptPollEntry() :: Error while adding script poll entry for pollId: {0}, scriptID: {1}", new Object[]{pollId, scriptID});
			OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.addScriptPollEntry() :: Error trace: ", e);
		}
	}
	
	public long getScriptIDForPoll(long pollId)
	{
		// -1 means no mapping was found or the lookup failed. Only the first matching row is used.
		long scriptID = -1;
		try {
			Criteria crit1 = new Criteria(new Column("ScriptPollMap", "POLLID"), pollId, 0);
			DataObject dObj		= DataAccess.get ("ScriptPollMap", crit1);
			if(!dObj.isEmpty()){
				scriptID = (Long) dObj.getFirstValue("ScriptPollMap", "SCRIPT_ID");
			}
		} catch (Exception e) {
			OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.getScriptIDForPoll() :: Error while fetching scriptID for pollId: {0}", pollId);
			OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.getScriptIDForPoll() :: Error trace: ", e);
		}
		return scriptID;
	}

	public void removeScriptPollEntry(Long pollId, String moName){
		removeScriptPollEntry(Collections.singletonList(pollId),Collections.singletonList(moName));
	}

	public void removeScriptPollEntry(List<Long> pollIds, List<String> moNames){
		// Null or empty input returns without touching the database or the caches.
		if(pollIds == null || pollIds.isEmpty()) return;
		try {
			DeleteQuery dq = new DeleteQueryImpl("ScriptPollMap");
			dq.setCriteria(new Criteria(new Column("ScriptPollMap", "POLLID"), pollIds.toArray(), 8));
			DataAccess.delete(dq);
			hiddenPDCreatedForAgentCache.keySet().removeAll(pollIds);
			hiddenPDIntervalCache.keySet().removeAll(pollIds);
			// Poll ids are unlinked from ScriptPollMap before the agents are checked, so the
			// removed polls no longer count as remaining polled data for their scripts when
			// deleting hidden PDs.
			if(moNames != null && !moNames.isEmpty()){
				// Each agent is checked separately after the database delete. When that delete
				// throws, no agent is checked.
				for (String moName : moNames) {
					deleteHiddenPDForAgent(moName);
				}
			}

		} catch (Exception e) {
			OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.removeScriptPollEntry() :: Error while removing script poll entry for pollIds: {0}", pollIds);
			OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.removeScriptPollEntry() :: Error trace: ", e);
		}
	}

	/**
	 * delete the agent's active hidden PDs for scripts that have no other polled data left on that agent
	 * 
	 * @param moName
	 */
	private void deleteHiddenPDForAgent(String moName) {
		long startTime = System.currentTimeMillis();

		try {
			ResultSet rs = null;
			// scriptId to list of pollids map
			Map<Long, List<Long>> scriptToPDMap = new HashMap<Long, List<Long>>();
			// map of hidden pd created for the agent
			Map<Long, String> hiddenPDMap = new HashMap<Long, String>();
			String query = "select NAME, ID, SCRIPT_ID, ACTIVE from POLLEDDATA inner join ScriptPollMap on ScriptPollMap.POLLID=POLLEDDATA.ID where AGENT=?";
			try (PreparedStatement stmt = ConnectionPool.getInstance().getPreparedStatement(query);) {
				stmt.setString(1, moName);
				rs = stmt.executeQuery();
				while (rs.next()) {
					String pdName = rs.getString("NAME");
					long pdId = rs.getLong("ID");
					long scriptId = rs.getLong("SCRIPT_ID");
					// Only the string "true", in any case, counts as active; null or any other
					// value is treated as inactive.
					boolean isActive = Boolean.valueOf(rs.getString("ACTIVE"));
					// Active rows are the hidden PDs, at most one kept per script, with a later
					// row replacing an earlier one. Inactive rows are the script's other polled
					// data on this agent.
					if (isActive) {
						hiddenPDMap.put(scriptId, pdName);
					} else {
						scriptToPDMap.computeIfAbsent(scriptId, k -> new ArrayList<Long>()).add(pdId);
					}
				}
			} catch (Exception e) {
				OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.deleteHiddenPDForAgent() :: Exception while deleting hidden PD for agent: {0}", moName);
			} finally {
				try {
					if (rs != null) {
						rs.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			if (hiddenPDMap.isEmpty()) {
				OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.deleteHiddenPDForAgent() :: No active hidden PD found for agent: {0}", moName);
				return;
			}

			for (Long scriptId : hiddenPDMap.keySet()) {
				// A hidden PD is removed only when its script has no inactive polled data left on
				// this agent.
				if (!scriptToPDMap.containsKey(scriptId)) {
					String pollName = hiddenPDMap.get(scriptId);
					// Poll key layout is name, agent, name, separated by tabs.
					String pollKey = pollName + "\t" + moName + "\t" + pollName;
					try {
						PolledData pd = getPollAPI().checkOutIfAvailable(pollKey);
						OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.deleteHiddenPDForAgent() :: Deleting hidden PD: {0} for agent: {1}", new Object[]{pollName, moName});
						// When the PD is not checked out, nothing is removed and both caches are
						// left unchanged.
						if(pd != null)
						{
							getPollAPI().removePoll(pd, true);
							// Drops the whole cache entry for this agent, not just this script's
							// poll.
							hiddenPDCreatedForAgentCache.remove(moName);
							hiddenPDIntervalCache.remove(pollKey);
						}
					} catch (Exception e) {
						OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.deleteHiddenPDForAgent() :: Error while deleting hidden PD: {0} for agent: {1}", new Object[]{pollName, moName});
						OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.deleteHiddenPDForAgent() :: Error trace: ", e);
					}
				}
			}
		} catch (Exception e) {
			OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.deleteHiddenPDForAgent() :: Error while deleting hidden PD for agent: {0}", moName);
			OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.deleteHiddenPDForAgent() :: Error trace: ", e);
		} finally {
			// Runs on every exit, including the early return, so the time is always logged.
			long endTime = System.currentTimeMillis();
			OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.deleteHiddenPDForAgent() :: Time taken to delete hidden PD for agent: {0} is {1} ms", new Object[]{moName, endTime - startTime});
		}
	}
	
	public List getAllScriptDevicePackage() throws Exception {
		return getAllScriptDevicePackage(null);
	}
	
	/**
	 * A null childType lists every script device package. Otherwise the list is limited to that
	 * type and its child types.
	 */
	public List getAllScriptDevicePackage(String childType) throws Exception {
		List<Properties> scriptDevicePackageList = new LinkedList<Properties>();
		SelectQuery sq = new SelectQueryImpl(new Table("DevicePackage"));
		sq.addSelectColumn(new Column("DevicePackage","*"));
		sq.addSelectColumn(new Column("ConfDevicePackage","*"));
		sq.addJoin(new Join("DevicePackage", "ConfDevicePackage", new String[] {"DEVICETYPEID"},new String[] {"DEVICETYPEID"},2));

		sq.setCriteria(new Criteria(Column.getColumn("ConfDevicePackage","SCRIPT_ID"), -1, 1));
		sq.addSortColumn(new SortColumn("DevicePackage", "DEVICETYPE", true));
		if(childType != null) {
			long deviceTypeId = getScriptDevicePackageID(childType);
			Set<Long> childDeviceTypes = getAllChildDevicePackageIds(deviceTypeId);
			// The requested type itself is added so the result holds it together with its
			// children.
			childDeviceTypes.add(deviceTypeId);
			sq.setCriteria(new Criteria(Column.getColumn("DevicePackage","DEVICETYPEID"), childDeviceTypes.toArray(), 9));
		}
		
		DataObject dObj = DataAccess.get(sq);

		if (!dObj.isEmpty()) {
			Iterator itr = dObj.getRows("DevicePackage");
			while (itr.hasNext()) {
				Row row = (Row) itr.next();
				Properties scriptProps = new Properties();
				scriptProps.setProperty("deviceTypeID",(row.get("DEVICETYPEID").toString()));
				scriptProps.setProperty("deviceType",(row.get("DEVICETYPE").toString()));
				scriptDevicePackageList.add(scriptProps);
			}
		}

		return scriptDevicePackageList;
	}

	public List getScriptDevicePackageList() throws Exception {
		List<String> scriptDevicePackageList = new LinkedList<String>();
		SelectQuery sq = new SelectQueryImpl(new Table("DevicePackage"));
		sq.addSelectColumn(new Column("DevicePackage","*"));
		sq.addSelectColumn(new Column("ConfDevicePackage","*"));
		sq.addJoin(new Join("DevicePackage", "ConfDevicePackage", new String[] {"DEVICETYPEID"},new String[] {"DEVICETYPEID"},2));

		sq.setCriteria(new Criteria(Column.getColumn("ConfDevicePackage","SCRIPT_ID"), -1, 1));
		sq.addSortColumn(new SortColumn("DevicePackage", "DEVICETYPE", true));

		DataObject dObj = DataAccess.get(sq);

		if (!dObj.isEmpty()) {
			Iterator itr = dObj.getRows("DevicePackage");
			while (itr.hasNext()) {
				Row row = (Row) itr.next();
				scriptDevicePackageList.add((row.get("DEVICETYPE").toString()));
			}
		}

		return scriptDevicePackageList;
	}
	/**
	 * Same join and filter as getScriptDevicePackageList, but returns the ids and applies no sort.
	 */
	public List<Long> getScriptDevicePackageIdsList() throws Exception {
		List<Long> scriptDevicePackageIdsList = new LinkedList<Long>();
		SelectQuery sq = new SelectQueryImpl(new Table("DevicePackage"));
		sq.addSelectColumn(new Column("DevicePackage","*"));

		sq.addJoin(new Join("DevicePackage", "ConfDevicePackage", new String[] {"DEVICETYPEID"},new String[] {"DEVICETYPEID"},2));

		sq.setCriteria(new Criteria(Column.getColumn("ConfDevicePackage","SCRIPT_ID"), -1, 1));

		DataObject dObj = DataAccess.get(sq);

		if (!dObj.isEmpty()) {
			Iterator itr = dObj.getRows("DevicePackage");
			while (itr.hasNext()) {
				Row row = (Row) itr.next();
				scriptDevicePackageIdsList.add(row.getLong("DEVICETYPEID"));
			}
		}

		return scriptDevicePackageIdsList;
	}
	/**
	 * True when the type name resolves to a script device package ID.
	 */
	public boolean isScriptDevicePackage(String deviceType) {
		return getScriptDevicePackageID(deviceType) != null;
	}
	public boolean isScriptDevicePackage(long deviceTypeID) {
		return getScriptDevicePackage(deviceTypeID) != null;
	}
}

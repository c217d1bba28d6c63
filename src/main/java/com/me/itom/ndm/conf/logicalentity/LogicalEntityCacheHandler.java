/*
 * Keeps a LogicalEntity record for each device whose type is a logical entity type. The records
 * live in the shared ITOMCacheUtil region "LogicalEntityCache", keyed by MOID, and a local
 * name-to-MOID map supports lookups by name. The single instance is created on the first
 * getInstance call, which loads all matching rows from the ManagedObject table. After that,
 * addLogicalEntity and removeLogicalEntity keep both maps in step, and the lookup methods read
 * from them.
 */
package com.me.itom.ndm.conf.logicalentity;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.me.opmanager.server.cache.ITOMCacheUtil;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.util.NmsUtil;
import com.me.itom.ndm.conf.ConfConstants;
import com.me.itom.ndm.conf.ConfV2Util;
import com.me.itom.ndm.eum.sessionmgr.DeviceSessionPoolMgr;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

public class LogicalEntityCacheHandler
{
	private static LogicalEntityCacheHandler logicalEntityCacheHandler = null;
	private ITOMCacheUtil cacheUtil = ITOMCacheUtil.getInstance();

	/**
	 * Lets getLogicalEntityByName find the MOID. When device names repeat, only the last added
	 * MOID is kept, and removing either device drops the name.
	 */
	private HashMap<String, Long> deviceNameVsMoID = new HashMap<String, Long>();

	private LogicalEntityCacheHandler()
	{
		loadLogicalEntityDetails();
	}

	/**
	 * Synchronized so that concurrent first calls build and load only one instance.
	 */
	public static synchronized LogicalEntityCacheHandler getInstance()
	{
		if (logicalEntityCacheHandler == null)
		{
			logicalEntityCacheHandler = new LogicalEntityCacheHandler();
		}
		return logicalEntityCacheHandler;
	}

	private void loadLogicalEntityDetails()
	{
		List<String> params = new ArrayList<String>();
		String logicalDevicesQuery = getDeviceMOQuery(params);
		// A null query means no logical entity types are known, so the cache is left empty.
		if (logicalDevicesQuery == null)
		{
			return;
		}

		try (Connection con = RelationalAPI.getInstance().getConnection();
			 PreparedStatement pstmt = con.prepareStatement(logicalDevicesQuery))
		{
			// params holds one device type per ? placeholder, in the order they were appended, and
			// JDBC parameter indexes start at 1.
			for (int i = 0; i < params.size(); i++)
			{
				pstmt.setString(i + 1, params.get(i));
			}

			try (ResultSet rs = pstmt.executeQuery())
			{
				while (rs.next())
				{
					LogicalEntity logicalEntity = new LogicalEntity(rs);
					cacheUtil.put("LogicalEntityCache", logicalEntity.getMoID(), logicalEntity);
					deviceNameVsMoID.put(logicalEntity.getName(), logicalEntity.getMoID());
				}
			}

			ConfConstants.LOGOUT.log(Level.INFO, "LogicalEntityCache: Logical entity details has been loaded successfully. MO count - " + cacheUtil.getAll("LogicalEntityCache").size());
		}
		catch (Exception ex)
		{
			// Failures are logged, not thrown, and rows cached before the failure stay in both
			// maps.
			ConfConstants.LOGERR.log(Level.SEVERE, "LogicalEntityCache: Exception while loading logical entity details from db : ", ex);
		}
	}

	private String getDeviceMOQuery(List<String> params)
	{
		StringBuilder query = new StringBuilder();

		Set<String> deviceTypes = ConfV2Util.getInstance().getAllLogicalEntityTypes();
		if (deviceTypes == null || deviceTypes.isEmpty())
		{
			ConfConstants.LOGOUT.log(Level.WARNING, "LogicalEntityCacheHandler.getDeviceMOQuery() :: No Conf Device Packages found.");
			return null;
		}

		if (NmsUtil.leeEnabled)
		{
			query.append("select MOID,mo.NAME,mo.DISPLAYNAME,mo.STATE,mo.MANAGED, mo.TYPE from ManagedObject mo");
			query.append(getCriteriaForQuery(deviceTypes, params));
		}
		else
		{
			query.append("select MOID,mo.NAME,mo.DISPLAYNAME,mo.STATE,mo.MANAGED, mo.TYPE ");
			if (NmsUtil.isMSPCentral || NmsUtil.isOPMCentral_OR_OPMPlusCentral)
			{
				query.append(", table1.NAME as REGIONID,PROBEID,SITEID ");
			}
			query.append(" from ManagedObject mo ");
			if (NmsUtil.isMSPCentral || NmsUtil.isOPMCentral_OR_OPMPlusCentral)
			{
				// Derives REGIONID as the name of the RegionalServerInfo row whose ManagedObject
				// is the device's probe. Because this is an inner join, it drops devices whose
				// probe has no such row.
				query.append(" inner join (Select MOID AS PRID,RSI.name from RegionalServerInfo RSI JOIN ManagedObject MO on RSI.NAME = MO.Name ) as table1 on table1.PRID=mo.PROBEID ");
			}
			query.append(getCriteriaForQuery(deviceTypes, params));
		}

		ConfConstants.LOGOUT.log(Level.FINE, "LogicalEntityCacheHandler.getDeviceMOQuery() :: Generated Criteria Query: {0}", query.toString());
		return query.toString();
	}

	/**
	 * Builds one placeholder per type and adds that type to params in the same loop, so the two
	 * orders match. For types {A, B} it returns " where mo.TYPE in (?,?)" and params gains A, then
	 * B.
	 */
	private String getCriteriaForQuery(Set<String> deviceTypes, List<String> params)
	{
		StringBuilder criteria = new StringBuilder();
		criteria.append(" where mo.TYPE in (");

		int count = 0;
		for (String deviceType : deviceTypes)
		{
			if (count > 0)
			{
				criteria.append(",");
			}
			criteria.append("?");
			params.add(deviceType);
			count++;
		}
		criteria.append(")");
		return criteria.toString();
	}

	public LogicalEntity addLogicalEntity(ManagedObject managedObj)
	{
		return addLogicalEntity(managedObj, null);
	}

	public LogicalEntity addLogicalEntity(ManagedObject managedObj, String regionID)
	{
		if (managedObj == null)
		{
			ConfConstants.LOGOUT.log(Level.SEVERE, "LogicalEntityCache: Cannot add null ManagedObject to LogicalEntityCache.");
			return null;
		}

		if (!ConfV2Util.getInstance().isLogicalEntityType(managedObj.getType()))
		{
			ConfConstants.LOGOUT.log(Level.SEVERE, "LogicalEntityCache: Device type is not a valid Conf Device Package - " + managedObj.getType());
			return null;
		}

		// Removes an existing entry first, which also clears its name key and, for conf devices,
		// its cached sessions, before the fresh record replaces it.
		if (cacheUtil.containsKey("LogicalEntityCache", managedObj.getMoID()))
		{
			ConfConstants.LOGOUT.log(Level.SEVERE, "LogicalEntityCache: Device cache already present - " + managedObj.getName());
			removeLogicalEntity(managedObj);
		}

		LogicalEntity device = new LogicalEntity(managedObj);
		// The one-argument overload passes null here, which leaves the region unset.
		device.setRegionID(regionID);
		cacheUtil.put("LogicalEntityCache", managedObj.getMoID(), device);
		deviceNameVsMoID.put(device.getName(), managedObj.getMoID());

		ConfConstants.LOGOUT.log(Level.INFO, "LogicalEntityCache: Device has been successfully added to the cache for " + device.getName());
		return device;
	}

	public void removeLogicalEntity(ManagedObject mo)
	{
		LogicalEntity device = (LogicalEntity) cacheUtil.removeAndReturn("LogicalEntityCache", mo.getMoID());
		if (device == null)
		{
			ConfConstants.LOGOUT.log(Level.FINE, "LogicalEntityCache: Device remove from cache failed. Device not found in the cache - " + mo.getName());
			return;
		}

		// Uses the cached entity's name rather than mo's, so the old key is cleared even if the
		// object was renamed.
		deviceNameVsMoID.remove(device.getName());
		if (device.isConfFWDevice())
		{
			DeviceSessionPoolMgr.getInstance().cleanupDeviceCachedSessions(mo.getMoID());
		}

		ConfConstants.LOGOUT.log(Level.INFO, "LogicalEntityCache: Device has been successfully removed from the cache for " + device.getName());
	}

	public LogicalEntity getLogicalEntityByMOID(Long moId)
	{
		return (LogicalEntity) (cacheUtil.get("LogicalEntityCache", moId));
	}

	public LogicalEntity getLogicalEntityByName(String deviceName)
	{
		// Unknown names give null without touching the cache.
		Long moId = deviceNameVsMoID.get(deviceName);
		if (moId != null)
		{
			return getLogicalEntityByMOID(moId);
		}
		return null;
	}
}

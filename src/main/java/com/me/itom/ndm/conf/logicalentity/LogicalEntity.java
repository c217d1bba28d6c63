/*
 * Builds an in-memory record of one managed device, either from a database row or from a
 * ManagedObject, copying its ID, names, type, state and managed flag. Each constructor also asks
 * ConfTemplateProvider whether the type is a conf device, and only then loads its additional field
 * data through OpenFWUtil. In MSP or OPM central mode the probe and site IDs are filled as well,
 * and the row path also reads the region ID.
 */
package com.me.itom.ndm.conf.logicalentity;

import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.util.NmsUtil;
import com.me.itom.ndm.conf.openfw.OpenFWUtil;
import com.me.itom.ndm.conf.xmlparser.ConfTemplateProvider;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

public class LogicalEntity
{
	private String deviceName;
	private String displayName;
	private String deviceType;
	private String regionID;
	private Long moID;
	private Long probeID;
	private Long siteID;
	private boolean isManaged;
	private boolean isConfFWDevice;
	private Map<String, String> confAddnlFieldData;
	private int state;

	/**
	 * Expects the row to carry MOID, DISPLAYNAME, NAME, STATE, TYPE and MANAGED, and in central
	 * mode also PROBEID, SITEID and REGIONID.
	 */
	public LogicalEntity(ResultSet rs) throws SQLException
	{
		moID = rs.getLong("MOID");
		displayName = rs.getString("DISPLAYNAME");
		deviceName = rs.getString("NAME");
		state = rs.getInt("STATE");
		deviceType = rs.getString("TYPE");
		// Boolean.valueOf gives true only for the text "true" in any letter case, so any other
		// text or SQL NULL gives false.
		isManaged = Boolean.valueOf(rs.getString("MANAGED"));
		isConfFWDevice = ConfTemplateProvider.getInstance().isConfDevice(deviceType);
		if (isConfFWDevice)
		{
			confAddnlFieldData = OpenFWUtil.getInstance().getDFDataForDeviceFromTable(moID, deviceType, null);
		}
		if (NmsUtil.isMSPCentral || NmsUtil.isOPMCentral_OR_OPMPlusCentral)
		{
			// getLong returns 0 for SQL NULL, so these IDs then hold 0 rather than null, while
			// outside central mode they stay null.
			probeID = rs.getLong("PROBEID");
			siteID = rs.getLong("SITEID");
			regionID = rs.getString("REGIONID");
		}
	}

	public LogicalEntity(ManagedObject mObj)
	{
		moID = mObj.getMoID();
		displayName = mObj.getDisplayName();
		deviceName = mObj.getName();
		state = mObj.getState();
		isManaged = mObj.getManaged();
		deviceType = mObj.getType();
		isConfFWDevice = ConfTemplateProvider.getInstance().isConfDevice(deviceType);
		if (isConfFWDevice)
		{
			confAddnlFieldData = OpenFWUtil.getInstance().getDFDataForDeviceFromTable(moID, deviceType, null);
		}
		// This path leaves regionID to the caller.
		if (NmsUtil.isMSPCentral || NmsUtil.isOPMCentral_OR_OPMPlusCentral)
		{
			probeID = mObj.getProbeID();
			siteID = mObj.getSiteID();
		}
	}

	public Long getMoID()
	{
		return moID;
	}

	public String getName()
	{
		return deviceName;
	}

	public String getDisplayName()
	{
		return displayName;
	}

	public String getDeviceType()
	{
		return deviceType;
	}

	public int getState()
	{
		return state;
	}

	public Long getProbeID()
	{
		return probeID;
	}

	public Long getSiteID()
	{
		return siteID;
	}

	public boolean isManaged()
	{
		return isManaged;
	}

	public boolean isConfFWDevice()
	{
		return isConfFWDevice;
	}

	public String getRegionID()
	{
		return this.regionID;
	}

	public void setRegionID(String regionID)
	{
		this.regionID = regionID;
	}

	public void setConfAddnlFieldData(Map<String, String> confAddnlFieldData)
	{
		this.confAddnlFieldData = confAddnlFieldData;
	}

	public Map<String, String> getConfAddnlFieldData()
	{
		return this.confAddnlFieldData;
	}

	public String getConfFieldValueForProp(String propName)
	{
		// Unless setConfAddnlFieldData was called, non-conf devices have no field map, so any
		// property lookup for them returns null, just as a missing key does.
		if (confAddnlFieldData != null)
		{
			return confAddnlFieldData.get(propName);
		}
		return null;
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("LogicalEntity[");
		sb.append("moID=").append(moID).append(", ");
		sb.append("deviceName=").append(deviceName).append(", ");
		sb.append("displayName=").append(displayName).append(", ");
		sb.append("deviceType=").append(deviceType).append(", ");
		sb.append("state=").append(state);
		sb.append("]");
		return sb.toString();
	}
}

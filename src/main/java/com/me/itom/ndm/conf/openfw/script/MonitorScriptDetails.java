/*
 * Carries the inputs for one monitor script run, taken from a Properties bag. Plain strings are
 * read with getProperty. The device Properties, credential Properties and scalar JSON objects are
 * read with get and a cast. The display name is not stored separately and is looked up in the
 * device properties on each call.
 */
package com.me.itom.ndm.conf.openfw.script;

import com.me.itom.ndm.conf.Sensitive;

import java.util.Properties;

import org.json.JSONObject;

public class MonitorScriptDetails extends ScriptDetails {

	private String deviceName;
	private Long moId;
	private String reportingServer;

	@Sensitive
	private Properties credentialProps;

	private String monitorName;
	@Sensitive
	private Properties deviceProps;

	@Sensitive
	private JSONObject scalarProps;

	@Sensitive
	private JSONObject parentScalarProps;

	public MonitorScriptDetails(long scriptID, Properties props) {
		super(scriptID);
		this.monitorName = props.getProperty("monitorName");
		this.deviceName = props.getProperty("deviceName");
		// moId stays null when absent; a non-numeric value throws NumberFormatException.
		if (props.getProperty("moId") != null) {
			this.moId = Long.parseLong(props.getProperty("moId"));
		}
		// Object entries are null when missing and fail the cast if stored as another type.
		this.deviceProps = (Properties) props.get("deviceProps");
		this.scalarProps = (JSONObject) props.get("scalarProps");
		this.parentScalarProps = (JSONObject) props.get("parentScalarProps");
		this.reportingServer = props.getProperty("reportingServer");
		this.credentialProps = (Properties) props.get("credentialProps");
	}

	public String getDeviceName() {
		return this.deviceName;
	}

	public Long getMoId() {
		return this.moId;
	}

	public Properties getCredentialProps() {
		return this.credentialProps;
	}

	public String getMonitorName() {
		return this.monitorName;
	}

	public String getReportingServer() {
		return this.reportingServer;
	}

	public String getDisplayName() {
		// Returns null when no device properties were supplied or they have no displayName entry.
		if (deviceProps != null) {
			return deviceProps.getProperty("displayName");
		}
		return null;
	}

	public JSONObject getScalarProps() {
		return this.scalarProps;
	}

	public JSONObject getParentScalarProps() {
		return this.parentScalarProps;
	}
}

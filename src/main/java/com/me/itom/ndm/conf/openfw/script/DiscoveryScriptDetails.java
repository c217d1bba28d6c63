/*
 * Carries the inputs for one discovery script run, read from a Properties bag built by
 * DiscoveryScriptHelper. String entries are read with getProperty. The credential Properties and
 * the parent scalar JSONObject are read with get and a cast, because they are stored as objects.
 */
package com.me.itom.ndm.conf.openfw.script;

import com.me.itom.ndm.conf.Sensitive;

import java.util.Properties;

import org.json.JSONObject;

public class DiscoveryScriptDetails extends ScriptDetails {

	private String deviceName;
	private Long moId;

	@Sensitive
	private Properties credentialProps;

	@Sensitive
	private JSONObject parentScalarProps;

	@Sensitive
	private String parentScriptOutput;

	private boolean isRediscovery;
	private boolean isTestCredentials;

	public DiscoveryScriptDetails(long scriptID, Properties props) {
		this(scriptID, props, false);
	}

	public DiscoveryScriptDetails(long scriptID, Properties props, boolean isTestCredentials) {
		super(scriptID);
		this.deviceName = props.getProperty("deviceName");
		// moId is optional and stays null when absent; a non-numeric value throws
		// NumberFormatException.
		if (props.getProperty("moId") != null) {
			this.moId = Long.parseLong(props.getProperty("moId"));
		}
		// A missing object entry gives null, and an entry of another type fails the cast.
		this.credentialProps = (Properties) props.get("credentialProps");
		this.parentScalarProps = (JSONObject) props.get("parentScalarProps");
		this.parentScriptOutput = props.getProperty("parentScriptOutput");
		// A missing isRediscovery entry parses as false.
		this.isRediscovery = Boolean.parseBoolean(props.getProperty("isRediscovery"));
		this.isTestCredentials = isTestCredentials;
	}

	public String getDeviceName() {
		return this.deviceName;
	}

	public Long getMoId() {
		return this.moId;
	}

	public boolean isRediscovery() {
		return this.isRediscovery;
	}

	public boolean isTestCredentials() {
		return this.isTestCredentials;
	}

	public Properties getCredentialProps() {
		return this.credentialProps;
	}

	public JSONObject getParentScalarProps() {
		return this.parentScalarProps;
	}

	public String getParentScriptOutput() {
		// An empty parent output is returned as null, the same as an absent one.
		return (this.parentScriptOutput == null || this.parentScriptOutput.isEmpty()) ? null : this.parentScriptOutput;
	}

}

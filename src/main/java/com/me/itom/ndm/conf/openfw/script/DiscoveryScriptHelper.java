/*
 * Runs device-package discovery scripts locally and turns their output into a DiscoveryEntity; the
 * same scripts also serve as credential tests. Discovery loads credentials and the script ID and
 * checks that discovery and monitor scripts are enabled. It then runs the parent script and walks
 * child device packages depth first, feeding each child the latest output. The deepest output is
 * parsed by DiscoveryMonitorParser. Credential testing reports through string maps instead of
 * exceptions, and performTestCredentialAndGetResponse rewrites performTestCredential's map under
 * the keys configured for the credential.
 */
package com.me.itom.ndm.conf.openfw.script;

import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccessException;
import com.me.itom.ndm.conf.openfw.OpenFWConstants;
import com.me.itom.ndm.conf.openfw.OpenFWUtil;
import com.me.itom.ndm.conf.openfw.response.discovery.model.DiscoveryEntity;
import com.me.itom.ndm.conf.openfw.response.parser.DiscoveryMonitorParser;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;

import org.apache.commons.lang3.StringEscapeUtils;

public class DiscoveryScriptHelper {

	/**
	 * The helper's only state, created lazily by getInstance on the first call.
	 */
	private static DiscoveryScriptHelper instance = null;

	public static DiscoveryScriptHelper getInstance() {
		if (DiscoveryScriptHelper.instance == null) {
			DiscoveryScriptHelper.instance = new DiscoveryScriptHelper();
		}
		return DiscoveryScriptHelper.instance;
	}

	public DiscoveryEntity getDiscoveredEntityForDevice(String deviceName, String credName, String deviceType)
			throws ScriptExecutionException {
		// First-time discovery: not a rediscovery, with no moId and no parent.
		return getDiscoveredEntityForDevice(deviceName, credName, deviceType, false, null, null);
	}

	/**
	 * Returns the parsed entity or throws ScriptExecutionException. Many failures carry a resource
	 * key as the message, and any other exception is logged and rewrapped with an HTML-escaped
	 * message naming the device, credential and type. moId and parentMOID may be null.
	 */
	public DiscoveryEntity getDiscoveredEntityForDevice(String deviceName, String credName, String deviceType,
			boolean isReDiscovery, Long moId, Long parentMOID) throws ScriptExecutionException {

		try {
			Properties credentialProps = OpenFWUtil.getInstance().getCredentialPropsForScriptExecution(credName);
			// An empty credential set is treated the same as a missing one.
			if (credentialProps == null || credentialProps.isEmpty()) {
				OpenFWConstants.LOGERR.log(Level.SEVERE,
						"DiscoveryScriptHelper.getDiscoveredEntityForDevice() :: No credential details found for credential: "
								+ credName);
				throw new ScriptExecutionException("webclient.openfw.discovery.script.error.credentialNotFound");
			}

			// -1 is only a starting value, because a failed lookup throws before it is used.
			long scriptId = -1;

			try {
				scriptId = OpenFWUtil.getInstance().getDevicePackageDiscScriptId(deviceType);
				OpenFWConstants.LOGOUT.log(Level.FINE,
						"DiscoveryScriptHelper.getDiscoveredEntityForDevice() :: Discovery script ID for device type {0} is {1}",
						new Object[] { deviceType, scriptId });
			} catch (DataAccessException e) {
				OpenFWConstants.LOGERR.log(Level.SEVERE,
						"DiscoveryScriptHelper.getDiscoveredEntityForDevice() :: Error while fetching discovery script ID for device type: "
								+ deviceType,
						e);
				throw new ScriptExecutionException("webclient.openfw.discovery.script.error.scriptNotFound");
			}

			// check whether discovery and monitor scripts are enabled
			int isAllDTScriptsEnabled = OpenFWUtil.getInstance().isAllDTScriptsEnabled(deviceType);
			// 2 is logged as disabled discovery scripts and 3 as disabled monitor scripts; any
			// other value lets discovery continue.
			if (isAllDTScriptsEnabled == 2) {
				OpenFWConstants.LOGERR.log(Level.SEVERE,
						"DiscoveryScriptHelper.getDiscoveredEntityForDevice() :: Discovery scripts are disabled for device type: {0}",
						deviceType);
				throw new ScriptExecutionException(
						MessageFormat.format(NmsUtil.GetString("webclient.openfw.discovery.script.not.enabled"), deviceType));
			} else if (isAllDTScriptsEnabled == 3) {
				OpenFWConstants.LOGERR.log(Level.SEVERE,
						"DiscoveryScriptHelper.getDiscoveredEntityForDevice() :: Associated monitor scripts are disabled for device type: {0}",
						deviceType);
				throw new ScriptExecutionException(
						MessageFormat.format(NmsUtil.GetString("webclient.openfw.discovery.monitor.script.not.enabled"), deviceType));
			}

			OpenFWConstants.LOGOUT.log(Level.INFO,
					"DiscoveryScriptHelper.getDiscoveredEntityForDevice() :: Discovery and Monitor scripts are enabled for device type: {0}",
					deviceType);

			// credentialProps and parentScalarProps are stored with put as objects, which
			// DiscoveryScriptDetails reads back with get. isRediscovery is stored as a String so
			// that getProperty can read it.
			Properties scriptProps = new Properties();
			scriptProps.setProperty("deviceName", deviceName);
			scriptProps.put("credentialProps", credentialProps);
			scriptProps.put("isRediscovery", String.valueOf(isReDiscovery));
			// Parent scalar data is fetched only on rediscovery with a known parent.
			if (isReDiscovery && parentMOID != null) {
				scriptProps.put("parentScalarProps",
						OpenFWUtil.getInstance().getAllScalarDataAsJSONForDevice(parentMOID));
			}

			if (moId != null) {
				scriptProps.setProperty("moId", String.valueOf(moId));
			}

			DiscoveryScriptDetails discoveryScript = new DiscoveryScriptDetails(scriptId, scriptProps);

			OpenFWConstants.LOGOUT.log(Level.FINE,
					"DiscoveryScriptHelper.getDiscoveredEntityForDevice() :: Discovery script details: {0} : Command Line :: {1} : Script Body :: {2}",
					new Object[] { discoveryScript.toString(), discoveryScript.getCommandLine(),
							discoveryScript.getScriptBody() });

			ScriptResult result = ScriptExecutionHandler.getInstance().executeScriptLocally(discoveryScript);

			// Throws on an error message, empty output or a null result, so the output used below
			// is non-empty.
			validateScriptResult(result);

			OpenFWConstants.LOGOUT.log(Level.FINE,
					"DiscoveryScriptHelper.getDiscoveredEntityForDevice() :: Script executed successfully. result: {0}",
					result.getOutput());

			/*
			 * Execute child discovery responses
			 */

			String childDiscoveryResult = doChildDiscoveryAndGetOutput(deviceType, credentialProps, result.getOutput(),
					isReDiscovery);
			// A null or empty result from the child chain is treated as a failure of the whole
			// discovery.
			if(childDiscoveryResult == null || childDiscoveryResult.isEmpty()) {
				OpenFWConstants.LOGOUT.log(Level.INFO,
						"DiscoveryScriptHelper.getDiscoveredEntityForDevice() :: Child discovery failed. Error: {0}",
						childDiscoveryResult);
				throw new ScriptExecutionException("webclient.openfw.discovery.script.error.childDiscoveryFailure");
			}

			/*
			 * Parse the response to get the discovered entity
			 */

			String finalOutput = (childDiscoveryResult != null) ? childDiscoveryResult : result.getOutput();

			// The parent script's delimiter is used to parse the final output, even when a child
			// script produced it.
			DiscoveryMonitorParser parser = new DiscoveryMonitorParser(discoveryScript.getDelimiter());
			Object parsedOutput = parser.parse(deviceType, finalOutput);
			// A null parse and a result that is not a DiscoveryEntity fail with different keys;
			// monitor-marked output, for example, parses to a List and is rejected.
			if (parsedOutput == null) {
				OpenFWConstants.LOGERR.log(Level.SEVERE,
						"DiscoveryScriptHelper.getDiscoveredEntityForDevice() :: No DiscoveryEntity found in the parsed output.");
				throw new ScriptExecutionException("webclient.openfw.discovery.script.nodevicesInResponse");
			} else if (!(parsedOutput instanceof DiscoveryEntity)) {
				OpenFWConstants.LOGOUT.log(Level.INFO,
						"DiscoveryScriptHelper.getDiscoveredEntityForDevice() :: Parsed output is not of type DiscoveryEntity. Script Output: {0}",
						finalOutput);
				throw new ScriptExecutionException("webclient.openfw.discovery.script.error.outputParsingError");
			}

			DiscoveryEntity entity = (DiscoveryEntity) parsedOutput;
			OpenFWConstants.LOGOUT.log(Level.INFO,
					"DiscoveryScriptHelper.getDiscoveredEntityForDevice() :: Script executed successfully. Parsed Entity: {0}",
					entity);
			return entity;
		} catch (ScriptExecutionException e) {
			// Script exceptions pass through unchanged, so their keys are not wrapped in the
			// generic message below.
			throw e;
		} catch (Exception e) {
			OpenFWConstants.LOGERR.log(Level.SEVERE,
					"DiscoveryScriptHelper.getDiscoveredEntityForDevice() :: Error during OpenFW device discovery for device: "
							+ deviceName + ", credential: " + credName + ", type: " + deviceType,
					e);
			// The names and the cause message are HTML-escaped before being formatted into the
			// message.
			throw new ScriptExecutionException(
					MessageFormat.format("Error during OpenFW device discovery for device: {0}, credential: {1}, type: {2}. Error: {3}",
							StringEscapeUtils.escapeHtml4(deviceName), StringEscapeUtils.escapeHtml4(credName),
							StringEscapeUtils.escapeHtml4(deviceType), StringEscapeUtils.escapeHtml4(e.getMessage())));
		}
	}

	/**
	 * Returns null when the credential has no response key map. On success, the value of the
	 * "credtype" key becomes a map key set to "true". On failure it is set to "false", and the
	 * error text is stored under the configured "error" key when both are non-empty. Any credtype
	 * other than snmp or rest also sets "nonsnmp". With credtype "ssh", a failure gives
	 * {ssh=false, nonsnmp=false, plus the error entry}.
	 */
	public Map<String, String> performTestCredentialAndGetResponse(String credName, String deviceName,
			String deviceType) {
		Map<String, String> testCredentialResult = new HashMap<String, String>();

		Map<String, String> responseKeyMap = OpenFWUtil.getInstance().getTestCredentialResponseKeys(credName);
		if (responseKeyMap == null) {
			OpenFWConstants.LOGERR.log(Level.SEVERE, "No response key map found for credential: " + credName);
			return null;
		}

		String credentialRespKey = responseKeyMap.get("credtype");
		String errorRespKey = responseKeyMap.get("error");

		Map<String, String> testResult = performTestCredential(credName, deviceName, deviceType);
		// Every return path of performTestCredential sets isSuccess.
		if (testResult.get("isSuccess").equals("true")) {
			testCredentialResult.put(credentialRespKey, "true");

			if (!credentialRespKey.equals("snmp") && !credentialRespKey.equals("rest")) {
				testCredentialResult.put("nonsnmp", "true");
			}

		} else {
			if (!credentialRespKey.equals("snmp") && !credentialRespKey.equals("rest")) {
				testCredentialResult.put("nonsnmp", "false");
			}
			testCredentialResult.put(credentialRespKey, "false");
			String errorMsg = testResult.get("error");
			if (errorMsg != null && !errorMsg.isEmpty()) {
				if (errorRespKey != null && !errorRespKey.isEmpty()) {
					testCredentialResult.put(errorRespKey, errorMsg);
				}
			}
		}

		return testCredentialResult;
	}

	/**
	 * Missing credentials or a failed script ID lookup return isSuccess=false with a localized
	 * error instead of throwing. Unlike discovery, this skips the enabled-scripts check, child
	 * discovery and parsing, and builds the details with isTestCredentials set. Any non-empty
	 * output with no error message counts as success.
	 */
	public Map<String, String> performTestCredential(String credName, String deviceName, String deviceType) {
		Map<String, String> testCredentialResult = new HashMap<String, String>();

		Properties credentialProps = OpenFWUtil.getInstance().getCredentialPropsForScriptExecution(credName);
		if (credentialProps == null || credentialProps.isEmpty()) {
			OpenFWConstants.LOGERR.log(Level.SEVERE, "No credential details found for credential: " + credName);
			testCredentialResult.put("isSuccess", "false");
			testCredentialResult.put("error",
					NmsUtil.GetString("webclient.openfw.script.testcredential.invalidCredDetails"));
			return testCredentialResult;
		}

		long scriptId = -1;

		try {
			scriptId = OpenFWUtil.getInstance().getDevicePackageDiscScriptId(deviceType);
			OpenFWConstants.LOGOUT.log(Level.FINE, "Discovery script ID for device type {0} is {1}",
					new Object[] { deviceType, scriptId });
		} catch (DataAccessException e) {
			OpenFWConstants.LOGERR.log(Level.SEVERE,
					"Error while fetching discovery script ID for device type: " + deviceType, e);
			testCredentialResult.put("isSuccess", "false");
			testCredentialResult.put("error",
					NmsUtil.GetString("webclient.openfw.script.testcredential.invalidDiscoveryScript"));
			return testCredentialResult;
		}

		Properties scriptProps = new Properties();
		scriptProps.setProperty("deviceName", deviceName);
		scriptProps.put("credentialProps", credentialProps);
		DiscoveryScriptDetails discoveryScript = new DiscoveryScriptDetails(scriptId, scriptProps, true);

		OpenFWConstants.LOGOUT.log(Level.FINE,
				"Discovery script details: {0} : Command Line :: {1} : Script Body :: {2}",
				new Object[] { discoveryScript.toString(), discoveryScript.getCommandLine(),
						discoveryScript.getScriptBody() });

		ScriptResult result = ScriptExecutionHandler.getInstance().executeScriptLocally(discoveryScript);

		String errorMsg = null;

		// An error message takes priority over output. When there is neither, the test fails as
		// having no response.
		if (result != null && result.getErrMessage() != null && !result.getErrMessage().isEmpty()) {
			OpenFWConstants.LOGOUT.log(Level.INFO,
					"Test credential script execution failed. Error Message: {0}",
					result.getErrMessage());

			// The script's error text is HTML-escaped before it is put into the localized message.
			errorMsg = MessageFormat.format(NmsUtil.GetString("webclient.openfw.script.testcredential.testFailedError"),
					StringEscapeUtils.escapeHtml4(result.getErrMessage()));
		} else if (result != null && result.getOutput() != null && !result.getOutput().isEmpty()) {
			OpenFWConstants.LOGOUT.log(Level.INFO,
					"Test credential script executed successfully. Output: {0}",
					result.getOutput());
		} else {
			OpenFWConstants.LOGOUT.log(Level.INFO, "Test credential script execution returned no output.");
			errorMsg = NmsUtil.GetString("webclient.openfw.script.testcredential.testFailedNoResponse");
		}

		if (errorMsg != null) {
			testCredentialResult.put("isSuccess", "false");
			testCredentialResult.put("error", errorMsg);
		} else {
			testCredentialResult.put("isSuccess", "true");
		}

		return testCredentialResult;
	}

	/**
	 * Passes only when there is no error message and the output is non-empty; a null result fails
	 * as an empty response.
	 */
	private void validateScriptResult(ScriptResult result) throws ScriptExecutionException {
		if (result != null && result.getErrMessage() != null && !result.getErrMessage().isEmpty()) {
			OpenFWConstants.LOGOUT.log(Level.INFO,
					"DiscoveryScriptHelper.validateScriptResult() :: Script execution failed. Error Message: {0}",
					result.getErrMessage());

			throw new ScriptExecutionException(
					MessageFormat.format(NmsUtil.GetString("webclient.openfw.discovery.script.error.scriptErrResponse"),
							StringEscapeUtils.escapeHtml4(result.getErrMessage())));
		} else if (result != null && result.getOutput() != null && !result.getOutput().isEmpty()) {
			return;
		} else {
			OpenFWConstants.LOGOUT.log(Level.INFO,
					"DiscoveryScriptHelper.validateScriptResult() :: Script execution failed. No output received from the script.");
			throw new ScriptExecutionException("webclient.openfw.discovery.script.error.scriptEmptyResponse");
		}
	}

	/**
	 * Recursively runs the scripts of child device packages and returns the output of the last
	 * leaf reached. Each child receives the current leafOutput as parentScriptOutput, so siblings
	 * are chained: with children A then B, B gets the output of A's subtree, not the parent's.
	 * Order follows the Set's iteration order. Script errors or empty output throw, while other
	 * exceptions for a child are logged and that child is skipped, leaving leafOutput unchanged.
	 */
	private String doChildDiscoveryAndGetOutput(String parentDeviceType, Properties credentialProps, String parentOutput,
			boolean isReDiscovery) throws ScriptExecutionException {
		Set<String> childDeviceTypes = OpenFWUtil.getInstance().getDirectChildDevicePackages(parentDeviceType);
		if (childDeviceTypes == null || childDeviceTypes.isEmpty()) {
			OpenFWConstants.LOGOUT.log(Level.INFO,
					"DiscoveryScriptHelper.doChildDiscoveryAndGetOutput() :: No child device packages found for parent device type: {0}",
					parentDeviceType);
			// With no children, the given output is itself the leaf output.
			return parentOutput;
		}

		String leafOutput = parentOutput;

		for (String childDeviceType : childDeviceTypes) {
			OpenFWConstants.LOGOUT.log(Level.INFO,
					"DiscoveryScriptHelper.doChildDiscoveryAndGetOutput() :: Starting discovery for child entity of type: {0}",
					childDeviceType);

			try {
				long scriptId = OpenFWUtil.getInstance().getDevicePackageDiscScriptId(childDeviceType);

				Properties scriptProps = new Properties();
				scriptProps.setProperty("parentScriptOutput", leafOutput);
				scriptProps.put("credentialProps", credentialProps);
				scriptProps.setProperty("isRediscovery", String.valueOf(isReDiscovery));

				// Children get only the chained output, the credentials and the rediscovery flag,
				// with no deviceName or moId.
				DiscoveryScriptDetails discoveryScript = new DiscoveryScriptDetails(scriptId, scriptProps);

				ScriptResult result = ScriptExecutionHandler.getInstance().executeScriptLocally(discoveryScript);
				validateScriptResult(result);

				String childDiscoveryResult = doChildDiscoveryAndGetOutput(childDeviceType, credentialProps,
						result.getOutput(), isReDiscovery);
				if(childDiscoveryResult != null && !childDiscoveryResult.isEmpty()) {
					leafOutput = childDiscoveryResult;
				} else {
					OpenFWConstants.LOGOUT.log(Level.INFO,
							"DiscoveryScriptHelper.doChildDiscoveryAndGetOutput() :: Child discovery failed. Error: {0}",
							childDiscoveryResult);
					// A null or empty nested result stops the loop and is returned as is, so the
					// remaining siblings are skipped.
					return childDiscoveryResult;
				}
			} catch(ScriptExecutionException e) {
				// Script failures stop the whole chain instead of being skipped like the other
				// exceptions below.
				throw e;
			} catch (Exception e) {
				OpenFWConstants.LOGERR.log(Level.SEVERE,
						"DiscoveryScriptHelper.doChildDiscoveryAndGetOutput() :: Error during child discovery for device type: "
								+ childDeviceType,
						e);
			}
		}		
		
		return leafOutput;
	}
}

package com.me.itom.ndm.conf.server;

import com.adventnet.me.itom.framework.credential.CredentialManager;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.manageengine.opmanager.server.restapi.fw.RestAPIV2Util;
import com.me.itom.ndm.conf.ConfConstants;
import com.me.itom.ndm.conf.ConfException;
import com.me.itom.ndm.conf.xmlparser.ConfTemplateProvider;
import com.me.itom.ndm.eum.fw.DCStatusCode;
import com.me.itom.ndm.eum.fw.EUMConstants;
import com.me.itom.ndm.eum.fw.EUMFactory;

import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;

/**
 * Validates a comma-separated list of credential names for a configuration device. All work runs
 * in the constructor, so a built instance already holds the outcome in its status fields.
 */
public class ConfCredentialsValidator {

    private final EUMConstants.PROTOCOL protocol;
    private final String deviceType;
    private final String hostName;
    private final String credentialsName;
    private final APIUtil apiUtil;
    /**
     * Every path through checkCredentials either calls setStatus or throws from the constructor,
     * so on a built instance this is never null when getCode and getMessage read it.
     */
    private DCStatusCode dcStatusCode;
    private boolean isValidCredExist;
    private String validCredName;
    private Properties responseProps;

    /**
     * Constructor
     * @param protocol EUMConstants.PROTOCOL enum
     * @param deviceType device type of configuration firewall
     * @param hostName host name of configuration firewall
     * @param credentialsName comma separated credential names
     */
    public ConfCredentialsValidator(EUMConstants.PROTOCOL protocol, String deviceType, String hostName, String credentialsName) throws ConfException {
        this.protocol = protocol;
        this.deviceType = deviceType;
        this.hostName = hostName;
        this.credentialsName = credentialsName;
        this.apiUtil = APIUtil.getInstance();
        // Inputs are validated first so the split in checkCredentials never sees a null or empty
        // credentialsName.
        validateInputs(true);
        checkCredentials();
    }

    /**
     * Constructor
     * @param protocol EUMConstants.PROTOCOL enum
     * @param deviceType device type of configuration firewall
     * @param credentialsName comma separated credential names
     */
    public ConfCredentialsValidator(EUMConstants.PROTOCOL protocol, String deviceType, String credentialsName) throws ConfException {
        this.protocol = protocol;
        this.deviceType = deviceType;
        this.credentialsName = credentialsName;
        // With a null host name, validateInputs(false) skips the host check and
        // validateRestApiCredentials leaves hostName out of the config.
        this.hostName = null; // host name is not mandatory
        this.apiUtil = APIUtil.getInstance();
        validateInputs(false);
        checkCredentials();
    }

    /**
     * validates supported feature, device type, host name and credential names
     *
     * @throws ConfException thrown on unsupported feature, device type, host name or credential names
     */
    private void validateInputs(boolean validateHostName) throws ConfException {

        // check whether the feature supports the protocol
        if (!ConfTemplateProvider.getInstance().isSupportedProtocol(protocol.name())) {
            ConfConstants.LOGERR.log(Level.SEVERE, "ConfCredentialsValidator.validateInputs() :: Unsupported protocol: {0}", protocol.name());
            throw new ConfException("Unsupported protocol: " + protocol.name());
        }

        // check whether the device type is a configuration firewall
        if (!ConfTemplateProvider.getInstance().isConfDevice(deviceType)) {
            ConfConstants.LOGERR.log(Level.SEVERE, "ConfCredentialsValidator.validateInputs() :: Unsupported device type: {0}", deviceType);
            throw new ConfException("Unsupported device type: " + deviceType);
        }

        // check whether the host name or ip is provided
        if (validateHostName && (hostName == null || hostName.isEmpty())) {
            ConfConstants.LOGERR.log(Level.SEVERE, "ConfCredentialsValidator.validateInputs() :: Hostname not found :: {0}", hostName);
            throw new ConfException("Hostname not found");
        }

        // check whether the credential exists
        if (credentialsName == null || credentialsName.isEmpty()) {
            ConfConstants.LOGERR.log(Level.SEVERE, "ConfCredentialsValidator.validateInputs() :: Credentials not found :: {0}", credentialsName);
            throw new ConfException("Credentials not found");
        }
    }

    /**
     * method validates the rest api credentials
     *
     * @throws ConfException thrown on exceptions occurred while validating the credentials
     */
    private void checkCredentials() throws ConfException {
        ConfConstants.LOGOUT.log(Level.INFO, "ConfCredentialsValidator.checkRestApiCredentials() :: Validating credentialsName :: {0} for deviceType :: {1} using protocol :: {2}", new Object[]{credentialsName, deviceType, protocol});
        String[] credNames = apiUtil.trimArray(credentialsName.split(","));
        // check credential's first element is compliance with the protocol
        validateProtocolCompliance(credNames[0]);
        // validate credentials with the protocol
        if (protocol == EUMConstants.PROTOCOL.RESTAPI) {
            validateRestApiCredentials(credNames);
        } else {
            throw new ConfException("Unsupported protocol: " + protocol.name());
        }
    }

    /**
     * method validates the credential is compliance with the protocol
     *
     * @param firstCredName credential name
     * @throws ConfException thrown on unsupported protocol or no credentials found for the protocol
     */
    private void validateProtocolCompliance(String firstCredName) throws ConfException {
        ConfConstants.LOGOUT.log(Level.INFO, "ConfCredentialsValidator.validateProtocolCompliance() :: Validating first credentialsName :: {0} is compliant for protocol :: {1}", new Object[]{firstCredName, protocol});
        try {
            if (protocol == EUMConstants.PROTOCOL.RESTAPI) {
                // An empty result means the first name is not a REST API credential.
                Properties restApiCredDetails = CredentialManager.getInstance().getRESTAPICredentialDetails(firstCredName);
                if (restApiCredDetails.isEmpty()) {
                    ConfConstants.LOGERR.log(Level.SEVERE, "ConfCredentialsValidator.validateProtocolCompliance() :: No {0} credentials found", protocol.name());
                    throw new ConfException("No " + protocol.name() + " credentials found");
                }
            } else {
                // unsupported protocol
                ConfConstants.LOGERR.log(Level.SEVERE, "ConfCredentialsValidator.validateProtocolCompliance() :: {0} protocol is unsupported", protocol.name());
                throw new ConfException("Unsupported protocol: " + protocol.name());
            }
        } catch (Exception e) {
            // This catch also wraps the ConfExceptions thrown above, so callers always get the
            // generic compliance message with the specific one as the cause.
            ConfConstants.LOGERR.log(Level.SEVERE, "ConfCredentialsValidator.validateProtocolCompliance() :: Exception occurred while validating Credential compliance with protocol ", e);
            throw new ConfException("Exception occurred while validating Credential compliance with protocol", e);
        }
    }

    /**
     * method validates the rest api credentials with the provided host name or ip
     *
     * @param credNames string array of credential names
     * @throws ConfException thrown on exceptions occurred while validating the credentials
     */
    private void validateRestApiCredentials(String[] credNames) throws ConfException {
        // Names are tried in list order. The first one whose STATUS equals the SUCCESS code wins,
        // and later names are never contacted.
        for (String credentialProfileName : credNames) {
            try {
                // read credential details
                Properties credentialDetails = RestAPIV2Util.getCredentialsForDevice(hostName, credentialProfileName);
                if (credentialDetails == null || credentialDetails.isEmpty()) {
                    ConfConstants.LOGERR.log(Level.SEVERE, "ConfCredentialsValidator.validateRestApiCredentials() :: Credential not exist for credentialProfileName :: {0}", credentialProfileName);
                    // A name with no details for this host is skipped rather than failing the
                    // whole check.
                    continue;
                }
                // validate credentialDetails with the protocol
                EUMFactory eumFactory = new EUMFactory(EUMConstants.PROTOCOL.RESTAPI);
                Hashtable config = new Hashtable();
                config.put("credentialName", credentialProfileName);
                // The host name is added only when given, both to config and to the credential
                // details handed to the validator.
                if (hostName != null) {
                    config.put("hostName", hostName);
                    credentialDetails.put("hostName", hostName);
                }
                config.put("deviceType", deviceType);
                config.put("credentialDetails", credentialDetails);
                // get data collection xml
                String dcXML = ConfTemplateProvider.getInstance().getTemplateXML(deviceType).getDataCollectorXML();
                config.put("dcXML", dcXML);
                Properties validationProps = eumFactory.getCredentialsValidator().validateCredential(config);
                // Any other STATUS value, or a missing one, moves on to the next name.
                if (DCStatusCode.SUCCESS.getCode().equals(validationProps.getProperty("STATUS"))) {
                    ConfConstants.LOGOUT.log(Level.INFO, "ConfCredentialsValidator.validateRestApiCredentials() :: Credential {0} passed", credentialProfileName);
                    Properties responseProps = null;
                    // RESPONSE_PROPS is kept only when it is a Properties object; otherwise null
                    // is stored.
                    if (validationProps.containsKey("RESPONSE_PROPS") && validationProps.get("RESPONSE_PROPS") instanceof Properties) {
                        responseProps = (Properties) validationProps.get("RESPONSE_PROPS");
                    }
                    // credential success
                    setStatus(DCStatusCode.CREDENTIAL_SUCCESS, true, credentialProfileName, responseProps);
                    return; // genuine credential found
                }
            } catch (Exception e) {
                // An exception for any single name stops the loop and fails the constructor, even
                // if a later name could pass.
                throw new ConfException("Exception occurred while validating credentials", e);
            }
        }
        ConfConstants.LOGERR.log(Level.SEVERE, "ConfCredentialsValidator.validateRestApiCredentials() :: No credentials passed for {0}", credentialsName);
        // Reached when no name passed or every name was skipped. The result is
        // CREDENTIAL_NOT_EXIST with no valid name and no response properties.
        setStatus(DCStatusCode.CREDENTIAL_NOT_EXIST); // none of the credentials passed
    }

    /**
     * method sets data collection status
     *
     * @param dcStatusCode data collection status code
     */
    private void setStatus(DCStatusCode dcStatusCode){
        setStatus(dcStatusCode,false, null, null);
    }

    private void setStatus(DCStatusCode dcStatusCode, boolean isValidCredExist){
        setStatus(dcStatusCode, isValidCredExist, null, null);
    }

    /**
     * All four result fields are overwritten together, so nothing from an earlier call survives.
     */
    private void setStatus(DCStatusCode dcStatusCode, boolean isValidCredExist, String validCredName, Properties responseProps){
        this.dcStatusCode = dcStatusCode;
        this.isValidCredExist = isValidCredExist;
        this.validCredName = validCredName;
        this.responseProps = responseProps;
    }

    /**
     * method returns the data collection status code
     *
     * @return data collection status code
     */
    public String getCode() {
        return this.dcStatusCode.getCode();
    }

    /**
     * method returns the data collection status message
     *
     * @return data collection status message
     */
    public String getMessage() {
        return this.dcStatusCode.getMessage();
    }

    /**
     * method returns whether valid credential exist
     *
     * @return valid credential exist
     */
    public boolean isValidCredExist() {
        return isValidCredExist;
    }

    /**
     * method returns the valid credential name
     *
     * @return valid credential name
     */
    public String getValidCredName() {
        return validCredName;
    }

    /**
     * method returns response properties
     * @return response properties
     */
    public final Properties getResponseProps() {
        // The returned object holds the stored one as defaults. getProperty and
        // stringPropertyNames see its String entries, but get, size and keySet report an empty
        // table.
        return responseProps != null ? new Properties(responseProps) : null;
    }

    /**
     * method returns string representation of this class
     *
     * @return ConfCredentialsValidator details in string format
     */
    @Override
    public String toString() {
        return "ConfCredentialsValidator{protocol='" + this.protocol.name() + "', deviceType='" + this.deviceType + "', hostName='" + this.hostName + "', credentialsName='" + this.credentialsName + "', dcStatusCode='" + this.dcStatusCode + "', isValidCredExist='" + this.isValidCredExist + "', validCredName='" + this.validCredName + "'}";
    }

}

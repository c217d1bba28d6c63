/* Stand-in for the host's CredentialManager (framework side): reads stored credential profiles. */
package com.adventnet.me.itom.framework.credential;

import java.util.Properties;

import com.adventnet.me.opmanager.server.api.APIDBUtil;

public class CredentialManager {

    private static final CredentialManager INSTANCE = new CredentialManager();

    public static CredentialManager getInstance() {
        return INSTANCE;
    }

    /** The details of a REST API credential (see APIDBUtil.getCredentialDetails); empty for any other name. */
    public Properties getRESTAPICredentialDetails(String credentialName) {
        Properties details = APIDBUtil.getInstance().getCredentialDetails(credentialName);
        if (!"REST API".equals(details.getProperty("type"))) {
            return new Properties();
        }
        return details;
    }
}

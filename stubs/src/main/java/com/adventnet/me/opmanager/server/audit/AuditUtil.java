/* Stand-in for the host's AuditUtil: the server's audit trail of user and system actions, written to the log. */
package com.adventnet.me.opmanager.server.audit;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AuditUtil {

    private static final AuditUtil INSTANCE = new AuditUtil();
    private static final Logger LOG = Logger.getLogger(AuditUtil.class.getName());

    public static AuditUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Records an entry (keys OPERATIONID, TIME, LEVEL, DESCRIPTION, MOID, USERNAME, CLIENTADDRESS).
     * Values are read with get, since LEVEL may be an Integer.
     */
    public void auditEntry(Properties auditProps) {
        LOG.log(Level.INFO, "Audit: operation={0} user={1} level={2} : {3}", new Object[]{auditProps.get("OPERATIONID"),
                auditProps.get("USERNAME"), auditProps.get("LEVEL"), auditProps.get("DESCRIPTION")});
    }
}

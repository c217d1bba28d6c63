/* Stand-in for the host's server utilities: the API registry, edition flags, server parameters and message lookup. */
package com.adventnet.nms.util;

import com.adventnet.nms.poll.PollAPIImpl;
import com.adventnet.nms.topodb.TopoAPIImpl;

public class NmsUtil {

    // Edition flags; all false means a stand-alone server.
    public static boolean isProbe = false;
    public static boolean isOPMEE_OR_OPMPlusEE = false;
    public static boolean isMSPEdition = false;
    public static boolean isOPMCentral_OR_OPMPlusCentral = false;
    public static boolean isMSPCentral = false;
    public static boolean isOPMProbe_OR_OPMPlusProbe = false;
    public static boolean isMSPProbe = false;
    public static boolean leeEnabled = false;

    private NmsUtil() {
    }

    /** "TopoAPI" and "PollAPI" give the single topology and poll API; other names give null. */
    public static Object getAPI(String name) {
        if ("TopoAPI".equals(name)) {
            return TopoAPIImpl.getInstance();
        }
        if ("PollAPI".equals(name)) {
            return PollAPIImpl.getInstance();
        }
        return null;
    }

    /** A system property of that name wins; otherwise CHAR_ENCODING is UTF-8 and DEVELOPMENT_MODE is false. */
    public static String getParameter(String name) {
        String value = System.getProperty(name);
        if (value != null) {
            return value;
        }
        switch (name) {
            case "CHAR_ENCODING":
                return "UTF-8";
            case "DEVELOPMENT_MODE":
                return "false";
            default:
                return null;
        }
    }

    /** 2 on a probe, 1 otherwise. */
    public static int getServerRole() {
        return isProbe ? 2 : 1;
    }

    /** The numeric key of this probe: parameter PROBE_KEY, 1 by default. */
    public static String getProbeKey() {
        String key = getParameter("PROBE_KEY");
        return key != null ? key : "1";
    }

    /** Localized text for a message key. No message bundle is installed, so the key (or pattern) is returned as it is. */
    public static String GetString(String key) {
        return key;
    }
}

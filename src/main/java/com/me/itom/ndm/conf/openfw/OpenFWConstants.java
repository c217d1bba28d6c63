/*
 * Shared constants for the OpenFW feature. They cover the output and error loggers, the names and
 * numeric codes of script types, keys for tracking success and failure, and the SystemSettings
 * property that switches the feature on. They also cover table and column naming, data type codes,
 * allow-lists and a temporary script directory. Everything is static and final, and the private
 * constructor keeps the class from being instantiated.
 */
package com.me.itom.ndm.conf.openfw;

import com.adventnet.nms.util.FileConstants;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class OpenFWConstants    {

    /**
     * LOGOUT takes informational messages and LOGERR takes severe errors, as OpenFWCCUtil uses
     * them.
     */
    public static final Logger LOGOUT = Logger.getLogger("com.me.itom.ndm.out");
    public static final Logger LOGERR = Logger.getLogger("com.me.itom.ndm.err");

    public static final String OPENFW_SCRIPT_TYPE_DISCOVERY = "discovery";
    public static final String OPENFW_SCRIPT_TYPE_MONITOR = "monitor";

    public static final String OPENFW_PROTOCOL = "SCRIPT_POLL";
    public static final String OPENFW_PROTOCOL_SCRIPT_POLL_V1 = "ScriptPollV1";
    public static final String OPENFW_HIDDEN_PD_POLICY_PREFIX = "HIDDEN_MONITOR_SCRIPT_PD_";

    public static final String OPENFW_THREAD_NAME = "openfw_poll";

    public static final int OPENFW_SCRIPT_TYPE_DISCOVERY_INT = 1;
    public static final int OPENFW_SCRIPT_TYPE_MONITOR_INT = 2;

    public static final String OPENFW_METRACK_ENABLE_SUCCESS = "enableOpenFW_success";
    public static final String OPENFW_METRACK_ENABLE_FAILURE = "enableOpenFW_failure";
    public static final String OPENFW_METRACK_ADD_SCRIPT_SUCCESS = "addOpenFWScript_success";
    public static final String OPENFW_METRACK_ADD_SCRIPT_FAILURE = "addOpenFWScript_failure";
    public static final String OPENFW_METRACK_ADD_MONITOR_SUCCESS = "addOpenFWMonitor_success";
    public static final String OPENFW_METRACK_ADD_MONITOR_FAILURE = "addOpenFWMonitor_failure";
    public static final String OPENFW_METRACK_ADD_DEVICE_TEMPLATE_SUCCESS = "addOpenFWDeviceTemplate_success";
    public static final String OPENFW_METRACK_ADD_DEVICE_TEMPLATE_FAILURE = "addOpenFWDeviceTemplate_failure";
    public static final String OPENFW_METRACK_ADD_DEVICE_SUCCESS = "addOpenFWDevice_success";
    public static final String OPENFW_METRACK_ADD_DEVICE_FAILURE = "addOpenFWDevice_failure";

    public static final String OPENFW_MODULE_NAME = "OpManager";

    public static final String OPENFW_TABLE_DETAILS_BKP_FILE = "DTTableDetails.json";

    /**
     * OpenFWCCUtil matches this against SystemSettings.PROPNAME; a PROPVAL of "true" in any letter
     * case enables loading the credential cache.
     */
    public static final String OPENFW_ENABLE_SCRIPT_DISCOVERY = "enableScriptDiscovery";

    public static final int OPENFW_SCRIPT_ENABLED = 1;
    public static final int OPENFW_DISCOVERY_SCRIPT_DISABLED = 2;
    public static final int OPENFW_MONITOR_SCRIPT_DISABLED = 3;

    public static final int DDA_SCALAR_TEXT_COLUMN_MAX_LEN = 250;
    public static final int DDA_TABULAR_COLUMN_MAX_LEN = -1;
    public static final String DDA_TABLE_NAME_PREFIX = "DFTable";
    public static final String DDA_COLUMN_NAME_PREFIX = "DF";

    /**
     * Each constant carries an int ID. MOID uses -1, and the other three reuse the values 1 to 3
     * of the COLUMN_TYPE_* ints declared below.
     */
    public enum DDA_DATA_TYPE {
        MOID(-1),
        SCALAR_TEXT(1),
        SCALAR_NUMERIC(2),
        TABULAR(3);

        private final int typeID;

        /**
         * Filled in the static block, which runs after all constants exist, so getType can map an
         * ID back to its constant in constant time.
         */
        private static final Map<Integer, DDA_DATA_TYPE> LOOKUP = new HashMap<>();
        static {
            for (DDA_DATA_TYPE type : DDA_DATA_TYPE.values()) {
                LOOKUP.put(type.getTypeID(), type);
            }
        }
        DDA_DATA_TYPE(int typeID) {
            this.typeID = typeID;
        }

        public int getTypeID() {
            return this.typeID;
        }

        public static DDA_DATA_TYPE getType(int id) {
            // The null default makes this behave like get. Unknown IDs such as 0 or 4 return null,
            // so callers must check for it.
            return LOOKUP.getOrDefault(id, null);
        }
    }

    public static final int COLUMN_TYPE_SCALAR_TEXT = 1;
    public static final int COLUMN_TYPE_SCALAR_NUMERIC = 2;
    public static final int COLUMN_TYPE_TABULAR = 3;
    public static final String COLUMN_TYPE_SCALAR_TEXT_STR = "SCALAR_TEXT";
    public static final String COLUMN_TYPE_SCALAR_NUMERIC_STR = "SCALAR_NUMERIC";
    public static final String COLUMN_TYPE_TABULAR_STR = "TABULAR";

    /**
     * Arrays.asList gives a fixed-size list: add and remove throw UnsupportedOperationException,
     * though set still changes elements.
     */
    public static final List<String> ALLOWED_MONITOR_TYPES = Arrays.asList("performanceMonitors");

    public static final List<String> DEFAULT_ALLOWED_SCRIPT_EXECUTION_DIRS = Arrays.asList("${TempDir}", "${UserHomeDir}");

    public static final List<String> ALLOWED_CREDENTIAL_TYPES = Arrays.asList("SNMP v1/v2", "SNMP v3", "Windows", "Linux", "REST API");

    public static final int REDISCOVERY_ACTION_UNMANAGE = 1;
    public static final int REDISCOVERY_ACTION_DELETE = 2;

    /**
     * Built once at class initialisation from the product temp directory plus the platform
     * separator, giving a path ending in "openfw".
     */
    public static final String SCRIPT_TEMP_DIR = FileConstants.OPM_TEMP_DIR + File.separator + "openfw";

    private OpenFWConstants(){

    }
}

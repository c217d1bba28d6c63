package com.me.itom.ndm.conf.snap.util;

import com.me.itom.ndm.conf.ConfConstants;
import com.me.itom.ndm.conf.ConfUtil;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Constants and configuration values for SNAP configuration processing
 * 
 * The class provides:
 * - File paths for SNAP configuration files
 * - Default field mappings and hidden field configurations
 * - Widget type mappings for SnapCollections
 * - Monitor field configurations
 * - Allowed default field lists
 */
public class SnapConfigConstants {
    
    /**
     * These are the same logger objects as in ConfConstants, so their levels and handlers are
     * shared.
     */
    public static final Logger LOG_OUT = ConfConstants.LOGOUT;
    public static final Logger LOG_ERR = ConfConstants.LOGERR;

    /** Mapping of SNAP collection types to dashboard widget types */
    public static final Map<String, String> WIDGETS_TYPE_MAP;
    
    /** Default SNAP configuration version */
    public static final String DEFAULT_SNAP_VERSION = "1.0";
    
    // File system paths for SNAP configuration
    private static final String CONF_OPMANAGER_PATH = ConfUtil.getAppHome() + File.separator + "conf" + File.separator + "OpManager";
    /**
     * Paths are built once when the class loads, from the app home at that moment.
     */
    public static final String SNAP_CONFIG_PATH = CONF_OPMANAGER_PATH + File.separator + "devicetemplate" + File.separator + "snap-config";
    public static final String DEFAULT_SNAP_CONFIG_XML = SNAP_CONFIG_PATH + File.separator + "default-snap-config.xml";
    public static final String SNAP_CONFIG_XSD = SNAP_CONFIG_PATH + File.separator + "snap-config.xsd";
    public static final String SNAP_CONFIG_PROPS_XML = SNAP_CONFIG_PATH + File.separator + "snapconfig-props.xml";
    /**
     * The trailing separator lets a file name be appended directly.
     */
    public static final String CUSTOM_SNAP_CONFIG_PATH = SNAP_CONFIG_PATH + File.separator + "custom" + File.separator;
    
    // Default field names for rowmap fields
    public static final String FIELD_CATEGORY = "snap_category";
    public static final String FIELD_DEVICE_NAME = "snap_deviceName";
    public static final String FIELD_DEVICE_TYPE = "snap_deviceType";
    public static final String FIELD_DNS_NAME = "snap_dnsName";
    public static final String FIELD_IP_ADDRESS = "snap_ipAddress";
    public static final String FIELD_MO_NAME = "snap_moName";
    public static final String FIELD_PARENT_DEVICE_NAME = "snap_parentDeviceName";
    public static final String FIELD_STATUS = "snap_status";
    public static final String FIELD_STATUS_STR = "snap_statusStr";
    
    // Monitor value prefixes and field names
    public static final String MONITOR_VALUE_PREFIX = "monitor:";
    public static final String MONITOR_INSTANCE_FIELD = "instance";
    public static final String MONITOR_VALUE_FIELD = "value";
    
    /** Allowed default field values that can be used in SNAP configurations */
    public static final List<String> ALLOWED_DEFAULT_FIELD_VALUES = 
            Collections.unmodifiableList(Arrays.asList(FIELD_DEVICE_NAME, FIELD_IP_ADDRESS, FIELD_STATUS, 
            FIELD_DNS_NAME, FIELD_DEVICE_TYPE, FIELD_CATEGORY, FIELD_PARENT_DEVICE_NAME));
    
    /** Allowed logical default field values */
    public static final List<String> ALLOWED_LOGICAL_DEFAULT_FIELD_VALUES = 
            Collections.unmodifiableList(Arrays.asList(FIELD_DEVICE_NAME, FIELD_STATUS, 
            FIELD_DEVICE_TYPE, FIELD_PARENT_DEVICE_NAME));
    
    /** Mapping of visible fields to their hidden counterparts */
    public static final Map<String, String> DEFAULT_HIDDEN_FIELD_MAP = 
            Collections.unmodifiableMap(new HashMap<String, String>() {{
                put(FIELD_DEVICE_NAME, FIELD_MO_NAME);
                put(FIELD_STATUS, FIELD_STATUS_STR);
            }});
    
    /** Mapping of fields to their formatter resources */
    public static final Map<String, String> DEFAULT_FIELD_FORMATTER_MAP =
            Collections.unmodifiableMap(new HashMap<String, String>() {{
                put(FIELD_DEVICE_NAME, "ndmSnapshotDeviceMOFormatter");
                put(FIELD_STATUS, "ndmSnapshotDeviceStatusFormatter");
            }});

    static {
        Map<String, String> widgetTypesMap = new HashMap<>();
        widgetTypesMap.put("keyvalue", "KeyValue");
        widgetTypesMap.put("table", "Grid");
        WIDGETS_TYPE_MAP = Collections.unmodifiableMap(widgetTypesMap);
    }
}

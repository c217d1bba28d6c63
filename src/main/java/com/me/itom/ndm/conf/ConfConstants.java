/*
 * Holds the shared loggers, file paths under the application home, property keys, enums for delete
 * scope, rediscovery retention, data types and comparison criteria, and the fixed list of allowed
 * device types. The static fields are set once, when the class loads.
 */
package com.me.itom.ndm.conf;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

public class ConfConstants {

	public static final Logger LOGOUT = Logger.getLogger("com.me.itom.ndm.out");
	public static final Logger LOGERR = Logger.getLogger("com.me.itom.ndm.err");

	/**
	 * The application home is read once through ConfUtil when the class loads. Java runs static
	 * initializers in text order, so this field must stay above the path constants below;
	 * otherwise they would be built from null and start with "null".
	 */
	public static final String SERVER_HOME_PATH = ConfUtil.getAppHome();
	public static final boolean IS_TEST_MODE = ConfUtil.isTestMode();

	public static final String DEVICE_TYPE_CONF_PATH = SERVER_HOME_PATH + File.separator + 
	        "conf" + File.separator + "OpManager" + File.separator + "device-config.xml";
	public static final String DEVICE_TEMPLATE_PATH = SERVER_HOME_PATH + File.separator + 
	        "conf" + File.separator + "OpManager" + File.separator + "devicetemplate";
        /**
         * ConfDiscoveryHandler passes this value as the netmask for every device it hands to
         * NetworkDiscovery.
         */
        public static final String DEFAULT_NETMASK = "255.255.255.0";
	public static final String IP_ADDRESS = "ipAddress";
	public static final String MO_NAME = "name";
	public static final String MO_DISPLAY_NAME = "displayName";
	
	public static final String DISCOVERY_ADDITIONAL_PROPS = "discovery.additional.props";
	
	public enum DELETE_SCOPE {
		SELF, 
		ALL_CHILDREN
	};
	
	public enum REDISCOVERY_RETENTION_POLICY {
		UNMANAGE, DELETE
	};
	
	public enum DATATYPE {
		CHAR, INTEGER, BIGINT, BOOLEAN, DOUBLE, LONG, DATETIME
	};
	
	public enum CONDITION_CRITERIA {
		EQUALS,
		NOT_EQUALS,
		GREATER_THAN,
		LESS_THAN,
		GREATER_THAN_OR_EQUALS,
		LESS_THAN_OR_EQUALS,
		CONTAINS,
		NOT_CONTAINS,
		STARTS_WITH,
		ENDS_WITH,
		MATCHES,
		NOT_MATCHES,
		IS_NULL,
		IS_NOT_NULL,
		IS_EMPTY,
		IS_NOT_EMPTY
	};
	
	public static final String EXECUTION_TYPE_ASYNC = "async";
	public static final String EXECUTION_TYPE_SYNC = "sync";
	
        public static final int MAX_DEPENDENT_MONITOR_DEPTH = 3;
        
	/**
	 * The list is wrapped as unmodifiable, so add or remove calls throw
	 * UnsupportedOperationException. Entries are matched as exact strings, including case and
	 * spaces.
	 */
	public static final List<String> CONF_V1_ALLOWED_DEVICE_TYPES = Collections.unmodifiableList(Arrays.asList(
		"Proxmox Cluster",     
		"Proxmox Node",
		"Proxmox Virtual Machine",         
		"Proxmox Container",
		"Proxmox Storage",
		"Proxmox Resource Pool"
	));
}

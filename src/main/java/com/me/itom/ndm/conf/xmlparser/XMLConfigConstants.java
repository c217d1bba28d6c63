/*
 * Gathers the element and attribute names read from the device-type and device-template XML files,
 * a few Java package and name prefixes, and two enums. ConfTemplateProvider reads the first
 * devices element and the first protocols element, then takes the device type, template and
 * protocol name attributes from their children. Version turns a configured version string into a
 * supported template version, defaulting when none is given and rejecting any text it does not
 * recognise.
 */
package com.me.itom.ndm.conf.xmlparser;

public class XMLConfigConstants
{
    // Devices.xml tags
	// Device Parent Types      
	public static final String DEVICES = "devices";
	/**
	 * Each device child of the first devices element is read in turn; if the devices element is
	 * absent, item(0) is null and the whole device load fails and is logged.
	 */
	public static final String DEVICE = "device";
	/**
	 * Both type and template must be present on every device element; a missing attribute makes
	 * getNamedItem return null and stops loading the remaining devices.
	 */
	public static final String TYPE = "type";
	/**
	 * The template value is joined to the template directory and made canonical, so a value such
	 * as ../x.xml that climbs out of that directory is rejected with a ConfException.
	 */
	public static final String TEMPLATE = "template";

	// Protocol
	public static final String NAME = "name";
	public static final String CHILD_TYPE = "child-type";
	public static final String CHILD_ASYNC = "child-async";
	public static final String MOHANDLER = "mohandler";
	public static final String PROTOCOLS = "protocols";
	/**
	 * Protocol names come from the name attribute of each protocol element under the first
	 * protocols element, and the collected set is then made unmodifiable.
	 */
	public static final String PROTOCOL = "protocol";

	// device-template.xml tags
	// Device Description Tags		 
	public static final String DEVICE_DESCRIPTION = "device-description";
	public static final String DATA_COLLECTOR_CLASS = "datacollector-class";
	/**
	 * This value and the next are Java package prefixes rather than XML tag names.
	 */
	public static final String DATA_COLLECTOR_CLASS_FW_PACKAGE_PREFIX = "com.me.itom.ndm.eum.protocol";
	public static final String DATA_COLLECTOR_CLASS_PACKAGE_PREFIX = "com.me.itom.ndm.eum.datacollection.devicetype";
	public static final String DATA_COLLECTOR_XML = "datacollector-xml";
	public static final String DATA_COLLECTOR_XML_NAME_PREFIX = "dc-";
	public static final String DISCOVER_ASYNC = "discover-async";
	public static final String THREAD_POOL = "thread-pool";
	public static final String EXECUTOR_SERVICE = "executor-service";
	public static final String PROCESSOR_CLASS = "processor-class";
	public static final String REPORTING_DEVICE_TYPE = "reporting-device-type";	
	public static final String ENABLE_GROUPED_API_EXECUTION = "enable-grouped-api-execution";

	// Delete Tags
	public static final String DELETE_SCOPE = "delete-scope";
	public static final String PRESERVE_ON_PARENT_DELETE = "preserve-on-parent-delete";
	public static final String RETENTION_ON_REDISCOVERY = "retention-on-rediscovery";

	/**
	 * Holds a Java package prefix rather than an XML tag name.
	 */
	public static final String PROCESSOR_CLASS_PACKAGE_PREFIX = "com.me.itom.ndm.conf";
	
	// DataCollection Configuration Tags
	public static final String CONFIG_DATA = "config-data";
	public static final String TABLE_DEFINITION = "table-definition";
	public static final String REQUIRED = "required";
	public static final String COLUMN = "column";
	public static final String XML_NODE = "xml-node";
	public static final String XML_NAME = "xml-name";
	public static final String PRIMARY = "primary";
	public static final String UNIQUE_VALUE_GENERATION = "uniquevalue-generation";
	/**
	 * Holds the literal text null, which is a real string and differs from a Java null reference.
	 */
	public static final String NULL = "null";	
	
	// Column Attributes Tags
	public static final String DATA_TYPE = "data-type";
	public static final String DEFAULT_VALUE = "default-value";		
	public static final String VALUE = "value";
	
	// Additional Configuration Tags
	public static final String ADDITIONAL_CONFIG = "additional-config";
	public static final String PROPERTY = "property";
	public static final String CONFIGURATION = "configuration";
	public static final String DATA_PROCESSOR = "data-processor";
	public static final String POLLED_DATA = "polled-data";
	public static final String PD = "pd";
	public static final String AGENT = "agent";
	public static final String TIME_VAL = "timeval";
	public static final String POLICY_NAME = "policyname";
	public static final String GROUP_NAME = "groupname";
	public static final String PARENT_OBJ = "parentobj";
	public static final String REPORT_SERVER = "reportserver";
	public static final String IS_MULTIPLE_INSTANCE="is-multiple-instance";
	public static final String RESPONSE_PROPAGATION ="response-propagation";
	
	// Key Tags
	public static final String DATA = "data";
	public static final String XML_KEY = "xml-key";
	public static final String PARAM_NAME = "param-name";
	public static final String UNIQUE = "unique";
	
	// Condition tag
	public static final String CONDITION = "condition";
	public static final String CRITERIA = "criteria";
	
	public static final String MONITORS = "monitors";
	public static final String MONITOR = "monitor";
	public static final String PD_NAME = "pd-name";
	public static final String PRE_LOAD_DATAS = "pre-loaddatas";
	public static final String PRE_LOAD_DATA = "pre-loaddata";
	public static final String QUERY = "query";
	public static final String CACHE = "cache";
	public static final String CACHE_NAME = "cache-name";		
	public static final String EXECUTION = "execution";	
	public static final String DEPENDENT_MONITORS = "dependent-monitors";
	public static final String DEPENDENT_MONITOR = "dependent-monitor";
	public static final String MONITOR_REF = "monitor-ref";
	public static final String DATA_FROM_PARENT = "data-from-parent";
	public static final String IS_BULK_MONITOR = "is-bulk-monitor";
	public static final String ADDITIONAL_FIELD_REF = "additional-field-ref";	
	
	// DataDictionary Tags
	public static final String VERSION = "version";
	public static final String FIELD = "field";
	/**
	 * Has the same value as NAME, so both constants match the same name attribute.
	 */
	public static final String FIELD_NAME = "name";
	public static final String DISPLAY_NAME = "displayname";
	public static final String COLUMN_TYPE = "column-type";
	public static final String IS_MO_PROPS = "ismoprops";
	public static final String IS_UNIQUE = "isUnique";
	public static final String IS_MANDATORY = "isMandatory";
	
	public enum EntityType
	{
		LOGICAL_ENTITY,
		CATEGORY
	}
	
	/**
	 * Each constant is bound to the exact version text expected in a template.
	 */
	public enum Version 
	{
	    V1_0("1.0"),
	    V2_0("2.0");
		
		private final String version;

		private Version(String version) {
			this.version = version;
		}
		
		public String getVersion() {
			return this.version;
		}
		
		/**
		 * Blank or missing input defaults to V1_0; otherwise the text must equal a constant's
		 * version exactly, so 2.0 gives V2_0 while 2 or 3.0 ends in a ConfParsingException.
		 */
		public static Version toType(String version) throws ConfParsingException {
			if (version == null || version.isEmpty()) {
				return Version.V1_0;
			}
		    // Checks values in declaration order with no trimming or case folding, so input with a
		    // leading space such as " 2.0" matches nothing and is rejected.
		    for (Version type : Version.values()) {
		        if (type.version.equals(version)) {
		            return type;
		        }
		    }
		    throw new ConfParsingException("Unsupported version '"+version+"' configured");
		}
	}
	
}

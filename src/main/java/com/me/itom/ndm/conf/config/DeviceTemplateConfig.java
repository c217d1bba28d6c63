/*
 * Loads one device template XML into an in-memory configuration object and checks it against the
 * platform's rules before marking it usable. loadFile parses the file and passes the document to
 * loadData. loadData reads the root element's attributes first, then the additional-config,
 * config-data, polled-data, response-propagation, monitor and device-snapshot sections, and throws
 * ConfParsingException at the first invalid value. Some checks read the child device templates
 * through ConfTemplateProvider, so their results depend on which of those templates are already
 * available. The shared ConfExecService given to the constructor receives the thread count for the
 * named executor-service and later supplies the executor. The other methods are getters and
 * lookups over the parsed state, mostly monitors grouped by polled data name.
 */
package com.me.itom.ndm.conf.config;

import com.adventnet.me.opmanager.server.devicetype.DevicePackageHandler;
import com.adventnet.persistence.DataAccessException;
import com.me.itom.ndm.conf.ConfConstants;
import com.me.itom.ndm.conf.ConfException;
import com.me.itom.ndm.conf.ConfUtil;
import com.me.itom.ndm.conf.openfw.config.FieldConfig;
import com.me.itom.ndm.conf.server.ConfExecService;
import com.me.itom.ndm.conf.server.DefaultConfDCProcessor;
import com.me.itom.ndm.conf.snap.model.DeviceSnapshot;
import com.me.itom.ndm.conf.snap.parser.SnapConfigParseException;
import com.me.itom.ndm.conf.snap.parser.SnapConfigXMLParser;
import com.me.itom.ndm.conf.xmlparser.ConfParsingException;
import com.me.itom.ndm.conf.xmlparser.ConfTemplateProvider;
import com.me.itom.ndm.conf.xmlparser.XMLConfigConstants;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An instance is filled once by loadFile, and isFileLoaded stays false until every section read by
 * loadData has passed its checks.
 */
public class DeviceTemplateConfig {

    /**
     * Set to true only as the last step of loadData and reset to false when loadFile fails, so a
     * partly filled instance reports false.
     */
    private boolean isFileLoaded = false;
    private String deviceType = null;
    private String protocol = null;
    private String dataCollectorClass = null;
    private String dataCollectorXML = null;
    private boolean discoverAsync = false;
    private boolean enableGroupedApiExecution = false;
    private String mohandler = null;
    private String classInstance;
    /**
     * Zero means no thread-pool attribute was read; when the attribute is given, loadData keeps
     * the value within 1 to 5.
     */
    private int threadPoolSize = 0;
    private String execServiceName = null;
    /**
     * Each value is a String, a List of trimmed Strings for a comma-separated value, or a TreeMap
     * of property name to converted value, depending on how the configuration element is written.
     */
    private Properties additionalConfig = new Properties();
    /**
     * Used unless the template names its own processor-class.
     */
    private String processorClass = DefaultConfDCProcessor.class.getName();
    private String reportingDeviceType = null;
    private ConfConstants.DELETE_SCOPE deleteScope = ConfConstants.DELETE_SCOPE.ALL_CHILDREN;
    private boolean preserveOnParentDelete = false;
    private ConfConstants.REDISCOVERY_RETENTION_POLICY retentionOnRediscovery = ConfConstants.REDISCOVERY_RETENTION_POLICY.UNMANAGE;
    private String responsePropagationKey;
    /**
     * Maps each response-propagation xml-key to its param-name; when a key repeats, the later
     * value is kept.
     */
    private Map<String, String> responsePropagationData = new HashMap<>();
    /**
     * Holds the xml-keys whose data element carries unique="true".
     */
    private Set<String> uniqueResponsePropagationData = new HashSet<>();
    /**
     * Filled from the comma-separated child-type attribute, and read by the dependent monitor
     * check and the discovery property check.
     */
    private List<String> childDeviceTypes = new ArrayList<>();
    private boolean childAsync = false;
    /**
     * Keyed by table name in document order; filled only for templates below conf version 2.0.
     */
    private Map<String, TableDefinitionConfig> configTableMap = new LinkedHashMap<>();
    private List<PdConfig> pds = new ArrayList<>();

    /**
     * Maps a polled data name to its monitors in document order; loadData allows at most two
     * monitors for each name.
     */
    private Map<String, List<MonitorConfig>> monitorConfigMap = new HashMap<>();

    private boolean isConfV2 = false;
    private String version = null;
    /**
     * Maps field name to field, filled only for conf version 2.0 templates.
     */
    private Map<String, FieldConfig> inventoryFields = new HashMap<>();
    /**
     * Stays null unless the template is version 2.0.
     */
    private XMLConfigConstants.EntityType entityType = null;
    private DeviceSnapshot deviceSnapshot = null;

    /**
     * Shared with the caller; the executor-service attribute registers its thread count here, and
     * getExecServiceObj reads executors back from it.
     */
    private ConfExecService execServiceObj;
    private SnapConfigXMLParser snapParser = new SnapConfigXMLParser();

    public DeviceTemplateConfig(ConfExecService execServiceObj) {
        this.execServiceObj = execServiceObj;
    }

    public boolean isFileLoaded() {
        return isFileLoaded;
    }

    /**
     * Throws ConfParsingException for a missing file, a parse failure or any rule that loadData
     * rejects. The missing-file exception is raised inside the try, so the catch below also logs
     * it and wraps it again with the generic loading message.
     */
    public void loadFile(String deviceTemplatePath) throws ConfParsingException {
        try {
            File templateFile = new File(deviceTemplatePath);
            if (!templateFile.exists()) {
                ConfUtil.throwConfParsingException(templateFile.getAbsolutePath() + " does not exist");
            }
            Document deviceTemplateDoc = ConfUtil.parseXML(deviceTemplatePath);
            deviceTemplateDoc.getDocumentElement().normalize();
            loadData(deviceTemplateDoc);
        } catch (Exception e) {
            isFileLoaded = false;
            ConfConstants.LOGERR.log(Level.SEVERE, "DeviceTemplateConfig.loadFile() :: Exception while loading device template : "+deviceTemplatePath, e);
            ConfUtil.throwConfParsingException("Exception while loading device template : "+deviceTemplatePath, e);
        }
    }

    /**
     * Reads the device-description root and its sections in a fixed order, and later steps depend
     * on earlier ones: thread-pool before executor-service, version before data-type checks in
     * additional-config, and child-type before the discovery properties and dependent monitors
     * that refer to it.
     */
    private void loadData(Document deviceTemplateDoc) throws ConfParsingException, SnapConfigParseException {

        Element rootElement = deviceTemplateDoc.getDocumentElement();
        // A blank or whitespace-only type is rejected, but a type that passes is stored as
        // written, untrimmed.
        if(rootElement.getAttribute("type").trim().isEmpty()) {
            ConfUtil.throwConfParsingException("'type' is not specified in 'device-description' element");
        }
        this.deviceType = rootElement.getAttribute("type");
        String protocol = rootElement.getAttribute("protocol");
        if(!ConfTemplateProvider.getInstance().isSupportedProtocol(protocol)) {
            ConfUtil.throwConfParsingException("Unsupported 'protocol' [ "+protocol+" ] is specified in 'device-description' element");
        }
        this.protocol = protocol;
        ConfUtil.setAttributeIfPresent(rootElement, "datacollector-class", attrValue -> {
            if(attrValue == null || attrValue.trim().isEmpty()) {
                ConfUtil.throwConfParsingException("datacollector-class is not specified in 'device-description' element");
            }
            // The class name must start with one of these two package prefixes; any other value is
            // rejected.
            if (!attrValue.startsWith("com.me.itom.ndm.eum.protocol") && !attrValue.startsWith("com.me.itom.ndm.eum.datacollection.devicetype")) {
                ConfUtil.throwConfParsingException("Invalid datacollector-class [ "+attrValue+" ] is specified in 'device-description' element");
            }
            this.dataCollectorClass = attrValue;
        });
        ConfUtil.setAttributeIfPresent(rootElement, "datacollector-xml", attrValue -> {
            // The data collector XML name must begin with "dc-".
            if (!attrValue.startsWith("dc-")) {
                ConfUtil.throwConfParsingException("Invalid datacollector-xml [ "+attrValue+" ] is specified in 'device-description' element");
            }
            this.dataCollectorXML = attrValue;
        });
        ConfUtil.setAttributeIfPresent(rootElement, "discover-async", attrValue -> this.discoverAsync = Boolean.parseBoolean(attrValue));
        ConfUtil.setAttributeIfPresent(rootElement, "enable-grouped-api-execution", attrValue -> this.enableGroupedApiExecution = Boolean.parseBoolean(attrValue));
        // The accepted range is 1 to 5. For example, "8" or "0" fails the range check and "two"
        // fails parsing. The range error is a ConfParsingException, so the NumberFormatException
        // handler does not catch it.
        ConfUtil.setAttributeIfPresent(rootElement, "thread-pool", attrValue -> {
            try {
                threadPoolSize = Integer.parseInt(attrValue);
                if (threadPoolSize <= 0 || threadPoolSize > 5) {
                    ConfUtil.throwConfParsingException("Invalid thread-pool value [ "+attrValue+" ] is specified in 'device-description' element");
                }
            } catch (NumberFormatException e) {
                ConfUtil.throwConfParsingException("Invalid thread-pool [ "+attrValue+" ] is specified in 'device-description' element");
            }
        });
        // Runs after thread-pool has been read, so threadPoolSize is settled here. With
        // executor-service="x" and thread-pool="3", x is registered with 3 threads. A non-blank
        // name with no thread-pool leaves the size at 0 and is rejected.
        ConfUtil.setAttributeIfPresent(rootElement, "executor-service", attrValue -> {
            this.execServiceName = attrValue;
            if (execServiceName != null && !execServiceName.trim().isEmpty() && threadPoolSize <= 0) {
                ConfUtil.throwConfParsingException("Invalid thread-pool limit [ "+threadPoolSize+" ] is specified in 'device-description' element for executor-service [ "+execServiceName+" ]");
            }
            execServiceObj.setThreadCount(execServiceName, threadPoolSize);
        });
        // split does not trim, so "a, b" yields "a" and " b"; the list from Arrays.asList has a
        // fixed size.
        ConfUtil.setAttributeIfPresent(rootElement, "child-type", attrValue -> this.childDeviceTypes = Arrays.asList(attrValue.split(",")));
        ConfUtil.setAttributeIfPresent(rootElement, "child-async", attrValue -> this.childAsync = Boolean.parseBoolean(attrValue));
        ConfUtil.setAttributeIfPresent(rootElement, "mohandler", attrValue -> this.mohandler = attrValue);

        // The version string is normalised through Version.toType, and 1.0 templates are limited
        // to the device types in CONF_V1_ALLOWED_DEVICE_TYPES.
        this.version = XMLConfigConstants.Version.toType(rootElement.getAttribute("version")).getVersion();
        if(XMLConfigConstants.Version.V1_0 == XMLConfigConstants.Version.toType(this.version) && !ConfConstants.CONF_V1_ALLOWED_DEVICE_TYPES.contains(deviceType)) {
            ConfUtil.throwConfParsingException("Unsupported device type [ "+deviceType+" ] is specified in 'device-description' element for conf version 1.0");
        }
        // isConfV2 must be set here, before additional-config is read, because that section
        // rejects data-type on properties unless it is true. The entity type is CATEGORY when a
        // category exists for the device type, otherwise LOGICAL_ENTITY.
        if(XMLConfigConstants.Version.V2_0 == XMLConfigConstants.Version.toType(this.version)) {
            try {
                isConfV2 = true;
                this.entityType = DevicePackageHandler.getInstance().isCategoryExistsForDeviceType(deviceType) ? XMLConfigConstants.EntityType.CATEGORY : XMLConfigConstants.EntityType.LOGICAL_ENTITY;
            } catch (DataAccessException dae) {
                ConfUtil.throwConfParsingException("Error while fetching entity type for device type : "+deviceType, dae);
            }
        }
        ConfUtil.setAttributeIfPresent(rootElement, "processor-class", attrValue -> {
            // A custom processor must sit under the com.me.itom.ndm.conf package prefix.
            if (!attrValue.startsWith("com.me.itom.ndm.conf")) {
                ConfUtil.throwConfParsingException("Invalid processor-class [ "+attrValue+" ] is specified in 'device-description' element");
            }
            processorClass = attrValue;
        });
        ConfUtil.setAttributeIfPresent(rootElement, "reporting-device-type", attrValue -> {
            // The reporting device type must already be known to ConfTemplateProvider as a conf
            // device.
            if (!ConfTemplateProvider.getInstance().isConfDevice(attrValue)) {
                ConfUtil.throwConfParsingException("Invalid reporting-device-type [ "+attrValue+" ] is specified in 'device-description' element");
            }
            reportingDeviceType = attrValue;
        });
        ConfUtil.setAttributeIfPresent(rootElement, "delete-scope", attrValue -> {
            // Enum valueOf matches the constant name exactly, case included, and throws
            // IllegalArgumentException for any other name.
            if (ConfConstants.DELETE_SCOPE.valueOf(attrValue) == null) {
                ConfUtil.throwConfParsingException("Invalid delete-scope [ "+attrValue+" ] is specified in 'device-description' element");
            }
            deleteScope = ConfConstants.DELETE_SCOPE.valueOf(attrValue);
        });
        ConfUtil.setAttributeIfPresent(rootElement, "preserve-on-parent-delete", attrValue -> {
            preserveOnParentDelete = Boolean.parseBoolean(attrValue);
        });
        ConfUtil.setAttributeIfPresent(rootElement, "retention-on-rediscovery", attrValue -> {
            if (ConfConstants.REDISCOVERY_RETENTION_POLICY.valueOf(attrValue) == null) {
                ConfUtil.throwConfParsingException("Invalid retention-on-rediscovery [ "+attrValue+" ] is specified in 'device-description' element");
            }
            retentionOnRediscovery = ConfConstants.REDISCOVERY_RETENTION_POLICY.valueOf(attrValue);
        });
        // Only the first additional-config element is used, and getElementsByTagName searches all
        // descendants, not just direct children.
        NodeList additionalConfigList = rootElement.getElementsByTagName("additional-config");
        if (additionalConfigList.getLength() > 0) {
            Node additionalConfigNode = additionalConfigList.item(0);
            NodeList configurations = ((Element) additionalConfigNode).getElementsByTagName("configuration");
            for (int i=0; i<configurations.getLength(); i++) {
                Element config = (Element) configurations.item(i);
                String name = config.getAttribute("name");
                String value = config.getAttribute("value");
                // Every configuration needs a non-empty name.
                if (name == null || name.isEmpty()) {
                    ConfUtil.throwConfParsingException("Invalid configuration [ "+name+" ] is specified in 'device-description' element");
                }
                if(value != null && !value.isEmpty()) {
                    // A comma value becomes a list of trimmed items. split drops trailing empty
                    // strings, so "a, b," gives [a, b], while "," gives an empty list, which is
                    // rejected.
                    if(value.contains(",")) {
                        List<String> list = new ArrayList<>();
                        for(String item : value.split(",")) {
                            list.add(item.trim());
                        }
                        if(list.isEmpty()) {
                            ConfUtil.throwConfParsingException("Invalid configuration [ "+name+" ] is specified in 'device-description' element");
                        }
                        additionalConfig.put(name, list);
                    } else {
                        additionalConfig.put(name, value);
                    }

                } else {
                    // With no value, the configuration is built from its property children. The
                    // TreeMap keeps them sorted by name, and each value is converted according to
                    // its data-type.
                    NodeList properties = config.getElementsByTagName("property");
                    Map<String, Object> treeMap = new TreeMap<>();
                    for(int j = 0; j < properties.getLength(); j++) {
                        Element prop = (Element) properties.item(j);
                        String propName = prop.getAttribute("name");
                        String propValue = prop.getAttribute("value");
                        String dataType = prop.getAttribute("data-type");
                        // Typed properties are allowed only in conf version 2.0 templates.
                        if(!isConfV2 && !dataType.isEmpty()) {
                            ConfUtil.throwConfParsingException("data-type is not supported in 'configuration' element for conf version below 2.0");
                        }
                        treeMap.put(propName, convertToDataType(propValue, dataType));
                    }
                    // A configuration with neither a value nor any property is rejected.
                    if(treeMap.isEmpty()) {
                        ConfUtil.throwConfParsingException("Invalid configuration [ "+name+" ] is specified in 'device-description' element");
                    }
                    additionalConfig.put(name, treeMap);
                }
            }

            /** Check for properties defined in discovery additional config and validate for correctness.
             *  Type of discovery additional config between parent and child devices must match.
             */
            if(additionalConfig.get("discovery.additional.props") != null) {
                // childDeviceTypes is already filled from child-type at this point. The stored
                // value is cast to a Map, so this check expects the discovery properties to be
                // written as property children rather than as a value attribute.
                validateChildDiscoveryProps(childDeviceTypes, (Map<String, Object>) additionalConfig.get("discovery.additional.props"));
            }
        }
        NodeList configData = rootElement.getElementsByTagName("config-data");
        if (configData.getLength() > 0) {
            // Only the first config-data element is read; version 2.0 templates describe fields,
            // and older ones describe tables.
            Element configEle = (Element) configData.item(0);
            if(isConfV2) {
                NodeList fieldNodes = configEle.getElementsByTagName("field");
                boolean isAtleastOneUnique = false;
                for (int i=0; i<fieldNodes.getLength(); i++) {
                    try {
                        Element field = (Element) fieldNodes.item(i);
                        FieldConfig fieldConfig = new FieldConfig(field);
                        if(fieldConfig.isUnique()) {
                            isAtleastOneUnique = true;
                        }
                        // A later field with the same name replaces an earlier one.
                        inventoryFields.put(fieldConfig.getName(), fieldConfig);
                    } catch (ConfException e) {
                        // Any ConfException raised by FieldConfig is reported with this
                        // column-type message.
                        ConfUtil.throwConfParsingException("Invalid column-type value specified in 'field' element");
                    }
                }
                // A version 2.0 template must mark at least one field as unique.
                if(!isAtleastOneUnique) {
                    ConfUtil.throwConfParsingException("Atleast one field should be marked as unique in 'field' element");
                }
            } else {
                NodeList tablesList = configEle.getElementsByTagName("table-definition");
                for (int i = 0; i < tablesList.getLength(); i++) {
                    Node tableNode = tablesList.item(i);
                    // A repeated table name replaces the earlier definition but keeps its original
                    // insertion position in the LinkedHashMap.
                    TableDefinitionConfig tableDefinition = new TableDefinitionConfig(tableNode);
                    configTableMap.put(tableDefinition.getTableName(), tableDefinition);
                }
            }
        }
        NodeList polledData = rootElement.getElementsByTagName("polled-data");
        if (polledData.getLength() > 0) {
            Element polledDataEle = (Element) polledData.item(0);
            // Polled data entries are kept in document order.
            NodeList pdList = polledDataEle.getElementsByTagName("pd");
            for(int i = 0; i < pdList.getLength(); i++) {
                Element pdEle = (Element) pdList.item(i);
                PdConfig pd = new PdConfig(pdEle);
                pds.add(pd);
            }
        }
        // Only the first response-propagation element is used; item(0) returns null when there is
        // none, and the section is skipped.
        Node responsePropNode = rootElement.getElementsByTagName("response-propagation").item(0);
        if(responsePropNode != null) {
            responsePropagationKey = ((Element)responsePropNode).getAttribute("name");
            NodeList dataList = ((Element)responsePropNode).getElementsByTagName("data");
            for(int dataIndex = 0; dataIndex < dataList.getLength(); dataIndex++) {
                Element currentData = (Element) dataList.item(dataIndex);
                String key = currentData.getAttribute("xml-key");
                String value = currentData.getAttribute("param-name");
                responsePropagationData.put(key, value);
                // A key counts as unique only when the unique attribute parses as true.
                if(currentData.hasAttribute("unique") && Boolean.parseBoolean(currentData.getAttribute("unique"))) {
                    uniqueResponsePropagationData.add(key);
                }
            }
        }
        // getElementsByTagName returns monitor elements at any depth, including nested ones, and
        // the parent-name test keeps only those placed directly under a monitors element.
        NodeList monitorList = rootElement.getElementsByTagName("monitor");
        for(int i = 0; i < monitorList.getLength(); i++) {
            Node monitorNode = monitorList.item(i);
            if("monitors".equals(monitorNode.getParentNode().getNodeName())) {
                MonitorConfig monitorConfig = new MonitorConfig(monitorNode);
                if(monitorConfig.getPdName() == null || monitorConfig.getPdName().isEmpty()) {
                    ConfUtil.throwConfParsingException("Polled data name is not specified for monitor [ "+monitorConfig.getMonitorName()+" ] in device template configuration");
                }
                /**
                 * Validate dependent monitors for child device type validation.
                 **/
                for (DependentMonitorConfig dmc : monitorConfig.getDependentMonitors()) {
                    // Every monitor reference of a dependent monitor must name a device type
                    // listed in child-type.
                    for (DependentMonitorConfig.MonitorRefConfig monRef : dmc.getMonitorRefs()) {
                        if (!childDeviceTypes.contains(monRef.getType())) {
                            throw new ConfParsingException(
                                    "Dependent monitor [ " + monRef.getName() + " ] is referring invalid child device type [ "
                                            + monRef.getType() + " ] which is not defined under child-device-types of parent device type [ "
                                            + deviceType + " ]");
                        }
                    }
                }
                // Monitors are grouped by polled data name in document order. Only the count is
                // checked, so a third monitor for the same name fails whatever its kind.
                monitorConfigMap.computeIfAbsent(monitorConfig.getPdName(), k -> new ArrayList<>()).add(monitorConfig);
                if (monitorConfigMap.get(monitorConfig.getPdName()).size() > 2) {
                    throw new ConfParsingException("Only two monitors (single & bulk) are allowed for a polled data [ "+monitorConfig.getPdName()+" ] in the device template configuration");
                }
            }
        }

        Element deviceSnapshotElement = (Element) rootElement.getElementsByTagName("device-snapshot").item(0);
        if (deviceSnapshotElement != null) {
            // The parsed snapshot is tagged with this template's device type as its template name.
            this.deviceSnapshot = snapParser.parseDeviceSnapshot(deviceSnapshotElement);
            this.deviceSnapshot.setTemplateName(this.deviceType);
        }

        /**
         * Validate dependent monitor recursion depth (at most 3 levels of dependent monitors).
         */
        for (List<MonitorConfig> monitorConfigs : monitorConfigMap.values()) {
            // Runs only after every monitor is grouped; each top-level dependent monitor starts
            // the count at depth 1.
            for (MonitorConfig monitorConfig : monitorConfigs) {
                for (DependentMonitorConfig dmc : monitorConfig.getDependentMonitors()) {
                    validateDependentMonitorDepth(dmc, 1);
                }
            }
        }

        // Reached only when every check above has passed.
        isFileLoaded = true;
    }

    /**
     * Follows each reference into the referenced child template's bulk monitor of that name, then
     * recurses into that monitor's dependent monitors with depth plus one. For example, parent
     * (1), child (2) and grandchild (3) pass, while one more level reaches 4 and throws. A
     * reference whose template is not loaded, or that has no bulk monitor of that name, ends the
     * chain without error.
     */
    private void validateDependentMonitorDepth(DependentMonitorConfig dmc, int depth)
            throws ConfParsingException {
        if (depth > 3) {
            throw new ConfParsingException(
                    "Dependent monitor chain exceeds maximum allowed depth of 3 for device type [ "
                            + deviceType + " ]");
        }
        for (DependentMonitorConfig.MonitorRefConfig monRef : dmc.getMonitorRefs()) {
            // Look up the referenced bulk monitor in the child device template
            DeviceTemplateConfig childTemplate = ConfTemplateProvider.getInstance()
                    .getTemplateXML(monRef.getType());
            if (childTemplate != null && childTemplate.isFileLoaded()) {
                MonitorConfig childMonitor = childTemplate.getBulkMonitorConfig(monRef.getName());
                if (childMonitor != null) {
                    for (DependentMonitorConfig childDmc : childMonitor.getDependentMonitors()) {
                        validateDependentMonitorDepth(childDmc, depth + 1);
                    }
                }
            }
        }
    }

    /**
     * Walks the child-type tree depth first and compares each child's discovery.additional.props
     * with its parent's using Objects.deepEquals; a child without the key yields null and fails
     * the comparison. getAdditionalConfig is called on the template returned for each child type,
     * so every listed child needs a template available from ConfTemplateProvider. Each child is
     * then compared with its own children, so every level must equal the top template's map.
     */
    private void validateChildDiscoveryProps(List<String> childDeviceTypes, Map<String, Object> discoveryAdditionalProps)
            throws ConfParsingException {
        for(String childDeviceType : childDeviceTypes) {
            DeviceTemplateConfig deviceTemplateConfig = ConfTemplateProvider.getInstance().getTemplateXML(childDeviceType);
            Map<String, Object> childDiscoveryAdditionalProps = (Map<String, Object>) deviceTemplateConfig.getAdditionalConfig("discovery.additional.props");
            if(!Objects.deepEquals(discoveryAdditionalProps, childDiscoveryAdditionalProps)) {
                throw new ConfParsingException("Discovery additional properties for child device type [ "+childDeviceType+" ] do not match with parent device type [ "+deviceType+" ]");
            }
            validateChildDiscoveryProps(deviceTemplateConfig.getChildDeviceTypes(), childDiscoveryAdditionalProps);
        }
    }

    /**
     * An empty or missing data-type keeps the raw string, and so does an unrecognised type name.
     * Type names match in any case, for example "integer" or "INTEGER".
     */
    private Object convertToDataType(String value, String dataType) throws ConfParsingException {
        if (dataType == null || dataType.isEmpty()) {
            return value;
        }
        switch (dataType.toUpperCase()) {
            case "BOOLEAN":
                // Only the exact lowercase strings are accepted, so "TRUE" or "yes" is rejected.
                if("true".equals(value) || "false".equals(value)) {
                    return Boolean.parseBoolean(value);
                } else {
                    throw new ConfParsingException("The configuration value [ "+ value + " ] is not valid BOOLEAN type");
                }
            case "INTEGER":
                try {
                    // A value outside int range, for example "3000000000", fails here although
                    // LONG would accept it.
                    return Integer.parseInt(value);
                } catch (NumberFormatException e) {
                    throw new ConfParsingException("The configuration value [ "+ value + " ] is not valid INTEGER type");
                }
            case "LONG":
                try {
                    return Long.parseLong(value);
                } catch (NumberFormatException e) {
                    throw new ConfParsingException("The configuration value [ "+ value + " ] is not valid LONG type");
                }
            case "DOUBLE":
                try {
                    return Double.parseDouble(value);
                } catch (NumberFormatException e) {
                    throw new ConfParsingException("The configuration value [ "+ value + " ] is not valid DOUBLE type");
                }
            default:
                return value;
        }
    }

    /**
     * Getter for the field childDeviceTypes.
     *
     * @return the field value.
     */
    public List<String> getChildDeviceTypes() {
        // Returns the template's own list, so callers share it rather than receiving a copy.
        return childDeviceTypes;
    }

    /**
     * Getter for the field childAsync.
     *
     * @return the field value.
     */
    public boolean isChildAsync() {
        return childAsync;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getDataCollectorClass() {
        return dataCollectorClass;
    }

    public String getDataCollectorXML() {
        return dataCollectorXML;
    }

    public boolean isDiscoverAsync() {
        return discoverAsync;
    }

    public boolean isEnableGroupedApiExecution() {
        return enableGroupedApiExecution;
    }

    public String getMOHandler(){
        return this.mohandler;
    }
    public Map<String, TableDefinitionConfig> getConfigTableMap() {
        return configTableMap;
    }

    public TableDefinitionConfig getConfigTableDefinition(String tableName) {
        // Returns null for a table name that was not defined.
        return configTableMap.get(tableName);
    }

    public List<PdConfig> getPds() {
        return pds;
    }

    public Object getAdditionalConfig(String additionalConfigKey) {
        // Returns a String, a List or a Map depending on how the configuration was written, or
        // null when the key was not configured.
        return this.additionalConfig.get(additionalConfigKey);
    }

    /**
     * Getter for the field responsePropagationKey.
     *
     * @return the field value.
     */
    public String getResponsePropagationKey() {
        return responsePropagationKey;
    }

    /**
     * Getter for the field responsePropagationData.
     *
     * @return the field value.
     */
    public Map<String, String> getResponsePropagationData() {
        return responsePropagationData;
    }

    public Set<String> getUniqueResponsePropagationData() {
        return uniqueResponsePropagationData;
    }

    /**
     * Getter for the field classInstance.
     *
     * @return the field value.
     */
    public String getClassInstance() {
        return classInstance;
    }

    /**
     * Setter for the field classInstance.
     */
    public void setClassInstance(String classInstance) {
        this.classInstance = classInstance;
    }

    public ExecutorService getExecServiceObj() {
        // Looks up the executor on the shared service by the configured executor-service name on
        // each call; the name is null when the attribute was not given.
        return execServiceObj.getExecService(this.execServiceName);
    }

    /**
     * Getter for the field threadPoolSize.
     *
     * @return the field value.
     */
    public int getThreadPoolSize() {
        return threadPoolSize;
    }

    /**
     * Getter for the field execServiceName.
     *
     * @return the field value.
     */
    public String getExecutorServiceName() {
        return this.execServiceName;
    }

    public String getProcessorClass() {
        return processorClass;
    }

    public String getReportingDeviceType() {
        return this.reportingDeviceType;
    }

    public ConfConstants.DELETE_SCOPE getDeleteScope() {
        return deleteScope;
    }

    public ConfConstants.REDISCOVERY_RETENTION_POLICY getRetentionOnRediscovery() {
        return retentionOnRediscovery;
    }

    public boolean isPreserveOnParentDelete() {
        return preserveOnParentDelete;
    }

    public MonitorConfig getMonitorConfig(String pdName) {
        // Prefers the bulk monitor for the polled data. Otherwise it returns the first monitor in
        // document order, or null when there are none.
        List<MonitorConfig> monitorConfigs = monitorConfigMap.get(pdName);
        if(monitorConfigs == null || monitorConfigs.isEmpty()) {
            return null;
        }
        /**
         * Get bulk monitor if its present, else consider single monitor
         */
        for(MonitorConfig monitorConfig : monitorConfigs) {
            if(monitorConfig.isBulkMonitor()) {
                return monitorConfig;
            }
        }
        return monitorConfigs.get(0);
    }

    public MonitorConfig getBulkMonitorConfigForPD(String pdName) {
        // Unlike getMonitorConfig, this has no fallback to a single monitor, so it returns null
        // unless a bulk monitor exists.
        List<MonitorConfig> monitorConfigs = monitorConfigMap.get(pdName);
        if(monitorConfigs == null || monitorConfigs.isEmpty()) {
            return null;
        }
        for(MonitorConfig monitorConfig : monitorConfigs) {
            if(monitorConfig.isBulkMonitor()) {
                return monitorConfig;
            }
        }
        return null;
    }

    public MonitorConfig getBulkMonitorConfig(String monitorName) {
        // Searches every polled data group by monitor name. The groups come from a HashMap, so if
        // two groups hold bulk monitors with the same name, which one is returned is not fixed.
        // validateDependentMonitorDepth uses this on child templates.
        if(monitorConfigMap == null || monitorConfigMap.isEmpty()) {
            return null;
        }
        for(List<MonitorConfig> monitorConfigs : monitorConfigMap.values()) {
            for(MonitorConfig monitorConfig : monitorConfigs) {
                if(monitorConfig.isBulkMonitor() && monitorConfig.getMonitorName().equals(monitorName)) {
                    return monitorConfig;
                }
            }
        }
        return null;
    }

    public boolean hasBulkMonitorConfig(String monitorName) {
        // Uses the same search as getBulkMonitorConfig but reports only whether a match exists.
        if(monitorConfigMap == null || monitorConfigMap.isEmpty()) {
            return false;
        }
        for(List<MonitorConfig> monitorConfigs : monitorConfigMap.values()) {
            for(MonitorConfig monitorConfig : monitorConfigs) {
                if(monitorConfig.isBulkMonitor() && monitorConfig.getMonitorName().equals(monitorName)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isDependentMonitorPresent(String monitorName) {
        // Checks the monitor reference names of dependent monitors on every top-level monitor and
        // on its direct nested monitors only; deeper nesting is not searched.
        if(monitorConfigMap == null || monitorConfigMap.isEmpty()) {
            return false;
        }
        for(List<MonitorConfig> monitorConfigs : monitorConfigMap.values()) {
            for(MonitorConfig monitorConfig : monitorConfigs) {
                for(DependentMonitorConfig dependentMonitorConfig : monitorConfig.getDependentMonitors()) {
                    if(dependentMonitorConfig.getMonitorRefNames().contains(monitorName)) {
                        ConfConstants.LOGOUT.log(Level.FINE,"Dependent monitor [ {0} ] is present in monitor [ {1} ]", new Object[]{monitorName, monitorConfig.getMonitorName()});
                        return true;
                    }
                }
                for(MonitorConfig nestedMonitor: monitorConfig.getNestedMonitors()) {
                    for(DependentMonitorConfig depMonConfig: nestedMonitor.getDependentMonitors()) {
                        if(depMonConfig.getMonitorRefNames().contains(monitorName)) {
                            ConfConstants.LOGOUT.log(Level.FINE, "Dependent monitor [ {0} ] is present in nested monitor [ {1} ]", new Object[]{monitorName, nestedMonitor.getMonitorName()});
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    public String getVersion() {
        return version;
    }

    public boolean isConfV1() {
        // Re-derives the version from the stored string; a conversion failure is logged and
        // treated as not version 1.0.
        try {
            return  XMLConfigConstants.Version.V1_0 == XMLConfigConstants.Version.toType(this.version);
        } catch (Exception e) {
            ConfConstants.LOGERR.log(Level.SEVERE, "DeviceTemplateConfig.isConfV1() :: Exception while checking conf version for device type : "+deviceType, e);
            return false;
        }
    }

    public boolean isConfV2() {
        // Set only inside loadData when the version attribute resolves to 2.0.
        return this.isConfV2;
    }

    public List<FieldConfig> getInventoryFields() {
        // Returns a new list, so callers may change it without affecting the template; its order
        // follows the HashMap and is not fixed.
        return new ArrayList<>(inventoryFields.values());
    }

    public FieldConfig getInventoryField(String fieldName) {
        return inventoryFields.get(fieldName);
    }
    public Set<FieldConfig> getUniqueInventoryFieldNames() {
        // Collects into a new set the field objects whose isUnique is true.
        return inventoryFields.values().stream()
                .filter(FieldConfig::isUnique)
                .collect(Collectors.toSet());
    }
    public XMLConfigConstants.EntityType getEntityType() {
        // Null for templates below version 2.0.
        return entityType;
    }

    public DeviceSnapshot getDeviceSnapshot() {
        // Null when the template has no device-snapshot element.
        return deviceSnapshot;
    }

    @Override
    public String toString() {
        // Builds a one-line dump that leaves out a null reportingDeviceType, an empty table map,
        // an empty pd list and a missing snapshot. Any exception while appending is written into
        // the text instead of thrown, and isFileLoaded is appended last in every case.
        StringBuilder sb = new StringBuilder("DeviceTemplateConfig{");
        try {
            sb.append(" deviceType='").append(deviceType).append("'");
            sb.append(" protocol='").append(protocol).append("'");
            sb.append(" dataCollectorClass='").append(dataCollectorClass).append("'");
            sb.append(" dataCollectorXML='").append(dataCollectorXML).append("'");
            sb.append(" mohandler='").append(mohandler).append("'");
            sb.append(" classInstance='").append(classInstance).append("'");
            sb.append(" discoverAsync='").append(discoverAsync).append("'");
            sb.append(" enableGroupedApiExecution='").append(enableGroupedApiExecution).append("'");
            sb.append(" threadPoolSize='").append(threadPoolSize).append("'");
            sb.append(" execServiceName='").append(execServiceName).append("'");
            sb.append(" childDeviceTypes='").append(childDeviceTypes).append("'");
            sb.append(" childAsync='").append(childAsync).append("'");
            sb.append(" processorClass='").append(processorClass).append("'");
            if(reportingDeviceType != null) {
                sb.append(" reportingDeviceType='").append(reportingDeviceType).append("'");
            }
            sb.append(" deleteScope='").append(deleteScope).append("'");
            sb.append(" preserveOnParentDelete='").append(preserveOnParentDelete).append("'");
            sb.append(" responsePropagationKey='").append(responsePropagationKey).append("'");
            sb.append(" responsePropagationData='").append(responsePropagationData).append("'");
            sb.append(" monitorConfigMap='").append(monitorConfigMap).append("'");
            sb.append(" additionalConfig='").append(additionalConfig).append("'");
            if (!configTableMap.isEmpty()) {
                sb.append(" configTableMap='").append(configTableMap).append("'");
            }
            if(!pds.isEmpty()) {
                sb.append(" pds='").append(pds).append("'");
            }
            sb.append(" version='").append(version).append("'");
            sb.append(" isConfV2='").append(isConfV2).append("'");
            sb.append(" entityType='").append(entityType).append("'");
            sb.append(" inventoryFields='").append(inventoryFields).append("'");
            if(deviceSnapshot != null) {
                sb.append(" deviceSnapshot='").append(deviceSnapshot.toString()).append("'");
            }
        } catch (Exception e) {
            sb.append(" Exception='").append(e).append("'");
        }
        sb.append(" isFileLoaded='").append(isFileLoaded).append("'");
        sb.append("}");
        return sb.toString();
    }
}

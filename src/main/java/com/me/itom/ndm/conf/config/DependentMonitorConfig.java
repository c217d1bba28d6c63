package com.me.itom.ndm.conf.config;

import com.me.itom.ndm.conf.xmlparser.ConfParsingException;
import com.me.itom.ndm.conf.xmlparser.ConfTemplateProvider;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Represents a dependent monitor configuration.
 */
public class DependentMonitorConfig {
    private String name;
    /**
     * Defaults apply when an attribute is missing or empty, since getAttribute returns an empty
     * string for an absent attribute.
     */
    private String execution = "async";
    private Boolean dataFromParent = Boolean.FALSE;
    private List<String> monitorRefNames = new ArrayList<>();
    private List<MonitorRefConfig> monitorRefs = new ArrayList<>();

    public DependentMonitorConfig(Node dependentMonitorNode) throws ConfParsingException {
        Element dependentMonitorElement = (Element) dependentMonitorNode;
        this.name = dependentMonitorElement.getAttribute("name");
        String executionAttr = dependentMonitorElement.getAttribute("execution");
        if (executionAttr != null && !executionAttr.isEmpty()) {
            this.execution = executionAttr;
        }
        String dataFromParentAttr = dependentMonitorElement.getAttribute("data-from-parent");
        if (dataFromParentAttr != null && !dataFromParentAttr.isEmpty()) {
            // Any value other than "true" (ignoring case) sets this to false.
            this.dataFromParent =  Boolean.parseBoolean(dataFromParentAttr);
        }
        // getElementsByTagName searches all descendants, not just direct children, so nested
        // monitor-ref elements are included.
        NodeList monitorRefList = dependentMonitorElement.getElementsByTagName("monitor-ref");
        if (monitorRefList.getLength() == 0) {
            throw new ConfParsingException("At least one monitor-ref is required in dependent-monitor");
        }
        for (int i = 0; i < monitorRefList.getLength(); i++) {
            Node monitorRefNode = monitorRefList.item(i);
            MonitorRefConfig monitorRefConfig = new MonitorRefConfig(monitorRefNode);
            monitorRefs.add(monitorRefConfig);
            // monitorRefNames is kept parallel to monitorRefs, in document order. Both getters
            // return these lists themselves, not copies.
            monitorRefNames.add(monitorRefConfig.getName());
        }
    }

    /**
     * Returns the name of the configuration.
     *
     * @return the name of the configuration
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the execution mode.
     *
     * @return the execution mode
     */
    public String getExecution() {
        return execution;
    }

    /**
     * Returns the value of the dataFromParent field.
     *
     * @return the value of the dataFromParent field
     */
    public Boolean getDataFromParent() {
        return dataFromParent;
    }

    /**
     * Returns a list of MonitorRefConfig objects associated with the current DependentMonitorConfig.
     *
     * @return a list of MonitorRefConfig objects associated with the current DependentMonitorConfig.
     */
    public List<MonitorRefConfig> getMonitorRefs() {
        return monitorRefs;
    }

    /**
     * Returns a list of monitor reference names.
     *
     * @return a list of monitor reference names
     */
    public List<String> getMonitorRefNames() {
        return monitorRefNames;
    }

    @Override
    public String toString() {
        return "DependentMonitorConfig{" +
                "name='" + name + '\'' +
                ", execution='" + execution + '\'' +
                ", dataFromParent=" + dataFromParent +
                ", monitorRefs=" + monitorRefs +
                '}';
    }

    /**
     * Represents a monitor reference configuration.
     */
    public static class MonitorRefConfig {
        private String name;
        private String type;

        /**
         * Validation runs in this order: name, type, template exists, template loaded, bulk
         * monitor present. The referenced type's template must therefore already be registered and
         * loaded before this one is parsed.
         */
        public MonitorRefConfig(Node monitorRefNode) throws ConfParsingException {
            Element monitorRefElement = (Element) monitorRefNode;
            this.name = monitorRefElement.getAttribute("name");
            this.type = monitorRefElement.getAttribute("type");
            if (this.name == null || this.name.isEmpty()) {
                throw new ConfParsingException("Monitor reference 'name' attribute is required");
            }
            if (this.type == null || this.type.isEmpty()) {
                throw new ConfParsingException("Monitor reference 'type' attribute is required");
            }
            // Looks up the template through the shared ConfTemplateProvider instance, by device
            // type.
            DeviceTemplateConfig dtOfRefType = ConfTemplateProvider.getInstance().getTemplateXML(this.type);
            if (dtOfRefType == null) {
                throw new ConfParsingException("Invalid monitor reference type '" + this.type + "' configured");
            }
            if (!dtOfRefType.isFileLoaded()) {
                throw new ConfParsingException("Device template for monitor reference type '" + this.type + "' is not loaded");
            }
            if (!dtOfRefType.hasBulkMonitorConfig(this.name)) {
                throw new ConfParsingException("No bulk monitor found for monitor reference name '" + this.name + "' in device template of type '" + this.type + "'");
            }
        }

        /**
         * Returns the name of the configuration.
         *
         * @return the name of the configuration
         */
        public String getName() {
            return name;
        }

        /**
         * Returns the type of the configuration.
         *
         * @return the type of the configuration.
         */
        public String getType() {
            return type;
        }

        @Override
        public String toString() {
            return "MonitorRefConfig{" +
                    "name='" + name + '\'' +
                    ", type='" + type + '\'' +
                    '}';
        }
    }
}

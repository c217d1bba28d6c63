/*
 * Builds a monitor definition from a DOM element. The constructor reads the element's attributes
 * first. It then walks the element's direct child elements: dependent-monitors and pre-loaddatas
 * wrappers become lists of their entries, column children fill the value and instance column
 * slots, and monitor children become nested monitors through recursion. All fields are set during
 * construction and afterwards are only read through getters. Errors from this class or from the
 * child config constructors come out as ConfParsingException.
 */
package com.me.itom.ndm.conf.config;

import com.me.itom.ndm.conf.xmlparser.ConfParsingException;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MonitorConfig {
    private String monitorName;
    private String pdName;
    /**
     * Stays false unless is-bulk-monitor has a non-empty value. Boolean.parseBoolean turns
     * anything except a case-insensitive "true" into false.
     */
    private Boolean isBulkMonitor = false;
    private String additionalFieldRef;
    /**
     * This is the default execution mode, and it is kept when the execution attribute is absent or
     * empty.
     */
    private String execution = "sync";
    private List<PreLoadDataConfig> preLoadDataList = new ArrayList<>();
    /**
     * Filled from column children named "val" and "instance". Either one stays null when no
     * matching column appears.
     */
    private ColumnDefinitionConfig valColDef;
    private ColumnDefinitionConfig instanceColDef;
    private List<MonitorConfig> nestedMonitors = new ArrayList<>();
    private List<DependentMonitorConfig> dependentMonitors = new ArrayList<>();


    public MonitorConfig(Node monitorNode) throws ConfParsingException {
        Element monitorElement = (Element) monitorNode;
        // DOM getAttribute returns an empty string, not null, for a missing attribute, so name and
        // pd-name become "" when they are absent.
        this.monitorName = monitorElement.getAttribute("name");
        this.pdName = monitorElement.getAttribute("pd-name");
        // additionalFieldRef stays null unless this attribute has text, which differs from name
        // and pd-name.
        String additionalFieldRef = monitorElement.getAttribute("additional-field-ref");
        if(additionalFieldRef != null && !additionalFieldRef.isEmpty()) {
            this.additionalFieldRef = additionalFieldRef;
        }
        String isBulkMonAttr = monitorElement.getAttribute("is-bulk-monitor");
        if(isBulkMonAttr != null && !isBulkMonAttr.isEmpty()) {
            this.isBulkMonitor = Boolean.parseBoolean(isBulkMonAttr);
        }
        String executionAttr = monitorElement.getAttribute("execution");
        if(executionAttr != null && !executionAttr.isEmpty()) {
            this.execution = executionAttr;
        }
        NodeList childNodes = monitorElement.getChildNodes();
        // Only direct children are visited. Text and comment nodes fail the element check, and
        // elements with other names are ignored.
        for(int i = 0; i < childNodes.getLength(); i++){
            Node childNode = childNodes.item(i);
            if(childNode.getNodeType() == Node.ELEMENT_NODE){
                if ("dependent-monitors".equals(childNode.getNodeName())) {
                    Element dependentMonitorsElement = (Element) childNode;
                    // getElementsByTagName matches dependent-monitor elements at any depth under
                    // the wrapper, in document order, not only its direct children.
                    NodeList dependentMonitorNodeList = dependentMonitorsElement.getElementsByTagName("dependent-monitor");
                    for(int d = 0; d < dependentMonitorNodeList.getLength(); d++){
                        Node dependentMonitorNode = dependentMonitorNodeList.item(d);
                        DependentMonitorConfig dependentMonitorConfig = new DependentMonitorConfig(dependentMonitorNode);
                        this.dependentMonitors.add(dependentMonitorConfig);
                    }
                }
                else if("pre-loaddatas".equals(childNode.getNodeName())) {
                    Element preLoadDatasElement = (Element) childNode;
                    // Like the dependent monitors, pre-loaddata entries are collected at any depth
                    // under the wrapper.
                    NodeList preLoadDataNodeList = preLoadDatasElement.getElementsByTagName("pre-loaddata");
                    for (int p = 0; p < preLoadDataNodeList.getLength(); p++) {
                        Node preLoadDataNode = preLoadDataNodeList.item(p);
                        PreLoadDataConfig preLoadDataConfig = new PreLoadDataConfig(preLoadDataNode);
                        this.preLoadDataList.add(preLoadDataConfig);
                    }
                } else if ("column".equals(childNode.getNodeName())) {
                    // Only rejects a column once both slots are filled. A repeated "val" that
                    // arrives before any "instance" simply replaces the earlier value column.
                    if(this.valColDef != null && this.instanceColDef != null){
                        throw new ConfParsingException("Only two column element is allowed in the monitor configuration, one for value and other is for instance data");
                    }
                    ColumnDefinitionConfig columnDefinition = new ColumnDefinitionConfig(childNode, true);
                    // Names are compared case-sensitively, and any other name fails the whole
                    // monitor.
                    if(columnDefinition.getColumnName().equals("val")) {
                        this.valColDef = columnDefinition;
                    }
                    else if(columnDefinition.getColumnName().equals("instance")) {
                        this.instanceColDef = columnDefinition;
                    }
                    else {
                        throw new ConfParsingException("Invalid column name: " + columnDefinition.getColumnName() + ". Only 'val' and 'instance' are allowed for Monitor config.");
                    }
                } else if("monitor".equals(childNode.getNodeName())) {
                    // Recursion handles nesting of any depth, and a ConfParsingException from a
                    // nested monitor propagates out of this constructor.
                    MonitorConfig nestedMonitor = new MonitorConfig(childNode);
                    this.nestedMonitors.add(nestedMonitor);
                }
            }
        }
    }

    public String getMonitorName() {
        return monitorName;
    }

    public String getPdName() {
        return pdName;
    }

    public List<PreLoadDataConfig> getPreLoadDataList() {
        return preLoadDataList;
    }

    public ColumnDefinitionConfig getValColDef() {
        return valColDef;
    }

    public ColumnDefinitionConfig getInstanceColDef() {
        return instanceColDef;
    }
    public List<MonitorConfig> getNestedMonitors() {
        return nestedMonitors;
    }

    public List<DependentMonitorConfig> getDependentMonitors() {
        return dependentMonitors;
    }

    /**
     * Never null, because the field starts as false and is only reassigned from
     * Boolean.parseBoolean.
     */
    public Boolean isBulkMonitor() {
        return isBulkMonitor;
    }

    public String getAdditionalFieldRef() {
        return additionalFieldRef;
    }

    public String getExecution() {
        return execution;
    }

    @Override
    public String toString() {
        return "MonitorConfig{" +
                "monitorName='" + monitorName + '\'' +
                ", pdName='" + pdName + '\'' +
                ", isBulkMonitor=" + isBulkMonitor +
                ", additionalFieldRef='" + additionalFieldRef + '\'' +
                ", execution='" + execution + '\'' +
                ", preLoadDataList='" + preLoadDataList + '\'' +
                ", valColDef='" + valColDef + '\'' +
                ", instanceColDef='" + instanceColDef + '\'' +
                ", nestedMonitors='" + nestedMonitors + '\'' +
                ", dependentMonitors='" + dependentMonitors + '\'' +
                '}';
    }
}

/*
 * Parses a table element into condition and column definitions and indexes the columns for lookup.
 * The constructor builds the ordered column list and a name-to-column map. It also builds two maps
 * from XML name to column name, one for primary-key columns and one for non-nullable columns.
 * columnCount is fixed when the constructor returns. Callers look up a column by name through
 * getColumnDefinition or isPrimaryColumn, or walk the list in document order.
 */
package com.me.itom.ndm.conf.config;

import com.me.itom.ndm.conf.ConfUtil;
import com.me.itom.ndm.conf.xmlparser.ConfParsingException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TableDefinitionConfig {
    private String tableName;
    private String xmlNode;
    /**
     * Defaults to true when required is absent, and becomes false for any present value other than
     * a case-insensitive "true".
     */
    private boolean isRequired = true;
    private List<ConditionConfig> conditionsList = new ArrayList<>();
    private final int columnCount;
    private List<ColumnDefinitionConfig> columnsList = new ArrayList<>();
    private Map<String,ColumnDefinitionConfig> columnsMap = new HashMap<>();
    private Map<String,String> primaryColXmlVsNames = new HashMap<>();
    private Map<String,String> notNullColXmlVsNames = new HashMap<>();


    public TableDefinitionConfig(Node tableNode) throws ConfParsingException {
        Element tableElement = (Element) tableNode;
        this.tableName = tableElement.getAttribute("name");
        this.xmlNode = tableElement.getAttribute("xml-node");
        ConfUtil.setAttributeIfPresent(tableElement, "required", value -> this.isRequired = Boolean.parseBoolean(value));
        // getElementsByTagName collects condition elements at any depth under the table, in
        // document order.
        NodeList conditionNodes = tableElement.getElementsByTagName("condition");
        for (int i = 0; i < conditionNodes.getLength(); i++) {
            Node conditionNode = conditionNodes.item(i);
            ConditionConfig conditionConfig = new ConditionConfig(conditionNode);
            this.conditionsList.add(conditionConfig);
        }
        // Column elements are likewise collected from any depth, so a column nested inside another
        // child element is included too.
        NodeList columnNodes = tableElement.getElementsByTagName("column");
        for(int i = 0; i < columnNodes.getLength(); i++){
            Node columnNode = columnNodes.item(i);
            ColumnDefinitionConfig columnDefinition = new ColumnDefinitionConfig(columnNode);
            this.columnsList.add(columnDefinition);
            // With duplicate column names the list keeps both entries while the map keeps only the
            // last.
            this.columnsMap.put(columnDefinition.getColumnName(),columnDefinition);
            if(columnDefinition.isPrimary()){
                // Keyed by XML name, so two primary columns sharing an XML name leave only the
                // later one.
                this.primaryColXmlVsNames.put(columnDefinition.getXmlName(), columnDefinition.getColumnName());
            }
            if(!columnDefinition.isNullable()){
                this.notNullColXmlVsNames.put(columnDefinition.getXmlName(), columnDefinition.getColumnName());
            }
        }
        // Counts list entries, including duplicate names, and does not change after construction.
        this.columnCount = this.columnsList.size();
    }

    public String getTableName() {
        return tableName;
    }

    public String getXmlNode() {
        return xmlNode;
    }

    public boolean isRequired() {
        return isRequired;
    }

    public List<ConditionConfig> getConditionsList() {
        return conditionsList;
    }

    public int getColumnCount() {
        return columnCount;
    }

    public List<ColumnDefinitionConfig> getColumnsList() {
        return columnsList;
    }

    public Map<String,ColumnDefinitionConfig> getColumnsMap() {
        return columnsMap;
    }

    public Map<String, String> getPrimaryColXmlVsNames() {
        return primaryColXmlVsNames;
    }

    public Map<String, String> getNotNullColXmlVsNames() {
        return notNullColXmlVsNames;
    }

    public ColumnDefinitionConfig getColumnDefinition(String columnName){
        return columnsMap.get(columnName);
    }

    public boolean isPrimaryColumn(String columnName){
        // The name must be a column of this table. For an unknown name the lookup yields null and
        // calling isPrimary throws NullPointerException.
        return columnsMap.get(columnName).isPrimary();
    }

    @Override
    public String toString() {
        return "TableDefinitionConfig{" +
                "tableName='" + tableName + '\'' +
                ", xmlNode='" + xmlNode + '\'' +
                ", isRequired='" + isRequired + '\'' +
                ", conditionsList='" + conditionsList + '\'' +
                ", columnCount='" + columnCount + '\'' +
                ", columnsList='" + columnsList + '\'' +
                ", primaryColXmlVsNames='" + primaryColXmlVsNames + '\'' +
                ", notNullColXmlVsNames='" + notNullColXmlVsNames + '\'' +
                '}';
    }
}

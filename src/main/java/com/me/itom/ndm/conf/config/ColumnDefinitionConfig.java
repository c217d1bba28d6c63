package com.me.itom.ndm.conf.config;

import com.me.itom.ndm.conf.ConfConstants;
import com.me.itom.ndm.conf.ConfUtil;
import com.me.itom.ndm.conf.xmlparser.ConfParsingException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Definition of one column element. All attributes are read once in the constructor, and no
 * setters exist.
 */
public class ColumnDefinitionConfig {
    private String columnName;
    private ConfConstants.DATATYPE dataType;
    private String xmlName;
    private boolean isPrimary = false;
    private boolean isNullable = true;
    private boolean isUvgRef = false;
    private boolean isUVGConfigColumn = false;
    private String defaultValue;
    private String dataProcessor;

    /**
     * Constructs a new ColumnDefinitionConfig object using the given column node.
     * This constructor is used when the configuration is not a monitor configuration.
     *
     * @param columnNode the column node
     * @throws ConfParsingException if there is an error parsing the column configuration
     */
    public ColumnDefinitionConfig(Node columnNode) throws ConfParsingException {
        this(columnNode, false);
    }

    /**
     * Constructs a new ColumnDefinitionConfig object using the given column node and type of configuration
     *
     * @param columnNode the column node
     * @param isMonitorConfig indicates whether the configuration is a monitor configuration
     * @throws ConfParsingException if there is an error parsing the column configuration
     */
    public ColumnDefinitionConfig(Node columnNode, boolean isMonitorConfig) throws ConfParsingException {
        // The node must be an Element, otherwise the cast throws ClassCastException.
        Element column = (Element) columnNode;
        this.columnName = column.getAttribute("name");
        // valueOf is case-sensitive, so the attribute must match an enum constant name exactly.
        // Unknown names become a ConfParsingException.
        ConfUtil.setAttributeIfPresent(column, "data-type", value -> {
            try {
                this.dataType = ConfConstants.DATATYPE.valueOf(value);
            } catch (IllegalArgumentException e) {
                throw new ConfParsingException("Unsupported data type: " + value, e);
            }
        });
        // Monitor configuration columns must not declare a data type, and all other columns must.
        // As a result, dataType is null exactly for monitor columns.
        if (isMonitorConfig && this.dataType != null) {
            throw new ConfParsingException("Data type configuration [ " + this.dataType
                    + " ] is not supported for monitor configuration columns");
        }
        if (!isMonitorConfig && this.dataType == null) {
            throw new ConfParsingException("Data type is required for column: " + this.columnName);
        }

        this.xmlName = column.getAttribute("xml-name");
        // Braces anywhere in the name mark a UVG reference and are then stripped. For example,
        // "{sysName}" gives isUvgRef true and xmlName "sysName", and "a{b}c" becomes "abc".
        this.isUvgRef = this.xmlName.contains("{") && this.xmlName.contains("}");
        this.xmlName = this.xmlName.replace("{", "").replace("}", "");

        // The mere presence of the primary attribute makes the column non-nullable, even when its
        // value is "false".
        ConfUtil.setAttributeIfPresent(column, "primary", value -> {
            this.isPrimary = Boolean.parseBoolean(value);
            this.isNullable = false;
        });

        // This must run after the primary step so that a nullable primary key can be rejected. A
        // later null="true" on a column with primary="false" makes it nullable again.
        ConfUtil.setAttributeIfPresent(column, "null", value -> {
            if (this.isPrimary && Boolean.parseBoolean(value)) {
                throw new ConfParsingException("Primary key column cannot be nullable");
            }
            this.isNullable = Boolean.parseBoolean(value);
        });

        // Boolean attributes use Boolean.parseBoolean, so any value other than "true" (ignoring
        // case) reads as false.
        ConfUtil.setAttributeIfPresent(column, "default-value", value -> this.defaultValue = value);
        ConfUtil.setAttributeIfPresent(column, "uniquevalue-generation",
                value -> this.isUVGConfigColumn =  Boolean.parseBoolean(value));
        ConfUtil.setAttributeIfPresent(column, "data-processor", value -> this.dataProcessor = value);
    }

    /**
     * Get the column name.
     *
     * @return the column name as a string.
     */
    public String getColumnName() {
        return this.columnName;
    }
    /**
     * Returns the data type of the column as an enum.
     *
     * @return the data type of the column
     */
    public ConfConstants.DATATYPE getDataType() {
        return this.dataType;
    }
    /**
     * Get the data type name of the column.
     *
     * @return the data type name of the column as a string.
     */
    public String getDataTypeName() {
        // Only valid for non-monitor columns, since dataType is null for monitor columns.
        return this.dataType.name();
    }

    /**
     * Get the XML name of the column.
     *
     * @return the XML name of the column as a string.
     */
    public String getXmlName() {
        return this.xmlName;
    }

    /**
     * Returns whether the column is a primary key.
     *
     * @return true if the column is a primary key, false otherwise
     */
    public boolean isPrimary() {
        return this.isPrimary;
    }
    /**
     * Returns whether the column is nullable.
     *
     * @return true if the column is nullable, false otherwise
     */
    public boolean isNullable() {
        return this.isNullable;
    }

    /**
     * Returns whether the XML name is a UVG reference.
     * If the XML name contains both opening and closing curly braces, then it
     * is considered to be an UVG reference.
     *
     * @return true if the XML name is an UVG reference, false otherwise.
     */
    public boolean isUvgRef() {
        return this.isUvgRef;
    }

    /**
     * Checks if the column is a UVG Config Column.
     *
     * @return true if the column is a UVG Config Column, false otherwise.
     */
    public boolean isUVGConfigColumn() {
        return this.isUVGConfigColumn;
    }

    /**
     * Returns the default value of the column.
     *
     * @return the default value of the column
     */
    public String getDefaultValue() {
        return this.defaultValue;
    }

    /**
     * Returns the data processor name of the column.
     *
     * @return the data processor  name of the column
     */
    public String getDataProcessor() {
    	return this.dataProcessor;
    }
    
    /**
     * Returns a string representation of the column definition.
     *
     * @return the string representation of the column definition
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("ColumnDefinitionConfig{");
        sb.append("columnName='").append(this.columnName).append("'");
        sb.append(", xmlName='").append(this.xmlName).append("'");
        // Flags and optional values are printed only when a data type is set, which excludes
        // monitor columns.
        if (this.dataType != null) {
            sb.append(", dataType='").append(this.dataType.name()).append("'");
            sb.append(", isPrimary='").append(this.isPrimary).append("'");
            sb.append(", isNullable='").append(this.isNullable).append("'");
            sb.append(", isUvgRef='").append(this.isUvgRef).append("'");
            if (this.defaultValue != null) {
                sb.append(", defaultValue='").append(this.defaultValue).append("'");
            }
            if (this.dataProcessor != null) {
                sb.append(", dataProcessor='").append(this.dataProcessor).append("'");
            }
        }
        sb.append("}");
        return sb.toString();
    }
}

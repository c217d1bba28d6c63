package com.me.itom.ndm.conf.snap.model;

/**
 * A field of a keyvalue or table widget: the column it fills, its display name, and a value or a
 * formula over field references, with an optional unit, monitor instance and formatter.
 */
public class Field {

    private String columnId;
    private String displayName;
    private String value;
    private String formula;
    private String unit;
    private String instance;
    private Formatter formatter;
    private AccessDefinition accessDefinition;

    public Field() {
    }

    public Field(String columnId, String value) {
        this.columnId = columnId;
        this.value = value;
    }

    public String getColumnId() {
        return columnId;
    }

    public void setColumnId(String columnId) {
        this.columnId = columnId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    public String getUnit() {
        return unit;
    }

    /**
     * A blank unit is stored as null, since callers append " " + unit whenever it is not null.
     */
    public void setUnit(String unit) {
        this.unit = (unit == null || unit.trim().isEmpty()) ? null : unit;
    }

    public String getInstance() {
        return instance;
    }

    public void setInstance(String instance) {
        this.instance = instance;
    }

    public Formatter getFormatter() {
        return formatter;
    }

    public void setFormatter(String type, String processor) {
        this.formatter = new Formatter(type, processor);
    }

    public AccessDefinition getAccessDefinition() {
        return accessDefinition;
    }

    public void setAccessDefinition(AccessDefinition accessDefinition) {
        this.accessDefinition = accessDefinition;
    }

    @Override
    public String toString() {
        return "Field [columnId=" + columnId + ", displayName=" + displayName + ", value=" + value
                + ", formula=" + formula + ", unit=" + unit + ", instance=" + instance + ", formatter=" + formatter + "]";
    }

    /**
     * The format type sent to the page and the name of the processor method that formats the value.
     */
    public static class Formatter {
        private final String type;
        private final String processor;

        public Formatter(String type, String processor) {
            this.type = type;
            this.processor = processor;
        }

        public String getType() {
            return type;
        }

        public String getProcessor() {
            return processor;
        }

        @Override
        public String toString() {
            return type + ":" + processor;
        }
    }
}

/*
 * Holds the settings for one widget (identity, type, help text, access rule, widget config,
 * ordered columns and actions) and turns them into a map for the client. Columns and actions are
 * added one at a time through add methods. Those methods reject duplicates, and for columns they
 * also cap the combined percentage width at 100. getWidgetDefinitionConfig assembles the output
 * map and calls getActionsDataConfig, which drops any action the current user may not access.
 */
package com.me.itom.ndm.conf.snap.model;

import com.adventnet.nms.util.NmsUtil;
import com.me.itom.ndm.conf.snap.parser.SnapConfigErrorHandler.SnapConfigErrConstants;
import com.me.itom.ndm.conf.snap.parser.SnapConfigParseException;
import com.me.itom.ndm.conf.snap.util.SnapConfigConstants;
import com.me.itom.ndm.conf.snap.util.SnapConfigUtil;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * Widget Definition
 * <p>
 * This class contains details needed for building a particular widget in the tab.
 *
 */
public class WidgetDefinition {

    private String widgetName; // unique identifier for the widget

    private String displayName; // name displayed in UI

    private String type; // type of widget

    private String helpText; // help text for the widget

    private String dataSourceRef; // data source reference for the widget

    private String customClientComponent; // custom client component used to override widgetType

    /**
     * Starts at -1 and stays there until a constructor argument or setWidgetId replaces it;
     * getWidgetDefinitionConfig emits whatever value is held.
     */
    private long widgetId = -1; // unique identifier for the widget

    private boolean isInternallyGenerated; // flag to identify if widget is internally generated

    private String dfTableName; // data fetcher table name for the widget

    private String dfColumnName; // data fetcher column name for the widget

    private boolean isDataFromProbe; // flag to identify if data is from probe

    private AccessDefinition accessDefinition; // access based rendering configuration for the widget

    private WidgetConfig widgetConfig; // configuration of the widget

    private List<ColumnDefinition> columnConfig; // columns for the widget

    /**
     * Stays null until setActionConfig or the first addActionDefinition call, so every reader must
     * null-check it, as getWidgetDefinitionConfig does before reaching getActionsDataConfig.
     */
    private List<ActionDefinition> actionConfig; // actions for the widget

    public WidgetDefinition() {
        // Both constructors create the column list empty, so addColumnDefinition can loop over it
        // without a null check.
        this.columnConfig = new LinkedList<>();
        isDataFromProbe = false;
    }

    public WidgetDefinition(long widgetId, String widgetName, String displayName, String type) {
        this.widgetId = widgetId;
        this.displayName = displayName;
        this.widgetName = widgetName;
        this.type = type;
        this.columnConfig = new LinkedList<>();
        isDataFromProbe = false;
    }

    public String getWidgetName() {
        return widgetName;
    }

    public void setWidgetName(String widgetName) {
        this.widgetName = widgetName;
    }

    public String getDataSourceRef() {
        return dataSourceRef;
    }

    public void setDataSourceRef(String dataSourceRef) {
        this.dataSourceRef = dataSourceRef;
    }

    public String getCustomClientComponent() {
        return customClientComponent;
    }

    public void setCustomClientComponent(String customClientComponent) {
        this.customClientComponent = customClientComponent;
    }

    public long getWidgetId() {
        return widgetId;
    }

    public void setWidgetId(long widgetId) {
        this.widgetId = widgetId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public WidgetConfig getWidgetConfig() {
        return widgetConfig;
    }

    public void setWidgetConfig(WidgetConfig widgetConfig) {
        this.widgetConfig = widgetConfig;
    }

    /**
     * Returns the held list itself, so entries a caller adds to it skip the duplicate-id and
     * total-width checks in addColumnDefinition.
     */
    public List<ColumnDefinition> getColumnConfig() {
        return columnConfig;
    }

    public void setColumnConfig(List<ColumnDefinition> columnConfig) {
        this.columnConfig = columnConfig;
    }

    /**
     * Walks the existing columns once, failing on a matching column id and summing their
     * percentage widths, then adds the new column's percentage before testing the total; a
     * rejected column is never added.
     */
    public void addColumnDefinition(ColumnDefinition columnDefinition) throws SnapConfigParseException {
        int totalWidth = 0;
        for (ColumnDefinition existing : columnConfig) {
            if (existing.getColumnId().equals(columnDefinition.getColumnId())) {
                SnapConfigConstants.LOG_ERR.log(Level.WARNING, "Duplicate column found :: New : " + columnDefinition + " Duplicate :" + existing);
                throw new SnapConfigParseException(SnapConfigErrConstants.SNAP_ERR_DUPLICATE_CONFIG, "column-id", "field", columnDefinition.getColumnId());
            }
            // Only widths containing "%" count toward the total; every '%' is stripped and the
            // remainder is parsed as an int, so a width such as "12.5%" raises
            // NumberFormatException out of this method.
            if (existing.getWidth() != null && existing.getWidth().contains("%")) {
                totalWidth += Integer.parseInt(existing.getWidth().replace("%", ""));
            }
        }
        if (columnDefinition.getWidth() != null && columnDefinition.getWidth().contains("%")) {
            totalWidth += Integer.parseInt(columnDefinition.getWidth().replace("%", ""));
        }
        // For example, existing widths "40%" and "50%" plus a new "20%" give 110, which throws;
        // "30%" and "70%" give exactly 100 and pass.
        if (totalWidth > 100) {
            SnapConfigConstants.LOG_ERR.log(Level.WARNING, "Total columns width exceeds 100% in widget " + getWidgetName());
            throw new SnapConfigParseException(SnapConfigErrConstants.SNAP_ERR_INVALID_TOTAL_WIDTH, getWidgetName());
        }
        columnConfig.add(columnDefinition);
    }

    public List<ActionDefinition> getAllActionConfig() {
        return actionConfig;
    }

    public void setActionConfig(List<ActionDefinition> actionConfig) {
        this.actionConfig = actionConfig;
    }

    public void addActionDefinition(ActionDefinition actionDefinition) throws SnapConfigParseException {
        // Creates the action list on first use, which is why actionConfig may be null before any
        // action is added.
        if (this.actionConfig == null) {
            this.actionConfig = new LinkedList<>();
        }
        for (ActionDefinition existing : actionConfig) {
            // Actions are unique by name only; the first clash throws, and the list is left
            // unchanged.
            if (existing.getActionName().equals(actionDefinition.getActionName())) {
                SnapConfigConstants.LOG_ERR.log(Level.WARNING, "Duplicate action found :: New : " + actionDefinition + " Duplicate :" + existing);
                throw new SnapConfigParseException(SnapConfigErrConstants.SNAP_ERR_DUPLICATE_CONFIG, "name", "action", actionDefinition.getActionName());
            }
        }
        actionConfig.add(actionDefinition);
    }

    public AccessDefinition getAccessDefinition() {
        return accessDefinition;
    }

    public void setAccessDefinition(AccessDefinition accessDefinition) {
        this.accessDefinition = accessDefinition;
    }

    public boolean isInternallyGenerated() {
        return isInternallyGenerated;
    }

    public void setInternallyGenerated(boolean internallyGenerated) {
        isInternallyGenerated = internallyGenerated;
    }

    public String getDFTableName() {
        return dfTableName;
    }

    public String getDFColumnName() {
        return dfColumnName;
    }

    /**
     * Table and column names are always set together; there is no setter for only one of them.
     */
    public void setDFTableProps(String tableName, String columnName) {
        this.dfTableName = tableName;
        this.dfColumnName = columnName;
    }

    public boolean isDataFromProbe() {
        return isDataFromProbe;
    }

    public void setDataFromProbe(boolean dataFromProbe) {
        isDataFromProbe = dataFromProbe;
    }

    public String getHelpText() {
        return helpText;
    }

    public void setHelpText(String helpText) {
        this.helpText = helpText;
    }

    /**
     * Builds one entry per visible action, in list order; each entry holds title, iconName and
     * routeName. Callers must ensure actionConfig is non-null first.
     */
    private List<Map<String, String>> getActionsDataConfig() {
        List<Map<String, String>> actionsDataList = new LinkedList<>();
        for (ActionDefinition action : actionConfig) {
            // An action with no access definition is always kept; one whose access definition
            // rejects the current user id is skipped, so the result may be empty even when actions
            // exist.
            if ((action.getAccessDefinition() != null) && (!action.getAccessDefinition().isAccessibleForUser(SnapConfigUtil.getInstance().getCurrentUserId()))) {
                SnapConfigConstants.LOG_OUT.log(Level.SEVERE, "Access denied for user to action: " + action.getActionName() + " (ID: " + action.getActionName() + ")");
                continue;
            }
            // LinkedHashMap keeps the keys in insertion order (title, iconName, routeName) when
            // the map is serialised.
            Map<String, String> actionsData = new LinkedHashMap<>();
            actionsData.put("title", NmsUtil.GetString(action.getActionTitle()));
            actionsData.put("iconName", action.getActionIcon());
            actionsData.put("routeName", action.getActionRoute());
            actionsDataList.add(actionsData);
        }
        return actionsDataList;
    }


    /**
     * Output is a HashMap, so key order is not kept. Optional keys (helpText, widgetConfig,
     * actions, eeProbeIdNeeded) appear only when their conditions hold.
     */
    public Map<String, Object> getWidgetDefinitionConfig() {
        Map<String, Object> widgetDef = new HashMap<>();
        widgetDef.put("displayName", NmsUtil.GetString(getDisplayName()));
        widgetDef.put("widgetId", getWidgetId());
        if (helpText != null && !helpText.isEmpty()) {
            widgetDef.put("helpText", NmsUtil.GetString(helpText));
        }
        // A non-empty custom client component overrides the type lookup; a null or "" value falls
        // back to WIDGETS_TYPE_MAP, and a type missing from that map yields "default".
        if (getCustomClientComponent() != null && !getCustomClientComponent().isEmpty()) {
            widgetDef.put("widgetType", getCustomClientComponent());
        } else {
            widgetDef.put("widgetType", SnapConfigConstants.WIDGETS_TYPE_MAP.getOrDefault(getType(), "default"));
        }
        if (getWidgetConfig() != null) {
            widgetDef.put("widgetConfig", getWidgetConfig().getWidgetConfigData());
        }
        // Requires at least one configured action; this guard also keeps getActionsDataConfig from
        // iterating a null list.
        if ((getAllActionConfig() != null) && (!getAllActionConfig().isEmpty())) {
            widgetDef.put("actions", getActionsDataConfig());
        }
        // eeProbeIdNeeded is emitted only while this NmsUtil flag is true; otherwise the key is
        // absent rather than false.
        if(NmsUtil.isOPMEE_OR_OPMPlusEE) {
            widgetDef.put("eeProbeIdNeeded", isDataFromProbe());
        }
        return widgetDef;
    }

    @Override
    public String toString() {
        // Lists columns and actions only as counts, and leaves them out when null or empty.
        return "WidgetDefinition{" +
                "widgetId=" + widgetId +
                ", widgetName='" + widgetName + '\'' +
                ", displayName='" + displayName + '\'' +
                ", type='" + type + '\'' +
                ", isInternallyGenerated=" + isInternallyGenerated +
                (widgetConfig != null ? ", widgetConfig=" + widgetConfig : "") +
                (columnConfig != null && !columnConfig.isEmpty() ? ", columnConfig=" + columnConfig.size() : "") +
                (actionConfig != null && !actionConfig.isEmpty() ? ", actionConfig=" + actionConfig.size() : "") +
                '}';
    }

}

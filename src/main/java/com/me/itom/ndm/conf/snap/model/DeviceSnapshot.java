/*
 * Holds the parsed form of one snapshot configuration: version fields, a template name, a default
 * field value and separate lists of tab, scope, context, data-source, layout and widget
 * definitions. The add methods for tabs, layouts and widgets scan the existing list for a clash,
 * log a warning and throw SnapConfigParseException before appending, so a rejected add leaves the
 * list as it was. The other add methods append without any check. Lookups by id walk a list and
 * return the first match or null. Getters hand out the live lists, so changes made through them
 * change this snapshot.
 */
package com.me.itom.ndm.conf.snap.model;

import com.me.itom.ndm.conf.snap.parser.SnapConfigErrorHandler.SnapConfigErrConstants;
import com.me.itom.ndm.conf.snap.parser.SnapConfigParseException;
import com.me.itom.ndm.conf.snap.util.SnapConfigConstants;
import com.me.itom.ndm.conf.snap.util.SnapConfigProps;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

public class DeviceSnapshot {

    private String version;
    private String schemaVersion;
    private String templateName;
    private String defaultFieldValue = "NA";
    /**
     * Only setTemplateName assigns this flag; there is no setter of its own, so it stays false
     * until a template name is set.
     */
    private boolean isCustomSnapshotXml;
    private List<TabDefinition> tabDefinitions = new ArrayList<>();
    private List<ScopeDefinition> scopeDefinitions = new ArrayList<>();
    private List<ContextDefinition> contextDefinitions = new ArrayList<>();
    private List<DataSourceDefinition> dataSourceDefinitions = new ArrayList<>();
    private List<TabLayout> layoutDefinitions = new ArrayList<>();
    private List<WidgetDefinition> widgetDefinitions = new ArrayList<>();


    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getSchemaVersion() {
        return schemaVersion;
    }

    public void setSchemaVersion(String schemaVersion) {
        this.schemaVersion = schemaVersion;
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
        // Recomputed from SnapConfigProps each time the name changes, so the flag always matches
        // the latest name passed in.
        this.isCustomSnapshotXml = SnapConfigProps.getInstance().isSnapConfigFileMapped(templateName);
    }

    public String getDefaultFieldValue() {
        return defaultFieldValue;
    }

    public void setDefaultFieldValue(String defaultFieldValue) {
        this.defaultFieldValue = defaultFieldValue;
    }

    public boolean isCustomSnapshotXml() {
        return isCustomSnapshotXml;
    }

    public List<TabDefinition> getTabDefinitions() {
        return getTabDefinitions(false);
    }

    /**
     * Sorting happens in place on the stored list, so after one sorted call every later unsorted
     * call also sees tabs in order. The caller gets the live list, not a copy.
     */
    public List<TabDefinition> getTabDefinitions(boolean isSorted) {
        if (isSorted) {
            // Ascending by order, e.g. tabs with orders 3, 1, 2 become 1, 2, 3; List.sort is
            // stable, so equal orders keep their insertion sequence.
            tabDefinitions.sort((t1, t2) -> Integer.compare(t1.getOrder(), t2.getOrder()));
        }
        return tabDefinitions;
    }

    /**
     * Replaces the list wholesale and skips the name and order checks that addTabDefinition
     * applies.
     */
    public void setTabDefinitions(List<TabDefinition> tabDefinitions) {
        this.tabDefinitions = tabDefinitions;
    }

    /**
     * Tab names and orders must each be unique across top-level tabs; the name is tested before
     * the order. For example, with "summary" at order 1 already present, adding "ports" at order 1
     * fails on order. Child tabs are not searched.
     */
    public void addTabDefinition(TabDefinition tabDefinition) throws SnapConfigParseException {
        for (TabDefinition tab : tabDefinitions){
            if(tab.getTabName().equals(tabDefinition.getTabName())) {
                SnapConfigConstants.LOG_ERR.log(Level.WARNING, "Duplicate tab definition found :: New : " + tabDefinition + " Duplicate :" + tab);
                throw new SnapConfigParseException(SnapConfigErrConstants.SNAP_ERR_DUPLICATE_CONFIG, "tab-name", "tab-definition", tabDefinition.getTabName());
            }
            if(tab.getOrder() == tabDefinition.getOrder()) {
                SnapConfigConstants.LOG_ERR.log(Level.WARNING, "Duplicate tab order found :: New : " + tabDefinition + " Duplicate :" + tab);
                throw new SnapConfigParseException(SnapConfigErrConstants.SNAP_ERR_DUPLICATE_CONFIG, "order", "tab-definition", tabDefinition.getTabName());
            }
        }
        tabDefinitions.add(tabDefinition);
    }

    public List<ScopeDefinition> getScopeDefinitions() {
        return scopeDefinitions;
    }

    public void setScopeDefinitions(List<ScopeDefinition> scopeDefinitions) {
        this.scopeDefinitions = scopeDefinitions;
    }

    /**
     * No duplicate check here, so if two scopes share an id, getScopeDefinitionById returns the
     * one added first.
     */
    public void addScopeDefinition(ScopeDefinition scopeDefinition) {
        scopeDefinitions.add(scopeDefinition);
    }

    /**
     * Linear scan; each stored scope needs a non-null id because equals is called on it. Returns
     * null when nothing matches.
     */
    public ScopeDefinition getScopeDefinitionById(String scopeId) {
        for (ScopeDefinition scopeDefinition : scopeDefinitions) {
            if (scopeDefinition.getId().equals(scopeId)) {
                return scopeDefinition;
            }
        }
        return null;
    }

    public List<ContextDefinition> getContextDefinitions() {
        return contextDefinitions;
    }

    /**
     * Same first-match-or-null scan as getScopeDefinitionById, applied to contexts.
     */
    public ContextDefinition getContextDefinitionById(String contextId) {
        for (ContextDefinition contextDefinition : contextDefinitions) {
            if (contextDefinition.getId().equals(contextId)) {
                return contextDefinition;
            }
        }
        return null;
    }

    public void setContextDefinitions(List<ContextDefinition> contextDefinitions) {
        this.contextDefinitions = contextDefinitions;
    }

    public void addContextDefinition(ContextDefinition contextDefinition) {
        contextDefinitions.add(contextDefinition);
    }

    public List<DataSourceDefinition> getDataSourceDefinitions() {
        return dataSourceDefinitions;
    }

    public void setDataSourceDefinitions(List<DataSourceDefinition> dataSourceDefinitions) {
        this.dataSourceDefinitions = dataSourceDefinitions;
    }

    public void addDataSourceDefinition(DataSourceDefinition dataSourceDefinition) {
        dataSourceDefinitions.add(dataSourceDefinition);
    }

    public List<TabLayout> getLayoutDefinitions() {
        return layoutDefinitions;
    }

    public void setLayoutDefinitions(List<TabLayout> layoutDefinitions) {
        this.layoutDefinitions = layoutDefinitions;
    }

    /**
     * Layouts are unique by tab name only; width and position rules are enforced per layout by
     * TabLayout.addWidgetPosition.
     */
    public void addLayoutDefinition(TabLayout tabLayout) throws SnapConfigParseException {
        for (TabLayout tab : layoutDefinitions){
            if(tab.getTabName().equals(tabLayout.getTabName())) {
                SnapConfigConstants.LOG_ERR.log(Level.WARNING, "Duplicate layout definition found :: New : " + tabLayout + " Duplicate :" + tab);
                throw new SnapConfigParseException(SnapConfigErrConstants.SNAP_ERR_DUPLICATE_CONFIG, "tab-name", "layout-definitions", tabLayout.getTabName());
            }
        }
        layoutDefinitions.add(tabLayout);
    }

    /**
     * Removes the widget's positions from every layout, but the widget's entry in
     * widgetDefinitions is left in place.
     */
    public void removeWidgetFromAllLayouts(String widgetName){
        for (TabLayout tabLayout : layoutDefinitions){
            tabLayout.removeWidgetFromLayout(widgetName);
        }
    }

    public List<WidgetDefinition> getWidgetDefinitions() {
        return widgetDefinitions;
    }

    public void setWidgetDefinitions(List<WidgetDefinition> widgetDefinitions) {
        this.widgetDefinitions = widgetDefinitions;
    }

    /**
     * Widget names and ids must both be unique; the name is compared first, so a clash on both
     * reports the name. Ids are compared with ==.
     */
    public void addWidgetDefinition(WidgetDefinition widgetDefinition) throws SnapConfigParseException {
        for (WidgetDefinition widget : widgetDefinitions){
            if(widget.getWidgetName().equals(widgetDefinition.getWidgetName())) {
                SnapConfigConstants.LOG_ERR.log(Level.WARNING, "Duplicate widget definition found :: New : " + widgetDefinition + " Duplicate :" + widget);
                throw new SnapConfigParseException(SnapConfigErrConstants.SNAP_ERR_DUPLICATE_CONFIG, "widget-name", "action", widgetDefinition.getWidgetName());
            }
            if(widget.getWidgetId()== widgetDefinition.getWidgetId()) {
                SnapConfigConstants.LOG_ERR.log(Level.WARNING, "Duplicate widget ID found :: New : " + widgetDefinition + " Duplicate :" + widget);
                throw new SnapConfigParseException(SnapConfigErrConstants.SNAP_ERR_DUPLICATE_CONFIG, "id", "action", widgetDefinition.getWidgetId());
            }
        }
        widgetDefinitions.add(widgetDefinition);
    }

    @Override
    public String toString() {
        // Builds a one-line debug string that expands each nested list through the element types'
        // own toString.
        return "DeviceSnapshot{" +
                "version='" + version + '\'' +
                ", schemaVersion='" + schemaVersion + '\'' +
                ", templateName='" + templateName + '\'' +
                ", tabDefinitions=" + tabDefinitions +
                ", scopeDefinitions=" + scopeDefinitions +
                ", contextDefinitions=" + contextDefinitions +
                ", layoutDefinitions=" + layoutDefinitions +
                ", widgetDefinitions=" + widgetDefinitions +
                '}';
    }

}

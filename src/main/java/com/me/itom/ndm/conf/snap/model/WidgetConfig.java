/*
 * Holds display and tabular options for one widget plus its ordered list of fields. The
 * constructor sets a page size of 10 and allows reload, leaving export, search and pagination
 * false. addField rejects a field whose display name or column id repeats a non-blank value
 * already present, and getApplicableFields filters fields by their access definitions for the
 * current user. getWidgetConfigData and getTabularAttributeData each return a new map with their
 * own subset of the flags.
 */
package com.me.itom.ndm.conf.snap.model;

import com.me.itom.ndm.conf.snap.parser.SnapConfigErrorHandler.SnapConfigErrConstants;
import com.me.itom.ndm.conf.snap.parser.SnapConfigParseException;
import com.me.itom.ndm.conf.snap.util.SnapConfigConstants;
import com.me.itom.ndm.conf.snap.util.SnapConfigUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

public class WidgetConfig {

    private boolean allowReload;
    private boolean allowExport;
    private boolean allowSearch;
    private boolean allowPagination;
    private int pageSize;
    private String columnDataModel;
    private String childDeviceType;
    private String monitorDataSource;
    /**
     * A LinkedList keeps fields in insertion order, which getApplicableFields and toString keep.
     */
    private List<Field> fields;

    public WidgetConfig() {
        this.fields = new LinkedList<>();
        this.pageSize = 10;
        this.allowReload = true;
    }

    public boolean isAllowReload() {
        return allowReload;
    }

    public void setAllowReload(boolean allowReload) {
        this.allowReload = allowReload;
    }

    public boolean isAllowExport() {
        return allowExport;
    }

    public void setAllowExport(boolean allowExport) {
        this.allowExport = allowExport;
    }

    public boolean isAllowSearch() {
        return allowSearch;
    }

    public void setAllowSearch(boolean allowSearch) {
        this.allowSearch = allowSearch;
    }

    public boolean isAllowPagination() {
        return allowPagination;
    }

    public void setAllowPagination(boolean allowPagination) {
        this.allowPagination = allowPagination;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public String getColumnDataModel() {
        return columnDataModel;
    }

    public void setColumnDataModel(String columnDataModel) {
        this.columnDataModel = columnDataModel;
    }

    public String getChildDeviceType() {
        return childDeviceType;
    }

    public void setChildDeviceType(String childDeviceType) {
        this.childDeviceType = childDeviceType;
    }

    public String getMonitorDataSource() {
        return monitorDataSource;
    }

    public void setMonitorDataSource(String monitorDataSource) {
        this.monitorDataSource = monitorDataSource;
    }

    public List<Field> getFields() {
        return fields;
    }

    /**
     * Returns a new list each call, so removing from it does not affect the stored fields.
     */
    public List<Field> getApplicableFields(){
        List<Field> applicableFields = new ArrayList<>();
        for(Field field : this.fields){
            // A field with no access definition is shown to everyone; otherwise the current user
            // id from SnapConfigUtil decides, looked up again for each field.
            if(field.getAccessDefinition()==null || field.getAccessDefinition().isAccessibleForUser(SnapConfigUtil.getInstance().getCurrentUserId())){
                applicableFields.add(field);
            }
        }
        return applicableFields;
    }

    /**
     * Returns the first field whose column id matches, or null if none; columnId must be non-null
     * because equals is called on it.
     */
    public Field getFieldByColumnId(String columnId) {
        return this.fields.stream()
                .filter(field -> columnId.equals(field.getColumnId()))
                .findFirst()
                .orElse(null);
    }
    /**
     * Replaces the list directly, bypassing the duplicate checks in addField.
     */
    public void setFields(List<Field> fields) {
        this.fields = fields;
    }

    /**
     * Both display name and column id are checked against every existing field, and the display
     * name is tested first.
     */
    public void addField(Field field) throws SnapConfigParseException {
        for(Field existingField : this.fields){
            // Only a non-blank existing name counts, so several fields with null or blank display
            // names may sit side by side; e.g. two fields with display name "" are both accepted,
            // but two named "Status" are not.
            if(existingField.getDisplayName() != null && !existingField.getDisplayName().trim().isEmpty() && existingField.getDisplayName().equals(field.getDisplayName())) {
                SnapConfigConstants.LOG_ERR.log(Level.WARNING, "Duplicate field found :: New : " + field + " Duplicate :" + existingField);
                throw new SnapConfigParseException(SnapConfigErrConstants.SNAP_ERR_DUPLICATE_CONFIG, "display-name", "field", field.getDisplayName());
            }
            // Same rule for column ids: null or blank ids may repeat, while a second field with
            // column id "ifIndex" is rejected.
            if(existingField.getColumnId() != null && !existingField.getColumnId().trim().isEmpty() && existingField.getColumnId().equals(field.getColumnId())) {
                SnapConfigConstants.LOG_ERR.log(Level.WARNING, "Duplicate field found :: New : " + field + " Duplicate :" + existingField);
                throw new SnapConfigParseException(SnapConfigErrConstants.SNAP_ERR_DUPLICATE_CONFIG, "column-id", "field", field.getColumnId());
            }
        }
        this.fields.add(field);
    }

    /**
     * Sets five options at once; pageSize, childDeviceType, monitorDataSource and fields are left
     * as they were.
     */
    public void setTabularAttributes(String columnDataModel, boolean allowReload, boolean allowExport, boolean allowSearch, boolean allowPagination){
        this.columnDataModel = columnDataModel;
        this.allowReload = allowReload;
        this.allowExport = allowExport;
        this.allowSearch = allowSearch;
        this.allowPagination = allowPagination;
    }

    /**
     * Only reload and search go here; export, pagination and page size are returned by
     * getTabularAttributeData.
     */
    public Map<String, Object> getWidgetConfigData() { //NO I18N

        Map<String, Object> config = new HashMap<>();

        config.put("allowReload", this.allowReload);
        config.put("allowSearch",this.allowSearch);

        return config;
    }

    /**
     * pageSize is included even when pagination is off.
     */
    public Map<String, Object> getTabularAttributeData(){ //NO I18N
        Map<String, Object> config = new HashMap<>();

        config.put("allowExport",this.allowExport);
        config.put("allowPagination",this.allowPagination);
        config.put("pageSize",this.pageSize);

        return config;

    }

    @Override
    public String toString() {
        // The fields entry appears only when the list is non-empty.
        return "WidgetConfig{" +
                ", allowReload=" + allowReload +
                ", allowExport=" + allowExport +
                ", allowSearch=" + allowSearch +
                ", allowPagination=" + allowPagination +
                ", pageSize=" + pageSize +
                ", columnDataModel='" + columnDataModel + '\'' +
                ", childDeviceType='" + childDeviceType + '\'' +
                ", monitorDataSource='" + monitorDataSource + '\'' +
                (this.fields.isEmpty() ? "" : ", fields=" + fields) +
                '}';
    }
}

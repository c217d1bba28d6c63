/*
 * Describes one table column: its label, id, width, formatter, sort, search and hidden flags, and
 * optional access rules. getColumnModelData turns these into the per-column map.
 */
package com.me.itom.ndm.conf.snap.model;

import com.me.itom.ndm.conf.snap.util.SnapConfigConstants;
import com.me.itom.ndm.conf.snap.util.SnapConfigUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Column Definition
 */
public class ColumnDefinition {

    private String displayName, width, columnId, formatterStr;
    
    /**
     * With these defaults a new column is sortable, searchable and shown, so getColumnModelData
     * writes these keys only when a setter has changed them.
     */
    private boolean isSortable = true, isSearchable= true, isHidden = false;
    
    // scope + context based access control
    private AccessDefinition accessDefinition;
    

    /**
     * Width and formatter stay null here until set, so getColumnModelData leaves both keys out.
     */
    public ColumnDefinition(String displayName, String columnId) {
        
        this.displayName = displayName;
        this.columnId = columnId;
    }
    
    public ColumnDefinition(String displayName, String columnId, String width) {
        this.displayName = displayName;
        this.columnId = columnId;
        this.width = width;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getWidth() {
        return width;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public String getColumnId() {
        return columnId;
    }

    public void setColumnId(String columnId) {
        this.columnId = columnId;
    }

    public String getFormatterStr() {
        return formatterStr;
    }

    public void setFormatterStr(String formatterStr) {
        this.formatterStr = formatterStr;
    }

    public AccessDefinition getAccessDefinition() {
        return accessDefinition;
    }

    public void setAccessDefinition(AccessDefinition accessDefinition) {
        this.accessDefinition = accessDefinition;
    }

   

    public boolean isSortable() {
        return isSortable;
    }

    public boolean isSearchable() {
        return isSearchable;
    }

    public void setSortable(boolean sortable) {
        isSortable = sortable;
    }

    public void setSearchable(boolean searchable) {
        isSearchable = searchable;
    }

    public boolean isHidden() {
        return isHidden;
    }

    public void setHidden(boolean hidden) {
        isHidden = hidden;
    }

    /**
     * Builds the column map with name and index both set to the column id; width goes in only when
     * non-empty, after passing through widthStrFormatter. An explicit formatter wins; otherwise
     * the default formatter for this id is used only when isDefaultFieldsAvailable is true and the
     * id is in DEFAULT_FIELD_FORMATTER_MAP. Example: a hidden column with id status, no width or
     * formatter, default fields available and status in the map gives name=status, index=status,
     * formatter=the mapped value, hidden=true, and no sortable or search key.
     */
    public Map<String, Object> getColumnModelData(boolean isDefaultFieldsAvailable){
        Map<String, Object> colData = new HashMap<>();
        if (getWidth() != null && !getWidth().isEmpty()) {
            colData.put("width", SnapConfigUtil.getInstance().widthStrFormatter(getWidth()));
        }
        colData.put("name", getColumnId());
        colData.put("index", getColumnId());
        if (getFormatterStr() != null && !getFormatterStr().isEmpty()) {
            colData.put("formatter", getFormatterStr());
        }
        else if (isDefaultFieldsAvailable && SnapConfigConstants.DEFAULT_FIELD_FORMATTER_MAP.containsKey(columnId)) {
            colData.put("formatter", SnapConfigConstants.DEFAULT_FIELD_FORMATTER_MAP.get(columnId));
        }
        if (isHidden()) {
            colData.put("hidden", true);
        }
        if (!isSortable()) {
            colData.put("sortable", false);
        }
        if (!isSearchable()) {
            colData.put("search", false);
        }
        return colData;
    }
    
    @Override
	public String toString() {
		// The access definition is not included in this text.
		return "ColumnDefinition{" +
				"displayName='" + displayName + '\'' +
				", width='" + width + '\'' +
				", columnId='" + columnId + '\'' +
				", formatterStr='" + formatterStr + '\'' +
				", isSortable=" + isSortable +
				", isSearchable=" + isSearchable +
				", isHidden=" + isHidden +
				'}';
	}
}

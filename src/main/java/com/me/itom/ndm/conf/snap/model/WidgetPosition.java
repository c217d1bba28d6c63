package com.me.itom.ndm.conf.snap.model;

import com.me.itom.ndm.conf.snap.util.SnapConfigUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Widget Position
 * <p>
 * This class stores the position of a widget in the 2D grid
 *
 */
public class WidgetPosition {

    private String widgetName; // widget name.
    /**
     * Row and column stay 0 when the no-arg constructor is used.
     */
    private int row; // row index of the widget
    private int col; // column index of the widget
    private String width; // width of the widget

    // Default constructor
    public WidgetPosition() {
    }

    // Parameterized constructor
    public WidgetPosition(String widgetName, int row, int col, String width) {
        this.widgetName = widgetName;
        this.row = row;
        this.col = col;
        this.width = width;
    }

    // Getters and Setters
    public String getWidgetName() {
        return widgetName;
    }

    public void setWidgetName(String widgetName) {
        this.widgetName = widgetName;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public int getCol() {
        return col;
    }

    public void setCol(int col) {
        this.col = col;
    }

    public String getWidth() {
        return width;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    /**
     * The client keys differ from the field names: the name goes under "widgetIdentifierStr" and
     * col under "column". The width is passed through widthStrFormatter rather than sent as
     * stored.
     */
    public Map<String, Object> getWidgetPositionConfig() {
        Map<String, Object> config = new HashMap<>();
        config.put("widgetIdentifierStr", widgetName);
        config.put("row", row);
        config.put("column", col);
        config.put("width", SnapConfigUtil.getInstance().widthStrFormatter(width));
        return config;
    }

    @Override
    public String toString() {
        return "WidgetPosition{" +
                "widgetName='" + widgetName + '\'' +
                ", row=" + row +
                ", col=" + col +
                ", width='" + width + '\'' +
                '}';
    }
}

/*
 * Holds the widget positions placed on one tab and validates each one as it is added. Widths are
 * strings such as "30%" parsed after dropping the percent sign; each must be a multiple of ten, no
 * two positions may share a row and column, and the widths in one row may not add up past 100. A
 * failed check throws SnapConfigParseException and leaves the list unchanged.
 */
package com.me.itom.ndm.conf.snap.model;

import com.me.itom.ndm.conf.snap.parser.SnapConfigErrorHandler.SnapConfigErrConstants;
import com.me.itom.ndm.conf.snap.parser.SnapConfigParseException;
import com.me.itom.ndm.conf.snap.util.SnapConfigConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

public class TabLayout {

    private String tabName;
    private List<WidgetPosition> widgetPositions ;

    public TabLayout() {
        this.widgetPositions = new ArrayList<>();
    }

    public String getTabName() {
        return tabName;
    }

    public void setTabName(String tabName) {
        this.tabName = tabName;
    }

    public List<WidgetPosition> getWidgetPositions() {
        return widgetPositions;
    }

    public void setWidgetPositions(List<WidgetPosition> widgetPositions) {
        this.widgetPositions = widgetPositions;
    }

    public void addWidgetPosition(WidgetPosition widgetPosition) throws SnapConfigParseException {
        // Integer.parseInt throws NumberFormatException for any width with characters other than
        // digits and percent signs, and a null width fails on replace.
        int currentTotalWidth = Integer.parseInt(widgetPosition.getWidth().replace("%", "")); //NO I18N

        // "25%" is rejected here; "0%" and "30%" pass.
        if(currentTotalWidth%10 != 0){
            throw new SnapConfigParseException(SnapConfigErrConstants.SNAP_ERR_INVALID_ATTRIBUTE_VALUE, "width", "widget-position", widgetPosition.getWidth());
        }

        // One pass both looks for a clash on row and column and adds up the widths already in the
        // new position's row.
        for(WidgetPosition wp : widgetPositions){
            if(wp.getRow() == widgetPosition.getRow() && wp.getCol() == widgetPosition.getCol()) { //compare row & col
                SnapConfigConstants.LOG_ERR.log(Level.WARNING, "Duplicate widget position found :: New : " + widgetPosition + " Duplicate :" + wp);
                throw new SnapConfigParseException(SnapConfigErrConstants.SNAP_ERR_DUPLICATE_CONFIG, "tab-name", "widget-position", widgetPosition.getWidgetName());
            }
            if(wp.getRow() == widgetPosition.getRow()) {
                int widthValue = Integer.parseInt(wp.getWidth().replace("%", "")); //NO I18N
                currentTotalWidth+=widthValue;
            }
        }
        // Example: row 1 already holds 50% and 20%; adding 30% sums to 100 and passes, while
        // adding 40% sums to 110 and throws.
        if(currentTotalWidth>100) {
            SnapConfigConstants.LOG_ERR.log(Level.WARNING, "Total widget width exceeds 100 in row "+widgetPosition.getRow());
            throw new SnapConfigParseException(SnapConfigErrConstants.SNAP_ERR_INVALID_TOTAL_WIDTH, getTabName());
        }
        this.widgetPositions.add(widgetPosition);
    }

    /**
     * Drops every position carrying that widget name, in any row; each stored position needs a
     * non-null name because equals is called on it.
     */
    public void removeWidgetFromLayout(String widgetName){
        widgetPositions.removeIf(widgetPosition -> widgetPosition.getWidgetName().equals(widgetName));
    }

    @Override
    public String toString() {
        return "TabLayout{" +
                "tabName='" + tabName + '\'' +
                ", widgetPositions=" + widgetPositions +
                '}';
    }

}

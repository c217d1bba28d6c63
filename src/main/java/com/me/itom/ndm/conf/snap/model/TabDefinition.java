/*
 * Describes one tab, which may hold nested child tabs, and turns its display settings into a
 * key/value map. addChild guards the child list against repeated names or orders, and
 * getChildren(true) sorts that list in place by order. getTabDefinitionConfig builds a fresh
 * HashMap on every call, choosing between an icon class and an icon path based on isIconDefined.
 */
package com.me.itom.ndm.conf.snap.model;

import com.adventnet.nms.util.NmsUtil;
import com.me.itom.ndm.conf.snap.parser.SnapConfigErrorHandler.SnapConfigErrConstants;
import com.me.itom.ndm.conf.snap.parser.SnapConfigParseException;
import com.me.itom.ndm.conf.snap.util.SnapConfigConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

public class TabDefinition {

    private String tabName;
    private int order;
    private String displayName;
    private boolean count;
    /**
     * Decides how icon is read: true means icon is used as given under "iconClass", false means it
     * is a file name placed under ICON_BASE_PATH as "iconPath".
     */
    private boolean isIconDefined;
    private String deviceType;
    private String icon;
    private AccessDefinition accessDefinition;
    private List<TabDefinition> children;
    private boolean isInternallyGenerated;
    /**
     * Prefix joined directly to a file-name icon, so icon values must not start with a slash to
     * avoid a double slash.
     */
    private static final String ICON_BASE_PATH = "/images/deviceicons/";


    public TabDefinition() {
        children = new ArrayList<>();
    }

    public TabDefinition(String displayName, String tabName) {
        this.displayName = displayName;
        this.tabName = tabName;
        children = new ArrayList<>();
    }

    public String getTabName() {
        return tabName;
    }

    public void setTabName(String tabName) {
        this.tabName = tabName;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public boolean isCount() {
        return count;
    }

    public void setCount(boolean count) {
        this.count = count;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public boolean isIconDefined() {
        return isIconDefined;
    }

    public void setIconDefined(boolean iconDefined) {
        isIconDefined = iconDefined;
    }

    public List<TabDefinition> getChildren() {
        return getChildren(false);
    }
    /**
     * Sorts the stored children in place, ascending by order, and returns the live list; later
     * unsorted calls keep that sorted order.
     */
    public List<TabDefinition> getChildren(boolean isSorted) {
        if (isSorted) {
            children.sort((t1, t2) -> Integer.compare(t1.getOrder(), t2.getOrder()));
        }
        return children;
    }


    public void setChildren(List<TabDefinition> children) {
        this.children = children;
    }

    /**
     * Checks only this tab's direct children, not grandchildren; the name clash is tested before
     * the order clash and either one throws before the child is added.
     */
    public void addChild(TabDefinition child) throws SnapConfigParseException {
        for (TabDefinition tab : children){
            if(tab.getTabName().equals(child.getTabName())) {
                SnapConfigConstants.LOG_ERR.log(Level.WARNING, "Duplicate child tab definition found :: New : " + child + " Duplicate :" + tab);
                throw new SnapConfigParseException(SnapConfigErrConstants.SNAP_ERR_DUPLICATE_CONFIG, "tab-name", "tab-definition", child.getTabName());
            }
            if(tab.getOrder() == child.getOrder()) {
                SnapConfigConstants.LOG_ERR.log(Level.WARNING, "Duplicate child tab order found :: New : " + child + " Duplicate :" + tab);
                throw new SnapConfigParseException(SnapConfigErrConstants.SNAP_ERR_DUPLICATE_CONFIG, "order", "tab-definition", child.getTabName());
            }
        }
        children.add(child);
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

    /**
     * Example: tabName "ports", count true, icon "switch.png", isIconDefined false gives
     * tabIdentifier "ports", the display name run through NmsUtil.GetString, count "true" and
     * iconPath "/images/deviceicons/switch.png".
     */
    public Map<String, Object> getTabDefinitionConfig() {

        Map<String, Object> config = new HashMap<>();

        config.put("tabIdentifier", tabName);
        config.put("displayName", NmsUtil.GetString(displayName)); //NO I18N
        // The key is added only when true, so a missing "count" means false; the value is the
        // string "true", not a Boolean.
        if (count) {
            config.put("count", String.valueOf(count)); //NO I18N
        }
        // With no icon neither icon key appears in the map.
        if (icon != null) {
            String key = isIconDefined ? "iconClass" : "iconPath"; //NO I18N
            String value = isIconDefined ? icon : ICON_BASE_PATH + icon;
            config.put(key, value);
        }

        return config;
    }

    @Override
    public String toString() {
        return "TabDefinition{" +
                "tabName='" + tabName + '\'' +
                ", order=" + order +
                ", displayName='" + displayName + '\'' +
                ", count=" + count +
                (deviceType != null ? ", deviceType='" + deviceType + '\'' : "") +
                (icon != null ? ", icon='" + icon + '\'' : "") +
                ", children=" + children +
                '}';
    }
}

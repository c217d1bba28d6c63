/*
 * Holds one parsed monitor block: its name, its value and whether that value is a per-instance
 * table. toString delegates to OpenFWUtil.objToString, and the value field is marked Sensitive.
 */
package com.me.itom.ndm.conf.openfw.response.monitor.model;

import com.me.itom.ndm.conf.Sensitive;
import com.me.itom.ndm.conf.openfw.OpenFWUtil;

public class MonitorEntity {
    private String monitorName;
    
    @Sensitive
    private Object value;

    /**
     * True when value holds a List of two-element String arrays (instance, value), as built by
     * MonitorResponseParser; false when it holds a single String or a List of raw lines.
     */
    private boolean isInstance;

    public MonitorEntity(String monitorName, Object value, boolean isInstance) {
        this.monitorName = monitorName;
        this.value = value;
        this.isInstance = isInstance;
    }

    public String getMonitorName() {
        return monitorName;
    }

    public Object getValue() {
        return value;
    }

    public boolean isInstance() {
        return isInstance;
    }
    
    @Override
    public String toString() {
        return OpenFWUtil.getInstance().objToString(this);
    }
}

/* Stand-in for the host's topology object: a named, typed managed object with free-form properties. */
package com.adventnet.nms.topodb;

import java.util.Enumeration;
import java.util.Properties;

public class ManagedObject {

    private Long moID;
    private String name;
    private String displayName;
    private String type;
    private String classname;
    private String category;
    private int status = 5;
    private int state = 1;
    private boolean managed = true;
    private Long probeID;
    private Long siteID;
    /** Properties without a field of their own, kept as given. */
    private final Properties otherProps = new Properties();

    public ManagedObject() {
        this.classname = "ManagedObject";
    }

    public Long getMoID() {
        return moID;
    }

    public void setMoID(Long moID) {
        this.moID = moID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public void setClassname(String classname) {
        this.classname = classname;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public boolean getManaged() {
        return managed;
    }

    public Long getProbeID() {
        return probeID;
    }

    public Long getSiteID() {
        return siteID;
    }

    /**
     * Merges the given properties into this object: known keys (name, displayName, type, classname,
     * category, status, state, managed, moID, probeID, siteID) set fields, the rest are kept as they are.
     */
    public void setProperties(Properties props) {
        if (props == null) {
            return;
        }
        for (Enumeration<?> keys = props.keys(); keys.hasMoreElements();) {
            Object key = keys.nextElement();
            Object value = props.get(key);
            if (key != null && value != null) {
                setProperty(String.valueOf(key), String.valueOf(value));
            }
        }
    }

    /** Returns every field and property as String values. */
    public Properties getProperties() {
        Properties props = new Properties();
        props.putAll(otherProps);
        putIfSet(props, "name", name);
        putIfSet(props, "displayName", displayName);
        putIfSet(props, "type", type);
        putIfSet(props, "classname", classname);
        putIfSet(props, "category", category);
        props.setProperty("status", String.valueOf(status));
        props.setProperty("state", String.valueOf(state));
        props.setProperty("managed", String.valueOf(managed));
        putIfSet(props, "moID", moID);
        putIfSet(props, "probeID", probeID);
        putIfSet(props, "siteID", siteID);
        return props;
    }

    /** Sets one property; subclasses take the keys of their own fields first. */
    protected void setProperty(String key, String value) {
        switch (key) {
            case "name" -> name = value;
            case "displayName" -> displayName = value;
            case "type" -> type = value;
            case "classname" -> classname = value;
            case "category" -> category = value;
            case "status" -> status = Integer.parseInt(value.trim());
            case "state" -> state = Integer.parseInt(value.trim());
            case "managed" -> managed = Boolean.parseBoolean(value.trim());
            case "moID" -> moID = Long.valueOf(value.trim());
            case "probeID" -> probeID = Long.valueOf(value.trim());
            case "siteID" -> siteID = Long.valueOf(value.trim());
            default -> otherProps.setProperty(key, value);
        }
    }

    protected static void putIfSet(Properties props, String key, Object value) {
        if (value != null) {
            props.setProperty(key, String.valueOf(value));
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + getProperties();
    }
}

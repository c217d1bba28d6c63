/*
 * Carries basic facts about one device keyed by a numeric moId that only the constructor sets,
 * since no setter exists for it.
 */
package com.me.itom.ndm.conf.snap.model;

public class SnapDeviceInfo {

    private String deviceType;
    private String category;
    private String deviceName;
    private long moId;

    public SnapDeviceInfo(long moId) {
        this.moId = moId;
    }

    public void setDeviceData(String deviceType, String category, String deviceName) {
        this.deviceType = deviceType;
        this.category = category;
        this.deviceName = deviceName;
    }

    /**
     * Leaves any category set earlier unchanged.
     */
    public void setDeviceData(String deviceType, String deviceName) {
        this.deviceType = deviceType;
        this.deviceName = deviceName;
    }

    public long getMoId() {
        return moId;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getCategory() {
        return category;
    }

    public String getDeviceName() {
        return deviceName;
    }
}

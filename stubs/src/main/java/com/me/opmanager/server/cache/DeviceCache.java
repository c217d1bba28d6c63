/* Stand-in for the host's cached view of one device, built from its topology object. */
package com.me.opmanager.server.cache;

import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.me.itom.ndm.conf.openfw.OpenFWUtil;
import com.me.itom.ndm.conf.xmlparser.ConfTemplateProvider;

import java.util.Map;
import java.util.Properties;

public class DeviceCache {

    private Long moID;
    private String name;
    private String displayName;
    private String deviceType;
    private String category;
    private String ipAddress;
    private String dnsName;
    private boolean managed;
    private Properties props;
    private Map<String, String> confAddnlFieldData;
    private boolean confAddnlFieldDataLoaded;

    DeviceCache(OpManagerObject mo) {
        refresh(mo);
    }

    /** Takes the current fields and properties of the device; the extra-field data is kept. */
    synchronized void refresh(OpManagerObject mo) {
        props = mo.getProperties();
        moID = mo.getMoID();
        name = mo.getName();
        displayName = mo.getDisplayName();
        deviceType = mo.getType();
        category = props.getProperty("category");
        ipAddress = mo.getIpAddress();
        dnsName = props.getProperty("dnsName");
        managed = mo.getManaged();
    }

    public Long getMoID() {
        return moID;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getCategory() {
        return category;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getDnsName() {
        return dnsName;
    }

    public String getDNSName() {
        return dnsName;
    }

    public boolean getManaged() {
        return managed;
    }

    public String getVirtualType() {
        return props.getProperty("virtualType");
    }

    /** The device's topology property of that name, or null. */
    public synchronized String getValueForProp(String propName) {
        return props.getProperty(propName);
    }

    /** "false" when the device is polled by DNS name (property POLLUSINGIPADDRESS), else "true". */
    public String getPollUsingIPAddress() {
        return props.getProperty("POLLUSINGIPADDRESS", "true");
    }

    /** A script device package, or a device of a conf category with extra-field data, as the module decides. */
    public boolean isOpenFWDevice() {
        return OpenFWUtil.getInstance().isOpenFWDevice(category, deviceType, moID);
    }

    /** A device whose type has a conf device template. */
    public boolean isConfFWDevice() {
        return ConfTemplateProvider.getInstance().isConfDevice(deviceType);
    }

    /**
     * The device's extra-field values (display name to value). Until one is set, they are read once from
     * the device's extra-field table through the module.
     */
    public synchronized Map<String, String> getConfAddnlFieldData() {
        if (!confAddnlFieldDataLoaded) {
            confAddnlFieldData = OpenFWUtil.getInstance().getDFDataForDeviceFromTable(moID, deviceType, category);
            confAddnlFieldDataLoaded = true;
        }
        return confAddnlFieldData;
    }

    /** null clears the data. */
    public synchronized void setConfAddnlFieldData(Map<String, String> confAddnlFieldData) {
        this.confAddnlFieldData = confAddnlFieldData;
        this.confAddnlFieldDataLoaded = true;
    }

    public String getConfFieldValueForProp(String propName) {
        Map<String, String> data = getConfAddnlFieldData();
        return data != null ? data.get(propName) : null;
    }

    @Override
    public String toString() {
        return "DeviceCache[moID=" + moID + ", name=" + name + ", displayName=" + displayName + ", type=" + deviceType
                + ", category=" + category + ", ipAddress=" + ipAddress + ", dnsName=" + dnsName + "]";
    }
}

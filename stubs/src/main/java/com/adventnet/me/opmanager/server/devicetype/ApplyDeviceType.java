/* Stand-in for the host's ApplyDeviceType: puts a device under a device type (template). */
package com.adventnet.me.opmanager.server.devicetype;

import java.util.Properties;

import org.w3c.dom.Element;

import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;

public class ApplyDeviceType {

    /** Sets the device's type and category from the type and category attributes of the device-template element. */
    public void applyDeviceType(String moName, Element deviceTemplate) {
        if (deviceTemplate == null) {
            throw new IllegalArgumentException("No device template to apply to " + moName);
        }
        TopoAPI topo = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        ManagedObject mo = topo.getByName(moName);
        if (mo == null) {
            throw new IllegalArgumentException("Device " + moName + " does not exist");
        }
        Properties props = new Properties();
        props.setProperty("type", deviceTemplate.getAttribute("type"));
        if (!deviceTemplate.getAttribute("category").isEmpty()) {
            props.setProperty("category", deviceTemplate.getAttribute("category"));
        }
        mo.setProperties(props);
        topo.updateObject(mo, false, false);
    }
}

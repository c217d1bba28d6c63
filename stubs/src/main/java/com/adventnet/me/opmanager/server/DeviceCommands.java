/*
 * Stand-in for the host's device deletion screen: the runner command "delete" asks the module which
 * child devices go with the device, then removes them all with their extra-field rows, as the host
 * does. It is not part of the module.
 */
package com.adventnet.me.opmanager.server;

import com.adventnet.nms.topodb.ManagedObject;
import com.me.itom.ndm.conf.ConfV2Util;
import com.me.itom.ndm.conf.openfw.OpenFWUtil;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class DeviceCommands {

    private DeviceCommands() {
    }

    public static void register(HostRunner runner) {
        runner.register("delete", DeviceCommands::delete);
    }

    /**
     * delete &lt;deviceName&gt;...: the named devices and the children their templates' delete-scope
     * takes along (ConfV2Util.getConfChildDevicesForDeletion). Their extra-field rows and
     * parent-child rows go first (OpenFWUtil.deleteDFTableEntryForMOs finds the tables through the
     * device cache), then the devices themselves.
     */
    private static void delete(List<String> args, PrintStream out) throws Exception {
        HostRunner.arg(args, 0, "deviceName");
        Map<String, Long> devices = new LinkedHashMap<>();
        for (String name : args) {
            ManagedObject mo = HostRunner.device(name);
            devices.put(mo.getName(), mo.getMoID());
        }
        List<ManagedObject> children = new ArrayList<>();
        for (String child : ConfV2Util.getInstance().getConfChildDevicesForDeletion(new ArrayList<>(devices.keySet()))) {
            if (!devices.containsKey(child)) {
                children.add(HostRunner.device(child));
            }
        }
        children.sort(Comparator.comparing(ManagedObject::getMoID));
        for (ManagedObject child : children) {
            devices.put(child.getName(), child.getMoID());
        }
        OpenFWUtil.getInstance().deleteDFTableEntryForMOs(new ArrayList<>(devices.values()), null);
        new DeleteDevices().delete(devices.keySet().toArray(new String[0]));
        List<String> childNames = new ArrayList<>();
        children.forEach(c -> childNames.add(c.getName()));
        out.println("deleted " + String.join(", ", args) + (childNames.isEmpty() ? "" : ", with the children " + String.join(", ", childNames)));
    }
}

/* Stand-in for the host's device cache: devices of the topology by name and by MOID, loaded from the ManagedObject table at first use. */
package com.me.opmanager.server.cache;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DeviceCacheHandler {

    private static DeviceCacheHandler instance;

    private final Map<Long, DeviceCache> byMoID = new ConcurrentHashMap<>();
    private final Map<String, Long> moIDByName = new ConcurrentHashMap<>();

    private DeviceCacheHandler() {
    }

    public static synchronized DeviceCacheHandler getInstance() {
        if (instance == null) {
            instance = new DeviceCacheHandler();
            instance.loadDevices();
        }
        return instance;
    }

    /** The cached device with this MO name, or null. */
    public DeviceCache getDevice(String moName) {
        Long moID = moName == null ? null : moIDByName.get(moName);
        return moID == null ? null : byMoID.get(moID);
    }

    /** The cached device with this MOID, or null. */
    public DeviceCache getDevice(Long moID) {
        return moID == null ? null : byMoID.get(moID);
    }

    /** Adds the device, or refreshes the cached entry of the same MOID (its extra-field data is kept). */
    public synchronized DeviceCache addDevice(OpManagerObject mo) {
        DeviceCache device = byMoID.get(mo.getMoID());
        if (device == null) {
            device = new DeviceCache(mo);
            byMoID.put(mo.getMoID(), device);
        } else {
            moIDByName.remove(device.getName());
            device.refresh(mo);
        }
        moIDByName.put(device.getName(), device.getMoID());
        return device;
    }

    /** Drops the device from the cache; used when its MO is deleted. */
    public synchronized void removeDevice(Long moID) {
        DeviceCache device = moID == null ? null : byMoID.remove(moID);
        if (device != null) {
            moIDByName.remove(device.getName());
        }
    }

    /** Caches every device object already in the topology. */
    private void loadDevices() {
        List<String> names = new ArrayList<>();
        try (Connection con = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = con.prepareStatement("SELECT NAME FROM ManagedObject ORDER BY MOID");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                names.add(rs.getString(1));
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Could not load the device cache", e);
        }
        TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        for (String name : names) {
            ManagedObject mo = topoAPI.getByName(name);
            if (mo instanceof OpManagerObject) {
                addDevice((OpManagerObject) mo);
            }
        }
    }
}

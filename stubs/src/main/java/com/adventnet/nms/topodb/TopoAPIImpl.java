/* Stand-in for the host's topology store: keeps managed objects in the ManagedObject table and tells the device and logical-entity caches about changes. */
package com.adventnet.nms.topodb;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.me.itom.ndm.conf.ConfV2Util;
import com.me.itom.ndm.conf.logicalentity.LogicalEntityCacheHandler;
import com.me.opmanager.server.cache.DeviceCacheHandler;
import org.json.JSONObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TopoAPIImpl implements TopoAPI {

    private static final Logger LOG = Logger.getLogger(TopoAPIImpl.class.getName());
    private static final TopoAPIImpl INSTANCE = new TopoAPIImpl();
    private static final String COLUMNS = "MOID, NAME, DISPLAYNAME, TYPE, CLASSNAME, CATEGORY, IPADDRESS, DNSNAME, STATUS, STATE, MANAGED, PROBEID, SITEID, PROPERTIES";

    private TopoAPIImpl() {
    }

    public static TopoAPIImpl getInstance() {
        return INSTANCE;
    }

    @Override
    public boolean addObject(ManagedObject mo) {
        if (mo == null || mo.getName() == null || getByName(mo.getName()) != null) {
            return false;
        }
        if (mo.getMoID() == null) {
            mo.setMoID(MODBUtil.getInstance().addMODetails(mo));
        }
        try (Connection con = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = con.prepareStatement("INSERT INTO ManagedObject (" + COLUMNS + ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)")) {
            Properties props = mo.getProperties();
            ps.setLong(1, mo.getMoID());
            setRowValues(ps, 2, props);
            ps.executeUpdate();
        } catch (SQLException e) {
            LOG.log(Level.SEVERE, "Could not add managed object " + mo.getName(), e);
            return false;
        }
        objectChanged(mo);
        return true;
    }

    @Override
    public ManagedObject getByName(String name) {
        Vector<ManagedObject> found = query("SELECT " + COLUMNS + " FROM ManagedObject WHERE NAME = ?", name);
        return found.isEmpty() ? null : found.get(0);
    }

    @Override
    public boolean updateObject(ManagedObject mo, boolean flag1, boolean flag2) {
        String where = mo.getMoID() != null ? "MOID = ?" : "NAME = ?";
        int rows;
        try (Connection con = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = con.prepareStatement("UPDATE ManagedObject SET NAME = ?, DISPLAYNAME = ?, TYPE = ?, CLASSNAME = ?, CATEGORY = ?, IPADDRESS = ?, DNSNAME = ?, "
                     + "STATUS = ?, STATE = ?, MANAGED = ?, PROBEID = ?, SITEID = ?, PROPERTIES = ? WHERE " + where)) {
            setRowValues(ps, 1, mo.getProperties());
            if (mo.getMoID() != null) {
                ps.setLong(14, mo.getMoID());
            } else {
                ps.setString(14, mo.getName());
            }
            rows = ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("Could not update managed object " + mo.getName(), e);
        }
        if (rows > 0) {
            objectChanged(getByName(mo.getName()));
        }
        return rows > 0;
    }

    @Override
    public boolean deleteObject(ManagedObject mo, boolean flag1, boolean flag2) {
        ManagedObject stored = mo.getMoID() != null ? getByMoID(mo.getMoID()) : getByName(mo.getName());
        if (stored == null) {
            return false;
        }
        try (Connection con = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = con.prepareStatement("DELETE FROM ManagedObject WHERE MOID = ?")) {
            ps.setLong(1, stored.getMoID());
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("Could not delete managed object " + mo.getName(), e);
        }
        DeviceCacheHandler.getInstance().removeDevice(stored.getMoID());
        if (!(stored instanceof OpManagerObject) && ConfV2Util.getInstance().isLogicalEntityType(stored.getType())) {
            LogicalEntityCacheHandler.getInstance().removeLogicalEntity(stored);
        }
        return true;
    }

    @Override
    public Vector getObjects(String className, Properties criteria) {
        Vector<ManagedObject> result = new Vector<>();
        for (ManagedObject mo : query("SELECT " + COLUMNS + " FROM ManagedObject WHERE CLASSNAME = ? ORDER BY MOID", className)) {
            Properties props = mo.getProperties();
            boolean matches = true;
            if (criteria != null) {
                for (Map.Entry<Object, Object> criterion : criteria.entrySet()) {
                    if (!String.valueOf(criterion.getValue()).equals(props.getProperty(String.valueOf(criterion.getKey())))) {
                        matches = false;
                        break;
                    }
                }
            }
            if (matches) {
                result.add(mo);
            }
        }
        return result;
    }

    private ManagedObject getByMoID(long moId) {
        Vector<ManagedObject> found = query("SELECT " + COLUMNS + " FROM ManagedObject WHERE MOID = ?", moId);
        return found.isEmpty() ? null : found.get(0);
    }

    /** Devices go to the device cache, logical entities to the module's logical-entity cache. */
    private void objectChanged(ManagedObject mo) {
        if (mo instanceof OpManagerObject) {
            DeviceCacheHandler.getInstance().addDevice((OpManagerObject) mo);
        } else if (mo != null && ConfV2Util.getInstance().isLogicalEntityType(mo.getType())) {
            LogicalEntityCacheHandler.getInstance().addLogicalEntity(mo);
        }
    }

    /** Fills the 13 columns after MOID, starting at parameter index first. */
    private static void setRowValues(PreparedStatement ps, int first, Properties props) throws SQLException {
        String[] keys = {"name", "displayName", "type", "classname", "category", "ipAddress", "dnsName"};
        int i = first;
        for (String key : keys) {
            ps.setString(i++, props.getProperty(key));
        }
        ps.setInt(i++, Integer.parseInt(props.getProperty("status")));
        ps.setInt(i++, Integer.parseInt(props.getProperty("state")));
        ps.setString(i++, props.getProperty("managed"));
        setLongOrNull(ps, i++, props.getProperty("probeID"));
        setLongOrNull(ps, i++, props.getProperty("siteID"));
        ps.setString(i, new JSONObject((Map<?, ?>) props).toString());
    }

    private static void setLongOrNull(PreparedStatement ps, int index, String value) throws SQLException {
        if (value == null) {
            ps.setNull(index, Types.BIGINT);
        } else {
            ps.setLong(index, Long.parseLong(value));
        }
    }

    private static Vector<ManagedObject> query(String sql, Object param) {
        Vector<ManagedObject> result = new Vector<>();
        try (Connection con = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setObject(1, param);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    result.add(fromRow(rs));
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Could not read managed objects", e);
        }
        return result;
    }

    /**
     * Rebuilds an object from its row: the stored properties first, then the columns, which win. The
     * class follows CLASSNAME; names other than ManagedObject and SnmpNode are device classes.
     */
    private static ManagedObject fromRow(ResultSet rs) throws SQLException {
        String classname = rs.getString("CLASSNAME");
        ManagedObject mo;
        if (classname == null || "ManagedObject".equals(classname)) {
            mo = new ManagedObject();
        } else if ("SnmpNode".equals(classname)) {
            mo = new SnmpNode();
        } else {
            mo = new OpManagerObject();
        }
        String json = rs.getString("PROPERTIES");
        Properties props = new Properties();
        if (json != null && !json.isEmpty()) {
            JSONObject stored = new JSONObject(json);
            for (String key : stored.keySet()) {
                props.setProperty(key, String.valueOf(stored.get(key)));
            }
        }
        String[][] columns = {{"NAME", "name"}, {"DISPLAYNAME", "displayName"}, {"TYPE", "type"}, {"CLASSNAME", "classname"},
                {"CATEGORY", "category"}, {"IPADDRESS", "ipAddress"}, {"DNSNAME", "dnsName"}, {"STATUS", "status"},
                {"STATE", "state"}, {"MANAGED", "managed"}, {"PROBEID", "probeID"}, {"SITEID", "siteID"}};
        for (String[] column : columns) {
            String value = rs.getString(column[0]);
            if (value != null) {
                props.setProperty(column[1], value);
            }
        }
        mo.setProperties(props);
        mo.setMoID(rs.getLong("MOID"));
        return mo;
    }
}

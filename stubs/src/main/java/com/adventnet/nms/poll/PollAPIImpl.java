/* Stand-in for the host's poll store: keeps polled data in the POLLEDDATA table. */
package com.adventnet.nms.poll;

import com.adventnet.db.api.RelationalAPI;
import com.me.itom.ndm.conf.ConfV2Util;
import com.me.itom.ndm.conf.xmlparser.ConfTemplateProvider;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class PollAPIImpl implements PollAPI {

    private static final PollAPIImpl INSTANCE = new PollAPIImpl();
    private static final String COLUMNS = "ID, NAME, AGENT, OID, PROTOCOL, GROUPNAME, POLICYNAME, PARENTOBJ, DNSNAME, OWNERNAME, "
            + "REPORTINGSERVER, PERIOD, ACTIVE, ISMULTIPLE, NUMERICTYPE, TIMEVAL, LASTTIMEVALUE";
    /** Property names accepted by getObjects, with their columns. */
    private static final Map<String, String> MATCH_COLUMNS = new LinkedHashMap<>();

    static {
        String[][] pairs = {{"id", "ID"}, {"name", "NAME"}, {"agent", "AGENT"}, {"oid", "OID"}, {"protocol", "PROTOCOL"},
                {"groupName", "GROUPNAME"}, {"policyName", "POLICYNAME"}, {"parentObj", "PARENTOBJ"}, {"dnsName", "DNSNAME"},
                {"ownerName", "OWNERNAME"}, {"reportingServer", "REPORTINGSERVER"}, {"active", "ACTIVE"}};
        for (String[] pair : pairs) {
            MATCH_COLUMNS.put(pair[0], pair[1]);
        }
    }

    private PollAPIImpl() {
    }

    public static PollAPIImpl getInstance() {
        return INSTANCE;
    }

    /**
     * Polled data of a device whose type has a conf template first goes through the module's hook
     * (ConfV2Util.updatePolledDataForConfFWDevices), as the host does before storing it.
     */
    @Override
    public boolean addPoll(PolledData pd) {
        String confType = pd.getAgent() == null ? null : ConfV2Util.getInstance().getConfDeviceTypeFromCache(pd.getAgent());
        if (confType != null && ConfTemplateProvider.getInstance().isConfDevice(confType)) {
            ConfV2Util.getInstance().updatePolledDataForConfFWDevices(new Vector<>(List.of(pd)));
        }
        if (!query("SELECT " + COLUMNS + " FROM POLLEDDATA WHERE NAME = ? AND AGENT = ? AND OID IS NOT DISTINCT FROM ?",
                pd.getName(), pd.getAgent(), pd.getOid()).isEmpty()) {
            return false;
        }
        if (pd.getId() <= 0) {
            pd.setId(PollMgr.getNextPollId());
        }
        update("INSERT INTO POLLEDDATA (NAME, AGENT, OID, PROTOCOL, GROUPNAME, POLICYNAME, PARENTOBJ, DNSNAME, OWNERNAME, REPORTINGSERVER, "
                + "PERIOD, ACTIVE, ISMULTIPLE, NUMERICTYPE, TIMEVAL, LASTTIMEVALUE, ID) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", pd);
        return true;
    }

    @Override
    public Vector<PolledData> getObjects(String className, Properties match) {
        StringBuilder sql = new StringBuilder("SELECT " + COLUMNS + " FROM POLLEDDATA WHERE 1 = 1");
        List<Object> params = new ArrayList<>();
        for (String key : match.stringPropertyNames()) {
            String column = MATCH_COLUMNS.get(key);
            if (column == null) {
                throw new IllegalArgumentException("Unknown polled data property: " + key);
            }
            sql.append(" AND ").append(column).append(" = ?");
            params.add(match.getProperty(key));
        }
        sql.append(" ORDER BY ID");
        return query(sql.toString(), params.toArray());
    }

    @Override
    public PolledData checkOutIfAvailable(String key) {
        String[] parts = key.split("\t");
        Vector<PolledData> found = query("SELECT " + COLUMNS + " FROM POLLEDDATA WHERE NAME = ? AND AGENT = ? ORDER BY ID", parts[0], parts[1]);
        return found.isEmpty() ? null : found.get(0);
    }

    @Override
    public boolean modifyPoll(PolledData pd) {
        return update("UPDATE POLLEDDATA SET NAME = ?, AGENT = ?, OID = ?, PROTOCOL = ?, GROUPNAME = ?, POLICYNAME = ?, PARENTOBJ = ?, "
                + "DNSNAME = ?, OWNERNAME = ?, REPORTINGSERVER = ?, PERIOD = ?, ACTIVE = ?, ISMULTIPLE = ?, NUMERICTYPE = ?, TIMEVAL = ?, "
                + "LASTTIMEVALUE = ? WHERE ID = ?", pd) > 0;
    }

    @Override
    public boolean modifyPoll(PolledData pd, boolean flag) {
        return modifyPoll(pd);
    }

    @Override
    public boolean removePoll(PolledData pd, boolean flag) {
        try (Connection con = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = con.prepareStatement("DELETE FROM POLLEDDATA WHERE ID = ?")) {
            ps.setLong(1, pd.getId());
            return ps.executeUpdate() > 0;
        } catch (SQLException e) {
            throw new IllegalStateException("Could not remove polled data " + pd.getId(), e);
        }
    }

    /** Polled data is handed out as copies read from the table and never locked, so there is nothing to release. */
    @Override
    public void unlock(PolledData pd) {
    }

    /** Runs an INSERT or UPDATE whose 17 parameters are the polled data's fields in column order, ID last. */
    private static int update(String sql, PolledData pd) {
        try (Connection con = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, pd.getName());
            ps.setString(2, pd.getAgent());
            ps.setString(3, pd.getOid());
            ps.setString(4, pd.getProtocol());
            ps.setString(5, pd.getGroupName());
            ps.setString(6, pd.getPolicyName());
            ps.setString(7, pd.getParentObj());
            ps.setString(8, pd.getDnsName());
            ps.setString(9, pd.getOwnerName());
            ps.setString(10, pd.getReportingServer());
            ps.setInt(11, pd.getPeriod());
            ps.setString(12, String.valueOf(pd.isActive()));
            ps.setBoolean(13, pd.isMultiplePolledData());
            ps.setInt(14, pd.getNumericType());
            ps.setLong(15, pd.getTimeVal());
            ps.setLong(16, pd.getLastTimeValue());
            ps.setLong(17, pd.getId());
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("Could not store polled data " + pd, e);
        }
    }

    private static Vector<PolledData> query(String sql, Object... params) {
        Vector<PolledData> result = new Vector<>();
        try (Connection con = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = con.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    PolledData pd = new PolledData();
                    pd.setId(rs.getLong("ID"));
                    pd.setName(rs.getString("NAME"));
                    pd.setAgent(rs.getString("AGENT"));
                    pd.setOid(rs.getString("OID"));
                    pd.setProtocol(rs.getString("PROTOCOL"));
                    pd.setGroupName(rs.getString("GROUPNAME"));
                    pd.setPolicyName(rs.getString("POLICYNAME"));
                    pd.setParentObj(rs.getString("PARENTOBJ"));
                    pd.setDnsName(rs.getString("DNSNAME"));
                    pd.setOwnerName(rs.getString("OWNERNAME"));
                    pd.setReportingServer(rs.getString("REPORTINGSERVER"));
                    pd.setPeriod(rs.getInt("PERIOD"));
                    pd.setActive(Boolean.parseBoolean(rs.getString("ACTIVE")));
                    pd.setIsMultiplePolledData(rs.getBoolean("ISMULTIPLE"));
                    pd.setNumericType(rs.getInt("NUMERICTYPE"));
                    pd.setTimeVal(rs.getLong("TIMEVAL"));
                    pd.setLastTimeValue(rs.getLong("LASTTIMEVALUE"));
                    result.add(pd);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Could not read polled data", e);
        }
        return result;
    }
}

/*
 * Stand-in for the host's central/probe data transfer, run by hand: the server's role (system property
 * conf.server.role: standalone, central or probe) sets the NmsUtil edition flags; "outbox" lists what
 * this server has sent, "sync-receive" takes in what a server of the other role sent and applies each
 * item as the host's receivers do, and "setting" is the host's settings screen. It is not part of the
 * module.
 */
package com.adventnet.me.opmanager.server;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.itom.ndm.conf.openfw.OpenFWUtil;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer.Item;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public final class SyncCommands {

    /** The id the runner sends a settings change under (the module sends none itself). */
    static final int SETTINGS_TRANSFER_ID = 600;

    private SyncCommands() {
    }

    public static void register(HostRunner runner) {
        runner.register("outbox", SyncCommands::outbox);
        runner.register("sync-receive", SyncCommands::receive);
        runner.register("setting", SyncCommands::setting);
    }

    /**
     * Sets the edition flags from system property conf.server.role, once at start: central sets
     * isOPMCentral_OR_OPMPlusCentral, probe sets isProbe and isOPMProbe_OR_OPMPlusProbe, both set
     * isOPMEE_OR_OPMPlusEE; standalone (the default) sets none. A probe draws its ids from a range
     * of its own (probe key × 10^8), as the host numbers them, so the rows it sends and receives
     * keep their ids on the other server.
     */
    static void applyRole() throws SQLException {
        String role = System.getProperty("conf.server.role", "standalone");
        if (!role.equals("standalone") && !role.equals("central") && !role.equals("probe")) {
            throw new IllegalArgumentException("unknown conf.server.role '" + role + "' (known: standalone, central, probe)");
        }
        NmsUtil.isOPMCentral_OR_OPMPlusCentral = role.equals("central");
        NmsUtil.isProbe = role.equals("probe");
        NmsUtil.isOPMProbe_OR_OPMPlusProbe = role.equals("probe");
        NmsUtil.isOPMEE_OR_OPMPlusEE = !role.equals("standalone");
        if (NmsUtil.isProbe) {
            long first = Long.parseLong(NmsUtil.getProbeKey()) * 100_000_000L;
            try (Connection con = RelationalAPI.getInstance().getConnection();
                    Statement st = con.createStatement();
                    ResultSet rs = st.executeQuery("SELECT NEXT VALUE FOR UID_SEQ")) {
                rs.next();
                if (rs.getLong(1) < first) {
                    st.execute("ALTER SEQUENCE UID_SEQ RESTART WITH " + first);
                }
            }
        }
    }

    static String role() {
        return NmsUtil.isOPMCentral_OR_OPMPlusCentral ? "central" : NmsUtil.isOPMProbe_OR_OPMPlusProbe ? "probe" : "standalone";
    }

    /** outbox: the role, the outbox folder and the items in it, in send order. */
    private static void outbox(List<String> args, PrintStream out) throws Exception {
        File folder = ITOMEEDataTransfer.outbox();
        List<Item> items = ITOMEEDataTransfer.readOutbox(folder);
        out.println("role: " + role() + ", outbox: " + folder + ", " + items.size() + " item(s)");
        for (Item item : items) {
            out.println(describe(item));
        }
    }

    /**
     * sync-receive &lt;folder&gt;: applies the items of the other server's outbox in send order and
     * removes each one applied. Device templates (619) go to OpenFWUtil.syncConfFWDetails, from a
     * probe when this server is the central; a script update (617) also reaches the script's graphs
     * through updateScriptPollingIntervalInGraphs; settings go to reloadConfSettings; every other
     * payload is applied to the database as it is.
     */
    private static void receive(List<String> args, PrintStream out) throws Exception {
        File folder = new File(HostRunner.arg(args, 0, "folder"));
        if (!folder.isDirectory()) {
            throw new IllegalArgumentException("no folder '" + folder + "'");
        }
        if (role().equals("standalone")) {
            throw new IllegalArgumentException("a standalone server takes in nothing (start the runner with -Dconf.server.role=central or probe)");
        }
        int applied = 0;
        List<Item> items = ITOMEEDataTransfer.readOutbox(folder);
        for (Item item : items) {
            try {
                apply(item);
            } catch (Exception e) {
                String message = String.valueOf(e.getMessage() != null ? e.getMessage() : e).split("\n")[0];
                out.println(describe(item) + ": failed: " + (message.length() > 200 ? message.substring(0, 200) + "..." : message));
                continue;
            }
            Files.delete(item.getFile().toPath());
            out.println(describe(item) + ": applied");
            applied++;
        }
        out.println(applied + " of " + items.size() + " item(s) applied");
    }

    private static void apply(Item item) throws Exception {
        Object payload = item.getPayload();
        OpenFWUtil util = OpenFWUtil.getInstance();
        if (item.getId() == 619) {
            util.syncConfFWDetails((DataObject) payload, NmsUtil.isOPMCentral_OR_OPMPlusCentral);
            return;
        }
        if (payload instanceof DataObject) {
            DataObject dobj = (DataObject) payload;
            if (item.getOp().equals("add")) {
                DataAccess.add(dobj);
            } else {
                DataAccess.update(dobj);
            }
            if (dobj.size("SystemSettings") > 0) {
                util.reloadConfSettings(dobj);
            }
        } else if (payload instanceof UpdateQuery) {
            DataAccess.update((UpdateQuery) payload);
            if (item.getId() == 617) {
                util.updateScriptPollingIntervalInGraphs((UpdateQuery) payload);
            }
        } else if (payload instanceof Criteria) {
            DataAccess.delete((Criteria) payload);
        } else {
            throw new IllegalArgumentException("unknown payload " + payload);
        }
    }

    /** The transfer id, the operation and what the payload holds. */
    private static String describe(Item item) {
        Object payload = item.getPayload();
        String what;
        if (payload instanceof DataObject) {
            DataObject dobj = (DataObject) payload;
            List<String> tables = new ArrayList<>();
            for (String table : dobj.getTableNames()) {
                tables.add(table + " " + dobj.size(table));
            }
            what = "rows " + String.join(", ", tables);
        } else if (payload instanceof UpdateQuery) {
            UpdateQuery uq = (UpdateQuery) payload;
            List<String> columns = new ArrayList<>();
            uq.getUpdateColumns().keySet().forEach(c -> columns.add(c.getColumnName()));
            what = "update " + uq.getTableName() + " " + columns + " where " + uq.getCriteria();
        } else if (payload instanceof Criteria) {
            what = "delete from " + ((Criteria) payload).getColumn().getTableName() + " where " + payload;
        } else {
            what = String.valueOf(payload);
        }
        return item.getId() + " " + item.getOp() + ": " + what;
    }

    /**
     * setting &lt;name&gt; [&lt;value&gt;]: prints the setting, or stores the new value where the host
     * keeps it (SystemSettings and OpManagerServerUtil.systemSettingsProps); a central server also
     * sends the changed row to its probes.
     */
    private static void setting(List<String> args, PrintStream out) throws Exception {
        String name = HostRunner.arg(args, 0, "name");
        if (args.size() > 1) {
            String value = args.get(1);
            try (Connection con = RelationalAPI.getInstance().getConnection();
                    PreparedStatement ps = con.prepareStatement("MERGE INTO SystemSettings (PROPNAME, PROPVAL) KEY (PROPNAME) VALUES (?, ?)")) {
                ps.setString(1, name);
                ps.setString(2, value);
                ps.executeUpdate();
            }
            OpManagerServerUtil.systemSettingsProps.setProperty(name, value);
            if (NmsUtil.isOPMCentral_OR_OPMPlusCentral) {
                DataObject dobj = DataAccess.get("SystemSettings", new Criteria(new Column("SystemSettings", "PROPNAME"), name, QueryConstants.EQUAL));
                Row row = dobj.getRow("SystemSettings");
                // Sent as a change of the stored row, so a probe updates its own row.
                row.set("PROPVAL", value);
                dobj.updateRow(row);
                ITOMEEDataTransfer.getInstance().sendData("update", dobj, SETTINGS_TRANSFER_ID, null, 1);
            }
        }
        out.println(name + " = " + OpManagerServerUtil.systemSettingsProps.getProperty(name));
    }
}

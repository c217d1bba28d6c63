package com.me.itom.ndm.conf.openfw;

import static com.me.itom.ndm.conf.HostOutput.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.me.opmanager.server.HostRunner;
import com.adventnet.me.opmanager.server.category.CategoryHandler;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.poll.CollectedInfo;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.poll.StoreData;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.itom.ndm.conf.config.DeviceTemplateConfig;
import com.me.itom.ndm.conf.config.PdConfig;
import com.me.itom.ndm.conf.dda.DDASchemaManager;
import com.me.itom.ndm.conf.server.DefaultConfDCProcessor;
import com.me.itom.ndm.conf.xmlparser.ConfTemplateProvider;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The runner's "show": the host's view of one device. */
class DeviceViewTest {

    private static TopoAPI topo;

    @BeforeAll
    static void start() throws Exception {
        HostRunner.startHost();
        topo = (TopoAPI) NmsUtil.getAPI("TopoAPI");
    }

    private static long addDevice(String name, String type, String ip) {
        Properties props = new Properties();
        props.setProperty("name", name);
        props.setProperty("displayName", name);
        props.setProperty("type", type);
        props.setProperty("category", "Wireless");
        props.setProperty("ipAddress", ip);
        OpManagerObject mo = new OpManagerObject();
        mo.setProperties(props);
        assertTrue(topo.addObject(mo));
        return mo.getMoID();
    }

    @Test
    void showsTheDeviceItsFieldsChildrenPollsValuesAndEvents() throws Exception {
        long orch = addDevice("orch-1", "Celona Orchestrator", "127.0.0.1");
        long ap = addDevice("ap-1", "Celona Access Points", "127.0.0.2");

        // Extra fields: the type's columns, and the device's row as discovery writes it.
        WritableDataObject confPackage = new WritableDataObject();
        OpenFWUtil.getInstance().processScriptDevicePackageEntries(-1L, null, 111L, confPackage);
        DataAccess.add(confPackage);
        Map<String, Integer> fields = new LinkedHashMap<>();
        fields.put("Software Version", 1);
        fields.put("Sites", 2);
        OpenFWUtil.getInstance().performCategoryColumnAllocation(111, "Wireless", fields);
        Map<String, String> columns = DDASchemaManager.getInstance().getFieldNameVsColumnMap(111);
        Row dfRow = new Row(CategoryHandler.getInstance().getDFTableName("Wireless"));
        dfRow.set("MOID", orch);
        dfRow.set(columns.get("Software Version"), "5.2");
        dfRow.set(columns.get("Sites"), 3);
        WritableDataObject dfData = new WritableDataObject();
        dfData.addRow(dfRow);
        DataAccess.add(dfData);
        try (Connection con = RelationalAPI.getInstance().getConnection();
                PreparedStatement ps = con.prepareStatement("INSERT INTO ParentChildMapper (PARENT_ID, CHILD_ID) VALUES (?, ?)")) {
            ps.setLong(1, orch);
            ps.setLong(2, ap);
            ps.executeUpdate();
        }

        // The template's polled data, a value collected for the first, and a status change the module reports.
        DeviceTemplateConfig template = ConfTemplateProvider.getInstance().getTemplateXML("Celona Orchestrator");
        HashMap<String, String> agent = new HashMap<>();
        agent.put("currentDevice", "orch-1");
        for (PdConfig pd : template.getPds()) {
            PdConfig copy = pd.clone();
            copy.setValues(agent);
            copy.addPolleddata();
        }
        Properties match = new Properties();
        match.setProperty("agent", "orch-1");
        match.setProperty("name", "stat");
        PolledData stat = (PolledData) ((PollAPI) NmsUtil.getAPI("PollAPI")).getObjects("PolledData", match).get(0);
        CollectedInfo collected = new CollectedInfo();
        collected.setValue(stat, 2L, null);
        new StoreData(collected);
        ManagedObject mo = topo.getByName("orch-1");
        new DefaultConfDCProcessor(template).updateMOStateAndStatus(mo, "down");

        String out = run("show orch-1");
        assertTrue(out.contains("device: orch-1 (moid " + orch + "), type Celona Orchestrator, status 1, managed true\n"), out);
        assertTrue(out.contains("ipAddress=127.0.0.1") && out.contains("state=2"), out);
        assertTrue(out.contains("extra fields: {Sites=3, Software Version=5.2}\n"), out);
        assertTrue(out.contains("children: [ap-1]\n"), out);
        assertTrue(out.contains("polled data: stat (id " + stat.getId() + ", RESTAPI/RESTAPIV3) last value 2\n"), out);
        assertTrue(out.contains(", RESTAPI/RESTAPI) no value yet\n"), out);
        assertTrue(out.contains("event: severity 1, Celona Orchestrator orch-1 has lost connectivity\n"), out);
    }

    @Test
    void anUnknownOrMissingDeviceIsOneErrorLine() {
        assertEquals("> show nosuch\nerror: unknown device 'nosuch'\n> show\nerror: missing argument <deviceName>\n", run("show nosuch", "show"));
    }
}

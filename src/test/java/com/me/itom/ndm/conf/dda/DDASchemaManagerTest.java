/*
 * Checks how DDASchemaManager lays out dynamic tables for categories and logical types. It covers
 * table ids and names, starting column counts per data type, which column each field gets, how a
 * table widens when columns run out, and the errors for type clashes, reassigned categories and
 * the column limit. Assertions read the host database directly, checking both the DT* bookkeeping
 * rows and the physical table. Each test uses its own device type ids and category names.
 */
package com.me.itom.ndm.conf.dda;

import static com.me.itom.ndm.conf.HostOutput.select;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.me.opmanager.server.HostRunner;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.json.Do2JsonConverter;
import com.me.itom.ndm.conf.ConfException;
import com.me.itom.ndm.conf.ConfV2Util;
import com.me.itom.ndm.conf.dda.manager.TableDefinitionManager;
import com.me.itom.ndm.conf.dda.model.DTTableDetails;
import com.me.itom.ndm.conf.openfw.OpenFWConstants;
import com.me.itom.ndm.conf.openfw.OpenFWUtil;

import java.sql.Connection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DDASchemaManagerTest {

    private static DDASchemaManager dda;

    @BeforeAll
    static void start() throws Exception {
        HostRunner.startHost();
        dda = DDASchemaManager.getInstance();
    }

    /** Makes the device types known to the module, writing their ConfDevicePackage rows the way the module does. */
    private static void confPackages(long... deviceTypeIds) throws Exception {
        for (long id : deviceTypeIds) {
            WritableDataObject dobj = new WritableDataObject();
            // Fills the data object with the module's package rows for this id; nothing is stored
            // until DataAccess.add.
            OpenFWUtil.getInstance().processScriptDevicePackageEntries(-1L, null, id, dobj);
            DataAccess.add(dobj);
        }
    }

    /** name, type, name, type, ... in order. */
    private static Map<String, Integer> fields(Object... nameType) {
        Map<String, Integer> map = new LinkedHashMap<>();
        // Reads the arguments in pairs. The LinkedHashMap keeps their order, which decides which
        // free column each field takes.
        for (int i = 0; i < nameType.length; i += 2) {
            map.put((String) nameType[i], (Integer) nameType[i + 1]);
        }
        return map;
    }

    private static List<String> columnsByType(long tableId) throws Exception {
        // Gives rows such as "1 20": a column type and how many columns of that type the table
        // has.
        return select("SELECT COLUMN_TYPE, COUNT(*) FROM DTColumnDetails WHERE TABLE_ID = ? GROUP BY COLUMN_TYPE ORDER BY 1", tableId);
    }

    private static String physicalColumns(String tableName) throws Exception {
        // Counts every physical column of the table, so 51 means one more than the 50 tracked
        // columns.
        return select("SELECT COUNT(*) FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = UPPER(?)", tableName).get(0);
    }

    @Test
    void givesEachDeviceTypeItsColumnsAndWidensTheTableWhenTheyRunOut() throws Exception {
        confPackages(101, 102);
        OpenFWUtil.getInstance().performCategoryColumnAllocation(101, "Server", fields("Serial", 1, "Cores", 2));

        long tableId = dda.getTableIDForCategory("Server");
        String tableName = dda.getTableNameForCategory("Server");
        assertEquals("DFTable" + tableId, tableName);
        assertEquals(List.of(tableName), select("SELECT TABLE_NAME FROM DTTableDetails WHERE TABLE_ID = ?", tableId));
        // A new category table starts with 20 columns of type 1, 20 of type 2 and 10 of type 3.
        assertEquals(List.of("1 20", "2 20", "3 10"), columnsByType(tableId));
        assertEquals("51", physicalColumns(tableName));
        assertEquals(List.of("Server null"), select("SELECT CATEGORYNAME, PARENT_CATEGORY_ID FROM ConfCategory WHERE TABLE_ID = ?", tableId));
        // Each field takes the first free column of its type: Serial gets DF1, and Cores gets
        // DF21, the first of the second block.
        assertEquals(Map.of("Serial", "DF1", "Cores", "DF21"), dda.getFieldNameVsColumnMap(101));

        // 20 text fields where 19 text columns are free: the table grows by the first step (25).
        Map<String, Integer> twenty = new LinkedHashMap<>();
        for (int i = 1; i <= 20; i++) {
            twenty.put("Text" + i, 1);
        }
        // Text1 to Text19 fill DF2 to DF20. Text20 finds no text column free, so the table grows
        // by 25 to 75 tracked and 76 physical columns, Text20 lands on DF51, and type 101 keeps
        // its columns.
        OpenFWUtil.getInstance().performCategoryColumnAllocation(102, "Server", twenty);
        assertEquals("76", physicalColumns(tableName));
        assertEquals(List.of("75"), select("SELECT COUNT(*) FROM DTColumnDetails WHERE TABLE_ID = ?", tableId));
        Map<String, String> columns102 = dda.getFieldNameVsColumnMap(102);
        assertEquals(twenty.keySet(), columns102.keySet());
        assertEquals("DF51", columns102.get("Text20"));
        assertEquals(Map.of("Serial", "DF1", "Cores", "DF21"), dda.getFieldNameVsColumnMap(101));
    }

    @Test
    void changingOneDeviceTypeLeavesTheOthersColumnsAndKeepsTypes() throws Exception {
        confPackages(201, 202);
        OpenFWUtil.getInstance().performCategoryColumnAllocation(201, "Router", fields("Serial", 1, "Model", 1));
        OpenFWUtil.getInstance().performCategoryColumnAllocation(202, "Router", fields("Serial", 1, "Uptime", 2));
        // Serial is DF1 for both types. Dropping it from 201 leaves 202's mapping alone, and Model
        // stays in DF2.
        OpenFWUtil.getInstance().performCategoryColumnAllocation(201, "Router", fields("Model", 1));

        assertEquals(Map.of("Model", "DF2"), dda.getFieldNameVsColumnMap(201));
        assertEquals(Map.of("Serial", "DF1", "Uptime", "DF21"), dda.getFieldNameVsColumnMap(202));
        long tableId = dda.getTableIDForCategory("Router");
        // Asking for Serial as type 2 when the table already holds it as type 1 is refused with a
        // ConfException naming the field.
        ConfException e = assertThrows(ConfException.class, () -> dda.ensureCapacityAndAllocateColumns(tableId,
                dda.getTableNameForCategory("Router"), fields("Serial", 2), "Router", 202, new WritableDataObject()));
        assertEquals("Column expansion type mismatch: Property 'Serial' already exists with different type.", e.getMessage());
    }

    @Test
    void aSubcategoryTableIsRecordedForTheWholeChainAndNotReassigned() throws Exception {
        try (Connection con = RelationalAPI.getInstance().getConnection()) {
            con.createStatement().execute("INSERT INTO CategoryDefinition (CATEGORYID, CATEGORYNAME) VALUES (50, 'Blade')");
            con.createStatement().execute("INSERT INTO ParentCategory (CATEGORYID, PARENTNAME) VALUES (50, 'Storage')");
        }
        // Assigning Blade also records its parent Storage in ConfCategory on the same table, with
        // Storage having no parent.
        long tableId = dda.checkAndAssignTableToCategory("Blade");

        assertEquals(List.of("Storage null", "Blade Storage"), select("SELECT c.CATEGORYNAME, p.CATEGORYNAME FROM ConfCategory c LEFT JOIN ConfCategory p"
                + " ON p.CONF_CATEGORY_ID = c.PARENT_CATEGORY_ID WHERE c.TABLE_ID = ? ORDER BY c.CONF_CATEGORY_ID", tableId));
        assertEquals(tableId, dda.getTableIDFromParentCategory("Blade"));
        // Storage already sits on Blade's table, so assigning it on its own is refused.
        ConfException e = assertThrows(ConfException.class, () -> dda.checkAndAssignTableToCategory("Storage"));
        assertEquals("Category Storage is already assigned to a different table.", e.getMessage());
    }

    @Test
    void aLogicalTypeGetsATableOfItsOwnWithItsOwnStepsAndLimit() throws Exception {
        // A logical type starts smaller: 4, 4 and 2 columns, so Nodes, the first type 2 column, is
        // DF5.
        OpenFWUtil.getInstance().performLogicalEntityColumnAllocation(-1, "Test Cluster", fields("Name", 1, "Nodes", 2));
        long typeId = ConfV2Util.getInstance().getIDForLogicalEntity("Test Cluster");
        String tableName = ConfV2Util.getInstance().getDTTableNameForLogicalEntity("Test Cluster");
        long tableId = Long.parseLong(tableName.substring("DFTable".length()));
        assertEquals(List.of("1 4", "2 4", "3 2"), columnsByType(tableId));
        Map<String, String> columns = dda.getFieldNameVsColumnMapForLogicalEntity(typeId);
        assertEquals("DF1", columns.get("Name"));
        assertEquals("DF5", columns.get("Nodes"));

        // 5 text fields where 3 text columns are free: the table grows by the first logical step (15).
        WritableDataObject changes = new WritableDataObject();
        // Five text fields against three free text columns grow the table by 15 to 25 tracked and
        // 26 physical columns, saved only by DataAccess.update. That gives seven mappings: Name,
        // Nodes and A to E.
        dda.ensureCapacityAndAllocateColumnsForLogicalEntity(tableId, tableName, fields("A", 1, "B", 1, "C", 1, "D", 1, "E", 1), typeId, -1, changes);
        DataAccess.update(changes);
        assertEquals("26", physicalColumns(tableName));
        assertEquals(List.of("7"), select("SELECT COUNT(*) FROM LogicalTypeColumnMapping WHERE LOGICAL_TYPE_ID = ?", typeId));

        Map<String, Integer> many = new LinkedHashMap<>();
        for (int i = 1; i <= 40; i++) {
            many.put("N" + i, 2);
        }
        ConfException e = assertThrows(ConfException.class, () -> dda.ensureCapacityAndAllocateColumnsForLogicalEntity(tableId, tableName,
                many, typeId, -1, new WritableDataObject()));
        assertEquals("Adding 32 columns would exceed maximum limit of 50 columns.", e.getMessage());
    }

    @Test
    void aTableSchemaSurvivesTheJsonRoundTrip() throws Exception {
        long tableId = dda.checkAndAssignTableToCategory("Firewall");
        TableDefinitionManager tdm = dda.getTableDefinitionManager();
        DataObject schema = tdm.getDTTableDetailsDO(tableId);
        schema.append(tdm.getDTColumnDetailsDO(tableId, false));

        // The schema goes to JSON and is parsed back into one table of 50 columns with their types
        // kept; index 20, the 21st column, is SCALAR_NUMERIC.
        List<DTTableDetails> parsed = tdm.parseSchema(Do2JsonConverter.getJsonString(schema));
        assertEquals(1, parsed.size());
        assertEquals("DFTable" + tableId, parsed.get(0).getTableName());
        assertEquals(50, parsed.get(0).getColumns().size());
        assertEquals(OpenFWConstants.DDA_DATA_TYPE.SCALAR_NUMERIC, parsed.get(0).getColumns().get(20).getColumnType());
        // The parsed columns alone build a new table of the same width.
        tdm.createOrAlterTable("DFCopy" + tableId, parsed.get(0).getColumns());
        assertEquals("51", physicalColumns("DFCopy" + tableId));
    }
}

/*
 * Checks that the logical entity cache loads rows of a logical type from the host's ManagedObject
 * table and then follows topology adds, deletes and renames made through topo(). The setup
 * registers the "Test Zone" type and inserts one row of that type and one "Linux Server" row. The
 * tests then read only through the cache singleton, so each change must reach the cache with no
 * reload call. Both tests share the host and the singleton, so each uses zone names of its own.
 */
package com.me.itom.ndm.conf.logicalentity;

import static com.me.itom.ndm.conf.HostOutput.topo;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.me.opmanager.server.HostRunner;
import com.adventnet.nms.topodb.ManagedObject;
import com.me.itom.ndm.conf.openfw.OpenFWUtil;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LogicalEntityCacheHandlerTest {

    /** A logical type "Test Zone" and, already in the host's ManagedObject table, one zone and one server. */
    @BeforeAll
    static void start() throws Exception {
        HostRunner.startHost();
        // Gives the type "Test Zone" its single field, "Zone Code". That is the type the zone rows
        // below carry.
        OpenFWUtil.getInstance().performLogicalEntityColumnAllocation(-1, "Test Zone", Map.of("Zone Code", 1));
        try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
            // Written straight into the table rather than through topo(), so zone-a can reach the
            // cache only by its initial load. STATE 2 and MANAGED 'false' are the values the first
            // test reads back. srv-1 has an ordinary type and serves as the row the cache must
            // leave out.
            st.execute("INSERT INTO ManagedObject (MOID, NAME, DISPLAYNAME, TYPE, CLASSNAME, STATUS, STATE, MANAGED) VALUES"
                    + " (900, 'zone-a', 'Zone A', 'Test Zone', 'ManagedObject', 5, 2, 'false'),"
                    + " (901, 'srv-1', 'Server 1', 'Linux Server', 'ManagedObject', 5, 1, 'true')");
        }
    }

    /**
     * Builds an unsaved object of type "Test Zone" whose display name is the name upper-cased. For
     * example, "zone-b" gives "ZONE-B", which shows that the cache copied displayName and not
     * name.
     */
    private static ManagedObject zone(String name) {
        Properties props = new Properties();
        props.setProperty("name", name);
        props.setProperty("displayName", name.toUpperCase());
        props.setProperty("type", "Test Zone");
        ManagedObject mo = new ManagedObject();
        mo.setProperties(props);
        return mo;
    }

    @Test
    void loadsTheLogicalEntitiesAndFollowsTheTopology() throws Exception {
        LogicalEntityCacheHandler cache = LogicalEntityCacheHandler.getInstance();
        LogicalEntity a = cache.getLogicalEntityByName("zone-a");
        assertEquals(900L, a.getMoID());
        assertEquals("Zone A", a.getDisplayName());
        assertEquals("Test Zone", a.getDeviceType());
        assertEquals(2, a.getState());
        assertFalse(a.isManaged());
        // srv-1 is in ManagedObject but not of a logical type, so the name lookup gives null.
        assertNull(cache.getLogicalEntityByName("srv-1"));

        // The add goes through topo() only; the following lookup shows the cache picked it up with
        // no extra call.
        assertTrue(topo().addObject(zone("zone-b")));
        LogicalEntity b = cache.getLogicalEntityByName("zone-b");
        assertEquals("ZONE-B", b.getDisplayName());
        // The name lookup and the MOID lookup must hand back one and the same instance, not two
        // copies.
        assertSame(b, cache.getLogicalEntityByMOID(topo().getByName("zone-b").getMoID()));

        // After the delete, zone-a must be gone from both the name index and the MOID index.
        topo().deleteObject(topo().getByName("zone-a"), false, false);
        assertNull(cache.getLogicalEntityByName("zone-a"));
        assertNull(cache.getLogicalEntityByMOID(900L));
    }

    @Test
    void aRenamedEntityAnswersToItsNewNameOnlyAndOtherTypesStayOut() throws Exception {
        LogicalEntityCacheHandler cache = LogicalEntityCacheHandler.getInstance();
        topo().addObject(zone("zone-c"));
        ManagedObject c = topo().getByName("zone-c");
        Properties rename = new Properties();
        rename.setProperty("name", "zone-d");
        // Only "name" is set on the stored object before the update, so the test changes nothing
        // but the name.
        c.setProperties(rename);
        topo().updateObject(c, false, false);

        // The old name must no longer resolve, while the new name maps to the same MOID.
        assertNull(cache.getLogicalEntityByName("zone-c"));
        assertEquals(c.getMoID(), cache.getLogicalEntityByName("zone-d").getMoID());
        // The two-argument form stores the region ID on the entity it returns.
        assertEquals("region-1", cache.addLogicalEntity(c, "region-1").getRegionID());
        // For an object whose type is not logical, addLogicalEntity returns null and adds nothing,
        // as the MOID lookup below confirms.
        assertNull(cache.addLogicalEntity(topo().getByName("srv-1")));
        assertNull(cache.getLogicalEntityByMOID(901L));
    }
}

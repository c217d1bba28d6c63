/*
 * Keeps an in-memory map from device MOID to that device's credential type, ID and name. The map
 * is built once, when the singleton is first created. Loading first reads a SystemSettings flag.
 * If the flag is on, it walks every table listed in DTTableDetails and resolves each MOID found
 * there. Each MOID is resolved through the REST API, SNMP, CLI and WMI mapping tables, in that
 * order, and then through CredentialManager. Public methods let callers add, refresh or drop
 * single entries as mappings change, and read one field back, with null meaning the MOID is not
 * cached.
 */
package com.me.itom.ndm.conf.openfw;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.opmanager.server.restapi.RESTAPIUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

public class OpenFWCCUtil {

    // MOID to CredentialType,CredentialID,CredentialName map
    private static Map<Long, CredentialCache> openFWDeviceCredentialCache = new ConcurrentHashMap<>();

    /**
     * Created lazily by getInstance; it is never reset, so the cache load below happens once per
     * class load.
     */
    private static OpenFWCCUtil instance = null;
    
    /**
     * Creating the instance fills the cache, so the first getInstance call pays for the whole
     * database scan.
     */
    private OpenFWCCUtil(){
        loadOpenFWDeviceCredentialCache();
    }
    
    /**
     * Synchronized so that two threads racing on the first call cannot both construct the instance
     * and load the cache twice.
     */
    public static synchronized OpenFWCCUtil getInstance(){
        if(instance == null){
            instance = new OpenFWCCUtil();
        }
        return instance;
    }

    /**
     * Load credential cache for all OpenFW devices
     */
    private void loadOpenFWDeviceCredentialCache() {
        // This load runs only from the constructor, so if the flag is off at that moment the map
        // starts empty. Turning the flag on later fills it only through the addOrUpdate methods.
        if(!isOpenFWEnabled()) {
            OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWCCUtil.loadOpenFWDeviceCredentialCache() : OpenFW is disabled. Skipping loading of Device Credential Cache.");
            return;
        }
        try {
            OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWCCUtil.loadOpenFWDeviceCredentialCache() : Loading OpenFW Device Credential Cache.");
            // Each DTTableDetails row names a table whose MOID column lists devices to cache;
            // every such table is queried in turn.
            SelectQuery query = new SelectQueryImpl(Table.getTable("DTTableDetails"));
            query.addSelectColumn(Column.getColumn("DTTableDetails", "*"));
            DataObject dtTablesDO = DataAccess.get(query);
            Iterator<Row> tableRows = dtTablesDO.getRows("DTTableDetails");
            while (tableRows.hasNext()) {
                Row row = tableRows.next();
                String tableName = (String) row.get("TABLE_NAME");
                SelectQuery dfTableQuery = new SelectQueryImpl(Table.getTable(tableName));
                dfTableQuery.addSelectColumn(Column.getColumn(tableName, "MOID"));
                DataObject dfTableDO = DataAccess.get(dfTableQuery);
                Iterator<Row> dfRows = dfTableDO.getRows(tableName);
                while (dfRows.hasNext()) {
                    Row dfRow = dfRows.next();
                    Long moid = (Long) dfRow.get("MOID");
                    // A MOID found in several tables is resolved again each time and just
                    // overwrites its own key. A MOID with no resolvable credential is left out of
                    // the map.
                    CredentialCache credentialCache = getCredentialCacheForMOID(moid);
                    if(credentialCache != null) {
                        openFWDeviceCredentialCache.put(moid, credentialCache);
                    }
                }
            }
            OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWCCUtil.loadOpenFWDeviceCredentialCache() : Loaded OpenFW Device Credential Cache. Total Entries: "+openFWDeviceCredentialCache.size());
        } catch (Exception e) {
            OpenFWConstants.LOGERR.log(Level.SEVERE, "Error while loading OpenFW Device Credential Cache: ", e);
        }
    }
    
    
    /**
     * Check if OpenFW is enabled
     */
    private boolean isOpenFWEnabled() {
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("SystemSettings"));
            Criteria crit = new Criteria(new Column("SystemSettings", "PROPNAME"), OpenFWConstants.OPENFW_ENABLE_SCRIPT_DISCOVERY, QueryConstants.EQUAL);
            sq.setCriteria(crit);
            sq.addSelectColumn(new Column("SystemSettings", "*"));
            DataObject dObj = DataAccess.get(sq);
            // A missing property row counts as disabled.
            if (dObj.isEmpty()) {
                return false;
            }
            Row rw = dObj.getRow("SystemSettings");
            // Boolean.valueOf is true only for "true" in any letter case; any other text, or a
            // null PROPVAL, gives false.
            return Boolean.valueOf((String) rw.get("PROPVAL"));
        } catch (Exception e) {
            OpenFWConstants.LOGERR.log(Level.SEVERE, "Error while fetching OpenFW enabled status from SystemSettings : ", e);
        }
        return false;
    }

    /**
     * Get credential cache for specified device
     * 
     * @param moid
     * @return CredentialCache Object
     */
    private CredentialCache getCredentialCacheForMOID(Long moid) {
        // Declared outside the chain so the ID assigned inside whichever condition succeeds is
        // still available for the CredentialCache constructor.
        Long credentialId = null;
        try {
            Map<String, String> credentialDetails = null;
            // First non-null ID wins. REST API is tried only for devices RESTAPIUtil reports as
            // REST API devices; the && short-circuits, so other devices skip that query. Example:
            // a device mapped in both SNMP and CLI tables gets its SNMP credential. A REST API
            // device with no REST mapping falls through to SNMP.
            if (RESTAPIUtil.getInstance().isRestAPIDevice(moid)
                    && (credentialId = getRestApiCredentialIDForMO(moid)) != null) {
                credentialDetails = getCredentialDetailsFromID(credentialId);
            } else if ((credentialId = getSNMPCredentialIDForMO(moid)) != null) {
                credentialDetails = getCredentialDetailsFromID(credentialId);
            } else if ((credentialId = getCLICredentialIDForMO(moid)) != null) {
                credentialDetails = getCredentialDetailsFromID(credentialId);
            } else if ((credentialId = getWMICredentialIDForMO(moid)) != null) {
                credentialDetails = getCredentialDetailsFromID(credentialId);
            }

            // Once an ID is found, lower-priority mappings are not tried, even if that ID has no
            // CredentialManager row. In that case the details map is empty and the MOID gets no
            // entry.
            if(credentialId == null || credentialDetails == null || credentialDetails.isEmpty()) {
                return null;
            }
            // Type and name come straight from the row and may be null if those columns are.
            return new CredentialCache(credentialDetails.get("type"), credentialId, credentialDetails.get("name"));
        } catch (Exception e) {
            OpenFWConstants.LOGERR.log(Level.SEVERE, "Error while fetching credential for MOID: " + moid, e);
        }
        return null;
    }

    /**
     * Get credential type and name for specified credential id
     * 
     * @param credentialId
     * @return Map holding the credential "type" and "name"
     */
    private Map<String, String> getCredentialDetailsFromID(Long credentialId) {
        // Guard for callers passing an unresolved ID.
        if(credentialId == null) {
            return null;
        }
        Map<String, String> credDetailsMap = new HashMap<>();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("CredentialManager"));
            query.addSelectColumn(new Column("CredentialManager", "*"));
            Criteria credCriteria = new Criteria(new Column("CredentialManager", "CREDENTIALID"), credentialId,
                    QueryConstants.EQUAL);
            query.setCriteria(credCriteria);
            DataObject credDO = DataAccess.get(query);
            // An empty map signals "no such credential"; getCredentialCacheForMOID treats it the
            // same as null.
            if (credDO.isEmpty()) {
                return credDetailsMap;
            }
            // CREDENTIALID is matched exactly, and only the first row returned is read.
            Row credRow = credDO.getFirstRow("CredentialManager");
            credDetailsMap.put("type", credRow.getString("TYPE"));
            credDetailsMap.put("name", credRow.getString("CREDENTIALNAME"));                  
            return credDetailsMap;
        } catch (Exception e) {
            OpenFWConstants.LOGERR.log(Level.SEVERE,
                    "Error while fetching credential type for CredentialID: " + credentialId, e);
        }
        // After an exception, whatever was put before it is returned, which may be an empty or
        // partly filled map.
        return credDetailsMap;
    }

    /**
     * Get REST API Credential ID for the specified MOID
     * 
     * @param moID
     * @return Credential ID
     */
    private Long getRestApiCredentialIDForMO(long moID) {
        // Only DataAccessException is caught here. Other runtime errors, such as a non-Long
        // CREDENTIALID failing the cast, propagate to getCredentialCacheForMOID, which logs them
        // and returns null.
        SelectQuery query = new SelectQueryImpl(Table.getTable("RESTAPICREDENTIALMAP"));
        query.addSelectColumn(Column.getColumn("RESTAPICREDENTIALMAP", "*"));
        Criteria criteria = new Criteria(Column.getColumn("RESTAPICREDENTIALMAP", "MOID"), moID,
                QueryConstants.EQUAL);
        query.setCriteria(criteria);
        try {
            DataObject dobj = DataAccess.get(query);
            if (dobj.isEmpty()) {
                return null;
            }
            // If a MOID has several mapping rows, only the first returned is used.
            Row row = dobj.getFirstRow("RESTAPICREDENTIALMAP");
            return (Long) row.get("CREDENTIALID");
        } catch (DataAccessException e) {
            OpenFWConstants.LOGERR.log(Level.SEVERE,
                    "Error while fetching REST API Credential mapping for MOID: " + moID, e);
        }
        return null;
    }

    /**
     * Checks if the device has SNMP credentials associated
     * 
     * @param moID
     * @return mapped Credential ID, or null if none is mapped
     */
    private Long getSNMPCredentialIDForMO(long moID) {
        // Same query pattern as the REST API lookup, against the SNMP mapping table; null means no
        // mapping or a database error.
        SelectQuery query = new SelectQueryImpl(Table.getTable("SNMPCredentialMap"));
        query.addSelectColumn(Column.getColumn("SNMPCredentialMap", "*"));
        Criteria criteria = new Criteria(Column.getColumn("SNMPCredentialMap", "MOID"), moID, QueryConstants.EQUAL);
        query.setCriteria(criteria);
        try {
            DataObject dobj = DataAccess.get(query);
            if (dobj.isEmpty()) {
                return null;
            }
            Row row = dobj.getFirstRow("SNMPCredentialMap");
            return (Long) row.get("CREDENTIALID");
        } catch (DataAccessException e) {
            OpenFWConstants.LOGERR.log(Level.SEVERE, "Error while fetching SNMP Credential mapping for MOID: " + moID,
                    e);
        }
        return null;
    }

    /**
     * Checks if the device has CLI credentials associated
     * 
     * @param moID
     * @return mapped Credential ID, or null if none is mapped
     */
    private Long getCLICredentialIDForMO(long moID) {
        // Same pattern against the CLI mapping table; third in the lookup order.
        SelectQuery query = new SelectQueryImpl(Table.getTable("CLICredentialMap"));
        query.addSelectColumn(Column.getColumn("CLICredentialMap", "*"));
        Criteria criteria = new Criteria(Column.getColumn("CLICredentialMap", "MOID"), moID, QueryConstants.EQUAL);
        query.setCriteria(criteria);
        try {
            DataObject dobj = DataAccess.get(query);
            if (dobj.isEmpty()) {
                return null;
            }
            Row row = dobj.getFirstRow("CLICredentialMap");
            return (Long) row.get("CREDENTIALID");
        } catch (DataAccessException e) {
            OpenFWConstants.LOGERR.log(Level.SEVERE, "Error while fetching CLI Credential mapping for MOID: " + moID,
                    e);
        }
        return null;
    }

    /**
     * Checks if the device has WMI credentials associated
     * 
     * @param moID
     * @return mapped Credential ID, or null if none is mapped
     */
    private Long getWMICredentialIDForMO(long moID) {
        // Same pattern against the WMI mapping table; last in the lookup order.
        SelectQuery query = new SelectQueryImpl(Table.getTable("WMICredentialMap"));
        query.addSelectColumn(Column.getColumn("WMICredentialMap", "*"));
        Criteria criteria = new Criteria(Column.getColumn("WMICredentialMap", "MOID"), moID, QueryConstants.EQUAL);
        query.setCriteria(criteria);
        try {
            DataObject dobj = DataAccess.get(query);
            if (dobj.isEmpty()) {
                return null;
            }
            Row row = dobj.getFirstRow("WMICredentialMap");
            return (Long) row.get("CREDENTIALID");
        } catch (DataAccessException e) {
            OpenFWConstants.LOGERR.log(Level.SEVERE, "Error while fetching WMI Credential mapping for MOID: " + moID,
                    e);
        }
        return null;
    }

    /**
     * Add or update Credential for Device in Credential Cache
     * 
     * @param moID
     * @param credentialId
     * @param credentialType
     * @param credentialName
     */
    public void addOrUpdateCredentialCacheForMO(long moID, long credentialId, String credentialType,
            String credentialName) {
        if (openFWDeviceCredentialCache.containsKey(moID)) {
            openFWDeviceCredentialCache.remove(moID);
        }
        // Values are stored exactly as given, with no check against CredentialManager. The caller
        // is responsible for their consistency with the database.
        CredentialCache credentialCache = new CredentialCache(credentialType, credentialId, credentialName);
        openFWDeviceCredentialCache.put(moID, credentialCache);
    }

    /**
     * Used for updating cache on credential mapping change
     * 
     * @param moID
     */
    public void addOrUpdateCredentialCacheForMO(long moID) {
        // Dropping the old entry first means that if the fresh lookup finds nothing, the MOID ends
        // up absent rather than keeping a stale credential.
        if (openFWDeviceCredentialCache.containsKey(moID)) {
            openFWDeviceCredentialCache.remove(moID);
        }
        // Runs the same four-table database lookup as the initial load, so it costs several
        // queries per call.
        CredentialCache credentialCache = getCredentialCacheForMOID(moID);
        if (credentialCache != null) {
            openFWDeviceCredentialCache.put(moID, credentialCache);
        }
    }

    /**
     * Used to remove moid from cache
     * 
     * @param moID
     */
    public void removeCredentialCacheForMO(long moID) {
        // Does nothing when the MOID is not cached.
        if (openFWDeviceCredentialCache.containsKey(moID)) {
            openFWDeviceCredentialCache.remove(moID);
        }
    }

    /**
     * Get Credential Name from Cache
     * 
     * @param moID
     * @return Credential Name
     */
    public String getCredentialNameFromCache(long moID) {
        // Null here means either the MOID is not cached or the stored name itself was null.
        CredentialCache credentialCache = openFWDeviceCredentialCache.get(moID);
        if(credentialCache != null) {
            return credentialCache.getCredentialName();
        }
        return null;
    }

    /**
     * Get Credential Type from Cache
     * 
     * @param moID
     * @return Credential Type
     */
    public String getCredentialTypeFromCache(long moID) {
        // Null means either the MOID is not cached or the stored type was null.
        CredentialCache credentialCache = openFWDeviceCredentialCache.get(moID);
        if(credentialCache != null) {
            return credentialCache.getCredentialType();
        }
        return null;
    }

    /**
     * Get Credential Id from Cache
     * 
     * @param moID
     * @return Credential Id
     */
    public Long getCredentialIdFromCache(long moID) {
        CredentialCache credentialCache = openFWDeviceCredentialCache.get(moID);
        if(credentialCache != null) {
            // The primitive long is boxed to Long, so null can only mean the MOID is not cached.
            return credentialCache.getCredentialId();
        }
        return null;
    }

    /**
     * POJO for Credential Cache
     */
    private class CredentialCache {
        String credentialType;
        /**
         * Primitive, so a cached entry always has an ID; it cannot be null.
         */
        long credentialId;
        String credentialName;
        /**
         * @param credentialType
         * @param credentialId
         * @param credentialName
         */
        public CredentialCache(String credentialType, long credentialId, String credentialName) {
            this.credentialType = credentialType;
            this.credentialId = credentialId;
            this.credentialName = credentialName;
        }
        /**
         * @return the credentialType
         */
        public String getCredentialType() {
            return credentialType;
        }
        /**
         * @return the credentialId
         */
        public long getCredentialId() {
            return credentialId;
        }

        /**
         * @return the credentialName
         */
        public String getCredentialName() {
            return credentialName;
        }

    }
    
}

package com.me.itom.ndm.conf.openfw;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.category.CategoryHandler;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.itom.ndm.conf.Sensitive;
import com.me.itom.ndm.conf.openfw.config.OpenFWConfig;
import com.me.itom.ndm.conf.openfw.script.ScriptDetails;
import com.me.itom.ndm.conf.openfw.script.ScriptExecutionHandler;
import com.me.itom.ndm.conf.xmlparser.XMLConfigConstants;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;

/**
 * Singleton whose caches are filled once in the constructor and never reloaded by this class, so
 * database changes made after the first getInstance() call are not reflected in them.
 */
public class OpenFWUtil {
    private static OpenFWUtil openFWUtil = null;
    private static OpenFWConfig openFWConfig;
    
    private boolean initialized = false;
    
    private PollAPI pollAPI = null;
    
    // Maps the DeviceTemplate (parent) to its child device package with the hierarchy order
    private Map<Long, Map<Long, Integer>> scriptDTHierarchyCache = new LinkedHashMap<>();
    // Maps the DeviceTypeId to DeviceType name
    private Map<Long, String> scriptDTIdNameCache = new TreeMap<>();
    
    private Map<Long, String> confCategoryCache = new HashMap<>();
    
    private Map<String, List<Long>> hiddenPDCreatedForAgentCache = new HashMap<>();
    private Map<String, Integer> hiddenPDIntervalCache = new HashMap<>();                // Maps the agent to the hidden pd's interval
    
    private Map<XMLConfigConstants.EntityType, Map<Integer, Integer>> ddaInitialColumnsCache = new HashMap<>();
    
    private static final List<String> CRED_PROPS_TO_BE_REMOVED = Arrays.asList("CREDENTIALID", "credentialName", "description", "credentialType");
    
    /**
     * The config is assigned before the loaders run, and each loader catches its own errors, so a
     * failed load leaves that cache empty instead of stopping construction.
     * loadScriptDTHierarchyCache catches only DataAccessException, so any other exception from it
     * escapes to getInstance().
     */
    private OpenFWUtil() {
        openFWConfig = OpenFWConfig.getInstance();
        loadScriptDTHierarchyCache();
        loadScriptDevicePackageIdNameCache();
        loadConfCategoryCache();
    }
    
    /**
     * The instance is built lazily on first call, and its construction and init() run under the
     * class lock so that only one instance is ever created.
     */
    public static OpenFWUtil getInstance() {
        if (openFWUtil == null) {
            synchronized (OpenFWUtil.class) {
                if (openFWUtil == null) {
                    openFWUtil = new OpenFWUtil();
                    openFWUtil.init();
                }
            }
        }
        return openFWUtil;
    }
    
    /**
     * Only logs the loaded config. The flag turns any repeated call into a no-op.
     */
    private void init() {
        if (!initialized) {
            initialized = true;
            OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.init() :: OpenFW config initialized details :: {0}", openFWConfig);
        }
    }
    
    /**
     * The lookup result is kept only once it succeeds. After a failure the field stays null, so
     * the next call tries again.
     */
    private PollAPI getPollAPI() {
        if (pollAPI != null) {
            return pollAPI;
        }
        try {
            pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
        }
        catch (Exception ex) {
            OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.getPollAPI() :: Exception while getting PollAPI instance", ex);
        }
        return pollAPI;
    }
    
    /**
     * Returns the first PolledData matching both agent and name. Null is returned for a null
     * argument, no PollAPI, no match, or any exception, and callers cannot tell these apart.
     */
    private PolledData getPolledDataFromPollAPI(String agentName, String pdName) {
        try {
            if (agentName == null || pdName == null) {
                return null;
            }
            
            PollAPI currentPollAPI = getPollAPI();
            if (currentPollAPI == null) {
                return null;
            }
            Properties matchProps = new Properties();
            matchProps.setProperty("agent", agentName);
            matchProps.setProperty("name", pdName);
            Vector<PolledData> pds = currentPollAPI.getObjects("PolledData", matchProps);
            if (pds == null || pds.isEmpty()) {
                return null;
            }
            
            return pds.firstElement();
        }
        catch (Exception e) {
            OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.getPolledDataFromPollAPI() :: Error checking PD for agent: " + agentName + ", pdName: " + pdName, e);
            return null;
        }
    }
    
    /**
     * A lookup error counts as "not available".
     */
    public boolean isPolledDataAvailable(String agentName, String pdName) {
        return getPolledDataFromPollAPI(agentName, pdName) != null;
    }
    
    /**
     * Loads the script enabled device template ids and names to scriptDTIdNameCache.
     */
    private void loadScriptDevicePackageIdNameCache() {
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("DevicePackage"));
            sq.addSelectColumn(new Column("DevicePackage", "*"));
            sq.addSelectColumn(new Column("ConfDevicePackage", "*"));
            sq.addJoin(new Join("DevicePackage", "ConfDevicePackage", new String[] {"DEVICETYPEID"}, new String[] {"DEVICETYPEID"}, 2));
            // Only DevicePackage rows are read below. The joined ConfDevicePackage table serves
            // only to filter which packages qualify.
            sq.setCriteria(new Criteria(Column.getColumn("ConfDevicePackage", "SCRIPT_ID"), -1, 1));
            DataObject dObj = DataAccess.get(sq);
            if (!dObj.isEmpty()) {
                Iterator<Row> itr = dObj.getRows("DevicePackage");
                while (itr.hasNext()) {
                    Row r = itr.next();
                    Long id = (Long) r.get("DEVICETYPEID");
                    String name = (String) r.get("DEVICETYPE");
                    // For a repeated DEVICETYPEID, the name from the last row wins. The TreeMap
                    // keeps IDs in ascending order.
                    scriptDTIdNameCache.put(id, name);
                }
            }
        }
        catch (Exception e) {
            OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.loadScriptDevicePackageIdNameCache() :: Error trace: ", e);
        }
    }
    
    private void loadConfCategoryCache() {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ConfCategory"));
            query.addSelectColumn(Column.getColumn("ConfCategory", "*"));
            DataObject categoryDO = DataAccess.get(query);
            if (categoryDO != null && !categoryDO.isEmpty()) {
                // Get all rows from the categoryMap and retrieve the category values
                Iterator<Row> rows = categoryDO.getRows("ConfCategory");
                while (rows.hasNext()) {
                    Row row = rows.next();
                    String category = (String) row.get("CATEGORYNAME");
                    // The key is the ID CategoryHandler returns for the name, not a column of this
                    // row. Two names that map to the same ID leave only the later name.
                    Long categoryId = CategoryHandler.getInstance().getCategoryID(category);
                    confCategoryCache.put(categoryId, category);
                }
            }
        }
        catch (Exception e) {
            OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.loadConfCategoryCache() :: Error while loading script category cache ", e);
        }
    }
    
    /**
     * Loads the script device package hierarchy cache with package IDs and their corresponding child package IDs from the database.
     * The hierarchy is stored in a map where each package ID maps to a map of child package IDs with associated order numbers.
     */
    private void loadScriptDTHierarchyCache() {
        // The query is built outside the try block, so errors while building it are not caught
        // here.
        SelectQuery query = new SelectQueryImpl(Table.getTable("ConfDevicePackage"));
        query.addSelectColumn(Column.getColumn("DevicePackage", "*"));
        query.addSelectColumn(Column.getColumn("DevicePackageHierarchy", "*"));
        query.addJoin(new Join("ConfDevicePackage", "DevicePackage", new String[] { "DEVICETYPEID" }, new String[] { "DEVICETYPEID" }, 2));
        query.addJoin(new Join("DevicePackage", "DevicePackageHierarchy", new String[] { "DEVICETYPEID" }, new String[] { "PARENT_DEVICETYPEID" }, 2));
        query.setCriteria(new Criteria(Column.getColumn("ConfDevicePackage", "SCRIPT_ID"), -1, 1));
        try {
            DataObject childPackageDO = DataAccess.get(query);
            if (childPackageDO != null && !childPackageDO.isEmpty()) {
                Iterator<Row> rows = childPackageDO.getRows("DevicePackageHierarchy");
                while (rows.hasNext()) {
                    Row row = rows.next();
                    Long parentDeviceTemplateId = (Long) row.get("PARENT_DEVICETYPEID");
                    Long childDeviceTemplateId = (Long) row.get("CHILD_DEVICETYPEID");
                    Integer order = (Integer) row.get("ORDER");
                    // The outer LinkedHashMap keeps parents in row order. The inner HashMap has no
                    // order, so hierarchy order comes from the ORDER value, not from iteration. A
                    // child repeated under the same parent keeps the last ORDER.
                    scriptDTHierarchyCache.computeIfAbsent(parentDeviceTemplateId, k -> new HashMap<>()).put(childDeviceTemplateId, order);
                }
            }
            // Logged even when no rows were found, so an empty map here means no hierarchy rows
            // matched.
            OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.loadScriptDTHierarchyCache() :: Device package hierarchy cache loaded: {0}", scriptDTHierarchyCache);
        }
        catch (DataAccessException e) {
            OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.loadScriptDTHierarchyCache() :: Error while loading device package hierarchy cache ", e);
        }
    }
    
    /**
     * Determines if OpenFW is enabled based on the "enableScriptDiscovery" system setting.
     *
     * @return true if OpenFW is enabled, false otherwise.
     */
    public boolean isOpenFWEnabled() {
        // A missing setting gives false. Any value other than "true" in any case also gives false.
        // A stored value that is not a String would throw ClassCastException.
        return Boolean.parseBoolean((String) OpManagerServerUtil.systemSettingsProps.get("enableScriptDiscovery"));
    }
    
    public OpenFWConfig getOpenFWConfig() {
        return openFWConfig;
    }
    
    /**
     * Converts a Java object to a string representation of its declared fields.
     *
     * @param obj The object to be converted.
     * @return The string representation of the object.
     */
    public String objToString(Object obj) {
        // obj must not be null.
        StringBuilder sb = new StringBuilder();
        sb.append(obj.getClass().getSimpleName()).append("{");
        
        // Use Java reflection to iterate through all fields of the object's class.
        Field[] fields = obj.getClass().getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            Field field = fields[i];
            // Avoid infinite recursion caused by objects having the same data type
            if (!field.getType().getName().equals(obj.getClass().getName())) {
                field.setAccessible(true);
                sb.append(field.getName()).append("='");
                try {
                    // A @Sensitive field is masked whatever its value, including null.
                    if (field.isAnnotationPresent(Sensitive.class)) {
                        sb.append("*****");
                    } else {
                        sb.append(field.get(obj));
                    }
                }
                catch (IllegalAccessException e) {
                    sb.append("N/A");
                }
                sb.append("'");
                if (i < fields.length - 1) {
                    sb.append(", ");
                }
            }
        }
        
        sb.append("}");
        return sb.toString();
    }
    
    /**
     * Checks if the given string is null or blank (empty after trimming whitespace).
     *
     * @param str The string to be checked.
     * @return True if the string is null or blank, false otherwise.
     */
    public boolean isNullOrBlank(String str) {
        // Whitespace-only strings count as blank because trim() removes them first.
        return str == null || str.trim().isEmpty();
    }
    
    /**
     * To do audit trail
     *
     * @param operation - OPERATIONID
     * @param auditLevel - LEVEL
     * @param remarks - DESCRIPTION
     */
    public void doAudit(String operation, int auditLevel, String remarks) {
        // TIME is epoch milliseconds written as a decimal string.
        doAudit(operation, "" + System.currentTimeMillis(), auditLevel, remarks, null);
    }
    
    /**
     * To do audit trail with MOID
     *
     * @param operation - OPERATIONID
     * @param auditLevel - LEVEL
     * @param remarks - DESCRIPTION
     * @param moId - MOID
     */
    public void doAudit(String operation, int auditLevel, String remarks, Long moId) {
        doAudit(operation, "" + System.currentTimeMillis(), auditLevel, remarks, moId);
    }
    
    /**
     * To do audit trail
     *
     * @param operation - OPERATIONID
     * @param time - TIME
     * @param level - LEVEL
     * @param description - DESCRIPTION
     * @param moId - MOID
     */
    public void doAudit(String operation, String time, int level, String description, Long moId) {
        // Properties rejects null values, so a null operation or description throws
        // NullPointerException.
        Properties auditProps = new Properties();
        auditProps.put("OPERATIONID", operation);
        auditProps.put("TIME", time);
        auditProps.put("LEVEL", String.valueOf(level));
        auditProps.put("DESCRIPTION", description);
        if (moId != null) {
            auditProps.put("MOID", String.valueOf(moId));
        }
        // The user comes from the thread-local request context. Without one, the entry is recorded
        // as a System action from localhost.
        Properties userProps = (Properties) APIThreadLocal.get();
        if (userProps != null) {
            // When a context is present, it must carry both USERNAME and clientAddress, or put()
            // throws NullPointerException.
            auditProps.put("USERNAME", userProps.getProperty("USERNAME"));
            auditProps.put("CLIENTADDRESS", userProps.getProperty("clientAddress"));
        }
        else {
            auditProps.put("USERNAME", "System");
            auditProps.put("CLIENTADDRESS", "localhost");
        }
        AuditUtil.getInstance().auditEntry(auditProps);
    }
    
    /**
     * Converts a name to the stored SCRIPT_TYPE value: discovery is 1 and monitor is 2. Matching
     * is case-sensitive, and any other value throws.
     */
    public int getScriptType(String type) {
        if (type == null || type.isEmpty()) {
            throw new IllegalArgumentException("Script type cannot be null or empty");
        }
        
        switch (type) {
            case "discovery":
                return 1;
            case "monitor":
                return 2;
            default:
                throw new IllegalArgumentException("Invalid script type: " + type);
        }
    }
    
    /**
     * A script exists only if a row matches both the name and the type. A lookup error also reads
     * as "does not exist".
     */
    public boolean isScriptExist(String scriptName, int scriptType) {
        return getScriptID(scriptName, scriptType) != null;
    }
    
    public boolean isScriptExist(long scriptID, int scriptType) {
        return getScriptName(scriptID, scriptType) != null;
    }
    
    /**
     * Check if the script is enabled.
     * 
     * @param scriptID - SCRIPT_ID
     * @return true if the script is enabled, false otherwise.
     */
    public boolean isScriptEnabled(long scriptID) {
        // Some editions skip the enabled check and treat every script as enabled.
        if (skipScriptEnabledCheckEditions()) {
            return true;
        }
        Criteria crit1 = new Criteria(Column.getColumn("ScriptGraphDetails", "SCRIPT_ID"), scriptID, 0);
        Criteria crit2 = new Criteria(Column.getColumn("ScriptGraphDetails", "IS_ENABLED"), true, 0);
        return fetchScriptField("SCRIPT_ID", crit1.and(crit2)) != null;
    }
    
    /**
     * Get the script ID from the script name.
     * 
     * @param scriptName - SCRIPT_NAME
     * @param scriptType - SCRIPT_TYPE
     * @return the script ID if the script exists, null otherwise.
     */
    public Long getScriptID(String scriptName, int scriptType) {
        Criteria crit1 = new Criteria(Column.getColumn("ScriptGraphDetails", "SCRIPT_NAME"), scriptName, 0);
        Criteria crit2 = new Criteria(Column.getColumn("ScriptGraphDetails", "SCRIPT_TYPE"), scriptType, 0);
        // If several rows share the name and type, the ID from the first row returned is used.
        return (Long) fetchScriptField("SCRIPT_ID", crit1.and(crit2));
    }
    
    /**
     * Get the script name from the script ID.
     * 
     * @param scriptID - SCRIPT_ID
     * @return the script name if the script exists, null otherwise.
     */
    public String getScriptName(long scriptID) {
        Criteria crit1 = new Criteria(Column.getColumn("ScriptGraphDetails", "SCRIPT_ID"), scriptID, 0);
        return (String) fetchScriptField("SCRIPT_NAME", crit1);
    }
    
    /**
     * Get the script name from the script ID.
     * 
     * @param scriptID - SCRIPT_ID
     * @param scriptType - SCRIPT_TYPE
     * @return the script name if the script exists, null otherwise.
     */
    public String getScriptName(long scriptID, int scriptType) {
        Criteria crit1 = new Criteria(Column.getColumn("ScriptGraphDetails", "SCRIPT_ID"), scriptID, 0);
        Criteria crit2 = new Criteria(Column.getColumn("ScriptGraphDetails", "SCRIPT_TYPE"), scriptType, 0);
        return (String) fetchScriptField("SCRIPT_NAME", crit1.and(crit2));
    }
    
    /**
     * Get the script checksum from the database using the script ID
     *
     * @param scriptID - SCRIPT_ID
     * @param scriptType - SCRIPT_TYPE
     * @return the script checksum if the script exists, null otherwise.
     */
    public String getScriptFileChecksumFromDB(long scriptID, int scriptType) {
        if (scriptType != 2) {
            // The checksum is only looked up for monitor scripts.
            return null;
        }
        Criteria crit1 = new Criteria(Column.getColumn("ScriptGraphDetails", "SCRIPT_ID"), scriptID, 0);
        Criteria crit2 = new Criteria(Column.getColumn("ScriptGraphDetails", "SCRIPT_TYPE"), scriptType, 0);
        return (String) fetchScriptField("CHECKSUM", crit1.and(crit2));
    }
    
    /**
     * Reads only the first matching row. Null means no row, a null column value, or an exception,
     * and these cases cannot be told apart.
     */
    private Object fetchScriptField(String fieldName, Criteria criteria) {
        try {
            DataObject dObj = DataAccess.get("ScriptGraphDetails", criteria);
            if (dObj.isEmpty()) {
                return null;
            }
            return dObj.getFirstValue("ScriptGraphDetails", fieldName);
        }
        catch (Exception e) {
            OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.fetchScriptField() :: Error while fetching field: {0}, criteria: {1}", new Object[] {fieldName, criteria});
            OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.fetchScriptField() :: Error trace: ", e);
            return null;
        }
    }
    
    /**
     * Returns null when the insert fails, because errors are logged and not thrown.
     */
    public Long addScript(HttpServletRequest request, int scriptType) {
        ScriptDetails scriptDetails = new ScriptDetails(request, scriptType);
        Long scriptID = null;
        try {
            DataObject dObj = new WritableDataObject();
            Row row = new Row("ScriptGraphDetails");
            row.set("SCRIPT_NAME", scriptDetails.getScriptName());
            if (scriptDetails.getDescription() != null && !scriptDetails.getDescription().isEmpty()) {
                row.set("DESCRIPTION", scriptDetails.getDescription());
            }
            // Only monitor scripts (type 2) store a polling interval.
            if (scriptDetails.getScriptType() == 2) {
                row.set("POLLING_INTERVAL", scriptDetails.getPollingInterval());
            }
            row.set("COMMAND_LINE", scriptDetails.getCommandLine());
            row.set("SCRIPT_BODY", scriptDetails.getScriptBody());
            row.set("EXECUTION_DIRECTORY", scriptDetails.getExecutionDirectory());
            row.set("DELIMITER", scriptDetails.getDelimiter());
            row.set("TIMEOUT", scriptDetails.getTimeout());
            row.set("SCRIPT_TYPE", scriptDetails.getScriptType());
            row.set("IS_ENABLED", scriptDetails.isEnabled());
            dObj.addRow(row);
            // SCRIPT_ID is read from the DataObject returned by add(), which carries the generated
            // key.
            scriptID = (Long) DataAccess.add(dObj).getRow("ScriptGraphDetails").get("SCRIPT_ID");
            scriptDetails.setScriptID(scriptID);
            // In these editions the row is also forwarded. If sending fails, the local insert has
            // already happened and the ID is still returned, though the error is logged.
            if (NmsUtil.isOPMEE_OR_OPMPlusEE || NmsUtil.isMSPEdition) {
                OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.addScript() :: Sending script add data to ITOMEEDataTransfer for scriptID: {0}", scriptID);
                modifyScriptDObj(dObj);
                ITOMEEDataTransfer.getInstance().sendData("add", dObj, 616, null, 1);
            }
            OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.addScript() :: Script added successfully: {0}", scriptDetails);
        }
        catch (Exception e) {
            OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.addScript() :: Error while trying to add script: {0}", scriptDetails);
            OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.addScript() :: Error trace: ", e);
        }
        return scriptID;
    }
    
    /**
     * scriptName is set on the details but is not written to the row. The update matches on both
     * ID and type, so a type mismatch updates nothing and returns 0.
     */
    public int updateScript(HttpServletRequest request, long scriptID, String scriptName, int scriptType) {
        ScriptDetails scriptDetails = new ScriptDetails(request, scriptType);
        // The stored details are loaded before the update so the old polling interval and
        // directory can be compared and used below.
        ScriptDetails existingScriptDetails = new ScriptDetails(scriptID);
        scriptDetails.setScriptName(scriptName);
        int rowsUpdated = 0;
        try {
            // Construct the criteria for the update query based on the script ID and script type.
            Criteria crit1 = new Criteria(new Column("ScriptGraphDetails", "SCRIPT_ID"), scriptID, 0);
            Criteria crit2 = new Criteria(new Column("ScriptGraphDetails", "SCRIPT_TYPE"), scriptType, 0);
            // Initialize the UpdateQuery object
            UpdateQuery uq = new UpdateQueryImpl("ScriptGraphDetails");
            uq.setCriteria(crit1.and(crit2));
            uq.setUpdateColumn("DESCRIPTION", scriptDetails.getDescription());
            
            // Graphs receive the interval multiplied by 60, so 5 becomes 300. They are updated
            // before DataAccess.update(), so a later failure leaves the graphs already changed.
            if (scriptDetails.getScriptType() == 2 && existingScriptDetails.getPollingInterval() != scriptDetails.getPollingInterval()) {
                uq.setUpdateColumn("POLLING_INTERVAL", scriptDetails.getPollingInterval());
                // Update the polling interval of the existing graphs
                updateScriptPollingIntervalInGraphs(scriptID, scriptDetails.getPollingInterval() * 60, false);
            }
            // The checksum is cleared on every update, so getScriptFileChecksumFromDB() returns
            // null afterwards until a new one is stored.
            uq.setUpdateColumn("CHECKSUM", null);
            uq.setUpdateColumn("COMMAND_LINE", scriptDetails.getCommandLine());
            uq.setUpdateColumn("SCRIPT_BODY", scriptDetails.getScriptBody());
            uq.setUpdateColumn("IS_ENABLED", scriptDetails.isEnabled());
            
            // The new execution directory must be non-null, or this throws. The old script file is
            // removed only when the directory changes, and only for monitor scripts.
            if (!scriptDetails.getExecutionDirectory().equals(existingScriptDetails.getExecutionDirectory())) {
                // Remove the existing script file
                if (scriptDetails.getScriptType() == 2) {
                    // The file name is resolved from the stored details, so it points into the old
                    // directory.
                    String existingScriptFileName = ScriptExecutionHandler.getInstance().getScriptFileNameWithExtension(existingScriptDetails);
                    if (existingScriptFileName != null) {
                        File existingScriptFile = new File(existingScriptFileName);
                        if (existingScriptFile.exists()) {
                            if (existingScriptFile.delete()) {
                                OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.updateScript() :: Existing script file deleted successfully: {0}", existingScriptFileName);
                            } else {
                                // A failed delete is only logged, and the update continues.
                                OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.updateScript() :: Failed to delete existing script file: {0}", existingScriptFileName);
                            }
                        } else {
                            OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.updateScript() :: Existing script file not found for deletion: {0}", existingScriptFileName);
                        }
                    } else {
                        OpenFWConstants.LOGOUT.log(Level.WARNING, "OpenFWUtil.updateScript() :: Could not determine existing script file name for deletion");
                    }
                }
                uq.setUpdateColumn("EXECUTION_DIRECTORY", scriptDetails.getExecutionDirectory());
            }
            uq.setUpdateColumn("DELIMITER", scriptDetails.getDelimiter());
            uq.setUpdateColumn("TIMEOUT", scriptDetails.getTimeout());
            // rowsUpdated stays 0 if anything above throws.
            rowsUpdated = DataAccess.update(uq);
            
            // Updates are forwarded from Central editions, while addScript forwards from EE and
            // MSP editions.
            if (NmsUtil.isOPMCentral_OR_OPMPlusCentral || NmsUtil.isMSPCentral) {
                OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.updateScript() :: Sending script update data to ITOMEEDataTransfer for scriptID: {0}", scriptID);
                ITOMEEDataTransfer.getInstance().sendData("updateQuery", uq, 617, null, 1);
            }
            
            OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.updateScript() :: Script updated successfully: {0}, rowsUpdated :: {1}", new Object[] {scriptDetails, rowsUpdated});
        }
        catch (Exception e) {
            OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.updateScript() :: Error while trying to update script: {0}", scriptDetails);
            OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.updateScript() :: Error trace: ", e);
        }
        return rowsUpdated;
    }
    
    /**
     * Null or empty is rejected. Names in the default list are accepted by exact string match
     * without touching the disk. Any other path must exist, be a directory and be writable at the
     * time of the call.
     */
    public boolean validateScriptExecutionDir(String scriptExecutionDir) {
        if (scriptExecutionDir == null || scriptExecutionDir.isEmpty()) {
            return false;
        }
        
        if (OpenFWConstants.DEFAULT_ALLOWED_SCRIPT_EXECUTION_DIRS.contains(scriptExecutionDir)) {
            return true;
        }
        
        try {
            File dir = new File(scriptExecutionDir);
            return dir.exists() && dir.isDirectory() && dir.canWrite();
        }
        catch (Exception e) {
            OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.validateScriptExecutionDir() :: Error while validating script execution directory: {0}", scriptExecutionDir);
            OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.validateScriptExecutionDir() :: Error trace: ", e);
            return false;
        }
    }
}

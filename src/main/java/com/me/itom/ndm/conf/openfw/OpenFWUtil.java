/*
 * Stores and edits script definitions, device package hierarchies, discovered field values and
 * parent-child MO links for script-based (OpenFW) devices, mostly through DataAccess queries, and
 * manages per-agent hidden polled data through PollAPI. getInstance builds one shared instance,
 * and its constructor fills in-memory caches of script device packages, their parent-child
 * hierarchy and configuration categories. Most lookups read those caches, while
 * updateDevicePackageCacheData, reloadDevicePackageCacheData and updateConfCategoryCache keep them
 * in step with the database. A device's field values are read from its DeviceCache or
 * LogicalEntity first and from its assigned data table otherwise, and every write resets that
 * cached data. NmsUtil edition flags decide which changes are forwarded through ITOMEEDataTransfer
 * and whether the script-enabled checks apply.
 */
package com.me.itom.ndm.conf.openfw;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.iam.xss.XSSUtil;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.category.CategoryHandler;
import com.adventnet.me.opmanager.server.devicetype.ApplyDeviceType;
import com.adventnet.me.opmanager.server.devicetype.DevicePackageHandler;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.GraphInfoDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PollMgr;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.json.Do2JsonConverter;
import com.me.itom.ndm.conf.ConfException;
import com.me.itom.ndm.conf.ConfV2Util;
import com.me.itom.ndm.conf.Sensitive;
import com.me.itom.ndm.conf.dda.DDASchemaManager;
import com.me.itom.ndm.conf.dda.model.DTTableDetails;
import com.me.itom.ndm.conf.logicalentity.LogicalEntity;
import com.me.itom.ndm.conf.logicalentity.LogicalEntityCacheHandler;
import com.me.itom.ndm.conf.openfw.config.FieldConfig;
import com.me.itom.ndm.conf.openfw.config.OpenFWConfig;
import com.me.itom.ndm.conf.openfw.response.discovery.model.DiscoveryEntity;
import com.me.itom.ndm.conf.openfw.response.discovery.model.ScalarData;
import com.me.itom.ndm.conf.openfw.response.discovery.model.TabularData;
import com.me.itom.ndm.conf.openfw.script.ScriptDetails;
import com.me.itom.ndm.conf.openfw.script.ScriptExecutionHandler;
import com.me.itom.ndm.conf.snap.cache.SnapConfigCacheManager;
import com.me.itom.ndm.conf.xmlparser.ConfTemplateProvider;
import com.me.itom.ndm.conf.xmlparser.XMLConfigConstants;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;
import com.me.opmanager.itomee.cc.CredentialPropsUtil;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.cache.DeviceCacheHandler;
import com.me.opmanager.server.cache.GraphDetailsCache;
import com.me.opmanager.server.cache.GraphDetailsCacheHandler;
import java.io.File;
import java.lang.reflect.Field;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import javax.servlet.http.HttpServletRequest;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * The caches below belong to the single instance. They are filled once in the constructor and
 * afterwards change only through the update and reload methods, so a database change made
 * elsewhere is not seen until one of those methods runs.
 */
public class OpenFWUtil {
    /**
     * Published through double-checked locking in getInstance. Declaring it volatile makes the
     * assignment visible to threads that skip the synchronized block.
     */
    private static volatile OpenFWUtil openFWUtil = null;
    /**
     * Static, but assigned in the private constructor from OpenFWConstants' sibling
     * OpenFWConfig.getInstance(), so it holds a value only after getInstance has built the
     * instance. getOpenFWConfig returns it for every config-driven value in this class.
     */
    private static OpenFWConfig openFWConfig;
    
    /**
     * Guards init so that its startup log line is written only once.
     */
    private boolean initialized = false;
    
    /**
     * Filled lazily by getPollAPI. It stays null when the lookup fails, so each later call tries
     * the lookup again.
     */
    private PollAPI pollAPI = null;
    
    // Maps the DeviceTemplate (parent) to its child device package with the hierarchy order
    private Map<Long, Map<Long, Integer>> scriptDTHierarchyCache = new LinkedHashMap<>();
    // Maps the DeviceTypeId to DeviceType name
    private Map<Long, String> scriptDTIdNameCache = new TreeMap<>();
    
    /**
     * Maps category ID to category name for the rows of ConfCategory. isConfCategory and
     * getConfCategoryID read it, and updateConfCategoryCache adds to it.
     */
    private Map<Long, String> confCategoryCache = new HashMap<>();
    
    /**
     * Maps an agent name to the script IDs whose hidden polled data is known to exist on that
     * agent. createHiddenPolledDataIfRequired checks it before asking PollAPI. IDs are appended
     * with ArrayList.add, so the same ID can appear more than once.
     */
    private Map<String, List<Long>> hiddenPDCreatedForAgentCache = new HashMap<>();
    /**
     * Keyed by the full hidden poll key
     * "HIDDEN_MONITOR_SCRIPT_PD_<scriptId>\t<agent>\tHIDDEN_MONITOR_SCRIPT_PD_<scriptId>", not by
     * the agent alone, with the poll period as the value. getMonIntervalFromHiddenPD answers from
     * it without a PollAPI checkout.
     */
    private Map<String, Integer> hiddenPDIntervalCache = new HashMap<>();                // Maps the agent to the hidden pd's interval
    
    /**
     * Filled lazily by getDDAInitialColumnsMap with one unmodifiable column split per entity type,
     * either category or logical entity.
     */
    private Map<XMLConfigConstants.EntityType, Map<Integer, Integer>> ddaInitialColumnsCache = new HashMap<>();
    
    /**
     * Keys that getCredentialPropsForScriptExecution drops from credential properties before
     * returning them. They are matched case-sensitively, before any lower-casing.
     */
    private static final List<String> CRED_PROPS_TO_BE_REMOVED = Arrays.asList("CREDENTIALID", "credentialName", "description", "credentialType");
    
    /**
     * openFWConfig is assigned first, then the three loaders query the database. Each loader logs
     * its database error and leaves its cache empty or partly filled instead of failing
     * construction.
     */
    private OpenFWUtil() {
        openFWConfig = OpenFWConfig.getInstance();
        loadScriptDTHierarchyCache();
        loadScriptDevicePackageIdNameCache();
        loadConfCategoryCache();
    }
    
    /**
     * The second null test inside the lock stops two threads that both saw null from building two
     * instances. init runs on the new instance while the lock is still held.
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
     * Does no work beyond logging the loaded configuration the first time it is called.
     */
    private void init() {
        if (!initialized) {
            initialized = true;
            OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.init() :: OpenFW config initialized details :: {0}", openFWConfig);
        }
    }
    
    /**
     * Looks PollAPI up through NmsUtil on first use and keeps it. It returns null when the lookup
     * throws, and getPolledDataFromPollAPI checks for that null.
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
     * Finds polled data by exact agent name and poll name using PollAPI.getObjects and returns the
     * first match. It returns null when either argument is null, when PollAPI is unavailable, when
     * nothing matches or when the lookup throws.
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
     * True only when getPolledDataFromPollAPI finds an entry, so a failed lookup also reads as
     * false.
     */
    public boolean isPolledDataAvailable(String agentName, String pdName) {
        return getPolledDataFromPollAPI(agentName, pdName) != null;
    }
    
    /**
     * Loads the script enabled device template ids and names to scriptDTIdNameCache.
     */
    private void loadScriptDevicePackageIdNameCache() {
        // The inner join with ConfDevicePackage and the SCRIPT_ID != -1 filter keep only device
        // packages that have a script. Names are read from the DevicePackage rows of the joined
        // result, and this method only adds entries, never removes them.
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("DevicePackage"));
            sq.addSelectColumn(new Column("DevicePackage", "*"));
            sq.addSelectColumn(new Column("ConfDevicePackage", "*"));
            sq.addJoin(new Join("DevicePackage", "ConfDevicePackage", new String[] {"DEVICETYPEID"}, new String[] {"DEVICETYPEID"}, Join.INNER_JOIN));
            sq.setCriteria(new Criteria(Column.getColumn("ConfDevicePackage", "SCRIPT_ID"), -1, QueryConstants.NOT_EQUAL));
            DataObject dObj = DataAccess.get(sq);
            if (!dObj.isEmpty()) {
                Iterator<Row> itr = dObj.getRows("DevicePackage");
                while (itr.hasNext()) {
                    Row r = itr.next();
                    Long id = (Long) r.get("DEVICETYPEID");
                    String name = (String) r.get("DEVICETYPE");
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
                    // The cache key is the ID that CategoryHandler returns for the name, not a
                    // column of the ConfCategory row, so getConfCategory(long) expects that ID.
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
        // Only parents that are script packages (SCRIPT_ID != -1) are kept, and the second inner
        // join drops packages that have no children. For example, rows (parent 10, child 11, order
        // 1) and (10, 12, 2) give {10={11=1, 12=2}}.
        SelectQuery query = new SelectQueryImpl(Table.getTable("ConfDevicePackage"));
        query.addSelectColumn(Column.getColumn("DevicePackage", "*"));
        query.addSelectColumn(Column.getColumn("DevicePackageHierarchy", "*"));
        query.addJoin(new Join("ConfDevicePackage", "DevicePackage", new String[] { "DEVICETYPEID" }, new String[] { "DEVICETYPEID" }, Join.INNER_JOIN));
        query.addJoin(new Join("DevicePackage", "DevicePackageHierarchy", new String[] { "DEVICETYPEID" }, new String[] { "PARENT_DEVICETYPEID" }, Join.INNER_JOIN));
        query.setCriteria(new Criteria(Column.getColumn("ConfDevicePackage", "SCRIPT_ID"), -1, QueryConstants.NOT_EQUAL));
        try {
            DataObject childPackageDO = DataAccess.get(query);
            if (childPackageDO != null && !childPackageDO.isEmpty()) {
                Iterator<Row> rows = childPackageDO.getRows("DevicePackageHierarchy");
                while (rows.hasNext()) {
                    Row row = rows.next();
                    Long parentDeviceTemplateId = (Long) row.get("PARENT_DEVICETYPEID");
                    Long childDeviceTemplateId = (Long) row.get("CHILD_DEVICETYPEID");
                    Integer order = (Integer) row.get("ORDER");
                    // computeIfAbsent creates the inner map on a parent's first child. A repeated
                    // child ID overwrites its earlier order.
                    scriptDTHierarchyCache.computeIfAbsent(parentDeviceTemplateId, k -> new HashMap<>()).put(childDeviceTemplateId, order);
                }
            }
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
        // Reads the cached system settings map, which reloadConfSettings can set. A missing key
        // parses as false.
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
        // Output has the form Name{field='value', ...}. Values are printed with their own
        // toString, so nested objects are not expanded by reflection.
        StringBuilder sb = new StringBuilder();
        sb.append(obj.getClass().getSimpleName()).append("{");
        
        // Use Java reflection to iterate through all fields of the object's class.
        Field[] fields = obj.getClass().getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            Field field = fields[i];
            // Avoid infinite recursion caused by objects having the same data type
            if (!field.getType().getName().equals(obj.getClass().getName())) {
                // setAccessible lets private fields be read. If access is still refused, the value
                // prints as N/A.
                field.setAccessible(true);
                sb.append(field.getName()).append("='");
                try {
                    // A field annotated with Sensitive prints as ***** instead of its value.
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
        // For example, "  " gives true and " a " gives false.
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
        // The time is the current epoch milliseconds written as a string, and no MOID is recorded.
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
        // Same as the three-argument form, but the entry is tied to the given managed object.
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
        // Builds the property set that AuditUtil.auditEntry records. MOID is added only when it is
        // known.
        Properties auditProps = new Properties();
        auditProps.put("OPERATIONID", operation);
        auditProps.put("TIME", time);
        auditProps.put("LEVEL", String.valueOf(level));
        auditProps.put("DESCRIPTION", description);
        if (moId != null) {
            auditProps.put("MOID", String.valueOf(moId));
        }
        // The caller's identity comes from the per-thread API properties. When there are none, the
        // entry is recorded as user System from localhost.
        Properties userProps = (Properties) APIThreadLocal.get();
        if (userProps != null) {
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
     * Maps the request's type text to the numeric constant stored in SCRIPT_TYPE. Matching is
     * case-sensitive, so "Monitor" throws IllegalArgumentException just like any unknown value.
     */
    public int getScriptType(String type) {
        if (type == null || type.isEmpty()) {
            throw new IllegalArgumentException("Script type cannot be null or empty");
        }
        
        switch (type) {
            case "discovery":
                return OpenFWConstants.OPENFW_SCRIPT_TYPE_DISCOVERY_INT;
            case "monitor":
                return OpenFWConstants.OPENFW_SCRIPT_TYPE_MONITOR_INT;
            default:
                throw new IllegalArgumentException("Invalid script type: " + type);
        }
    }
    
    /**
     * True when a script with this name exists among scripts of the given type.
     */
    public boolean isScriptExist(String scriptName, int scriptType) {
        return getScriptID(scriptName, scriptType) != null;
    }
    
    /**
     * True when the ID exists with the given type, so an ID stored under the other type reads as
     * missing.
     */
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
        // Both criteria must hold, so a missing script and a disabled script both give false.
        Criteria crit1 = new Criteria(Column.getColumn("ScriptGraphDetails", "SCRIPT_ID"), scriptID, QueryConstants.EQUAL);
        Criteria crit2 = new Criteria(Column.getColumn("ScriptGraphDetails", "IS_ENABLED"), true, QueryConstants.EQUAL);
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
        // The type is part of the lookup, so the same name is looked up separately for discovery
        // and monitor scripts. Returns null when no row matches or the query fails.
        Criteria crit1 = new Criteria(Column.getColumn("ScriptGraphDetails", "SCRIPT_NAME"), scriptName, QueryConstants.EQUAL);
        Criteria crit2 = new Criteria(Column.getColumn("ScriptGraphDetails", "SCRIPT_TYPE"), scriptType, QueryConstants.EQUAL);
        return (Long) fetchScriptField("SCRIPT_ID", crit1.and(crit2));
    }
    
    /**
     * Get the script name from the script ID.
     * 
     * @param scriptID - SCRIPT_ID
     * @return the script name if the script exists, null otherwise.
     */
    public String getScriptName(long scriptID) {
        // Matches on ID alone, whatever the script type.
        Criteria crit1 = new Criteria(Column.getColumn("ScriptGraphDetails", "SCRIPT_ID"), scriptID, QueryConstants.EQUAL);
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
        Criteria crit1 = new Criteria(Column.getColumn("ScriptGraphDetails", "SCRIPT_ID"), scriptID, QueryConstants.EQUAL);
        Criteria crit2 = new Criteria(Column.getColumn("ScriptGraphDetails", "SCRIPT_TYPE"), scriptType, QueryConstants.EQUAL);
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
        // Only monitor scripts have their checksum read; every other type returns null without a
        // query.
        if (scriptType != OpenFWConstants.OPENFW_SCRIPT_TYPE_MONITOR_INT) {
            // The checksum is only looked up for monitor scripts.
            return null;
        }
        Criteria crit1 = new Criteria(Column.getColumn("ScriptGraphDetails", "SCRIPT_ID"), scriptID, QueryConstants.EQUAL);
        Criteria crit2 = new Criteria(Column.getColumn("ScriptGraphDetails", "SCRIPT_TYPE"), scriptType, QueryConstants.EQUAL);
        return (String) fetchScriptField("CHECKSUM", crit1.and(crit2));
    }
    
    /**
     * Queries ScriptGraphDetails with the given criteria and returns the named column of the first
     * row. Zero rows and any exception both give null, so callers cannot tell a missing script
     * from a failed query.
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
     * Builds a ScriptGraphDetails row from the request, lets DataAccess.add generate SCRIPT_ID and
     * returns that ID, or null when anything fails. DESCRIPTION is set only when non-empty, and
     * POLLING_INTERVAL only for monitor scripts.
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
            if (scriptDetails.getScriptType() == OpenFWConstants.OPENFW_SCRIPT_TYPE_MONITOR_INT) {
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
            // The generated key is read from the DataObject returned by add, not from the row that
            // was built here.
            scriptID = (Long) DataAccess.add(dObj).getRow("ScriptGraphDetails").get("SCRIPT_ID");
            scriptDetails.setScriptID(scriptID);
            // On EE or MSP editions the inserted row is forwarded. modifyScriptDObj runs after the
            // database insert, so when it blanks fields on probe editions only the forwarded copy
            // changes.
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
     * Overwrites the row matched by ID and type with the values from the request. The stored name
     * is replaced by the scriptName argument, not by a request value. The existing values are
     * loaded first so that interval and directory changes can be detected. Returns the number of
     * rows updated, or 0 on failure.
     */
    public int updateScript(HttpServletRequest request, long scriptID, String scriptName, int scriptType) {
        ScriptDetails scriptDetails = new ScriptDetails(request, scriptType);
        ScriptDetails existingScriptDetails = new ScriptDetails(scriptID);
        scriptDetails.setScriptName(scriptName);
        int rowsUpdated = 0;
        try {
            // Construct the criteria for the update query based on the script ID and script type.
            Criteria crit1 = new Criteria(new Column("ScriptGraphDetails", "SCRIPT_ID"), scriptID, QueryConstants.EQUAL);
            Criteria crit2 = new Criteria(new Column("ScriptGraphDetails", "SCRIPT_TYPE"), scriptType, QueryConstants.EQUAL);
            // Initialize the UpdateQuery object
            UpdateQuery uq = new UpdateQueryImpl("ScriptGraphDetails");
            uq.setCriteria(crit1.and(crit2));
            uq.setUpdateColumn("DESCRIPTION", scriptDetails.getDescription());
            
            // Graph intervals are changed only for monitor scripts whose interval differs from the
            // stored one. Minutes become seconds (5 becomes 300), and false stops the helper from
            // writing the script table, because this query already sets POLLING_INTERVAL.
            if (scriptDetails.getScriptType() == OpenFWConstants.OPENFW_SCRIPT_TYPE_MONITOR_INT && existingScriptDetails.getPollingInterval() != scriptDetails.getPollingInterval()) {
                uq.setUpdateColumn("POLLING_INTERVAL", scriptDetails.getPollingInterval());
                // Update the polling interval of the existing graphs
                updateScriptPollingIntervalInGraphs(scriptID, scriptDetails.getPollingInterval() * 60, false);
            }
            // Clearing CHECKSUM makes getScriptFileChecksumFromDB return null until
            // updateScriptGraphChecksum stores a new value.
            uq.setUpdateColumn("CHECKSUM", null);
            uq.setUpdateColumn("COMMAND_LINE", scriptDetails.getCommandLine());
            uq.setUpdateColumn("SCRIPT_BODY", scriptDetails.getScriptBody());
            uq.setUpdateColumn("IS_ENABLED", scriptDetails.isEnabled());
            
            // When the directory changes, a monitor script's file at the old location is deleted.
            // The file name is built from existingScriptDetails, so it points at the old
            // directory. A missing file or a failed delete is logged, and the update still goes
            // ahead.
            if (!scriptDetails.getExecutionDirectory().equals(existingScriptDetails.getExecutionDirectory())) {
                // Remove the existing script file
                if (scriptDetails.getScriptType() == OpenFWConstants.OPENFW_SCRIPT_TYPE_MONITOR_INT) {
                    String existingScriptFileName = ScriptExecutionHandler.getInstance().getScriptFileNameWithExtension(existingScriptDetails);
                    if (existingScriptFileName != null) {
                        File existingScriptFile = new File(existingScriptFileName);
                        if (existingScriptFile.exists()) {
                            if (existingScriptFile.delete()) {
                                OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.updateScript() :: Existing script file deleted successfully: {0}", existingScriptFileName);
                            } else {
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
            // The criteria match on both ID and type, so a type that does not match the stored one
            // updates nothing and returns 0.
            rowsUpdated = DataAccess.update(uq);
            
            // Central editions forward the UpdateQuery object itself.
            // updateScriptPollingIntervalInGraphs(UpdateQuery) is able to read such a query and
            // apply its interval change to graphs.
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
     * Directories in the default allow-list pass without touching the file system. Any other path
     * must already exist, be a directory and be writable by this process. Null, empty input or an
     * error fails.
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

	/**
	 * Sets CHECKSUM on every row with this script ID, whatever its type. Failures are only logged.
	 */
	public void updateScriptGraphChecksum(long scriptId, String checksum){
		try {
			Criteria crit1		= new Criteria(new Column("ScriptGraphDetails", "SCRIPT_ID"), scriptId, QueryConstants.EQUAL);
			UpdateQuery uq		= new UpdateQueryImpl("ScriptGraphDetails");
			uq.setCriteria(crit1);
			uq.setUpdateColumn("CHECKSUM", checksum);
			DataAccess.update(uq);
			OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.updateScriptGraphChecksum() :: Checksum updated successfully for scriptId: {0}", scriptId);
		}
		catch (Exception e) {
			OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.updateScriptGraphChecksum() :: Error while trying to update checksum for scriptId: {0}", scriptId);
			OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.updateScriptGraphChecksum() :: Error trace: ", e);
		}
	}
	/**
	 * This method updates the polling interval for the given scriptID in the graphs that are mapped to that script,
	 * and the script's polling interval (in minutes) in the script table
	 * @param scriptID
	 * @param newPollingInterval (in seconds)
	 */
	public void updateScriptPollingIntervalInGraphs(long scriptID, int newPollingInterval) {
		// Public entry point. It takes the interval in seconds and also stores it on the script,
		// in minutes.
		updateScriptPollingIntervalInGraphs(scriptID, newPollingInterval, true);
	}
	/**
	 * Reads the script ID and type back out of the query's criteria by position: the left
	 * criterion's value is the ID and the right one's value is the type. This matches the
	 * crit1.and(crit2) order built in updateScript, and a query built in another order would be
	 * read wrongly.
	 */
	public void updateScriptPollingIntervalInGraphs(UpdateQuery uq) {
		int scriptType = (Integer) uq.getCriteria().getRightCriteria().getValue();
		OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.updateScriptPollingIntervalInGraphs() :: scriptType : {0}", scriptType);
		if(scriptType != OpenFWConstants.OPENFW_SCRIPT_TYPE_MONITOR_INT){
			OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.updateScriptPollingIntervalInGraphs() :: Script type is not MONITOR, skipping graph update.");
			return;
		}
		Column col = new Column("ScriptGraphDetails", "POLLING_INTERVAL");
		// The graph update goes ahead only when the query sets POLLING_INTERVAL, which
		// updateScript does only when the interval changed.
		boolean isPollingIntervalUpdated = uq.getUpdateColumns().containsKey(col);
		OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.updateScriptPollingIntervalInGraphs() :: isPollingIntervalUpdated : {0}", isPollingIntervalUpdated);
		if(!isPollingIntervalUpdated){
			OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.updateScriptPollingIntervalInGraphs() :: Polling interval not updated in the UpdateQuery, skipping graph update.");
			return;
		}
		OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.updateScriptPollingIntervalInGraphs() :: Updating polling interval in graphs for scriptID: {0} to new interval: {1} seconds", new Object[]{uq.getCriteria().getLeftCriteria().getValue(), ((Integer) uq.getUpdateColumns().get(col)) * 60});
		// The query holds minutes, so multiplying by 60 gives the seconds the graphs expect (10
		// becomes 600). The script table is not written again, because the query itself updates
		// it.
		updateScriptPollingIntervalInGraphs(Long.parseLong(uq.getCriteria().getLeftCriteria().getValue().toString()), ((Integer) uq.getUpdateColumns().get(col)) * 60, false);
	}
	/**
	 * Graphs are found through ScriptGraphMap and updated in one GraphInfoDBUtil call. When
	 * updateScriptTable is true, the interval is also stored on the script in minutes. Errors are
	 * logged, not thrown.
	 */
	private void updateScriptPollingIntervalInGraphs(long scriptID, int newPollingInterval, boolean updateScriptTable) {
		List<Long> graphIDs = getGraphIdsMappedToScript(scriptID);
		OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.updateScriptPollingIntervalInGraphs() :: Graph IDs mapped to scriptID {0} : {1}", new Object[]{scriptID, graphIDs});
		try {
			if(!graphIDs.isEmpty()){ // if no graphs are mapped to the given scriptID, skip graph polling interval update
				OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.updateScriptPollingIntervalInGraphs() :: Updating polling interval to {0} seconds in graphs for scriptID: {1}", new Object[]{newPollingInterval, scriptID});
				GraphInfoDBUtil.getInstance().updateScriptPollingIntervalForGraph(graphIDs, newPollingInterval);
			}
			else{
				OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.updateScriptPollingIntervalInGraphs() :: No graphs mapped to scriptID: {0}, skipping graph polling interval update.", scriptID);
			}
			if(updateScriptTable){
				Criteria crit1		= new Criteria(new Column("ScriptGraphDetails", "SCRIPT_ID"), scriptID, QueryConstants.EQUAL);
				UpdateQuery uq		= new UpdateQueryImpl("ScriptGraphDetails");
				uq.setCriteria(crit1);
				// This is integer division, so 300 s stores 5 and 90 s stores 1.
				uq.setUpdateColumn("POLLING_INTERVAL", newPollingInterval/60);
				DataAccess.update(uq);
			}
		}
		catch (Exception e) {
			OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.updateScriptPollingIntervalInGraphs() :: Error while trying to update polling interval in graphs for scriptID: {0}, newPollingInterval: {1}", new Object[]{scriptID, newPollingInterval});
			OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.updateScriptPollingIntervalInGraphs() :: Error trace: ", e);
		}
	}
	
	/**
	 * Returns the name of the first request parameter that XSSUtil flags, checking commandLine
	 * before scriptBody, or null when neither is flagged.
	 */
	public String getScriptInvalidParam(HttpServletRequest request){
		if(XSSUtil.detectXSS(request.getParameter("commandLine"))){
			return "commandLine";
		}
		else if(XSSUtil.detectXSS(request.getParameter("scriptBody"))){
			return "scriptBody";
		}
		return null;
	}
	
	/**
	 * Lists the scripts of one type in ascending SCRIPT_ID order, one Properties per script with
	 * string values. pollingInterval is added only for monitor scripts, and a null description
	 * becomes "".
	 */
	public List getScriptGraphList(int scriptType) throws Exception {
		List<Properties> scriptList = new LinkedList<Properties>();
		SelectQuery sq = new SelectQueryImpl(new Table("ScriptGraphDetails"));
		sq.addSelectColumn(new Column("ScriptGraphDetails","*"));
		sq.setCriteria(new Criteria(Column.getColumn("ScriptGraphDetails","SCRIPT_TYPE"), scriptType, QueryConstants.EQUAL));
		sq.addSortColumn(new SortColumn("ScriptGraphDetails", "SCRIPT_ID", true));

		DataObject dObj = DataAccess.get(sq);

		if (!dObj.isEmpty()) {
			Iterator itr = dObj.getRows("ScriptGraphDetails");
			while (itr.hasNext()) {
				Row row = (Row) itr.next();
				Properties scriptProps = new Properties();
				scriptProps.setProperty("scriptID",(row.get("SCRIPT_ID").toString()));
				scriptProps.setProperty("scriptName",(row.get("SCRIPT_NAME").toString()));
				String description = "";
				if(row.get("DESCRIPTION") != null)
				{
					description = row.get("DESCRIPTION").toString();
				}
				scriptProps.setProperty("description",description);
				if(scriptType == OpenFWConstants.OPENFW_SCRIPT_TYPE_MONITOR_INT)
				{
					scriptProps.setProperty("pollingInterval",(row.get("POLLING_INTERVAL").toString()));
				}
				scriptProps.setProperty("isEnabled",(row.get("IS_ENABLED").toString()));
				scriptList.add(scriptProps);
			}
		}

		return scriptList;
	}
	
	/**
	 * Every value comes from a ScriptDetails loaded by ID, and pollingInterval is included
	 * whatever the script type.
	 */
	public Map getScriptDetails(long scriptID) {
		Map scriptDetailsMap = new HashMap();
		ScriptDetails scriptDetails = new ScriptDetails(scriptID);
		scriptDetailsMap.put("scriptID", scriptDetails.getScriptID());
		scriptDetailsMap.put("scriptName", scriptDetails.getScriptName());
		scriptDetailsMap.put("description",scriptDetails.getDescription());
		scriptDetailsMap.put("pollingInterval",scriptDetails.getPollingInterval());
		scriptDetailsMap.put("commandLine", scriptDetails.getCommandLine());
		scriptDetailsMap.put("scriptBody", scriptDetails.getScriptBody());
		scriptDetailsMap.put("executionDirectory",scriptDetails.getExecutionDirectory());
		scriptDetailsMap.put("delimiter",scriptDetails.getDelimiter());
		scriptDetailsMap.put("timeout",scriptDetails.getTimeout());
		scriptDetailsMap.put("scriptType",scriptDetails.getScriptType());

		return scriptDetailsMap;
	}
	
	/**
	 * Deletes the script row by ID only, and central editions forward the same criteria. Returns
	 * the number of rows deleted, or 0 on failure.
	 */
	public int deleteScript(long scriptID) 
	{
		int rowsDeleted = 0;
		try {
			DeleteQuery dq		= new DeleteQueryImpl("ScriptGraphDetails");
			Criteria crit		= new Criteria(new Column("ScriptGraphDetails", "SCRIPT_ID"), scriptID, QueryConstants.EQUAL);
			dq.setCriteria(crit);
			rowsDeleted = DataAccess.delete(dq);
			if(NmsUtil.isOPMCentral_OR_OPMPlusCentral || NmsUtil.isMSPCentral) {
				OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.deleteScript() :: Sending script delete data to ITOMEEDataTransfer for scriptID {0} from Central to Probes", scriptID);
				ITOMEEDataTransfer.getInstance().sendData("delete", crit, 618, null, 1);
			}
		}
		catch (Exception e) {
			OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.deleteScript() :: Error while trying to delete script with ID: {0}", scriptID);
			OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.deleteScript() :: Error trace: ", e);
		}	
		return rowsDeleted;
	}
	/**
	 * Only builds the ScriptGraphMap row. The caller adds it to a DataObject and persists it.
	 */
	public Row setGraphVsScriptRow(long graphID, long scriptID)
	{
		Row row =  new Row("ScriptGraphMap");
		row.set("GRAPHID", graphID);
		row.set("SCRIPT_ID", scriptID);
		return row;
	}
	
	/**
	 * Links a polled data ID to its script in ScriptPollMap. getScriptIDForPoll and
	 * deleteHiddenPDForAgent read this link later.
	 */
	public void addScriptPollEntry(long pollId, long scriptID){
		try {
			DataObject dObj = new WritableDataObject();
			Row row = new Row("ScriptPollMap");
			row.set("POLLID", pollId);
			row.set("SCRIPT_ID", scriptID);
			dObj.addRow(row);
			DataAccess.add(dObj);
		} catch (Exception e) {
			OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.addScriptPollEntry() :: Error while adding script poll entry for pollId: {0}, scriptID: {1}", new Object[]{pollId, scriptID});
			OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.addScriptPollEntry() :: Error trace: ", e);
		}
	}
	
	/**
	 * Returns -1 when the poll has no mapping or the lookup fails, and
	 * createHiddenPolledDataIfRequired treats -1 as no script.
	 */
	public long getScriptIDForPoll(long pollId)
	{
		long scriptID = -1;
		try {
			Criteria crit1 = new Criteria(new Column("ScriptPollMap", "POLLID"), pollId, QueryConstants.EQUAL);
			DataObject dObj		= DataAccess.get ("ScriptPollMap", crit1);
			if(!dObj.isEmpty()){
				scriptID = (Long) dObj.getFirstValue("ScriptPollMap", "SCRIPT_ID");
			}
		} catch (Exception e) {
			OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.getScriptIDForPoll() :: Error while fetching scriptID for pollId: {0}", pollId);
			OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.getScriptIDForPoll() :: Error trace: ", e);
		}
		return scriptID;
	}

	public void removeScriptPollEntry(Long pollId, String moName){
		// Wraps the single poll and agent in one-element lists for the list form.
		removeScriptPollEntry(Collections.singletonList(pollId),Collections.singletonList(moName));
	}

	/**
	 * The ScriptPollMap rows are deleted before deleteHiddenPDForAgent runs, so the removed polls
	 * no longer count as users of their script on that agent. A script left with no other poll
	 * there then has its hidden poll removed. Null or empty pollIds do nothing.
	 */
	public void removeScriptPollEntry(List<Long> pollIds, List<String> moNames){
		if(pollIds == null || pollIds.isEmpty()) return;
		try {
			DeleteQuery dq = new DeleteQueryImpl("ScriptPollMap");
			dq.setCriteria(new Criteria(new Column("ScriptPollMap", "POLLID"), pollIds.toArray(), QueryConstants.IN));
			DataAccess.delete(dq);
			hiddenPDCreatedForAgentCache.keySet().removeAll(pollIds);
			hiddenPDIntervalCache.keySet().removeAll(pollIds);
			if(moNames != null && !moNames.isEmpty()){
				for (String moName : moNames) {
					deleteHiddenPDForAgent(moName);
				}
			}

		} catch (Exception e) {
			OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.removeScriptPollEntry() :: Error while removing script poll entry for pollIds: {0}", pollIds);
			OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.removeScriptPollEntry() :: Error trace: ", e);
		}
	}

	/**
	 * delete the agent's active hidden PDs for scripts that have no other polled data left on that agent
	 * 
	 * @param moName
	 */
	private void deleteHiddenPDForAgent(String moName) {
		// Elapsed time is logged in the finally block, so it is recorded even when the method
		// returns early or fails.
		long startTime = System.currentTimeMillis();

		try {
			ResultSet rs = null;
			// scriptId to list of pollids map
			Map<Long, List<Long>> scriptToPDMap = new HashMap<Long, List<Long>>();
			// map of hidden pd created for the agent
			Map<Long, String> hiddenPDMap = new HashMap<Long, String>();
			// Joins POLLEDDATA with ScriptPollMap for one agent. Active rows are taken as the
			// hidden polls and inactive ones as the monitor polls of each script.
			String query = "select NAME, ID, SCRIPT_ID, ACTIVE from POLLEDDATA inner join ScriptPollMap on ScriptPollMap.POLLID=POLLEDDATA.ID where AGENT=?";
			try (PreparedStatement stmt = ConnectionPool.getInstance().getPreparedStatement(query);) {
				stmt.setString(1, moName);
				rs = stmt.executeQuery();
				while (rs.next()) {
					String pdName = rs.getString("NAME");
					long pdId = rs.getLong("ID");
					long scriptId = rs.getLong("SCRIPT_ID");
					boolean isActive = Boolean.valueOf(rs.getString("ACTIVE"));
					// For example, script 7 with an active row H7 and no inactive row ends up only
					// in hiddenPDMap, so H7 is deleted below. If an inactive row for script 7 also
					// exists, H7 is kept. When one script has several active rows, only the last
					// one read stays in the map.
					if (isActive) {
						hiddenPDMap.put(scriptId, pdName);
					} else {
						scriptToPDMap.computeIfAbsent(scriptId, k -> new ArrayList<Long>()).add(pdId);
					}
				}
			} catch (Exception e) {
				OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.deleteHiddenPDForAgent() :: Exception while deleting hidden PD for agent: {0}", moName);
			} finally {
				try {
					if (rs != null) {
						rs.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Without an active hidden poll on this agent there is nothing to remove.
			if (hiddenPDMap.isEmpty()) {
				OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.deleteHiddenPDForAgent() :: No active hidden PD found for agent: {0}", moName);
				return;
			}

			for (Long scriptId : hiddenPDMap.keySet()) {
				if (!scriptToPDMap.containsKey(scriptId)) {
					String pollName = hiddenPDMap.get(scriptId);
					// The poll key is name, agent and name again, separated by tabs, matching the
					// key that createHiddenPolledDataIfRequired builds for hidden polls.
					String pollKey = pollName + "\t" + moName + "\t" + pollName;
					try {
						// checkOutIfAvailable returns null when no such poll exists. A poll that
						// is found is removed, not unlocked.
						PolledData pd = getPollAPI().checkOutIfAvailable(pollKey);
						OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.deleteHiddenPDForAgent() :: Deleting hidden PD: {0} for agent: {1}", new Object[]{pollName, moName});
						if(pd != null)
						{
							getPollAPI().removePoll(pd, true);
							hiddenPDCreatedForAgentCache.remove(moName);
							hiddenPDIntervalCache.remove(pollKey);
						}
					} catch (Exception e) {
						OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.deleteHiddenPDForAgent() :: Error while deleting hidden PD: {0} for agent: {1}", new Object[]{pollName, moName});
						OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.deleteHiddenPDForAgent() :: Error trace: ", e);
					}
				}
			}
		} catch (Exception e) {
			OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.deleteHiddenPDForAgent() :: Error while deleting hidden PD for agent: {0}", moName);
			OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.deleteHiddenPDForAgent() :: Error trace: ", e);
		} finally {
			long endTime = System.currentTimeMillis();
			OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.deleteHiddenPDForAgent() :: Time taken to delete hidden PD for agent: {0} is {1} ms", new Object[]{moName, endTime - startTime});
		}
	}
	
	public List getAllScriptDevicePackage() throws Exception {
		return getAllScriptDevicePackage(null);
	}
	
	/**
	 * Lists the script device packages sorted by name, one Properties per package. With childType
	 * set, the list is narrowed to that package and all its descendants from the hierarchy cache.
	 * childType must be a cached script package name: otherwise getScriptDevicePackageID returns
	 * null, and unboxing it into long throws NullPointerException.
	 */
	public List getAllScriptDevicePackage(String childType) throws Exception {
		List<Properties> scriptDevicePackageList = new LinkedList<Properties>();
		SelectQuery sq = new SelectQueryImpl(new Table("DevicePackage"));
		sq.addSelectColumn(new Column("DevicePackage","*"));
		sq.addSelectColumn(new Column("ConfDevicePackage","*"));
		sq.addJoin(new Join("DevicePackage", "ConfDevicePackage", new String[] {"DEVICETYPEID"},new String[] {"DEVICETYPEID"},Join.INNER_JOIN));

		sq.setCriteria(new Criteria(Column.getColumn("ConfDevicePackage","SCRIPT_ID"), -1, QueryConstants.NOT_EQUAL));
		sq.addSortColumn(new SortColumn("DevicePackage", "DEVICETYPE", true));
		if(childType != null) {
			long deviceTypeId = getScriptDevicePackageID(childType);
			Set<Long> childDeviceTypes = getAllChildDevicePackageIds(deviceTypeId);
			// getAllChildDevicePackageIds returns a new set, so adding the package itself leaves
			// the cache unchanged.
			childDeviceTypes.add(deviceTypeId);
			sq.setCriteria(sq.getCriteria().and(new Criteria(Column.getColumn("DevicePackage","DEVICETYPEID"), childDeviceTypes.toArray(), QueryConstants.IN)));
		}
		
		DataObject dObj = DataAccess.get(sq);

		if (!dObj.isEmpty()) {
			Iterator itr = dObj.getRows("DevicePackage");
			while (itr.hasNext()) {
				Row row = (Row) itr.next();
				Properties scriptProps = new Properties();
				scriptProps.setProperty("deviceTypeID",(row.get("DEVICETYPEID").toString()));
				scriptProps.setProperty("deviceType",(row.get("DEVICETYPE").toString()));
				scriptDevicePackageList.add(scriptProps);
			}
		}

		return scriptDevicePackageList;
	}

	/**
	 * Runs the same query as getAllScriptDevicePackage but returns only names. Unlike
	 * getAllScriptDevicePackages, it reads the database, not the cache.
	 */
	public List getScriptDevicePackageList() throws Exception {
		List<String> scriptDevicePackageList = new LinkedList<String>();
		SelectQuery sq = new SelectQueryImpl(new Table("DevicePackage"));
		sq.addSelectColumn(new Column("DevicePackage","*"));
		sq.addSelectColumn(new Column("ConfDevicePackage","*"));
		sq.addJoin(new Join("DevicePackage", "ConfDevicePackage", new String[] {"DEVICETYPEID"},new String[] {"DEVICETYPEID"},Join.INNER_JOIN));

		sq.setCriteria(new Criteria(Column.getColumn("ConfDevicePackage","SCRIPT_ID"), -1, QueryConstants.NOT_EQUAL));
		sq.addSortColumn(new SortColumn("DevicePackage", "DEVICETYPE", true));

		DataObject dObj = DataAccess.get(sq);

		if (!dObj.isEmpty()) {
			Iterator itr = dObj.getRows("DevicePackage");
			while (itr.hasNext()) {
				Row row = (Row) itr.next();
				scriptDevicePackageList.add((row.get("DEVICETYPE").toString()));
			}
		}

		return scriptDevicePackageList;
	}
	/**
	 * Returns the IDs of all script device packages straight from the database, with no sort
	 * order.
	 */
	public List<Long> getScriptDevicePackageIdsList() throws Exception {
		List<Long> scriptDevicePackageIdsList = new LinkedList<Long>();
		SelectQuery sq = new SelectQueryImpl(new Table("DevicePackage"));
		sq.addSelectColumn(new Column("DevicePackage","*"));

		sq.addJoin(new Join("DevicePackage", "ConfDevicePackage", new String[] {"DEVICETYPEID"},new String[] {"DEVICETYPEID"},Join.INNER_JOIN));

		sq.setCriteria(new Criteria(Column.getColumn("ConfDevicePackage","SCRIPT_ID"), -1, QueryConstants.NOT_EQUAL));

		DataObject dObj = DataAccess.get(sq);

		if (!dObj.isEmpty()) {
			Iterator itr = dObj.getRows("DevicePackage");
			while (itr.hasNext()) {
				Row row = (Row) itr.next();
				scriptDevicePackageIdsList.add(row.getLong("DEVICETYPEID"));
			}
		}

		return scriptDevicePackageIdsList;
	}
	/**
	 * Answered from the name cache, not the database.
	 */
	public boolean isScriptDevicePackage(String deviceType) {
		return getScriptDevicePackageID(deviceType) != null;
	}
	/**
	 * Answered from the ID cache, not the database.
	 */
	public boolean isScriptDevicePackage(long deviceTypeID) {
		return getScriptDevicePackage(deviceTypeID) != null;
	}

	/* Device package related methods */
	public Long getScriptDevicePackageID(String deviceType) {
		// Reverse lookup by a linear scan over the ID-to-name cache. Names are compared with
		// equals, so case must match, and the first matching ID is returned, or null.
		if (scriptDTIdNameCache != null) {
			for (Map.Entry<Long, String> entry : scriptDTIdNameCache.entrySet()) {
				if (entry.getValue().equals(deviceType)) {
					return entry.getKey();
				}
			}
		}
		return null;
	}

	public List<String> getAllScriptDevicePackages() {
		// Returns a copy, so callers can change the list without touching the cache.
		return new ArrayList<>(scriptDTIdNameCache.values());
	}
	
	/**
	 * Returns the first parent whose child map holds the ID, or null for a top-level or unknown
	 * package.
	 */
	public Long getParentDevicePackageId(long childDeviceTypeId) { // Returns the parent device type ID for the given child device type ID
		for (Map.Entry<Long, Map<Long, Integer>> entry : scriptDTHierarchyCache.entrySet()) {
			if (entry.getValue().containsKey(childDeviceTypeId)) {
				return entry.getKey();
			}
		}
		return null;
	}

	/**
	 * Walks the hierarchy cache depth-first and returns names. With A→{B,C} and B→{D} it yields B,
	 * D, C, or C, B, D, because children come in the inner map's iteration order, not sorted by
	 * ORDER. An unknown name gives an empty list.
	 */
	public List<String> getAllChildDevicePackages(String deviceType) { // Returns all the child device types recursively
		List<String> childDevicePackages = new ArrayList<>();
		Long deviceTypeId = getScriptDevicePackageID(deviceType);
		if (!scriptDTHierarchyCache.containsKey(deviceTypeId)) {
			return childDevicePackages;
		}
		Map<Long, Integer> directChildMap = scriptDTHierarchyCache.get(deviceTypeId);
		for (Long childId : directChildMap.keySet()) {
			String childDeviceType = getScriptDevicePackage(childId);
			childDevicePackages.add(childDeviceType);
			childDevicePackages.addAll(getAllChildDevicePackages(childDeviceType));
		}
		return childDevicePackages;
	}
	
	/**
	 * Climbs recursively. For D under B under A it finds B, then A, and returns A because A is
	 * nobody's child. It returns null when the ID itself has no parent.
	 */
	public Long getTopParentDevicePackageId(long childDeviceTypeId) { // Returns the top parent device type ID for the given child device type ID
		for (Map.Entry<Long, Map<Long, Integer>> entry : scriptDTHierarchyCache.entrySet()) {
			if (entry.getValue().containsKey(childDeviceTypeId)) {
				Long topParentDevicePackageId = getTopParentDevicePackageId(entry.getKey());
				if (topParentDevicePackageId != null) {
					return topParentDevicePackageId;
				} else {
					return entry.getKey();
				}
			}
		}
		return null;
	}
	
	public int getAllChildDevicePackageCount(long deviceTypeId) {
		return getAllChildDevicePackageIds(deviceTypeId).size();
	}

	/**
	 * Same depth-first walk as getAllChildDevicePackages, but on IDs. The LinkedHashSet keeps the
	 * first-visit order and drops repeats, and the result never contains the starting ID itself.
	 */
	public Set<Long> getAllChildDevicePackageIds(long deviceTypeId) { // Returns all the child device type IDs recursively
		Set<Long> childIds = new LinkedHashSet<>();
		if (!scriptDTHierarchyCache.containsKey(deviceTypeId)) {
			return childIds;
		}
		Map<Long, Integer> directChildMap = scriptDTHierarchyCache.get(deviceTypeId);
		for (Long childId : directChildMap.keySet()) {
			childIds.add(childId);
			childIds.addAll(getAllChildDevicePackageIds(childId));
		}
		return childIds;
	}

	/**
	 * Goes one level only and returns names. Unknown or childless types give an empty set.
	 */
	public Set<String> getDirectChildDevicePackages(String deviceType) {
		Set<String> childIds = new LinkedHashSet<>();
		Long deviceTypeId = getScriptDevicePackageID(deviceType);
		if (deviceTypeId != null && scriptDTHierarchyCache.containsKey(deviceTypeId)) {
			Map<Long, Integer> directChildMap = scriptDTHierarchyCache.get(deviceTypeId);
			for (Long childId : directChildMap.keySet()) {
				childIds.add(getScriptDevicePackage(childId));
			}
			return childIds;
		}
		return new LinkedHashSet<>();
	}

	/**
	 * Checks only a direct parent-child link, so a grandchild returns false.
	 */
	public boolean isChildDevicePackage(String parentTypeName, String childTypeName) {
		Long parentId = getScriptDevicePackageID(parentTypeName);
		Long childId = getScriptDevicePackageID(childTypeName);
		if (parentId != null && childId != null) {
			Map<Long, Integer> childMap = scriptDTHierarchyCache.get(parentId);
			return childMap != null && childMap.containsKey(childId);
		}
		return false;
	}

	/**
	 * Returns null for IDs that are not script packages, which isScriptDevicePackage(long) relies
	 * on.
	 */
	public String getScriptDevicePackage(long deviceTypeID) {
		return scriptDTIdNameCache.get(deviceTypeID);
	}

	/**
	 * Reads SCRIPT_ID from the ConfDevicePackage row joined to this package, or null when there is
	 * no such row. No SCRIPT_ID filter is applied, so the stored value is returned as it is.
	 */
	public Long getDevicePackageDiscScriptId(long deviceTypeID) throws DataAccessException {
		Criteria crit1 = new Criteria(Column.getColumn("DevicePackage", "DEVICETYPEID"), deviceTypeID, QueryConstants.EQUAL);
		return (Long) fetchScriptDevicePackage("ConfDevicePackage", "SCRIPT_ID", crit1);
	}

	/**
	 * Unlike the ID overload, this returns a primitive. A type with no matching row makes the
	 * unboxing throw NullPointerException instead of returning null.
	 */
	public long getDevicePackageDiscScriptId(String deviceType) throws DataAccessException {
		Criteria crit1 = new Criteria(Column.getColumn("DevicePackage", "DEVICETYPE"), deviceType, QueryConstants.EQUAL);
		return (Long) fetchScriptDevicePackage("ConfDevicePackage", "SCRIPT_ID", crit1);
	}

	/**
	 * True when any device package uses this script as its SCRIPT_ID. Errors read as false.
	 */
	public boolean isScriptMappedToDevicePackage(long scriptId) {
		try {
			Criteria crit1 = new Criteria(Column.getColumn("ConfDevicePackage", "SCRIPT_ID"), scriptId, QueryConstants.EQUAL);
            return fetchScriptDevicePackage("ConfDevicePackage", "DEVICETYPEID", crit1) != null;
        } catch (Exception e) {
			OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.isScriptMappedToDevicePackage() :: Error while checking if scriptId: {0} is mapped to any device package", scriptId);
            return false;
        }
	}

	/**
	 * Runs the DevicePackage-ConfDevicePackage inner join with the caller's criteria and returns
	 * tableName.fieldName from the first row, or null when nothing matches. Database errors are
	 * logged and rethrown.
	 */
	private Object fetchScriptDevicePackage(String tableName, String fieldName, Criteria criteria) throws DataAccessException {
		try {
			SelectQuery sq = new SelectQueryImpl(new Table("DevicePackage"));
        	sq.addSelectColumn(new Column("DevicePackage", "*"));
        	sq.addSelectColumn(new Column("ConfDevicePackage", "*"));
        	sq.addJoin(new Join("DevicePackage", "ConfDevicePackage", new String[]{"DEVICETYPEID"}, new String[]{"DEVICETYPEID"}, Join.INNER_JOIN));
        	sq.setCriteria(criteria);
        	DataObject dObj = DataAccess.get(sq);
			if (dObj == null || dObj.isEmpty()) {
				return null;
			}
			return dObj.getFirstValue(tableName, fieldName);
		} catch (DataAccessException e) {
			OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.fetchScriptDevicePackage() :: Error while fetching field: {0}, criteria: {1}", new Object[]{fieldName, criteria});
			throw e;
		}
	}

	/* Category related methods */
	public boolean isConfCategory(String category) {
    	// Null is rejected here before the cache scan.
    	return (category != null) && (getConfCategoryID(category) != null);
    }

    public boolean isConfCategory(long categoryID) {
    	// Answered from confCategoryCache, whose keys are CategoryHandler's IDs.
    	return getConfCategory(categoryID) != null;
    }

	/**
	 * Reverse lookup by a linear scan over confCategoryCache, using an exact, case-sensitive name
	 * match.
	 */
	public Long getConfCategoryID(String category) {
		if (category == null) {
			return null;
		}
		for (Map.Entry<Long, String> entry : confCategoryCache.entrySet()) {
			if (entry.getValue().equals(category)) {
				return entry.getKey();
			}
		}
		return null;
	}

	public String getConfCategory(long categoryID) {
		return confCategoryCache.get(categoryID);
	}

    /**
     * Returns a map from category name to localized display name, sorted by name in a TreeMap. The
     * blocked list is default.category minus allowed.default.category, so [A, B, C] minus [B]
     * leaves [A, C]. Both the category name and its parent name, or a missing parent, are tested
     * against that list with the condition codes shown. Errors leave the map empty or partly
     * filled.
     */
    public Map getScriptSupportedCategories() {
        Map toRet = new TreeMap<>();
        try {
            List<String> blockedCategories = new ArrayList<>(getOpenFWConfig().getList("default.category"));
            blockedCategories.removeAll(getOpenFWConfig().getList("allowed.default.category"));
            SelectQuery sq = new SelectQueryImpl(new Table("CategoryDefinition"));
            sq.addSelectColumn(Column.getColumn("CategoryDefinition", "*"));
            sq.addJoin(new Join("CategoryDefinition", "ParentCategory", new String[] { "CATEGORYID" }, new String[] { "CATEGORYID" }, 1));
            Criteria crit1 = new Criteria(Column.getColumn("CategoryDefinition", "CATEGORYNAME"), blockedCategories.stream().toArray(String[]::new), 9);
            Criteria crit2 = new Criteria(Column.getColumn("ParentCategory", "PARENTNAME"), blockedCategories.stream().toArray(String[]::new), 9);
            Criteria crit3 = new Criteria(Column.getColumn("ParentCategory", "PARENTNAME"), null, QueryConstants.EQUAL);
            sq.setCriteria(crit1.and(crit2.or(crit3)));
            DataObject dObj = DataAccess.get(sq);
            if(!dObj.isEmpty()) {
                Iterator itr = dObj.getRows("CategoryDefinition");
                while(itr.hasNext()) {
                    Row row = (Row) itr.next();
					// MAPDISPLAY is passed through NmsUtil.GetString, so the value is the resolved
					// display text.
					toRet.put(row.getString("CATEGORYNAME"), NmsUtil.GetString(row.getString("MAPDISPLAY")));
                }
            }
        } catch (Exception e) {
            OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.getScriptSupportedCategories() :: Error while fetching script supported categories ", e);
        }
        return toRet;
    }

	/* Device Create/Restore related methods */
	public void processScriptDevicePackageEntries(Long scriptId, Long parentDeviceTypeId, Object deviceTypeID, DataObject devTypeDO) throws DataAccessException {

		// Check if the script id is already present in the data object
		Row packageDORow = devTypeDO.getRow("ConfDevicePackage");
		Long existingScriptId = (packageDORow != null && packageDORow.get("SCRIPT_ID") != null) ? (Long) packageDORow.get("SCRIPT_ID") : null;
		
		if (existingScriptId != null && existingScriptId.equals(scriptId)) {
			OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.processScriptDevicePackageEntries() :: No changes in script ID for deviceTypeID: {0}", deviceTypeID);
		} else if (existingScriptId == null || existingScriptId == -1) {
			Row packageRow = new Row("ConfDevicePackage");
			packageRow.set("DEVICETYPEID", deviceTypeID);
			packageRow.set("AVAILABILITY_TYPE", 1);
			packageRow.set("SCRIPT_ID", scriptId);
			devTypeDO.addRow(packageRow);
		} else {
			packageDORow.set("SCRIPT_ID", scriptId);
			devTypeDO.updateRow(packageDORow);
		}

		// Check if the parent device package id is already present and different for the given ids
		if (parentDeviceTypeId != null) {
			Criteria deviceTypeCriteria = new Criteria(Column.getColumn("DevicePackageHierarchy", "CHILD_DEVICETYPEID"), deviceTypeID, QueryConstants.EQUAL);
			Row hierarchyDORow = devTypeDO.getRow("DevicePackageHierarchy", deviceTypeCriteria);
			// -1 stands for "no existing parent".
			Long existingParentId = (hierarchyDORow != null && hierarchyDORow.get("PARENT_DEVICETYPEID") != null) ? (Long) hierarchyDORow.get("PARENT_DEVICETYPEID") : -1;
	
			// A package keeps its first parent: an equal parent changes nothing, and a different
			// one is logged and ignored below.
			if (existingParentId.equals(parentDeviceTypeId)) {
				OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.processScriptDevicePackageEntries() :: No changes in parent device type ID for deviceTypeID: {0}", deviceTypeID);
			} else if (existingParentId != -1) {
				OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.processScriptDevicePackageEntries() :: Changing parent device type ID from {0} to {1} for deviceTypeID: {2} is not supported. Skipping parent update.", new Object[]{existingParentId, parentDeviceTypeId, deviceTypeID});
			} else {
				Row hierarchyRow = new Row("DevicePackageHierarchy");
				hierarchyRow.set("PARENT_DEVICETYPEID", parentDeviceTypeId);
				hierarchyRow.set("CHILD_DEVICETYPEID", deviceTypeID);
	
				// New children go after their cached siblings, so orders {1, 2, 4} give 5 and no
				// siblings give 1. The cache is read instead of the DataObject, so
				// updateDevicePackageCacheData must have run for earlier children, or two new
				// siblings can get the same order.
				int maxOrder = 1;
				Map<Long, Integer> childMap = scriptDTHierarchyCache.get(parentDeviceTypeId);
				if (childMap != null && !childMap.isEmpty()) {
					maxOrder = Collections.max(childMap.values()) + 1;
				}
				hierarchyRow.set("ORDER", maxOrder);
	
				devTypeDO.addRow(hierarchyRow);
			}
		}
	}
	
	/**
	 * Builds the display-name-to-column-type map from the category config plus the extra fields,
	 * then delegates. An exception from either step, a duplicate name included, is logged and no
	 * allocation happens.
	 */
	public void performCategoryColumnAllocation(long deviceTypeId, String category, JSONArray additionalFields) {
		try {
			Map<String, Integer> fieldConfigMap = getFieldConfigData(category, additionalFields);
			performCategoryColumnAllocation(deviceTypeId, category, fieldConfigMap);
		} catch (Exception e) {
			OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.performCategoryColumnAllocation() :: Error while performing column allocation for deviceTypeId: " + deviceTypeId + ", category: " + category, e);
		}
	}
	
	/**
	 * Resolves the data table in this order: the category's own table, then its parent category's
	 * table (which is then assigned to this category), then a newly assigned table.
	 * DDASchemaManager records column changes in tableSchemaDO, which is written in one update.
	 */
	public void performCategoryColumnAllocation(long deviceTypeId, String category, Map<String, Integer> fieldConfigMap) {
		try {
			DDASchemaManager schemaManager = DDASchemaManager.getInstance();
			String tableName;
			long tableId;
			if (schemaManager.getTableNameForCategory(category) != null) {
				OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.performCategoryColumnAllocation() :: Fetching details from category");
				tableName = schemaManager.getTableNameForCategory(category);
				tableId = schemaManager.getTableIDForCategory(category);
			} else if (schemaManager.getTableIDFromParentCategory(category) != null) {
				OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.performCategoryColumnAllocation() :: Fetching details from parent category");
				tableName = schemaManager.getTableNameFromParentCategory(category);
				tableId = schemaManager.getTableIDFromParentCategory(category);
				schemaManager.assignTableToCategory(category, tableId, tableName);
			} else {
				OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.performCategoryColumnAllocation() :: Creating new table for category");
				tableId = schemaManager.checkAndAssignTableToCategory(category);
				tableName = schemaManager.getTableNameForCategory(category);
			}
			WritableDataObject tableSchemaDO = new WritableDataObject();
			OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.performCategoryColumnAllocation() :: tableId: {0}, tableName: {1}, category: {2}, deviceTypeId: {3}", new Object[]{tableId, tableName, category, deviceTypeId});
			schemaManager.ensureCapacityAndAllocateColumns(tableId, tableName, fieldConfigMap, category, deviceTypeId, tableSchemaDO);
			OpenFWConstants.LOGOUT.log(Level.INFO, "Column allocation performed for deviceTypeId: {0}, category: {1}, fieldConfigMap: {2}", new Object[]{deviceTypeId, category, fieldConfigMap});
			OpenFWConstants.LOGOUT.log(Level.INFO, "Table schema changes: {0}", tableSchemaDO);
			DataAccess.update(tableSchemaDO);
			// The snapshot config cache entry for the package is dropped only when the schema
			// DataObject holds rows.
			if (!tableSchemaDO.isEmpty()) {
				SnapConfigCacheManager.getInstance().evictFromCache(getScriptDevicePackage(deviceTypeId));
			}
		} catch (Exception e) {
			OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.performCategoryColumnAllocation() :: Error while performing column allocation for deviceTypeId: " + deviceTypeId + ", category: " + category, e);
		}
	}

	/**
	 * Config fields marked as MO properties are skipped. Every other display name, whether from
	 * config or from the {name, type} JSON entries, must be unique, or an exception is thrown. For
	 * example, config field Serial plus [{"name":"Ports","type":t}] gives {Serial, Ports}, and a
	 * second Ports entry throws.
	 */
	public Map<String, Integer> getFieldConfigData(String category, JSONArray additionalFields) throws Exception {
		Map<String, Integer> fieldConfigMap = new HashMap<>();
		try {
			List<FieldConfig> fieldConfigs = getOpenFWConfig().fetchCategoryFields(category);
			if (fieldConfigs != null) {
				for (FieldConfig config : fieldConfigs) {
					if (!config.isMOProps()) {
						if (fieldConfigMap.containsKey(config.getDisplayName())) {
							throw new Exception("Duplicate field display name found in configuration for category: " + category + ", field name: " + config.getDisplayName());
						}
						fieldConfigMap.put(config.getDisplayName(), config.getColumnType());
					}
				}
			}
			if (additionalFields != null) {
				for (int i = 0; i < additionalFields.length(); i++) {
					JSONObject field = additionalFields.getJSONObject(i);
					String fieldName = field.getString("name");
					int columnType = field.getInt("type");
					if (fieldConfigMap.containsKey(fieldName)) {
						throw new Exception("Duplicate field display name found in additional fields for category: " + category + ", field name: " + fieldName);
					}
					fieldConfigMap.put(fieldName, columnType);
				}
			}
			return fieldConfigMap;
		} catch (Exception e) {
			OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.getFieldConfigData() :: Error while fetching field config data for category: " + category, e);
			throw e;
		}
	}

	/**
	 * Copies one package's rows from devTypeDO into the caches after they are saved. A hierarchy
	 * row matched by child ID updates the parent's child map, and the snapshot cache is then
	 * evicted for the parent and every ancestor above it. The name cache takes the DevicePackage
	 * row, and rows missing from devTypeDO leave their cache unchanged.
	 */
	public void updateDevicePackageCacheData(Long childDeviceTypeId, DataObject devTypeDO) throws DataAccessException {
		
		// Updating hierarchy cache
		Criteria childCrit = new Criteria(Column.getColumn("DevicePackageHierarchy", "CHILD_DEVICETYPEID"), childDeviceTypeId, QueryConstants.EQUAL);
		Row hierarchyRow = devTypeDO.getRow("DevicePackageHierarchy", childCrit);
		if (hierarchyRow != null) {
			long parentDeviceTypeId = (long) hierarchyRow.get("PARENT_DEVICETYPEID");
			int order = hierarchyRow.getInt("ORDER");
			scriptDTHierarchyCache.computeIfAbsent(parentDeviceTypeId, k -> new HashMap<>()).put(childDeviceTypeId, order);
			Long parentDevId = Long.valueOf(parentDeviceTypeId);
			// The do-while evicts the direct parent first, then each ancestor found through
			// getParentDevicePackageId, and stops at the top.
			do {
				SnapConfigCacheManager.getInstance().evictFromCache(getScriptDevicePackage(parentDevId));
			} while ((parentDevId = getParentDevicePackageId(parentDevId)) != null);
		}
		
		// Updating scriptDTIdNameCache
		Criteria deviceCrit = new Criteria(Column.getColumn("DevicePackage", "DEVICETYPEID"), childDeviceTypeId, QueryConstants.EQUAL);
		Row deviceRow = devTypeDO.getRow("DevicePackage", deviceCrit);
		if (deviceRow != null) {
			long deviceTypeId = (long) deviceRow.get("DEVICETYPEID");
			String deviceTypeName = deviceRow.getString("DEVICETYPE");
			scriptDTIdNameCache.put(deviceTypeId, deviceTypeName);
		}
	}

	public void reloadDevicePackageCacheData() {
		// Fresh maps are built before reloading, so packages removed from the database do not
		// remain. The whole snapshot cache is cleared afterwards.
		scriptDTHierarchyCache = new HashMap<>();
		scriptDTIdNameCache = new HashMap<>();
		loadScriptDTHierarchyCache();
		loadScriptDevicePackageIdNameCache();
		SnapConfigCacheManager.getInstance().clearCache();
	}
	
	public void updateConfCategoryCache(Long categoryId, String categoryName) {
		// An existing ID keeps its first name, and a later call with a different name is ignored.
		if (confCategoryCache.containsKey(categoryId)) {
			return;
		}
		confCategoryCache.put(categoryId, categoryName);
	}

	/* Active Device related methods */
	public boolean isOpenFWDevice(String deviceType, long moId) {
		return isOpenFWDevice(null, deviceType, moId);
	}

	/**
	 * Decides in this order: a script package name gives true; a conf-template device gives false;
	 * no category or a non-conf category gives false; a type known to DevicePackageHandler gives
	 * false; otherwise the result is true only if the category's DF table has a row for the MOID.
	 * The two-argument overload passes a null category, so it can answer true only for script
	 * packages.
	 */
	public boolean isOpenFWDevice(String category, String deviceType, long moId) {
		try {

			// Script device packages are OpenFW devices
			if (isScriptDevicePackage(deviceType)) {
				return true;
			}

			// Devices handled by conf templates are not OpenFW devices
			if (ConfTemplateProvider.getInstance().isConfDevice(deviceType)) {
				return false;
			}

			if (category == null || !isConfCategory(category)) {
				return false;
			}

			// A known device package that is not a script package is not an OpenFW device
			boolean isDeviceTypeExists = deviceType != null && DevicePackageHandler.getInstance().getDeviceTypeId(deviceType) != null;

            if (isDeviceTypeExists) {
                return false;
            }

            // Check if the category's DF table has an entry for this MO
            String dfTableName = CategoryHandler.getInstance().getDFTableName(category);
            Criteria moIdCrit = new Criteria(Column.getColumn(dfTableName, "MOID"), moId, QueryConstants.EQUAL);
            DataObject dfDO = DataAccess.get(dfTableName, moIdCrit);
            return !dfDO.isEmpty();
        } catch (Exception e) {
            OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.isOpenFWDevice() :: Error while checking if device type is OpenFW", e);
            return false;
        }
	}

	/**
	 * Reads the flag already stored on the cached device. Returns false when the MOID is not
	 * cached.
	 */
	public boolean isOpenFWDevice(long deviceMOID) {
		DeviceCache device = DeviceCacheHandler.getInstance().getDevice(Long.valueOf(deviceMOID));
		return device != null && device.isOpenFWDevice();
	}

	public boolean isOpenFWDevice(String deviceName) {
		DeviceCache device = DeviceCacheHandler.getInstance().getDevice(deviceName);
		return device != null && device.isOpenFWDevice();
	}

	/**
	 * Stops at the first OpenFW device, and an empty list gives false.
	 */
	public boolean isAnyOpenFWDevice(List<Long> deviceMOIDs) {
		DeviceCacheHandler deviceCacheHandler = DeviceCacheHandler.getInstance();
		for (Long deviceMOID : deviceMOIDs) {
			DeviceCache device = deviceCacheHandler.getDevice(deviceMOID);
			if (device != null && device.isOpenFWDevice()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Same as isAnyOpenFWDevice, but looks devices up by name in DeviceCache.
	 */
	public boolean isAnyOpenFWDeviceByName(List<String> deviceNames) {
		DeviceCacheHandler deviceCacheHandler = DeviceCacheHandler.getInstance();
		for (String deviceName : deviceNames) {
			DeviceCache device = deviceCacheHandler.getDevice(deviceName);
			if (device != null && device.isOpenFWDevice()) {
				return true;
			}
		}
		return false;
	}

	/* Mapping Interface MOIDs related methods */
	public List<Long> getChildMappingMOs(long deviceMOID, String childTemplateName) throws DataAccessException {
		// Chooses the logical-entity or device cache for type matching from the template name,
		// then delegates.
		boolean isLogicalEntity = ConfV2Util.getInstance().isLogicalEntityType(childTemplateName);
		return getChildMappingMOs(deviceMOID, childTemplateName, isLogicalEntity);
	}

	/**
	 * Goes one level only: returns the child IDs of the given packages from
	 * DevicePackageHierarchy, with no SCRIPT_ID filter. Packages without children contribute
	 * nothing.
	 */
	public List<Long> getChildDevicePackageList(List<Long> devicePackageIds) throws DataAccessException {

		List<Long> childDeviceTemplateIds = new ArrayList<Long>();
		SelectQuery query = new SelectQueryImpl(Table.getTable("ConfDevicePackage"));
		query.addSelectColumn(Column.getColumn("DevicePackage", "*"));
		query.addSelectColumn(Column.getColumn("DevicePackageHierarchy", "*"));
		query.addJoin(new Join("ConfDevicePackage", "DevicePackage", new String[] { "DEVICETYPEID" },
				new String[] { "DEVICETYPEID" }, Join.INNER_JOIN));
		query.addJoin(new Join("DevicePackage", "DevicePackageHierarchy", new String[] { "DEVICETYPEID" },
				new String[] { "PARENT_DEVICETYPEID" }, Join.INNER_JOIN));
		query.setCriteria(new Criteria(Column.getColumn("DevicePackage", "DEVICETYPEID"), devicePackageIds.toArray(),
				QueryConstants.IN));

		DataObject childPackageDO = DataAccess.get(query);

		if (childPackageDO != null && !childPackageDO.isEmpty()) {

			Iterator<Row> rows = childPackageDO.getRows("DevicePackageHierarchy");

			while (rows.hasNext()) {
				Row row = rows.next();
				Long childDeviceTemplateId = (Long) row.get("CHILD_DEVICETYPEID");
				childDeviceTemplateIds.add(childDeviceTemplateId);
			}
		}

		return childDeviceTemplateIds;
	}

	/**
	 * Walks ParentChildMapper depth-first with one query per MO, and a child's own matching
	 * descendants are added before the child itself. With P→C (type X) and C→G (type X), the
	 * result is [G, C]. The type comes from the LogicalEntity cache or DeviceCache depending on
	 * the flag, and an MO missing from that cache is not added but is still descended into.
	 */
	public List<Long> getChildMappingMOs(long deviceMOID, String childTemplateName, boolean isLogicalEntityType) throws DataAccessException {

		List<Long> childMapping = new ArrayList<Long>();
		SelectQuery query = new SelectQueryImpl(Table.getTable("ParentChildMapper"));
		query.addSelectColumn(Column.getColumn("ParentChildMapper", "*"));
		query.setCriteria(new Criteria(Column.getColumn("ParentChildMapper", "PARENT_ID"), deviceMOID, QueryConstants.EQUAL));
		DataObject dataObject  = DataAccess.get(query);

		if (dataObject  != null && !dataObject.isEmpty()) {

			Iterator<Row> childRows = dataObject.getRows("ParentChildMapper");			

			while (childRows.hasNext()) {

				Row row = childRows.next();
				Long childMOID = (Long) row.get("CHILD_ID");
				childMapping.addAll(getChildMappingMOs(childMOID, childTemplateName, isLogicalEntityType));

				if(isLogicalEntityType) {
					LogicalEntity childEntity = LogicalEntityCacheHandler.getInstance().getLogicalEntityByMOID(childMOID);
					if(childEntity != null && childEntity.getDeviceType().equals(childTemplateName)) {
						childMapping.add(childMOID);
					}
				}
				else {
					DeviceCache childDeviceCache = DeviceCacheHandler.getInstance().getDevice(childMOID);
					if(childDeviceCache != null && childDeviceCache.getDeviceType().equals(childTemplateName)) {
						childMapping.add(childMOID);
					}

				}
			}
		}

		return childMapping;
	}

	/**
	 * Returns direct children only. An error gives the list gathered so far.
	 */
	public List<Long> getDirectChildMappingMOs(Long deviceMOID) {

		List<Long> childMOIDs = new ArrayList<Long>();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("ParentChildMapper"));
			query.addSelectColumn(Column.getColumn("ParentChildMapper", "*"));
			query.setCriteria(new Criteria(Column.getColumn("ParentChildMapper", "PARENT_ID"), deviceMOID, QueryConstants.EQUAL));
			DataObject dataObject = DataAccess.get(query);

			if (dataObject == null || dataObject.isEmpty()) {
				return childMOIDs;
			}

			Iterator<Row> childRows = dataObject.getRows("ParentChildMapper");    

			while (childRows.hasNext()) {

				Row row = childRows.next();
				Long childMOID = (Long) row.get("CHILD_ID");
				childMOIDs.add(childMOID);
			}
		}
		catch(Exception e) {
			OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.getDirectChildMappingMOs() :: Error while fetching all child mapping MOs for device MOID: " + deviceMOID, e);
		}

		return childMOIDs;
	}

	/**
	 * The name is resolved to a device first and to a logical entity second. Each child is matched
	 * against childDeviceType in the same order, and the matching child's name is returned.
	 */
	public List<String> getDirectChildMappingMOs(String deviceName, String childDeviceType) {

		long startTime = System.currentTimeMillis();
		DeviceCacheHandler deviceCacheHandler = DeviceCacheHandler.getInstance();
		LogicalEntityCacheHandler logicalEntityCacheHandler = LogicalEntityCacheHandler.getInstance();
		Long deviceMOID = null;
		DeviceCache device = deviceCacheHandler.getDevice(deviceName);
		LogicalEntity logicalEntity = logicalEntityCacheHandler.getLogicalEntityByName(deviceName);
		if(device != null) {
			deviceMOID = device.getMoID();
		}
		else if(logicalEntity != null) {
			deviceMOID = logicalEntity.getMoID();
		}

		List<String> childDeviceNames = new ArrayList<String>();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("ParentChildMapper"));
			query.addSelectColumn(Column.getColumn("ParentChildMapper", "*"));
			query.setCriteria(new Criteria(Column.getColumn("ParentChildMapper", "PARENT_ID"), deviceMOID, QueryConstants.EQUAL));
			DataObject dataObject = DataAccess.get(query);

			if (dataObject == null || dataObject.isEmpty()) {
				return childDeviceNames;
			}

			Iterator<Row> childRows = dataObject.getRows("ParentChildMapper");    

			while (childRows.hasNext()) {

				Row row = childRows.next();
				Long childMOID = (Long) row.get("CHILD_ID");

				DeviceCache childDevice = deviceCacheHandler.getDevice(childMOID);
				LogicalEntity childLogicalEntity = logicalEntityCacheHandler.getLogicalEntityByMOID(childMOID);
				if(childDevice != null && childDevice.getDeviceType().equals(childDeviceType)) {
					childDeviceNames.add(childDevice.getName());
				}
				else if(childLogicalEntity != null && childLogicalEntity.getDeviceType().equals(childDeviceType)) {
					childDeviceNames.add(childLogicalEntity.getName());
				}
			}
		}
		catch(Exception e) {
			OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.getDirectChildMappingMOs() :: Error while fetching all child mapping MOs for device name: " + deviceName, e);
		}

		OpenFWConstants.LOGOUT.log(Level.FINE, "OpenFWUtil.getDirectChildMappingMOs() :: Time taken to get child MOs for DT :"+childDeviceType+" is "+(System.currentTimeMillis()-startTime) );
		return childDeviceNames;
	}

	/**
	 * Only names that are cached OpenFW devices are used as roots. Descendants are gathered level
	 * by level, and only those found in DeviceCache are named, so logical entities below them are
	 * left out.
	 */
	public List<String> getAllOpenFWChildMappingMOs(List<String> deviceNamesList) {

		DeviceCacheHandler deviceCacheHandler = DeviceCacheHandler.getInstance();
		List<Long> deviceMOIDs = new ArrayList<Long>();
		for(String deviceName : deviceNamesList) {

			DeviceCache device = deviceCacheHandler.getDevice(deviceName);
			if(device != null && device.isOpenFWDevice()) {
				deviceMOIDs.add(device.getMoID());
			}
		}

		if(deviceMOIDs.isEmpty()) {
			return Collections.emptyList();
		}

		List<String> childDeviceNames = new ArrayList<String>();
		try {
			List<Long> childMapping = getAllChildMappingMOIDs(deviceMOIDs);
			for(Long moId : childMapping) {

				DeviceCache device = deviceCacheHandler.getDevice(moId);
				if(device != null) {
					childDeviceNames.add(device.getName());
				}
			}
		}
		catch(Exception e) {
			OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.getAllOpenFWChildMappingMOs() :: Error while fetching all child mapping MOs for device names: " + deviceNamesList, e);
		}

		return childDeviceNames;
	}

	/**
	 * Wraps a single root for getAllChildMappingMOIDs. On error it returns an empty list.
	 */
	public List<Long> getAllChildMappingMOs(long deviceMOID) {

		List<Long> deviceMOIDs = new ArrayList<Long>();
		deviceMOIDs.add(deviceMOID);
		try {
			return getAllChildMappingMOIDs(deviceMOIDs);
		}
		catch(Exception e) {
			OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.getAllChildMappingMOs() :: Error while fetching all child mapping MOs for device MOID: " + deviceMOID, e);
		}

		return new ArrayList<Long>();
	}

	/**
	 * Breadth-first: one IN query per level, then a recursive call on that level's children. With
	 * P→{C1, C2} and C1→G, the result is [C1, C2, G]. The recursion ends when a level has no
	 * children.
	 */
	private List<Long> getAllChildMappingMOIDs(List<Long> deviceMOIDs) throws DataAccessException {

		List<Long> childMapping = new ArrayList<Long>();
		SelectQuery query = new SelectQueryImpl(Table.getTable("ParentChildMapper"));
		query.addSelectColumn(Column.getColumn("ParentChildMapper", "*"));
		query.setCriteria(new Criteria(Column.getColumn("ParentChildMapper", "PARENT_ID"), deviceMOIDs.toArray(), QueryConstants.IN));
		DataObject dataObject  = DataAccess.get(query);

		if (dataObject  != null && !dataObject.isEmpty()) {

			Iterator<Row> childRows = dataObject.getRows("ParentChildMapper");			

			while (childRows.hasNext()) {

				Row row = childRows.next();
				Long childMOID = (Long) row.get("CHILD_ID");
				childMapping.add(childMOID);
			}

			List<Long> childOfChild = getAllChildMappingMOIDs(childMapping);
			childMapping.addAll(childOfChild);
		}

		return childMapping;
	}

	/**
	 * Uses the direct parent, so an MO that maps to itself or has no parent gives an empty map.
	 * The device cache is preferred over the logical entity cache.
	 */
	public Map<String, String> getParentDeviceDetails(long childMOID) {

		Map<String, String> parentDetails = new HashMap<String, String>();
		try {
			Long parentMOID = getParentDeviceMOID(childMOID, false);
			if(parentMOID != null && !parentMOID.equals(childMOID)) {
				DeviceCache deviceCache = DeviceCacheHandler.getInstance().getDevice(parentMOID);
				LogicalEntity logicalCache = LogicalEntityCacheHandler.getInstance().getLogicalEntityByMOID(parentMOID);
				if(deviceCache != null) {
					parentDetails.put("parentDeviceName", deviceCache.getName());
					parentDetails.put("parentDeviceType", deviceCache.getDeviceType());
					parentDetails.put("parentDeviceDisplayName", deviceCache.getDisplayName());
				}
				else if(logicalCache != null) {
					parentDetails.put("parentDeviceName", logicalCache.getName());
					parentDetails.put("parentDeviceType", logicalCache.getDeviceType());
					parentDetails.put("parentDeviceDisplayName", logicalCache.getDisplayName());
				}
			}
		}
		catch(Exception e) {
			OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.getParentDeviceDetails() :: Error while fetching parent device details for child MOID: " + childMOID, e);
		}

		return parentDetails;
	}

	/**
	 * True when no parent row exists or the top MO found is the MO itself.
	 */
	public boolean isTopHierarchyParent(long childMOID) {

		Long parentMOID = getParentDeviceMOID(childMOID);
		return (parentMOID == null || parentMOID.equals(childMOID));
	}

	public Long getParentDeviceMOID(long childMOID) {

		return getParentDeviceMOID(childMOID, true);
	}

	public Long getDirectParentDeviceMOID(long childMOID) {

		return getParentDeviceMOID(childMOID, false);
	}

	/**
	 * Runs one query per level on CHILD_ID. If C's parent is B, B's parent is A and A has no row,
	 * the top lookup returns A and the direct lookup returns B. A row whose parent equals its
	 * child ends the climb. With no row at all for childMOID, the result is null.
	 */
	public Long getParentDeviceMOID(long childMOID, boolean isTopParent) {

		try {
			Long currentMOID = childMOID;
			Long parentMOID = null;
			// climbs the mapping until a device maps to itself or has no parent, unless only the direct parent is wanted
			while(true) {

				SelectQuery query = new SelectQueryImpl(Table.getTable("ParentChildMapper"));
				query.addSelectColumn(Column.getColumn("ParentChildMapper", "*"));
				query.setCriteria(new Criteria(Column.getColumn("ParentChildMapper", "CHILD_ID"), currentMOID, QueryConstants.EQUAL));
				DataObject dataObject = DataAccess.get(query);

				if (dataObject == null || dataObject.isEmpty()) {
					// Returns the last parent found, so a missing row above the first level yields
					// the highest ancestor reached.
					return parentMOID;
				}

				Row row = dataObject.getRow("ParentChildMapper");
				if (row == null) {
					return parentMOID;
				}

				parentMOID = row.getLong("PARENT_ID");
				if(!isTopParent || (parentMOID == null || parentMOID.equals(currentMOID))) {
					break;
				}
				else {
					currentMOID = parentMOID;
				}
			}

			return parentMOID;
		}
		catch(Exception e) {
			OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.getParentDeviceMOID() :: Error while fetching parent device MOID for child MOID: " + childMOID, e);
		}

		return null;
	}

	public DataObject getColumnDataBasedOnType(String deviceType, String category) throws DataAccessException{
		return getColumnDataBasedOnType(deviceType, category, null);
	}

	public DataObject getColumnDataBasedOnType(String deviceType, String category, List<Integer> columnTypes) throws DataAccessException {
		return getColumnDataBasedOnType(deviceType, category, columnTypes, null);
	}

	/**
	 * Picks the source table: ConfDevicePackage for script packages and non-logical conf-v2
	 * templates, ConfCategory for conf categories, and LogicalTypeDefinition for logical entity
	 * types. Anything else throws IllegalArgumentException. Each path joins through its column
	 * mapping to DTColumnDetails and DTTableDetails, and the optional type and display-name lists
	 * narrow the columns with IN.
	 */
	public DataObject getColumnDataBasedOnType(String deviceType, String category, List<Integer> columnTypes, List<String> fieldNames) throws DataAccessException {

		String primaryTableName = null;

		boolean isConfv2DT = ConfTemplateProvider.getInstance().isConfV2Template(deviceType);
		boolean isLogicalEntity = ConfV2Util.getInstance().isLogicalEntityType(deviceType);
		boolean isScriptDevicePackage = isScriptDevicePackage(deviceType);

		if(isScriptDevicePackage || (isConfv2DT && !isLogicalEntity)) {
			primaryTableName = "ConfDevicePackage";
		}
		else if(isConfCategory(category)) {
			primaryTableName = "ConfCategory";
		}
		else if(isLogicalEntity) {
			primaryTableName = "LogicalTypeDefinition";
		}
		else {
			throw new IllegalArgumentException("Invalid device type or category. Device Type: " + deviceType + ", Category: " + category);
		}

		SelectQuery query = new SelectQueryImpl(Table.getTable(primaryTableName));
		query.addSelectColumn(Column.getColumn(primaryTableName, "*"));

		if(isScriptDevicePackage || (isConfv2DT && !isLogicalEntity)) {

			query.addJoin(new Join(primaryTableName, "DevicePackage", new String[] { "DEVICETYPEID" }, new String[] { "DEVICETYPEID" }, Join.INNER_JOIN));
			query.addJoin(new Join(primaryTableName, "DevicePackageColumnMapping", new String[] { "CONF_PACKAGE_ID" }, new String[] { "CONF_PACKAGE_ID" }, Join.INNER_JOIN));
			query.addJoin(new Join("DevicePackageColumnMapping", "DTColumnDetails", new String[] { "COLUMN_ID" }, new String[] { "COLUMN_ID" }, Join.INNER_JOIN));
			query.addJoin(new Join("DTColumnDetails", "DTTableDetails", new String[] { "TABLE_ID" }, new String[] { "TABLE_ID" }, Join.INNER_JOIN));

			Criteria devicePackageCriteria = new Criteria(Column.getColumn("DevicePackage", "DEVICETYPE"), deviceType, QueryConstants.EQUAL);
			query.setCriteria(devicePackageCriteria);
		}
		else if(isLogicalEntity) {

			query.addJoin(new Join(primaryTableName, "LogicalTypeColumnMapping", new String[] { "LOGICAL_TYPE_ID" }, new String[] { "LOGICAL_TYPE_ID" }, Join.INNER_JOIN));
			query.addJoin(new Join("LogicalTypeColumnMapping", "DTColumnDetails", new String[] { "COLUMN_ID" }, new String[] { "COLUMN_ID" }, Join.INNER_JOIN));
			query.addJoin(new Join("DTColumnDetails", "DTTableDetails", new String[] { "TABLE_ID" }, new String[] { "TABLE_ID" }, Join.INNER_JOIN));

			query.setCriteria(new Criteria(Column.getColumn(primaryTableName, "LOGICAL_TYPE"), deviceType, QueryConstants.EQUAL));
		}
		else {

			query.addJoin(new Join(primaryTableName, "DTTableDetails", new String[] { "TABLE_ID" }, new String[] { "TABLE_ID" }, Join.INNER_JOIN));
			query.addJoin(new Join(primaryTableName, "CategoryColumnMapping", new String[] { "CONF_CATEGORY_ID" }, new String[] { "CONF_CATEGORY_ID" }, Join.INNER_JOIN));
			query.addJoin(new Join("CategoryColumnMapping", "DTColumnDetails", new String[] { "COLUMN_ID" }, new String[] { "COLUMN_ID" }, Join.INNER_JOIN));

			query.setCriteria(new Criteria(Column.getColumn(primaryTableName, "CATEGORYNAME"), category, QueryConstants.EQUAL));
		}

		query.addSelectColumn(Column.getColumn("DTTableDetails", "*"));
		query.addSelectColumn(Column.getColumn("DTColumnDetails", "*"));

		// getCriteria returns the path criteria set above, and the optional filters are ANDed onto
		// it.
		Criteria criteria = query.getCriteria();

		if (columnTypes != null && !columnTypes.isEmpty()) {
			criteria = criteria.and(new Criteria(Column.getColumn("DTColumnDetails", "COLUMN_TYPE"), columnTypes.toArray(new Integer[0]), QueryConstants.IN));
		}

		if (fieldNames != null && !fieldNames.isEmpty()) {
			criteria = criteria.and(new Criteria(Column.getColumn("DTColumnDetails", "DISPLAY_NAME"), fieldNames.toArray(new String[0]), QueryConstants.IN));
		}

		query.setCriteria(criteria);

		return DataAccess.get(query);
	}

	/**
	 * Returns the JSON text of the first row whose column is not null: for one MO when deviceMOID
	 * is given, or for any MO otherwise. Returns null when no row matches.
	 */
	public JSONObject getTabularJSONFromOpenFW(String dfTableName, String dfColumnName, Long deviceMOID) throws DataAccessException {

		SelectQuery query = new SelectQueryImpl(Table.getTable(dfTableName));
		query.addSelectColumn(Column.getColumn(dfTableName, "*"));

		Criteria criteria = new Criteria(Column.getColumn(dfTableName, dfColumnName), null, QueryConstants.NOT_EQUAL);
		if(deviceMOID != null) {
			criteria = criteria.and(new Criteria(Column.getColumn(dfTableName, "MOID"), deviceMOID, QueryConstants.EQUAL));
		}
		query.setCriteria(criteria);

		DataObject dataObject = DataAccess.get(query);
		if(dataObject != null && !dataObject.isEmpty()) {
			return new JSONObject(String.valueOf(dataObject.getFirstRow(dfTableName).get(dfColumnName)));
		}

		return null;
	}

	public JSONObject getAllScalarDataAsJSONForDevice(long deviceMOID) throws Exception {

		// The map is converted with APIUtil.mapToJSON and then parsed into a JSONObject.
		Map dataMap = getAllScalarDataForDevice(deviceMOID);
		return new JSONObject(APIUtil.getInstance().mapToJSON(dataMap));
	}

	public Map<String, String> getAllScalarDataForDevice(long deviceMOID) throws Exception {

		// The type list is handed on, but getDFDataForDevice filters only by field names.
		List<Integer> colTypes = Arrays.asList(OpenFWConstants.COLUMN_TYPE_SCALAR_NUMERIC, OpenFWConstants.COLUMN_TYPE_SCALAR_TEXT);
		return getDFDataForDevice(deviceMOID, colTypes);
	}

	public Map<String, JSONObject> getAllTabularDataForDevice(long deviceMOID) throws Exception {

		List<Integer> colTypes = Arrays.asList(3);
		// Each returned value is parsed as a JSON object, so a value that is not JSON object text
		// makes the JSONObject constructor throw.
		Map<String, String> dataMap = getDFDataForDevice(deviceMOID, colTypes);
		Map<String, JSONObject> tabularDataMap = new HashMap<String, JSONObject>();
		for(Map.Entry<String, String> entry : dataMap.entrySet()) {
			tabularDataMap.put(entry.getKey(), new JSONObject(entry.getValue()));
		}

		return tabularDataMap;
	}

	public String getScalarTextDataForDevice(long deviceMOID, String columnName) throws Exception {

		// Returns null when the field has no value for the device.
		Map<String, String> dataMap = getDFDataForDevice(deviceMOID, Integer.valueOf(OpenFWConstants.COLUMN_TYPE_SCALAR_TEXT), columnName);
		return dataMap.get(columnName);
	}

	public String getScalarNumericDataForDevice(long deviceMOID, String columnName) throws Exception {

		// Returns the value as text after trailing zeros have been stripped when it was read from
		// the table.
		Map<String, String> dataMap = getDFDataForDevice(deviceMOID, Integer.valueOf(OpenFWConstants.COLUMN_TYPE_SCALAR_NUMERIC), columnName);
		return dataMap.get(columnName);
	}

	public JSONObject getTabularDataForDevice(long deviceMOID, String columnName) throws Exception {

		// Parses the stored text of one field as a JSON object.
		Map<String, String> dataMap = getDFDataForDevice(deviceMOID, Integer.valueOf(OpenFWConstants.COLUMN_TYPE_TABULAR), columnName);
		return new JSONObject(dataMap.get(columnName));
	}

	private Map<String, String> getDFDataForDevice(long deviceMOID, Integer colType, String fieldName) {

		// Wraps the single type and field name in one-element lists.
		List<String> fieldNames = Arrays.asList(fieldName);
		List<Integer> colTypeList = Arrays.asList(colType);
		return getDFDataForDevice(deviceMOID, colTypeList, fieldNames);
	}

	private Map<String, String> getDFDataForDevice(long deviceMOID, List<Integer> colTypes) {
		return getDFDataForDevice(deviceMOID, colTypes, null);
	}	

	/**
	 * This is a common method to fetch all configured OpenFW fields data for a device,
	 * first from the device/logical entity cache and otherwise from the OpenFW table
	 * 
	 * @param deviceMOID
	 * @param colTypes - currently not used
	 * @param fieldNames - Requested field names to get the values
	 * @return Map<String, String> - fieldDisplayName, value
	 */
	private Map<String, String> getDFDataForDevice(long deviceMOID, List<Integer> colTypes, List<String> fieldNames) {
		// Both caches are consulted, and DeviceCache wins when it holds the MOID. An empty cached
		// map triggers a load from the table, and the result is stored back so the next call is
		// served from memory. Methods that write these fields reset the cached map to null.
		DeviceCache deviceCache = DeviceCacheHandler.getInstance().getDevice(deviceMOID);
		LogicalEntity logicalEntity = LogicalEntityCacheHandler.getInstance().getLogicalEntityByMOID(deviceMOID);
		Map<String, String> dfData = new HashMap<String, String>();
		if(deviceCache != null) {
			dfData = deviceCache.getConfAddnlFieldData();
			if(dfData != null && !dfData.isEmpty()){
				OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.getDFDataForDevice() :: Fetched DF data from Device cache for device MOID: " + deviceMOID);
			}else{
				dfData = getDFDataForDeviceFromTable(deviceMOID, deviceCache.getDeviceType(), deviceCache.getCategory());
				deviceCache.setConfAddnlFieldData(dfData);
				OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.getDFDataForDevice() :: Fetched DF data from Table & set in Device cache for device MOID: " + deviceMOID);
			}
		}else if(logicalEntity != null) {
			dfData = logicalEntity.getConfAddnlFieldData();
			if(dfData != null && !dfData.isEmpty()){
				OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.getDFDataForDevice() :: Fetched DF data from Logical Entity cache for device MOID: " + deviceMOID);
			}else{
				dfData = getDFDataForDeviceFromTable(deviceMOID, logicalEntity.getDeviceType(), null);
				logicalEntity.setConfAddnlFieldData(dfData);
				OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.getDFDataForDevice() :: Fetched DF data from Table & set in Logical Entity cache for device MOID: " + deviceMOID);
			}
		}else {
			OpenFWConstants.LOGOUT.log(Level.WARNING, "OpenFWUtil.getDFDataForDevice() :: Cache not found for device MOID: " + deviceMOID);
		}
		// The filter works on a copy, so the cached map keeps all its fields. For example, cached
		// {A=1, B=2} with fieldNames [B] returns {B=2}.
		if(fieldNames != null && !fieldNames.isEmpty()) {
			Map<String, String> filteredData = new HashMap<String, String>(dfData);
			filteredData.keySet().retainAll(fieldNames);
			return filteredData;
		}
		return dfData;
	}
	
		
	/**
	 * This fetches all configured OpenFW fields data for a device(DFs/Categories) from the OpenFW Table
	 * 
	 * @param deviceMOID
	 * @param deviceType
	 * @param category
	 * @return Map<String, String> - fieldDisplayName, value
	 */
	public Map<String, String> getDFDataForDeviceFromTable(long deviceMOID, String deviceType, String category) {
		// Only script packages and conf-v2 templates have a data table here. Other types give an
		// immutable empty map.
		if(isScriptDevicePackage(deviceType) || ConfTemplateProvider.getInstance().isConfV2Template(deviceType)){
			return getDFDataForDeviceFromTable(deviceMOID, deviceType, category, null, null);
		}
		return Collections.emptyMap();
	}
	
	
	/**
	 * This fetches configured OpenFW fields for a device
	 * based on the device type, category and columnType/fieldNames
	 * 
	 * @param deviceMOID
	 * @param deviceType
	 * @param category
	 * @param colTypes
	 * @param fieldNames
	 * @return Map<String, String> - fieldDisplayName, value
	 */
	private Map<String, String> getDFDataForDeviceFromTable(long deviceMOID, String deviceType, String category, List<Integer> colTypes, List<String> fieldNames) {
		// Works in two steps: first map each display name to its physical column and type, then
		// read one MOID's row. A failure in the first step returns an empty map, and one in the
		// second is logged and falls through to the empty map.
		if(deviceType != null ) {
			String dfTableName = null;
			Map<String, String> dfColumnNames = new HashMap<String, String>();
			Map<String, Integer> dfColumnTypes = new HashMap<String, Integer>();
			try{
				DataObject columnData = getColumnDataBasedOnType(deviceType, category, colTypes, fieldNames);
				Iterator<Row> columnRows = columnData.getRows("DTColumnDetails"); // No i18n
				while (columnRows.hasNext()) {
					Row columnRow = columnRows.next();
					String dfColumnName = columnRow.getString("COLUMN_NAME"); // No i18n
					String colDisplayName = columnRow.getString("DISPLAY_NAME"); // No i18n
					dfColumnNames.put(colDisplayName, dfColumnName);
					dfColumnTypes.put(colDisplayName, columnRow.getInt("COLUMN_TYPE")); // No i18n
					// The table name is taken from the first column row that has a DTTableDetails
					// row, and all selected columns are then read from that one table.
					if(dfTableName == null) {
						Row tableRow = columnData.getRow("DTTableDetails", columnRow); // No i18n
						if(tableRow != null) {
							dfTableName = tableRow.getString("TABLE_NAME"); // No i18n
						}
					}
				}
			} catch (Exception e) {
				OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.getDFDataForDeviceFromTable() :: Error while fetching column data for device type: " + deviceType + ", category: " + category, e);
				return Collections.emptyMap();
			}
			OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.getDFDataForDeviceFromTable() :: Fetching value from OpenFW. Table: " + dfTableName + ", Columns: " + dfColumnNames.values() + ", Device MOID: " + deviceMOID );
			try{ 
				Map<String, String> allDataForDevice = new HashMap<String, String>();
				List<Column> selColumns = new ArrayList<Column>();
				Iterator<String> iterator = dfColumnNames.values().iterator();
				while(iterator.hasNext()){
					String colName = iterator.next();
					selColumns.add(Column.getColumn(dfTableName, colName));
				}
				selColumns.add(Column.getColumn(dfTableName, "MOID")); // No i18n

				SelectQuery query = null;
				query = new SelectQueryImpl(Table.getTable(dfTableName));
				query.addSelectColumns(selColumns);
				query.setCriteria(new Criteria(Column.getColumn(dfTableName, "MOID"), deviceMOID, QueryConstants.EQUAL)); // No i18n

				DataObject dataObject = (DataObject) DataAccess.get(query);
				Iterator<Row> rows = dataObject.getRows(dfTableName);
				while (rows.hasNext()) {
					Row row = rows.next();
					Iterator<String> colNameIterator = dfColumnNames.keySet().iterator();
					while(colNameIterator.hasNext()){
						String colName = colNameIterator.next();
						Object value = row.get(dfColumnNames.get(colName));
						String valueStr = (value != null) ? String.valueOf(value) : null;
						// For example, a stored 12.500 becomes "12.5", 40.000 becomes "40", and 7,
						// which has no dot, is unchanged. Text values are returned as read, and
						// null stays null.
						if(dfColumnTypes.get(colName) == OpenFWConstants.COLUMN_TYPE_SCALAR_NUMERIC) { //  in case of numeric value, trailing zeros are stripped
							valueStr = (valueStr != null && valueStr.contains(".")) ? valueStr.replaceAll("\\.?0+$", "") : valueStr; // No I18N
							allDataForDevice.put(colName, valueStr);
						}else {
							allDataForDevice.put(colName, valueStr);
						}
					}
				}
				return allDataForDevice;

			} catch (Exception e) {
				OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.getDFDataForDeviceFromTable() :: Error while fetching value from OpenFW. Table: " + dfTableName, e);
			}
		
		}
		return Collections.emptyMap();
	}

	
	/**
	 * Updates a single OpenFW field of a device, resolved by the device name
	 * @param deviceName
	 * @param deviceType
	 * @param category
	 * @param fieldName
	 * @param value
	 * @return true if a row was updated
	 */
	public boolean updateDFFieldForDevice(String deviceName, String deviceType, String category, String fieldName, Object value){
		// Updates one field. It resolves the MOID from DeviceCache or else the logical entity
		// cache, finds the field's column and table by display name, and updates that MOID's row.
		// Returns false when the MOID, column or row is not found, or on error. A successful
		// update is forwarded with syncDeviceDataToCentral and the cached field data is reset so
		// the next read reloads it.
		try {
			DeviceCacheHandler deviceCacheHandler = DeviceCacheHandler.getInstance();
			LogicalEntityCacheHandler logicalEntityCacheHandler = LogicalEntityCacheHandler.getInstance();
			Long deviceMOID = null;
			DeviceCache deviceCache = (DeviceCache) deviceCacheHandler.getDevice(deviceName);
			LogicalEntity logicalEntity = logicalEntityCacheHandler.getLogicalEntityByName(deviceName);
			if(deviceCache != null) {
				deviceMOID = deviceCache.getMoID();
			}else if(logicalEntity != null) {
				deviceMOID = logicalEntity.getMoID();
			}
			if(deviceMOID == null) {
				OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.updateDFFieldForDevice() :: Unable to resolve MOID for device name: {0}", deviceName);
				return false;
			}
			String dfTableName 		= null;
			String dfColumnName 	= null;
			DataObject columnData 	= getColumnDataBasedOnType(deviceType, category, null, Collections.singletonList(fieldName));
			Iterator<Row> columnRows = columnData.getRows("DTColumnDetails");
			// Only the first matching column row is used.
			if (columnRows.hasNext()) {
				Row columnRow 	= columnRows.next();
				dfColumnName 	= columnRow.getString("COLUMN_NAME");
				Row tableRow 	= columnData.getRow("DTTableDetails", columnRow);
				if(tableRow != null) {
					dfTableName = tableRow.getString("TABLE_NAME");
				}
			}
			if(dfTableName != null && dfColumnName != null) {
				OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.updateDFFieldForDevice() :: Resolved Table: {0}, Column: {1} for device: {2} (MOID: {3})",new Object[] { dfTableName, dfColumnName, deviceName, deviceMOID });
				UpdateQuery uq = new UpdateQueryImpl(dfTableName);
				uq.setCriteria(new Criteria(Column.getColumn(dfTableName, "MOID"), (Object) deviceMOID, QueryConstants.EQUAL));
				uq.setUpdateColumn(dfColumnName, value);
				int rowsUpdated = DataAccess.update(uq);
				if(rowsUpdated == 0) {
					OpenFWConstants.LOGOUT.log(Level.WARNING,"OpenFWUtil.updateDFFieldForDevice() :: No row updated in table: {0} for device: {1} (MOID: {2}). Row may not exist.",new Object[] { dfTableName, deviceName, deviceMOID });
					return false;
				}
				OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.updateDFFieldForDevice() :: Updated {0} row(s) for device: {1} (MOID: {2})", new Object[] { rowsUpdated, deviceName, deviceMOID });
				syncDeviceDataToCentral("update", uq);
				if(deviceCache != null) {
					deviceCache.setConfAddnlFieldData(null);
				}
				if(logicalEntity != null) {
					logicalEntity.setConfAddnlFieldData(null);
				}
				return true;
			} else {
				OpenFWConstants.LOGERR.log(Level.SEVERE,"OpenFWUtil.updateDFFieldForDevice() :: Unable to resolve table/column for deviceType: {0}, category: {1}, fieldName: {2}", new Object[] { deviceType, category, fieldName });
				return false;
			}
		} catch (Exception e) {
			OpenFWConstants.LOGERR.log(Level.SEVERE,"OpenFWUtil.updateDFFieldForDevice() :: Error while updating field for device: " + deviceName + ", deviceType: " + deviceType + ", category: " + category + ", fieldName: " + fieldName, e);
		}
		return false;
	}
	
	/**
	 * This method is to get json from Properties
	 * @param propertiesList
	 * @return
	 */
	public JSONObject getJSONFromPropertiesForOpenFW(List<Properties> propertiesList) {
		// Turns rows of properties into {"columns": [...], "data": [[...], ...]}. The columns are
		// the union of all keys in first-seen order, and key order inside one Properties is not
		// fixed. For example, [{a=1, b=x}, {a=2.5}] gives columns [a, b] (or [b, a]) and rows [1,
		// "x"] and [2.5, ""].
		JSONObject jsonObject = new JSONObject();
		JSONArray columns = new JSONArray();
		JSONArray data = new JSONArray();

		if (propertiesList == null || propertiesList.isEmpty()) {
			jsonObject.put("columns", columns);  // No i18n
			jsonObject.put("data", data);  // No i18n
			return jsonObject;
		}

		// getting unique column names from all Properties 
		Set<String> columnNames = new LinkedHashSet<>();
		for (Properties properties : propertiesList) {
			for (String key : properties.stringPropertyNames()) {
				columnNames.add(key);
			}
		}

		// populating columns JSONArray
		for (String columnName : columnNames) {
			columns.put(columnName);
		}

		// populating data JSONArray
		for (Properties properties : propertiesList) {
			JSONArray rowArray = new JSONArray();
			for (String columnName : columnNames) {
				String cellValue = properties.getProperty(columnName);
				if (cellValue != null) {
					try {
						// A dot selects double parsing, otherwise long. Values that fail either
						// parse, such as "1.2.3" or "abc", stay strings, and missing cells become
						// "".
						if(cellValue.contains(".")) {
							rowArray.put(Double.parseDouble(cellValue));
						} else {
							rowArray.put(Long.parseLong(cellValue));
						}
					} catch (NumberFormatException e) {
						rowArray.put(cellValue);
					}
				} else {
					rowArray.put("");
				}
			}
			data.put(rowArray);
		}

		jsonObject.put("columns", columns);  // No i18n
		jsonObject.put("data", data);  // No i18n

		return jsonObject;
	}

	/**
	 * This method is to get List<Properties> from JSON
	 * @param jsonObject
	 * @return
	 */
	public List<Properties> getPropertiesFromJSONForOpenFW(JSONObject jsonObject) {
		// Reverses getJSONFromPropertiesForOpenFW: each data row becomes one Properties keyed by
		// column name. Entries that are not arrays are skipped, cells past the shorter of the
		// column list and the row are dropped, and numbers come back in string form, so 2.5
		// becomes "2.5". Null input or missing arrays give an empty list.
		List<Properties> propertiesList = new ArrayList<>();
		if (jsonObject == null) {
			return propertiesList;
		}
		JSONArray columns = jsonObject.optJSONArray("columns");  // No i18n
		JSONArray data = jsonObject.optJSONArray("data");  // No i18n
		if (columns == null || data == null) {
			return propertiesList;
		}
		for (int rowIndex = 0; rowIndex < data.length(); rowIndex++) {
			JSONArray row = data.optJSONArray(rowIndex);
			if (row == null) {
				continue;
			}
			Properties properties = new Properties();
			for (int colIndex = 0; colIndex < columns.length() && colIndex < row.length(); colIndex++) {
				String columnName = columns.optString(colIndex);
				Object cellValue = row.opt(colIndex);
				properties.setProperty(columnName, cellValue != null ? cellValue.toString() : "");
			}
			propertiesList.add(properties);
		}
		return propertiesList;
	}
	

	/** 
	* Get the category's additional field for the respective category
	* @param categoryName
	* @return Map with the category's default field properties ("defaultProps") and additional field properties ("dfProps")
	*/
	public Map getCategoryAdditionalProps(String categoryName) throws DataAccessException, ConfException {
		// Default fields come from the parent category's config when there is a parent, otherwise
		// from the category itself. Their names are also passed to DDASchemaManager along with the
		// category to build dfProps.
		Map categoryAdditionalProps           = new HashMap();
		List<Properties> categoryFields        = new ArrayList<Properties>();
		List<String> defaultFields                  = new ArrayList<String>();
		String parentCategory     			 = CategoryHandler.getInstance().getParentCategory(categoryName);
		for(FieldConfig categoryDefaultField : getOpenFWConfig().fetchCategoryFields(parentCategory != null ? parentCategory : categoryName)){
			Properties columnProps 			 = new Properties();
			defaultFields                    .add(categoryDefaultField.getDisplayName());
			columnProps                      .put("displayName", NmsUtil.GetString(categoryDefaultField.getDisplayName()));  // No i18n
			columnProps                      .put("isMandatory", categoryDefaultField.isMandatory()); // No i18n
			// Each known column type gets localized type and dataType labels. An unknown type
			// throws ConfException, and no result is returned.
			switch(categoryDefaultField.getColumnType()){
				case OpenFWConstants.COLUMN_TYPE_SCALAR_TEXT :
					columnProps                  .put("type", NmsUtil.GetString("webclient.openfw.script.field.scalar")); // No i18n
					columnProps                  .put("dataType", NmsUtil.GetString("webclient.openfw.script.field.text")); // No i18n
				break;
				case OpenFWConstants.COLUMN_TYPE_SCALAR_NUMERIC :
					columnProps                  .put("type", NmsUtil.GetString("webclient.openfw.script.field.scalar")); // No i18n
					columnProps                  .put("dataType", NmsUtil.GetString("webclient.openfw.script.field.numeric")); // No i18n
				break;
				case OpenFWConstants.COLUMN_TYPE_TABULAR :
					columnProps                  .put("type", NmsUtil.GetString("webclient.openfw.script.field.tabular"));                          // No i18n
					columnProps                  .put("dataType", "-");                                  // No i18n
				break;
				default:
				throw new ConfException("Unknown column type: "+categoryDefaultField.getColumnType());
			}
			categoryFields.add(columnProps);
		}
		categoryAdditionalProps.put("defaultProps", categoryFields); // No i18n
		List<Properties> dfProps =  DDASchemaManager.getInstance().getCategoryAdditionalProps(categoryName, defaultFields);
		categoryAdditionalProps.put("dfProps", dfProps); // No i18n
		return categoryAdditionalProps;
	}
	
	/** 
	* Get the default fields configured for the category (or its parent category)
	* @param categoryName
	* @return List of default field configurations
	*/
	public List<FieldConfig> getCategoryDefaultFieldsList(String categoryName){
		// Uses the parent category when there is one, because default fields are configured on
		// that category.
		String parentCategory     			 = CategoryHandler.getInstance().getParentCategory(categoryName);
		String category                      = parentCategory != null ? parentCategory : categoryName;
		return getOpenFWConfig().fetchCategoryFields(category);
	}
	

	/** 
	* Get the dynamic Datatable ID's additional field properties for the respective category
	* @param deviceTypeID
	* @param categoryName
	* @return List of additional field properties of the device type
	* @throws DataAccessException 
	*/
	public List<Properties> getCategoryAdditionalPropsListForDT(Long deviceTypeID, String categoryName) throws DataAccessException{
		// Collects the default field names from the parent category, or from the category itself,
		// and lets DDASchemaManager return the package's other field properties.
		List<String> defaultFields                  = new ArrayList<String>();
		String parentCategory     			 = CategoryHandler.getInstance().getParentCategory(categoryName);
		String category                      = parentCategory != null ? parentCategory : categoryName;
		for(FieldConfig categoryDefaultField : getOpenFWConfig().fetchCategoryFields(category)){
			defaultFields                    .add(categoryDefaultField.getDisplayName());
		}
		return DDASchemaManager.getInstance().getDTAdditionalProps(deviceTypeID, defaultFields);
	}
	
	/**
	 * This method will delete the additional field table entry
	 * @param moIds
	 * @param mosToBeSkipped - child MOIDs whose parent-child mapping entries should not be deleted
	 */
	public void deleteDFTableEntryForMOs(List<Long> moIds, List<Long> mosToBeSkipped) {
		// Works in three steps: delete each MO's row from its data table, grouped so that each
		// table gets one IN delete; delete the parent-child rows where these MOs are parents;
		// reset the cached field data. Devices use their category's DF table and logical entities
		// the table of their type, and MOs with neither are logged and skipped. Each delete is
		// forwarded with syncDeviceDataToCentral.
		try {
			OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.deleteDFTableEntryForMO() :: Starting deletion of DF table entry for MOIDs. Count : {0}", moIds.size());
			Map<String, List<Long>> tableToMoIdsMap = new HashMap<String, List<Long>>();
			CategoryHandler categoryHandler = CategoryHandler.getInstance();
			for(Long moId : moIds) {
				DeviceCache deviceCache = DeviceCacheHandler.getInstance().getDevice(moId);
				LogicalEntity logicalEntity = LogicalEntityCacheHandler.getInstance().getLogicalEntityByMOID(moId);
				String dfTableName = null;
				String deviceType = null;
				if(deviceCache != null) {
					String category = deviceCache.getCategory();
					deviceType = deviceCache.getDeviceType();
					dfTableName = categoryHandler.getDFTableName(category);
				} else if (logicalEntity != null) {
					deviceType = logicalEntity.getDeviceType();
					dfTableName = ConfV2Util.getInstance().getDTTableNameForLogicalEntity(logicalEntity.getDeviceType());
				}
				if(dfTableName != null) {
					tableToMoIdsMap.computeIfAbsent(dfTableName, k -> new ArrayList<Long>()).add(moId);
				} else {
					OpenFWConstants.LOGERR.log(Level.SEVERE,"OpenFWUtil.deleteDFTableEntryForMO() :: No table assigned for device type : {0}. Cannot delete DF table entry for MOID: {1}",new Object[] {deviceType, moId});
				}
			}
			for(String tableName : tableToMoIdsMap.keySet()) {
				List<Long> tableMoIds = tableToMoIdsMap.get(tableName);
				Criteria moIdCrit = new Criteria(Column.getColumn(tableName, "MOID"), tableMoIds.toArray(), QueryConstants.IN);
				DataAccess.delete(moIdCrit);
				syncDeviceDataToCentral("delete", moIdCrit);
			}
			// Remove the parent-child mappings of the given MOs, keeping those of the children to be skipped
			Criteria parentChildCrit = new Criteria(Column.getColumn("ParentChildMapper", "PARENT_ID"), moIds.toArray(), QueryConstants.IN); 
			if(mosToBeSkipped != null && !mosToBeSkipped.isEmpty()) {
				parentChildCrit = parentChildCrit.and(new Criteria(Column.getColumn("ParentChildMapper", "CHILD_ID"), mosToBeSkipped.toArray(), 9));
			}
			DataAccess.delete(parentChildCrit);
			syncDeviceDataToCentral("delete", parentChildCrit);
			// Clear the cached additional field data so that it is reloaded from the table
			for(Long moId : moIds) {
				DeviceCache deviceCache = DeviceCacheHandler.getInstance().getDevice(moId);
				if(deviceCache != null) {
					deviceCache.setConfAddnlFieldData(null);
				}
				LogicalEntity logicalEntity = LogicalEntityCacheHandler.getInstance().getLogicalEntityByMOID(moId);
				if(logicalEntity != null) {
					logicalEntity.setConfAddnlFieldData(null);
				}
			}
			OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.deleteDFTableEntryForMO() :: Successfully deleted DF table entry for MOIDs : {0}", moIds);
		} catch (Exception e) {
			OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.deleteDFTableEntryForMO() :: Error while deleting DF table entry for MOIDs : " + moIds, e);
		}
	}
	
	/**
	 * The recursive overload collects rows for the entity and all its children into one
	 * DataObject. That DataObject is added in a single DataAccess.add and then forwarded with
	 * syncDeviceDataToCentral.
	 */
	public void persistDiscoveredEntityData(DiscoveryEntity entity) {
		DataObject discoveredDO = new WritableDataObject();
		persistDiscoveredEntityData(entity, discoveredDO);
		try{
			DataAccess.add(discoveredDO);
			syncDeviceDataToCentral("add", discoveredDO);
			OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.persistDiscoveredEntityData() :: Successfully persisted discovered entity data to database.");
		}catch (Exception e) {
			OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.persistDiscoveredEntityData() :: Error while persisting discovered entity data to database. entity: " + entity, e);
		}
	}

    /**
     * Adds a data row only when the entity's device type is a script package and its category has
     * a DF table. Fields marked as MO properties in the category defaults are skipped, and names
     * with no allocated column are logged and dropped. Children are visited afterwards, and a
     * ParentChildMapper row is added when a parent MOID is set. An exception stops this entity and
     * its children, while the caller's loop continues with the next sibling.
     */
    private void persistDiscoveredEntityData(DiscoveryEntity entity, DataObject discoveredDO) {
        if (entity == null || discoveredDO == null) {
            OpenFWConstants.LOGERR.log(Level.SEVERE,
                    "OpenFWUtil.persistDiscoveredEntityData() :: Discovered entity data / discoveredDO is null. entity: {0}", entity);
            return;
        }

        try {
            Long moId = entity.getMoid();
            if (moId == null) {
                return;
            }

            DeviceCache deviceCache = DeviceCacheHandler.getInstance().getDevice(moId);
            String category = deviceCache.getCategory();
            String deviceType = deviceCache.getDeviceType();

            List<FieldConfig> defaultFields = getCategoryDefaultFieldsList(category);
            List<String> moPropsFieldNames = defaultFields.stream()
                    .filter(FieldConfig::isMOProps)
                    .map(FieldConfig::getDisplayName)
                    .collect(Collectors.toList());

            if (isScriptDevicePackage(deviceType)) {
                String dfTableName = CategoryHandler.getInstance().getDFTableName(category);
                CategoryHandler.getInstance().getDFTableID(category);

                if (dfTableName != null) {
                    // The package ID comes from the name cache, and the field-to-column map is
                    // kept per package.
                    long deviceTypeId = getScriptDevicePackageID(deviceType);
                    Map<String, String> fieldNameVsColumnMap = DDASchemaManager.getInstance()
                            .getFieldNameVsColumnMap(deviceTypeId);

                    Row dfTableRow = new Row(dfTableName);
                    dfTableRow.set("MOID", entity.getMoid());

                    for (ScalarData scalar : entity.getScalarData()) {
                        if (moPropsFieldNames.contains(scalar.getKey())) {
                            continue;
                        }
                        if (!fieldNameVsColumnMap.containsKey(scalar.getKey())) {
                            OpenFWConstants.LOGERR.log(Level.WARNING, "OpenFWUtil.persistDiscoveredEntityData() :: " +
                                    "Field name: {0} not found in column map for category: {1}. Ignoring field while persisting discovered entity data. entity: {2}, deviceType: {3}", new Object[]{scalar.getKey(), category, entity, deviceType});
                            continue;
                        }
                        String columnName = fieldNameVsColumnMap.get(scalar.getKey());
                        dfTableRow.set(columnName, scalar.getValue());
                    }

                    for (TabularData tabular : entity.getTabularData()) {
                        if (moPropsFieldNames.contains(tabular.getName())) {
                            continue;
                        }
                        if (!fieldNameVsColumnMap.containsKey(tabular.getName())) {
                            OpenFWConstants.LOGERR.log(Level.WARNING, "OpenFWUtil.persistDiscoveredEntityData() :: " +
                                    "Field name: {0} not found in column map for category: {1}. Ignoring field while persisting discovered entity data. entity: {2}, deviceType: {3}", new Object[]{tabular.getName(), category, entity, deviceType});
                            continue;
                        }
                        String columnName = fieldNameVsColumnMap.get(tabular.getName());
                        // Tabular data is stored as its JSON string in the mapped column.
                        String tabularJSON = tabular.toJsonString();
                        dfTableRow.set(columnName, tabularJSON);
                    }
                    discoveredDO.addRow(dfTableRow);
                } else {
                    OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.persistDiscoveredEntityData() :: No table assigned to " +
                            "category: {0}. Cannot persist discovered entity data. entity: {1}, deviceType: {2}", new Object[]{category, entity, deviceType});
                }
            }

            // If entity has child devices, process them recursively
            for (DiscoveryEntity childEntity : entity.getChildDevices()) {
                OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.persistDiscoveredEntityData() :: Persisting child entity: {0} of parent entity: {1}", new Object[]{childEntity.getMoid(), entity.getMoid()});
                persistDiscoveredEntityData(childEntity, discoveredDO);
            }
            // The link row is added after the children, so the DataObject holds each child's link
            // before its parent's.
            if (entity.getParentMoid() != null) {
                Row parentChildMORow = new Row("ParentChildMapper");
                parentChildMORow.set("PARENT_ID", entity.getParentMoid());
                parentChildMORow.set("CHILD_ID", entity.getMoid());
                discoveredDO.addRow(parentChildMORow);
            }

            OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.persistDiscoveredEntityData() :: Persisting discovered entity data. entity: {0}, deviceType: {1}", new Object[]{entity, deviceType});
        } catch (Exception e) {
            OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.persistDiscoveredEntityData() :: Error while persisting discovered entity data. entity: " + entity, e);
        }
    }


    public Properties getCredentialPropsForScriptExecution(String credentialName) {
        return this.getCredentialPropsForScriptExecution(credentialName, true);
    }

    /**
     * Returns null when no credential exists. A credentialDetails JSON string is spread into
     * top-level keys and then removed, and the keys in CRED_PROPS_TO_BE_REMOVED are dropped. For
     * example, {credentialName=c, credentialDetails={"UserName":"u"}} becomes {UserName=u}, or
     * {username=u} with lower-casing.
     */
    public Properties getCredentialPropsForScriptExecution(String credentialName, boolean isLowerCaseProps) {
        Properties credentialProps = CredentialPropsUtil.getInstance().getCredDetails(credentialName);
        if(credentialProps == null || credentialProps.isEmpty()){
            return null;
        } else {
            // cred props may be stored as a json string under the key credentialDetails
            if(credentialProps.containsKey("credentialDetails")){
                JSONObject credDetails = new JSONObject(credentialProps.getProperty("credentialDetails"));
                for (String key : credDetails.keySet()) {
                    credentialProps.put(key, credDetails.getString(key));
                }
                credentialProps.remove("credentialDetails");
            }
            credentialProps.keySet().removeAll(CRED_PROPS_TO_BE_REMOVED);
        }

        if (!isLowerCaseProps) {
            return credentialProps;
        } else {
            // Keys that differ only by case collapse into one, and which value survives depends on
            // iteration order.
            Properties lowerCaseProps = new Properties();
            for (Object keyObj : credentialProps.keySet()) {
                String key = keyObj.toString();
                String lowerKey = key.toLowerCase();
                lowerCaseProps.put(lowerKey, credentialProps.getProperty(key));
            }
            return lowerCaseProps;
        }
    }

    /**
     * The device name must be in DeviceCache. The credential name comes from OpenFWCCUtil's cache
     * keyed by the device's MOID, and the props are returned with lower-case keys.
     */
    public Properties getCredentialPropsForDevice(String deviceMOName) {

        DeviceCache deviceDetails = DeviceCacheHandler.getInstance().getDevice(deviceMOName);
        String credName = OpenFWCCUtil.getInstance().getCredentialNameFromCache(deviceDetails.getMoID());

        return getCredentialPropsForScriptExecution(credName);
    }

    /**
     * Applies the given device-template on the given device
     *
     * @param deviceMOName
     * @param deviceTemplateName
     */
    public void applyDeviceTemplate(String deviceMOName, String deviceTemplateName) {

        // Looks up the template's ID and XML content, then applies it to the device. Errors are
        // printed, not thrown.
        try {
            // Get the device-template xml to apply
            ApplyDeviceType adt = new ApplyDeviceType();
            long typeid = DevicePackageHandler.getInstance().getDeviceTemplateID(deviceTemplateName);
            Element elem = DevicePackageHandler.getInstance().getDevicePackageContent(typeid);
            OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.applyDeviceTemplate() :: Applying device template: {0} to device: {1} : {2}", new Object[]{deviceTemplateName, deviceMOName, elem});

            // Apply this template on the device
            adt.applyDeviceType(deviceMOName, elem);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The monitor name must be in GraphDetailsCache, because the graph ID is read from the cached
     * entry.
     */
    public boolean isScriptBasedCustomMonitor(String monitorName) {
        GraphDetailsCache graphDetails = GraphDetailsCacheHandler.getInstance().getGraphDetailsByName(monitorName);
        long graphId = graphDetails.getGraphId();
        return isScriptBasedCustomMonitorGraph(graphId);
    }

    public boolean isScriptBasedCustomMonitorGraph(long graphId) {
        return getScriptIdForGraph(graphId) != null;
    }

    /**
     * Same cache requirement as isScriptBasedCustomMonitor. Returns null for graphs that are not
     * script-based.
     */
    public Long getScriptIdForGraphName(String graphName) {
        GraphDetailsCache graphDetails = GraphDetailsCacheHandler.getInstance().getGraphDetailsByName(graphName);
        long graphId = graphDetails.getGraphId();
        return getScriptIdForGraph(graphId);
    }

    /**
     * Reads the graph's ScriptGraphMap row. Null means the graph is not script-based, or the
     * lookup failed.
     */
    public Long getScriptIdForGraph(long graphId) {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ScriptGraphMap"));
            query.addSelectColumn(Column.getColumn("ScriptGraphMap", "*"));
            query.setCriteria(new Criteria(Column.getColumn("ScriptGraphMap", "GRAPHID"), graphId, QueryConstants.EQUAL));

            DataObject dataObject = DataAccess.get(query);
            if (dataObject == null || dataObject.isEmpty()) {
                return null; // Not a script based custom monitor
            }

            Row row = dataObject.getRow("ScriptGraphMap");
            if (row == null) {
                return null; // Not a script based custom monitor
            }
            return (Long) row.get("SCRIPT_ID");
        } catch (Exception e) {
            OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.getScriptIdForGraph() :: Error while fetching script id for graph id: " + graphId, e);
        }
        return null;
    }

    /**
     * Returns the IDs of the graphs mapped to the script, or an empty list on error.
     */
    public List<Long> getGraphIdsMappedToScript(long scriptId) {
        List<Long> graphIds = new ArrayList<>();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ScriptGraphMap"));
            query.addSelectColumn(Column.getColumn("ScriptGraphMap", "*"));
            query.setCriteria(new Criteria(Column.getColumn("ScriptGraphMap", "SCRIPT_ID"), scriptId, QueryConstants.EQUAL));

            DataObject dataObject = DataAccess.get(query);
            if (dataObject != null && !dataObject.isEmpty()) {
                Iterator<Row> rows = dataObject.getRows("ScriptGraphMap");
                while (rows.hasNext()) {
                    Row row = rows.next();
                    Long graphId = (Long) row.get("GRAPHID");
                    graphIds.add(graphId);
                }
            }
        } catch (Exception e) {
            OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.getGraphIdsMappedToScript() :: Error while fetching graph ids for script id: " + scriptId, e);
        }
        return graphIds;
    }

    /**
     * Names come from GraphDetailsCache for each mapped graph ID.
     */
    public List<String> getGraphNamesMappedToScript(long scriptId) {
        List<String> graphNames = new ArrayList<>();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ScriptGraphMap"));
            query.addSelectColumn(Column.getColumn("ScriptGraphMap", "*"));
            query.setCriteria(new Criteria(Column.getColumn("ScriptGraphMap", "SCRIPT_ID"), scriptId, QueryConstants.EQUAL));

            DataObject dataObject = DataAccess.get(query);
            if (dataObject != null && !dataObject.isEmpty()) {
                Iterator<Row> rows = dataObject.getRows("ScriptGraphMap");
                while (rows.hasNext()) {
                    Row row = rows.next();
                    Long graphId = (Long) row.get("GRAPHID");
                    GraphDetailsCache gdCache = GraphDetailsCacheHandler.getInstance().getGraphDetailsById(graphId);
                    graphNames.add(gdCache.getGraphName());
                }
            }
        } catch (Exception e) {
            OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.getGraphIdsMappedToScript() :: Error while fetching graph ids for script id: " + scriptId, e);
        }
        return graphNames;
    }

    public boolean isScriptMappedToAnyMonitor(long scriptId) {
        List<Long> graphIds = getGraphIdsMappedToScript(scriptId);
        return !graphIds.isEmpty();
    }

    /**
     * A script counts as in use when a monitor graph uses it or when a device package uses it as
     * its discovery script.
     */
    public boolean isScriptInUse(long scriptId) {
        return isScriptMappedToAnyMonitor(scriptId) || isScriptMappedToDevicePackage(scriptId);
    }

    /**
     * Finds the hidden poll of this poll's script on the same agent, matching on policy name,
     * agent and the SCRIPT_POLL protocol. Returns null when none is found or the lookup fails.
     */
    public PolledData getHiddenPDForThisPD(PolledData pd) {
        long scriptId = getScriptIDForPoll(pd.getId());
        String hiddenPolicyName = "HIDDEN_MONITOR_SCRIPT_PD_" + scriptId;
        Properties matchProps = new Properties();
        matchProps.put("policyName", hiddenPolicyName);
        matchProps.put("agent", pd.getAgent());
        matchProps.put("protocol", "SCRIPT_POLL");
        PolledData hiddenPD = null;
        try {
            Vector<PolledData> pds = getPollAPI().getObjects("PolledData", matchProps);
            if (pds != null && !pds.isEmpty()) {
                hiddenPD = pds.firstElement();
            }
        } catch (Exception e) {
            OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.getHiddenPDForThisPD() :: Error while checking out hidden polled data for scriptId: " + scriptId + " on agent: " + pd.getAgent());
        }
        return hiddenPD;
    }

    /**
     * Returns the polled data of the other monitors mapped to the same script as the given hidden polled data.
     * Returns an empty list if the given polled data is not a hidden one.
     */
    public List<PolledData> getOtherDependentMonitorPDs(PolledData pd) {

        // Only hidden polls, recognised by their name prefix, have dependents.
        if (!pd.getPolicyName().startsWith("HIDDEN_MONITOR_SCRIPT_PD_")) {
            return Collections.emptyList();
        }

        // Get the graph names configured for this script
        long scriptId = getScriptIDForPoll(pd.getId());
        List<String> monitorNames = getGraphNamesMappedToScript(scriptId);

        List<PolledData> dependentPDs = new ArrayList<>();
        for (String monitorName : monitorNames) {
            // Do not include pd.getPolicyName()
            if (monitorName.equals(pd.getPolicyName())) {
                continue;
            }
            Properties matchProps = new Properties();
            matchProps.put("policyName", monitorName);
            matchProps.put("agent", pd.getAgent());
            matchProps.put("protocol", "SCRIPT_POLL");
            PolledData targetPD = null;
            try {
                Vector<PolledData> pds = getPollAPI().getObjects("PolledData", matchProps);
                if (pds != null && !pds.isEmpty()) {
                    targetPD = pds.firstElement();
                }
            } catch (Exception e) {
                OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.getOtherDependentMonitorPDs() :: Error while checking out polled data for graph: " + monitorName + " on agent: " + pd.getAgent());
            }
            if (targetPD != null) {
                dependentPDs.add(targetPD);
            }
        }
        return dependentPDs;
    }

    /**
     * Copies this poll's period to the script's other monitor polls and to its hidden poll on the
     * same agent. If script 7 maps graphs G1 and G2, a call with G1's poll updates G2 and
     * HIDDEN_MONITOR_SCRIPT_PD_7. Polls missing on the agent are skipped, and each checkout is
     * released in finally.
     */
    public void updateOtherDependentMonitorPDs(PolledData pd) {
        // Get the graph names configured for this script
        long scriptId = getScriptIDForPoll(pd.getId());
        List<String> otherGraphs = getGraphNamesMappedToScript(scriptId);
        otherGraphs.remove(pd.getPolicyName());
        otherGraphs.add("HIDDEN_MONITOR_SCRIPT_PD_" + scriptId);
        for (String policyName : otherGraphs) {
            String targetKey = policyName + "\t" + pd.getAgent() + "\t" + policyName;
            PolledData targetPD = null;
            try {
                targetPD = getPollAPI().checkOutIfAvailable(targetKey);
            } catch (Exception e) {
                OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.updateOtherDependentMonitorPDs() :: Error while checking out polled data for graph: " + policyName + " on agent: " + pd.getAgent());
            }

            try {
                if (targetPD == null) {
                    OpenFWConstants.LOGOUT.log(Level.FINE, "OpenFWUtil.updateOtherDependentMonitorPDs() :: Graph is not associated with agent. So skipping update of polled data for graph: {0}", policyName);
                    continue;
                }
                targetPD.setPeriod(pd.getPeriod()); // In sync with the given pd
                getPollAPI().modifyPoll(targetPD, true);

                if (policyName.startsWith("HIDDEN_MONITOR_SCRIPT_PD_")) {
                    // The hidden poll's caches are refreshed with the new period so that
                    // getMonIntervalFromHiddenPD stays in step.
                    hiddenPDCreatedForAgentCache.computeIfAbsent(targetPD.getAgent(), k -> new ArrayList<>()).add(scriptId);
                    hiddenPDIntervalCache.put(targetKey, pd.getPeriod());
                }
            } catch (Exception ex) {
                OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.updateOtherDependentMonitorPDs() :: Error while updating polled data: " + targetPD + " for graph: " + policyName, ex);
            } finally {
                unlockPD(targetPD);
            }
        }
    }

    /**
     * Returns the name of the top ancestor device. Returns null when there is none, when the MO is
     * its own top, or when the top is not a cached device.
     */
    public String getReportingServerForDevice(long deviceMOID) {
        // Get the parent device MOID for this device
        Long parentMOID = getParentDeviceMOID(deviceMOID);
        if (parentMOID == null || parentMOID == deviceMOID) {
            return null; // No parent device
        }
        DeviceCache device = DeviceCacheHandler.getInstance().getDevice(parentMOID != null ? parentMOID : deviceMOID);
        return device != null ? device.getName() : null;
    }

    /**
     * Walks up from the MO until it reaches an ancestor whose device or logical entity type equals
     * reportingServerType, then returns that ancestor's name.
     */
    public String getReportingServerForConfMO(long ciMOID, String reportingServerType) {
        if (reportingServerType == null) {
            return null;
        }

        // Recursively process until we find the parent device of the given device type
        Long parentMOID = getParentDeviceMOIDByType(ciMOID, reportingServerType);
        if (parentMOID == null || parentMOID == ciMOID) {
            return null; // No parent of the given device type
        }
        DeviceCache device = DeviceCacheHandler.getInstance().getDevice(parentMOID);
        if (device != null) {
            return device.getName();
        } else {
            LogicalEntity logicalEntity = LogicalEntityCacheHandler.getInstance().getLogicalEntityByMOID(parentMOID);
            if (logicalEntity != null) {
                return logicalEntity.getName();
            } else {
                return null;
            }
        }
    }

    /**
     * Climbs recursively through direct parents, checking DeviceCache before the logical entity
     * cache. Stops with null at the top or at a self-mapping.
     */
    private Long getParentDeviceMOIDByType(long ciMOID, String reportingServerType) {
        // Get the immediate parent device MOID for this device
        Long parentMOID = getParentDeviceMOID(ciMOID, false);
        if (parentMOID == null || parentMOID == ciMOID) {
            return null; // No parent device
        }
        // Check if the parent device is of the given device type
        DeviceCache parentDevice = DeviceCacheHandler.getInstance().getDevice(parentMOID);
        if (parentDevice != null && parentDevice.getDeviceType().equals(reportingServerType)) {
            return parentMOID;
        } else {
            LogicalEntity logicalEntity = LogicalEntityCacheHandler.getInstance().getLogicalEntityByMOID(parentMOID);
            if (logicalEntity != null && logicalEntity.getDeviceType().equals(reportingServerType)) {
                return parentMOID;
            } else {
                return getParentDeviceMOIDByType(parentMOID, reportingServerType);
            }
        }
    }

    /**
     * Returns the period of the script's hidden poll on this device: from hiddenPDIntervalCache
     * when present, otherwise by checking the poll out and caching its period. Returns null when
     * no hidden poll exists or on error.
     */
    public Integer getMonIntervalFromHiddenPD(String deviceMOName, String graphName, int pollInterval) {

        long scriptId = getScriptIdForGraphName(graphName);
        String hiddenPolicyName = "HIDDEN_MONITOR_SCRIPT_PD_" + scriptId;
        String targetKey = hiddenPolicyName + "\t" + deviceMOName + "\t" + hiddenPolicyName;

        if (hiddenPDIntervalCache.containsKey(targetKey)) {
            OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.getMonIntervalFromHiddenPD() :: Found interval for hidden polled data in cache.");
            return hiddenPDIntervalCache.get(targetKey);
        }

        PolledData hiddenPD = null;
        try {
            hiddenPD = getPollAPI().checkOutIfAvailable(targetKey);
            OpenFWConstants.LOGOUT.log(Level.FINE, "OpenFWUtil.getMonIntervalFromHiddenPD() :: Checked out hidden polled data for scriptId: {0} on agent: {1}.", new Object[]{scriptId, deviceMOName});

            if (hiddenPD == null) {
                return null;
            }
            hiddenPDCreatedForAgentCache.computeIfAbsent(hiddenPD.getAgent(), k -> new ArrayList<>()).add(scriptId);
            hiddenPDIntervalCache.put(targetKey, hiddenPD.getPeriod());
            return hiddenPD.getPeriod();
        } catch (Exception e) {
            OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.getMonIntervalFromHiddenPD() :: Error while checking out hidden polled data for scriptId: {0} on agent: {1} Exception: {2}", new Object[]{scriptId, deviceMOName, e.getMessage()});
        } finally {
            // The finally block releases the checkout whether or not caching succeeded.
            unlockPD(hiddenPD);
        }
        return null;
    }

	/*
	 * This method creates hidden polled data for a given scriptId on a given agent if it does not already exist.
	 * 
	 * This method checks for available polled data using the key
	 * Name + "\t" + Agent + "\t" + Name, where
	 * 
	 * 	Name  = "HIDDEN_MONITOR_SCRIPT_PD_" + scriptId
		Agent = @see pd.getAgent()
	 */
	public void createHiddenPolledDataIfRequired(PolledData pd, long scriptId) {
		
		// Works in this order: stop when there is no script; stop when the agent cache already
		// lists the script; otherwise ask PollAPI, then reuse an existing poll or create a new
		// one.
		if(scriptId == -1) {
			// scriptId is not there, so nothing to do
			return;
		}
		

		if(hiddenPDCreatedForAgentCache.containsKey(pd.getAgent()) && hiddenPDCreatedForAgentCache.get(pd.getAgent()).contains(scriptId)){
			//Hidden polled data is already created for this script on this agent. So no need to check/create again.
			OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.createHiddenPolledDataIfRequired() :: Hidden polled data already available. Found in cache.");
			return;
		}

		String hiddenPolicyName = "HIDDEN_MONITOR_SCRIPT_PD_" + scriptId;
		PolledData hiddenPD = null;
		String targetKey = hiddenPolicyName + "\t" + pd.getAgent() + "\t" + hiddenPolicyName;

		try {
			// A poll that is found is checked out, and it is unlocked below. An exception here is
			// treated like "not found" and leads to creation.
			hiddenPD = getPollAPI().checkOutIfAvailable(targetKey);
			OpenFWConstants.LOGOUT.log(Level.FINE, "OpenFWUtil.createHiddenPolledDataIfRequired() :: Hidden polled data already exists for scriptId: {0} on agent: {1}. So not creating again.", new Object[]{scriptId, pd.getAgent()});
		}
		catch(Exception e) {
			// Log error and proceed to create hidden polled data
			OpenFWConstants.LOGERR.log(Level.FINE, "OpenFWUtil.createHiddenPolledDataIfRequired() :: Error while checking out hidden polled data for scriptId: " + scriptId + " on agent: " + pd.getAgent(), e);
			OpenFWConstants.LOGOUT.log(Level.FINE, "OpenFWUtil.createHiddenPolledDataIfRequired() :: Hidden polled data does not exist for scriptId: {0} on agent: {1}. So creating new hidden polled data.", new Object[]{scriptId, pd.getAgent()});
		}

														// Check if hidden polled data was checked out from the poll API
		if(hiddenPD != null) {							// If it is available, then we have already checked out the PD, so unlock and update cache
			unlockPD(hiddenPD);
			hiddenPDCreatedForAgentCache.computeIfAbsent(pd.getAgent(), k -> new ArrayList<>()).add(scriptId);
			hiddenPDIntervalCache.put(targetKey, hiddenPD.getPeriod());
			return;
		}
		else {
			try {
				// The hidden poll copies agent, DNS name, period, owner, parent object and
				// reporting server from the triggering poll. Its name, policy name and OID all use
				// the hidden name, so the tab-separated key built above finds it later. It is
				// active and gets a fresh ID from PollMgr.
				hiddenPD = new PolledData();
				hiddenPD.setPolicyName(hiddenPolicyName);
				hiddenPD.setName(hiddenPolicyName);
				hiddenPD.setAgent(pd.getAgent());
				hiddenPD.setDnsName(pd.getDnsName());
				hiddenPD.setOid(hiddenPolicyName);
				hiddenPD.setPeriod(pd.getPeriod());
				hiddenPD.setProtocol("SCRIPT_POLL");
				hiddenPD.setGroupName("ScriptPollV1");
				hiddenPD.setActive(true);
				hiddenPD.setOwnerName(pd.getOwnerName());
				hiddenPD.setId(PollMgr.getNextPollId());
				hiddenPD.setParentObj(pd.getParentObj());
				hiddenPD.setReportingServer(pd.getReportingServer());

				getPollAPI().addPoll(hiddenPD);
				// The ScriptPollMap entry lets getScriptIDForPoll and deleteHiddenPDForAgent link
				// the hidden poll back to its script.
				addScriptPollEntry(hiddenPD.getId(), scriptId);
				hiddenPDCreatedForAgentCache.computeIfAbsent(pd.getAgent(), k -> new ArrayList<>()).add(scriptId);
				hiddenPDIntervalCache.put(targetKey, hiddenPD.getPeriod());
				OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.createHiddenPolledDataIfRequired() :: Created hidden polled data: {0} for scriptId: {1} on agent: {2}", new Object[]{hiddenPD, scriptId, pd.getAgent()});
			}
			catch (Exception ex) {
				OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.createHiddenPolledDataIfRequired() :: Error while creating hidden polled data for scriptId: " + scriptId + " on agent: " + pd.getAgent(), ex);
			}
			finally {
				unlockPD(hiddenPD);
			}
		}
	}
	
	/**
	 * Releases a poll checked out through PollAPI and accepts null. Unlock errors are only logged.
	 */
	private void unlockPD(PolledData pd) {
		if(pd == null) {
			return;
		}
		try {
			getPollAPI().unlock(pd);
		} catch (Exception e) {
			OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.unlockPD() :: Error while unlocking polled data: " + pd, e);
		}
	}

	// DDA Constants

	private int getDDAInitialColumns() {
		// Defaults to 50 when the key is not configured.
		return getOpenFWConfig().getInteger("dda.initial.columns", 50);
	}

	public int getDDAMaximumColumns() {
		// Defaults to 100 when the key is not configured.
		return getOpenFWConfig().getInteger("dda.maximum.columns", 100);
	}

	public int getDDAExpansionSteps(int stepCount) {
		// stepCount is a zero-based index into dda.expansion.steps (default 25, 15, 10), so 0
		// gives 25 and 2 gives 10. An index past the end of the list throws
		// IndexOutOfBoundsException, and a non-numeric entry throws NumberFormatException.
		return Integer.parseInt(getOpenFWConfig().getList("dda.expansion.steps", new ArrayList<>(Arrays.asList("25", "15", "10"))).get(stepCount));
	}

	public int getRediscoveryActionIfChildNotAvailable() {
		return getOpenFWConfig().getInteger("device.rediscovery.childNotAvailableAction");
	}
	
	public int getMinIntervalForScriptMonitorGraph() {
		return getOpenFWConfig().getInteger("devicetype.monitor.script.minPollInterval");
	}
	
	public int getMaxDeviceTemplateInHierarchy() {
		// Defaults to 10 when the key is not configured.
		return getOpenFWConfig().getInteger("devicetype.hierarchy.maximum.allowed", 10);
	}
	
	public boolean isAgentMigrationDisabledForOpenFWDevices() {
		// Defaults to true when the key is not configured.
		return getOpenFWConfig().getBoolean("agent.migration.disable.for.openfw.devices", true);
	}

	/**
	 * Looks up the credential's stored type and tests it against ALLOWED_CREDENTIAL_TYPES. Lookup
	 * errors give false.
	 */
	public boolean isAllowedCredentialTypeForOpenFW(String credentialName) {
		try {
			Properties credDetails = APIDBUtil.getInstance().getCredentialDetails(credentialName);
			String credType = credDetails.getProperty("type");
			return OpenFWConstants.ALLOWED_CREDENTIAL_TYPES.contains(credType);
		} catch (Exception e) {
			OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.isAllowedCredentialTypeForOpenFW() :: Error while fetching credential details for credential: " + credentialName, e);
		}
		return false;
	}

	/**
	 * Maps an allowed credential type to the key names used in a test response: Windows gives wmi,
	 * Linux gives cli, REST API gives rest, and both SNMP types give snmp with the error key
	 * snmperr, while the others use reason. Returns null for types outside the allowed set or
	 * without a case, and on error.
	 */
	public Map<String, String> getTestCredentialResponseKeys(String credName) {
		Map<String, String> responseKeyMap = new HashMap<>();
		try {
			Properties credDetails = APIDBUtil.getInstance().getCredentialDetails(credName);
			String credType = credDetails.getProperty("type");
			if(!OpenFWConstants.ALLOWED_CREDENTIAL_TYPES.contains(credType)) {
				return null;
			}
			switch (credType) {
				case "Windows":
					responseKeyMap.put("credtype", "wmi");
					responseKeyMap.put("error", "reason");
					break;
				case "Linux":
					responseKeyMap.put("credtype", "cli");
					responseKeyMap.put("error", "reason");
					break;
				case "REST API":
					responseKeyMap.put("credtype", "rest");
					responseKeyMap.put("error", "reason");
					break;
				case "SNMP v1/v2":
				case "SNMP v3":
					responseKeyMap.put("credtype", "snmp");
					responseKeyMap.put("error", "snmperr");
					break;
				default:
					return null;
			}
			return responseKeyMap;
		} catch (Exception e) {
			OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.getTestCredentialResponseKeys() :: Error while fetching credential type display name for credential: " + credName, e);
		}
		return null;
	}
	
	/**
	 * Only an enableScriptDiscovery row with the value true changes anything, by setting the
	 * cached flag that isOpenFWEnabled reads. A false value leaves the cached flag as it was.
	 */
	public void reloadConfSettings(DataObject dObj) {
		try {
			if(dObj == null || dObj.isEmpty()) {
				OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.reloadConfSettings() :: DataObject is null or empty. Skipping reload of OpenFW enabled status.");
				return;
			}
			OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.reloadConfSettings() :: Reloading OpenFW enabled status from DataObject.");
			Iterator<Row> rows = dObj.getRows("SystemSettings");
			while(rows.hasNext()) {
				Row row = rows.next();
				String propName = (String) row.get("PROPNAME");
				String propValue = (String) row.get("PROPVAL");
				if("enableScriptDiscovery".equals(propName) && "true".equalsIgnoreCase(propValue)) {
					OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.reloadConfSettings() :: Going to update ConfFWSettings status cache");
					OpManagerServerUtil.systemSettingsProps.put("enableScriptDiscovery", "true");
				}
			}
		} catch (Exception e) {
			OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.reloadConfSettings() :: Error while checking OpenFW enabled status in DataObject.", e);
		}
	}
	
	/**
	 * Returns the union of the device types listed under every lookup key.
	 */
	public Set<String> getAllowedDefaultChildDeviceTypes() {
		Map<String, Set<String>> defaultChildDeviceConfig = getOpenFWConfig().getDefaultChildDeviceConfig();
		Set<String> allowedDefaultChildDeviceTypes = new HashSet<>();
		for(Set<String> deviceTypes : defaultChildDeviceConfig.values()) {
			allowedDefaultChildDeviceTypes.addAll(deviceTypes);
		}
		return allowedDefaultChildDeviceTypes;
	}
	
	public Set<String> getDefaultChildDeviceLookupKeys() {
		Map<String, Set<String>> defaultChildDeviceConfig = getOpenFWConfig().getDefaultChildDeviceConfig();
		// Returns a copy, so callers can change the set without touching the config.
		return new HashSet<>(defaultChildDeviceConfig.keySet());
	}

	public Set<String> getDefaultChildDeviceTypesForLookupKey(String lookupKey) {
		Map<String, Set<String>> defaultChildDeviceConfig = getOpenFWConfig().getDefaultChildDeviceConfig();
		return defaultChildDeviceConfig.getOrDefault(lookupKey, Collections.emptySet());
	}

	/**
	 * Works like getChildMappingMOs but matches any type allowed for the lookup key and looks only
	 * at cached devices. Descendants come before the child. An error returns what was gathered so
	 * far.
	 */
	public List<Long> getDefaultChildDeviceList(long deviceMOID, String  lookupKey) {

		List<Long> childMapping = new ArrayList<>();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("ParentChildMapper"));
			query.addSelectColumn(Column.getColumn("ParentChildMapper", "*"));
			query.setCriteria(new Criteria(Column.getColumn("ParentChildMapper", "PARENT_ID"), deviceMOID, QueryConstants.EQUAL));

			DataObject dataObject = DataAccess.get(query);
			if (dataObject == null || dataObject.isEmpty()) {
				return childMapping;
			}

			Iterator<Row> childRows = dataObject.getRows("ParentChildMapper");
			while (childRows.hasNext()) {
				Row row = childRows.next();
				Long childMOID = (Long) row.get("CHILD_ID");
				childMapping.addAll(getDefaultChildDeviceList(childMOID, lookupKey));
				DeviceCache childDeviceCache = DeviceCacheHandler.getInstance().getDevice(childMOID);
				if (childDeviceCache != null && getDefaultChildDeviceTypesForLookupKey(lookupKey).contains(childDeviceCache.getDeviceType())) {
					childMapping.add(childMOID);
				}
			}

		} catch (Exception e) {
			OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.getDefaultChildDeviceList() :: Error while fetching defaultChild device count for device MOID: " + deviceMOID + " and lookup key: " + lookupKey, e);
		}
		return childMapping;
	}

	public boolean isAllowedDefaultChildDeviceType(String deviceType) {
		Map<String, Set<String>> defaultChildDeviceConfig = getOpenFWConfig().getDefaultChildDeviceConfig();
		for(Set<String> deviceTypes : defaultChildDeviceConfig.values()) {
			if(deviceTypes.contains(deviceType)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Runs only on probe editions. It blanks the command line, body, directory and checksum of
	 * every ScriptGraphDetails row in the DataObject and disables each script, in memory only.
	 */
	private void modifyScriptDObj(DataObject dObj) throws DataAccessException {
		if (!NmsUtil.isOPMProbe_OR_OPMPlusProbe && !NmsUtil.isMSPProbe) {

			OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.modifyScriptDObj() :: Not a probe edition. Skipping modification of ScriptGraphDetails in DataObject.");
			return;
		}
		OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.modifyScriptDObj() :: Modifying ScriptGraphDetails in DataObject to clear command line, script body, execution directory and disable scripts.");
		Iterator itr = dObj.getRows("ScriptGraphDetails");
		while (itr.hasNext()) {
			Row row = (Row) itr.next();
			row.set("COMMAND_LINE", "");
			row.set("SCRIPT_BODY", "");
			row.set("EXECUTION_DIRECTORY", "");
			row.set("CHECKSUM", "");
			row.set("IS_ENABLED", false);
			dObj.updateRow(row);
		}
	}
	
	/**
	 * True when no package in the set has a linked script that is disabled, and packages whose
	 * SCRIPT_ID is -1 are ignored. A query error gives false, and editions that skip the check
	 * give true.
	 */
	private boolean isDTScriptsEnabled(Set<Long> allID) {

		if (skipScriptEnabledCheckEditions()) {
			return true;
		}
		boolean isDTScriptsEnabled = false;
		try {
            SelectQuery sq = new SelectQueryImpl(new Table("ConfDevicePackage"));
			sq.addSelectColumn(new Column("ConfDevicePackage", "*"));
			sq.addSelectColumn(new Column("ScriptGraphDetails", "*"));
			sq.addJoin(new Join("ConfDevicePackage","ScriptGraphDetails",new String[]{"SCRIPT_ID"}, new String[]{"SCRIPT_ID"},Join.INNER_JOIN));

			Criteria crit1 =  new Criteria(Column.getColumn("ConfDevicePackage","DEVICETYPEID"), allID.toArray(),QueryConstants.IN);
			Criteria crit2 = new Criteria(Column.getColumn("ScriptGraphDetails","IS_ENABLED"),false,QueryConstants.EQUAL);
			Criteria crit3 = new Criteria(Column.getColumn("ConfDevicePackage","SCRIPT_ID"),-1,QueryConstants.NOT_EQUAL);
			sq.setCriteria(crit1.and(crit2).and(crit3));

			DataObject dObj = DataAccess.get(sq);
			if (dObj.isEmpty()) {
				isDTScriptsEnabled = true;
			}
		} catch (DataAccessException e) {
			OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.isDTScriptsEnabled() :: Error while checking if all scripts are enabled for device packages: " + allID, e);
			isDTScriptsEnabled = false;
		}
		OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.isDTScriptsEnabled() :: isDTScriptsEnabled :: {0} for device packages: {1}", new Object[]{isDTScriptsEnabled, allID});
		return isDTScriptsEnabled;
	}
	
	/**
	 * Same test as isDTScriptsEnabled, but for scripts linked to the packages' graphs through
	 * DevicePackageToGraph and ScriptGraphMap.
	 */
	private boolean isDTMonitorScriptsEnabled(Set<Long> allID) {

		if (skipScriptEnabledCheckEditions()) {
        	return true;
		}
        boolean isDTMonitorScriptsEnabled = false;
        try {

			SelectQuery sq = new SelectQueryImpl(new Table("DevicePackageToGraph"));

			sq.addSelectColumn(new Column("DevicePackageToGraph", "*"));
			sq.addSelectColumn(new Column("ScriptGraphMap", "*"));
			sq.addSelectColumn(new Column("ScriptGraphDetails", "*"));

			sq.addJoin(new Join("DevicePackageToGraph","ScriptGraphMap",new String[]{"GRAPHID"}, new String[]{"GRAPHID"},Join.INNER_JOIN));
			sq.addJoin(new Join("ScriptGraphMap","ScriptGraphDetails",new String[]{"SCRIPT_ID"}, new String[]{"SCRIPT_ID"},Join.INNER_JOIN));

			Criteria crit1 =  new Criteria(Column.getColumn("DevicePackageToGraph","DEVICETYPEID"), allID.toArray(),QueryConstants.IN);
			Criteria crit2 = new Criteria(Column.getColumn("ScriptGraphDetails","IS_ENABLED"),false,QueryConstants.EQUAL);
			sq.setCriteria(crit1.and(crit2));

			DataObject dObj = DataAccess.get(sq);
			if (dObj.isEmpty()) {
				isDTMonitorScriptsEnabled = true;
			}
		} catch (DataAccessException e) {
			OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.isDTMonitorScriptsEnabled() :: Error while checking if all scripts are enabled for device packages: " + allID, e);
			isDTMonitorScriptsEnabled = false;
		}
		OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.isDTMonitorScriptsEnabled() :: isDTMonitorScriptsEnabled :: {0} for device packages: {1}", new Object[]{isDTMonitorScriptsEnabled, allID});
		return isDTMonitorScriptsEnabled;
	}
	
	public int isAllDTScriptsEnabled(String deviceType) {
		return isAllDTScriptsEnabled(deviceType, false);
	}
	
	public int isAllDTScriptsEnabled(String deviceType, boolean currentDTOnly) {

		OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.isAllDTScriptsEnabled() :: Checking if all scripts are enabled for device type: {0}, currentDTOnly: {1}", new Object[]{deviceType,currentDTOnly});
		// An unknown type makes getScriptDevicePackageID return null, and longValue then throws
		// NullPointerException.
		return isAllDTScriptsEnabled(getScriptDevicePackageID(deviceType).longValue(),currentDTOnly);
	}
	
	public int isAllDTScriptsEnabled(long deviceTypeID) {
		return isAllDTScriptsEnabled(deviceTypeID, false);
	}
	
	// Returns 1 if all scripts are enabled, 2 if device package scripts are disabled, 3 if monitor scripts are disabled
	public int isAllDTScriptsEnabled(long deviceTypeID, boolean currentDTOnly) {

		if (skipScriptEnabledCheckEditions()) {
			return 1;
		}

		OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.isAllDTScriptsEnabled() :: Checking if all scripts are enabled for device type ID: {0}, currentDTOnly: {1}", new Object[]{deviceTypeID, currentDTOnly});
		// With currentDTOnly false, the set is the package plus all its descendants. Package
		// scripts are checked before monitor scripts, so a package-level failure returns 2 even
		// when monitor scripts are also disabled.
		Set<Long> allID = new HashSet<Long>();
		if (!currentDTOnly) {
			allID = getAllChildDevicePackageIds(deviceTypeID);
		}
		allID.add(deviceTypeID);
		OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.isAllDTScriptsEnabled() :: allID :: {0}", allID);
		boolean isDTScriptsEnabled = isDTScriptsEnabled(allID);
		OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.isAllDTScriptsEnabled() :: isDTScriptsEnabled :: {0}", isDTScriptsEnabled);
		if (!isDTScriptsEnabled) {
			OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.isAllDTScriptsEnabled() :: Scripts are not enabled for all device packages under device type: {0}", deviceTypeID);
			return 2;
		}
		boolean isDTMonitorScriptsEnabled = isDTMonitorScriptsEnabled(allID);
		OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.isAllDTScriptsEnabled() :: isDTMonitorScriptsEnabled :: {0}", isDTMonitorScriptsEnabled);
		if (!isDTMonitorScriptsEnabled) {
			OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.isAllDTScriptsEnabled() :: Scripts are not enabled for all monitors under device type: {0}", deviceTypeID);
			return 3;
		}
		OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.isAllDTScriptsEnabled() :: All scripts are enabled for device type: {0}", deviceTypeID);
		return 1;
	}
	
	/**
	 * The graph ID array goes straight into the IN criteria. True when none of those graphs has a
	 * disabled script.
	 */
	public boolean isMonitorScriptEnabled(long[] graphID) {

		if (skipScriptEnabledCheckEditions()) {
			return true;
		}

		boolean isMonitorScriptEnabled = false;
		try {
			
			SelectQuery sq = new SelectQueryImpl(new Table("ScriptGraphMap"));
			sq.addSelectColumn(new Column("ScriptGraphMap", "*"));
			sq.addSelectColumn(new Column("ScriptGraphDetails", "*"));

			sq.addJoin(new Join("ScriptGraphMap","ScriptGraphDetails",new String[]{"SCRIPT_ID"}, new String[]{"SCRIPT_ID"},Join.INNER_JOIN));
			
			Criteria crit1 =  new Criteria(Column.getColumn("ScriptGraphMap","GRAPHID"), graphID,QueryConstants.IN);
			Criteria crit2 = new Criteria(Column.getColumn("ScriptGraphDetails","IS_ENABLED"),false,QueryConstants.EQUAL);
			sq.setCriteria(crit1.and(crit2));
			
			DataObject dObj = DataAccess.get(sq);
			if (dObj.isEmpty()) {
				isMonitorScriptEnabled = true;
			}
		} catch (DataAccessException e) {
			OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.isMonitorScriptEnabled() :: Error while checking if all scripts are enabled for graph IDs: " + Arrays.toString(graphID), e);
			isMonitorScriptEnabled = false;
		}
		OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.isMonitorScriptEnabled() :: isMonitorScriptEnabled :: {0} for graphIDs: {1}", new Object[]{isMonitorScriptEnabled, Arrays.toString(graphID)});
		return isMonitorScriptEnabled;
	}
	

	public boolean skipScriptEnabledCheckEditions()
	{			
		// True on every edition except EE and MSP, so on those other editions the enabled checks
		// answer "enabled" without a query.
		return !(NmsUtil.isOPMEE_OR_OPMPlusEE || NmsUtil.isMSPEdition);
	}

	/**
	 * Counts distinct scripts behind the graphs: graphs 1, 2 and 3 mapped to scripts 7, 7 and 9
	 * give 2. Null or empty input gives 0 without a query.
	 */
	public int getDTMonitorScriptCount(final List<Long> graphIDs) throws DataAccessException
	{
		Set<Long> scriptIDs = new HashSet<>();
		if (graphIDs != null && !graphIDs.isEmpty())
		{
            final SelectQuery sq = new SelectQueryImpl(new Table("ScriptGraphMap"));
            sq.addSelectColumn(new Column("ScriptGraphMap", "*"));
            sq.setCriteria(new Criteria(Column.getColumn("ScriptGraphMap", "GRAPHID"), graphIDs.toArray(), QueryConstants.IN));
            DataObject dObj = DataAccess.get(sq);
            if (!dObj.isEmpty())
            {
                Iterator itr = dObj.getRows("ScriptGraphMap");
                while (itr.hasNext())
                {
                    Row row = (Row) itr.next();
                    scriptIDs.add(Long.parseLong(row.get("SCRIPT_ID").toString()));
                }
            }
		}
		OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.getDTMonitorScriptCount() :: graphIDs: {0} scriptIDs : {1} with scriptCount: {2}", new Object[]{graphIDs, scriptIDs, scriptIDs.size()});
		return scriptIDs.size();
	}

	public void syncConfDTForEE(long categoryID, long devicePackageID) throws DataAccessException
	{
		syncConfDTForEE(categoryID, devicePackageID, false);
	}

	public void syncLogicalEntityForEE(long logicalTypeId) throws DataAccessException
	{
		syncConfDTForEE(-1L, logicalTypeId, true);
	}

	/**
	 * Sends only on EE and MSP editions. A logical entity sends its type definition; otherwise the
	 * category and device package data are sent together in one update, with script rows blanked
	 * by modifyScriptDObj for script packages.
	 */
	public void syncConfDTForEE(long categoryID, long devicePackageID, boolean isLogicalEntity) throws DataAccessException
	{
		if (!(NmsUtil.isOPMEE_OR_OPMPlusEE || NmsUtil.isMSPEdition))
		{
			OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.syncConfDTForEE() :: Not an EE edition. Skipping data sync for categoryID: {0} and devicePackageID: {1}", new Object[]{categoryID, devicePackageID});
			return;
		}

		DataObject dObj = new WritableDataObject();

		if (isLogicalEntity)
		{
			OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.syncConfDTForEE() :: Building data for Logical entity : device type id : {0}", new Object[]{devicePackageID});
			dObj.append(buildConfLogicalEntityDO(devicePackageID));
		}
		else
		{
			OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.syncConfDTForEE() :: Building data for categoryID: {0} and devicePackageID: {1}", new Object[]{categoryID, devicePackageID});
			dObj.append(buildConfCategoryDO(categoryID));
			dObj.append(buildConfDevicePackageDO(devicePackageID, NmsUtil.isOPMProbe_OR_OPMPlusProbe || NmsUtil.isMSPProbe, isLogicalEntity));
			if (isScriptDevicePackage(devicePackageID))
			{
				modifyScriptDObj(dObj);
			}
		}

		OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.syncConfDTForEE() :: Sending data for DataTransferID.OPENFW_DEVICE_TEMPLATE_ADD_UPDATE with DataObject");
		ITOMEEDataTransfer.getInstance().sendData("update", dObj, 619, null);
	}

	/**
	 * Loads the category row, its data table, that table's columns and the category's column
	 * mapping for one CATEGORYID.
	 */
	private DataObject buildConfCategoryDO(long categoryID) throws DataAccessException
	{
        final SelectQuery sq = new SelectQueryImpl(new Table("ConfCategory"));
        sq.addSelectColumn(new Column("ConfCategory", "*"));
        sq.addSelectColumn(new Column("DTTableDetails", "*"));
        sq.addSelectColumn(new Column("DTColumnDetails", "*"));
        sq.addSelectColumn(new Column("CategoryColumnMapping", "*"));
        sq.addJoin(new Join("ConfCategory", "DTTableDetails", new String[]{"TABLE_ID"}, new String[]{"TABLE_ID"}, 1));
        sq.addJoin(new Join("DTTableDetails", "DTColumnDetails", new String[]{"TABLE_ID"}, new String[]{"TABLE_ID"}, 1));
        sq.addJoin(new Join("ConfCategory", "CategoryColumnMapping", new String[]{"CONF_CATEGORY_ID"}, new String[]{"CONF_CATEGORY_ID"}, 1));
        sq.setCriteria(new Criteria(new Column("ConfCategory", "CATEGORYID"), categoryID, QueryConstants.EQUAL));
		OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.buildConfCategoryDO() :: Starting to build DataObject for categoryID: {0} with SelectQuery: {1}", new Object[]{categoryID, sq});
		return DataAccess.get(sq);
	}

	/**
	 * Loads the logical type row, its column mapping, its data table and that table's columns for
	 * one LOGICAL_TYPE_ID.
	 */
	private DataObject buildConfLogicalEntityDO(long devicePackageID) throws DataAccessException
	{
        final SelectQuery sq = new SelectQueryImpl(new Table("LogicalTypeDefinition"));
        sq.addSelectColumn(new Column("LogicalTypeDefinition", "*"));
        sq.addSelectColumn(new Column("LogicalTypeColumnMapping", "*"));
        sq.addSelectColumn(new Column("DTTableDetails", "*"));
        sq.addSelectColumn(new Column("DTColumnDetails", "*"));
        sq.addJoin(new Join("LogicalTypeDefinition", "LogicalTypeColumnMapping", new String[]{"LOGICAL_TYPE_ID"}, new String[]{"LOGICAL_TYPE_ID"}, 1));
        sq.addJoin(new Join("LogicalTypeDefinition", "DTTableDetails", new String[]{"TABLE_ID"}, new String[]{"TABLE_ID"}, 1));
        sq.addJoin(new Join("DTTableDetails", "DTColumnDetails", new String[]{"TABLE_ID"}, new String[]{"TABLE_ID"}, 1));
        sq.setCriteria(new Criteria(new Column("LogicalTypeDefinition", "LOGICAL_TYPE_ID"), devicePackageID, QueryConstants.EQUAL));
		OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.buildConfLogicalEntityDO() :: Starting to build DataObject for logical entity ID: {0} with SelectQuery: {1}", new Object[]{devicePackageID, sq});
		return DataAccess.get(sq);
	}

	/**
	 * Script packages also carry their DevicePackage and hierarchy rows. ScriptGraphDetails rows
	 * are added only when the edition is not a probe.
	 */
	private DataObject buildConfDevicePackageDO(long devicePackageID, boolean isProbe, boolean isLogicalEntity) throws DataAccessException
	{
        final SelectQuery sq = new SelectQueryImpl(new Table("ConfDevicePackage"));
        sq.addSelectColumn(new Column("ConfDevicePackage", "*"));
        sq.addSelectColumn(new Column("DevicePackageColumnMapping", "*"));
        sq.addJoin(new Join("ConfDevicePackage", "DevicePackageColumnMapping", new String[]{"CONF_PACKAGE_ID"}, new String[]{"CONF_PACKAGE_ID"}, 1));
        sq.setCriteria(new Criteria(new Column("ConfDevicePackage", "DEVICETYPEID"), devicePackageID, QueryConstants.EQUAL));

		if (isScriptDevicePackage(devicePackageID))
		{
			sq.addSelectColumn(new Column("DevicePackage", "*"));
			sq.addSelectColumn(new Column("DevicePackageHierarchy", "*"));
	        sq.addJoin(new Join("ConfDevicePackage", "DevicePackage", new String[]{"DEVICETYPEID"}, new String[]{"DEVICETYPEID"}, 1));
	        sq.addJoin(new Join("ConfDevicePackage", "DevicePackageHierarchy", new String[]{"DEVICETYPEID"}, new String[]{"CHILD_DEVICETYPEID"}, 1));

	        // not required for probe
			if (!isProbe)
			{
				sq.addSelectColumn(new Column("ScriptGraphDetails", "*"));
				sq.addJoin(new Join("ConfDevicePackage", "ScriptGraphDetails", new String[]{"SCRIPT_ID"}, new String[]{"SCRIPT_ID"}, 1));
			}
		}
		OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.buildConfDevicePackageDO() :: Starting to build DataObject for devicePackageID: {0} with SelectQuery: {1}", new Object[]{devicePackageID, sq});
		return DataAccess.get(sq);
	}

	/**
	 * Takes the table ID from the incoming DataObject and loads this server's own DTTableDetails
	 * and DTColumnDetails rows for it. It round-trips them through JSON into DTTableDetails
	 * models, then creates or alters each physical table to match. Errors are only logged.
	 */
	private void updateDFTablesSchema(DataObject dObj)
	{
		try
		{
			 OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.updateDFTablesSchema() :: Starting to update DF Tables Schema from DataObject.");
			 if (dObj != null && !dObj.isEmpty())
			 {
				 Row row = dObj.getRow("DTTableDetails");
				 if (row != null)
				 {
					 long tableID = (Long) row.get("TABLE_ID");
					 OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.updateDFTablesSchema() :: Updating DF Tables Schema for TABLE_ID: {0}", tableID);
					 DataObject dtDObj = DDASchemaManager.getInstance().getTableDefinitionManager().getDTTableDetailsDO(tableID);
					 dtDObj.append(DDASchemaManager.getInstance().getTableDefinitionManager().getDTColumnDetailsDO(tableID, false));
					 String json = Do2JsonConverter.getJsonString(dtDObj);
					 OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.updateDFTablesSchema() :: Updating DF Tables Schema with JSON: {0}", json);
					 List<DTTableDetails> tableDetails = DDASchemaManager.getInstance().getTableDefinitionManager().parseSchema(json);
					 OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.updateDFTablesSchema() :: Parsed DTTableDetails: {0}", tableDetails);
						for (DTTableDetails tableDetail : tableDetails)
						{
							DDASchemaManager.getInstance().getTableDefinitionManager().createOrAlterTable(tableDetail.getTableName(), tableDetail.getColumns());
						}
				}
			}
		}
		catch (Exception e)
		{
			OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWUtil.updateDFTablesSchema() :: Error while updating DF Tables Schema from DataObject.", e);
		}
	}

	public void syncDeviceDataToCentral(String operation, Object obj)
	{
		// Only probe editions forward; on every other edition this does nothing.
		if (NmsUtil.isOPMProbe_OR_OPMPlusProbe || NmsUtil.isMSPProbe)
		{
			OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.syncDeviceDataToCentral() :: Syncing device data to central for operation: {0}", operation);
			ITOMEEDataTransfer.getInstance().sendData(operation, obj, 620, null, 1);
		}
	}

	/**
	 * Applies received configuration data locally. For each known table, the first incoming row
	 * supplies the key value, the matching local rows are loaded, and the difference between local
	 * and incoming data is written in one update. Afterwards the physical tables are created or
	 * altered, the package caches are reloaded and the category's DF table is registered.
	 */
	public void syncConfFWDetails(DataObject dObj, boolean fromProbe) throws DataAccessException
	{
		OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.syncConfFWDetails() :: Starting to sync ConfFWDetails from DataObject. fromProbe: {0}", fromProbe);
		if (dObj != null && !dObj.isEmpty())
		{
			Map<String, String> tableVsColumnMap = new HashMap<>();
			tableVsColumnMap.put("ConfCategory", "CATEGORYID");
			tableVsColumnMap.put("DTTableDetails", "TABLE_ID");
			tableVsColumnMap.put("DTColumnDetails", "TABLE_ID");
			tableVsColumnMap.put("CategoryColumnMapping", "CONF_CATEGORY_ID");

			tableVsColumnMap.put("LogicalTypeDefinition", "LOGICAL_TYPE_ID");
			tableVsColumnMap.put("LogicalTypeColumnMapping", "LOGICAL_TYPE_ID");
			
			tableVsColumnMap.put("DevicePackage", "DEVICETYPEID");
			tableVsColumnMap.put("ConfDevicePackage", "CONF_PACKAGE_ID");
			// ScriptGraphDetails is left out for data from probes, so the blanked script fields
			// that modifyScriptDObj writes on probe editions are not diffed into this database.
			if (!fromProbe)
			{
				tableVsColumnMap.put("ScriptGraphDetails", "SCRIPT_ID");
			}
			tableVsColumnMap.put("DevicePackageHierarchy", "CHILD_DEVICETYPEID");
			tableVsColumnMap.put("DevicePackageColumnMapping", "CONF_PACKAGE_ID");

			DataObject existingDO = new WritableDataObject();
			for(Map.Entry<String, String> entry : tableVsColumnMap.entrySet())
			{
				String tableName = entry.getKey();
				String columnName = entry.getValue();
				// Only the first row of each table chooses the key value, so local rows are
				// fetched for that one key per table.
				Row row = dObj.getRow(tableName);
				if (row != null)
				{
					Object criteria = row.get(columnName);
					existingDO.append(getExistingDO(tableName, columnName, criteria));
				}
			}
			DataObject diffDObj = existingDO.diff(dObj);
			OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.syncConfFWDetails() :: Going to update Diff DataObject");
			DataAccess.update(diffDObj);
			updateDFTablesSchema(dObj);

			OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.syncConfFWDetails() :: Going to reload Device Package Cache Data");
			// Reloading comes after the update, so the caches see the rows just written.
			reloadDevicePackageCacheData();
			ConfV2Util.getInstance().reloadConfDevicePackageCacheData();

			Row row = dObj.getRow("ConfCategory");
			if (row != null)
			{
				long categoryID = (long) row.get("CATEGORYID");
				long confCategoryID = (long) row.get("CONF_CATEGORY_ID");
				String categoryName = (String) row.get("CATEGORYNAME");

				long tableID = (long) row.get("TABLE_ID");
				Criteria criteria = new Criteria(new Column("DTTableDetails", "TABLE_ID"), tableID, QueryConstants.EQUAL);
				String tableName = dObj.getRow("DTTableDetails", criteria).getString("TABLE_NAME");
				
				// The DF table is registered with CategoryHandler, and the category name is added
				// to confCategoryCache unless its ID is already there.
				CategoryHandler.getInstance().setDFTable(categoryName, confCategoryID, tableID, tableName);
				OpenFWUtil.getInstance().updateConfCategoryCache(categoryID, categoryName);
			}
		}
	}

	private DataObject getExistingDO(String tableName, String columnName, Object criteria) throws DataAccessException
	{
        final SelectQuery sq = new SelectQueryImpl(new Table(tableName));
        sq.addSelectColumn(new Column(tableName, "*"));
        sq.setCriteria(new Criteria(new Column(tableName, columnName), criteria, QueryConstants.EQUAL));
		OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.getExistingDO() :: Fetching existing DataObject for table: {0}, column: {1}, criteria: {2}", new Object[]{tableName, columnName, criteria});
		return DataAccess.get(sq);
	}

	/**
	 * checkAndAssignTableToLogicalEntity picks or creates a table and writes its name into the
	 * builder. generateValues assigns LOGICAL_TYPE_ID before the insert, because the column
	 * allocation below needs it. All rows are written in one update, and then the logical entity
	 * name and ID caches are updated.
	 */
	public void performLogicalEntityColumnAllocation(long deviceTypeId, String logicalEntityName, Map<String, Integer> fieldConfigMap)
	{

		try
		{
			DDASchemaManager schemaManager = DDASchemaManager.getInstance();
			WritableDataObject wdObj = new WritableDataObject();
			// Check existing tables and assign or create new table
			StringBuilder tableNameBuilder = new StringBuilder();
			long tableId = schemaManager.checkAndAssignTableToLogicalEntity(tableNameBuilder);
			String tableName = tableNameBuilder.toString();
			// Update LogicalTypeDefinition table
			Row row = new Row("LogicalTypeDefinition");
			row.set("LOGICAL_TYPE", logicalEntityName);
			row.set("TABLE_ID", tableId);
			DataAccess.generateValues(row);
            wdObj.addRow(row);
			long logicalEntityId = (long) row.get("LOGICAL_TYPE_ID");

			// Check table capacity and expand if necessary
			schemaManager.ensureCapacityAndAllocateColumnsForLogicalEntity(tableId, tableName, fieldConfigMap, logicalEntityId, deviceTypeId, wdObj);
			OpenFWConstants.LOGOUT.log(Level.INFO, "Column allocation performed for deviceTypeId: {0}, logicalEntityName: {1}, fieldConfigMap: {2}",
					new Object[]{deviceTypeId, logicalEntityName, fieldConfigMap});
			OpenFWConstants.LOGOUT.log(Level.INFO, "Table schema changes: {0}", wdObj);
			DataAccess.update(wdObj);
			ConfV2Util.getInstance().addOrUpdateLogicalEntityCache(logicalEntityName, tableName);
			ConfV2Util.getInstance().addOrUpdateLogicalEntityIDCache(logicalEntityName, logicalEntityId);
		}
		catch (Exception e)
		{
			OpenFWConstants.LOGERR.log(Level.SEVERE, "Error while performing column allocation for deviceTypeId: " + deviceTypeId + ", category: " + logicalEntityName, e);
		}
	}

	public int getDDALogicalEntityInitialColumns()
	{
		return getOpenFWConfig().getInteger("dda.logical.entity.initial.columns", 10);
	}

	public int getDDALogicalEntityMaximumColumns()
	{
		return getOpenFWConfig().getInteger("dda.logical.entity.maximum.columns", 50);
	}

	public int getDDALogicalEntityExpansionSteps(int stepCount)
	{
		// Works like getDDAExpansionSteps with the defaults 15, 10 and 5, and an index past the
		// list throws IndexOutOfBoundsException.
		return Integer.parseInt(getOpenFWConfig().getList("dda.logical.entity.expansion.steps", new ArrayList<>(Arrays.asList("15", "10", "5"))).get(stepCount));
	}

	public Map<Integer, Integer> getDDAInitialColumnsMap()
	{
		return getDDAInitialColumnsMap(false);
	}
	
	public Map<Integer, Integer> getDDAInitialColumnsMap(boolean isForLogicalEntity)
	{
		// Splits the initial column count 40/40/20 across the three types, with the truncated
		// remainder going to tabular. For example, 50 gives text 20, numeric 20 and tabular 10,
		// and 7 gives 2, 2 and 3. The unmodifiable result is cached per entity type, and nothing
		// here clears that cache.
		XMLConfigConstants.EntityType cacheKey = isForLogicalEntity ? XMLConfigConstants.EntityType.LOGICAL_ENTITY : XMLConfigConstants.EntityType.CATEGORY;
		if (!ddaInitialColumnsCache.isEmpty() && ddaInitialColumnsCache.containsKey(cacheKey))
		{
			return ddaInitialColumnsCache.get(cacheKey);
		}


		int initialColumns = isForLogicalEntity ? getDDALogicalEntityInitialColumns() : getDDAInitialColumns();
		int scalarText = (int) (initialColumns * 0.4);
		int scalarNumeric = (int) (initialColumns * 0.4);
		int tabular = (initialColumns - scalarText - scalarNumeric);

		Map<Integer, Integer> columnsMap = new HashMap<>();
		columnsMap.put(OpenFWConstants.COLUMN_TYPE_SCALAR_TEXT, scalarText);
		columnsMap.put(OpenFWConstants.COLUMN_TYPE_SCALAR_NUMERIC, scalarNumeric);
		columnsMap.put(OpenFWConstants.COLUMN_TYPE_TABULAR, tabular);

		columnsMap = Collections.unmodifiableMap(columnsMap);

		ddaInitialColumnsCache.put(cacheKey, columnsMap);

		OpenFWConstants.LOGOUT.log(Level.INFO, "OpenFWUtil.getDDAInitialColumnsMap() :: DDA initial columns cache loaded successfully :: {0}", ddaInitialColumnsCache);
		return columnsMap;
	}

	public String[] splitLines(String response)
	{
		// Splits on LF or CRLF, and String.split drops trailing empty lines, so "a\r\nb\n" gives
		// [a, b].
		return response.split("\\r?\\n");
	}

	public String[] splitData(String data, String delimiter, boolean limitTwo)
	{
		// The delimiter is quoted so it matches literally, for example "|" or ".". With limitTwo,
		// only the first occurrence splits, so "k=v=w" gives [k, v=w].
		if (limitTwo)
		{
			return data.split(Pattern.quote(delimiter), 2);
		}
		else
		{
			return data.split(Pattern.quote(delimiter));
		}
	}

	/**
	 * Maps each child's cached value of one field to the child's name. Children without cached
	 * data are skipped, and nothing is loaded from tables. When two children share a value, the
	 * later child's name is kept.
	 */
	public Map<String, String> getConfFieldToMoMap(List<Long> childMoIds, String addnlFieldRef, boolean isLogicalEntityType)
	{
		Map<String, String> childFieldDataToMOName = new HashMap<>();
		for (Long childMoId : childMoIds)
		{
			if(isLogicalEntityType)
			{
				LogicalEntity childEntity = LogicalEntityCacheHandler.getInstance().getLogicalEntityByMOID(childMoId);
				if (childEntity != null && childEntity.getConfAddnlFieldData() != null)
				{
					String childFieldData = childEntity.getConfAddnlFieldData().get(addnlFieldRef);
					if (childFieldData != null)
					{
						childFieldDataToMOName.put(childFieldData, childEntity.getName());
					}
				}
			}
			else
			{
				DeviceCache childCache = DeviceCacheHandler.getInstance().getDevice(childMoId);
				if (childCache != null && childCache.getConfAddnlFieldData() != null)
				{
					String childFieldData = (String) childCache.getConfAddnlFieldData().get(addnlFieldRef);
					if (childFieldData != null)
					{
						childFieldDataToMOName.put(childFieldData, childCache.getName());
					}
				}
			}
		}
		return childFieldDataToMOName;
	}
}

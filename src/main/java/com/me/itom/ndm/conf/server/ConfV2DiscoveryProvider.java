/*
 * Stores a discovery response in the database and then turns the discovered entity tree into
 * managed objects (MOs) with per-entity field data. persistData first runs ConfV2DBPersistence and
 * the child callbacks. For a root provider it then either discovers the whole tree as new or, on
 * rediscovery, matches it by unique inventory fields against the MOs already under a parent MOID,
 * updates the matches, discovers the rest and unmanages or deletes what vanished. Afterwards it
 * writes DF-table and parent-child rows, refreshes the caches and applies device templates. The
 * shared confDeviceDO tree carries MOIDs and parent MOIDs from the discovery step into the later
 * steps, so MO creation must come first. doOnDemandApiRequest separately runs a REST API data
 * collector.
 */
package com.me.itom.ndm.conf.server;

import com.adventnet.me.opmanager.server.DeleteDevices;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.category.CategoryHandler;
import com.adventnet.me.opmanager.server.devicetype.DevicePackageHandler;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.itom.ndm.conf.ConfConstants;
import com.me.itom.ndm.conf.ConfDiscoveryHandler;
import com.me.itom.ndm.conf.ConfException;
import com.me.itom.ndm.conf.ConfV2Util;
import com.me.itom.ndm.conf.config.DeviceTemplateConfig;
import com.me.itom.ndm.conf.config.PdConfig;
import com.me.itom.ndm.conf.dda.DDASchemaManager;
import com.me.itom.ndm.conf.logicalentity.LogicalEntity;
import com.me.itom.ndm.conf.logicalentity.LogicalEntityCacheHandler;
import com.me.itom.ndm.conf.openfw.OpenFWUtil;
import com.me.itom.ndm.conf.openfw.config.FieldConfig;
import com.me.itom.ndm.conf.openfw.response.discovery.model.ScalarData;
import com.me.itom.ndm.conf.openfw.response.discovery.model.TabularData;
import com.me.itom.ndm.conf.xmlparser.ConfTemplateProvider;
import com.me.itom.ndm.conf.xmlparser.XMLConfigConstants;
import com.me.itom.ndm.eum.fw.AbstractDataCollector;
import com.me.itom.ndm.eum.fw.DCStatusCode;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.cache.DeviceCacheHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.stream.Collectors;

public class ConfV2DiscoveryProvider extends ConfDiscoveryProvider {

    /**
     * Template of the type this provider was built for; it supplies the retention policy, the
     * extra discovery properties and the data collector used by doOnDemandApiRequest.
     */
    private final DeviceTemplateConfig deviceTemplateConfig;
    /**
     * Root of the discovered entity tree; child providers made by getConfDiscoveryProviderForChild
     * get this same object, so the whole hierarchy ends up in one tree that the root provider
     * later walks.
     */
    private final ConfDeviceDO confDeviceDO;
    /**
     * When true, persistData returns after DB persistence and child callbacks; only the root
     * provider creates MOs, writes DF rows and applies templates.
     */
    private final boolean isChildDiscovery;

    /**
     * Root constructor: starts from a new ConfDeviceDO for the template's device type and marks
     * this provider as not a child.
     */
    public ConfV2DiscoveryProvider(final DeviceTemplateConfig deviceTemplateConfig) {
        super(deviceTemplateConfig);
        this.deviceTemplateConfig = deviceTemplateConfig;
        this.confDeviceDO = new ConfDeviceDO(deviceTemplateConfig.getDeviceType());
        this.isChildDiscovery = false;
        ConfConstants.LOGOUT.log(Level.INFO, "Initialized ConfV2DiscoveryProvider for device type: {0}",
                deviceTemplateConfig.getDeviceType());
    }

    /**
     * Child constructor: reuses the caller's ConfDeviceDO so the child's results land in the
     * parent's tree, and passes null as the base class's second argument.
     */
    public ConfV2DiscoveryProvider(final DeviceTemplateConfig deviceTemplateConfig,
            final ConfDeviceDO confDeviceDO, final boolean isChildDiscovery) {
        super(deviceTemplateConfig, null, isChildDiscovery);
        this.deviceTemplateConfig = deviceTemplateConfig;
        this.confDeviceDO = confDeviceDO;
        this.isChildDiscovery = isChildDiscovery;
        ConfConstants.LOGOUT.log(Level.INFO, "Initialized ConfV2DiscoveryProvider [ChildDiscovery={0}] for type: {1}",
                new Object[]{isChildDiscovery, deviceTemplateConfig.getDeviceType()});
    }

    /**
     * Rejects a rediscovery without parentMOID before super.doRediscovery does any collection
     * work, since the MO stage in persistData needs that MOID to find the existing hierarchy.
     */
    @Override
    public HashMap doRediscovery(final Hashtable config) throws ConfException {
        boolean isParentMOIDAvailable = false;
        if (config.containsKey("additionalProps")) {
            final Properties additionalProps = (Properties) config.get("additionalProps");
            if (additionalProps != null && additionalProps.containsKey("parentMOID")) {
                isParentMOIDAvailable = true;
            }
        }
        if (!isParentMOIDAvailable) {
            throw new ConfException(
                    "Missing data 'parentMOID' in additionalProps for rediscovery of device type: "
                    + deviceTemplateConfig.getDeviceType());
        }
        return super.doRediscovery(config);
    }

    /**
     * The child provider is built with the shared confDeviceDO and the child flag set, so its own
     * persistData stops after the DB step.
     */
    @Override
    public ConfDiscoveryProvider getConfDiscoveryProviderForChild(final DeviceTemplateConfig childDTConfig) throws ConfException {
        ConfConstants.LOGOUT.log(Level.INFO, "Creating child ConfDiscoveryProvider for: {0}",
                childDTConfig.getDeviceType());
        return ConfDiscoveryProviderFactory.create(childDTConfig, confDeviceDO, true);
    }

    /**
     * Returns the persistence result map; callers must pass a responseMap holding "xmlResponse",
     * because toString is called on it directly. On a failed DB status the map is returned without
     * an exception, while a failed child or MO stage throws ConfException.
     */
    @Override
    protected Map<String, Object> persistData(final HashMap responseMap, final Hashtable config, final boolean isRediscovery)
            throws ConfException {
        final long start = System.currentTimeMillis();
        ConfConstants.LOGOUT.log(Level.INFO, "Starting persistData for device type: {0}, Rediscovery: {1}",
                new Object[]{deviceTemplateConfig.getDeviceType(), isRediscovery});

        final Properties credentialDetails = (Properties) config.get("credentialDetails");
        final ConfV2DBPersistence confDBPersistence = new ConfV2DBPersistence(responseMap.get("xmlResponse").toString(),
                credentialDetails, deviceTemplateConfig, isRediscovery);
        // The returned map carries a "status" code; only DB_PERSIST_SUCCESS leads on to the child
        // callbacks and the MO stage.
        final Map<String, Object> dbResMap = confDBPersistence.persistData(confDeviceDO, isChildDiscovery);
        ConfConstants.LOGOUT.log(Level.INFO, "DB persistence completed in {0} ms. Status: {1}",
                new Object[]{System.currentTimeMillis() - start, dbResMap.get("status")});
        if (DCStatusCode.DB_PERSIST_SUCCESS.getCode().equals(dbResMap.get("status"))) {
            ConfConstants.LOGOUT.log(Level.INFO, "Starting child discovery flow for {0}", deviceTemplateConfig.getDeviceType());
            // doChildCallBack runs the child device types, each of which writes into the shared
            // confDeviceDO through its own child provider.
            final List<Map<String, Object>> childResults = doChildCallBack(deviceTemplateConfig, config, dbResMap, isRediscovery);

            // If any child discovery failed, we should not go ahead with parent post-processing
            if (childResults.stream().anyMatch(r -> !DCStatusCode.DB_PERSIST_SUCCESS.equals(r.get("status")))) {
                // Any child result whose status is not equal to DB_PERSIST_SUCCESS ends here with
                // an exception, so no MOs, DF rows or templates are produced for the parent.
                ConfConstants.LOGERR.log(Level.SEVERE, "Child discovery failed for one or more devices for type: {0}",
                        deviceTemplateConfig.getDeviceType());
                throw new ConfException("Child discovery failed for one or more child devices");
            }

            // Child providers skip everything below; the root provider handles MO creation for the
            // full tree in one pass.
            if(!isChildDiscovery) {
                try {
                    ConfConstants.LOGOUT.log(Level.INFO, "Starting MO processing (Network discovery) for root entity type: {0}", confDeviceDO.getDeviceType());
                    // A missing credentials entry becomes an empty array, which is still handed on
                    // to network discovery.
                    String[] credentials = config.get("credentials") != null ? (String[]) config.get("credentials") : new String[0];
                    // One TopoAPI instance is shared by discovery, rediscovery and template
                    // application in this call.
                    TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
                    // Rediscovery needs a non-null parentMOID stored as a Long; any other type
                    // fails the cast, and that failure is rethrown as a ConfException by the catch
                    // below.
                    if(isRediscovery) {
                        boolean isRediscoveryPerformed = false;
                        if (config.containsKey("additionalProps")) {
                            final Properties additionalProps = (Properties) config.get("additionalProps");
                            if (additionalProps != null && additionalProps.containsKey("parentMOID") && additionalProps.get("parentMOID") != null) {
                                long parentMOID = (Long) additionalProps.get("parentMOID");
                                performConfDeviceReDiscovery(confDeviceDO, credentials, topoAPI, parentMOID);
                                isRediscoveryPerformed = true;
                            }
                        }
                        if (!isRediscoveryPerformed) {
                            throw new ConfException(
                                    "Missing data 'parentMOID' in additionalProps for rediscovery of device type: "
                                    + deviceTemplateConfig.getDeviceType());
                        }
                    } else {
                        // First discovery treats every entity in the tree as new.
                        performConfDeviceDiscovery(confDeviceDO, credentials, topoAPI);
                    }

                    ConfConstants.LOGOUT.log(Level.INFO, "Persisting discovered entity data for : {0} and it's child types",
                            confDeviceDO.getEntityName());
                    // One DataObject gathers the DF rows and ParentChildMapper rows for the whole
                    // tree, so a single add or update call writes all of them.
                    final DataObject dataObject = new WritableDataObject();
                    Map<Long, Map<String, String>> dfDataCacheForMOs = persistDiscoveredEntityData(confDeviceDO, dataObject);
                    ConfConstants.LOGOUT.log(Level.FINE, "DataObject populated. DO : {0}", dataObject);
                    if (!dataObject.isEmpty()) {
                        if (isRediscovery) {
                            // On update the clone, taken before DataAccess.update, is what is
                            // synced; on add the same object given to DataAccess.add is synced.
                            final DataObject clonedDO = (DataObject) dataObject.clone();
                            DataAccess.update(dataObject);
                            OpenFWUtil.getInstance().syncDeviceDataToCentral("update", clonedDO);
                            ConfConstants.LOGOUT.log(Level.INFO, "Data updated successfully for {0}", deviceTemplateConfig.getDeviceType());
                        } else {
                            DataAccess.add(dataObject);
                            OpenFWUtil.getInstance().syncDeviceDataToCentral("add", dataObject);
                            ConfConstants.LOGOUT.log(Level.INFO, "Data added successfully for {0}", deviceTemplateConfig.getDeviceType());
                        }
                    }
                    // Update the DF data in the respective device or logical entity cache
                    updateDFDataInCache(dfDataCacheForMOs);
                    // Runs after the caches hold the new DF data and after discovery has set MOIDs
                    // and the newly-discovered flags that applyDeviceTemplate checks.
                    ConfConstants.LOGOUT.log(Level.INFO, "Applying the device template for device type {0}", deviceTemplateConfig.getDeviceType());
                    applyDeviceTemplate(confDeviceDO, topoAPI);
                    // The root MOID and its MO name go back to the caller in dbResMap under
                    // "moProps".
                    final Properties moProps = new Properties();
                    moProps.put("parentMoId", confDeviceDO.getMoid());
                    moProps.put("parentMoName", MODBUtil.getInstance().getMONameForId(confDeviceDO.getMoid()));
                    dbResMap.put("moProps", moProps);
                } catch (Exception e) {
                    ConfConstants.LOGERR.log(Level.SEVERE,
                            "Error while persisting data for device type: " + deviceTemplateConfig.getDeviceType(), e);
                    throw new ConfException("Error while persisting data ", e);
                }
            }
        } else {
            // A failed DB persistence only logs; the map with its failure status is still
            // returned.
            ConfConstants.LOGERR.log(Level.SEVERE, "DB persistence failed for {0}, Status: {1}",
                    new Object[]{deviceTemplateConfig.getDeviceType(), dbResMap.get("status")});
        }
        return dbResMap;
    }

    /**
     * The root DO is passed as a one-element list with the rediscovery flag false, the same entry
     * point rediscovery uses for its unmatched entities.
     */
    private void performConfDeviceDiscovery(final ConfDeviceDO confDeviceDO, String[] credentials, final TopoAPI topoAPI) throws ConfException {
        performConfNewDevicesDiscovery(Arrays.asList(confDeviceDO), credentials, topoAPI, false);
    }

    /**
     * Walks the tree depth-first, adding one DF-table row per entity keyed by its MOID, then its
     * children's rows, then its own ParentChildMapper row. It returns MOID to field-value maps for
     * the caches. Only scalar and tabular keys present in the field-to-column map are kept. For
     * example, with a map {"serial"->"COL1"} a scalar serial="S1" sets COL1="S1" and caches
     * serial->"S1", while a scalar absent from the map is dropped from both.
     */
    private Map<Long, Map<String, String>> persistDiscoveredEntityData(final ConfDeviceDO confDeviceDO, final DataObject discoveredDO) throws Exception {
        Map<Long, Map<String, String>> dfDataCacheForMOs = new HashMap<>();
        final String dfTableName;
        Map<String, String> fieldNameVsColumnMap = new HashMap<>();
        // Logical entities take their DF table and columns from the logical entity ID; categories
        // take them from the device template ID of their device type.
        if (confDeviceDO.getEntityType() == XMLConfigConstants.EntityType.LOGICAL_ENTITY) {
            dfTableName = ConfV2Util.getInstance().getDTTableNameForLogicalEntity(confDeviceDO.getEntityName());
            long logicalEntityID = ConfV2Util.getInstance().getIDForLogicalEntity(confDeviceDO.getEntityName());
            fieldNameVsColumnMap = DDASchemaManager.getInstance().getFieldNameVsColumnMapForLogicalEntity(logicalEntityID);
        } else if (confDeviceDO.getEntityType() == XMLConfigConstants.EntityType.CATEGORY) {
            dfTableName = CategoryHandler.getInstance().getDFTableName(confDeviceDO.getEntityName());
            fieldNameVsColumnMap = DDASchemaManager.getInstance().getFieldNameVsColumnMap(DevicePackageHandler.getInstance().getDeviceTemplateID(confDeviceDO.getDeviceType()));
        } else {
            // Any other entity type throws, which aborts the whole MO stage for the tree.
            throw new ConfException("Unsupported entity type for persisting data: " + confDeviceDO.getEntityType());
        }
        Map<String, String> dfDataCache = new HashMap<>();
        final Row dfTableRow = new Row(dfTableName);
        // The MOID must already be set by discovery or by rediscovery matching; this row is keyed
        // by it.
        dfTableRow.set("MOID", confDeviceDO.getMoid());
        for (final ScalarData scalar : confDeviceDO.getScalarData()) {
            final String key = scalar.getKey();
            if (!fieldNameVsColumnMap.containsKey(key)) {
                continue;
            }
            dfTableRow.set(fieldNameVsColumnMap.get(key), scalar.getValue());
            dfDataCache.put(key, String.valueOf(scalar.getValue()));
        }

        for (final TabularData tabular : confDeviceDO.getTabularData()) {
            final String key = tabular.getName();
            if (!fieldNameVsColumnMap.containsKey(key)) {
                continue;
            }
            // Tabular data is stored as its JSON string, the same text that goes into the cache.
            dfTableRow.set(fieldNameVsColumnMap.get(key), tabular.toJsonString());
            dfDataCache.put(key, tabular.toJsonString());
        }
        discoveredDO.addRow(dfTableRow);
        dfDataCacheForMOs.put(confDeviceDO.getMoid(), dfDataCache);

        for (final Object childObj : confDeviceDO.getChildDevices()) {
            final ConfDeviceDO childEntity = (ConfDeviceDO) childObj;
            // Children write into the same DataObject, and their MOID maps are merged into this
            // one.
            Map<Long, Map<String, String>> childDfDataCacheForMOs = persistDiscoveredEntityData(childEntity, discoveredDO);
            dfDataCacheForMOs.putAll(childDfDataCacheForMOs);
        }

        // Only entities with a parent MOID get a mapper row; in both flows children receive it
        // from their parent before this runs.
        if (confDeviceDO.getParentMoid() != null) {
            final Row mapper = new Row("ParentChildMapper");
            mapper.set("PARENT_ID", confDeviceDO.getParentMoid());
            mapper.set("CHILD_ID", confDeviceDO.getMoid());
            discoveredDO.addRow(mapper);
        }
        return dfDataCacheForMOs;
    }

    /**
     * Indexes the MOs already under parentMOID, splits the new tree into matched and unmatched
     * entities, discovers the unmatched ones as new, updates the matched MOs' properties, and
     * applies the retention policy to existing MOs nothing matched. Any failure is rethrown as a
     * ConfException.
     */
    private void performConfDeviceReDiscovery(final ConfDeviceDO confDeviceDO, String[] credentials, final TopoAPI topoAPI, final long parentMOID) throws ConfException {
        try {
            List<Long> existingMOIds = new ArrayList<>();
            Map<String, List<ConfDeviceDO>> segregatedEntities = new HashMap<>();
            // Fills existingMOIds with every indexed MO in the hierarchy, the parent included, and
            // returns type -> unique field -> value -> MOID.
            Map<String, Map<String, Map<String, Long>>> existingDevicesUniqueData = getExistingDevicesMOBasedOnUniqueFields(parentMOID, topoAPI, existingMOIds);

            ConfConstants.LOGOUT.log(Level.INFO, "Existing devices unique data for rediscovery :: {0}", existingDevicesUniqueData);
            long segregationStart = System.currentTimeMillis();
            // Matching removes each matched MOID from existingMOIds, so afterwards the list holds
            // only MOs absent from the new response.
            segregateEntitiesForRediscovery(confDeviceDO, segregatedEntities, existingMOIds, existingDevicesUniqueData);
            ConfConstants.LOGOUT.log(Level.INFO, "Segregation of entities for rediscovery completed in {0} ms", System.currentTimeMillis() - segregationStart);

            // The copy is taken after segregation, so it holds exactly the unmatched existing MOs.
            List<Long> mosToBeRemoved = new ArrayList<>(existingMOIds);
            // An unmatched entity is listed here without its children being examined; new-device
            // discovery still walks its whole subtree.
            List<ConfDeviceDO> newEntities = segregatedEntities.get("new");
            List<ConfDeviceDO> entitiesToUpdate = segregatedEntities.get("update");

            if (newEntities != null && !newEntities.isEmpty()) {
                performConfNewDevicesDiscovery(newEntities, credentials, topoAPI, true);
            }

            // Shared across all update calls so an MO reached again through another list entry is
            // not updated twice.
            Set<Long> updatedMOIds = new HashSet<>();

            if (entitiesToUpdate != null && !entitiesToUpdate.isEmpty()) {
                for (final ConfDeviceDO entityToUpdate : entitiesToUpdate) {
                    Long moId = entityToUpdate.getMoid();
                    // Matched children appear in the update list after their parent, but the
                    // parent's recursive update already handled them, so they are skipped here.
                    if(updatedMOIds.contains(moId)){
                        continue;
                    }
                    Map<String, Properties> moPropsMap = new HashMap<>();
                    // Props are collected for the entity's whole subtree, keyed by IP, before the
                    // recursive update reads them.
                    collectMoPropsRecursively(entityToUpdate, moPropsMap);
                    updateMOPropsForExistingEntities(entityToUpdate, topoAPI, moPropsMap, updatedMOIds);
                }
            }
            ConfConstants.LOGOUT.log(Level.INFO, "Updated MO Ids after rediscovery: {0}", updatedMOIds);
            ConfConstants.LOGOUT.log(Level.INFO, "MO Ids to be removed after rediscovery: {0}", mosToBeRemoved);
            List<Long> unManagedMOs = new ArrayList<>();
            if (!mosToBeRemoved.isEmpty()) {
                ConfConstants.LOGOUT.log(Level.INFO, "Performing configured action for child devices not available in rediscovery for MO Ids: {0}", mosToBeRemoved);
                // Only the MOIDs the policy unmanaged come back; deleted ones are handled on a
                // separate thread.
                unManagedMOs = performActionForRemovedEntities(mosToBeRemoved);
            }
            // Receives both the MOIDs updated in this pass and those just unmanaged, even when
            // both lists are empty.
            OpenFWUtil.getInstance().deleteDFTableEntryForMOs(new ArrayList<>(updatedMOIds), unManagedMOs);
        } catch (Exception e) {
            ConfConstants.LOGERR.log(Level.SEVERE, "Exception occurred while performing conf device re-discovery", e);
            throw new ConfException("Conf device re-discovery failed: " + e.getMessage(), e);
        }
    }

    /**
     * Only UNMANAGE and DELETE act. Any other policy leaves removed MOs untouched. UNMANAGE returns
     * every removed MO it keeps, also those already unmanaged, so their parent-child mappings stay.
     */
    private List<Long> performActionForRemovedEntities(final List<Long> mosToBeRemoved) {
        final ConfConstants.REDISCOVERY_RETENTION_POLICY childNotAvailableAction = deviceTemplateConfig.getRetentionOnRediscovery();
        List<String> moNamesToBeDeleted = new ArrayList<>();
        List<String> logicalMOsToBeDeleted = new ArrayList<>();
        List<Long> unManagedMOs = new ArrayList<>();
        for (long moIdToBeRemoved : mosToBeRemoved) {
            // Each MOID is looked up in the device cache first, then in the logical entity cache;
            // one found in neither gets no action.
            DeviceCache cache = DeviceCacheHandler.getInstance().getDevice(Long.valueOf(moIdToBeRemoved));
            LogicalEntity logicalEntity = LogicalEntityCacheHandler.getInstance().getLogicalEntityByMOID(moIdToBeRemoved);
            String moName = null;
            boolean isLogicalEntity = false;
            boolean isManaged = false;
            if (cache != null) {
                moName = cache.getName();
                isManaged = cache.getManaged();
            } else if (logicalEntity != null) {
                moName = logicalEntity.getName();
                isManaged = logicalEntity.isManaged();
                isLogicalEntity = true;
            } else {
                ConfConstants.LOGOUT.log(Level.SEVERE, "Device/Logical Entity not found in cache for MOID: {0}. Hence skipping the action.", moIdToBeRemoved);
                continue;
            }
            if (childNotAvailableAction.equals(ConfConstants.REDISCOVERY_RETENTION_POLICY.UNMANAGE)) {
                if (isManaged) {
                    // The managed flag is switched off by MO name with the "Device" type for
                    // logical entities too; MOs already unmanaged are not touched again.
                    APIUtil.getInstance().setManaged(null, moName, "Device", false);
                }
                unManagedMOs.add(moIdToBeRemoved);
            } else if (childNotAvailableAction.equals(ConfConstants.REDISCOVERY_RETENTION_POLICY.DELETE)) {
                if (isLogicalEntity) {
                    logicalMOsToBeDeleted.add(moName);
                } else {
                    moNamesToBeDeleted.add(moName);
                }
            }
        }
        // Deletion runs on a new thread so rediscovery does not wait for it; the task gets these
        // lists and this method keeps no further use of them.
        if (!moNamesToBeDeleted.isEmpty() || !logicalMOsToBeDeleted.isEmpty()) {
            DeleteOnRediscoveryTask deleteTask = new DeleteOnRediscoveryTask(moNamesToBeDeleted, logicalMOsToBeDeleted);
            new Thread(deleteTask, "DeleteOnConfRediscoveryTask").start();
        }
        return unManagedMOs;
    }

    /**
     * For each category entity in the subtree, builds MO Properties keyed by its "ipAddress"
     * scalar. Precedence rises in order: processor defaults, then the template's "default.values",
     * then MO-prop inventory fields taken from the scalars. Logical entities add nothing
     * themselves, but their children are still visited. Two entities with the same IP leave only
     * the later one's props in the map.
     */
    private void collectMoPropsRecursively(final ConfDeviceDO entity, final Map<String, Properties> moPropsMap) throws Exception {
        ConfConstants.LOGOUT.log(Level.INFO, "Collecting MO properties recursively for entity: {0}", entity.getDeviceType());
        if(entity.getEntityType() == XMLConfigConstants.EntityType.CATEGORY) {
            String deviceType = entity.getDeviceType();
            // The local template is the entity's own device type's template and shadows the
            // provider's field.
            DeviceTemplateConfig deviceTemplateConfig = ConfTemplateProvider.getInstance().getTemplateXML(deviceType);
            String ipAddress = entity.getScalarValue("ipAddress");
            final ConfDCProcessor confDCProcessor = SynchronizedConfDCProxyFactory.createSynchronizedProxy(deviceTemplateConfig.getProcessorClass(), deviceTemplateConfig);
            confDCProcessor.populateDefaultValues();
            final Properties moProps = new Properties();
            moProps.putAll(confDCProcessor.getDefaultValues());

            if (deviceTemplateConfig.getAdditionalConfig("default.values") != null) {
                moProps.putAll((Map) deviceTemplateConfig.getAdditionalConfig("default.values"));
            }
            for (final FieldConfig fieldConfig : deviceTemplateConfig.getInventoryFields()) {
                if (fieldConfig.isMOProps()) {
                    String fieldValue = entity.getScalarValue(fieldConfig.getName());
                    if (fieldConfig.isMandatory()) {
                        // A mandatory field must be non-blank; a non-mandatory blank value is
                        // still set, only without MO name generation.
                        if (fieldValue == null || fieldValue.trim().isEmpty()) {
                            throw new ConfException("Mandatory MO property '" + fieldConfig.getName() + "' is missing for device type: " +
                                    deviceType + ", IP Address: " + ipAddress);
                        }
                    }
                    if (fieldValue != null) {
                        if (fieldConfig.getName().equals("name") && !fieldValue.trim().isEmpty()) {
                            fieldValue = confDCProcessor.generateMoName(fieldValue);
                        }
                        moProps.setProperty(fieldConfig.getName(), fieldValue);
                    }
                }
            }
            // The required-key list comes from the template's class instance or, when that is
            // unset, from its MO handler; a missing key stops the whole collection with a
            // ConfException.
            String moClassName = deviceTemplateConfig.getClassInstance() != null ? deviceTemplateConfig.getClassInstance() : deviceTemplateConfig.getMOHandler();
            List<String> moObjMandatePropsKey = confDCProcessor.getMoObjMandatePropsKey(moClassName);
            for (String moObjMandateProp : moObjMandatePropsKey) {
                if (!moProps.containsKey(moObjMandateProp)) {
                    ConfConstants.LOGERR.log(Level.SEVERE, "ConfDBPersistence.collectPropsRecursive() :: MO Property without {0} so skipping the MO addition for deviceType {1}", new Object[]{moObjMandateProp, deviceTemplateConfig.getDeviceType()});
                    throw new ConfException("MO Property without " + moObjMandateProp + " so skipping the MO addition for Props for device type " + deviceTemplateConfig.getDeviceType());
                }
            }

            moPropsMap.put(ipAddress, moProps);
            ConfConstants.LOGOUT.log(Level.INFO, "Collected props for IP: {0}, Props: {1}", new Object[]{ipAddress, moProps});
        }

        for (final Object childObj : entity.getChildDevices()) {
            final ConfDeviceDO child = (ConfDeviceDO) childObj;
            collectMoPropsRecursively(child, moPropsMap);
        }
    }

    /**
     * Creates MOs for every entity in the given trees in a fixed order: network discovery for
     * category entities, creation of logical entity MOs, writing the MOIDs back into the trees,
     * then adding polled data. Each step depends on the one before it. Any failure is rethrown as
     * a ConfException.
     */
    private void performConfNewDevicesDiscovery(final List<ConfDeviceDO> confDeviceDOs, String[] credentials, final TopoAPI topoAPI, boolean isRediscovery) throws ConfException {
        ConfConstants.LOGOUT.log(Level.INFO, "Starting performConfNewDevicesDiscovery()");
        try {
            // Linked maps keep IPs in tree order, and the duplicate IP check below spans all trees
            // in the list.
            final Map<String, Properties> devicesPropsData = new LinkedHashMap<>();
            final Map<String, String> deviceTypesForDiscovery = new LinkedHashMap<>();
            for (final ConfDeviceDO deviceDO : confDeviceDOs) {
                processCategoryEntity(deviceDO, topoAPI, devicesPropsData, deviceTypesForDiscovery);
            }
            // Returns IP to MOID for each device the network discovery added.
            Map<String, Long> addedDeviceMOsMap = initiateNetworkDiscovery(devicesPropsData, deviceTypesForDiscovery, credentials, topoAPI);

            // Logical entity MO creation
            final List<Map<String, String>> logicalEntityMoProps = new ArrayList<>();
            for (final ConfDeviceDO logicalDO : confDeviceDOs) {
                logicalEntityMoProps.addAll(processLogicalEntity(logicalDO, topoAPI));
            }
            // Category entities are later looked up by IP and logical ones by name, and both key
            // sets share this one map.
            addedDeviceMOsMap.putAll(addLogicalMOObjects(logicalEntityMoProps, topoAPI));
            // The MOIDs are written into each DO before getDataForPD is called and polled data is
            // added for it, for every entity of each tree, children included.
            for (final ConfDeviceDO confDO : confDeviceDOs) {
                updateMODetailsInDeviceDO(confDO, addedDeviceMOsMap);
            }
            // Breadth-first worklist: each entity appends its children while the index walks
            // forward, so every descendant is visited. A for-each loop would throw
            // ConcurrentModificationException as the list grows.
            final List<ConfDeviceDO> entitiesForPD = new ArrayList<>(confDeviceDOs);
            for (int i = 0; i < entitiesForPD.size(); i++) {
                final ConfDeviceDO confDO = entitiesForPD.get(i);
                confDO.getChildDevices().forEach(child -> entitiesForPD.add((ConfDeviceDO) child));
                // Each entity uses its own type's template and processor to build the polled-data
                // values.
                DeviceTemplateConfig deviceTemplateConfig = ConfTemplateProvider.getInstance().getTemplateXML(confDO.getDeviceType());
                // Adding the polled data
                ConfDCProcessor confDCProcessor = SynchronizedConfDCProxyFactory.createSynchronizedProxy(deviceTemplateConfig.getProcessorClass(), deviceTemplateConfig);
                HashMap<String, String> data = confDCProcessor.getDataForPD(confDO);
                for (PdConfig currPD : deviceTemplateConfig.getPds()) {
                    // Values from getDataForPD are set on a clone of each template PD before
                    // addPolleddata is called.
                    PdConfig pd = currPD.clone();
                    pd.setValues(data);
                    pd.addPolleddata();
                }
            }
        } catch (Exception e) {
            ConfConstants.LOGERR.log(Level.SEVERE, "Exception occurred while performing conf device discovery", e);
            throw new ConfException("Conf device discovery failed: " + e.getMessage(), e);
        }
    }

    /**
     * Collects props for the subtree, then records each category entity's IP against its device
     * type and props; an IP with no collected props gets an empty Properties. Collectors.toMap
     * throws IllegalStateException if an entity has two scalars with the same key.
     */
    private void processCategoryEntity(final ConfDeviceDO confDeviceDO,
                                              final TopoAPI topoAPI,
                                              final Map<String, Properties> devicesPropsData,
                                              final Map<String, String> deviceTypesForDiscovery) throws Exception {

        Map<String, Properties> moPropsMap = new HashMap<>();
        collectMoPropsRecursively(confDeviceDO,  moPropsMap);

        List<Map<String, List<ScalarData>>> categoryEntityMap = getAllScalarValuesOfEntity(confDeviceDO, XMLConfigConstants.EntityType.CATEGORY);
        for (final Map<String, List<ScalarData>> categoryEntity : categoryEntityMap) {
            for (final Map.Entry<String, List<ScalarData>> entry : categoryEntity.entrySet()) {
                String deviceType = entry.getKey();
                Map<String, String> values = entry.getValue().stream()
                        .filter(Objects::nonNull)
                        .collect(Collectors.toMap(ScalarData::getKey, s -> String.valueOf(s.getValue())));
                String ipAddress = values.get("ipAddress");


                // Duplicate IPs across all trees of the batch throw, so the putIfAbsent calls
                // below always insert. Two entities without "ipAddress" both use a null key, and
                // the second one throws.
                if (deviceTypesForDiscovery.containsKey(ipAddress)) {
                    throw new ConfException("Duplicate IP address '" + ipAddress + "' found for device type during discovery : " + deviceType);
                }

                deviceTypesForDiscovery.putIfAbsent(ipAddress, deviceType);
                devicesPropsData.putIfAbsent(ipAddress, moPropsMap.getOrDefault(ipAddress, new Properties()));

                ConfConstants.LOGOUT.log(Level.INFO, "Processing category entity type: {0}, IP: {1}, Values: {2}",
                        new Object[]{deviceType, ipAddress, values});
            }
        }
    }

    /**
     * Runs one network discovery for all prepared IPs and maps each discovered IP to its MOID;
     * with nothing prepared it returns an empty map. A non-numeric or missing "moId" makes
     * Long.parseLong throw, which the caller rethrows as ConfException.
     */
    private Map<String, Long> initiateNetworkDiscovery(final Map<String, Properties> devicesPropsData,
                                               final Map<String, String> deviceTypesForDiscovery, String[] credentials,
                                               final TopoAPI topoAPI) throws Exception {
        Map<String, Long> addedDeviceMOsMap = new HashMap<>();
        ConfConstants.LOGOUT.log(Level.INFO, "Devices prepared for discovery :: {0}", deviceTypesForDiscovery);
        if (!deviceTypesForDiscovery.isEmpty()) {
            final ConfDiscoveryHandler confDiscoveryHandler = new ConfDiscoveryHandler();

            Map<String, Object> discoveryAdditionalProps = new HashMap<>();
            List<String>deviceTypes = deviceTypesForDiscovery.values().stream().distinct().collect(Collectors.toList());
            // skipPing comes from the template provider's check over the distinct device types in
            // this batch.
            discoveryAdditionalProps.put("skipPing", ConfTemplateProvider.getInstance().isRestAPIStatusPollInAnyTemplate(deviceTypes));

            // If the provider's template defines "discovery.additional.props", it replaces the
            // whole map, so skipPing is dropped unless that config supplies it.
            if (deviceTemplateConfig.getAdditionalConfig("discovery.additional.props") != null) {
                discoveryAdditionalProps = new HashMap<>();
                discoveryAdditionalProps.putAll((Map)deviceTemplateConfig.getAdditionalConfig("discovery.additional.props"));
            }
            confDiscoveryHandler.setDiscoveryAdditionalProperties(discoveryAdditionalProps);
            Map<String, Map<String, String>> discoveredDevicesInfo = confDiscoveryHandler.performConfNetworkDiscovery(devicesPropsData, deviceTypesForDiscovery, credentials);

            for (Map.Entry<String, Map<String, String>> discovered : discoveredDevicesInfo.entrySet()) {
                String devIP = discovered.getKey();
                Map<String, String> discData = discovered.getValue();
                String moName = discData.get("moName");
                long moId = Long.parseLong(discData.get("moId"));
                addedDeviceMOsMap.put(devIP, moId);
            }
        }
        return addedDeviceMOsMap;
    }

    /**
     * For each logical entity in the subtree, builds a string map holding "type" plus the MO-prop
     * inventory fields of that type's template, with "name" passed through the processor's
     * generateMoName. A missing mandatory field throws.
     */
    private List<Map<String, String>> processLogicalEntity(final ConfDeviceDO logicalDO, final TopoAPI topoAPI) throws Exception {

        List<Map<String, List<ScalarData>>> logicalEntityMap = getAllScalarValuesOfEntity(logicalDO, XMLConfigConstants.EntityType.LOGICAL_ENTITY);
        List<Map<String, String>> moProps = new ArrayList<>();
        for (final Map<String, List<ScalarData>> logicalEntity : logicalEntityMap) {
            for (final Map.Entry<String, List<ScalarData>> entry : logicalEntity.entrySet()) {

                String deviceType = entry.getKey();
                DeviceTemplateConfig currentDT = ConfTemplateProvider.getInstance().getTemplateXML(deviceType);
                ConfDCProcessor confDCProcessor = SynchronizedConfDCProxyFactory.createSynchronizedProxy(currentDT.getProcessorClass(), currentDT);
                List<ScalarData> scalarList = entry.getValue();
                ConfConstants.LOGOUT.log(Level.INFO, "Processing Logical Entity for type :: {0}, Values :: {1}", new Object[]{deviceType, scalarList});
                // Scalar values become strings through String.valueOf, and a repeated scalar key
                // makes Collectors.toMap throw.
                Map<String, String> scalarMap = scalarList.stream()
                        .filter(Objects::nonNull)
                        .collect(Collectors.toMap(ScalarData::getKey, s -> String.valueOf(s.getValue())));

                Map<String, String> values = new HashMap<>();
                values.put("type", deviceType);
                for (FieldConfig fieldConfig : currentDT.getInventoryFields()) {
                    if (fieldConfig.isMOProps()) {
                        String fieldValue = scalarMap.get(fieldConfig.getName());
                        if (fieldConfig.isMandatory()) {
                            if (fieldValue == null || fieldValue.trim().isEmpty()) {
                                throw new ConfException("Mandatory MO property '" + fieldConfig.getName() + "' is missing for device type: " +
                                        deviceType + ", Logical Entity Name: " + values.get("name"));
                            }
                        }
                        if (fieldValue != null) {
                            if (fieldConfig.getName().equals("name") && !fieldValue.trim().isEmpty()) {
                                fieldValue = confDCProcessor.generateMoName(fieldValue);
                            }
                            values.put(fieldConfig.getName(), fieldValue);
                        }
                    }
                }

                moProps.add(values);
            }
        }
        return moProps;
    }

    /**
     * Creates one ManagedObject per props map and returns name to MOID for those TopoAPI accepted.
     * Rejected entries are logged and left out, so their DOs get no MOID later. All values are
     * copied into the object's properties, then tester, uClass and type are set. Defaults are
     * "usertest", the status poller class and classname "ManagedObject".
     */
    private Map<String, Long> addLogicalMOObjects(final List<Map<String, String>> moProps, final TopoAPI topoAPI) throws Exception {
        Map<String, Long> addedDeviceMOsMap = new HashMap<>();
        for (Map<String, String> values : moProps) {
            ManagedObject managedObject = new ManagedObject();
            managedObject.setName(values.get("name"));
            managedObject.setClassname(values.getOrDefault("classname", "ManagedObject"));
            Properties props = new Properties();
            for (Map.Entry<String, String> entry : values.entrySet()) {
                props.setProperty(entry.getKey(), entry.getValue());
            }
            String deviceType = values.get("type");
            props.setProperty("tester", values.getOrDefault("tester", "usertest"));
            props.setProperty("uClass", values.getOrDefault("uclass", "com.adventnet.me.opmanager.statuspoll.OpManagerStatusPoller"));
            props.setProperty("type", deviceType);
            managedObject.setProperties(props);

            // AddObject for Logical Entity
            Long moid = MODBUtil.getInstance().addMODetails(managedObject);
            managedObject.setMoID(moid);
            boolean result = topoAPI.addObject(managedObject);
            if (!result) {
                ConfConstants.LOGERR.log(Level.SEVERE, "Failed to add Logical Entity :: {0} Type :: {1}, MOID :: {2}",
                        new Object[]{values.get("name"), deviceType, moid});
                continue;
            } else {
                addedDeviceMOsMap.put(values.get("name"), moid);
                ConfConstants.LOGOUT.log(Level.INFO, "Logical Entity Created :: {0} Type :: {1}, MOID :: {2} :: result :: {3}",
                        new Object[]{values.get("name"), deviceType, moid, result});
            }
        }
        return addedDeviceMOsMap;
    }

    /**
     * Returns a pre-order list of one-entry maps, device type to scalars, for every entity of the
     * given type in the subtree. One-entry maps let the same type appear more than once. For
     * example, category A with a logical child L that has a category child B gives [{A}, {B}] for
     * CATEGORY and [{L}] for LOGICAL_ENTITY. Each recursion level logs its partial list.
     */
    public List<Map<String, List<ScalarData>>> getAllScalarValuesOfEntity(final ConfDeviceDO confDeviceDO, XMLConfigConstants.EntityType entityType) throws Exception {
        List<Map<String, List<ScalarData>>> resultList = new ArrayList<>();
        if(confDeviceDO.getEntityType() == entityType) {
            final Map<String, List<ScalarData>> map = new LinkedHashMap<>();
            map.put(confDeviceDO.getDeviceType(), confDeviceDO.getScalarData());
            resultList.add(map);
        }

        for (final Object childObj : confDeviceDO.getChildDevices()) {
            final ConfDeviceDO child = (ConfDeviceDO) childObj;
            List<Map<String, List<ScalarData>>> childList = getAllScalarValuesOfEntity(child, entityType);
            resultList.addAll(childList);
        }
        ConfConstants.LOGOUT.log(Level.INFO, "ConfV2DiscoveryProvider.getAllScalarValuesOfEntity() :: Added entries :: {0}", resultList);
        return resultList;
    }

    /**
     * Looks each entity up by its "ipAddress" scalar if it is a category, otherwise by "name". A
     * hit sets the MOID and the newly-discovered flag; a miss keeps any MOID already set, for
     * example one matched on rediscovery.
     */
    private void updateMODetailsInDeviceDO(final ConfDeviceDO confDeviceDO, final Map<String, Long> addedDeviceMOsMap) {
        String identifier = confDeviceDO.getScalarValue(confDeviceDO.getEntityType() == XMLConfigConstants.EntityType.CATEGORY ? "ipAddress" : "name");
        if (identifier != null && addedDeviceMOsMap.containsKey(identifier)) {
            confDeviceDO.setMoid(addedDeviceMOsMap.get(identifier));
            confDeviceDO.setNewlyDiscovered(true);
        }
        for (final Object childObj : confDeviceDO.getChildDevices()) {
            final ConfDeviceDO child = (ConfDeviceDO) childObj;
            // Children always receive the parent's current MOID, set or not, before recursing,
            // which the ParentChildMapper rows depend on.
            child.setParentMoid(confDeviceDO.getMoid());
            updateMODetailsInDeviceDO(child, addedDeviceMOsMap);
        }
    }

    /**
     * Applies templates only to newly discovered category entities, first adding the MO to the
     * device cache if it is missing there. The try wraps this entity and its loop; a child's
     * failure is caught inside its own call so siblings continue, but a failure on this entity
     * skips its children. Nothing is rethrown.
     */
    private void applyDeviceTemplate(final ConfDeviceDO confDeviceDO, final TopoAPI topoAPI) {
        try {
            if (confDeviceDO.getEntityType() == XMLConfigConstants.EntityType.CATEGORY && confDeviceDO.isNewlyDiscovered()) {
                String moName = MODBUtil.getInstance().getMOName(confDeviceDO.getMoid());
                final ManagedObject opmObj = topoAPI.getByName(moName);
                DeviceCache device = DeviceCacheHandler.getInstance().getDevice(moName);
                if (device == null && opmObj instanceof OpManagerObject) {
                    ConfConstants.LOGOUT.log(Level.INFO, "Adding the device to device cache :: {0}", moName);
                    DeviceCacheHandler.getInstance().addDevice((OpManagerObject) opmObj);
                }
                ConfConstants.LOGOUT.log(Level.INFO, "Applying device template for MOID {0} with device type {1}", new Object[]{confDeviceDO.getMoid(), deviceTemplateConfig.getDeviceType()});
                OpenFWUtil.getInstance().applyDeviceTemplate(moName, confDeviceDO.getDeviceType());
            }

            for (final Object childObj : confDeviceDO.getChildDevices()) {
                final ConfDeviceDO child = (ConfDeviceDO) childObj;
                applyDeviceTemplate(child, topoAPI);
            }
        } catch (Exception e) {
            ConfConstants.LOGERR.log(Level.SEVERE, "Error while applying device template for device type: " + confDeviceDO.getDeviceType(), e);
        }
    }

    /**
     * Updates existing MOs for the subtree and records each in updatedMOIds. Category MOs get
     * their whole property set replaced with the props collected for the IP from the device cache,
     * if any. Logical MOs are checked for mandatory fields and then rebuilt with display name,
     * classname, tester, uClass and type. An MO already in the set is skipped, but its children
     * are still visited.
     */
    private void updateMOPropsForExistingEntities(final ConfDeviceDO confDeviceDO,
                                          final TopoAPI topoAPI,
                                          final Map<String, Properties> moPropsMap,
                                          final Set<Long> updatedMOIds) throws Exception {
        if (confDeviceDO.getEntityType() == XMLConfigConstants.EntityType.CATEGORY) {
            // The DO's MOID came from matching against cache entries, and the cache entry supplies
            // both the IP used for props and the MO name.
            DeviceCache device = DeviceCacheHandler.getInstance().getDevice(confDeviceDO.getMoid());
            String ipAddress = device.getIpAddress();
            String moName = device.getName();
            ManagedObject opmObj = topoAPI.getByName(moName);
            if(opmObj != null && !updatedMOIds.contains(opmObj.getMoID())) {
                updatedMOIds.add(opmObj.getMoID());
                Properties moProps = moPropsMap.get(ipAddress);
                if(moProps != null && !moProps.isEmpty()) {
                    opmObj.setProperties(moProps);
                    topoAPI.updateObject(opmObj, true, false);
                }
            }
        } else if (confDeviceDO.getEntityType() == XMLConfigConstants.EntityType.LOGICAL_ENTITY) {
            String deviceType = confDeviceDO.getDeviceType();
            DeviceTemplateConfig logicalDT = ConfTemplateProvider.getInstance().getTemplateXML(deviceType);
            List<ScalarData> scalarList = confDeviceDO.getScalarData();
            ConfConstants.LOGOUT.log(Level.INFO, "Processing Logical Entity for type :: {0}, Values :: {1}", new Object[]{deviceType, scalarList});
            Map<String, String> values = scalarList.stream()
                    .filter(Objects::nonNull)
                    .collect(Collectors.toMap(ScalarData::getKey, s -> String.valueOf(s.getValue())));

            for (FieldConfig fieldConfig : logicalDT.getInventoryFields()) {
                if (fieldConfig.isMOProps()) {
                    String fieldValue = values.get(fieldConfig.getName());
                    if (fieldConfig.isMandatory()) {
                        if (fieldValue == null || fieldValue.trim().isEmpty()) {
                            throw new ConfException("Mandatory MO property '" + fieldConfig.getName() + "' is missing for device type: " +
                                    deviceType + ", Logical Entity Name: " + values.get("name"));
                        }
                    }
                }
            }

            // The logical MO is fetched by the entity's raw "name" scalar, not by a generated MO
            // name.
            ManagedObject managedObject = topoAPI.getByName(confDeviceDO.getScalarValue("name"));
            if (!updatedMOIds.contains(managedObject.getMoID())) {
                managedObject.setDisplayName(values.get("displayName"));
                managedObject.setClassname(values.getOrDefault("classname", "ManagedObject"));
                Properties props = new Properties();
                props.setProperty("tester", values.getOrDefault("tester", "usertest"));
                props.setProperty("uClass", values.getOrDefault("uclass", "com.adventnet.me.opmanager.statuspoll.OpManagerStatusPoller"));
                props.setProperty("type", confDeviceDO.getDeviceType());
                managedObject.setProperties(props);
                topoAPI.updateObject(managedObject, true, false);
                updatedMOIds.add(managedObject.getMoID());
            }
        }

        for (final Object childObj : confDeviceDO.getChildDevices()) {
            final ConfDeviceDO child = (ConfDeviceDO) childObj;
            updateMOPropsForExistingEntities(child, topoAPI, moPropsMap, updatedMOIds);
        }
    }

    /**
     * Indexes the MOs in the hierarchy under deviceMOID, itself included, by unique inventory
     * field values. For example, MOIDs 10 and 11 of type T with serial S1 and S2 give
     * {T:{serial:{S1:10, S2:11}}}, and existingMOIds becomes [10, 11]. MOs whose type has no
     * unique fields, or that lack any unique value, are neither indexed nor listed, so they are
     * never matched or removed. When two MOs share a value, the later one wins.
     */
    private Map<String, Map<String, Map<String, Long>>> getExistingDevicesMOBasedOnUniqueFields(final Long deviceMOID, final TopoAPI topoAPI, final List<Long> existingMOIds) throws Exception {
        long start = System.currentTimeMillis();
        // The returned list is appended to, so it must be mutable.
        final List<Long> allHierarchyMOs = OpenFWUtil.getInstance().getAllChildMappingMOs(deviceMOID);
        allHierarchyMOs.add(deviceMOID);
        Map<String, Map<String, Map<String, Long>>> existingDevicesUniqueData = new HashMap<>();
        LogicalEntityCacheHandler logicalCache = LogicalEntityCacheHandler.getInstance();
        DeviceCacheHandler deviceCacheHandler = DeviceCacheHandler.getInstance();
        for (long moId : allHierarchyMOs) {
            DeviceCache device = deviceCacheHandler.getDevice(Long.valueOf(moId));
            LogicalEntity logicalEntity = logicalCache.getLogicalEntityByMOID(moId);
            String deviceType = null;
            String deviceMOName = null;
            if (device != null) {
                deviceType = device.getDeviceType();
                deviceMOName = device.getName();
            } else if (logicalEntity != null) {
                deviceType = logicalEntity.getDeviceType();
                deviceMOName = logicalEntity.getName();
            }

            if (deviceType != null && deviceMOName != null) {
                DeviceTemplateConfig dtConfig = ConfTemplateProvider.getInstance().getTemplateXML(deviceType);
                Set<FieldConfig> uniqueInventoryFields = dtConfig.getUniqueInventoryFieldNames();

                if (uniqueInventoryFields != null && !uniqueInventoryFields.isEmpty()) {
                    Map<String, String> uniqueFieldValues = new HashMap<>();
                    boolean allUniqueFieldsPresent = true;
                    ManagedObject moObj = null;

                    for (FieldConfig uniqueField : uniqueInventoryFields) {
                        String uniqueFieldValue = null;
                        // MO-prop unique fields come from the ManagedObject's properties, fetched
                        // once per MO; the rest come from the cache entry's conf field values.
                        if (uniqueField.isMOProps()) {
                            if (moObj == null) {
                                moObj = topoAPI.getByName(deviceMOName);
                            }
                            if (moObj != null && moObj.getProperties() != null) {
                                uniqueFieldValue = moObj.getProperties().getProperty(uniqueField.getName());
                            }
                        } else {
                            if(device != null) {
                                uniqueFieldValue = device.getConfFieldValueForProp(uniqueField.getName());
                            } else if (logicalEntity != null) {
                                uniqueFieldValue = logicalEntity.getConfFieldValueForProp(uniqueField.getName());
                            }
                        }
                        // One missing unique value excludes the whole MO from the index.
                        if (uniqueFieldValue == null || uniqueFieldValue.isEmpty()) {
                            allUniqueFieldsPresent = false;
                            break;
                        } else {
                            uniqueFieldValues.put(uniqueField.getName(), uniqueFieldValue);
                        }
                    }

                    if (allUniqueFieldsPresent && !uniqueFieldValues.isEmpty()) {
                        if (!existingMOIds.contains(moId)) {
                            existingMOIds.add(moId);
                        }
                        Map<String, Map<String, Long>> typeMap = existingDevicesUniqueData.computeIfAbsent(deviceType, k -> new HashMap<>());
                        for (Map.Entry<String, String> uniqueFieldEntry : uniqueFieldValues.entrySet()) {
                            typeMap.computeIfAbsent(uniqueFieldEntry.getKey(), k -> new HashMap<>())
                                    .put(uniqueFieldEntry.getValue(), moId);
                        }
                    }
                }
            }
        }
        ConfConstants.LOGOUT.log(Level.INFO, "Fetched existing devices unique data for rediscovery in {0} ms", System.currentTimeMillis() - start);
        return existingDevicesUniqueData;
    }

    /**
     * Matches an entity only when its type has indexed data and every unique field of its type has
     * a value indexed under one single MOID. For example, with unique fields serial and mac,
     * serial S1->10 and mac M1->10 matches 10, while mac M1->11 makes it new. A type with no
     * unique fields never matches. Matched entities go to "update" and their children are checked
     * in turn; an unmatched entity goes to "new" with its subtree unexamined.
     */
    private void segregateEntitiesForRediscovery(final ConfDeviceDO confDeviceDO,
                                           final Map<String, List<ConfDeviceDO>> segregatedEntities,
                                           final List<Long> existingMOIds,
                                           final Map<String, Map<String, Map<String, Long>>> existingDevicesUniqueData) {

        boolean isMOPresent = false;
        try {
            String deviceType = confDeviceDO.getDeviceType();
            DeviceTemplateConfig confDT = ConfTemplateProvider.getInstance().getTemplateXML(deviceType);
            Set<FieldConfig> uniqueInventoryFields = confDT.getUniqueInventoryFieldNames();

            Map<String, Map<String, Long>> deviceUniqueData = existingDevicesUniqueData.get(deviceType);

            if (deviceUniqueData != null && !deviceUniqueData.isEmpty()) {
                Long matchedMoId = null;
                boolean allFieldsMatch = true;

                for (FieldConfig uniqueField : uniqueInventoryFields) {
                    String fieldName = uniqueField.getName();
                    String fieldValue = confDeviceDO.getScalarValue(fieldName);

                    if (fieldValue != null && deviceUniqueData.containsKey(fieldName)) {
                        Map<String, Long> fieldData = deviceUniqueData.get(fieldName);
                        if (fieldData.containsKey(fieldValue)) {
                            // The map value is unboxed here, so the check below compares the Long
                            // with a long by numeric value.
                            long moId = fieldData.get(fieldValue);
                            if (matchedMoId == null) {
                                matchedMoId = moId;
                            } else if (matchedMoId != moId) {
                                allFieldsMatch = false;
                                break;
                            }
                        } else {
                            allFieldsMatch = false;
                            break;
                        }
                    } else {
                        allFieldsMatch = false;
                        break;
                    }
                }

                if (allFieldsMatch && matchedMoId != null) {
                    ConfConstants.LOGOUT.log(Level.INFO, "Matched existing MOID: {0} for device type: {1} based on unique fields",
                            new Object[]{matchedMoId, deviceType});
                    confDeviceDO.setMoid(matchedMoId);
                    // matchedMoId is a Long, so this calls remove(Object) and removes that MOID
                    // rather than an index.
                    existingMOIds.remove(matchedMoId);
                    isMOPresent = true;
                }
            }
        } catch (Exception e) {
            // Any error while matching is only logged, and the entity is treated as new.
            ConfConstants.LOGERR.log(Level.SEVERE, "Error while segregating entities for rediscovery for device type: " + confDeviceDO.getDeviceType(), e);
            ConfConstants.LOGOUT.log(Level.INFO, "Exception faced. Proceeding to treat the entity as new for device type: {0}", confDeviceDO.getDeviceType());
        }

        if (isMOPresent) {
            segregatedEntities.computeIfAbsent("update", k -> new ArrayList<>()).add(confDeviceDO);
            for (final Object childObj : confDeviceDO.getChildDevices()) {
                final ConfDeviceDO child = (ConfDeviceDO) childObj;
                if (isMOPresent) {
                    // Children of a matched entity take its MOID as parent before they are checked
                    // themselves.
                    child.setParentMoid(confDeviceDO.getMoid());
                }
                segregateEntitiesForRediscovery(child, segregatedEntities, existingMOIds, existingDevicesUniqueData);
            }
        } else {
            segregatedEntities.computeIfAbsent("new", k -> new ArrayList<>()).add(confDeviceDO);
        }
    }

    @Override
    public HashMap doOnDemandApiRequest(final Hashtable config) throws ConfException {
        final long onDemandApiReqStartTime = System.currentTimeMillis();
        ConfConstants.LOGOUT.log(Level.INFO, "ConfV2DiscoveryProvider.doOnDemandApiRequest() :: Going to perform on demand Api request for device type :: {0}", deviceTemplateConfig.getDeviceType());
        config.computeIfAbsent("additionalProps", k -> new Properties());
        config.put("dcXML", this.deviceTemplateConfig.getDataCollectorXML());

        // Check the protocol which will be used for Data Collection
        // If empty or null, throw the exception as its a mandatory to have
        // And also check if Data Collector is Supported
        // We can perform it only for certain protocols
        final String protocol = deviceTemplateConfig.getProtocol();
        if(protocol != null && !protocol.isEmpty()) {
            if (protocol.equals("RESTAPI")) {
                @SuppressWarnings("unchecked")
                List<String> onDemandApiRequestKeys = (List<String>) config.getOrDefault("onDemandApiRequestKeys", new ArrayList<>());
                if(onDemandApiRequestKeys == null || onDemandApiRequestKeys.isEmpty()){
                    throw new ConfException("Api request keys are missing for on demand Api request");
                }
                HashMap responseMap = new HashMap<>();
                final AbstractDataCollector dataCollectorObj;
                try {
                    // A new collector is created through its no-arg constructor on every call; a
                    // failure to create it and a failure in discover each become their own
                    // ConfException.
                    dataCollectorObj = (AbstractDataCollector) Class.forName(this.deviceTemplateConfig.getDataCollectorClass()).getDeclaredConstructor().newInstance();
                } catch (Exception e) {
                    throw new ConfException("Exception occurred while instantiating the data collector class to perform on demand Api request ", e);
                }
                try {
                    responseMap = dataCollectorObj.discover(config);
                    ConfConstants.LOGOUT.log(Level.FINE, "ConfV2DiscoveryProvider.doOnDemandApiRequest() :: Response data from on demand Api request :: XML Response :: {0} & Status :: {1}", new Object[]{responseMap.get("xmlResponse"), responseMap.get("status")});
                } catch (Exception e) {
                    throw new ConfException("Exception occurred while trying to perform on demand Api request ", e);
                }
                ConfConstants.LOGOUT.log(Level.INFO, "ConfV2DiscoveryProvider.doOnDemandApiRequest() :: On demand Api request completed for device type :: {0} in {1} ms", new Object[]{deviceTemplateConfig.getDeviceType(), System.currentTimeMillis() - onDemandApiReqStartTime});
                return responseMap;
            }
            // Any protocol other than RESTAPI is rejected.
            throw new ConfException("Unsupported protocol: " + protocol);
        } else {
            throw new ConfException("Protocol is not defined in the device template");
        }
    }

    /**
     * Passes each MOID's field map to its device cache entry or, failing that, to its logical
     * entity; MOIDs found in neither are logged and skipped.
     */
    private void updateDFDataInCache(final Map<Long, Map<String, String>> dfDataCacheForMOs) {
        for (Long moId : dfDataCacheForMOs.keySet()) {
            Map<String, String> dfDataCache = dfDataCacheForMOs.get(moId);
            DeviceCache deviceCache = DeviceCacheHandler.getInstance().getDevice(moId);
            LogicalEntity logicalEntity = LogicalEntityCacheHandler.getInstance().getLogicalEntityByMOID(moId);
            if (deviceCache != null) {
                deviceCache.setConfAddnlFieldData(dfDataCache);
            } else if (logicalEntity != null) {
                logicalEntity.setConfAddnlFieldData(dfDataCache);
            } else {
                ConfConstants.LOGERR.log(Level.SEVERE, "Device/Logical Entity not found in cache for MOID: {0}. Hence skipping DF data cache update.", moId);
            }
        }
    }

    /**
     * Deletes the vanished MOs off the request thread: devices by name in one DeleteDevices call,
     * then logical MOs one by one through TopoAPI. The first exception ends the task with a log,
     * so later deletions are skipped and nothing is reported back to persistData.
     */
    private class DeleteOnRediscoveryTask implements Runnable {

        /**
         * Name lists built by performActionForRemovedEntities; the task only reads them after the
         * thread starts.
         */
        private List<String> moNamesToBeDeleted;
        private List<String> logicalMOsToBeDeleted;

        public DeleteOnRediscoveryTask(List<String> moNamesToBeDeleted, List<String> logicalMOsToBeDeleted) {
            this.moNamesToBeDeleted = moNamesToBeDeleted;
            this.logicalMOsToBeDeleted = logicalMOsToBeDeleted;
        }

        @Override
        public void run() {
            try {
                ConfConstants.LOGOUT.log(Level.INFO, "Performing delete action for devices not available during rediscovery in separate thread.");
                if (!moNamesToBeDeleted.isEmpty()) {
                    ConfConstants.LOGOUT.log(Level.INFO, "Devices to be deleted: {0}", moNamesToBeDeleted);
                    new DeleteDevices().delete(moNamesToBeDeleted.toArray(new String[0]));
                }
                TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
                if (!logicalMOsToBeDeleted.isEmpty()) {
                    ConfConstants.LOGOUT.log(Level.INFO, "Logical MOs to be deleted: {0}", logicalMOsToBeDeleted);
                    for (String logicalMOName : logicalMOsToBeDeleted) {
                        ManagedObject logicalMO = topoAPI.getByName(logicalMOName);
                        // A logical MO no longer found by name is logged and skipped, while the
                        // others are still deleted.
                        if (logicalMO != null) {
                            topoAPI.deleteObject(logicalMO, false, false);
                        } else {
                            ConfConstants.LOGERR.log(Level.SEVERE, "Logical MO with name {0} not found. Hence skipping delete action for this MO.", logicalMOName);
                        }
                    }
                }
            } catch (Exception e) {
                ConfConstants.LOGERR.log(Level.SEVERE, "Exception occurred while performing delete action for devices not available in rediscovery", e);
            }
        }
    }
}

/*
 * Holds a lazily created singleton with three in-memory maps filled from the database when it is
 * built: device type ID to name for DevicePackage rows joined to a ConfDevicePackage row whose
 * SCRIPT_ID is -1, and each logical type to its DTTableDetails table name and to its
 * LOGICAL_TYPE_ID. Reload swaps in new maps and reruns both loaders, and every public method that
 * reads or writes these maps is synchronized. The other methods turn a device or logical entity
 * name or MOID into a device type through the device and logical entity caches. They then read
 * that type's template to find a reporting server, gather child devices to delete by delete scope,
 * or adjust polled data. Exceptions inside the loaders and template lookups are logged and end in
 * null, false or a skipped item rather than being thrown.
 */
package com.me.itom.ndm.conf;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.server.category.CategoryHandler;
import com.adventnet.me.opmanager.server.devicetype.DevicePackageHandler;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.itom.ndm.conf.config.DeviceTemplateConfig;
import com.me.itom.ndm.conf.config.MonitorConfig;
import com.me.itom.ndm.conf.logicalentity.LogicalEntity;
import com.me.itom.ndm.conf.logicalentity.LogicalEntityCacheHandler;
import com.me.itom.ndm.conf.openfw.OpenFWUtil;
import com.me.itom.ndm.conf.openfw.config.FieldConfig;
import com.me.itom.ndm.conf.server.ConfDCProcessor;
import com.me.itom.ndm.conf.server.SynchronizedConfDCProxyFactory;
import com.me.itom.ndm.conf.xmlparser.ConfParsingException;
import com.me.itom.ndm.conf.xmlparser.ConfTemplateProvider;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.cache.DeviceCacheHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;

public class ConfV2Util {
	/**
	 * Set once by getInstance under the class lock; reload replaces the maps inside this instance
	 * but never this reference.
	 */
	private static ConfV2Util confV2Util = null;
	
	/**
	 * A TreeMap keyed by DEVICETYPEID, so the success log at load prints entries in ascending ID
	 * order.
	 */
	private Map<Long, String> confDevicePackageIdNameCache;
	
	/**
	 * Both maps are keyed by LOGICAL_TYPE and filled together at load. The add methods update each
	 * map separately, so a key may be in one map and not the other.
	 */
	private Map<String, String> confLogicalEntityDTTableCache;
	private Map<String, Long> confLogicalEntityIDCache;

	/**
	 * Private, so the database loads in init run once, on the first getInstance call.
	 */
	private ConfV2Util(){
		init();
	}

	/**
	 * Synchronized so that two threads making the first call at once cannot build two instances
	 * and run the loads twice.
	 */
	public static synchronized ConfV2Util getInstance(){
		if(confV2Util == null){
			confV2Util = new ConfV2Util();
		}
		return confV2Util;
	}

	/**
	 * The maps are created before the loaders run because the loaders put into them. A failed load
	 * leaves a map empty or partly filled, never null.
	 */
	private void init() {
		confDevicePackageIdNameCache = new TreeMap<Long, String>();
		confLogicalEntityDTTableCache = new HashMap<String, String>();
		confLogicalEntityIDCache = new HashMap<String, Long>();
		loadConfDevicePackageCache();
		loadLogicalEntityTableCache();
	}

	/**
	 * Keeps list order through a LinkedHashMap. A repeated name keeps its first position but takes
	 * the last column type: fields a:1, b:2, a:3 give {a=3, b=2}.
	 */
	public Map<String, Integer> getConfInventoryFields(List<FieldConfig> fieldConfigList) {
		Map<String, Integer> inventoryFieldMap = new LinkedHashMap<String, Integer>();
		for(FieldConfig fieldConfig : fieldConfigList) {
			inventoryFieldMap.put(fieldConfig.getName(), fieldConfig.getColumnType());
		}
		ConfConstants.LOGOUT.log(Level.INFO, "ConfV2Util.getConfInventoryFields() :: inventoryFieldMap [ {0} ]", inventoryFieldMap);
		return inventoryFieldMap;
	}
	
	/**
	 * Same mapping as getConfInventoryFields, but fields whose isMOProps is true are left out, so
	 * the result can be empty even for a non-empty list.
	 */
	public Map<String, Integer> getConfInventoryFieldsWithoutMOProps(List<FieldConfig> fieldConfigList) {
		Map<String, Integer> inventoryFieldMap = new LinkedHashMap<String, Integer>();
		for(FieldConfig fieldConfig : fieldConfigList) {
			if(fieldConfig.isMOProps()) {
				continue;
			}
			inventoryFieldMap.put(fieldConfig.getName(), fieldConfig.getColumnType());
		}
		ConfConstants.LOGOUT.log(Level.INFO, "ConfV2Util.getConfInventoryFieldsWithoutMOProps() :: inventoryFieldMap [ {0} ]", inventoryFieldMap);
		return inventoryFieldMap;
	}
	
	/**
	 * Only DevicePackage columns are selected, and the criteria keeps packages whose joined
	 * ConfDevicePackage row has SCRIPT_ID -1. An exception partway through is logged, and rows
	 * already put stay in the map.
	 */
	private void loadConfDevicePackageCache() {
		ConfConstants.LOGOUT.log(Level.INFO, "ConfV2Util.loadConfDevicePackageCache() :: Starting to load ConfDevicePackage cache...");
		try {
			SelectQueryImpl sqi = new SelectQueryImpl(new Table("DevicePackage"));
			sqi.addSelectColumn(new Column("DevicePackage", "*"));
            sqi.addJoin(new Join("DevicePackage", "ConfDevicePackage", new String[]{"DEVICETYPEID"}, new String[]{"DEVICETYPEID"}, 1));
			sqi.setCriteria(new Criteria(new Column("ConfDevicePackage", "SCRIPT_ID"), -1L, QueryConstants.EQUAL));
			
			DataObject devTypeDO = DataAccess.get(sqi);
			if (devTypeDO.isEmpty()) {
				ConfConstants.LOGOUT.log(Level.WARNING, "ConfV2Util.loadConfDevicePackageCache() :: No entries found in ConfDevicePackage with SCRIPT_ID = -1");
				return;
			}
			
			// Rows are read from the DevicePackage table; a repeated DEVICETYPEID would replace
			// the earlier name.
			Iterator<?> iterator = devTypeDO.getRows("DevicePackage");
			while (iterator.hasNext()) {
				Row row = (Row) iterator.next();
				Long id = (Long) row.get("DEVICETYPEID");
				String name = (String) row.get("DEVICETYPE");
				confDevicePackageIdNameCache.put(id, name);
				ConfConstants.LOGOUT.log(Level.FINE, "ConfDevicePackage loaded :: ID={0}, Name={1}", new Object[]{id, name});
			}
			
			ConfConstants.LOGOUT.log(Level.INFO, "ConfV2Util.loadConfDevicePackageCache() :: Successfully loaded {0} entries.", confDevicePackageIdNameCache);
		} catch (Exception e) {
			ConfConstants.LOGOUT.log(Level.SEVERE, "ConfV2Util.loadConfDevicePackageCache() :: Error loading ConfDevicePackage cache", e);
		}
	}

	/**
	 * Columns from both tables are selected so that getRow can find the DTTableDetails row joined
	 * to each definition on TABLE_ID.
	 */
	private void loadLogicalEntityTableCache() {
        ConfConstants.LOGOUT.log(Level.INFO, "ConfV2Util.loadLogicalEntityTableCache() :: Starting to load LogicalEntityTable cache...");
        try {
            SelectQueryImpl sqi = new SelectQueryImpl(new Table("LogicalTypeDefinition"));
            sqi.addSelectColumn(new Column("LogicalTypeDefinition", "*"));
            sqi.addSelectColumn(new Column("DTTableDetails", "*"));
            sqi.addJoin(new Join("LogicalTypeDefinition", "DTTableDetails", new String[]{"TABLE_ID"}, new String[]{"TABLE_ID"}, 1));
            DataObject logicalTypeDO = DataAccess.get(sqi);

            if (logicalTypeDO.isEmpty()) {
                ConfConstants.LOGOUT.log(Level.WARNING, "ConfV2Util.loadLogicalEntityTableCache() :: No records found in LogicalTypeDefinition");
                return;
            }

            Iterator<?> iterator = logicalTypeDO.getRows("LogicalTypeDefinition");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                // A definition with no joined table row is skipped in both maps, which keeps the
                // two maps holding the same keys after a load.
                Row tableRow = logicalTypeDO.getRow("DTTableDetails", row);
                if (tableRow == null) {
                    ConfConstants.LOGOUT.log(Level.WARNING, "Missing DTTableDetails for LogicalType: {0}", row.get("LOGICAL_TYPE"));
                    continue;
                }
                long logicalTypeId = row.getLong("LOGICAL_TYPE_ID");
                String logicalType = row.getString("LOGICAL_TYPE");
                String tableName = tableRow.getString("TABLE_NAME");
                confLogicalEntityDTTableCache.put(logicalType, tableName);
                confLogicalEntityIDCache.put(logicalType, logicalTypeId);
                ConfConstants.LOGOUT.log(Level.FINE, "Loaded LogicalEntity :: LogicalType={0}, TableName={1}, LogicalTypeId={2}",
                        new Object[]{logicalType, tableName, logicalTypeId});
            }

            ConfConstants.LOGOUT.log(Level.INFO, "ConfV2Util.loadLogicalEntityTableCache() :: Successfully loaded {0} LogicalEntity entries.", confLogicalEntityDTTableCache.size());

        } catch (Exception e) {
            ConfConstants.LOGOUT.log(Level.SEVERE, "ConfV2Util.loadLogicalEntityTableCache() :: Error loading LogicalEntityTable cache", e);
        }
	}

	/**
	 * New maps are assigned before loading, but because readers are synchronized too, none of them
	 * sees the half-filled maps. Entries added through the add methods since the last load are
	 * dropped.
	 */
	public synchronized void reloadConfDevicePackageCacheData(){
		confDevicePackageIdNameCache = new TreeMap<Long,String>();
		confLogicalEntityDTTableCache = new HashMap<String, String>();
		confLogicalEntityIDCache = new HashMap<String, Long>();
		loadConfDevicePackageCache();
		loadLogicalEntityTableCache();
	}

	/**
	 * Replaces any name already stored for the ID and changes only the in-memory map.
	 */
	public synchronized void addOrUpdateConfDevicePackageCache(Long id, String name){
		confDevicePackageIdNameCache.put(id, name);
	}
	
	public synchronized String getConfDevicePackageName(Long id){
		return confDevicePackageIdNameCache.get(id);
	}

	/**
	 * The device cache is checked first; the logical entity cache is consulted only when the name
	 * is not a device. Null is returned when neither yields a MOID.
	 */
	public String getReportingServerForDevice(String moName, String deviceType) {
		Long moId = null;
		DeviceCache cache = DeviceCacheHandler.getInstance().getDevice(moName);
		if(cache != null){
			moId = cache.getMoID();
		}
		else{
			LogicalEntity logicalEntity = LogicalEntityCacheHandler.getInstance().getLogicalEntityByName(moName);
			if(logicalEntity != null){
				moId = logicalEntity.getMoID();					
			}
		}
		if(moId == null){
			ConfConstants.LOGOUT.log(Level.WARNING, "ConfV2Util.getReportingServerForDevice() :: MOID is null for moName :: {0}, cannot fetch reporting server.", moName);
			return null;
		}
		return getReportingServerForDevice(moId, deviceType);
	}

	/**
	 * The processor proxy is built from the template's processor class before the reporting device
	 * type is checked. A template without a reporting device type gives null, and any exception is
	 * logged and also gives null.
	 */
	public String getReportingServerForDevice(Long moId, String deviceType) {
		try{
			ConfConstants.LOGOUT.log(Level.INFO, "ConfV2Util.getReportingServerForDevice() :: moId :: {0} for deviceType :: {1}", new Object[] {moId, deviceType});
			DeviceTemplateConfig deviceTemplateConfig = ConfTemplateProvider.getInstance().getTemplateXML(deviceType);
			String processorClass = deviceTemplateConfig.getProcessorClass();
			ConfDCProcessor confDCProcessor = SynchronizedConfDCProxyFactory.createSynchronizedProxy(processorClass, deviceTemplateConfig);
			if (deviceTemplateConfig.getReportingDeviceType() == null) {
				return null;
            }
			return confDCProcessor.getReportingServerForMO(moId, deviceType, deviceTemplateConfig.getReportingDeviceType());
		}
		catch(Exception e){
			ConfConstants.LOGOUT.log(Level.SEVERE, "ConfV2Util.getReportingServerForDevice() :: Error in getting Reporting Server for DeviceType :: ", e);
		}
		return null;
	}

	/**
	 * True only when the device's template has a bulk monitor config for this PD and the parent
	 * template reports that monitor as a dependent monitor. Every other path, including an
	 * exception, returns false.
	 */
	public boolean isPDShouldBeDisabled(String deviceType, String pdName) {
		try {
			DeviceTemplateConfig deviceTemplateConfig = ConfTemplateProvider.getInstance().getTemplateXML(deviceType);
			MonitorConfig bulkMonitorConfig = deviceTemplateConfig.getBulkMonitorConfigForPD(pdName);

			ConfConstants.LOGOUT.log(Level.INFO, "ConfV2Util.isPDShouldBeDisabled() :: bulkMonitorConfig for pd {0} in device template {1} exists: {2}",
					new Object[] { pdName, deviceType, bulkMonitorConfig != null });
			if (bulkMonitorConfig == null) {
				return false;
			}

			String parentType = ConfTemplateProvider.getInstance().getParentDeviceTemplate(deviceType);
			// The parent template is fetched before parentType is null-checked; a null parent type
			// or template falls through to false.
			DeviceTemplateConfig parentTemplate = ConfTemplateProvider.getInstance().getTemplateXML(parentType);
			if (parentType != null && parentTemplate != null) {
				boolean isDependentMonitorPresent = parentTemplate
						.isDependentMonitorPresent(bulkMonitorConfig.getMonitorName());
				ConfConstants.LOGOUT.log(Level.INFO,
						"ConfV2Util.isPDShouldBeDisabled() :: isDependentMonitorPresent for pd {0} in parent device template {1}: {2}",
						new Object[] { pdName, parentType, isDependentMonitorPresent });
				return isDependentMonitorPresent;
			}
		}
		catch (Exception e) {
			ConfConstants.LOGERR.log(Level.SEVERE,
					"ConfV2Util.isPDShouldBeDisabled() :: Exception while checking pd should be disabled for pd {0} in device template {1}",
					new Object[] { pdName, deviceType });
			ConfConstants.LOGERR.log(Level.SEVERE, "ConfV2Util.isPDShouldBeDisabled() :: Exception trace", e);
		}
		return false;
	}

	/**
	 * Devices whose template is not a V2 template, has no child types, or has delete scope SELF
	 * add nothing. Scope ALL_CHILDREN adds the whole descendant list, and any other scope adds
	 * nothing either. The HashSet drops duplicates, so the result order is arbitrary.
	 */
	public List<String> getConfChildDevicesForDeletion(List<String> devices){
		long startTime = System.currentTimeMillis();
		Set<String> childDevices = new HashSet<>();
		// An exception for one device is logged, and the loop goes on with the remaining devices.
		ConfConstants.LOGOUT.log(Level.INFO, "ConfV2Util.getConfChildDevicesForDeletion() :: devices :: {0}", devices);
		for (String deviceMOName : devices) {
			try {
				// A name found in neither cache yields a null type, which goes to isConfV2Template
				// as is.
				String deviceType = getConfDeviceTypeFromCache(deviceMOName);
				if(!ConfTemplateProvider.getInstance().isConfV2Template(deviceType)){
					continue;
				}
				DeviceTemplateConfig deviceTemplateConfig = ConfTemplateProvider.getInstance().getTemplateXML(deviceType);
				if(deviceTemplateConfig.getChildDeviceTypes().isEmpty()){
					ConfConstants.LOGOUT.log(Level.INFO, "ConfV2Util.getConfChildDevicesForDeletion() :: deviceMOName :: {0} has no child device types configured, skipping.", deviceMOName);
					continue;
				}
				// A null delete scope throws here, and the per-device catch skips the device.
				if(deviceTemplateConfig.getDeleteScope().equals(ConfConstants.DELETE_SCOPE.SELF)){
					ConfConstants.LOGOUT.log(Level.INFO, "ConfV2Util.getConfChildDevicesForDeletion() :: delete-scope is 'self' for deviceMOName :: {0}, skipping child device deletion.", deviceMOName);
					continue;
				}
				if(deviceTemplateConfig.getDeleteScope().equals(ConfConstants.DELETE_SCOPE.ALL_CHILDREN)){
					ConfConstants.LOGOUT.log(Level.INFO, "ConfV2Util.getConfChildDevicesForDeletion() :: delete-scope is 'all-children' for deviceMOName :: {0}, fetching child devices for deletion.", deviceMOName);
					childDevices.addAll(getDevicesForDeletion(deviceTemplateConfig, deviceMOName));
				}
				// This logs the set gathered for all devices so far, not just this device's
				// children.
				ConfConstants.LOGOUT.log(Level.INFO, "ConfV2Util.getConfChildDevicesForDeletion() :: deviceMOName :: {0} has child devices for deletion :: {1}", new Object[] { deviceMOName, childDevices });
			} catch (Exception e) {
				ConfConstants.LOGOUT.log(Level.SEVERE, "ConfV2Util.getConfChildDevicesForDeletion() :: Error in getting Child Devices for Deletion :: ", e);
			}
		}
		ConfConstants.LOGOUT.log(Level.FINE, "ConfV2Util.getConfChildDevicesForDeletion() :: Time taken : " + (System.currentTimeMillis() - startTime) + " ms");
		return new ArrayList<>(childDevices);
	}
	
	/**
	 * Works depth-first per child type. For example, if parent P has child type X with MOs x1 and
	 * x2, and X has scope ALL_CHILDREN and child type Y where x1 has y1, the result is [x1, x2,
	 * y1]. Duplicates are possible here; the caller's set removes them.
	 */
	private List<String> getDevicesForDeletion(DeviceTemplateConfig deviceTemplateConfig, String deviceMOName) throws ConfParsingException{
		List<String> currentChildDevices = new ArrayList<>();
		for(String childType: deviceTemplateConfig.getChildDeviceTypes()){
			DeviceTemplateConfig childDT = ConfTemplateProvider.getInstance().getTemplateXML(childType);
			// A preserved child type contributes neither its own MOs nor their descendants.
			if(childDT.isPreserveOnParentDelete()){
				continue;
			}
			List<String> thisChildMOs = OpenFWUtil.getInstance().getDirectChildMappingMOs(deviceMOName, childType);
			currentChildDevices.addAll(thisChildMOs);
			
			// Direct children are already added at this point; only scope ALL_CHILDREN goes on to
			// descend into their children.
			if (childDT.getDeleteScope().equals(ConfConstants.DELETE_SCOPE.SELF)) {
				continue;
			}
			if(!childDT.getDeleteScope().equals(ConfConstants.DELETE_SCOPE.ALL_CHILDREN)){
				continue;
			}
			for (String childMOName : thisChildMOs) {
				List<String> childOfChild = getDevicesForDeletion(childDT, childMOName);
				if (childOfChild != null && !childOfChild.isEmpty()) {
					currentChildDevices.addAll(childOfChild);
				}
			}
			
		}
		return currentChildDevices;
	}
	
	/**
	 * Both caches are queried before checking. When both know the name, the device cache's type
	 * wins, and null means neither knows it.
	 */
	public String getConfDeviceTypeFromCache(String deviceMOName){
		DeviceCache deviceCache = DeviceCacheHandler.getInstance().getDevice(deviceMOName);
		LogicalEntity logicalEntity = LogicalEntityCacheHandler.getInstance().getLogicalEntityByName(deviceMOName);
		if(deviceCache != null) {
			return deviceCache.getDeviceType();
		}
		else if(logicalEntity != null) {
			return logicalEntity.getDeviceType();
		}
		return null;
	}
	
	/**
	 * Same precedence as the name overload, keyed by MOID instead.
	 */
	public String getConfDeviceTypeFromCache(Long moId){
		DeviceCache deviceCache = DeviceCacheHandler.getInstance().getDevice(moId);
		LogicalEntity logicalEntity = LogicalEntityCacheHandler.getInstance().getLogicalEntityByMOID(moId);
		if(deviceCache != null) {
			return deviceCache.getDeviceType();
		}
		else if(logicalEntity != null) {
			return logicalEntity.getDeviceType();
		}
		return null;
	}

	/**
	 * Touches only the table-name map, so isLogicalEntityType stays false for a new type until
	 * addOrUpdateLogicalEntityIDCache is also called.
	 */
	public synchronized void addOrUpdateLogicalEntityCache(String logicalEntity, String name){
		confLogicalEntityDTTableCache.put(logicalEntity, name);
	}
	
	public synchronized String getDTTableNameForLogicalEntity(String logicalEntity){
		return confLogicalEntityDTTableCache.get(logicalEntity);
	}
	
	public synchronized void addOrUpdateLogicalEntityIDCache(String logicalEntity, long id){
		confLogicalEntityIDCache.put(logicalEntity, id);
	}
	
	/**
	 * Returns the map's live key view, not a copy: later adds show up in it, and after a reload it
	 * still reflects the replaced map.
	 */
	public synchronized Set<String> getAllLogicalEntityTypes() {
		return confLogicalEntityIDCache.keySet();
	}
	
	/**
	 * Checks the ID map only; a type present only in the table-name map counts as not a logical
	 * entity.
	 */
	public synchronized boolean isLogicalEntityType(String logicalEntity) {
		return confLogicalEntityIDCache.containsKey(logicalEntity);
	}
	
	public synchronized Long getIDForLogicalEntity(String logicalEntity){
		return confLogicalEntityIDCache.get(logicalEntity);
	}

	/**
	 * The cast is outside updatePolledData's try, so an element that is not PolledData throws out
	 * of this loop and leaves later elements unchanged.
	 */
	public void updatePolledDataForConfFWDevices(Vector devicePolledDataVec) {
		for(int i=0;i<devicePolledDataVec.size();i++){
			PolledData polledData = (PolledData) devicePolledDataVec.get(i);
			updatePolledData(polledData);
		}
	}

	/**
	 * Changes the PolledData in place and only for V2 templates. It can only set a PD inactive,
	 * never active again. For the PD named stat, it sets the RESTAPIV3 group under the RESTAPI
	 * protocol and fills an empty policy name from the device type's category.
	 */
	private void updatePolledData(PolledData polledData) {
		String pdName = polledData.getName();
		String deviceType = getConfDeviceTypeFromCache(polledData.getAgent());
		if(deviceType == null){
			ConfConstants.LOGOUT.log(Level.WARNING, "ConfV2Util.updatePolledData() :: DeviceType is null from cache for device :: {0}", polledData.getAgent());
			return;
		}
		try {
			DeviceTemplateConfig dtConfig = ConfTemplateProvider.getInstance().getTemplateXML(deviceType);
			if(dtConfig.isConfV2()){
				ConfConstants.LOGOUT.log(Level.INFO, "ConfV2Util.updatePolledData() :: Updating PD for ConfFW device MOID :: {0} of type :: {1} to PD :: {2}", new Object[] { polledData.getAgent(), deviceType, dtConfig.getDeviceType() });
				if(isPDShouldBeDisabled(deviceType, pdName)){
					ConfConstants.LOGOUT.log(Level.FINE, "ConfV2Util.updatePolledData() :: Disabling PD :: {0} for ConfFW device MOID :: {1} of type :: {2}", new Object[] { pdName, polledData.getAgent(), deviceType });
					polledData.setActive(false);
				}
				
				if(pdName.equals("stat")){
					// A null protocol throws here, and the outer catch skips the policy step for
					// this PD.
					if(dtConfig.getProtocol().equals("RESTAPI")) {
						polledData.setGroupName("RESTAPIV3");
					}
					// An existing non-empty policy name is kept; a failed category or policy
					// lookup is logged and leaves the name unset.
					if(polledData.getPolicyName()==null || polledData.getPolicyName().isEmpty()){
						try {
							String category = DevicePackageHandler.getInstance().getCategoryNameForDeviceType(deviceType);
							String policyName = CategoryHandler.getInstance().getPolicyName(category);
							ConfConstants.LOGOUT.log(Level.INFO, "ConfV2Util.updatePolledData() :: Setting policy name :: {0} for PD :: {1} for ConfFW device MOID :: {2} of type :: {3}", new Object[] { policyName, pdName, polledData.getAgent(), deviceType });
							polledData.setPolicyName(policyName);
						}
						catch(Exception e){
							ConfConstants.LOGERR.log(Level.SEVERE, "ConfV2Util.updatePolledData() :: Exception while fetching category for device type :: "+deviceType, e);
						}
					}
				}
			}
		} catch (Exception e) {
			ConfConstants.LOGERR.log(Level.SEVERE, "ConfV2Util.updatePolledData() :: Exception while updating PD for ConfFW device MOID :: "+polledData.getAgent()+" of type :: "+deviceType, e);
		}
		
		
	}

    
}

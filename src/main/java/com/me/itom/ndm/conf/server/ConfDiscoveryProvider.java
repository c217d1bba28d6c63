/*
 * Runs discovery or rediscovery of a device described by a device template. It loads the
 * template's data collector class by reflection, collects data synchronously or through the
 * collector's async path, and persists the XML response through ConfDBPersistence when collection
 * succeeds. After its own persist succeeds, persistData discovers each child device type with a
 * child provider that shares this provider's DataObject, either one at a time or in parallel, and
 * turns any child failure into a ConfException. Only a provider built with isChildDiscovery false
 * writes the shared DataObject to the database and sends it to central. Results and failures
 * return to the caller as keys in the response map, mainly status, failureReason and
 * dbPersistStatus.
 */
package com.me.itom.ndm.conf.server;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.WritableDataObject;
import com.me.itom.ndm.conf.ConfConstants;
import com.me.itom.ndm.conf.ConfException;
import com.me.itom.ndm.conf.ConfUtil;
import com.me.itom.ndm.conf.config.DeviceTemplateConfig;
import com.me.itom.ndm.conf.xmlparser.ConfTemplateProvider;
import com.me.itom.ndm.eum.fw.AbstractDataCollector;
import com.me.itom.ndm.eum.fw.DCStatusCode;
import com.me.itom.ndm.eum.fw.EUMNotifier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.stream.Collectors;

public class ConfDiscoveryProvider implements EUMNotifier{
    private final DeviceTemplateConfig deviceTemplateConfig;
    /**
     * Passed to ConfDBPersistence on each persist and handed to every child provider this one
     * creates, so one DataObject serves a whole parent-and-children discovery.
     */
    private DataObject dobj;
    /**
     * When true, persistData skips DataAccess.update and the send to central, leaving both to the
     * provider that created this one.
     */
    private boolean isChildDiscovery = false;

    /**
     * Top-level provider: it starts with an empty WritableDataObject and writes it itself after a
     * successful persist.
     */
    public ConfDiscoveryProvider(DeviceTemplateConfig deviceTemplateConfig) {
        this.deviceTemplateConfig = deviceTemplateConfig;
        this.dobj = new WritableDataObject();
        this.isChildDiscovery = false;
    }
    /**
     * Used for child providers; the caller's DataObject reference is stored as is, so persistence
     * work lands in the parent's object.
     */
    public ConfDiscoveryProvider(DeviceTemplateConfig deviceTemplateConfig, DataObject dobj, boolean isChildDiscovery) {
            this.deviceTemplateConfig = deviceTemplateConfig;
            this.dobj = dobj;
            this.isChildDiscovery = isChildDiscovery;
    }

    /**
     * Returns the collector's response map. On success it gains dbPersistStatus, propagationProps
     * and possibly moProps; on a persist failure it gains a persist status and failureReason. A
     * bad protocol, a collector that cannot be instantiated, or any exception from the collector
     * is thrown as ConfException instead of being returned.
     */
    public HashMap doDiscovery(Hashtable config) throws ConfException {
        long discoveryStartedTime = System.currentTimeMillis();
        ConfConstants.LOGOUT.log(Level.INFO, "ConfDiscoveryProvider.doDiscovery() :: Going to perform discovery for device type :: {0}", this.deviceTemplateConfig.getDeviceType());
        // Child calls read additionalProps back from this table, and Hashtable rejects null
        // values, so an empty Properties is supplied when the caller gave none.
        if(config.get("additionalProps")==null){
            config.put("additionalProps",new Properties());
        }
        // Hashtable rejects a null here too, so a template without data collector XML fails with
        // NullPointerException before any collection starts.
        config.put("dcXML", this.deviceTemplateConfig.getDataCollectorXML());
        String protocol = deviceTemplateConfig.getProtocol();
        if(protocol!=null && !protocol.isEmpty()){
            HashMap responseMap = new HashMap();
            AbstractDataCollector dataCollectorObj;
            // RESTAPI is the only accepted protocol; a null or empty protocol falls to the else
            // branch at the end and is reported as undefined.
            if(!protocol.equals("RESTAPI")){
                throw new ConfException("Unsupported protocol: " + protocol);
            }
            try{
                // The collector class needs a no-argument constructor; any reflection failure,
                // including a missing class or a type that is not an AbstractDataCollector,
                // becomes a ConfException.
                dataCollectorObj = (AbstractDataCollector) Class.forName(deviceTemplateConfig.getDataCollectorClass()).getDeclaredConstructor().newInstance();
            } catch(Exception e){
                throw new ConfException("Exception occurred while instantiating the datacollector class to discover device ", e);
            }
            try{
                if(!this.deviceTemplateConfig.isDiscoverAsync()){
                    ConfConstants.LOGOUT.log(Level.INFO, "ConfDiscoveryProvider.doDiscovery() :: Going to perform synchronous discovery for device type :: {0}", this.deviceTemplateConfig.getDeviceType());
                    responseMap = dataCollectorObj.discover(config);
                }else{
                    ConfConstants.LOGOUT.log(Level.INFO, "ConfDiscoveryProvider.doDiscovery() :: Going to perform asynchronous discovery for device type :: {0}", this.deviceTemplateConfig.getDeviceType());
                    // In async mode this provider is passed as the notifier along with the
                    // template's executor; a null executor would be rejected by Hashtable and
                    // surface as ConfException.
                    config.put("notifier",this);
                    config.put("executorService",this.deviceTemplateConfig.getExecServiceObj());
                    responseMap = dataCollectorObj.asyncDiscover(config);
                }
                ConfConstants.LOGOUT.log(Level.FINE, "ConfDiscoveryProvider.doDiscovery() :: Response data from discover XML Response :: {0} & Status :: {1}", new Object[]{responseMap.get("xmlResponse"), responseMap.get("status")});
            } catch(Exception e){
                throw new ConfException("Exception occurred while trying to discover device ", e);
            }
            try{
                // The collector status is compared by code, so persistence runs only for
                // DATA_COLLECTION_SUCCESS; any other response comes back unchanged.
                if(DCStatusCode.DATA_COLLECTION_SUCCESS.getCode().equals(responseMap.get("status"))){
                    Map<String, Object> dbResMap = this.persistData(responseMap,config,false);
                    responseMap.put("dbPersistStatus",dbResMap.get("status"));
                    // A persist failure overwrites status, so callers see the database outcome
                    // rather than the earlier collection success.
                    if(!DCStatusCode.DB_PERSIST_SUCCESS.getCode().equals(dbResMap.get("status"))){
                        responseMap.put("status",dbResMap.get("status"));
                        responseMap.put("failureReason",dbResMap.get("failureReason"));
                    }else{
                        responseMap.put("propagationProps",dbResMap.get("propagationProps"));
                        if(dbResMap.containsKey("moProps")){
                            responseMap.put("moProps",dbResMap.get("moProps"));
                        }
                    }
                }else{
                    ConfConstants.LOGOUT.log(Level.SEVERE, "ConfDiscoveryProvider.doDiscovery() :: Discovery failed for device type :: {0}, hence skipping DB persist", this.deviceTemplateConfig.getDeviceType());
                }
            } catch(Exception e){
                responseMap.put("status",DCStatusCode.DB_PERSIST_FAILURE.getCode());
                responseMap.put("failureReason",e.getMessage());
                ConfConstants.LOGERR.log(Level.SEVERE, "ConfDiscoveryProvider.doDiscovery() :: Exception occurred while trying to persist data for device type :: " + this.deviceTemplateConfig.getDeviceType(), e);
                return responseMap;
            }finally {
                ConfConstants.LOGOUT.log(Level.INFO, "ConfDiscoveryProvider.doDiscovery() :: Discovery completed for device type :: {0} in {1} ms", new Object[]{this.deviceTemplateConfig.getDeviceType(), System.currentTimeMillis() - discoveryStartedTime});
            }
            return responseMap;
        }else{
            throw new ConfException("Protocol is not defined in the device template");
        }
    }

    /**
     * Mirrors doDiscovery step by step; it differs only in passing true to asyncDiscover and to
     * persistData, so ConfDBPersistence and the child calls run in rediscovery mode.
     */
    public HashMap doRediscovery(Hashtable config) throws ConfException {
        long rediscoveryStartedTime = System.currentTimeMillis();
        ConfConstants.LOGOUT.log(Level.INFO, "ConfDiscoveryProvider.doRediscovery() :: Going to perform rediscovery for device type :: {0}", this.deviceTemplateConfig.getDeviceType());
        if(config.get("additionalProps")==null){
            config.put("additionalProps",new Properties());
        }
        config.put("dcXML", this.deviceTemplateConfig.getDataCollectorXML());
        String protocol = deviceTemplateConfig.getProtocol();
        if(protocol!=null && !protocol.isEmpty()){
            HashMap responseMap = new HashMap();
            AbstractDataCollector dataCollectorObj;
            if(!protocol.equals("RESTAPI")){
                throw new ConfException("Unsupported protocol: " + protocol);
            }
            try{
                dataCollectorObj = (AbstractDataCollector) Class.forName(deviceTemplateConfig.getDataCollectorClass()).getDeclaredConstructor().newInstance();
            } catch(Exception e){
                throw new ConfException("Exception occurred while instantiating the datacollector class to rediscover device ", e);
            }
            try{
                if(!this.deviceTemplateConfig.isDiscoverAsync()){
                    ConfConstants.LOGOUT.log(Level.INFO, "ConfDiscoveryProvider.doRediscovery() :: Going to perform synchronous rediscovery for device type :: {0}", this.deviceTemplateConfig.getDeviceType());
                    responseMap = dataCollectorObj.discover(config);
                }else{
                    ConfConstants.LOGOUT.log(Level.INFO, "ConfDiscoveryProvider.doRediscovery() :: Going to perform asynchronous rediscovery for device type :: {0}", this.deviceTemplateConfig.getDeviceType());
                    config.put("notifier",this);
                    config.put("executorService",this.deviceTemplateConfig.getExecServiceObj());
                    responseMap = dataCollectorObj.asyncDiscover(config, true);
                }
                ConfConstants.LOGOUT.log(Level.FINE, "ConfDiscoveryProvider.doRediscovery() :: Response data from rediscovery XML Response :: {0} & Status :: {1}", new Object[]{responseMap.get("xmlResponse"), responseMap.get("status")});
            } catch(Exception e){
                throw new ConfException("Exception occurred while trying to rediscover device ", e);
            }
            try{
                if(DCStatusCode.DATA_COLLECTION_SUCCESS.getCode().equals(responseMap.get("status"))){
                    Map<String, Object> dbResMap = this.persistData(responseMap,config,true);
                    responseMap.put("dbPersistStatus",dbResMap.get("status"));
                    if(!DCStatusCode.DB_PERSIST_SUCCESS.getCode().equals(dbResMap.get("status"))){
                        responseMap.put("status",dbResMap.get("status"));
                        responseMap.put("failureReason",dbResMap.get("failureReason"));
                    }else{
                        responseMap.put("propagationProps",dbResMap.get("propagationProps"));
                        if(dbResMap.containsKey("moProps")){
                            responseMap.put("moProps",dbResMap.get("moProps"));
                        }
                    }
                }else{
                    ConfConstants.LOGOUT.log(Level.SEVERE, "ConfDiscoveryProvider.doRediscovery() :: Rediscovery failed for device type :: {0}, hence skipping DB persist", this.deviceTemplateConfig.getDeviceType());
                }
            } catch(Exception e){
                responseMap.put("status",DCStatusCode.DB_PERSIST_FAILURE.getCode());
                responseMap.put("failureReason",e.getMessage());
                ConfConstants.LOGERR.log(Level.SEVERE, "ConfDiscoveryProvider.doRediscovery() :: Exception occurred while trying to persist data for device type :: " + this.deviceTemplateConfig.getDeviceType(), e);
                return responseMap;
            }finally {
                ConfConstants.LOGOUT.log(Level.INFO, "ConfDiscoveryProvider.doRediscovery() :: Rediscovery completed for device type :: {0} in {1} ms", new Object[]{this.deviceTemplateConfig.getDeviceType(), System.currentTimeMillis() - rediscoveryStartedTime});
            }
            return responseMap;
        }else{
            throw new ConfException("Protocol is not defined in the device template");
        }
    }

    /**
     * Builds a ConfDBPersistence from the response's xmlResponse, the caller's credentialDetails
     * and this template, and runs it against the shared DataObject. Children are discovered only
     * when this device persisted successfully; otherwise the persistence result is returned as is
     * and no child is touched.
     */
    protected Map<String,Object> persistData(HashMap responseMap,Hashtable config, boolean isRediscovery) throws ConfException {
        long dbPersistStartTime = System.currentTimeMillis();
        Properties credentialDetails = (Properties)config.get("credentialDetails");
        // A response without xmlResponse throws NullPointerException at toString. doDiscovery and
        // doRediscovery turn that into DB_PERSIST_FAILURE, but storeDataForAsyncDiscover catches
        // only ConfException, so there it propagates.
        ConfDBPersistence confDBPersistence = new ConfDBPersistence(responseMap.get("xmlResponse").toString(),credentialDetails,deviceTemplateConfig,isRediscovery);
        Map<String,Object> dbResMap = confDBPersistence.persistData(dobj);
        ConfConstants.LOGOUT.log(Level.FINE, "ConfDiscoveryProvider.persistData() :: DB Processing completed for device type :: {0} in {1} ms", new Object[]{this.deviceTemplateConfig.getDeviceType(), System.currentTimeMillis() - dbPersistStartTime});
        if(DCStatusCode.DB_PERSIST_SUCCESS.getCode().equals(dbResMap.get("status"))){
            List<Map<String, Object>> allChildResults = doChildCallBack(deviceTemplateConfig,config,dbResMap,isRediscovery);
            // Child statuses hold DCStatusCode constants rather than codes, so they are compared
            // with the enum itself; an empty child list yields no failure.
            boolean anyChildFailed = allChildResults.stream().anyMatch(status -> !DCStatusCode.DB_PERSIST_SUCCESS.equals(status.get("status")));
            if(anyChildFailed){
                ConfConstants.LOGERR.log(Level.SEVERE, "ConfDiscoveryProvider.persistData() :: Child discovery failed for one or more child devices for device type :: {0}", this.deviceTemplateConfig.getDeviceType());
                // The message uses the first failed child's failureReason when it has one.
                throw new ConfException(allChildResults.stream().filter(s -> !DCStatusCode.DB_PERSIST_SUCCESS.equals(s.get("status")) && s.get("failureReason")!=null).map(s -> s.get("failureReason").toString()).findFirst().orElse("Child discovery failed for one or more child devices"));
            }
            // Children run with isChildDiscovery true and skip this block, so the DataObject they
            // share is written once, by the top-level provider, after every child has finished.
            if (!isChildDiscovery){
                try {
                    ConfConstants.LOGOUT.log(Level.FINE, "ConfDiscoveryProvider.persistData() :: dobj :: {0}", dobj);
                    if(!dobj.isEmpty()) {
                        // The database update receives a clone, while the send to central receives
                        // the original object.
                        DataAccess.update((DataObject) dobj.clone());
                        ConfUtil.sendConfDataToCentral(dobj);
                    }
                } catch (Exception e) {
                    ConfConstants.LOGERR.log(Level.SEVERE, "ConfDiscoveryProvider.persistData() :: Exception occurred while trying to persist data for device type :: " + this.deviceTemplateConfig.getDeviceType(), e);
                    throw new ConfException("Exception occurred while trying to persist data ", e);
                }
            }
        }
        return dbResMap;
    }

    /**
     * Discovers each child device type listed in the parent template and returns one status map
     * per child, holding a DCStatusCode under status and, on failure, a failureReason. In
     * sequential mode it throws at the first failed child. In async mode it waits for all children
     * and never throws for a child failure, leaving that check to persistData.
     */
    protected List<Map<String,Object>> doChildCallBack(DeviceTemplateConfig parentConfig,Hashtable parentConfigMap, Map<String,Object> dbResMap,boolean isRediscovery) throws ConfException{
        List<String> childDeviceTypes = parentConfig.getChildDeviceTypes();
        boolean childAsync = parentConfig.isChildAsync();
        List<CompletableFuture<Map<String, Object>>> futures = new ArrayList<>();
        List<Map<String, Object>> allChildResults = new ArrayList<>();
        for (String childDC : childDeviceTypes) {
            ConfConstants.LOGOUT.log(Level.INFO, "ConfDiscoveryProvider.doChildCallBack() :: Going to perform child discovery for device type :: {0}", childDC);
            // supplyAsync without an executor runs on the common ForkJoinPool; any Exception
            // inside is caught and recorded as a failure status, so the future completes normally.
            CompletableFuture<Map<String, Object>> future = CompletableFuture.supplyAsync(() -> {
                Map<String, Object> responseStatus = new HashMap<>();
                try {
                    DeviceTemplateConfig childDTConfig = ConfTemplateProvider.getInstance().getTemplateXML(childDC);
                    // The child provider comes from the factory overload that takes a DataObject,
                    // which accepts only V1 templates; a non-V1 child template throws
                    // ConfException and is recorded as a child failure.
                    ConfDiscoveryProvider confDiscoveryProvider = getConfDiscoveryProviderForChild(childDTConfig);
                    Hashtable childConfig = new Hashtable();
                    // Hashtable rejects nulls, so a parent without credentialDetails makes this
                    // line throw, and the child ends as a failure with the generic message.
                    childConfig.put("credentialDetails", parentConfigMap.get("credentialDetails"));
                    childConfig.put("deviceType", childDC);
                    childConfig.put("parentDeviceType", parentConfig.getDeviceType());
                    childConfig.put("additionalProps", parentConfigMap.get("additionalProps"));
                    // With a propagation key set, the child gets a fresh Properties holding only
                    // the parent's propagationProps under that key, replacing the parent's
                    // additionalProps rather than adding to them; Properties rejects a null value,
                    // so missing propagationProps ends as a child failure.
                    if (parentConfig.getResponsePropagationKey() != null) {
                        Properties tempAddProps = new Properties();
                        tempAddProps.put(parentConfig.getResponsePropagationKey(), dbResMap.get("propagationProps"));
                        childConfig.put("additionalProps", tempAddProps);
                    }
                    HashMap respMap = null;
                    if(isRediscovery) {
                        respMap = confDiscoveryProvider.doRediscovery(childConfig);
                    }else{
                        respMap = confDiscoveryProvider.doDiscovery(childConfig);
                    }
                    // Success is judged by dbPersistStatus, which doDiscovery sets only when
                    // collection succeeded and persist ran; a child whose collection failed has
                    // none and counts as a failure, carrying whatever failureReason it returned,
                    // possibly null.
                    if(DCStatusCode.DB_PERSIST_SUCCESS.getCode().equals(respMap.get("dbPersistStatus"))){
                        responseStatus.put("status", DCStatusCode.DB_PERSIST_SUCCESS);
                    }else{
                        responseStatus.put("status", DCStatusCode.DB_PERSIST_CHILD_FAILURE);
                        responseStatus.put("failureReason", respMap.get("failureReason"));
                    }
                } catch (Exception e) {
                    ConfConstants.LOGERR.log(Level.SEVERE, "ConfDiscoveryProvider.doChildCallBack() :: Exception occurred while performing child discovery for deviceType :: " + childDC, e);
                    responseStatus.put("status", DCStatusCode.DB_PERSIST_CHILD_FAILURE);
                    // The exception's own message is only logged; the failure reason passed on
                    // names just the child device type.
                    responseStatus.put("failureReason", "Error occurred while performing child discovery for deviceType: " + childDC);
                }
                return responseStatus;
            });
            futures.add(future);
            // Sequential mode joins each child before the next one is submitted, so children run
            // one at a time, and the first failure throws before later child types are started.
            if (!childAsync) {
                Map<String, Object> childStatus = future.join();
                allChildResults.add(childStatus);
                if (!DCStatusCode.DB_PERSIST_SUCCESS.equals(childStatus.get("status"))) {
                    ConfConstants.LOGERR.log(Level.SEVERE, "ConfDiscoveryProvider.doChildCallBack() :: Child discovery failed for device type :: {0}, status :: {1}", new Object[]{childDC, childStatus.get("status")});
                    throw new ConfException(childStatus.get("failureReason")!=null?childStatus.get("failureReason").toString():"Child discovery failed for device type: " + childDC);
                }
            }
        }
        if(childAsync) {
            // allOf completes once every child future is done; results are then joined in the
            // order of childDeviceTypes, and join does not throw here because each supplier
            // catches Exception itself.
            CompletableFuture<List<Map<String, Object>>> allChildFutures = CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).thenApply(v -> futures.stream().map(CompletableFuture::join).collect(Collectors.toList()));
            allChildResults = allChildFutures.join();
        }
        return allChildResults;
    }


    /**
     * Persists a result that arrives after asynchronous collection, using the same persistData
     * path as the synchronous flow. Failures are only logged because nothing is returned to a
     * caller. Only ConfException is caught, so other runtime exceptions from persistence reach the
     * thread that called this.
     */
    public void storeDataForAsyncDiscover(HashMap responseMap, Hashtable config, boolean isRediscovery)
    {
        ConfConstants.LOGOUT.log(Level.FINE, "ConfDiscoveryProvider.storeDataForAsyncDiscover() :: Response data from storeData XML Response :: {0} & Status :: {1}", new Object[]{responseMap.get("xmlResponse"), responseMap.get("status")});
        if(DCStatusCode.DATA_COLLECTION_SUCCESS.getCode().equals(responseMap.get("status"))){
            try{
                Map<String, Object> dbResMap = this.persistData(responseMap,config,isRediscovery);
                ConfConstants.LOGOUT.log(Level.FINE, "ConfDiscoveryProvider.storeDataForAsyncDiscover() :: Response data after persistence :: {0}", dbResMap);
                if(!DCStatusCode.DB_PERSIST_SUCCESS.getCode().equals(dbResMap.get("status"))){
                    ConfConstants.LOGOUT.log(Level.SEVERE, "ConfDiscoveryProvider.storeDataForAsyncDiscover() :: DB persist failed for device type :: {0}", this.deviceTemplateConfig.getDeviceType());
                }
            } catch(ConfException e){
                ConfConstants.LOGERR.log(Level.SEVERE, "ConfDiscoveryProvider.storeDataForAsyncDiscover() :: Exception occurred while persisting data for device type :: " + this.deviceTemplateConfig.getDeviceType(), e);
            }
        }else{
            ConfConstants.LOGOUT.log(Level.SEVERE, "ConfDiscoveryProvider.storeDataForAsyncDiscover() :: Discovery failed for device type :: {0}, hence skipping DB persist", this.deviceTemplateConfig.getDeviceType());
        }
    }

    /**
     * Protected so a subclass can supply a different child provider; this default shares the
     * DataObject and marks the child so that it skips the final database write.
     */
    protected ConfDiscoveryProvider getConfDiscoveryProviderForChild(DeviceTemplateConfig childDTConfig) throws ConfException {
        return ConfDiscoveryProviderFactory.create(childDTConfig, dobj, true);
    }

    /**
     * Always throws, whatever the config: this provider offers no on-demand API requests.
     */
    public HashMap doOnDemandApiRequest(Hashtable config) throws ConfException{
      throw new ConfException("On demand API request is not supported in V1 device template type");
    }
}

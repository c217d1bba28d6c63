/*
 * Declares the steps a processor supplies for collected device data: default values, key lists for
 * managed-object properties, a per-row step with a step before and after it, and helpers for
 * managed-object names, state, polled-data input and events. Rows are maps of column names to
 * string values, and the isUpdate flag is passed to every row step.
 */
package com.me.itom.ndm.conf.server;

import com.adventnet.nms.eventdb.Event;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.persistence.DataObject;
import com.me.itom.ndm.conf.ConfException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public interface ConfDCProcessor {
    
    public void populateDefaultValues();

    public Map<String, String> getDefaultValues();
    
    public List<String> getMoObjMandatePropsKey(String resourceName);

    /**
     * Receives the whole list of rows before any per-row call and may reject the batch by throwing
     * ConfException.
     */
    public void preProcessData(List<HashMap<String, String>> dataMapList, boolean isUpdate) throws ConfException;
    
    public List<String> getMoObjDefaultPropsKey(String resourceName, List<String> mandatePropsKey);
    
    public Properties populatePropsFromCache(String resourceName, List<String> moObjKeys, List<String> mandatePropsKey);
    
    public boolean processRowData(HashMap<String, String> data, boolean isUpdate) throws ConfException;
    
    public boolean processRowData(HashMap<String, String> data, boolean isUpdate, DataObject dataObject) throws ConfException;
    
    /**
     * This overload adds a DataObject and a nested map from a string key to column names to sets
     * of values; the shorter form below omits both.
     */
    public void postProcessData(List<HashMap<String, String>> rowDataMapList, Properties paramMap, Properties mandateMap, boolean isUpdate, Map<String, Map<String, Set<String>>> uniqueIdVsCol, DataObject dataObject) throws ConfException;
    
    public String generateMoName(String id);
    
    public void processMOData(HashMap<String, String> rowData);
    
    public void postProcessData(List<HashMap<String, String>> rowDataMapList, Properties paramMap, Properties mandateMap, boolean isUpdate) throws ConfException;

    public String getReportingServerForMO(Long deviceId, String resourceName, String entityName);
    
    public void updateMOStateAndStatus(ManagedObject managedObject, String statusMessage) throws ConfException;

    public HashMap<String, String> getDataForPD(ConfDeviceDO deviceDO);

    public Event generateEventForLogicalEntity(ManagedObject managedObject) throws ConfException;

}

package com.me.itom.ndm.conf.celona;

import com.adventnet.me.opmanager.wireless.api.CelonaAPIUtil;
import com.me.itom.ndm.conf.ConfConstants;
import com.me.itom.ndm.conf.ConfException;
import com.me.itom.ndm.conf.config.DeviceTemplateConfig;
import com.me.itom.ndm.conf.server.DefaultConfDCProcessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

/**
 * Celona-specific hooks for the data collection flow. Behaviour branches on the template's device
 * type name, compared ignoring case.
 */
public class CelonaProcessor extends DefaultConfDCProcessor {

	public CelonaProcessor(DeviceTemplateConfig deviceTemplateConfig) {
		super(deviceTemplateConfig);
	}

	/**
	 * Pre-processes the given data for Celona.
	 *
	 * @param data            the list of HashMaps containing the data to be preprocessed
	 * @param isRediscovery   indicates whether the discovery is a rediscovery
	 * @throws ConfException if an error occurs during preprocessing
	 */
	@Override
	public void preProcessData(List<HashMap<String, String>> data, boolean isRediscovery) throws ConfException {
		if (data == null) {
			return;
		}
		// An explicit iterator is used so rows can be removed while walking the list. Removing
		// through the list itself inside this loop would throw ConcurrentModificationException.
		Iterator<HashMap<String, String>> itr = data.iterator();
		List seenIpAddresses = new ArrayList<>();
		while (itr.hasNext()) {
			// A failure on one row is logged and the loop continues with the next row, so one bad
			// row does not stop the rest.
			try {
				HashMap<String, String> row = itr.next();
				// Drop rows with an empty or already seen IP address for Edge Express and Access Points
				if (deviceTemplateConfig.getDeviceType().equalsIgnoreCase("Celona Edge Express") || deviceTemplateConfig.getDeviceType().equalsIgnoreCase("Celona Access Points")) {
					if (row.containsKey("ipAddress") && row.get("ipAddress").isEmpty()) {
						itr.remove();
					} else if (seenIpAddresses.contains(row.get("ipAddress"))) {
						itr.remove();
					}
					seenIpAddresses.add(row.get("ipAddress"));
				}
			} catch (Exception e) {
				ConfConstants.LOGERR.log(Level.SEVERE, "CelonaProcessor.preProcessData() :: Exception occurred while processing pre data",e);
			}
		}
	}

	/**
	 * Processes the row data for Celona devices.
	 * 
	 * This method checks the device type and performs necessary processing on the data.
	 * For Celona Edge Express and Celona Access Points, the method returns false if the data contains an empty "ipAddress" property.
	 * For Celona Orchestrator, it adds a default "ipAddress" property with the value "0.0.0.0" to the data.
	 * 
	 * @param data the HashMap containing the data to be processed
	 * @param isRediscovery a boolean indicating whether the method is called during rediscovery
	 * @return true if the data processing is successful, false otherwise
	 * @throws ConfException if there is an exception during the configuration process
	 */
	@Override
	public boolean processRowData(HashMap<String, String> data, boolean isRediscovery) throws ConfException {
		// For these two types, a row whose ipAddress key is present but empty is rejected. A row
		// without the key is still accepted.
		if (deviceTemplateConfig.getDeviceType().equalsIgnoreCase("Celona Edge Express") || deviceTemplateConfig.getDeviceType().equalsIgnoreCase("Celona Access Points")) {
			if (data.containsKey("ipAddress") && "".equalsIgnoreCase(data.get("ipAddress"))
					&& data.get("ipAddress").isEmpty()) {
				return false;
			}
		}
		if (deviceTemplateConfig.getDeviceType().equalsIgnoreCase("Celona Orchestrator")) {
			try {
				data.put("ipAddress", "0.0.0.0");
			} catch (Exception e) {
				ConfConstants.LOGERR.log(Level.SEVERE, "CelonaProcessor.processRowData() :: Exception occurred while processing row data",e);
			}
		}
		return true;
	}

	/**
	 * Populates the Properties object with values retrieved from the Celona device cached properties.
	 *
	 * @param ip                 the IP address of the Celona device
	 * @param cacheAttributeName the list of cache attribute names to retrieve
	 * @param uvgRefName         the list of UVG reference names to populate in the Properties object
	 * @return the populated Properties object
	 */
	@Override
	public Properties populatePropsFromCache(String ip, List<String> cacheAttributeName, List<String> uvgRefName) {
		// The parent result is complete when it holds one entry per requested attribute. Only
		// otherwise is the Celona cache read.
		Properties props = super.populatePropsFromCache(ip, cacheAttributeName, uvgRefName);
		if (props.size() == cacheAttributeName.size()) {
			return props;
		}
		try {
			// A null or blank address returns whatever the parent found.
			if(ip == null || ip.trim().equals("")) {
				return props;
			}
			Map celonaProps = CelonaAPIUtil.getInstance().getDatacollectionCacheProps(ip);
			if(celonaProps == null || celonaProps.isEmpty()) {
				ConfConstants.LOGOUT.log(Level.WARNING, "CelonaProps.populatePropsFromCache() :: No properties found in cache for agent: {0}",ip);
				return props;
			}
			// cacheAttributeName and uvgRefName are paired by index, so uvgRefName must be at
			// least as long. Attributes absent from the Celona cache leave props unchanged. A
			// non-String value throws ClassCastException, which is caught below, and the entries
			// gathered so far are returned.
			for (int i = 0; i < cacheAttributeName.size(); i++) {
				String key = cacheAttributeName.get(i);
				String value = (String) celonaProps.get(key);
				if (value != null) {
					props.put(uvgRefName.get(i), value);
				}
			}

		} catch (Exception e) {
			ConfConstants.LOGERR.log(Level.SEVERE, "CelonaProps.populatePropsFromCache() :: Exception occurred while populating properties from cache", e);
		}
		return props;
	}
}

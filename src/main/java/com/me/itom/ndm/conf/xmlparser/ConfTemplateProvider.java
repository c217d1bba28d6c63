package com.me.itom.ndm.conf.xmlparser;

import com.me.itom.ndm.conf.ConfConstants;
import com.me.itom.ndm.conf.ConfException;
import com.me.itom.ndm.conf.ConfUtil;
import com.me.itom.ndm.conf.config.DeviceTemplateConfig;
import com.me.itom.ndm.conf.server.ConfExecService;
import com.me.itom.ndm.conf.snap.model.DeviceSnapshot;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This class is responsible for providing all device template / conf related information to other components of the system.
 * It implements the singleton pattern to ensure that only one instance of this class is created.
 */
public class ConfTemplateProvider
{
    /**
     * Must stay volatile so the double-checked lock in getInstance never publishes a partly built
     * instance.
     */
    private static volatile ConfTemplateProvider confTemplateProvider = null;

    private Set<String> supportedProtocols = new HashSet<>();
    private List<String> confDevices = new ArrayList<>();
    private Map<String, String> deviceTemplatePathMap = new HashMap<>();
    private Map<String, List<String>> protocolDeviceMap = new HashMap<>();
    /**
     * Maps each child device template to its single parent; filled only as templates are loaded
     * through loadConfTemplate.
     */
    private Map<String, String> dtParentRelationshipCache = new HashMap<>();
    /**
     * Parent template to its direct children; the reverse of the parent cache.
     */
    private Map<String, List<String>> dtChildRelationshipCache = new HashMap<>();
    /**
     * Final because it doubles as the lock guarding template loading and cache clearing.
     */
    private final Map<String, DeviceTemplateConfig> deviceTemplateMap = new HashMap<>();
    private ConfExecService execServiceObj = null;

    private ConfTemplateProvider()
    {
        initialize();        
    }
    
    /**
     * Construction runs initialize, whose loaders log failures instead of throwing, so an instance
     * is returned even when the conf file cannot be read.
     */
    public static ConfTemplateProvider getInstance()
    {
        if (confTemplateProvider == null) {
            synchronized (ConfTemplateProvider.class) {
                if (confTemplateProvider == null) {
                    confTemplateProvider = new ConfTemplateProvider();
                }
            }
        }
        return confTemplateProvider;
    }

    private void initialize()
    {
        ConfConstants.LOGOUT.log(Level.INFO, "ConfTemplateProvider.initialize() :: Going to initialize the ConfTemplateProvider");
        execServiceObj = ConfExecService.getInstance();
        loadSupportedProtocols();
        loadConfDevices();
    }

    /**
     * This method will load the supported protocols from the conf file.
     */
    private void loadSupportedProtocols()
    {
        ConfConstants.LOGOUT.log(Level.INFO, "ConfTemplateProvider.loadSupportedProtocols() :: Loading supported protocols from {0}", ConfConstants.DEVICE_TYPE_CONF_PATH);

        try
        {
            Document devicesConfDoc = ConfUtil.parseXML(ConfConstants.DEVICE_TYPE_CONF_PATH);
            devicesConfDoc.getDocumentElement().normalize();
            // Only the first protocols element is read; if it is missing the cast value is null
            // and the exception is caught below, leaving the set empty.
            NodeList protocols  = ((Element) devicesConfDoc.getElementsByTagName(XMLConfigConstants.PROTOCOLS).item(0)).getElementsByTagName(XMLConfigConstants.PROTOCOL);

            for (int i = 0; i < protocols.getLength(); i++)
            {
                supportedProtocols.add(protocols.item(i).getAttributes().getNamedItem(XMLConfigConstants.NAME).getNodeValue());
            }
            // Wrapped only after every protocol is read; if an entry lacks a name attribute, the
            // set keeps the names read before it.
            supportedProtocols = Collections.unmodifiableSet(supportedProtocols);
        }
        catch (Exception e)
        {
            ConfConstants.LOGERR.log(Level.SEVERE, "ConfTemplateProvider.loadSupportedProtocols() :: Exception while loading supported protocols from "+ConfConstants.DEVICE_TYPE_CONF_PATH, e);
        }

    }

    /**
     * This method will load the conf devices from the conf file. 
     * It will also load and validate the template path for each device.
     */
    private void loadConfDevices()
    {
        ConfConstants.LOGOUT.log(Level.INFO, "ConfTemplateProvider.loadConfDevices() :: Loading conf devices from {0}", ConfConstants.DEVICE_TYPE_CONF_PATH);

        try
        {
            Document devicesConfDoc = ConfUtil.parseXML(ConfConstants.DEVICE_TYPE_CONF_PATH);
            devicesConfDoc.getDocumentElement().normalize();
            // As with protocols, only the first devices element is read.
            NodeList devices  = ((Element) devicesConfDoc.getElementsByTagName(XMLConfigConstants.DEVICES).item(0)).getElementsByTagName(XMLConfigConstants.DEVICE);

            for (int i = 0; i < devices.getLength(); i++)
            {
                String device = devices.item(i).getAttributes().getNamedItem(XMLConfigConstants.TYPE).getNodeValue();
                String deviceTemplate = devices.item(i).getAttributes().getNamedItem(XMLConfigConstants.TEMPLATE).getNodeValue();

                String templatePath = new File(ConfConstants.DEVICE_TEMPLATE_PATH + File.separator + deviceTemplate).getCanonicalPath();

                // The canonical path resolves any relative segments, so a template that leads
                // outside DEVICE_TEMPLATE_PATH is refused. This compares strings, so it relies on
                // DEVICE_TEMPLATE_PATH being in canonical form.
                if(!templatePath.startsWith(ConfConstants.DEVICE_TEMPLATE_PATH))
                {
                    ConfConstants.LOGERR.log(Level.SEVERE, "ConfTemplateProvider.loadConfDevices() :: Invalid template path for device {0}: {1}", new Object[]{device, templatePath});
                    // Caught below, so devices listed before this entry stay loaded and later
                    // entries are not read.
                    throw new ConfException("Invalid template path for device " + device + ": " + templatePath);
                }

                // Loading Conf Devices
                confDevices.add(device);

                // Loading the device template path info for each device
                deviceTemplatePathMap.put(device, templatePath);
            }
        }
        catch (Exception e)
        {
            ConfConstants.LOGERR.log(Level.SEVERE, "ConfTemplateProvider.loadConfDevices() :: Exception while loading conf devices from "+ConfConstants.DEVICE_TEMPLATE_PATH, e);
        }

        // Runs outside the try, so the collections become read-only even after a partial load.
        confDevices = Collections.unmodifiableList(confDevices);
        deviceTemplatePathMap = Collections.unmodifiableMap(deviceTemplatePathMap);
    }

    /**
     * This method will load the conf template for a device.
     * It will also check if there is a package conflict for each child item. 
     * Here a child item refer to a device, which is present in a package other than the parent's package.
     * 
     * @param device
     * @param templatePath
     * @return
     * @throws ConfParsingException
     */
    private DeviceTemplateConfig loadConfTemplate(String device, String templatePath) throws ConfParsingException
    {
        ConfConstants.LOGOUT.log(Level.INFO, "ConfTemplateProvider.loadConfTemplate() :: Loading conf template for device {0} from {1}", new Object[]{device, templatePath});

        DeviceTemplateConfig deviceTemplateConfig = new DeviceTemplateConfig(execServiceObj);
        deviceTemplateConfig.loadFile(templatePath);

        // A child may be claimed by only one parent. Reloading by the same parent passes this
        // check, which lets a template be parsed again.
        for (String childDT : deviceTemplateConfig.getChildDeviceTypes())
        {
            if(dtParentRelationshipCache.containsKey(childDT) && !dtParentRelationshipCache.get(childDT).equals(device))
            {
                ConfConstants.LOGERR.log(Level.SEVERE, "ConfTemplateProvider.loadConfDevices() :: Device Template {0} has multiple parents: {1} and {2}", new Object[]{childDT, dtParentRelationshipCache.get(childDT), device});
                throw new ConfParsingException("Device Template "+childDT+" has multiple parents: "+dtParentRelationshipCache.get(childDT)+" and "+device);
            }

            // The parent conflict check must run before this put, or the first parent would be
            // overwritten without notice.
            dtParentRelationshipCache.put(childDT, device);
            List<String> children = dtChildRelationshipCache.computeIfAbsent(device, k -> new ArrayList<>());
            if (!children.contains(childDT))
            {
                children.add(childDT);
            }
        }

        // Keyed by the protocol declared in the template, so this map only covers templates loaded
        // so far.
        List<String> devices = protocolDeviceMap.computeIfAbsent(deviceTemplateConfig.getProtocol(), k -> new ArrayList<>());

        // Avoids a second entry when the same device template is parsed again.
        if (!devices.contains(device))
        {
            devices.add(device);
        }
        ConfConstants.LOGOUT.log(Level.INFO, "ConfTemplateProvider.loadConfTemplate() :: Load conf template for device {0} is {1}", new Object[]{device, deviceTemplateConfig});

        ConfConstants.LOGOUT.log(Level.INFO, "ConfTemplateProvider.loadConfTemplate() :: protocolDeviceMap {0}", protocolDeviceMap);
        return deviceTemplateConfig;
    }

    // Getters for supported protocols information       

    /**
     * This method will return the supported protocols.
     *
     * @return Supported protocols
     */
    public Set<String> getSupportedProtocols()
    {
        return supportedProtocols;
    }

    /**
     * This method will return true if the protocol is supported, false otherwise.
     * 
     * @param protocol
     * @return
     */
    public boolean isSupportedProtocol(String protocol)
    {
        return supportedProtocols.contains(protocol);
    }

    // Getters for conf devices information

    /**
     * This method will return the list of conf devices.
     *
     * @return Conf Devices
     */
    public List<String> getConfDevices()
    {
        return confDevices;
    }
        
    /**
     * This method will return true if the device exists in the conf devices list, false otherwise.
     * 
     * @param device
     * @return
     */
    public boolean isConfDevice(String device)
    {
        return confDevices.contains(device);
    }

    /**
     * This method will return the map of protocol vs devices.
     *
     * @return Protocol vs Devices
     */
    public Map<String, List<String>> getProtocolsVsDevices()
    {
        // Filled lazily by template loading, so a protocol shows up here only after one of its
        // templates has been loaded.
        return protocolDeviceMap;
    }

    /**
     * This method will return true if the protocol is supported by the device, false otherwise.
     *
     * @param protocol
     * @param device
     * @return True if the protocol is supported by the device, false otherwise
     */
    public boolean isProtocolSupportedByDevice(String protocol, String device)
    {
        return protocolDeviceMap.getOrDefault(protocol, Collections.emptyList()).contains(device);
    }

    public List<String> getDevicesForProtocol(String protocol)
    {
        return protocolDeviceMap.get(protocol);
    }

    /**
     * This method will return the device template map.
     *
     * @return Device Template Map
     */
    public Map<String, DeviceTemplateConfig> getDeviceTemplateMap()
    {
        return deviceTemplateMap;
    }

    /**
     * This method will clear the device snapshot cache for all devices.
     */
    public void clearDeviceSnapshotCache()
    {
        // Only entries that hold a snapshot are removed; the next getTemplateXML call for such a
        // device parses its file again.
        synchronized (deviceTemplateMap)
        {
            deviceTemplateMap.entrySet().removeIf(entry -> (entry.getValue() != null) && (entry.getValue().getDeviceSnapshot() != null));
        }
    }

    /**
     * This method will return the parsed XML of a device template.
     * Note: this method will throw a ConfParsingException if the device is not a conf device.
     *
     * @param device
     * @return Conf Template
     * @throws ConfParsingException - if the device is not a conf device or there is an exception while parsing the XML
     */
    public DeviceTemplateConfig getTemplateXML(String device) throws ConfParsingException
    {
        // Keeps a null template path from being passed to loadConfTemplate.
        if(!isConfDevice(device))
        {
            throw new ConfParsingException("Device " + device + " is not a configuration device");
        }

        // Loading happens under the lock, so concurrent callers parse each device's template only
        // once until the cache is cleared. If loading throws, nothing is stored and the next call
        // tries again.
        synchronized (deviceTemplateMap)
        {
            if (!deviceTemplateMap.containsKey(device))
            {
                deviceTemplateMap.put(device, loadConfTemplate(device, deviceTemplatePathMap.get(device)));
            }

            return deviceTemplateMap.get(device);
        }
    }

    // Getters for the cache files

    /**
     * This method will return the parent device template for a device template.
     *
     * @param deviceTemplateName
     * @return Parent Device Template
     */
    public String getParentDeviceTemplate(String deviceTemplateName)
    {
        ConfConstants.LOGOUT.log(Level.FINE, "ConfTemplateProvider.getParentDeviceTemplate() :: dtParentRelationshipCache : {0}", dtParentRelationshipCache);
        if (dtParentRelationshipCache.containsKey(deviceTemplateName))
        {
            return dtParentRelationshipCache.get(deviceTemplateName);
        }
        return null;
    }

    /**
     * This method will return child device packages.
     * 
     * @param deviceTemplateName
     * @return
     */
    public List<String> getAllChildDevicePackages(String deviceTemplateName)
    {
        ConfConstants.LOGOUT.log(Level.FINE, "ConfTemplateProvider.getAllChildDevicePackages() :: dtChildRelationshipCache : {0}", dtChildRelationshipCache);
        List<String> childDevicePackages = new ArrayList<>();
        
        if(dtChildRelationshipCache.containsKey(deviceTemplateName))
        {
            List<String> childDTs = dtChildRelationshipCache.get(deviceTemplateName);
            for(String childDT : childDTs)
            {
                childDevicePackages.add(childDT);
                List<String> grandChildDTs = getAllChildDevicePackages(childDT);
                
                if(grandChildDTs != null && !grandChildDTs.isEmpty())
                {
                    childDevicePackages.addAll(grandChildDTs);
                }
            }
        }
        
        return childDevicePackages;
    }
    
    /**
     * This method will return true if any of the given device templates uses the RESTAPI protocol with a status poll monitor
     * @param deviceTemplates - List of device templates to check
     * @return
     */
    public boolean isRestAPIStatusPollInAnyTemplate(List<String> deviceTemplates)
    {
    	for (String deviceTemplate : deviceTemplates)
    	{
	    	try
	        {
	            DeviceTemplateConfig deviceTemplateConfig = getTemplateXML(deviceTemplate);
	            
	            // Matches the protocol name exactly, and needs a monitor registered under the key
	            // "stat".
	            if (deviceTemplateConfig.getProtocol().equals("RESTAPI") && deviceTemplateConfig.getMonitorConfig("stat") != null)
	            {
	                ConfConstants.LOGOUT.log(Level.INFO, "ConfTemplateProvider.isRestAPIStatusPollInAnyTemplate() :: RESTAPI status poll found in device template {0}", deviceTemplate);
	                return true;
	            }
	        }
			catch(ConfParsingException e)
			{
				ConfConstants.LOGERR.log(Level.SEVERE, 
						"ConfTemplateProvider.isRestAPIStatusPollInAnyTemplate() :: " +
								"Exception while checking RestAPI status poll configuration", e);
			}
    	}
        
        ConfConstants.LOGOUT.log(Level.INFO, "ConfTemplateProvider.isRestAPIStatusPollInAnyTemplate() :: No RESTAPI status poll found in any device template");
        return false;
    }
    
    /**
     * Gives false for unknown device types and for any failure while loading the template.
     */
    public boolean isConfV2Template(String deviceType)
    {
    	try
    	{
	    	if(!isConfDevice(deviceType))
	    	{
	    		return false;
	    	}
	    	
	    	DeviceTemplateConfig deviceTemplateConfig = getTemplateXML(deviceType);
	    	return deviceTemplateConfig.isConfV2();
    	}
    	catch(Exception e)
    	{
    		ConfConstants.LOGERR.log(Level.SEVERE, 
    				"ConfTemplateProvider.isConfV2Template() :: Exception while checking if device template "+deviceType+" is ConfV2", e);
    	}
    	
    	return false;
    }
    
    /**
     * Gives null for non-conf devices; otherwise the snapshot comes from the cached template.
     */
    public DeviceSnapshot getDeviceSnapshot(String deviceType) throws ConfParsingException
    {
    	if(!isConfDevice(deviceType))
    	{
    		return null;
    	}
    	
    	DeviceTemplateConfig deviceTemplateConfig = getTemplateXML(deviceType);
    	
    	return deviceTemplateConfig.getDeviceSnapshot();    	
    }
    
	/**
	 * Parses the template file on every call and skips the cache, so edits to the file show up at
	 * once. Parent and protocol bookkeeping is still updated.
	 */
	public DeviceSnapshot getDeviceSnapshotInDevMode(String deviceType) throws ConfParsingException 
	{
		if(!isConfDevice(deviceType))
    	{
    		return null;
    	}
    	
    	DeviceTemplateConfig deviceTemplateConfig;
    	synchronized (deviceTemplateMap)
    	{
    		deviceTemplateConfig = loadConfTemplate(deviceType, deviceTemplatePathMap.get(deviceType));
    	}
    	
    	return deviceTemplateConfig.getDeviceSnapshot();
    }

    @Override
    public String toString() 
    {
        return "ConfTemplateProvider{" +
                "supportedProtocols='" + supportedProtocols + "'" +
                ", confDevices='" + confDevices + "'" +
                ", deviceTemplatePathMap='" + deviceTemplatePathMap + "'" +
                ", protocolDeviceMap='" + protocolDeviceMap + "'" +
                ", deviceTemplateMap='" + deviceTemplateMap + "'" +
                '}';
    }
}

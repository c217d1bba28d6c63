package com.me.itom.ndm.conf.snap.cache;

import com.adventnet.nms.util.NmsUtil;
import com.me.itom.ndm.conf.snap.model.DeviceSnapshot;
import com.me.itom.ndm.conf.snap.parser.SnapConfigParseException;
import com.me.itom.ndm.conf.snap.parser.SnapConfigXMLParser;
import com.me.itom.ndm.conf.snap.util.SnapConfigConstants;
import com.me.itom.ndm.conf.snap.util.SnapConfigProps;
import com.me.itom.ndm.conf.snap.util.SnapConfigUtil;
import com.me.itom.ndm.conf.xmlparser.ConfTemplateProvider;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * <p>
 * SnapConfigCacheManager
 * </p>
 * <p>
 * Singleton cache manager for parsed Snap configurations
 * </p>
 * <p>
 * This manager provides thread-safe, in-memory caching of parsed
 * {@link DeviceSnapshot} objects to avoid repeated XML parsing overhead.
 * Cache entries are created on-demand when configurations are first accessed
 * </p>
 */
public class SnapConfigCacheManager {


    /**
     * volatile is required for the double-checked locking in getInstance, so that other threads
     * never see a partly built instance.
     */
    private static volatile SnapConfigCacheManager instance;
    private static final Object LOCK = new Object();
    
    // Cache keyed by device template name
    private final Map<String, DeviceSnapshot> configCache = new ConcurrentHashMap<>();
    
    private final ReadWriteLock cacheLock = new ReentrantReadWriteLock();
        
    private SnapConfigCacheManager() {
    }
    
    /**
     * This is read once at class initialization, so a later change to DEVELOPMENT_MODE has no
     * effect on a loaded class.
     */
    private static final boolean IS_DEVELOPMENT_MODE_ENABLED = "true".equals(NmsUtil.getParameter("DEVELOPMENT_MODE"));

    /**
     * A single parser instance is shared by every caller of this singleton.
     */
    private final SnapConfigXMLParser xmlParser = new SnapConfigXMLParser();
    
    /**
     * Get singleton instance
     * 
     * @return SnapConfigCacheManager instance
     */
    public static SnapConfigCacheManager getInstance() {
        // The first check avoids taking LOCK once the instance exists. The second check stops two
        // racing threads from each creating one.
        if (instance == null) {
            synchronized (LOCK) {
                if (instance == null) {
                    instance = new SnapConfigCacheManager();
                }
            }
        }
        return instance;
    }
    
    /**
     * Load configuration from XML file and cache it
     * 
     * @param deviceTemplateName Template name used as cache key
     * @param category Device category
     * @param filePath Path to XML file
     * @return DeviceSnapshot object
     * @throws com.me.itom.ndm.conf.snap.parser.SnapConfigParseException
     */
    public DeviceSnapshot loadConfiguration(String deviceTemplateName, String category, String filePath) throws SnapConfigParseException {
        return loadConfiguration(deviceTemplateName, category, filePath, false);
    }
    
    /**
     * Load configuration from XML file and cache it with force reload option
     * 
     * @param deviceTemplateName Template name used as cache key
     * @param category Device category
     * @param filePath Path to XML file
     * @param forceReload Force reparsing even if already cached
     * @return DeviceSnapshot object
     * @throws com.me.itom.ndm.conf.snap.parser.SnapConfigParseException
     */
    public DeviceSnapshot loadConfiguration(String deviceTemplateName, 
            String category, String filePath, boolean forceReload) throws SnapConfigParseException {
        
        // In development mode, bypass caching completely
        if (IS_DEVELOPMENT_MODE_ENABLED) {
            // Development mode never reads or writes configCache, so the map stays empty in that
            // mode.
            return loadConfigurationInDevelopmentMode(
                deviceTemplateName, category, filePath);
        }
        
        // Check if already cached and not forcing reload
        cacheLock.readLock().lock();
        try {
            // ConcurrentHashMap rejects null keys, so a null template name throws
            // NullPointerException here.
            if (!forceReload && isCacheValid(deviceTemplateName)) {
                DeviceSnapshot cached = configCache.get(getCacheLookupKey(deviceTemplateName));
                if (cached != null) {
                    SnapConfigConstants.LOG_OUT.info("Returning cached configuration for template: " 
                        + deviceTemplateName);
                    return cached;
                }
            }
        }
        finally {
            // The read lock is released before the slow load, so two threads can load the same
            // template at once. The write section below settles which result is kept.
            cacheLock.readLock().unlock();
        }           
        
        // Try the ConfTemplateProvider first; on failure fall back to XML parsing
        if (ConfTemplateProvider.getInstance().isConfDevice(deviceTemplateName)) {
            try {
                DeviceSnapshot confDeviceSnapshot = ConfTemplateProvider.getInstance().getDeviceSnapshot(deviceTemplateName);
                // A null snapshot falls through to XML parsing. A non-null one is stored without
                // taking cacheLock, relying on the map's own atomic put.
                if (confDeviceSnapshot != null) {
                    SnapConfigConstants.LOG_OUT.info("Loaded configuration from ConfTemplateProvider for template: " 
                        + deviceTemplateName);
                    // Cache the ConfTemplateProvider configuration
                    configCache.put(getCacheLookupKey(deviceTemplateName), confDeviceSnapshot);
                    
                    return confDeviceSnapshot;
                }
            } catch (Exception e) {
                // Any provider exception is only logged, and loading continues with the XML file.
                SnapConfigConstants.LOG_OUT.warning("Failed to load configuration from ConfTemplateProvider for template: " 
                    + deviceTemplateName + ". Falling back to XML parsing. Error: " + e.getMessage());
            }
        }

        // Parse XML file 
        SnapConfigConstants.LOG_OUT.info("Loading custom Snap configuration from: " + filePath);
        // A parse failure propagates as SnapConfigParseException, and nothing is cached.
        DeviceSnapshot deviceSnapshot = xmlParser.parseXMLFile(filePath);
        
        // populate default snap config when no config file is mapped for the template
        if(!SnapConfigProps.getInstance().isSnapConfigFileMapped(deviceTemplateName))
        {
            // Defaults are applied before caching, so the cached object already contains them.
            SnapConfigUtil.getInstance().populateDefaultSnapConfig(deviceSnapshot, deviceTemplateName, category);
        }
        
        // Cache the XML-parsed configuration
        cacheLock.writeLock().lock();
        try {
            // This re-checks under the write lock. If another thread cached the template after the
            // read lock was released, its entry wins and this parse is discarded. With
            // forceReload, the new parse always overwrites.
            if (!forceReload && isCacheValid(deviceTemplateName)) {
                DeviceSnapshot cached = configCache.get(getCacheLookupKey(deviceTemplateName));
                if (cached != null) {
                    return cached;
                }
            }
            
            configCache.put(getCacheLookupKey(deviceTemplateName), deviceSnapshot);
            SnapConfigConstants.LOG_OUT.info("Successfully cached configuration for template: " + deviceTemplateName);
            return deviceSnapshot;
        }
        finally {
            cacheLock.writeLock().unlock();
        }
    }
    
    /**
     * Load configuration in development mode, always fresh and not cached
     * 
     * @param deviceTemplateName Template name used as cache key
     * @param category Device category
     * @param filePath Path to XML file
     * @return DeviceSnapshot object
     * @throws SnapConfigParseException
     */
    private DeviceSnapshot loadConfigurationInDevelopmentMode(String deviceTemplateName, 
            String category, String filePath) throws SnapConfigParseException {
        
        // Always parse fresh in development mode
        String lockKey = getCacheLookupKey(deviceTemplateName);
        // Locks on the template name String object itself. A null name throws NullPointerException
        // here.
        synchronized(lockKey){
            try {                    
                // The provider is used only when it knows the template and has a snapshot for it.
                // The fresh copy then comes from getDeviceSnapshotInDevMode, and a null result
                // falls through to XML.
                boolean isConfDeviceSnapshotDefined = ConfTemplateProvider.getInstance().isConfDevice(deviceTemplateName) && ConfTemplateProvider.getInstance().getDeviceSnapshot(deviceTemplateName) != null;
                if(isConfDeviceSnapshotDefined) {
                    SnapConfigConstants.LOG_OUT.info("Development mode enabled - Loading configuration from ConfTemplateProvider for template: " 
                        + deviceTemplateName);
                    DeviceSnapshot confDeviceSnapshot = ConfTemplateProvider.getInstance().getDeviceSnapshotInDevMode(deviceTemplateName);
                    if (confDeviceSnapshot != null) {
                        return confDeviceSnapshot;
                    }
                } 
            } catch (Exception e) {
                // A provider failure is logged, and the XML file is parsed instead.
                SnapConfigConstants.LOG_ERR.warning("Failed to load configuration from ConfTemplateProvider for template: " 
                    + deviceTemplateName + ". Falling back to XML parsing. Error: " + e.getMessage());
            }
            
            SnapConfigConstants.LOG_OUT.info("Development mode enabled - loading fresh configuration for template: " 
                + deviceTemplateName);
            // The result is returned uncached, so every call reparses the file.
            DeviceSnapshot deviceSnapshot = xmlParser.parseXMLFile(filePath);          
            // populate default snap config when no config file is mapped for the template
            if (!SnapConfigProps.getInstance().isSnapConfigFileMapped(deviceTemplateName)) {
                SnapConfigUtil.getInstance().populateDefaultSnapConfig(deviceSnapshot, deviceTemplateName, category);
            }
            return deviceSnapshot;
        }
    }
    
    /**
     * Get cached configuration without loading from file
     * 
     * @param deviceTemplateName Template name
     * @return Cached DeviceSnapshot or null if not cached
     */
    public DeviceSnapshot getCachedConfiguration(String deviceTemplateName) {
        cacheLock.readLock().lock();
        try {
            // Always return null in development mode to force fresh load
            if (IS_DEVELOPMENT_MODE_ENABLED) {
                return null;
            }
            return configCache.get(getCacheLookupKey(deviceTemplateName));
        }
        finally {
            cacheLock.readLock().unlock();
        }
    }
    
    /**
     * Check if configuration is cached
     * 
     * @param deviceTemplateName Template name
     * @return true if cached, false otherwise
     */
    public boolean isCached(String deviceTemplateName) {
        cacheLock.readLock().lock();
        try {
            // Always return false in development mode to force fresh loads
            if (IS_DEVELOPMENT_MODE_ENABLED) {
                return false;
            }
            return configCache.containsKey(getCacheLookupKey(deviceTemplateName));
        }
        finally {
            cacheLock.readLock().unlock();
        }
    }
    
    /**
     * Evict a specific configuration from cache
     * 
     * @param deviceTemplateName Template name
     * @return true if removed, false if not found
     */
    public boolean evictFromCache(String deviceTemplateName) {
        cacheLock.writeLock().lock();
        try {
            // This guard is needed because ConcurrentHashMap throws on a null key.
            if(deviceTemplateName == null) {
                return false;
            } 
            String lookupKey = getCacheLookupKey(deviceTemplateName);
            // The check and the removal both run under the write lock, so the return value matches
            // whether an entry was actually removed.
            if (!configCache.containsKey(lookupKey)) {
                return false;
            }
            configCache.remove(lookupKey);
            SnapConfigConstants.LOG_OUT.info("Evicted configuration from cache: " + deviceTemplateName);
            return true;
        }
        finally {
            cacheLock.writeLock().unlock();
        }
    }
    
    /**
     * Clear entire cache
     */
    public void clearCache() {
        cacheLock.writeLock().lock();
        try {
            int size = configCache.size();
            configCache.clear();
            SnapConfigConstants.LOG_OUT.info("Cleared cache, removed " + size + " entries");
        }
        finally {
            cacheLock.writeLock().unlock();
        }
    }
   
    /**
     * Check if cache entry is valid
     * 
     * @param deviceTemplateName Template name
     * @return true if valid, false otherwise
     */
    private boolean isCacheValid(String deviceTemplateName) {
        // Validity means presence only. Entries never expire and stay until evicted or cleared.
        if(!configCache.containsKey(getCacheLookupKey(deviceTemplateName))) {
            return false;
        }
                
        return true;
    }
    
    /**
     * Get cache lookup key for a device template name
     * 
     * @param deviceTemplateName Template name
     * @return Cache lookup key
     */
    private String getCacheLookupKey(String deviceTemplateName) {
        // The key is the template name unchanged. All map access goes through this method, so a
        // new key scheme needs changing only here.
        return deviceTemplateName;
    }
    
}

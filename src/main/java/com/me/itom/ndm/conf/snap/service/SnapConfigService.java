/*
 * Returns device snapshot configurations by device template name, loading them through
 * SnapConfigCacheManager, and provides lookups over a loaded DeviceSnapshot. getConfiguration
 * tries the cache first; on a miss, loadSnapConfiguration resolves the XML path from
 * SnapConfigProps and asks the cache manager to parse and store it, while reloadSnapConfiguration
 * takes the same path with an extra flag. The lookup methods take the snapshot as an argument, so
 * a caller fetches it once and queries it many times; most log any exception and return null or
 * false instead of throwing. getSnapshotDataProcessorForDataSource creates the processor class
 * named by the matching data source definition through reflection.
 */
package com.me.itom.ndm.conf.snap.service;

import com.me.itom.ndm.conf.processors.DefaultSnapDataProcessor;
import com.me.itom.ndm.conf.processors.SnapProcessingException;
import com.me.itom.ndm.conf.snap.cache.SnapConfigCacheManager;
import com.me.itom.ndm.conf.snap.model.DataSourceDefinition;
import com.me.itom.ndm.conf.snap.model.DeviceSnapshot;
import com.me.itom.ndm.conf.snap.model.TabDefinition;
import com.me.itom.ndm.conf.snap.model.TabLayout;
import com.me.itom.ndm.conf.snap.model.WidgetDefinition;
import com.me.itom.ndm.conf.snap.model.WidgetPosition;
import com.me.itom.ndm.conf.snap.parser.SnapConfigErrorHandler.SnapConfigErrConstants;
import com.me.itom.ndm.conf.snap.parser.SnapConfigParseException;
import com.me.itom.ndm.conf.snap.util.SnapConfigConstants;
import com.me.itom.ndm.conf.snap.util.SnapConfigProps;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.cache.DeviceCacheHandler;

import java.io.File;
import java.util.List;
import java.util.logging.Level;

public class SnapConfigService {

    /**
     * volatile is needed for double-checked locking, so that a thread reading a non-null reference
     * also sees the fully built service.
     */
    private static volatile SnapConfigService instance;
    private static final Object LOCK = new Object();
    
    /**
     * Taken once in the constructor; every cache read, load and eviction in this class goes
     * through this one manager.
     */
    private final SnapConfigCacheManager cacheManager;
    
    private SnapConfigService() {
        this.cacheManager = SnapConfigCacheManager.getInstance();
    }

    /**
     * The outer null check avoids locking after the instance exists; the inner check stops two
     * threads that both saw null from each creating an instance.
     */
    public static SnapConfigService getInstance() {
        if (instance == null) {
            synchronized (LOCK) {
                if (instance == null) {
                    instance = new SnapConfigService();
                }
            }
        }
        return instance;
    }

    /**
     * Logs a failure at SEVERE and rethrows it, and getConfiguration logs it again at WARNING, so
     * one failed load writes two log entries.
     */
    private DeviceSnapshot loadSnapConfiguration(String deviceTemplateName, String category) throws SnapConfigParseException {
        try {
            String configFilePath = getSnapConfigXMLFilePath(deviceTemplateName);
            SnapConfigConstants.LOG_OUT.info("Loading Snap configuration for : " + deviceTemplateName);
            return cacheManager.loadConfiguration(deviceTemplateName, category, configFilePath);
            
        } catch (SnapConfigParseException e) {
            SnapConfigConstants.LOG_ERR.log(Level.SEVERE,
                    "Failed to load Snap configuration for : " + deviceTemplateName, e);
            throw e;
        }
    }
    
    /**
     * Unlike getConfiguration, this does not check the cache first and calls the four-argument
     * loadConfiguration with true; the path is resolved the same way as a normal load.
     */
    public DeviceSnapshot reloadSnapConfiguration(String deviceTemplateName, String category) throws SnapConfigParseException {
        try {
            String configFilePath = getSnapConfigXMLFilePath(deviceTemplateName);
            SnapConfigConstants.LOG_OUT.info("Reloading Snap configuration for : " + deviceTemplateName);
            return cacheManager.loadConfiguration(deviceTemplateName, category, configFilePath, true);
            
        } catch (SnapConfigParseException e) {
            SnapConfigConstants.LOG_ERR.log(Level.SEVERE,
                    "Failed to reload Snap configuration for : " + deviceTemplateName, e);
            throw e;
        }
    }

    public DeviceSnapshot getConfiguration(String deviceTemplateName, String category) throws SnapConfigParseException {
        // The cache is keyed only by template name, and category is passed only on a miss, so two
        // calls with the same template and different categories get whichever snapshot was cached
        // first.
        DeviceSnapshot config = cacheManager.getCachedConfiguration(deviceTemplateName);

        if (config == null) {
            try {
                config = loadSnapConfiguration(deviceTemplateName, category);
            } catch (SnapConfigParseException e) {
                SnapConfigConstants.LOG_ERR.log(Level.WARNING,
                        "Failed to load configuration for: " + deviceTemplateName + " and category: " + category, e);
                throw e;
            }
        }

        return config;
    }

    /**
     * A null device from the device cache makes getDeviceType throw inside the try, so the method
     * returns null; an exception from getDevice itself is outside the try and propagates.
     */
    public DeviceSnapshot getConfiguration(long moId) {
        DeviceCache deviceCache = DeviceCacheHandler.getInstance().getDevice(Long.valueOf(moId));
        try {
            return getConfiguration(deviceCache.getDeviceType(), deviceCache.getCategory());
        } catch (Exception e) {
            SnapConfigConstants.LOG_ERR.log(Level.WARNING, "Failed to load configuration for MOID: " + moId, e);
            return null;
        }
    }

    public boolean isConfigurationCached(String deviceTemplateName) {
        return cacheManager.isCached(deviceTemplateName);
    }

    public boolean clearConfigurationCache(String deviceTemplateName) {
        return cacheManager.evictFromCache(deviceTemplateName);
    }

    public void clearAllCache() {
        cacheManager.clearCache();
    }

    /**
     * Returns the first widget whose id equals widgetId, using Long.equals, which compares values.
     * A null widgetId with a non-null config, or a null widget list, throws inside the try and
     * ends as a logged null.
     */
    public WidgetDefinition getSpecificWidgetDefinition(DeviceSnapshot config, Long widgetId) throws SnapConfigServiceException {
        try {
            if (config != null) {
                for (WidgetDefinition widget : config.getWidgetDefinitions()) {
                    if (widgetId.equals(widget.getWidgetId())) {
                        return widget;
                    }
                }
            }
            return null;
        } catch (Exception e) {
            SnapConfigConstants.LOG_ERR.log(Level.SEVERE, "Error finding widget by ID: " + widgetId, e);
            return null;
        }
    }

    /**
     * Works the same way as the id lookup, but compares by widget name and returns the first
     * match.
     */
    public WidgetDefinition getSpecificWidgetDefinition(DeviceSnapshot config, String widgetName) throws SnapConfigServiceException {
        try {
            if (config != null) {
                for (WidgetDefinition widget : config.getWidgetDefinitions()) {
                    if (widgetName.equals(widget.getWidgetName())) {
                        return widget;
                    }
                }
            }
            return null;
        } catch (Exception e) {
            SnapConfigConstants.LOG_ERR.log(Level.SEVERE, "Error finding widget by Name : " + widgetName, e);
            return null;
        }
    }

    /**
     * Resolves the id to a widget, finds the first layout that places a widget of that name, then
     * looks up the tab by that layout's tab name, including nested tabs. For example, widget 7
     * named cpu positioned in layout tab-summary returns the tab-summary definition. A layout with
     * a null position list throws here, and the catch turns that into null.
     */
    public TabDefinition getTabDefinitionByWidgetId(DeviceSnapshot config, Long widgetId) throws SnapConfigServiceException {
    	try {
    		if (config != null) {
    			WidgetDefinition widget = getSpecificWidgetDefinition(config, widgetId);
    			if (widget != null) {
    				String widgetName = widget.getWidgetName();
    				for (TabLayout layout : config.getLayoutDefinitions()) {
    					for (WidgetPosition position : layout.getWidgetPositions()) {
    						if (widgetName.equals(position.getWidgetName())) {
    							String tabName = layout.getTabName();
    							return getSpecificTabDefinition(config, tabName);
    						}
    					}
    				}
    			}
    		}
    		return null;
    	} catch (Exception e) {
    		SnapConfigConstants.LOG_ERR.log(Level.SEVERE, "Error finding tab by widget ID: " + widgetId, e);
    		return null;
    	}
    }

    /**
     * Searches nested child tabs through findTabInList, not just the top level; a null tab list or
     * null tabName throws there and the catch returns null.
     */
    public TabDefinition getSpecificTabDefinition(DeviceSnapshot config, String tabName) throws SnapConfigServiceException {
        try {
            if (config == null) {
                return null;
            }
            TabDefinition result = findTabInList(config.getTabDefinitions(), tabName);
            if (result == null) {
                return null;
            }
            return result;
        } catch (Exception e) {
            SnapConfigConstants.LOG_ERR.log(Level.SEVERE, "Error finding tab by Name: " + tabName, e);
            return null;
        }
    }

    /**
     * Searches only the snapshot's layout list, with no recursion, and returns the first layout
     * whose tab name matches.
     */
    public TabLayout getSpecificTabLayout(DeviceSnapshot config, String tabName) throws SnapConfigServiceException {
        try {
            if (config != null) {
                for (TabLayout layout : config.getLayoutDefinitions()) {
                    if (tabName.equals(layout.getTabName())) {
                        return layout;
                    }
                }
            }
            return null;
        } catch (Exception e) {
            SnapConfigConstants.LOG_ERR.log(Level.SEVERE, "Error finding layout by tab Name: " + tabName, e);
            return null;
        }
    }

    /**
     * These three return the snapshot's own lists as they are, and return null rather than an
     * empty list when config is null.
     */
    public List<TabDefinition> getTabDefinitionsByTemplateName(DeviceSnapshot config) throws SnapConfigServiceException {
        return config != null ? config.getTabDefinitions() : null;
    }

    public List<WidgetDefinition> getWidgetDefinitionsByTemplateName(DeviceSnapshot config) throws SnapConfigServiceException {
        return config != null ? config.getWidgetDefinitions() : null;
    }

    public List<TabLayout> getLayoutDefinitionsByTemplateName(DeviceSnapshot config) throws SnapConfigServiceException {
        return config != null ? config.getLayoutDefinitions() : null;
    }

    /**
     * Returns "1.0" when the configuration is null or loading fails; a snapshot whose getVersion
     * returns null passes that null through.
     */
    public String getSnapVersion(String deviceTemplateName, String category) {
        try {
            DeviceSnapshot config = getConfiguration(deviceTemplateName, category);
            return config == null ? "1.0" : config.getVersion();
        } catch (Exception e) {
        	SnapConfigConstants.LOG_ERR.log(Level.WARNING, "Failed to get Snap version for: " + deviceTemplateName, e);
        }
        return "1.0";
    }

    /**
     * A mapped template gives SNAP_CONFIG_PATH plus the mapped file name, and that path is checked
     * after canonicalization, so a mapped name with ".." that leaves the custom directory is
     * rejected. Templates with no mapping get DEFAULT_SNAP_CONFIG_XML with no check. The returned
     * string is the joined path, not the canonical one.
     */
    private String getSnapConfigXMLFilePath(String deviceTemplateName) throws SnapConfigParseException {
        if (SnapConfigProps.getInstance().isSnapConfigFileMapped(deviceTemplateName)) {
            String snapConfigFilePath = SnapConfigConstants.SNAP_CONFIG_PATH + File.separator +
                    SnapConfigProps.getInstance().getSnapConfigFileForTemplate(deviceTemplateName);
            try {
                // Mapped files must resolve inside the custom configuration directory
                String canonicalPath = new File(snapConfigFilePath).getCanonicalPath();
                if (!canonicalPath.startsWith(SnapConfigConstants.CUSTOM_SNAP_CONFIG_PATH)){
                    throw new SnapConfigParseException(SnapConfigErrConstants.SNAP_ERR_INVALID_FILE_PATH,
                            SnapConfigConstants.CUSTOM_SNAP_CONFIG_PATH, deviceTemplateName);
                }
            } catch (Exception e) {
                throw new SnapConfigParseException(SnapConfigErrConstants.SNAP_ERR_INVALID_FILE_PATH,
                        SnapConfigConstants.CUSTOM_SNAP_CONFIG_PATH, deviceTemplateName, e);
            }
            return snapConfigFilePath;
        }

        return SnapConfigConstants.DEFAULT_SNAP_CONFIG_XML;
    }

    /**
     * A tab whose child list is null has no children searched, and the search moves on to the
     * next tab.
     */
    private TabDefinition findTabInList(List<TabDefinition> tabs, String tabName) {
        // Depth-first, checking each tab before its children, so when names repeat the first one
        // in list order wins, even over a deeper match found later.
        for (TabDefinition tab : tabs) {
            if (tabName.equals(tab.getTabName())) {
                return tab;
            }
            if (tab.getChildren() == null) {
                continue;
            }
            TabDefinition childTab = findTabInList(tab.getChildren(), tabName);
            if (childTab != null) {
                return childTab;
            }
        }
        return null;
    }


    /**
     * Uses the same depth-first search as findTabInList but returns a boolean, and guards against
     * a null config, name or tab list instead of relying on a catch.
     */
    public boolean isTabNamePresent(DeviceSnapshot config, String tabName) {
    	if (config == null || tabName == null || config.getTabDefinitions() == null) {
    		return false;
    	}

    	return isTabNamePresentRecursive(config.getTabDefinitions(), tabName);
    }

    private boolean isTabNamePresentRecursive(List<TabDefinition> tabDefinitions, String tabName) {
    	for (TabDefinition tab : tabDefinitions) {
    		if (tabName.equals(tab.getTabName())) {
    			return true;
    		}
    		// Null and empty child lists are both skipped, so recursion only goes into tabs that
    		// have children.
    		if (tab.getChildren() != null && !tab.getChildren().isEmpty()) {
    			if (isTabNamePresentRecursive(tab.getChildren(), tabName)) {
    				return true;
    			}
    		}
    	}
    	return false;
    }

    public boolean isWidgetIdPresent(DeviceSnapshot config, Long widgetId) {
        if (config == null || widgetId == null || config.getWidgetDefinitions() == null) {
            return false;
        }

        // Long.equals compares values, so a widget id boxed separately from widgetId still matches
        // when the numbers are equal.
        for (WidgetDefinition widget : config.getWidgetDefinitions()) {
            if (widgetId.equals(widget.getWidgetId())) {
                return true;
            }
        }
        return false;
    }
    
    public boolean isWidgetNamePresent(DeviceSnapshot config, String widgetName) {
        if (config == null || widgetName == null || config.getWidgetDefinitions() == null) {
            return false;
        }

        for (WidgetDefinition widget : config.getWidgetDefinitions()) {
            if (widgetName.equals(widget.getWidgetName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks every layout and skips any layout whose position list is null, so it returns true if
     * the widget is placed on any tab.
     */
    public boolean isWidgetNamePresentInLayout(DeviceSnapshot config, String widgetName) {
    	if (config == null || widgetName == null || config.getLayoutDefinitions() == null) {
    		return false;
    	}

    	for (TabLayout layout : config.getLayoutDefinitions()) {
    		if (layout.getWidgetPositions() != null) {
    			for (WidgetPosition position : layout.getWidgetPositions()) {
    				if (widgetName.equals(position.getWidgetName())) {
    					return true;
    				}
    			}
    		}
    	}
    	return false;
    }

    /**
     * With no data source definitions, returns a plain DefaultSnapDataProcessor. Otherwise the
     * first definition whose ref names contain the given name decides the class, and no match also
     * gives the default. A class that is not a DefaultSnapDataProcessor, or one that fails to load
     * or construct, ends in SnapProcessingException.
     */
    public DefaultSnapDataProcessor getSnapshotDataProcessorForDataSource(DeviceSnapshot config, String referenceWidgetDataSource) throws SnapProcessingException {

        if (config == null || config.getDataSourceDefinitions() == null || config.getDataSourceDefinitions().isEmpty()) {
            return new DefaultSnapDataProcessor();
        }

        for (DataSourceDefinition dataSourceDefinition : config.getDataSourceDefinitions()) {
            if (dataSourceDefinition.getDataSourceRefNames().contains(referenceWidgetDataSource)) {
                String implClassName = dataSourceDefinition.getClassName();

                try {
                    // Class.forName loads and initializes the named class, and a new instance is
                    // built through its no-argument constructor on every call; nothing is cached
                    // between calls.
                    Class<?> processorClass = Class.forName(implClassName);
                    Object processor = processorClass.getDeclaredConstructor().newInstance();

                    if (!(processor instanceof DefaultSnapDataProcessor)) {
                        SnapConfigConstants.LOG_ERR.log(Level.SEVERE, "Class " + implClassName +
                                " does not extend DefaultSnapDataProcessor class. Throwing SnapProcessingException.");
                        // This exception is thrown inside the try, so the catch below logs it a
                        // second time and rethrows it wrapped as a cause.
                        throw new SnapProcessingException("Class " + implClassName +
                                " does not extend DefaultSnapDataProcessor class.");
                    }

                    return (DefaultSnapDataProcessor) processor;

                } catch (Exception ex) {
                    SnapConfigConstants.LOG_ERR.log(Level.SEVERE, "Error instantiating DefaultSnapDataProcessor class: " +
                            implClassName + ". Exception will be thrown.", ex);
                    throw new SnapProcessingException("Error instantiating DefaultSnapDataProcessor class: " + implClassName, ex);
                }
            }
        }

        return new DefaultSnapDataProcessor();
    }
}

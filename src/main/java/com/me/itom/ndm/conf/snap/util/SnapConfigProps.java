package com.me.itom.ndm.conf.snap.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Properties manager for SNAP configuration template mappings
 * 
 * This singleton class manages the mapping between templates and their
 * associated SNAP configuration files.
 * 
 * The class supports:
 * - Template to SNAP configuration file mapping
 * - Configuration file lookup by template name
 * - Mapping existence checks
 * - Clearing all mappings
 */

public class SnapConfigProps {
    private static SnapConfigProps instance = null;
    Map<String, String> templateVsSnapConfigFileMap = new HashMap<String, String>();

    public static SnapConfigProps getInstance() {
        if (instance == null) {
            instance = new SnapConfigProps();
        }
        return instance;
    }

    /**
     * The live map is returned, so a caller's changes alter later lookups directly.
     */
    public Map<String, String> getTemplateVsSnapConfigFileMap() {
        return templateVsSnapConfigFileMap;
    }

    public void setTemplateVsSnapConfigFileMap(
            Map<String, String> templateVsSnapConfigFileMap) {
        // The given map is used as is rather than copied. A null here makes every later lookup
        // throw NullPointerException.
        this.templateVsSnapConfigFileMap = templateVsSnapConfigFileMap;
    }

    /**
     * Adds a mapping between template name and SNAP config file
     * 
     * @param templateName Name of the template
     * @param snapConfigFile SNAP configuration file
     */
    public void addTemplateSnapConfigFileMapping(String templateName, String snapConfigFile) {
        // A second mapping for the same template replaces the first.
        templateVsSnapConfigFileMap.put(templateName, snapConfigFile);
    }

    /**
     * Gets the SNAP configuration file for a template
     * 
     * @param templateName Name of the template
     * @return SNAP configuration file, null if not found
     */
    public String getSnapConfigFileForTemplate(String templateName) {
        // Null means either no mapping or a mapping to null. isSnapConfigFileMapped tells these
        // apart.
        return templateVsSnapConfigFileMap.get(templateName);
    }
    
    /**
     * Checks if a template has a mapped SNAP configuration file
     * 
     * @param templateName Name of the template
     * @return true if mapping exists, false otherwise
     */
    public boolean isSnapConfigFileMapped(String templateName) {
        return templateVsSnapConfigFileMap.containsKey(templateName);
    }
    
    /**
     * Clears all template to SNAP configuration file mappings
     */
    public void clearSnapConfigData() {
        // If a map was supplied through the setter, that same map is emptied.
        templateVsSnapConfigFileMap.clear();
    }
}

/*
 * Extends a discovery entity with an entity name, an entity type and a newly-discovered flag, and
 * overrides scalar lookup so keys match regardless of case.
 */
package com.me.itom.ndm.conf.server;

import com.me.itom.ndm.conf.openfw.response.discovery.model.DiscoveryEntity;
import com.me.itom.ndm.conf.openfw.response.discovery.model.ScalarData;
import com.me.itom.ndm.conf.xmlparser.XMLConfigConstants;

public class ConfDeviceDO extends DiscoveryEntity {

    private String entityName;
    private XMLConfigConstants.EntityType entityType;
    /**
     * False until setNewlyDiscovered is called.
     */
    private boolean isNewlyDiscovered = false;

    public ConfDeviceDO(String deviceType) {
        super(deviceType);
    }
    
    /*
     * returns the entity type
     */
    public XMLConfigConstants.EntityType getEntityType() {
        return entityType;
    }

    /**
     * Scans the scalar data in order and uses the first entry whose key equals the argument
     * ignoring case, e.g. "hostName" matches "HOSTNAME". Returns that value's toString, or null
     * when the value is null or no key matches.
     */
    @Override
    public String getScalarValue(String key) {
        for (ScalarData sd : getScalarData()) {
            if (sd.getKey().equalsIgnoreCase(key)) {
                if (sd.getValue() == null) {
                    return null;
                }

                return sd.getValue().toString();
            }
        }

        return null;
    }

    /*
     * sets the entity type
     */
    public void setEntityType(XMLConfigConstants.EntityType entityType) {
        this.entityType = entityType;
    }

    /*
     * returns the entity name
     */
    public String getEntityName() {
        return entityName;
    }

    /*
     * sets the entity name
     */
    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }
    
    public boolean isNewlyDiscovered() {
        return isNewlyDiscovered;
    }

    public void setNewlyDiscovered(boolean isNewlyDiscovered) {
        this.isNewlyDiscovered = isNewlyDiscovered;
    }

}

package com.me.itom.ndm.conf.snap.model;

import com.adventnet.me.opmanager.server.cache.ITOMCacheUtil;
import com.adventnet.me.opmanager.server.util.OpManagerAPICache;
import com.me.itom.ndm.conf.snap.util.SnapConfigConstants;

import java.util.List;
import java.util.logging.Level;

/**
 * <p>AccessDefinition</p>
 * <p>Unified access control for both columns and fields support context and scope-based access control
 * </p>
 */
public class AccessDefinition {
    
    private ScopeDefinition scopeDef; 
    private ContextDefinition context;
    
    
    public AccessDefinition(ContextDefinition context, ScopeDefinition scopeDef) {
        this.context = context;
        this.scopeDef = scopeDef;
    }
    
    // Getters
    public ContextDefinition getContext() { 
        return context; 
    }
    
    /**
     * Checks if the field is applicable for the given context
     * @param productName Product name
     * @param productContext Product context
     * @return true if applicable, false otherwise
     */
    public boolean isContextApplicable(String productName, int productContext) {
        // A null context makes the entry applicable to every product.
        if (context == null) { 
            return true; // No context defined means accessible
        }
        
        // The edition string is a row of '0'/'1' flags indexed by productContext. For example,
        // "101" with context 2 gives '1' (enabled), and with context 1 gives disabled.
        String contextStr = context.getContextForEdition(productName);
        return isContextEnabled(contextStr, productContext);
    }
    
    private boolean isContextEnabled(String context, int productContext) {
        try {
            // The exact string "0" disables every context.
            if(context.equals("0"))
            {
                return false;
            }
            else if( context.charAt(productContext) == '1'){
                return true;
            }
        } catch (Exception e) {
            // A null string or an index outside the string counts as not enabled.
            return false; // Invalid context format
        }
        return false;
    }
   
    /**
     * Checks if the field is accessible for the given userId
     * @param userId User ID
     * @return true if accessible, false otherwise
     */
    public boolean isAccessibleForUser(long userId) {

        // A null scope makes the entry accessible to every user.
        if (scopeDef == null) {
            return true; // No scope defined means accessible
        }
        SnapConfigConstants.LOG_OUT.log(Level.FINE, "AccessDefinition.isAccessibleForUser() :: Starting accessibility check for userId: " + userId);
        SnapConfigConstants.LOG_OUT.log(Level.FINE, "AccessDefinition.isAccessibleForUser() :: Current context: " + context + ", scopeDef: " + scopeDef);
        // When a scope is defined, a user absent from "userIdcache" is always denied.
        OpManagerAPICache userIdCache = (OpManagerAPICache) ITOMCacheUtil.getInstance().get("userIdcache", userId);
        if (userIdCache != null) {
            // check for restricted permissions
            List<ScopeDefinition.Permission> restrictedPermissions = scopeDef.getRestrictedPermissionsList();
            // Restricted permissions are checked first, so holding any of them denies access even
            // if every allowed permission is also held.
            for(ScopeDefinition.Permission permission : restrictedPermissions) {
                if(userIdCache.getPermissions().contains(permission.getName())) {
                    SnapConfigConstants.LOG_OUT.log(Level.FINE, "AccessDefinition.isAccessibleForUser() :: UserId: " + userId + " is restricted due to permission: " + permission.getName());
                    return false; // User has restricted permission, not accessible
                }
            }
            // check for allowed permissions
            List<ScopeDefinition.Permission> allowedPermissions = scopeDef.getAllowedPermissionsList();
            // Allowed permissions are all-of: each listed one must be held. An empty list passes.
            for(ScopeDefinition.Permission permission : allowedPermissions) {
                if(!userIdCache.getPermissions().contains(permission.getName())) {
                    SnapConfigConstants.LOG_OUT.log(Level.FINE, "AccessDefinition.isAccessibleForUser() :: UserId: " + userId + " is not allowed due to missing permission: " + permission.getName());
                    return false; // User does not have allowed permission, not accessible
                }
            }
            
            // No restricted permission held and all allowed permissions present
            return true;
        }
        return false;
    }
}

/*
 * Groups named permissions under a scope id, each permission flagged as restricted or not. Both
 * constructors start with an empty mutable list, so addPermission works without calling
 * setPermissions first. getPermissions and getPermissionsList return that same live list, while
 * the restricted and allowed views build a new list on every call and between them split every
 * permission by its flag.
 */
package com.me.itom.ndm.conf.snap.model;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class ScopeDefinition {

    private String id;
    private List<Permission> permissions;

    public ScopeDefinition() {
        permissions = new ArrayList<>();
    }

    public ScopeDefinition(String id) {
        this.id = id;
        this.permissions = new ArrayList<>();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<Permission> getPermissions() {
        return permissions;
    }

    public void setPermissions(List<Permission> permissions) {
        this.permissions = permissions;
    }

    public static class Permission {
        private String name;
        private boolean restrictAccess;

        /**
         * A permission built without arguments starts unrestricted.
         */
        public Permission() {
            this.restrictAccess = false;
        }

        public Permission(String name, boolean restrictAccess) {
            this.name = name;
            this.restrictAccess = restrictAccess;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public boolean isRestrictAccess() {
            return restrictAccess;
        }

        public void setRestrictAccess(boolean restrictAccess) {
            this.restrictAccess = restrictAccess;
        }

        @Override
        public String toString() {
            return "Permission{" +
                    "name='" + name + '\'' +
                    ", restrictAccess=" + restrictAccess +
                    '}';
        }
    }

    public void addPermission(Permission permission) {
        permissions.add(permission);
    }

    public List<Permission> getPermissionsList() {
        return permissions;
    }

    /**
     * For permissions A (restricted) and B (not restricted) this returns [A] and
     * getAllowedPermissionsList returns [B]; the source list keeps its order and is left
     * unchanged.
     */
    public List<Permission> getRestrictedPermissionsList() {
        return permissions.stream().filter(Permission::isRestrictAccess).collect(Collectors.toList());
    }

    public List<Permission> getAllowedPermissionsList() {
        return permissions.stream().filter(permission -> !permission.isRestrictAccess()).collect(Collectors.toList());
    }

    @Override
    public String toString() {
        return "ScopeDefinition{" +
                "id='" + id + '\'' +
                ", permissions=" + permissions +
                '}';
    }
}

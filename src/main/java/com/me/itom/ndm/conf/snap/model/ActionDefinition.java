/*
 * A plain bean for an action on a widget. It is filled through its no-argument constructor and
 * setters and read back through its getters. No field is checked or defaulted, so any of them
 * stays null until it is set.
 */
package com.me.itom.ndm.conf.snap.model;

/**
 * An action offered on a widget: its name, icon, title, the page route it opens and who may see it.
 */
public class ActionDefinition {

    private String actionName;
    private String actionIcon;
    private String actionTitle;
    private String actionRoute;
    /**
     * Holds who may see the action. toString leaves it out, so a printed action shows only its
     * name, icon, title and route.
     */
    private AccessDefinition accessDefinition;

    public ActionDefinition() {
    }

    public String getActionName() {
        return actionName;
    }

    public void setActionName(String actionName) {
        this.actionName = actionName;
    }

    public String getActionIcon() {
        return actionIcon;
    }

    public void setActionIcon(String actionIcon) {
        this.actionIcon = actionIcon;
    }

    public String getActionTitle() {
        return actionTitle;
    }

    public void setActionTitle(String actionTitle) {
        this.actionTitle = actionTitle;
    }

    public String getActionRoute() {
        return actionRoute;
    }

    public void setActionRoute(String actionRoute) {
        this.actionRoute = actionRoute;
    }

    public AccessDefinition getAccessDefinition() {
        return accessDefinition;
    }

    public void setAccessDefinition(AccessDefinition accessDefinition) {
        this.accessDefinition = accessDefinition;
    }

    @Override
    public String toString() {
        return "ActionDefinition [actionName=" + actionName + ", actionIcon=" + actionIcon + ", actionTitle=" + actionTitle
                + ", actionRoute=" + actionRoute + "]";
    }
}

package com.me.itom.ndm.conf.snap.model;

import java.util.Hashtable;
import java.util.Map;

/**
 * A named context: for each edition name, a string of '0'/'1' flags indexed by the product
 * context (see AccessDefinition).
 */
public class ContextDefinition {

    private String id;
    private Map<String, String> contextAttributes = new Hashtable<>();

    public ContextDefinition() {
    }

    public ContextDefinition(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void addContextAttributes(String edition, String flags) {
        contextAttributes.put(edition, flags);
    }

    public void setContextAttributes(Map<String, String> contextAttributes) {
        this.contextAttributes = contextAttributes;
    }

    /**
     * The flag string of the given edition, or null when the context has none for it.
     */
    public String getContextForEdition(String productName) {
        return productName == null ? null : contextAttributes.get(productName);
    }

    @Override
    public String toString() {
        return "ContextDefinition [id=" + id + ", contextAttributes=" + contextAttributes + "]";
    }
}

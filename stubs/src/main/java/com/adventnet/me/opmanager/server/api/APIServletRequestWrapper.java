/* Stand-in for the host's APIServletRequestWrapper: a request whose parameters can be changed. */
package com.adventnet.me.opmanager.server.api;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class APIServletRequestWrapper extends HttpServletRequestWrapper {

    private final Map<String, String[]> parameters;

    public APIServletRequestWrapper(HttpServletRequest request) {
        super(request);
        this.parameters = new LinkedHashMap<>(request.getParameterMap());
    }

    public void removeParameter(String name) {
        parameters.remove(name);
    }

    /** Replaces every value of the parameter with this one. */
    public void setParameter(String name, String value) {
        parameters.put(name, new String[]{value});
    }

    @Override
    public String getParameter(String name) {
        String[] values = parameters.get(name);
        return values == null || values.length == 0 ? null : values[0];
    }

    @Override
    public String[] getParameterValues(String name) {
        String[] values = parameters.get(name);
        return values == null ? null : values.clone();
    }

    @Override
    public Map<String, String[]> getParameterMap() {
        return Collections.unmodifiableMap(parameters);
    }

    @Override
    public Enumeration<String> getParameterNames() {
        return Collections.enumeration(parameters.keySet());
    }
}

/* Stand-in for the host's EUMDataProcessor: value conversions named by data-processor attributes. */
package com.me.itom.ndm.eum.fw;

public class EUMDataProcessor {

    public EUMDataProcessor() {
    }

    /**
     * Knows no conversion of its own: returns the first value as text (null stays null).
     */
    public String processData(String xmlName, Object[] value, String processorName) {
        if (value == null || value.length == 0 || value[0] == null) {
            return null;
        }
        return value[0].toString();
    }
}

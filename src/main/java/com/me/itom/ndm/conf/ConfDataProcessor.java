/*
 * Turns raw metric strings into display values, keyed by a converter name such as byte rates to
 * KB/s or MB/s, seconds to minutes, 0/1 to boolean, a fraction to a percentage, or a comma list to
 * its average. Any other name goes to EUMDataProcessor. One lazily created instance is shared.
 */
package com.me.itom.ndm.conf;

import com.me.itom.ndm.eum.fw.EUMDataProcessor;

import java.util.logging.Level;

public class ConfDataProcessor extends EUMDataProcessor {

	private static ConfDataProcessor dataProcessor = null;

	private ConfDataProcessor() {
		
	}
	
	/**
	 * The method is synchronized, so concurrent first calls still create only one instance.
	 */
	public static synchronized ConfDataProcessor getInstance() {
		if (dataProcessor == null) {
			dataProcessor = new ConfDataProcessor();
		}
		
		return dataProcessor;
	}

	@Override
	public String processData(String xmlName, Object[] value, String dataProcessor) {
	    ConfConstants.LOGOUT.log(Level.FINE, "ConfDataProcessor.processData() :: Processing data for xmlName :: {0}, dataProcessor :: {1}, value :: {2}", new Object[]{xmlName, dataProcessor, value});
            
		// A null converter name makes this switch throw NullPointerException. Every case reads
		// only value[0] and returns null or "" unchanged.
		switch (dataProcessor) {
	        case "CONVERTTOBOOLEAN":
	            if(value[0] == null || ((String) value[0]).isEmpty()){
	                return (String) value[0];
	            }
	            else{
	                // Any non-zero integer is true, so "1" gives "true" and "0" gives "false".
	                // "yes" throws NumberFormatException.
	                return String.valueOf(Integer.parseInt((String) value[0]) != 0);
	            }
	        case "DECIMALTOPERCENTAGE":
	            if(value[0] == null || ((String) value[0]).isEmpty()){
	                return (String) value[0];
	            }
	            else{
	                // The value is treated as a fraction, so "0.25" gives "25.0".
	                return String.valueOf(Double.parseDouble((String) value[0]) * 100);
	            }
	        case "BYTESPERSECTOKBPS":
	            if(value[0] == null || ((String) value[0]).isEmpty()){
	                return (String) value[0];
	            }
	            else{
	                double bytesPerSec = Double.parseDouble((String) value[0]);
	                // Divides by 1024, not 1000, so "2048" gives "2.0".
	                double kbps = bytesPerSec / 1024;
	                return String.valueOf(kbps);
	            }
	        case "BYTESPERSECTOMBPS":
	            if(value[0] == null || ((String) value[0]).isEmpty()){
	                return (String) value[0];
	            }
	            else{
	                double bytesPerSec = Double.parseDouble((String) value[0]);
	                // Divides by 1024*1024, so "1048576" gives "1.0".
	                double mbps = bytesPerSec / (1024 * 1024);
	                return String.valueOf(mbps);
	            }
	        case "SECONDS_TO_MIN":
	        	if(value[0] == null || ((String) value[0]).isEmpty()){
	                return (String) value[0];
	            }
	            else{
	            	// This is integer division, so "125" gives "2" and the remainder is dropped.
	            	return String.valueOf(Long.parseLong((String) value[0]) / 60);
	            }
		case "AVG_OF_COMMA_VALUES":
            if(value[0] == null || ((String) value[0]).isEmpty()){
                return (String) value[0];
            }
            else{
                // Each part is trimmed before parsing, so "1, 2, 3" gives "2.0". An empty part, as
                // in "1,,3", throws NumberFormatException.
                String[] strValues = ((String) value[0]).split(",");
                double sum = 0;
                for (String strVal : strValues) {
	           sum += Double.parseDouble(strVal.trim());
                }
                double average = sum / strValues.length;
                return String.valueOf(average);
            }
	           default:
			    return super.processData(xmlName, value, dataProcessor);
		}
	}
}

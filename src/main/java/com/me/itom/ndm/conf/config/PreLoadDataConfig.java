/*
 * Describes one pre-loaddata entry and fetches the rows it names for a device. Parsing accepts
 * either a query with a criteria parameter, checked by QueryValidatorUtil before it is stored, or
 * a cache lookup given by cache-name and param-name lists. getProps returns rows as a Properties
 * keyed ROW_0, ROW_1 and so on, each holding another Properties that maps column name to string
 * value. Rows come either from the device processor's cache or from running the query with the
 * criteria value bound. Fetch failures are logged and give an empty or partial result rather than
 * an exception.
 */
package com.me.itom.ndm.conf.config;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.me.itom.framework.QueryValidatorUtil;
import com.me.itom.ndm.conf.ConfConstants;
import com.me.itom.ndm.conf.ConfUtil;
import com.me.itom.ndm.conf.server.ConfDCProcessor;
import com.me.itom.ndm.conf.server.SynchronizedConfDCProxyFactory;
import com.me.itom.ndm.conf.xmlparser.ConfParsingException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class PreLoadDataConfig {
    private String name;
    private String criteria;
    private String query;
    private boolean isDeviceCache = false;
    /**
     * These parallel lists come from comma-separated attributes and are passed together to
     * populatePropsFromCache.
     */
    private List<String> keyFromCache = new ArrayList<>();
    private List<String> keysInProp = new ArrayList<>();

    public PreLoadDataConfig(Node preLoadDataNode) throws ConfParsingException {
        Element preLoadDataElement = (Element) preLoadDataNode;
        this.name = preLoadDataElement.getAttribute("name");
        // Criteria is read before query so that the query check below can see it.
        ConfUtil.setAttributeIfPresent(preLoadDataElement, "criteria", value -> criteria = value);
        ConfUtil.setAttributeIfPresent(preLoadDataElement,"query", value -> {
            // A rejected query and a missing criteria are both rethrown as a ConfParsingException
            // that wraps the original.
            try {
                setQuery(value);
                if(criteria == null || criteria.isEmpty()) {
                    ConfUtil.throwConfParsingException("criteria must be specified if query is specified in 'pre-loaddata' element");
                }
            } catch(Exception e) {
                throw new ConfParsingException("Error while trying to set query",e);
            }
        });
        ConfUtil.setAttributeIfPresent(preLoadDataElement, "cache", value -> isDeviceCache = Boolean.parseBoolean(value));
        // Splits on commas without trimming: "a,b" gives [a, b], while "a, b" keeps the leading
        // space in " b".
        ConfUtil.setAttributeIfPresent(preLoadDataElement, "cache-name", value -> keyFromCache = Arrays.asList(value.split(",")));
        ConfUtil.setAttributeIfPresent(preLoadDataElement, "param-name", value -> keysInProp = Arrays.asList(value.split(",")));
        // A cache entry needs both lists to be non-empty. Their lengths are not compared.
        if(isDeviceCache && (keyFromCache.isEmpty()||keysInProp.isEmpty())) {
            throw new ConfParsingException("cache-name and param-name must be specified if cache is true");
        }
    }

    public boolean isDeviceCache() {
        return isDeviceCache;
    }

    public List<String> getKeyFromCache() {
        return keyFromCache;
    }

    public List<String> getKeysInProp() {
        return keysInProp;
    }

    public String getQuery() {
        return query;
    }
    
    /**
     * Stores the query only after QueryValidatorUtil accepts it. On rejection the field keeps its
     * previous value, and the message includes the query text.
     */
    public void setQuery(String query) throws Exception {
    	QueryValidatorUtil queryValidator = QueryValidatorUtil.getInstance();
        if(!queryValidator.isValidDBQuery(query)){        	
			throw new ConfParsingException("Provided query is vulnerable, please configure a valid query "+query);
        }
        this.query = query;
    }
    
    public String getName() {
        return name;
    }

    public String getCriteria() {
        return criteria;
    }

    /**
     * The cache path reads the "agent" entry of additionalProps, and the query path reads the
     * entry named by criteria. A missing entry is passed on as the string "null" through
     * String.valueOf.
     */
    public Properties getProps(DeviceTemplateConfig deviceTemplateConfig, Properties additionalProps) {
        try {
            Properties prop = new Properties();
            if(this.isDeviceCache) {
                String processorClass = deviceTemplateConfig.getProcessorClass();
                ConfConstants.LOGOUT.log(Level.INFO, "PreLoadDataConfig.getProps() :: processorClass :: {0} for deviceType :: {1}",new Object[]{processorClass, deviceTemplateConfig.getDeviceType()});
                ConfDCProcessor confDCProcessor = SynchronizedConfDCProxyFactory.createSynchronizedProxy(processorClass, deviceTemplateConfig);
                // The cache path always yields a single row under ROW_0.
                prop.put("ROW_0", confDCProcessor.populatePropsFromCache(String.valueOf(additionalProps.get("agent")), this.keyFromCache, this.keysInProp));
                return prop;
            }
            int row = 0;
            try (
            		Connection conn = RelationalAPI.getInstance().getConnection(); 
            		PreparedStatement stmt = conn.prepareStatement(this.query);
            ){
            	// Only the first placeholder is bound, and its value is looked up in
            	// additionalProps under the criteria name.
            	stmt.setString(1, String.valueOf(additionalProps.get(this.criteria)));
            	try (ResultSet set = stmt.executeQuery()) {
                    ResultSetMetaData meta = set.getMetaData();
                    int columnCount = meta.getColumnCount();
                    while (set.next()) {
                        Properties rowProp = new Properties();
                        for (int index = 1; index <= columnCount; index++)
                            rowProp.put(meta.getColumnName(index), String.valueOf(set.getObject(index)));
                        prop.put("ROW_" + row, rowProp);
                        row++;
                    }
                }
            } catch (Exception e) {
                // After a query error, the rows collected before the failure are still returned.
                ConfConstants.LOGERR.log(Level.SEVERE, "PreLoadDataConfig.getProps() :: Exception while executing query "+this.query,e);
            }
            return prop;
        } catch (Exception e) {
            // This outer handler also covers the cache path and returns an empty result.
            ConfConstants.LOGERR.log(Level.SEVERE, "PreLoadDataConfig.getProps() :: Exception while getting properties ",e);
            return new Properties();
        }
    }

    @Override
    public String toString() {
        return "PreLoadDataConfig{" +
                "name='" + name + '\'' +
                ", criteria='" + criteria + '\'' +
                ", query='" + query + '\'' +
                ", isDeviceCache='" + isDeviceCache + '\'' +
                ", keyFromCache='" + keyFromCache + '\'' +
                ", keysInProp='" + keysInProp + '\'' +
                '}';
    }
}

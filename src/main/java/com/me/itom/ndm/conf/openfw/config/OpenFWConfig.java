/*
 * Loads the OpenFW configuration XML once into a lazily created singleton and serves it through
 * typed lookups. Parsing fills plain name/value settings, sets of default child device types with
 * their icons, and categories of field definitions linked by parent names. The getters convert
 * string settings to int, long, boolean or list on each call. fetchCategoryFields combines the
 * DEFAULT fields with a category's ancestor chain. Any parsing failure aborts construction with a
 * RuntimeException.
 */
package com.me.itom.ndm.conf.openfw.config;

import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.adventnet.nms.util.FileConstants;
import com.me.itom.ndm.conf.ConfException;
import com.me.itom.ndm.conf.openfw.OpenFWConstants;
import com.me.itom.ndm.conf.openfw.OpenFWUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class OpenFWConfig {

	/**
	 * volatile so that a thread seeing a non-null instance also sees the maps fully filled by the
	 * constructor.
	 */
	private static volatile OpenFWConfig instance = null;

	public static final String IP_ADDRESS_FIELD = "IP Address";
	public static final String DNS_NAME_FIELD = "DNS Name";
    public static final String UNIQUE_NAME_FIELD = "Unique Name"; 

	private final Properties configurations = new Properties();
	private final Map<String, Category> categories = new HashMap<String, Category>();
	private final Map<String, Set<String>> defaultChildDeviceConfig = new HashMap<String, Set<String>>();
    private final Map<String, String> defaultChildDeviceIcons = new HashMap<String, String>();

	private OpenFWConfig() {
		initOpenFWConfig();
	}

	/**
	 * Double-checked locking on OpenFWUtil.class; instance is assigned only after the constructor
	 * returns, so if parsing throws, instance stays null and the next call parses again.
	 */
	public static OpenFWConfig getInstance() {
		if (instance == null) {
			synchronized (OpenFWUtil.class) {
				if (instance == null) {
					instance = new OpenFWConfig();
				}
			}
		}
		return instance;
	}

	/**
	 * Reads the sections in order: configuration, default-child-device-config, then category.
	 * getElementsByTagName searches all descendants, so nested elements with these names are
	 * picked up too. A repeated name overwrites the earlier entry in each map.
	 */
	private void initOpenFWConfig() {
		try {
			Document doc = XmlUtil.parseXML(FileConstants.OPENFW_CONFIG_XML);
			doc.getDocumentElement().normalize();
			Element root = doc.getDocumentElement();
			NodeList confNodes = root.getElementsByTagName("configuration");
			for (int i = 0; i < confNodes.getLength(); i++) {
				Element e = (Element) confNodes.item(i);
				String name = e.getAttribute("name");
				String value = e.getAttribute("value");
				addConfigurations(name, value);
			}

			NodeList childDeviceConfigNodes = root.getElementsByTagName("default-child-device-config");
			for (int i = 0; i < childDeviceConfigNodes.getLength(); i++) {
				Element childDeviceConfigElem = (Element) childDeviceConfigNodes.item(i);
				NodeList configNodes = childDeviceConfigElem.getElementsByTagName("config");

				for (int j = 0; j < configNodes.getLength(); j++) {
					Element c = (Element) configNodes.item(j);
					String name = c.getAttribute("name");
					String typesStr = c.getAttribute("types");
					// Splits on commas with any surrounding whitespace, e.g. 'router ,
					// switch,firewall' gives {router, switch, firewall}; duplicates collapse in
					// the set.
					Set<String> types = new HashSet<String>(Arrays.asList(typesStr.split("\\s*,\\s*")));
					defaultChildDeviceConfig.put(name, types);
					
                    String icon = c.getAttribute("icon");
                    
                    // Accept a missing icon (default is used) or a valid image name
                    if (icon == null || icon.isEmpty() || (icon.matches("[a-zA-Z][a-zA-Z_\\-.]*") && icon.length() <= 50)) {
                        if (icon == null || icon.isEmpty()) {
                            defaultChildDeviceIcons.put(name, "nutanixvm.png"); // default fallback
                        } else {
                            defaultChildDeviceIcons.put(name, icon);
                        }
                    } else {
                        // This ConfException is caught below and rethrown as RuntimeException, so
                        // one bad icon fails the whole load.
                        throw new ConfException("Invalid icon name: " + icon);
                    }
				}
			}

			NodeList catNodes = root.getElementsByTagName("category");

			for (int i = 0; i < catNodes.getLength(); i++) {
				Element catElem = (Element) catNodes.item(i);
				String name = catElem.getAttribute("name");
				// parent is empty when the attribute is absent; fetchCategoryFields then stops
				// climbing at this category.
				String parent = catElem.getAttribute("parent");
				Category cat = new Category(name, parent);
				NodeList fieldNodes = catElem.getElementsByTagName("field");

				for (int j = 0; j < fieldNodes.getLength(); j++) {
					Element f = (Element) fieldNodes.item(j);
					String fname = f.getAttribute("name");
					String fdisplayname = f.getAttribute("displayname");
					String fcolumnType = f.getAttribute("column-type");
					String ftable = f.getAttribute("table-name");
					String fcol = f.getAttribute("column-name");
					// Both flags default to true; only 'false' in any case turns them off, so e.g.
					// 'no' still means true.
					boolean mandatory = (!"false".equalsIgnoreCase(f.getAttribute("ismandatory")));
					boolean isMOProps = (!"false".equalsIgnoreCase(f.getAttribute("ismoprops")));
					// getDDAType throws on an unknown column-type, which fails the whole load like
					// any other exception here.
					cat.addField(new FieldConfig(fname, fdisplayname, getDDAType(fcolumnType), ftable, fcol, mandatory, isMOProps));
				}
				addCategory(cat);
			}
		} catch (Exception e) {
			OpenFWConstants.LOGERR.log(Level.SEVERE, "OpenFWConfig.parseOpenFWConfig() :: Error while parsing " + FileConstants.OPENFW_CONFIG_XML, e);
			throw new RuntimeException("Failed to parse OpenFW configuration", e);
		}
	}

	/**
	 * Case-insensitive map from a type name to its DDA type ID, e.g. 'scalar_numeric' maps to the
	 * SCALAR_NUMERIC ID; a null name throws NullPointerException from toUpperCase.
	 */
	public int getDDAType(final String type) throws ConfException {
		switch (type.toUpperCase()) {
		case "SCALAR_TEXT":
			return OpenFWConstants.DDA_DATA_TYPE.SCALAR_TEXT.getTypeID();
		case "SCALAR_NUMERIC":
			return OpenFWConstants.DDA_DATA_TYPE.SCALAR_NUMERIC.getTypeID();
		case "TABULAR":
			return OpenFWConstants.DDA_DATA_TYPE.TABULAR.getTypeID();
		default:
            throw new ConfException("Unknown column type: " + type);
		}
	}

	private void addConfigurations(final String name, final String value) {
		configurations.setProperty(name, value);
	}

	/**
	 * Returns the live Properties, so changes made by callers are seen by all the getters.
	 */
	public Properties getConfigurations() {
		return configurations;
	}

	public String getString(final String key) {
		return configurations.getProperty(key);
	}

	public String getString(final String key, final String defaultValue) {
		return configurations.getProperty(key, defaultValue);
	}

	public int getInteger(final String key) {
		return getInteger(key, 0);
	}

	/**
	 * Parses on every call; a non-numeric value throws NumberFormatException rather than falling
	 * back to the default.
	 */
	public int getInteger(final String key, final Integer defaultValue) {
		String v = configurations.getProperty(key);
		return v != null ? Integer.parseInt(v) : defaultValue;
	}

	public long getLong(final String key) {
		return getLong(key, 0L);
	}

	public long getLong(final String key, final long defaultValue) {
		String v = configurations.getProperty(key);
		return v != null ? Long.parseLong(v) : defaultValue;
	}

	public boolean getBoolean(final String key) {
		return getBoolean(key, false);
	}

	public boolean getBoolean(final String key, final Boolean defaultValue) {
		String v = configurations.getProperty(key);
		return v != null ? Boolean.parseBoolean(v) : defaultValue;
	}

	public List<String> getList(final String key) {
		return getList(key, new ArrayList<String>());
	}

	/**
	 * Splits like the child device types, e.g. 'a , b,c' gives [a, b, c]; Arrays.asList returns a
	 * fixed-size list, while the one-argument overload passes a new empty ArrayList on each call.
	 */
	public List<String> getList(final String key, final List<String> defaultValue) {
		String v = configurations.getProperty(key);
		return v != null ? Arrays.asList(v.split("\\s*,\\s*")) : defaultValue;
	}

	private void addCategory(final Category category) {
		categories.put(category.getName(), category);
	}

	public Map<String, Category> getCategories() {
		return categories;
	}

	public Map<String, Set<String>> getDefaultChildDeviceConfig() {
		return defaultChildDeviceConfig;
	}

    public String getDefaultChildDeviceIcon(String configName) {
        return defaultChildDeviceIcons.get(configName);
    }

    /**
     * Builds the list from the DEFAULT fields, then each ancestor's fields from the topmost down
     * to the category itself, with no duplicates removed. E.g. if B's parent is A and A's parent
     * is DEFAULT, a call for B returns the DEFAULT, A, then B fields; a call for DEFAULT or null
     * returns only the DEFAULT fields.
     */
    public List<FieldConfig> fetchCategoryFields(final String categoryName) {
	    List<FieldConfig> result = new ArrayList<>();
		String current = categoryName;
		
		// Get common (default) field list
		Category def = categories.get("DEFAULT");
		if(def!=null) {
		    result.addAll(def.getFields());
		}
		
		// Get fields for the given category and its ancestors, root first
		List<String> hierarchy = new ArrayList<>();
		// The walk ends at DEFAULT, at a null parent, or at a name with no category, such as an
		// empty parent attribute; an unknown categoryName yields only the DEFAULT fields.
		while (!"DEFAULT".equals(current) && current != null) {
			Category cat = categories.get(current);
			if (cat == null) {
				break;
			}
			// Inserting at index 0 while climbing leaves the list ordered root first.
			hierarchy.add(0, current);
			current = cat.getParent();
		}
		for (String catName : hierarchy) {
			Category c = categories.get(catName);
			if (c != null) {
			    result.addAll(c.getFields());
			}
		}
        return result;
    }

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Configurations : ").append(configurations).append(" ");
		sb.append("Categories : ").append(categories).append(" ");
		return sb.toString();
	}
}

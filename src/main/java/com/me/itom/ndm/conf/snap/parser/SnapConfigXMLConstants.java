/*
 * Defines the fixed vocabulary and limits for snapshot configuration XML: element and attribute
 * names, allowed values, required attributes per widget type, a default scope, two shared context
 * definitions and numeric bounds. Every member is static final and built in static initializers,
 * so all values are ready once the class loads. Collections are wrapped as unmodifiable before
 * assignment, so a caller's add, put or remove throws UnsupportedOperationException. The nested
 * classes Elements, Attributes and WidgetType group related names, and several maps below are
 * keyed or valued by those same strings.
 */
package com.me.itom.ndm.conf.snap.parser;

import com.me.itom.ndm.conf.snap.model.ContextDefinition;
import com.me.itom.ndm.conf.snap.model.ScopeDefinition;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SnapConfigXMLConstants {

    /**
     * Throwing instead of leaving an empty private constructor means even a reflective call cannot
     * create an instance.
     */
    private SnapConfigXMLConstants() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    /**
     * Holds the four data source names as a fixed-size list under an unmodifiable view, so
     * membership is checked with contains and the content can never change at run time.
     */
    public static final Collection<String> ALLOWED_DATA_SOURCE_REFS = Collections.unmodifiableList(
            Arrays.asList("DeviceSummary", "RecentAlarms", "CustomDials", "CustomFields"));


    /**
     * Each operator is a one-character string, so a single character taken from a formula must be
     * turned into a String before contains will match it.
     */
    public static final Collection<String> ALLOWED_OPERATOR_CHARS = Collections.unmodifiableList(
            Arrays.asList("+", "-", "*", "/"));


    /**
     * Maps action name to data source name; both editFields and addFields map to CustomFields, so
     * the map is not one-to-one and a reverse lookup of CustomFields finds two actions. Each value
     * also appears in ALLOWED_DATA_SOURCE_REFS.
     */
    public static final Map<String, String> ALLOWED_ACTION_NAMES_VS_DATASOURCES;
    static {
        // Filling a local HashMap and then wrapping it lets the final field be assigned exactly
        // once with a read-only view.
        Map<String, String> tempMap = new HashMap<>();
        tempMap.put("addDials", "CustomDials");
        tempMap.put("editFields", "CustomFields");
        tempMap.put("addFields", "CustomFields");
        ALLOWED_ACTION_NAMES_VS_DATASOURCES = Collections.unmodifiableMap(tempMap);
    }

    /**
     * One shared ScopeDefinition instance whose permissions are added only in the static block
     * below; the reference is final, but the object is the same one seen by every user of this
     * constant.
     */
    public static final ScopeDefinition DEFAULT_ACTION_SCOPE_DEF;
    static {
        DEFAULT_ACTION_SCOPE_DEF = new ScopeDefinition("default-action-scope");
        // monitoringWrite is registered with false, while the two restriction permissions that
        // follow are registered with true.
        DEFAULT_ACTION_SCOPE_DEF.addPermission(new ScopeDefinition.Permission("monitoringWrite", false));
        DEFAULT_ACTION_SCOPE_DEF.addPermission(new ScopeDefinition.Permission("bvRestricted", true));
        DEFAULT_ACTION_SCOPE_DEF.addPermission(new ScopeDefinition.Permission("deviceGroupRestricted", true));
    }

    public static final ContextDefinition ESS_AND_PROBE_CONTEXT;
    static {
        // Both context definitions use the same two keys, OPM and OPMPLUS, which match
        // Attributes.OPM and Attributes.OPMPLUS, and differ only in the values given for them.
        ESS_AND_PROBE_CONTEXT = new ContextDefinition("ess-and-probe-context"); //No I18N
        ESS_AND_PROBE_CONTEXT.addContextAttributes("OPM", "1011101"); //No I18N
        ESS_AND_PROBE_CONTEXT.addContextAttributes("OPMPLUS", "101"); //No I18N
    }

    public static final ContextDefinition ESS_AND_CENTRAL_CONTEXT;
    static {
        ESS_AND_CENTRAL_CONTEXT = new ContextDefinition("ess-and-central-context"); //No I18N
        ESS_AND_CENTRAL_CONTEXT.addContextAttributes("OPM", "1101110"); //No I18N
        ESS_AND_CENTRAL_CONTEXT.addContextAttributes("OPMPLUS", "110"); //No I18N
    }

    /**
     * Holds the widget type names and, per type, the child elements and attributes that go with
     * it.
     */
    public static final class WidgetType {
        public static final String DEFAULT = "default"; //No I18N
        public static final String KEY_VALUE = "keyvalue"; //No I18N
        public static final String TABLE = "table"; //No I18N

        /**
         * Lists all three type strings defined above, so a type outside default, keyvalue and
         * table is not in this list.
         */
        public static final List<String> ALLOWED_WIDGET_TYPES = Collections.unmodifiableList(
                Arrays.asList(DEFAULT, KEY_VALUE, TABLE));

        /**
         * Only keyvalue and table have entries, each with widget-config (the same text as
         * Elements.WIDGET_CONFIG); get(DEFAULT) returns null rather than an empty list.
         */
        public static final Map<String, List<String>> TYPE_VS_ELEMENT_MAP;
        static {
            Map<String, List<String>> tempMap = new HashMap<>();
            tempMap.put(KEY_VALUE, Collections.singletonList("widget-config")); //No I18N
            tempMap.put(TABLE, Collections.singletonList("widget-config")); //No I18N
            TYPE_VS_ELEMENT_MAP = Collections.unmodifiableMap(tempMap);
        }

        /**
         * keyvalue lists only display-name, while table lists display-name and column-id, the same
         * strings as Attributes.DISPLAY_NAME and Attributes.COLUMN_ID; default has no entry, so a
         * lookup for it returns null.
         */
        public static final Map<String, List<String>> TYPE_VS_FIELD_ATTR_MAP;
        static {
            Map<String, List<String>> tempMap = new HashMap<>();
            tempMap.put(KEY_VALUE, Collections.singletonList("display-name")); //No I18N
            tempMap.put(TABLE, Arrays.asList("display-name", "column-id")); //No I18N
            TYPE_VS_FIELD_ATTR_MAP = Collections.unmodifiableMap(tempMap);
        }

        /**
         * The reverse of the maps above: only default has an entry, so get(KEY_VALUE) or
         * get(TABLE) returns null.
         */
        public static final Map<String, List<String>> TYPE_VS_WIDGET_ATTR_MAP;
        static {
            Map<String, List<String>> tempMap = new HashMap<>();
            tempMap.put(DEFAULT, Arrays.asList("data-source-ref", "custom-component")); //No I18N
            TYPE_VS_WIDGET_ATTR_MAP = Collections.unmodifiableMap(tempMap);
        }
    }

    /**
     * Holds the XML element names, together with the attributes listed for some of them.
     */
    public static final class Elements {
        public static final String DEVICE_SNAPSHOT = "device-snapshot"; //No I18N
        public static final String TAB_DEFINITIONS = "tab-definitions"; //No I18N
        public static final String SCOPE_DEFINITIONS = "scope-definitions"; //No I18N
        public static final String CONTEXT_DEFINITIONS = "context-definitions"; //No I18N
        public static final String DATA_SOURCE_DEFINITIONS = "data-source-definitions"; //No I18N
        public static final String LAYOUT_DEFINITIONS = "layout-definitions"; //No I18N
        public static final String WIDGET_DEFINITIONS = "widget-definitions"; //No I18N
        public static final String TAB_DEFINITION = "tab-definition"; //No I18N
        public static final String DATA_SOURCE = "data-source"; //No I18N
        /**
         * This element name has the same text as Attributes.DATA_SOURCE_REF, so the same string is
         * used as both an element and an attribute name.
         */
        public static final String DATA_SOURCE_REF_ELEMENT = "data-source-ref"; //No I18N
        public static final String SCOPE = "scope"; //No I18N
        public static final String PERMISSION = "permission"; //No I18N
        public static final String CONTEXT = "context"; //No I18N
        public static final String TAB_LAYOUT = "tab-layout"; //No I18N
        public static final String WIDGET_POSITION = "widget-position"; //No I18N
        public static final String WIDGET_DEFINITION = "widget-definition"; //No I18N
        public static final String ACTIONS = "actions"; //No I18N
        public static final String ACTION = "action"; //No I18N
        public static final String WIDGET_CONFIG = "widget-config"; //No I18N
        public static final String FIELD = "field"; //No I18N

        /**
         * Maps an element name to its attribute names; elements with no entry, such as
         * device-snapshot, field or widget-config, give null from get.
         */
        public static final Map<String, List<String>> ELEMENT_VS_ATTRIBUTES;

        static {
            // The Attributes values are compile-time String constants, so Java inlines them here
            // and this block does not depend on the Attributes class being initialized first.
            Map<String, List<String>> tempMap = new HashMap<>();
            tempMap.put(TAB_DEFINITION, Arrays.asList(Attributes.TAB_NAME, Attributes.ORDER, Attributes.DISPLAY_NAME));
            tempMap.put(SCOPE, Collections.singletonList(Attributes.ID));
            tempMap.put(PERMISSION, Collections.singletonList(Attributes.NAME));
            tempMap.put(CONTEXT, Collections.singletonList(Attributes.ID));
            tempMap.put(DATA_SOURCE, Arrays.asList(Attributes.TYPE, Attributes.CLASS_NAME));
            tempMap.put(DATA_SOURCE_REF_ELEMENT, Collections.singletonList(Attributes.NAME));
            tempMap.put(TAB_LAYOUT, Collections.singletonList(Attributes.TAB_NAME));
            tempMap.put(WIDGET_POSITION, Arrays.asList(Attributes.WIDGET_NAME, Attributes.ROW, Attributes.COL, Attributes.WIDTH));
            tempMap.put(WIDGET_DEFINITION, Arrays.asList(Attributes.DISPLAY_NAME, Attributes.WIDGET_NAME));
            // ACTION_NAME has the same text as NAME ("name"), so action and permission elements
            // share that attribute string.
            tempMap.put(ACTION, Arrays.asList(Attributes.ACTION_NAME, Attributes.ICON, Attributes.ACTION_TITLE, Attributes.ACTION_ROUTE));
            ELEMENT_VS_ATTRIBUTES = Collections.unmodifiableMap(tempMap);
        }
    }

    /**
     * Holds the XML attribute names; some constant names differ from their text, for example
     * COLUMN_SEARCHABLE is "search" and TAB_DEVICE_TYPE is "device-type".
     */
    public static final class Attributes {
        public static final String VERSION = "version"; //No I18N
        public static final String SCHEMA_VERSION = "schema-version"; //No I18N
        public static final String TEMPLATE_NAME = "template-name"; //No I18N
        public static final String DEFAULT_FIELD_VALUE = "default-field-value"; //No I18N
        public static final String ID = "id"; //No I18N
        public static final String NAME = "name"; //No I18N
        public static final String WIDGET_NAME = "widget-name"; //No I18N
        public static final String VALUE = "value"; //No I18N
        public static final String DISPLAY_NAME = "display-name"; //No I18N
        public static final String TYPE = "type"; //No I18N
        public static final String CLASS_NAME = "class-name"; //No I18N
        /**
         * CONTEXT and SCOPE have the same text as Elements.CONTEXT and Elements.SCOPE.
         */
        public static final String CONTEXT = "context"; //No I18N
        public static final String SCOPE = "scope"; //No I18N
        public static final String HELP = "help"; //No I18N
        public static final String DATA_SOURCE_REF = "data-source-ref"; //No I18N
        public static final String CUSTOM_COMPONENT = "custom-component"; //No I18N
        public static final String GET_DATA_FROM_PROBE = "get-data-from-probe"; //No I18N
        public static final String ICON = "icon"; //No I18N
        public static final String RESTRICT_ACCESS = "restrict-access"; //No I18N
        /**
         * These two keys are the ones used in the context definitions built above.
         */
        public static final String OPM = "OPM"; //No I18N
        public static final String OPMPLUS = "OPMPLUS"; //No I18N
        public static final String ORDER = "order"; //No I18N
        public static final String COUNT = "count"; //No I18N
        public static final String TAB_DEVICE_TYPE = "device-type"; //No I18N
        public static final String TAB_NAME = "tab-name"; //No I18N
        public static final String ROW = "row"; //No I18N
        public static final String COL = "col"; //No I18N
        public static final String WIDTH = "width"; //No I18N
        public static final String COLUMN_ID = "column-id"; //No I18N
        public static final String COLUMN_SORTABLE = "sortable"; //No I18N
        public static final String COLUMN_SEARCHABLE = "search"; //No I18N
        public static final String COLUMN_FORMATTER = "formatter"; //No I18N
		public static final String COLUMN_HIDDEN = "hidden"; //No I18N
        public static final String COLUMN_DATA_MODEL = "column-data-model"; //No I18N
        public static final String CHILD_DEVICE_TYPE = "child-device-type"; //No I18N
        public static final String MONITOR_DATA_SOURCE = "monitor-data-source"; //No I18N
        public static final String INSTANCE = "instance"; //No I18N
        public static final String ALLOW_RELOAD = "allow-reload"; //No I18N
        public static final String ALLOW_EXPORT = "allow-export"; //No I18N
        public static final String ALLOW_SEARCH = "allow-search"; //No I18N
        public static final String ALLOW_PAGINATION = "allow-pagination"; //No I18N
        public static final String PAGE_SIZE = "page-size"; //No I18N
        public static final String ACTION_NAME = "name"; //No I18N
        public static final String ACTION_TITLE = "title"; //No I18N
        public static final String ACTION_ROUTE = "route"; //No I18N
        public static final String FORMULA = "formula"; //No I18N
        public static final String UNIT = "unit"; //No I18N
		
		/**
         * Attribute naming the formatting method used for a column value in the table widget.
         */
        public static final String FORMATTER_TYPE = "format-type"; //No I18N

        /**
         * Attribute naming the processor class that formats the value.
         */
        public static final String FORMATTER_PROCESSOR = "format-processor"; //No I18N
    }

    /**
     * Holds two tab names as an unmodifiable fixed list; both start with "tab-".
     */
    public static final Collection<String> MANDATORY_TABS = Collections.unmodifiableList(
            Arrays.asList("tab-summary", "tab-monitors")
    );

    /**
     * The trailing dot is part of the prefix, so a string starting with it must have a dot right
     * after "Device".
     */
    public static final String VALID_ACTION_ROUTE_PREFIX = "Inventory.Device.";

    /**
     * Ends with a dot and matches the package of DefaultSnapDataProcessor, the class that
     * SnapConfigService instantiates through reflection.
     */
    public static final String SNAPSHOT_PROCESSOR_CLASS_PREFIX = "com.me.itom.ndm.conf.processors.";

    public static final String DEFAULT_TEMPLATE_NAME = "default";

    public static final String DEFAULT_ICON_IMG = "workstation.png";
    /**
     * MAX_PAGE_SIZE below holds the same value, 50, as this general upper bound.
     */
    public static final int MAX_POSITIVE_INTEGER_VALUE = 50;

    /**
     * The tab limit (10) is kept separate from the child tab limit (15), so a nested tab list may
     * be larger than the top-level one.
     */
    public static final int MAX_TAB_COUNT = 10;

    public static final int MAX_CHILD_TAB_COUNT = 15;

    public static final int MAX_PAGE_SIZE = 50;

    public static final int MAX_LENGTH_WIDGET_DISPLAY_NAME = 75;

    /**
     * Widths have two ranges: 100 to 2000 for pixels and 10 to 100 for percent, so a value of 50
     * fits the percent range but not the pixel range.
     */
    public  static final int MIN_WIDTH_PX = 100;

    public  static final int MAX_WIDTH_PX = 2000;

    public  static final int MIN_WIDTH_PERCENT = 10;

    public  static final int MAX_WIDTH_PERCENT = 100;

}

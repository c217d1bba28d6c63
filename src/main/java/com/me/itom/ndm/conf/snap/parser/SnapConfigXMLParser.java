/*
 * Turns a device snapshot XML configuration into a DeviceSnapshot model, and rejects files that
 * break the schema or the parser's own rules by throwing SnapConfigParseException. parseXMLFile
 * checks that the file exists, validates it against the configured XSD, builds a DOM and hands the
 * root to parseDeviceSnapshot. That method walks the top-level sections in document order and
 * dispatches each one to its own parse method. Each section parser checks attributes through
 * shared helpers, builds model objects and adds them to the snapshot, and later sections query
 * what earlier ones added: access checks resolve context and scope ids, layouts require known tab
 * names, and skipped widgets are removed from layouts. The product id, context and name fields are
 * set at the start of each snapshot parse and read by every context-applicability check, so one
 * instance should parse one snapshot at a time.
 */
package com.me.itom.ndm.conf.snap.parser;

import com.adventnet.me.itom.framework.FrameworkUtil;
import com.adventnet.me.opmanager.server.util.OIDDataUtil;
import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.me.itom.ndm.conf.openfw.OpenFWUtil;
import com.me.itom.ndm.conf.snap.model.AccessDefinition;
import com.me.itom.ndm.conf.snap.model.ActionDefinition;
import com.me.itom.ndm.conf.snap.model.ColumnDefinition;
import com.me.itom.ndm.conf.snap.model.ContextDefinition;
import com.me.itom.ndm.conf.snap.model.DataSourceDefinition;
import com.me.itom.ndm.conf.snap.model.DeviceSnapshot;
import com.me.itom.ndm.conf.snap.model.Field;
import com.me.itom.ndm.conf.snap.model.ScopeDefinition;
import com.me.itom.ndm.conf.snap.model.TabDefinition;
import com.me.itom.ndm.conf.snap.model.TabLayout;
import com.me.itom.ndm.conf.snap.model.WidgetConfig;
import com.me.itom.ndm.conf.snap.model.WidgetDefinition;
import com.me.itom.ndm.conf.snap.model.WidgetPosition;
import com.me.itom.ndm.conf.snap.parser.SnapConfigErrorHandler.SnapConfigErrConstants;
import com.me.itom.ndm.conf.snap.service.SnapConfigService;
import com.me.itom.ndm.conf.snap.util.SnapConfigConstants;
import com.me.itom.ndm.conf.snap.util.SnapConfigUtil;
import com.me.itom.ndm.conf.xmlparser.ConfTemplateProvider;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.apache.commons.lang3.StringEscapeUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class SnapConfigXMLParser {
	/**
	 * Product id, context and name are refreshed from FrameworkUtil by parseDeviceSnapshot, then
	 * read by every isContextApplicable call during that parse. Concurrent parses on one instance
	 * would overwrite each other's values.
	 */
	int productId;
	int productContext;
	String productName;
	
	/**
	 * Entry point for a file path. The order is existence check, then XSD validation, then DOM
	 * parsing, so a document that fails the schema never reaches the model parsers.
	 */
	public DeviceSnapshot parseXMLFile(String filePath) throws SnapConfigParseException {
		try {
			File xmlFile = new File(filePath);
			// A missing file is reported with its own error code before any XML work. The second
			// catch below then logs this exception and rethrows it.
			if (!xmlFile.exists()) {
				throw new SnapConfigParseException(SnapConfigErrConstants.SNAP_ERR_FILE_NOT_FOUND, filePath);
			}
			// validate xml file with XSD
			validateXMLWithXSD(xmlFile, new javax.xml.transform.stream.StreamSource(new File(SnapConfigConstants.SNAP_CONFIG_XSD)));
			// Parsing happens only after validation has succeeded. normalize merges adjacent text
			// nodes, so the later walks over attributes and children see a tidy tree.
			DocumentBuilder builder = XmlUtil.getSafeDocumentBuilder(true);
			Document document = builder.parse(xmlFile);
			document.getDocumentElement().normalize();
			return parseDeviceSnapshot(document.getDocumentElement());
		} catch (SAXException | IOException e) {
			SnapConfigConstants.LOG_ERR.log(Level.SEVERE, "Error parsing XML file: " + filePath, e);
			throw new SnapConfigParseException(SnapConfigErrConstants.SNAP_ERR_XML_VALIDATION_ERROR, e);
		} catch (SnapConfigParseException ex) {
			SnapConfigConstants.LOG_ERR.log(Level.SEVERE, "Error in configuration of the XML file: " + filePath, ex);
			throw ex;
		}
	}

	/**
	 * Compiles the XSD and validates the whole file against it. Any failure, including an
	 * unreadable or invalid schema file, is reported as an XML validation error rather than under
	 * a separate code.
	 */
	private void validateXMLWithXSD(File xmlFile, StreamSource xsdSource) throws SnapConfigParseException {
	// If the factory rejects these properties, it is only logged. The validator refuses external
	// DTDs and schemas on its own below.
	SchemaFactory factory = SchemaFactory.newInstance(javax.xml.XMLConstants.W3C_XML_SCHEMA_NS_URI); try { factory.setProperty(javax.xml.XMLConstants.ACCESS_EXTERNAL_DTD, ""); factory.setProperty(javax.xml.XMLConstants.ACCESS_EXTERNAL_STYLESHEET, ""); } catch (SAXException | IllegalArgumentException e) { SnapConfigConstants.LOG_ERR.log(Level.SEVERE, "XML security properties not supported by parser implementation: " + e.getMessage());	} 
		try {
			Schema schema = factory.newSchema(xsdSource);
			Validator validator = schema.newValidator();
			// An empty string for ACCESS_EXTERNAL_DTD and ACCESS_EXTERNAL_SCHEMA allows no
			// protocols, so references from the XML to external DTDs or schemas make validation
			// fail.
			validator.setProperty(javax.xml.XMLConstants.ACCESS_EXTERNAL_DTD, "");
			validator.setProperty(javax.xml.XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
			validator.validate(new javax.xml.transform.stream.StreamSource(xmlFile));
		} catch (Exception e) {
			throw new SnapConfigParseException(SnapConfigErrConstants.SNAP_ERR_XML_VALIDATION_ERROR, e);
		}
	}

	/**
	 * Builds the model from an already validated root element. Top-level sections are handled in
	 * document order, and several depend on earlier ones. Tab layouts check tab names added by
	 * tab-definitions. Access checks resolve ids from scope-definitions and context-definitions.
	 * Widget parsing removes skipped widgets from layouts that were already added. Unknown
	 * top-level tags are ignored.
	 */
	public DeviceSnapshot parseDeviceSnapshot(Element root) throws SnapConfigParseException {
		DeviceSnapshot deviceSnapshot = new DeviceSnapshot();

		//Set product id and context
		productId = FrameworkUtil.getProductId();
		productContext = FrameworkUtil.getProductContext();
		productName = FrameworkUtil.getProductName(productId);

		// getElementsByTagName searches all descendants. This check therefore passes when at least
		// one tab-definition, layout-definitions and widget-definitions element appears anywhere
		// under the root, not only as direct children.
		validateRequiredSubElements(root, Arrays.asList(new String[]{"tab-definition", "layout-definitions", "widget-definitions"}), "root");
		// Parse version and other attributes
		deviceSnapshot.setVersion(root.getAttribute("version"));
		deviceSnapshot.setSchemaVersion(root.getAttribute("schema-version"));
		deviceSnapshot.setTemplateName(root.getAttribute("template-name"));

		// The default field value is stored only when it is present and non-empty; otherwise the
		// snapshot keeps its own default.
		String defaultFieldValue = root.getAttribute("default-field-value");

		if (defaultFieldValue != null && !defaultFieldValue.isEmpty()) {
			deviceSnapshot.setDefaultFieldValue(defaultFieldValue);
		}

		// Parse all the different top-level elements
		NodeList childNodes = root.getChildNodes();
		// Only element nodes are dispatched. Text, whitespace and comment nodes between sections
		// are skipped.
		for (int i = 0; i < childNodes.getLength(); i++) {
			Node node = childNodes.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				Element element = (Element) node;
				switch (element.getTagName()) {
					case "tab-definitions":
						parseTabDefinitions(element, deviceSnapshot);
						break;
					case "scope-definitions":
						parseScopeDefinitions(element, deviceSnapshot);
						break;
					case "context-definitions":
						parseContextDefinitions(element, deviceSnapshot);
						break;
					case "data-source-definitions":
						parseDataSourceDefinitions(element, deviceSnapshot);
						break;
					case "layout-definitions":
						parseLayoutDefinitions(element, deviceSnapshot);
						break;
					case "widget-definitions":
						parseWidgetDefinitions(element, deviceSnapshot);
						break;
				}
			}
		}
		return deviceSnapshot;
	}

	/**
	 * Adds each direct child tab-definition as a top-level tab. It enforces MAX_TAB_COUNT, drops
	 * tabs whose access definition does not apply to the current product, and fills in a
	 * device-type icon when none was given.
	 */
	private void parseTabDefinitions(Element tabDefinitionsElement, DeviceSnapshot deviceSnapshot) throws SnapConfigParseException {
		NodeList tabDefinitionNodes = tabDefinitionsElement.getElementsByTagName("tab-definition");
		// The device type to icon map is read once per call and reused for every tab in the loop.
		Hashtable deviceTypeVsIcon = OIDDataUtil.getInstance().getDeviceTypeVsIconMap();
		for (int i = 0; i < tabDefinitionNodes.getLength(); i++) {
			Element tabDefElement = (Element) tabDefinitionNodes.item(i);
			// getElementsByTagName also returns nested child tabs. Those are handled by the
			// recursive parseTabDefinition, so only direct children are taken here.
			if (tabDefElement.getParentNode() == tabDefinitionsElement) { // Ensure we only parse direct children
				// The limit is checked before a tab is added, against the tabs already accepted;
				// skipped tabs and child tabs do not count. With a limit of N, the tab that would
				// become number N+1 throws.
				if (deviceSnapshot.getTabDefinitions().size() >= SnapConfigXMLConstants.MAX_TAB_COUNT) {
					throw new SnapConfigParseException(SnapConfigErrConstants.SNAP_ERR_MAX_TAB_COUNT_EXCEEDED, SnapConfigXMLConstants.MAX_TAB_COUNT);
				}
				// The access definition is resolved before the tab body is parsed. A skipped tab
				// is therefore never validated further and never registers its name.
				AccessDefinition accessDefinition = validateAndParseAccessDefinition(tabDefElement, deviceSnapshot);

				if(accessDefinition != null && !accessDefinition.isContextApplicable(productName,productContext)){
					SnapConfigConstants.LOG_OUT.log(Level.SEVERE,"AccessDefinition.isContextApplicable() :: Skipping tab due to context not applicable : "+productContext);
					continue;
				}
				TabDefinition tabDefinition = parseTabDefinition(tabDefElement, deviceSnapshot);
				tabDefinition.setAccessDefinition(accessDefinition);

				// Default icon of the device type is used when no icon is defined
				if(tabDefinition.getDeviceType() != null && !tabDefinition.isIconDefined() && deviceTypeVsIcon.containsKey(tabDefinition.getDeviceType())){
					String icon = (String) deviceTypeVsIcon.getOrDefault(tabDefinition.getDeviceType(), "workstation.png");
					tabDefinition.setIcon(icon);
				}
				deviceSnapshot.addTabDefinition( tabDefinition);
			}
		}
	}

	/**
	 * Starts the recursion at level 0 for a top-level tab.
	 */
	private TabDefinition parseTabDefinition(Element element , DeviceSnapshot snapshot) throws SnapConfigParseException {
		return parseTabDefinition(element, snapshot, 0);
	}
	
	/**
	 * Parses one tab and its direct child tabs recursively. childLevel 0 is a top-level tab and 1
	 * is a child; a tab nested inside a child reaches level 2 and throws, so at most two levels
	 * exist. Child tabs get no access definition, because only parseTabDefinitions resolves one.
	 */
	private TabDefinition parseTabDefinition(Element element , DeviceSnapshot snapshot, int childLevel) throws SnapConfigParseException {
		// Initialize a TabDefinition object
		if (childLevel > 1) {
			throw new SnapConfigParseException(SnapConfigErrConstants.SNAP_ERR_INVALID_TAB_NESTING, childLevel);
		}
		TabDefinition tabDefinition = new TabDefinition();
		// Checks the attributes listed for tab-definition. It then checks that tab-name has
		// identifier form and that order is a positive integer within the allowed maximum.
		validateRequiredAttributes(element);
		validateIdentifier(element, "tab-name", "tab-definition");
		validatePositiveInteger(element, "order", "tab-definition");
		// tab name must be unique across all tabs so if it is duplicate throw exception
		String tabName = element.getAttribute("tab-name");
		// The service is asked about the snapshot, to which neither this tab nor its siblings have
		// been added yet. Duplicates between a parent and its direct children are therefore caught
		// by the local set below.
		if (SnapConfigService.getInstance().isTabNamePresent(snapshot, tabName)) {
			SnapConfigConstants.LOG_ERR.log(Level.SEVERE, "Duplicate tab ID found: " + tabName);
			throw new SnapConfigParseException(SnapConfigErrConstants.SNAP_ERR_DUPLICATE_CONFIG, "tab-name", "tab-definition", tabName);
		}
	
		tabDefinition.setTabName(tabName);
		tabDefinition.setOrder(parseInt(element.getAttribute("order"), 0));
		// Escape Html Characters from the display name in case user adds html tags.
		tabDefinition.setDisplayName(StringEscapeUtils.escapeHtml4(element.getAttribute("display-name")));
		// count defaults to false when the attribute is absent or blank. Any value other than a
		// case-insensitive "true" also gives false.
		tabDefinition.setCount(parseBoolean(element.getAttribute("count"), false));
		String deviceType = element.getAttribute("device-type");
		// A counting tab needs a device type. count="true" with an absent or blank device-type is
		// rejected as a missing mandatory attribute.
		if (tabDefinition.isCount() && (deviceType == null || deviceType.trim().isEmpty())) {
			throw new SnapConfigParseException(SnapConfigErrConstants.SNAP_ERR_MANDATORY_ATTRIBUTE_MISSING, "device-type", "tab-definition");
		}
		// A non-blank device type must be a script device package, a default child device lookup
		// key or a configuration device; otherwise the tab is rejected.
		if (deviceType != null && !deviceType.trim().isEmpty()) {
			if (!isValidDeviceTypeForTab(deviceType)) {
				throw new SnapConfigParseException(SnapConfigErrConstants.SNAP_ERR_INVALID_DEVICE_TYPE, deviceType);
			}
			tabDefinition.setDeviceType(deviceType);
		}
		String iconCssClass = element.getAttribute("icon");
		// Setting iconDefined marks the icon as explicit, which stops parseTabDefinitions from
		// replacing it with the device-type default.
		if(iconCssClass != null && !iconCssClass.isEmpty()){
			// Escape Html Characters from the icon css class in case user adds html tags.
			tabDefinition.setIcon(StringEscapeUtils.escapeHtml4(iconCssClass));
			tabDefinition.setIconDefined(true);
		}
		NodeList childTabNodes = element.getElementsByTagName("tab-definition");
		// The local name set is seeded with the parent's name. A child named like its parent, or
		// like an earlier sibling, therefore raises the duplicate error.
		Set<String> tabNames = new HashSet<>();
		tabNames.add(tabName);
		for (int i = 0; i < childTabNodes.getLength(); i++) {
			Element childElement = (Element) childTabNodes.item(i);
			if (childElement.getParentNode() == element) { // Ensure we only parse direct children
				// The same pre-add check as for top-level tabs, here against MAX_CHILD_TAB_COUNT
				// for this parent's children.
				if (tabDefinition.getChildren().size() >= SnapConfigXMLConstants.MAX_CHILD_TAB_COUNT) {
					throw new SnapConfigParseException(SnapConfigErrConstants.SNAP_ERR_MAX_CHILD_TAB_COUNT_EXCEEDED, SnapConfigXMLConstants.MAX_CHILD_TAB_COUNT, tabDefinition.getTabName());
				}
				// The recursive call raises the level by one, which is what rejects a third level
				// of nesting.
				TabDefinition childTab = parseTabDefinition(childElement, snapshot, childLevel + 1);
				if (!tabNames.add(childTab.getTabName())) {
					SnapConfigConstants.LOG_ERR.log(Level.SEVERE, "Duplicate tab ID found: " + childTab.getTabName());
					throw new SnapConfigParseException(SnapConfigErrConstants.SNAP_ERR_DUPLICATE_CONFIG, "tab-name", "tab-definition", childTab.getTabName());
				}
				tabDefinition.addChild(childTab);
			}
		}
		
		return tabDefinition;
	}

	/**
	 * Adds each direct child scope as a ScopeDefinition. Tabs, widgets, actions and fields look up
	 * scope ids through the snapshot, so this section must come before elements that refer to it.
	 */
	private void parseScopeDefinitions(Element scopeDefinitionsElement, DeviceSnapshot deviceSnapshot) throws SnapConfigParseException {
		NodeList scopeNodes = scopeDefinitionsElement.getElementsByTagName("scope");
		for (int i = 0; i < scopeNodes.getLength(); i++) {
			Element scopeElement = (Element) scopeNodes.item(i);
			if (scopeElement.getParentNode() == scopeDefinitionsElement) { // Ensure we only parse direct children
				ScopeDefinition scopeDefinition = parseScopeDefinition(scopeElement);
				deviceSnapshot.addScopeDefinition(scopeDefinition);
			}
		}
	}

	/**
	 * Builds a scope from its validated id and from the permission elements that are its direct
	 * children. Permission elements nested deeper are ignored.
	 */
	private ScopeDefinition parseScopeDefinition(Element element) throws SnapConfigParseException {
		// Initialize a ScopeDefinition object
		ScopeDefinition scopeDefinition = new ScopeDefinition();
		
		// start parsing scope element attributes for Scope Definition
        validateRequiredAttributes(element);
        validateIdentifier(element, "id", "scope");
		String scopeId = element.getAttribute("id");
		scopeDefinition.setId(scopeId); 
		
		NodeList permissionNodes = element.getElementsByTagName("permission");
		for (int i = 0; i < permissionNodes.getLength(); i++) {
			Element permissionElement = (Element) permissionNodes.item(i);
			if (permissionElement.getParentNode() == element) {
				ScopeDefinition.Permission permission = parsePermission(permissionElement);
				scopeDefinition.addPermission(permission);
			}
		}
		
		return scopeDefinition;
	}
	
	private ScopeDefinition.Permission parsePermission(Element element) throws SnapConfigParseException {
		// Initialize a Permission object
		ScopeDefinition.Permission permission = new ScopeDefinition.Permission();
		
		// start parsing permission element attributes for Permission
        validateRequiredAttributes(element);
		// The name is taken as given after the generic required-attribute check; no identifier
		// format check applies to it.
		String permissionName = element.getAttribute("name");
		permission.setName(permissionName);		
		// restrict-access is applied only when present and non-empty. Any value other than "true",
		// ignoring case, gives false.
		String restrictAccess = element.getAttribute("restrict-access");
		if (restrictAccess != null && !restrictAccess.isEmpty()) {
			permission.setRestrictAccess(parseBoolean(restrictAccess, false));
		}
		
		return permission;
	}

	/**
	 * Adds each direct child context as a ContextDefinition, which later access checks find by id.
	 */
	private void parseContextDefinitions(Element contextDefinitionsElement, DeviceSnapshot deviceSnapshot) throws SnapConfigParseException {
		NodeList contextNodes = contextDefinitionsElement.getElementsByTagName("context");
		for (int i = 0; i < contextNodes.getLength(); i++) {
			Element contextElement = (Element) contextNodes.item(i);

			if (contextElement.getParentNode() == contextDefinitionsElement) { // Ensure we only parse direct children
				ContextDefinition contextDefinition = parseContextDefinition(contextElement);
				deviceSnapshot.addContextDefinition(contextDefinition);
			}
		}
	}

	private ContextDefinition parseContextDefinition(Element element) throws SnapConfigParseException {
		// Initialize a ContextDefinition object
		ContextDefinition contextDefinition = new ContextDefinition();
		
		// start parsing context element attributes for Context Definition
        validateRequiredAttributes(element);
		validateIdentifier(element, "id", "context");
		String contextId = element.getAttribute("id");
		contextDefinition.setId(contextId);

		// Only the OPM and OPMPLUS attributes are carried into the map, and only when non-empty.
		// An element with neither gets an empty map.
		Map<String,String> contextAttributes = new Hashtable<>();
		String opm = element.getAttribute("OPM");
		if(opm != null && !opm.isEmpty()){
			contextAttributes.put("OPM", opm);
		}
		String opmPlus = element.getAttribute("OPMPLUS");
		if(opmPlus != null && !opmPlus.isEmpty()){
			contextAttributes.put("OPMPLUS", opmPlus);
		}

		contextDefinition.setContextAttributes(contextAttributes);
		
		return contextDefinition;
	}

	private void parseDataSourceDefinitions(Element dataSourceDefinitionsElement, DeviceSnapshot deviceSnapshot) throws SnapConfigParseException {
		// Data source definitions are forbidden for script device package templates and for the
		// template named "default". The template name was read from the root beforehand, so this
		// check holds wherever the section appears.
		if(isScriptDevicePackageSnapshot(deviceSnapshot) || isDefaultSnapshotConfig(deviceSnapshot)) {
			throw new SnapConfigParseException(SnapConfigErrConstants.SNAP_ERR_INVALID_ELEMENT_PRESENT, "data-source-definitions");
		}
		// Only direct children are parsed. data-source elements at deeper levels are ignored.
		NodeList dataSourceNodes = dataSourceDefinitionsElement.getElementsByTagName("data-source");
		for (int i = 0; i < dataSourceNodes.getLength(); i++) {
			Element dataSourceElement = (Element) dataSourceNodes.item(i);
			if (dataSourceElement.getParentNode() == dataSourceDefinitionsElement) { // Ensure we only parse direct children
				DataSourceDefinition dataSourceDefinition = parseDataSourceDefinition(dataSourceElement);
				deviceSnapshot.addDataSourceDefinition(dataSourceDefinition);
			}
		}
	}

	private DataSourceDefinition parseDataSourceDefinition(Element element) throws SnapConfigParseException {
		// Initialize a DataSourceDefinition object
		DataSourceDefinition dataSourceDefinition = new DataSourceDefinition();
		
		// start parsing data-source element attributes for mentioned Data Source Definition
        validateRequiredAttributes(element);
        String type = element.getAttribute("type");
		dataSourceDefinition.setType(type);
		
		String className = element.getAttribute("class-name");
		// The class name must begin with the processors package prefix.
		// "com.me.itom.ndm.conf.processors.X" passes, while any other package or a bare class name
		// is rejected.
		if (!className.startsWith("com.me.itom.ndm.conf.processors.")) {
			throw new SnapConfigParseException(SnapConfigErrConstants.SNAP_ERR_INVALID_ATTRIBUTE_VALUE, "class-name", "data-source", className);
		}
		dataSourceDefinition.setClassName(className);
		
		NodeList dataSourceRefNodes = element.getElementsByTagName("data-source-ref");
		for (int i = 0; i < dataSourceRefNodes.getLength(); i++) {
			Element dataSourceRefElement = (Element) dataSourceRefNodes.item(i);
			// Only data-source-ref elements that are direct children of this data source are
			// collected.
			if (dataSourceRefElement.getParentNode() == element) {
				DataSourceDefinition.DataSourceRef dataSourceRef = parseDataSourceRef(dataSourceRefElement);
				dataSourceDefinition.addDataSourceRef(dataSourceRef);
			}
		}
		
		return dataSourceDefinition;
	}
	
	private DataSourceDefinition.DataSourceRef parseDataSourceRef(Element element) throws SnapConfigParseException {
		// Initialize a DataSourceRef object
		DataSourceDefinition.DataSourceRef dataSourceRef = new DataSourceDefinition.DataSourceRef();
		
		// start parsing data-source-ref element attributes for Data Source Reference
        validateRequiredAttributes(element);
        String name = element.getAttribute("name");
		dataSourceRef.setName(name);

		return dataSourceRef;
	}

	/**
	 * Unlike the other section parsers, this one takes tab-layout elements at any depth under
	 * layout-definitions. A layout whose tab is unknown yields null and is skipped rather than
	 * treated as an error.
	 */
	private void parseLayoutDefinitions(Element layoutDefinitionsElement, DeviceSnapshot deviceSnapshot) throws SnapConfigParseException {
		NodeList tabLayoutNodes = layoutDefinitionsElement.getElementsByTagName("tab-layout");
		for (int i = 0; i < tabLayoutNodes.getLength(); i++) {
			Element tabLayoutElement = (Element) tabLayoutNodes.item(i);
			TabLayout tabLayout = parseTabLayout(tabLayoutElement , deviceSnapshot);
			if(tabLayout != null){
				deviceSnapshot.addLayoutDefinition(tabLayout);
			}
		}
	}
	
	/**
	 * Builds one tab layout and requires its tab name to be present in the snapshot already.
	 * tab-definitions must therefore come earlier in the document, and a layout for a tab skipped
	 * by context is dropped with a log entry.
	 */
	private TabLayout parseTabLayout(Element element , DeviceSnapshot deviceSnapshot) throws SnapConfigParseException {
        // Initialize a TabLayout object
		TabLayout tabLayout = new TabLayout();
        validateRequiredAttributes(element);
        validateIdentifier(element, "tab-name", "tab-layout");
		String tabName = element.getAttribute("tab-name");
		if(!SnapConfigService.getInstance().isTabNamePresent(deviceSnapshot,tabName)) {
			SnapConfigConstants.LOG_ERR.log(Level.SEVERE, "Tab not defined but present in layout: " + tabName);
			return null;
		}
		tabLayout.setTabName(tabName);

		NodeList widgetPositionNodes = element.getElementsByTagName("widget-position");
		// Tracks widget names within this layout. parseWidgetPosition only consults the snapshot,
		// and this layout is added after the method returns, so repeats inside the same layout are
		// caught here.
		Set<String> widgetNames = new HashSet<>();
		for (int i = 0; i < widgetPositionNodes.getLength(); i++) {
			Element widgetPosElement = (Element) widgetPositionNodes.item(i);
			// The position is parsed and validated before the local duplicate check, so a repeated
			// name with a bad row fails on the row first.
			WidgetPosition widgetPosition = parseWidgetPosition(widgetPosElement , deviceSnapshot);
			String widgetName = widgetPosElement.getAttribute("widget-name");
			if (!widgetNames.add(widgetName)) {
				SnapConfigConstants.LOG_ERR.log(Level.SEVERE, "Duplicate widget Name found in layout: " + widgetName);
				throw new SnapConfigParseException(SnapConfigErrConstants.SNAP_ERR_DUPLICATE_CONFIG, "widget-name", "widget-position", widgetName);
			}
			tabLayout.addWidgetPosition(widgetPosition);
		}
		
		return tabLayout;
	}
	
	/**
	 * Validates the position attributes: widget-name in identifier form, positive row and col, and
	 * width as a percentage or pixel value.
	 */
	private WidgetPosition parseWidgetPosition(Element element , DeviceSnapshot deviceSnapshot) throws SnapConfigParseException {
        // Initialize a WidgetPosition object
		WidgetPosition widgetPosition = new WidgetPosition();
        validateRequiredAttributes(element);
        validateIdentifier(element, "widget-name", "widget-position");
        validatePositiveInteger(element, "row", "widget-position");
        validatePositiveInteger(element, "col", "widget-position");
        validateDimension(element, "width", "widget-position");
		String widgetName = element.getAttribute("widget-name");
		// Rejects a widget name that the service reports as already present in the snapshot's
		// layouts.
		if(SnapConfigService.getInstance().isWidgetNamePresentInLayout(deviceSnapshot, widgetName)){
			SnapConfigConstants.LOG_ERR.log(Level.SEVERE, "Duplicate widget Name found in layout: " + widgetName);
			throw new SnapConfigParseException(SnapConfigErrConstants.SNAP_ERR_DUPLICATE_CONFIG, "widget-name", "widget-position", widgetName);
		}
		widgetPosition.setWidgetName(widgetName);
		// row and col passed validation above, so the stored values lie between 1 and
		// MAX_POSITIVE_INTEGER_VALUE.
		widgetPosition.setRow(parseInt(element.getAttribute("row"), 1));
		widgetPosition.setCol(parseInt(element.getAttribute("col"), 1));
		// Width is stored as its validated string, such as "50%" or "300px", and is not converted
		// to a number.
		widgetPosition.setWidth(element.getAttribute("width"));
		return widgetPosition;
	}
	
	private void parseWidgetDefinitions(Element widgetDefinitionsElement, DeviceSnapshot deviceSnapshot) throws SnapConfigParseException {
		// Takes widget-definition elements at any depth under widget-definitions. A widget skipped
		// for context returns null and is not added.
		NodeList widgetDefinitionNodes = widgetDefinitionsElement.getElementsByTagName("widget-definition");
		for (int i = 0; i < widgetDefinitionNodes.getLength(); i++) {
			Element widgetDefElement = (Element) widgetDefinitionNodes.item(i);
			WidgetDefinition widgetDefinition = parseWidgetDefinition(widgetDefElement , deviceSnapshot);
			if(widgetDefinition != null){
				deviceSnapshot.addWidgetDefinition(widgetDefinition);
			}
		}
	}
	
	/**
	 * Validates and builds one widget, and the order of checks matters. Generic attributes come
	 * first, then type resolution, type-specific attributes and sub-elements, data-source-ref
	 * limits and the access check, so even a widget later skipped for context must be well formed.
	 * Only after that are id and name checked for duplicates and the config, columns and actions
	 * parsed.
	 */
	private WidgetDefinition parseWidgetDefinition(Element element , DeviceSnapshot snapshot) throws SnapConfigParseException {
        validateRequiredAttributes(element);
        validateIdentifier(element, "widget-name", "widget-definition");
        String widgetType = element.getAttribute("type");
        String customComponent = element.getAttribute("custom-component");
        // customcomponent cannot be present along with widgetType
        if (customComponent != null && !customComponent.isEmpty() && widgetType != null && !widgetType.isEmpty()) {
            SnapConfigConstants.LOG_ERR.log(Level.SEVERE, "Both widget type and custom component cannot be present together. widgetType: " + widgetType + ", customComponent: " + customComponent);
            throw new SnapConfigParseException(SnapConfigErrConstants.SNAP_ERR_INVALID_ATTRIBUTE_PRESENT, "type & custom-component", "widget-definition");
        }

        // assign default type if widget type is not specified
        if (widgetType == null || widgetType.isEmpty()) {
            widgetType = "default";
        }

        if(!SnapConfigXMLConstants.WidgetType.ALLOWED_WIDGET_TYPES.contains(widgetType)){
            SnapConfigConstants.LOG_ERR.log(Level.SEVERE, "Invalid widget type found: "+widgetType);
			throw new SnapConfigParseException(SnapConfigErrConstants.SNAP_ERR_INVALID_ATTRIBUTE_VALUE, "type", "widget-definition", widgetType);
        }
        
        // Check all required widget attributes are present
        validateRequiredAttributes(element,SnapConfigXMLConstants.WidgetType.TYPE_VS_WIDGET_ATTR_MAP.get(widgetType), "widget-definition");

        // Check all Elements present
        validateRequiredSubElements(element, SnapConfigXMLConstants.WidgetType.TYPE_VS_ELEMENT_MAP.get(widgetType), "widget-definition");

		// For script device packages and the default config, data-source-ref must be one of the allowed values
		String dataSourceRef = element.getAttribute("data-source-ref");
		// Outside script device packages and the default template, data-source-ref is free text.
		// Inside them it must be one of ALLOWED_DATA_SOURCE_REFS.
		if(dataSourceRef != null && !dataSourceRef.trim().isEmpty() &&
				(isScriptDevicePackageSnapshot(snapshot) || isDefaultSnapshotConfig(snapshot)) ) {
			validateAllowedValues(element, "data-source-ref", "widget-definition", SnapConfigXMLConstants.ALLOWED_DATA_SOURCE_REFS);
		}

		AccessDefinition accessDefinition = validateAndParseAccessDefinition(element, snapshot);

		if(accessDefinition != null && !accessDefinition.isContextApplicable(productName,productContext)){
			SnapConfigConstants.LOG_OUT.log(Level.SEVERE,"AccessDefinition.isContextApplicable() :: Skipping widget due to context not applicable : "+productContext);
			// The widget is removed from layouts that were already parsed, so no layout points at
			// a widget that will not exist. This relies on layout-definitions preceding
			// widget-definitions.
			snapshot.removeWidgetFromAllLayouts(element.getAttribute("widget-name"));
			return null;
		}
        
		WidgetDefinition widgetDefinition = new WidgetDefinition();
		String widgetName = element.getAttribute("widget-name");
		// The id is parsed as a long. The service then checks both id and name against the
		// snapshot's widgets before this one is added.
		long widgetId = Long.parseLong(element.getAttribute("id"));
		if(SnapConfigService.getInstance().isWidgetIdPresent(snapshot, widgetId)){
			SnapConfigConstants.LOG_ERR.log(Level.SEVERE, "Duplicate widget ID found: " + widgetId);
			throw new SnapConfigParseException(SnapConfigErrConstants.SNAP_ERR_DUPLICATE_CONFIG, "id", "widget-definition", widgetId);
		}
		if(SnapConfigService.getInstance().isWidgetNamePresent(snapshot, widgetName)){
			SnapConfigConstants.LOG_ERR.log(Level.SEVERE, "Duplicate widget Name found: " + widgetName);
			throw new SnapConfigParseException(SnapConfigErrConstants.SNAP_ERR_DUPLICATE_CONFIG, "widget-name", "widget-definition", widgetName);
		}
		// Escape Html Characters from the display name in case user adds html tags.
		String widgetDisplayName = StringEscapeUtils.escapeHtml4(element.getAttribute("display-name"));
		// The limit applies to the escaped length, so "a&b" counts as 7 characters ("a&amp;b"),
		// not 3.
		if (widgetDisplayName.length() > SnapConfigXMLConstants.MAX_LENGTH_WIDGET_DISPLAY_NAME) {
			throw new SnapConfigParseException(SnapConfigErrConstants.SNAP_ERR_EXCEEDS_MAX_LENGTH, "display-name", "widget-definition", widgetDisplayName.length(), SnapConfigXMLConstants.MAX_LENGTH_WIDGET_DISPLAY_NAME);
		}
		widgetDefinition.setWidgetId(widgetId);
		widgetDefinition.setWidgetName(widgetName);
		widgetDefinition.setDisplayName(widgetDisplayName);
		widgetDefinition.setType(widgetType);
		// Escape Html Characters from the help text in case user adds html tags.
		widgetDefinition.setHelpText(StringEscapeUtils.escapeHtml4(element.getAttribute("help")));

		// Optional values are set only when non-blank; otherwise the model's own defaults remain.
		if(dataSourceRef != null && !dataSourceRef.trim().isEmpty())
			widgetDefinition.setDataSourceRef(dataSourceRef);
		if(customComponent != null && !customComponent.isEmpty())
			widgetDefinition.setCustomClientComponent(customComponent);
		widgetDefinition.setAccessDefinition(accessDefinition);
		// get-data-from-probe is applied only when present. Any value other than "true" sets
		// false.
		String getDataFromProbe = element.getAttribute("get-data-from-probe");
		if(getDataFromProbe != null && !getDataFromProbe.isEmpty()){
			widgetDefinition.setDataFromProbe(parseBoolean(getDataFromProbe, false));
		}

		NodeList widgetConfigNodes = element.getElementsByTagName("widget-config");
		// Only the first widget-config found at any depth is used. Fields are parsed into the
		// config first, and columns are built from the same field elements afterwards, because
		// column building looks up each parsed Field by its column id.
		if(widgetConfigNodes.getLength() > 0){
			Element widgetConfigElement = (Element) widgetConfigNodes.item(0);
			WidgetConfig widgetConfig = parseWidgetConfig(widgetConfigElement, widgetDefinition, snapshot);
			widgetDefinition.setWidgetConfig(widgetConfig);
			parseColumnConfigFromFields(widgetConfigElement , widgetDefinition);
		}

		
		// Actions are found at any depth inside the widget. They are parsed after the widget's
		// name, type, data-source-ref and display name are set, because the action checks read
		// those values.
		NodeList actionConfigNodes = element.getElementsByTagName("action");
		for (int i = 0; i < actionConfigNodes.getLength(); i++) {
			Element actionElement = (Element) actionConfigNodes.item(i);
			parseAndPopulateActionDefinition(actionElement,widgetDefinition,snapshot);
		}
		return widgetDefinition;
	}
	
	/**
	 * Validates one action and adds it to the widget, unless its access definition does not apply
	 * to the current product.
	 */
	private void parseAndPopulateActionDefinition(Element actionElement, WidgetDefinition widgetDefinition, DeviceSnapshot snapshot) throws SnapConfigParseException {
		ActionDefinition actionDefinition = new ActionDefinition();

		// Validate required attributes for action element
		validateRequiredAttributes(actionElement, SnapConfigXMLConstants.WidgetType.TYPE_VS_FIELD_ATTR_MAP.get(widgetDefinition.getType()), "action");
		// A non-blank route must start with "Inventory.Device.", while an empty route passes this
		// check.
		validateActionRoute(actionElement, "route", "action");
		String actionName = actionElement.getAttribute("name");

		AccessDefinition accessDefinition = validateAndParseAccessDefinition(actionElement, snapshot);

		// Applies to custom snapshot XML of a script device package when no context or scope
		// resolved. DEFAULT_ACTION_SCOPE_DEF is used, with ESS_AND_CENTRAL_CONTEXT for "addFields"
		// and ESS_AND_PROBE_CONTEXT for every other action name.
		if(accessDefinition == null && snapshot.isCustomSnapshotXml() && isScriptDevicePackageSnapshot(snapshot)){
			ScopeDefinition scopeDefinition = SnapConfigXMLConstants.DEFAULT_ACTION_SCOPE_DEF;
			ContextDefinition contextDefinition = actionName.equals("addFields") ? SnapConfigXMLConstants.ESS_AND_CENTRAL_CONTEXT : SnapConfigXMLConstants.ESS_AND_PROBE_CONTEXT;
			accessDefinition = new AccessDefinition(contextDefinition,scopeDefinition);
		}

		// A skipped action is dropped with a log entry and no further checks, so an unknown name
		// on a skipped action is never reported.
		if(accessDefinition != null && !accessDefinition.isContextApplicable(productName,productContext)){
			SnapConfigConstants.LOG_OUT.log(Level.SEVERE,"AccessDefinition.isContextApplicable() :: Skipping action due to context not applicable : "+productContext);
			return;
		}

		// The action name must be a key of ALLOWED_ACTION_NAMES_VS_DATASOURCES.
		if(!SnapConfigXMLConstants.ALLOWED_ACTION_NAMES_VS_DATASOURCES.containsKey(actionName)){
			SnapConfigConstants.LOG_ERR.log(Level.SEVERE, "Invalid action name found: "+actionName);
			throw new SnapConfigParseException(SnapConfigErrConstants.SNAP_ERR_INVALID_WIDGET_ACTION, actionName);
		}

		// The widget's data-source-ref must equal the value mapped to the action name. An action
		// mapped to data source X on a widget whose data-source-ref is Y is rejected as
		// incompatible.
		if(!widgetDefinition.getDataSourceRef().equals(SnapConfigXMLConstants.ALLOWED_ACTION_NAMES_VS_DATASOURCES.get(actionName))){
			SnapConfigConstants.LOG_ERR.log(Level.SEVERE, "Action name '"+actionName+"' is not compatible with widget data-source-ref '"+widgetDefinition.getDataSourceRef()+"'");
			throw new SnapConfigParseException(SnapConfigErrConstants.SNAP_ERR_INCOMPATIBLE_WIDGET_ACTION, actionName, widgetDefinition.getDisplayName());
		}

		actionDefinition.setActionName(actionName);
		// Escape Html Characters from the attributes in case user adds html tags.
		actionDefinition.setActionIcon(StringEscapeUtils.escapeHtml4(actionElement.getAttribute("icon")));
		actionDefinition.setActionTitle(StringEscapeUtils.escapeHtml4(actionElement.getAttribute("title")));
		actionDefinition.setActionRoute(StringEscapeUtils.escapeHtml4(actionElement.getAttribute("route")));
		actionDefinition.setAccessDefinition(accessDefinition);
		widgetDefinition.addActionDefinition(actionDefinition);
	}

	/**
	 * Resolves the element's context and scope attributes to definitions already in the snapshot.
	 * When neither resolves, null is returned, and callers treat null as applicable. When only one
	 * resolves, the result holds that one and null for the other.
	 */
	private AccessDefinition validateAndParseAccessDefinition(Element parentElement, DeviceSnapshot snapshot) throws SnapConfigParseException {
		String contextId = parentElement.getAttribute("context");
		ContextDefinition contextDefinition = snapshot.getContextDefinitionById(contextId);

		String scopeDefId = parentElement.getAttribute("scope");
		ScopeDefinition scopeDefinition = snapshot.getScopeDefinitionById(scopeDefId);

		if(scopeDefinition == null && contextDefinition == null) {
			return null;
		}

		// Custom snapshots of script device packages may not define context or scope
		if(snapshot.isCustomSnapshotXml() && isScriptDevicePackageSnapshot(snapshot)){
			if(contextId != null && !contextId.isEmpty()){
				throw new SnapConfigParseException(SnapConfigErrConstants.SNAP_ERR_INVALID_ATTRIBUTE_PRESENT, "context", "action");
			}
			if(scopeDefId != null && !scopeDefId.isEmpty()){
				throw new SnapConfigParseException(SnapConfigErrConstants.SNAP_ERR_INVALID_ATTRIBUTE_PRESENT, "scope", "action");
			}
		}

		return new AccessDefinition(contextDefinition,scopeDefinition);
	}
	
	/**
	 * Builds table columns from field elements that carry column-id, at any depth under the widget
	 * config. Each column is matched to the Field parsed earlier with the same id and takes over
	 * that field's access definition.
	 */
	private void parseColumnConfigFromFields(Element columnConfigElement , WidgetDefinition widgetDefinition) throws SnapConfigParseException{
		NodeList columnNodes = columnConfigElement.getElementsByTagName("field");

		for (int i = 0; i < columnNodes.getLength(); i++) {
			Element columnElement = (Element) columnNodes.item(i);
			if(columnElement.hasAttribute("column-id")){
				validateRequiredAttributes(columnElement);
				validateDimension(columnElement, "width", "field");
				validateIdentifier(columnElement, "column-id", "field");
				String columnId = columnElement.getAttribute("column-id");
				// Escape Html Characters from the display name in case user adds html tags.
				String displayName = StringEscapeUtils.escapeHtml4(columnElement.getAttribute("display-name"));
				String colWidth = columnElement.getAttribute("width");

				Field field = widgetDefinition.getWidgetConfig().getFieldByColumnId(columnId);

				// With no matching field, a warning is logged and no column is added. A field
				// skipped for context in parseAndPopulateField was never added to the config.
				if(field == null){
					SnapConfigConstants.LOG_OUT.log(Level.WARNING, "No field found for columnId: "+columnId+" in widget: "+widgetDefinition.getWidgetName());
				}else if(field.getAccessDefinition() != null && !field.getAccessDefinition().isContextApplicable(productName,productContext)){
					SnapConfigConstants.LOG_OUT.log(Level.FINE,"AccessDefinition.isContextApplicable() :: Skipping column due to context not applicable : "+productContext);
				}else{
					ColumnDefinition columnDefinition = new ColumnDefinition(displayName, columnId, colWidth);
					// Each optional flag applies only when its attribute exists. An empty sortable
					// or search value keeps true, an empty hidden value keeps false, and any other
					// text gives true only for "true".
					if(columnElement.hasAttribute("formatter") && !columnElement.getAttribute("formatter").trim().isEmpty()){
						columnDefinition.setFormatterStr(columnElement.getAttribute("formatter"));
					}
					if(columnElement.hasAttribute("sortable")){
						columnDefinition.setSortable(parseBoolean(columnElement.getAttribute("sortable"), true));
					}
					if(columnElement.hasAttribute("search")){
						columnDefinition.setSearchable(parseBoolean(columnElement.getAttribute("search"), true));
					}
					if(columnElement.hasAttribute("hidden")){
						columnDefinition.setHidden(parseBoolean(columnElement.getAttribute("hidden"), false));
					}

					columnDefinition.setAccessDefinition(field.getAccessDefinition());
					widgetDefinition.addColumnDefinition(columnDefinition);

					// A column id listed in DEFAULT_HIDDEN_FIELD_MAP brings an extra hidden,
					// non-sortable column right after it, named by the mapped value.
					// parseAndPopulateField adds the matching hidden Field.
					if(SnapConfigConstants.DEFAULT_HIDDEN_FIELD_MAP.containsKey(columnId)){
						String hiddenColName = SnapConfigConstants.DEFAULT_HIDDEN_FIELD_MAP.get(columnId);
						ColumnDefinition hiddenColumn = new ColumnDefinition(hiddenColName, hiddenColName);
						hiddenColumn.setHidden(true);
						hiddenColumn.setSortable(false);
						widgetDefinition.addColumnDefinition(hiddenColumn);
					}

				}
			}
		}

	}

	/**
	 * Builds the widget config from its attributes, enforces the data source rules, then parses
	 * every field element at any depth. The data source attributes are set before the fields,
	 * because parseAndPopulateField reads the monitor data source.
	 */
	private WidgetConfig parseWidgetConfig(Element element , WidgetDefinition wdef , DeviceSnapshot snapshot) throws SnapConfigParseException {
		// Initialize a WidgetConfig object
		WidgetConfig widgetConfig = new WidgetConfig();
		String pageSizeValue = element.getAttribute("page-size");
		// page-size is checked only when non-blank. It must be a positive integer no greater than
		// MAX_POSITIVE_INTEGER_VALUE and no greater than MAX_PAGE_SIZE; a blank value gives the
		// default of 10.
		if(pageSizeValue != null && !pageSizeValue.trim().isEmpty()){
			validatePositiveInteger(element, "page-size", "widget-config");
			int pageSize = parseInt(pageSizeValue, 10);
			if(pageSize > SnapConfigXMLConstants.MAX_PAGE_SIZE){
				throw new SnapConfigParseException(SnapConfigErrConstants.SNAP_ERR_EXCEEDING_MAX_PAGE_SIZE, wdef.getDisplayName(), SnapConfigXMLConstants.MAX_PAGE_SIZE);
			}
		}

		// Each allow flag defaults to false when absent or blank.
		widgetConfig.setAllowReload(parseBoolean(element.getAttribute("allow-reload"), false));
		widgetConfig.setAllowExport(parseBoolean(element.getAttribute("allow-export"), false));
		widgetConfig.setAllowSearch(parseBoolean(element.getAttribute("allow-search"), false));
		widgetConfig.setAllowPagination(parseBoolean(element.getAttribute("allow-pagination"), false));
		widgetConfig.setPageSize(parseInt(element.getAttribute("page-size"), 10));
		widgetConfig.setColumnDataModel(element.getAttribute("column-data-model"));
		String childDeviceType = element.getAttribute("child-device-type");
		if(childDeviceType != null && !childDeviceType.trim().isEmpty()){
			widgetConfig.setChildDeviceType(childDeviceType);
		}
		String monitorDataSource = element.getAttribute("monitor-data-source");
		if(monitorDataSource != null && !monitorDataSource.trim().isEmpty()){
			widgetConfig.setMonitorDataSource(monitorDataSource);
		}

		//throw exception if more than one of ColumnDataModel,ChildDeviceType,MonitorDataSource is present
		int dataSourceCount = 0;
		if(widgetConfig.getColumnDataModel() != null && !widgetConfig.getColumnDataModel().isEmpty()){
			dataSourceCount++;
		}
		if(widgetConfig.getChildDeviceType() != null && !widgetConfig.getChildDeviceType().isEmpty()){
			dataSourceCount++;
		}
		if(widgetConfig.getMonitorDataSource() != null && !widgetConfig.getMonitorDataSource().isEmpty()){
			dataSourceCount++;
		}
		if(dataSourceCount > 1){
			throw new SnapConfigParseException(SnapConfigErrConstants.SNAP_ERR_MUTUALLY_EXCLUSIVE_ATTRIBUTES, "column-data-model, child-device-type, monitor-data-source", "widget-config");
		}

		// Child device types and monitor data sources are allowed only on table widgets, and never
		// in script device package templates.
		if(widgetConfig.getChildDeviceType() != null && !widgetConfig.getChildDeviceType().isEmpty() && !wdef.getType().equals("table")){
			throw new SnapConfigParseException(SnapConfigErrConstants.SNAP_ERR_INVALID_ATTRIBUTE_PRESENT, "child-device-type", "widget-config");
		}
		if (widgetConfig.getMonitorDataSource() != null && !widgetConfig.getMonitorDataSource().isEmpty() && !wdef.getType().equals("table")) {
			throw new SnapConfigParseException(SnapConfigErrConstants.SNAP_ERR_INVALID_ATTRIBUTE_PRESENT, "monitor-data-source", "widget-config");
		}

		if (isScriptDevicePackageSnapshot(snapshot)) {
			if (widgetConfig.getChildDeviceType() != null && !widgetConfig.getChildDeviceType().isEmpty()) {
				throw new SnapConfigParseException(SnapConfigErrConstants.SNAP_ERR_MONITOR_NOT_SUPPORTED_FOR_OPENFW, "child-device-type", snapshot.getTemplateName());
			}
			if (widgetConfig.getMonitorDataSource() != null && !widgetConfig.getMonitorDataSource().isEmpty()) {
				throw new SnapConfigParseException(SnapConfigErrConstants.SNAP_ERR_MONITOR_NOT_SUPPORTED_FOR_OPENFW, "monitor-data-source", snapshot.getTemplateName());
			}
		}

		// Field elements are collected at any depth, so fields nested under other children of
		// widget-config are included.
		NodeList fieldNodes = element.getElementsByTagName("field");
		for (int i = 0; i < fieldNodes.getLength(); i++) {
			Element fieldElement = (Element) fieldNodes.item(i);
			parseAndPopulateField(fieldElement,wdef,widgetConfig,snapshot);
		}
		
		return widgetConfig;
	}
	
	/**
	 * Validates one field element and adds it to the widget config, together with any default
	 * hidden companion field. Nothing is added when its access definition does not apply to the
	 * current product.
	 */
	private void parseAndPopulateField(Element element, WidgetDefinition wDefinition, WidgetConfig widgetConfig, DeviceSnapshot snapshot) throws SnapConfigParseException {
		Field field = new Field();
		validateRequiredAttributes(element,SnapConfigXMLConstants.WidgetType.TYPE_VS_FIELD_ATTR_MAP.get(wDefinition.getType()), "field");

		// At least one of value or formula must exist as an attribute. The case where both exist
		// but are blank is caught later by the final else.
		if(!element.hasAttribute("value") && !element.hasAttribute("formula")){
			throw new SnapConfigParseException(SnapConfigErrConstants.SNAP_ERR_MISSING_FIELD_VALUE_OR_FORMULA, wDefinition.getDisplayName());
		}

		AccessDefinition accessDefinition = validateAndParseAccessDefinition(element, snapshot);

		// A skipped field returns before it is added, so no Field with its column id enters the
		// config.
		if(accessDefinition != null && !accessDefinition.isContextApplicable(productName,productContext)){
			SnapConfigConstants.LOG_OUT.log(Level.FINE,"AccessDefinition.isContextApplicable() :: Skipping field due to context not applicable : "+productContext);
			return;
		}

		String columnId  = element.getAttribute("column-id");
		//Allow column id in field,to be treated as column
		if(columnId != null && !columnId.trim().isEmpty()){
			validateIdentifier(element, "column-id", "field");
			field.setColumnId(columnId);
		}
		field.setAccessDefinition(accessDefinition);
		// Escape Html Characters from the display name in case user adds html tags.
		field.setDisplayName(StringEscapeUtils.escapeHtml4(element.getAttribute("display-name")));

		// value takes priority. When both value and formula are non-blank, only the value is
		// stored, and the formula is neither checked nor kept.
		if(element.getAttribute("value") != null && !element.getAttribute("value").trim().isEmpty()){
			field.setValue(element.getAttribute("value"));
		}else if(element.getAttribute("formula") != null && !element.getAttribute("formula").trim().isEmpty()){
			String formula = element.getAttribute("formula");
			// validate formula
			boolean hasOperator = false;
			// A formula must contain at least one string from ALLOWED_OPERATOR_CHARS; a formula
			// with none of them is rejected.
			for (String operator : SnapConfigXMLConstants.ALLOWED_OPERATOR_CHARS) {
				if (formula.contains(operator)) {
					hasOperator = true;
					break;
				}
			}
			if (!hasOperator) {
				throw new SnapConfigParseException(SnapConfigErrConstants.SNAP_ERR_INVALID_FORMULA, formula);
			}
			field.setFormula(formula);
		}else{
			throw new SnapConfigParseException(SnapConfigErrConstants.SNAP_ERR_MISSING_FIELD_VALUE_OR_FORMULA, wDefinition.getDisplayName());
		}

		// The unit is stored as given, and is empty when the attribute is absent.
		field.setUnit(element.getAttribute("unit"));

		// if monitor is present throw error
		String fieldValueStr = field.getValue() != null ? field.getValue() : "";
		String fieldFormulaStr = field.getFormula() != null ? field.getFormula() : "";
		// Script device package templates may not reference monitors through the "{monitor:"
		// pattern, whether in the value or in the formula.
		if (isScriptDevicePackageSnapshot(snapshot)) {
			String monitorPattern = "{monitor:";
			if (fieldValueStr.contains(monitorPattern) || fieldFormulaStr.contains(monitorPattern)) {
				throw new SnapConfigParseException(SnapConfigErrConstants.SNAP_ERR_MONITOR_NOT_SUPPORTED_FOR_OPENFW, "monitor:", snapshot.getTemplateName());
			}
		}

		// Validate instance field correctly encapsulated in script-devices
		String instanceAttr = (element.getAttribute("instance"));
		// A non-blank instance attribute requires a value containing "{monitor:". A field that has
		// only a formula therefore fails here.
		if (instanceAttr != null && !instanceAttr.trim().isEmpty()) {
			String fieldValue = field.getValue();
			// Wrong monitor format
			if (fieldValue == null || !fieldValue.contains("{monitor:")) {
				throw new SnapConfigParseException(SnapConfigErrConstants.SNAP_ERR_INVALID_INSTANCE_USAGE, wDefinition.getDisplayName());
			}
			// Wrong formula attribute with instance attribute
			if (field.getFormula() != null && instanceAttr != null && !instanceAttr.isEmpty()) {
				throw new SnapConfigParseException(SnapConfigErrConstants.SNAP_ERR_INVALID_INSTANCE_USAGE, wDefinition.getDisplayName());
			}
			field.setInstance(instanceAttr);
		}

		// Validate monitor as data source field correctly monitors only instance and value
		if (widgetConfig.getMonitorDataSource() != null && !widgetConfig.getMonitorDataSource().isEmpty()) {
			String val = field.getValue();
			if(val != null && !val.isEmpty()){
				String actualFieldName = SnapConfigUtil.getActualFieldName(val);
				if(!"instance".equals(actualFieldName) && !"value".equals(actualFieldName)){
					throw new SnapConfigParseException(SnapConfigErrConstants.SNAP_ERR_INVALID_MONITOR_DATA_SOURCE_FIELD, val, wDefinition.getDisplayName());
				}
			}
		}

		// format type and processor should be present in key value widget
		if(element.hasAttribute("format-type")){
			if(!wDefinition.getType().equals("keyvalue")){
				throw new SnapConfigParseException(SnapConfigErrConstants.SNAP_ERR_INVALID_ATTRIBUTE_PRESENT, "format-type", "field");
			}
			if(!element.hasAttribute("format-processor")){
				throw new SnapConfigParseException(SnapConfigErrConstants.SNAP_ERR_MANDATORY_ATTRIBUTE_MISSING, "format-processor", "field");
			}
			String formatterType = element.getAttribute("format-type");
			String formatterProcessor = element.getAttribute("format-processor");
			field.setFormatter(formatterType, formatterProcessor);
		}

		widgetConfig.addField(field);
		// Adds a companion hidden field whose value is the mapped name wrapped in braces, so name
		// "x" gives value "{x}". It pairs with the hidden column added in
		// parseColumnConfigFromFields.
		if(SnapConfigConstants.DEFAULT_HIDDEN_FIELD_MAP.containsKey(columnId)){
			String hiddenColName = SnapConfigConstants.DEFAULT_HIDDEN_FIELD_MAP.get(columnId);
			Field hiddenField = new Field(hiddenColName, "{"+hiddenColName+"}");
			widgetConfig.addField(hiddenField);
		}
	}

	/**
	 * Lenient integer parse. Null or blank returns the default, and text that Integer.parseInt
	 * cannot read is logged and also returns the default. The value is not trimmed, so " 5" gives
	 * the default rather than 5.
	 */
	private int parseInt(String value , int defaultValue) {
		if (value == null || value.trim().isEmpty()) {
			return defaultValue;
		}
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			SnapConfigConstants.LOG_ERR.log(Level.SEVERE, "Invalid integer value: " + value + ", using default: " + defaultValue);
			return defaultValue;
		}
	}

	/**
	 * Null or blank returns the default. Otherwise the result is true only for "true", ignoring
	 * case, so "yes" gives false, not the default.
	 */
	private boolean parseBoolean(String value , boolean defaultValue) {
		if (value == null || value.trim().isEmpty()) {
			return defaultValue;
		}
		return Boolean.parseBoolean(value);
	}
	
	/**
	 * Looks up the required attribute list by the element's own tag name. A tag with no entry
	 * requires nothing.
	 */
	private void validateRequiredAttributes(Element element) throws SnapConfigParseException {
		validateRequiredAttributes(element, SnapConfigXMLConstants.Elements.ELEMENT_VS_ATTRIBUTES.get(element.getTagName()), element.getTagName());
	}

	/**
	 * An attribute counts as missing when it is absent or only whitespace. The first missing one,
	 * in list order, is reported.
	 */
	private void validateRequiredAttributes(Element element, List<String> requiredAttributes , String elementName) throws SnapConfigParseException {
		if (requiredAttributes == null || requiredAttributes.isEmpty()) {
			return;
		}
		for (String attributeName : requiredAttributes) {
			if (!element.hasAttribute(attributeName) || element.getAttribute(attributeName).trim().isEmpty()) {
				throw new SnapConfigParseException(SnapConfigErrConstants.SNAP_ERR_MANDATORY_ATTRIBUTE_MISSING, attributeName, elementName);
			}
		}
	}

	/**
	 * Requires an integer from 1 to MAX_POSITIVE_INTEGER_VALUE. An absent attribute comes back as
	 * an empty string, which Integer.parseInt rejects, so absence is also reported as an invalid
	 * positive integer. "0" and "-3" fail the sign check, and "abc" fails parsing.
	 */
	private void validatePositiveInteger(Element element, String attributeName, String elementName) throws SnapConfigParseException {
		String value = element.getAttribute(attributeName);
		if (value == null) {
			return;
		}
		try {
			int intValue = Integer.parseInt(value);
			if (intValue <= 0) {
				throw new SnapConfigParseException(SnapConfigErrConstants.SNAP_ERR_INVALID_POSITIVE_INTEGER, attributeName, elementName, value);
			}
			if (intValue > SnapConfigXMLConstants.MAX_POSITIVE_INTEGER_VALUE) {
				throw new SnapConfigParseException(SnapConfigErrConstants.SNAP_ERR_MAX_POSITIVE_INTEGER, attributeName, elementName, value, SnapConfigXMLConstants.MAX_POSITIVE_INTEGER_VALUE);
			}
		} catch (NumberFormatException e) {
			throw new SnapConfigParseException(SnapConfigErrConstants.SNAP_ERR_INVALID_POSITIVE_INTEGER, attributeName, elementName, value);
		}
	}

	/**
	 * An identifier starts with a letter, continues with letters, digits, underscores or hyphens,
	 * and is at most 50 characters long. "tab_1" passes, while "1tab" and "tab.1" fail. An absent
	 * attribute yields an empty string, which does not match and fails too.
	 */
	private void validateIdentifier(Element element, String attributeName, String elementName) throws SnapConfigParseException {
        String value = element.getAttribute(attributeName);
        if (value != null && (!value.matches("[a-zA-Z][a-zA-Z0-9_-]*") || value.length() > 50)) {
            throw new SnapConfigParseException(SnapConfigErrConstants.SNAP_ERR_INVALID_ATTRIBUTE_VALUE, attributeName, elementName, value);
        }
    }

    /**
     * Blank values pass. Otherwise the value must be a percentage from 0% to 100%, or a pixel size
     * from 1px to 9999px, with no leading zeros. "50%" and "1200px" pass, while "101%", "0px",
     * "05%" and "10000px" fail.
     */
    private void validateDimension(Element element, String attributeName, String elementName) throws SnapConfigParseException {
        String value = element.getAttribute(attributeName);
        if(value != null && !value.trim().isEmpty() && !value.matches("(100|[0-9]|[1-9][0-9])%|([1-9]|[1-9][0-9]{0,3})px")) {
            throw new SnapConfigParseException(SnapConfigErrConstants.SNAP_ERR_INVALID_ATTRIBUTE_VALUE, attributeName, elementName, value);
		}
	}

	/**
	 * The raw attribute is tested with the collection's contains. An absent attribute is tested as
	 * an empty string.
	 */
	private void validateAllowedValues(Element element, String attribute, String elementName, Collection<String> allowedValues) throws SnapConfigParseException {
		String value = element.getAttribute(attribute);
		if (!allowedValues.contains(value)) {
			throw new SnapConfigParseException(SnapConfigErrConstants.SNAP_ERR_INVALID_ATTRIBUTE_VALUE, attribute, elementName, value);
		}
	}

	/**
	 * Each listed name must occur at least once anywhere below the element, because
	 * getElementsByTagName searches all descendants. A null list means nothing is required.
	 */
	private void validateRequiredSubElements(Element element, List<String> requiredSubElements, String elementName) throws SnapConfigParseException {
		if (requiredSubElements == null) {
			return;
		}
		for (String subElement : requiredSubElements) {
			NodeList nodeList = element.getElementsByTagName(subElement);
			if (nodeList == null || nodeList.getLength() == 0) {
				throw new SnapConfigParseException(SnapConfigErrConstants.SNAP_ERR_MANDATORY_ELEMENT_MISSING, subElement, elementName);
			}
		}
	}

	/**
	 * Empty or blank routes are allowed. A route such as "Inventory.Device.Summary" passes, while
	 * "Admin.Settings" fails.
	 */
	private void validateActionRoute(Element element, String attributeName, String elementName) throws SnapConfigParseException {
		String value = element.getAttribute(attributeName);
		if (value != null && !value.trim().isEmpty() && !value.startsWith("Inventory.Device.")) {
			throw new SnapConfigParseException(SnapConfigErrConstants.SNAP_ERR_INVALID_ACTION_ROUTE, elementName, value);
		}
	}

	/**
	 * True when the template name is non-null and OpenFWUtil reports it as a script device
	 * package.
	 */
	private boolean isScriptDevicePackageSnapshot(DeviceSnapshot snapshot) {
		return snapshot.getTemplateName() != null && OpenFWUtil.getInstance().isScriptDevicePackage(snapshot.getTemplateName());
	}
	
	/**
	 * Requires an exact, case-sensitive match on "default".
	 */
	private boolean isDefaultSnapshotConfig(DeviceSnapshot snapshot) {
		return snapshot.getTemplateName() != null && snapshot.getTemplateName().equals("default");
	}	

	/**
	 * Tries three lookups in order and accepts the first match. Any exception from them is logged
	 * and treated as invalid, which makes parseTabDefinition reject the tab.
	 */
	private boolean isValidDeviceTypeForTab(String deviceType) {
		try {
			// Check if deviceType is a script device package
			if (OpenFWUtil.getInstance().isScriptDevicePackage(deviceType)) {
				return true;
			}
			// Check if deviceType is present in the default lookup map
			if (OpenFWUtil.getInstance().getDefaultChildDeviceLookupKeys().contains(deviceType)) {
				return true;
			}
			// Check if deviceType is a configuration device
			if (ConfTemplateProvider.getInstance().isConfDevice(deviceType)) {
				return true;
			}
			return false;
		} catch (Exception e) {
			SnapConfigConstants.LOG_ERR.log(Level.SEVERE, "Error while validating device type: " + deviceType, e);
			return false;
		}
	}

}

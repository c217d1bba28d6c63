/*
 * Reads the snap config props XML and registers each template-to-config-file pair in the
 * SnapConfigProps singleton. Only the first template-snap-mapping element is read, and only
 * templates carrying both attributes with non-blank values are registered. Failures are logged and
 * swallowed, so callers receive no signal when loading fails.
 */
package com.me.itom.ndm.conf.snap.parser;

import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.me.itom.ndm.conf.snap.util.SnapConfigConstants;
import com.me.itom.ndm.conf.snap.util.SnapConfigProps;

import java.io.File;
import java.util.logging.Level;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * SnapConfigPropsXMLParser
 * <p>
 * XML parser for loading snap configuration properties from the props XML file.
 * This parser loads the template to snap configuration file mapping.
 *
 */
public class SnapConfigPropsXMLParser {

    // XML Element Tags
    private static final String TAG_TEMPLATE_SNAP_MAPPING = "template-snap-mapping";
    private static final String TAG_TEMPLATE = "template";

    // XML Attributes
    private static final String ATTR_NAME = "name";
    private static final String ATTR_CONFIG = "config";

    /**
     * Load snap configuration properties from XML file
     */
    public static void loadSnapConfigProps() {
        try {
            // Check if the properties file exists
            if (!new File(SnapConfigConstants.SNAP_CONFIG_PROPS_XML).exists()) {
                SnapConfigConstants.LOG_ERR.log(Level.SEVERE,
                        "Snap config properties file does not exist: " + SnapConfigConstants.SNAP_CONFIG_PROPS_XML);
                return;
            }

            // Parse the XML file
            DocumentBuilder dBuilder = XmlUtil.getSafeDocumentBuilder(true);
            Document doc = dBuilder.parse(SnapConfigConstants.SNAP_CONFIG_PROPS_XML);
            doc.getDocumentElement().normalize();

            // Get snap config properties instance
            SnapConfigProps snapConfigProps = SnapConfigProps.getInstance();

            Element rootElement = doc.getDocumentElement();

            // Process template-snap-mapping section
            NodeList mappingList = rootElement.getElementsByTagName(TAG_TEMPLATE_SNAP_MAPPING);
            // getElementsByTagName finds matching elements anywhere under the root in document
            // order. Only the first mapping element is read, and any later ones are ignored.
            if (mappingList.getLength() > 0) {
                Element mappingElement = (Element) mappingList.item(0);
                // This search includes every template element nested anywhere inside the mapping
                // element, not only its direct children.
                NodeList templateList = mappingElement.getElementsByTagName(TAG_TEMPLATE);
                for (int i = 0; i < templateList.getLength(); i++) {
                    Node templateNode = templateList.item(i);
                    if (templateNode.getNodeType() == Node.ELEMENT_NODE) {
                        Element templateElement = (Element) templateNode;
                        String templateName = templateElement.getAttribute(ATTR_NAME);
                        String configFile = templateElement.getAttribute(ATTR_CONFIG);

                        // A template with a blank or absent name or config attribute is skipped
                        // without a log entry.
                        if (templateName != null && !templateName.trim().isEmpty() &&
                                configFile != null && !configFile.trim().isEmpty()) {
                            snapConfigProps.addTemplateSnapConfigFileMapping(templateName, configFile);
                        }
                    }
                }
            }

        } catch (Exception e) {
            // Every exception ends here, including parse errors. Mappings registered before the
            // failure stay in the singleton, so a partial load is possible.
            SnapConfigConstants.LOG_ERR.log(Level.SEVERE, "Error loading snap config properties", e);
        }
    }
}

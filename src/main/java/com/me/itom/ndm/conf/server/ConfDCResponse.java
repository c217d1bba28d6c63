/*
 * Parses an XML data-collection reply once, in the constructor, into a map keyed by the tag name
 * of each element directly under the root. Each key holds a list with one map of attribute names
 * to values for each element with that tag. Text content and deeper nested elements are not read.
 * A parse error or a null document is logged and leaves the map empty, so bad XML never makes the
 * constructor throw.
 */
package com.me.itom.ndm.conf.server;

import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.me.itom.ndm.conf.ConfConstants;
import com.me.itom.ndm.conf.config.DeviceTemplateConfig;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ConfDCResponse {

    private final String xmlResponse;
    private final DeviceTemplateConfig deviceTemplateConfig;
    /**
     * Values are ArrayLists of HashMap<String, String> attribute maps, held under the Object type.
     */
    private Map<String, Object> responseMap = new HashMap<>();

    /**
     * Constructor
     *
     * @param xmlResponse xml response
     * @param deviceTemplateConfig device template configuration
     */
    public ConfDCResponse(String xmlResponse, DeviceTemplateConfig deviceTemplateConfig) {
        this.xmlResponse = xmlResponse;
        this.deviceTemplateConfig = deviceTemplateConfig;
        parseXMLResponse();
    }

    /**
     * parses xml response
     *
     */
    private void parseXMLResponse() {
        try {
            // The reply is encoded as UTF-8, the parser's default, before the parser reads the
            // bytes.
            Document doc = XmlUtil.parseXML(new ByteArrayInputStream(this.xmlResponse.getBytes(StandardCharsets.UTF_8)));
            if (doc == null) {
                ConfConstants.LOGERR.log(Level.SEVERE, "ConfDCResponse.parseXMLResponse() :: Error parsing XML response: Document is null");
                return;
            }
            doc.getDocumentElement().normalize();
            NodeList childNodes = doc.getDocumentElement().getChildNodes();
            // Only ELEMENT_NODE children pass the check below, so whitespace, text and comments
            // between tags are skipped.
            for (int i = 0; i < childNodes.getLength(); i++) {
                Node node = childNodes.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    Element element = (Element) node;
                    String tagName = element.getTagName();
                    NamedNodeMap attributes = element.getAttributes();
                    HashMap<String, String> attributesMap = new HashMap<>();
                    for (int j = 0; j < attributes.getLength(); j++) {
                        Node attribute = attributes.item(j);
                        String nodeName = attribute.getNodeName();
                        String nodeValue = attribute.getNodeValue();
                        attributesMap.put(nodeName, nodeValue);
                    }
                    ((ArrayList) responseMap.computeIfAbsent(tagName, k -> new ArrayList<>())).add(attributesMap);
                }
            }
        } catch (Exception e) {
            ConfConstants.LOGERR.log(Level.SEVERE, "ConfDCResponse.parseXMLResponse() :: Error parsing XML response ", e);
        }
    }

    /**
     * returns parsed response map
     *
     * @return parsed response map
     */
    public Map<String, Object> getResponseMap() {
        // The live map is returned, so a caller's changes show in this object and in toString.
        return responseMap;
    }

    /**
     * Returns XML response
     *
     * @return xml response
     */
    public String getXmlResponse() {
        return xmlResponse;
    }

    /**
     * returns string representation of ConfDCResponse
     * @return  returns string representation of ConfDCResponse
     */
    @Override
    public String toString() {
        return "ConfDCResponse{" + "xmlResponse='" + xmlResponse + "', responseMap='" + responseMap + "'}";
    }

}

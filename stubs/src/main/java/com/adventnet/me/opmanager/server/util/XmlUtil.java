/* Stand-in for the host's XmlUtil: XML parsing with a parser hardened against external entities. */
package com.adventnet.me.opmanager.server.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class XmlUtil {

    /**
     * A non-namespace-aware DocumentBuilder that never loads external entities or DTDs. With
     * disallowDoctype, documents carrying a DOCTYPE declaration are rejected outright.
     */
    public static DocumentBuilder getSafeDocumentBuilder(boolean disallowDoctype) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(false);
            factory.setValidating(false);
            factory.setXIncludeAware(false);
            factory.setExpandEntityReferences(false);
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", disallowDoctype);
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
            return factory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException("XML parser cannot be configured safely", e);
        }
    }

    /** Parses a file given as a plain path or as a file: URI. */
    public static Document parseXML(String path) throws IOException, URISyntaxException, ParserConfigurationException, SAXException {
        File file = new File(path);
        if (!file.exists() && path.regionMatches(true, 0, "file:", 0, 5)) {
            file = new File(new URI(path));
        }
        return getSafeDocumentBuilder(false).parse(file);
    }

    /** Parses a stream; null for a null stream. */
    public static Document parseXML(InputStream in) throws IOException, SAXException {
        if (in == null) {
            return null;
        }
        return getSafeDocumentBuilder(false).parse(in);
    }

    public static Document createDocument() {
        return getSafeDocumentBuilder(true).newDocument();
    }
}

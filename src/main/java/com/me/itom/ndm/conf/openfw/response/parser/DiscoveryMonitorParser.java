/*
 * Picks a parser from the shape of the response. Text with a "<--monitor" marker goes to
 * MonitorResponseParser and yields a List of MonitorEntity. Text starting with "{" or "[" goes to
 * the JSON parser, and anything else goes to the XML parser. The XML and monitor parsers share the
 * delimiter.
 */
package com.me.itom.ndm.conf.openfw.response.parser;

import com.me.itom.ndm.conf.openfw.response.discovery.parser.JsonResponseParser;
import com.me.itom.ndm.conf.openfw.response.discovery.parser.XmlResponseParser;
import com.me.itom.ndm.conf.openfw.response.monitor.parser.MonitorResponseParser;

public class DiscoveryMonitorParser {
    private final XmlResponseParser xmlParser;

    private final JsonResponseParser jsonParser;

    private final MonitorResponseParser monitorParser;

    public DiscoveryMonitorParser(String delimiter) {
        this.xmlParser = new XmlResponseParser(delimiter);
        this.jsonParser = new JsonResponseParser();
        this.monitorParser = new MonitorResponseParser(delimiter);
    }

    public Object parse(String deviceType, String response) {
        String trimmed = response.trim();
        // The marker test runs first, so JSON or XML that contains a monitor marker is still
        // parsed as monitor output. The trimmed copy is used only for these checks, and each
        // parser receives the original response.
        if (trimmed.contains("<--monitor")) {
            return monitorParser.parse(response);
        } else if (trimmed.startsWith("{") || trimmed.startsWith("[")) {
            return jsonParser.parse(deviceType, response);
        } else {
            return xmlParser.parse(deviceType, response);
        }
    }
}

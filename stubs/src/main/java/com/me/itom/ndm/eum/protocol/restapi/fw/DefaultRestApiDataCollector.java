/* Stand-in for the host's DefaultRestApiDataCollector: collects a device's data over HTTP as a dc-xml file directs. */
package com.me.itom.ndm.eum.protocol.restapi.fw;

import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.adventnet.nms.util.PureUtils;
import com.me.itom.ndm.eum.fw.AbstractDataCollector;
import com.me.itom.ndm.eum.fw.DCStatusCode;
import com.me.itom.ndm.eum.sessionmgr.DeviceSessionPoolMgr;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.cache.DeviceCacheHandler;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the dc-xml file named by config["dcXML"] under
 * &lt;server.dir&gt;/conf/OpManager/devicetemplate/:
 * <pre>
 * &lt;datacollector&gt;
 *   &lt;header name="X-Token" value="{token}"/&gt;
 *   &lt;discovery path="/api/sites" root="data.items" foreach="nodes"&gt;
 *     &lt;attr name="parentMOID" value="{parentMOID}"/&gt;
 *   &lt;/discovery&gt;
 *   &lt;monitor name="cpu" path="/api/devices/{moname}/cpu"/&gt;
 *   &lt;ondemand key="alarms" path="/api/alarms"/&gt;
 *   &lt;credential-test path="/api/ping"/&gt;
 * &lt;/datacollector&gt;
 * </pre>
 * Each request is a GET of base URL + path. The JSON answer (an array of objects, one object, or
 * the value under the dotted "root" path) gives one &lt;dc .../&gt; row per object, each field an
 * attribute (nested values as JSON text). {name} placeholders are filled from the row of
 * "foreach", then MOProps, PDProps, additionalProps, credentialDetails and the config itself;
 * {a.b.c} walks nested maps from the config.
 */
public class DefaultRestApiDataCollector extends AbstractDataCollector {

    private static final Logger LOGGER = Logger.getLogger(DefaultRestApiDataCollector.class.getName());
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{([^{}]+)\\}");
    private static final String[] SCOPES = {"MOProps", "PDProps", "additionalProps", "credentialDetails"};

    public DefaultRestApiDataCollector() {
    }

    @Override
    public HashMap discover(Hashtable config) {
        List<String> keys = (List<String>) config.get("onDemandApiRequestKeys");
        try {
            Element dcRoot = loadDcXml(config);
            if (keys != null && !keys.isEmpty()) {
                return collectOnDemand(dcRoot, config, keys);
            }
            Element discovery = findRequest(dcRoot, "discovery", null, null);
            if (discovery == null) {
                return failure(DCStatusCode.DATA_COLLECTION_FAILURE, "No discovery request in " + config.get("dcXML"));
            }
            return toResponse(execute(discovery, config, new HashMap<>()));
        } catch (DcXmlException e) {
            return failure(DCStatusCode.DATA_COLLECTION_FAILURE, e.getMessage());
        }
    }

    /**
     * Collects config["monitorName"] with its &lt;monitor&gt; request.
     */
    public HashMap collectData(Hashtable config) {
        try {
            Element dcRoot = loadDcXml(config);
            return toResponse(collectMonitor(dcRoot, config, new HashMap<>()));
        } catch (DcXmlException e) {
            return failure(DCStatusCode.DATA_COLLECTION_FAILURE, e.getMessage());
        }
    }

    /**
     * Collects every entry of config["monitorInfoList"] (its keys override the shared config).
     * Rows carry _monitorName; "monitorStatuses" maps each monitor to its status code. The overall
     * status is success when any monitor succeeded, else the first monitor's failure.
     */
    public HashMap collectGroupedData(Hashtable config) {
        List<Hashtable> monitorInfoList = (List<Hashtable>) config.get("monitorInfoList");
        Map<String, String> monitorStatuses = new LinkedHashMap<>();
        List<Map<String, String>> rows = new ArrayList<>();
        Result firstFailure = null;
        boolean anySuccess = false;
        try {
            Element dcRoot = loadDcXml(config);
            Map<String, Result> answered = new HashMap<>();
            for (Hashtable monitorInfo : monitorInfoList) {
                Hashtable monitorConfig = new Hashtable(config);
                monitorConfig.remove("monitorInfoList");
                monitorConfig.putAll(monitorInfo);
                String monitorName = String.valueOf(monitorInfo.get("monitorName"));
                Result result = collectMonitor(dcRoot, monitorConfig, answered);
                monitorStatuses.put(monitorName, result.status.getCode());
                if (result.status == DCStatusCode.DATA_COLLECTION_SUCCESS) {
                    anySuccess = true;
                    rows.addAll(tagRows(result.rows, "_monitorName", monitorName));
                } else if (firstFailure == null) {
                    firstFailure = result;
                }
            }
        } catch (DcXmlException e) {
            return failure(DCStatusCode.DATA_COLLECTION_FAILURE, e.getMessage());
        }
        HashMap response = (anySuccess || firstFailure == null) ? toResponse(Result.success(rows)) : toResponse(firstFailure);
        response.put("monitorStatuses", monitorStatuses);
        return response;
    }

    /**
     * Sends the &lt;credential-test&gt; request (else the discovery request). STATUS is SUCCESS
     * for a 2xx answer, with the first answer row as RESPONSE_PROPS.
     */
    @Override
    public Properties validateCredential(Hashtable config) {
        Properties validation = new Properties();
        Result result;
        try {
            Element dcRoot = loadDcXml(config);
            Element test = findRequest(dcRoot, "credential-test", null, null);
            if (test == null) {
                test = findRequest(dcRoot, "discovery", null, null);
            }
            result = test != null ? execute(test, config, new HashMap<>())
                    : Result.failure(DCStatusCode.DATA_COLLECTION_FAILURE, "No credential-test or discovery request in " + config.get("dcXML"));
        } catch (DcXmlException e) {
            result = Result.failure(DCStatusCode.DATA_COLLECTION_FAILURE, e.getMessage());
        }
        if (result.status == DCStatusCode.DATA_COLLECTION_SUCCESS) {
            validation.setProperty("STATUS", DCStatusCode.SUCCESS.getCode());
            Properties responseProps = new Properties();
            if (!result.rows.isEmpty()) {
                responseProps.putAll(result.rows.get(0));
            }
            validation.put("RESPONSE_PROPS", responseProps);
        } else {
            validation.setProperty("STATUS", result.status.getCode());
            validation.setProperty("MESSAGE", result.reason);
        }
        return validation;
    }

    private HashMap collectOnDemand(Element dcRoot, Hashtable config, List<String> keys) throws DcXmlException {
        Map<String, String> requestStatuses = new LinkedHashMap<>();
        List<Map<String, String>> rows = new ArrayList<>();
        Result firstFailure = null;
        boolean anySuccess = false;
        Map<String, Result> answered = new HashMap<>();
        for (String key : keys) {
            Element request = findRequest(dcRoot, "ondemand", "key", key);
            Result result = request != null ? execute(request, config, answered)
                    : Result.failure(DCStatusCode.DATA_COLLECTION_FAILURE, "No ondemand request with key " + key + " in " + config.get("dcXML"));
            requestStatuses.put(key, result.status.getCode());
            if (result.status == DCStatusCode.DATA_COLLECTION_SUCCESS) {
                anySuccess = true;
                rows.addAll(tagRows(result.rows, "_requestKey", key));
            } else if (firstFailure == null) {
                firstFailure = result;
            }
        }
        HashMap response = anySuccess ? toResponse(Result.success(rows)) : toResponse(firstFailure);
        response.put("requestStatuses", requestStatuses);
        return response;
    }

    private Result collectMonitor(Element dcRoot, Hashtable config, Map<String, Result> answered) throws DcXmlException {
        Object monitorName = config.get("monitorName");
        Element monitor = findRequest(dcRoot, "monitor", "name", String.valueOf(monitorName));
        if (monitor == null) {
            return Result.failure(DCStatusCode.DATA_COLLECTION_FAILURE, "No monitor request named " + monitorName + " in " + config.get("dcXML"));
        }
        return execute(monitor, config, answered);
    }

    /**
     * Runs one request element, once per row of its "foreach" value when it has one. answered
     * holds the results already fetched in this call, by URL.
     */
    private Result execute(Element request, Hashtable config, Map<String, Result> answered) {
        String foreach = request.getAttribute("foreach");
        if (foreach.isEmpty()) {
            return fetch(request, config, new HashMap<>(), answered);
        }
        Object source = lookup(config, new HashMap<>(), foreach);
        if (source == null) {
            return Result.failure(DCStatusCode.DATA_COLLECTION_FAILURE, "No value for foreach " + foreach);
        }
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map<String, String> params : rowsOf(source)) {
            Result result = fetch(request, config, params, answered);
            if (result.status != DCStatusCode.DATA_COLLECTION_SUCCESS) {
                return result;
            }
            for (Map<String, String> row : result.rows) {
                Map<String, String> merged = new LinkedHashMap<>(row);
                params.forEach(merged::putIfAbsent);
                rows.add(merged);
            }
        }
        return Result.success(rows);
    }

    private Result fetch(Element request, Hashtable config, Map<String, String> params, Map<String, Result> answered) {
        String path;
        String baseUrl;
        try {
            path = fill(request.getAttribute("path"), config, params, true);
            baseUrl = path.startsWith("http://") || path.startsWith("https://") ? "" : baseUrl(config);
        } catch (DcXmlException e) {
            return Result.failure(DCStatusCode.DATA_COLLECTION_FAILURE, e.getMessage());
        }
        String url = baseUrl + (baseUrl.isEmpty() || path.startsWith("/") ? path : "/" + path);
        Result result = answered.get(url);
        if (result == null) {
            result = get(url, baseUrl.isEmpty() ? url : baseUrl, request, config, params);
            answered.put(url, result);
        }
        if (result.status != DCStatusCode.DATA_COLLECTION_SUCCESS) {
            return result;
        }
        List<Map<String, String>> rows;
        try {
            rows = toRows(result.body, request.getAttribute("root"));
        } catch (RuntimeException e) {
            return Result.failure(DCStatusCode.DATA_COLLECTION_FAILURE, "Unreadable answer from " + url + ": " + e.getMessage());
        }
        for (Element attr : childElements(request, "attr")) {
            try {
                String value = fill(attr.getAttribute("value"), config, params, false);
                for (Map<String, String> row : rows) {
                    row.put(attr.getAttribute("name"), value);
                }
            } catch (DcXmlException e) {
                LOGGER.log(Level.FINE, "Leaving out attr {0}: {1}", new Object[]{attr.getAttribute("name"), e.getMessage()});
            }
        }
        return Result.success(rows);
    }

    private Result get(String url, String sessionKey, Element request, Hashtable config, Map<String, String> params) {
        Properties credentials = credentialDetails(config);
        HttpRequest.Builder builder;
        try {
            builder = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(30)).header("Accept", "application/json").GET();
        } catch (IllegalArgumentException e) {
            return Result.failure(DCStatusCode.DATA_COLLECTION_FAILURE, "Bad URL " + url + ": " + e.getMessage());
        }
        boolean hasAuthorization = false;
        List<Element> headers = childElements((Element) request.getParentNode(), "header");
        headers.addAll(childElements(request, "header"));
        for (Element header : headers) {
            try {
                builder.header(header.getAttribute("name"), fill(header.getAttribute("value"), config, params, false));
                hasAuthorization |= "Authorization".equalsIgnoreCase(header.getAttribute("name"));
            } catch (DcXmlException e) {
                LOGGER.log(Level.FINE, "Leaving out header {0}: {1}", new Object[]{header.getAttribute("name"), e.getMessage()});
            }
        }
        String user = firstOf(credentials, "userName", "username", "user");
        String password = firstOf(credentials, "password");
        if (!hasAuthorization && user != null && password != null) {
            String token = Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
            builder.header("Authorization", "Basic " + token);
        }
        HttpClient client = DeviceSessionPoolMgr.getInstance().getClient(toLong(credentials.get("credentialId")), sessionKey, moId(config));
        try {
            HttpResponse<String> response = client.send(builder.build(), HttpResponse.BodyHandlers.ofString());
            int code = response.statusCode();
            LOGGER.log(Level.FINE, "GET {0} -> {1}", new Object[]{url, code});
            if (code == 401 || code == 403) {
                return Result.failure(DCStatusCode.CREDENTIAL_FAILURE, "HTTP " + code + " from " + url);
            }
            if (code < 200 || code > 299) {
                return Result.failure(DCStatusCode.DATA_COLLECTION_FAILURE, "HTTP " + code + " from " + url);
            }
            Result result = Result.success(new ArrayList<>());
            result.body = response.body();
            return result;
        } catch (IOException e) {
            return Result.failure(DCStatusCode.SESSION_FAILURE, "Cannot reach " + url + ": " + e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return Result.failure(DCStatusCode.DATA_COLLECTION_FAILURE, "Interrupted while reading " + url);
        }
    }

    /**
     * credentialDetails url/baseUrl when given; otherwise protocol (http) :// host [: port], the
     * host being the first of credentialDetails hostName/hostname/ipAddress/host, config
     * hostName/ipAddress, additionalProps ipAddress/hostName, then the IP address of the device
     * named parentObj, MOProps.moname or PDProps.agent (its name when the device is not cached).
     */
    private String baseUrl(Hashtable config) throws DcXmlException {
        Properties credentials = credentialDetails(config);
        String url = firstOf(credentials, "url", "baseUrl", "baseURL");
        if (url != null) {
            return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
        }
        String host = firstOf(credentials, "hostName", "hostname", "ipAddress", "host");
        if (host == null) {
            host = firstOf(config, "hostName", "ipAddress");
        }
        if (host == null && config.get("additionalProps") instanceof Map) {
            host = firstOf((Map) config.get("additionalProps"), "ipAddress", "hostName");
        }
        if (host == null) {
            String device = firstOf(config, "parentObj");
            if (device == null && config.get("MOProps") instanceof Map) {
                device = firstOf((Map) config.get("MOProps"), "moname");
            }
            if (device == null && config.get("PDProps") instanceof Map) {
                device = firstOf((Map) config.get("PDProps"), "agent");
            }
            if (device != null) {
                DeviceCache cache = DeviceCacheHandler.getInstance().getDevice(device);
                host = cache != null && cache.getIpAddress() != null && !cache.getIpAddress().isEmpty() ? cache.getIpAddress() : device;
            }
        }
        if (host == null) {
            throw new DcXmlException("No device address in the credential details or the request");
        }
        if (host.contains(":") && !host.startsWith("[")) {
            host = "[" + host + "]";
        }
        String protocol = firstOf(credentials, "protocol", "scheme");
        String scheme = "https".equalsIgnoreCase(protocol) ? "https" : "http";
        String port = firstOf(credentials, "port");
        return scheme + "://" + host + (port != null ? ":" + port : "");
    }

    /**
     * Rows of the JSON text: the value under the dotted root path (when given) must be an array
     * (one row per element) or an object (one row); a scalar element becomes {value=...}.
     */
    private static List<Map<String, String>> toRows(String body, String root) {
        List<Map<String, String>> rows = new ArrayList<>();
        if (body == null || body.trim().isEmpty()) {
            return rows;
        }
        Object value = new JSONTokener(body).nextValue();
        if (!root.isEmpty()) {
            for (String part : root.split("\\.")) {
                if (value instanceof JSONObject && ((JSONObject) value).has(part)) {
                    value = ((JSONObject) value).get(part);
                } else if (value instanceof JSONArray && part.matches("\\d+") && Integer.parseInt(part) < ((JSONArray) value).length()) {
                    value = ((JSONArray) value).get(Integer.parseInt(part));
                } else {
                    throw new IllegalStateException("no " + root + " in the answer");
                }
            }
        }
        if (value instanceof JSONArray) {
            for (Object element : (JSONArray) value) {
                if (element != null && element != JSONObject.NULL) {
                    rows.add(toRow(element));
                }
            }
        } else if (value != null && value != JSONObject.NULL) {
            rows.add(toRow(value));
        }
        return rows;
    }

    private static Map<String, String> toRow(Object element) {
        Map<String, String> row = new LinkedHashMap<>();
        if (!(element instanceof JSONObject)) {
            row.put("value", String.valueOf(element));
            return row;
        }
        JSONObject object = (JSONObject) element;
        for (String key : object.keySet()) {
            Object value = object.get(key);
            if (value != JSONObject.NULL) {
                row.put(key, String.valueOf(value));
            }
        }
        return row;
    }

    /**
     * Replaces each {name} with its value; inPath encodes the value for a URL.
     */
    private static String fill(String text, Hashtable config, Map<String, String> params, boolean inPath) throws DcXmlException {
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuilder filled = new StringBuilder();
        while (matcher.find()) {
            Object value = lookup(config, params, matcher.group(1).trim());
            if (value == null || value instanceof Map || value instanceof List) {
                throw new DcXmlException("No value for {" + matcher.group(1) + "} in " + text);
            }
            String replacement = inPath ? URLEncoder.encode(value.toString(), StandardCharsets.UTF_8).replace("+", "%20") : value.toString();
            matcher.appendReplacement(filled, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(filled);
        return filled.toString();
    }

    private static Object lookup(Hashtable config, Map<String, String> params, String name) {
        if (params.containsKey(name)) {
            return params.get(name);
        }
        if (name.contains(".")) {
            Object value = config;
            for (String part : name.split("\\.")) {
                value = value instanceof Map ? ((Map) value).get(part) : null;
            }
            if (value != null) {
                return value;
            }
        }
        for (String scope : SCOPES) {
            Object holder = config.get(scope);
            if (holder instanceof Map && ((Map) holder).get(name) != null) {
                return ((Map) holder).get(name);
            }
        }
        return config.get(name);
    }

    /**
     * The rows of a foreach value: a List of maps, or a map of ROW_n entries in n order.
     */
    private static List<Map<String, String>> rowsOf(Object source) {
        List<Map<String, String>> rows = new ArrayList<>();
        List<Object> entries = new ArrayList<>();
        if (source instanceof List) {
            entries.addAll((List) source);
        } else if (source instanceof Map) {
            TreeMap<Integer, Object> ordered = new TreeMap<>();
            for (Object entry : ((Map) source).entrySet()) {
                String key = String.valueOf(((Map.Entry) entry).getKey());
                ordered.put(key.matches("ROW_\\d+") ? Integer.parseInt(key.substring(4)) : ordered.size() + 100000, ((Map.Entry) entry).getValue());
            }
            entries.addAll(ordered.values());
        }
        for (Object entry : entries) {
            if (entry instanceof Map) {
                Map<String, String> row = new LinkedHashMap<>();
                ((Map<?, ?>) entry).forEach((k, v) -> row.put(String.valueOf(k), String.valueOf(v)));
                rows.add(row);
            }
        }
        return rows;
    }

    private static Element loadDcXml(Hashtable config) throws DcXmlException {
        Object dcXml = config.get("dcXML");
        if (dcXml == null) {
            throw new DcXmlException("No dcXML in the request");
        }
        File file = new File(PureUtils.rootDir, "conf" + File.separator + "OpManager" + File.separator + "devicetemplate" + File.separator + dcXml);
        try {
            return XmlUtil.getSafeDocumentBuilder(true).parse(file).getDocumentElement();
        } catch (Exception e) {
            throw new DcXmlException("Cannot read " + file + ": " + e.getMessage());
        }
    }

    /**
     * The first direct child of the root with this tag (and attribute value, when given).
     */
    private static Element findRequest(Element dcRoot, String tag, String attribute, String value) {
        for (Element child : childElements(dcRoot, tag)) {
            if (attribute == null || child.getAttribute(attribute).equals(value)) {
                return child;
            }
        }
        return null;
    }

    private static List<Element> childElements(Element parent, String tag) {
        List<Element> elements = new ArrayList<>();
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i) instanceof Element && ((Element) children.item(i)).getTagName().equals(tag)) {
                elements.add((Element) children.item(i));
            }
        }
        return elements;
    }

    private static List<Map<String, String>> tagRows(List<Map<String, String>> rows, String key, String value) {
        List<Map<String, String>> tagged = new ArrayList<>();
        for (Map<String, String> row : rows) {
            Map<String, String> copy = new LinkedHashMap<>(row);
            copy.put(key, value);
            tagged.add(copy);
        }
        return tagged;
    }

    private static HashMap toResponse(Result result) {
        if (result.status != DCStatusCode.DATA_COLLECTION_SUCCESS) {
            return failure(result.status, result.reason);
        }
        HashMap response = new HashMap();
        response.put("status", result.status.getCode());
        response.put("xmlResponse", toXml(result.rows));
        return response;
    }

    private static HashMap failure(DCStatusCode status, String reason) {
        LOGGER.log(Level.WARNING, "Data collection failed: {0}", reason);
        HashMap response = new HashMap();
        response.put("status", status.getCode());
        response.put("failureReason", reason);
        return response;
    }

    private static String toXml(List<Map<String, String>> rows) {
        StringBuilder xml = new StringBuilder("<response>");
        for (Map<String, String> row : rows) {
            xml.append("<dc");
            Map<String, String> attributes = new LinkedHashMap<>();
            row.forEach((k, v) -> attributes.put(xmlName(k), v));
            attributes.forEach((k, v) -> xml.append(' ').append(k).append("=\"").append(escape(v)).append('"'));
            xml.append("/>");
        }
        return xml.append("</response>").toString();
    }

    /**
     * Characters not allowed in an XML name become '_'.
     */
    private static String xmlName(String key) {
        StringBuilder name = new StringBuilder();
        for (char c : key.toCharArray()) {
            name.append(Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.' ? c : '_');
        }
        if (name.length() == 0 || !(Character.isLetter(name.charAt(0)) || name.charAt(0) == '_')) {
            name.insert(0, '_');
        }
        return name.toString();
    }

    private static String escape(String value) {
        StringBuilder escaped = new StringBuilder();
        for (char c : value.toCharArray()) {
            switch (c) {
                case '&': escaped.append("&amp;"); break;
                case '<': escaped.append("&lt;"); break;
                case '>': escaped.append("&gt;"); break;
                case '"': escaped.append("&quot;"); break;
                case '\t': escaped.append("&#9;"); break;
                case '\n': escaped.append("&#10;"); break;
                case '\r': escaped.append("&#13;"); break;
                default:
                    if (c >= 0x20) {
                        escaped.append(c);
                    }
            }
        }
        return escaped.toString();
    }

    private static Properties credentialDetails(Hashtable config) {
        Object details = config.get("credentialDetails");
        return details instanceof Properties ? (Properties) details : new Properties();
    }

    private static String firstOf(Map map, String... keys) {
        for (String key : keys) {
            Object value = map.get(key);
            if (value != null && !value.toString().trim().isEmpty()) {
                return value.toString().trim();
            }
        }
        return null;
    }

    private static Long moId(Hashtable config) {
        Object moProps = config.get("MOProps");
        return moProps instanceof Map ? toLong(((Map) moProps).get("moid")) : null;
    }

    private static Long toLong(Object value) {
        try {
            return value != null ? Long.valueOf(value.toString().trim()) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Outcome of one request: the status, the rows (on success) or the reason (on failure).
     */
    private static final class Result {
        private final DCStatusCode status;
        private final List<Map<String, String>> rows;
        private final String reason;
        private String body;

        private Result(DCStatusCode status, List<Map<String, String>> rows, String reason) {
            this.status = status;
            this.rows = rows;
            this.reason = reason;
        }

        private static Result success(List<Map<String, String>> rows) {
            return new Result(DCStatusCode.DATA_COLLECTION_SUCCESS, rows, null);
        }

        private static Result failure(DCStatusCode status, String reason) {
            return new Result(status, new ArrayList<>(), reason);
        }
    }

    private static final class DcXmlException extends Exception {
        private DcXmlException(String message) {
            super(message);
        }
    }
}

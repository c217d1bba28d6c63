/* Stand-in for the host's DeviceApiHandler: API answers about one device, named by request parameter "name". */
package com.adventnet.me.opmanager.server.api.handler;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.nms.topodb.ManagedObject;

public class DeviceApiHandler extends DefaultAPIHandler {

    /** Properties that are fields of the device itself; the rest are its notes. */
    private static final List<String> DEVICE_FIELDS = List.of("name", "displayName", "type", "classname", "category",
            "ipAddress", "dnsName", "netmask", "status", "state", "managed", "moID", "probeID", "siteID");

    /** {name, displayName, type, category, ipAddress, status} of the device. */
    public void getDeviceCompleteDetails(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        ManagedObject device = getDeviceOrSendNotExist(params, response, request.getParameter("name"));
        if (device == null) {
            return;
        }
        Properties props = device.getProperties();
        JSONObject details = new JSONObject();
        details.put("name", device.getName());
        details.put("displayName", valueOrNull(device.getDisplayName()));
        details.put("type", valueOrNull(device.getType()));
        details.put("category", valueOrNull(props.getProperty("category")));
        details.put("ipAddress", valueOrNull(props.getProperty("ipAddress")));
        details.put("status", device.getStatus());
        params.resp.sendResponse(response, details.toString());
    }

    /** The device's monitors (its polled data) as a JSON array. */
    public void getAssociatedDials(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String name = request.getParameter("name");
        if (getDeviceOrSendNotExist(params, response, name) == null) {
            return;
        }
        JSONArray dials = new JSONArray();
        try (Connection con = RelationalAPI.getInstance().getConnection();
                PreparedStatement ps = con.prepareStatement(
                        "SELECT ID, NAME, POLICYNAME, PROTOCOL, PERIOD, ACTIVE FROM POLLEDDATA WHERE AGENT = ? ORDER BY ID")) {
            ps.setString(1, name);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    JSONObject dial = new JSONObject();
                    dial.put("pollId", rs.getLong("ID"));
                    dial.put("name", rs.getString("NAME"));
                    dial.put("policyName", valueOrNull(rs.getString("POLICYNAME")));
                    dial.put("protocol", valueOrNull(rs.getString("PROTOCOL")));
                    dial.put("period", rs.getInt("PERIOD"));
                    dial.put("active", Boolean.parseBoolean(rs.getString("ACTIVE")));
                    dials.put(dial);
                }
            }
        }
        params.resp.sendResponse(response, dials.toString());
    }

    /** The device's notes (its properties other than the device fields) as a JSON object. */
    public void getDeviceNotes(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        ManagedObject device = getDeviceOrSendNotExist(params, response, request.getParameter("name"));
        if (device == null) {
            return;
        }
        JSONObject notes = new JSONObject();
        Properties props = device.getProperties();
        for (String key : props.stringPropertyNames()) {
            if (!DEVICE_FIELDS.contains(key)) {
                notes.put(key, props.getProperty(key));
            }
        }
        params.resp.sendResponse(response, notes.toString());
    }

    private static Object valueOrNull(String value) {
        return value == null ? JSONObject.NULL : value;
    }
}

/* Stand-in for the host's AlarmApiHandler: the alarms of a device, named by request parameter "deviceName". */
package com.adventnet.me.opmanager.server.api.handler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.nms.eventdb.Event;
import com.adventnet.nms.eventdb.EventMgr;

public class AlarmApiHandler extends DefaultAPIHandler {

    /**
     * The device's alarms as a JSON array: for each entity of the device, its latest event, kept
     * when its severity is in the comma-separated "severity" parameter (all when absent), sorted
     * by the field named in "sortByColumn" ("statusNum" = severity) in "sortByType" order (asc/desc).
     */
    public void listAlarms(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String deviceName = request.getParameter("deviceName");
        if (getDeviceOrSendNotExist(params, response, deviceName) == null) {
            return;
        }
        Map<String, Event> latestByEntity = new LinkedHashMap<>();
        for (Event event : EventMgr.emgr.getEvents()) {
            if (deviceName.equals(event.getSource())) {
                String entity = event.getEntity() != null ? event.getEntity() : event.getSource();
                latestByEntity.remove(entity);
                latestByEntity.put(entity, event);
            }
        }
        Set<Integer> severities = null;
        String severityParam = request.getParameter("severity");
        if (severityParam != null && !severityParam.trim().isEmpty()) {
            severities = new HashSet<>();
            for (String s : severityParam.split(",")) {
                severities.add(Integer.parseInt(s.trim()));
            }
        }
        List<JSONObject> alarms = new ArrayList<>();
        for (Event event : latestByEntity.values()) {
            if (severities == null || severities.contains(event.getSeverity())) {
                alarms.add(toJSON(event));
            }
        }
        String sortBy = request.getParameter("sortByColumn");
        if (sortBy != null && !sortBy.isEmpty()) {
            Comparator<JSONObject> order = "statusNum".equals(sortBy)
                    ? Comparator.comparingInt(a -> a.getInt("statusNum"))
                    : Comparator.comparing(a -> String.valueOf(a.opt(sortBy)));
            alarms.sort("desc".equalsIgnoreCase(request.getParameter("sortByType")) ? order.reversed() : order);
        }
        params.resp.sendResponse(response, new JSONArray(alarms).toString());
    }

    private JSONObject toJSON(Event event) {
        JSONObject alarm = new JSONObject();
        alarm.put("source", event.getSource());
        alarm.put("displayName", orNull(event.getDisplayName()));
        alarm.put("entity", orNull(event.getEntity()));
        alarm.put("category", orNull(event.getCategory()));
        alarm.put("statusNum", event.getSeverity());
        alarm.put("status", EventMgr.emgr.getSeverityName(event.getSeverity()));
        alarm.put("message", orNull(event.getText()));
        alarm.put("alarmCode", orNull(event.getAlarmCode()));
        alarm.put("eventType", orNull(event.getEventType()));
        return alarm;
    }

    private static Object orNull(String value) {
        return value == null ? JSONObject.NULL : value;
    }
}

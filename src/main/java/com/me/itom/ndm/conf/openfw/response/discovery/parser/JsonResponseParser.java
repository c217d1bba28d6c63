/*
 * Turns a JSON response into a DiscoveryEntity tree. parseObject creates an entity and hands each
 * key to parseAndPopulateEntity, which calls parseObject again for keys accepted as child devices,
 * using the key as the child's device type. Other arrays and objects become tables, and any other
 * value becomes a scalar string.
 */
package com.me.itom.ndm.conf.openfw.response.discovery.parser;

import com.me.itom.ndm.conf.openfw.OpenFWUtil;
import com.me.itom.ndm.conf.openfw.response.discovery.model.DiscoveryEntity;
import com.me.itom.ndm.conf.openfw.response.discovery.model.ScalarData;
import com.me.itom.ndm.conf.openfw.response.discovery.model.TabularData;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonResponseParser {

	public DiscoveryEntity parse(String deviceType, String response) {
		JSONObject json = new JSONObject(response);
		return parseObject(deviceType, json);
	}

	private DiscoveryEntity parseObject(String deviceType, JSONObject obj) {
		DiscoveryEntity entity = new DiscoveryEntity(deviceType);
		// The payload may be wrapped under the device type key; if that value is not an object,
		// the entity comes back empty.
		Object data = obj.has(deviceType) ? obj.get(deviceType) : obj;
		if (data instanceof JSONObject) {
			JSONObject dataObj = (JSONObject) data;
			dataObj.keySet().forEach(key -> {
				Object val = dataObj.get(key);
				parseAndPopulateEntity(deviceType, key, val, entity);
			});
		}
		return entity;
	}

	private void parseAndPopulateEntity(String deviceType, String key, Object val, DiscoveryEntity entity) {
		if (OpenFWUtil.getInstance().isChildDevicePackage(deviceType, key) || OpenFWUtil.getInstance().isAllowedDefaultChildDeviceType(key)) {
			if (val instanceof JSONObject) {
				entity.addChildDevice(parseObject(key, (JSONObject) val));
			} else if (val instanceof JSONArray) {
				JSONArray arr = (JSONArray) val;
				// Array elements that are not objects are skipped.
				for (int i = 0; i < arr.length(); i++) {
					Object elem = arr.get(i);
					if (elem instanceof JSONObject) {
						entity.addChildDevice(parseObject(key, (JSONObject) elem));
					}
				}
			}
		} else {
			if (val instanceof JSONArray) {
				// -- tabular starts here --
				if (((JSONArray) val).length() == 0) {
					return;
				}
				entity.getTabularData().add(new TabularData(key, (JSONArray) val));

				// -- tabular ends here --
			} else if (val instanceof JSONObject) {
				// -- tabular starts here --
				entity.getTabularData().add(new TabularData(key, (JSONObject) val));
				// -- tabular ends here --
			} else {
				// A JSON null becomes the string "null" here.
				entity.getScalarData().add(new ScalarData(key, val.toString()));
			}
		}
	}

}

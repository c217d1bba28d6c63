/*
 * Holds one named table as a list of column names plus rows of cell values, built directly from
 * lists or from JSON in one of two shapes. A JSON object is read from its "columns" and "data"
 * arrays. A JSON array of row objects is first reshaped by formatTabularJSONArr into that same
 * object form and then read the same way. toJsonString writes the columns/data shape back out.
 */
package com.me.itom.ndm.conf.openfw.response.discovery.model;

import com.me.itom.ndm.conf.Sensitive;
import com.me.itom.ndm.conf.openfw.OpenFWUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TabularData {

	private String name;
	private List<String> columns;
	@Sensitive
	private List<List<Object>> data;

	public TabularData(String name, List<String> columns, List<List<Object>> data) {
		this.name = name;
		this.columns = columns;
		this.data = data;
	}

	public TabularData(String name, JSONObject obj) {
		this.name = name;
		this.columns = new ArrayList<>();
		// Both fields start empty, so a missing or non-array "columns" or "data" key leaves an
		// empty list rather than null.
		this.data = new ArrayList<>();

		JSONArray colArray = obj.optJSONArray("columns");
		if (colArray != null) {
			this.columns = jsonArrayToList(colArray);
		}

		JSONArray dataArray = obj.optJSONArray("data");
		if (dataArray != null) {
			this.data = json2DArrayToList(dataArray);
		}
	}

	public TabularData(String name, JSONArray obj) {
		this.name = name;
		// The reshaped string is "{}" on any failure, so optJSONArray finds neither key and the
		// table stays empty.
		JSONObject formattedObj = new JSONObject(formatTabularJSONArr(obj.toString()));
		this.columns = new ArrayList<>();
		this.data = new ArrayList<>();

		JSONArray colArray = formattedObj.optJSONArray("columns");
		if (colArray != null) {
			this.columns = jsonArrayToList(colArray);
		}

		JSONArray dataArray = formattedObj.optJSONArray("data");
		if (dataArray != null) {
			this.data = json2DArrayToList(dataArray);
		}
	}

	public String getName() {
		return name;
	}

	public List<String> getColumns() {
		return columns;
	}

	public List<List<Object>> getData() {
		return data;
	}

	public String toJsonString() {
		JSONObject result = new JSONObject();

		JSONArray colArray = new JSONArray();
		for (String col : columns) {
			colArray.put(col);
		}
		result.put("columns", colArray);

		JSONArray dataArray = new JSONArray();
		for (List<Object> row : data) {
			JSONArray jsonRow = new JSONArray();
			for (Object val : row) {
				// Writing JSONObject.NULL keeps a null cell as an explicit JSON null, so the
				// output row keeps its length.
				jsonRow.put(val != null ? val : JSONObject.NULL); // handle null
			}
			dataArray.put(jsonRow);
		}
		result.put("data", dataArray);

		return result.toString();
	}

	private String formatTabularJSONArr(String tabularJSON) {
		try {
			JSONArray jsonArray = new JSONArray(tabularJSON);
			JSONArray columns = new JSONArray();
			JSONArray data = new JSONArray();

			// 1. Get columns from the first object in JSONArray (if not empty)
			if (jsonArray.length() > 0) {
				JSONObject firstObj = jsonArray.getJSONObject(0);
				// Column names come only from the first object, in its keySet order; keys that
				// appear only in later objects are dropped.
				for (String key : firstObj.keySet()) {
					columns.put(key);
				}
			}

			// 2. Format each JSONObject into a row (as JSONArray of values)
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject obj = jsonArray.getJSONObject(i);
				JSONArray row = new JSONArray();
				for (int j = 0; j < columns.length(); j++) {
					String col = columns.getString(j);
					Object value = obj.opt(col);
					// Example: [{a:1,b:2},{a:3}] gives columns a and b and rows [1,2] and [3,""],
					// with the missing key becoming an empty string.
					row.put(value != null ? value : "");
				}
				data.put(row);
			}

			// 3. Build final formatted JSON
			JSONObject formattedJSON = new JSONObject();
			formattedJSON.put("columns", columns);
			formattedJSON.put("data", data);

			return formattedJSON.toString();
		} catch (Exception e) {
			return new JSONObject().toString();
		}
	}

	private List<String> jsonArrayToList(JSONArray colArray) {
		List<String> toRet = new ArrayList<>();
		if (colArray != null) {
			for (int i = 0; i < colArray.length(); i++) {
				toRet.add(colArray.getString(i));
			}
		}
		return toRet;
	}

	private List<List<Object>> json2DArrayToList(JSONArray dataArray) {
		List<List<Object>> toRet = new ArrayList<>();
		if (dataArray != null) {
			for (int i = 0; i < dataArray.length(); i++) {
				// getJSONArray throws if a data entry is not an array; JSON nulls in a row stay as
				// JSONObject.NULL, not Java null.
				JSONArray rowArray = dataArray.getJSONArray(i);
				List<Object> row = new ArrayList<>();
				for (int j = 0; j < rowArray.length(); j++) {
					row.add(rowArray.get(j)); // generically handles all types
				}
				toRet.add(row);
			}
		}
		return toRet;
	}

	@Override
	public String toString() {
		return OpenFWUtil.getInstance().objToString(this);
	}
}

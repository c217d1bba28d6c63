package com.me.itom.ndm.conf.openfw.response.discovery.model;

import com.me.itom.ndm.conf.openfw.OpenFWConstants;
import com.me.itom.ndm.conf.openfw.OpenFWUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONObject;

/**
 * One node of a parsed discovery tree: scalar key/value pairs, named tables and nested child
 * devices. The moid stays null until it is set.
 */
public class DiscoveryEntity {

	private String deviceType;
	private List<ScalarData> scalarData = new ArrayList<>();
	private List<TabularData> tabularData = new ArrayList<>();
	private List<DiscoveryEntity> childDevices = new ArrayList<>();

	private Long moid;
	private Long parentMoid;

	public DiscoveryEntity(String deviceType) {
		this.deviceType = deviceType;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public List<ScalarData> getScalarData() {
		return scalarData;
	}

	/**
	 * Keys match ignoring case, and the first match wins. Returns null when no scalar has the key.
	 */
	public String getScalarValue(String scalarKey) {
		for (ScalarData sd : scalarData) {
			if (sd.getKey().equalsIgnoreCase(scalarKey)) {
				return sd.getValue() == null ? null : sd.getValue().toString();
			}
		}
		return null;
	}

	public void addScalarData(ScalarData scalarData) {
		this.scalarData.add(scalarData);
	}

	public List<TabularData> getTabularData() {
		return tabularData;
	}

	public void addTabularData(TabularData tabularData) {
		this.tabularData.add(tabularData);
	}

	public List<DiscoveryEntity> getChildDevices() {
		return childDevices;
	}

	public void addChildDevice(DiscoveryEntity child) {
		this.childDevices.add(child);
	}

	public Long getMoid() {
		return moid;
	}

	public void setMoid(Long moid) {
		this.moid = moid;
	}

	public Long getParentMoid() {
		return parentMoid;
	}

	public void setParentMoid(Long parentMoid) {
		this.parentMoid = parentMoid;
	}

	/**
	 * Recursively collects values of a specified scalar key from the current DiscoveryEntity and all its child
	 * devices.
	 * 
	 * This method traverses the entity tree starting from the current instance. When a scalar with the given key is
	 * found, its value is added to a list associated with its corresponding device type. If multiple instances of the
	 * same device type exist (e.g., child devices), all their matching scalar values are grouped and merged under the
	 * same type key.
	 * 
	 * Resulting Map Structure:
	 * 
	 * <pre>
	 * {
	 *   "server" -> ["HP", "DELL"],
	 *   "network" -> ["CISCO SYSTEMS INC"],
	 *   "powersupply units" -> ["HP6325HZG22 POWER SUPPLY", "HP6325HZJNB POWER SUPPLY", "HP64113FLF07F POWER SUPPLY", "HP6325HZJJ5 POWER SUPPLY"],
	 *   "storage" -> ["HP", "Dell Inc."]
	 * }
	 * </pre>
	 * 
	 * 
	 * @param scalarKey- The key of the scalar whose values need to be collected (e.g., "manufacturer", "model").
	 * @return A Map<String, List<String>> where the key is the device type and the value is a list of scalar values
	 *         collected from all devices of that type.
	 */
	public Map<String, List<String>> getScalarValueFromAllChilds(String scalarKey) {
		Map<String, List<String>> values = new LinkedHashMap<>();
		String deviceType = this.getDeviceType();
		for (ScalarData sd : scalarData) {
			if (sd.getKey().equalsIgnoreCase(scalarKey)) {
				// Only the first matching scalar of this node is taken. String.valueOf turns a
				// null value into "null" instead of failing.
				values.computeIfAbsent(deviceType, k -> new LinkedList<>()).add(String.valueOf(sd.getValue()));
				break;
			}
		}
		for (DiscoveryEntity child : childDevices) {
			// Lists for the same device type are appended, so values come from this node first,
			// then from each child depth-first in child order. Appending to oldList is fine
			// because every list here is new to this call.
			child.getScalarValueFromAllChilds(scalarKey).forEach((key, valList) -> values.merge(key, valList, (oldList, newList) -> {
				oldList.addAll(newList);
				return oldList;
			}));
		}
		OpenFWConstants.LOGOUT.log(Level.FINE, "DiscoveryEntity.getScalarValueFromAllChilds() :: ScalarKey: {0}, Values: {1}",
				new Object[] { scalarKey, values });
		return values;
	}

	/**
	 * Recursively retrieves all MO IDs from the current object and its child devices.
	 * 
	 * @return A list containing the MO ID of this object and those of all its nested child devices
	 */
	public List<Long> getAllMOIds() {
		List<Long> moIds = new ArrayList<>();
		// Entities without a moid add nothing. Ids come in pre-order: the parent first, then each
		// child subtree.
		if (this.getMoid() != null) {
			moIds.add(getMoid());
		}
		for (DiscoveryEntity child : childDevices) {
			moIds.addAll(child.getAllMOIds());
		}
		return moIds;
	}

	/**
	 * Returns all scalar data as a JSON object.
	 *
	 * @return JSONObject containing all scalar key-value pairs.
	 */
	public JSONObject getAllScalarAsJSON() {
		JSONObject scalarObj = new JSONObject();
		for (ScalarData sd : scalarData) {
			// A later scalar with the same key replaces an earlier one.
			scalarObj.put(sd.getKey(), sd.getValue());
		}
		return scalarObj;
	}

	/**
	 * Returns all tabular data as a JSON object,Each key is the table name and its value is the corresponding table
	 * data.
	 * 
	 * @return JSONObject containing all tables, keyed by table name
	 */
	public JSONObject getAllTabularAsJSON() {
		JSONObject tabularObj = new JSONObject();
		for (TabularData td : tabularData) {
			// Each table is copied by going through its JSON text. A later table with the same
			// name replaces an earlier one.
			tabularObj.put(td.getName(), new JSONObject(td.toJsonString()));
		}
		return tabularObj;
	}

	@Override
	public String toString() {
		return OpenFWUtil.getInstance().objToString(this);
	}

}

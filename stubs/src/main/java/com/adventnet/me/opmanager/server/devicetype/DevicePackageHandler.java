/* Stand-in for the host's DevicePackageHandler: device types (device templates) in table DevicePackage. */
package com.adventnet.me.opmanager.server.devicetype;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.adventnet.persistence.DataAccessException;

public class DevicePackageHandler {

    private static final DevicePackageHandler INSTANCE = new DevicePackageHandler();

    public static DevicePackageHandler getInstance() {
        return INSTANCE;
    }

    /** "category" (String) and "vendorId" (Long) of the device type; empty for an unknown type. */
    public Map getCategoryAndVendor(String deviceType) {
        HashMap<String, Object> details = new HashMap<>();
        Map<String, Object> row = row("SELECT CATEGORY, VENDORID FROM DevicePackage WHERE DEVICETYPE = ?", deviceType);
        if (row != null) {
            if (row.get("CATEGORY") != null) {
                details.put("category", row.get("CATEGORY"));
            }
            if (row.get("VENDORID") != null) {
                details.put("vendorId", ((Number) row.get("VENDORID")).longValue());
            }
        }
        return details;
    }

    /** The category of the device type; null for an unknown type. */
    public String getCategoryNameForDeviceType(String deviceType) {
        Map<String, Object> row = row("SELECT CATEGORY FROM DevicePackage WHERE DEVICETYPE = ?", deviceType);
        return row == null ? null : (String) row.get("CATEGORY");
    }

    /** Whether the device type is known and belongs to a category. */
    public boolean isCategoryExistsForDeviceType(String deviceType) throws DataAccessException {
        try {
            String category = getCategoryNameForDeviceType(deviceType);
            return category != null && !category.trim().isEmpty();
        } catch (IllegalStateException e) {
            DataAccessException dae = new DataAccessException("Could not read device type " + deviceType);
            dae.initCause(e.getCause());
            throw dae;
        }
    }

    /** DEVICETYPEID of the device type; null for an unknown type. */
    public Long getDeviceTypeId(String deviceType) {
        Map<String, Object> row = row("SELECT DEVICETYPEID FROM DevicePackage WHERE DEVICETYPE = ?", deviceType);
        return row == null ? null : ((Number) row.get("DEVICETYPEID")).longValue();
    }

    /** DEVICETYPEID of the device type; -1 for an unknown type. */
    public long getDeviceTemplateID(String deviceType) {
        Long id = getDeviceTypeId(deviceType);
        return id == null ? -1L : id;
    }

    /**
     * The device package as an element {@code <device-template type=".." category=".." vendorId=".."/>};
     * null for an unknown id.
     */
    public Element getDevicePackageContent(long deviceTypeId) {
        Map<String, Object> row = row("SELECT DEVICETYPE, CATEGORY, VENDORID FROM DevicePackage WHERE DEVICETYPEID = ?", deviceTypeId);
        if (row == null) {
            return null;
        }
        Document doc = XmlUtil.createDocument();
        Element template = doc.createElement("device-template");
        template.setAttribute("type", (String) row.get("DEVICETYPE"));
        if (row.get("CATEGORY") != null) {
            template.setAttribute("category", (String) row.get("CATEGORY"));
        }
        if (row.get("VENDORID") != null) {
            template.setAttribute("vendorId", row.get("VENDORID").toString());
        }
        doc.appendChild(template);
        return template;
    }

    /** The first row of the query with one parameter, by upper-case column label; null when none. */
    private Map<String, Object> row(String sql, Object param) {
        return param == null ? null : RelationalAPI.getInstance().getFirstRow(sql, param);
    }
}

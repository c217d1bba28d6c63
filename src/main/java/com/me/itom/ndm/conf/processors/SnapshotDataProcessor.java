/*
 * Contract for snapshot widget processors. processSnapshotWidgetData produces a widget's data for
 * a device and may write the servlet response itself and return null. performFieldFormatting turns
 * one field value into display text. Both report failure through SnapProcessingException.
 */
package com.me.itom.ndm.conf.processors;

import com.me.itom.ndm.conf.snap.model.Field;
import com.me.itom.ndm.conf.snap.model.SnapDeviceInfo;
import com.me.itom.ndm.conf.snap.model.WidgetDefinition;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface SnapshotDataProcessor {

    public Object processSnapshotWidgetData(HttpServletRequest request, HttpServletResponse response, WidgetDefinition widgetDef, SnapDeviceInfo deviceInfo) throws SnapProcessingException;

    public String performFieldFormatting(WidgetDefinition widgetDef, Field field, String fieldValue, SnapDeviceInfo deviceInfo) throws SnapProcessingException;
}

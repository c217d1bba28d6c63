/*
 * Serves two API calls that take a device's moId request parameter, look up that device's Snap
 * info, and reply with either Snap configuration data or an error response. Both methods follow
 * the same order: resolve the device (error 5051 if it is unknown), then check Snap support (error
 * 21000 naming the device type if it is not supported), then load the configuration by device type
 * and category (error 21002 carrying the exception message if that fails). The two service objects
 * are fetched once in the constructor and shared by both methods.
 */
package com.me.itom.ndm.conf.snap.api.handler;

import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.api.handler.DefaultAPIHandler;
import com.adventnet.nms.util.NmsUtil;
import com.me.itom.ndm.conf.snap.model.DeviceSnapshot;
import com.me.itom.ndm.conf.snap.model.SnapDeviceInfo;
import com.me.itom.ndm.conf.snap.parser.SnapConfigParseException;
import com.me.itom.ndm.conf.snap.service.SnapConfigService;
import com.me.itom.ndm.conf.snap.util.SnapConfigUtil;

import java.text.MessageFormat;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SnapConfigAPIHandler extends DefaultAPIHandler{
	
	private SnapConfigService snapConfigService = null;
    
    private SnapConfigUtil snapConfigUtil = null;
    
    public SnapConfigAPIHandler() {
    	snapConfigService = SnapConfigService.getInstance();
    	snapConfigUtil = SnapConfigUtil.getInstance();
    }
	
	
	public void getSnapConfigData(APIRequestParams params,HttpServletRequest request, HttpServletResponse response) throws Exception {
		
        // A missing or non-numeric moId makes parseLong throw NumberFormatException, which leaves
        // the method through its throws clause before any response is sent.
        long deviceMOID = Long.parseLong(request.getParameter("moId"));
        
        SnapDeviceInfo deviceInfo = snapConfigUtil.getSnapDeviceInfo(deviceMOID);
        
        if (deviceInfo == null) {
            String errMsg = MessageFormat.format(NmsUtil.GetString("webclient.api.opmanager.devicenotexist"), deviceMOID);
            params.resp.sendResponse(response, params.resp.getErrorResponse(5051, errMsg));
            return;
        }
        
		if(SnapConfigUtil.getInstance().isSnapFWSupportedDevice(deviceMOID)) {
        	try {
        	DeviceSnapshot snapshot = snapConfigService.getConfiguration(deviceInfo.getDeviceType(), deviceInfo.getCategory());
            // The loaded snapshot and the moId are turned into the tab layout map, which is then
            // sent back as JSON.
            Map responseData = snapConfigUtil.getSnapshotTabLayoutData(snapshot, deviceMOID);
			params.resp.sendResponse(response, APIUtil.getInstance().mapToJSON(responseData));
				} catch (SnapConfigParseException e) {
					  String errMsg =  e.getMessage();
					  params.resp.sendResponse(response, params.resp.getErrorResponse(21002, errMsg));
	                  return;
					}
		}
        else {
			String errMsg = MessageFormat.format(NmsUtil.GetString("webclient.openfw.api.device.unsupporteddevice.error"),
                    deviceInfo.getDeviceType());
			params.resp.sendResponse(response, params.resp.getErrorResponse(21000, errMsg));
			return;
		}
	}
	

    public void getSnapWidgetData(APIRequestParams params,HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        long deviceMOID = Long.parseLong(request.getParameter("moId"));
        
        SnapDeviceInfo deviceInfo = snapConfigUtil.getSnapDeviceInfo(deviceMOID);
        
        if (deviceInfo == null) {
            String errMsg = MessageFormat.format(NmsUtil.GetString("webclient.api.opmanager.devicenotexist"), deviceMOID);
            params.resp.sendResponse(response, params.resp.getErrorResponse(5051, errMsg));
            return;
        }
        
		if(SnapConfigUtil.getInstance().isSnapFWSupportedDevice(deviceMOID)) {
			try {
			// The returned snapshot is not used; the call makes a configuration that fails to load
			// end in the catch below before processWidgetDefinition runs.
			snapConfigService.getConfiguration(deviceInfo.getDeviceType(), deviceInfo.getCategory());
			// No sendResponse follows on success; processWidgetDefinition is handed the request
			// and response to produce the reply.
			snapConfigUtil.processWidgetDefinition(request, response);
			} catch (Exception e) {
				String errMsg = e.getMessage();
				params.resp.sendResponse(response, params.resp.getErrorResponse(21002, errMsg));
	            return;
			}
			}
		       else {
					String errMsg = MessageFormat.format(NmsUtil.GetString("webclient.openfw.api.device.unsupporteddevice.error"),
		                    deviceInfo.getDeviceType());
					params.resp.sendResponse(response, params.resp.getErrorResponse(21000, errMsg));
					return;
				}
    }

}

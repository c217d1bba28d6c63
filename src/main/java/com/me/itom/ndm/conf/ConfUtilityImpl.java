/*
 * Serves EUM utility requests for the conf framework: process reads the "util" key from the
 * request table, runs the matching private helper, and returns the HashMap that helper filled.
 * Each helper puts its answer under a fixed key ("Document", "status", "deviceUniqueId",
 * "confData" or "proxyProperties"). Most helpers wrap failures in EUMException, but the
 * certificate helper reports failure as a false status instead.
 */
package com.me.itom.ndm.conf;

import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.util.ProxyUtil;
import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.manageengine.opmanager.server.restapi.RESTAPIHandler;
import com.me.itom.ndm.conf.xmlparser.ConfTemplateProvider;
import com.me.itom.ndm.eum.fw.EUMException;
import com.me.itom.ndm.eum.fw.EUMUtilityInterface;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.cache.DeviceCacheHandler;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;

/**
 * Implementation for EUM Utils to perform ConfFramework specific utilities
 *
 */
public class ConfUtilityImpl implements EUMUtilityInterface
{
	@Override
	public HashMap process(Hashtable request) throws EUMException
	{
		// A null request or a request without "util" falls through and returns this map empty
		// rather than failing.
		HashMap result = new HashMap();
		if (request != null)
		{
			String util = (String) request.get("util"); //No I18N
			if (util != null)
			{
				if ("parseXML".equals(util))
				{
					// Both XML utilities store under the same "Document" key, so callers read one
					// key whichever util they asked for.
					parseXML((String) request.get("uriString"), result); //No I18N
					return result;
				}
				if ("addCertificateFromUrlWithProxy".equals(util))
				{
					addCertificateFromUrlWithProxy((String) request.get("connectUrl"), result); //No I18N
					return result;
				}
				if ("getDeviceUniqueId".equals(util))
				{
					getDeviceUniqueId((String) request.get("deviceName"), result); //No I18N
					return result;
				}
				if ("getDeviceConfData".equals(util))
				{
					// The value is cast to Long and unboxed to long, so a missing "deviceUniqueId"
					// throws NullPointerException here rather than EUMException.
					getDeviceConfData((Long) request.get("deviceUniqueId"), result); //No I18N
					return result;
				}
				if ("getSafeDocument".equals(util))
				{
					getSafeDocument(result);
					return result;
				}
				if ("getProxyProperties".equals(util))
				{
					getProxyProperties(result);
					return result;
				}
				// Any util name not matched above is rejected, so each new util needs its own
				// branch before this line.
				throw new EUMException("Unknown util method invocation. No implementation available for : " + util);
			}
		}
		return result;
	}

	/**
	 * Used to parse xml and create Document
	 * 
	 * @param uriString
	 * @param result
	 * @throws EUMException
	 */
	private void parseXML(String uriString, HashMap result) throws EUMException
	{
		try
		{
			result.put("Document", XmlUtil.parseXML(uriString));
		}
		catch (Exception exp)
		{
			throw new EUMException("Exception while trying to parseXML", exp);
		}
	}

	/**
	 * Used to invoke certificate save with proxy via RESTAPI
	 * 
	 * @param connectUrl
	 * @param result
	 */
	private void addCertificateFromUrlWithProxy(String connectUrl, HashMap result)
	{
		// Failures are logged and reported only through this flag, never thrown to the caller.
		boolean isAdded = false;
		try
		{
			RESTAPIHandler.getInstance().addCertificateFromURLWithProxy(connectUrl);
			isAdded = true;
		}
		catch (Exception exp)
		{
			ConfConstants.LOGERR.log(Level.SEVERE, "ConfUtilityImpl.addCertificateFromUrlWithProxy() :: Error while adding certificate from URL with proxy", exp);
		}
		result.put("status", isAdded);
	}

	/**
	 * Used to get device unique id
	 * 
	 * @param deviceMOName
	 * @param result
	 * @throws EUMException
	 */
	private void getDeviceUniqueId(String deviceMOName, HashMap result) throws EUMException
	{
		// Checked before the lookup so a blank name gets its own message instead of the generic
		// lookup error.
		if (deviceMOName == null || deviceMOName.isEmpty())
		{
			throw new EUMException("Device name is null or empty");
		}
		try
		{
			DeviceCache devCache = DeviceCacheHandler.getInstance().getDevice(deviceMOName);
			// If the cache has no device for this name, getMoID fails and the catch below turns
			// that into an EUMException.
			result.put("deviceUniqueId", devCache.getMoID());
		}
		catch (Exception exp)
		{
			throw new EUMException("Exception while trying to get device details", exp);
		}
	}

	/**
	 * gets conf framework data for a given device
	 * @param deviceUniqueId
	 * @param result
	 * @throws EUMException
	 */
	private void getDeviceConfData(long deviceUniqueId, HashMap result) throws EUMException
	{
		try
		{
			DeviceCache devCache = DeviceCacheHandler.getInstance().getDevice(Long.valueOf(deviceUniqueId));

			if (devCache == null)
			{
				// This exception is itself caught by the catch below and re-wrapped under the
				// generic message, with this one as its cause.
				throw new EUMException("Device not found for the given unique ID: " + deviceUniqueId);
			}

			Hashtable config = new Hashtable();
			String deviceType = devCache.getDeviceType();
			config.put("deviceType", deviceType);
			// The device type found above picks the conf template whose data collector XML is
			// returned.
			config.put("dcXML", ConfTemplateProvider.getInstance().getTemplateXML(deviceType).getDataCollectorXML());
			config.put("collectMachineName", APIUtil.getInstance().getPollUsing(devCache.getName()));
			result.put("confData", config);
		}
		catch (Exception exp)
		{
			throw new EUMException("Exception while trying to get device details", exp);
		}
	}

	/**
	 * Utility method to create safe document using Xmlutil
	 * @param result
	 * @throws EUMException
	 */
	private void getSafeDocument(HashMap result) throws EUMException
	{
		try
		{
			result.put("Document", XmlUtil.createDocument());
		}
		catch (Exception exp)
		{
			throw new EUMException("Exception while trying to get safe document object", exp);
		}
	}

	/**
	 * Gets Proxy properties utility
	 * @param result
	 */
	private void getProxyProperties(HashMap result)
	{
		result.put("proxyProperties", ProxyUtil.getInstance().getProxyProps());
	}
}

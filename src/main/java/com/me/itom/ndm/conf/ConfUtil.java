package com.me.itom.ndm.conf;

import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataObject;
import com.me.itom.ndm.conf.openfw.OpenFWCCUtil;
import com.me.itom.ndm.conf.server.ConfDataCollectionHandler;
import com.me.itom.ndm.conf.server.ConfDataCollectionProvider;
import com.me.itom.ndm.conf.server.ConfExecService;
import com.me.itom.ndm.conf.snap.cache.SnapConfigCacheManager;
import com.me.itom.ndm.conf.snap.parser.SnapConfigPropsXMLParser;
import com.me.itom.ndm.conf.xmlparser.ConfParsingException;
import com.me.itom.ndm.conf.xmlparser.ConfTemplateProvider;
import com.me.itom.ndm.eum.sessionmgr.DeviceSessionPoolMgr;
import com.me.itom.ndm.eum.sessionmgr.KeepAliveHandler;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;

import java.io.File;
import java.io.IOException;
import java.io.NotSerializableException;
import java.math.BigInteger;
import java.net.URISyntaxException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.util.logging.Level;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Container for the static utility methods used by the whole framework
 *
 */
public class ConfUtil
{
	/**
	 * Canonical form of the server.dir system property, resolved once when the class loads. If it
	 * cannot be resolved, the IOException is rethrown unchecked, so loading this class fails.
	 */
	private static String confHomePath;

	static
	{
		try
		{
			confHomePath = new File(System.getProperty("server.dir")).getCanonicalPath();
		}
		catch (IOException exp)
		{
			throw new RuntimeException(exp);
		}
	}

	/**
	 * Once enabled, test mode stays on for the rest of the process; nothing here turns it off.
	 */
	private static boolean isTestMode = false;

	/**
	 * Seconds may be followed by an optional fraction of one to three digits after a decimal
	 * point, such as .5 or .123. A fourth digit makes the parse fail.
	 */
	private static DateTimeFormatter formatter = new DateTimeFormatterBuilder().appendPattern("yyyy-MM-dd HH:mm:ss").optionalStart().appendFraction(ChronoField.MILLI_OF_SECOND, 1, 3, true).optionalEnd().toFormatter();

	/**
	 * Get the home path of the Application
	 * 
	 * @return AppHome Path
	 */
	public final static String getAppHome()
	{
		return confHomePath;
	}

	/**
	 * Used to enable the test mode of the framework
	 */
	public static void enableTestMode()
	{
		isTestMode = true;
	}

	/**
	 * Used to determine if the framework is running in test mode
	 * 
	 * @return true if enabled, false otherwise
	 */
	public static boolean isTestMode()
	{
		return isTestMode;
	}

	/**
	 * Used utility method to call XMLUtil parseXML
	 * 
	 * @param devicesConfPath
	 * @return parsed Document
	 * @throws IOException
	 * @throws URISyntaxException
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 */
	public static Document parseXML(String devicesConfPath) throws IOException, URISyntaxException, ParserConfigurationException, SAXException
	{
		return XmlUtil.parseXML(devicesConfPath);
	}

	/**
	 * Throws ConfParsingException
	 * 
	 * @param exception
	 * @param th
	 * @throws ConfParsingException
	 */
	public static void throwConfParsingException(String exception, Throwable th) throws ConfParsingException
	{
		// Logged before throwing so the message is recorded even if the caller swallows the
		// exception.
		ConfConstants.LOGERR.log(Level.SEVERE, exception, th);
		throw new ConfParsingException(exception, th);
	}

	/**
	 * Throws ConfParsingException
	 * 
	 * @param exception
	 * @throws ConfParsingException
	 */
	public static void throwConfParsingException(String exception) throws ConfParsingException
	{
		ConfConstants.LOGERR.log(Level.SEVERE, exception);
		throw new ConfParsingException(exception);
	}

	/**
	 * Utility method to safely set attribute values
	 * 
	 * @param element
	 * @param attributeName
	 * @param setMethod
	 * @throws ConfParsingException
	 */
	public static void setAttributeIfPresent(Element element, String attributeName, ConfThrowingConsumer<String> setMethod) throws ConfParsingException
	{
		// The setter is skipped only when the attribute is absent. An attribute that is present
		// but empty still calls the setter.
		if (element.hasAttribute(attributeName))
		{
			setMethod.accept(element.getAttribute(attributeName));
		}
	}

	/**
	 * Used to validate if the given dataType and the data match together
	 * 
	 * @param data
	 * @param dataType
	 * @return true if the data can be converted to given dataType false otherwise
	 */
	public static boolean validateDataType(String data, ConfConstants.DATATYPE dataType)
	{
		// Null input is reported as invalid rather than thrown.
		if (data == null || dataType == null)
		{
			ConfConstants.LOGERR.log(Level.SEVERE, "ConfUtil.validateDataType() :: dataType and data cannot be null");
			return false;
		}

		boolean isValid = true;
		try
		{
			switch (dataType)
			{
				// Any string is accepted as CHAR.
				case CHAR:
					break;
				// Values outside the int range, such as 2147483648, fail here. BIGINT below has no
				// range limit.
				case INTEGER:
					Integer.parseInt(data);
					break;
				case BIGINT:
					new BigInteger(data);
					break;
				case BOOLEAN:
					if (!"true".equalsIgnoreCase(data) && !"false".equalsIgnoreCase(data))
					{
						throw new ConfException("data [ " + data + " ] is not a valid boolean");
					}
					break;
				case DOUBLE:
					Double.parseDouble(data);
					break;
				case LONG:
					Long.parseLong(data);
					break;
				case DATETIME:
					LocalDateTime.parse(data, formatter);
					break;
				default:
					ConfConstants.LOGERR.log(Level.SEVERE, "ConfUtil.validateDataType() :: Provided dataType [ {0} ] validation is not implemented", dataType);
					// This ConfException is caught by the handler below, so an unsupported type
					// returns false rather than propagating.
					throw new ConfException("dataType [ " + dataType + " ] not implemented for validation");
			}
		}
		catch (Exception exp)
		{
			isValid = false;
			ConfConstants.LOGERR.log(Level.SEVERE, "ConfUtil.validateDataType() :: Exception occurred while trying to validate data for dataType " + dataType, exp);
		}
		return isValid;
	}

	/**
	 * Used to cleanup unused credential data when a devices credential is modified/deleted
	 * 
	 * @param credentialID
	 */
	public static void cleanupCredentialCachedData(long credentialID)
	{
		// Both the pooled sessions and the data collection cache for the credential are dropped,
		// so neither keeps using the old credential.
		DeviceSessionPoolMgr.getInstance().cleanupCredentialCachedSessions(credentialID);
		ConfDataCollectionProvider.getInstance().clearDataCollectionCacheForCredential(credentialID);
	}

	/**
	 * Used by probe to send Conf framework data like discovered info, monitored data, etc to central
	 * 
	 * @param dobj
	 */
	public static void sendConfDataToCentral(DataObject dobj)
	{
		// Fixed notification type, operation type and priority. Use the four-argument overload to
		// choose others.
		sendConfDataToCentral(dobj, 399, 1, 1);
	}

	public static void sendConfDataToCentral(DataObject dobj, int notiType, int operType, int priority)
	{
		// Only a probe sends. Everywhere else this call does nothing.
		if (NmsUtil.isProbe)
		{
			try
			{
				com.me.opmanager.extranet.remote.communication.fw.DataObject sendDO = DataObjectUtil.getDataObject(dobj);
				sendDO.setOperationType(operType);
				ITOMEEDataTransfer.getInstance().sendData(sendDO, notiType, priority);
			}
			catch (NotSerializableException exp)
			{
				// A serialization failure is only logged. The caller is not told the data was not
				// sent.
				ConfConstants.LOGERR.log(Level.SEVERE, "ConfUtil.sendDataToCentral() :: Unable to send discovered conf framework data to CENTRAL_SERVER", exp);//No I18N
			}
		}
	}

	/**
	 * Used to perform startup activities for the ConfFramework
	 */
	public static void performConfStartupActivities()
	{
		// The getInstance calls create these singletons at startup instead of on first use.
		ConfTemplateProvider.getInstance();
		KeepAliveHandler.getInstance(DeviceSessionPoolMgr.getInstance()).startKeepAlive();
		SnapConfigPropsXMLParser.loadSnapConfigProps();
		OpenFWCCUtil.getInstance();
	}

	/**
	 * Used to perform shutdown activities for the ConfFramework
	 */
	public static void performConfShutdownActivities()
	{
		// Executors are stopped first and keep-alive next; cached sessions are cleared only after
		// both.
		ConfExecService.getInstance().shutdownAllExecServices();
		ConfDataCollectionHandler.shutdownDependentMonitorExecutor();
		KeepAliveHandler.getInstance(DeviceSessionPoolMgr.getInstance()).stopKeepAlive();
		DeviceSessionPoolMgr.getInstance().clearAllCachedSessions();
	}

	/**
	 * Used to reload conf required cache data
	 */
	public static void reloadConfCacheData()
	{
		ConfConstants.LOGOUT.log(Level.INFO, "ConfUtil.reloadConfCacheData() :: Clearing Snapshot configuration & reloading cache data.");//No I18N
		// Both caches are only cleared here; nothing is reloaded in this method.
		ConfTemplateProvider.getInstance().clearDeviceSnapshotCache();
		SnapConfigCacheManager.getInstance().clearCache();
	}
}

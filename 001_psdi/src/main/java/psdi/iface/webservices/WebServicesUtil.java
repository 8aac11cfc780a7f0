package psdi.iface.webservices;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.impl.builder.StAXOMBuilder;
import org.jdom.Document;

import psdi.iface.mic.MicUtil;
import psdi.iface.router.HTTPHandler;
import psdi.iface.util.XMLUtils;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXFormat;
import psdi.util.logging.MXLogger;

/**
 * Utility methods for the MEA web services provider.
 */
public class WebServicesUtil
{
	private static final MXLogger integrationLogger = MicUtil.INTEGRATIONLOGGER;

	// URLs that passed verification
	private static Set<String> validUrls = new HashSet<>();
	// URLs that failed verification
	private static Set<String> invalidUrls = new HashSet<>();

	/**
	 * Checks whether the web application URL should be verified.
	 * 
	 * @return true unless the property mxe.int.verifywebappurl disables it
	 * @throws RemoteException
	 * @throws MXException
	 */
	protected static boolean isVerifyWebAppUrl() throws RemoteException, MXException
	{
		// A missing property counts as true, so verification is on by default and only an explicit
		// false value turns it off.
		String verifyWebAppUrl = MXServer.getMXServer().getProperty("mxe.int.verifywebappurl");
		return verifyWebAppUrl == null ? true : MXFormat.stringToBoolean(verifyWebAppUrl);
	}

	/**
	 * Verifies that the configured MEA web application URL can be reached,
	 * remembering the outcome for each URL.
	 * 
	 * @throws RemoteException
	 * @throws MXException
	 */
	public static void verifyWebAppURL() throws RemoteException, MXException
	{
		// Check in Property,if we need to verify the URL
		if (!isVerifyWebAppUrl())
			return;
		// Getting the URL from system property {"mxe.int.webappurl"}
		String meaWebAppUrl = getMEAWebAPPURL();
		// Get the Verify URL
		String webAppVerifyUrl = getResourceURL(meaWebAppUrl, "verify");

		String[] params = { meaWebAppUrl };

		// If it is already inside valid url no need to do again the validation
		if (validUrls.contains(webAppVerifyUrl))
			return;

		// If the URL is already listed once as invalid we throw an exception
		if (invalidUrls.contains(webAppVerifyUrl))
		{
			throw new MXApplicationException("iface", "invalidwebappurl", params);
		}
		else
		{
			// Validate with the HTTPhandler
			Map<String, String> metaData = new HashMap<String, String>();
			metaData.put("HTTPMETHOD", "GET");
			metaData.put("URL", webAppVerifyUrl);

			HTTPHandler handler = new HTTPHandler();

			try
			{
				// Any MXException from the GET request, not only an unreachable host, marks the
				// URL invalid.
				handler.invoke(metaData, null);
				// If the URL is verified it is added to the valid URL
				validUrls.add(webAppVerifyUrl);
			}
			catch (MXException me)
			{
				// If there is an error while calling the Verify URL it
				// is added to the invalid URL
				invalidUrls.add(webAppVerifyUrl);
				throw new MXApplicationException("iface", "invalidwebappurl", params);
			}
		}
	}

	/**
	 * Returns the WSDL requested as a string.
	 * 
	 * @param fileName
	 * @return the file content, or null if it could not be read
	 * @throws MXException
	 */
	public static String getWsdl(String fileName) throws MXException
	{
		// The name comes from the request, so the resolved path must stay inside the wsdl
		// directory before any read.
		String wsdlDir = MicUtil.getMeaGlobalDir() + File.separator + "wsdl";
		String filePath = wsdlDir + File.separator + fileName;
		integrationLogger.debug("Trying to read file:" + filePath);
		// A name such as "../x" that resolves outside the directory yields null, the same result
		// as an unreadable file.
		if (!isInsideDir(wsdlDir, filePath))
			return null;
		byte[] data = XMLUtils.readXMLFileToBytes(filePath);
		String stringData = null;
		try
		{
			if (data != null)
				stringData = new String(data, "UTF-8");
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
			throw new MXApplicationException("iface", "bytestostringerror", new String[]
			{ "UTF-8" }, ioe);
		}

		return stringData;
	}

	/**
	 * Returns the schema requested as a string.
	 * 
	 * @param resReq
	 * @return the file content, or null if it could not be read
	 * @throws MXException
	 */
	public static String getSchema(String resReq) throws MXException
	{
		// The requested name is joined to the schema directory and checked the same way as getWsdl
		// before reading.
		String schemaDir = MicUtil.getMeaGlobalDir() + File.separator + "schema";
		String filePath = schemaDir + File.separator + resReq;
		integrationLogger.debug("Trying to read file:" + filePath);
		if (!isInsideDir(schemaDir, filePath))
			return null;
		byte[] data = XMLUtils.readXMLFileToBytes(filePath);
		String stringData = null;
		try
		{
			if (data != null)
				stringData = new String(data, "UTF-8");
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
			throw new MXApplicationException("iface", "bytestostringerror", new String[]
			{ "UTF-8" }, ioe);
		}

		return stringData;
	}

	/**
	 * Checks whether a file path resolves to a location inside a directory.
	 */
	private static boolean isInsideDir(String dir, String path)
	{
		try
		{
			// Canonical paths resolve ".." and symbolic links, so the prefix test compares real
			// locations rather than the raw strings.
			String base = new File(dir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			// Adding the separator stops a sibling such as "wsdl2" from matching base "wsdl"; the
			// directory itself never matches, only entries below it.
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		}
		catch (IOException ioe)
		{
			// A path that cannot be resolved is treated as outside the directory.
			return false;
		}
	}

	/**
	 * Returns the URL of the MEA web application, ending with a slash.
	 * 
	 * @return - URL string
	 * @throws MXException
	 */
	public static String getMEAWebAPPURL() throws MXException
	{
		String meawebappURL = null;
		try
		{
			meawebappURL = MXServer.getMXServer().getProperty("mxe.int.webappurl", Locale.getDefault().getLanguage());
		}
		catch (RemoteException re)
		{
			throw new MXApplicationException("system", "unknowerror");
		}
		if (meawebappURL == null || meawebappURL.equals(""))
		{
			throw new MXApplicationException("iface", "ws_property_notspecified", new String[]
			{ "mxe.int.webappurl" });
		}
		meawebappURL = meawebappURL.endsWith("/") ? meawebappURL : meawebappURL + "/";
		return meawebappURL;
	}

	/**
	 * Returns the resource under a URL.
	 * 
	 * @param contextURL
	 * @param resourceName
	 * @return the resolved resource URL
	 * @throws MXException
	 */
	public static String getResourceURL(String contextURL, String resourceName) throws MXException
	{
		try
		{
			URL ctxURL = new URL(contextURL);
			String resourceURL = new URL(ctxURL, resourceName).toExternalForm();

			return resourceURL;
		}
		catch (MalformedURLException me)
		{
			if (integrationLogger.isErrorEnabled())
				integrationLogger.error("MalFormed URL:" + me.getMessage(), me);

			throw new MXApplicationException("iface", "malformed_url");
		}

	}

	public static OMElement convertToOMElement(Document doc) throws MXException
	{
		// The JDOM document goes through a byte array before Axiom parses it.
		byte[] data = XMLUtils.convertDocumentToBytes(doc);
		return convertToOMElement(data);
	}

	public static OMElement convertToOMElement(InputStream is) throws MXException
	{
		try
		{
			StAXOMBuilder stx = new StAXOMBuilder(is);
			return stx.getDocumentElement();
		}
		catch (XMLStreamException me)
		{
			if (integrationLogger.isErrorEnabled())
				integrationLogger.error("XMLStreamException " + me.getMessage(), me);

			throw new MXApplicationException("iface", "xmlstrm");
		}

	}

	public static OMElement convertToOMElement(byte[] data) throws MXException
	{
		ByteArrayInputStream bi = new ByteArrayInputStream(data);
		return convertToOMElement(bi);
	}

	public static Document convertToJDOM(OMElement element) throws MXException
	{
		return XMLUtils.convertBytesToDocument(convertToBytes(element));
	}

	public static byte[] convertToBytes(OMElement element) throws MXException
	{
		ByteArrayOutputStream ba = new ByteArrayOutputStream();
		try
		{
			// The whole element is serialized into memory, so the byte array holds the complete
			// XML.
			element.serialize(ba);
		}
		catch (XMLStreamException me)
		{
			if (integrationLogger.isErrorEnabled())
				integrationLogger.error("XMLStreamException " + me.getMessage(), me);
			throw new MXApplicationException("iface", "xmlstrm");
		}

		return ba.toByteArray();
	}

}

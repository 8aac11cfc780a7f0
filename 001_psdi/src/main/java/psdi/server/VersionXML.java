package psdi.server;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Iterator;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * Reads a product descriptor: an XML document with root element "product" whose leaf elements
 * (name, major, minor, modlevel, patch, build, dbversion, hotfixlevel, depends, ...) become the
 * keys of the map, in lower case, at any depth.
 */
public class VersionXML {

	public static HashMap isOKToGo(FileInputStream in) throws MXException, RemoteException {
		return isOKToGo((InputStream) in);
	}

	/**
	 * The descriptor's values; null when the document is not a product descriptor.
	 */
	public static HashMap isOKToGo(InputStream in) throws MXException, RemoteException {
		try {
			Element root = new SAXBuilder().build(in).getRootElement();
			// The root name is matched in any case.
			if (!root.getName().equalsIgnoreCase("product"))
				return null;
			HashMap map = new HashMap();
			collect(root, map);
			return map;
		} catch (JDOMException e) {
			// Malformed XML and read errors both become MXSystemException.
			throw new MXSystemException("system", "major", e);
		} catch (IOException e) {
			throw new MXSystemException("system", "major", e);
		}
	}

	private static void collect(Element element, HashMap map) {
		for (Iterator it = element.getChildren().iterator(); it.hasNext();) {
			Element child = (Element) it.next();
			// A leaf has no child elements, and its text is trimmed. A later leaf of the same name
			// at any depth overwrites an earlier one, so of two "build" elements the last is kept.
			if (child.getChildren().isEmpty())
				map.put(child.getName().toLowerCase(), child.getTextTrim());
			else
				collect(child, map);
		}
	}
}

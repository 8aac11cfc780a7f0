package psdi.webclient.system.runtime;

import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import psdi.webclient.system.controller.Property;

/**
 * A control, component, application or library description read from XML: its name, its element
 * and the properties it declares (property children: name, value, default, flags).
 */
public class Descriptor {

	protected String name;
	protected Element element;
	/**
	 * Keyed by property name; a later property with the same name replaces the earlier one.
	 */
	protected HashMap properties = new HashMap();

	public Descriptor(String name, Element element) {
		this.name = name;
		this.element = element;
		NodeList nl = element.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			if (n instanceof Element && n.getNodeName().equals("property")) {
				Element p = (Element) n;
				// A missing value stays null, while default takes whatever getAttribute gives.
				// Flags are decimal, and a non-numeric value throws NumberFormatException out of
				// the constructor.
				Property prop = new Property(p.getAttribute("name"), p.hasAttribute("value") ? p.getAttribute("value") : null,
						p.getAttribute("default"), p.hasAttribute("flags") ? Long.parseLong(p.getAttribute("flags")) : 0L);
				properties.put(prop.getName(), prop);
			}
		}
	}

	public String getName() {
		return name;
	}

	public Element getElement() {
		return element;
	}

	public HashMap getProperties() {
		return properties;
	}
}

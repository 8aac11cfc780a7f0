package psdi.webclient.system.runtime;

import java.util.Iterator;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import psdi.webclient.system.controller.BaseInstance;
import psdi.webclient.system.controller.ComponentInstance;
import psdi.webclient.system.controller.ControlInstance;
import psdi.webclient.system.session.WebClientSession;

/**
 * A control type of the registry: its class, declared properties, its components (component
 * elements whose other attributes set property values, {name} taken from the control) and a
 * children element when it holds controls.
 */
public class ControlDescriptor extends Descriptor {

	private String className;

	public ControlDescriptor(String name, Element element) {
		super(name, element);
		className = element.getAttribute("class");
	}

	/**
	 * A new control of this type for the element, with its components; not yet in a page.
	 */
	public BaseInstance getInstance(WebClientSession wcs, Element el) {
		ControlInstance ci;
		try {
			// The class needs a public no-argument constructor and must be a ControlInstance. Any
			// failure, including a failed cast, becomes an IllegalStateException naming the class.
			ci = (ControlInstance) Class.forName(className).getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			throw new IllegalStateException("control class " + className, e);
		}
		ci.setWebClientSession(wcs);
		ci.setDescriptor(this);
		ci.setElement(el);
		ci.setType(name);
		ci.setId(el.getAttribute("id"));
		// Components come from this type's registry element, not from the page element el. Every
		// components child is read, so several such blocks add up.
		NodeList nl = element.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++)
			if (nl.item(i).getNodeName().equals("components"))
				addComponents(wcs, ci, null, (Element) nl.item(i));
		return ci;
	}

	private void addComponents(WebClientSession wcs, ControlInstance ci, ComponentInstance parent, Element defs) {
		NodeList nl = defs.getChildNodes();
		// n counts only component elements, and it counts those with their own id too. For control
		// "c1", the third component without an id becomes "c1_2", and its child with id "lbl"
		// becomes "c1_2_lbl".
		int n = 0;
		for (int i = 0; i < nl.getLength(); i++) {
			Node node = nl.item(i);
			if (!(node instanceof Element) || !node.getNodeName().equals("component"))
				continue;
			Element def = (Element) node;
			// The type must be registered; an unregistered name gives no descriptor.
			ComponentDescriptor type = WebClientRuntime.getWebClientRuntime().getComponentDescriptor(def.getAttribute("type"));
			ComponentInstance comp = type.getInstance(def);
			comp.setWebClientSession(wcs);
			comp.setControl(ci);
			String suffix = def.hasAttribute("id") ? def.getAttribute("id") : String.valueOf(n);
			comp.setId(parent == null ? ci.getId() + "_" + suffix : parent.getId(false) + "_" + suffix);
			// The id property holds the full built id, the same one the instance carries.
			comp.setProperty("id", comp.getId(false), false, true);
			n++;
			if (parent == null)
				ci.addComponent(comp);
			else
				parent.addChild(comp, -1);
			// Component elements nested in a component become its children, numbered from 0 within
			// that parent.
			addComponents(wcs, ci, comp, def);
		}
	}

	/**
	 * The names of the declared properties.
	 */
	public Iterator propertyNames() {
		return properties.keySet().iterator();
	}
}

package psdi.webclient.system.runtime;

import java.util.HashMap;
import java.util.Iterator;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

import psdi.webclient.system.controller.ComponentInstance;
import psdi.webclient.system.controller.Property;

/**
 * A component type of the registry: its class, the name of the page part that renders it and its
 * declared properties.
 */
public class ComponentDescriptor extends Descriptor {

	private String className;
	private String jsp;

	public ComponentDescriptor(String name, Element element) {
		super(name, element);
		className = element.getAttribute("class");
		jsp = element.getAttribute("jsp");
	}

	/**
	 * A copy made for one definition. It shares name, element, class and part with the type but
	 * copies the property map, so overrides do not reach the type.
	 */
	private ComponentDescriptor(ComponentDescriptor type, Element def) {
		super(type.name, type.element);
		className = type.className;
		jsp = type.jsp;
		properties = new HashMap(type.properties);
		NamedNodeMap attrs = def.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			String key = attrs.item(i).getNodeName();
			// id and type identify the component and are not properties.
			if (key.equals("id") || key.equals("type"))
				continue;
			Property p = (Property) properties.get(key);
			// A declared property keeps its default and flags. An undeclared attribute becomes a
			// plain property with flags 0.
			properties.put(key, p == null ? new Property(key, attrs.item(i).getNodeValue(), null, 0) : p.override(attrs.item(i).getNodeValue()));
		}
	}

	public String getJSPFileName() {
		return jsp;
	}

	/**
	 * A component of this type whose properties take the values the definition element sets.
	 */
	public ComponentInstance getInstance(Element def) {
		try {
			// Each call builds a new object through the class's no-argument constructor.
			ComponentInstance ci = (ComponentInstance) Class.forName(className).getDeclaredConstructor().newInstance();
			ci.setType(name);
			ci.setDescriptor(new ComponentDescriptor(this, def));
			return ci;
		} catch (Exception e) {
			// Any failure to load or build the class becomes unchecked and names the class.
			throw new IllegalStateException("component class " + className, e);
		}
	}

	public Iterator propertyNames() {
		return properties.keySet().iterator();
	}
}

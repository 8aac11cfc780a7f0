package psdi.webclient.system.runtime;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import psdi.webclient.system.session.WebClientSession;

/**
 * A library of shared presentation elements (the lookup tables, the generic dialogs), found by id.
 */
public class LibraryDescriptor extends Descriptor {

	public LibraryDescriptor(String name, Element element) {
		super(name, element);
	}

	/**
	 * The session is not consulted; a dialog is looked up like any other element.
	 */
	public Element getDialog(String id, WebClientSession wcs) {
		return getElement(id);
	}

	/**
	 * A copy of the element with the id, so that callers may change it.
	 */
	public Element getElement(String id) {
		Node n = WebClientRuntime.findElement(element, id);
		// A deep copy, because the library is cached and shared. Null when nothing matches.
		return n instanceof Element ? (Element) n.cloneNode(true) : null;
	}
}

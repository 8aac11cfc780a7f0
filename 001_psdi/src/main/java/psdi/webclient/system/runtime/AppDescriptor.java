package psdi.webclient.system.runtime;

import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import psdi.webclient.system.session.WebClientSession;

/**
 * The presentation of an application: a root element (the application, with its bean's mboname,
 * beanclass and datasrc), one page element and the dialogs, each element of a control type.
 */
public class AppDescriptor extends Descriptor {

	private Element mainPage;
	private HashMap pageIndex = new HashMap();

	public AppDescriptor(String name, Element element) {
		super(name, element);
		NodeList nl = element.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			if (!(nl.item(i) instanceof Element))
				continue;
			Element el = (Element) nl.item(i);
			// Only the first page element is the main page. Later elements with an id, even pages,
			// are indexed as dialogs, and elements without an id are not indexed.
			if (mainPage == null && el.getTagName().equals("page"))
				mainPage = el;
			else if (el.hasAttribute("id"))
				pageIndex.put(el.getAttribute("id"), el);
		}
	}

	public Element getPresentationElement() {
		return element;
	}

	public Element getMainPage() {
		return mainPage;
	}

	/**
	 * The main page; its tabs are all built at once.
	 */
	public Element getMainPageOnDemand() {
		// Nothing is built here: this returns the same element as getMainPage.
		return mainPage;
	}

	/**
	 * The dialogs of the application by id.
	 */
	public HashMap getPageIndex() {
		return pageIndex;
	}

	/**
	 * The dialog of the application with the id, else the shared one of the library, else the
	 * request dialog of a saved report (library replibrary); null when there is none.
	 */
	public Element getDialog(String id, WebClientSession wcs) {
		Element el = (Element) pageIndex.get(id);
		// When the id is not indexed, every element at any depth is searched in document order, so
		// a control with that id also matches.
		NodeList nl = element.getElementsByTagName("*");
		for (int i = 0; el == null && i < nl.getLength(); i++)
			if (id.equals(((Element) nl.item(i)).getAttribute("id")))
				el = (Element) nl.item(i);
		String[] libraries = { "library", "replibrary" };
		// The shared library is asked before replibrary. A library that does not exist is skipped.
		for (int i = 0; el == null && i < libraries.length; i++) {
			LibraryDescriptor library = WebClientRuntime.getWebClientRuntime().getLibraryDescriptor(libraries[i], wcs);
			if (library != null)
				el = library.getDialog(id, wcs);
		}
		return el;
	}
}

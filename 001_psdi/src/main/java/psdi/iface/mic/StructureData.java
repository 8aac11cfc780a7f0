package psdi.iface.mic;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

import psdi.mbo.MboRemote;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * A parsed object-structure message: &lt;Verb...&gt; holding &lt;...Set&gt; with one element per
 * primary object, whose leaf elements are its columns and whose other elements are its child
 * objects. A cursor marks the current object; the "current data" are the columns of that
 * object, found by name in any case.
 */
public class StructureData {

	private Document document;
	private Element root;
	private List<Element> primaryObjects;
	private Element primaryObject;
	private Element currentObject;
	private int position = -1;
	private MboRemote realMbo;

	public StructureData(byte[] data) throws MXException {
		try {
			SAXBuilder builder = new SAXBuilder();
			// A message with a DOCTYPE is rejected, so no DTD or external entity is read.
			builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			document = builder.build(new ByteArrayInputStream(data));
		} catch (Exception e) {
			// Any parse failure, including a rejected DOCTYPE, becomes an xmlstrm application
			// error.
			throw new MXApplicationException("iface", "xmlstrm", e);
		}
		root = document.getRootElement();
		// Only the first child of the root is taken as the set; any later children are ignored.
		Element set = root.getChildren().isEmpty() ? null : (Element) root.getChildren().get(0);
		primaryObjects = set == null ? new ArrayList<Element>() : new ArrayList<Element>(set.getChildren());
		// With no objects the cursor stays at -1, and there is no primary or current object.
		if (!primaryObjects.isEmpty())
			setCurrentPosition(0);
	}

	public List getPrimaryObjectList() {
		return primaryObjects;
	}

	/**
	 * Every object of a self-referencing structure, each primary object (marked top="1") followed
	 * by the objects of the same name nested in it, at any depth.
	 */
	public List getHierarchyObjectList() {
		List<Element> list = new ArrayList<Element>();
		for (Element e : primaryObjects) {
			// Marks the document itself, so the attribute stays on the element from then on.
			e.setAttribute("top", "1");
			addHierarchy(e, e.getName(), list);
		}
		// Call this once per message. The object list is replaced, and positions from then on
		// index the flattened list.
		primaryObjects = list;
		return list;
	}

	private void addHierarchy(Element e, String name, List<Element> list) {
		list.add(e);
		for (Iterator it = e.getChildren().iterator(); it.hasNext();) {
			Element child = (Element) it.next();
			// Only nested elements named like the top object count, as PERSON inside PERSON. Other
			// child objects are not listed.
			if (child.getName().equals(name))
				addHierarchy(child, name, list);
		}
	}

	/** Makes the object at this index of the object list the primary and current object. */
	public void setCurrentPosition(int index) {
		position = index;
		// The index must be within the object list, or an IndexOutOfBoundsException is thrown.
		primaryObject = primaryObjects.get(index);
		currentObject = primaryObject;
	}

	/**
	 * Splits the objects already processed off the message, so that it holds the current object
	 * and those after it.
	 */
	public void breakObjectStructure() throws MXException {
		// The object list itself is not changed, so positions stay valid after the split.
		for (int i = 0; i < position; i++) {
			Element done = primaryObjects.get(i);
			// An earlier object that encloses the current one stays, or detaching it would cut the
			// current object out too. Objects already off the document are skipped.
			if (done.getParent() != null && !isAncestor(done, primaryObject))
				done.detach();
		}
	}

	private static boolean isAncestor(Element a, Element e) {
		// Walks up the parents until the document is reached.
		for (Object p = e.getParent(); p instanceof Element; p = ((Element) p).getParent())
			if (p == a)
				return true;
		return false;
	}

	/** The action of the primary object, null when it has none. */
	public String getAction() {
		return primaryObject.getAttributeValue("action");
	}

	/** The action of the current object, "" when it has none. */
	public String getCurrentAction() {
		String action = currentObject.getAttributeValue("action");
		return action == null ? "" : action;
	}

	public void setAsCurrent(Element e) {
		currentObject = e;
	}

	public Element getPrimaryObject() {
		return primaryObject;
	}

	public Element getCurrentObject() {
		return currentObject;
	}

	/** An attribute of the current object. */
	public String getAttr(String name) {
		return currentObject.getAttributeValue(name);
	}

	public String getPrimaryObjectName() {
		return primaryObject.getName();
	}

	public String getRootName() {
		return root.getName();
	}

	/** The language of the texts of the message, null when it does not say. */
	public String getTransLanguage() {
		return root.getAttributeValue("transLanguage");
	}

	/** The base language the message was written in, else its text language. */
	public String getLanguage() {
		String language = root.getAttributeValue("baseLanguage");
		return language == null ? getTransLanguage() : language;
	}

	private Element column(String name) {
		for (Iterator it = currentObject.getChildren().iterator(); it.hasNext();) {
			Element child = (Element) it.next();
			// Only leaf elements match, so a child object named like a column is never taken as
			// the column. The first match wins.
			if (child.getName().equalsIgnoreCase(name) && child.getChildren().isEmpty())
				return child;
		}
		return null;
	}

	public void setCurrentData(String name, String value) {
		Element e = column(name);
		if (e == null) {
			// A new column gets the upper-cased name and the current object's namespace, and is
			// put first.
			e = new Element(name.toUpperCase(), currentObject.getNamespace());
			currentObject.addContent(0, e);
		}
		e.setText(value);
	}

	public void setCurrentData(String name, long value) {
		setCurrentData(name, String.valueOf(value));
	}

	/** Makes the column empty, which stands for null. */
	public void setCurrentDataNull(String name) {
		Element e = column(name);
		// An absent column stays absent.
		if (e != null)
			e.setText("");
	}

	public boolean isInCurrentData(String name) {
		return column(name) != null;
	}

	/** True when the column is absent or empty. */
	public boolean isCurrentDataNull(String name) {
		return getCurrentData(name) == null;
	}

	/** The text of the column, null when it is absent or empty. */
	public String getCurrentData(String name) {
		Element e = column(name);
		// Whitespace-only text counts as null, and the value is returned trimmed.
		if (e == null || e.getTextTrim().length() == 0)
			return null;
		return e.getTextTrim();
	}

	/** A GL account column as its text (the segments with their delimiters). */
	public String getGL(String name) {
		return getCurrentData(name);
	}

	/** The column as an integer; true/false and Y/N give 1/0. */
	public int getCurrentDataAsInt(String name) throws MXException {
		String value = getCurrentData(name);
		if (value == null)
			return 0;
		if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("Y"))
			return 1;
		if (value.equalsIgnoreCase("false") || value.equalsIgnoreCase("N"))
			return 0;
		// Other text is read as a long and cast, so values beyond int range wrap, as 2147483648
		// gives -2147483648.
		return (int) getCurrentDataAsLong(name);
	}

	public double getCurrentDataAsDouble(String name) throws MXException {
		String value = getCurrentData(name);
		try {
			// An absent or empty column gives 0; non-numeric text throws invalidnumber with the
			// column's name and text.
			return value == null ? 0 : Double.parseDouble(value);
		} catch (NumberFormatException e) {
			throw new MXApplicationException("iface", "invalidnumber", new Object[] { name, value }, e);
		}
	}

	public long getCurrentDataAsLong(String name) throws MXException {
		String value = getCurrentData(name);
		try {
			return value == null ? 0 : Long.parseLong(value);
		} catch (NumberFormatException e) {
			throw new MXApplicationException("iface", "invalidnumber", new Object[] { name, value }, e);
		}
	}

	/** The stored row behind a non-persistent primary object, or null. */
	public void setRealMbo(MboRemote mbo) {
		realMbo = mbo;
	}

	public MboRemote getRealMbo() {
		return realMbo;
	}
}

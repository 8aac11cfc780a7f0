package psdi.webclient.upgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * Compares the customer's presentations with the baseline presentations of their release and
 * writes the customer's changes as an update script, one app tag per changed presentation.
 * Mobile applications are compared as MXMobileDiff does; a presentation without a baseline is
 * written whole, for import.
 */
public class MXScreenDiff extends MXUpgradeUtility
{
	/**
	 * The app id of a presentation root: its id, else its name (mobile applications).
	 */
	static String getAppId(Element root)
	{
		// Returns "" when the root has neither attribute.
		return root.hasAttribute("id") ? root.getAttribute("id") : root.getAttribute("name");
	}

	static ArrayList getChildElements(Element parent)
	{
		ArrayList list = new ArrayList();
		NodeList children = parent.getChildNodes();
		for (int i = 0; i < children.getLength(); i++)
			if (children.item(i) instanceof Element)
				list.add(children.item(i));
		return list;
	}

	/**
	 * Compare each presentation of the customer's set with its baseline.
	 * @param baselines baseline documents by file name: presentation sets or single presentations
	 * @param custom the customer's presentation set
	 */
	public void comparePresentations(HashMap baselines, Element custom) throws Exception
	{
		HashMap baseApps = new HashMap();
		Iterator it = baselines.values().iterator();
		while (it.hasNext())
		{
			Element root = (Element) it.next();
			ArrayList apps = root.getTagName().equalsIgnoreCase("presentationset") ? getChildElements(root) : new ArrayList();
			if (apps.isEmpty())
				apps.add(root);
			for (int i = 0; i < apps.size(); i++)
				baseApps.put(getAppId((Element) apps.get(i)).toLowerCase(), apps.get(i));
		}

		ArrayList apps = getChildElements(custom);
		for (int i = 0; i < apps.size(); i++)
		{
			Element app = (Element) apps.get(i);
			currentApp = getAppId(app);
			Element baseApp = (Element) baseApps.get(currentApp.toLowerCase());
			// Every app gets a tag, but it stays in the script only if it received transactions.
			applicationTag = updateScriptDocument.createElement("app");
			applicationTag.setAttribute("id", currentApp);
			logStream.println("\t" + currentApp);
			if (baseApp == null)
			{
				logStream.println("\t\t" + currentApp + " has no baseline: written for import.");
				applicationTag.setAttribute("import", "true");
				// The whole customer presentation is copied. MXApplyTransactions inserts it only
				// when the app has no row.
				applicationTag.appendChild(updateScriptDocument.importNode(app, true));
			}
			else if (app.getTagName().equalsIgnoreCase("mobileapp-cdc"))
			{
				MXMobileDiff mobileDiff = new MXMobileDiff();
				mobileDiff.setLogStream(logStream);
				mobileDiff.setUpdateScriptDocument(updateScriptDocument);
				mobileDiff.setUpdateScriptElement(updateScript);
				mobileDiff.setApplicationTagElement(applicationTag);
				mobileDiff.compareApplicationDefinitions(baseApp, app);
				if (!applicationTag.hasChildNodes())
					updateScript.removeChild(applicationTag);
				continue;
			}
			else
				compareElements(baseApp, app);
			if (applicationTag.hasChildNodes())
				updateScript.appendChild(applicationTag);
		}
	}

	private String getKey(Element element)
	{
		// For example, <section id="main"> gives "section&&////&&main". Siblings of one tag
		// without any key attribute all get "section&&////&&" and match the same first candidate.
		return element.getTagName() + "&&////&&" + element.getAttribute(fixupKeyName(element, ""));
	}

	private Element findMatch(Element find, ArrayList candidates)
	{
		String key = getKey(find);
		for (int i = 0; i < candidates.size(); i++)
			if (getKey((Element) candidates.get(i)).equalsIgnoreCase(key))
				return (Element) candidates.get(i);
		return null;
	}

	/**
	 * A transaction naming the element: by id when it has one, else by its location.
	 */
	private Element createTransaction(String type, Element element, boolean withContainer)
	{
		Element tag = updateScriptDocument.createElement(type);
		Element parent = (Element) element.getParentNode();
		if (element.hasAttribute("id"))
		{
			tag.setAttribute("control", element.getAttribute("id"));
			if (withContainer && parent.hasAttribute("id"))
				tag.setAttribute("container", parent.getAttribute("id"));
		}
		else
			tag.appendChild(createLocationTag(element, "", "tag-location", true));
		return tag;
	}

	private void write(Element transaction)
	{
		applicationTag.appendChild(transaction);
		writeFormatedDocument(logStream, 3, transaction);
	}

	private static String getText(Element element)
	{
		// Null for elements with child elements, so their text is never compared.
		if (!getChildElements(element).isEmpty())
			return null;
		return element.getTextContent().trim();
	}

	/**
	 * Write the changes from the baseline element to the customer's element and below.
	 */
	private void compareElements(Element base, Element cust)
	{
		logStream.println("\t\t" + currentApp + ":::" + cust.getTagName() + ":::" + cust.getAttribute(fixupKeyName(cust, "")));

		Element modify = createTransaction("modify", cust, false);
		boolean changed = false;
		NamedNodeMap attribs = base.getAttributes();
		for (int i = 0; i < attribs.getLength(); i++)
		{
			String name = attribs.item(i).getNodeName();
			if (!cust.hasAttribute(name))
			{
				// A baseline attribute missing from the customer's element becomes an empty value,
				// which apply reads as removal.
				clearAttribute(modify, (org.w3c.dom.Attr) attribs.item(i));
				changed = true;
			}
			else if (!cust.getAttribute(name).equals(attribs.item(i).getNodeValue()))
			{
				setAttribute(modify, cust.getAttributeNode(name));
				changed = true;
			}
		}
		attribs = cust.getAttributes();
		for (int i = 0; i < attribs.getLength(); i++)
			if (!base.hasAttribute(attribs.item(i).getNodeName()))
			{
				setAttribute(modify, (org.w3c.dom.Attr) attribs.item(i));
				changed = true;
			}
		String baseText = getText(base);
		String custText = getText(cust);
		if (baseText != null && custText != null && !baseText.equals(custText))
		{
			modify.appendChild(updateScriptDocument.createTextNode(custText));
			changed = true;
		}
		// The element's own modify is written before the transactions of its children.
		if (changed)
			write(modify);

		// Removed and matching children, then added ones from the bottom up, so that each added
		// child is placed before the sibling that follows it.
		ArrayList baseKids = getChildElements(base);
		ArrayList custKids = getChildElements(cust);
		ArrayList order = new ArrayList();
		for (int i = 0; i < baseKids.size(); i++)
		{
			Element kid = (Element) baseKids.get(i);
			Element match = findMatch(kid, custKids);
			if (match == null)
				write(createTransaction("remove", kid, true));
			else
			{
				// order holds the sibling keys as they will stand after the removes and adds:
				// first the matched baseline children in baseline order.
				order.add(getKey(kid));
				compareElements(kid, match);
			}
		}
		for (int i = custKids.size() - 1; i >= 0; i--)
		{
			Element kid = (Element) custKids.get(i);
			if (findMatch(kid, baseKids) != null)
				continue;
			// Walking bottom-up means next is already in order, matched or just added. So at < 0
			// only when there is no next.
			Element next = i + 1 < custKids.size() ? (Element) custKids.get(i + 1) : null;
			addElement(kid, next);
			int at = next == null ? -1 : order.indexOf(getKey(next));
			if (at < 0)
				order.add(getKey(kid));
			else
				order.add(at, getKey(kid));
		}

		// Moves: each pair of the customer's children must follow each other in the order
		for (int i = custKids.size() - 2; i >= 0; i--)
		{
			Element first = (Element) custKids.get(i);
			Element second = (Element) custKids.get(i + 1);
			int at = order.indexOf(getKey(second));
			// Pairs already adjacent, or with a key not in order, need no move. Example: order
			// [A,B,C] and customer [C,A,B]. (A,B) is adjacent; (C,A) is not, so C moves before A
			// and order becomes [C,A,B].
			if (at < 0 || order.indexOf(getKey(first)) < 0 || (at > 0 && order.get(at - 1).equals(getKey(first))))
				continue;
			Element move = updateScriptDocument.createElement("move");
			// Ids are used only when first, second and their parent all have one; otherwise
			// location tags.
			if (first.hasAttribute("id") && second.hasAttribute("id") && cust.hasAttribute("id"))
			{
				move.setAttribute("child", first.getAttribute("id"));
				move.setAttribute("container", cust.getAttribute("id"));
				move.setAttribute("before", second.getAttribute("id"));
			}
			else
			{
				move.appendChild(createLocationTag(first, "", "container-tag-location", false));
				move.appendChild(createLocationTag(first, "", "tag-to-be-moved", true));
				move.appendChild(createLocationTag(second, "", "move-before-tag", true));
			}
			write(move);
			// Keeps order in step with what the move does, so earlier pairs are checked against
			// it.
			order.remove(getKey(first));
			order.add(order.indexOf(getKey(second)), getKey(first));
		}
	}

	/**
	 * Write the addition of a customer's element (before the given sibling) and of its children.
	 */
	private void addElement(Element element, Element before)
	{
		Element add = updateScriptDocument.createElement("add");
		// As in apply, "control" is the tag name of the new element.
		add.setAttribute("control", element.getTagName());
		Element parent = (Element) element.getParentNode();
		if (parent.hasAttribute("id"))
		{
			add.setAttribute("container", parent.getAttribute("id"));
			if (before != null && before.hasAttribute("id"))
				add.setAttribute("before", before.getAttribute("id"));
			else if (before != null)
				add.appendChild(createLocationTag(before, "", "add-before-tag", true));
		}
		else
		{
			// includeNode false gives the location of the parent, the container.
			add.appendChild(createLocationTag(element, "", "container-tag-location", false));
			if (before != null)
				add.appendChild(createLocationTag(before, "", "add-before-tag", true));
		}
		NamedNodeMap attribs = element.getAttributes();
		for (int i = 0; i < attribs.getLength(); i++)
			setAttribute(add, (org.w3c.dom.Attr) attribs.item(i));
		String text = getText(element);
		if (text != null && text.length() > 0)
			add.appendChild(updateScriptDocument.createTextNode(text));
		write(add);
		ArrayList kids = getChildElements(element);
		// Children follow their parent in document order, each appended at the end.
		for (int i = 0; i < kids.size(); i++)
			addElement((Element) kids.get(i), null);
	}
}

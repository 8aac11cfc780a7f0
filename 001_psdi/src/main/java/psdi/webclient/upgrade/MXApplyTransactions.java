/*
 * Reads an update script of app tags and, for each app, loads that app's stored presentation XML
 * from the presentation table, matching the name without regard to case. It applies the app's add,
 * move, remove and modify transactions to the parsed DOM in document order and writes the result
 * back, or to files when debug is set. An app marked import="true" is inserted whole when no row
 * exists and skipped when one does. Transactions that cannot be placed, and apps without a
 * presentation, are copied under the inherited update script element and printed at the end. The
 * connection must be set before applyTransactions, which commits once after all apps unless debug
 * is on.
 */
package psdi.webclient.upgrade;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import psdi.util.MXFormat;

/**
 * Applies an update script (see MXUpgradeUtility) to the presentations of the presentation
 * table: each app's presentation is read, changed by its transactions in order and saved.
 * Transactions that find no place are kept under the update script element and listed at the end.
 */
public class MXApplyTransactions extends MXUpgradeUtility
{
	private Connection con = null;
	private String transactionFile = null;
	private InputStream transactionInput = null;
	private String tableName = "maxpresentation";
	/**
	 * Read only by setValues, which then mirrors each label change of a control with an id into
	 * MAXLABELS.
	 */
	private boolean updateLabels = false;
	/**
	 * When true, presentations go to files under presentations/ and applyTransactions does not
	 * commit.
	 */
	private boolean debug = false;

	/**
	 * Apply the update script of the stream to the presentations, with label updates (the screen
	 * change scripts of a database update).
	 */
	public static void applyScreenUpdates(Connection con, InputStream in, PrintStream log) throws Exception
	{
		MXApplyTransactions apply = new MXApplyTransactions();
		apply.setConnection(con);
		apply.transactionInput = in;
		if (log != null)
			apply.setLogStream(log);
		apply.setUpdateLabels(true);
		// keepFailed needs a document to import failed transactions into; the updatescript element
		// is created here but never appended to that document.
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		apply.setUpdateScriptDocument(document);
		apply.setUpdateScriptElement(document.createElement("updatescript"));
		apply.applyTransactions();
	}

	public void setConnection(Connection con)
	{
		this.con = con;
	}

	/**
	 * Stores a file path, which applyTransactions parses only when no input stream has been set.
	 */
	public void setTransactionStream(String fileName)
	{
		transactionFile = fileName;
	}

	/** Also write changed labels to MAXLABELS. */
	public void setUpdateLabels(boolean updateLabels)
	{
		this.updateLabels = updateLabels;
	}

	/** Write the changed presentations to presentations/<app>.xml instead of the table. */
	public void setDebug(boolean debug)
	{
		this.debug = debug;
	}

	public void applyTransactions() throws Exception
	{
		Document script = transactionInput != null ? newBuilder().parse(transactionInput) : parse(transactionFile);
		// getElementsByTagName finds app elements at any depth, in document order.
		NodeList apps = script.getDocumentElement().getElementsByTagName("app");
		for (int i = 0; i < apps.getLength(); i++)
		{
			Element app = (Element) apps.item(i);
			// currentApp is shared state read by insertPresentation, updateLabel and the log
			// messages, so it must be set before any of them runs for this app.
			currentApp = app.getAttribute("id");
			logStream.println("-- Applying transactions to " + currentApp);
			// row[0] is the app name as stored in the table and row[1] is the presentation XML;
			// the result is null when no row matches.
			String[] row = loadPresentation(currentApp);
			if (row == null)
			{
				// Only the exact value "true" counts; any other value, or no attribute, means the
				// transactions are applied to an existing row.
				if (app.getAttribute("import").equals("true"))
					insertPresentation(app);
				else
				{
					logStream.println("-- No presentation of " + currentApp + ": its transactions are not applied.");
					// The whole app tag is kept, with all of its transactions, so it can be
					// applied again later.
					keepFailed(app);
				}
				continue;
			}
			// An existing row is never overwritten by an import, and nothing is kept as failed in
			// this case.
			if (app.getAttribute("import").equals("true"))
			{
				logStream.println("-- " + currentApp + " exists already and is not imported.");
				continue;
			}
			Element root = parseString(row[1]).getDocumentElement();
			ArrayList transactions = MXScreenDiff.getChildElements(app);
			// Order matters: each transaction sees the DOM as earlier ones left it, so an add can
			// create the container that a later add or move names.
			for (int t = 0; t < transactions.size(); t++)
			{
				Element transaction = (Element) transactions.get(t);
				// A failed transaction does not stop the rest, and the presentation is still saved
				// with whatever did apply.
				if (!applyTransaction(root, transaction))
				{
					logStream.println("-- Cannot apply to " + currentApp + ":");
					writeFormatedDocument(logStream, 1, transaction);
					keepFailed(transaction);
				}
			}
			// Saved under row[0], the stored spelling, because the update matches app exactly,
			// while the select matched without regard to case.
			savePresentation(row[0], root);
		}
		// One commit covers every app, so in the non-debug path nothing is committed before the
		// loop has finished.
		if (!debug)
			con.commit();
		// updateScript is null when only a file name was set and no element was supplied; failures
		// are then logged but not collected.
		if (updateScript != null && updateScript.hasChildNodes())
		{
			logStream.println("-- Transactions not applied:");
			writeFormatedDocument(logStream, 0, updateScript);
		}
		logStream.println("-- Processing Complete.");
	}

	private void keepFailed(Element transaction)
	{
		// importNode copies the transaction deeply into updateScriptDocument, because it belongs
		// to the parsed script document; updateScriptDocument must be set whenever updateScript
		// is.
		if (updateScript != null)
			updateScript.appendChild(updateScriptDocument.importNode(transaction, true));
	}

	/** The stored app name and presentation of an app, or null. */
	private String[] loadPresentation(String app) throws Exception
	{
		// upper() on both sides makes the lookup ignore case; only the first row returned is used.
		PreparedStatement ps = con.prepareStatement("select app, presentation from " + tableName + " where upper(app) = upper(?)");
		try
		{
			ps.setString(1, app);
			ResultSet rs = ps.executeQuery();
			return rs.next() ? new String[] {rs.getString(1), MXFormat.clobToString(rs.getClob(2))} : null;
		}
		finally
		{
			ps.close();
		}
	}

	private void insertPresentation(Element app) throws Exception
	{
		// Expects the presentation as the first child element of the app tag, as MXScreenDiff
		// writes it; an app tag with no child element throws.
		Element presentation = (Element) MXScreenDiff.getChildElements(app).get(0);
		logStream.println("-- Importing " + currentApp);
		if (debug)
		{
			savePresentation(currentApp, presentation);
			return;
		}
		PreparedStatement ps = con.prepareStatement("insert into " + tableName + " (app, presentation) values (?, ?)");
		// The new row is stored under the id spelling from the script.
		ps.setString(1, currentApp);
		ps.setString(2, toXml(presentation));
		ps.executeUpdate();
		ps.close();
	}

	private void savePresentation(String app, Element root) throws Exception
	{
		if (debug)
		{
			// The result of mkdir is ignored, so an existing directory is fine; the path is
			// relative to the working directory.
			new File("presentations").mkdir();
			// The app name is lower-cased: app WOTRACK is written to presentations/wotrack.xml.
			PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream("presentations" + File.separator + app.toLowerCase() + ".xml"), "UTF-8"));
			out.print(toXml(root));
			out.close();
			return;
		}
		PreparedStatement ps = con.prepareStatement("update " + tableName + " set presentation = ? where app = ?");
		ps.setString(1, toXml(root));
		ps.setString(2, app);
		ps.executeUpdate();
		ps.close();
	}

	/**
	 * Apply one transaction to a presentation; false when its elements are not found.
	 */
	private boolean applyTransaction(Element root, Element transaction) throws Exception
	{
		String type = transaction.getTagName();
		if (type.equals("add"))
		{
			// The container is taken from the container attribute (by id, then by tag name) when
			// present; otherwise it is found by following the container-tag-location steps.
			Element container = transaction.hasAttribute("container") ? findContainer(root, transaction.getAttribute("container"))
					: locate(root, getLocation(transaction, "container-tag-location"));
			if (container == null)
				return false;
			String id = transaction.getAttribute("id");
			// An id already present anywhere in the presentation counts as success without adding,
			// so running the same script twice does not duplicate the control.
			if (id.length() > 0 && findById(root, id) != null)
			{
				logStream.println("-- " + currentApp + ": " + id + " is there already.");
				return true;
			}
			// For add, control holds the tag name of the new element, not an id as in the other
			// transaction types.
			Element element = root.getOwnerDocument().createElement(transaction.getAttribute("control"));
			setValues(element, transaction);
			Node before = transaction.hasAttribute("before") ? findChild(container, transaction.getAttribute("before"))
					: locate(root, getLocation(transaction, "add-before-tag"));
			// The anchor is used only when it is a direct child of the container; otherwise the
			// element goes at the end.
			if (before != null && before.getParentNode() == container)
				container.insertBefore(element, before);
			else
				container.appendChild(element);
			return true;
		}
		if (type.equals("move"))
		{
			Element container = transaction.hasAttribute("container") ? findContainer(root, transaction.getAttribute("container")) : null;
			// Child and anchor are searched inside the container when one is named and found, and
			// in the whole presentation otherwise.
			Element child = transaction.hasAttribute("child") ? findChild(container == null ? root : container, transaction.getAttribute("child"))
					: locate(root, getLocation(transaction, "tag-to-be-moved"));
			Element before = transaction.hasAttribute("before") ? findChild(container == null ? root : container, transaction.getAttribute("before"))
					: locate(root, getLocation(transaction, "move-before-tag"));
			if (child == null || before == null)
				return false;
			// insertBefore detaches the child first, so it can move to a different parent, the
			// anchor's parent.
			before.getParentNode().insertBefore(child, before);
			return true;
		}
		Element target;
		// The target is found by control id first, then by message key, then by location.
		if (transaction.hasAttribute("control"))
			target = findById(root, transaction.getAttribute("control"));
		else if (transaction.hasAttribute("message"))
			target = findByAttribute(root, "key", transaction.getAttribute("message"));
		else
			target = locate(root, getLocation(transaction, "tag-location"));
		if (target == null)
			return false;
		if (type.equals("remove"))
			target.getParentNode().removeChild(target);
		else if (type.equals("modify"))
			setValues(target, transaction);
		else
			return false;
		return true;
	}

	/**
	 * Give the element the attributes of the transaction (an empty value removes the attribute)
	 * and its text, if it has one.
	 */
	private void setValues(Element element, Element transaction) throws Exception
	{
		NamedNodeMap attribs = transaction.getAttributes();
		for (int i = 0; i < attribs.getLength(); i++)
		{
			Attr attr = (Attr) attribs.item(i);
			String name = attr.getName();
			// These attributes name the target or its position and are never copied onto the
			// element.
			if (name.equals("control") || name.equals("container") || name.equals("before") || name.equals("message"))
				continue;
			// An empty value removes the attribute, matching what clearAttribute records in the
			// script.
			if (attr.getValue().length() == 0)
				element.removeAttribute(name);
			else
				element.setAttribute(name, attr.getValue());
			// The label row is written even when the value is empty and the attribute was just
			// removed.
			if (updateLabels && name.equals("label") && element.hasAttribute("id"))
				updateLabel(element.getAttribute("id"), attr.getValue());
		}
		// Only direct text nodes are joined, so location child elements contribute no text.
		String text = "";
		NodeList children = transaction.getChildNodes();
		for (int i = 0; i < children.getLength(); i++)
			if (children.item(i).getNodeType() == Node.TEXT_NODE)
				text += children.item(i).getNodeValue();
		// Blank text leaves the element's existing text as it is, so a transaction cannot clear
		// text.
		if (text.trim().length() > 0)
			element.setTextContent(text.trim());
	}

	/** Write the label of a control to MAXLABELS. */
	private void updateLabel(String id, String label) throws Exception
	{
		PreparedStatement ps = con.prepareStatement("update maxlabels set value = ? where upper(app) = upper(?) and id = ? and property = 'label'");
		ps.setString(1, label);
		ps.setString(2, currentApp);
		ps.setString(3, id);
		// The update matches app without regard to case; when no row changes, a new row is
		// inserted with the app name in upper case.
		if (ps.executeUpdate() == 0)
		{
			ps.close();
			ps = con.prepareStatement("insert into maxlabels (app, id, property, value) values (?, ?, 'label', ?)");
			ps.setString(1, currentApp.toUpperCase());
			ps.setString(2, id);
			ps.setString(3, label);
			ps.executeUpdate();
		}
		ps.close();
	}

	private static Element getLocation(Element transaction, String tag)
	{
		NodeList list = transaction.getElementsByTagName(tag);
		// Takes the first matching descendant at any depth; null makes locate return null, which
		// counts as not found.
		return list.getLength() == 0 ? null : (Element) list.item(0);
	}

	/**
	 * Follow the steps of a location tag from the root: each step is the first child element of
	 * its tag whose attributes equal the step's.
	 */
	private Element locate(Element root, Element location)
	{
		if (location == null)
			return null;
		Element current = root;
		ArrayList steps = MXScreenDiff.getChildElements(location);
		// a location written inside a presentation set starts with the presentation itself
		int first = !steps.isEmpty() && ((Element) steps.get(0)).getTagName().equals(root.getTagName()) ? 1 : 0;
		for (int i = first; i < steps.size() && current != null; i++)
		{
			Element step = (Element) steps.get(i);
			ArrayList children = MXScreenDiff.getChildElements(current);
			// Reset to null so that a step with no matching child ends the outer loop and the
			// result is null.
			current = null;
			for (int c = 0; c < children.size() && current == null; c++)
			{
				Element child = (Element) children.get(c);
				boolean match = child.getTagName().equals(step.getTagName());
				NamedNodeMap attribs = step.getAttributes();
				for (int a = 0; a < attribs.getLength() && match; a++)
					match = child.getAttribute(attribs.item(a).getNodeName()).equalsIgnoreCase(attribs.item(a).getNodeValue());
				if (match)
					current = child;
			}
		}
		return current;
	}

	private static Element findByAttribute(Element root, String name, String value)
	{
		// getAttribute returns "" for a missing attribute, so an empty value would otherwise match
		// the first element without one.
		if (value.length() == 0)
			return null;
		if (root.getAttribute(name).equalsIgnoreCase(value))
			return root;
		// Searches all descendants in document order and returns the first match.
		NodeList all = root.getElementsByTagName("*");
		for (int i = 0; i < all.getLength(); i++)
			if (((Element) all.item(i)).getAttribute(name).equalsIgnoreCase(value))
				return (Element) all.item(i);
		return null;
	}

	private static Element findById(Element root, String id)
	{
		return findByAttribute(root, "id", id);
	}

	/** A container named by its id or, failing that, by its tag. */
	private static Element findContainer(Element root, String name)
	{
		Element container = findById(root, name);
		// Falls back to the first element with that tag name, e.g. a container attribute naming a
		// tag instead of an id.
		if (container == null && name.length() > 0)
		{
			NodeList list = root.getElementsByTagName(name);
			if (list.getLength() > 0)
				container = (Element) list.item(0);
		}
		return container;
	}

	/** A control named by its id or, failing that, by its key. */
	private static Element findChild(Element container, String name)
	{
		Element child = findById(container, name);
		return child != null ? child : findByAttribute(container, "key", name);
	}
}

package psdi.webclient.upgrade;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Base of the screen upgrade utilities: reading and writing presentation documents and building
 * the transactions of an update script.
 *
 * An update script is <updatescript><app id="APP">transactions</app></updatescript>. A
 * transaction is add, modify, remove or move. It names its control by id ("control", "child"),
 * a mobile message by its key ("message"), its container by id or tag name ("container") and an
 * anchor sibling ("before"); a control without an id is named by a location tag instead, which
 * holds one step per element from below the document root down to it, each step carrying the
 * key attribute of its element. The other attributes of add and modify are the control's
 * attributes (an empty value removes one); their text is the control's text.
 */
public class MXUpgradeUtility
{
	/** Attributes that identify elements that have no id, in the order they are looked for. */
	private static final String[] KEY_ATTRIBUTES = {"name", "key", "dependson"};

	protected Document updateScriptDocument = null;
	protected Element updateScript = null;
	protected Element applicationTag = null;
	protected PrintStream logStream = System.out;
	protected String currentApp = "";

	public void setUpdateScriptDocument(Document document)
	{
		updateScriptDocument = document;
	}

	public void setUpdateScriptElement(Element element)
	{
		updateScript = element;
	}

	public void setApplicationTagElement(Element element)
	{
		applicationTag = element;
	}

	public void setLogStream(PrintStream stream)
	{
		logStream = stream;
	}

	/**
	 * Parse an XML file without validation, external entities or comments.
	 */
	public Document parse(String fileName) throws Exception
	{
		return newBuilder().parse(new java.io.File(fileName));
	}

	/**
	 * Parse an XML text without validation, external entities or comments.
	 */
	public static Document parseString(String xml) throws Exception
	{
		return newBuilder().parse(new InputSource(new StringReader(xml)));
	}

	static DocumentBuilder newBuilder() throws Exception
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setValidating(false);
		factory.setIgnoringComments(true);
		// newBuilder throws when the parser does not support one of these features.
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		factory.setExpandEntityReferences(false);
		return factory.newDocumentBuilder();
	}

	/**
	 * Write the element as a formatted UTF-8 XML document.
	 */
	public void writeFormatedDocument(String fileName, Element element) throws IOException
	{
		PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(fileName), "UTF-8"));
		out.print(toXml(element));
		out.close();
	}

	/**
	 * Print the element formatted, indented by the given number of tabs.
	 */
	public void writeFormatedDocument(PrintStream out, int indent, Element element)
	{
		StringBuffer buffer = new StringBuffer();
		getFormattedElement(buffer, indent, element);
		out.print(buffer);
	}

	/**
	 * The element as an XML document with its declaration.
	 */
	public String toXml(Element element)
	{
		// The declaration says UTF-8, so the files written from this text use UTF-8 writers.
		StringBuffer buffer = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		getFormattedElement(buffer, 0, element);
		return buffer.toString();
	}

	/**
	 * Append the element to the buffer, one tag a line, children indented by a tab. An element
	 * without child elements keeps its text (trimmed) on its line.
	 */
	public void getFormattedElement(StringBuffer buffer, int indent, Element element)
	{
		for (int i = 0; i < indent; i++)
			buffer.append('\t');
		buffer.append('<').append(element.getTagName());
		NamedNodeMap attribs = element.getAttributes();
		for (int i = 0; i < attribs.getLength(); i++)
			buffer.append(' ').append(attribs.item(i).getNodeName()).append("=\"").append(escape(attribs.item(i).getNodeValue())).append('"');

		NodeList children = element.getChildNodes();
		boolean hasElements = false;
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < children.getLength(); i++)
		{
			Node child = children.item(i);
			if (child instanceof Element)
				hasElements = true;
			else if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE)
				text.append(child.getNodeValue());
		}
		// Only elements, attributes and text are written. Beside child elements, text is dropped,
		// and comments and processing instructions are never written.
		if (!hasElements)
		{
			String value = text.toString().trim();
			// Whitespace-only text gives a self-closing tag.
			if (value.length() == 0)
				buffer.append("/>\n");
			else
				buffer.append('>').append(escape(value)).append("</").append(element.getTagName()).append(">\n");
			return;
		}
		buffer.append(">\n");
		for (int i = 0; i < children.getLength(); i++)
			if (children.item(i) instanceof Element)
				getFormattedElement(buffer, indent + 1, (Element) children.item(i));
		for (int i = 0; i < indent; i++)
			buffer.append('\t');
		buffer.append("</").append(element.getTagName()).append(">\n");
	}

	static String escape(String value)
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Build a location tag for a node of a document: one step per element from below the document
	 * root down to the node (or only to its parent when includeNode is false), each step named
	 * like its element and carrying the element's key attribute.
	 */
	protected Element createLocationTag(Node node, String keyName, String tag, boolean includeNode)
	{
		Element location = updateScriptDocument.createElement(tag);
		ArrayList path = new ArrayList();
		Node step = includeNode ? node : node.getParentNode();
		// Stops below the document root, whose parent is the Document. For
		// <presentation><page><section/></page></presentation>, the steps for section are page
		// then section. When the presentation sits in a presentation set, the steps start with
		// presentation.
		while (step instanceof Element && step.getParentNode() instanceof Element)
		{
			path.add(0, step);
			step = step.getParentNode();
		}
		for (int i = 0; i < path.size(); i++)
		{
			Element element = (Element) path.get(i);
			Element stepTag = updateScriptDocument.createElement(element.getTagName());
			String key = fixupKeyName(element, keyName);
			// A step without a key attribute matches the first child with its tag when applied.
			if (key.length() > 0 && element.hasAttribute(key))
				stepTag.setAttribute(key, element.getAttribute(key));
			location.appendChild(stepTag);
		}
		return location;
	}

	/**
	 * The attribute that identifies the element among its siblings: its id, else the suggested
	 * key name, else the first of name, key and dependson it has. Without any of them the
	 * suggested key name comes back.
	 */
	protected String fixupKeyName(Element element, String keyName)
	{
		if (element.hasAttribute("id"))
			return "id";
		if (keyName != null && keyName.length() > 0 && element.hasAttribute(keyName))
			return keyName;
		for (int i = 0; i < KEY_ATTRIBUTES.length; i++)
			if (element.hasAttribute(KEY_ATTRIBUTES[i]))
				return KEY_ATTRIBUTES[i];
		return keyName == null ? "" : keyName;
	}

	/**
	 * Record the attribute's value on a transaction.
	 */
	protected void setAttribute(Element tag, Attr attribute)
	{
		tag.setAttribute(attribute.getName(), attribute.getValue());
	}

	/**
	 * Record on a transaction that the attribute is removed (an empty value).
	 */
	protected void clearAttribute(Element tag, Attr attribute)
	{
		// Apply removes an attribute on any empty value, including an empty value copied by
		// setAttribute.
		tag.setAttribute(attribute.getName(), "");
	}

	/**
	 * Record the text of a node as the value of a transaction; blank text is no value.
	 */
	protected void setValue(Element tag, Node valueNode)
	{
		String value = valueNode.getNodeValue();
		if (value != null && value.trim().length() > 0)
			tag.appendChild(updateScriptDocument.createTextNode(value.trim()));
	}
}

package psdi.dbmanage.statement;

import java.util.Iterator;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.Text;

/**
 * An element of a database change script. Made as a copy of the parsed element, with its
 * attributes, text and child elements (themselves StatementElements).
 */
public class StatementElement extends Element
{
	public StatementElement(String name)
	{
		super(name);
	}

	/** A copy of the element (under the name it has). */
	public StatementElement(Element source)
	{
		this(source.getName());
		copyFrom(source);
	}

	/**
	 * Attributes are copied by name and value, and child elements become StatementElements in
	 * turn, so the whole tree is copied. Only element and text content is kept; any other content
	 * is dropped.
	 */
	protected void copyFrom(Element source)
	{
		for (Iterator i = source.getAttributes().iterator(); i.hasNext();)
		{
			Attribute a = (Attribute)i.next();
			setAttribute(a.getName(), a.getValue());
		}
		for (Iterator i = source.getContent().iterator(); i.hasNext();)
		{
			Object o = i.next();
			if (o instanceof Element)
				addContent(new StatementElement((Element)o));
			else if (o instanceof Text)
				addContent(((Text)o).getText());
		}
	}

	/**
	 * The value of the attribute of that name, else the trimmed text of the child element of
	 * that name, else null.
	 */
	public String getString(String name)
	{
		String value = getAttributeValue(name);
		// An attribute wins over a child element of the same name.
		return (value != null) ? value : getChildTextTrim(name);
	}
}

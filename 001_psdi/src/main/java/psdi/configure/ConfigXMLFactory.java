package psdi.configure;

import java.util.Arrays;

import org.jdom.DefaultJDOMFactory;
import org.jdom.Element;
import org.jdom.Namespace;

/**
 * Builds the elements of the upgrade documents: TABLE as TableElement, INDEX as IndexElement,
 * and the element of each system data table as SysDataElement<TABLE> when such a class exists,
 * else as SysDataElement. All other elements are plain.
 */
public class ConfigXMLFactory extends DefaultJDOMFactory implements UpgConstants
{
	/** The directory of the document being read. */
	protected String xmlDir = null;

	public ConfigXMLFactory(String xmlDir)
	{
		this.xmlDir = xmlDir;
	}

	public Element element(String name, Namespace namespace)
	{
		if (name.equals("TABLE"))
			return new TableElement(name, namespace);
		if (name.equals("INDEX"))
			return new IndexElement(name, namespace);
		if (Arrays.asList(SYSDATATABLES).contains(name))
		{
			try
			{
				Class c = Class.forName("psdi.configure.SysDataElement" + name);
				return (Element)c.getConstructor(new Class[] {String.class, Namespace.class}).newInstance(new Object[] {name, namespace});
			}
			catch (ClassNotFoundException e)
			{
				return new SysDataElement(name, namespace);
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		}
		return super.element(name, namespace);
	}
}

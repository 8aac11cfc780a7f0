package psdi.iface.stax;

import java.util.List;

import javax.xml.namespace.QName;

/**
 * A simple location path of qualified names from the root element down, as
 * /SyncMXPERSON/MXPERSONSet/PERSON; a last step that starts with @ names an attribute.
 */
public class XPathExpression {

	private List<QName> path;

	public XPathExpression(List<QName> path) {
		// The list is held as given.
		this.path = path;
	}

	public boolean isAttributeExpr() {
		// An empty path throws IndexOutOfBoundsException here.
		return path.get(path.size() - 1).getLocalPart().startsWith("@");
	}

	public List<QName> getPath() {
		return path;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		for (QName q : path)
			sb.append('/').append(q.toString());
		return sb.toString();
	}
}

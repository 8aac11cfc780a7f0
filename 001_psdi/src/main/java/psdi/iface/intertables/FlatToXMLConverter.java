package psdi.iface.intertables;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;

import psdi.iface.mic.EnterpriseServiceCache;
import psdi.iface.mic.EnterpriseServiceInfo;
import psdi.iface.mos.MosDetailInfo;
import psdi.iface.mos.MosInfo;
import psdi.iface.mos.ObjectStructureCache;
import psdi.iface.mos.StAXUtil;
import psdi.iface.util.XMLUtils;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * Turns flat records into the message of an enterprise service: each record becomes a primary
 * object with the columns of the primary object, and a child object for each other object of the
 * structure that has a value in the record. An empty value stands for null.
 */
public class FlatToXMLConverter {

	private List rows;
	private EnterpriseServiceInfo es;
	private MosInfo mos;
	private String action;
	private String transLanguage;

	public FlatToXMLConverter(List rows, String ifaceName, String action, String transLanguage) throws MXException {
		this.rows = rows;
		this.es = EnterpriseServiceCache.getInstance().getEnterpriseServiceInfo(ifaceName);
		this.mos = ObjectStructureCache.getInstance().getMosInfo(es.getMosName());
		this.action = action;
		this.transLanguage = transLanguage;
	}

	public byte[] convert() throws MXException {
		Namespace ns = Namespace.getNamespace(StAXUtil.getNamespace());
		// The root is the message type followed by the structure name: "Sync" and "MXASSET" give
		// "SyncMXASSET".
		Element root = new Element(es.getMessageType() + es.getMosName(), ns);
		if (transLanguage != null)
			root.setAttribute("transLanguage", transLanguage);
		Element set = new Element(es.getMosName() + "Set", ns);
		root.addContent(set);
		for (Iterator it = rows.iterator(); it.hasNext();) {
			Map<String, String> values = ((FlatFileRowSet) it.next()).getValues();
			// Every column must belong to some object of the structure. The first unknown column
			// stops the whole conversion, so no record gives a message.
			for (Iterator<String> ci = values.keySet().iterator(); ci.hasNext();) {
				String col = ci.next();
				boolean known = false;
				for (MosDetailInfo d : mos.getMosDetailList())
					known |= d.getColumns().containsKey(col);
				if (!known)
					throw new MXApplicationException("iface", "invalidflatcolumn", new Object[] { col, mos.getName() });
			}
			// The primary object is always written, even when all its values are empty.
			Element primary = toElement(mos.getPrimaryMosDetailInfo(), values, ns, true);
			if (action != null)
				primary.setAttribute("action", action);
			set.addContent(primary);
		}
		return XMLUtils.convertDocumentToBytes(new Document(root));
	}

	/** The element of the object with its columns of the record and its children that have values; null when it has none. */
	private Element toElement(MosDetailInfo detail, Map<String, String> values, Namespace ns, boolean always) {
		Element e = new Element(detail.getObjectName(), ns);
		boolean any = false;
		for (Iterator<String> it = detail.getColumns().keySet().iterator(); it.hasNext();) {
			String col = it.next();
			// A column found in several objects is written in each of them with the same value.
			if (values.containsKey(col)) {
				e.addContent(new Element(col, ns).setText(values.get(col)));
				// An empty value is still written as an empty element but does not count as a
				// value, so a child with only empty values is dropped.
				any |= values.get(col).length() > 0;
			}
		}
		List children = detail.getChildren();
		// A null children list means the object has no children.
		for (int i = 0; children != null && i < children.size(); i++) {
			Element child = toElement((MosDetailInfo) children.get(i), values, ns, false);
			if (child != null) {
				e.addContent(child);
				// A child kept for its own values, or for a descendant's, keeps its parent too.
				any = true;
			}
		}
		return any || always ? e : null;
	}
}

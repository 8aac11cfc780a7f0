package psdi.iface.mos;

import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.jdom.Namespace;

import psdi.iface.mic.StructureData;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetInfo;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValueInfo;
import psdi.util.MXException;
import psdi.util.MXFormat;
import psdi.util.MaxType;

/**
 * Moves data between the elements of object-structure messages and business objects.
 */
public class MboXMLUtil {

	/** The key values of the current object, joined by commas, as JSMITH or BEDFORD,1001. */
	public static String getFullKeyValue(MboSetInfo info, String[] keys, StructureData struc) throws MXException {
		String[] values = getKeyValues(info, keys, struc.getCurrentObject());
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < values.length; i++)
			sb.append(i == 0 ? "" : ",").append(values[i] == null ? "" : values[i]);
		return sb.toString();
	}

	/**
	 * The values of the key columns in the element, in the text form that the Mbo's getString
	 * gives; null for a key the element lacks.
	 */
	public static String[] getKeyValues(MboSetInfo info, String[] keys, Element e) throws MXException {
		String[] values = new String[keys.length];
		for (int i = 0; i < keys.length; i++) {
			Element col = column(e, keys[i]);
			String text = col == null ? null : col.getTextTrim();
			if (text != null && text.length() > 0) {
				// A key that is not an attribute is treated as text, as is any key whose type
				// cannot be read.
				int type = info.getMboValueInfo(keys[i]) == null ? MaxType.ALN : typeOf(info.getMboValueInfo(keys[i]));
				// Numbers are put through MXFormat, so message text is compared in the form
				// getString gives. Non-numeric text in a numeric key throws NumberFormatException,
				// which is not wrapped.
				if (ConversionUtil.isMaxTypeLong(type))
					text = MXFormat.longToString(Long.parseLong(text));
				else if (ConversionUtil.isMaxTypeDouble(type))
					text = MXFormat.doubleToString(Double.parseDouble(text));
				values[i] = text;
			}
		}
		return values;
	}

	private static int typeOf(MboValueInfo mvi) throws MXException {
		try {
			return mvi.getTypeAsInt();
		} catch (RemoteException e) {
			return MaxType.ALN;
		}
	}

	private static Element column(Element e, String name) {
		for (Iterator it = e.getChildren().iterator(); it.hasNext();) {
			Element child = (Element) it.next();
			// Matches in any case, only leaf elements, and the first match wins.
			if (child.getName().equalsIgnoreCase(name) && child.getChildren().isEmpty())
				return child;
		}
		return null;
	}

	/**
	 * Sets the Mbo's attributes from the column elements of the object element that the columns
	 * hold; an empty element sets null. The unique id is the server's own and is left alone, and a
	 * value equal to the current one is not set again.
	 */
	public static void mosXmlToMbo(MboRemote mbo, Element e, Map<String, IfaceColumnInfo> cols, long accessModifier) throws MXException, RemoteException {
		String uid = mbo.getThisMboSet().getMboSetInfo().getUniqueIDName();
		for (Iterator it = e.getChildren().iterator(); it.hasNext();) {
			Element child = (Element) it.next();
			// Element names match the attribute in any case.
			String attr = child.getName().toUpperCase();
			IfaceColumnInfo col = cols.get(attr);
			// Skipped: elements with no column in the structure (excluded columns included), child
			// objects, and the unique id.
			if (col == null || !child.getChildren().isEmpty() || attr.equals(uid))
				continue;
			String text = child.getTextTrim();
			int type = col.getMaxType();
			// Whitespace-only text sets null as well.
			if (text.length() == 0) {
				if (!mbo.isNull(attr))
					mbo.setValueNull(attr, accessModifier);
			} else if (ConversionUtil.isMaxTypeDate(type)) {
				java.util.Date d = ConversionUtil.stringToDate(text);
				// Each type compares with the current value first, so only changed values are set.
				if (mbo.isNull(attr) || !d.equals(mbo.getDate(attr)))
					mbo.setValue(attr, d, accessModifier);
			} else if (type == MaxType.YORN) {
				// Only 1, true and Y, in any case, are true; anything else, as "yes", sets false.
				boolean b = text.equals("1") || text.equalsIgnoreCase("true") || text.equalsIgnoreCase("Y");
				if (mbo.isNull(attr) || b != mbo.getBoolean(attr))
					mbo.setValue(attr, b, accessModifier);
			} else if (ConversionUtil.isMaxTypeLong(type)) {
				// Text such as 10.0 throws NumberFormatException for an integer column.
				long l = Long.parseLong(text);
				if (mbo.isNull(attr) || l != mbo.getLong(attr))
					mbo.setValue(attr, l, accessModifier);
			} else if (ConversionUtil.isMaxTypeDouble(type)) {
				double d = Double.parseDouble(text);
				// Doubles are compared exactly.
				if (mbo.isNull(attr) || d != mbo.getDouble(attr))
					mbo.setValue(attr, d, accessModifier);
			} else if (!text.equals(mbo.getString(attr)))
				mbo.setValue(attr, text, accessModifier);
		}
	}

	/**
	 * The element of the row for an outbound message: its columns and, through the relationships
	 * of the structure, its child rows.
	 */
	public static Element mboToXML(MboRemote mbo, MosDetailInfo mdi, Namespace ns, String action) throws MXException, RemoteException {
		Element e = new Element(mdi.getObjectName(), ns);
		// Only the top object carries the action; child rows are written with none.
		if (action != null)
			e.setAttribute("action", action);
		for (Iterator<IfaceColumnInfo> it = mdi.getColumns().values().iterator(); it.hasNext();) {
			IfaceColumnInfo col = it.next();
			Element c = new Element(col.getName(), ns);
			// A null attribute gives an empty element, which mosXmlToMbo reads back as null.
			if (!mbo.isNull(col.getName())) {
				int type = col.getMaxType();
				// Yes/no is written as 1 or 0, and doubles as Java text, as 1.0E7 for ten million;
				// mosXmlToMbo reads both back.
				if (ConversionUtil.isMaxTypeDate(type))
					c.setText(ConversionUtil.dateToString(mbo.getDate(col.getName())));
				else if (type == MaxType.YORN)
					c.setText(mbo.getBoolean(col.getName()) ? "1" : "0");
				else if (ConversionUtil.isMaxTypeLong(type))
					c.setText(String.valueOf(mbo.getLong(col.getName())));
				else if (ConversionUtil.isMaxTypeDouble(type))
					c.setText(String.valueOf(mbo.getDouble(col.getName())));
				else
					c.setText(mbo.getString(col.getName()));
			}
			e.addContent(c);
		}
		List children = mdi.getChildren();
		for (int i = 0; children != null && i < children.size(); i++) {
			MosDetailInfo child = (MosDetailInfo) children.get(i);
			MboSetRemote set = mbo.getMboSet(child.getRelation());
			MboRemote row;
			// Reads rows until getMbo gives null, leaving out rows marked for deletion.
			for (int k = 0; (row = set.getMbo(k)) != null; k++)
				if (!row.toBeDeleted())
					e.addContent(mboToXML(row, child, ns, null));
		}
		return e;
	}
}

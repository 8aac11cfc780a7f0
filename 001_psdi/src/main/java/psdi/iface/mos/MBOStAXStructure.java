package psdi.iface.mos;

import java.rmi.RemoteException;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import psdi.iface.mic.MicUtil;
import psdi.mbo.MboRemote;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * Writes the key set of the rows of a response: &lt;PERSONMboKeySet&gt; with one element per row
 * holding its key attributes and its unique id.
 */
public class MBOStAXStructure {

	/**
	 * Writes the row; state 1 (first of several) and 4 (only row) open the key set, 3 (last) and 4
	 * close it, 2 is a row in between.
	 */
	public void serializeMboAsKeySet(XMLStreamWriter writer, MboRemote mbo, int state) throws MXException, RemoteException {
		try {
			// States must come in order, 1, then any 2s, then 3, or a single 4. Otherwise the key
			// set is left open or closed twice.
			if (state == 1 || state == 4)
				writer.writeStartElement(StAXUtil.getNamespace(), mbo.getName() + "MboKeySet");
			writer.writeStartElement(StAXUtil.getNamespace(), mbo.getName());
			String[] keys = MicUtil.getKeyArray(mbo.getName());
			String uid = mbo.getThisMboSet().getMboSetInfo().getUniqueIDName();
			// Key columns are written in getKeyArray order, as their getString text.
			for (int i = 0; i < keys.length; i++)
				writeColumn(writer, keys[i], mbo.getString(keys[i]));
			// The unique id is written only when the set has one that is an attribute and set on
			// the row; it is written as a plain number.
			if (uid != null && mbo.getThisMboSet().getMboSetInfo().getMboValueInfo(uid) != null && !mbo.isNull(uid))
				writeColumn(writer, uid, String.valueOf(mbo.getLong(uid)));
			writer.writeEndElement();
			if (state == 3 || state == 4)
				writer.writeEndElement();
		} catch (XMLStreamException e) {
			throw new MXApplicationException("iface", "xmlstrm", e);
		}
	}

	private void writeColumn(XMLStreamWriter writer, String name, String value) throws XMLStreamException {
		writer.writeStartElement(StAXUtil.getNamespace(), name);
		writer.writeCharacters(value);
		writer.writeEndElement();
	}
}

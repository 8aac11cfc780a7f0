package psdi.iface.mos;

import java.io.OutputStream;
import java.util.Date;
import java.util.Locale;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import psdi.iface.mic.MicUtil;

/**
 * Writes the frame of integration messages through StAX: the root element in the integration
 * namespace (mxe.int.xmlnamespace) and its common attributes.
 */
public class StAXUtil {

	private static XMLOutputFactory factory = XMLOutputFactory.newInstance();

	public static XMLStreamWriter initalizeStAX(OutputStream out) throws XMLStreamException {
		// The same encoding is given to the writer and to the declaration below, so the bytes
		// match what the document says.
		XMLStreamWriter writer = factory.createXMLStreamWriter(out, "UTF-8");
		writer.writeStartDocument("UTF-8", "1.0");
		return writer;
	}

	public static String getNamespace() {
		try {
			// The default language code serves as the fallback when the property is unset or the
			// server cannot be reached.
			return MicUtil.getServer().getProperty("mxe.int.xmlnamespace", Locale.getDefault().getLanguage());
		} catch (java.rmi.RemoteException e) {
			return Locale.getDefault().getLanguage();
		}
	}

	public static void createHeaderElements(XMLStreamWriter writer, String root) throws XMLStreamException {
		// The default namespace is bound before the start element, so the root and its children
		// are written without a prefix.
		writer.setDefaultNamespace(getNamespace());
		writer.writeStartElement(getNamespace(), root);
		// This must come right after writeStartElement and before any child content; attributes
		// may still follow.
		writer.writeDefaultNamespace(getNamespace());
	}

	/** The creation time and the language of the texts. */
	public static void setCommonContentAttributes(XMLStreamWriter writer, String langCode) throws XMLStreamException {
		// ConversionUtil formats the time when the attribute is written, so it is the moment the
		// message frame is built.
		writer.writeAttribute("creationDateTime", ConversionUtil.dateToString(new Date()));
		writer.writeAttribute("transLanguage", langCode);
	}

	/** Closes the root element and, when asked, the document. */
	public static void createTailElements(XMLStreamWriter writer, boolean endDocument) throws XMLStreamException {
		// This closes only the innermost open element, which is the root only when every child
		// element has already been closed.
		writer.writeEndElement();
		if (endDocument)
			writer.writeEndDocument();
		// flush pushes buffered output to the stream but does not close it; the caller still owns
		// the stream.
		writer.flush();
	}
}

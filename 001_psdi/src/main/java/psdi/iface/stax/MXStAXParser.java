/*
 * Removes the comments from an XML document by streaming it through a StAX event reader and
 * writer, copying every event except comments. One shared instance holds both factories.
 */
package psdi.iface.stax;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * Event-based rewriting of XML documents.
 */
public class MXStAXParser {

	private static MXStAXParser instance = new MXStAXParser();
	private XMLInputFactory inputFactory = XMLInputFactory.newInstance();
	private XMLOutputFactory outputFactory = XMLOutputFactory.newInstance();

	/**
	 * With external entities turned off, the reader does not fetch outside resources that entity
	 * references point to while the document is copied.
	 */
	private MXStAXParser() {
		inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
	}

	public static MXStAXParser getInstance() {
		return instance;
	}

	/** The document without its comments. */
	public byte[] removeXMLComments(byte[] xml) throws MXException {
		try {
			XMLEventReader reader = inputFactory.createXMLEventReader(new ByteArrayInputStream(xml));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			XMLEventWriter writer = outputFactory.createXMLEventWriter(out, "UTF-8");
			while (reader.hasNext()) {
				XMLEvent event = reader.nextEvent();
				if (event.getEventType() != XMLEvent.COMMENT)
					writer.add(event);
			}
			// Closing the writer flushes any buffered events into the byte stream, so the array
			// must not be read before this.
			writer.close();
			return out.toByteArray();
		} catch (XMLStreamException e) {
			// Malformed input surfaces here as an iface#xmlstrm application error.
			throw new MXApplicationException("iface", "xmlstrm", e);
		}
	}
}

/*
 * Converts between JDOM documents and files or byte arrays. Parsing goes through builder, and
 * writing goes through a pretty-printing outputter.
 */
package psdi.iface.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

import org.jdom.Document;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * Reading and writing of XML documents (JDOM) as files and bytes, in UTF-8.
 */
public class XMLUtils {

	private static SAXBuilder builder() {
		SAXBuilder builder = new SAXBuilder();
		// Any input with a DOCTYPE declaration is refused, and its parse fails.
		builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return builder;
	}

	public static void writeDocumentToXMLFile(Document doc, String fileName) throws MXException {
		File file = new File(fileName);
		// Missing parent directories are created first. A bare file name has no parent and is
		// written to the working directory.
		if (file.getParentFile() != null)
			file.getParentFile().mkdirs();
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				new XMLOutputter(Format.getPrettyFormat()).output(doc, out);
			} finally {
				// Closing in finally releases the file even when writing fails. IO errors become
				// iface#ioerror system errors.
				out.close();
			}
		} catch (IOException e) {
			throw new MXSystemException("iface", "ioerror", e);
		}
	}

	public static Document readXMLFileToDocument(String fileName) throws MXException {
		try {
			return builder().build(new File(fileName));
		} catch (Exception e) {
			// Parse failures and read failures alike become iface#xmlstrm application errors.
			throw new MXApplicationException("iface", "xmlstrm", e);
		}
	}

	/** The bytes of the file, null when it cannot be read. */
	public static byte[] readXMLFileToBytes(String fileName) throws MXException {
		try {
			// The bytes are not parsed, so content that is not XML is returned as it is.
			return Files.readAllBytes(new File(fileName).toPath());
		} catch (IOException e) {
			return null;
		}
	}

	public static Document convertBytesToDocument(byte[] data) throws MXException {
		try {
			return builder().build(new ByteArrayInputStream(data));
		} catch (Exception e) {
			throw new MXApplicationException("iface", "xmlstrm", e);
		}
	}

	public static byte[] convertDocumentToBytes(Document doc) throws MXException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Pretty formatting re-indents the output, so these bytes can differ from the bytes a
			// document was parsed from.
			new XMLOutputter(Format.getPrettyFormat()).output(doc, out);
			return out.toByteArray();
		} catch (IOException e) {
			throw new MXSystemException("iface", "ioerror", e);
		}
	}
}

package psdi.iface.load;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.jdom.Comment;
import org.jdom.Document;
import org.jdom.Element;

import psdi.iface.mic.MicUtil;
import psdi.iface.util.XMLUtils;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * Writes the records of a load that failed into an error extract, in the form of the loaded file
 * so that they can be corrected and loaded again: for XML the failed objects, each after a
 * comment with its error; for flat files the header, the column line with an ERRORMESSAGE column,
 * and the failed records. The files are in &lt;global dir&gt;/errorextract/&lt;system&gt;/&lt;type&gt;files.
 */
public class ErrorExtractor {

	/**
	 * Shared by all loads and never reset, so together with the synchronized writer every part
	 * file name within a run is distinct, even for two loads of one file in the same millisecond.
	 */
	private static int part = 0;

	private static File folder(String extSys, String filetype) throws MXException {
		File dir = new File(MicUtil.getMeaGlobalDir() + File.separator + "errorextract" + File.separator + extSys + File.separator
				+ filetype + "files");
		dir.mkdirs();
		return dir;
	}

	/**
	 * For example, "in/items.csv" gives "items_" followed by the 17 digits of yyyyMMddHHmmssSSS; a
	 * name whose only dot is at the start keeps it.
	 */
	private static String base(String fileName, Date date) {
		String name = fileName == null ? "load" : new File(fileName).getName();
		int dot = name.lastIndexOf('.');
		return (dot > 0 ? name.substring(0, dot) : name) + "_" + new SimpleDateFormat("yyyyMMddHHmmssSSS").format(date);
	}

	/**
	 * Writes the failed records of the master document (see FileLoaderProcess) as a part file and
	 * gives its path.
	 */
	public static synchronized String writeExtractData(Document masterDoc, String extSys, String entService, String filetype, String fileName,
			String delim, String qualifier, String[] colHeader, Date date, boolean last) throws MXException {
		// For example items_<stamp>_part3.txt for the third part written since start.
		File file = new File(folder(extSys, filetype), base(fileName, date) + "_part" + (++part) + (filetype.equals("XML") ? ".xml" : ".txt"));
		if (filetype.equals("XML")) {
			XMLUtils.writeDocumentToXMLFile(masterDoc, file.getAbsolutePath());
			return file.getAbsolutePath();
		}
		// The delimiter defaults to a comma.
		String d = delim == null || delim.length() == 0 ? "," : delim;
		StringBuffer sb = new StringBuffer();
		// The first line is the flat file header naming the external system and the enterprise
		// service; the second line holds the column names plus ERRORMESSAGE.
		sb.append(extSys).append(d).append(entService).append('\n');
		for (int i = 0; i < colHeader.length; i++)
			sb.append(colHeader[i]).append(d);
		sb.append("ERRORMESSAGE\n");
		for (Iterator it = masterDoc.getRootElement().getChildren("DOC").iterator(); it.hasNext();) {
			Element doc = (Element) it.next();
			for (int i = 0; i < colHeader.length; i++)
				sb.append(quote(findValue(doc, colHeader[i]), d, qualifier)).append(d);
			sb.append(quote(doc.getAttributeValue("error"), d, qualifier)).append('\n');
		}
		write(file, sb.toString());
		return file.getAbsolutePath();
	}

	/**
	 * Depth first, the first leaf whose name matches the column, ignoring case; a name repeated at
	 * several levels yields the first in document order.
	 */
	private static String findValue(Element e, String column) {
		for (Iterator it = e.getChildren().iterator(); it.hasNext();) {
			Element child = (Element) it.next();
			if (child.getChildren().isEmpty()) {
				if (child.getName().equalsIgnoreCase(column))
					return child.getText();
			} else {
				String v = findValue(child, column);
				if (v != null)
					return v;
			}
		}
		return null;
	}

	private static String quote(String value, String delim, String qualifier) {
		String q = qualifier == null || qualifier.length() == 0 ? "\"" : qualifier;
		if (value == null)
			return "";
		// The qualifier defaults to a double quote. A value holding the delimiter, the qualifier
		// or a newline is enclosed and its qualifiers doubled: a,"b becomes "a,""b".
		return value.indexOf(delim) >= 0 || value.indexOf(q) >= 0 || value.indexOf('\n') >= 0 ? q + value.replace(q, q + q) + q : value;
	}

	private static void write(File file, String text) throws MXException {
		try {
			Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new MXSystemException("iface", "ioerror", e);
		}
	}

	/**
	 * Merges the part files into the extract of the load and gives its file name: for XML one
	 * &lt;OperationStructure&gt; document, for flat files the header once and all records.
	 */
	public static String mergeFiles(List<String> files, String extSys, String filetype, String fileName, Date date, String mosName, String operation)
			throws MXException {
		File merged = new File(folder(extSys, filetype), base(fileName, date) + "_error" + (filetype.equals("XML") ? ".xml" : ".txt"));
		if (filetype.equals("XML")) {
			Element root = null;
			Element set = null;
			for (String f : files) {
				for (Iterator it = XMLUtils.readXMLFileToDocument(f).getRootElement().getChildren("DOC").iterator(); it.hasNext();) {
					Element doc = (Element) it.next();
					// The first child of each DOC is the message root, and its first child is the
					// structure set; the namespace of the first message is used for the merged
					// root and set.
					Element msg = (Element) doc.getChildren().get(0);
					if (root == null) {
						root = new Element(operation + mosName, msg.getNamespace());
						set = new Element(mosName + "Set", msg.getNamespace());
						root.addContent(set);
					}
					Element msgSet = (Element) msg.getChildren().get(0);
					// Copied first because detaching changes the live child list being walked.
					List objects = new ArrayList(msgSet.getChildren());
					// Each document's objects follow a comment with its index and error, so a
					// corrector sees why the records failed.
					set.addContent(new Comment(" " + doc.getAttributeValue("index") + ": " + doc.getAttributeValue("error") + " "));
					for (Object o : objects)
						set.addContent((Element) ((Element) o).detach());
				}
			}
			// With no documents the file holds an empty root element.
			XMLUtils.writeDocumentToXMLFile(new Document(root == null ? new Element(operation + mosName) : root), merged.getAbsolutePath());
		} else {
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < files.size(); i++) {
				try {
					List<String> lines = Files.readAllLines(new File(files.get(i)).toPath(), StandardCharsets.UTF_8);
					// The first file is kept whole; from the others the two header lines that
					// every part repeats are skipped.
					for (int k = i == 0 ? 0 : 2; k < lines.size(); k++)
						sb.append(lines.get(k)).append('\n');
				} catch (IOException e) {
					throw new MXSystemException("iface", "ioerror", e);
				}
			}
			write(merged, sb.toString());
		}
		// Only the name is given, not the path.
		return merged.getName();
	}
}

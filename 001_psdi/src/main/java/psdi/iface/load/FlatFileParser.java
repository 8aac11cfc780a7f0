package psdi.iface.load;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * Reads a delimited flat file: a header line (external system, enterprise service, and
 * optionally action and language), a line of column names, then one record per line. A value
 * may be put in double quotes, inside which the delimiter is text and "" is a quote.
 */
public class FlatFileParser {

	private BufferedReader reader;
	private char delim;
	private String extSysName;
	private String iface;
	private String action;
	private String transLanguage;
	private String[] colHeader;
	private int currentLine;

	/**
	 * Reads the two header lines and skips the records up to line start (0 for none), which an
	 * earlier load already processed.
	 */
	public FlatFileParser(BufferedReader reader, String delimiter, int start) throws MXException, IOException {
		this.reader = reader;
		// An absent or empty delimiter means a comma. Of a longer delimiter only the first
		// character counts.
		this.delim = delimiter == null || delimiter.length() == 0 ? ',' : delimiter.charAt(0);
		List<String> header = readLine();
		if (header == null)
			throw new MXApplicationException("iface", "nosysteminflatfile");
		extSysName = value(header, 0);
		iface = value(header, 1);
		action = value(header, 2);
		transLanguage = value(header, 3);
		List<String> cols = readLine();
		if (cols == null)
			throw new MXApplicationException("iface", "noflatcolumns");
		colHeader = new String[cols.size()];
		// Column names are trimmed and upper-cased, so " itemnum" in the file becomes ITEMNUM.
		for (int i = 0; i < colHeader.length; i++)
			colHeader[i] = cols.get(i).trim().toUpperCase();
		while (currentLine < start && readLine() != null)
			;
	}

	private static String value(List<String> list, int i) {
		// A missing or blank field gives null. Any other field is trimmed.
		return i < list.size() && list.get(i).trim().length() > 0 ? list.get(i).trim() : null;
	}

	/**
	 * The next record as {column, value} pairs, null at the end of the file. A record with another
	 * number of values than columns fails; the current line then stays at the record before.
	 */
	public List nextRecord() throws MXException, IOException {
		int before = currentLine;
		List<String> values = readLine();
		// An empty line reads as one empty value and is skipped. A line of spaces is not skipped.
		while (values != null && values.size() == 1 && values.get(0).length() == 0)
			values = readLine();
		if (values == null)
			return null;
		if (values.size() != colHeader.length) {
			// The message names the line the bad record ended on. currentLine goes back to before
			// any blank lines skipped ahead of that record.
			int line = currentLine;
			currentLine = before;
			throw new MXApplicationException("iface", "flatcolumncount", new Object[] { String.valueOf(line), String.valueOf(values.size()),
					String.valueOf(colHeader.length) });
		}
		List<String[]> record = new ArrayList<String[]>();
		for (int i = 0; i < colHeader.length; i++)
			record.add(new String[] { colHeader[i], values.get(i) });
		return record;
	}

	/** The values of the next line; a quoted value may go on over line ends. */
	private List<String> readLine() throws IOException {
		String line = reader.readLine();
		if (line == null)
			return null;
		currentLine++;
		List<String> values = new ArrayList<String>();
		StringBuffer value = new StringBuffer();
		boolean quoted = false;
		for (int i = 0;; i++) {
			// At the end of a line outside quotes, the record ends. Inside quotes, the value goes
			// on with the next line after a '\n'. At the end of the file, an open quote just ends
			// the value.
			if (i == line.length()) {
				if (!quoted)
					break;
				String next = reader.readLine();
				if (next == null)
					break;
				currentLine++;
				value.append('\n');
				line = next;
				// -1 so that the loop's i++ starts the next line at index 0.
				i = -1;
				continue;
			}
			// Outside quotes, a quote may open anywhere in a value and is dropped, so ab"c,d"e
			// gives abc,de.
			char c = line.charAt(i);
			if (quoted) {
				// Inside quotes, "" gives one quote and a lone quote closes, so "a""b" gives a"b.
				if (c == '"' && i + 1 < line.length() && line.charAt(i + 1) == '"') {
					value.append('"');
					i++;
				} else if (c == '"')
					quoted = false;
				else
					value.append(c);
			} else if (c == '"')
				quoted = true;
			else if (c == delim) {
				values.add(value.toString());
				value.setLength(0);
			} else
				value.append(c);
		}
		// The last value is always added, even when empty, so "a,b," gives three values.
		values.add(value.toString());
		return values;
	}

	public String getExtSysName() {
		return extSysName;
	}

	public String getInterface() {
		return iface;
	}

	public String getAction() {
		return action;
	}

	public String getTransLanguage() {
		return transLanguage;
	}

	public String[] getColHeader() {
		return colHeader;
	}

	/** The line of the file that the last record ended on. */
	public int getCurrentLine() {
		return currentLine;
	}
}

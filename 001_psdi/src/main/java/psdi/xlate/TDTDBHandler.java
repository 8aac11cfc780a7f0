package psdi.xlate;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The database side of the translation import: the list of tables and columns to translate,
 * the XLIFF files, the do not translate lists, the domains and the language settings.
 *
 * An XLIFF file holds one table: the file's "original" is the table, a header property
 * "idcolumn" its key columns. Each trans-unit has the id COLUMN:RECORDID and resname COLUMN; the
 * record id joins the values of the key columns with commas. A unit may carry translate="no",
 * maxwidth and the properties version, msgid and deleted ("yes").
 */
public class TDTDBHandler {

	private Connection con;
	private String importDir;
	private PrintStream log = System.out;
	private int errorCode = 0;
	/** Table name to its columns: "COLUMN K" for key columns, "COLUMN E" for translated ones. */
	private HashMap<String, ArrayList<String>> xmlTables = new LinkedHashMap<String, ArrayList<String>>();
	/** Table name to old record id to new record id, from the upgrade file. */
	private HashMap<String, HashMap<String, String>> upgradeIDs = new HashMap<String, HashMap<String, String>>();
	/** VALUEID of each domain value to its value before the import. */
	private HashMap<String, String> bufferedDomains = new HashMap<String, String>();

	public TDTDBHandler(Connection con, String importDir) throws Exception {
		this.con = con;
		this.importDir = importDir;
		NodeList tables = parse(getClass().getResourceAsStream(TDTConstants.TABLES_RESOURCE)).getElementsByTagName("table");
		for (int i = 0; i < tables.getLength(); i++) {
			Element table = (Element) tables.item(i);
			ArrayList<String> columns = new ArrayList<String>();
			for (String key : table.getAttribute("key").split(","))
				columns.add(key + " K");
			// The two-character suffixes " K" and " E" are cut off again by columns().
			for (String column : table.getAttribute("translate").split(","))
				columns.add(column + " E");
			// The map is a LinkedHashMap, so updateSpecialLangcodeColumns visits the tables in the
			// order of TDTTables.xml. Names are kept as written there, but columns() looks them up
			// in upper case.
			xmlTables.put(table.getAttribute("name"), columns);
		}
	}

	private static Document parse(Object source) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// With external entities and external DTDs switched off, parsing a document never reads
		// other files or URLs it names.
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		// A missing resource gives a null stream, which takes the File branch below and fails
		// there.
		if (source instanceof InputStream)
			return factory.newDocumentBuilder().parse((InputStream) source);
		return factory.newDocumentBuilder().parse((File) source);
	}

	public Connection getConnection() {
		return con;
	}

	public void setLogStream(PrintStream log) {
		this.log = log;
	}

	public void writeToLog(String message) {
		log.println(message);
	}

	public void setErrorCode(int code) {
		errorCode = code;
	}

	public int getErrorCode() {
		return errorCode;
	}

	/** Doubles the quotes of a text for an SQL string literal. */
	public String SQLit(String text) {
		// Null becomes an empty literal. Only single quotes are doubled: it's becomes it''s.
		return text == null ? "" : text.replace("'", "''");
	}

	private String selectString(String sql, String param) {
		try {
			PreparedStatement ps = con.prepareStatement(sql);
			try {
				ps.setString(1, param);
				ResultSet rs = ps.executeQuery();
				// Gives the first column of the first row. Null means no row, a null value or a
				// logged SQL error, and callers cannot tell these apart.
				return rs.next() ? rs.getString(1) : null;
			} finally {
				ps.close();
			}
		} catch (SQLException e) {
			writeToLog("SQL Error " + e.getErrorCode() + ": " + e.getMessage());
			return null;
		}
	}

	public boolean isLangValid(String lang) {
		return getValidLangcode(lang) != null;
	}

	/** The language code as the LANGUAGE table writes it. */
	public String getValidLangcode(String lang) {
		// Matches without regard to case and returns the code as stored, so "de" can come back as
		// "DE".
		return selectString("select maxlangcode from language where upper(maxlangcode) = upper(?)", lang);
	}

	public String getBaseLang() {
		String lang = selectString("select varvalue from maxvars where varname = ?", "BASELANGUAGE");
		// With no BASELANGUAGE row, or on an SQL error, the base language is EN.
		return lang == null ? "EN" : lang;
	}

	/** The demo database is marked by the system variable MAXDEMO. */
	public boolean isDatabaseMaxdemo() {
		// Any MAXDEMO row with a non-null value counts, whatever that value is.
		return selectString("select varvalue from maxvars where varname = ?", "MAXDEMO") != null;
	}

	public HashMap getXMLtables() {
		return xmlTables;
	}

	public ArrayList getXMLcolumns(String table) {
		return xmlTables.get(table);
	}

	private ArrayList<String> columns(String table, String type) {
		ArrayList<String> result = new ArrayList<String>();
		// A table that is not listed gives an empty list.
		ArrayList<String> all = xmlTables.get(table.toUpperCase());
		if (all != null)
			for (String column : all)
				if (column.endsWith(" " + type))
					result.add(column.substring(0, column.length() - 2));
		return result;
	}

	/** True when the id columns of an XLIFF file are the key columns listed for the table. */
	public boolean checkKeyCols(String table, String idColumns) {
		if (idColumns == null)
			return false;
		// Spaces are removed and case is ignored, and order does not matter. The size check stops
		// "A,A,B" matching keys A,B.
		ArrayList<String> given = new ArrayList<String>(Arrays.asList(idColumns.toUpperCase().replace(" ", "").split(",")));
		ArrayList<String> keys = columns(table, "K");
		return !keys.isEmpty() && given.size() == keys.size() && given.containsAll(keys);
	}

	/** The language column of the table (LANGCODE), or null when it has none. */
	public String getLangColumnName(String table) {
		try {
			// Any metadata error is treated as if the table had no language column.
			ResultSet rs = con.getMetaData().getColumns(null, null, table.toUpperCase(), "LANGCODE");
			try {
				return rs.next() ? "LANGCODE" : null;
			} finally {
				rs.close();
			}
		} catch (SQLException e) {
			return null;
		}
	}

	/** The where clause that selects the record of the id: one condition per key column. */
	public String whereClauseFromXliff(String table, String idColumns, String id) {
		String[] cols = idColumns.replace(" ", "").split(",");
		// The limit keeps commas in the last key value: with columns A,B and id "x,y,z" the clause
		// is a = 'x' and b = 'y,z'. Missing values compare to ''.
		String[] values = id.split(TDTConstants.ID_SEPARATOR, cols.length);
		StringBuffer where = new StringBuffer("where ");
		for (int i = 0; i < cols.length; i++) {
			if (i > 0)
				where.append(" and ");
			where.append(cols[i].toLowerCase()).append(" = '").append(SQLit(i < values.length ? values[i] : "")).append("'");
		}
		return where.toString();
	}

	/**
	 * Read an XLIFF file into units keyed by their ids, plus the HEADER. With maxMessFix the
	 * doubled quotes of message texts are made single (the import doubles them again).
	 */
	public static HashMap ReadXLIFF(String fileName, boolean maxMessFix) throws SQLException {
		Document doc;
		try {
			doc = parse(new File(fileName));
		} catch (Exception e) {
			// Parse errors reach callers as an SQLException that carries only the message.
			throw new SQLException("Cannot read " + fileName + ": " + e.getMessage());
		}
		// Only the first file element is read. A document without one fails with a
		// NullPointerException, not an SQLException.
		Element file = (Element) doc.getElementsByTagName("file").item(0);
		String table = file.getAttribute("original").toUpperCase();
		// Without a header, props gets null and returns an empty map, so idColumn is null.
		HashMap header = props((Element) file.getElementsByTagName("header").item(0));
		String idColumn = (String) header.get("idcolumn");
		HashMap data = new HashMap();
		data.put("HEADER", new TDTXLIFFData(table, idColumn, null, null));
		NodeList units = file.getElementsByTagName("trans-unit");
		for (int i = 0; i < units.getLength(); i++) {
			Element unit = (Element) units.item(i);
			String id = unit.getAttribute("id");
			String column = unit.getAttribute("resname").toUpperCase();
			// The record id is the text after the first colon: "DESCRIPTION:1001,EN" gives
			// "1001,EN". An id without a colon is used whole.
			TDTXLIFFData d = new TDTXLIFFData(table, idColumn, id.substring(id.indexOf(':') + 1), column);
			d.setSourceString(text(unit, "source"));
			String target = text(unit, "target");
			// Only message texts are changed this way: it''s becomes it's.
			if (target != null && maxMessFix && table.equals("MAXMESSAGES"))
				target = target.replace("''", "'");
			d.setTargetString(target);
			// A missing translate attribute reads as "", so the unit stays translatable.
			d.setTranslatable(!unit.getAttribute("translate").equalsIgnoreCase("no"));
			// A maxwidth that is not a number throws NumberFormatException, which is not wrapped.
			if (unit.hasAttribute("maxwidth"))
				d.setMaxLen(Integer.parseInt(unit.getAttribute("maxwidth")));
			HashMap p = props(unit);
			d.setDatabaseVersion((String) p.get("version"));
			d.setDatabaseMessageID((String) p.get("msgid"));
			d.setDeleted("yes".equalsIgnoreCase((String) p.get("deleted")));
			// A repeated id, or a unit with the id HEADER, replaces the earlier entry.
			data.put(id, d);
		}
		return data;
	}

	private static String text(Element unit, String tag) {
		NodeList list = unit.getElementsByTagName(tag);
		// Takes the first matching descendant. A missing target stays null, which isTranslatable
		// treats as not to import.
		return list.getLength() == 0 ? null : list.item(0).getTextContent();
	}

	private static HashMap props(Element parent) {
		HashMap result = new HashMap();
		if (parent != null) {
			NodeList list = parent.getElementsByTagName("prop");
			// Values are trimmed, and a repeated prop-type keeps its last value.
			for (int i = 0; i < list.getLength(); i++)
				result.put(((Element) list.item(i)).getAttribute("prop-type"), list.item(i).getTextContent().trim());
		}
		return result;
	}

	/**
	 * Read the upgrade file of the import folder, which renames record ids of earlier releases:
	 * <table name=".." product=".."><record old=".." new=".."/></table>. Returns the tables it
	 * names for this product (or for every product).
	 */
	public ArrayList<String> readTDTUpgradeFile(String PMPName) {
		ArrayList<String> tables = new ArrayList<String>();
		File file = new File(importDir, TDTConstants.UPGRADE_FILE);
		if (!file.exists())
			return tables;
		try {
			NodeList list = parse(file).getElementsByTagName("table");
			for (int i = 0; i < list.getLength(); i++) {
				Element table = (Element) list.item(i);
				String product = table.getAttribute("product");
				// A table without a product applies to every product. The product name is compared
				// without regard to case.
				if (product.length() > 0 && !product.equalsIgnoreCase(PMPName))
					continue;
				String name = table.getAttribute("name").toUpperCase();
				tables.add(name);
				HashMap<String, String> ids = new HashMap<String, String>();
				NodeList records = table.getElementsByTagName("record");
				for (int j = 0; j < records.getLength(); j++)
					ids.put(((Element) records.item(j)).getAttribute("old"), ((Element) records.item(j)).getAttribute("new"));
				// A table named twice replaces its earlier renames and is listed twice.
				upgradeIDs.put(name, ids);
			}
		} catch (Exception e) {
			// Tables read before the error stay in the list and in upgradeIDs.
			writeToLog("Cannot read " + file + ": " + e.getMessage());
		}
		return tables;
	}

	/** Give the units of records renamed by the upgrade file their new record ids. */
	public HashMap fixUpgradeIDs(HashMap data, String table) {
		// The name must be in upper case, as read. With no renames for the table the data is
		// returned unchanged.
		HashMap<String, String> ids = upgradeIDs.get(table);
		Iterator it = data.values().iterator();
		while (ids != null && it.hasNext()) {
			TDTXLIFFData d = (TDTXLIFFData) it.next();
			// HEADER has no id and is skipped. Each id is renamed once; renames are not followed
			// in a chain.
			if (d.getDatabaseID() != null && ids.containsKey(d.getDatabaseID()))
				d.setDatabaseID(ids.get(d.getDatabaseID()));
		}
		return data;
	}

	/**
	 * Write the translated domain values in the case of their domain: upper case for UPPER and
	 * lower case for LOWER domains, by the rules of the locale.
	 */
	public HashMap fixDomainCase(HashMap data, String table, String localeForDomain) {
		// The language code picks the case rules. With "tr", for example, "i" becomes the dotted
		// capital İ.
		Locale locale = localeForDomain == null || localeForDomain.length() == 0 ? Locale.getDefault() : new Locale(localeForDomain);
		Iterator it = data.values().iterator();
		while (it.hasNext()) {
			TDTXLIFFData d = (TDTXLIFFData) it.next();
			if (d.getTargetString() == null || !"VALUE".equalsIgnoreCase(d.getDatabaseColumn()))
				continue;
			// The domain id is the part of the record id before the first comma. There is one
			// query per unit, and any other or missing type leaves the text as it is.
			String type = selectString("select maxtype from maxdomain where domainid = ?", d.getDatabaseID().split(TDTConstants.ID_SEPARATOR)[0]);
			if ("UPPER".equals(type))
				d.setTargetString(d.getTargetString().toUpperCase(locale));
			else if ("LOWER".equals(type))
				d.setTargetString(d.getTargetString().toLowerCase(locale));
		}
		return data;
	}

	public HashMap<String, ArrayList<String>> ReadDefaultDoNotTranslateFile() {
		return readDoNotTranslate(TDTConstants.DO_NOT_TRANSLATE_RESOURCE);
	}

	/** The demo database's list; empty for any other database. */
	public HashMap<String, ArrayList<String>> ReadMaxdemoDoNotTranslateFile() {
		// Any database without a MAXDEMO value gets an empty list.
		if (!isDatabaseMaxdemo())
			return new HashMap<String, ArrayList<String>>();
		return readDoNotTranslate(TDTConstants.DO_NOT_TRANSLATE_MAXDEMO_RESOURCE);
	}

	/**
	 * Read a do not translate list: table to record ids. A DOMAIN line stands for the current
	 * records of the domain in ALNDOMAIN and SYNONYMDOMAIN.
	 */
	private HashMap<String, ArrayList<String>> readDoNotTranslate(String resource) {
		HashMap<String, ArrayList<String>> list = new HashMap<String, ArrayList<String>>();
		InputStream in = getClass().getResourceAsStream(resource);
		// A missing resource gives an empty list and writes nothing to the log.
		if (in == null)
			return list;
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			for (String line; (line = reader.readLine()) != null;) {
				line = line.trim();
				// A line reads "TABLE id". Blank lines, # comments and lines without a space are
				// skipped.
				if (line.length() == 0 || line.startsWith("#") || line.indexOf(' ') < 0)
					continue;
				String table = line.substring(0, line.indexOf(' ')).toUpperCase();
				// The id is the rest of the line and may contain spaces.
				String id = line.substring(line.indexOf(' ') + 1).trim();
				if (!table.equals("DOMAIN")) {
					add(list, table, id);
					continue;
				}
				// A DOMAIN line for YORN with the value Y adds "YORN,Y" to both the ALNDOMAIN and
				// the SYNONYMDOMAIN list.
				for (String domainTable : new String[] {"ALNDOMAIN", "SYNONYMDOMAIN"}) {
					PreparedStatement ps = con.prepareStatement("select value from " + domainTable + " where domainid = ?");
					ps.setString(1, id);
					ResultSet rs = ps.executeQuery();
					while (rs.next())
						add(list, domainTable, id + TDTConstants.ID_SEPARATOR + rs.getString(1));
					ps.close();
				}
			}
			reader.close();
		} catch (Exception e) {
			writeToLog("Cannot read the do not translate list " + resource + ": " + e.getMessage());
		}
		return list;
	}

	private static void add(HashMap<String, ArrayList<String>> list, String table, String id) {
		if (!list.containsKey(table))
			list.put(table, new ArrayList<String>());
		list.get(table).add(id);
	}

	/**
	 * Remember the value of every domain value by its VALUEID (given to the values without one),
	 * so that updateAllDomains can find the values the import translated.
	 */
	public void bufferDomains() {
		bufferedDomains.clear();
		try {
			Statement s = con.createStatement();
			for (String table : new String[] {"ALNDOMAIN", "SYNONYMDOMAIN"}) {
				// Values without a VALUEID get domainid|value first, so every row has a key to
				// buffer under. This changes the data before any import.
				s.executeUpdate("update " + table + " set valueid = domainid || '|' || value where valueid is null");
				ResultSet rs = s.executeQuery("select valueid, value from " + table);
				// Keys are prefixed with the table, so the same VALUEID in both tables stays
				// apart.
				while (rs.next())
					bufferedDomains.put(table + ":" + rs.getString(1), rs.getString(2));
			}
			s.close();
		} catch (SQLException e) {
			writeToLog("SQL Error " + e.getErrorCode() + ": " + e.getMessage());
		}
	}

	/**
	 * Carry the translated domain values into the data: every persistent attribute bound to a
	 * domain whose value changed since bufferDomains has its old value replaced by the new one.
	 */
	public void updateAllDomains(boolean updateData, String PMPName, String language, String localeForDomain, HashMap doNotTranslate) {
		try {
			for (String table : new String[] {"ALNDOMAIN", "SYNONYMDOMAIN"}) {
				Statement s = con.createStatement();
				ResultSet rs = s.executeQuery("select domainid, valueid, value from " + table);
				while (rs.next()) {
					String old = bufferedDomains.get(table + ":" + rs.getString(2));
					// Rows added since bufferDomains and rows whose value did not change are
					// skipped. With updateData false nothing is written, but the buffer is still
					// refreshed below.
					if (old == null || old.equals(rs.getString(3)) || !updateData)
						continue;
					writeToLog("Domain " + rs.getString(1) + ": " + old + " is now " + rs.getString(3) + " (" + language + ").");
					// The entity and column names are preferred over the object and attribute
					// names when they are set.
					PreparedStatement attrs = con.prepareStatement("select coalesce(o.entityname, o.objectname), coalesce(a.columnname, a.attributename) "
							+ "from maxattribute a, maxobject o where o.objectname = a.objectname and a.domainid = ? and a.persistent = 1 and o.persistent = 1");
					attrs.setString(1, rs.getString(1));
					ResultSet ars = attrs.executeQuery();
					while (ars.next()) {
						// Every row holding the old value is changed, whatever its language or
						// site.
						PreparedStatement upd = con.prepareStatement("update " + ars.getString(1) + " set " + ars.getString(2) + " = ? where " + ars.getString(2) + " = ?");
						upd.setString(1, rs.getString(3));
						upd.setString(2, old);
						// A failed update is logged and the other attributes are still updated.
						try {
							upd.executeUpdate();
						} catch (SQLException e) {
							writeToLog("SQL Error " + e.getErrorCode() + ": " + e.getMessage());
						}
						upd.close();
					}
					attrs.close();
				}
				s.close();
			}
		} catch (SQLException e) {
			writeToLog("SQL Error " + e.getErrorCode() + ": " + e.getMessage());
			// 2 is the exit code for an import that went only partly through. A failed query ends
			// both loops.
			setErrorCode(2);
		}
		// Refreshed even after an error, so the next call compares against the current values.
		bufferDomains();
	}

	/**
	 * After a switch of the base language, the records of the translated tables that were in the
	 * old base language are in the new one.
	 */
	public void updateSpecialLangcodeColumns(String newLang, String oldLang) throws SQLException {
		for (String table : xmlTables.keySet()) {
			// Only tables with a LANGCODE column are changed. An SQL error stops the remaining
			// tables.
			String column = getLangColumnName(table);
			if (column == null)
				continue;
			PreparedStatement ps = con.prepareStatement("update " + table + " set " + column + " = ? where " + column + " = ?");
			ps.setString(1, newLang);
			ps.setString(2, oldLang);
			writeToLog(table + ": " + ps.executeUpdate() + " records now in " + newLang + ".");
			ps.close();
		}
	}

	/**
	 * Read the translated columns of a table into units keyed like those of an XLIFF file, with
	 * the text as source and target. With a language column only the records of the source
	 * language are read; withEmpty keeps columns without text; records on the do not translate
	 * list are marked so. The target language, version and unchangedOnly options belong to the
	 * export and do not change what is read.
	 */
	public HashMap XLIFFFromTable(String table, String sourceLang, String targetLang, boolean unchangedOnly, String version,
			boolean includeDeleted, boolean withEmpty, HashMap doNotTranslate) throws SQLException {
		ArrayList<String> keys = columns(table, "K");
		ArrayList<String> texts = columns(table, "E");
		// A table that is not listed gives null, not an empty map.
		if (keys.isEmpty())
			return null;
		String idColumns = String.join(",", keys);
		String langColumn = getLangColumnName(table);
		// The key columns come first and then the text columns; the indexes below rely on this
		// order.
		PreparedStatement ps = con.prepareStatement("select " + idColumns + ", " + String.join(",", texts) + " from " + table
				+ (langColumn == null ? "" : " where " + langColumn + " = ?"));
		if (langColumn != null)
			ps.setString(1, sourceLang);
		HashMap data = new HashMap();
		data.put("HEADER", new TDTXLIFFData(table, idColumns, null, null));
		ArrayList records = doNotTranslate == null ? null : (ArrayList) doNotTranslate.get(table);
		ResultSet rs = ps.executeQuery();
		while (rs.next()) {
			StringBuffer id = new StringBuffer();
			// A null key value is written as "null", so a record id reads like "1001,EN".
			for (int i = 1; i <= keys.size(); i++)
				id.append(i > 1 ? TDTConstants.ID_SEPARATOR : "").append(rs.getString(i));
			for (int i = 0; i < texts.size(); i++) {
				String text = rs.getString(keys.size() + 1 + i);
				// Null and empty texts are skipped unless withEmpty is set.
				if (!withEmpty && (text == null || text.length() == 0))
					continue;
				TDTXLIFFData d = new TDTXLIFFData(table, idColumns, id.toString(), texts.get(i));
				d.setSourceString(text);
				d.setTargetString(text);
				// The record must be listed under exactly this table name, with exactly this id.
				d.setDoNotTranslate(records != null && records.contains(id.toString()));
				// The key COLUMN:RECORDID is the same as an XLIFF unit id, so these units can be
				// matched with those of ReadXLIFF.
				data.put(texts.get(i) + ":" + id, d);
			}
		}
		ps.close();
		return data;
	}

	/**
	 * The demo database's users get their start centers anew from the translated templates: their
	 * start center layouts and configurations are removed.
	 */
	public void resetStartCenter() {
		for (String table : new String[] {"LAYOUT", "SCCONFIG"}) {
			// Each table has its own try, so an error on LAYOUT does not stop SCCONFIG. This
			// method does not check isDatabaseMaxdemo itself.
			try {
				if (tableExists(table))
					writeToLog(table + ": " + con.createStatement().executeUpdate("delete from " + table) + " records removed.");
			} catch (SQLException e) {
				writeToLog("SQL Error " + e.getErrorCode() + ": " + e.getMessage());
			}
		}
	}

	private boolean tableExists(String table) throws SQLException {
		DatabaseMetaData md = con.getMetaData();
		ResultSet rs = md.getTables(null, null, table, null);
		try {
			return rs.next();
		} finally {
			rs.close();
		}
	}

	/**
	 * Rebuild the full text index of the database after the texts changed, when it has one (H2
	 * keeps it in the schema FT).
	 */
	public void updateTextSearchIndex() {
		try {
			// Both conditions are needed: an FT schema and H2 as the product. Every other database
			// only logs that there is nothing to rebuild.
			ResultSet rs = con.getMetaData().getSchemas(null, "FT");
			boolean hasIndex = rs.next();
			rs.close();
			if (hasIndex && con.getMetaData().getDatabaseProductName().equals("H2")) {
				con.createStatement().execute("CALL FT_REINDEX()");
				writeToLog("Text search index rebuilt.");
			} else
				writeToLog("No text search index to rebuild.");
		} catch (SQLException e) {
			writeToLog("SQL Error " + e.getErrorCode() + ": " + e.getMessage());
		}
	}
}

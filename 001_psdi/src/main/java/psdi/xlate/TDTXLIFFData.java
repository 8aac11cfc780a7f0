package psdi.xlate;

/**
 * One translation unit of an XLIFF file: the database record and column it belongs to, its
 * source and target text and its flags. The unit named HEADER carries only the table and its key
 * columns.
 */
public class TDTXLIFFData {

	private String databaseTable;
	private String databaseIDColumn;
	private String databaseID;
	private String databaseColumn;
	private String databaseVersion;
	private String databaseMessageID;
	private boolean deleted = false;
	/**
	 * Set from translate="no" in the XLIFF file, apart from doNotTranslate, which comes from the
	 * do not translate lists.
	 */
	private boolean translatable = true;
	private boolean doNotTranslate = false;
	private String sourceString;
	private String targetString;
	/**
	 * Stays at MAX_VALUE, meaning no width limit, unless the unit gave a maxwidth.
	 */
	private int maxLen = Integer.MAX_VALUE;

	public TDTXLIFFData(String table, String idColumn, String id, String column) {
		databaseTable = table;
		databaseIDColumn = idColumn;
		databaseID = id;
		databaseColumn = column;
	}

	public String getDatabaseTable() { return databaseTable; }
	public String getDatabaseIDColumn() { return databaseIDColumn; }
	public String getDatabaseID() { return databaseID; }
	public void setDatabaseID(String id) { databaseID = id; }
	public String getDatabaseColumn() { return databaseColumn; }
	public String getDatabaseVersion() { return databaseVersion; }
	public void setDatabaseVersion(String version) { databaseVersion = version; }
	public String getDatabaseMessageID() { return databaseMessageID; }
	public void setDatabaseMessageID(String messageID) { databaseMessageID = messageID; }
	public boolean isDeleted() { return deleted; }
	public void setDeleted(boolean deleted) { this.deleted = deleted; }
	public void setTranslatable(boolean translatable) { this.translatable = translatable; }
	public void setDoNotTranslate(boolean doNotTranslate) { this.doNotTranslate = doNotTranslate; }
	public String getSourceString() { return sourceString; }
	public void setSourceString(String source) { sourceString = source; }
	public String getTargetString() { return targetString; }
	public void setTargetString(String target) { targetString = target; }
	public int getMaxLen() { return maxLen; }
	public void setMaxLen(int maxLen) { this.maxLen = maxLen; }

	/**
	 * A unit is imported when it is marked translatable, has a target text and is not on a do
	 * not translate list.
	 */
	public boolean isTranslatable() {
		// A null target is never imported, but an empty target is.
		return translatable && !doNotTranslate && targetString != null;
	}

	/**
	 * Escape the texts for use inside XML markup (the start center presentations).
	 */
	public void convertInternalStringToXliff() {
		// The texts of HEADER are null and stay null.
		sourceString = escape(sourceString);
		targetString = escape(targetString);
	}

	private static String escape(String s) {
		if (s == null)
			return null;
		// & goes first so the later entities are not escaped again: "<" gives "&lt;", not
		// "&amp;lt;". Calling this twice escapes twice. Apostrophes are left as they are.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}

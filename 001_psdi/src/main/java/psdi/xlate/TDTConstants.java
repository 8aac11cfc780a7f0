package psdi.xlate;

/**
 * Names and rules shared by the translation import classes.
 */
public class TDTConstants {

	/** Classpath resource listing the tables and columns to translate. */
	public static final String TABLES_RESOURCE = "/psdi/xlate/TDTTables.xml";
	/** Classpath resource of the records that are never translated. */
	public static final String DO_NOT_TRANSLATE_RESOURCE = "/psdi/xlate/DoNotTranslate.txt";
	/** Classpath resource of the records of the demo database that are never translated. */
	public static final String DO_NOT_TRANSLATE_MAXDEMO_RESOURCE = "/psdi/xlate/DoNotTranslate_Maxdemo.txt";
	/** File of the import folder that renames records of earlier releases. */
	public static final String UPGRADE_FILE = "TDTUpgrade.xml";
	/** Separator of the values of a record id made of several key columns. */
	public static final String ID_SEPARATOR = ",";

	/**
	 * True when version is the same as or later than reference, comparing the numbers of dotted
	 * versions ("7.1.1" is later than "7.1"); an empty version is earlier than any other.
	 */
	public static boolean isLater(String version, String reference) {
		String[] v = version == null ? new String[0] : version.trim().split("\\.");
		String[] r = reference == null ? new String[0] : reference.trim().split("\\.");
		for (int i = 0; i < Math.max(v.length, r.length); i++) {
			// A missing part counts as 0, so "7.1" and "7.1.0" have the same numbers.
			int a = i < v.length ? number(v[i]) : 0;
			int b = i < r.length ? number(r[i]) : 0;
			if (a != b)
				return a > b;
		}
		// Reached only when every number is equal, e.g. "7.1" against "7.1.0". It is then true
		// unless version is empty and reference is not; two empty versions count as the same.
		return version != null && version.trim().length() > 0 || reference == null || reference.trim().length() == 0;
	}

	private static int number(String part) {
		// Non-digits are dropped: "1a2" gives 12 and "beta" gives 0. More than ten digits can
		// overflow and throw NumberFormatException.
		String digits = part.replaceAll("[^0-9]", "");
		return digits.length() == 0 ? 0 : Integer.parseInt(digits);
	}
}

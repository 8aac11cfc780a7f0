package psdi.app.rcncmprule;

/**
 * Helpers of the reconciliation comparison rules.
 */
public class ComparisonRuleUtil {

	/** The values as a quoted, comma separated SQL list ('A','B'); null when there are none. */
	public static String convertArrayToSQLString(String[] values) {
		if (values == null || values.length == 0)
			return null;
		StringBuffer list = new StringBuffer();
		for (int i = 0; i < values.length; i++)
			list.append(i == 0 ? "'" : ",'").append(values[i].replace("'", "''")).append('\'');
		return list.toString();
	}
}

package psdi.app.report;

import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import psdi.mbo.MboSetInfo;
import psdi.server.MXServer;

/**
 * Helpers of the report runs.
 */
public class ReportUtil {

	/** A quoted literal, or a name that no dot or quote comes before. */
	private static final Pattern TOKEN = Pattern.compile("'(?:[^']|'')*'|(?<![.\\w\"])([A-Za-z_]\\w*)(?![\\w.(])");

	/**
	 * Qualifies each name in the where clause that is an attribute of the object with the object's
	 * table ("status = 'X'" on WORKORDER gives "WORKORDER.status = 'X'"), so that the clause holds
	 * in a query that joins other tables.
	 */
	public static String qualifyWhere(String where, String objectName) throws SQLException {
		MboSetInfo info;
		try {
			info = MXServer.getMXServer().getMaximoDD().getMboSetInfo(objectName);
		} catch (RemoteException e) {
			throw new SQLException(e.getMessage());
		}
		if (info == null)
			throw new SQLException("No object " + objectName);
		StringBuffer sb = new StringBuffer();
		// Quoted literals match the first branch and are copied unchanged, so names inside them
		// are never qualified.
		Matcher m = TOKEN.matcher(where);
		while (m.find()) {
			String name = m.group(1);
			// Only attributes of the object are qualified, so keywords and other names stay as
			// written. A name followed by "(" or preceded by a dot is not matched at all.
			String repl = name != null && info.getMboValueInfo(name.toUpperCase()) != null ? objectName + "." + name : m.group();
			// quoteReplacement keeps any $ or backslash in the text literal.
			m.appendReplacement(sb, Matcher.quoteReplacement(repl));
		}
		m.appendTail(sb);
		return sb.toString();
	}
}

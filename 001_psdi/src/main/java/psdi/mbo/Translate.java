package psdi.mbo;

import java.rmi.RemoteException;
import java.util.Hashtable;
import java.util.Vector;

import psdi.util.MXException;

/**
 * Translates between the internal values (SYNONYMDOMAIN.MAXVALUE) of a synonym domain and the
 * external values that are stored and shown. A row may be limited to an organization or site;
 * with an Mbo the rows of its ORGID/SITEID apply, the most specific one first.
 */
public class Translate {

	/**
	 * Domain id to its rows {maxvalue, value, defaults "1"/"0", orgid, siteid}.
	 */
	private Hashtable<String, Vector<String[]>> synonyms = new Hashtable<String, Vector<String[]>>();

	void add(String domainId, String maxValue, String value, boolean defaults, String orgId, String siteId) {
		// Ids are stored as given, but rows() upper-cases the id it looks up, so ids must be added
		// in upper case to be found.
		Vector<String[]> rows = synonyms.get(domainId);
		if (rows == null)
			synonyms.put(domainId, rows = new Vector<String[]>());
		rows.add(new String[] { maxValue, value, defaults ? "1" : "0", orgId, siteId });
	}

	private Vector<String[]> rows(String domainId) {
		Vector<String[]> rows = synonyms.get(domainId.toUpperCase());
		// An unknown domain gives an empty list, so find returns null and the external list gives
		// ''.
		return rows == null ? new Vector<String[]>() : rows;
	}

	/**
	 * How well a row fits the organization and site: -1 not at all, 0 for all, 1 the organization,
	 * 2 the site.
	 */
	private static int fit(String[] row, String orgId, String siteId) {
		// A site-limited row is judged by its site only, even when it also names an organization.
		if (row[4] != null)
			return row[4].equals(siteId) ? 2 : -1;
		if (row[3] != null)
			return row[3].equals(orgId) ? 1 : -1;
		return 0;
	}

	private static String attribute(MboRemote mbo, String name) throws MXException, RemoteException {
		// A missing attribute, a null Mbo or any other MboRemote gives null, which only rows for
		// all fit.
		if (mbo instanceof Mbo && ((Mbo) mbo).getMboSetInfo().getMboValueInfo(name) != null)
			return mbo.getString(name);
		return null;
	}

	/**
	 * Returns column {@code col} of the best fitting row whose column {@code match} equals
	 * {@code value} (and that is a default when {@code defaultsOnly}).
	 */
	private String find(String domainId, int match, String value, boolean defaultsOnly, int col, String orgId, String siteId) {
		String[] best = null;
		int bestFit = -1;
		for (String[] row : rows(domainId)) {
			// Values are compared without case; when defaultsOnly is set, rows not marked as
			// defaults are skipped.
			if (!row[match].equalsIgnoreCase(value) || (defaultsOnly && !row[2].equals("1")))
				continue;
			int f = fit(row, orgId, siteId);
			// Strictly greater, so among rows of equal fit the first one added wins; a site row
			// (2) beats an organization row (1), which beats a row for all (0).
			if (f > bestFit) {
				best = row;
				bestFit = f;
			}
		}
		return best == null ? null : best[col];
	}

	/**
	 * The default external value of an internal value for the Mbo's organization and site; null
	 * when there is none.
	 */
	public String toExternalDefaultValue(String domainId, String maxValue, MboRemote mbo) throws MXException, RemoteException {
		return find(domainId, 0, maxValue, true, 1, attribute(mbo, "ORGID"), attribute(mbo, "SITEID"));
	}

	public String toExternalDefaultValue(String domainId, String maxValue, String siteId, String orgId) throws MXException, RemoteException {
		return find(domainId, 0, maxValue, true, 1, orgId, siteId);
	}

	/**
	 * All external values of an internal value as a quoted list for an "in (...)" clause, for
	 * example 'APPR','APPROVED'.
	 */
	public String toExternalList(String domainId, String maxValue) throws MXException, RemoteException {
		return toExternalList(domainId, new String[] { maxValue }, null, false);
	}

	public String toExternalList(String domainId, String maxValue, MboRemote mbo) throws MXException, RemoteException {
		return toExternalList(domainId, new String[] { maxValue }, mbo, true);
	}

	public String toExternalList(String domainId, String[] maxValues, MboRemote mbo) throws MXException, RemoteException {
		return toExternalList(domainId, maxValues, mbo, true);
	}

	private String toExternalList(String domainId, String[] maxValues, MboRemote mbo, boolean scoped) throws MXException, RemoteException {
		String orgId = attribute(mbo, "ORGID");
		String siteId = attribute(mbo, "SITEID");
		StringBuffer list = new StringBuffer();
		for (String[] row : rows(domainId)) {
			for (int i = 0; i < maxValues.length; i++) {
				// Rows come out in the order they were added, each at most once because of the
				// break. The unscoped form takes rows of every organization and site.
				if (row[0].equalsIgnoreCase(maxValues[i]) && (!scoped || fit(row, orgId, siteId) >= 0)) {
					if (list.length() > 0)
						list.append(",");
					list.append("'").append(SqlFormat.getSQLString(row[1])).append("'");
					break;
				}
			}
		}
		// An empty list still gives valid SQL that matches nothing.
		return list.length() == 0 ? "''" : list.toString();
	}

	/**
	 * The internal value of an external value; null when the domain does not hold it.
	 */
	public String toInternalString(String domainId, String value) throws MXException, RemoteException {
		// With no organization or site, only rows for all can match.
		return find(domainId, 1, value, false, 0, null, null);
	}

	public String toInternalString(String domainId, String value, MboRemote mbo) throws MXException, RemoteException {
		return find(domainId, 1, value, false, 0, attribute(mbo, "ORGID"), attribute(mbo, "SITEID"));
	}
}

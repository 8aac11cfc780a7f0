package psdi.mbo;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import psdi.security.ConnectionKey;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * A general ledger account in the layout of its organization. GLCONFIGURE gives, per segment in
 * GLORDER, its length and the delimiter written after it. A segment not known yet is held as ""
 * and shown with place holder characters.
 */
public class GLFormat {

	private static final String PLACEHOLDER = "?";

	private int[] lengths;
	private String[] delimiters;
	private String[] segments;

	public GLFormat(String account, String orgId) throws MXException {
		this(account, false, orgId);
	}

	/**
	 * @param strict when true an account that does not fit the layout (a segment too long, text
	 * left over) is refused; otherwise it is cut to the layout.
	 */
	public GLFormat(String account, boolean strict, String orgId) throws MXException {
		readLayout(orgId);
		segments = split(account, strict);
	}

	private void readLayout(String orgId) throws MXException {
		Vector<String[]> rows = new Vector<String[]>();
		DBManager dbm = null;
		ConnectionKey key = null;
		try {
			dbm = MXServer.getMXServer().getDBManager();
			key = dbm.getSystemConnectionKey();
			Connection con = dbm.getConnection(key);
			PreparedStatement ps = con.prepareStatement("select glcomplength, delimiter from glconfigure where orgid = ? order by glorder");
			ps.setString(1, orgId);
			ResultSet rs = ps.executeQuery();
			while (rs.next())
				rows.add(new String[] { rs.getString(1), rs.getString(2) == null ? "" : rs.getString(2) });
			ps.close();
		} catch (SQLException e) {
			throw new MXSystemException("system", "sql", new Object[] { String.valueOf(e.getErrorCode()) }, e);
		} catch (RemoteException e) {
			throw new MXSystemException("system", "remoteexception", e);
		} finally {
			try {
				if (key != null)
					dbm.freeConnection(key);
			} catch (RemoteException e) {
			}
		}
		lengths = new int[rows.size()];
		delimiters = new String[rows.size()];
		for (int i = 0; i < lengths.length; i++) {
			// A length that is not a number fails here. An organization with no rows gives a
			// layout of zero segments.
			lengths[i] = Integer.parseInt(rows.get(i)[0]);
			delimiters[i] = rows.get(i)[1];
		}
	}

	private String[] split(String account, boolean strict) throws MXException {
		String[] segs = new String[lengths.length];
		int pos = 0;
		for (int i = 0; i < lengths.length; i++) {
			String seg = "";
			if (account != null && pos < account.length()) {
				// With layout lengths 4,3,3 and delimiters "-","-","", the account "6000-???-350"
				// gives "6000", then "???" (stored as ""), then "350" by length.
				int end = delimiters[i].length() == 0 ? -1 : account.indexOf(delimiters[i], pos);
				if (end < 0)
					end = delimiters[i].length() == 0 ? Math.min(pos + lengths[i], account.length()) : account.length();
				seg = account.substring(pos, end);
				// This may move past the end of the account; the remaining segments then stay "".
				pos = end + delimiters[i].length();
			}
			if (seg.length() > lengths[i]) {
				if (strict)
					throw new MXApplicationException("financial", "invalidglformat", new Object[] { account });
				seg = seg.substring(0, lengths[i]);
			}
			// a segment of place holders only is not known yet
			segs[i] = seg.replace(PLACEHOLDER, "").length() == 0 ? "" : seg;
		}
		// Text left after the last segment is refused only in strict mode; otherwise it is
		// dropped.
		if (strict && account != null && pos < account.length())
			throw new MXApplicationException("financial", "invalidglformat", new Object[] { account });
		return segs;
	}

	private String join(String fill) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < segments.length; i++) {
			String seg = segments[i];
			if (seg.length() == 0)
				for (int j = 0; j < lengths[i]; j++)
					seg += fill;
			sb.append(seg.replace(PLACEHOLDER, fill));
			// No delimiter is written after the last segment.
			if (i < segments.length - 1)
				sb.append(delimiters[i]);
		}
		return sb.toString();
	}

	public String getPlaceHolder() throws MXException, RemoteException {
		return PLACEHOLDER;
	}

	public int getSegmentCount() throws MXException, RemoteException {
		return segments.length;
	}

	/**
	 * The segment values in order, "" for a segment not known yet.
	 */
	public String[] getSegments() throws MXException, RemoteException {
		// A copy is returned, so callers cannot change the account.
		return segments.clone();
	}

	/**
	 * Fills the segments not known yet from another account of the same layout.
	 */
	public void mergeString(String account) throws MXException, RemoteException {
		String[] other = split(account, false);
		for (int i = 0; i < segments.length; i++)
			if (segments[i].length() == 0)
				segments[i] = other[i];
	}

	/**
	 * The account with its delimiters and place holders, for example 6000-???-350.
	 */
	public String toDisplayString() throws MXException, RemoteException {
		return join(PLACEHOLDER);
	}

	/**
	 * The account for a "like" query: each unknown position is "_".
	 */
	public String toQueryString() throws MXException, RemoteException {
		// "_" matches exactly one character in an SQL LIKE pattern, so 6000-???-350 becomes
		// 6000-___-350.
		return join("_");
	}
}

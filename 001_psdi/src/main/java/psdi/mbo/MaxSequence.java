package psdi.mbo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * Hands out unique ids from the database sequence that MAXSEQUENCE names for a table column.
 * Sequence values are not transactional, so an id is never given twice even when the caller
 * rolls back.
 */
public class MaxSequence {

	public static long generateKey(Connection con, String tableName, String columnName) throws MXException {
		try {
			PreparedStatement ps = con.prepareStatement("select sequencename from maxsequence where tbname = ? and name = ?");
			// MAXSEQUENCE is searched by upper-case names, so callers may pass either case.
			ps.setString(1, tableName.toUpperCase());
			ps.setString(2, columnName.toUpperCase());
			ResultSet rs = ps.executeQuery();
			String sequenceName = rs.next() ? rs.getString(1) : null;
			ps.close();
			// A table column without a MAXSEQUENCE row has no key source; the error names both.
			if (sequenceName == null)
				throw new MXSystemException("system", "nosequence", new Object[] { tableName, columnName });
			Statement s = con.createStatement();
			// A sequence name cannot be a bind parameter, so the name read from MAXSEQUENCE is put
			// into the text.
			rs = s.executeQuery("select " + sequenceName + ".nextval from dual");
			rs.next();
			long key = rs.getLong(1);
			s.close();
			return key;
		} catch (SQLException e) {
			// The message carries the vendor error code, and the SQLException stays as the cause.
			throw new MXSystemException("system", "sql", new Object[] { String.valueOf(e.getErrorCode()) }, e);
		}
	}
}

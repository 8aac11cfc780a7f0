package psdi.mbo;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MaxType;

/**
 * Turns a where clause with binds into literal SQL. The binds are
 * <li>:1 .. :n, set by the setXxx methods;
 * <li>:yes and :no, which give 1 and 0 (YORN values are stored as integers);
 * <li>:user, the user name;
 * <li>:attribute, the value of that attribute of the Mbo the format was made for.
 * Text inside quotes is copied as it is. A bind that none of these resolves is left unchanged.
 */
public class SqlFormat {

	private String sql;
	private MboRemote mbo;
	private UserInfo userInfo;
	/**
	 * Position to literal SQL text, already quoted or converted; a later set on the same position
	 * replaces it.
	 */
	private Hashtable<Integer, String> params = new Hashtable<Integer, String>();

	public SqlFormat(String sql) {
		this.sql = sql;
	}

	public SqlFormat(MboRemote mbo, String sql) {
		this.mbo = mbo;
		this.sql = sql;
	}

	public SqlFormat(UserInfo userInfo, String sql) {
		this.userInfo = userInfo;
		this.sql = sql;
	}

	public String format() throws MXException, RemoteException {
		StringBuffer out = new StringBuffer();
		int n = sql.length();
		int i = 0;
		while (i < n) {
			char c = sql.charAt(i);
			if (c == '\'') {
				// a doubled quote stays inside the literal
				int j = i + 1;
				// The scan stops at a quote that is not followed by another quote, and a doubled
				// quote is skipped as a pair; for example, 'it''s' is copied whole.
				while (j < n && !(sql.charAt(j) == '\'' && (j + 1 == n || sql.charAt(j + 1) != '\'')))
					j += sql.charAt(j) == '\'' ? 2 : 1;
				// An unclosed literal runs to the end of the text.
				j = Math.min(j + 1, n);
				out.append(sql, i, j);
				i = j;
			} else if (c == ':' && i + 1 < n && (Character.isLetterOrDigit(sql.charAt(i + 1)) || sql.charAt(i + 1) == '_')) {
				int j = i + 1;
				// Dots are allowed inside a name, so :a.b is read as one bind name.
				while (j < n && (Character.isLetterOrDigit(sql.charAt(j)) || sql.charAt(j) == '_' || sql.charAt(j) == '.'))
					j++;
				String name = sql.substring(i + 1, j);
				String value = bind(name);
				// An unresolved bind is written back with its colon.
				out.append(value == null ? ":" + name : value);
				i = j;
			} else {
				out.append(c);
				i++;
			}
		}
		return out.toString();
	}

	private String bind(String name) throws MXException, RemoteException {
		// Any name starting with a digit is positional. An unset position throws sqlformatparam,
		// and a name like 1a makes Integer.valueOf throw NumberFormatException.
		if (Character.isDigit(name.charAt(0))) {
			String value = params.get(Integer.valueOf(name));
			if (value == null)
				throw new MXApplicationException("system", "sqlformatparam", new Object[] { name, sql });
			return value;
		}
		if (name.equalsIgnoreCase("yes"))
			return "1";
		if (name.equalsIgnoreCase("no"))
			return "0";
		if (name.equalsIgnoreCase("user")) {
			// A UserInfo given to the constructor wins over the Mbo's user.
			UserInfo ui = userInfo != null ? userInfo : mbo != null ? mbo.getUserInfo() : null;
			return ui == null ? null : "'" + getSQLString(ui.getUserName()) + "'";
		}
		// Attribute binds need the Mbo implementation for its metadata; any other MboRemote leaves
		// the bind unchanged.
		if (mbo == null || !(mbo instanceof Mbo))
			return null;
		MboValueInfo mvi = ((Mbo) mbo).getMboSetInfo().getMboValueInfo(name);
		if (mvi == null)
			return null;
		// A null attribute gives the unquoted keyword null.
		if (mbo.isNull(name))
			return "null";
		switch (mvi.getTypeAsInt()) {
		case MaxType.INTEGER:
		case MaxType.SMALLINT:
			return Long.toString(mbo.getLong(name));
		case MaxType.FLOAT:
		case MaxType.DECIMAL:
		case MaxType.AMOUNT:
		case MaxType.DURATION:
			// toPlainString avoids exponent notation; for example, 1.0E-5 is written 0.000010.
			return BigDecimal.valueOf(mbo.getDouble(name)).toPlainString();
		case MaxType.YORN:
			return mbo.getBoolean(name) ? "1" : "0";
		case MaxType.DATE:
		case MaxType.DATETIME:
		case MaxType.TIME:
			return getDateFunction(mbo.getDate(name));
		default:
			return "'" + getSQLString(mbo.getString(name)) + "'";
		}
	}

	/**
	 * A timestamp literal of the date to the millisecond, for example TIMESTAMP '2008-12-11 08:42:00.250'.
	 */
	public static String getDateFunction(Date date) throws MXException, RemoteException {
		// A new SimpleDateFormat on each call, since that class is not thread-safe; it uses the
		// JVM's default time zone.
		return "TIMESTAMP '" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(date) + "'";
	}

	/**
	 * The text with each quote doubled, ready to go between quotes.
	 */
	public static String getSQLString(String text) throws MXException, RemoteException {
		// For example, O'Brien becomes O''Brien; a null text throws NullPointerException.
		return text.replace("'", "''");
	}

	public void setBoolean(int pos, boolean value) throws MXException, RemoteException {
		params.put(pos, value ? "1" : "0");
	}

	public void setDate(int pos, java.sql.Date value) throws MXException, RemoteException {
		setDate(pos, (Date) value);
	}

	public void setDate(int pos, Date value) throws MXException, RemoteException {
		// Date only: the time of day is dropped, unlike in setTimestamp.
		params.put(pos, value == null ? "null" : "DATE '" + new SimpleDateFormat("yyyy-MM-dd").format(value) + "'");
	}

	public void setDouble(int pos, double value) throws MXException, RemoteException {
		params.put(pos, BigDecimal.valueOf(value).toPlainString());
	}

	public void setInt(int pos, int value) throws MXException, RemoteException {
		params.put(pos, Integer.toString(value));
	}

	public void setLong(int pos, long value) throws MXException, RemoteException {
		params.put(pos, Long.toString(value));
	}

	/**
	 * Sets a value given as text, written as the attribute's type requires: numbers as they are
	 * (checked), YORN as 1/0, UPPER in upper case as it is stored, anything else quoted. Without
	 * the server's metadata the value is quoted.
	 */
	public void setObject(int pos, String objectName, String attributeName, String value) throws MXException, RemoteException {
		if (value == null) {
			params.put(pos, "null");
			return;
		}
		int type = MaxType.ALN;
		if (MXServer.isStarted()) {
			MboSetInfo msi = MXServer.getMXServer().getMaximoDD().getMboSetInfo(objectName);
			MboValueInfo mvi = msi == null ? null : msi.getMboValueInfo(attributeName);
			if (mvi != null)
				type = mvi.getTypeAsInt();
		}
		if (type == MaxType.YORN)
			params.put(pos, DataDictionary.yes(value) || value.equalsIgnoreCase("YES") ? "1" : "0");
		else if (type >= MaxType.INTEGER && type <= MaxType.DURATION) {
			try {
				// Trimmed and reparsed, so only a valid number reaches the SQL; for example, "
				// 12.50 " gives 12.50.
				params.put(pos, new BigDecimal(value.trim()).toPlainString());
			} catch (NumberFormatException e) {
				throw new MXApplicationException("system", "invalidtype", new Object[] { value }, e);
			}
		} else
			params.put(pos, "'" + getSQLString(type == MaxType.UPPER ? value.toUpperCase() : value) + "'");
	}

	public void setTimestamp(int pos, java.sql.Timestamp value) throws MXException, RemoteException {
		setTimestamp(pos, (Date) value);
	}

	public void setTimestamp(int pos, Date value) throws MXException, RemoteException {
		params.put(pos, value == null ? "null" : getDateFunction(value));
	}
}

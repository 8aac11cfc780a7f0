package psdi.mbo;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import psdi.security.ConnectionKey;
import psdi.security.Profile;
import psdi.security.ProfileRemote;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.server.event.EventMessage;
import psdi.txn.MXTransaction;
import psdi.txn.Transactable;
import psdi.util.MXAccessException;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXSystemException;
import psdi.util.MaxType;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;

/**
 * The rows of one object that a where clause selects. The set fetches them on first use with
 * "select * from table where ..." on the user's connection and keeps them in memory with the
 * rows added to it. A related set is restricted by its relationship, whose :attribute binds take
 * the owner's values, and belongs to the owner's transaction. Saving writes the inserts, updates
 * and deletes of every set of the transaction on one connection.
 */
public class MboSet implements MboSetRemote, MboConstants, Transactable {

	private static final MXLogger SQLLOGGER = MXLoggerFactory.getLogger("maximo.sql");

	/** Connection key for the key generators, which commit apart from the users' work. */
	private static final ConnectionKey KEYS = new ConnectionKey();

	/** "column = :attribute" terms of a relationship. */
	/** A trailing "order by" inside a parenthesized where clause. */
	private static final Pattern WHERE_ORDER = Pattern.compile("\\s+order\\s+by\\s+([\\w\\s,.]+?)\\s*(?=\\)\\s*$)", Pattern.CASE_INSENSITIVE);

	/**
	 * Matches "column = :attribute"; the lookbehind skips a qualified column such as "t.col = :x".
	 * "assetnum = :assetnum and siteid = :siteid" gives two pairs.
	 */
	private static final Pattern BIND = Pattern.compile("(?<![\\w.])(\\w+)\\s*=\\s*:(\\w+)");

	private MboServerInterface mboServer;
	private MboSetInfo mboSetInfo;
	private UserInfo userInfo;
	private String name;

	private final Vector mbos = new Vector();	// the rows in memory
	private final Vector removed = new Vector();	// deleted rows taken out of the set, still to delete
	private boolean fetched;
	/**
	 * -1 means there is no current row.
	 */
	private int currentPosition = -1;
	private Mbo zombie;

	private MboRemote owner;
	private String relationName;
	private String relationWhere;	// as given, with :attribute binds
	private String relationWhereUsed;	// as formatted for the last fetch
	private String where;
	private String appWhere;
	private String userWhere;
	private String orderBy;
	/**
	 * Keys are upper case; getQbeWhere combines the entries with and.
	 */
	private final Hashtable qbe = new Hashtable();	// attribute -> expression
	private String[] multiQbeAttributes;	// attributes searched together by one expression
	private String multiQbe;
	private boolean qbeExactMatch;
	private boolean qbeCaseSensitive;
	private boolean ignoreQbeExactMatch;
	private Integer queryTimeout;
	private boolean largeFetchLogDisabled;

	private String app;
	private long flags;	// NOADD 1, NOUPDATE 2, NODELETE 4, NOSAVE 8, DISCARDABLE 32
	private boolean autoKeyFlag = true;
	private final Hashtable defaults = new Hashtable();	// attribute -> default of new rows
	private String insertSite;
	private String insertOrg;
	private final Vector warnings = new Vector();
	private final Hashtable sharedSets = new Hashtable();
	private ProfileRemote profile;

	private MXTransaction transaction;
	private Vector savedRows;	// the rows as the running save found them
	private Hashtable saveState;	// Mbo -> its state before the save
	private Hashtable validatedRows;	// Mbo -> its event topic, validated in the running save
	private Vector hookedRows;	// rows whose save() ran in the running save

	protected MboSet() {
	}

	public MboSet(MboServerInterface ms) throws MXException, RemoteException {
		mboServer = ms;
	}

	/** Binds the set to its object and user; rows are fetched on first use. */
	public void initMboSet(MboSetInfo mboSetInfo, UserInfo userInfo) throws MXException, RemoteException {
		this.mboSetInfo = mboSetInfo;
		this.userInfo = userInfo;
		// Upper case; getName and the event topics take the name from here.
		name = mboSetInfo.getObjectName().toUpperCase();
	}

	/** Creates the object of a row; subclasses return their own Mbo class. */
	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
		return new Mbo(ms);
	}

	// ---- context

	MboSetInfo getInfo() {
		return mboSetInfo;
	}

	String getNameUpper() {
		return name;
	}

	MboRemote getOwnerMbo() {
		return owner;
	}

	UserInfo getUser() {
		return userInfo;
	}

	public MboSetInfo getMboSetInfo() throws RemoteException {
		return mboSetInfo;
	}

	public String getName() throws MXException, RemoteException {
		return name;
	}

	public MboServerInterface getMboServer() throws MXException, RemoteException {
		return mboServer;
	}

	public UserInfo getUserInfo() throws MXException, RemoteException {
		return userInfo;
	}

	public String getUserName() throws MXException, RemoteException {
		return userInfo.getUserName();
	}

	public Locale getClientLocale() throws MXException, RemoteException {
		return userInfo.getLocale();
	}

	public TimeZone getClientTimeZone() throws MXException, RemoteException {
		return userInfo.getTimeZone();
	}

	public Translate getTranslator() throws MXException, RemoteException {
		return mboServer.getMaximoDD().getTranslator();
	}

	/** The profile of the user; a related set uses its owner's. */
	public ProfileRemote getProfile() throws MXException, RemoteException {
		// Cached on first use; a set with an owner never builds a Profile of its own.
		if (profile == null)
			profile = owner != null ? owner.getThisMboSet().getProfile() : new Profile(userInfo);
		return profile;
	}

	public String getMessage(String group, String key) throws MXException, RemoteException {
		return MXServer.getMXServer().getMaxMessageCache().getTaggedMessage(group, key).getMessage();
	}

	public String getMessage(String group, String key, String[] params) throws MXException, RemoteException {
		return MXServer.getMXServer().getMaxMessageCache().getTaggedMessage(group, key).getMessage(params);
	}

	public MboRemote getOwner() throws MXException, RemoteException {
		return owner;
	}

	public void setOwner(MboRemote owner) throws MXException, RemoteException {
		this.owner = owner;
	}

	public String getRelationName() throws MXException, RemoteException {
		return relationName;
	}

	void setRelationName(String relationName) {
		this.relationName = relationName;
	}

	/** The where clause that ties the set to its owner, with :attribute binds. */
	void setRelationship(String relationWhere) {
		this.relationWhere = relationWhere;
	}

	public void setApp(String app) throws RemoteException {
		this.app = app;
	}

	public String getApp() throws MXException, RemoteException {
		return app;
	}

	/** The application of this set, else of the nearest owner's set that has one. */
	public String getParentApp() throws MXException, RemoteException {
		if (app != null || owner == null)
			return app;
		return owner.getThisMboSet().getParentApp();
	}

	public void setFlag(long flag, boolean on) throws MXException, RemoteException {
		if (on)
			flags |= flag;
		else
			flags &= ~flag;
	}

	public boolean isFlagSet(long flag) {
		// Every bit must be set: isFlagSet(READONLY) needs 1, 2 and 4 all on.
		return (flags & flag) == flag;
	}

	public void setAutoKeyFlag(boolean on) throws MXException, RemoteException {
		autoKeyFlag = on;
	}

	boolean isAutoKeyed() {
		return autoKeyFlag;
	}

	public void setInsertSite(String site) throws MXException, RemoteException {
		insertSite = site;
	}

	public void setInsertOrg(String org) throws MXException, RemoteException {
		insertOrg = org;
	}

	public void setDefaultValue(String attribute, String value) throws MXException, RemoteException {
		if (value == null)
			defaults.remove(attribute.toUpperCase());
		else
			defaults.put(attribute.toUpperCase(), value);
	}

	public void setDefaultValue(String attribute, MboRemote value) throws MXException, RemoteException {
		setDefaultValue(attribute, value.getString(attribute));
	}

	public void setDefaultValues(String[] attributes, String[] values) throws MXException, RemoteException {
		for (int i = 0; i < attributes.length; i++)
			setDefaultValue(attributes[i], values[i]);
	}

	/**
	 * The default this set gives new rows for the attribute (insert site/org, else the owner's,
	 * else the user's default site and its organization, included), or null.
	 */
	public String getDefaultValue(String attribute) throws MXException, RemoteException {
		// An explicit default wins over the insert site or organization; keys are upper case, as
		// setDefaultValue stores them.
		String value = (String) defaults.get(attribute.toUpperCase());
		if (value == null && attribute.equalsIgnoreCase("SITEID"))
			value = insertSite;
		if (value == null && attribute.equalsIgnoreCase("ORGID"))
			value = insertOrg;
		// without an insert site or organization, a row added under an owner takes the owner's
		if (value == null && owner instanceof Mbo && (attribute.equalsIgnoreCase("SITEID") || attribute.equalsIgnoreCase("ORGID"))
				&& ((Mbo) owner).getMboSetInfo().getMboValueInfo(attribute) != null)
			value = ((Mbo) owner).getString(attribute);
		// else the user's default site, and the organization of the site
		if ((value == null || value.length() == 0) && attribute.equalsIgnoreCase("SITEID"))
			value = getProfile().getDefaultSite();
		// Recurses for SITEID, so the organization follows whatever site would be given, e.g. the
		// owner's site when there is no insert site.
		if ((value == null || value.length() == 0) && attribute.equalsIgnoreCase("ORGID"))
			value = getOrgOfSite(getDefaultValue("SITEID"));
		// An empty string from any source counts as no default.
		return value == null || value.length() == 0 ? null : value;
	}

	/** The organization of the site (SITE.ORGID), or null. */
	String getOrgOfSite(String site) throws MXException, RemoteException {
		return site == null ? null : query("select orgid from site where siteid = ?", new String[] { site });
	}

	public void addWarning(MXException e) throws MXException, RemoteException {
		warnings.addElement(e);
	}

	public boolean hasWarnings() throws MXException, RemoteException {
		return !warnings.isEmpty();
	}

	/** The warnings collected since the last call. */
	public MXException[] getWarnings() throws MXException, RemoteException {
		MXException[] list = (MXException[]) warnings.toArray(new MXException[warnings.size()]);
		// Reading clears the list, so each warning is handed out only once.
		warnings.removeAllElements();
		return list;
	}

	public String[] getKeyAttributes() throws MXException, RemoteException {
		Vector keys = new Vector();
		for (Iterator it = mboSetInfo.getKeyAttributeIterator(); it.hasNext();)
			keys.addElement(((MboValueInfo) it.next()).getAttributeName());
		return (String[]) keys.toArray(new String[keys.size()]);
	}

	/** Throws when the application of the set does not grant the option of the method name. */
	public void checkMethodAccess(String methodName) throws MXException, RemoteException {
		// A set without an application is never checked.
		if (app == null)
			return;
		if (!getProfile().getAppOptions(app).contains(methodName.toUpperCase()))
			throw new MXAccessException("access", "notauthorized", new Object[] { app, methodName });
	}

	/**
	 * Whether the option needs an electronic signature: when a row has a changed field whose
	 * attribute asks for one (MAXATTRIBUTE.ESIGENABLED); options carry no setting of their own.
	 */
	public boolean isESigNeeded(String option) throws MXException, RemoteException {
		for (int i = 0; i < mbos.size(); i++)
			if (((Mbo) mbos.elementAt(i)).isESigFieldModified())
				return true;
		return false;
	}

	// ---- where clauses

	public void setWhere(String where) throws MXException, RemoteException {
		this.where = where;
	}

	public void setAppWhere(String appWhere) throws MXException, RemoteException {
		this.appWhere = appWhere;
	}

	public String getAppWhere() throws MXException, RemoteException {
		return appWhere;
	}

	public void setUserWhere(String userWhere) throws MXException, RemoteException {
		this.userWhere = userWhere;
	}

	public void setUserWhereAfterParse(String userWhere) throws MXException, RemoteException {
		setUserWhere(userWhere);
	}

	public String getUserWhere() throws MXException, RemoteException {
		return userWhere;
	}

	/** The user where clause joined with the QBE, columns prefixed with the alias when one is given. */
	public String getUserWhere(String alias) throws MXException, RemoteException {
		// Only the QBE columns take the alias; the user where clause is used as written.
		return and(new String[] { userWhere, getQbeWhere(alias) });
	}

	public String getUserAndQbeWhere() throws MXException, RemoteException {
		return getUserWhere(null);
	}

	/** Takes the where clause of the stored query (QUERY.CLAUSE) of the name as the user where. */
	public void useStoredQuery(String queryName) throws MXException, RemoteException {
		// Finds a query of the set's application and also one with no application; when several
		// match, the first row returned is used.
		String clause = query("select clause from query where clausename = ? and (app = ? or app is null)", new String[] { queryName, app });
		if (clause == null)
			throw new MXApplicationException("system", "noquery", new Object[] { queryName });
		setUserWhere(clause);
	}

	public void setOrderBy(String orderBy) throws MXException, RemoteException {
		this.orderBy = orderBy;
	}

	public String getOrderBy() throws MXException, RemoteException {
		return orderBy;
	}

	/** The relationship, where, application where, user where and QBE, joined with and. */
	public String getCompleteWhere() throws MXException, RemoteException {
		// Empty parts are dropped; the relationship comes first, then where, application where,
		// user where and QBE.
		return and(new String[] { relationshipWhere(), where, appWhere, getUserWhere(null) });
	}

	private String relationshipWhere() throws MXException, RemoteException {
		if (relationWhere == null || relationWhere.trim().length() == 0)
			return null;
		// Without an owner, the :attribute binds stay in the text unformatted.
		return owner == null ? relationWhere : new SqlFormat(owner, relationWhere).format();
	}

	private static String and(String[] parts) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < parts.length; i++) {
			if (parts[i] == null || parts[i].trim().length() == 0)
				continue;
			// Each part is wrapped in parentheses, so an or inside it stays local: {"a=1 or b=2",
			// null, "c=3"} gives "(a=1 or b=2) and (c=3)". All parts empty gives "".
			sb.append(sb.length() == 0 ? "" : " and ").append('(').append(parts[i]).append(')');
		}
		return sb.toString();
	}

	public void setQueryTimeout(Integer seconds) throws MXException, RemoteException {
		queryTimeout = seconds;
	}

	public void setLogLargFetchResultDisabled(boolean disabled) throws MXException, RemoteException {
		largeFetchLogDisabled = disabled;
	}

	// ---- QBE

	public void setQbe(String attribute, String expression) throws MXException, RemoteException {
		// An empty expression clears the QBE of the attribute.
		if (expression == null || expression.trim().length() == 0)
			qbe.remove(attribute.toUpperCase());
		else
			qbe.put(attribute.toUpperCase(), expression);
	}

	/** The QBE of the attribute is any of its values in the selected rows (all rows when none). */
	public void setQbe(String attribute, MboSetRemote values) throws MXException, RemoteException {
		Vector rows = values.getSelection();
		// With no selection every row is used; the walk stops at the first null from getMbo.
		if (rows.isEmpty())
			for (int i = 0; values.getMbo(i) != null; i++)
				rows.addElement(values.getMbo(i));
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < rows.size(); i++)
			sb.append(i == 0 ? "=" : ",=").append(((MboRemote) rows.elementAt(i)).getString(attribute));
		setQbe(attribute, sb.toString());
	}

	/** One expression searched in several attributes: a row matches when any of them matches. */
	public void setQbe(String[] attributes, String expression) throws MXException, RemoteException {
		// Only one multi-attribute QBE is kept at a time; a new one replaces the old.
		boolean empty = expression == null || expression.trim().length() == 0;
		multiQbeAttributes = empty ? null : attributes;
		multiQbe = empty ? null : expression;
	}

	public String getQbe(String attribute) throws MXException, RemoteException {
		return (String) qbe.get(attribute.toUpperCase());
	}

	public String[] getQbe(String[] attributes) throws MXException, RemoteException {
		String[] values = new String[attributes.length];
		for (int i = 0; i < attributes.length; i++)
			values[i] = getQbe(attributes[i]);
		return values;
	}

	/** The QBE as attribute/expression pairs. */
	public String[][] getQbe() throws MXException, RemoteException {
		String[][] pairs = new String[qbe.size()][];
		int i = 0;
		for (Enumeration e = qbe.keys(); e.hasMoreElements(); i++) {
			String attr = (String) e.nextElement();
			pairs[i] = new String[] { attr, (String) qbe.get(attr) };
		}
		return pairs;
	}

	public boolean hasQbe() throws MXException, RemoteException {
		return !qbe.isEmpty() || multiQbe != null;
	}

	public void resetQbe() {
		qbe.clear();
		multiQbeAttributes = null;
		multiQbe = null;
	}

	public void setQbeExactMatch(boolean exact) throws MXException, RemoteException {
		qbeExactMatch = exact;
	}

	public void setQbeCaseSensitive(boolean caseSensitive) throws MXException, RemoteException {
		qbeCaseSensitive = caseSensitive;
	}

	public void ignoreQbeExactMatchSet(boolean ignore) throws MXException, RemoteException {
		ignoreQbeExactMatch = ignore;
	}

	/** Restricts the set to the user's default site. */
	public void setQueryBySiteQbe() throws MXException, RemoteException {
		ProfileRemote profile = getProfile();
		if (mboSetInfo.getMboValueInfo("SITEID") != null && profile.getDefaultSite() != null)
			setQbe("SITEID", "=" + profile.getDefaultSite());
	}

	/**
	 * The QBE as SQL. An expression may start with =, !=, &gt;, &lt;, &gt;= or &lt;=; "=" alone or
	 * ~NULL~ means empty; a value in double quotes is matched exactly; commas separate
	 * alternatives. Text without an operator matches as a part, unless exact match is on; it
	 * ignores case unless the set is case sensitive.
	 */
	private String getQbeWhere(String alias) throws MXException, RemoteException {
		Vector parts = new Vector();
		for (Enumeration e = qbe.keys(); e.hasMoreElements();) {
			String attr = (String) e.nextElement();
			String clause = qbeClause(alias, attr, (String) qbe.get(attr));
			if (clause != null)
				parts.addElement(clause);
		}
		// The attributes of the multi QBE are joined with or, and that group is then and-ed with
		// the per-attribute clauses.
		if (multiQbe != null) {
			StringBuffer any = new StringBuffer();
			for (int i = 0; i < multiQbeAttributes.length; i++) {
				String clause = qbeClause(alias, multiQbeAttributes[i], multiQbe);
				if (clause != null)
					any.append(any.length() == 0 ? "" : " or ").append(clause);
			}
			if (any.length() > 0)
				parts.addElement(any.toString());
		}
		return and((String[]) parts.toArray(new String[parts.size()]));
	}

	private String qbeClause(String alias, String attribute, String expression) throws MXException, RemoteException {
		// A dotted attribute names a relationship and an attribute of its object, as in
		// "REL.ATTR".
		if (attribute.indexOf('.') > 0)
			return relatedQbeClause(alias, attribute.substring(0, attribute.indexOf('.')), attribute.substring(attribute.indexOf('.') + 1), expression);
		MboValueInfo mvi = mboSetInfo.getMboValueInfo(attribute);
		// An attribute with no column gives no clause, so its QBE is ignored.
		if (mvi == null || mvi.getColumnName() == null)
			return null;
		String column = (alias == null ? "" : alias + ".") + mvi.getColumnName();
		// Comma-separated alternatives are joined with or below.
		String[] alternatives = expression.split(",");
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < alternatives.length; i++) {
			String value = alternatives[i].trim();
			String op = null;
			// Two-character operators are tried before "=", ">" and "<", so ">=5" is not read as
			// ">" followed by "=5".
			String[] ops = { "!=", ">=", "<=", "=", ">", "<" };
			for (int k = 0; op == null && k < ops.length; k++)
				if (value.startsWith(ops[k])) {
					op = ops[k];
					value = value.substring(op.length()).trim();
				}
			// ~NULL~ matches an empty value; a value in double quotes matches exactly as it is
			if (value.equals("~NULL~"))
				value = "";
			else if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")) {
				// A quoted value with no operator gets "=", so it skips the like match below.
				value = value.substring(1, value.length() - 1);
				op = op == null ? "=" : op;
			}
			String clause;
			// An operator with no value gives a null test: "=" gives "is null", "!=" gives "is not
			// null", and ">" alone also gives "is null".
			if (value.length() == 0)
				clause = column + ("!=".equals(op) ? " is not null" : " is null");
			else if (op == null && isText(mvi.getTypeAsInt()) && !(qbeExactMatch && !ignoreQbeExactMatch)) {
				// A value with its own % is used as the pattern; otherwise it matches anywhere, so
				// "pump" becomes "%pump%".
				String pattern = value.indexOf('%') >= 0 ? value : "%" + value + "%";
				// UPPER columns hold upper-case text, so the pattern is upper-cased even when the
				// match is case sensitive.
				if (mvi.getTypeAsInt() == MaxType.UPPER)
					pattern = pattern.toUpperCase();
				// A case-insensitive match compares upper(column) with the upper-cased pattern.
				clause = qbeCaseSensitive ? column + " like '" + SqlFormat.getSQLString(pattern) + "'"
						: "upper(" + column + ") like '" + SqlFormat.getSQLString(pattern.toUpperCase()) + "'";
			} else {
				// Values with an operator, quoted values and non-text types are bound as :1
				// through SqlFormat with the attribute of this set.
				SqlFormat sf = new SqlFormat(userInfo, column + " " + (op == null ? "=" : op) + " :1");
				sf.setObject(1, name, attribute, value);
				clause = sf.format();
			}
			sb.append(i == 0 ? "" : " or ").append(clause);
		}
		return sb.toString();
	}

	/**
	 * The QBE of an attribute of a related object (RELATIONSHIP.ATTRIBUTE): a row matches when a
	 * related row matches, the relationship's :attribute binds standing for this row's columns.
	 */
	private String relatedQbeClause(String alias, String relationship, String attribute, String expression) throws MXException, RemoteException {
		String[] rel = mboSetInfo.getRelationship(relationship);
		if (rel == null)
			return null;
		// This set only builds the related QBE text; getQbeWhere does not fetch its rows.
		MboSet related = (MboSet) getMboServer().getMboSet(rel[0], userInfo);
		related.setQbe(attribute, expression);
		related.setQbeExactMatch(qbeExactMatch);
		related.setQbeCaseSensitive(qbeCaseSensitive);
		// No alias here, so inside the exists the related columns resolve to the related table.
		String clause = related.getQbeWhere(null);
		if (clause.length() == 0)
			return null;
		String outer = alias == null ? mboSetInfo.getEntityName() : alias;
		// The binds become columns of the outer row: ":siteid" with entity WORKORDER becomes
		// "WORKORDER.siteid", or "w.siteid" with alias w.
		String join = rel[1] == null ? "" : rel[1].replaceAll(":([A-Za-z_]\\w*)", outer + ".$1");
		// E.g. "exists (select 1 from ASSET where (ASSET.x = WORKORDER.x) and upper(DESCRIPTION)
		// like '%PUMP%')".
		return "exists (select 1 from " + related.mboSetInfo.getEntityName() + " where " + (join.trim().length() == 0 ? "" : "(" + join + ") and ")
				+ clause + ")";
	}

	private static boolean isText(int type) {
		// Exactly the types that get like matching for a value without an operator.
		return type == MaxType.ALN || type == MaxType.UPPER || type == MaxType.LOWER || type == MaxType.GL || type == MaxType.LONGALN || type == MaxType.CLOB;
	}

	// ---- fetching

	/** Whether the rows live in a table. */
	boolean isPersistentSet() throws MXException, RemoteException {
		return mboSetInfo.isPersistent();
	}

	private void fetch() throws MXException, RemoteException {
		if (fetched)
			return;
		// Marked before the query so a nested use during the fetch does not start another; set
		// back to false on an SQL error, so the next use tries again.
		fetched = true;
		// Kept even for a set without a table, so ownerChanged has something to compare.
		relationWhereUsed = relationshipWhere();
		// A set without a table has only the rows added to it.
		if (!isPersistentSet())
			return;
		String w = getCompleteWhere();
		String order = orderBy;
		// a where clause may end with its own "order by", used when the set has no order
		Matcher m = WHERE_ORDER.matcher(w);
		// Only the last part can carry an order by, since the pattern needs the final ")".
		// "(status='A' order by wonum)" becomes "(status='A')" with order "wonum". An order from
		// setOrderBy wins.
		if (m.find()) {
			if (order == null || order.trim().length() == 0)
				order = m.group(1);
			w = w.substring(0, m.start()) + w.substring(m.end(1));
		}
		String sql = "select * from " + mboSetInfo.getEntityName() + (w.length() == 0 ? "" : " where " + w)
				+ (order == null || order.trim().length() == 0 ? "" : " order by " + order);
		if (SQLLOGGER.isDebugEnabled())
			SQLLOGGER.debug(sql);
		Vector rows = new Vector();
		ConnectionKey key = userInfo.getConnectionKey();
		Connection con = mboServer.getDBConnection(key);
		Statement st = null;
		try {
			st = con.createStatement();
			if (queryTimeout != null)
				st.setQueryTimeout(queryTimeout.intValue());
			ResultSet rs = st.executeQuery(sql);
			while (rs.next())
				rows.addElement(Mbo.readRow(mboSetInfo, rs));
		} catch (SQLException e) {
			fetched = false;
			throw sqlError(e, sql);
		} finally {
			close(st);
			mboServer.freeDBConnection(key);
		}
		// Fetches of more than 5000 rows are logged unless the set turned this off.
		if (rows.size() > 5000 && !largeFetchLogDisabled && SQLLOGGER.isInfoEnabled())
			SQLLOGGER.info(rows.size() + " rows fetched: " + sql);
		// Rows added before the fetch and saved since are in memory already.
		String uid = mboSetInfo.getUniqueIDName();
		Vector held = new Vector();
		for (int i = 0; uid != null && i < mbos.size(); i++) {
			// Only rows holding a fetched unique id are held; their copies from the table are
			// skipped, so each stored row appears once.
			MaxType v = ((Mbo) mbos.elementAt(i)).getFetchedValue(uid);
			if (v != null)
				held.addElement(v);
		}
		for (int i = 0; i < rows.size(); i++) {
			Hashtable row = (Hashtable) rows.elementAt(i);
			// held is empty whenever uid is null, so uid.toUpperCase() is only reached with a
			// unique id.
			if (!held.isEmpty() && held.contains(row.get(uid.toUpperCase())))
				continue;
			// Fetched rows go after the rows already in memory, so rows added before the first
			// fetch stay on top.
			Mbo mbo = getMboInstance(this);
			mbos.addElement(mbo);
			mbo.initFetched(row);
		}
	}

	/**
	 * Called when the set is asked for again through its owner: when the owner's values now give
	 * another relationship where clause and nothing is pending, the rows are fetched anew.
	 */
	void ownerChanged() throws MXException {
		try {
			// A set with pending changes is not fetched again, since reset would drop them.
			if (fetched && owner != null && !toBeSaved()) {
				String w = relationshipWhere();
				// Null-safe comparison: a where clause that appears or disappears also counts as a
				// change.
				if (w == null ? relationWhereUsed != null : !w.equals(relationWhereUsed))
					reset();
			}
		} catch (RemoteException e) {
			throw Mbo.remote(e);
		}
	}

	static MaxType read(ResultSet rs, String column, int type) throws SQLException, MXException {
		MaxType t = new MaxType(type);
		switch (type) {
		case MaxType.DATE:
		case MaxType.DATETIME:
		case MaxType.TIME:
			Object o = rs.getObject(column);
			// Copied into a plain Date, whatever Date subtype the driver returns.
			if (o instanceof Date)
				t.setValue(new Date(((Date) o).getTime()));
			else if (o != null)
				t.setValue(new Date(rs.getTimestamp(column).getTime()));
			break;
		case MaxType.INTEGER:
		case MaxType.SMALLINT:
			// getLong gives 0 for NULL; wasNull tells NULL from a stored 0. A NULL leaves the
			// MaxType without a value.
			long l = rs.getLong(column);
			if (!rs.wasNull())
				t.setValue(l);
			break;
		case MaxType.FLOAT:
		case MaxType.DECIMAL:
		case MaxType.AMOUNT:
		case MaxType.DURATION:
			double d = rs.getDouble(column);
			if (!rs.wasNull())
				t.setValue(d);
			break;
		case MaxType.BLOB:
			byte[] b = rs.getBytes(column);
			if (b != null)
				t.setValue(b);
			break;
		default:
			String s = rs.getString(column);
			// An empty string is kept as no value, so '' and NULL read alike.
			if (s != null && s.length() > 0)
				t.setValue(s);
		}
		return t;
	}

	/**
	 * A value without content binds a NULL of the column's JDBC type; YORN binds as 1 or 0.
	 */
	static void bind(PreparedStatement ps, int index, MaxType v) throws SQLException, MXException {
		switch (v.getType()) {
		case MaxType.DATE:
		case MaxType.DATETIME:
		case MaxType.TIME:
			if (v.isNull())
				ps.setNull(index, Types.TIMESTAMP);
			else
				ps.setTimestamp(index, new Timestamp(v.asDate().getTime()));
			break;
		case MaxType.INTEGER:
		case MaxType.SMALLINT:
			if (v.isNull())
				ps.setNull(index, Types.BIGINT);
			else
				ps.setLong(index, v.asLong());
			break;
		case MaxType.FLOAT:
		case MaxType.DECIMAL:
		case MaxType.AMOUNT:
		case MaxType.DURATION:
			if (v.isNull())
				ps.setNull(index, Types.DOUBLE);
			else
				ps.setDouble(index, v.asDouble());
			break;
		case MaxType.YORN:
			if (v.isNull())
				ps.setNull(index, Types.INTEGER);
			else
				ps.setInt(index, v.asBoolean() ? 1 : 0);
			break;
		case MaxType.BLOB:
			if (v.isNull())
				ps.setNull(index, Types.BLOB);
			else
				ps.setBytes(index, v.asBytes());
			break;
		default:
			if (v.isNull())
				ps.setNull(index, Types.VARCHAR);
			else
				ps.setString(index, v.asString());
		}
	}

	private static void close(Statement st) {
		try {
			if (st != null)
				st.close();
		} catch (SQLException e) {
		}
	}

	private MXException sqlError(SQLException e, String sql) {
		if (SQLLOGGER.isErrorEnabled())
			SQLLOGGER.error(sql, e);
		// The SQL is logged here; the callers throw the exception returned.
		return new MXSystemException("system", "sql", new Object[] { e.getMessage() }, e);
	}

	/** The first column of the first row of the query on the user's connection, or null. */
	String query(String sql, String[] params) throws MXException, RemoteException {
		ConnectionKey key = userInfo.getConnectionKey();
		Connection con = mboServer.getDBConnection(key);
		PreparedStatement ps = null;
		try {
			ps = con.prepareStatement(sql);
			// Every parameter is bound as a string.
			for (int i = 0; i < params.length; i++)
				ps.setString(i + 1, params[i]);
			ResultSet rs = ps.executeQuery();
			// Only the first column of the first row is read; an empty result gives null.
			return rs.next() ? rs.getString(1) : null;
		} catch (SQLException e) {
			throw sqlError(e, sql);
		} finally {
			close(ps);
			mboServer.freeDBConnection(key);
		}
	}

	/** Whether a stored row of the object, other than those deleted in this set, meets the where clause. */
	boolean exists(String w) throws MXException, RemoteException {
		if (!isPersistentSet())
			return false;
		StringBuffer sql = new StringBuffer("select 1 from " + mboSetInfo.getEntityName() + " where (" + w + ")");
		String uid = mboSetInfo.getUniqueIDName();
		// Rows deleted here but not yet saved are still in the table, so they are excluded by
		// unique id. Two such rows give "... and ID != ? and ID != ?".
		Vector gone = new Vector(removed);
		for (int i = 0; i < mbos.size(); i++)
			if (((Mbo) mbos.elementAt(i)).toBeDeleted())
				gone.addElement(mbos.elementAt(i));
		Vector ids = new Vector();
		for (int i = 0; uid != null && i < gone.size(); i++) {
			MaxType id = ((Mbo) gone.elementAt(i)).getFetchedValue(uid);
			// A row with no fetched unique id adds no condition.
			if (id != null && !id.isNull()) {
				sql.append(" and ").append(mboSetInfo.getMboValueInfo(uid).getColumnName()).append(" != ?");
				ids.addElement(id.asString());
			}
		}
		return query(sql.toString(), (String[]) ids.toArray(new String[ids.size()])) != null;
	}

	// ---- keys

	/** The next value of the table column's MAXSEQUENCE row, committed at once. */
	long nextUniqueID(String table, String column) throws MXException, RemoteException {
		// All key generation shares one connection key, so it runs under KEYS one at a time. The
		// commit keeps a number taken even when the user's save rolls back.
		synchronized (KEYS) {
			Connection con = mboServer.getDBConnection(KEYS);
			try {
				long id = MaxSequence.generateKey(con, table, column);
				con.commit();
				return id;
			} catch (SQLException e) {
				throw sqlError(e, "maxsequence " + table + "." + column);
			} finally {
				mboServer.freeDBConnection(KEYS);
			}
		}
	}

	/**
	 * Prefix and seed of the AUTOKEY row of the name for the Mbo's site, else its organization,
	 * else the one without either; the seed is increased and committed at once.
	 */
	String nextAutoKey(String autoKeyName, Mbo mbo) throws MXException, RemoteException {
		// When the object has no site or organization, "" matches no site or organization row.
		String site = mboSetInfo.getMboValueInfo("SITEID") == null ? "" : mbo.getString("siteid");
		String org = mboSetInfo.getMboValueInfo("ORGID") == null ? "" : mbo.getString("orgid");
		synchronized (KEYS) {
			Connection con = mboServer.getDBConnection(KEYS);
			PreparedStatement ps = null;
			try {
				ps = con.prepareStatement("select seed, prefix, orgid, siteid from autokey where autokeyname = ?");
				ps.setString(1, autoKeyName.toUpperCase());
				ResultSet rs = ps.executeQuery();
				String[] best = null;
				int bestRank = 0;
				while (rs.next()) {
					String rowOrg = rs.getString(3) == null ? "" : rs.getString(3);
					String rowSite = rs.getString(4) == null ? "" : rs.getString(4);
					// A matching site ranks 3, a matching organization 2 and a row with neither 1.
					// A row for another site or organization ranks 0 and is never used.
					int rank = rowSite.length() > 0 ? (rowSite.equalsIgnoreCase(site) ? 3 : 0)
							: rowOrg.length() > 0 ? (rowOrg.equalsIgnoreCase(org) ? 2 : 0) : 1;
					// Strictly greater, so among rows of equal rank the first one read wins.
					if (rank > bestRank) {
						bestRank = rank;
						best = new String[] { rs.getString(1), rs.getString(2), rowOrg, rowSite };
					}
				}
				// The query statement is closed before ps is reused; the finally closes the update
				// statement.
				close(ps);
				if (best == null)
					throw new MXApplicationException("system", "noautokey", new Object[] { autoKeyName });
				long seed = Long.parseLong(best[0].trim());
				// coalesce to ' ' lets the empty organization or site of the chosen row, bound as
				// " ", match its NULL.
				ps = con.prepareStatement("update autokey set seed = ? where autokeyname = ? and coalesce(orgid, ' ') = ? and coalesce(siteid, ' ') = ?");
				ps.setLong(1, seed + 1);
				ps.setString(2, autoKeyName.toUpperCase());
				ps.setString(3, best[2].length() == 0 ? " " : best[2]);
				ps.setString(4, best[3].length() == 0 ? " " : best[3]);
				ps.executeUpdate();
				con.commit();
				// Prefix "A" and seed 1001 give "A1001" and store 1002; with no prefix the result
				// is "1001".
				return (best[1] == null ? "" : best[1]) + seed;
			} catch (SQLException e) {
				throw sqlError(e, "autokey " + autoKeyName);
			} finally {
				close(ps);
				mboServer.freeDBConnection(KEYS);
			}
		}
	}

	/** The "column = :attribute" pairs of the relationship; none when it has an or. */
	private Vector bindPairs() {
		Vector pairs = new Vector();
		// In a relationship with an or, no single bind must hold, so no value is copied to new
		// rows.
		if (relationWhere == null || relationWhere.toLowerCase().indexOf(" or ") >= 0)
			return pairs;
		Matcher m = BIND.matcher(relationWhere);
		while (m.find())
			pairs.addElement(new String[] { m.group(1), m.group(2) });
		return pairs;
	}

	/** Gives a new row the owner's values of the attributes its relationship binds. */
	void setRelationshipKeys(Mbo mbo) throws MXException, RemoteException {
		if (!(owner instanceof Mbo))
			return;
		Mbo o = (Mbo) owner;
		Vector pairs = bindPairs();
		for (int i = 0; i < pairs.size(); i++) {
			String[] pair = (String[]) pairs.elementAt(i);
			MaxType v = o.getMboSetInfo().getMboValueInfo(pair[1]) == null ? null : o.currentOf(pair[1]);
			// Only empty attributes are filled, so a value the row already has is kept.
			if (v != null && !v.isNull() && mboSetInfo.getMboValueInfo(pair[0]) != null && mbo.isNull(pair[0]))
				mbo.getMboValue(pair[0]).setValue(v, NOACCESSCHECK | NOVALIDATION_AND_NOACTION);
		}
	}

	/** Whether the relationship gives the rows the attribute from a value of the owner. */
	boolean bindsKey(String attribute) throws MXException, RemoteException {
		if (!(owner instanceof Mbo))
			return false;
		Vector pairs = bindPairs();
		for (int i = 0; i < pairs.size(); i++) {
			String[] pair = (String[]) pairs.elementAt(i);
			if (pair[0].equalsIgnoreCase(attribute) && !owner.isNull(pair[1]))
				return true;
		}
		return false;
	}

	/** A changed owner key reaches the loaded rows whose relationship binds it. */
	void propagateKey(String attribute, String value) throws MXException, RemoteException {
		Vector pairs = bindPairs();
		for (int i = 0; i < pairs.size(); i++) {
			String[] pair = (String[]) pairs.elementAt(i);
			// pair[1] is the owner's attribute and pair[0] this object's attribute it feeds.
			if (!pair[1].equalsIgnoreCase(attribute) || mboSetInfo.getMboValueInfo(pair[0]) == null)
				continue;
			for (int k = 0; k < mbos.size(); k++) {
				Mbo mbo = (Mbo) mbos.elementAt(k);
				// Rows marked deleted keep their old value.
				if (!mbo.toBeDeleted())
					mbo.setValue(pair[0], value, NOACCESSCHECK | NOVALIDATION_AND_NOACTION);
			}
		}
	}

	// ---- rows

	public MboRemote getMbo(int index) throws MXException, RemoteException {
		// Fetches only for an index past the rows in memory; rows added before the first fetch are
		// served without one.
		if (index >= mbos.size())
			fetch();
		// A negative index gives null.
		return index < 0 || index >= mbos.size() ? null : (MboRemote) mbos.elementAt(index);
	}

	public MboRemote getMbo() throws MXException, RemoteException {
		return currentPosition < 0 ? null : getMbo(currentPosition);
	}

	public int getCurrentPosition() throws MXException, RemoteException {
		return currentPosition;
	}

	public MboRemote moveTo(int index) throws MXException, RemoteException {
		MboRemote mbo = getMbo(index);
		if (mbo != null)
			currentPosition = index;
		return mbo;
	}

	public MboRemote moveFirst() throws MXException, RemoteException {
		return moveTo(0);
	}

	public MboRemote moveNext() throws MXException, RemoteException {
		return moveTo(currentPosition + 1);
	}

	public MboRemote movePrev() throws MXException, RemoteException {
		// With no current row, or at the first, gives null and leaves the position as it is.
		return currentPosition <= 0 ? null : moveTo(currentPosition - 1);
	}

	/** The rows held in memory, without fetching. */
	public int getSize() throws MXException, RemoteException {
		return mbos.size();
	}

	public int count() throws MXException, RemoteException {
		fetch();
		return mbos.size();
	}

	/** Counts the rows that are all of: 16 not deleted, 2 stored already, 8 to be saved. */
	public int count(int which) throws MXException, RemoteException {
		fetch();
		int n = 0;
		for (int i = 0; i < mbos.size(); i++) {
			Mbo mbo = (Mbo) mbos.elementAt(i);
			// E.g. count(18) counts the stored rows that are not deleted; count(0) counts every
			// row.
			if ((which & 16) != 0 && mbo.toBeDeleted() || (which & 2) != 0 && mbo.toBeAdded() || (which & 8) != 0 && !mbo.toBeSaved())
				continue;
			n++;
		}
		return n;
	}

	public boolean isEmpty() throws MXException, RemoteException {
		return getMbo(0) == null;
	}

	public double sum(String attribute) throws MXException, RemoteException {
		fetch();
		double sum = 0;
		for (int i = 0; i < mbos.size(); i++) {
			Mbo mbo = (Mbo) mbos.elementAt(i);
			if (!mbo.toBeDeleted())
				sum += mbo.getDouble(attribute);
		}
		return sum;
	}

	public double max(String attribute) throws MXException, RemoteException {
		fetch();
		double max = 0;
		boolean any = false;
		for (int i = 0; i < mbos.size(); i++) {
			Mbo mbo = (Mbo) mbos.elementAt(i);
			if (mbo.toBeDeleted() || mbo.isNull(attribute))
				continue;
			// The first value seeds the maximum, so all-negative values work. The result is 0 when
			// every row is null or deleted.
			max = any ? Math.max(max, mbo.getDouble(attribute)) : mbo.getDouble(attribute);
			any = true;
		}
		return max;
	}

	/**
	 * The row with the unique id, from the set's rows or else read from the table into the set;
	 * it becomes the current row.
	 */
	public MboRemote getMboForUniqueId(long id) throws MXException, RemoteException {
		String uid = mboSetInfo.getUniqueIDName();
		// Walks through getMbo, so the set is fetched first.
		for (int i = 0; getMbo(i) != null; i++) {
			Mbo mbo = (Mbo) mbos.elementAt(i);
			if (mbo.getLong(uid) == id) {
				currentPosition = i;
				return mbo;
			}
		}
		if (!isPersistentSet())
			return null;
		String sql = "select * from " + mboSetInfo.getEntityName() + " where " + mboSetInfo.getMboValueInfo(uid).getColumnName() + " = ?";
		ConnectionKey key = userInfo.getConnectionKey();
		Connection con = mboServer.getDBConnection(key);
		PreparedStatement ps = null;
		Hashtable row = null;
		try {
			ps = con.prepareStatement(sql);
			ps.setLong(1, id);
			ResultSet rs = ps.executeQuery();
			if (rs.next())
				row = Mbo.readRow(mboSetInfo, rs);
		} catch (SQLException e) {
			throw sqlError(e, sql);
		} finally {
			close(ps);
			mboServer.freeDBConnection(key);
		}
		if (row == null)
			return null;
		// A row read here is added at the end and becomes the current row.
		Mbo mbo = getMboInstance(this);
		mbos.addElement(mbo);
		mbo.initFetched(row);
		currentPosition = mbos.size() - 1;
		return mbo;
	}

	/** The row whose attributes have the values. */
	public MboRemote findByIntegrationKey(String[] attributes, String[] values) throws MXException, RemoteException {
		MboRemote mbo;
		for (int i = 0; (mbo = getMbo(i)) != null; i++) {
			boolean same = true;
			for (int k = 0; same && k < attributes.length; k++)
				same = mbo.getString(attributes[k]).equals(values[k] == null ? "" : values[k]);
			if (same)
				return mbo;
		}
		return null;
	}

	/** A row object outside the rows, for reading metadata and flags while the set is empty. */
	public MboRemote getZombie() throws MXException, RemoteException {
		if (zombie == null) {
			zombie = getMboInstance(this);
			zombie.setZombie();
		}
		return zombie;
	}

	/** Drops the rows from memory; they are fetched again on next use. */
	public void reset() throws MXException, RemoteException {
		// Pending deletes of rows taken out are dropped too, along with any unsaved changes.
		mbos.removeAllElements();
		removed.removeAllElements();
		fetched = false;
		currentPosition = -1;
	}

	public void close() throws MXException, RemoteException {
		reset();
	}

	/** Releases the rows and the related sets they opened. */
	public void cleanup() throws MXException, RemoteException {
		for (int i = 0; i < mbos.size(); i++) {
			// The related sets are cleaned before the rows holding them are dropped.
			Hashtable related = ((Mbo) mbos.elementAt(i)).getRelatedSets();
			for (Enumeration e = related.elements(); e.hasMoreElements();)
				((MboSetRemote) e.nextElement()).cleanup();
		}
		reset();
	}

	// ---- adding, removing, deleting

	public MboRemote add() throws MXException, RemoteException {
		return add(0L);
	}

	/** Adds a new row at the top of the set, without fetching. */
	public MboRemote add(long accessModifier) throws MXException, RemoteException {
		// Without a fetch, a row added first ends up above the rows fetched later.
		return addAt(0, accessModifier);
	}

	public MboRemote addAtEnd() throws MXException, RemoteException {
		// Fetched first, so the new row goes after the stored rows.
		fetch();
		return addAt(mbos.size(), 0L);
	}

	public MboRemote addAtIndex(int index) throws MXException, RemoteException {
		if (index > mbos.size())
			fetch();
		// An index past the rows fetches and then clamps: addAtIndex(100) on 10 rows adds at 10.
		return addAt(Math.min(index, mbos.size()), 0L);
	}

	/** construct, defaults and keys, init(), add(); the row is taken out again when one fails. */
	private MboRemote addAt(int index, long accessModifier) throws MXException, RemoteException {
		// An owner with NOADD blocks adding to its related sets as well.
		if ((accessModifier & NOACCESSCHECK) == 0 && (isFlagSet(NOADD) || owner != null && owner.isFlagSet(NOADD)))
			throw new MXAccessException("access", "noadd", new Object[] { name });
		Mbo mbo = getMboInstance(this);
		// The row is in the set while initNew runs; on any failure it is taken out again and the
		// current row is unchanged.
		mbos.insertElementAt(mbo, index);
		try {
			mbo.initNew();
		} catch (MXException e) {
			mbos.removeElement(mbo);
			throw e;
		} catch (RemoteException e) {
			mbos.removeElement(mbo);
			throw e;
		} catch (RuntimeException e) {
			mbos.removeElement(mbo);
			throw e;
		}
		// Looked up again rather than taken from index, in case rows were inserted while initNew
		// ran.
		currentPosition = mbos.indexOf(mbo);
		return mbo;
	}

	/** Takes the row out of the set; nothing is saved for it. */
	public void remove(int index) throws MXException, RemoteException {
		remove(getMbo(index));
	}

	/** Takes the row out; a current row taken out leaves the row before it current (the new first row at the top). */
	public void remove(MboRemote mbo) throws MXException, RemoteException {
		int index = mbos.indexOf(mbo);
		if (index < 0)
			return;
		mbos.removeElementAt(index);
		// Current 3, remove 1: becomes 2. Current 0, remove 0 with rows left: stays 0. The last
		// row removed gives -1.
		if (currentPosition >= index && (currentPosition > 0 || mbos.isEmpty()))
			currentPosition--;
	}

	/** Deletes the row and takes it out of the set; a stored row is still deleted at save. */
	public void deleteAndRemove(MboRemote mbo) throws MXException, RemoteException {
		if (mbo == null)
			return;
		// Deleted while still in the set, so its checks see the row in place.
		mbo.delete();
		remove(mbo);
		// A row that was never stored has nothing to delete at save.
		if (!mbo.toBeAdded())
			removed.addElement(mbo);
	}

	public void deleteAndRemove(int index) throws MXException, RemoteException {
		deleteAndRemove(getMbo(index));
	}

	public void deleteAll() throws MXException, RemoteException {
		deleteAll(0L);
	}

	public void deleteAll(long accessModifier) throws MXException, RemoteException {
		fetch();
		for (int i = 0; i < mbos.size(); i++) {
			((Mbo) mbos.elementAt(i)).checkDelete(accessModifier);
			((Mbo) mbos.elementAt(i)).delete(accessModifier);
		}
	}

	public void undeleteAll() throws MXException, RemoteException {
		for (int i = 0; i < mbos.size(); i++)
			((Mbo) mbos.elementAt(i)).undelete();
	}

	/** Copies every row that is not deleted into the target set. */
	public void copy(MboSetRemote target) throws MXException, RemoteException {
		fetch();
		for (int i = 0; i < mbos.size(); i++) {
			Mbo mbo = (Mbo) mbos.elementAt(i);
			if (!mbo.toBeDeleted())
				mbo.copy(target);
		}
	}

	/** Adds a row to the target for every row here, with the source attributes' values in the target attributes. */
	public void copy(MboSetRemote target, String[] sourceAttributes, String[] targetAttributes) throws MXException, RemoteException {
		fetch();
		for (int i = 0; i < mbos.size(); i++) {
			Mbo mbo = (Mbo) mbos.elementAt(i);
			if (mbo.toBeDeleted())
				continue;
			// NOACCESSCHECK lets a read-only target still take rows; the values are set with no
			// validation or action.
			MboRemote copy = target.add(NOACCESSCHECK);
			for (int k = 0; k < sourceAttributes.length; k++)
				copy.setValue(targetAttributes[k], mbo.getString(sourceAttributes[k]), NOACCESSCHECK | NOVALIDATION_AND_NOACTION);
		}
	}

	/** Sets the value on the current row. */
	public void setValue(String attribute, String value) throws MXException, RemoteException {
		setValue(attribute, value, 0L);
	}

	public void setValue(String attribute, String value, long accessModifier) throws MXException, RemoteException {
		MboRemote mbo = getMbo();
		// With no current row the set throws rather than adding one.
		if (mbo == null)
			throw new MXApplicationException("system", "nocurrentmbo", new Object[] { name });
		mbo.setValue(attribute, value, accessModifier);
	}

	public MboSetRemote getList(int row, String attribute) throws MXException, RemoteException {
		MboRemote mbo = row < 0 ? getMbo() : getMbo(row);
		return mbo == null ? getZombie().getList(attribute) : mbo.getList(attribute);
	}

	/** A set of the object restricted by the where clause, kept by this set for reuse. */
	public MboSetRemote getSharedMboSet(String objectName, String w) throws MXException, RemoteException {
		// The key is the upper-case object name plus the exact where text, e.g. "ASSET|siteid =
		// 'A'".
		String key = objectName.toUpperCase() + "|" + w;
		MboSetRemote set = (MboSetRemote) sharedSets.get(key);
		if (set == null) {
			set = mboServer.getMboSet(objectName, userInfo);
			set.setWhere(w);
			// what the rows of a shared set change is saved with this set
			set.setMXTransaction(getMXTransaction());
			sharedSets.put(key, set);
		}
		return set;
	}

	// ---- selection

	public Vector getSelection() throws MXException, RemoteException {
		Vector selection = new Vector();
		for (int i = 0; i < mbos.size(); i++)
			if (((Mbo) mbos.elementAt(i)).isSelected())
				selection.addElement(mbos.elementAt(i));
		return selection;
	}

	public void select(Vector rows) throws MXException, RemoteException {
		for (int i = 0; i < rows.size(); i++)
			((MboRemote) rows.elementAt(i)).select();
	}

	public void select(int start, int count) throws MXException, RemoteException {
		MboRemote mbo;
		for (int i = start; i < start + count && (mbo = getMbo(i)) != null; i++)
			mbo.select();
	}

	public void selectAll() throws MXException, RemoteException {
		fetch();
		for (int i = 0; i < mbos.size(); i++)
			((Mbo) mbos.elementAt(i)).select();
	}

	public void unselect(Vector rows) throws MXException, RemoteException {
		for (int i = 0; i < rows.size(); i++)
			((MboRemote) rows.elementAt(i)).unselect();
	}

	public void unselect(int start, int count) throws MXException, RemoteException {
		for (int i = start; i < start + count && i < mbos.size(); i++)
			((Mbo) mbos.elementAt(i)).unselect();
	}

	public void unselectAll() throws MXException, RemoteException {
		for (int i = 0; i < mbos.size(); i++)
			((Mbo) mbos.elementAt(i)).unselect();
	}

	/** Keeps only the selected rows. */
	public void resetWithSelection() throws MXException, RemoteException {
		Vector selection = getSelection();
		mbos.removeAllElements();
		mbos.addAll(selection);
		// Marked fetched, so the dropped rows are not fetched back on the next use.
		fetched = true;
		currentPosition = mbos.isEmpty() ? -1 : 0;
	}

	// ---- snapshots for the client

	public MboSetData getMboSetData(int start, int count, String[] attributes) throws MXException, RemoteException {
		Vector rows = new Vector();
		MboRemote mbo;
		// Stops at the first missing row, so fewer than count come back at the end of the set.
		for (int i = start; i < start + count && (mbo = getMbo(i)) != null; i++)
			rows.addElement(mbo.getMboData(attributes));
		return new MboSetData(rows);
	}

	public MboValueData[][] getMboValueData(int start, int count, String[] attributes) throws MXException, RemoteException {
		Vector rows = new Vector();
		MboRemote mbo;
		for (int i = start; i < start + count && (mbo = getMbo(i)) != null; i++)
			rows.addElement(mbo.getMboValueData(attributes));
		return (MboValueData[][]) rows.toArray(new MboValueData[rows.size()][]);
	}

	// ---- saving

	public MXTransaction getMXTransaction() throws MXException, RemoteException {
		// Created on first use, with this set as its first member.
		if (transaction == null) {
			transaction = new MXTransaction();
			transaction.add(this);
		}
		return transaction;
	}

	/**
	 * Puts the set into the transaction. A set that has a transaction of its own already brings it
	 * along as a part of the new one.
	 */
	public void setMXTransaction(MXTransaction txn) throws MXException, RemoteException {
		// A set joins directly only once. A set already in a transaction brings that whole
		// transaction into txn, and one already in txn is not added twice.
		if (transaction == null) {
			transaction = txn;
			txn.add(this);
		} else if (transaction != txn)
			txn.add(transaction);
	}

	public boolean toBeSaved() throws MXException, RemoteException {
		// NOSAVE wins over any pending change.
		if (isFlagSet(NOSAVE))
			return false;
		// Rows taken out with a pending delete still need a save.
		if (!removed.isEmpty())
			return true;
		for (int i = 0; i < mbos.size(); i++)
			if (((Mbo) mbos.elementAt(i)).toBeSaved())
				return true;
		return false;
	}

	/** Runs the save-time validation of the rows to be saved. */
	public void validate() throws MXException, RemoteException {
		for (int i = 0; i < mbos.size(); i++) {
			Mbo mbo = (Mbo) mbos.elementAt(i);
			if (mbo.toBeSaved() && !mbo.toBeDeleted())
				mbo.validate();
		}
	}

	public void save() throws MXException, RemoteException {
		save(0L);
	}

	/**
	 * Saves the transaction of the set: this set, its related sets and whatever else joined it.
	 * The flags select nothing more here.
	 */
	public void save(long flags) throws MXException, RemoteException {
		getMXTransaction().save();
	}

	/**
	 * Keeps the state of the rows to restore after a failure, and validates the rows to be saved;
	 * the listeners of "maximo.object.add|update|delete" validate each row too.
	 */
	public boolean validateTransaction(MXTransaction txn) throws MXException, RemoteException {
		if (isFlagSet(NOSAVE))
			return true;
		// The state is kept before validation runs, since validation can change values; rollback
		// returns to it.
		savedRows = (Vector) mbos.clone();
		saveState = new Hashtable();
		validatedRows = new Hashtable();
		hookedRows = new Vector();
		for (int i = 0; i < mbos.size(); i++)
			saveState.put(mbos.elementAt(i), ((Mbo) mbos.elementAt(i)).snapshot());
		// The size is read on every pass, so rows appended while validating are validated too;
		// validatedRows keeps each row to one validation.
		for (int i = 0; i < mbos.size(); i++)
			validateRow((Mbo) mbos.elementAt(i));
		return true;
	}

	private void validateRow(Mbo mbo) throws MXException, RemoteException {
		if (!mbo.toBeSaved() || validatedRows.containsKey(mbo))
			return;
		// Set WORKORDER with a new row gives "maximo.workorder.add".
		String topic = "maximo." + name.toLowerCase() + (mbo.toBeAdded() ? ".add" : mbo.toBeDeleted() ? ".delete" : ".update");
		validatedRows.put(mbo, topic);
		// Deleted rows skip validate() and appValidate() but still reach the listeners.
		if (!mbo.toBeDeleted()) {
			mbo.validate();
			mbo.appValidate();
		}
		MXServer.getEventTopicTree().eventValidate(topic, new EventMessage(topic, mbo));
	}

	/** Runs the save() hook of each row to be saved, then the site check of the rows kept. */
	public void fireEventsBeforeDB(MXTransaction txn) throws MXException, RemoteException {
		if (isFlagSet(NOSAVE))
			return;
		// the save() hooks' own statements on the user's connection belong to the transaction
		txn.getConnection(mboServer, userInfo.getConnectionKey());
		for (int i = 0; i < mbos.size(); i++)
			saveRow((Mbo) mbos.elementAt(i));
	}

	private void saveRow(Mbo mbo) throws MXException, RemoteException {
		// Validated again, so a row changed or added by another row's hook is still validated
		// before its own hook.
		validateRow(mbo);
		// hookedRows keeps each row's save() to once per save.
		if (!mbo.toBeSaved() || hookedRows.contains(mbo))
			return;
		hookedRows.addElement(mbo);
		mbo.save();
		// Runs after the hook, so the check sees what save() left.
		if (!mbo.toBeDeleted())
			mbo.checkSiteOrgAccessForSave();
	}

	/** Writes the insert, update or delete of every row to be saved. */
	public void saveTransaction(MXTransaction txn) throws MXException, RemoteException {
		if (isFlagSet(NOSAVE))
			return;
		// Called again, so rows added or changed by hooks since fireEventsBeforeDB are validated
		// and hooked too.
		for (int i = 0; i < mbos.size(); i++)
			saveRow((Mbo) mbos.elementAt(i));
		if (!isPersistentSet())
			return;
		Connection con = txn.getConnection(mboServer, userInfo.getConnectionKey());
		// Deletes of rows taken out go first.
		for (int i = 0; i < removed.size(); i++)
			write(con, (Mbo) removed.elementAt(i));
		// deletes first, so a new row may take the key of a deleted one
		for (int pass = 0; pass < 3; pass++) {
			for (int i = 0; i < mbos.size(); i++) {
				Mbo mbo = (Mbo) mbos.elementAt(i);
				// 0 delete, 1 update, 2 insert; the passes write the rows in that order.
				int kind = mbo.toBeDeleted() ? 0 : mbo.toBeAdded() ? 2 : 1;
				if (kind == pass && mbo.toBeSaved())
					write(con, mbo);
			}
		}
	}

	private void write(Connection con, Mbo mbo) throws MXException, RemoteException {
		String table = mboSetInfo.getEntityName();
		String uid = mboSetInfo.getUniqueIDName();
		Vector values = new Vector();
		StringBuffer sql = new StringBuffer();
		if (mbo.toBeAdded()) {
			// The unique id is generated only at insert and only when still empty.
			if (uid != null && mboSetInfo.getMboValueInfo(uid) != null && mbo.isNull(uid))
				mbo.getMboValue(uid).generateUniqueID();
			StringBuffer marks = new StringBuffer();
			for (Enumeration e = mboSetInfo.getMboValuesInfo(); e.hasMoreElements();) {
				MboValueInfo mvi = (MboValueInfo) e.nextElement();
				MaxType v = mbo.currentOf(mvi.getAttributeName());
				// Null values are left out, so the insert uses the columns' defaults.
				if (mvi.getColumnName() == null || v == null || v.isNull())
					continue;
				sql.append(values.isEmpty() ? "" : ", ").append(mvi.getColumnName());
				marks.append(values.isEmpty() ? "?" : ", ?");
				values.addElement(v);
			}
			// E.g. "insert into T (A, B) values (?, ?)".
			sql.insert(0, "insert into " + table + " (").append(") values (").append(marks).append(')');
		} else if (mbo.toBeDeleted()) {
			sql.append("delete from ").append(table).append(" where ").append(keyWhere(mbo, values));
		} else {
			for (Enumeration e = mbo.getValues().elements(); e.hasMoreElements();) {
				MboValue mv = (MboValue) e.nextElement();
				// Only changed columns with a column name are written.
				if (mv.mbovalueinfo.getColumnName() == null || !mv.isChangedForSave())
					continue;
				sql.append(values.isEmpty() ? "" : ", ").append(mv.mbovalueinfo.getColumnName()).append(" = ?");
				values.addElement(mv.currentValue);
			}
			// A row with no changed column gets no statement.
			if (values.isEmpty())
				return;
			// The set values come first, then keyWhere appends the key values, so the binds follow
			// the order of the ? marks.
			sql.insert(0, "update " + table + " set ").append(" where ").append(keyWhere(mbo, values));
		}
		if (SQLLOGGER.isDebugEnabled())
			SQLLOGGER.debug(sql);
		PreparedStatement ps = null;
		try {
			ps = con.prepareStatement(sql.toString());
			for (int i = 0; i < values.size(); i++)
				bind(ps, i + 1, (MaxType) values.elementAt(i));
			// An update or delete that hits no row is reported as updated by another user; an
			// insert is never checked this way.
			if (ps.executeUpdate() == 0 && !mbo.toBeAdded())
				throw new MXApplicationException("system", "updatedbyother", new Object[] { name });
		} catch (SQLException e) {
			throw sqlError(e, sql.toString());
		} finally {
			close(ps);
		}
	}

	/** The unique id of the stored row, or its key attributes, as fetched. */
	private String keyWhere(Mbo mbo, Vector values) throws MXException, RemoteException {
		Vector keys = new Vector();
		String uid = mboSetInfo.getUniqueIDName();
		// The unique id is used when it has a column, otherwise the key attributes.
		if (uid != null && mboSetInfo.getMboValueInfo(uid) != null && mboSetInfo.getMboValueInfo(uid).getColumnName() != null)
			keys.addElement(mboSetInfo.getMboValueInfo(uid));
		else
			for (Iterator it = mboSetInfo.getKeyAttributeIterator(); it.hasNext();)
				keys.addElement(it.next());
		if (keys.isEmpty())
			throw new MXSystemException("system", "nokey", new Object[] { name });
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < keys.size(); i++) {
			MboValueInfo mvi = (MboValueInfo) keys.elementAt(i);
			// The fetched value is used, so a key changed in memory still finds the stored row.
			MaxType v = mbo.getFetchedValue(mvi.getAttributeName());
			sb.append(i == 0 ? "" : " and ").append(mvi.getColumnName());
			// A null key gives "is null" with no bind: "WONUM = ? and SITEID is null".
			if (v == null || v.isNull())
				sb.append(" is null");
			else {
				sb.append(" = ?");
				values.addElement(v);
			}
		}
		return sb.toString();
	}

	/** A set has nothing to do between its writes and the commit; its rows change state after the commit. */
	public void fireEventsAfterDB(MXTransaction txn) throws MXException, RemoteException {
	}

	/** The rows are now stored: deleted rows leave the set, the others are unchanged again. */
	public void commitTransaction(MXTransaction txn) throws MXException, RemoteException {
		// A set that skipped validateTransaction (NOSAVE) has nothing to commit.
		if (saveState == null)
			return;
		// Walks backwards, so removing a row does not shift the rows still to visit.
		for (int i = mbos.size() - 1; i >= 0; i--) {
			Mbo mbo = (Mbo) mbos.elementAt(i);
			if (mbo.toBeDeleted())
				remove(mbo);
			else if (mbo.toBeSaved())
				mbo.saved();
		}
		removed.removeAllElements();
	}

	/**
	 * Runs the commit() hook and the post-commit event listeners of the saved rows; failures are
	 * only logged, the data is committed.
	 */
	public void fireEventsAfterDBCommit(MXTransaction txn) throws MXException, RemoteException {
		if (saveState == null)
			return;
		// The save state is taken and cleared before the hooks run, so a save started by a
		// commit() hook begins with fresh state.
		Vector hooked = hookedRows;
		Hashtable topics = validatedRows;
		endSave();
		for (int i = 0; i < hooked.size(); i++) {
			Mbo mbo = (Mbo) hooked.elementAt(i);
			String topic = (String) topics.get(mbo);
			try {
				mbo.commit();
				MXServer.getEventTopicTree().postCommitEventAction(topic, new EventMessage(topic, mbo));
			} catch (RuntimeException ex) {
				if (SQLLOGGER.isErrorEnabled())
					SQLLOGGER.error("commit of " + name, ex);
			} catch (MXException ex) {
				if (SQLLOGGER.isErrorEnabled())
					SQLLOGGER.error("post commit event " + topic, ex);
			}
		}
	}

	/** Puts the rows back as they were before the save. */
	public void rollbackTransaction(MXTransaction txn) throws MXException, RemoteException {
		if (saveState == null)
			return;
		// The rows are put back as they were when the save began: rows added during it leave and
		// rows removed return.
		mbos.removeAllElements();
		mbos.addAll(savedRows);
		for (int i = 0; i < mbos.size(); i++) {
			Object[] state = (Object[]) saveState.get(mbos.elementAt(i));
			if (state != null)
				((Mbo) mbos.elementAt(i)).restore(state);
		}
		endSave();
	}

	private void endSave() {
		saveState = null;
		savedRows = null;
		validatedRows = null;
		hookedRows = null;
	}

	public void undoTransaction(MXTransaction txn) throws MXException, RemoteException {
		rollbackTransaction(txn);
	}
}

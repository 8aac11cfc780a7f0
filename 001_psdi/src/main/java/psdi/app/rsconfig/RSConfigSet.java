/*
 * Keeps the per-query column configuration rows of a layout owner, and uses them to run that query
 * for display or for a chart. setDetails seeds one row per attribute listed for the query's app;
 * setLookupValue and setUpDefaults keep the owner's condition and graph attributes in step with
 * the row flags. getResultSetData runs the stored query clause against its main table, with
 * optional sort and QBE filters, and returns one page of the displayed columns plus the key
 * column. getDataForGraph counts rows per value of the graph attribute through a direct JDBC GROUP
 * BY and adds percentages. The instance fields at the bottom carry query id, app, key column,
 * record count, last complete where and error state from one call to the next on the same set.
 */
package psdi.app.rsconfig;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import psdi.app.configure.MaxTableSetRemote;
import psdi.app.kpi.KPIUtil;
import psdi.app.scconfig.PortletDisplaySetRemote;
import psdi.mbo.GLFormat;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetData;
import psdi.mbo.MboSetInfo;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValueInfo;
import psdi.mbo.SqlFormat;
import psdi.security.ConnectionKey;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.MXFormat;
import psdi.util.MXSystemException;
import psdi.util.MaxType;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;

/**
 * Several methods narrow this set itself with setWhere and reset, so the rows seen by later getMbo
 * calls depend on which method ran last.
 */
public class RSConfigSet extends MboSet implements RSConfigSetRemote {

	public RSConfigSet(MboServerInterface ms) throws MXException, RemoteException {
		super(ms);
	}

	/**
	 * Each row fetched into this set is built as an RSConfig.
	 */
	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
		return new RSConfig(ms);
	}

	/**
	 * method to get the columns that the user wants to display in the result-
	 * set.
	 */
	public Vector getColumns() throws RemoteException, MXException {
		// Each element is a two-slot array holding querycolumn then description. The set is first
		// narrowed to rows with display true, so after this call non-displayed rows are gone from
		// it until the where changes again.
		Vector<String[]> vecAttributes = new Vector<String[]>();
		String sql = "display = :1";
		SqlFormat sqf = new SqlFormat(sql);
		sqf.setBoolean(1, true);
		this.setWhere(sqf.format());
		// Rows with equal columnorder are ranked by description, so the output order stays stable.
		this.setOrderBy("columnorder asc, description asc");
		this.reset();

		int i = 0;
		while (true) {
			RSConfigRemote gen = (RSConfigRemote) this.getMbo(i);
			if (gen == null)
				break;

			String[] arrColumn = new String[2];
			arrColumn[0] = gen.getString("querycolumn");
			arrColumn[1] = gen.getString("description");
			vecAttributes.add(arrColumn);
			i++;
		}
		return vecAttributes;
	}

	/**
	 * The id of the first row is cached as a decimal string. An empty set returns "" and leaves
	 * the cache empty, so a later call tries again. Once cached, the value is returned even if the
	 * rows change, until setQueryId or setDetails replaces it.
	 */
	public String getQueryId() throws RemoteException, MXException {
		if (queryId.equals(""))
			if (getMbo(0) == null)
				return "";
			else
				queryId = Long.toString(getMbo(0).getLong("queryid"));

		return queryId;
	}

	public void setQueryId(String newQueryId) throws RemoteException, MXException {
		this.queryId = newQueryId;
	}

	public String getQueryAppName() throws RemoteException, MXException {
		return this.queryAppName;
	}
	
	public void setQueryAppName(String newAppName) throws RemoteException, MXException {
		this.queryAppName = newAppName;
	}
	
	/**
	 * Opens a new set on the given table for the given user, so the caller owns the returned set
	 * and its lifetime.
	 */
	public MboSetRemote runQuery(UserInfo ui, String sTableName, String sWhereClause) throws RemoteException, MXException {

		MboSetRemote appSet = MXServer.getMXServer().getMboSet(sTableName, ui);
		appSet.setWhere(sWhereClause);
		appSet.reset();
		return appSet;
	}

	public String[] getColumnsAsArray() throws RemoteException, MXException {
		String sql = "display = :1";
		SqlFormat sqf = new SqlFormat(sql);
		sqf.setBoolean(1, true);
		this.setWhere(sqf.format());
		this.setOrderBy("columnorder asc, description asc");
		this.reset();

		// The array length is the count after the same display filter and order as getColumns, and
		// slot i takes the querycolumn of row i.
		String[] arrColumn = new String[this.count()];
		int i = 0;
		while (true) {
			RSConfigRemote gen = (RSConfigRemote) this.getMbo(i);
			if (gen == null)
				break;

			arrColumn[i] = gen.getString("querycolumn");
			i++;
		}
		return arrColumn;
	}

	public String getKeyColumn() throws RemoteException, MXException {
		return keyColumn;
	}

	public int getNoOfRecords() throws RemoteException, MXException {
		return noOfRecords;
	}

	public void setKeyColumn(String col) throws RemoteException, MXException {
		keyColumn = col;
	}

	public void setNoOfRecords(int num) throws RemoteException, MXException {
		noOfRecords = num;
	}

	/**
	 * sortBy must not be null; "" means no caller sort. qbes may be null, meaning no user search.
	 * Returns null on an empty set, a missing query, a missing table or clause, no displayed
	 * columns, or any error. Errors also set the error flag and message.
	 */
	public MboSetData getResultSetData(int start, int rowcount, String sortBy, Hashtable qbes) throws RemoteException, MXException {

		// Reload this set with its current where, which may still be the display filter from an
		// earlier column call.
		reset();
		MXLogger rsLogger = (MXLogger) MXLoggerFactory.getLogger("maximo.application.RSCONFIG");

		if (isEmpty())
			return null;
		else {
			MboSetData data = null;
			boolean isConditionAttrSelected = false;
			Vector<String> vecColumns = new Vector<String>();
			String sWhereClause = "";
			SqlFormat sqf = null;
			String originalOrderBy = "";
			try {
				// The query, table and app are all read through relations of the first row, so
				// each row is expected to belong to the same query.
				MboRemote firstColumn = getMbo(0);
				MboSetRemote relatedQuery = firstColumn.getMboSet("RSCONFIG_QUERY");
				if (relatedQuery == null || relatedQuery.isEmpty()) {
					// Safety condition: the query associated with these
					// columns no longer exists, so the columns are cleared.
					clearData();
					// clearData has deleted and saved the rows, and this flag lets callers tell
					// that case apart through queryExists().
					queryExists = false;
					return null;
				}

				if (firstColumn.isNull("resultsetcols.maintable"))
					return null;

				String sTable = firstColumn.getString("resultsetcols.maintable");
				// Refresh the cached id and app from the data, overriding any earlier setter
				// values.
				queryId = Long.toString(firstColumn.getLong("queryid"));
				queryAppName = firstColumn.getString("rsconfig_query.app");
				sWhereClause = firstColumn.getString("rsconfig_query.clause");
				// The order-by is taken from the clause before any stripping, so it can be applied
				// again after a user search.
				originalOrderBy = extractOriginalOrderBy(sWhereClause);

				if (sTable.equals("") || sWhereClause.equals(""))
					return null;

				// getColumnsAsArray re-filters this set to displayed rows. The condition column is
				// then appended once if it is not already displayed. For example, displayed
				// [status, wonum] with condition priority gives [status, wonum, priority].
				String conditionAttr = getConditionAttribute();
				String[] sArray = getColumnsAsArray();

				if (sArray.length == 0)
					return null;

				for (int i = 0; i < sArray.length; i++) {
					if (sArray[i].equals(conditionAttr))
						isConditionAttrSelected = true;

					vecColumns.addElement(sArray[i]);
				}

				if (!conditionAttr.equals("")) {	
					if (! isConditionAttrSelected)					
						vecColumns.addElement(conditionAttr);
				}
				
						

				// Get the DB info for the table
				if (!sTable.equals("")) {
					// WORKVIEW rows are keyed by OWNERID. Other tables take the unique column name
					// from their MAXTABLE record.
					if (queryAppName.equalsIgnoreCase("WORKVIEW")){
						this.setKeyColumn("OWNERID");
					} else {
						sqf = new SqlFormat("tablename = :1");
						sqf.setObject(1, "MAXTABLE", "TABLENAME", sTable);
						MaxTableSetRemote maxtables = (MaxTableSetRemote) MXServer.getMXServer().getMboSet("MAXTABLE", getUserInfo());
						maxtables.setWhere(sqf.format());
						this.reset();
						// If no MAXTABLE record matches, keyColumn keeps whatever value an earlier
						// call or setter left.
						if (!maxtables.isEmpty())
							setKeyColumn(maxtables.getMbo(0).getString("uniquecolumnname"));
					}
				}

				// if sortBy is non-null or a new order by for user search is
				// present
				// this condition to remove the original query order by because
				// the MboSet will apped all orderby's
				if ((!sortBy.equals("")) || (!originalOrderBy.equals("") && qbes != null))
					sWhereClause = removeOriginalOrderBy(sWhereClause);

				// The stored clause becomes the user where of a fresh set on the main table, tied
				// to the query's app.
				MboSetRemote dataSet = MXServer.getMXServer().getMboSet(sTable, getUserInfo());
				dataSet.setUserWhereAfterParse(sWhereClause);
				dataSet.setApp(queryAppName);
				dataSet.reset();

				if (qbes != null) {
					// Each key of qbes is an attribute name and its value's string is the QBE
					// pattern. Matching is partial and ignores case, and a second reset applies
					// the filters.
					Enumeration attributes = qbes.keys();
					while (attributes.hasMoreElements()) {
						String attribName = attributes.nextElement().toString();
						dataSet.setQbe(attribName, qbes.get(attribName).toString());
					}
					dataSet.setQbeExactMatch(false);
					dataSet.setQbeCaseSensitive(false);
					dataSet.reset();
				}

				// there is a potential for new orderby in either user search or
				// sortBy
				// if user search is doing an order by then it will be checked
				// for
				// the potential to have an original orderby.
				if (!sortBy.equals(""))
					dataSet.setOrderBy(sortBy);
				else if (!originalOrderBy.equals("") && qbes != null)
					dataSet.setOrderBy(originalOrderBy);

				// This step is to locate the total records, the difference is
				// due to the order by clause being simply where in a select and
				// not used in no of records
				if (sWhereClause.indexOf(" order ") > -1) {
					// This branch is reached only when the order-by was kept, which means no
					// sortBy and no user search. The total is then counted on a separate set whose
					// clause has the order-by cut off. Example: "status='APPR' order by wonum"
					// with sortBy "" and qbes null is counted as "status='APPR'".
					MboSetRemote dataSet2 = MXServer.getMXServer().getMboSet(sTable, getUserInfo());
					dataSet2.setUserWhere(removeOriginalOrderBy(sWhereClause));
					dataSet2.setApp(queryAppName);
					dataSet2.reset();

					this.setNoOfRecords(dataSet2.count());
				} else
					this.setNoOfRecords(dataSet.count());

				// Fall back to the unique ID attribute of the data set's table when no key column
				// was found.
				if (this.keyColumn.equals(""))
					this.setKeyColumn(dataSet.getMboSetInfo().getUniqueIDName());

				// Column order in the page: displayed columns, then the optional condition column,
				// then the key column, then APP for WORKVIEW.
				vecColumns.addElement(this.getKeyColumn());

				if (queryAppName.equalsIgnoreCase("WORKVIEW")) {
					vecColumns.addElement("APP");
				}

				String[] arrColumns = new String[vecColumns.size()];
				for (int i = 0; i < vecColumns.size(); i++)
					arrColumns[i] = vecColumns.elementAt(i).toString();

				if (rsLogger.isDebugEnabled()) {
					rsLogger.debug("**RSCONFIG FINAL RESULT QUERY=("+dataSet.getCompleteWhere()+")");
					rsLogger.debug("**RSCONFIG FINAL QUERYORDER BY=("+dataSet.getOrderBy()+")");
				}
				// start and rowcount select the page. Only the listed columns are read.
				data = dataSet.getMboSetData(start, rowcount, arrColumns);
				// Saved for getResultSetWhere and getResultSetWhereWithoutOrderBy. It is only
				// updated when a page is returned.
				this.completeRSConfigWhereClause = dataSet.getCompleteWhere();
				return data;
			} catch (Throwable e) {
				// Any failure sets the flag, which stays true until resetErrorRunningQuery. A
				// message containing lowercase "sql" is wrapped in the kpi notvalidmsg text;
				// others are kept as they are.
				isErrorRunningQuery = true;
				String error = e.getMessage();
				if (error != null && error.indexOf("sql") > -1) {
					errorMsg = getMessage("kpi", "notvalidmsg", new String[] { error });
				} else
					errorMsg = error;
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Stays "" until a call to getResultSetData succeeds.
	 */
	public String getResultSetWhere() throws RemoteException {
		return completeRSConfigWhereClause;
	}

	public String getResultSetWhereWithoutOrderBy() throws RemoteException {
		return removeOriginalOrderBy(completeRSConfigWhereClause);
	}

	/**
	 * The result is a list with one map per group value, holding value, count, percent and the
	 * group's filter under its 1-based number as a string key. Returns null on an empty set, a
	 * missing query, no graph attribute, or an empty table, clause or complete where.
	 */
	public ArrayList getDataForGraph() throws RemoteException, MXException {

		ArrayList<Object> graphData = new ArrayList<Object>();
		reset();

		if (isEmpty())
			return null;
		else {
			
			MXLogger rsLogger = (MXLogger) MXLoggerFactory.getLogger("maximo.application.RSCONFIG");
			Connection con = null;
			ConnectionKey conKey = null;
			try {
				String sWhereClause = "";
				// Replaced at the start of each run, so a run that stops early still leaves a
				// non-null, partly filled Properties for getGraphDetails.
				graphDetails = new Properties();
				int TotalCount = 0;
				MboRemote firstColumn = getMbo(0);

				MboSetRemote relatedQuery = firstColumn.getMboSet("RSCONFIG_QUERY");
				if (relatedQuery == null || relatedQuery.isEmpty()) {
					// Safety condition: the query associated with these
					// columns no longer exists, so the columns are cleared.
					clearData();
					queryExists = false;
					return null;
				}

				// Slot 0 holds the column name and slot 1 its description.
				String[] graphAttr = getGroupByAttribute();
				if (graphAttr == null || graphAttr.length == 0)
					return null;

				if (firstColumn.isNull("resultsetcols.maintable"))
					return null;

				String sTable = firstColumn.getString("resultsetcols.maintable");
				String queryName = firstColumn.getString("rsconfig_query.description");
				sWhereClause = firstColumn.getString("rsconfig_query.clause");
				String sApp = firstColumn.getString("rsconfig_query.app");
				

				if (sTable.equals("") || sWhereClause.equals(""))
					return null;

				// The first matching record, or null when none match, is kept only as context for
				// GL account formatting.
				MboSetRemote appSet = MXServer.getMXServer().getMboSet(sTable, getUserInfo());
				appSet.setWhere(sWhereClause);
				appSet.reset();

				MboRemote valueMbo = null;
				if (!appSet.isEmpty())
					valueMbo = appSet.getMbo(0);

				// Get the MboValueInfo for the "groupby" value
				MboSetInfo msInfo = appSet.getMboSetInfo();
				MboValueInfo mvi = msInfo.getMboValueInfo(graphAttr[0]);

				graphDetails.setProperty("queryname", queryName);
				graphDetails.setProperty("attribute", graphAttr[0]);
				graphDetails.setProperty("attributename", graphAttr[1]);
				// charttype holds the internal RSCHART value of the owner's chart type, and
				// chartname holds the owner's own value.
				graphDetails.setProperty("charttype", getTranslator().toInternalString("RSCHART", getOwner().getString("charttype")));
				graphDetails.setProperty("chartname",  getOwner().getString("charttype"));
				graphDetails.setProperty("app", sApp);
				
				String completeWhereClause = appSet.getCompleteWhere();
				if (completeWhereClause.equals(""))
					return null;

				// The order-by is cut off because it cannot precede the GROUP BY added below.
				completeWhereClause = removeOriginalOrderBy(completeWhereClause);

				String groupSQL = "";
				// Example: attribute STATUS, entity WORKORDER and where "x" give "select
				// STATUS,count(*) from WORKORDER where x group by STATUS".
				groupSQL = "select " + graphAttr[0] + ",count(*) " + "from " + msInfo.getEntityName() + " " + "where " + completeWhereClause + " " + "group by " + graphAttr[0];
				graphDetails.setProperty("completewhere", completeWhereClause);
				

				// Going to query the database to do the grouping then
				// count.
				Statement stmt = null;
				try {
					// The connection comes from the user's connection key and is released in the
					// finally block on every path.
					conKey = getUserInfo().getConnectionKey();
					con = MXServer.getMXServer().getDBManager().getConnection(conKey);
					stmt = con.createStatement();

					SqlFormat sqf = new SqlFormat(getUserInfo(), groupSQL);
					String graphQuery = sqf.format();
					if (rsLogger.isDebugEnabled())
						rsLogger.debug("**RSCONFIG GRAPH QUERY=("+graphQuery+")");
					stmt.executeQuery(graphQuery);
					ResultSet rs = stmt.getResultSet();

					// Groups are numbered from 1 in the order the database returns them, and each
					// number keys that group's filter.
					int iKey = 1;
					while (rs.next()) {						
						Hashtable<Object,Object> htPair = new Hashtable<Object,Object>();
						String groupedValue = "";
						Object resultSetValue = rs.getObject(1);
						
						// A null group and a value that formats to "" both show the undefined
						// label, and getFilter turns that label into an "is null" test.
						if( resultSetValue == null)							
							groupedValue = getMessage("startcntr", "undeflbl"); 
						else
							groupedValue = getDatabaseValue(mvi, resultSetValue, valueMbo, graphAttr[0]);
						
						int count = rs.getInt(2);

						if (groupedValue.equals(""))
							groupedValue = getMessage("startcntr", "undeflbl"); 

						TotalCount = TotalCount + count;

						htPair.put("value", groupedValue);
						htPair.put("count", new Integer(count));

						String entityname = msInfo.getEntityName();
						String objectname = msInfo.getObjectName();

						// The filter is written against the object name when it differs from the
						// entity name.
						if (!entityname.equals(objectname)) {
							// Filter on the object name when it differs
							// from the entity name.
							entityname = objectname;
						}

						htPair.put(Integer.toString(iKey), getFilter(entityname, mvi.getAttributeName(), groupedValue, mvi.getTypeAsInt(), resultSetValue));
						graphData.add(htPair);

						iKey++;
					}
					rs.close();

					// To calculate the percentages;
					for (int i = 0; i < graphData.size(); i++) {
						Hashtable htData = (Hashtable) graphData.get(i);
						int count = ((Integer) htData.get("count")).intValue();
						//mul by 100 for percent display
						double percentage = ((new Integer(count).doubleValue() / new Integer(TotalCount).doubleValue()) * 100);
						htData.put("percent", KPIUtil.formatDouble(percentage, getUserInfo().getLocale()));
						graphData.set(i, htData);
					}

					// The list is stored with put, because Properties.setProperty accepts only
					// strings.
					this.graphDetails.put("graphdata", graphData);
				} catch (SQLException e) {
					e.printStackTrace();
					Object[] params = { new Integer(e.getErrorCode()).toString() };
					// The outer catch below receives this exception, prints it and the method
					// returns null.
					throw new MXSystemException("system", "sql", params, e);
				} catch (Throwable t) {
					t.printStackTrace();
					// Any other failure returns the groups collected so far, without percents if
					// it happened before that loop.
					return graphData;
				} finally {
					if (stmt != null)
						stmt.close();								
					MXServer.getMXServer().getDBManager().freeConnection(conKey);					
				}
				return graphData;

			} catch (Throwable e) {
				System.out.println("Error in RSCONFIG.getGraph Data ");
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Reads a fresh RSCONFIG set for the owner's layoutid rather than this set's rows. Returns the
	 * first flagged querycolumn, or "" when none is flagged.
	 */
	public String getConditionAttribute() throws RemoteException, MXException {
		RSConfigSetRemote columns = (RSConfigSetRemote) MXServer.getMXServer().getMboSet("RSCONFIG", getUserInfo());
		String sql = "layoutid = :1 and isconditionset = :2";
		SqlFormat sqf = new SqlFormat(sql);
		sqf.setLong(1, this.getOwner().getLong("layoutid"));
		sqf.setBoolean(2, true);
		columns.setWhere(sqf.format());
		columns.reset();

		int i = 0;
		MboRemote mbo = columns.getMbo(i);
		if (mbo == null)
			return "";
		else
			return (mbo.getString("querycolumn"));
	}

	/**
	 * Returns null when no row of the owner's layout has isgraphon set. Otherwise returns the
	 * first such row's column and description.
	 */
	public String[] getGroupByAttribute() throws RemoteException, MXException {
		RSConfigSetRemote columns = (RSConfigSetRemote) MXServer.getMXServer().getMboSet("RSCONFIG", getUserInfo());
		String sql = "layoutid = :1 and isgraphon = :2";
		SqlFormat sqf = new SqlFormat(sql);
		sqf.setLong(1, this.getOwner().getLong("layoutid"));
		sqf.setBoolean(2, true);
		columns.setWhere(sqf.format());
		columns.reset();
		String[] attribInfo = new String[2];

		int i = 0;
		MboRemote mbo = columns.getMbo(i);
		if (mbo == null)
			return null;
		else {
			attribInfo[0] = mbo.getString("querycolumn");
			attribInfo[1] = mbo.getString("description");
			return attribInfo;
		}
	}

	public HashSet getConditions() throws RemoteException, MXException {
		PortletDisplaySetRemote conditions = (PortletDisplaySetRemote) getOwner().getMboSet("PORTLET_DISPLAY");
		conditions.reset();

		// The layout id is passed as its decimal string.
		return conditions.getConditions(Long.toString(getOwner().getLong("layoutid")));
	}

	/**
	 * Returns false without changes when the id matches the cached one. Otherwise the existing
	 * rows are cleared and saved before the lookup, so an unknown id returns false with the rows
	 * already gone. The rows added here are not saved by this method.
	 */
	public boolean setDetails(long selectedQueryId) throws RemoteException, MXException {

		String selectedQuery = Long.toString(selectedQueryId);

		if (queryId.equals(selectedQuery))
			return false;

		clearData();

		MboRemote queryMbo = getQueryInfo(selectedQueryId);

		if (queryMbo == null)
			return false;

		queryId = selectedQuery;
		setQueryAppName(queryMbo.getString("app"));
		// The stored name reads "clausename - description".
		getOwner().setValue("queryname", queryMbo.getString("clausename") + " - " + queryMbo.getString("description"), 9L);

		ResultSetColsSetRemote columns = (ResultSetColsSetRemote) MXServer.getMXServer().getMboSet("RESULTSETCOLS", getUserInfo());
		columns.getAttributesForApp(this.getQueryAppName());

		MboSetInfo msi = null;
		if (!columns.isEmpty()) {
			// Titles for every column come from the first listed attribute's main table.
			msi = MXServer.getMXServer().getMaximoDD().getMboSetInfo(columns.getMbo(0).getString("maintable"));
		}

		int i = 0;
		while (true) {
			MboRemote mbo = columns.getMbo(i);
			if (mbo == null)
				break;

			String title = "";
			try {
				String attrbName = columns.getMbo(i).getString("attribute");
				// A dotted attribute name is shown as its own title instead of a table title.
				if (attrbName.indexOf(".") > -1)
					title = attrbName;
				else
					title = msi.getAttribute(attrbName).getTitle();
			} catch (Exception e) {
				// columns that are not in the database are skipped
				System.out.println("ERROR: RSConfigSet.setDetails: Trying to access column that is not in the database.");
				i++;
				continue;
			}

			// New rows start hidden and not set as the condition. The caller sets display to
			// choose what getResultSetData shows.
			MboRemote rsconfigMbo = this.add();
			rsconfigMbo.setValue("querycolumn", mbo.getString("attribute"));
			rsconfigMbo.setValue("description", title);
			rsconfigMbo.setValue("queryid", queryId);
			rsconfigMbo.setValue("display", false);
			rsconfigMbo.setValue("app", this.getQueryAppName());
			rsconfigMbo.setValue("isconditionset", false);
			i++;
		}

		return true;
	}

	public MboRemote getQueryInfo(long queryId) throws RemoteException, MXException {
		MboSetRemote queries = MXServer.getMXServer().getMboSet("QUERY", getUserInfo());
		MboRemote mbo = queries.getMboForUniqueId(queryId);

		return mbo;
	}

	/**
	 * Copies the layout's condition column into the owner's rsconditionattr. Nothing is set when
	 * no row is flagged, and errors are printed rather than thrown.
	 */
	private void setConditionAttribute() {

		try {
			String attribute = "";
			MboSetRemote tempSearch = MXServer.getMXServer().getMboSet("RSCONFIG", getUserInfo());
			String sql = "layoutid = :1 and isconditionset = :2";
			SqlFormat sqf = new SqlFormat(sql);
			sqf.setLong(1, this.getOwner().getLong("layoutid"));
			sqf.setBoolean(2, true);
			tempSearch.setWhere(sqf.format());
			tempSearch.reset();

			int i = 0;
			MboRemote mbo = tempSearch.getMbo(i);

			if (mbo != null)
				attribute = mbo.getString("querycolumn");

			if (!attribute.equals(""))
				getOwner().setValue("rsconditionattr", attribute, 9L);

			tempSearch.close();
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (MXException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same as setConditionAttribute, but for the isgraphon row and the owner's rsgraphattr.
	 */
	private void setGroupByAttribute() {

		try {
			String attribute = "";
			MboSetRemote tempSearch = MXServer.getMXServer().getMboSet("RSCONFIG", getUserInfo());
			String sql = "layoutid = :1 and isgraphon = :2";
			SqlFormat sqf = new SqlFormat(sql);
			sqf.setLong(1, this.getOwner().getLong("layoutid"));
			sqf.setBoolean(2, true);
			tempSearch.setWhere(sqf.format());
			tempSearch.reset();

			int i = 0;
			MboRemote mbo = tempSearch.getMbo(i);
			if (mbo != null)
				attribute = mbo.getString("querycolumn");

			if (!attribute.equals(""))
				getOwner().setValue("rsgraphattr", attribute, 9L);
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (MXException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds "clausename - description" from the first row's query and also refreshes
	 * queryAppName. Nothing happens when the set is empty.
	 */
	public void setQueryName() throws RemoteException, MXException {
		try {
			if (!isEmpty()) {
				MboRemote mbo = getMbo(0);
				String queryName = mbo.getString("rsconfig_query.clausename") + " - " + mbo.getString("rsconfig_query.description");
				if (queryName != null)
					getOwner().setValue("queryname", queryName, 9L);
				queryAppName = mbo.getString("rsconfig_query.app");
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (MXException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Turns a raw JDBC value into the display string of the group attribute, using a MaxType built
	 * from the attribute's type, length and scale and the client locale and time zone.
	 */
	private String getDatabaseValue(MboValueInfo mvi, Object value, MboRemote valueMbo, String attributeName) throws MXException, RemoteException {

		if (value == null)
			return "";

		MaxType currentValue = new MaxType(getClientLocale(), getClientTimeZone(), mvi.getTypeAsInt());
		currentValue.setMaxLength(mvi.getLength());
		currentValue.setScale(mvi.getScale());

		switch (mvi.getTypeAsInt()) {

		default: {
			currentValue.setValue(value.toString());
			break;
		}

		// integer types
		case 6:
		case 7: {
			long longVal = ((java.lang.Number) (value)).longValue();
			currentValue.setValue(longVal);
			break;
		}
		// date and time types
		case 3:
		case 4:
		case 5: {
			Date dt = null;
			// java.sql.Date and Timestamp are converted by their millisecond time. Any other value
			// is cast to java.util.Date.
			if (value instanceof java.sql.Date)
				dt = new Date(((java.sql.Date) value).getTime());
			else if (value instanceof Timestamp) {
				dt = new Date(((Timestamp) value).getTime());
				currentValue.setValue(dt);
				break;
			} else
				dt = (Date) value;

			currentValue.setValue(dt);
			break;
		}
		// decimal types
		case 8:
		case 9:
		case 10:
		case 11: {
			currentValue.setValue(((java.lang.Number) (value)).doubleValue());
			break;
		}

		// yes/no
		case 12: {
			if (value.toString().equals("1"))
				return MXFormat.getDisplayYesValue(getUserInfo().getLocale());
			else if (value.toString().equals("0"))
				return MXFormat.getDisplayNoValue(getUserInfo().getLocale());
		}

		// binary
		case 18: {
			byte[] buf = (byte[]) value;
			currentValue.setValue(new MaxType(18, buf).asBytes());

			break;
		}

		// GL account
		case 13: {
			// The org used to format a GL account comes from the first record of the query. A
			// RemoteException leaves the value unset.
			try {
				String orgId = valueMbo.getOrgForGL(mvi.getName());
				currentValue.setValue(new GLFormat(value.toString(), orgId).toDisplayString());
			} catch (RemoteException ex) {
				// let it go
			}

		}
		}
		return currentValue.asLocaleString();
	}

	/**
	 * Runs getDataForGraph only while no details exist yet. After any run that got past the
	 * set-empty check, the stored Properties is returned as it is without rerunning.
	 */
	public Properties getGraphDetails() throws RemoteException, MXException {
		if (this.graphDetails != null)
			return this.graphDetails;
		else {
			this.getDataForGraph();
		}
		return this.graphDetails;
	}

	/**
	 * Builds "col = :1" with the value bound according to its column type, or "col is null" for an
	 * empty value or the undefined label. The date and decimal cases bind the raw database object,
	 * the yes/no case maps the display text back to the stored value, and other types bind the
	 * display text. On error the filter returned is "".
	 */
	private String getFilter(String tableName, String colName, String value, int columnType, Object dbObj) {
		String filter = "";
		try {
			if (value.equals("") || value.equalsIgnoreCase(getMessage("startcntr", "undeflbl"))) {
				filter = colName + " is null";
			} else {
				String sql = colName + " = :1";
				SqlFormat sqf = new SqlFormat(sql);

				if (columnType == 4) {
					if (dbObj instanceof java.sql.Date)
						sqf.setDate(1, (java.sql.Date) dbObj);
					else
						sqf.setTimestamp(1, (Timestamp) dbObj);

				} else if (columnType == 10 || columnType == 11 || columnType == 8 || columnType == 9) {
					double dval = ((java.lang.Number) (dbObj)).doubleValue();
					sqf.setDouble(1, dval);
				}

				else if (columnType == 12) {
					if (value.equals(MXFormat.getDisplayYesValue(getUserInfo().getLocale())))
						sqf.setObject(1, tableName, colName, MXFormat.getStoreYesValue());

					if (value.equals(MXFormat.getDisplayNoValue(getUserInfo().getLocale())))
						sqf.setObject(1, tableName, colName, MXFormat.getStoreNoValue());
				} else
					sqf.setObject(1, tableName, colName, value);

				filter = sqf.format();
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (MXException e) {
			e.printStackTrace();
		}
		return filter;
	}

	/**
	 * The order matters: the condition and graph attributes are copied to the owner, then the
	 * query id is cached, then the owner's query name and the app are set from the first row.
	 */
	public void setUpDefaults() throws RemoteException, MXException {
		try {
			setConditionAttribute();
			setGroupByAttribute();
			getQueryId();
			setQueryName();
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (MXException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Cuts the clause at the first " order ", ignoring case, wherever it occurs. Example: "a=1
	 * Order by b" becomes "a=1", and a clause without it is returned unchanged.
	 */
	private String removeOriginalOrderBy(String whereClause) {
		String lowerQuery = whereClause.toLowerCase();
		int iIndex = -1;
		if (lowerQuery.indexOf(" order ") != -1)
			iIndex = lowerQuery.indexOf(" order ");

		if (iIndex != -1)
			whereClause = whereClause.substring(0, iIndex);

		return whereClause;
	}

	/**
	 * Returns the text after "order by" at the top level of the clause, or "" when there is none.
	 * Example: "wonum > 5 order by wonum desc" gives "wonum desc".
	 */
	private String extractOriginalOrderBy(String whereClause) {
		String orderBy = "";
		int indexOrder = -1;
		int indexBy = -1;
		char[] chars = null;
		int pCount = 0;
		String lowerQuery = whereClause.toLowerCase();

		indexOrder = lowerQuery.indexOf(" order ");
		if (indexOrder == -1)
			return "";

		if ((indexBy = lowerQuery.substring(indexOrder + 7).trim().indexOf("by ")) != -1) {
			// After the seven characters of " order ", the text is trimmed and its first three
			// characters are dropped to get past "by ".
			chars = whereClause.substring(indexOrder + 7).trim().substring(3).toCharArray();
			pCount = 0;

			// The next few lines is to check if this is in a sub-query and the
			// order-by
			// is not part of this query
			for (int i = 0; i < chars.length; i++) {
				// A quote after the order-by, or unbalanced parentheses, means it may sit inside a
				// subquery or a literal, so nothing is extracted. Example: "x in (select a from t
				// order by a)" leaves the count at -1 and gives "".
				if (chars[i] == '"')
					return "";

				if (chars[i] == '(')
					pCount++;
				else if (chars[i] == ')')
					pCount--;
				else if (chars[i] == '\'')
					return "";
			}
			if (pCount != 0)
				return "";

			// Taken from the original clause, so the case of the column names is kept.
			orderBy = whereClause.substring(indexOrder + 7).trim().substring(3);
		}

		return orderBy;
	}

	public boolean queryExists() throws RemoteException, MXException {
		return queryExists;
	}

	/**
	 * Does nothing on an empty set. Otherwise it deletes all rows and the owner's PORTLET_DISPLAY
	 * rows, turns off the chart, clears both owner attributes and saves.
	 */
	private void clearData() throws RemoteException, MXException {

		if (!this.isEmpty()) {
			deleteAll();
			getOwner().getMboSet("PORTLET_DISPLAY").deleteAll(2L);
			getOwner().setValue("showchart", false);
			getOwner().setValueNull("rsgraphattr");
			getOwner().setValueNull("rsconditionattr");
			save();
		}
	}

	/**
	 * Runs only once a query id is known. It adds rows for new app attributes with the same
	 * defaults as setDetails, deletes rows whose querycolumn is in the delete list and saves only
	 * if either list is non-empty. Rows added just before the delete scan are scanned too.
	 */
	public void checkAttributeChange() throws RemoteException, MXException {
		if (queryId != null && !queryId.equals("")) {
			ResultSetColsSetRemote columns = (ResultSetColsSetRemote) MXServer.getMXServer().getMboSet("RESULTSETCOLS", getUserInfo());
			columns.getAttributesForApp(this.getQueryAppName());

			ArrayList attrbutesToAdd = columns.getAttributesToAdd();
			ArrayList attrbutesToDelete = columns.getAttributesToDelete();

			if (!(attrbutesToAdd.isEmpty() && attrbutesToDelete.isEmpty())) {
				for (int i = 0; i < attrbutesToAdd.size(); i++) {
					MboValueInfo attribInfo = (MboValueInfo) attrbutesToAdd.get(i);

					MboRemote rsconfigMbo = this.add();
					rsconfigMbo.setValue("querycolumn", attribInfo.getAttributeName());
					rsconfigMbo.setValue("description", attribInfo.getTitle());
					rsconfigMbo.setValue("queryid", queryId);
					rsconfigMbo.setValue("display", false);
					rsconfigMbo.setValue("app", this.getQueryAppName());
					rsconfigMbo.setValue("isconditionset", false);
				}

				if (!attrbutesToDelete.isEmpty()) {
					int i = 0;
					while (true) {
						MboRemote mbo = this.getMbo(i);
						if (mbo == null)
							break;

						if (attrbutesToDelete.contains(mbo.getString("querycolumn")))
							mbo.delete();
						i++;
					}
				}
				this.save();
			}
		}
	}

	public boolean isErrorRunningQuery() throws RemoteException, MXException {
		return this.isErrorRunningQuery;
	}

	public void resetErrorRunningQuery() throws RemoteException, MXException {
		this.isErrorRunningQuery = false;
	}

	/**
	 * null and "" are both reported as null.
	 */
	public String getErrorMsg() throws RemoteException, MXException {
		String error = null;
		if (this.errorMsg != null && !errorMsg.equals(""))
			error = errorMsg;
		else
			return null;

		return error;
	}

	/**
	 * A null value does nothing. For rsconditionattr or rsgraphattr, rows whose querycolumn
	 * matches value exactly get the matching flag set to true and all other rows get it set to
	 * false. Any other attrib only updates the owner. Rows are not saved here.
	 */
	public void setLookupValue(String attrib, String value) throws RemoteException, MXException {

		if (value == null)
			return;

		if (getOwner() != null)
			getOwner().setValue(attrib, value, 9L);
		int i = 0;
		while (true) {
			MboRemote mbo = getMbo(i);
			if (mbo == null)
				break;

			if (mbo.getString("querycolumn").equals(value)) {
				if (attrib.equalsIgnoreCase("rsconditionattr"))
					mbo.setValue("isconditionset", true);
				if (attrib.equalsIgnoreCase("rsgraphattr"))
					mbo.setValue("isgraphon", true);
			} else {
				if (attrib.equalsIgnoreCase("rsconditionattr"))
					mbo.setValue("isconditionset", false);
				if (attrib.equalsIgnoreCase("rsgraphattr"))
					mbo.setValue("isgraphon", false);
			}

			i++;

		}

	}
	
	/**
	 * Decimal string of the query id, or "" while unknown. Several methods use "" as the
	 * not-yet-known marker.
	 */
	private String queryId = "";
	private String queryAppName = "";
	private int noOfRecords = 0;
	private String keyColumn = "";
	/**
	 * Stays null until getDataForGraph gets past its empty-set check.
	 */
	private Properties graphDetails = null;
	/**
	 * Starts true and is set false only when clearing rows for a missing query. Nothing in this
	 * class sets it back to true.
	 */
	private boolean queryExists = true;
	/**
	 * Last complete where of a successful getResultSetData call.
	 */
	private String completeRSConfigWhereClause = "";
	private boolean isErrorRunningQuery = false;
	private String errorMsg = null;
}

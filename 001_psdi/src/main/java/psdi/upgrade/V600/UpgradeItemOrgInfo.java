package psdi.upgrade.V600;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import psdi.configure.CommonShell;
import psdi.configure.UpgConstants;
import psdi.configure.UpgTemplate;
import psdi.configure.Util;

/*
 * Purpose: This upgrade creates itemorginfo records for existing items that do not
 * have one yet for an organization sharing the item's item set.
 *
 */
public class UpgradeItemOrgInfo extends UpgTemplate implements UpgConstants
{

	/**
	 * Passes the shell on to UpgTemplate.
	 *
	 * @param theCommonShell the shell this upgrade runs in
	 */
	public UpgradeItemOrgInfo(CommonShell theCommonShell) throws Exception
	{
		super(theCommonShell);
	}

	/**
	 * @return always true
	 * @exception Exception It is thrown in case of error
	 */
	public boolean process() throws Exception
	{
		boolean isOk = true;

		// Insert records for items that currently do not have one
		insertItemOrgInfo();
		doSql("commit");

		return isOk;
	}

	/**
	 * Reads all the items that do not currently appear in the itemorginfo table, and defaults the new
	 * columns in the new records.
	 *
	 * @exception Exception it is thrown in case of database errors
	 */
	public void insertItemOrgInfo() throws Exception
	{
		PreparedStatement psItemOrgInfoSql = null;

		Statement stmt = getDbConnection().createStatement();

		// the following sql will find the items for which there is no orginfo record
		String selectSql =
			  "select i.itemnum, i.itemsetid, o.orgid, i.commoditygroup, i.outside "
			+ " from organization o, item i  " 
			+ " where i.itemsetid = o.itemsetid   " 
			+ "  and not exists ( select 1 from itemorginfo c "
			+ " 		    	 where i.itemnum = c.itemnum " 
			+ "                      and o.itemsetid = c.itemsetid "
			+ "					   and o.orgid = c.orgid)";

		String insertSql = null;
		String addDefinedCols = null;
		String addDefinedColsDefaults = null;
		String status = null;
		String nativeDateDefault = null;

		// These columns are set by the insert itself, so they are kept out of the defaulted-column
		// lists to avoid naming a column twice.
		String attributeNames = " attributename not in ( 'ITEMORGINFOID', 'ITEMNUM', 'ITEMSETID', 'ORGID', "
							  + " 'GLACCOUNT', 'CONTROLACC', 'STATUS', 'STATUSDATE' ) ";

		// process additional defined columns on the objects
		addDefinedCols = getAdditionalDefinedCols("itemorginfo", attributeNames);
		// Both lists use the same filter and the same order by attributename, so the n-th default
		// lines up with the n-th column in the insert. Changing one query means changing the
		// other.
		addDefinedColsDefaults = getAdditionalDefinedColDefaults("itemorginfo", attributeNames);

		// process the status
		status = getUtil().selectString("select value from synonymdomain where domainid= 'ITEMSTATUS' and maxvalue = 'ACTIVE'");
		nativeDateDefault = this.getUtil().getNativeDateDefault();

		// Only used when getDbIn() is 2, where the id is passed as the sixth parameter; the other
		// branches take it from itemorginfoseq inside the SQL.
		String defaultedId = null;

		// depending on the db that we're working with, set the id accordingly and set
		// the variable for the pstmt sql
		if (getDbIn() == 1)

			insertSql =
				  "insert into itemorginfo (itemnum, itemsetid, orgid, "
				+ " glaccount, controlacc, status, statusdate " + addDefinedCols + ", itemorginfoid)" + " values (?,?,?,?,?, '" + status
				+ "', " + nativeDateDefault + addDefinedColsDefaults + ", itemorginfoseq.nextval)";
		else if (getDbIn() == 2)
			insertSql =
				  "insert into itemorginfo (itemnum, itemsetid, orgid,  "
				+ " glaccount, controlacc, status, statusdate " + addDefinedCols + ", itemorginfoid)" + " values (?,?,?,?,?, '" + status
				+ "', " + nativeDateDefault + addDefinedColsDefaults + ",?)";
		else
			insertSql =
				  "insert into itemorginfo (itemnum, itemsetid, orgid, "
				+ " glaccount, controlacc, status, statusdate " + addDefinedCols + ", itemorginfoid)" + " values (?,?,?,?,?, '" + status
				+ "', " + nativeDateDefault + addDefinedColsDefaults + ", nextval for itemorginfoseq)";

		try
		{
			stmt = getDbConnection().createStatement();
			ResultSet rs=null;
			// Returns one row per item and per organization sharing its item set that has no
			// record yet. An item set shared by three organizations, one already covered, gives
			// two rows per item.
			rs=stmt.executeQuery(selectSql);

			while (rs.next())
			{
				String itemnum = rs.getString(1);
				String itemsetid = rs.getString(2);
				String orgid = rs.getString(3);
				String commoditygroup = rs.getString(4);
				boolean outside = rs.getBoolean(5);
				String gldefault = getGLAccount(commoditygroup, orgid, outside);
				String controlAcc=getControlAcc(outside,orgid);

				// create the record for the itemorginfo
				psItemOrgInfoSql = getDbConnection().prepareStatement(insertSql);
				psItemOrgInfoSql.setString(1, itemnum);
				psItemOrgInfoSql.setString(2, itemsetid);
				psItemOrgInfoSql.setString(3, orgid);
				psItemOrgInfoSql.setString(4, gldefault);
				psItemOrgInfoSql.setString(5, controlAcc);
				// this database has no sequence in the insert, so the id is set here
				if (getDbIn() == 2)
				{
					// start from the current maximum id and increment it for each insert
					if (defaultedId == null)
						defaultedId = getUtil().selectString("select coalesce(max(itemorginfoid),0)+1 from itemorginfo");
					else
						defaultedId = new Integer(new Integer(defaultedId).intValue() + 1).toString();

					psItemOrgInfoSql.setString(6, defaultedId);
				}
				psItemOrgInfoSql.executeUpdate();
				// Each row is committed on its own, so rows inserted before a failure stay, and a
				// rerun skips them through the not exists check.
				doSql("commit");
				if (psItemOrgInfoSql != null) psItemOrgInfoSql.close();
				if (isLoggingSql()) getLogStream().println(
					" psItemOrgInfoSql : " + psItemOrgInfoSql.toString() + ", " + itemnum + ", " + itemsetid + ", " + orgid);

			} // while

		} // try
		finally
		{

			// if the ids were set here, move maxsequence past the
			//  last value inserted
			if (getDbIn() == 2 && defaultedId != null)
			{
				try
				{
					// Leaves maxreserved one past the last id used. If the table's max id was 41
					// and two rows got 42 and 43, maxreserved becomes 44. This runs even when the
					// loop stopped part way, since the rows before it are already committed.
					doSql("update maxsequence set maxreserved = "
						+ new Integer(new Integer(defaultedId).intValue() + 1).toString() + " where sequencename = 'ITEMORGINFOSEQ'");
				}
				catch (Exception ex)
				{
					// ignore failures of this update
				}
			}

			// close the statements if there is one
			if (stmt != null) stmt.close();
			if (psItemOrgInfoSql != null) psItemOrgInfoSql.close();

		} // end of finally

	} // insertItemOrgInfo()

	/**
	 * Get the additional columns of the object that have a default value
	 */
	private String getAdditionalDefinedCols(String objectName, String attributeNames)
		throws Exception
	{

		objectName = objectName.toUpperCase();
		String column = null;
		Statement stmt = null;
		ResultSet rs = null;
		String addDefinedCols = "";
		try
		{
			stmt = getDbConnection().createStatement();

			rs = stmt.executeQuery(

				  "select attributename from maxattributecfg where objectname = '"
				+ objectName 
				+ "' and " + attributeNames 
				+ " and defaultvalue is not null "
				+ "order by attributename asc");

			while (rs.next())
			{
				// get the name of the column from the maxattributecfg table
				column = rs.getString(1);
				addDefinedCols += "," + column.toLowerCase();
			}
		}
		finally
		{
			if (stmt != null)
			{
				stmt.close();
			}
		}

		return addDefinedCols;
	}

	/**
	 * Get the defaults for the additional defined columns that are in the itemorginfo table
	 */
	private String getAdditionalDefinedColDefaults(String objectName, String attributeNames)
		throws Exception
	{
		objectName = objectName.toUpperCase();
		String column = null;
		String defaultValue = null;
		String maxType = null;
		ResultSet rs = null;
		Statement stmt = null;
		String addDefinedColsDefaults = "";
		try
		{
			Util theUtil = getUtil();
			stmt = getDbConnection().createStatement();
			rs = stmt.executeQuery(
				  "select maxtype,defaultvalue from maxattributecfg "
				+ "where objectname = '"+ objectName+"' and " + attributeNames + " and defaultvalue is not null order by attributename asc");

			while (rs.next())
			{
				// get the type and default value of the column from the maxattributecfg table
				maxType = rs.getString(1);
				defaultValue = rs.getString(2);
				if (theUtil.useQuotes(maxType))
					defaultValue = "'" + theUtil.singleToDoubleQuotes(defaultValue) + "'";
					// Values of types for which useQuotes is true are wrapped in single quotes;
					// the others go into the SQL as stored.
					addDefinedColsDefaults += "," + defaultValue;
			}
		}
		finally
		{
			if (stmt != null)
			{
				stmt.close();
			}
		}

		return addDefinedColsDefaults;
	}

	public String getGLAccount(String commoditygroup, String orgid, boolean outside)
		throws Exception
	{	  
		String gldefault = null;
		if(commoditygroup!=""){
			gldefault = getUtil().selectString("select gldefault from accountdefaults where dfltgroup = 'INVRESCODE' and orgid = '"
				+ orgid + "' and groupvalue = '" + commoditygroup + "'");
		}		
		// With no INVRESCODE default for the commodity group, fall back to TOOLRESCODE, with group
		// value 1 for outside items and 0 otherwise.
		if (gldefault == null || gldefault.equals(""))
		{
			if (outside)
				gldefault = getUtil().selectString("select gldefault from accountdefaults where dfltgroup = 'TOOLRESCODE' and orgid = '"
					+ orgid + "' and groupvalue = '1' ");
			else
				gldefault = getUtil().selectString("select gldefault from accountdefaults where dfltgroup = 'TOOLRESCODE' and orgid = '"
					+ orgid + "' and groupvalue = '0' ");

		}
		return gldefault;
	}

	public String getControlAcc(boolean outside, String orgid)throws Exception
	{	
		String controlAcc=null;
		// Outside items get no control account, so their controlacc stays null.
		if (!outside)
			controlAcc=getUtil().selectString("select gldefault from accountdefaults where dfltgroup = 'TOOLREC' and orgid = '"
				+ orgid + "'");
		return controlAcc;
	}

	// gets the next unique id for the insert
	private long getUniqueId()
	   throws Exception
	{

		Statement stmt = getDbConnection().createStatement();
		ResultSet rs=null;
		long val = 0;
		try
		{
			if (getDbIn() == 2)
			{
				// read the reserved maximum value from maxsequence
				rs=stmt.executeQuery("select maxreserved from maxsequence where tbname = 'ITEMORGINFO'");
				// If several rows match, the last one read wins. With no row, or a database type
				// other than 1 to 3, the result is 0.
				while (rs.next())
					val = rs.getLong(1);
			}
			else if (getDbIn() == 1)
			{
				// do the oracle query for getting the value
				rs=stmt.executeQuery("select itemorginfoseq.nextval from dual");
				while (rs.next())
					val = rs.getLong(1);
			}
			else if (getDbIn() == 3)
			{
				// do the db2 query for getting the value
				rs=stmt.executeQuery("select nextval for itemorginfoseq from sysibm.sysdummy1 ");
				while (rs.next())
					val = rs.getLong(1);

			} // else db2
		} // try
		finally
		{
			if (stmt != null) stmt.close();
		}

		return val;

	} // end of getUiqueId


} // end of class

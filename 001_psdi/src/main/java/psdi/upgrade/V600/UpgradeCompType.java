/*
 * Moves the extra values of the COMPTYPE ALN domain into synonymdomain and retypes companies of
 * type 'I' from the user's answer in UpgCompTypeI.xml. process() runs insertSynDomain() first,
 * then updateCompTypeI(), commits, and removes the prompt file. readFile() always reports success,
 * so no answers are checked here.
 */
package psdi.upgrade.V600;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

import psdi.configure.CommonShell;
import psdi.configure.UpgConstants;

	public class UpgradeCompType extends DuplicatesPreValidate implements UpgConstants {

		public UpgradeCompType(CommonShell newshell) throws Exception
		{
			super(newshell, "UpgCompTypeI.xml");
		}

		public boolean process() throws Exception { 
			
			insertSynDomain(); 
			updateCompTypeI();
			doSql("commit");
			if (upgInputFile.exists())
				upgInputFile.delete();

			return true; 
		}

		public void insertSynDomain() throws Exception {
			// COALESCE prefers the user's answer to the COMPTYPEDEF prompt over its default. The
			// result becomes maxvalue on every synonym row inserted below.
			String defaultvalue = getUtil().selectString("Select COALESCE(uservalue, defaultvalue) from upgprompts where keyvalue = 'COMPTYPEDEF'");
			
			Statement stmt = null;
			PreparedStatement psItemOrgInfoSql = null;
			ResultSet rs = null;
			String strsql = "select value, description from alndomain where domainid='COMPTYPE' and value not in ('C', 'M', 'V', 'I')";
			String ioisql = null;
			// database type 1 uses a sequence, type 2 gets explicit ids, others use "nextval for"
			if (getDbIn() == 1)
				ioisql = "insert into synonymdomain  (domainid, maxvalue, value, defaults, description, valueid, synonymdomainid )  values (?, ?, ?, ?, ?, ?, synonymdomainseq.nextval)  ";
			else if (getDbIn() == 2)
				ioisql = "insert into synonymdomain  (domainid, maxvalue, value, defaults, description, valueid, synonymdomainid )  values (?, ?, ?, ?, ?, ?, ?)  ";
			else
				ioisql = "insert into synonymdomain  (domainid, maxvalue, value, defaults, description, valueid, synonymdomainid )  values (?, ?, ?, ?, ?, ?, nextval for synonymdomainseq)  ";

			String value = null;
			String description = null;
			String domainid = null;
			String synonymdomainid = null;
			Boolean defaults = null;
			try {			
				stmt = getDbConnection().createStatement();

				rs = stmt.executeQuery(strsql);
				domainid = "COMPTYPE";
				defaults = Boolean.valueOf(false);
				while (rs.next()) {
					value = rs.getString("value");
					description = rs.getString("description");
					// A statement is prepared, executed, committed and closed for each source row.
					// As a result, rows inserted before a failure stay committed.
					psItemOrgInfoSql = getDbConnection().prepareStatement(ioisql);
					psItemOrgInfoSql.setString(1, domainid);
					psItemOrgInfoSql.setString(2, defaultvalue);
					psItemOrgInfoSql.setString(3, value);
					psItemOrgInfoSql.setBoolean(4, defaults);
					psItemOrgInfoSql.setString(5, description);
					// valueid joins domain and value, e.g. "COMPTYPE|X".
					psItemOrgInfoSql.setString(6, domainid+"|"+value);

					// Database type 2 gets ids assigned here. The first row reads
					// max(synonymdomainid)+1, and later rows count up locally: with a max of 40,
					// rows get 41, 42, 43.
					if (getDbIn() == 2) {
						if (synonymdomainid == null)
							synonymdomainid = getUtil().selectString("select max(synonymdomainid)+1 from synonymdomain");
						else
							synonymdomainid = new Integer(new Integer(synonymdomainid).intValue() + 1).toString();
						psItemOrgInfoSql.setString(7, synonymdomainid);
					}

					psItemOrgInfoSql.executeUpdate();
					doSql("commit");
					if (psItemOrgInfoSql != null)
						psItemOrgInfoSql.close();

					if (isLoggingSql())
						getLogStream().println(" psItemOrgInfoSql : " + psItemOrgInfoSql.toString() + ", " + synonymdomainid + ", " + domainid+ ", " + defaultvalue + ", " + value+ ", " + defaults + ", " + description);
				}

				// This delete keeps only C, M and V, so it removes 'I' as well as the values just
				// copied to synonymdomain.
				doSql("delete from alndomain where domainid='COMPTYPE' and value not in ('C', 'M', 'V')");
			}
			finally {
				// Runs even after a failure. It sets maxreserved to one past the last assigned id
				// (44 in the example above), so the sequence continues past the hand-assigned ids.
				// Errors here are swallowed so they cannot replace an exception already thrown.
				if (getDbIn() == 2 && synonymdomainid != null) {
					try {
						doSql("update maxsequence set maxreserved = " + new Integer(new Integer(synonymdomainid).intValue() + 1).toString() + " where sequencename = 'SYNONYMDOMAINSEQ'");
					}
					catch (Exception ex){}
				}
				if (stmt != null) 
					stmt.close();
			}
		}


		/**
		 * updateCompTypeI.
		 */		
		public void updateCompTypeI () throws Exception {
			// Collects one update per RECORD, each setting companies of type 'I' to that record's
			// newcomptype. The file is closed and deleted before the list runs. Without a file, an
			// empty list is passed to doSql.
			ArrayList<String> updsql = new ArrayList<String>();
			if (upgInputFile.exists()) {
				openUpgXML();
				String value = null;
				String description = null;
				List<?> recs = upgroot.getChildren("RECORD");
				for (Iterator iterator = recs.iterator(); iterator.hasNext();) {
					Element el = (Element) iterator.next();
					value = el.getAttributeValue("value");
					description = el.getAttributeValue("description");
					String newvalue = el.getAttributeValue("newcomptype");
					// escape quotes so the user supplied value stays a literal
					if (newvalue != null)
						newvalue = newvalue.replace("'", "''");
					updsql.add("update companies set type='"+newvalue+"' where type='I'");
				}
				closeUpgXML();
				upgInputFile.delete();
			}
			doSql(updsql);
		}
		
	    /**
	     * Always true, because this step takes its answers directly in updateCompTypeI().
	     */
	    public boolean readFile() throws Exception { 
	    	return true;
	    }
}

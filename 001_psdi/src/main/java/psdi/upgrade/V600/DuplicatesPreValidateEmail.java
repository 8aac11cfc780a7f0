/*
 * Finds email rows whose addresses collide when lowercased, or are null, and writes them as RECORD
 * elements to the prompt file UpgEmail.xml. The user is expected to supply a replacement address
 * for each record. process() is the entry point. It asks duplicateOrNullEmailAddressesExist()
 * whether any such rows exist; if so and the prompt file is present, it rebuilds the file through
 * executeEmail() and writeOutputFile(). It then runs the validation callout and rereads the file,
 * failing with DUPEMAIL if records remain. readFile() checks the answers and shares upgroot,
 * docElement and valueCheck with the superclass.
 */
package psdi.upgrade.V600;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Iterator;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;

import psdi.configure.CommonShell;
import psdi.configure.UpgConstants;
import psdi.configure.Validate;
import psdi.util.MXApplicationException;

	public class DuplicatesPreValidateEmail extends DuplicatesPreValidate implements UpgConstants {

		public DuplicatesPreValidateEmail(CommonShell newshell) throws Exception
		{
			super(newshell, "UpgEmail.xml");
		}

		/**
		 * Returns true and sets valueCheck when the file holds no records, or when its database
		 * attribute differs from the current connection URL. The URL test runs at the first
		 * record, so a mismatch breaks out before any address is checked. Otherwise every record
		 * needs a non-empty newemailaddress, or DUPEMAIL is logged and thrown; when all are
		 * filled, false is returned.
		 */
		public boolean readFile() throws Exception {
			boolean found = false;
	    	openUpgXML();
	    	List<?> recs = upgroot.getChildren("RECORD");
			String rootdb = upgroot.getAttributeValue("database");
			String currentdb = getDbConnection().getMetaData().getURL();
	    	for (Iterator iterator = recs.iterator(); iterator.hasNext();) {
	    		Element el = (Element) iterator.next();
	    		if (!currentdb.equalsIgnoreCase(rootdb)) {
	    			found = true;
	    			valueCheck = true;
	        		break;
	    		}
				String essvalue = el.getAttributeValue("newemailaddress");
				if (essvalue.equals("")) {
					logError(getDisplayMessage("DUPEMAIL"));
					throw new MXApplicationException(getDisplayMessage("DUPEMAIL"), null);
				}
	    	}
			if (recs.isEmpty()) {
				found = true;
				valueCheck = true;
			}
			closeUpgXML();
	    	return found;
		}

		public void executeEmail() throws Exception {
			
			String strsql = "select personid, emailid , emailaddress from email a where exists (select lower(b.emailaddress) from email b where lower(a.emailaddress)=lower(b.emailaddress) group by lower(b.emailaddress) having count(b.emailaddress)>1) order by lower(emailaddress)";
			String strsqlnull ="select personid, emailid from email where emailaddress is null";
			Statement stmt = null;
			ResultSet rs = null;
			Statement stmtnull = null;
			ResultSet rsnull = null;

			try {
				stmt = getDbConnection().createStatement();
				rs = stmt.executeQuery(strsql);

				while (rs.next()) {
					Element rec = new Element("RECORD");
					rec.setAttribute("emailaddress",rs.getString("emailaddress") != null ? rs.getString("emailaddress"):"");
					rec.setAttribute("personid",rs.getString("personid"));
					rec.setAttribute("emailid",rs.getString("emailid"));
					// newemailaddress starts empty; readFile() rejects an empty value, so the user
					// must fill in every record.
					rec.setAttribute("newemailaddress","");
					docElement.addContent(rec);
				} 

				// Null addresses are fetched separately because the lower() comparison in the
				// first query never matches a null, and count() skips nulls.
				stmtnull = getDbConnection().createStatement();
				rsnull = stmtnull.executeQuery(strsqlnull);

				while (rsnull.next()) {
					Element rec = new Element("RECORD");
					rec.setAttribute("emailaddress","");
					rec.setAttribute("personid",rsnull.getString("personid"));
					rec.setAttribute("emailid",rsnull.getString("emailid"));
					rec.setAttribute("newemailaddress","");
					docElement.addContent(rec);
				} 
			}
			finally {
				if (stmt != null) 
					stmt.close();
				if (stmtnull != null) 
					stmtnull.close();
			}
		}

		/**
		 * Runs the same two conditions as executeEmail() but only needs one row from either query
		 * to answer true.
		 */
		public boolean duplicateOrNullEmailAddressesExist() throws Exception {
			String strsql = "select emailaddress from email a where exists (select lower(b.emailaddress) from email b where lower(a.emailaddress)=lower(b.emailaddress) group by lower(b.emailaddress) having count(b.emailaddress)>1)";
			String strsqlnull ="select emailaddress from email where emailaddress is null";
			Statement stmt = null;
			ResultSet rs = null;
			Statement stmtnull = null;
			ResultSet rsnull = null;

			try {
				stmt = getDbConnection().createStatement();
				rs = stmt.executeQuery(strsql);
		        if (rs.next()) {
		            return true;
		        }		
				stmtnull = getDbConnection().createStatement();
				rsnull = stmtnull.executeQuery(strsqlnull);
		        if (rsnull.next()) {
		            return true;
		        }		
				return false;
			}
			finally {
				if (stmt != null) 
					stmt.close();
				if (stmtnull != null) 
					stmtnull.close();
			}

		}

		public boolean process() throws Exception { 
			// The existence check is made before any writing; only when the prompt file already
			// exists is it regenerated and the callout run.
			boolean fileExists=checkFile(promptDir,upgXMLFileName);

			if (duplicateOrNullEmailAddressesExist()) { //check if duplicate or null addresses exist
				createFile=true; //need to validate user input to continue, set createFile flag
				if (fileExists) { //file exists, call validation to continue
					createOutfile(promptDir,upgXMLFileName);
					docElement = new Element("document");
					metaDoc = new Document(docElement);
					docElement.setAttribute(new Attribute("table","EMAIL"));
			   		// readFile() compares this database attribute with the connection URL to tell
			   		// whether the answers belong to this database.
			   		docElement.setAttribute(new Attribute("database",getDbConnection().getMetaData().getURL()));

					executeEmail();

					writeOutputFile();
					outStream.close();
		            Validate duplicateEmails = (Validate) (Object) shell;
					duplicateEmails.validateCallout("ISPrevalidateEmail","", null); 
					openUpgXML();
					// A file that still holds RECORD elements while valueCheck is true counts as
					// unanswered and stops the upgrade.
					if (!upgroot.getChildren("RECORD").isEmpty() && valueCheck==true) {
						//user did not complete file, error out.
						logError(getDisplayMessage("DUPEMAIL"));
			        	throw new MXApplicationException(getDisplayMessage("DUPEMAIL"), null);
					} 
					closeUpgXML();
				}
			}
	        else { //no duplicate or null addresses exist, remove the upgrade file if exists
				// Removing the old prompt file keeps stale records from being read later.
				if (upgInputFile.exists())
					upgInputFile.delete();
			}
	        return true;
	    }
	}

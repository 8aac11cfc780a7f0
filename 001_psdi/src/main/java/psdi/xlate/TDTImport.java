package psdi.xlate;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;

public class TDTImport{

	private TDTDBHandler DBhandler;
	private String ImportDir;
	private String TargetLang;
	private String Version;
	private boolean databaseUpdated = false;
	private boolean foundSCTemplate = false;
	private boolean systemExit = false;
	private boolean overrideEN = false;
	private int updatedRecords = 0;
	private boolean maxMessFix;
	private boolean changeQuotes;
	private boolean tableInDoNotTranslateList;
	private boolean tableInDoNotTranslateList_Maxdemo;
	private ArrayList<String> translatableColumnsForTable = null;
	private HashMap<String, ArrayList<String>> doNotTranslateList = null;
	private HashMap<String, ArrayList<String>> doNotTranslateList_Add = null;
	private HashMap<String, ArrayList<String>> doNotTranslateList_Maxdemo = null;
	private HashMap<String, ArrayList<String>> doNotTranslateList_Add_Maxdemo = null;
    private String PMPName;
	private String localeForDomain;
	private ArrayList<String> upgradeTablesList;


	public TDTImport(TDTDBHandler DBhandlerP, String ImportDirP, String targetLang, String version, boolean systemExitP, boolean maxMessFixP, boolean overRideENP, String PMPName, String localeForDomain) {
		  DBhandler = DBhandlerP;
		  ImportDir = ImportDirP;
		  TargetLang = targetLang;
		  Version = version;
		  systemExit = systemExitP;
		  maxMessFix = maxMessFixP;
		  overrideEN = overRideENP;
		  this.PMPName = PMPName;
		  this.localeForDomain = localeForDomain;

	}

	public void importDatabase(){

		Statement stmt;
		PreparedStatement pstmt;
		ResultSet rs;
		String SQL = "";
		String SetClause;
		String TableName;
		String savedstring = "";
		int rowcount = 0;
		boolean domainsChanged  = false;
		ArrayList doNotTranslateRecords = null;
		ArrayList doNotTranslateRecords_Maxdemo = null;

		//Skip import of English (EN) since it is the default language, unless override
		//Also check if language in database is legal
		if ( !DBhandler.isLangValid(TargetLang) ) {
			DBhandler.writeToLog("Language code not found, please specify a valid language code.");
			return;
		}

		TargetLang = DBhandler.getValidLangcode(TargetLang);

		if ( (TargetLang.equalsIgnoreCase("EN")) &&
			(DBhandler.getBaseLang().equalsIgnoreCase(TargetLang)) &&
			(!overrideEN) ) {
				DBhandler.writeToLog("No need to import English since it is your base language.");
				DBhandler.writeToLog("Specify -OVERRIDEEN if you want to force an import.");
				return;
		}

		upgradeTablesList = DBhandler.readTDTUpgradeFile(PMPName);

		foundSCTemplate = false;

		String filename = "";
		//Make sure directory name do not end with path separator
		String ImportDirTmp = ImportDir;
		if (ImportDir.endsWith(File.separator)){
			ImportDirTmp = ImportDirTmp.substring(0,ImportDirTmp.lastIndexOf(File.separator));
		}

		HashMap translateTables = DBhandler.getXMLtables();
		Iterator txIterator  = translateTables.keySet().iterator();

		int noOfTables = translateTables.keySet().size();

		String[] tableArray = new String[noOfTables];
		int i = 0;
		int DomCount = 0;

		//Let's put the domain tables at the top of the list
		while (txIterator.hasNext()){
			TableName = (String)txIterator.next();
			if ( (TableName.equals("ALNDOMAIN")) || (TableName.equals("SYNONYMDOMAIN" ))){
				//Only domain tables so far, just append
				if (DomCount == i) {
					tableArray[DomCount] = TableName;
					DomCount++;
					i++;
				} else {
					tableArray[i] = tableArray[DomCount];
					tableArray[DomCount] = TableName;
					DomCount++;
					i++;
				}
			} else {
				tableArray[i] = TableName;
				i++;
			}
		}

		/*********************************************************************************
		 * Keep all the do not translate lists in memory instead of reading
		 * them for each and every table.
		 *****************************************************************************/
		if (doNotTranslateList == null){
			doNotTranslateList = DBhandler.ReadDefaultDoNotTranslateFile();
		}
		if (doNotTranslateList_Maxdemo == null){
			doNotTranslateList_Maxdemo = DBhandler.ReadMaxdemoDoNotTranslateFile();
		}

		/*********************************************************************************
		 * A new global buffer for domains
		 *****************************************************************************/
		DBhandler.bufferDomains();

		/*********************************************************************************
		 * Let's loop through all the tables defined in the XML file
		 *****************************************************************************/
		for(int xml = 0; xml < tableArray.length; xml++){
			// What to do if domains have changed, regenerate the do not translate list
			if(domainsChanged){
				DBhandler.writeToLog("Regenerating the do not translate lists since the domains changed.");
				//Read the default domain list again
				doNotTranslateList_Add = DBhandler.ReadDefaultDoNotTranslateFile();
				Iterator keys = doNotTranslateList.keySet().iterator();
				while (keys.hasNext()) {
					String key = (String) keys.next();
					ArrayList values = (ArrayList) doNotTranslateList_Add.get(key);
					ArrayList Oldvalues = (ArrayList) doNotTranslateList.get(key);
					TreeSet<String> Vals = new TreeSet<String>();
					Vals.addAll(Oldvalues);
					//Add the records from the new file, to the old list, without creating duplicates.
					for(int ii=0; ii < values.size(); ii++){
						String record = (String) values.get(ii);
						if(!Vals.contains(record))
							Oldvalues.add(record);
					}
				}
				//Read the Maxdemo do not translate list again
				doNotTranslateList_Add_Maxdemo = DBhandler.ReadMaxdemoDoNotTranslateFile();
				keys = doNotTranslateList_Maxdemo.keySet().iterator();
				while (keys.hasNext()) {
					String key = (String) keys.next();
					ArrayList values = (ArrayList) doNotTranslateList_Add_Maxdemo.get(key);
					ArrayList Oldvalues = (ArrayList) doNotTranslateList_Maxdemo.get(key);
					TreeSet<String> Vals = new TreeSet<String>();
					Vals.addAll(Oldvalues);
					//Add the records from the new file, to the old list, without creating duplicates.
					for(int ii=0; ii < values.size(); ii++){
						String record = (String) values.get(ii);
						if(!Vals.contains(record))
							Oldvalues.add(record);
					}
				}
				//Reset the domainsChanged flag
				domainsChanged = false;
			}
			String TableNameGet = tableArray[xml];
			DBhandler.writeToLog("Processing " + TableNameGet);
			// Filename without language code in it
			filename = ImportDirTmp + File.separator + TableNameGet + ".xliff";
			File file = new File(filename);

			// Check if there is a need to escape apostrophes
			changeQuotes = false;
			if ((maxMessFix) && (TableNameGet.toUpperCase().equals("MAXMESSAGES")))
				changeQuotes = true;

			// Check if it is a limited table
			tableInDoNotTranslateList = false;
			if (doNotTranslateList.containsKey(TableNameGet.toUpperCase())){
				tableInDoNotTranslateList = true;
				DBhandler.writeToLog("Getting records for the do not translate list.");
				doNotTranslateRecords = (ArrayList) doNotTranslateList.get(TableNameGet.toUpperCase());
			}

			// Check if it is a limited table for Maxdemo
			tableInDoNotTranslateList_Maxdemo = false;
			if (doNotTranslateList_Maxdemo.containsKey(TableNameGet.toUpperCase())){
				tableInDoNotTranslateList_Maxdemo = true;
				DBhandler.writeToLog("Getting records for the Maxdemo do not translate list.");
				doNotTranslateRecords_Maxdemo = (ArrayList) doNotTranslateList_Maxdemo.get(TableNameGet.toUpperCase());
			}

			// Are the tables ALNDOMAIN and SYNONYMDOMAIN dirty?
			if( (TableNameGet.equals("ALNDOMAIN")) || (TableNameGet.equals("SYNONYMDOMAIN"))){
				domainsChanged = true;
			}

			if ( (file.exists()) && (!TableNameGet.equals("SCTEMPLATE_XML")) ) {
				translatableColumnsForTable = DBhandler.getXMLcolumns(TableNameGet);

				try{

					// Get the translated values
					DBhandler.writeToLog("Reading translated file " + ImportDirTmp + File.separator + TableNameGet + ".xliff");
					HashMap HoldData = TDTDBHandler.ReadXLIFF(ImportDirTmp + File.separator +  TableNameGet + ".xliff", maxMessFix);

					//Is the table in the upgrade files list?
					if(upgradeTablesList.contains(TableNameGet.toUpperCase())){
						DBhandler.writeToLog("Applying fixes from TDTUpgrade.xml");
						HoldData = DBhandler.fixUpgradeIDs(HoldData, TableNameGet.toUpperCase() );
					}

					DBhandler.writeToLog("Updating database.");

					//Check if it is the Domain Tables, then do a certain case change on certain rows
					if( (TableNameGet.equalsIgnoreCase("ALNDOMAIN")) || (TableNameGet.equalsIgnoreCase("SYNONYMDOMAIN"))) {
						DBhandler.writeToLog("Making sure Domains are Upper/Lower case according to DomainType.");
						HoldData = DBhandler.fixDomainCase(HoldData, TableNameGet.toUpperCase(), localeForDomain);
					}

					if( (TableNameGet.equalsIgnoreCase("MAXLABELS"))){
						DBhandler.writeToLog("MAXLABELS.ID is updated case insensitive.");
					}

					/****************************************************************************
					*
					* Table level updating
					*
					****************************************************************************/

					// Read header and check if key column or combination thereof
					TDTXLIFFData TroughData = (TDTXLIFFData) HoldData.get("HEADER");
					String DatabaseTable = TroughData.getDatabaseTable();
					String IDColumn = TroughData.getDatabaseIDColumn();
					//Drop all data if the key columns are not valid
					if (!DBhandler.checkKeyCols(DatabaseTable, IDColumn)){
						DBhandler.writeToLog("Table " + DatabaseTable + " does not have a valid key column or combination thereof.");
						HoldData.clear();
					}
					HoldData.remove("HEADER");

					//Does this table have a language code?
					String ISOcolumnname = DBhandler.getLangColumnName(DatabaseTable);

					//Collect the set clauses per record
					HashMap updateList = new HashMap();

					//Update valid target records
					stmt = DBhandler.getConnection().createStatement();

					Iterator KeyIterator = HoldData.keySet().iterator();
					String m;
					while (KeyIterator.hasNext()) {
						m = (String)KeyIterator.next();
						TDTXLIFFData Data = (TDTXLIFFData) HoldData.get(m);

						//Set do not translate if it is on the list of records
						if(tableInDoNotTranslateList){
							String record = Data.getDatabaseID();
							//Add to the do not translate list if found in the list, using id.
							if(doNotTranslateRecords.contains(record))
								Data.setDoNotTranslate(true);
							//Add to the do not translate list if found in the list, using columnname.id.
							if(doNotTranslateRecords.contains(Data.getDatabaseColumn().toUpperCase() + "." + record))
								Data.setDoNotTranslate(true);
						}
						//Set do not translate if it is on the list of records for Maxdemo
						if((tableInDoNotTranslateList_Maxdemo)){
							String record = Data.getDatabaseID();
							//Add to the do not translate list if found in the list, using id.
							if(doNotTranslateRecords_Maxdemo.contains(record))
								Data.setDoNotTranslate(true);
							//Add to the do not translate list if found in the list, using columnname.id.
							if(doNotTranslateRecords_Maxdemo.contains(Data.getDatabaseColumn().toUpperCase() + "." + record))
								Data.setDoNotTranslate(true);
						}

						// Is it a dirty record?
						boolean versionOK;
						if(Version.equals("None"))
							versionOK = true;
						else
							versionOK = TDTConstants.isLater(Data.getDatabaseVersion(),Version);

						// Is the column on the list?
						if(!translatableColumnsForTable.contains(Data.getDatabaseColumn() + " E")){
							//Force the records to be untranslatable
							Data.setDoNotTranslate(true);
						}

						//If Deleted, Not Translatable or a record lower than version in use, then do not update
						if ((!Data.isDeleted())&&(Data.isTranslatable())&&(versionOK)) {

							String targetstring = savedstring;

							if (changeQuotes) {
								// used for MAXMESSAGES.TEXT to ensure there is no single quote problem
							// Get the existing value and change the ''
								savedstring = Data.getTargetString();
								targetstring = Data.getTargetString().replaceAll("'","''");
									if (targetstring.length() > Data.getMaxLen() ) {
										targetstring = targetstring.substring(0,Data.getMaxLen());
										DBhandler.writeToLog("Message " + Data.getDatabaseMessageID() + " have been truncated.");
									}
								Data.setTargetString(targetstring);
							}

									//Let's Handle LONGDESCRIPTION differently because of the clobs
							if(DatabaseTable.equals("LONGDESCRIPTION")) {

								SQL = "update " + DatabaseTable.toLowerCase() + " set " + Data.getDatabaseColumn().toLowerCase() + " = ? ";
								if (ISOcolumnname != null)
									SQL = SQL + ", " + ISOcolumnname.toLowerCase() + " = '" + TargetLang + "' ";

								SQL = SQL + DBhandler.whereClauseFromXliff(DatabaseTable, IDColumn, Data.getDatabaseID());

								rowcount = 0;

								try {
									pstmt = DBhandler.getConnection().prepareStatement(SQL);

									pstmt.setString(1,Data.getTargetString());

									rowcount = pstmt.executeUpdate();

									if (rowcount != 1) {
										DBhandler.writeToLog("Warning, the SQL below updated " + rowcount + " records.");
										DBhandler.writeToLog(SQL);
										String debugString = "? = " + Data.getTargetString();
										DBhandler.writeToLog(debugString);
									}

									pstmt.close();
									updatedRecords++;


								} catch(SQLException ex)
								{
									while (ex != null) {
										DBhandler.writeToLog("SQL Error " + ex.getErrorCode());
				       					DBhandler.writeToLog("Error message: " + ex.getMessage());
				       					DBhandler.writeToLog("SQL: " + SQL );
				       					ex = ex.getNextException();
					   					}
					   					if (systemExit){
											if (updatedRecords == 0)
												DBhandler.setErrorCode(1);
											else
												DBhandler.setErrorCode(2);
										}
								}
							}

							else {

							// Check for existing record and add the column and value to the list

							if (updateList.containsKey(Data.getDatabaseID())) {
								SetClause = (String) updateList.get(Data.getDatabaseID());
								SetClause = SetClause + " " + Data.getDatabaseColumn().toLowerCase() + " = '" + DBhandler.SQLit(Data.getTargetString()) + "',";
								// Save the string until further changes arrive
								updateList.put(Data.getDatabaseID(), SetClause);
							}
							else {
								// add otherwise
								SetClause = " " + Data.getDatabaseColumn().toLowerCase() + " = '" + DBhandler.SQLit(Data.getTargetString()) + "',";
								updateList.put(Data.getDatabaseID(), SetClause);
							}
							}

							if (changeQuotes){
								Data.setTargetString(savedstring);
							}
						} // End if deleted and Translatable
					} //End while
					// Now we have a list of all the fields to be updated

					Iterator updateListKeyIter = updateList.keySet().iterator();

					while (updateListKeyIter.hasNext()) {

						String recordnumber = (String)updateListKeyIter.next();

						SetClause = (String) updateList.get(recordnumber);

						if (ISOcolumnname != null) {
							SetClause = SetClause + " " + ISOcolumnname.toLowerCase() + " = '" + TargetLang + "'";
						} else {
							//taking off comma from the end...
							SetClause = SetClause.substring(0,SetClause.length()-1);
						}
						SQL = "update " + DatabaseTable.toLowerCase() + " set " + SetClause + " ";
						SQL = SQL + DBhandler.whereClauseFromXliff(DatabaseTable, IDColumn, recordnumber);

						//At least one record from an XLIFF file goes to the database
						databaseUpdated = true;

						try {
							rowcount = stmt.executeUpdate(SQL);

							if (rowcount != 1) {
								DBhandler.writeToLog("Warning, the SQL below updated " + rowcount + " records.");
								DBhandler.writeToLog(SQL);
							}
							updatedRecords += rowcount;

						} catch(SQLException ex)
						{
							while (ex != null) {
												DBhandler.writeToLog("SQL Error " + ex.getErrorCode());
										DBhandler.writeToLog("Error message: " + ex.getMessage());
										DBhandler.writeToLog("SQL: " + SQL );
										ex = ex.getNextException();
									}
								if (systemExit){
									if (updatedRecords == 0)
										DBhandler.setErrorCode(1);
									else
										DBhandler.setErrorCode(2);
								}
						}

					}

					stmt.close();

				} catch(SQLException ex)
				{
					while (ex != null) {
									DBhandler.writeToLog("SQL Error " + ex.getErrorCode());
							DBhandler.writeToLog("Error message: " + ex.getMessage());
							DBhandler.writeToLog("SQL: " + SQL );
							ex = ex.getNextException();
						}
					if (systemExit){
						if (updatedRecords == 0)
							DBhandler.setErrorCode(1);
						else
							DBhandler.setErrorCode(2);
					}
				}
			
			}
			// The SCTEMPLATE special case is processed after all the tables
			else if ((file.exists()) && TableNameGet.equals("SCTEMPLATE_XML")) {
				DBhandler.writeToLog("Special case found, " + TableNameGet + ".xliff, put on hold for later process.");
				foundSCTemplate = true;
			} //End else file exists
			else {
				DBhandler.writeToLog("Table " + TableNameGet +" have either no data that need translation or the XLIFF file is missing.");
			}
		}// end for xml
		if (foundSCTemplate) {
			DBhandler.writeToLog("Processing SCTemplate XML code from SCTEMPLATE_XML.xliff.");
			String TableNameGet = "SCTEMPLATE_XML";
			filename = ImportDirTmp + File.separator + TableNameGet + ".xliff";
			File file = new File(filename);
			try{
				int descCount = 0;

				// Get the information from the file.
				DBhandler.writeToLog("Reading translated file, " + ImportDirTmp + File.separator + TableNameGet + ".xliff");
				HashMap HoldData = TDTDBHandler.ReadXLIFF(ImportDirTmp + File.separator +  TableNameGet + ".xliff", maxMessFix);

				//If case in DOMAIN file. then force the case to be the same as in the database
				if( (TableNameGet.equalsIgnoreCase("ALNDOMAIN")) || (TableNameGet.equalsIgnoreCase("SYNONYMDOMAIN"))){
					HoldData = DBhandler.fixDomainCase(HoldData, TableNameGet.toUpperCase(), localeForDomain);
				}

				TDTXLIFFData TroughData = (TDTXLIFFData) HoldData.get("HEADER");
				String DatabaseTable = TroughData.getDatabaseTable();
				String IDColumn = TroughData.getDatabaseIDColumn();
				HoldData.remove("HEADER");

				//Does this table have a language column?
				String ISOcolumnname = DBhandler.getLangColumnName(DatabaseTable);


				// Translated descriptions by record id
				HashMap AdValHold = new HashMap();
				// English descriptions by placeholder key
				HashMap AltValHold = new HashMap();
				// Rebuilt presentations by content id
				HashMap FinalValHold = new HashMap();

				String k;
				TDTXLIFFData Data;
				Iterator GKeyIterator = HoldData.keySet().iterator();

				while (GKeyIterator.hasNext()) {
					k = (String)GKeyIterator.next();
					Data = (TDTXLIFFData) HoldData.get(k);

					Data.convertInternalStringToXliff();

					String TextValue = "";
					boolean versionOK;
					if(Version.equals("None"))
						versionOK = true;
					else
						versionOK = TDTConstants.isLater(Data.getDatabaseVersion(),Version);
					if ((!Data.isDeleted())&&(Data.isTranslatable())&&(versionOK)) {
						TextValue = Data.getTargetString();
						AdValHold.put(Data.getDatabaseID(), TextValue);
					}
				}

				/*********************************************************
				** Read the English presentations from the database, the
				*   descriptions in them are replaced by the translations.
				*********************************************************/

				ArrayList sourceColumns = DBhandler.getXMLcolumns("SCTEMPLATE_XML");
				ArrayList targetColumns = DBhandler.getXMLcolumns("SCTEMPLATE");
				translateTables.put("SCTEMPLATE",sourceColumns);

				HashMap sourcefromDB = DBhandler.XLIFFFromTable("SCTEMPLATE","EN","EN",
																	false,"NONE",false,true, null);
				//Use an empty map if nothing was read
				if (sourcefromDB == null)
					sourcefromDB = new HashMap();
				else
					sourcefromDB.remove("HEADER");


				translateTables.put("SCTEMPLATE",targetColumns);

				String EnglishString;
				String hashKey;
				String desc2 = "";
				GKeyIterator = sourcefromDB.keySet().iterator();
				while (GKeyIterator.hasNext()) {
					k = (String)GKeyIterator.next();
					Data = (TDTXLIFFData) sourcefromDB.get(k);
					EnglishString = Data.getSourceString();

					// Parse the sourcestring looking for attribute tags
					String startTag = "<";
					int start = 0;
					int EndPt = EnglishString.indexOf(">",start);
					String parsedString = EnglishString.substring(start,EndPt+1);
					String attrString = "";

					while (EnglishString.indexOf(startTag, EndPt) > -1) {
						start = EndPt + 1;
						EndPt = EnglishString.indexOf(">",start);
						attrString = EnglishString.substring(start,EndPt+1);
						if (attrString.indexOf("description=") > -1) {
							//Change description to correct hash values
							// Each hash section needs to be unique...
							hashKey = "";
							int quote1 = 0;
							int quote2 = 0;
							if (attrString.indexOf("<startcenter") > -1) {
								hashKey = "startcenter";
							} else if (attrString.indexOf("<attribute") > -1) {
								if (attrString.indexOf("inbxcolumn") > -1) {
									quote1 = attrString.indexOf("\"",attrString.indexOf("inbxcolumn="));
									hashKey = attrString.substring(quote1 + 1,attrString.indexOf("\"",quote1 + 1));
								} else {
									quote1 = attrString.indexOf("\"",attrString.indexOf("querycolumn="));
									hashKey = attrString.substring(quote1 + 1,attrString.indexOf("\"",quote1 + 1));
								}
							} else if (attrString.indexOf("<action") > -1) {
								quote1 = attrString.indexOf("\"",attrString.indexOf("app="));
								hashKey = attrString.substring(quote1 + 1,attrString.indexOf("\"",quote1 + 1));
								quote1 = attrString.indexOf("\"",attrString.indexOf("optionname="));
								hashKey = hashKey + ":" + attrString.substring(quote1 + 1,attrString.indexOf("\"",quote1 + 1));
								if (attrString.indexOf("ordernum=\"\"") > -1) {
									hashKey = hashKey + ":none";
								} else if (attrString.indexOf("ordernum=") > -1) {
									quote1 = attrString.indexOf("\"",attrString.indexOf("ordernum="));
									hashKey = hashKey + ":" + attrString.substring(quote1 + 1,attrString.indexOf("\"",quote1 + 1));
								} //End if attrString.indexOf("ordernum="
							} else if (attrString.indexOf("portletid=") > -1) {
								// Get the portletid value
								quote1 = attrString.indexOf("\"",attrString.indexOf("portletid="));
								hashKey = attrString.substring(quote1 + 1,attrString.indexOf("\"",quote1 + 1));
								if (attrString.indexOf("ordernum=\"\"") > -1) {
									hashKey = hashKey + ":none";
								} else if (attrString.indexOf("ordernum=") > -1) {
									quote1 = attrString.indexOf("\"",attrString.indexOf("ordernum="));
									hashKey = hashKey + ":" + attrString.substring(quote1 + 1,attrString.indexOf("\"",quote1 + 1));
								} //End if attrString.indexOf("ordernum=ANYTHING"
							} //End if startcenter or attribute or action or portletid
							// The key is prefixed with the record id
							hashKey = Data.getDatabaseID() + ":" + hashKey;
							quote1 = attrString.indexOf("\"",attrString.indexOf("description="));
							quote2 = attrString.indexOf("\"",quote1 + 1);
							desc2 = attrString.substring(quote1 + 1,attrString.indexOf("\"",quote1 + 1));
							attrString = attrString.substring(0,quote1 + 1) + "{" + hashKey + "}" + attrString.substring(quote2,attrString.length());
							AltValHold.put(hashKey,desc2);
							descCount += 1;
						} //End if description=
						parsedString = parsedString + attrString;
					} //End While EnglishString.indexOf(startTag,

					descCount = 0;
					//Replace the placeholders with the translated or English descriptions
					String TempDesc = "";
					String listDesc = parsedString;
					String searchString = "{";
					int index = -1;
					while (listDesc.indexOf(searchString) > -1) {
						index = listDesc.indexOf(searchString);
						index = listDesc.indexOf("{");
						int endQ = listDesc.indexOf("}");
						TempDesc = listDesc.substring(index + 1,endQ);
						if (AdValHold.get(TempDesc) == null)
							listDesc = listDesc.substring(0,index) + (String)AltValHold.get(TempDesc) + listDesc.substring(endQ + 1,listDesc.length());
						else {
							if (((String)AdValHold.get(TempDesc)).equals("null"))
								listDesc = listDesc.substring(0,index) + (String)AltValHold.get(TempDesc) + listDesc.substring(endQ + 1,listDesc.length());
							else
								listDesc = listDesc.substring(0,index) + (String)AdValHold.get(TempDesc) + listDesc.substring(endQ + 1,listDesc.length());
						}
					} //End Change SCTemplate to correct values
					//Save the new presentation
					FinalValHold.put(Data.getDatabaseID(), listDesc);

				} //End While


				// Update the table with SCTEMPLATE fields
				HashMap FinalHoldData = FinalValHold;
			   	Iterator FinalKeyIterator = FinalHoldData.keySet().iterator();
			   	String n = "";

				if (ISOcolumnname != null)
					SQL = "update sctemplate set presentation = ?," + ISOcolumnname.toLowerCase() + " = '" + TargetLang + "' where contentuid = ?";
				else
					SQL = "update sctemplate set presentation = ? where contentuid = ?";

				pstmt = DBhandler.getConnection().prepareStatement(SQL);
				String FinalStringData;

				while (FinalKeyIterator.hasNext()) {

			       			n = (String)FinalKeyIterator.next();

								FinalStringData = (String) FinalHoldData.get(n);
								databaseUpdated = true;
		try{

								pstmt.setString(1,FinalStringData);
								pstmt.setString(2,n);
								pstmt.execute();
								updatedRecords++;



							} catch(SQLException ex)
							{
								while (ex != null) {
									DBhandler.writeToLog("SQL Error " + ex.getErrorCode());
			       					DBhandler.writeToLog("Error message: " + ex.getMessage());
			       					DBhandler.writeToLog("SQL: " + SQL );
			       					ex = ex.getNextException();
				   					}
				   					if (systemExit){
										if (updatedRecords == 0)
											DBhandler.setErrorCode(1);
										else
											DBhandler.setErrorCode(2);
									}
							}
				}
				pstmt.close();


			} catch(SQLException ex)
			{
				while (ex != null) {
					DBhandler.writeToLog("SQL Error " + ex.getErrorCode());
					DBhandler.writeToLog("Error message: " + ex.getMessage());
					ex = ex.getNextException();
				}
				if (systemExit){
					if (updatedRecords == 0)
						DBhandler.setErrorCode(1);
					else
						DBhandler.setErrorCode(2);
				}
			}

		}


	
		// Update maxvars, maxvartype depending on languageid
		

		DBhandler.writeToLog("Updating domains, second stage.");
		DBhandler.updateAllDomains(true, PMPName, TargetLang.toLowerCase(), localeForDomain, doNotTranslateList_Maxdemo);

		Connection con = DBhandler.getConnection();
		String languageName = null;

		String languageCode = TargetLang;

		String RegLanguagecode_SQL = "";
		try {
		    stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY); 

			RegLanguagecode_SQL = "select languagename from language where maxlangcode = '" + languageCode + "'";
			rs = stmt.executeQuery(RegLanguagecode_SQL);
			if(rs.next()) {
				languageName = rs.getString(1);
			}			
			rs.close();
			stmt.close();
			
		
		} catch(SQLException ex)
		{
			while (ex != null) {
								DBhandler.writeToLog("SQL Error " + ex.getErrorCode());
						DBhandler.writeToLog("Error message: " + ex.getMessage());
						DBhandler.writeToLog("SQL: " + RegLanguagecode_SQL );
						ex = ex.getNextException();
			}
			if (systemExit){
				if (updatedRecords == 0)
					DBhandler.setErrorCode(1);
				else
					DBhandler.setErrorCode(2);
			}	
		}	

		//Importing into the current base language, no base language switch
		if(DBhandler.getBaseLang().equals(languageCode)){
			if (databaseUpdated) {
				languageName = null;
			}
		}
		
		//Update the variables that hold translated domain values
		
		if(databaseUpdated){
			
			String WOSTATUSONASSIGNED_SQL = "";
			String WOSTATUSONASSIGNED = "";
			try {
			    stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				
				WOSTATUSONASSIGNED_SQL = "select value from synonymdomain where domainid = 'AMWOSTATUS' and maxvalue = 'COMPLETE'";
				rs = stmt.executeQuery(WOSTATUSONASSIGNED_SQL);
				if(rs.next()) {
					WOSTATUSONASSIGNED = DBhandler.SQLit(rs.getString(1));
				}			
				rs.close();
				
				WOSTATUSONASSIGNED_SQL = "update maxvars set varvalue ='" + WOSTATUSONASSIGNED + "' where varname = 'WOSTATUSONASNTCOMP'";
				stmt.execute(WOSTATUSONASSIGNED_SQL);
			
				WOSTATUSONASSIGNED_SQL = "update maxvartype set defaultvalue ='" + WOSTATUSONASSIGNED + "' where varname = 'WOSTATUSONASNTCOMP'";
				stmt.execute(WOSTATUSONASSIGNED_SQL);
			
				
				updatedRecords = updatedRecords + 1;
				stmt.close();
			} catch(SQLException ex)
			{
				while (ex != null) {
									DBhandler.writeToLog("SQL Error " + ex.getErrorCode());
							DBhandler.writeToLog("Error message: " + ex.getMessage());
							DBhandler.writeToLog("SQL: " + WOSTATUSONASSIGNED_SQL );
							ex = ex.getNextException();
				}
				if (systemExit){
					if (updatedRecords == 0)
						DBhandler.setErrorCode(1);
					else
						DBhandler.setErrorCode(2);
				}	
			}	
			
			String REGSTATUS_SQL = "";
			String REGSTATUS = "";
			try {
			    stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY); 
				
				REGSTATUS_SQL = "select value from synonymdomain where domainid = 'MAXUSERSTATUS' and maxvalue = 'NEWREG'";
				rs = stmt.executeQuery(REGSTATUS_SQL);
				if(rs.next()) {
					REGSTATUS = DBhandler.SQLit(rs.getString(1));
				}			
				rs.close();
				
				REGSTATUS_SQL = "update maxvars set varvalue ='" + REGSTATUS + "' where varname = 'REGSTATUS'";
				stmt.execute(REGSTATUS_SQL);
			
				REGSTATUS_SQL = "update maxvartype set defaultvalue ='" + REGSTATUS + "' where varname = 'REGSTATUS'";
				stmt.execute(REGSTATUS_SQL);
			
				
				updatedRecords = updatedRecords + 1;
				stmt.close();
			} catch(SQLException ex)
			{
				while (ex != null) {
									DBhandler.writeToLog("SQL Error " + ex.getErrorCode());
							DBhandler.writeToLog("Error message: " + ex.getMessage());
							DBhandler.writeToLog("SQL: " + REGSTATUS_SQL );
							ex = ex.getNextException();
				}
				if (systemExit){
					if (updatedRecords == 0)
						DBhandler.setErrorCode(1);
					else
						DBhandler.setErrorCode(2);
				}	
			}
			
			String LOCALE_SQL = "";
			try {
			    stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY); 
				
				LOCALE_SQL = "update synonymdomain set value = 'en' where valueid ='LOCALE|en'";
				stmt.execute(LOCALE_SQL);
			
								
				updatedRecords = updatedRecords + 1;
				stmt.close();
			} catch(SQLException ex)
			{
				while (ex != null) {
									DBhandler.writeToLog("SQL Error " + ex.getErrorCode());
							DBhandler.writeToLog("Error message: " + ex.getMessage());
							DBhandler.writeToLog("SQL: " + LOCALE_SQL );
							ex = ex.getNextException();
				}
				if (systemExit){
					if (updatedRecords == 0)
						DBhandler.setErrorCode(1);
					else
						DBhandler.setErrorCode(2);
				}	
			}
		}
		
		
		if ((languageName != null)&&(databaseUpdated)) {
			DBhandler.writeToLog("Updating Base Language.");
			
			String maxvars_SQL = "";
			try {
			    stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY); 
			
			
				String OLDLanguageCode = DBhandler.getBaseLang();
				
				maxvars_SQL = "update language set enabled = 0 where maxlangcode ='"+ OLDLanguageCode +"'";
				stmt.execute(maxvars_SQL);							
				updatedRecords = updatedRecords + 1;
				
				maxvars_SQL = "update language set enabled = 1 where maxlangcode ='"+ languageCode +"'";
				stmt.execute(maxvars_SQL);							
				updatedRecords = updatedRecords + 1;
					
				
				maxvars_SQL = "update maxvars set varvalue ='"+languageCode+"' where varname = 'BASELANGUAGE'";
				stmt.execute(maxvars_SQL);							
				updatedRecords = updatedRecords + 1;
			
			
				maxvars_SQL = "update maxvars set varvalue ='"+DBhandler.SQLit(languageName)+"' where varname = 'LOCAL_LANGUAGE'";
				stmt.execute(maxvars_SQL);
				updatedRecords = updatedRecords + 1;
			
			
				maxvars_SQL = "update maxvartype set defaultvalue ='"+DBhandler.SQLit(languageName)+"' where varname = 'LOCAL_LANGUAGE'";
				stmt.execute(maxvars_SQL);				
				updatedRecords = updatedRecords + 1;
				
				maxvars_SQL = "update maxvartype set defaultvalue ='"+languageCode+"' where varname = 'BASELANGUAGE'";
				stmt.execute(maxvars_SQL);			
				updatedRecords = updatedRecords + 1;
								
				stmt.close();
			
				// Let's special case language columns
				DBhandler.writeToLog("Updating special cases for switching Base Language.");
				DBhandler.updateSpecialLangcodeColumns(languageCode, OLDLanguageCode);
			
			} catch(SQLException ex)
			{
				while (ex != null) {
					DBhandler.writeToLog("SQL Error " + ex.getErrorCode());
	       				DBhandler.writeToLog("Error message: " + ex.getMessage());
	       				DBhandler.writeToLog("SQL: " + maxvars_SQL );
	       				ex = ex.getNextException();
     				}
				if (systemExit){
					if (updatedRecords == 0)
						DBhandler.setErrorCode(1);
					else
						DBhandler.setErrorCode(2);
				}	
			}	

			
		}
		
		// Are we running Maxdemo, then run the Start Center Reset code.
		
		if (DBhandler.isDatabaseMaxdemo()){
			DBhandler.writeToLog("Resetting the Start Center tables.");
			DBhandler.resetStartCenter();
		}
		
		
		// Update the text search engine
		DBhandler.updateTextSearchIndex();
		
		DBhandler.writeToLog("Import finished.");
	}

}

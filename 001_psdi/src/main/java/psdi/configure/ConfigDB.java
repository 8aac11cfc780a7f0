package psdi.configure;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.TreeSet;

import psdi.app.configure.ConfigureServiceRemote;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * Configure the database according to changes in the metadata.
 * This includes creating, rebuilding etc tables, and changing
 * views, indexes and storage partitions.
 */
public class ConfigDB extends CommonShell implements UpgConstants
{
	boolean upgrade = false;             //whether or not this is an upgrade environment
    boolean bypassTextSearchForUpgrade = false;
	boolean launchRestore = false;       //whether or not this class should call RestoreFromBackup
	RestoreFromBackup restoreClass = null;  //object to callout to RestoreFromBackup class
	TreeMap cfgObjects = null;           //cached metadata tree info
	TreeMap cfgIndexes = null;           //cached index metadata
    TreeMap<String, String> rebuiltTables = new TreeMap();   //cached list of rebuilt tables needing data restore
    TreeSet<String> badTriggers = new TreeSet();             //cached list of triggers that didn't get re-enabled properly
	String calloutSubdir = "";           //subdirectory in /psdi/upgrade for all callout classes
	TextSearch textSearchHelper = null;  //object to handle text search changes
    boolean db2TextScript = false;
    protected File db2TextFile = null;
    protected PrintStream db2TextOut = null;
    protected File db2TextFile2 = null;
    protected PrintStream db2TextOut2 = null;
    boolean srTableExists = true;


    public ConfigDB()
    {
    }


    public ConfigDB(MXServer server)
    {
        super(server);
    }


    /**
     * Set the callout sub directory in /psdi/upgrade -- for upgrade support only.
     */
	public void setUpgradeCallout(String val)
	{
		calloutSubdir = val;
	}


	/**
	 * Run the process.
	 */
 	public void process() throws Exception
	{
        // An upgrade builds its own Util on the same connection and schema owner. This must happen
        // before TextSearch is created on the next line, because TextSearch is given util.
        if (upgrade) //upgrade version wants to use common util object
        {
            util = new Util(con, null, schemaOwner);
        }

        textSearchHelper = new TextSearch(util, con, this);  //tell text search what util is being used

        if (db2TextScript)
            textSearchHelper.setDB2PrintStream(db2TextOut, db2TextOut2);

        setSRTableExists();	

        try  //catch rollback for any exception
        {
            // A false result has already shown its reason. Returning here leaves the database
            // unchanged and the configuring marker unset.
            if (!checkForBackup())
                return; //if return, no modifications are made to database

            if(fullConfig)
                textSearchHelper.stopTextSearchJobs(false, !upgrade);   //must stop text search job if any

            // The marker is committed before any DDL. If the run fails it stays set, and it is
            // cleared only at the end when no table still awaits a data restore.
            doSql(util.setConfigInProcess(true));  //set the marker maxvar saying that we are running configdb

            if (mxs != null)  //only notify the maximo server if we are running configdb from it and not from the script
            {
                mxs.reloadMaximoCache("MAXVARS", "CONFIGURING", true);
            }

            doSql("commit");

            adjustMetadata();

            // adjustMetadata rewrites cfg rows, so it must run before spaceCheck and getMetadata
            // read them.
            if (!spaceCheck())  //must check space before calling getMetadata
                return;

            // cfgObjects keeps the CHANGED flags as they were at this point. The later steps and
            // the reminders rely on that, even after refreshAttributes and refreshObjects set the
            // rows to 'N'.
            getMetadata();   //retrieve configuration meta data
            configureTables(); //create, rebuild tables
	        configureViews();  //create, drop views
            refreshAttributes(); //synchronize metadata attributes changes
            refreshObjects();    //synchronize metadata objects changes
            configureIndexes();  //create, rebuild and drop indexes based on changes in meta data
            doLastUpdates();   //update maxvars, etc

            if(fullConfig && !bypassTextSearchForUpgrade)
                textSearchHelper.restartTextJobs();   //must start text search job if any

            if (db2TextScript)
            {
                db2TextOut.flush();
                db2TextOut.close();
                db2TextOut2.flush();
                db2TextOut2.close();
            }

            showLastMessages();  //remind users about recommended actions
        }
        catch(Exception e)
        {
            // The rollback only undoes work since the last commit. Tables already committed by
            // doCommit stay changed, and the original exception is rethrown.
            try
            {
                con.rollback();
            }
            catch (Exception ex) {}  //just in case of lost connection

            throw e;
        }

	    //commit unless the last statement issued was already a commit or a full text command
		if( (!lastSqlIssued.equalsIgnoreCase("commit")) &&   //not full text command
		    (!lastSqlIssued.startsWith("sp_fulltext"))	)
		{
			doCommit();
		}

        // The restore runs after the final commit, so it sees the rebuilt tables and their
        // restoredata flags.
        if (launchRestore)
        {
            callRestoreFromBackup();
        }

        // While any table is still flagged for data restore, for example when -r was not given,
        // the configuring marker stays set.
        if (!util.rowFound(util.getUnrestoredTables(null)))
        {
            doSql(util.setConfigInProcess(false));  //clear the marker maxvar saying that we are running configdb
            doSql("commit");
            if (mxs != null)  //only notify the maximo server if we are running configdb from it and not from the script
            {
                mxs.reloadMaximoCache("MAXVARS", "CONFIGURING", true);
            }
        }

        // The maps are reset to empty rather than null, so reminder methods called later on this
        // instance find nothing.
        cfgObjects = new TreeMap();  //free up memory in case rerun from same session
        cfgIndexes = new TreeMap();  //=
	}


    HashSet objectNames = new HashSet(); //The following are only used if only some objects are configured
    String objectNamesStr = ""; //formated list of objects
    boolean fullConfig = true; //if true then all objects are configured

    /**
     * This switches to partial configuration. Only the named objects are built, configureIndexes
     * and updateStoragePartition do nothing, and objectNamesStr feeds the SQL IN lists. The set
     * {X, Y} gives "'X','Y'" in set iteration order.
     */
    public void setObjectNames(HashSet objects)
    {
        fullConfig = false;
        objectNames = objects;
        objectNamesStr = "";
        cfgObjects = new TreeMap();
        cfgIndexes = new TreeMap();

        for (Iterator i = objects.iterator(); i.hasNext();)
        {
            String objectName = (String)i.next();
            if (!objectNamesStr.equals(""))
                objectNamesStr += ",";

            objectNamesStr += "'" + objectName + "'";
        }
    }


    public void setSRTableExists() throws Exception
	{
        srTableExists = util.nativeTableExists("securityrestrict");
	}


	/**
	 * Check if backups need to be restored or if backup tables are old or objects exist
	 * without attributes.  In all these cases no changes are made.
	 */
   public boolean checkForBackup() throws Exception
    {
		//if nothing is changing don't continue
		if( (!util.rowFound("select * from maxobjectcfg where changed != 'N'") ) &&
			(!util.rowFound("select * from maxsysindexes where changed != 'N'")) )
		{
			showMsg(getDisplayMessage("NothingToConfigure"));
			return false;
		}

		//if backups have not been restored dont continue
		if(util.rowFound(util.getUnrestoredTables(null)))
		{
			showMsg(getDisplayMessage("MustRunRestore"));
			return false;
		}

		//if backup tables need to be dropped dont continue
		if(util.rowFound(util.getOldBackupTables(null)))
		{
			showMsg(getDisplayMessage("MustDropBackup"));
			return false;
		}

		//if an object exists with no attribute that is not being removed dont continue
		String badObject = util.selectString("select objectname from maxobjectcfg where " +
					"changed != 'R' " +
					"and objectname not in (select objectname from maxattributecfg where changed != 'R')");
		if(badObject != null)
		{
			Object[] params = new Object[1];
  			params[0] = badObject;
			showMsg(getDisplayMessage("ObjectWithoutAttributes", params));
			return false;
		}

		//if a persistent object exists with no persistent attribute dont continue
		badObject = util.selectString("select objectname from maxobjectcfg where " +
					"changed != 'R' " +
					"and persistent = 1 " +
					"and objectname not in (select objectname from maxattributecfg where changed != 'R' and persistent = 1)");
		if(badObject != null)
		{
			Object[] params = new Object[1];
  			params[0] = badObject;
			showMsg(getDisplayMessage("ObjectWithoutPersistentAttributes", params));
			return false;
		}

		//if any long native index names exist notify user and dont continue
		if(util.longIndexNamesExist(null))
		{
			showMsg(getDisplayMessage("LongIndexNames"));
			return false;
		}

        if (util.dupIndexNamesExist(null, null))
        {
            showMsg(getDisplayMessage("DupNativeIndexNames"));
            return false;
        }

        if (!extraPrechecks())
            return false;

		// The running-server check applies only outside an upgrade, and only when not started from
		// within the server (mxs is null).
		if (!upgrade)  //in upgrade environment, server must be down -- but should check it in all others
		{
			if (mxs == null)
			{
				if (util.mxServerIsUp(null))
				{
					showMsg(getDisplayMessage("MXServerUpError", new String[] {"ConfigureDB"}));
					return false;
				}
			}
		}

		return true;
	}


    /**
     * This returns false on the first conflict found, after showing one message for it. Upgrade
     * runs skip all of these checks.
     */
    private boolean extraPrechecks() throws Exception
    {
        if (upgrade) //upgrade takes care of many of these conditions
            return true;

        Statement s = null;
		ResultSet rs = null;
		String tablename = null;
        String columnname = null;
        String sql = null;

        try
        {
            s = util.createStatement();

            // Imported tables are excluded because they are expected to exist already.
            sql = "select entityname from  maxobjectcfg " +
                " where isview = 0 and changed = 'I' " +
                " and persistent = 1 and imported = 0";

            rs = s.executeQuery(sql);
            while(rs.next())  //does any table already exist
            {
                tablename = rs.getString(1);
                if(util.nativeTableExists(tablename))
                {
                    showMsg(getDisplayMessage("CANTADDTABLE") + " " + tablename);
                    return false;
                }
            }

            rs.close();

            // These are new columns on tables that are neither new nor being removed; new tables
            // were checked above.
            sql = "select a.entityname, a.columnname from maxattributecfg a, " +
                " maxobjectcfg o " +
                " where a.objectname = o.objectname and a.changed = 'I' and a.persistent = 1 and " +
                " o.changed != 'I' and o.changed != 'R' and o.isview = 0";

            rs = s.executeQuery(sql);
            while(rs.next())  //does any column already exist
            {
                tablename = rs.getString(1);
                columnname = rs.getString(2);
                if(util.nativeColumnExists(tablename, columnname))
                {
                    showMsg(getDisplayMessage("CANTADDCOLUMN") + " " + tablename + "." + columnname);
                    return false;
                }
            }

            rs.close();

            // On dbIn 2 any partition other than PRIMARY is reported as a problem. Elsewhere, each
            // partition named must exist natively.
            if (dbIn != 2)
            {
                sql = "select distinct t.storagepartition from maxtablecfg t, maxobjectcfg o " +
                     " where t.tablename = o.entityname and o.changed not in ('N','R') and o.imported = 0";

                rs = s.executeQuery(sql);
                while(rs.next())  //does user have quota to create objects?
                {
                    String partitionName = rs.getString(1);
                    if (!util.nativeSpaceExists(partitionName))
                    {
                        Object[] params = new Object[1];
                        params[0] = partitionName;
                        showMsg(getDisplayMessage("TablespaceProblem", params));
                        return false;
                    }
                }

                rs.close();

                sql = "select distinct storagepartition from maxsysindexes where changed not in ('N','D')";
                rs = s.executeQuery(sql);
                while(rs.next())
                {
                    String indexPartition = rs.getString(1);
                    if (!util.nativeSpaceExists(indexPartition))
                    {
                        Object[] params = new Object[1];
                        params[0] = indexPartition;
                        showMsg(getDisplayMessage("TablespaceProblem", params));
                        return false;
                    }
                }

                rs.close();
            }
            else
            {
                String partitionName = null;

                sql = "select t.storagepartition from maxtablecfg t, maxobjectcfg o " +
                     " where t.tablename = o.entityname and o.changed not in ('N','R') and o.imported = 0  " +
                     "and t.storagepartition != 'PRIMARY'";

                partitionName = util.selectString(sql);

                if (partitionName != null)
                {
                    Object[] params = new Object[1];
                    params[0] = partitionName;
                    showMsg(getDisplayMessage("TablespaceProblem", params));
                    return false;
                }


                sql = "select storagepartition from maxsysindexes  where changed not in ('N','D') and storagepartition != 'PRIMARY'";

                partitionName = util.selectString(sql);
                if (partitionName != null)
                {
                    Object[] params = new Object[1];
                    params[0] = partitionName;
                    showMsg(getDisplayMessage("TablespaceProblem", params));
                    return false;
                }
            }

 			//check major view parts
			 sql = "select objectname from maxobjectcfg where changed not in ('N','R') " +
								  "and isview = 1";

			rs = s.executeQuery(sql);
			while(rs.next())
			{
				String objectname = rs.getString(1);

				// Building the create statement checks each changed view definition; its exception
				// message is shown and the run stops.
				TreeMap tree = util.getObjectMeta(objectname, true, true, false, true,
					false, false, true);  //use new TreeMap cause the global one might not be refreshed yet.

				if(tree != null)
				{
					if (tree.containsKey(objectname))
					{
						HashMap viewInfo = (HashMap)tree.get(objectname);

						try
						{
							util.buildCreateViewStatement(viewInfo, false, false);
						}
						catch (Exception e)
						{
							showMsg(e.getMessage());
							return false;
						}
					}
				}
    		}
            rs.close();
		}
        finally //clean up jdbc objects when finished
        {
            if (s != null)
            {
            	s.close();
                s = null;
            }
        }

        return true;
	}


	/**
	 * Mark the key attribute of new user defined tables as auto-numbered and
	 * flag view columns (and their attributes) whose table columns are being removed.
	 */
	public void adjustMetadata() throws Exception
	{
	  	String sql =
			new StringBuilder().append("select objectname, entityname from maxobjectcfg where changed = 'I' ").
			append(" and userdefined = ").append(sYes).
			append(" and siteorgtype not in (select value from synonymdomain where ").
			append("       domainid = 'SYNONYMDOMAIN' and maxvalue = 'SYSTEM')").
			append(" and isview = ").append(sNo).
			append(" and persistent = ").append(sYes).toString();

		Statement s = util.createStatement();
		ResultSet rs = s.executeQuery(sql);
		while(rs.next())
		{
			String objectname = rs.getString(1);
			String tablename = rs.getString(2);
			String attributename = util.getKeyAttribute(objectname, tablename);
			if(attributename != null)
			{
                // canautonum is set only when the key column is not also the table's unique
                // column.
                doSql("update maxattributecfg set canautonum = " + sYes + " where objectname = '" + objectname +
                    "' and attributename = '" + attributename + "'" +
                    " and not exists (select 1 from maxtablecfg where tablename = maxattributecfg.entityname and " +
                    " uniquecolumnname is not null and uniquecolumnname = maxattributecfg.columnname)");
			}
  		}
		rs.close();
		s.close();

        // Order matters here. View columns whose base column is going away (ROWSTAMP excluded) are
        // flagged 'R' first, then the view attributes matching those columns are flagged 'R'.
        doSql("update maxviewcolumncfg set changed = 'R' where tablecolumnname is not null  " +
              "and tablecolumnname != 'ROWSTAMP' and not exists  " +
              "(select * from maxattributecfg where entityname = tablename and columnname =  " +
              "   tablecolumnname and changed != 'R')");

        doSql("update maxattributecfg set changed = 'R' where exists  " +
              "(select * from maxviewcolumncfg where viewname = entityname and viewcolumnname = columnname  " +
              "   and changed = 'R')");
	}


	/**
	 * Check to see if there is sufficient space in each tablespace for creating/rebuilding
	 * objects. If not, print an error with the necessary space.
	 */
	public boolean spaceCheck() throws Exception
	{
		String[] spaceCheck = null;
		try
		{
			spaceCheck = util.spaceCheckForDBConfig();
		}
		catch (MXApplicationException me)
		{
			showMsg(getDisplayMessage(me.getErrorKey(), me.getParameters()));
			return false;
		}
		catch (Exception e)
		{
			showMsg(getDisplayMessage("SpaceCheckFailed") + " " + e.getMessage());
			return false;
		}

		// A non-null result means a shortfall. Elements 1 and 0 go into the message in that order.
		if(spaceCheck != null)
		{
			showMsg(getDisplayMessage("InsufficientSpaceForConfig", new String[]{spaceCheck[1], spaceCheck[0]}));

			return false;
		}

		return true;
	}


	/**
	 * Fetch the configuration metadata.
	 */
	public void getMetadata() throws Exception
	{
		showMsg(getDisplayMessage("GettingMetadata"));
		cfgObjects = util.getObjectMeta(null, true, false, true, true, false, false, false);
		cfgIndexes = util.getIndexMeta(null, true);
	}


	/**
         * Create, rebuild or alter tables.
         */
	public void configureTables() throws Exception
	{
		showMsg(getDisplayMessage("ConfiguringTables"));
		upgradeCallout("configureTables", "01", null);

		for (Iterator i = cfgObjects.keySet().iterator(); i.hasNext();)
		{
	 		String objectname = (String)i.next();
	 		HashMap objInfo = (HashMap)cfgObjects.get(objectname);
	
			boolean persistent = ((String)objInfo.get("PERSISTENT")).equals(sYes);
			boolean isView = ((String)objInfo.get("ISVIEW")).equals(sYes);
			boolean imported = ((String)objInfo.get("IMPORTED")).equals(sYes);

			if (fullConfig || objectNames.contains(objectname))
			{
				if (persistent && (!isView))
				{
					String tablename = (String)objInfo.get("ENTITYNAME");
					String objChanged = (String)objInfo.get("CHANGED");

					// 'R' drops the table (only when not imported), 'I' creates it, 'M' rebuilds
					// it through a backup table, and 'A' alters it in place.
					if(objChanged.equals("R"))
					{
						if(!imported)
							dropTable(tablename);
                        
                        if (srTableExists)
    						doSql("delete from securityrestrict where objectname = '" + objectname + "'");
					}
					else if(objChanged.equals("I"))
						createTable(objInfo);
					else if(objChanged.equals("M"))
					{
						String tempTbName = util.getBackupTableName(tablename);
						rebuildTable(tempTbName, objInfo);
					}
					else if(objChanged.equals("A"))
						alterTable(objInfo);

                    // Text search is adjusted here only for new or unchanged tables, and for
                    // unchanged ones only on a full run. alterTable makes its own adjustment.
                    if (!objChanged.equals("R") && !objChanged.equals("M") && !objChanged.equals("A"))
                    {
                        if(!bypassTextSearchForUpgrade && (fullConfig || objChanged.equals("I")))
        					textSearchHelper.adjustTextSearchOneTable(objInfo);
                    }
                }
                else if (isView && (!imported) && ((String)objInfo.get("CHANGED")).equals("R"))
				{
                    String viewname = ((String)objInfo.get("ENTITYNAME")).toLowerCase();
                    if (util.nativeViewExists(viewname))
    					doSql("drop view " + viewname);
                }
            }
        }


        // The db2text statements run after all tables are done. They are either written to both
        // script files or run as outside commands, because they are not SQL.
        ArrayList list = util.db2textAlterIndexes();
  		if (!list.isEmpty())
        {
            for (int xx=0; xx<list.size(); xx++)
            {
                String sql = (String)list.get(xx);
                if (db2TextScript)
                {
                    db2TextOut.print(sql);
                    db2TextOut.println();
                    db2TextOut2.print(sql);
                    db2TextOut2.println();
                }
                else
                {
                    execRuntime(sql);   //run outside the SQL connection
                }
            }
        }

		upgradeCallout("configureTables", "02", null);
	    doCommit();
	}


	/**
	 * Drop the physical table that corresponds to the metadata "tablename".
	 */
	public void dropTable(String tablename) throws Exception
	{
        showMsg(getDisplayMessage("DroppingTable", new String[] {tablename}));
        upgradeCallout("dropTable", null, tablename);

		if(util.nativeTableExists(tablename.toLowerCase()))
			doSql("drop table " + tablename.toLowerCase());
	}


	/**
	 * Create the table that corresponds to the metadata "tablename".
	 */
	public void createTable(HashMap objInfo) throws Exception
	{
		String tablename = (String)objInfo.get("ENTITYNAME");
		String objectname = (String)objInfo.get("OBJECTNAME");

		upgradeCallout("createTable", "01", tablename);

		TreeMap attrsTemp = (TreeMap)objInfo.get("$ATTRIBUTES");
  		TreeMap attrs = (TreeMap)attrsTemp.get("$MAXATTRIBUTES");
		boolean bImported = ((String)objInfo.get("IMPORTED")).equals(sYes);
		boolean bAddRowstamp = ((String)objInfo.get("ADDROWSTAMP")).equals(sYes);
		String dbstoragepartition = (String)objInfo.get("STORAGEPARTITION");
		String uniqueColumnName = (String)objInfo.get("UNIQUECOLUMNNAME");

     	// lastSeqNo stays 0 unless an imported table has its unique column filled. A value of -1
     	// from addUniqueColumnToImportedTable suppresses both the primary key index and the unique
     	// index creation below (the ">= 0" checks).
     	int lastSeqNo = 0;
		String uniqueSequenceName = null;
        HashSet<String> otherSequenceNames = new HashSet();
		String sql = null;

		showMsg(getDisplayMessage("CreatingTable", new String[] {tablename}));

		//if unique column name exists, get the info for it
  		if(uniqueColumnName != null  && (!uniqueColumnName.equals("")))
		{
			sql = "select sequencename from maxsequence where tbname = '" +
				tablename.toUpperCase() + "' and " + "name = '" + uniqueColumnName.toUpperCase() + "'";

			uniqueSequenceName = util.selectString(sql);
        }

        //support multiple autonumbers -- only create sequence -- triggers should already exist
    	Statement s = null;
		ResultSet rs = null;

        try
        {
        	sql = "select sequencename from maxsequence where tbname = '" +
        		tablename.toUpperCase() + "'";
        	if (uniqueColumnName != null)
        		sql += " and " + "name != '" + uniqueColumnName.toUpperCase() + "'";

            s = con.createStatement();
            rs = s.executeQuery(sql);

            while (rs.next())
            {
                otherSequenceNames.add(rs.getString(1));
            }
        }
        finally //clean up jdbc objects when finished
        {
            if (s != null)
			{
            	s.close();
			}
        }

        String ixSpace = dbstoragepartition;
        if (dbIn == 3)
        {
            String temp = util.getUniqueIndexSpace(tablename, dbstoragepartition);
            if (temp != null)
                ixSpace = temp;
        }

		// Non-imported tables are created from metadata. Imported tables already hold data, so
		// they only get the rowstamp and unique column added, and their index metadata is read
		// back from the native table.
		if (!bImported)
		{
            sql = util.buildCreateTableStatement(objInfo, false, false, dbstoragepartition, false);
			if (dbIn == 3 && ixSpace != null)
            {
                sql += " index in " + ixSpace;
            }
			doSql(sql);

			if(bAddRowstamp)
				createRowstampTrigger(tablename);
		}
		else
		{
			if(bAddRowstamp)
				addRowstamp(tablename);

			if(uniqueColumnName != null && (!uniqueColumnName.equals("")))
			{
				//need to populate unique column value
				lastSeqNo = addUniqueColumnToImportedTable(tablename, uniqueColumnName, uniqueSequenceName, attrs);

				// On dbIn 2 the rows were numbered 0 to n-1, so maxreserved is set to n. For
				// example, 250 rows give maxreserved 250, and later numbering starts past them.
				if (dbIn == 2 && lastSeqNo > 0)  //for sql server need to update the maxreserved value
				{
                    if (uniqueSequenceName != null)
                    {
    					doSql("update maxsequence set maxreserved = " + lastSeqNo +
    							  " where sequencename = '" + uniqueSequenceName + "'");
                    }
				}
    		}

            ArrayList indexSql = util.getSysIndexRefresh(tablename, null);  //refresh index metadata from the imported table
            doSql(indexSql);
        }

 		//make sure the table has a primary key index
		if(!util.indexMetaExistsForPrikeycolseq(objectname, tablename, true) && lastSeqNo >= 0)
		{
			TreeMap<Integer, String> keyAttrs = new TreeMap();
			int xx = 0;
            for (Iterator i = attrs.keySet().iterator(); i.hasNext();)
			{
				String key = (String)i.next();
				HashMap attrInfo = (HashMap)attrs.get(key);
				String prikeycolseq = (String)attrInfo.get("PRIMARYKEYCOLSEQ");
				String attrChanged = (String)attrInfo.get("CHANGED");

				if((prikeycolseq != null) && (!prikeycolseq.equals("")) &&
					(attrChanged != null) && (!attrChanged.equals("R")))
				{
					keyAttrs.put(new Integer(prikeycolseq), (String)attrInfo.get("COLUMNNAME"));
					xx++;
				}
			}

			if(xx > 0)
			{
                String[] keyAttrArray = new String[xx];
                xx = 0;
				for (Iterator i = keyAttrs.keySet().iterator(); i.hasNext(); xx++)
				{
					Integer key = (Integer)i.next();
					String colName = (String)keyAttrs.get(key);
					keyAttrArray[xx] = colName;
				}

				ArrayList sysindexes = util.addIndex(tablename, keyAttrArray, "1", true, ixSpace);
				doSql(sysindexes);
			}
		}

        if (uniqueColumnName != null && !uniqueColumnName.equals(""))
        {
		    //create key constraint for unique column if it does not exist
		    sql = "select i.name from maxsysindexes i, maxsyskeys k " +
					"where i.tbname = '" + tablename.toUpperCase() + "' " +
					"and i.name = k.ixname " +
					"and k.colname = '" + uniqueColumnName.toUpperCase() + "' " +
					"and colseq = 1 " +
					"and not exists (select * from maxsyskeys where maxsyskeys.ixname = i.name and maxsyskeys.colseq != 1)";

		    // dbIn 3 names its primary key itself, so the metadata is aligned to that native index
		    // instead of adding a unique index.
		    if (dbIn != 3)
            {
    		    if(!util.rowFound(sql) && lastSeqNo >= 0)  //no unique index on the unique column.
    		    {
    			    ArrayList sysindexes = util.addIndex(tablename, new String[]{uniqueColumnName}, "2", true, ixSpace);
    			    doSql(sysindexes);
    		    }
    	    }
            else
            {
                updatePrimaryKeyNameForDB2(tablename, uniqueColumnName, ixSpace);
            }

            // Sequences are created on every database except dbIn 2, and the same rule applies to
            // the other sequences below.
            if (uniqueSequenceName != null && dbIn != 2)
            {
                doSql(util.createOneSequenceFromMaxSequence(uniqueSequenceName));
            }
        }

        //create other sequences
		if (!otherSequenceNames.isEmpty())
        {
            if (dbIn != 2)
            {
                for (Iterator i = otherSequenceNames.iterator(); i.hasNext();)
                {
                	String seqName = (String)i.next();
                    doSql(util.createOneSequenceFromMaxSequence(seqName));
                }
            }
        }

        doCommit();

        upgradeCallout("createTable", "02", tablename);
	}


	/**
	 * Take an imported table and add a rowstamp column and trigger to it.
	 */
 	 public void addRowstamp(String tablename) throws Exception
	 {
		// On dbIn 1 the trigger fills every row before NOT NULL is applied; applying it first
		// would fail on existing rows. dbIn 2 only adds the column.
		if (dbIn == 1)
        {
            doSql(util.getAddRowstampSql(tablename));
            createRowstampTrigger(tablename);
            doSql("update " + tablename.toLowerCase() + " set rowstamp = null"); //force rowstamp to be assigned by trigger
            doSql("alter table " + tablename.toLowerCase() + " modify rowstamp not null");  //make not null after the fact
        }
        else if (dbIn == 2)
            doSql(util.getAddRowstampSql(tablename));
        else if (dbIn == 3)
        {
            doSql(util.getAddRowstampSql(tablename));
            createRowstampTrigger(tablename);
            doSql("update " + tablename.toLowerCase() + " set rowstamp = null"); //force rowstamp to be assigned by trigger
            doSql("alter table " + tablename.toLowerCase() + " alter column rowstamp drop default");  //remove the default after the fact
        }
    }


	/**
	 * Add a unique column to an imported table whos data was just loaded.
	 * Return value is next available non reserved sequence no.
	 */
	public int addUniqueColumnToImportedTable(String tablename,
						String uniqueColumnName, String sequenceName, TreeMap attrs) throws Exception
	{
		// The return value is -1 when the column metadata or sequence is missing, or when dbIn 2
		// has no unique index to match rows by; callers then skip key index creation. It is 0 when
		// the column already exists, the table is empty, or the rows were filled from a sequence.
		// Otherwise it is the number of rows numbered.
		int lastSeqNo = 0;
        String sql = null;
		HashMap colInfo = util.getColumnInfo(attrs, uniqueColumnName);
		if(colInfo == null)
		{
			return -1; //something is wrong
		}

		if(util.nativeColumnExists(tablename, uniqueColumnName))
		{
			return 0;  //table is already modified
		}

		//see if table is empty
		boolean tableIsEmpty = false;
        // Emptiness is not checked on dbIn 2, so there the column is always added as nullable
        // first.
        if (dbIn != 2)
            tableIsEmpty = util.tableIsEmpty(tablename);

		//add keyed, nullable and primary key info
		String keyColSql = util.buildColumnLine(colInfo, false, false, true);
		sql = "alter table " + tablename.toLowerCase() + " add " + keyColSql;
		// NOT NULL can be added at once only when there are no rows, or on dbIn 3, where the
		// temporary default 0 gives the existing rows a value.
		if(tableIsEmpty || dbIn == 3)
        {
            sql += " not null";
            if (dbIn == 3) //put in temp default to make sure existing rows will have a value
                sql += " default 0";
        }

        doSql(sql);


        // For an empty table on dbIn 3, the temporary default is removed straight away, because no
        // rows needed it.
        if (tableIsEmpty && dbIn == 3)
        {
            sql = "alter table " + tablename + " alter " + uniqueColumnName + " drop default";
        	doSql(sql);
        }


        if (tableIsEmpty)  //all done
            return 0;

        //non SQL Server databases populate the new column from its sequence
		if (dbIn != 2)
		{
			if(sequenceName == null)
            {
				return -1;  //something should have matched
            }

			doSql(util.createOneSequenceFromMaxSequence(sequenceName));

			//populate the new key column with the next unique value
            sql = "update " + tablename + " set " + uniqueColumnName + " = ";
            // Every row gets the next sequence value in a single update. The column is made not
            // null (or, on dbIn 3, loses its default) only after that.
            if (dbIn == 1)
            {
                sql = sql + sequenceName + ".nextval";
            }
            else if (dbIn == 3)
            {
                sql = sql + "NEXTVAL FOR " + sequenceName;
            }

			doSql(sql);

            //now make the column not null
            if (dbIn != 3)
            {
                doSql("alter table " + tablename.toLowerCase() + " modify " + uniqueColumnName.toLowerCase() + " not null");
            }
            else
            {
               sql = "alter table " + tablename + " alter " + uniqueColumnName + " drop default";
            	doSql(sql);
            }

			return 0;
		}
		else
		{

			// On dbIn 2 there is no sequence, so each row is matched through the first unique
			// index and numbered in turn.
			ArrayList indexSql = util.getSysIndexRefresh(tablename, null);
			doSql(indexSql);

			//get a list of all unique indexes
			TreeMap indexMeta = util.getIndexMeta(tablename, false);
            Iterator i;
   	  		HashSet<String> uniqueKeyCols = new HashSet();
			String uniqueVal = "U";
			for (i = indexMeta.keySet().iterator(); i.hasNext();)
			{
				String ixname = (String)i.next();
				HashMap ixInfo = (HashMap)indexMeta.get(ixname);

				boolean unique = ((String)ixInfo.get("UNIQUERULE")).equals(uniqueVal);

				// indexMeta is a TreeMap, so "first" means the unique index whose name sorts
				// first.
				if(unique)  //use the first unique index only
				{
					TreeMap<String, HashMap<String, String>> keyTree = (TreeMap<String, HashMap<String, String>>)ixInfo.get("$MAXSYSKEYS");
                    for (Iterator keyValues = keyTree.values().iterator(); keyValues.hasNext();)
                    {
                        HashMap<String, String> keyInfo = (HashMap<String, String>)keyValues.next();
                        uniqueKeyCols.add(keyInfo.get("COLNAME"));
                    }
					break;
				}
			}

			// With no unique index the rows cannot be told apart, so every row gets 0 and -1 tells
			// the caller not to build key indexes.
			if(uniqueKeyCols.isEmpty())  //No unique index found
			{
				//set the unique on each row
				doSql("update " + tablename.toLowerCase() + " set " +
                    uniqueColumnName.toLowerCase() + " = 0");

				//add the key constraint
				doSql("alter table " + tablename.toLowerCase() + " alter column " +
                    keyColSql + " not null");

				return -1;
			}

            int xx;

			//populate new unique column fields
			//build the select statement to get exising key columns
			sql = "select ";

			String[] uniqueCols = new String[uniqueKeyCols.size()];
			String[] uniqueColsUseQuotes = new String[uniqueKeyCols.size()];

      		// The select list and the where clauses are built from the same arrays, so column xx
      		// of the result set matches uniqueCols[xx].
      		for (i = uniqueKeyCols.iterator(), xx = 0; i.hasNext(); xx++)
			{
				String colName = (String)i.next();
				uniqueCols[xx] = colName.toLowerCase();
				colInfo = util.getColumnInfo(attrs, colName);

				if(util.useQuotes((String)colInfo.get("MAXTYPE")))
					uniqueColsUseQuotes[xx] = sYes;
				else
		            uniqueColsUseQuotes[xx] = sNo;
                
				if (xx > 0)
					sql += ",";
		
				sql += uniqueCols[xx];
			}

			//run the select
			sql += " from " + tablename.toLowerCase();

			Statement s = util.createStatement();
			ResultSet rs = s.executeQuery(sql);

			//This could be lot of work if table is big and there are lots of keys
			String upSql = null;
			ArrayList<String> updateSql =  new ArrayList();
			// One update is built per row, and all are held in memory until run. Three rows get 0,
			// 1 and 2, and the method returns 3.
			while(rs.next())
			{
				//build the update for each row in database
				upSql = "update " + tablename.toLowerCase() + " set " +
					uniqueColumnName.toLowerCase() + " = " + lastSeqNo + " where ";
		
				for (xx = 0; xx<uniqueCols.length; xx++)
				{
					if (xx>0)
                    {
						upSql = upSql + " and ";
                    }
					upSql = upSql + uniqueCols[xx] + " = ";
		
					if(uniqueColsUseQuotes[xx].equals(sYes))
					{
						upSql = upSql +	"'" + util.singleToDoubleQuotes(rs.getString(xx+1)) + "'";
					}
					else
					{
						upSql = upSql + rs.getString(xx+1);
					}
				}
		
				updateSql.add(upSql);
				lastSeqNo += 1;
			}
		
			rs.close();
			s.close();
		
			//actually perform updates
			doSql(updateSql);
			
			//add the key constraint
			doSql("alter table " + tablename.toLowerCase() + " alter column " +
				  keyColSql + " not null");
		
			return lastSeqNo;
		}
	}


	/**
	 * Add the rowstamp trigger. At this point the table has the rowstamp column.
	 */
	public void createRowstampTrigger(String tablename) throws Exception
	{
        // dbIn 2 gets no rowstamp trigger.
        if (dbIn == 2)
            return;

		doSql(util.getRowstampTriggerSql(tablename, true));
	}



	/**
	 * Create the new version of the modified table, populate it with data from
	 * backup table and then drop backup table.
	 */
	public void rebuildTable(String tempTbName,  HashMap objInfo) throws Exception
	{
		String objectname = (String)objInfo.get("OBJECTNAME");
		String tablename = (String)objInfo.get("ENTITYNAME");
  		
		upgradeCallout("rebuildTable", "01", tablename);

		TreeMap attrsTemp = (TreeMap)objInfo.get("$ATTRIBUTES");
		TreeMap attrs = (TreeMap)attrsTemp.get("$MAXATTRIBUTES");
		String dbstoragepartition = (String)objInfo.get("STORAGEPARTITION");
		boolean bAddRowstamp = ((String)objInfo.get("ADDROWSTAMP")).equals(sYes);

		showMsg(getDisplayMessage("RebuildingTable", new String[] {tablename}));

		doSql(util.getDropStatisticsStatementsForConfig(tablename));

		//get metadata for backup part from database -- metadata might have changed
		HashMap currentObj = (HashMap)util.getObjectMeta(objectname, false, true, false, true, false, false, false).get(objectname);
		TreeMap currentAttrsTemp = (TreeMap)currentObj.get("$ATTRIBUTES");
		TreeMap currentAttrs = (TreeMap)currentAttrsTemp.get("$MAXATTRIBUTES");

		//get grants for new table
		ArrayList grantList = util.buildGrants(tablename, true, false);

        //get attributes in original table in case new attributes exist
		// override dataConfigMode because we need to operate at the database level
		String newColList = util.getColumnNames(attrs, false, false);

		//to detect if index needs to be recreated later, get original set here
		TreeMap tbIndexesOrig = util.getIndexMeta(tablename, false);

		//disable all triggers on table
		doSql(util.getEnableDisableTriggersAll(tablename, false));

		//drop trigger root_t
		String trigRoot = (String)objInfo.get("TRIGROOT");
		if(trigRoot == null || trigRoot.equals(""))
			trigRoot = tablename;

		boolean trigNoUnderscore = false;
        // The trigger name is the root plus "_T", or plus "T" when the underscore would break the
        // name limit. For dbIn 1 that limit is a root of MAX_NAME_LENGTH - 1 characters or more;
        // for dbIn 3 it is a root of 17 characters or more. So a 16 character root on dbIn 3 gives
        // an 18 character "ROOT_T", and a 17 character root gives an 18 character "ROOTT". The
        // "_U" trigger name below follows the same rule.
        if ((dbIn == 1 && trigRoot.length() >= (util.MAX_NAME_LENGTH - 1)) || (dbIn == 3 && trigRoot.length() >= 17))  //underscore would go over name limit
            trigNoUnderscore = true;  //so don't add underscore between trigger name and suffix.

        String temp = trigRoot.toUpperCase() + (trigNoUnderscore ? "T" : "_T");
        if (util.nativeTriggerExists(temp))
			doSql("drop trigger " + temp);

        HashSet<String> viewsToRebuild = new HashSet();

		// On dbIn 3 the "_U" trigger is also dropped. Text search is disabled on the table's TEXT
		// search columns before the rename.
		if (dbIn == 3)
		{
            //usually no update trigger in DB2 for rowstamp tables
            temp = trigRoot.toUpperCase() + (trigNoUnderscore ? "U" : "_U");
            if (util.nativeTriggerExists(temp))
                doSql("drop trigger " + temp);
            doSql("commit");

            //disable db2-text search on text search columns
            Statement s = null;
            ResultSet rs = null;
            String sql = null;
            ArrayList list = null;
			try
			{
                sql = "select columnname, handlecolumnname from maxattribute " +
                        " where objectname = '" + objectname + "'" +
                        " and entityname = '" +	tablename + "'" +
                        " and searchtype in (select value from synonymdomain where domainid = 'SEARCHTYPE' " +
                        " and maxvalue = 'TEXT') and persistent = " + sYes;

   				s = util.createStatement();
   				rs = s.executeQuery(sql);

   				while (rs.next())
   				{
   					String colname = rs.getString(1);
                    String handlename = rs.getString(2);
                    if (util.isRichTextSupported(tablename, colname))
                    {
                        list = util.disableRichTextSearch(tablename, colname, handlename);
                    	for (int xx = 0; xx < list.size(); xx++)
                    	{
                    		String sql2 = (String)list.get(xx);
                            // db2text entries are commands, not SQL. They are written to both
                            // script files, or run outside the JDBC connection.
                            if (sql2.startsWith("db2text"))  //db2text commands go to the script files or run outside the SQL connection
                            {
                                if (db2TextScript)
                                {
                                    db2TextOut.println(sql2);
                                    db2TextOut2.println(sql2);
                                }
                                else
                                {
                                    execRuntime(sql2);
                                }
                            }
                            else
                            {
                                doSql(sql2);
                            }
        				}
        			}
                }
            }
            finally //clean up jdbc objects when finished
            {
       			if (s != null)
     				s.close();

                if (list != null && !list.isEmpty())
                    doSql("commit");
            }
        }

		//collect grants of views based on the table; drop them too (not on SQL Server) so they can be recreated later
		ArrayList viewGrantList = new ArrayList();

		String sql = null;
		Statement s = null;
		ResultSet rs = null;
        int numViews = 0;

        // Two sets of views depend on the table: those with columns from it, and those whose where
        // clause selects from it without using its columns. Grants are kept only for unchanged
        // persistent views. Except on dbIn 2 these views are dropped here and recreated after the
        // new table exists (DB2 and H2 views stay bound to the renamed table).
        try
        {
        	sql = "select distinct viewname from maxviewcolumn where tablename = '" + tablename + "'";

   			s = util.createStatement();
   			rs = s.executeQuery(sql);

   			while (rs.next())
   			{
   				String viewname = rs.getString(1);
                numViews++;
   				if(util.nativeViewExists(viewname))
   				{
    				if (util.rowFound("select 1 from maxobjectcfg where entityname = '" + viewname + "' and isview = " + sYes +
    					" and persistent = " + sYes + " and changed = 'N'"))
    				viewGrantList.addAll(util.buildGrants(viewname, true, false));

                    if (dbIn != 2)
                    {
         				doSql("drop view " + viewname.toLowerCase()); //recreate after restore table rename
                        viewsToRebuild.add(viewname);
     				}
                }
          	}

            rs.close();

            //add views whose where clause selects from this table but that have no view columns from it
            sql = "select viewname from maxview where viewwhere is not null and upper(viewwhere) like '% FROM " + tablename + "%' and viewname not in (select viewname from maxviewcolumn where tablename = '" + tablename + "')";

   			s = util.createStatement();
   			rs = s.executeQuery(sql);

   			while (rs.next())
   			{
   				String viewname = rs.getString(1);
                numViews++;
   				if(util.nativeViewExists(viewname))
   				{
    				if (util.rowFound("select 1 from maxobjectcfg where entityname = '" + viewname + "' and isview = " + sYes +
    					" and persistent = " + sYes + " and changed = 'N'"))
    				viewGrantList.addAll(util.buildGrants(viewname, true, false));

                    if (dbIn != 2)
                    {
            				doSql("drop view " + viewname.toLowerCase()); //recreate after restore table rename
                            viewsToRebuild.add(viewname);
                    }
                }
            }

            rs.close();
        }
        finally
        {
    	    if (s != null)  //clean up jdbc objects when finished
       			s.close();

            if (numViews > 0)
                doSql("commit");
        }

		//rename table to the backup name
		doSql(util.getRenameTableStatement(tablename, tempTbName));

		upgradeCallout("rebuildTable", "02", tablename);

		//adjust data in the backup table to the new metadata
		String oldColList = util.getColumnNames(currentAttrs, false, false, newColList, false);
		ArrayList dataList = util.buildDefaultDataStatement(tempTbName, attrs, oldColList, currentAttrs);
        doSql(dataList);

			//shorten string values to allow dropping of length in field
        ArrayList dataList2 = util.buildShortenStringStatement(tempTbName, attrs, currentAttrs);
        doSql(dataList2);

		doSql(util.buildChangeCaseStatement(tempTbName, currentAttrs, attrs));
		
		upgradeCallout("rebuildTable", "03", tablename);

		sql = util.buildCreateTableStatement(tablename, attrs, false, false, dbstoragepartition, bAddRowstamp, (String)currentObj.get("$STORAGECLAUSE"));

		if (dbIn == 3)
		{
  			String ixSpace = util.getUniqueIndexSpace(tablename, dbstoragepartition);
			// On dbIn 3, an "index in" clause is added when the unique index space differs from
			// the table partition or none is recorded. maxsysindexes is updated to the same space
			// so the metadata matches the created table.
			if ( (ixSpace != null && dbstoragepartition != null && !dbstoragepartition.equals(ixSpace)) ||
                (ixSpace == null && dbstoragepartition != null) )
			{
                //add index clause and also force maxsysindexes to be updated
                if (ixSpace == null)
                    ixSpace = dbstoragepartition;

                sql += " index in " + ixSpace;
                doSql("update maxsysindexes set storagepartition = '" + ixSpace.toUpperCase() + "' where tbname = '" + tablename.toUpperCase() + "'");
            }
        }

  		doSql(sql);

		//add grants
		doSql(grantList);

		//enable all triggers on table
		doSql(util.getEnableDisableTriggersAll(tablename, true));

		if (bAddRowstamp)
			createRowstampTrigger(tablename);

		if (dbIn == 3)
			updatePrimaryKeyNameForDB2(tablename, (String)objInfo.get("UNIQUECOLUMNNAME"), dbstoragepartition);

		TreeMap tbIndexes = util.getIndexMeta(tablename, false); //re-read after creation

        //if the storage clause was reapplied by db2 to the indextspace during table creation, then reapply the same value to the index metadata
        for (Iterator i = tbIndexes.keySet().iterator(); i.hasNext();)
        {
            String ixname = (String)i.next();
            HashMap<String, String> ixInfo = (HashMap<String, String>)tbIndexes.get(ixname);
            // Storage clauses from indexes that existed before the rename are copied into the
            // freshly read metadata, so rebuildIndexes re-creates those indexes with their
            // original clause.
            if (tbIndexesOrig.containsKey(ixname))
            {
                HashMap origInfo = (HashMap)tbIndexesOrig.get(ixname);
                String origClause = (String)origInfo.get("$STORAGECLAUSE");
                if (origClause != null && !origClause.equals(""))
                    ixInfo.put("$STORAGECLAUSE", origClause);
            }
        }

        // On dbIn 2, full-text search is removed from the table named "xx" plus tablename before
        // the indexes are rebuilt. Any error is ignored because that table may have no full-text
        // setup.
        if (util.dbIn == 2)
        {
            try //backup table might not have fulltext set up at all
            {
                if (util.isRichTextSupported("xx" + tablename, null))
                    doSql(util.disableRichTextSearch("xx" + tablename, null, null));
            }
            catch (Exception ex) {}
        }

		rebuildIndexes(tbIndexes);

		// Index metadata for the table is replaced with what the native table now holds, and then
		// descending key flags are fixed.
		doSql("delete from maxsyskeys where ixname in (select name from maxsysindexes where tbname = '" + tablename + "')");
		doSql("delete from maxsysindexes where tbname = '" + tablename + "'");

		ArrayList sysindexes = util.getSysIndexRefresh(tablename, null);
		doSql(sysindexes);

		doSql(util.fixMetadataForDescendingKeys(tablename, null));  //set the asc/desc columns

		//flag table as needing data restore
		String checkVal = (util.post602 ? sYes: "'Y'");
		sql = "update maxtablecfg set restoredata = " + checkVal + " where tablename = '" + tablename + "'";
		doSql(sql);
		sql = "update maxtable set restoredata = " + checkVal + " where tablename = '" + tablename + "'";
		doSql(sql);

        if (srTableExists)
        {
            //remove security restrictions on attributes that no longer exist
    		String srtemp = "delete from securityrestrict where objectname = '" + objectname + "' " +
    				"and attributename not in (select attributename from maxattributecfg where objectname = '" + objectname + "' and changed != 'R')";
    		doSql(srtemp);
        }

        //rebuild views
        if (!viewsToRebuild.isEmpty())
        {
            for (Iterator viewIter = viewsToRebuild.iterator(); viewIter.hasNext();)
            {
                String viewname = (String)viewIter.next();
                if (util.rowFound("select 1 from maxobjectcfg where entityname = '" + viewname + "' and isview = " + sYes +
    				" and persistent = " + sYes + " and changed = 'N'"))
                {
                    HashMap viewInfo = (HashMap)util.getObjectMeta(viewname, false, true, false, true, false, false, false).get(viewname);
    				doSql(util.buildCreateViewStatement(viewInfo, false, false));  //recreate after restore table rename
                }
            }
        }

  		doSql(viewGrantList);

		//commit for each table
		doCommit();

        //remember table so the user is reminded to restore its data
		rebuiltTables.put(tablename, tablename);
  	}



 	/**
	 * Alter the columns in the database to conform to their metadata state.
	 */
  	public void alterTable(HashMap objInfo) throws Exception
	{
 		String tablename = (String)objInfo.get("ENTITYNAME");
		String objectname = (String)objInfo.get("OBJECTNAME");
  		TreeMap attrsTemp = (TreeMap)objInfo.get("$ATTRIBUTES");
  		TreeMap attrs = (TreeMap)attrsTemp.get("$MAXATTRIBUTES");

 		Iterator i = attrs.keySet().iterator();
		String key;
  		boolean persistent = false;
  		boolean required = false;
		String changed = null;
 		String columnName = null;
		String attrEntityName = null;

		//check if there are any changes that need to be made to the table
		boolean needToAlter = false;
		for (;i.hasNext();)
		{
			key = (String)i.next();
			HashMap attrInfo = (HashMap)attrs.get(key);
  			changed  = (String)attrInfo.get("CHANGED");
			if (!(changed.equals("N") || changed.equals("Y")))
  			{
				needToAlter = true;
				break;
	  		}
		}


		if (!needToAlter)
			return;
		
		showMsg(getDisplayMessage("AlteringTable", new String[] {tablename}));
		upgradeCallout("alterTable", "01", tablename);

		doSql(util.getDropStatisticsStatementsForConfig(tablename));

		// Trigger names are captured before they are disabled, so each can be re-enabled at the
		// end. A trigger that fails is recorded in badTriggers instead of stopping the run.
		ArrayList trigNames = util.getTriggerNames(tablename, true, false, true);

		//disable all triggers on table
		doSql(util.getEnableDisableTriggersAll(tablename, false));

        // On dbIn 2 the whole full-text index is dropped, except the sp_fulltext_table statements.
        if (dbIn == 2 && util.isRichTextSupported(tablename, null))  //need to drop whole index
        {
            ArrayList list = util.disableRichTextSearch(tablename, null, null);
            for (int xx = 0; xx < list.size(); xx++)
            {
                String sql = (String)list.get(xx);
                if (!sql.startsWith("sp_fulltext_table"))  //partial disable not allowed
                    doSql(sql);
            }
        }

		i = attrs.keySet().iterator();

		for (; i.hasNext();)
		{
			key = (String)i.next();
			HashMap attrInfo = (HashMap)attrs.get(key);

			changed = (String)attrInfo.get("CHANGED");
			persistent = ((String)attrInfo.get("PERSISTENT")).equals(sYes);
			required = ((String)attrInfo.get("REQUIRED")).equals(sYes);
			attrEntityName = (String)attrInfo.get("ENTITYNAME");
			String attributeName = (String)attrInfo.get("ATTRIBUTENAME");
			columnName = (String)attrInfo.get("COLUMNNAME");
			String sql = null;

			// Only persistent attributes stored in this table are altered; attributes of the
			// object that live in other tables are skipped.
			if(persistent && attrEntityName.equals(tablename))
			{
				// For a modified column the steps are: drop default constraints, drop the dbIn 1
				// text index, drop the dbIn 2 indexes on the column, convert the data, alter the
				// column, then re-create the indexes and the sequence.
				if(changed.equals("A"))
				{
					//Drop the existing constraints
					ArrayList list = util.nativeDefaultConstraintExists(tablename, columnName);
					for (int xx=0; xx<list.size(); xx++)
					{
						String constraint = (String)list.get(xx);
						sql = "alter table " + tablename.toLowerCase() + " drop constraint " + constraint;
						doSql(sql);
					}

                    String reCreateTextSearchIndex = null;
                    if (dbIn == 1 && util.isRichTextSupported(tablename, columnName))  //need to drop whole index
                    {
                        //get the max index of the affected column only
                        HashMap ixInfo = util.getTextSearchIndexForColumn(tablename, columnName, null);
                        if (ixInfo != null && !ixInfo.isEmpty())
                        {
                            //must drop before modification
                            doSql("drop index " + (String)ixInfo.get("IXNAME"));

                            //save statement for later creation after modification is made
                            boolean multilang = util.getMaxvar("MLSUPPORTED", false).equals(sYes);
                            reCreateTextSearchIndex = util.getRichTextCreateIndexStatement((String)ixInfo.get("IXNAME"),
                                tablename, columnName, multilang, util.getLangColumnName(tablename), (String)ixInfo.get("$STORAGECLAUSE"));
                        }
                    }

					ArrayList indexNames = new ArrayList();
					if (dbIn == 2)
					{
						indexNames = util.nativeIndexExistsForColumn(tablename, columnName);
						for(int xx=0; xx<indexNames.size(); xx++)
						{
							String ixname = (String)indexNames.get(xx);
							sql = "drop index " + tablename.toLowerCase() + "." + ixname.toLowerCase();
							doSql(sql);
						}
					}

					//make sure there are no null values and then set the default
		  			//columnName can't be specified since it may change here
					doSql(getUpgradeDefaultSql(tablename, columnName));

					//get old metadata
                    TreeMap oldAttrs = (TreeMap)util.getAttributeMeta(objectname, false, true, true, false, false, null).get("$MAXATTRIBUTES");
					HashMap oldInfo = (HashMap)oldAttrs.get(attributeName);


					//change filled based on oldInfo and attrInfo
					sql = util.buildDefaultDataStatement(tablename, attrInfo, oldInfo);
					doSql(sql);

					String oldMaxtype = (String)oldInfo.get("MAXTYPE");
					String newMaxtype = (String)attrInfo.get("MAXTYPE");

					doSql(util.buildChangeCaseStatement(tablename, columnName, oldMaxtype, newMaxtype));

                    boolean oldRequired = false;  //required from before modification
					// Required is read from the active table, which still holds the value from
					// before this change.
					sql = "select * from maxattribute where objectname = '" + objectname.toUpperCase() + "' and " +
						"attributename = '" + attributeName.toUpperCase() + "' " +
						"and required = " + sYes;

                    if (util.rowFound(sql))
                        oldRequired = true;

					if (dbIn == 1)
						sql = "alter table " + tablename + " modify ";
					else if (dbIn == 2)
						sql = "alter table " + tablename.toLowerCase() + " alter column " ;
					else if (dbIn == 3)
						sql = "alter table " + tablename.toLowerCase() + " alter column " ;

					if (dbIn == 3)
					{
						String length = (String)attrInfo.get("LENGTH");
						String nativeType = util.getNativeType(newMaxtype, length, 3);

                        // The length is scaled by the varchar multiple and capped at the maximum.
                        // For example, length 30 with multiple 3 gives 90, unless
                        // getMaxVarcharLength is lower.
                        int varcharMultiple = util.getVarcharMultiple();
                        if (varcharMultiple != 1 && (nativeType.equalsIgnoreCase("varchar") ||
                                nativeType.equalsIgnoreCase("varchar2") ||
                                nativeType.equalsIgnoreCase("vargraphic")))
                        {
                            int metaLen = new Integer(length).intValue();
                            int newLen = metaLen * varcharMultiple;
                            int maxAllowed = util.getMaxVarcharLength();
    						if (newLen > maxAllowed)
                                newLen = maxAllowed;
    						length = new Integer(newLen).toString();
                        }

						sql += attrInfo.get("COLUMNNAME") + " set data type " + nativeType + " (" + length + ")";
					}
					else
					{
						if (oldRequired != required)  //required changes together with the column definition
	        				sql += util.buildColumnLine(attrInfo, false, false);
				     	else
	        				sql += util.buildColumnLine(attrInfo, false, true);
			         

						// For dbIn 1, when a CLOB or BLOB column keeps its type, the type word is
						// cut out of the modify statement. idx + 5 skips the four letter type and
						// the space after it, so "descr clob not null" becomes "descr not null".
						// Only the first match is cut, and only when it is not at position 0.
						if ( dbIn == 1 && ((oldMaxtype.equals("CLOB") && newMaxtype.equals("CLOB")) ||
                        	(oldMaxtype.equals("BLOB") && newMaxtype.equals("BLOB"))) )
						{
					  		String strip = newMaxtype.toLowerCase();
							//pattern at this point is <column> clob, some extra stuff, and the not null so remove the clob<space>
					  		int idx = sql.indexOf(strip);
					  		if (idx > 0)
					    	{
								String sql2 = sql.substring(0, idx) + sql.substring(idx + 5);
								sql = sql2;
					    	}
						}
                    }


					doSql(sql);

					if (dbIn == 1)
					{
						//do what is needed to get a valid default value into the EMPTY CLOB/BLOB which is
						//technically null but not shown as null
	                    if (newMaxtype.equals("CLOB"))
				            doSql("update " + tablename + " set " + columnName + " = empty_clob() where " +
								columnName + " is null");
    			   		else if (newMaxtype.equals("BLOB"))
				            doSql("update " + tablename + " set " + columnName + " = empty_blob() where " +
								columnName + " is null");
					}

                    if (reCreateTextSearchIndex != null && !this.bypassTextSearchForUpgrade)  //recreate whole index
                        doSql(reCreateTextSearchIndex);

					//rebuild index if any
                	if (!indexNames.isEmpty())
					{
           				TreeMap indexMeta = util.getIndexMeta(tablename, false);
                    	for (int xx = 0; xx < indexNames.size(); xx++)
					    {
						    String ixname = (String)indexNames.get(xx);

							if (indexMeta.containsKey(ixname.toUpperCase()))
							{
								HashMap ixInfo = (HashMap)indexMeta.get(ixname.toUpperCase());
								boolean ixDelete = ((String)ixInfo.get("IXCHANGED")).equals("D");
								if (!ixDelete)
								{
									TreeMap<String, HashMap> ixTemp = new TreeMap();
									ixTemp.put(ixname.toUpperCase(), ixInfo);
                                    ArrayList createIndexSql = util.rebuildIndexes(ixTemp, false, true, true, true);
    								for (int yy=0; yy<createIndexSql.size(); yy++)
    								{
									    String createIx = (String)createIndexSql.get(yy);
							            doSql(createIx);
                                    }
								}
							}
                    	}
                    }

                   	doSql(util.createOneSequenceFromMaxSequence((String)attrInfo.get("SEQUENCENAME")));
		        }
				else if(changed.equals("R"))
				{
					//drop constraints from the column
           			if(util.nativeColumnExists(tablename, columnName))
					{
						ArrayList list = util.nativeDefaultConstraintExists(tablename, columnName);
						for (int xx=0; xx<list.size(); xx++)
						{
							String constraint = (String)list.get(xx);
			  				sql = "alter table " + tablename.toLowerCase() + " drop constraint " + constraint;
				    		doSql(sql);
						}

          				list = util.nativeIndexExistsForColumn(tablename, columnName);
     					for (int xx=0; xx<list.size(); xx++)
						{
							String ixname = (String)list.get(xx);

							// dbIn 2 needs the table-qualified form of drop index.
							if (dbIn != 2)
						    	sql = "drop index " + ixname;
                        	else
			                	sql = "drop index " + tablename.toLowerCase() + "." + ixname.toLowerCase();

							doSql(sql);
        	  			}

	        			//drop the column
    		    		sql = "alter table " + tablename.toLowerCase() + " drop column " + columnName.toLowerCase();
						doSql(sql);

						doSql("delete from maxsequence where tbname = '" + tablename + "' and name = '" + columnName + "'");
	        		}

                    if (srTableExists)
                        doSql("delete from securityrestrict where objectname = '" + objectname + "' and attributename = '" + attributeName + "'");
                }
				else if(changed.equals("I") )
				{
    				// Handle columns are skipped. A non-required column is added as nullable. A
    				// required column on dbIn 1 or 2 is added without constraints, filled, then
    				// modified to its full definition. On dbIn 3 it is added with a default and
    				// the default is then dropped.
    				if (!util.isHandleColumn(columnName, attrs))
                    {
						if (!required)  //plain
						{
  							sql = "alter table " + tablename.toLowerCase() + " add ";
							sql += util.buildColumnLine(attrInfo, false, false);
       				      	doSql(sql);
					      	doSql(getUpgradeDefaultSql(tablename, columnName));

						    if (dbIn == 1)
    						{
               					String maxtype = (String)attrInfo.get("MAXTYPE");
       							if (maxtype.equals("CLOB"))
                    				doSql("update " + tablename + " set " + columnName + " = empty_clob() where " + columnName + " is null");
	                   		    else if (maxtype.equals("BLOB"))
       								doSql("update " + tablename + " set " + columnName + " = empty_blob() where " + columnName + " is null");
	                   		}
						}
						else if (dbIn != 3) //new attributes always set to empty string (without constraints)
						{
							sql = "alter table " + tablename.toLowerCase() + " add ";
							sql += util.buildColumnLine(attrInfo, false, false, false);
       					  	doSql(sql);
							doSql(getUpgradeDefaultSql(tablename, columnName));

		                   	sql = util.buildDefaultDataStatement(tablename, attrInfo, new HashMap());
         	        	  	doSql(sql);
	
	             			if(dbIn == 1)
    	          				sql = "alter table " + tablename + " modify ";
                    		else if (dbIn == 2)
			            		sql = "alter table " + tablename.toLowerCase() + " alter column " ;
               				sql += util.buildColumnLine(attrInfo, false, false);
		               		doSql(sql);
						}
						else //db2 uses the default value for existing records and then drops it
						{
							sql = "alter table " + tablename.toLowerCase() + " add ";
							sql += util.buildColumnLine(attrInfo, true, true, false);
							doSql(sql);
							doSql("alter table " + tablename.toLowerCase() + " alter column " + columnName + " drop default");
						}
						doSql(util.createOneSequenceFromMaxSequence((String)attrInfo.get("SEQUENCENAME")));
					}
		       	}
			}
   		}
        
        for (int xx=0; xx<trigNames.size(); xx++)
		{
			String trigName = (String)trigNames.get(xx);
            try
            {
                boolean errors = false;
                // dbIn 1 triggers are recompiled first. A trigger with entries in user_errors is
                // not enabled and is reported instead.
                if (dbIn == 1)
                {
                    //recompile trigger first
                    doSql("alter trigger " + trigName + " compile");
                    errors = util.rowFound("select 1 from user_errors where name = '" + trigName.toUpperCase() + "' and type = 'TRIGGER'");
                }

                if (!errors)
                    doSql(util.getEnableTriggerStatement(trigName, tablename));
                else
                    badTriggers.add(trigName);
            }
            catch (Exception ex)  //make sure it can still run
            {
                badTriggers.add(trigName);
            }
		}

        if (!this.bypassTextSearchForUpgrade)
        {
        	// textSearchHelper is null when alterTable runs without process().
        	if (this.textSearchHelper == null)
        		this.textSearchHelper = new TextSearch(util, con, this);
            this.textSearchHelper.adjustTextSearchOneTable(objInfo);
        }
       
        upgradeCallout("alterTable", "02", tablename);
	}



	/**
	 * This is used only in an upgrade. It loads
	 * psdi.upgrade.<calloutSubdir>.UpgDefaults<TABLENAME>, so table workorder with subdir v7 gives
	 * UpgDefaultsWORKORDER. Any failure, including a missing class, yields an empty list.
	 */
	public ArrayList getUpgradeDefaultSql(String tablename, String columnname)
		throws Exception
	{
		ArrayList list = new ArrayList();
		if (!upgrade)
			return list;

		tablename = tablename.toUpperCase();
		columnname = columnname.toUpperCase();

		//UpgDefaultsTemplate
		String className = "psdi.upgrade." + calloutSubdir + ".UpgDefaults" + tablename;

		try
		{
  			Class c = Class.forName(className);
	  		Class[] paramTypes = {Class.forName("java.lang.String"), Class.forName("java.sql.Connection"),
  				Class.forName("psdi.configure.Util")};
			Constructor ctor = c.getConstructor(paramTypes);
			Object[] params = {tablename, con, util};
			UpgDefaultsTemplate inst = (UpgDefaultsTemplate)ctor.newInstance(params);
			list = inst.getDefaultSql(columnname);
		}
		catch (Exception e)
		{
			list = new ArrayList();
		}

		return list;
	}



	/**
	 * Synchronize metadata changes with database.
	 */
	public void refreshAttributes() throws Exception
	{
		showMsg(getDisplayMessage("RefreshingAttributes"));

		upgradeCallout("refreshAttributes", null, null);

		// This is gated on a substring of the version string; the cleanup is skipped when the
		// version contains "V5".
		if (util.getMaxUpgVersion().indexOf("V5") < 0)
    		doSql("delete from autokey where not exists " +
        		"(select * from maxattributecfg c where c.autokeyname = autokey.autokeyname " +
            	"and c.changed != 'R')");

		// Child language rows are deleted first, because their subquery needs the parent rows that
		// are flagged 'R'.
		doSql("delete from l_maxattrcfg where ownerid in (select maxattributeid " +
    		"from maxattributecfg where changed = 'R')");
		doSql("delete from maxattributecfg where changed = 'R'");
		doSql("delete from maxviewcolumncfg where changed = 'R'");

		//make sure that the attribute no is in expected order

 		for (Iterator i = cfgObjects.keySet().iterator(); i.hasNext();)
		{
			String objectname = (String)i.next();
			HashMap objInfo = (HashMap)cfgObjects.get(objectname);

  			TreeMap attrsTemp = (TreeMap)objInfo.get("$ATTRIBUTES");
  			TreeMap attrs = (TreeMap)attrsTemp.get("$MAXATTRIBUTES");
			// Attributes are renumbered before the active table is copied from cfg, so
			// maxattribute gets gap-free numbers.
			renumberAttributeNumber(objectname, attrs);
  		}

		//copy uncommitted changes to active metadata table
		doSql("delete from maxattribute");
		doSql("delete from l_maxattribute");
		doSql(util.getAttributeRefresh());

		//update commit the change
		doSql("update maxattributecfg set changed = 'N' where changed != 'N'");

		doSql("delete from maxviewcolumn");
		doSql(util.getViewColumnRefresh());

		doSql("update maxviewcolumncfg set changed = 'N' where changed != 'N'");
		doCommit();
	}


	/**
	 * Renumber attributes in the database as indicated by metadata. This is
	 * done separately first to avoid primary key violations.
	 */
	public void renumberAttributeNumber(String objectname, TreeMap attrs) throws Exception
	{
		int xx = 0;
		// Removed attributes are skipped and the rest are numbered 1, 2, 3 and so on. Numbers 1, 2
		// (R) and 3 become 1 and 2.
		for (Iterator i = attrs.keySet().iterator(); i.hasNext();)
		{
			String oldAttrno = (String)i.next();
			HashMap attr = (HashMap)attrs.get(oldAttrno);

			String changed = (String)attr.get("CHANGED");

			if (!changed.equals("R"))
			{
				xx += 1;
				if(xx != (new Integer(oldAttrno)).intValue())
				{
					String sql = "update maxattributecfg set attributeno = " + xx + " where " +
						"objectname = '" + objectname.toUpperCase() + "' and " +
						"attributename = '" + ((String)attr.get("ATTRIBUTENAME")) + "'";
					doSql(sql);
				}
    		}
		}
    }


 	/**
	 * Create (or drop and recreate) views in new configuration.
	 */
 	public void configureViews() throws Exception
  	{
		showMsg(getDisplayMessage("ConfiguringViews"));

        upgradeCallout("configureViews", null, null);

		//create all views that are new or changed in the new configuration
		for (Iterator i = cfgObjects.keySet().iterator(); i.hasNext();)
		{
			String objectname = (String)i.next();
			HashMap objInfo = (HashMap)cfgObjects.get(objectname);
			String objChanged = (String)objInfo.get("CHANGED");

			boolean persistent = ((String)objInfo.get("PERSISTENT")).equals(sYes);
			boolean isView = ((String)objInfo.get("ISVIEW")).equals(sYes);
			boolean imported = ((String)objInfo.get("IMPORTED")).equals(sYes);

			if (fullConfig || objectNames.contains(objectname))
			{
    			// Only non-imported persistent views are created; removed views were already
    			// dropped in configureTables.
    			if (persistent && (isView) && (!imported))
    			{
                    if (objChanged.equals("I") || objChanged.equals("A") || objChanged.equals("M"))
    				{
        				doSql(util.buildCreateViewStatement(objInfo, false, false));
        			}
                }
            }
		}

		doCommit();
	}


   /**
	 * Update the metadata -- object, table and view portions.
	 */
  	public void refreshObjects() throws Exception
	{
		showMsg(getDisplayMessage("RefreshingObjects"));

        upgradeCallout("refreshObjects", null, null);

		//clear active object, table and view metadata and removed configuration rows
		doSql("delete from maxtable");
		doSql("delete from maxtablecfg where tablename in (select entityname from maxobjectcfg where isview = " + sNo + " and changed = 'R')");

		doSql("delete from maxview");
		doSql("delete from maxviewcfg where viewname in (select entityname from maxobjectcfg where isview = " + sYes + " and changed = 'R')");

		doSql("delete from maxobject");
		doSql("delete from l_maxobject");
		doSql("delete from l_maxobjectcfg where ownerid in (select maxobjectid from maxobjectcfg where changed = 'R')");

		doSql("delete from maxobjectcfg where changed = 'R'");
		doSql("update maxobjectcfg set changed = 'N'");

		//refresh active metadata from configuration tables
		doSql(util.getObjectRefresh());
		doSql(util.getTableRefresh());
		doSql(util.getViewRefresh());
		doCommit();

		//then updated others based on metadata
  		String objectname;
		String objChanged;
		String entityName;
		for (Iterator i = cfgObjects.keySet().iterator(); i.hasNext();)
		{
			objectname = (String)i.next();
			HashMap objInfo = (HashMap)cfgObjects.get(objectname);
			objChanged = (String)objInfo.get("CHANGED");
			entityName = (String)objInfo.get("ENTITYNAME");

			// This clears all metadata of removed objects. Some deletes repeat ones above and find
			// nothing; others reach tables not touched above.
			if(objChanged.equals("R"))
			{
		   		doSql("delete from l_maxobjectcfg where ownerid = " +
					"(select maxobjectid from maxobjectcfg where objectname = '" + objectname + "')");
       			doSql("delete from maxobjectcfg where objectname = '" + objectname + "'");

				doSql("delete from maxtablecfg where tablename = '" + entityName + "'");
				doSql("delete from maxviewcfg where viewname = '" + objectname + "'");

				doSql("delete from l_maxattrcfg where ownerid in (select maxattributeid from maxattributecfg " +
					"where objectname = '" + objectname + "')");
            	doSql("delete from maxattributecfg where objectname = '" + objectname + "'");

				doSql("delete from maxviewcolumncfg where viewname = '" + entityName + "'");

            	doSql("delete from l_maxobject where ownerid = " +
					"(select maxobjectid from maxobject where objectname = '" + objectname + "')");
           		doSql("delete from maxobject where objectname = '" + objectname + "'");

				doSql("delete from maxtable where tablename = '" + entityName + "'");
				doSql("delete from maxview where viewname = '" + objectname + "'");

				doSql("delete from l_maxattribute where ownerid in (select maxattributeid from maxattribute " +
					"where objectname = '" + objectname + "')");
            	doSql("delete from maxattribute where objectname = '" + objectname + "'");

				doSql("delete from maxviewcolumn where viewname = '" + entityName + "'");

                doSql("delete from maxsyskeys where ixname in (select name from maxsysindexes where tbname = '" + entityName + "')");
                doSql("delete from maxsysindexes where tbname = '" + entityName + "'");

                doSql("delete from maxrelationship where parent = '" + objectname + "' or child = '" + objectname + "'");

                doSql("delete from maxsequence where tbname = '" + entityName + "'");

                if (util.getMaxUpgVersion().indexOf("V510") < 0)
                    doSql("delete from appfielddefaults where objectname = '" + objectname + "'");

                if (util.getMaxUpgVersion().indexOf("V5") < 0)
                    doSql("delete from autokey where autokeyname not in (select autokeyname from maxattributecfg)");

                doSql("delete from crossoverdomain where domainid in (select domainid from maxtabledomain where objectname = '" + objectname + "')");
                doSql("delete from maxdomain where domainid in (select domainid from maxtabledomain where objectname = '" + objectname + "')");
                doSql("delete from maxtabledomain where objectname = '" + objectname + "'");

                if (util.nativeTableExists("maxdomvalcond"))
                    doSql("delete from maxdomvalcond where objectname is not null and objectname = '" + objectname + "'");
            }
		}

        if (util.getMaxUpgVersion().indexOf("V510") < 0)
        {
        	String sql = "delete from appfielddefaults where not exists " +
                " (select * from maxattribute where maxattribute.objectname = appfielddefaults.objectname and " +
                " \t\tmaxattribute.attributename = appfielddefaults.attributename)";
            doSql(sql);
        }

		doCommit();
	}


	/**
	 * Rebuild indexes and update metadata with that change.
	 */
	public void configureIndexes() throws Exception
	{
        // Partial runs leave indexes alone. For each changed index the metadata is deleted and
        // re-read from the native index, except for 'D' indexes, which are only deleted. Each
        // index is committed on its own.
        if (! fullConfig)
            return;

		upgradeCallout("configureIndexes", "01", null);

		showMsg(getDisplayMessage("RebuildingIndexes"));

		rebuildIndexes(cfgIndexes);

		upgradeCallout("configureIndexes", "02", null);

        showMsg(getDisplayMessage("RefreshingIndexeMeta"));

		//refresh index meta data
		String tbname;
		for (Iterator i = cfgIndexes.keySet().iterator(); i.hasNext();)
		{
			String ixname = (String)i.next();
			HashMap ixInfo = (HashMap)cfgIndexes.get(ixname);
  			tbname = (String)ixInfo.get("TBNAME");

  			//delete and re-create meta
			String ixChanged = (String)ixInfo.get("IXCHANGED");
			doSql("delete from maxsysindexes where name = '" + ixname + "'");
			doSql("delete from maxsyskeys where ixname = '" + ixname + "'");
			if(!ixChanged.equals("D"))  //was created for new or modified
			{
                ArrayList sysindexes = util.getSysIndexRefresh(tbname, ixname);
				doSql(sysindexes);
                doSql(util.fixMetadataForDescendingKeys(tbname, ixname));
			}
			doCommit();
		}
		doCommit();
	}


	/**
	 * Rebuild indexes and transactions for each package of data.
	 */
	public void rebuildIndexes(TreeMap indexMeta) throws Exception
	{
        ArrayList list = util.rebuildIndexes(indexMeta, false, false, true, true);

        boolean primaryKey = false;
		for (int xx=0; xx<list.size(); xx++)
		{
			String sql = (String)list.get(xx);
			try
			{
                primaryKey = false;
		  	    if (dbIn == 3 && (sql.startsWith("create unique index") ||
                    sql.startsWith("drop index")) )
				{
                    String ixname = null;

					if (sql.startsWith("create unique index"))
					{
                		// The index name is parsed from the generated text, and 7 is the length of
                		// " index ". "create unique index IX1 on T (A)" gives "IX1", and "drop
                		// index IX1" gives "IX1". The name is then looked up in syscat.indexes to
                		// see whether it is a primary key (uniquerule 'P').
                		int idx = sql.indexOf(" index ") + 7;
                        int idx2 = sql.indexOf(" on ");
                    	ixname = sql.substring(idx, idx2).trim();
					}
					else
					{
						int idx = sql.indexOf(" index ") + 7;
                    	ixname = sql.substring(idx).trim();
                   }

                   if (util.rowFound("select 1 from syscat.indexes where indname = '" + ixname.toUpperCase() + "' and uniquerule = 'P'"))
                       primaryKey = true;
				}

				doSql(sql);
			}
			catch (Exception e)
			{
                // In an upgrade, every failed statement is swallowed so the remaining indexes
                // still get built. Only failed "create unique index" statements are reported, with
                // the index name and the text between the first pair of parentheses. For example
                // "(a, b)" is reported as "a, b".
                if (upgrade)  //in upgrade, report duplicate keys of unique indexes and continue
                {
   					String columns=null;
                    String indexName=null;

					if (sql.startsWith("create unique index"))
					{
                		int idx = sql.indexOf(" index ") + 7;
                        int idx2 = sql.indexOf(" on ");
                    	indexName = sql.substring(idx, idx2).trim();
                    	int p1 = sql.indexOf("(");
                    	int p2 = sql.indexOf(")");
                    	columns = sql.substring(p1+1,p2).trim();
   						showMsg(getDisplayMessage("UniqueIndexDupKeys", new String[] {indexName, "" + columns + ""}));
   					}
   				}
                else if (!primaryKey || !(sql.startsWith("create unique index") || sql.startsWith("drop index")))  //failures on DB2 primary keys are ignored
                {
					throw e;
                }
			}
		}

        doSql(util.adjustPrimaryKeyColSeq(indexMeta));
	}


    /*
     * DB2 names the primary key index itself. Align the metadata index name for the
     * unique column with the native name, adding the metadata if it is missing.
     */
    private void updatePrimaryKeyNameForDB2(String tablename, String uniqueColumnName, String dbstoragepartition) throws Exception
    {
        if (dbIn != 3 || tablename == null || tablename.equals("") || uniqueColumnName == null || uniqueColumnName.equals("") ||
            dbstoragepartition == null || dbstoragepartition.equals("") )
        {
            return;
        }

        String nativeName = null;
        String sql = "select i.name from maxsysindexes i, maxsyskeys k " +
            "where i.tbname = '" + tablename.toUpperCase() + "' and i.name = k.ixname and " +
            "k.colname = '" + uniqueColumnName.toUpperCase() + "' and colseq = 1" +
            " and not exists (select * from maxsyskeys where maxsyskeys.ixname = i.name and maxsyskeys.colseq != 1)";

        // This looks for the dbIn 3 primary key whose only column is the unique column. The '+'
        // prefix in colnames marks an ascending key column in the catalog. If no such native key
        // is found, nothing is changed.
        nativeName = util.selectString("select indname from syscat.indexes where tabname = '" + tablename + "' and " +
            "uniquerule = 'P' and colnames = '+" + uniqueColumnName + "'");

        if (nativeName == null || nativeName.equals(""))
        {
            return;
        }

        // If no metadata index has the unique column as its sole key, native-named rows are
        // inserted into maxsyskeys and maxsysindexes. Otherwise the existing metadata index is
        // renamed to the native name and marked 'N', so a later index rebuild does not treat it as
        // changed.
        if (!util.rowFound(sql))  //no metadata index on the unique column yet
        {
            // set both metadata tables to nativeName
            sql = "insert into maxsyskeys (ixname, colname, colseq, ordering, changed, maxsyskeysid) " +
                " values ('" + nativeName.toUpperCase() + "','" + uniqueColumnName.toUpperCase() + "', 1," +
                " 'A', 'N', nextval for maxsyskeysseq)";

            doSql(sql);

            sql = "insert into maxsysindexes (name,tbname,uniquerule,changed,clusterrule,storagepartition, required, textsearch, maxsysindexesid) " +
                " values ('" + nativeName.toUpperCase() + "','" + tablename.toUpperCase() + "', 'U','N'," + sNo + ", '" + dbstoragepartition + "', " + sNo + ", " + sNo + ", nextval for maxsysindexesseq)";
            doSql(sql);
        }
        else //update metadata so changes are not dropped -- if native name does not match metadata name
        {
            // get current metadata index name
            String metaName = util.selectString(sql);
            //replace metadata name with native name
            doSql("update maxsysindexes set changed = 'N', name = '" + nativeName + "' where name = '" + metaName + "'");
            doSql("update maxsyskeys set changed = 'N', ixname = '" + nativeName + "' where ixname = '" + metaName + "'");
        }
    }



	/**
	 * Do the final updates to database.
	 */
	public void doLastUpdates() throws Exception
	{
		upgradeCallout("doLastUpdates", null, null);

        if (fullConfig)
        {
            updateStoragePartition();

            doSql(util.getDisallowPageLocks());
        }

		doSql(util.rebuildMetadataSequences());
        
        syncEauditParams();

		updateMaxvars();

        if (fullConfig)   //if only a few objects being tuned then dont partial recreate text search index
        {
            if ((util.dbOut == 2) && !bypassTextSearchForUpgrade)
            {
                String catalogname = util.getMaxvar("TEXTCATALOGNAME", false);
                doSql("commit"); //need to commit before full recreate of full text catalog
                // This ends the run with an sp_fulltext statement, so process() skips its extra
                // commit.
                doSql("sp_fulltext_catalog '" + catalogname + "', 'start_full'");
            }
        }
	}


    /**
     * Update the storage partition of indexes and tables.
     */
	public void updateStoragePartition() throws Exception
	{
		if (! fullConfig)
            return;

        showMsg(getDisplayMessage("UpdatingPartitions"));

		if (log && (!execute) && (dbIn == 2))
        {
			showMsg(getDisplayMessage("StorageUpdateLogMode"));
        }

		ArrayList list = util.getPartitionRefresh();
        doSql(list);

		doCommit();
	}


    /**
     * Clear audit settings that refer to audit tables which no longer exist.
     */
    public void syncEauditParams() throws Exception
    {
		String sql = "update maxattributecfg set eauditenabled = " + sNo +
			" where eauditenabled = " + sYes + " and entityname in " +
            "\t(select tablename from maxtable where eaudittbname is not null " +
            " \t\tand eaudittbname not in (select tablename from maxtable))";

        if (!fullConfig)
            sql += " and objectname in (" + objectNamesStr + ")";

		doSql(sql);

		sql = "update maxattribute set eauditenabled = " + sNo +
			" where eauditenabled = " + sYes + " and entityname in " +
            "\t(select tablename from maxtable where eaudittbname is not null " +
            " \t\tand eaudittbname not in (select tablename from maxtable))";

        if (!fullConfig)
            sql += " and objectname in (" + objectNamesStr + ")";

		doSql(sql);

        sql = "update maxtablecfg set eaudittbname = null " +
            " where eaudittbname is not null and eaudittbname not in (select tablename from maxtable)";
        if (!fullConfig)
            sql += " and tablename in (select entityname from maxobjectcfg where objectname in (" + objectNamesStr + "))";
        
        doSql(sql);

		sql = "update maxtable set eaudittbname = null " +
            " where eaudittbname is not null and eaudittbname not in (select tablename from maxtable)";
        if (!fullConfig)
            sql += " and tablename in (select entityname from maxobject where objectname in (" + objectNamesStr + "))";
        
        doSql(sql);

		sql = "update maxobjectcfg set eauditenabled = " + sNo +
			" where eauditenabled = " + sYes + " and entityname in " +
            "\t(select tablename from maxtable where eaudittbname is not null " +
            " \t\tand eaudittbname not in (select tablename from maxtable))";
        if (!fullConfig)
            sql += " and objectname in (" + objectNamesStr + ")";

        doSql(sql);

		sql = "update maxobject set eauditenabled = " + sNo +
			" where eauditenabled = " + sYes + " and entityname in " +
            "\t(select tablename from maxtable where eaudittbname is not null " +
            " \t\tand eaudittbname not in (select tablename from maxtable))";
        if (!fullConfig)
            sql += " and objectname in (" + objectNamesStr + ")";
        
        doSql(sql);
    }


    /**
     * Increment the DBVERSION maxvar.
     */
	public void updateMaxvars() throws Exception
	{
		//update the DBVERSION
		String dbversion = util.getMaxvar("DBVERSION", false);
        String varTbname = "maxvars";
        // If DBVERSION is missing from maxvars, xxmaxvars is used when present. "7012" becomes
        // "7013", and a non-numeric value is reported, not thrown.
        if ( (dbversion == null || dbversion.equals("")) && util.nativeTableExists("XXMAXVARS")) //fall back to xxmaxvars
        {
            dbversion = util.selectString("select varvalue from xxmaxvars where varname = 'DBVERSION'");
            if (dbversion != null && (!dbversion.equals("")))
                varTbname = "xxmaxvars";
        }

        if(dbversion == null || dbversion.equals(""))
        {
            out.println("Cannot update maxvar DBVERSION");
        }
        else
        {
		    try
		    {
			    int newversion = (new Integer(dbversion)).intValue() + 1;
			    String sql = "update " + varTbname + " set varvalue = '" + newversion + "' where varname = 'DBVERSION'";
			    doSql(sql);
                doCommit();
		    }
	    	catch(Exception e)
            {
                out.println("Cannot update maxvar DBVERSION");
            }
        }
	}


   	/**
	 * Tell user what needs to be done next. This includes creating
	 * indexes and dealing with broken triggers.
	 */
	public void showLastMessages() throws Exception
	{
        remindUserToCheckIndexes();

        remindUserBadTriggers();

        remindUserToRestoreData();
    }


   	/**
	 * Remind user to create indexes for each new table.
	 */
    public void remindUserToCheckIndexes() throws Exception
	{
       //remind user to create indexes on table
		String tablesToCheck = null;
		for (Iterator i = cfgObjects.keySet().iterator(); i.hasNext();)
		{
            String objectname = (String)i.next();
			HashMap objInfo = (HashMap)cfgObjects.get(objectname);
            String objChanged = (String)objInfo.get("CHANGED");
            boolean persistent = ((String)objInfo.get("PERSISTENT")).equals(sYes);
            boolean isView = ((String)objInfo.get("ISVIEW")).equals(sYes);
            String tablename = (String)objInfo.get("ENTITYNAME");

			if((persistent) && (objChanged.equals("I")) && (!isView))
			{
                boolean isAuditTable = ((String)objInfo.get("ISAUDITTABLE")).equals(sYes);
                if (!isAuditTable)  //audit tables are skipped
    				if(tablesToCheck == null)
	   	    			tablesToCheck = tablename;
		    		else
			    		tablesToCheck += ", " + tablename;
    	 		}
		 	}

		if((tablesToCheck != null) && (!upgrade))
		{
	   		showMsg(getDisplayMessage("CreateIndexReminder", new String[] {tablesToCheck}));
		}
	}


   	/**
	 * Tell user about triggers that are broken and need to be fixed.
	 */
	public void remindUserBadTriggers() throws Exception
	{
		if (badTriggers.isEmpty())
			return;

		int xx=0;
		String msg = " ";
		for (Iterator i = badTriggers.iterator(); i.hasNext();)
		{
			String trigName = (String)i.next();
			if (xx>0) msg += ", ";
			msg += trigName;
			xx += 1;
		}

		showMsg(getDisplayMessage("BadTriggers", new String[] {msg}));
	}


   	/**
	 * Remind the user to rerun the restore to reload data that
	 * was backed out during the rebuilds.
	 */
	public void remindUserToRestoreData() throws Exception
	{
        if (rebuiltTables.isEmpty())
            return;

		int xx=0;
		String msg = "";
		for (Iterator i = rebuiltTables.keySet().iterator(); i.hasNext();)
		{
			String tablename = (String)i.next();
			if (xx>0) msg += ", ";
			msg += tablename;
			xx += 1;
		}

		showMsg(getDisplayMessage("RestoreDataReminder", new String[] {msg}));
	}

	public void callRestoreFromBackup() throws Exception
	{
		try
		{
			restoreClass.process();
		}
		catch (Exception e)
		{
            e.printStackTrace(restoreClass.getOutstream());
            if (e instanceof MXApplicationException)
                restoreClass.showMXException((MXApplicationException)e);
            else
                restoreClass.showMsg(e.getMessage());
            
            throw e;
		}
	}



   	/**
	 * Add quotes if needed.
	 */
	public String addQuotes(String value)
    {
		// null, "" and "null" all become SQL null; any other value is quoted after
		// util.singleToDoubleQuotes.
		if ( (value == null) || (value.equals("")) || (value.equals("null")) )
			value = "null";
		else
			value = "'" + util.singleToDoubleQuotes(value) + "'";
            
        return value;
    }


	/**
	 * Commit changes to database.
	 */
	public void doCommit() throws Exception
	{
		doSql("commit");
	}


	/* If running on the WAS/MAXIMO server show message to user */
    
    ConfigureServiceRemote cfgService = null;
    
	public void showMsg(String str)
	{
        super.showMsg(str);

        if (mxs != null)
        {
            // The service lookup is retried on every call until it succeeds. Errors from
            // addConfigMsg are ignored, so messages still reach the output.
            if (cfgService == null)
            {
                try
                {
                    cfgService = (ConfigureServiceRemote) mxs.lookup("CONFIGURE");

                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            if (cfgService != null)
            {
                try
                {
                    cfgService.addConfigMsg(str);
                }
                catch(Exception e)
                {
                }
            }
        }
	}


    /*
     * Skip text search adjustments during upgrade.
     */
    public void setBypassTextSearchForUpgrade(boolean value)
    {
        this.bypassTextSearchForUpgrade = value;
    }


	/**
	 * Perform upgrade specific after commands in configdb. The
	 * commands are in class UpgCdb<methodName>. For most there is only a 01 and 02
	 * methodPlace for each methodName.
	 */
	public void upgradeCallout(String methodName, String methodPlace, String objectname) throws Exception
	{
		if (!upgrade)
			return;

        // The class name is built from the parts: ("createTable", "01", "asset") gives
        // psdi.upgrade.<calloutSubdir>.UpgCdbCreateTable01ASSET. Only a missing class is ignored;
        // other errors propagate.
        methodName = methodName.substring(0,1).toUpperCase() + methodName.substring(1);

        if (objectname != null)
			objectname = objectname.toUpperCase();

		String className = "UpgCdb" + methodName;

		if (methodPlace != null)
			className += methodPlace;

		if (objectname != null)
			className += objectname;

		className = "psdi.upgrade." + calloutSubdir + "." + className;

		try
		{
  			Class c = Class.forName(className);
	  		Class[] paramTypes = {CommonShell.class};
			Constructor ctor = c.getConstructor(paramTypes);
			Object[] params = {this};
			UpgTemplate inst = (UpgTemplate)ctor.newInstance(params);
			inst.process();
		}
		catch (ClassNotFoundException e)
		{
		}
	}


	//Handle setup when being called from another shell class and not main to support reuse
	public void endSetupInstance(String outdir, String outfile, HashMap params) throws Exception
	{
 		Iterator i = params.keySet().iterator();
        for (; i.hasNext();)
        {
            String paramName = (String)i.next();
            if (paramName.equalsIgnoreCase("-g"))
                upgrade = true;
            if (paramName.equalsIgnoreCase("-r"))
                launchRestore = true;
            // -z takes effect only on dbIn 3. The two script files are written as UTF8 with
            // autoflush on.
            if (paramName.equalsIgnoreCase("-z") && (dbIn == 3))
                db2TextScript = true;
        }

        if (launchRestore)
        {
            HashMap restoreParams = new HashMap();
            restoreClass = new RestoreFromBackup(mxs);
            restoreClass.setupNested(con, util, schemaOwner, driver, outdir, log, execute, restoreParams, url);
        }

        if (db2TextScript)
        {
            db2TextFile = new File(outdir, "db2text_configdb.bat");
            FileOutputStream batFileStream = new FileOutputStream(db2TextFile);
            db2TextOut = new PrintStream(batFileStream,true,"UTF8");
            db2TextFile2 = new File(outdir, "db2text_configdb.sh");
            FileOutputStream shFileStream = new FileOutputStream(db2TextFile2);
            db2TextOut2 = new PrintStream(shFileStream,true,"UTF8");
            db2TextOut2.println("#!/bin/sh");
            db2TextOut2.println("#");
            db2TextOut2.println("");
        }
    }


    	//Handle endProcess when being called from another shell class and not main to support reuse
	public void endProcessInstance() throws Exception
	{
        if (restoreClass != null)
            restoreClass.endProcess(false);
    }


     public static void main(String argv[])
    {
 		HashMap params = new HashMap();

        System.out.print((new Date()));
        System.out.println(" --- Starting ----");

		ConfigDB configDB = null;
        boolean errors = false;
		//get the params from the command line
		try
		{
			configDB = new ConfigDB();

            for (int i = 0; i < argv.length; i++)
			{
                // Parameters are keyed by their first two characters, so "-help" is stored and
                // matched as "-h".
                String paramName = argv[i].substring(0,2);
                String paramValue = argv[i].substring(2);
                if(paramValue == null || paramValue.length() <= 0)
					paramValue = "";
	
                if(paramName.equalsIgnoreCase("-h") || paramName.equalsIgnoreCase("-help"))
				{
					System.out.println("Usage : -f<properties filename> -d<output directory> -o<output filename> -a<db alias> -u<username> -p<password> -l -e -r -z -h<help>\n");
					System.out.println("Also see javadocs.");
                    System.exit(0);
                 }

                params.put(paramName, paramValue);
			}

			configDB.setup(params);
			configDB.process();
		}
		catch(Exception e)
		{
			e.printStackTrace();
            if (e instanceof MXApplicationException)
            {
                ((CommonShell)configDB).showMXException((MXApplicationException)e);
            }
            else
            {
                ((CommonShell)configDB).showMsg(e.getMessage());
            }
    
            errors = true;
 		}
		finally
		{
			try
			{
                configDB.endProcess(errors);
            }
            catch(Exception e){}
		}

        System.exit(errors ? 1 : 0);
    }
}

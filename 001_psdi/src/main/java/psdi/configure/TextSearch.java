/*
 * Turns database text search on and off. It starts and stops the job that periodically syncs
 * pending Oracle Text indexes, and enables or disables rich text search for tables and columns.
 * Every statement, call, command and message goes through the owner object. The owner is called
 * directly when it is a CommonShell; otherwise the matching public method is found by reflection
 * and cached in a field. Most work runs only for one dbIn value: 1 for the Oracle job methods, 3
 * for db2text commands. stopTextSearchJobs and startTextSearchJobs both drop or recreate the same
 * MAXIMOTSSYNC job and maximo_ts_job procedures, so they are meant to be used as a pair around the
 * other work.
 */
package psdi.configure;

import java.io.PrintStream;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

import psdi.server.MXServer;

public class TextSearch implements UpgConstants {
	/**
	 * Passed as the first argument to the owner's doSql and doCall when they are reached by
	 * reflection; CommonShell calls do not use it.
	 */
	protected Connection con = null;
	protected Util util = null;
	/**
	 * Placeholder that the constructor always replaces with util.dbIn; it selects the
	 * database-specific branch in each method.
	 */
	protected int dbIn = 999;
	/**
	 * Flag values read from util; metadata fields such as TEXTSEARCHENABLED and PERSISTENT count
	 * as true only when they equal sYes exactly.
	 */
	protected String sYes = null;
	protected String sNo = null;
	protected Object owner = null;
	/**
	 * When db2TextOut is set, db2text commands are written to these streams instead of being run;
	 * see execRuntime.
	 */
	protected PrintStream db2TextOut = null;
	protected PrintStream db2TextOut2 = null;
	
	public TextSearch(Util util, Connection con, Object owner)
	{
		this.util = util;
		this.con = con;
		this.owner = owner;
		dbIn = util.dbIn;
		sYes = util.getYes();
		sNo = util.getNo();		
	}
	
	/**
	 * Either stream may be null; a null db2Out makes db2text commands run again, and a null
	 * db2Out2 only skips the escaped copy.
	 */
	public void setDB2PrintStream(PrintStream db2Out, PrintStream db2Out2)
	{
		db2TextOut = db2Out;
		db2TextOut2 = db2Out2;
	}
	
	// subprocedure stopping all text search jobs
	public void stopTextSearchJobs(boolean dropProcedures, boolean doWait) throws Exception
	{
		// Only dbIn 1 has these jobs; every other database returns without doing anything.
		if (dbIn != 1) return;
		
		int oraVersion = util.getOracleVersion();
		
		String sql = null;
		
		if (dropProcedures)
		{
			// Drop failures are ignored, so a missing procedure does not stop the rest of the
			// shutdown.
			try
			{
				sql = "drop procedure maximo_ts_job_call";
				doSql(sql);
			}
			catch(Exception e) {}
			try
			{ 
				sql = "drop procedure maximo_ts_job";
				doSql(sql);
			}
			catch(Exception e) {}
		}
		// Below version 10 the job runs under DBMS_JOB, so there can be more than one job row;
		// from 10 on it is the single scheduler job MAXIMOTSSYNC.
		if (oraVersion < 10)
		{
			Statement s = null;
			String jobno = null;

			try
			{
				// stop next job runs
				sql = "select job " +
					  "from user_jobs " +
					  "where next_date is not null and " +
					  "this_date is null " +
					  "and what like '%maximo_ts_job%'";
									
				s = con.createStatement();
				ResultSet rs = s.executeQuery(sql);
				while (rs.next())
				{
					jobno = rs.getString(1);
					if(jobno != null)
					{
						sql = " BEGIN " + 
							  " DBMS_JOB.REMOVE(" + jobno + "); " +
							  " END; ";
						doSql(sql);
					}

				}
			}
			finally
			{
				if (s != null) s.close();
			}
			
			// stop curerntly running job
			sql = "select job from user_jobs where this_date is not null and what like '%maximo_ts_job%'";	  
			jobno = util.selectString(sql);
			// Setting NEXT_DATE to NULL lets the running job finish but keeps it from being
			// scheduled again.
			if(jobno != null)
			{
				sql = " BEGIN " + 
				  " DBMS_JOB.NEXT_DATE(" + jobno + ", NULL); " +
				  " END; ";
				doSql(sql);
			}				
		}
		else
		{
			if (dropProcedures)
			{
				sql = " BEGIN " + 
				  " DBMS_SCHEDULER.DROP_JOB( job_name => 'MAXIMOTSSYNC', force => TRUE); " +
				  " END; ";
				// Unlike the disable branch, this drop is not guarded, so a missing MAXIMOTSSYNC
				// job makes the method throw.
				doSql(sql);				
			}
			else
			{
				try	
				{
					sql = " BEGIN " + 
					  " DBMS_SCHEDULER.DISABLE('MAXIMOTSSYNC', force => TRUE); " +
					  " END; ";
					doSql(sql);				
				}
				catch(Exception e){}
			}
		}
		// make sure job(s) is/are not executing and wait (at most 2 minutes) for them to finish
		if (oraVersion < 10)
		{
			sql = "select 1 from user_jobs where this_date is not null and what like '%maximo_ts_job%'";
		}
		else
		{
			sql = "select 1 from user_scheduler_jobs where job_name = 'MAXIMOTSSYNC' and state = 'RUNNING'";
		}
		int times = 0;
		Method waitMethod = null;
		// Polls up to 20 times with a wait of 6000 each, and shows the waiting message once on the
		// first pass only.
		while (doWait && times < 20 && util.rowFound(sql))
		{
			if(owner instanceof CommonShell)
			{
				((CommonShell) owner).doWait(6000);
			}
			else
			{
				if (doWait && (waitMethod == null))
				{
					try
					{
						// The reflective lookup needs a public doWait(Integer); if there is none,
						// waiting stops and the check after the loop decides whether to throw.
						waitMethod = owner.getClass().getMethod("doWait", new Class[] {Integer.class});	
					}
					catch(Exception e){}
					if (waitMethod == null) doWait = false;
				}
				
				if (!doWait) break;
				waitMethod.invoke(owner, new Object[] {new Integer(6000) });				
			}
			
			if (times == 0) showMsg(getDisplayMessage("waitingForTS"));
			times ++;
		}
		// Throws only when the job is still running and waiting ran out or was given up; with
		// doWait false from the start, any running job makes it throw.
		if (util.rowFound(sql) && (times >= 20 || !doWait)) throw new Exception(getDisplayMessage("TSNotStopped"));
	}		

	/**
	 * No-op unless dbIn is 1. Recreates the sync procedure, then a launcher procedure for the
	 * right job API, then calls the launcher once so the job actually starts.
	 */
	public void startTextSearchJobs() throws Exception
	{
		if (dbIn != 1) return;
		
		int oraVersion = util.getOracleVersion();
		
		String sql = null;
		sql = "CREATE OR REPLACE PROCEDURE maximo_ts_job AS " +
			  " BEGIN " +               
			  " 	for idx in (select pnd_index_name iname from ctx_user_pending) " + 
			  " 	loop " + 
			  " 		CTX_DDL.SYNC_INDEX(idx.iname); " +
			  " 	end loop; " + 
			  " END; ";
		
		doSql(sql);
		
		if (oraVersion < 10)
		{
			// The interval SYSDATE + 5/1440 is 5/1440 of a day, that is, the next run comes 5
			// minutes later.
			sql = "CREATE OR REPLACE PROCEDURE maximo_ts_job_call AS " +
				  " JobNo NUMBER; " +
				  " BEGIN " +
				  " 	dbms_job.submit(JobNo, " +
				  " 	'begin maximo_ts_job; end;', " +
				  " 	SYSDATE, " +
				  " 	'SYSDATE + 5/1440'); " +
				  " 	COMMIT; " +
				  " END; ";
			doSql(sql);
		}
		else
		{
			sql = "CREATE OR REPLACE PROCEDURE maximo_ts_job_call AS " +
				  " BEGIN " +
				  " 	dbms_scheduler.create_job( " +
				  " 	job_name => 'MAXIMOTSSYNC', " +
				  " 	job_type => 'STORED_PROCEDURE', " +
				  " 	job_action => 'maximo_ts_job', " +
				  " 	start_date => SYSDATE, " +
				  " 	repeat_interval => 'SYSDATE + 5/1440', " +
				  " 	enabled => TRUE); " +
				  " END; ";
			doSql(sql);
		}
		
		sql = "{call maximo_ts_job_call}";
		doCall(sql);
	}
	
	/**
	 * Unlike startTextSearchJobs, this restarts only what already exists and creates nothing; if
	 * the launcher procedure or scheduler job is absent, nothing happens.
	 */
	public void restartTextJobs() throws Exception
	{
		if (dbIn != 1) return;
		
		int oraVersion = util.getOracleVersion();
		
		if (oraVersion < 10)
		{
			if (util.rowFound("select 1 from user_procedures where object_name = 'MAXIMO_TS_JOB_CALL'"))
			{
				try
				{
					doCall("{call maximo_ts_job_call}");
				}
				catch (Exception e)
				{	
					// With DBMS_JOB each call submits a new job, and an error here is shown to the
					// user rather than thrown.
					showMsg(e.getMessage()); // report the failure and go on
				}
			}
		}
		else
		{
			if (util.rowFound("select 1 from user_scheduler_jobs where job_name = 'MAXIMOTSSYNC'"))
			{
				String sql = " BEGIN " +  
					 " DBMS_SCHEDULER.ENABLE('MAXIMOTSSYNC'); " +
					 " END; ";
				doSql(sql);
			}
		}			
	}
	
	/**
	 * On dbIn 3 the db2text service is restarted and the database is re-enabled for text before
	 * any table is processed; only the final enable command may throw.
	 */
	public void enableTextSearchAllTables() throws Exception
	{
		TreeMap<String, HashMap<String, Object>> objects = util.getObjectMeta(null, false, true, false, true, false, true, false);
		
		Iterator i = objects.keySet().iterator();
		
		if (dbIn == 3)
		{
			try
			{
				execRuntime("db2text stop");
			}
			catch(Exception e){}
			
			try
			{
				execRuntime("db2text start");
			}
			catch(Exception e){}
			
			try
			{
				execRuntime("db2text disable database for text force");
			}
			catch(Exception e){}
			
			execRuntime("db2text enable database for text");
		}							
		
		while(i.hasNext())
		{
			String tbname = (String) i.next();
			
			HashMap tableInfo = objects.get(tbname);
			
			boolean tableTextSearch = ((String) tableInfo.get("TEXTSEARCHENABLED")).equals(sYes);
			
			// Skips tables that already support rich text, so running this again only touches
			// tables still missing it.
			if (tableTextSearch && util.isTable(tableInfo) && !util.isRichTextSupported(tbname, null))
			{
				TreeMap tbIndexes = util.getIndexMeta(tbname, false);
				
				doSql(util.enableRichTextSearch(tableInfo, tbIndexes, false, true));
			}
		}
		if (dbIn == 3)
		{
			// For db2, the index changes gathered by util are applied after all tables have been
			// enabled.
			doSql(util.db2textAlterIndexes());
		}			
	}
	
	/**
	 * Brings one object's text search state in line with its metadata. Turning the table off
	 * disables it and returns at once, leaving its columns alone; otherwise each column is enabled
	 * or disabled by its search type, and the table is activated at the end.
	 */
	public void adjustTextSearchOneTable(HashMap objInfo) throws Exception
	{
		boolean configDB = (owner instanceof ConfigDB);
		
		String tableName = (String) objInfo.get("ENTITYNAME");
		
		boolean textSearchEnabled = ((String) objInfo.get("TEXTSEARCHENABLED")).equals(sYes);
		
		TreeMap tbIndexes = util.getIndexMeta(tableName, false);
		
		String objChanged = (String) objInfo.get("CHANGED");
		
		if (textSearchEnabled && !util.isRichTextSupported(tableName, null))
		{
			doSql(util.enableRichTextSearch(tableName, null, null, null, false));
		}
		else if (!textSearchEnabled && util.isRichTextSupported(tableName, null))
		{
			doSql(util.disableRichTextSearch(tableName, null, null));
			return;
		}
		
		// Column metadata sits two levels down, under $ATTRIBUTES and then $MAXATTRIBUTES, keyed
		// by attribute name.
		TreeMap attrsTemp = (TreeMap) objInfo.get("$ATTRIBUTES");
		TreeMap attrs = (TreeMap) attrsTemp.get("$MAXATTRIBUTES");
		
		Iterator i = attrs.keySet().iterator();

		while(i.hasNext())
		{
			String key = (String) i.next();
			
			HashMap attrInfo = (HashMap) attrs.get(key);
			
			String changed = (String) attrInfo.get("CHANGED");
			String searchType = (String) attrInfo.get("SEARCHTYPE");
			String entityName = (String) attrInfo.get("ENTITYNAME");
			String columnName = (String) attrInfo.get("COLUMNNAME");
			String handleColumnName = (String) attrInfo.get("HANDLECOLUMNNAME");
			boolean persistentCol = ((String) attrInfo.get("PERSISTENT")).equals(sYes);
			
			// only persistent, not removed columns of this table that exist in the database
			if (tableName.equals(entityName) && persistentCol && !changed.equals("R") && util.nativeColumnExists(entityName, columnName))
			{	
				String internalSearchType = util.getInternalSearchType(searchType);
				// A null internal type means the SEARCHTYPE value is not recognised. The message
				// comes from the message cache when one is available and falls back to the fixed
				// text otherwise, and the whole update stops with an exception.
				if (internalSearchType == null)
				{
					Object[]        param_msg = { searchType, tableName, columnName };
					String          msg_from_maxmessages = null;
					try
					{
						if(MXServer.getMXServer().getMaxMessageCache() != null)
						{
							msg_from_maxmessages = MXServer.getMXServer().getMaxMessageCache().getTaggedMessage("system", "textsearch01").getMessage(param_msg);
						}
					}
					catch(Exception e_msg){}
					finally
					{
						if(msg_from_maxmessages == null)
						{
							msg_from_maxmessages = "BMXAA6831E - Search type " + searchType + " for " + tableName + "." + columnName + " is not valid.";
						}
					}
					throw new Exception(msg_from_maxmessages);
				}
				// TEXT columns that lack rich text support get it; any other type that still has
				// it loses it, and columns already in the right state are left alone.
				if (internalSearchType.equals("TEXT") && !util.isRichTextSupported(tableName, columnName))
				{
					HashMap textIndexInfo = util.getTextSearchIndexForColumn(tableName, columnName, tbIndexes);
					
					doSql(util.enableRichTextSearch(tableName, columnName, handleColumnName, textIndexInfo, false));
				}
				else if (!internalSearchType.equals("TEXT") && util.isRichTextSupported(tableName, columnName))
				{
					doSql(util.disableRichTextSearch(tableName, columnName, handleColumnName));
				}
			}
		}
		
		if (textSearchEnabled)
		{
			ArrayList<String> list = new ArrayList<String>();
			// A new, empty list is handed to activateRichTextSearch together with the table name.
			doSql(util.activateRichTextSearch(list, tableName, true));
		}
	}
	
	/**
	 * Each reflective Method is looked up once on the first call and reused; a missing method
	 * makes getMethod throw NoSuchMethodException.
	 */
	private Method doSqlStringMethod = null;

	private void doSql(String sql) throws Exception
	{
		if (owner instanceof CommonShell)
		{
			((CommonShell) owner).doSql(sql);
			return;
		}
		if(doSqlStringMethod == null)
		{
			Class c = owner.getClass();
			Class[] paramTypes = new Class[] {Connection.class, String.class};
			doSqlStringMethod = c.getMethod("doSql", paramTypes);
		}
		Object[] paramValues = new Object[] { con, sql };
		doSqlStringMethod.invoke(owner, paramValues);

	}
	
	private Method doSqlArrayMethod = null;

	/**
	 * Runs a batch of statements. On dbIn 3 the batch is split by item: entries starting with
	 * db2text go to execRuntime and the rest go one at a time to doSql(String), so each item must
	 * be a String.
	 */
	private void doSql(AbstractList list) throws Exception
	{
		if (dbIn != 3)
		{
			if (owner instanceof CommonShell)
			{
				((CommonShell) owner).doSql(list);
				return;
			}
			if(doSqlArrayMethod == null)
			{
				Class c = owner.getClass();
				Class[] paramTypes = new Class[] {Connection.class, AbstractList.class};
				doSqlArrayMethod = c.getMethod("doSql", paramTypes);
			}
			Object[] paramValues = new Object[] { con, list };
			doSqlArrayMethod.invoke(owner, paramValues);
		}
		else
		{
			for(int xx = 0; xx < list.size(); xx++)
			{
				String sql = (String) list.get(xx);
				// we need to execute them as runtime commands, not as SQL commands (they are not and they will fail if we try to run them as SQL)
				if (sql.startsWith("db2text"))
				{
					execRuntime(sql);					
				}
				else
				{
					doSql(sql);
				}
			}
		}
	}
	
	private Method doCallMethod = null;

	private void doCall(String sql) throws Exception
	{
		if (owner instanceof psdi.configure.CommonShell)
		{
			((CommonShell) owner).doCall(sql);
			return;
		}
		if(doCallMethod == null)
		{
			Class c = owner.getClass();
			Class[] paramTypes = new Class[] {Connection.class, String.class};
			doCallMethod = c.getMethod("doCall", paramTypes);
		}
		Object[] paramValues = new Object[] { con, sql };
		doCallMethod.invoke(owner, paramValues);

	}	
	
	private Method execRuntimeMethod = null;

	private void execRuntime(String arg) throws Exception
	{
		// With an output stream set, db2text commands are only printed and never run. The second
		// stream gets a copy with a backslash before each parenthesis pair, for example f(a)
		// becomes f\(a\).
		if (arg != null && arg.startsWith("db2text") && db2TextOut != null) 
		{
			db2TextOut.println(arg);
			if (db2TextOut2 != null)
			{
				// put a backslash before each "(" and its matching ")"
				int idx1, idx2;
				int lastIdx = 0;
				boolean keepLooking = true;
				while(keepLooking)
				{
					idx1 = arg.indexOf("(", lastIdx);
					idx2 = arg.indexOf(")", idx1);
					if (idx1 >= 0 && idx2 >= 0)
					{
						arg = arg.substring(0, idx1) + "\\" + arg.substring(idx1, idx2) + "\\" + arg.substring(idx2);
						// Moving the search start past the closing parenthesis keeps the same pair
						// from being matched again; in the f(a) example lastIdx becomes 5, no
						// further "(" is found, and the loop ends.
						lastIdx = idx2 + 2; // + 2 because we added 2 extra characters (backslashes)
					}
					else
					{
						keepLooking = false;
					}
				}
				db2TextOut2.println(arg);			
			}
			return;
		}
		if (owner instanceof CommonShell)
		{
			((CommonShell) owner).execRuntime(arg);
			return;
		}
		if(execRuntimeMethod == null)
		{
			Class c = owner.getClass();
			Class[] paramTypes = new Class[] {String.class};
			execRuntimeMethod = c.getMethod("execRuntime", paramTypes);
		}
		Object[] paramValues = new Object[] { arg };
		execRuntimeMethod.invoke(owner, paramValues);

	}

	
	private Method displayMsgMethod = null;

	/**
	 * Looks up the user message for a key through the owner, such as waitingForTS or TSNotStopped
	 * in stopTextSearchJobs.
	 */
	private String getDisplayMessage(String errorkey) throws Exception
	{
		if (owner instanceof CommonShell)
		{
			return ((CommonShell) owner).getDisplayMessage(errorkey);
		}
		if(displayMsgMethod == null)
		{
			Class c = owner.getClass();
			Class[] paramTypes = new Class[] {String.class};
			displayMsgMethod = c.getMethod("getDisplayMessage", paramTypes);
		}
		Object[] paramValues = new Object[] { errorkey };
		return (String) displayMsgMethod.invoke(owner, paramValues);

	}

	private Method showMsgMethod = null;

	private void showMsg(String str) throws Exception
	{
		if (owner instanceof CommonShell)
		{
			((CommonShell) owner).showMsg(str);
			return;
		}
		if(showMsgMethod == null)
		{
			Class c = owner.getClass();
			Class[] paramTypes = new Class[] {String.class};
			showMsgMethod = c.getMethod("showMsg", paramTypes);
		}
		Object[] paramValues = new Object[] { str };
		showMsgMethod.invoke(owner, paramValues);

	}

}

/*
 * Runs a chained database upgrade. process walks VersionSequence.xml, and for each entry that
 * matches the current source version it reads that version's upgrade points and metadata
 * documents, validates, applies structure, column, index and system-data changes, reconfigures
 * through nested clients, commits and advances sourceVersion. upgpointroot, htUpgMaxVars and
 * htMetaDocs are rebuilt for each version and read by the later phases. Between steps,
 * upgradeCallout runs optional callout classes or scripts and records each one in LASTUPGCALLOUT,
 * so a restart skips work already done. checkInstalledProducts and startProcess run numbered
 * per-product scripts. setupFromPropfile, setupInstance and endSetupInstance must run before
 * process.
 */
package psdi.upgrade;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.URL;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

import psdi.configure.CommonShell;
import psdi.configure.ConfigDB;
import psdi.configure.ConfigXMLFactory;
import psdi.configure.DropBackup;
import psdi.configure.IndexElement;
import psdi.configure.RestoreFromBackup;
import psdi.configure.ScriptReader;
import psdi.configure.SysDataElement;
import psdi.configure.TableElement;
import psdi.configure.TextSearch;
import psdi.configure.UpgConstants;
import psdi.configure.UpgTemplate;
import psdi.configure.Util;
import psdi.configure.Validate;
import psdi.dbmanage.ScriptRun;
import psdi.dbmanage.statement.Script;
import psdi.server.VersionXML;
import psdi.tools.MaxSequence;
import psdi.tools.MessageLoader;
import psdi.tools.UpdateDB;
import psdi.util.MXApplicationException;
import psdi.util.MXProperties;
import psdi.util.Version;
import psdi.webclient.upgrade.MXApplyTransactions;

public class Upgrade extends CommonShell
    implements UpgConstants
{
	/**
	 * Non-null only when -i or -v was given (see endSetupInstance). When it is null,
	 * upgradeCanProceed instead requires an earlier UPGVALIDATION value of PASS. validationCheck
	 * sets it back to null once every upgrade point passes, so a later version in the chain takes
	 * that UPGVALIDATION branch.
	 */
	Validate val = null;
    /**
     * The nested clients share this object's connection and util. configure runs them in the order
     * DropBackup, ConfigDB, RestoreFromBackup, and endProcessInstance ends each one that was
     * created.
     */
    ConfigDB cdb = null;
    RestoreFromBackup restore = null;
    DropBackup dbu = null;
    
    /**
     * calloutDir is the upgrade class directory built under rootPath in endSetupInstance.
     * calloutSubdir is the current version's directory name, cut at its first underscore before
     * any callout runs, so callout classes resolve in the package psdi.upgrade.<calloutSubdir>.
     */
    String calloutDir = "";
    String calloutSubdir = "";
    String rootPath = "";
    /**
     * sourceVersion starts as the MAXUPG value. After each committed version it takes
     * targetVersion, which is the newmaxupg attribute of the last metadoc that loadMetaData
     * visited.
     */
    String sourceVersion = null;
    String targetVersion = null;
    private String propDirDefault = "/applications/maximo/properties";
    protected String metaDir = "";
    protected String origMetaDir = "";
    protected String promptDir = ""; 
    protected String corePromptDir = ""; 
    String langSubdir = "EN";
    
    /**
     * Keys are a maxvar name followed by "ROOT"; values are parsed metadoc roots. openMetaDocXMLs
     * fills it for each version, and loadMetaData clears it at its end.
     */
    Hashtable htMetaDocs = null;
    Hashtable htCallOutDocs = null;
    Hashtable htUpgMaxVars = null;	 // Hashtable with keys: maxvar and values: array of size 3 (actual maxupgvalue, new maxupgvalue, path to metadoc file)
    /**
     * loadMetaData assigns htUpgMaxVars itself here, so both fields point to the same Hashtable.
     * cleanup iterates on this one's keys and reads the values through htUpgMaxVars.
     */
    Hashtable originalhtUpgMaxVars = null;
  	/**
  	 * Root of the current version's UpgPoints.xml. Each phase walks its UPGPOINT children in
  	 * document order, so that order fixes the order in which maxvars are processed.
  	 */
  	Element upgpointroot = null;
	protected String upgPointsXmlFile = "UpgPoints.xml";
	String prFileNameDefault = "PromptList.xml";
    String classFileName = "ClassNames.dat";
    String serviceFileName = "Services.dat";
    /**
     * ClassNames.dat and Services.dat are always read from this fixed directory under calloutDir,
     * whatever version is being processed.
     */
    String coreSubDir = "V7100";
	
	/**
	 * These are the slot indexes into the three-element String arrays stored in htUpgMaxVars: the
	 * current maxvar value, the new value taken from the metadoc, and the metadoc path.
	 */
	protected int ACTUALMAXVARVALUE = 0;
	protected int NEWMAXVARVALUE = 1;
	protected int METADOCFILEPATH = 2;
	
    /**
     * Set when the first MAXUPG structure script runs. While it is set, a MAXUPG upgrade point
     * still runs its callout but skips its script. Nothing in this class resets it.
     */
    boolean coreMetaStructureChanged = false;
    
    /**
     * Set in setupInstance when LASTUPGCALLOUT exists. While it is true, each callout is skipped;
     * the callout whose name equals the stored value turns it off, so execution resumes with the
     * next callout. Some SQL steps, such as adding columns and loading system data, also test it
     * and are not replayed.
     */
    boolean restart = false;
    
    /**
     * Options passed to every nested client: -g and -l always, plus -i and -v when they appear on
     * the command line.
     */
    HashMap subParams = null;
    /**
     * Filled from -t and -s, or on first use from util.getDefaultStoragePartition. addTableSchema
     * and addIndexSchema turn them into storage clauses.
     */
    String tableSchema = null;
    String indexSchema = null;
    String propfile = "maximo.properties";
    String propdir = null;

    /**
     * Used only by the product-script path. checkInstalledProducts gives outfile a default from
     * UpdateDB and outdir the log directory under the root directory name.
     */
    String outfile = null;
    String outdir  = null;
    String user    = null;
    String password = null;
    String dbUrl   = null;
    String classDir = null;
    boolean silentCustXML = false;
    boolean isError = false;
    protected PrintStream out2 = null;
    File msFile = null;
    
    /**
     * File type codes returned by getFileType and dispatched by runScripts. A value of 0 means no
     * script file of any known type was found.
     */
    public static final int SQLFILE = 1;
    public static final int ORAFILE = 2;
    public static final int SQSFILE = 3;
    public static final int MXSFILE = 4;
    public static final int CLASSFILE = 5;
    public static final int MSGFILE = 6;
    public static final int DB2FILE = 7;
    public static final int DBCFILE = 8;
    
    /**
     * Directory segment placed between the root directory name and the product's script folder
     * when scripts are looked up. checkInstalledProducts declares a local File of the same name,
     * which hides this field only inside that method.
     */
    String inDir="en";
    FileOutputStream fo = null;
    /**
     * The command-line option map, filled by main. runScriptClass passes it to script classes that
     * have the three-argument constructor.
     */
    private static HashMap<String, String> params = new HashMap<String, String>();
    UpdateDB udb = new UpdateDB();
    /**
     * Running counters for new maxattributeid and maxviewcolumnid values. initAttributeID and
     * initViewColumnID reseed them from the current maximum before each clone.
     */
    int attributeno = 0;
    int viewcolumnno = 0; 
    /**
     * Set by setupFromPropfile and returned by getProperties. Being static, it holds the last
     * properties file loaded in this JVM.
     */
    static Properties properties = null; 
    /**
     * Maps a product's maxvar name to the value it had before its scripts ran, or to null when the
     * maxvar did not exist yet. rememberOldVersion fills it.
     */
    HashMap<String, String> versionValues = new HashMap<String, String>(); 

    public Upgrade()
    {
    }
    
    /**
     * Drives the whole chain. Each matching version runs createPromptTable, metadoc loading, the
     * upgradeCanProceed checks, then metaStructureChange, checkInstalledProducts, loadMetaData and
     * cleanup, and finally a commit. A failure in those phases rolls back and ends the chain. Text
     * search is stopped first and restarted after the loop.
     */
    public void process()
    	throws Exception
    {
       	upgReleaseInfo();
        Element versionSeq = null;
    	boolean anyUpgraded = false;
    	boolean utilDirty = false;
    	Iterator iterVersions;
    	//
    	loadCommonMessages();
    	// Text search jobs are stopped before any structure change. They are restarted after the
    	// loop even when no version was upgraded.
    	stopTextSearch();

    	// VERSION entries are read in document order. An entry runs only when its versionnum
    	// matches sourceVersion as it stands at that moment, and sourceVersion advances after each
    	// commit, so the chain works only if entries appear in upgrade order.
    	versionSeq = openXML(calloutDir, "VersionSequence.xml");
        // The source version starts as the MAXUPG value. MAXPRESENTATION is copied to
        // MAXPRESENTATIONBKP once, before the loop; loadMetaData drops that copy after the Screens
        // callout.
        sourceVersion = util.getMaxUpgVersion(); 
        //
        createScreenUpgradeBkpTable();
        //
        
        iterVersions = versionSeq.getChildren("VERSION").iterator();
        while (iterVersions.hasNext())
        {
            // A new Util is built at the top of each pass that follows a matched version, because
            // the existing comment notes that a MAXUPG change can invalidate cached object
            // metadata.
            if (utilDirty)
            {
               util = new Util(con, out, null, true);  // change in MAXUPG may have invalidated objectmeta
            	utilDirty = false;
            }
            
        	Element eleVersion = (Element) iterVersions.next();
            String nextVersion = eleVersion.getAttributeValue("versionnum");
            if (!Validate.sameVersion(nextVersion, sourceVersion))
            	continue; 
            
            // Marked dirty as soon as the version matches, even if the version is later skipped
            // for a missing UpgPoints.xml or an upgrade point without a metadoc.
            utilDirty = true;
            
            calloutSubdir = eleVersion.getAttributeValue("dir");
        	
            // read the prompt table				
         	promptDir = calloutDir + File.separator + calloutSubdir;
         	// The boolean result is ignored. When PromptList.xml is missing, the upgprompts table
         	// from any earlier state is left as it was.
         	createPromptTable(promptDir);
            // read the  MetaData
         	metaDir = promptDir + File.separator + langSubdir;
         	// Example: a dir attribute of "A_B" gives promptDir calloutDir/A_B, metaDir
         	// calloutDir/A_B/EN, corePromptDir calloutDir/A and origMetaDir calloutDir/A/EN, and
         	// calloutSubdir becomes "A". Without an underscore, all the directories share the same
         	// version folder.
         	int calloutloc = calloutSubdir.indexOf("_");
         	String calloutVer = "";
         	if(calloutloc==-1) {
         		calloutVer = calloutSubdir;
         	}else {
         		calloutVer = calloutSubdir.substring(0, calloutSubdir.indexOf("_"));
         	}
         	corePromptDir = calloutDir + File.separator + calloutVer;
         	calloutSubdir = calloutVer;
         	origMetaDir = calloutDir + File.separator + calloutSubdir + File.separator + langSubdir;
            
        	// UpgPoints.xml is always read from the core directory (corePromptDir), not from a
        	// suffixed variant directory.
        	File fileUpgPoint = new File(corePromptDir, upgPointsXmlFile);
    		try
    		{
    			// try opening the Upgrade Points file
    			upgpointroot = openXML(corePromptDir, fileUpgPoint);
    			// Check metadoc attribute is present for each upgpoint
    			boolean FoundObsoleteUpgPoint = false;
    			Iterator upgp = upgpointroot.getChildren("UPGPOINT").iterator();
    			while (upgp.hasNext())
    			{
    				Element eleUpgPoint = (Element) upgp.next();
    				String metadocFileAttr = eleUpgPoint.getAttributeValue("metadoc");
					// A single upgrade point without a metadoc attribute skips the whole version.
					// sourceVersion is left unchanged, so only a later entry with a matching
					// versionnum can still run.
					if (metadocFileAttr == null || metadocFileAttr.equals(""))
    				{						
						FoundObsoleteUpgPoint = true;
						break;
    				}
    			}
				// The continue skips this version without any database change. A missing
				// UpgPoints.xml, caught below, does the same. Any other parse error is printed to
				// both streams and ends the run.
				if (FoundObsoleteUpgPoint == true)
					continue;  // skip current version
    		}	
    		catch (FileNotFoundException fe)
    		{
    			// skip to next upgrade version
    			continue;
    		}
    		catch (Exception xe)
    		{
        		xe.printStackTrace();
            	xe.printStackTrace(out);
    			throw xe;
    		}
        	
    		// create the hash table of Upgrade MAXVARs and current values
        	htUpgMaxVars = loadUpgMaxVars(upgpointroot);
        	// create the hash table of metadocs
	        openMetaDocXMLs();
	        // htUpgMaxVars must be built first, because openMetaDocXMLs and this call skip points
	        // whose maxvar it lacks. Messages are loaded after the metadocs because part of them
	        // come from MAXMESSAGES elements inside those documents.
	        loadCachedMessages();
	        	
	        try	       
	        {
	            // upgradeCanProceed() throws on a running server, an active configuration or
	            // failed validation. That exception ends the whole chain, not only this version;
	            // so does a false result (version mismatch, validation errors).
	            if (!upgradeCanProceed())
	            	throw new Exception(getDisplayMessage("upgstopped"));

	    		// Set once the checks pass, before any change is applied. If a later phase fails,
	    		// the exception ends process anyway.
	    		anyUpgraded = true;
	        }
	        catch (Exception e)
	        {
	        	logError(e.getMessage());
	        	
	            throw e;		// stop upgrade chain
	        }
	        
	        // Main Upgrade section begins

	        try
	        {
	            // Phase order: structure scripts, product scripts, dropping the MAXVARS unique-id
	            // indexes, metadata and system data, then cleanup, which writes the new maxvar
	            // values. Each callout commits on its own, so callout work and LASTUPGCALLOUT
	            // survive the rollback below; a rerun resumes from that point.
	            metaStructureChange();
	        	checkInstalledProducts();
	        	dropUniqueIDs("MAXVARS");
	            loadMetaData();
	            cleanup();
	        }
	        catch (Exception e)
	        {
	        	try
	        	{
	            	// A failed rollback is ignored, so the original exception is the one that
	            	// propagates.
	            	doRollBack();		// remove the upgrade changes
	        	}
	        	catch (Exception eRollback)
	        	{
	        		// ignore
	        	}
            	// The stack trace goes to the log stream only. main prints the message and ends
            	// with exit status 1.
            	e.printStackTrace(out);
	            throw e;
	        }

	        // Commits whatever the last phase left uncommitted before the chain advances.
	        doCommit();
	         
	        // targetVersion was set from the newmaxupg attribute in loadMetaData. The next VERSION
	        // entry runs only if it matches this value.
	        sourceVersion = targetVersion;   // advance to next chained upg version
	        
        }
        
        // Reached after the loop. The message shows util.getMaxUpgVersion(), which reflects the
        // maxvar values committed so far.
        if (!anyUpgraded)
        {	
        	logError(getDisplayMessage("novalidversions", new String[] {util.getMaxUpgVersion()}));
        }
        
        // The DB2 metadata is rewritten before startTextSearch runs, and that method skips
        // per-table text-search adjustment on DB2.
        adjustTextSearchMetaDataForDB2();
        startTextSearch();//for all dbs
        showMsg(getDisplayMessage("upgcomplete")); 
    }   

    
    /**
     * Only on DB2: TEXT search types become WILDCARD and table text-search flags are cleared, in
     * both the live and the cfg metadata tables, followed by a commit. On other platforms it does
     * nothing.
     */
    public void adjustTextSearchMetaDataForDB2() throws Exception
    {
    	if (dbIn == DB2)
    	{
    		doSql("update maxattribute set searchtype='WILDCARD' where searchtype='TEXT'");
        	doSql("update maxattributecfg set searchtype='WILDCARD' where searchtype='TEXT'");
    		doSql("update maxtable set textsearchenabled=0 where textsearchenabled=1");
        	doSql("update maxtablecfg set textsearchenabled=0 where textsearchenabled=1");
    		doCommit();
    	}
    }
    
    
    /**
     * Returns true and marks UPGRADEINPROCESS only after several checks pass: the server is not
     * running (for sources above V520), no configuration is in progress, each active metadoc's
     * oldmaxupg fits sourceVersion when old and new differ, each named callouts file exists, and
     * validation passes. It returns false on a version mismatch or validation errors; other
     * failures throw.
     */
    public boolean upgradeCanProceed()
    	throws Exception
    {
    	// Compares the major version text with String.compareTo. Example: "V710" is greater than
    	// "V520" because '7' > '5', so the server check runs; "V510" skips it.
    	if (getMajorVersion(sourceVersion).compareTo("V520") > 0 && util.mxServerIsUp(null))		// assume we can proceed if <= V520
    	{
    		logError(getDisplayMessage("mxserverisrun"));
    		throw new Exception(getDisplayMessage("mxserverisrun"));
    	}
    	
    	if (configInProcess())
    		throw new Exception(getDisplayMessage("dataconfig"));
        
    	// The nested config and restore clients get the truncated callout directory name before
    	// validation or any upgrade step runs.
    	cdb.setUpgradeCallout(calloutSubdir);
    	restore.setUpgradeCallout(calloutSubdir);
    	
    	String upgradePointAttr = "";
    	String upgradeAttributeAttr = "";
    	Iterator upgpoint = upgpointroot.getChildren("UPGPOINT").iterator();
		while (upgpoint.hasNext())
		{
			Element eleUpgPoint = (Element) upgpoint.next();
			String maxvarValue = eleUpgPoint.getAttributeValue("maxvar");
			if (!htUpgMaxVars.containsKey(maxvarValue))
			{
				continue;
			}
			
			// The array fetched here is the one loadUpgMaxVars created. Changing its slot below
			// changes the entry that cleanup later writes to MAXVARS.
			String[] array = (String[])htUpgMaxVars.get(maxvarValue);
			String maxvar = (String)array[ACTUALMAXVARVALUE];
			String maxupgValueNew = (String)array[NEWMAXVARVALUE];
			// use this maxvar to validate
			if(maxvarValue.equalsIgnoreCase("MAXUPG")) 
			{
				upgradePointAttr = "oldmaxupg";
				upgradeAttributeAttr = "newmaxupg";
			}
			else
			{
				upgradePointAttr = "oldmaxupg";
				upgradeAttributeAttr = "newmaxupg";
			}
			// verify upgrade point version against the maxvar
			Element rootElement = (Element)htMetaDocs.get(maxvarValue+"ROOT");
			// An upgrade point without a loaded metadoc passes without checks and leaves its new
			// value unset.
			if (rootElement == null)
				continue;
			String maxupgValueOld = rootElement.getAttributeValue(upgradePointAttr);
			// When the metadoc's oldmaxupg equals its newmaxupg, the version check is skipped.
			// Otherwise oldmaxupg must match sourceVersion; this holds for every maxvar, not only
			// MAXUPG.
			if (!maxupgValueOld.equalsIgnoreCase(rootElement.getAttributeValue(upgradeAttributeAttr))) 
			{
				if (!Validate.sameVersion(maxupgValueOld, sourceVersion))
				{
					showMsg(getDisplayMessage("error"));
	        		showMsg(getDisplayMessage("maxupgfile", new String[] {(String)array[METADOCFILEPATH], maxupgValueOld}));
	        		showMsg(getDisplayMessage("maxupgversion", new String[] {maxvar}));
	        		      		
	        		// Returning false stops the upgrade chain in process().
	        		return false;		// fails, stop program
	        	}
			}
	        maxupgValueNew = rootElement.getAttributeValue(upgradeAttributeAttr);
	       		        	
	        showMsg(getDisplayMessage("mxupgrade", new String[] {maxvar, maxupgValueNew}));
				        	
	        // Records the target value. cleanup writes array[NEWMAXVARVALUE] into MAXVARS for this
	        // maxvar after all phases succeed.
	        array[NEWMAXVARVALUE] = maxupgValueNew;	// replace
	        htUpgMaxVars.put(maxvarValue, array);
	        
	        // now perform check on callout attribute of each class element
	        String promptDir = calloutDir + File.separator + calloutSubdir;
            // The callouts file is looked up under the truncated calloutSubdir directory, and a
            // missing named file stops the upgrade with an exception.
            String promptFile = eleUpgPoint.getAttributeValue("callouts");
            if (promptFile != null && !promptFile.equals(""))
            {
	            File inFile = new File(promptDir, promptFile);
		        if (!inFile.exists())
		        {
		        	if (log)
		        		out.println("Input file " + inFile.getPath() + " was not found.");
		        	throw new Exception("Input file " + inFile.getPath() + " was not found.");
		        }			        
            }
		}
		        
		
        // With a Validate client present, validation runs now against every metadoc. Without one,
        // a PASS value stored earlier in UPGVALIDATION is required.
        if (val != null)
        {	
    		val.setUpgradeCallout(calloutSubdir);   		
    		if (!validationCheck())
    			return false;
        }
        else
        {
        	// previously validated
        	String sUpgPassed = util.getMaxvar("UPGVALIDATION", false);
        	if (sUpgPassed == null || !sUpgPassed.equals("PASS"))
        	{
        		logError(getDisplayMessage("novalidation"));
        		
        		throw new Exception(getDisplayMessage("novalidation"));
        	}
        }

        // UPGRADEINPROCESS is set to the stored yes value and committed before any change is made.
        // cleanup resets it to the no value.
        doSql("update maxvars set varvalue = '" + sYes + "' where varname = 'UPGRADEINPROCESS'");
        doCommit();

        return true;
    }


	/**
	 * Returns the text before the first hyphen: "V7100-001" gives "V7100", and a string without a
	 * hyphen comes back whole. A null argument throws NullPointerException.
	 */
	public static String getMajorVersion(String version)
	{	
		int posHyphen = version.indexOf("-");
		if (posHyphen < 0)
			return version;
		else 
			return version.substring(0, posHyphen);
	}

    
	/**
	 * Replaces only the first occurrence. toReplace must occur in inputStr: otherwise indexOf
	 * returns -1 and StringBuffer.replace throws StringIndexOutOfBoundsException.
	 */
	public String substitute(String inputStr, String toReplace, String toReplaceWith)
	{

		StringBuffer buf = new StringBuffer(inputStr);
		int pos = buf.indexOf(toReplace);
		buf.replace(pos, pos + toReplace.length(), toReplaceWith);

		return buf.toString();
	}

	/**
	 * Example: ("a-b-c", "-", "+") gives "a+b+c". Each search restarts at index 0, so
	 * toReplaceWith must not contain toReplace or the loop never ends.
	 */
	public String substituteAll(String inputStr, String toReplace, String toReplaceWith)
	{
		StringBuffer buf = new StringBuffer(inputStr);

		int pos = buf.indexOf(toReplace);
		while (pos >= 0)
		{
			buf.replace(pos, pos + toReplace.length(), toReplaceWith);
			pos = buf.indexOf(toReplace);
		}

		return buf.toString();
	}

	
    /**
     * Rebuilds the upgprompts table from PromptList.xml. It drops the old table, creates three
     * 20-character ALN columns, and inserts one row per PROMPT element with its values uppercased.
     * Returns false without touching the database when the file is missing, and true otherwise.
     */
    private boolean createPromptTable(String promptDir)
        throws Exception
    {
        Element promptroot = null;
		File inFile = new File(promptDir,prFileNameDefault);
    	try
    	{
    		promptroot = openXML(promptDir, inFile);		
    	}
    	catch (FileNotFoundException fe)
    	{
    		return false;
    	}
    	
    	Iterator prompt = promptroot.getChildren("PROMPT").iterator();
    	/*If the upgprompts table already exists then drop it*/
    	if (util.nativeTableExists("upgprompts"))
    	{
    		// The drop is committed before the create. The later inserts run as one doSql list and
    		// are committed together.
    		doSql("drop table upgprompts");
			doCommit();
    	}
    		
    	String sql = "create Table upgprompts  (";
    	sql += "keyvalue "+ util.getNativeType("ALN", null, dbIn) + "(20),";
    	sql += "defaultvalue " + util.getNativeType("ALN", null, dbIn) + "(20),";
    	sql += "uservalue " + util.getNativeType("ALN", null, dbIn) + "(20))";
    	
    	doSql(sql);
    	ArrayList<String> al = new ArrayList<String>();
    	while (prompt.hasNext())
    	{
    		Element k = (Element) prompt.next();
    		sql = "insert into upgprompts (keyvalue,defaultvalue,uservalue) values (";
    		sql += "'" + k.getAttributeValue("keyvalue").toUpperCase() + "', ";
    		String sVal = k.getAttributeValue("defaultvalue");
			// A missing defaultvalue becomes SQL null. keyvalue and uservalue must be present,
			// because toUpperCase on a null attribute throws NullPointerException.
			if (sVal==null)
    			sql += "null, ";
    		else
    			sql += "'" + sVal.toUpperCase() + "', ";
    		sql += "'" + k.getAttributeValue("uservalue").toUpperCase() + "'";
    		sql += ")";
    		al.add(sql);
    	}
    	
    	doSql(al);
    	doCommit();

    	return true;
    } // end createPromptTable

    
    /**
     * Prints the text between "Base Services" and the next "Build" in Version.getString(); 13 is
     * the length of "Base Services". Example: "... Base Services 7.1 Build 123" prints "Upgrade
     * Release 7.1".
     */
    public void upgReleaseInfo()
    	throws Exception
    {
        // show the base release information
        String version = Version.getString();

        int spos = version.indexOf("Base Services") + 13;
        int epos = version.substring(spos).indexOf("Build");
        String baseRelInfo = "Upgrade Release " + version.substring(spos, spos+epos).trim();
       
        showMsg(baseRelInfo);
    }

    /**
     * Returns the storage clause appended to Create Table statements: " tablespace X" on Oracle, "
     * on 'X'" on SYBASE and " in X" on DB2. It returns an empty string when no partition is known.
     * The first call caches the default partition in tableSchema.
     */
    private String addTableSchema()
    	throws Exception
    {
    	String s = "";
    	
    	if (tableSchema == null)
    		tableSchema = util.getDefaultStoragePartition(false);		
    	if (tableSchema != null )
    	{
    		if (dbIn == ORACLE)
    			s += " tablespace " + tableSchema;
    		if (dbIn == SYBASE)
    			s += " on \'" + tableSchema + "\'";
    		if (dbIn == DB2)
    			s += " in " + tableSchema;
    	}
    	
    	return s;
    }

    /**
     * Same as addTableSchema but for Create Index statements. The DB2 branch adds nothing, so DB2
     * indexes get no storage clause.
     */
    private String addIndexSchema()
    	throws Exception
    {
    	String s = "";
    	
    	if (indexSchema == null)
    		indexSchema = util.getDefaultStoragePartition(false);
    	if (indexSchema != null )
    	{
    		if (dbIn == ORACLE)
    			s += " tablespace " + indexSchema;
    		if (dbIn == SYBASE)
    			s += " on \'" + indexSchema + "\'";
    		if (dbIn == DB2)
    			;
    	}
    	
    	return s;
    }    
    
    /**
     * Multiplies the number between the first "(" and the first ")" by util.getVarcharMultiple().
     * Example: "alter table t alter column c set data type varchar(30)" with a multiple of 3
     * becomes varchar(90). String.replace swaps every occurrence of that digit text in the
     * statement.
     */
    public String formatForMultipleVarchar(String sql)
	{	    	
    	int firstParen = sql.indexOf('(');
		int lastParen = sql.indexOf(')');
		String colLength = sql.substring(firstParen + 1, lastParen).trim();
		int multiple = util.getVarcharMultiple();
		return sql.replace(colLength, String.valueOf(Integer.parseInt(colLength) * multiple));
	}   
    
    /**
     * Runs the metaformat structure scripts in two passes over the upgrade points. Pass one runs
     * callout 01 and the script; pass two rebuilds Util and runs callout 02. Callout names get the
     * maxvar appended for points other than MAXUPG.
     */
    public void metaStructureChange()
    	throws Exception
    {
    	boolean upgMetaChange = false;
    	// On restart the structure scripts were already applied in the earlier run, so they are
    	// not replayed. If that run stopped after this step (its last callout one of this step's),
    	// the restart ends here, as no later callout would match it.
    	if (restart)
    	{
    		restart = !util.getMaxvar("LASTUPGCALLOUT", false).startsWith("UpgradeMetaStructureChange");
    		return;
    	}

        // Pass one: for each active point with a metaformat file, callout 01 runs, then every
        // statement of the script.
        Iterator upgpoint = upgpointroot.getChildren("UPGPOINT").iterator();
		while (upgpoint.hasNext())
		{
			Element eleUpgPoint = (Element) upgpoint.next();
	        String maxvar = eleUpgPoint.getAttributeValue("maxvar");
			if (!htUpgMaxVars.containsKey(maxvar))
			{
				continue;
			}
        	
    		String metaFormat = eleUpgPoint.getAttributeValue("metaformat");
	        if (metaFormat == null || metaFormat.equals(""))
	        	continue;
    		// openScriptFile tries the .sql name, then the platform extension. Points other than
    		// MAXUPG then fall back to origMetaDir; MAXUPG looks only in metaDir.
    		File formatFile = openScriptFile(metaDir, metaFormat);
    		// orig meta directory may be different
    		if (!maxvar.equals("MAXUPG") && (formatFile == null || !formatFile.exists()))
    			formatFile = openScriptFile(origMetaDir, metaFormat);
    		if (formatFile == null || !formatFile.exists())
    			continue;
		
    		upgMetaChange = true;
        	showMsg(getDisplayMessage("metastructchange")+ "["+ maxvar + "]");
        	
        	// Example: for MAXUPG this resolves UpgradeMetaStructureChange01, and for a maxvar
        	// PLUSX it resolves UpgradeMetaStructureChange01PLUSX, in the package
        	// psdi.upgrade.<calloutSubdir>.
        	if (maxvar.equals("MAXUPG"))
        		upgradeCallout("metaStructureChange", "01", null);
        	else
        		upgradeCallout("metaStructureChange", "01" + maxvar, null);
        	
        	// Taken together with the flag below, a MAXUPG point runs its script only the first
        	// time; the callout above has already run in either case.
        	if (maxvar.equals("MAXUPG") && (!maxvar.equals("MAXUPG") || coreMetaStructureChanged))
        		continue;
        	
        	if (!coreMetaStructureChanged && maxvar.equals("MAXUPG"))
    			coreMetaStructureChanged = true;
        	
        	ScriptReader scriptReader = openScriptReader(formatFile);
        	
        	// ScriptReader yields one statement at a time and returns null at the end.
        	String sql = scriptReader.getNextSql();
        	
        	while (sql != null)
        	{
        		// The prefix tests are case-sensitive: only statements starting exactly "Create
        		// Table", "Create Index" or "Create Unique Index" get the storage clause, and only
        		// lowercase "alter table" statements mentioning varchar are scaled on DB2.
        		if (sql.startsWith("Create Table"))
        		{
        			sql += addTableSchema();
          		}
        		else if (sql.startsWith("Create Index") || sql.startsWith("Create Unique Index"))        		
        			sql += addIndexSchema();

        		if (dbIn == DB2 && (sql.startsWith("alter table") && sql.contains("varchar")))
        			sql = formatForMultipleVarchar(sql);
        			
        		doSql(sql);
        		
        		sql = scriptReader.getNextSql();
        	}
        	
        	scriptReader.close();
        	
		}
        	
        // When no structure script was found, the 02 callouts are not run either.
        if (!upgMetaChange)
        	return;
        
        // Util is rebuilt so later phases see the new structure. Unlike pass one, this pass checks
        // only metaDir when deciding whether to run callout 02.
        util = new Util(con, out, schemaOwner, true);
		upgpoint = upgpointroot.getChildren("UPGPOINT").iterator();
		while (upgpoint.hasNext())
		{
			Element eleUpgPoint = (Element) upgpoint.next();
	        String maxvar = eleUpgPoint.getAttributeValue("maxvar");
	        
			if (!htUpgMaxVars.containsKey(maxvar))
			{
				continue;
			}
			
    		String metaFormat = eleUpgPoint.getAttributeValue("metaformat");
	        if (metaFormat == null || metaFormat.equals(""))
	        	continue;
    		File formatFile = openScriptFile(metaDir, metaFormat);
    		if (formatFile == null || !formatFile.exists())
    			continue;
		
        	if (maxvar.equals("MAXUPG"))
        		upgradeCallout("metaStructureChange", "02", null);
        	else
        		upgradeCallout("metaStructureChange", "02" + maxvar, null);
		}
	}

    /**
     * Runs Validate against each active metadoc root and prints its error and warning summaries.
     * Only errors make it return false. Exceptions are reported through the client's own stream
     * and rethrown. After every point passes, val is cleared.
     */
    public boolean validationCheck()
		throws Exception
    {
    	Element rootElement;
    	
        Iterator upgpoint = upgpointroot.getChildren("UPGPOINT").iterator();
		while (upgpoint.hasNext())
		{
			Element eleUpgPoint = (Element) upgpoint.next();
			String maxvarValue = eleUpgPoint.getAttributeValue("maxvar");
			// use this maxvar for validation
			if (!htUpgMaxVars.containsKey(maxvarValue))
			{
				continue;
			}
			// verify upgrade point version against the maxvar
			rootElement = (Element)htMetaDocs.get(maxvarValue+"ROOT");
			if (rootElement == null)
				continue;
			
	        try
	        {
	        	val.setRoot(rootElement);
	        	val.process();
	        }
	        catch (Exception e)
	        {
	            // The trace goes to Validate's output stream, and MXApplicationException gets the
	            // client's formatted display before the exception is rethrown.
	            e.printStackTrace(val.getOutstream());
	            if (e instanceof MXApplicationException)
	            	val.showMXException((MXApplicationException) e);
	            else
	            	val.showMsg(e.getMessage());
	            throw e;
	        }
	        	
	    	if (val.errorsFound())
	    	{	
	    		showMsg(getDisplayMessage("error"));
	    		showMsg(getDisplayMessage("validaterror"));
	    	    showMsg(getDisplayMessage("validatelog"));
	    	}
	    	
	    	// Warnings print the same error banner as errors but do not stop the upgrade.
	    	if (val.warningsFound())
	    	{	
	    		showMsg(getDisplayMessage("error"));
	    		showMsg(getDisplayMessage("warnerror"));
	    	    showMsg(getDisplayMessage("validatelog"));
	    	}
	    	
	    	// The client is ended after each point and reused for the next one.
	    	val.endProcess(false);
	    	
	    	if (val.errorsFound())
	    		return false;		// stop upgrade
		} // hasNext
		
		val = null;
		
		return true;
    }
    
    /**
     * Performs most of a version's changes. For each point it adds columns; then it runs the
     * shared steps: same-as lengths, class names, index drops, configure, system data, app
     * callouts and system data removal. For each point it then updates tables; then metadata
     * cleanup, services and indexes, a second configure, and the screen callout. Numbered callouts
     * 01–09 bracket each part.
     */
    public void loadMetaData()
        throws Exception
    {
        Element rootElement;
        String tableName;

        Iterator upgpoint = upgpointroot.getChildren("UPGPOINT").iterator();
		while (upgpoint.hasNext())
		{
			Element eleUpgPoint = (Element) upgpoint.next();
			String maxvarValue = eleUpgPoint.getAttributeValue("maxvar");
			if (!htUpgMaxVars.containsKey(maxvarValue))
			{
				continue;
			}
			rootElement = (Element)htMetaDocs.get(maxvarValue+"ROOT");
			if (rootElement == null)
				continue;
        	
        	// Set for each point in turn, so the last active point with a metadoc decides the
        	// version that process advances to.
        	targetVersion = rootElement.getAttributeValue("newmaxupg");
        	
        	if (maxvarValue.equals("MAXUPG"))
        		upgradeCallout("loadMetaData", "01", null);
        	else
        		upgradeCallout("loadMetaData", "01" + maxvarValue, null);
                	
        	// Object metadata is read once per point. A table missing from it gets an empty map,
        	// so getAddSql receives no existing columns for it.
        	TreeMap objects = util.getObjectMeta(null, true, false, false, true, true, false, false);
        	
	        Iterator table = rootElement.getChildren("TABLE").iterator();	
	        while (table.hasNext())
	        {
	            TableElement tab = (TableElement) table.next();
	            tableName = tab.getAttributeValue("tbname");
	            showMsg("Adding new columns to " + tableName);
	            
	        	if (maxvarValue.equals("MAXUPG"))
	        		upgradeCallout("loadMetaData", "02", tableName);
	        	else
	        		upgradeCallout("loadMetaData", "02" + maxvarValue, tableName);

	        	HashMap table_ = new HashMap();
	            if (objects.containsKey(tableName))
	            	table_ = (HashMap) objects.get(tableName);
	
	            // On restart the add-column SQL is not replayed. Tables whose names start with UPG
	            // and end with BKP are never altered here.
	            if ((!restart) && !(tableName.startsWith("UPG") && tableName.endsWith("BKP")))
	            	doSql(tab.getAddSql(tableName, con, util, table_));
	        	
	            if (maxvarValue.equals("MAXUPG"))
	            	upgradeCallout("loadMetaData", "03", tableName);
	            else
	            	upgradeCallout("loadMetaData", "03" + maxvarValue, tableName);
	        } // while
        	
        	if (maxvarValue.equals("MAXUPG"))
        		upgradeCallout("loadMetaData", "04", null);
        	else
        		upgradeCallout("loadMetaData", "04" + maxvarValue, null);

			// extend selected user-defined objects
			extendUserObjects();
			//adjust views.
			adjustViews();
        }
		
		// From here the steps run once for the whole version: same-as lengths, views marked as
		// non-views, class names, index drops and the uniqueid copy, all before the first
		// configure.
		adjustSameAsColumns();
		
		// Sets isview to 0 on view objects that exist as native tables. resetViews(true) after
		// removeSysData sets it back to 1.
		resetViews(false);

		resetClassNames();

	    dropIndexes();
		
	    uniqueColumnNameIScopy();
	    
	    //Entire Configuration (MBO ,MAXKEY ,MAXKEYS and MAXINDEX) is done at two points (before and after loadsysdata). 
	    configure(false);
	    // System data loads between the two full configurations described in the existing comment.
	    loadSysData();
	    //
		updateMaxReserved();
	    //
		
		dropUniqueIDs("UPGRADESECURITY");
		dropUniqueIDs("ITEMORGINFO");
		dropUniqueIDs("MAXINTOBJALIAS");
		dropUniqueIDs("MAXGROUP");
		dropUniqueIDs("GROUPUSER");
		dropUniqueIDs("GRPREASSIGNAUTH");
		dropUniqueIDs("LIMITTOLERANCE");
		dropUniqueIDs("LONGDESCRIPTION");
		dropUniqueIDs("MAXIFACETYPEPROP");
		
	    runAppCallOuts();
	    
	    removeSysData();
	    
	    resetViews(true);
	    //
	    upgpoint = upgpointroot.getChildren("UPGPOINT").iterator();
		while (upgpoint.hasNext())
		{
			Element eleUpgPoint = (Element) upgpoint.next();
			String maxvarValue = eleUpgPoint.getAttributeValue("maxvar");
			if (!htUpgMaxVars.containsKey(maxvarValue))
			{
				continue;
			}
			
        	if (maxvarValue.equals("MAXUPG"))
        		upgradeCallout("loadMetaData", "05", null);
        	else
        		upgradeCallout("loadMetaData", "05" + maxvarValue, null);

			// The metadata is reread because configure and the system-data steps changed it.
			// Callout 05 runs before the null-root check, so it also fires for a point with no
			// loaded metadoc.
			TreeMap objects = util.getObjectMeta(null, true, false, false, true, true, false, false);
			
			rootElement = (Element)htMetaDocs.get(maxvarValue+"ROOT");
			if (rootElement == null)
				continue;
					
	        Iterator table  = rootElement.getChildren("TABLE").iterator();
	        while (table.hasNext())
	        {
	            TableElement tab = (TableElement) table.next();
	            tableName = tab.getAttributeValue("tbname");
	            showMsg("Modifying " + tableName);
	            
	        	if (maxvarValue.equals("MAXUPG"))
	        		upgradeCallout("loadMetaData", "06", tableName);
	        	else
	        		upgradeCallout("loadMetaData", "06" + maxvarValue, tableName);

        		HashMap table_ = new HashMap();
	            if (objects.containsKey(tableName))
	            	table_ = (HashMap) objects.get(tableName);
	            
	            doSql(tab.getUpdateSql(tableName, con, util, table_));
	
	            //
	        	if (maxvarValue.equals("MAXUPG"))
	        		upgradeCallout("loadMetaData", "07", tableName);
	        	else
	        		upgradeCallout("loadMetaData", "07" + maxvarValue, tableName);
	 	        	
	        } // while
    	} // for
        //
        adjustMetaData();
        //
        // check for removing custom services
        resetServices();
        
        addIndexes();
        
		upgpoint = upgpointroot.getChildren("UPGPOINT").iterator();
		while (upgpoint.hasNext())
		{
			Element eleUpgPoint = (Element) upgpoint.next();
			String maxvarValue = eleUpgPoint.getAttributeValue("maxvar");
			if (!htUpgMaxVars.containsKey(maxvarValue))
			{
				continue;
			}
        	
        	if (maxvarValue.equals("MAXUPG"))
        		upgradeCallout("loadMetaData", "08", null);
        	else
        		upgradeCallout("loadMetaData", "08" + maxvarValue, null);

        }        
        
		// maxreserved is resynced again before the second full configure.
		updateMaxReserved();
        // Full configuration is done again after loadsysdata
        configure(false);	
       
        // The screen callout comes from package psdi.upgrade itself, not from the version
        // directory. The MAXPRESENTATION backup is dropped only after it runs.
        upgradeCallout("Screens");
        dropScreenUpgradeBkpTable();

        upgpoint = upgpointroot.getChildren("UPGPOINT").iterator();
		while (upgpoint.hasNext())
		{
			Element eleUpgPoint = (Element) upgpoint.next();
			String maxvarValue = eleUpgPoint.getAttributeValue("maxvar");
			if (!htUpgMaxVars.containsKey(maxvarValue))
			{
				continue;
			}
        	if (maxvarValue.equals("MAXUPG"))
        			upgradeCallout("loadMetaData", "09", null);
        	else
        		upgradeCallout("loadMetaData", "09" + maxvarValue, null);

        }        
        
        //
        // save the key htUpgMaxVars in original version for cleanup, before clearing
        originalhtUpgMaxVars = htUpgMaxVars; 
        // The metadoc trees are released. cleanup reads only upgpointroot and the maxvar table.
        htMetaDocs = null;
        //
        doCommit();
    }

    /**
     * Seeds attributeno with the highest maxattributeid in maxattributecfg, or 0 when the query
     * returns null. Non-numeric text makes new Integer throw NumberFormatException.
     */
    private int initAttributeID()
    	throws Exception
    {
    	String sql = "Select max(maxattributeid) From maxattributecfg";

    	String id = util.selectString(sql);
    	if (id==null)
    		id = "0";
    	attributeno = new Integer(id).intValue();

    	return attributeno;
    }

    /**
     * Increments before returning: after a seed of 41 the next id is 42.
     */
    protected int getNextAttributeID()
    {
    	attributeno = attributeno + 1;
    	return attributeno;
    }
    
    private int initViewColumnID()
    	throws Exception
    {
    	String sql = "Select max(maxviewcolumnid) From maxviewcolumncfg";

    	String id = util.selectString(sql);
    	if (id==null)
    		id = "0";
    	viewcolumnno = new Integer(id).intValue();

    	return viewcolumnno;
    }

    /**
     * Pre-increment, so after a seed of 7 the first id returned is 8.
     */
    protected int getNextViewColumnID()
    {
    	return ++viewcolumnno;
    }
    
    //
    public void updateMaxReserved()
    	throws Exception
    {	
    	// Resyncs id reservation. For every table with a unique column, maxreserved becomes the
    	// column's maximum plus one. On Oracle and DB2 the native sequence is dropped if present
    	// and recreated starting there. Tables whose maximum cannot be read or parsed are skipped.
    	int maxreserved;
    	boolean nativeExists = false;

    	String sql = "select tablename,uniquecolumnname from maxtablecfg";
    	Statement s = util.createStatement();
    	ResultSet rs = s.executeQuery(sql);
    	
    	ArrayList<String> sqlList = new  ArrayList<String>();
    	while (rs.next())
    	{
    		nativeExists = false;
    		
    		String tablename = rs.getString(1);
    		String uniquecolumnname = rs.getString(2);

    		// Tables without a unique column name get no reservation update.
    		if (uniquecolumnname==null || uniquecolumnname.equals(""))
				continue;

    		try{
	    		sql = "select max("+uniquecolumnname.toLowerCase()+") from "+tablename+"";
	    		// Any failure, including parseInt on a null maximum, throws into the catch below
	    		// and skips this table.
	    		maxreserved = Integer.parseInt(util.selectString(sql));
	    	}catch(Exception e){
			continue;
	    	}
	    	
	    	
	    	// Both branches reserve the value after the current maximum: 500 gives 501, and 0
	    	// gives 1.
	    	if(maxreserved==0)
	    		maxreserved = 1;
	    	else
	    		maxreserved = maxreserved + 1;

			sql = "update maxsequence set maxreserved=" + maxreserved + " where tbname='" + tablename + "'";	    	
    		
    		sqlList.add(sql);
	    	
	    	// Example on Oracle: with a maximum of 500 and an existing sequence S, the list gains
	    	// "Drop Sequence S" and then "Create Sequence S nocycle nomaxvalue start with 501".
	    	if(dbIn == ORACLE)
	    	{	
	    		sql = getSequenceName(tablename,uniquecolumnname); 
	    		if(sql!=null&& !sql.equals(""))
	    		{
	    			sql = sql.trim(); 
	    			nativeExists = util.nativeSequenceExists(sql);
					if (nativeExists)
						sqlList.add("Drop Sequence " + sql);
	    					
	    			sql = "Create Sequence " + sql + " nocycle " +
							"nomaxvalue start with " + maxreserved + ""; 
						sqlList.add(sql);
	    		}
	    	}
	    	else if (dbIn == DB2)
	    	{	
	    		// DB2 uses restrict on the drop and "no cycle no maxvalue order" on the create,
	    		// starting at the same maxreserved.
	    		sql = getSequenceName(tablename,uniquecolumnname); 
	    		if(sql!=null&& !sql.equals(""))
	    		{
	    			sql = sql.trim(); 
	    			if(util.nativeSequenceExists(sql))
	    				sqlList.add("drop sequence " + sql + " restrict");
	    			sqlList.add("create sequence "+ sql + " no cycle no maxvalue order start with " + maxreserved +"");
	    			
	    		}
	    	}   		 
		}
    	// All updates and sequence statements run together after the scan, followed by a commit
    	// sent as SQL.
    	doSql(sqlList);
    	doSql("commit");
    }
    
    /**
     * Returns maxsequence.sequencename for the table and column, both uppercased in the query. The
     * value comes straight from util.selectString.
     */
    public String getSequenceName(String tablename,String columnname) throws Exception
    {
    	String seqname; 
    	String query = "Select sequencename From maxsequence Where " +
		"tbname = '" + tablename.toUpperCase() + "' And " +
		"name = '" + columnname.toUpperCase() +"'";
    	seqname = util.selectString(query);
    	return seqname;
    }
    
    /**
     * Run the application callouts listed in the callout documents.
     * @throws Exception
     */
    private void runAppCallOuts()
    	throws Exception
    {
    	// Two passes. Pass one gathers before- and after-core callouts from each non-MAXUPG
    	// callout document as "filename.callout". Pass two runs each core APP bracketed by its
    	// matching entries, and runs standalone product APPs that name neither attribute.
    	String appName;
    	Vector<String> vectBeforeCallOuts = new Vector<String>();
    	Vector<String> vectAfterCallOuts = new Vector<String>();
    	
    	openAppCallOutXMLs();
    	
    	Iterator upgpoint = upgpointroot.getChildren("UPGPOINT").iterator();
		while (upgpoint.hasNext())
		{
			Element eleUpgPoint = (Element) upgpoint.next();
			String maxvarValue = eleUpgPoint.getAttributeValue("maxvar");
			if (!htUpgMaxVars.containsKey(maxvarValue))
			{
				continue;
			}
			if (maxvarValue.equalsIgnoreCase("MAXUPG"))
				continue;
				
			// htCallOutDocs uses the same "<maxvar>ROOT" keys as htMetaDocs.
			Element rootElement = (Element)htCallOutDocs.get(maxvarValue+"ROOT");
			if (rootElement == null)
				continue;
			
			List applist = rootElement.getChildren("APP");
			Iterator app = applist.iterator();
	        while (app.hasNext())
	        {
	            Element e = (Element) app.next();
	            appName = e.getAttributeValue("filename");
	            
	            // Example: a product APP with filename "Asset" and beforecorecallout "XAsset" adds
	            // "Asset.XAsset", which runs as UpgradeXAsset just before the core Asset callout.
	            String beforecallout = e.getAttributeValue("beforecorecallout");
	            if (!(beforecallout == null || beforecallout.equals("")))
	            	vectBeforeCallOuts.add(appName+"."+beforecallout);
	            
	            String aftercallout = e.getAttributeValue("aftercorecallout");
	            if (!(aftercallout == null || aftercallout.equals("")))
	            	vectAfterCallOuts.add(appName+"."+aftercallout);
	        }
		}
    	
		upgpoint = upgpointroot.getChildren("UPGPOINT").iterator();
		while (upgpoint.hasNext())
		{
			Element eleUpgPoint = (Element) upgpoint.next();
			String maxvarValue = eleUpgPoint.getAttributeValue("maxvar");
			if (!htUpgMaxVars.containsKey(maxvarValue))
			{
				continue;
			}
			
			Element rootElement = (Element)htCallOutDocs.get(maxvarValue+"ROOT");
			if (rootElement == null)
				continue;
			
			List applist = rootElement.getChildren("APP");
				
			// Core APPs run in their document order. Each one runs its matching before entries,
			// then its own callout, then its after entries.
			if(maxvarValue.equalsIgnoreCase("MAXUPG")){
				Iterator app = applist.iterator();
				while (app.hasNext())
		        {
		            Element e = (Element) app.next();
		            appName = e.getAttributeValue("filename");
		            for (int i=0; i<vectBeforeCallOuts.size(); i++)
		            {
		            	if (vectBeforeCallOuts.elementAt(i).toString().startsWith(appName+"."))
		            	{
		            		String cmd = vectBeforeCallOuts.elementAt(i).toString();
		            		// The callout name is the text after the first dot, so the prefix
		            		// match only works for filenames without a dot.
		            		upgradeCallout(cmd.substring(cmd.indexOf(".")+1), "", null);
		            	}
		            }
		            upgradeCallout(appName, "", null);
		            //
		            for (int i=0; i<vectAfterCallOuts.size(); i++)
		            {
		            	if (vectAfterCallOuts.elementAt(i).toString().startsWith(appName+"."))
		            	{
		            		String cmd = vectAfterCallOuts.elementAt(i).toString();
		            		upgradeCallout(cmd.substring(cmd.indexOf(".")+1), "", null);
		            	}
		            }
		        }
			}else{
				Iterator app = applist.iterator();
				while (app.hasNext())
		        {
		            Element e = (Element) app.next();
		            String bc = e.getAttributeValue("beforecorecallout");
		            String ac = e.getAttributeValue("aftercorecallout");
		            
		            // A product APP that names a before or after callout is not run standalone
		            // here; it runs only through the core pass when the core has an APP with that
		            // filename.
		            if((bc==null || bc.equals("")) && (ac==null || ac.equals("")) )
		            	upgradeCallout(e.getAttributeValue("filename"), "", null);
		        }
			}
			//
		}
		//
		htCallOutDocs = null; // free memory
		//
    	doCommit();
    }
    
	/**
	 * Drops each INDEX listed in the active metadocs, using IndexElement.getDropSql. Callout 01
	 * runs before the drops, 03 before each table's drop, and 04 after.
	 */
	public void dropIndexes()
    throws Exception
    {
		IndexElement index;
		String indexName, tableName;
		String maxvarValue;
		Element rootElement;
		List indexArray;
    	ArrayList sqlArray;
		
    	showMsg("Drop obsolete indexes");
    	upgradeCallout("dropIndexes", "01", null);
		
		Iterator upgpoint = upgpointroot.getChildren("UPGPOINT").iterator();
		while (upgpoint.hasNext())
		{
			Element eleUpgPoint = (Element) upgpoint.next();
			maxvarValue = eleUpgPoint.getAttributeValue("maxvar");
			if (!htUpgMaxVars.containsKey(maxvarValue))
			{
				continue;
			}
			rootElement = (Element)htMetaDocs.get(maxvarValue+"ROOT");
			if (rootElement == null)
				continue;

	    	indexArray = rootElement.getChildren("INDEX");
	
			Iterator createIx = indexArray.iterator();
			
			while (createIx.hasNext())
			{
				index = (IndexElement) createIx.next();
				indexName = index.getAttributeValue("ixname");
				tableName = index.getAttributeValue("tbname");
				
				sqlArray = index.getDropSql(tableName, indexName,con, util, null);
				
				upgradeCallout("dropIndexes", "03", tableName);
				
				doSql(sqlArray);
			}
		}
			
		upgradeCallout("dropIndexes", "04", null);
		
		doCommit();
    }

    /**
     * Recreates each INDEX listed in the active metadocs with getAddSql. It runs late in
     * loadMetaData, after the table updates and services. Callouts 01, 03 and 04 bracket it as in
     * dropIndexes.
     */
    public void addIndexes()
      throws Exception
    {
      IndexElement index;
      String indexName, tableName;
      String maxvarValue;
      Element rootElement;
      List indexArray;
      ArrayList sqlArray;		
  	
      upgradeCallout("addIndexes", "01", null);

      Iterator upgpoint = upgpointroot.getChildren("UPGPOINT").iterator();
      while (upgpoint.hasNext())
      {
        Element eleUpgPoint = (Element) upgpoint.next();
        maxvarValue = eleUpgPoint.getAttributeValue("maxvar");
        if (!htUpgMaxVars.containsKey(maxvarValue))
        {
          continue;
        }
        rootElement = (Element)htMetaDocs.get(maxvarValue+"ROOT");
        if (rootElement == null)
          continue;

        indexArray = rootElement.getChildren("INDEX");

        Iterator createIx = indexArray.iterator();
        
        while (createIx.hasNext())
        {
          index = (IndexElement) createIx.next();
          indexName = index.getAttributeValue("ixname");
          tableName = index.getAttributeValue("tbname");
          
          sqlArray = index.getAddSql(tableName, indexName, con, util, null);
          
          upgradeCallout("addIndexes", "03", tableName);
          
          doSql(sqlArray);
        }
      }
      
      upgradeCallout("addIndexes", "04", null);
      
      doCommit();
    }
    
    /**
     * Loads rows for every table in SYSDATATABLES from each active metadoc. SQL comes from
     * SysDataElement.getSql, using the table's current columns and key columns. Callouts 01–04
     * bracket the per-point and per-table steps, and one commit follows at the end.
     */
    public void loadSysData()
	    throws Exception
    {	
    	SysDataElement sysdata;
    	String tableName;
        Element rootElement;
        showMsg(getDisplayMessage("loadsysdata")); 
        
    	// The unique-id indexes on these two tables are dropped before their rows are loaded.
    	dropUniqueIDs("SYNONYMDOMAIN");
    	dropUniqueIDs("ALNDOMAIN");

		Iterator upgpoint = upgpointroot.getChildren("UPGPOINT").iterator();
		while (upgpoint.hasNext())
		{
			Element eleUpgPoint = (Element) upgpoint.next();
			String maxvarValue = eleUpgPoint.getAttributeValue("maxvar");
			if (!htUpgMaxVars.containsKey(maxvarValue))
			{
				continue;
			}
			rootElement = (Element)htMetaDocs.get(maxvarValue+"ROOT");
			if (rootElement == null)
				continue;
			
        	if (maxvarValue.equals("MAXUPG"))
        		upgradeCallout("loadSysData", "01", null);
        	else
        		upgradeCallout("loadSysData", "01" + maxvarValue, null);

			for (int i=0; i < SYSDATATABLES.length; i++)
	        {
	            tableName = SYSDATATABLES[i];
	            showMsg("Populating " + tableName);
	            
	        	if (maxvarValue.equals("MAXUPG"))
	        		upgradeCallout("loadSysData", "02", tableName);
	        	else
	        		upgradeCallout("loadSysData", "02" + maxvarValue, tableName);

	            // On restart no row SQL is replayed, but the 02 and 03 callouts still run so that
	            // restart can reach the recorded callout.
	            if (!restart)
	            {
		            sysdata = (SysDataElement) rootElement.getChild(tableName);
		        	if (sysdata != null)
		        	{
		        		HashMap tableMeta = (HashMap) util.getObjectMeta(tableName, false, true, false, true, true, false, false).get(tableName);
		    	        // getKeyColumns picks the index columns that identify rows; MAXMENU gets a
		    	        // fixed four-column key.
		    	        TreeMap primarykeycols = getKeyColumns(tableMeta);
		    	        TreeMap columns = getColumnsFromTable(tableMeta);
		    	        
		            	doSql(sysdata.getSql(tableName, con, util, columns, primarykeycols));
		        	}
	            }
	            
	        	if (maxvarValue.equals("MAXUPG"))
	        		upgradeCallout("loadSysData", "03", tableName);
	        	else
	        		upgradeCallout("loadSysData", "03" + maxvarValue, tableName);
	        }
            
        	if (maxvarValue.equals("MAXUPG"))
        		upgradeCallout("loadSysData", "04", null);
        	else
        		upgradeCallout("loadSysData", "04" + maxvarValue, null);

	    }
		doCommit();
	}
    
	/**
	 * Counterpart of loadSysData: for each SYSDATATABLES table that has an element in the metadoc,
	 * it runs getDeleteSql. It does not test restart. The 02 callout runs only when an element
	 * exists, while 03 runs for every table.
	 */
	public void removeSysData()
	    throws Exception
	{	
		SysDataElement sysdata;
		String tableName;
	    Element rootElement;
	    showMsg(getDisplayMessage("removesysdata")); 

	    Iterator upgpoint = upgpointroot.getChildren("UPGPOINT").iterator();
		while (upgpoint.hasNext())
		{
			Element eleUpgPoint = (Element) upgpoint.next();
			String maxvarValue = eleUpgPoint.getAttributeValue("maxvar");
			if (!htUpgMaxVars.containsKey(maxvarValue))
			{
				continue;
			}
			rootElement = (Element)htMetaDocs.get(maxvarValue+"ROOT");
			if (rootElement == null)
				continue;
			
	    	if (maxvarValue.equals("MAXUPG"))
	    		upgradeCallout("removeSysData", "01", null);
	    	else
	    		upgradeCallout("removeSysData", "01" + maxvarValue, null);
	
	    	for (int i=0; i < SYSDATATABLES.length; i++)
		    {
		        tableName = SYSDATATABLES[i];
		
		        sysdata = (SysDataElement) rootElement.getChild(tableName);
		    	if (sysdata != null)
		    	{
		            showMsg("Modifying " + tableName);
		            
		        	if (maxvarValue.equals("MAXUPG"))
		        		upgradeCallout("removeSysData", "02", tableName);
		        	else
		        		upgradeCallout("removeSysData", "02" + maxvarValue, tableName);
		        	
		    		HashMap tableMeta = (HashMap) util.getObjectMeta(tableName, false, true, false, true, true, false, false).get(tableName);
			        TreeMap primarykeycols = getKeyColumns(tableMeta);
			        TreeMap columns = getColumnsFromTable(tableMeta);
			        
			        doSql(sysdata.getDeleteSql(tableName, con, util, columns, primarykeycols));
		    	}
		
		    	if (maxvarValue.equals("MAXUPG"))
		    		upgradeCallout("removeSysData", "03", tableName);
		    	else
		    		upgradeCallout("removeSysData", "03" + maxvarValue, tableName);
		    }
	        
	    	if (maxvarValue.equals("MAXUPG"))
	    		upgradeCallout("removeSysData", "04", null);
	    	else
	    		upgradeCallout("removeSysData", "04" + maxvarValue, null);
		}
		doCommit();
	}
	
    /**
     * Parses a ClassNames.dat [TABLES] line. "T;x.Y" gives TABLENAME T, CLASSNAME x.Y and an empty
     * $COLUMNS map; a line without ";" gets an empty class name.
     */
    public HashMap parseTable(String row)
    {
    	HashMap entry = new HashMap();
        String aName[] = row.split(";");
        entry.put("TABLENAME", aName[0]);
        entry.put("CLASSNAME", aName.length > 1 ? aName[1] : "");
        entry.put("$COLUMNS", new TreeMap());
        return entry;
    }

    /**
     * Parses a [COLUMNS] line "T;C;x.Y". At least two fields are required, or aName[1] throws
     * ArrayIndexOutOfBoundsException; a missing class becomes "".
     */
    public HashMap parseColumn(String row)
    {
    	HashMap entry = new HashMap();
        String aName[] = row.split(";");
        entry.put("TABLENAME", aName[0]);
        entry.put("COLUMNNAME", aName[1]);
        entry.put("CLASSNAME", aName.length > 2 ? aName[2] : "");
        return entry;
    }
    
    /**
     * Returns the metadata map for one object, or null when the object is unknown.
     */
    public HashMap getTableMeta(String table)
    	throws Exception
    {
    	HashMap tableMeta = null;
    	TreeMap objects = util.getObjectMeta(table, true, false, false, true, true, false, false);
    	if (!objects.isEmpty())
    		tableMeta = (HashMap)objects.get(table);
        return tableMeta;
    }
    
    /**
     * Looks the column up in the table's $ATTRIBUTES/$MAXATTRIBUTES map. It returns null when the
     * column, or the whole map, is absent.
     */
    public HashMap getColumnMeta(String column, HashMap tableMeta)
    	throws Exception 
    {
    	HashMap columnMeta = null;
    	TreeMap columns = getColumnsFromTable(tableMeta);
    	if (!columns.isEmpty())
    		columnMeta = (HashMap)columns.get(column);
        return columnMeta;
    }
    
    public void addColumnToTable(HashMap column, TreeMap tables)
    	throws Exception
	{
    	// The column's table must already have been read from [TABLES]; otherwise the table lookup
    	// is null and this throws NullPointerException.
    	TreeMap columns = (TreeMap)((HashMap)tables.get(column.get("TABLENAME"))).get("$COLUMNS");
    	columns.put(column.get("COLUMNNAME"), column);
	}

    public TreeMap loadClassNames()
    	throws Exception
    {
    	// Reads ClassNames.dat from the core directory. Lines after [TABLES] define tables; lines
    	// after [COLUMNS] attach columns to those tables. Lines before either header and blank
    	// lines are ignored. A missing file gives an empty map.
    	TreeMap classNames = new TreeMap();
    	String aStr, classesDir;
    	BufferedReader classFile = null;
    	File inFile = null;
    	boolean builtinSet = false;
    	boolean customSet = false;
    	HashMap table = null;
    	HashMap column = null;
    	
    	classesDir = calloutDir + File.separator + coreSubDir;
    	inFile = new File(classesDir, classFileName);
    	try
    	{
    		classFile = new BufferedReader(new FileReader(inFile));		
    	}
    	catch (FileNotFoundException e)
    	{
            showMsg("No ClassNames file " + inFile.getPath());
    		return classNames;
    	}
    		
    	while ((aStr = classFile.readLine()) != null)
    	{
            aStr = aStr.trim();

    		if (aStr.length() > 0)
	    	{
	    		if (aStr.equals("[TABLES]"))
	    		{
	    			builtinSet = true;
	        		customSet = false;
	    		}
	    		else if (aStr.equals("[COLUMNS]"))
	    		{
	    			builtinSet = false;
	        		customSet = true;
	    		}
	    		else
	    		{
	    			if (builtinSet)
	    			{
	    				table = parseTable(aStr);
	    				classNames.put(table.get("TABLENAME"), table);
	    			}
	    			else if (customSet)
	    			{
	    				column = parseColumn(aStr);
	    				addColumnToTable(column, classNames);
	    			}
	    		}
	    	}
    	}
    	classFile.close();
    	
    	return classNames;
    }
    
    /**
     * Makes maxattributecfg and maxobjectcfg class names match ClassNames.dat for the tables and
     * columns it lists. An empty class in the file sets classname to null, and changed goes from N
     * to Y on each touched row. Listed tables or columns missing from the metadata are skipped.
     */
    private void resetClassNames()
    	throws Exception
    {
    	ArrayList bulkSql = new ArrayList();
    	HashMap table = null;
    	HashMap column = null;
    	String tableName = null;
    	String tableClass = null;
    	HashMap tableMeta = null;
    	ArrayList columnSql = null;
    	TreeMap columns = null;
    	String columnName = null;
    	String columnClass = null;
    	HashMap columnMeta = null;
    	String DBClass = null;
    	String changed = null;
    	String query = null;
    	String changeStr = null;
    	
    	showMsg("Verify Classnames");
    	TreeMap classNames = loadClassNames();
    	Iterator tableIter = classNames.keySet().iterator();
    	
    	while (tableIter.hasNext())
    	{
    		tableName = (String) tableIter.next();
    		table = (HashMap)classNames.get(tableName);
    		tableClass = (String)table.get("CLASSNAME");
            tableMeta = getTableMeta(tableName);
            
            if (tableMeta == null)
            	continue;
    		
    		columnSql = new ArrayList();
    		columns = (TreeMap)table.get("$COLUMNS");
    		Iterator colIter = columns.keySet().iterator();

    		while (colIter.hasNext())
    		{
    			columnName = (String) colIter.next();
        		column = (HashMap)columns.get(columnName);
        		columnClass = (String)column.get("CLASSNAME");
        		
                columnMeta = getColumnMeta(columnName, tableMeta);
                
                if (columnMeta == null)
                	continue;
                
                DBClass = (String)columnMeta.get("CLASSNAME");
                changed = (String)columnMeta.get("CHANGED");

        		query   = "";
                // A null database class never equals the file value, so an empty file entry still
                // writes "classname = null".
                if (!columnClass.equals(DBClass))
                	if (columnClass.length() < 1)
                		query += "classname = null";
                	else
                		query += "classname = \'" + columnClass + "\'";
                
                if (query.length() > 0)
                {
                	// Example: column C of table T with changed N gives "Update maxattributecfg
                	// Set classname = 'x.Y', changed = 'Y' Where objectname = 'T' And
                	// attributename = 'C'". CHANGED must be non-null here.
                	if (changed.equals("N"))
                		query += ", changed = \'Y\'";
                	
	    			query    = "Update maxattributecfg Set " + query +
				       		   " Where objectname = \'" + tableName + "\' And " +
							   "attributename = \'" + columnName + "\'";
	    			
	    			columnSql.add(query);
                }
    		}
			// notice table class change due to meta structure change
			DBClass = (String)tableMeta.get("CLASSNAME");
			changed = (String)tableMeta.get("CHANGED");
    		changeStr = "";
            if (!tableClass.equals(DBClass))
            	if (tableClass.length() < 1)
            		changeStr += "classname = null";
            	else
            		changeStr += "classname = \'" + tableClass + "\'";
            
            // Any column change also flags the table row with changed = 'Y' when it was N, even if
            // the table's own class already matches.
            if (!columnSql.isEmpty() || changeStr.length() > 0)
			{
                bulkSql.addAll(columnSql);
                if (changed.equals("N"))
            		changeStr += ((changeStr.length() > 0) ? ", " : "") + "changed = \'Y\'";
			}
			
            if (changeStr.length() > 0)
			{
				query = "Update maxobjectcfg Set " + changeStr + 
						" Where objectname = \'" + tableName + "\'";
				bulkSql.add(query);
			}			            
    	}
		
		if (!bulkSql.isEmpty())
		{
			showMsg("Resetting Custom Class Names");
			doSql(bulkSql);
		}
    }
    
    // Services.dat
    public TreeMap loadServices()
    	throws Exception
    {
    	// Reads Services.dat from the core directory: each "NAME;Class" line becomes a map keyed
    	// by service name, and the [SERVICES] header is skipped. A missing file gives an empty
    	// map.
    	TreeMap services = new TreeMap();
    	String aStr, servicesDir;
    	BufferedReader serviceFile = null;
    	File inFile = null;
    	
    	servicesDir = calloutDir + File.separator + coreSubDir;
    	inFile = new File(servicesDir, serviceFileName);
    	try
    	{
    		serviceFile = new BufferedReader(new FileReader(inFile));		
    	}
    	catch (FileNotFoundException e)
    	{
            showMsg("No Services file " + inFile.getPath());
    		return services;
    	}
    		
    	while ((aStr = serviceFile.readLine()) != null)
    	{
            aStr = aStr.trim();
    		if (aStr.length() > 0)
    		{
	    		if (!aStr.equals("[SERVICES]"))
	    		{
		        	HashMap service = new HashMap();
		            String aName[] = aStr.split(";");
		            service.put("SERVICENAME", aName[0]);
		            service.put("CLASSNAME", aName.length > 1 ? aName[1] : "");
		            services.put(aName[0], service);
	    		}
    		}
    	}
    	serviceFile.close();
    	
    	return services;
    }
    
    /**
     * Aligns maxservice with Services.dat: listed services get the file's class name, and unlisted
     * services are deleted unless their names start with PLUS or MOB.
     */
    private void resetServices()
    	throws Exception
    {
    	ArrayList sql = new ArrayList();
    	ArrayList dropSql = new ArrayList();
    	TreeMap services = null;
    	String query = null;
    	Statement s = null;
    	ResultSet rs = null;
    	String serviceName = null;
    	String DBClass = null;
    	
    	showMsg("Verify Services");
    	services = loadServices();
    	// An empty or missing Services.dat stops here, so no service is deleted in that case.
    	if (services.isEmpty())
    		return;
    	
    	// check classnames
    	query = "Select servicename, classname From maxservice";
    	s  = util.createStatement();
    	rs = s.executeQuery(query);

    	while (rs.next())
    	{
    		serviceName = rs.getString(1);
    		DBClass = rs.getString(2);
    		// A null class in the database is treated as "", so a listed service with an empty
    		// class produces no update.
    		if (DBClass == null) DBClass = "";
    		
    		if (services.containsKey(serviceName))
    		{
    			String classname = (String)((HashMap)services.get(serviceName)).get("CLASSNAME");
		 		if (!classname.equals(DBClass))
		 		{
		 			query = "Update maxservice Set classname = \'" + classname + "\'" + 
							" Where servicename = \'" + serviceName + "\'";
		 			sql.add(query);
		 		}
    		}
    		else
    		{
    			if (serviceName.startsWith("PLUS") || serviceName.startsWith("MOB"))
    				continue;
    			
    			query = "Delete From maxservice Where servicename = \'" + serviceName + "\'";
    			dropSql.add(query);
    		}
    	}
    	
    	// reset service class names
    	if (!sql.isEmpty())
    	{
    		showMsg("Resetting Custom Service Classes");
    		doSql(sql);
    	}
    	
    	// drop services which aren't in Services.dat
    	if (!dropSql.isEmpty())
    	{
    		showMsg("Dropping Custom Services");
    		doSql(dropSql);
    	}
    }
    
    /**
     * Two passes over same-as relationships. Pass one copies each referenced attribute's type,
     * length and scale onto the attributes that name it. Pass two widens the parent and its
     * children back to the longest physical length when a child's stored data would not fit the
     * configured length.
     */
    private void adjustSameAsColumns()
    	throws Exception
	{
    	showMsg("Verify same-as relationships");

    	ArrayList cfgSql = new ArrayList();
    	ArrayList dataSql = new ArrayList();

    	String query = "Select distinct objectname, attributename, maxtype, length, scale " +
				"From maxattributecfg  a " +
				"Where Exists (Select * From maxattributecfg " +
					   		   "Where sameasobject=a.objectname And " +
							   "sameasattribute=a.attributename And changed <> 'R')";
    	// Separate statements hold the outer and inner result sets: a JDBC Statement closes its
    	// open ResultSet when it executes another query.
    	Statement master = util.createStatement();
    	ResultSet rmaster = master.executeQuery(query);
    	Statement s = util.createStatement();
    	while (rmaster.next())
    	{
    		String object = rmaster.getString(1);
    		String attribute = rmaster.getString(2);
    		String maxtype = rmaster.getString(3);
    		String length = rmaster.getString(4);
    		String scale = rmaster.getString(5);
    		
    		query  = "Select objectname, attributename, maxtype, length, scale, changed " +
    				"From maxattributecfg " +
    				"Where sameasobject='" + object + "' And " + 
    			   	"sameasattribute='" + attribute  + "' And changed <> 'R' " +
    				"And (maxtype <> '" + maxtype + "' Or " +
    					  "length <> " + length + " Or " +
    					   "scale <> " + scale + ")";
    		ResultSet rs = s.executeQuery(query);

    		while (rs.next())
    		{
    			String seobject = rs.getString(1);
    			String seattr = rs.getString(2);
    			String setype = rs.getString(3);
    			String selength = rs.getString(4);
    			String sescale = rs.getString(5);
    			String sechanged = rs.getString(6);
    			
        		query  = "Update maxattributecfg Set maxtype = \'" + maxtype + "\', " +
    						"length = " + length + ", " + 
    						"scale = " + scale;
        		// The changed flag on the child: CLOB always becomes M. Otherwise N or Y becomes M
        		// on DB2 and A elsewhere, and any other flag is kept.
        		if (maxtype.equals("CLOB"))
        			query += ", changed = 'M'";
        		else
        			if (sechanged.equals("N") || sechanged.equals("Y"))			
        			{
        				// DB2 with different lengths/scales
        				if (dbIn == util.DB2)
        					query += ", changed = 'M'";
        				else
        					query += ", changed = 'A'";
        			}
        			
        		query += " Where objectname = \'" + seobject + "\' And " +
    					"attributename = \'" + seattr + 	"\'";

        		cfgSql.add(query);
        		
        		// DB2 with different lengths/scales
        		String changed = "A";
				// On DB2, the parent object is flagged M instead of A when the child is shorter
				// than the source, or its scale or type differs.
				if (dbIn == util.DB2)
				{
					if (Integer.parseInt(length) > Integer.parseInt(selength) ||
							!scale.equals(sescale) ||
							!maxtype.equals(setype))
					changed = "M";
				}
				
        		query  = "Update maxobjectcfg Set changed = '" + changed  + "' " +
						"Where objectname = \'" + seobject + "\' And changed = 'N'";
        		
        		cfgSql.add(query);
    		}
    		rs.close();
    	}
    	s.close();
    	master.close();
    	doSql(cfgSql);
    	doSql("commit");
    	//
    	// now fix lengths
    	//
    	Statement s2 = util.createStatement();
    	Statement s3 = util.createStatement();
        //
    	ResultSet rs = s2.executeQuery("Select distinct objectname, attributename, maxtype, length, scale " +
				"From maxattributecfg  a " +
				"Where Exists (Select * From maxattributecfg " +
					   		   "Where sameasobject=a.objectname " +
							   "And sameasattribute=a.attributename and changed <> 'R')" );
        while (rs.next())
        {
        	String tableName = "";
        	String columnName = "";
        	int maxlength = 0;
        	String sameasobject = "";
        	String sameasattribute = "";
        	int targetlength = 0;
        	int currentlength = 0;
        	boolean isPersistent = false;
        	boolean isFix = false;
        	
            String parentTab = rs.getString(1);
            String parentCol = rs.getString(2);
            // cycle through columns which specify current as sameas
	        ResultSet rs2 = s3.executeQuery("Select a.objectname,a.attributename, " +
	        		"a.length,b.sameasobject,b.sameasattribute, b.length, a.persistent " +
					"From maxattribute a, maxattributecfg b " +
					"where  a.objectname=b.objectname and " +
							"a.attributename=b.attributename and " +
							"b.sameasobject='" + parentTab + "'" +
							" And b.sameasattribute='" + parentCol + "'  " +
							" and a.length>b.length and b.changed <> 'R'");
	        while (rs2.next())
	        {
	        	// get the length of child attribute
	        	tableName = rs2.getString(1).toLowerCase();
	        	columnName = rs2.getString(2).toLowerCase();
	        	currentlength = rs2.getInt(3);
	        	sameasobject = rs2.getString(4);
	        	sameasattribute = rs2.getString(5);
	        	targetlength = rs2.getInt(6);
	        	isPersistent = rs2.getBoolean(7);
	        	int longestlength = 0;
	        	if (isPersistent){
	        		String sqlString ="";
	        		// The SYBASE branch measures with len(); other platforms use length().
	        		if(dbIn == SYBASE)
	        			sqlString = "select max(len("+columnName+ "))";
	        		else
	        			sqlString = "select max(length("+columnName+ "))";
	        		String maxlen = util.selectString(sqlString +" from "+tableName+"");
					
	        		// A null or empty maximum counts as 0, so empty tables never force a fix.
	        		if(maxlen!=null && !maxlen.equals("")){
	        			longestlength = Integer.parseInt(maxlen);
					}else{
	        			longestlength = 0;
	        		}
	    		}           
	            if (longestlength > targetlength)
	            {
	            	isFix = true;
	            }
	            if (maxlength < currentlength)
	        		maxlength = currentlength;
	        }
	        rs2.close();
	        // Example: physical length 30, configured 20 after pass one, longest stored value 25:
	        // the fix applies and the parent and its children are set to 30. If no stored value
	        // exceeds 20, nothing changes.
	        if (maxlength == 0 || !isFix)
	        {
	        	continue;
	        }
			
			String sqlString = "update maxattributecfg set length=" + maxlength + ", changed='Y'" + 
					" where sameasobject='" + parentTab + 
					"' and sameasattribute='" + parentCol + 
					"' and changed not in ('R','I')";
			dataSql.add(sqlString);

			// The parent row is widened too, so it and its children stay equal.
			sqlString = "update maxattributecfg set length=" + maxlength + ", changed='Y'" +
					" where objectname='" + parentTab + 
					"' and attributename='" + parentCol + 
					"' and changed not in ('R','I')";
			dataSql.add(sqlString);
			
			// For changed = 'I' in maxattributecfg, since initial configuration
			// will generate based on maxattribute, there won't be any change in maxattribute
			// and hence length will not be updated here. So update the length in
			// maxattributecfg where changed = 'I'
			sqlString = "update maxattributecfg set length=" + maxlength + 
					" where sameasobject='" + parentTab + 
					"' and sameasattribute='" + parentCol + 
					"' and changed = 'I' ";
			dataSql.add(sqlString);

			sqlString = "update maxattributecfg set length=" + maxlength + 
					" where objectname='" + parentTab + 
					"' and attributename='" + parentCol + 
					"' and changed = 'I' ";
			dataSql.add(sqlString);
			//

			// DB2 with different lengths/scales
			String changed = "A";
			// The parent object is flagged A, or M on DB2, only when its changed value is N.
			if (dbIn == util.DB2)
				changed = "M";
			query = "Update maxobjectcfg Set changed = '" + changed + "' Where objectname = \'" + parentTab + "\' And changed = 'N'";
			dataSql.add(query);
			//
        }
        s2.close();
    	s3.close();
		
        doSql(dataSql);
        doSql("commit");
	}

    /**
     * Runs syncViews, removes native tables and their XX copies for every object in maxviewcfg
     * that exists as a table, then reruns the same-as pass on the adjusted metadata.
     */
    private void adjustMetaData()
		throws Exception
	{
		syncViews();

		ArrayList sql = new ArrayList();
		String viewtable;
		
		Statement s = util.createStatement();
		ResultSet rs = s.executeQuery("Select viewname From maxviewcfg");

		while (rs.next())
		{
			viewtable = rs.getString(1);
			if (util.nativeTableExists(viewtable))
				sql.addAll(removeTable(viewtable));
		}
		
		doSql(sql);
		
		adjustSameAsColumns();
	}
    
    /**
     * Fills messageCache from the psdi.upgrade.upgmessages bundle for the default locale. Later
     * loads that use the same key replace these values.
     */
    private void loadCommonMessages()
    	throws Exception
    {
    	// common messages loaded here.
        ResourceBundle bundle = ResourceBundle.getBundle("psdi.upgrade.upgmessages", Locale.getDefault());
		Enumeration e = bundle.getKeys();
		String key;
		String value;
        
		while (e.hasMoreElements())
		{
			key = (String) e.nextElement();
			value = bundle.getString(key);
			
			messageCache.put(key, value);
		}
    }
    
    /**
     * Adds MAXMESSAGES rows from the active metadocs whose MSGGROUP is configdb, then the
     * version's own upgmessages bundle for each point that names one.
     */
    private void loadCachedMessages()
        throws Exception
    {
        Element rootElement;
        String tableName, key;
        String messageKey="", value="";
        Element e1, e2;

        // load messages stored in the metadocs
        Iterator upgpoint = upgpointroot.getChildren("UPGPOINT").iterator();
		while (upgpoint.hasNext())
		{
			Element eleUpgPoint = (Element) upgpoint.next();
			String maxvarValue = eleUpgPoint.getAttributeValue("maxvar");
			if (!htUpgMaxVars.containsKey(maxvarValue))
			{
				continue;
			}
			rootElement = (Element)htMetaDocs.get(maxvarValue+"ROOT");
			if (rootElement == null)
				continue;
        	
	        Iterator table = rootElement.getChildren("MAXMESSAGES").iterator();	
	        while (table.hasNext())
	        {
	        	e1 = (Element) table.next();
	        	
		        tableName = e1.getAttributeValue("tbname");
		        if (tableName.equalsIgnoreCase("MAXMESSAGES"))
		        {
		        	Iterator rows = e1.getChildren("KEY").iterator();
		        	while (rows.hasNext())
		        	{
		        		e2 = (Element) rows.next();
		        		String group = e2.getAttributeValue("MSGGROUP");
		        		if (group.equalsIgnoreCase("configdb"))
		        		{
				        	Iterator cols = e2.getChildren("ATTRIBUTE").iterator();
				        	while (cols.hasNext())
				        	{
				        		Element e3 = (Element) cols.next();
				        		key = e3.getAttributeValue("name");
				        		if (key.equalsIgnoreCase("MSGKEY"))
									messageKey = e3.getAttributeValue("new");
				        		if (key.equalsIgnoreCase("VALUE"))
									value = e3.getAttributeValue("new");
				        		
				        		// MSGKEY and VALUE may come in either order: a pair is cached once
				        		// both "new" values are collected, then both holders reset.
				        		if (messageKey!=null && !messageKey.equals("") &&
			        			    value!=null && !value.equals(""))
				        		{
				        			messageCache.put(messageKey, value);
				        			messageKey = "";
									value = "";
				        		}
				        		
				        	}
		        		}
		        	}
		        }
	        }
		}
        
        // now load the bundled messages
        upgpoint = upgpointroot.getChildren("UPGPOINT").iterator();
		while (upgpoint.hasNext())
		{
			Element eleUpgPoint = (Element) upgpoint.next();
			String maxvarValue = eleUpgPoint.getAttributeValue("maxvar");
			if (!htUpgMaxVars.containsKey(maxvarValue))
			{
				continue;
			}
			String upgmessagesFile = eleUpgPoint.getAttributeValue("upgmessages");
	        // load message files
	        if (upgmessagesFile == null || upgmessagesFile.equals(""))
	        	continue;
	        
	        // The upgmessages attribute only enables the load; the bundle name comes from
	        // calloutSubdir, so the same bundle can be loaded once for each such point.
	        ResourceBundle bundle = ResourceBundle.getBundle("psdi.upgrade." + calloutSubdir + ".upgmessages", Locale.getDefault());
			Enumeration e = bundle.getKeys();
			
			while (e.hasMoreElements())
			{
				key = (String) e.nextElement();
				value = bundle.getString(key);
				
				messageCache.put(key, value);
			}
		}
    }
    
    /**
     * Any exception from creating or stopping the text search jobs is reported as "no jobs" and
     * not rethrown.
     */
    public void stopTextSearch()
    	throws Exception
    {
    	showMsg("Disable text searching.");
    	
    	try
    	{
    		TextSearch textSearch = new TextSearch(util, con, this);
            textSearch.stopTextSearchJobs(true, true);
    	}
    	catch (Exception e)
    	{
    		showMsg("No text search jobs to stop.");
    	}
    }
    
    /**
     * Turns on autocommit, creates the lexer preferences on Oracle, adjusts text search per object
     * on platforms other than DB2 (except two named objects), starts the jobs, restores the
     * earlier autocommit setting and tidies the index metadata. Every exception is printed and
     * swallowed.
     */
    public void startTextSearch()
    	throws Exception
    {
    	showMsg("Enable text searching.");
    	
    	try
    	{
	    	boolean commitOn = con.getAutoCommit();
	    	con.setAutoCommit(true);
	    	
	    	TextSearch textSearchNoDb = new TextSearch(new Util(con, null, null), con, this);
	        
	    	if (dbIn == ORACLE)
	    		createLexer();
	    	if (dbIn != DB2)
	    	{
	        	TreeMap objects = util.getObjectMeta(null, true, true, false, true, false, true, false);
	        	Iterator iter = objects.keySet().iterator();
	        	while (iter.hasNext())
	        	{
	        		String objectName = (String)iter.next();
	        		HashMap params = (HashMap)objects.get(objectName);
	
	        		boolean noTSAdjust =  (("MAXIFACEIN".equals(objectName)) || ("LINEARREFMETHOD".equals(objectName)));
	
	            	if (!noTSAdjust)
	            		textSearchNoDb.adjustTextSearchOneTable(params);
	        	}
	    	} 
	      
	    	textSearchNoDb.startTextSearchJobs();
                        
	    	con.setAutoCommit(commitOn);
	    	
	    	updateTextSearchIndexes();
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    		e.printStackTrace(out);
    	}
    }
    
    /**
     * Rebuilds every view from its current metadata with util.buildCreateViewStatement, after the
     * configureViews callout, then commits.
     */
    public void refreshViews()
    	throws Exception
    {
    	// recreate all the views
        showMsg(getDisplayMessage("ConfiguringViews"));
        upgradeCallout("configureViews", null, null);

        TreeMap views = util.getObjectMeta(null, false, true, false, true, false, false, true);
        Iterator viewIter = views.keySet().iterator();
    	while (viewIter.hasNext())
    	{
	        String view = (String)viewIter.next();
	        
	        HashMap params = (HashMap)views.get(view);
	        doSql(util.buildCreateViewStatement(params, false, false));
    	}
        doCommit();
    }
    
    /**
     * Builds the htUpgMaxVars table: each upgrade point whose maxvar exists in MAXVARS with a
     * non-empty value gets [current value, null, null]. Points whose maxvar is absent are left
     * out, so the phases that check this table skip them.
     */
    public Hashtable loadUpgMaxVars(Element root)
		throws Exception
    {
    	Hashtable ht = new Hashtable();
    	
        Iterator upgpoint = root.getChildren("UPGPOINT").iterator();
        while (upgpoint.hasNext())
        {
        	Element eleUpgPoint = (Element) upgpoint.next();
        	String maxvarName = eleUpgPoint.getAttributeValue("maxvar");
        	String maxvar = util.getMaxvar(maxvarName, false);
        	if (maxvar == null || maxvar.equals(""))
        		continue;
        	
    		String[] array = new String[3];
    		array[ACTUALMAXVARVALUE] = maxvar;
    		ht.put(maxvarName, array);
        }
    	
    	return ht;
    }
    
    private void dropBackupTables()
    	throws Exception
    {
    	// Errors are reported through the DropBackup client's own stream and rethrown.
    	showMsg(getDisplayMessage("calldropbackup"));

    	try
		{
			dbu.process();
		}
		catch (Exception e)
		{
        	e.printStackTrace(dbu.getOutstream());
            if (e instanceof MXApplicationException)
                dbu.showMXException((MXApplicationException) e);
            else
            	dbu.showMsg(e.getMessage());

            throw e;
		}
    }

    /**
     * Runs ConfigDB. textSearch false asks it to bypass text search; both calls in this class pass
     * false.
     */
    private void configureDatabase(boolean textSearch)
    	throws Exception
    {
        showMsg(getDisplayMessage("callconfdb"));
        
        try
        {
        	cdb.setBypassTextSearchForUpgrade(!textSearch);
            cdb.process();
        }
        catch (Exception e)
        {
            e.printStackTrace(cdb.getOutstream());
            if (e instanceof MXApplicationException)
                cdb.showMXException((MXApplicationException) e);
            else
            	cdb.showMsg(e.getMessage());
            
            throw e;
        }
    }

    /**
     * Restores data from the backup tables made during configure, with the same bypass flag and
     * error handling as configureDatabase.
     */
    private void restoreTablesFromBackup(boolean textSearch)
    	throws Exception
    {
    	// restore from the backup tables created during configure
        showMsg(getDisplayMessage("restfrmbakup"));
    	try
        {
        	restore.setBypassTextSearchForUpgrade(!textSearch);
            restore.process();
        }
        catch (Exception e)
        {
        	e.printStackTrace(restore.getOutstream());
            if (e instanceof MXApplicationException)
                restore.showMXException((MXApplicationException) e);
            else
                restore.showMsg(e.getMessage());
            
            throw e;
        }
    }
    
    private void configure(boolean textSearch)
    	throws Exception
    {
    	// PreConfig resolves through the one-argument upgradeCallout, so it comes from package
    	// psdi.upgrade.
    	upgradeCallout("PreConfig");
    	
		dropBackupTables();

		long tStart, tDiff;
		tStart = System.currentTimeMillis();

		configureDatabase(textSearch);

		tDiff = System.currentTimeMillis() - tStart;
		showMsg("ConfigDB run time: " + formatMillis(tDiff));

		tStart = System.currentTimeMillis();
		restoreTablesFromBackup(textSearch);
		tDiff = System.currentTimeMillis() - tStart;
		showMsg("RestoreFromBackup run time: " + formatMillis(tDiff));
		/* Set config FINISHED */
		if (getMajorVersion(sourceVersion).equals("V510"))
		{
			doSql("update maxvars set varvalue = '" + sNo + "' where varname = 'CONFIGURING'");
	        doCommit();
		}
		
    }
    
    /**
     * Returns the $MAXATTRIBUTES map inside the $ATTRIBUTES entry, or an empty map when either is
     * missing.
     */
    public TreeMap getColumnsFromTable(HashMap table) 
    	throws Exception
    {
		TreeMap columns = new TreeMap();
		
		TreeMap allMetadata = (TreeMap)table.get("$ATTRIBUTES");
		if (allMetadata != null && allMetadata.containsKey("$MAXATTRIBUTES"))
			columns = (TreeMap)allMetadata.get("$MAXATTRIBUTES");
		
		return columns;
    }
    
	/**
	 * Derives key columns from the table's indexes. The native index on the table's unique column,
	 * when one exists, is passed to util.getKeyColumns. MAXMENU is always given MENUTYPE,
	 * MODULEAPP, POSITION and SUBPOSITION, in that order.
	 */
	private TreeMap getKeyColumns(HashMap table)
		throws Exception
    {
		String tableName = (String)table.get("TABLENAME");
    	TreeMap columns = getColumnsFromTable(table);
    	String uniqueCol = null;
    	String uniqueColName = null;
    	uniqueCol = util.selectString("select uniquecolumnname from maxtablecfg where tablename='" +tableName.toUpperCase()+ "'");
    	if (uniqueCol!=null && !uniqueCol.equals(""))
    	{
    		Object[] params = new Object[1];
    		params[0] = uniqueCol;
    		uniqueColName = util.nativeIndexExistsForColumns(tableName, params);
    	}
    	
        TreeMap primarykeycols = new TreeMap();
        TreeMap indexes = util.getIndexMeta(tableName, false);
        primarykeycols = util.getKeyColumns(indexes, columns, uniqueColName);
        
        if (tableName.equals("MAXMENU"))
        {
        	primarykeycols.clear();
    		primarykeycols.put("1","MENUTYPE");
    		primarykeycols.put("2","MODULEAPP");
    		primarykeycols.put("3","POSITION");
    		primarykeycols.put("4","SUBPOSITION");
        }
        
        return primarykeycols;
    }
    
    /**
     * True when any object, attribute, view column or index configuration row has a changed value
     * other than N.
     */
    public boolean changesPending()
    	throws Exception
    {
    	return (util.rowFound("Select 1 From maxobjectcfg Where changed <> 'N'") ||
				util.rowFound("Select 1 From maxattributecfg Where changed <> 'N'") ||
				util.rowFound("Select 1 From maxviewcolumncfg Where changed <> 'N'") ||
				util.rowFound("Select 1 From maxsysindexes Where changed <> 'N'"));
    }
    
    /**
     * Writes a timestamp to the log before each statement runs.
     */
    public void doSql(String sql)
        throws Exception
    {
    	out.println(new Date().toString());
    	
    	super.doSql(sql);
    }

	/**
	 * Reads a UTF-8 script and passes each statement through doSqlFromFile. It returns true
	 * whenever no exception was thrown.
	 */
	public boolean doSql(File file)
		throws Exception
	{
		boolean retVal = true;
		FileInputStream f 			 = new FileInputStream(file);
		InputStreamReader fr 		 = new InputStreamReader(f,"UTF8");
		BufferedReader bufferReader  = new BufferedReader(fr);
		ScriptReader scriptReader 	 = new ScriptReader(bufferReader);
		String fileLine;
		boolean sqlFound = true;
	
		while (sqlFound)
		{
			fileLine = scriptReader.getNextSql();
			if (fileLine == null)
				sqlFound = false;
			else
				doSqlFromFile(fileLine);
		}
		scriptReader.close();
		return retVal;
	}

	public void doSqlFromFile(String s)
		throws Exception
	{
		// The platform comes from util.dbOut. Oracle text runs unchanged; SYBASE gets both
		// reformatting passes; DB2 gets nextval rewriting.
		if (util.dbOut == ORACLE)
			;  // do nothing
		else if (util.dbOut == SYBASE) {  // reformat
			String s1 = reformatForSqlsvrCurrval(s, reformatForSqlsvr(con, s));
			s = s1;
		} else if (util.dbOut == DB2)
			s = reformatForDB2(s);

		doSql(s);
	}

	/**
	 * When the original has ".nextval" and the converted text has ".currval", the first currval
	 * token is replaced by the converted token that sits where the nextval sequence began.
	 * Example: sIn "insert into t values (s.nextval, s.currval)" with sOut "insert into t values
	 * (v1, s.currval)" returns "insert into t values (v1, v1)".
	 */
	public static String reformatForSqlsvrCurrval(String sIn, String sOut)
		throws Exception
	{
		int cright = sOut.indexOf(".currval");
		int cleft = sIn.indexOf(".nextval");
		if (cright < 0 || cleft < 0)	// unless both are present
			return sOut;				// just do default

		char cLparen = '(';
		char cRparen = ')';
		char cComma = ',';
		char cSpace = ' ';
		int left = cleft;
		int right = 0;

		// first find start of variable in Oracle string
		while (left > 0)
		{
			char c = sIn.charAt(left);
			if (c==cLparen || c==cSpace || c==cComma || c==cRparen)
				break;
			left--;
		}
		// figure out variable
		String sVar = sOut.substring (left+1);
		while (right < sVar.length())
		{
			char c = sVar.charAt(right);
			if (c==cLparen || c==cSpace || c==cComma || c==cRparen)
				break;
			right++;
		}
		sVar = sVar.substring (0,right);

		// now insert it into the target string, replacing the .currval
		left = sOut.indexOf(".currval");
		while (left > 0)
		{
			char c = sOut.charAt(left);
			if (c==cLparen || c==cSpace || c==cComma || c==cRparen)
				break;
			left--;
		}
		String sOut1 = sOut.substring (0,left+1);
		right = sOut.indexOf(".currval")+8;// skip past .currval
		while (right < sOut.length())
		{
			char c = sOut.charAt(right);
			if (c==cLparen || c==cSpace || c==cComma || c==cRparen)
				break;
			right++;
		}
		String sOut2 = sOut.substring (right);

		return sOut1 + sVar + sOut2;
	}

	/**
	 * Rewrites every "seq.nextval" as "nextval for seq": "values (abc.nextval, 1)" becomes "values
	 * (nextval for abc, 1)". The search runs on a lowercased copy at the same indexes, so
	 * ".NEXTVAL" also matches, and the loop ends because the replacement text contains no
	 * ".nextval".
	 */
	public static String reformatForDB2(String sIn)
	{
		String sOut = sIn;

		// Statements containing ".currval" after position 0 throw RuntimeException instead of
		// being rewritten.
		if (sIn.indexOf(".currval") > 0)
			throw new RuntimeException("Currval reformat not implemented yet");


		char cLparen = '(';
		char cRparen = ')';
		char cComma = ',';
		char cSpace = ' ';
		int left = -1;
		int cleft;

		// repeat until no more sequences left
		while ((cleft = sIn.toLowerCase().indexOf(".nextval")) != -1) {
			left = cleft-1;
			char c = sIn.charAt(left);

			// first get start of variable in Oracle string
			while (c != cComma && c != cLparen && c != cSpace && c != cRparen)
				c = sIn.charAt(--left);

			// figure out variable
			String sName = sIn.substring(left+1, cleft).trim(); // sequence name

			// now insert it into DB2 string, replacing the .nextval
			StringBuffer buffer = new StringBuffer();

			buffer.append(sIn.substring(0, left+1));
			buffer.append("nextval for " + sName);
			buffer.append(sIn.substring(cleft+8));

			sOut = buffer.toString();
			sIn = sOut;
		}

		return sOut;
	}
	
    /**
     * Ends a version: drops upgprompts, drops backup tables, deletes LASTUPGCALLOUT so a later run
     * does not start in restart mode, clears UPGRADEINPROCESS, removes UPGVALIDATION, writes each
     * maxvar's new value, then commits.
     */
    public void cleanup()
    	throws Exception
	{
    	// drop upgprompts
    	try
    	{
    		// A SQLException here, such as a missing table, counts as success.
    		doSql("drop table upgprompts");
        }
    	catch (SQLException sqle)
    	{
    		//success
    	}
        dropBackupTables();
        doSql("Delete From maxvars Where varname = 'LASTUPGCALLOUT'");
        doSql("update maxvars set varvalue = '" + sNo + "' where varname = 'UPGRADEINPROCESS'");
        //
        doSql("Delete From maxvars Where varname = 'UPGVALIDATION'");
        
        Iterator upgpoint = upgpointroot.getChildren("UPGPOINT").iterator();
		while (upgpoint.hasNext())
		{
			Element eleUpgPoint = (Element) upgpoint.next();
			String maxvarValue = eleUpgPoint.getAttributeValue("maxvar");
			if (!originalhtUpgMaxVars.containsKey(maxvarValue))
			{
				continue;
			}
			// Keys come from originalhtUpgMaxVars, but it is the same table as htUpgMaxVars, so
			// the lookup always finds the entry.
			String[] array = (String[])htUpgMaxVars.get(maxvarValue);
	        doSql("update maxvars set varvalue = '" + array[NEWMAXVARVALUE] + "' where varname = '" + maxvarValue + "'");		        
		}
        //
        doCommit();
    }
    
    
    /**
     * Writes "commit" to the SQL log when logging is on, then commits the shared connection.
     * Autocommit is off, as set in setupFromPropfile.
     */
    public void doCommit()
    	throws Exception
    {
        if (log)
        {
        	logSql("commit");
        }

        con.commit();
    }

    public void doRollBack()
    	throws Exception
    {
        if (log)
        {
        	logSql("rollback");
        }

        con.rollback();
    }
    
    /**
     * Resolves a callout name. ("loadMetaData", "02", "asset") gives UpgradeLoadMetaData02ASSET in
     * psdi.upgrade.<calloutSubdir>. It tries a class with a CommonShell constructor, then
     * <name>.sql, then the platform extension. After a class or script runs it records
     * LASTUPGCALLOUT and commits. It then tries the localized callout. It returns the callout's
     * status, or false when nothing ran or restart is set.
     */
    public boolean upgradeCallout(String classShortName, String methodShortName, String noun)
    	throws Exception
    {
       	boolean status = false;
       	String classFullName = "psdi.upgrade.";
    	String objectName = "";
    	
    	// capitalize first letter
    	if (!classShortName.startsWith("Upgrade"))
    	{
    		String myShortName = classShortName.substring(0, 1).toUpperCase() + classShortName.substring(1);
    		// The noun is uppercased only when the short name lacks the Upgrade prefix; an already
    		// prefixed name keeps its noun as given.
    		if (noun != null)
    			noun = noun.toUpperCase();
    		classShortName = "Upgrade" + myShortName;
    	}
    	objectName = classShortName;
    	if (methodShortName != null)
    		objectName = objectName + methodShortName;
    	if (noun != null)
    		objectName = objectName + noun;
    	classFullName += calloutSubdir + "." + objectName;
    	
    	Class cls;
 	    Constructor cons;
	    UpgTemplate utmpl;
	    
        if (restart)
        {
        	// On restart, the callout matching LASTUPGCALLOUT is itself skipped (it already ran)
        	// and clears restart, so the following callout runs. Localized callouts are skipped
        	// too.
        	restart = !objectName.equals(util.getMaxvar("LASTUPGCALLOUT", false));
        	return false;
        }
       
        try
        {
        	cls = Class.forName(classFullName);
            cons = cls.getConstructor(new Class[]{Class.forName("psdi.configure.CommonShell")});
            // A class without the CommonShell constructor throws NoSuchMethodException, which the
            // generic catch below handles by rolling back and rethrowing.
            utmpl = (UpgTemplate)cons.newInstance(new Object[]{this});
	        showMsg("Implementing callout " + cons.getName());
	        
	        long tStart, tDiff;
			
			tStart = System.currentTimeMillis();
			status = utmpl.process();
			tDiff  = System.currentTimeMillis() - tStart;
			showMsg("Callout " + cons.getName() + " run time: " + formatMillis(tDiff));

	        // The recorded name is what restart compares against; a new row gets maxvarsid 0.
	        if (maxvarExists("LASTUPGCALLOUT"))
		        doSql("Update maxvars Set varvalue = '" + objectName + "' Where varname = 'LASTUPGCALLOUT'");
	        else
		        doSql("Insert Into maxvars (varname, varvalue,maxvarsid) Values ('LASTUPGCALLOUT', '" + objectName + "',0)");
			
	        doCommit();
        }	
        catch (ClassNotFoundException ce)
        {
    	    String inFileName = calloutDir + File.separator + calloutSubdir;

    	    String fileName = objectName + ".sql";
    	    File inFile = new File(inFileName, fileName);
    	    // Script lookup order: <name>.sql, then <name>.ora, .sqs or .db2 by platform. When
    	    // neither exists, nothing runs and status stays false.
    	    if (!inFile.exists())
    	    {
    	    	fileName = objectName;

	    	    if (dbIn == ORACLE)
	    	    {
	    	    	fileName = fileName + ".ora";
	    	    }
	            else if (dbIn == SYBASE)
	    	    {
	            	fileName = fileName + ".sqs";
	    	    }
	    	    else if (dbIn == DB2)
	    	    {
	            	fileName = fileName + ".db2";
	    	    }
    	    	inFile = new File(inFileName, fileName);
    	    }
    	    if (inFile.exists())
    	    {
				showMsg("Implementing callout " + fileName);
				
				long tStart, tDiff;
				
				tStart = System.currentTimeMillis();
				status = doSql(inFile);
				tDiff  = System.currentTimeMillis() - tStart;
				showMsg("Callout " + fileName + " run time: " + formatMillis(tDiff));
                if (maxvarExists("LASTUPGCALLOUT"))
	                doSql("Update maxvars Set varvalue = '" + objectName + "' Where varname = 'LASTUPGCALLOUT'");
                else
    	            doSql("Insert Into maxvars (varname, varvalue,maxvarsid) Values ('LASTUPGCALLOUT', '" + objectName + "',0)");
                doCommit();
    	    }
        }
	    catch (Exception e)
        {
	    	e.printStackTrace();
	    	e.printStackTrace(out);
            // Uncommitted work is rolled back, but earlier callouts stay committed with their
            // LASTUPGCALLOUT entry.
            doRollBack();
    		throw e;
        }
        
        localizedCallout(objectName);

        return status;
    }

    /**
     * Variant for callouts that live in package psdi.upgrade itself, such as PreConfig and
     * Screens. It has no script fallback, and a missing class is ignored. Restart handling,
     * LASTUPGCALLOUT recording and the localized callout work as in the three-argument form.
     */
    public boolean upgradeCallout(String classShortName)
    	throws Exception
    {
       	boolean status = false;
       	String classFullName = "psdi.upgrade.";
    	String objectName = "";
    	
    	// capitalize first letter
    	if (!classShortName.startsWith("Upgrade"))
    	{
    		String myShortName = classShortName.substring(0, 1).toUpperCase() + classShortName.substring(1);
    		classShortName = "Upgrade" + myShortName;
    	}
    	objectName = classShortName;
    	classFullName += objectName;
    	
    	Class cls;
 	    Constructor cons;
	    UpgTemplate utmpl;
	    
        if (restart)
        {
        	restart = !objectName.equals(util.getMaxvar("LASTUPGCALLOUT", false));
        	return false;
        }
       
        try
        {
        	cls = Class.forName(classFullName);
            cons = cls.getConstructor(new Class[]{Class.forName("psdi.configure.CommonShell")});
            utmpl = (UpgTemplate)cons.newInstance(new Object[]{this});
	        showMsg("Implementing Screen Upgrade callout " + cons.getName());
	        
	        long tStart, tDiff;
			
			tStart = System.currentTimeMillis();
			status = utmpl.process();
			tDiff  = System.currentTimeMillis() - tStart;
			showMsg("Callout " + cons.getName() + " run time: " + formatMillis(tDiff));

	        if (maxvarExists("LASTUPGCALLOUT"))
		        doSql("Update maxvars Set varvalue = '" + objectName + "' Where varname = 'LASTUPGCALLOUT'");
	        else
		        doSql("Insert Into maxvars (varname, varvalue, maxvarsid) Values ('LASTUPGCALLOUT', '" + objectName + "',0)");
			
	        doCommit();
        }	
        catch (ClassNotFoundException ce)
        {
        }
	    catch (Exception e)
        {
	    	e.printStackTrace();
	    	e.printStackTrace(out);
            doRollBack();
    		throw e;
        }
        
        localizedCallout(objectName);

        return status;
    }

    
    /**
     * Runs an optional localized companion: "UpgradeLoadMetaData02ASSET" becomes
     * "UpgLocLoadMetaData02ASSET" in the version package, with the same class-then-script lookup.
     * It does not check restart or record LASTUPGCALLOUT, and exceptions propagate without a
     * rollback.
     */
    public boolean localizedCallout(String classShortName)
    	throws Exception
    {
       	boolean status = false;
       	String classFullName = "psdi.upgrade.";
    	String objectName = "";
    	
    	// name of the localized callout
    	objectName = substitute(classShortName, "Upgrade", "UpgLoc");
    	classFullName += calloutSubdir + "." + objectName;
    	
    	Class cls;
 	    Constructor cons;
	    UpgTemplate utmpl;
	    
        try
        {
        	cls = Class.forName(classFullName);
            cons = cls.getConstructor(new Class[]{Class.forName("psdi.configure.CommonShell")});
            utmpl = (UpgTemplate)cons.newInstance(new Object[]{this});
	        showMsg("Implementing callout " + cons.getName());

	        long tStart, tDiff;
			
			tStart = System.currentTimeMillis();
			status = utmpl.process();
			tDiff  = System.currentTimeMillis() - tStart;
			showMsg("Callout " + cons.getName() + " run time: " + formatMillis(tDiff));

	        doCommit();
        }	
        catch (ClassNotFoundException ce)
        {
    	    String inFileName = calloutDir + File.separator + calloutSubdir;

    	    String fileName = objectName + ".sql";
    	    File inFile = new File(inFileName, fileName);
    	    if (!inFile.exists())
    	    {
    	    	fileName = objectName;

	    	    if (dbIn == ORACLE)
	    	    {
	    	    	fileName = fileName + ".ora";
	    	    }
	            else if (dbIn == SYBASE)
	    	    {
	            	fileName = fileName + ".sqs";
	    	    }
	    	    else if (dbIn == DB2)
	    	    {
	            	fileName = fileName + ".db2";
	    	    }
    	    	inFile = new File(inFileName, fileName);
    	    }
    	    if (inFile.exists())
    	    {
				showMsg("Implementing callout " + fileName);
				
				long tStart, tDiff;
	
				tStart = System.currentTimeMillis();
				status = doSql(inFile);
				tDiff  = System.currentTimeMillis() - tStart;
				showMsg("Callout " + fileName + " run time: " + formatMillis(tDiff));

	            doCommit();
    	    }
        }

        return status;
    }
    
    public void setup(HashMap params)
        throws Exception
    {
    	// The install root is the -d directory when given (the class location names none on Linux).
    	rootPath = params.containsKey("-d") ? (String)params.get("-d") : getRootPath();
    	// Without -k, the properties directory defaults to rootPath followed by propDirDefault.
    	if (!params.containsKey("-k"))
    		params.put("-k", rootPath + propDirDefault);
    	
        super.setup(params);
    }

    /**
     * Before a V5 MAXUPG, the stored yes/no values come from the STOREYESAS and STORENOAS maxvars.
     * An existing LASTUPGCALLOUT switches on restart mode.
     */
    public void setupInstance(HashMap params)
         throws Exception
	{
		if (preMerlin())
		{
			sYes = util.getMaxvar("STOREYESAS", false);
			sNo = util.getMaxvar("STORENOAS", false);
		}
	       
	    restart = maxvarExists("LASTUPGCALLOUT");
	}
    
    public boolean preMerlin()
    {
    	// True when MAXUPG contains "V5" anywhere: "V520-10" gives true, "V7100-001" gives false.
    	return util.getMaxUpgVersion().indexOf("V5") >= 0;
    }
    
    public boolean configInProcess()
    	throws Exception
    {
    	// True only when CONFIGURING holds the stored yes value; a missing maxvar counts as false.
    	String sConfiguring = util.getMaxvar("CONFIGURING", false);
    	return (sConfiguring != null && sConfiguring.equals(sYes));
    }
    
	/**
	 * Loads the properties file and sets up the connection. The URL, user and password fall back
	 * to properties when the arguments are empty. It registers the configured driver, turns
	 * autocommit off and sets the session schema on Oracle and DB2. It builds util and uppercases
	 * the schema owner except on SYBASE. Returns the URL in use.
	 */
	public String setupFromPropfile(String pfName, String conName, String password, String conURL, String sPropDirDefault, String propdir)
    	throws Exception
    {
		if (pfName == null || pfName.length() <= 0)
			pfName = propFileNameDefault;
		if (propdir == null || propdir.length() <=0)
			propdir = sPropDirDefault;

		try
		{
			// read initial properties file
			if (myLogger != null && myLogger.isInfoEnabled())
				myLogger.info("Reading properties file : " + pfName);
			else
			    System.out.println("Reading properties file : " + pfName);
			InputStream istr = null;
			// Without a properties directory, the file name is opened relative to the working
			// directory.
			if (propdir != null && propdir.length() > 0)
				istr = new FileInputStream(propdir + File.separator + pfName);
			else
				istr = new FileInputStream(pfName);

			properties = MXProperties.loadProperties(istr, false);
		}
		catch (Exception e)
		{
			if (myLogger != null && myLogger.isErrorEnabled())
				myLogger.error(e.getStackTrace());
			else
				e.printStackTrace();
			throw new Exception("Error reading properties file: " + e.getMessage());
		}	

	    servername = properties.getProperty("mxe.name","");
	    hostname = InetAddress.getLocalHost().getHostName();

	    if (conURL != null && conURL.length() > 0)
	    	this.url = conURL;
	    else
	    	this.url = properties.getProperty("mxe.db.url","");
	    
	    if (conName == null || conName.length() <= 0)
	    	conName = properties.getProperty("mxe.db.user", "maximo");

	    if (password == null || password.length() <= 0)
	    	password = properties.getProperty("mxe.db.password", "maximo");
	    
		try
		{
			// use jdbc-odbc if driver property is missing
			String dbDriver = properties.getProperty("mxe.db.driver","sun.jdbc.odbc.JdbcOdbcDriver");
			driver = (Driver) Class.forName(dbDriver).newInstance();
		}
		catch (Exception e)
		{
			if (myLogger != null && myLogger.isErrorEnabled())
				myLogger.error(e.getStackTrace());
			else
				e.printStackTrace();
			throw new Exception("Error establishing database driver: " + e.getMessage());
		}
		
		try
		{
			DriverManager.registerDriver(driver);
			con = DriverManager.getConnection(url, conName, password);
			
			SQLWarning w = con.getWarnings();
			// Connection warnings are printed to standard error one by one but do not stop the
			// setup.
			while (w != null)
			{
				System.err.println(classShortName+" Connection Warning: "+ w);
				w = w.getNextWarning();
			}
		}
		catch (Exception e)
		{
			if (myLogger != null && myLogger.isErrorEnabled())
				myLogger.error(e.getStackTrace());
			else
				e.printStackTrace();
			throw new Exception("Error establishing connection: " + e.getMessage());
		}
		
		// Autocommit is off, so the doCommit and doRollBack calls define every transaction
		// boundary.
		con.setAutoCommit(false);
	
		schemaOwner = properties.getProperty("mxe.db.schemaowner", "MAXIMO");
		userName = conName;
		
	    String prodName = con.getMetaData().getDatabaseProductName().toUpperCase();
	    // The product name decides the schema statement: "set current schema" on DB2, "alter
	    // session set current_schema" on Oracle.
	    if (prodName.indexOf("ORACLE") >= 0 || prodName.indexOf("DB2") >= 0) 
	    // set the current schema to the schema owner
	    {
	    	String schemaAlterSql = null;
	    	
	    	if (prodName.indexOf("DB2") >= 0)
	    		schemaAlterSql = "set current schema " + schemaOwner;
	    	else	
	    		schemaAlterSql = "alter session set current_schema = " + schemaOwner;
	    		
	        Statement st = con.createStatement();
	        st.execute(schemaAlterSql);
	        st.close();
	    }
		
	    util = new Util(con, null, schemaOwner);
	    if (util.dbIn != Util.SYBASE && schemaOwner != null)
	    	schemaOwner = schemaOwner.toUpperCase();

		return url;		
	}

	public static Properties getProperties()
	{
	    return properties;
	}
	
	/**
	 * Derives the install root from this class's resource URL. The leading character is dropped,
	 * the text before the first ":" becomes the drive, and path segments are kept up to "tools".
	 * Example: "/C:/apps/x/tools/lib/psdi/upgrade/" gives "C:/apps/x". A path without ":" or a
	 * null URL ends in the catch and returns "".
	 */
	private String getRootPath()
	{			
		String rootPath = "";
		
		try
		{
			String classes = null;
			URL url = this.getClass().getResource(".");
			if (url != null)
			{
				String path = url.getFile();
				if (path != null && path.length() > 1)
					classes = path.substring(1);
			}
			
			StringTokenizer token = new StringTokenizer(classes, ":");
			String drive = "";
			rootPath = "";
			
			if (token.hasMoreTokens())
			{
				drive = token.nextToken();			// C
				token = new StringTokenizer(token.nextToken(), "/");	// /applications/maximo/tools/...
			}
			String path = "";
			while (token.hasMoreTokens())
			{
				String pathPart = token.nextToken();
				if (pathPart.equalsIgnoreCase("tools"))
					break;
				else
					path += "/" + pathPart;
			}
			rootPath = drive + ":" + path;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return rootPath;
	}	
	
    public void endSetupInstance(String propfile, String propdir, HashMap params)
         throws Exception
    {
    	// retrieve subparams
    	subParams = new HashMap();
    	// Every nested client gets -g and -l, so subParams is never empty by the check further
    	// down.
    	subParams.put("-g", "");	// keep textsearch service for this session
    	subParams.put("-l", "");	// keep all jobs for this session

    	// calloutDir is the upgrade class folder under rootPath/tools; every version, core,
    	// product and callout path is built from it.
    	calloutDir = rootPath + File.separator +
		             "tools" + File.separator +
		             "maximo" + File.separator +
		             "classes" + File.separator +
		             "psdi" + File.separator +
		             "upgrade";
		
		String param = null;
		
		Iterator keys = params.keySet().iterator();
		while (keys.hasNext())
		{
			param = (String)keys.next();
			String value = (String)params.get(param);						
			
			if (param.equalsIgnoreCase("-t"))
			{
				// -t or -s without a value is rejected before any client is created.
				if (value.equals(""))
					throw new Exception("-t parameter was specified but no table schema was provided.");
				tableSchema = value;
			}
			if (param.equalsIgnoreCase("-s"))
			{
				if (value.equals(""))
					throw new Exception("-s parameter was specified but no index schema was provided.");
				indexSchema = value;
			}
		}  
		if (params.containsKey("-i"))
			subParams.put("-i", "");
		if (params.containsKey("-v"))
			subParams.put("-v", "");
		
		// setup sub-clients
        cdb = new ConfigDB();
        cdb.setupNested(con, util, schemaOwner, driver, propfile, log, execute, subParams, url);
        restore = new RestoreFromBackup();
        restore.setupNested(con, util, schemaOwner, driver, propfile, log, execute, subParams, url);
        dbu = new DropBackup();
        dbu.setupNested(con, util, schemaOwner, driver, propfile, log, execute, subParams, url);

        if (subParams != null && !subParams.isEmpty())
        {
	        // Validate is created only when -i or -v was given; otherwise upgradeCanProceed relies
	        // on UPGVALIDATION.
	        if (subParams.containsKey("-i") || subParams.containsKey("-v"))
	        {
		        val = new Validate();
	    		val.setupNested(con, util, schemaOwner, driver, propfile, log, execute, subParams, url);
	        }
        }
        
        if (dbIn == ORACLE && !con.getMetaData().getDatabaseProductName().equals("H2"))	// H2 takes ISO dates as they are
        	doSql("ALTER SESSION SET NLS_DATE_FORMAT = 'YYYY-MM-DD HH24:MI:SS'");
    }

    /**
     * Ends each nested client that was created; missing ones are skipped.
     */
    public void endProcessInstance()
         throws Exception
    {	
    	if (val != null)
    		val.endProcess(false);
        
        if (cdb != null)
        	cdb.endProcess(false);
        
        if (restore != null)
        	restore.endProcess(false);
        
        if (dbu != null)
        	dbu.endProcess(false);
    }

    public static void main(String[] args)
    {
		System.out.print(new Date()); 
		System.out.println(" --- Starting ----");
		
        Upgrade clss = null;
        String exitmsg;
        boolean errors = false;
        
        try
        {
            clss = new Upgrade();
            for(int i=0; i<args.length; i++)
            {
               // Options are split after two characters: "-uadmin" gives ("-u", "admin"), and
               // "-help" is read as "-h". An argument shorter than two characters throws and ends
               // with exit status 1.
               String p = args[i].substring(0,2);
               String v = args[i].substring(2);
               
               if (v==null || v.length() <= 0)
                   v = "";
               // Help prints the short usage and exits with status 0 before any setup.
               if (p.equalsIgnoreCase("-h") || p.equalsIgnoreCase("-help"))
               {
            	   System.out.println("Usage : -f<properties filename> -d<input/output directory> -o<output filename> -a<db alias> "
            	                + "-u<username> -p<password> -l -e -h<help> -y<directory name for meta structure and data changes and prompt list files>\n");
            	   System.out.println("Also see javadocs.");
            	   System.exit(0);  
            	   System.out.println("Usage: Upgrade <options>\n"
            			   +"where possible options include:\n"
            			   +"  -k<properties directory>\tName of directory for properties file\n"
            	           +"  -f<properties filename>\tName of the properties file\n"
            	           +"  -d<output directory>\tName of directory for output log\n"
            	           +"  -o<output filename>\tName of file for output log\n"
            	           +"  -a<db alias>\tDatabase alias\n"
            	           +"  -u<username>\tUser ID for database connection\n"
            	           +"  -p<password>\tPassword for database connection\n"
            	           +"  -i\t\tInvoke Integrity Checker\n"
            	           +"  -v\t\tInvoke Validation\n"
            	           +"  -l\t\tWrites all SQL statements (except selects) to the log file\n"
            	           +"  -e\t\tExecute all SQL statements\n"
            	           );
            	   System.out.println("Also see javadocs.");
            	   System.exit(0);  
               }    
                              
               params.put(p,v);
            }

            // setup opens the connection and nested clients, then process runs the chain. Any
            // exception prints its message, calls endProcess(true) and sets the failure exit
            // status.
            clss.setup(params);
            clss.process();
        }
        catch (Exception e)
        {
        	e.printStackTrace();
    		exitmsg = e.getMessage();
    		if (exitmsg == null)
    			exitmsg = "<unknown error>";
    		clss.showMsg(exitmsg);
    		errors = true;
    		
    		try
    		{
    			clss.endProcess(true);
    		}
    		catch (Exception e1)
    		{
    		}
        }
		finally
		{
			try
			{
				// endProcess(false) runs on both success and failure; its errors are ignored so
				// they do not change the exit code.
				clss.endProcess(false);		// do final clean up
			}
			catch (Exception e)
			{
			}
		}
    		
    	// Exit status 1 after any exception, 0 otherwise.
    	System.exit(errors ? 1 : 0);
    }
    
    /**
     * Convenience form that resolves fileName inside xmlDir.
     */
    public Element openXML(String xmlDir, String fileName)
		throws Exception
	{
	    return openXML(xmlDir, new File(xmlDir, fileName));
	}
    
    /**
     * Parses without DTD validation, and ConfigXMLFactory for xmlDir creates the elements; the
     * TableElement, IndexElement and SysDataElement casts elsewhere are applied to elements built
     * here.
     */
    public Element openXML(String xmlDir, File xmlFile)
	throws Exception
	{
	    SAXBuilder b = null;
	    Document d = null;
	
	    b = new SAXBuilder(false);
	    b.setFactory(new ConfigXMLFactory(xmlDir));
	    try
	    {
	        d = b.build(xmlFile);
	    }
	    catch (JDOMException e)
	    {
	        // A parse failure rethrows the JDOMException's underlying cause instead of the
	        // wrapper.
	        throw (Exception) e.getCause();
	    }
	
	    return (Element) d.getRootElement();
	}
	
    /**
     * Opens each active point's metadoc. Points other than MAXUPG fall back to origMetaDir, and a
     * missing file throws. The path goes into the maxvar array for the maxupgfile message, and the
     * root is stored under "<maxvar>ROOT". The factory directory is always metaDir.
     */
    public void openMetaDocXMLs() 
    	throws Exception
    {
    	Element docroot = null;
        htMetaDocs = new Hashtable();
    	Iterator upgpoint = upgpointroot.getChildren("UPGPOINT").iterator();
    	while (upgpoint.hasNext())
    	{
    		Element eleUpgPoint = (Element) upgpoint.next();
	    	String maxvarValue = eleUpgPoint.getAttributeValue("maxvar");
    		if (!htUpgMaxVars.containsKey(maxvarValue))
	    	{
    			continue;
	    	}
 
	        String metaDocFileName = eleUpgPoint.getAttributeValue("metadoc");
            if (metaDocFileName == null || metaDocFileName.equals(""))
            	continue;
            
            File inFile = new File(metaDir, metaDocFileName);
            // orig meta directory may be different
			if (!maxvarValue.equals("MAXUPG") && !inFile.exists())
				inFile = new File(origMetaDir, metaDocFileName);
            if (!inFile.exists())
            {
            	if (log)
            		out.println("Input file " + inFile.getPath() + " was not found.");
            	throw new Exception("Input file " + inFile.getPath() + " was not found.");
            }
            // set the maxvarValue with file path
    		String[] array = (String[])htUpgMaxVars.get(maxvarValue);
    		array[METADOCFILEPATH] = inFile.getPath();
    		htUpgMaxVars.put(maxvarValue, array);
    		
            docroot = openXML(metaDir, inFile);
            htMetaDocs.put(maxvarValue+"ROOT", docroot);
    	}
    }
    
    // set up hash table of callout documents, cleared after use
    public void openAppCallOutXMLs()    	throws Exception
	{
	    htCallOutDocs = new Hashtable();
		Iterator upgpoint = upgpointroot.getChildren("UPGPOINT").iterator();
		while (upgpoint.hasNext())
		{
			Element eleUpgPoint = (Element) upgpoint.next();
			String maxvarValue = eleUpgPoint.getAttributeValue("maxvar");
			if (!htUpgMaxVars.containsKey(maxvarValue))
			{
				continue;
			}
		
			String callFileName = eleUpgPoint.getAttributeValue("callouts");
			if (callFileName == null || callFileName.equals(""))
				continue;
			//
			Element rootElement = null;
			//
			
            File inFile = new File(metaDir, callFileName);
			if (!maxvarValue.equals("MAXUPG") && !inFile.exists())			
				rootElement = (Element)openXML(corePromptDir, callFileName);
			else
        		rootElement = (Element)openXML(promptDir, callFileName);
	           
			htCallOutDocs.put(maxvarValue+"ROOT", rootElement);
		}
	}
	
    /**
     * Returns the named file if it exists. Otherwise the first ".sql" in the name is swapped for
     * the platform extension: "meta.sql" becomes "meta.db2" on DB2. The result may still not
     * exist, and callers check. The name must contain ".sql" when the first file is missing.
     */
    public File openScriptFile(String inputFileDirectory, String inputFileName)
		throws Exception
	{
		File inFile = new File(inputFileDirectory, inputFileName);
		if (inFile != null && !inFile.exists())
		{
			
			if (dbIn == SYBASE)
				inputFileName = substitute(inputFileName, ".sql", ".sqs");
			else if (dbIn == ORACLE)
				inputFileName = substitute(inputFileName, ".sql", ".ora");
			else if (dbIn == DB2)
				inputFileName = substitute(inputFileName, ".sql", ".db2");
			
			inFile = new File(inputFileDirectory, inputFileName);
		}
	
		return inFile;
	}

	/**
	 * Wraps the file in a UTF-8 ScriptReader; the caller must close it.
	 */
	public ScriptReader openScriptReader(File inFile)
		throws Exception
	{
		FileInputStream f 			 = new FileInputStream(inFile);
		InputStreamReader fr 		 = new InputStreamReader(f,"UTF8");
		BufferedReader bufferReader  = new BufferedReader(fr);
		ScriptReader scriptReader 	 = new ScriptReader(bufferReader);
	
		return scriptReader;
	}

	public void logError(String errmsg)
	{
		showMsg(getDisplayMessage("error"));
        showMsg(errmsg);
	}
	
	public void showTime(String msg)
    {
    	Date now = new Date();
    	
    	showMsg(now.toString() + " " + msg);    	
    }
	
	/**
	 * Tests for a MAXVARS row with the uppercased name.
	 */
	public boolean maxvarExists(String maxvarName) throws Exception
	{
		String query = "Select * From maxvars Where varname = '" + maxvarName.toUpperCase() + "'";
        return util.rowFound(query);
	}
	
	////////////////////////////////////////////////////////////////////////
	///////////////////// adjustMetaData helpers ///////////////////////////
	////////////////////////////////////////////////////////////////////////
	private void extendUserObjects()
		throws Exception
	{
		// copy user-defined persistent columns of a view to the object it extends
		showMsg("Add user columns to extended objects");
		
		// Finds objects that are tables in the live metadata but autoselect views in the
		// configuration and that extend another object. Each user-defined persistent attribute of
		// such a view is cloned onto the base object when missing, then onto every other object
		// extending the base that lacks it, and a view column mapping is added where none exists.
		ResultSet outer = null;
		ResultSet rs1 = null;
		ResultSet rs2 = null;
		// Three statements keep the nested result sets open, since a new query on a Statement
		// closes its previous result set.
		Statement s = util.createStatement();
		Statement s1 = util.createStatement();
		Statement s2 = util.createStatement();
		
		String query = "Select new.objectname, new.extendsobject From maxobject old, maxobjectcfg new, maxviewcfg v " +
						"Where old.objectname=new.objectname And " +
						"old.isview=0 And new.isview=1 And " + 
						"new.objectname=v.viewname And " +
						"new.extendsobject Is Not null And " +
						"v.autoselect=1";
		
		outer = s.executeQuery(query);
		
		while (outer.next())
		{
			String viewObject = outer.getString(1);
			String baseObject = outer.getString(2);
			
			rs1 = s1.executeQuery("Select attributename From maxattribute Where objectname = '" + viewObject + "' And userdefined=1 And persistent=1");
			while (rs1.next())
			{
				String attr = rs1.getString(1);
				// Clone column
				if(!columnExists(baseObject, attr))
					doSql(cloneColumn(viewObject, attr, baseObject));
				// Clone view column into all other views with same extendsobject
				rs2 = s2.executeQuery("Select o.objectname From maxobjectcfg o Where o.extendsobject='" + baseObject + "' And Not Exists" +
						" (Select * From maxattributecfg where objectname=o.objectname And attributename='" + attr + "')");
				while (rs2.next())
				{
					doSql(cloneColumn(baseObject, attr, rs2.getString(1)));
				}
				rs2 = s2.executeQuery("Select o.objectname From maxobjectcfg o Where o.extendsobject='" + baseObject + "' And Not Exists" +
					" (Select * From maxviewcolumncfg where viewname=o.objectname And viewcolumnname='" + attr + "')");
				while (rs2.next())
				{
					doSql(addViewColumn(baseObject, attr, rs2.getString(1)));
				}
			}
			// Commits after each view object, so clones of earlier views are visible when later
			// ones are processed.
			doSql("commit");
		} // while
		
		s2.close();
		s1.close();
		s.close();
	}

	public boolean columnExists(String object, String column) throws Exception
	{
		String query = "Select * From maxattributecfg Where " +
		"objectname = '" + object + "' And " +
		"attributename = '" + column +"'";
		return util.rowFound(query);
	}
	
	/**
	 * Returns two statements. An INSERT ... SELECT copies the source attribute row with objectname
	 * and entityname set to toView, changed 'I' and a fresh maxattributeid. An UPDATE then sets
	 * attributeno to the object's highest plus one: with attributenos up to 12 the clone gets 13.
	 */
	public ArrayList cloneColumn(String fromView, String column, String toView) throws Exception
	{
		ArrayList clone = new ArrayList();
		String query = "";
		
		// Reseeds from the current maximum on each call, because earlier clones have already been
		// executed by the caller.
		initAttributeID();
		query = "Insert Into maxattributecfg(objectname, attributename, " +
							 "alias, autokeyname, attributeno, canautonum, " +
							 "classname, columnname, defaultvalue, domainid, " +
							 "eauditenabled, entityname, esigenabled, isldowner, " +
							 "ispositive, length, maxtype, mustbe, required, " +
							 "persistent, primarykeycolseq, remarks, sameasattribute, " +
							 "sameasobject, scale, title, userdefined, " +
							 "changed, searchtype, mlsupported, mlinuse, " +
							 "handlecolumnname, maxattributeid) " +
						 "Select '" + toView + "', '" + column + "', alias, autokeyname, " +
							 "0, canautonum, classname, columnname, defaultvalue, domainid, " +
							 "eauditenabled, '" + toView + "', esigenabled, isldowner, " +
							 "ispositive, length, maxtype, mustbe, required, " +
							 "persistent, primarykeycolseq, remarks, sameasattribute, " +
							 "sameasobject, scale, title, userdefined, " +
							 "'I', searchtype, mlsupported, mlinuse, " +
							 "handlecolumnname, " + getNextAttributeID() +
						 " From maxattributecfg " +
						 "Where objectname = '" + fromView + "' And " +
						 "attributename = '" + column + "'";
		clone.add(query);
		query = "Update maxattributecfg Set attributeno = (Select max(attributeno)+1 From maxattributecfg Where objectname = '" + toView + "') " +
			 	 "Where objectname = '" + toView + "' And attributename = '" + column + "'";
		clone.add(query);
		return clone;
	}
	
	public ArrayList addViewColumn(String table, String column, String view) throws Exception
	{
		ArrayList add = new ArrayList();

		// Reseeds from the current maximum, then adds a view column mapped to the same-named table
		// column, with changed 'I'.
		initViewColumnID();
		String query = "";
		query = "Insert Into maxviewcolumncfg " +
                               "(viewname, viewcolumnname, changed, " +
                               "tablecolumnname, tablename, maxviewcolumnid) " +
                       "Values " +
                               "('" + view + "', '" + column + "', 'I', '" + 
                               column + "', '" + table + "', " + getNextViewColumnID() + ")";
		add.add(query);
		return add;
	}
	
	/**
	 * Two steps. Each autoselect view's metadata is aligned with its base object through
	 * TableElement.adjustView. Then any view column that is optional while its table column is
	 * required becomes required with changed 'A', and its object goes from N or Y to 'A'. The
	 * WMASSIGNMENT view is excluded.
	 */
	private void adjustViews()
		throws Exception
	{
		// adjust certain view metadata to match parent object
		showMsg("Verify views");
		
		ArrayList sql = new ArrayList();
		String query = "";

		query = "Select objectname, extendsobject " +
				"From maxobjectcfg o, maxviewcfg v " +
				"Where o.objectname = v.viewname " +
				"And autoselect = 1";
		
		Statement master = util.createStatement();
		ResultSet rmaster = master.executeQuery(query);
    
		while (rmaster.next())
		{
			String view = rmaster.getString(1);
			String table = rmaster.getString(2);

			HashMap vMeta = getTableMeta(view);

			TableElement view_ = new TableElement(view, vMeta, null);

			HashMap tMeta = getTableMeta(table);

			sql = view_.adjustView(tMeta, util);
	    	
			doSql(sql);
		}
		
		sql.clear();
    	query = "Select viewname, viewcolumnname, tablename, tablecolumnname From maxviewcolumncfg v, maxattributecfg a1, maxattributecfg a2 Where " + 
	        "viewname=a1.objectname And viewcolumnname=a1.attributename And a1.required=0 And " + 
	        "tablename=a2.objectname And tablecolumnname=a2.attributename And a2.required=1 and viewname not in ('WMASSIGNMENT')";
    	// Reuses master after the first result set is exhausted, which closes that set.
    	ResultSet rs = master.executeQuery(query);
    	while (rs.next())
    	{
    		String viewName = rs.getString(1);
    		String viewColumn = rs.getString(2);
    		
    		query = "Update maxattributecfg Set required = 1, changed = 'A' " +
					"Where objectname = '" + viewName + "' And attributename = '" + viewColumn + "'";
    		sql.add(query);
    		query = "Update maxobjectcfg Set changed = 'A' " +
					"Where objectname = '" + viewName + "' And changed In ('N', 'Y')";
			sql.add(query);
    	}
    	doSql(sql);
    	
    	master.close();
    	doCommit();
	}

	/**
	 * For each autoselect view, compares same-named attributes with the parent. A differing
	 * searchtype is copied and changed goes from N to Y; a differing required is copied and N or Y
	 * becomes M on DB2 or A elsewhere. When any attribute changed, the view's object goes from N
	 * or Y to A. Statements run and clear per view.
	 */
	private void syncViews()
		throws Exception
	{	
		// synchronize views with their parent objects
		
		ArrayList sql = new ArrayList();
		
		String query = "";

		String childObject, parentObject;
		String objChanged;
		String childAttr;
		String childReq, parentReq, childChanged;
    	String childSearchType, parentSearchType;
    	String newChanged;
    	String updateStr;

		showMsg("Verify views");

		Statement s = util.createStatement();
		ResultSet rs;

		query = "Select entityname, extendsobject, changed " +
				 "From maxobjectcfg o, maxviewcfg v " +
				 "Where entityname = viewname " +
				 "And autoselect = 1";
		
		Statement master = util.createStatement();
		ResultSet rmaster = master.executeQuery(query);
    
		while (rmaster.next())
		{
			childObject = rmaster.getString(1);
			parentObject = rmaster.getString(2);

			query = "Select a1.attributename, " +
					"a1.required, a2.required, " +
        			"a1.searchtype, a2.searchtype, a1.changed " +
					"From maxattributecfg a1, maxattributecfg a2 " +
					"Where a1.objectname = '" + childObject + "' " +
					"And a2.objectname = '" + parentObject + "' " +
					"And a1.attributename = a2.attributename";
			
			rs = s.executeQuery(query);
		
			while (rs.next())
			{
				childAttr = rs.getString(1);
				childReq = rs.getString(2);
				parentReq = rs.getString(3);
	        	childSearchType = rs.getString(4);
	        	parentSearchType = rs.getString(5);
				childChanged = rs.getString(6);
				
				newChanged = childChanged;
            	updateStr = "";
				if (!childSearchType.equals(parentSearchType))
	            {
	            	if (updateStr.length() > 0) updateStr += ", ";
	            	updateStr += "searchtype = '" + parentSearchType + "'";
	            	if (newChanged.equals("N")) newChanged = "Y";
	        	}
				
            	if (!childReq.equals(parentReq))
	            {
	            	if (updateStr.length() > 0) updateStr += ", ";
	            	updateStr += "required = " + parentReq + "";
	            	if (newChanged.equals("N") || newChanged.equals("Y")) 
	                	// DB2 with different lengths/scales
	            		if (dbIn == util.DB2)
                    		newChanged = "M";
                    	else
	            			newChanged = "A";
	        	}
	        	
				if (updateStr.length() > 0)
				{
					// changed is written only when it differs. Example: a child with changed N
					// whose required differs, off DB2, gives "Update maxattributecfg Set required
					// = 1, changed = 'A' Where ...".
					sql.add("Update maxattributecfg Set " + updateStr + 
	    	    			(!childChanged.equals(newChanged) ? ", changed = '" + newChanged + "'" : "") +
							" Where objectname = '" + childObject + "' And attributename = '" + childAttr + "'");
				}
			}

			if (!sql.isEmpty())
			{
				objChanged = rmaster.getString(3);
				
				if (objChanged.equals("N") || objChanged.equals("Y"))
					sql.add("Update maxobjectcfg Set changed = 'A' Where objectname = '" + childObject + "'");
				
				doSql(sql);
				sql.clear();
			}
		}

		s.close();
		master.close();
		
		doCommit();
	}

	/**
	 * For every view object, sets isview to 0, or to 1 when justMarkThem is true, on those that
	 * exist as native tables, and moves changed N to A. On SYBASE without justMarkThem, each
	 * view's select text has its "||" concatenation toggled to "+" and saved immediately.
	 */
	private void resetViews(boolean justMarkThem)
		throws Exception
	{
		showMsg("Reset views");

		ArrayList sql = new ArrayList();
		
		String query = "Select objectname, changed, viewselect From maxobjectcfg, maxviewcfg Where objectname = viewname";
		Statement master = util.createStatement();
		ResultSet rmaster = master.executeQuery(query);
    
		while (rmaster.next())
		{
			String objName = rmaster.getString(1);
			String changed = rmaster.getString(2);
			String origSelect = rmaster.getString(3);
        
			String connector = "||";
			if (dbIn == SYBASE && !justMarkThem) {
				String updPVSelect = null;

				updPVSelect = util.toggleStringConcat(origSelect, connector, "+");

				Object[] sqlParams = { updPVSelect, objName };
				String updPVSelectQry = "Update maxviewcfg set viewselect=? where viewname=?";

				PreparedStatement stmt = con.prepareStatement(updPVSelectQry);
				int i = 1;
				stmt.setString(i++, (String) sqlParams[0]);
				stmt.setString(i++, (String) sqlParams[1]);
				stmt.executeUpdate();
			}
			if (util.nativeTableExists(objName))
			{
				String Qry = "Update maxobjectcfg Set isview = " + (justMarkThem ? "1" : "0");
				if (changed.equals("N"))
					Qry += ", changed = 'A'";
				Qry += " Where objectname = '" + objName + "'";
				sql.add(Qry);
			}
		}
		// The commit is appended only when there are updates, so an empty list adds no statement.
		if (!sql.isEmpty())
			sql.add("Commit");
		
		doSql(sql);

		master.close();
	}
	
    /**
     * Builds, but does not run, the statements that retire a table: mark its indexes D, delete its
     * maxtablecfg row, and drop the native table and its "XX" copy when each exists at build time.
     */
    private ArrayList removeTable(String tablename)
	    throws Exception
	{	
        ArrayList sql = new ArrayList();

        sql.add("Update maxsysindexes Set changed = 'D' Where tbname = '" + tablename + "'");
        sql.add("Delete From maxtablecfg Where tablename = '" + tablename + "'");
		if (util.nativeTableExists(tablename))
			sql.add("Drop Table " + tablename.toLowerCase());
		if (util.nativeTableExists("XX" + tablename))
			sql.add("Drop Table " + ("XX" + tablename).toLowerCase());

		return sql;
	}
    
    private void dropUniqueIDs(String tablename)
    	throws Exception
	{
		// For each maxsequence column of the table, drops every native index on that column with
		// platform syntax and deletes its maxsyskeys and maxsysindexes rows. On DB2 a primary-key
		// index first has its constraint dropped. On SYBASE the text catalog is rebuilt once and
		// the table removed from it before the drop.
		String query = "";
		String indexname = "";
		String sequence = "";
		String sql = "drop index ";
		Statement outer = util.createStatement();
		Statement inner = util.createStatement();
		ResultSet rs = null;

		query = "select tbname, name from maxsequence where tbname='"+tablename+"'";
		rs = outer.executeQuery(query);
		int count=0;
		
		while (rs.next())
		{
			String tbname = rs.getString(1);
			sequence = rs.getString(2);
			ArrayList<String> sequences = new ArrayList<String>();

    		if (sequence == null || sequence.equals(""))
				continue;

			sequences = util.getIndexNamesForColumn(tbname, sequence);	    			
			if (!sequences.isEmpty())
			{
			    for (int i=0; i<sequences.size(); i++)
			    {
			    	indexname = (String)sequences.get(i);
			    	String uIndexName = indexname.toUpperCase();
			    	if (dbIn == Util.DB2)  // DB2 drop index logic
			    	{
						String sqlIName = "Select uniquerule from syscat.indexes where indname = '" +
									uIndexName + "' and tabname = '" + tablename + "'";
						// On DB2, uniquerule P marks the primary key, so the constraint is dropped
						// before the index itself.
						if (util.selectString(sqlIName).equals("P"))
						{
							String s = "alter table " + tbname + " drop primary key";
							logSql(s);
							inner.executeUpdate(s);
						}
			    		String indexdbname = util.selectString(sqlIName);
			    		if (indexdbname != null)  // drop name	    	
			    			doSql(sql + uIndexName + "");
			    	}
			    	else if (dbIn == SYBASE)
			    	{
			    		try{doSql("commit");}catch(Exception e){}

			    		if (dbIn == Util.SYBASE)
			    		{
				        	if (count<1)
				        	{
				        		// count limits the catalog rebuild to once per call, even when
				        		// several indexes are dropped.
				        		doSql("sp_fulltext_catalog 'textcatalog','rebuild'");
				        		count++;
				        	}
			    		}
			    		cleanOutFulltextCatalog("sp_fulltext_table '" + tbname.toLowerCase() + "', 'drop'");
			    		
			    		// SYBASE drops take the form table.index, both lowercased.
			    		doSql(sql + tbname.toLowerCase() + "." + uIndexName.toLowerCase()); // index name may be in any case
			    	}else
					doSql(sql + uIndexName + "");

					// The metadata rows are deleted for every platform after the native drop.
					doSql("delete from maxsyskeys where ixname='"+uIndexName+"'");
			    	doSql("delete from maxsysindexes where name='"+uIndexName+"'");
			    }
			}
		}
		doCommit();
	}
    /**
     * The sql in the parameter is executed to find if the table is on the full text catalog in SQL Server.
     * If it is, the syntax is formed to drop it.
     * @param sql
     * @throws Exception
     */
    public void cleanOutFulltextCatalog(String sql) throws Exception{

    	//Just in case it is not SQL Server, it should be the immediate return.
    	if (dbIn != Util.SYBASE)
    	{
    		// Does nothing on platforms other than SYBASE.
    		return;
    	}
    	// The table name is the text between the first two quotes: "sp_fulltext_table 'asset',
    	// 'drop'" gives "asset".
    	String tablesql = sql.substring(sql.indexOf("'")+1);
    	String table =  tablesql.substring(0,tablesql.indexOf("'"));
    	Statement stmt = null;
        ResultSet rs = null;
        try{
        	stmt = con.createStatement();
        	rs = stmt.executeQuery("sp_help_fulltext_tables @table_name='"+table+"'");
        	while(rs.next()){
        		String tableName = rs.getString("TABLE_NAME");        		
        		doSql("sp_fulltext_table '"+tableName+"', 'drop'");
        		
        	}
        }catch(SQLException e){        	
        	// A SQLException with error code 7641 ends the method quietly; any other code
        	// propagates.
        	if (e.getErrorCode() == 7641)
        		return;
        	else
        		throw e;
        }finally {
        	if (rs != null) {
        		rs.close();
        	}
        	if (stmt != null) {
        		stmt.close();
        	}
        }
    	
    }
    
    /**
     * Drops any existing MAXPRESENTATIONBKP, then copies MAXPRESENTATION with platform syntax:
     * create-as-select on Oracle, select-into on SYBASE, and create-like plus insert otherwise.
     */
    protected void createScreenUpgradeBkpTable() throws Exception{
    	Statement s = util.createStatement();
    	if(util.nativeTableExists("MAXPRESENTATIONBKP"))
    		if (dbIn == DB2 || dbIn == SYBASE)
    			s.executeUpdate("drop table maxpresentationbkp");
    		else
    			s.execute("drop table maxpresentationbkp");
    	if (dbIn == ORACLE)
    		s.execute("create table MAXPRESENTATIONBKP as select * from MAXPRESENTATION");
    	else if (dbIn == SYBASE)
    		s.executeUpdate("select * into maxpresentationbkp from maxpresentation");
    	else //DB2
    	{
    		s.executeUpdate("create table maxpresentationbkp like maxpresentation");
    		s.executeUpdate("insert into maxpresentationbkp select * from maxpresentation");
    	}
    	s.close();
    }
    
    /**
     * Drops the backup only when it exists, so a missing table is not an error.
     */
    private void dropScreenUpgradeBkpTable() throws Exception{
    	if(util.nativeTableExists("MAXPRESENTATIONBKP"))
    	{
    		Statement s = util.createStatement();
    		if (dbIn == DB2 || dbIn == SYBASE)
				s.executeUpdate("drop table maxpresentationbkp");
			else
				s.execute("drop table maxpresentationbkp");
    		s.close();
    	}
    }
    
	/**
	 * Formats as hours:minutes:seconds with two-digit minimums and drops the milliseconds.
	 * Example: 3723456 ms gives 1 h, 2 min and 3 s, shown as "01:02:03"; hours above 99 print all
	 * their digits.
	 */
	public static String formatMillis(long _value)
	{
		String formatValue;
		
		long hours = _value / (60*60*1000);
		_value = _value - (hours*60*60*1000);
		long minutes = _value / (60*1000);
		_value = _value - (minutes*60*1000);
		long seconds = _value / (1000);
		long remain = _value - (seconds*1000);

		DecimalFormat aFormat = new DecimalFormat();
		aFormat.applyPattern("00");
		formatValue = aFormat.format(hours) + ":" + aFormat.format(minutes) + ":" + aFormat.format(seconds);

		return formatValue;
	}

	//create lexer
	public void createLexer() throws Exception
	{
		// Oracle only. It drops 13 text lexer preferences, recreates 12 language lexers and a
		// multi_lexer named global_lexer, then attaches the 12 as sub-lexers with their language
		// tags. Each call's failure, such as dropping a preference that does not exist, is
		// ignored, followed by a commit.
		if (dbIn != ORACLE)
			return;
		
		System.out.println(getDisplayMessage("WritingCreateLexer"));

		ArrayList lexerarray = new ArrayList();
		
		lexerarray.add("call ctx_ddl.drop_preference('global_lexer')");
		lexerarray.add("call ctx_ddl.drop_preference('default_lexer')");
		lexerarray.add("call ctx_ddl.drop_preference('english_lexer')");
		lexerarray.add("call ctx_ddl.drop_preference('chinese_lexer')");
		lexerarray.add("call ctx_ddl.drop_preference('japanese_lexer')");
		lexerarray.add("call ctx_ddl.drop_preference('korean_lexer')");
		lexerarray.add("call ctx_ddl.drop_preference('german_lexer')");
		lexerarray.add("call ctx_ddl.drop_preference('dutch_lexer')");
		lexerarray.add("call ctx_ddl.drop_preference('swedish_lexer')");
		lexerarray.add("call ctx_ddl.drop_preference('french_lexer')");
		lexerarray.add("call ctx_ddl.drop_preference('italian_lexer')");
		lexerarray.add("call ctx_ddl.drop_preference('spanish_lexer')");
		lexerarray.add("call ctx_ddl.drop_preference('portu_lexer')");
		
		lexerarray.add("call ctx_ddl.create_preference('default_lexer','basic_lexer')");
		lexerarray.add("call ctx_ddl.create_preference('english_lexer','basic_lexer')");
		lexerarray.add("call ctx_ddl.create_preference('chinese_lexer','chinese_lexer')");			
		lexerarray.add("call ctx_ddl.create_preference('japanese_lexer','japanese_lexer')"); 		
		lexerarray.add("call ctx_ddl.create_preference('korean_lexer','korean_lexer')");
		lexerarray.add("call ctx_ddl.create_preference('german_lexer','basic_lexer')");
		lexerarray.add("call ctx_ddl.create_preference('dutch_lexer','basic_lexer')");
		lexerarray.add("call ctx_ddl.create_preference('swedish_lexer','basic_lexer')");
		lexerarray.add("call ctx_ddl.create_preference('french_lexer','basic_lexer')");
		lexerarray.add("call ctx_ddl.create_preference('italian_lexer','basic_lexer')");
		lexerarray.add("call ctx_ddl.create_preference('spanish_lexer','basic_lexer')");
		lexerarray.add("call ctx_ddl.create_preference('portu_lexer','basic_lexer')");
		
		lexerarray.add("call ctx_ddl.create_preference('global_lexer', 'multi_lexer')");
		
		lexerarray.add("call ctx_ddl.add_sub_lexer('global_lexer','default','default_lexer')");
		lexerarray.add("call ctx_ddl.add_sub_lexer('global_lexer','english','english_lexer','en')");
		lexerarray.add("call ctx_ddl.add_sub_lexer('global_lexer','simplified chinese','chinese_lexer','zh')");
		lexerarray.add("call ctx_ddl.add_sub_lexer('global_lexer','japanese','japanese_lexer',null)");
		lexerarray.add("call ctx_ddl.add_sub_lexer('global_lexer','korean','korean_lexer',null)");
		lexerarray.add("call ctx_ddl.add_sub_lexer('global_lexer','german','german_lexer','de')");
		lexerarray.add("call ctx_ddl.add_sub_lexer('global_lexer','dutch','dutch_lexer',null)");
		lexerarray.add("call ctx_ddl.add_sub_lexer('global_lexer','swedish','swedish_lexer','sv')");
		lexerarray.add("call ctx_ddl.add_sub_lexer('global_lexer','french','french_lexer','fr')");
		lexerarray.add("call ctx_ddl.add_sub_lexer('global_lexer','italian','italian_lexer','it')");
		lexerarray.add("call ctx_ddl.add_sub_lexer('global_lexer','spanish','spanish_lexer','es')");
		lexerarray.add("call ctx_ddl.add_sub_lexer('global_lexer','portuguese','portu_lexer',null)");
		
		if (lexerarray == null || lexerarray.isEmpty())
		   return;

		for (int i=0; i<lexerarray.size(); i++)
		{
			String sSQL = (String)lexerarray.get(i);
			try
			{
				doSql(sSQL);
			}
			catch (Exception ex)
			{
				// ignore.
			}
		}
			
		doSql("commit");
	}

	/**
	 * SYBASE and DB2 only. For each maxsysindexes row flagged for text search, missing native
	 * indexes lose their metadata rows and existing ones have the flag cleared to the no value.
	 */
	private void updateTextSearchIndexes()
    throws Exception
{
    if (dbIn != SYBASE && dbIn != DB2) return;

    ArrayList deletelist = new ArrayList();
    Statement s = con.createStatement();

    ResultSet rs = s.executeQuery("select name, tbname from maxsysindexes where textsearch = " + sYes);
    while (rs.next())
    {
        String indexname = rs.getString(1);
        String tbname = rs.getString(2);

        if (!util.nativeIndexExists(indexname, tbname))
        {
            deletelist.add("delete from maxsysindexes where name = '" + indexname + "'");
            deletelist.add("delete from maxsyskeys where ixname = '" + indexname + "'");
        }
        else
            deletelist.add("update maxsysindexes set textsearch = " + sNo + " where name = '" + indexname + "'");
    }
    s.close();
    if (!deletelist.isEmpty())
    {
        for (int i=0; i<deletelist.size(); i++)
            doSql((String)deletelist.get(i));
    }
}
		
	/**
	 * Lists *.xml product description files in the product folder under the root directory name
	 * and sorts them by File order. Each one is parsed with VersionXML.isOKToGo, then startProcess
	 * runs for each with its name, maxvar, current and last builds, and script folder. Errors
	 * write a stack trace to the log and are rethrown.
	 */
	public void checkInstalledProducts() 
	throws Exception 
	{
		// Product Description Files
		
		try 
		{
			String lastReleaseBuild = Version.getDBBuildString();
			String lastReleaseDBBuilds = "V7100-001*V7110-890*V7111-07*V7112-10*V7113-80";
			
	        String currentReleaseBuild = Version.getLastRelDBBuildString(lastReleaseDBBuilds);
			String thisProductName = Version.getBaseProductName();

		    // Prepare to call execute log(it appends the log information.)

			if (outfile == null || outfile.trim().length()==0) { outfile = udb.getScriptErrorFileName(); }
			if (outdir == null || outdir.trim().length()==0) { 
				String clientRoot = getRootDirName();
				outdir = clientRoot + File.separator + "log"; 
			}

			if (msFile == null) { setupLogfile(outfile); }
			propdir = getRootDirName();

	 	    String path = propdir + File.separator + "classes" +  File.separator + 
					  "psdi" + File.separator + "upgrade" + File.separator + "product";
            
	 	    File inDir = null;
	 	    if (path != null) {
	 	    	inDir = new File(path);
	 	    }

            if (inDir != null && inDir.isDirectory())
            {
            	File[] testfiles = inDir.listFiles();
            	Vector vFileList = new Vector();
            	
            	if (testfiles != null) {
            		for (int k=0; k<testfiles.length; k++) {
						File tmpFile = testfiles[k];
            		
						if (tmpFile != null && tmpFile.getName().toLowerCase().endsWith(".xml"))
							vFileList.add(tmpFile);
            		}
            	}

				if (vFileList.size() > 0) {
					testfiles = (File[])vFileList.toArray(new File[vFileList.size()]);
					
					if (testfiles != null) {
						List list = Arrays.asList(testfiles);
						
						if (list != null) {
							Collections.sort(list);
							
							if (list != null) {
								testfiles = (File[])list.toArray(new File[list.size()]);
							}
						}
	
						vFileList = new Vector();
						
		            	for (int k=0; k<testfiles.length; k++) {
		            		vFileList.add(testfiles[k]);
		            	}
										
						HashMap hmInfo = null;
						HashMap xmlTreeHash = new HashMap();
						List vProdNames = new ArrayList();
						
						for (int k=0; k<vFileList.size(); k++) {
							File tmpFile = (File)vFileList.elementAt(k);
							String fileName = tmpFile.getName().toLowerCase();
							String fileExt = ".xml";
							
							if (fileName.endsWith(fileExt)) {
								// A file named just ".xml" has pos 0 and is skipped.
								int pos = fileName.length() - fileExt.length();
								
								if (pos > 0) {
									FileInputStream fis = new FileInputStream(tmpFile);
									
									if (fis != null) {
										try {
											hmInfo = VersionXML.isOKToGo(fis);
											
											fileName = fileName.substring(0, pos);
											vProdNames.add(fileName);
											
											// Products are keyed by the lowercased file name
											// without ".xml", and each is processed once in the
											// sorted order.
											xmlTreeHash.put(fileName, hmInfo);
										}catch (Exception e) {
											System.out.println("Error reading product description file " + tmpFile.getName()); 
											throw e;
										}finally {															
											fis.close();
										}
									}
								}
							}
						}
						
						// Start processing
						
						for (int k=0; k<vProdNames.size(); k++) {
							hmInfo = (HashMap)xmlTreeHash.get((String)vProdNames.get(k));
							String productName = (String)hmInfo.get("name");
							String sBuild = (String)hmInfo.get("dbmaxvarname");
			                // These per-product values replace the ones computed at the top of the
			                // method.
			                currentReleaseBuild = (String)hmInfo.get("dbversion");
			                lastReleaseBuild = (String)hmInfo.get("lastdbversion");
			                String scriptDir = (String)hmInfo.get("dbscripts");
							startProcess(con, productName, sBuild, currentReleaseBuild, lastReleaseBuild, scriptDir);
						}
					}
				}
            }            
		}
		catch (Exception e) 
		{
			isError = true;// this is required or error will not be displayed
								// correctly.

			try {
				if (msFile == null) { setupLogfile(outfile); }
			} catch (Exception fe) { }

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			PrintWriter pw = new PrintWriter(baos, true);
			e.printStackTrace(pw);
			out.println(baos.toString());

			throw e;
		}
		
	    if (fo != null) { fo.flush(); fo.close(); }
		if (out2 != null) { out2.flush(); out2.close(); }

		if (isError) {
			System.out.println("Updatedb process ends: ERROR");
			System.out.println("Please check the log file.");
		}
	}	

	/**
	 * Brings one product's scripts up to date. It parses "REL-N" builds, creates the maxvar when
	 * missing, then runs scripts either within the current release or across the last release into
	 * the current one. Any state that fits neither release throws.
	 */
	public void startProcess(Connection con, String productName, String sBuild, String currentReleaseBuild, String lastReleaseBuild, String dbScripts) 
	throws Exception {
	    // Get current version from the DB and compare with new version
	    String maxupg = udb.getMAXUPGValue(con, sBuild);
	    rememberOldVersion(sBuild, maxupg);

	    String sMaxupgVersion = null;
	    int iMaxupgVersion = 0;
	    String sCurrentRelease = null;
	    int iCurrentVersion = 0;
		int pos = 0;
		
		pos = currentReleaseBuild.indexOf("-");
		
		if (pos > 0) {
			sCurrentRelease = currentReleaseBuild.substring(0, pos);
			// Example: "C-12" gives release "C" and number 12. Builds without a hyphen leave the
			// release null and end in the final else.
			iCurrentVersion = new Integer(currentReleaseBuild.substring(pos + 1)).intValue();
		}

	    String sBaseVersion = null;
	    int iLastVersion = 0;
		pos = lastReleaseBuild.indexOf("-");
		
		if (pos > 0) {
			sBaseVersion = lastReleaseBuild.substring(0, pos);
			iLastVersion = new Integer(lastReleaseBuild.substring(pos + 1)).intValue();
		}	
			
		if (sCurrentRelease != null && sCurrentRelease.trim().length() != 0 &&
			sBaseVersion != null && sBaseVersion.trim().length() != 0) {
			// No maxvar yet. The starting point is one below the lowest numbered script of the
			// last release, a fixed value for MXAMITE, or "<current>-0" when no script matches. It
			// is inserted into MAXVARS (the last case only if the folder has any file).
			if (maxupg == null) { // Specified Version not found, need to take
									// necessary steps.
				System.out.println("--Product: " + productName + " updatedb process starts...");
					
				// Look in the Scripts directory for files and determine if any
				// are lower than Last Release.
				String clientRoot = getRootDirName();
			
				String scriptPath = clientRoot + File.separator + inDir + File.separator + dbScripts;
					
				File filesPath = new File (scriptPath);				

				if (filesPath == null || !filesPath.isDirectory()) {
					String tmpString = "Cannot run database script update." +
							"\r\nScript directory for product " + productName + " does not exist.";
						
					System.out.println(tmpString);

					throw new Exception(tmpString);    
				}

				String basicFilePrefix = sBaseVersion;
				String filenames[] = filesPath.list(new BasicFileNameFilter(this, basicFilePrefix));

				// If filenames has a length this is a script file.
				if (filenames != null && filenames.length > 0) {
					int currentVerSuffix = 0;

					for (int i=0; i<filenames.length; i++) {
						String filename = filenames[i];
						
						if (filename != null) {
							int sEnd = filename.indexOf(".");
							// The number is the text between the first "_" and the first ".":
							// "B_05.sql" gives 5.
							String sScriptVer = filename.substring(filename.indexOf("_") + 1, sEnd);
							
							if (sScriptVer != null) {
								int suffix = new Integer(sScriptVer).intValue();

								if ((suffix < currentVerSuffix) || (currentVerSuffix == 0)) {
									currentVerSuffix = suffix;
								}
							}
						}
					}
				
					// Determine Maxupg from the lowest script suffix
					if (currentVerSuffix > 0 || dbScripts.equalsIgnoreCase("MXAMITE")) {
						if (dbScripts.equalsIgnoreCase("MXAMITE")) {
							maxupg = "V600-00";
						} else {

							// Example: lowest script "B_05" gives maxupg "B-4", so B_05 is the
							// first script to run.
							maxupg = sBaseVersion + "-" + Integer.toString(currentVerSuffix-1); 
						}
						
						insertMaxupg(con, maxupg, sBuild);
					}
				} else {
					maxupg = sCurrentRelease + "-" + Integer.toString(0);
					
					// Check for the existence of any file in the main script
					// structure. If it doesn't exist, don't store a record
					String files[] = filesPath.list();						

					if (files != null && files.length > 0) {							
						insertMaxupg(con, maxupg, sBuild);
					}
				}									
			}
							
			// Parsing the old DBVersion(MAXUPG) value to compare with other 2 values.
			pos = maxupg.indexOf("-");
			
			if (pos > 0) {
				sMaxupgVersion = maxupg.substring(0, pos);
				iMaxupgVersion = new Integer(maxupg.substring(pos + 1)).intValue();
			}
											
			if (sMaxupgVersion == null || sMaxupgVersion.trim().length() == 0) {
				// Cannot properly determine Max upgrade value so state error
				// and leave

				System.out.println("--Product: " + productName + " updatedb process starts...");
				
				String tmpString = "Cannot run database script update." +
						"\r\nPlease check the values specified for DB version(MAXUPG).";													

				System.out.println(tmpString);													

				throw new Exception(tmpString);				
			}
			
			// The stored release must equal either the current or the last release.
			if (!sCurrentRelease.equalsIgnoreCase(sMaxupgVersion) &&
				!sBaseVersion.equalsIgnoreCase(sMaxupgVersion)) {
				System.out.println("--Product: " + productName + " updatedb process starts...");		
				String tmpString = "Cannot run database script update." +
							"\r\nDB version(MAXUPG) is not same as either Last release DB build or Current release DB build.";			

				System.out.println(tmpString);
		
				throw new Exception(tmpString);
			}
				
			if (sCurrentRelease.equalsIgnoreCase(sMaxupgVersion)) { //begin - check if maxupg equals to current build
				// Within the current release, scripts maxupg+1 through the current number run.
				// MXAMITE also runs when both numbers are 0.
				if (iCurrentVersion > iMaxupgVersion || 
					dbScripts.equalsIgnoreCase("MXAMITE") && iCurrentVersion == iMaxupgVersion && iCurrentVersion == 0) {
					
					if (dbScripts.equalsIgnoreCase("MXAMITE") && iCurrentVersion == iMaxupgVersion && iCurrentVersion == 0) {
						System.out.println("--Product: " + productName + " updatedb process starts...");
					} else {
						System.out.println("--Product: " + productName + " updatedb process starts...");
						System.out.println("Database script  update in progress, please wait..........");
						System.out.println("Current version :" + maxupg);
						System.out.println("Updating To     :" + currentReleaseBuild);
					}
										
					int startVer = iMaxupgVersion;				
					int endVer = iCurrentVersion;				
						
					try {					
						if (msFile == null) { setupLogfile(outfile); }
						out.println("Product: " + productName + " script updatedb process starts...");
						runScripts(startVer, endVer, sCurrentRelease, con, sBuild, dbScripts);											
						out.println("Product: " + productName + " script updatedb process ends...");						
						System.out.println("Script Update complete: Successful");	
					} catch (Exception se) {
						System.out.println("Script Update complete: Error");
						StringBuffer sb = new StringBuffer();

						sb.append("DATABASE SCRIPT UPDATE COMPLETED WITH ERROR. ");
						sb.append(se.getMessage());

						if (msFile == null) { setupLogfile(outfile); }
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						PrintWriter pw = new PrintWriter(baos, true);
						se.printStackTrace(pw);
						out.println(baos.toString());

						throw new Exception(sb.toString());										
					}						
				} 
			} else if (sBaseVersion.equalsIgnoreCase(sMaxupgVersion)) { //begin - check if maxupg equals to last build
				// A stored number above the last release's number means the database is newer than
				// expected and stops with an error.
				if (iMaxupgVersion > iLastVersion) {
					
					System.out.println("MAXUPG: " + maxupg + ", " + "Current release DB build: " + currentReleaseBuild + 
						  ", " + "Last release DB build: " + lastReleaseBuild);
			
					String tmpString = "Cannot run database script update." +
							"\r\nInstalled database is newer than last release database. Please contact system administrator.";													

					System.out.println(tmpString);													
					
					throw new Exception(tmpString);
				} else { 
					System.out.println("Database update in progress, please wait..........");
					System.out.println("Current version :" + maxupg);
					System.out.println("Updating To     :" + currentReleaseBuild);
					
					// Example: maxupg "B-3", last "B-6", current "C-2": runs B_04 to B_06, sets
					// the maxvar to "C-0", then runs C_01 and C_02.
					int startVer = iMaxupgVersion;									
					int endVer = iLastVersion;										
						
					try {
						if (msFile == null) { setupLogfile(outfile); }
						out.println("Product: " + productName + " script updatedb process starts...");
						runScripts(startVer, endVer, sBaseVersion, con, sBuild, dbScripts);
						updateMaxvarUpg(con, sCurrentRelease + "-" + Integer.toString(0), sBuild);						
						runScripts(0, iCurrentVersion, sCurrentRelease, con, sBuild, dbScripts);
						System.out.println("Script Update complete: Successful");
						out.println("Product: " + productName + " script updatedb process ends...");					
					} catch (Exception se) {
						System.out.println("Script Update complete: Error");
						StringBuffer sb = new StringBuffer();

						sb.append("DATABASE Script UPDATE COMPLETED WITH ERROR. ");
						sb.append("CHECK ERRORS IN UPDATE LOG FILE -");
						sb.append(outfile);
						sb.append("\r\n");
						sb.append(se.getMessage());

						if (msFile == null) { setupLogfile(outfile); }
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						PrintWriter pw = new PrintWriter(baos, true);
						se.printStackTrace(pw);
						out.println(baos.toString());

						throw new Exception(sb.toString());												
					}						
				}
						
			}
		} else {
			String tmpString = "Cannot run database script update." +
					"\r\nPlease check the values specified for Last release DB build and Current release DB build.\r\n Check version number from the version.class.";													

			System.out.println(tmpString);													

			throw new Exception(tmpString);	
		}			
	}
	
	private void rememberOldVersion(String sBuild, String maxupg) {
		versionValues.put(sBuild, maxupg);
	}
	
	/**
	 * Inserts the product maxvar and a matching SYSTEM maxvartype row with keys generated by
	 * MaxSequence, then commits so the value is visible to the script runs. On failure it rolls
	 * back and rethrows.
	 */
	private void insertMaxupg(Connection con, String Value, String maxVarName) 
		throws Exception 
	{
		PreparedStatement ps = null;
		
		try {
			if (con != null) {
				StringBuffer sbSql = new StringBuffer();

				sbSql.append("insert into maxvars(varname,varvalue,maxvarsid) values (");
				sbSql.append("?,?, ?");
				sbSql.append(" ) ");

				ps = con.prepareStatement(sbSql.toString());
				ps.setString(1,maxVarName);
				ps.setString(2,Value);
				ps.setLong(3,MaxSequence.generateKey(con,"MAXVARS","MAXVARSID"));
				ps.executeUpdate();
				
				StringBuffer sbsqlType = new StringBuffer();
				sbsqlType.append("insert into maxvartype(varname,vartype,maxvartypeid) values (");
				sbsqlType.append("?,?, ?");
				sbsqlType.append(" ) ");
				
				ps = con.prepareStatement(sbsqlType.toString());
				ps.setString(1,maxVarName);
				ps.setString(2,"SYSTEM");
				ps.setLong(3,MaxSequence.generateKey(con,"MAXVARTYPE","MAXVARTYPEID"));
				
				ps.executeUpdate();
			
				// commit must be done for these to be valid
				con.commit();
			}			
		} catch (Exception e) {
			e.printStackTrace();

			try {
				if (con != null) {
					con.rollback();
				}
			} catch (Exception inne) { }

			throw e;
		} finally {
			try {
				if (ps != null) {
					ps.close();
				}
			} catch (Exception ex) { }
		}		
	} 

	/**
	 * Sets the maxvar value and returns the row count without committing; callers commit or roll
	 * back.
	 */
	private int updateMaxvarUpg(Connection con, String Value, String maxVarName) 
		throws Exception 
	{
		PreparedStatement ps = null;
		int iReturn = 0;
		StringBuffer sbSql = new StringBuffer();
		
		try {
			if (con != null) {
				sbSql.append("update maxvars  set varvalue = '");
				sbSql.append(Value);
				sbSql.append("' where varname = '"+maxVarName+"'");
				ps = con.prepareStatement(sbSql.toString());
				iReturn = ps.executeUpdate();
			}
		} catch (Exception e) {
			try {
				if (con != null) {
					con.rollback();
				}
			} catch (Exception inne) { }

			throw e;
		} finally {
			try {
				if (ps != null) {
					ps.close();
				}
			} catch (Exception ex) { }
		}

		return iReturn;		
	}	
	
    /**
     * Sets up the output log file in the output directory.
     */
	public void setupLogfile(String msFileName) throws Exception {
	    // Creates the log directory (one level only), then opens and truncates the file into out2.
	    // msFile being set stops later calls from reopening it. A directory that cannot be created
	    // is only reported, and opening the file then fails.
	    try {
			String fileDir = outdir;

			File tempDir = new File(fileDir);
	
			if (!tempDir.exists() || (tempDir.exists() && !tempDir.isDirectory()))
				tempDir.mkdir();
	
			// Just to check whether the directory created or not.
			if (!tempDir.exists() || (tempDir.exists() && !tempDir.isDirectory())) {
				System.out.println("Could not create log directory " + fileDir);
			}
	
			String fileName = fileDir + File.separator + msFileName;
	
			msFile = new File(fileName);
	
			fo = new FileOutputStream(fileName, false);
			out2 = new PrintStream(fo); // assign output log.
	   
	    }catch(Exception e){
	    	throw e;
	    }
	}
		
	/**
	 * Runs scripts numbered startVer+1 through endVer, each in its own transaction. After each
	 * step the maxvar becomes "<release>-<n>", so a rerun resumes after the last committed step.
	 * MXAMITE with both numbers 0 runs V600_00 once, and its errors are printed and rolled back
	 * but not rethrown.
	 */
	public void runScripts(int startVer, int endVer, String sCRelease, Connection tempCon, String maxVarName, String dbScripts) 
	throws Exception 
	{
		String fileName = null; // Full file name
		
		if (startVer == endVer && dbScripts.equalsIgnoreCase("MXAMITE") && startVer == 0) {
			try {
			    fileName = "V600_00";
				
				int fileType = getFileType(tempCon, fileName, dbScripts);				
				InputStream is = getScriptFileStream(tempCon, fileName, fileType, dbScripts);	
				runScriptFileInfo(tempCon, is, fileName);		
			} catch (Exception ex) {
				System.out.println("Error running file: " + fileName);
				
				try {
					// rollback all statements run in this script
					if (tempCon != null) {
						tempCon.rollback(); 
					}
				} catch (Exception inne) { }
			}
			
			return;
		}
		
		for (int i=(startVer + 1); i<=endVer; i++) {
	    	// Two-digit names: step 7 of release C is "C_07", step 12 is "C_12".
	    	if (i >= 0 && i <= 9) {
				fileName = sCRelease + "_" + "0" + i;
	    	} else {
				fileName = sCRelease + "_" + i;
	    	}
	    	
			Class thisClass = null;
			InputStream is = null;
			int fileType;

		    try {
				// A compiled class psdi.<dbScripts>.<inDir>.<name> takes precedence over any text
				// script with the same name.
				thisClass = Class.forName("psdi." + dbScripts + "." + inDir + "." + fileName);
				fileType = CLASSFILE;
		    } catch (ClassNotFoundException cnfe) { 
		    	try {
					fileType = getFileType(tempCon, fileName, dbScripts);				
					is = getScriptFileStream(tempCon, fileName, fileType, dbScripts);	
		    	} catch (Exception fnfe) {
		    		// Any failure finding or opening a script file is replaced by this "does not
		    		// exist" message.
		    		String tmpString = "Script class or text file for " + fileName +
		    				" does not exist.  Please contact system administrator.";
		    		throw new Exception(tmpString);
			    }
		    }

		    try {			    	    	
				// Check here if i is greater than Maxupg value then do not proceed.
				String sMaxupgValue = getMaxvarUpgForUpdate(tempCon, maxVarName);
				
				int iFirstSpace = sMaxupgValue.indexOf(' ');
				
				if (iFirstSpace > 0) {
					sMaxupgValue = sMaxupgValue.substring(0, iFirstSpace);
				}

				String sMUVSubString = sMaxupgValue.substring(sMaxupgValue.indexOf("-") + 1);
						
				int iMUVCheck = new Integer(sMUVSubString).intValue();
				
				if (iMUVCheck == endVer) {
					tempCon.commit();
					return;
				}
				if (iMUVCheck >= i) {						
					tempCon.commit();
				} else {
					String tmpString2 = sCRelease + "-" + i;
								
					if (fileType == SQLFILE || fileType == ORAFILE
								|| fileType == SQSFILE || fileType == DB2FILE) {
						runScriptFileInfo(tempCon, is, fileName);
					} else if (fileType == CLASSFILE)
						runScriptClass(tempCon, thisClass, out);				
					  else if (fileType == MXSFILE)
						runMxsFileInfo(tempCon, is, out,fileName);
					   else if (fileType == MSGFILE)
						runMsgFileInfo(tempCon, is, out,fileName);
					    else if (fileType == DBCFILE)
						runDbcFileInfo(tempCon, out, fileName, dbScripts);
					     else return; 

					updateMaxvarUpg(tempCon, tmpString2, maxVarName);		
					tempCon.commit();
				}	
		    } catch (Exception ex) {
				// The failed step is rolled back and the exception rethrown, leaving the maxvar at
				// the last completed step.
				System.out.println("Error running file: " + fileName);
				
				try {
					if (tempCon != null) {
						tempCon.rollback();
					} // rollback all statements run in this script
				} catch (Exception inne) { }

				throw ex;
		    }					
		}											
	}			

	public int getFileType(Connection tempCon, String fileName, String dbScripts)
		throws Exception 
    {
		// Lookup order: .sql, .dbc, the platform extension (.ora, .sqs or .db2, chosen from the
		// product name), .mxs, then .msg. It returns 0 when none exists. Example: "C_03" with both
		// C_03.sql and C_03.ora gives SQLFILE.
		int fileType = 0;
    	try {
			// Get files name
			String sqlFileName = fileName + ".sql";
				
			String clientRoot = getRootDirName();
		
			String scriptPath = clientRoot + File.separator + 
							inDir + File.separator + dbScripts;
			
			File file = new File(scriptPath + File.separator + sqlFileName);
	
			if (file != null && file.exists()) {
				return SQLFILE;
			}

			//DBChange
			String dbFileName = fileName + ".dbc";
			file = new File(scriptPath + File.separator + dbFileName);
			
			if (file != null && file.exists()) {
				return DBCFILE;
			}

			String s = "";
			int ver = 0;
				
			try {
				s = tempCon.getMetaData().getDatabaseProductName().toUpperCase();
				
				if (s != null && s.toUpperCase().indexOf("ORACLE") >= 0) {
					ver = ORACLE;
				} else if (s != null && s.indexOf("MICROSOFT") >= 0) {
					ver = SYBASE;
				} else if(s != null && s.indexOf("DB2") >=0){
					ver = DB2;	
				}
			} catch (Exception e) {
				throw e;				
			}
				
			if (ver == ORACLE) {
				sqlFileName = fileName + ".ora";			
				file = new File(scriptPath + File.separator + sqlFileName);
					
				if (file != null && file.exists()) {
					return ORAFILE;
				}			
			} else if (ver == SYBASE) {
				sqlFileName = fileName + ".sqs";
				file = new File(scriptPath + File.separator + sqlFileName);
					
				if (file != null && file.exists()) {
					return SQSFILE;
				}			
			} else if (ver == DB2){
				sqlFileName = fileName + ".db2";
				file = new File(scriptPath + File.separator + sqlFileName);
				
				if (file != null && file.exists()) {
					return DB2FILE;	
				}
			}
			
			sqlFileName = fileName + ".mxs";
	
			file = new File(scriptPath + File.separator + sqlFileName);
	
			if (file != null && file.exists()) {
				return MXSFILE;
			}

			sqlFileName = fileName + ".msg";	
			file = new File(scriptPath + File.separator + sqlFileName);
				
			if (file == null || !file.exists()) {
				return fileType;
			}
			return MSGFILE;
		
		} catch (Exception e) {
			throw e;
		}
    }

    private InputStream getScriptFileStream(Connection tempCon, String fileName, int fileType, String dbScripts)
		throws Exception 
    {
    	// Opens the file for the given type in the product folder; the caller owns the stream. A
    	// type of 0 leaves the extension unset.
    	String sFileName = null;
    	
    	if (fileType == SQLFILE) {
			sFileName = fileName + ".sql";
		} else if (fileType == ORAFILE) {
			sFileName = fileName + ".ora";
		} else if (fileType == SQSFILE) {
			sFileName = fileName + ".sqs";
		} else if (fileType == DB2FILE) {
			sFileName = fileName + ".db2";
		} else if (fileType == MXSFILE) {		
			sFileName = fileName + ".mxs";
		} else if (fileType == MSGFILE) {
			sFileName = fileName + ".msg";
		}else if (fileType == DBCFILE){
			sFileName = fileName + ".dbc";			
		}

		String clientRoot = getRootDirName();
			
		String scriptPath = clientRoot + File.separator + 
								inDir + File.separator + dbScripts;
		
		InputStream is = null;
	
		try {
			is = new FileInputStream(scriptPath + File.separator + sFileName);			
		} catch (Exception ex) {
			throw ex;
		}				
		
    	return is;
    }        

    private String getMaxvarUpgForUpdate(Connection tempCon, String maxVarName) 
    throws Exception 
    {
		// Returns the last row's value, or null when the maxvar is missing. The FOR UPDATE lock
		// lasts until the caller commits or rolls back.
		Statement objSt = null;
		ResultSet objRs = null;
		StringBuffer sbSql = new StringBuffer();
		String Value = null;
		
		try {
			if (tempCon != null) {
				objSt = tempCon.createStatement();
				sbSql.append("select varvalue from maxvars where varname = '"+maxVarName+"' FOR UPDATE");
								
				objRs = objSt.executeQuery(sbSql.toString());
	
				while (objRs.next()) {
					Value = objRs.getString("varvalue");
				}
				
		  	}	
		} catch (Exception e) {
			try {
				if (tempCon != null) {
					tempCon.rollback();
				}
			} catch (Exception inne) { }
	
			throw e;
		} finally {
			try {
				if (objRs != null) {
					objRs.close();
				}
			} catch (Exception ex) { }
					
			try {
				if (objSt != null) {
					objSt.close();
				}
			} catch (Exception ex) { }
		}
			
		return Value;		
    }

    private void runScriptFileInfo(Connection tempCon, InputStream is, String fileName)
		throws Exception
    {
    	// Reads the whole stream as text, skips blank scripts, and runs the parsed Script through
    	// ScriptRun with development mode off, logging to out. On failure it rolls back and
    	// rethrows.
    	try {
			String outputLine = "              Reading script file :  " + fileName;	
    			
			out.println(outputLine);
			out.println("\t-------------------------------------------------------------------");
			String sScriptText = util.getFileText(is);

			if(sScriptText.trim().length()==0){
				return;
			}
				    		
			Script script = Script.createFromSQLScript(fileName, sScriptText);
			ScriptRun scriptRun = new ScriptRun();

			scriptRun.setOutputStream(out);

			scriptRun.setConnection(tempCon);
			scriptRun.setScript(script);
			scriptRun.setDevelopmentMode(false);
			
			scriptRun.run();
    	} catch (Exception e) {
    		try {
    			// rollback any changes from this script run.
				if (tempCon != null) {
					tempCon.rollback();
				}
    		} catch (Exception e2) {
    			// ignore
    		}
    		throw e;
    	}
    }

	/**
     * Calls the script class, passing the connection, the parameters and the output stream.
     */
    private void runScriptClass(Connection tempCon, Class scriptFile, PrintStream logStream)
		throws Exception 
	{
		// The script's work happens in its constructor. The (Connection, HashMap, PrintStream)
		// form is tried first with the option map and log stream, then a (Connection) form.
		// Constructor failures arrive wrapped in InvocationTargetException; the target's trace is
		// logged and its message rethrown.
		String outputLine = "              Calling the class :  " + scriptFile.getName();
		String argtype1   = "java.sql.Connection";
		String argtype2   = "java.util.HashMap";
		String argtype3   = "java.io.PrintStream";
		
		Constructor constru1;
	
		out.println(outputLine);
		out.println("\t-------------------------------------------------------------------");
		
		try {
			Object[] param = new Object[3];
			Class[] ptypes = new Class[3];
				
			ptypes[0] = Class.forName(argtype1);
			ptypes[1] = Class.forName(argtype2);
			ptypes[2] = Class.forName(argtype3);
			param[0] = tempCon;
			param[1] = params;
			param[2] = logStream;
	
			try {
				constru1 = scriptFile.getConstructor(ptypes);
				constru1.newInstance(param);
			} catch(NoSuchMethodException ne) {
				ptypes = new Class[1];
				ptypes[0] = Class.forName(argtype1);
				constru1 = scriptFile.getConstructor(ptypes);
				param = null;
				param = new Object[1];
				param[0] = tempCon;
				constru1.newInstance(param);
			}
		}  catch (Exception e) {
			Throwable realE = ((InvocationTargetException) e).getTargetException();
				
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			PrintWriter pw = new PrintWriter(baos, true);
			realE.printStackTrace(pw);
			out.println(baos.toString());	
			
			throw new Exception(realE.getMessage()); 
		}
    }
	
	
	// mxs file
    private void runMxsFileInfo(Connection tempCon, InputStream is, PrintStream logStream,String fileName) throws Exception
	{
		// Passes the stream to MXApplyTransactions.applyScreenUpdates on the given connection;
		// exceptions pass through unchanged.
		String outputLine = "              Calling the mxs file :  " + fileName;
	
		out.println(outputLine);
		out.println("\t-------------------------------------------------------------------");
	
		try
		{
			MXApplyTransactions.applyScreenUpdates(tempCon, is, logStream);
		}  catch (Exception e)
		{
			throw e;
		}
	}

    // MsgFile
    private void runMsgFileInfo(Connection tempCon, InputStream is, PrintStream logStream,String fileName) throws Exception
	{
		// Passes the stream to MessageLoader.writeMessages on the given connection; exceptions
		// pass through unchanged.
		String outputLine = "              Calling the Msg file :  " + fileName;
	
		out.println(outputLine);
		out.println("\t-------------------------------------------------------------------");
		
		try
		{
			MessageLoader.writeMessages(tempCon, is, logStream);
		}  catch (Exception e)
		{
			throw e;
		}
	}

    //DBChanges
    
    private void runDbcFileInfo(Connection tempCon,PrintStream logStream, String fileName, String dbScripts)  throws Exception
    {
		// Gives ScriptRun the .dbc path directly and runs it with development mode on, unlike the
		// text scripts in runScriptFileInfo.
		String outputLine = "              Calling the dbchange file :  " + fileName;
	
		out.println(outputLine);
		out.println("\t-------------------------------------------------------------------");
		
		try
		{
			String clientRoot = getRootDirName();
			
			String scriptPath = clientRoot + File.separator + 
							inDir + File.separator + dbScripts +
								File.separator + fileName + ".dbc";
			
			ScriptRun scriptRun = new ScriptRun();
			scriptRun.setConnection(tempCon);
			scriptRun.setOutputStream(logStream);
			scriptRun.giveScriptFile(scriptPath);
			scriptRun.setDevelopmentMode(true);
			scriptRun.run();
		}  catch (Exception e)
		{
			throw e;
		}
	}
   // moves the uniquecolumnname values into uniqueid
   public void uniqueColumnNameIScopy() throws Exception{
   		// copy the value of uniquecolumnname in uniqueid of maxtablecfg 
   		doSql("Update maxtablecfg Set uniqueid = uniquecolumnname where uniquecolumnname is not null");
		// set null the value of uniquecolumnname in maxtablecfg
   		doSql("Update maxtablecfg Set uniquecolumnname = null where uniquecolumnname is not null");
   		// copy the value of uniquecolumnname in uniqueid of maxtable 
   		doSql("Update maxtable Set uniqueid = uniquecolumnname where uniquecolumnname is not null");
		// set null the value of uniquecolumnname in maxtable
   		doSql("Update maxtable Set uniquecolumnname = null where uniquecolumnname is not null");
		// The copy statements run before the nulling ones, or the values would be lost. The commit
		// is sent as SQL before loadMetaData's first configure.
		doSql("commit");
   }
}

package psdi.upgrade;

import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import psdi.configure.CommonShell;
import psdi.configure.UpgConstants;
import psdi.configure.UpgTemplate;
import psdi.util.DBConnect;
import psdi.util.MXFormat;
import psdi.util.MXProperties;
import psdi.webclient.upgrade.MXApplyTransactions;
import psdi.webclient.upgrade.MXImportPresentationSet;
import psdi.webclient.upgrade.MXPatchMobile;
import psdi.webclient.upgrade.MXScreenDiff;

/** 
* 
*  	This is the Maximo Enterprise release 6.x to 7.x Presentation upgrade.
*  	
*/
public class UpgradeScreens extends UpgTemplate implements UpgConstants {
	
	// default properties file used
	private static final String DEFAULT_PROPERTIES_FILENAME = "maximo.properties";
	// default screen change transaction file
	private static final String DEFAULT_TRANSACTION_FILENAME = "transactions.xml";
	
	// backup file of the customer's 6.x presentations
	private final String DEFAULT_CUST6_FILENAME = "screen-upgrade"+File.separator+"cust6.xml";
	
	// default 7.x OOB presentation file (from the media distribution)
	private final String DEFAULT_MAXIMO7_FILENAME = "screen-upgrade"+File.separator+"base7.xml";
	
	// backup file of the upgraded 7.x presentations
	private final String DEFAULT_MODIFIED7_FILENAME = "screen-upgrade"+File.separator+"upg7.xml";
	
	// default 6.x OOB presentation file (from the media distribution)
	private final String DEFAULT_DEFAULT6_FILENAME = "screen-upgrade"+File.separator+"base6.xml";
	
	// default 7.x Presentaion table
	private final static String DEFAULT_PRESENTATION_TABLE = "maxpresentation";
	
	// default 6.x transformed modified Presentaion table
	private final static String DEFAULT_MODIFIED_TABLE = "maxpresentationbkp";
	
	/**
	 * Table holding the customer's 6.x presentations to compare; main replaces it with the -m
	 * value.
	 */
	private String modifiedTable = DEFAULT_MODIFIED_TABLE; // default modified 6.x presentation table
	
	/**
	 * May name either one baseline XML file or a directory of them; process() handles both.
	 */
	private final static String DEFAULT_BASELINE_FILE = "screen-upgrade"+File.separator+"baselines"; // default 6.x transformed Baseline
	private String baselineFile = DEFAULT_BASELINE_FILE; // default 6.x transformed Baseline
	private boolean DEBUG = false; // set true to output all OOB changes scripts
	
	/**
	 * Left false, maxpresentation is assumed to already hold the 7.x base presentations; main sets
	 * it true so base7.xml is imported first.
	 */
	private boolean loadTables = false; // default don't load the base7 table, assume it was loaded
	private void setLoadTables( boolean loadTables ) { this.loadTables = loadTables; }

	/**
	 * UpgradeScreens.
	 */
	public UpgradeScreens( CommonShell shell ) throws Exception 
	{
		super( shell );
	}
	
	/**
	 * setBaselineFile.
	 * This is for setting the 6.x baseline input file (single) or baseline file directory (must contain all baseline xml files.)
	 */
	public void setBaselineFile( String baselineFile )
	{
		this.baselineFile = baselineFile;
	}
	
	/**
	 * setModifiedTable.
	 * This is for setting the modified 6.x table to be upgraded (not 7.x production table)
	 */
	public void setModifiedTable( String modifiedTable )
	{
		this.modifiedTable = modifiedTable;
	}
	
	public void setDebug( boolean debug )
	{
		this.DEBUG = debug;
	}
	
	/**
	 * loadDocumentFromTable.
	 * @param con the connection to use
	 * @param tablename presentation table name
	 * @return A DOM Document Object.
	 * @exception Exception.
	 */
	private Document loadDocumentFromTable( Connection con, String tablename ) throws Exception
	{
		// Every row is wrapped under one presentationset root so all rows parse as a single
		// document.
		String xmlString = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><presentationset id=\"presentationset\">";  // XML document head
        String fld = null;
        
        Statement stmt = con.createStatement();
        // Rows for the toolbox app are left out of every load, backup and comparison.
        ResultSet rs = stmt.executeQuery("select * from "+tablename+" where app !='toolbox'");
		while ( rs.next() ) {
            // strip the XML declaration of each presentation
            fld = MXFormat.clobToString(rs.getClob("presentation"));
            // A declaration anywhere but at the start of the assembled text would make it fail to
            // parse.
            fld = fld.substring(fld.indexOf("?>") + 2);
            xmlString += "\n" + fld;
		}
		xmlString += "\n</presentationset>";
		
		// Written to the working directory and overwritten on each call, so after process() it
		// holds the last load, the upgraded maxpresentation table.
		PrintWriter xmlOut = new PrintWriter( new String( "dump.xml" ) );
		xmlOut.println( xmlString );
		xmlOut.close();
		
		// parse the assembled XML into a DOM Document and return it.
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Entity references inside stored presentations are not resolved from external files.
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    DocumentBuilder db = dbf.newDocumentBuilder();
	    InputSource is = new InputSource( new StringReader( xmlString ) );
	    return (Document) db.parse(is);   
	}
	
	/**
	 * process.
	 */
	@Override
	public boolean process() throws Exception 
	{
		try {
			Connection con;
			Document modified7_doc;
			Document modified6_doc;
			Document default6_doc;
			Document update_doc;
			PrintStream outStream;
			
			outStream = getLogStream();
			// Without a shell log stream, progress goes to standard output.
			if (outStream == null) {
				outStream = new PrintStream(System.out);
			}
			outStream.println( "UpgradeScreens.process() ** Begin Processing." );
			
			// Open connection to default database.
			con = getDbConnection();
			// Without a shell connection, settings come from maximo.properties in the working
			// directory; a missing file throws and ends processing through the catch below.
			if (con == null) {
				Properties props = MXProperties.loadProperties(
						new FileInputStream(DEFAULT_PROPERTIES_FILENAME), false);
				String database = props.getProperty("mxe.db.url", "");
				String login = props.getProperty("mxe.db.user", "maximo");
				String password = props.getProperty("mxe.db.password",
						"maximo");
				Class<?> c = Class.forName(props.getProperty("mxe.db.driver",
						"sun.jdbc.odbc.JdbcOdbcDriver"));
				Driver drv = (Driver) c.newInstance();
				// The driver is registered with DriverManager before the connection is opened.
				DriverManager.registerDriver(drv);
				con = DBConnect.getConnection(database, login, password,
						props.getProperty("mxe.db.schemaowner", "MAXIMO"));
			}
			
			// The import reads base7.xml here, before the 7.x backup below overwrites that same
			// file with the table contents.
			if (loadTables) {
				// Load OOB 7.x Baseline present. table
				outStream.println("UpgradeScreens.process() ** Loading base 7 in "+DEFAULT_PRESENTATION_TABLE+" table.");
				MXImportPresentationSet importXmlToTable7 = new MXImportPresentationSet();;
				importXmlToTable7.setConnection(con);
				importXmlToTable7.setTableBame(DEFAULT_PRESENTATION_TABLE);
				importXmlToTable7.setTransactionStream(DEFAULT_MAXIMO7_FILENAME);
				importXmlToTable7.importApps();
			}
			
			// Create the MXScreenDiff class and set the output stream.
			MXScreenDiff mxScreenDiff = new MXScreenDiff();
			mxScreenDiff.setLogStream( outStream );
			
			// Create the list of Baseline 6.x presentation documents.
			HashMap modified6_docList = new HashMap();
			File modified6_dir = new File( baselineFile );
			outStream.println("UpgradeScreens.process() ** Loading 6.x baseline files.");
			// From a directory, only .xml files whose root is presentationset, presentation,
			// systemlib or mobileapp-cdc are used; any other file is skipped without a message. A
			// path that does not exist adds nothing, leaving only base6.xml.
			if ( modified6_dir.exists() && modified6_dir.isDirectory() ) {
		
				File[] file = modified6_dir.listFiles();
				
				for (int f=0; f <file.length; f++) {
					if (file[f].isFile() && file[f].getAbsolutePath().toLowerCase().endsWith(".xml")) {
						Document modDoc = mxScreenDiff.parse( file[f].getAbsolutePath() );
						Element el = modDoc.getDocumentElement();
						if (el.getNodeName().equalsIgnoreCase("presentationset") || el.getNodeName().equalsIgnoreCase("presentation") || el.getNodeName().equalsIgnoreCase("systemlib") || el.getNodeName().equalsIgnoreCase("mobileapp-cdc")) {
	                          outStream.println("\t"+file[f].getAbsolutePath()+" added to baseline input.");
	 						  // Save all 6.x presentation root elements to list where the key is the xml file name.
	 						  modified6_docList.put( file[f].getAbsolutePath() , modDoc.getDocumentElement());
						}
					}
				}
			}
			else if (modified6_dir.exists() && modified6_dir.isFile()) {
				outStream.println("\t"+modified6_dir.getAbsolutePath()+" added to baseline input.");
				modified6_doc = mxScreenDiff.parse( baselineFile );
				
				// save the 6.x presentation root element to list where the key is the xml file name
				modified6_docList.put( baselineFile, modified6_doc.getDocumentElement() );
			}
			
			// Set the default 6.x presentation document
			outStream.println("\tDefault baseline "+DEFAULT_DEFAULT6_FILENAME+" added to baseline input.");
			// base6.xml is always added, whatever -b names. A single -b file given as the same
			// relative path shares its key and is replaced by it.
			default6_doc = mxScreenDiff.parse( DEFAULT_DEFAULT6_FILENAME );
			modified6_docList.put(DEFAULT_DEFAULT6_FILENAME, default6_doc.getDocumentElement() );
			
			// Set the customers modified 6.x presentatiom document.
			outStream.println( "UpgradeScreens.process() ** Loading customer's 6.x screens from database table: " + modifiedTable );
			modified6_doc = loadDocumentFromTable( con, modifiedTable );
			
			// Backup Customer's 6.x presentations
			outStream.println( "UpgradeScreens.process() ** Creating 6.x screen backup file: " + DEFAULT_CUST6_FILENAME );
			// The customer's 6.x screens are saved before any comparison or database change.
			mxScreenDiff.writeFormatedDocument(DEFAULT_CUST6_FILENAME, modified6_doc.getDocumentElement());
		
			// Create the update script document
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance(); 
			dbf.setValidating(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
		    update_doc = db.newDocument();       // create the DOM Document Object
		    mxScreenDiff.setUpdateScriptDocument( update_doc );
		    
		    // Create the UpdateScript root element.
		    Element updatescript_root = update_doc.createElement("updatescript");
		    // MXScreenDiff collects the generated transactions under this element; the same
		    // element is written out at the save step below.
		    mxScreenDiff.setUpdateScriptElement(updatescript_root);	

			// Compare customer's modified 6.x presentation elements and transform the changes to 7.x transactions.
			outStream.println( "UpgradeScreens.process() ** Comparing customer presentations to 6.x baseline." );
			mxScreenDiff.comparePresentations(modified6_docList, modified6_doc.getDocumentElement());
		
			// Save the 6 to 7 xml upgrade transaction file.
			outStream.println( "UpgradeScreens.process() ** Saving screen change transaction file: " + DEFAULT_TRANSACTION_FILENAME );
			// Must be written before MXApplyTransactions reads this file.
			mxScreenDiff.writeFormatedDocument(DEFAULT_TRANSACTION_FILENAME, updatescript_root);
			
		    // Backup Maximo OOB 7.x presentations
		    outStream.println( "UpgradeScreens.process() ** Creating 7.x screen backup file: " + DEFAULT_MAXIMO7_FILENAME );
		    // Captured before the transactions are applied, so base7.xml holds the table as it was
		    // before this upgrade changed it.
		    modified7_doc = loadDocumentFromTable( con, DEFAULT_PRESENTATION_TABLE );
			mxScreenDiff.writeFormatedDocument(DEFAULT_MAXIMO7_FILENAME, modified7_doc.getDocumentElement());
		
		    // Apply transactions to maxpresentation.
		    outStream.println( "UpgradeScreens.process() ** Applying screen change transactions to presentations in the database." );
			MXApplyTransactions apply = new MXApplyTransactions();
			apply.setConnection( getDbConnection() );
			apply.setTransactionStream( DEFAULT_TRANSACTION_FILENAME );
		    apply.setLogStream( outStream );
		    apply.setUpdateLabels( false );
		    apply.setDebug( DEBUG );  	// pass debug flag
		    // The apply step gets its own fresh document, separate from the one used by the
		    // comparison.
		    dbf = DocumentBuilderFactory.newInstance(); 
			dbf.setValidating(false);
			db = dbf.newDocumentBuilder();
		    Document upd7_doc = db.newDocument();       // create the DOM Document Object
		    apply.setUpdateScriptDocument( upd7_doc );
		    apply.setUpdateScriptElement( upd7_doc.createElement("updatescript") );
		    apply.applyTransactions();
			
			// Patch maxpresentation and fix mobile apps msgids
			outStream.println( "UpgradeScreens.process() ** Patch Mobile application msgid in the database." );
			MXPatchMobile patchMobile = new MXPatchMobile();
		    patchMobile.setConnection( getDbConnection() );
		    patchMobile.setLogStream( outStream );
		    patchMobile.setDebug( DEBUG );
		    patchMobile.patchMobileMessages();
		    con.commit();
		    
			outStream.println( "UpgradeScreens.process() ** Creating 7.x upgraded screen backup file: " + DEFAULT_MODIFIED7_FILENAME );
			// Reloaded after both the transactions and the mobile patch, so upg7.xml shows the
			// final state.
			modified7_doc = loadDocumentFromTable( con, DEFAULT_PRESENTATION_TABLE );
			mxScreenDiff.writeFormatedDocument(DEFAULT_MODIFIED7_FILENAME, modified7_doc.getDocumentElement());
			
			outStream.println( "UpgradeScreens.process() ** Processing Complete." );
		}
		catch (Throwable t) {
			t.printStackTrace();
		}
		return true;
	}

	/**
	 * main.
	 */
	public static void main(String[] argv) {
		
		String value;
		boolean debug_value=false;
		UpgradeScreens upgrade = null;
		char param;
		
		System.out.println("\nMAXIMO (MXES) Presentation Upgrade - Compare/apply Utility - v1.0");
		System.out.println("For use with Java JDK 1.3 or higher.\n");
		
		String baseline_value = DEFAULT_BASELINE_FILE;
		String modified_table_value = DEFAULT_MODIFIED_TABLE;
		
		// parse command line arguments (if any)
		for (int i = 0; i < argv.length; i++) {
			if (argv[i].equalsIgnoreCase("-debug"))
				debug_value = true;
			else { // other parameters are expected as -X....
				// Any argument other than -debug is a dash, a letter and the value with no space.
				// "-bC:\base" gives 'b' and "C:\base"; "-mMYTABLE" gives 'm' and "MYTABLE". The
				// letter is case-insensitive, and any other letter prints usage and exits with
				// status 1.
				param = argv[i].substring(0, 2).toLowerCase().charAt(1);
				value = argv[i].substring(2);
			
				switch (param) {
				case 'b':
					baseline_value = value;
					break;
				case 'm':
					modified_table_value = value;
					break;
				default:
					System.out.println("Usage : -b Transformed Baseline 6.x Presentation File (base6.xml)");
					System.out.println("        -m Transformed Modified 6.x Presentation Table (MAXPRESENTATIONBKP)");
					System.out.println();
					System.exit(1);
				}
			}
		}
	
		try
		{
			Upgrade upgtmp = new Upgrade();

			// call routine to configure the paths for the upgrade
			HashMap upgmap = new HashMap();
			upgmap.put("-l","");
			// settings from maximo.properties in the working directory, as process() reads them
			upgmap.put("-k",".");
			upgtmp.setup(upgmap);

			// If creating the backup table fails, the error is printed and the upgrade still runs.
			try {
				upgtmp.createScreenUpgradeBkpTable();
				System.out.println("Presentation backup table created...");
			}
			catch (Exception e) {
				e.printStackTrace();
			}

			// create the upgrade object passing in the newly created upgrade object
			upgrade = new UpgradeScreens(upgtmp);

			// set loadTables value
			upgrade.setLoadTables(true);
			
			// Set 6.x baseline value
			upgrade.setBaselineFile( baseline_value );
			
			// Set 6.x modified table name
			upgrade.setModifiedTable( modified_table_value );
			
			// check if verbose logging flag was set 
			upgrade.setDebug( debug_value );
			
			// call the process of the upgrade
			upgrade.process();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// Exits with 0 whether or not processing succeeded; only an unknown option gives status 1.
		System.exit(0);
	}

}

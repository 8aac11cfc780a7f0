package psdi.webclient.upgrade;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import oracle.sql.CLOB;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import psdi.util.DBConnect;
import psdi.util.MXFormat;
import psdi.util.MXProperties;

/**
 *	This utility assigns message ids to the mobile messages of the stored
 *	application presentations that do not have one yet.
 */
public class MXPatchMobile extends MXUpgradeUtility
{
	private String appName = null;
	private static final String UPDATE_MAXPRESENTATION = "update maxpresentation set presentation = ? where app = ?";

	// Defaults for file input variables
	private static final String DEFAULT_PROPERTIES_FILENAME = "maximo.properties";

	public String sqlTerm = ";";   // For Microsoft SQL Server support
	public String commentFlag = "-- "; // For Microsoft SQL Server support

	private Connection con = null;
	
	private static boolean DEBUG = false;

	public void setConnection(Connection connectIn)
	{
		con = connectIn;
		try
		{
			// SQL Server scripts end statements with "go" rather than a semicolon.
			if(con.getMetaData().getDatabaseProductName().toUpperCase().indexOf("MICROSOFT") >= 0) sqlTerm = "go";
		}
		catch (SQLException e) {}
	}


	public void setDebug(boolean _debug)
	{
		DEBUG = _debug;
	}
	
	/**
	 * This will save a "DOM" document that contains the application defintion
	 */
	private void saveApplicationDocument(Element tag) throws Exception
	{
		// normal formatting for apps
		StringBuffer siteAppDoc = new StringBuffer();
		getFormattedElement(siteAppDoc, 0, tag);
		
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + siteAppDoc;

		// In debug mode, the presentation is written to presentations/<app>.xml instead of the
		// database.
		if(DEBUG)
		{
			// print to file
			String path = "presentations";
			new File(path).mkdir();
			PrintStream documentPS = new PrintStream(new FileOutputStream(path + File.separator + appName.toLowerCase() + ".xml"));
			documentPS.print(xml);
			documentPS.close();
		}
		else
		{
			Statement stmt = null;
			PreparedStatement pstmt = null;
			Statement clobStatement = null;
			
			try
			{
				stmt = con.createStatement();				
				pstmt = con.prepareStatement(UPDATE_MAXPRESENTATION);

				String dbName = con.getMetaData().getDatabaseProductName();
				// SQL Server, DB2 and H2 accept the XML as a string. Other databases take a CLOB
				// obtained from a locked row, which is cleared and then refilled.
				if( dbName.equalsIgnoreCase("Microsoft SQL Server") || dbName.startsWith("DB2") || dbName.equals("H2") )
				{
					pstmt.setString(1, xml);
				}
				else
				{
					clobStatement = con.createStatement();
					clobStatement.execute("select dummy_clob from dummy_table for update");
					ResultSet rs = clobStatement.getResultSet();
					rs.next();
					Clob clob = rs.getClob(1);
					((CLOB)clob).trim(0L);
					((CLOB)clob).putString(1L, xml );
					pstmt.setClob(1, clob);
				}

				pstmt.setString(2, appName);
				pstmt.executeUpdate();
			}
			catch( Throwable t )
			{
				t.printStackTrace();
				throw(new Exception("Error:   (" + appName + ") Unable to update MAXPRESENTATION - " + t.getCause()));
			}
			finally
			{
				// close all objects
				try { if (stmt != null) stmt.close(); } catch (Exception ignore) {}
				try { if (clobStatement != null) clobStatement.close(); } catch (Exception ignore) {}
				try { if (pstmt != null) pstmt.close(); } catch (Exception ignore) {}
			}
		}
	}

	/**
	 * This will make changes to the database
	 */
	public void patchMobileMessages() throws Exception
	{
		// Display status
		logStream.println(commentFlag + "Processing Screen Update Transactions");

		// Clause to retrieve application presentation
		String sql = "select app,presentation from maxpresentation";

		// retrieve next application
		Statement select = null;
		appName = "";
		// The counter runs across all applications, so the generated ids are unique for the whole
		// run, not just for each application.
		int idCntr = 1;
		try
		{
			// Create a select statement
			select = con.createStatement();

			// get resultset
			ResultSet rs = select.executeQuery(sql);

			// extract next presentation
			while(rs.next())
			{
				Clob appDoc = rs.getClob("PRESENTATION");
				appName = rs.getString("app");

				// Load OverLay Document
				String xml = MXFormat.clobToString(appDoc);
				InputSource source = new InputSource(new StringReader(xml));
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setValidating(false);
				// Do not resolve external entities or DTDs
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				factory.setExpandEntityReferences(false);
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document override = builder.parse(source);

				// Process override
				Element root = override.getDocumentElement();

				boolean documentChanged = false;
				
				// patch message ids
				NodeList messages = root.getElementsByTagName("mobilemessage");
				for(int cnt = 0; cnt < messages.getLength(); cnt++)
				if(messages.item(cnt) instanceof Element)
				{
					Element message = (Element) messages.item(cnt);

					// Only messages with an empty or missing msgid get a new one; existing ids are
					// kept.
					if(message.getAttribute("msgid").equals(""))
					{
						// Set create flag
						documentChanged = true;

						// Generate a four digit message number
						String idSuffix = Integer.toString(10000+idCntr).substring(1, 5);
						String id = "BMXZY" + idSuffix + "E";

						// Assign message id
						message.setAttribute("msgid", id);
						
						// Increment counter
						idCntr++;
					}
				}

				// save the application presentation if a message id was added
				if( documentChanged )
					saveApplicationDocument(root);
			} 
		}
		catch( Throwable t )
		{
			t.printStackTrace();
			throw(new Exception("Error:   Failed to load application: " + appName, t));
		}
		finally
		{
			// close all objects
			try { if (select != null) select.close(); } catch (Exception ignore) {}
		}

		// Display status
		logStream.println(commentFlag + "Processing Complete.");
	}


	
	/**
	 * Make the changes
	 */
	public static void main(String[] argv)
	{
		System.out.println("\nMAXIMO (MXES)Screen Upgrade - Update Utility - v1.0");
		System.out.println("For use with Java JDK 1.3 or higher.\n");

		// Define default filenames
		String propertiesFileName = DEFAULT_PROPERTIES_FILENAME;

		// Parse input flags for filenames
		for(int cnt=0; cnt<argv.length; cnt++)
		{
			if(argv[cnt].equalsIgnoreCase("-debug"))
			{
				// "-debug" is checked first because otherwise it would be read as the option
				// letter 'd' and rejected.
				DEBUG = true;
			}
			else
			{
				char flag = argv[cnt].substring(0,2).toLowerCase().charAt(1);
				String value = argv[cnt].substring(2);
			
				switch (flag)
				{
					case 'p':
						propertiesFileName = value;
						break;
						
					default:
						// Display usage
						System.out.println("Usage : -p Property File (applications\\maximo\\properties\\" + DEFAULT_PROPERTIES_FILENAME + ") and it will look in the properties directory for the file you specify");	
						System.out.println();				
	   
						// Abort
						System.exit(1);
				}
			}
		}

		// Connect and patch the presentations
		try
		{
			// Create a screen patching utility
			MXPatchMobile patcher = new MXPatchMobile();
			
			// read in the server properties
			Properties serverProps = MXProperties.loadProperties(MXPatchMobile.class.getResourceAsStream("/" + propertiesFileName), true);
			
			// retrieve the database properties
			String databaseString = serverProps.getProperty("mxe.db.url", "");
			String databaseUser = serverProps.getProperty("mxe.db.user", "maximo");
			String databasePassword = serverProps.getProperty("mxe.db.password", "maximo");
			String databaseSchemaOwner = serverProps.getProperty("mxe.db.schemaowner", "MAXIMO");
			String databaseDriver = serverProps.getProperty("mxe.db.driver", "sun.jdbc.odbc.JdbcOdbcDriver" );
			
			// register the driver
			DriverManager.registerDriver((Driver)Class.forName(databaseDriver).newInstance());

			// get the connection
			Connection dbConnection = DBConnect.getConnection(databaseString, databaseUser, databasePassword, databaseSchemaOwner);

			// set the connection to the application
			patcher.setConnection(dbConnection);
			
			// set output
			patcher.setLogStream(System.out);
			
			// Assign missing message ids
			patcher.patchMobileMessages();

			// commit changes
			dbConnection.commit();

			// close connection
			dbConnection.close();

		}
		catch ( Throwable t )
		{
			// print error
			t.printStackTrace();
			
			// abort
			System.exit(1);
		}
			
		// terminate properly
		System.exit(0);
	}


}

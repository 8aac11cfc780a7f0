package psdi.xlate;

import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.util.Properties;

import psdi.util.DBConnect;
import psdi.util.MXProperties;

/**
 * Start of the translation import: imports the XLIFF files of a folder into the database of
 * the settings for a target language.
 *
 * Usage: -d<folder of TABLE.xliff files> -l<language code> [-p<settings file>] [-v<version>]
 * [-overrideen]. Without -p the settings are maximo.properties on the class path. -v imports only
 * the records of that version and later. The exit code is 0, 1 when nothing could be imported
 * after an error, 2 when some of it could.
 */
public class TDTImportMain {

	public static void main(String[] argv) throws Exception {
		System.exit(run(argv));
	}

	public static int run(String[] argv) throws Exception {
		String dir = null, lang = null, props = null, version = "None";
		boolean overrideEN = false;
		for (int i = 0; i < argv.length; i++) {
			// Checked first because this flag is not in the -x<value> form.
			if (argv[i].equalsIgnoreCase("-overrideen")) {
				overrideEN = true;
				continue;
			}
			// An argument shorter than two characters throws, and "-d" alone gives an empty
			// folder, not null.
			String value = argv[i].substring(2);
			switch (argv[i].toLowerCase().charAt(1)) {
				case 'd': dir = value; break;
				case 'l': lang = value; break;
				case 'p': props = value; break;
				case 'v': version = value; break;
				// An unknown option clears the folder, which leads to the usage message unless a
				// later -d sets it again.
				default: dir = null;
			}
		}
		if (dir == null || lang == null) {
			System.out.println("Usage : -d<folder of the XLIFF files> -l<language code> [-p<settings file>] [-v<version>] [-overrideen]");
			return 1;
		}
		InputStream in = props == null ? TDTImportMain.class.getResourceAsStream("/maximo.properties") : new FileInputStream(props);
		Properties p = MXProperties.loadProperties(in, true);
		// Without mxe.db.driver the H2 driver is registered.
		DriverManager.registerDriver((Driver) Class.forName(p.getProperty("mxe.db.driver", "org.h2.Driver")).getDeclaredConstructor().newInstance());
		Connection con = DBConnect.getConnection(p.getProperty("mxe.db.url"), p.getProperty("mxe.db.user"),
				p.getProperty("mxe.db.password"), p.getProperty("mxe.db.schemaowner"));
		try {
			TDTDBHandler handler = new TDTDBHandler(con, dir);
			new TDTImport(handler, dir, lang, version, true, true, overrideEN, null, lang.toLowerCase()).importDatabase();
			// Committed only once the whole import has returned; an exception skips the commit.
			con.commit();
			// The exit code is the handler's error code, for example 2 after a domain update
			// failed.
			return handler.getErrorCode();
		} finally {
			con.close();
		}
	}
}

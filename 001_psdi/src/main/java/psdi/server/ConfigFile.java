package psdi.server;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * The settings read from a properties file. A file that cannot be read leaves the settings
 * empty; the caller finds that out when it opens the file itself.
 */
public class ConfigFile extends Properties {

	public ConfigFile(String fileName) {
		try {
			// A missing or unreadable file is ignored. If reading fails partway, the entries
			// loaded before the error are kept.
			FileInputStream in = new FileInputStream(fileName);
			try {
				load(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
		}
	}
}

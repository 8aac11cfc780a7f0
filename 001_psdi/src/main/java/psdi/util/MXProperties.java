package psdi.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Loads a settings file.
 */
public class MXProperties {

	/**
	 * Same as the InputStream form; the cast picks that overload.
	 */
	public static Properties loadProperties(FileInputStream in, boolean close) throws IOException {
		return loadProperties((InputStream) in, close);
	}

	/**
	 * Reads the properties of the stream, closing the stream afterwards when asked to.
	 */
	public static Properties loadProperties(InputStream in, boolean close) throws IOException {
		Properties p = new Properties();
		try {
			p.load(in);
		} finally {
			// Runs even when load throws; with close false the caller still owns the stream and
			// must close it.
			if (close)
				in.close();
		}
		return p;
	}
}

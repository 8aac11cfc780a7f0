package psdi.iface.router;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * Sends data to an HTTP end point. The metadata give the URL and the method (HTTPMETHOD, POST
 * by default).
 */
public class HTTPHandler {

	/** Sends the data (none for a GET) and gives the body of the answer; an error status fails. */
	public byte[] invoke(Map<String, String> metaData, byte[] data) throws MXException {
		String url = metaData.get("URL");
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			con.setRequestMethod(metaData.get("HTTPMETHOD") == null ? "POST" : metaData.get("HTTPMETHOD"));
			// The timeouts are 10 seconds to connect and 60 seconds for each read.
			con.setConnectTimeout(10000);
			con.setReadTimeout(60000);
			if (data != null) {
				con.setDoOutput(true);
				con.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
				OutputStream out = con.getOutputStream();
				out.write(data);
				out.close();
			}
			int code = con.getResponseCode();
			// The status is checked before getInputStream, because HttpURLConnection throws
			// IOException there for an error status and the code would be lost.
			if (code >= 400)
				throw new MXApplicationException("iface", "httperror", new Object[] { url, String.valueOf(code) });
			InputStream in = con.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// The body is read to the end of the stream in 4 KB chunks.
			for (int n; (n = in.read(buf)) > 0;)
				body.write(buf, 0, n);
			in.close();
			return body.toByteArray();
		} catch (IOException e) {
			// For I/O failures the message text takes the place of the status code in the error.
			throw new MXApplicationException("iface", "httperror", new Object[] { url, e.getMessage() }, e);
		}
	}
}

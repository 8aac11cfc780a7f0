package psdi.iface.mic;

import java.sql.Timestamp;
import java.util.Map;

import psdi.util.MXException;

/**
 * Records what became of the queue messages (MAXINTMSGTRK): processed or in error for inbound
 * messages, sent for outbound ones.
 */
public class MsgTracker {

	/**
	 * Tracks the message without its data; the msgdata column is left null.
	 */
	public void trackMessage(Map<String, String> properties) throws MXException {
		trackMessage(properties, null);
	}

	/** Records the message with its data; the status is the msgstatus property, else SENT. */
	public void trackMessage(Map<String, String> properties, byte[] data) throws MXException {
		// An absent msgstatus property records the message as SENT, which is how outbound messages
		// arrive here.
		String status = properties.get("msgstatus") == null ? "SENT" : properties.get("msgstatus");
		String error = properties.get("msgerrmsg");
		// The error text is cut to its first 1000 characters and the data is stored as UTF-8 text.
		// A null error or null data is stored as null, and trackdate is the time of the insert.
		MicUtil.update("insert into maxintmsgtrk (meamessageid, extsysname, ifacename, queuename, status, errormsg, msgdata, trackdate) "
				+ "values (?, ?, ?, ?, ?, ?, ?, ?)", new Object[] { properties.get("MEAMessageID"), properties.get("SENDER"),
				properties.get("INTERFACE"), properties.get("destjndiname"), status,
				error == null || error.length() <= 1000 ? error : error.substring(0, 1000),
				data == null ? null : new String(data, java.nio.charset.StandardCharsets.UTF_8), new Timestamp(System.currentTimeMillis()) });
	}
}

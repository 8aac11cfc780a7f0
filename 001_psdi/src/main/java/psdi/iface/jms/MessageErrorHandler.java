package psdi.iface.jms;

import java.io.File;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Map;

import psdi.iface.mic.IntErrorCache;
import psdi.iface.mic.MicUtil;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * Keeps the messages of one inbound queue that failed. The error store holds a row per message
 * (MAXINTERRORMSG: status HOLD while it waits, RETRY once someone has corrected it, DELETE when
 * it is to be dropped) and the message data in a file that can be corrected
 * (&lt;global dir&gt;/jmsqueue/&lt;queue&gt;/&lt;MEAMessageID&gt;.xml). A message in error is tried
 * again on its queue as often as the queue allows, then waits on the error queue, delivered
 * again and again, until its row says otherwise.
 */
public class MessageErrorHandler {

	private String queueName;

	MessageErrorHandler(String queueName) {
		this.queueName = queueName;
	}

	/**
	 * Null when the message has no row.
	 */
	private String status(Map<String, String> props) throws MXException {
		return MicUtil.query("select status from maxinterrormsg where meamessageid = ?", new String[] { props.get("MEAMessageID") });
	}

	/**
	 * For a delivery of a message that failed before: 1 when it is done with (its row is gone or
	 * marked DELETE); 2 when it must wait, which a message in error (HOLD) does once it is on the
	 * error queue (property errorqueue 1); 0 when it is to be processed again: in error but still
	 * on its inbound queue, where it has tries left, or marked RETRY.
	 */
	public int canProcess(Map<String, String> props) throws Exception {
		String status = status(props);
		if (status == null || status.equals("DELETE"))
			return 1;
		// For example, HOLD with errorqueue "1" gives 2, HOLD without it gives 0, and RETRY always
		// gives 0.
		return status.equals("HOLD") && "1".equals(props.get("errorqueue")) ? 2 : 0;
	}

	/** The message with the corrected data of its file, null when the file holds the same data. */
	public JMSData getCorrectedFile(JMSData data) throws Exception {
		File file = getErrorFile(data.getMessageProperties());
		if (!file.exists())
			return null;
		byte[] corrected = Files.readAllBytes(file.toPath());
		// An untouched file matches byte for byte and gives null, so the message is used as it
		// arrived.
		return Arrays.equals(corrected, data.getMessageBody()) ? null : new JMSData(data.getMessageProperties(), corrected);
	}

	/** The message is done with: its row, its file and its error mark go. */
	public void success(JMSData data) throws Exception {
		String id = data.getMessageProperties().get("MEAMessageID");
		// Only a message marked in IntErrorCache has a row and a file; for any other message
		// nothing is touched.
		if (!IntErrorCache.getInstance().hasError(id))
			return;
		MicUtil.update("delete from maxinterrormsg where meamessageid = ?", new Object[] { id });
		getErrorFile(data.getMessageProperties()).delete();
		IntErrorCache.getInstance().removeError(id);
	}

	/**
	 * Records the error of the message: its row gets status HOLD, one more try and the error text.
	 * Gives false, so the message is kept on the queue (see JMSListenerBean.processError).
	 */
	public boolean handleError(Exception e, Map<String, String> props) throws Exception {
		String id = props.get("MEAMessageID");
		String text = e.getMessage() == null ? e.toString() : e.getMessage();
		// The stored error text is cut to at most 1000 characters.
		text = text.length() > 1000 ? text.substring(0, 1000) : text;
		Timestamp now = new Timestamp(System.currentTimeMillis());
		// A message failing for the first time has no row, so the update counts 0 and a row with
		// count 1 is inserted; a third failure leaves errorcount at 3.
		if (MicUtil.update("update maxinterrormsg set status = 'HOLD', errorcount = errorcount + 1, errormsg = ?, changedate = ? where meamessageid = ?",
				new Object[] { text, now, id }) == 0)
			MicUtil.update("insert into maxinterrormsg (meamessageid, queuename, extsysname, ifacename, status, errorcount, errormsg, changedate) "
					+ "values (?, ?, ?, ?, 'HOLD', 1, ?, ?)", new Object[] { id, queueName, props.get("SENDER"), props.get("INTERFACE"), text, now });
		IntErrorCache.getInstance().addError(id);
		return false;
	}

	/** Writes the data of the message into its error file, unless the file is there already. */
	public void writeErrorFile(JMSData data) throws MXException {
		File file = getErrorFile(data.getMessageProperties());
		try {
			// An existing file is kept, so corrections made in it survive a later failure of the
			// same message.
			if (!file.exists()) {
				file.getParentFile().mkdirs();
				Files.write(file.toPath(), data.getMessageBody());
			}
		} catch (java.io.IOException e) {
			throw new MXSystemException("iface", "ioerror", e);
		}
	}

	private File getErrorFile(Map<String, String> props) throws MXException {
		// MEAMessageID must be set. Characters other than letters, digits, underscore, dot and
		// hyphen become underscores, so "a/b:c" names the file a_b_c.xml inside the queue's
		// folder.
		String name = props.get("MEAMessageID").replaceAll("[^A-Za-z0-9_.-]", "_");
		return new File(MicUtil.getMeaGlobalDir() + File.separator + "jmsqueue" + File.separator + queueName + File.separator + name + ".xml");
	}
}

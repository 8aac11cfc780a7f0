package psdi.iface.jms;

import java.io.File;
import java.rmi.RemoteException;
import java.util.Base64;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.jdom.Document;
import org.jdom.Element;

import psdi.iface.mic.MicUtil;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * Helpers of the queue handling: the recovery files of outbound messages whose commit failed
 * (&lt;global dir&gt;/jmsrecovery/&lt;queue&gt;/&lt;MEAMessageID&gt;.xml) and the e-mail about queue
 * errors (through the SMTP server of the setting mail.smtp.host).
 */
public class MessageUtil {

	/** True unless the message says its error was mailed already (EMAILSENT 1). */
	public static boolean queueEmailToBeSent(Map<String, String> props) {
		return !"1".equals(props.get("EMAILSENT"));
	}

	/**
	 * Mails the error of the queue, with the text of the message of group and key, to the address
	 * of the queue. Without a mail server in the settings the error is only logged.
	 */
	public static void emailQueueError(QueueEmailInfo info, Exception e, String group, String key, String queueName) throws MXException {
		// The text is built first so that it can be logged when mailing is not possible.
		String text = new MXApplicationException(group, key, new Object[] { queueName, e.getMessage() }).getMessage();
		try {
			String host = MicUtil.getServer().getProperty("mail.smtp.host", "");
			// With the setting missing or empty, the error is only logged.
			if (host.length() == 0) {
				MicUtil.INTEGRATIONLOGGER.error("No mail server for the error of queue " + queueName + ": " + text, e);
				return;
			}
			Properties props = new Properties();
			props.setProperty("mail.smtp.host", host);
			MimeMessage mail = new MimeMessage(Session.getInstance(props));
			// The sender is mxe.adminEmail, or maxadmin@localhost when that is not set.
			mail.setFrom(new InternetAddress(MicUtil.getServer().getProperty("mxe.adminEmail", "maxadmin@localhost")));
			// InternetAddress.parse accepts a comma separated list, so a queue can name several
			// recipients.
			mail.setRecipients(Message.RecipientType.TO, InternetAddress.parse(info.getEmailAddress()));
			mail.setSubject(queueName);
			mail.setText(text);
			Transport.send(mail);
		} catch (MessagingException me) {
			MicUtil.INTEGRATIONLOGGER.error("The error of queue " + queueName + " was not mailed: " + text, me);
		} catch (RemoteException re) {
			MicUtil.INTEGRATIONLOGGER.error(text, re);
		}
	}

	public static String getJMSREcoveryFileName(Map<String, String> props) throws MXException {
		// Without a destination the file goes into folder "unknown"; without an id it is named by
		// the current time in milliseconds.
		String queue = props.get("destjndiname") == null ? "unknown" : props.get("destjndiname");
		String id = props.get("MEAMessageID") == null ? String.valueOf(System.currentTimeMillis()) : props.get("MEAMessageID");
		// Both parts keep only letters, digits, underscore, dot and hyphen, so neither can leave
		// the jmsrecovery folder.
		return MicUtil.getMeaGlobalDir() + File.separator + "jmsrecovery" + File.separator + queue.replaceAll("[^A-Za-z0-9_.-]", "_")
				+ File.separator + id.replaceAll("[^A-Za-z0-9_.-]", "_") + ".xml";
	}

	/**
	 * The recovery document of a message: &lt;JMSRECOVERY&gt; with its properties and its body in
	 * base64, from which it can be sent again.
	 */
	public static Document convertBytesToRecoveryData(byte[] data, Map<String, String> props) throws MXException {
		Element root = new Element("JMSRECOVERY");
		Element properties = new Element("PROPERTIES");
		for (Iterator<String> it = props.keySet().iterator(); it.hasNext();) {
			String name = it.next();
			properties.addContent(new Element("PROPERTY").setAttribute("name", name).setAttribute("value", props.get(name)));
		}
		root.addContent(properties);
		// Base64 lets any bytes of the body survive as XML text.
		root.addContent(new Element("MESSAGE").setText(Base64.getEncoder().encodeToString(data)));
		return new Document(root);
	}
}

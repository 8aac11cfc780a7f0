/*
 * Builds an e-mail from a COMMLOG entry's own fields and sends it through JavaMail. add fills the
 * owner table, subject and message from the owning record. associateEmailsToCommLog merges
 * EMAILADDRESS values from EMAIL sets into comma lists without duplicates. sendMessage passes the
 * server's mail.* settings to a mail session and sends the entry. The sendPartial flag is the only
 * state shared between calls, so setSendPartial must come before sendMessage to have any effect.
 */
package psdi.common.commlog;

import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * A COMMLOG entry. The addresses are comma separated lists in SENDTO, CC and BCC; the entry
 * belongs to the record its relationship was taken from (OWNERTABLE, OWNERID).
 */
public class CommLog extends Mbo implements CommLogRemote {

	/**
	 * Read only by sendMessage, where it becomes mail.smtp.sendpartial; it is false until
	 * setSendPartial changes it.
	 */
	private boolean sendPartial = false;

	public CommLog(MboSet ms) throws RemoteException {
		super(ms);
	}

	/**
	 * A new entry takes the table of the record it was added under, and that record's subject
	 * and message when it has them.
	 */
	public void add() throws MXException, RemoteException {
		Mbo owner = (Mbo) getOwner();
		// An entry with no owner record gets none of the owner's values.
		if (owner == null)
			return;
		setValue("ownertable", owner.getName(), NOACCESSCHECK);
		// A text is copied only when the owner's object defines that attribute and its value is
		// not null, so an owner with SUBJECT but no MESSAGE still gives its subject.
		String[] texts = { "subject", "message" };
		for (int i = 0; i < texts.length; i++)
			if (owner.getMboSetInfo().getMboValueInfo(texts[i]) != null && !owner.isNull(texts[i]))
				setValue(texts[i], owner.getString(texts[i]), NOACCESSCHECK);
	}

	/**
	 * With true the message still goes to the valid addresses when some are refused.
	 */
	public void setSendPartial(boolean sendPartial) {
		this.sendPartial = sendPartial;
	}

	public void associateEmailsToCommLog(MboSetRemote toSet, MboSetRemote ccSet, MboSetRemote bccSet, boolean replaceTo, boolean replaceCc,
			boolean replaceBcc) throws MXException, RemoteException {
		addAddresses("sendto", toSet, replaceTo);
		addAddresses("cc", ccSet, replaceCc);
		addAddresses("bcc", bccSet, replaceBcc);
	}

	private void addAddresses(String attribute, MboSetRemote emailSet, boolean replace) throws MXException, RemoteException {
		// The list starts empty when replacing or when nothing is stored yet; otherwise it starts
		// from the stored list.
		StringBuffer list = new StringBuffer(replace || isNull(attribute) ? "" : getString(attribute));
		MboRemote email;
		for (int i = 0; emailSet != null && (email = emailSet.getMbo(i)) != null; i++) {
			String address = email.getString("emailaddress");
			// Both the list and the address are wrapped in commas so that only a whole entry
			// matches: with the list "a@x,b@x", "b@x" is skipped but "x" is added. Empty addresses
			// are skipped.
			if (address.length() > 0 && ("," + list + ",").indexOf("," + address + ",") < 0)
				list.append(list.length() == 0 ? "" : ",").append(address);
		}
		// A list that ends up empty is stored as null, not as an empty string.
		if (list.length() == 0)
			setValueNull(attribute, NOACCESSCHECK);
		else
			setValue(attribute, list.toString(), NOACCESSCHECK);
	}

	public void sendMessage() throws MXException, RemoteException {
		Properties props = new Properties();
		Properties config = MXServer.getMXServer().getConfig();
		// Only the config keys that start with "mail." reach the mail session.
		for (Enumeration e = config.propertyNames(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			if (key.startsWith("mail."))
				props.setProperty(key, config.getProperty(key));
		}
		// Set after the loop, so this flag overrides any mail.smtp.sendpartial value in the
		// config.
		props.setProperty("mail.smtp.sendpartial", String.valueOf(sendPartial));
		try {
			MimeMessage msg = new MimeMessage(Session.getInstance(props));
			if (!isNull("sendfrom"))
				msg.setFrom(new InternetAddress(getString("sendfrom")));
			msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(getString("sendto")));
			msg.setRecipients(Message.RecipientType.CC, InternetAddress.parse(getString("cc")));
			msg.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(getString("bcc")));
			// The subject and the body are both encoded as UTF-8.
			msg.setSubject(getString("subject"), "UTF-8");
			msg.setText(getString("message"), "UTF-8");
			Transport.send(msg);
		} catch (MessagingException e) {
			// Mail failures are rethrown as MXSystemException (group system, key sendmail) with
			// the JavaMail text as the parameter and the original exception kept as the cause.
			throw new MXSystemException("system", "sendmail", new Object[] { e.getMessage() }, e);
		}
	}
}

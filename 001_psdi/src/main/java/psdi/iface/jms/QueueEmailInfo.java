package psdi.iface.jms;

/**
 * Whom to tell by e-mail about errors of a queue.
 */
public class QueueEmailInfo {

	private String emailAddress;

	QueueEmailInfo(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public boolean isSendEmail() {
		// A null, empty or blank address means no mail.
		return emailAddress != null && emailAddress.trim().length() > 0;
	}

	public String getEmailAddress() {
		return emailAddress;
	}
}

package psdi.common.commlog;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/**
 * A communication log entry: an e-mail sent on behalf of a record, kept with it (COMMLOG).
 */
public interface CommLogRemote extends MboRemote {

	/**
	 * Adds the EMAILADDRESS values of the given EMAIL sets to the to, cc and bcc lists; a list
	 * whose replace flag is set is replaced instead of extended. A null set adds nothing.
	 */
	public void associateEmailsToCommLog(MboSetRemote toSet, MboSetRemote ccSet, MboSetRemote bccSet, boolean replaceTo, boolean replaceCc,
			boolean replaceBcc) throws MXException, RemoteException;

	/**
	 * Sends the entry as an e-mail through the SMTP server of the settings (mail.smtp.*).
	 */
	public void sendMessage() throws MXException, RemoteException;
}

package psdi.app.scconfig;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * A start center template (SCTEMPLATE): the start center as XML in PRESENTATION. A new template
 * takes its id as content id, the prefix of the ids of its labels.
 */
public class StartCenterTemplate extends Mbo implements StartCenterTemplateRemote {

	public StartCenterTemplate(MboSet ms) throws RemoteException {
		super(ms);
	}

	public void add() throws MXException, RemoteException {
		// The content id is the template id as text, so an id of 12 gives "12".
		setValue("contentuid", Long.toString(getLong("sctemplateid")), 11L);
	}

	/** The set class bound to SCTEMPLATE. */
	public static class Set extends MboSet {
		public Set(MboServerInterface ms) throws MXException, RemoteException {
			super(ms);
		}

		protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
			return new StartCenterTemplate(ms);
		}
	}
}

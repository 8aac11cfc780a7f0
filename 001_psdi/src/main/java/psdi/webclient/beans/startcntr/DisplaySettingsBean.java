package psdi.webclient.beans.startcntr;

import java.rmi.RemoteException;

import psdi.app.scconfig.SCConfig;
import psdi.app.scconfig.SCConfigSetRemote;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.WebClientEvent;

/**
 * The bean of the start center's Display Settings dialog: the user's start centers, which of them
 * are displayed and which is the default. OK keeps the rules of the start centers (the one made
 * default is the only default, at least one is displayed), saves and shows the start center again.
 */
public class DisplaySettingsBean extends DataBean {

	protected MboSetRemote getMboSetRemote() throws MXException, RemoteException {
		SCConfigSetRemote set = (SCConfigSetRemote) super.getMboSetRemote();
		set.getUserStartCenters();
		return set;
	}

	public synchronized int execute() throws MXException, RemoteException {
		MboSetRemote set = getMboSet();
		MboRemote sc;
		// Walks until getMbo returns null. Only rows made default in this dialog are checked; an
		// unchanged default is not.
		for (int i = 0; (sc = set.getMbo(i)) != null; i++)
			if (sc.isModified("isdefault") && sc.getBoolean("isdefault"))
				((SCConfig) sc).validateDefault();
		// validateDisplay is called on the first row only; an empty set skips it.
		if (set.getMbo(0) != null)
			((SCConfig) set.getMbo(0)).validateDisplay();
		save();
		// Queued after save, so the start center is shown again only when saving succeeded.
		clientSession.queueEvent(new WebClientEvent("changeapp", app.getId(), "startcntr", clientSession));
		return 1;
	}
}

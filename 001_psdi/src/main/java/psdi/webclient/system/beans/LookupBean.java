package psdi.webclient.system.beans;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;
import psdi.webclient.system.controller.ControlInstance;
import psdi.webclient.system.controller.WebClientEvent;

/**
 * The bean of a lookup dialog: it lists the lookup's rows (or the matches of a smart fill), the
 * row the user picks goes back to the field that opened the lookup, and the dialog closes.
 */
public class LookupBean extends DataBean {

	public LookupBean() {
	}

	/**
	 * The matches of a smart fill (the set the selectvalue event that opened the lookup carries),
	 * else the lookup's object.
	 */
	protected MboSetRemote getMboSetRemote() throws MXException, RemoteException {
		// A smart fill passes its matches as the opening event's value, and the lookup then lists
		// those instead of querying its object.
		if (creatingEvent != null && creatingEvent.getValue() instanceof MboSetRemote)
			return (MboSetRemote) creatingEvent.getValue();
		return super.getMboSetRemote();
	}

	public int selectrecord() throws MXException, RemoteException {
		WebClientEvent event = clientSession.getCurrentEvent();
		MboRemote mbo = getMbo(getRowIndexFromEvent(event));
		// The field that opened the lookup decides which bean gets the value.
		ControlInstance source = creatingEvent == null ? null : creatingEvent.getSourceControlInstance();
		DataBean target = source == null ? null : source.getDataBean();
		// With no row or no target, nothing is returned and the dialog stays open.
		if (mbo == null || target == null)
			return 1;
		// Read before the value goes back, so the close names the page that was current when the
		// row was picked.
		String pageId = app.getCurrentPageId();
		target.returnLookupValue(mbo);
		clientSession.queueEvent(new WebClientEvent("dialogclose", pageId, null, clientSession));
		return 1;
	}
}

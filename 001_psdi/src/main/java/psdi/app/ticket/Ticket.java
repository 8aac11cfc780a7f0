package psdi.app.ticket;

import java.rmi.RemoteException;

import psdi.app.workorder.WO;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.StatefulMbo;
import psdi.mbo.StatusHandler;
import psdi.util.MXException;

/**
 * A ticket (TICKET table): a service request, incident or problem, told apart by its object name
 * and its CLASS value.
 */
public class Ticket extends StatefulMbo implements TicketRemote {

	/** The ticket fields a template fills. */
	static final String[] TEMPLATEFIELDS = { "description", "internalpriority", "owner", "ownergroup" };

	public Ticket(MboSet ms) throws MXException, RemoteException {
		super(ms);
	}

	/** A new ticket takes the class of its object. */
	public void add() throws MXException, RemoteException {
		String cls = getTranslator().toExternalDefaultValue("TKCLASS", getName(), this);
		if (cls != null)
			setValue("class", cls, 11L);
	}

	protected StatusHandler getStatusHandler() {
		return new StatusHandler(this);
	}

	protected MboSetRemote getStatusHistory() throws MXException, RemoteException {
		return null;
	}

	/** The synonym domain of the STATUS attribute (SRSTATUS for service requests). */
	public String getStatusListName() {
		try {
			return getMboSetInfo().getMboValueInfo("STATUS").getDomainId();
		} catch (RemoteException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Applies a ticket template: its description, priority and owner fill the ticket's empty
	 * fields, and each of its activities becomes an activity of the ticket.
	 */
	public void applyTemplate(MboRemote template) throws MXException, RemoteException {
		for (int i = 0; i < TEMPLATEFIELDS.length; i++)
			if (isNull(TEMPLATEFIELDS[i]) && !template.isNull(TEMPLATEFIELDS[i]))
				setValue(TEMPLATEFIELDS[i], template.getString(TEMPLATEFIELDS[i]), 11L);
		MboSetRemote templateActivities = template.getMboSet("TKTEMPLATEACTIVITY");
		MboSetRemote activities = getMboSet("WOACTIVITY");
		MboRemote ta;
		for (int i = 0; (ta = templateActivities.getMbo(i)) != null; i++) {
			MboRemote activity = activities.add();
			activity.setValue("description", ta.getString("description"), 11L);
			activity.setValue("wosequence", ta.getInt("wosequence"), 11L);
		}
	}

	/** The site of the work the ticket leads to: its own site, else the site of its asset. */
	public String findTkSite() throws MXException, RemoteException {
		return isNull("siteid") ? getString("assetsiteid") : getString("siteid");
	}

	/** Writes the work view row of this ticket after it has been committed. */
	public void updateWorkview() throws MXException, RemoteException {
		WO.writeWorkview(this, "ticketid", getString("class"));
	}
}

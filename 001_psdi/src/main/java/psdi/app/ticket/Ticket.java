package psdi.app.ticket;

import java.rmi.RemoteException;
import java.util.Date;
import java.util.Vector;

import psdi.app.workorder.WO;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValueInfo;
import psdi.mbo.StatefulMbo;
import psdi.mbo.SqlFormat;
import psdi.mbo.StatusHandler;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXFormat;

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

	/** A history ticket is read only until edit history opens it. */
	public void init() throws MXException {
		super.init();
		// Only rows read from the database are locked; a new ticket with the flag set stays
		// editable.
		if (!toBeAdded() && getBoolean("historyflag"))
			setFlag(7L, true);
	}

	/** A closed ticket becomes a history record. */
	public void save() throws MXException, RemoteException {
		// Set before the parent save, so the flag is written in the same save; a ticket being
		// deleted is left alone.
		if (!toBeDeleted() && "CLOSED".equals(ticketStatus()))
			setValue("historyflag", true, 11L);
		super.save();
	}

	/** A new ticket takes the class of its object. */
	public void add() throws MXException, RemoteException {
		// The class is the default TKCLASS value for this object name; with no default the class
		// stays empty.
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
			// Read from the data dictionary, so each ticket object can give STATUS a domain of its
			// own.
			return getMboSetInfo().getMboValueInfo("STATUS").getDomainId();
		} catch (RemoteException e) {
			// Wrapped because this method cannot throw RemoteException.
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
		// Each call adds one activity for each template activity, whatever activities the ticket
		// already has.
		for (int i = 0; (ta = templateActivities.getMbo(i)) != null; i++) {
			MboRemote activity = activities.add();
			activity.setValue("description", ta.getString("description"), 11L);
			// The sequence is copied so the activities keep the template's order.
			activity.setValue("wosequence", ta.getInt("wosequence"), 11L);
		}
	}

	/** The site of the work the ticket leads to: its own site, else the site of its asset. */
	public String findTkSite() throws MXException, RemoteException {
		// An empty siteid falls back to the asset's site.
		return isNull("siteid") ? getString("assetsiteid") : getString("siteid");
	}

	/** Writes the work view row of this ticket after it has been committed. */
	public void updateWorkview() throws MXException, RemoteException {
		// The ticket's class is passed as the record class of the work view row.
		WO.writeWorkview(this, "ticketid", getString("class"));
	}

	/** A copy of the ticket (duplicate) takes a number of its own. */
	protected boolean skipCopyField(MboValueInfo mvi) throws MXException, RemoteException {
		// Only ticketid is skipped; every other field is copied.
		return mvi.getAttributeName().equalsIgnoreCase("ticketid");
	}

	/** Whether the last check of stopTimer asks the user to confirm the labor record. */
	private boolean popupOnStopTimer = false;

	/** The signed-in user takes the ticket over: owner is the user, the owner group is cleared. */
	public void ownership() throws MXException, RemoteException {
		// Taking ownership always clears the owner group.
		setValue("owner", getUserInfo().getUserName(), 2L);
		setValueNull("ownergroup", 2L);
	}

	/** The internal value of the ticket's status (NEW, QUEUED, RESOLVED, CLOSED, ...). */
	public String ticketStatus() throws MXException, RemoteException {
		// Internal values let checks such as CLOSED hold whatever synonym is shown.
		return getTranslator().toInternalString(getStatusListName(), getString("status"));
	}

	public MboRemote createSR() throws MXException, RemoteException {
		return createTicket("SR");
	}

	public MboRemote createProblem() throws MXException, RemoteException {
		return createTicket("PROBLEM");
	}

	public MboRemote createIncident() throws MXException, RemoteException {
		return createTicket("INCIDENT");
	}

	/**
	 * A new ticket of the object, in this ticket's transaction, taking its description, people,
	 * asset and location; it names this ticket as its origin.
	 */
	private MboRemote createTicket(String objectName) throws MXException, RemoteException {
		// The 1=0 clause reads no rows; the set only serves to add the new ticket in this ticket's
		// transaction.
		MboRemote tk = getMboSet("$NEW" + objectName, objectName, "1=0").add();
		// Only fields set on this ticket are copied; empty ones keep the new ticket's defaults.
		copyTo(tk, new String[] { "description", "reportedby", "affectedperson", "assetnum", "location", "siteid", "orgid" });
		// Id and class together point back to this ticket.
		tk.setValue("origrecordid", getString("ticketid"), 11L);
		tk.setValue("origrecordclass", getString("class"), 11L);
		return tk;
	}

	/** Copies the fields that are set on this ticket to the new record. */
	private void copyTo(MboRemote target, String[] fields) throws MXException, RemoteException {
		for (int i = 0; i < fields.length; i++)
			if (!isNull(fields[i]))
				target.setValue(fields[i], getString(fields[i]), 11L);
	}

	/** A solution (SOLUTION) described as this ticket, which the ticket then names. */
	public MboRemote createSolution() throws MXException, RemoteException {
		// The 1=0 clause reads no rows; the ticket takes the new solution's number right after
		// add.
		MboRemote sol = getMboSet("$NEWSOLUTION", "SOLUTION", "1=0").add();
		sol.setValue("description", getString("description"), 11L);
		setValue("solution", sol.getString("solution"), 11L);
		return sol;
	}

	public Vector createWorkorder() throws MXException, RemoteException {
		return createWork("WORKORDER");
	}

	public Vector createChange() throws MXException, RemoteException {
		return createWork("WOCHANGE");
	}

	public Vector createRelease() throws MXException, RemoteException {
		return createWork("WORELEASE");
	}

	/**
	 * A work order of the object (WORKORDER, WOCHANGE, WORELEASE) in the ticket's site, from this
	 * ticket; the result holds the message parameters (its number) first and the record last.
	 */
	private Vector createWork(String objectName) throws MXException, RemoteException {
		MboSetRemote set = getMboSet("$NEW" + objectName, objectName, "1=0");
		// Site and organization are set before add, so the work order is created in them.
		set.setInsertSite(findTkSite());
		set.setInsertOrg(getString("orgid"));
		MboRemote wo = set.add();
		copyTo(wo, new String[] { "description", "assetnum", "location", "reportedby" });
		wo.setValue("origrecordid", getString("ticketid"), 11L);
		wo.setValue("origrecordclass", getString("class"), 11L);
		Vector result = new Vector();
		// Callers read the result by position: the number as a one-element array for the message,
		// then the record.
		result.add(new String[] { wo.getString("wonum") });
		result.add(wo);
		return result;
	}

	/** Starts the user's labor timer on the ticket (an active LABTRANS row). */
	public void startTimer() throws MXException, RemoteException {
		// Only one running timer per user and ticket; a second start throws TimerActive.
		if (activeTimer() != null)
			throw new MXApplicationException("ticket", "TimerActive");
		// The 1=0 clause reads no rows; the timer row is saved with this ticket's transaction.
		MboRemote lt = getMboSet("$TIMER", "LABTRANS", "1=0").add();
		lt.setValue("ticketid", getString("ticketid"), 11L);
		lt.setValue("ticketclass", getString("class"), 11L);
		lt.setValue("siteid", getString("siteid"), 11L);
		lt.setValue("laborcode", getUserInfo().getUserName(), 11L);
		// The server's date is used, so start and finish come from one clock.
		lt.setValue("startdate", MXServer.getMXServer().getDate(), 11L);
		lt.setValue("timerstatus", "ACTIVE", 11L);
	}

	/** The user's running timer on this ticket, or null. */
	private MboRemote activeTimer() throws MXException, RemoteException {
		// Matches ticket id and class from this row, with the user's labor code bound as a
		// parameter.
		SqlFormat sqf = new SqlFormat(this, "ticketid = :ticketid and ticketclass = :class and laborcode = :1 and timerstatus = 'ACTIVE'");
		sqf.setObject(1, "LABTRANS", "LABORCODE", getUserInfo().getUserName());
		MboSetRemote timers = getMboSet("$ACTIVETIMER", "LABTRANS", sqf.format());
		timers.reset();	// read anew: the timer may have been started since the set was read
		return timers.getMbo(0);
	}

	public void stopTimer() throws MXException, RemoteException {
		// Finishes at once with no memo, so the confirmation check is never made.
		stopTimer(null, true);
	}

	/**
	 * Stops the user's timer: without finish it only checks it (a timer started on an earlier day
	 * needs the user's confirmation of the labor record); with finish the row gets its end, hours
	 * and the memo.
	 */
	public void stopTimer(String memo, boolean finish) throws MXException, RemoteException {
		MboRemote lt = activeTimer();
		if (lt == null)
			throw new MXApplicationException("ticket", "NoActiveTimer");
		Date now = MXServer.getMXServer().getDate();
		Date start = lt.getDate("startdate");
		// Check only: the row is left unchanged, and the result waits in the flag for
		// needPopupOnStopTimer.
		if (!finish) {
			// Days are compared as dates formatted in the user's locale, so a timer started at
			// 23:50 and stopped at 00:10 asks for confirmation.
			popupOnStopTimer = !MXFormat.dateToString(start, getUserInfo().getLocale()).equals(MXFormat.dateToString(now, getUserInfo().getLocale()));
			return;
		}
		lt.setValue("finishdate", now, 11L);
		// Elapsed milliseconds over 3,600,000 give hours: 90 minutes is 5,400,000 ms, or 1.5
		// hours.
		lt.setValue("regularhrs", (now.getTime() - start.getTime()) / 3600000.0, 11L);
		lt.setValue("timerstatus", "COMPLETE", 11L);
		if (memo != null)
			lt.setValue("memo", memo, 11L);
		// Cleared once the row is finished, so a later check starts fresh.
		popupOnStopTimer = false;
	}

	public boolean needPopupOnStopTimer() throws MXException, RemoteException {
		// Reflects only the last stopTimer call on this object; it is never saved.
		return popupOnStopTimer;
	}

	/** Opens a history ticket for changes; refused for a ticket not in history. */
	public void editHistory() throws MXException, RemoteException {
		if (!getBoolean("historyflag"))
			throw new MXApplicationException("ticket", "NotHistory");
		// Unlocks only this object; init locks a history ticket again when it is read anew.
		setFlag(7L, false);
	}

	/** The solution of the ticket can be read (read only) by a self-service user. */
	public void allowSelfServiceSolutionAccess() throws MXException, RemoteException {
		getMboSet("$SOLUTION", "SOLUTION", "solution = :solution").setFlag(7L, true);
	}
}

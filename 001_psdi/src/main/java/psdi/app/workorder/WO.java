package psdi.app.workorder;

import java.rmi.RemoteException;
import java.util.Date;
import java.util.HashSet;
import java.util.Vector;

import psdi.app.asset.Asset;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValueInfo;
import psdi.mbo.SqlFormat;
import psdi.mbo.StatefulMbo;
import psdi.mbo.StatusHandler;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * A work order (WORKORDER): a top-level work order or one of its tasks. The asset and location
 * fields (FldWOAssetnum, FldWOLoc) call back into it when they change; after a commit the work view
 * row of the record is refreshed.
 */
public class WO extends StatefulMbo implements WORemote {

	/** The gap between the task ids generated for the tasks of one work order. */
	static final int TASKSTEP = 10;

	/** The linear measure fields of the primary asset row, which follow the asset. */
	static final String[] LINEARFIELDS = { "startmeasure", "endmeasure", "startoffset", "endoffset" };

	private boolean applyingJobPlan = false;
	private boolean creatingChild = false;

	public WO(MboSet ms) throws MXException, RemoteException {
		super(ms);
	}

	/**
	 * A stored work order: its number as predecessor lookups show it, and whether work orders or
	 * tasks name it as their parent (the duplicate asks what to copy then); neither is stored. A
	 * history record is read only until edit history opens it.
	 */
	public void init() throws MXException {
		super.init();
		// A row being added skips the derived values: it has no stored number to show, and no row
		// can name it as parent yet.
		if (toBeAdded())
			return;
		try {
			setValue("displaywonum", getString("wonum"), 11L);
			// The query uses this row's wonum and siteid. duplicate() uses the same $HASCHILDREN
			// query to find the children to copy.
			setValue("haschildren", !getMboSet("$HASCHILDREN", "WORKORDER", "parent = :wonum and siteid = :siteid").isEmpty(), 11L);
		} catch (RemoteException e) {
			throw new MXSystemException("system", "remoteexception", e);
		}
		// Checked on every load; editHistory clears the same flag for this object only.
		if (getBoolean("historyflag"))
			setFlag(7L, true);
	}

	/**
	 * A closed work order becomes a history record. Downtime entered on it (DOWNSTART to DOWNEND,
	 * code DOWNCODE, not stored) is reported on its asset.
	 */
	public void save() throws MXException, RemoteException {
		// Status is compared by its internal value, so any synonym of CLOSE marks the record as
		// history. A row being deleted is never flagged.
		if (!toBeDeleted() && "CLOSE".equals(getTranslator().toInternalString("WOSTATUS", getString("status"))))
			setValue("historyflag", true, 11L);
		// Both ends are needed. If either is missing, nothing is reported and the fields stay as
		// entered.
		if (isNull("downstart") || isNull("downend"))
			return;
		Date start = getDate("downstart");
		// Hours are the millisecond gap divided by 3,600,000: 08:00 to 09:30 gives 1.5.
		Date end = getDate("downend");
		((Asset) getMboSet("ASSET").getMbo(0)).reportDowntime(this, start, end, (end.getTime() - start.getTime()) / 3600000.0,
				getString("downcode"), false);
		// Cleared after reporting, so a later save finds both ends null and does not report the
		// same downtime again.
		setValueNull("downstart", 11L);
		setValueNull("downend", 11L);
		setValueNull("downcode", 11L);
	}

	/** A new work order: class, status and the reporting person; a task also takes its parent. */
	public void add() throws MXException, RemoteException {
		// Class and status take the external value of the internal defaults WORKORDER and WAPPR.
		setValue("woclass", getTranslator().toExternalDefaultValue("WOCLASS", "WORKORDER", this), 11L);
		setValue("status", getTranslator().toExternalDefaultValue("WOSTATUS", "WAPPR", this), 11L);
		setValue("reportedby", getUserInfo().getUserName(), 11L);
		MboRemote owner = getOwner();
		// Only a work order owner makes the new row its child. Site and organization are copied
		// because the parent lookups match on parent and siteid together.
		if (owner != null && owner.isBasedOn("WORKORDER")) {
			setValue("parent", owner.getString("wonum"), 11L);
			setValue("siteid", owner.getString("siteid"), 11L);
			setValue("orgid", owner.getString("orgid"), 11L);
		}
	}

	protected StatusHandler getStatusHandler() {
		return new StatusHandler(this);
	}

	protected MboSetRemote getStatusHistory() throws MXException, RemoteException {
		return getMboSet("WOSTATUS");
	}

	public String getStatusListName() {
		return "WOSTATUS";
	}

	/**
	 * The work order the tasks hang under: the owner when it is the parent, else the stored
	 * parent; a work order without a parent is its own parent.
	 */
	public MboRemote getParentMbo() throws MXException, RemoteException {
		if (isNull("parent"))
			return this;
		MboRemote owner = getOwner();
		// The owner is preferred over the row read through PARENT, so its in-memory state is used.
		if (owner != null && owner.isBasedOn("WORKORDER") && owner.getString("wonum").equals(getString("parent")))
			return owner;
		MboRemote parent = getMboSet("PARENT").getMbo(0);
		// A parent number with no matching row falls back to this work order.
		return parent == null ? this : parent;
	}

	/** Whether a job plan is being applied to this work order, which then sets the task ids itself. */
	public boolean applyingJobPlan() throws MXException, RemoteException {
		return applyingJobPlan;
	}

	/** Whether this work order is creating its child work orders right now. */
	public boolean IsCreatingChild() throws MXException, RemoteException {
		return creatingChild;
	}

	/**
	 * The next task id among the parent's tasks, stored ones and those added to it in memory: the
	 * highest one plus the step.
	 */
	public void generateTaskID() throws MXException, RemoteException {
		MboRemote parent = getParentMbo();
		int max = 0;
		// WOACTIVITY is taken only when it is already open, so rows added there count without a
		// new query. The set may be null.
		MboSetRemote[] sets = { parent.getMboSet("CHILDREN"), ((Mbo) parent).getInstanciatedMboSet("WOACTIVITY") };
		// A work order that is its own parent skips the scan, so its id becomes 10.
		for (int k = 0; parent != this && k < sets.length; k++) {
			MboRemote child;
			for (int i = 0; sets[k] != null && (child = sets[k].getMbo(i)) != null; i++)
				if (child != this && !child.isNull("taskid"))
					max = Math.max(max, child.getInt("taskid"));
		}
		// Left alone while CHILDREN has changes to save.
		if (parent != this && !parent.getMboSet("CHILDREN").toBeSaved())
			parent.getMboSet("CHILDREN").reset();	// read anew by the next user, after saves to come
		// The highest id is rounded down to the step, then one step is added: 25 gives 30, 30
		// gives 40, and none gives 10.
		setValue("taskid", (max / TASKSTEP + 1) * TASKSTEP, 11L);
	}

	/** Whether any actual cost has been charged to the work order. */
	public boolean hasActuals() throws MXException, RemoteException {
		// Any nonzero amount counts as charged, negative ones included.
		return getDouble("actlabcost") != 0 || getDouble("actmatcost") != 0 || getDouble("acttoolcost") != 0
				|| getDouble("actservcost") != 0;
	}

	public boolean hasSafetyPlan() throws MXException, RemoteException {
		return !isNull("safetyplanid");
	}

	/** The safety plan of the work order's job plan, "" when it has none. */
	public String getSafetyPlanID() throws MXException, RemoteException {
		return getString("jobplan.safetyplanid");
	}

	public void removeSafetyPlan() throws MXException, RemoteException {
		setValueNull("safetyplanid", 11L);
	}

	/**
	 * Carries a new asset or location over: the priority of the asset, else of the location, and
	 * the safety plan of the job plan unless the present one is kept.
	 */
	public void applyAssetLoc(boolean keepSafetyPlan) throws MXException, RemoteException {
		// The asset's priority is used only when it is not null; otherwise the location's, which
		// may be empty.
		String priority = !isNull("asset.priority") ? getString("asset.priority") : getString("location.priority");
		// An empty priority nulls the field instead of storing an empty string.
		if (priority.length() == 0)
			setValueNull("assetlocpriority", 11L);
		else
			setValue("assetlocpriority", priority, 11L);
		// Without a job plan the safety plan stays as it is, whatever keepSafetyPlan says.
		if (!keepSafetyPlan && !isNull("jpnum"))
			setValue("safetyplanid", getSafetyPlanID(), 11L);
	}

	/**
	 * Drops the pending asset moves and attribute updates of the old asset or location: the move
	 * flag of the primary asset row and the attribute update rows.
	 */
	public void clearMoveandDeleteAttrUpdate() throws MXException, RemoteException {
		MboRemote primary = getMboSet("LINEARRELATED").getMbo(0);
		// A missing primary row is allowed. The flag is written only when it is set.
		if (primary != null && primary.getBoolean("performmoveto"))
			primary.setValue("performmoveto", false, 11L);
		getMboSet("AUTOATTRUPDATE").deleteAll(2L);
	}

	/** Drops the contract rows of the work order that belong to another asset or location. */
	public void updateWarrantyContracts() throws MXException, RemoteException {
		MboSetRemote contracts = getMboSet("WOCONTRACT");
		MboRemote c;
		for (int i = 0; (c = contracts.getMbo(i)) != null; i++) {
			// A null asset or location on the contract matches any. Only a differing non-null
			// value deletes the row.
			boolean otherAsset = !c.isNull("assetnum") && !c.getString("assetnum").equals(getString("assetnum"));
			boolean otherLoc = !c.isNull("location") && !c.getString("location").equals(getString("location"));
			if (otherAsset || otherLoc)
				c.delete(2L);
		}
	}

	/**
	 * Uses the same LINEARFIELDS list as the read-only method below, so a field added there is
	 * handled by both.
	 */
	public void clearPrimaryLinearAssetFields(MultiAssetLocCIRemote multiAsset) throws MXException, RemoteException {
		for (int i = 0; i < LINEARFIELDS.length; i++)
			multiAsset.setValueNull(LINEARFIELDS[i], 11L);
	}

	public void setPrimaryLinearAssetFieldsReadOnly(MultiAssetLocCIRemote multiAsset, boolean readOnly) throws MXException, RemoteException {
		multiAsset.setFieldFlag(LINEARFIELDS, 7L, readOnly);
	}

	/** Gives the primary asset row the asset, location and CI of the work order. */
	public void copyWOFieldsToMultiAsset(MultiAssetLocCIRemote multiAsset) throws MXException, RemoteException {
		String[] fields = { "assetnum", "location", "cinum", "siteid", "orgid" };
		for (int i = 0; i < fields.length; i++)
			multiAsset.setValue(fields[i], getString(fields[i]), 11L);
	}

	/** The rows of the related set that are already in memory and not deleted; none when it is not open. */
	public Vector getMboDataSet(String relationship) throws MXException, RemoteException {
		Vector rows = new Vector();
		MboSetRemote set = getInstanciatedMboSet(relationship);
		MboRemote row;
		for (int i = 0; set != null && (row = set.getMbo(i)) != null; i++)
			if (!row.toBeDeleted())
				rows.addElement(row);
		return rows;
	}

	/** Writes the work view row of this work order after it has been committed. */
	public void updateWorkview() throws MXException, RemoteException {
		// woclass is the view class, so work orders of different classes with the same number get
		// separate rows.
		writeWorkview(this, "wonum", getString("woclass"));
	}

	/**
	 * Adds or updates the WORKVIEW row of the record (class and key), the list of open work that
	 * the start center shows, with the record's description, status, site and owner, its unique id
	 * and the application whose main object it is.
	 */
	public static void writeWorkview(Mbo record, String keyAttribute, String recordClass) throws MXException, RemoteException {
		// The view is read and written as the system user, in a set of its own that is saved here.
		MboSetRemote view = MXServer.getMXServer().getMboSet("WORKVIEW", MXServer.getMXServer().getSystemUserInfo());
		// Exact match, so a key is not matched as part of a longer one.
		view.setQbeExactMatch(true);
		view.setQbe("class", recordClass);
		view.setQbe("recordkey", record.getString(keyAttribute));
		view.reset();
		MboRemote row = view.getMbo(0);
		// Key, owner id and application are written only when the row is created. Later calls
		// update just the fields below.
		if (row == null) {
			row = view.add(2L);
			row.setValue("class", recordClass, 11L);
			row.setValue("recordkey", record.getString(keyAttribute), 11L);
			row.setValue("ownerid", record.getUniqueIDValue(), 11L);
			SqlFormat sqf = new SqlFormat("maintbname = :1");
			sqf.setObject(1, "MAXAPPS", "MAINTBNAME", record.getName());
			MboSetRemote apps = record.getMboSet("$WORKVIEWAPP", "MAXAPPS", sqf.format());
			// When no application has this object as its main table, the row is left without an
			// app.
			if (!apps.isEmpty())
				row.setValue("app", apps.getMbo(0).getString("app"), 11L);
		}
		String[] fields = { "description", "status", "siteid", "orgid", "owner" };
		for (int i = 0; i < fields.length; i++) {
			// Attributes the record's object lacks are skipped, which lets tickets and work orders
			// share this method.
			if (record.getMboSetInfo().getMboValueInfo(fields[i]) != null)
				row.setValue(fields[i], record.getString(fields[i]), 11L);
		}
		view.save();
	}

	/** This work order, or the one of the number in its site (a work order combined into it). */
	public MboRemote getWoFromCombined(String wonum) throws MXException, RemoteException {
		// A null number, or this work order's own number, returns this row without a query; an
		// unknown number returns it too.
		if (wonum == null || wonum.equals(getString("wonum")))
			return this;
		psdi.mbo.SqlFormat sqf = new psdi.mbo.SqlFormat(this, "wonum = :1 and siteid = :siteid");
		sqf.setObject(1, "WORKORDER", "WONUM", wonum);
		MboRemote wo = getMboSet("$combinedwo", "WORKORDER", sqf.format()).getMbo(0);
		return wo == null ? this : wo;
	}

	/** The description of the work order's class (WOCLASS value list), else the class itself. */
	public String getWOClassDescription(MboRemote wo) throws MXException, RemoteException {
		psdi.mbo.SqlFormat sqf = new psdi.mbo.SqlFormat(wo, "domainid = 'WOCLASS' and value = :woclass");
		MboRemote syn = wo.getMboSet("$woclassdesc", "SYNONYMDOMAIN", sqf.format()).getMbo(0);
		return syn == null || syn.isNull("description") ? wo.getString("woclass") : syn.getString("description");
	}

	/** Adds the cost of received services to the actual service cost (an invoice's lines). */
	public void incrActServCost(double cost) throws MXException, RemoteException {
		// Adds to the current value, so repeated calls accumulate and a negative cost lowers it.
		setValue("actservcost", getDouble("actservcost") + cost, NOACCESSCHECK | NOVALIDATION_AND_NOACTION);
	}

	/** Whether a history work order has been opened for changes (edit history). */
	private boolean inEditHistory = false;

	/** Whether the last check of stopTimer asks the user to confirm the labor record. */
	private boolean popupOnStopTimer = false;

	/** The fields a copy of the work order leaves out; cleared before tasks are picked. */
	private HashSet skipCopyFields = new HashSet();

	/** A work order can be deleted while it waits for approval and nothing has been charged to it. */
	public void canDelete() throws MXException, RemoteException {
		// Compared as an internal status, so any synonym of WAPPR allows deletion.
		if (!"WAPPR".equals(getTranslator().toInternalString("WOSTATUS", getString("status"))) || hasActuals())
			throw new MXApplicationException("workorder", "cannotDeleteWO", new Object[] { getString("wonum") });
	}

	/** Deletes the work order with its tasks. */
	public void handleTasks() throws MXException, RemoteException {
		deleteAll(getMboSet("CHILDREN"));
		delete();
	}

	/** Deletes the work order with its tasks and its child work orders (with theirs). */
	public void handleChildren() throws MXException, RemoteException {
		MboSetRemote children = getMboSet("CHILDNOTASK");
		MboRemote child;
		for (int i = 0; (child = children.getMbo(i)) != null; i++)
			((WO) child).handleChildren();
		handleTasks();
	}

	/** Deletes the work order with its tasks; its child work orders lose their parent. */
	public void orphan() throws MXException, RemoteException {
		MboSetRemote children = getMboSet("CHILDNOTASK");
		MboRemote child;
		for (int i = 0; (child = children.getMbo(i)) != null; i++)
			child.setValueNull("parent", 11L);
		handleTasks();
	}

	private static void deleteAll(MboSetRemote set) throws MXException, RemoteException {
		MboRemote m;
		for (int i = 0; (m = set.getMbo(i)) != null; i++)
			m.delete(11L);
	}

	/** Opens a history work order for changes; refused for one not in history. */
	public void editHistory() throws MXException, RemoteException {
		if (!getBoolean("historyflag"))
			throw new MXApplicationException("workorder", "NotHistory", new Object[] { getString("wonum") });
		setFlag(7L, false);
		// Held on this object only. A fresh load sets the flag again in init.
		inEditHistory = true;
	}

	public boolean isWOInEditHist() throws MXException, RemoteException {
		return inEditHistory;
	}

	/** Takes the job plan off the work order with the tasks it brought; false when it had none. */
	public boolean removeWorkPlan() throws MXException, RemoteException {
		if (isNull("jpnum"))
			return false;
		deleteAll(getMboSet("CHILDREN"));
		setValueNull("jpnum", 11L);
		return true;
	}

	/** Removes the safety plan the user confirmed to remove; false when there is none. */
	public boolean userVerifiedRemoveSafetyPlan() throws MXException, RemoteException {
		if (!hasSafetyPlan())
			return false;
		removeSafetyPlan();
		return true;
	}

	/** Meter readings need an asset or a location on the work order. */
	public void canEnterMeterReadings() throws MXException, RemoteException {
		if (isNull("assetnum") && isNull("location"))
			throw new MXApplicationException("workorder", "noAssetLocMeter");
	}

	/** Downtime is reported against the work order's asset. */
	public void canReportDowntime() throws MXException, RemoteException {
		if (isNull("assetnum"))
			throw new MXApplicationException("workorder", "noAssetDowntime");
	}

	/** The signed-in user takes the work order over: owner is the user, the owner group is cleared. */
	public void ownership() throws MXException, RemoteException {
		setValue("owner", getUserInfo().getUserName(), 2L);
		setValueNull("ownergroup", 2L);
	}

	/** Starts the user's labor timer on the work order (an active LABTRANS row). */
	public void startTimer() throws MXException, RemoteException {
		// One active timer per user and work order; a second start is refused.
		if (activeTimer() != null)
			throw new MXApplicationException("workorder", "TimerActive");
		// 1=0 yields an empty set to add to, without reading any rows.
		MboRemote lt = getMboSet("$TIMER", "LABTRANS", "1=0").add();
		lt.setValue("refwo", getString("wonum"), 11L);
		lt.setValue("siteid", getString("siteid"), 11L);
		// The user name serves as the labor code.
		lt.setValue("laborcode", getUserInfo().getUserName(), 11L);
		lt.setValue("startdate", MXServer.getMXServer().getDate(), 11L);
		lt.setValue("timerstatus", "ACTIVE", 11L);
	}

	private MboRemote activeTimer() throws MXException, RemoteException {
		SqlFormat sqf = new SqlFormat(this, "refwo = :wonum and siteid = :siteid and laborcode = :1 and timerstatus = 'ACTIVE'");
		sqf.setObject(1, "LABTRANS", "LABORCODE", getUserInfo().getUserName());
		MboSetRemote timers = getMboSet("$ACTIVETIMER", "LABTRANS", sqf.format());
		timers.reset();	// read anew: the timer may have been started since the set was read
		return timers.getMbo(0);
	}

	public void stopTimer() throws MXException, RemoteException {
		stopTimer(null, true);
	}

	/**
	 * Stops the user's timer: without finish it only checks it (a timer started on an earlier day
	 * needs the user's confirmation of the labor record); with finish the row gets its end and hours.
	 */
	public void stopTimer(String memo, boolean finish) throws MXException, RemoteException {
		MboRemote lt = activeTimer();
		if (lt == null)
			throw new MXApplicationException("workorder", "NoActiveTimer");
		Date now = MXServer.getMXServer().getDate();
		Date start = lt.getDate("startdate");
		if (!finish) {
			// Days are counted as UTC epoch days, not local ones: 23:30 to 00:10 UTC counts as two
			// days.
			popupOnStopTimer = start.getTime() / 86400000L != now.getTime() / 86400000L;
			// A check only: the timer stays active and nothing is written.
			return;
		}
		lt.setValue("finishdate", now, 11L);
		// Hours come from the millisecond gap: 09:00 to 11:15 gives 2.25.
		lt.setValue("regularhrs", (now.getTime() - start.getTime()) / 3600000.0, 11L);
		lt.setValue("timerstatus", "COMPLETE", 11L);
		if (memo != null)
			lt.setValue("memo", memo, 11L);
		// Cleared, so a later caller does not see the answer of an earlier check.
		popupOnStopTimer = false;
	}

	public boolean needPopupOnStopTimer() throws MXException, RemoteException {
		return popupOnStopTimer;
	}

	/**
	 * The open work orders reported on the same asset (else location) of the site, other than this
	 * one; null when the work order names neither.
	 */
	public MboSetRemote getSimilarWorkOrders() throws MXException, RemoteException {
		if (isNull("assetnum") && isNull("location"))
			return null;
		// The asset is preferred; the location is compared only when there is no asset. Tasks and
		// history records are left out.
		String where = (isNull("assetnum") ? "location = :location" : "assetnum = :assetnum")
				+ " and siteid = :siteid and wonum <> :wonum and historyflag = 0 and istask = 0";
		return getMboSet("$SIMILARWO", "WORKORDER", new SqlFormat(this, where).format());
	}

	/**
	 * A follow-up work order on the same asset and location, naming this one as its origin; it is
	 * saved (with this one) so that it can be opened by its unique id.
	 */
	public MboRemote createWorkorder() throws MXException, RemoteException {
		MboSetRemote set = getMboSet("$FOLLOWUP", "WORKORDER", "1=0");
		// Set before add, so the new row is created in this work order's site and organization.
		set.setInsertSite(getString("siteid"));
		set.setInsertOrg(getString("orgid"));
		MboRemote wo = set.add();
		// add() fills parent from a work order owner; it is cleared here so the follow-up is not a
		// child.
		wo.setValueNull("parent", 11L);	// added under this one, but no child of it
		String[] fields = { "description", "assetnum", "location" };
		for (int i = 0; i < fields.length; i++)
			if (!isNull(fields[i]))
				wo.setValue(fields[i], getString(fields[i]), 11L);
		wo.setValue("origrecordid", getString("wonum"), 11L);
		wo.setValue("origrecordclass", getString("woclass"), 11L);
		set.save();
		return wo;
	}

	public void clearSkipCopyFields() throws MXException, RemoteException {
		skipCopyFields.clear();
	}

	/**
	 * A duplicate keeps the new work order number its row was given; when its duplicate flag says
	 * DUPCHILDREN, the child work orders and tasks are copied under it as well.
	 */
	public MboRemote duplicate() throws MXException, RemoteException {
		// WONUM is left out of the copy. The finally block removes it again even when duplicating
		// fails.
		skipCopyFields.add("WONUM");
		try {
			MboRemote copy = super.duplicate();
			if (!isNull("dupflag") && "DUPCHILDREN".equals(getTranslator().toInternalString("WODUPFLAG", getString("dupflag")))) {
				MboSetRemote children = getMboSet("$HASCHILDREN", "WORKORDER", "parent = :wonum and siteid = :siteid");
				// Each child found by the $HASCHILDREN query is copied under the copy through that
				// row's $DUPCHILDREN set.
				for (int i = 0; children.getMbo(i) != null; i++) {
					((WO) children.getMbo(i)).skipCopyFields.add("WONUM");
					children.getMbo(i).copy(copy.getMboSet("$DUPCHILDREN", "WORKORDER", "parent = :wonum and siteid = :siteid"));
				}
			}
			return copy;
		} finally {
			skipCopyFields.remove("WONUM");
		}
	}

	protected boolean skipCopyField(MboValueInfo mvi) throws MXException, RemoteException {
		// Attribute names are compared in upper case, as WONUM is added to the set.
		return skipCopyFields.contains(mvi.getAttributeName().toUpperCase());
	}
}

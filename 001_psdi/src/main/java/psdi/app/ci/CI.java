/*
 * Implements the business object for a configuration item (CI) record. On load it locks reference
 * fields that conflict with whichever asset, location, item or service is already set; it stamps
 * change date and user on add and modify, and clears dependent site, org and itemset fields on
 * save. Delete, undelete and status change cascade across the CHILDCI relation records to the CI
 * at the other end, sharing a Hashtable of visited cinum values so that each CI in a cycle is
 * handled once. A parent sets childCIFlag and parentcinum on each child before cascading, which
 * tells the child which relation rows to keep. It also adds the CI to collections and creates work
 * orders, changes, releases, service requests, problems and incidents linked to it, each saved in
 * its own set.
 */
package psdi.app.ci;

import java.rmi.RemoteException;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

import psdi.app.ticket.Ticket;
import psdi.app.workorder.AutoAttrUpdateRemote;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.MboValueInfo;
import psdi.mbo.SqlFormat;
import psdi.mbo.StatefulMbo;
import psdi.mbo.StatusHandler;
import psdi.security.UserInfo;
import psdi.server.AppService;
import psdi.server.MXServer;
import psdi.util.MXAccessException;
import psdi.util.MXApplicationException;
import psdi.util.MXApplicationYesNoCancelException;
import psdi.util.MXException;

public class CI extends StatefulMbo implements CIRemote {
	/**
	 * Set to true at the start of changeStatus and reset to false only when the superclass status
	 * change throws something other than a yes/no/cancel exception; while it is true, modify
	 * stamps this CI but does not push the stamps to parent CIs.
	 */
	private boolean changeStatus = false;

	public CI(MboSet ms) throws MXException, RemoteException {
		super(ms);
	}

	public void init() throws MXException {
		super.init();
		try {
			// Existing CIs lock the fields that conflict with whichever reference is already set
			if (!toBeAdded()) {
				// The four checks are independent, so flags add up: a record with both assetnum
				// and itemnum set gets the union of both groups of locked fields.
				if (!isNull("assetnum")) {
					setFieldFlag("itemsetid", 7L, true);
					setFieldFlag("location", 7L, true);
					setFieldFlag("itemnum", 7L, true);
					setFieldFlag("service", 7L, true);
					setFieldFlag("servicegroup", 7L, true);
				}
				// cilocation is locked only when an asset is also set; a CI with a location or an
				// item alone keeps cilocation as it is.
				if ((!isNull("assetnum")) && (!isNull("cilocation"))) {
					setFieldFlag("cilocation", 7L, true);
				}
				if (!isNull("location")) {
					setFieldFlag("itemsetid", 7L, true);
					setFieldFlag("assetnum", 7L, true);
					setFieldFlag("itemnum", 7L, true);
					setFieldFlag("service", 7L, true);
					setFieldFlag("servicegroup", 7L, true);
				}
				if (!isNull("itemnum")) {
					setFieldFlag("assetnum", 7L, true);
					setFieldFlag("location", 7L, true);
					setFieldFlag("service", 7L, true);
					setFieldFlag("servicegroup", 7L, true);
				}
				if (!isNull("service")) {
					setFieldFlag("assetnum", 7L, true);
					setFieldFlag("location", 7L, true);
					setFieldFlag("itemnum", 7L, true);
				}
			}
		} catch (Exception localException) {
		}
	}

	public void add() throws MXException, RemoteException {
		// The server date is read once, so a new CI starts with changedate and statusdate exactly
		// equal.
		Date currentDT = MXServer.getMXServer().getDate();
		setValue("changedate", currentDT, 11L);
		setValue("changeby", getUserInfo().getUserName(), 11L);
		setValue("statusdate", currentDT, 11L);
	}

	public void save() throws MXException, RemoteException {
		// The clean-up runs after super.save(). For example, with assetnum, location and
		// cilocation all null, the site and org are nulled; itemsetid is kept while either itemnum
		// or service remains; servicegroup is cleared only when service is null.
		super.save();
		if ((isNull("assetnum")) && (isNull("location")) && (isNull("cilocation"))) {
			setValueNull("assetlocsiteid", 11L);
			setValueNull("assetlocorgid", 11L);
		}
		if ((isNull("itemnum")) && (isNull("service"))) {
			setValueNull("itemsetid", 11L);
		}
		if (isNull("service")) {
			setValueNull("servicegroup", 11L);
		}
	}

	// Propagates the change date / user up to the first parent whose relation rule allows it
	protected void getParentCIsAndModify(Date changedate, String changeby) throws MXException, RemoteException {
		// Relation records are read by index until getMbo returns null, and only the first row of
		// each CIRELATIONRELATIONRULE set is consulted. A null changedate or changeby leaves that
		// field on the parent untouched, which lets modify push date and user in two separate
		// calls.
		int i = 0;
		CIRelation relatedParentCI = null;
		MboSetRemote ciRelationRulesSet;
		MboRemote ciRelationRule;
		MboSetRemote relatedParentCISet = getMboSet("RELATEDPARENTCI");
		if (!relatedParentCISet.isEmpty()) {
			while ((relatedParentCI = (CIRelation) relatedParentCISet.getMbo(i)) != null) {
				ciRelationRulesSet = relatedParentCI.getMboSet("CIRELATIONRELATIONRULE");
				if (!ciRelationRulesSet.isEmpty()) {
					ciRelationRule = ciRelationRulesSet.getMbo(0);
					if (ciRelationRule.getBoolean("propagatechange")) {
						CI parentCI = (CI) relatedParentCI.getMboSet("PARENTCI").getMbo(0);
						// A parent value already modified in this transaction is not overwritten,
						// so an explicit edit on the parent takes precedence over the propagated
						// stamp.
						if ((changedate != null) && (!parentCI.getMboValue("changedate").isModified())) {
							parentCI.setValue("changedate", changedate, 2L);
						}
						if ((changeby != null) && (!parentCI.getMboValue("changeby").isModified())) {
							parentCI.setValue("changeby", changeby, 2L);
						}
						// The recursion climbs from this parent, and the break then stops the
						// loop, so at most one parent per level is stamped even when several
						// relations allow propagation.
						parentCI.getParentCIsAndModify(changedate, changeby);
						break;
					}
				}
				i++;
			}
		}
	}

	/**
	 * Guards modify so that stamping and propagation happen only on the first modify call for this
	 * object; nothing in this class sets it back to false.
	 */
	boolean isModified = false;

	/**
	 * Date and user are handled separately: if a caller has already set changedate but not
	 * changeby, only changeby is stamped, and only it is pushed to parents through a call with a
	 * null date.
	 */
	public void modify() throws MXException, RemoteException {
		if (!this.isModified) {
			this.isModified = true;
			if (!getMboValue("changedate").isModified()) {
				setValue("changedate", ((AppService) getMboServer()).getMXServer().getDate(), 2L);
				// During a status change (changeStatus true) this CI is still stamped, but its
				// parents are not.
				if (!this.changeStatus) {
					getParentCIsAndModify(((AppService) getMboServer()).getMXServer().getDate(), null);
				}
			}
			if (!getMboValue("changeby").isModified()) {
				setValue("changeby", getUserInfo().getUserName(), 2L);
				if (!this.changeStatus) {
					getParentCIsAndModify(null, getUserInfo().getUserName());
				}
			}
		}
	}

	/**
	 * Status history rows come from the CISTATUS relationship of this record.
	 */
	protected MboSetRemote getStatusHistory() throws MXException, RemoteException {
		return getMboSet("CISTATUS");
	}

	/**
	 * A new handler is built on each call, bound to this CI.
	 */
	protected StatusHandler getStatusHandler() {
		return new CIStatusHandler(this);
	}

	public String getStatusListName() {
		return "CISTATUS";
	}

	/**
	 * Static flag shared by all CI objects; it is set by loadSkipFieldCopyHashSet, which duplicate
	 * calls only while this is false.
	 */
	private static boolean isHashSetLoaded = false;
	/**
	 * HashSet.contains is case-sensitive, so a field is skipped only when its name matches one of
	 * these uppercase entries exactly.
	 */
	protected static HashSet<String> skipFieldCopy = new HashSet();

	protected static void loadSkipFieldCopyHashSet() throws MXException, RemoteException {
		// The flag is set before the names are added; a repeat call is harmless, because HashSet
		// ignores duplicate entries.
		isHashSetLoaded = true;

		skipFieldCopy.add("CINUM");
		skipFieldCopy.add("CHANGEBY");
		skipFieldCopy.add("CHANGEDATE");
		skipFieldCopy.add("STATUS");
	}

	protected boolean skipCopyField(MboValueInfo mvi) throws RemoteException, MXException {
		// Returns true for the key, the change stamps and the status, so a duplicated CI does not
		// take these four values from the source.
		if (skipFieldCopy.contains(mvi.getName())) {
			return true;
		}
		return false;
	}

	public MboRemote duplicate() throws MXException, RemoteException {
		// The skip list is filled before copy() runs, so the four names are already present when
		// the copy is made.
		if (!isHashSetLoaded) {
			loadSkipFieldCopyHashSet();
		}
		MboRemote newCIRemote = copy();
		MboSetRemote myCISpecSetRemote = getMboSet("CISPECCLASS");
		// Specification rows are copied as a separate step into the new record's own CISPECCLASS
		// set.
		myCISpecSetRemote.copy(newCIRemote.getMboSet("CISPECCLASS"));

		return newCIRemote;
	}

	/**
	 * Set by the parent on a child before cascading; when true, deleteAssociatedRecords keeps the
	 * relation rows that point at parentcinum instead of deleting all of them.
	 */
	private boolean childCIFlag = false;
	/**
	 * cinum of the CI whose delete or undelete reached this one; it is null for a CI handled
	 * directly.
	 */
	private String parentcinum = null;

	protected void getChildCIsAndDelete(long accessModifier) throws MXException, RemoteException {
		Hashtable<String, String> cisToBeDeleted = new Hashtable();
		// Seeding the table with this CI's own number stops any relation that leads back to it
		// from being followed.
		cisToBeDeleted.put(getString("cinum"), getString("cinum"));
		getChildCIsAndDelete(accessModifier, cisToBeDeleted);
	}

	protected void getChildCIsAndDelete(long accessModifier, Hashtable<String, String> cisToBeDeleted)
			throws MXException, RemoteException {
		int i = 0;
		MboRemote relationship = null;
		MboSetRemote childRelationshipsSet = getMboSet("CHILDCI");
		if (!childRelationshipsSet.isEmpty()) {
			// The index is advanced inside the getMbo call, so each relation row is read once and
			// the loop ends at the first null.
			while ((relationship = childRelationshipsSet.getMbo(i++)) != null) {
				CI childCI = null;
				// Picks the CI at the other end of the relation: viewed from A, a relation A→B
				// gives B, and viewed from B it gives A.
				if (!relationship.getString("sourceci").equals(getString("cinum"))) {
					childCI = (CI) relationship.getMboSet("SOURCECI").getMbo(0);
				} else {
					childCI = (CI) relationship.getMboSet("TARGETCI").getMbo(0);
				}
				// Keys and values are both cinum, so containsValue tests whether this CI has been
				// visited. The shared table keeps a cycle A→B→A from deleting A twice.
				if (!cisToBeDeleted.containsValue(childCI.getString("cinum"))) {
					childCI.childCIFlag = true;
					childCI.parentcinum = getString("cinum");
					childCI.delete(accessModifier, cisToBeDeleted);
				}
			}
		}
	}

	/**
	 * Joins the collection numbers from COLLECTDETAILS with commas, for example "C1,C2"; it
	 * returns an empty string when there are none, and callers test for that with length() != 0.
	 */
	protected String partOfCollection() throws MXException, RemoteException {
		int i = 0;
		StringBuffer collectionNums = new StringBuffer("");
		MboSetRemote collectDetailsSet = getMboSet("COLLECTDETAILS");
		MboRemote collectDetails = null;
		if (!collectDetailsSet.isEmpty()) {
			while ((collectDetails = collectDetailsSet.getMbo(i)) != null) {
				if (i != 0) {
					collectionNums.append(",");
				}
				collectionNums.append(collectDetails.getString("collectionnum"));

				i++;
			}
		}
		return collectionNums.toString();
	}

	/**
	 * Appends each distinct recordclass once, in the order first seen. For the classes A, A, B:
	 * i=0 adds "A", i=1 is skipped as already present, and i=2 adds ", B", which gives "A, B".
	 */
	protected void refMultiAssetLocCITables(MboSetRemote refMboSet, StringBuffer otherApps) throws MXException,
			RemoteException {
		MboRemote refMbo = null;
		Vector<String> appNames = new Vector();
		String recordClass = null;
		for (int i = 0; (refMbo = refMboSet.getMbo(i)) != null; i++) {
			recordClass = refMbo.getString("recordclass");
			if (!appNames.contains(recordClass)) {
				if (i != 0) {
					otherApps.append(", ");
				}
				appNames.addElement(recordClass);
				otherApps.append(refMbo.getString("recordclass"));
			}
		}
	}

	/**
	 * Any MULTIASSETLOCCI row blocks the delete, with an error naming the cinum and the
	 * referencing record classes.
	 */
	protected void checkOtherApplications() throws MXException, RemoteException {
		StringBuffer otherApps = new StringBuffer("");

		MboSetRemote multiAssetLocCISet = getMboSet("MULTIASSETLOCCI");
		if (!multiAssetLocCISet.isEmpty()) {
			refMultiAssetLocCITables(multiAssetLocCISet, otherApps);
		}

		if (otherApps.length() != 0) {
			Object[] params = { getString("cinum"), otherApps.toString() };
			throw new MXApplicationException("ci", "CIReferencedByProcessManagers", params);
		}
	}

	public void canDelete() throws MXException, RemoteException {
		if (toBeAdded()) {
			return;
		}
	}

	public void delete(long accessModifier) throws MXException, RemoteException {
		Hashtable<String, String> cisToBeDeleted = new Hashtable();
		// A top-level delete starts with an empty visited table; delete(long, Hashtable) adds this
		// CI to it.
		delete(accessModifier, cisToBeDeleted);
	}

	protected void delete(long accessModifier, Hashtable<String, String> cisToBeDeleted) throws MXException,
			RemoteException {
		boolean goAhead = true;

		// The reference check runs first, so a blocked CI throws before anything is marked
		// deleted.
		checkOtherApplications();

		if (getUserInfo().isInteractive()) {
			String collections = partOfCollection();
			if (collections.length() != 0) {
				Object[] params = { getString("cinum"), collections.toString() };
				UserInfo ui = getUserInfo();

				// The stored answer for this interaction id decides the outcome: -1 throws the
				// yes/no/cancel exception carrying the cinum and collection list, 4 stops the
				// delete without an error, and the other handled values let it go ahead.
				int userInput = MXApplicationYesNoCancelException.getUserInput("CIInteractionId1",
						MXServer.getMXServer(), ui);

				switch (userInput) {
				case -1:
					throw new MXApplicationYesNoCancelException("CIInteractionId1", "ci", "CINotdeleted", params);
				case 1:
					break;
				case 2:
					break;
				case 4:
					goAhead = false;
					break;
				case 8:
				}
			}
		}
		if (goAhead) {
			try {
				// This CI is recorded before its children are visited, so a child whose relation
				// leads back here stops at it.
				cisToBeDeleted.put(getString("cinum"), getString("cinum"));
				getChildCIsAndDelete(accessModifier, cisToBeDeleted);
			} catch (MXApplicationException mxae) {
				getChildCIsAndUndelete();
				throw mxae;
			}
			super.delete(accessModifier);
			deleteAssociatedRecords();
		}
	}

	/**
	 * Deletes each relation row that has neither end equal to parentcinum. For example, when
	 * parent P cascades to C, the row P→C is left alone here while C→D is deleted.
	 */
	protected void deleteIfNotMarkedForDelete(MboSetRemote relatedCISet) throws MXException, RemoteException {
		MboRemote relatedCI = null;
		for (int i = 0; (relatedCI = relatedCISet.getMbo(i)) != null; i++) {
			if ((!relatedCI.getString("sourceci").equals(this.parentcinum))
					&& (!relatedCI.getString("targetci").equals(this.parentcinum))) {
				relatedCI.delete(2L);
			}
		}
	}

	protected void deleteAssociatedRecords() throws MXException, RemoteException {
		MboSetRemote relatedCISet;
		// A CI deleted directly removes all of its relation and relation-history rows, while a
		// cascaded child keeps the rows linking it to its parent.
		if (this.childCIFlag) {
			relatedCISet = getMboSet("RELATEDCI");
			if (!relatedCISet.isEmpty()) {
				deleteIfNotMarkedForDelete(relatedCISet);
			}
		} else {
			getMboSet("RELATEDCI").deleteAll(2L);
		}

		MboSetRemote relatedCIHisSet;
		if (this.childCIFlag) {
			relatedCIHisSet = getMboSet("CIRELATIONHIS");
			if (!relatedCIHisSet.isEmpty()) {
				deleteIfNotMarkedForDelete(relatedCIHisSet);
			}
		} else {
			getMboSet("CIRELATIONHIS").deleteAll(2L);
		}
		// Collection membership, specifications, specification history, status history and
		// bookmarks are removed in every case.
		getMboSet("COLLECTDETAILS").deleteAll(2L);

		getMboSet("CISPEC").deleteAll(2L);

		getMboSet("CISPECHIS").deleteAll(2L);

		getMboSet("CISTATUS").deleteAll(2L);

		getMboSet("BOOKMARK").deleteAll(2L);
	}

	protected void getChildCIsAndChangeStatus(String status, Date date, String memo) throws MXException,
			RemoteException {
		int i = 0;
		MboRemote childCI = null;
		// The caller's status is turned into its internal value so that it can be compared with
		// the stored status of each related CI.
		String newStatus = getTranslator().toInternalString("CISTATUS", status);

		MboSetRemote childCISet = getMboSet("CHILDCI");
		if (!childCISet.isEmpty()) {
			while ((childCI = childCISet.getMbo(i)) != null) {
				// Each end that is not this CI is changed only if its status differs, so the
				// cascade, which recurses through changeStatus, stops at CIs that already have the
				// new status.
				if (!childCI.getString("sourceci").equals(getString("cinum"))) {
					CI sourceCI = (CI) childCI.getMboSet("SOURCECI").getMbo(0);
					if (!sourceCI.getString("status").equals(newStatus)) {
						sourceCI.changeStatus(status, date, memo);
					}
				}
				if (!childCI.getString("targetci").equals(getString("cinum"))) {
					CI targetCI = (CI) childCI.getMboSet("TARGETCI").getMbo(0);
					if (!targetCI.getString("status").equals(newStatus)) {
						targetCI.changeStatus(status, date, memo);
					}
				}
				i++;
			}
		}
	}

	public void changeStatus(String status, Date date, String memo) throws MXException, RemoteException {
		this.changeStatus = true;
		MboSet thisMboSet = (MboSet) getThisMboSet();
		MXException caughtException = null;
		// The parameters carry the status as the caller gave it, not the internal value.
		Object[] params = { getString("CINUM"), status };

		String newStatus = getTranslator().toInternalString("CISTATUS", status);

		// Decommissioning is refused while the CI belongs to any collection, and the error lists
		// those collections.
		if (newStatus.equals("DECOMMISSIONED")) {
			String collections = partOfCollection();
			if (collections.length() != 0) {
				Object[] params1 = { getString("cinum"), collections.toString() };
				throw new MXApplicationException("ci", "CannotDecommission", params1);
			}
		}
		try {
			super.changeStatus(status, date, memo);
		} catch (MXApplicationYesNoCancelException mxyesno) {
			throw mxyesno;
		} catch (Throwable thrownObject) {
			this.changeStatus = false;
			caughtException = new MXApplicationException("ci", "StatusChangeFailure", params, thrownObject);

			throw caughtException;
		}
		// The success warning goes on this record's set before the cascade, so it is kept even if
		// a related CI fails afterwards.
		thisMboSet.addWarning(new MXApplicationException("ci", "StatusChangeSuccess", params));

		getChildCIsAndChangeStatus(status, date, memo);
	}

	public void generateAutoKey() throws RemoteException, MXException {
		// A key is generated only for a new record whose cinum is still empty and editable, so a
		// key the user typed in is kept; an existing record throws an access error naming this
		// object.
		if (toBeAdded()) {
			MboValue cinumValue = getMboValue("cinum");
			if ((cinumValue.isNull()) && (!cinumValue.isReadOnly())) {
				cinumValue.autoKey();
			}
		} else {
			Object[] param = { getName() };
			throw new MXAccessException("access", "CantGenAutoKey", param);
		}
	}

	protected void checkAssetUniqueRule() throws MXException, RemoteException {
		// Looks for any CI with the same asset and site; the first match found is named in the
		// error.
		SqlFormat sqlformat = new SqlFormat(this, "assetnum=:1 and assetlocsiteid=:2");
		sqlformat.setObject(1, "ASSET", "ASSETNUM", getString("assetnum"));
		sqlformat.setObject(2, "SITE", "SITEID", getString("assetlocsiteid"));

		MboSetRemote ciSet = getMboSet("CI_assetSet", "CI", sqlformat.format());
		if (!ciSet.isEmpty()) {
			Object[] params = { getString("assetnum"), getString("assetlocsiteid"),
					ciSet.getMbo(0).getString("cinum") };
			throw new MXApplicationException("ci", "CIExistsForThisAsset", params);
		}
	}

	protected void checkLocationUniqueRule() throws MXException, RemoteException {
		// Same rule as checkAssetUniqueRule, applied to the location and site pair.
		SqlFormat sqlformat = new SqlFormat(this, "location=:1 and assetlocsiteid=:2");
		sqlformat.setObject(1, "LOCATIONS", "LOCATION", getString("location"));
		sqlformat.setObject(2, "SITE", "SITEID", getString("assetlocsiteid"));

		MboSetRemote ciSet = getMboSet("CI_locationSet", "CI", sqlformat.format());
		if (!ciSet.isEmpty()) {
			Object[] params = { getString("location"), getString("assetlocsiteid"),
					ciSet.getMbo(0).getString("cinum") };
			throw new MXApplicationException("ci", "CIExistsForThisLocation", params);
		}
	}

	public void clearClassification() throws RemoteException, MXException {
		setValueNull("classstructureid", 18L);
	}

	public void copyCollectionToCollectDetailsSet(MboSetRemote collectionSet) throws MXException, RemoteException {
		MboSetRemote CollectDetailsSet = getMboSet("COLLECTDETAILS");
		// Works on the records selected in the given collection set; rows added to COLLECTDETAILS
		// are not saved by this method.
		Vector selectedRecords = collectionSet.getSelection();
		MboRemote collectDetailMbo = null;
		MboRemote collectMbo = null;
		String cinum = getString("cinum");
		// The status is compared in its internal form, so any translated value of DECOMMISSIONED
		// is caught.
		String currentStatus = getTranslator().toInternalString("CISTATUS", getString("status"));
		if (currentStatus.equals("DECOMMISSIONED")) {
			Object[] param = { getString("cinum") };
			throw new MXApplicationException("collection", "DecommissionedCI", param);
		}

		for (int i = 0; i < selectedRecords.size(); i++) {
			collectMbo = (MboRemote) selectedRecords.elementAt(i);
			SqlFormat sqlformat = new SqlFormat(this, "collectionnum=:1 and cinum=:2");
			sqlformat.setObject(1, "COLLECTDETAILS", "COLLECTIONNUM", collectMbo.getString("collectionnum"));
			sqlformat.setObject(2, "COLLECTDETAILS", "CINUM", getString("cinum"));
			MboSetRemote coldetailsSet = getMboSet("Collection_DetailsSet", "COLLECTDETAILS", sqlformat.format());

			// Membership is checked through a separate query set for each selected collection; on
			// a duplicate, rows already added for earlier selections stay in COLLECTDETAILS.
			if (!coldetailsSet.isEmpty()) {
				Object[] params = { getString("cinum") };
				throw new MXApplicationException("collection", "CIRecordExists", params);
			}
			collectDetailMbo = CollectDetailsSet.add();
			collectDetailMbo.setValue("collectionnum", collectMbo.getString("collectionnum"));
			collectDetailMbo.setValue("cinum", cinum, 11L);
		}
	}

	public void createTicket(MboRemote tkMbo) throws MXException, RemoteException {
		// cinum and tcktci come from the ticket's owner rather than from this record, while
		// reportedbyid is the current user.
		tkMbo.setValue("cinum", tkMbo.getOwner().getString("cinum"), 2L);

		tkMbo.setValue("reportedbyid", getUserInfo().getUserName(), 2L);

		tkMbo.setValue("tcktci", tkMbo.getOwner().getString("cinum"), 2L);
	}

	public void createWO(MboRemote workorderMbo) throws MXException, RemoteException {
		workorderMbo.setValue("cinum", getString("cinum"), 2L);

		workorderMbo.setValue("reportedbyid", getUserInfo().getUserName(), 2L);

		// Unlike cinum, which comes from this record, woci is read from the work order's owner.
		workorderMbo.setValue("woci", workorderMbo.getOwner().getString("cinum"), 2L);
	}

	/**
	 * Only update rows with CompletedBy still null are applied, each through
	 * setCIAttributesForWO(AutoAttrUpdateRemote).
	 */
	public void setCIAttributesForWO(MboSetRemote autoAttrUpdateSet) throws MXException, RemoteException {
		int j = 0;

		if (!autoAttrUpdateSet.isEmpty()) {
			AutoAttrUpdateRemote autoAttrUpdate;
			while ((autoAttrUpdate = (AutoAttrUpdateRemote) autoAttrUpdateSet.getMbo(j)) != null) {
				if (autoAttrUpdate.isNull("CompletedBy")) {
					setCIAttributesForWO(autoAttrUpdate);
				}
				j++;
			}
		}
	}

	/**
	 * Every CISPECCLASS row whose assetattrid equals the update's attribute gets the new numeric,
	 * alphanumeric and table values; numvalue is nulled first, then set.
	 */
	protected void setCIAttributesForWO(AutoAttrUpdateRemote autoAttrUpdate) throws MXException, RemoteException {
		int k = 0;

		MboSetRemote ciSpecSet = getMboSet("CISPECCLASS");

		if (!ciSpecSet.isEmpty()) {
			MboRemote ciSpec;
			for (k = 0; (ciSpec = ciSpecSet.getMbo(k)) != null; k++) {
				if (ciSpec.getString("assetattrid").equals(autoAttrUpdate.getString("attribute"))) {
					ciSpec.setValueNull("numvalue", 11L);
					ciSpec.setValue("numvalue", autoAttrUpdate.getString("newnumvalue"), 3L);
					ciSpec.setValue("alnvalue", autoAttrUpdate.getString("newalnvalue"), 3L);
					ciSpec.setValue("tablevalue", autoAttrUpdate.getString("newtablevalue"), 3L);
				}
			}
		}
	}

	/**
	 * Unlike copyCollectionToCollectDetailsSet, the new row is added to the query set itself and
	 * saved at once.
	 */
	public void addCIToCollectDetails(String collectionNum) throws MXException, RemoteException {
		MXException caughtException = null;
		String cinum = getString("cinum");
		String currentStatus = getTranslator().toInternalString("CISTATUS", getString("status"));
		if (currentStatus.equals("DECOMMISSIONED")) {
			Object[] param = { getString("cinum") };
			caughtException = new MXApplicationException("collection", "DecommissionedCI", param);

			throw caughtException;
		}

		SqlFormat sqlformat = new SqlFormat(this, "collectionnum=:1 and cinum=:2");
		sqlformat.setObject(1, "COLLECTDETAILS", "COLLECTIONNUM", collectionNum);
		sqlformat.setObject(2, "COLLECTDETAILS", "CINUM", getString("cinum"));
		MboSetRemote coldetailsSet = getMboSet("Collection_DetailsSet", "COLLECTDETAILS", sqlformat.format());

		if (!coldetailsSet.isEmpty()) {
			Object[] params = { getString("cinum") };
			throw new MXApplicationException("collection", "CIRecordExists", params);
		}
		MboRemote collectDetailMbo = null;
		collectDetailMbo = coldetailsSet.add();
		collectDetailMbo.setValue("collectionnum", collectionNum);
		collectDetailMbo.setValue("cinum", cinum, 11L);
		coldetailsSet.save();
	}

	public MboRemote createWorkorder(String jpnum) throws MXException, RemoteException {
		// The work order is created in a new set from the server, under the current user's info,
		// and saved before it is returned.
		MboSet workorderSet = (MboSet) ((MboSet) getMboServer().getMboSet("WORKORDER", getUserInfo()));
		MboRemote workorderMbo = workorderSet.add();

		UserInfo userInfo = workorderMbo.getUserInfo();
		// The new record's user info is marked non-interactive before its values are set.
		userInfo.setInteractive(false);
		workorderMbo.setValue("cinum", getString("cinum"), 2L);

		workorderMbo.setValue("reportedbyid", getUserInfo().getUserName(), 2L);

		workorderMbo.setValue("woci", getString("cinum"), 2L);

		// A null or empty jpnum leaves the plan field unset.
		if ((jpnum != null) && (!jpnum.equals(""))) {
			workorderMbo.setValue("jpnum", jpnum, 2L);
		}
		workorderSet.save();
		return workorderMbo;
	}

	/**
	 * Same steps as createWorkorder, but on the WOCHANGE set.
	 */
	public MboRemote createChange(String jpnum) throws MXException, RemoteException {
		MboSet changeSet = (MboSet) ((MboSet) getMboServer().getMboSet("WOCHANGE", getUserInfo()));
		MboRemote changeMbo = changeSet.add();

		UserInfo userInfo = changeMbo.getUserInfo();
		userInfo.setInteractive(false);
		changeMbo.setValue("cinum", getString("cinum"), 2L);

		changeMbo.setValue("reportedbyid", getUserInfo().getUserName(), 2L);

		changeMbo.setValue("woci", getString("cinum"), 2L);
		if ((jpnum != null) && (!jpnum.equals(""))) {
			changeMbo.setValue("jpnum", jpnum, 2L);
		}
		changeSet.save();

		return changeMbo;
	}

	/**
	 * Same steps as createWorkorder, but on the WORELEASE set.
	 */
	public MboRemote createRelease(String jpnum) throws MXException, RemoteException {
		MboSet releaseSet = (MboSet) ((MboSet) getMboServer().getMboSet("WORELEASE", getUserInfo()));
		MboRemote releaseMbo = releaseSet.add();

		UserInfo userInfo = releaseMbo.getUserInfo();
		userInfo.setInteractive(false);
		releaseMbo.setValue("cinum", getString("cinum"), 2L);

		releaseMbo.setValue("reportedbyid", getUserInfo().getUserName(), 2L);

		releaseMbo.setValue("woci", getString("cinum"), 2L);
		if ((jpnum != null) && (!jpnum.equals(""))) {
			releaseMbo.setValue("jpnum", jpnum, 2L);
		}
		releaseSet.save();

		return releaseMbo;
	}

	/**
	 * A non-empty template id is looked up in TKTEMPLATE; if no template matches, the request is
	 * saved without one.
	 */
	public MboRemote createServiceRequest(String tickettemplateid) throws MXException, RemoteException {
		MboSet srSet = (MboSet) ((MboSet) getMboServer().getMboSet("SR", getUserInfo()));
		MboRemote srMbo = srSet.add();

		UserInfo userInfo = srMbo.getUserInfo();
		userInfo.setInteractive(false);
		srMbo.setValue("cinum", getString("cinum"), 2L);
		srMbo.setValue("reportedbyid", getUserInfo().getUserName(), 2L);
		srMbo.setValue("tcktci", getString("cinum"), 2L);
		if ((tickettemplateid != null) && (!tickettemplateid.equals(""))) {
			SqlFormat sqf = new SqlFormat(getUserInfo(), "templateid = :1");
			sqf.setObject(1, "tktemplate", "templateid", tickettemplateid);
			MboSetRemote templateSet = getMboSet("$tickettemplatefor use", "TKTEMPLATE", sqf.format());
			MboRemote templateMbo = templateSet.getMbo(0);
			if (templateMbo != null) {
				((Ticket) srMbo).applyTemplate(templateMbo);
			}
		}
		srSet.save();

		return srMbo;
	}

	/**
	 * Same steps as createServiceRequest, but on the PROBLEM set.
	 */
	public MboRemote createProblem(String tickettemplateid) throws MXException, RemoteException {
		MboSet probSet = (MboSet) ((MboSet) getMboServer().getMboSet("PROBLEM", getUserInfo()));
		MboRemote probMbo = probSet.add();

		UserInfo userInfo = probMbo.getUserInfo();
		userInfo.setInteractive(false);
		probMbo.setValue("cinum", getString("cinum"), 2L);
		probMbo.setValue("reportedbyid", getUserInfo().getUserName(), 2L);
		probMbo.setValue("tcktci", getString("cinum"), 2L);
		if ((tickettemplateid != null) && (!tickettemplateid.equals(""))) {
			SqlFormat sqf = new SqlFormat(getUserInfo(), "templateid = :1");
			sqf.setObject(1, "tktemplate", "templateid", tickettemplateid);
			MboSetRemote templateSet = getMboSet("$tickettemplatefor use", "TKTEMPLATE", sqf.format());
			MboRemote templateMbo = templateSet.getMbo(0);
			if (templateMbo != null) {
				((Ticket) probMbo).applyTemplate(templateMbo);
			}
		}
		probSet.save();
		return probMbo;
	}

	/**
	 * Same steps as createServiceRequest, but on the INCIDENT set.
	 */
	public MboRemote createIncident(String tickettemplateid) throws MXException, RemoteException {
		MboSet inctSet = (MboSet) ((MboSet) getMboServer().getMboSet("INCIDENT", getUserInfo()));
		MboRemote inctMbo = inctSet.add();

		UserInfo userInfo = inctMbo.getUserInfo();
		userInfo.setInteractive(false);
		inctMbo.setValue("cinum", getString("cinum"), 2L);
		inctMbo.setValue("reportedbyid", getUserInfo().getUserName(), 2L);
		inctMbo.setValue("tcktci", getString("cinum"), 2L);
		if ((tickettemplateid != null) && (!tickettemplateid.equals(""))) {
			SqlFormat sqf = new SqlFormat(getUserInfo(), "templateid = :1");
			sqf.setObject(1, "tktemplate", "templateid", tickettemplateid);
			MboSetRemote templateSet = getMboSet("$tickettemplatefor use", "TKTEMPLATE", sqf.format());
			MboRemote templateMbo = templateSet.getMbo(0);
			if (templateMbo != null) {
				((Ticket) inctMbo).applyTemplate(templateMbo);
			}
		}
		inctSet.save();
		return inctMbo;
	}

	public void undelete() throws MXException, RemoteException {
		// A top-level undelete starts with an empty visited table.
		Hashtable<String, String> cisToBeUndeleted = new Hashtable();
		undelete(cisToBeUndeleted);
	}

	public void undelete(Hashtable<String, String> cisToBeUndeleted) throws MXException, RemoteException {
		// This record is restored, then its associated rows; the CI is entered in the table only
		// after that, before its children are visited.
		super.undelete();

		undeleteAssociatedRecords();
		cisToBeUndeleted.put(getString("cinum"), getString("cinum"));
		getChildCIsAndUndelete(cisToBeUndeleted);
	}

	protected void undeleteAssociatedRecords() throws MXException, RemoteException {
		// Every row in each set is undeleted, including relation rows that a cascaded delete left
		// in place.
		getMboSet("RELATEDCI").undeleteAll();

		getMboSet("CIRELATIONHIS").undeleteAll();

		getMboSet("COLLECTDETAILS").undeleteAll();

		getMboSet("CISPEC").undeleteAll();

		getMboSet("CISPECHIS").undeleteAll();

		getMboSet("CISTATUS").undeleteAll();

		getMboSet("BOOKMARK").undeleteAll();
	}

	protected void getChildCIsAndUndelete() throws MXException, RemoteException {
		Hashtable<String, String> cisToBeUndeleted = new Hashtable();
		// Seeds the table with this CI so that the traversal does not come back to it; delete uses
		// this to roll back children after a failure.
		cisToBeUndeleted.put(getString("cinum"), getString("cinum"));
		getChildCIsAndUndelete(cisToBeUndeleted);
	}

	/**
	 * Mirrors getChildCIsAndDelete: takes the other end of each CHILDCI relation, marks it as a
	 * child of this CI, and undeletes it unless its cinum is already in the table.
	 */
	protected void getChildCIsAndUndelete(Hashtable<String, String> cisToBeUndeleted) throws RemoteException,
			MXException {
		int i = 0;
		MboRemote relationship = null;
		MboSetRemote childRelationshipsSet = getMboSet("CHILDCI");
		if (!childRelationshipsSet.isEmpty()) {
			while ((relationship = childRelationshipsSet.getMbo(i)) != null) {
				CI childCI = null;
				if (!relationship.getString("sourceci").equals(getString("cinum"))) {
					childCI = (CI) relationship.getMboSet("SOURCECI").getMbo(0);
				} else {
					childCI = (CI) relationship.getMboSet("TARGETCI").getMbo(0);
				}
				if (!cisToBeUndeleted.containsValue(childCI.getString("cinum"))) {
					childCI.childCIFlag = true;
					childCI.parentcinum = getString("cinum");
					childCI.undelete(cisToBeUndeleted);
				}
				i++;
			}
		}
	}
}

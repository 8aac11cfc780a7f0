/*
 * Manages an item's organization-level record, which belongs to an owning record such as an item,
 * a tool item or a service item, and carries a status lifecycle. init caches the owner and its
 * type flags and locks fields, and add and modifyAccounts then read them to fill defaults and
 * accounts. The check methods look through related sets and report whether any related record is
 * still open. changeStatus validates the change, applies it through the StatefulMbo parent and can
 * roll the new status down to child inventory rows. The rolldown choice it makes is kept in
 * rollChangeStatus and read back through isRollDown.
 */
package psdi.app.item;

import java.rmi.RemoteException;
import java.util.Date;

import psdi.app.contract.ContractLineRemote;
import psdi.app.contract.ContractRemote;
import psdi.app.contract.ContractSetRemote;
import psdi.app.inventory.InventoryRemote;
import psdi.app.inventory.InventorySetRemote;
import psdi.app.jobplan.JobItemRemote;
import psdi.app.jobplan.JobPlanRemote;
import psdi.app.jobplan.JobPlanSetRemote;
import psdi.app.mr.MRLineRemote;
import psdi.app.mr.MRRemote;
import psdi.app.mr.MRSetRemote;
import psdi.app.po.POLineRemote;
import psdi.app.po.PORemote;
import psdi.app.po.POSetRemote;
import psdi.app.pr.PRLineRemote;
import psdi.app.pr.PRRemote;
import psdi.app.pr.PRSetRemote;
import psdi.app.safety.HazardRemote;
import psdi.app.serviceitem.ServiceItemRemote;
import psdi.app.workorder.WORemote;
import psdi.app.workorder.WOSetRemote;
import psdi.app.workorder.WPItemRemote;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.mbo.StatefulMbo;
import psdi.mbo.StatusHandler;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * Business object for the object name ITEMORGINFO.
 */
public class ItemOrgInfo extends StatefulMbo implements ItemOrgInfoRemote {

    /**
     * Owning record, cached by init and read later by add and modifyAccounts; it stays null until
     * init has run.
     */
    MboRemote owner = null;
    boolean ownerIsItem = false;
    /**
     * Set when the owner implements HazardRemote.
     */
    boolean ownerIsService = false;
    boolean ownerIsServiceItem = false;
    boolean ownerIsToolItem = false;
    /**
     * Rolldown choice made by the last changeStatus call, after OBSOLETE has forced it on;
     * isRollDown returns it.
     */
    private boolean rollChangeStatus = false; 

    public ItemOrgInfo(MboSet ms) throws RemoteException {
        super(ms);
    }

    public String getProcess() {
        return "ITEMORGINFO";
    }

    /**
     * Gets status MboSet for the status list
     */
    protected MboSetRemote getStatusHistory() throws MXException, RemoteException {
        return getMboSet("ITEMORGSTATUS");
    }

    /**
     * Gets StatusHandler
     */
    protected StatusHandler getStatusHandler() {
        // Builds a new handler on every call; validateChangeStatus casts the result to
        // ItemOrgStatusHandler.
        return new ItemOrgStatusHandler(this);
    }

    /**
     * Gets the name of the status value list
     */
    public String getStatusListName() {
        return "ITEMSTATUS";
    }

    public void init() throws MXException {
        // The parent init runs first, so the owner and field flags are settled before the flags
        // below are applied.
        super.init();

        //check the owner type
        owner = getOwner();
        ownerIsItem = (owner instanceof ItemRemote);
        ownerIsService = (owner instanceof HazardRemote);
        ownerIsServiceItem = (owner instanceof ServiceItemRemote);
        ownerIsToolItem = (owner instanceof ToolItemRemote);

        //itemsetid is read only always !
        String[] alwaysReadOnly = { "itemsetid" };
        // itemsetid is locked whatever the owner type; add sets it without access checks.
        setFieldFlag(alwaysReadOnly, MboConstants.READONLY, true);

        String[] itemReadOnly = { "itemnum", "siteid", "toolrate", "glaccount", "controlacc", "status" };
        // If owner is an item, these fields are read-only.
        if (ownerIsItem) {
            // With an item as owner, these fields, status among them, are locked on this record.
            setFieldFlag(itemReadOnly, MboConstants.READONLY, true);
        }

        if (ownerIsToolItem) {
        	// vendor is only editable for outside tools
        	try {
        		// A non-outside tool gets a locked vendor field. If the remote read of outside
        		// fails, the vendor flag is left as it was.
        		if(!owner.getBoolean("outside")){
        		setFieldFlag("vendor", MboConstants.READONLY, true);
        		}
        		else{
        			setFieldFlag("vendor", MboConstants.READONLY, false);
        		}
        	} catch (RemoteException e) {
			}
        }
    }

    /**
     * Sets the default values and the field flags
     */
    public void add() throws MXException, RemoteException {
        if (owner != null) {
            // itemnum is copied from the owner with no access check, validation or field actions.
            setValue("itemnum", owner.getString("itemnum"), MboConstants.NOACCESSCHECK | MboConstants.NOVALIDATION_AND_NOACTION);
        }

        if (owner != null && ownerIsItem) {
            // Only an item owner supplies itemsetid; for any other owner, or no owner, the insert
            // item set from the user's profile is used.
            setValue("itemsetid", owner.getString("itemsetid"), MboConstants.NOACCESSCHECK | MboConstants.NOVALIDATION_AND_NOACTION);
        } else {
            setValue("itemsetid", this.getThisMboSet().getProfile().getInsertItemSet(), MboConstants.NOACCESSCHECK | MboConstants.NOVALIDATION_AND_NOACTION);

        }


        if (owner != null && ownerIsServiceItem) {
        }

        // Repeats the vendor flag rule from init for newly added rows.
        if (owner != null && ownerIsToolItem) {
        	// vendor is only editable for outside tools
        	if(!owner.getBoolean("outside")){
        	setFieldFlag("vendor", MboConstants.READONLY, true);
        	}
        	else{
        		setFieldFlag("vendor", MboConstants.READONLY, false);
        	}
        }

        // statusdate takes the server date before the parent add runs.
        setValue("statusdate", MXServer.getMXServer().getDate(), MboConstants.NOACCESSCHECK);

        super.add();
    }

    /**
     * Returns the "Person Organisation Criteria" of the owning set.
     */
    public String getPersonOrgCriteria() throws MXException, RemoteException {
        // This assumes the owning set is an ItemOrgInfoSet; any other set type throws
        // ClassCastException.
        ItemOrgInfoSet ioi = (ItemOrgInfoSet) getThisMboSet();
        return ioi.getPersonOrgCriteria();
    }

    public boolean checkWOExists() throws MXException, RemoteException {

        // Goes from work-plan item rows to their work orders. It returns true at the first work
        // order whose internal status is neither COMP nor CLOSE. For example, work orders with
        // COMP, CLOSE and WAPPR return true on the third; a work order with no rows in either set
        // returns false.
        MboSetRemote wpItemSet = this.getMboSet("WPITEM");
        if (wpItemSet.isEmpty() == false) {
            WPItemRemote wpItem = null;
            // The loop ends when getMbo returns null past the last row.
            for (int i = 0; (wpItem = (WPItemRemote) wpItemSet.getMbo(i)) != null; i++) {
                WOSetRemote woSet = (WOSetRemote) wpItem.getMboSet("WORKORDER");
                if (woSet.isEmpty() == false) {
                    WORemote wo = null;
                    for (int j = 0; (wo = (WORemote) woSet.getMbo(j)) != null; j++) {
                        String woStatus = wo.getString("status");
                        // The displayed status is translated to its internal value, so
                        // site-defined synonyms of COMP or CLOSE are matched too.
                        if (getTranslator().toInternalString("WOSTATUS", woStatus).equals("COMP")) {
                            continue;
                        } else if (getTranslator().toInternalString("WOSTATUS", woStatus).equals("CLOSE")) {
                            continue;
                        } else {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    public boolean checkInvBalancesExists() throws MXException, RemoteException {


        // Any inventory balance row at all counts, with no status filter.
        MboSetRemote invBalSet = this.getMboSet("INVBALANCES");
        if (invBalSet.isEmpty() == false) {
            return true;
        }
        return false;
    }

    public boolean checkAssetExists() throws MXException, RemoteException {
        // Any asset row counts, whatever its status.
        MboSetRemote assetSet = this.getMboSet("ASSET");

        if (assetSet.isEmpty() == false) {
            return true;
        }
        return false;

    }


    public boolean checkJPExists() throws MXException, RemoteException {


        // Returns true at the first job plan, reached through its job item rows, whose internal
        // status is anything other than INACTIVE.
        MboSetRemote jobItemSet = this.getMboSet("JOBITEM");
        if (jobItemSet.isEmpty() == false) {
            JobItemRemote jobItem = null;
            for (int i = 0; (jobItem = (JobItemRemote) jobItemSet.getMbo(i)) != null; i++) {
                JobPlanSetRemote jobPlanSet = (JobPlanSetRemote) jobItem.getMboSet("JOBPLAN");
                if (jobPlanSet.isEmpty() == false) {
                    JobPlanRemote jobPlan = null;
                    for (int j = 0; (jobPlan = (JobPlanRemote) jobPlanSet.getMbo(j)) != null; j++) {
                        String woStatus = jobPlan.getString("status");
                        if (getTranslator().toInternalString("JOBPLANSTATUS", woStatus).equals("INACTIVE")) {
                            continue;
                        } else {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    public boolean checkMRExists() throws MXException, RemoteException {


        // Returns true at the first material request, reached through its request lines, whose
        // internal status is neither CLOSE nor CAN.
        MboSetRemote mrLineSet = this.getMboSet("MRLine");
        if (mrLineSet.isEmpty() == false) {
            MRLineRemote mrLine = null;
            for (int i = 0; (mrLine = (MRLineRemote) mrLineSet.getMbo(i)) != null; i++) {
                MRSetRemote mrSet = (MRSetRemote) mrLine.getMboSet("MR");
                if (mrSet.isEmpty() == false) {
                    MRRemote mr = null;
                    for (int j = 0; (mr = (MRRemote) mrSet.getMbo(j)) != null; j++) {
                        String mrStatus = mr.getString("status");
                        if (getTranslator().toInternalString("MRSTATUS", mrStatus).equals("CLOSE")) {
                            continue;
                        } else if (getTranslator().toInternalString("MRSTATUS", mrStatus).equals("CAN")) {
                            continue;
                        } else {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    public boolean checkPRExists() throws MXException, RemoteException {


        // Returns true at the first purchase requisition, reached through its lines, whose
        // internal status is neither COMP nor CAN.
        MboSetRemote prLineSet = this.getMboSet("PRLine");
        if (prLineSet.isEmpty() == false) {
            PRLineRemote prLine = null;
            for (int i = 0; (prLine = (PRLineRemote) prLineSet.getMbo(i)) != null; i++) {
                PRSetRemote prSet = (PRSetRemote) prLine.getMboSet("PR");
                if (prSet.isEmpty() == false) {
                    PRRemote pr = null;
                    for (int j = 0; (pr = (PRRemote) prSet.getMbo(j)) != null; j++) {
                        String prStatus = pr.getString("status");
                        if (getTranslator().toInternalString("PRSTATUS", prStatus).equals("COMP")) {
                            continue;
                        } else if (getTranslator().toInternalString("PRSTATUS", prStatus).equals("CAN")) {
                            continue;
                        } else {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    public boolean checkPOExists() throws MXException, RemoteException {


        // Returns true at the first purchase order, reached through its lines, whose internal
        // status is neither CLOSE nor CAN.
        MboSetRemote poLineSet = this.getMboSet("POLine");
        if (poLineSet.isEmpty() == false) {
            POLineRemote poLine = null;
            for (int i = 0; (poLine = (POLineRemote) poLineSet.getMbo(i)) != null; i++) {
                POSetRemote poSet = (POSetRemote) poLine.getMboSet("PO");
                if (poSet.isEmpty() == false) {
                    PORemote po = null;
                    for (int j = 0; (po = (PORemote) poSet.getMbo(j)) != null; j++) {
                        String poStatus = po.getString("status");
                        if (getTranslator().toInternalString("POSTATUS", poStatus).equals("CLOSE")) {
                            continue;
                        } else if (getTranslator().toInternalString("POSTATUS", poStatus).equals("CAN")) {
                            continue;
                        } else {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    public boolean checkContractExists() throws MXException, RemoteException {


        // Returns true at the first contract, reached through its lines, whose internal status is
        // not CLOSE, CAN or REVISE.
        MboSetRemote contractLineSet = this.getMboSet("ContractLine");
        if (contractLineSet.isEmpty() == false) {
            ContractLineRemote contractLine = null;
            for (int i = 0; (contractLine = (ContractLineRemote) contractLineSet.getMbo(i)) != null; i++) {
                ContractSetRemote contractSet = (ContractSetRemote) contractLine.getMboSet("CONTRACT");
                if (contractSet.isEmpty() == false) {
                    ContractRemote contract = null;
                    for (int j = 0; (contract = (ContractRemote) contractSet.getMbo(j)) != null; j++) {
                        String contractStatus = contract.getString("status");
                        if (getTranslator().toInternalString("CONTRACTSTATUS", contractStatus).equals("CLOSE")) {
                            continue;
                        } else if (getTranslator().toInternalString("CONTRACTSTATUS", contractStatus).equals("CAN")) {
                            continue;
                        } else if (getTranslator().toInternalString("CONTRACTSTATUS", contractStatus).equals("REVISE")) {
                            continue;
                        } else {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    public boolean checkCIExists() throws MXException, RemoteException {


        // Any CI row counts, with no status filter.
        MboSetRemote ciSet = this.getMboSet("CI");
        if (ciSet.isEmpty() == false) {
            return true;
        }
        return false;
    }

    /**
     * This method is overriden to set the RollDown flag to false.
     */
    public void changeStatus(String status, Date date, String memo, long accessModifier) throws MXException, RemoteException {
        // Passes rolldown as false, but the five-argument overload still forces it on for
        // OBSOLETE.
        this.changeStatus(status, false, date, memo, accessModifier);
    }

    /**
     * Validates and changes the status
     * 
     */
    public void changeStatus(String status, boolean rolldown, Date date, String memo, long accessModifier) throws MXException, RemoteException {
        MXException caughtException = null;
        // The item number and requested status become the message parameters if the change fails.
        Object[] params = { getString("ITEMNUM"), status };
        try {
            // force rolldown for OBSOLETE
            String desiredMaxStatus = this.getTranslator().toInternalString("ITEMSTATUS", status);
            // Asking for OBSOLETE always rolls down to inventory, whatever the caller passed.
            if( desiredMaxStatus.equals("OBSOLETE"))
                rolldown = true;
            // Stored before validation, so isRollDown reports the choice even when validation then
            // fails.
            rollChangeStatus = rolldown;
            /*
             * 1. Validate ChangeStatus
             * 2. Perform changestatus
             * 3. Rolldown, sync and validate all inventory child status
             */
            this.validateChangeStatus(status, rolldown, date, memo);
            super.changeStatus(status, date, memo, accessModifier);

            if (rolldown == true) {
                updateRelatedObjects(status, date, memo);
            }
        } // try
        catch (Throwable thrownObject) {
            // Any failure, including an MXException from validation, is wrapped in the item
            // StatusChangeFailure message with the original as its cause.
            caughtException = new MXApplicationException("item", "StatusChangeFailure", params, thrownObject);
            throw caughtException;
        } // catch
    }

    /** 
     * Validates change status for itemorg and inventory row, if rolldown is true.
     */
    public void validateChangeStatus(String status, boolean rolldown, Date date, String memo) throws MXException, RemoteException {

        //Validate for itemorg
        ItemOrgStatusHandler itemOrgStatusHandler = (ItemOrgStatusHandler) getStatusHandler();
        // Checks the move from this record's current status to the requested one.
        itemOrgStatusHandler.validateChangeStatus(getString("Status"), status, date, memo);

        // validation for inventory rows, only when rolling down
        if (rolldown == true) {
            // Inventory rows are checked only when rolling down, which mirrors the rows that
            // updateRelatedObjects will change.
            InventorySetRemote invSet = (InventorySetRemote) getMboSet("INVENTORY");
            if (invSet.isEmpty() == false) {
                int i = 0;
                InventoryRemote inv = null;
                while ((inv = (InventoryRemote) invSet.getMbo(i++)) != null) {
                    String currentMaxStatus =  this.getTranslator().toInternalString("ITEMSTATUS", inv.getString("status"));
                    String desiredMaxStatus =  this.getTranslator().toInternalString("ITEMSTATUS", status);
                    // Compares internal values. An inventory row already at the target status, or
                    // one that is OBSOLETE, is skipped, so it is never validated.
                    if( currentMaxStatus.equals(desiredMaxStatus))
                        continue;
                    // obsolete inventory will not be validated.
                    if( currentMaxStatus.equals("OBSOLETE"))
                        continue;
                    // Any inventory row that fails validation throws, and changeStatus wraps that
                    // error.
                    inv.validateChangeStatus(status, date, memo);
                }
            }
        }
        return;
    }

    /*
     * status checks
     *
     */
    public boolean isPlanning() throws MXException, RemoteException {
        // Each of these checks translates the stored status to its internal ITEMSTATUS value
        // before comparing.
        String curStatus = getTranslator().toInternalString("ITEMSTATUS", getString("status"));
        return curStatus.equals("PLANNING");
    }

    public boolean isPendobs() throws MXException, RemoteException {
        String curStatus = getTranslator().toInternalString("ITEMSTATUS", getString("status"));
        return curStatus.equals("PENDOBS");
    }

    public boolean isObsolete() throws MXException, RemoteException {
        String curStatus = getTranslator().toInternalString("ITEMSTATUS", getString("status"));
        return curStatus.equals("OBSOLETE");
    }

    /*
     * call change status for all its children where it does not equal to the
     * passed status
     *
     */
    public void updateRelatedObjects(String newStatus, Date date, String memo) throws MXException, RemoteException {
        // Brings each child inventory row to newStatus, using the same getMbo-until-null walk as
        // validateChangeStatus.
        InventorySetRemote invSet = (InventorySetRemote) getMboSet("INVENTORY");

        if (invSet.isEmpty() == false) {
            int i = 0;
            InventoryRemote inv = null;
            while ((inv = (InventoryRemote) invSet.getMbo(i++)) != null) {
                String currentMaxStatus = this.getTranslator().toInternalString("ITEMSTATUS", inv.getString("status"));
                // The stored status text is compared with newStatus as passed in, while the
                // OBSOLETE skip below uses the internal value.
                if (inv.getString("status").equals(newStatus))
                    continue;
                // obsolete inventory will not be synced.
                if( currentMaxStatus.equals("OBSOLETE"))
                    continue;
                // Runs without an access check, so the rolldown applies even where the user could
                // not change the inventory directly.
                inv.changeStatus(newStatus, date, memo, MboConstants.NOACCESSCHECK);
            }
        }
    }

    public boolean isRollDown() {	    
	    // Reflects the value set by the most recent changeStatus call; it is false before any
	    // call.
	    return this.rollChangeStatus;
	}
    
	/*populates the gl account and control account from the account defaults.*/
	public void modifyAccounts() throws MXException, RemoteException {				
		// Needs init to have cached an owner that has commoditygroup and outside attributes.
		// glAccSet records whether the commodity lookup has already filled glaccount.
		boolean glAccSet = false;
		boolean nullCommGrp = true;
		String commGrp = owner.getString("commoditygroup");
		if (commGrp!=null && commGrp.length() > 0)
			nullCommGrp = false;
				
		if (!nullCommGrp) {
			// Looks up INVRESCODE account defaults for the owner's commodity group within this
			// record's organization.
			SqlFormat sqf = new SqlFormat(
				this, "groupvalue = :1 " +
				"and orgid = :orgid " +
				"and dfltgroup='INVRESCODE'");
			// Binds :1 to the commodity group, formatted as the parent attribute of commodities.
			sqf.setObject(1, "commodities",
				"parent", commGrp );
			MboSetRemote accoutDefSet = getMboSet("$getasset2", "accountdefaults",
				sqf.format());
			if (!accoutDefSet.isEmpty()) {
				// Only the first matching default row is used.
				String glAccount = accoutDefSet.getMbo(0).getString("gldefault");
				if (accoutDefSet.getMbo(0).getString("gldefault") != null) {
					glAccSet = true;
					getMboValue("glaccount").setValue(glAccount,
						MboConstants.NOACCESSCHECK | MboConstants.NOVALIDATION_AND_NOACTION);
				}
			}
		}
		// Falls back to tool defaults when there is no commodity group or no INVRESCODE match.
		// Outside tools use group value '1' and others use '0'. For example, commodity group C1
		// with no match and outside false takes glaccount from the TOOLRESCODE row with group
		// value '0'.
		if (nullCommGrp || !glAccSet) {
			boolean outside = owner.getBoolean("outside");
			if (outside) {
				MboSetRemote accoutDefSet = getMboSet("$getasset2", "accountdefaults",
					"groupvalue = '1' " +
					"and orgid = :orgid " +
					"and dfltgroup='TOOLRESCODE'");
				if (!accoutDefSet.isEmpty()) {
					getMboValue("glaccount").setValue(
						accoutDefSet.getMbo(0).getString("gldefault"),
						MboConstants.NOACCESSCHECK | MboConstants.NOVALIDATION_AND_NOACTION);
				}
			} else {
				MboSetRemote accoutDefSet = getMboSet("$getasset2", "accountdefaults",
					"groupvalue = '0' " +
					"and orgid = :orgid " +
					"and dfltgroup='TOOLRESCODE'");
				if (!accoutDefSet.isEmpty()) {
					getMboValue("glaccount").setValue(
						accoutDefSet.getMbo(0).getString("gldefault"),
						MboConstants.NOACCESSCHECK | MboConstants.NOVALIDATION_AND_NOACTION);
				}
			}
		}
		// The control account is filled only for tools that are not outside, from the TOOLREC
		// default of this organization; for outside tools controlacc is left alone.
		if (!owner.getBoolean("outside")) {
			//set default control account
			MboSetRemote accoutDefSet = getMboSet("$getasset2", "accountdefaults",
				"orgid = :orgid " +
				"and dfltgroup='TOOLREC'");
			if (!accoutDefSet.isEmpty()) {
				getMboValue("controlacc").setValue(
					accoutDefSet.getMbo(0).getString("gldefault"),
					MboConstants.NOACCESSCHECK | MboConstants.NOVALIDATION_AND_NOACTION);
			}
		}
	}    
}

package psdi.app.asset;

import java.rmi.RemoteException;
import java.util.Date;
import psdi.app.calendar.CalendarRemote;
import psdi.app.common.AncMbo;
import psdi.app.inventory.MatRecTransRemote;
import psdi.app.inventory.virtual.AssetInput;
import psdi.app.item.ItemRemote;
import psdi.app.location.LocationRemote;
import psdi.app.route.RouteStopRemote;
import psdi.mbo.HierarchicalMboRemote;
import psdi.mbo.LinkedMboRemote;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.mbo.StatefulMbo;
import psdi.server.AppService;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * Business objects for Assets.
 */
public class Asset extends StatefulMbo implements AssetRemote, MboRemote, LinkedMboRemote, HierarchicalMboRemote,
		AncMbo {

	private boolean reportingDownTime = false;
	private Date assetStatusDateUL = null;
	private boolean drilldownDeleteOnly = false;
	private boolean toCreateInventory = false;

	/**
	 * Delete the asset and all related objects.
	 */
	public void delete(long accessModifier) throws MXException,
			java.rmi.RemoteException {
		int i;

		// Deleting from the subassembly view removes only the link to this child; no related
		// records are cascaded.
		if (inChildSubSet()) {
			//the following code will delete the child record if it is 
			//requested on the subassemblies screen
			super.delete(accessModifier);
			return;
		}
		if (drilldownDeleteOnly) {
			//this is a system delete
			super.delete(accessModifier);
			return;
		}
		// The asset itself is deleted first and the dependents after it, all with access modifier
		// 2 so their own restrictions do not block the cascade.
		super.delete(accessModifier);
		getMboSet("ASSETHIERARCHY").deleteAll(2L);
		getMboSet("ASSETHISTORY").deleteAll(2L);
		getMboSet("SPAREPART").deleteAll(2L);
		getMboSet("ASSETSPEC").deleteAll(2L);
		getMboSet("ASSETMETER").deleteAll(2L);
		getMboSet("ASSETLOCCOMM").deleteAll(2L);
		// The Meter Readings and Measurement values must be explicitly deleted 
		// at the mbo level so that it cascades down from the MeasurementValue to document Linnks.
		getMboSet("METERREADINGS").deleteAll(2L);
		getMboSet("MEASUREMENTS").deleteAll(2L);
		getMboSet("ASSETLOCRELATION").deleteAll(2L);
		getMboSet("ASSETFEATURES").deleteAll(2L);
		getMboSet("BOOKMARK").deleteAll(2L);
		MboSetRemote usercustSet = getMboSet("ASSETUSERCUST");
		// delete only if the associated userrcustomer is not primary
		if ( !usercustSet.isEmpty() ) {
			// deleteAndRemove drops the row from the set, so the next row shifts into index i and
			// is skipped by i++. The deleteAll below then marks every row still in the set,
			// primary ones included.
			for ( i = 0; i < usercustSet.count(); i++ ) {
				MboRemote usercust = usercustSet.getMbo(i);
				boolean primary = usercust.getBoolean("ISPRIMARY");
				// record whose primary field is set to true 
				// should not be deleted
				if ( ! primary )	{
					usercustSet.deleteAndRemove(usercust);
				}
			}
			usercustSet.deleteAll(2L);
		}
		MboSetRemote spSet = getMboSet("SPRELATEDASSET");
		//delete only if the associated safetyplan is there
		if ( !spSet.isEmpty() ) {
			spSet.deleteAll(2L);
		}

		// Runs last, after every dependent set has been marked for deletion.
		updateParentChildrenOnDelete();
	}

	/**
	 * Can delete the asset?
	 */
	public void canDelete() throws MXException, RemoteException {
		String errorKey = null;
		if (inChildSubSet()) {
			//if the asset is main branch of the hierarchy dont let it delete
			//this is because we can only delete the link using this screen &
			//the hierarchy will be gone/broken
			if (getBoolean("mainthierchy")) {
				throw new MXApplicationException("asset",
						"cantDeleteFromHierarchy");
			}
			canModifySubAssembly();
			return;
		}
		if (getBoolean("moved")) {
			String[] params = { getString("siteid") };
			throw new MXApplicationException("asset", "movedAssetDelete",
					params);
		}
		MboSetRemote msr = null;
		MboSetRemote childSet = getMboSet("ASSETCHILDREN");
		if (!childSet.isEmpty()) {
			errorKey = "subrelation";
			//no need for the first param
			Object[] params = { "", getString("assetnum") };
			throw new MXApplicationException("asset", "subrelation", params);
		}
		if (!isNull("parent") && getBoolean("mainthierchy")) {
			throw new MXApplicationException("asset", "cantDeleteFromHierarchy");
		}
		//check for all the cases which will stop the deletion

		SqlFormat poSqf = new SqlFormat(
				this,
				"assetnum = :assetnum and siteid=:siteid and exists (select po.ponum from po where po.historyflag=:no and po.ponum=poline.ponum)");
		SqlFormat prSqf = new SqlFormat(
				this,
				"assetnum = :assetnum and siteid=:siteid and exists (select pr.prnum from pr where pr.historyflag=:no and pr.prnum=prline.prnum)");
		SqlFormat mrSqf = new SqlFormat(
				this,
				"assetnum = :assetnum and siteid=:siteid and exists (select mr.mrnum from mr where mr.historyflag=:no and mr.mrnum=mrline.mrnum)");

		// Delete should not work because the asset is associated to an open work order or a po/pr/mr
		if (!(msr = getMboSet("OPENWO")).isEmpty()
				|| !(msr = getMboSet("$poline", "POLINE", poSqf.format()))
						.isEmpty()
				|| !(msr = getMboSet("$prline", "PRLINE", prSqf.format()))
						.isEmpty()
				|| !(msr = getMboSet("$mrline", "MRLINE", mrSqf.format()))
						.isEmpty()) {
			errorKey = "assetexistsintables_active";
		}
		// Otherwise check the other objects that reference the asset
		if (errorKey == null) {
			if (!(msr = getMboSet("PM")).isEmpty()
					|| !(msr = getMboSet("CONTRACT")).isEmpty()
					|| !(msr = getMboSet("INVOICECOST")).isEmpty()
					|| !(msr = getMboSet("JPASSETSPLINK")).isEmpty()
					|| !(msr = getMboSet("LOCKOUT")).isEmpty()
					|| !(msr = getMboSet("MATUSETRANS")).isEmpty()
					|| !(msr = getMboSet("SAFETYLEXICON")).isEmpty()
					|| !(msr = getMboSet("SPRELATEDASSETRELASSET"))
							.isEmpty()
					|| !(msr = getMboSet("SPWORKASSET")).isEmpty()
					|| !(msr = getMboSet("TAGOUT")).isEmpty()
					|| !(msr = getMboSet("MEASUREPOINT_ALL"))
							.isEmpty()
					|| !(msr = getMboSet("MULTIASSETLOCCI"))
							.isEmpty()) {

				errorKey = "assetexistsintables";
			}

		}
		// A match in either group always throws here because the entity name is set; the route
		// check below runs only when no reference was found.
		if (errorKey != null && !errorKey.equals("")) {

			//addreferencelinks
			String assetID = getString("assetnum");
			String hostObject = getName().toLowerCase();
			// Capitalizes only the first letter, for example "ASSET" becomes "Asset", to match the
			// message wording.
			hostObject = hostObject.substring(0, 1).toUpperCase()
					+ hostObject.substring(1);
			String foreignObject = msr.getMboSetInfo().getEntityName();
			Object[] params = { hostObject, assetID, foreignObject };
			if (foreignObject != null && !foreignObject.equals("")) {
				if (foreignObject.equalsIgnoreCase("SPRELATEDASSET")
						|| foreignObject.equalsIgnoreCase("SPWORKASSET")) {
					throw new MXApplicationException("asset",
							errorKey,
							params,
							new MXApplicationException("asset",
									"assetinsafetyplan", params));
				} else if (foreignObject.equalsIgnoreCase("JPASSETSPLINK")) {
					throw new MXApplicationException("asset",
							errorKey,
							params,
							new MXApplicationException("asset",
									"assetinjobplan", params));
				} else {
					throw new MXApplicationException("asset", errorKey, params);
				}
			}
		}
		MboSetRemote routeStopSet = getMboSet("ROUTE_STOP");
		if (!routeStopSet.isEmpty()) {
			RouteStopRemote routeStop = (RouteStopRemote) routeStopSet.getMbo(0);
			String route = routeStop.getString("route");
			Object[] params = { route };
			throw new MXApplicationException("asset", "assetonroute", params);
		}
	}

	/**
	 * Do additional validation.
	 */
	public void appValidate() throws MXException, RemoteException {
		super.appValidate();

		MboRemote owningMatRec = getOwner();
		// The condition-code check is skipped for assets created under a receipt transaction,
		// which sets the condition itself.
		if ( owningMatRec== null || !(owningMatRec instanceof MatRecTransRemote) ) {	
			if ( !isNull("itemnum") && isNull("conditioncode") ) {
				ItemRemote item 		= (ItemRemote)getMboSet("ITEM").getMbo(0);
				if ( item != null  && item.isConditionEnabled() ) {
					Object param[] = { item.getString("itemnum") };
					throw new MXApplicationException("inventory", "noConditionCode", param);
				}
			}
		}

		regularAppValidate();
		// A subassembly row marked for deletion means "remove the link": a new row is dropped, a
		// saved link goes back to its original parent, and any other row has its parent cleared.
		if (inChildSubSet() && toBeDeleted()) {
			//if to be deleted then undelete & 
			//1) if it to be added than delete directly &
			//2) if the hierarichical link exists then unset the value
			undelete();
			if (toBeAdded())
				delete(2L);
			else if (hasHierarchyLink())
				setValue("parent", getMboValue("parent").getInitialValue()
						.asString(), 2L);
			else
				setValueNull("parent", 2L);
		}
	}

	private void regularAppValidate() throws MXException, RemoteException {
		if (!toBeAdded())
			//return if "not" in add mode
			//as this validation should
			//only be done in add mode
			return;

		MboRemote owner = getOwner();
		if (owner != null && owner.getName().equals("MATRECTRANS"))
			//this check is done to make sure only the items going thru
			//a receipt transaction should undergo this check, thus
			//insert fail
			return;
		if (!isInventoryTypeLocation())
			//return if the asset's location is not of inventory type
			return;

		//check if we need to create an inventory
		//as this could be done only during the 
		//flush stage of the MatRecTransMboSet
		if (toCreateInventory) {
			//toCreateInventory will be set to true only when
			//this asset is being created from the virtual mbo
			//so return without any further validation
			//it will be done once for all the matrectrans created
			return;
		}

		// A missing inventory record does not fail validation; it marks the asset so inventory is
		// created for it.
		try {
			if ( isNull("binnum"))
				getBinnum();
		} catch (MXException mxe) {
			notifyNewInventory(true);
		}
	}

	public boolean isInventoryTypeLocation() throws MXException,
			RemoteException {
		if (isNull("location") || getString("location").equals("")) {
			return false;
		}
		LocationRemote locMbo = (LocationRemote) getMboSet("LOCATION").getMbo(
				0);
		if (locMbo == null)
			return false;
		// An inventory location that is not a store has no bins, so binnum is cleared and flagged
		// read-only.
		if (locMbo.isInventory()) {
			if (!locMbo.isStore()) {
				setValueNull("binnum", 2L);
				setFieldFlag("binnum", 7L, true);
			}
			return true;
		}
		//Location is not of type Inventory
		locMbo.getThisMboSet().reset();
		
		return false;
	}

	public boolean isInventoryLocation() throws MXException, RemoteException {
		if (isNull("location") || getString("location").equals("")) {
			return false;
		}
		LocationRemote locMbo = (LocationRemote) getMboSet("LOCATION").getMbo(
				0);
		if (locMbo.isInventory()) {
			return true;
		}
		//Location is not of type Inventory
		locMbo.getThisMboSet().reset();
		return false;
	}

	public boolean isDecommissionedLocation() throws MXException,
			RemoteException {
		if (isNull("location") || getString("location").equals("")) {
			return false;
		}
		LocationRemote locMbo = (LocationRemote) getMboSet("LOCATION").getMbo(
				0);
		if (locMbo.isDecommissioned()) {
			return true;
		}
		locMbo.getThisMboSet().reset();
		return false;
	}
	/**
	 * Is the destination location inventory?
	 */
	protected boolean isInventoryTypeDestinationLocation() throws MXException,
			RemoteException {
		if (isNull("newlocation")) {
			return false;
		}
		LocationRemote destLocMbo = (LocationRemote) getMboSet("NEWLOCATION")
				.getMbo(0);
		if (destLocMbo.isInventory()) {
			// An empty itemnum is allowed only in the child set, where a new assembly is being
			// drilled down.
			if (isNull("itemnum") && !inChildSubSet())
				//in case of make asset, we drilldown onto the child set
				//so, the asset's item num will be null, & that is ok
				throw new MXSystemException("asset", "notinventory");
			if (destLocMbo.isStore())
				setFieldFlag("movemodifybinnum", 7L, false);
			else {
				setValueNull("movemodifybinnum", 2L);
				setFieldFlag("movemodifybinnum", 7L, true);
			}
			return true;
		}
		//Destination location type is not of type Inventory
		setValueNull("movemodifybinnum", 2L);
		setFieldFlag("movemodifybinnum", 7L, true);
		destLocMbo.getThisMboSet().reset();
		//destination location is not of type inventory, so return false
		return false;
	}

	/**
	 * Is the destination location a store?
	 */
	protected boolean isStoreDestinationLocation() throws MXException,
			RemoteException {
		if (isNull("newlocation")) {
			return false;
		}
		LocationRemote destLocMbo = (LocationRemote) getMboSet("NEWLOCATION")
				.getMbo(0);
		if (destLocMbo.isStore()) {
			//destination location type is store
			destLocMbo.getThisMboSet().reset();
			return true;
		} else {
			//destination location type is not of type store
			setValueNull("movemodifybinnum", 2L);
			setFieldFlag("movemodifybinnum", 7L, true);
			destLocMbo.getThisMboSet().reset();
			//destination location is of not type store, so return false
			return false;
		}
	}

	/**
	 * Get the binnum for the asset
	 */
	public void getBinnum() throws MXException, RemoteException {
		 MboRemote invMbo;
		if (!isInventoryTypeLocation()) 
				return;

		if ( isNull("itemnum") ) 
			return;
		
		// Setting binnum runs field validation, which calls this method again; this early return
		// ends that loop.
		if ( !isNull("binnum") )
			//already found the binnum, & already set, so return
			//setting to same value will re-run validation
			//this will call this method again, so return
			return;
		
		SqlFormat sqf = new SqlFormat(
				this,
				"itemnum=:itemnum and itemsetid = :itemsetid and location=:location and siteid=:siteid");
		MboSetRemote inventorySet = getMboSet("$invset",
				"INVENTORY", sqf.format());
		MboRemote owner = getOwner();
		if (inventorySet.isEmpty()) {
			inventorySet.reset();
			// With an AssetInput owner, having no inventory yet is expected, because it will be
			// created.
			if ( owner!=null && owner instanceof AssetInput ) 
				//we are trying to create a new inventory from assetinput mbo
				//not an error in this case. 
				return;
			throw new MXApplicationException("asset", "nosuchinventory");
		}
		
		invMbo = inventorySet.getMbo(0);
		// Modifier 11 sets the bin found from inventory without the usual access checks.
		setValue("binnum", invMbo.getString("binnum"), 11L);
		inventorySet.reset();
	}

	/*
	 * let the asset know that new inventory has to be created 
	 * this is valid only in case of AssetInput
	 */
	protected void notifyNewInventory(boolean needToCreate)
			throws MXException, RemoteException {
		toCreateInventory = needToCreate;
	}

	/**
	 * Get the binnum for the asset
	 */
	protected void getBinnumForDestinationLocation() throws MXException,
			RemoteException {

		if ( isNull("itemnum") ) 
			return;
		if ( !isInventoryTypeDestinationLocation()) {
			return;
		}
		MboSetRemote inventorySet = getMboSet("MOVETOINVENTORY");
		if (!inventorySet.isEmpty()) {
			MboRemote invMbo = inventorySet.getMbo(0);
			setValue("movemodifybinnum", invMbo.getString("binnum"), 2L);
		} else {
			// No inventory at the destination store, so the asset is marked to be added to the
			// store.
			setValue("addtostore", true, 2L);
		}
		inventorySet.reset();
	}

	/**
	 * Create new asset history and asset hierarchy objects.
	 * <p>
	 * This method is called from workorder and the workorder might be a 
     * updated or history record in either case lets pass the wonum as string 
     * 
	 */
	public void createHistoryForWorkOrder(String wonum) throws MXException,
			RemoteException {
		createAssetHistory(wonum);
		createAssetHierarchy(wonum);
	}

	/**
	 * if the paramter value is true, mark asset children field, else reset it
	 */
	public void setChildren(boolean value) throws MXException, RemoteException {
		setValue("children", value, 11L);
	}

	/**
	 * checks if the asset's item is rotating
	 */
	public boolean isRotating() throws MXException, RemoteException {
		if (isNull("itemnum")) {
			return false;
		}
		return ((ItemRemote) getMboSet("ITEM").getMbo(0)).isRotating();
	}

	/**
	 * Create new asset history object
	 */
	void createAssetHistory(String wonum) throws MXException, RemoteException {
		// Create a new Asset History MBO.
		MboRemote mbo = getMboSet("ASSETHISTORY").add(2L);
		// Set fields from this asset and the work order number.
		mbo.setValue("assetnum", getString("assetnum"), 2L);
		mbo.setValue("wonum", wonum, 2L);
		mbo.setValue("totalcost", getDouble("totalcost"), 2L);
		mbo.setValue("ytdcost", getDouble("ytdcost"), 2L);
		mbo.setValue("totunchargedcost", getDouble("totunchargedcost"), 2L);
		mbo.setValue("budgetcost", getDouble("budgetcost"), 2L);
	}

	/**
	 * Perform asset hierarchy changes that are needed when updating a work
	 * order.
	 */
	void createAssetHierarchy(String wonum) throws MXException, RemoteException {
		MboSetRemote hierarchySet = getMboSet("ASSETHIERARCHY");
		MboRemote assetParent = this;
		// Writes one hierarchy record for this asset and one for each ancestor through PARENT, up
		// to the root where PARENT is empty.
		do {
			MboRemote mbo = hierarchySet.add(2L);
			mbo.setValue("assetnum", assetParent.getString("assetnum"), 2L);
			mbo.setValue("location", assetParent.getString("location"), 2L);
			mbo.setValue("parent", assetParent.getString("parent"), 2L);
			mbo.setValue("wonum", wonum, 2L);
			// Get next item in the hierarchy up.
			assetParent = assetParent.getMboSet("PARENT").getMbo(0);
		} while (assetParent != null);
	}

	/**
	 * Process down time information. The passed in Work Order MBO must be from
	 * the top of its hierarchy so that Asset Status record can be updated with
	 * the Downtime hours and the WO number.
	 * <p>
	 * During the update process, it updates the current asset status
	 *
	 * @param woMbo 
	 * 			The work order MBO, or null.  If it is not null it must be
	 * 			based on either the ASSET or the WORKORDER MBO.
	 * 
	 * @param changeDate 
	 * 			 The date for the asset status record
	 *
	 * @param code
	 *			The specific downtime reason
     *
	 * @param operational
	 *			Asset could be set to working, but the system did not perform
     *          as expected, In those cases we use this flag to treat it as 
     *          downtime from an operational viewpoint
	 *
     *
	 */
	public void recordAssetStatusChange(MboRemote woMbo, Date changeDate,
			String code, boolean operational)
			throws MXException, RemoteException {
		// Cleared first so updateAssetStatus leaves the existing change date alone on this path;
		// only reportDowntime sets the flag.
		reportingDownTime = false;
		String wonum = "";

		if (woMbo != null) {
			if (!woMbo.isBasedOn("ASSET")) {
				if (!woMbo.isBasedOn("WORKORDER")) {
					throw new MXApplicationException("asset",
							"cannotfindworkorder");
				}
				// get the wonum value instead of actual MBO as it will
				// be part of the transaction set.
				wonum = woMbo.getString("wonum");
			}
		}
		if (changeDate == null) {
			throw new MXApplicationException("asset", "providechangedate");
		}
		// Get the last asset status set/record by ordering records by changeDate
		Date lastChangeDate = null;
		boolean isRunning = true;
		double downTime = 0.0;
		MboSetRemote assetStatusSet = null;
		MboRemote assetStatus = null;
		// A new asset has no saved status rows, so the lookup is skipped and the asset's own
		// ASSETSTATUS set is used.
		if (!toBeAdded()) {
			// This will only execute if asset is saved before being changed
			assetStatus = lastAssetStatusForAssetnum();
		}
		if (assetStatus != null) {
			// Use the last asset status mbo and set available
			lastChangeDate = assetStatus.getDate("changedate");
			isRunning = assetStatus.getBoolean("isrunning");
			assetStatusSet = assetStatus.getThisMboSet();
		} else {
			// Use the asset's asset status mbo set
			assetStatusSet = getMboSet("ASSETSTATUS");
		}
		if (!toBeAdded()) {
			// check if not brand new asset
			if (isRunning) {
				// Asset currently running. Other asset records will not be open
				// until asset is not running. Turn off asset and update asset record
				// by incrementing total downtime
				isRunning = false;
			} else {
				// In this section asset is not running or off Close the previous
				// asset status record and insert a new one signifying the new
				// running status of the asset.
				updateAssetStatus(assetStatus, lastChangeDate);
				// Determine the downtime spent in this new running state
				downTime = calculateDownTime(lastChangeDate, changeDate);
				// make the new state running.
				isRunning = true;
			}
			// Update status date on asset because there is a new status record created
			updateAssetOnStatChange(isRunning, changeDate, downTime);
		} else {// This section runs if asset is newly created
			isRunning = getBoolean("isrunning");
			downTime = 0.0;
			// The change date is automatically set as current date when a new record
			// if created. (if it is a newly created asset)
			changeDate = MXServer.getMXServer().getDate();
			operational = false;			
		}
		insertAssetStatus(false, assetStatusSet, wonum, downTime, isRunning,
				changeDate, code, operational);
	}

	/**
	 * <p>
	 * Records brand new downtime information. The passed in Work Order MBO must be from
	 * the top of its hierarchy so that Asset Status record can be updated with
	 * the downtime hours and the WO number.
	 * <p>
	 *
	 * <p>
	 * During the update process, it creates an "off" entry using startDate and
	 * then creates an "operational" entry at endDate and keeps downtime enties in-between.
	 * <p>
	 *
	 * @param woMbo 
	 * 			The Work Order that controls the Asset Status record
	 * 
	 * @param startDate 
	 * 			Date downtime recorded started at
	 * 
	 * @param endDate 
	 * 			Date downtime recording ended at.
	 * 
	 * @param hoursDown 
	 * 			Downtime hours to be recorded
	 * @param code
	 *			The specific downtime reason
     *
	 * @param operational
	 *			Asset could be set to working, but the system did not perform
     *          as expected, In those cases we use this flag to treat it as 
     *          downtime from an operational viewpoint
	 */
	public void reportDowntime(MboRemote woMbo, 
                               Date startDate,
                               Date endDate, 
                               double hoursDown,
                               String code,
							   boolean operational)
							   throws MXException,
			RemoteException {
		try {
			String wonum = "";
			reportingDownTime = true;
			// Unlike recordAssetStatusChange, woMbo must not be null here; a mbo based on ASSET
			// gives an empty wonum.
			if (woMbo.isBasedOn("WORKORDER"))
				wonum = woMbo.getString("wonum");
					else if (!woMbo.isBasedOn("ASSET")) {
						throw new MXApplicationException("asset", "cannotfindworkorder");
					}

			boolean isRunning = true;
			MboSetRemote assetStatusSet = null;
			MboRemote assetStatus = lastAssetStatusForAssetnum();
			if (assetStatus != null) {
				isRunning = assetStatus.getBoolean("isrunning");
				assetStatusSet = assetStatus.getThisMboSet();
			} else {
				assetStatusSet = getMboSet("ASSETSTATUS");
			}
			// Asset running: an "off" record is written at startDate. Asset already down: the open
			// down record is closed at startDate instead, so no duplicate "off" entry is made.
			if (isRunning) {
								// Off entry
								insertAssetStatus(true, assetStatusSet, wonum, 0.0, !isRunning, startDate, code, operational);
							} else {
								// Asset off or not operational so keep downtime
								// Close previous entry date
								updateAssetStatus(assetStatus, startDate);
							}
							// Operational Entry
							isRunning = true;
							// The asset is always left running at endDate and hoursDown is added
							// to total downtime as given, not worked out from the two dates.
							updateAssetOnStatChange(isRunning, endDate, hoursDown);
							insertAssetStatus(true, assetStatusSet, wonum, hoursDown, isRunning, endDate, code, operational);
		} catch (MXException mxe) {
			reportingDownTime = false;
			throw mxe;
		}
	}
	
	/**
	 * Tells whether downtime is currently being reported for this asset.
	 */
	protected boolean isReportingDownTime() throws MXException,
			RemoteException {
		return reportingDownTime;
	}
	
	/**
	 * Returns the upper date limit for the asset status records that are
	 * affected while downtime is being reported.
	 */
	protected Date getDowntimeReportUpperDateLimit() throws MXException,
			RemoteException {
		return assetStatusDateUL;
	}
	
	/**
	 * Sets the upper date limit for the asset status records that are
	 * affected while downtime is being reported.
	 */
	protected void setDowntimeReportUpperDateLimit(Date ULDate) throws MXException,
			RemoteException {
		this.assetStatusDateUL = ULDate;
	}

	/**
	 * Updates the asset's running state, status dates and total downtime
	 * after a status change.
	 */
	private void updateAssetOnStatChange(boolean isRunning, Date statusDate,
			double downTime) throws MXException, RemoteException {
		setValue("isrunning", isRunning, 2L);
		setValue("statusdate", statusDate, 2L);
		// Set the last status change date to now, the current actual date/time
		setValue("changedate", ((AppService) getMboServer()).getMXServer()
				.getDate(), 2L);
		// Last status changed by the current user
		setValue("changeby", getUserInfo().getUserName(), 2L);
		// Total downtime update only when last event was down.
		if (isRunning) {
			// Downtime is added only on the transition back to running, because that is the only
			// time the interval length is known.
			setValue("totdowntime", (getDouble("totdowntime") + downTime), 2L);
		}
	}

	/**
	 * downTimeRpt is true only when downtime is reported thru 
	 * reportDowntime, in all other places it is false.
	 * 
	 */
	private void insertAssetStatus(boolean downTimeRpt, MboSetRemote assetStatusSet, String assetWonum,
			double downTime, boolean isRunning, Date changeDate, String code, boolean operational)
			throws MXException, RemoteException {
		// Counted before the add below, so this is true only when the set held no records yet; the
		// very first "off" entry from a downtime report then gets a null code.
		boolean setcodetonull = downTimeRpt && (assetStatusSet.count(2) == 0);
		MboRemote newAssetStatus = assetStatusSet.add(2L);
		try {
			newAssetStatus.setValue("assetnum", getString("assetnum"), 2L);
			newAssetStatus.setValue("location", getString("location"), 2L);
			// Use the Calendar assigned to the asset
			newAssetStatus.setValue("calnum", getString("calnum"), 2L);
			// Set the WO number so we know what WO exists at this time
			newAssetStatus.setValue("wonum", assetWonum, 2L);
			newAssetStatus.setValue("isrunning", isRunning, 2L);
			newAssetStatus.setValue("code", code, 2L);
			newAssetStatus.setValue("operational", operational, 2L);
			if (isRunning) {
				newAssetStatus.setValue("downtime", downTime, 2L);
			} else {
				if (setcodetonull) {
					newAssetStatus.setValueNull("code", 2L);
				}
				// Records that are not running always store 0 downtime; the hours are carried on
				// the record that returns the asset to running.
				newAssetStatus.setValue("downtime", 0, 2L);
			}

			newAssetStatus.setValue("changedate", changeDate, 2L);
			// Asset Status changed by the current user
			newAssetStatus.setValue("changeby", getUserInfo().getUserName(), 2L);
		} catch (MXException t) {
			// Clears the upper date limit when any field fails to set, so a half-built status
			// record does not leave a limit behind for later validation.
			assetStatusDateUL = null;
			throw t;
		}
	}

	private void updateAssetStatus(MboRemote assetStatus, Date changeDate)
			throws MXException, RemoteException {
		// Clear downtime hours because this is the new running downtime
		assetStatus.setValue("downtime", 0, 2L);
		assetStatus.setValueNull("code", 2L);
		//this needs to be done only during reportdowntime
		if (reportingDownTime) {
			// Close this status record with the time of transition to the
		    // new state, this should be same as new asset status record's change
			// date also end date of off entry.
			assetStatus.setValue("changedate", changeDate, 2L);
		}

	}
	
	/**
	 * This returns the last asset status MBO record, or null if the asset
	 * is running
	 */
	public MboRemote lastAssetStatusForAssetnum() throws MXException,
			RemoteException {
		// Get the last asset status set/record by ordering records by changeDate
		MboSetRemote assetStatus = getMboSet("ASSETSTATUS");
		// Orders newest first and resets, so getMbo(0) below is the most recent status even if the
		// set was fetched earlier in another order.
		assetStatus.setOrderBy("changedate desc");
		assetStatus.reset();
		MboRemote latestAssetStat = assetStatus.getMbo(0);
		// A latest record that is running yields null, so callers treat null both as "no history"
		// and as "currently running".
		if (latestAssetStat != null && latestAssetStat.getBoolean("isrunning")) {
			latestAssetStat = null;
		}
		return latestAssetStat;
	}

	/**
	 * Calculates the downtime between two dates taking into consideration the
	 * calendar
	 */
	private double calculateDownTime(Date lastChangeDate, Date currentChangeDate, String calnum)
			throws MXException, RemoteException {
		// Get the calendar for this asset to find the hours down between start
		// and end date.
		SqlFormat calendarLookup = new SqlFormat(this, "calnum = :1");
		calendarLookup.setObject(1, "CALENDAR", "CALNUM", calnum);
		CalendarRemote calMbo = (CalendarRemote) getMboSet("$calendar",
				"CALENDAR", calendarLookup.format()).getMbo(0);
		if (calMbo != null) {
			return calMbo
					.calculateDownTime(lastChangeDate, currentChangeDate);
		} else {
			Object[] params = { calnum, "on assetnum " + getString("assetnum") };
			throw new MXApplicationException("calendar", "NotValidCalendar",
					params);
		}
	}

	/**
	 * calculates the down time in hours considering the calendar of the asset,
	 * & raises an error if the last change date is not before the current
	 * change date
	 */
	public double calculateDownTime(Date lastChangeDate, Date currentChangeDate)
			throws MXException, RemoteException {
		// Rejects equal dates as well as a later start, so a zero-length downtime interval is an
		// error rather than 0.0 hours.
		if (!lastChangeDate.before(currentChangeDate)) {
			throw new MXApplicationException("asset", "downtimeenddate");
		}
		double resultHours = 0.0;
		long resultTime = 0;
		// If asset does not have calendar then calculate based on 24/7
		String assetCal = getString("calnum");
		if (assetCal.equals("")) {
			resultTime = currentChangeDate.getTime() - lastChangeDate.getTime();
			// Milliseconds to hours with no calendar, treated as a 24/7 clock: a 90-minute gap is
			// 5,400,000 ms / 3,600,000 = 1.5 hours.
			resultHours = resultTime / 3.6E06;
		} else {
			// With a calendar, the hours come from the calendar's own calculation; an unknown
			// calnum raises NotValidCalendar instead of falling back to 24/7.
			resultHours = calculateDownTime(lastChangeDate, currentChangeDate,
					assetCal);
		}
		return resultHours;
	}


	private MoveDetails moveInfo = null;
}

package psdi.app.asset;

import java.rmi.RemoteException;
import java.util.Date;
import java.util.Vector;

import psdi.app.assetcatalog.AssetCatalogServiceRemote;
import psdi.app.assetcatalog.ClassStructureRemote;
import psdi.app.assetcatalog.ClassStructureSetRemote;
import psdi.app.assetcatalog.SpecificationMboSetRemote;
import psdi.app.common.AncMbo;
import psdi.app.inventory.InventoryRemote;
import psdi.app.inventory.MatRecTransRemote;
import psdi.app.location.LocationRemote;
import psdi.mbo.HierarchicalMboRemote;
import psdi.mbo.LinkedMboRemote;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.SqlFormat;
import psdi.mbo.StatefulMbo;
import psdi.server.AppService;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * <p>
 * Title: Asset
 * </p>
 *
 * <p>
 * Description: Class to encapsulate the business logic for the table ASSET.
 * </p>
 */
public class Asset extends StatefulMbo implements AssetRemote, MboRemote, LinkedMboRemote, HierarchicalMboRemote,
		AncMbo {

	public static Vector invBalVector = new Vector<>();
	public static Vector inventoryVector = new Vector<>();
	public boolean createNewAssetNum = false;

	private boolean reportingDownTime = false;
	private Date assetStatusDateUL = null;

	// if the asset is being drilldown deleted
	private boolean drilldownDeleteOnly = false;

	private MboRemote loc = null;
	private boolean firstTimetoGenerateDesc = true;
	private String descClass = null;
	private boolean toCreateInventory = false;
	private Vector<Asset> parentVector = new Vector<>();
	public Vector assetsMovedDirectly = null;
	protected boolean ifNewChild_ThisEqMustAlreadyExist = true;

	public Asset(MboSet ms) throws MXException, RemoteException {
		super(ms);
	}

	@Override
	public void init() throws MXException {
		super.init();
		String[] alwaysReadOnly = { "binnum", "movemodifybinnum", "children", "classification", "itemnum", "itemsetid",
				"invcost", "isrunning", "location", "parent", "status", "statusdate", "totalcost", "totdowntime",
				"totunchargedcost", "unchargedcost", "ytdcost", "gldebitacct", "glcreditacct", "fromconditioncode",
				"toolrate", "changeby", "changedate" };
		try {

			// mark always-readonly attributes
			setFieldFlag(alwaysReadOnly, 7L, true);
			if (toBeAdded()) {
				setFieldFlag("location", 7L, false);
				setFieldFlag("parent", 7L, false);
				setFieldFlag("itemnum", 7L, false);
				setFieldFlag("itemsetid", 7L, false);
				setFieldFlag("isrunning", 7L, false);
			} else {
				// The current condition code is copied as the starting point for a later condition
				// change. Flag 11 suppresses validation and access checks.
				setValue("fromconditioncode", getString("conditioncode"), 11L);
				setValue("replaceassetsite", getString("siteid"), 11L);
				setLinearAssetAttrFlags();
			}

			setFieldFlag("description", 512L, true);

			setValue("addtostore", false, 2L);
			// toolrate is editable only for items of type TOOL
			String internalItemType = getTranslator().toInternalString("ITEMTYPE", getString("itemtype"));
			if (!isNull("itemnum") && internalItemType.equalsIgnoreCase("TOOL")) {
				setFieldFlag("toolrate", 7L, false);
			}

		} catch (Exception e) {
		}
	}

	/**
	 * Sets the read-write/readonly access flags for new fields related to Linear Assets
	 *
	 * All fields are read only if the 'isLinear' field value is false.
	 */
	protected void setLinearAssetAttrFlags() throws MXException, RemoteException {
		String[] writeableForLinearAsset = { "LRM", "DIRECTION", "ENDDESCRIPTION", "ENDMEASURE", "STARTDESCRIPTION",
				"STARTMEASURE", "TOMEASURE", "FROMMEASURE" };
		// The linear fields are read-only unless islinear is true.
		setFieldFlag(writeableForLinearAsset, 7L, !getBoolean("islinear"));
	}

	/**
	 * Called from the validation class to determine if we can change the is_linear flag
	 * for this Asset to false. Throws if the existing linear asset still has measures,
	 * linear features, linear PMs, relationships or route stops.
	 */
	protected void canToggleIsLinear() throws MXException, RemoteException {
		// This check only applies to an existing asset that was linear when loaded. A new asset,
		// or one that was not linear, can always be toggled.
		if (!toBeAdded() && getMboInitialValue("islinear").asBoolean()) {
			if (!isNull("startmeasure") || !isNull("endmeasure")) {
				// cannot change this field because the asset has
				// data set for startmeasure or endmeasure
				throw new MXApplicationException("asset", "islinear_measures");
			}
			MboSetRemote assetfeatureset = getMboSet("ASSETFEATURES_ALL");
			if (!assetfeatureset.isEmpty()) {
				// cannot change this field because the asset has linear features
				assetfeatureset.close();
				throw new MXApplicationException("asset", "islinear_features");
			}
			assetfeatureset.close();
			MboSetRemote pmset = getMboSet("$LnrPMs", "PM",
					"assetnum = :assetnum and siteid = :siteid and (startmeasure is not null or endmeasure is not null)");
			if (!pmset.isEmpty()) {
				pmset.close();
				throw new MXApplicationException("asset", "islinear_pms");
			}
			pmset.close();
			MboSetRemote assetlocrelset = getMboSet("ASSETLOCRELATION");
			if (!assetlocrelset.isEmpty()) {
				assetlocrelset.close();
				throw new MXApplicationException("asset", "islinear_relationships");
			}
			assetlocrelset.close();
			MboSetRemote routestopset = getMboSet("ROUTE_STOP");
			if (!routestopset.isEmpty()) {
				routestopset.close();
				throw new MXApplicationException("asset", "islinear_routestop");
			}
			routestopset.close();
		}
	}

	/**
	 * initialize Field Flags based on specific values of fields
	 * 
	 * @param attrName
	 *            java.lang.String
	 */
	@Override
	public void initFieldFlagsOnMbo(String attrName) throws MXException {
		// initialize read-only flags for certain fields
		// based on state of current record
		try {
			if (attrName.equalsIgnoreCase("conditioncode") || attrName.equalsIgnoreCase("wonum")
					|| attrName.equalsIgnoreCase("taskid")) {
				if (!toBeAdded()) {
					AssetSetRemote assetSet = (AssetSetRemote) getThisMboSet();
					boolean moveAssetPage = assetSet.getMoveAssetPageFlag();
					// on the move asset page the condition is editable for items with a condition code
					if (moveAssetPage && !isNull("itemnum") && !isNull("conditioncode")) {
						setFieldFlag("conditioncode", 7L, false);
					} else {
						setFieldFlag("conditioncode", 7L, true);
					}
					// on the move asset page wonum is editable only for a move within the same site
					if (moveAssetPage) {
						if (getString("siteid").equals(getString("newsite"))) {
							setFieldFlag("wonum", 7L, false);
							setFieldFlag("taskid", 7L, true);
						} else {
							setFieldFlag("wonum", 7L, true);
							setFieldFlag("taskid", 7L, true);
						}
					}
				}
			} else if (attrName.equalsIgnoreCase("mainthierchy") || attrName.equalsIgnoreCase("newparent")) {
				// On the hierarchy flags, newparent is locked only when mainthierchy is set and
				// newparent already has a value. This applies only to existing assets outside an
				// inventory location.
				if (!toBeAdded() && (isNull("location") || ((!isNull("location") && !isInventoryTypeLocation())))) {
					if (getBoolean("mainthierchy")) {
						if (!getMboValue("newparent").isNull()) {
							setFieldFlag("newparent", 7L, true);
						} else {
							setFieldFlag("newparent", 7L, false);
						}
					} else
						setFieldFlag("newparent", 7L, false);
				}
				// An asset that has parents can never have mainthierchy edited.
				if (hasParents()) {
					setFieldFlag("mainthierchy", 7L, true);
				}
			}
			else if (attrName.equalsIgnoreCase("newassetnum")) {
				// only for existing assets
				if (!toBeAdded())
					setFieldFlag("newassetnum", 7L, !(createNewAssetNum));
			} else if (attrName.equals("newreplaceassetnum")) {
				setFieldFlag("newreplaceassetnum", 7L, !toBeAdded());
			} else if (attrName.equals("toolrate")) {
				// toolrate is editable only for items of type TOOL
				setFieldFlag("toolrate", 7L, !(getString("itemtype").equalsIgnoreCase("TOOL")));
			} else if (attrName.equalsIgnoreCase("classstructureid")) {
				// can only change if itemnum is blank
				setFieldFlag("classstructureid", 7L, !isNull("itemnum"));
			} else if (attrName.equalsIgnoreCase("islinear")) {
				setFieldFlag("islinear", 7L, isLinearIsReadOnly());
			} else if (attrName.equalsIgnoreCase("groupname")) {
				setFieldFlag("groupname", 7L, !toBeAdded() && !getMboSet("ASSETMETER").isEmpty());
			}
		} catch (Exception e) {
			// ignore
		}
	}

	/**
	 * Determines if the isLinear field of the Asset record should currently be read only.
	 *
	 * @return True if the field should be read only, false otherwise.
	 */
	private boolean isLinearIsReadOnly() throws MXException, RemoteException {
		// If 'isLinear' is true, then allow modification only if there are no linear features
		// defined for the asset
		return ((!toBeAdded()) && (getBoolean("islinear")) && (!getMboSet("ASSETFEATURES").isEmpty()));
	}

	private Date assetMeterNowDate = null;

	/**
	 * using the server time for all asset transactions
	 * 
	 */
	public Date getAssetMeterNowDate() throws MXException, RemoteException {
		// The server date is fetched once and cached, so every meter transaction on this object
		// uses the same timestamp.
		if (assetMeterNowDate == null)
			assetMeterNowDate = MXServer.getMXServer().getDate();
		return assetMeterNowDate;
	}

	boolean isModified = false;

	/**
	 * Records the change date and user the first time the asset is modified.
	 * 
	 * @exception MXException
	 * @exception RemoteException
	 */
	@Override
	public void modify() throws MXException, RemoteException {
		// This runs only on the first modification. A changedate or changeby the caller set
		// explicitly is left unchanged.
		if (!isModified) { // first time executed
			isModified = true;
			if (!getMboValue("changedate").isModified()) {
				setValue("changedate", ((AppService) getMboServer()).getMXServer().getDate(),
						2L);
			}

			if (!getMboValue("changeby").isModified()) {
				setValue("changeby", getUserInfo().getUserName(), 2L);
			}
		}
	}

	@Override
	public void add() throws MXException, RemoteException {
		setValue("status", getTranslator().toExternalDefaultValue("LOCASSETSTATUS", "NOT READY", this),
				11L);
		setValue("statusdate", ((AppService) getMboServer()).getMXServer().getDate(), 11L);
		setValue("changedate", ((AppService) getMboServer()).getMXServer().getDate(), 11L);
		setValue("changeby", getUserInfo().getUserName(), 11L);
		setValue("invcost", 0, 11L);
		setValue("budgetcost", 0, 11L);
		setValue("purchaseprice", 0, 11L);
		setValue("replacecost", 0, 11L);
		setValue("totalcost", 0, 11L);
		setValue("ytdcost", 0, 11L);
		setValue("unchargedcost", 0, 11L);
		setValue("totunchargedcost", 0, 11L);
		setValue("totdowntime", 0, 11L);
		setValue("children", false, 11L);
		setValue("disabled", false, 11L);
		setValue("mainthierchy", false, 11L);
		// A new assetid is generated for each added record.
		getMboValue("assetid").generateUniqueID();
		setValue("moved", false, 11L);
		// Set up owner/ancestor relationships
		if (inChildSubSet()) {
			setValue("parent", getOwner().getString("assetnum"), 11L);
			// A child inherits the owner's ancestor. When the owner is itself a root, with no
			// ancestor, the owner's root parent is used instead.
			if (getOwner().isNull("ancestor")) {
				MboRemote rootParent = ((Asset) getOwner()).getRootParent();
				setValue("ancestor", rootParent.getString("assetnum"), 11L);
			} else
				setValue("ancestor", getOwner().getString("ancestor"), 11L);
		}
		// newsite and replaceassetsite default to the current site
		setValue("addtostore", false, 2L);
		setValue("newsite", getString("siteid"), 11L);
		setValue("newassetnum", getString("assetnum"), 11L);
		setValue("replaceassetsite", getString("siteid"), 11L);
		setValue("autowogen", false, 11L);
		setFieldFlag("siteid", 7L, true);
		// Flag 3 sets the value without validation.
		setValue("islinear", false, 3L);
	}

	boolean inChildSubSet() throws MXException, RemoteException {
		MboRemote owningMbo = getOwner();
		return (owningMbo != null && owningMbo instanceof AssetRemote);
	}

	protected void canModifySubAssembly() throws MXException, RemoteException {
		Asset owningAsset = (Asset) getOwner();
		if (!owningAsset.isNull("itemnum") && owningAsset.isInventoryLocation() && !isNew())
			throw new MXApplicationException("asset", "cantAddChildOrParent");
		MboSetRemote children = getChildren();
		if (children != null) {
			int i = 0;
			// The loop walks the set until getMbo returns null past the last row.
			for (Asset child = (Asset) children.getMbo(i); child != null; child = (Asset) children.getMbo(i)) {
				if (!child.isNull("itemnum") && child.isInventoryTypeLocation())
					throw new MXApplicationException("asset", "cantAddChildOrParent");
				i++;
			}
		}
	}

	public boolean newAssetForAssetMove = false;
	private boolean assetBeingCreatedViaApplyIAS = false;
	public boolean matRecTransAlreadyCreated = false;
	public boolean assetTransAlreadyCreated = false;

	public void updateDesc() throws MXException, RemoteException {
		// nothing to generate without a class structure or for an asset created by a move
		if (isNull("classstructureid")||(toBeAdded() && newAssetForAssetMove))
			return;
		ClassStructureSetRemote clsSet = (ClassStructureSetRemote) getMboSet("CLASSSTRUCTURE");
		if (clsSet.isEmpty())
			return;
		ClassStructureRemote classMbo = (ClassStructureRemote) clsSet.getMbo(0);
		SpecificationMboSetRemote specSet = (SpecificationMboSetRemote) getMboSet("ASSETSPECCLASS");
		specSet.setOrderBy("displaysequence");
		AssetCatalogServiceRemote assetService = (AssetCatalogServiceRemote) ((AppService) getMboServer()).getMXServer()
				.lookup("ASSETCATALOG");
		String desc = assetService.generateDescription(classMbo, specSet);
		if (desc != null) {
			// The generated text is cut to the column length, so a 120-character description
			// becomes 100 characters if the field is 100 long.
			if (desc.length() > getMboValue("description").getLength()) {
				desc = desc.substring(0, getMboValue("description").getLength());
			}
			setValue("description", desc, 2L);
		}
	}

	private void deleteAssetSpecSet(MboSetRemote assetSpec) throws MXException, RemoteException {
		// An empty spec set is reset rather than deleted from, so no delete is queued.
		if (!assetSpec.isEmpty())
			assetSpec.deleteAll(2L);
		else
			assetSpec.reset();
	}

	/**
	 * Validates the asset and creates the related transactions before saving.
	 */
	@Override
	public void save() throws MXException, RemoteException {
		MboRemote owningMatRec = getOwner();
		// Saving goes ahead for a new asset owned by a receipt, for a delete, for an asset outside
		// an inventory location, or for any asset with an item. Only an asset without an item in
		// an inventory location is rejected, with ReqFieldItem.
		if ((toBeAdded() && owningMatRec != null && owningMatRec instanceof MatRecTransRemote) || toBeDeleted()
				|| !isInventoryLocation() || !isNull("itemnum")) {

			if (!toBeDeleted() && getBoolean("islinear")) {
				if (isNull("lrm")) {
					throw new MXApplicationException("asset", "islinear_needsLRM");
				}
				if (isNull("startmeasure") || isNull("endmeasure")) {
					throw new MXApplicationException("asset", "islinear_needsStartEnd");
				}
			}
			// The check above has already thrown for a linear asset missing either measure, so
			// this condition cannot be true when it is reached.
			if (!toBeDeleted() && getBoolean("islinear") && (isNull("startmeasure") || isNull("endmeasure"))) {
				// asset is linear. Start and end measures are required.
				throw new MXApplicationException("asset", "islinear_measures_required");
			}
			// decrement the current balance of the inventory the deleted asset is in
			if (toBeDeleted() && (!isNull("itemnum")) && (!isNull("location"))) {
				// Deleting a rotating asset takes one unit off the balance of its bin and
				// condition code in the inventory row. The INVENTORY set is then reset so a later
				// read loads it again.
				InventoryRemote inventory = (InventoryRemote) getMboSet("INVENTORY").getMbo(0);
				if (inventory != null)
					inventory.updateCurrentBalance(getString("binnum"), null,
							getString("conditioncode"), -1.0);
				getMboSet("INVENTORY").reset();
			} else {

				if (toBeAdded()) {
					if (owningMatRec != null && owningMatRec instanceof MatRecTransRemote) {
						AssetSet assetSet = (AssetSet) getThisMboSet();
						boolean toCheckInventoryLocation = assetSet.toCheckInventoryLocation();
						if (toCheckInventoryLocation) {
							boolean isInvLoc = isInventoryLocation();
							assetSet.inventoryLocationHasChecked(getString("location"), getString("siteid"));
							if (!isInvLoc) {
								LocationRemote locMbo = (LocationRemote) getMboSet("LOCATION").getMbo(0);
								if (locMbo != null) {
									if (locMbo.isLocationOccupied(this)) {
										Object[] params = { getString("location") };
										throw new MXApplicationException("asset", "locisoccupied", params);
									}
								}
								getMboSet("LOCATION").reset();
							}
						}
					} else {
						if (!isInventoryLocation()) {
							LocationRemote locMbo = (LocationRemote) getMboSet("LOCATION").getMbo(0);
							if (locMbo != null) {
								if (locMbo.isLocationOccupied(this)) {
									Object[] params = { getString("location") };
									throw new MXApplicationException("asset", "locisoccupied", params);
								}
							}
							getMboSet("LOCATION").reset();
						}
					}
					// The parent's children flag is updated only when the parent differs from its
					// initial value. Assets created by a move are skipped.
					if (!isNull("parent")
							&& !(getMboInitialValue("parent").asString()).equalsIgnoreCase(getString("parent"))
							&& !newAssetForAssetMove) {

						updateParentChildren();
					}

					// These flags stop a second ASSETTRANS or receipt row when the transaction was
					// already created before save, for example by a call made elsewhere first.
					if (!assetTransAlreadyCreated) {
						createAssetTrans();
					}
					if (!newAssetForAssetMove && !matRecTransAlreadyCreated) {
						createMatRecTrans();
					}
					// record the initial status in the status history
					recordAssetStatusChange(null, MXServer.getMXServer().getDate(), null, false);
				}
				if (getMboValue("classstructureid").isModified()
						|| (getMboValue("description").isModified() && getMboSet("ASSETSPECCLASS").toBeSaved())) {

					updateDesc();
					// process the specifications when an existing classification was changed
					MboValue classMbv = getMboValue("classstructureid");
					// Specifications are processed only when an existing, non-blank classification
					// is replaced by a different one. Setting a class for the first time only
					// regenerates the description.
					if (classMbv.isModified() && !(classMbv.getInitialValue()).asString().equals("")
							&& !(classMbv.getInitialValue()).asString().equals(classMbv.getString())) {

						processAssetSpecSet();
					}
				}

				// check if groupname is modified
				if (!newAssetForAssetMove && getMboValue("groupname").isModified()) {
					generateAssetMetersForMeterGroup();
				}
				// super.save() runs only on the non-delete branch. A delete never reaches it here.
				super.save();
			}
		} else {// an asset in an inventory location needs an item
			throw new MXApplicationException("asset", "ReqFieldItem");
		}

	}

	public MboRemote createAssetTrans() throws MXException, RemoteException {
		AssetTransSetRemote newAssetTransSet = (AssetTransSetRemote) getMboSet("$assettrans_add", "ASSETTRANS",
				"1>2");
		// Closing the set before adding leaves the new ASSETTRANS row still in the transaction, so
		// it is saved with the asset. The "1>2" where clause means the set is never loaded from
		// the database and starts empty.
		newAssetTransSet.close();
		MboRemote newAssetTrans = newAssetTransSet.add(2L);

		newAssetTrans.setValue("ToParent", getString("parent"), 2L);
		newAssetTrans.setValue("ToLoc", getString("location"), 2L);
		newAssetTrans.setValue("ToSiteId", newAssetTrans.getString("siteid"), 2L);
		newAssetTrans.setValue("ToOrgId", newAssetTrans.getString("orgid"), 2L);
		newAssetTrans.setValue("transtype",
				getTranslator().toExternalDefaultValue("ASSETTRANSTYPE", "CREATED", this), 11L);
		newAssetTrans.setValue("conditioncode", getString("conditioncode"), 11L);

		MboRemote owner = getOwner();
		if (owner != null && owner.getName().equals("MATRECTRANS")) {
			newAssetTrans.setValue("matrectransid", owner.getString("matrectransid"), 2L);
			newAssetTrans.setValue("ponum", owner.getString("ponum"), 2L);
			newAssetTrans.setValue("wonum", owner.getString("wonum"), 2L);
		}
		assetTransAlreadyCreated = true;
		return newAssetTrans;
	}

	public MboRemote createMatRecTrans() throws MXException, RemoteException {
		MboRemote owner = getOwner();
		if (owner != null && owner instanceof AssetRemote) {
			// a new child of an item asset gets no receipt of its own
			if (!owner.isNull("itemnum") && !isNull("itemnum") && !isNull("parent")
					&& getString("parent").equals(owner.getString("assetnum")) && toBeAdded()) {
				return null;
			}
		}
		if (isNull("itemnum")) {
			return null;
		}
		AssetSet assetSet = (AssetSet) getThisMboSet();
		boolean toCheckInventoryLocation = assetSet.toCheckInventoryLocation();
		// When the set is checking inventory locations, the location is recorded as checked, and
		// only inventory locations get a receipt. A receipt owner that is an issue gets none.
		if (toCheckInventoryLocation) {
			boolean isInvLoc = isInventoryLocation();
			assetSet.inventoryLocationHasChecked(getString("location"), getString("siteid"));
			if (!isInvLoc) {
				return null;
			}
		} else {
			if (owner != null && owner instanceof MatRecTransRemote) {
				if (owner.getBoolean("issue")) {
					return null;
				}
			}

		}
		SqlFormat sqf = new SqlFormat(this, "location=:location and siteid=:siteid");
		MboSetRemote storeroomSet = ((MboSet) getThisMboSet()).getSharedMboSet("LOCATIONS", sqf.format());
		LocationRemote storeroom = (LocationRemote) storeroomSet.getMbo(0);
		if (storeroom == null) {
			return null;
		}
		if (owner != null && owner instanceof MatRecTransRemote) {
			// For a receipt of an asset from another site, the storeroom set is re-owned by the
			// receipt so that the new receipt row is tied to it.
			if (!owner.isNull("assetnum") && !owner.getString("fromsiteid").equals(owner.getString("siteid"))) {
				storeroomSet.setOwner(owner);
			}
		}
		MboRemote newMatRec;

		if (owner != null && owner instanceof MatRecTransRemote) {
			newMatRec = storeroom.receiveRotableAssetOnMoveFromNonInventoryWithPOLine(this, "", "", owner);
		} else {
			newMatRec = storeroom.receiveRotableAssetOnMoveFromNonInventory(this, "", "");
		}
		newMatRec.setValue("rotassetnum", getString("assetnum"), 11L);
		// The rotating receipt carries no cost. Both GL accounts are set to the same storeroom
		// control account, using the tool account for TOOL lines, so the net posting is zero.
		newMatRec.setValue("linecost", 0.0D, 11L);
		if (getTranslator().toInternalString("LINETYPE", newMatRec.getString("linetype")).equals("TOOL")) {
			newMatRec.setValue("gldebitacct", storeroom.getString("toolcontrolacc"), 11L);
			newMatRec.setValue("glcreditacct", storeroom.getString("toolcontrolacc"), 11L);
		} else {
			newMatRec.setValue("gldebitacct", storeroom.getString("controlacc"), 11L);
			newMatRec.setValue("glcreditacct", storeroom.getString("controlacc"), 11L);
		}
		newMatRec.setValue("enteredastask", false, 11L);
		if (owner != null && owner instanceof MatRecTransRemote) {
			newMatRec.setValue("receivedunit", owner.getString("receivedunit"), 11L);
			newMatRec.setValue("ponum", owner.getString("ponum"), 11L);
			newMatRec.setValue("polinenum", owner.getString("polinenum"), 11L);
			newMatRec.setValue("receiptref", owner.getString("matrectransid"), 11L);
			newMatRec.setValue("linecost2", 0.0D, 11L);
			newMatRec.setValue("currencylinecost", 0.0D, 11L);
			newMatRec.setValue("positeid", owner.getString("fromsiteid"), 11L);
			newMatRec.setValue("tobin", owner.getString("tobin"), 11L);
			newMatRec.setValue("tolot", owner.getString("tolot"), 11L);
			newMatRec.setValue("packingslipnum", owner.getString("packingslipnum"), 11L);
		}

		// This flag is set only when a receipt was actually created. Every early return above
		// leaves it false.
		matRecTransAlreadyCreated = true;
		return newMatRec;
	}

}

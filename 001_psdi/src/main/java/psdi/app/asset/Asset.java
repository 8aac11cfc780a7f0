package psdi.app.asset;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import psdi.app.assetcatalog.AssetCatalogServiceRemote;
import psdi.app.assetcatalog.ClassSpecRemote;
import psdi.app.assetcatalog.ClassStructureRemote;
import psdi.app.assetcatalog.ClassStructureSetRemote;
import psdi.app.assetcatalog.SpecificationMbo;
import psdi.app.assetcatalog.SpecificationMboRemote;
import psdi.app.assetcatalog.SpecificationMboSetRemote;
import psdi.app.calendar.CalendarRemote;
import psdi.app.common.AncMbo;
import psdi.app.financial.FinancialServiceRemote;
import psdi.app.inventory.InventoryRemote;
import psdi.app.inventory.MatRecTransRemote;
import psdi.app.inventory.MatUseTransRemote;
import psdi.app.inventory.virtual.AssetInput;
import psdi.app.item.ItemRemote;
import psdi.app.item.ItemSpecRemote;
import psdi.app.item.ItemStruct;
import psdi.app.item.ItemStructRemote;
import psdi.app.location.LocationRemote;
import psdi.app.measurement.MeasurePointRemote;
import psdi.app.meter.DeployedMeterRemote;
import psdi.app.meter.MeterInGroupRemote;
import psdi.app.meter.MeterRemote;
import psdi.app.pm.PM;
import psdi.app.pm.PMMeter;
import psdi.app.pm.PMSequence;
import psdi.app.pm.PMServiceRemote;
import psdi.app.pm.PMSetRemote;
import psdi.app.po.POLine;
import psdi.app.po.PORemote;
import psdi.app.pr.PRLine;
import psdi.app.pr.PRRemote;
import psdi.app.route.RouteStopRemote;
import psdi.app.safety.SafetyLexiconSetRemote;
import psdi.app.site.SiteServiceRemote;
import psdi.app.ticket.Ticket;
import psdi.app.workorder.AutoAttrUpdateRemote;
import psdi.app.workorder.AutoAttrUpdateSetRemote;
import psdi.app.workorder.WORemote;
import psdi.app.workorder.WOServiceRemote;
import psdi.mbo.HierarchicalMboRemote;
import psdi.mbo.LinkedMboRemote;
import psdi.mbo.Mbo;
import psdi.mbo.MboConstants;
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
import psdi.server.event.EventMessage;
import psdi.util.MXAccessException;
import psdi.util.MXApplicationException;
import psdi.util.MXApplicationYesNoCancelException;
import psdi.util.MXException;
import psdi.util.MXSystemException;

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


	/**
	 * Static, so this one vector is shared by every Asset instance in the server JVM rather than
	 * held per record.
	 */
	public static Vector invBalVector = new Vector<>();
	/**
	 * Static like invBalVector, so all Asset instances share the same vector object.
	 */
	public static Vector inventoryVector = new Vector<>();
	/**
	 * Set true by checkForNewAssetSite when the new asset number is already taken at the target
	 * site; initFieldFlagsOnMbo then clears the 7L flag on newassetnum, setValuesForMboSet and
	 * setValuesForMbo then write newassetnum onto every copied related row, and
	 * copyAssetClassVariables hands the value on to a temporary asset.
	 */
	public boolean createNewAssetNum = false;

	/**
	 * True from the start of reportDowntime; updateAssetStatus reads it to decide whether to move
	 * the closed status row's changedate. recordAssetStatusChange resets it on entry, and
	 * reportDowntime resets it only when an MXException escapes, so after a successful report it
	 * stays true until the next recordAssetStatusChange.
	 */
	private boolean reportingDownTime = false;
	/**
	 * Upper date limit for status rows during a downtime report, read and written through
	 * getDowntimeReportUpperDateLimit and setDowntimeReportUpperDateLimit; insertAssetStatus
	 * clears it back to null when writing a new status row fails.
	 */
	private Date assetStatusDateUL = null;

	// if the asset is being drilldown deleted
	private boolean drilldownDeleteOnly = false;

	/**
	 * Location record found by the last checkTargetLocation call; the move methods pass it to
	 * isLocAuthorized and to MoveDetails.setupMove or setMoveDetails, so it is only meaningful
	 * right after that lookup.
	 */
	private MboRemote loc = null;
	/**
	 * Lets appendDescription seed the description from the classification only on its first call
	 * on this instance; it is not reset afterwards.
	 */
	private boolean firstTimetoGenerateDesc = true;
	/**
	 * Set once by appendDescription; while it stays null (classification set empty on the first
	 * call) later appendDescription calls add nothing.
	 */
	private String descClass = null; //holds the classification description
	/**
	 * Set through notifyNewInventory when getBinnum finds no inventory row; regularAppValidate
	 * returns early while it is true, leaving the bin lookup for later.
	 */
	private boolean toCreateInventory = false;
	/**
	 * Filled by getTop with this asset and each ancestor in order from the bottom up;
	 * showHierarchy and walkUpHierarchy read it after calling getTop.
	 */
	private Vector<Asset> parentVector = new Vector<>();
	/**
	 * Holds assetnum + siteid keys of assets that were moved on their own;
	 * setAssetLocationNullForChild, setAncestorForChildren and createAssetToBeMoved skip or detach
	 * assets whose key is in it. It is passed by reference to moved copies so the whole move
	 * shares one vector.
	 */
	public Vector assetsMovedDirectly = null;
	/**
	 * Starts true; applyIASCreateChild sets it to false on each child asset it creates or reuses.
	 */
	protected boolean ifNewChild_ThisEqMustAlreadyExist = true;

	/**
	 * The owning set is handed to StatefulMbo, which ties this record to its set for relationship
	 * lookups and save.
	 */
	public Asset(MboSet ms) throws MXException, RemoteException {
		super(ms);
	}

	/**
	 * Runs when the record is loaded: it first sets the 7L flag on every field in alwaysReadOnly,
	 * then clears that flag again on a few fields for new records, or for existing ones refreshes
	 * the move helper fields and the linear fields. The toolrate flag is cleared only for an asset
	 * with an item of internal type TOOL.
	 */
	@Override
	public void init() throws MXException {
		super.init();
		// The 7L flag is set on all of these fields first; the branches below clear it
		// selectively, so the order of the two steps matters.
		String[] alwaysReadOnly = { "binnum", "movemodifybinnum", "children", "classification", "itemnum", "itemsetid",
				"invcost", "isrunning", "location", "parent", "status", "statusdate", "totalcost", "totdowntime",
				"totunchargedcost", "unchargedcost", "ytdcost", "gldebitacct", "glcreditacct", "fromconditioncode",
				"toolrate", "changeby", "changedate" };
		// The catch block below swallows every exception, so if any step fails the remaining flags
		// and values are simply left as they were and no error reaches the caller.
		try {

			// mark always-readonly attributes
			setFieldFlag(alwaysReadOnly, 7L, true);
			// New records need location, parent, item and running state entered at creation, so
			// the 7L flag just set above is cleared again only for them; existing records keep it
			// on these fields.
			if (toBeAdded()) {
				setFieldFlag("location", 7L, false);
				setFieldFlag("parent", 7L, false);
				setFieldFlag("itemnum", 7L, false);
				setFieldFlag("itemsetid", 7L, false);
				setFieldFlag("isrunning", 7L, false);
			} else {
				// For an existing record fromconditioncode captures the current condition code as
				// loaded and replaceassetsite defaults to the asset's own site; both are written
				// with 11L so they do not count as user edits of the loaded values.
				setValue("fromconditioncode", getString("conditioncode"), 11L);
				setValue("replaceassetsite", getString("siteid"), 11L);
				// The linear fields depend on islinear, so they are recomputed each time an
				// existing asset loads.
				setLinearAssetAttrFlags();
			}

			// The 512L field flag is set on description for new and existing records alike.
			setFieldFlag("description", 512L, true);

			// addtostore is a move-time helper; it is reset to false on every load so a value from
			// an earlier move does not carry over.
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
		// Eight linear-asset fields whose 7L flag is set to the negation of islinear: with
		// islinear false the flag is set on all eight, with islinear true it is cleared on all
		// eight.
		String[] writeableForLinearAsset = { "LRM", "DIRECTION", "ENDDESCRIPTION", "ENDMEASURE", "STARTDESCRIPTION",
				"STARTMEASURE", "TOMEASURE", "FROMMEASURE" };
		setFieldFlag(writeableForLinearAsset, 7L, !getBoolean("islinear"));
	}

	/**
	 * Called from the validation class to determine if we can change the is_linear flag
	 * for this Asset to false. Throws if the existing linear asset still has measures,
	 * linear features, linear PMs, relationships or route stops.
	 */
	protected void canToggleIsLinear() throws MXException, RemoteException {
		// Only existing records whose initially loaded islinear was true are checked; new assets
		// and assets that were not linear can change the flag freely. The checks run in a fixed
		// order (measures, features, linear PMs, relationships, route stops) and the first one
		// that finds data decides the error key.
		if (!toBeAdded() && getMboInitialValue("islinear").asBoolean()) {
			if (!isNull("startmeasure") || !isNull("endmeasure")) {
				// cannot change this field because the asset has
				// data set for startmeasure or endmeasure
				throw new MXApplicationException("asset", "islinear_measures");
			}
			// ASSETFEATURES_ALL is closed before throwing and after passing, so the set is
			// released whichever way the check ends.
			MboSetRemote assetfeatureset = getMboSet("ASSETFEATURES_ALL");
			if (!assetfeatureset.isEmpty()) {
				// cannot change this field because the asset has linear features
				assetfeatureset.close();
				throw new MXApplicationException("asset", "islinear_features");
			}
			assetfeatureset.close();
			// Only PMs on this asset and site that carry a start or end measure count as linear
			// PMs here.
			MboSetRemote pmset = getMboSet("$LnrPMs", "PM",
					"assetnum = :assetnum and siteid = :siteid and (startmeasure is not null or endmeasure is not null)");
			if (!pmset.isEmpty()) {
				pmset.close();
				throw new MXApplicationException("asset", "islinear_pms");
			}
			pmset.close();
			// Any asset-location relationship row blocks the change, whatever its measures.
			MboSetRemote assetlocrelset = getMboSet("ASSETLOCRELATION");
			if (!assetlocrelset.isEmpty()) {
				assetlocrelset.close();
				throw new MXApplicationException("asset", "islinear_relationships");
			}
			assetlocrelset.close();
			// Any route stop on the asset blocks the change; this is the last check, so a pass
			// here lets islinear be turned off.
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
			// conditioncode, wonum and taskid are recomputed together whenever any one of them is
			// initialised, and only for existing records; on a new record these three are left
			// alone.
			if (attrName.equalsIgnoreCase("conditioncode") || attrName.equalsIgnoreCase("wonum")
					|| attrName.equalsIgnoreCase("taskid")) {
				if (!toBeAdded()) {
					// The move page flag lives on the asset set, so every asset in the same set
					// shares the same answer.
					AssetSetRemote assetSet = (AssetSetRemote) getThisMboSet();
					boolean moveAssetPage = assetSet.getMoveAssetPageFlag();
					// on the move asset page the condition is editable for items with a condition code
					if (moveAssetPage && !isNull("itemnum") && !isNull("conditioncode")) {
						// Example: on the move asset page an asset with item and condition code
						// has the 7L flag cleared on conditioncode; off that page, or with no item
						// or no condition code, the flag is set.
						setFieldFlag("conditioncode", 7L, false);
					} else {
						setFieldFlag("conditioncode", 7L, true);
					}
					// on the move asset page wonum is editable only for a move within the same site
					if (moveAssetPage) {
						// When the move stays in the same site (siteid equals newsite), wonum has
						// the 7L flag cleared and taskid has it set; for a move to another site
						// both have it set.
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
				// Applies only to existing records whose location is empty or not of inventory
				// type; isInventoryTypeLocation can itself clear binnum and set its 7L flag when
				// the location is inventory but not a store.
				if (!toBeAdded() && (isNull("location") || ((!isNull("location") && !isInventoryTypeLocation())))) {
					// With mainthierchy on, newparent has the 7L flag set once it holds a value
					// and cleared while it is empty; with mainthierchy off the flag is cleared.
					if (getBoolean("mainthierchy")) {
						if (!getMboValue("newparent").isNull()) {
							setFieldFlag("newparent", 7L, true);
						} else {
							setFieldFlag("newparent", 7L, false);
						}
					} else
						setFieldFlag("newparent", 7L, false);
				}
				// An asset that already has a parent gets the 7L flag set on mainthierchy,
				// regardless of the branch above.
				if (hasParents()) {
					setFieldFlag("mainthierchy", 7L, true);
				}
			}
			else if (attrName.equalsIgnoreCase("newassetnum")) {
				// only for existing assets
				if (!toBeAdded())
					setFieldFlag("newassetnum", 7L, !(createNewAssetNum));
			} else if (attrName.equals("newreplaceassetnum")) {
				// newreplaceassetnum has the 7L flag set on existing records and cleared on new
				// ones.
				setFieldFlag("newreplaceassetnum", 7L, !toBeAdded());
			} else if (attrName.equals("toolrate")) {
				// toolrate is editable only for items of type TOOL
				setFieldFlag("toolrate", 7L, !(getString("itemtype").equalsIgnoreCase("TOOL")));
			} else if (attrName.equalsIgnoreCase("classstructureid")) {
				// can only change if itemnum is blank
				setFieldFlag("classstructureid", 7L, !isNull("itemnum"));
			} else if (attrName.equalsIgnoreCase("islinear")) {
				// islinear takes its 7L flag from isLinearIsReadOnly: set only for an existing
				// linear asset that still has rows in ASSETFEATURES.
				setFieldFlag("islinear", 7L, isLinearIsReadOnly());
			} else if (attrName.equalsIgnoreCase("groupname")) {
				// groupname has the 7L flag set once an existing asset has any ASSETMETER row; new
				// assets can always pick a meter group.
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

	/**
	 * Cached server date shared by every call of getAssetMeterNowDate on this instance.
	 */
	private Date assetMeterNowDate = null;

	/**
	 * using the server time for all asset transactions
	 * 
	 */
	public Date getAssetMeterNowDate() throws MXException, RemoteException {
		// The date is read from the server once, on the first call, and the same Date object is
		// returned afterwards, so every meter transaction on this instance carries the same
		// timestamp.
		if (assetMeterNowDate == null)
			assetMeterNowDate = MXServer.getMXServer().getDate();
		return assetMeterNowDate;
	}

	/**
	 * Guards modify so its body runs only on the first change of this instance.
	 */
	boolean isModified = false;

	/**
	 * Records the change date and user the first time the asset is modified.
	 * 
	 * @exception MXException
	 * @exception RemoteException
	 */
	@Override
	public void modify() throws MXException, RemoteException {
		// Only the first modification stamps the change date and user; later modifications in the
		// same session keep the stamp made the first time.
		if (!isModified) { // first time executed
			isModified = true;
			// A changedate or changeby the caller has already set in this session is kept rather
			// than overwritten with the server date or the current user.
			if (!getMboValue("changedate").isModified()) {
				setValue("changedate", ((AppService) getMboServer()).getMXServer().getDate(),
						2L);
			}

			if (!getMboValue("changeby").isModified()) {
				setValue("changeby", getUserInfo().getUserName(), 2L);
			}
		}
	}

	/**
	 * Fills defaults on a new asset: status is the site's external value for internal NOT READY,
	 * dates are the server date, every cost and the downtime total start at 0, assetid gets a
	 * unique value, and an asset added under another asset inherits parent and ancestor from it.
	 */
	@Override
	public void add() throws MXException, RemoteException {
		// toExternalDefaultValue turns the internal NOT READY into whatever external status value
		// is the default, so the stored status matches the site's own status list.
		setValue("status", getTranslator().toExternalDefaultValue("LOCASSETSTATUS", "NOT READY", this),
				11L);
		setValue("statusdate", ((AppService) getMboServer()).getMXServer().getDate(), 11L);
		setValue("changedate", ((AppService) getMboServer()).getMXServer().getDate(), 11L);
		setValue("changeby", getUserInfo().getUserName(), 11L);
		// All cost and downtime totals start at 0 so later additions (for example incrInvCost or
		// updateAssetOnStatChange) add onto a number rather than onto a null.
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
		// assetid is generated here, before any assetnum exists, so the new record already has a
		// unique key.
		getMboValue("assetid").generateUniqueID();
		setValue("moved", false, 11L);
		// Set up owner/ancestor relationships
		if (inChildSubSet()) {
			// Added in a child set of another asset, the new asset's parent is that owner's
			// assetnum.
			setValue("parent", getOwner().getString("assetnum"), 11L);
			// The ancestor comes from the owner; if the owner has none, getRootParent walks PARENT
			// upwards from the owner. Example: if owner B has parent A, A has no parent and B has
			// no ancestor stored, the new child's ancestor becomes A; if B itself has no parent,
			// it becomes B.
			if (getOwner().isNull("ancestor")) {
				MboRemote rootParent = ((Asset) getOwner()).getRootParent();
				setValue("ancestor", rootParent.getString("assetnum"), 11L);
			} else
				setValue("ancestor", getOwner().getString("ancestor"), 11L);
		}
		// newsite and replaceassetsite default to the current site
		setValue("addtostore", false, 2L);
		// newsite, newassetnum and replaceassetsite start as copies of the current site and
		// number, so a later move with nothing changed compares equal and is treated as a
		// same-site move with no renumbering.
		setValue("newsite", getString("siteid"), 11L);
		setValue("newassetnum", getString("assetnum"), 11L);
		setValue("replaceassetsite", getString("siteid"), 11L);
		setValue("autowogen", false, 11L);
		// The 7L flag is set on siteid once the record is added, so the site is fixed from this
		// point on.
		setFieldFlag("siteid", 7L, true);
		// islinear starts as false with 3L; setLinearAssetAttrFlags does not run here, so new
		// records keep the flags from init.
		setValue("islinear", false, 3L);
	}

	/**
	 * True when the record is viewed through another asset, as in the sub-assembly (children)
	 * list; an owner of any other type, or no owner, gives false.
	 */
	boolean inChildSubSet() throws MXException, RemoteException {
		MboRemote owningMbo = getOwner();
		return (owningMbo != null && owningMbo instanceof AssetRemote);
	}

	/**
	 * Throws cantAddChildOrParent when an existing record is linked under an owning asset that has
	 * an item and sits in an inventory location, or when any of its children has an item and an
	 * inventory-type location. The caller must ensure the owner is an Asset, because it is cast
	 * without a check.
	 */
	protected void canModifySubAssembly() throws MXException, RemoteException {
		Asset owningAsset = (Asset) getOwner();
		if (!owningAsset.isNull("itemnum") && owningAsset.isInventoryLocation() && !isNew())
			throw new MXApplicationException("asset", "cantAddChildOrParent");
		MboSetRemote children = getChildren();
		if (children != null) {
			int i = 0;
			// The children set is walked by index until getMbo returns null, so the loop needs no
			// count.
			for (Asset child = (Asset) children.getMbo(i); child != null; child = (Asset) children.getMbo(i)) {
				if (!child.isNull("itemnum") && child.isInventoryTypeLocation())
					throw new MXApplicationException("asset", "cantAddChildOrParent");
				i++;
			}
		}
	}

	/**
	 * Set true on a copy built by createAssetToBeMoved; updateDesc and save then skip description
	 * generation, parent flag updates, receipt creation and meter group generation for that copy.
	 */
	public boolean newAssetForAssetMove = false;
	/**
	 * Set on each child asset that applyIASCreateChild adds; read back through
	 * isAssetBeingCreatedViaApplyIAS.
	 */
	private boolean assetBeingCreatedViaApplyIAS = false;
	/**
	 * Set by createMatRecTrans once a receipt exists, so save does not create a second receipt for
	 * the same asset.
	 */
	public boolean matRecTransAlreadyCreated = false;
	/**
	 * Set by createAssetTrans, so save does not write a second CREATED transaction.
	 */
	public boolean assetTransAlreadyCreated = false;

	/**
	 * Builds the description from the classification and its specification rows, which are ordered
	 * by displaysequence, through the ASSETCATALOG service. A result longer than the description
	 * field is cut to fit: with a field length of 100 and a 130-character result, only the first
	 * 100 characters are stored.
	 */
	public void updateDesc() throws MXException, RemoteException {
		// nothing to generate without a class structure or for an asset created by a move
		if (isNull("classstructureid")||(toBeAdded() && newAssetForAssetMove))
			return;
		// No classification row means nothing to generate, and the current description is left
		// untouched.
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
			if (desc.length() > getMboValue("description").getLength()) {
				desc = desc.substring(0, getMboValue("description").getLength());
			}
			setValue("description", desc, 2L);
		}
	}

	/**
	 * A non-empty set is deleted row by row; an empty one is only reset, so no deletion is
	 * recorded for it.
	 */
	private void deleteAssetSpecSet(MboSetRemote assetSpec) throws MXException, RemoteException {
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
		// The save goes ahead when the record is new under a material receipt, is being deleted,
		// has a location that is not inventory, or has an item; otherwise, an asset in an
		// inventory location with no item, it fails with ReqFieldItem. Example: a new asset
		// entered directly into a storeroom without an item is refused; with an item it saves.
		MboRemote owningMatRec = getOwner();
		if ((toBeAdded() && owningMatRec != null && owningMatRec instanceof MatRecTransRemote) || toBeDeleted()
				|| !isInventoryLocation() || !isNull("itemnum")) {

			// A linear asset that is not being deleted needs a linear reference method first, then
			// both start and end measures; with none of them set the LRM message is the one
			// reported.
			if (!toBeDeleted() && getBoolean("islinear")) {
				if (isNull("lrm")) {
					throw new MXApplicationException("asset", "islinear_needsLRM");
				}
				if (isNull("startmeasure") || isNull("endmeasure")) {
					throw new MXApplicationException("asset", "islinear_needsStartEnd");
				}
			}
			if (!toBeDeleted() && getBoolean("islinear") && (isNull("startmeasure") || isNull("endmeasure"))) {
				// asset is linear. Start and end measures are required.
				throw new MXApplicationException("asset", "islinear_measures_required");
			}
			// decrement the current balance of the inventory the deleted asset is in
			if (toBeDeleted() && (!isNull("itemnum")) && (!isNull("location"))) {
				InventoryRemote inventory = (InventoryRemote) getMboSet("INVENTORY").getMbo(0);
				if (inventory != null)
					inventory.updateCurrentBalance(getString("binnum"), null,
							getString("conditioncode"), -1.0);
				getMboSet("INVENTORY").reset();
			} else {

				if (toBeAdded()) {
					// For assets created under a material receipt the asset set decides whether
					// the location still needs checking and is told which location and site were
					// checked, so several assets received into one location share a single check.
					if (owningMatRec != null && owningMatRec instanceof MatRecTransRemote) {
						AssetSet assetSet = (AssetSet) getThisMboSet();
						boolean toCheckInventoryLocation = assetSet.toCheckInventoryLocation();
						if (toCheckInventoryLocation) {
							boolean isInvLoc = isInventoryLocation();
							assetSet.inventoryLocationHasChecked(getString("location"), getString("siteid"));
							if (!isInvLoc) {
								LocationRemote locMbo = (LocationRemote) getMboSet("LOCATION").getMbo(0);
								if (locMbo != null) {
									// A non-inventory location that another asset already occupies
									// makes the save fail with locisoccupied and the location as
									// parameter.
									if (locMbo.isLocationOccupied(this)) {
										Object[] params = { getString("location") };
										throw new MXApplicationException("asset", "locisoccupied", params);
									}
								}
								getMboSet("LOCATION").reset();
							}
						}
					} else {
						// Assets created any other way run the occupancy check every time, with no
						// shared bookkeeping in the set.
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
					// The parent's children flag is updated only when a parent is set, differs
					// from the initially loaded one and the record is not a move copy.
					if (!isNull("parent")
							&& !(getMboInitialValue("parent").asString()).equalsIgnoreCase(getString("parent"))
							&& !newAssetForAssetMove) {

						updateParentChildren();
					}

					// The CREATED asset transaction is written once; the flag keeps repeated saves
					// from adding another.
					if (!assetTransAlreadyCreated) {
						createAssetTrans();
					}
					// Move copies get no material receipt, because the source asset already holds
					// the stock history; createMatRecTrans can still return null for other
					// reasons.
					if (!newAssetForAssetMove && !matRecTransAlreadyCreated) {
						createMatRecTrans();
					}
					// record the initial status in the status history
					recordAssetStatusChange(null, MXServer.getMXServer().getDate(), null, false);
				}
				// The description is regenerated when the classification changed, or when the
				// description changed while specification rows are waiting to be saved.
				if (getMboValue("classstructureid").isModified()
						|| (getMboValue("description").isModified() && getMboSet("ASSETSPECCLASS").toBeSaved())) {

					updateDesc();
					// process the specifications when an existing classification was changed
					MboValue classMbv = getMboValue("classstructureid");
					// Specifications are reworked only when an existing classification was
					// replaced. Example: a change from empty to a class skips processAssetSpecSet;
					// a change from one class to another runs it.
					if (classMbv.isModified() && !(classMbv.getInitialValue()).asString().equals("")
							&& !(classMbv.getInitialValue()).asString().equals(classMbv.getString())) {

						processAssetSpecSet();
					}
				}

				// check if groupname is modified
				if (!newAssetForAssetMove && getMboValue("groupname").isModified()) {
					generateAssetMetersForMeterGroup();
				}
				// Reached only on the non-delete branch, after all transaction and specification
				// work is done.
				super.save();
			}
		} else {// an asset in an inventory location needs an item
			// Raised when an asset in an inventory location has no item, as explained at the top
			// of save.
			throw new MXApplicationException("asset", "ReqFieldItem");
		}

	}

	/**
	 * A where clause that matches no rows gives an empty set to add into; the new transaction
	 * records the asset's parent and location as its destination.
	 */
	public MboRemote createAssetTrans() throws MXException, RemoteException {
		AssetTransSetRemote newAssetTransSet = (AssetTransSetRemote) getMboSet("$assettrans_add", "ASSETTRANS",
				"1>2");
		newAssetTransSet.close();
		MboRemote newAssetTrans = newAssetTransSet.add(2L);

		newAssetTrans.setValue("ToParent", getString("parent"), 2L);
		newAssetTrans.setValue("ToLoc", getString("location"), 2L);
		// ToSiteId and ToOrgId are taken from the transaction's own siteid and orgid, which it
		// received when it was added.
		newAssetTrans.setValue("ToSiteId", newAssetTrans.getString("siteid"), 2L);
		newAssetTrans.setValue("ToOrgId", newAssetTrans.getString("orgid"), 2L);
		// The transaction type is the site's external value for internal CREATED.
		newAssetTrans.setValue("transtype",
				getTranslator().toExternalDefaultValue("ASSETTRANSTYPE", "CREATED", this), 11L);
		newAssetTrans.setValue("conditioncode", getString("conditioncode"), 11L);

		MboRemote owner = getOwner();
		// When the asset is being created from a material receipt, the transaction is linked to
		// that receipt and to its purchase order and work order.
		if (owner != null && owner.getName().equals("MATRECTRANS")) {
			newAssetTrans.setValue("matrectransid", owner.getString("matrectransid"), 2L);
			newAssetTrans.setValue("ponum", owner.getString("ponum"), 2L);
			newAssetTrans.setValue("wonum", owner.getString("wonum"), 2L);
		}
		assetTransAlreadyCreated = true;
		return newAssetTrans;
	}

	/**
	 * Returns null instead of creating a receipt when: the asset is a new item-backed child of an
	 * item-backed owner asset; the asset has no item; the set-level check finds the location is
	 * not inventory; the owning receipt is an issue; or no storeroom record matches the location
	 * and site. Otherwise it receives the asset into its storeroom at zero line cost.
	 */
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
		// As in save, the set records which location and site were checked, so one check covers a
		// batch of assets.
		AssetSet assetSet = (AssetSet) getThisMboSet();
		boolean toCheckInventoryLocation = assetSet.toCheckInventoryLocation();
		if (toCheckInventoryLocation) {
			boolean isInvLoc = isInventoryLocation();
			assetSet.inventoryLocationHasChecked(getString("location"), getString("siteid"));
			if (!isInvLoc) {
				return null;
			}
		} else {
			// When the set skips the location check, an owning receipt that is an issue still
			// stops the receipt here.
			if (owner != null && owner instanceof MatRecTransRemote) {
				if (owner.getBoolean("issue")) {
					return null;
				}
			}

		}
		SqlFormat sqf = new SqlFormat(this, "location=:location and siteid=:siteid");
		// The storeroom lookup uses a set shared through the asset set, so assets in the same set
		// reuse one query for the same where clause.
		MboSetRemote storeroomSet = ((MboSet) getThisMboSet()).getSharedMboSet("LOCATIONS", sqf.format());
		LocationRemote storeroom = (LocationRemote) storeroomSet.getMbo(0);
		if (storeroom == null) {
			return null;
		}
		if (owner != null && owner instanceof MatRecTransRemote) {
			// For a receipt owning an asset with a different source site, the storeroom set is
			// given the receipt as owner before the rotating asset is received.
			if (!owner.isNull("assetnum") && !owner.getString("fromsiteid").equals(owner.getString("siteid"))) {
				storeroomSet.setOwner(owner);
			}
		}
		MboRemote newMatRec;

		// Under a receipt the variant that carries the PO line is used; otherwise the plain
		// move-from-non-inventory receipt is created.
		if (owner != null && owner instanceof MatRecTransRemote) {
			newMatRec = storeroom.receiveRotableAssetOnMoveFromNonInventoryWithPOLine(this, "", "", owner);
		} else {
			newMatRec = storeroom.receiveRotableAssetOnMoveFromNonInventory(this, "", "");
		}
		newMatRec.setValue("rotassetnum", getString("assetnum"), 11L);
		// The new receipt carries the asset number and a zero line cost, so receiving the asset
		// this way adds no value to the storeroom.
		newMatRec.setValue("linecost", 0.0D, 11L);
		// Tool lines post both debit and credit to the storeroom's tool control account; all other
		// line types use its control account for both sides.
		if (getTranslator().toInternalString("LINETYPE", newMatRec.getString("linetype")).equals("TOOL")) {
			newMatRec.setValue("gldebitacct", storeroom.getString("toolcontrolacc"), 11L);
			newMatRec.setValue("glcreditacct", storeroom.getString("toolcontrolacc"), 11L);
		} else {
			newMatRec.setValue("gldebitacct", storeroom.getString("controlacc"), 11L);
			newMatRec.setValue("glcreditacct", storeroom.getString("controlacc"), 11L);
		}
		newMatRec.setValue("enteredastask", false, 11L);
		// Receipt-driven creation copies the source receipt's unit, PO, PO line, bin, lot and
		// packing slip, sets currency and secondary costs to zero, and stores the source receipt
		// id in receiptref.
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

		matRecTransAlreadyCreated = true;
		return newMatRec;
	}




	/**
	 * Delete the asset and all related objects.
	 */
	public void delete(long accessModifier) throws MXException,
			java.rmi.RemoteException {
		// Three paths: inside a sub-assembly list only this record is deleted; a drilldown-only
		// delete (the display copies made by showHierarchy) also deletes only this record; any
		// other delete also removes the asset's history, hierarchy, spare parts, specifications,
		// meters, readings, relations, features, bookmarks, users/custodians and safety plan
		// links, then updates the parent's children flag.
		int i;

		// From a sub-assembly list only the link is meant to go, so related records of the child
		// are left in place.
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
		// super.delete runs first, so toBeDeleted is already true when
		// updateParentChildrenOnDelete checks it at the end.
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
		// Safety plan links are removed only when some exist, so an empty set gets no deleteAll
		// call.
		MboSetRemote spSet = getMboSet("SPRELATEDASSET");
		//delete only if the associated safetyplan is there
		if ( !spSet.isEmpty() ) {
			spSet.deleteAll(2L);
		}

		// Run last, after this record is marked deleted, so the parent's children flag reflects
		// whether any other child remains.
		updateParentChildrenOnDelete();
	}

	/**
	 * Can delete the asset?
	 */
	public void canDelete() throws MXException, RemoteException {
		// Checks run in a fixed order and the first failing one throws: sub-assembly rules, moved
		// asset, children, membership in a maintenance hierarchy, open work orders and open
		// PO/PR/MR lines, then other referencing records, and finally route stops.
		String errorKey = null;
		// In a sub-assembly list only the hierarchy link can be removed, so a child in the
		// maintenance hierarchy is refused and the other delete checks are skipped.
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
		// An asset already moved to another site is refused, with its site as message parameter.
		if (getBoolean("moved")) {
			String[] params = { getString("siteid") };
			throw new MXApplicationException("asset", "movedAssetDelete",
					params);
		}
		MboSetRemote msr = null;
		// Any child asset blocks deletion; the first message parameter is left empty.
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
		if (errorKey != null && !errorKey.equals("")) {

			//addreferencelinks
			String assetID = getString("assetnum");
			// The object name is turned into a capitalised word for the message: ASSET becomes
			// Asset.
			String hostObject = getName().toLowerCase();
			hostObject = hostObject.substring(0, 1).toUpperCase()
					+ hostObject.substring(1);
			String foreignObject = msr.getMboSetInfo().getEntityName();
			Object[] params = { hostObject, assetID, foreignObject };
			// Safety plan and job plan references raise the same key with a more specific nested
			// message; if the entity name is null or empty nothing is thrown here and the route
			// check still runs.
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
		// A route stop blocks deletion with the route of the first stop found as parameter.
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
		// Adds to the framework validation: an item-backed asset without a condition code fails
		// when its item uses conditions, unless the asset is being created under a material
		// receipt. It then runs regularAppValidate and resolves sub-assembly records marked for
		// deletion.
		super.appValidate();

		MboRemote owningMatRec = getOwner();
		if ( owningMatRec== null || !(owningMatRec instanceof MatRecTransRemote) ) {	
			if ( !isNull("itemnum") && isNull("conditioncode") ) {
				ItemRemote item 		= (ItemRemote)getMboSet("ITEM").getMbo(0);
				// item can be null if the ITEM relationship finds no row; the condition check is
				// then skipped.
				if ( item != null  && item.isConditionEnabled() ) {
					Object param[] = { item.getString("itemnum") };
					throw new MXApplicationException("inventory", "noConditionCode", param);
				}
			}
		}

		regularAppValidate();
		// In a sub-assembly list a deleted child is undeleted: a new one is deleted again (which,
		// being in a child set, removes only that record), an existing one with a hierarchy link
		// gets its initially loaded parent back, and any other has its parent cleared.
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

	/**
	 * Runs only for new assets not created under a receipt, in an inventory-type location, and not
	 * already marked for new inventory. It fills binnum from inventory; if the lookup throws any
	 * MXException the asset is marked for new inventory instead of failing.
	 */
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

		try {
			if ( isNull("binnum"))
				getBinnum();
		} catch (MXException mxe) {
			notifyNewInventory(true);
		}
	}

	/**
	 * Returns true for an inventory location; if that location is not a store, binnum is also
	 * cleared and its 7L flag set. Empty location or no matching record gives false, and a
	 * non-inventory location's set is reset.
	 */
	public boolean isInventoryTypeLocation() throws MXException,
			RemoteException {
		if (isNull("location") || getString("location").equals("")) {
			return false;
		}
		LocationRemote locMbo = (LocationRemote) getMboSet("LOCATION").getMbo(
				0);
		if (locMbo == null)
			return false;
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

	/**
	 * Same test as isInventoryTypeLocation but without touching binnum, so it can be called
	 * without side effects on the bin field.
	 */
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

	/**
	 * True when the asset's location record reports itself decommissioned; otherwise the LOCATION
	 * set is reset and false returned.
	 */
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
		// Checks the move destination: an inventory destination requires an item unless the record
		// is in a child set, a store destination has the 7L flag cleared on movemodifybinnum, and
		// any other destination clears movemodifybinnum and sets its flag.
		if (isNull("newlocation")) {
			return false;
		}
		LocationRemote destLocMbo = (LocationRemote) getMboSet("NEWLOCATION")
				.getMbo(0);
		if (destLocMbo.isInventory()) {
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
		// Unlike isInventoryTypeDestinationLocation, a store destination leaves movemodifybinnum
		// untouched and only resets the set; a non-store clears the bin and sets its 7L flag.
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
		 // Copies the bin of the first matching inventory row into binnum. It does nothing when
		 // the location is not inventory, there is no item, or a bin is already set; with no
		 // inventory row it returns quietly when the owner is an AssetInput and otherwise throws
		 // nosuchinventory.
		 MboRemote invMbo;
		if (!isInventoryTypeLocation()) 
				return;

		if ( isNull("itemnum") ) 
			return;
		
		if ( !isNull("binnum") )
			//already found the binnum, & already set, so return
			//setting to same value will re-run validation
			//this will call this method again, so return
			return;
		
		// The inventory row is matched on item, item set, location and site of this asset.
		SqlFormat sqf = new SqlFormat(
				this,
				"itemnum=:itemnum and itemsetid = :itemsetid and location=:location and siteid=:siteid");
		MboSetRemote inventorySet = getMboSet("$invset",
				"INVENTORY", sqf.format());
		MboRemote owner = getOwner();
		if (inventorySet.isEmpty()) {
			inventorySet.reset();
			if ( owner!=null && owner instanceof AssetInput ) 
				//we are trying to create a new inventory from assetinput mbo
				//not an error in this case. 
				return;
			throw new MXApplicationException("asset", "nosuchinventory");
		}
		
		invMbo = inventorySet.getMbo(0);
		// The bin is written with 11L, and the lookup set is reset afterwards so the next call
		// queries again.
		setValue("binnum", invMbo.getString("binnum"), 11L);
		inventorySet.reset();
	}

	/*
	 * let the asset know that new inventory has to be created 
	 * this is valid only in case of AssetInput
	 */
	protected void notifyNewInventory(boolean needToCreate)
			throws MXException, RemoteException {
		// Only stores the flag; regularAppValidate reads it.
		toCreateInventory = needToCreate;
	}

	/**
	 * Get the binnum for the asset
	 */
	protected void getBinnumForDestinationLocation() throws MXException,
			RemoteException {

		// For a move into an inventory location, takes the bin from the first MOVETOINVENTORY row,
		// or sets addtostore when the item has no inventory there. Without an item, or when the
		// destination is not inventory, nothing happens.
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
		// History is written first, then one hierarchy row per level; both carry the work order
		// number as a string.
		createAssetHistory(wonum);
		createAssetHierarchy(wonum);
	}

	/**
	 * if the paramter value is true, mark asset children field, else reset it
	 */
	public void setChildren(boolean value) throws MXException, RemoteException {
		// Written with 11L; setChildrenFlag is the variant that works around the 7L flag.
		setValue("children", value, 11L);
	}

	/**
	 * checks if the asset's item is rotating
	 */
	public boolean isRotating() throws MXException, RemoteException {
		// Assets without an item are never rotating; otherwise the answer comes from the first
		// ITEM row, which must exist.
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
		// The history row is a snapshot: work order number plus the current total, year-to-date,
		// uncharged and budget costs.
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
		// Adds one row per level to this asset's ASSETHIERARCHY set, starting with this asset and
		// following PARENT until it is empty. Example: for asset C under B under A, three rows are
		// added for C, B and A, each with the same work order number.
		MboSetRemote hierarchySet = getMboSet("ASSETHIERARCHY");
		MboRemote assetParent = this;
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
		// Toggles the running state. If the latest status row is running (or there is none), a
		// non-running row is added with zero downtime; if it is not running, that row is closed,
		// the hours since its date are calculated, and a running row carrying those hours is
		// added. Example: down since 08:00, change at 11:00, no calendar: the new running row
		// holds 3.0 hours and totdowntime grows by 3.0.
		reportingDownTime = false;
		String wonum = "";

		if (woMbo != null) {
			// A record based on ASSET leaves wonum empty; one based on WORKORDER supplies its
			// wonum; anything else is refused.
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
		// A change date is required even for new assets, whose date is then replaced by the server
		// date.
		if (changeDate == null) {
			throw new MXApplicationException("asset", "providechangedate");
		}
		// Get the last asset status set/record by ordering records by changeDate
		Date lastChangeDate = null;
		boolean isRunning = true;
		double downTime = 0.0;
		MboSetRemote assetStatusSet = null;
		MboRemote assetStatus = null;
		// The latest status row is only looked up for saved assets, so new records start a fresh
		// status history.
		if (!toBeAdded()) {
			// This will only execute if asset is saved before being changed
			assetStatus = lastAssetStatusForAssetnum();
		}
		if (assetStatus != null) {
			// Use the last asset status mbo and set available
			lastChangeDate = assetStatus.getDate("changedate");
			isRunning = assetStatus.getBoolean("isrunning");
			// Adding to the set of the row just read keeps the new row with the one being closed
			// in the same set.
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
			// A new asset's first row reflects its own isrunning field, zero downtime, the server
			// date and operational false.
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
		// Records a downtime window: if the asset is running (or has no open down row) an off row
		// at startDate is added, otherwise the open down row is closed at startDate; then the
		// asset is set running at endDate with hoursDown added to its total and a running row with
		// hoursDown is added. woMbo must not be null. Example: running asset, 09:00 to 12:00, 3
		// hours: an off row at 09:00, a running row at 12:00 with 3 hours, totdowntime up by 3.
		try {
			String wonum = "";
			reportingDownTime = true;
			// A work order supplies its wonum; an ASSET-based record leaves it empty; anything
			// else is refused.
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
		// Returns the flag set by reportDowntime; it stays true after a successful report until
		// the next recordAssetStatusChange.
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
		// Writes the running flag, status date, change date and user on the asset; the downtime is
		// added to totdowntime only when the new state is running, that is, when a down period
		// ends. Example: totdowntime 10.0 and downTime 2.5 with isRunning true give 12.5.
		setValue("isrunning", isRunning, 2L);
		setValue("statusdate", statusDate, 2L);
		// Set the last status change date to now, the current actual date/time
		setValue("changedate", ((AppService) getMboServer()).getMXServer()
				.getDate(), 2L);
		// Last status changed by the current user
		setValue("changeby", getUserInfo().getUserName(), 2L);
		// Total downtime update only when last event was down.
		if (isRunning) {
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
		// The reason code is cleared on an off row only during a downtime report and only when the
		// status set holds no rows yet (count(2) is 0). Running rows get the given downtime; off
		// rows get 0.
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
				newAssetStatus.setValue("downtime", 0, 2L);
			}

			newAssetStatus.setValue("changedate", changeDate, 2L);
			// Asset Status changed by the current user
			newAssetStatus.setValue("changeby", getUserInfo().getUserName(), 2L);
		} catch (MXException t) {
			// On failure the upper date limit is cleared and the same exception rethrown.
			assetStatusDateUL = null;
			throw t;
		}
	}

	/**
	 * Closes a down row: its downtime goes to 0 and its code is cleared, and during a downtime
	 * report its changedate moves to the given date so it ends where the new period starts.
	 */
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
		// Ordering by changedate descending and resetting makes getMbo(0) the newest row; null
		// comes back when there is no row or the newest is running, so callers treat null as
		// running.
		assetStatus.setOrderBy("changedate desc");
		assetStatus.reset();
		MboRemote latestAssetStat = assetStatus.getMbo(0);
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
		// The calendar is looked up by the given calnum; its own calculateDownTime returns the
		// hours, and a missing calendar raises NotValidCalendar with the asset number in the
		// message.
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
		// The end must be strictly after the start; equal dates also fail. Without a calendar the
		// hours are elapsed milliseconds divided by 3.6E06: 5,400,000 ms gives 1.5 hours. With a
		// calendar the private overload does the work.
		if (!lastChangeDate.before(currentChangeDate)) {
			throw new MXApplicationException("asset", "downtimeenddate");
		}
		double resultHours = 0.0;
		long resultTime = 0;
		// If asset does not have calendar then calculate based on 24/7
		String assetCal = getString("calnum");
		if (assetCal.equals("")) {
			resultTime = currentChangeDate.getTime() - lastChangeDate.getTime();
			resultHours = resultTime / 3.6E06;
		} else {
			resultHours = calculateDownTime(lastChangeDate, currentChangeDate,
					assetCal);
		}
		return resultHours;
	}


	/**
	 * Move state built by the can... methods, initMove and the set...AssetMv methods, then run by
	 * doMove; it is replaced each time a can... method runs.
	 */
	private MoveDetails moveInfo = null;

    


	/**
	 * Issues an asset to a non-inventory location.
	 * 
	 * When called from a material usage transaction, the enterby, cost and
	 * condition code are taken from that transaction.
	 */
	public void issueAsset(String newLocation, String memo, Date dateMoved,
			String wonum, boolean checkMismatch, boolean checkOccupied,boolean updateWo,String matUseTransID)
			throws MXException, RemoteException {
		// A move to another site must first pass the open WO/PO/PR checks for this asset and its
		// children.
		if (!getString("siteid").equals(getString("newsite"))) {
			checkWOPOPRStatus();
		}

		// Determine enterby, cost and condition code from the owning
		// material usage transaction, if any.
		String enterby = "";
		MboRemote owner = getOwner();
		// When the asset is issued from a material usage transaction, enterby and condition code
		// come from that transaction; invcost is 0 for an item-backed issue and otherwise the
		// transaction's absolute line cost. Example: line cost -250.0 gives invcost 250.0.
		if (owner != null && owner instanceof MatUseTransRemote) {
							
			enterby = owner.getString("enterby");
			
			// An issue of an item-backed asset carries no inventory cost;
			// otherwise the transaction's line cost is used.
			if (!isNull("itemnum") && ((MatUseTransRemote) owner).isIssue()) {
				setValue("invcost", 0, NOACCESSCHECK);
			}
			else {
			    setValue("invcost", Math.abs(owner.getDouble("linecost")), NOACCESSCHECK);
			}
			
			setValue("conditioncode", owner.getString("conditioncode"), 11L);
        } 
		else {
		    // issuing to another location, set the invcost to 0
		    if (!isNull("itemnum")){
			    setValue("invcost", 0, NOACCESSCHECK);
		    }
        }
		canIssueAsset(newLocation, memo, dateMoved, wonum, checkMismatch, checkOccupied, 
				updateWo, matUseTransID, enterby);
		// doMove runs only after canIssueAsset has built moveInfo, so any failure in the checks
		// stops the move before anything changes.
		moveInfo.doMove();
	}

	/**
	 * checkTargetLocation sets loc and throws when the location is not found; the MoveDetails is
	 * then filled in and prepared with that loc.
	 */
	private void canIssueAsset(String newLocation, String memo, Date dateMoved,
			String wonum, boolean checkMismatch, boolean checkOccupied,boolean updateWo,String matUseTransID, String enterby)
			throws MXException, RemoteException {
		checkTargetLocation(newLocation);
		moveInfo = new MoveDetails(this);
		if (wonum != null)
			moveInfo.setWonum(wonum);
		
		// Two setCommonParameters overloads are called in turn, the first with the usage
		// transaction id and the second with enterby.
		moveInfo.setCommonParameters(memo, dateMoved, matUseTransID, null);

        moveInfo.setCommonParameters(memo, dateMoved, enterby);

		moveInfo.setToParent(getString("newparent"));

		moveInfo.checkForItemMismatch(checkMismatch);

		moveInfo.checkForLocationOccupied(checkOccupied);

		moveInfo.updateOpenWorkorders(updateWo);
        
        moveInfo.setupMove(loc);
		
	}

	/**
	 * Returns the asset to an inventory location.
	 */
	public void returnAsset(String newLocation, String memo, Date dateMoved,
			String wonum, String newBinnum, String ponum, String glCreditAcct,
			String glDebitAcct,boolean updateWo,String matRecTransID) throws MXException, RemoteException {
		// The preparation runs first and may throw; doMove only runs when it succeeds.
		canReturnAsset(newLocation, memo, dateMoved, wonum, newBinnum, ponum,
						glCreditAcct, glDebitAcct,updateWo,matRecTransID);
		moveInfo.doMove();
	}
	
	/**
	 * Prepares and then runs a move of a sub-assembly child into inventory.
	 */
	void moveToInventorySubAssembly() throws MXException, RemoteException {
	    canMoveToInventorySubAssembly();
	    moveInfo.doMove();
	}

	
    /**
     * Target comes from newlocation; a store target requires the user to be authorised for it, and
     * the record must be in a child set. The move date is the asset's changedate and the bin its
     * current binnum.
     */
    private void canMoveToInventorySubAssembly() throws MXException, RemoteException {
        checkTargetLocation(getString("newlocation"));
        if (isStoreDestinationLocation()) {
            isLocAuthorized(loc);
        }

        if (!inChildSubSet())
            throw new MXApplicationException("asset", "notinventory");
        moveInfo = new MoveDetails(this);

        moveInfo.setCommonParameters(null, getDate("changedate"), null, null);
        moveInfo.setToInvLocParameters(getString("binnum"), null, null);
        moveInfo.setToParent(getString("newparent"));
        moveInfo.setupMove(loc);
    }
	
	/**
	 * Checks in order, the first failure throwing: target location exists, user authorised for a
	 * store target, no open charge-to-store work or PO, both GL accounts valid, and asset
	 * rotating. Only then is moveInfo rebuilt with work order, PO, dates, bin and accounts.
	 */
	public void canReturnAsset(String newLocation, String memo, Date dateMoved,
			String wonum, String newBinnum, String ponum, String glCreditAcct,
			String glDebitAcct,boolean updateWo,String matRecTransID) throws MXException, RemoteException {
		checkTargetLocation(newLocation);
		if (isStoreDestinationLocation()) {
			isLocAuthorized(loc);
		}
		checkOpenChargeToStore();
		isGLAccountValid(glCreditAcct, "GL Credit Account");
		isGLAccountValid(glDebitAcct, "GL Debit Account");
		if (!isRotating()) {
			throw new MXApplicationException("asset", "notinventory");
		}
		moveInfo = new MoveDetails(this);
		if (wonum != null) {
			moveInfo.setWonum(wonum);
		}

		if (ponum != null) {
			moveInfo.setPonum(ponum);
		}
		moveInfo.setCommonParameters(memo, dateMoved, null, matRecTransID);
		moveInfo.setToParent(getString("newparent"));
		moveInfo.setToInvLocParameters(newBinnum, glCreditAcct, glDebitAcct);
		moveInfo.updateOpenWorkorders(updateWo);
        
        moveInfo.setupMove(loc);
	}
	
	/**
	 * Same as returnAsset without a material receipt id.
	 */
	public void returnAssetForAsset(String newLocation, String memo,
			Date dateMoved, String wonum, String newBinnum, String ponum,
			String glCreditAcct, String glDebitAcct, boolean updateWo) throws MXException, RemoteException {
		returnAsset(newLocation, memo, dateMoved, wonum, 
				newBinnum, ponum, glCreditAcct, glDebitAcct,updateWo,null);
	}
	
	/**
	 * Moves the asset between non-inventory locations.
	 */
	public void moveAssetWithinNonInventory(String newLocation, String memo,
			Date dateMoved, String enterBy, String wonum,String toParent, boolean checkMismatch,boolean checkOccupied,boolean updateWo)
			throws MXException, RemoteException 
	{
	    // Prepares a non-inventory move with an explicit enterBy, then runs it.
	    canMoveAssetWithinNonInventory(newLocation, memo, dateMoved, enterBy, wonum, 
	            toParent, checkMismatch, checkOccupied, updateWo);
	    
	    moveInfo.doMove();		
	}
	
    /**
     * Only the location must exist; mismatch and occupancy checks and work order updates are
     * switched by the flags and handed to MoveDetails before setupMove.
     */
    public void canMoveAssetWithinNonInventory(String newLocation, String memo,
            Date dateMoved, String enterBy, String wonum,String toParent, boolean checkMismatch,boolean checkOccupied,boolean updateWo)
            throws MXException, RemoteException {
        
        checkTargetLocation(newLocation);
        moveInfo = new MoveDetails(this);
        
        if (wonum != null) {
            moveInfo.setWonum(wonum);
        }
        moveInfo.setCommonParameters(memo, dateMoved, enterBy);
        moveInfo.setToParent(toParent);
        moveInfo.checkForItemMismatch(checkMismatch);
        moveInfo.checkForLocationOccupied(checkOccupied);
        moveInfo.updateOpenWorkorders(updateWo);
        
        moveInfo.setupMove(loc);
    }
	
	/**
	 * Moves the asset between non-inventory locations.
	 */
	public void moveAssetWithinNonInventory(String newLocation, String memo,
			Date dateMoved, String wonum,String toParent, boolean checkMismatch,boolean checkOccupied,boolean updateWo)
			throws MXException, RemoteException {

	    // Same as the overload with enterBy, with enterBy left null.
	    canMoveAssetWithinNonInventory(newLocation, memo, dateMoved, wonum, toParent, checkMismatch, 
	            checkOccupied, updateWo);
	    moveInfo.doMove();      
	}
	
	   public void canMoveAssetWithinNonInventory(String newLocation, String memo,
	            Date dateMoved, String wonum,String toParent, boolean checkMismatch,boolean checkOccupied,boolean updateWo)
	            throws MXException, RemoteException {

        // Identical to the enterBy overload except that setCommonParameters receives null for
        // enterBy.
        checkTargetLocation(newLocation);
        moveInfo = new MoveDetails(this);
        
        if (wonum != null) {
            moveInfo.setWonum(wonum);
        }
        moveInfo.setCommonParameters(memo, dateMoved, null);
        moveInfo.setToParent(toParent);
        moveInfo.checkForItemMismatch(checkMismatch);
        moveInfo.checkForLocationOccupied(checkOccupied);
        moveInfo.updateOpenWorkorders(updateWo);
        
        moveInfo.setupMove(loc);
	
	   }
	/**
	 * Moves the asset between inventory locations.
	 */
	public void moveAssetWithinInventory(String newLocation, String memo,
			Date dateMoved, String newBinnum, String ponum, String glCreditAcct,
			String glDebitAcct,String matRecTransID) throws MXException, RemoteException {

		// A move to another site must first pass the open WO/PO/PR checks.
		if (!getString("siteid").equals(getString("newsite"))) {
			checkWOPOPRStatus();
		}

		canMoveAssetWithinInventory(newLocation,memo,dateMoved,newBinnum,ponum,glCreditAcct,
				glDebitAcct, matRecTransID);
        
		moveInfo.doMove();
	}

	public void canMoveAssetWithinInventory(String newLocation, String memo,
	        Date dateMoved, String newBinnum, String ponum, String glCreditAcct,
	        String glDebitAcct,String matRecTransID) throws MXException, RemoteException {

		// Inventory-to-inventory moves always call isLocAuthorized; it checks only stores.
		checkTargetLocation(newLocation);

		isLocAuthorized(loc);

		checkOpenChargeToStore();
		
		isGLAccountValid(glCreditAcct, "GL Credit Account");
		
	        // the debit account is validated against the organization of the new site
	        if(!getString("siteid").equals(getString("newsite"))){
	            MboRemote newSiteMbo = getMboSet("NEWSITE").getMbo(0);
	            if(newSiteMbo!=null){
	                isGLAccountValid(glDebitAcct, "GL Debit Account",newSiteMbo.getString("orgid"));
	            }
	        }
	        else{
	            isGLAccountValid(glDebitAcct, "GL Debit Account");
	        }
	        
		moveInfo = new MoveDetails(this);
		if (ponum != null) {
			moveInfo.setPonum(ponum);
		}
		moveInfo.setCommonParameters(memo, dateMoved, null, matRecTransID);
		moveInfo.setToInvLocParameters(newBinnum, glCreditAcct, glDebitAcct);
		moveInfo.setupMove(loc);
	}
	
	
	/**
	 * Prepares the move details for the current target location and parent.
	 */
	MoveDetails initMove() throws MXException, RemoteException {
	         
		// Reuses moveInfo if present; targets newlocation when it is set and changed in this
		// session, otherwise the current location, and passes the new parent and looked-up
		// location to MoveDetails.
		if (moveInfo == null)
			moveInfo = new MoveDetails(this);

		if ((!getMboValue("newlocation").isNull()) && (getMboValue("newlocation").isModified()))
            checkTargetLocation(getString("newlocation"));        
        
		else  checkTargetLocation(getString("location"));
                                               
		moveInfo.setToParent(getString("newparent"));

		moveInfo.setMoveDetails(loc);
		return moveInfo;
	}
	
	/**
	 * Looks the location up in newsite when both newsite and newlocation are set, otherwise in the
	 * asset's own site; a missing location raises movelocationnotfound. The set is reset in both
	 * cases so the next lookup queries again.
	 */
	private void checkTargetLocation (String newLocation) throws MXException, RemoteException 
	{
	    SqlFormat locLookup;
	    if(isNull("newsite") || isNull("newlocation"))
	        {
	        locLookup = new SqlFormat(this,
	        "location = :1 and siteid=:siteid");
	        locLookup.setObject(1, "Locations" , "Location" , newLocation);
	        }
	    else {
	        locLookup = new SqlFormat(this,
	        "location = :1 and siteid = :2");
	        locLookup.setObject(1, "Locations" , "Location" , newLocation);
	        locLookup.setObject(2, "Locations" , "siteid" , getString("newsite"));
	    }
	    loc = getMboSet("$locLookup","Locations",locLookup.format()).getMbo(0);
        MboSetRemote locSet = getMboSet("$locLookup","Locations",locLookup.format());
        loc = locSet.getMbo(0);
		if (loc==null) {	
		    locSet.reset();
			throw new MXApplicationException("asset", "movelocationnotfound");
		}
		locSet.reset();
	}

	/**
	 * An Asset may not be moved to a Location with a locType
	 * of STOREROOM, COURIER or LABOR.
	 */
	private void isLocOperating() throws MXException, RemoteException {
		// Reads the location type through the locations.type path and translates it; no internal
		// value raises badsynonym, and internal STOREROOM, COURIER or LABOR raise invalidoper.
		String locType;
		locType = getTranslator().toInternalString("LOCTYPE",
				getString("locations.type"), this);
		if (locType == null) {
			MXApplicationException maxE = new MXApplicationException("asset", "badsynonym");

			throw (maxE);
		}
		if (locType.equals("STOREROOM") || locType.equals("COURIER")
				|| locType.equals("LABOR")) {
			MXApplicationException maxE = new MXApplicationException("asset", "invalidoper");
			throw (maxE);
		}
	}

	/**
	 * Only store locations are checked, against the logged-in user; the argument must be a
	 * non-null location.
	 */
	public void isLocAuthorized(MboRemote ofloc) throws MXException, RemoteException {
	
		String loginUserName = getUserInfo().getUserName();
	
		if(((LocationRemote)ofloc).isStore()) {		
		  ((LocationRemote)ofloc).authorizeUserStore(loginUserName);
		}
	
	    }

	/**
	 * Throws an exception if the full GL account is not valid for this
	 * asset's organization. A null or empty account is not checked.
	 */

	public void isGLAccountValid(String glAccount,String glType) throws MXException,
			RemoteException {
						
		// A null or empty account is skipped; otherwise the full account must validate in the
		// asset's organisation, and the message names which account (glType) failed.
		if(!(glAccount == null || glAccount.equals("")))
		{
			FinancialServiceRemote financial = (FinancialServiceRemote) 
			((FinancialServiceRemote) MXServer.getMXServer().lookup("FINANCIAL"));
			
			if (!financial.validateFullGLAccount(getUserInfo(), glAccount,
						 getString("orgid")))
			{
                Object [] params = { glType };
                throw new MXApplicationException("asset", "glaccountnotfull", params);

			}
		}
	
	}
	
	public void isGLAccountValid(String glAccount,String glType,String orgId) throws MXException,
	RemoteException {

// Same as the two-argument version, but validates in orgId, falling back to the asset's
// organisation when orgId is null or empty.
if(!(glAccount == null || glAccount.equals("")))
{
FinancialServiceRemote financial = (FinancialServiceRemote) 
((FinancialServiceRemote) MXServer.getMXServer().lookup("FINANCIAL"));
String org = orgId;
if(org==null || org.equals("")){
org = getString("orgid");
    }

if (!financial.validateFullGLAccount(getUserInfo(), glAccount,
         org))
{
Object [] params = { glType };
throw new MXApplicationException("asset", "glaccountnotfull", params);

}
}

}
	
	
	public void isGLAccountPartialValid(String glAccount) throws MXException,
	RemoteException {

FinancialServiceRemote financial = (FinancialServiceRemote) 
((FinancialServiceRemote) MXServer.getMXServer().lookup("FINANCIAL"));

// Checks a partial account in the asset's organisation; the account itself is the message
// parameter.
if (!financial.validatePartialGLAccount(getUserInfo(), glAccount,
		 getString("orgid")))
{
        Object [] params = { glAccount };
        throw new MXApplicationException("asset", "glaccountnotfull", params);

}


}


	/**
	 * Throws an exception if an open charge-to-store work order or
	 * purchase order exists for this asset.
	 */

	private void checkOpenChargeToStore() throws MXException, RemoteException {
		//Query wo table
		WOServiceRemote woServ =
		    (WOServiceRemote) MXServer.getMXServer().lookup("WORKORDER");
		// First any not-completed work order for this asset charged to the store, using the work
		// order service's NOTCOMPLETE criteria, raises chargestorewo.
		SqlFormat sqf = new SqlFormat(this,"assetnum = :assetnum and chargestore = :yes and "+woServ.getCriteria("NOTCOMPLETE"));
		MboSetRemote woMboSet = getMboSet("$wolookup", "WORKORDER", sqf.format());
		if (woMboSet.isEmpty() == false) {
			throw new MXApplicationException("asset", "chargestorewo");
		}

		//Query poline table
		sqf = new SqlFormat(this,"assetnum = :assetnum and chargestore = :yes and linecost > receivedtotalcost");
		MboSetRemote pol = getMboSet("$pollookup", "POLINE", sqf.format());

		// None?, continue with execution
		if (pol.isEmpty())
			return;

		int n = 0;
		MboRemote polMbo = pol.getMbo(n);

		String[] poStatus = { "CAN", "CLOSE" };
		// The internal statuses CAN and CLOSE are turned into the external list the SQL needs,
		// since the PO status column holds external values.
		String statusList = getTranslator().toExternalList("POSTATUS",poStatus, polMbo);

		// if PO status Open? throw exception
		sqf = new SqlFormat(this,"ponum = :1 and status not in (" + statusList + ")");

		// Each line's PO is looked up with its status outside that list; the first open PO raises
		// chargestorepo.
		while(polMbo != null)
		{
		    sqf.setObject(1, "POLINE", "PONUM", polMbo.getString("ponum"));
	        MboSetRemote po = getMboSet("$polookup", "PO", sqf.format());
	        
	        if(!po.isEmpty()){
	            throw new MXApplicationException("asset", "chargestorepo");
	        }
	        n++;
		    polMbo = pol.getMbo(n);
		}
	}

	/**
	 * Adds amount to invcost: 120.0 plus 30.0 gives 150.0; a negative amount lowers it.
	 */
	public void incrInvCost(double amount) throws MXException, RemoteException {
		double invCost = getDouble("invcost");
		setValue("invcost", amount + invCost, NOACCESSCHECK);
	}
	
	/**
	 * If this asset has a parent, the parent's children flag is set to true.
	 * The owner is used as the parent when it is that parent asset.
	 */

	private void updateParentChildren()
			throws MXException, RemoteException {
		// Sets the parent's children flag when this asset has a parent row. If the owner is that
		// parent, the owner object in memory is updated rather than a second copy read through
		// PARENT. A flag already true is left alone.
		if (isNull("parent"))
			return;
		MboSetRemote assetParentSet = getParents();
		if (assetParentSet.isEmpty()) {
			 
			return;
		}
		
		MboRemote assetParent = null;
		MboRemote owner = getOwner();
		if (owner != null && owner instanceof AssetRemote 
				&& ((AssetRemote) owner).getString("assetnum").equals(getString("parent"))) {
			assetParent = owner;
		}
		else {
			assetParent = assetParentSet.getMbo(0);
		}
		if (assetParent.getBoolean("children")) {
			return;
		}
		assetParent.setValue("children", true, NOACCESSCHECK);
	}

	/**
	 * If this asset is being deleted and is the parent's only child, the
	 * parent's children flag is set to false; otherwise it is set to true.
	 */

	private void updateParentChildrenOnDelete() throws MXException,
			RemoteException {
		// When this asset is being deleted the parent's flag becomes true only if the parent's
		// children set holds more than one row, read while this asset's row is still stored;
		// otherwise the flag is set true.
		if (isNull("parent"))
			return;

		MboSetRemote assetParentSet = getParents();
		if (assetParentSet.isEmpty()) {
			 
			return;
		}
		
		AssetRemote assetParent = (AssetRemote) assetParentSet.getMbo(0);

		MboSetRemote thisEqObjectAndAnySiblingsSet = assetParent.getChildren();
		assetParent.setValue("children", 
				(toBeDeleted()) ? (thisEqObjectAndAnySiblingsSet.count()>1) : true
				, NOACCESSCHECK);
		 
	}

	/**
	 * 
	 * 
	 *  ====================================================================== **
	 * ==========================Asset Hierarchy Interface=================================
	 * ====================================================================== **
	 */

    public boolean isTop()
    throws MXException, RemoteException
	{
		// An asset is the top of its tree when parent is empty.
		return isNull("parent");
	}

	public boolean hasChildren() throws MXException, RemoteException {
		        // Reads the stored children flag rather than querying for child rows.
		        return getBoolean("children");  
	}

	public boolean hasParents() throws MXException, RemoteException {
		return (!isNull("parent"));
	}

	/**
	 * Cache for getChildren: the first ASSETCHILDREN set fetched is reused for the life of this
	 * instance.
	 */
	protected MboSetRemote children = null;
        
    public MboSetRemote getChildren() throws MXException, RemoteException { 
        // Later changes to the children are only seen through the cached set object.
        if(children==null) {
            children = getMboSet("ASSETCHILDREN"); 
        }
        return children;
    }

    public MboSetRemote getParents() throws MXException, RemoteException {
        return getMboSet("PARENT");
    }

	/*
	 * Returns a set holding copies of this asset and its ancestors, each
	 * marked for deletion. The set is cached and reused while not empty.
	 */
	public MboSetRemote showHierarchy() throws MXException, RemoteException {
		
		// A per-asset set named after the assetnum is reused while it still holds rows. Otherwise
		// getTop collects the chain, and each asset is copied into a fresh empty set with its key
		// fields set, then marked drilldownDeleteOnly and deleted, so delete takes its short path.
		MboSetRemote assetSet = getInstanciatedMboSet("$emptyAssetSet"+ getString("assetnum"));
		if(assetSet != null && !assetSet.isEmpty()) {
		    return assetSet;
		}
		
		MboRemote newAsset;
		getTop();
		int size = parentVector.size();
		assetSet = getMboSet("$emptyAssetSet" + getString("assetnum"), "ASSET","1=2");
		Asset a;
		for (int i = 0; i < size; i++) {
			a = ((Asset) parentVector.elementAt(i));
			newAsset = a.copy(assetSet);
			newAsset.setValue("assetnum",a.getString("assetnum"), 11L);
			newAsset.setValue("location", a.getString("location"), 11L);
			newAsset.setValue("binnum", a.getString("binnum"), 11L);
			newAsset.setValue("ROTSUSPACCT",a.getString("ROTSUSPACCT"), 11L);
			((Asset)newAsset).drilldownDeleteOnly = true;
			newAsset.delete(NOACCESSCHECK);      
		}
		return assetSet;	    
	}
		    
		    
	/*
	 * Returns this asset followed by its ancestors up to the top.
	 */
public Vector walkUpHierarchy()
    throws MXException, RemoteException
    {
        // Returns the vector getTop filled: this asset first, then each ancestor.
        getTop();
        return parentVector;
    }

	/*
	 * Walks up the parent chain, recording each asset, and returns the set
	 * of the top asset.
	 */
	public MboSetRemote getTop() throws MXException, RemoteException
	{
        // Adds this asset, then follows PARENT one level at a time adding each parent until none
        // is found, and returns the top asset's set. Example: C under B under A adds C, B, A and
        // returns A's set.
        Asset top = this;
 		parentVector.addElement(top);
		for (MboSetRemote parentSet = top.getParents(); !(parentSet.isEmpty()); parentSet = top.getParents()) {
		    top = (Asset)parentSet.getMbo(0);
			parentVector.addElement(top);
		}

		return (top.getThisMboSet());

	}
	
    /**
     * Returns null.
     */
    public String[] getHierarchies() throws MXException, RemoteException {
        return null;
    }


	/**
	 * Spare part set registered through acceptMyNewSet; setAssetnumOnRelated stamps the new
	 * assetnum on its rows.
	 */
	private MboSetRemote mySparePartSet = null;

	/**
	 * PM set registered through acceptMyNewSet; autoKeyPmnumForSet and setAssetnumOnRelated work
	 * on its rows.
	 */
	private MboSetRemote myPMSet = null;
	//reference to set of child assets
	private MboSetRemote myChildAssetSet = null;

	   //TRUE if there are children, spareparts or PMs
	   public boolean alreadyAppliedIAS()
	            throws MXException, RemoteException
	   {
	       // The stored children flag is checked first and the related sets only after, stopping
	       // at the first that shows structure already applied.
	       if(getBoolean("children"))
	           return true;
	       MboSetRemote sparepartSet = getMboSet("SPAREPART");
	       if(!(sparepartSet.isEmpty()))
	           return true;
	       MboSetRemote childSet = getMboSet("ASSETCHILDREN");
	       if(!(childSet.isEmpty()))
	           return true;
	       MboSetRemote pmSet = getMboSet("PM");
	       if(!(pmSet.isEmpty()))
	           return true;
	       return false;
	   }

    /**
     * Applying an item structure needs an item on the asset.
     */
    public void canApplyIAS()	throws MXException, RemoteException	{
    	if (isNull("itemnum")){
    		 throw new MXApplicationException("asset", "cannotApplyIAS");
    	}
    }
	   /**
	    * The item applies its structure to this asset; the asset number is then pushed onto the
	    * registered related sets, and with autokey every new asset and PM in the tree gets a
	    * generated key.
	    */
	   public void applyIAS(boolean autokey)
	            throws MXException, RemoteException
	   {
	       MboSetRemote myItemMboSet = getMboSet("ITEM");
	       ItemRemote myItemMbo = (ItemRemote)myItemMboSet.getMbo(0);
	       myItemMbo.applyIAS(this);
	       
           if (!isNull("assetnum")) {
               setAssetnumOnRelated();
           }

	       if (autokey) {
	           autoKeyAll(true);
	       }
	   }
	   
       /**
        * Starting at the top item structure, marks it and every rotating child structure below it
        * for autokey; with no top structure nothing happens.
        */
       public void applyIASAutoNumAll()
       throws MXException, RemoteException
       {   
           MboRemote topItemStruct = getMboSet("TOPITEMSTRUCT").getMbo(0);
           if(topItemStruct == null)
               return;
           ((ItemStructRemote) topItemStruct).setAutoKey();
           MboSetRemote rotatingChildren = topItemStruct.getMboSet("CHILDREN_ROTATING_ASSET");
           applyIASAutoKeyChildren(rotatingChildren);
       }
       
       private void applyIASAutoKeyChildren(MboSetRemote rotatingChildren)
       throws MXException, RemoteException{
           // Depth-first: each rotating child is marked, given the literal "0" as assetnum, then
           // its own rotating children are processed before moving to the next sibling.
           int index = 0;
           MboRemote rotatingChild = null;
           while((rotatingChild = rotatingChildren.getMbo(index))!=null) {
               ((ItemStructRemote) rotatingChild).setAutoKey();
               rotatingChild.setValue("assetnum", "0", NOACCESSCHECK);
               applyIASAutoKeyChildren(rotatingChild.getMboSet("CHILDREN_ROTATING_ASSET"));
               index++;
           }
       }
	   
    /**
     * The set name joins item, item set, parent, instance and the AssetInput record of the
     * structure entry, so each entry has its own set; with "assetnum is null" it finds an asset
     * already added for that entry, so repeated calls reuse it.
     */
    public MboRemote applyIASCreateChild(MboRemote itemStruct, boolean autokey)
    throws MXException, RemoteException
    {
        MboSetRemote newAssetSet = 
            getMboSet("$_newASSET_" + itemStruct.getString("itemnum") + itemStruct.getString("itemsetid") +
                itemStruct.getString("parent") + itemStruct.getString("instance") + ((ItemStruct) itemStruct).getMyAssetInputMbo(), "ASSET",
                "assetnum is null");
		// reuse an already created child asset for this item structure entry
		MboRemote newAsset = newAssetSet.getMbo(0);

		// A child asset is created only when none exists yet and the structure entry is not being
		// deleted; it takes this asset's location, this asset as parent, and the entry's accounts,
		// item and long description.
		if (newAsset==null && !itemStruct.toBeDeleted()){
        	newAsset = newAssetSet.add();
            ((Asset) newAsset).assetBeingCreatedViaApplyIAS = true;
            newAsset.setValue("location", getString("location"), NOACCESSCHECK);
            newAsset.setValue("parent", getString("assetnum"), NOACCESSCHECK);
            newAsset.setValue("glaccount", itemStruct.getString("glaccount"), 11L); 
            newAsset.setValue("rotsuspacct", itemStruct.getString("rotsuspacct"), 11L); 
            newAsset.setValue("itemnum", itemStruct.getString("itemnum"), NOACCESSCHECK);
            newAsset.setValue("itemsetid", itemStruct.getString("itemsetid"), 11L);
            newAsset.setValue("description_longdescription", itemStruct.getString("item.description_longdescription"));
            // The parent's children flag is set as soon as a child is created.
            setValue("children", true, NOACCESSCHECK);
            if(!newAsset.isNull("groupname")) {
                ((Asset) newAsset).generateAssetMetersForMeterGroup();                
            }            
        }

		// Null comes back when no asset exists and none was created, which happens for a deleted
		// entry.
		if(newAsset == null){
			return null;
		}
		
		((Asset) newAsset).ifNewChild_ThisEqMustAlreadyExist = false;
			// The number is either generated or taken from the structure entry; the description
			// comes from the entry's IASDescription in both cases.
			if(autokey) {
                ((Mbo) newAsset).getMboValue("assetnum").autoKey();
            } else {
                newAsset.setValue("assetnum",itemStruct.getString("assetnum"), NOACCESSCHECK);
            }		
			newAsset.setValue("description", itemStruct.getString("IASDescription"));
            return newAsset;
        }

	public boolean isAssetBeingCreatedViaApplyIAS()throws RemoteException
	{
		return assetBeingCreatedViaApplyIAS;
	}
	
	/**
	 * PMs come from the PM service's genPMsFromMasterAsset; with _autokey only rows still to be
	 * added get a generated pmnum.
	 */
	public MboSetRemote applyIASGenPMs(boolean _autokey)throws MXException,RemoteException		
	{
		MboSetRemote newPMSet=null;
		PMServiceRemote pmserv = (PMServiceRemote) MXServer.getMXServer().lookup("PM");
		newPMSet = pmserv.genPMsFromMasterAsset(this);	
			
		if(_autokey)
		{
			MboRemote newPM = null;
			int index=0;
			while((newPM=newPMSet.getMbo(index))!=null)
			{
				if(newPM.toBeAdded())
					((Mbo)newPM).getMboValue("pmnum").autoKey();
				index++;
			}
		}
		return newPMSet;
	}
	//add a spare part for each item structure entry not already in the spare part set
	public MboSetRemote applyIASGenSpareParts(MboSetRemote itemStructSet)throws MXException,RemoteException
	{
		// Each structure entry adds one spare part unless a spare part with the same item, asset
		// and organisation already exists; itemsetid is written with 9L and the entry's remark
		// becomes the description.
		MboSetRemote sparePartSet = getMboSet("SPAREPART");	
		MboSetRemote spareSetOriginal = sparePartSet;
		MboRemote itemStruct = null,newSparePartMbo = null;
		int index =0;
		while((itemStruct=itemStructSet.getMbo(index))!=null)
		{
			if(this.recordExistsInSparePartSet(itemStruct,spareSetOriginal))
				index++;
			else
			{
				newSparePartMbo=sparePartSet.add();
				newSparePartMbo.setValue("assetnum",this.getString("assetnum"));
				newSparePartMbo.setValue("itemnum",itemStruct.getString("itemnum"));
				newSparePartMbo.setValue("itemsetid",itemStruct.getString("itemsetid"),9L);
				newSparePartMbo.setValue("quantity",itemStruct.getString("quantity"));
				newSparePartMbo.setValue("description",itemStruct.getString("remark"));
				newSparePartMbo.setValue("description_longdescription",itemStruct.getString("remark_longdescription"));
				index++;
			}
		}
		return sparePartSet;
	}
	/**
	 * Linear scan of the set; a row matches on itemnum, the asset's number and the entry's orgid.
	 */
	private boolean recordExistsInSparePartSet(MboRemote is,MboSetRemote spareSet)throws MXException,RemoteException
	{
		MboRemote spareMbo=null;
		int index=0;
		while((spareMbo=spareSet.getMbo(index))!=null)
		{
			if(spareMbo.getString("itemnum").equals(is.getString("itemnum")) && spareMbo.getString("assetnum").equals(this.getString("assetnum")) && spareMbo.getString("orgid").equals(is.getString("orgid")))
				return true;
			index++;
		}
		return false;
	}


	
	/**
	 * Order matters: this asset gets its key first, that key is stamped on related rows, then
	 * children are keyed with cascade, and PMs last.
	 */
	public void autoKeyAll(boolean cascade) throws MXException, RemoteException {
		generateAutoKey();
		setAssetnumOnRelated();
		if (cascade)
			autoKeyAssetnumForChildSet(cascade);
		autoKeyPmnumForSet(cascade);
	}

	/**
	 * Stamps this asset's current number on registered spare parts and PMs (with 9L) and as parent
	 * on registered children. The children flag ends up true only if at least one child was
	 * stamped and the asset still has a number.
	 */
	public void setAssetnumOnRelated() throws MXException, RemoteException {
		String newAssetnum = this.getString("assetnum");
		int xx = 0; // iterator to step through the sets
		MboRemote mbo = null; // temp single mbo
		// if spare parts set not null, then there are some in there to update
		if (mySparePartSet != null) {
			xx = 0;
			while ((mbo = mySparePartSet.getMbo(xx)) != null) {
				// only have to set the assetnum
				mbo.setValue("assetnum", newAssetnum, 9L);
				xx++;
			}
		}
		// if PM set not null, then there are some in there to update
		if (myPMSet != null) {
			xx = 0;
			while ((mbo = myPMSet.getMbo(xx)) != null) {
				// only need to set the assetnum
				mbo.setValue("assetnum", newAssetnum, 9L);
				xx++;
			}
		}
		// if child set not null, then there are some in there to update
		if (myChildAssetSet != null) {
			xx = 0;
			boolean hasChildren = false;
			while ((mbo = myChildAssetSet.getMbo(xx)) != null) {
				// set the parent asset num
				((AssetRemote) mbo).setParent(newAssetnum);
				hasChildren = true;
				xx++;
			}
			// check to ensure that there have not been a 'delete' of the assetnum
			if (this.isNull("assetnum"))
				hasChildren = false;
			setChildrenFlag(hasChildren);
		}
	}

	/**
	 * Only a new record without an assetnum gets a generated key; existing numbers are kept.
	 */
	@Override
	public void generateAutoKey() throws RemoteException, MXException {
		// only perform the autokey if the object is to be added and has no assetnum yet
		if (this.toBeAdded() && this.isNull("assetnum")) {
			// first need to get the value object for this attribute
			MboValue assetnumObject = getMboValue("assetnum");
			assetnumObject.autoKey();
		} // end of if perform autokey
	}

	/**
	 * Each registered child gets its key and stamps it onto its own related rows; with cascade
	 * this continues depth-first through grandchildren.
	 */
	public void autoKeyAssetnumForChildSet(boolean cascade) throws MXException, RemoteException {
		MboRemote mbo = null;
		int xx = 0;
		// ensure that there are some guys in the set to process
		if (myChildAssetSet != null)
			// iterate over all the children in the set
			while ((mbo = myChildAssetSet.getMbo(xx)) != null) {
				// first need to generate the autokey
				mbo.generateAutoKey();
				// next need to set the assetnum on all related children
				((AssetRemote) mbo).setAssetnumOnRelated();
				if (cascade)
					((AssetRemote) mbo).autoKeyAssetnumForChildSet(cascade);
				// perform a manual increment
				xx++;
			}
	}

	/**
	 * Keys this asset's registered PMs, then with cascade the PMs of each registered child,
	 * recursively.
	 */
	public void autoKeyPmnumForSet(boolean cascade) throws MXException, RemoteException {
		MboRemote mbo = null;
		int xx = 0;
		// iterate over the set of PMs associated with this guy
		if (myPMSet != null)
			while ((mbo = myPMSet.getMbo(xx)) != null) {
				mbo.generateAutoKey();
				xx++;
			}
		// if we are cascading, then we should also update children
		if (cascade) {
			// if child set not null, then there are some in there to update
			if (myChildAssetSet != null) {
				xx = 0;
				while ((mbo = myChildAssetSet.getMbo(xx)) != null) {
					((AssetRemote) mbo).autoKeyPmnumForSet(cascade);
					xx++;
				}
			}
		}
	}
	
	/**
	 * The 7L flag's state is saved, cleared so the value can be written, and restored afterwards.
	 * Example: if the flag was set before the call it is set again after it.
	 */
	void setChildrenFlag(boolean newValue) throws MXException, RemoteException {
		MboValue childrenValue = getMboValue("children");
		// store off the flag state
		boolean oldFlag = childrenValue.isFlagSet(7L);
		// clear the flag
		setFieldFlag("children", 7L, false);
		// now we can set the value
		setValue("children", newValue);
		// put the flag back to normal
		setFieldFlag("children", 7L, oldFlag);
	}

	/**
	 * Same save, clear, write and restore pattern as setChildrenFlag, writing parent with 9L.
	 */
	public void setParent(String newParent) throws MXException, RemoteException {
		MboValue parentValue = getMboValue("parent");
		// store off the flag state
		boolean oldFlag = parentValue.isFlagSet(7L);
		// clear the flag
		setFieldFlag("parent", 7L, false);
		// now we can set the value
		setValue("parent", newParent, 9L);
		// put the flag back to normal
		setFieldFlag("parent", 7L, oldFlag);
	}
	
	/**
	 * Sets of other types are ignored, so only spare part, PM and asset sets are registered.
	 */
	public void acceptMyNewSet(MboSetRemote myNewSet) throws MXException,
			RemoteException {
		if (myNewSet instanceof SparePartSetRemote) {
			mySparePartSet = myNewSet;
		} else if (myNewSet instanceof PMSetRemote) {
			myPMSet = myNewSet;
		} else if (myNewSet instanceof AssetSetRemote) {
			myChildAssetSet = myNewSet;
		}
	}
	
	public MboSetRemote getMyChildAssetSet() throws MXException, RemoteException {
		return myChildAssetSet;
	}
	
	public MboSetRemote getMySparePartSet() throws MXException, RemoteException {
		return mySparePartSet;
	}
	
	public MboSetRemote getMyPMSet() throws MXException, RemoteException {
		return myPMSet;
	}
	
	/**
	 * Returns the owner only when it is an asset, for example inside a sub-assembly list;
	 * otherwise null.
	 */
	public MboRemote getMyParent() throws MXException, RemoteException 
	{
		MboRemote parentMbo = getOwner();
		if(parentMbo instanceof AssetRemote)
			return parentMbo;
		else
			return null;
	}
	
	public MboRemote getChild(int row) throws MXException, RemoteException 
	{
		try
		{
			// MXException and RemoteException from the lookup both turn into a null return.
			MboRemote childMbo = myChildAssetSet.getMbo(row);
			return childMbo;
		}
		catch(MXException me)
		{
			return null;
		}
		catch(RemoteException re)
		{
			return null;
		}
	}

	@Override
	public String[] getValidateOrder() 
	{ 
		// Parent is validated before location and location before item, so later validations see
		// the earlier values already in place.
		return new String[] { "parent", "location", "itemnum" }; 
	}
	
	public void zeroCosts(boolean YTDCost, boolean totalCost) throws MXException, RemoteException
	{
		// Each flag zeroes its cost independently; both false changes nothing.
		if (YTDCost) 
		{ 
			this.setValue("ytdCost", 0, 2L); 
		}
		if (totalCost) 
		{ 
			this.setValue("totalcost", 0, 2L); 
		}
	}
	public void setItemNum(String itemnum, String itemsetid, String conditioncode) throws MXException, RemoteException
	{
		// A null or empty item clears item, item set and condition code together.
		if(itemnum==null || itemnum.equals(""))
		{
			setValueNull("itemnum",2L);
			setValueNull("itemsetid",2L);
			setValueNull("conditionCode", 2L);
		}
		else
		{
			// itemsetid is written before itemnum, so the item set is already in place when
			// itemnum is set.
			setValue("itemsetid",itemsetid,11L);
			setValue("itemnum",itemnum,2L);
			setValue("conditioncode",conditioncode,2L);
	  	}
	}
	/*
	 * Appends the given specification text to the description, starting
	 * from the classification description on the first call.
	 */
	public void appendDescription( String descSpec ) throws MXException, RemoteException {
    // The first call replaces the description with the classification's generated text; each call
    // then appends ", " and the given text. Example: class text PUMP with specs 10HP then STEEL
    // gives PUMP, 10HP, STEEL. Null or empty input changes nothing.
    if (descSpec != null && !descSpec.equals("") ) {
      // need to get the description from the classification parent when this is first called
      if (firstTimetoGenerateDesc == true) {
        firstTimetoGenerateDesc = false;
        ClassStructureSetRemote clsSet = (ClassStructureSetRemote)getMboSet( "CLASSSTRUCTURE" );
        if ( clsSet.isEmpty() == true ) {
          return;
        }
        ClassStructureRemote classMbo = (ClassStructureRemote)clsSet.getMbo(0);
        descClass = classMbo.genClassstructureDesc();
        if ( descClass != null && !descClass.equals("") ) {
          setValue("description", descClass, 2L);
        }
      }
      //append the description only if the description is not null
      if ( descClass != null ) {
          setValue("description", getString("description") + ", " + descSpec, 2L);
      }
    }
  }

	//Generates the asset specifications from the classification or,
	//when there is an item, from the item specifications.
	public MboSetRemote generateAssetSpec() throws RemoteException, MXException
	{
		// Chooses the spec source: without an item the class specs in assetsequence order; with an
		// item owner the owner's ITEMSPECCLASS; otherwise the item's specs in displaysequence
		// order. Existing asset spec rows are returned unchanged and no new rows are added.
		if(this.isNull("classstructureid")) 
		{
			return null;
		}
		MboSetRemote mboSet = null;
		MboRemote owner = this.getOwner();
		if(this.isNull("itemnum"))
		{
			mboSet = this.getMboSet("CLASSSPEC");
			mboSet.setOrderBy("assetsequence asc");
		}
		else if(owner instanceof ItemRemote)
		{
			mboSet = owner.getMboSet("ITEMSPECCLASS");
		}
		else
		{
			mboSet = this.getMboSet("ITEMSPEC");
			mboSet.setOrderBy("displaysequence asc");
		}
		Vector<MboRemote> doNotUseVector = new Vector<MboRemote>();
		MboRemote mbo = null;
		SpecificationMboSetRemote assetspecSet = null;
		int i = 0;
		assetspecSet = (SpecificationMboSetRemote)this.getMboSet("ASSETSPECCLASS");
		if(!assetspecSet.isEmpty())
			return assetspecSet;
		while((mbo = mboSet.getMbo(i)) != null)
		{
			// Class specs tied to another organisation or site are skipped.
			if(mbo instanceof ClassSpecRemote && (!mbo.isNull("orgid") || !mbo.isNull("siteid"))){
				if(!mbo.isNull("orgid") && !mbo.getString("orgid").equals(getString("orgid"))) {
					i++;
					continue;
				}
				if(!mbo.isNull("siteid") && !mbo.getString("siteid").equals(getString("siteid"))) {
					i++;
					continue;
				}
			}
			// Item specs are always used; class specs only when useinassetspec is set and no more
			// specific duplicate replaces them.
			if(mbo instanceof ItemSpecRemote || (mbo instanceof ClassSpecRemote && mbo.getBoolean("useinassetspec")))
			{
				boolean toUse = true;
				//skip specs already marked as overridden by a more specific one
				if(doNotUseVector.contains(mbo))
				{
					toUse = false;
				}
				if(toUse)
				{
					toUse = this.toUseThisClassSpec(mboSet, i, doNotUseVector);
				}
				if(toUse)
				{
					//create mbos for assetspecification
					SpecificationMboRemote assetspec = (SpecificationMboRemote)assetspecSet.addAtEnd();
					// Each chosen row is added at the end of the asset spec set and filled from
					// the source row.
					assetspec.addDetailInfor(this,mbo);	
					((SpecificationMbo) assetspec).setALNOrNUMReadOnly();
				}
			}
			i++;
		}
		// The source set is reset afterwards unless it belongs to the owner.
		if(!(owner instanceof ItemRemote)) {
			mboSet.reset();
		}
		return assetspecSet;
	}


	/**
	 * Looks at later rows with the same attribute and section. A current row with org and site
	 * marks later rows without a site as unused; an org-only current row is dropped if a later one
	 * has a site; a global current row is dropped if a later one has an org. Example: global, org
	 * and site rows for one attribute: only the site row is used.
	 */
	private boolean toUseThisClassSpec(MboSetRemote classSpecSet, 
			int currentPos, Vector<MboRemote>  doNotUse) throws MXException, RemoteException
	{
		MboRemote currentClassspec = classSpecSet.getMbo(currentPos);
		if(!(currentClassspec instanceof ClassSpecRemote))
			return true;
		MboRemote nextClassspec = null;
		boolean toUseThisClassSpec = true;
		// The scan stops at the first row that drops the current one.
		for(int i = currentPos+1; i < classSpecSet.count(); i++)
		{
			nextClassspec = classSpecSet.getMbo(i);
			if(nextClassspec == null ||toUseThisClassSpec == false)
				break;
			if(nextClassspec.getString("assetattrid").equals(currentClassspec.getString("assetattrid")) &&
					nextClassspec.getString("section").equals(currentClassspec.getString("section")))
			{	//check whether both are with different orgids(might be one of them is null) 
				if((!currentClassspec.isNull("orgid") && !currentClassspec.isNull("siteid")))
				{//orgid and siteid present.Most of them should be
					if(nextClassspec.isNull("siteid"))
					{
						doNotUse.addElement(nextClassspec);
					}
				}
				//check for orgid present and siteid null
				else if(!currentClassspec.isNull("orgid") && currentClassspec.isNull("siteid"))
				{
					if(!nextClassspec.isNull("siteid"))
					{
						toUseThisClassSpec = false;
					}
				}
				//check for both null values
				else if(currentClassspec.isNull("orgid") && currentClassspec.isNull("siteid"))
				{
					if(!nextClassspec.isNull("orgid"))
					{
						toUseThisClassSpec = false;
					}
				}
			}
		}
		return toUseThisClassSpec;

	}

	/**
	 * After a classification change, deletes all stored specs; for each new spec whose attribute
	 * matches a deleted spec of another class, the stored row is undeleted, the new row deleted
	 * and its values copied onto the stored row, so that attribute keeps its existing record.
	 */
	private void processAssetSpecSet() throws MXException, RemoteException
	{
		int i =0;
		//delete the existing specs, then restore those whose attribute
		//comes back under a different classification
		MboSetRemote assetspecDeleteSet = getMboSet("ASSETSPEC");
		if(assetspecDeleteSet.isEmpty())
			return;
		assetspecDeleteSet.deleteAll(2L);
		MboSetRemote assetspecNewSet = getMboSet("ASSETSPECCLASS");
		if(assetspecNewSet.isEmpty())
			return;
		MboRemote newAssetSpec = null;
		while((newAssetSpec = assetspecNewSet.getMbo(i)) != null)
		{
			MboRemote assetSpecDelete = this.itemAndAttributeExists(newAssetSpec, assetspecDeleteSet); 
			if(assetSpecDelete != null)
			{
				assetSpecDelete.undelete();
				newAssetSpec.delete(2L);
				copyAttributes(assetSpecDelete,newAssetSpec);
			}
			i++;
		}
	}

	/**
	 * Returns the first row marked for deletion with the same attribute and a different
	 * classstructureid, or null.
	 */
	private MboRemote itemAndAttributeExists(MboRemote newAssetSpec, MboSetRemote assetSpecDeleteSet)
	throws MXException, RemoteException
	{
		int i = 0;
		MboRemote assetSpecDelete = null;
		newAssetSpec.getString("assetattrid");
		for(i=0; i<assetSpecDeleteSet.count(); i++)
		{
			assetSpecDelete = assetSpecDeleteSet.getMbo(i);
			assetSpecDelete.getString("assetattrid");
			if(assetSpecDelete != null && assetSpecDelete.toBeDeleted() && 
					assetSpecDelete.getString("assetattrid").equals(newAssetSpec.getString("assetattrid")))
				if(!assetSpecDelete.getString("classstructureid").equals(newAssetSpec.getString("classstructureid")))
					return assetSpecDelete;
		}
		return null;
	}

	/**
	 * Copies the new row's section, unit, order, values and extra fields onto the kept row and
	 * stamps it with this asset, its class, the server date and the current user; null alnvalue or
	 * numvalue is copied as null.
	 */
	private void copyAttributes(MboRemote assetSpecUndeleted, MboRemote newAssetSpecDeleted)
	throws MXException, RemoteException
	{
		assetSpecUndeleted.setValue("assetnum", this.getString("assetnum"), 2L);
		assetSpecUndeleted.setValue("classstructureid", this.getString("classstructureid"), 11L);
		Date systemDate = ((AppService) getMboServer()).getMXServer().getDate();
		assetSpecUndeleted.setValue("CHANGEDATE",systemDate,11L);
		assetSpecUndeleted.setValue("CHANGEBY",this.getUserInfo().getUserName(),11L);
		assetSpecUndeleted.setValue("measureunitid",newAssetSpecDeleted.getString("measureunitid"),11L);
		assetSpecUndeleted.setValue("section",newAssetSpecDeleted.getString("section"),11L);
		assetSpecUndeleted.setValue("DISPLAYSEQUENCE",newAssetSpecDeleted.getDouble("DISPLAYSEQUENCE"),11L);
		if(!newAssetSpecDeleted.isNull("alnvalue"))
			assetSpecUndeleted.setValue("alnvalue",newAssetSpecDeleted.getString("alnvalue"),11L);
		else
			assetSpecUndeleted.setValueNull("alnvalue",11L);
		if(!newAssetSpecDeleted.isNull("numvalue"))
			assetSpecUndeleted.setValue("numvalue",newAssetSpecDeleted.getDouble("numvalue"),10L);
		else
			assetSpecUndeleted.setValueNull("numvalue",11L);
		assetSpecUndeleted.setValue("ES01",newAssetSpecDeleted.getString("ES01"),2L);
		assetSpecUndeleted.setValue("ES02",newAssetSpecDeleted.getString("ES02"),2L);
		assetSpecUndeleted.setValue("ES03",newAssetSpecDeleted.getString("ES03"),2L);
		assetSpecUndeleted.setValue("ES04",newAssetSpecDeleted.getString("ES04"),2L);
		assetSpecUndeleted.setValue("ES05",newAssetSpecDeleted.getString("ES05"),2L);
		assetSpecUndeleted.setValue("INHERITEDFROMITEM",newAssetSpecDeleted.getString("INHERITEDFROMITEM"),2L);	
		assetSpecUndeleted.setValue("ITEMSPECVALCHANGED",newAssetSpecDeleted.getString("ITEMSPECVALCHANGED"),2L);
		assetSpecUndeleted.setValue("ORGID",newAssetSpecDeleted.getString("ORGID"),2L);
		assetSpecUndeleted.setValue("SITEID",newAssetSpecDeleted.getString("SITEID"),2L);			
	}

	/**
	 * Clearing the classification of an item-backed asset is refused; otherwise it is set to null
	 * with 18L.
	 */
	public void clearClassification()	throws RemoteException, MXException
	{
		if(!isNull("itemnum"))
		{
			throw new MXApplicationException("asset", "clearClassNotAllowed");
		}
		else
			this.setValueNull("classstructureid",18L);
	}
	/**
	 * Static, so the names loaded here are shared by all instances; duplicate loads them the first
	 * time it runs.
	 */
	private static HashSet<String> skipFieldCopy=new HashSet<String>();
	private static boolean isHashSetLoaded=false;
	
	private static void loadSkipFieldCopyHashSet() throws MXException,RemoteException {
		// The loaded flag is set before the names are added.
		isHashSetLoaded=true;
		skipFieldCopy.add("BUDGETCOST");
		skipFieldCopy.add("CHANGEBY");
		skipFieldCopy.add("CHANGEDATE");
		skipFieldCopy.add("CHILDREN");
		skipFieldCopy.add("DISABLED");
		skipFieldCopy.add("ASSETNUM");
		skipFieldCopy.add("ASSETID");
		skipFieldCopy.add("EXTERNALREFID");
		skipFieldCopy.add("INSTALLDATE");
		skipFieldCopy.add("INVCOST");
		skipFieldCopy.add("ISRUNNING");
		skipFieldCopy.add("OWNERSYSID");
		skipFieldCopy.add("PARENT");
		skipFieldCopy.add("PURCHASEPRICE");
		skipFieldCopy.add("REPLACECOST");
		skipFieldCopy.add("SERIALNUM");
		skipFieldCopy.add("SOURCESYSID");
		skipFieldCopy.add("STATUSDATE");
		skipFieldCopy.add("TOTALCOST");
		skipFieldCopy.add("TOTDOWNTIME");
		skipFieldCopy.add("WARRANTYEXPDATE");
		skipFieldCopy.add("YTDCOST");
		skipFieldCopy.add("CLASSIFICATION");
		skipFieldCopy.add("TOTUNCHARGEDCOST");
		skipFieldCopy.add("UNCHARGEDCOST");
	}
	
	/**
	 * Location and bin are left out of a copy unless the asset has an item and an inventory-type
	 * location; rotsuspacct is left out without an item; names in skipFieldCopy are always left
	 * out.
	 */
	@Override
	protected boolean skipCopyField(MboValueInfo mvi)throws RemoteException,MXException
	{
		if ((mvi.getName().equalsIgnoreCase("LOCATION") || mvi.getName().equalsIgnoreCase("BINNUM")) && (this.isNull("itemnum") || !isInventoryTypeLocation()))
		{
			return true;
		}
		else if(mvi.getName().equalsIgnoreCase("ROTSUSPACCT") && this.isNull("itemnum")) {
			return true;
		}
		else if(skipFieldCopy.contains(mvi.getName())) {
			return true;
		}
		return false;
	}
	
	/**
	 * Loads the skip list if needed, copies the asset, sets the 7L flag on the copy's invcost only
	 * when the copy has no item, and also copies document links, spare parts and specifications.
	 */
	@Override
	public MboRemote duplicate() throws MXException, RemoteException 
	{
		if(!isHashSetLoaded) {
			loadSkipFieldCopyHashSet();
		}
		MboRemote newAssetRemote = copy();
		//set the invcost flag depending on whether the copy has an item
		newAssetRemote.setFieldFlag("invcost", 7L, newAssetRemote.isNull("itemnum"));
		MboSetRemote myDoclinksSetRemote = getMboSet("DOCLINKS");
		myDoclinksSetRemote.copy(newAssetRemote.getMboSet("DOCLINKS"));
		MboSetRemote mySparePartSetRemote = getMboSet("SPAREPART");
		mySparePartSetRemote.copy(newAssetRemote.getMboSet("SPAREPART"));
		MboSetRemote myAssetSpecSetRemote = getMboSet("ASSETSPECCLASS");
		myAssetSpecSetRemote.copy(newAssetRemote.getMboSet("ASSETSPECCLASS"));
		return newAssetRemote;
	}

	public void copySpareParts(MboSetRemote spareParts) throws MXException, RemoteException
	{
		// Only item number and description are taken from each spare part.
		String[] sourceAttr = {"itemnum","description"};
		String[] destAttr = {"itemnum","description"};
		MboSetRemote newSpareSet = getMboSet("SPAREPART");
		newSpareSet.copy(spareParts,sourceAttr,destAttr);
	}

	@Override
	public void initRelationship(String relationName, MboSetRemote others)
			throws MXException, RemoteException 
	{
		// A safety lexicon set is told which relationship name opened it; other sets are left
		// unchanged.
		if (others.getName().equals("SAFETYLEXICON"))
		{
			((SafetyLexiconSetRemote)others).setThisRelationName(relationName);
		}
	}



  /**
   * Checks for existence of the asset at the specified site. If exists,
   * throws an exception
   * @param asset_type, the type of the asset (asset/child asset), used in the message
   * @param siteid, site at which the existence is to be checked
   */
  public void validateAssetSite(String asset_type, String siteid) throws MXException, RemoteException {
    //Construct an SQL format to query for checking if the asset at the new site exists.
    SqlFormat sql = new SqlFormat(this, "assetnum=:assetnum and siteid=:1");
    // Throws assetsiteexists if the asset number exists at the given site, then repeats the check
    // for every child recursively, labelled Child Asset in the message.
    sql.setObject(1, "ASSET", "SITEID", siteid);
    AssetSetRemote assetSiteSet = (AssetSetRemote) getMboSet("$assetsite", "ASSET", sql.format());
    String[] params = {asset_type, getString("assetnum"), siteid};
    if (!assetSiteSet.isEmpty()) {
      throw new MXApplicationException("asset", "assetsiteexists", params);
    }
    else {
     assetSiteSet.reset();
    }

    //Check if this asset has any children. If so, call check method for each child.
    MboSetRemote assetChildren = getChildren();
    if (assetChildren.getMbo(0) != null) {
      int n = 0;
      for (Asset childAsset = (Asset) assetChildren.getMbo(n); childAsset != null;
           childAsset = (Asset) assetChildren.getMbo(n)) {
        childAsset.validateAssetSite("Child Asset", siteid);
        n++;
      }
    }

  }

  /**
   * Starts the recursive site check with this asset labelled asset.
   */
  public void checkForAssetSite(String siteid) throws MXException, RemoteException {
    //Call the validate method to check the asset and its children for existence at new site.
    validateAssetSite("asset", siteid);
  }

  //Checks that none of the children of this asset already exists at the new site
  public void checkForChildrenAssetSite(String siteid) throws MXException, RemoteException {
    //Check if this asset has any children. If so, call check method for each child.
    MboSetRemote assetChildren = getChildren();
    // Checks only the children, recursively: each child whose number exists at the target site
    // raises childassetsiteexists naming the parent and child; this asset itself is not checked.
    int n = 0;
    if (assetChildren.getMbo(0) != null) {
      Asset childAsset = null;
      while ((childAsset = (Asset) assetChildren.getMbo(n)) != null) {
        //Construct an SQL format to query for checking if the asset at the new site exists.
        SqlFormat sql = new SqlFormat(childAsset, "assetnum=:assetnum and siteid=:1");
        sql.setObject(1, "ASSET", "SITEID", siteid);
        AssetSetRemote assetSiteSet = (AssetSetRemote) getMboSet("$asset" + n, "ASSET", sql.format());
        String[] params = {getString("assetnum"), childAsset.getString("assetnum"), siteid};
        if (!assetSiteSet.isEmpty()) {
          throw new MXApplicationException("asset", "childassetsiteexists", params);
        }
        else {
          assetSiteSet.reset();
        }

        //Recurse into the child's own children.
        childAsset.checkForChildrenAssetSite(siteid);
        n++;
      }
    }
  }

  /** 
  * Checks if the asset (or replace asset, if replaceAssetFlag is true) exists
  * at the new site. If the asset exists, an exception is thrown providing the
  * operator with an ability to change the asset number for the (replace) asset
  * on the new site.
  */
  public void checkForNewAssetSite(boolean replaceAssetFlag) throws MXException, RemoteException {
    // If the new number already exists at the new site, createNewAssetNum is set and the user is
    // asked: an answer of -1 throws the yes/no/cancel question, 2 returns at once, anything else
    // falls through.
    AssetSetRemote assetSiteSet = (AssetSetRemote) getMboSet("NEWASSETSITE");
    String assetType;
    String newAssetType;
    if (replaceAssetFlag) {
      assetType = "Replacing asset";
      newAssetType = " new replace asset number";
    }
    else {
      assetType = "Asset";
      newAssetType = "new asset number";
    }

    String[] params = {assetType, getString("newassetnum"), getString("newsite"), newAssetType};
    if (!assetSiteSet.isEmpty()) {
      //The new asset number already exists at the new site: remember this and ask the operator
      //how to go on.
      createNewAssetNum = true;
      UserInfo ui = getUserInfo();
      int userInput = psdi.util.MXApplicationYesNoCancelException.getUserInput("AssetSiteInteractionId",
                                                                               MXServer.getMXServer(), ui);
      switch (userInput) {
        case -1:
          throw new MXApplicationYesNoCancelException("AssetSiteInteractionId", "asset",
                                                      "parentassetsiteexists", params);
        case 2:
          return;
        default:
          break;
      }

    }

  }

  /**
   * Creates moveInfo if needed so the work order can be set before a move is prepared.
   */
  public void setWoNumAssetMv(String wonum) throws MXException, RemoteException {
    if (moveInfo == null) {
      moveInfo = new MoveDetails(this);
    }
    moveInfo.setWonum(wonum);
  }

  /**
   * Creates moveInfo if needed so the PO can be set before a move is prepared.
   */
  public void setPoNumAssetMv(String ponum) throws MXException, RemoteException {
    if (moveInfo == null) {
      moveInfo = new MoveDetails(this);
    }
    moveInfo.setPonum(ponum);
  }

  /**
   * Moves this asset and its children out of their location: finds the root for the ancestor
   * field, handles the children first, copies this asset when the site changes, then clears
   * location, stamps mover and date, renumbers, changes site and organisation, status, parent and
   * ancestor, and returns the asset that received the changes.
   */
  protected Asset setAssetLocationNull(String oldSiteId) throws MXException, RemoteException {
    MboRemote rootParent = null;
    SiteServiceRemote siteService = (SiteServiceRemote) MXServer.getMXServer().lookup("SITE");
    String org = siteService.getOrgForSite(this.getString("newsite"), this.getUserInfo());

    //figure out the root parent used to set the ancestor of the moved assets
    if (!isNull("newparent") && (isNull("parent") || !(getString("newparent").equals(getString("parent"))))) {
      //user has changed the parent asset number
      MboSetRemote ParentSet = getMboSet("NEWPARENT");
      if (!ParentSet.isEmpty()) {
        //user has set a new value for the parent
        rootParent = ((AssetRemote) ParentSet.getMbo(0)).getRootParent();
      }
    }

    if (isNull("newparent") && !isNull("parent")) {
      //user is taking the asset out of the parent's hierarchy.
      rootParent = this;
    }

    setAssetLocationNullForChild(org, oldSiteId, getString("newassetnum"), rootParent);

    Asset asset;
    //Create the asset to be moved if the siteid has been changed.
    if (!(this.getString("siteid").equals(this.getString("newsite")))) {
      // A move to another site works on a copy in the new site; a same-site move changes this
      // record.
      asset = createAssetToBeMoved();
    }
    else {
      asset = this;
    }

    //pass on the assets that have been moved out already so they are not moved again.
    asset.assetsMovedDirectly = this.assetsMovedDirectly;

    asset.setValueNull("Location", 2L);
    if (!isNull("MovedBy")) {
      asset.setValue("ChangeBy", getString("MovedBy"), 2L);
    }
    else {
      // Without MovedBy the current user is stamped; without MoveDate the server date.
      asset.setValue("ChangeBy", getUserName(), 2L);
    }

    if (!isNull("MoveDate")) {
      asset.setValue("ChangeDate", getString("MoveDate"), 2L);
    }
    else {
      asset.setValue("ChangeDate", MXServer.getMXServer().getDate(), 2L);
    }

    if (!isNull("newassetnum") && !(this.getString("newassetnum").equals(getString("assetnum")))) {
      asset.setValue("assetnum", this.getString("newassetnum"), 11L);
    }

    // setPropagateKeyFlag is switched off around the site and organisation writes and switched
    // back on after them.
    if (!(this.getString("siteid").equals(this.getString("newsite")))) {
      asset.setPropagateKeyFlag(false);
      asset.setValue("Siteid", this.getString("newsite"), 11L);
      asset.setValue("Orgid", org, 11L);
      asset.setPropagateKeyFlag(true);
    }

    // The target status is applied without rolling to children, removing the asset from routes and
    // safety plans and changing PM statuses.
    if (!(asset.getString("status").equals(asset.getString("newstatus")))) {
      asset.changeStatus(asset.getString("newstatus"), false, true, true, true);
    }

    //Set the new parent if it differs from the current one
    if (!(asset.isNull("newparent")) &&
        (asset.isNull("parent") || !(asset.getString("newparent").equals(asset.getString("parent"))))) {
      //user has changed the parent asset number
      asset.setValue("Parent", asset.getString("newparent"), 3L);
      MboSetRemote ParentSet = asset.getMboSet("NEWPARENT");
      if (!ParentSet.isEmpty()) {
        //user has set a new value for the parent
        asset.setValue("ancestor", rootParent.getString("assetnum"), 11L);
      }
    }

    // Leaving the hierarchy clears both parent and ancestor.
    if (asset.isNull("newparent") && !(asset.isNull("parent"))) {
      //user is taking the asset out of the parent's hierarchy.
      asset.setValueNull("Parent", 2L);
      asset.setValueNull("ancestor", 11L);
    }

    return asset;
  }

  //The oldSiteId is the original siteid of the asset.
  private void setAssetLocationNullForChild(String org, String oldSiteId, String newAssetNum, MboRemote rootParent) throws MXException, RemoteException {
    // Uses the cached children when the asset is still in its original site; otherwise only
    // children left in the old site are queried.
    MboSetRemote assetChildren = null;
    if (getString("siteid").equals(oldSiteId)) {
      assetChildren = getChildren();
    }
    else { //just want children in the old site, since we already took care of the ones in the new site
      SqlFormat childrenSet = new SqlFormat(this, "parent = :assetnum and siteid = :1");
      childrenSet.setObject(1, "ASSET", "SITEID", oldSiteId);
      assetChildren = getMboSet("$assetchildren", "ASSET", childrenSet.format());
    }

    if (assetChildren.isEmpty()) {
      return;
    }

    // The count is read once before the loop.
    int childCount = assetChildren.count();
    int n = 0;
    Asset childAsset = null;
    Asset asset = null;

    while (n < childCount && (childAsset = (Asset) assetChildren.getMbo(n)) != null) {
      //Skip an entry with the same asset number as the asset just handled, and extend the count
      if (asset != null && (childAsset.getString("assetnum").equals(asset.getString("assetnum")))) {
        childCount++;
        n++;
        continue;
      }
      //If the new asset number for the asset is the same as one of its children, then we throw
      //an exception to the effect that a child asset at the new site cannot have the same asset number
      //as the asset's new asset number.
      if (childAsset.getString("assetnum").equals(newAssetNum)) {
        // A child whose number equals the parent's new number would clash at the new site, so the
        // move is refused.
        String[] params = {childAsset.getString("assetnum"), getString("assetnum"), newAssetNum, getString("newsite")};
        throw new MXApplicationException("asset", "childAssetExists", params);
      }
      String childKey = childAsset.getString("assetnum") + childAsset.getString("siteid");
      // Children already moved on their own (their number + site key is in assetsMovedDirectly)
      // are left alone.
      if ((assetsMovedDirectly == null || !assetsMovedDirectly.contains(childKey))) {

        //Set the "propagated" new site and location values from the parent to the child, so that the checks for assets and asset
        //meter at the siteid of the child can be performed.
        childAsset.setValue("newsite", getString("newsite"), 11L);
        childAsset.setValue("newlocation", getString("newlocation"), 11L);
        childAsset.setValue("newstatus", getString("newstatus"), 11L);
        //Now create the asset transaction to move the child asset out to a new location
        childAsset.createAssetTransNewLocNull(true);
        //Here's the recursion.  If the child asset has its own child, call this method again for it
        childAsset.setAssetLocationNullForChild(org, oldSiteId, newAssetNum, rootParent);

        //If the siteid of the child has not been changed, then the child itself is updated.
        //If the siteid of the child has been changed, then we need to create a new asset for that one as well.
        if (!(childAsset.getString("siteid").equals(childAsset.getString("newsite")))) {

          asset = childAsset.createAssetToBeMoved();
        }
        else {
          asset = childAsset;
        }

        asset.assetsMovedDirectly = this.assetsMovedDirectly;
        
        if (!isNull("MovedBy")) {
          asset.setValue("ChangeBy", getString("MovedBy"), 2L);
        }
        else {
          asset.setValue("ChangeBy", getUserName(), 2L);
        }


        if (!isNull("MoveDate")) {
          asset.setValue("ChangeDate", getString("MoveDate"), 2L);
        }
        else {
          asset.setValue("ChangeDate", MXServer.getMXServer().getDate(), 2L);
        }


        asset.setValueNull("Location", 2L);

        // When the parent is renumbered, a child still pointing to the old number moves to the new
        // one. Example: parent P1 renumbered to P9; a child with parent P1 and newparent P1 gets
        // parent P9.
        if (!getString("newassetnum").equals(getString("assetnum"))) {
          if (asset.getString("newparent").equalsIgnoreCase(asset.getString("parent")) &&
              !asset.getString("parent").equalsIgnoreCase(getString("newassetnum"))) {
            asset.setValue("parent", getString("newassetnum"), 11L);
          }
        }

        asset.setValue("newstatus", getString("newstatus"), 11L);

        if (!(asset.getString("status").equals(asset.getString("newstatus")))) {
          asset.changeStatus(asset.getString("newstatus"), false, true, true, true);
        }

        if (!(asset.getString("siteid").equals(asset.getString("newsite")))) {
          asset.setPropagateKeyFlag(false);
          asset.setValue("Siteid", getString("newsite"), 11L);
          asset.setValue("Orgid", org, 11L);
          asset.setPropagateKeyFlag(true);
        }

        //set the ancestor only for assets that were not moved directly
        if (rootParent != null
            && assetsMovedDirectly != null && !assetsMovedDirectly.contains(asset.getString("assetnum") +
                                                                            asset.getString("siteid"))) {
          asset.setValue("ancestor", rootParent.getString("assetnum"), 11L);
        }

      }
      n++;

    }
  }

  /**
   * Builds a separate MoveDetails, marked as a child when asked, to write the transaction for
   * moving out to no location.
   */
  protected void createAssetTransNewLocNull(boolean assetChild) throws MXException, RemoteException {
    MoveDetails moveInfoParent = new MoveDetails(this);
    if (assetChild == true) {
      moveInfoParent.isChild = true;
    }
    moveInfoParent.createAssetTransactionForNullLocation();
  }


  /**
   * Runs the open WO/PR/PO checks with the label asset.
   */
  protected void checkWOPOPRStatus() throws MXException, RemoteException {
    this.validateWOPOPRStatus("asset");
  }


  //*****************************************************************************************
  //passes in a string indicating whether the Asset being checked is parent or child
  //*****************************************************************************************
  private void validateWOPOPRStatus(String assettype) throws MXException, RemoteException {
    //Check MULTIASSETLOCCI for any work orders which involve this asset at its site.
    SqlFormat siteSqf = new SqlFormat(this, "assetnum = :assetnum and siteid = :siteid");
    // Work orders are found through the asset's MULTIASSETLOCCI rows at its site; rows with the
    // same multiid as this asset are skipped.
    MboSetRemote multiSet = getMboSet("$multi_assetmv", "MULTIASSETLOCCI", siteSqf.format());

    String theWOClass = "";
    int k = 0;
    MboRemote multi;
    while ((multi = multiSet.getMbo(k)) != null) {
      if (!(getString("multiid")).equals(multi.getString("multiid"))) {
        SqlFormat sqlf = new SqlFormat(multi, "wonum=:recordkey and woclass=:recordclass and siteid=:worksiteid");
        MboSetRemote workorderSet = multi.getMboSet("$getWorkOrder", "WORKORDER", sqlf.format());
        if (!workorderSet.isEmpty()) {
          MboRemote workorder = workorderSet.getMbo(0);
          // A work order not in history raises openwoexists with its class description.
          if (workorder.getBoolean("historyflag") == false) {
            theWOClass = ((WORemote) workorder).getWOClassDescription(workorder);
            String[] params = {assettype, getString("assetnum"), workorder.getString("wonum"), theWOClass};
            throw new MXApplicationException("asset", "openwoexists", params);
          }
        }
      }
      k++;
    }

    //Check PRLINE for any purchase requisitions which involve this asset at its site.
    MboSetRemote prLineSet = getMboSet("$prline_assetmv", "PRLINE", siteSqf.format());
    if (!prLineSet.isEmpty()) {
      PRLine prLine = null;
      for (int i = 0; (prLine = (PRLine) prLineSet.getMbo(i)) != null; i++) {
        PRRemote PR = (PRRemote) ((MboSetRemote) prLine.getMboSet("PR")).getMbo(0);
        // A PR not cancelled or completed raises openprexists.
        if (!PR.getInternalStatus().equals("CAN") && !PR.getInternalStatus().equals("COMP")) {
          String[] params = {assettype, getString("assetnum"), PR.getString("prnum")};
          throw new MXApplicationException("asset", "openprexists", params);
        }
      }
    }

    //Check POLINE for any purchase orders which involve this asset at its site.
    MboSetRemote poLineSet = getMboSet("$poline_assetmv", "POLINE", siteSqf.format());
    if (!poLineSet.isEmpty()) {
      POLine poLine = null;
      for (int i = 0; (poLine = (POLine) poLineSet.getMbo(i)) != null; i++) {
        PORemote PO = (PORemote) ((MboSetRemote) poLine.getMboSet("PO")).getMbo(0);
        // A PO not cancelled or closed raises openpoexists.
        if (!PO.getInternalStatus().equals("CAN") && !PO.getInternalStatus().equals("CLOSE")) {
          String[] params = {assettype, getString("assetnum"), PO.getString("ponum")};
          throw new MXApplicationException("asset", "openpoexists", params);
        }
      }
    }

    //Check if this asset has any children. If so, call check method for each child.
    MboSetRemote assetChildren = getChildren();
    int n = 0;
    if (assetChildren.getMbo(0) != null) {
      for (Asset childAsset = (Asset) assetChildren.getMbo(n); childAsset != null;
           childAsset = (Asset) assetChildren.getMbo(n)) {
        // Each child repeats all three checks recursively with the label child.
        childAsset.validateWOPOPRStatus("child");
        n++;
      }
    }
  }

  /**
   * ********************************************************************************************
   *   Adds an asset meter for each meter in the asset's meter group and
   *   populates it from the meter group entry.
   * **********************************************************************************************
   */
  private void generateAssetMetersForMeterGroup() throws MXException, RemoteException {
    // Adds one asset meter per meter in the group and fills it from the group entry; existing
    // meters are not removed.
    MboSetRemote metersInGroup = getMboSet("METERINGROUP");
    MboSetRemote setToGrow = getMboSet("ASSETMETER");

    MboRemote meter = null;

    for (int m = 0; (meter = metersInGroup.getMbo(m)) != null; m++) {
      //turns metergroup into assetmeter mbo
      DeployedMeterRemote newDM = (DeployedMeterRemote) setToGrow.add();
      //move all info from metergroup to assetmeter
      newDM.meterInGroupToDeployedMeter((MeterInGroupRemote) meter, true);
    }
  }

  /**
   * ********************************************************************************************
   *  Rolls the maintenance heirarchy from parent to all its successive children
   * ***********************************************************************************************
   */
  protected void rollMaintHierarchyToAllChildren(boolean mainthierchy) throws MXException, RemoteException {
    //Get the list of all the children and roll the flag to each one of them
    MboSetRemote assetChildren = getChildren();
    // Sets the flag on each child and then recurses, so grandchildren receive it too.
    if (!assetChildren.isEmpty()) {
      Asset asset = null;
      for (int i = 0; (asset = (Asset) assetChildren.getMbo(i)) != null; i++) {
        asset.setValue("MAINTHIERCHY", mainthierchy, 11L);
        asset.rollMaintHierarchyToAllChildren(mainthierchy);
      }
    }
  }

  /**
   * Returns the status history set for the object
   */
  protected MboSetRemote getStatusHistory() throws MXException, RemoteException {
      // Status history is read from the ASSETSTATUSDUMMY relationship.
      return (MboSetRemote) getMboSet("ASSETSTATUSDUMMY");
  }


  /*
   * Returns the StatusHandler for the asset
   */
  protected StatusHandler getStatusHandler() {
    // A new handler is built on each call.
    return new AssetStatusHandler(this);
  }

  public String getStatusListName() {
    return "LOCASSETSTATUS";
  }

  /**
   * Checks whether the Asset is allowed to change to the specified status
   * If a modifier is passed in, consider only restrictions/rights compatible with this modifier
   */
  public void canChangeStatus(String chgToStatus, long modifier) throws MXException, RemoteException {
    // The same status is refused unless it is being rolled down to descendants.
    String currStatus = getString("status");
    // don't change status if old status is same as new status, unless
    // we are to roll the status to descendants
    if (!rollStatusToChildren && currStatus.equals(chgToStatus)) {
      throw new MXAccessException("access", "samestatus");
    }

    // A status that has no internal value raises UnrecogStatus.
    String value = getTranslator().toInternalString(getStatusListName(), chgToStatus, this);
    if (value == null) {
      Object[] param = {chgToStatus};
      throw new MXAccessException("access", "UnrecogStatus", param);
    }

    String currentValue = getTranslator().toInternalString(getStatusListName(), currStatus, this);
    String newValue = getTranslator().toInternalString(getStatusListName(), chgToStatus, this);



    //Only status changes are interesting
    if (newValue.equals(currentValue)) {
      return;
    }

    // Example: for ASSET and NOT READY the event name is maximo.asset.statuschange.not ready.
    String name = "maximo." + getName().toLowerCase() + ".statuschange." + chgToStatus.toLowerCase();
    MXServer.getEventTopicTree().eventValidate(name, new EventMessage(name, this));

    //Call the StatusHandler (if any) implementation unique to this class
    StatusHandler statusHandler = getStatusHandler();
    statusHandler.canChangeStatus(currStatus, chgToStatus, modifier);
  }

  /**
   * Changes the Asset status, without a table of changed PM statuses.
   */
  public void changeStatus(String status, boolean rollStatusToChildren, boolean removeFromActiveRoutes,
                           boolean removeFromActiveSP, boolean changePMStatus) throws MXException, RemoteException {
    // Delegates with no table of changed PM statuses.
    changeStatus(status, rollStatusToChildren, removeFromActiveRoutes, removeFromActiveSP, changePMStatus, null);
  }

  /**
   * Set true on a child while rollStatusToAllChildren changes it; canChangeStatus then allows an
   * unchanged status.
   */
  public boolean rollStatusToChildren = false;
  /**
   * Caches the owner; rollStatusToAllChildren passes the parent's value down, so the whole tree
   * uses the top asset's owner.
   */
  private MboRemote owner = null;


  public void changeStatus(String status, boolean rollToAllChildren, boolean removeFromActiveRoutes,
  		                       boolean removeFromActiveSP, boolean changePMStatus,
  		                       Hashtable changedStatusPMs)
      throws MXException, RemoteException {
    // A moved asset that is already decommissioned returns without doing anything.
    String currStatus = getTranslator().toInternalString("LOCASSETSTATUS", getString("status"));

    //A moved asset that is decommissioned is ok.
    if (getBoolean("moved") && currStatus.equals("DECOMMISSIONED")) {
      return;
    }

    String internalStatus = getTranslator().toInternalString("LOCASSETSTATUS", status);
    psdi.util.MXException caughtException = null;
    UserInfo userInfo = getUserInfo();

    // Non-interactive callers cannot change a decommissioned child of a decommissioned parent, and
    // a target of DECOMMISSIONED always rolls down to children.
    if (!userInfo.isInteractive()) {
      //don't do the following checks for interactive requests.  The user has already said how to handle the 
      //assets below it.  They already know what the current status is so we should just continue.
      if (!isNull("parent") && currStatus.equals("DECOMMISSIONED")) {
        MboSetRemote parentSet = getMboSet("PARENT");
        if (!parentSet.isEmpty()) {
          MboRemote parent = parentSet.getMbo(0);
          String parentStatus = getTranslator().toInternalString("LOCASSETSTATUS", parent.getString("status"));
          if (parentStatus.equals("DECOMMISSIONED")) {
            Object[] params = {getString("assetnum"), parent.getString("assetnum"), parent.getString("status")};
            throw new MXApplicationException("asset", "cannotChangeStatus", params);
          }

        }
      }

      if (internalStatus.equals("DECOMMISSIONED")) {
        rollToAllChildren = true;
      }
    } //end not interactive checks

    Date currentDate = ((AppService) getMboServer()).getMXServer().getDate();


    MboSet thisMboSet = (MboSet) getThisMboSet();
    if (owner == null) {
      owner = getOwner();
    }

    // && binds tighter than ||, so the status change goes ahead when the owner is location-based,
    // the target is DECOMMISSIONED, or the asset's location is not decommissioned; otherwise a
    // warning is added and the same exception thrown.
    if (owner != null && owner.isBasedOn("LOCATIONS")|| 
    		(internalStatus.equals("DECOMMISSIONED")) || !(isDecommissionedLocation())) {
    	// The asset changes before its children, and the checks below run after the change.
    	super.changeStatus(status, currentDate, "");
    	if (rollToAllChildren) {
    		rollStatusToAllChildren(status, removeFromActiveRoutes, removeFromActiveSP, changePMStatus, changedStatusPMs);
    	}
    	// Decommissioning is refused when meter collection details exist for the asset.
    	MboSetRemote collectDetailsSet = getMboSet("COLLECTDETAILS");
    	if (internalStatus.equals("DECOMMISSIONED") && (!collectDetailsSet.isEmpty())) {
    		//Can't decommission an asset that has associated MeterCollectDetails rows
    		Object[] param = {getString("assetnum")};
    		throw new MXApplicationException("asset", "CannotDecommission", param);
    	}


    	// Each of routes, safety plans and PMs is either cleaned up when its flag is set or, when
    	// decommissioning, blocks the change if still active.
    	if (removeFromActiveRoutes) {
    		removeReferenceFromActiveRoutes();
    	} else if (internalStatus.equals("DECOMMISSIONED") && isActiveRoutes()) {
    		Object[] param = {getString("assetnum")};
    		caughtException = new MXApplicationException("asset", "assetinroute", param);
    		throw caughtException;
    	}

    	if (removeFromActiveSP) {
    		removeReferenceFromActiveSP();
    	} else if (internalStatus.equals("DECOMMISSIONED") && isActiveSP()) {
    		Object[] param = {getString("assetnum")};
    		caughtException = new MXApplicationException("asset", "assetinsp", param);
    		throw caughtException;
    	}

    	if (changePMStatus) {
    		changeStatusPMStatus(changedStatusPMs);
    	} else if (internalStatus.equals("DECOMMISSIONED") && isActivePM()) {
    		Object[] param = {getString("assetnum")};
    		caughtException = new MXApplicationException("asset", "assetinactivepm", param);
    		throw caughtException;
    	}
    } 
    else 
    {
    	String assetType = "asset";
    	// The message calls the asset a child asset while a status is being rolled down.
    	if (rollStatusToChildren) {
    		assetType = "child asset";
    	}
    	Object[] param = {assetType, getString("assetnum"), getString("location")};
    	caughtException = new MXApplicationException("asset", "indecommissionedlocation", param);
    	thisMboSet.addWarning(caughtException);
    	throw caughtException;
    }
  }


  /**
   *  This method will check to see if the asset is used in any active routes.
   */
  public boolean isActiveRoutes() throws MXException, RemoteException {
    // Any route stop counts as an active route.
    if (!((MboSetRemote) getMboSet("ROUTE_STOP")).isEmpty()) {
      return true;
    }
    else {
      return false;
    }
  }

  /**
   *  This method will check to see if the asset is used in any active Safety Plans.
   */
  public boolean isActiveSP() throws MXException, RemoteException {

    // Any safety lexicon, related-asset or work-asset safety plan row counts.
    if (((MboSetRemote) getMboSet("SAFETYLEXICON")).isEmpty() &&
        ((MboSetRemote) getMboSet("SPRELATEDASSETRELASSET")).isEmpty() &&
        ((MboSetRemote) getMboSet("SPWORKASSET")).isEmpty()) {
      return false;
    }
    else {
      return true;
    }
  }

  /**
   * This method will check to see if the asset is used in any associated PM records and if any of those is active
   */
  public boolean isActivePM() throws MXException, RemoteException {

    // True as soon as one PM with internal status ACTIVE is found.
    PM pm = null;
    MboSetRemote pmSet = getMboSet("PM");
    if (!pmSet.isEmpty()) {
      //check for any Associated PM records
      int i = 0;
      while ((pm = (PM) pmSet.getMbo(i)) != null) {
        String internalStatus = pm.getTranslator().toInternalString("PMSTATUS", pm.getString("status"));
        if (internalStatus.equals("ACTIVE")) {
          return true;
        }
        i++;
      }
    }
    return false;
  }



        /**
     * Rolls the status change down to all child assets.
     */
    protected void rollStatusToAllChildren( String status, boolean removeFromActiveRoutes,
        boolean removeFromActiveSP, boolean changePMStatus, Hashtable changedStatusPMs) throws MXException, RemoteException
    {
        // Each child is changed with rolling on, sharing the parent's owner; its
        // rollStatusToChildren flag is cleared again after its change.
        MboSetRemote assetChildren = getChildren();
        if (!assetChildren.isEmpty())
        {
            Asset asset = null;
            for (int i=0; (asset = (Asset)(assetChildren.getMbo(i)))!=null; i++)
            {
                asset.rollStatusToChildren = true;
                asset.owner = owner;
                asset.changeStatus(status, true,
                                    removeFromActiveRoutes, removeFromActiveSP, changePMStatus, changedStatusPMs);
                asset.rollStatusToChildren = false;
            }
        }
    }

    /**
     * Removes the reference of an asset from active routes.
     */
    protected void removeReferenceFromActiveRoutes() throws MXException, RemoteException {
        // Deletes every route stop of this asset.
        MboSetRemote routes = getMboSet("ROUTE_STOP");
        if (!routes.isEmpty()) {
            routes.deleteAll();
        }
    }

    /**
     * Removes the reference of an asset from active SafetyPlans.
     */
    protected void removeReferenceFromActiveSP() throws MXException, RemoteException {
        // Deletes every safety lexicon, related-asset and work-asset row of this asset.
        MboSetRemote mr = getMboSet("SAFETYLEXICON");
        if (!mr.isEmpty())
        {
            mr.deleteAll();
        }

        mr = getMboSet("SPRELATEDASSETRELASSET");
        if (!mr.isEmpty())
        {
            mr.deleteAll();
        }

        mr = getMboSet("SPWORKASSET");
        if (!mr.isEmpty())
        {
            mr.deleteAll();
        }

    }

    /**
     * Changes every PM of this asset that is not yet inactive to the INACTIVE status.
     */
    protected void changeStatusPMStatus(Hashtable changedStatusPMs) throws MXException, RemoteException {
        // PMs are queried afresh by asset and site; each one not INACTIVE is set to the external
        // default of INACTIVE and recorded in changedStatusPMs.
        SqlFormat sqf = new SqlFormat(this, "assetnum=:assetnum and siteid=:siteid");
        MboSetRemote pmSet = getMboSet("$assetPMs", "PM", sqf.format());
        if (!pmSet.isEmpty()) {
            PM pm = null;
            String status = null;
            for (int i = 0; (pm = (PM) (pmSet.getMbo(i))) != null; i++) {
                String internalStatus = pm.getTranslator().toInternalString("PMSTATUS", pm.getString("status"));
                if ( ! internalStatus.equals("INACTIVE"))
                {
                    status = pm.getTranslator().toExternalDefaultValue("PMSTATUS", "INACTIVE", pm);
                    pm.changeStatus(status, true, changedStatusPMs);
                }
            }
        }
    }

    /**
     * Copies this asset into the new site, or updates the asset previously moved
     * there, and changes this asset's status to DECOMMISSIONED.
     */
    public Asset createAssetToBeMoved() throws MXException, RemoteException {
		// Returns null for a same-site move. When MOVEDASSET finds an earlier copy at the new
		// site, that copy is brought up to date; otherwise a new copy is made. Either way the
		// source is then set to DECOMMISSIONED.
		boolean sameAssetMoved = false;
		Asset movedAsset = null;
		Asset newAsset = null;
		
        if (getString("siteid").equals(getString("newsite")))
            return null;

        SiteServiceRemote siteService = (SiteServiceRemote) MXServer.getMXServer().lookup("SITE");
        String org = siteService.getOrgForSite(getString("newsite"), getUserInfo());
        
        String newItemSetId = siteService.getItemSetIdForOrg(getUserInfo(), org);
        String itemSetId = siteService.getItemSetIdForOrg(getUserInfo(), getString("orgid"));
        
        AssetSetRemote movedAssetSet = (AssetSetRemote) getMboSet("MOVEDASSET");
		
		if(!movedAssetSet.isEmpty())
		{
			movedAsset = (Asset) movedAssetSet.getMbo(0);
			sameAssetMoved = true;
		}
		else
		{
			// The copy starts with zero budget, total, year-to-date and downtime; invcost and the
			// suspense account are kept only within the same organisation, otherwise invcost is 0
			// and the GL and suspense accounts are cleared.
			newAsset = (Asset) copy();
			
            newAsset.setValue("budgetcost" , 0, 11L); 
            newAsset.setValue("totalcost" , 0, 11L); 
            newAsset.setValue("ytdcost" , 0, 11L); 
            newAsset.setValue("totdowntime" , 0, 11L); 
            if (org.equals(getString("orgid")))
            {
                newAsset.setValue("invcost" , getString("invcost"), 11L);
                newAsset.setValue("ROTSUSPACCT", getString("ROTSUSPACCT"), 11L);
            }
            else
            {
                newAsset.setValue("invcost" , 0, 11L);
                newAsset.setValueNull("GLACCOUNT", 11L); 
                newAsset.setValueNull("ROTSUSPACCT", 11L); 
            }
            // Several of these fields are in the skipFieldCopy list that skipCopyField reads, so
            // they are written here explicitly.
            newAsset.setValue("warrantyexpdate", getString("warrantyexpdate"), 11L);
            newAsset.setValue("children", getString("children"), 11L);
            newAsset.setValue("externalrefid", getString("externalrefid"), 11L);
            if(! isNull("MoveDate"))
            	newAsset.setValue("installdate", getString("MoveDate"), 11L);
            else
            	newAsset.setValue("installdate", ((AppService) getMboServer()).getMXServer().getDate(), 11L);
            newAsset.setValue("isrunning", getString("isrunning"), 11L);
            newAsset.setValue("ownersysid", getString("ownersysid"), 11L);
            newAsset.setValue("parent", getString("parent"), 11L);
            newAsset.setValue("purchaseprice" , getString("purchaseprice"), 11L); 
            newAsset.setValue("replacecost" , getString("replacecost"), 11L); 
            newAsset.setValue("serialnum", getString("serialnum"), 11L);
            newAsset.setValue("sourcesysid", getString("sourcesysid"), 11L);
            newAsset.setValue("purchaseprice", getString("purchaseprice"), 11L);
            // Marks the copy so save skips steps that belong to the source, and sets moved on the
            // source only.
            newAsset.newAssetForAssetMove = true;
            newAsset.setValue("location", getString("location"), 11L);
            newAsset.setValue("binnum", getString("binnum"), 11L);
            newAsset.setValue("assetid", getString("assetid"), 11L);
			newAsset.setValue("moved", false, 11L);
			setValue("moved", true, 11L);
		}		

		String currentStatus = getTranslator().toInternalString("LOCASSETSTATUS", getString("status"));
		String status = getTranslator().toExternalDefaultValue("LOCASSETSTATUS", "DECOMMISSIONED", this);
		if (sameAssetMoved)
		{
			// The earlier copy's children that are no longer children of this asset (matched by
			// assetid) lose their parent.
			MboSetRemote assetChildren = movedAsset.getChildren();
			movedAsset.setValue("children", false, 2L);

			//Check if current existing children are there in moved asset children list otherwise remove the parent relationship
			MboRemote childAsset = null;
			for(int h=0; (childAsset = assetChildren.getMbo(h)) != null; h++)
			{
				MboSetRemote currentAssetChildren = getChildren();

				//Get Child for the current Asset
				MboRemote curChildAsset = null;
				boolean found = false;
				for(int j=0;(curChildAsset = currentAssetChildren.getMbo(j)) != null && !found; j++)
				{
					if(curChildAsset.getString("assetid").equals(childAsset.getString("assetid")))
						found = true;
				}

				//If current child is not there in the new child for the asset, remove the parent relationship
				if(!found)
					childAsset.setValueNull("parent", 2L);
			}

			// Target site, location, parent, status and work references are refreshed, the status
			// is synchronised, and descriptive fields are overwritten from the source.
			movedAsset.setValue("newsite", getString("newsite"), 11L);
			movedAsset.setValue("newlocation", getString("newlocation"), 11L);
			movedAsset.setValue("newparent", getString("newparent"), 11L);
			movedAsset.setValue("newstatus", getString("newstatus"), 11L);
			movedAsset.setValue("wonum", getString("wonum"), 11L);
			movedAsset.setValue("taskid", getString("taskid"), 11L);
			movedAsset.setValue("refwo", getString("refwo"), 11L);
			if(!movedAsset.getString("status").equals(getString("status")))
			{
				movedAsset.changeStatus( getString("status"), false, true, true, true);
			}
            movedAsset.setValue("isrunning", getString("isrunning"), 11L);
			movedAsset.setValue("itemnum", getString("itemnum"), 11L);
			movedAsset.setValue("itemsetid", getString("itemsetid"), 11L);
			movedAsset.setValue("description", getString("description"), 11L);
			movedAsset.setValue("description_longdescription", getString("description_longdescription"), 11L);
			movedAsset.setValue("priority", getString("priority"), 11L);
			movedAsset.setValue("children", getString("children"), 11L);
			movedAsset.setValue("autowogen", getString("autowogen"), 11L);
			movedAsset.setValue("conditioncode", getString("conditioncode"), 11L);
			movedAsset.setValue("groupname", getString("groupname"), 11L);
			movedAsset.setValue("assettype", getString("assettype"), 11L);
			movedAsset.setValue("usage", getString("usage"), 11L);
			movedAsset.setValue("mainthierchy", getString("mainthierchy"), 11L);

			// A different class on the source also replaces the copy's class; specifications are
			// synchronised in both cases.
			if(!(movedAsset.getString("classstructureid").equals(getString("classstructureid"))))
			{
				movedAsset.setValue("classstructureid", getString("classstructureid"), 2L);
                copyAssetSpec(movedAsset);
			}
			else
				copyAssetSpec(movedAsset);
            
            // User and custodian rows on the copy are replaced by the source's, moved to the new
            // site.
            movedAsset.getMboSet("ASSETUSERCUST").deleteAll(2L);
            
            MboSetRemote assetUserCustSet = getMboSet("ASSETUSERCUST");
            if(! assetUserCustSet.isEmpty())
            {
                MboSetRemote newAssetUserCustSet = movedAsset.getMboSet("$NewAssetUserCust", "ASSETUSERCUST", "1>2");
                newAssetUserCustSet.close();
				assetUserCustSet.copy(newAssetUserCustSet);
				setValuesForMboSet(newAssetUserCustSet);
            } 

			// Meters, spare parts, PMs and measure points are merged into the copy.
			copyMovedMeters(movedAsset);
            copyMovedSpareParts(movedAsset);
			copyMovedPMs(movedAsset);
            
            MboSetRemote measurePointSet = getMboSet("MEASUREPOINT_ALL");
            if (!measurePointSet.isEmpty()) {
                copyConditionMonitoringBack(measurePointSet, movedAsset);
            }
            
            movedAsset.setValue("moved", false, 11L);
			setValue("moved", true, 11L);

			if (!currentStatus.equals(status)) {
				changeStatus( status, false, true, true, true);
			}
            
            // A source that was moved on its own loses its parent.
            if (assetsMovedDirectly != null){
                if (assetsMovedDirectly.contains(getString("assetnum") + getString("siteid")) && (!isNull("parent"))){
                    setValueNull("parent", 2L);
                }
            }
			return movedAsset;
		}
		else
		{
	        String newAssetAssetNum =  getString("assetnum");
	        
	        // The copy takes the new number when one is given and differs.
	        if((!isNull("newassetnum")) && (!(getString("assetnum")).equals(getString("newassetnum"))))        
	           newAssetAssetNum  =  getString("newassetnum");
	        
	        newAsset.setValue("assetnum", newAssetAssetNum, 11L);
	        
	        MboSetRemote assetSpecSet = getMboSet("ASSETSPECCLASS");
	        // Specifications are copied only when the classification applies at the new site.
	        if(! assetSpecSet.isEmpty() && validateCopySpecAcrossOrgSite(getString("newsite")))
	         {
	             MboSetRemote newAssetSpecSet = newAsset.getMboSet("$NewAssetSpec", "ASSETSPEC", "1>2");
	             newAssetSpecSet.close();
	             assetSpecSet.copy(newAssetSpecSet);
	             setValuesForMboSet(newAssetSpecSet);            
	         }
	        
            // Spare parts are copied only when both organisations use the same item set.
            if (itemSetId.equals(newItemSetId))
            {
    	        MboSetRemote sparePartSet = getMboSet("SPAREPART");
    	        if(! sparePartSet.isEmpty())
    	         {
    	             MboSetRemote newSparePartSet = newAsset.getMboSet("$NewAssetSparePart", "SPAREPART", "1>2");
    	             newSparePartSet.close();
    	             sparePartSet.copy(newSparePartSet);
    	             setValuesForMboSet(newSparePartSet); 
    	         }
            }

	        MboSetRemote assetUserCustSet = getMboSet("ASSETUSERCUST");
	        if(! assetUserCustSet.isEmpty())
	         {
	             MboSetRemote newAssetUserCustSet = newAsset.getMboSet("$NewAssetUserCust", "ASSETUSERCUST", "1>2");
	             newAssetUserCustSet.close();
	             assetUserCustSet.copy(newAssetUserCustSet);
	             setValuesForMboSet(newAssetUserCustSet);
	         }
	
	        MboSetRemote assetMeterSet = getMboSet("ASSETMETER");
            MboSetRemote newAssetMeterSet = null;
	        if(! assetMeterSet.isEmpty())
	         {
	             newAssetMeterSet = newAsset.getMboSet("$NewAssetMeter", "ASSETMETER", "1>2");
	             newAssetMeterSet.close();
	             assetMeterSet.copy(newAssetMeterSet);
	             setValuesForMboSet(newAssetMeterSet); 
	         } 
            
            // Only active PMs with a master PM are copied to the new site.
            MboSetRemote pmSet = getMboSet("PM");
            if (!pmSet.isEmpty()) {
                copyPMs(pmSet);
            }
            
            MboSetRemote measurePointSet = getMboSet("MEASUREPOINT_ALL");
            if (!measurePointSet.isEmpty()) {
                copyConditionMonitoring(measurePointSet, newAssetMeterSet);
            }

            // The source is decommissioned only after everything has been copied.
            if (!currentStatus.equals(status)) {
	            changeStatus( status, false, true, true, true);
	        }
            if (assetsMovedDirectly != null){
                if (assetsMovedDirectly.contains(getString("assetnum") + getString("siteid")) && (!isNull("parent"))){
                    setValueNull("parent", 2L);
                }
            }
	        return newAsset;
		 }
        
    }

    /**
     * If the copy has no measure points all are copied; otherwise only points whose meter name the
     * copy lacks.
     */
    private void copyConditionMonitoringBack(MboSetRemote measurePointSet, Asset movedAsset) throws MXException, RemoteException {
        MboSetRemote assetMeterSet = movedAsset.getMboSet("ASSETMETER");
        MboSetRemote movedMeasurePointSet = movedAsset.getMboSet("MEASUREPOINT_ALL");
        if (movedMeasurePointSet.isEmpty()) {
            copyConditionMonitoring(measurePointSet, assetMeterSet);
            return;
        }
        
        int j = 0;
        MboRemote measurePoint = null, movedMeasurePoint = null;
        String newMeterName = null;
        boolean found = false;
        int count = measurePointSet.count();
        // The count is read before the loop and limits it, so points added during copying are not
        // visited.
        for (int i = 0; ((measurePoint = measurePointSet.getMbo(i)) != null) && (i < count); i++) {
            j=0;
            found = false;
            newMeterName = measurePoint.getString("metername");
            for (; ((movedMeasurePoint = movedMeasurePointSet.getMbo(j)) != null) && !found; j++) {
                if (newMeterName.equals(movedMeasurePoint.getString("metername"))) {
                    found = true;
                }
            }
            if (!found) {
                copySingleMeasurePoint(measurePoint, assetMeterSet);
            }
        }
        
        
    }
    
    private void copyConditionMonitoring(MboSetRemote measurePointSet, MboSetRemote newAssetMeterSet) throws MXException, RemoteException {
        MboRemote measurePoint = null;
        int count = measurePointSet.count();
        for (int i = 0; ((measurePoint = measurePointSet.getMbo(i)) != null) && (i < count); i++) {
            copySingleMeasurePoint(measurePoint, newAssetMeterSet);
        }
    }
 
    /**
     * Non-characteristic points: with no PM limits they are copied only if a job plan limit exists
     * and resolves; with PM limits only if those PMs resolve. Characteristic points are copied
     * with their actions only when every action's PM or job plan resolves; without actions they
     * are always copied.
     */
    private void copySingleMeasurePoint(MboRemote measurePoint, MboSetRemote newAssetMeterSet) throws MXException, RemoteException {
        MboSetRemote meterSet = measurePoint.getMboSet("METER");
        if (!meterSet.isEmpty()) {
            MeterRemote meter = (MeterRemote)meterSet.getMbo(0);
            if (!meter.isCharacteristic())
            {
                if (measurePoint.isNull("LLPMNUM") && measurePoint.isNull("ULPMNUM"))
                {
                    if ((!measurePoint.isNull("LLJPNUM") || (!measurePoint.isNull("ULJPNUM"))))
                    {
                        if (isJobPlanSystemLevel(measurePoint))
                        {
                            copyMeasurePoint(measurePoint, newAssetMeterSet);
                        }
                    }
                }
                else if (isPMReferMasterPM(measurePoint))
                {
                    copyMeasurePoint(measurePoint, newAssetMeterSet);
                }
            }
            else    // Characteristic
            {
                MboSetRemote charPointActionSet = measurePoint.getMboSet("CHARPOINTACTION");
                if (!charPointActionSet.isEmpty())
                {
                    if (canCopyMeasurePoint(charPointActionSet))
                    {
                        MboRemote newMeasurePoint = copyMeasurePoint(measurePoint, newAssetMeterSet);
                        MboSetRemote newCharPointActionSet = newMeasurePoint.getMboSet("$$CHARPOINTACTION", "CHARPOINTACTION", "1>2");
                        newCharPointActionSet.close();
                        charPointActionSet.copy(newCharPointActionSet);
                        setSiteOrgForMboSet(newCharPointActionSet);
                    }
                }
                else
                {
                    copyMeasurePoint(measurePoint, newAssetMeterSet);
                }
            }
        }
    }
    
    
    /**
     * The copy is moved to the new site and flagged as a move; the first meter in the new set with
     * the same name gets the copy's pointnum.
     */
    private MboRemote copyMeasurePoint(MboRemote measurePoint, MboSetRemote newAssetMeterSet) throws MXException, RemoteException {
        MboRemote newMeasurePoint = measurePoint.copy();
        setValuesForMbo(newMeasurePoint);
        ((MeasurePointRemote)newMeasurePoint).setMoveAssetFlag(true);
        if (newAssetMeterSet != null) {
            MboRemote deployedMeter = ((MeasurePointRemote)measurePoint).getDeployedMeter();
            if (deployedMeter != null) {
                for(int j=0; j<newAssetMeterSet.count(); j++)
                {
                    if(newAssetMeterSet.getMbo(j).getString("metername").equals(deployedMeter.getString("metername")))
                    {
                        newAssetMeterSet.getMbo(j).setValue("pointnum", newMeasurePoint.getString("pointnum"), 11L);
                        return newMeasurePoint;
                    }
                }
            }
        }
        return newMeasurePoint;
    }

     /**
      * An action's PMNUM is checked in preference to its JPNUM; any one that fails to resolve
      * blocks the copy.
      */
     private boolean canCopyMeasurePoint(MboSetRemote charPointActionSet) throws MXException, RemoteException {
        MboRemote charPointAction = null;
        for (int i=0; (charPointAction = charPointActionSet.getMbo(i))!=null; i++)
        {
            if (!charPointAction.isNull("PMNUM"))
            {
                MboSetRemote pmSet = charPointAction.getMboSet("PM");
                if (pmSet.isEmpty())
                {
                    return false;
                }
            }
            
            else if (!charPointAction.isNull("JPNUM"))
            {
                MboSetRemote jonPlanSet = charPointAction.getMboSet("JOBPLAN");
                if (jonPlanSet.isEmpty())
                {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Each limit PM that is set must resolve through its relationship; unset limits pass.
     */
    private boolean isPMReferMasterPM(MboRemote measurePoint) throws MXException, RemoteException {
        if (!measurePoint.isNull("LLPMNUM"))
        {
            MboSetRemote pmSet = measurePoint.getMboSet("MP_LLPM");
            if (pmSet.isEmpty())
            {
                return false;
            }
        }
        
        if (!measurePoint.isNull("ULPMNUM"))
        {
            MboSetRemote pmSet = measurePoint.getMboSet("MP_ULPM");
            if (pmSet.isEmpty())
            {
                return false;
            }
        }

        return true;
    }


    /**
     * Each limit job plan that is set must resolve through its relationship; unset limits pass.
     */
    private boolean isJobPlanSystemLevel(MboRemote measurePoint) throws MXException, RemoteException {
        if (!measurePoint.isNull("LLJPNUM"))
        {
            MboSetRemote jobPlanSet = measurePoint.getMboSet("MP_LLJP");
            if (jobPlanSet.isEmpty())
            {
                return false;
            }
        }

        if (!measurePoint.isNull("ULJPNUM"))
        {
            MboSetRemote jobPlanSet = measurePoint.getMboSet("MP_ULJP");
            if (jobPlanSet.isEmpty())
            {
                return false;
            }
        }

        return true;
    
    }

    /**
     * Returns the organization of the new site.
     */
    private String getOrgForNewSite() throws MXException, RemoteException {
        // The site service is asked on each call, once per row in the loops that use it.
        SiteServiceRemote siteService = (SiteServiceRemote) MXServer.getMXServer().lookup("SITE");
        String org = siteService.getOrgForSite(getString("newsite"), getUserInfo());
        return org;
    }
    
    /**
     * Moves every mbo of the set to the new site and organization and, where a
     * new asset number applies, to the new asset number.
     *
     * @param mboSet The set whose mbos are updated
     */
    public void setValuesForMboSet(MboSetRemote mboSet) throws MXException, RemoteException {
        // Example: newassetnum A200 with assetnum A100 gives every row A200; equal numbers leave
        // the rows' numbers alone unless createNewAssetNum is set.
        if(mboSet.isEmpty())
            return;

        MboRemote mbo = null;
        for (int i = 0; ((mbo = (mboSet.getMbo(i))) != null); i++) 
        {
            mbo.setPropagateKeyFlag(false);
            mbo.setValue("siteid", getString("newsite"), 11L);
            mbo.setValue("orgid", getOrgForNewSite(), 11L);
            mbo.setPropagateKeyFlag(true);
            if(createNewAssetNum || (!isNull("newassetnum") && !(getString("newassetnum").equals(getString("assetnum")))))
                mbo.setValue("assetnum", getString("newassetnum"), 11L);
        }
    }
    
    /**
     * Like setValuesForMboSet but only site and organisation change.
     */
    private void setSiteOrgForMboSet(MboSetRemote mboSet) throws MXException, RemoteException {
        if(mboSet.isEmpty())
            return;

        MboRemote mbo = null;
        for (int i = 0; ((mbo = (mboSet.getMbo(i))) != null); i++) 
        {
            mbo.setPropagateKeyFlag(false);
            mbo.setValue("siteid", getString("newsite"), 11L);
            mbo.setValue("orgid", getOrgForNewSite(), 11L);
            mbo.setPropagateKeyFlag(true);
        }
    }

    /**
     * Moves a single mbo to the new site and organization and, where a new
     * asset number applies, to the new asset number.
     *
     * @param mbo The mbo that is updated; nothing is done when it is null
     */
    private void setValuesForMbo(MboRemote mbo) throws MXException, RemoteException
    {
        // Single-row version of setValuesForMboSet; null is ignored.
        if(mbo != null) 
        {
            mbo.setPropagateKeyFlag(false);
            mbo.setValue("siteid", getString("newsite"), 11L);
            mbo.setValue("orgid", getOrgForNewSite(), 11L);
            mbo.setPropagateKeyFlag(true);
            if(createNewAssetNum ||
                (!isNull("newassetnum") && !(getString("newassetnum").equals(getString("assetnum")))))
                mbo.setValue("assetnum", getString("newassetnum"), 11L);
        }
    }


	
	/**
	 * Without specs on the source, or when its classification does not apply at the new site, the
	 * copy's class and specs are cleared. Otherwise each source spec updates the copy's spec with
	 * the same attribute; unmatched source specs are not added.
	 */
	private void copyAssetSpec(Asset movedAsset) throws MXException, RemoteException
    {
        MboSetRemote newAssetSpecSet = getMboSet("ASSETSPECCLASS");
        MboSetRemote movedAssetSpecSet = movedAsset.getMboSet("ASSETSPECCLASS");

        if (newAssetSpecSet.isEmpty()) {
            if (movedAssetSpecSet.isEmpty()) {
                return;
            } else { //specs on moved asset have to be deleted for none
                movedAsset.setValueNull("classstructureid", 2L);
                movedAsset.getMboSet("ASSETSPECCLASS").deleteAll(2L);
                return;
            }
        }

        if (!validateCopySpecAcrossOrgSite(getString("newsite"))) {
            if (movedAssetSpecSet.isEmpty()) {
                return;
            } else { // specs on moved asset have to be deleted for none
                movedAsset.setValueNull("classstructureid", 2L);
                movedAsset.getMboSet("ASSETSPECCLASS").deleteAll(2L);
                return;
            }
        }

        if (!newAssetSpecSet.isEmpty()) {
            int j = 0;
            AssetSpecRemote newAssetSpec = null;
            AssetSpecRemote movedAssetSpec = null;
            for (; (newAssetSpec = (AssetSpecRemote) newAssetSpecSet.getMbo(j)) != null; j++) {
                int k = 0;
                for (; (movedAssetSpec = (AssetSpecRemote) movedAssetSpecSet.getMbo(k)) != null; k++) {
                    if (movedAssetSpec.getString("assetattrid").equals(newAssetSpec.getString("assetattrid"))) {
                        movedAssetSpec.setValue("numvalue", newAssetSpec.getString("numvalue"), 3L);
                        movedAssetSpec.setValue("alnvalue", newAssetSpec.getString("alnvalue"), 3L);
                        movedAssetSpec.setValue("measureunitid", newAssetSpec.getString("measureunitid"), 11L);
                        break;
                    } else {
                        continue;
                    }
                }
            }
        }
    }

    /**
     * If any job plan in the sequence is site-scoped, or org-scoped to another organisation,
     * nothing is copied; otherwise job plan, sequence flag and sequence rows are copied and moved
     * to the new site.
     */
    private void copyPMSequence(MboRemote CurrentMbo, MboRemote targetMbo) throws MXException, RemoteException
    {
        MboSetRemote currentPMSequenceSet = CurrentMbo.getMboSet("PMSEQUENCE");
        if (currentPMSequenceSet.isEmpty()) {
            return;
        }
        PMSequence pmSequence = null;
        int i = 0;
        int count = currentPMSequenceSet.count();
        boolean copyJobplan = true;
        for (; ((pmSequence = (PMSequence) currentPMSequenceSet.getMbo(i)) != null) && i < count; i++) {
            MboSetRemote jobPlanSet = pmSequence.getMboSet("JOBPLAN");

            if (!jobPlanSet.isEmpty()) {
                MboRemote jobplan = jobPlanSet.getMbo(0);
                if (!jobplan.isNull("siteid")) {
                    copyJobplan = false;
                } else if (!jobplan.isNull("orgid")) {
                    String newOrg = getOrgForNewSite();
                    if (!newOrg.equals(jobplan.getString("orgid"))) {
                        copyJobplan = false;
                    }
                }
            }
        }

        if (copyJobplan) {
            targetMbo.setValue("jpnum", CurrentMbo.getString("jpnum"), 11L);
            targetMbo.setValue("jpseqinuse", CurrentMbo.getString("jpseqinuse"), 11L);
            MboSetRemote targetPMSeqenceSet = ((Mbo) targetMbo).getMboSet("$$PMSEQUENCE", "PMSEQUENCE", "1>2");
            targetPMSeqenceSet.close();
            currentPMSequenceSet.copy(targetPMSeqenceSet);
            setSiteOrgForMboSet(targetPMSeqenceSet);
        }
    }

    /**
     * Copies the meter rows, moves them to the new site, then sets the scheduling fields pairing
     * rows by position.
     */
    private void copyPMMeters(MboRemote CurrentMbo, MboRemote targetMbo) throws MXException, RemoteException
    {
        MboSetRemote currentPMMeterSet = CurrentMbo.getMboSet("PMMETER");
        if (currentPMMeterSet.isEmpty()) {
            return;
        }

        MboSetRemote targetPMMeterSet = ((Mbo) targetMbo).getMboSet("$$PMMETER", "PMMETER", "1>2");
        targetPMMeterSet.close();
        currentPMMeterSet.copy(targetPMMeterSet);
        setValuesForMboSet(targetPMMeterSet);
        setValuesForPMMeterSet(targetPMMeterSet, currentPMMeterSet);
    }

    private void setValuesForPMMeterSet(MboSetRemote newMboSet, MboSetRemote mboSet) throws MXException, RemoteException
    {
        if (mboSet.isEmpty()) {
            return;
        }

        MboRemote newMbo = null;
        MboRemote mbo = null;
        // Rows are paired by index: the i-th new row takes values from the i-th source row.
        for (int i = 0; (newMbo = newMboSet.getMbo(i)) != null; i++) {
            mbo = mboSet.getMbo(i);
            newMbo.setValue("LASTPMWOGENREAD", mbo.getString("LASTPMWOGENREAD"), 11L);
            newMbo.setValue("LASTPMWOGENREADDT", mbo.getString("LASTPMWOGENREADDT"), 11L);
            newMbo.setValue("READINGATNEXTWO", mbo.getString("READINGATNEXTWO"), 11L);
            newMbo.setValue("DATEOFNEXTWO", mbo.getString("DATEOFNEXTWO"), 11L);
            newMbo.setValue("UNITSTOGO", mbo.getString("UNITSTOGO"), 11L);
        }
    }

    /**
     * Only active PMs with a master PM are copied, each with a new pmnum at the new site. A job
     * plan that is site-scoped or from another organisation is dropped; PMs using job plan
     * sequences lose jpnum and the sequence flag.
     */
    private void copyPMs(MboSetRemote pmSet) throws MXException, RemoteException
    {
        PM pm = null;
        PM newPM = null;
        String pmStatus = null;
        int count = pmSet.count();
        boolean copyPMSequenceFlag = false;

        for (int i = 0; (pm = (PM) pmSet.getMbo(i)) != null && i < count; i++) {
            pmStatus = pm.getTranslator().toInternalString("PMSTATUS", pm.getString("status"));
            if (pmStatus.equals("ACTIVE")) {
                if (pm.isNull("masterpm")) {
                } else {
                    newPM = (PM) pm.copy();
                    setValuesForMbo(newPM);
                    newPM.getMboValue("pmnum").autoKey();
                    newPM.setValue("siteid", getString("newsite"), 11L);
                    if (!pm.getBoolean("jpseqinuse")) {
                        MboSetRemote jobPlanSet = pm.getMboSet("JOBPLAN");
                        if (!jobPlanSet.isEmpty()) {
                            MboRemote jobplan = jobPlanSet.getMbo(0);
                            if (!jobplan.isNull("siteid")) {
                                newPM.setValueNull("jpnum", 11L);
                            } else if (!jobplan.isNull("orgid")) {
                                String newOrg = getOrgForNewSite();
                                if (!newOrg.equals(jobplan.getString("orgid"))) {
                                    newPM.setValueNull("jpnum", 11L);
                                } else {
                                    copyPMSequenceFlag = true;
                                }
                            } else {
                                copyPMSequenceFlag = true;
                            }
                        }
                    } else { // remove jpnum for single job plan
                        newPM.setValueNull("jpnum", 11L);
                        newPM.setValue("jpseqinuse", false, 11L);
                        copyPMSequenceFlag = true;
                    }                    
                    if (copyPMSequenceFlag) {
                        copyPMSequence(pm, newPM);
                    }
                    copyPMMeters(pm, newPM); // duplicate all meters on the old PM
                }
            }
        }
    }

    /**
     * With no meters on the copy all are copied; otherwise matching names get the latest readings
     * and averages, and missing meters are copied.
     */
    private void copyMovedMeters(Asset movedAsset) throws MXException, RemoteException
    {
        MboSetRemote newAssetMeterSet = getMboSet("ASSETMETER");
        MboSetRemote movedAssetMeterSet = movedAsset.getMboSet("ASSETMETER");

        if (movedAssetMeterSet.isEmpty() && !newAssetMeterSet.isEmpty()) {
            newAssetMeterSet.copy(movedAssetMeterSet);
            setValuesForMboSet(movedAssetMeterSet);
        } else if (!newAssetMeterSet.isEmpty()) {
            int j = 0;
            String metername = null;
            boolean found = false;
            AssetMeterRemote newAssetMeter = null;
            AssetMeterRemote movedAssetMeter = null;
            AssetMeterRemote newMovedAssetMeter = null;
            int count = newAssetMeterSet.count();            
            for (int i = 0; (newAssetMeter = (AssetMeterRemote) newAssetMeterSet.getMbo(i)) != null && i < count; i++) {
                    j = 0;
                    found = false;
                    metername = newAssetMeter.getString("metername");
                    // The inner loop stops at the first meter with the same name.
                    while ((movedAssetMeter = (AssetMeterRemote) movedAssetMeterSet.getMbo(j)) != null && !found) {
                        if (metername.equals(movedAssetMeter.getString("metername"))){
                            movedAssetMeter.setValue("lastreadingdate", newAssetMeter.getString("lastreadingdate"), 11L);
                            movedAssetMeter.setValue("lastreading", newAssetMeter.getString("lastreading"), 11L);
                            movedAssetMeter.setValue("average", newAssetMeter.getString("average"), 11L);
                            movedAssetMeter.setValue("lastreadinginspctr", newAssetMeter.getString("lastreadinginspctr"), 11L);
                            movedAssetMeter.setValue("avgcalcmethod", newAssetMeter.getString("avgcalcmethod"), 11L);
                            movedAssetMeter.setValue("slidingwindowsize", newAssetMeter.getString("slidingwindowsize"), 11L);
                            movedAssetMeter.setValue("sincelastrepair", newAssetMeter.getString("sincelastrepair"), 11L);
                            movedAssetMeter.setValue("sincelastoverhaul", newAssetMeter.getString("sincelastoverhaul"), 11L);
                            movedAssetMeter.setValue("sincelastinspect", newAssetMeter.getString("sincelastinspect"), 11L);
                            movedAssetMeter.setValue("sinceinstall", newAssetMeter.getString("sinceinstall"), 11L);
                            found = true;
                        }
                        j++;
                    }

                    if (!found) {
                        newMovedAssetMeter = (AssetMeterRemote) newAssetMeter.copy();
                        setValuesForMbo(newMovedAssetMeter);
                    }
            }
        }
    }

    /**
     * Done only when both organisations share an item set; matching items get description and
     * quantity, missing ones are copied.
     */
    private void copyMovedSpareParts(Asset movedAsset) throws MXException, RemoteException
    {
        SiteServiceRemote siteService = (SiteServiceRemote) MXServer.getMXServer().lookup("SITE");
        String org = siteService.getOrgForSite(getString("newsite"), getUserInfo());
        String newItemSetId = siteService.getItemSetIdForOrg(getUserInfo(), org);
        String itemSetId = siteService.getItemSetIdForOrg(getUserInfo(), getString("orgid"));

        if (!itemSetId.equals(newItemSetId)) {
            return;
        }
        MboSetRemote newAssetSparePartSet = getMboSet("SPAREPART");
        MboSetRemote movedAssetSparePartSet = movedAsset.getMboSet("SPAREPART");
        if (movedAssetSparePartSet.isEmpty() && !newAssetSparePartSet.isEmpty()) {
            newAssetSparePartSet.copy(movedAssetSparePartSet);
            setValuesForMboSet(movedAssetSparePartSet);
        } else if (!newAssetSparePartSet.isEmpty()) {
            int j = 0;
            String newItemnum = null;
            boolean found = false;
            SparePartRemote newAssetSparePart = null;
            SparePartRemote movedAssetSparePart = null;
            SparePartRemote newMovedAssetSparePart = null;
            int count = newAssetSparePartSet.count();
            for (int i = 0; (newAssetSparePart = (SparePartRemote) newAssetSparePartSet.getMbo(i)) != null && i < count; i++) {                
                    j = 0;
                    found = false;
                    newItemnum = newAssetSparePart.getString("itemnum");
                    while ((movedAssetSparePart = (SparePartRemote) movedAssetSparePartSet.getMbo(j)) != null && !found) {
                        if (newItemnum.equals(movedAssetSparePart.getString("itemnum"))) {
                            movedAssetSparePart.setValue("description", newAssetSparePart.getString("description"), 11L);
                            movedAssetSparePart.setValue("description_longdescription", newAssetSparePart.getString("description_longdescription"), 11L);
                            movedAssetSparePart.setValue("quantity", newAssetSparePart.getString("quantity"), 11L);
                            found = true;
                        }
                        j++;
                    }

                    if (!found) {
                        newMovedAssetSparePart = (SparePartRemote) newAssetSparePart.copy();
                        setValuesForMbo(newMovedAssetSparePart);
                    }
            }
        }
    }

    /**
     * With no PMs on the copy, the copy runs copyPMs. Otherwise active PMs with a master PM update
     * the copy's PM with the same master, which is reactivated and gets the schedule, sequence and
     * meters; unmatched ones are copied. The move page flag is set on the copy's set during the
     * loop and cleared after.
     */
    private void copyMovedPMs(Asset movedAsset) throws MXException, RemoteException
    {
        MboSetRemote pmSet = getMboSet("PM");
        MboSetRemote movedPMSet = movedAsset.getMboSet("PM");


        if (movedPMSet.isEmpty() && !pmSet.isEmpty()) {
            movedAsset.copyPMs(pmSet);
        }  else if (!pmSet.isEmpty()) {
            int i = 0;
            int j = 0;
            boolean found = false;
            PM newPM = null;
            PM movedPM = null;
            PM newMovedPM = null;
            int count = pmSet.count();
            String pmStatus = null;
            AssetSetRemote assetSet = (AssetSetRemote) movedAsset.getThisMboSet();
            assetSet.setMoveAssetPageFlag(true);
            for (; (newPM = (PM) pmSet.getMbo(i)) != null && i < count; i++) {                
                j = 0;
                found = false;
                newPM.getString("pmnum");
                // If a new active PM has the same master PM as a PM on the moved asset, copy the new PM values to that PM.
                while ((movedPM = (PM) movedPMSet.getMbo(j)) != null && !found) {
                    pmStatus = newPM.getTranslator().toInternalString("PMSTATUS", newPM.getString("status"));
                    
                    if (pmStatus.equals("ACTIVE")) {
                        if (newPM.isNull("masterpm")) {
                            j++;
                            continue;
                        }
                        
                        if (newPM.getString("masterpm").equals(movedPM.getString("masterpm"))) {
                            pmStatus = movedPM.getTranslator().toExternalDefaultValue("PMSTATUS", "ACTIVE", movedPM);
                            movedPM.changeStatus(pmStatus, true);                            
                            movedPM.setValue("lastcompdate", newPM.getString("lastcompdate"), 11L);
                            movedPM.setValue("laststartdate", newPM.getString("laststartdate"), 11L);
                            movedPM.setValue("usetargetdate", newPM.getString("usetargetdate"), 11L);
                            movedPM.setValue("frequency", newPM.getString("frequency"), 11L);
                            movedPM.setValue("pmcounter", newPM.getString("pmcounter"), 11L);
                            movedPM.setValue("jpnum",newPM.getString("jpnum"), 11L);
                            movedPM.setValue("jpseqinuse",newPM.getString("jpseqinuse"), 11L);
                            movedPM.setValue("nextdate",newPM.getString("nextdate"), 11L);
                            movedPM.setValue("haschildren", newPM.getString("haschildren"), 11L);
                            movedPM.setValue("wosequence",newPM.getString("wosequence"), 11L);
                            movedPM.setValue("usefrequency",newPM.getString("usefrequency"), 11L);
                            movedPM.setValue("frequnit",newPM.getString("frequnit"), 11L);
                            movedPM.setValue("leadtime",newPM.getString("leadtime"), 11L);
                            movedPM.setValue("extdate",newPM.getString("extdate"), 11L);
                            
                            movedPM.setValue("adjnextdue", newPM.getString("adjnextdue"), 11L);
                            movedPM.setValue("overridemasterupd", newPM.getString("overridemasterupd"), 11L);
                            movedPM.setValue("parentchgsstatus", newPM.getString("parentchgsstatus"), 11L);
                            
                            movedPM.getMboSet("PMSEQUENCE").deleteAll(2L);
                            copyPMSequence(newPM, movedPM);
                            copyMovedPMMeters(newPM, movedPM);
                            found = true;
                        }                    
                    }                    
                    j++;
                }

                if (!found) {
                    pmStatus = newPM.getTranslator().toInternalString("PMSTATUS", newPM.getString("status"));
                    if (pmStatus.equals("ACTIVE")) {
                        if (newPM.isNull("masterpm")) {
                            continue;
                        }
                        newMovedPM = (PM) newPM.copy();
                        setValuesForMbo(newMovedPM);
                        copyPMSequence(newPM, newMovedPM);
                        copyPMMeters(newPM, newMovedPM);
                    }
                }
            }
            assetSet.setMoveAssetPageFlag(false);
        }
    }

    /**
     * With no meters on the target PM all are copied; otherwise matching names get frequency and
     * readings, and missing meters are copied with their scheduling fields.
     */
    private void copyMovedPMMeters(PM newPM, PM movedPM) throws MXException, RemoteException
    {
        MboSetRemote pmMeterSet = newPM.getMboSet("PMMETER");
        MboSetRemote movedPMMeterSet = movedPM.getMboSet("PMMETER");

        if (movedPMMeterSet.isEmpty() && !pmMeterSet.isEmpty()) {
            copyPMMeters(newPM, movedPM);
        } else if (!pmMeterSet.isEmpty()) {
            int j = 0;
            String metername = null;
            boolean found = false;
            PMMeter newPMMeter = null;
            PMMeter movedPMMeter = null;
            PMMeter newMovedPMMeter = null;
            int count = pmMeterSet.count();
            for (int i = 0; ((newPMMeter = (PMMeter) pmMeterSet.getMbo(i)) != null) && i < count; i++) {                
                    j = 0;
                    found = false;
                    metername = newPMMeter.getString("metername");
                    while ((movedPMMeter = (PMMeter) movedPMMeterSet.getMbo(j)) != null && !found) {
                        if (metername.equals(movedPMMeter.getString("metername"))) {
                            movedPMMeter.setValue("frequency", newPMMeter.getString("frequency"), 11L);
                            movedPMMeter.setValue("alertlead", newPMMeter.getString("alertlead"), 11L);
                            movedPMMeter.setValue("readingatnextwo", newPMMeter.getString("readingatnextwo"), 11L);
                            movedPMMeter.setValue("lastpmwogenread", newPMMeter.getString("lastpmwogenread"), 11L);
                            movedPMMeter.setValue("tolerance", newPMMeter.getString("tolerance"), 11L);
                            movedPMMeter.setValue("lastpmwogenreaddt", newPMMeter.getString("lastpmwogenreaddt"), 11L);                            
                            found = true;
                        }
                        j++;
                    }
                    if (!found) {
                        newMovedPMMeter = (PMMeter) newPMMeter.copy();
                        setValuesForMbo(newMovedPMMeter);
                        newMovedPMMeter.setValue("LASTPMWOGENREAD", newPMMeter.getString("LASTPMWOGENREAD"), 11L);
                        newMovedPMMeter.setValue("LASTPMWOGENREADDT", newPMMeter.getString("LASTPMWOGENREADDT"), 11L);
                        newMovedPMMeter.setValue("READINGATNEXTWO", newPMMeter.getString("READINGATNEXTWO"), 11L);
                        newMovedPMMeter.setValue("DATEOFNEXTWO", newPMMeter.getString("DATEOFNEXTWO"), 11L);
                        newMovedPMMeter.setValue("UNITSTOGO", newPMMeter.getString("UNITSTOGO"), 11L);
                    }
            }
        }
    }

    public void validateMoveAcrossOrg(String siteid) throws MXException, RemoteException
    {
        // An item-backed asset may move only to an organisation using its item set; the check then
        // repeats for every child.
        if (getMboValue("itemnum").isNull()) {
        } else {
            SiteServiceRemote siteService = (SiteServiceRemote) MXServer.getMXServer().lookup("SITE");
            String org = siteService.getOrgForSite(siteid, getUserInfo());
            String itemSetId = siteService.getItemSetIdForOrg(getUserInfo(), org);
            if (!itemSetId.equals(getString("itemsetid"))) {
                throw new MXApplicationException("asset", "notAcrossOrg");
            }
        }

     // check if children switch orgs.
        MboSetRemote assetChildren = getChildren();
        if (assetChildren.isEmpty()) {
        } else {
            Asset childAsset = null;
            int n = 0;
            for (; (childAsset = (Asset) assetChildren.getMbo(n)) != null; n++) {
                childAsset.validateMoveAcrossOrg(siteid);
            }
        }
    }

    // validate if destination site takes classspec work for manual asset 
    public boolean validateCopySpecAcrossOrgSite(String siteid) throws MXException, RemoteException
    {
        // Item-backed assets pass. Without a classification, fail. A site-scoped class needs a
        // matching site (and organisation if set); an org-scoped class needs a matching
        // organisation; a global class passes.
        if (!getMboValue("itemnum").isNull()) {
            return true;
        }
        
        if (isNull("classstructureid")) { 
            return false;
        }
        
        ClassStructureSetRemote clsSet = (ClassStructureSetRemote) getMboSet("CLASSSTRUCTURE");
        
        if (clsSet.isEmpty()) {
            return false;
        }        
        
        MboRemote classMbo = clsSet.getMbo(0);

        SiteServiceRemote siteService = (SiteServiceRemote) MXServer.getMXServer().lookup("SITE");
        String org = siteService.getOrgForSite(siteid, getUserInfo());
        if (!classMbo.isNull("siteid")) {
            if (!classMbo.isNull("orgid") && !org.equals(classMbo.getString("orgid"))) { // site, org
                return false;
            } else if (!siteid.equals(classMbo.getString("siteid"))) { // site
                return false;
            }
        } else if (!classMbo.isNull("orgid") && !org.equals(classMbo.getString("orgid"))) {
            return false;
        }
        return true;
    }

    /**
     * Applies every AUTOATTRUPDATE row of the asset.
     */
    public void setAssetAttributesForWO() throws MXException, RemoteException
    {
        int j = 0;
        MboSetRemote autoAttrUpdateSet = getMboSet("AUTOATTRUPDATE");        
        if (!autoAttrUpdateSet.isEmpty()) {
            AutoAttrUpdateRemote autoAttrUpdate = null;
            while ((autoAttrUpdate = (AutoAttrUpdateRemote) autoAttrUpdateSet.getMbo(j)) != null) {
                setAssetAttributesForWO(autoAttrUpdate);
                j++;
            }
        }
    }

    /**
     * Applies only rows not yet completed.
     */
    public void setAssetAttributesForWO(AutoAttrUpdateSetRemote autoAttrUpdateSet) throws MXException, RemoteException
    {
        int j = 0;
        if (!autoAttrUpdateSet.isEmpty()) {
            AutoAttrUpdateRemote autoAttrUpdate = null;
            while ((autoAttrUpdate = (AutoAttrUpdateRemote) autoAttrUpdateSet.getMbo(j)) != null) {
                if (autoAttrUpdate.isNull("CompletedBy")) {
                    setAssetAttributesForWO(autoAttrUpdate);
                }
                j++;
            }
        }
    }




private void setAssetAttributesForWO(AutoAttrUpdateRemote autoAttrUpdate)
    throws MXException, RemoteException
{
	// Every spec with the row's attribute gets its numeric value cleared and then the new numeric,
	// text and table values.
	int k = 0;

	MboSetRemote assetSpecSet = (MboSetRemote)getMboSet("ASSETSPECCLASS");//get the AssetSpec set
	if(!assetSpecSet.isEmpty()){
		MboRemote assetSpec = null;
		for(k = 0; (assetSpec = assetSpecSet.getMbo(k)) != null; k++){
			if( assetSpec.getString("assetattrid").equals(autoAttrUpdate.getString("attribute")) ) {

				assetSpec.setValueNull("numvalue", 11L);
				assetSpec.setValue("numvalue",autoAttrUpdate.getString("newnumvalue"),3L);
				assetSpec.setValue("alnvalue",autoAttrUpdate.getString("newalnvalue"),3L);
				assetSpec.setValue("tablevalue",autoAttrUpdate.getString("newtablevalue"),3L);
			}
		}
	}

}

//  Looks up warranties of contract type WARRANTY
public List<Mbo> getWarrantyInfo(Date woDate, boolean isParent) throws MXException, RemoteException
{
	// Uses WARRANTY as the contract type.
	return getWarrantyInfo(woDate,  isParent, "WARRANTY");
}
/**
 * Returns any applicable warranties
 *
 * @return Warranty
 */
public List<Mbo> getWarrantyInfo(Date woDate,  boolean isParent,  String type) throws MXException, RemoteException
{
	// Collects the parent's warranties first (recursively, each restricted to contracts covering
	// children), then this asset's own. Dates are inclusive and empty limits are open. Lines whose
	// contract meters' summed readings fall outside the covered range are left out.
	List<Mbo> ctrctAssts = null;
	Mbo asset = null;

	//lets get the warranty that belongs to the parent and add it to ctrctAssts
	if ((asset = (Mbo) getParentAsset(woDate)) != null)
	{
		ctrctAssts = ((Asset)asset).getWarrantyInfo(woDate,true, type);
	}
	else
		ctrctAssts = new ArrayList<Mbo>();

	String sql = "";
	String apprstatuses = getTranslator().toExternalList("CONTRACTSTATUS", "APPR");
	String contracttype = getTranslator().toExternalList("CONTRACTTYPE", type);

	sql += "assetid=:assetid  ";
	sql = sql + " and ((warrantystartdate is null or warrantystartdate <=:1) and (warrantyenddate is null or warrantyenddate >=:1)) " +
	" and contractnum in (select b.contractnum from warrantyview b where b.contractnum=contractnum and b.revisionnum=revisionnum and b.orgid=orgid " +
	" and b.contracttype in ("+ contracttype +") and b.status in ("+ apprstatuses +"))";

	if(isParent)
		sql += " and coverschildren =:yes";

	SqlFormat sqlf = new SqlFormat(this, sql);
	sqlf.setDate(1, woDate);

	MboSetRemote mboSet = getMboSet("$CONTLINEASSET", "CONTLINEASSET",sqlf.format());

	if(!mboSet.isEmpty())
	{
		Mbo ctrtAsst = null;
		String sql1 = "assetid=:assetid and contractnum=:contractnum and revisionnum=:revisionnum  " +
			"and exists ( select metername from meterreading where  assetnum=(select assetnum from asset where assetid=contassetmeter.assetid and moved=0 ) " +
			"and metername=contassetmeter.metername " +
			"group by metername having ( sum(delta) <contassetmeter.startreading or  sum(delta) >contassetmeter.endreading ))";
		SqlFormat sqlf1 = null;
		MboSetRemote exceedMeterSet = null;

		for(int i=0; (ctrtAsst = (Mbo) mboSet.getMbo(i)) != null; i++){
			sqlf1 = new SqlFormat(ctrtAsst, sql1);
			exceedMeterSet = ctrtAsst.getMboSet("$CONTASSETMETER", "CONTASSETMETER", sqlf1.format());
			if(exceedMeterSet.isEmpty()){
				ctrctAssts.add(ctrtAsst);
			}
		}
	}

	return ctrctAssts;
}

//get the parent asset
public MboRemote getParentAsset(Date date)
    throws MXException, RemoteException
{
	//get the parent from the asset trans table
	SqlFormat sqlf1 = new SqlFormat
	(this,"orgid =:orgid and assetnum=:assetnum and toparent<>fromparent "+
	 " and datemoved<=:1 order by datemoved desc");

	// Takes the latest transaction on or before the date that changed the parent, or else the
	// latest of any kind, and returns that transaction's toparent asset; null with no
	// transactions.
	sqlf1.setTimestamp(1,date);

	MboSetRemote assetTxSet = getMboSet("$ASSETTRANS", "ASSETTRANS",sqlf1.format());

	SqlFormat sqlf2 = new SqlFormat
	(this,"orgid =:orgid and assetnum=:assetnum and datemoved<=:1 order by datemoved desc");

	sqlf2.setTimestamp(1,date);
	MboRemote ctrctAsst = null;

	if(assetTxSet.isEmpty()){
		assetTxSet = getMboSet("$ASSETTRANS", "ASSETTRANS",sqlf2.format());
		if(assetTxSet.isEmpty())
			return null;
	}

	//only the first element is important
	ctrctAsst = assetTxSet.getMbo(0);

	return getAsset(ctrctAsst.getString("toparent"));
}

private MboRemote getAsset(String assetNum)
    throws MXException, RemoteException
{
	// Looks the asset up in the same organisation; the first row or null is returned.
	SqlFormat sqlf = new SqlFormat(this,"assetnum=:1 and orgid=:orgid");

	sqlf.setObject(1,"ASSET", "ASSETNUM", assetNum);

	//only one asset is expected
	return (MboRemote) getMboSet("$ASSETLOOKUP", "ASSET",sqlf.format()).getMbo(0);
}

/**
 * Follows PARENT until empty; an asset without a parent is its own root.
 */
public MboRemote getRootParent()
throws MXException, RemoteException
{
    Asset top = this;
    MboSetRemote parentSet = top.getMboSet("PARENT");

    while (parentSet.isEmpty() == false)
    {
        top = (Asset) parentSet.getMbo(0);
        parentSet = top.getMboSet("PARENT");
    }

    return top;
}

/**
 * Sets the root as ancestor on each child not moved on its own and recurses; subtrees under
 * skipped children are not visited, and nothing happens while assetsMovedDirectly is null.
 */
protected void setAncestorForChildren(MboRemote rootParent)
throws MXException, RemoteException
{
    Asset childAsset = null;

    MboSetRemote assetChildren = getChildren();

    int currentIndex = 0;

    if (assetChildren.getMbo(0) != null)
    {
        while ((childAsset = (Asset) assetChildren.getMbo(currentIndex)) != null)
        {
            currentIndex++;

            if (assetsMovedDirectly != null && !assetsMovedDirectly.contains
                (childAsset.getString("assetnum") + childAsset.getString("siteid")))
            {
                childAsset.setValue("ancestor", rootParent.getString("assetnum"), 11L);

                childAsset.setAncestorForChildren(rootParent);
            }
        }
    }
}

public void assetMoved()  throws MXException, RemoteException
{
    // A moved asset raises movedAsset naming its site.
    if (getBoolean("moved"))
    {
        String [] params = {getString("siteid")};
        throw new MXApplicationException("asset", "movedAsset", params);
    }
}

public void childInBundle()
    throws MXException, RemoteException
{
    // A child in the maintenance hierarchy raises childAssetInHierarchy.
    if (!isNull("parent") && getBoolean("mainthierchy"))
    {
        String [] params = {getString("assetnum"), getString("siteid")};
        throw new MXApplicationException("asset", "childAssetInHierarchy", params);
    }
}

/**
 * Copy in the extra details and select all of them
 */
public void addMoreAssetsToSet(MboSetRemote selectedMoreMboSet, MboSetRemote selectedMboSet)
throws RemoteException, MXException
{
    // Joins the current filter and the new selection with OR, clears query-by-example values,
    // applies the filter and requeries; the move page flag is set whenever the current filter
    // exists.
    if (selectedMoreMboSet == null)
    {
        return;
    }

    AssetSetRemote selectedMoreAssetSet = (AssetSetRemote) selectedMoreMboSet;
    AssetSetRemote selectedAssetSet     = (AssetSetRemote) selectedMboSet;

    String selectedAssetsWhere = selectedAssetSet.getCompleteWhere();

    if (selectedAssetsWhere != null)
    {
        String selectedMoreAssetsWhere = selectedMoreAssetSet.getSelectionWhere();

        if (selectedMoreAssetsWhere != null && !selectedMoreAssetsWhere.equals(""))
        {
            if (!selectedAssetsWhere.equals(""))
            {
                selectedMoreAssetsWhere = selectedAssetsWhere + " OR " + selectedMoreAssetsWhere;
            }

            selectedAssetSet.resetQbe();

            // apply a filter
            SqlFormat sqf1 = new SqlFormat(getUserInfo(), selectedMoreAssetsWhere);
            selectedAssetSet.setWhere(sqf1.format());
            selectedAssetSet.reset();
        }

        selectedAssetSet.setMoveAssetPageFlag(true);
    }
}

public void hasMeters()
		throws MXException, RemoteException
{
	// Fails when the asset has no active meter.
	if(getMboSet("ACTIVEASSETMETER").isEmpty())
	{
		String[] param = new String [] {getString("assetnum")};
		throw new MXApplicationException("asset", "noMeterForAsset", param);
	}
}

public void hasReadings()
		throws MXException, RemoteException
{
	// Fails only when both meter readings and measurements are empty.
	if(getMboSet("METERREADINGS").isEmpty() && getMboSet("MEASUREMENTS").isEmpty())
	{
		String[] param = new String [] {getString("assetnum")};
		throw new MXApplicationException("asset", "noReadingsForAsset", param);
	}
}

protected void validateInventoryExists(String location) throws MXException, RemoteException{
	// Without an item or location nothing is checked; a non-inventory location passes; an
	// inventory location must hold an inventory row for the item.
	if(isNull("itemnum") || location == null || location.equals(""))
		return;

	SqlFormat sqf = new SqlFormat(this, "location=:1 and siteid=:siteid");
	sqf.setObject(1, "Locations", "Location", location);
	MboSetRemote locSet = (MboSetRemote)getMboSet("$locset", "LOCATIONS", sqf.format());
	//Get the inventory bin
	MboRemote loc = (MboRemote)getMboSet( "$locset", "LOCATIONS", sqf.format()).getMbo(0);

	//if location not an inventory bin then return
	if(!((LocationRemote)loc).isInventory()){
		locSet.reset();
		return;
	}
	locSet.reset();
	SqlFormat sqf1 = new SqlFormat(this, "itemnum=:itemnum and itemsetid=:itemsetid and location=:1 and siteid=:siteid");
	sqf1.setObject(1, "Locations", "Location", location);
	MboSetRemote inventorySet = (MboSetRemote)getMboSet("$invset", "INVENTORY", sqf1.format());
	if(inventorySet.isEmpty()){
		inventorySet.reset();
		//asset.noinventory = there is no inventory entry for the existing inventory bin.
		Object[] param = new Object [] {getString("itemnum"), location};
		throw new MXApplicationException("asset", "noInventory", param);
	}
	inventorySet.reset();
	return;
}

/**
 * returns the Issue unit.
 */
public String getIssueUnitForItem(String location) throws MXException, RemoteException{
	// Uses the asset's own site.
	return getIssueUnitForItem(location, getString("siteid"));
}

/**
 * Returns the issue unit of the item in the given storeroom location of the given site.
 */
protected String getIssueUnitForItem(String location, String siteid) throws MXException, RemoteException{
	// Returns the issue unit of the item's inventory row at the location and site; null without
	// item or location, or when the location is not inventory; no inventory row raises
	// noInventory.
	String issueUnit = null;
	if(isNull("itemnum") || location == null || location.equals("")){
		return null;
	}
	SqlFormat sqf = new SqlFormat(this, "location=:1 and siteid=:2");
	sqf.setObject(1, "Locations", "Location", location);
	sqf.setObject(2, "Locations", "Siteid", siteid);

	MboSetRemote locSet = (MboSetRemote)getMboSet("$locset", "LOCATIONS", sqf.format());
	//Get the inventory bin
	LocationRemote loc = (LocationRemote)getMboSet( "$locset", "LOCATIONS", sqf.format()).getMbo(0);

	//if valid location and is an inventory bin
	if(loc != null && loc.isInventory()){
		locSet.reset();

		SqlFormat sqf1 = new SqlFormat(this, "itemnum=:itemnum and itemsetid=:itemsetid and location=:1 and siteid=:2");
		sqf1.setObject(1, "INVENTORY", "Location", location);
		sqf1.setObject(2, "INVENTORY", "Siteid", siteid);

		MboSetRemote inventorySet = (MboSetRemote)getMboSet("$invset", "INVENTORY", sqf1.format());
		if(inventorySet.isEmpty()){
			inventorySet.reset();
			//asset.noinventory = there is no inventory entry for the existing inventory bin.
			Object[] param = new Object [] {getString("itemnum"), location};
			throw new MXApplicationException("asset", "noInventory", param);
		}
		MboRemote inventory = inventorySet.getMbo(0);
		issueUnit = inventory.getString("issueunit");
		inventorySet.reset();
		return issueUnit;
	}
	locSet.reset();
	return null;
}

/**
 * Returns lease contract for this asset for todays date and for site or org
 *
 * @return MboSetRemote
 */
public MboSetRemote getLeaseContractForAsset() throws MXException, RemoteException{

	// Leases on this asset in its organisation whose date range includes the current server date.
	SqlFormat sql = new SqlFormat("orgid = :2 and contractnum in " +
			"(select contractnum from contractasset where assetid=:1 and ("+SqlFormat.getDateFunction(MXServer.getMXServer().getDate())+" between startdate and enddate)) ");
	sql.setInt(1, getInt("assetid"));
    sql.setObject(2, "ASSET", "orgid", getString("orgid"));
	MboSetRemote leaseViewSetRemote = getMboSet("$leaseContract", "LEASEVIEW", sql.format());

	return leaseViewSetRemote;
}
/**
 * Returns warranty for this asset for todays date and for site or org
 *
 * @return MboSetRemote
 */
public MboSetRemote getWarrantyContractForAsset() throws MXException, RemoteException{

	// Warranties covering children whose range includes the current server date.
	SqlFormat sql = new SqlFormat("orgid = :2 and contractnum in " +
			"(select contractnum from warrantyasset where assetid=:1 and exists (select * from contlineasset where assetid=:1 and contlineasset.contractnum = warrantyasset.contractnum and contlineasset.revisionnum = warrantyasset.revisionnum and contlineasset.orgid = warrantyasset.orgid and coverschildren=:yes and warrantyview.revisionnum = warrantyasset.revisionnum and ("+
			SqlFormat.getDateFunction(MXServer.getMXServer().getDate())+" between warrantystartdate and warrantyenddate))) ");
	sql.setInt(1, getInt("assetid"));
    sql.setObject(2, "ASSET", "ORGID", getString("orgid"));
	MboSetRemote warrantyViewSetRemote = getMboSet("$warrantyContract", "WARRANTYVIEW", sql.format());

	return warrantyViewSetRemote;
}

/**
 * Returns purchase contract for this asset for site or org
 *
 * @return MboSetRemote
 */
public MboSetRemote getPurchaseContractForAsset() throws MXException, RemoteException{

	// Purchase contracts on this asset in its organisation, with no date limit.
	SqlFormat sql = new SqlFormat("orgid = :2 and contractnum in " +
			"(select contractnum from contractasset where assetid=:1)");
	sql.setInt(1, getInt("assetid"));
    sql.setObject(2, "ASSET", "orgid", getString("orgid"));
	MboSetRemote purchViewSetRemote = getMboSet("$purchContract", "PURCHVIEW", sql.format());

	return purchViewSetRemote;
}

/**
 * Returns warranty for this asset for todays date and for site or org
 *
 * @return MboSetRemote
 */
public MboSetRemote getWarranty() throws MXException, RemoteException{

	// Warranties in force today, with or without child coverage.
	SqlFormat sql = new SqlFormat("orgid = :2 and contractnum in " +
			"(select contractnum from warrantyasset where assetid=:1 and exists (select * from contlineasset where assetid=:1 and contlineasset.contractnum = warrantyasset.contractnum and contlineasset.revisionnum = warrantyasset.revisionnum and contlineasset.orgid = warrantyasset.orgid and warrantyview.revisionnum = warrantyasset.revisionnum and ("+
			SqlFormat.getDateFunction(MXServer.getMXServer().getDate())+" between warrantystartdate and warrantyenddate)))");
	sql.setInt(1, getInt("assetid"));
	sql.setObject(2, "ASSET", "ORGID", getString("orgid"));
	MboSetRemote warrantySetRemote = getMboSet("$warranty", "WARRANTYVIEW", sql.format());

	return warrantySetRemote;
}

public void autoWogen()  throws MXException, RemoteException
 {
      // Runs only when AutoWogen is set; the PM service then handles meter-based generation for
      // this asset.
      if (!getBoolean("AutoWogen")) return;
      PMServiceRemote pmserv = (PMServiceRemote)MXServer.getMXServer().lookup("PM");
      pmserv.meterBasedAutoWogen(this);
 }

/*
 * This method should ONLY be called for copying attributes from carrier mbo to newly created asset
*/
protected void blindCopyFromMboToMbo(AssetRemote mbo) throws MXException, RemoteException {
	// Copies only values modified on this record; a failing field is logged and skipped.
	// User/custodian and spec rows are then merged into the target.
	for (Enumeration e = this.getMboSetInfo().getMboValuesInfo(); e.hasMoreElements();) {
		MboValueInfo mv = (MboValueInfo) e.nextElement();
		String columnName = mv.getAttributeName();
		String fieldname = mv.getName();
		
		// Only modified values are copied
		MboValue mvalue = (MboValue)this.getMboValue(columnName);
		String val = null;
		try {
			if (mvalue.isModified()) {
				val = getString(fieldname);
				mbo.setValue(fieldname, val, 11L);
			}
		}
		catch (Exception ex) {
			// Catch the exception and log it. This will at least
			// prevent object copy failure
			if (getMboLogger().isErrorEnabled()) {
				getMboLogger().error("Mbo copy, failed to set value " + val + " to field :" + fieldname + " for object " + mbo.getName() + " from object, ignoring error", ex);
			}
		}
	}
	
	//AssetUserCust relationship has mbo 
	MboSetRemote assetUserCustSet = getMboSet("ASSETUSERCUST");
    MboSetRemote mboAssetUserCustSet = mbo.getMboSet("ASSETUSERCUST");

	boolean found = false;
    boolean primary = false;

    if(!assetUserCustSet.isEmpty()) {
		MboRemote assetUserCust = null;
		MboRemote mboAssetUserCust = null;

		for(int j = 0; (assetUserCust = assetUserCustSet.getMbo(j)) != null; j++) {
			found = false;

			for(int k = 0; (mboAssetUserCust = mboAssetUserCustSet.getMbo(k)) != null; k++) {

				// A matching person is deleted on the target if deleted here, otherwise gets the
				// user and custodian flags; a row with neither flag raises
				// neitherusernorcustodian.
				if(mboAssetUserCust.getString("personid").equals( assetUserCust.getString("personid") )) {
					if( assetUserCust.toBeDeleted())
					{
						  if( assetUserCust.getBoolean("isprimary"))
							{
								primary = false;
							}
						  mboAssetUserCust.delete(2L);
						  found = true;
					}
                    else
                    {
						 

		                if (assetUserCust.getBoolean("isuser"))
		                {
							mboAssetUserCust.setValue("isuser",assetUserCust.getBoolean("isuser") , 2L);
							mboAssetUserCust.setValue("iscustodian",assetUserCust.getBoolean("iscustodian") , 2L);
		                }
		                else if(assetUserCust.getBoolean("iscustodian"))
		                {
		                    mboAssetUserCust.setValue("iscustodian",assetUserCust.getBoolean("iscustodian") , 2L);
		                    mboAssetUserCust.setValue("isuser",assetUserCust.getBoolean("isuser") , 2L);
		                }
			            else
		                {
			                throw new MXApplicationException("locations", "neitherusernorcustodian");
		                }



                          if( assetUserCust.getBoolean("isprimary"))
                              {
			                        mboAssetUserCust.setValue("isprimary",assetUserCust.getBoolean("isprimary"), 2L);
                                      primary = true;
                              }

											found = true;
                    }
					break;
				}
			}
			// if no personid found then this mbo have sensible values the copy should be done.

			if(!assetUserCust.isNull("personid") && found == false && !assetUserCust.toBeDeleted())
			{

				if (!assetUserCust.getBoolean("isuser") && !assetUserCust.getBoolean("iscustodian"))
		            throw new MXApplicationException("locations", "neitherusernorcustodian");

				AssetUserCustRemote newAssetUserCust;

				newAssetUserCust = (AssetUserCustRemote) mbo.getMboSet("ASSETUSERCUST").add(2L);

				newAssetUserCust.setValue("personid",assetUserCust.getString("personid"), 2L);
				newAssetUserCust.setValue("isuser",assetUserCust.getBoolean("isuser"), 2L);
				newAssetUserCust.setValue("iscustodian",assetUserCust.getBoolean("iscustodian"), 2L);

                                if( assetUserCust.getBoolean("isprimary"))
                                {
			                  newAssetUserCust.setValue("isprimary",assetUserCust.getBoolean("isprimary"), 2L);
                                   primary = true;
                                }
			}

           }
                 //  if not found a primary and if number of records is more than 1
           //  then the primary must be set
          if(primary == false && assetUserCustSet.count() > 1  )
          {
             throw new MXApplicationException("locations", "exactlyOnePrimaryAllowed");
          }       

            if(!mbo.getString("siteid").equals(mbo.getString("newsite"))) {
				mboAssetUserCustSet.setFlag(8L, true);
            }

	}

	//AssetSpec relationship has mbo
	MboSetRemote assetSpecSet = getMboSet("ASSETSPECCLASS");
    MboSetRemote mboAssetSpecSet = mbo.getMboSet("ASSETSPECCLASS");

	if(!assetSpecSet.isEmpty()) {
		MboRemote assetSpec = null;
		MboRemote mboAssetSpec = null;

		for(int j = 0; (assetSpec = assetSpecSet.getMbo(j)) != null; j++) {
			found = false;

			for(int k = 0; (mboAssetSpec = mboAssetSpecSet.getMbo(k)) != null; k++) {

				// Matching specs get numeric and text values; unmatched specs are copied.
				if(mboAssetSpec.getString("assetattrid").equals(assetSpec.getString("assetattrid")) ) {
					mboAssetSpec.setValueNull("numvalue", 11L);
                    mboAssetSpec.setValue("numvalue",assetSpec.getString("numvalue"),11L);
                    mboAssetSpec.setValue("alnvalue",assetSpec.getString("alnvalue"),11L);
                    found = true;

                    break;
				}
			}
			if(!assetSpec.isNull("assetattrid") && found==false)
				assetSpec.copy(mboAssetSpecSet);
		}

        if(!mbo.getString("siteid").equals(mbo.getString("newsite"))) {
			mboAssetSpecSet.setFlag(8L, true);
        }
    }
}

protected void copyAssetClassVariables(Asset tempAsset)
    throws MXException, RemoteException
{
    // Hands the move state on to a temporary asset.
    tempAsset.assetsMovedDirectly = assetsMovedDirectly;
    tempAsset.createNewAssetNum = createNewAssetNum;
    tempAsset.loc = loc;
    tempAsset.newAssetForAssetMove = newAssetForAssetMove;
    tempAsset.moveInfo = moveInfo;
}

/**
* Default site and storeroom location, set by callers and read back
* through the getters below.
*/
private String defaultSiteid = null;
private String defaultStoreloc = null;

/**
 * Stores the values for the getters below.
 */
public void setDefaults(String siteid, String storeloc) throws MXException, RemoteException {
	defaultSiteid = siteid;
	defaultStoreloc = storeloc;
}

public String getDefSiteId() throws MXException, RemoteException{
	return defaultSiteid;
}

public String getDefStoreloc() throws MXException, RemoteException{
	return defaultStoreloc;
}

//Fills in the ticket from its owner asset
 public void createTicket (MboRemote tkMbo) throws MXException, RemoteException{

	// The ticket takes organisation, site and asset from its owner and the current user as
	// reporter.
	tkMbo.setValue("orgid", tkMbo.getOwner().getString("orgid"), 2L);
	tkMbo.setValue("siteid", tkMbo.getOwner().getString("siteid"), 2L);
	tkMbo.setValue("reportedbyid", getUserInfo().getUserName(), 2L);
	tkMbo.setValue("assetnum", tkMbo.getOwner().getString("assetnum"), 2L);
	tkMbo.setValue("assettckt",tkMbo.getOwner().getString("assetnum"));
	}
 


    public void createWO(MboRemote wo) throws MXException,RemoteException {

        // The set gets insert site and organisation from this asset; the passed work order is
        // keyed and filled from its own owner.
        MboSet woSet = (MboSet) getMboServer().getMboSet("WORKORDER", getUserInfo());
        woSet.setInsertSite(this.getString("siteid"));
        woSet.setInsertOrg(this.getString("orgid"));

	    wo.generateAutoKey();
        wo.setValue("orgid", wo.getOwner().getString("orgid"), MboConstants.NOACCESSCHECK);
        wo.setValue("siteid", wo.getOwner().getString("siteid"), MboConstants.NOACCESSCHECK);
        wo.setValue("reportedbyid", getUserInfo().getUserName(), MboConstants.NOACCESSCHECK);
        wo.setValue("assetnum", wo.getOwner().getString("assetnum"), MboConstants.NOACCESSCHECK);
        wo.setValue("woasset", wo.getOwner().getString("assetnum"), MboConstants.NOACCESSCHECK);
    }

    /**
    * Copy the selected collections to the Collectdetails set
    */

    public void copyAssetToCollectDetailsSet(MboSetRemote collection) throws MXException,RemoteException
    {
        // Decommissioned assets cannot join collections.
        String assetstatus = getTranslator().toInternalString("LOCASSETSTATUS", getString("status"));
        if (assetstatus.equals("DECOMMISSIONED"))
        {
         Object[] p = {
                getString("assetnum")
         };
         throw new MXApplicationException("collection", "DecommissionedAsset", p);
        }
        Vector v = collection.getSelection();
        int v_size = v.size();

        String collectionoadd="";

        SqlFormat f = new SqlFormat(getUserInfo(),"assetnum= :1 and siteid= :2");
        f.setObject(1, "COLLECTDETAILS", "assetnum", getString("assetnum"));
        f.setObject(2, "COLLECTDETAILS", "siteid", getString("siteid"));
        MboSetRemote collectdetailsset=getMboSet("$getcollectdetails", "COLLECTDETAILS", f.format());

        if(!collectdetailsset.isEmpty())
        {
          MboRemote currCollMbo = null;
          // Selected collections already linked are warned about and removed from the selection.
          for(int j=0; (currCollMbo = collectdetailsset.getMbo(j)) != null; j++,currCollMbo = collectdetailsset.getMbo(j))
          {
            v_size=v.size();
            MboRemote mremote=null;
            int i=0;
            while(i<v_size && (mremote = (MboRemote)v.elementAt(i)) != null)
            {
              if(currCollMbo.getString("collectionnum").equalsIgnoreCase(mremote.getString("collectionnum")))
              {
                collectionoadd=mremote.getString("collectionnum");
                Object[] t_param = {collectionoadd};
                ((MboSet) getThisMboSet()).addWarning(new MXApplicationException("collection", "duplicatecollection", t_param));
                v.removeElementAt(i);
                v_size=v.size();
              }
              i++;
            }
          }
        }

        collectionoadd="";
        // Each remaining collection is added, warned about and saved at once.
        for(int index=0;index < v.size();index++)
        {
            MboRemote collect=null;
            collect = (MboRemote) v.elementAt(index);

            MboRemote collectiondetails=collectdetailsset.addAtEnd();

            collectiondetails.setValue("collectionnum", collect.getString("collectionnum"), MboConstants.NOACCESSCHECK|MboConstants.NOACTION|MboConstants.NOVALIDATION_AND_NOACTION);

            collectiondetails.setValue("siteid",getString("siteid"), MboConstants.NOACCESSCHECK|MboConstants.NOACTION|MboConstants.NOVALIDATION_AND_NOACTION);

            collectiondetails.setValue("assetnum",getString("assetnum"), MboConstants.NOACCESSCHECK|MboConstants.NOACTION|MboConstants.NOVALIDATION_AND_NOACTION);

            collectionoadd=collect.getString("collectionnum");
            Object[] t_param = {getString("assetnum"),collectionoadd};
            ((MboSet) getThisMboSet()).addWarning(new MXApplicationException("asset", "AssetAddedTo_Collection", t_param));
            collectdetailsset.save();
        }
    }

    /**
     * Creates, fills and saves a work order for this asset in one call, with the job plan when
     * given.
     */
    public MboRemote createWorkorder(String jpnum) throws MXException,RemoteException  {
        MboRemote wo = null;

        MboSet woSet = (MboSet) getMboServer().getMboSet("WORKORDER", getUserInfo());
        woSet.setInsertSite(this.getString("siteid"));
        woSet.setInsertOrg(this.getString("orgid"));

        wo = woSet.add();

        UserInfo workUser = wo.getUserInfo();
        workUser.setInteractive(false);

        wo.setValue("orgid", getString("orgid"), MboConstants.NOACCESSCHECK);
        wo.setValue("siteid", getString("siteid"), MboConstants.NOACCESSCHECK);
        wo.setValue("reportedbyid", getUserInfo().getUserName(), MboConstants.NOACCESSCHECK);
        wo.setValue("assetnum", getString("assetnum"), MboConstants.NOACCESSCHECK);
	    wo.setValue("woasset", getString("assetnum"), MboConstants.NOACCESSCHECK);

		if (jpnum != null && ! jpnum.equals("")) {
			wo.setValue("jpnum", jpnum, MboConstants.NOACCESSCHECK);
		}
		woSet.save();

		return wo;

    }

    /**
     * Same as createWorkorder for a change record.
     */
    public MboRemote createChange(String jpnum) throws MXException,RemoteException  {
        MboRemote change = null;

        MboSet chgSet = (MboSet) getMboServer().getMboSet("WOCHANGE", getUserInfo());
        chgSet.setInsertSite(this.getString("siteid"));
        chgSet.setInsertOrg(this.getString("orgid"));

        change = chgSet.add();

        UserInfo workUser = change.getUserInfo();
        workUser.setInteractive(false);

        change.setValue("orgid", getString("orgid"), MboConstants.NOACCESSCHECK);
        change.setValue("siteid", getString("siteid"), MboConstants.NOACCESSCHECK);
        change.setValue("reportedbyid", getUserInfo().getUserName(), MboConstants.NOACCESSCHECK);
        change.setValue("assetnum", getString("assetnum"), MboConstants.NOACCESSCHECK);
	    change.setValue("woasset", getString("assetnum"), MboConstants.NOACCESSCHECK);

		if (jpnum != null && ! jpnum.equals("")) {
			change.setValue("jpnum", jpnum, MboConstants.NOACCESSCHECK);
		}
		chgSet.save();

		return change;

    }

    /**
     * Same as createWorkorder for a release record.
     */
    public MboRemote createRelease(String jpnum) throws MXException,RemoteException  {
        MboRemote release = null;

        MboSet relSet = (MboSet) getMboServer().getMboSet("WORELEASE", getUserInfo());
        relSet.setInsertSite(this.getString("siteid"));
        relSet.setInsertOrg(this.getString("orgid"));

        release = relSet.add();

        UserInfo workUser = release.getUserInfo();
        workUser.setInteractive(false);

        release.setValue("orgid", getString("orgid"), MboConstants.NOACCESSCHECK);
        release.setValue("siteid", getString("siteid"), MboConstants.NOACCESSCHECK);
        release.setValue("reportedbyid", getUserInfo().getUserName(), MboConstants.NOACCESSCHECK);
        release.setValue("assetnum", getString("assetnum"), MboConstants.NOACCESSCHECK);
	    release.setValue("woasset", getString("assetnum"), MboConstants.NOACCESSCHECK);

		if (jpnum != null && ! jpnum.equals("")) {
			release.setValue("jpnum", jpnum, MboConstants.NOACCESSCHECK);
		}
		relSet.save();

		return release;

    }

    /**
     * Creates a service request for this asset, applying the template when found, and saves it.
     */
    public MboRemote createServiceRequest(String tickettemplateid) throws MXException,RemoteException  {
        MboRemote servicerequest = null;

        MboSet servicerequestSet = (MboSet) getMboServer().getMboSet("SR", getUserInfo());

        servicerequest = servicerequestSet.add();

        UserInfo workUser = servicerequest.getUserInfo();
        workUser.setInteractive(false);

        servicerequest.setValue("orgid", getString("orgid"), MboConstants.NOACCESSCHECK);
        servicerequest.setValue("siteid", getString("siteid"), MboConstants.NOACCESSCHECK);
		servicerequest.setValue("reportedbyid",getUserInfo().getUserName(), MboConstants.NOACCESSCHECK);
        servicerequest.setValue("assetnum", getString("assetnum"), MboConstants.NOACCESSCHECK);
	    servicerequest.setValue("assettckt", getString("assetnum"));

		if (tickettemplateid != null && ! tickettemplateid.equals("")) {
			SqlFormat sqf = new SqlFormat(getUserInfo(),"templateid = :1");
			sqf.setObject(1, "tktemplate", "templateid", tickettemplateid);
			MboSetRemote templateSet = this.getMboSet("$tickettemplatefor use","TKTEMPLATE",sqf.format());
            MboRemote template = templateSet.getMbo(0);
            if (template != null) {
				((Ticket)servicerequest).applyTemplate(template);
            }
		}
		servicerequestSet.save();

		return servicerequest;

    }

    /**
     * Same as createServiceRequest for a problem.
     */
    public MboRemote createProblem(String tickettemplateid) throws MXException,RemoteException  {
        MboRemote problem = null;

        MboSet problemSet = (MboSet) getMboServer().getMboSet("PROBLEM", getUserInfo());

        problem = problemSet.add();

        UserInfo workUser = problem.getUserInfo();
        workUser.setInteractive(false);

        problem.setValue("orgid", getString("orgid"), MboConstants.NOACCESSCHECK);
        problem.setValue("siteid", getString("siteid"), MboConstants.NOACCESSCHECK);
        problem.setValue("reportedbyid", getUserInfo().getUserName(), MboConstants.NOACCESSCHECK);
        problem.setValue("assetnum", getString("assetnum"), MboConstants.NOACCESSCHECK);
	    problem.setValue("assettckt", getString("assetnum"));

		if (tickettemplateid != null && ! tickettemplateid.equals("")) {
			SqlFormat sqf = new SqlFormat(getUserInfo(),"templateid = :1");
			sqf.setObject(1, "tktemplate", "templateid", tickettemplateid);
			MboSetRemote templateSet = this.getMboSet("$tickettemplatefor use","TKTEMPLATE",sqf.format());
            MboRemote template = templateSet.getMbo(0);
            if (template != null) {
				((Ticket)problem).applyTemplate(template);
            }
		}
		problemSet.save();

		return problem;

    }

    /**
     * Same as createServiceRequest for an incident.
     */
    public MboRemote createIncident(String tickettemplateid) throws MXException,RemoteException  {
        MboRemote incident = null;

        MboSet incidentSet = (MboSet) getMboServer().getMboSet("INCIDENT", getUserInfo());

        incident = incidentSet.add();

        UserInfo workUser = incident.getUserInfo();
        workUser.setInteractive(false);

        incident.setValue("orgid", getString("orgid"), MboConstants.NOACCESSCHECK);
        incident.setValue("siteid", getString("siteid"), MboConstants.NOACCESSCHECK);
        incident.setValue("reportedbyid", getUserInfo().getUserName(), MboConstants.NOACCESSCHECK);
        incident.setValue("assetnum", getString("assetnum"), MboConstants.NOACCESSCHECK);
	    incident.setValue("assettckt", getString("assetnum"));

		if (tickettemplateid != null && ! tickettemplateid.equals("")) {
			SqlFormat sqf = new SqlFormat(getUserInfo(),"templateid = :1");
			sqf.setObject(1, "tktemplate", "templateid", tickettemplateid);
			MboSetRemote templateSet = this.getMboSet("$tickettemplatefor use","TKTEMPLATE",sqf.format());
            MboRemote template = templateSet.getMbo(0);
            if (template != null) {
				((Ticket)incident).applyTemplate(template);
            }
		}
		incidentSet.save();

		return incident;

    }

    /**
     * The reference range comes from ASSET_ASSET. Ascending (start < end): this start may not
     * exceed a linked record's start; descending: it may not fall below it. Example: range 0 to
     * 100, a feature starting at 10: start 15 fails, start 5 passes. Equal start and end check
     * nothing.
     */
    protected void startMeasure() throws MXException,RemoteException {

        MboRemote assetMbo = getMboSet("ASSET_ASSET").getMbo(0);

	    double assetstartmeasure = assetMbo.getDouble("startmeasure");
        double assetendmeasure = assetMbo.getDouble("endmeasure");
        double thisstartmeasure = getDouble("startmeasure");
        double thisendmeasure = getDouble("endmeasure");

        //Validate for AssetFeature Set
        MboSetRemote assetfeatureSet = getMboSet("$LnrAssetFeature", "AssetFeature", "assetnum = :assetnum and siteid = :siteid and (startmeasure is not null or endmeasure is not null)");
        int index = 0;
        MboRemote assetfeatureMbo = assetfeatureSet.getMbo(index);
        while (assetfeatureMbo != null)
		{
		double assetfeatstartmeasure = assetfeatureMbo.getDouble("startmeasure");
		double assetfeatendmeasure = assetfeatureMbo.getDouble("endmeasure");
		String feature = assetfeatureMbo.getString("feature");

		if ((assetstartmeasure < assetendmeasure && thisstartmeasure > assetfeatstartmeasure) || (assetstartmeasure > assetendmeasure && thisstartmeasure < assetfeatstartmeasure))
        {
		Object[] params = {
			thisstartmeasure,thisendmeasure,assetfeatstartmeasure,assetfeatendmeasure,feature
		};
        throw new MXApplicationException("asset","startendmeasure_boundviolation",params);
    	}
		index++;
		assetfeatureMbo = assetfeatureSet.getMbo(index);
		}
    assetfeatureSet.close();
	//Validate for AssetFeatureSpec set
	MboSetRemote assetFeatureSpecSet = getMboSet("$LnrAssetFeatureSpecs", "AssetFeatureSpec", "assetnum = :assetnum and siteid = :siteid and (startmeasure is not null or endmeasure is not null)");
	index = 0;
	MboRemote assetFeatureSpecMbo = assetFeatureSpecSet.getMbo(index);
	while (assetFeatureSpecMbo != null)
	{
	double assetfeatspecstartmeasure = assetFeatureSpecMbo.getDouble("startmeasure");
	double assetfeatspecendmeasure = assetFeatureSpecMbo.getDouble("endmeasure");
	String featurespecattrid = assetFeatureSpecMbo.getString("assetattrid");

      if((assetstartmeasure < assetendmeasure && thisstartmeasure > assetfeatspecstartmeasure) || (assetstartmeasure > assetendmeasure && thisstartmeasure < assetfeatspecstartmeasure))
      {
        Object[] params = {thisstartmeasure,thisendmeasure,assetfeatspecstartmeasure,assetfeatspecendmeasure,featurespecattrid
        };
        throw new MXApplicationException("asset","featspec_startendmeasure_boundviolation",params);
      }
	  index++;
	  assetFeatureSpecMbo = assetFeatureSpecSet.getMbo(index);
	}
    	assetFeatureSpecSet.close();
    	//Validate for AssetMeter Set
		MboSetRemote assetMeterSet = getMboSet("$LnrAssetMeters", "AssetMeter", "assetnum = :assetnum and siteid = :siteid and (startmeasure is not null or endmeasure is not null)");
		index = 0;
		MboRemote assetMeterMbo = assetMeterSet.getMbo(index);
		while (assetMeterMbo != null)
		{
          	double assetmeterstartmeasure = assetMeterMbo.getDouble("startmeasure");
          	double assetmeterendmeasure = assetMeterMbo.getDouble("endmeasure");
          	String assetmeter = assetMeterMbo.getString("metername");

          	if ((assetstartmeasure < assetendmeasure && thisstartmeasure > assetmeterstartmeasure) || (assetstartmeasure > assetendmeasure && thisstartmeasure < assetmeterstartmeasure))
          	{
            		Object[] params = {
              		thisstartmeasure,thisendmeasure,assetmeterstartmeasure,assetmeterendmeasure,assetmeter
            		};
			throw new MXApplicationException("asset","meter_startendmeasure_boundviolation",params);
          	}
		index++;
		assetMeterMbo = assetMeterSet.getMbo(index);
		}
    	assetMeterSet.close();
    	//Validate for AssetSpec Set
		MboSetRemote assetSpecSet = getMboSet("$LnrAssetSpec", "AssetSpec", "assetnum = :assetnum and siteid = :siteid and (startmeasure is not null or endmeasure is not null)");
		index = 0;
		MboRemote assetSpecMbo = assetSpecSet.getMbo(index);
		while (assetSpecMbo != null)
		{
          	double assetspecstartmeasure = assetSpecMbo.getDouble("startmeasure");
          	double assetspecendmeasure = assetSpecMbo.getDouble("endmeasure");
          	String assetspecattrid = assetSpecMbo.getString("assetattrid");

          	if ((assetstartmeasure < assetendmeasure && thisstartmeasure > assetspecstartmeasure) || (assetstartmeasure > assetendmeasure && thisstartmeasure < assetspecstartmeasure))
          	{
            		Object[] params = {
              		thisstartmeasure,thisendmeasure,assetspecstartmeasure,assetspecendmeasure,assetspecattrid
            		};
			throw new MXApplicationException("asset","assetspec_startendmeasure_boundviolation",params);
          	}
		index++;
		assetSpecMbo = assetSpecSet.getMbo(index);
		}
    	assetSpecSet.close();
    	//Validate for MeasurePoint Set
		MboSetRemote measurePointSet = getMboSet("$LnrMeasurePoint", "MeasurePoint", "assetnum = :assetnum and siteid = :siteid and (startmeasure is not null or endmeasure is not null)");
		index = 0;
		MboRemote measurePointMbo = measurePointSet.getMbo(index);
		while (measurePointMbo != null)
		{
          	double measptstartmeasure = measurePointMbo.getDouble("startmeasure");
          	double measptendmeasure = measurePointMbo.getDouble("endmeasure");
          	String measurepoint = measurePointMbo.getString("pointnum");

          	if ((assetstartmeasure < assetendmeasure && thisstartmeasure > measptstartmeasure) || (assetstartmeasure > assetendmeasure && thisstartmeasure < measptstartmeasure))
          	{
            	Object[] params = {
              	thisstartmeasure,thisendmeasure,measptstartmeasure,measptendmeasure,measurepoint
            	};
            	throw new MXApplicationException("asset","measpnt_startendmeasure_boundviolation",params);
          	}
		index++;
		measurePointMbo = measurePointSet.getMbo(index);
		}
    	measurePointSet.close();
    	//Validate for MultiAssetLocCI Set
    	MboSetRemote multiAssetLocCISet = getMboSet("$LnrMultiAssetLocCIs", "MultiAssetLocCI", "assetnum = :assetnum and siteid = :siteid and (startmeasure is not null or endmeasure is not null)");
    	index = 0;
    	MboRemote multiAssetLocCIMbo = multiAssetLocCISet.getMbo(index);
    	while (multiAssetLocCIMbo != null)
    	{
			double multistartmeasure = multiAssetLocCIMbo.getDouble("startmeasure");
			double multiendmeasure = multiAssetLocCIMbo.getDouble("endmeasure");
			String mutiassetlocCIrecclass = multiAssetLocCIMbo.getString("recordclass");

			if ((assetstartmeasure < assetendmeasure && thisstartmeasure > multistartmeasure) || (assetstartmeasure > assetendmeasure && thisstartmeasure < multistartmeasure))
			{
			Object[] params = {
					thisstartmeasure,thisendmeasure,multistartmeasure,multiendmeasure,mutiassetlocCIrecclass
			};
			throw new MXApplicationException("asset","multi_startendmeasure_boundviolation",params);
			}
			index++;
			multiAssetLocCIMbo = multiAssetLocCISet.getMbo(index);
    	}
    	multiAssetLocCISet.close();
    	//Validate for PM Set
    	MboSetRemote pmSet = getMboSet("$LnrPMs", "PM", "assetnum = :assetnum and siteid = :siteid and (startmeasure is not null or endmeasure is not null)");
    	index = 0;
    	MboRemote pmMbo = pmSet.getMbo(index);
    	while (pmMbo != null)
    	{
			double pmstartmeasure = pmMbo.getDouble("startmeasure");
			double pmendmeasure = pmMbo.getDouble("endmeasure");
			String pm = pmMbo.getString("pmnum");

			if ((assetstartmeasure < assetendmeasure && thisstartmeasure > pmstartmeasure) || (assetstartmeasure > assetendmeasure && thisstartmeasure < pmstartmeasure))
			{
			Object[] params = {
					thisstartmeasure,thisendmeasure,pmstartmeasure,pmendmeasure,pm
			};
			throw new MXApplicationException("asset","pm_startendmeasure_boundviolation",params);
			}
			index++;
			pmMbo = pmSet.getMbo(index);
    	}
    	pmSet.close();
    	//Validate for ASSETLOCRELATION Set
		MboSetRemote assetLocRelationSet = getMboSet("$LnrAssetLocRelation", "AssetLocRelation", "((sourceassetnum = :assetnum) or (targetassetnum = :assetnum)) and siteid = :siteid and (sourcestartmeasure is not null or sourceendmeasure is not null) and (targetstartmeasure is not null or targetendmeasure is not null)");
		index = 0;
		MboRemote assetLocRelationMbo = assetLocRelationSet.getMbo(index);
		while (assetLocRelationMbo != null)
		{
            double assetlocrelsrcstartmeasure = assetLocRelationMbo.getDouble("sourcestartmeasure");
            double assetlocrelsrcendmeasure = assetLocRelationMbo.getDouble("sourceendmeasure");
            double assetlocreltgtstartmeasure = assetLocRelationMbo.getDouble("targetstartmeasure");
            double assetlocreltgtendmeasure = assetLocRelationMbo.getDouble("targetendmeasure");
            String relationship = assetLocRelationMbo.getString("assetrelationnum");

            // A relation fails if either its source or its target start is crossed.
            if (((assetstartmeasure < assetendmeasure && thisstartmeasure > assetlocrelsrcstartmeasure) || (assetstartmeasure < assetendmeasure && thisstartmeasure > assetlocreltgtstartmeasure)) || ((assetstartmeasure > assetendmeasure && thisstartmeasure < assetlocrelsrcstartmeasure) || (assetstartmeasure > assetendmeasure && thisstartmeasure < assetlocreltgtstartmeasure)))
            {
                Object[] params = {
                    relationship,thisstartmeasure,thisendmeasure,assetlocrelsrcstartmeasure,assetlocrelsrcendmeasure,assetlocreltgtstartmeasure,assetlocreltgtendmeasure
                };
                throw new MXApplicationException("asset","relstartendmeasure_boundviolation",params);
            }
		index++;
		assetLocRelationMbo = assetLocRelationSet.getMbo(index);
		}
    	assetLocRelationSet.close();
    	//Validate for RouteStop Set
		MboSetRemote routeStopSet = getMboSet("$LnrRouteStop", "ROUTE_STOP", "assetnum = :assetnum and siteid = :siteid and (startmeasure is not null or endmeasure is not null)");
		index = 0;
		MboRemote routeStopMbo = routeStopSet.getMbo(index);
		while (routeStopMbo != null)
		{
          	double routestartmeasure = routeStopMbo.getDouble("startmeasure");
          	double routeendmeasure = routeStopMbo.getDouble("endmeasure");
          	String routestop = routeStopMbo.getString("route");

          	if ((assetstartmeasure < assetendmeasure && thisstartmeasure > routestartmeasure) || (assetstartmeasure > assetendmeasure && thisstartmeasure < routestartmeasure))
          	{
            		Object[] params = {
              		thisstartmeasure,thisendmeasure,routestartmeasure,routeendmeasure,routestop
            		};
            		throw new MXApplicationException("asset","route_startendmeasure_boundviolation",params);
          	}
		index++;
		routeStopMbo = routeStopSet.getMbo(index);
		}
    	routeStopSet.close();

  }


    // Checks that the end measure of this asset does not cut off any of its related linear records
    // (features, feature specs, meters, specs, measure points, multi-asset CIs, PMs, location
    // relations, route stops), and throws an application exception when one falls outside.
    protected void endMeasure() throws MXException, RemoteException {
        // Mirrors startMeasure for the end. Example: range 0 to 100 with a meter ending at 80: end
        // 70 fails, end 90 passes.
        MboRemote assetMbo = getMboSet("ASSET_ASSET").getMbo(0);

        double assetstartmeasure = assetMbo.getDouble("startmeasure");
        double assetendmeasure = assetMbo.getDouble("endmeasure");

        double thisstartmeasure = getDouble("startmeasure");
        double thisendmeasure = getDouble("endmeasure");

        String where = "assetnum = :assetnum and siteid = :siteid and (startmeasure is not null or endmeasure is not null)";
        MboSetRemote assetfeatureSet = getMboSet("$LnrAssetFeature", "AssetFeature", where);
        int index = 0;
        for (MboRemote assetfeatureMbo = assetfeatureSet.getMbo(index); assetfeatureMbo != null; assetfeatureMbo = assetfeatureSet.getMbo(index)) {
            double assetfeatstartmeasure = assetfeatureMbo.getDouble("startmeasure");
            double assetfeatendmeasure = assetfeatureMbo.getDouble("endmeasure");
            String feature = assetfeatureMbo.getString("feature");
            if (((assetstartmeasure < assetendmeasure) && thisendmeasure < assetfeatendmeasure) || ((assetstartmeasure > assetendmeasure) && thisendmeasure > assetfeatendmeasure)) {
                Object[] params = {
                        thisstartmeasure, thisendmeasure, assetfeatstartmeasure, assetfeatendmeasure,
                    feature
                };
                throw new MXApplicationException("asset", "startendmeasure_boundviolation", params);
            }
            index++;
        }
        assetfeatureSet.close();

        MboSetRemote assetFeatureSpecSet = getMboSet("$LnrAssetFeatureSpecs", "AssetFeatureSpec", where);
        index = 0;
        for (MboRemote assetFeatureSpecMbo = assetFeatureSpecSet.getMbo(index); assetFeatureSpecMbo != null; assetFeatureSpecMbo = assetFeatureSpecSet.getMbo(index)) {
            double assetfeatspecstartmeasure = assetFeatureSpecMbo.getDouble("startmeasure");
            double assetfeatspecendmeasure = assetFeatureSpecMbo.getDouble("endmeasure");
            String featurespecattrid = assetFeatureSpecMbo.getString("assetattrid");
            if (((assetstartmeasure < assetendmeasure) && thisendmeasure < assetfeatspecendmeasure) || ((assetstartmeasure > assetendmeasure) && thisendmeasure > assetfeatspecendmeasure)) {
                Object[] params = {
                        thisstartmeasure, thisendmeasure, assetfeatspecstartmeasure, assetfeatspecendmeasure,
                    featurespecattrid
                };
                throw new MXApplicationException("asset", "featspec_startendmeasure_boundviolation", params);
            }
            index++;
        }
        assetFeatureSpecSet.close();

        MboSetRemote assetMeterSet = getMboSet("$LnrAssetMeters", "AssetMeter", where);
        index = 0;
        for (MboRemote assetMeterMbo = assetMeterSet.getMbo(index); assetMeterMbo != null; assetMeterMbo = assetMeterSet.getMbo(index)) {
            double assetmeterstartmeasure = assetMeterMbo.getDouble("startmeasure");
            double assetmeterendmeasure = assetMeterMbo.getDouble("endmeasure");
            String assetmeter = assetMeterMbo.getString("metername");
            if (((assetstartmeasure < assetendmeasure) && thisendmeasure < assetmeterendmeasure) || ((assetstartmeasure > assetendmeasure) && thisendmeasure > assetmeterendmeasure)) {
                Object[] params = {
                        thisstartmeasure, thisendmeasure, assetmeterstartmeasure, assetmeterendmeasure,
                    assetmeter
                };
                throw new MXApplicationException("asset", "meter_startendmeasure_boundviolation", params);
            }
            index++;
        }
        assetMeterSet.close();
        MboSetRemote assetSpecSet = getMboSet("$LnrAssetSpec", "AssetSpec", where);
        index = 0;
        for (MboRemote assetSpecMbo = assetSpecSet.getMbo(index); assetSpecMbo != null; assetSpecMbo = assetSpecSet.getMbo(index)) {
            double assetspecstartmeasure = assetSpecMbo.getDouble("startmeasure");
            double assetspecendmeasure = assetSpecMbo.getDouble("endmeasure");
            String assetspecattrid = assetSpecMbo.getString("assetattrid");
            if (((assetstartmeasure < assetendmeasure) && thisendmeasure < assetspecendmeasure) || ((assetstartmeasure > assetendmeasure) && thisendmeasure > assetspecendmeasure)) {
                Object[] params = {
                        thisstartmeasure, thisendmeasure, assetspecstartmeasure, assetspecendmeasure,
                    assetspecattrid
                };
                throw new MXApplicationException("asset", "assetspec_startendmeasure_boundviolation", params);
            }

            index++;
        }
        assetSpecSet.close();
        MboSetRemote measurePointSet = getMboSet("$LnrMeasurePoint", "MeasurePoint", where);
        index = 0;
        for (MboRemote measurePointMbo = measurePointSet.getMbo(index); measurePointMbo != null; measurePointMbo = measurePointSet.getMbo(index)) {
            double measptstartmeasure = measurePointMbo.getDouble("startmeasure");
            double measptendmeasure = measurePointMbo.getDouble("endmeasure");
            String measurepoint = measurePointMbo.getString("pointnum");
            if (((assetstartmeasure < assetendmeasure) && thisendmeasure < measptendmeasure) || ((assetstartmeasure > assetendmeasure) && thisendmeasure > measptendmeasure)) {
                Object[] params = {
                        thisstartmeasure, thisendmeasure, measptstartmeasure, measptendmeasure,
                    measurepoint
                };
                throw new MXApplicationException("asset", "measpnt_startendmeasure_boundviolation", params);
            }
            index++;
        }
        measurePointSet.close();
        MboSetRemote multiAssetLocCISet = getMboSet("$LnrMultiAssetLocCIs", "MultiAssetLocCI", where);
        index = 0;
        for (MboRemote multiAssetLocCIMbo = multiAssetLocCISet.getMbo(index); multiAssetLocCIMbo != null; multiAssetLocCIMbo = multiAssetLocCISet.getMbo(index)) {
            double multistartmeasure = multiAssetLocCIMbo.getDouble("startmeasure");
            double multiendmeasure = multiAssetLocCIMbo.getDouble("endmeasure");
            String mutiassetlocCIrecclass = multiAssetLocCIMbo.getString("recordclass");
            if (((assetstartmeasure < assetendmeasure) && thisendmeasure < multiendmeasure) || ((assetstartmeasure > assetendmeasure) && thisendmeasure > multiendmeasure)) {
                Object[] params = {
                        thisstartmeasure, thisendmeasure, multistartmeasure, multiendmeasure,
                    mutiassetlocCIrecclass
                };
                throw new MXApplicationException("asset", "multi_startendmeasure_boundviolation", params);
            }
            index++;
        }
        multiAssetLocCISet.close();
        MboSetRemote pmSet = getMboSet("$LnrPMs", "PM", where);
        index = 0;
        for (MboRemote pmMbo = pmSet.getMbo(index); pmMbo != null; pmMbo = pmSet.getMbo(index)) {
            double pmstartmeasure = pmMbo.getDouble("startmeasure");
            double pmendmeasure = pmMbo.getDouble("endmeasure");
            String pm = pmMbo.getString("pmnum");
            if (((assetstartmeasure < assetendmeasure) && thisendmeasure < pmendmeasure) || ((assetstartmeasure > assetendmeasure) && thisendmeasure > pmendmeasure)) {
                Object[] params = {
                        thisstartmeasure, thisendmeasure, pmstartmeasure, pmendmeasure, pm
                };
                throw new MXApplicationException("asset", "pm_startendmeasure_boundviolation", params);
            }
            index++;
        }
        pmSet.close();
        where = "((sourceassetnum = :assetnum) or (targetassetnum = :assetnum)) and siteid = :siteid and (sourcestartmeasure is not null or sourceendmeasure is not null) and (targetstartmeasure is not null or targetendmeasure is not null)";
        MboSetRemote assetLocRelationSet = getMboSet("$LnrAssetLocRelation", "AssetLocRelation", where);
        index = 0;
        for (MboRemote assetLocRelationMbo = assetLocRelationSet.getMbo(index); assetLocRelationMbo != null; assetLocRelationMbo = assetLocRelationSet.getMbo(index)) {
            double assetlocrelsrcstartmeasure = assetLocRelationMbo.getDouble("sourcestartmeasure");
            double assetlocrelsrcendmeasure = assetLocRelationMbo.getDouble("sourceendmeasure");
            double assetlocreltgttartmeasure = assetLocRelationMbo.getDouble("targetstartmeasure");
            double assetlocreltgtendmeasure = assetLocRelationMbo.getDouble("targetendmeasure");
            String relationship = assetLocRelationMbo.getString("assetrelationnum");
            if (((assetstartmeasure < assetendmeasure) && thisendmeasure < assetlocrelsrcendmeasure) || ((assetstartmeasure < assetendmeasure) && thisendmeasure < assetlocreltgtendmeasure) || ((assetstartmeasure > assetendmeasure) && thisendmeasure > assetlocrelsrcendmeasure) || ((assetstartmeasure > assetendmeasure) && thisendmeasure > assetlocreltgtendmeasure)) {
                Object[] params = {
                        relationship, thisstartmeasure, thisendmeasure, assetlocrelsrcstartmeasure, assetlocrelsrcendmeasure,
                    assetlocreltgttartmeasure, assetlocreltgtendmeasure
                };
                throw new MXApplicationException("asset", "relstartendmeasure_boundviolation", params);
            }
            index++;
        }
        assetLocRelationSet.close();
        where = "assetnum = :assetnum and siteid = :siteid and (startmeasure is not null or endmeasure is not null)";
        MboSetRemote routeStopSet = getMboSet("$LnrRouteStop", "ROUTE_STOP", where);
        index = 0;
        for (MboRemote routeStopMbo = routeStopSet.getMbo(index); routeStopMbo != null; routeStopMbo = routeStopSet.getMbo(index)) {
            double routestartmeasure = routeStopMbo.getDouble("startmeasure");
            double routeendmeasure = routeStopMbo.getDouble("endmeasure");
            String routestop = routeStopMbo.getString("route");
            if (((assetstartmeasure < assetendmeasure) && thisendmeasure < routeendmeasure) || ((assetstartmeasure > assetendmeasure) && thisendmeasure > routeendmeasure)) {
                Object[] params = {
                        thisstartmeasure, thisendmeasure, routestartmeasure, routeendmeasure,
                    routestop
                };
                throw new MXApplicationException("asset", "route_startendmeasure_boundviolation", params);
            }
            index++;
        }
        routeStopSet.close();
    }
    
}

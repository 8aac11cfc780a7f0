/*
 * Implements the catalog item business object: its status life cycle, its defaults, and the rules
 * that keep the kit, lotted, rotating and condition-enabled settings consistent, mostly by setting
 * field flags on related attributes. init and add prepare a record, and the set*RelatedInfo
 * methods re-apply the mutual-exclusion rules whenever a controlling attribute changes. duplicate
 * copies an item and marks the copy, so that save later copies the original's top item structure.
 * save also creates one org-info row per organization, propagates classification, rotating and
 * condition changes to related records, and refreshes inventory vendors before handing off to the
 * superclass. Status changes go through the item status handler and, when rolling down or going
 * obsolete, cascade to org-info and inventory records. The check*Exists methods report whether
 * open work orders, plans, requests, orders, contracts or other records still use the item.
 */
package psdi.app.item;

import java.rmi.RemoteException;
import java.util.Date;
import java.util.HashSet;
import java.util.Vector;

import psdi.app.asset.SparePart;
import psdi.app.asset.SparePartSetRemote;
import psdi.app.assetcatalog.AssetCatalogServiceRemote;
import psdi.app.assetcatalog.ClassStructureRemote;
import psdi.app.assetcatalog.ClassStructureSetRemote;
import psdi.app.assetcatalog.SpecificationMbo;
import psdi.app.assetcatalog.SpecificationMboRemote;
import psdi.app.assetcatalog.SpecificationMboSetRemote;
import psdi.app.common.TransactionGLMerger;
import psdi.app.contract.ContractLineRemote;
import psdi.app.contract.ContractRemote;
import psdi.app.contract.ContractSetRemote;
import psdi.app.financial.FinancialServiceRemote;
import psdi.app.integration.IntegrationServiceRemote;
import psdi.app.inventory.InvBalancesSetRemote;
import psdi.app.inventory.Inventory;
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
import psdi.app.sets.SetsRemote;
import psdi.app.workorder.WORemote;
import psdi.app.workorder.WOSetRemote;
import psdi.app.workorder.WPItemRemote;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.MboValueInfo;
import psdi.mbo.SqlFormat;
import psdi.mbo.StatefulMbo;
import psdi.mbo.StatusHandler;
import psdi.server.AppService;
import psdi.server.MXServer;
import psdi.util.MXAccessException;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * Status handling comes from StatefulMbo through getStatusHandler and getStatusHistory. Each
 * instance keeps its own state between calls (the cached top item structure, the duplicate flag,
 * kit component info, the description-generation flags and the roll-down flag), while the
 * skip-copy set and its loaded flag are static and shared by every Item in the JVM.
 */
public class Item extends StatefulMbo implements ItemRemote
{
	public Item(MboSet ms)
			throws MXException, RemoteException
	{
		super(ms);
	}

	public String getProcess()
	{
		return "ITEM";
	}

	/**
	 * Returns the set of all status changes of this item.
	 */
	protected MboSetRemote getStatusHistory()
			throws MXException, RemoteException
	{
		// Status history rows are read through the ITEMSTATUS relationship; the status list name
		// returned by getStatusListName uses the same name.
		return getMboSet("ITEMSTATUS");
	}

	protected StatusHandler getStatusHandler()
	{
		// A fresh handler is built on every call, so it carries no state between calls;
		// validateChangeStatus casts the result back to ItemStatusHandler.
		return new ItemStatusHandler(this);
	}

	public String getStatusListName()
	{
		return "ITEMSTATUS";
	}

	/**
	 * Only records that already exist get their key and control fields flagged and their derived
	 * info rebuilt; a record being added keeps its fields open. The description flag further down
	 * is set in both cases.
	 */
	public void init() throws MXException
	{
		super.init();

		if (!toBeAdded())
		{
			String[] flags =
			{
				"itemnum", "itemsetid", "lottype", "capitalized", "status",
			};
			// The same 7L flag goes on all five attributes in one call, so itemnum, itemsetid,
			// lottype, capitalized and status are treated alike once the item exists.
			setFieldFlag(flags, 7L, true);

			MboRemote owner = getOwner();
			// The toggle checks run queries against assets, inventory and balances, so they only
			// run when the item is loaded on its own rather than as a child of another object.
			if (owner == null)
			{
				try
				{
					// The exception is used only as a signal: if rotating cannot be toggled now,
					// the rotating field gets the 7L flag and the error itself is dropped.
					canToggleRotating();
				} catch (Exception e)
				{
					setFieldFlag("rotating", 7L, true);
				}

				try
				{
					canToggleIsKit();
				} catch (Exception e)
				{
					setFieldFlag("iskit", 7L, true);
				}
			}

			try
			{
				// item_id and item_description mirror itemnum and description using access 11L.
				setValue("item_id", getString("itemnum"), 11L);
				setValue("item_description", getString("description"),
						11L);
				// Rotating items get sparepartautoadd, metername and iskit flagged; non-rotating
				// items get groupname flagged instead.
				if (getBoolean("rotating"))
				{
					setFieldFlag("sparepartautoadd", 7L, true);
					setFieldFlag("metername", 7L, true);
					setFieldFlag("iskit", 7L, true);
				} else
				{ // not rotating
					setFieldFlag("groupname", 7L, true);
				}
				// Kit, lot and condition rules run in this order, and each may set flags on
				// attributes the others also touch. The last rule to flag an attribute decides its
				// final state.
				setKitRelatedInfo();
				setLotTypeRelatedInfo();
				setConditionEnabledRelatedInfo();
			} catch (Exception mxe)
			{
				// failures while setting up the related info are ignored
			}

		} // not to be added

		setFieldFlag("description", 512L, true);

	}

	/**
	 * Sets whether the lot type is read-only.
	 */
	public void setLotTypeReadOnly(boolean state)
			throws MXException, RemoteException
	{
		// Passing true applies the 7L flag to lottype and passing false clears it, the same flag
		// the kit and condition rules set on LOTTYPE.
		setFieldFlag("lottype", 7L, state);
	}

	/**
	 * Defaults for a new item: not condition enabled, not a kit, lot type and item type set to the
	 * site's external values for NOLOT and ITEM, and attachonissue flagged. A top item structure
	 * is then created with instance 0, and status and status date are seeded.
	 */
	public void add() throws MXException, RemoteException
	{
		setValue("CONDITIONENABLED", false, 2L);
		setFieldFlag("attachonissue", 7L, true);
		setValue("ISKIT", false, 2L);
		setValue(
				"LOTTYPE",
				getTranslator().toExternalDefaultValue("LOTTYPE", "NOLOT",
						this), 2L);
		setValue("ITEMTYPE",
				getTranslator().toExternalDefaultValue("ITEMTYPE", "ITEM",
						this), 2L);

		// createTopItemStruct returns early when a structure is already cached, so repeated add
		// calls on one instance create at most one top structure.
		createTopItemStruct();
		topItemStruct.setValue("instance", 0, 2L);

		setFieldFlag("itemsetid", 7L, true);
		// When the SETS relation is empty, getMbo(0) returns null and this method leaves status
		// unset.
		SetsRemote sets = (SetsRemote) getMboSet("SETS").getMbo(0);
		if (sets != null)
		{
			setValue("status", sets.getString("dfltitemstatus"),
					2L);
		}
		setValue("statusdate", MXServer.getMXServer().getDate(),
				2L);
	}

	/**
	 * Add/Remove any needed behaviour based on the Is Kit checkbox being checked or unchecked.
	 */
	protected void setKitRelatedInfo()
			throws MXException, RemoteException
	{
		// When the item is a kit, ROTATING, CONDITIONENABLED and LOTTYPE get the 7L flag. Their
		// values are reset only when iskit itself was modified, so loading an existing kit through
		// init does not rewrite stored values. When iskit is false and unmodified, nothing changes
		// and existing flags stay as they are.
		String[] attrsReadWriteOppositeIsKit =
		{
				"ROTATING", "CONDITIONENABLED", "LOTTYPE",
		};

		if (isKit())
		{
			if (isModified("iskit"))
			{
				setValue("rotating", false, 2L);
				setValue("conditionenabled", false,
						2L);
				setValue(
						"lottype",
						getTranslator().toExternalDefaultValue("LOTTYPE",
								"NOLOT", this), 2L);
			}

			setFieldFlag(attrsReadWriteOppositeIsKit, 7L, true);
		}
		// iskit has changed to false -- make the attributes editable again
		if (!isKit() && isModified("iskit"))
		{
			// This branch only runs when iskit was switched off in this session, clearing the flag
			// set by the block above.
			setFieldFlag(attrsReadWriteOppositeIsKit, 7L, false);
		}

	}

	/**
	 * Non-kit items pass without checks. A kit needs at least one child structure row. If the kit
	 * itself has no issue unit, every component must have one. Example: kit K1 with no issue unit
	 * and components A (none), B (has one) and C (none) throws kitComponentsNeedIssueUnits with K1
	 * and "A ,C".
	 */
	public void canAddKitToStore()
			throws MXException, RemoteException
	{
		// don't do anything for non-kit items
		if (!isKit())
		{
			return;
		}

		// a kit needs at least one component before it can be added to a store
		if (getMboSet("CHILDRENITEMSTRUCT").isEmpty())
		{
			throw new MXApplicationException("item", "kitNeedsComponents");
		}

		// Message parameters: index 0 is the kit's item number and index 1 is the comma list built
		// by checkKitComponents. An empty list means no component lacks an issue unit.
		Object[] itemsNeedingIssueUnit = new Object[2];
		itemsNeedingIssueUnit[0] = getString("itemnum");
		itemsNeedingIssueUnit[1] = checkKitComponents(getMboSet("CHILDRENITEMSTRUCT"));

		if (isNull("issueunit") && !itemsNeedingIssueUnit[1].equals(""))
		{
			throw new MXApplicationException("item",
					"kitComponentsNeedIssueUnits", itemsNeedingIssueUnit);
		}
	}

	/**
	 * Non-kit items, and kits with no balance rows at all, may change structure freely. Otherwise
	 * the sum of curbal across all balances decides. Example: balances 0 and 5 sum to 5 and throw
	 * cantModKitInStoresStruc, while balances 0 and 0 sum to 0 and pass.
	 */
	public void canModifyKitStructure()
			throws MXException, RemoteException
	{
		// don't do anything for non-kit items
		if (!isKit())
		{
			return;
		}

		// if there is no inventory yet added there is no stock to worry about -- always
		// let more be added
		if (getMboSet("INVBALANCES").isEmpty())
		{
			return;
		}

		// if any current balance is greater than 0 the kit structure can't be changed
		if (getMboSet("INVBALANCES").sum("curbal") > 0)
		{
			Object[] errItem = new Object[1];
			errItem[0] = getString("itemnum");
			throw new MXApplicationException("item", "cantModKitInStoresStruc",
					errItem);

		}

	}

	public void isNewKitComponentUniqueToSet(Mbo newKitItemStruct)
			throws MXException, RemoteException
	{
		// Throws if another component in the same set has the same itemnum
		String newAddition = newKitItemStruct.getString("itemnum");
		// The scan covers the set that holds the new component, so rows added but not yet saved
		// are compared too.
		MboSetRemote kitComponentSet = newKitItemStruct.getThisMboSet();
		MboRemote kitComponentMbo = null;
		int mboNum = 0;
		// The loop ends when getMbo returns null past the last row.
		while ((kitComponentMbo = kitComponentSet.getMbo(mboNum)) != null)
		{
			if (kitComponentSet.getMbo(mboNum).getString("itemnum").equals(
					newAddition))
			{ // there are MBOs on the set by the same name
				// The comparison is by reference, so the new row matching its own itemnum is
				// skipped and only a different row with the same itemnum raises alreadyinkit.
				if (kitComponentMbo != newKitItemStruct)
				{
					Object[] params =
					{
						newAddition,
					};
					throw new MXApplicationException("item", "alreadyinkit",
							params);
				}
			} // these names are the same
			mboNum++;
		} // while there are more in the set
	}

	/**
	 * Builds the list of component item numbers whose ITEM record has no issue unit. The first
	 * name is appended bare and each later one gets " ," before it. An empty set, or one where
	 * every component has an issue unit, yields "".
	 */
	private String checkKitComponents(MboSetRemote components)
			throws MXException, RemoteException
	{

		MboRemote itemStructMbo = null;
		MboRemote itemMbo = null;
		StringBuffer itemsNeedingIssueUnit = new StringBuffer("");

		int counter = 0;
		while ((itemStructMbo = components.getMbo(counter)) != null)
		{
			// Only the first record of each component's ITEM relation is examined.
			itemMbo = itemStructMbo.getMboSet("ITEM").getMbo(0);
			if (itemMbo.isNull("issueunit"))
			{
				if (itemsNeedingIssueUnit.toString().equals(""))
				{
					itemsNeedingIssueUnit.append(itemMbo.getString("itemnum"));
				} else
				{
					itemsNeedingIssueUnit.append(" ," + itemMbo
							.getString("itemnum"));
				}

				counter++;
			} else
			{
				counter++;
			}
		}
		return itemsNeedingIssueUnit.toString();
	}

	/**
	 * Add/Remove any needed behaviour based on the Lot Type
	 */
	protected void setLotTypeRelatedInfo()
			throws MXException, RemoteException
	{
		// Same pattern as the kit rules: a lotted item (internal value LOT) gets CONDITIONENABLED
		// and ISKIT flagged with 7L, and those two are forced to false only when LOTTYPE was
		// changed in this session.
		String[] attrsReadWriteOppositeIsLotted =
		{
				"CONDITIONENABLED", "ISKIT",
		};

		if (isLotted())
		{
			if (isModified("LOTTYPE"))
			{
				setValue("conditionenabled", false,
						2L);
				setValue("iskit", false, 2L);

			}

			setFieldFlag(attrsReadWriteOppositeIsLotted, 7L, true);
		}

		// lot type has changed to not lotted -- make the attributes editable again
		if (!isLotted() && isModified("LOTTYPE"))
		{
			setFieldFlag(attrsReadWriteOppositeIsLotted, 7L, false);
		}
	}

	/**
	 * Add/Remove any needed behaviour based on the Condition Enabled
	 */
	protected void setConditionEnabledRelatedInfo()
			throws MXException, RemoteException
	{
		// Enabling condition tracking forces LOTTYPE to the external NOLOT value and iskit to
		// false, then flags both. Together with the kit and lot rules, this keeps kit, lotted and
		// condition-enabled exclusive whenever the controlling field is changed in the session.
		String[] attrsReadWriteOppositeIsLotted =
		{
				"ISKIT", "LOTTYPE",
		};

		if (isConditionEnabled())
		{

			if (isModified("CONDITIONENABLED"))
			{
				setValue(
						"LOTTYPE",
						getTranslator().toExternalDefaultValue("LOTTYPE",
								"NOLOT", this), 2L);
				setValue("iskit", false, 2L);
			}

			setFieldFlag(attrsReadWriteOppositeIsLotted, 7L, true);
		}

		// condition enabled has changed to false -- make the attributes editable again
		if (!isConditionEnabled() && isModified("CONDITIONENABLED"))
		{
			setFieldFlag(attrsReadWriteOppositeIsLotted, 7L, false);
		}
	}

	/**
	 * Holds the most recent copy made by duplicate on this instance.
	 */
	MboRemote newItem = null;

	public MboRemote duplicate()
			throws MXException, RemoteException
	{
		// Load the attributes that must not be copied to the duplicate
		if (!isHashSetLoaded)
		{
			loadSkipFieldCopyHashSet();
		}
		// make a copy of the item
		newItem = copy();

		// make a copy of all doclinks association to this item
		MboSetRemote myDoclinksSetRemote = getMboSet("DOCLINKS");
		MboSetRemote newDoclinksSetRemote = newItem.getMboSet("DOCLINKS");
		myDoclinksSetRemote.copy(newDoclinksSetRemote);

		// if the item is condition enabled, make a copy of item condition rate association to this item
		if (isConditionEnabled())
		{
			// Item condition rows are copied only when this item is condition enabled; otherwise
			// the copy starts with none.
			MboSetRemote itemConditionSetRemote = getMboSet("ITEMCONDITION");
			MboSetRemote newItemConditionSetRemote = newItem.getMboSet(
					"ITEMCONDITION");
			itemConditionSetRemote.copy(newItemConditionSetRemote);

		}

		MboSetRemote myItemSpecSetRemote = getMboSet("ITEMSPECCLASS");
		MboSetRemote newItemSpecSetRemote = newItem
				.getMboSet("ITEMSPECCLASS");
		myItemSpecSetRemote.copy(newItemSpecSetRemote);

		// the item structure is copied when the new item is saved
		((Item) newItem).isNewDuplicatedItem = true;
		return newItem;
	}

	/**
	 * Set only on the record returned by duplicate; save reads it while the record is still to be
	 * added.
	 */
	boolean isNewDuplicatedItem = false;

	protected boolean isNewDuplicatedItem()
			throws MXException, RemoteException
	{
		return isNewDuplicatedItem;
	}

	private void duplicateItemStruct(MboRemote newItem, MboRemote origItem)
			throws MXException, RemoteException
	{
		// newItem is this item already but the structure of the item 
		// and its component were not copied.
		SqlFormat sqf = new SqlFormat(this,
				"itemnum = :1 and itemid = :1 and parent is null and itemsetid = :2");
		sqf.setObject(1, "ITEM", "ITEMNUM", origItem.getString("itemnum"));
		sqf.setObject(2, "SETS", "SETID", origItem.getString("itemsetid"));

		// The set is opened through newItem under a named relationship, so the query runs with
		// newItem as the owner even though it selects the original's rows.
		ItemStructSetRemote issr = (ItemStructSetRemote) newItem.getMboSet(
				"$originalKitsTopItemStruct", "ITEMSTRUCT", sqf.format());
		ItemStructRemote isr = (ItemStructRemote) issr.getMbo(0);
		// When the original has no top structure, nothing is copied and the new item keeps only
		// the structure created by add.
		if (isr != null)
		{
			isr.select();
			issr.copyIAS();
		}

	}

	/**
	 * Shared by all instances; it is set to true on the first duplicate and never reset.
	 */
	private static boolean isHashSetLoaded = false;

	/**
	 * The flag is set before the names are added. The names are uppercase and skipCopyField tests
	 * them with an exact, case-sensitive contains.
	 */
	private static void loadSkipFieldCopyHashSet()
	{
		// attributes that are not copied from the old to the new item
		isHashSetLoaded = true;
		skipFieldCopy.add("ITEMNUM");
		skipFieldCopy.add("ITEMSETID");
		skipFieldCopy.add("SOURCESYSID");
		skipFieldCopy.add("OWNERSYSID");
		skipFieldCopy.add("EXTERNALREFID");
		skipFieldCopy.add("SENDERSYSID");
		skipFieldCopy.add("STATUS");
		skipFieldCopy.add("STATUSDATE");
	}

	/**
	 * Static, so every Item instance shares these eight entries once they are loaded.
	 */
	private static HashSet<String> skipFieldCopy = new HashSet<String>();

	protected boolean skipCopyField(MboValueInfo mvi)
			throws RemoteException, MXException
	{
		// Until duplicate has run once in this JVM the set is empty and every attribute answers
		// false here.
		return skipFieldCopy.contains(mvi.getName());
	}

	/**
	 * Cached top-level ITEMSTRUCT row for this item, created by createTopItemStruct or supplied
	 * through doTopItemStruct; save later writes the final itemnum, itemid and instance into it.
	 */
	private MboRemote topItemStruct = null;

	protected void doTopItemStruct(MboRemote itemStruct)
			throws MXException, RemoteException
	{
		// Replaces the cache with an externally built structure, so a later createTopItemStruct
		// returns without adding another.
		topItemStruct = itemStruct;
	}

	public void createTopItemStruct()
			throws MXException, RemoteException
	{
		// Returning early makes the method idempotent for one instance.
		if (topItemStruct != null)
		{
			return;
		}
		try
		{
			// At add time itemnum may still be blank; save copies the final number onto this row
			// before the item is stored.
			topItemStruct = getMboSet("TOPITEMSTRUCT").add();
			topItemStruct.setValue("itemnum", getString("itemnum"),
					2L);
			topItemStruct.setValue("itemsetid", getString("itemsetid"),
					2L);
		} catch (MXException e)
		{
			// If setting a value fails, the half-built structure row is deleted before the
			// exception is passed on.
			topItemStruct.delete();
			throw e;
		}
	}

	protected MboRemote getTopItemStruct()
			throws MXException, RemoteException
	{
		return topItemStruct;
	}

	/**
	 * To handle non-auto keyed versions of item, allow this to be called to generate the
	 * itemnum at any time. It will only call the MboValue.autoKey if it wasn't already
	 * called.
	 */
	public void autoKeyItemnum()
			throws MXException, RemoteException
	{
		// itemAutoKeyed ensures autoKey runs at most once per instance. Read-only is lifted for
		// the call and then set to true, whatever it was before.
		if (!itemAutoKeyed)
		{
			MboValue itemValue = getMboValue("itemnum");
			itemValue.setReadOnly(false);
			itemValue.autoKey();
			itemValue.setReadOnly(true);

			itemAutoKeyed = true;
		}
	}

	public boolean isRotating()
			throws MXException, RemoteException
	{
		return getBoolean("ROTATING");
	}

	public boolean isCapitalized()
			throws MXException, RemoteException
	{
		return getBoolean("capitalized");
	}

	/**
	 * @return true if this item is a kit, false otherwise
	 */
	public boolean isKit()
			throws MXException, RemoteException
	{
		return getBoolean("ISKIT");
	}

	public void toggleRotating()
			throws MXException, RemoteException
	{
		canToggleRotating();
		// The check runs first, so a refused toggle throws and leaves rotating unchanged.
		setValue("rotating", !getBoolean("rotating"), 2L);
	}

	/**
	 * Can you change the rotating status?
	 */
	protected void canToggleRotating()
			throws MXException, RemoteException
	{

		// Turning rotating off is refused by any asset, master PM, child structure, inventory or
		// location, checked in that order, and the first hit is thrown. Turning it on is refused
		// for lotted items and for any balance with curbal above zero.
		if (isRotating())
		{ // going from rotating to non-rotating
			MboSetRemote asset = getMboSet("ASSET");
			if (!asset.isEmpty())
			{
				throw new MXApplicationException("item", "itemCannotRotateAsset");
			}
			MboSetRemote masterPM = getMboSet("MASTERPM");
			if (!masterPM.isEmpty())
			{
				throw new MXApplicationException("item", "itemCannotRotateMPM");
			}
			MboSetRemote ias = getMboSet("CHILDRENITEMSTRUCT");
			if (!ias.isEmpty())
			{
				throw new MXApplicationException("item", "itemCannotRotateIAS");
			}
			// Ensure the item doesn't exist in any store: inventory or locations
			MboSetRemote inv = getMboSet("INVENTORY");
			if (!inv.isEmpty())
			{
				throw new MXApplicationException("item",
						"itemCannotRotateInventory");
			}
			MboSetRemote loc = getMboSet("LOCATIONS");
			if (!loc.isEmpty())
			{
				throw new MXApplicationException("item",
						"itemCannotRotateLocation");
			}
			// These sets are reset only after every check passes; on a throw they keep the rows
			// they loaded.
			asset.reset();
			masterPM.reset();
			ias.reset();
		} // end of rotating
		else
		{ // going from non-rotating to rotating
			if (isLotted())
			{
				// if the item is lotted you may not set it to rotating
				throw new MXApplicationException("item",
						"itemCannotRotateLotted");
			}

			// no inventory balance above zero may exist to set to rotating
			Mbo duplicate = (Mbo)this;
			// A named set filtered to positive balances, bound to this item's itemnum and
			// itemsetid; it is closed on both the throwing and the passing path.
			InvBalancesSetRemote duplicateInvBal = (InvBalancesSetRemote) duplicate
					.getMboSet("$ItemInvBalances", "INVBALANCES",
							"itemnum = :itemnum and itemsetid = :itemsetid and curbal > 0");
			if (!duplicateInvBal.isEmpty())
			{
				duplicateInvBal.close();
				throw new MXApplicationException("item",
						"itemCannotRotateCurbal");
			}
			duplicateInvBal.close();
		}
	}

	/**
	 * Can you change condition enabled to standard (not condition enabled) status?
	 */
	protected void canToggleConditionEnabledToStandard()
			throws MXException, RemoteException
	{
		// Going back to standard is refused only when inventory exists and conditionenabled was
		// true when the record was loaded. Example: an item stored as condition enabled with one
		// inventory record throws unConditionEnabled when unchecked, while an item checked and
		// unchecked in the same session (initial value false) passes.
		MboSetRemote inventorySet = getMboSet("INVENTORY");

		if (!inventorySet.isEmpty())
		{
			if (getMboInitialValue("conditionenabled").asBoolean())
			{
				throw new MXApplicationException("item", "unConditionEnabled");
			}
		}
	}

	/**
	 * Can you make this item a Kit? Only if it has no balance in any inventory stock
	 * and it is not a lotted item that was previously not a kit
	 */
	protected void canToggleIsKit()
			throws MXException, RemoteException
	{
		// Any balance with curbal above zero blocks the toggle. It uses the same
		// "$ItemInvBalances" name and filter as canToggleRotating and closes the set before either
		// outcome.
		MboSetRemote invbalSet = getMboSet("$ItemInvBalances", "INVBALANCES",
				"itemnum = :itemnum and itemsetid = :itemsetid and curbal > 0");
		if (!invbalSet.isEmpty())
		{
			invbalSet.close();
			throw new MXApplicationException("item", "itemCannotToggleIsKit");
		}
		invbalSet.close();
		// An existing item that was not a kit when loaded and is lotted now cannot become a kit;
		// new records skip this test.
		if (!toBeAdded() && !getMboInitialValue("iskit").asBoolean()
				&& isLotted())
		{ // it was previously not kitted
			if (isLotted())
			{ // & lotted
				throw new MXApplicationException("item",
						"itemCannotKitLottedItem");
			}

		}

	}

	public MboSetRemote changeCapitalizedStatus(boolean capitalized)
			throws MXException, RemoteException
	{
		// Asking for the current value is an error, so callers must pass the opposite of the
		// stored flag.
		if (getBoolean("capitalized") == capitalized)
		{
			throw new MXApplicationException("item",
					"itemSameCapitalizedFlag");
		}
		InventorySetRemote invSet = (InventorySetRemote) getMboSet(
				"INVENTORY");
		InventoryRemote inv = null;
		int mboIndex = 0;
		// Each inventory record is switched before the item flag is set, so an exception from any
		// record leaves the item's capitalized value unchanged.
		while ((inv = (InventoryRemote) invSet.getMbo(mboIndex++)) != null)
		{
			inv.changeCapitalizedStatus(capitalized);
		}
		setValue("capitalized", capitalized, 2L);
		// The inventory set is returned so the caller can read or save the updated inventory
		// records.
		return invSet;
	}

	/**
	 * Unlike the one-argument form, this overload does not reject an unchanged value; it passes
	 * the account and memo on to each inventory record.
	 */
	public void changeCapitalizedStatus(boolean capitalized,
			String capitalacc, String memo)
					throws MXException, RemoteException
	{
		InventorySetRemote invSet = (InventorySetRemote) getMboSet(
				"INVENTORY");
		InventoryRemote inv = null;
		int mboIndex = 0;
		while ((inv = (InventoryRemote) invSet.getMbo(mboIndex++)) != null)
		{
			inv.changeCapitalizedStatus(capitalized, capitalacc, memo);
		}
		setValue("capitalized", capitalized, 2L);
	}

	/**
	 * The set name embeds item, set and store. Example: itemnum 1001, itemsetid S1 and store
	 * CENTRAL give "$inventoryNew1001S1CENTRAL", so each combination gets its own set. An existing
	 * inventory row for the store throws inventoryAlreadyExists.
	 */
	public InventoryRemote addToStore(String store, String category,
			boolean validateLocationLater) throws MXException, RemoteException
	{

		InventoryRemote invMbo = null;
		SqlFormat sqf = new SqlFormat(this,
		"itemnum = :itemnum and location = :1 and itemsetid = :itemsetid");
		sqf.setObject(1, "INVENTORY", "LOCATION", store);
		String inventorySetName = "$inventoryNew" + getString("itemnum")
				+ getString("itemsetid") + store;
		MboSetRemote invSet = getMboSet(inventorySetName, "INVENTORY",
				sqf.format());
		if (!invSet.isEmpty())
		{
			throw new MXApplicationException("inventory", "inventoryAlreadyExists");
		}
		invMbo = (InventoryRemote) invSet.add(2L);
		try
		{
			invMbo.setValue("itemnum", getString("itemnum"),
					11L);
			invMbo.setValue("itemsetid", getString("itemsetid"),
					11L);
			// validateLocationLater chooses access 11L for location instead of 2L.
			if (validateLocationLater)
			{
				invMbo.setValue("location", store, 11L);
			}
			else
			{
				invMbo.setValue("location", store, 2L);
			}
			// Category is set only when it is non-null and non-empty, and without an access
			// modifier, unlike the other fields.
			if (category != null && !category.equals(""))
			{
				invMbo.setValue("category", category);
			}

		} catch (MXException me)
		{
			// On a setup failure the new record is removed from the set before rethrowing, so the
			// set does not keep a half-filled inventory row.
			invSet.remove(invMbo);
			throw me;
		}

		// Capitalized items start with zero standard, last and average cost, and stdcost gets the
		// 7L flag.
		if (getBoolean("capitalized"))
		{
			invMbo.setValue("stdcost", 0.0, 2L);
			invMbo.setValue("lastcost", 0.0, 2L);
			invMbo.setValue("avgcost", 0.0, 2L);
			invMbo.setFieldFlag("stdcost", 7L, true);
		}

		// UPDATE THE GL ACCOUNT
		String defaultGroup = "INVRESCODE";
		// The GL account is the financial service's INVRESCODE default for this item's commodity
		// group and the inventory row's orgid.
		String groupValue = getString("commoditygroup");
		FinancialServiceRemote fsr = (FinancialServiceRemote) ((AppService) getMboServer())
				.getMXServer().lookup("FINANCIAL");
		String glAccount = fsr.getAccountDefaults(getUserInfo(),
				defaultGroup, groupValue, invMbo.getString("orgid"));
		invMbo.setValue("glaccount", glAccount, 2L);
		// Control, shrinkage and cost-adjustment accounts come from the first LOCATIONS record of
		// the new inventory row; when there is none they are left as they were.
		MboSetRemote locSet = invMbo.getMboSet("LOCATIONS");
		if (!locSet.isEmpty())
		{
			MboRemote loc = locSet.getMbo(0);
			invMbo.setValue("CONTROLACC", loc.getString("CONTROLACC"),
					2L);
			invMbo.setValue("SHRINKAGEACC", loc.getString("SHRINKAGEACC"),
					2L);
			invMbo.setValue("INVCOSTADJACC", loc.getString("INVCOSTADJACC"),
					2L);
		}
		return invMbo;
	}

	public InventoryRemote addToStore(String store)
			throws MXException, RemoteException
	{
		// Call chain: this form picks the external STK category, the two-argument form passes
		// false for validateLocationLater, and the three-argument form does the work.
		String category = getTranslator().toExternalDefaultValue("CATEGORY",
				"STK", this);
		return addToStore(store, category);
	}

	public InventoryRemote addToStore(String store, String category)
			throws MXException, RemoteException
	{
		return addToStore(store, category, false);
	}

	/**
	 * @return true if this item is has LOT lot type, false otherwise
	 */
	public boolean isLotted()
			throws MXException, RemoteException
	{
		// The stored lot type is translated to its internal value, so any site synonym for LOT
		// counts, compared case-insensitively.
		return getTranslator().toInternalString("LOTTYPE",
				getString("LOTTYPE")).equalsIgnoreCase("LOT");
	}

	/**
	 * @return true if condition is enabled, false otherwise
	 */
	public boolean isConditionEnabled()
			throws MXException, RemoteException
	{
		return getBoolean("conditionenabled");
	}

	public String getDefaultBin()
			throws MXException, RemoteException
	{
		// Position and order are saved so the caller's view of the inventory set is restored after
		// the temporary reordering.
		MboSetRemote invSet = getMboSet("INVENTORY");
		// save the current state of the set to restore it later
		int curr = invSet.getCurrentPosition(); // saving state to restore
		String orderBy = invSet.getOrderBy();
		invSet.setOrderBy("BINNUM");
		invSet.reset();

		// With BINNUM ordering the first row holds the lowest bin in sort order. Example: bins B2
		// and A1 return A1.
		String rtn = invSet.getMbo(0).getString("binnum");
		// reset the orignal state before leaving
		invSet.setOrderBy(orderBy);
		invSet.reset();
		invSet.moveTo(curr);
		return rtn;
	}

	public void canDelete() throws MXException, RemoteException
	{
		// Existing items with any org-info row cannot be deleted. This test runs before the
		// integration check, so it applies even when integration rules take over.
		if (!toBeAdded() && !isNull("itemnum"))
		{
			MboSetRemote itemOrgInfoSet = getMboSet("ITEMORGINFO");
			if (!itemOrgInfoSet.isEmpty())
			{
				throw new MXApplicationException("item", "cannotDeleteItem");
			}
		}

		IntegrationServiceRemote intserv = (IntegrationServiceRemote) ((AppService) getMboServer())
				.getMXServer().lookup("INTEGRATION");
		boolean useIntegration = intserv.useIntegrationRules("THISMX",
				getString("ownersysid"), "ITMDEL", getUserInfo());
		// When integration rules apply to ITMDEL for this owner system, the asset, master PM and
		// spare part checks are skipped.
		if (useIntegration)
		{
			return;
		}

		// Sets collected here are closed in the finally block whether a check throws or not.
		Vector<MboSetRemote> deadSets = new Vector<MboSetRemote>(4);
		try
		{
			MboSetRemote assetSet = getMboSet("ASSET");
			deadSets.addElement(assetSet);
			if (!assetSet.isEmpty())
			{
				throw new MXApplicationException("item", "noDeleteAsset");
			}

			MboSetRemote masterpmset = getMboSet("MASTERPM");
			if (!masterpmset.isEmpty())
			{
				throw new MXApplicationException("item", "noDeleteMasterPM");
			}

			// spare parts set
			MboSetRemote sparePartSet = getMboSet("SPAREPART");
			deadSets.addElement(sparePartSet);
			if (!sparePartSet.isEmpty())
			{
				throw new MXApplicationException("item", "noDeleteSparePart");
			}
		} finally
		{
			int i = 0;
			while (i < deadSets.size())
			{
				MboSet kill = (MboSet) deadSets.elementAt(i);
				kill.close();
				i++;
			}
		}
	}

	private void deleteItemSpecSet(MboSetRemote itemspec)
			throws MXException, RemoteException
	{
		// A non-empty set has every row deleted with 2L; an empty set is only reset.
		if (!itemspec.isEmpty())
		{
			itemspec.deleteAll(2L);
		} else
		{
			itemspec.reset();
		}
	}

	public void delete(long access) throws MXException, RemoteException
	{
		// Delete all inventory records associated with this item.
		SqlFormat sqf = new SqlFormat(this, "itemnum=:itemnum and itemsetid=:itemsetid");
		// The named set filters only on itemnum and itemsetid, so inventory in every site is
		// deleted, not just the current one.
		getMboSet("$Inventory_AllSites", "INVENTORY", sqf.format()).deleteAll();

		// Delete all the itemspecs associated with this item
		MboSetRemote itemspec = getMboSet("ITEMSPEC");
		deleteItemSpecSet(itemspec);

		// Delete all the invvendors associated with this item
		getMboSet("INVVENDOR").deleteAll(2L);

		// Delete all the IAS associated with this ITEM instance
		getMboSet("ITEMSTRUCT").deleteAll(2L);
		// Related rows are deleted first; an exception in any of those steps stops the method
		// before super.delete runs.
		super.delete(access);
	}

	public boolean canSparePartAutoAdd()
			throws MXException, RemoteException
	{
		// Allow the part to be added, based on the value of the sparepartautoadd attribute
		return getBoolean("sparepartautoadd");
	}

	public boolean sparePartExists(String assetnum, String siteid)
			throws MXException, RemoteException
	{
		// We need to check for this item,  and for any ALTITEMs.
		if (sparePartExists(getString("itemnum"), getString("itemsetid"), assetnum,
				siteid))
		{
			return true;
		}
		AltItemSetRemote altItemSet = (AltItemSetRemote) getMboSet("ALTITEM");
		if (altItemSet.isEmpty())
		{
			return false;
		} else
		{
			int mboIndex = 0;
			boolean found = false;
			AltItemRemote altItemMbo = null;
			while (!found
					&& (altItemMbo = (AltItemRemote) altItemSet
							.getMbo(mboIndex)) != null)
			{
				if (sparePartExists(altItemMbo.getString("altitemnum"),
						getString("itemsetid"), assetnum, siteid))
				{
					found = true;
				}
				mboIndex++;
			}
			return found;
		}
	}

	/**
	 * The named set has an empty where clause, so it is used only to add the row. The new spare
	 * part has quantity 0 and is returned unsaved.
	 */
	public MboRemote addSparePart(String assetnum, String siteid)
			throws MXException, RemoteException
	{
		SparePartSetRemote spSet;
		Mbo cthis = (Mbo) this;
		spSet = (SparePartSetRemote) cthis.getMboSet("$CreateSparePart"
				+ getString("itemnum") + getString("itemsetid") + assetnum,
				"SPAREPART", "");
		SparePart spMbo = (SparePart) spSet.add();
		spMbo.setValue("itemnum", getString("itemnum"), 2L);
		spMbo.setValue("itemsetid", getString("itemsetid"), 2L);
		spMbo.setValue("siteid", siteid, 2L);
		spMbo.setValue("assetnum", assetnum, 2L);
		spMbo.setValue("quantity", 0.0, 2L);
		return spMbo;
	}

	public void applyIAS(MboRemote applyToMbo)
			throws MXException, RemoteException
	{
		Mbo cthis = (Mbo) this;
		// The query selects the top structure whose itemid equals the item number and whose parent
		// is null. Only the first row is used; if there is none, nothing is applied.
		MboSetRemote structSet = cthis.getMboSet("$ITEMSTRUCT", "ITEMSTRUCT",
				"itemnum = :itemnum and itemid = :itemnum and itemsetid = :itemsetid and parent is null");
		if (!structSet.isEmpty())
		{ // assuming there is only one top.
			MboRemote structMbo = structSet.getMbo(0);
			((ItemStructRemote) (structMbo)).applyIAS(applyToMbo, this);
		}
	}

	public MboSetRemote createItemSpecSet()
			throws MXException, RemoteException
	{
		// Without a classification there is nothing to build and null is returned.
		if (isNull("classstructureid"))
		{
			return null;
		}

		SqlFormat sqf = new SqlFormat(
				this,
				"itemnum = :itemnum and classstructureid = :classstructureid and itemsetid = :itemsetid");
		MboSetRemote itemSpecSet = this.getMboSet("$ITEMSPEC"
				+ getString("itemnum") + getString("itemsetid"), "ITEMSPEC",
				sqf.format());
		// Existing ITEMSPEC rows for this item and classification are returned unchanged, so
		// repeated calls do not add duplicates.
		if (!itemSpecSet.isEmpty())
		{
			return itemSpecSet;
		}
		SqlFormat sqf1 = new SqlFormat(this, "classstructureid = :classstructureid");
		MboSetRemote classSpecSet = this.getMboSet("$CLASSSPEC"
				+ getString("itemnum") + getString("itemsetid"), "CLASSSPEC",
				sqf1.format());
		// A classification with no CLASSSPEC rows closes the lookup set and throws
		// classspecnotfound with the classstructureid.
		if (classSpecSet.isEmpty())
		{
			Object params[] =
			{
				getString("classstructureid"),
			};
			classSpecSet.close();
			throw new MXApplicationException("item", "classspecnotfound",
					params);

		} else
		{
			MboRemote classSpecMbo = classSpecSet.getMbo(0);
			MboRemote newMbo = null;
			int i = 0;
			// The do-while is entered with a non-null first row because the empty case threw
			// above. It creates one ITEMSPEC per CLASSSPEC row, copying attribute, sequence, CS01
			// to CS05 into IS01 to IS05, unit and orgid.
			do
			{
				newMbo = itemSpecSet.add();
				newMbo.setValue("ITEMNUM", getString("itemnum"),
						2L);
				newMbo.setValue("ITEMSETID", getString("itemsetid"),
						2L);
				newMbo.setValue("ROTATING", getBoolean("ROTATING"),
						2L);
				newMbo.setValue("CLASSSTRUCTUREID", getString("classstructureid"),
						2L);
				newMbo.setValue("ASSETATTRID", classSpecMbo
						.getString("assetattrid"), 2L);
				newMbo.setValue("DISPLAYSEQUENCE", classSpecMbo
						.getString("itemsequence"), 2L);
				newMbo.setValue("IS01", classSpecMbo.getString("CS01"),
						2L);
				newMbo.setValue("IS02", classSpecMbo.getString("CS02"),
						2L);
				newMbo.setValue("IS03", classSpecMbo.getString("CS03"),
						2L);
				newMbo.setValue("IS04", classSpecMbo.getString("CS04"),
						2L);
				newMbo.setValue("IS05", classSpecMbo.getString("CS05"),
						2L);
				newMbo.setValue("MEASUREUNITID", classSpecMbo
						.getString("measureunitid"), 2L);
				newMbo.setValue("orgid", classSpecMbo
						.getString("orgid"), 2L);
				i++;
				// Advancing past the last row yields null and ends the loop.
				classSpecMbo = classSpecSet.getMbo(i);
			} while (classSpecMbo != null);
			classSpecSet.reset();
		}
		return itemSpecSet;
	}

	/**
	 * This method checks to see if a sparepart with these keys exists or not.
	 */
	private boolean sparePartExists(String itemnum, String itemsetid,
			String assetnum, String siteid)
					throws MXException, RemoteException
	{
		// Builds a four-key lookup on SPAREPART; the result is true when at least one matching row
		// exists.
		SqlFormat sqf = new SqlFormat(this,
				"itemnum = :1 and assetnum = :2 and itemsetid = :3 and siteid =:4");
		sqf.setObject(1, "SPAREPART", "itemnum", itemnum);
		sqf.setObject(2, "SPAREPART", "assetnum", assetnum);
		sqf.setObject(3, "SPAREPART", "itemsetid", itemsetid);
		sqf.setObject(4, "SPAREPART", "siteid", siteid);
		SparePartSetRemote spSet = (SparePartSetRemote) ((Mbo) this)
				.getMboSet("$getSparePart" + itemnum + itemsetid + assetnum,
						"SPAREPART", sqf.format());
		return !spSet.isEmpty();
	}

	/**
	 * Generates the description automatically by calling the
	 * AssetCatalogService.generateDescription method.
	 */
	public void updateDesc()
			throws MXException, RemoteException
	{
		// The description is regenerated only when the item has a classification with a
		// CLASSSTRUCTURE record, and it is replaced only when the service returns a non-null
		// string.
		if (isNull("classstructureid"))
		{
			return;
		}

		ClassStructureSetRemote clsSet = (ClassStructureSetRemote) getMboSet("CLASSSTRUCTURE");
		if (clsSet.isEmpty())
		{
			return;
		}

		ClassStructureRemote classMbo = (ClassStructureRemote) clsSet.getMbo(0);
		SpecificationMboSetRemote specSet = (SpecificationMboSetRemote) getMboSet("ITEMSPECCLASS");
		AssetCatalogServiceRemote assetService = (AssetCatalogServiceRemote) ((AppService) getMboServer())
				.getMXServer().lookup("ASSETCATALOG");
		String desc = assetService
				.generateDescription(classMbo, specSet);
		if (desc != null)
		{
			setValue("description", desc, 2L);
		}
	}

	public void updateRelatedObjects(String newStatus, Date date, String memo)
			throws MXException, RemoteException
	{
		// update the itemorginfo table
		ItemOrgInfoSetRemote itemOrgInfoSet = (ItemOrgInfoSetRemote) getMboSet(
				"ITEMORGINFO");
		if (!itemOrgInfoSet.isEmpty())
		{
			int i = 0;
			ItemOrgInfoRemote itemOrgInfo = null;
			// For each org-info row: if its stored status already equals newStatus, or it is
			// internally OBSOLETE, the cascade moves to inventory; otherwise the org-info row
			// itself changes status with rolldown true. Example: target ACTIVE with org A at
			// ACTIVE and org B at PLANNING sends A to the inventory pass and changes B.
			while ((itemOrgInfo = (ItemOrgInfoRemote) itemOrgInfoSet
					.getMbo(i++)) != null)
			{
				String currentMaxStatus = getTranslator().toInternalString(
						"ITEMSTATUS", itemOrgInfo.getString("status"));
				if (itemOrgInfo.getString("status").equals(newStatus)
						|| currentMaxStatus.equals("OBSOLETE"))
				{
					InventorySetRemote invSet = (InventorySetRemote) getMboSet(
							"INVENTORY");
					if (!invSet.isEmpty())
					{
						int j = 0;
						InventoryRemote inv = null;
						while ((inv = (InventoryRemote) (invSet.getMbo(j++))) != null)
						{
							currentMaxStatus = getTranslator()
									.toInternalString("ITEMSTATUS",
											inv.getString("status"));
							// Inventory already at the target or already obsolete is skipped;
							// every other inventory record is moved to newStatus.
							if (inv.getString("status").equals(newStatus)
									|| currentMaxStatus.equals("OBSOLETE"))
							{
								continue;
							} else
							{
								inv.changeStatus(newStatus, date, memo);
							}
						}
					}

				} else
				{
					itemOrgInfo.changeStatus(newStatus, true, date, memo, 2L);
				}
			}
		}
	}

	public void appValidate()
			throws MXException, RemoteException
	{
		super.appValidate();

		// A rotating item may not carry a meter name; the check runs after the superclass
		// validation.
		if (getBoolean("rotating"))
		{
			if (!getString("metername").equals(""))
			{
				throw new MXApplicationException("item", "cannotattachmetername");
			}

		}
	}

	/**
	 * Order of work: condition-rate checks, then new-item or existing-item handling, then
	 * updateInvVendor, and finally super.save, so every change made here is part of the same save.
	 */
	public void save() throws MXException, RemoteException
	{

		// The check applies to new condition-enabled items and to items switched from not enabled
		// to enabled. It needs at least one ITEMCONDITION row, and OneAndOnlyOne100PercentRate
		// must not return 0.
		if (isConditionEnabled() && (toBeAdded() || !getMboValue("conditionenabled").getInitialValue().asBoolean()))
		{
			MboSetRemote itemCondSet = getMboSet("ITEMCONDITION");

			if (itemCondSet.isEmpty())
			{
				// if no item condition defined for item condition enabled, throw the exception
				throw new MXApplicationException("item", "noItemCondition");
			} else
			{
				// Confirm we have one and only one value with 100% condition rate
				int counter = ((ItemConditionSet) itemCondSet).OneAndOnlyOne100PercentRate();
				if (counter == 0)
				{
					// if no item condition with 100% condition rate in the itemcondition set, throw the exception
					throw new MXApplicationException("item", "noOneHundredPercent");
				}
			}

		}

		if (toBeAdded())
		{
			// For new items the description is generated only when a classification was set on the
			// record.
			if (getMboValue("classstructureid").isModified())
			{
				updateDesc();
			}
			// Now update the item number on the top ITEMSTRUCT
			if (topItemStruct != null)
			{
				topItemStruct.setValue("itemnum", this.getString("itemnum"),
						2L);
				topItemStruct.setValue("instance", 0,
						2L);
				topItemStruct.setValue("itemid", this.getString("itemnum"),
						2L);
			}
			// For a copy made by duplicate, the record at index 0 of this set is passed as the
			// item being duplicated.
			if (isNewDuplicatedItem && this.getThisMboSet().getMbo(0) != null)
			{
				MboRemote itemBeingDuplicated = this.getThisMboSet()
						.getMbo(0);

				duplicateItemStruct(this, itemBeingDuplicated);
			}
			// update itemorginfo table
			MboSetRemote itemOrgSet = getMboSet("ITEMORGINFO");
			MboSetRemote orgSet = getMboSet("ORGANIZATION");
			MboRemote org = null;
			// One ITEMORGINFO row per ORGANIZATION record, each with that organization's default
			// item status. Example: three organizations give three new rows.
			for (int i = 0; (org = orgSet
					.getMbo(i)) != null; i++)
			{
				MboRemote itemOrgInfoMbo = itemOrgSet.add();

				// orgid is first set to null with 11L and then assigned with 2L.
				itemOrgInfoMbo.setValueNull("orgid", 11L);
				itemOrgInfoMbo.setValue("orgid", org.getString("orgid"),
						2L);
				itemOrgInfoMbo.setValue("status",
						org.getString("dfltitemstatus"),
						2L);
			}
		} else
		{

			// For existing items, rework is triggered by a changed classification, or by a changed
			// description while ITEMSPECCLASS has unsaved changes.
			if (getMboValue("classstructureid").isModified()
					|| (getMboValue("description").isModified() && getMboSet("ITEMSPECCLASS")
							.toBeSaved()))
			{
				updateDesc();
				// propagate the classification to the rotating item's locations and assets
				MboRemote owner = getOwner();
				// Propagation is skipped only when the owner is a classification that is being
				// deleted.
				if (owner == null || !(owner instanceof ClassStructureRemote)
						|| !owner.toBeDeleted())
				{
					if (getBoolean("rotating"))
					{
						// Locations always receive the new classification (2L); assets receive it
						// (11L) only when the item has no specification rows in either relation.
						updateRotatingClassStructure(getMboSet("LOCATIONS"), 2L);

						MboSetRemote itemSpecSet = getMboSet("ITEMSPEC");
						MboSetRemote itemSpecClassSet = getMboSet("ITEMSPECCLASS");
						if (itemSpecSet.isEmpty() && itemSpecClassSet.isEmpty())
						{
							updateRotatingClassStructure(getMboSet("ASSET"), 11L);
						}
					}
				}

				// Old specs are reconciled only when the classification changed from a non-empty
				// value; a first-time classification skips processItemSpecSet.
				MboValue classMbv = getMboValue("classstructureid");
				if (classMbv.isModified()
						&& !classMbv.getInitialValue().asString().equals(""))
				{

					processItemSpecSet();
				}
			} else
			{

				if (getMboValue("rotating").isModified())
				{
					// Comparing with the initial value avoids useless updates. Example: rotating
					// flipped true to false and back to true is modified, but equals the initial
					// value, so no spec row is touched.
					if (getBoolean("rotating") != getMboValue("rotating")
							.getInitialValue().asBoolean())
					{
						// update the rotating flag on the item specifications
						MboSetRemote itemspecSet = getMboSet("ITEMSPECCLASS");
						MboRemote itemspec = null;
						for (int index = 0; (itemspec = itemspecSet
								.getMbo(index)) != null; index++)
						{
							itemspec.setValue("rotating", getBoolean("rotating"),
									2L);
						}
					}
				}
			}
			// Enabling condition tracking stamps the 100% condition code on every INVCOST and
			// INVBALANCES row of the item. Disabling it deletes the item conditions when any exist
			// or when it was enabled at load.
			if (getMboValue("conditionenabled").isModified())
			{
				//update the Balance and Cost set
				MboRemote itemcond = getOneHundredPercent(getMboSet("ITEMCONDITION"));
				//As the item condition enabled from unchecked to checked
				if (isConditionEnabled() && (!getMboValue("conditionenabled").getInitialValue().asBoolean()))
				{
					MboSetRemote invCostSet = getMboSet("$invcostsetforItem" + getString("itemnum"), "INVCOST",
							"itemnum=:itemnum and itemsetid=:itemsetid");
					doConditionEnabled(itemcond.getString("conditioncode"), invCostSet);

					MboSetRemote invBalSet = getMboSet("invbalsetforItem" + getString("itemnum"), "INVBALANCES",
							"itemnum=:itemnum and itemsetid=:itemsetid");

					doConditionEnabled(itemcond.getString("conditioncode"), invBalSet);
				} else if ((!isConditionEnabled()) && ((!getMboSet("ITEMCONDITION").isEmpty())
						|| getMboValue("conditionenabled").getInitialValue().asBoolean()))
				{
					//clean-up all the ITEMCONDITION
					MboSetRemote itemcondSet = getMboSet("ITEMCONDITION");
					itemcondSet.deleteAll(2L);

				}
			}

		}// else

		// update the invvendor table
		updateInvVendor();

		super.save();
	}

	private void doConditionEnabled(String conditionCode, MboSetRemote mboSet)
			throws MXException, RemoteException
	{
		MboRemote mbo = null;
		// The loop runs until getMbo returns null, writing the code with 11L on every row.
		for (int index = 0; (mbo = mboSet.getMbo(index)) != null; index++)
		{
			mbo.setValue("conditioncode", conditionCode, 11L);
		}
	}

	private void updateRotatingClassStructure(MboSetRemote mboSet,
			long accessModifier)
					throws MXException, RemoteException
	{
		MboRemote mbo = null;
		// Each row receives this item's current classstructureid with the given access modifier.
		for (int index = 0; (mbo = mboSet.getMbo(index)) != null; index++)
		{
			mbo.setValue("classstructureid",
					getString("classstructureid"), accessModifier);
		}
	}

	public void appendDescription(String descSpec)
			throws MXException, RemoteException
	{
		// Null or empty fragments are ignored and do not use up the first-call step.
		if (descSpec == null || descSpec.equals(""))
		{
			return;
		}

		// The first non-empty call replaces the description with the class description. Later
		// calls append ", " and the fragment. Example: class text PUMP and fragments 10HP then
		// STEEL give "PUMP, 10HP, STEEL".
		if (firstTimetoGenerateDesc)
		{
			// The flag is cleared before the lookup. If no class record exists, descClass stays
			// null, and this and every later call leave the description alone.
			firstTimetoGenerateDesc = false;

			ClassStructureSetRemote clsSet = (ClassStructureSetRemote) getMboSet("CLASSSTRUCTURE");
			if (clsSet.isEmpty())
			{
				return;
			}

			ClassStructureRemote classMbo = (ClassStructureRemote) clsSet.getMbo(0);
			descClass = classMbo.genClassstructureDesc();
			if (descClass != null && !descClass.equals(""))
			{
				setValue("description", descClass, 2L);
			}
		}
		if (descClass != null)
		{
			setValue("description", getString("description") + ", "
					+ descSpec, 2L);
		}
	}

	// Used to guard against duplicate calling of autoKey()
	// in autoKeyItemnum above.
	private boolean itemAutoKeyed = false;

	// guards against generating the class part of the description twice
	private boolean firstTimetoGenerateDesc = true;

	/**
	 * Null until the first appendDescription call finds a class record; non-null enables
	 * appending, even when the generated text was empty.
	 */
	private String descClass = null;

	public void generateAutoKey()
			throws RemoteException, MXException
	{
		// Only a record being added may get a generated number; existing records throw
		// CantGenAutoKey with the object name. There is no once-only guard as in autoKeyItemnum.
		if (toBeAdded())
		{
			getMboValue("itemnum").autoKey();
		} else
		{
			Object[] param =
			{
				getName(),
			};
			throw new MXAccessException("access",
					"CantGenAutoKey", param);
		}
	}

	public MboSetRemote generateItemSpec()
			throws RemoteException, MXException
	{
		// Without a classification null is returned and no rows are added.
		if (isNull("classstructureid"))
		{
			return null;
		}

		MboSetRemote classSpecSet = getMboSet("CLASSSPEC");
		// Sort by the itemsequence.
		classSpecSet.setOrderBy("itemsequence asc");
		SpecificationMboSetRemote itemspecSet = (SpecificationMboSetRemote) getMboSet("ITEMSPECCLASS");
		MboRemote classSpec;
		SpecificationMboRemote itemspec = null;
		int i = 0;
		while ((classSpec = classSpecSet.getMbo(i)) != null)
		{
			// Only class attributes marked useinitemspec produce a row, appended at the end of
			// ITEMSPECCLASS. Existing rows are not checked, so each call appends again.
			if (classSpec.getBoolean("useinitemspec"))
			{
				itemspec = (SpecificationMboRemote) itemspecSet.addAtEnd();
				itemspec.addDetailInfor(this, classSpec);
				((SpecificationMbo) itemspec).setALNOrNUMReadOnly();
				itemspec.setValue("orgid", classSpec
						.getString("orgid"), 2L);
			}
			i++;
		}
		classSpecSet.reset();

		return itemspecSet;
	}

	// Deletes the item specs of the old classification and keeps those whose
	// attribute also appears in the new classification
	public void processItemSpecSet()
			throws MXException, RemoteException
	{
		// Marks every old ITEMSPEC row for deletion, then rescues rows whose attribute carries
		// over. Example: old class C1 with COLOR and new class C2 with COLOR and SIZE keep the old
		// COLOR row, filled with the new row's values, while the new COLOR row is deleted and the
		// SIZE row stays.
		MboSetRemote itemspecDeleteSet = getMboSet("ITEMSPEC");
		if (itemspecDeleteSet.isEmpty())
		{
			return;
		}

		// Returning early on an empty ITEMSPEC set means new spec rows are left untouched when
		// there is nothing to reconcile.
		itemspecDeleteSet.deleteAll(2L);

		MboSetRemote itemspecNewSet = getMboSet("ITEMSPECCLASS");
		if (itemspecNewSet.isEmpty())
		{
			return;
		}

		MboRemote newItemSpec = null;
		int i = 0;
		while ((newItemSpec = itemspecNewSet.getMbo(i)) != null)
		{
			MboRemote itemSpecDelete = itemAndAttributeExists(newItemSpec,
					itemspecDeleteSet);
			if (itemSpecDelete != null)
			{
				// The old row is restored and the new one deleted before copying, so
				// copyAttributes writes onto the surviving row.
				itemSpecDelete.undelete();
				newItemSpec.delete(2L);
				copyAttributes(itemSpecDelete, newItemSpec);
			}
			i++;
		}
	}

	private MboRemote itemAndAttributeExists(MboRemote newItemSpec,
			MboSetRemote itemSpecDeleteSet)
					throws MXException, RemoteException
	{
		// Iterate over all the itemspecs being
		// deleted.
		MboRemote itemSpecDelete = null;
		// Only rows marked for deletion whose assetattrid matches and whose classstructureid
		// differs qualify. The first match is returned and null means none.
		for (int i = 0; i < itemSpecDeleteSet.count(); i++)
		{
			itemSpecDelete = itemSpecDeleteSet.getMbo(i);
			if (itemSpecDelete != null && itemSpecDelete.toBeDeleted()
					&& itemSpecDelete.getString("assetattrid").equals(
							newItemSpec.getString("assetattrid"))
							&& !itemSpecDelete.getString("classstructureid").equals(
									newItemSpec.getString("classstructureid")))
			{
				return itemSpecDelete;
			}
		}
		return null;
	}

	/**
	 * Keys are set with 2L, classification, audit, unit, section and sequence with 11L, and
	 * numvalue with 3L. A null aln or num value on the source is copied as a null.
	 */
	private void copyAttributes(MboRemote itemSpecUndeleted,
			MboRemote newItemSpecDeleted)
					throws MXException, RemoteException
	{

		itemSpecUndeleted.setValue("itemnum", getString("itemnum"),
				2L);
		itemSpecUndeleted.setValue("itemsetid", getString("itemsetid"),
				2L);
		itemSpecUndeleted.setValue("classstructureid",
				getString("classstructureid"), 11L);

		Date systemDate = ((AppService) getMboServer()).getMXServer()
				.getDate();
		itemSpecUndeleted.setValue("CHANGEDATE", systemDate, 11L);
		itemSpecUndeleted.setValue("CHANGEBY", getUserInfo().getUserName(),
				11L);
		itemSpecUndeleted.setValue("rotating", getBoolean("rotating"),
				11L);
		itemSpecUndeleted.setValue("measureunitid",
				newItemSpecDeleted.getString("measureunitid"), 11L);
		itemSpecUndeleted.setValue("section", newItemSpecDeleted
				.getString("section"), 11L);
		itemSpecUndeleted.setValue("DISPLAYSEQUENCE", newItemSpecDeleted
				.getDouble("DISPLAYSEQUENCE"), 11L);

		if (!newItemSpecDeleted.isNull("alnvalue"))
		{
			itemSpecUndeleted.setValue("alnvalue", newItemSpecDeleted
					.getString("alnvalue"), 11L);
		} else
		{
			itemSpecUndeleted.setValueNull("alnvalue", 11L);
		}

		if (!newItemSpecDeleted.isNull("numvalue"))
		{
			itemSpecUndeleted.setValue("numvalue", newItemSpecDeleted
					.getDouble("numvalue"), 3L);
		} else
		{
			itemSpecUndeleted.setValueNull("numvalue", 11L);
		}

		itemSpecUndeleted.setValue("IS01", newItemSpecDeleted.getString("IS01"),
				2L);
		itemSpecUndeleted.setValue("IS02", newItemSpecDeleted.getString("IS02"),
				2L);
		itemSpecUndeleted.setValue("IS03", newItemSpecDeleted.getString("IS03"),
				2L);
		itemSpecUndeleted.setValue("IS04", newItemSpecDeleted.getString("IS04"),
				2L);
		itemSpecUndeleted.setValue("IS05", newItemSpecDeleted.getString("IS05"),
				2L);

	}

	public void clearClassification()
			throws RemoteException, MXException
	{
		// Specification rows are deleted before classstructureid is set to null with access 18L.
		getMboSet("ITEMSPEC").deleteAll(2L);
		setValueNull("classstructureid", 18L);
	}

	/*************************** Code to Erase Special Order Items **************************/
	public boolean removeSpecialOrderItems(Vector storeLoc)
			throws MXException, RemoteException
	{
		// Only allowed when the item is not owned by another object
		if (getOwner() != null)
		{
			// Only callable on an item loaded on its own, not through an owning object.
			throw new MXApplicationException("item", "fromitemserviceonly");
		}

		// The result is true only when every inventory row is a special-order row in one of the
		// given stores and can be deleted. Each qualifying row that passes canDelete is deleted
		// whatever the result. An item with no inventory returns false.
		boolean removeItem = true;

		MboSetRemote specialorderInv = getMboSet("INVENTORY");
		int i = 0;

		Inventory invObj = (Inventory) (specialorderInv.getMbo(i));

		// The special-order category is the external value the translator gives for the internal
		// SP.
		String stockCategory = MXServer.getMXServer().getMaximoDD()
				.getTranslator().toExternalDefaultValue("CATEGORY", "SP",
						invObj);
		if (invObj == null)
		{
			removeItem = false;
		}
		while (invObj != null)
		{
			if (invObj.getString("category")
					.equalsIgnoreCase(stockCategory)
					&& storeLoc.contains(invObj.getString("location")))
			{
				try
				{
					invObj.canDelete();
				} catch (MXException me)
				{
					// A row that fails canDelete is kept, the result becomes false, and the loop
					// moves on to the next row.
					removeItem = false;
					i++;
					invObj = (Inventory) (specialorderInv.getMbo(i));
					continue;
				}
				invObj.delete(2L);
			} else
			{
				removeItem = false;
			}
			i++;
			invObj = (Inventory) (specialorderInv.getMbo(i));
		}
		return removeItem;
	}

	/********************** Update Invres codes after commoditygroup change **********************/
	protected void modifyCommodityGroup()
			throws MXException, RemoteException
	{
		// getInstanciatedMboSet gives null when the inventory relation has not been loaded; for a
		// new item that means no inventory to update yet.
		MboSetRemote inventorySet = getInstanciatedMboSet("INVENTORY");
		// this request might come while inventory is being created for this item;
		// in that case the proper invres code is picked up when the inventory is created
		if (toBeAdded() && inventorySet == null)
		{
			return;
		}
		String defaultGroup = "INVRESCODE";
		String commodityGroup = getString("commoditygroup");
		FinancialServiceRemote fsr = (FinancialServiceRemote) ((AppService) getMboServer())
				.getMXServer().lookup("FINANCIAL");
		inventorySet = getMboSet("INVENTORY");
		MboRemote inventory = null;
		for (int i = 0; (inventory = inventorySet.getMbo(
				i)) != null; i++)
		{
			// Each inventory row gets the INVRESCODE default for the new commodity group and its
			// own org, merged into its current GL account by TransactionGLMerger.
			TransactionGLMerger glm = new TransactionGLMerger((Mbo) inventory);
			// get invdefault code according to orgid attibute value and then replace the
			// new segments which have been defined in the commoditygroup
			String invResCode = fsr.getAccountDefaults(getUserInfo(),
					defaultGroup, commodityGroup, inventory.getString("orgid"));
			String glAccount = glm.mergedGL(invResCode, inventory
					.getString("glaccount"));
			inventory.setValue("glaccount", glAccount, 2L);
		}
	}

	public MboRemote getOneHundredPercent()
			throws MXException, RemoteException
	{

		// Not condition enabled gives null; otherwise the first row of the ITEMCONDITION_FULL
		// relation, or null when it is empty.
		if (!isConditionEnabled())
		{
			return null;
		}
		MboSetRemote itemdCondSet = getMboSet("ITEMCONDITION_FULL");
		return itemdCondSet.getMbo(0);

	}

	MboRemote getOneHundredPercent(MboSetRemote itemCondSet)
			throws MXException, RemoteException
	{
		// Scans the given set for the first row whose condrate is exactly 100; none found, or not
		// condition enabled, gives null.
		if (!isConditionEnabled())
		{
			return null;
		}
		int index = 0;
		MboRemote mbo = null;
		while ((mbo = (MboRemote) itemCondSet.getMbo(index)) != null)
		{
			if (mbo.getInt("condrate") == 100)
			{
				return mbo;
			}
			index++;
		}
		return null;
	}

	/**
	 * Both start as empty strings and change only through setThisComponentsKitAndDefaultBin; they
	 * are never persisted by this class.
	 */
	private String kitNum = "";
	private String defaultBin = "";

	/**
	 * Stores the kit and default bin of this item when it is used as a kit component.
	 */
	public void setThisComponentsKitAndDefaultBin(String kitNum, String defaultBin)
			throws MXException, RemoteException

	{
		this.kitNum = kitNum;
		this.defaultBin = defaultBin;
	}

	public String getThisComponentsKit()
			throws MXException, RemoteException

	{
		return kitNum;
	}

	public String getThisComponentsDefaultBin()
			throws MXException, RemoteException

	{
		return defaultBin;
	}

	/**
	 * @return the internal value of the itemtype attribute on the item MBO.
	 */
	public String getInternalItemType()
			throws MXException, RemoteException

	{
		// Translates the stored itemtype to its internal value in the context of this record.
		String itemType = getString("itemtype");
		return getTranslator().toInternalString("ITEMTYPE", itemType, this);
	}

	/**
	 * @return true if an open work order uses this item else false
	 */

	public boolean checkWOExists() throws MXException, RemoteException
	{
		// True as soon as any work order reached through WPITEM has an internal status other than
		// COMP and CLOSE; no WPITEM rows, or only completed or closed orders, give false.
		MboSetRemote wpItemSet = getMboSet("WPITEM");
		if (!wpItemSet.isEmpty())
		{
			WPItemRemote wpItem = null;
			int i = 0;
			while ((wpItem = (WPItemRemote) wpItemSet.getMbo(i)) != null)
			{
				WOSetRemote woSet = (WOSetRemote) wpItem.getMboSet("WORKORDER");
				if (!woSet.isEmpty())
				{
					WORemote wo = null;
					int j = 0;
					while ((wo = (WORemote) woSet.getMbo(j)) != null)
					{
						String woStatus = wo.getString("status");
						if (!(getTranslator().toInternalString("WOSTATUS", woStatus).equals("COMP")))
						{
							if (!(getTranslator().toInternalString("WOSTATUS", woStatus).equals("CLOSE")))
							{
								return true;
							}
						}
						j++;
					}
				}
				i++;
			}
		}
		return false;
	}

	public boolean checkInvBalancesExists() throws MXException, RemoteException
	{
		// Any balance row counts, including rows with zero balance.
		MboSetRemote invBalSet = getMboSet("INVBALANCES");
		if (!invBalSet.isEmpty())
		{
			return true;
		}
		return false;
	}

	public boolean checkAssetExists() throws MXException, RemoteException
	{
		MboSetRemote assetSet = getMboSet("ASSET");
		if (!assetSet.isEmpty())
		{
			return true;
		}
		return false;
	}

	public boolean checkJPExists() throws MXException, RemoteException
	{
		// True when any job plan reached through JOBITEM is not internally INACTIVE.
		MboSetRemote jobItemSet = getMboSet("JOBITEM");
		if (!jobItemSet.isEmpty())
		{
			JobItemRemote jobItem = null;
			int i = 0;
			while ((jobItem = (JobItemRemote) jobItemSet.getMbo(i)) != null)
			{
				JobPlanSetRemote jobPlanSet = (JobPlanSetRemote) jobItem.getMboSet("JOBPLAN");
				if (!jobPlanSet.isEmpty())
				{
					JobPlanRemote jobPlan = null;
					int j = 0;
					while ((jobPlan = (JobPlanRemote) jobPlanSet.getMbo(j)) != null)
					{
						String woStatus = jobPlan.getString("status");
						if (!(getTranslator().toInternalString("JOBPLANSTATUS", woStatus).equals("INACTIVE")))
						{
							return true;
						}

						j++;
					}
				}
				i++;
			}
		}
		return false;
	}

	public boolean checkMRExists() throws MXException, RemoteException
	{
		// True when any MR reached through MRLine is neither internally CLOSE nor CAN.
		MboSetRemote mrLineSet = getMboSet("MRLine");
		if (!mrLineSet.isEmpty())
		{
			MRLineRemote mrLine = null;
			int i = 0;
			while ((mrLine = (MRLineRemote) mrLineSet.getMbo(i)) != null)
			{
				MRSetRemote mrSet = (MRSetRemote) mrLine.getMboSet("MR");
				if (!mrSet.isEmpty())
				{
					MRRemote mr = null;
					int j = 0;
					while ((mr = (MRRemote) mrSet.getMbo(j)) != null)
					{
						String mrStatus = mr.getString("status");
						if (!(getTranslator().toInternalString("MRSTATUS", mrStatus).equals("CLOSE")))
						{
							if (!(getTranslator().toInternalString("MRSTATUS", mrStatus).equals("CAN")))
							{
								return true;
							}
						}
						j++;
					}
				}
				i++;
			}
		}
		return false;
	}

	public boolean checkPRExists() throws MXException, RemoteException
	{
		// True when any PR reached through PRLine is neither internally COMP nor CAN.
		MboSetRemote prLineSet = getMboSet("PRLine");
		if (!prLineSet.isEmpty())
		{
			PRLineRemote prLine = null;
			int i = 0;
			while ((prLine = (PRLineRemote) prLineSet.getMbo(i)) != null)
			{
				PRSetRemote prSet = (PRSetRemote) prLine.getMboSet("PR");
				if (!prSet.isEmpty())
				{
					PRRemote pr = null;
					int j = 0;
					while ((pr = (PRRemote) prSet.getMbo(j)) != null)
					{
						String prStatus = pr.getString("status");
						if (!(getTranslator().toInternalString("PRSTATUS", prStatus).equals("COMP")))
						{
							if (!(getTranslator().toInternalString("PRSTATUS", prStatus).equals("CAN")))
							{
								return true;
							}
						}
						j++;
					}
				}
				i++;
			}
		}
		return false;
	}

	public boolean checkPOExists() throws MXException, RemoteException
	{
		// True when any PO reached through POLine is neither internally CLOSE nor CAN.
		MboSetRemote poLineSet = getMboSet("POLine");
		if (!poLineSet.isEmpty())
		{
			POLineRemote poLine = null;
			int i = 0;
			while ((poLine = (POLineRemote) poLineSet.getMbo(i)) != null)
			{
				POSetRemote poSet = (POSetRemote) poLine.getMboSet("PO");
				if (!poSet.isEmpty())
				{
					PORemote po = null;
					int j = 0;
					while ((po = (PORemote) poSet.getMbo(j)) != null)
					{
						String poStatus = po.getString("status");
						if (!(getTranslator().toInternalString("POSTATUS", poStatus).equals("CLOSE")))
						{
							if (!(getTranslator().toInternalString("POSTATUS", poStatus).equals("CAN")))
							{
								return true;
							}
						}
						j++;
					}
				}
				i++;
			}
		}
		return false;
	}

	public boolean checkContractExists() throws MXException, RemoteException
	{
		// True when any contract reached through ContractLine is not internally CLOSE, CAN or
		// REVISE.
		MboSetRemote contractLineSet = getMboSet("ContractLine");
		if (!contractLineSet.isEmpty())
		{
			ContractLineRemote contractLine = null;
			int i = 0;
			while ((contractLine = (ContractLineRemote) contractLineSet.getMbo(i)) != null)
			{
				ContractSetRemote contractSet = (ContractSetRemote) contractLine.getMboSet("CONTRACT");
				if (!contractSet.isEmpty())
				{
					ContractRemote contract = null;
					int j = 0;
					while ((contract = (ContractRemote) contractSet.getMbo(j)) != null)
					{
						String contractStatus = contract.getString("status");
						if (!(getTranslator().toInternalString("CONTRACTSTATUS", contractStatus).equals("CLOSE")))
						{
							if (!(getTranslator().toInternalString("CONTRACTSTATUS", contractStatus).equals("CAN")))
							{
								if (!(getTranslator().toInternalString("CONTRACTSTATUS", contractStatus).equals("REVISE")))
								{
									return true;
								}
							}
						}
						j++;
					}
				}
				i++;
			}
		}
		return false;
	}

	public boolean checkCIExists() throws MXException, RemoteException
	{
		MboSetRemote ciSet = getMboSet("CI");
		if (!ciSet.isEmpty())
		{
			return true;
		}
		return false;
	}

	/**
	 * @param status new status value
	 */
	public void changeStatus(String status, Date date, String memo, long accessModifier)
			throws MXException, RemoteException
	{
		// Delegates with rolldown false; the five-argument form still forces a roll-down when the
		// target is OBSOLETE.
		changeStatus(status, false, date, memo, accessModifier);
	}

	public void changeStatus(String status, boolean rolldown,
			Date date, String memo, long accessModifier)
					throws MXException, RemoteException
	{
		// An internal OBSOLETE target forces rolldown. The flag is stored before validation so
		// isRollDown reports it while the change runs. After the status is set, related objects
		// are updated only for a roll-down. Any Throwable is wrapped in StatusChangeFailure with
		// the item number and the requested status.
		MXException caughtException = null;
		Object[] params =
		{
				getString("ITEMNUM"), status,
		};
		try
		{
			String desiredMaxStatus = getTranslator().toInternalString(
					"ITEMSTATUS", status);
			if (desiredMaxStatus.equals("OBSOLETE"))
			{
				rolldown = true;
			}

			// Setting this indicates that we are inside a rolldown scenario.
			rollChangeStatus = rolldown;

			// Now do the validation check
			validateChangeStatus(status, rolldown, date, memo);

			// Change the actual status
			super.changeStatus(status, date, memo, accessModifier);
			if (rolldown)
			{
				updateRelatedObjects(status, date, memo);
			}
		} catch (Throwable thrownObject)
		{
			caughtException = new MXApplicationException("item",
					"StatusChangeFailure", params, thrownObject);
			throw caughtException;
		}
	}

	public void validateChangeStatus(String status, boolean rolldown,
			Date date, String memo)
					throws MXException, RemoteException
	{
		// The handler validates the move from the current status. For a roll-down, each org-info
		// row not already at the target internal status, and not obsolete, is validated with
		// rolldown true.
		ItemStatusHandler itemStatusHandler = (ItemStatusHandler) getStatusHandler();
		// A new Target must be valid
		itemStatusHandler.validateChangeStatus(getString("Status"), status,
				date, memo);

		// check changes to dependent objects
		if (rolldown)
		{
			ItemOrgInfoSetRemote itemOrgInfoSet = (ItemOrgInfoSetRemote) getMboSet(
					"ITEMORGINFO");
			if (!itemOrgInfoSet.isEmpty())
			{
				int i = 0;
				ItemOrgInfoRemote itemOrgInfo = null;
				while ((itemOrgInfo = (ItemOrgInfoRemote) itemOrgInfoSet
						.getMbo(i++)) != null)
				{
					String currentMaxStatus = getTranslator().toInternalString(
							"ITEMSTATUS", itemOrgInfo.getString("status"));
					String desiredMaxStatus = getTranslator().toInternalString(
							"ITEMSTATUS", status);
					if (currentMaxStatus.equals(desiredMaxStatus)
							|| currentMaxStatus.equals("OBSOLETE"))
					{
						continue;
					} else
					{
						itemOrgInfo.validateChangeStatus(status, true, date,
								memo);
					}
				}
			}
		}
	}

	public boolean isPendobs()
			throws MXException, RemoteException
	{
		// Compares internal values, so site-specific synonyms of PENDOBS, OBSOLETE or PLANNING are
		// recognised by these three checks.
		String curStatus = getTranslator().toInternalString(
				"ITEMSTATUS", getString("status"));
		return curStatus.equals("PENDOBS");
	}

	public boolean isObsolete()
			throws MXException, RemoteException
	{
		String curStatus = getTranslator().toInternalString(
				"ITEMSTATUS", getString("status"));
		return curStatus.equals("OBSOLETE");
	}

	public boolean isPlanning()
			throws MXException, RemoteException
	{
		String curStatus = getTranslator().toInternalString(
				"ITEMSTATUS", getString("status"));
		return curStatus.equals("PLANNING");
	}

	/**
	 * Reports the rolldown value stored by the last changeStatus call on this instance; false
	 * before any call.
	 */
	public boolean isRollDown()
	{
		return rollChangeStatus;
	}

	private boolean rollChangeStatus = false;

	public void updateInvVendor()
			throws MXException, RemoteException
	{
		// Called from every save; copies the item's itemtype onto each INVVENDOR row with access
		// 11L.
		InvVendorSetRemote invVendorSet = (InvVendorSetRemote) getMboSet(
				"INVVENDOR");
		if (!invVendorSet.isEmpty())
		{
			InvVendorRemote invVendor = null;
			int i = 0;
			while ((invVendor = (InvVendorRemote) invVendorSet.getMbo(i++)) != null)
			{
				invVendor.setValue("itemtype", getString("itemtype"),
						11L);
			}
		}
	}
}

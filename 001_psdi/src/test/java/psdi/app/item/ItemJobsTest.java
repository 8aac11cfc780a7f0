/*
 * Tests items and their organization rows through MXServer on the same in-memory H2 database URL
 * that the invoice tests use. start() seeds the organization IT9O, its site, item set, storeroom,
 * commodity-group account default, GL layout and the user IT9U only if IT9O is missing, then
 * builds UserInfo for IT9U on every run. newItem saves a new item and returns it read again
 * through fetch. The tests then call item methods, save through getThisMboSet, and check the
 * stored rows with query.
 */
package psdi.app.item;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.security.ConnectionKey;
import psdi.security.UserInfo;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;

/**
 * The jobs of items and their organization values, each through MXServer on the shipped script:
 * an organization IT9O (site IT9S, item set IT9SET) and a user IT9U whose default site it is.
 */
public class ItemJobsTest {

	static MXServer s;
	static UserInfo ui;

	@BeforeClass
	public static void start() throws Exception {
		System.setProperty("mxe.db.url", "jdbc:h2:mem:psditest;MODE=Oracle;NON_KEYWORDS=VALUE;DB_CLOSE_DELAY=-1");
		s = MXServer.getMXServer();
		// The inserts run once per database; the UserInfo after the block is built on every run.
		if (query("select count(*) from organization where orgid = ?", "IT9O").equals("0")) {
			// PLANNING is the default item status in both the organization and the item set, which
			// the first test expects on a new item.
			exec("insert into organization (orgid, itemsetid, dfltitemstatus, basecurrency1) values ('IT9O', 'IT9SET', 'PLANNING', 'USD')");
			exec("insert into site (siteid, orgid) values ('IT9S', 'IT9O')");
			exec("insert into sets (setid, type, dfltitemstatus) values ('IT9SET', 'ITEM', 'PLANNING')");
			// IT9U has default site IT9S and belongs to MAXADMIN; all sets in these tests are
			// opened as this user.
			exec("insert into maxuser (userid, loginid, status, defsite) values ('IT9U', 'it9u', 'ACTIVE', 'IT9S')");
			exec("insert into groupuser (userid, groupname) values ('IT9U', 'MAXADMIN')");
			exec("insert into locations (location, siteid, orgid, type, controlacc) values ('IT9STORE', 'IT9S', 'IT9O', 'STOREROOM', '9000')");
			// The default account for commodity group CG1 in IT9O: 6100 in the first component and
			// question marks in the second.
			exec("insert into accountdefaults (dfltgroup, groupvalue, orgid, gldefault, accountdefaultsid) values ('INVRESCODE', 'CG1', 'IT9O', '6100-????', 1)");
			// Two GL components of 4 characters joined by '-'. Merging 6100-???? over 5000-0200
			// keeps the filled first component and the existing second one, which gives 6100-0200.
			exec("insert into glconfigure (orgid, glorder, glcomplength, delimiter) values ('IT9O', 0, 4, '-'), ('IT9O', 1, 4, null)");
		}
		ui = new UserInfo("IT9U");
	}

	/**
	 * Runs one statement and commits it; the connection is freed even when the statement fails.
	 */
	static void exec(String sql) throws Exception {
		DBManager dbm = s.getDBManager();
		ConnectionKey key = new ConnectionKey();
		Connection con = dbm.getConnection(key);
		try {
			con.createStatement().executeUpdate(sql);
			con.commit();
		} finally {
			dbm.freeConnection(key);
		}
	}

	/**
	 * Binds one string parameter and returns the first column of the first row, or null when no
	 * row matches.
	 */
	static String query(String sql, String param) throws Exception {
		DBManager dbm = MXServer.getMXServer().getDBManager();
		ConnectionKey key = new ConnectionKey();
		Connection con = dbm.getConnection(key);
		try {
			PreparedStatement ps = con.prepareStatement(sql);
			ps.setString(1, param);
			ResultSet rs = ps.executeQuery();
			return rs.next() ? rs.getString(1) : null;
		} finally {
			dbm.freeConnection(key);
		}
	}

	/** A new saved item of the item set, fetched again. */
	static Item newItem(String description) throws Exception {
		MboSetRemote items = s.getMboSet("ITEM", ui);
		// The default item set makes the new row part of IT9SET; the item number comes from the
		// new row and is read back after the save.
		items.setDefaultValue("itemsetid", "IT9SET");
		MboRemote item = items.add();
		item.setValue("description", description);
		items.save();
		return fetch(item.getString("itemnum"));
	}

	static Item fetch(String itemnum) throws Exception {
		// A new set filtered by number and by IT9SET; getMbo(0) gives the single match.
		MboSetRemote items = s.getMboSet("ITEM", ui);
		items.setWhere("itemnum = '" + itemnum + "' and itemsetid = 'IT9SET'");
		return (Item) items.getMbo(0);
	}

	@Test
	public void aNewItemGetsItsStatusStructureAndOneRowPerOrganization() throws Exception {
		Item item = newItem("Bearing");
		String itemnum = item.getString("itemnum");
		assertEquals("PLANNING", item.getString("status"));
		assertEquals("PLANNING", query("select status from itemorginfo where itemnum = ? and orgid = 'IT9O'", itemnum));
		// A new item gets a top row in its structure whose itemid is its own number, and an
		// organization row in IT9O with the default status.
		assertEquals(itemnum, query("select itemid from itemstruct where itemnum = ? and parent is null", itemnum));
		assertEquals(itemnum, item.getString("item_id"));
	}

	@Test
	public void addToStoreTakesTheOrganizationsDefaultAccountAndStatusRollsDownToIt() throws Exception {
		Item item = newItem("Valve");
		item.setValue("commoditygroup", "CG1");
		// The new inventory row takes the CG1 account default of IT9O and the storeroom's control
		// account 9000.
		MboRemote inv = item.addToStore("IT9STORE");
		assertEquals("6100-????", inv.getString("glaccount"));
		assertEquals("9000", inv.getString("controlacc"));
		item.getThisMboSet().save();
		try {
			// The store already holds the item after the save, so a second add is refused with
			// inventoryAlreadyExists.
			item.addToStore("IT9STORE");
			fail();
		} catch (MXApplicationException e) {
			assertEquals("inventoryAlreadyExists", e.getErrorKey());
		}
		item = fetch(item.getString("itemnum"));
		// With roll-down on, ACTIVE reaches the IT9O organization row and the store's inventory,
		// and is recorded in itemstatus with memo "go" and in itemorgstatus.
		item.changeStatus("ACTIVE", true, s.getDate(), "go", 0L);
		item.getThisMboSet().save();
		String itemnum = item.getString("itemnum");
		assertEquals("ACTIVE", query("select status from itemorginfo where itemnum = ? and orgid = 'IT9O'", itemnum));
		assertEquals("ACTIVE", query("select status from inventory where itemnum = ? and location = 'IT9STORE'", itemnum));
		assertEquals("go", query("select memo from itemstatus where itemnum = ? and status = 'ACTIVE'", itemnum));
		assertEquals("ACTIVE", query("select status from itemorgstatus where itemnum = ? and orgid = 'IT9O'", itemnum));
	}

	@Test
	public void statusRollsDownToTheOrganizationRowsAfterOneAlreadyThere() throws Exception {
		Item item = newItem("Gasket");
		String itemnum = item.getString("itemnum");
		item.addToStore("IT9STORE");
		item.getThisMboSet().save();
		// The IT9O row is made ACTIVE before the change, and a second organization row, for IT8O,
		// is inserted still in PLANNING.
		exec("update itemorginfo set status = 'ACTIVE' where itemnum = '" + itemnum + "'");
		exec("insert into itemorginfo (itemnum, itemsetid, orgid, status, itemorginfoid) values ('" + itemnum + "', 'IT9SET', 'IT8O', 'PLANNING', 9801)");
		item = fetch(itemnum);
		item.changeStatus("ACTIVE", true, s.getDate(), null, 0L);
		item.getThisMboSet().save();
		// Roll-down still reaches the IT8O row, although the IT9O row already had the target
		// status.
		assertEquals("ACTIVE", query("select status from itemorginfo where itemnum = ? and orgid = 'IT8O'", itemnum));
	}

	@Test
	public void capitalizingAnItemCapitalizesItsInventory() throws Exception {
		Item item = newItem("Pump");
		// Standard cost 12.5 in the new store row; capitalizing sets capitalized on the item and
		// on its inventory and brings that standard cost to 0.
		item.addToStore("IT9STORE").setValue("stdcost", 12.5, 2L);
		item.getThisMboSet().save();
		item = fetch(item.getString("itemnum"));
		item.changeCapitalizedStatus(true);
		item.getThisMboSet().save();
		assertEquals("1", query("select capitalized from item where itemnum = ?", item.getString("itemnum")));
		assertEquals("1", query("select capitalized from inventory where itemnum = ? and stdcost = 0", item.getString("itemnum")));
		try {
			// Capitalizing again with the flag already set is refused with
			// itemSameCapitalizedFlag.
			fetch(item.getString("itemnum")).changeCapitalizedStatus(true);
			fail();
		} catch (MXApplicationException e) {
			assertEquals("itemSameCapitalizedFlag", e.getErrorKey());
		}
	}

	@Test
	public void aKitNeedsComponentsAndAStockedItemStaysRotating() throws Exception {
		Item kit = newItem("Kit");
		// A kit with no components cannot be put in a store; canAddKitToStore refuses with
		// kitNeedsComponents.
		kit.setValue("iskit", true, 2L);
		try {
			kit.canAddKitToStore();
			fail();
		} catch (MXApplicationException e) {
			assertEquals("kitNeedsComponents", e.getErrorKey());
		}
		Item item = newItem("Motor");
		item.setValue("rotating", true, 2L);
		item.addToStore("IT9STORE");
		item.getThisMboSet().save();
		try {
			// A rotating item that already has inventory cannot have rotating turned off:
			// itemCannotRotateInventory.
			fetch(item.getString("itemnum")).toggleRotating();
			fail();
		} catch (MXApplicationException e) {
			assertEquals("itemCannotRotateInventory", e.getErrorKey());
		}
	}

	@Test
	public void aDuplicateIsANewItemWithTheConditionRates() throws Exception {
		Item item = newItem("Gear");
		// Condition code NEW at rate 100, with conditions enabled on the item.
		MboRemote rate = item.getMboSet("ITEMCONDITION").add();
		rate.setValue("conditioncode", "NEW");
		rate.setValue("condrate", 100);
		item.setValue("conditionenabled", true);
		item.getThisMboSet().save();
		item = fetch(item.getString("itemnum"));
		// The copy gets its own item number and the same description; saving the original's set
		// also stores the copy, with its condition rate and its own top structure row.
		MboRemote copy = item.duplicate();
		assertFalse(copy.getString("itemnum").equals(item.getString("itemnum")));
		assertEquals("Gear", copy.getString("description"));
		item.getThisMboSet().save();
		assertEquals("NEW", query("select conditioncode from itemcondition where itemnum = ?", copy.getString("itemnum")));
		assertEquals(copy.getString("itemnum"), query("select itemid from itemstruct where itemnum = ? and parent is null", copy.getString("itemnum")));
	}

	@Test
	public void sparePartsAreAddedOnceAndBlockTheDelete() throws Exception {
		Item item = newItem("Seal");
		assertFalse(item.sparePartExists("IT9A1", "IT9S"));
		// A spare part for asset IT9A1 at IT9S; the item also gets a store row, which blocks the
		// first delete below.
		item.addSparePart("IT9A1", "IT9S");
		item.addToStore("IT9STORE");
		item.getThisMboSet().save();
		item = fetch(item.getString("itemnum"));
		assertTrue(item.sparePartExists("IT9A1", "IT9S"));
		try {
			// While the item has inventory, the delete is refused with cannotDeleteItem.
			item.delete();
			fail();
		} catch (MXApplicationException e) {
			assertEquals("cannotDeleteItem", e.getErrorKey());
		}
		// The organization rows are removed and saved, while the inventory row stays.
		item.getMboSet("ITEMORGINFO").deleteAll();
		item.getThisMboSet().save();
		// the refused delete left the inventory of the item
		assertEquals("1", query("select count(*) from inventory where itemnum = ?", item.getString("itemnum")));
		try {
			// With the spare part still there, the delete is refused, this time with
			// noDeleteSparePart.
			fetch(item.getString("itemnum")).delete();
			fail();
		} catch (MXApplicationException e) {
			assertEquals("noDeleteSparePart", e.getErrorKey());
		}
	}

	@Test
	public void aNewCommodityGroupMergesItsAccountIntoTheInventory() throws Exception {
		Item item = newItem("Filter");
		// The store row starts with account 5000-0200.
		item.addToStore("IT9STORE").setValue("glaccount", "5000-0200", 2L);
		item.getThisMboSet().save();
		item = fetch(item.getString("itemnum"));
		item.setValue("commoditygroup", "CG1");
		// After CG1 is set, modifyCommodityGroup merges the group default 6100-???? into the
		// inventory account, which gives 6100-0200.
		item.modifyCommodityGroup();
		item.getThisMboSet().save();
		assertEquals("6100-0200", query("select glaccount from inventory where itemnum = ?", item.getString("itemnum")));
	}

	@Test
	public void specialOrderRowsOfTheStoresAreRemoved() throws Exception {
		Item item = newItem("Cable");
		// Added to IT9STORE with the second argument "SP".
		item.addToStore("IT9STORE", "SP");
		item.getThisMboSet().save();
		item = fetch(item.getString("itemnum"));
		Vector stores = new Vector();
		stores.add("IT9STORE");
		// Returns true and removes the row; after the save the item has no inventory left.
		assertTrue(item.removeSpecialOrderItems(stores));
		item.getThisMboSet().save();
		assertEquals("0", query("select count(*) from inventory where itemnum = ?", item.getString("itemnum")));
	}

	@Test
	public void organizationRowsTakeTheirDefaultAccountAndRefuseAnObsoleteItemsReturn() throws Exception {
		Item item = newItem("Hose");
		item.setValue("commoditygroup", "CG1");
		item.getThisMboSet().save();
		item = fetch(item.getString("itemnum"));
		ItemOrgInfo org = (ItemOrgInfo) item.getMboSet("ITEMORGINFO").getMbo(0);
		// modifyAccounts gives the organization row the CG1 default 6100-???? as it stands.
		org.modifyAccounts();
		assertEquals("6100-????", org.getString("glaccount"));
		org.changeStatus("OBSOLETE", s.getDate(), null, 0L);
		item.getThisMboSet().save();
		assertEquals("OBSOLETE", query("select status from itemorginfo where itemnum = ?", item.getString("itemnum")));
		org = (ItemOrgInfo) fetch(item.getString("itemnum")).getMboSet("ITEMORGINFO").getMbo(0);
		try {
			// Going from OBSOLETE back to ACTIVE is refused; the error key sits on the cause of
			// the exception, not on the exception itself.
			org.changeStatus("ACTIVE", s.getDate(), null, 0L);
			fail();
		} catch (MXApplicationException e) {
			assertEquals("invalidStatusChange", ((MXApplicationException) e.getCause()).getErrorKey());
		}
	}

	@Test
	public void theClassificationGivesTheSpecsAndTheDescription() throws Exception {
		// The class and its SIZE spec (cs01 'A') are inserted once per database.
		if (query("select count(*) from classstructure where classstructureid = ?", "IT9CLS").equals("0")) {
			exec("insert into classstructure (classstructureid, description, classstructureuid) values ('IT9CLS', 'Pump', 9001)");
			exec("insert into classspec (classspecid, classstructureid, assetattrid, itemsequence, useinitemspec, cs01) values (9001, 'IT9CLS', 'SIZE', 1, 1, 'A')");
		}
		Item item = newItem("Anything");
		item.setValue("classstructureid", "IT9CLS");
		// Builds one item spec per class spec: SIZE with value A taken from cs01 into is01.
		MboSetRemote specs = item.createItemSpecSet();
		assertEquals("SIZE A", specs.getMbo(0).getString("assetattrid") + " " + specs.getMbo(0).getString("is01"));
		item.appendDescription("10 IN");
		// appendDescription puts the class description first and the given text after a comma:
		// "Pump" and "10 IN" give "Pump, 10 IN".
		assertEquals("Pump, 10 IN", item.getString("description"));
		item.getThisMboSet().save();
		assertEquals("SIZE", query("select assetattrid from itemspec where itemnum = ?", item.getString("itemnum")));
	}

	@Test
	public void theStructureIsAppliedToAnAssetAsChildAssetsAndSpareParts() throws Exception {
		Item top = newItem("Assembly");
		Item child = newItem("Rotor");
		Item part = newItem("Bolt");
		// Top and child are rotating, while the bolt is not.
		top.setValue("rotating", true, 2L);
		top.getThisMboSet().save();
		child.setValue("rotating", true, 2L);
		child.getThisMboSet().save();
		String t = top.getString("itemnum");
		// Both rows hang under top: the rotor with quantity 1, the bolt with quantity 2.
		exec("insert into itemstruct (itemnum, itemsetid, itemid, parent, instance, quantity, itemstructid) values ('" + child.getString("itemnum")
				+ "', 'IT9SET', '" + t + "', '" + t + "', 0, 1, 99001), ('" + part.getString("itemnum") + "', 'IT9SET', '" + t + "', '" + t + "', 0, 2, 99002)");
		MboSetRemote assets = s.getMboSet("ASSET", ui);
		assets.setInsertSite("IT9S");
		assets.setInsertOrg("IT9O");
		// The asset is added for IT9S but never saved; applyIAS works on the unsaved row.
		MboRemote asset = assets.add();
		asset.setValue("assetnum", "IT9A" + t, 11L);
		asset.setValue("itemnum", t, 11L);
		asset.setValue("itemsetid", "IT9SET", 11L);
		psdi.app.asset.Asset a = (psdi.app.asset.Asset) asset;
		// The rotating rotor becomes a child asset whose parent is this asset and whose assetnum
		// is filled; the bolt becomes a spare part with quantity 2.0.
		a.applyIAS(true);
		MboRemote childAsset = a.getMyChildAssetSet().getMbo(0);
		assertEquals(child.getString("itemnum"), childAsset.getString("itemnum"));
		assertEquals("IT9A" + t, childAsset.getString("parent"));
		assertFalse(childAsset.isNull("assetnum"));
		assertEquals(part.getString("itemnum") + " 2.0", a.getMySparePartSet().getMbo(0).getString("itemnum") + " " + a.getMySparePartSet().getMbo(0).getDouble("quantity"));
	}
}

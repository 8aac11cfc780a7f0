/*
 * Tests storeroom behaviour on rotating items through MXServer: storeroom balances when rotating
 * assets are saved, reservations for purchase orders, work orders, planned material and material
 * requests, the fields of the issue page, asset input on a rotating receipt, issue and return,
 * issue to another site, and item assembly structures. data() calls AssetJobsTest.start first,
 * then adds one storeroom STORE1, one rotating item, and the inventory and cost rows that every
 * test depends on. The tests change data through MboSets, which they fetch with set() or the
 * helpers imported from AssetJobsTest. They check the saved rows with plain SQL through query,
 * which returns null when no row matches.
 */
package psdi.app.inventory;

import static org.junit.Assert.*;
import static psdi.app.asset.AssetJobsTest.*;

import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

import psdi.app.asset.Asset;
import psdi.app.asset.AssetJobsTest;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;

/** Reservations, rotating assets in a storeroom and the fields of the issue page. */
public class InventoryJobsTest {

	/**
	 * Item number shared by every test, set once in data() as "ROT" followed by the site from
	 * AssetJobsTest, so each site gets its own item row.
	 */
	static String item;

	@BeforeClass
	public static void data() throws Exception {
		// Has to run before anything else here, because site, org and the sql and query helpers
		// used below all come from AssetJobsTest.
		AssetJobsTest.start();
		item = "ROT" + site;
		sql("insert into locations (location, siteid, orgid, type, status, locationsid) values ('STORE1', ?, ?, 'STOREROOM', 'OPERATING', locationsseq.nextval)", site, org);
		// A rotating item (rotating = 1) in item set SET1, which all tests below use.
		sql("insert into item (itemnum, itemsetid, rotating, itemtype, description, itemid) values (?, 'SET1', 1, 'ITEM', 'Rotating pump', itemseq.nextval)", item);
		sql("insert into inventory (itemnum, itemsetid, location, siteid, orgid, costtype, inventoryid) values (?, 'SET1', 'STORE1', ?, ?, 'AVERAGE', inventoryseq.nextval)", item, site, org);
		// Average cost 40 and standard cost 30 for the item in STORE1.
		sql("insert into invcost (itemnum, itemsetid, location, siteid, avgcost, stdcost, invcostid) values (?, 'SET1', 'STORE1', ?, 40, 30, invcostseq.nextval)", item, site);
	}

	/**
	 * Each call returns a new set under the system user, so saving one set never saves rows added
	 * to another.
	 */
	static MboSetRemote set(String object) throws Exception {
		MXServer s = MXServer.getMXServer();
		return s.getMboSet(object, s.getSystemUserInfo());
	}

	@Test
	public void rotatingAssetInAStoreroomIsReceivedIntoItsBalance() throws Exception {
		// coalesce turns "no balance row yet" into 0 instead of null, so Double.parseDouble also
		// works before the first receipt.
		String bal = "select coalesce(sum(curbal), 0) from invbalances where itemnum = ? and siteid = ?";
		double before = Double.parseDouble(query(bal, item, site));
		MboSetRemote assets = assets();
		Asset a = newAsset(assets, "R300", "STORE1");
		a.setValue("itemnum", item, 11L);
		a.setValue("itemsetid", "SET1", 11L);
		// Saving a rotating asset located in a storeroom raises the item's summed balance by
		// exactly one and writes a TRANSFER receipt for it.
		assets.save();
		assertEquals(before + 1, Double.parseDouble(query(bal, item, site)), 1e-9);
		assertEquals("TRANSFER", query("select issuetype from matrectrans where rotassetnum = 'R300' and siteid = ?", site));
		// A new set, so the save below that is expected to fail holds only R301 and not the R300
		// already saved.
		assets = assets();
		// R301 sits in the storeroom but has no item, which the save refuses with ReqFieldItem.
		newAsset(assets, "R301", "STORE1");
		try {
			assets.save();
			fail();
		} catch (MXApplicationException e) {
			assertEquals("ReqFieldItem", e.getErrorKey());
		}
	}

	@Test
	public void poReservationsAreAddedFoundAndDeleted() throws Exception {
		InvReserveSet res = (InvReserveSet) set("INVRESERVE");
		Date now = MXServer.getMXServer().getDate();
		// Adds a reservation of quantity 3 for PO "P" plus the site; requestnum is already filled
		// when the reservation is returned, before the save.
		MboRemote r = res.addPOReservation("P" + site, "1", "7", item, "SET1", "STORE1", "GL1", "pump", false, "MAXADMIN", now, now, 3, null, site, site);
		assertFalse(r.isNull("requestnum"));
		res.save();
		// The cast to integer makes the stored quantity compare as "3", whatever decimal form the
		// column has.
		assertEquals("3", query("select cast(reservedqty as integer) from invreserve where ponum = ?", "P" + site));
		// A new set for the delete, so it works on the saved rows and not on the set that added
		// them.
		res = (InvReserveSet) set("INVRESERVE");
		res.deletePOReservations("P" + site);
		res.save();
		assertNull(query("select ponum from invreserve where ponum = ?", "P" + site));
	}

	@Test
	public void workOrderReservationsAndTheSearchByWorkOrder() throws Exception {
		String wo = "W" + site;
		// The work order is inserted directly with GL account WOGL and asset A100, which the
		// reservation is expected to take over.
		sql("insert into workorder (wonum, siteid, orgid, glaccount, assetnum, status, historyflag, istask, workorderid) values (?, ?, ?, 'WOGL', 'A100', 'WAPPR', 0, 0, workorderseq.nextval)", wo, site, org);
		MboSetRemote wos = set("WORKORDER");
		wos.setWhere("wonum = '" + wo + "'");
		// Reached through the work order's INVRESERVE relationship, so wos.save() below also saves
		// the reservation.
		InvReserveSet res = (InvReserveSet) wos.getMbo(0).getMboSet("INVRESERVE");
		Date now = MXServer.getMXServer().getDate();
		res.addWorkOrderReservation(wo, item, "SET1", "STORE1", site, null, "pump", false, false, "MAXADMIN", now, now, 5, 0);
		wos.save();
		assertEquals("WOGL", query("select glaccount from invreserve where wonum = ?", wo));
		assertEquals("A100", query("select assetnum from invreserve where wonum = ?", wo));
		// The same reservations seen from the storeroom side: the LOCATIONS row STORE1 of this
		// site and its INVRESERVE set.
		MboSetRemote stores = set("LOCATIONS");
		stores.setWhere("location = 'STORE1' and siteid = '" + site + "'");
		InvReserveSet search = (InvReserveSet) stores.getMbo(0).getMboSet("INVRESERVE");
		// A QBE on DisplayWonum narrows the storeroom's reservations to the one for this work
		// order; resetQbe then clears the filter again.
		search.setQbe("DisplayWonum", wo);
		assertEquals(1, search.count());
		search.resetQbe();
		// Fetched again from the work order after the save, to delete what was saved.
		res = (InvReserveSet) wos.getMbo(0).getMboSet("INVRESERVE");
		res.deleteWorkOrderReservations(wo);
		wos.save();
		assertNull(query("select wonum from invreserve where wonum = ?", wo));
	}

	@Test
	public void plannedMaterialIsReservedUnlessIntegrationTakesItOver() throws Exception {
		// wo is an ordinary work order; wo + "X" is owned by the external system ext, which is
		// inserted with enabled = 1.
		String wo = "V" + site, ext = "X" + site;
		sql("insert into maxextsystem (extsysname, enabled) values (?, 1)", ext);
		sql("insert into workorder (wonum, siteid, orgid, glaccount, status, historyflag, istask, workorderid) values (?, ?, ?, 'WOGL', 'WAPPR', 0, 0, workorderseq.nextval)", wo, site, org);
		sql("insert into workorder (wonum, siteid, orgid, glaccount, status, historyflag, istask, ownersysid, workorderid) values (?, ?, ?, 'WOGL', 'WAPPR', 0, 0, ?, workorderseq.nextval)", wo + "X", site, org, ext);
		Date now = MXServer.getMXServer().getDate();
		for (String w : new String[] { wo, wo + "X" }) {
			// One planned material row per work order: 4 of the item from STORE1 of this site.
			sql("insert into wpitem (wonum, siteid, orgid, itemnum, itemsetid, itemqty, location, storelocsite, wpitemid) values (?, ?, ?, ?, 'SET1', 4, 'STORE1', ?, wpitemseq.nextval)", w, site, org, item, site);
			MboSetRemote wos = set("WORKORDER");
			wos.setWhere("wonum = '" + w + "'");
			// A named relationship with an explicit where clause gives the WPITEM row of this work
			// order.
			MboRemote wpm = wos.getMbo(0).getMboSet("$wpm", "WPITEM", "wonum = '" + w + "'").getMbo(0);
			InvReserveRemote r = ((InvReserveSet) wos.getMbo(0).getMboSet("INVRESERVE")).addWorkOrderReservation(wpm, false, now, now);
			// A reservation comes back only for the work order with no owner system; for the one
			// owned by ext the call returns null and no row is written.
			assertEquals(w.equals(wo), r != null);
			wos.save();
		}
		assertEquals("4", query("select cast(reservedqty as integer) from invreserve where wonum = ?", wo));
		// The reservation and the planned material row end up with the same requestnum.
		assertEquals(query("select requestnum from invreserve where wonum = ?", wo), query("select requestnum from wpitem where wonum = ?", wo));
		assertNull(query("select wonum from invreserve where wonum = ?", wo + "X"));
	}

	@Test
	public void materialRequestReservationsAreAddedAndDeleted() throws Exception {
		// MR number "M" followed by the site without its first character.
		String mr = "M" + site.substring(1);
		// One MR line for 2 of the item from STORE1, with debit account GL2.
		sql("insert into mrline (mrnum, mrlinenum, siteid, itemnum, itemsetid, storeloc, storelocsite, qty, gldebitacct, description, mrlineid) values (?, 1, ?, ?, 'SET1', 'STORE1', ?, 2, 'GL2', 'pump', mrlineseq.nextval)", mr, site, item, site);
		MboSetRemote lines = set("MRLINE");
		lines.setWhere("mrnum = '" + mr + "'");
		InvReserveSet res = (InvReserveSet) set("INVRESERVE");
		res.addMRReservation(lines.getMbo(0), "MAXADMIN", MXServer.getMXServer().getDate());
		res.save();
		// The line's debit account GL2 becomes the reservation's glaccount, with reserved quantity
		// 2.
		assertEquals("GL2", query("select glaccount from invreserve where mrnum = ? and cast(reservedqty as integer) = 2", mr));
		res = (InvReserveSet) set("INVRESERVE");
		res.deleteMRReservations(mr);
		res.save();
		assertNull(query("select mrnum from invreserve where mrnum = ?", mr));
	}

	@Test
	public void issueFieldsCheckTheRotatingAssetAndTheSite() throws Exception {
		MboSetRemote assets = assets();
		// R310 sits in STORE1 with its own invcost of 55, which differs from the storeroom's
		// average of 40.
		Asset a = newAsset(assets, "R310", "STORE1");
		a.setValue("itemnum", item, 11L);
		a.setValue("itemsetid", "SET1", 11L);
		a.setValue("invcost", 55.0, 11L);
		sql("insert into locations (location, siteid, orgid, type, status, locationsid) values ('L5', ?, ?, 'OPERATING', 'OPERATING', locationsseq.nextval)", site, org);
		// R311 is the same item but at the operating location L5, so it is not in the storeroom.
		a = newAsset(assets, "R311", "L5");
		a.setValue("itemnum", item, 11L);
		a.setValue("itemsetid", "SET1", 11L);
		assets.save();
		MboSetRemote inv = set("INVENTORY");
		inv.setWhere("itemnum = '" + item + "' and siteid = '" + site + "'");
		// An issue line added under the item's inventory row at this site, through the
		// ISSUECURRENTITEM relationship.
		MboRemote line = inv.getMbo(0).getMboSet("ISSUECURRENTITEM").add();
		line.setValue("issuetype", "ISSUE", 11L);
		line.setValue("orgid", org, 11L);
		// Choosing R310 sets unitcost to that asset's invcost of 55, not the storeroom average of
		// 40.
		line.setValue("rotassetnum", "R310");
		assertEquals(55.0, line.getDouble("unitcost"), 1e-9);
		try {
			// R311 is not in the issuing storeroom, so the field refuses it with
			// invalidRotAssetLocation.
			line.setValue("rotassetnum", "R311");
			fail();
		} catch (MXApplicationException e) {
			assertEquals("invalidRotAssetLocation", e.getErrorKey());
		}
		line.setValue("tositeid", site);
		// A valid tositeid leaves wonum empty.
		assertTrue(line.isNull("wonum"));
		try {
			// A site that does not exist is refused with invalidsite.
			line.setValue("tositeid", "NOSITE");
			fail();
		} catch (MXApplicationException e) {
			assertEquals("invalidsite", e.getErrorKey());
		}
		// The value list for tositeid offers at least one site.
		assertTrue(line.getList("tositeid").count() >= 1);
	}

	@Test
	public void assetInputOfARotatingReceiptCreatesTheAssets() throws Exception {
		String po = "Q" + site.substring(1);
		// An approved PO with one line into STORE1 (issue = 0) for the rotating item.
		sql("insert into po (ponum, siteid, orgid, internal, status, historyflag, poid) values (?, ?, ?, 0, 'APPR', 0, poseq.nextval)", po, site, org);
		sql("insert into poline (ponum, polinenum, siteid, orgid, tositeid, storeloc, issue, itemnum, polineid) values (?, 1, ?, ?, ?, 'STORE1', 0, ?, polineseq.nextval)", po, site, org, site, item);
		// A receipt of 2 at unit cost 40 in status WASSET, which is still waiting for its assets.
		sql("insert into matrectrans (ponum, polinenum, positeid, siteid, orgid, itemnum, itemsetid, issuetype, status, receiptquantity, quantity, unitcost, matrectransid) "
				+ "values (?, 1, ?, ?, ?, ?, 'SET1', 'RECEIPT', 'WASSET', 2, 2, 40, matrectransseq.nextval)", po, site, site, org, item);
		MboSetRemote pos = set("PO");
		pos.setWhere("ponum = '" + po + "'");
		// ASSETINPUT gives a virtual set of asset-entry rows for the PO's rotating receipts.
		psdi.app.inventory.virtual.AssetInputSet inputs = (psdi.app.inventory.virtual.AssetInputSet) pos.getMbo(0).getMboSet("ASSETINPUT");
		assertNotNull(inputs.setup());
		// One input row for each received unit: the receipt quantity of 2 gives 2 rows.
		assertEquals(2, inputs.count());
		// Only the first row gets a number, so execute refuses with enterAllAssetnum.
		inputs.getMbo(0).setValue("assetnum", po + "A");
		try {
			inputs.execute();
			fail();
		} catch (MXApplicationException e) {
			assertEquals("enterAllAssetnum", e.getErrorKey());
		}
		// autoNumberAll fills the rows that are still empty, after which execute succeeds.
		inputs.autoNumberAll();
		inputs.execute();
		pos.save();
		// Two assets are created in STORE1, each with invcost 40, the unit cost of the receipt,
		// and the receipt moves to COMP.
		assertEquals("2", query("select count(*) from asset where itemnum = ? and siteid = ? and location = 'STORE1' and invcost = 40", item, site));
		assertEquals("COMP", query("select status from matrectrans where ponum = ? and polinenum = 1 and receiptquantity = 2", po));
	}

	@Test
	public void issueAndReturnMoveTheAssetAndTheBalance() throws Exception {
		sql("insert into locations (location, siteid, orgid, type, status, locationsid) values ('L6', ?, ?, 'OPERATING', 'OPERATING', locationsseq.nextval)", site, org);
		MboSetRemote assets = assets();
		Asset a = newAsset(assets, "R320", "STORE1");
		a.setValue("itemnum", item, 11L);
		a.setValue("itemsetid", "SET1", 11L);
		assets.save();
		String bal = "select coalesce(sum(curbal), 0) from invbalances where itemnum = ? and siteid = ?";
		// The balance is read after R320 has been saved into the storeroom, so the issue below
		// must lower it by exactly one.
		double before = Double.parseDouble(query(bal, item, site));
		Date now = MXServer.getMXServer().getDate();
		Asset out = AssetJobsTest.fetch("R320");
		// Issues R320 to L6; the asset's location becomes L6 and the storeroom balance drops by
		// one.
		out.issueAsset("L6", "issued", now, null, false, true, false, null);
		out.getThisMboSet().save();
		assertEquals("L6", query("select location from asset where assetnum = 'R320' and siteid = ?", site));
		assertEquals(before - 1, Double.parseDouble(query(bal, item, site)), 1e-9);
		Asset back = AssetJobsTest.fetch("R320");
		// Returns R320 to STORE1 into bin B1; the asset takes bin B1, that bin holds a balance of
		// 1, and the issue and the return each leave one MOVED transaction, two in all.
		back.returnAsset("STORE1", "back", now, null, "B1", null, null, null, false, null);
		back.getThisMboSet().save();
		assertEquals("B1", query("select binnum from asset where assetnum = 'R320' and siteid = ?", site));
		assertEquals("1", query("select cast(curbal as integer) from invbalances where itemnum = ? and siteid = ? and binnum = 'B1'", item, site));
		assertEquals("2", query("select count(*) from assettrans where assetnum = 'R320' and transtype = 'MOVED' and siteid = ?", site));
	}

	@Test
	public void issueToAnotherSiteMovesACopyOfTheAssetThere() throws Exception {
		// Target site named after the test site with "I" appended; it gets its own operating
		// location L7.
		String to = site + "I";
		sql("insert into site (siteid, orgid) values (?, ?)", to, org);
		sql("insert into locations (location, siteid, orgid, type, status, locationsid) values ('L7', ?, ?, 'OPERATING', 'OPERATING', locationsseq.nextval)", to, org);
		MboSetRemote assets = assets();
		Asset a = newAsset(assets, "R340", "STORE1");
		a.setValue("itemnum", item, 11L);
		a.setValue("itemsetid", "SET1", 11L);
		assets.save();
		String bal = "select coalesce(sum(curbal), 0) from invbalances where itemnum = ? and siteid = ?";
		double before = Double.parseDouble(query(bal, item, site));
		Asset out = AssetJobsTest.fetch("R340");
		// newsite and newlocation are set before issueAsset, which makes the issue a move to the
		// other site.
		out.setValue("newsite", to, 11L);
		out.setValue("newlocation", "L7", 11L);
		out.issueAsset("L7", "issued", MXServer.getMXServer().getDate(), null, false, true, false, null);
		out.getThisMboSet().save();
		assertEquals("L7", query("select location from asset where assetnum = 'R340' and siteid = ?", to));
		// The asset row at the target site is at L7, the row left at the source site becomes
		// DECOMMISSIONED, the source balance drops by one, and the transaction records STORE1 as
		// fromloc.
		assertEquals("DECOMMISSIONED", query("select status from asset where assetnum = 'R340' and siteid = ?", site));
		assertEquals(before - 1, Double.parseDouble(query(bal, item, site)), 1e-9);
		assertEquals("STORE1", query("select fromloc from assettrans where assetnum = 'R340' and toloc = 'L7' and tositeid = ?", to));
	}

	@Test
	public void itemAssemblyStructureGivesChildAssetsAndSpareParts() throws Exception {
		String top = "IAS" + site, motor = "MOT" + site, seal = "SEAL" + site;
		sql("insert into item (itemnum, itemsetid, rotating, itemtype, description, itemid) values (?, 'SET1', 1, 'ITEM', 'Pump set', itemseq.nextval)", top);
		sql("insert into item (itemnum, itemsetid, rotating, itemtype, description, itemid) values (?, 'SET1', 1, 'ITEM', 'Motor', itemseq.nextval)", motor);
		sql("insert into item (itemnum, itemsetid, rotating, itemtype, description, itemid) values (?, 'SET1', 0, 'ITEM', 'Seal', itemseq.nextval)", seal);
		// Top row of the structure: the pump set itself, with no parent and instance 0.
		sql("insert into itemstruct (itemnum, itemsetid, itemid, instance, itemstructid) values (?, 'SET1', ?, 0, itemstructseq.nextval)", top, top);
		// The motor is rotating, so it is expected to become a child asset; the seal below is not
		// rotating, so it is expected to become a spare part.
		sql("insert into itemstruct (itemnum, itemsetid, itemid, parent, instance, itemstructid) values (?, 'SET1', ?, ?, 1, itemstructseq.nextval)", motor, top, top);
		sql("insert into itemstruct (itemnum, itemsetid, itemid, parent, instance, itemstructid) values (?, 'SET1', ?, ?, 2, itemstructseq.nextval)", seal, top, top);
		MboSetRemote assets = assets();
		// No location is given, so the asset is not in a storeroom.
		Asset a = newAsset(assets, "R330", null);
		a.setValue("itemnum", top, 11L);
		a.setValue("itemsetid", "SET1", 11L);
		// applyIAS builds from the structure one child asset for the motor and one spare part for
		// the seal; after the save the parent's children flag reads 1.
		a.applyIAS(true);
		assets.save();
		assertEquals(motor, query("select itemnum from asset where parent = 'R330' and siteid = ?", site));
		assertEquals(seal, query("select itemnum from sparepart where assetnum = 'R330' and siteid = ?", site));
		assertEquals("1", query("select children from asset where assetnum = 'R330' and siteid = ?", site));
	}
}

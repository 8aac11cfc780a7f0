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

	static String item;

	@BeforeClass
	public static void data() throws Exception {
		AssetJobsTest.start();
		item = "ROT" + site;
		sql("insert into locations (location, siteid, orgid, type, status, locationsid) values ('STORE1', ?, ?, 'STOREROOM', 'OPERATING', locationsseq.nextval)", site, org);
		sql("insert into item (itemnum, itemsetid, rotating, itemtype, description, itemid) values (?, 'SET1', 1, 'ITEM', 'Rotating pump', itemseq.nextval)", item);
		sql("insert into inventory (itemnum, itemsetid, location, siteid, orgid, costtype, inventoryid) values (?, 'SET1', 'STORE1', ?, ?, 'AVERAGE', inventoryseq.nextval)", item, site, org);
		sql("insert into invcost (itemnum, itemsetid, location, siteid, avgcost, stdcost, invcostid) values (?, 'SET1', 'STORE1', ?, 40, 30, invcostseq.nextval)", item, site);
	}

	static MboSetRemote set(String object) throws Exception {
		MXServer s = MXServer.getMXServer();
		return s.getMboSet(object, s.getSystemUserInfo());
	}

	@Test
	public void rotatingAssetInAStoreroomIsReceivedIntoItsBalance() throws Exception {
		MboSetRemote assets = assets();
		Asset a = newAsset(assets, "R300", "STORE1");
		a.setValue("itemnum", item, 11L);
		a.setValue("itemsetid", "SET1", 11L);
		assets.save();
		assertEquals("1", query("select cast(curbal as integer) from invbalances where itemnum = ? and siteid = ?", item, site));
		assertEquals("R300", query("select rotassetnum from matrectrans where itemnum = ? and siteid = ?", item, site));
		assets = assets();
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
		MboRemote r = res.addPOReservation("P" + site, "1", "7", item, "SET1", "STORE1", "GL1", "pump", false, "MAXADMIN", now, now, 3, null, site, site);
		assertFalse(r.isNull("requestnum"));
		res.save();
		assertEquals("3", query("select cast(reservedqty as integer) from invreserve where ponum = ?", "P" + site));
		res = (InvReserveSet) set("INVRESERVE");
		res.deletePOReservations("P" + site);
		res.save();
		assertNull(query("select ponum from invreserve where ponum = ?", "P" + site));
	}

	@Test
	public void workOrderReservationsAndTheSearchByWorkOrder() throws Exception {
		String wo = "W" + site;
		sql("insert into workorder (wonum, siteid, orgid, glaccount, assetnum, status, historyflag, istask, workorderid) values (?, ?, ?, 'WOGL', 'A100', 'WAPPR', 0, 0, workorderseq.nextval)", wo, site, org);
		MboSetRemote wos = set("WORKORDER");
		wos.setWhere("wonum = '" + wo + "'");
		InvReserveSet res = (InvReserveSet) wos.getMbo(0).getMboSet("INVRESERVE");
		Date now = MXServer.getMXServer().getDate();
		res.addWorkOrderReservation(wo, item, "SET1", "STORE1", site, null, "pump", false, false, "MAXADMIN", now, now, 5, 0);
		wos.save();
		assertEquals("WOGL", query("select glaccount from invreserve where wonum = ?", wo));
		assertEquals("A100", query("select assetnum from invreserve where wonum = ?", wo));
		MboSetRemote stores = set("LOCATIONS");
		stores.setWhere("location = 'STORE1' and siteid = '" + site + "'");
		InvReserveSet search = (InvReserveSet) stores.getMbo(0).getMboSet("INVRESERVE");
		search.setQbe("DisplayWonum", wo);
		assertEquals(1, search.count());
		search.resetQbe();
		res = (InvReserveSet) wos.getMbo(0).getMboSet("INVRESERVE");
		res.deleteWorkOrderReservations(wo);
		wos.save();
		assertNull(query("select wonum from invreserve where wonum = ?", wo));
	}
}

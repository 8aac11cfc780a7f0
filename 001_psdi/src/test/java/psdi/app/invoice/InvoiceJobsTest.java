/*
 * Tests invoice lines and invoice approval through MXServer on an in-memory H2 database in Oracle
 * mode. start() points the server at that database and seeds the organization, vendor, exchange
 * rate, PO, receipts and work orders only if the organization is not there yet, so the rows are
 * written once per database. exec and query each take a pooled connection and free it in finally.
 * newInvoice and poLine build unsaved invoices and lines that the tests fill, save or approve,
 * then check with query.
 */
package psdi.app.invoice;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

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
 * The jobs of invoice lines through MXServer on the shipped script: site IV9S of organization
 * IV9O (base currency USD), vendor V9, PO IV9PO with service lines 1 to 3 (10 at 5 each), and
 * service receipts of 4 on line 1 and 10 on line 2.
 */
public class InvoiceJobsTest {

	/**
	 * Server and system user shared by all tests, set in start().
	 */
	static MXServer s;
	static UserInfo ui;

	@BeforeClass
	public static void start() throws Exception {
		// Has to be set before the first getMXServer call so that the server opens this database;
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive while no connection is open, so the
		// seeded rows outlast each connection.
		System.setProperty("mxe.db.url", "jdbc:h2:mem:psditest;MODE=Oracle;NON_KEYWORDS=VALUE;DB_CLOSE_DELAY=-1");
		s = MXServer.getMXServer();
		ui = s.getSystemUserInfo();
		// Seeding is skipped when IV9O already exists, so a second start in the same database does
		// not insert duplicate keys.
		if (!query("select count(*) from organization where orgid = ?", "IV9O").equals("0"))
			return;
		exec("insert into organization (orgid, itemsetid, basecurrency1) values ('IV9O', 'IV9SET', 'USD')");
		exec("insert into site (siteid, orgid) values ('IV9S', 'IV9O')");
		exec("insert into maxvars (varname, varvalue, orgid) values ('UPDATEINVENTORY', '1', 'IV9O')");
		exec("insert into companies (company, orgid, currencycode, tax1code, companiesid) values ('V9', 'IV9O', 'USD', 'T1', 9001)");
		// One USD is 0.5 EUR: a PO unit cost of 5 shows as 2.5 on a EUR invoice.
		exec("insert into exchange (currencycode, currencycodeto, orgid, activedate, exchangerate, exchangeid) values "
				+ "('USD', 'EUR', 'IV9O', TIMESTAMP '2000-01-01 00:00:00', 0.5, 9001)");
		exec("insert into po (ponum, siteid, orgid, status, vendor, currencycode, poid) values ('IV9PO', 'IV9S', 'IV9O', 'APPR', 'V9', 'USD', 9001)");
		for (int i = 1; i <= 3; i++)
			exec("insert into poline (ponum, polinenum, siteid, orgid, linetype, description, orderqty, unitcost, linecost, receiptreqd, conversion, "
					+ "issue, isdistributed, prorateservice, enteredastask, chargestore, hasld, polineid) values ('IV9PO', " + i
					+ ", 'IV9S', 'IV9O', 'SERVICE', 'Repair', 10, 5, 50, 1, 1, 1, 0, 0, 0, 0, 0, " + (9000 + i) + ")");
		exec("insert into servrectrans (ponum, polinenum, positeid, siteid, orgid, quantity, unitcost, linecost, exchangerate, status, servrectransid) values "
				+ "('IV9PO', 1, 'IV9S', 'IV9S', 'IV9O', 4, 5, 20, 1, 'COMP', 9001), ('IV9PO', 2, 'IV9S', 'IV9S', 'IV9O', 10, 5, 50, 1, 'COMP', 9002)");
		// Two work orders with no service cost yet, one for each approval test that charges a work
		// order.
		exec("insert into workorder (wonum, siteid, orgid, status, actservcost, workorderid) values ('IV9WO', 'IV9S', 'IV9O', 'APPR', 0, 9001), ('IV9WO2', 'IV9S', 'IV9O', 'APPR', 0, 9002)");
		// the other required numbers and flags of the work order are 0
		DBManager dbm = s.getDBManager();
		ConnectionKey key = new ConnectionKey();
		// Lists the required persistent numeric and yes/no columns of WORKORDER, using
		// attributename where columnname is null.
		ResultSet rs = dbm.getConnection(key).createStatement().executeQuery("select coalesce(columnname, attributename) from maxattribute where objectname = 'WORKORDER' "
				+ "and required = 1 and persistent = 1 and maxtype in ('YORN', 'AMOUNT', 'DECIMAL', 'INTEGER', 'DURATION', 'FLOAT')");
		// Sets each of those columns to 0 only where it is still null, so the rows inserted above
		// pass the required checks.
		while (rs.next())
			exec("update workorder set " + rs.getString(1) + " = 0 where wonum in ('IV9WO', 'IV9WO2') and " + rs.getString(1) + " is null");
		dbm.freeConnection(key);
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
	 * Binds the single string parameter and returns the first column of the first row as a string,
	 * or null when no row matches.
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

	static Invoice newInvoice(String invoicenum, String currency) throws Exception {
		// Insert site and organization are set before add(), so the new invoice belongs to IV9S
		// and IV9O; it is not saved here.
		MboSetRemote invoices = s.getMboSet("INVOICE", ui);
		invoices.setInsertSite("IV9S");
		invoices.setInsertOrg("IV9O");
		Invoice inv = (Invoice) invoices.add();
		inv.setValue("invoicenum", invoicenum);
		inv.setValue("vendor", "V9");
		inv.setValue("currencycode", currency);
		return inv;
	}

	/** A line of the invoice on the PO line, copied from it. */
	static InvoiceLine poLine(Invoice inv, int polinenum) throws Exception {
		InvoiceLine line = (InvoiceLine) inv.getMboSet("INVOICELINE").add();
		line.setValue("ponum", "IV9PO", 11L);
		line.setValue("polinenum", polinenum, 11L);
		// The PO number and line number must be set before copyPOLine, which fills the line from
		// that PO line.
		line.copyPOLine();
		return line;
	}

	@Test
	public void aNewLineTakesItsDefaultsAndItsDeleteUpdatesTheTotals() throws Exception {
		Invoice inv = newInvoice("IV9A", "USD");
		InvoiceLine line = (InvoiceLine) inv.getMboSet("INVOICELINE").add();
		// A first line added by hand is numbered 1 with quantity 1, line type SERVICE and the
		// vendor's tax code T1, and has one cost row at 100%.
		assertEquals(1, line.getInt("invoicelinenum"));
		assertEquals(1.0, line.getDouble("invoiceqty"), 0);
		assertEquals("SERVICE", line.getString("linetype"));
		assertEquals("T1", line.getString("tax1code"));
		assertEquals(100.0, line.getMboSet("INVOICECOST").getMbo(0).getDouble("percentage"), 0);
		line.setValue("linecost", 30.0);
		// The header total is set to the line's 30 before the save.
		inv.setValue("pretaxtotal", 30.0);
		inv.getThisMboSet().save();
		assertEquals("1", query("select count(*) from invoicecost where invoicenum = ? and percentage = 100", "IV9A"));
		line = (InvoiceLine) inv.getMboSet("INVOICELINE").getMbo(0);
		line.delete();
		// Deleting the line brings the total back to 0, and the save then removes its cost row.
		assertEquals(0.0, inv.getDouble("pretaxtotal"), 0);
		inv.getThisMboSet().save();
		assertEquals("0", query("select count(*) from invoicecost where invoicenum = ?", "IV9A"));
	}

	@Test
	public void aPOLineIsCopiedInTheInvoiceCurrency() throws Exception {
		Invoice inv = newInvoice("IV9B", "EUR");
		InvoiceLine line = poLine(inv, 3);
		assertEquals(2.5, line.getDouble("unitcost"), 0.0001);
		assertEquals(10.0, line.getDouble("invoiceqty"), 0);
		assertEquals("Repair", line.getString("description"));
		line.validateCurrency("EUR");
		assertEquals(0.5, line.getPOToInvCur(), 0.0001);
	}

	@Test
	public void costsMustMakeAHundredPercentAndLinesStayWithinThePOTolerance() throws Exception {
		Invoice inv = newInvoice("IV9C", "USD");
		InvoiceLine line = poLine(inv, 3);
		line.setValue("linecost", 60.0);
		// Double.MAX_VALUE is passed for the tolerances that are not under test.
		Double none = new Double(Double.MAX_VALUE);
		try {
			// At line cost 60 against the PO line's 50, a limit of 5 in the third tolerance is
			// exceeded and a limit of 15 is not.
			line.checkForPOLineTolerance(none, none, new Double(5), none);
			fail();
		} catch (MXApplicationException e) {
			assertEquals("ExceedPOTolerance", e.getErrorKey());
		}
		line.checkForPOLineTolerance(none, none, new Double(15), none);
		// A cost row at 60% leaves the line's costs short of 100%, which the save refuses with
		// PercentNot100.
		line.getMboSet("INVOICECOST").getMbo(0).setValue("percentage", 60.0, 11L);
		try {
			inv.getThisMboSet().save();
			fail();
		} catch (MXApplicationException e) {
			assertEquals("PercentNot100", e.getErrorKey());
		}
	}

	@Test
	public void aPOLineIsMatchedAgainstItsReceipts() throws Exception {
		Invoice inv = newInvoice("IV9D", "USD");
		InvoiceLine line = poLine(inv, 1);
		line.setValue("invoiceqty", 4.0, 11L);
		line.setValue("linecost", 20.0, 11L);
		line.validateInvoiceMatchForApproval();
		inv.getThisMboSet().save();
		assertEquals("9001", query("select servrectransid from invoicematch where invoicenum = ? and quantity = 4", "IV9D"));
		// The save writes an invoicematch of 4 against receipt 9001 and stamps that receipt with
		// the invoice number.
		assertEquals("IV9D", query("select invoicenum from servrectrans where servrectransid = ?", "9001"));
	}

	@Test
	public void approvalReceivesTheServicesChargesTheWorkOrderAndPostsTheVariance() throws Exception {
		Invoice inv = newInvoice("IV9E", "USD");
		InvoiceLine adhoc = (InvoiceLine) inv.getMboSet("INVOICELINE").add();
		// An ad hoc line of 30 with no PO, whose single cost row is charged to IV9WO.
		adhoc.setValue("linecost", 30.0, 11L);
		adhoc.setValue("loadedcost", 30.0, 11L);
		adhoc.getMboSet("INVOICECOST").getMbo(0).setValue("wonum", "IV9WO", 11L);
		InvoiceLine onPO = poLine(inv, 2);
		onPO.setValue("unitcost", 6.0, 11L);
		onPO.setValue("linecost", 60.0, 11L);
		inv.getThisMboSet().save();
		// The saved invoice is read again into a new set before the status change.
		MboSetRemote invoices = s.getMboSet("INVOICE", ui);
		invoices.setWhere("invoicenum = 'IV9E'");
		inv = (Invoice) invoices.getMbo(0);
		inv.changeStatus("APPR", s.getDate(), "ok");
		invoices.save();
		assertEquals("APPR", query("select status from invoice where invoicenum = ?", "IV9E"));
		assertEquals("COMP", query("select status from servrectrans where invoicenum = ? and ponum is null and linecost = 30", "IV9E"));
		assertEquals("1", query("select count(*) from workorder where wonum = ? and actservcost = 30", "IV9WO"));
		assertEquals("1", query("select count(*) from invoicematch where invoicenum = ? and polinenum = 2 and quantity = 10", "IV9E"));
		assertEquals("1", query("select count(*) from servrectrans where invoicenum = ? and polinenum = 2 and quantity = 0 and linecost = 10", "IV9E"));
	}

	@Test
	public void approvalChargesEachWorkOrderItsShareOfTheLoadedCost() throws Exception {
		Invoice inv = newInvoice("IV9G", "USD");
		InvoiceLine adhoc = (InvoiceLine) inv.getMboSet("INVOICELINE").add();
		adhoc.setValue("linecost", 40.0, 11L);
		adhoc.setValue("loadedcost", 40.0, 11L);
		MboSetRemote costs = adhoc.getMboSet("INVOICECOST");
		// Two cost rows of 50% each (50 + 50 = 100, so the save passes), both charged to IV9WO2.
		costs.getMbo(0).setValue("percentage", 50.0, 11L);
		costs.add().setValue("percentage", 50.0, 11L);
		for (int i = 0; i < 2; i++)
			costs.getMbo(i).setValue("wonum", "IV9WO2", 11L);
		inv.getThisMboSet().save();
		MboSetRemote invoices = s.getMboSet("INVOICE", ui);
		invoices.setWhere("invoicenum = 'IV9G'");
		((Invoice) invoices.getMbo(0)).changeStatus("APPR", s.getDate(), "ok");
		invoices.save();
		// Each row carries 20 of the loaded cost of 40, so the work order ends up at 20 + 20 = 40.
		assertEquals("1", query("select count(*) from workorder where wonum = ? and actservcost = 40", "IV9WO2"));
	}

	@Test
	public void approvalOfALineForAStockedItemPutsTheVarianceOnTheStockLeftAndPostsTheRest() throws Exception {
		exec("insert into item (itemnum, itemsetid, description, itemid) values ('IV9I', 'IV9SET', 'Valve', 9001)");
		exec("insert into locations (location, siteid, orgid, type, controlacc, locationsid) values ('IV9ST', 'IV9S', 'IV9O', 'STOREROOM', '1000', 9001)");
		exec("insert into inventory (itemnum, itemsetid, location, siteid, orgid, inventoryid) values ('IV9I', 'IV9SET', 'IV9ST', 'IV9S', 'IV9O', 9001)");
		exec("insert into invcost (itemnum, itemsetid, location, siteid, orgid, stdcost, avgcost, lastcost, invcostid) values ('IV9I', 'IV9SET', 'IV9ST', 'IV9S', 'IV9O', 5, 5, 5, 9001)");
		// 4 of the valve are in stock, with unit costs of 5.
		exec("insert into invbalances (itemnum, itemsetid, location, siteid, curbal, invbalancesid) values ('IV9I', 'IV9SET', 'IV9ST', 'IV9S', 4, 9001)");
		exec("insert into poline (ponum, polinenum, siteid, orgid, linetype, itemnum, itemsetid, description, orderqty, unitcost, linecost, receiptreqd, conversion, "
				+ "issue, storeloc, tositeid, isdistributed, prorateservice, enteredastask, chargestore, hasld, polineid) values ('IV9PO', 4, 'IV9S', 'IV9O', 'ITEM', "
				+ "'IV9I', 'IV9SET', 'Valve', 10, 5, 50, 1, 1, 0, 'IV9ST', 'IV9S', 0, 0, 0, 0, 0, 9004)");
		// A completed receipt of all 10 at 5 each, cost 50.
		exec("insert into matrectrans (ponum, polinenum, positeid, siteid, orgid, itemnum, itemsetid, tostoreloc, issuetype, quantity, receiptquantity, unitcost, "
				+ "linecost, exchangerate, conversion, issue, status, matrectransid) values ('IV9PO', 4, 'IV9S', 'IV9S', 'IV9O', 'IV9I', 'IV9SET', 'IV9ST', 'RECEIPT', "
				+ "10, 10, 5, 50, 1, 1, 0, 'COMP', 9001)");
		Invoice inv = newInvoice("IV9F", "USD");
		InvoiceLine line = poLine(inv, 4);
		// Billed at 6 × 10 = 60, a variance of 10 against the receipt, or 1 per unit.
		line.setValue("unitcost", 6.0, 11L);
		line.setValue("linecost", 60.0, 11L);
		inv.getThisMboSet().save();
		MboSetRemote invoices = s.getMboSet("INVOICE", ui);
		invoices.setWhere("invoicenum = 'IV9F'");
		((Invoice) invoices.getMbo(0)).changeStatus("APPR", s.getDate(), "ok");
		invoices.save();
		// 4 of the 10 received are still in stock: they take 4 of the variance of 10, the other 6 is posted
		assertEquals("APPR", query("select status from invoice where invoicenum = ?", "IV9F"));
		// The 4 units still in stock take 4 × 1 = 4 as a quantity-0 receipt, the other 6 is posted
		// as an invoice transaction, and the item's last cost becomes 6.
		assertEquals("1", query("select count(*) from matrectrans where invoicenum = ? and quantity = 0 and linecost = 4", "IV9F"));
		assertEquals("1", query("select count(*) from invoicetrans where invoicenum = ? and currencylinecost = 6", "IV9F"));
		assertEquals("1", query("select count(*) from invcost where invcostid = ? and lastcost = 6", "9001"));
	}
}

/*
 * Implements the business object for a single invoice line. When a line is added or loaded it sets
 * defaults and field flags, it copies data from a PO line or a receipt, and on delete and undelete
 * it keeps the owning invoice's pre-tax and tax totals in step. invoiceMatch and getUnmatched
 * match the line's quantity, or its cost for by-cost service lines, against uninvoiced receipts.
 * The variance methods compute currency, price and tax differences from the InvoiceMatch rows and
 * post them as receipt adjustments or INVOICETRANS rows, depending on line type, direct issue and
 * the UPDATEINVENTORY setting. These methods share state through fields (cached exchange rates,
 * curVarTotal, priceVarTotal, totalVar, taxDiffValues, matchForApproval), so createReceipts and
 * createInvoiceTrans see whatever createReceiptOrTransactionForVariance and getTaxDiff last
 * stored.
 */
package psdi.app.invoice;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import psdi.app.common.Cost;
import psdi.app.common.receipt.ReceiptMbo;
import psdi.app.common.receipt.ReceiptMboRemote;
import psdi.app.currency.CurrencyService;
import psdi.app.currency.CurrencyServiceRemote;
import psdi.app.integration.IntegrationServiceRemote;
import psdi.app.inventory.InventoryRemote;
import psdi.app.inventory.MatRecTransRemote;
import psdi.app.labor.ServRecTransRemote;
import psdi.app.po.POLineRemote;
import psdi.app.po.PORemote;
import psdi.app.workorder.WORemote;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.MboValueInfo;
import psdi.mbo.SqlFormat;
import psdi.security.UserInfo;
import psdi.server.AppService;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXFormat;
import psdi.util.MXMath;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;

public class InvoiceLine extends psdi.mbo.Mbo implements InvoiceLineRemote {

	/**
	 * Cached rate that converts PO currency into invoice currency. A value of 0 means it has not
	 * been resolved yet, so getPOToInvCur recomputes it until a positive rate is stored.
	 * validateCurrency and createCostDistTrans overwrite it directly.
	 */
	double poToInvCur;
	/**
	 * Rate from PO currency to the organization's first base currency, set by validateCurrency.
	 * checkForPOLineTolerance uses it when it is nonzero and otherwise falls back to the invoice's
	 * own poToBase1Cur.
	 */
	double poToBase1Cur;
	/**
	 * Rate from PO currency to the second base currency. validateCurrency sets it only when PO
	 * currency differs from base currency 1 and the lookup succeeds; on failure it keeps its
	 * previous value.
	 */
	double poToBase2Cur;
	/**
	 * Set to true on each same-PO-line sibling by calculateInvoiceLineDiff when that sibling's
	 * linecost is counted into a by-cost total. A later tolerance check on one of those lines then
	 * returns a difference of 0, so the group is counted only once.
	 */
	public boolean poToleranceCalculated;
	/**
	 * Currency variance in invoice currency. It is filled by getCurVarTotal, setCurVarTotal or
	 * createTransactionsAfterAppr, and writeCurrencyVarianceToInvoiceTrans resets it to 0 after
	 * posting.
	 */
	public double curVarTotal = 0.0;
	/**
	 * Price variance in invoice currency, net of currency variance.
	 * writePriceVarianceToInvoiceTrans may scale it by the inventory ratio and then resets it to
	 * 0.
	 */
	public double priceVarTotal = 0.0;
	public boolean taxDiffOnly = false;

	public InvoiceLine(MboSet ms) throws RemoteException {
		super(ms);
		// The 0f literal widens to 0.0. Zero is the "not resolved" marker that getPOToInvCur and
		// checkForPOLineTolerance test for.
		poToInvCur = 0f;
		poToBase1Cur = 0f;
		poToBase2Cur = 0f;
	}

	/**
	 * Returns the default cost row that afterAdd created. It stays null on a line loaded from the
	 * database until afterAdd runs on that instance.
	 */
	public InvoiceCostRemote getNewInvoiceCost() throws MXException,
			RemoteException {
		return newInvoiceCost;
	}

	/**
	 * Runs for new and loaded lines alike. The fixed field list is locked for both, and the
	 * remaining steps, which depend on stored data, run only for lines that already exist.
	 */
	public void init() throws MXException {
		super.init();
		final String[] alwaysReadOnly = { "invoicenum", "invoicelinenum",
				"linetype", "itemnum", "itemsetid", "receiptreqd", "loadedcost",
				"loadedcostforui", "linecost2", "prorated", "conditioncode",
				"prorateservice", "contractrefnum", "contractrefrev",
				"contractrefid", "contreflineid" };
		// Flag 7 goes on every listed field here. For stdservice lines the block further down
		// clears it again on itemnum, conditioncode and prorateservice, so this call has to come
		// first.
		setFieldFlag(alwaysReadOnly, 7L, true);
		setFieldFlag("linetype", 512L, true);
		final MboValue isDistributedMV = getMboValue("isdistributed");
		isDistributedMV.getBoolean();
		try {
			// No need to init any of the following fields for new invoice line
			if (toBeAdded()) {
				// A new line returns here. add() then sets its values and the ponum and polinenum
				// flags, because the stored data the later checks read is not there yet.
				return;
			}
			// Classification fields are read-only once a classification is set

			if (!getString("classstructureid").equals("")
					|| getMboValue("classstructureid").isReadOnly()) {
				// The same flag is applied to the classification id and to its two related display
				// fields reached through the CLASSSTRUCTURE relationship, so all three are locked
				// together.
				setFieldFlag("classstructureid", 7L, true);
				setFieldFlag("CLASSSTRUCTURE.HIERARCHYPATH",
						7L, true);
				setFieldFlag("CLASSSTRUCTURE.description_class",
						7L, true);
			}

			// Standard-service lines that did not come from a PO line get item, condition code and
			// commodity fields reopened so they can be entered by hand. A PO-based stdservice line
			// keeps them locked because copyPOLine fills them.
			if (getInternalLineType().equalsIgnoreCase("stdservice")) {
				if (getString("polinenum").equals("")) { // if the line is not
															// from a PO line
					setFieldFlag("itemnum", 7L, false);
					setFieldFlag("conditioncode", 7L, false);
					setFieldFlag("commodity", 7L, false);
					setFieldFlag("commoditygroup", 7L, false);
				}
				// prorateservice is reopened for every stdservice line, with or without a PO line.
				setFieldFlag("prorateservice", 7L, false);
			}
			// This only has an effect when contreflineid is set. The contract line's chgpriceonuse
			// and chgqtyonuse flags then decide whether the price and quantity fields are locked.
			setPriceQtyFields();
		} catch (RemoteException e) {
			// A RemoteException is printed and swallowed, so init never fails for that reason. Any
			// field flags already applied stay in place.
			e.printStackTrace();
		}

	}

	public void add() throws MXException, RemoteException {
		super.add();
		final MboRemote invoice = getOwner();
		// On credit invoices a new line starts at quantity -1, so its amounts come out negative.
		// All other invoices start at 1.
		if (((Invoice) invoice).isCreditInvoice())
			setValue("invoiceqty", -1, 11L);
		else
			setValue("invoiceqty", 1, 11L);
		setValue("unitcost", 0, 11L);
		setValue("enterby", getUserName(), 11L);
		setValue("enterdate", MXServer.getMXServer().getDate(), 11L);
		setValue("invoicelinenum",
				((int) getThisMboSet().max("invoicelinenum")) + 1, 11L);
		setValue("invoicenum", invoice.getString("invoicenum"), 11L);
		setValue("linecost", 0.0, 11L);
		setValue("linecost2", 0.0, 11L);
		setValue("loadedcost", 0.0, 11L);
		setValue("proratecost", 0.0, 11L);
		setValue("prorated", false, 11L);
		setValue("prorateservice", false, 11L);
		setValue("receiptreqd", false, 11L);
		// linetype gets the external value that the LINETYPE domain maps to SERVICE. clearPOLine
		// resets to the same default.
		setValue("linetype", getTranslator()
				.toExternalDefaultValue("LINETYPE", "SERVICE", this),
				3L);
		setValue("tax1", 0.0, 11L);
		setValue("tax2", 0.0, 11L);
		setValue("tax3", 0.0, 11L);
		setValue("tax4", 0.0, 11L);
		setValue("tax5", 0.0, 11L);
		setValue("vendor", invoice.getString("vendor"), 11L);

		// When the header already names a PO, the line inherits it, and the header's ponum and
		// currencycode are locked. Every PO line on this invoice is then priced with the same
		// PO-to-invoice rate used by getPOToInvCur.
		if (!invoice.isNull("ponum")) {
			/* When a PO-related invoice line is added */
			setValue("ponum", invoice.getString("ponum"), 3L);
			invoice.setFieldFlag("ponum", 7L, true);
			invoice.setFieldFlag("currencycode", 7L, true);
		} else {
			/*
			 * When the line is a non-PO line with no PO number no PO line
			 * reference
			 */
			final MboSetRemote companySet = ((Mbo) invoice)
					.getMboSet("COMPANIES");
			// Tax codes default from the invoice's first COMPANIES row when the set is not empty.
			// With no company row they are left unset.
			if (!companySet.isEmpty()) {
				final MboRemote companyRemote = companySet.getMbo(0);
				setValue("tax1code", companyRemote.getString("tax1code"),
						2L);
				setValue("tax2code", companyRemote.getString("tax2code"),
						2L);
				setValue("tax3code", companyRemote.getString("tax3code"),
						2L);
				setValue("tax4code", companyRemote.getString("tax4code"),
						2L);
				setValue("tax5code", companyRemote.getString("tax5code"),
						2L);
			}
			/*
			 * Non-PO line: the PO number stays editable, the PO line does not
			 */
			setFieldFlag("ponum", 7L, false);
			setFieldFlag("polinenum", 7L, true);
		}
		if (invoice != null
				&& !invoice.getString("contractrefnum").equals("")) {
			setValue("contractrefnum",
					invoice.getString("contractrefnum"), 11L);
			setValue("contractrefid", invoice.getString("contractrefid"), 11L);
			setValue("contractrefrev", invoice.getString("contractrefrev"), 11L);
		}
		final Invoice inv = (Invoice) invoice;

		// Syscode 128 is set on the invoice whenever a line is added. delete() clears it again
		// once count(16) on the line set reaches 0.
		inv.setSyscode(128L);
		// On an invoice that already exists, the first added line stamps changedate and changeby
		// on the header. isModified stops later adds or modify calls on this object from stamping
		// again.
		if (!invoice.toBeAdded() && !isModified) {
			isModified = true;
			getOwner().setValue("changedate",
					MXServer.getMXServer().getDate(), 2L);
			getOwner().setValue("changeby", getUserName(), 2L);
		}
		// Locks the header's ponum. This runs for PO and non-PO lines alike, so after the first
		// line is added the header PO cannot be changed until delete() reopens it.
		setEditibilityFlags();
		/* Create the default invoice cost line */
		afterAdd();
	}

	/**
	 * Guard kept per line object, so add() and modify() stamp the header's change fields at most
	 * once in the life of this object.
	 */
	boolean isModified = false;

	public void modify() throws MXException, RemoteException {
		// Only mark the header modified when the owner is an invoice
		if(!(getOwner() instanceof InvoiceRemote))
			return;
		if (!isModified) {
			isModified = true;
			getOwner().setValue("changedate",
					MXServer.getMXServer().getDate(), 2L);
			getOwner().setValue("changeby", getUserName(), 2L);
		}
	}

	// The invoice PO number becomes read-only once a line is added
	protected void setEditibilityFlags() throws MXException {
		// The flag is set only when the header's ponum is not already read-only. Repeated adds
		// leave it as it is.
		final MboValue ponum = ((Mbo) getOwner()).getMboValue("ponum");
		if (!ponum.isReadOnly()) {
			ponum.setFlag(7L, true);
		}

	}

	/**
	 * Deletion is refused unless the invoice's internal status (translated through IVSTATUS) is
	 * ENTERED or WAPPR. It is also refused when proratecost is nonzero, meaning an amount has been
	 * allocated to the line.
	 */
	public void canDelete() throws MXException, RemoteException {
		final String invoiceStatus = getOwner().getString("status");

		if (!getTranslator().toInternalString("IVSTATUS", invoiceStatus)
				.equalsIgnoreCase("ENTERED")
				&& !getTranslator().toInternalString("IVSTATUS", invoiceStatus)
						.equalsIgnoreCase("WAPPR"))
			throw new MXApplicationException("invoice", "CannotDeleteLine");
		if (getDouble("proratecost") != 0)
			throw new MXApplicationException("invoice",
					"CannotDeleteAllocatedLines");
	}

	public void delete(long accessModifier) throws MXException, RemoteException {
		// super.delete runs first, so toBeDeleted() is already true inside the two recalculation
		// helpers. They therefore subtract this line's linecost and taxes from the header totals.
		// undelete() relies on the opposite state to add them back.
		super.delete(accessModifier);
		recalculatePreTaxTotalWhenDelete();
		recalculateAndSetTotalTaxWhenDelete();
		final Invoice owner = (Invoice) getOwner();
		// The header's uninvoiced total is recalculated only for PO lines, since non-PO lines do
		// not take part in it.
		if (!getMboValue("ponum").isNull())
			owner.setValue("uninvoicedtotal", owner
					.calculateUnInvoicedTotal(), 11L);
		final MboSetRemote matches = ((Mbo) this).getMboSet("INVOICEMATCH");
		final MboSetRemote costs = ((Mbo) this).getMboSet("INVOICECOST");
		final MboSetRemote pdspec = ((Mbo) this)
				.getMboSet("INVOICELINESPECCLASS");
		costs.setFlag(4L, false);
		matches.setFlag(4L, false);
		pdspec.setFlag(4L, false);
		// Costs, matches and specification rows are deleted with the line. Flag 4 is cleared on
		// each of the three sets just before its deleteAll with modifier 2.
		costs.deleteAll(2L);
		matches.deleteAll(2L);
		pdspec.deleteAll(2L);

		final MboSetRemote lines = this.getThisMboSet();
		// When count(16) on this line set returns 0, the header's ponum and currencycode are
		// reopened and syscode 128 from add() is cleared. The invoice is then back in the state it
		// had before any line was added.
		if (lines.count(16) == 0) {
			owner.setFieldFlag("ponum", 7L, false);
			owner.setFieldFlag("currencycode", 7L, false);
			owner.clearSyscode(128L);
		}

	}

	public double getPOToInvCur() throws MXException, RemoteException {

		// Lookup order: this line's cached rate, then the invoice's cached rate, then a new
		// lookup. Only positive values count as cached, so a resolved rate of 0 would be looked up
		// again on each call.
		if (poToInvCur > 0f)
			return poToInvCur;

		final MboRemote invoice = getOwner();
		String invoiceCurrency;
		if (invoice instanceof InvoiceRemote) {
			// Reading the invoice's cached rate lets all lines on one invoice reuse a single
			// lookup once the header has resolved it.
			if (((Invoice) invoice).poToInvCur > 0f)
				return ((Invoice) invoice).poToInvCur;
			invoiceCurrency = invoice.getString("currencycode");
		} else {
			// When the owner is not an invoice, the header is loaded through the $invoice
			// relationship on invoicenum and siteid, and only its currencycode is used.
			invoiceCurrency = getMboSet("$invoice", "INVOICE",
					"invoicenum = :invoicenum and siteid = :siteid").getMbo(0)
					.getString("currencycode");
		}

		final CurrencyService currencyService = (CurrencyService) MXServer
				.getMXServer().lookup("CURRENCY");

		final String ponum = getString("ponum");
		// A line whose PO cannot be found fails with POMissing, carrying the ponum. Callers such
		// as copyPOLine catch this and fall back to a rate of 1.
		final MboRemote po = getMboSet("PO").getMbo(0);
		if (po == null) {
			Object[] params;
			params = new Object[] { ponum };
			throw new MXApplicationException("invoice", "POMissing", params);
		}

		final String poCurrency = po.getString("currencycode");
		// Currency codes are compared case-insensitively, and equal codes give 1 without calling
		// the currency service. For example, a PO in EUR with a rate of 1.1 to the invoice
		// currency turns a PO unit cost of 10 into 11 in copyPOLine.
		if (!poCurrency.equalsIgnoreCase(invoiceCurrency)) {
			try {
				poToInvCur = currencyService.getCurrencyExchangeRate(
						getUserInfo(), poCurrency, invoiceCurrency,
						MXServer.getMXServer().getDate(getClientLocale(),
								getClientTimeZone()), getString("orgid"));
			} catch (final Exception e) {
				// Every failure from the currency service is turned into ExchangeRateNotFound, and
				// the original exception is dropped.
				throw new MXApplicationException("invoice",
						"ExchangeRateNotFound");
			}
		} else
			poToInvCur = 1f;
		return poToInvCur;
	}

	/**
	 * Recalculates the invoice's total tax, given a tax value is being removed
	 * or added through deletion or undeletion. Any amount in the tax field of
	 * the invoice line will have already been taken into account elsewhere.
	 */
	private void recalculateAndSetTotalTaxWhenDelete() throws MXException,
			RemoteException {
		// Each of the five tax totals is updated only when the invoice's syscode paired with it is
		// clear: 4 for tax1, 8 for tax2, 16 for tax3, 32 for tax4 and 64 for tax5. For example,
		// with totaltax1 at 50 and this line's tax1 at 5, a delete writes 45 and an undelete
		// writes 50 back.
		final Invoice relatedInvoice = (Invoice) getOwner();
		long fieldName = 0;

		// Suppress the invoice syscode handling while the totals are updated
		MXServer.getBulletinBoard().post("Invoice.NOOPSYSCODE");

		try {
			fieldName = 4L;
			if (!relatedInvoice.isSyscodeSet(fieldName)) {
				double newTotalTax1 = 0f;
				if (toBeDeleted()) {
					newTotalTax1 = MXMath.subtract(relatedInvoice
							.getDouble("totaltax1"), getDouble("tax1"));
				} else {
					newTotalTax1 = MXMath.add(relatedInvoice
							.getDouble("totaltax1"), getDouble("tax1"));
				}
				relatedInvoice
						.setValue("totaltax1", newTotalTax1, 2L);
			}
			fieldName = 8L;
			if (!relatedInvoice.isSyscodeSet(fieldName)) {
				double newTotalTax2 = 0f;
				if (toBeDeleted()) {
					newTotalTax2 = MXMath.subtract(relatedInvoice
							.getDouble("totaltax2"), getDouble("tax2"));
				} else {
					newTotalTax2 = MXMath.add(relatedInvoice
							.getDouble("totaltax2"), getDouble("tax2"));
				}
				relatedInvoice
						.setValue("totaltax2", newTotalTax2, 2L);
			}

			fieldName = 16L;
			if (!relatedInvoice.isSyscodeSet(fieldName)) {
				double newTotalTax3 = 0f;
				if (toBeDeleted()) {
					newTotalTax3 = MXMath.subtract(relatedInvoice
							.getDouble("totaltax3"), getDouble("tax3"));
				} else {
					newTotalTax3 = MXMath.add(relatedInvoice
							.getDouble("totaltax3"), getDouble("tax3"));
				}
				relatedInvoice
						.setValue("totaltax3", newTotalTax3, 2L);
			}

			fieldName = 32L;
			if (!relatedInvoice.isSyscodeSet(fieldName)) {
				double newTotalTax4 = 0f;
				if (toBeDeleted()) {
					newTotalTax4 = MXMath.subtract(relatedInvoice
							.getDouble("totaltax4"), getDouble("tax4"));
				} else {
					newTotalTax4 = MXMath.add(relatedInvoice
							.getDouble("totaltax4"), getDouble("tax4"));

				}
				relatedInvoice
						.setValue("totaltax4", newTotalTax4, 2L);
			}

			fieldName = 64L;
			if (!relatedInvoice.isSyscodeSet(fieldName)) {
				double newTotalTax5 = 0f;
				if (toBeDeleted()) {
					newTotalTax5 = MXMath.subtract(relatedInvoice
							.getDouble("totaltax5"), getDouble("tax5"));
				} else {
					newTotalTax5 = MXMath.add(relatedInvoice
							.getDouble("totaltax5"), getDouble("tax5"));
				}
				relatedInvoice
						.setValue("totaltax5", newTotalTax5, 2L);
			}

		} finally {
			// Removed in finally, so the post ends with this method even when one of the setValue
			// calls throws.
			MXServer.getBulletinBoard()
					.remove("Invoice.NOOPSYSCODE");
		}

	}

	/**
	 * Keeps the invoice's preTaxTotal, preTaxTotalforui and linetotal in step when this line is
	 * deleted or undeleted. The update is skipped when the invoice has syscode 2 set.
	 */
	public void recalculatePreTaxTotalWhenDelete() throws MXException,
			RemoteException {
		long fieldName = 0;
		final Invoice relatedInvoice = (Invoice) getOwner();

		fieldName = 2L;
		if (!relatedInvoice.isSyscodeSet(fieldName)) {
			double preTaxTotal = 0f;
			// Plain subtraction, unlike the MXMath calls used for taxes. For example, preTaxTotal
			// 300 with linecost 120 gives 180 on delete, and undelete restores 300. All three
			// header fields get the same value.
			if (toBeDeleted()) {
				preTaxTotal = relatedInvoice.getDouble("preTaxTotal")
						- getDouble("linecost");
			} else {
				preTaxTotal = relatedInvoice.getDouble("preTaxTotal")
						+ getDouble("linecost");
			}

			// The post wraps only the three header writes and is removed in finally. The
			// computation above runs without it.
			MXServer.getBulletinBoard().post("Invoice.NOOPSYSCODE");
			try {
				relatedInvoice.setValue("preTaxTotal", preTaxTotal, 2L);
				relatedInvoice.setValue("preTaxTotalforui", preTaxTotal, 11L);
				relatedInvoice.setValue("linetotal", preTaxTotal, 2L);
			} finally {
				MXServer.getBulletinBoard().remove(
						"Invoice.NOOPSYSCODE");
			}
		}

	}

	public void appValidate() throws MXException, RemoteException {
		final MboSetRemote costLines = getMboSet("INVOICECOST");
		// A line must have at least one cost row by count(8), or NoInvoiceCost is thrown. This
		// holds even for schedule and labor invoices, which skip the deeper cost validation below.
		if (costLines.count(8) == 0) {
			throw new MXApplicationException("invoice", "NoInvoiceCost");
		}
		// Validate the costs only if the invoice is not a schedule or labor invoice
		final MboRemote owner = getOwner();
		if (owner instanceof InvoiceRemote) {
			if (!getTranslator().toInternalString("INVTYPE",
					owner.getString("documenttype"), this).equals("SCHED")
					&& !getTranslator().toInternalString("INVTYPE",
							owner.getString("documenttype"), this).equals(
							"LABOR"))
				validateInvoiceCost();
		}
	}

	private void validateInvoiceCost() throws MXException, RemoteException {
		final InvoiceCostSetRemote costLines = (InvoiceCostSetRemote) getMboSet("INVOICECOST");
		// The cost set's own validation runs first. The PO-line and prorating checks below run
		// only if it does not throw.
		costLines.validateInvoiceCost();

		Object[] params;
		if (!isNull("polinenum")) {
			final MboRemote poline = getMboSet("POLINE").getMbo(0);
			if (poline == null) {
				params = new Object[] { getString("invoicenum"),
						getString("invoicelinenum") };
				throw new MXApplicationException("invoice", "POLineMissing",
						params);
			}
			// When the PO line is not direct issue (issue false), count(16) on the cost set must
			// be exactly 1. Otherwise CanOnlyDistributeDirectIssue is thrown, so only direct-issue
			// lines may be split across several costs.
			if (poline.getBoolean("issue") == false
					&& costLines.count(16) != 1)
				throw new MXApplicationException("invoice",
						"CanOnlyDistributeDirectIssue");
		}
		// check for service prorating.
		checkForServiceProrating();
	}

	/**
	 * Approval-time quantity check for PO lines, called from validateInvoiceMatchForApproval when
	 * IVMATCH integration rules do not apply. It checks this line's own matches, then compares all
	 * matches on the PO line against all receipts.
	 */
	private void validateInvoiceMatch() throws MXException, RemoteException {
		if (!isNull("polinenum")) {
			Object[] params;
			/*
			 * The InvoiceMatch objects will be getting created or changed if
			 * there is an existing match of the necessary quantities that the
			 * Invoice Line must meet. Check that this match is appropriate
			 * before approving Invoice item.
			 */
			MboSetRemote targetLines = getMboSet("INVOICEMATCH");
			double quantity = 0d;
			int i = 0;
			final String invoiceStatus = getOwner().getString("status");
			final String status = getTranslator().toInternalString("IVSTATUS",	invoiceStatus);
			
			// Unless the invoice is already APPR or CANCEL, this line's matched quantities must
			// add up exactly to invoiceqty. For example, matches of 4 and 6 pass for invoiceqty 10
			// but fail for 9. A line with no matches skips this test.
			if (!targetLines.isEmpty()
					&& !status.equalsIgnoreCase("APPR")
					&& !status.equalsIgnoreCase("CANCEL")){
				quantity = targetLines.sum("quantity");
				if (quantity != this.getDouble("invoiceqty"))
					throw new MXApplicationException("invoice",
							"InvoiceMatchInvalid");
			}

			/*
			 * IF there are already lines in the database for this po/polinenum,
			 * it is necessary to check for conflicting quantities before this
			 * Approval might proceed
			 */
			boolean alreadyCounted = false;
			// Credit invoices look only at negative-quantity matches on the same PO line and site,
			// and other invoices only at positive ones, so credits and debits are checked
			// separately.
			if (((Invoice) getOwner()).isCreditInvoice()) {
				targetLines = ((Mbo) this)
						.getMboSet(
								"$allmatchedlines",
								"invoicematch",
								"ponum = :ponum and polinenum = :polinenum and quantity < 0 and siteid = :siteid");
			} else {
				targetLines = ((Mbo) this)
						.getMboSet(
								"$allmatchedlines",
								"invoicematch",
								"ponum = :ponum and polinenum = :polinenum and quantity > 0 and siteid = :siteid");
			}
			double matchQuantity = 0d;
			i = 0;
			MboRemote target;
			double conversion = 0d;
			// Each match's quantity is multiplied by its conversion, with a null or zero
			// conversion treated as 1. For example, a match of 5 with conversion 12 counts as 60
			// receipt units.
			while ((target = targetLines.getMbo(i)) != null) {
				if (target.isNull("conversion")
						|| target.getDouble("conversion") == 0d) {
					conversion = 1d;
				} else {
					conversion = target.getDouble("conversion");
				}
				matchQuantity += target.getDouble("quantity") * conversion;
				if (target.getString("polinenum").equalsIgnoreCase(
						getString("polinenum"))
						&& target.getString("ponum").equalsIgnoreCase(
								getString("ponum"))) {
					alreadyCounted = true;
				}
				i++;
			}

			/* Account for this line */
			if (!alreadyCounted) {
				if (i != 0) {
					matchQuantity += this.getDouble("invoiceQty")
							* this.getDouble("conversion");
				}
			}

			/*
			 * Now sum the necessary receipt quantities and compare it to the
			 * matchQuantity.
			 */
			if (isServiceType()) {
				targetLines = ((Mbo) this).getMboSet("$allreceiptlines",
						"SERVRECTRANS",
						"ponum = :ponum and polinenum = :polinenum "
								+ "and belongsto is null and positeid = :siteid");
			} else {
				targetLines = ((Mbo) this).getMboSet("$allreceiptlines",
						"MATRECTRANS",
						"ponum = :ponum and polinenum = :polinenum "
								+ "and belongsto is null and positeid = :siteid");
			}

			double receiptQuantity = 0d;
			i = 0;
			// For credit invoices, negative receipt quantities are negated and added, so receipts
			// of -3 and -2 give 5. Otherwise only positive quantities count. Receipts with
			// belongsto set are left out by the query.
			while ((target = targetLines.getMbo(i)) != null) {
				if (((Invoice) getOwner()).isCreditInvoice()) {
					if (target.getDouble("quantity") < 0d)
						receiptQuantity -= target.getDouble("quantity");
				} else {
					if (target.getDouble("quantity") > 0d)
						receiptQuantity += target.getDouble("quantity");
				}
				i++;
			}

			// Magnitudes are compared, so the sign convention of credits does not matter. For
			// example, 12 matched units against 10 received raise InvoiceMatchExceedsReceipt with
			// the PO and line numbers.
			if (Math.abs(matchQuantity) > Math.abs(receiptQuantity)) {
				params = new Object[] { getString("ponum"),
						getString("polinenum") };
				throw new MXApplicationException("invoice",
						"InvoiceMatchExceedsReceipt", params);
			}
			targetLines.close();
		}
	}

	/**
	 * Fills this line from its PO line. The PO line must already be reachable through the POLINE
	 * relationship, because its fields are read without a null check.
	 */
	public void copyPOLine() throws MXException, RemoteException {
		final MboRemote poLine = getMboSet("POLINE").getMbo(0);
		double curExch = 1d;
		double unitCost = 0d;

		try {
			// When the PO or its rate cannot be resolved, the exchange rate falls back to 1, so
			// costs are copied unconverted rather than the copy failing.
			curExch = getPOToInvCur();
		} catch (final MXException e) {
			curExch = 1d;
		}

		/* These Values should always be brought from PO Line */
		setValue("linetype", poLine.getString("linetype"), 2L);
		setValue("itemnum", poLine.getString("itemnum"), 2L);
		setValue("itemsetid", poLine.getString("itemsetid"), 2L);
		setValue("description", poLine.getString("description"), 2L);
		setValue("description_longdescription",
				poLine.getString("description_longdescription"), 2L);
		// conversion is passed as a string, so the PO line's formatted value is parsed back in.
		setValue("conversion", poLine.getString("conversion"), 3L);
		setValue("invoiceunit", poLine.getString("orderunit"), 11L);

		// Class Structure information
		try {
			// Any exception while setting the classification is ignored, so a PO line
			// classification that cannot be applied does not stop the rest of the copy.
			setValue("classstructureid", poLine.getString("classstructureid"), 2L);
		} catch (final Exception e) {

		}

		/*
		 * The unit cost is only copied when the PO line is not by cost.
		 */
		if (!isPOLineByCost()) {
			// PO unit cost converted into invoice currency. For example, a unit cost of 20 at a
			// rate of 0.9 gives 18. By-cost service lines keep their existing unitcost.
			unitCost = poLine.getDouble("unitcost") * curExch;
			setValue("unitcost", unitCost, 11L);
		}
		setValue("receiptreqd", poLine.getString("receiptreqd"), 11L);

		/*
		 * TAX SECTION.
		 */
		setValue("tax1code", poLine.getString("tax1code"), 2L);
		setValue("tax2code", poLine.getString("tax2code"), 2L);
		setValue("tax3code", poLine.getString("tax3code"), 2L);
		setValue("tax4code", poLine.getString("tax4code"), 2L);
		setValue("tax5code", poLine.getString("tax5code"), 2L);
		setValue("prorateservice", poLine.getString("prorateservice"), 2L);
		setValue("contractrefnum", poLine.getString("contractrefnum"), 2L);
		setValue("contractrefrev", poLine.getString("contractrefrev"), 2L);
		setValue("contractrefid", poLine.getString("contractrefid"), 2L);
		setValue("contreflineid", poLine.getString("contreflineid"), 2L);
		setValue("commoditygroup", poLine.getString("commoditygroup"), 11L);
		setValue("commodity", poLine.getString("commodity"), 11L);
		setValue("conditioncode", poLine.getString("conditioncode"),
				11L);
		setValue("isdistributed", poLine.getString("isdistributed"), 11L);
		setValue("invoicelin1", poLine.getString("plin1"), 2L);
		setValue("invoicelin2", poLine.getString("plin2"), 2L);
		setValue("invoicelin3", poLine.getString("plin3"), 2L);
		setValue("invoicelin6", poLine.getString("plin6"), 2L);
		setValue("invoicelin7", poLine.getString("plin7"), 2L);
		setValue("invoicelin8", poLine.getString("plin8"), 2L);
		setValue("invoicelin9", poLine.getString("plin9"), 2L);

		MXServer.getBulletinBoard()
				.post("Invoice.NOOPSYSCODE");
		try {
			// Quantity-based lines take the PO line's uninvoiced quantity, with flag 512 switched
			// on just around that write. unitcost is then written again, so the final value is the
			// converted PO unit cost and not whatever the quantity change left behind.
			if (!isPOLineByCost()) {
				setFieldFlag("invoiceqty", 512L, true);
				setValue("invoiceqty", getUnInvoicedPOLineQty(), 2L);

				setFieldFlag("invoiceqty", 512L, false);

				setValue("unitcost", unitCost, 11L);
			} else {
				// By-cost lines have no quantity. Their linecost is the PO line's uninvoicedcost,
				// taken as stored without currency conversion.
				setValueNull("invoiceqty", 2L);
				setValue("linecost", getUnInvoicedPOLineCost(), 2L);
			}
		} finally {
			MXServer.getBulletinBoard().remove(
					"Invoice.NOOPSYSCODE");
		}

	}

	public void clearPOLine() throws MXException, RemoteException {

		MXServer.getBulletinBoard().post("Invoice.NOOPSYSCODE");
		try {

			// Reset the PO line data; 'receiptreqd' is set to false
			setValueNull("itemnum", 2L);
			setValueNull("description", 2L);
			setValueNull("itemsetid", 2L);
			setValueNull("invoiceunit", 11L);

			setValueNull("tax1code", 11L);
			setValueNull("tax2code", 11L);
			setValueNull("tax3code", 11L);
			setValueNull("tax4code", 11L);
			setValueNull("tax5code", 11L);
			setValueNull("proratecost", 2L);
			setValueNull("contractrefnum", 2L);
			setValueNull("commoditygroup", 11L);
			setValueNull("commodity", 11L);
			setValueNull("conditioncode", 11L);
			setValueNull("invoicelin1", 11L);
			setValueNull("invoicelin2", 11L);
			setValueNull("invoicelin3", 11L);
			setValueNull("invoicelin4", 11L);
			setValueNull("invoicelin5", 11L);
			setValueNull("invoicelin6", 11L);
			setValueNull("invoicelin7", 11L);
			setValueNull("invoicelin8", 11L);
			setValueNull("invoicelin9", 11L);
			setValueNull("conversion");
			setValue("linecost", 0.0, 2L);
			setValue("loadedcost", 0.0, 11L);
			setValue("prorateservice", false, 11L);
			setValue("receiptreqd", false, 11L);
			// linetype returns to the same SERVICE default that add() uses. unitcost and
			// invoiceqty are nulled after it, and last of all.
			setValue("linetype", getTranslator().toExternalDefaultValue(
					"LINETYPE", "SERVICE", this), 2L);
			setValueNull("unitcost", 2L);
			setValueNull("invoiceqty", 2L);

		} finally {
			MXServer.getBulletinBoard().remove(
					"Invoice.NOOPSYSCODE");
		}
	}

	/**
	 * Refreshes the three PO rate fields against the given invoice currency, unlike getPOToInvCur,
	 * which keeps a cached value. Lines without a ponum return at once and leave the rates
	 * unchanged.
	 */
	public void validateCurrency(String invoiceCurrency)
			throws MXException, RemoteException {

		if (this.isNull("ponum"))
			return;
		UserInfo user = this.getUserInfo();

		MXServer server = MXServer.getMXServer();
		CurrencyService currencyService = (CurrencyService) server
				.lookup("CURRENCY");
		Object[] params;

		MboRemote po = null;
		String poCurrency = null;

		po = this.getMboSet("PO").getMbo(0);
		if (po == null) {
			params = new Object[] { this.getString("ponum") };
			throw new MXApplicationException("invoice", "POMissing", params);
		}

		poCurrency = po.getString("currencycode");
		// PO-to-invoice rate: equal currencies give 1, and a failed lookup raises
		// ExchangeRateNotFound.
		if (!poCurrency.equalsIgnoreCase(invoiceCurrency)) {
			try {

				this.poToInvCur = currencyService.getCurrencyExchangeRate(user,
						poCurrency, invoiceCurrency, MXServer.getMXServer()
								.getDate(getClientLocale(), getClientTimeZone()),
						this.getString("orgid"));

			} catch (Exception e) {
				throw new MXApplicationException("invoice",
						"ExchangeRateNotFound");
			}
		} else
			this.poToInvCur = 1f;

		// Base-currency rates are looked up only when PO currency differs from base currency 1.
		// When they match, poToBase1Cur becomes 1 and poToBase2Cur keeps its previous value.
		String baseCurrency1 = currencyService.getBaseCurrency1(this
				.getString("orgid"), user);
		if (!poCurrency.equalsIgnoreCase(baseCurrency1)) {
			try {
				poToBase1Cur = currencyService.getCurrencyExchangeRate(user,
						poCurrency, currencyService.getBaseCurrency1(this
								.getString("orgid"), user), MXServer.getMXServer()
								.getDate(getClientLocale(), getClientTimeZone()),
						this.getString("orgid"));

				// A failure on the base-2 lookup is swallowed, so an organization without a second
				// base currency still validates. A failure on base 1 aborts with
				// ExchangeRateNotFound.
				try {
					poToBase2Cur = currencyService
							.getCurrencyExchangeRate(
									user,
									poCurrency,
									currencyService.getBaseCurrency2(this
											.getString("orgid"), user),
									MXServer.getMXServer().getDate(getClientLocale(), getClientTimeZone()),
									this.getString("orgid"));
				} catch (Exception ex) { // no base2 currency is defined
				}

			} catch (Exception e) {
				throw new MXApplicationException("invoice",
						"ExchangeRateNotFound");
			}
		} else
			poToBase1Cur = 1f;
		return;
	}

	public void validateInvoiceMatchForApproval() throws MXException, RemoteException {
		if (myLogger.isDebugEnabled())
			myLogger.debug("InvoiceLine::validateInvoiceMatchForApproval()");
		final MboSetRemote poLines = getMboSet("POLINE");
		final MboRemote poLine = poLines.getMbo(0);

		// Lines whose PO line cannot be found, including non-PO lines, pass without any matching.
		if (poLine == null) {
			return;
		}
		// Makes invoiceMatch run even when linecost and conversion are unchanged, and turns its
		// silent returns into NoReceiptsToMatch or InvoiceMatchQuantityNotFound errors. Nothing in
		// this class resets the flag, so it stays set on this object afterwards.
		matchForApproval = true;
		invoiceMatch();
		// check integration before validating invoice matches
		final IntegrationServiceRemote intServ = (IntegrationServiceRemote) ((AppService) getMboServer())
				.getMXServer().lookup("INTEGRATION");
		boolean useIntegration = intServ.useIntegrationRules("THISMX", this.getOwner().getString("ownersysid"), "IVMATCH", this.getUserInfo());
		// When the IVMATCH integration rule applies, the local quantity-versus-receipt check is
		// skipped.
		if (!useIntegration) {
			validateInvoiceMatch();
		}
	}

	public void checkForServiceProrating() throws MXException,
			RemoteException {
		// Applies only to prorated lines with a nonzero proratecost. Such a line must have at most
		// one cost row: if the set has a second row, MultiCostsForProrate is thrown with the line
		// number.
		if (!this.isNull("prorated") && this.getBoolean("prorated")
				&& !this.isNull("proratecost")
				&& this.getDouble("proratecost") != 0f) {
			final double invoiceLineNum = this.getInt("invoicelinenum");
			final String lineNum = "" + invoiceLineNum;
			Object[] params;
			final MboSetRemote costs = getMboSet("INVOICECOST");
			if (costs.getMbo(0) != null && costs.getMbo(1) != null) {
				params = new Object[] { lineNum };
				throw new MXApplicationException("invoice",
						"MultiCostsForProrate", params);
			}
		}
	}

	/**
	 * Compares this line against its PO line within amount and percentage tolerances.
	 * Double.MAX_VALUE means no limit, and that comparison is skipped. Percentages are fractions:
	 * with poTotal 1000 and an upper percentage of 0.05, a difference of 60 exceeds 50 and raises
	 * ExceedPOTolerance.
	 */
	public void checkForPOLineTolerance(Double upperTolerancePct,
			Double lowerTolerancePct, Double upperToleranceAmt,
			Double lowerToleranceAmt) throws MXException, RemoteException {

		double upperPct = 0f;
		double lowerPct = 0f;
		double upperAmt = 0f;
		double lowerAmt = 0f;

		// The sentinel is compared with equals, so only the exact Double.MAX_VALUE value turns a
		// tolerance off.
		final Double infiniteTolerance = new Double(Double.MAX_VALUE);

		if (!upperTolerancePct.equals(infiniteTolerance))
			upperPct = upperTolerancePct.doubleValue();
		if (!lowerTolerancePct.equals(infiniteTolerance))
			lowerPct = lowerTolerancePct.doubleValue();
		if (!upperToleranceAmt.equals(infiniteTolerance))
			upperAmt = upperToleranceAmt.doubleValue();
		if (!lowerToleranceAmt.equals(infiniteTolerance))
			lowerAmt = lowerToleranceAmt.doubleValue();

		// Without a PO or PO line there is nothing to compare, and the check passes.
		final MboRemote po = getMboSet("PO").getMbo(0);
		final MboRemote poLine = getMboSet("POLINE").getMbo(0);
		if (po == null || poLine == null) {
			return;
		}
		final boolean poPayOnReceipt = po.getBoolean("payonreceipt");
		final String invCurrency = getOwner().getString("currencycode");
		double poExchangeRate;
		double invoiceExchangeRate;
		/*
		 * If po is currency based, we have both po and invoice exchange rates
		 * and can just compare them
		 */
		if (po.getBoolean("buyahead")
				&& po.getString("currencycode").equalsIgnoreCase(
						getOwner().getString("currencycode"))) {
			poExchangeRate = po.isNull("exchangerate") ? 1.0 : po
					.getDouble("exchangerate");
			invoiceExchangeRate = poExchangeRate;
		} else {
			// For PO currencies other than a buy-ahead PO in the invoice currency, rates come from
			// this line's poToBase1Cur, then the invoice's, then 1. The invoice side uses the
			// invoice's invToBase1Cur or 1. validateCurrency must have run to give anything other
			// than these fallbacks.
			if (poToBase1Cur != 0.0)
				poExchangeRate = poToBase1Cur;
			else if (((Invoice) getOwner()).poToBase1Cur != 0.0)
				poExchangeRate = ((Invoice) getOwner()).poToBase1Cur;
			else
				poExchangeRate = 1.0;

			if (((Invoice) getOwner()).invToBase1Cur != 0.0)
				invoiceExchangeRate = ((Invoice) getOwner()).invToBase1Cur;
			else
				invoiceExchangeRate = 1.0;
		}
		// calculate amount and percentage differences
		double poTotal = calculatePOLineTotal(poLine, poExchangeRate,
				invoiceExchangeRate, byCost((POLineRemote) poLine),
				poPayOnReceipt);
		final double diff = calculateInvoiceLineDiff(poLine, poTotal,
				poExchangeRate, invoiceExchangeRate,
				byCost((POLineRemote) poLine), poPayOnReceipt);

		/* Compare the amount value against the tolerance */
		Object[] params;
		// Amount tolerances are checked before percentages, so the amount error is reported first
		// when both are exceeded.
		if (!upperToleranceAmt.equals(infiniteTolerance) && diff > upperAmt) {
			params = new Object[] { getString("invoicenum"),
					getString("invoicelinenum"), new Double(diff),
					new Double(upperAmt), invCurrency };
			throw new MXApplicationException("invoice", "ExceedPOTolerance",
					params);
		}
		// Lower limits trigger when the difference falls below them. For example, with lowerAmt
		// -20 a difference of -30 raises LessThanPOTolerance.
		if (!lowerToleranceAmt.equals(infiniteTolerance) && diff < lowerAmt) {
			params = new Object[] { getString("invoicenum"),
					getString("invoicelinenum"), new Double(diff),
					new Double(lowerAmt), invCurrency };
			throw new MXApplicationException("invoice", "LessThanPOTolerance",
					params);
		}
		// The PO total is made positive only before the percentage checks, so a credit's negative
		// total still gives a positive limit. For example, -500 times 0.1 gives a limit of 50.
		if (poTotal < 0) {
			poTotal = poTotal * -1.0;
		}

		/* Compare the percent value against the tolerance */
		if (!upperTolerancePct.equals(infiniteTolerance)
				&& diff > poTotal * upperPct) {
			params = new Object[] { getString("invoicenum"),
					getString("invoicelinenum"), new Double(diff),
					new Double(poTotal * upperPct), invCurrency };
			throw new MXApplicationException("invoice", "ExceedPOTolerance",
					params);
		}
		if (!lowerTolerancePct.equals(infiniteTolerance)
				&& diff < poTotal * lowerPct) {
			params = new Object[] { getString("invoicenum"),
					getString("invoicelinenum"), new Double(diff),
					new Double(poTotal * lowerPct), invCurrency };
			throw new MXApplicationException("invoice", "LessThanPOTolerance",
					params);
		}
	}

	/**
	 * Returns the PO-side figure in base terms. For by-cost lines it is what remains of the PO
	 * line cost after approved and paid invoices. Otherwise it is what this line's quantity is
	 * worth at the PO price.
	 */
	private double calculatePOLineTotal(MboRemote poLine,
			double poExchangeRate, double invoiceExchangeRate,
			boolean byCost, boolean poPayOnReceipt) throws MXException,
			RemoteException {

		MboSetRemote allInvoiceLines;
		String invType = null;
		// By-cost: the PO line cost times poExchangeRate, minus linecost times the owning
		// invoice's exchangerate for each APPR or PAID invoice line on the same PO line. For
		// example, PO 1000 at rate 1 with approved lines of 300 and 200 gives 500.
		if (byCost) {
			/* Calculate total */
			allInvoiceLines = getMboSet("$allInvoiceForPOPOLine", "invoiceline",
					"ponum = :ponum and polinenum = :polinenum and siteid = :siteid");
			MboRemote invoiceLine;
			int i = 0;
			double sum = 0;
			while ((invoiceLine = allInvoiceLines.getMbo(i)) != null) {
				final MboRemote ownerInvoice = invoiceLine.getMboSet("INVOICE")
						.getMbo(0);
				invType = getTranslator().toInternalString("INVTYPE",
						ownerInvoice.getString("documenttype"));

				final String invStatus = getTranslator().toInternalString(
						"IVSTATUS", ownerInvoice.getString("status"));
				final double exchangeRate = ownerInvoice
						.getDouble("exchangerate");

				if (invStatus != null
						&& (invStatus.equalsIgnoreCase("APPR") || invStatus
								.equalsIgnoreCase("PAID"))) {
					// On pay-on-receipt POs, credit invoice lines count as their absolute value,
					// so a credit adds to the consumed total rather than reducing it.
					if (poPayOnReceipt
							&& invType.equalsIgnoreCase("CREDIT")) {
						sum += Math.abs(invoiceLine.getDouble("linecost"))
								* exchangeRate;
					} else {
						sum += (invoiceLine.getDouble("linecost") * exchangeRate);
					}
				}
				i++;
			}
			return MXMath.subtract(MXMath.multiply(poLine
					.getDouble("linecost"), poExchangeRate), sum);
		}
		invType = getTranslator().toInternalString(
				"INVTYPE",
				getOwner().getString("documenttype"));
		double quantity = 0;
		// For pay-on-receipt credit invoices the quantity is made positive, matching the abs
		// handling in calculateInvoiceLineDiff.
		if (poPayOnReceipt && invType.equalsIgnoreCase("CREDIT")) {
			quantity = Math.abs(getDouble("invoiceqty"));
		} else {
			quantity = getDouble("invoiceqty");
		}
		double conversionRatio = 1d;
		// The conversion ratio applies only when both the line and the PO line have a nonzero
		// conversion, and is 1 otherwise. For example, unit cost 5, quantity 10, rate 1.2 and
		// conversions 6 and 12 give 5 × 10 × 1.2 × 0.5 = 30.
		boolean useConversion = !isNull("conversion")
				&& getDouble("conversion") != 0.0
				&& !poLine.isNull("conversion")
				&& poLine.getDouble("conversion") != 0.0;
		conversionRatio = useConversion ? getDouble("conversion")
				/ poLine.getDouble("conversion") : 1.0;
		return MXMath.multiply(poLine.getDouble("unitcost"), MXMath.multiply(
				quantity, MXMath.multiply(poExchangeRate, conversionRatio)));
	}

	/**
	 * Returns the invoice amount minus the PO amount from calculatePOLineTotal. A positive result
	 * means the invoice exceeds the PO.
	 */
	private double calculateInvoiceLineDiff(MboRemote poLine, double poTotal,
			double poExchangeRate, double invoiceExchangeRate,
			boolean byCost, boolean poPayOnReceipt) throws MXException,
			RemoteException {
		String invType = null;
		// For by-cost lines the first line checked sums linecost over every line in this set on
		// the same PO and PO line, itself included, and flags each of them. The flagged lines then
		// return 0 here, so the group total is compared only once.
		if (byCost) {
			/* Calculate total */
			if (poToleranceCalculated)
				return 0;
			double invoiceTotal = 0;
			int i = 0;
			MboRemote otherLine;
			while ((otherLine = this.getThisMboSet().getMbo(i)) != null) {
				i++;
				final MboRemote ownerInvoice = otherLine.getMboSet("INVOICE")
						.getMbo(0);
				invType = getTranslator().toInternalString("INVTYPE",
						ownerInvoice.getString("documenttype"));

				if (otherLine.getString("ponum").equalsIgnoreCase(
						getString("ponum"))
						&& otherLine.getString("polinenum").equalsIgnoreCase(
								getString("polinenum"))) {
					if (poPayOnReceipt
							&& invType.equalsIgnoreCase("CREDIT")) {
						((InvoiceLine) otherLine).poToleranceCalculated = true;
						invoiceTotal += Math.abs(otherLine
								.getDouble("linecost"));
					} else {
						((InvoiceLine) otherLine).poToleranceCalculated = true;
						invoiceTotal += otherLine.getDouble("linecost");
					}
				}
			}
			return MXMath.subtract(invoiceTotal, poTotal);
		}
		invType = getTranslator().toInternalString(
				"INVTYPE",
				getOwner().getString("documenttype"));
		double lineCost = 0;
		// Non-by-cost lines compare linecost times the invoice rate with poTotal. For example,
		// linecost 65, rate 1 and poTotal 60 give a difference of 5.
		if (poPayOnReceipt && invType.equalsIgnoreCase("CREDIT")) {
			lineCost = Math.abs(getDouble("linecost"));
		} else {
			lineCost = getDouble("linecost");
		}

		return MXMath.subtract(MXMath.multiply(lineCost, invoiceExchangeRate),
				poTotal);
	}

	/**
	 * A line counts as by cost only when it is a service type and its invoiceqty is null or zero.
	 * Material lines are never by cost. The poLine argument plays no part in the result.
	 */
	private boolean byCost(POLineRemote poLine) throws MXException,
			RemoteException {
		if (!isServiceType())
			return false;
		if (!isNull("invoiceqty") && getDouble("invoiceqty") != 0)
			return false;
		return true;
	}

	/**
	 * Creates the receipt in this line's own SERVRECTRANS set rather than the invoice's set.
	 */
	public MboRemote createDefaultServiceReceipt() throws MXException,
			RemoteException {
		return createDefaultReceipt(getMboSet("SERVRECTRANS"));
	}

	/**
	 * Creates the receipt in this line's own MATRECTRANS set rather than the invoice's set.
	 */
	public MboRemote createDefaultMaterialReceipt() throws MXException,
			RemoteException {
		return createDefaultReceipt(getMboSet("MATRECTRANS"));
	}

	/**
	 * A null set makes createDefaultReceipt pick the invoice's receipt set by line type through
	 * getReceiptSet.
	 */
	public MboRemote createDefaultReceipt() throws MXException, RemoteException {
		return createDefaultReceipt(null);
	}

	/**
	 * Creates a receipt object and assigns it to the 'receiptReference' for
	 * later processing in a Cost or Billing object context.
	 */
	public MboRemote createDefaultReceipt(MboSetRemote desiredReceipts)
			throws MXException, RemoteException {
		// Creates a receipt filled from this line and the header. The receipt is added before any
		// value is set, and the PO reference is attached before ponum is written.
		MboSetRemote receipts;

		if (desiredReceipts == null)
			receipts = getReceiptSet();
		else
			receipts = desiredReceipts;

		final MboRemote newReceipt = receipts.add();
		/*
		 * This field is needed to recognize the receipt from other receipts
		 * created for PO Line.
		 */
		newReceipt.setValue("issuetype", "!INVOICE!", 2L);
		newReceipt.setValue("COSTINFO", true);

		// When the header has a PO, its PO object becomes the receipt's PO reference. Otherwise
		// the line's PO is loaded through a shared set, which is also registered on the invoice
		// with setPOHash.
		if (getOwner() instanceof InvoiceRemote) {
			if (!getOwner().isNull("ponum")) {
				((ReceiptMbo) newReceipt)
						.setPOReference((PORemote) getOwner()
								.getMboSet("PO").getMbo(0));
			} else if (!isNull("ponum")) {
				/*
				 * This is the normal case, where the PO number was added to the
				 * line, but not the header.
				 */
				final SqlFormat sqf = new SqlFormat(this,
						"ponum = :ponum and siteid = :siteid");
				final PORemote thePO = (PORemote) ((MboSet) getThisMboSet())
						.getSharedMboSet("PO", sqf.format()).getMbo(0);
				((ReceiptMbo) newReceipt).setPOReference(thePO);
				((Invoice) getOwner()).setPOHash(thePO);
			}
		}

		// The last created receipt is kept in receiptReference.
		// createReceiptOrTransactionForVariance clears it before each writeToInvoiceMatch.
		receiptReference = newReceipt;

		// Each bulletin-board post wraps exactly one setValue, ponum and then polinenum, and is
		// removed in finally so it cannot leak into later writes.
		MXServer.getBulletinBoard().post("PO.NOCHECKPOCLOSE");
		try {
			newReceipt.setValue("ponum", getString("ponum"), 2L);
		} finally {
			MXServer.getBulletinBoard().remove("PO.NOCHECKPOCLOSE");
		}

		MXServer.getBulletinBoard().post("MatRecTrans.NOINVBALANCECHECK");
		try {
			newReceipt.setValue("polinenum", getString("polinenum"), 2L);
		} finally {
			MXServer.getBulletinBoard().remove(
					"MatRecTrans.NOINVBALANCECHECK");
		}
		newReceipt.setValue("invoicenum", getString("invoicenum"), 2L);
		newReceipt.setValue("description", getString("description"), 2L);
		newReceipt.setValue("enterby", getString("enterby"), 2L);
		newReceipt.setValue("tax1code", getString("tax1code"), 2L);
		newReceipt.setValue("tax2code", getString("tax2code"), 2L);
		newReceipt.setValue("tax3code", getString("tax3code"), 2L);
		newReceipt.setValue("tax4code", getString("tax4code"), 2L);
		newReceipt.setValue("tax5code", getString("tax5code"), 2L);

		// Material receipts take item, unit, conversion and condition code. Service receipts take
		// the enter date, and only ad hoc stdservice lines (no PO line) copy linetype and item.
		if (newReceipt instanceof MatRecTransRemote) {
			newReceipt.setValue("itemnum", getString("itemnum"), 2L);
			newReceipt.setValue("itemsetid", getString("itemsetid"), 2L);
			newReceipt.setValue("receivedunit", getString("invoiceunit"), 2L);
			newReceipt.setValue("conversion", getString("conversion"), 2L);
			newReceipt.setValue("conditioncode", getString("conditioncode"),
					11L);
		} else {
			newReceipt.setValue("enterdate", getString("enterdate"),
					3L);
			/* If the line is AD HOC or STDSERVICE COPIED TO CREDIT INVOICE */
			if (getMboValue("polinenum").isNull()
					&& getInternalLineType().equalsIgnoreCase("STDSERVICE")) {
				newReceipt.setValue("linetype", getString("linetype"), 2L);
				newReceipt.setValue("itemnum", getString("itemnum"), 2L);
				newReceipt.setValue("itemsetid", getString("itemsetid"), 2L);
			}
		}

		// Currency, both exchange rates and the financial period always come from the invoice
		// header, not from the PO.
		newReceipt.setValue("currencycode",
				((this.getOwner()).getString("currencycode")), 2L);
		newReceipt.setValue("exchangerate", this
				.getExchangeRateForReceipt(), 2L);
		newReceipt.setValue("exchangerate2", this
				.getExchangeRate2ForReceipt(), 2L);
		newReceipt.setValue("financialperiod", ((this.getOwner())
				.getString("financialperiod")), 11L);

		// When the receipt ended up with a work order number, the invoice resolves the work order
		// from the receipt's refwo and attaches it to the receipt.
		if (!newReceipt.getString("wonum").equals("")) {
			final MboRemote woMbo = ((Invoice) getOwner())
					.getWOReference(newReceipt.getString("refwo"));
			((ReceiptMboRemote) newReceipt).setWOReference(woMbo);
		}

		return newReceipt;
	}

	/**
	 * The receipt's rate is the invoice header's exchangerate, the same rate used to scale
	 * proratecost and variances elsewhere in this class.
	 */
	private double getExchangeRateForReceipt() throws MXException,
			RemoteException {
		final Invoice invoice = (Invoice) getOwner();
		return (invoice.getDouble("exchangerate"));
	}

	private double getExchangeRate2ForReceipt() throws MXException,
			RemoteException {
		final Invoice invoice = (Invoice) getOwner();
		return (invoice.getDouble("exchangerate2"));
	}

	/**
	 * Non-service lines use the invoice's MATRECTRANS set, and SERVICE and STDSERVICE lines use
	 * SERVRECTRANS.
	 */
	private MboSetRemote getReceiptSet() throws MXException, RemoteException {
		if (isServiceType()) {
			return getOwner().getMboSet("SERVRECTRANS");
		} else {
			return getOwner().getMboSet("MATRECTRANS");
		}
	}

	public InvoiceMatchSetRemote getInvoiceMatchSet() throws MXException,
			RemoteException {
		final InvoiceMatchSetRemote matches = (InvoiceMatchSetRemote) getMboSet("INVOICEMATCH");
		return matches;
	}

	/**
	 * Creates receipts at approval. Non-PO lines get one receipt per cost row. PO lines get cost
	 * distribution, prorate or offset receipts depending on distribution, line type and the
	 * variance state left by createReceiptOrTransactionForVariance.
	 */
	public void createReceipts() throws MXException, RemoteException {
		final IntegrationServiceRemote intServ = (IntegrationServiceRemote) ((AppService) getMboServer())
				.getMXServer().lookup("INTEGRATION");
		// For non-PO lines the IVRC integration rule can take over receipt creation completely. PO
		// lines always continue.
		if (isNull("polinenum")) {
			boolean useIntegration = intServ.useIntegrationRules("THISMX", this.getOwner().getString("ownersysid"), "IVRC", this.getUserInfo());
			if(useIntegration) {
				return;
			}
		}
		final MboSetRemote costLines = getMboSet("INVOICECOST");

		if (isNull("polinenum")) {
			/*
			 * There is no po line, so we need the lines totals to be distributed
			 * among the receipts we create
			 */
			int i = 0;
			final double invLoadedCost = getDouble("loadedcost");
			final double invProrateCost = getDouble("proratecost");
			final double invTax1 = getDouble("tax1");
			final double invTax2 = getDouble("tax2");
			final double invTax3 = getDouble("tax3");
			final double invTax4 = getDouble("tax4");
			final double invTax5 = getDouble("tax5");

			double newReceiptLoadedCost = 0f;
			double newReceiptProrateCost = 0f;
			double newReceiptTax1 = 0f;
			double newReceiptTax2 = 0f;
			double newReceiptTax3 = 0f;
			double newReceiptTax4 = 0f;
			double newReceiptTax5 = 0f;
			InvoiceCostRemote costLine;

			while ((costLine = (InvoiceCostRemote) costLines.getMbo(i)) != null) {
				i++;
				final MboRemote receipt = costLine.createReceipt();
				// With loadedcost 0 every receipt carries the full proratecost times the invoice
				// exchange rate, marked prorated with no loaded cost. Running totals are kept only
				// in the other branch.
				if (getDouble("loadedcost") == 0f) { // if loadedcost =0, the
														// line is allocated,
														// so the receipt
														// carries the prorate
														// cost.
					receipt.setValue("proratecost", getDouble("proratecost")
							* getOwner().getDouble("exchangerate"),
							11L);
					receipt.setValue("loadedcost", 0,
							11L);
					receipt.setValue("prorated", true,
							11L);
				} else {
					// Receipts split the line's amounts by cost percentage, and the last one
					// absorbs any rounding remainder. For example, a loadedcost of 100.00 over
					// three costs of 33.33 sums to 99.99, so the last receipt gets 33.34. The same
					// is done for proratecost and tax1 through tax5.
					newReceiptLoadedCost = MXMath.add(newReceiptLoadedCost,
							receipt.getDouble("loadedcost"));
					newReceiptProrateCost = MXMath.add(
							newReceiptProrateCost, receipt
									.getDouble("proratecost"));
					newReceiptTax1 = MXMath.add(newReceiptTax1, receipt
							.getDouble("tax1"));
					newReceiptTax2 = MXMath.add(newReceiptTax2, receipt
							.getDouble("tax2"));
					newReceiptTax3 = MXMath.add(newReceiptTax3, receipt
							.getDouble("tax3"));
					newReceiptTax4 = MXMath.add(newReceiptTax4, receipt
							.getDouble("tax4"));
					newReceiptTax5 = MXMath.add(newReceiptTax5, receipt
							.getDouble("tax5"));

					/* If this is last cost */
					if ((InvoiceCostRemote) costLines.getMbo(i) == null) {

						// Adjust the last cost to reflect any rounding in
						// percentage applied errors
						if (invLoadedCost != newReceiptLoadedCost) {
							receipt
									.setValue(
											"loadedcost",
											MXMath
													.add(
															receipt
																	.getDouble("loadedcost"),
															MXMath
																	.subtract(
																			invLoadedCost,
																			newReceiptLoadedCost)),
											11L);
						}
						if (invProrateCost != newReceiptProrateCost) {
							receipt
									.setValue(
											"proratecost",
											MXMath
													.add(
															receipt
																	.getDouble("proratecost"),
															MXMath
																	.subtract(
																			invProrateCost,
																			newReceiptProrateCost)),
											11L);
						}
						if (invTax1 != newReceiptTax1) {
							receipt
									.setValue(
											"tax1",
											MXMath
													.add(
															receipt
																	.getDouble("tax1"),
															MXMath
																	.subtract(
																			invTax1,
																			newReceiptTax1)),
											11L);
						}
						if (invTax2 != newReceiptTax2) {
							receipt
									.setValue(
											"tax2",
											MXMath
													.add(
															receipt
																	.getDouble("tax2"),
															MXMath
																	.subtract(
																			invTax2,
																			newReceiptTax2)),
											11L);
						}
						if (invTax3 != newReceiptTax3) {
							receipt
									.setValue(
											"tax3",
											MXMath
													.add(
															receipt
																	.getDouble("tax3"),
															MXMath
																	.subtract(
																			invTax3,
																			newReceiptTax3)),
											11L);
						}
						if (invTax4 != newReceiptTax4) {
							receipt
									.setValue(
											"tax4",
											MXMath
													.add(
															receipt
																	.getDouble("tax4"),
															MXMath
																	.subtract(
																			invTax4,
																			newReceiptTax4)),
											11L);
						}
						if (invTax5 != newReceiptTax5) {
							receipt
									.setValue(
											"tax5",
											MXMath
													.add(
															receipt
																	.getDouble("tax5"),
															MXMath
																	.subtract(
																			invTax5,
																			newReceiptTax5)),
											11L);
						}
					}

				}
				// Each receipt gets the line's long description, is recorded in InvoiceMatch by
				// its cost row, and is approved at server time.
				receipt.setValue("description_longdescription", this
						.getString("description_longdescription"), 2L);
				costLine.writeToInvoiceMatch(receipt);
				((ServRecTransRemote) receipt).approve(MXServer.getMXServer().getDate(),
						false);
			}
		} else {
			/*
			 * This must be a PO line related item, so we need the created
			 * receipt to reflect that line prorating of costs, but we need the
			 * information for invoice matching to be on 100% of quantity.
			 */
			final MboRemote poLine = getMboSet("POLINE").getMbo(0);
			// A distributed invoice line on an undistributed PO line goes through
			// createCostDistTrans. Material lines with a prorate amount and no currency, price or
			// tax variance use the first cost's prorate receipt. totalVar and taxDiffValues[0]
			// hold whatever the variance processing last stored.
			if (getBoolean("isdistributed")
					&& !poLine.getBoolean("isdistributed")) {
				createCostDistTrans();
			} else if (!isServiceType() && getDouble("proratecost") != 0
					&& totalVar == 0 && taxDiffValues[0] == 0) {
				((InvoiceCostRemote) costLines.getMbo(0))
						.createReceiptForProrate();
			}
			else if (isServiceType() && getDouble("proratecost") != 0
					&& poLine.getBoolean("receiptreqd")) {
				final InvoiceCostRemote costLine = ((InvoiceCostRemote) costLines
						.getMbo(0));
				// Create Offset receipt for qty. The tax and price used here are
				// copied from orig receipt
				final MboRemote offsetReceipt = costLine.createReceipt();
				// With a quantity, the offset receipt reverses the original receipt values, scaled
				// to this line's quantity by findOrigReceiptSum. Its unitcost is the original
				// linecost divided by the original quantity, for example 200 / 20 = 10.
				if (getDouble("invoiceqty") != 0) {
					// When invoice qty is entered, tax,loadcost should be
					// distributed.
					offsetReceipt.setValue("quantity", -1
							* offsetReceipt.getDouble("quantity"),
							2L);
					offsetReceipt.setValue("proratecost", 0,
							11L);
					offsetReceipt.setValue("tax1",
							MXMath.negate(findOrigReceiptSum("tax1")),
							11L);
					offsetReceipt.setValue("tax2",
							MXMath.negate(findOrigReceiptSum("tax2")),
							11L);
					offsetReceipt.setValue("tax3",
							MXMath.negate(findOrigReceiptSum("tax3")),
							11L);
					offsetReceipt.setValue("tax4",
							MXMath.negate(findOrigReceiptSum("tax4")),
							11L);
					offsetReceipt.setValue("tax5",
							MXMath.negate(findOrigReceiptSum("tax5")),
							11L);
					offsetReceipt.setValue("linecost", -1
							* findOrigReceiptSum("linecost"), 2L);
					offsetReceipt.setValue("currencylinecost",
							(-1 * findOrigReceiptSum("linecost") / getOwner()
									.getDouble("exchangerate")),
							11L);
					offsetReceipt.setValue("unitcost",
							(findOrigReceiptSum("linecost") / findOrigReceiptSum("quantity")),
							11L);
					offsetReceipt
							.setValue(
									"currencyunitcost",
									(offsetReceipt.getDouble("currencylinecost") / offsetReceipt
											.getDouble("quantity")),
									11L);
				} else {
					// Without a quantity, the offset simply negates the taxes and linecost that
					// createReceipt gave the new receipt, and rebuilds currencylinecost from the
					// invoice rate.
					offsetReceipt.setValue("proratecost", 0,
							11L);
					offsetReceipt.setValue("tax1",
							MXMath.negate(offsetReceipt.getDouble("tax1")),
							11L);
					offsetReceipt.setValue("tax2",
							MXMath.negate(offsetReceipt.getDouble("tax2")),
							11L);
					offsetReceipt.setValue("tax3",
							MXMath.negate(offsetReceipt.getDouble("tax3")),
							11L);
					offsetReceipt.setValue("tax4",
							MXMath.negate(offsetReceipt.getDouble("tax4")),
							11L);
					offsetReceipt.setValue("tax5",
							MXMath.negate(offsetReceipt.getDouble("tax5")),
							11L);
					offsetReceipt.setValue("linecost", -1
							* offsetReceipt.getDouble("linecost"), 2L);
					offsetReceipt
							.setValue(
									"currencylinecost",
									(offsetReceipt.getDouble("linecost") / getOwner()
											.getDouble("exchangerate")),
									11L);
				}
				// Loaded cost uses no prorate amount. The tax array keeps index 0 as 0 so that
				// tax1 to tax5 sit at indexes 1 to 5, the layout used by taxDiffValues.
				Cost costCalculator = new Cost();
				double loadedCost = costCalculator.calcLoadedCost(
						getUserInfo(), offsetReceipt.getDouble("linecost"), 0,
						new double[] {0d,
								offsetReceipt.getDouble("tax1"),
								offsetReceipt.getDouble("tax2"),
								offsetReceipt.getDouble("tax3"),
								offsetReceipt.getDouble("tax4"),
								offsetReceipt.getDouble("tax5")}, getIssue(),
						offsetReceipt.getString("orgid"), offsetReceipt);
				offsetReceipt.setValue("loadedcost", loadedCost, 2L);
				((ServRecTransRemote) offsetReceipt).approve(MXServer.getMXServer()
						.getDate(), false);
				costLine.writeToInvoiceMatch(offsetReceipt);

				// Create new receipt with the original prorate price
				final MboRemote prorateReceipt = ((InvoiceCostRemote) costLines
						.getMbo(0)).createReceipt();
				// The second receipt carries proratecost times the invoice exchange rate, so after
				// the offset reversal only the prorated amount stays on the PO line's receipts.
				prorateReceipt.setValue("proratecost", getDouble("proratecost")
						* getOwner().getDouble("exchangerate"),
						11L);
				((ServRecTransRemote) prorateReceipt).approve(MXServer.getMXServer()
						.getDate(), false);
				costLine.writeToInvoiceMatch(prorateReceipt);
			}
		}
	}

	/**
	 * Share of the prorate amount, in base terms, that goes onto the receipt.
	 */
	public double calcProrateCostForReceipt() throws MXException,
			RemoteException {
		double prorateCost;
		// If it is issue, full prorate cost goes to receipt
		if (getIssue()) {
			prorateCost = getDouble("proratecost")
					* getOwner().getDouble("exchangerate");
		} else {
			// For stocked items the ratio from getRatioForTransaction is flipped unless it is
			// exactly 1. For example, proratecost 50 at rate 2 gives 100, and a ratio of 0.6
			// becomes 0.4, so 40 goes to the receipt. A ratio of 1 keeps all 100.
			final double totalProrateCost = getDouble("proratecost")
					* getOwner().getDouble("exchangerate");
			double ratio = getRatioForTransaction();
			if (ratio != 1)
				ratio = 1 - ratio;
			prorateCost = totalProrateCost * ratio;
		}

		return prorateCost;
	}

	/**
	 * Returns 1 for direct issue. Otherwise it returns the fraction of the line's quantity, in
	 * stock units, that exceeds the current balance, or 1 when the balance covers everything.
	 */
	public double getRatioForTransaction() throws MXException,
			RemoteException {
		double ratio;
		if (getIssue()) {
			ratio = 1;
		} else {
			final double curBal = getCurBalOfInventory();
			double conversion;
			if (isNull("conversion") || getDouble("conversion") == 0.0) {
				conversion = 1;
			} else {
				conversion = getDouble("conversion");
			}
			// The quantity is converted to stock units first. For example, invoiceqty 10 with
			// conversion 2 is 20. A balance of 5 gives (20 - 5) / 20 = 0.75, and a balance of 20
			// or more gives 1.
			if (curBal >= getDouble("invoiceqty") * conversion) {
				ratio = 1;
			} else {
				final double totalQty = getDouble("invoiceqty") * conversion;
				ratio = (totalQty - curBal) / totalQty;
			}
		}
		return ratio;
	}

	/**
	 * True only for PO lines whose PO line requires a receipt. A PO line number that no longer
	 * resolves raises POLineMissing rather than returning false.
	 */
	public boolean needProcessVariance() throws MXException, RemoteException {
		if (this.isNull("polinenum")) {
			return false;
		}
		final MboRemote poLine = getMboSet("POLINE").getMbo(0);
		Object[] params;
		if (poLine == null) {
			params = new Object[] { this.getString("invoicenum"),
					this.getString("invoicelinenum") };
			throw new MXApplicationException("invoice", "POLineMissing", params);

		}

		if (poLine.getBoolean("receiptreqd") == false)
			return false;
		return true;
	}

	/**
	 * Sum of currency and price variance set by createReceiptOrTransactionForVariance.
	 * createReceipts and createInvoiceTrans read it, so their behavior depends on whether that
	 * method ran first on this object.
	 */
	double totalVar = 0;

	/**
	 * Works out this line's variance and posts it either as zero-quantity receipt adjustments per
	 * cost row or as INVOICETRANS rows, or both when a stocked item is only partly on hand.
	 */
	public void createReceiptOrTransactionForVariance() throws MXException, RemoteException {

		// Both getters return the current field values unchanged when the IVMATCH integration rule
		// applies, which is how values seeded by createTransactionsAfterAppr survive.
		curVarTotal = getCurVarTotal();
		priceVarTotal = getPriceVarTotal();

		totalVar = curVarTotal + priceVarTotal;
		final boolean updateInventory = getMboServer().getMaxVar().getBoolean(
				"UPDATEINVENTORY",
				getOrgSiteForMaxvar("UPDATEINVENTORY"));
		double varianceToBeAdjusted = 0;

		// Direct issue adjusts the full variance on receipts. Stocked items with UPDATEINVENTORY
		// adjust only the flipped ratio share, and without UPDATEINVENTORY nothing goes to
		// receipts.
		if (getIssue()) {
			varianceToBeAdjusted = totalVar;
		} else {
			if (updateInventory) {

				double ratioToAdj = getRatioForTransaction();
				if (ratioToAdj != 1)
					ratioToAdj = 1 - ratioToAdj;
				varianceToBeAdjusted = totalVar * ratioToAdj;
			}
		}
		// Nothing is posted when both the price-plus-currency variance and the total tax
		// difference are zero.
		if(totalVar != 0 || taxDiffValues[0] != 0){
			boolean createReceiptAdj = false;
			boolean createInvoiceTrans = false;
			// Services and direct issue always adjust receipts. Stocked items without
			// UPDATEINVENTORY get only an invoice transaction. With UPDATEINVENTORY, a positive
			// balance adds a receipt adjustment and a balance below invoiceqty times conversion
			// adds a transaction. For example, balance 3 against 10 units does both.
			if (isServiceType()) {
				createReceiptAdj = true;
			} else {
				if (getIssue()) {
					createReceiptAdj = true;
				} else if (!updateInventory) {
					createInvoiceTrans = true;
				} else {
					final double invCurrBalance = getCurBalOfInventory();
					if (invCurrBalance > 0) {
						createReceiptAdj = true;
					}
					if (invCurrBalance < getDouble("invoiceqty")
							* getDouble("conversion")) {
						createInvoiceTrans = true;
					}
				}
			}
			MboRemote receipt = null;
			final MboRemote poLine = this.getMboSet("POLINE").getMbo(0);
			if (createReceiptAdj && !poLine.getBoolean("isdistributed")
					&& this.getBoolean("isdistributed")) { // po line is not
															// distributed,but
															// invoiceline is
															// distributed
				createReceiptAdj = false; // don't create receipt, else will
											// create extra one when invoice line
											// is distributed
			}
			// Service lines get no receipt adjustment when the PO line needs no receipt or the
			// line carries a prorate amount.
			if (isServiceType()) {
				if (!poLine.getBoolean("receiptreqd")) {
					createReceiptAdj = false;
				} else if (getDouble("proratecost") != 0) { // prorated service
															// lines get no
															// receipt adjustment
					createReceiptAdj = false;
				}
			}
			if (createReceiptAdj) {
				final MboSetRemote invoiceCosts = getMboSet("INVOICECOST");
				MboRemote theInvoiceCost = null;
				int i = 0;
				// Deleted cost rows are skipped. Each live row gets a receipt whose quantity and
				// unit costs are zeroed when the line has a quantity, so the receipt carries only
				// the value difference.
				while ((theInvoiceCost = invoiceCosts.getMbo(i)) != null) {
					if (!theInvoiceCost.toBeDeleted()) {
						receipt = ((InvoiceCostRemote) theInvoiceCost)
								.createReceipt();

						if (!this.isNull("invoiceqty")) {
							if (receipt instanceof MatRecTransRemote) {
								receipt.setValue("quantity", 0, 2L);
								receipt.setValue("actualcost", 0, 2L);
							} else
								receipt.setValue("quantity", 0, 2L);
							receipt.setValue("currencyunitcost", 0, 2L);
							receipt.setValue("unitcost", 0, 2L);
						}
						double currencyLineCost = 0;
						// Each cost row's share of the variance follows its percentage. For
						// example, a variance of 40 at 25 percent gives a currencylinecost of 10,
						// and linecost is 15 at an exchange rate of 1.5. linecost2 is written only
						// when exchangerate2 is nonzero.
						currencyLineCost = (varianceToBeAdjusted * theInvoiceCost
								.getDouble("percentage")) / 100.0;
						double exchangeRate = getOwner().getDouble(
								"exchangerate");
						double exchangeRate2 = getOwner().getDouble(
								"exchangerate2");
						receipt.setValue("currencylinecost", currencyLineCost, 11L);
						receipt.setValue("linecost", exchangeRate
								* currencyLineCost, 11L);
						if (exchangeRate2 != 0.0)
							receipt.setValue("linecost2", exchangeRate2
									* currencyLineCost, 2L);
						receipt.setValue("glDebitAcct", theInvoiceCost
								.getString("gldebitacct"), 2L);

						// Material adjustments credit the rbniacc account of the PO vendor's
						// company row in the PO's organization.
						if (receipt instanceof MatRecTransRemote) {
							final MboRemote po = getMboSet("PO").getMbo(0);
							final SqlFormat sqf = new SqlFormat(getUserInfo(),
									"company = :1 and orgid = :2");
							sqf.setObject(1, "COMPANIES", "company", po
									.getString("vendor"));
							sqf.setObject(2, "COMPANIES", "orgid", po
									.getString("orgid"));
							final MboSetRemote poCompanySet = ((Mbo) this)
									.getMboSet("$company", "COMPANIES", sqf
											.format());
							final MboRemote poCompany = poCompanySet.getMbo(0);
							receipt.setValue("glCreditAcct", poCompany
									.getString("rbniacc"), 2L);
						}
						setReceiptTaxesLoadedCost(receipt, theInvoiceCost,
								currencyLineCost);

						if (receipt instanceof ServRecTransRemote) {
							((ServRecTransRemote) receipt).approve(
									MXServer.getMXServer().getDate(), false);
						}
						// receiptReference is cleared before each match is written, so a receipt
						// from an earlier step is not picked up by writeToInvoiceMatch.
						receiptReference = null;
						((InvoiceCostRemote) theInvoiceCost)
								.writeToInvoiceMatch(receipt);
					}
					i++;
				}
				// Last costs are updated only when inventory updates are enabled
				if(updateInventory){
					// Last-cost updates use the receipt from the final loop pass and run only with
					// UPDATEINVENTORY.
					updateInventoryLastCost(receipt);
					updateInvvendorLastCost();
				}
					
			}
			if (createInvoiceTrans) {
				createInvoiceTrans();
			}
		}

	}

	/**
	 * Writes the tax variance share and the recalculated loaded cost onto a variance receipt.
	 */
	private void setReceiptTaxesLoadedCost(MboRemote receipt,
			MboRemote poCost, double currLineCost) throws MXException,
			RemoteException {
		boolean issue = true;
		if (receipt instanceof MatRecTransRemote)
			issue = receipt.getBoolean("issue");
		// The same flipped ratio as calcProrateCostForReceipt, so taxes follow the share of the
		// variance that goes to inventory.
		double ratioToAdj = getRatioForTransaction();
		if (ratioToAdj != 1)
			ratioToAdj = 1 - ratioToAdj;
		final double[] taxes = new double[6];
		for (int i = 1; i < taxes.length; i++) { // variance should adjust
													// accordingly with taxes
			double taxVarianceToBeAdjusted = 0;
			// incase of Material, linecost is multiplied with exch rate at end
			// hence its being multiplied earlier.
			double lineCost = currLineCost * receipt.getDouble("exchangerate");
			// Each tax's share is taxDiffValues[i] times the invoice exchange rate times the ratio
			// times the cost percentage over 100. For example, a tax difference of 8 at rate 1,
			// ratio 1 and 50 percent gives 4.
			taxVarianceToBeAdjusted = MXMath.multiply(taxDiffValues[i]
					* getOwner().getDouble("exchangerate"), MXMath.multiply(
					ratioToAdj, MXMath.divide(poCost
							.getDouble("percentage"), 100)));

			taxes[i] = taxVarianceToBeAdjusted;
			receipt.setValue("tax" + i, taxes[i], 2L);
			receipt.setValue("currencytax" + i, MXMath.multiply(taxes[i],
					(double) receipt.getDouble("exchangerate")), 2L);
			taxes[i] = receipt.getDouble("tax" + i);
			final Cost cost = new Cost();
			final double prorateCost = receipt.getDouble("proratecost");
			// Loaded cost is recalculated on every pass with the taxes filled so far. Only the
			// value from the fifth pass, which includes all taxes, is left on the receipt.
			final double loadedCost = cost.calcLoadedCost(
					receipt.getUserInfo(), (double) lineCost, prorateCost,
					taxes, issue, receipt.getString("orgid"), receipt);
			receipt.setValue("loadedcost", loadedCost, 2L);
			receipt.setValue("currencyloadedcost", (loadedCost * receipt
					.getDouble("exchangerate")), 2L);
		}

	}

	/**
	 * Seeds the two variance fields, then runs the normal variance processing. Unless the IVMATCH
	 * integration rule applies, the getters there recompute both values and the seeds are
	 * replaced.
	 */
	public void createTransactionsAfterAppr(double currencyVar, double priceVar) throws MXException, RemoteException {

		curVarTotal = currencyVar;
		priceVarTotal = priceVar;
		createReceiptOrTransactionForVariance();
	}

	/**
	 * For direct-issue lines whose PO line is not distributed and requires a receipt, creates one
	 * receipt per cost row, then a single offset receipt that reverses the original receipt values
	 * for this line's quantity.
	 */
	private void createCostDistTrans() throws MXException, RemoteException {
		Object[] params;
		// Stocked (non-issue) lines return at once, and so do lines whose PO line is distributed
		// or does not require a receipt.
		if (!getIssue())
			return; // cost distribution is not done when issue = false
		if (!this.isNull("ponum")) {
			final MboRemote poLine = getMboSet("POLINE").getMbo(0);
			if (poLine == null) {
				params = new Object[] { getString("invoicenum"),
						getString("invoicelinenum") };
				throw new MXApplicationException("invoice", "POLineMissing",
						params);
			}
			if (poLine.getBoolean("ISDISTRIBUTED"))
				return;
			if (!poLine.getBoolean("receiptreqd"))
				return;

			try {
				// The PO-to-invoice rate is stored in the field here, with 1 used when the PO
				// cannot be resolved.
				poToInvCur = getPOToInvCur();
			} catch (final MXException e) { // po line & po not found
				poToInvCur = 1d;
			}
			final MboSetRemote costLines = getMboSet("INVOICECOST");
			final String poWonum = poLine.getString("wonum");
			final String poTask = poLine.getString("taskid");
			final String poAssetnum = poLine.getString("assetnum");
			final String poLocation = poLine.getString("location");
			final String poGLdebitacct = poLine.getString("gldebitacct");

			int i = 0;
			InvoiceCostRemote cost = null;

			final double percent = 0d;
			InvoiceCostRemote theOffsetCost = null;

			while ((cost = (InvoiceCostRemote) costLines.getMbo(i)) != null) {
				final String costWonum = cost.getString("wonum");
				final String costTask = cost.getString("taskid");
				final String costAssetnum = cost.getString("assetnum");
				final String costLocation = cost.getString("location");
				final String costGLdebitacct = cost.getString("gldebitacct");

				// The offset is booked on the first cost row whose work order, task, asset,
				// location and debit account all equal the PO line's, which is the row that
				// matches the original receipt's charge.
				if (poWonum.equals(costWonum) && poTask.equals(costTask)
						&& poAssetnum.equals(costAssetnum)
						&& poLocation.equals(costLocation)
						&& poGLdebitacct.equals(costGLdebitacct)
						&& theOffsetCost == null) {
					theOffsetCost = cost;
				}

				// Every cost row, including the offset row, first gets its own receipt. Service
				// receipts are approved at once, and each receipt is recorded in InvoiceMatch.
				final MboRemote createdReceipt = cost.createReceipt();
				if (createdReceipt instanceof ServRecTransRemote)
					((ServRecTransRemote) createdReceipt).approve(MXServer
							.getMXServer().getDate(), false);

				cost.writeToInvoiceMatch(createdReceipt);
				i++;
			}

			/*
			 * We now need to reverse the totalOfLines from the original receive
			 * and the invoice should keep the percent specified of the value
			 * assigned for each pair. So we do the reverse first and then
			 * redistribute the percentages
			 */
			double offsetAmountBase100 = findOrigReceiptSum("linecost");
			// Original receipt quantity scaled to this line by findOrigReceiptSum. Taxes are read
			// into a five-slot array in which index 0 holds tax1.
			double offsetQty100 = findOrigReceiptSum("quantity");
			final double offsetTaxBase100[] = new double[5];
			for (i = 1; i < 6; i++)
				offsetTaxBase100[i - 1] = findOrigReceiptSum("tax" + i);

			MboRemote createdReceipt = null;

			// With no cost row matching the PO charge, the offset goes on a default receipt from
			// the invoice's receipt set.
			if (theOffsetCost != null) {
				createdReceipt = theOffsetCost.createReceipt();
			} else {
				createdReceipt = this.createDefaultReceipt();
			}

			if (!this.isNull("invoiceqty")) {
				createdReceipt.setValue("quantity", (-1.0) * offsetQty100, 11L);
			} else {
				createdReceipt.setValueNull("quantity", 11L);
			}

			// The offset negates linecost and each tax. Its currency line cost is the negated base
			// amount divided by the invoice exchange rate, and its unit costs are the original
			// amount over the original quantity.
			createdReceipt.setValue("linecost", (-1.0) * offsetAmountBase100, 2L);
			createdReceipt.setValue("currencylinecost",
					((-1.0) * offsetAmountBase100 / getOwner().getDouble(
							"exchangerate")), 11L);
			createdReceipt.setValue("tax1", MXMath.negate(offsetTaxBase100[0]), 2L);
			createdReceipt.setValue("tax2", MXMath.negate(offsetTaxBase100[1]), 2L);
			createdReceipt.setValue("tax3", MXMath.negate(offsetTaxBase100[2]), 2L);
			createdReceipt.setValue("tax4", MXMath.negate(offsetTaxBase100[3]), 2L);
			createdReceipt.setValue("tax5", MXMath.negate(offsetTaxBase100[4]), 2L);
			createdReceipt.setValue("unitcost", (offsetAmountBase100 / offsetQty100), 11L);
			createdReceipt
					.setValue(
							"currencyunitcost",
							((offsetAmountBase100 / getOwner().getDouble("exchangerate")) / offsetQty100), 11L);
			createdReceipt.setValue("proratecost", 0, 11L);

			Cost costCalculator = new Cost();
			double loadedCost = costCalculator.calcLoadedCost(getUserInfo(),
					createdReceipt.getDouble("linecost"), 0,
					new double[] {0d,
							createdReceipt.getDouble("tax1"),
							createdReceipt.getDouble("tax2"),
							createdReceipt.getDouble("tax3"),
							createdReceipt.getDouble("tax4"),
							createdReceipt.getDouble("tax5")}, getIssue(),
					createdReceipt.getString("orgid"), createdReceipt);
			createdReceipt.setValue("loadedcost", loadedCost, 2L);

			if (createdReceipt instanceof ServRecTransRemote)
				((ServRecTransRemote) createdReceipt).approve(MXServer
						.getMXServer().getDate(), false);

			MboRemote match = null;
			if (theOffsetCost != null) {
				match = theOffsetCost.writeToInvoiceMatch(createdReceipt);
			} else {
				match = ((InvoiceCost) costLines.getMbo(0))
						.writeToInvoiceMatch(createdReceipt);
			}
			match.setValue("costlinenum", "1", 11L);

			/* This will need to be redistributed according to distribution */
			if (percent != 0) {
				createdReceipt = theOffsetCost.createReceipt();

				if (!this.isNull("invoiceqty")) {
					double conversion;
					if (isNull("conversion") || getDouble("conversion") == 0.0) {
						conversion = 1;
					} else {
						conversion = getDouble("conversion");
					}
					createdReceipt.setValue("quantity", (percent * getDouble("invoiceqty") * conversion)
							/ 100.0, 3L);
				} else {
					createdReceipt.setValueNull("quantity", 11L);
				}

				createdReceipt.setValue("currencylinecost",
						((getDouble("linecost") * percent) / 100.0), 2L);

				for (i = 1; i < 6; i++)
					createdReceipt.setValue("tax" + i,
							((getDouble("tax" + i) * percent) * getOwner()
									.getDouble("exchangerate")) / 100.0, 11L);

				createdReceipt.setValue("proratecost",
						((percent * getDouble("proratecost")) * getOwner()
								.getDouble("exchangerate")) / 100.0, 11L);

				loadedCost = costCalculator.calcLoadedCost(getUserInfo(),
						createdReceipt.getDouble("linecost"), createdReceipt
								.getDouble("proratecost"), new double[] {0d,
								createdReceipt.getDouble("tax1"),
								createdReceipt.getDouble("tax2"),
								createdReceipt.getDouble("tax3"),
								createdReceipt.getDouble("tax4"),
								createdReceipt.getDouble("tax5")}, getIssue(),
						createdReceipt.getString("orgid"), createdReceipt);
				createdReceipt.setValue("loadedcost", loadedCost, 2L);

				if (createdReceipt instanceof ServRecTransRemote)
					((ServRecTransRemote) createdReceipt).approve(MXServer
							.getMXServer().getDate(), false);

				match = null;
				if (theOffsetCost != null) {
					match = theOffsetCost.writeToInvoiceMatch(createdReceipt);
				} else {
					match = ((InvoiceCost) costLines.getMbo(0))
							.writeToInvoiceMatch(createdReceipt);
				}
				match.setValue("costlinenum", "1", 11L);
			}
		}
	}

	/**
	 * Sums curbal over every INVBALANCES row for this item at the PO line's storeroom and
	 * receiving site, so multiple bins or lots add up. A missing PO line raises POMissing.
	 */
	private double getCurBalOfInventory() throws MXException, RemoteException {
		final String ponum = this.getString("ponum");
		final Object[] params = { ponum };
		final MboRemote poLine = getMboSet("POLINE").getMbo(0);
		if (poLine == null)
			throw new MXApplicationException("invoice", "POMissing", params);
		final SqlFormat s = new SqlFormat(getUserInfo(),
				"itemnum = :1 and location = :2 and itemsetid = :3 and siteid = :4");
		s.setObject(1, "INVBALANCES", "itemnum", this.getString("itemnum"));
		s.setObject(2, "INVBALANCES", "location", poLine
				.getString("storeloc"));
		s.setObject(3, "INVBALANCES", "itemsetid", this
				.getString("itemsetid"));
		s.setObject(4, "INVBALANCES", "siteid", poLine.getString("tositeid"));
		final MboSetRemote invBalances = getMboSet("$invbalances", "INVBALANCES",
				s.format());
		// The $invbalances set is closed after summing.
		final double curBal = invBalances.sum("curbal");

		invBalances.close();
		return curBal;

	}

	/**
	 * Scales a receipt attribute to this line's quantity. For each live match with a receipt id,
	 * sum is set to receipt total × invoiceqty × conversion / receipt quantity. For example,
	 * linecost 200 over 20 units with invoiceqty 5 and conversion 1 gives 50. sum is assigned
	 * rather than added, so the value from the last such match in set order is returned.
	 */
	public double findOrigReceiptSum(String attribute) throws MXException,
			RemoteException {
		final MboSetRemote invoiceMatches = getMboSet("INVOICEMATCH");
		MboRemote match;
		int i = 0;
		double sum = 0f;
		while ((match = invoiceMatches.getMbo(i)) != null) {
			if (!match.toBeDeleted()) {
				final String servrecID = match.getString("servrectransid");
				final String matrecID = match.getString("matrectransid");
				double conversion;
				if (isNull("conversion") || getDouble("conversion") == 0.0) {
					conversion = 1;
				} else {
					conversion = getDouble("conversion");
				}
				if (!servrecID.equals("")) {
					final MboSetRemote receiptSet = match
							.getMboSet("SERVRECTRANS");
					// A match with both receipt ids set takes the material figure, because it is
					// computed after the service one.
					sum = receiptSet.sum(attribute)
							* getDouble("invoiceqty") * conversion
							/ receiptSet.sum("quantity");
				}
				if (!matrecID.equals("")) {
					final MboSetRemote receiptSet = match
							.getMboSet("MATRECTRANS");
					sum = receiptSet.sum(attribute)
							* getDouble("invoiceqty") * conversion
							/ receiptSet.sum("quantity");
				}
			}
			i++;
		}
		return sum;
	}

	private void updateInvvendorLastCost() throws MXException, RemoteException {
		// Service lines and lines without an item leave vendor last cost untouched.
		if (isServiceType() || isNull("itemnum")
				|| getString("itemnum").equals(""))
			return;
		final String itemnum = this.getString("itemnum");
		final String itemsetid = this.getString("itemsetid");
		final String siteID = this.getString("siteid");
		final String vendor = this.getString("PO.vendor");
		final String modelnum = this.getString("POLINE.modelnum");
		final String manufacturer = this.getString("POLINE.manufacturer");
		final UserInfo userInfo = getUserInfo();
		final double unitCost = getDouble("unitcost");
		SqlFormat sql = null;

		// The query is picked from whether modelnum and manufacturer are blank. A blank value must
		// be null in INVVENDOR, and rows with a null site or the line's site both qualify.
		// Placeholders 1 to 6 are used sparsely, but each query binds only the ones it references.
		if (modelnum.equals("") && !manufacturer.equals("")) {
			sql = new SqlFormat(userInfo, "itemnum=:1 and vendor=:2 and "
					+ "manufacturer=:3 and itemsetid = :5 and modelnum is null and "
					+ "(siteid is null or siteid=:6)");
			sql.setObject(1, "INVVENDOR", "itemnum", itemnum);
			sql.setObject(2, "INVVENDOR", "vendor", vendor);
			sql.setObject(3, "INVVENDOR", "manufacturer", manufacturer);
			sql.setObject(5, "INVVENDOR", "itemsetid", itemsetid);
			sql.setObject(6, "INVVENDOR", "siteid", siteID);
		} else if (!modelnum.equals("") && manufacturer.equals("")) {
			sql = new SqlFormat(userInfo, "itemnum=:1 and vendor=:2 and "
					+ "modelnum = :4 and itemsetid = :5 and manufacturer is null and "
					+ "(siteid is null or siteid=:6)");
			sql.setObject(1, "INVVENDOR", "itemnum", itemnum);
			sql.setObject(2, "INVVENDOR", "vendor", vendor);
			sql.setObject(4, "INVVENDOR", "modelnum", modelnum);
			sql.setObject(5, "INVVENDOR", "itemsetid", itemsetid);
			sql.setObject(6, "INVVENDOR", "siteid", siteID);
			// No model number and no manufacturer
		} else if (modelnum.equals("") && manufacturer.equals("")) {
			sql = new SqlFormat(userInfo, "itemnum=:1 and vendor=:2 and "
					+ "itemsetid = :5 and modelnum is null and manufacturer is null and "
					+ "(siteid is null or siteid=:6)");
			sql.setObject(1, "INVVENDOR", "itemnum", itemnum);
			sql.setObject(2, "INVVENDOR", "vendor", vendor);
			sql.setObject(5, "INVVENDOR", "itemsetid", itemsetid);
			sql.setObject(6, "INVVENDOR", "siteid", siteID);
		} else if (!modelnum.equals("") && !manufacturer.equals("")) {
			sql = new SqlFormat(
					userInfo,
					"itemnum=:1 and vendor=:2 and manufacturer = :3 and modelnum = :4 and itemsetid = :5 and "
							+ "(siteid is null or siteid=:6)");
			sql.setObject(1, "INVVENDOR", "itemnum", itemnum);
			sql.setObject(2, "INVVENDOR", "vendor", vendor);
			sql.setObject(3, "INVVENDOR", "manufacturer", manufacturer);
			sql.setObject(4, "INVVENDOR", "modelnum", modelnum);
			sql.setObject(5, "INVVENDOR", "itemsetid", itemsetid);
			sql.setObject(6, "INVVENDOR", "siteid", siteID);
		}
		// Only the first matching INVVENDOR row is updated. With no match the method returns
		// without change.
		final MboSetRemote thisInvvendorSet = ((MboSet) this.getThisMboSet())
		.getSharedMboSet("INVVENDOR", sql.format());
		MboRemote thisInvvendor = null;
		if (!thisInvvendorSet.isEmpty()) {
			thisInvvendor = thisInvvendorSet.getMbo(0);
			// check integration
			final IntegrationServiceRemote intServ = (IntegrationServiceRemote) ((AppService) this.getMboServer()).getMXServer().lookup("INTEGRATION");
			// The IVVLC integration rule, checked between the invoice's and the vendor row's
			// owning systems, can take over the update.
			boolean useIntegration = intServ.useIntegrationRules(this.getOwner().getString("ownersysid"), thisInvvendor.getString("ownersysid"), "IVVLC", userInfo);
			if(!useIntegration){
				MboSetRemote thisCompaniesSet = null;
				MboRemote thisCompanies = null;
				final SqlFormat sqlf = new SqlFormat(userInfo, "company=:1");
				sqlf.setObject(1, "COMPANIES", "company", vendor);
				thisCompaniesSet = ((Mbo) this).getMboSet("$companies", "COMPANIES", sqlf.format());
				if (thisCompaniesSet != null && !thisCompaniesSet.isEmpty())
					thisCompanies = thisCompaniesSet.getMbo(0);
				// When the invoice currency matches the vendor company's currency, the invoice
				// unit cost is stored as is.
				if (this.getOwner().getString("currencycode").equals(thisCompanies.getString("currencycode"))) {
					thisInvvendor.setValue("lastcost", unitCost, 2L);
				} else {
					final Date dateToday = MXServer.getMXServer().getDate(getClientLocale(), getClientTimeZone());
					final CurrencyServiceRemote currService = (CurrencyServiceRemote) MXServer
					.getMXServer().lookup("CURRENCY");
					final double invoiceExchangeRate = getOwner()
					.getDouble("exchangerate");
					final String toCurrencyCode = currService.getBaseCurrency1(
							this.getString("orgid"), userInfo);
					// Otherwise the unit cost goes to base currency with the invoice rate and then
					// into the vendor's currency. For example, unit 10 at rate 2 gives 20, and a
					// vendor-to-base rate of 4 gives a last cost of 5.
					double lastCost = unitCost * invoiceExchangeRate;
					final String fromCurrencyCode = thisCompanies
					.getString("currencyCode");
					final double exchangeRate = currService
					.getCurrencyExchangeRate(userInfo,
							fromCurrencyCode, toCurrencyCode,
							dateToday, this.getString("orgid"));
					lastCost = lastCost / exchangeRate;
					thisInvvendor.setValue("lastcost", lastCost, 2L);
				}
			}
		} else {
			return;
		}
	}

	private void updateInventoryLastCost(MboRemote receipt)
			throws MXException, RemoteException {

		// Service lines and lines without an item leave inventory last cost untouched.
		if (isServiceType() || isNull("itemnum")
				|| getString("itemnum").equals(""))
			return;

		final double unitCost = getDouble("unitcost");
		final double exchangeRate = getOwner().getDouble("exchangerate");

		// Last cost is the invoice unit cost in base currency. For example, 12.5 at rate 2 gives
		// 25.
		double lastCost = unitCost * exchangeRate;
		MboRemote inventoryRemote = null;
		final MboRemote poLineRemote = getMboSet("POLINE").getMbo(0);
		final String storeLoc = poLineRemote.getString("storeloc");
		final String siteID = poLineRemote.getString("siteid");

		// The inventory record comes through the receipt for the PO line's storeroom and site. The
		// IVILC integration rule can take over the update.
		inventoryRemote = ((MatRecTransRemote) receipt).getSharedInventory(
				storeLoc, siteID);
		if (inventoryRemote != null) {
			final IntegrationServiceRemote intServ = (IntegrationServiceRemote) ((AppService) this
					.getMboServer()).getMXServer().lookup("INTEGRATION");
			boolean useIntegration = intServ.useIntegrationRules(this.getOwner().getString("ownersysid"), inventoryRemote.getString("ownersysid"), "IVILC", this.getUserInfo());
			if(!useIntegration){
				final MboRemote invCost = ((MatRecTransRemote) receipt).getInvCostRecord(
						inventoryRemote);
				invCost.setValue("lastcost", lastCost, 2L);
			}
		}
	}

	public void createInvoiceTrans() throws MXException, RemoteException {
		// Postings happen in order: currency variance, price variance, tax variance, then the
		// non-inventory share of the prorate cost. The first two write methods reset their fields
		// to 0 after posting.
		if (curVarTotal != 0)
			writeCurrencyVarianceToInvoiceTrans();
		if (priceVarTotal != 0)
			writePriceVarianceToInvoiceTrans();
		writeTaxVarianceToInvoiceTrans();
		if ((totalVar != 0 || taxDiffValues[0] != 0)
				&& getDouble("proratecost") != 0f) {
			// The prorate share left over after the receipt share is posted. For example,
			// proratecost 30 with a receipt ratio of 0.4 posts 18. A ratio of exactly 1 posts the
			// full 30, and so does a ratio of 0.
			if (getRatioGoesToReceipt() != 1)
				creatInvTransForProrate(getDouble("proratecost")
						- getDouble("proratecost")
						* getRatioGoesToReceipt());
			else
				creatInvTransForProrate(getDouble("proratecost"));
		}

	}

	private void writeTaxVarianceToInvoiceTrans() throws MXException, RemoteException {
		final boolean updateInventory = getMboServer().getMaxVar().getBoolean(
				"UPDATEINVENTORY",
				getOrgSiteForMaxvar("UPDATEINVENTORY"));
		double diffToInvoiceTrans = 0f;
		// Each nonzero per-tax difference is multiplied by the unflipped ratio from
		// getRatioForTransaction. For example, taxes 3 and -1 with ratio 0.5 give 1.
		for (int i = 1; i < 6; i++) {
			final double taxVar = taxDiffValues[i];
			if (taxVar != 0f)
				diffToInvoiceTrans = MXMath.add(diffToInvoiceTrans,
						MXMath.multiply(taxVar, getRatioForTransaction())); // tax
																			// diffs
																			// can be
																			// positive
																			// or
																			// negative
		}

		// A row is written only when the combined tax variance is nonzero. Its accounts come from
		// returnGls, which returns two entries only when the inventory record exists.
		if (diffToInvoiceTrans != 0) {
			final MboSetRemote invoiceTransSet = getMboSet("INVOICETRANS");
			final MboRemote newInvoiceTrans = invoiceTransSet.add();
			final Vector gls = returnGls(updateInventory, true);
			final String gldebitacct = (String) gls.elementAt(0);
			final String glcreditacct = (String) gls.elementAt(1);
			newInvoiceTrans.setValue("invoicenum", this
					.getString("invoicenum"), 2L);
			newInvoiceTrans.setValue("invoicelinenum", this
					.getString("invoicelinenum"), 2L);
			newInvoiceTrans.setValue("costlinenum", 1,
					11L);
			newInvoiceTrans
					.setValue("vendor", this.getString("vendor"), 2L);
			newInvoiceTrans.setValue("gldebitacct", gldebitacct, 2L);
			newInvoiceTrans.setValue("glcreditacct", glcreditacct, 2L);
			newInvoiceTrans.setValue("currencycode", (this.getOwner())
					.getString("currencycode"), 2L);
			// Tax variance uses the same INVCEVAR transaction type as price variance. Only the
			// amount and the account choice tell them apart.
			newInvoiceTrans.setValue("transtype", getTranslator()
					.toExternalDefaultValue("INVCXTYP", "INVCEVAR",
							newInvoiceTrans), 11L);
			newInvoiceTrans.setValue("currencylinecost",
					diffToInvoiceTrans, 2L);
		}
	}

	private void writeCurrencyVarianceToInvoiceTrans() throws MXException, RemoteException {
		final MboSetRemote invoiceTransSet = getMboSet("INVOICETRANS");
		final MboRemote newInvoiceTrans = invoiceTransSet.add();
		newInvoiceTrans.setValue("invoicenum", this.getString("invoicenum"), 2L);
		newInvoiceTrans.setValue("invoicelinenum", this
				.getString("invoicelinenum"), 2L);
		newInvoiceTrans.setValue("costlinenum", 1, 11L);

		final boolean updateInventory = getMboServer().getMaxVar().getBoolean(
				"UPDATEINVENTORY",
				getOrgSiteForMaxvar("UPDATEINVENTORY"));

		// Without UPDATEINVENTORY the whole currency variance goes to the transaction. With it,
		// only the unflipped ratio share does, for example 0.25 of 40 is 10.
		if (updateInventory == false) {
			newInvoiceTrans.setValue("currencylinecost", curVarTotal, 2L);
		} else {
			newInvoiceTrans.setValue("currencylinecost", curVarTotal
					* getRatioForTransaction(), 2L);
		}
		final Vector gls = returnGls(updateInventory, false);
		final String gldebitacct = (String) gls.elementAt(0);
		final String glcreditacct = (String) gls.elementAt(1);
		newInvoiceTrans.setValue("vendor", this.getString("vendor"), 2L);
		newInvoiceTrans.setValue("gldebitacct", gldebitacct, 2L);
		newInvoiceTrans.setValue("glcreditacct", glcreditacct, 2L);
		newInvoiceTrans.setValue("currencycode", (this.getOwner())
				.getString("currencycode"), 2L);

		newInvoiceTrans.setValue("transtype", getTranslator()
				.toExternalDefaultValue("INVCXTYP", "CURVAR", newInvoiceTrans), 11L);
		// Reset after posting so a second call in the same approval does not post the variance
		// again.
		curVarTotal = 0;

	}

	private void writePriceVarianceToInvoiceTrans() throws MXException, RemoteException {
		final MboSetRemote invoiceTransSet = getMboSet("INVOICETRANS");
		final MboRemote newInvoiceTrans = invoiceTransSet.add();

		double totalInvceVar = 0f;
		final double curbal = getCurBalOfInventory();

		final boolean updateInventory = getMboServer().getMaxVar().getBoolean(
				"UPDATEINVENTORY",
				getOrgSiteForMaxvar("UPDATEINVENTORY"));
		// Without UPDATEINVENTORY the full price variance is posted. With it, the variance is
		// scaled by the ratio only when the balance is below invoiceqty, and otherwise the row is
		// written with a currencylinecost of 0.
		if (updateInventory == false) {
			totalInvceVar = priceVarTotal;
		} else if (updateInventory == true && curbal < getDouble("invoiceqty")) {
			priceVarTotal = priceVarTotal * getRatioForTransaction();
			totalInvceVar = priceVarTotal;
		}

		final Vector gls = returnGls(updateInventory, true);
		final String gldebitacct = (String) gls.elementAt(0);
		final String glcreditacct = (String) gls.elementAt(1);

		newInvoiceTrans.setValue("invoicenum", this.getString("invoicenum"), 2L);
		newInvoiceTrans.setValue("invoicelinenum", this
				.getString("invoicelinenum"), 2L);
		newInvoiceTrans.setValue("costlinenum", 1, 11L);
		newInvoiceTrans.setValue("vendor", this.getString("vendor"), 2L);
		newInvoiceTrans.setValue("gldebitacct", gldebitacct, 2L);
		newInvoiceTrans.setValue("glcreditacct", glcreditacct, 2L);
		newInvoiceTrans.setValue("currencycode", (this.getOwner())
				.getString("currencycode"), 2L);

		newInvoiceTrans.setValue("transtype", getTranslator()
				.toExternalDefaultValue("INVCXTYP", "INVCEVAR", newInvoiceTrans), 11L);
		newInvoiceTrans.setValue("currencylinecost", totalInvceVar, 2L);
		// Reset after posting, just as curVarTotal is.
		priceVarTotal = 0f;
	}

	/**
	 * Returns the debit account at index 0 and the credit account at index 1 for a variance
	 * transaction, based on the PO line's item at its storeroom and receiving site. The vector is
	 * empty when no such inventory row exists.
	 */
	public Vector returnGls(boolean updateInventory, boolean varType) throws MXException,RemoteException {
		final Vector<String> glAccts = new Vector<String>();
		MboRemote thisInventory = null;
		final MboRemote poLineRemote = getMboSet("POLINE").getMbo(0);
		final String itemnum = poLineRemote.getString("itemnum");
		final String storeloc = poLineRemote.getString("storeloc");
		final String itemsetid = poLineRemote.getString("itemsetid");
		final String siteID = poLineRemote.getString("tositeid");

		final SqlFormat sqlf = new SqlFormat(getUserInfo(),
			"itemnum=:1 and location=:2 and itemsetid = :3 and siteid = :4");
		sqlf.setObject(1, "INVENTORY", "itemnum", itemnum);
		sqlf.setObject(2, "INVENTORY", "location", storeloc);
		sqlf.setObject(3, "INVENTORY", "itemsetid", itemsetid);
		sqlf.setObject(4, "INVENTORY", "siteid", siteID);
		final MboSetRemote thisInventorySet = ((Mbo) this).getMboSet(
				"$inventory", "INVENTORY", sqlf.format());

		if (!thisInventorySet.isEmpty()) {
			thisInventory = thisInventorySet.getMbo(0);

			final SqlFormat sqf = new SqlFormat(getUserInfo(),
					"location=:2 and siteid = :4");
			sqf.setObject(2, "INVENTORY", "location", storeloc);
			sqf.setObject(4, "INVENTORY", "siteid", siteID);
			final MboSetRemote locationSet = getMboSet("$location",
					"LOCATIONS", sqf.format());
			final MboRemote locationRemote = locationSet.getMbo(0);
			final MboRemote companyRemote = getOwner().getMboSet("COMPANIES")
					.getMbo(0);
			final MboRemote invCost = thisInventory.getMboSet("INVCOST").getMbo(0);
			// Invoice and tax variances debit the item's control account for capitalized
			// inventory, and the location's invoice variance account otherwise. Currency variance
			// always debits the location's curvaracc.
			if(varType){
				if(((InventoryRemote)thisInventory).isCapitalized()){
					glAccts.addElement(invCost.getString("controlacc"));
				}
				else
					glAccts.addElement(locationRemote.getString("invoicevaracc"));
			}
			else{
				glAccts.addElement(locationRemote.getString("curvaracc"));
			}
			// The credit side is the rbniacc of the invoice's first COMPANIES row.
			glAccts.addElement(companyRemote.getString("rbniacc"));
		}

		return glAccts;
	}

	private double getUnInvoicedPOLineCost() throws MXException, RemoteException {
		double unInvoicedCost;
		final POLineRemote poLineRemote = (POLineRemote) getMboSet("POLINE").getMbo(0);
		unInvoicedCost = poLineRemote.getDouble("uninvoicedcost");
		return unInvoicedCost;
	}

	private double getUnInvoicedPOLineQty() throws MXException, RemoteException {
		double unInvoicedQty;
		final MboRemote poLineRemote = getMboSet("POLINE").getMbo(0);
		unInvoicedQty = poLineRemote.getDouble("uninvoicedquantity");
		return unInvoicedQty;
	}

	private boolean isPOLineByCost() throws MXException, RemoteException {
		boolean isPOLineByCost = false;
		final POLineRemote poLineRemote = (POLineRemote) getMboSet("POLINE").getMbo(0);

		if (poLineRemote.isServiceType()) {
			if (poLineRemote.isServicePOLineByCost())
				isPOLineByCost = true;
		}
		return isPOLineByCost;
	}

	public boolean getIssue() throws MXException, RemoteException {
		boolean issue = true;
		// Service lines count as direct issue. So does a line whose PO line cannot be found, while
		// a PO line with a null issue flag counts as not issued.
		if (!isServiceType()) {
			final MboSetRemote polines;
			final MboRemote poline;
			polines = getMboSet("POLINE");
			if ((poline = polines.getMbo(0)) == null) {
				issue = true;
			} else {
				issue = poline.isNull("issue") ? false : poline.getBoolean("issue");
			}
		}
		return issue;
	}
	
	/**
	 * Matches this PO line against uninvoiced receipts and writes InvoiceMatch rows on the first
	 * cost row. Non-invoice owners are refused, and lines without both ponum and polinenum are
	 * skipped.
	 */
	protected void invoiceMatch() throws MXException, RemoteException {
		if (myLogger.isDebugEnabled())
			myLogger.debug("InvoiceLine::invoiceMatch()");
		final MboRemote owner = getOwner();
		if (!(owner instanceof InvoiceRemote)) {
			throw new MXApplicationException("invoice", "InvalidOp");
		} else if ((!this.isNull("PONUM")) && (!isNull("polinenum"))) {
			/*
			 * All matching functionality relies on there being a receipt to
			 * match the quantity and cost of an Invoice Line. It is very
			 * important that this be read-only as far as the actual content of
			 * the Invoice line is considered, and that receipts are in place
			 * for most tasks.
			 */
			// Only continue if a change has actually occurred that affects
			// InvoiceMatch or this is approval.
			if (!(matchForApproval || getMboValue("linecost").isModified() || getMboValue(
					"conversion").isModified())) {
				return;
			}

			final SqlFormat s = new SqlFormat(this,
					"ponum = :1 and siteid = :2");
			s.setObject(1, "po", "ponum", getString("ponum"));
			s.setObject(2, "po", "siteid", getString("siteid"));

			final PORemote po = (PORemote) ((MboSet) this.getThisMboSet())
					.getSharedMboSet("po", s.format()).getMbo(0);
			final POLineRemote poline = (POLineRemote) getMboSet("POLINE").getMbo(0);

			Vector<MboRemote> candidateReceipts;
			boolean userMatched = false;

			// First determine if this is a user-matched line
			if (!this.isNull("matrectransid")) {
				userMatched = true;
			} else if (!this.isNull("servrectransid")) {
				userMatched = true;
			}

			double unInvoicedQty = 0.0d;
			double unInvoicedCost = 0.0d;
			double calculatedValues[] = new double[2];

			// check or set invoiceQty value
			if (!userMatched) {
				// Without a preselected receipt, invoiceqty may not exceed the PO line's
				// uninvoiced quantity. When the PO line has no orderqty, the limit stays 0, so any
				// positive quantity raises InvoiceMatchQuantityNotFound.
				if (!toBeDeleted()) {
					if (!((Mbo) poline).getMboValue("orderqty").isNull()) {
						calculatedValues = poline.calculateUnInvoicedQtyCost();
						unInvoicedQty = calculatedValues[0];
						unInvoicedCost = calculatedValues[1];
					}
					if (this.getDouble("invoiceqty") > unInvoicedQty) {
						final Object[] params = new Object[] {
								getString("invoicenum"),
								getString("polinenum"),
								getString("ponum") };
						throw new MXApplicationException("invoice",
								"InvoiceMatchQuantityNotFound", params);
					}
				}
			}

			// Now, retrieve the correct amount to be matched. This is usually
			// this InvoiceLine's Invoice Quantity, but can be less as a
			// result of existing InvoiceMatch objects.
			final double unmatched = getUnmatched();

			// Nothing is left to match once the existing matches cover the line's quantity, or its
			// cost when the line is by cost.
			if (unmatched <= 0d) {
				return;
			}

			final boolean isNegativeLine;
			if (getDouble("linecost") < 0d)
				isNegativeLine = true;
			else
				isNegativeLine = false;
			// A negative linecost asks the invoice for receipts suited to reversing. The invoice
			// supplies service or material receipts by line type.
			if (isServiceType()) {
				candidateReceipts = ((InvoiceRemote) owner)
						.getAllUninvoicedServReceipts(getString("ponum"),
								getString("polinenum"), getString("siteid"),
								isNegativeLine);
			} else {
				candidateReceipts = ((InvoiceRemote) owner)
						.getAllUninvoicedMatReceipts(getString("ponum"),
								getString("polinenum"), getString("siteid"),
								isNegativeLine);
			}

			Vector matchReceipts = null;
			// The preselected receipt moves to the front so that findMatch tries it first.
			if (!this.isNull("matrectransid")) {
				userMatched = true;
				moveToTop(candidateReceipts, getString("matrectransid"));
			} else if (!this.isNull("servrectransid")) {
				userMatched = true;
				moveToTop(candidateReceipts, getString("servrectransid"));
			}
			// check integration rules
			final IntegrationServiceRemote intServ2 = (IntegrationServiceRemote) ((AppService) this
					.getMboServer()).getMXServer().lookup("INTEGRATION");
			// When the IVMATCH integration rule applies, receipts may still be created below, but
			// no InvoiceMatch rows are written here.
			boolean useIntegration2 = intServ2.useIntegrationRules("THISMX", this
					.getOwner().getString("ownersysid"), "IVMATCH", this.getUserInfo());
			// check if there are any receipts
			if (candidateReceipts == null) {
				// No receipts are available. When the PO line requires them, approval fails and an
				// ordinary edit returns quietly. When it does not, approval creates and approves
				// one receipt per live cost row unless IVRCY integration applies.
				if (poline.getBoolean("receiptreqd")) {// if receipt req is true, since no receipts available
					if(matchForApproval){
						Object[] params;
						params = new Object[] { this.getString("invoicenum"),
								getString("polinenum"),
								getString("ponum") };
						throw new MXApplicationException("invoice",
								"NoReceiptsToMatch",
								params);
					}
					else
						return;
				} else if(matchForApproval) { // receiptreqd is false
					// check integration before creating receipt
					final IntegrationServiceRemote intServ = (IntegrationServiceRemote) ((AppService) this
							.getMboServer()).getMXServer().lookup("INTEGRATION");
					final boolean useIntegration = intServ.useIntegrationRules(this
							.getOwner().getString("ownersysid"), po
							.getString("ownersysid"), "IVRCY", this.getUserInfo());
					if (useIntegration)
						return;
					// create a receipt
					final InvoiceCostSetRemote invoiceCosts = (InvoiceCostSetRemote) this
							.getMboSet("INVOICECOST");
					InvoiceCostRemote cost = null;
					int i = 0;

					while ((cost = (InvoiceCostRemote) invoiceCosts.getMbo(i)) != null) {
						if (!cost.toBeDeleted()) {
							final MboRemote createdReceipt = cost.createReceipt();
							if(!createdReceipt.getString("wonum").equals("")){
								final MboRemote woMbo = ((Invoice) getOwner()).getWOReference(createdReceipt.getString("refwo"));
								((ReceiptMboRemote)createdReceipt).setWOReference(woMbo);
							}

							((ServRecTransRemote) createdReceipt).approve(MXServer
									.getMXServer().getDate(), false);
							if(!useIntegration2)
								cost.writeToInvoiceMatch(createdReceipt);
						}
						i++;
					}

				}
			} else {
				// Even if there is only one candidate receipt, the findMatch
				// method determines whether this was user-matched. If it was not,
				// then this method will do the necessary work to decide if the
				// match is possible.
				if (!useIntegration2) {
					// findMatch picks receipts to cover the unmatched amount and returns null when
					// it cannot. Null is an error only during approval.
					matchReceipts = ((InvoiceRemote) owner).findMatch(
							!userMatched, candidateReceipts, unmatched,
							isPOLineByCost(), this, poline);
					if(matchReceipts == null && matchForApproval) {
						Object[] params;
						params = new Object[] { this.getString("invoicenum"),
								getString("polinenum"),
								getString("ponum") };
						throw new MXApplicationException("invoice",
								"InvoiceMatchQuantityNotFound",
								params);
					}
					if (matchReceipts != null) {
						((InvoiceRemote) owner).confirmMatch(this, matchReceipts);

						final MboSetRemote costs = getMboSet("INVOICECOST");
						final MboRemote firstCost = costs
								.getMbo(0);

						if (firstCost == null) {
							throw new MXApplicationException("invoice",
									"AtLeastOneCost");
						}
						final Enumeration enumit = matchReceipts.elements();
						while (enumit.hasMoreElements()) {
							final Invoice.MatchResult elem = (Invoice.MatchResult) enumit
									.nextElement();
							double tempQty = 0;
							double tempCost = 0;
							double conversion;
							if (isNull("conversion")
									|| getDouble("conversion") == 0.0) {
								conversion = 1;
							} else {
								conversion = getDouble("conversion");
							}

							// For credit or negative lines the cost is negated, and the quantity
							// sign follows invoiceqty's sign. Quantities go from receipt units
							// back to invoice units. For example, 24 received units with
							// conversion 12 give 2.
							if (((Invoice) owner).isCreditInvoice()
									|| (getDouble("linecost") < 0)) {
								// reverse of the receipt
								if (getDouble("invoiceqty") > 0)
									tempQty = (elem.getQty()) / (conversion);
								else
									tempQty = (-1 * elem.getQty())
											/ (conversion);
								tempCost = -1 * elem.getCost();
							} else {
								// like another receipt,for material-
								// conversions are taken into account
								tempQty = (elem.getQty()) / (conversion);
								tempCost = elem.getCost();
							}
							// Every match is written against the first cost row, whatever the
							// line's distribution.
							final MboRemote matchWritten = ((InvoiceCostRemote) firstCost)
									.writeToInvoiceMatch(elem.getReceipt(), tempQty,
											tempCost);
							// Only the match whose receipt id equals the one preselected on the
							// line is marked usermatched.
							if (userMatched) {
								final boolean isService = isServiceType();
								if ((isService && elem.getReceipt().getString(
										"servrectransid").equalsIgnoreCase(
										getString("servrectransid")))
										|| (!isService && elem.getReceipt()
												.getString("matrectransid")
												.equalsIgnoreCase(
														getString("matrectransid")))) {
									matchWritten.setValue("usermatched", true,
											11L);
								}
							}
						}
					}
				}
			}

			if (myLogger.isDebugEnabled())
				myLogger.debug("InvoiceLine::invoiceMatch() done!");
		}
	}

	// A user would have made this match, so move it to the beginning of the
	// receipt list.
	public synchronized void moveToTop(Vector<MboRemote> receipts,
			String receiptId) throws MXException, RemoteException {
		String id;
		MboRemote receiptMbo = null;

		// Receipt ids are compared case-insensitively, and only the first hit is moved. When the
		// id is not present the list is left unchanged.
		for (int i = 0; i < receipts.size(); i++) {
			receiptMbo = receipts.get(i);
			if (receiptMbo instanceof MatRecTransRemote) {
				id = receiptMbo.getString("matrectransid");
			} else {
				id = receiptMbo.getString("servrectransid");
			}
			if (id.equalsIgnoreCase(receiptId)) {
				if (i == 0)
				    return;
				else {
					receipts.remove(i);
					receipts.add(0, receiptMbo);
					return;
				}
			}
		}
	}

	/**
	 * The amount of the line not yet covered by InvoiceMatch rows, never negative. By-cost lines
	 * compare linecost: 500 against 200 matched leaves 300.
	 */
	protected double getUnmatched() throws MXException, RemoteException {
		/*
		 * Return the difference between the invoice qty(or cost if line is
		 * 'byCost') and the receipt qty that has been associated previously in
		 * InvoiceMatch objects. If the existing match objects total at least
		 * the invoice quantity, 0 is returned.
		 */
		if (isPOLineByCost()) {
			final double matched = Math.abs((getMboSet("INVOICEMATCH")).sum("linecost"));
			if (matched >= Math.abs(this.getDouble("linecost"))) {
				return 0d;
			} else {
				return (Math.abs(this.getDouble("linecost")) - matched);
			}
		} else {
			final double matched = Math.abs(getMboSet("INVOICEMATCH").sum("quantity"));
			if (matched >= Math.abs(this.getDouble("invoiceqty"))) {
				return 0d;
			} else {
				double conversion;
				if (isNull("conversion") || getDouble("conversion") == 0.0) {
					conversion = 1;
				} else {
					conversion = getDouble("conversion");
				}
				// Matched quantity is compared in invoice units, and the remainder is then
				// converted. For example, invoiceqty 10 with 4 matched and conversion 12 gives 72
				// receipt units.
				return ((Math.abs(getDouble("invoiceqty")) - matched)
						* conversion);
			}
		}
	}

	/**
	 * Every new line gets one cost row at 100 percent, kept in newInvoiceCost. appValidate later
	 * requires at least one such row.
	 */
	public void afterAdd() throws MXException, RemoteException {
		final InvoiceCostSetRemote invoiceCosts = (InvoiceCostSetRemote) getMboSet("INVOICECOST");
		newInvoiceCost = (InvoiceCostRemote) invoiceCosts.add(2L);
		newInvoiceCost.setValue("PERCENTAGE", 100, 11L);
	}

	public String[] getValidateOrder() {
		/*
		 * Explicit validation order for the line fields.
		 */
		return new String[] { "ponum", "polinenum", "tax1", "tax2", "tax3",
				"tax4", "tax5", "invoiceqty", "invoiceunit", "linecost",
				"unitcost", "conversion", "tax1code", "tax2code", "tax3code",
				"tax4code", "tax5code" };
	}

	private double getCurVarTotal() throws MXException, RemoteException {
		final IntegrationServiceRemote intServ = (IntegrationServiceRemote) ((AppService) this.getMboServer()).getMXServer().lookup("INTEGRATION");
		final boolean useIntegration = intServ.useIntegrationRules("THISMX", getOwner().getString("ownersysid"), "IVMATCH", this.getUserInfo());
		// When the IVMATCH integration rule applies, the field keeps the value set by the setter
		// or by createTransactionsAfterAppr.
		if(!useIntegration){
			curVarTotal = calculateCurVarTotal();
		}
		return curVarTotal;
	}

	private double getPriceVarTotal() throws MXException, RemoteException {
		final IntegrationServiceRemote intServ = (IntegrationServiceRemote) ((AppService) this
				.getMboServer()).getMXServer().lookup("INTEGRATION");
		boolean useIntegration = intServ.useIntegrationRules("THISMX", this.getOwner().getString("ownersysid"), "IVMATCH", this.getUserInfo());
		// Same rule as getCurVarTotal. calculatePriceVarTotal also fills taxDiffValues, so under
		// the integration rule those values are not refreshed here.
		if(!useIntegration){
			priceVarTotal = calculatePriceVarTotal();
		}
		return priceVarTotal;
	}

	private double calculateCurVarTotal() throws MXException, RemoteException {
		double curVar = 0;
		final MboRemote po = getMboSet("PO").getMbo(0);
		final MboRemote invoice = getOwner();
		final double invExchRate = invoice.getDouble("exchangerate");
		// Currency variance is computed only when the PO and the invoice share a currency.
		// Otherwise it is 0.
		if (po.getString("currencycode").equals(invoice.getString("currencycode"))) {
			InvoiceMatchRemote match = null;
			final InvoiceMatchSetRemote matchSet = getInvoiceMatchSet();
			for (int i = 0; ((match = (InvoiceMatchRemote) matchSet.getMbo(i)) != null); i++) {
				if (match.toBeDeleted())
					continue;
				final double matchLinecost = match.getDouble("linecost");
				double lineVar = 0l;
				if (isServiceType()) {
					final MboRemote serReceipt = match.getReceipt();
					final double receiptExchRate = serReceipt
					.getDouble("exchangerate");
					// Per match, linecost times the difference between invoice and receipt rates.
					// For example, 100 at 1.2 against 1.1 gives 10. Each value is rounded HALF_UP
					// to the scale of linecost before being summed.
					lineVar = MXMath.subtract(
							MXMath.multiply(invExchRate, matchLinecost),
							MXMath.multiply(receiptExchRate, matchLinecost));
				} else {
					final MboRemote matReceipt = match.getReceipt();
					final double receiptExchRate = matReceipt
					.getDouble("exchangerate");
					lineVar = MXMath.subtract(
							MXMath.multiply(invExchRate, matchLinecost),
							MXMath.multiply(receiptExchRate, matchLinecost));
				}
				final BigDecimal bdValue = new BigDecimal(lineVar);
				lineVar = bdValue.setScale(this.getMboValue("linecost")
						.getScale(), BigDecimal.ROUND_HALF_UP)
						.doubleValue();
				curVar = MXMath.add(curVar, lineVar);
			}
		} else {
			curVar = 0;
		}
		if (curVar != 0) {
			// The base-currency total is turned back into invoice currency. In the example above,
			// 10 / 1.2 ≈ 8.33.
			curVar = MXMath.divide(curVar, invExchRate);
		}
		return curVar;
	}

	private double calculatePriceVarTotal() throws MXException, RemoteException {
		double priceVar = 0f;
		double totalVar = 0f;
		final MboRemote invoice = getOwner();
		final double invExchRate = invoice.getDouble("exchangerate");
		final InvoiceMatchSetRemote matchSet = this.getInvoiceMatchSet();

		/* Get all of the matched receipts for this invoice line */
		InvoiceMatchRemote match = null;
		for (int i = 0; ((match = (InvoiceMatchRemote) matchSet.getMbo(i)) != null); i++) {
			if (match.toBeDeleted())
				continue;
			/*
			 * Get the variance of the cost adjusted and converted multiplied by
			 * the exchange rate
			 */
			final double matchQuantity = match.getDouble("quantity");
			final double invLineQty = this.getDouble("invoiceqty");
			double matchLinecost = 0f;
			// A match's share of the line cost is its quantity times linecost over invoiceqty. For
			// example, 5 of 10 units on a line of 120 gives 60. By-cost lines with zero quantity
			// use the match's own linecost.
			if (invLineQty != 0) {
				matchLinecost = matchQuantity
						* (getDouble("linecost") / invLineQty);
			} else {
				matchLinecost = match.getDouble("linecost");
			}
			final double matchConversion;

			if ((match.isNull("conversion"))
					|| match.getDouble("conversion") == 0d) {
				matchConversion = 1d;
			} else {
				matchConversion = match.getDouble("conversion");
			}
			double lineVar = 0f;
			MboRemote receipt = null;

			if (isServiceType()) {
				if (invLineQty != 0) {
					receipt = match.getReceipt();
					final double receiptLinecost = receipt
							.getDouble("linecost");
					final double receiptQuantity = receipt
							.getDouble("quantity");
					// Per match, the invoice value in base currency minus the receipt's base cost
					// for the matched quantity. For example, 60 at rate 1 against a receipt of 110
					// for 10 units with 5 matched gives 60 - 55 = 5.
					lineVar = MXMath
							.subtract(
									MXMath.multiply(matchLinecost,
											invExchRate),
									MXMath
											.multiply(
													receiptLinecost,
													MXMath
															.multiply(
																	matchQuantity,
																	MXMath
																			.divide(
																					matchConversion,
																					receiptQuantity))));
				} else { // prorate cost calculation
					receipt = match.getReceipt();
					final double receiptLinecost = receipt
							.getDouble("linecost");
					// By-cost service lines scale the receipt's base linecost by the ratio of the
					// match's linecost to the receipt's currencylinecost, since there is no
					// quantity.
					lineVar = MXMath.subtract(MXMath.multiply(matchLinecost, invExchRate),
						MXMath.multiply(receiptLinecost, MXMath.divide(matchLinecost, receipt.getDouble("currencylinecost"))));
				}
			} else {
				receipt = match.getReceipt();
				final double receiptLinecost = receipt.getDouble("linecost");
				final double receiptQuantity = receipt.getDouble("quantity");
				lineVar = MXMath.subtract(
						MXMath.multiply(matchLinecost, invExchRate),
						MXMath.multiply(receiptLinecost, MXMath
								.multiply(matchQuantity, MXMath.divide(
										matchConversion, receiptQuantity))));
			}
			final BigDecimal bdValue = new BigDecimal(lineVar);
			lineVar = bdValue.setScale(this.getMboValue("linecost").getScale(), BigDecimal.ROUND_HALF_UP).doubleValue();
			totalVar = MXMath.add(totalVar, lineVar);
			// Tax differences are worked out per match and overwrite taxDiffValues each time, so
			// the fields hold whatever the last match produced.
			getTaxDiff(match, receipt);
		}
		final double curVar = calculateCurVarTotal();
		if (totalVar != 0) {
			totalVar = MXMath.divide(totalVar, invExchRate);
		}
		
		// Price variance is the total variance less the currency variance. For example, 12 at rate
		// 1.2 gives 10, and with currency variance 2 the price variance is 8.
		if (curVar == 0) {
		    priceVar = totalVar;
		} else {
		    priceVar = MXMath.subtract(totalVar, curVar);
		}
		
		return priceVar;
	}

	public void setCurVarTotal(double currencyVariance) throws MXException,
			RemoteException {
		curVarTotal = currencyVariance;
	}

	public void setPriceVarTotal(double priceVariance) throws MXException,
			RemoteException {
		priceVarTotal = priceVariance;
	}

	/**
	 * Receipts of either kind are copied as receipts. Any other object is treated as a PO line.
	 */
	public void copyReceiptPOLineToInvoiceLine(MboRemote receiptOrPOLine,
			double qty, double cost) throws MXException, RemoteException {
		if (receiptOrPOLine instanceof MatRecTransRemote
				|| receiptOrPOLine instanceof ServRecTransRemote) {
			copyReceiptToInvoiceLine(receiptOrPOLine, qty, cost);
		} else {
			copyPOLineToInvoiceLine(receiptOrPOLine, qty, cost);
		}
	}

	public void copyReceiptToInvoiceLine(MboRemote receipt, double qty,
			double cost) throws MXException, RemoteException {
		double unitCost = 0;
		double conversion;
		double curExch = 1d;

		// The rate is read before ponum is set from the receipt, so it reflects whatever PO the
		// line already had, or 1 when none resolves.
		try {
			curExch = getPOToInvCur();
		} catch (final MXException e) { // PO line not added yet
			curExch = 1d;
		}

		setValue("ponum", receipt.getString("ponum"), 11L);
		setValue("polinenum", receipt.getString("polinenum"), 11L);
		setValue("description", receipt.getString("description"), 11L);
		final MboRemote poLine = getMboSet("POLINE").getMbo(0);
		// The PO line is read after ponum and polinenum are set from the receipt and is used
		// without a null check, so the receipt's PO line must exist.
		setValue("linetype", poLine.getString("linetype"), 2L);
		setValue("itemnum", receipt.getString("itemnum"), 11L);
		setValue("itemsetid", receipt.getString("itemsetid"), 11L);

		if (receipt instanceof MatRecTransRemote) {
			// Material unit cost is the receipt currency unit cost times conversion times the
			// rate. For example, 2.5 × 12 × 1 gives 30 per invoice unit.
			if ((receipt.isNull("conversion"))
					|| receipt.getDouble("conversion") == 0) {
				conversion = 1d;
			} else {
				conversion = receipt.getDouble("conversion");
			}
			setValue("conversion", conversion, 3L);
			unitCost = receipt.getDouble("currencyunitcost") * conversion
					* curExch;
			setValue("unitcost", unitCost, 11L);
			setValue("invoiceunit", receipt.getString("receivedunit"), 11L);
			setValue("invoiceqty", qty, 2L);
			setValue("linecost", cost, 2L);
			setValue("unitcost", unitCost, 11L);
			setValue("matrectransid", receipt.getString("matrectransid"));
			setValue("conditioncode", receipt.getString("conditioncode"),
					11L);
		} else if (receipt instanceof ServRecTransRemote) {
			unitCost = receipt.getDouble("currencyunitcost") * curExch;
			setValue("unitcost", unitCost, 11L);

			// Quantity-based service lines take qty with flag 512 switched on just around the
			// write, and set conversion to 1 when qty is nonzero. By-cost service lines take cost
			// as linecost with no quantity.
			if (!isPOLineByCost()) {
				setFieldFlag("invoiceqty", 512L, true);
				setValue("invoiceqty", qty, 2L);
				setFieldFlag("invoiceqty", 512L, false);
				setValue("unitcost", unitCost, 11L);
				if (qty != 0) {
					setValue("conversion", 1, 11L);
				}
			} else {
				setValueNull("invoiceqty", 2L);
				setValue("linecost", cost, 2L);
			}
			setValue("servrectransid", receipt.getString("servrectransid"));
		}
		setValue("prorateservice", poLine.getString("prorateservice"), 11L);
		setValue("tax1code", receipt.getString("tax1code"), 2L);
		setValue("tax2code", receipt.getString("tax2code"), 2L);
		setValue("tax3code", receipt.getString("tax3code"), 2L);
		setValue("tax4code", receipt.getString("tax4code"), 2L);
		setValue("tax5code", receipt.getString("tax5code"), 2L);
		setValue("receiptreqd", poLine.getString("receiptreqd"), 11L);
		setValue("contractrefnum", poLine.getString("contractrefnum"), 2L);
		setValue("contractrefrev", poLine.getString("contractrefrev"), 2L);
		setValue("contractrefid", poLine.getString("contractrefid"), 2L);
		setValue("contreflineid", poLine.getString("contreflineid"), 2L);
		setValue("commoditygroup", poLine.getString("commoditygroup"), 11L);
		setValue("commodity", poLine.getString("commodity"), 11L);
		setValue("prorateservice", poLine.getString("prorateservice"), 11L);
		setValue("isdistributed", poLine.getString("isdistributed"), 11L);
		setValue("description_longdescription", poLine
				.getString("description_longdescription"), 2L);
		setValue("invoicelin1", poLine.getString("plin1"), 11L);
		setValue("invoicelin2", poLine.getString("plin2"), 11L);
		setValue("invoicelin3", poLine.getString("plin3"), 11L);
		setValue("invoicelin6", poLine.getString("plin6"), 11L);
		setValue("invoicelin7", poLine.getString("plin7"), 11L);
		setValue("invoicelin8", poLine.getString("plin8"), 11L);
		setValue("invoicelin9", poLine.getString("plin9"), 11L);
		// description and linetype are locked once the line is tied to a receipt.
		setFieldFlag("description", 7L, true);
		setFieldFlag("linetype", 7L, true);

		// Costs are rebuilt from the PO line's cost rows, so any earlier distribution on this line
		// is replaced.
		createInvoiceCostFromInvoiceLine(this, poLine);
	}

	public void copyPOLineToInvoiceLine(MboRemote poLine, double qty, double cost)
			throws MXException, RemoteException {
		double curExch = 1d;
		double unitCost = 0;

		try {
			curExch = getPOToInvCur();
		} catch (final MXException e) {
			curExch = 1d;
		}

		setValue("ponum", poLine.getString("ponum"), 11L);
		setValue("polinenum", poLine.getString("polinenum"), 11L);
		setValue("itemnum", poLine.getString("itemnum"), 11L);
		setValue("itemsetid", poLine.getString("itemsetid"), 11L);
		setValue("description", poLine.getString("description"), 11L);
		setValue("description_longdescription",
				poLine.getString("description_longdescription"), 2L);
		setValue("conversion", poLine.getString("conversion"), 3L);
		setValue("invoiceunit", poLine.getString("orderunit"), 11L);
		unitCost = poLine.getDouble("unitcost") * curExch;
		setValue("unitcost", unitCost, 11L);
		// A PO line without an order quantity is by cost, and the invoice line then carries no
		// quantity.
		if (poLine.isNull("orderqty")) {
			setValueNull("invoiceqty", 2L);
		} else {
			setValue("invoiceqty", qty, 2L);
		}
		setValue("linecost", cost, 2L);
		setValue("receiptreqd", poLine.getString("receiptreqd"), 11L);
		setValue("tax1code", poLine.getString("tax1code"), 2L);
		setValue("tax2code", poLine.getString("tax2code"), 2L);
		setValue("tax3code", poLine.getString("tax3code"), 2L);
		setValue("tax4code", poLine.getString("tax4code"), 2L);
		setValue("tax5code", poLine.getString("tax5code"), 2L);
		setValue("linetype", poLine.getString("linetype"), 2L);
		setValue("loadedcost", poLine.getString("loadedcost"), 11L);
		setValue("prorateservice", poLine.getString("prorateservice"), 11L);
		setValue("contractrefnum", poLine.getString("contractrefnum"), 2L);
		setValue("contractrefrev", poLine.getString("contractrefrev"), 2L);
		setValue("contractrefid", poLine.getString("contractrefid"), 2L);
		setValue("contreflineid", poLine.getString("contreflineid"), 2L);
		setValue("commoditygroup", poLine.getString("commoditygroup"), 11L);
		setValue("commodity", poLine.getString("commodity"), 11L);
		setValue("conditioncode", poLine.getString("conditioncode"),
				11L);
		setValue("isdistributed", poLine.getString("isdistributed"), 11L);
		setValue("invoicelin1", poLine.getString("plin1"), 11L);
		setValue("invoicelin2", poLine.getString("plin2"), 11L);
		setValue("invoicelin3", poLine.getString("plin3"), 11L);
		setValue("invoicelin6", poLine.getString("plin6"), 11L);
		setValue("invoicelin7", poLine.getString("plin7"), 11L);
		setValue("invoicelin8", poLine.getString("plin8"), 11L);
		setValue("invoicelin9", poLine.getString("plin9"), 11L);
		createInvoiceCostFromInvoiceLine(this, poLine);
	}

	public void createInvoiceCostFromInvoiceLine(MboRemote newInvoiceLine,
			MboRemote poLine) throws MXException, RemoteException {
		final InvoiceCostSetRemote invoiceCostSet = (InvoiceCostSetRemote) newInvoiceLine
				.getMboSet("INVOICECOST");
		// Every existing cost row is removed from the set first, and then the PO line's live cost
		// rows are copied in.
		while (invoiceCostSet.getMbo(0) != null) {
			invoiceCostSet.remove(0);
		}
		addCostFromPOLine(invoiceCostSet, poLine);

	}

	public MboRemote copy(MboSetRemote mboSet) throws MXException,
			RemoteException {
		final MboRemote newInvoiceLineRemote = super.copy(mboSet);
		final MboSetRemote costs = newInvoiceLineRemote
				.getMboSet("INVOICECOST");
		for (int i = 0; costs.getMbo(i) != null; i++) {
			costs.remove(i);
		}
		MboSetRemote myInvoiceCostSetRemote;
		myInvoiceCostSetRemote = getMboSet("INVOICECOST");
		// Cost rows and specification rows are copied only when this line has any. INVOICENUM,
		// ENTERBY, ENTERDATE, SITEID and ORGID are left out by skipCopyField.
		if (!myInvoiceCostSetRemote.isEmpty()) {
			myInvoiceCostSetRemote.copy(newInvoiceLineRemote
					.getMboSet("INVOICECOST"));
		}
		MboSetRemote myPDSetRemote;
		myPDSetRemote = getMboSet("INVOICELINESPECCLASS");
		if (!myPDSetRemote.isEmpty()) {
			myPDSetRemote.copy(newInvoiceLineRemote
					.getMboSet("INVOICELINESPECCLASS"));
		}
		return newInvoiceLineRemote;
	}

	protected boolean skipCopyField(MboValueInfo mvi) throws MXException,
			RemoteException {
		if (mvi.getName().equalsIgnoreCase("INVOICENUM"))
			return true;
		if (mvi.getName().equalsIgnoreCase("ENTERBY"))
			return true;
		if (mvi.getName().equalsIgnoreCase("ENTERDATE"))
			return true;
		if (mvi.getName().equalsIgnoreCase("SITEID"))
			return true;
		if (mvi.getName().equalsIgnoreCase("ORGID"))
			return true;
		return false;
	}

	/*
	 * This method validates invoicelines can be distributed
	 * 
	 * @throws MXException
	 * 
	 * @throws RemoteException
	 */
	public void canDistributeInvoiceLine() throws MXException, RemoteException {
		// Non-PO lines may always be distributed. PO lines may not when their PO line is
		// distributed, and a PO line that no longer resolves raises POLineMissing.
		if (!isNull("polinenum")) {
			final MboRemote poline = getMboSet("POLINE").getMbo(0);
			if (poline == null) {
				final Object[] params = new Object[] { getString("invoicenum"),
						getString("invoicelinenum") };
				throw new MXApplicationException("invoice", "POLineMissing",
						params);
			}
			if (poline.getBoolean("isdistributed")) {
				Object[] params;
				params = new Object[] { getString("invoicelinenum") };
				throw new MXApplicationException("invoice", "DistributedInPO",
						params);
			}
		}
	}

	/**
	 * This method validates the invoicelines can be distributed for a prorate
	 * service line
	 * 
	 * @throws MXException
	 * @throws RemoteException
	 */
	public void canDistributeProrateInvoiceLine() throws MXException,
			RemoteException {
		if (getBoolean("prorateservice")) {
			final Object[] params = new Object[] { getString("invoicelinenum") };
			throw new MXApplicationException("invoice", "CannotDistProrateLine",
					params);
		}
	}

	/**
	 * This method validates Services to be allocated are Prorate Services
	 * 
	 * @throws MXException
	 * @throws RemoteException
	 */
	public void canAllocateServices() throws MXException, RemoteException {
		if (!getBoolean("prorateservice")) {
			final Object[] params = new Object[] { getString("invoicelinenum") };
			throw new MXApplicationException("invoice", "CannotAllocateServices",
					params);
		}
	}

	/**
	 * This method validates the corresponding invoice owner is in ENTERED or
	 * WAPPR state
	 * 
	 * @throws MXException
	 * @throws RemoteException
	 */
	public void CanAllocateServIfEnteredOrWappr() throws MXException,
			RemoteException {
		final String invoiceStatus = getOwner().getString("status");
		if (!getTranslator().toInternalString("IVSTATUS", invoiceStatus)
				.equalsIgnoreCase("ENTERED")
				&& !getTranslator().toInternalString("IVSTATUS", invoiceStatus)
						.equalsIgnoreCase("WAPPR")) {
			throw new MXApplicationException("invoice",
					"AllocateServIfEnteredOrWappr");
		}
	}

	public void initRelationship(String relationName, MboSetRemote mboSet)
			throws MXException, RemoteException {
		super.initRelationship(relationName, mboSet);
		final MboRemote owner = getOwner();
		if (mboSet instanceof InvoiceCostSetRemote) {
			final MboRemote poLine = getMboSet("POLINE").getMbo(0);
			// Cost sets get flag 7 when the PO line is distributed, or when the invoice already
			// exists with internal status APPR, CANCEL, PAID or SCHED.
			if (poLine != null && poLine.getBoolean("isdistributed"))
				mboSet.setFlag(7L, true);
			if (owner instanceof InvoiceRemote && !owner.toBeAdded() &&
			// costs are read-only for approved, cancelled, paid and
					// scheduled invoices
					(((Invoice) owner).getInternalStatus().equals("APPR") ||
					((Invoice) owner).getInternalStatus().equals("CANCEL") ||
					((Invoice) owner).getInternalStatus().equals("PAID") || ((Invoice) owner)
					.getInternalStatus().equals("SCHED"))) {
				mboSet.setFlag(7L, true);
			}
		}
	}

	public void canDistributeIssueInvoiceLine() throws MXException,
			RemoteException {
		// Pending unsaved changes block distribution. PO lines must also be direct issue.
		if (toBeSaved()) {
			throw new MXApplicationException("invoice", "SaveBeforeDistCost");
		}
		if (!isNull("polinenum")) {
			final MboRemote poline = getMboSet("POLINE").getMbo(0);
			if (poline == null) {
				final Object[] params = new Object[] { getString("invoicenum"),
						getString("invoicelinenum") };
				throw new MXApplicationException("invoice", "POLineMissing",
						params);
			}
			if (poline.getBoolean("issue") == false) {
				Object[] params;
				params = new Object[] { getString("invoicelinenum") };
				throw new MXApplicationException("invoice", "POLineNotDirectIssue",
						params);
			}
		}
	}

	/**
	 * For every non-PO line in this set with a loaded cost, adds each cost row's share to its work
	 * order's actual service cost. For example, loadedcost 200 at 25 percent adds 50.
	 */
	public void updateWOCosts() throws MXException, RemoteException {
		final InvoiceLineSetRemote invoiceLineSet = (InvoiceLineSetRemote) this
				.getThisMboSet();

		MboRemote invoiceLine = null;
		WORemote woMbo;
		final Hashtable<String, WORemote> workOrders = new Hashtable<String, WORemote>();

		for (int i = 0; (invoiceLine = invoiceLineSet.getMbo(i)) != null; i++) {
			if (invoiceLine.isNull("polinenum")) {
				double loadedCost = invoiceLine.getDouble("loadedcost");
				if (loadedCost != 0d) {
					final MboSetRemote invoiceCostSet = invoiceLine
							.getMboSet("INVOICECOST");
					MboRemote invoiceCost = null;
					for (int x = 0; (invoiceCost = invoiceCostSet.getMbo(x)) != null; x++) {
						if (!invoiceCost.isNull("wonum")) {
							final String woNum = invoiceCost
									.getString("wonum");
							// Work orders are cached by number, so two cost rows on one work order
							// update the same object and both increments accumulate.
							woMbo = workOrders.get(woNum);
							if (woMbo == null) {
								woMbo = (WORemote) invoiceCost.getMboSet(
										"WORKORDER").getMbo(0);
								workOrders.put(woNum, woMbo);
							}
							woMbo.incrActServCost(loadedCost
									* (invoiceCost.getDouble("percentage") / 100d));
						}
					}
				}
			}
		}
	}

	/**
	 * Index 0 holds the total tax difference from the last getTaxDiff call, and indexes 1 to 5
	 * hold tax1 to tax5. Entries are written only for qualifying taxes and otherwise keep earlier
	 * values.
	 */
	double taxDiffValues[] = new double[6];

	private double getTaxDiff(MboRemote match, MboRemote receipt)
			throws MXException, RemoteException {
		final double invExchangeRate = getOwner().getDouble("exchangerate");
		final UserInfo userInfo = getUserInfo();
		double taxDiff = 0.0;
		double thisTax = 0.0;
		double invoiceLineTax = 0.0;
		double receiptTax = 0.0;
		double matchTax = 0.0;
		final double matchQty = match.getDouble("quantity");
		final double receiptQty = receipt.getDouble("quantity");
		final double invQty = this.getDouble("invoiceqty");
		final double matchConversion;
		if ((match.isNull("conversion"))
				|| match.getDouble("conversion") == 0d) {
			matchConversion = 1d;
		} else {
			matchConversion = match.getDouble("conversion");
		}

		final MboRemote poLine = getMboSet("POLINE").getMbo(0);
		// Direct-issue PO lines consider TAXTYPE rows whose addtaxindcr is 1 or 2. Stocked lines
		// consider only 2. Each tax is looked up by its number as typecode within the line's
		// organization.
		if (poLine.getBoolean("issue")) {
			for (int j = 1; j < 6; j++) {
				if ((getDouble("tax" + j) != 0d && !isNull("tax" + j))
						|| (receipt.getDouble("tax" + j) != 0d && !receipt
								.isNull("tax" + j))) {
					receiptTax = receipt.getDouble("tax" + j);
					invoiceLineTax = getDouble("tax" + j);
					// matchTax scales the invoice tax, or the receipt tax when linecost is 0, by
					// the match's share of linecost. It is used only when invoiceqty is 0.
					if (getDouble("linecost") != 0)
						matchTax = MXMath
								.multiply(match.getDouble("linecost"),
										MXMath
												.divide(invoiceLineTax,
														getDouble("linecost")));
					else
						matchTax = MXMath
								.multiply(match.getDouble("linecost"),
										MXMath
												.divide(receiptTax, receipt
														.getDouble("currencylinecost")));

					String typeCode = "";
					typeCode = typeCode + j;
					final SqlFormat sqlf = new SqlFormat(userInfo,
							"typecode = :1 and orgid = :2");
					sqlf.setObject(1, "TAXTYPE", "typecode", typeCode);
					sqlf.setObject(2, "TAXTYPE", "orgid", getString("orgid"));
					final MboSetRemote taxTypeSet = ((Mbo) this).getMboSet("$taxtype",
							"TAXTYPE", sqlf.format());
					final MboRemote taxType = taxTypeSet.getMbo(0);

					if (taxType.getInt("addtaxindcr") == 1
							|| taxType.getInt("addtaxindcr") == 2) {
						// With a quantity, the difference is invoice tax in base minus the receipt
						// tax for the matched quantity, converted back. For example, tax 10 at
						// rate 1 against receipt tax 8 for 10 units with 10 matched gives 2.
						if (invQty != 0) {
							thisTax = MXMath
									.divide(MXMath.subtract(invoiceLineTax * invExchangeRate,
									MXMath.multiply(receiptTax, matchQty * matchConversion / receiptQty)), invExchangeRate);
						} else {
							thisTax = MXMath
									.divide(MXMath.subtract(invoiceLineTax * invExchangeRate,
									matchTax), invExchangeRate);
						}
						taxDiff = MXMath.add(taxDiff, thisTax);
						taxDiffValues[j] = thisTax;
					}
				}
			}
		} else {
			for (int x = 1; x < 6; x++) {
				if ((getDouble("tax" + x) != 0d && !isNull("tax" + x))
						|| (receipt.getDouble("tax" + x) != 0d && !receipt
								.isNull("tax" + x))) {
					receiptTax = receipt.getDouble("tax" + x);
					invoiceLineTax = getDouble("tax" + x);

					if (getDouble("linecost") != 0)
						matchTax = MXMath
								.multiply(match.getDouble("linecost"),
										MXMath
												.divide(invoiceLineTax, getDouble("linecost")));
					else
						matchTax = MXMath
								.multiply(match.getDouble("linecost"),
										MXMath
												.divide(receiptTax, receipt
														.getDouble("currencylinecost")));

					String typeCode = "";
					typeCode = typeCode + x;
					final SqlFormat sqlf = new SqlFormat(userInfo,
							"typecode = :1 and orgid = :2");
					sqlf.setObject(1, "TAXTYPE", "typecode", typeCode);
					sqlf.setObject(2, "TAXTYPE", "orgid", getString("orgid"));
					final MboSetRemote taxTypeSet = ((Mbo) this).getMboSet("$taxtype",
							"TAXTYPE", sqlf.format());
					final MboRemote taxType = taxTypeSet.getMbo(0);
					if (taxType.getInt("addtaxindcr") == 2) {
						if (invQty != 0) {
							thisTax = MXMath
									.divide(MXMath.subtract(invoiceLineTax * invExchangeRate,
									MXMath.multiply(receiptTax, matchQty
											* matchConversion / receiptQty)), invExchangeRate);
						} else {
							thisTax = MXMath
									.divide(MXMath.subtract(invoiceLineTax * invExchangeRate,
									matchTax), invExchangeRate);
						}
						taxDiff = MXMath.add(taxDiff, thisTax);
						taxDiffValues[x] = thisTax;
					}
				}
			}
		}
		// The stored total covers only taxes that qualified in this call.
		taxDiffValues[0] = taxDiff;
		return taxDiff;
	}

	public void undelete() throws MXException, RemoteException {
		// super.undelete runs first, so toBeDeleted() is false and the header totals get this
		// line's amounts back. Only the cost rows are restored, and matches and specification rows
		// stay deleted.
		super.undelete();
		recalculatePreTaxTotalWhenDelete();
		recalculateAndSetTotalTaxWhenDelete();
		final Invoice owner = (Invoice) getOwner();
		if (!getMboValue("ponum").isNull()) {
			owner.setValue("uninvoicedtotal", owner
					.calculateUnInvoicedTotal(), 11L);
		}
		getMboSet("INVOICECOST").undeleteAll();
	}

	/**
	 * Posts the given amount as an INVCEVAR transaction on the variance accounts from returnGls.
	 * Unlike the other write methods it sets no costlinenum.
	 */
	public void creatInvTransForProrate(double prorateCostForInvTrans)
			throws MXException, RemoteException {
		final boolean updateInventory = getMboServer().getMaxVar().getBoolean(
				"UPDATEINVENTORY",
				getOrgSiteForMaxvar("UPDATEINVENTORY"));

		final MboSetRemote invoiceTransSet = getMboSet("INVOICETRANS");

		final MboRemote newInvoiceTrans = invoiceTransSet.add();
		final Vector gls = returnGls(updateInventory, true);
		final String gldebitacct = (String) gls.elementAt(0);
		final String glcreditacct = (String) gls.elementAt(1);
		newInvoiceTrans.setValue("invoicenum", this.getString("invoicenum"), 2L);
		newInvoiceTrans.setValue("invoicelinenum", this
				.getString("invoicelinenum"), 2L);
		newInvoiceTrans.setValue("vendor", this.getString("vendor"), 2L);
		newInvoiceTrans.setValue("gldebitacct", gldebitacct, 2L);
		newInvoiceTrans.setValue("glcreditacct", glcreditacct, 2L);
		newInvoiceTrans.setValue("currencycode", (this.getOwner())
				.getString("currencycode"), 2L);
		newInvoiceTrans.setValue("transtype", getTranslator()
				.toExternalDefaultValue("INVCXTYP", "INVCEVAR",
						newInvoiceTrans), 11L);
		newInvoiceTrans.setValue("currencylinecost",
				prorateCostForInvTrans, 2L);
	}

	/**
	 * Direct issue sends everything to the receipt. Without UPDATEINVENTORY nothing goes to it,
	 * and otherwise the flipped ratio share does.
	 */
	public double getRatioGoesToReceipt() throws MXException, RemoteException {
		if (getIssue())
			return 1d;
		final boolean updateInventory = getMboServer().getMaxVar().getBoolean(
				"UPDATEINVENTORY",
				getOrgSiteForMaxvar("UPDATEINVENTORY"));
		if (updateInventory == false) {
			return 0;
		} else {
			double ratio = getRatioForTransaction();
			if (ratio != 1)
				ratio = 1 - ratio;
			return ratio;
		}
	}
	public void recalcDistribution() throws MXException, RemoteException {
		
		final boolean isNullQty = isNull("invoiceqty");
		
		final double lineQty = this.getDouble("invoiceqty");
		final double lineCost = this.getDouble("lineCost");
		double totalQty = 0d;
		double totalCost = 0d;
		//Distribute amounts and quantities among the open(non-delete) InvoiceCost lines
		MboRemote thisCost   = null;
		MboRemote nextCost   = null;
		final MboSetRemote costs = ((Mbo) this).getMboSet("INVOICECOST");
		// A line with no cost rows by count(16) keeps nothing to redistribute.
		if( costs.count( 16 ) == 0 ) {
			return;
		}
		int i=0;
		for (thisCost = costs.getMbo(i); thisCost != null;
		   thisCost = nextCost) {
			// Skip if this cost is queued for deletion
			while ((thisCost != null) && thisCost.toBeDeleted()) {
				i++;
				thisCost = costs.getMbo(i);
			}
			i++;
			nextCost = costs.getMbo(i);
			// Skip if the cost  is queued for deletion
			while ((nextCost != null) && nextCost.toBeDeleted()) {
				i++;
				nextCost = costs.getMbo(i);
			}
			// Every live row but the last gets its percentage of quantity and cost. The values are
			// read back as text and parsed in the user's locale, so the running total uses the
			// amounts as stored in the fields.
			if (nextCost != null) {
				if (!isNullQty) {
					thisCost.setValue("quantity",
							(lineQty * thisCost
									.getDouble("percentage")) / 100.0,
							11L );
					totalQty =
						totalQty
							+ MXFormat.stringToDouble(
								thisCost.getString("quantity"),
										getUserInfo().getLocale());
				} else {
					thisCost.setValueNull("quantity", 11L );
				}
				thisCost.setValue("linecost", (lineCost
						* thisCost.getDouble("percentage")) / 100.0,
						11L);
				totalCost = totalCost
						+ MXFormat
								.stringToDouble(thisCost
										.getString("linecost"), getUserInfo()
										.getLocale());
			} else {
				// The last live row takes the remainder. For example, a cost of 100 split three
				// ways at 33.333 percent gives 33.33, 33.33 and then 33.34.
				if (!isNullQty) {
					thisCost.setValue("quantity", lineQty - totalQty, 11L );
				} else {
					thisCost.setValueNull("quantity", 11L );
				}
				thisCost.setValue("linecost", lineCost - totalCost, 11L );
			}			
		}
	}

	public String getInternalLineType() throws MXException, RemoteException {
		return getTranslator()
				.toInternalString("LINETYPE", getString("linetype"));
	}

	/**
	 * Copies the PO line's live cost rows into the given set, spreading this line's quantity and
	 * cost by percentage with the remainder on the last row. Percentage is set before quantity and
	 * cost, because both are derived from it.
	 */
	public void addCostFromPOLine(InvoiceCostSetRemote invCostSet,
			MboRemote poLine) throws MXException, RemoteException {
		final boolean isNullQty = this.isNull("invoiceqty");
		final double lineQty = this.getDouble("invoiceqty");
		final double lineCost = this.getDouble("lineCost");
		// Copy new cost records from the POCost objects of the POLINE
		final MboSetRemote poCosts = poLine.getMboSet("POCOST");
		MboRemote poCost = null;
		MboRemote newCost;
		MboRemote nextCost = null;
		double totalQty = 0;
		double totalCost = 0;
		int i = 0;
		while ((poCost = poCosts.getMbo(i)) != null) {
			if (poCost.toBeDeleted()) {
				i++;
				continue;
			}
			newCost = invCostSet.add(2L);
			// Only the new row made from the PO cost at index 0 is numbered 1 here, and only when
			// that row is not deleted.
			if (i == 0)	{
				// The first cost line is numbered 1
				newCost.setValue("costlinenum", 1,
						11L);
			}
			i++;
			nextCost = poCosts.getMbo(i);
			// Skip if cost is queued for deletion
			while ((nextCost != null) && nextCost.toBeDeleted()) {
				i++;
				nextCost = poCosts.getMbo(i);
			}
			//Set the percentage before qty and cost
			newCost.setValue("percentage", poCost
					.getDouble("percentage"),
					11L);
			// Rows before the last take their percentage share. The last takes what is left, so
			// the rows always add up exactly to the line's quantity and cost.
			if (nextCost != null) {
				if (!isNullQty) {
					newCost.setValue("quantity", (lineQty * newCost
							.getDouble("percentage")) / 100.0, 11L );
					totalQty = totalQty
							+ MXFormat.stringToDouble(newCost
									.getString("quantity"), getUserInfo()
									.getLocale());
				} else {
					newCost.setValueNull("quantity", 11L );
				}
				newCost.setValue("linecost", (lineCost * newCost
						.getDouble("percentage")) / 100.0, 11L);
				totalCost = totalCost
						+ MXFormat
								.stringToDouble(newCost
										.getString("linecost"), getUserInfo()
										.getLocale());
			} else {
				if (!isNullQty) {
					newCost.setValue("quantity", lineQty - totalQty, 11L );
				} else {
					newCost.setValueNull("quantity", 11L );
				}
				newCost.setValue("linecost", lineCost - totalCost, 11L );					
			}
			// Unit cost, site, work order, asset, location and credit account come from the PO
			// line. The debit account and financial control id come from each PO cost row.
			newCost.setValue("unitcost", getString("unitcost"), 11L);
			newCost.setValue("tositeid", poLine.getString("tositeid"), 11L );
			newCost
					.setValue("wonum", poLine.getString("wonum"), 2L);
			newCost
					.setValue("refwo", poLine.getString("refwo"), 2L);
			newCost.setValue("taskid", poLine.getString(
					"taskid"), 11L);
			newCost.setValue("enteredastask", poLine.getString(
					"enteredastask"), 11L);
			newCost.setValue("assetnum", poLine
					.getString("assetnum"), 11L
					);
			newCost.setValue("chargestore", poLine.getString(
					"chargestore"), 11L);
			newCost.setValue("location", poLine
					.getString("location"), 11L
					);
			newCost.setValue("glcreditacct", poLine
					.getString("glcreditacct"), 2L);
			newCost.setValue("gldebitacct", poCost
					.getString("gldebitacct"), 2L);
			newCost.setValue("fincntrlid", poCost.getString(
					"fincntrlid"), 11L);
			newCost.setValue("ict1", poLine
					.getString("plin1"), 11L
					);
			newCost.setValue("ict2", poLine
					.getString("plin2"), 11L
					);
			newCost.setValue("ict3", poLine
					.getString("plin3"), 11L
					);
		}
		// With more than one cost copied, make the cost set read-only so the
		// percentages are not changed
		if (i > 1) {
			invCostSet.setFlag(7L, true);
		}
	}

	/**
	 * SERVICE and STDSERVICE count as service types, compared without regard to case. Every other
	 * internal line type is treated as material.
	 */
	public boolean isServiceType() throws MXException, RemoteException {
		final String maxLineType = getInternalLineType();
		if (!maxLineType.equalsIgnoreCase("SERVICE")
				&& !maxLineType.equalsIgnoreCase("STDSERVICE") )
			return false;
		return true;
	}
	
	public void setPriceQtyFields() throws MXException, RemoteException {
		// Lines without a contract line reference keep their current price and quantity flags.
		if (getString("contreflineid").equals("")) {
			return;
		}
		final MboRemote contractLine = getMboSet("CONTRACTREFLINE").getMbo(0);
		setFieldFlag("linecost", 7L, !contractLine
				.getBoolean("chgpriceonuse"));
		setFieldFlag("linecostforui", 7L, !contractLine
				.getBoolean("chgpriceonuse"));
		setFieldFlag("unitcost", 7L, !contractLine
				.getBoolean("chgpriceonuse"));
		setFieldFlag("invoiceqty", 7L, !contractLine
				.getBoolean("chgqtyonuse"));
		setFieldFlag("qtyforui", 7L, !contractLine
				.getBoolean("chgqtyonuse"));
		setFieldFlag("invoiceunit", 7L, !contractLine
				.getBoolean("chgqtyonuse"));
	}

	/**
	 * Runs the work order, asset, location and debit account check on each cost row in set order,
	 * stopping at the first row that throws.
	 */
	public void checkWOAssetLocGLDebitForLine() throws MXException,
			RemoteException {
		final InvoiceCostSetRemote costLines = (InvoiceCostSetRemote) getMboSet("INVOICECOST");
		InvoiceCostRemote invoiceCost = null;
		for (int i = 0; (invoiceCost = (InvoiceCostRemote) costLines
				.getMbo(i)) != null; i++) {		
			 invoiceCost.checkWOAssetLocGLDebitForCost();
		}
	}
	
	/*
	 * Resetting the classification data on the line.
	 */
	public void clearClassification() throws RemoteException, MXException {
		// Specification rows are deleted before the classification id is nulled with modifier 18.
		getMboSet("INVOICELINESPECCLASS").deleteAll();
		setValueNull("classstructureid", 18L);

	}

	/**
	 * Set by validateInvoiceMatchForApproval. It makes invoiceMatch run even without cost or
	 * conversion changes and turns missing receipts into errors.
	 */
	boolean matchForApproval = false;
	/**
	 * The receipt last made by createDefaultReceipt. The variance processing resets it to null
	 * before it writes matches.
	 */
	MboRemote receiptReference = null;
	MXLogger myLogger;
	protected InvoiceCostRemote newInvoiceCost;

	{
		// Instance initializer, so each line object gets its logger before any constructor body
		// runs.
		myLogger = MXLoggerFactory.getLogger("maximo.application.INVOICE");
	}

}

package psdi.app.inventory;

import java.rmi.RemoteException;
import java.util.Date;
import java.util.Vector;

import psdi.app.integration.IntegrationServiceRemote;
import psdi.app.location.LocationRemote;
import psdi.app.workorder.WORemote;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.SqlFormat;
import psdi.server.AppService;
import psdi.server.MXServer;
import psdi.util.CombineWhereClauses;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXMath;

/**
 * This Class represents Inventory Reserves
 * 
 */
public class InvReserveSet extends MboSet implements InvReserveSetRemote
{
	/**
	 * This holds every shared MATUSETRANS set already handed out, so that issued quantities are
	 * counted only once for each set.
	 */
	private Vector<MboSetRemote> matUseVector = new Vector<MboSetRemote>();

	/**
	 * Creates a MboSet for Inventory Reserves
	 * 
	 * @param ms
	 *            MboServer Interface
	 */
	public InvReserveSet(MboServerInterface ms) throws MXException, RemoteException
	{
		super(ms);
	}

	/**
	 * Creates the InvReserve Mbo we are going to contain
	 * 
	 * @return the InvReserve Mbo
	 * @throws MXException
	 *             basic Maximo Exception
	 * @throws RemoteException
	 *             RMI exceptions
	 */
	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
	{
		return new InvReserve(ms);
	}

	/**
	 * Adds an Inventory Reserve when add material link to a Work Order
	 * 
	 * @param wpm
	 *            linking Material
	 * @param createInit
	 *            the initflag value for the new reservation
	 * @param requestDate
	 *            date on which this reservation was added
	 * @param requiredDate
	 *            date on which the material is required
	 * @return the new reservation created
	 * @throws MXException
	 *             yep, bad
	 * @throws RemoteException
	 *             more bad things
	 */
	public InvReserveRemote addWorkOrderReservation(MboRemote wpm, boolean createInit, Date requestDate, Date requiredDate)
			throws MXException, RemoteException
	{

		if (wpm.getBoolean("DIRECTREQ"))
		{
			return null;
		}

		// The inventory record this reservation is made against
		SqlFormat sqf = new SqlFormat(wpm, "itemnum = :itemnum and location = :location and itemsetid = :itemsetid");
		
		/*
		 * find inventory record
		 */
		
		MboRemote invMbo = getSharedMboSet("INVENTORY", sqf.format()).getMbo(0);

		// The work order may be one of a combined set, so the owning record for this material is
		// looked up by its own WONUM.
		MboRemote woOwner = ((WORemote) getOwner()).getWoFromCombined(wpm.getString("WONUM"));
		String woSysID = woOwner.getString("OWNERSYSID");

		IntegrationServiceRemote intServ = (IntegrationServiceRemote) ((AppService) getMboServer()).getMXServer().lookup(
				"INTEGRATION");

		// A reservation is made only when the inventory record exists and integration rules for
		// the work order's and the inventory's owner systems do not take over the "WORES" step.
		// Otherwise the method returns null.
		if (!(invMbo != null && !intServ.useIntegrationRules(woSysID, invMbo.getString("OWNERSYSID"), "WORES", getUserInfo())))
		{
			return null;
		}

		double needreserveqty = 0;
		double totalIssueQty = 0;
		if (wpm.isNull("requestnum"))
		{
			needreserveqty = wpm.getDouble("ITEMQTY");
			totalIssueQty = 0;
		}
		else
		{
			// The material already had a reservation, so take off what has already been issued
			// and record that as the actual quantity of the new reservation
			MboSetRemote matUseTransSetRemote = getSharedMatUseTransSet(wpm);
			if (matUseTransSetRemote != null)
				totalIssueQty = Math.abs(matUseTransSetRemote.sum("quantity"));
			else
				totalIssueQty = 0;

			// The new reservation covers only what is still outstanding. For example, ITEMQTY 10
			// with 4 already issued reserves 6, and actualqty is recorded as 4.
			needreserveqty = wpm.getDouble("ITEMQTY") - totalIssueQty;
		}
		// A zero or negative outstanding quantity, which means fully or over issued, creates no
		// reservation.
		if (needreserveqty <= 0)
		{
			return null;
		}
		InvReserve newIR = (InvReserve) addWorkOrderReservation(wpm.getString("WONUM"), wpm.getString("ITEMNUM"), wpm
				.getString("ITEMSETID"), wpm.getString("LOCATION"), wpm.getString("storelocsite"), null, wpm
				.getString("DESCRIPTION"), wpm.getBoolean("DIRECTREQ"), createInit, getUserName(), requestDate, requiredDate,
				needreserveqty, totalIssueQty,wpm.getString("conditioncode"),wpm.getString("issueto"));

		// The material is linked back to its reservation through the generated request number.
		wpm.setValue("REQUESTNUM", newIR.getString("REQUESTNUM"), 2L);

		return newIR;
	}

	/**
	 * Adds a work order reservation from the given values
	 */
	public InvReserveRemote addWorkOrderReservation(String wonum, String itemnum, String itemsetid, String location,
			String storelocsite, String glaccount, String description, boolean directreq, boolean initFlag,
			String requestedBy, Date requestDate, Date requiredDate, double qty, double issueqty)
			throws MXException, RemoteException
	{
			return addWorkOrderReservation(wonum,itemnum,itemsetid,location,storelocsite,glaccount,description,directreq,initFlag,
					requestedBy,requestDate,requiredDate,qty,issueqty,null,null);
	}

	/**
	 * Adds a work order reservation from the given values
	 */
	public InvReserveRemote addWorkOrderReservation(String wonum, String itemnum, String itemsetid, String location,
			String storelocsite, String glaccount, String description, boolean directreq, boolean initFlag,
			String requestedBy, Date requestDate, Date requiredDate, double qty, double issueqty, String conditionCode,String issueTo)
			throws MXException, RemoteException
	{
		InvReserveRemote newMbo = (InvReserveRemote) this.add(2L);

		newMbo.setValue("wonum", wonum, 11L);
		newMbo.setValue("directreq", directreq, 2L);
		newMbo.setValue("itemnum", itemnum, 2L);
		newMbo.setValue("itemsetid", itemsetid, 2L);
		newMbo.setValue("storelocsiteid", storelocsite, 2L);
		newMbo.setValue("location", location, 2L);
		newMbo.setValue("reservedqty", qty, 2L);
		newMbo.setValue("initflag", initFlag, 2L);
		newMbo.setValue("requestedby", requestedBy, 2L);
		newMbo.setValue("requesteddate", requestDate, 2L);
		newMbo.setValue("requireddate", requiredDate, 2L);
		newMbo.setValue("issueto", issueTo, 2L);
		String glAccount = glaccount;
		// An empty or null GL account falls back to the owning work order's account.
		if (glAccount == null || glAccount.equalsIgnoreCase(""))
		{
			MboRemote owningWO = getOwner();
			String woGL = owningWO.getString("glaccount");
			glAccount = woGL;
		}
		newMbo.setValue("glaccount", glAccount, 2L);
		newMbo.setValue("description", description, 2L);
		newMbo.setValue("actualqty", issueqty, 2L);
		newMbo.setValue("conditionCode", conditionCode, 2L);
		newMbo.setValue("fincntrlid", getOwner().getString("fincntrlid"), 2L);
		
		// The asset comes from the work order named by wonum, which may differ from the owner when
		// work orders are combined.
		MboRemote woOwner = ((WORemote) getOwner()).getWoFromCombined(wonum);
		newMbo.setValue("assetnum", woOwner.getString("ASSETNUM"), 2L);

		return newMbo;
	}

	/**
	 * Adds an Inventory Reserve A PO
	 * 
	 * @param ponum
	 *            linking ponum
	 * @param polinenum
	 *            linking polinenum
	 * @param polineid
	 *            linking polineid
	 * @param itemnum
	 *            linking itemnum
	 * @param itemsetid
	 * @param location
	 *            linking location
	 * @param glaccount
	 *            linking glaccount
	 * @param description
	 *            linking item description
	 * @param directreq
	 *            true if the PO is a directreq
	 * @param requestedBy
	 *            for user who created reservation
	 * @param requestDate
	 *            date on which this reservation was added
	 * @param requiredDate
	 *            date on which the material is required
	 * @param qty
	 *            qty on the Reserve
	 * @return the new reservation created
	 * @throws MXException
	 *             yep, bad
	 * @throws RemoteException
	 *             more bad things
	 */
	public InvReserveRemote addPOReservation(String ponum, String polinenum, String polineid, String itemnum,
			String itemsetid, String location, String glaccount, String description, boolean directreq,
			String requestedBy, Date requestDate, Date requiredDate, double qty) throws MXException, RemoteException
	{
			return addPOReservation(ponum, polinenum, polineid, itemnum, itemsetid, location, glaccount, description, directreq,
						  requestedBy, requestDate, requiredDate, qty,null,null,null);
			
	}

	/**
	 * Adds an Inventory Reserve A PO
	 * 
	 * @param ponum
	 *            linking ponum
	 * @param polinenum
	 *            linking polinenum
	 * @param polineid
	 *            linking polineid
	 * @param itemnum
	 *            linking itemnum
	 * @param itemsetid
	 * @param location
	 *            linking location
	 * @param glaccount
	 *            linking glaccount
	 * @param description
	 *            linking item description
	 * @param directreq
	 *            true if the PO is a directreq
	 * @param requestedBy
	 *            for user who created reservation
	 * @param requestDate
	 *            date on which this reservation was added
	 * @param requiredDate
	 *            date on which the material is required
	 * @param qty
	 *            qty on the Reserve
	 * @param conditionCode
	 *            condition code of the item
	 * @param siteID
	 *            site of the reservation
	 * @param storeLocSiteID
	 *            site of the storeroom
	 * @return the new reservation created
	 * @throws MXException
	 *             yep, bad
	 * @throws RemoteException
	 *             more bad things
	 */
	public InvReserveRemote addPOReservation(String ponum, String polinenum, String polineid, String itemnum,
			String itemsetid, String location, String glaccount, String description, boolean directreq,
			String requestedBy, Date requestDate, Date requiredDate, double qty,String conditionCode, String siteID, String storeLocSiteID) throws MXException, RemoteException
	{
	
		InvReserveRemote newMbo = (InvReserveRemote) this.add();
		
		newMbo.setValue("ponum", ponum, 9L);
		newMbo.setValue("polinenum", polinenum, 9L);
		newMbo.setValue("itemnum", itemnum);
		newMbo.setValue("itemsetid", itemsetid);
		newMbo.setValue("location", location);
		newMbo.setValue("glaccount", glaccount);
		newMbo.setValue("directreq", directreq);
		newMbo.setValue("requestedby", requestedBy);
		newMbo.setValue("requesteddate", requestDate);
		newMbo.setValue("requireddate", requiredDate);
		newMbo.setValue("reservedqty", qty);
		newMbo.setValue("polineid", polineid);
		newMbo.setValue("description", description);
		newMbo.setValue("conditionCode",conditionCode, 11L);
		
		// set the site without propagating it as a key
		newMbo.setPropagateKeyFlag(false);
		newMbo.setValue("siteid", siteID);
		newMbo.setPropagateKeyFlag(true);
		newMbo.setValue("storelocsiteid", storeLocSiteID);
			
	
		return newMbo;
	}

	/**
	 * Adds an Inventory Reserve A PO line, reserving the ordered quantity not yet received.
	 * @param poline
	 *            of the PO
	 * @param storeLoc
	 *            of the Po
	 * @param storeLocSiteID
	 *            site of the storeroom
	 * @param glaccount
	 *            glaccount of the reservation
	 * @param directreq
	 *            true if the PO is a directreq
	 * @throws MXException
	 *             yep, bad
	 * @throws RemoteException
	 *             more bad things
	 */
	public InvReserveRemote addPOReservation(MboRemote poline, String storeLoc, String storeLocSiteID, String glaccount,
			boolean directreq) throws MXException, RemoteException
	{
		double rcdQty = 0;
		String itemnum = poline.getString("itemnum");
		String ponum = poline.getString("ponum");
		String polinenum = poline.getString("polinenum");
		
		SqlFormat sqf = new SqlFormat(poline,"ponum=:1 and polinenum=:2 and itemnum=:3 and tostoreloc=:4 and positeid=:5");
		
		sqf.setObject(1,"MATRECTRANS","ponum",ponum);
		sqf.setObject(2,"MATRECTRANS","polinenum",polinenum);
		sqf.setObject(3,"MATRECTRANS","itemnum",itemnum);
		sqf.setObject(4,"MATRECTRANS","tostoreloc",poline.getString("storeloc"));
		sqf.setObject(5,"MATRECTRANS","positeid",poline.getString("tositeid"));
		
		MboSetRemote matrecSet = poline.getMboSet("$MatRecTrans" + poline.getString("ponum"), "MATRECTRANS", sqf.format());
	
		double ordQty = poline.getDouble("orderqty");
		//If there are matrectrans against the poline then correct the reserved quantity
		if (!matrecSet.isEmpty())
		{
			int i = 0;
			MboRemote matrec = null;
			double qty = 0;
			// The index increments after each fetch, and the loop ends at the first null. Every
			// matching receipt is visited once.
			while ((matrec = matrecSet.getMbo(i++)) != null)
			{
				
				qty = matrec.getDouble("quantity");
				if(matrec.getDouble("conversion") != 0)
					qty = MXMath.divide(matrec.getDouble("quantity"),matrec.getDouble("conversion"));
				rcdQty = rcdQty + qty;
			}
			//if some quantity was received subtract it from ordered quantity
			if(rcdQty > 0)
			    ordQty = ordQty - rcdQty;
		}
		//if reserved quantity less then zero or equal don't add the reservation
		if (ordQty <= 0)
		{
			return null;
		}
		
		InvReserveRemote newMbo = (InvReserveRemote) this.add();
		// set the site without propagating it as a key
		newMbo.setPropagateKeyFlag(false);
		newMbo.setValue("siteid", poline.getString("tositeid"));
		newMbo.setPropagateKeyFlag(true);
		newMbo.setValue("storelocsiteid", storeLocSiteID);
		newMbo.setValue("ponum", poline.getString("ponum"), 9L);
		newMbo.setValue("polinenum", poline.getString("polinenum"), 9L);
		newMbo.setValue("itemnum", poline.getString("itemnum"));
		newMbo.setValue("itemsetid", poline.getString("itemsetid"));
		newMbo.setValue("location", storeLoc);
		newMbo.setValue("glaccount", glaccount);
		newMbo.setValue("directreq", directreq);
		newMbo.setValue("requestedby", poline.getString("requestedBy"));
		newMbo.setValue("requesteddate", poline.getDate("enterdate"));
		newMbo.setValue("requireddate", poline.getDate("reqdeliverydate"));
		newMbo.setValue("reservedqty", ordQty, 2L);
		newMbo.setValue("polineid", poline.getString("polineid"));
		newMbo.setValue("description", poline.getString("description"));
		newMbo.setValue("wonum", poline.getString("refwo"));
		newMbo.setValue("conditionCode", poline.getString("conditionCode"), 11L);
		
		// record the quantity already received as the actual qty
		if(rcdQty > 0)
		    newMbo.setValue("actualqty", rcdQty, 2L);
		
		return newMbo;
	}

	/**
	 * Adds an Inventory Reserve for an MR line
	 * 
	 * @param mrlinMbo
	 *            MR line for which we are being created
	 * @param requestedBy
	 *            for user who created reservation
	 * @param requestDate
	 *            date on which this reservation was added
	 * @throws MXException
	 *             yep, bad
	 * @throws RemoteException
	 *             more bad things
	 */
	public InvReserveRemote addMRReservation(MboRemote mrlinMbo, String requestedBy, Date requestDate)
			throws MXException, RemoteException
	{
		InvReserveRemote newMbo = (InvReserveRemote) this.add();
		try
		{
			newMbo.setValue("mrnum", mrlinMbo.getString("mrnum"), 11L);
			newMbo.setValue("mrlinenum", mrlinMbo.getString("mrlinenum"), 11L);
			newMbo.setValue("itemnum", mrlinMbo.getString("itemnum"));
			newMbo.setValue("itemsetid", mrlinMbo.getString("itemsetid"));
			newMbo.setValue("storelocsiteid", mrlinMbo.getString("storelocsite"));
			newMbo.setValue("location", mrlinMbo.getString("storeloc"));
		    newMbo.setValue("assetnum", mrlinMbo.getString("assetnum"));     
			newMbo.setValue("wonum", mrlinMbo.getString("wonum"), 11L);
			newMbo.setValue("directreq", mrlinMbo.getBoolean("directreq"));
			newMbo.setValue("reservedqty", mrlinMbo.getDouble("qty"));
			newMbo.setValue("glaccount", mrlinMbo.getString("gldebitacct"), 11L);
			newMbo.setValue("requestedby", requestedBy);
			newMbo.setValue("requesteddate", requestDate);
			newMbo.setValue("requireddate", mrlinMbo.getDate("REQUIREDDATE"));
			newMbo.setValue("description", mrlinMbo.getString("description"));
			newMbo.setValue("conditionCode", mrlinMbo.getString("conditioncode"), 11L);
			return newMbo;
		}
		catch (MXApplicationException e)
		{
			// remove the partly filled reservation before passing the error on
			newMbo.delete();
			throw e;
		}
	}

	/**
	 * Removes all Inventory Reservations for a WO
	 * 
	 * @param wonum
	 *            WO we are removing
	 * @throws MXException
	 *             yep, bad
	 * @throws RemoteException
	 *             more bad things
	 */
	public void deleteWorkOrderReservations(String wonum) throws MXException, RemoteException
	{
		// The wonum argument is ignored, and every eligible reservation in this set is deleted.
		deleteWorkOrderReservations();
	}

	/**
	 * Removes all Inventory Reservations for the pass Owner
	 * 
	 * @throws MXException
	 *             yep, bad
	 * @throws RemoteException
	 *             more bad things
	 */
	public void deleteWorkOrderReservations() throws MXException, RemoteException
	{
		int x = 0;
		// The index always advances, because delete only marks a record and does not remove it
		// from the set. Records not tied to an MR or a PO are the ones deleted.
		for (Mbo wpm = (Mbo) getMbo(x); wpm != null; wpm = (Mbo) getMbo(x))
		{
			// only reservations not tied to an MR or a PO are deleted
			if (wpm.isNull("MRNUM") && wpm.isNull("PONUM"))
			{
				wpm.delete();
			}
			x++;
		}
	}

	/**
	 * Removes all Inventory Reservations for the pass PO
	 * 
	 * @param ponum
	 *            PO for which to delete reservations
	 * @throws MXException
	 *             yep, bad
	 * @throws RemoteException
	 *             more bad things
	 */
	public void deletePOReservations(String ponum) throws MXException, RemoteException
	{
		SqlFormat sqf = new SqlFormat(getUserInfo(), "ponum = :1");
		sqf.setObject(1, "INVRESERVE", "PONUM", ponum);
		// setWhere followed by reset requeries this set so that deleteAll acts only on the rows
		// that match the given PO.
		setWhere(sqf.format());
		reset();
		deleteAll(2L);
	}

	/**
	 * Removes all Inventory Reservations for the pass MR
	 * 
	 * @param mrnum
	 *            MR for which to delete reservations
	 * @throws MXException
	 *             yep, bad
	 * @throws RemoteException
	 *             more bad things
	 */
	public void deleteMRReservations(String mrnum) throws MXException, RemoteException
	{
		SqlFormat sqf = new SqlFormat(getUserInfo(), "mrnum = :1");
		sqf.setObject(1, "INVRESERVE", "MRNUM", mrnum);
		// This requery limits the set to the given MR before deleteAll runs.
		setWhere(sqf.format());
		reset();
		deleteAll(2L);
	}

	/**
	 * Removes all Inventory Reservations for the pass MR
	 * 
	 * @param mrnum
	 *            MR for which to delete reservations
	 * @throws MXException
	 *             yep, bad
	 * @throws RemoteException
	 *             more bad things
	 */
	public void deleteMRReservationsWhenCancel(String mrnum) throws MXException, RemoteException
	{
		// This SqlFormat is built without user info, unlike the one used in deleteMRReservations.
		SqlFormat sqf = new SqlFormat("mrnum = :1");
		sqf.setObject(1, "INVRESERVE", "MRNUM", mrnum);
		setWhere(sqf.format());
		reset();
		deleteAll(2L);
	}

	/**
	 * Removes all Inventory Reservations for all MR's
	 * 
	 * @throws MXException
	 *             yep, bad
	 * @throws RemoteException
	 *             more bad things
	 */
	public void deleteAllMRReservations() throws MXException, RemoteException
	{
		int x = 0;
		for (Mbo mr = (Mbo) getMbo(x); mr != null; mr = (Mbo) getMbo(x))
		{
			if (!mr.isNull("MRNUM"))
			{
				mr.delete();
			}
			x++;
		}
	}

	/**
	 * Updates the Inventory Reservation record based on the status of the Matuse, using existing linking Inventory
	 * Reservation
	 * 
	 * @param reservation
	 *            Inventory Reservation record to be updated
	 * @param wpm
	 *            the mbo to be added/updated/removed in the Inventory Reservation
	 * @param createInit
	 *            the init created value for the Inventory Reservation
	 * @param requiredDate
	 *            date on which the material is required
	 * @throws MXException
	 *             yep, bad
	 * @throws RemoteException
	 *             more bad things
	 */
	public void updateWpmReservation(MboRemote reservation, MboRemote wpm, boolean createInit, Date requiredDate)
			throws MXException, RemoteException
	{
		if (wpm.getBoolean("DIRECTREQ"))
		{
			// Direct issues are not reserved, so drop any existing reservation
			if (wpm.toBeSaved() && reservation != null && !reservation.toBeDeleted())
			{
				reservation.delete();
				wpm.setValueNull("REQUESTNUM", 2L);
			}

			return;
		}
		if (wpm.toBeDeleted())
		{
			if (reservation != null)
			{
				reservation.delete();
			}
		}
		else
		{
			if (wpm.toBeAdded())
			{
				if (reservation == null)
				{
					addWorkOrderReservation(wpm, createInit, MXServer.getMXServer().getDate(), requiredDate);
				}
				else
				{
					// A reservation for a newly added material is simply kept in step with the
					// material's quantity.
					if (reservation.getDouble("RESERVEDQTY") != wpm.getDouble("itemqty"))
					{
						reservation.setValue("reservedqty", wpm.getDouble("itemqty"), 11L);
					}
				}
			}
			else
			{
				if (wpm.toBeSaved())
				{
					// replace an existing saved reservation with a new one
					if (reservation != null && !reservation.toBeAdded())
					{
						reservation.delete();
						wpm.setValueNull("REQUESTNUM", 2L);
					}

					if (wpm.isNull("REQUESTNUM"))
					{
						addWorkOrderReservation(wpm, createInit, MXServer.getMXServer().getDate(), requiredDate);
					}
				}
			}
		}
	}

	// QBE expressions on the display work order and task fields,
	// handled here rather than by the superclass
	protected String dispWonumExpr = null;
	protected String dispTaskExpr = null;

	/**
	 * Intercept attributes which require special treatment and keep track of them. All other attrbutes are passed to
	 * the superclass.
	 * 
	 * @param attribute
	 *            name of field doing the example search.
	 * @param expression
	 *            expression indicating the field to search.
	 */
	public void setQbe(String attribute, String expression) throws MXException, RemoteException
	{
		// DISPLAYWONUM and DISPLAYTASKID are kept for getUserWhere

		if (attribute.equalsIgnoreCase("DisplayWonum"))
		{
			dispWonumExpr = expression;
		}
		else if (attribute.equalsIgnoreCase("DisplayTaskID"))
		{
			dispTaskExpr = expression;
		}
		else
		{
			// all other fields handled in superclass
			super.setQbe(attribute, expression);
		}
	}

	/**
	 * Reset the QBE memory for this set if overridden.
	 */
	public void resetQbe()
	{
		// clear our new attributes first, then call super
		dispWonumExpr = null;
		dispTaskExpr = null;
		super.resetQbe();
	}

	/**
	 * Overriding getUserWhere. If no display wonum or task qbe has been set, return the base set's whereclause.
	 * Otherwise build a subquery on the work orders matching those expressions and combine it with the normal qbe.
	 * 
	 * @param alias
	 *            table alias used in the constructed sql.
	 */
	public String getUserWhere(String alias) throws MXException, RemoteException
	{

		// Only the display wonum and task expressions trigger the custom subquery. Empty strings
		// count as absent.
		boolean hasNonpQbe = (dispWonumExpr != null && !dispWonumExpr.equals(""))
				|| (dispTaskExpr != null && !dispTaskExpr.equals(""));

		if (!hasNonpQbe) // no special qbes present
		{
			return super.getUserWhere(alias);
		}

		// Some qbe is present, so we need to generate a where clause
		// based on the qbe that we are handling not the qbe that
		// Maximo is handling

		CombineWhereClauses cwc;
		// Without other QBE, the superclass clause is left out of the combined where clause.
		if (!hasQbe())
		{
			// no other qbe, so the superclass's where is not needed
			cwc = new CombineWhereClauses();
		}
		else
		{
			// call super to do the normal qbe
			cwc = new CombineWhereClauses(super.getUserWhere(alias));
		}

		// the site is only taken from a location owner
		MboRemote owner = getOwner();
		// With a non-location owner the site stays empty, so the site condition is bound to an
		// empty value.
		String siteid = "";
		if (owner != null && owner instanceof LocationRemote)
		{
			siteid = owner.getString("siteid");
		}

		boolean hasWonumExpr = (dispWonumExpr != null && !dispWonumExpr.equals(""));
		boolean hasTaskExpr = (dispTaskExpr != null && !dispTaskExpr.equals(""));

		String dispWonumAndOrTaskClause = "";
		String[] operator = new String[2];
		String[] operand = new String[2];
		int opopIndex = 0;

		if (hasWonumExpr)
		{
			// split the expression into operator and operand; for character types
			// a missing operator becomes a like search and the operand is bound as text
			operator[opopIndex] = getOperator(dispWonumExpr.trim());
			// The operator is cut from the trimmed expression, but the operand is cut from the
			// untrimmed one, then upper-cased and trimmed.
			operand[opopIndex] = dispWonumExpr.substring(operator[opopIndex].length()).toUpperCase().trim();
			MboValue mv = ((Mbo) getZombie()).getMboValue("DISPLAYWONUM");
			switch (mv.getType())
			{
			// Value types 0 to 2 are treated as text. A bare value becomes a contains search, so
			// "123" becomes like "%123%".
			case 0:
			case 1:
			case 2:
				if (operator[opopIndex].equals(""))
				{
					operator[opopIndex] = "like";
					operand[opopIndex] = "%" + operand[opopIndex] + "%";
				}
				break;
			default:
				if (operator[opopIndex].equals(""))
				{
					operator[opopIndex] = "=";
				}
			}
			if (!hasTaskExpr)
			{
				// matches the work order itself or the tasks under it
				SqlFormat sqf = new SqlFormat(getUserInfo(), "wonum in ((select wonum from workorder " + "where wonum "
						+ operator[opopIndex] + " :1 and istask = :no and siteid = :2)"
						+ " union all (select wonum from workorder where parent " + operator[opopIndex]
						+ " :3 and istask = :yes and siteid = :4))");
				sqf.setObject(1, "INVRESERVE", "DISPLAYWONUM", operand[opopIndex]);
				sqf.setObject(2, "SITE", "SITEID", siteid);
				sqf.setObject(3, "INVRESERVE", "DISPLAYWONUM", operand[opopIndex]);
				sqf.setObject(4, "SITE", "SITEID", siteid);
				dispWonumAndOrTaskClause = sqf.format();
			}
			// The wonum operator and operand use slot 0, and the task operator and operand use the
			// next free slot. When both are present, wonum is at 0 and task is at 1.
			opopIndex++;
		}

		if (hasTaskExpr)
		{
			// split the expression into operator and operand; for character types
			// a missing operator becomes a like search and the operand is bound as text
			operator[opopIndex] = getOperator(dispTaskExpr.trim());
			operand[opopIndex] = dispTaskExpr.substring(operator[opopIndex].length()).toUpperCase().trim();
			MboValue mv = ((Mbo) getZombie()).getMboValue("DISPLAYTASKID");
			switch (mv.getType())
			{
			case 0:
			case 1:
			case 2:
				if (operator[opopIndex].equals(""))
				{
					operator[opopIndex] = "like";
					operand[opopIndex] = "%" + operand[opopIndex] + "%";
				}
				break;
			default:
				if (operator[opopIndex].equals(""))
				{
					operator[opopIndex] = "=";
				}
			}
			if (!hasWonumExpr)
			{
				// only the task expression is present
				SqlFormat sqf = new SqlFormat(getUserInfo(), "wonum in (select wonum from "
						+ "workorder where istask = :yes and taskid " + operator[0] + " :1 and siteid = :2)");
				sqf.setObject(1, "INVRESERVE", "DISPLAYTASKID", operand[0]);
				sqf.setObject(2, "SITE", "SITEID", siteid);
				dispWonumAndOrTaskClause = sqf.format();
			}
			else
			{
				// When both are given, the parent wonum must match slot 0 and the task id must
				// match slot 1.
				SqlFormat sqf = new SqlFormat(getUserInfo(), "wonum in (select wonum from workorder " + "where parent "
						+ operator[0] + " :1 and istask = :yes and taskid " + operator[1] + " :2 and siteid = :3)");
				sqf.setObject(1, "INVRESERVE", "DISPLAYWONUM", operand[0]);
				sqf.setObject(2, "INVRESERVE", "DISPLAYTASKID", operand[1]);
				sqf.setObject(3, "SITE", "SITEID", siteid);
				dispWonumAndOrTaskClause = sqf.format();
			}
		}

		cwc.addWhere(dispWonumAndOrTaskClause);

		return cwc.getWhereClause();
	}

	// defines list of operators which we support in an
	// inequality search
	private final static String EXPRLIST[] =
	{ "<=", "<", ">=", ">", "!=", "=" };

	// get the inequality operator that makes up the start of the expr string.
	// if none is found, return an empty string
	private String getOperator(String expr)
	{
		for (int i = 0; i < EXPRLIST.length; i++)
		{
			if (expr.startsWith(EXPRLIST[i]))
			{
				return EXPRLIST[i];
			}
		}
		// An empty result means the expression has no leading operator, and the caller then picks
		// a default.
		return "";
	}

	// returns the shared MATUSETRANS set for the material, or null if it was already returned once
	private MboSetRemote getSharedMatUseTransSet(MboRemote wpm) throws MXException, RemoteException
	{
		String sql = "refwo=:1 and itemnum=:2 and itemsetid = :3 and tositeid=:4";
		SqlFormat sqf = new SqlFormat(getUserInfo(), sql);
		sqf.setObject(1, "WORKORDER", "WONUM", wpm.getString("wonum"));
		sqf.setObject(2, "ITEM", "ITEMNUM", wpm.getString("itemnum"));
		sqf.setObject(3, "ITEM", "ITEMSETID", wpm.getString("itemsetid"));
		sqf.setObject(4, "SITE", "SITEID", wpm.getString("siteid"));
		MboSetRemote matUseTransSet = ((MboSet) wpm.getThisMboSet()).getSharedMboSet("MATUSETRANS", sqf.format());
		// The same shared set comes back for the same material, so only its first caller gets the
		// issued total. Later callers get null and treat the issued quantity as zero, so the
		// issues are not subtracted twice.
		if (matUseVector.contains(matUseTransSet))
		{
			return null;
		}
		else
		{
			matUseVector.add(matUseTransSet);
		}
		return matUseTransSet;
	}
}

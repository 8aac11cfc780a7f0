package psdi.app.inventory;

import java.rmi.RemoteException;

import psdi.app.po.POLineRemote;
import psdi.app.po.PORemote;
import psdi.mbo.Mbo;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/**
 * A material receipt or transfer (MATRECTRANS). A receipt of rotating items waits for its
 * assets (RECEIPTSTATUS WASSET) until approve() creates them from the asset input rows.
 */
public class MatRecTrans extends psdi.app.common.receipt.ReceiptMbo implements MatRecTransRemote {

	public MatRecTrans(MboSet ms) throws RemoteException {
		super(ms);
	}

	public PORemote getPO() throws MXException, RemoteException {
		// The PO is looked up by positeid, the PO's own site, not the receipt's siteid.
		return (PORemote) getMboSet("$recpo", "PO", "ponum = :ponum and siteid = :positeid").getMbo(0);
	}

	public POLineRemote getPOLine() throws MXException, RemoteException {
		return (POLineRemote) getMboSet("$recpoline", "POLINE", "ponum = :ponum and polinenum = :polinenum and siteid = :positeid").getMbo(0);
	}

	/**
	 * Creates one asset under this receipt from each asset input row of the receipt, in the
	 * input's site, location and condition, at the input's unit cost, and marks the receipt
	 * complete. The assets' own save writes their history and the storeroom receipt.
	 */
	public void approve(MboSetRemote assetInputs) throws MXException, RemoteException {
		long access = MboConstants.NOACCESSCHECK | MboConstants.NOVALIDATION_AND_NOACTION;
		// The where clause "1>2" matches no row, so the set holds only the assets added here.
		MboSetRemote assets = getMboSet("$approvedassets", "ASSET", "1>2");
		String[] copied = { "assetnum", "siteid", "orgid", "itemnum", "itemsetid", "location", "conditioncode", "description",
				"serialnum", "rotsuspacct", "binnum" };
		for (int i = 0; assetInputs.getMbo(i) != null; i++) {
			MboRemote input = assetInputs.getMbo(i);
			// Inputs of other receipts are skipped, so one input set can serve several receipts.
			if (!input.getString("matrectransid").equals(getString("matrectransid")))
				continue;
			MboRemote asset = assets.add(MboConstants.NOACCESSCHECK);
			for (int k = 0; k < copied.length; k++)
				if (input.getThisMboSet().getMboSetInfo().getMboValueInfo(copied[k]) != null && !input.isNull(copied[k]))
					asset.setValue(copied[k], input.getString(copied[k]), access);
			// newsite follows the copied siteid, so the asset stays in the input's site.
			asset.setValue("newsite", asset.getString("siteid"), access);
			asset.setValue("invcost", input.getDouble("unitcost"), access);
		}
		// The status is written as the external value of COMP, which the receipt status list
		// expects.
		setValue("status", getTranslator().toExternalDefaultValue("RECEIPTSTATUS", "COMP", this), access);
	}

	/** The storeroom row of the received item (shared with the other receipts of the set). */
	public MboRemote getSharedInventory(String storeloc, String siteid) throws MXException, RemoteException {
		psdi.mbo.SqlFormat sqf = new psdi.mbo.SqlFormat(this, "itemnum = :itemnum and itemsetid = :itemsetid and location = :1 and siteid = :2");
		sqf.setObject(1, "INVENTORY", "location", storeloc);
		sqf.setObject(2, "INVENTORY", "siteid", siteid);
		// The shared set is keyed by its where clause, so receipts of this set that name the same
		// storeroom get the same INVENTORY row.
		return ((MboSet) getThisMboSet()).getSharedMboSet("INVENTORY", sqf.format()).getMbo(0);
	}

	/** The cost row of the storeroom row for the receipt's condition. */
	public MboRemote getInvCostRecord(MboRemote inventory) throws MXException, RemoteException {
		MboSetRemote costs = inventory.getMboSet("INVCOST");
		// Conditions are compared exactly, so a different case does not match.
		for (int i = 0; costs.getMbo(i) != null; i++)
			if (costs.getMbo(i).getString("conditioncode").equals(getString("conditioncode")))
				return costs.getMbo(i);
		// With no matching condition this falls back to the first cost row, and gives null when
		// there are no cost rows.
		return costs.getMbo(0);
	}
}

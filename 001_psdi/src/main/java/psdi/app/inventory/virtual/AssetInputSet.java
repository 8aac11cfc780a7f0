package psdi.app.inventory.virtual;

import java.rmi.RemoteException;
import java.util.Hashtable;
import java.util.Vector;

import psdi.app.financial.FinancialServiceRemote;
import psdi.app.inventory.MatRecTrans;
import psdi.app.inventory.MatRecTransRemote;
import psdi.app.po.POLineRemote;
import psdi.app.po.PORemote;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.NonPersistentMboSet;
import psdi.mbo.SqlFormat;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 *  AssetInputSet.java
 */
public class AssetInputSet extends NonPersistentMboSet implements
		AssetInputSetRemote {

	private MboSetRemote childAssetSet = null;
	private Hashtable assetInputAndChildAssets = new Hashtable();
	private Vector assetVector = new Vector();

	public AssetInputSet(MboServerInterface ms) throws MXException, RemoteException {
		super(ms);
	}
	
	public boolean dontAllowMEA = true;
	public void setDontAllowMEA( boolean doNotAllowMEA)
	throws MXException, RemoteException {
		this.dontAllowMEA = doNotAllowMEA;
	}
	public boolean getDontAllowMEA()
	throws MXException, RemoteException {
		return dontAllowMEA;
	}
	
	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
		return(new AssetInput(ms));
	}

	/**
	 * Builds the asset inputs from the owning PO's receipts waiting for assets
	 * and returns the first of those receipts.
	 */
	public MboRemote setup()
		throws MXException, RemoteException
	{
		MboRemote owningPO = getOwner();
		MboSetRemote matRecSet = getMatRecSet(owningPO);
		createAssetInputSet(matRecSet);
		// Returns null when the PO has no qualifying receipt.
		return matRecSet.getMbo(0);
	}
	
	/**
	 * Returns the PO's receipts that are waiting for assets, ordered by PO line.
	 */
	public MboSetRemote getCurrentMatRecSet( MboRemote poRemote )
	   throws MXException, RemoteException
	{
		MboSetRemote matRecSet = poRemote.getMboSet("PARENTMATRECTRANS");
		// toExternalList gives every external status value that maps to WASSET, so synonyms of
		// that status are matched too.
		String sqlWhere = getTranslator().toExternalList("RECEIPTSTATUS", "WASSET");
		matRecSet.setWhere("status in ("+sqlWhere+")");
		matRecSet.setOrderBy("polinenum");
		matRecSet.reset();
		return matRecSet;
	}
	
	public MboSetRemote getMatRecSet( MboRemote poRemote )
		throws MXException, RemoteException
	{
		MboSetRemote matRecSet = poRemote.getMboSet("POMATRECTRANS");
		String str= getTranslator().toExternalList("RECEIPTSTATUS", "WASSET");
		// Only top-level receipts, those with no belongsto, waiting for assets are taken, ordered
		// by PO line so inputs for one line stay together.
		matRecSet.setWhere("belongsto is null and status in ("+str+")");
		matRecSet.setOrderBy("polinenum");
		matRecSet.reset();

		return matRecSet;
	}
	
	//creates one AssetInput for each received unit that has no asset yet
	public void createAssetInputSet(MboSetRemote matRecSet) 
	throws MXException, RemoteException
	{
		int x = 0;
		int j = 0;
		int k = 0;
		double count = 0;
		double returns = 0;
		
		FinancialServiceRemote fnsvr = (FinancialServiceRemote)MXServer.getMXServer().lookup("FINANCIAL");
		MboRemote matRec = null;
		MboSetRemote assetSet = null;
		MboSetRemote matrecRecs = null;
		POLineRemote poLine = null;
		PORemote po = null;

		StringBuffer list = new StringBuffer("(");
		while (true) {
			// returns must start at zero for every receipt, or quantities from the previous
			// receipt would carry into this count.
			returns = 0;
			matRec = matRecSet.getMbo(k);
			if (matRec == null)
				break;

			//receipts without an item number are processed; otherwise only rotating items that are not transfers
			if( matRec.getString("itemnum").equalsIgnoreCase("") || 
				(	!getTranslator().toInternalString("ISSUETYP",matRec.getString("issuetype"),matRec).equalsIgnoreCase("TRANSFER") && 
					matRec.getBoolean("ITEM.rotating"))) {  

				poLine = ((MatRecTrans)matRec).getPOLine();
				po = ((MatRecTrans)matRec).getPO();
				 SqlFormat sf = new SqlFormat(getUserInfo(),"matrectransid = " + matRec.getInt("matrectransid"));

				assetSet = ((MatRecTrans) matRec).getMboSet("$assettransrecs", 
					"ASSETTRANS", sf.format());
				
				//Receipts referring to this one (returns) are added to the quantity
				sf = new SqlFormat(getUserInfo(),"receiptref= " + matRec.getInt("matrectransid"));
				// The set name carries the receipt index, so each receipt's referring receipts are
				// fetched under a distinct name.
				matrecRecs = ((MatRecTrans)matRec).getMboSet("$matrecrecs" + (k + ""), "MATRECTRANS", sf.format());

				x = 0;
				while (true) {
					MboRemote matrecRemote = matrecRecs.getMbo(x);
					if( matrecRemote == null ) 
								break;

					returns += matrecRemote.getDouble("receiptquantity");
					x++;
				}
				//Get Matrectrans where transfer record exists with asset numbers.
				String whereClause = "ponum = :1 and issuetype = 'TRANSFER' " +
						"and receiptref = :2 and assetnum is not null";
				SqlFormat sqf = new SqlFormat(getUserInfo(),whereClause);
				sqf.setObject(1,"MATRECTRANS","ponum",matRec.getString("ponum"));
				sqf.setObject(2,"MATRECTRANS","matrectransid",matRec.getString("matrectransid"));
				// Transfers of this receipt that already carry an asset number need no new input,
				// so they are subtracted below.
				MboSetRemote tempSet = matRec.getMboSet("$getMatRecTransCount", 
															"MATRECTRANS", sqf.format());
				int tempCount =0;
				if (!tempSet.isEmpty()) {
					tempCount = tempSet.count();
				}
				// Worked example: a receipt of 5, referring receipts summing to -2, 1 asset
				// transaction and 0 transfers with assets gives 5 + (-2) - 1 - 0 = 2 new inputs.
				// The referring quantities are added exactly as stored, so only a negative value
				// lowers the count.
				count = matRec.getDouble("receiptquantity") + returns - assetSet.count() -tempCount;
				// count is a double, so a fractional count such as 2.5 still yields 3 inputs. Zero
				// or a negative count yields none.
				for (j = 0; j < count; j++) {
					MboRemote aiRemote = addAtEnd();
					aiRemote.setValue("itemnum", matRec.getString("itemnum"), 11L);
					aiRemote.setValue("itemsetid", matRec.getString("itemsetid"), 11L);
					aiRemote.setValue("conditioncode", matRec.getString("conditioncode"), 11L);
					aiRemote.setValue("description", matRec.getString("description"), 11L);
					aiRemote.setValue("unitcost", matRec.getDouble("unitcost"), 11L);
					aiRemote.setValue("matrectransid", matRec.getString("matrectransid"), 11L);
					// The suspense account default depends only on the PO line's org, so each unit
					// of one receipt gets the same value.
					aiRemote.setValue("rotsuspacct", fnsvr.getAccountDefaults(getUserInfo(),"INVRELACC", "ROTSUSPACCT",poLine.getString("orgid")), 11L);
					aiRemote.setValue("contractnum", poLine.getString("contractrefnum"), 11L);
					aiRemote.setValue("revisionnum", poLine.getString("contractrefrev"), 11L);
					aiRemote.setValue("orgid", poLine.getString("orgid"), 11L);
					aiRemote.setValue("siteid", poLine.getString("tositeid"), 11L);
					String location = "";
					// Issue lines take the line's location; all other lines take the storeroom.
					if (poLine.getBoolean("issue")) {
						location = poLine.getString("location");
					} else {
						location = poLine.getString("storeloc");
					}
					aiRemote.setValue("location", location, 11L);
					//If the PO is internal and delivers to a site other than the storeroom site.
					if (po.getBoolean("internal") && !po.getString("storelocsiteid").equalsIgnoreCase(poLine
							.getString("tositeid")) && matRec.getBoolean("ITEM.rotating")) {

						//matrec transaction that the receipt refers to
						MboRemote courierMatRec = matRec.getMboSet("$matrecCouer","MATRECTRANS","matrectransid=:receiptref").getMbo(0);
						if (courierMatRec != null) {
							// The set name includes the rotating asset number, so each courier
							// asset gets its own set name.
							MboSetRemote fromAssetSet = courierMatRec.getMboSet("$FROMASSETBYROTASSETNUM" + courierMatRec.getString("rotassetnum"), "ASSET",
										"assetnum = :rotassetnum and siteid=:fromsiteid");
							if (!fromAssetSet.isEmpty()) {

								MboRemote fromAsset = fromAssetSet.getMbo(0);
								aiRemote.setValue("assetnum", fromAsset.getString("assetnum"), 11L);
								aiRemote.setValue("assetid", fromAsset.getString("assetid"), 11L);
							}
						}
					}
				}
				count = 0;
			}
			k++;
		}
	}

	/**
	 * Approves the rotating receipts that are waiting for assets, using this set
	 * as the asset input.
	 */
	public void execute()
			throws MXException, RemoteException
  {
  		// Every input is checked before any receipt is approved, so a batch mixing blank and entered
  		// asset numbers stops the whole approval.
  		checkAssetNumValidity();
  		MboSetRemote transSet = getCurrentMatRecSet((getOwner()));
    	boolean setIsSelected = !getSelection().isEmpty();

    	// Nothing is approved when the set is empty and nothing is selected.
    	if (count() > 0 || setIsSelected)
    	{
			int i = 0;
      		while (true)
      		{
        		MboRemote mr = transSet.getMbo(i); 
                if (mr == null) break;
        		// Only receipts still waiting for assets and whose item is rotating are approved;
        		// other receipts in the set are skipped.
        		if (getTranslator().toInternalString("RECEIPTSTATUS",mr.getString("status")).equalsIgnoreCase("WASSET") 
				            && mr.getBoolean("ITEM.rotating")) //Check for rotating parts only.
          		((MatRecTransRemote)mr).approve(this);
        		i++;
      		}
    	}
  }

	public void checkAssetNumValidity() 
		throws MXException, RemoteException 
	{
		String prevItemNum = "";
		boolean inValidAssetNum = false;
		boolean validAssetNum = false;

		// An empty set passes without error.
		if (getMbo(0) != null) {
			prevItemNum = getMbo(0).getString("itemnum");
		} else {
			return;
		}

		MboRemote aiRemote = null;
		int i = 0;
		 //check the validity of all assets in a same batch.
		while (true) {
			aiRemote = getMbo(i);
			if (aiRemote == null)
				break;
			//this is old item number.
			if( prevItemNum.equals(aiRemote.getString("itemnum")) ) {
				if (aiRemote.getString("assetnum").equals("")) {
					inValidAssetNum = true;
				} else {
					validAssetNum = true;
				}
			}
			//this is a new item number. Reset all checking flags
			else {
				inValidAssetNum = false;
				validAssetNum = false;

				if (aiRemote.getString("assetnum").equals("")) {
					inValidAssetNum = true;
				} else {
					validAssetNum = true;
				}
			}

			//if some asset numbers in a batch are left blank while others are entered
			if(inValidAssetNum && validAssetNum) {
				throw new MXApplicationException("inventory", "enterAllAssetnum");
			}
			//Get previous item number.
			prevItemNum = aiRemote.getString("itemnum");
			i++;
		}
	}
  
	/**
	 * Asks every input in the set to generate its own key in turn.
	 */
	public void autoNumberAll()
			throws MXException, RemoteException
  {
		MboRemote aiRemote  = null;
		int i = 0;
		while (true) {
	    	aiRemote = getMbo(i);
			if (aiRemote == null)
				break;
			((AssetInputRemote)aiRemote).setAutoKey();
			i++;
		}
  }

		public MboSetRemote getChildAssetSet() 
		throws MXException, RemoteException 
		{
			return(childAssetSet);
		}
		public void setChildAssetSet(MboSetRemote mboset) 
		throws MXException, RemoteException 
		{
			childAssetSet = mboset;
		}
		public Hashtable getAssetInputAndChildAssets()
		throws MXException, RemoteException
		{
			return(assetInputAndChildAssets);
		}
		/**
		 * Keyed by the asset input object; storing again for the same input replaces its earlier
		 * list.
		 */
		public void storeAssetInputAndChildAssets(MboRemote assetInput, Vector newChildAsset)
		throws MXException, RemoteException
		{
			assetInputAndChildAssets.put(assetInput, newChildAsset);
		}
}

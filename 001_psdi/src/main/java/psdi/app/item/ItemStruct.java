package psdi.app.item;

import java.rmi.RemoteException;

import psdi.app.asset.AssetRemote;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/**
 * An entry of an item assembly structure (ITEMSTRUCT): component ITEMNUM under PARENT in the
 * structure of item ITEMID; the top entry has no parent.
 */
public class ItemStruct extends Mbo implements ItemStructRemote {

	/**
	 * The flag lives only on this object, not in a column, and starts false.
	 */
	private boolean autoKey;
	private long myAssetInputMbo;

	public ItemStruct(MboSet ms) throws RemoteException {
		super(ms);
	}

	/** Marks the entry so that the asset made from it gets a generated number. */
	public void setAutoKey() throws MXException, RemoteException {
		autoKey = true;
	}

	public boolean isAutoKey() {
		return autoKey;
	}

	/** The asset input row (of a receipt) the entry is applied for; 0 when none. */
	public long getMyAssetInputMbo() {
		return myAssetInputMbo;
	}

	public void setMyAssetInputMbo(long assetInputId) {
		myAssetInputMbo = assetInputId;
	}

	/**
	 * Applies the structure below this entry to the asset: each rotating component becomes a
	 * child asset (with the structure below it applied in turn), the other components become
	 * spare parts of the asset. The asset keeps the new sets, to number them when it is keyed.
	 */
	public void applyIAS(MboRemote asset, ItemRemote item) throws MXException, RemoteException {
		AssetRemote target = (AssetRemote) asset;
		// Rotating means the component's ITEM row in the same item set has ROTATING = 1; the spare
		// query below takes the other components.
		MboSetRemote children = getMboSet("$iaschildren", "ITEMSTRUCT",
				"itemid = :itemid and itemsetid = :itemsetid and parent = :itemnum and itemnum in (select itemnum from item where rotating = 1 and itemsetid = :itemsetid)");
		MboRemote child;
		// getMbo gives null past the last row, which ends the loop; a set with no rows adds no
		// children.
		for (int i = 0; (child = children.getMbo(i)) != null; i++) {
			// The child's own autoKey decides whether its asset gets a generated number, and the
			// cast needs the child to be an ItemStruct.
			MboRemote childAsset = target.applyIASCreateChild(child, ((ItemStruct) child).autoKey);
			// When no child asset is made, that component's own subtree is skipped as well.
			if (childAsset != null) {
				target.acceptMyNewSet(childAsset.getThisMboSet());
				((ItemStructRemote) child).applyIAS(childAsset, item);
			}
		}
		MboSetRemote spares = getMboSet("$iasspares", "ITEMSTRUCT",
				"itemid = :itemid and itemsetid = :itemsetid and parent = :itemnum and itemnum not in (select itemnum from item where rotating = 1 and itemsetid = :itemsetid)");
		// Spare parts are made only when at least one non-rotating component exists.
		if (!spares.isEmpty())
			target.acceptMyNewSet(target.applyIASGenSpareParts(spares));
	}
}

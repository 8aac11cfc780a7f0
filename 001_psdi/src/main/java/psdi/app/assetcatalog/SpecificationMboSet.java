package psdi.app.assetcatalog;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * The specification attributes of one classified record. It remembers the description it
 * generated for its owner, so the rows of one save generate it once.
 */
public abstract class SpecificationMboSet extends MboSet implements SpecificationMboSetRemote {

	/**
	 * Null until setDescGenerated gives a value; setting null again makes wasDescGenerated false.
	 */
	private String generatedDesc = null;

	public SpecificationMboSet(MboServerInterface ms) throws MXException, RemoteException {
		super(ms);
	}

	/** The use-with row the set is listed under, when its owner is one. */
	public MboRemote getCurrentClassSpecUseWithMbo() throws MXException, RemoteException {
		MboRemote owner = getOwner();
		// Any other owner, or none, gives null.
		return owner instanceof ClassSpecUseWith ? owner : null;
	}

	public boolean wasDescGenerated() {
		return generatedDesc != null;
	}

	public void setDescGenerated(String desc) {
		generatedDesc = desc;
	}

	/** Another row of the set may not specify the same attribute in the same section. */
	public void checkCommonSpecDuplicates(MboRemote spec) throws MXException, RemoteException {
		// getMbo returns null past the last row, which ends the loop.
		for (int i = 0; getMbo(i) != null; i++) {
			MboRemote other = getMbo(i);
			// The row itself is skipped by identity and rows marked for deletion do not count, so
			// deleting a duplicate lets the other stay.
			if (other != spec && !other.toBeDeleted() && other.getString("assetattrid").equals(spec.getString("assetattrid"))
					&& other.getString("section").equals(spec.getString("section")))
				throw new MXApplicationException("assetcatalog", "duplicatespec", new Object[] { spec.getString("assetattrid") });
		}
	}
}

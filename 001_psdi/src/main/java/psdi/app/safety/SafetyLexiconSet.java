package psdi.app.safety;

import java.rmi.RemoteException;

import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * Safety lexicon rows (hazards and tag-outs) of an asset or location. The set knows the
 * relationship it was opened through, since the same rows are reached from several owners.
 */
public class SafetyLexiconSet extends MboSet implements SafetyLexiconSetRemote {

	/**
	 * Null until the owner sets it; then it overrides the relationship the set was opened through.
	 */
	private String relationName;

	public SafetyLexiconSet(MboServerInterface ms) throws MXException, RemoteException {
		super(ms);
	}

	/**
	 * Passing null brings back the relationship the set was opened through.
	 */
	public void setThisRelationName(String relationName) throws MXException, RemoteException {
		this.relationName = relationName;
	}

	/** The relationship name set by the owner, else the one the set was opened through. */
	public String getRelationName() throws MXException, RemoteException {
		return relationName != null ? relationName : super.getRelationName();
	}
}

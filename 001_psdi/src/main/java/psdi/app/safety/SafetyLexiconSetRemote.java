package psdi.app.safety;

import java.rmi.RemoteException;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/** Safety lexicon rows of an asset or location. */
public interface SafetyLexiconSetRemote extends MboSetRemote {
	/**
	 * Null falls back to the relationship the set was opened through.
	 */
	public void setThisRelationName(String relationName) throws MXException, RemoteException;
}

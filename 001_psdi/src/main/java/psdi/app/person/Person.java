package psdi.app.person;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * A person (PERSON); a deleted person takes its phone numbers with it.
 */
public class Person extends Mbo {

	public Person(MboSet ms) throws RemoteException {
		super(ms);
	}

	public void delete(long accessModifier) throws MXException, RemoteException {
		super.delete(accessModifier);
		// The phones are deleted only when the person's own delete returns without throwing, so a
		// refused delete keeps them.
		getMboSet("PHONE").deleteAll(2L);
	}

	/** The set class bound to PERSON. */
	public static class Set extends MboSet {
		/**
		 * Inside Person the simple name Set means this class, not java.util.Set.
		 */
		public Set(MboServerInterface ms) throws MXException, RemoteException {
			super(ms);
		}

		protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
			return new Person(ms);
		}
	}
}

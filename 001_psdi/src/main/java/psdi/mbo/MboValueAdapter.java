package psdi.mbo;

import java.rmi.RemoteException;

import psdi.util.MXException;

/**
 * Base of the field classes bound to attributes in MAXATTRIBUTE.CLASSNAME. The value creates one
 * through its (MboValue) constructor and calls init() and initValue() once (init() again before
 * each access-checked change), validate() and action() on each change, getList() for the lookup.
 */
public class MboValueAdapter implements MboConstants {

	private MboValue mboValue;

	/**
	 * Leaves mboValue null; every method below except the hooks and getAppLink dereferences it.
	 */
	protected MboValueAdapter() {
	}

	public MboValueAdapter(MboValue mbv) {
		mboValue = mbv;
	}

	/** Hook: runs when the field is created for its Mbo and before each change that is access-checked. */
	public void init() throws MXException, RemoteException {
	}

	/** Hook: computes the value of a derived field before it is first read. */
	public void initValue() throws MXException, RemoteException {
	}

	/** Hook: checks the new value; throws when it is not valid. */
	public void validate() throws MXException, RemoteException {
	}

	/** Hook: carries a valid new value over to other fields. */
	public void action() throws MXException, RemoteException {
	}

	/** The list of the attribute's domain, or null when the attribute has no list. */
	public MboSetRemote getList() throws MXException, RemoteException {
		String domainId = mboValue.getMboValueInfo().getDomainId();
		// An empty domain id counts as no domain, the same as null; hasList applies the same test.
		if (domainId == null || domainId.length() == 0)
			return null;
		DomainInfo domain = mboValue.getMboServer().getMaximoDD().getDomainInfo(domainId);
		// A domain id the data dictionary does not know, or a domain without a domain object for
		// this value, gives null rather than an error.
		MAXTableDomain list = domain == null ? null : domain.getDomainObject(mboValue);
		return list == null ? null : list.getList();
	}

	/**
	 * Tells only whether a domain id is set; getList can still return null when the id is not
	 * found.
	 */
	public boolean hasList() throws MXException, RemoteException {
		String domainId = mboValue.getMboValueInfo().getDomainId();
		return domainId != null && domainId.length() > 0;
	}

	/** Application links of the value; none by default. */
	public String[] getAppLink() throws MXException, RemoteException {
		return null;
	}

	public MboValue getMboValue() {
		return mboValue;
	}

	/** Another value of the same Mbo. */
	public MboValue getMboValue(String attribute) throws MXException, RemoteException {
		return mboValue.getMbo().getMboValue(attribute);
	}

	/** The set of the Mbo the field belongs to. */
	public MboSetRemote getMboSet() throws MXException, RemoteException {
		return mboValue.getMbo().getThisMboSet();
	}

	/** A new set of the Mbo's object restricted by the where clause, owned by the Mbo. */
	public MboSetRemote getMboSet(String where) throws MXException, RemoteException {
		return newSet(mboValue.getMbo().getName(), where);
	}

	/**
	 * The set runs under the Mbo's user and is owned by the Mbo; the owner is set before the where
	 * clause.
	 */
	MboSetRemote newSet(String objectName, String where) throws MXException, RemoteException {
		Mbo mbo = mboValue.getMbo();
		MboSetRemote set = mbo.getMboServer().getMboSet(objectName, mbo.getUserInfo());
		set.setOwner(mbo);
		set.setWhere(where);
		return set;
	}

	public Translate getTranslator() throws MXException, RemoteException {
		return mboValue.getMbo().getTranslator();
	}
}

/*
 * Checks a field against the rows of one synonym domain. The domain id must be set with
 * setDomainId first; until then, validate accepts any value, getList returns null and hasList is
 * false.
 */
package psdi.mbo;

import java.rmi.RemoteException;

import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * A field whose value must be one of the values of a synonym domain (SYNONYMDOMAIN.VALUE).
 */
public class SynonymDomain extends MboValueAdapter {

	private String domainId;

	public SynonymDomain(MboValue mbv) {
		super(mbv);
	}

	public void setDomainId(String domainId) throws MXException, RemoteException {
		this.domainId = domainId;
	}

	public void validate() throws MXException, RemoteException {
		MboValue mv = getMboValue();
		// Null values are accepted without querying.
		if (domainId == null || mv.isNull())
			return;
		MboSet set = mv.getMbo().getMboSetImpl();
		// A null result means no row matched the domain and value.
		if (set.query("select value from synonymdomain where domainid = ? and value = ?", new String[] { domainId, mv.getString() }) == null)
			throw new MXApplicationException("system", "notvalid", new Object[] { mv.getColumnTitle(), mv.getString() });
	}

	/** The values of the domain. */
	public MboSetRemote getList() throws MXException, RemoteException {
		if (domainId == null)
			return null;
		SqlFormat sf = new SqlFormat("domainid = :1");
		// setObject writes the id as the DOMAINID attribute's type requires, quoting text and
		// doubling any quotes.
		sf.setObject(1, "SYNONYMDOMAIN", "DOMAINID", domainId);
		return getMboValue().getMbo().getMboSet("$SYN_" + domainId, "SYNONYMDOMAIN", sf.format());
	}

	public boolean hasList() throws MXException, RemoteException {
		return domainId != null;
	}
}

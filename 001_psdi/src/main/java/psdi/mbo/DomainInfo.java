package psdi.mbo;

import java.rmi.RemoteException;
import java.util.Vector;

import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * A domain of MAXDOMAIN: a list of values (ALN, NUMERIC), the synonyms of SYNONYMDOMAIN, or a
 * table domain (MAXTABLEDOMAIN) whose values are the rows of another object.
 */
public class DomainInfo {

	String domainId;
	String domainType;
	/**
	 * The values of an ALN or NUMERIC domain.
	 */
	Vector<String> values = new Vector<String>();
	/**
	 * Of a TABLE domain: object, validation where, list where, error group, error key.
	 */
	String[] table;

	DomainInfo(String domainId, String domainType) {
		this.domainId = domainId;
		this.domainType = domainType;
	}

	/**
	 * The field class that validates a value of a TABLE domain against its object.
	 */
	public MAXTableDomain getDomainObject(MboValue mboValue) throws MXException, RemoteException {
		if (table == null)
			return null;
		MAXTableDomain domain = new MAXTableDomain(mboValue);
		// The object and the validation where clause of MAXTABLEDOMAIN set the relationship used
		// to look the value up.
		domain.setRelationship(table[0], table[1]);
		if (table[2] != null)
			domain.setListCriteria(table[2]);
		// A custom error is set only when both the group and the key are present.
		if (table[3] != null && table[4] != null)
			domain.setErrorMessage(table[3], table[4]);
		return domain;
	}

	/**
	 * Checks the value against the domain. A null value passes; a value the domain does not hold
	 * raises system#notvalid with the column title and the value.
	 */
	public void validate(MboValue mboValue) throws MXException, RemoteException {
		if (mboValue.isNull())
			return;
		// A table domain is checked against its object, whatever its domain type.
		if (table != null) {
			getDomainObject(mboValue).validate();
			return;
		}
		String value = mboValue.getString();
		boolean found = false;
		if (domainType.equals("SYNONYM"))
			found = mboValue.getMboServer().getMaximoDD().getTranslator().toInternalString(domainId, value, mboValue.getMbo()) != null;
		else if (domainType.equals("NUMERIC")) {
			double d = mboValue.getCurrentValue().asDouble();
			for (int i = 0; !found && i < values.size(); i++)
				found = Double.parseDouble(values.get(i)) == d;
		} else
			found = values.contains(value);
		if (!found)
			throw new MXApplicationException("system", "notvalid", new Object[] { mboValue.getColumnTitle(), value });
	}
}

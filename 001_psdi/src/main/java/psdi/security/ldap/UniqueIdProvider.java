package psdi.security.ldap;

import java.sql.Connection;

import psdi.mbo.MaxSequence;
import psdi.util.MXException;

/**
 * New unique ids for rows written directly, from the sequence of the table's column (MAXSEQUENCE).
 */
public class UniqueIdProvider {

	public String getUniqueId(Connection con, String tableName, String columnName) throws MXException {
		// Both names are upper-cased first, so "person" and "PERSON" ask for the same sequence.
		return String.valueOf(MaxSequence.generateKey(con, tableName.toUpperCase(), columnName.toUpperCase()));
	}
}

/*
 * Collects where clauses in the order given, trimmed, and joins them with "and", each wrapped in
 * parentheses; null or blank text is dropped in add, so getWhereClause returns empty text when
 * nothing was kept.
 */
package psdi.util;

import java.rmi.RemoteException;
import java.util.Vector;

/**
 * Joins where clauses with "and", each in parentheses; empty clauses are left out.
 */
public class CombineWhereClauses {

	private Vector clauses = new Vector();

	public CombineWhereClauses() {
	}

	public CombineWhereClauses(String where) {
		add(where);
	}

	public void addWhere(String where) throws MXException, RemoteException {
		add(where);
	}

	public String getWhereClause() throws MXException, RemoteException {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < clauses.size(); i++) {
			if (i > 0)
				sb.append(" and ");
			// The parentheses keep an "or" inside one clause from binding across the join: "a or
			// b" and "c" give (a or b) and (c).
			sb.append("(").append(clauses.elementAt(i)).append(")");
		}
		return sb.toString();
	}

	private void add(String where) {
		if (where != null && where.trim().length() > 0)
			clauses.addElement(where.trim());
	}
}

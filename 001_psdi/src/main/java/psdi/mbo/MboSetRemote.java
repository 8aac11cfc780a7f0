/*
 * Declares the operations callers perform on a set of business objects: adding and deleting rows,
 * moving a current position through them, selecting rows, narrowing the query with where clauses,
 * QBE expressions, an order by and stored queries, setting defaults and values, and saving or
 * validating. Every method declares RemoteException, so an implementation can be reached through a
 * remote reference; all methods but getMboSetInfo and setApp also declare MXException. Bulk row
 * reads come back as MboSetData or as MboValueData arrays, and the object's metadata as an
 * MboSetInfo.
 */
package psdi.mbo;

import java.rmi.RemoteException;
import java.util.Vector;

import psdi.security.ProfileRemote;
import psdi.txn.MXTransaction;
import psdi.util.MXException;

/**
 * A set of business objects as its users see it; implemented by MboSet.
 */
public interface MboSetRemote {

	public MboRemote add() throws MXException, RemoteException;

	/**
	 * The long accessModifier here, in deleteAll and in setValue has the type of the bit flags
	 * that MboValue.setValue tests, such as NOACCESSCHECK, NOVALIDATION, NOACTION and
	 * DELAYVALIDATION; MboValue's own overloads without the argument pass 0, which runs the access
	 * check, the validation and the action.
	 */
	public MboRemote add(long accessModifier) throws MXException, RemoteException;

	public MboRemote addAtEnd() throws MXException, RemoteException;

	public MboRemote addAtIndex(int index) throws MXException, RemoteException;

	public void checkMethodAccess(String methodName) throws MXException, RemoteException;

	public void cleanup() throws MXException, RemoteException;

	public void close() throws MXException, RemoteException;

	public void copy(MboSetRemote target) throws MXException, RemoteException;

	public void copy(MboSetRemote target, String[] sourceAttributes, String[] targetAttributes) throws MXException, RemoteException;

	public int count() throws MXException, RemoteException;

	public int count(int which) throws MXException, RemoteException;

	public void deleteAll() throws MXException, RemoteException;

	public void deleteAll(long accessModifier) throws MXException, RemoteException;

	public void deleteAndRemove(int index) throws MXException, RemoteException;

	public void deleteAndRemove(MboRemote mbo) throws MXException, RemoteException;

	public MboRemote findByIntegrationKey(String[] attributes, String[] values) throws MXException, RemoteException;

	public String getApp() throws MXException, RemoteException;

	public String getAppWhere() throws MXException, RemoteException;

	public String getCompleteWhere() throws MXException, RemoteException;

	public int getCurrentPosition() throws MXException, RemoteException;

	public String getDefaultValue(String attribute) throws MXException, RemoteException;

	public String[] getKeyAttributes() throws MXException, RemoteException;

	public MboSetRemote getList(int row, String attribute) throws MXException, RemoteException;

	public MXTransaction getMXTransaction() throws MXException, RemoteException;

	public MboRemote getMbo() throws MXException, RemoteException;

	public MboRemote getMbo(int index) throws MXException, RemoteException;

	public MboRemote getMboForUniqueId(long id) throws MXException, RemoteException;

	/**
	 * Indexes into the returned MboSetData run from 0 to getMboDataCount() - 1, and its getMboData
	 * answers null outside that range rather than throwing; for example, index 5 of a three-row
	 * result gives null.
	 */
	public MboSetData getMboSetData(int start, int count, String[] attributes) throws MXException, RemoteException;

	/**
	 * The returned MboSetInfo looks attributes and relationships up by name in any case, lists
	 * attributes in the order they were added, and gives the key attributes sorted by primary key
	 * column sequence; unlike most methods here this one declares no MXException.
	 */
	public MboSetInfo getMboSetInfo() throws RemoteException;

	public MboValueData[][] getMboValueData(int start, int count, String[] attributes) throws MXException, RemoteException;

	public String getName() throws MXException, RemoteException;

	public String getOrderBy() throws MXException, RemoteException;

	public MboRemote getOwner() throws MXException, RemoteException;

	public String getParentApp() throws MXException, RemoteException;

	public ProfileRemote getProfile() throws MXException, RemoteException;

	public String[][] getQbe() throws MXException, RemoteException;

	public String getQbe(String attribute) throws MXException, RemoteException;

	public String[] getQbe(String[] attributes) throws MXException, RemoteException;

	public String getRelationName() throws MXException, RemoteException;

	public Vector getSelection() throws MXException, RemoteException;

	public int getSize() throws MXException, RemoteException;

	public String getUserAndQbeWhere() throws MXException, RemoteException;

	public String getUserWhere() throws MXException, RemoteException;

	public String getUserWhere(String alias) throws MXException, RemoteException;

	public MXException[] getWarnings() throws MXException, RemoteException;

	public MboRemote getZombie() throws MXException, RemoteException;

	public boolean hasWarnings() throws MXException, RemoteException;

	public void ignoreQbeExactMatchSet(boolean ignore) throws MXException, RemoteException;

	public boolean isESigNeeded(String option) throws MXException, RemoteException;

	public boolean isEmpty() throws MXException, RemoteException;

	public double max(String attribute) throws MXException, RemoteException;

	public MboRemote moveFirst() throws MXException, RemoteException;

	public MboRemote moveNext() throws MXException, RemoteException;

	public MboRemote movePrev() throws MXException, RemoteException;

	public MboRemote moveTo(int index) throws MXException, RemoteException;

	public void remove(int index) throws MXException, RemoteException;

	public void remove(MboRemote mbo) throws MXException, RemoteException;

	public void reset() throws MXException, RemoteException;

	public void resetQbe() throws MXException, RemoteException;

	public void resetWithSelection() throws MXException, RemoteException;

	public void save() throws MXException, RemoteException;

	public void save(long flags) throws MXException, RemoteException;

	/**
	 * select and unselect each take either a Vector of rows or a start and a count, and selectAll
	 * and unselectAll cover every row.
	 */
	public void select(Vector rows) throws MXException, RemoteException;

	public void select(int start, int count) throws MXException, RemoteException;

	public void selectAll() throws MXException, RemoteException;

	/**
	 * Like getMboSetInfo, setApp declares only RemoteException, so a caller needs no MXException
	 * handling around it.
	 */
	public void setApp(String app) throws RemoteException;

	public void setAppWhere(String appWhere) throws MXException, RemoteException;

	public void setAutoKeyFlag(boolean on) throws MXException, RemoteException;

	public void setDefaultValue(String attribute, String value) throws MXException, RemoteException;

	public void setDefaultValue(String attribute, MboRemote value) throws MXException, RemoteException;

	public void setDefaultValues(String[] attributes, String[] values) throws MXException, RemoteException;

	public void setFlag(long flag, boolean on) throws MXException, RemoteException;

	public void setInsertOrg(String org) throws MXException, RemoteException;

	public void setInsertSite(String site) throws MXException, RemoteException;

	public void setLogLargFetchResultDisabled(boolean disabled) throws MXException, RemoteException;

	public void setMXTransaction(MXTransaction txn) throws MXException, RemoteException;

	public void setOrderBy(String orderBy) throws MXException, RemoteException;

	public void setOwner(MboRemote owner) throws MXException, RemoteException;

	/**
	 * setQbe takes an expression for one attribute, an MboSetRemote for one attribute, or one
	 * expression shared by several attributes.
	 */
	public void setQbe(String attribute, String expression) throws MXException, RemoteException;

	public void setQbe(String attribute, MboSetRemote values) throws MXException, RemoteException;

	public void setQbe(String[] attributes, String expression) throws MXException, RemoteException;

	public void setQbeCaseSensitive(boolean caseSensitive) throws MXException, RemoteException;

	public void setQbeExactMatch(boolean exact) throws MXException, RemoteException;

	public void setQueryBySiteQbe() throws MXException, RemoteException;

	/**
	 * The timeout is an Integer object rather than an int, so a caller can pass null.
	 */
	public void setQueryTimeout(Integer seconds) throws MXException, RemoteException;

	public void setUserWhere(String userWhere) throws MXException, RemoteException;

	public void setUserWhereAfterParse(String userWhere) throws MXException, RemoteException;

	public void setValue(String attribute, String value) throws MXException, RemoteException;

	public void setValue(String attribute, String value, long accessModifier) throws MXException, RemoteException;

	public void setWhere(String where) throws MXException, RemoteException;

	public double sum(String attribute) throws MXException, RemoteException;

	public boolean toBeSaved() throws MXException, RemoteException;

	public void undeleteAll() throws MXException, RemoteException;

	public void unselect(Vector rows) throws MXException, RemoteException;

	public void unselect(int start, int count) throws MXException, RemoteException;

	public void unselectAll() throws MXException, RemoteException;

	public void useStoredQuery(String queryName) throws MXException, RemoteException;

	public void validate() throws MXException, RemoteException;
}

/*
 * The view of one business-object row that MboSet and the client work through. MboSet reaches its
 * rows and an owner row only through these calls: it reads state flags, values and snapshots, sets
 * values with access modifiers from MboConstants, and walks from a row to its set with
 * getThisMboSet. During a save, MboSet chooses each row's statement from toBeAdded, toBeDeleted
 * and toBeSaved.
 */
package psdi.mbo;

import java.rmi.RemoteException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import psdi.security.UserInfo;
import psdi.util.MXException;

/**
 * A business object as its users see it; implemented by Mbo.
 */
public interface MboRemote {

	public void addToDeleteForInsertList(String objectName) throws MXException, RemoteException;

	public MboRemote copy() throws MXException, RemoteException;

	/**
	 * MboSet.copy(target) calls this once for each row that is not deleted.
	 */
	public MboRemote copy(MboSetRemote target) throws MXException, RemoteException;

	public MboRemote copyFake(MboSetRemote target) throws MXException, RemoteException;

	/**
	 * MboSet.deleteAndRemove calls this and then takes the row out of the set; unless toBeAdded is
	 * true, the row stays on the set's removed list, so its delete is still written at save.
	 */
	public void delete() throws MXException, RemoteException;

	/**
	 * MboSet.deleteAll calls this on every fetched row, after that row's checkDelete with the same
	 * modifier.
	 */
	public void delete(long accessModifier) throws MXException, RemoteException;

	public MboRemote duplicate() throws MXException, RemoteException;

	public HashMap evaluateCtrlConditions(HashSet sigOptions) throws MXException, RemoteException;

	public void generateAutoKey() throws MXException, RemoteException;

	public boolean getBoolean(String attribute) throws MXException, RemoteException;

	public Date getDate(String attribute) throws MXException, RemoteException;

	public double getDouble(String attribute) throws MXException, RemoteException;

	public int getInt(String attribute) throws MXException, RemoteException;

	/**
	 * MboSet.getList asks the zombie row instead when there is no row to ask.
	 */
	public MboSetRemote getList(String attribute) throws MXException, RemoteException;

	public long getLong(String attribute) throws MXException, RemoteException;

	/**
	 * getMboSetData gathers one of these per row from start to start+count, stopping early at the
	 * first missing row; the MboData keys values by upper-case attribute and leaves out any
	 * attribute with no value data.
	 */
	public MboData getMboData(String[] attributes) throws MXException, RemoteException;

	public MboSetRemote getMboSet(String name) throws MXException, RemoteException;

	public MboSetRemote getMboSet(String name, String objectName) throws MXException, RemoteException;

	public MboSetRemote getMboSet(String name, String objectName, String where) throws MXException, RemoteException;

	public MboValueData getMboValueData(String attribute) throws MXException, RemoteException;

	public MboValueData[] getMboValueData(String[] attributes) throws MXException, RemoteException;

	public MboValueInfoStatic getMboValueInfoStatic(String attribute) throws MXException, RemoteException;

	public String getName() throws MXException, RemoteException;

	public String getOrgForGL(String attribute) throws MXException, RemoteException;

	public MboRemote getOwner() throws MXException, RemoteException;

	/**
	 * findByIntegrationKey compares this text with the wanted value, and a null wanted value is
	 * compared as "". setQbe of a set joins these strings as "=A,=B".
	 */
	public String getString(String attribute) throws MXException, RemoteException;

	public String getStringTransparent(String attribute, String langCode) throws MXException, RemoteException;

	/**
	 * getProfile and getParentApp go through the owner's set, so a related set takes its owner's
	 * profile and its nearest application.
	 */
	public MboSetRemote getThisMboSet() throws MXException, RemoteException;

	public String getUniqueIDName() throws MXException, RemoteException;

	public long getUniqueIDValue() throws MXException, RemoteException;

	public UserInfo getUserInfo() throws MXException, RemoteException;

	public boolean isBasedOn(String objectName) throws MXException, RemoteException;

	/**
	 * A flag holds only when all of its bits are set: READONLY (7) needs NOADD 1, NOUPDATE 2 and
	 * NODELETE 4. addAt refuses new rows when the owner has NOADD, unless NOACCESSCHECK is given.
	 */
	public boolean isFlagSet(long flag) throws MXException, RemoteException;

	public boolean isModified() throws MXException, RemoteException;

	public boolean isModified(String attribute) throws MXException, RemoteException;

	/**
	 * bindsKey checks this on the owner, so a null owner key does not count as bound.
	 */
	public boolean isNull(String attribute) throws MXException, RemoteException;

	/**
	 * getSelection collects the rows for which this is true, and resetWithSelection keeps only
	 * those.
	 */
	public boolean isSelected() throws MXException, RemoteException;

	public boolean isZombie() throws MXException, RemoteException;

	public void select() throws MXException, RemoteException;

	public void setFieldFlag(String attribute, long flag, boolean on) throws MXException, RemoteException;

	public void setFieldFlag(String[] attributes, long flag, boolean on) throws MXException, RemoteException;

	public void setFlag(long flag, boolean on) throws MXException, RemoteException;

	public void setMLValue(String attribute, String langCode, String value, long accessModifier) throws MXException, RemoteException;

	public void setPropagateKeyFlag(boolean on) throws MXException, RemoteException;

	public void setValue(String attribute, boolean value) throws MXException, RemoteException;

	public void setValue(String attribute, double value) throws MXException, RemoteException;

	public void setValue(String attribute, int value) throws MXException, RemoteException;

	public void setValue(String attribute, String value) throws MXException, RemoteException;

	public void setValue(String attribute, Date value) throws MXException, RemoteException;

	public void setValue(String attribute, MboRemote source) throws MXException, RemoteException;

	public void setValue(String attribute, MboSetRemote source) throws MXException, RemoteException;

	public void setValue(String attribute, boolean value, long accessModifier) throws MXException, RemoteException;

	public void setValue(String attribute, double value, long accessModifier) throws MXException, RemoteException;

	public void setValue(String attribute, int value, long accessModifier) throws MXException, RemoteException;

	/**
	 * copy and propagateKey pass NOACCESSCHECK | NOVALIDATION_AND_NOACTION, that is 2 | 9 = 11,
	 * which skips the access checks, validate() and action().
	 */
	public void setValue(String attribute, String value, long accessModifier) throws MXException, RemoteException;

	public void setValue(String attribute, java.sql.Date value, long accessModifier) throws MXException, RemoteException;

	public void setValue(String attribute, Date value, long accessModifier) throws MXException, RemoteException;

	public void setValue(String attribute, long value, long accessModifier) throws MXException, RemoteException;

	public void setValueNull(String attribute) throws MXException, RemoteException;

	public void setValueNull(String attribute, long accessModifier) throws MXException, RemoteException;

	public void sigOptionAccessAuthorized(String sigOption) throws MXException, RemoteException;

	public boolean sigopGranted(String sigOption) throws MXException, RemoteException;

	public MboSetRemote smartFill(String attribute, String value, boolean exact) throws MXException, RemoteException;

	public MboSetRemote smartFind(String attribute, String value, boolean exact) throws MXException, RemoteException;

	public MboSetRemote smartFind(String appName, String attribute, String value, boolean exact) throws MXException, RemoteException;

	public MboSetRemote smartFindByObjectName(String objectName, String attribute, String value, boolean exact) throws MXException, RemoteException;

	/**
	 * saveTransaction writes in three passes: deleted rows first (kind 0), then updated rows (1),
	 * then added rows (2).
	 */
	public boolean toBeAdded() throws MXException, RemoteException;

	/**
	 * sum, max, copy and count(16) skip the rows for which this is true.
	 */
	public boolean toBeDeleted() throws MXException, RemoteException;

	/**
	 * A set counts as to be saved when any of its rows returns true here or it holds removed rows,
	 * unless NOSAVE is set.
	 */
	public boolean toBeSaved() throws MXException, RemoteException;

	public boolean toBeValidated() throws MXException, RemoteException;

	public void undelete() throws MXException, RemoteException;

	public void unselect() throws MXException, RemoteException;

	/**
	 * MboSet.validate calls this only for rows that are to be saved and not deleted.
	 */
	public void validate() throws MXException, RemoteException;
}

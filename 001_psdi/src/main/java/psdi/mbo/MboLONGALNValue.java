/*
 * Stores a long-description attribute as rows of the LONGDESCRIPTION set instead of a column on
 * the owner. construct works out the owner table, column and key from the attribute this one
 * describes, and builds the where clause. getTheRightMbos then caches up to two matching rows,
 * once per value object, in mbo1 and mbo2. The read, write, null and modified methods work on
 * their ldtext, and the owner's HASLD field records whether any text exists. When the described
 * attribute is not persistent, every override falls back to MboALNValue.
 */
package psdi.mbo;

import java.rmi.RemoteException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXSystemException;
import psdi.util.MaxType;

public class MboLONGALNValue extends MboALNValue
{
	String tableName;	//the owner table
	String columnName;	//the owner column
	/**
	 * Where clause for the LONGDESCRIPTION set; ":" before uniqueColName binds the owner's key
	 * value.
	 */
	String relationship;
	String uniqueColName;	//the uniquecolname
	boolean isForBaseLang=false;
	String baseLangCode;
	boolean isValidLongDesc=true;	//false when the base attribute is not persistent
	MboRemote mbo1;
	MboRemote mbo2;
	/**
	 * Set before the first scan, so rows added later are tracked only through mbo1 and mbo2, never
	 * re-read.
	 */
	boolean hasFetched = false;
	/**
	 * Base language for _BASELANGUAGE values, otherwise the user's language.
	 */
	String langCodeToCheck = null;
	private boolean isMLInUse = false;

	public void construct(Mbo mm, MboValueInfo mvi)
			throws psdi.util.MXException
	{		
		super.construct(mm, mvi);
		if (this.getName().endsWith("_BASELANGUAGE"))
			isForBaseLang=true;
		
		
		String attributeName =null;
		// E.g. "DESCRIPTION_LONGDESCRIPTION" gives "DESCRIPTION", whose info decides persistence
		// and multi-language use.
		int index =this.getAttributeName().indexOf("_LONGDESCRIPTION");
		if (index>=0){
			attributeName =this.getAttributeName().substring(0,index);
		}
			
		
		MboSetInfo msetInfo =mm.getMboSetInfo();
		MboValueInfo mvInfo=msetInfo.getMboValueInfo(attributeName);

		isMLInUse = mvInfo.isMLInUse();
		 
		// With no persistent column there is no table or key, so isValidLongDesc false makes each
		// method use the superclass value.
		if (!mvInfo.isPersistent()){
			isValidLongDesc=false;			
			return;
		}
		
		String entityColumnName =mvInfo.getEntityColumnName();
		Entity owner=msetInfo.getEntity();
		tableName=owner.getTableName(entityColumnName);
		columnName=owner.getColumnName(entityColumnName, tableName);
		
		// For a view, the underlying table's unique id column is mapped to the view attribute that
		// fetches it.
		if (!msetInfo.isView()){
			uniqueColName=msetInfo.getUniqueIDName();
		}
		else {
			String tbUniqueCol=getMboServer().getMaximoDD().getUniqueIdColumn(tableName);
			uniqueColName=((ViewInfo)owner).getViewFetchAttributeName(tableName,tbUniqueCol);
		}
		try {
			baseLangCode=getMboServer().getMaxVar().getString("BASELANGUAGE", "");
			if (isForBaseLang)  langCodeToCheck = baseLangCode;
			else langCodeToCheck = getMbo().getUserInfo().getLangCode();
		}
		catch (RemoteException e){
			if (getMbo().getMboLogger().isErrorEnabled()){
				getMbo().getMboLogger().error(e);
			}
			throw new MXApplicationException("system", "remoteexception");
		}
		// E.g. table ORDERS, key ORDERSID, user FR, base EN gives "ldownertable = 'ORDERS' and
		// ldkey = :ORDERSID and (langcode='FR' or langcode='EN')", so at most two languages are
		// loaded.
		if(isMLInUse || isForBaseLang){
			relationship =  "ldownertable = '"+ tableName +"' and ldkey = :"+uniqueColName +" and (langcode='"+langCodeToCheck+"' or langcode='"+baseLangCode+"')";
		}
		else{
			relationship =  "ldownertable = '"+ tableName +"' and ldkey = :"+uniqueColName;
		}		

		try {
			// previousValue is a clone of the loaded text, so the value starts out unchanged.
			currentValue.setValue(_getString());
			previousValue =  (MaxType)currentValue.clone();
		}
		catch (MXException mxe){
		}
	}
	
	public String _getString() throws MXException 
	{
		if (!isValidLongDesc) return super._getString();
		
		try {
			// A null or false HASLD returns "" without querying LONGDESCRIPTION.
			if (getMbo().isNull(getHasLdFld()) || !getMbo().getBoolean(getHasLdFld())){
				return "";
			}
			getTheRightMbos();
			if (mbo1==null) return ""; 
			else {
				if (mbo1!=null && mbo2==null) return mbo1.getString("ldtext"); 
				else{
					// With two rows under multi-language, the row in langCodeToCheck wins and the
					// other row is the fallback.
					if (!isMLInUse) return mbo1.getString("ldtext"); 
					else {
						if (mbo1.getString("langcode").equals(langCodeToCheck))
							return mbo1.getString("ldtext"); 
						else return mbo2.getString("ldtext"); 
					}
				}	
			}
		}
		catch(RemoteException re) {
			throw new MXSystemException("system", "remoteexception", re);
		}
	}
	
	private void getTheRightMbos() throws MXException, RemoteException
	{
		if (hasFetched) return;
		hasFetched=true;
		MboSetRemote ms=this.getMboSet();
		if (ms==null)
			return;
		
		MboRemote longDesc=null;
		// getMbo returns null past the end; the set is ordered by longdescriptionid descending, so
		// the newest matching row becomes mbo1.
		for (int i=0; (longDesc=ms.getMbo(i))!=null; ++i)
		{
			// The where clause does not filter on column, so rows for other long-description
			// columns of the same owner are skipped here.
			if (longDesc.getString("LDOWNERCOL").equalsIgnoreCase(columnName)){
				if (mbo1==null) 
					mbo1=longDesc;
				else {
					// Under multi-language any second row is kept; otherwise only a second row in
					// the user's language is.
					if (isMLInUse) {
						mbo2=longDesc;
						break;
					}
					else {
						if (longDesc.getString("langcode").equals(getMbo().getUserInfo().getLangCode())){
							 mbo2=longDesc;
							 break;
						 }
					}
				}
			}
		}
	}
	
	public String _getLocaleString() throws MXException {
		return _getString();
	}
	
	public void _setValue(String s) throws MXException 
	{
		_setValue(s,0);
	}

	public void _setValue(String s, long accessFlag) throws MXException {
		if (!isValidLongDesc){
			super._setValue(s);
			return;
		}
	
		try {
			MboSetRemote ms=getMboSet();
			getTheRightMbos();	
			MboRemote theMbo=null;
			// A new row is needed when none exists, or under multi-language when the first row is
			// in another language and no second row exists.
			if (mbo1==null || (!mbo1.getString("langcode").equals(langCodeToCheck) && isMLInUse)) {
				 if (mbo2 == null) {

					theMbo=ms.add(accessFlag);
					updateHasLD(true);
					if (mbo1==null) 
						mbo1=theMbo;
					else
						mbo2=theMbo;
					// Key fields are copied from the owner so the new row matches the relationship
					// on later fetches.
					theMbo.setValue("langcode", langCodeToCheck, accessFlag|9L);
					theMbo.setValue("ldownertable", tableName,accessFlag|9L);
					theMbo.setValue("ldownercol", columnName,accessFlag|9L);
					theMbo.setValue("ldkey", getMbo().getLong(uniqueColName),accessFlag|9L);
					theMbo.setValue("ldtext",s,accessFlag|9L);
					((Mbo)theMbo.getOwner()).setModified(true);		
					// Once flag 64 is set further sets return; access bit 0x20 sets it, and bits
					// 0x20 plus 0x04 together mark the value for validation.
					if (isFlagSet(64L)) 
						return;
					if ((getCurrentFieldAccess() & 0x20L)== 32L)
						setFlag(64L, true);
					if ((getCurrentFieldAccess() & 0x24L)==36L) 
						toBeValidated = true;
				}
				else {
			
					if (isFlagSet(64L)) 
						return;
					if ((getCurrentFieldAccess() & 0x20L)== 32L)
						setFlag(64L, true);
					if ((getCurrentFieldAccess() & 0x24L)==36L) 
						toBeValidated = true;
					theMbo= mbo2;
					mbo2.setValue("ldtext",s,accessFlag);
					if (mbo2.toBeSaved())
						((Mbo)mbo2.getOwner()).setModified(true);
					// A reused row is relabelled to the current language.
					if (!theMbo.getString("langcode").equals(langCodeToCheck))
						theMbo.setValue("langcode",langCodeToCheck,11L); 					
				}
			}
			else {
				if (isFlagSet(64L)) 
					return;
				if ((getCurrentFieldAccess() & 0x20L)== 32L)
					setFlag(64L, true);
				if ((getCurrentFieldAccess() & 0x24L)==36L) 
					toBeValidated = true;
				theMbo= mbo1;
				mbo1.setValue("ldtext",s,accessFlag);
				if ( mbo1.toBeSaved())
					((Mbo)mbo1.getOwner()).setModified(true);
				if (!theMbo.getString("langcode").equals(langCodeToCheck))
					theMbo.setValue("langcode",langCodeToCheck,11L); 
				// without multi-language support only one long description is kept
				if (!isMLInUse && mbo2 != null)
				{
					mbo2.delete(2L);
					mbo2=null;
				}
			}
			// Access bit 0x10 with e-signature or e-audit enabled marks the owner for that
			// processing.
			if ((getCurrentFieldAccess() & 0x10L) == 16L && mbovalueinfo.isESigEnabled())
				mbo.setESigFieldModified(true);
			
			if ((getCurrentFieldAccess() & 0x10L) == 16L && mbovalueinfo.isEAuditEnabled())
				mbo.setEAuditFieldModified(true);
		
			// Base-language values leave currentValue alone; validate runs only when the owner is
			// not in DM mode.
			if (!isForBaseLang){
				previousValue = (MaxType)currentValue.clone();
				currentValue.setValue(s);
				if (!getMbo().isForDM())
					validate(); //call it so to add the error to the error group
			}
		}
		catch(RemoteException re) {
			throw new MXSystemException("system", "remoteexception", re);
		}
	}
	
	public boolean isValidLongDescription()
	{
		return isValidLongDesc;
	}
	
	MboSetRemote getMboSet() throws MXException, RemoteException 
	{
		// E.g. "__LONGDESCRIPTIONMLtrueORDERS"; all long-description values of one owner table and
		// mode share this set, and allLongDescSetEmpty finds them by this prefix.
		String relationshipName = "__LONGDESCRIPTIONML"+isMLInUse+tableName;
		MboSetRemote msr= getMbo().getMboSet(relationshipName, "LONGDESCRIPTION", relationship);
		
		msr.setOrderBy("longdescriptionid desc");
		
		//if the owner has no key yet, close the set so that it is re-initialized if referenced again
		if ((uniqueColName==null) || (getMbo().isNull(uniqueColName)))
			msr.close();
		if (!isValidLongDescription()) msr.setFlag(8,true);
		return msr;
	}
	
    public int getType() {
        return 14;
    }
	
    public synchronized void _setValueNull() throws MXException {
		_setValueNull(0);
    }
    
        public synchronized void _setValueNull(long accessFlag) throws MXException {
		if(!isValidLongDesc){
			super._setValueNull();
			return;
		}
		try {
			if(isFlagSet(64L)) 
				return;
			
			if ((getCurrentFieldAccess() & 0x20L)== 32L)
				setFlag(64L, true);
			if ((getCurrentFieldAccess() & 0x24L)==36L) 
				toBeValidated = true;

			getTheRightMbos();
			// Mirrors _setValue: the row for the current language is nulled and deleted, leaving
			// rows in other languages.
			if (mbo1==null || (!mbo1.getString("langcode").equals(langCodeToCheck) && isMLInUse)) {
				if (mbo2==null) ; //do nothing
				else {
					mbo2.setValueNull("ldtext",accessFlag);
					if (mbo2.isModified("LDTEXT"))
						((Mbo)mbo2.getOwner()).setModified(true);
					mbo2.delete(2L);
					mbo2=null;
				}
			}
			else {
				mbo1.setValueNull("ldtext",accessFlag);
				if (mbo1.isModified("LDTEXT"))
					((Mbo)mbo1.getOwner()).setModified(true);
				mbo1.delete(2L);
				if (!isMLInUse && mbo2 != null)

				{

					mbo2.delete(2L);
					mbo2=null;

				}

				// E.g. with mbo1 in FR and mbo2 in EN under multi-language, deleting FR leaves EN
				// as mbo1.
				if (mbo2!=null){

					mbo1=mbo2; 
					mbo2=null;
				}
				else mbo1=null;
			}
			if (!isForBaseLang)
				currentValue.setValueNull();

			if ((getCurrentFieldAccess() & 0x10L) == 16L && mbovalueinfo.isESigEnabled())
				mbo.setESigFieldModified(true);
			// HASLD is cleared only when no cached long-description set still counts rows.
			if (allLongDescSetEmpty()){

				if(!isMLInUse && !isForBaseLang)
				{
						updateHasLD(false);
				}
				else 
				{
					// look for long descriptions in other languages before clearing the flag
					String relationship =  "ldownertable = '"+ tableName +"' and ldkey = :"+uniqueColName+" and (langcode!='"+langCodeToCheck+"' and langcode!='"+baseLangCode+"')";
					// Rows in languages outside the two loaded are not in the cached sets, so this
					// separate set must be empty before HASLD is cleared.
					MboSetRemote mboSetOther = getMbo().getMboSet("__LONGDESCRIPTIONnothisoneML"+this.isMLInUse+tableName, "LONGDESCRIPTION",relationship);
					mboSetOther.setFlag(8L,true);
					if (mboSetOther.isEmpty()) updateHasLD(false);
				}
			}
			
		}
		catch(RemoteException re) {
			throw new MXSystemException("system", "remoteexception", re);
		}
	}
	
	private boolean allLongDescSetEmpty() throws MXException, RemoteException{
		
	 // Scans every related set of the owner whose name starts with the shared prefix.
	 Hashtable ht = getMbo().getRelatedSets();
	 Enumeration names = ht.keys();
	 String relationship=null;
	 while ( names.hasMoreElements() ) {
		 relationship=(String)names.nextElement();
		 if (relationship.startsWith("__LONGDESCRIPTIONML")){
			 MboSetRemote ms=(MboSetRemote)ht.get(relationship);
			 if (ms.count(16)!=0) return false;
		 }
	 }
	 return true;
	}
	
	public synchronized boolean isNull() 
	{
		boolean ret = true;
		try {
			if (!isValidLongDesc) return super.isNull();
			// Text is null when HASLD is null or false, before any rows are fetched.
			if (getMbo().isNull(getHasLdFld()) || !getMbo().getBoolean(getHasLdFld()))
				return true;

			getTheRightMbos();
			if (mbo1==null && mbo2==null) return true;
			else if ((mbo1!=null && (mbo2==null || isMLInUse==false)) ) return mbo1.isNull("ldtext");
			else return mbo1.isNull("ldtext") && mbo2.isNull("ldtext");
			

		}
		catch(Exception e) {
			// Any exception is printed and the value reported as null.
			e.printStackTrace();
		}
		return ret;
	}
	
	
	public synchronized boolean isModified()
	{
		try {
			if (!isValidLongDesc)return super.isModified();
			MboSetRemote ms = getMboSet();
			// Modified means the long-description set has rows pending save, not a changed
			// currentValue.
			return ms.toBeSaved();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Long descriptions hold text only, so every non-string getter and setter throws invalidtype.
	 */
	public boolean _getBoolean() throws MXException 
	{
		throw new MXApplicationException("system", "invalidtype");
	}
	
	public byte _getByte() throws MXException 
	{
		throw new MXApplicationException("system", "invalidtype");
	}
	
	public int _getInt() throws MXException 
	{
		throw new MXApplicationException("system", "invalidtype");
	}
	
	public long _getLong() throws MXException 
	{
		throw new MXApplicationException("system", "invalidtype");
	}
	
	public float _getFloat() throws MXException 
	{
		throw new MXApplicationException("system", "invalidtype");
	}
	
	public double _getDouble() throws MXException 
	{
		throw new MXApplicationException("system", "invalidtype");
	}
	
	public Date _getDate() throws MXException 
	{
		throw new MXApplicationException("system", "invalidtype");
	}
	
	public byte[] _getBytes() throws MXException 
	{
		throw new MXApplicationException("system", "invalidtype");
	}
	
	public void _setValue(boolean b) throws MXException 
	{
		throw new MXApplicationException("system", "invalidtype");
	}
	
	public void _setValue(byte b) throws MXException 
	{
		throw new MXApplicationException("system", "invalidtype");
	}
	
	public void _setValue(int i) throws MXException 
	{
		throw new MXApplicationException("system", "invalidtype");
	}
	
	public void _setValue(long l) throws MXException 
	{
		throw new MXApplicationException("system", "invalidtype");
	}
	
	public void _setValue(float f) throws MXException 
	{
		throw new MXApplicationException("system", "invalidtype");
	}
	
	public void _setValue(double d) throws MXException 
	{
		throw new MXApplicationException("system", "invalidtype");
	}
	
	public void _setValue(Date d) throws MXException 
	{
		throw new MXApplicationException("system", "invalidtype");
	}
	
	public void _setValue(byte[] b) throws MXException 
	{
		throw new MXApplicationException("system", "invalidtype");
	}

	String hasLdFldName=null;
		private void updateHasLD(boolean b) throws  RemoteException, MXException{
			// HASLD is written only when its field name resolves.
			if (getHasLdFld()!=null)	
				getMbo().setValue(hasLdFldName,  b);
		}
		
		private String getHasLdFld(){
			if(hasLdFldName == null){
				MboSetInfo msi = getMbo().getMboSetInfo();
				// For a view the HASLD column of tableName is looked up under its view name; the
				// name is cached after the first call.
				if(msi.isView()){
					hasLdFldName = msi.getEntity().getEntityColumnName("HASLD", tableName);
				}
				else hasLdFldName = "HASLD";
			}
			return hasLdFldName;
		}
		
}

/*
 * A configuration record that holds a page layout and its portlet layout rows. add() fills
 * defaults from the login user. The two addPortlets methods copy selected portlets into a layout
 * set, in column 0 or 1, each with the next order number. getAllPortletsByColumns reads LAYOUTALL
 * in column/order sequence and splits the rows into left and right maps of string attributes.
 * delete cascades to LAYOUTALL. The validate methods require at least one displayed record in this
 * set and clear isdefault on the other records.
 */
package psdi.app.scconfig;

import java.rmi.RemoteException;
import java.util.Hashtable;
import java.util.TreeMap;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class SCConfig extends Mbo implements SCConfigRemote {
	
	/**
	 * Written by setAddPortletsToLeft and read only by a private getter.
	 */
	boolean addPortletsToLeft = false;
	public SCConfig(MboSet ms) throws MXException, RemoteException {
		super(ms);
	}
	
	@Override
	public void add() throws MXException, RemoteException {
		SCConfigSetRemote scconfigSet = (SCConfigSetRemote)this.getThisMboSet();
		// The default layout is the external value of the internal NW in PAGELAYOUT.
		setValue("LAYOUT", getTranslator().toExternalDefaultValue("PAGELAYOUT", "NW", this), 11L);		
		setValue("USERID", this.getUserInfo().getLoginUserName(), 11L);
		setValue("ISDEFAULT", false, 11L);
		setValue("DISPLAY", true, 11L);
        // contentuid is set only when the attribute exists, and is copied from scconfigid.
        if(this.getMboSetInfo().getMboValueInfo("contentuid")!=null){
        	setValue("contentuid", Long.toString(getLong("scconfigid")), 11L);
        }	
	}

	public void addPortletsToLeft(
				MboSetRemote layoutSet,
				MboSetRemote portletSet) throws MXException, RemoteException 
	{
	    MboRemote mbo = null;
	    MboRemote layoutMbo = null;
	    
        int j=0;
        
		// Walks the set by index until getMbo returns null, and copies only the selected rows.
		while( (mbo = portletSet.getMbo  (j) ) != null )
        {
        	if(mbo.isSelected())
        	{
        		layoutMbo=layoutSet.add();
        		layoutMbo.setValue("portletid", mbo.getString("portletid"));
        		layoutMbo.setValue("description", mbo.getString("description"));
        		// The order number is computed over the whole layout set, so it does not restart
        		// per column.
        		layoutMbo.setValue("ordernum", generateOrderNum(layoutSet));
        		layoutMbo.setValue("columnnum", 0);
        	}
        	j++;
        }    
	}
	
	public void addPortletsToRight(
			MboSetRemote layoutSet,
			MboSetRemote portletSet) throws MXException, RemoteException 
	{
	    MboRemote mbo = null;
	    MboRemote layoutMbo = null;
	    
	    int j=0;
	    
	    while( (mbo = portletSet.getMbo  (j) ) != null )
	    {
	    	if(mbo.isSelected())
	    	{
	    		layoutMbo=layoutSet.add();
	    		layoutMbo.setValue("portletid", mbo.getString("portletid"));
	    		layoutMbo.setValue("description", mbo.getString("description"));
	    		layoutMbo.setValue("ordernum", generateOrderNum(layoutSet));
	    		// Identical to the left version except that the column number is 1.
	    		layoutMbo.setValue("columnnum", 1);
	    	}
	    	j++;
	    }   
	}
	
/**
 * Returns the largest ORDERNUM in the set plus one. Example: orders 2 and 5 give 6, and an empty
 * set gives 1. Any exception during the scan is printed and returns 0.
 */
static int generateOrderNum(MboSetRemote layoutSet) throws  RemoteException, MXException
{
	int maxCount=0;
	try {
	    MboRemote layoutMbo = null;
        int j=0;
        
		while( (layoutMbo = layoutSet.getMbo  (j) ) != null )
        {
        	int mboOrdNum=layoutMbo.getInt("ORDERNUM");
        	if (mboOrdNum>maxCount)
        		maxCount = mboOrdNum;
        	j++;
        }		
	}catch(Exception e){
		System.out.println("Exception in GenOrder "+e.getMessage());
		return 0;
	}
		return maxCount +1;
}

private boolean isAddPortletsToLeft() {
	return addPortletsToLeft;
}

public void setAddPortletsToLeft(boolean newValue) {
	addPortletsToLeft = newValue;
}

public TreeMap getAllPortletsByColumns()throws RemoteException, MXException {
	TreeMap<String, TreeMap<Integer, Hashtable<String, String>>> allPortlets = new TreeMap<String, TreeMap<Integer, Hashtable<String, String>>>();
	TreeMap<Integer, Hashtable<String, String>> leftColumnData = new TreeMap<Integer, Hashtable<String, String>>();
	TreeMap<Integer, Hashtable<String, String>> rightColumnData = new TreeMap<Integer, Hashtable<String, String>>();
	Hashtable<String,String> htData;
	MboRemote mbo = null;
	LayoutSetRemote portletData = null;
	try{
		portletData = (LayoutSetRemote) getMboSet("LAYOUTALL");
		// reset is needed after setOrderBy so the set is queried again in column then order
		// sequence.
		portletData.setOrderBy("columnnum asc,ordernum asc");		
		portletData.reset();
		int i=0;
		while(((mbo = portletData.getMbo(i)) != null)) {
			htData = new Hashtable<String, String>();
			// Column "0" is the left column, column "1" the right one
			String col= mbo.getString("columnnum");
			htData.put("layoutid", Long.toString(mbo.getLong("layoutid")));			
			htData.put("portletid", mbo.getString("portletid"));
			htData.put("description", mbo.getString("description"));
			htData.put("columnnum", col);
			htData.put("rowstodisplay", mbo.getString("rowstodisplay"));
			// minormax is read as an int and stored as its decimal text.
			htData.put("minormax", Integer.toString(mbo.getInt("minormax")));			
			if(mbo.isNull("charttype"))
				htData.put("charttype", "");
			else
				htData.put("charttype", getTranslator().toInternalString("RSCHART",mbo.getString("charttype")));
			if(mbo.getBoolean("showchart"))
				htData.put("showchart", "true");
			else
				htData.put("showchart", "false");
			// The key is i+1, the row's position in the whole sorted set, not its place in the
			// column. Example: two left rows and then one right row give left keys 1 and 2 and
			// right key 3. Rows whose column is neither "0" nor "1" are dropped.
			if(col.equals("0"))
				leftColumnData.put(new Integer(i+1),htData);			
			if(col.equals("1"))
				rightColumnData.put(new Integer(i+1),htData);
			i++;
		}
					
		allPortlets.put("leftcolumn", leftColumnData);
		allPortlets.put("rightcolumn", rightColumnData);
		
		
	}catch(RemoteException re){
		re.printStackTrace();
	}catch(MXException mxe){
			mxe.printStackTrace();
	}catch(Exception e){
			e.printStackTrace();
	}finally{
		try{
			// The set is closed in finally whether or not the loop completed.
			if(portletData != null)
				portletData.close();
		}catch(RemoteException re){
			re.printStackTrace();
		}catch(MXException mxe){
			mxe.printStackTrace();
		}
		
	}
	
	return allPortlets;
}	
	@Override
	public void delete(long accessModifier) throws MXException, RemoteException {				
		super.delete(accessModifier);				
		deleteAssociatedRecords();		
	}

	private void deleteAssociatedRecords() throws MXException, RemoteException 
	{        
        // Cascades to every layout row reached through LAYOUTALL, using modifier 2.
        this.getMboSet("LAYOUTALL").deleteAll(2L);
	}
	
	public String getPageLayout() throws RemoteException, MXException {	
		return getTranslator().toInternalString("PAGELAYOUT",getString("layout"));
	}	
	
	public void deleteAssociatedTemplate() throws RemoteException, MXException {
		String templateId = Long.toString(getLong("sctemplateid"));
		if(!templateId.equals(""))
		{
			// Queries the sctemplate set through the server, deletes the first row matching the
			// id, saves, and then closes the set.
			MboSetRemote presentationSet = MXServer.getMXServer().getMboSet("sctemplate", getUserInfo());      
			presentationSet.setQbe("sctemplateid", templateId);
			presentationSet.reset();
			if (!presentationSet.isEmpty())
			{
				MboRemote mbo = presentationSet.getMbo(0);				    		    		
				mbo.delete();
				presentationSet.save();
			}
		  
			if (presentationSet != null)
			{
				presentationSet.close();
			}
		}		
	}
	
	public void validateDisplay() throws RemoteException, MXException {		
		SCConfigSetRemote scconfigSet = (SCConfigSetRemote)this.getThisMboSet();
		MboRemote mbo = null;
		int i = 0;
		// Returns at the first displayed record. It throws scconfig/displayone when none is
		// displayed, including when the set is empty.
		while((mbo = scconfigSet.getMbo(i)) != null) {
			if(mbo.getBoolean("display"))
				return;
			i++;
		}
		throw new MXApplicationException("scconfig", "displayone");		
	}
	
	public void validateDefault() throws RemoteException, MXException {
		SCConfigSetRemote scconfigSet = (SCConfigSetRemote)this.getThisMboSet();
		MboRemote mbo = null;
		int i = 0;
		while((mbo = scconfigSet.getMbo(i)) != null) {			
			// Clears isdefault, with modifier 11, on every record in the set except this one, so
			// this record is the only one left that can stay default.
			if((this.getUniqueIDValue() != mbo.getUniqueIDValue()) && mbo.getBoolean("isdefault"))
				mbo.setValue("isdefault", false, 11L);
			i++;
		}
	}
}

package psdi.webclient.beans.common;

import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.Hashtable;

import psdi.app.assetcatalog.AssetCatalogServiceRemote;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.webclient.system.beans.AppBean;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.beans.QbeBean;
import psdi.webclient.system.beans.ResultsBean;
import psdi.webclient.system.controller.Utility;
import psdi.webclient.system.session.WebClientSession;

public class ClassificationBean extends QbeBean
{
	private MboRemote selectedClassMbo = null;
	
	protected void initialize() throws MXException, RemoteException
	{
		// The filter starts empty, then is filled from the results bean, or from the app bean when
		// there is no results bean.
		resetQbe();

		if ( mboSetRemote != null ) {
			// need to set the query by to be based on the current site or organization
			mboSetRemote.setQueryBySiteQbe();
		}
		
		// get current filter
		DataBean results = app.getResultsBean();
		if (results == null) {
			results = app.getAppBean();
		}
		setQbeAttributes(results.getQbeAttributes());
		
		if (app.get("class")!=null)
		{
			// The app's current class value overrides any hierarchy path carried over from the
			// results filter.
			qbeAttributes.put("CLASSSTRUCTURE.HIERARCHYPATH", app.get("class").toString());
		}
		
		//update currentQueryname and filter correctly when edit/copy/report from Query menu item
		setQueryNameBeforeReviseAction(results.getCurrentQueryName());
		// The revise-action snapshot must come after the class value is put in, so it holds the
		// class filter too.
		setQbeAttributesBeforeReviseAction(getQbeAttributes());
		
		reset();
	}
	
	public void updateClassstructure(String hierarchypath) throws MXException, RemoteException
	{
		// set the qbe values for the classification filters
		if (qbeAttributes == null) {
			qbeAttributes = new Hashtable<String, String>();
		}
		qbeAttributes.put("CLASSSTRUCTURE.HIERARCHYPATH", hierarchypath);

		// Flag 512 is set after every change to the filter values in this class.
		tableStateFlags.setFlag(512L, true);
		
	}
	
	public void clearClassification() throws MXException, RemoteException
	{
		qbeAttributes.put("CLASSSTRUCTURE.HIERARCHYPATH", "");
		tableStateFlags.setFlag(512L, true);
		
		setQbe("CLASSANCESTOR.ancestor", "");
		setQbe("CLASSSTRUCTUREID", "");
		
		tableStateFlags.setFlag(512L, true);		
		sessionContext.queueRefreshEvent();
	}
	
	/* (non-Javadoc)
	 * @see psdi.webclient.system.beans.DataBean#getQbe(java.lang.String)
	 */
	public synchronized String getQbe(String attribute)
	{
		// to avoid connecting to the server if the mbo set isn't set, check
		// first, then you can add the Bean to the transient queue
		try
		{
			// Returns early without a server call when no set is bound; a failure of the check
			// itself is ignored.
			if(getMboSet() == null)
				return "";
		}
		catch(Exception ex)
		{ }		
		// This registration tells the table which columns to query, so it must come before the
		// refresh.
		addQbeAttribute(attribute); // This is very important.  It allows the
		// table bean to know exactly which columns to query the table set for

		if (refreshQbe && !qbeAttributes.isEmpty())
		{
			// get qbe atrributes from server
			String[] attributeList = new String[qbeAttributes.size()];
			int i = 0;
			Enumeration enumit = qbeAttributes.keys();

			while( enumit.hasMoreElements())
			{
				attributeList[i] = (String)enumit.nextElement();
				i++;
			}

			try
			{
				String[] values = mboSetRemote.getQbe(attributeList);
				for(int x=0; x < values.length; x ++)
				{
					//don't overwrite CLASSSTRUCTURE.HIERARCHYPATH with the server value
					if(!(attributeList[x].equalsIgnoreCase("CLASSSTRUCTURE.HIERARCHYPATH"))){
					qbeAttributes.put(attributeList[x], values[x]==null?"":values[x]);
					}
				}
			}
			catch ( Exception e )
			{
				// this can get called by some of the automatically
				// generated ui.  its nice, but it can be ignored
			}
			refreshQbe = false;
		}

		// Keys are looked up in upper case, and a missing value reads as an empty string.
		String val = (String) qbeAttributes.get(attribute.toUpperCase());
		return val == null ? "" : val;
	}

	public int defaultExec() throws MXException, RemoteException
	{
		if(!clientSession.hasLongOpCompleted() && clientSession.runLongOpQuery(this, "defaultExec", false, ""))
		{
			DataBean results = null;
			
			if (parent != null)
				results = ((AppBean)parent).getResultsBean();
			if(results==null)
				results = parent;
			if ( results instanceof ResultsBean){
				((ResultsBean)results).setResetFromQbeclearInit(false);
			}
			
			// The results set and bean are registered so a long-running query can be cancelled.
			MboSetRemote rmboset = results.getMboSet();
			app.setQueryCancelMboset(rmboset);
			app.setQueryCancelResultsBean(results);
			
			// query timeout from the WebClient property
			String resultsetQueryTimeOutValue = MXServer.getMXServer().getProperty("webclient.ResultSetQueryTimeout");
			// Throws if the timeout property is missing or not numeric.
			rmboset.setQueryTimeout(new Integer(resultsetQueryTimeOutValue));
			
			((AppBean)parent).setFilterCleared();
			results.resetQbe();
			setQbe("CLASSSTRUCTUREID", "");
			setQbe("CLASSANCESTOR.ancestor", "");
			setQbeExactMatch(false);
			String hierarchy = "";
			hierarchy = (String) qbeAttributes.get("CLASSSTRUCTURE.HIERARCHYPATH");
			// Throws a NullPointerException if no hierarchy path was ever stored; setQbeAttributes
			// always stores at least an empty string.
			hierarchy = hierarchy.toString();
			if(!hierarchy.equals("")) {
				//hierarchy is a description string, need real hierarchypath to query by
				
				String realHierarchy= getRealHiearchyString(hierarchy);
				String whichStr = null;
				if(realHierarchy==null){
					whichStr = hierarchy;
				}
				else{
					whichStr = realHierarchy;
				}
				
				MboRemote classStructMbo = null;	
				// A class picked in the search dialog is used as is; otherwise the path is looked
				// up for this set's object.
				if (selectedClassMbo==null){
					String objectName = rmboset.getName().toUpperCase();
		// find class that match the realhierarcharchy and associated to  the object	
					AssetCatalogServiceRemote ac = (AssetCatalogServiceRemote) MXServer.getMXServer().lookup("ASSETCATALOG");
					classStructMbo = ac.getClassStructureFromPath(sessionContext.getMXSession().getUserInfo(), whichStr, objectName);}
				else{
				// getting from selectedClassMbo directly if set	
					classStructMbo = selectedClassMbo;
				}

				String classStructId = "";

				if (classStructMbo == null) {
					//classStructId will never equal this
					classStructId = "--NOTFOUND--";
				}
				else{
					classStructId = classStructMbo.getString("classstructureid");
				}
				if(getQbeAttributes().containsKey("CLASSSTRUCTURE.HIERARCHYPATH") && !hierarchy.equals(""))
				{
					// The path is taken out before the filter goes to the results bean, which
					// queries only on real columns.
					getQbeAttributes().remove("CLASSSTRUCTURE.HIERARCHYPATH");
				
					// without a real hierarchy string query by ancestor,
					// otherwise query by the exact classstructureid
					if(realHierarchy==null){
						setQbe("CLASSANCESTOR.ancestor", classStructId);
					}
					else{
						setQbe("classstructureid", classStructId);
						setQbeExactMatch(true);
					}
				}					
			}
			else
			{
				// note this is an empty string
				setQbe("CLASSANCESTOR.ancestor", "");
				setQbe("CLASSSTRUCTUREID", "");
			}
			
			String queryname = results.getCurrentQueryName();
			String allrecord =  clientSession.getMaxMessage("jspmessages", "ALL_RECORDS").getMessage();
			// "All records", a named query and no query each reset the results bean's where clause
			// differently.
			if(queryname.equals(allrecord))
			{
				results.queryAllRecs();
			}
			else if (!queryname.equals("") && !queryname.equals(allrecord))		
			{
				results.useQuery(queryname);
			}
			else
			{
				results.setUserWhere("");
			}
			
			results.setQbeAttributes(getQbeAttributes()); //set attributes which also include some information of filter
			// Put back after the copy to the results bean, so the lookup still shows the path
			// while the query uses ids.
			qbeAttributes.put("CLASSSTRUCTURE.HIERARCHYPATH", hierarchy);
			results.saveCurrentQbeSettings(true);
			
			//set blank if user do new query, edit and execute query saved
			results.setQueryNameBeforeReviseAction("");
			qbeAttributesBeforeReviseAction = null;
			
			results.reset();
			// keep the app's class value in sync with the filter
			app.put("class", hierarchy);
			
			MboRemote mbo = null;
			WebClientSession.checkResults(results, clientSession, app);
		}
		
		// Cleared on every call, even when the long operation is skipped, so an old pick is not
		// reused.
		selectedClassMbo = null;
		return 1;
	}
	
	/**
	 * Restore the attributes into the bean from the supplied hashtable.
	 * @param newQbeAttributes 
	 * @throws MXException
	 */
	public synchronized void setQbeAttributes(Hashtable newQbeAttributes) throws MXException 
	{
		// The current path is read before the clear and put back, so a restored filter never loses
		// the class choice.
		if (qbeAttributes == null)
			qbeAttributes = new Hashtable<String, String>();
		String hierarchy = (String)qbeAttributes.get("CLASSSTRUCTURE.HIERARCHYPATH");
		// clears out existing filter
		clearQbeAttributes();		
		if(hierarchy == null) {hierarchy = "";}
		qbeAttributes.put("CLASSSTRUCTURE.HIERARCHYPATH", hierarchy);
		
		if (newQbeAttributes == null)
			return;
		
		Enumeration enumit = newQbeAttributes.keys();
		while (enumit.hasMoreElements())
		{
			String qbeCol = (String)enumit.nextElement();
			String qbeVal = (String)newQbeAttributes.get(qbeCol);
			// The path is never taken from the incoming table, and blank values are not applied.
			if (qbeCol.equalsIgnoreCase("CLASSSTRUCTURE.HIERARCHYPATH") || Utility.isNull(qbeVal))
			{
				;
			}else{
				setQbe(qbeCol, qbeVal);
			}
			
		}
		tableStateFlags.setFlag(256L, false);
		multiQbe = "";
		
		tableStateFlags.setFlag(512L, true);
	}

	// synch the application and filter values of Class(lookup)
	public int clearqryandfld() throws MXException, RemoteException {
		app.put("class", "");
		return super.clearqryandfld();
	}

	public int clearqryandfldExec() throws MXException, RemoteException {
		app.put("class", "");
		return super.clearqryandfldExec();
	}   	
	
	public int clearfield() throws MXException, RemoteException {
		app.put("class", "");
		return super.clearfield();
	}
	
	public int clearfieldExec() throws MXException, RemoteException {
		app.put("class", "");
		return super.clearfieldExec();
	}

	public int restoredefaultqry() throws MXException, RemoteException {
		app.put("class", "");
		return super.restoredefaultqry();
	}
	
	public int restoredefaultqryExec() throws MXException, RemoteException {
		app.put("class", "");
		return super.restoredefaultqryExec();
	}

	public int qbeclear() throws MXException, RemoteException {
		app.put("class", "");
		clearQbeAttributes();
		return super.qbeclear();
	}
	
	public int qbeclearExec() throws MXException, RemoteException {
		app.put("class", "");
		return super.qbeclearClassificationExec();
		}
	
	public void setQbe(String attribute,
            String expression) throws MXException
	{
		if (attribute.equalsIgnoreCase("CLASSSTRUCTURE.HIERARCHYPATH"))
		{
			// The path is kept only in this bean's table and is never passed to the parent's
			// setQbe.
			qbeAttributes.put("CLASSSTRUCTURE.HIERARCHYPATH", expression);
		}else
		super.setQbe(attribute, expression);
	}
	
	private String getRealHiearchyString(String hierarchy) throws MXException{
		// the real hierarchy string is the part after the "=" sign,
		// without leading spaces; null if there is no "=" sign
		String realHierarchy = null;
		
		int index = hierarchy.indexOf("=");
		if(index!=-1){
			// For "Pumps = PUMP \ CENT" this gives "PUMP \ CENT"; only spaces are removed, and
			// only at the start.
			realHierarchy = hierarchy.substring(index+1);
	
			// trim the string
			
			boolean keepGoing = true;
			while(keepGoing){
				if(realHierarchy.startsWith(" ")){
					realHierarchy = realHierarchy.substring(1);
				}
				else{
					keepGoing = false;
				}
			}
			return realHierarchy;
		}
		else{
			return null;
		}
	}
		
	// The SearchSpecBean will set the fields below, then it fires the Event to notify the OriginalBean
	
	public void setSelectedClassMbo(MboRemote selectedMbo) throws MXException, RemoteException{
		selectedClassMbo = selectedMbo;
	}

	}

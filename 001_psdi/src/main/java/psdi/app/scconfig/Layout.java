/*
 * A layout entry owned by a record that carries scconfigid. add() gives the entry a new layoutid,
 * copies the owner's scconfigid and fills chart and display defaults. delete and undelete cascade
 * to child sets: six reached through named relationships, plus INBXCONFIG and RSCONFIG, which are
 * queried by this layoutid. The remaining methods either pass a caller's data set to the matching
 * child configuration set or validate chart and condition settings.
 */
package psdi.app.scconfig;

import java.rmi.RemoteException;

import psdi.app.actionscfg.ActionsCfgSetRemote;
import psdi.app.faconfig.FAConfigSetRemote;
import psdi.app.kpigconfig.KPIGConfigSetRemote;
import psdi.app.kpilconfig.KPILConfigSetRemote;
import psdi.app.reportlistcfg.ReportListCfgSetRemote;
import psdi.app.rsconfig.RSConfigSetRemote;
import psdi.mbo.Mbo;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class Layout extends Mbo implements LayoutRemote {
	public Layout(MboSet ms) throws MXException, RemoteException {
		super(ms);
	}
	
	@Override
	public void add() throws MXException, RemoteException {
		// The ID is generated first because contentuid below is copied from layoutid.
		getMboValue("layoutid").generateUniqueID();
		// Reads scconfigid from the owner, so the entry must be added under an owner that has that
		// attribute. The value is written as a string with modifier 2.
		setValue("scconfigid", Long.toString(getOwner().getLong("scconfigid")), 2L);
		setValue("minormax", true);
		// The default chart type is the external value of the internal BAR in RSCHART.
		setValue("charttype", getTranslator().toExternalDefaultValue("RSCHART", "BAR", this), 11L);
		setValue("showchart", false);
		setValue("rowstodisplay", 10);		
		//to avoid null pointer exceptions
        if(this.getMboSetInfo().getMboValueInfo("contentuid")!=null){
        	// Runs only when this object defines contentuid, because getMboValueInfo returns null
        	// for an unknown attribute.
        	setValue("contentuid", Long.toString(getLong("layoutid")), 11L);
        }
	}

	@Override
	public void delete(long accessModifier) throws MXException, RemoteException {
		// The layout itself is marked first, and its children are deleted afterwards with modifier
		// 2.
		super.delete(accessModifier);		
		deleteAssociatedRecords();		
	}

	private void deleteAssociatedRecords() throws MXException, RemoteException 
	{
		// The where-clause is bound to this layout's id. It selects the INBXCONFIG and RSCONFIG
		// rows, which are fetched by table and clause rather than through a relationship name.
		SqlFormat sqf = new SqlFormat(getUserInfo(), "layoutid = :1");
		sqf.setLong(1, getLong("layoutid"));						
		this.getMboSet("FACONFIG").deleteAll(2L);
        this.getMboSet("KPIGRAPHCONFIG").deleteAll(2L);	
        this.getMboSet("KPILISTCONFIG").deleteAll(2L);	
        this.getMboSet("ACTIONSCFG").deleteAll(2L);
        this.getMboSet("REPORTLISTCFG").deleteAll(2L);
        this.getMboSet("PORTLET_DISPLAY").deleteAll(2L);
        // The set name includes getUniqueIDValue, so each layout uses a set name of its own.
        MboSetRemote inbxconfig = this.getMboSet("$INBXCONFIG_" + getUniqueIDValue(),"INBXCONFIG", sqf.format());        
        inbxconfig.deleteAll(2L);
        MboSetRemote rsconfig = this.getMboSet("$RSCONFIG_" + getUniqueIDValue(), "RSCONFIG", sqf.format());        
        rsconfig.deleteAll(2L);
	}
	
	@Override
	public void undelete() throws MXException, RemoteException {
		// Mirrors delete: the parent is restored first, then the same children.
		super.undelete();
		unDeleteAssociatedRecords();
	}
	
	
	private void unDeleteAssociatedRecords() throws MXException, RemoteException 
	{
		// Rebuilds the same clause and set names as deleteAssociatedRecords, so undelete targets
		// the same rows that delete removed.
		SqlFormat sqf = new SqlFormat(getUserInfo(), "layoutid = :1");
		sqf.setLong(1, getLong("layoutid"));		
		
        this.getMboSet("FACONFIG").undeleteAll();        
        this.getMboSet("KPIGRAPHCONFIG").undeleteAll();	
        this.getMboSet("KPILISTCONFIG").undeleteAll();	
        this.getMboSet("ACTIONSCFG").undeleteAll();
        this.getMboSet("REPORTLISTCFG").undeleteAll();

        this.getMboSet("PORTLET_DISPLAY").undeleteAll();
        MboSetRemote inbxconfig = this.getMboSet("$INBXCONFIG_" + getUniqueIDValue(),"INBXCONFIG", sqf.format());        
        inbxconfig.undeleteAll();

        MboSetRemote rsconfig = this.getMboSet("$RSCONFIG_" + getUniqueIDValue(),"RSCONFIG", sqf.format());        
        rsconfig.undeleteAll();

	}
	
	public void addToKPIList(MboSetRemote dataSet) throws MXException, RemoteException {
		// The child set closes once the selected KPIs have been applied.
		KPILConfigSetRemote kpisr = (KPILConfigSetRemote)getMboSet("KPILISTCONFIG");
		kpisr.updateSelectedKPIs(dataSet);
        kpisr.close();
	}
	
	public void addToReportList(MboSetRemote dataSet)  throws MXException, RemoteException{
		ReportListCfgSetRemote reportsr = (ReportListCfgSetRemote)getMboSet("REPORTLISTCFG");
		reportsr.updateSelectedReports(dataSet);
        reportsr.close();
	}
	
	public void addToKPIGraph(MboSetRemote dataSet) throws MXException, RemoteException {						
		KPIGConfigSetRemote kpisr = (KPIGConfigSetRemote)getMboSet("KPIGRAPHCONFIG");
		kpisr.updateSelectedKPIs(dataSet);
        kpisr.close();
	}
	
	public void addToFAPortlet(MboSetRemote dataSet) throws MXException, RemoteException {		 
		// Passes the caller's data set to the favourite-apps update; this method does not call
		// close.
		FAConfigSetRemote appsr = (FAConfigSetRemote)getMboSet("FACONFIG");
		appsr.updateFavApps(dataSet);
	}
	
	public void addToActionsPortlet(MboSetRemote dataSet) throws MXException, RemoteException {
		ActionsCfgSetRemote actionssr = (ActionsCfgSetRemote)getMboSet("ACTIONSCFG");
		actionssr.updateActions(dataSet);		
        actionssr.close();
	}	
	
	public void validateShowGraph() throws MXException, RemoteException {
		// Throws when showchart is true and RSGRAPHATTR is null or empty. Example: showchart=true
		// and RSGRAPHATTR="" raises scconfig/showgraph.
		if(getBoolean("showchart") && ((isNull("RSGRAPHATTR"))||getString("RSGRAPHATTR").equals("")))
			throw new MXApplicationException("scconfig", "showgraph");
	}

	public void setDefaultsForResultSet() throws MXException, RemoteException {
		RSConfigSetRemote rsconfig = (RSConfigSetRemote)getMboSet("RSCONFIG");
		// Setting the defaults is left to the RSCONFIG set.
		rsconfig.setUpDefaults();
	}
	
	public void validateRSConditions() throws MXException, RemoteException {
		MboSetRemote expressions = getMboSet("PORTLET_DISPLAY");
		// Validates every row in the display-condition set.
		expressions.validate();
	}
}

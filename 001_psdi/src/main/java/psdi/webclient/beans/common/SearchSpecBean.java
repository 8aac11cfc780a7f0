/*
 * Backs a classification tree dialog opened from another control. On open, it finds the data bean
 * behind that control and tells the classification set which record or object the classes must
 * apply to. When the user picks a node, the chosen class is pushed back to that bean, either as a
 * query filter (class ancestor plus hierarchy path) or as field values on solution records. After
 * that, a refresh is queued and the dialog closes. initialize must run first, because originalBean
 * is set only there.
 */
package psdi.webclient.beans.common;

import java.rmi.RemoteException;

import psdi.app.assetcatalog.AssetCatalogServiceRemote;
import psdi.app.assetcatalog.ClassStructureRemote;
import psdi.app.assetcatalog.ClassStructureSetRemote;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;
import psdi.util.MXSession;
import psdi.webclient.beans.asset.SelectMoreAssetsMoveBean;
import psdi.webclient.beans.servicedesk.TableBean;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.ControlHandler;
import psdi.webclient.system.controller.ControlInstance;
import psdi.webclient.system.controller.Utility;
import psdi.webclient.system.controller.WebClientEvent;

public class SearchSpecBean extends TreeControlBean {
	private DataBean originalBean = null;

	/**
	 * Calls initialize on the superclass and then sets the originating object
	 * of the classification set.
	 * @see psdi.webclient.system.beans.DataBean#initialize()
	 */
	public void initialize() throws MXException, RemoteException
	{
		super.initialize();
		ControlHandler originalControl = creatingEvent.getSourceControl();
		originalBean = Utility.getDataSource(sessionContext, originalControl);
		originalBean.getMboSet();
		ClassStructureSetRemote classStructSet = ((ClassStructureSetRemote)getMboSet());
		// With no current record, the set's zombie record is used instead, so the classification
		// set still gets an originating object.
		if (originalBean.getMbo(0) == null) {
			classStructSet.setOriginatingObject(originalBean.getZombie());
		}
		else
			classStructSet.setOriginatingObject(originalBean.getMbo(0));
		
		String useWithSql = classStructSet.getUseWithSql();
		// When the originating record yields no use-with SQL, the upper-cased lookup property of
		// the source control is passed as the originating object instead.
		if ( useWithSql == null || useWithSql.equals("") ) {
			// no use-with objects are set, so try to use the lookup property
			// from the control
			ControlInstance control = creatingEvent.getSourceControlInstance(); 
			String originatingObjectname = control.getProperty("lookup").toUpperCase();
			if (originatingObjectname != null && !originatingObjectname.equals(""))
			{
				classStructSet.setOriginatingObject(originatingObjectname);
			}
		}
	}
	
	public int selectrecord() throws MXException {
		WebClientEvent event = sessionContext.getCurrentEvent();
		// Errors from selecting or applying the class are not rethrown: the dialog is closed, the
		// error is shown in a message box, and the method still returns 1.
		try {
			super.selectrecord();
			updateOriginatingRecord();
		} catch (MXException e) {
			// if the update fails, close the dialog and show the error
            Utility.sendEvent(new WebClientEvent("dialogclose", app.getCurrentPageId(), null, sessionContext));
            Utility.showMessageBox(event, e);
		} catch (RemoteException m) {
            Utility.sendEvent(new WebClientEvent("dialogclose", app.getCurrentPageId(), null, sessionContext));
            Utility.showMessageBox(event, m);		
        }	
		return 1;
	}
	
	/**
	 * Find the selected classification and apply it to the originating bean
	 */
	protected void updateOriginatingRecord() throws MXException, RemoteException {
		// The event value is used only when getMbo() returns null, as the id handed to the asset
		// catalog service to fetch the class.
		String uniqueIdSelected = sessionContext.getCurrentEvent().getValueString();
		MboSetRemote originalSet = originalBean.getMboSet();
		MboRemote selectedClassMbo = getMbo();
		if (selectedClassMbo == null) {
			MXSession mxs = getMXSession();
			AssetCatalogServiceRemote assetCatService = (AssetCatalogServiceRemote) mxs.lookup("ASSETCATALOG");
			selectedClassMbo = assetCatService.getClassStructure(mxs.getUserInfo(), uniqueIdSelected);
		}

		// The zombie is used again when the originating set has no current record, so the solution
		// checks below still have a record to test.
		MboRemote originalRecord = originalSet.getMbo(); 
		if (originalRecord == null) {
			originalRecord = originalSet.getZombie();
		}		
		
		String classStructureid = "";
		String hierarchypath = "";
		if (selectedClassMbo != null) {
			classStructureid = selectedClassMbo.getString("classstructureid");
			hierarchypath = selectedClassMbo.getString("hierarchypath");
			// if the set holds only this classification, confirm that the object
			// is used with the classstructure.
			// that way, when the user selects the classification qbe field
			// they can be sure they won't get an empty table.
			if( selectedClassMbo.getThisMboSet().count() == 1) {			
				String objectName = originalSet.getName().toUpperCase();
				MboRemote useWith = ((ClassStructureRemote)selectedClassMbo).getUseWith(objectName);
				// check to see if this is valid
				if (useWith == null) {
					// The blank values are still applied below, so a filter bean ends up with its
					// class filter cleared rather than set to a class that matches nothing.
					classStructureid = "";
					hierarchypath = "";
				}
			}
		}
		

		// ClassificationBean is handled before the record check and also receives the selected
		// class mbo, so its defaultExec reuses that mbo instead of looking the class up by path.
		if (originalBean instanceof ClassificationBean) { 
			originalBean.setQbe((String)"CLASSANCESTOR.ancestor",(String)classStructureid);
			((ClassificationBean)originalBean).updateClassstructure(hierarchypath);
			((ClassificationBean)originalBean).setSelectedClassMbo(selectedClassMbo);
			}
		else if ((originalRecord != null ) && (selectedClassMbo != null)) { 
			
			// Here selectedClassMbo is known non-null, so the record's own classification id and
			// path fields are set directly.
			if(app.getApp().equalsIgnoreCase("SEARCHSOL") || originalRecord.isBasedOn("SEARCHSOLUTION") || originalRecord.isBasedOn("SOLUTION")) {
				originalBean.setValue("classstructureid", selectedClassMbo.getString("classstructureid"), 2L);			
				originalBean.setValue("classification",selectedClassMbo.getString("HIERARCHYPATH"), 3L);	
			}
			else if(app.getApp().equalsIgnoreCase("VIEWSR")){
			
				// Because VIEWSR is tested before the instanceof checks, in that app the bean is
				// cast to TableBean whatever its type.
				originalBean.setQbe((String)"CLASSANCESTOR.ancestor",(String)classStructureid);
				((TableBean)originalBean).updateClassstructure(hierarchypath);
	}else if(originalBean instanceof SelectMoreAssetsMoveBean) {
				originalBean.setQbe((String)"CLASSANCESTOR.ancestor",(String)classStructureid);
				((SelectMoreAssetsMoveBean)originalBean).updateClassstructure(hierarchypath);
			
			} else if(originalBean instanceof SelectMoreCIsBean) {
				originalBean.setQbe((String)"CLASSANCESTOR.ancestor",(String)classStructureid);
				((SelectMoreCIsBean)originalBean).updateClassstructure(hierarchypath);
			
			}
		}

		// Reached after every branch, including one that applied nothing, so a successful
		// selection always refreshes and closes the dialog.
		sessionContext.queueRefreshEvent();
		Utility.sendEvent(new WebClientEvent("dialogclose", app.getCurrentPageId(), null, sessionContext));
	}
	
	/**
	 * Scans the loaded classification set for the row whose classstructureuid equals the given id.
	 * It returns null for a null or empty id, or when no row matches.
	 */
	private MboRemote getClassStructureId(String uniqueIdSelected) throws MXException, RemoteException {
		if (uniqueIdSelected != null && !uniqueIdSelected.equals("")) {
			MboSetRemote classSet = getMboSet();
			for (int i=0; i < classSet.count(); i++)
			{
				MboRemote classMbo = classSet.getMbo(i); 
				if (classMbo != null) {
					String uid = classMbo.getString("classstructureuid");
					if (uid.equals(uniqueIdSelected)) {
						return classMbo;
					}
				}
			}
		}
		return null;
	}
}

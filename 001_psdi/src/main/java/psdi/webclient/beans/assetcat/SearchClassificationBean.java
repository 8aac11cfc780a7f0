package psdi.webclient.beans.assetcat;

import java.rmi.RemoteException;

import psdi.app.assetcatalog.AssetCatalogServiceRemote;
import psdi.app.assetcatalog.ClassStructureSetRemote;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;
import psdi.util.MXSession;
import psdi.webclient.beans.common.TreeControlBean;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.ComponentInstance;
import psdi.webclient.system.controller.ControlInstance;

public class SearchClassificationBean extends TreeControlBean {

    private String                  origDataAttr        = null;
    private DataBean                originalBean        = null;
    private MboRemote               selectedClassStructureMbo  = null;

    // the next 2 members are only needed for conditional searching
    private MboSetRemote            returnMbset         = null;
    private DataBean                selectValueBean     = null;   
    
    
	public void initialize()  throws MXException, RemoteException {
        super.initialize();
        // The control that opened this dialog supplies the data source and the attribute that the
        // chosen classification is returned to.
        ControlInstance originalControl = creatingEvent.getSourceControlInstance();

        originalBean = clientSession.getDataBean( originalControl.getProperty("datasrc") );
        origDataAttr = originalControl.getProperty("dataattribute");
        MboSetRemote originalSet = originalBean.getMboSet();
        
        ComponentInstance compInst = creatingEvent.getSourceComponentInstance();
        String compId = compInst.getId(); 
        // This makes the original bean return to the component that opened the dialog.
        originalBean.setReturnComponentId(compId);

        String objectname = originalSet.getName().toUpperCase();
        MboRemote origOwnerMBO = originalSet.getOwner();
        ClassStructureSetRemote classStructSet = (ClassStructureSetRemote) getMboSet();
        // The object name and attribute are passed in upper case, together with the owner of the
        // original set.
        classStructSet.setOriginatingObjectAndAttribute(objectname, origDataAttr.toUpperCase(), origOwnerMBO);
        // The search narrows the set of the bean that opened the dialog, which then shows it anew.
        setResultSetToReturn(originalSet);
        setSelectValueBean(originalBean);
	}	
	
    public int selectnode() throws MXException {
		try {
			super.selectnode();
			
			ClassStructureSetRemote classSet = (ClassStructureSetRemote) getMboSet();
			// This runs after super.selectnode() has moved the set to the clicked node, so
			// getMbo() below is that node.
			classSet.setIsLookup(true);
			classSet.reSetForNewUniqueId(getuniqueidvalue());
			//Mbo is already repositioned by supermethod above
			selectedClassStructureMbo = getMbo();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return 1;
    }	
    
    // returns the attribute name that called us
	public String getOriginatingAttribute() throws MXException, RemoteException {
		return origDataAttr;
	}

    // returns the datasource that called us
	public DataBean getOriginatingDataBean() throws MXException, RemoteException {
		return originalBean;		
	}
	
	public MboRemote getSelectedClassStructure() throws MXException, RemoteException {
        if (selectedClassStructureMbo != null)  {
			return selectedClassStructureMbo;
		}
		else  {
			// Before any node is selected, this falls back to the set's current record.
			return getMbo();
		}
	}
	
    public int classAndAttributesSearch() throws MXException, RemoteException {
    
    	// Searching does nothing until a node has been selected.
    	if (selectedClassStructureMbo == null)  {
    		return 1; 
    	}

    	MboSetRemote classSpecSet = selectedClassStructureMbo.getMboSet("CLASSSPEC");    	

     	// The result set is the one initialize() set: that of the bean that opened the dialog.
     	String objectName = this.getResultObjectName();

	  	MXSession mxs = getMXSession();
	  	
	  	AssetCatalogServiceRemote assetCatService = (AssetCatalogServiceRemote) mxs.lookup("ASSETCATALOG");
	  	
		// Provides mechanism for passing the 'returnset' var from this bean to the service object
		// so the service can do validation of original object (think of IN subquery)
	   	assetCatService.setAttributesSearchMboSet(this.getResultSetForReturn());
	   	
	  	String where = assetCatService.classAndAttributesSearch( mxs.getUserInfo(), objectName
	  	                                                       , selectedClassStructureMbo, classSpecSet  );
  
	  	MboSetRemote mboSet = this.getResultSetForReturn();
	  	
	  	// The new where clause only takes effect once reset() requeries the set.
	  	mboSet.setWhere(where);
	  	
	  	mboSet.reset(); 
	  	
	  	// The service only holds the return set for the length of the search call.
	  	assetCatService.setAttributesSearchMboSet(null);

	  	// Since we have a new search, we need to clear the selected value
	  	if (selectValueBean != null)  {
	  		selectValueBean.reset();
	  	}
	  	
		return 1;
    }	
    
    public int clearSearch() throws MXException, RemoteException {
    
    	if (selectedClassStructureMbo == null)  {
    		return 1; 
    	}

    	MboSetRemote classSpecSet = selectedClassStructureMbo.getMboSet("CLASSSPEC");    	

     	this.getResultObjectName();

	  	getMXSession();
	  	
        MboSetRemote mboSet = this.getResultSetForReturn();
	  	// An empty where clause removes the class and attribute filter.
	  	mboSet.setWhere("");	  	
	  	
	    // Resetting the spec set rereads the attribute rows of the selected class.
	    classSpecSet.reset(); 
	  	mboSet.reset(); 
	  	
	  	// Since we reseting the search, we need to clear the selected value
	  	if (selectValueBean != null)  {
	  		selectValueBean.reset();
	  	}
	  	
		return 1;
    }	

  
	public MboSetRemote getResultSetForReturn() throws MXException, RemoteException {
		if (returnMbset != null)  {
			return returnMbset;
		}
		else  {
			return null;
		}
	}
	
	public String getAttributeForReturn() throws MXException, RemoteException {
		return "";
	}
	
	public String getResultObjectName() throws MXException, RemoteException {
		if (returnMbset != null)  {
			return returnMbset.getName().toUpperCase();
		}
		else  {
			return "";
		}		
	}
	
    public void setResultSetToReturn(MboSetRemote mboSet) throws MXException, RemoteException {
    	this.returnMbset = mboSet;
    }
    
    public void setSelectValueBean(DataBean selectBean) throws MXException, RemoteException {
    	this.selectValueBean = selectBean;
    }
 }

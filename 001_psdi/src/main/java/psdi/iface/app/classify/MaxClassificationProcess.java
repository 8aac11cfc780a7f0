package psdi.iface.app.classify;

import java.rmi.RemoteException;

import psdi.app.assetcatalog.AssetCatalogServiceRemote;
import psdi.app.assetcatalog.ClassStructure;
import psdi.app.assetcatalog.ClassStructureRemote;
import psdi.iface.mic.MicSetIn;
import psdi.iface.mic.MicSetInfo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 When processing CLASSSTRUCTURE data as an incoming integration the identity
 will not be automatically set on a update when CLASSSTRUCTUREID is not part of
 the message. This code will make sure that an add does not occur when a update
 case based on the HIERARCHYPATH should occur.
 
 This also sets the description of the classification when one is supplied.
 
 The parent of the given HIERARCHYPATH must exist, otherwise an error stating
 that the parent hierarchy path does not exist is raised.
 */
public class MaxClassificationProcess extends MicSetIn
{
    /* Construct a new MIC process for class structure. */
    public MaxClassificationProcess() throws MXException, RemoteException
    {
        super();
    }

    /**
    * For CLASSSTRUCTURE, sets the parent class structure id from the parent of the
    * incoming hierarchy path, and updates the classification description when present.
    */

    public void setAdditionalData(MboSetRemote mboSet, String tableName) throws MXException, RemoteException
    {
        INTEGRATIONLOGGER.debug("Entering setAdditionalData " + tableName);
        if (tableName.equals("CLASSSTRUCTURE")) {
            if (!struc.isCurrentDataNull("HIERARCHYPATH") ) {
        		  // The parent path is the text before the last " \ " separator. For example,
        		  // "PUMP \ CENTRIFUGAL \ SMALL" gives "PUMP \ CENTRIFUGAL". A top-level path has
        		  // no separator and yields null, so no parent is set.
        		  String parentHierarchyPath = getParentClassPath(struc.getCurrentData("HIERARCHYPATH"));
        		  if ( parentHierarchyPath != null ) {
                      MboRemote classStructure = getClassStructureMbo(parentHierarchyPath);
                      // The parent must already exist. Otherwise the message fails with
                      // parenthierarchydoesnotexist instead of creating an orphan.
                      if ( classStructure == null ) {
                      	String[] params = {parentHierarchyPath};
                      	throw new MXApplicationException("iface", "parenthierarchydoesnotexist", params);
                      }	
                      String classStructureId = classStructure.getString("classstructureid");

                      if (INTEGRATIONLOGGER.isDebugEnabled()) {
                          INTEGRATIONLOGGER.debug("Got parent classStructureId:"  + classStructureId);
                      }
        		  
                      // The parent is only written when it differs, so an unchanged parent is not
                      // marked as modified.
                      if (!classStructureId.equals(mbo.getString("parent"))) {
                          mbo.setValue("parent", classStructureId, 38L );
                       }
                      
                  }
        	}

            // The classification description is only updated on existing records. A record still
            // to be added is skipped.
            if (!struc.isCurrentDataNull("CLASSIFICATIONDESC") && !mbo.toBeAdded()) {
                MboRemote classificationMbo = ((ClassStructureRemote) mbo).getClassificationMbo();
                // With no linked classification record, the supplied description is ignored.
                if (classificationMbo != null) {
                    String classDesc = struc.getCurrentData("CLASSIFICATIONDESC");
                    classificationMbo.setValue("description", classDesc, 38L );
                } 
            }
        }
        INTEGRATIONLOGGER.debug("Leaving setAdditionalData " + tableName);
    }

    /**
    *retrieve MboRemote defined through the hierarchy path.
    */
    private MboRemote getClassStructureMbo( String hierarchyPath ) throws MXException, RemoteException {
        
        if (INTEGRATIONLOGGER.isDebugEnabled()) {
            INTEGRATIONLOGGER.debug("HierarchyPath=" + hierarchyPath);
        }
        
        final AssetCatalogServiceRemote assetCatalogSvc = (AssetCatalogServiceRemote)MXServer.getMXServer().lookup("ASSETCATALOG");
        MboRemote classStructure = assetCatalogSvc.getClassStructureFromPath(getUserInfo(), hierarchyPath);
        //before we do anything with this we should check if there are duplicate cases for this hierarchy.
        if ( classStructure != null && classStructure.getThisMboSet().count() > 1 ) {
            int hierPathCount = 0;
            MboRemote tempClassStr = null;
            int index = 0;
            // getMbo returns null past the last row, which ends the loop.
            while ( (tempClassStr = classStructure.getThisMboSet().getMbo(index)) != null ) {
                String theHierarchy = ((ClassStructure)tempClassStr).getHierarchyPath();
                //hierarchy paths are compared without regard to case.
                if ( theHierarchy.equalsIgnoreCase(hierarchyPath) ) ++hierPathCount;
                ++index;
            }

            if ( hierPathCount > 1 ) {
        	    String[] params = {hierarchyPath};
        	    throw new MXApplicationException("iface", "devsamehierarchyexist", params);
            }

        }

        return classStructure;
    }

    private String getParentClassPath( String hierarchyPath ) {
    	// The separator includes the surrounding spaces, so a backslash without spaces around it
    	// is not treated as a level break.
    	int i = hierarchyPath.lastIndexOf( " \\ ");
    	
    	if ( i == -1 ) return null;
    	
    	return hierarchyPath.substring(0, i);
    }

    /**
    * Retrieve the target mboset.  Also set the structure to have classStructureId be the same
    * as the found case for easier processing downstream.
    */
    @Override
    public MboSetRemote createMboSet(boolean primaryMbo, MboRemote parentMbo, MicSetInfo micInfo,
                                   String processTable) throws MXException, RemoteException
    {   
        
        MboRemote classStructure = null;

        if (processTable.equals("CLASSSTRUCTURE")) {
            	// The hierarchy path is the only key used to find the record, so it is required.
            	if ( struc.isCurrentDataNull("HIERARCHYPATH") ) {
                throw new MXApplicationException("iface", "needhierarchypath");
            }

            classStructure = getClassStructureMbo( struc.getCurrentData("HIERARCHYPATH") );
                
            // When the path matches, that record becomes the target. Its id is copied into the
            // structure so later processing treats the message as an update, not an add.
            if (classStructure != null  ) {
                mbo = classStructure;
                struc.setCurrentData("classstructureid", mbo.getString("classstructureid"));
                
                return classStructure.getThisMboSet();
            }

            // When there is no match, any incoming id is cleared so the superclass creates a new
            // record instead of matching on it.
            struc.setCurrentDataNull("CLASSSTRUCTUREID");
        } 

        return super.createMboSet(primaryMbo, parentMbo, micInfo, processTable);
    }
    
}

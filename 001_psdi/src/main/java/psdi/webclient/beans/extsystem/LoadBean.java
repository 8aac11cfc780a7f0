/*
 * Loads an uploaded file into an external system's inbound interface, or previews that load, from
 * a dialog. initialize refuses to open while the parent set or its owning MaxExtSystem record has
 * unsaved changes. loadData reads the multipart upload into memory and passes it to importData on
 * the parent record. It also passes the dialog's file type, delimiter, text qualifier and preview
 * and extract flags. It then reports the outcome as text in the warningmsg field for a preview, or
 * as session warnings for a real load. A preview also fires previewresults, may open the extract
 * file for download, and closes the dialog.
 */
package psdi.webclient.beans.extsystem;

import java.io.ByteArrayInputStream;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import psdi.iface.app.extsystem.MaxExtIfaceInRemote;
import psdi.iface.load.FileLoaderImpl;
import psdi.iface.mic.MicUtil;
import psdi.iface.mos.IfaceColumnInfo;
import psdi.iface.mos.MosDetailInfo;
import psdi.iface.mos.MosInfo;
import psdi.iface.mos.ObjectStructureCache;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.ControlInstance;
import psdi.webclient.system.controller.MPFormData;
import psdi.webclient.system.controller.WebClientEvent;
import psdi.webclient.system.runtime.WebClientRuntime;

public class LoadBean extends DataBean
{
	public LoadBean()
	{
	} 

	/**
	 * Runs the base setup first so parent is available, then stops the dialog when the parent set,
	 * or an owning MaxExtSystem record, still has pending changes, so the import never runs
	 * against unsaved data.
	 */
	protected void initialize() throws MXException, RemoteException
	{
		super.initialize();
		
		MboSetRemote parentMboSet = parent.getMboSet();
		MboRemote parentMbo = parentMboSet.getOwner();
		if(parentMboSet.toBeSaved() || (parentMbo != null 
				&& parentMbo.getName().equalsIgnoreCase("MaxExtSystem") && parentMbo.toBeSaved()))
			throw new MXApplicationException("iface", "extsys_save_continue");		
	}

	/**
	 * The cast requires this bean's set to be non-persistent; executing it runs the load, after
	 * which the current dialog is closed with a dialogclose event.
	 */
	public int load() throws MXException, RemoteException
	{		
        ((psdi.mbo.NonPersistentMboSetRemote)getMboSet()).execute();

        WebClientRuntime.sendEvent(new WebClientEvent("dialogclose", app.getCurrentPageId(), null, clientSession));
        return 1;
	}

	/**
	 * When the request is not multipart nothing is imported and ispreview stays false, so the
	 * method only handles pending warnings and returns 1.
	 */
	public int loadData() throws MXException
	{	
		boolean ispreview = false;
		boolean isFileExtract = false; 
		FileLoaderImpl fileLoaderImpl = null;
		ByteArrayInputStream btIn = null;
		MPFormData mpData = null;
		String message = "";

		HttpServletRequest request = clientSession.getRequest();

		String fName = null;
		// Check if the form has many parts
		if (MPFormData.isRequestMultipart( request))
		{
			try
			{
				WebClientEvent wce = clientSession.getCurrentEvent();
				ControlInstance uploadfileControl = wce.getSourceControlInstance();
				String maxfilesize = uploadfileControl.getProperty("maxfilesize");
				// maxfilesize comes from the upload control; a missing or non-numeric value makes
				// parseInt throw, which lands in the catch below with fName still null and gives
				// the generic import_process_error.
				mpData = new MPFormData(request, Integer.parseInt(maxfilesize));

				//get the filename user input
				fName = mpData.getFileName();
				
				// This is added just to make the user sees what was the parameter they select. 
				this.getMbo().setValue("filename", fName);
				
				// -- Get the file output stream
				byte[] fileBytes = mpData.getFileOutputStream().toByteArray();
				//-- Set to ByteArrayInputStream so it can be read repeatedly
				btIn = new ByteArrayInputStream(fileBytes);

				String type = getMbo().getString("filetype");
				String delimiter = getMbo().getString("delimiter");
				ispreview = getMbo().getBoolean("ispreview");
				isFileExtract = getMbo().getBoolean("isfileextract");
				String qualifier = getMbo().getString("textqualifier");
				//This is the place to call the importData function
				MaxExtIfaceInRemote ifaceIn = (MaxExtIfaceInRemote) parent.getMbo();
				fileLoaderImpl = ifaceIn.importData( btIn ,  type,  delimiter, ispreview,
						getMbo(),  isFileExtract,  fName, qualifier);
				btIn.close();
				
				// Success messages are built only when the import left no warnings on the dialog's
				// set; otherwise those warnings are reported instead.
				if (!this.getMbo().getThisMboSet().hasWarnings()){
					if (ispreview)
					{
						String[] parms = new String[1];
						parms[0] = fName;
                        MXException caughtException = new MXApplicationException("iface", "preview_successful",parms); 
                        message +=clientSession.getMessage(caughtException); 
                        if(MicUtil.INTEGRATIONLOGGER.isInfoEnabled()) 
                        {
                            MicUtil.INTEGRATIONLOGGER.info(message); 
                        }
                        getMbo().setValue("warningmsg", message);    
					}
					else
					{
						String[] parms = new String[1];
						parms[0] = fName;
						MXException caughtException = new MXApplicationException("iface", "successfully_processed_to_q",parms);
                        if(MicUtil.INTEGRATIONLOGGER.isInfoEnabled())
                        {
                            MicUtil.INTEGRATIONLOGGER.info(caughtException.getMessage());
                        }
						clientSession.addWarning(caughtException);						
					}
				}
				else
				{
						if (ispreview)
					    {
					    	//add warnings 
							message = WebClientRuntime.createStatusText(this.getMbo().getThisMboSet().getWarnings(), clientSession);
							if(MicUtil.INTEGRATIONLOGGER.isInfoEnabled())
								MicUtil.INTEGRATIONLOGGER.info(message);
                                				
	                        // Then set the value to the msg. 
	                        getMbo().setValue("warningmsg", message);
	                    }
						else
						{
							// For a real load the set's warnings are queued on the session and
							// shown by handleMXWarnings at the end of this method.
							clientSession.addMXWarnings(((psdi.mbo.MboSet) this.getMbo().getThisMboSet()).getWarnings());
						}
				}
			}
			catch (Exception e)
			{
				try
				{
					// In a preview, warnings gathered before the failure are kept and the error
					// text is appended after a newline.
					if (ispreview)
					{
						if (this.getMbo().getThisMboSet().hasWarnings())
						{
							message = WebClientRuntime.createStatusText(this.getMbo().getThisMboSet().getWarnings(), clientSession);
						}
					}
						
                    MXException inException = null;
					
					if (fName == null)
					{
						inException = new MXApplicationException("iface", "import_process_error", e);
						message += "\n" + clientSession.getMessage(inException);
					}
					else if (fName != null && !fName.trim().equalsIgnoreCase(""))
					{
						String[] parms = new String[1];
						parms[0] = fName;
						inException = new MXApplicationException("iface", "fileimport_process_error",parms, e);							
						message += "\n" + clientSession.getMessage(inException);
					}
						
					// A preview keeps the error in warningmsg so the preview page can still be
					// shown; a real load rethrows it to the caller.
					if (ispreview)
					{
						getMbo().setValue("warningmsg", message);
					}
					else
					{
						throw inException;
					}
                    
				}
				catch (Exception ee)
				{
					// Only MXException leaves this method from here; any other failure while
					// building the message is printed and processing continues to the preview
					// step.
					if ( ee instanceof MXException)
					{
						throw (MXException)ee;
					}
					else
					{						
						e.printStackTrace();
					}
				}
			}
			finally
			{
				//This block will always be execute no matter we get into catch block or not.						
				try
				{
					// btIn may already have been closed in the try block; closing a
					// ByteArrayInputStream again has no effect.
					if (btIn != null) btIn.close();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}

		if (ispreview)
		{
			String pageid = app.getCurrentPageId();
			WebClientEvent event = new WebClientEvent("previewresults", pageid, null, clientSession);
			WebClientRuntime.sendEvent(event);
			
			try
			{
				// The extract output name becomes a path under the extract folder for this system
				// and lower-cased file type, e.g. system EXT1, type XML and file out.xml give
				// ../intdownload/errorextract/EXT1/xmlfiles/out.xml.
				if (ispreview && isFileExtract && fileLoaderImpl != null)
				{
					String fileName = fileLoaderImpl.getExtractOutputFile();
					if (fileName != null && fileName.trim().length() > 0)
					{
						String type = getMbo().getString("filetype").toLowerCase();
						String extsysName = parent.getMbo().getString("extsysname");
						String url = "../intdownload/errorextract/" + extsysName + "/" + type + "files" + "/" +  fileLoaderImpl.getExtractOutputFile();
						clientSession.getCurrentApp().openURL(url, true);
					}
				}
			}
			catch (Exception ge)
			{
				// MX errors propagate; anything else is logged to the integration logger so the
				// dialog is still closed below.
				if (ge instanceof MXException)
					throw (MXException)ge;
				else
					MicUtil.INTEGRATIONLOGGER.error(ge.getMessage(), ge);										
			}
			// close the load page after showing preview results
			WebClientRuntime.sendEvent(new WebClientEvent("dialogclose", pageid, null, clientSession));
		}
		// handle the MXWarnings before returning from load action
		clientSession.handleMXWarnings(false);
		return 1;
	}
	
    /**
     * Given the MOS name, generate a list of the interface columns of all of its MOS details
     * @param psdiObjectDataSrc
     * @return
     */
    private List <IfaceColumnInfo>getColumnsForIfaceTable(String psdiObjectDataSrc) throws MXException 
    {
        // Columns are gathered detail by detail in the structure's detail order, and within a
        // detail in the order of its columns map's key set.
        MosInfo mInfo = ObjectStructureCache.getInstance().getMosInfo(psdiObjectDataSrc);
        List<MosDetailInfo> mosDetList = mInfo.getMosDetailList();
        List<IfaceColumnInfo> ifaceColsList = new ArrayList<IfaceColumnInfo>();
        int cnt = mosDetList.size();
        for(int i = 0; i < cnt; i++)
        {
            MosDetailInfo mosDet = (MosDetailInfo) mosDetList.get(i);
            Map<String, IfaceColumnInfo> cols = mosDet.getColumns();
            Set<String> set = cols.keySet();
            for(String colName : set)
            {
                ifaceColsList.add(cols.get(colName));
            }
        }
        return ifaceColsList;
       
    }	
}

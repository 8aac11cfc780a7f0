/*
 * Feeds XML documents produced by a splitter, one at a time, to a single FileLoaderProcess, and
 * can resume after the last recorded position. splitStart runs first: for non-client imports it
 * reads a saved index from the recovery service into startIndex. splitPerformed skips splits below
 * that index and processes the rest. For non-client imports it also saves the next index after
 * each success. splitEnd commits a client import that is not a preview, or for a preview extract
 * with errors merges temp files into the file returned by getExtractOutputFile, and always closes
 * and cleans up the loader.
 */
package psdi.iface.load;

import java.rmi.RemoteException;
import java.util.List;

import org.jdom.Document;

import psdi.iface.mic.EnterpriseServiceCache;
import psdi.iface.mic.EnterpriseServiceInfo;
import psdi.iface.mic.ExtSystemInfo;
import psdi.iface.mic.MaxExtIfaceInInfo;
import psdi.iface.mic.MicUtil;
import psdi.iface.stax.XMLSplitListener;
import psdi.mbo.MboRemote;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXSystemException;
import psdi.util.logging.MXLogger;

public class DefaultInboundXMLSplitter implements XMLSplitListener
{
	
	/**
	 * When true, recovery is neither read nor written, and splitEnd commits unless previewing.
	 */
	boolean fromClientImport = false;
	ExtSystemInfo extSysInfo;
	MaxExtIfaceInInfo extIfaceInInfo;
	boolean ispreview;
	FileLoaderProcess flp; 
	String errorMsg = null;
	RecoveryService recoveryService;	
	/**
	 * First split index to process; lower indexes were handled by an earlier run, and the default
	 * 0 processes every split.
	 */
	int startIndex = 0;
	private MboRemote nPMbo;
	private static final MXLogger integrationLogger = MicUtil.INTEGRATIONLOGGER;
	private boolean isFileExtract = false;
	private String fileName = null,filetype=null;
	String extractOutputFile = null;
		
	/**
	 * DefaultInboundXMLSplitter class constructor .
	 * @param fromClient
	 * @throws MXException
	 */
	public DefaultInboundXMLSplitter(ExtSystemInfo extInfo, MaxExtIfaceInInfo extInInfo, boolean preview,
			boolean fromClient, RecoveryService recService, MboRemote npMbo,boolean isFileExtract, String fileName,String processOwner)
                        throws MXException 
	{
		this.fromClientImport = fromClient;
		this.extSysInfo = extInfo;
		this.extIfaceInInfo = extInInfo;
		this.ispreview = preview;
		this.recoveryService = recService;
		this.nPMbo = npMbo;
		this.isFileExtract = isFileExtract;
		this.filetype = "XML";
		this.fileName = fileName;
		// One loader is shared by all splits; the three nulls sit where FlatFileLoaderImpl passes
		// its delimiter, text qualifier and column header.
		this.flp = new FileLoaderProcess(this.extSysInfo, this.extIfaceInInfo, this.ispreview, this.fromClientImport, this.isFileExtract, this.filetype,fileName, null, null,null,processOwner);
	}
	public void splitStart() throws MXException 
	{
		try {
			if(!fromClientImport ) 
			{
				boolean recoveryExists = recoveryService.startRecovery();
				if (recoveryExists) 
				{	

					String recLine = recoveryService.readRecoveryUnit();
					if (recLine != null && !(recLine.trim().equalsIgnoreCase("")))
					{
						// A saved "5" makes splits 0 to 4 be skipped; non-numeric text throws here
						// and is rethrown below as MXSystemException.
						this.startIndex = Integer.parseInt(recLine);
					}
				}
			}
		} catch(Exception e) {
			if (integrationLogger.isInfoEnabled())
			{
				integrationLogger.info(e.getMessage(),e);
			}
			throw new MXSystemException("system", "major", e);
		}
	}
	public boolean splitPerformed(byte[] splitXMLData, int splitIndex) throws MXException {
		
			try
			{
				// Skipped splits still return true, so splitting carries on to later documents.
				if(splitIndex >= this.startIndex)
				{
					this.flp.processData(splitXMLData,splitIndex,nPMbo);
					if(!fromClientImport ) 
					{
						// Stores the next index to process, written only after processData
						// returns, so after split 4 succeeds a restart begins at 5 and a failing
						// split is retried.
						recoveryService.writeRecoveryUnit(String.valueOf(splitIndex+1));
					}
				}
				return true;
			}
			catch(Exception e)
			{
				e.printStackTrace();
				if (e instanceof MXException) 
				{
					if (integrationLogger.isInfoEnabled())
					{	
						integrationLogger.info(e.getMessage(),e);
					}
					throw (MXException) e;
				}
				// Other exceptions are wrapped with the index in front, so index 3 failing with
				// "bad" gives the parameter "3. bad".
				String[] params = new String[] { String.valueOf(splitIndex) + ". " + e.getMessage() };
				if (integrationLogger.isInfoEnabled())
				{
					integrationLogger.info("Error processing inbound transaction Document " + params[0] + ". " + e.getMessage(), e);
				}
				throw new MXApplicationException("iface", "import_xml_processing_error", params, e);
			}
	
	}

	@Override
	public void splitEnd() throws MXException {
		try
                        {
                // Only a client import that is not a preview commits; preview runs never commit.
                if(this.fromClientImport && !this.ispreview)
                    {
                         this.flp.commit();
                         this.flp.close();
                    }
                    else if(this.ispreview && this.isFileExtract)
                    {
                            //If its a extraction or if validation error has occured
                        String extSysName = this.extIfaceInInfo.getExtSysName();
                        List<String> tempFiles = this.flp.getTempFiles();
                        Document masterDoc = flp.getMasterDoc();

                        // With no failed split the master document is dropped and no extract is
                        // made, leaving extractOutputFile null.
                        if(!flp.isErrorOccured())
                        {
                            //If validation for all the lines was successful.
                            //Also need to perform clean-up for temp-files
                            masterDoc = null;
                        }                        
                        else
                        {
                            String entSrvcName = this.extIfaceInInfo.getInterface();
                            EnterpriseServiceInfo esInfo = EnterpriseServiceCache.getInstance().getEnterpriseServiceInfo(entSrvcName);
                            String mosName = esInfo.getMosName();
                            String operation = esInfo.getMessageType();
                            // A pending master document is written to one more temp file so the
                            // merge below includes it.
                            if(masterDoc != null)
                            {
                                tempFiles.add(ErrorExtractor.writeExtractData(masterDoc, extSysName, entSrvcName, this.filetype, this.fileName, 
                                null, null, null, MXServer.getMXServer().getDate(), true));
                                masterDoc = null;
                            }  
                            this.extractOutputFile = ErrorExtractor.mergeFiles(tempFiles, extSysName, this.filetype, this.fileName, MXServer.getMXServer().getDate(), mosName, operation);
                        }
                    }						
                    
                   
			}
			catch(RemoteException r)
			{
				 // A RemoteException is logged but not rethrown, so splitEnd returns normally.
				 MicUtil.INTEGRATIONLOGGER.error(r.getMessage(),r);
			}
			finally
			{
					// Runs on every path, including after an exception, so the loader is always
					// closed and its cleanup called.
					this.flp.close();
					this.flp.processCleanup();
			}
	
	}
	
	/**
	 * Null unless a preview extract ran and errors occurred.
	 */
	public String getExtractOutputFile() {
		return extractOutputFile;
	}
	

}

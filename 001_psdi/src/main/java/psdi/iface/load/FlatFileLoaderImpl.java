/*
 * Loads a delimited flat file by turning each record into an XML document and passing it to a
 * FileLoaderProcess, with restart support from a recovery service. processFlatData takes the
 * external system and enterprise service from its arguments or from the file itself, checks that
 * the object structure supports flat files, validates, then loops over the records. After each
 * processed record on non-client runs, the parser's current line is saved so a rerun resumes
 * there. At the end a client import is committed, or a preview extract with errors yields a merged
 * error file in extractOutputFile. On failure in preview the document counts on the given record
 * are cleared.
 */
package psdi.iface.load;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Document;

import psdi.iface.intertables.FlatFileRowSet;
import psdi.iface.intertables.FlatToXMLConverter;
import psdi.iface.mic.EnterpriseServiceCache;
import psdi.iface.mic.EnterpriseServiceInfo;
import psdi.iface.mic.MicUtil;
import psdi.iface.mos.MosInfo;
import psdi.iface.mos.ObjectStructureCache;
import psdi.mbo.MboRemote;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXSystemException;
import psdi.util.logging.MXLogger;

public class FlatFileLoaderImpl extends FileLoaderImpl {

	
	private static final MXLogger integrationLogger = MicUtil.INTEGRATIONLOGGER;
	/**
	 * Field separator, passed to the parser, the loader process and the error extract.
	 */
	private String delim = null;
	private String textQualifier = null;
	private String processOwner =null;

	/**
	 * FlatFileLoaderImpl class constructor .
	 * @param preview
	 * @param fromClient
	 * @throws MXException
	 */
	public FlatFileLoaderImpl(boolean preview, boolean fromClient,
			String delimiter, String textQualifier, boolean isFileExtract, String fileName,String processOwner) throws MXException, RemoteException 
	{
		super(preview, fromClient, isFileExtract, fileName);
		this.filetype = "FLAT";
		this.delim = delimiter;
		this.textQualifier = textQualifier;
		this.processOwner = processOwner;
	}

	/* To process incoming input stream data and generate corresponding xml
	 * data per flatfile line.Each line in flat file corresponds to one
	 * document (logical unit of work)
	 * @param inStream
	 * @param extSystemName
	 * @param entServiceName
	 * @param recoveryService
	 * @throws MXException
	 */
	public void processFlatData(InputStream inStream, String extSystemName,
			String entServiceName,RecoveryService recoveryService, MboRemote npMbo) throws MXException 
	{
		FlatFileParser parser = null;
		// Set by either catch block; combined with the preview flag in finally to decide whether
		// to clear the counts.
		boolean nonDataError = false;
		FileLoaderProcess flp=null;
		try
		{
			BufferedReader reader = new BufferedReader(new InputStreamReader(inStream,"UTF-8"));
			int startIndex = 0;
			if(!fromClient ) 
			{
				boolean recoveryExists = recoveryService.startRecovery();
				if (recoveryExists) 
				{	
					
					String recLine = recoveryService.readRecoveryUnit();
					if (recLine != null && !(recLine.trim().equalsIgnoreCase(""))) 
					{
						// The parsed number becomes the parser's starting position; non-numeric
						// text throws a non-MXException and ends as import_flat_processing_error.
						startIndex = Integer.parseInt(recLine);
					}
				}
			}

			parser = new FlatFileParser(reader,this.delim,startIndex);
			// If either argument is null, both are taken from the parser, so a non-null argument
			// is overwritten too.
			if(extSystemName == null || entServiceName == null) 
			{
				extSystemName = parser.getExtSysName();
				entServiceName = parser.getInterface();
			}
			if(extSystemName == null) 
			{
				MicUtil.INTEGRATIONLOGGER.error("");
				throw new MXApplicationException("iface","nosysteminflatfile");
			}
			if(entServiceName == null) 
			{	
				MicUtil.INTEGRATIONLOGGER.error("");
				throw new MXApplicationException("iface","noifaceinflatfile"); 
			}

			EnterpriseServiceCache entServCache = EnterpriseServiceCache.getInstance();
			EnterpriseServiceInfo srvInfo = entServCache.getEnterpriseServiceInfo(entServiceName);
			ObjectStructureCache objstrCache = ObjectStructureCache.getInstance();
			
			MosInfo mInfo = objstrCache.getMosInfo(srvInfo.getMosName());
			// Equivalent to rejecting when flat files are unsupported or an alias conflict exists.
			if(!mInfo.isFlatSupported() || (mInfo.isFlatSupported() &&  mInfo.hasAliasConflict()))
			{
				String[] params = {srvInfo.getMosName()};
				throw new MXApplicationException("iface", "noflatoraliasexists",params); 
			}						
			this.validate(extSystemName,entServiceName);
						
			// The first record is read before the loader exists; if it is null the loop is skipped
			// but commit or extract handling below still runs.
			List lstOneRecord = parser.nextRecord();			
			flp = new FileLoaderProcess(this.extInfo, this.extInInfo, this.ispreview, this.fromClient, this.isFileExtract, this.filetype,
					this.fileName, this.delim, this.textQualifier, parser.getColHeader(),processOwner);
			while(lstOneRecord != null) {
				// Each record is wrapped as a single-row row set in a one-element list, so each
				// conversion yields exactly one XML document.
				FlatFileRowSet rowSet = new FlatFileRowSet(lstOneRecord.iterator());
				List lst = new ArrayList();
				lst.add(rowSet);
				FlatToXMLConverter xmlConverter = new FlatToXMLConverter(lst,extInInfo.getInterface(),parser.getAction(),parser.getTransLanguage());
				byte[] btxml = xmlConverter.convert();			
				flp.processData(btxml,parser.getCurrentLine(), npMbo);				
				if(!fromClient ) 
				{	
					// Saves the parser's current line itself, not plus one, and this value is
					// handed back to the parser as startIndex on a restart.
					recoveryService.writeRecoveryUnit(String.valueOf(parser.getCurrentLine()));
				}				
				lstOneRecord = parser.nextRecord();
			}
			// Only a client import that is not a preview commits; other runs leave the work
			// uncommitted.
			if(this.fromClient && !this.ispreview)
			{
		           flp.commit();
		           flp.close();
			}
			else if(this.ispreview && this.isFileExtract)
			{
				//If its a extraction or if validation error has occured
				String extSysName = this.extInInfo.getExtSysName();
				List<String> tempFiles = flp.getTempFiles();
				Document masterDoc = flp.getMasterDoc();
				// With no failed record the master document is dropped, no extract is made and
				// extractOutputFile stays as it was.
				if(!flp.isErrorOccured())
				{
					//If validation for all the lines was successful.
					//Also need to perform clean-up for temp-files
					masterDoc = null;
				}
				else
				{
					String entSrvcName = this.extInInfo.getInterface();
					EnterpriseServiceInfo esInfo = EnterpriseServiceCache.getInstance().getEnterpriseServiceInfo(entSrvcName);
					String mosName = esInfo.getMosName();
					String operation = esInfo.getMessageType();
					if(masterDoc != null)
					{
						// Unlike the XML splitter, the delimiter, qualifier and column header are
						// passed here, alongside the pending master document added as one more
						// temp file.
						tempFiles.add(ErrorExtractor.writeExtractData(masterDoc, extSysName, entSrvcName, this.filetype, this.fileName, 
						this.delim, this.textQualifier, parser.getColHeader(), MXServer.getMXServer().getDate(), true));
						masterDoc = null;
					}                      
					extractOutputFile = ErrorExtractor.mergeFiles(tempFiles, extSysName, this.filetype, this.fileName, MXServer.getMXServer().getDate(),
							mosName, operation);
				}
			}
		}
            	catch(IOException e) {
			// For example, a read failure from the UTF-8 reader; reported as a system error rather
			// than a line error.
			nonDataError = true;
			if (integrationLogger.isInfoEnabled()) 
			{
				integrationLogger.info(e.getMessage(), e);
			}
			throw new MXSystemException("iface", "ioerror", e);
		}
		catch(Exception ee) {
			nonDataError = true;
			ee.printStackTrace();
			if (integrationLogger.isInfoEnabled()) 
			{
				integrationLogger.info(ee.getMessage(), ee);
			}
			if (ee instanceof MXException) 
			{
				if (((MXException) ee).getErrorKey().equalsIgnoreCase("import_mx_processing_error")) 
				{
					throw (MXException) ee;
				}
				String[] params = new String[] {String.valueOf(parser == null ? 0 : parser.getCurrentLine() + 1)};
				if (integrationLogger.isInfoEnabled()) 
				{
					integrationLogger.info("Error processing inbound flat file line " + params[0] + ee.getMessage(), ee);
				}
				throw new MXApplicationException("iface", "import_flat_parsing_error", params , ee);
			}
			else {
				throw new MXApplicationException("iface", "import_flat_processing_error",ee);
			}
		}

		finally
		{
			// flp is null when the failure came before the loader was created, so there is nothing
			// to close.
			if(flp != null) {
				flp.close();
				flp.processCleanup();
			}
			// Any exception in a preview run nulls the three count fields; a failure while doing
			// so is only logged, so the original exception still propagates.
			if(nonDataError & this.ispreview)
			{
			try 
			{
					npMbo.setValueNull("totaldoc");
					npMbo.setValueNull("validdoc");
					npMbo.setValueNull("invaliddoc");
			}
			catch(Exception xx) 
			{
				if (integrationLogger.isInfoEnabled()) 
				{
					integrationLogger.info(xx.getMessage(), xx);
				}
			}
			}
		}
	}
        
        
}

package psdi.iface.load;

import java.io.File;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

import psdi.iface.mic.ExtSystemInfo;
import psdi.iface.mic.MaxExtIfaceInInfo;
import psdi.iface.mic.MicService;
import psdi.iface.mic.MicUtil;
import psdi.iface.util.XMLUtils;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.txn.MXTransaction;
import psdi.txn.Transactable;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * Applies the documents of a file load one by one, each in a transaction of its own, so a
 * document in error is reported and the others still load. The failed documents are reported as
 * warnings of the set of the load record (npMbo) and, for an extract, collected in the master
 * document (&lt;ERRORS&gt;&lt;DOC index error&gt;document&lt;/DOC&gt;...), which is written to a
 * part file every 100 errors. In preview each document is processed and saved, then rolled
 * back.
 */
public class FileLoaderProcess {

	/**
	 * Failed documents collected in the master document before it is written as a part file.
	 */
	private static final int PART_SIZE = 100;

	private ExtSystemInfo extInfo;
	private MaxExtIfaceInInfo extInInfo;
	private boolean preview;
	private boolean fromClient;
	private boolean extract;
	private String filetype;
	private String fileName;
	private String delim;
	private String qualifier;
	private String[] colHeader;
	private UserInfo userInfo;
	private int total;
	private int valid;
	private int invalid;
	private boolean errorOccured;
	private Document masterDoc;
	private List<String> tempFiles = new ArrayList<String>();
	private MboRemote loadMbo;
	private boolean closed;

	public FileLoaderProcess(ExtSystemInfo extInfo, MaxExtIfaceInInfo extInInfo, boolean preview, boolean fromClient, boolean extract, String filetype,
			String fileName, String delim, String qualifier, String[] colHeader, String processOwner) throws MXException {
		this.extInfo = extInfo;
		this.extInInfo = extInInfo;
		this.preview = preview;
		this.fromClient = fromClient;
		this.extract = extract;
		this.filetype = filetype;
		this.fileName = fileName;
		this.delim = delim;
		this.qualifier = qualifier;
		this.colHeader = colHeader;
		try {
			// Without a process owner, the documents are applied as a new user of MIC.
			userInfo = processOwner == null ? mic().getNewUserInfo() : new UserInfo(processOwner);
		} catch (RemoteException e) {
			throw new MXApplicationException("system", "remoteexception", e);
		}
	}

	private static MicService mic() throws MXException, RemoteException {
		return (MicService) MXServer.getMXServer().lookup("MIC");
	}

	/**
	 * Applies one document (index: its number or line in the file).
	 */
	public void processData(byte[] data, int index, MboRemote npMbo) throws MXException, RemoteException {
		// Kept for reportError and setCounts.
		loadMbo = npMbo;
		total++;
		// A new transaction per document, so a failure undoes only that document.
		MXTransaction txn = new MXTransaction();
		// In preview, PreviewRollback fails the save after the writes, so nothing is kept.
		if (preview)
			txn.add(new PreviewRollback());
		try {
			mic().processExternalData(data, extInInfo.getInterface(), extInfo.getName(), userInfo, txn);
			valid++;
		} catch (MXException e) {
			// In preview, previewrollback is the expected end of a document that otherwise passed,
			// so it counts as valid; any other error is a real one.
			if (preview && "previewrollback".equals(e.getErrorKey()))
				valid++;
			else
				reportError(data, index, e);
		}
		// Preview updates the counts after every document; otherwise only commit sets them.
		if (preview)
			setCounts();
	}

	private void reportError(byte[] data, int index, MXException e) throws MXException, RemoteException {
		invalid++;
		errorOccured = true;
		if (MicUtil.INTEGRATIONLOGGER.isInfoEnabled())
			MicUtil.INTEGRATIONLOGGER.info("Document " + index + " of " + fileName + " was not loaded: " + e.getMessage(), e);
		if (loadMbo != null)
			((MboSet) loadMbo.getThisMboSet()).addWarning(new MXApplicationException("iface", "import_record_error",
					new Object[] { String.valueOf(index), e.getMessage() }, e));
		if (extract) {
			if (masterDoc == null)
				masterDoc = new Document(new Element("ERRORS"));
			Element doc = new Element("DOC");
			doc.setAttribute("index", String.valueOf(index));
			// Falls back to the error key when the exception has no message.
			doc.setAttribute("error", e.getMessage() == null ? e.getErrorKey() : e.getMessage());
			// The root of the document is moved under DOC, the layout that ErrorExtractor reads.
			doc.addContent((Element) XMLUtils.convertBytesToDocument(data).getRootElement().detach());
			masterDoc.getRootElement().addContent(doc);
			// At 100 documents the part is written and the next error starts a new master; fewer
			// than 100 stay here for the caller through getMasterDoc.
			if (masterDoc.getRootElement().getChildren().size() >= PART_SIZE) {
				tempFiles.add(ErrorExtractor.writeExtractData(masterDoc, extInfo.getName(), extInInfo.getInterface(), filetype, fileName, delim,
						qualifier, colHeader, MXServer.getMXServer().getDate(), false));
				masterDoc = null;
			}
		}
	}

	/** The counts of documents go onto the load record when it has them. */
	private void setCounts() throws MXException, RemoteException {
		// Only load records whose set has a TOTALDOC attribute get counts.
		if (loadMbo != null && loadMbo.getThisMboSet().getMboSetInfo().getMboValueInfo("TOTALDOC") != null) {
			loadMbo.setValue("totaldoc", total, 11L);
			loadMbo.setValue("validdoc", valid, 11L);
			loadMbo.setValue("invaliddoc", invalid, 11L);
		}
	}

	/**
	 * Ends a load from the client: each document was committed with its own save, so what is
	 * left is to give the load record its final counts.
	 */
	public void commit() throws MXException, RemoteException {
		setCounts();
	}

	/** Ends the load; the summary goes to the log once. */
	public void close() throws MXException {
		// Later calls do nothing, so the summary is logged once.
		if (closed)
			return;
		closed = true;
		if (MicUtil.INTEGRATIONLOGGER.isInfoEnabled())
			MicUtil.INTEGRATIONLOGGER.info("Loaded " + fileName + ": " + total + " documents, " + valid + " valid, " + invalid + " in error");
	}

	/** Removes the part files of the error extract, which are merged by now. */
	public void processCleanup() throws MXException {
		// A part file that cannot be deleted is left behind without notice.
		for (String f : tempFiles)
			new File(f).delete();
		tempFiles.clear();
	}

	public List<String> getTempFiles() {
		return tempFiles;
	}

	public Document getMasterDoc() {
		return masterDoc;
	}

	public boolean isErrorOccured() {
		return errorOccured;
	}

	/**
	 * The last member of a preview transaction: after the documents' rows are validated and
	 * written, it fails the save, so that everything is rolled back.
	 */
	private static class PreviewRollback implements Transactable {

		public boolean validateTransaction(MXTransaction txn) {
			return true;
		}

		/**
		 * Throwing after the rows are written makes the transaction roll back; processData counts
		 * this key as a valid document.
		 */
		public void fireEventsAfterDB(MXTransaction txn) throws MXException {
			throw new MXApplicationException("iface", "previewrollback");
		}

		public void fireEventsBeforeDB(MXTransaction txn) {
		}

		public void saveTransaction(MXTransaction txn) {
		}

		public void commitTransaction(MXTransaction txn) {
		}

		public void fireEventsAfterDBCommit(MXTransaction txn) {
		}

		public void rollbackTransaction(MXTransaction txn) {
		}

		public void undoTransaction(MXTransaction txn) {
		}
	}
}

package psdi.iface.load;

import java.io.InputStream;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import psdi.iface.mic.EnterpriseServiceCache;
import psdi.iface.mic.EnterpriseServiceInfo;
import psdi.iface.mic.ExtSystemCache;
import psdi.iface.mic.ExtSystemInfo;
import psdi.iface.mic.MaxExtIfaceInInfo;
import psdi.iface.mos.ObjectStructureCache;
import psdi.iface.mos.StAXUtil;
import psdi.iface.stax.EventStAXSplitter;
import psdi.iface.stax.XPathExpression;
import psdi.mbo.MboRemote;
import psdi.util.MXException;

/**
 * Loads a file of inbound messages of an enterprise service of an external system. An XML file
 * (this class) is &lt;OperationStructure&gt;&lt;StructureSet&gt; with any number of primary objects;
 * each object becomes a document of its own and reaches the inbound processing by itself. In
 * preview the documents are checked and nothing is kept.
 */
public class FileLoaderImpl {

	/**
	 * Subclasses set their own file type.
	 */
	protected String filetype = "XML";
	protected boolean fromClient;
	protected boolean ispreview;
	protected boolean isFileExtract;
	protected String fileName;
	protected String extractOutputFile;
	protected ExtSystemInfo extInfo;
	protected MaxExtIfaceInInfo extInInfo;

	public FileLoaderImpl(boolean preview, boolean fromClient, boolean isFileExtract, String fileName) throws MXException, RemoteException {
		this.ispreview = preview;
		this.fromClient = fromClient;
		this.isFileExtract = isFileExtract;
		this.fileName = fileName;
	}

	/** Finds the external system and its enterprise service, which must be enabled. */
	protected void validate(String extSystemName, String entServiceName) throws MXException, RemoteException {
		extInfo = ExtSystemCache.getInstance().getExtSystemInfo(extSystemName);
		extInInfo = extInfo.getExtIfaceInInfo(entServiceName);
	}

	/** The file of the records in error of a preview with extract, null when there is none. */
	public String getExtractOutputFile() {
		return extractOutputFile;
	}

	/**
	 * Splits the XML file at its primary objects and loads each one.
	 */
	public void processXMLData(InputStream in, String extSystemName, String entServiceName, RecoveryService recoveryService, MboRemote npMbo,
			String processOwner) throws MXException, RemoteException {
		validate(extSystemName, entServiceName);
		EnterpriseServiceInfo es = EnterpriseServiceCache.getInstance().getEnterpriseServiceInfo(entServiceName);
		String ns = StAXUtil.getNamespace();
		List<QName> path = new ArrayList<QName>();
		// For example message type Sync and structure ABC give SyncABC, then ABCSet, then the
		// primary object, all in the namespace of StAXUtil.
		path.add(new QName(ns, es.getMessageType() + es.getMosName()));
		path.add(new QName(ns, es.getMosName() + "Set"));
		path.add(new QName(ns, ObjectStructureCache.getInstance().getMosInfo(es.getMosName()).getPrimaryMosDetailInfo().getObjectName()));
		DefaultInboundXMLSplitter listener = new DefaultInboundXMLSplitter(extInfo, extInInfo, ispreview, fromClient, recoveryService, npMbo,
				isFileExtract, fileName, processOwner);
		// Each element at the end of the path goes to the listener as a document of its own.
		new EventStAXSplitter(listener).split(in, new XPathExpression(path));
		// Read after the split so that it covers the errors of the whole file.
		extractOutputFile = listener.getExtractOutputFile();
	}
}

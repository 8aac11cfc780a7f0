package psdi.dm.pkg;

import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.util.Date;
import java.util.Enumeration;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValueInfo;
import psdi.mbo.StatefulMbo;
import psdi.mbo.StatusHandler;
import psdi.util.MXException;

/**
 * A migration package (DMPACKAGE) made from a package definition: its status and creation
 * progress, and its staged data.
 */
public class DMPackage extends StatefulMbo implements DMPackageRemote {

	public DMPackage(MboSet ms) throws RemoteException {
		super(ms);
	}

	protected StatusHandler getStatusHandler() {
		return new StatusHandler(this);
	}

	protected MboSetRemote getStatusHistory() throws MXException, RemoteException {
		return getMboSet("DMPKGSTATUS");
	}

	public String getStatusListName() {
		return "DMPACKAGESTATUS";
	}

	/**
	 * Sets the status and the creation progress and records both; staying in the same status
	 * only records the progress.
	 */
	public void changeStatus(String status, String progressStatus, Date date, String memo, long accessModifier) throws MXException, RemoteException {
		// The status and its history row change only when the new status differs, ignoring case.
		// The progress is set in either case.
		if (!status.equalsIgnoreCase(getString("status")))
			changeStatus(status, date, memo, accessModifier);
		setValue("prgstatus", progressStatus, 11L);
		// When the first history row is new in this transaction, as after the status change above,
		// it records the progress too.
		MboRemote last = getMboSet("DMPKGSTATUS").getMbo(0);
		if (last != null && last.toBeAdded())
			last.setValue("prgstatus", progressStatus, 11L);
	}

	/**
	 * Writes the records as XML documents of at most batchSize records each (all at once when it
	 * is 0) into staging rows of the given type; with changes, records to delete are marked so.
	 * Tells whether there was any record.
	 */
	public boolean writeMosToXML(String type, String defClass, String objectStructure, MboSetRemote records, boolean changes, int batchSize) throws MXException, RemoteException {
		MboSetRemote staging = getMboSet("DMPKGSTAGING");
		// Sequence numbers go on after the highest one already staged, so parts of later calls
		// follow earlier ones: with a highest value of 3, the next batches get 4, 5 and so on.
		int seq = (int) staging.max("seq");
		StringBuffer xml = new StringBuffer();
		int inBatch = 0;
		boolean any = false;
		MboRemote rec;
		for (int i = 0; (rec = records.getMbo(i)) != null; i++) {
			any = true;
			xml.append("<").append(rec.getName());
			if (changes && rec.toBeDeleted())
				xml.append(" action=\"Delete\"");
			xml.append(">");
			for (Enumeration e = rec.getThisMboSet().getMboSetInfo().getMboValuesInfo(); e.hasMoreElements();) {
				MboValueInfo mvi = (MboValueInfo) e.nextElement();
				// Only persistent attributes that have a value are written; null attributes are
				// left out of the record.
				if (!mvi.isPersistent() || rec.isNull(mvi.getAttributeName()))
					continue;
				String a = mvi.getAttributeName();
				// Values are escaped for use as element text.
				xml.append("<").append(a).append(">").append(escape(rec.getString(a))).append("</").append(a).append(">");
			}
			xml.append("</").append(rec.getName()).append(">");
			// ++inBatch is at least 1, so a batchSize of 0 never matches and all records go into
			// one part at the end. 250 records with batchSize 100 give parts of 100, 100 and 50.
			if (++inBatch == batchSize) {
				stage(staging, type, ++seq, xml, objectStructure, defClass, inBatch);
				xml.setLength(0);
				inBatch = 0;
			}
		}
		// This stages the last, partial batch. With no records nothing is staged.
		if (inBatch > 0)
			stage(staging, type, ++seq, xml, objectStructure, defClass, inBatch);
		return any;
	}

	private void stage(MboSetRemote staging, String type, int seq, StringBuffer records, String objectStructure, String defClass, int count) throws MXException, RemoteException {
		// The batch is wrapped in an element named after the object structure. The bytes are
		// UTF-8, which fillRecord decodes.
		String doc = "<" + objectStructure + ">" + records + "</" + objectStructure + ">";
		((DMPkgStagingRemote) staging.add()).fillRecord(type, seq, doc.getBytes(StandardCharsets.UTF_8), objectStructure, defClass, count);
	}

	static String escape(String s) {
		// "&" is replaced first, so the "&" of the entities added afterwards is not escaped twice.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** The set class bound to DMPACKAGE. */
	public static class Set extends MboSet {
		public Set(MboServerInterface ms) throws MXException, RemoteException {
			super(ms);
		}

		protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
			return new DMPackage(ms);
		}
	}
}

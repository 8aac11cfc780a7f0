/*
 * Makes Report the class of each member of the REPORT set, so every row it loads comes back as a
 * Report object.
 */
package psdi.app.report;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * Set of report definitions (REPORT).
 */
public class ReportSet extends MboSet {

	public ReportSet(MboServerInterface ms) throws MXException, RemoteException {
		super(ms);
	}

	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
		return new Report(ms);
	}
}

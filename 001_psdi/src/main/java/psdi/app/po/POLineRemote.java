package psdi.app.po;

import java.rmi.RemoteException;
import psdi.mbo.MboRemote;
import psdi.util.MXException;

/** A line of a purchase order. */
public interface POLineRemote extends MboRemote {
	/**
	 * True for SERVICE and STDSERVICE, judged by the internal line type.
	 */
	public boolean isServiceType() throws MXException, RemoteException;

	public boolean isServicePOLineByCost() throws MXException, RemoteException;

	/** { uninvoiced quantity, uninvoiced cost } of the line. */
	public double[] calculateUnInvoicedQtyCost() throws MXException, RemoteException;
}

/*
 * Declares four calls a remote client can make on a report definition: two yes-or-no checks on the
 * report, one check that takes a run type, and one that sets a read-only state.
 */
package psdi.app.report;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

/**
 * Remote interface of a report definition.
 */
public interface ReportRemote extends MboRemote {

	public boolean canLimitRecords() throws MXException, RemoteException;

	public boolean isLimitedType(String runType) throws MXException, RemoteException;

	public boolean isQuickPrintable() throws MXException, RemoteException;

	public void setFieldsReadOnly(boolean state) throws MXException, RemoteException;
}

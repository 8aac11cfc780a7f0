package psdi.server;

import java.rmi.RemoteException;

import psdi.util.MXException;

/**
 * Keeps the cron tasks of the server from starting while they are suspended (admin mode). This
 * server runs no cron task, so once suspended none is left running.
 */
public class CronTaskManager {

	private boolean suspended = false;

	public synchronized boolean isReadyForAdminMode() throws MXException, RemoteException {
		return suspended;
	}

	public synchronized void resumeCrontasks() throws MXException, RemoteException {
		suspended = false;
	}

	public synchronized void suspendCrontasks() throws MXException, RemoteException {
		suspended = true;
	}
}

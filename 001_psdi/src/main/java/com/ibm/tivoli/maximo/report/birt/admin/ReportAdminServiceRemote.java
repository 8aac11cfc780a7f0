package com.ibm.tivoli.maximo.report.birt.admin;

import java.rmi.Remote;
import java.rmi.RemoteException;

import psdi.security.UserInfo;
import psdi.util.MXException;

/**
 * The report administration service (BIRTREPORT): hands report runs to the report engine.
 */
public interface ReportAdminServiceRemote extends Remote {

	/** Whether the engine runs as many reports as it may at once. */
	public boolean isOverloaded() throws RemoteException;

	/** Keeps the design of a report: its object, title and the fields it shows, in order. */
	public void putReportDesign(String reportName, String objectName, String title, String[] fields) throws RemoteException;

	/**
	 * Runs the report of the application: the selected fields of the records of its object that
	 * the where clause finds; returns the report the engine wrote.
	 */
	public String runReport(UserInfo userInfo, String reportName, String appName, String where) throws MXException, RemoteException;
}

/*
 * Holds two counts for the bulletin board: how many records have a post date at or before now and
 * an expiry date at or after now, and how many message-status records exist. Both counts start at
 * -1, which means not loaded yet. The message count loads on its first read, but the status count
 * is filled only by reload. init(MXServer) must run before either load, because both queries go
 * through the stored server.
 */
package psdi.app.bulletinboard;

import java.rmi.RemoteException;
import java.util.Calendar;
import java.util.Date;

import psdi.mbo.MaximoCache;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.MXFormat;
import psdi.util.logging.FixedLoggers;

public class BulletinBoardCache implements MaximoCache, FixedLoggers {

	MXServer mxserver = null;
	/**
	 * -1 marks the count as not loaded; the public getter uses it to decide whether to query.
	 */
	private int msgCount = -1;
	private int statusCount = -1;

	public void init() throws MXException { 
	}

	public void init(MXServer mxserver) throws MXException { 
		synchronized(this) {
			this.init();
			this.mxserver = mxserver;
		}
	}

	/**
	 * A failure is printed and the earlier counts stay as they were; if the message query throws,
	 * the status count is not refreshed either.
	 */
	private void refresh() {
		try {
			this.msgCount = getValidMessagesCount(true);			
			loadBBMsgStatusSetCount();
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (MXException e) {
			e.printStackTrace();
		}
	}

	public int getValidMessagesCount() throws RemoteException, MXException {
		// The count is queried at most once here, and later calls return the stored value until
		// reload runs.
		if (this.msgCount == -1)
			this.msgCount = getValidMessagesCount(true);
		return this.msgCount;
	}

	private int getValidMessagesCount(boolean reload) throws MXException, RemoteException {
		if (reload) {
			BBSetRemote bbset = (BBSetRemote)this.mxserver.getMboSet("BULLETINBOARD", this.mxserver.getSystemUserInfo());
			Date today = Calendar.getInstance().getTime();
			// Both placeholders get the same instant, so a record counts only when postdate <= now
			// <= expiredate.
			String dateCrit = ":1 >= postdate and :2 <= expiredate";           
			SqlFormat sqf = new SqlFormat(bbset.getUserInfo(), dateCrit);
			MXFormat.dateToString(MXServer.getMXServer().getDate(), bbset.getUserInfo().getLocale(), bbset.getUserInfo().getTimeZone());

			sqf.setTimestamp(1, today);
			sqf.setTimestamp(2, today);
			bbset.setWhere(sqf.format());
			bbset.setOrderBy("POSTDATE desc");
			bbset.reset();
			int count = bbset.count();
			// The set is closed once it has been counted, and only the number is kept.
			bbset.close();
			return count;
		} else 
			return getValidMessagesCount();
	}

	public int getBBMSgStatusCount() throws MXException, RemoteException {
		// Returns -1 until reload has run at least once.
		return this.statusCount;
	}

	private void loadBBMsgStatusSetCount() throws MXException, RemoteException {
		MboSetRemote bbMsgStatusSet = mxserver.getMboSet("BBOARDMSGSTATUS", mxserver.getSystemUserInfo());
		this.statusCount = bbMsgStatusSet.count();		
		bbMsgStatusSet.close();
	}


	public void reload() throws MXException {
		synchronized(this) {
			this.refresh();
		}
	}

	public void reload(String key) throws MXException { 
	}

	public String getName() {
		return "BBOARDCACHE";
	}

}

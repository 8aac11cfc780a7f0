/*
 * Checks that the server's BBOARDCACHE counts follow saved data. After a reload it takes the
 * valid-message and read-mark counts. It then saves one current and one expired bulletin, then one
 * read mark, and expects each count to grow by exactly one.
 */
package psdi.app.bulletinboard;

import static org.junit.Assert.*;

import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.server.MXServer;

/**
 * The bulletin board counts of the running server follow the saved bulletins and read marks.
 */
public class BulletinBoardCacheTest {

	@BeforeClass
	public static void inMemory() {
		// Set unconditionally, unlike in the asset setup, so this class always uses the shared
		// in-memory H2 database.
		System.setProperty("mxe.db.url", "jdbc:h2:mem:psditest;MODE=Oracle;NON_KEYWORDS=VALUE;DB_CLOSE_DELAY=-1");
	}

	@Test
	public void savedBulletinsAndReadMarksReloadTheCounts() throws Exception {
		MXServer s = MXServer.getMXServer();
		BulletinBoardCache cache = (BulletinBoardCache) s.getMaximoCache("BBOARDCACHE");
		s.reloadMaximoCache("BBOARDCACHE", false);
		int valid = cache.getValidMessagesCount();
		int read = cache.getBBMSgStatusCount();
		// Sleeps in 10 ms steps, for at most about 900 ms.
		while (System.currentTimeMillis() % 1000 > 100)	// posted early in a second, counted before it ends
			Thread.sleep(10);
		long now = System.currentTimeMillis();

		MboSetRemote bbs = s.getMboSet("BULLETINBOARD", s.getSystemUserInfo());
		MboRemote current = bbs.add();
		current.setValue("subject", "Network maintenance");
		current.setValue("status", "APPROVED");
		current.setValue("postdate", new Date(now));
		current.setValue("expiredate", new Date(now + 3600000));
		// The expired bulletin has no status and a window that closed an hour ago, so only the
		// current one raises the valid count.
		MboRemote expired = bbs.add();
		expired.setValue("subject", "Old news");
		expired.setValue("postdate", new Date(now - 7200000));
		expired.setValue("expiredate", new Date(now - 3600000));
		bbs.save();
		assertEquals(valid + 1, cache.getValidMessagesCount());

		MboSetRemote marks = s.getMboSet("BBOARDMSGSTATUS", s.getSystemUserInfo());
		MboRemote mark = marks.add();
		mark.setValue("bulletinboarduid", current.getString("bulletinboarduid"));
		mark.setValue("personid", "JSMITH");
		marks.save();
		assertEquals(read + 1, cache.getBBMSgStatusCount());
		// A read mark leaves the valid-message count unchanged.
		assertEquals(valid + 1, cache.getValidMessagesCount());
	}
}

package psdi.common;

import static org.junit.Assert.*;
import static psdi.app.workorder.WorkOrderJobsTest.sql;

import java.util.Calendar;

import org.junit.BeforeClass;
import org.junit.Test;

import psdi.app.workorder.WorkOrderJobsTest;
import psdi.common.dateselector.DateSelectorUtil;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXApplicationYesNoCancelException;

/**
 * The common fields: action parameter, date selector, condition expression.
 */
public class CommonFieldsJobsTest {

	@BeforeClass
	public static void inMemory() {
		System.setProperty("mxe.db.url", WorkOrderJobsTest.MEM_URL);
	}

	@Test
	public void actionParameterFollowsTheActionType() throws Exception {
		sql("insert into tktemplate (templateid, class, status, tktemplateid) values ('ACTSR', 'SR', 'ACTIVE', next value for tktemplateseq),"
				+ " ('ACTINC', 'INCIDENT', 'ACTIVE', next value for tktemplateseq), ('ACTOLD', 'SR', 'INACTIVE', next value for tktemplateseq)");
		MboRemote action = MXServer.getMXServer().getMboSet("ACTION", new UserInfo("ACTTESTER")).add();
		action.setValue("action", "ACT10");
		action.setValue("type", "SETVALUE");
		action.setValue("parameter", ":wonum");
		assertEquals("wonum", action.getString("parameter"));
		action.setValue("type", "APPACTION");
		action.setValue("value2", "CREATESR");
		MboSetRemote list = action.getList("parameter");
		list.setQbe("templateid", "ACT%");
		list.reset();
		assertEquals(1, list.count());
		assertEquals("ACTSR", list.getMbo(0).getString("templateid"));
	}

	@Test
	public void dateSelectorListsMonthsAndTheDaysOfTheMonth() throws Exception {
		UserInfo ui = new UserInfo("DSTESTER");
		MboRemote ds = MXServer.getMXServer().getMboSet("DATESELECTOR", ui).add();
		assertEquals(12, ds.getList("yearmonth").count());
		ds.setValue("yearmonthday", "31");
		String february = DateSelectorUtil.getMonths(ui.getLocale())[1];
		ds.setValue("yearmonth", february);
		assertEquals("01", ds.getString("yearmonthday"));
		Calendar c = Calendar.getInstance();
		c.set(Calendar.DATE, 1);
		c.set(Calendar.MONTH, Calendar.FEBRUARY);
		assertEquals(c.getActualMaximum(Calendar.DAY_OF_MONTH), ds.getList("yearmonthday").count());
		try {
			ds.setValue("yearmonthday", "30");
			fail();
		} catch (psdi.util.MXApplicationException e) {
			assertEquals("invaliddom", e.getErrorKey());
		}
	}

	@Test
	public void changingAReferencedConditionAsksFirst() throws Exception {
		sql("insert into condition (conditionnum, expression, conditionid) values ('COND10', ':status = ''APPR''', next value for conditionseq)");
		sql("insert into conditionref (conditionnum, objectname, conditionrefid) values ('COND10', 'WORKORDER', next value for conditionrefseq)");
		UserInfo ui = new UserInfo("CONDTESTER");
		ui.setInteractive(true);
		MboSetRemote conditions = MXServer.getMXServer().getMboSet("CONDITION", ui);
		conditions.setWhere("conditionnum = 'COND10'");
		MboRemote cond = conditions.getMbo(0);
		try {
			cond.setValue("expression", ":status = 'COMP'");
			fail();
		} catch (MXApplicationYesNoCancelException e) {
			assertEquals("allowModifyReferencedCondition", e.getInteractionId());
			assertEquals(8, e.getContinueEvents());
		}
		MXApplicationYesNoCancelException.setUserInput("allowModifyReferencedCondition", ui, 8);
		cond.setValue("expression", ":status = 'COMP'");
		conditions.save();
		assertEquals(":status = 'COMP'", WorkOrderJobsTest.value("select expression from condition where conditionnum = 'COND10'"));
	}
}

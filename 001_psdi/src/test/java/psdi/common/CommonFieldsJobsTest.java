/*
 * Tests common field behaviour through Mbo setValue and getList: action parameters, the date
 * selector, changes to referenced conditions, reconciliation link clauses and the software
 * contract view. Each test inserts its fixture rows with SQL under its own keys and user name,
 * then checks the lists, values and errors that the fields produce.
 */
package psdi.common;

import static org.junit.Assert.*;
import static psdi.app.workorder.WorkOrderJobsTest.sql;

import java.util.Calendar;

import org.junit.BeforeClass;
import org.junit.Test;

import psdi.app.workorder.WorkOrderJobsTest;
import psdi.common.dateselector.DateSelectorUtil;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXApplicationYesNoCancelException;

/**
 * The common fields: action parameter, date selector, condition expression.
 */
public class CommonFieldsJobsTest {

	/**
	 * Runs once, before any server lookup, so that every test here works on the in-memory database
	 * url.
	 */
	@BeforeClass
	public static void inMemory() {
		System.setProperty("mxe.db.url", WorkOrderJobsTest.MEM_URL);
	}

	@Test
	public void actionParameterFollowsTheActionType() throws Exception {
		// Three ticket templates match "ACT%". Only ACTSR is both class SR and ACTIVE, and it is
		// the one CREATESR must offer.
		sql("insert into tktemplate (templateid, class, status, tktemplateid) values ('ACTSR', 'SR', 'ACTIVE', next value for tktemplateseq),"
				+ " ('ACTINC', 'INCIDENT', 'ACTIVE', next value for tktemplateseq), ('ACTOLD', 'SR', 'INACTIVE', next value for tktemplateseq)");
		MboRemote action = MXServer.getMXServer().getMboSet("ACTION", new UserInfo("ACTTESTER")).add();
		action.setValue("action", "ACT10");
		action.setValue("type", "SETVALUE");
		// For a SETVALUE action the leading colon is stripped, so ":wonum" is stored as "wonum".
		action.setValue("parameter", ":wonum");
		assertEquals("wonum", action.getString("parameter"));
		action.setValue("type", "APPACTION");
		action.setValue("value2", "CREATESR");
		MboSetRemote list = action.getList("parameter");
		list.setQbe("templateid", "ACT%");
		list.reset();
		assertEquals(1, list.count());
		assertEquals("ACTSR", list.getMbo(0).getString("templateid"));
		// The new process has object WORKORDER, so once the action's object is WORKORDER and the
		// value is WFINITIATE, the parameter list is expected to offer ACTWF and to accept it.
		sql("insert into wfprocess (processname, objectname, active) values ('ACTWF', 'WORKORDER', 1)");
		action.setValue("objectname", "WORKORDER");
		action.setValue("value2", "WFINITIATE");
		assertEquals("ACTWF", action.getList("parameter").getMbo(0).getString("processname"));
		action.setValue("parameter", "ACTWF");
		assertEquals("ACTWF", action.getString("parameter"));
	}

	@Test
	public void dateSelectorListsMonthsAndTheDaysOfTheMonth() throws Exception {
		UserInfo ui = new UserInfo("DSTESTER");
		MboRemote ds = MXServer.getMXServer().getMboSet("DATESELECTOR", ui).add();
		// The month list holds twelve entries.
		assertEquals(12, ds.getList("yearmonth").count());
		// Day 31 is set first so that switching to February must move the day, and the asserted
		// day then becomes "01".
		ds.setValue("yearmonthday", "31");
		String february = DateSelectorUtil.getMonths(ui.getLocale())[1];
		ds.setValue("yearmonth", february);
		assertEquals("01", ds.getString("yearmonthday"));
		// The calendar keeps the current year. The date is set to 1 before the month so that a run
		// on, say, the 30th does not roll 30 February over into March. getActualMaximum then gives
		// 28 or 29.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.DATE, 1);
		c.set(Calendar.MONTH, Calendar.FEBRUARY);
		assertEquals(c.getActualMaximum(Calendar.DAY_OF_MONTH), ds.getList("yearmonthday").count());
		// The 30th is past February's end in any year, so validation must fail with "invaliddom".
		try {
			ds.setValue("yearmonthday", "30");
			fail();
		} catch (psdi.util.MXApplicationException e) {
			assertEquals("invaliddom", e.getErrorKey());
		}
		// Back in the first month, all 31 days are listed.
		ds.setValue("yearmonth", DateSelectorUtil.getMonths(ui.getLocale())[0]);
		assertEquals(31, ds.getList("yearmonthday").count());
	}

	@Test
	public void changingAReferencedConditionAsksFirst() throws Exception {
		// The conditionref row makes COND10 referenced, which is what makes an interactive change
		// ask first.
		sql("insert into condition (conditionnum, expression, conditionid) values ('COND10', ':status = ''APPR''', next value for conditionseq)");
		sql("insert into conditionref (conditionnum, objectname, conditionrefid) values ('COND10', 'WORKORDER', next value for conditionrefseq)");
		UserInfo ui = new UserInfo("CONDTESTER");
		ui.setInteractive(true);
		MboSetRemote conditions = MXServer.getMXServer().getMboSet("CONDITION", ui);
		conditions.setWhere("conditionnum = 'COND10'");
		MboRemote cond = conditions.getMbo(0);
		// The first attempt has no stored answer, so it throws with the interaction id and
		// continue events that the test then replays.
		try {
			cond.setValue("expression", ":status = 'COMP'");
			fail();
		} catch (MXApplicationYesNoCancelException e) {
			assertEquals("allowModifyReferencedCondition", e.getInteractionId());
			assertEquals(8, e.getContinueEvents());
		}
		// Storing 8, the continue-events value the exception reported, as the answer for this user
		// lets the same setValue go through and be saved.
		MXApplicationYesNoCancelException.setUserInput("allowModifyReferencedCondition", ui, 8);
		cond.setValue("expression", ":status = 'COMP'");
		conditions.save();
		assertEquals(":status = 'COMP'", WorkOrderJobsTest.value("select expression from condition where conditionnum = 'COND10'"));
	}

	@Test
	public void revertAnswerSetsTheExpressionBack() throws Exception {
		sql("insert into condition (conditionnum, expression, conditionid) values ('COND10R', ':status = ''APPR''', next value for conditionseq)");
		sql("insert into conditionref (conditionnum, objectname, conditionrefid) values ('COND10R', 'WORKORDER', next value for conditionrefseq)");
		UserInfo ui = new UserInfo("CONDREVERTER");
		ui.setInteractive(true);
		MboSetRemote conditions = MXServer.getMXServer().getMboSet("CONDITION", ui);
		conditions.setWhere("conditionnum = 'COND10R'");
		MboRemote cond = conditions.getMbo(0);
		// With 16 stored as the answer instead, setValue returns without an exception but the
		// expression keeps its old value.
		MXApplicationYesNoCancelException.setUserInput("allowModifyReferencedCondition", ui, 16);
		cond.setValue("expression", ":status = 'COMP'");
		assertEquals(":status = 'APPR'", cond.getString("expression"));
	}

	@Test
	public void linkClauseOffersTheAttributesOfItsDataSetObject() throws Exception {
		// CS10 is a child of CS10P. The spec RAM10 is attached only to the parent, yet it is
		// expected in CS10's list below.
		sql("insert into classstructure (classstructureid, parent) values ('CS10P', null), ('CS10', 'CS10P')");
		sql("insert into classspec (classstructureid, assetattrid) values ('CS10P', 'RAM10')");
		sql("insert into assetattribute (assetattrid, description) values ('RAM10', 'Memory')");
		MboRemote link = MXServer.getMXServer().getMboSet("RECONLINK", new UserInfo("RECONTESTER")).add();
		link.setValue("linkname", "LNK10");
		link.setValue("recontype", "ASSET");
		MboRemote clause = link.getMboSet("RECONLINKCLAUSE").add();
		clause.setValue("objectname", "ASSET");
		MboSetRemote attributes = clause.getList("attributename");
		// The asset attribute list is non-empty under "ASSET%" but never contains ASSETUID.
		attributes.setQbe("attributename", "ASSET%");
		attributes.reset();
		assertFalse(attributes.isEmpty());
		for (int i = 0; attributes.getMbo(i) != null; i++)
			assertFalse("excluded", attributes.getMbo(i).getString("attributename").equals("ASSETUID"));
		attributes.setQbe("attributename", "=ASSETNUM");
		attributes.reset();
		((Mbo) clause).setValue("attributename", attributes.getMbo(0));
		assertEquals("Assetnum", clause.getString("title"));
		assertTrue(((Mbo) clause).getMboValue("operator").isRequired());
		MboRemote specClause = link.getMboSet("RECONLINKCLAUSE").add();
		// On a new clause, attributename starts read-only, before an object is chosen.
		assertTrue(((Mbo) specClause).getMboValue("attributename").isReadOnly());
		specClause.setValue("objectname", "ASSETSPEC");
		specClause.setValue("classstructureid", "CS10");
		// The ASSETSPEC list for CS10 has one entry, RAM10, which comes from the parent class, and
		// choosing it fills the title "Memory".
		MboSetRemote classAttributes = specClause.getList("attributename");
		assertEquals(1, classAttributes.count());
		((Mbo) specClause).setValue("attributename", classAttributes.getMbo(0));
		assertEquals("RAM10", specClause.getString("attributename"));
		assertEquals("Memory", specClause.getString("title"));
	}

	@Test
	public void softwareContractViewTakesAnyContractNumber() throws Exception {
		sql("insert into contract (contractnum, revisionnum, orgid, contracttype, status, contractid) values ('SFW10', 0, 'SFWORG', 'SOFTWARE', 'APPR', next value for contractseq)");
		MboRemote view = MXServer.getMXServer().getMboSet("SFWVIEW", new UserInfo("SFWTESTER")).add();
		view.setValue("orgid", "SFWORG");
		assertEquals("SFW10", view.getList("contractnum").getMbo(0).getString("contractnum"));
		// A number that is not in the list is accepted as it stands.
		view.setValue("contractnum", "SFWNEW");
		assertEquals("SFWNEW", view.getString("contractnum"));
	}
}

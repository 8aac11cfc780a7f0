/*
 * Tests classification behaviour on top of the asset fixtures. data seeds a class named C plus the
 * site, with a numeric DIA attribute that defaults to 10 millimetres for assets and a table-domain
 * PLACE attribute over locations. The tests generate asset specifications from that class, watch
 * the description follow spec values, check table values against the domain and check site rules
 * on classifications. site, org, sql, query, assets and newAsset all come from AssetJobsTest, so
 * AssetJobsTest.start must run first.
 */
package psdi.app.assetcatalog;

import static org.junit.Assert.*;
import static psdi.app.asset.AssetJobsTest.*;

import org.junit.BeforeClass;
import org.junit.Test;

import psdi.app.asset.Asset;
import psdi.app.asset.AssetJobsTest;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;

/**
 * Classifications: specification rows of an asset made from its class, the description made
 * from them, table-domain values and the site of a classification.
 */
public class ClassificationJobsTest {

	/**
	 * Class id built from the shared site, so each run has its own class.
	 */
	static String cls;

	@BeforeClass
	public static void data() throws Exception {
		// Must come first: site is null until start runs, and cls is built from it.
		AssetJobsTest.start();
		cls = "C" + site;
		sql("insert into classstructure (classstructureid, description, classstructureuid) values (?, 'Pump', classstructureseq.nextval)", cls);
		// MERGE keyed on the id inserts the attribute or unit, or overwrites it if present, so
		// rows shared across runs are never duplicated.
		sql("merge into assetattribute (assetattrid, datatype, assetattributeid) key (assetattrid) values ('DIA', 'NUMERIC', assetattributeseq.nextval)");
		sql("merge into assetattribute (assetattrid, datatype, assetattributeid) key (assetattrid) values ('PLACE', 'TABLE', assetattributeseq.nextval)");
		sql("merge into measureunit (measureunitid, abbreviation, measureunituid) key (measureunitid) values ('MILLIMETER', 'mm', measureunitseq.nextval)");
		sql("insert into classspec (classspecid, classstructureid, assetattrid, measureunitid, attrdescprefix, useinassetspec, assetsequence) "
				+ "values (classspecseq.nextval, ?, 'DIA', 'MILLIMETER', 'DIA', 1, 1)", cls);
		// The ASSET use-with row is copied from the DIA spec by a select, which picks up its
		// sequence-generated classspecid. It runs before PLACE's spec exists, so the select
		// matches only DIA. useindesc 1 and default 10 are what put DIA 10 into the description.
		sql("insert into classspecusewith (classspecid, classstructureid, assetattrid, objectname, sequence, useindesc, defaultnumvalue, classspecusewithid) "
				+ "select classspecid, classstructureid, assetattrid, 'ASSET', 1, 1, 10, classspecusewithseq.nextval from classspec where classstructureid = ?", cls);
		sql("insert into maxtabledomain (domainid, objectname) values ('PLACEDOM', 'LOCATIONS')");
		sql("insert into classspec (classspecid, classstructureid, assetattrid, domainid, tableattribute, useinassetspec, assetsequence) "
				+ "values (classspecseq.nextval, ?, 'PLACE', 'PLACEDOM', 'LOCATION', 1, 2)", cls);
	}

	/**
	 * generateAssetSpec returns one row per class spec, two here. On save, DIA holds its default
	 * of 10, the description begins with the class description followed by DIA 10, and one history
	 * row is opened.
	 */
	@Test
	public void assetSpecsAndDescriptionFromTheClass() throws Exception {
		MboSetRemote set = assets();
		Asset a = newAsset(set, "A200", null);
		a.setValue("classstructureid", cls, 11L);
		MboSetRemote specs = a.generateAssetSpec();
		assertEquals(2, specs.count());
		set.save();
		assertEquals("10", query("select cast(numvalue as integer) from assetspec where assetnum = 'A200' and assetattrid = 'DIA' and siteid = ?", site));
		assertTrue(query("select description from asset where assetnum = 'A200' and siteid = ?", site).startsWith("Pump, DIA 10"));
		assertEquals("1", query("select count(*) from assetspechist where assetnum = 'A200' and assetattrid = 'DIA' and siteid = ?", site));
		// a work order updates the attribute; the history keeps the former value closed
		sql("insert into autoattrupdate (wonum, siteid, assetnum, attribute, newnumvalue, autoattrupdateid) values ('W1', ?, 'A200', 'DIA', 12, autoattrupdateseq.nextval)", site);
		Asset fetched = AssetJobsTest.fetch("A200");
		// Applies the autoattrupdate row to DIA: numvalue becomes 12, and the earlier history row
		// gains an end date.
		fetched.setAssetAttributesForWO();
		fetched.getThisMboSet().save();
		assertEquals("12", query("select cast(numvalue as integer) from assetspec where assetnum = 'A200' and assetattrid = 'DIA' and siteid = ?", site));
		assertEquals("1", query("select count(*) from assetspechist where assetnum = 'A200' and assetattrid = 'DIA' and enddate is not null and siteid = ?", site));
		// a changed specification value rebuilds the description
		fetched = AssetJobsTest.fetch("A200");
		// notifyDescChange after the value change is what lets the save rebuild the description as
		// DIA 18.
		SpecificationMbo dia = (SpecificationMbo) fetched.getMboSet("ASSETSPECCLASS").getMbo(0);
		dia.setValue("numvalue", 18);
		dia.notifyDescChange();
		fetched.getThisMboSet().save();
		assertTrue(query("select description from asset where assetnum = 'A200' and siteid = ?", site).startsWith("Pump, DIA 18"));
	}

	/**
	 * The PLACE row takes its lookup from the domain's object, reported in lower case as
	 * locations. L1 exists there, while NOWHERE fails with notvalid, and the list offers at least
	 * L1 and L2.
	 */
	@Test
	public void tableValueMustBeInTheDomainObject() throws Exception {
		MboSetRemote set = assets();
		Asset a = newAsset(set, "A210", null);
		a.setValue("classstructureid", cls, 11L);
		a.generateAssetSpec();
		set.save();
		MboSetRemote specs = AssetJobsTest.assets();
		specs.setWhere("assetnum = 'A210'");
		MboRemote place = specs.getMbo(0).getMboSet("ASSETSPEC").getMbo(1);
		assertEquals("PLACE", place.getString("assetattrid"));
		place.setValue("tablevalue", "L1");
		assertEquals("locations", place.getMboValueData("tablevalue").getLookupName());
		try {
			place.setValue("tablevalue", "NOWHERE");
			fail();
		} catch (MXApplicationException e) {
			assertEquals("notvalid", e.getErrorKey());
		}
		assertTrue(place.getList("tablevalue").count() >= 2);
	}

	/**
	 * Setting siteid on a new class fills orgid from that site. With child class Y recorded under
	 * site OTHER and pointing at X, X can move neither to an unknown site (invalidsite) nor to a
	 * real site of the same organization (cannotChangeOrgSite).
	 */
	@Test
	public void classificationSiteFillsOrgAndMustFitChildren() throws Exception {
		MXServer s = MXServer.getMXServer();
		MboSetRemote classes = s.getMboSet("CLASSSTRUCTURE", s.getSystemUserInfo());
		MboRemote c = classes.add();
		c.setValue("classstructureid", cls + "X");
		c.setValue("siteid", site);
		assertEquals(org, c.getString("orgid"));
		classes.save();
		sql("insert into classstructure (classstructureid, parent, siteid, orgid, classstructureuid) values (?, ?, 'OTHER', ?, classstructureseq.nextval)", cls + "Y", cls + "X", org);
		classes = s.getMboSet("CLASSSTRUCTURE", s.getSystemUserInfo());
		classes.setWhere("classstructureid = '" + cls + "X'");
		try {
			classes.getMbo(0).setValue("siteid", "NOSITE");
			fail();
		} catch (MXApplicationException e) {
			assertEquals("invalidsite", e.getErrorKey());
		}
		sql("insert into site (siteid, orgid) values (?, ?)", site + "B", org);
		try {
			classes.getMbo(0).setValue("siteid", site + "B");
			fail();
		} catch (MXApplicationException e) {
			assertEquals("cannotChangeOrgSite", e.getErrorKey());
		}
	}
}

/*
 * Runs the hot fix twice on a fresh database from ConfigDBTest.newDatabase, then reads both the
 * database catalog and the system index tables to check the result. The -t parameter names the
 * storage partition, and a partition the database lacks must make construction throw.
 */
package psdi.script;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.HashMap;

import org.junit.Test;

import psdi.configure.ConfigDBTest;
import psdi.script.en.HF7114_006;

/**
 * The hot fix HF7114_006 as its main runs it (the constructor does the work), on a database made
 * from the shipped scripts.
 */
public class HotFixScriptTest {

	@Test
	public void createsTheTenChartOfAccountsIndexesOnce() throws Exception {
		Connection con = DriverManager.getConnection(ConfigDBTest.newDatabase(), "maximo", "maximo");
		try {
			HashMap params = new HashMap();
			params.put("-t", "");
			new HF7114_006(con, params, null);
			new HF7114_006(con, params, null);   // a second run finds the indexes and adds none

			ResultSet rs = con.createStatement().executeQuery("select index_name, listagg(column_name, ',') within group (order by ordinal_position) "
				+ "from information_schema.index_columns where table_name = 'CHARTOFACCOUNTS' and index_name like '%NDX__' group by index_name order by 1");
			// Index names end in a two-digit number, so n is zero-padded: n = 7 expects
			// CHARTOFACCOUNTS_NDX07 on ORGID,GLCOMP07, and n = 10 expects NDX10 on ORGID,GLCOMP10.
			for (int n = 1; n <= 10; n++) {
				String nn = (n < 10 ? "0" : "") + n;
				assertTrue(rs.next());
				assertEquals("CHARTOFACCOUNTS_NDX" + nn, rs.getString(1));
				assertEquals("ORGID,GLCOMP" + nn, rs.getString(2));
			}
			// Exactly ten indexes match the pattern, so the second run added no duplicates under
			// other names.
			assertFalse(rs.next());
			// Ten indexes of two key columns each, ORGID and one GLCOMP column, give twenty key
			// rows; a second run that added rows would raise this count.
			rs = con.createStatement().executeQuery("select count(*) from maxsysindexes i, maxsyskeys k where k.ixname = i.name "
				+ "and i.tbname = 'CHARTOFACCOUNTS' and i.uniquerule = 'D' and i.name like '%NDX__'");
			rs.next();
			assertEquals(20, rs.getInt(1));
		} finally {
			con.close();
		}
	}

	@Test(expected = Exception.class)
	public void refusesAStoragePartitionThatDoesNotExist() throws Exception {
		Connection con = DriverManager.getConnection(ConfigDBTest.newDatabase(), "maximo", "maximo");
		try {
			HashMap params = new HashMap();
			params.put("-t", "INDX");
			new HF7114_006(con, params, null);
		} finally {
			con.close();
		}
	}
}

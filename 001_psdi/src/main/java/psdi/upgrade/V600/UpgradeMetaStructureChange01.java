/*
 * Adds a numeric unique-id column to the MAXSYSINDEXES and MAXSYSKEYS tables and records it in the
 * metadata tables, as one upgrade step run through process(). addMaxSysInfo checks whether the
 * column is already there. If not, it builds an ordered list of SQL statements in one of three
 * dialects chosen by getUtil().dbIn, hands the list to doSql and then commits. Each branch keeps
 * the same order: register sequences in maxsequence, add the columns, describe them in
 * maxattribute and maxattributecfg, and describe two new unique indexes in maxsysindexes and
 * maxsyskeys. Only after every existing row has been numbered are the indexes created.
 */
package psdi.upgrade.V600;

import java.util.ArrayList;

import psdi.configure.CommonShell;
import psdi.configure.UpgConstants;
import psdi.configure.UpgTemplate;

/**
 * Upgrade step built on UpgTemplate, which supplies the shell, getUtil() and doSql used below.
 */
public class UpgradeMetaStructureChange01 extends UpgTemplate implements UpgConstants
{

	/**
	 * Passes the shell to UpgTemplate so that getUtil() and doSql have something to work on.
	 */
	public UpgradeMetaStructureChange01(CommonShell shell) throws Exception
	{
		super(shell);
	}

	/**
	 * Runs the single change and always reports success with true. Any failure leaves as an
	 * exception instead of a false return.
	 */
	@Override
	public boolean process() throws Exception
	{
		addMaxSysInfo();
		return true;
	}

	/**
	 * Builds the whole statement list before running anything. Statements that come later depend
	 * on columns, sequences and maxsequence rows added by earlier ones, so the list order must be
	 * kept.
	 */
	private void addMaxSysInfo() throws Exception
	{
		// Stays empty when the column already exists, so a rerun only reaches the doSql and commit
		// at the end.
		ArrayList sql = new ArrayList();
		// Guards on the MAXSYSINDEXES column alone. MAXSYSKEYS is changed in the same block, so
		// the two tables are expected to gain their columns together.
		if (!getUtil().nativeColumnExists("MAXSYSINDEXES", "MAXSYSINDEXESID"))
		{
			// Index names come from the util before any SQL runs. Each name is used twice:
			// upper-cased as data in the metadata rows, and as given in the Create Unique Index
			// statements.
			String maxsyskeysindexname = getUtil().getNewIndexName("MAXSYSKEYS", 1);
			String maxsysindexesindexname = getUtil().getNewIndexName("MAXSYSINDEXES", 1);
			// This branch writes sequence values with the sequence.nextval syntax.
			if (getUtil().dbIn == 1)
			{
				// Registers the new sequence in maxsequence with maxreserved 0 before the database
				// sequence itself is created.
				sql.add("Insert Into maxsequence (range,maxvalue,sequencename,maxreserved,name,tbname) Values (null,null,'MAXSYSINDEXESSEQ',0,'MAXSYSINDEXESID','MAXSYSINDEXES')");
				sql.add("Create Sequence MAXSYSINDEXESSEQ nocycle nomaxvalue start with 1");
				// The default 0 gives every existing row the same id. The update further down must
				// renumber them before the unique index is built, or the index creation would hit
				// duplicates.
				sql.add("alter table maxsysindexes add maxsysindexesid number default 0");
				sql.add("Insert Into maxsequence (range,maxvalue,sequencename,maxreserved,name,tbname) Values (null,null,'MAXSYSKEYSSEQ',0,'MAXSYSKEYSID','MAXSYSKEYS')");
				sql.add("Create Sequence MAXSYSKEYSSEQ nocycle nomaxvalue start with 1");
				sql.add("alter table maxsyskeys add maxsyskeysid number default 0");
				// Describes the new column to the metadata as a required, persistent INTEGER of
				// length 12. attributeno is one past the highest already used for the object: if
				// MAXSYSKEYS attributes run up to 7, this one gets 8.
				sql.add("insert into maxattribute ( objectname, attributename, alias, autokeyname, attributeno, canautonum, classname, columnname, defaultvalue, domainid, "
						+ "eauditenabled, entityname, esigenabled, isldowner, ispositive, length, maxtype, mustbe, required, persistent, primarykeycolseq, remarks, "
						+ "sameasattribute, sameasobject, scale, title, userdefined, searchtype, mlsupported, mlinuse, handlecolumnname, maxattributeid) values "
						+ "('MAXSYSKEYS', 'MAXSYSKEYSID', 'MAXSYSKEYSID', null," + "(select max(attributeno)+1 from maxattribute "
						+ "where objectname='MAXSYSKEYS'), 0, null, 'MAXSYSKEYSID', null, null," + "0, 'MAXSYSKEYS', 0, 0, 0,"
						+ "12, 'INTEGER', 1, 1, 1," + "null, 'Uniqueid column', null, null, 0, " + "'Maxsyskeys Id', 0, 'EXACT', 0, 0,"
						+ "null, maxattributeseq.nextval)");
				sql.add("insert into maxattribute ( objectname, attributename, alias, autokeyname, attributeno, canautonum, classname, columnname, defaultvalue, domainid, "
						+ "eauditenabled, entityname, esigenabled, isldowner, ispositive, length, maxtype, mustbe, required, persistent, primarykeycolseq, remarks,"
						+ " sameasattribute, sameasobject, scale, title, userdefined, searchtype, mlsupported, mlinuse, handlecolumnname, maxattributeid)"
						+ " values ('MAXSYSINDEXES', 'MAXSYSINDEXESID', 'MAXSYSINDEXESID', null, "
						+ "(select max(attributeno)+1 from maxattribute where objectname='MAXSYSINDEXES'), 0, null, 'MAXSYSINDEXESID', null, null,"
						+ "0, 'MAXSYSINDEXES', 0, 0, 0,12, 'INTEGER', 1, 1, 1,null, 'Unique Id column', null, null, 0, 'Maxsysindexes Id', 0, 'EXACT', 0, 0,"
						+ "null, maxattributeseq.nextval)");

				// Same description again in maxattributecfg, which also has a changed column, set
				// here to 'N'.
				sql.add("insert into maxattributecfg ( objectname, attributename, alias, autokeyname, attributeno, canautonum, classname, columnname, defaultvalue, domainid, "
						+ "eauditenabled, entityname, esigenabled, isldowner, ispositive, length, maxtype, mustbe, required, persistent, primarykeycolseq, remarks, "
						+ "sameasattribute, sameasobject, scale, title, userdefined, searchtype, mlsupported, mlinuse, handlecolumnname, changed, maxattributeid) values "
						+ "('MAXSYSKEYS', 'MAXSYSKEYSID', 'MAXSYSKEYSID', null,"
						+ "(select max(attributeno)+1 from maxattributecfg where objectname='MAXSYSKEYS'), 0, null, 'MAXSYSKEYSID', null, null,"
						+ "0, 'MAXSYSKEYS', 0, 0, 0,12, 'INTEGER', 1, 1, 1,null, 'Uniqueid column', null, null, 0, "
						+ "'Maxsyskeys Id', 0, 'EXACT', 0, 0,null, 'N', " + "maxattributecfgseq.nextval)");
				sql.add("insert into maxattributecfg ( objectname, attributename, alias, autokeyname, attributeno, canautonum, classname, columnname, defaultvalue, domainid, "
						+ "eauditenabled, entityname, esigenabled, isldowner, ispositive, length, maxtype, mustbe, required, persistent, primarykeycolseq, remarks, "
						+ "sameasattribute, sameasobject, scale, title, userdefined, searchtype, mlsupported, mlinuse, handlecolumnname, changed, maxattributeid) values "
						+ "('MAXSYSINDEXES', 'MAXSYSINDEXESID', 'MAXSYSINDEXESID', null, " + "(select max(attributeno)+1 from "
						+ "maxattributecfg where objectname='MAXSYSINDEXES'), 0, null, 'MAXSYSINDEXESID', null, null,"
						+ "0, 'MAXSYSINDEXES', 0, 0, 0,12, 'INTEGER', 1, 1, 1,null, 'Unique Id column', null, null, 0, "
						+ "'Maxsysindexes Id', 0, 'EXACT', 0, 0,null, 'N', " + "maxattributecfgseq.nextval)");
				// Describes the unique index planned for MAXSYSKEYS. Its id drawn here is
				// overwritten by the renumbering update below.
				sql.add("insert into maxsysindexes ( name, tbname, uniquerule, changed, clusterrule, storagepartition, required, textsearch, maxsysindexesid) values "
						+ "('" + maxsyskeysindexname.toUpperCase() + "', 'MAXSYSKEYS', 'U', 'N', 0, 'MAXIMO', 0, 0," + " maxsysindexesseq.nextval)");
				sql.add("insert into maxsysindexes ( name, tbname, uniquerule, changed, clusterrule, storagepartition, required, textsearch, maxsysindexesid) values "
						+ "('" + maxsysindexesindexname.toUpperCase() + "', 'MAXSYSINDEXES', 'U', 'N', 0, 'MAXIMO', 0, 0,"
						+ " maxsysindexesseq.nextval)");
				// Each row draws its own sequence value, which replaces the shared 0 defaults. For
				// example, with 30 old rows plus the 2 just inserted, the inserts took 1 and 2 and
				// the update assigns 3 through 34, so the index on the next line can be unique.
				sql.add("Update maxsysindexes set maxsysindexesid = maxsysindexesseq.nextval");
				sql.add("Create Unique Index " + maxsysindexesindexname + " on maxsysindexes (maxsysindexesid)");
				// Key rows name the planned index, its single column at position 1 and ascending
				// order 'A'.
				sql.add("insert into maxsyskeys ( ixname, colname, colseq, ordering, changed, maxsyskeysid) values " + "('"
						+ maxsyskeysindexname.toUpperCase() + "', 'MAXSYSKEYSID', 1, 'A', 'N', maxsyskeysseq.nextval)");
				sql.add("insert into maxsyskeys ( ixname, colname, colseq, ordering, changed, maxsyskeysid) values " + "('"
						+ maxsysindexesindexname.toUpperCase() + "', 'MAXSYSINDEXESID', 1, 'A', 'N', maxsyskeysseq.nextval)");
				// Renumbers maxsyskeys the same way, including the two key rows just added, before
				// its unique index is created.
				sql.add("Update maxsyskeys set maxsyskeysid = maxsyskeysseq.nextval");
				sql.add("Create Unique Index " + maxsyskeysindexname + " on maxsyskeys (maxsyskeysid)");

			}
			else if (getUtil().dbIn == 2)
			{
				sql.add("Insert Into maxsequence (range,maxvalue,sequencename,maxreserved,name,tbname) Values (null,null," + "'MAXSYSINDEXESSEQ',0,'MAXSYSINDEXESID','MAXSYSINDEXES')");
				// not null together with the default fills existing rows with 0, just as in the
				// other branches.
				sql.add("alter table maxsysindexes add maxsysindexesid integer default 0 not null");
				sql.add("Insert Into maxsequence (range,maxvalue,sequencename,maxreserved,name,tbname) Values (null,null,'MAXSYSKEYSSEQ',0,'MAXSYSKEYSID',"
						+ "'MAXSYSKEYS')");
				sql.add("alter table maxsyskeys add maxsyskeysid integer default 0 not null");
				// Uses insert ... select so that maxattributeid can be computed by a subquery.
				// With a highest maxattributeid of 500 the row gets 501, and the next statement,
				// run after it, gets 502.
				sql.add("insert into maxattribute ( objectname, attributename, alias, autokeyname, attributeno, canautonum, classname, columnname, defaultvalue, domainid, "
						+ "eauditenabled, entityname, esigenabled, isldowner, ispositive, length, maxtype, mustbe, required, persistent, primarykeycolseq, remarks, "
						+ "sameasattribute, sameasobject, scale, title, userdefined, searchtype, mlsupported, mlinuse, handlecolumnname, maxattributeid) select "
						+ "'MAXSYSKEYS', 'MAXSYSKEYSID', 'MAXSYSKEYSID', null," + "(select max(attributeno)+1 from maxattribute where "
						+ "objectname='MAXSYSKEYS'), 0, null, 'MAXSYSKEYSID', null, null,0, 'MAXSYSKEYS', 0, 0, 0,"
						+ "12, 'INTEGER', 1, 1, 1," + "null, 'Uniqueid column', null, null, 0, " + "'Maxsyskeys Id', 0, 'EXACT', 0, 0,"
						+ "null, " + "(select max(maxattributeid)+1 from " + "maxattribute)");
				sql.add("insert into maxattribute ( objectname, attributename, alias, autokeyname, attributeno, canautonum, classname, columnname, defaultvalue, domainid, "
						+ "eauditenabled, entityname, esigenabled, isldowner, ispositive, length, maxtype, mustbe, required, persistent, primarykeycolseq, remarks, "
						+ "sameasattribute, sameasobject, scale, title, userdefined, searchtype, mlsupported, mlinuse, handlecolumnname, maxattributeid) select "
						+ "'MAXSYSINDEXES', 'MAXSYSINDEXESID', 'MAXSYSINDEXESID', null, " + "(select max(attributeno)+1 from "
						+ "maxattribute where objectname='MAXSYSINDEXES'), 0, null, 'MAXSYSINDEXESID', null, null,0, 'MAXSYSINDEXES',"
						+ " 0, 0, 0,12, 'INTEGER', 1, 1, 1,null, 'Unique Id column', null, null, 0, " + "'Maxsysindexes Id', 0, 'EXACT',"
						+ " 0, 0,null, " + "(select max(maxattributeid)+1 from maxattribute)");
				sql.add("insert into maxattributecfg ( objectname, attributename, alias, autokeyname, attributeno, canautonum, classname, columnname, defaultvalue, domainid, "
						+ "eauditenabled, entityname, esigenabled, isldowner, ispositive, length, maxtype, mustbe, required, persistent, primarykeycolseq, remarks, "
						+ "sameasattribute, sameasobject, scale, title, userdefined, searchtype, mlsupported, mlinuse, handlecolumnname, changed, maxattributeid) select "
						+ "'MAXSYSKEYS', 'MAXSYSKEYSID', 'MAXSYSKEYSID', null," + "(select max(attributeno)+1 from maxattributecfg where"
						+ " objectname='MAXSYSKEYS'), 0, null, 'MAXSYSKEYSID', null, null,0, 'MAXSYSKEYS', 0, 0, 0,"
						+ "12, 'INTEGER', 1, 1, 1," + "null, 'Uniqueid column', null, null, 0, " + "'Maxsyskeys Id', 0, 'EXACT', 0, 0,"
						+ "null, 'N', " + "(select max(maxattributeid)+1 from " + "maxattributecfg)");
				sql.add("insert into maxattributecfg ( objectname, attributename, alias, autokeyname, attributeno, canautonum, classname, columnname, defaultvalue, domainid, "
						+ "eauditenabled, entityname, esigenabled, isldowner, ispositive, length, maxtype, mustbe, required, persistent, primarykeycolseq, remarks, "
						+ "sameasattribute, sameasobject, scale, title, userdefined, searchtype, mlsupported, mlinuse, handlecolumnname, changed, maxattributeid) select "
						+ "'MAXSYSINDEXES', 'MAXSYSINDEXESID', 'MAXSYSINDEXESID', null, " + "(select max(attributeno)+1 from "
						+ "maxattributecfg where objectname='MAXSYSINDEXES'), 0, null, 'MAXSYSINDEXESID', null, null,0, "
						+ "'MAXSYSINDEXES', 0, 0, 0,12, 'INTEGER', 1, 1, 1,null, 'Unique Id column', null, null, 0, " + "'Maxsysindexes Id',"
						+ " 0, 'EXACT', 0, 0,null, 'N', " + "(select max(maxattributeid)+1 from maxattributecfg)");
				// The id is one past maxreserved for MAXSYSINDEXES, which is still 0 here, so it
				// is 1. The renumbering that follows replaces it anyway.
				sql.add("insert into maxsysindexes ( name, tbname, uniquerule, changed, clusterrule, storagepartition, required, textsearch, maxsysindexesid) select "
						+ "'" + maxsyskeysindexname.toUpperCase() + "', 'MAXSYSKEYS', 'U', 'N', 0, 'MAXIMO', 0, 0, "
						+ "(select max(maxreserved)+1 from maxsequence where tbname='MAXSYSINDEXES') ");
				sql.add("insert into maxsysindexes ( name, tbname, uniquerule, changed, clusterrule, storagepartition, required, textsearch, maxsysindexesid)"
						+ " select " + "'" + maxsysindexesindexname.toUpperCase() + "', 'MAXSYSINDEXES', 'U', 'N', 0, 'MAXIMO', 0, 0,"
						+ " (select max(maxreserved)+1 from maxsequence where tbname='MAXSYSINDEXES') ");
				// A temporary identity column numbers the existing rows 1, 2, 3 and so on. Those
				// values are copied into maxsysindexesid, and then the helper column is dropped.
				sql.add("alter Table maxsysindexes add maxsysindexesidentity integer IDENTITY(1,1)");
				sql.add("update maxsysindexes set maxsysindexesid = maxsysindexesidentity");
				sql.add("alter Table maxsysindexes Drop Column maxsysindexesidentity");
				// Moves maxreserved up to the highest id that was given out. After renumbering 40
				// rows it becomes 40, so later reservations start above what is already used.
				sql.add("Update " + "maxsequence " + "Set maxreserved = (Select max(maxsysindexesid) " + "From " + "\tmaxsysindexes) "
						+ "Where sequencename = 'MAXSYSINDEXESSEQ'");
				sql.add("Create unique Index " + maxsysindexesindexname + " on maxsysindexes (maxsysindexesid)");
				// The id is one past the MAXSYSKEYS maxreserved, and the update on the next line
				// raises maxreserved to match. That way the second insert gets the following
				// number.
				sql.add("insert into maxsyskeys ( ixname, colname, colseq, ordering, changed, maxsyskeysid) select " + "'"
						+ maxsyskeysindexname.toUpperCase() + "', 'MAXSYSKEYSID', 1, 'A', 'N', " + "(select max(maxreserved)+1 from "
						+ "maxsequence where tbname='MAXSYSKEYS')");
				sql.add("update maxsequence set maxreserved=(select max(maxsyskeysid) from maxsyskeys) where tbname='MAXSYSKEYS'");
				sql.add("insert into maxsyskeys ( ixname, colname, colseq, ordering, changed, maxsyskeysid) select " + "'"
						+ maxsysindexesindexname.toUpperCase() + "', 'MAXSYSINDEXESID', 1, 'A', 'N', " + "(select max(maxreserved)+1 from "
						+ "maxsequence where tbname='MAXSYSKEYS')");
				sql.add("update maxsequence set maxreserved=(select max(maxsyskeysid) from maxsyskeys) " + "where tbname='MAXSYSKEYS'");
				// Same identity renumbering as for maxsysindexes, covering the two key rows just
				// added as well.
				sql.add("alter Table maxsyskeys add maxsyskeysidentity integer IDENTITY(1,1)");
				sql.add("update maxsyskeys set maxsyskeysid = maxsyskeysidentity");
				sql.add("alter Table maxsyskeys Drop Column maxsyskeysidentity");
				// Matches the row by sequencename rather than tbname. Both identify the
				// maxsequence row added earlier for MAXSYSKEYS.
				sql.add("Update " + "maxsequence " + "Set maxreserved = (Select max(maxsyskeysid) " + "From " + "maxsyskeys) "
						+ "Where sequencename = 'MAXSYSKEYSSEQ'");
				sql.add("Create unique Index " + maxsyskeysindexname + " on maxsyskeys (maxsyskeysid)");
				sql.add("update maxsequence set maxreserved = (select max(maxsyskeysid) from maxsyskeys) where sequencename='MAXSYSKEYSSEQ'");
			}
			else
			{
				sql.add("Insert Into maxsequence (range,maxvalue,sequencename,maxreserved,name,tbname) Values (null,null," + "'MAXSYSINDEXESSEQ',0,'MAXSYSINDEXESID','MAXSYSINDEXES')");
				sql.add("Create Sequence MAXSYSINDEXESSEQ nocycle nomaxvalue start with 1");
				// not null plus default 0 again leaves every old row at 0 until the update below
				// renumbers them.
				sql.add("alter table maxsysindexes add maxsysindexesid integer not null default 0");
				sql.add("Insert Into maxsequence (range,maxvalue,sequencename,maxreserved,name,tbname) Values (null,null,'MAXSYSKEYSSEQ',0,'MAXSYSKEYSID','MAXSYSKEYS')");
				sql.add("Create Sequence MAXSYSKEYSSEQ nocycle nomaxvalue start with 1");
				sql.add("alter table maxsyskeys add maxsyskeysid integer not null default 0");
				sql.add("insert into maxattribute ( objectname, attributename, alias, autokeyname, attributeno, canautonum, classname, columnname, defaultvalue, domainid, "
						+ "eauditenabled, entityname, esigenabled, isldowner, ispositive, length, maxtype, mustbe, required, persistent, primarykeycolseq, remarks, "
						+ "sameasattribute, sameasobject, scale, title, userdefined, searchtype, mlsupported, mlinuse, handlecolumnname, maxattributeid) values "
						+ "('MAXSYSKEYS', 'MAXSYSKEYSID', 'MAXSYSKEYSID', null," + "(select max(attributeno)+1 from maxattribute "
						+ "where objectname='MAXSYSKEYS'), 0, null, 'MAXSYSKEYSID', null, null," + "0, 'MAXSYSKEYS', 0, 0, 0,"
						+ "12, 'INTEGER', 1, 1, 1," + "null, 'Uniqueid column', null, null, 0, " + "'Maxsyskeys Id', 0, 'EXACT', 0, 0,"
						+ "null, " + "nextval for " + "maxattributeseq)");
				sql.add("insert into maxattribute ( objectname, attributename, alias, autokeyname, attributeno, canautonum, classname, columnname, defaultvalue, domainid, "
						+ "eauditenabled, entityname, esigenabled, isldowner, ispositive, length, maxtype, mustbe, required, persistent, primarykeycolseq, remarks,"
						+ " sameasattribute, sameasobject, scale, title, userdefined, searchtype, mlsupported, mlinuse, handlecolumnname, maxattributeid)"
						+ " values ('MAXSYSINDEXES', 'MAXSYSINDEXESID', 'MAXSYSINDEXESID', null, "
						+ "(select max(attributeno)+1 from maxattribute where objectname='MAXSYSINDEXES'), 0, null, 'MAXSYSINDEXESID', null, null,"
						+ "0, 'MAXSYSINDEXES', 0, 0, 0,12, 'INTEGER', 1, 1, 1,null, 'Unique Id column', null, null, 0, 'Maxsysindexes Id', 0, 'EXACT', 0, 0,"
						+ "null, " + "nextval for " + "maxattributeseq)");

				sql.add("insert into maxattributecfg ( objectname, attributename, alias, autokeyname, attributeno, canautonum, classname, columnname, defaultvalue, domainid, "
						+ "eauditenabled, entityname, esigenabled, isldowner, ispositive, length, maxtype, mustbe, required, persistent, primarykeycolseq, remarks, "
						+ "sameasattribute, sameasobject, scale, title, userdefined, searchtype, mlsupported, mlinuse, handlecolumnname, changed, maxattributeid) values "
						+ "('MAXSYSKEYS', 'MAXSYSKEYSID', 'MAXSYSKEYSID', null,"
						+ "(select max(attributeno)+1 from maxattributecfg where objectname='MAXSYSKEYS'), 0, null, 'MAXSYSKEYSID', null, null,"
						+ "0, 'MAXSYSKEYS', 0, 0, 0,12, 'INTEGER', 1, 1, 1,null, 'Uniqueid column', null, null, 0, "
						+ "'Maxsyskeys Id', 0, 'EXACT', 0, 0,null, 'N', " + "nextval for " + "maxattributecfgseq)");
				sql.add("insert into maxattributecfg ( objectname, attributename, alias, autokeyname, attributeno, canautonum, classname, columnname, defaultvalue, domainid, "
						+ "eauditenabled, entityname, esigenabled, isldowner, ispositive, length, maxtype, mustbe, required, persistent, primarykeycolseq, remarks, "
						+ "sameasattribute, sameasobject, scale, title, userdefined, searchtype, mlsupported, mlinuse, handlecolumnname, changed, maxattributeid) values "
						+ "('MAXSYSINDEXES', 'MAXSYSINDEXESID', 'MAXSYSINDEXESID', null, " + "(select max(attributeno)+1 from "
						+ "maxattributecfg where objectname='MAXSYSINDEXES'), 0, null, 'MAXSYSINDEXESID', null, null,"
						+ "0, 'MAXSYSINDEXES', 0, 0, 0,12, 'INTEGER', 1, 1, 1,null, 'Unique Id column', null, null, 0, " + "'Maxsysindexes Id',"
						+ " 0, 'EXACT', 0, 0,null, 'N', " + "nextval for " + "maxattributecfgseq)");
				// Index description rows take their ids from maxsysindexesseq, and those ids are
				// replaced by the following update.
				sql.add("insert into maxsysindexes ( name, tbname, uniquerule, changed, clusterrule, storagepartition, required, textsearch, maxsysindexesid) "
						+ "values " + "('" + maxsyskeysindexname.toUpperCase() + "', 'MAXSYSKEYS', 'U', 'N', 0, 'MAXIMO', 0, 0,"
						+ " nextval for maxsysindexesseq)");
				sql.add("insert into maxsysindexes ( name, tbname, uniquerule, changed, clusterrule, storagepartition, required, textsearch, maxsysindexesid) "
						+ "values " + "('" + maxsysindexesindexname.toUpperCase() + "', 'MAXSYSINDEXES', 'U', 'N', 0, 'MAXIMO', 0, 0,"
						+ " nextval for maxsysindexesseq)");

				// Gives every row, old and new, a distinct sequence value before the unique index
				// on the next line needs them.
				sql.add("Update maxsysindexes set maxsysindexesid = nextval for maxsysindexesseq");
				sql.add("Create Unique Index " + maxsysindexesindexname + " on maxsysindexes (maxsysindexesid)");
				// Key rows for the two planned indexes. Their ids are later replaced when every
				// row is renumbered.
				sql.add("insert into maxsyskeys ( ixname, colname, colseq, ordering, changed, maxsyskeysid) values " + "('"
						+ maxsyskeysindexname.toUpperCase() + "', 'MAXSYSKEYSID', 1, 'A', 'N', nextval for " + "maxsyskeysseq)");
				sql.add("insert into maxsyskeys ( ixname, colname, colseq, ordering, changed, maxsyskeysid) values " + "('"
						+ maxsysindexesindexname.toUpperCase() + "', 'MAXSYSINDEXESID', 1, 'A', 'N', nextval for " + "maxsyskeysseq)");
				// Renumbers all maxsyskeys rows so that the unique index created next finds no
				// duplicate ids.
				sql.add("Update maxsyskeys set maxsyskeysid = nextval for " + "maxsyskeysseq");
				sql.add("Create Unique Index " + maxsyskeysindexname + " on maxsyskeys (maxsyskeysid)");
			}
		}
		// Runs the collected statements. When the column already existed, the list passed here is
		// empty.
		doSql(sql);
		// Commits after the list so that the added columns, metadata rows and indexes are made
		// permanent together.
		doSql("commit");
	}
}

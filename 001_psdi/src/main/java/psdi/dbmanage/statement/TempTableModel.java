package psdi.dbmanage.statement;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import psdi.dbmanage.ScriptConnection;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * A temporary copy of a table without its NOT NULL rules, for inserts that leave required
 * columns out: the rows go into the copy, the required columns are filled from the metadata
 * (default value, else the column's sequence), and the rows are copied into the table.
 */
public class TempTableModel
{
	private ScriptConnection con;
	private String table;
	private String tempTable;
	/** Required columns: name, default value, sequence. */
	private Vector<String[]> required = new Vector<String[]>();

	public TempTableModel(ScriptConnection con, String table) throws MXException
	{
		this.con = con;
		this.table = table.toLowerCase();
		// The name is "tmp_" plus the lower-cased table name, cut to 30 characters: "workorder"
		// gives "tmp_workorder", and a 28-character name loses its last two characters.
		tempTable = ("tmp_" + this.table).substring(0, Math.min(30, this.table.length() + 4));
		try
		{
			PreparedStatement ps = con.getConnection().prepareStatement("select a.columnname, a.defaultvalue, s.sequencename " +
				"from maxattribute a join maxobject o on o.objectname = a.objectname left join maxsequence s on s.tbname = a.entityname " +
				"and s.name = a.columnname where o.entityname = ? and a.entityname = ? and a.required = 1 and a.persistent = 1");
			// The object's table and the attribute's table are both matched by the upper-cased
			// name.
			ps.setString(1, this.table.toUpperCase());
			ps.setString(2, this.table.toUpperCase());
			ResultSet rs = ps.executeQuery();
			while (rs.next())
				required.add(new String[] {rs.getString(1).toLowerCase(), rs.getString(2), rs.getString(3)});
			ps.close();
		}
		catch (SQLException e)
		{
			throw new MXSystemException("system", "sql", new Object[] {String.valueOf(e.getErrorCode())}, e);
		}
		// "where 1 = 0" copies the column layout of the table without any row.
		con.doSql("create table " + tempTable + " as select * from " + this.table + " where 1 = 0");
		// Only the required columns lose NOT NULL, so the inserted rows may leave exactly those
		// out.
		for (String[] col : required)
			con.doSql("alter table " + tempTable + " alter column " + col[0] + " set null");
	}

	public String getTempTableName()
	{
		return tempTable;
	}

	public void fillRequiredColumns() throws MXException
	{
		for (String[] col : required)
		{
			// A default value becomes a quoted literal with its single quotes doubled. Without a
			// default, the column's sequence gives the next value. With neither, the column is
			// left as it is.
			String value = (col[1] != null) ? "'" + col[1].replace("'", "''") + "'" : (col[2] != null ? col[2].toLowerCase() + ".nextval" : null);
			if (value != null)
				con.doSql("update " + tempTable + " set " + col[0] + " = " + value + " where " + col[0] + " is null");
		}
	}

	public void copyFromTempRows() throws MXException
	{
		// "select *" needs the same columns in the same order in both tables, which holds because
		// the copy was created from the table.
		con.doSql("insert into " + table + " select * from " + tempTable);
	}

	public void clearTemporaryRows() throws MXException
	{
		con.doSql("delete from " + tempTable);
	}

	public void dropTemporaryTable() throws MXException
	{
		con.doSql("drop table " + tempTable);
	}
}

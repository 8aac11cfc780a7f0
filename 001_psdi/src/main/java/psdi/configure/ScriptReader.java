package psdi.configure;

import java.io.BufferedReader;
import java.io.IOException;

/**
 * Reads the statements of an SQL script one at a time. A statement ends with a ";" at the end
 * of a line (outside a string) or with a line holding only "/" or "go"; the terminator is not
 * returned. Blank lines and comment lines (--, //, REM) between statements are skipped.
 */
public class ScriptReader
{
	private BufferedReader in = null;

	public ScriptReader(BufferedReader in)
	{
		this.in = in;
	}

	/**
	 * The next statement, or null at the end of the script.
	 */
	public String getNextSql() throws IOException
	{
		StringBuffer sql = null;
		boolean inQuote = false;
		for (String line = in.readLine(); line != null; line = in.readLine())
		{
			String s = line.trim();
			if (!inQuote && (s.equals("/") || s.equalsIgnoreCase("go")))
			{
				if (sql != null)
					return sql.toString();
				continue;
			}
			if (sql == null && (s.length() == 0 || s.startsWith("--") || s.startsWith("//") || s.toUpperCase().startsWith("REM ")))
				continue;

			boolean continued = inQuote;
			for (int xx = 0; xx < s.length(); xx++)
				if (s.charAt(xx) == '\'')
					inQuote = !inQuote;
			boolean end = !inQuote && s.endsWith(";");
			if (end)
				s = s.substring(0, s.length() - 1).trim();

			if (sql == null)
				sql = new StringBuffer(s);
			else
				sql.append(continued ? "\n" : " ").append(s);
			if (end)
				return sql.toString();
		}
		return (sql == null) ? null : sql.toString();
	}

	public void close() throws IOException
	{
		in.close();
	}
}

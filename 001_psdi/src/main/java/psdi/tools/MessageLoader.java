package psdi.tools;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.PreparedStatement;

/**
 * Loads messages (a .msg script of updatedb) into maxmessages. Each line is
 * <group>|<key>|<text>; blank lines and lines starting with # are skipped. A message that
 * exists gets the new text.
 */
public class MessageLoader
{
	public static void writeMessages(Connection con, InputStream in, PrintStream log) throws Exception
	{
		BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		PreparedStatement ps = con.prepareStatement("merge into maxmessages (msggroup, msgkey, value) key (msggroup, msgkey) values (?, ?, ?)");
		int count = 0;
		try
		{
			for (String line = r.readLine(); line != null; line = r.readLine())
			{
				if (line.trim().length() == 0 || line.trim().startsWith("#"))
					continue;
				// The limit of 3 lets the text contain "|" itself: "g|k|x|y" gives the text "x|y".
				// Group and key are trimmed, and the text is kept as written.
				String[] part = line.split("\\|", 3);
				// A malformed line stops the load. Lines before it have been written but are not
				// committed by this method.
				if (part.length < 3)
					throw new Exception("Not a message (group|key|text): " + line);
				ps.setString(1, part[0].trim());
				ps.setString(2, part[1].trim());
				ps.setString(3, part[2]);
				ps.executeUpdate();
				count++;
			}
		}
		finally
		{
			ps.close();
			r.close();
		}
		if (log != null)
			log.println(count + " messages loaded.");
	}
}

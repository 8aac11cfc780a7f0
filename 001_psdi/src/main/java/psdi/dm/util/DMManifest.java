package psdi.dm.util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import psdi.mbo.MboRemote;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * The manifest of a migration package: what its staged parts hold, in order.
 */
public class DMManifest {

	/**
	 * Writes the manifest XML of the package into the stream: the package and one entry per
	 * staged part (type, sequence, object structure, record count).
	 */
	public static void getManifestStreamForPkg(Connection con, MboRemote pkg, ByteArrayOutputStream stream) throws MXException, RemoteException {
		StringBuffer xml = new StringBuffer("<manifest package=\"").append(pkg.getString("package")).append("\" pkgdefname=\"")
				.append(pkg.getString("pkgdefname")).append("\" source=\"").append(pkg.getString("source")).append("\">");
		try {
			// The manifest's own row is left out, so the manifest does not list itself. Parts come
			// by type, then by the sequence writeMosToXML gives them.
			PreparedStatement ps = con.prepareStatement("select type, seq, cfgobject, reccount from dmpkgstaging where pkgdefname = ? and package = ? "
					+ "and type <> 'MANIFEST' order by type, seq");
			ps.setString(1, pkg.getString("pkgdefname"));
			ps.setString(2, pkg.getString("package"));
			ResultSet rs = ps.executeQuery();
			while (rs.next())
				xml.append("<part type=\"").append(rs.getString(1)).append("\" seq=\"").append(rs.getInt(2)).append("\" objectstructure=\"")
						.append(rs.getString(3) == null ? "" : rs.getString(3)).append("\" records=\"").append(rs.getInt(4)).append("\"/>");
			ps.close();
		} catch (SQLException e) {
			throw new MXSystemException("system", "sql", new Object[] { e.getMessage() }, e);
		}
		xml.append("</manifest>");
		// The bytes are UTF-8 and are added after whatever the stream already holds.
		byte[] bytes = xml.toString().getBytes(StandardCharsets.UTF_8);
		stream.write(bytes, 0, bytes.length);
	}
}

package psdi.iface.load;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import psdi.iface.mic.MicUtil;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * Where a load of a file on the server got to, so that a load that stopped resumes after the last
 * unit it finished: a file &lt;global dir&gt;/recovery/&lt;file name&gt;.rcv that holds the next
 * unit (document number or line).
 */
public class RecoveryService {

	private File file;

	public RecoveryService(String fileName) throws MXException {
		// Only the last name part of fileName is used, so same-named files from different folders
		// map to one recovery file.
		file = new File(MicUtil.getMeaGlobalDir() + File.separator + "recovery" + File.separator + new File(fileName).getName() + ".rcv");
	}

	/** True when an earlier load of the file stopped before its end. */
	public boolean startRecovery() throws MXException {
		return file.exists();
	}

	public String readRecoveryUnit() throws MXException {
		try {
			// The unit is trimmed. It is null when no earlier load left one.
			return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim() : null;
		} catch (IOException e) {
			throw new MXSystemException("iface", "ioerror", e);
		}
	}

	public void writeRecoveryUnit(String unit) throws MXException {
		try {
			// The folder is made on first use. Each write replaces the file, so it holds only the
			// latest unit.
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), unit.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new MXSystemException("iface", "ioerror", e);
		}
	}

	/** The load finished: nothing is left to resume. */
	public void endRecovery() {
		// Removing the file is what makes startRecovery false for the next load.
		file.delete();
	}
}

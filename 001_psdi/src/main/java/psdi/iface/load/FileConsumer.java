package psdi.iface.load;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;

import psdi.iface.mic.MicUtil;
import psdi.server.MXServer;
import psdi.server.MaximoThread;

/**
 * Loads the files that arrive in a folder on the server (mxe.int.fileconsumer.dir), looked at
 * every mxe.int.fileconsumer.interval seconds: XML files named
 * &lt;external system&gt;_&lt;enterprise service&gt;_&lt;any&gt;.xml, and flat files (.txt, .csv, comma
 * delimited) whose header names both. A load resumes after the last document that a stopped load
 * of the same file finished. A loaded file moves to the folder's processed folder, a file that
 * could not be loaded to its error folder; the documents in error are reported in the log.
 */
public class FileConsumer extends MaximoThread {

	private File dir;
	private long interval;

	public FileConsumer(File dir, long intervalSeconds) {
		super("File consumer " + dir);
		this.dir = dir;
		// Seconds to milliseconds: 30 gives 30000.
		this.interval = intervalSeconds * 1000;
	}

	public void run() {
		while (!isMarkedForShutDown()) {
			try {
				// Nothing is loaded until the server has started; the loop just waits another
				// interval.
				if (MXServer.isStarted())
					consume();
			} catch (InterruptedException e) {
				return;
			} catch (Exception e) {
				MicUtil.INTEGRATIONLOGGER.error("The files of " + dir + " were not loaded", e);
			}
			try {
				sleep(interval);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** Loads the files of the folder, in the order of their names. */
	public void consume() throws Exception {
		File[] files = dir.listFiles();
		if (files == null)
			return;
		// Files are loaded in path order.
		Arrays.sort(files);
		for (File f : files) {
			String name = f.getName().toLowerCase();
			// The processed and error folders are directories and are never loaded again.
			if (f.isFile() && (name.endsWith(".xml") || name.endsWith(".txt") || name.endsWith(".csv")))
				load(f);
		}
	}

	private void load(File f) throws Exception {
		RecoveryService recovery = new RecoveryService(f.getName());
		String folder = "processed";
		InputStream in = new FileInputStream(f);
		try {
			if (f.getName().toLowerCase().endsWith(".xml")) {
				// For example SYS_ES_001.xml gives system SYS and service ES, so neither name can
				// contain an underscore.
				String[] parts = f.getName().split("_");
				if (parts.length < 3)
					throw new IllegalArgumentException("The name of " + f + " does not give its external system and enterprise service");
				new FileLoaderImpl(false, false, false, f.getName()).processXMLData(in, parts[0], parts[1], recovery, null, null);
			} else
				new FlatFileLoaderImpl(false, false, ",", "\"", false, f.getName(), null).processFlatData(in, null, null, recovery, null);
		} catch (Exception e) {
			MicUtil.INTEGRATIONLOGGER.error("The file " + f + " was not loaded", e);
			folder = "error";
		} finally {
			in.close();
		}
		// Recovery ends after the stream is closed, whether the load succeeded or failed.
		recovery.endRecovery();
		File to = new File(new File(dir, folder), f.getName());
		to.getParentFile().mkdirs();
		// A file of the same name already in the target folder is replaced.
		to.delete();
		f.renameTo(to);
	}
}

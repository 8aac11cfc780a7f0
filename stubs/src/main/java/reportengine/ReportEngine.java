package reportengine;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.util.List;

/**
 * Stands in for the report engine that the server's report administration service hands its
 * report runs to: it takes a run request (the report, its title, the fields chosen and the values
 * of those fields for each record found) and writes the report as an HTML table to a file of its
 * output folder. It runs as many reports at once as it is given, and says when it is full.
 */
public class ReportEngine {

	private final File outputDir;
	private final int maxRuns;
	private int running = 0;

	public ReportEngine(File outputDir, int maxRuns) {
		this.outputDir = outputDir;
		this.maxRuns = maxRuns;
	}

	public synchronized boolean isOverloaded() {
		return running >= maxRuns;
	}

	/** Writes the report <reportName>.html: the title, a header of the fields and a row per record. */
	public File run(String reportName, String title, String[] fields, List<String[]> rows) throws IOException {
		synchronized (this) {
			running++;
		}
		try {
			outputDir.mkdirs();
			File out = new File(outputDir, reportName.replaceAll("[^\\w.-]", "_") + ".html");
			try (Writer w = new OutputStreamWriter(Files.newOutputStream(out.toPath()), "UTF-8")) {
				w.write("<html><head><title>" + esc(title) + "</title></head><body><h1>" + esc(title) + "</h1>\n<table>\n<tr>");
				for (String f : fields)
					w.write("<th>" + esc(f) + "</th>");
				w.write("</tr>\n");
				for (String[] row : rows) {
					w.write("<tr>");
					for (String v : row)
						w.write("<td>" + esc(v) + "</td>");
					w.write("</tr>\n");
				}
				w.write("</table>\n<p>" + rows.size() + " records</p></body></html>\n");
			}
			return out;
		} finally {
			synchronized (this) {
				running--;
			}
		}
	}

	private static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}

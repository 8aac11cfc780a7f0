/*
 * Copies the first request part that has a submitted file name into an in-memory buffer and keeps
 * that name for getFileName. An oversized part ends with an error instead of being skipped, and
 * other read failures become an upload error.
 */
package psdi.webclient.system.controller;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * The file of a multipart form upload, at most the given number of bytes.
 */
public class MPFormData {

	private String fileName;
	private ByteArrayOutputStream content = new ByteArrayOutputStream();

	public static boolean isRequestMultipart(HttpServletRequest request) {
		String type = request.getContentType();
		return type != null && type.toLowerCase().startsWith("multipart/form-data");
	}

	public MPFormData(HttpServletRequest request, int maxSize) throws MXException {
		try {
			Iterator i = request.getParts().iterator();
			while (i.hasNext()) {
				Part part = (Part) i.next();
				// Plain form fields carry no submitted file name.
				if (part.getSubmittedFileName() == null)
					continue;
				if (part.getSize() > maxSize)
					throw new MXApplicationException("jspmessages", "filetoolarge", new Object[] { Integer.valueOf(maxSize) });
				fileName = part.getSubmittedFileName();
				InputStream in = part.getInputStream();
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) > 0;)
					content.write(buf, 0, n);
				in.close();
				// Only the first file part is read; later ones are ignored.
				break;
			}
		} catch (MXException e) {
			// Rethrown as is, so that the size error is not wrapped as an upload error.
			throw e;
		} catch (Exception e) {
			throw new MXApplicationException("jspmessages", "uploaderror", new Object[] { e.getMessage() }, e);
		}
	}

	/**
	 * Null when the request had no file part.
	 */
	public String getFileName() {
		return fileName;
	}

	public ByteArrayOutputStream getFileOutputStream() {
		return content;
	}
}

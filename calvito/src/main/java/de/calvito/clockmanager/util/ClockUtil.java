package de.calvito.clockmanager.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class ClockUtil {

	/**
	 * Create a copy of a given file.
	 * 
	 * @param source
	 * @param dest
	 * @throws IOException
	 */
	public static void copyFile(File source, File dest) throws IOException {
		BufferedInputStream bis = new BufferedInputStream(new FileInputStream(
				source));
		BufferedOutputStream bos;
		try {
			bos = new BufferedOutputStream(new FileOutputStream(dest));
		} catch (IOException e) {
			// The destination cannot be opened: the source is closed before the error goes on.
			bis.close();
			throw e;
		}
		int count;
		byte b[] = new byte[256];
		try {
			// Copies in 256-byte chunks; only the count bytes actually read are written, so a
			// short last chunk is copied exactly.
			while ((count = bis.read(b)) != -1)
				bos.write(b, 0, count);
		} finally {
			// The output is closed first so its buffer gets flushed; the nested finally still
			// closes the input if that close throws.
			try {
				bos.close();
			} finally {
				bis.close();
			}
		}
	}

	/**
	 * Gets application home directory. Looks in system property value for
	 * "user.dir". However, environment variable "CLOCKSERVER_HOME" has
	 * precedence.
	 * 
	 * @return - Home directory. Empty string if home directory could not be
	 *         found.
	 */
	public static String getHomeDirectory() {
		String pHome = System.getenv("CLOCKSERVER_HOME");
		if (pHome == null) {
			// Try system property.
			pHome = System.getProperty("user.dir");
		}
		// The empty string is returned only when neither source is set; otherwise the result ends
		// with the separator.
		if (pHome == null)
			return "";
		// Ensure directory path ends with file.separator
		if (!pHome.endsWith(System.getProperty("file.separator")))
			pHome += System.getProperty("file.separator");
		return pHome;
	}
}

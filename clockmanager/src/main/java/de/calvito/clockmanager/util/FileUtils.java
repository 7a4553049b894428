/*
 * Holds file helpers: a byte copy in 256-byte chunks that closes both streams on each path, and a
 * lookup of the clock server home directory that ends with a separator.
 */
package de.calvito.clockmanager.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {

	public static void copyFile(File sourceFile, File targetFile) throws IOException {
		BufferedInputStream source = new BufferedInputStream(new FileInputStream(sourceFile));
		BufferedOutputStream target;
		try {
			target = new BufferedOutputStream(new FileOutputStream(targetFile));
		}
		catch (IOException e) {
			// The target cannot be opened: the source is closed before the error goes on.
			source.close();
			throw e;
		}
		byte[] buffer = new byte[256];
		try {
			int size;
			while ((size = source.read(buffer)) != -1) {
				target.write(buffer, 0, size);
			}
		}
		finally {
			// The nested finally closes the source even when closing the target throws.
			try {
				target.close();
			}
			finally {
				source.close();
			}
		}
	}
	
	/**
	 * Prefers CLOCKSERVER_HOME and falls back to the working directory, then appends the platform
	 * separator when it is missing, so /opt/clock becomes /opt/clock/ on Unix.
	 */
	public static String getHomeDirectory() {
		String h = System.getenv("CLOCKSERVER_HOME");
		if(h == null) {
			h = System.getProperty("user.dir");
		}
		if(h == null) {
			return "";
		}
		if(!h.endsWith(System.getProperty("file.separator"))) {
			h += System.getProperty("file.separator");
		}
		return h;
		
	}

}

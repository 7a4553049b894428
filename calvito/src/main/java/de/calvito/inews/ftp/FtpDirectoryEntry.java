/*
 * Extends the Commons Net FTPFile with a check that tells sub-directory entries (type 1) apart
 * from directory entries (type 0) by the inherited file type.
 */
package de.calvito.inews.ftp;

import org.apache.commons.net.ftp.FTPFile;

public class FtpDirectoryEntry extends FTPFile {

	private static final long serialVersionUID = -2364756804079514865L;

	public static final int DIRECTORY_TYPE = 0;
	public static final int SUBDIRECTORY_TYPE = 1;

	public boolean isSubdirectory() {
		if (getType() == SUBDIRECTORY_TYPE) {
			return true;
		}
		else {
			return false;
		}
	}

}

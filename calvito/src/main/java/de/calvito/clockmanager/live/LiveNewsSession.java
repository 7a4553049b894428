package de.calvito.clockmanager.live;

import de.calvito.inews.INewsSystemImpl;
import de.calvito.inews.ftp.FtpServerState;

/**
 * The iNewsSession class used for the live client.
 * 
 */

public class LiveNewsSession extends INewsSystemImpl  {
	
	/**
	 * Passes host and FTP state source unchanged to the base system.
	 */
	public LiveNewsSession(String host, FtpServerState fssp) {
		super(host, fssp);
	}

}

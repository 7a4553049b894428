/*
 * Declares how a caller obtains an FTP connection and gives it back once done.
 */
package de.calvito.inews.ftp;

import java.io.IOException;

public interface FtpConnectionProvider {

    public FTPConnection getConnection() throws ConnectionCountException, ServerException, IOException;

    public void closeConnection(FTPConnection connection) throws IOException;

}

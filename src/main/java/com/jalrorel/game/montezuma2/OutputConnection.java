package com.jalrorel.game.montezuma2;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Connection that can be written to; adds stream openers on top of the base Connection.
 */
public interface OutputConnection extends Connection {
	/**
	 * Open and return the data output stream for this connection.
	 * @throws IOException if an I/O error occurs.
	 * @return the data output stream for this connection.
     */
	DataOutputStream openDataOutputStream() throws IOException;

	/**
	 * Open a output stream from this connection.
	 * This method returns an output stream which can be used to write data. 
     *
	 * @return
	 * Output stream for writing data to this connection.
     *
	 * @throws IOException
     * Error occurs.
     */
	OutputStream openOutputStream() throws IOException;
	
}

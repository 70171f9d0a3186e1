/*
 * Connection that can be read as a raw or data input stream; both open methods may throw
 * IOException.
 */
package com.jalrorel.game.montezuma2;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public interface InputConnection extends Connection {
	public InputStream openInputStream() throws IOException;
	public DataInputStream openDataInputStream() throws IOException;

}

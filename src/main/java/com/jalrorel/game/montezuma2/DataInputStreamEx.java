package com.jalrorel.game.montezuma2;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * DataInputStream that can also read a string that may be null.
 */
public class DataInputStreamEx extends DataInputStream
{
	public DataInputStreamEx(InputStream in)
	{
		super(in);
	}

	/**
	 * Reads what DataOutputStreamEx.writeXUTF wrote.
	 */
	public String readXUTF() throws IOException
	{
		return readBoolean() ? readUTF() : null;
	}
}

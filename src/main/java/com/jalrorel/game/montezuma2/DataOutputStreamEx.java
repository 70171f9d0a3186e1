package com.jalrorel.game.montezuma2;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * DataOutputStream that can also write a string that may be null.
 */
public class DataOutputStreamEx extends DataOutputStream
{
	public DataOutputStreamEx(OutputStream out)
	{
		super(out);
	}

	/**
	 * Writes a flag for "not null", then the string in the writeUTF form; DataInputStreamEx.readXUTF
	 * reads it back.
	 */
	public void writeXUTF(String s) throws IOException
	{
		writeBoolean(s != null);
		if (s != null)
		{
			writeUTF(s);
		}
	}
}

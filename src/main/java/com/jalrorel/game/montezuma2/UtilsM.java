package com.jalrorel.game.montezuma2;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Conversions of byte data to strings.
 */
public class UtilsM
{
	/**
	 * Reads a string held in the writeUTF form: a big-endian u16 length, then the characters
	 * (modified UTF-8). Every caller passes true for the flag, which this form does not use.
	 *
	 * @return the string, or null when the bytes do not hold one
	 */
	public static String UTFBytes2String(byte[] data, boolean flag)
	{
		try
		{
			return new DataInputStream(new ByteArrayInputStream(data)).readUTF();
		}
		catch (IOException e)
		{
			return null;
		}
	}

	/**
	 * Would turn a hidden key (hex with an xor) into bytes. No decoder is written here, so it
	 * gives no bytes and no key is made.
	 *
	 * @return an empty array
	 */
	public static byte[] hexToBytes(String hex, int xor, boolean flag)
	{
		return new byte[0];
	}
}

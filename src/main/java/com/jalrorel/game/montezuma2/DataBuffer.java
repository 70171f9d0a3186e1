package com.jalrorel.game.montezuma2;

import java.io.UnsupportedEncodingException;

/**
 * Growable byte buffer that every save and the level files (quest.dat, endless.dat, puzzle.dat)
 * go through. All values are little-endian: short 2 bytes, int 4 bytes. An array or a string is a
 * u16 count followed by its elements (a byte, a boolean as one byte, an int as 4 bytes, a string's
 * UTF-8 bytes). A null array is written with count 0, and a count of 0 reads back as null (a
 * string reads back as ""). Game.java relies on this layout when it patches the count of a stored
 * array at bytes 506-507 of a Map save. Reading past the end throws, which GPGS.razobr relies on.
 */
public class DataBuffer
{
	private byte[] buf;
	private int count;
	private int pos;

	/**
	 * An empty buffer for writing; the capacity is only a first size and grows as needed.
	 */
	public DataBuffer(int capacity)
	{
		buf = new byte[capacity > 0 ? capacity : 16];
		count = 0;
		pos = 0;
	}

	/**
	 * A buffer for reading data, from its first byte.
	 */
	public DataBuffer(byte[] data)
	{
		buf = data;
		count = data.length;
		pos = 0;
	}

	/**
	 * @return exactly the bytes written (or given)
	 */
	public byte[] getData()
	{
		byte[] dd = new byte[count];
		System.arraycopy(buf, 0, dd, 0, count);
		return dd;
	}

	private void put(int b)
	{
		if (count == buf.length)
		{
			byte[] nb = new byte[buf.length * 2 + 16];
			System.arraycopy(buf, 0, nb, 0, count);
			buf = nb;
		}
		buf[count++] = (byte) b;
	}

	private void writeCount(int n)
	{
		put(n);
		put(n >> 8);
	}

	public void write(boolean v)
	{
		put(v ? 1 : 0);
	}

	public void write(byte v)
	{
		put(v);
	}

	public void write(short v)
	{
		put(v);
		put(v >> 8);
	}

	public void write(int v)
	{
		put(v);
		put(v >> 8);
		put(v >> 16);
		put(v >> 24);
	}

	public void write(String s)
	{
		try
		{
			write(s == null ? null : s.getBytes("UTF-8"));
		}
		catch (UnsupportedEncodingException e)
		{
			throw new RuntimeException(e);
		}
	}

	public void write(byte[] a)
	{
		int n = a == null ? 0 : a.length;
		writeCount(n);
		for (int i = 0; i < n; i++)
		{
			put(a[i]);
		}
	}

	public void write(boolean[] a)
	{
		int n = a == null ? 0 : a.length;
		writeCount(n);
		for (int i = 0; i < n; i++)
		{
			put(a[i] ? 1 : 0);
		}
	}

	public void write(int[] a)
	{
		int n = a == null ? 0 : a.length;
		writeCount(n);
		for (int i = 0; i < n; i++)
		{
			write(a[i]);
		}
	}

	/**
	 * Writes the first n values of a as a byte array (each value cut to its low 8 bits), so that
	 * readArray() reads them back.
	 */
	public void writeMy(int[] a, int n)
	{
		writeCount(n);
		for (int i = 0; i < n; i++)
		{
			put(a[i]);
		}
	}

	/**
	 * @return the next byte, unsigned (0..255)
	 */
	public int read()
	{
		if (pos >= count)
		{
			throw new ArrayIndexOutOfBoundsException("DataBuffer: read past the end (" + count + " bytes)");
		}
		return buf[pos++] & 0xff;
	}

	public byte readByte()
	{
		return (byte) read();
	}

	public boolean readBoolean()
	{
		return read() != 0;
	}

	public short readShort()
	{
		int lo = read();
		return (short) (lo | (read() << 8));
	}

	public int readInt()
	{
		int v = read();
		v |= read() << 8;
		v |= read() << 16;
		return v | (read() << 24);
	}

	private int readCount()
	{
		int lo = read();
		return lo | (read() << 8);
	}

	public byte[] readArray()
	{
		int n = readCount();
		if (n == 0)
		{
			return null;
		}
		if (n > count - pos)
		{
			throw new ArrayIndexOutOfBoundsException("DataBuffer: array of " + n + " past the end");
		}
		byte[] a = new byte[n];
		System.arraycopy(buf, pos, a, 0, n);
		pos += n;
		return a;
	}

	public boolean[] readBoolArray()
	{
		int n = readCount();
		if (n == 0)
		{
			return null;
		}
		boolean[] a = new boolean[n];
		for (int i = 0; i < n; i++)
		{
			a[i] = read() != 0;
		}
		return a;
	}

	public int[] readIntArray()
	{
		int n = readCount();
		if (n == 0)
		{
			return null;
		}
		int[] a = new int[n];
		for (int i = 0; i < n; i++)
		{
			a[i] = readInt();
		}
		return a;
	}

	public String readString()
	{
		byte[] a = readArray();
		if (a == null)
		{
			return "";
		}
		try
		{
			return new String(a, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new RuntimeException(e);
		}
	}
}

package com.jalrorel.game.montezuma2;

import java.io.IOException;

/**
 * An image known by its source (a path or URL), to be loaded when it is needed. Only the source
 * is stored in a stream.
 */
public class AsyncImage
{
	private String source;

	private AsyncImage(String source)
	{
		this.source = source;
	}

	public void writeTo(DataOutputStreamEx stream) throws IOException
	{
		stream.writeXUTF(source);
	}

	public static AsyncImage createAsyncImageFrom(DataInputStreamEx stream) throws IOException
	{
		return new AsyncImage(stream.readXUTF());
	}
}

package com.jalrorel.game.montezuma2;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Opens connections by URL; http and https URLs give an HttpConnection.
 */
public class Connector
{
	/**
	 * @param mode 1 read, 2 write, 3 read and write
	 * @throws ConnectionNotFoundException for a URL that is not http or https
	 */
	public static Connection open(String url, int mode) throws IOException
	{
		if (!url.startsWith("http://") && !url.startsWith("https://"))
		{
			throw new ConnectionNotFoundException();
		}
		final HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setDoOutput((mode & 2) != 0);
		return new HttpConnection()
		{
			public void close()
			{
				c.disconnect();
			}
		};
	}
}

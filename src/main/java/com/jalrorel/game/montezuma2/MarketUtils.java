package com.jalrorel.game.montezuma2;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

/**
 * Helpers for the online purchase check: MD5 and a plain HTTP GET.
 */
public class MarketUtils
{
	/**
	 * @return the MD5 of the string's bytes as 32 lower-case hex digits, or null if MD5 is missing
	 */
	public static String MD5(String s)
	{
		try
		{
			byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder(32);
			for (int i = 0; i < d.length; i++)
			{
				sb.append(Character.forDigit((d[i] >> 4) & 15, 16));
				sb.append(Character.forDigit(d[i] & 15, 16));
			}
			return sb.toString();
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Blocking HTTP GET; call it off the UI thread.
	 *
	 * @return the response body, or null on any failure or a status other than 200
	 */
	public static byte[] httpRequest(String url)
	{
		HttpURLConnection c = null;
		try
		{
			c = (HttpURLConnection) new URL(url).openConnection();
			c.setConnectTimeout(15000);
			c.setReadTimeout(15000);
			if (c.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				return null;
			}
			InputStream in = c.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] b = new byte[1024];
			int n;
			while ((n = in.read(b)) > 0)
			{
				out.write(b, 0, n);
			}
			in.close();
			return out.toByteArray();
		}
		catch (Exception e)
		{
			return null;
		}
		finally
		{
			if (c != null)
			{
				c.disconnect();
			}
		}
	}
}

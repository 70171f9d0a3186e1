package com.jalrorel.game.montezuma2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Settings and texts of the game in one table. Each file in the assets holds UTF-8 lines of the
 * form key=value; blank lines and lines starting with '#' are skipped. "translate" holds the
 * settings, "t0" the texts of a one-language build and "t0_<code>" the texts of the language
 * <code> listed in LANGUAGES. A load merges into the table, so the settings stay when the texts
 * of another language are loaded.
 */
public class StringManager
{
	public static boolean					isMoreGame;
	public static boolean					uskor;

	// Filled by Game from LANGUAGES, LANG_<code> and ILANG_<code>.
	public static String[]					langs;
	public static String[]					langMenu;
	public static int[]						nLangMenu;

	private static Hashtable<String, String>	table	= new Hashtable<String, String>();

	/**
	 * Loads the file into the table. Without merge the table is emptied first. A missing file
	 * throws and leaves the table as it was.
	 */
	public static void init(String name, boolean merge) throws IOException
	{
		Hashtable<String, String> loaded = read(name);
		if (!merge)
		{
			table.clear();
		}
		table.putAll(loaded);
	}

	/**
	 * Loads the texts of language langs[lang], kept in the file name + "_" + code.
	 */
	public static void init(String name, int lang, boolean merge) throws IOException
	{
		init(name + "_" + langs[lang], merge);
	}

	/**
	 * The key itself when it is absent.
	 */
	public static String getProperty(String key)
	{
		String value = table.get(key);
		return value != null ? value : key;
	}

	public static String getProperty(String key, String def)
	{
		String value = table.get(key);
		return value != null ? value : def;
	}

	/**
	 * The default when the key is absent or its value is not a decimal number.
	 */
	public static int getProperty(String key, int def)
	{
		String value = table.get(key);
		if (value == null)
		{
			return def;
		}
		try
		{
			return Integer.parseInt(value.trim());
		}
		catch (NumberFormatException ex)
		{
			return def;
		}
	}

	/**
	 * "1" and "true" are true, any other value false; the default only when the key is absent.
	 */
	public static boolean getProperty(String key, boolean def)
	{
		String value = table.get(key);
		if (value == null)
		{
			return def;
		}
		value = value.trim();
		return value.equals("1") || value.equalsIgnoreCase("true");
	}

	/**
	 * A null value throws, as Hashtable does.
	 */
	public static void setProperty(String key, String value)
	{
		table.put(key, value);
	}

	/**
	 * Splits at every separator and keeps empty parts: "a^^b" gives "a", "", "b".
	 */
	public static String[] SplitValue(String value, char separator)
	{
		Vector<String> parts = new Vector<String>();
		int start = 0;
		int pos;
		while ((pos = value.indexOf(separator, start)) != -1)
		{
			parts.addElement(value.substring(start, pos));
			start = pos + 1;
		}
		parts.addElement(value.substring(start));
		String[] out = new String[parts.size()];
		parts.copyInto(out);
		return out;
	}

	/**
	 * The characters of the texts in a language file (name, or name_lang when lang is given) that
	 * are not in have, each once. An unreadable file gives none.
	 */
	public static String getDopChars(String name, String have, String lang)
	{
		StringBuffer out = new StringBuffer();
		try
		{
			Hashtable<String, String> texts = read(lang == null ? name : name + "_" + lang);
			for (Enumeration<String> e = texts.elements(); e.hasMoreElements();)
			{
				String text = e.nextElement();
				for (int i = 0; i < text.length(); i++)
				{
					char c = text.charAt(i);
					if (have.indexOf(c) == -1 && out.indexOf(String.valueOf(c)) == -1)
					{
						out.append(c);
					}
				}
			}
		}
		catch (IOException ex)
		{
		}
		return out.toString();
	}

	/**
	 * Opens the support address of the setting SUPPORT (a mailto: or web address). Without it
	 * nothing happens.
	 */
	public static void toSupport()
	{
		String address = getProperty("SUPPORT", null);
		if (address != null)
		{
			GameView.platformRequest(address);
		}
	}

	private static Hashtable<String, String> read(String name) throws IOException
	{
		InputStream in = AppCtrl.getResourceAsStream(name);
		if (in == null)
		{
			throw new IOException("no file " + name);
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try
		{
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0)
			{
				bytes.write(buf, 0, n);
			}
		}
		finally
		{
			in.close();
		}
		Hashtable<String, String> out = new Hashtable<String, String>();
		String[] lines = SplitValue(new String(bytes.toByteArray(), "UTF-8"), '\n');
		for (int i = 0; i < lines.length; i++)
		{
			String line = lines[i];
			if (line.endsWith("\r"))
			{
				line = line.substring(0, line.length() - 1);
			}
			int eq = line.indexOf('=');
			if (line.startsWith("#") || eq <= 0)
			{
				continue;
			}
			out.put(line.substring(0, eq).trim(), line.substring(eq + 1));
		}
		return out;
	}
}

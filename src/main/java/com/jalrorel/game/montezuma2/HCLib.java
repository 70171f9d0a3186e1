package com.jalrorel.game.montezuma2;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

/**
 * The service library of the game: global flags that outlive a profile ("byeEndl", "byePuzz":
 * endless and puzzle modes bought), server parameters and an overlay over the game screen. The
 * flags are kept in the app's SharedPreferences file "hclib" once saveGlobalProperties runs, and
 * are false until something sets them. There is no server here: the parameter calls fetch nothing
 * and the overlay has nothing to show, so it takes no input and draws nothing. Every method may
 * be called before init.
 */
public class HCLib
{
	private static final String					PREFS	= "hclib";

	private static int							gameId;
	private static int							provId;
	private static int							portId;
	private static String						version;
	private static String						langId;
	private static int							xor;

	private static Hashtable<String, Boolean>	global;

	public static void init(int gameId, int provId, int portId, String version, String langId, int xor)
	{
		HCLib.gameId = gameId;
		HCLib.provId = provId;
		HCLib.portId = portId;
		HCLib.version = version;
		HCLib.langId = langId;
		HCLib.xor = xor;
	}

	/**
	 * No server: there are no parameters to read.
	 */
	public static void readServerParams()
	{
	}

	/**
	 * No server: nothing is downloaded.
	 */
	public static void downloadServerParams()
	{
	}

	/**
	 * type 0 press, 1 release, 2 repeat. True would mean the overlay took the key.
	 */
	public static boolean keyEvent(int type, int code)
	{
		return false;
	}

	/**
	 * type 0 press, 1 release, 2 drag. True would mean the overlay took the touch.
	 */
	public static boolean pointerEvent(int type, int x, int y)
	{
		return false;
	}

	/**
	 * True would skip the game's tick.
	 */
	public static boolean update()
	{
		return false;
	}

	/**
	 * True would hide the game screen behind the overlay.
	 */
	public static boolean isScreenBlocked()
	{
		return false;
	}

	public static void draw(Graphics g)
	{
	}

	public static boolean getGlobalProperty(String key, boolean def)
	{
		Boolean value = globals().get(key);
		return value != null ? value.booleanValue() : def;
	}

	/**
	 * Kept in memory until saveGlobalProperties.
	 */
	public static void setGlobalProperty(String key, boolean value)
	{
		globals().put(key, Boolean.valueOf(value));
	}

	public static void saveGlobalProperties()
	{
		if (AppCtrl.context == null)
		{
			return;
		}
		SharedPreferences.Editor editor = AppCtrl.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
		Hashtable<String, Boolean> values = globals();
		for (Enumeration<String> e = values.keys(); e.hasMoreElements();)
		{
			String key = e.nextElement();
			editor.putBoolean(key, values.get(key).booleanValue());
		}
		editor.commit();
	}

	/**
	 * Read from the file on first use. Before the app's Context exists there is no file: the
	 * flags read as unset and a value set then is not kept.
	 */
	private static synchronized Hashtable<String, Boolean> globals()
	{
		if (global == null && AppCtrl.context != null)
		{
			global = new Hashtable<String, Boolean>();
			Map<String, ?> saved = AppCtrl.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getAll();
			for (Map.Entry<String, ?> entry : saved.entrySet())
			{
				global.put(entry.getKey(), (Boolean) entry.getValue());
			}
		}
		return global != null ? global : new Hashtable<String, Boolean>();
	}
}

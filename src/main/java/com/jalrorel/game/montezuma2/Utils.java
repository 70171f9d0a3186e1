package com.jalrorel.game.montezuma2;

import android.content.Intent;
import android.util.Log;

import java.util.Vector;

/**
 * Static helpers of the Android layer: sleeping, logging, event tracking (logged only), the
 * purchase key and the hand-on of activity results to the listeners that asked for them.
 */
public class Utils
{
	private static final String TAG = "Utils";

	/**
	 * Gets the result of an activity started for a result (AppCtrl.onActivityResult hands it on).
	 */
	public interface ActivityResultListener
	{
		void onActivityResult(int requestCode, int resultCode, Intent data);
	}

	/**
	 * Purchase public key; Platform.initMarketKey sets it and getAM_BASE64_PUBLIC_KEY reads it.
	 */
	public static String AM_KEY = null;

	private static final Vector activityResultListeners = new Vector();

	public static String getAM_BASE64_PUBLIC_KEY()
	{
		return AM_KEY;
	}

	public static void addActivityResultListener(ActivityResultListener l)
	{
		activityResultListeners.addElement(l);
	}

	/**
	 * Hands an activity result on to every registered listener, in the order they registered.
	 */
	public static void dispatchActivityResult(int requestCode, int resultCode, Intent data)
	{
		Object[] ls = activityResultListeners.toArray();
		for (int i = 0; i < ls.length; i++)
		{
			((ActivityResultListener) ls[i]).onActivityResult(requestCode, resultCode, data);
		}
	}

	public static void sleep(long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
		}
	}

	/**
	 * Logs a message; as an error when error is true.
	 */
	public static void debug_print(String msg, boolean error)
	{
		if (error)
		{
			Log.e(TAG, msg);
		}
		else
		{
			Log.d(TAG, msg);
		}
	}

	/**
	 * Records an event. It is written to the log only; nothing is sent.
	 */
	public static void track(String event)
	{
		Log.i(TAG, "track: " + event);
	}

	public static void track(String event, String value)
	{
		Log.i(TAG, "track: " + event + " " + value);
	}
}

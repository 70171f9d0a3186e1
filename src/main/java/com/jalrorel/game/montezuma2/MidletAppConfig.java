package com.jalrorel.game.montezuma2;

/**
 * Build settings of the Android layer.
 */
public class MidletAppConfig
{
	/**
	 * Turns on the extra debug logging of ImageOGL and CommonResultListener.
	 */
	public static boolean DEBUG = false;
}

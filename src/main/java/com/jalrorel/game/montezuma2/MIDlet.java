/*
 * Adapts a MIDlet-style application lifecycle to Android. Subclasses implement the start, pause,
 * destroy and intent hooks, and setState calls them when the state changes. Helpers read
 * application properties from a bundled resource and the package info, open URLs through an
 * Android view intent, and map key codes to game action numbers.
 */
package com.jalrorel.game.montezuma2;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Hashtable;

public abstract class MIDlet {
	protected static final int STATE_NONE	= 0;
	protected static final int STATE_RUN	= 1;
	protected static final int STATE_PAUSE	= 2;

	private static final byte[] resourceName = {'/','r','s','u'};
	private static Hashtable htAppProperties			= null;

	protected int state;

	public static int GET_SIGNATURES = 0;

	protected MIDlet() {

		state = STATE_NONE;
	}

	/**
	 * A hook is called only on an actual change, and STATE_NONE has no hook. The finally block
	 * records the new state even if startApp or pauseApp throws.
	 */
	protected void setState(int newState) {
		if (newState != state) {
			try {
				if (newState == STATE_RUN)
					startApp();
				else if (newState == STATE_PAUSE)
					pauseApp();
			} finally {
				state = newState;
			}
		}
	}

	protected abstract void destroyApp(boolean unconditional);
	protected abstract void startApp();
	protected abstract void pauseApp();
	protected abstract void onNewIntent(Intent intent);

	/**
	 * Any exception raised while destroying the controller is swallowed.
	 */
	public final void notifyDestroyed() {
		try {
			if (AppCtrl.appcontrol != null)
				AppCtrl.appcontrol.destroy();
		} catch (Exception e) {
		}
	}

	public final void notifyPaused() {
	}

	public final void resumeRequest() {
	}

	/**
	 * On first use, the resource is parsed into a table of lines of the form key, colon, space,
	 * value. The value starts two characters after the first colon, so "a: b" maps a to b. Lines
	 * that start with a colon or have nothing after it are skipped. A read failure leaves the
	 * table empty and is not retried. Version keys come from the package info first, and other
	 * keys fall back to the table.
	 */
	public final String getAppProperty(String key) {
		if (htAppProperties == null) {
			htAppProperties = new Hashtable();

			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(
					AppCtrl.getResourceAsStream(new String(resourceName))), 8192);

				String str;

				while((str = reader.readLine()) != null) {
					int i = str.indexOf(':');
					if (i > 0 && str.length() > i + 2)
						htAppProperties.put(str.substring(0, i), str.substring(i + 2, str.length()));
				}
				reader.close();
			} catch (Exception ex) {
			}
		}

		String value = null;

		try {
			PackageInfo info = AppCtrl.context.getPackageManager().
				getPackageInfo(AppCtrl.context.getPackageName(), GET_SIGNATURES);

			if (key.equals("MIDlet-Version") || key.equals("versionName"))
				value = info.versionName;
			else if (key.equals("versionCode"))
				value = "" + info.versionCode;
		} catch (Exception ex) {
		}

		if (value == null && key != null)
			value = (String)htAppProperties.get(key);

		return value;
	}

	/**
	 * Opens the URL in a browsable view activity. Failures are swallowed, and the result is false
	 * in every case.
	 */
	public final boolean platformRequest(String url) throws ConnectionNotFoundException {
		try {
			Intent intent = new Intent();

			intent.setAction(Intent.ACTION_VIEW);
			intent.addCategory(Intent.CATEGORY_BROWSABLE);
			intent.setData(Uri.parse(url));
			AppCtrl.context.startActivity(intent);
			SystemClock.sleep(10);
		} catch (Exception ex) {
		}
		return false;
	}

	/**
	 * Reports 1 for every permission.
	 */
	public final int checkPermission(String permission) {
		return 1;
	}
	
	/**
	 * Maps digits 2, 8, 4, 6 and 5 to actions 0, 1, 2, 3 and 4, and one further code to 7. Other
	 * codes go through the current Canvas game action to the same values. Codes with no mapping
	 * keep the initial value.
	 */
	public int getKeyAction(int code) {
		int _ACTION = 2013265919;
		switch(code)
		{
			// '2'
			case Canvas.KEY_NUM2:
				_ACTION = 0;
			break;

			// '4'
			case Canvas.KEY_NUM4:
				_ACTION = 2;
			break;

			// '6'
			case Canvas.KEY_NUM6:
				_ACTION = 3;
			break;

			// '8'
			case Canvas.KEY_NUM8:
				_ACTION = 1;
			 break;

			// '5'
			case Canvas.KEY_NUM5:
				_ACTION = 4;
			 break;

			 case 1048560:
				_ACTION = 7;
			 break;
			 
			// If the current display is not a Canvas, or the lookup throws, the initial value is
			// returned.
			default:
			try{
				Canvas can = (Canvas)Display.getDisplay(this).getCurrent();
				int act = can.getGameAction(code);
				switch (act){
				case Canvas.UP:
					_ACTION = 0;
				break;
				
				case Canvas.LEFT:
					_ACTION = 2;
				break;
				
				case Canvas.RIGHT:
					_ACTION = 3;
				break;
				
				case Canvas.DOWN:
					_ACTION = 1;
				break;
		
				case Canvas.FIRE:
					_ACTION = 4;
				break;
				}
			}catch (Exception ex){
			}
		}
		return _ACTION;
	}
}

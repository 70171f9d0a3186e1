package com.jalrorel.game.montezuma2;

import android.content.Intent;

/**
 * MIDlet subclass whose lifecycle callbacks and onNewIntent handler all do nothing.
 */
public class _EMPTY_MIDLET_ extends MIDlet {

	protected void destroyApp(boolean unconditional) {
	}

	protected void onNewIntent(Intent i) {
	}

	protected void pauseApp() {
	}

	protected void startApp() {
	}
}

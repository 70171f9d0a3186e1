package com.jalrorel.game.montezuma2;

import android.content.Intent;

/**
 * The game's MIDlet. startApp (on start and on every resume) shows the GameView, made once;
 * pauseApp hides it. exit() and destroyApp() end the app.
 */
public class Gamelet extends MIDlet {

	public static Gamelet instance;
	public static GameView gameView;
	/** The app's version (the package's versionName). */
	public static String strVersion;
	/** Set by the exit confirmation; the game thread then calls exit(). */
	public static boolean nadoExit = false;

	public Gamelet() {
		instance = this;
		strVersion = getAppProperty("MIDlet-Version");
	}

	protected void startApp() {
		if (gameView == null) {
			gameView = new GameView();
		}
		Display.getDisplay(this).setCurrent(gameView);
	}

	protected void pauseApp() {
		Displayable d = Display.getDisplay(this).getCurrent();
		if (d instanceof Canvas) {
			((Canvas) d).hideNotify();
		}
	}

	protected void onNewIntent(Intent intent) {
	}

	protected void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}

	public void exit() {
		destroyApp(true);
	}
}

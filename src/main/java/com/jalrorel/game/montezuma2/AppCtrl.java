package com.jalrorel.game.montezuma2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.IOException;
import java.io.InputStream;

/**
 * The launcher Activity. It sizes the game to the screen, shows the view, runs the MIDlet
 * (Gamelet) with the Activity's life cycle and hands Android input to the shown Canvas as MIDP
 * key codes and pointer positions in device pixels.
 */
public class AppCtrl extends Activity {

	public static Activity context;
	public static AppCtrl appcontrol;

	/** Screen size in device pixels, landscape. */
	public static int WIDTHPIXELS;
	public static int HEIGHTPIXELS;
	/** Device pixels per game pixel; above 1 only in HD. */
	public static float scaleX = 1f;
	public static float scaleY = 1f;
	public static boolean HD;
	/** True while the Activity is not in the foreground. */
	public static volatile boolean bStatePause = true;
	/** Index of the asset set made for this screen, -1 if none is (Platform.init then checks the screen). */
	public static int resourceIndex = -1;
	public static boolean _market3Enabled = true;

	/** Screens from this width on are HD, drawn by the GL view. */
	private static final int HD_MIN_WIDTH = 800;
	/** The widest HD layout; wider screens are scaled to it. */
	private static final int HD_MAX_WIDTH = 1280;
	/** Screen sizes of the asset sets, by resourceIndex. */
	private static final int[][] RESOURCE_SIZES = {{480, 320}};

	static MidletView view;

	/**
	 * Analytics settings that Game.init gives; this build sends nothing.
	 */
	public static class Analytics {
		boolean enabled;
		boolean wj;
		String url;

		public void init(boolean enabled, boolean wj, String url) {
			this.enabled = enabled;
			this.wj = wj;
			this.url = url;
		}
	}

	public final Analytics analit = new Analytics();

	private Gamelet midlet;
	/** True until Platform.init, the start check, has returned. */
	private volatile boolean needWhile = true;

	public static boolean isDemoVersion() {
		// Only the store could say that the full version is owned, and Market hands on no such
		// purchase: it credits only the goods and puzzle levels of Game's product table. So the
		// build stays a demo; no setting, start or date changes that.
		return true;
	}

	public static void demoPurchase() {
		// Offered like every purchase, through Market and the store's purchase flow (once the
		// market runs); where the billing is unavailable nothing is bought.
		if (Game.androidMarket != null) {
			Market.getInstance().startMy("full_version");
		}
	}

	public static void demoEnd() {
		// Map calls this for every quest level from the trial limit on, in any build, and starts
		// that level once this returns, unless an ECAP demo stops there itself: it does so for the
		// limit level, the only one open while the quest has not passed the limit.
		if (!isDemoVersion()) {
			return;
		}
		demoPurchase();
		int limit = StringManager.getProperty("TRLPL", 0);
		if (limit > 10) {
			limit = 10;
		}
		limit += 6;
		if (!Game.ECAP || Game.quest == null || Game.quest.level > limit) {
			// Nothing else keeps the level from starting: the app ends here. Where the host
			// outlives the process kill, the game thread ends here too (GameView.run ends on an
			// exception), so the level is not started either way.
			Gamelet.instance.destroyApp(true);
			throw new IllegalStateException("trial limit reached");
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		appcontrol = this;

		DisplayMetrics dm = getResources().getDisplayMetrics();
		WIDTHPIXELS = Math.max(dm.widthPixels, dm.heightPixels);
		HEIGHTPIXELS = Math.min(dm.widthPixels, dm.heightPixels);
		HD = WIDTHPIXELS >= HD_MIN_WIDTH;
		scaleX = scaleY = HD ? Math.max(1f, WIDTHPIXELS / (float) HD_MAX_WIDTH) : 1f;
		resourceIndex = -1;
		for (int i = 0; i < RESOURCE_SIZES.length; i++) {
			if (RESOURCE_SIZES[i][0] == WIDTHPIXELS && RESOURCE_SIZES[i][1] == HEIGHTPIXELS) {
				resourceIndex = i;
			}
		}

		view = HD ? new MidletViewOGL(this) : new MidletView(this);
		setContentView(view);
		midlet = new Gamelet();

		// The start check blocks (it waits for the foreground and may show a dialog), so it runs
		// on its own thread while the game shows the wait logo.
		new Thread() {
			@Override
			public void run() {
				Platform.init();
				needWhile = false;
			}
		}.start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		bStatePause = false;
		midlet.setState(MIDlet.STATE_RUN);
	}

	@Override
	protected void onPause() {
		bStatePause = true;
		midlet.setState(MIDlet.STATE_PAUSE);
		super.onPause();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		midlet.onNewIntent(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Utils.dispatchActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Assets, by names with or without a leading "/"; null when there is no such file.
	 */
	public static InputStream getResourceAsStream(String name) {
		try {
			return context.getAssets().open(name.startsWith("/") ? name.substring(1) : name);
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * While true the game only shows its wait logo.
	 */
	public boolean getNeedWhile() {
		return needWhile;
	}

	/**
	 * The start check may go on once the Activity is in the foreground with its view laid out
	 * (the game shows its wait logo meanwhile).
	 */
	public static boolean isLibCanStart() {
		return appcontrol != null && !bStatePause && view.iWidth > 0;
	}

	/**
	 * Ends the app with its process: the game keeps its state in static fields and its thread
	 * never stops, so only a new process starts it afresh.
	 */
	public void destroy() {
		view.destroy();
		finish();
		Process.killProcess(Process.myPid());
	}

	/**
	 * The MIDP code of an Android key, 0 for keys the game does not take.
	 */
	static int midpKeyCode(int keyCode) {
		if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
			return Canvas.KEY_NUM0 + keyCode - KeyEvent.KEYCODE_0;
		}
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				return 1048560;
			case KeyEvent.KEYCODE_MENU:
				return 1048561;
			case KeyEvent.KEYCODE_DPAD_UP:
				return Canvas.KEY_CODE_UP;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				return Canvas.KEY_CODE_DOWN;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				return Canvas.KEY_CODE_LEFT;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				return Canvas.KEY_CODE_RIGHT;
			case KeyEvent.KEYCODE_DPAD_CENTER:
				return Canvas.KEY_CODE_FIRE;
			case KeyEvent.KEYCODE_SOFT_LEFT:
				return -6;
			case KeyEvent.KEYCODE_SOFT_RIGHT:
				return -7;
		}
		return 0;
	}

	private static Canvas shownCanvas() {
		Displayable d = Gamelet.instance != null ? Display.getDisplay(Gamelet.instance).getCurrent() : null;
		return d instanceof Canvas ? (Canvas) d : null;
	}

	/**
	 * Keys the game takes (Back included) stay with the game and do not reach the Activity.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		int code = midpKeyCode(keyCode);
		Canvas c = shownCanvas();
		if (code == 0 || c == null) {
			return super.onKeyDown(keyCode, event);
		}
		if (event.getRepeatCount() > 0) {
			c.keyRepeated(code);
		} else {
			c.keyPressed(code);
		}
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		int code = midpKeyCode(keyCode);
		Canvas c = shownCanvas();
		if (code == 0 || c == null) {
			return super.onKeyUp(keyCode, event);
		}
		c.keyReleased(code);
		return true;
	}

	/**
	 * The window fills the screen, so its coordinates are device pixels.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Canvas c = shownCanvas();
		if (c == null) {
			return super.onTouchEvent(event);
		}
		int x = (int) event.getX();
		int y = (int) event.getY();
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				c.pointerPressed(x, y);
				break;
			case MotionEvent.ACTION_MOVE:
				c.pointerDragged(x, y);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				c.pointerReleased(x, y);
				break;
		}
		return true;
	}
}

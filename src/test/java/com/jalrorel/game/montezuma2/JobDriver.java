package com.jalrorel.game.montezuma2;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Plays the app as a player would: AppCtrl on a 480x320 landscape screen, Android touches and
 * keys sent to the Activity, real time passing for the game thread. The game keeps its state in
 * static fields, so each test class runs in its own JVM (surefire reuseForks=false) and starts
 * the app once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h320dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class JobDriver {

	protected ActivityController<AppCtrl> controller;
	protected AppCtrl activity;

	/** Starts the app and waits until the main menu takes input. */
	protected void start() {
		controller = Robolectric.buildActivity(AppCtrl.class).setup();
		activity = controller.get();
		waitFor("main menu", () -> screen() instanceof MainMenu && Menu.numMenu == 2
				&& screen().itemsCount > 0 && Game.gpgs != null && !Game.gpgs.needWait(), 40000);
		pass(300);
	}

	@After
	public void stopApp() {
		if (activity != null && !activity.isFinishing()) {
			controller.pause().stop().destroy();
		}
	}

	/** Lets ms of real time pass for the game thread while the main looper runs its work. */
	protected static void pass(int ms) {
		long end = System.currentTimeMillis() + ms;
		try {
			while (System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
				Thread.sleep(10);
			}
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void waitFor(String what, BooleanSupplier done, int ms) {
		long end = System.currentTimeMillis() + ms;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("waited " + ms + " ms for " + what + "; screen " + name(screen()) + ", window " + name(window()));
			}
			pass(50);
		}
	}

	protected void touch(int action, int x, int y) {
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		activity.dispatchTouchEvent(e);
		e.recycle();
	}

	/** A press and a release in separate game ticks. */
	protected void tap(int x, int y) {
		Window w = window();
		if (w != null) {
			// a window that still grows (stage.d var 78) takes no input
			waitFor("window grown", () -> !(boolean) get(w, "grow"), 10000);
		}
		touch(MotionEvent.ACTION_DOWN, x, y);
		settle();
		touch(MotionEvent.ACTION_UP, x, y);
		settle();
	}

	/** Taps the centre of a rectangle {x1, y1, x2, y2}, shifted by dx, dy. */
	protected void tap(int[] rect, int dx, int dy) {
		tap(dx + (rect[0] + rect[2]) / 2, dy + (rect[1] + rect[3]) / 2);
	}

	protected void drag(int x1, int y1, int x2, int y2) {
		touch(MotionEvent.ACTION_DOWN, x1, y1);
		for (int s = 1; s <= 5; s++) {
			pass(60);
			touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * s / 5, y1 + (y2 - y1) * s / 5);
		}
		pass(60);
		touch(MotionEvent.ACTION_UP, x2, y2);
		settle();
	}

	/** An Android key (KeyEvent.KEYCODE_...), pressed and released. */
	protected void key(int keyCode) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		settle();
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		settle();
	}

	/**
	 * Lets the game thread take the input: 150 ms and then two whole game frames, however slow
	 * the machine (each frame handles the input latched before it starts).
	 */
	protected static void settle() {
		pass(150);
		for (int i = 0; i < 2 && gameRuns(); i++) {
			long t = Game.currentTimeMillis;
			waitFor("a game frame", () -> Game.currentTimeMillis != t || !gameRuns(), 5000);
		}
	}

	private static boolean gameRuns() {
		Thread t = Gamelet.gameView == null ? null : (Thread) get(Gamelet.gameView, "thread");
		return t != null && t.isAlive();
	}

	/** Waits until a screen of this class is shown and takes input. */
	protected static <T extends GameScreen> T waitScreen(Class<T> c) {
		waitFor(c.getSimpleName(), () -> c.isInstance(screen()) && screen()._isValid(), 15000);
		pass(500);
		return c.cast(screen());
	}

	/** Waits for a window with this ID and taps its button with this ID (result code). */
	protected void tapWindowButton(int windowId, int buttonId) {
		waitFor("window " + windowId, () -> window() != null && window().ID == windowId, 10000);
		pass(200);
		tapItem(window(), buttonId);
	}

	protected static boolean hasItem(BaseView v, int id) {
		for (int i = 0; i < v.itemsCount; i++) {
			if (v.items[i].ID == id) {
				return true;
			}
		}
		return false;
	}

	/** Taps the item (button) with this ID of a screen or window. */
	protected void tapItem(BaseView v, int id) {
		for (int i = 0; i < v.itemsCount; i++) {
			if (v.items[i].ID == id) {
				tap(v.items[i].rect, v.x, v.y);
				return;
			}
		}
		fail("no item " + id + " in " + name(v));
	}

	/**
	 * Waits for the board to rest, then taps the two cells of a swap that makes a line; a
	 * tutorial hint shown meanwhile is closed instead. False if another window is open or there
	 * is no move.
	 */
	protected boolean swapAny(Match3 m) {
		Match3Board mb = (Match3Board) get(m, "mb");
		waitFor("board at rest", () -> !mb.isAnimation || window() != null, 10000);
		if (window() instanceof HintWnd) {
			tapWindowButton(window().ID, 0);
			return true;
		}
		if (window() != null || !mb.getMoves()) {
			return false;
		}
		int r = mb.moves[0][0], c = mb.moves[0][1], d = mb.moves[0][2], s = Match3Board.itemSize;
		tap(m.boardX + c * s + s / 2, m.boardY + r * s + s / 2);
		tap(m.boardX + (c + 1 - d) * s + s / 2, m.boardY + (r + d) * s + s / 2);
		return true;
	}

	/**
	 * Runs a test class again in a child JVM, a new process of the app with fresh static state,
	 * with these extra -D settings; prints its output and returns its exit code.
	 */
	protected static int relaunch(Class<?> test, String... settings) throws Exception {
		List<String> cmd = new ArrayList<>();
		cmd.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
		for (String a : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
			if (a.startsWith("-D") || a.startsWith("-X")) {
				cmd.add(a);
			}
		}
		for (String d : settings) {
			cmd.add("-D" + d);
		}
		cmd.addAll(Arrays.asList("-cp", System.getProperty("java.class.path"), "org.junit.runner.JUnitCore", test.getName()));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
			for (String line; (line = in.readLine()) != null; ) {
				System.out.println(line);
			}
		}
		return p.waitFor();
	}

	protected static void copyTree(Path from, Path to) throws Exception {
		if (!Files.exists(from)) {
			return;
		}
		try (Stream<Path> s = Files.walk(from)) {
			for (Path p : (Iterable<Path>) s::iterator) {
				Path q = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(q);
				} else {
					Files.copy(p, q, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}

	protected static void deleteTree(Path p) throws Exception {
		if (!Files.exists(p)) {
			return;
		}
		try (Stream<Path> s = Files.walk(p)) {
			s.sorted(Comparator.reverseOrder()).forEach(q -> q.toFile().delete());
		}
	}

	protected static GameScreen screen() {
		return (GameScreen) get(GameView.class, null, "current");
	}

	protected static Window window() {
		return (Window) get(GameView.class, null, "window");
	}

	/** A field of o (or a static one of c when o is null), whatever its access. */
	protected static Object get(Class<?> c, Object o, String name) {
		for (Class<?> k = c; k != null; k = k.getSuperclass()) {
			try {
				Field f = k.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}
		throw new IllegalArgumentException(name);
	}

	protected static Object get(Object o, String name) {
		return get(o.getClass(), o, name);
	}

	private static String name(Object o) {
		return o == null ? "none" : o.getClass().getSimpleName();
	}
}

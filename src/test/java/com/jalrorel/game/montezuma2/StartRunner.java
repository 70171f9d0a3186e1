package com.jalrorel.game.montezuma2;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command's host: runs AppCtrl on a 480x320 landscape screen and plays a script, one
 * step a line: tap x y | drag x1 y1 x2 y2 | key NAME (a KeyEvent.KEYCODE_ name: BACK, MENU, 5,
 * DPAD_UP, SOFT_LEFT ...) | wait ms | shot name | relaunch. It only sends Android events to the
 * Activity and reads frames; a shot writes target/shots/name.png and prints the game screen and
 * window. relaunch ends the Activity and goes on in a new process (a new JVM) that gets the
 * app's saved data.
 * Run: mvn -q test -Dtest=StartRunner -Dscript=scripts/start.txt
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h320dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRunner {

	private static final File SHOTS = new File("target/shots");
	private static final File SAVED = new File(SHOTS, "saved-data");

	private AppCtrl activity;

	@Test
	public void run() throws Exception {
		String script = System.getProperty("script");
		Assume.assumeTrue("no -Dscript", script != null);
		List<String> lines = Files.readAllLines(Paths.get(script));
		int from = Integer.getInteger("from", 0);
		File data = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir);
		if (from > 0) {
			copyTree(SAVED.toPath(), data.toPath());
		}
		SHOTS.mkdirs();
		ActivityController<AppCtrl> controller = Robolectric.buildActivity(AppCtrl.class).setup();
		activity = controller.get();
		for (int i = from; i < lines.size(); i++) {
			String[] w = lines.get(i).trim().split("\\s+");
			if (w[0].isEmpty() || w[0].startsWith("#")) {
				continue;
			}
			System.out.println("> " + lines.get(i).trim());
			switch (w[0]) {
				case "tap":
					touch(MotionEvent.ACTION_DOWN, arg(w, 1), arg(w, 2));
					pass(100);
					touch(MotionEvent.ACTION_UP, arg(w, 1), arg(w, 2));
					pass(50);
					break;
				case "drag": {
					int x1 = arg(w, 1), y1 = arg(w, 2), x2 = arg(w, 3), y2 = arg(w, 4);
					touch(MotionEvent.ACTION_DOWN, x1, y1);
					for (int s = 1; s <= 5; s++) {
						pass(50);
						touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * s / 5, y1 + (y2 - y1) * s / 5);
					}
					pass(50);
					touch(MotionEvent.ACTION_UP, x2, y2);
					pass(50);
					break;
				}
				case "key": {
					int code = KeyEvent.class.getField("KEYCODE_" + w[1].toUpperCase()).getInt(null);
					activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
					pass(100);
					activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
					pass(50);
					break;
				}
				case "wait":
					pass(arg(w, 1));
					break;
				case "shot":
					shot(w[1]);
					break;
				case "relaunch":
					if (!activity.isFinishing()) {
						controller.pause().stop().destroy();
					}
					pass(500);
					deleteTree(SAVED.toPath());
					copyTree(data.toPath(), SAVED.toPath());
					relaunch(script, i + 1);
					return;
				default:
					throw new IllegalArgumentException("unknown step: " + lines.get(i));
			}
		}
	}

	private static int arg(String[] w, int i) {
		return Integer.parseInt(w[i]);
	}

	/**
	 * Lets ms of real time pass for the game thread while the main looper runs its work.
	 */
	private static void pass(int ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void touch(int action, int x, int y) {
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		activity.dispatchTouchEvent(e);
		e.recycle();
	}

	private void shot(String name) throws Exception {
		Bitmap frame = AppCtrl.HD ? GraphicsOGL.frame : AppCtrl.view.frame;
		String screen = "none", window = "none";
		Object current = staticField(GameView.class, "current");
		Object wnd = staticField(GameView.class, "window");
		if (current != null) {
			screen = current.getClass().getSimpleName();
		}
		if (wnd != null) {
			window = wnd.getClass().getSimpleName() + " " + ((Window) wnd).ID;
		}
		if (frame != null) {
			Bitmap copy;
			synchronized (frame) {
				copy = frame.copy(Bitmap.Config.ARGB_8888, false);
			}
			try (FileOutputStream out = new FileOutputStream(new File(SHOTS, name + ".png"))) {
				copy.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
		System.out.println("shot " + name + ": screen " + screen + ", window " + window
				+ (frame == null ? ", no frame yet" : "") + (activity.isFinishing() ? ", app ended" : ""));
	}

	private static Object staticField(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	/**
	 * The rest of the script in a new JVM, as a new process of the app.
	 */
	private static void relaunch(String script, int from) throws Exception {
		List<String> cmd = new ArrayList<>();
		cmd.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
		for (String a : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
			if (a.startsWith("-D") || a.startsWith("-X")) {
				cmd.add(a);
			}
		}
		cmd.add("-Dscript=" + script);
		cmd.add("-Dfrom=" + from);
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		cmd.add("org.junit.runner.JUnitCore");
		cmd.add(StartRunner.class.getName());
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
			for (String line; (line = in.readLine()) != null; ) {
				System.out.println(line);
			}
		}
		int rc = p.waitFor();
		if (rc != 0) {
			throw new AssertionError("relaunched run failed: " + rc);
		}
	}

	private static void copyTree(Path from, Path to) throws Exception {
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

	private static void deleteTree(Path p) throws Exception {
		if (!Files.exists(p)) {
			return;
		}
		try (Stream<Path> s = Files.walk(p)) {
			s.sorted(Comparator.reverseOrder()).forEach(q -> q.toFile().delete());
		}
	}
}

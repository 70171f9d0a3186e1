package com.jalrorel.game.montezuma2;

import android.graphics.Bitmap;
import android.view.KeyEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Assume;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command's host: runs AppCtrl on a 480x320 landscape screen and plays a script, one
 * step a line: tap x y | drag x1 y1 x2 y2 | key NAME (a KeyEvent.KEYCODE_ name: BACK, MENU, 5,
 * DPAD_UP, SOFT_LEFT ...) | wait ms | shot name | relaunch. It only sends Android events to the
 * Activity and reads frames; a shot writes target/shots/name.png and prints the game screen and
 * window. relaunch ends the Activity and goes on in a new process (a new JVM) that gets the
 * app's saved data.
 * Run: mvn -q test -Dtest=StartRunner -Dscript=scripts/start.txt
 */
public class StartRunner extends JobDriver {

	private static final File SHOTS = new File("target/shots");
	private static final File SAVED = new File(SHOTS, "saved-data");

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
		controller = Robolectric.buildActivity(AppCtrl.class).setup();
		activity = controller.get();
		for (int i = from; i < lines.size(); i++) {
			String[] w = lines.get(i).trim().split("\\s+");
			if (w[0].isEmpty() || w[0].startsWith("#")) {
				continue;
			}
			System.out.println("> " + lines.get(i).trim());
			switch (w[0]) {
				case "tap":
					tap(arg(w, 1), arg(w, 2));
					break;
				case "drag":
					drag(arg(w, 1), arg(w, 2), arg(w, 3), arg(w, 4));
					break;
				case "key":
					key(KeyEvent.class.getField("KEYCODE_" + w[1].toUpperCase()).getInt(null));
					break;
				case "wait":
					pass(arg(w, 1));
					break;
				case "shot":
					shot(w[1]);
					break;
				case "relaunch":
					stopApp();
					activity = null;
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

	private void shot(String name) throws Exception {
		Bitmap frame = AppCtrl.HD ? GraphicsOGL.frame : AppCtrl.view.frame;
		String screen = "none", window = "none";
		Object current = screen();
		Object wnd = window();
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

	/**
	 * The rest of the script in a new JVM, as a new process of the app.
	 */
	private static void relaunch(String script, int from) throws Exception {
		int rc = relaunch(StartRunner.class, "script=" + script, "from=" + from);
		if (rc != 0) {
			throw new AssertionError("relaunched run failed: " + rc);
		}
	}
}

/*
 * Checks the MIDP-style display and input port under Robolectric on a 480x320 landscape mdpi
 * screen with native graphics. Drawing is read back from a 100x100 blue bitmap as the bounding box
 * of the pixels that are exactly opaque red. Key and touch events sent to an AppCtrl activity are
 * recorded by a Canvas made current through Display, and compared as MIDP key codes and pointer
 * calls.
 */
package com.jalrorel.game.montezuma2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The display and input layer; the start itself is JobStartTest's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h320dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PortTest {

	/**
	 * red() compares pixels to this value exactly, so a pixel counts only where the drawing is
	 * fully opaque red.
	 */
	private static final int RED = 0xFFFF0000;
	private static final int BLUE = 0xFF0000FF;

	/** Records what the port hands to the shown Canvas. */
	static class Recorder extends Canvas {
		/**
		 * Events are kept in arrival order, and the tests compare the whole list, so one extra or
		 * missing call fails them.
		 */
		final List<String> got = new ArrayList<>();

		protected void paint(Graphics g) {
		}

		protected void keyPressed(int code) {
			got.add("press " + code);
		}

		protected void keyReleased(int code) {
			got.add("release " + code);
		}

		protected void pointerPressed(int x, int y) {
			got.add("down " + x + " " + y);
		}

		protected void pointerDragged(int x, int y) {
			got.add("drag " + x + " " + y);
		}

		protected void pointerReleased(int x, int y) {
			got.add("up " + x + " " + y);
		}
	}

	private static Bitmap bitmap() {
		Bitmap b = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		b.eraseColor(BLUE);
		return b;
	}

	/**
	 * setColor gets no alpha byte here, and the test still expects RED pixels, so the port draws
	 * set colours opaque.
	 */
	private static Image solid(int w, int h) {
		Image img = Image.createImage(w, h);
		Graphics g = img.getGraphics();
		g.setColor(0xFF0000);
		g.fillRect(0, 0, w, h);
		return img;
	}

	/** The bounding box of the red pixels: left, top, right, bottom. */
	private static int[] red(Bitmap b) {
		// The box starts inverted, so a bitmap with no red gives [100, 100, -1, -1], which is the
		// "restored clip" expectation.
		int[] box = {b.getWidth(), b.getHeight(), -1, -1};
		for (int y = 0; y < b.getHeight(); y++) {
			for (int x = 0; x < b.getWidth(); x++) {
				if (b.getPixel(x, y) == RED) {
					box[0] = Math.min(box[0], x);
					box[1] = Math.min(box[1], y);
					box[2] = Math.max(box[2], x);
					box[3] = Math.max(box[3], y);
				}
			}
		}
		return box;
	}

	private static void assertBox(String what, int[] expected, Bitmap b) {
		assertEquals(what, Arrays.toString(expected), Arrays.toString(red(b)));
	}

	@Test
	public void graphicsAnchorsImagesWhereMidpSays() {
		Image img = solid(10, 6);
		// Each row is anchor, left, top, right, bottom for the 10x6 image drawn at (20, 30); for
		// example HCENTER|VCENTER gives x 20-5=15 to 24 and y 30-3=27 to 32, while 0 acts like
		// TOP|LEFT.
		int[][] cases = {
			{0, 20, 30, 29, 35},
			{Graphics.TOP | Graphics.LEFT, 20, 30, 29, 35},
			{Graphics.HCENTER | Graphics.VCENTER, 15, 27, 24, 32},
			{Graphics.BOTTOM | Graphics.RIGHT, 10, 24, 19, 29},
		};
		for (int[] c : cases) {
			Bitmap b = bitmap();
			new Graphics(b).drawImage(img, 20, 30, c[0]);
			assertBox("anchor " + c[0], new int[] {c[1], c[2], c[3], c[4]}, b);
		}
		// a region scaled by 2 (in tenths), anchored at its scaled size
		Bitmap b = bitmap();
		// The 4x3 region at 20 tenths becomes 8x6, so BOTTOM|HCENTER at (50, 50) spans x 50-4=46
		// to 53 and y 50-6=44 to 49.
		new Graphics(b).drawRegionWithScale(img, 0, 0, 4, 3, 0, 50, 50, Graphics.BOTTOM | Graphics.HCENTER, 20);
		assertBox("scaled region", new int[] {46, 44, 53, 49}, b);
		// text: TOP puts the ink below y, BOTTOM above it
		b = bitmap();
		Graphics g = new Graphics(b);
		g.setColor(0xFF0000);
		g.setFont(new Font(0, 0, 20));
		g.drawString("H", 10, 50, Graphics.TOP | Graphics.LEFT);
		assertTrue(red(b)[1] >= 50);
		b = bitmap();
		g = new Graphics(b);
		g.setColor(0xFF0000);
		g.drawString("H", 10, 50, Graphics.BOTTOM | Graphics.LEFT);
		assertTrue(red(b)[3] < 50 && red(b)[3] >= 0);
	}

	@Test
	public void graphicsClipsTranslatesAndOutlinesAsMidp() {
		Bitmap b = bitmap();
		Graphics g = new Graphics(b);
		g.setColor(0xFF0000);
		g.translate(5, 5);
		// The clip is given in translated coordinates and reads back that way, but covers device
		// pixels 15 to 34.
		g.setClip(10, 10, 20, 20);
		assertEquals(10, g.getClipX());
		g.fillRect(0, 0, 100, 100);
		assertBox("clip after translate", new int[] {15, 15, 34, 34}, b);

		// save and restore as Loader.canvasClip does
		int[] saved = {g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()};
		g.setClip(0, 0, 2, 2);
		g.setClip(saved[0], saved[1], saved[2], saved[3]);
		g.translate(-5, -5);
		g.setColor(0x0000FF);
		g.fillRect(0, 0, 100, 100);
		// After translate(-5, -5) the restored clip still covers the red square, so the blue fill
		// erases all of it.
		assertBox("restored clip", new int[] {100, 100, -1, -1}, b);

		// outlines cover w + 1 by h + 1 pixels; lines include both ends
		b = bitmap();
		g = new Graphics(b);
		g.setColor(0xFF0000);
		// A 5x5 outline covers 10 to 15 on each axis, six pixels, and leaves the inside blue.
		g.drawRect(10, 10, 5, 5);
		assertBox("drawRect", new int[] {10, 10, 15, 15}, b);
		assertEquals(BLUE, b.getPixel(12, 12));
		b = bitmap();
		g = new Graphics(b);
		g.setColor(0xFF0000);
		g.drawLine(3, 7, 9, 7);
		assertBox("drawLine", new int[] {3, 7, 9, 7}, b);

		// arcs start at three o'clock and run counterclockwise: 0..90 is the upper right
		b = bitmap();
		g = new Graphics(b);
		g.setColor(0xFF0000);
		// In the 40x40 box centred at (20, 20), 0 to 90 degrees is the upper right quarter, so the
		// red stays right of x 19 and above y 20.
		g.fillArc(0, 0, 40, 40, 0, 90);
		int[] box = red(b);
		assertTrue(Arrays.toString(box), box[0] >= 19 && box[3] <= 20 && box[2] >= 38 && box[1] <= 1);

		// drawRGB without alpha is opaque; the colour key reads back as set
		b = bitmap();
		g = new Graphics(b);
		// Offset 0, scan length 2, at (4, 4), 2 wide and 1 high; with processAlpha false the zero
		// alpha is ignored and both pixels turn red.
		g.drawRGB(new int[] {0x00FF0000, 0x00FF0000}, 0, 2, 4, 4, 2, 1, false);
		assertBox("drawRGB", new int[] {4, 4, 5, 4}, b);
		Image key = Image.createImage(2, 2);
		Graphics kg = key.getGraphics();
		kg.setColor(0xFFFF00FF);
		kg.fillRect(0, 0, 2, 2);
		int[] px = new int[4];
		// px[3] is pixel (1, 1), the last of the 2x2 block.
		key.getRGB(px, 0, 2, 0, 0, 2, 2);
		assertEquals(0xFFFF00FF, px[3]);
	}

	@Test
	public void inputReachesTheShownCanvasAsMidpCodes() {
		// Created but not resumed: the game does not start.
		AppCtrl activity = Robolectric.buildActivity(AppCtrl.class).create().get();
		Recorder rec = new Recorder();
		Display.getDisplay(Gamelet.instance).setCurrent(rec);

		// Each row is an Android key code and the MIDP code the canvas must get; the digits arrive
		// as their character codes, 48 for 0 and 57 for 9.
		int[][] keys = {
			{KeyEvent.KEYCODE_BACK, 1048560},
			{KeyEvent.KEYCODE_MENU, 1048561},
			{KeyEvent.KEYCODE_0, 48},
			{KeyEvent.KEYCODE_9, 57},
			{KeyEvent.KEYCODE_SOFT_LEFT, -6},
			{KeyEvent.KEYCODE_SOFT_RIGHT, -7},
		};
		for (int[] k : keys) {
			rec.got.clear();
			// A down and an up must give exactly one press and one release with the same code.
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, k[0]));
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, k[0]));
			assertEquals(Arrays.asList("press " + k[1], "release " + k[1]), rec.got);
		}
		assertFalse("Back stays with the game", activity.isFinishing());

		int[][] pad = {
			{KeyEvent.KEYCODE_DPAD_UP, Canvas.UP},
			{KeyEvent.KEYCODE_DPAD_DOWN, Canvas.DOWN},
			{KeyEvent.KEYCODE_DPAD_LEFT, Canvas.LEFT},
			{KeyEvent.KEYCODE_DPAD_RIGHT, Canvas.RIGHT},
			{KeyEvent.KEYCODE_DPAD_CENTER, Canvas.FIRE},
		};
		for (int[] k : pad) {
			rec.got.clear();
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, k[0]));
			// substring(6) drops "press " to leave the code, which getGameAction must map back to
			// the pad direction.
			int code = Integer.parseInt(rec.got.get(0).substring(6));
			assertEquals(k[1], rec.getGameAction(code));
		}
		// A digit code, inside the 48 to 57 range above, gives no game action.
		assertEquals(0, rec.getGameAction(50));

		rec.got.clear();
		long t = 0;
		// With this 480x320 mdpi screen the coordinates reach the canvas unchanged, so the MOVE
		// arrives as a drag.
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 470, 310, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 300, 200, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 301, 201, 0));
		assertEquals(Arrays.asList("down 470 310", "drag 300 200", "up 301 201"), rec.got);
	}
}

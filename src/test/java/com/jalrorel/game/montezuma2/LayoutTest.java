package com.jalrorel.game.montezuma2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * stage.d and the layout databases (written by tools/layout.py) read through dConst and Loader as
 * the screens read them on a 480x320 screen, where Game.stageTouch is 1: every frame and rectangle
 * a screen asks for is there, and its touch rectangles lie on the screen without covering each
 * other.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutTest {
	private static final int TOUCH = 1;

	@Before
	public void setUp() {
		AppCtrl.context = Robolectric.buildActivity(Activity.class).get();
	}

	@Test
	public void stageTableTurnsOnTouchBonusLevelsAndSound() {
		DataBuffer db = new DataBuffer(Loader.readData("stage.d"));
		int[] v = new int[db.readInt()];
		for (int i = 0; i < v.length; i++)
			v[i] = db.readInt();
		dConst.setData(v);
		assertTrue(v.length >= 109);
		assertEquals(1, dConst.var(70));
		assertEquals(1, dConst.var(73));
		assertEquals(2, dConst.var(79));
		assertEquals(480, dConst.var(68));
		assertEquals(320, dConst.var(69));
	}

	@Test
	public void menuRecordsGiveTheirScreensRects() {
		Loader.init("/m.n", 0, 2);
		assertTrue(Loader.ptr[4].length >= 18);
		int[] m = anims(2);
		assertTrue(m.length >= 9);
		apart(rects(m[0], TOUCH, 11));
		m = anims(3);
		apart(rects(m[0], TOUCH, 13));
		assertEquals(1, Loader.getPosFromAnimation(m[0], TOUCH + 2, 0, 0).length);
		rects(m[11], 0, 2);
		for (int n : new int[] {4, 9, 10, 11, 12, 13, 14, 15, 16, 17})
			apart(rects(anims(n)[0], TOUCH, 4));
		m = anims(5);
		apart(rects(m[0], TOUCH, 2));
		rects(m[0], 4, 2);
		m = anims(8);
		rects(m[0], TOUCH, 1);
		apart(rects(m[4], 1, 8));
		frames(anims(1)[0], 2 * TOUCH + 2);
		rects(anims(1)[0], TOUCH + 4, 1);
	}

	@Test
	public void screenFilesGiveTheirScreensRects() {
		Loader.init("/c.l", 1);
		apart(rects(0, TOUCH, 9), 1, 4);
		rects(3, 1, 5);
		frames(1, 41);
		frameStyle(6);
		Loader.init("/d.l", 2);
		apart(rects(0, TOUCH, 8), 2, 5);
		rects(1, 9, 3);
		rects(1, 10, 3);
		frames(1, 15);
		Loader.init("/b.l", 3);
		apart(rects(0, TOUCH, 8), 2, 5);
		int[][] cells = rects(1, 0, 9);
		apart(cells);
		assertTrue(Loader.getAnimationRect(0, TOUCH)[2][3] + 5 * rects(1, 1, 1)[0][3] <= 280);
		frames(2, 25);
		frameStyle(3);
		Loader.init("/a.l", 4);
		int[][] t = rects(0, TOUCH, 17);
		int[][] b = rects(0, TOUCH + 2, 16);
		int[][] all = new int[33][];
		System.arraycopy(t, 0, all, 0, 17);
		System.arraycopy(b, 0, all, 17, 16);
		apart(all);
		rects(0, TOUCH + 4, 16);
		frames(3, 51);
		Loader.init("/e.l", 5);
		assertEquals(480, Loader.widthLevel);
		apart(rects(0, TOUCH, 11), 0, 7, 6, 9);
		apart(Arrays.copyOf(rects(12, 0, 14), 7));
		assertTrue(Loader.getAnimationRect(15, 0)[0][2] * 8 <= Loader.getAnimationRect(11, 0)[0][3]);
		rects(38, 0, 3);
		Loader.init("/f.l", 5);
		apart(rects(0, TOUCH, 6));
		apart(rects(5, 0, 30));
		rects(5, 9, 2);
		rects(1, 17, 1);
		Loader.init("/g.l", 6);
		int[][] g = rects(0, TOUCH, 4);
		apart(g);
		int[] objects = {21, 25, 20, 20, 22};
		for (int lv = 0; lv < 5; lv++) {
			int[][] o = rects(3 + lv, TOUCH, objects[lv]);
			apart(o);
			for (int[] r : o)
				assertTrue(r[3] <= g[3][1] && r[2] <= g[0][0]);
			frames(8 + lv, objects[lv] + 1);
		}
	}

	/** Animation ids of a menu record's slots, as Loader hands them to the menu. */
	private static int[] anims(int menu) {
		Menu m = new Menu() {
			public int onDrawMenuAnimation(int menuNum, int itemId, int frame, int[] args) {
				return -1;
			}

			public String onDrawMenuText(int menuNum, int itemId, int[] args) {
				args[1] = -1;
				return null;
			}
		};
		Loader.drawItemMenu(m, menu);
		return m.animModel;
	}

	/** The animation has at least n frames: drawn off screen, frame n-2 is followed by n-1. */
	private static void frames(int anim, int n) {
		assertEquals("anim " + anim, n - 1, Loader.drawAnimation(anim, n - 2, -9999, -9999));
	}

	private static int[][] rects(int anim, int frame, int min) {
		if (frame > 0)
			frames(anim, frame + 1);
		int[][] r = Loader.getAnimationRect(anim, frame);
		assertTrue("anim " + anim + " frame " + frame, r.length >= min);
		return r;
	}

	/** Window and button frames that setFrameStyle reads, and the button pressed state. */
	private static void frameStyle(int anim) {
		frames(anim, 29);
		assertTrue(rects(anim, 16, 2)[0][2] > 0 && rects(anim, 15, 2)[1][2] > 0);
	}

	/** All on the 480x320 screen, none covering another except the listed index pairs. */
	private static void apart(int[][] r, int... same) {
		for (int i = 0; i < r.length; i++) {
			assertTrue("rect " + i, r[i][0] >= 0 && r[i][1] >= 0 && r[i][2] <= 480 && r[i][3] <= 320);
			next:
			for (int j = i + 1; j < r.length; j++) {
				for (int k = 0; k < same.length; k += 2)
					if (same[k] == i && same[k + 1] == j)
						continue next;
				assertTrue(i + " covers " + j, r[i][2] <= r[j][0] || r[j][2] <= r[i][0] || r[i][3] <= r[j][1] || r[j][3] <= r[i][1]);
			}
		}
	}
}

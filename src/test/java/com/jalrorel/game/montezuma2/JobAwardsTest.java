/*
 * Drives the live app through JobDriver and reads the awards screen's private fields by
 * reflection: drag scrolling and the three tab filters are checked first, then the first quest
 * level is played until an award is earned, and the same Awards screen is reopened to check its
 * earned tab.
 */
package com.jalrorel.game.montezuma2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The awards screen's tabs (all / earned / not earned) and its scrolling list, which snaps
 * to rows and stops at the top; then an award earned by swaps in the first quest level, with its
 * tutorial hint, listed under "earned" afterwards.
 */
public class JobAwardsTest extends JobDriver {

	/**
	 * Index of the first award whose first slot is 1, or -1 when none is earned yet, which keeps
	 * the level loop below swapping.
	 */
	private int earned() {
		for (int i = 0; i < Awards.awards.length; i++) {
			if (Awards.awards[i][0] == 1) {
				return i;
			}
		}
		return -1;
	}

	@Test
	public void tabsScrollingAndAnAwardEarned() {
		start();
		MainMenu menu = (MainMenu) screen();
		tapItem(menu, 6);
		waitFor("awards", () -> screen() instanceof Awards, 5000);
		Awards a = (Awards) screen();
		pass(300);
		int[][] t = a.touch;
		int[] box = (int[]) get(a, "scrollBox");
		// x is the horizontal centre of the scroll box, taken as {x1, y1, x2, y2}.
		int rowH = (Integer) get(a, "rowH"), x = (box[0] + box[2]) / 2;
		assertEquals(Awards.AWARDS.length, ((int[]) get(a, "sort")).length);

		// A 6-pixel upward drag, which the test expects to leave scrollY at 0.
		drag(x, box[3] - 10, x, box[3] - 16);
		pass(500);
		assertEquals("a short drag does not scroll", 0, get(a, "scrollY"));
		// Dragging down from the top tries to scroll above the first row, so scrollY must stay
		// clamped at 0.
		drag(x, box[1] + 10, x, box[3] - 10);
		pass(500);
		assertEquals("the list stops at the top", 0, get(a, "scrollY"));
		drag(x, box[3] - 10, x, box[1] + 10);
		pass(1000);
		int y = (Integer) get(a, "scrollY");
		// After release the list settles on whole rows, so scrollY ends as a positive multiple of
		// rowH.
		assertTrue("scrolled " + y, y > 0 && y % rowH == 0);

		tap(t[2], 0, 0);
		waitFor("tab earned", () -> (Integer) get(a, "tab") == 1, 3000);
		// With nothing earned the earned tab's sort is null, while the not-earned tab lists every
		// award.
		assertNull("nothing earned yet", get(a, "sort"));
		tap(t[3], 0, 0);
		waitFor("tab not earned", () -> (Integer) get(a, "tab") == 2, 3000);
		assertEquals(Awards.AWARDS.length, ((int[]) get(a, "sort")).length);
		tap(t[0], 0, 0);
		waitFor("main menu", () -> screen() == menu, 5000);

		// the first quest level: swaps until an award is earned; its hint comes the first time
		tapItem(menu, 0);
		waitFor("quest map", () -> screen() instanceof Map, 10000);
		pass(500);
		tap(((int[][]) get(screen(), "mask"))[0], 0, 0);
		waitFor("level", () -> screen() instanceof Match3, 10000);
		Match3 m = (Match3) screen();
		long end = System.currentTimeMillis() + 90000;
		while (Game.lessons[12] == 0 && System.currentTimeMillis() < end) {
			if (window() instanceof HintWnd) {
				tapWindowButton(window().ID, 0);
			} else if (window() != null || earned() < 0 && !swapAny(m)) {
				break;
			}
			pass(100);
		}
		int award = earned();
		assertTrue("an award earned", award >= 0);
		assertEquals("its hint was shown", 1, Game.lessons[12]);

		waitFor("no hint", () -> window() == null, 5000);
		tap(m.touch[0], 0, 0);
		tapWindowButton(2, 3);
		// The menu must also be valid, since a menu still fading in takes no taps.
		waitFor("main menu", () -> screen() == menu && menu._isValid(), 10000);
		tapItem(menu, 6);
		waitFor("awards", () -> screen() == a, 5000);
		pass(300);
		tap(t[2], 0, 0);
		waitFor("tab earned", () -> (Integer) get(a, "tab") == 1, 3000);
		assertArrayEquals("listed as earned", new int[] { award }, (int[]) get(a, "sort"));
		assertSame(a, screen());
	}
}

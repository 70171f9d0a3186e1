package com.jalrorel.game.montezuma2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * The statistics pages (quest, endless, puzzle) show the player's figures; the arrows
 * page through them and stop at both ends; Back returns to the main menu.
 */
public class JobStatsTest extends JobDriver {

	private MainMenu menu;

	/** The text the page draws for one of its items. */
	private String text(int item) {
		return menu.onDrawMenuText(Menu.numMenu, item, new int[8]);
	}

	/** Taps a rect and waits for the menu page it should show. */
	private void page(int[] rect, int want) {
		tap(rect, 0, 0);
		waitFor("page " + want, () -> Menu.numMenu == want, 3000);
	}

	@Test
	public void pagesShowTheFigures() {
		start();
		menu = (MainMenu) screen();
		Game.questScore = 1234;
		Game.endlessScore = 777;
		Game.puzzleLevel = 10;

		tapItem(menu, 9);
		waitFor("statistics", () -> Menu.numMenu == 15 && get(menu, "statCoord") != null, 5000);
		pass(300);
		int[][] c = (int[][]) get(menu, "statCoord");
		assertEquals("PLAYER", text(2));
		assertEquals("1234", text(11));
		assertEquals("1 / 3", text(1));

		page(c[2], 15); // no page before the first
		page(c[3], 16);
		assertEquals("777", text(9));
		page(c[3], 17);
		assertEquals("25%", text(10));
		page(c[3], 17); // no page after the last
		page(c[2], 16);

		tap(c[0], 0, 0);
		waitFor("main menu", () -> Menu.numMenu == 2, 5000);
		assertNull(window());
	}
}

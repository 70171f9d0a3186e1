package com.jalrorel.game.montezuma2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Endless mode: locked while the quest has not opened it; then a new run from the menu,
 * a wave won by swaps, and the run continued from the menu after leaving it.
 */
public class JobEndlessTest extends JobDriver {

	@Test
	public void newRunWaveAndContinue() {
		start();
		MainMenu menu = (MainMenu) screen();

		// a new profile has not opened endless: the locked notice, and no game starts
		tapItem(menu, 1);
		tapWindowButton(4, 0);
		waitFor("notice closed", () -> window() == null, 5000);
		assertSame(menu, screen());
		assertEquals(null, Game.match3);

		// quest level 8 passed opens it (Map.validate sets this profile field)
		Game.player.gameMode = 1;
		tapItem(menu, 1);
		Match3 m = waitScreen(Match3.class);
		assertEquals(1, Game.gameMode);
		assertEquals(0, m.level);

		// swaps until the crystal bar is full: the next wave
		long end = System.currentTimeMillis() + 120000;
		while (m.level == 0 && System.currentTimeMillis() < end) {
			if (!swapAny(m)) {
				break;
			}
		}
		assertEquals("wave after " + m.crystals + "/" + m.maxCrystals + " crystals", 1, m.level);
		assertTrue(Game.endlessScore > 0);
		assertEquals(2, Game.endlessLevel);

		// the pause menu's "menu" saves the run (level byte 2); the menu offers to continue it
		pass(3500);
		tap(m.touch[0], 0, 0);
		tapWindowButton(2, 3);
		waitScreen(MainMenu.class);
		int score = m.score;
		assertEquals(1, Game.endlessData[2]);
		tapItem(menu, 1);
		tapWindowButton(0, 0);
		waitScreen(Match3.class);
		assertSame(m, screen());
		assertEquals(1, m.level);
		assertEquals(score, m.score);
	}
}

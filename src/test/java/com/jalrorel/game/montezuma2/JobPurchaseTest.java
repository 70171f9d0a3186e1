package com.jalrorel.game.montezuma2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * Purchases and the demo as a player meets them: the Buy of a puzzle solution in the
 * pause menu credits nothing with the billing stand-in, and the quest level past the trial limit
 * (TRLPL=10 in assets/translate: level 16) ends the app instead of starting.
 */
public class JobPurchaseTest extends JobDriver {

	@Test
	public void buyCreditsNothingAndTheTrialStopsTheQuest() {
		start();
		assertNotNull(Game.androidMarket);
		assertTrue(AppCtrl.isDemoVersion());
		// quest level 16 passed opens puzzles (Map.validate sets this profile field); the
		// tutorial hints count as seen
		Game.player.gameMode = 2;
		Arrays.fill(Game.lessons, (byte) 1);
		tapItem(screen(), 2);
		Map puzzles = waitScreen(Map.class);
		tap(((int[][]) get(puzzles, "mask"))[0], 0, 0);
		Match3 m = waitScreen(Match3.class);

		// Buy the solution of level 0: the store answers unpaid, nothing is credited
		tap(m.touch[0], 0, 0);
		tapWindowButton(2, 12);
		pass(3000);
		assertFalse(Game.pokupPuzzleLevels[0]);
		assertTrue(Game.AM_PURCHASES.isEmpty());
		assertFalse(Game.isAMmess);
		tap(m.touch[0], 0, 0);
		waitFor("pause menu", () -> window() != null && window().ID == 2, 5000);
		assertFalse("a solution to show", hasItem(window(), 11));
		tapWindowButton(2, 3); // to the menu
		MainMenu menu = waitScreen(MainMenu.class);

		// quest levels 0-15 and bonus cells 0-1 passed: cell 16, the first past the trial, is open
		tapItem(menu, 0);
		Map quest = waitScreen(Map.class);
		for (int i = 0; i < 16; i++) {
			quest.levelTime[i] = 0;
		}
		quest.bonusLevelTime[0] = quest.bonusLevelTime[1] = 0;
		quest.level = 16;
		tap(((int[][]) get(quest, "mask"))[16], 0, 0);
		waitFor("the app ends", () -> activity.isFinishing(), 5000);
		Object frame = get(quest, "frame");
		pass(500);
		assertEquals("the game thread has ended", frame, get(quest, "frame"));
		assertSame(quest, screen());
		assertNull(quest.match3);
	}
}

package com.jalrorel.game.montezuma2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The bonus level of quest map cell 0: its info, the hint, tapping hidden objects, a tap
 * on a taken object counted as a miss, replay, and the result credited to the map.
 */
public class JobBonusTest extends JobDriver {

	@Test
	public void hiddenObjectsHintReplayResult() {
		start();
		tapItem(screen(), 0);
		Map map = waitScreen(Map.class);
		assertTrue(Game.isBonusEnable);
		// quest levels 0-7 passed: bonus cell 0 is open
		for (int i = 0; i < 8; i++) {
			map.levelTime[i] = 0;
		}
		map.level = 8;
		int[][] cells = (int[][]) get(map, "mask");
		tap(cells[40], 0, 0);
		BonusLevel b = waitScreen(BonusLevel.class);
		assertEquals(4, b.level);
		tapWindowButton(1, 0); // the info shown the first time, with a hint running
		waitFor("info closed", () -> window() == null, 5000);
		int[][] objects = (int[][]) get(b, "touchObj");
		boolean[] hide = (boolean[]) get(b, "hide");

		// an object flies to the panel; replay puts it back
		tap(objects[0], 0, 0);
		assertTrue(hide[0]);
		tap(b.touch[1], 0, 0);
		tapWindowButton(2, 0);
		waitFor("replay", () -> !hide[0], 5000);

		// the hint points at the first object left; a second one waits for it to end
		tap(objects[0], 0, 0);
		tap(b.touch[2], 0, 0);
		assertEquals(1, get(b, "hint"));
		tap(objects[1], 0, 0);
		tap(b.touch[2], 0, 0);
		assertEquals(-1, get(b, "hint"));

		// all objects, and one tap again on a taken one: a miss
		tap(objects[0], 0, 0);
		for (int i = 2; i < objects.length; i++) {
			tap(objects[i], 0, 0);
			assertTrue("object " + i, hide[i]);
		}
		tapWindowButton(0, 0); // shows the whole result
		assertEquals(1000, b.score);
		assertEquals(objects.length * 100 / (objects.length + 1), b.accuracy);
		assertFalse(map.bonusLevelTime[0] >= 0);
		tapWindowButton(0, 0);
		waitScreen(Map.class);
		assertTrue(map.bonusLevelTime[0] >= 0);
		assertTrue(Game.player.gameMode >= 1); // endless is open
	}
}

package com.jalrorel.game.montezuma2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;

/**
 * The quest map from the main menu. A locked tab and locked cells do nothing, the town
 * button opens the town, the key cursor keeps off a locked frontier cell, a level that needs a
 * building opens the dependency window, and an open level starts.
 */
public class JobQuestMapTest extends JobDriver {

	private int[][] mask() {
		return (int[][]) get(Game.quest, "mask");
	}

	@Test
	public void chooseALevel() {
		start();
		tapItem(screen(), 0);
		waitFor("quest map", () -> screen() instanceof Map && window() == null, 8000);
		Map map = Game.quest;
		assertEquals("a new player's frontier", 0, map.level);
		pass(300);

		// tab 1 needs level 40: it stays on tab 0
		tap(map.touch[3], 0, 0);
		assertEquals(0, get(map, "tab"));
		// a cell beyond the frontier, and level 8 (its row's bonus level not passed yet)
		tap(mask()[5], 0, 0);
		tap(mask()[8], 0, 0);
		pass(300);
		assertSame("locked cells do nothing", map, screen());
		assertNull(window());

		// the town button (bottom left), and Back to the map; with the frontier on level 8 (as
		// after winning level 7) the key cursor rests on an open cell, not on the locked level 8
		map.level = 8;
		tap(map.touch[1], 0, 0);
		waitFor("town", () -> screen() instanceof Town, 5000);
		pass(500);
		key(KeyEvent.KEYCODE_BACK);
		waitFor("map again", () -> screen() == map, 5000);
		pass(500);
		assertNotNull(((int[][]) get(map, "cursorPoints"))[(Integer) get(map, "cursorPos")]);

		// level 9 wants town item 7 at level 2: with the frontier there (as after winning 9
		// levels) it opens the dependency window instead of the level
		map.level = 9;
		tap(mask()[9], 0, 0);
		waitFor("dependency window", () -> window() instanceof DependenceWnd, 5000);
		assertSame(map, screen());
		pass(500);
		tapItem(window(), 0);
		waitFor("dependency window closed", () -> !(window() instanceof DependenceWnd), 5000);
		// the first time it shows the town lesson, which the town button closes
		waitFor("town lesson", () -> window() instanceof HintWnd, 5000);
		pass(500);
		tap(map.touch[1], 0, 0);
		waitFor("town from the lesson", () -> screen() instanceof Town, 5000);
		assertEquals("lesson 10 seen", 1, Game.lessons[10]);
		pass(500);
		key(KeyEvent.KEYCODE_BACK);
		waitFor("map again", () -> screen() == map && window() == null, 5000);
		pass(300);

		tap(mask()[0], 0, 0);
		waitFor("level", () -> screen() instanceof Match3, 8000);
		assertEquals(0, ((Match3) screen()).level);
		assertSame(map.match3, screen());
	}
}

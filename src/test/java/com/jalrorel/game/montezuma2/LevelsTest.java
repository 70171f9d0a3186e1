package com.jalrorel.game.montezuma2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * quest.dat and endless.dat (written by tools/fonts_levels.py) read through Levels as the map,
 * the town and the level use them.
 */
@RunWith(RobolectricTestRunner.class)
public class LevelsTest {
	@Before
	public void setUp() {
		AppCtrl.context = Robolectric.buildActivity(Activity.class).get();
	}

	@Test
	public void questLevelsRiseAndAskOnlyForTownItemsOnSale() {
		Levels.loadLevels("quest.dat");
		int[][] l = Levels.levels;
		assertEquals(120, l.length);
		int needs = 0;
		for (int i = 0; i < l.length; i++) {
			int gold = l[i][Levels.PARAM_GOLD_TIME] * 60 + l[i][5];
			int silver = l[i][Levels.PARAM_SILVER_TIME] * 60 + l[i][8];
			assertTrue(gold < silver);
			assertEquals(-1, l[i][Levels.PARAM_LEVEL_ID]);
			if (i > 0) {
				assertTrue(l[i][Levels.PARAM_GEMS] > l[i - 1][Levels.PARAM_GEMS]);
				assertTrue(gold > l[i - 1][Levels.PARAM_GOLD_TIME] * 60 + l[i - 1][5]);
			}
			int item = l[i][Levels.PARAM_BUILDING_ID];
			if (item >= 0) {
				// Map opens the dependence window until the item is bought to that level, so the
				// level must already be on sale: Town.openBuildings(i) has run for this quest level.
				int n = l[i][Levels.PARAM_BUILDING_LEVEL];
				int[] opens = item < 7 ? Town.totemDependence[item]
						: item < 13 ? Town.bonusDependence[item - 7] : Town.upgradeDependence[item - 13];
				assertTrue("level " + i, n >= 1 && n <= 4 && opens[n - 1] <= i);
				needs++;
			}
		}
		assertTrue(needs > 0);
		// Town points its cursor at these items on these quest levels
		int[][] hints = {{9, 7}, {17, 9}, {25, 3}, {28, 11}, {31, 7}};
		for (int[] h : hints) {
			assertEquals(h[1], l[h[0]][Levels.PARAM_BUILDING_ID]);
		}
	}

	@Test
	public void endlessWavesGrowAndOpenTownItems() {
		Levels.loadLevels("endless.dat");
		int[][] l = Levels.levels;
		int opened = 0;
		for (int i = 1; i < l.length; i++) {
			assertTrue(l[i][Levels.PARAM_GEMS] > l[i - 1][Levels.PARAM_GEMS]);
			assertEquals(-1, l[i][Levels.PARAM_LEVEL_ID]);
			if (l[i][Levels.PARAM_BUILDING_ID] >= 0) {
				assertTrue(l[i][Levels.PARAM_BUILDING_ID] < 16 && l[i][Levels.PARAM_BUILDING_LEVEL] >= 1);
				opened++;
			}
		}
		assertTrue(opened > 0);
	}
}

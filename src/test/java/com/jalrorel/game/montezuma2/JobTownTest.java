package com.jalrorel.game.montezuma2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;

/**
 * The town from the quest map: an item not yet available opens nothing, a building bought
 * with gold, one that costs more than the gold left is refused with the reason, and its market
 * button buys nothing with the billing stand-in.
 */
public class JobTownTest extends JobDriver {

	@Test
	public void buyNotEnoughGoldNotAvailableMarket() {
		start();
		Arrays.fill(Game.lessons, (byte) 1); // the tutorial hints count as seen
		tapItem(screen(), 0);
		Map map = waitScreen(Map.class);
		// quest levels 1 and 2 passed (Map.validate opens by them bonus 0 and totem 1) with
		// 100 gold earned
		Town town = Game.town;
		town.bonusLevel[0] = 1;
		town.totemLevel[1] = 1;
		Town.gold = 100;
		tap(map.touch[1], 0, 0);
		waitScreen(Town.class);
		assertEquals(0, get(town, "type"));

		// totem 0 opens at level 25: its icon does nothing
		tap(town.touch[1], 0, 0);
		pass(300);
		assertNull(window());

		// bonus 0 (icon 8) for 80 gold
		tap(town.touch[8], 0, 0);
		tapWindowButton(1, 1);
		waitFor("bought", () -> town.bonus[0] == 1, 5000);
		assertEquals(20, Town.gold);
		assertEquals(1, town.level);

		// totem 1 costs 80 too: buying it says why not, then its window comes back
		tap(town.touch[2], 0, 0);
		tapWindowButton(2, 1);
		tapWindowButton(3, 0);
		// its market button: the billing stand-in sells nothing
		tapWindowButton(2, 2);
		pass(2000);
		assertEquals(0, town.totem[1]);
		assertFalse(Game.pokup4[1]);
		assertEquals(20, Town.gold);
	}
}

package com.jalrorel.game.montezuma2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * Options switch music, sound effects and vibration, set the music volume with its
 * slider and leave the language alone (this build has one). Back saves them in the profile's
 * store; the game's own load (Game.loadProfile reads the store file again) brings them back.
 */
public class JobOptionsTest extends JobDriver {

	/** Taps an option's row and waits for its switch to turn. */
	private void toggle(int[] row, int option, int want) {
		tap(row, 0, 0);
		waitFor("option " + option + " = " + want, () -> Game.isOption[option] == want, 3000);
	}

	@Test
	public void optionsAreKept() {
		start();
		MainMenu menu = (MainMenu) screen();
		tapItem(menu, 4);
		waitFor("options", () -> Menu.numMenu == 3 && get(menu, "optionsCoord") != null, 5000);
		pass(300);
		int[][] c = (int[][]) get(menu, "optionsCoord");
		byte[] o = Game.isOption;
		assertEquals("[1, 1, 1, 0, 50, 50]", Arrays.toString(o));

		toggle(c[1], 0, 0); // music
		toggle(c[10], 1, 0); // sound effects
		toggle(c[2], 2, 0); // vibration

		// a slider moves only while its channel is on, and only when grabbed at its knob
		int[] s = c[9];
		int y = (s[1] + s[3]) / 2, knob = s[0] + (s[2] - s[0]) / 2, to = s[0] + (s[2] - s[0]) * 4 / 5;
		drag(knob, y, to, y);
		assertEquals("music is off: the volume stays", 50, o[4]);
		toggle(c[1], 0, 1);
		drag(s[0] + 2, y, to, y);
		assertEquals("grabbed away from the knob: the volume stays", 50, o[4]);
		drag(knob, y, to, y);
		int volume = (to - s[0]) * 100 / (s[2] - s[0]);
		waitFor("music volume " + volume, () -> o[4] == volume, 3000);

		tap(c[3], 0, 0);
		assertEquals("one language: no language screen", 3, Menu.numMenu);

		tap(c[0], 0, 0);
		waitFor("main menu", () -> Menu.numMenu == 2, 5000);
		byte[] saved = Arrays.copyOf(o, o.length);
		assertArrayEquals(new byte[] { 1, 0, 0, 0, (byte) volume, 50 }, saved);
		String store = Arrays.toString(Game.loadData(Game.player.ID));
		assertTrue("the options are in the profile's store", store.contains("1, 0, 0, 0, " + volume + ", 50"));

		// as after a restart: the options in memory are gone, the game loads the profile again
		Arrays.fill(o, (byte) 1);
		Game.loadProfile(Game.playerNum);
		assertArrayEquals(saved, Game.isOption);
	}
}

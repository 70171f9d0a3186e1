package com.jalrorel.game.montezuma2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;

/**
 * Help pages forward and back (stopping at both ends), About with its support link, back
 * to the menu; then the first quest level's tutorial hints, each seen once.
 */
public class JobHelpTest extends JobDriver {

	/** Taps a rect and waits for the menu page it should show. */
	private void page(int[] rect, int want) {
		tap(rect, 0, 0);
		waitFor("page " + want, () -> Menu.numMenu == want, 3000);
	}

	@Test
	public void helpAboutAndTutorial() {
		start();
		MainMenu menu = (MainMenu) screen();
		tapItem(menu, 5);
		waitFor("help", () -> Menu.numMenu == 4 && get(menu, "helpCoord") != null, 5000);
		pass(300);
		int[][] help = (int[][]) get(menu, "helpCoord");
		page(help[2], 4); // no page before the first
		int[] pages = { 9, 10, 11, 12, 13, 14, 14 }; // no page after the last
		for (int p : pages) {
			page(help[3], p);
		}
		page(help[2], 13);

		tap(help[1], 0, 0);
		waitFor("about", () -> Menu.numMenu == 5 && get(menu, "aboutCoord") != null, 5000);
		pass(300);
		int[][] about = (int[][]) get(menu, "aboutCoord");
		tap(about[1], 0, 0);
		Intent[] sent = new Intent[1];
		waitFor("support link", () -> (sent[0] = shadowOf(activity).getNextStartedActivity()) != null, 3000);
		Intent mail = sent[0];
		assertEquals(Intent.ACTION_VIEW, mail.getAction());
		assertEquals(StringManager.getProperty("SUPPORT"), mail.getDataString());
		tap(about[0], 0, 0);
		waitFor("help again", () -> Menu.numMenu == 4, 5000);
		tap(help[0], 0, 0);
		waitFor("main menu", () -> Menu.numMenu == 2, 5000);

		// the first quest level: lesson 0 points at a move
		tapItem(menu, 0);
		waitFor("quest map", () -> screen() instanceof Map, 10000);
		pass(500);
		tap(((int[][]) get(screen(), "mask"))[0], 0, 0);
		waitFor("first hint", () -> window() instanceof HintWnd, 15000);
		assertTrue(screen() instanceof Match3);
		// each hint, once read, is marked as seen; the lessons come one after another
		Window last = null;
		for (int i = 0; i < 2; i++) {
			Window prev = last;
			waitFor("hint " + i, () -> window() instanceof HintWnd && window() != prev, 15000);
			last = window();
			int lesson = (Integer) get(screen(), "currentLesson");
			assertEquals("lesson " + lesson + " not yet seen", 0, Game.lessons[lesson]);
			tapWindowButton(last.ID, 0);
			waitFor("lesson " + lesson + " seen", () -> Game.lessons[lesson] == 1, 5000);
		}
		assertEquals("the first level begins with lesson 0", 1, Game.lessons[0]);
	}
}

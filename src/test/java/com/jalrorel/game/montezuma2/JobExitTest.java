/*
 * Taps the main menu's exit item twice: button 1 of window 1 leaves the same menu with
 * Gamelet.nadoExit false, and button 0 makes the activity finish with no window left.
 */
package com.jalrorel.game.montezuma2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/**
 * Exit asks first. "No" keeps the app in the main menu; "yes" ends it.
 */
public class JobExitTest extends JobDriver {

	@Test
	public void exitAsksThenEnds() {
		start();
		MainMenu menu = (MainMenu) screen();

		tapItem(menu, 3);
		tapWindowButton(1, 1);
		waitFor("question closed", () -> window() == null, 5000);
		pass(500);
		assertSame(menu, screen());
		assertFalse("no keeps the app", Gamelet.nadoExit);
		assertFalse(activity.isFinishing());

		tapItem(menu, 3);
		tapWindowButton(1, 0);
		waitFor("the app ends", () -> activity.isFinishing(), 5000);
		pass(300);
		assertNull(window());
	}
}

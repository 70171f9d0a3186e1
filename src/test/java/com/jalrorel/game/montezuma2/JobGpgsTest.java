package com.jalrorel.game.montezuma2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

/**
 * Google Play Games with the stand-in that never signs in: the sign-in at the start
 * fails without a word and the menu stops waiting for it; the leaderboards button tries again,
 * fails the same way and opens nothing; a cloud save uploads nothing.
 */
public class JobGpgsTest extends JobDriver {

	@Test
	public void signInFailsQuietly() {
		start();
		MainMenu menu = (MainMenu) screen();
		assertFalse(Game.gpgs.isSignedIn());
		assertNull("no sign-in screen", shadowOf(activity).getNextStartedActivity());
		assertNull(window());

		// leaderboards: not signed in, so a silent sign-in, then the sign-in screen: neither exists
		tapItem(menu, 7);
		pass(1000);
		assertSame(menu, screen());
		assertNull(window());
		assertNull("no leaderboard or sign-in screen", shadowOf(activity).getNextStartedActivity());
		assertFalse("the menu does not wait", Game.gpgs.needWait());

		// a cloud save (as after a level or a purchase) waits for a signed-in, loaded account
		Game.gpgs.processSave();
		pass(300);
		assertNull("nothing uploaded", get(GPGS.class, null, "GPGSsavedData"));
		assertFalse(GPGS.syncGPGSstate == 2);

		// the menu still takes input
		tapItem(menu, 4);
		waitFor("options", () -> Menu.numMenu == 3, 5000);
		assertEquals(3, Menu.numMenu);
	}
}

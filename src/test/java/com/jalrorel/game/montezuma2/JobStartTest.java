package com.jalrorel.game.montezuma2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The app starts with the wait logo, shows the logos and the title, then the main menu
 * with the player's name. A tap during the logos is ignored (they cannot be skipped).
 */
public class JobStartTest extends JobDriver {

	@Test
	public void logosTitleThenMainMenu() {
		controller = Robolectric.buildActivity(AppCtrl.class).setup();
		activity = controller.get();
		assertEquals(480, AppCtrl.WIDTHPIXELS);
		assertEquals(320, AppCtrl.HEIGHTPIXELS);
		assertFalse(AppCtrl.HD);
		// the menu's sections in the order they were seen: 0 logos, 1 title, 2 main menu
		StringBuilder seen = new StringBuilder();
		boolean tapped = false;
		long end = System.currentTimeMillis() + 40000;
		while (!(screen() instanceof MainMenu && Menu.numMenu == 2) && System.currentTimeMillis() < end) {
			if (screen() instanceof MainMenu && (seen.length() == 0 || seen.charAt(seen.length() - 1) != '0' + Menu.numMenu)) {
				seen.append(Menu.numMenu);
			}
			if (Menu.numMenu == 0 && screen() instanceof MainMenu && !tapped) {
				// a tap in the middle of the logos
				tap(activity.getWindow().getDecorView().getWidth() / 2, activity.getWindow().getDecorView().getHeight() / 2);
				assertNull("a tap during the logos opens nothing", window());
				assertEquals("a tap does not skip the logos", 0, Menu.numMenu);
				tapped = true;
			}
			pass(50);
		}
		assertTrue("the logos were tapped", tapped);
		assertEquals("logos, title, main menu", "012", seen.append(Menu.numMenu).toString());
		waitFor("sign-in wait over", () -> !Game.gpgs.needWait(), 10000);
		pass(300);
		assertNull(window());
		// a new player gets the profile PLAYER; the menu's buttons are built
		assertEquals("PLAYER", Game.player.name);
		MainMenu menu = (MainMenu) screen();
		waitFor("menu buttons", () -> menu.itemsCount > 0, 5000);
		assertEquals("a frame at the game's size", 480, AppCtrl.view.frame.getWidth());
	}
}

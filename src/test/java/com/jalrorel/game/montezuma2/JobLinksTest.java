package com.jalrorel.game.montezuma2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;

/**
 * With the settings in assets/translate (WJ, DMGU, SOCIALNET_*), "more games" asks and
 * then hands the address to a browser, and the three social buttons hand out theirs. The
 * platform never reports success, so the app stays open. A switched-off social slot does nothing.
 */
public class JobLinksTest extends JobDriver {

	private void assertOpened(String url) {
		Intent[] sent = new Intent[1];
		waitFor(url, () -> (sent[0] = shadowOf(activity).getNextStartedActivity()) != null, 3000);
		Intent i = sent[0];
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertTrue(i.hasCategory(Intent.CATEGORY_BROWSABLE));
		assertEquals(url, i.getDataString());
	}

	@Test
	public void linksHandOutTheirIntents() {
		start();
		MainMenu menu = (MainMenu) screen();
		assertArrayEquals("three social buttons with icons", new int[] { 0, 1, 2 }, SocialNetworks.snMenuButtons);

		tapItem(menu, 8);
		tapWindowButton(19, 1);
		waitFor("question closed", () -> window() == null, 5000);
		assertNull("no: nothing opened", shadowOf(activity).getNextStartedActivity());
		tapItem(menu, 8);
		tapWindowButton(19, 0);
		waitFor("question closed", () -> window() == null, 5000);
		assertOpened("http://example.com/more-games");

		for (int n = 0; n < 3; n++) {
			tapItem(menu, 12 + n);
			assertOpened("https://example.com/social-" + (n + 1));
		}
		pass(500);
		assertFalse(activity.isFinishing());

		// a slot that SOCIALNET_LIST switches off (as "101" would) takes no tap
		SocialNetworks.snMenuButtons[1] = -1;
		tapItem(menu, 13);
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(2, Menu.numMenu);
	}
}

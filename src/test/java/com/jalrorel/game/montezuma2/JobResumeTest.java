package com.jalrorel.game.montezuma2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * A quest level left through the pause menu's Menu button is saved; after the app is
 * restarted it is offered on the map and continues where it was. The restart is a new process,
 * as on a device: the test ends the Activity, keeps the app's data directory and runs itself
 * again in a child JVM (fresh static state) with that data, the way StartRunner relaunches.
 */
public class JobResumeTest extends JobDriver {

	private static final String SAVED = "resume.saved";

	/** Per cell: the item's kind and crystal bit, then score, mixes left and crystals. */
	private static String state(Match3 m) {
		Match3Board mb = (Match3Board) get(m, "mb");
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < 64; i++) {
			int idx = mb.board[i >> 3][i & 7];
			s.append(idx < 0 ? "-" : Integer.toString(mb.items[idx].type, 16));
		}
		return s + " score " + m.score + " mix " + get(m, "mixCount") + " crystals " + m.crystals;
	}

	private Match3 level() {
		waitFor("level", () -> screen() instanceof Match3 && window() == null, 8000);
		Match3 m = (Match3) screen();
		Match3Board mb = (Match3Board) get(m, "mb");
		waitFor("board at rest", () -> !mb.isAnimation && (int) get(m, "scoreAdd") == 0, 10000);
		pass(300);
		return m;
	}

	@Test
	public void leaveRelaunchAndContinue() throws Exception {
		File data = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir);
		String saved = System.getProperty(SAVED);
		if (saved != null) {
			copyTree(new File(saved).toPath(), data.toPath());
		}
		start();
		tapItem(screen(), 0);
		waitFor("quest map", () -> screen() instanceof Map, 8000);
		if (saved != null) {
			// the new process offers the saved level: continue it
			tapWindowButton(Map.WND_CONTINUE, 0);
			assertEquals(System.getProperty("resume.state"), state(level()));
			return;
		}
		// the tutorial hints are JobHelpTest's: this player has seen them
		Arrays.fill(Game.lessons, (byte) 1);
		pass(300);
		tap(((int[][]) get(Game.quest, "mask"))[0], 0, 0);
		Match3 m = level();
		assertTrue(swapAny(m));
		level();
		tap(m.touch[2], 0, 0);
		level();
		String state = state(m);
		assertTrue(m.score > 0);

		// pause menu > Menu saves the game and shows the main menu
		tap(m.touch[0], 0, 0);
		tapWindowButton(2, 3);
		waitFor("main menu", () -> screen() instanceof MainMenu && Menu.numMenu == 2, 8000);
		pass(500);
		controller.pause().stop().destroy();
		activity = null;
		pass(500);

		File keep = Files.createTempDirectory("resume").toFile();
		copyTree(data.toPath(), keep.toPath());
		int rc = relaunch(getClass(), SAVED + "=" + keep, "resume.state=" + state);
		deleteTree(keep.toPath());
		assertEquals("the relaunched app continues the level", 0, rc);
	}

}

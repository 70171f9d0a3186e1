package com.jalrorel.game.montezuma2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;

/**
 * The first quest level played by touch. A swap that makes a line raises the score, one
 * that makes none swaps back; mix works twice a level and then does nothing; the pause menu's
 * continue closes it; collecting the last crystal shows the result window, whose OK credits the
 * level on the map.
 */
public class JobLevelTest extends JobDriver {

	private Match3 m;
	private Match3Board mb;

	private int[] cells() {
		int[] c = new int[64];
		for (int i = 0; i < 64; i++) {
			c[i] = mb.board[i >> 3][i & 7];
		}
		return c;
	}

	private void rest() {
		waitFor("board at rest", () -> !mb.isAnimation && (int) get(m, "scoreAdd") == 0, 10000);
		pass(200);
	}

	private void tapCell(int r, int c) {
		int s = Match3Board.itemSize;
		tap(m.boardX + c * s + s / 2, m.boardY + r * s + s / 2);
	}

	private int kind(int r, int c) {
		return mb.items[mb.board[r][c]].type >> 1;
	}

	@Test
	public void playAndWinTheFirstLevel() throws Exception {
		start();
		// the tutorial hints are JobHelpTest's: this player has seen them
		Arrays.fill(Game.lessons, (byte) 1);
		tapItem(screen(), 0);
		waitFor("quest map", () -> screen() instanceof Map && window() == null, 8000);
		pass(300);
		tap(((int[][]) get(Game.quest, "mask"))[0], 0, 0);
		waitFor("level", () -> screen() instanceof Match3, 8000);
		m = (Match3) screen();
		mb = (Match3Board) get(m, "mb");
		rest();

		// a swap that makes a line: the score rises, the move counts
		assertEquals(0, m.score);
		assertTrue(swapAny(m));
		rest();
		assertTrue("score after a line", m.score > 0);
		assertEquals(1, m.moves);

		// a swap of two different neighbours that makes no line swaps back
		mb.getMoves();
		int r = -1, c = -1;
		for (int i = 0; i < 56 && r < 0; i++) {
			int rr = i >> 3, cc = i & 7;
			boolean move = false;
			for (int[] mv : mb.moves) {
				move |= mv[0] == rr && mv[1] == cc && mv[2] == 1;
			}
			if (!move && kind(rr, cc) != kind(rr + 1, cc)) {
				r = rr;
				c = cc;
			}
		}
		int[] before = cells();
		int score = m.score;
		tapCell(r, c);
		tapCell(r + 1, c);
		rest();
		assertArrayEquals("swapped back", before, cells());
		assertEquals(score, m.score);
		assertEquals(1, m.moves);

		// mix: twice a level, then the button does nothing
		for (int left = 1; left >= -1; left--) {
			before = cells();
			tap(m.touch[2], 0, 0);
			rest();
			assertEquals(Math.max(left, 0), get(m, "mixCount"));
			assertEquals("board mixed", left >= 0, !Arrays.equals(before, cells()));
		}

		// the pause menu, then continue
		tap(m.touch[0], 0, 0);
		tapWindowButton(2, 0);
		waitFor("pause menu closed", () -> window() == null, 5000);
		assertSame(m, screen());

		// as if 19 of the level's 20 crystals were already collected: play until the last one
		Field count = Match3.class.getDeclaredField("crystalsCount");
		count.setAccessible(true);
		count.setInt(m, m.maxCrystals - 1);
		m.crystals = m.maxCrystals - 1;
		for (int i = 0; i < 40 && !(window() instanceof ResultWnd); i++) {
			swapAny(m);
		}
		waitFor("result window", () -> window() instanceof ResultWnd, 10000);
		assertFalse("a win", m.endGame < 0 || m.endGame > 2);
		pass(500);
		// the first OK ends the count-up and keeps the window, the second closes it
		tapItem(window(), 0);
		assertTrue(window() instanceof ResultWnd);
		tapItem(window(), 0);
		waitFor("map", () -> screen() instanceof Map, 8000);
		assertEquals("the next level opens", 1, Game.quest.level);
		assertNull(Game.quest.match3);
	}
}

package com.jalrorel.game.montezuma2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * Puzzle mode: locked until the quest opens it; then level 0 from the puzzle map with a
 * move, undo (board, moves and points), another move, restart, and its solution played by taps
 * within the move target; the pause menu shows the solution only for a level whose solution is
 * owned.
 */
public class JobPuzzleTest extends JobDriver {

	@Test
	public void levelUndoRestartWinAndSolution() {
		start();
		MainMenu menu = (MainMenu) screen();
		tapItem(menu, 2);
		tapWindowButton(5, 0); // the locked notice
		waitFor("notice closed", () -> window() == null, 5000);
		assertSame(menu, screen());

		// quest level 16 passed opens the mode (Map.validate sets this profile field); the
		// tutorial hints count as seen
		Game.player.gameMode = 2;
		Arrays.fill(Game.lessons, (byte) 1);
		tapItem(menu, 2);
		Map map = waitScreen(Map.class);
		int[][] cells = (int[][]) get(map, "mask");
		tap(cells[0], 0, 0);
		Match3 m = waitScreen(Match3.class);
		int[] start = kinds(m);

		// a move, undone on the clock with its points; a move, undone by restart
		int score = m.score;
		assertTrue(swapAny(m));
		waitFor("a move scored", () -> m.moves == 1 && !board(m).isAnimation && m.score > score, 10000);
		tap(m.touch[9], 0, 0);
		waitFor("undo", () -> m.moves == 0, 5000);
		assertArrayEquals(start, kinds(m));
		pass(300);
		assertEquals(score, m.score);
		assertTrue(swapAny(m));
		waitFor("a move", () -> m.moves == 1 && !board(m).isAnimation, 10000);
		tap(m.touch[2], 0, 0);
		waitFor("restart", () -> m.moves == 0, 5000);
		assertArrayEquals(start, kinds(m));

		// no solution to show for a level not bought
		tap(m.touch[0], 0, 0);
		waitFor("pause menu", () -> window() != null && window().ID == 2, 5000);
		assertFalse(hasItem(window(), 11));
		tapWindowButton(2, 0);

		// the solution's moves, tapped: won within the move target
		int s = Match3Board.itemSize;
		for (int[] mv : Golovo.xodi[0]) {
			waitFor("board at rest", () -> !board(m).isAnimation, 10000);
			int c2 = mv[0] + (mv[2] == 0 ? 1 : mv[2] == 1 ? -1 : 0);
			int r2 = mv[1] + (mv[2] == 2 ? 1 : mv[2] == 3 ? -1 : 0);
			tap(m.boardX + mv[0] * s + s / 2, m.boardY + mv[1] * s + s / 2);
			tap(m.boardX + c2 * s + s / 2, m.boardY + r2 * s + s / 2);
		}
		tapWindowButton(0, 0); // shows the whole result
		assertTrue(m.moves <= Levels.levels[0][14]);
		assertEquals(0, m.endGame);
		tapWindowButton(0, 0);
		waitScreen(Map.class);
		assertEquals(1, Game.puzzleLevel);
		assertTrue(map.levelTime[0] >= 0);

		// a level whose solution is owned (a purchase record) shows it: the moves play themselves
		Game.pokupPuzzleLevels[1] = true;
		tap(cells[1], 0, 0);
		Match3 m1 = waitScreen(Match3.class);
		tap(m1.touch[0], 0, 0);
		tapWindowButton(2, 11);
		waitFor("solution played", () -> Game.pokazPuzz && m1.moves >= 1, 15000);
	}

	private static Match3Board board(Match3 m) {
		return (Match3Board) get(m, "mb"); // restart makes a new one
	}

	/** Item kind in each cell, -1 for none. */
	private static int[] kinds(Match3 m) {
		Match3Board mb = board(m);
		int[] k = new int[64];
		for (int i = 0; i < 64; i++) {
			int idx = mb.board[i >> 3][i & 7];
			k[i] = idx < 0 || mb.items[idx] == null ? -1 : mb.items[idx].type;
		}
		return k;
	}
}

/*
 * Drives the match-3 board through whole moves the way a player would: board() builds it from a
 * hand layout, tap() turns a column and row into the pixel that selectItem reads, and run() steps
 * next(50) until isAnimation drops, keeping every group reported on the way. The asserts then read
 * the item grid (board[row][col] holds an index into items), the saved boardState, the owner's
 * counters and, through reflection, the owner's private task list and hint time. The level table,
 * item size and Game.gameMode are static, so setUp rewrites them before each test and owner() sets
 * the mode for the owner it builds.
 */
package com.jalrorel.game.montezuma2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The match-3 board under a real Match3 owner, on boards laid out by hand (rows top to bottom:
 * '.' empty, digit a kind, 'A'.. a kind with a crystal, 'a'.. a chained kind, 'S' steel).
 */
@RunWith(RobolectricTestRunner.class)
public class BoardTest {
	/**
	 * Pixel size of one cell; tap and the fall checks multiply by it, so an item resting in row 7
	 * has y = 7 * 40 = 280.
	 */
	private static final int SIZE = 40;
	// no line; swapping (col 2, row 6) with the cell below makes 0 0 0 in row 7
	private static final String[] LINE = {"02413024", "13024130", "24130241", "30241302", "41302413", "02413024",
			"13024130", "00130241"};
	// the same move, and the fall then lines up 1 1 1 in row 7
	private static final String[] CASCADE = {"02413024", "13024130", "24130241", "30241302", "41302413", "02413024",
			"31024130", "A0110241"};
	// no line and no move
	private static final String[] STUCK = {"02413024", "13024130", "24130241", "30241302", "41302413", "02413024",
			"13024130", "24130241"};

	/**
	 * Owner of every board built after it; tests that need another mode or level replace it before
	 * calling board().
	 */
	private Match3 owner;
	/**
	 * Groups in the order they appeared; as the asserts read them, g[0] is the kind, g[1] the
	 * items taken, g[2] the crystals among them and g[3] the score multiplier.
	 */
	private final List<int[]> groups = new ArrayList<int[]>();

	@Before
	public void setUp() {
		groups.clear();
		// One level of 16 parameters; its 10 gems are what the endless test counts from.
		Levels.levels = new int[1][16];
		Levels.levels[0][Levels.PARAM_GEMS] = 10;
		Levels.levels[0][Levels.PARAM_LEVEL_ID] = -1;
		Levels.capsOptions = new int[1][18];
		Awards.awards = new int[Awards.AWARDS.length][2];
		Game.pokazPuzz = false;
		Match3Item.itemSize = Match3Board.itemSize = SIZE;
		Match3Item.maxSpeed = 400;
		owner = owner(2, 0);
	}

	private static Match3 owner(int mode, int level) {
		Game.gameMode = mode;
		Match3 m = new Match3(new Town(), level);
		m.init();
		return m;
	}

	/**
	 * Cell i is row i >> 3, column i & 7. Kind k becomes k << 1, a crystal sets bit 0, a chain
	 * sets 16, and steel is 14, the same byte as kind 7: 'A' gives 1, '3' gives 6, 'b' gives 18,
	 * '.' gives -1.
	 */
	private static byte[] layout(String[] rows) {
		byte[] b = new byte[64];
		for (int i = 0; i < 64; i++) {
			char ch = rows[i >> 3].charAt(i & 7);
			b[i] = (byte) (ch == '.' ? -1 : ch == 'S' ? 14 : ch >= 'a' ? (ch - 'a') << 1 | 16
					: ch >= 'A' ? (ch - 'A') << 1 | 1 : (ch - '0') << 1);
		}
		return b;
	}

	private Match3Board board(String[] rows, byte[] bonus, boolean puzzle) {
		Match3Board b = new Match3Board(owner, 0, layout(rows), bonus, puzzle);
		b.fillBoard(puzzle);
		return b;
	}

	/** Runs the board until it rests, keeping the groups it reports. */
	private void run(Match3Board b) {
		// The cap makes a board that never stops animating fail instead of hang; at least one step
		// runs even on a board already at rest.
		for (int i = 0; i < 1000; i++) {
			b.next(50);
			for (int[] g : b.group) {
				// A negative first entry marks an unused group slot.
				if (g[0] >= 0) {
					groups.add(g.clone());
				}
			}
			if (!b.isAnimation) {
				return;
			}
		}
		throw new AssertionError("board never rests");
	}

	private static void tap(Match3Board b, int col, int row) {
		// The x lies 1 pixel inside the cell's left edge and the y at its middle: column 2, row 6
		// gives (81, 260).
		b.selectItem(col * SIZE + 1, row * SIZE + SIZE / 2);
	}

	private static int[][] tasks(Match3 m) throws Exception {
		Field n = Match3.class.getDeclaredField("taskN");
		Field t = Match3.class.getDeclaredField("task");
		n.setAccessible(true);
		t.setAccessible(true);
		// Only the first taskN rows are live, so the rest of the array is cut off.
		return Arrays.copyOf((int[][]) t.get(m), n.getInt(m));
	}

	private static boolean hasTask(Match3 m, int type, int arg) throws Exception {
		for (int[] t : tasks(m)) {
			if (t[0] == type && t[2] == arg) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void swapWithoutLineGoesBackAndOnlyNeighboursSwap() {
		Match3Board b = board(LINE, null, true);
		byte[] start = b.boardState.clone();
		// (0,0) and (2,0) are not neighbours, so the second tap moves the selection instead of
		// swapping.
		tap(b, 0, 0);
		tap(b, 2, 0);
		assertEquals(b.board[0][2], b.selectedItem);
		// Swapping 4 and 1 gives row 0 the pattern 02143024, with no line, so the pair swaps back
		// and no move is counted.
		tap(b, 3, 0);
		assertEquals(-1, b.selectedItem);
		assertTrue(b.isAnimation);
		run(b);
		assertArrayEquals(start, b.boardState);
		assertEquals(0, owner.moves);
		assertFalse(b.hasUndo());
		assertTrue(groups.isEmpty());
	}

	@Test
	public void linesGoItemsFallAndCascadeOneGroupAtATime() {
		Match3Board b = board(CASCADE, null, true);
		int under = b.board[5][2];
		// Row 7 becomes crystal-0 0 0; once those go, the 3, 1 and 1 above fall into columns 0 to
		// 2 and row 7 reads 3 1 1 1, the second group.
		tap(b, 2, 6);
		tap(b, 2, 7);
		run(b);
		assertEquals(2, groups.size());
		assertEquals(Arrays.asList(0, 3, 1), Arrays.asList(groups.get(0)[0], groups.get(0)[1], groups.get(0)[2]));
		assertEquals(Arrays.asList(1, 3, 0), Arrays.asList(groups.get(1)[0], groups.get(1)[1], groups.get(1)[2]));
		assertEquals(1, owner.moves);
		assertEquals(1, owner.crystals);
		// Puzzle boards do not refill: 64 less the 6 items taken.
		assertEquals(58, b.getItemsLast());
		// Column 2 lost an item in each group, so the item from row 5 drops two rows; column 0
		// lost one and column 1 two, as the empty top cells show.
		assertEquals(under, b.board[7][2]);
		assertEquals(-1, b.board[0][0]);
		assertTrue(b.board[1][0] >= 0);
		assertEquals(-1, b.board[1][1]);
		assertTrue(b.board[2][1] >= 0);
		assertEquals(7 * SIZE, b.items[under].y);
	}

	@Test
	public void randomBoardStartsWithoutLinesAndRefills() {
		owner = owner(0, 0);
		Match3Board b = new Match3Board(owner, 0, null, null, false);
		b.fillBoard(false);
		assertEquals(64, b.maxItems);
		assertEquals(1, owner.boardTouch);
		assertTrue(b.getMoves());
		b.next(50);
		assertFalse(b.isAnimation);
		// As the taps read a move, m[0] is the row, m[1] the column, and m[2] is 0 for the right
		// neighbour or 1 for the one below.
		int[] m = b.moves[0].clone();
		tap(b, m[1], m[0]);
		tap(b, m[1] + 1 - m[2], m[0] + m[2]);
		run(b);
		// A random board refills, so 64 items remain and the groups' item counts add up to
		// destroyed.
		assertEquals(64, b.getItemsLast());
		assertTrue(owner.destroyed >= 3);
		assertEquals(owner.destroyed, sum(1));
	}

	private int sum(int col) {
		int n = 0;
		for (int[] g : groups) {
			n += g[col];
		}
		return n;
	}

	@Test
	public void stuckBoardEndsEndlessAndPuzzleButMixesInQuest() throws Exception {
		owner = owner(1, 0);
		Match3Board b = board(STUCK, null, false);
		// Endless mode ends on a stuck board: next returns 1.
		assertEquals(1, b.next(50));

		owner = owner(2, 0);
		b = board(STUCK, null, true);
		// A puzzle returns 1 while the owner is short of maxCrystals and 0 once it has them all.
		assertEquals(1, b.next(50));
		owner.crystals = owner.maxCrystals;
		assertEquals(0, b.next(50));

		owner = owner(0, 0);
		b = board(STUCK, null, false);
		// The quest case mixes the board and shows a text instead of ending, so it gets a context
		// and a font first.
		AppCtrl.context = Robolectric.buildActivity(Activity.class).get();
		Game.imgFnt = new ImageFont[] {new ImageFont()};
		Game.imgFnt[0].init("/f0/");
		assertEquals(0, b.next(50));
		assertTrue(b.isAnimation);
		run(b);
		assertTrue(b.getMoves());
		assertTrue(groups.isEmpty());
		assertTrue(hasTask(owner, Match3.TASK_SHOW_TEXT, Match3.TT_NOMOVES));
	}

	@Test
	public void endlessWavePastTheTableReusesItsLastRow() {
		// wave 3 of a one-row table: the board and the crystals wanted come from row 0, plus 3
		owner = owner(1, 3);
		// PARAM_GEMS is 10 in setUp's one-row table, and wave 3 adds 3.
		assertEquals(13, owner.maxCrystals);
	}

	private Match3Board bonusMove(int bonus) {
		byte[] bonus64 = new byte[64];
		Arrays.fill(bonus64, (byte) -1);
		// Cell 56 is row 7, column 0, the left end of the 0 0 0 line; the level sits from bit 3
		// up, so BONUS_HINT | 2 << 3 is a hint of level 2.
		bonus64[7 * 8] = (byte) bonus;
		Match3Board b = board(LINE, bonus64, true);
		tap(b, 2, 6);
		tap(b, 2, 7);
		run(b);
		assertEquals(1, owner.usedBonus);
		return b;
	}

	@Test
	public void bonusesDoTheirEffectWhenMatched() throws Exception {
		// the line's group comes first, then the items the bonus took
		// detonation: the 3x3 around it
		bonusMove(Town.BONUS_DETONATION);
		// In the corner the 3x3 holds only (6,0), (6,1) and (7,1), and the line already took
		// (7,1), leaving 2.
		assertEquals(2, groups.get(1)[1]);
		// Rebuilds the owner and clears groups so each bonus starts on a fresh board.
		setUp();
		// firepost: its row
		bonusMove(Town.BONUS_FIREPOST);
		// Row 7's 8 items less the 3 of the line.
		assertEquals(5, groups.get(1)[1]);
		setUp();
		// solidarity: every item of its kind
		assertEquals(0, bonusMove(Town.BONUS_SOLIDARITY).getItemsByMask(0, new int[64]));
		assertEquals(12, groups.get(1)[1]);
		setUp();
		// multiplier: its group scores times bonusParam[3][level]
		bonusMove(Town.BONUS_MULTIPLIER | 1 << 3);
		assertEquals(Town.bonusParam[Town.BONUS_MULTIPLIER][1], groups.get(0)[3]);
		setUp();
		// time: flies to the clock and takes bonusParam[4][level] seconds off
		bonusMove(Town.BONUS_TIME_DESCREASE);
		assertTrue(hasTask(owner, Match3.TASK_DEC_TIME, Town.bonusParam[Town.BONUS_TIME_DESCREASE][0]));
		setUp();
		// hint: the moves are shown for bonusParam[5][level] ms
		bonusMove(Town.BONUS_HINT | 2 << 3);
		Field f = Match3.class.getDeclaredField("hintTime");
		f.setAccessible(true);
		assertEquals(Town.bonusParam[Town.BONUS_HINT][2], f.getInt(owner));
	}

	@Test
	public void chainsCannotMoveSteelNeverMatchesTotemsTakeThem() {
		Match3Board b = board(new String[] {"02413024", "13024130", "24130241", "30241302", "41302413", "02413024",
				"1302a130", "SSS30241"}, null, true);
		// Neither the chained 0 at (4,6) nor the steel at (0,7) can be selected, so no move
		// starts.
		tap(b, 4, 6);
		assertEquals(-1, b.selectedItem);
		tap(b, 0, 7);
		assertEquals(-1, b.selectedItem);
		run(b);
		assertTrue(groups.isEmpty());
		int[] out = new int[64];
		assertEquals(1, b.getItemsByMask(271, out));
		// Takes the three steel items, kind 7; after the fall 64 less 3 leaves 61.
		assertEquals(3, b.killItemsType(7, 30, out));
		assertTrue(b.items[out[0]] != null && b.isAnimation);
		run(b);
		assertEquals(61, b.getItemsLast());
		assertEquals(0, b.getItemsByMask(7, out));
		b.killFrozen(out);
		// The single item mask 271 found before is gone after killFrozen.
		assertEquals(0, b.getItemsByMask(271, out));
		b.addBonus(Town.BONUS_FIREPOST, 2, out);
		assertEquals(Town.BONUS_FIREPOST, b.items[out[0]].bonus);
		assertEquals(2, b.items[out[0]].bonusLevel);
	}

	@Test
	public void undoTakesMovesBackAlsoAfterTheSolutionDemo() {
		Match3Board b = board(CASCADE, null, true);
		byte[] start = b.boardState.clone();
		tap(b, 2, 6);
		tap(b, 2, 7);
		run(b);
		byte[] afterMove = b.boardState.clone();
		assertTrue(b.hasUndo());
		b.undo();
		assertArrayEquals(start, b.boardState);
		assertEquals(0, owner.moves);
		assertFalse(b.hasUndo());

		tap(b, 2, 6);
		tap(b, 2, 7);
		run(b);
		// the demo: keep the board, play from the start, then go back
		b.saveBoard();
		int saved = b.undoPos;
		Game.pokazPuzz = true;
		b.reinit(0, layout(CASCADE), null, true);
		b.fillBoard(true);
		tap(b, 2, 6);
		tap(b, 2, 7);
		b.next(50);
		Game.pokazPuzz = false;
		b.undoPos = saved;
		b.undo();
		assertArrayEquals(afterMove, b.boardState);
		assertEquals(1, owner.moves);
		assertEquals(1, b.undoPos);
	}

	@Test
	public void everyPuzzleSolutionWinsItsLevel() {
		Game.gameMode = 2;
		AppCtrl.context = Robolectric.buildActivity(Activity.class).get();
		Levels.loadLevels("puzzle.dat");
		assertEquals(40, Levels.levels.length);
		assertEquals(41, Golovo.xodi.length);
		for (int l = 0; l < Golovo.xodi.length; l++) {
			// Solution 40 replays level 20 and must fit in 4 moves.
			int level = l == 40 ? 20 : l;
			owner = owner(2, level);
			// Parameter 15 of a level's row picks its layout in levelsData.
			Match3Board b = new Match3Board(owner, level, Levels.levelsData[Levels.levels[level][15]], null, true);
			b.fillBoard(true);
			assertEquals("level " + l, owner.maxCrystals, b.getCrystals());
			int[][] moves = Golovo.xodi[l];
			for (int i = 0; i < moves.length; i++) {
				int[] x = moves[i];
				assertTrue("level " + l, b.getCrystals() > 0);
				tap(b, x[0], x[1]);
				// x[2] gives the direction: 0 right, 1 left, 2 down, 3 up.
				tap(b, x[0] + (x[2] == 0 ? 1 : x[2] == 1 ? -1 : 0), x[1] + (x[2] == 2 ? 1 : x[2] == 3 ? -1 : 0));
				run(b);
				assertEquals("level " + l + " move " + i, i + 1, owner.moves);
			}
			assertEquals("level " + l, 0, b.getCrystals());
			assertEquals(owner.maxCrystals, owner.crystals);
			assertTrue(moves.length <= (l == 40 ? 4 : Levels.levels[level][Levels.PARAM_MOVES_TO_WIN]));
		}
	}
}

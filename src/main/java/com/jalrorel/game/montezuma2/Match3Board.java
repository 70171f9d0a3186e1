/*
 * Keeps the match-3 board as a table of item slots (items) and a cell grid (board) that holds slot
 * indices, with -1 for an empty cell. Input from selectItem starts a swap, and next(), called once
 * per frame, drives a small state machine: swap, swap back, wait, remove and drop, then idle. When
 * the board is idle, next() looks for cascades and settles the board. The matching, move search,
 * mixing and query helpers share the scratch arrays kinds, mark, stack and tmp, so any result in
 * tmp is only good until the next helper call. Results go out through the owner's counters and
 * tasks, and through the group rows, which are cleared at the start of every tick. The constructor
 * can run before itemSize is known, so fillBoard must run afterwards to place the items at their
 * pixel positions.
 */
package com.jalrorel.game.montezuma2;

/**
 * The 8x8 board that Match3 drives. It holds the items, takes the player's taps through
 * selectItem, swaps, removes lines of three or more, lets the items above fall and new ones come
 * in, and reports what it did through its owner's fields, tasks and the group table.
 *
 * A layout (level data, save or undo step) is one byte per cell, index row * 8 + col: -1 is an
 * empty cell, otherwise bits 0..3 are the item type and bit 4 marks a chained (frozen) item. The
 * bonus array is -1 or bonus | bonusLevel << 3.
 */
public class Match3Board {

	/**
	 * Pixel size of one cell; every item position is col * itemSize or row * itemSize. selectItem
	 * ignores taps while this is 0 or less.
	 */
	public static int itemSize;
	/** Pause before a cascade's lines are removed (ms). */
	public static int processDelayMin = 150;
	/** Pause before the lines made by a move are removed (ms). */
	public static int processDelayMax = 250;

	/**
	 * Cell index i maps to row i >> 3 and column i & 7 throughout, which relies on SIZE being 8.
	 */
	private static final int SIZE = 8;
	/**
	 * As an item type this is kind 7 (14 >> 1) with the crystal bit clear, outside the 0..6 kinds
	 * that randomKind's fallback draws.
	 */
	private static final int STEEL = 14;
	/**
	 * ST_SWAP: two items glide into swapped cells. ST_BACK: they glide back because the swap made
	 * no line. ST_MATCH: the timer runs down before removal. ST_MOVE: items fall after a removal
	 * or slide after a mix.
	 */
	private static final int ST_IDLE = 0;
	private static final int ST_SWAP = 1;
	private static final int ST_BACK = 2;
	private static final int ST_MATCH = 3;
	private static final int ST_MOVE = 4;
	/**
	 * Size of the gKind, gMult, gX and gY arrays; once they are full, newGroup keeps reusing the
	 * last slot.
	 */
	private static final int MAX_GROUPS = 128;
	/**
	 * Cap on explosion, detonation, firepost and solidarity tasks in one removal; crystal, time
	 * and hint tasks are not counted.
	 */
	private static final int MAX_EFFECT_TASKS = 24;
	private static final int ANIM_EXPLOSION = 24;
	private static final int TEXT_NOMOVES = 202;
	private static final int CRYSTAL_CHANCE = 15;
	// totem raised by a match of each kind; the red totem (1) takes kind 2
	private static final int[] KIND_TOTEM = {0, 2, 1, 3, 4, 5, 6};

	/**
	 * A null slot is free; newItem takes the lowest free slot, and an item keeps its slot index
	 * while it moves between cells.
	 */
	public Match3Item[] items = new Match3Item[SIZE * SIZE];
	public int[][] board = new int[SIZE][SIZE];
	/**
	 * A slot index into items, not a cell index; -1 means nothing is selected.
	 */
	public int selectedItem = -1;
	/**
	 * Recomputed by updateAnimation; selectItem also sets it when it queues a tap.
	 */
	public boolean isAnimation;
	/** {kind, count, crystals, multiplier, bonuses, frozen, x, y}; kind -1 marks an unused row. */
	public int[][] group = new int[SIZE * SIZE][8];
	/** {row, col, dir}: dir 0 swaps with the right neighbour, 1 with the one below. */
	public int[][] moves = new int[112][3];
	/**
	 * Number of stored undo steps; pushUndo doubles the arrays when they are full.
	 */
	public int undoPos;
	public int maxItems;
	/**
	 * While true, newItem never makes steel.
	 */
	public boolean steelShield;
	/**
	 * Screen offset of the board; fire adds it to item positions so the time task gets screen
	 * coordinates.
	 */
	public int boardX;
	public int boardY;
	/**
	 * Rewritten by saveState on fillBoard, on each settling, on load and on pushUndo, in the
	 * layout format described above.
	 */
	public byte[] boardState = new byte[SIZE * SIZE];
	public byte[] bonusState = new byte[SIZE * SIZE];

	private Match3 owner;
	private boolean puzzle;
	private int state;
	/**
	 * Milliseconds left in ST_MATCH before removeMarked runs.
	 */
	private int timer;
	/**
	 * Set once per quiet period so that saveState and the move search run once; swaps, drops,
	 * mixes, loads and killFrozen clear it.
	 */
	private boolean settled;
	/**
	 * True when the last settling found no move; next reports it as 1.
	 */
	private boolean stuck;
	/**
	 * Slot indices of the last swap; used to swap back and to make the swapped cell the group's
	 * centre.
	 */
	private int swapA = -1;
	private int swapB = -1;
	// taps made while the board moves, taken once it settles
	private int[] taps = new int[16];
	/**
	 * Counts ints, two per tap, so at most 8 taps wait; later ones are dropped.
	 */
	private int tapN;
	/**
	 * Set by a swap that makes a line and cleared when the board settles; moveKind is the kind of
	 * the first group holding a swapped item.
	 */
	private boolean playerMove;
	private int moveKind = -1;
	/**
	 * Rows of group filled by the last removeMarked; next clears exactly these at the start of
	 * each tick.
	 */
	private int groupRows;
	private int effectTasks;

	/**
	 * Groups opened since the last removeMarked. Each has a kind, score multiplier and anchor
	 * pixel; removeMarked resets gN to 0 after reporting them.
	 */
	private int gN;
	private int[] gKind = new int[MAX_GROUPS];
	private int[] gMult = new int[MAX_GROUPS];
	private int[] gX = new int[MAX_GROUPS];
	private int[] gY = new int[MAX_GROUPS];

	/**
	 * Set by initLevelParams and read by newItem: chance in percent and cap on the count on the
	 * board, for steel and for chained items.
	 */
	private int steelProb, steelMax, chainProb, chainMax;
	private boolean chainOnSteel;

	/**
	 * Filled by fillKinds: a kind per cell, or -1 for a cell that can never be part of a line.
	 */
	private int[][] kinds = new int[SIZE][SIZE];
	/**
	 * 0 means not in a line, 1 means in a line (markLines), 2 means already taken into a group by
	 * findMatches.
	 */
	private int[] mark = new int[SIZE * SIZE];
	private int[] stack = new int[SIZE * SIZE];
	/**
	 * Scratch shared by count, getItemsByMask callers, fillEmpty, findMatches, mix, getItems and
	 * addBonus.
	 */
	private int[] tmp = new int[SIZE * SIZE];

	/**
	 * Undo storage starts at 8 steps and grows in pushUndo.
	 */
	private byte[][] undoBoard = new byte[8][];
	private byte[][] undoBonus = new byte[8][];
	private int[] undoMoves = new int[8];
	private int[] undoScores = new int[8];

	public Match3Board(Match3 owner, int level, byte[] layout, byte[] bonus, boolean puzzle) {
		this.owner = owner;
		this.puzzle = puzzle;
		// Kind -1 marks a group row as unused, and row -1 marks a move row as unused, so the owner
		// sees empty tables.
		for (int i = 0; i < group.length; i++) {
			group[i][0] = -1;
		}
		for (int i = 0; i < moves.length; i++) {
			moves[i][0] = -1;
		}
		initLevelParams(level);
		// Items get positions from the current itemSize, which may still be 0 here; fillBoard
		// places them again.
		load(layout, bonus);
	}

	/**
	 * Sets the live board up again from a layout, keeping the undo steps (the solution demo plays
	 * on it and then goes back through undo).
	 */
	public void reinit(int level, byte[] layout, byte[] bonus, boolean puzzle) {
		this.puzzle = puzzle;
		initLevelParams(level);
		load(layout, bonus);
	}

	/**
	 * Steel and chain parameters of a level: caps row min(level, last), each value
	 * BASE + STEP * (min(level, LEVEL) / KOEF); the level's forbid flags turn them off.
	 */
	public void initLevelParams(int level) {
		// Without level data the method returns before resetting, so earlier steel and chain
		// values stay.
		int[][] lv = Levels.levels;
		if (lv == null || lv.length == 0) {
			return;
		}
		if (level >= lv.length) {
			level = lv.length - 1;
		}
		if (level < 0) {
			level = 0;
		}
		// Cleared first so that a level whose forbid flags are set ends with no steel or chains.
		steelProb = steelMax = chainProb = chainMax = 0;
		chainOnSteel = false;
		int[][] caps = Levels.capsOptions;
		if (caps == null || caps.length == 0) {
			return;
		}
		// A level past the caps table uses its last row.
		int[] c = caps[level < caps.length ? level : caps.length - 1];
		chainOnSteel = c[Levels.CHAIN_ON_STEEL] != 0;
		if (lv[level][Levels.PARAM_FORBID_STEEL] == 0) {
			steelProb = capsValue(c, Levels.STEEL_PROBABILITY_BASE, level);
			steelMax = capsValue(c, Levels.STEEL_MAX_BASE, level);
		}
		if (lv[level][Levels.PARAM_FORBID_CHAIN] == 0) {
			chainProb = capsValue(c, Levels.CHAIN_PROBABILITY_BASE, level);
			chainMax = capsValue(c, Levels.CHAIN_MAX_BASE, level);
		}
	}

	/**
	 * c[i] is the base, c[i+1] the step, c[i+2] KOEF and c[i+3] the level cap. Example: base 5,
	 * step 2, KOEF 3, cap 10, level 7 gives l = 7 and 5 + 2 * (7 / 3) = 9. A KOEF of 0 adds the
	 * step for every level.
	 */
	private static int capsValue(int[] c, int i, int level) {
		int l = level < c[i + 3] ? level : c[i + 3];
		int koef = c[i + 2];
		return c[i] + c[i + 1] * (koef > 0 ? l / koef : l);
	}

	/**
	 * Builds the positions once itemSize is known. Outside puzzles empty cells get random items
	 * (no line, at least one move); a puzzle keeps its holes.
	 */
	public void fillBoard(boolean puzzle) {
		this.puzzle = puzzle;
		if (!puzzle) {
			fillEmpty();
		}
		// Counts the items on the filled board.
		maxItems = 0;
		for (int r = 0; r < SIZE; r++) {
			for (int c = 0; c < SIZE; c++) {
				int idx = board[r][c];
				if (idx >= 0) {
					Match3Item it = items[idx];
					it.x = it.tx = c * itemSize;
					it.y = it.ty = r * itemSize;
					maxItems++;
				}
			}
		}
		// settled is false so that the first idle tick saves the state and checks for a move.
		state = ST_IDLE;
		settled = false;
		saveState();
		owner.boardTouch = 1;
		updateAnimation();
	}

	private void fillEmpty() {
		int n = 0;
		// Collects the empty cells. They are copied out of tmp because newItem calls count, which
		// overwrites tmp.
		for (int i = 0; i < SIZE * SIZE; i++) {
			if (board[i >> 3][i & 7] < 0) {
				tmp[n++] = i;
			}
		}
		int[] cells = new int[n];
		System.arraycopy(tmp, 0, cells, 0, n);
		// Each try clears the items placed by the previous try and draws again; the first fill
		// with a move is kept. After 20 tries the last fill stays even without a move.
		for (int tries = 0; tries < 20; tries++) {
			for (int i = 0; i < n; i++) {
				int r = cells[i] >> 3;
				int c = cells[i] & 7;
				if (board[r][c] >= 0) {
					// Clearing the slot lets newItem reuse it, so retries do not use up the 64
					// slots.
					items[board[r][c]] = null;
					board[r][c] = -1;
				}
			}
			for (int i = 0; i < n; i++) {
				int r = cells[i] >> 3;
				int c = cells[i] & 7;
				board[r][c] = newItem(r, c, true);
			}
			// A full board has nothing to redraw, so it stops after one pass whether or not a move
			// exists.
			if (n == 0 || getMoves()) {
				return;
			}
		}
	}

	private int newItem(int r, int c, boolean noLine) {
		int idx = -1;
		for (int i = 0; i < items.length; i++) {
			if (items[i] == null) {
				idx = i;
				break;
			}
		}
		// All 64 slots are in use; the caller leaves the cell empty.
		if (idx < 0) {
			return -1;
		}
		int type;
		// Steel appears only while the steel count on the board (mask 32, any kind) is below
		// steelMax, and then only on a roll under steelProb.
		if (!steelShield && steelProb > 0 && count(32) < steelMax && GameUtil.getRandom(100) < steelProb) {
			type = STEEL;
		} else {
			type = randomKind() << 1;
			if (noLine) {
				// The new cell is still -1 in board, so kinds ignores it and lineThrough tests the
				// kind as if it were placed there.
				fillKinds();
				// At most 10 redraws while the kind would complete a line; after that the last
				// draw stays.
				for (int t = 0; t < 10 && lineThrough(r, c, type >> 1); t++) {
					type = randomKind() << 1;
				}
			}
			// crystal chance in percent; the treasures upgrade adds to it
			int chance = CRYSTAL_CHANCE;
			// Upgrade level L adds upgradeParam[TREASURES][L - 1] percent to the 15.
			if (owner.town != null && owner.town.upgrade[Town.UPGRADE_TREASURES] > 0) {
				chance += Town.upgradeParam[Town.UPGRADE_TREASURES][owner.town.upgrade[Town.UPGRADE_TREASURES] - 1];
			}
			if (GameUtil.getRandom(100) < chance) {
				type |= 1;
			}
		}
		Match3Item it = new Match3Item(type);
		// Chains are put on steel only when chainOnSteel is set, and only while fewer than
		// chainMax chained items (mask 256) are on the board.
		if (chainProb > 0 && (type != STEEL || chainOnSteel) && count(256) < chainMax && GameUtil.getRandom(100) < chainProb) {
			it.frozen = true;
		}
		items[idx] = it;
		return idx;
	}

	private int randomKind() {
		// Draws from the owner's first itemNum kinds in itemList, or from kinds 0..6 when that
		// list is empty.
		int n = owner.itemNum;
		return n > 0 ? owner.itemList[GameUtil.getRandom(n)] : GameUtil.getRandom(7);
	}

	private int count(int mask) {
		// OR-ing 15 makes the kind part of the mask match any kind.
		return getItemsByMask(mask | 15, tmp);
	}

	// ---------------------------------------------------------------- input

	/**
	 * A tap at board pixel x, y: selects an item, swaps it with the selected neighbour, or
	 * selects another one. Taps made while the board moves are taken once it settles.
	 */
	public void selectItem(int x, int y) {
		if (x < 0 || y < 0 || itemSize <= 0) {
			return;
		}
		// While the board moves or items wait to be destroyed, the tap is queued for settle to
		// replay.
		if (state != ST_IDLE || hasKills()) {
			if (tapN < taps.length) {
				taps[tapN++] = x;
				taps[tapN++] = y;
			}
			isAnimation = true;
			return;
		}
		int c = x / itemSize;
		int r = y / itemSize;
		// A tap past the right or bottom edge is ignored.
		if (c >= SIZE || r >= SIZE) {
			return;
		}
		int idx = board[r][c];
		// Only a movable item that sits in its cell can be chosen.
		if (idx < 0 || !movable(items[idx]) || !items[idx].atRest()) {
			return;
		}
		// The selected item may have been destroyed since; its slot is then null and the tap
		// starts a new selection.
		if (selectedItem < 0 || items[selectedItem] == null) {
			selectedItem = idx;
			owner.playSound(Game.SOUND_CAP_CLICK);
		} else if (idx != selectedItem) {
			int s = cellOf(selectedItem);
			// Manhattan distance 1 means an orthogonal neighbour. Example: the selected item at
			// cell 19 (row 2, col 3) and a tap at row 2, col 4 give 0 + 1 = 1, so they swap; a
			// diagonal tap gives 2 and selects instead.
			if (s >= 0 && Math.abs((s >> 3) - r) + Math.abs((s & 7) - c) == 1) {
				int a = selectedItem;
				selectedItem = -1;
				startSwap(a, idx);
				updateAnimation();
			} else {
				selectedItem = idx;
				owner.playSound(Game.SOUND_CAP_CLICK);
			}
		}
	}

	/**
	 * Steel, chained, sleeping and dying items cannot be swapped or shuffled.
	 */
	private boolean movable(Match3Item it) {
		return it != null && !it.isSteel() && !it.frozen && !it.isSleeping() && !it.kill;
	}

	/**
	 * Linear scan; -1 when the slot is not on the board.
	 */
	private int cellOf(int idx) {
		for (int i = 0; i < SIZE * SIZE; i++) {
			if (board[i >> 3][i & 7] == idx) {
				return i;
			}
		}
		return -1;
	}

	private void startSwap(int a, int b) {
		int ca = cellOf(a);
		int cb = cellOf(b);
		// Checks again, since queued taps can reach this after the board has changed.
		if (ca < 0 || cb < 0 || !movable(items[a]) || !movable(items[b]) || !items[a].atRest() || !items[b].atRest()
				|| Math.abs((ca >> 3) - (cb >> 3)) + Math.abs((ca & 7) - (cb & 7)) != 1) {
			return;
		}
		// Only a swap that makes a line counts as a move. In a puzzle, unless Game.pokazPuzz is
		// set, the board is stored for undo before the swap. A swap without a line still animates
		// and is undone in next.
		if (swapMakesLine(ca >> 3, ca & 7, cb >> 3, cb & 7)) {
			if (puzzle && !Game.pokazPuzz) {
				pushUndo();
			}
			owner.moves++;
			owner.startMove();
			playerMove = true;
			moveKind = -1;
		}
		// Swaps the cells at once; only the targets change, so the items glide there in moveItems.
		swapCells(ca, cb);
		swapA = a;
		swapB = b;
		state = ST_SWAP;
		settled = false;
	}

	private void swapCells(int ca, int cb) {
		int a = board[ca >> 3][ca & 7];
		int b = board[cb >> 3][cb & 7];
		board[ca >> 3][ca & 7] = b;
		board[cb >> 3][cb & 7] = a;
		Match3Item ia = items[a];
		Match3Item ib = items[b];
		// x and y stay where they are, which is what lets moveItems animate the swap.
		int t = ia.tx;
		ia.tx = ib.tx;
		ib.tx = t;
		t = ia.ty;
		ia.ty = ib.ty;
		ib.ty = t;
	}

	// ---------------------------------------------------------------- cycle

	/**
	 * Advances the board by deltaT ms. Returns 1 while an endless or puzzle board is stuck (no
	 * move left and crystals still wanted); a stuck quest board mixes itself.
	 */
	public int next(long deltaT) {
		int dt = (int) deltaT;
		// Group rows describe only the removal of the previous tick, so they are cleared before
		// anything else.
		for (int i = 0; i < groupRows; i++) {
			group[i][0] = -1;
		}
		groupRows = 0;
		for (int i = 0; i < items.length; i++) {
			Match3Item it = items[i];
			if (it != null) {
				it.frame++;
				// A sleeping item wakes when its remaining time drops to 0 or below.
				if (it.sleepTime > 0) {
					it.sleepTime -= dt;
					if (it.sleepTime <= 0) {
						it.wake();
					}
				}
			}
		}
		switch (state) {
			case ST_SWAP:
				if (moveItems(dt)) {
					// findMatches scans the whole board, not only the two swapped cells. Without a
					// line the items are swapped back by their current cells.
					if (findMatches()) {
						state = ST_MATCH;
						timer = processDelayMax;
					} else {
						swapCells(cellOf(swapA), cellOf(swapB));
						state = ST_BACK;
					}
				}
				break;
			case ST_BACK:
			case ST_MOVE:
				if (moveItems(dt)) {
					state = ST_IDLE;
				}
				break;
			case ST_MATCH:
				timer -= dt;
				if (timer <= 0) {
					// removeMarked frees the cells and drop fills them; ST_MOVE then animates the
					// falls.
					removeMarked();
					drop();
					state = ST_MOVE;
				}
				break;
		}
		// This also runs in the tick in which ST_BACK or ST_MOVE ends. Lines made by falling
		// items, or items marked by killItemsType or detonate, start a cascade with the shorter
		// delay.
		if (state == ST_IDLE) {
			if (findMatches() || hasKills()) {
				state = ST_MATCH;
				timer = processDelayMin;
			} else {
				settle();
			}
		}
		updateAnimation();
		// Reported only once the board has settled, and only while crystals are still wanted.
		if (state == ST_IDLE && settled && stuck && owner.crystals < owner.maxCrystals) {
			return 1;
		}
		return 0;
	}

	private void settle() {
		// The totem for the player's move is raised once per move, from the kind of its first
		// group.
		if (playerMove) {
			playerMove = false;
			if (!puzzle && moveKind >= 0 && moveKind < KIND_TOTEM.length) {
				owner.selectTotem(KIND_TOTEM[moveKind]);
			}
			moveKind = -1;
			// Items marked for destruction wait for the next tick before the board can settle.
			if (hasKills()) {
				return;
			}
		}
		if (tapN > 0) {
			// Copied and reset before replaying, because a replayed tap can start a swap and then
			// queue the remaining taps again.
			int n = tapN;
			int[] t = new int[n];
			System.arraycopy(taps, 0, t, 0, n);
			tapN = 0;
			for (int i = 0; i < n; i += 2) {
				selectItem(t[i], t[i + 1]);
			}
		}
		// Runs once per quiet period: saves the layout and searches for moves.
		if (!settled && state == ST_IDLE && !hasSleeping()) {
			settled = true;
			saveState();
			stuck = !getMoves();
			// A stuck quest board reshuffles and shows the no-moves text instead of reporting
			// stuck.
			if (stuck && Game.gameMode == Game.GM_QUEST && !puzzle) {
				stuck = false;
				mix();
				owner.addTask(new int[]{Match3.TASK_SHOW_TEXT, Match3.TT_NOMOVES, TEXT_NOMOVES, 3000});
			}
		}
	}

	private void updateAnimation() {
		isAnimation = state != ST_IDLE || tapN > 0 || hasKills() || hasSleeping();
	}

	private boolean hasKills() {
		for (int i = 0; i < items.length; i++) {
			if (items[i] != null && items[i].kill) {
				return true;
			}
		}
		return false;
	}

	private boolean hasSleeping() {
		for (int i = 0; i < items.length; i++) {
			if (items[i] != null && items[i].isSleeping()) {
				return true;
			}
		}
		return false;
	}

	/** Moves every item toward its cell; true when all have arrived. */
	private boolean moveItems(int dt) {
		// Pixels per tick. Example: maxSpeed 600 and dt 16 give 9. Under 1 it becomes 1, or, when
		// maxSpeed is 0, two board widths, so every item arrives at once.
		int step = Match3Item.maxSpeed * dt / 1000;
		if (step < 1) {
			step = Match3Item.maxSpeed > 0 ? 1 : SIZE * itemSize * 2;
		}
		boolean done = true;
		boolean landed = false;
		for (int i = 0; i < items.length; i++) {
			Match3Item it = items[i];
			if (it == null || it.atRest()) {
				continue;
			}
			it.x = approach(it.x, it.tx, step);
			// Measured before the step, so an item that lands this tick still counts as falling
			// for the drop sound.
			boolean falling = it.y < it.ty;
			it.y = approach(it.y, it.ty, step);
			if (it.atRest()) {
				landed |= falling;
			} else {
				done = false;
			}
		}
		if (landed && state == ST_MOVE) {
			owner.playSound(Game.SOUND_CAP_DROP);
		}
		return done;
	}

	/**
	 * Steps toward the target without passing it. Example: v 10, to 40, step 9 gives 19; v 38
	 * gives 40.
	 */
	private static int approach(int v, int to, int step) {
		if (v < to) {
			return v + step > to ? to : v + step;
		}
		return v - step < to ? to : v - step;
	}

	// ---------------------------------------------------------------- matching

	private void fillKinds() {
		for (int r = 0; r < SIZE; r++) {
			for (int c = 0; c < SIZE; c++) {
				int idx = board[r][c];
				Match3Item it = idx >= 0 ? items[idx] : null;
				// The crystal bit is dropped (type >> 1), so a crystal matches plain items of its
				// kind. Chained items still count here even though they cannot be moved.
				kinds[r][c] = (it == null || it.isSteel() || it.isSleeping() || it.kill) ? -1 : it.type >> 1;
			}
		}
	}

	/**
	 * The cell itself counts as kind k whatever kinds holds there. Example: k at c-1 and at c+1
	 * gives n = 3.
	 */
	private boolean lineThrough(int r, int c, int k) {
		if (k < 0) {
			return false;
		}
		int n = 1;
		for (int i = c - 1; i >= 0 && kinds[r][i] == k; i--) {
			n++;
		}
		for (int i = c + 1; i < SIZE && kinds[r][i] == k; i++) {
			n++;
		}
		if (n >= 3) {
			return true;
		}
		n = 1;
		for (int i = r - 1; i >= 0 && kinds[i][c] == k; i--) {
			n++;
		}
		for (int i = r + 1; i < SIZE && kinds[i][c] == k; i++) {
			n++;
		}
		return n >= 3;
	}

	private boolean swapMakesLine(int r1, int c1, int r2, int c2) {
		// Swaps only the copies in kinds; board is left untouched.
		fillKinds();
		int t = kinds[r1][c1];
		kinds[r1][c1] = kinds[r2][c2];
		kinds[r2][c2] = t;
		return lineThrough(r1, c1, kinds[r1][c1]) || lineThrough(r2, c2, kinds[r2][c2]);
	}

	/** Marks every line of three or more in mark[] (1); returns the number of cells marked. */
	private int markLines() {
		fillKinds();
		int n = 0;
		for (int i = 0; i < SIZE * SIZE; i++) {
			mark[i] = 0;
		}
		// d 0 scans rows, d 1 scans columns. e walks to the end of a run of equal kinds; e - b >=
		// 2 means three or more. Example: a row of kinds 2,2,2,5 marks cells 0..2. A cell in both
		// a row line and a column line is counted once.
		for (int d = 0; d < 2; d++) {
			for (int a = 0; a < SIZE; a++) {
				int b = 0;
				while (b < SIZE) {
					int k = d == 0 ? kinds[a][b] : kinds[b][a];
					int e = b;
					while (e + 1 < SIZE && (d == 0 ? kinds[a][e + 1] : kinds[e + 1][a]) == k) {
						e++;
					}
					if (k >= 0 && e - b >= 2) {
						for (int i = b; i <= e; i++) {
							int cell = d == 0 ? a * SIZE + i : i * SIZE + a;
							if (mark[cell] == 0) {
								mark[cell] = 1;
								n++;
							}
						}
					}
					b = e + 1;
				}
			}
		}
		return n;
	}

	private boolean hasLines() {
		return markLines() > 0;
	}

	/**
	 * Marks the lines on the board as groups of touching cells of one kind. A group of four or
	 * more leaves one item behind carrying a town bonus (not in puzzles).
	 */
	private boolean findMatches() {
		if (markLines() == 0) {
			return false;
		}
		// Flood fill over marked cells of the same kind, so an L or T made of a row line and a
		// column line becomes one group.
		for (int start = 0; start < SIZE * SIZE; start++) {
			if (mark[start] != 1) {
				continue;
			}
			int k = kinds[start >> 3][start & 7];
			int g = newGroup(k, 0, 0);
			int sp = 0;
			int n = 0;
			stack[sp++] = start;
			mark[start] = 2;
			while (sp > 0) {
				int cell = stack[--sp];
				tmp[n++] = cell;
				int r = cell >> 3;
				int c = cell & 7;
				for (int d = 0; d < 4; d++) {
					int rr = r + (d == 0 ? -1 : d == 1 ? 1 : 0);
					int cc = c + (d == 2 ? -1 : d == 3 ? 1 : 0);
					if (rr >= 0 && rr < SIZE && cc >= 0 && cc < SIZE && mark[rr * SIZE + cc] == 1 && kinds[rr][cc] == k) {
						mark[rr * SIZE + cc] = 2;
						stack[sp++] = rr * SIZE + cc;
					}
				}
			}
			// The group's anchor is the middle of the visiting order, unless a cell swapped by the
			// player is in the group; then that cell is the anchor.
			int mid = tmp[n >> 1];
			for (int i = 0; i < n; i++) {
				int idx = board[tmp[i] >> 3][tmp[i] & 7];
				Match3Item it = items[idx];
				it.kill = true;
				it.grp = g;
				it.fired = false;
				if (playerMove && (idx == swapA || idx == swapB)) {
					if (moveKind < 0) {
						moveKind = k;
					}
					mid = tmp[i];
				}
			}
			gX[g] = (mid & 7) * itemSize;
			gY[g] = (mid >> 3) * itemSize;
			// A group of four or more keeps one plain item (no bonus, no crystal): the anchor if
			// it is plain, otherwise the first plain cell. If none is plain, the whole group goes.
			if (n >= 4 && !puzzle && owner.bonusNum > 0) {
				Match3Item it = items[board[mid >> 3][mid & 7]];
				if (it.bonus >= 0 || (it.type & 1) != 0) {
					it = null;
					for (int i = 0; i < n && it == null; i++) {
						Match3Item o = items[board[tmp[i] >> 3][tmp[i] & 7]];
						if (o.bonus < 0 && (o.type & 1) == 0) {
							it = o;
						}
					}
				}
				if (it != null) {
					it.kill = false;
					// Stored plus 1 because 0 means no new bonus; removeMarked takes the 1 away
					// again.
					it.newBonus = owner.selBonus(n == 4) + 1;
				}
			}
		}
		return true;
	}

	private int newGroup(int kind, int x, int y) {
		// Past MAX_GROUPS every new group shares the last slot.
		int g = gN < MAX_GROUPS ? gN++ : MAX_GROUPS - 1;
		gKind[g] = kind;
		gMult[g] = 1;
		gX[g] = x;
		gY[g] = y;
		return g;
	}

	/** Fires the bonuses of marked items, reports the groups and takes the marked items away. */
	private void removeMarked() {
		effectTasks = 0;
		boolean again = true;
		// Repeats until no marked item has an unfired bonus, since a fired bonus can mark more
		// bonus items; fired keeps each from firing twice.
		while (again) {
			again = false;
			for (int i = 0; i < SIZE * SIZE; i++) {
				int idx = board[i >> 3][i & 7];
				Match3Item it = idx >= 0 ? items[idx] : null;
				if (it != null && it.kill && it.bonus >= 0 && !it.fired) {
					it.fired = true;
					fire(it, i >> 3, i & 7);
					again = true;
				}
			}
		}
		// One row per group that still has marked items, until all 64 rows are used. A multiplier
		// bonus shows up here through gMult.
		for (int g = 0; g < gN && groupRows < group.length; g++) {
			int[] row = group[groupRows];
			row[1] = row[2] = row[4] = row[5] = 0;
			for (int i = 0; i < SIZE * SIZE; i++) {
				int idx = board[i >> 3][i & 7];
				Match3Item it = idx >= 0 ? items[idx] : null;
				if (it != null && it.kill && it.grp == g) {
					row[1]++;
					if ((it.type & 1) != 0 && !it.isSteel()) {
						row[2]++;
					}
					if (it.bonus >= 0) {
						row[4]++;
					}
					if (it.frozen) {
						row[5]++;
					}
				}
			}
			if (row[1] > 0) {
				// A group without a kind is reported as kind 0.
				row[0] = gKind[g] < 0 ? 0 : gKind[g];
				row[3] = gMult[g];
				row[6] = gX[g];
				row[7] = gY[g];
				groupRows++;
			}
		}
		gN = 0;
		boolean any = false;
		for (int i = 0; i < SIZE * SIZE; i++) {
			int r = i >> 3;
			int c = i & 7;
			int idx = board[r][c];
			Match3Item it = idx >= 0 ? items[idx] : null;
			if (it == null) {
				continue;
			}
			if (it.kill) {
				any = true;
				if ((it.type & 1) != 0 && !it.isSteel()) {
					// A crystal task per crystal destroyed, carrying its kind and board position.
					owner.addTask(new int[]{Match3.TASK_ADD_CRYSTAL, it.type >> 1, it.x, it.y, 800});
				}
				if (it.frozen || it.isSteel()) {
					effectTask(new int[]{Match3.TASK_EXPLOSION, it.isSteel() ? 1 : 0, it.x, it.y, 0});
				}
				if (it.killAnim >= 0) {
					effectTask(new int[]{Match3.TASK_DETONATION, it.killAnim, it.x, it.y});
				}
				// Outside puzzles every destroyed item counts toward the owner's total.
				if (!puzzle) {
					owner.destroyed++;
				}
				items[idx] = null;
				board[r][c] = -1;
				if (idx == selectedItem) {
					selectedItem = -1;
				}
			} else if (it.newBonus > 0) {
				it.bonus = it.newBonus - 1;
				it.newBonus = 0;
				// The level comes from the town's bonus level minus 1, clamped to 0..3. Example: a
				// town level of 0 gives 0, and 5 gives 3.
				int l = owner.town != null ? owner.town.bonus[it.bonus] - 1 : 0;
				it.bonusLevel = l < 0 ? 0 : l > 3 ? 3 : l;
				owner.playSound(Game.SOUND_ADD_BONUS);
			}
		}
		if (any) {
			owner.playSound(Game.SOUND_CAP_DESTROY);
		}
	}

	private void effectTask(int[] t) {
		// Effects past the cap are dropped without a task.
		if (effectTasks < MAX_EFFECT_TASKS) {
			effectTasks++;
			owner.addTask(t);
		}
	}

	/** Bonus effects: 0 detonation, 1 firepost, 2 solidarity, 3 multiplier, 4 time, 5 hint. */
	private void fire(Match3Item it, int r, int c) {
		int lvl = it.bonusLevel < 0 ? 0 : it.bonusLevel > 3 ? 3 : it.bonusLevel;
		owner.usedBonus++;
		// Items hit by the effect join this new group. It is anchored at the bonus item and takes
		// its kind.
		int g = newGroup(it.type >> 1, it.x, it.y);
		switch (it.bonus) {
			case Town.BONUS_DETONATION: {
				// Radius 1 (3x3) at levels 0 and 1, radius 2 (5x5) at levels 2 and 3; off-board
				// cells are skipped by markEffect.
				int d = lvl < 2 ? 1 : 2;
				for (int rr = r - d; rr <= r + d; rr++) {
					for (int cc = c - d; cc <= c + d; cc++) {
						markEffect(rr, cc, g);
					}
				}
				effectTask(new int[]{Match3.TASK_DETONATION, ANIM_EXPLOSION, it.x, it.y});
				owner.playSound(Game.SOUND_BONUS_DETONATION);
				break;
			}
			case Town.BONUS_FIREPOST:
				// Level 0 burns the row, level 1 the column, levels 2 and 3 both. The even
				// directions go with the row and the odd ones with the column.
				for (int i = 0; i < SIZE; i++) {
					if (lvl != 1) {
						markEffect(r, i, g);
					}
					if (lvl >= 1) {
						markEffect(i, c, g);
					}
				}
				for (int d = 0; d < 4; d++) {
					if ((d & 1) == 0 ? lvl != 1 : lvl >= 1) {
						effectTask(new int[]{Match3.TASK_FIREPOST, it.x, it.y, d, 800});
					}
				}
				owner.playSound(Game.SOUND_BONUS_FIREPOST);
				break;
			case Town.BONUS_SOLIDARITY: {
				int k = it.type >> 1;
				int delay = 0;
				// Every non-steel item of the bonus kind, crystals included. The rising delay
				// staggers the animations.
				for (int i = 0; i < SIZE * SIZE; i++) {
					int idx = board[i >> 3][i & 7];
					Match3Item o = idx >= 0 ? items[idx] : null;
					if (o != null && !o.isSteel() && (o.type >> 1) == k && markEffect(i >> 3, i & 7, g)) {
						effectTask(new int[]{Match3.TASK_SOLIDARITY, o.x, o.y, delay++});
					}
				}
				owner.playSound(Game.SOUND_BONUS_SOLIDARITY);
				break;
			}
			case Town.BONUS_MULTIPLIER:
				// Multiplies the score of the bonus item's own group; the group opened above gets
				// no items and is not reported.
				gMult[it.grp] *= Town.bonusParam[Town.BONUS_MULTIPLIER][lvl];
				owner.playSound(Game.SOUND_BONUS_MULTIPLIER);
				break;
			case Town.BONUS_TIME_DESCREASE: {
				int s = owner.bonusSize;
				owner.addTask(new int[]{Match3.TASK_DEC_TIME, Town.bonusParam[Town.BONUS_TIME_DESCREASE][lvl],
						boardX + it.x, boardY + it.y, owner.clockCenterX - (s >> 1), owner.clockCenterY - (s >> 1), 450, 3, 25});
				owner.playSound(Game.SOUND_BONUS_TIME);
				break;
			}
			case Town.BONUS_HINT: {
				int ms = Town.bonusParam[Town.BONUS_HINT][lvl];
				owner.showHint(100, ms, ms, true);
				break;
			}
		}
	}

	private boolean markEffect(int r, int c, int g) {
		// False for an off-board or empty cell, or for an item that is already dying or sleeping,
		// so nothing is marked twice.
		if (r < 0 || r >= SIZE || c < 0 || c >= SIZE || board[r][c] < 0) {
			return false;
		}
		Match3Item it = items[board[r][c]];
		if (it.kill || it.isSleeping()) {
			return false;
		}
		it.kill = true;
		it.grp = g;
		it.fired = false;
		// Clearing newBonus makes an item picked to keep a bonus die instead.
		it.newBonus = 0;
		return true;
	}

	/**
	 * Lets the items fall into the holes. Outside puzzles new items come in from above, with kinds
	 * that leave the player a move where they can.
	 */
	private void drop() {
		int n = 0;
		for (int c = 0; c < SIZE; c++) {
			int dst = SIZE - 1;
			// Moves each column's items down from the bottom. Only the targets change, so they
			// fall visibly. Example: items at rows 2 and 5 move to 7 and 6, and dst ends at 5.
			for (int r = SIZE - 1; r >= 0; r--) {
				int idx = board[r][c];
				if (idx >= 0) {
					board[r][c] = -1;
					board[dst][c] = idx;
					items[idx].ty = dst * itemSize;
					dst--;
				}
			}
			if (!puzzle) {
				for (int r = dst; r >= 0; r--) {
					int idx = newItem(r, c, false);
					board[r][c] = idx;
					if (idx >= 0) {
						Match3Item it = items[idx];
						it.x = it.tx = c * itemSize;
						// New items start stacked above the board. With dst 5, row 5 starts at -1
						// * itemSize and row 0 at -6 * itemSize, so they fall in as a column.
						it.y = (r - dst - 1) * itemSize;
						it.ty = r * itemSize;
						// stack lists the new slots for the reroll below; a cell stays empty when
						// newItem finds no free slot.
						stack[n++] = idx;
					}
				}
			}
		}
		// Up to 10 rerolls of the new kinds while there is neither a cascade line nor a move;
		// crystal bits and steel are kept.
		for (int t = 0; t < 10 && n > 0 && !hasLines() && !getMoves(); t++) {
			for (int i = 0; i < n; i++) {
				Match3Item it = items[stack[i]];
				if (!it.isSteel()) {
					it.type = (randomKind() << 1) | (it.type & 1);
				}
			}
		}
		settled = false;
	}

	// ---------------------------------------------------------------- queries

	/** Lists every swap that makes a line, valid rows first; true if there is one. */
	public boolean getMoves() {
		int n = 0;
		for (int r = 0; r < SIZE; r++) {
			for (int c = 0; c < SIZE; c++) {
				int idx = board[r][c];
				if (idx < 0 || !movable(items[idx])) {
					continue;
				}
				for (int d = 0; d < 2; d++) {
					// d 0 pairs with the right neighbour (rr = r, cc = c + 1), d 1 with the one
					// below. Each pair refills kinds, so one call can fill it up to 112 times.
					int rr = r + d;
					int cc = c + 1 - d;
					if (rr < SIZE && cc < SIZE && board[rr][cc] >= 0 && movable(items[board[rr][cc]])
							&& swapMakesLine(r, c, rr, cc) && n < moves.length) {
						moves[n][0] = r;
						moves[n][1] = c;
						moves[n][2] = d;
						n++;
					}
				}
			}
		}
		for (int i = n; i < moves.length; i++) {
			moves[i][0] = -1;
		}
		return n > 0;
	}

	/** Shuffles the movable items so that no line stands and a move exists. */
	public boolean mixBoard() {
		if (isAnimation || state != ST_IDLE) {
			return false;
		}
		return mix();
	}

	private boolean mix() {
		int n = 0;
		// Only movable items take part; steel, chained, sleeping and dying items keep their cells.
		for (int i = 0; i < SIZE * SIZE; i++) {
			int idx = board[i >> 3][i & 7];
			if (idx >= 0 && movable(items[idx])) {
				tmp[n++] = i;
			}
		}
		if (n < 2) {
			return false;
		}
		int[] cells = new int[n];
		int[] its = new int[n];
		for (int i = 0; i < n; i++) {
			cells[i] = tmp[i];
			its[i] = board[tmp[i] >> 3][tmp[i] & 7];
		}
		for (int tries = 0; tries < 60; tries++) {
			// Fisher-Yates shuffle of the slots over the same cells.
			for (int i = n - 1; i > 0; i--) {
				int j = GameUtil.getRandom(i + 1);
				int t = its[i];
				its[i] = its[j];
				its[j] = t;
			}
			// From try 30 on, items without a bonus also get new kinds, keeping the crystal bit.
			// After 60 tries the last arrangement stays.
			if (tries >= 30) {
				// shuffling alone does not help: give the plain items new kinds
				for (int i = 0; i < n; i++) {
					Match3Item it = items[its[i]];
					if (it.bonus < 0) {
						it.type = (randomKind() << 1) | (it.type & 1);
					}
				}
			}
			for (int i = 0; i < n; i++) {
				board[cells[i] >> 3][cells[i] & 7] = its[i];
			}
			if (!hasLines() && getMoves()) {
				break;
			}
		}
		// Only the targets change, so the items slide to their new cells in ST_MOVE.
		for (int i = 0; i < n; i++) {
			Match3Item it = items[its[i]];
			it.tx = (cells[i] & 7) * itemSize;
			it.ty = (cells[i] >> 3) * itemSize;
		}
		selectedItem = -1;
		state = ST_MOVE;
		settled = false;
		updateAnimation();
		return true;
	}

	public int getCrystals() {
		return getItemsByMask(128 | 15, tmp);
	}

	public int getItemsLast() {
		// Counts occupied slots, including dying items that are not yet removed.
		int n = 0;
		for (int i = 0; i < items.length; i++) {
			if (items[i] != null) {
				n++;
			}
		}
		return n;
	}

	/**
	 * Mask: low nibble a kind (15 any). Bit 4 asks for bonus (mask >> 5) & 7; otherwise 32 steel,
	 * 64 chained gem, 128 crystal, 256 chained item.
	 */
	private static boolean matches(Match3Item it, int mask) {
		// Example: mask 15 | 16 | 3 << 5 asks for any item carrying bonus 3, whatever else it is.
		int k = mask & 15;
		if (k != 15 && (it.type >> 1) != k) {
			return false;
		}
		if ((mask & 16) != 0) {
			return it.bonus == ((mask >> 5) & 7);
		}
		if ((mask & 32) != 0 && !it.isSteel()) {
			return false;
		}
		if ((mask & 64) != 0 && (!it.frozen || it.isSteel())) {
			return false;
		}
		if ((mask & 128) != 0 && ((it.type & 1) == 0 || it.isSteel())) {
			return false;
		}
		return (mask & 256) == 0 || it.frozen;
	}

	public int getItemsByMask(int mask, int[] out) {
		int n = 0;
		for (int i = 0; i < SIZE * SIZE; i++) {
			int idx = board[i >> 3][i & 7];
			Match3Item it = idx >= 0 ? items[idx] : null;
			// Dying items are skipped; out must have room for 64 indices.
			if (it != null && !it.kill && matches(it, mask)) {
				out[n++] = idx;
			}
		}
		return n;
	}

	/** Up to n random plain items (no crystal, bonus, chain or steel, not reserved). */
	public int getItems(int n, int[] out) {
		int m = 0;
		for (int i = 0; i < SIZE * SIZE; i++) {
			int idx = board[i >> 3][i & 7];
			Match3Item it = idx >= 0 ? items[idx] : null;
			if (it != null && (it.type & 1) == 0 && it.bonus < 0 && it.newBonus == 0 && !it.frozen && !it.isSteel()
					&& it.y >= 0 && !it.isSleeping() && !it.kill) {
				tmp[m++] = idx;
			}
		}
		if (n > m) {
			n = m;
		}
		// Partial Fisher-Yates: j is drawn from i..m-1, so the n picks are distinct. out may be
		// tmp itself, as addBonus passes it.
		for (int i = 0; i < n; i++) {
			int j = i + GameUtil.getRandom(m - i);
			int t = tmp[i];
			tmp[i] = tmp[j];
			tmp[j] = t;
			out[i] = tmp[i];
		}
		return n;
	}

	/** Marks the items of a category for destruction; they stay in items[] until removed. */
	public int killItemsType(int mask, int animId, int[] out) {
		int n = 0;
		int g = -1;
		for (int i = 0; i < SIZE * SIZE; i++) {
			int idx = board[i >> 3][i & 7];
			Match3Item it = idx >= 0 ? items[idx] : null;
			// All matches share one group, anchored at the first match. next sees the marks
			// through hasKills and removes them.
			if (it != null && !it.kill && !it.isSleeping() && it.y >= 0 && matches(it, mask)) {
				if (g < 0) {
					g = newGroup(it.type >> 1, it.x, it.y);
				}
				it.kill = true;
				it.grp = g;
				it.killAnim = animId;
				out[n++] = idx;
			}
		}
		updateAnimation();
		return n;
	}

	public int killFrozen(int[] out) {
		int n = 0;
		for (int i = 0; i < SIZE * SIZE; i++) {
			int idx = board[i >> 3][i & 7];
			Match3Item it = idx >= 0 ? items[idx] : null;
			// Unchains without destroying; settled is cleared so that the moves are searched again
			// with these items now movable.
			if (it != null && it.frozen) {
				it.frozen = false;
				out[n++] = idx;
				owner.addTask(new int[]{Match3.TASK_EXPLOSION, 0, it.x, it.y, 0});
			}
		}
		settled = false;
		return n;
	}

	/** Puts a town bonus on a random plain item; out[0] is its index or -1. */
	public void addBonus(int type, int level, int[] out) {
		out[0] = -1;
		// Types 0..5 are the ones fire knows.
		if (type < 0 || type > 5 || getItems(1, tmp) == 0) {
			return;
		}
		Match3Item it = items[tmp[0]];
		it.bonus = type;
		it.bonusLevel = level < 0 ? 0 : level > 3 ? 3 : level;
		out[0] = tmp[0];
		owner.playSound(Game.SOUND_ADD_BONUS);
	}

	/** A fireball hit: power 0 destroys the item, 1 the cells around it as well. */
	public void detonate(Match3Item it, int power) {
		int cell = -1;
		// Finds the item's slot by identity, then its cell; an item that is not on the board is
		// ignored.
		for (int i = 0; i < items.length; i++) {
			if (items[i] == it) {
				cell = cellOf(i);
			}
		}
		if (cell < 0) {
			return;
		}
		int g = newGroup(it.type >> 1, it.x, it.y);
		// Power 0 marks only the item's cell, and any power above 0 the 3x3 around it.
		int d = power > 0 ? 1 : 0;
		for (int r = (cell >> 3) - d; r <= (cell >> 3) + d; r++) {
			for (int c = (cell & 7) - d; c <= (cell & 7) + d; c++) {
				markEffect(r, c, g);
			}
		}
		owner.addTask(new int[]{Match3.TASK_DETONATION, ANIM_EXPLOSION, it.x, it.y});
		owner.playSound(Game.SOUND_BONUS_DETONATION);
		updateAnimation();
	}

	// ---------------------------------------------------------------- state, undo

	private void saveState() {
		for (int i = 0; i < SIZE * SIZE; i++) {
			int idx = board[i >> 3][i & 7];
			Match3Item it = idx >= 0 ? items[idx] : null;
			// type & 15 keeps the kind and the crystal bit, and 16 adds the chain. Example: bonus
			// 2 at level 3 packs as 2 | 24 = 26.
			boardState[i] = it == null ? -1 : (byte) ((it.type & 15) | (it.frozen ? 16 : 0));
			bonusState[i] = it == null || it.bonus < 0 ? -1 : (byte) (it.bonus | (it.bonusLevel << 3));
		}
	}

	private void load(byte[] layout, byte[] bonus) {
		// Items are rebuilt into slots 0..n-1 in cell order, so slot indices from before a load
		// are no longer valid.
		for (int i = 0; i < items.length; i++) {
			items[i] = null;
		}
		int n = 0;
		for (int i = 0; i < SIZE * SIZE; i++) {
			int b = layout != null && i < layout.length ? layout[i] : -1;
			board[i >> 3][i & 7] = -1;
			if (b >= 0) {
				Match3Item it = new Match3Item(b & 15);
				it.frozen = (b & 16) != 0;
				int bb = bonus != null && i < bonus.length ? bonus[i] : -1;
				// A bonus byte counts only when its low 3 bits are a known bonus (5 or less); its
				// level is taken from bits 3 and 4.
				if (bb >= 0 && (bb & 7) <= 5) {
					it.bonus = bb & 7;
					it.bonusLevel = (bb >> 3) & 3;
				}
				it.x = it.tx = (i & 7) * itemSize;
				it.y = it.ty = (i >> 3) * itemSize;
				items[n] = it;
				board[i >> 3][i & 7] = n++;
			}
		}
		// Clears all move and animation state. The undo steps and the group table are left as they
		// are.
		state = ST_IDLE;
		settled = false;
		stuck = false;
		selectedItem = -1;
		swapA = swapB = -1;
		tapN = 0;
		playerMove = false;
		gN = 0;
		saveState();
		updateAnimation();
	}

	private void pushUndo() {
		// Full: the capacity doubles, for example 8 to 16 steps, keeping the stored steps.
		if (undoPos == undoBoard.length) {
			byte[][] b = new byte[undoPos * 2][];
			byte[][] o = new byte[undoPos * 2][];
			int[] m = new int[undoPos * 2];
			int[] sc = new int[undoPos * 2];
			System.arraycopy(undoBoard, 0, b, 0, undoPos);
			System.arraycopy(undoBonus, 0, o, 0, undoPos);
			System.arraycopy(undoMoves, 0, m, 0, undoPos);
			System.arraycopy(undoScores, 0, sc, 0, undoPos);
			undoBoard = b;
			undoBonus = o;
			undoMoves = m;
			undoScores = sc;
		}
		saveState();
		// Clones, because boardState and bonusState are rewritten at every settling.
		undoBoard[undoPos] = boardState.clone();
		undoBonus[undoPos] = bonusState.clone();
		undoScores[undoPos] = owner.score;
		undoMoves[undoPos++] = owner.moves;
	}

	/** Keeps the current board as an undo step. */
	public void saveBoard() {
		pushUndo();
	}

	public boolean hasUndo() {
		return undoPos > 0;
	}

	/** Goes back to the last undo step, also in the middle of an animation. */
	public void undo() {
		if (undoPos <= 0 || undoBoard[undoPos - 1] == null) {
			return;
		}
		undoPos--;
		// load drops any running swap, fall or queued tap; the owner's moves and score go back to
		// the values stored with the step.
		load(undoBoard[undoPos], undoBonus[undoPos]);
		owner.moves = undoMoves[undoPos];
		owner.score = undoScores[undoPos];
		// Clears every group row, so that no removal from before the undo is reported.
		for (int i = 0; i < group.length; i++) {
			group[i][0] = -1;
		}
	}
}

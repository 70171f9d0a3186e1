package com.jalrorel.game.montezuma2;

/**
 * One gem on the match-3 board. x and y are pixels relative to the board's top left corner (y is
 * negative while a new item still falls in from above). type is kind << 1 with the crystal in bit
 * 0; type 14 (kind 7) is the steel block.
 */
public class Match3Item {

	/** Cell size in pixels; Match3.validate sets it. */
	public static int itemSize;
	/** Move speed in pixels per second; Match3.validate sets it. */
	public static int maxSpeed;

	/** How long sleep() keeps an item reserved when the task that reserved it never lands (ms). */
	static final int SLEEP_TIME = 3000;

	public int x;
	public int y;
	public int type;
	/** -1 none, otherwise a town bonus 0..5 (Town.BONUS_*). */
	public int bonus = -1;
	public int bonusLevel;
	/** Chained: the item cannot be swapped. */
	public boolean frozen;
	public int frame;
	/** 4 while the item is reserved by sleep(). */
	public int action;

	// Board bookkeeping: the cell position the item moves to.
	int tx;
	int ty;
	int sleepTime;
	// marked to be destroyed, and the group it is reported in
	boolean kill;
	int grp;
	boolean fired;
	// animation shown when a totem kills the item (-1 none)
	int killAnim = -1;
	// bonus + 1 given to the item when its group is removed (0 none)
	int newBonus;

	public Match3Item(int type) {
		this.type = type;
	}

	/**
	 * Reserves the item for a flying task: it is not matched, moved, mixed or picked until the
	 * task calls changeType, or until SLEEP_TIME has passed.
	 */
	public void sleep() {
		action = 4;
		sleepTime = SLEEP_TIME;
	}

	public void changeType(int newType) {
		type = newType;
		wake();
	}

	boolean isSleeping() {
		return sleepTime > 0;
	}

	void wake() {
		sleepTime = 0;
		action = 0;
	}

	boolean isSteel() {
		return (type >> 1) == 7;
	}

	boolean atRest() {
		return x == tx && y == ty;
	}
}

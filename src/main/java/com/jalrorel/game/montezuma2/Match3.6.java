package com.jalrorel.game.montezuma2;

public class Match3 extends GameScreen implements Golovo {
	// Board fields
	private Match3Board mb;
	// Static values
	// total count of mana crystals
	public int maxCrystals;
	// offset for bonus icons
	private int bonusOffs;
	// offset for explosion effect
	private int explosionOffs;
	// board offset
	public int boardX;
	public int boardY;
	private int itemSize;
	public int boardWidth;
	// Dynamic values
	// touch area for board
	public int boardTouch;
	// count of crystals got on the current level
	public int crystals;
	private int crystalsCount;
	private String crystalsCountString;
	private int curSound;
	private long deltaT;
	public static int kadrXod = -1;
	public static int proigr = -1;
	private int cursorFrame;
	private int oldX;
	private int oldY;
	private int[][] task;
	private int taskN;
	private int[][] taskTmp;
	private int[] currentTask;
	//current position of mana crystal bar
	private int crystalBarCurH;
	//target position of mana crystal bar
	private int crystalBarH;
	//max position of mana crystal bar
	private int crystalBarMax;
	private int crystalBarSpeed;
	private boolean showAward;
	private int[] awardParam;
	//block for all totems
	private boolean forbidTotem;
	//hide totem from screen
	private boolean[] hideTotem;
	public static int nomXod = -1;
	private int[] pathX;
	// position of text for colliected mana crystal
	private int crystalText1X;
	private int crystalText1Y;
	// totem to show
	private int currentTotem;
	private int mixCount;
	//timer for hint system
	private int hintInterval;
	public static boolean nadoXodit;

	private void processAction() {
		int delta;
		switch (currentTask[0]) {
			case 0:
				delta = (int)(deltaT * currentTask[8] / currentTask[5]);
				// Delta is at least 1 so the animation still finishes when deltaT is tiny.
				if (delta == 0) {
					delta = 1;
				}
				currentTask[9] += delta;
				int[] cc = currentTask;
				int i = 10;
				// Trail entries 10 to 13 move 10, 20, 30 and 40 percent slower and lag behind the
				// lead; with delta 50 they advance 45, 40, 35 and 30.
				cc[i++] += delta - delta * 10 / 100;
				cc[i++] += delta - delta * 20 / 100;
				cc[i++] += delta - delta * 30 / 100;
				cc[i++] += delta - delta * 40 / 100;
				boolean done = true;
				for (i = 0; i < 5; i++) {
					if (currentTask[9 + i] >= currentTask[8]) {
						currentTask[9 + i] = currentTask[8];
					} else {
						done = false;
					}
				}
				if (currentTask[9] == currentTask[8]) {
					// The flag in t[14] makes the crystal count at most once per task, when the
					// lead entry first arrives.
					if (currentTask[14] == 0) {
						currentTask[14] = 1;
						crystalsCount++;
						crystalsCountString = Integer.toString(crystalsCount);
						awardParam[0] = 1;
						Awards.checkAward(19, null);
						// Bar target is proportional to collected crystals, e.g. max 200, 3 of 10
						// crystals gives 60. maxCrystals is never 0 here because addTask refuses
						// crystal tasks once crystals reaches maxCrystals.
						crystalBarH = crystalBarMax * crystalsCount / maxCrystals;
						crystalBarSpeed = (int)(deltaT * (crystalBarH - crystalBarCurH) / 1000);
						// A minimum speed of 1 keeps the bar moving even on very short frames.
						if (crystalBarSpeed < 1) {
							crystalBarSpeed = 1;
						}
						playSound(11);
					}
				}
				if (done) {
					currentTask[0] = -1;
				}
				break;
			case 1:
				delta = (int)(deltaT * currentTask[9] / currentTask[7]);
				if (delta == 0) {
					delta = 1;
				}
				currentTask[10] += delta;
				if (currentTask[10] >= currentTask[9]) {
					currentTask[0] = -1;
					if (currentTask[8] == 1) {
						currentTotem = currentTask[2];
						forbidTotem = false;
					}
					hideTotem[currentTask[2]] = false;
				}
				break;
			case 2:
				// blinking during show
				currentTask[3] += (int)(deltaT);
				if (currentTask[3] >= currentTask[2]) {
					currentTask[0] = -1;
				}
				currentTask[4] += currentTask[5];
				if (currentTask[4] < Game.imgFnt[0].tracing) {
					currentTask[4] = Game.imgFnt[0].tracing;
					currentTask[5] = 1;
				} else if (currentTask[4] > dConst.var(25)) {
					currentTask[5] = -1;
				}
				break;
			case 3:
				currentTask[4] += deltaT;
				showAward = true;
				if (currentTask[4] >= currentTask[3]) {
					currentTask[0] = -1;
				}
				break;
			case 4:
				int speed;
				currentTask[5] += deltaT;
				if (currentTask[5] >= currentTask[4]) {
					currentTask[0] = -1;
				}
				// Covers the distance in about a fifth of the duration; t[4] must be at least 5 or
				// this divides by zero.
				speed = (int)(deltaT * currentTask[9] / (currentTask[4] / 5));
				if (currentTask[11] < currentTask[10]) {
					currentTask[11] += speed;
					if (currentTask[11] >= currentTask[10]) {
						currentTask[11] = currentTask[10];
					}
				}
				if (currentTask[11] >= currentTask[10]) {
					currentTask[12] += currentTask[13];
					if (currentTask[12] < Game.imgFnt[0].tracing) {
						currentTask[12] = Game.imgFnt[0].tracing;
						currentTask[13] = 1;
					} else if (currentTask[12] > dConst.var(26)) {
						currentTask[13] = -1;
					}
				}
				break;
			case 5:
				// t[6] counts down frames of delay before the effect starts moving.
				if (currentTask[6] > 0) {
					currentTask[6]--;
					break;
				}
				currentTask[7] += deltaT;
				// Moves up 2 pixels per frame until the elapsed time reaches t[5].
				currentTask[4] -= 2;
				if (currentTask[7] >= currentTask[5]) {
					currentTask[0] = -1;
				}
				break;
			case 6:
				currentTask[4] += currentTask[8];
				// Accelerating fall: the step grows by 4 each frame until Height is reached.
				currentTask[8] += 4;
				// Path index is clamped to the last entry of pathX.
				if (currentTask[9] < pathX.length - 1) {
					currentTask[9]++;
				}
				if (currentTask[4] >= currentTask[6]) {
					currentTask[0] = -1;
				}
				break;
			case 7:
				currentTask[7]++;
				// The frame advances only every second tick and stops at frame 7.
				if ((currentTask[7] & 1) == 0) {
					currentTask[5]++;
					if (currentTask[5] > 7) {
						currentTask[5] = 7;
						currentTask[0] = -1;
					}
				}
				break;
			case 8:
				speed = (int)(deltaT * currentTask[8] / currentTask[5]);
				currentTask[9] += speed;
				if (currentTask[9] >= currentTask[8]) {
					currentTask[0] = -1;
				}
				// t[2] selects the direction 0 to 3; the move also ends early once the limit in
				// t[6] or t[7] is passed.
				if (currentTask[2] == 0) {
					if (currentTask[3] - currentTask[9] <
					    currentTask[6]) {
						currentTask[0] = -1;
					}
				} else if (currentTask[2] == 1) {
					if (currentTask[4] - currentTask[9] < currentTask[7]) {
						currentTask[0] = -1;
					}
				} else if (currentTask[2] == 2) {
					if (currentTask[3] + currentTask[9] >
					    currentTask[6]) {
						currentTask[0] = -1;
					}
				} else if (currentTask[2] == 3) {
					if (currentTask[4] + currentTask[9] >
					    currentTask[7]) {
						currentTask[0] = -1;
					}
				}
				break;
			case 9:
				currentTask[6]++;
				if ((currentTask[6] & 1) == 0) {
					if (currentTask[4] > 0) {
						currentTask[4]--;
					} else {
						currentTask[5]++;
						if (currentTask[5] > 7) {
							currentTask[5] = 7;
							currentTask[0] = -1;
						}
					}
				}
				break;
			case 10:
				currentTask[8]++;
				delta = (int)(deltaT * currentTask[9] / currentTask[7]);
				if (delta == 0) {
					delta = 1;
				}
				done = true;
				for (i = 0; i < currentTask[16]; i++) {
					if (currentTask[10 + i] < currentTask[9]) {
						// Entry i is slowed by t[17] * i percent, e.g. t[17] = 10 and delta 50
						// give 50, 45, 40 and so on.
						currentTask[10 + i] +=
							delta - currentTask[17] *
								delta * i / 100;
						if (currentTask[10 + i] >=
						    currentTask[9]) {
							currentTask[10 + i] =
								currentTask[9];
						}
						done = false;
					}
				}
				if (done) {
					currentTask[0] = -1;
					decTime(currentTask[2]);
				}
				break;
			case 11:
				currentTask[8]++;
				delta = (int)(deltaT * currentTask[9] / currentTask[7]);
				if (delta == 0) {
					delta = 1;
				}
				i = 10;
				currentTask[i++] += delta;
				currentTask[i++] += delta - delta * 10 / 100;
				currentTask[i++] += delta - delta * 20 / 100;
				currentTask[i++] += delta - delta * 30 / 100;
				currentTask[i++] += delta - delta * 40 / 100;
				done = true;
				for (i = 0; i < 5; i++) {
					if (currentTask[10 + i] >= currentTask[9]) {
						currentTask[10 + i] = currentTask[9];
					} else {
						done = false;
					}
				}
				if (done) {
					currentTask[0] = -1;
				}

				break;
			case 12:
				currentTask[8]++;
				if (currentTask[8] > 1) {
					currentTask[8] = 0;
				}
				delta = (int)(deltaT * currentTask[9] / currentTask[7]);
				if (delta == 0) {
					delta = 1;
				}
				i = 10;
				currentTask[i++] += delta;
				currentTask[i++] += delta - delta * 10 / 100;
				currentTask[i++] += delta - delta * 20 / 100;
				currentTask[i++] += delta - delta * 30 / 100;
				currentTask[i++] += delta - delta * 40 / 100;
				done = true;
				for (i = 0; i < 5; i++) {
					if (currentTask[10 + i] >= currentTask[9]) {
						currentTask[10 + i] =
							currentTask[9];
					} else {
						done = false;
					}
				}
				if (done) {
					currentTask[0] = -1;
				}
				break;
			case 13:
				delta = (int)(deltaT * currentTask[9] / currentTask[7]);
				if (delta == 0) {
					delta = 1;
				}
				i = 10;
				currentTask[i++] += delta;
				currentTask[i++] += delta - delta * 10 / 100;
				currentTask[i++] += delta - delta * 20 / 100;
				currentTask[i++] += delta - delta * 30 / 100;
				currentTask[i++] += delta - delta * 40 / 100;
				done = true;
				for (i = 0; i < 5; i++) {
					if (currentTask[10 + i] >= currentTask[9]) {
						currentTask[10 + i] = currentTask[9];
					} else {
						done = false;
					}
				}
				if (done) {
					currentTask[0] = -1;
					mb.items[currentTask[16]].changeType(currentTask[17]);
					// Odd types play sound 10 when the change lands.
					if ((currentTask[17] & 1) == 1) {
						playSound(10);
					}
				}
				break;
			case 14:
				currentTask[8]++;
				if (currentTask[8] > 1) {
					currentTask[8] = 0;
				}
				delta = (int)(deltaT * currentTask[9] / currentTask[7]);
				if (delta == 0) {
					delta = 1;
				}
				i = 10;
				currentTask[i++] += delta;
				currentTask[i++] += delta - delta * 10 / 100;
				currentTask[i++] += delta - delta * 20 / 100;
				currentTask[i++] += delta - delta * 30 / 100;
				currentTask[i++] += delta - delta * 40 / 100;
				done = true;
				for (i = 0; i < 5; i++) {
					if (currentTask[10 + i] >= currentTask[9]) {
						currentTask[10 + i] = currentTask[9];
					} else {
						done = false;
					}
				}
				if (done) {
					currentTask[0] = -1;
					Match3Item item = mb.items[currentTask[16]];
					// The item may have changed during the animation, so it detonates only if
					// still on the board, not frozen, without a bonus, not type 14 and of even
					// type.
					if (item != null && item.y >= 0 && !item.frozen && item.bonus < 0 && item.type != 14
					    && (item.type & 1) != 1) {
						mb.detonate(item, currentTask[17]);
					}
				}
				break;
			default:
				break;
		}
	}

	private void taskAction() {
		if (taskN == 0) {
			return;
		}
		boolean deleteTask = false;
		for (int i = 0; i < taskN; i++) {
			currentTask = task[i];
			if (currentTask[0] == -1) {
				deleteTask = true;
				continue;
			}
			if (currentTask[1] == 0) {
				initAction();
			} else if (currentTask[1] == 1) {
				processAction();
			}
		}
		// Finished tasks are compacted only after the loop, so slot indices do not shift while
		// tasks are being processed.
		if (deleteTask) {
			deleteTask();
		}
	}

	public void addTask(int[] par) {
		int[] t = task[taskN];
		if (t == null) {
			t = new int[20];
			task[taskN] = t;
		}
		// The slot is marked finished until the end, so an early return (crystal limit reached)
		// leaves it free and taskN unchanged.
		t[0] = -1;
		int i = 1;
		switch (par[0]) {
			case 0:
				if (crystals >= maxCrystals) {
					return;
				}
				crystals++;
				t[2] = par[i++];
				t[3] = par[i++] + boardX;
				t[4] = par[i++] + boardY;
				t[5] = par[i++];
				t[6] = crystalText1X;
				t[7] = crystalText1Y;
				break;
			case 1:
				t[2] = par[i++];
				t[3] = par[i++];
				t[4] = par[i++];
				t[5] = par[i++];
				t[6] = par[i++];
				t[7] = par[i++];
				t[8] = par[i++];
				forbidTotem = (t[8] == 1);
				break;
			case 2:
				t[2] = par[i++];
				break;
			case 3:
				t[2] = par[i++];
				t[3] = par[i++];
				break;
			case 4:
				int[] p = par;
				t[2] = p[i++];
				t[3] = p[i++];
				t[4] = p[i++];
				int bx = boardX + (boardWidth >> 1);
				int fnty = Game.imgFnt[0].getHeight();
				int by = (Height - fnty) >> 1;
				int sty = 0;
				if (t[2] == 1) {
					sty = 0;
					by -= fnty;
				} else if (t[2] == 2) {
					sty = 0 + Height;
					by += fnty + (fnty >> 1);
				}
				t[6] = bx;
				t[7] = sty;
				t[8] = bx;
				t[9] = by;
				break;
			case 5:
				t[2] = par[i++];
				t[8] = par[i++];
				t[3] = par[i++] + boardX + (itemSize >> 1);
				t[4] = par[i++] + boardY + (itemSize >> 1);
				t[5] = par[i++];
				t[6] = par[i++];
				break;
			case 6:
				t[2] = par[i++];
				t[3] = par[i++] + boardX;
				t[4] = par[i++] + boardY;
				t[5] = par[i++];
				t[6] = Height;
				break;
			case 7:
				t[2] = par[i++];
				t[3] = par[i++] + explosionOffs + boardX;
				t[4] = par[i++] + explosionOffs + boardY;
				break;
			case 8:
				t[3] = par[i++] + bonusOffs + boardX;
				t[4] = par[i++] + bonusOffs + boardY;
				t[2] = par[i++];
				t[5] = par[i++];
				break;
			case 9:
				t[2] = par[i++] + explosionOffs + boardX;
				t[3] = par[i++] + explosionOffs + boardY;
				t[4] = par[i++];
				break;
			case 10:
				t[2] = par[i++];
				t[3] = par[i++];
				t[4] = par[i++];
				t[5] = par[i++];
				t[6] = par[i++];
				t[7] = par[i++];
				t[16] = par[i++];
				t[17] = par[i++];
				break;
			case 11:
				t[2] = par[i++];
				t[3] = par[i++];
				t[4] = par[i++];
				t[5] = par[i++];
				t[6] = par[i++];
				t[7] = par[i++];
				break;
			case 12:
				t[2] = par[i++];
				t[3] = par[i++];
				t[4] = par[i++];
				t[5] = par[i++];
				t[6] = par[i++];
				t[7] = par[i++];
				break;
			case 13:
				t[16] = par[i++];
				t[17] = par[i++];
				t[2] = par[i++];
				t[8] = par[i++];
				t[3] = par[i++];
				t[4] = par[i++];
				t[5] = par[i++];
				t[6] = par[i++];
				t[7] = par[i++];
				break;
			case 14:
				t[16] = par[i++];
				t[17] = par[i++];
				t[2] = par[i++];
				t[3] = par[i++];
				t[4] = par[i++];
				t[5] = par[i++];
				t[6] = par[i++];
				t[7] = par[i++];
				break;
			default:
				break;
		}
		// The type is written only after all fields are filled; t[1] = 0 makes taskAction run
		// initAction before any processAction.
		t[0] = par[0];
		t[1] = 0;
		taskN++;
	}

	private void deleteTask() {
		if (taskN == 0) {
			return;
		}
		int i, ti;
		int count = taskN;
		ti = 0;
		// active tasks first, finished ones after them
		for (i = 0; i < count; i++) {
			if (task[i][0] != -1) {
				taskTmp[ti++] = task[i];
			}
		}
		taskN = ti;
		for (i = 0; i < count; i++) {
			if (task[i][0] == -1) {
				taskTmp[ti++] = task[i];
			}
		}
		// Both arrays must hold at least 200 slots, since every slot is copied; finished arrays
		// stay after taskN so addTask can reuse them without allocating.
		for (i = 0; i < 200; i++) {
			task[i] = taskTmp[i];
		}
	}

	public void playSound(int id) {
		// Keeps only the highest-priority sound requested this frame; with equal priority the
		// first request wins.
		if (curSound >= 0) {
			if (Game.soundPriority[id] > Game.soundPriority[curSound]) {
				curSound = id;
			}
		} else {
			curSound = id;
		}
	}

	/**
	 * Plays the pending sound once, then clears it.
	 */
	public void playSound() {
		if (curSound >= 0) {
			Game.playSound(curSound);
			curSound = -1;
		}
	}

	@Override
	public void pointerPressed(int x, int y) {
		selected = Loader.downTouch(touch, x, y);
		// cheats
		if (Game.isCheat && !Game.pokazPuzz) {
			cheat();
		} else {
			// Only buttons 0, 2 and 3 vibrate; board touches never do.
			if (selected != boardTouch) {
				if ((selected == 0) || (selected == 2) ||
				    (selected == 3)) {
					Game.vibrate();
				}
			}
		}
		if (selected == 2) {
			if (Game.gameMode == 2) {
				// Restart is ignored while the board is animating; in pokazPuzz mode the move
				// playback state is reset as well.
				if (!mb.isAnimation) {
					if (Game.pokazPuzz) {
						restart();
						proigr = 0;
						nomXod = -1;
						kadrXod = -1;
						nadoXodit = true;
					} else {
						restart();
					}
				}
			} else {
				mixPressed();
			}
		} else if (selected == 3) {
			if (Game.gameMode == 2) {
				// Undo on this button only applies in stage 5; pointerReleased handles undo for
				// the other stages on area 9.
				if (dConst.STAGE == 5 && mb.hasUndo() && !Game.pokazPuzz) {
					undo();
					Game.playSound(0);
				}
			} else {
				if (hintPressed()) {
					// achievements
					awardParam[0] = 0;
					Awards.checkAward(9, awardParam);
				}
			}
		}
		// In pokazPuzz mode buttons still work, but the board takes no input.
		if (Game.pokazPuzz) {
			return;
		}
		if (selected == boardTouch) {
			// cursor blinking
			cursorFrame = 2;
			// board click
			mb.selectItem(pX - boardX, pY - boardY);
			if (mb.selectedItem >= 0) {
				oldX = x;
				oldY = y;
			}
		} else {
			if (mb.selectedItem >= 0) {
				if (mb.items[mb.selectedItem] != null) {
					oldX = x;
					oldY = y;
				}
			}
		}
	}

	private void mixPressed() {
		if (mixCount > 0) {
			// A mix is used up only when the board was actually mixed.
			if (mb.mixBoard()) {
				mixCount--;
				playSound(1);
			}
		}
	}

	private boolean hintPressed() {
		// Hints are unavailable in mode 2 and while hintInterval is nonzero.
		if ((Game.gameMode != 2) && (hintInterval == 0)) {
			return showHint(1, 5000, 10000, false);
		}
		return false;
	}

	@Override
	public void pointerDragged(int x, int y) {
		if (Game.pokazPuzz) {
			return;
		}
		Match3Item[] items = mb.items;
		if (mb.selectedItem >= 0) {
			if (items[mb.selectedItem] != null) {
				int dx, dy;
				dx = x - oldX;
				dy = y - oldY;
				int sel = mb.selectedItem;
				int item = itemSize >> 1;
				// A swipe needs at least half an item along its dominant axis.
				if ((GameUtil.abs(dx) >= item) ||
				    (GameUtil.abs(dy) >= item)) {
					if (GameUtil.abs(dx) > GameUtil.abs(dy)) {
						// Targets the centre of the neighbouring cell: itemSize 40, item x 80 and
						// dx 25 give 80 + 20 + 40 = 140.
						int nx = items[sel].x + item +
							GameUtil.sign(dx) * itemSize;
						if (dx != 0) {
							mb.selectItem(nx,
									 items[sel].y + item);
						}
					} else {
						int ny = items[sel].y + item +
							GameUtil.sign(dy) * itemSize;
						if (dy != 0) {
							mb.selectItem(items[sel].x + item,
									 ny);
						}
					}
				}
			}
		}
	}

	@Override
	public void pointerReleased(int x, int y) {
		released = Loader.downTouch(touch, x, y);
		// A release counts only when it is on the same touch area as the press.
		if (released != selected) {
			released = -1;
		}
		if (released == 0) {
			showWindow(2);
		} else if (released == 9) {
			if (!Game.pokazPuzz && (Game.gameMode == 2) && (dConst.STAGE != 5) && mb.hasUndo()) {
				undo();
				Game.playSound(0);
			}
		}
		selected = -1;
	}
}

package com.jalrorel.game.montezuma2;

public class Match3 extends GameScreen implements com.jalrorel.game.montezuma2.Golovo {

	public int boardWidth;
	public int boardX;
	public int boardY;
	public int clockCenterX;
	public int clockCenterY;
	private int crystalBarCurH;
	private int crystalBarH;
	private int crystalBarMax;
	private int crystalText2X;
	private int crystalText2Y;
	private int currentTotem;
	private int hintCount;
	private int itemSize;
	public int maxCrystals;
	private boolean showAward;
	private int superAdd;
	private int superBarH;
	private int superBarW;
	private int superBarX;
	private int superBarY;
	private boolean superMode;
	private int superProgress;
	private int taskN;
	private int textFrameHeight;
	private int textFrameWidth;
	private int[][] totemTouch;
	private int mixCount;
	private int hintFreeCount;
	private int tmpList[];
	private int hint;
	public int currentLesson;
	private int lessonCheckTime;
	public int level;
	public int crystals;
	private int crystalsCount;
	private com.jalrorel.game.montezuma2.Match3Board mb;

	// Checks whether the cell (i, j) would complete a line of three items of the given kind;
	// flip selects which neighbours are examined.
	private boolean isLine(int flip, int i, int j, int kind) {

		// Each flip checks the three lines the moved item could join, leaving out the side it came
		// from, since that cell will hold the other swapped item. Flip 0 omits the left, 1 omits
		// above, 2 omits the right, 3 omits below. Kind is bits 1 to 3 of the type, and a negative
		// board entry is an empty cell that never matches. Bounds assume an 8 by 8 board.
		if (flip == 0) {
			if (j + 2 < 8) {
				int b = mb.board[i][j + 1];
				int c = mb.board[i][j + 2];
				if (b >= 0 && c >= 0 && ((mb.items[b].type & 0xf) >> 1) == kind && ((mb.items[c].type & 0xf) >> 1) == kind) {
					return true;
				}
			}
			if (i - 2 >= 0) {
				int b = mb.board[i - 2][j];
				int c = mb.board[i - 1][j];
				if (b >= 0 && c >= 0 && ((mb.items[b].type & 0xf) >> 1) == kind && ((mb.items[c].type & 0xf) >> 1) == kind) {
					return true;
				}
			}
			if (i + 1 < 8 && i - 1 >= 0) {
				int b = mb.board[i - 1][j];
				int c = mb.board[i + 1][j];
				if (b >= 0 && c >= 0 && ((mb.items[b].type & 0xf) >> 1) == kind && ((mb.items[c].type & 0xf) >> 1) == kind) {
					return true;
				}
			}
			if (i + 2 < 8) {
				int b = mb.board[i + 1][j];
				int c = mb.board[i + 2][j];
				if (b >= 0 && c >= 0 && ((mb.items[b].type & 0xf) >> 1) == kind && ((mb.items[c].type & 0xf) >> 1) == kind) {
					return true;
				}
			}
		} else if (flip == 1) {
			if (i + 2 < 8) {
				int b = mb.board[i + 1][j];
				int c = mb.board[i + 2][j];
				if (b >= 0 && c >= 0 && ((mb.items[b].type & 0xf) >> 1) == kind && ((mb.items[c].type & 0xf) >> 1) == kind) {
					return true;
				}
			}
			if (j - 2 >= 0) {
				int b = mb.board[i][j - 2];
				int c = mb.board[i][j - 1];
				if (b >= 0 && c >= 0 && ((mb.items[b].type & 0xf) >> 1) == kind && ((mb.items[c].type & 0xf) >> 1) == kind) {
					return true;
				}
			}
			if (j + 1 < 8 && j - 1 >= 0) {
				int b = mb.board[i][j - 1];
				int c = mb.board[i][j + 1];
				if (b >= 0 && c >= 0 && ((mb.items[b].type & 0xf) >> 1) == kind && ((mb.items[c].type & 0xf) >> 1) == kind) {
					return true;
				}
			}
			if (j + 2 < 8) {
				int b = mb.board[i][j + 1];
				int c = mb.board[i][j + 2];
				if (b >= 0 && c >= 0 && ((mb.items[b].type & 0xf) >> 1) == kind && ((mb.items[c].type & 0xf) >> 1) == kind) {
					return true;
				}
			}
		} else if (flip == 2) {
			if (j - 2 >= 0) {
				int b = mb.board[i][j - 2];
				int c = mb.board[i][j - 1];
				if (b >= 0 && c >= 0 && ((mb.items[b].type & 0xf) >> 1) == kind && ((mb.items[c].type & 0xf) >> 1) == kind) {
					return true;
				}
			}
			if (i - 2 >= 0) {
				int b = mb.board[i - 2][j];
				int c = mb.board[i - 1][j];
				if (b >= 0 && c >= 0 && ((mb.items[b].type & 0xf) >> 1) == kind && ((mb.items[c].type & 0xf) >> 1) == kind) {
					return true;
				}
			}
			if (i + 1 < 8 && i - 1 >= 0) {
				int b = mb.board[i - 1][j];
				int c = mb.board[i + 1][j];
				if (b >= 0 && c >= 0 && ((mb.items[b].type & 0xf) >> 1) == kind && ((mb.items[c].type & 0xf) >> 1) == kind) {
					return true;
				}
			}
			if (i + 2 < 8) {
				int b = mb.board[i + 1][j];
				int c = mb.board[i + 2][j];
				if (b >= 0 && c >= 0 && ((mb.items[b].type & 0xf) >> 1) == kind && ((mb.items[c].type & 0xf) >> 1) == kind) {
					return true;
				}
			}
		} else if (flip == 3) {
			if (i - 2 >= 0) {
				int b = mb.board[i - 2][j];
				int c = mb.board[i - 1][j];
				if (b >= 0 && c >= 0 && ((mb.items[b].type & 0xf) >> 1) == kind && ((mb.items[c].type & 0xf) >> 1) == kind) {
					return true;
				}
			}
			if (j - 2 >= 0) {
				int b = mb.board[i][j - 2];
				int c = mb.board[i][j - 1];
				if (b >= 0 && c >= 0 && ((mb.items[b].type & 0xf) >> 1) == kind && ((mb.items[c].type & 0xf) >> 1) == kind) {
					return true;
				}
			}
			if (j + 1 < 8 && j - 1 >= 0) {
				int b = mb.board[i][j - 1];
				int c = mb.board[i][j + 1];
				if (b >= 0 && c >= 0 && ((mb.items[b].type & 0xf) >> 1) == kind && ((mb.items[c].type & 0xf) >> 1) == kind) {
					return true;
				}
			}
			if (j + 2 < 8) {
				int b = mb.board[i][j + 1];
				int c = mb.board[i][j + 2];
				if (b >= 0 && c >= 0 && ((mb.items[b].type & 0xf) >> 1) == kind && ((mb.items[c].type & 0xf) >> 1) == kind) {
					return true;
				}
			}
		}
		return false;
	}

	private boolean showRedHint() {
		if (!mb.getMoves()) {
			return false;
		}
		int type = 0;
		int tempHint[][] = mb.moves;
		// Only entries with a non-negative row are counted, and then the first that many are
		// scanned, so valid moves must sit at the front of mb.moves.
		for (int i = 0; i < tempHint.length; i++) {
			if (tempHint[i][0] >= 0) {
				type++;
			}
		}
		if (type > 0) {
			int kind = 2;
			for (int i = 0; i < type; i++) {
				// Direction 0 swaps with the right neighbour, direction 1 with the cell below. If
				// the origin holds kind 2, test it at the partner cell; otherwise test the partner
				// moved into the origin.
				int tile = mb.board[tempHint[i][0]][tempHint[i][1]];
				if (tile >= 0) {
					if (((mb.items[tile].type & 0xf) >> 1) == kind) {
						if (tempHint[i][2] == 0) {
							if (isLine(0, tempHint[i][0], tempHint[i][1] + 1, kind)) {
								hint = i;
								hintCount = 1;
								return true;
							}
						} else if (tempHint[i][2] == 1) {
							if (isLine(1, tempHint[i][0] + 1, tempHint[i][1], kind)) {
								hint = i;
								hintCount = 1;
								return true;
							}
						}
					} else {
						if (tempHint[i][2] == 0) {
							tile = mb.board[tempHint[i][0]][tempHint[i][1] + 1];
							if (tile >= 0) {
								if (((mb.items[tile].type & 0xf) >> 1) == kind) {
									if (isLine(2, tempHint[i][0], tempHint[i][1], kind)) {
										hint = i;
										hintCount = 1;
										return true;
									}
								}
							}
						} else if (tempHint[i][2] == 1) {
							tile = mb.board[tempHint[i][0] + 1][tempHint[i][1]];
							if (tile >= 0) {
								if (((mb.items[tile].type & 0xf) >> 1) == kind) {
									if (isLine(3, tempHint[i][0], tempHint[i][1], kind)) {
										hint = i;
										hintCount = 1;
										return true;
									}
								}
							}
						}
					}

				}
			}
		}

		return false;
	}

	private void checkLesson(long delta) {
		if (Game.pokazPuzz) {
			return;
		}

		if (currentLesson >= 0) {
			return;
		}

		if (Game.questLevel >= 18) {
			return;
		}

		byte lessons[] = Game.lessons;

		if (dConst.var(0) == 0) {
			// The award lesson is checked before the throttle below, so it appears without waiting
			// for the next check.
			if (showAward && lessons[12] == 0) {
				showLesson(12);
				return;
			}
		} else {
			if (showAward && lessons[13] == 0) {
				showLesson(13);
				return;
			}
		}

		// Other lessons are checked at most once per 500 units of delta; lessons 2 and 3 stretch
		// this to 20000.
		lessonCheckTime -= delta;
		if (lessonCheckTime > 0) {
			return;
		}

		lessonCheckTime = 500;

		if (taskN > 0) {
			return;
		}

		if (Game.gameMode == 0) {
			boolean noLesson = true;
			// noLesson lets at most one lesson open per check. Lessons 1 to 4 each need the
			// previous one already seen.
			if (level == 0 && !mb.isAnimation && lessons[0] == 0) {
				// showHint fills hint and hintCount, which lesson 0 then uses to place its
				// pointer.
				showHint(1, 5000, 5000, false);
				if (hintCount > 0) {
					showLesson(0);
					noLesson = false;
				}
			}
			if (noLesson && level == 0 && lessons[1] == 0 && lessons[0] > 0) {
				if (mb.getItemsByMask(143, tmpList) > 0) {
					showLesson(1);
					noLesson = false;
				}
			}
			if (noLesson && level < 2 && lessons[2] == 0 && lessons[1] > 0) {
				showLesson(2);
				lessonCheckTime = 20000;
				noLesson = false;
			}
			if (noLesson && level < 2 && lessons[3] == 0 && lessons[2] > 0 && Game.isTouch) {
				showLesson(3);
				lessonCheckTime = 20000;
				noLesson = false;
			}
			if (noLesson && level < 2 && lessons[4] == 0 && lessons[3] > 0 && Game.isTouch) {
				showLesson(4);
				noLesson = false;
			}
			// 400 * 128 = 51200.
			if (noLesson && lessons[5] == 0 && superProgress >= 400 * 128) {
				showLesson(5);
				noLesson = false;
			}
			if (noLesson && level == 2) {
				if (lessons[7] == 0 && !mb.isAnimation && currentTotem == 1) {
					if (showRedHint()) {
						// Lesson 6 is marked seen here, so it never opens on its own from this
						// path.
						lessons[6] = 1;
						Game.lessons[6] = 1;
						showLesson(7);
						noLesson = false;
					}
				}
			}
			if (noLesson && !mb.isAnimation && lessons[15] == 0) {
				if (mb.getItemsByMask(7, tmpList) > 0) {
					showLesson(15);
					noLesson = false;
				}
			}
			if (noLesson && !mb.isAnimation && lessons[16] == 0) {
				if (mb.getItemsByMask(271, tmpList) > 0) {
					showLesson(16);
					noLesson = false;
				}
			}
			if (noLesson && !mb.isAnimation && lessons[17] == 0) {
				if (mb.getItemsByMask(31, tmpList) > 0) {
					showLesson(17);
					noLesson = false;
				}
			}
			if (noLesson && !mb.isAnimation && lessons[18] == 0) {
				if (mb.getItemsByMask(95, tmpList) > 0) {
					showLesson(18);
					noLesson = false;
				}
			}
			if (noLesson && !mb.isAnimation && lessons[19] == 0) {
				if (mb.getItemsByMask(63, tmpList) > 0) {
					showLesson(19);
					noLesson = false;
				}
			}
			if (noLesson && !mb.isAnimation && lessons[20] == 0) {
				if (mb.getItemsByMask(127, tmpList) > 0) {
					showLesson(20);
					noLesson = false;
				}
			}
			if (noLesson && !mb.isAnimation && lessons[21] == 0) {
				if (mb.getItemsByMask(159, tmpList) > 0) {
					showLesson(21);
					noLesson = false;
				}
			}
			if (noLesson && !mb.isAnimation && lessons[22] == 0) {
				// Last lesson in the chain, so noLesson is left as it is.
				if (mb.getItemsByMask(191, tmpList) > 0) {
					showLesson(22);
				}
			}
		} else if (Game.gameMode == 2) {
			if (level == 0 && !mb.isAnimation && lessons[8] == 0 && Game.isTouch) {
				showLesson(8);
			} else if (level == 0 && !mb.isAnimation && lessons[9] == 0 && mb.hasUndo() && Game.isTouch) {
				showLesson(9);
			}
		}
	}


	private void showLesson(int lesson) {
		// currentLesson stays unchanged while paused, so checkLesson tries again later.
		if (Game.paused) {
			return;
		}
		currentLesson = lesson;

		int x = 0;
		int y = 0;

		switch (currentLesson) {
			case 0:
			case 23:
				// Column maps to x and row to y. With itemSize 40, column 3 and boardX 20, x = 120
				// + 20 + 20 = 160.
				x = mb.moves[hint][1] * itemSize + itemSize / 2 + boardX;
				y = mb.moves[hint][0] * itemSize + itemSize / 2 + boardY;
				break;
			case 1:
				// tmpList[0] must still hold the result of the getItemsByMask call made just
				// before showLesson.
				x = mb.items[tmpList[0]].x + itemSize / 2 + boardX;
				y = mb.items[tmpList[0]].y + itemSize / 2 + boardY;
				break;
			case 2:
				x = crystalText2X;
				y = crystalText2Y;
				break;
			case 3:
				// touch rows are {left, top, right, bottom}; this is the rectangle centre.
				x = touch[2][0] + (touch[2][2] - touch[2][0]) / 2;
				y = touch[2][1] + (touch[2][3] - touch[2][1]) / 2;
				break;
			case 4:
				x = touch[3][0] + (touch[3][2] - touch[3][0]) / 2;
				y = touch[3][1] + (touch[3][3] - touch[3][1]) / 2;
				break;
			case 5:
				x = superBarX + superBarW / 2;
				y = superBarY + superBarH / 2;
				break;
			case 6:
				x = mb.moves[hint][1] * itemSize + itemSize / 2 + boardX;
				y = mb.moves[hint][0] * itemSize + itemSize / 2 + boardY;
				break;
			case 7:
				x = totemTouch[8][0] + (totemTouch[8][2] - totemTouch[8][0]) / 2;
				y = totemTouch[8][1] + (totemTouch[8][3] - totemTouch[8][1]) / 2;
				break;
			case 8:
				x = touch[2][0] + (touch[2][2] - touch[2][0]) / 2;
				y = touch[2][1] + (touch[2][3] - touch[2][1]) / 2;
				break;
			case 9:
				// Stage 5 points at the touch[3] button instead of the clock.
				if (dConst.STAGE != 5) {
					x = clockCenterX;
					y = clockCenterY;
				} else {
					x = touch[3][0] + (touch[3][2] - touch[3][0]) / 2;
					y = touch[3][1] + (touch[3][3] - touch[3][1]) / 2;
				}
				break;
			case 12:
			case 13:
				// The shift binds after the subtraction, so this is (boardWidth - textFrameWidth)
				// / 2 plus half the board. With boardWidth 320 and textFrameWidth 200 it gives
				// boardX + 60 + 160 = boardX + 220.
				x = boardX + (boardWidth - textFrameWidth >> 1) + (boardWidth >> 1);
				// Centres the frame vertically with its bottom 10 pixels above the board's bottom
				// edge, using boardWidth as the board height.
				y = boardY + boardWidth - textFrameHeight - 10 + (textFrameHeight >> 1);
				// This window takes its own icons and closes the method, skipping the general
				// window below.
				GameView.showModal(new HintWnd(this, x, y, dConst.var(95), dConst.var(96), Game.lessonsText[currentLesson], 42, currentLesson == 12 ? 43 : -1,
						new int[]{201, 105}, // icons
						new int[]{1, 0}, //text shift x
						3 // icons align
						));
				return;
			case 15:
				x = mb.items[tmpList[0]].x + itemSize / 2 + boardX;
				y = mb.items[tmpList[0]].y + itemSize / 2 + boardY;
				break;
			case 16:
				x = mb.items[tmpList[0]].x + itemSize / 2 + boardX;
				y = mb.items[tmpList[0]].y + itemSize / 2 + boardY;
				break;
			case 17:
				x = mb.items[tmpList[0]].x + itemSize / 2 + boardX;
				y = mb.items[tmpList[0]].y + itemSize / 2 + boardY;
				break;
			case 18:
				x = mb.items[tmpList[0]].x + itemSize / 2 + boardX;
				y = mb.items[tmpList[0]].y + itemSize / 2 + boardY;
				break;
			case 19:
				x = mb.items[tmpList[0]].x + itemSize / 2 + boardX;
				y = mb.items[tmpList[0]].y + itemSize / 2 + boardY;
				break;
			case 20:
				x = mb.items[tmpList[0]].x + itemSize / 2 + boardX;
				y = mb.items[tmpList[0]].y + itemSize / 2 + boardY;
				break;
			case 21:
				x = mb.items[tmpList[0]].x + itemSize / 2 + boardX;
				y = mb.items[tmpList[0]].y + itemSize / 2 + boardY;
				break;
			case 22:
				x = mb.items[tmpList[0]].x + itemSize / 2 + boardX;
				y = mb.items[tmpList[0]].y + itemSize / 2 + boardY;
				break;
			default:
				return;
		}

		GameView.showModal(new HintWnd(this,
				x,
				y,
				dConst.var(95),
				dConst.var(96),
				Game.lessonsText[currentLesson],
				42,
				3
		));
	}

	public void clearCrystalBar() {
		crystalsCount = 0;
		crystals = 0;
		taskN = 0;
		superMode = false;
		superProgress = 0;
		superAdd = 0;
		initCrystalBar();
		// maxCrystals must be non-zero here or the division throws ArithmeticException.
		crystalBarCurH = crystalBarH = crystalBarMax * crystalsCount / maxCrystals;
		mixCount = 2;
		hintFreeCount = 2;
		// -1 means no totem is selected.
		currentTotem = -1;
	}

	public void toMenu() {
		showWindow(2);
	}

	@Override
	public void otmenaHint() {
		// Clearing the lesson lets checkLesson offer the next one.
		currentLesson = -1;
	}

	public void otmenaPokazPuzz() {
		mb.undoPos = Game.undoPos;
		// Goes back one step when an undo step is stored, otherwise restarts the level.
		if (mb.undoPos > 0) {
			undo();
		} else {
			restart();
		}
		mb.selectedItem = -1;
	}

}

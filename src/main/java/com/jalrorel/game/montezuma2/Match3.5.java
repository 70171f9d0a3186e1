package com.jalrorel.game.montezuma2;

public class Match3 extends GameScreen implements Golovo {
	
	/* =============================VARIABLES==================================== */		
	private Match3Board mb;
	public int boardTouch;
	private int minutes;
	private int seconds;
	private int millis;
	private int scoreAdd;
	private int superAdd;
	private int superProgress;
	private int frame;
	private boolean checkCombo;
	private int combo;
	private int comboBonus;
	private int comboItems;
	private int comboCrystals;
	private int comboFrozen;
	private boolean autoHint;
	private int hintTime;	
	private boolean forbidTotem;
	public int level;
	public int boardX;
	public int boardY;
	public int score;	
	public int gameTime;
	public int crystals;
	private int crystalsCount;
	public Town town;
	public int destroyed;
	public int moves;
	public int minMoves;
	public int gold;
	public int mask;
	public int usedBonus;
	public int usedTotem;
	public int bestCombo;
	public long comboTime;
	private String maxCrystalsString;
	public int maxCrystals;
	public int endGame;		
	private int hintInterval;
	private int hintIntervalMax;	
	private boolean comboStart;
	private int frameDiv;
	private int goldTime;
	private int silverTime;
	private int taskN;
	private int currentTotem;
	private int[] currentTask;
	private int[][] task;
	private int mixCount;	
	private int[] awardParam;
	private int hintFreeCount;
	private int itemSize;
	public int boardWidth;
	private boolean superMode;
	private boolean[] hideTotem;
	private int[] pathX;
	private int[] pathY;

	/**
	 * Points go to scoreAdd, not straight into score.
	 */
	public void addScore(int score) {
		scoreAdd += score;		
	}
	public void restart() {
		boardTouch = -8;
		score = 0;
		bestCombo = 0;
		destroyed = 0;
		usedBonus = 0;
		usedTotem = 0;		
		superMode = false;
		superProgress = 0;
		superAdd = 0;
		currentTotem = -1;
		for (int i = 0; i < hideTotem.length; i++) {
			hideTotem[i] = false;
		}
		forbidTotem = false;		
		mixCount = 2;
		hintFreeCount = 2;
		millis = 0;
		seconds = 0;
		minutes = 0;
		gameTime = 0;
		initClock();
		updateTimeString();
		autoHint = false;
		hintTime = 0;
		hintInterval = 0;
		hintIntervalMax = 0;
		taskN = 0;
		crystals = 0;
		crystalsCount = 0;
		initCrystalBar();
		endGame = -1;
		
		if (Game.pokazPuzz) {
			reinitBoard();
		} else {
			mb = null;
			initBoard();
		}
		// Both branches above must leave mb non-null. The geometry is copied before fillBoard so
		// the filled board uses it. itemSize is static, so it is shared by every Match3Board.
		mb.boardX = boardX;
		mb.boardY = boardY;
		Match3Board.itemSize = itemSize;
		mb.fillBoard((Game.gameMode == 2));
		moves = 0;
		initScore();
		
		// Queues a type 2 task, which draws the level number.
		addTask(new int[] {2, 3000});
		playSound(2);
	}
	private void gameOver() {
		if (Game.gameMode == 1) {
			awardParam[0] = 1;
			Awards.checkAward(25, awardParam);
			Game.endlessScore = score;
			crystals = 0;
			crystalsCount = 0;
			initCrystalBar();			
			// level is raised first and endlessLevel sits one above it: level 4 becomes 5, and
			// endlessLevel becomes 6.
			Game.endlessLevel = ++level + 1;			
			int l = level;			
			// Clamp to the last row of the level table. With 20 rows and level 22, l is 19 and
			// maxCrystals below gets 3 added.
			if (l > Levels.levels.length - 1) {
				l = Levels.levels.length - 1;
			}			
			int building = Levels.levels[l][12];
			// A negative building column means this level opens nothing.
			if (building >= 0) {
				town.openBuilding(building, Levels.levels[l][13]);
			}		
			initBonus();
			Game.records.addRecord(Game.gameMode, Game.endlessScore);			
			Game.saveGame();

			// The next wave's parameters are loaded after the record is saved.
			getItemList(l);
			mb.initLevelParams(l);
			maxCrystals = Levels.levels[l][0];
			// past the last level each wave needs one more crystal
			if (level > l) {
				maxCrystals += level - l;
			}
			maxCrystalsString = Integer.toString(maxCrystals);
			updateLevelString();
			
			addTask(new int[] {2, 3000});
		} else if (Game.gameMode == 0) {
			Game.saveGame();
			playSound(3);
			// Whole seconds only; millis is ignored. Both limits are inclusive.
			int time = minutes * 60 + seconds;
			if (time <= goldTime) {
				gold = Levels.levels[level][6];
				mask = 0;
				endGame = 0;
			} else if (time <= silverTime) {
				gold = Levels.levels[level][9];
				mask = 1;
				endGame = 1;				
			} else {
				gold = Levels.levels[level][10];
				mask = 2;
				endGame = 2;
			}			
			showWindow(0);			  		  			
		} else if (Game.gameMode == 2) {						
			playSound(3);
			minMoves = Levels.levels[level][14];
			// With pokazPuzz set, destroyed, mask and endGame keep their earlier values.
			if (!Game.pokazPuzz) {
				// Percent of items cleared, e.g. maxItems 40 with 10 left gives 75. maxItems must
				// not be zero.
				destroyed = (mb.maxItems - mb.getItemsLast()) * 100 / mb.maxItems;				
				// A negative minMoves turns off the move check, so the result is always tier 0.
				if (moves > minMoves && minMoves >= 0) {
					mask = 1;					
					endGame = 1;					
				} else {
					mask = 0;					
					endGame = 0;					
				}				
			}
			showWindow(0);			  		  			
		}
	}
	/**
	 * Scores every live group in mb.group; rows whose first field is negative are skipped. Combo,
	 * super and award counters are updated only when at least one item was matched.
	 */
	private void calcScore() {		
		int[][] m = mb.group;
		int len = m.length;
		// This local shadows the field: it counts matched items, not points.
		int score = 0;
		int count2 = 0;
		for (int i = 0; i < len; i ++ ) {
			if (m[i][0] < 0) {
				continue;
			}
			int count = m[i][1];
			score += count;
			int crystal = m[i][2];
			count2 += crystal;			
			// These combo totals only accumulate here and are never reset in this method, so the
			// awards below see running totals.
			comboItems += count;
			comboCrystals += crystal;		
			int bonus = m[i][4];
			comboBonus += bonus;			
			comboFrozen += m[i][5];
			int iScore = 0;
			// Worked example: a group of 4 with 1 crystal at combo 2 gives 100*2 + 50 + 100 = 350.
			// Super mode doubles that to 700, and m[i][3] multiplies it when added.
			if (count < 3) {
				iScore += 50;
			} else {
				count -= 2;
				iScore += 100 * count;
			}
			if (crystal > 0) {
				iScore += 50 * crystal;
			}
			if (bonus > 1) {
				iScore += 50 * bonus;
			}
			if (combo > 1) {
				int c = combo - 1;
				iScore += 100 * c;
			}
			if (superMode) {
				iScore += iScore;
			}			
			addScore(iScore * m[i][3]);			
			// floating score text over the matched group
			addTask(new int[] {5, iScore, m[i][3], m[i][6], m[i][7], 1500, 1});
			this.awardParam[0] = m[i][1];
			Awards.checkAward(6, this.awardParam);			
		}
		// Combo grows only outside mode 2, and superAdd fills only while super mode is off.
		if (score > 0 && !Game.pokazPuzz) {
			if (Game.gameMode != 2) {
				combo += 1;
			}
			if (combo >= 2 && !comboStart) {
				comboStart = true;
			}
			checkCombo = true;			
			comboTime = 0;			
			if (!superMode) {
				superAdd += score;
			}			
			awardParam[0] = score;
			Awards.checkAward(3, awardParam);
			Awards.checkAward(18, awardParam);
			if (count2 > 0) {
				awardParam[0] = count2;
				Awards.checkAward(2, awardParam);
			}
			awardParam[0] = comboItems;
			Awards.checkAward(0, awardParam);
			Awards.checkAward(4, awardParam);
			awardParam[0] = comboCrystals;
			Awards.checkAward(1, awardParam);
			awardParam[0] = comboFrozen;
			Awards.checkAward(7, awardParam);
			awardParam[0] = comboBonus;
			Awards.checkAward(8, awardParam);
		}
	}
	private void drawAction() {		
		if (taskN == 0) {
			return;
		}
		// Only the first taskN entries are live, and entries with a zero in slot 1 are skipped.
		for (int i = 0; i < taskN; i++) {
			if (task[i][1] == 0) {				
				continue;
			}
			switch (task[i][0]) {
			case 0:
				for (byte k = 1; k < 5; k++) {
					// Each slot is drawn only while it differs from the distance stored in task[8]
					// by initAction.
					if (task[i][8] != task[i][9 + k]) {
						int x1 = GameUtil.getPos(task[i][3], task[i][6], task[i][8], task[i][9 + k]);
						int y1 = GameUtil.getPos(task[i][4], task[i][7], task[i][8], task[i][9 + k]);
						Loader.drawAnimation(31, 2, x1, y1);
					}
				}
				if (task[i][8] != task[i][9]) {
					int x1 = GameUtil.getPos(task[i][3], task[i][6], task[i][8], task[i][9]);
					int y1 = GameUtil.getPos(task[i][4], task[i][7], task[i][8], task[i][9]);
					Loader.drawAnimation(5, task[i][2], x1, y1);
				}								
				break;
			case 1:
				int x2 = GameUtil.getPos(task[i][3], task[i][5], task[i][9], task[i][10]);
				int y2 = GameUtil.getPos(task[i][4], task[i][6], task[i][9], task[i][10]);
				if (Game.orientation == 0) {
					Loader.drawAnimation(12, task[i][2] + 2, x2, y2);
				} else {
					Loader.drawAnimation(36, task[i][2] + 2, x2, y2);
				}
				break;
			case 2:				
				drawLevelNum(task[i][4]);				
				break;
			case 3:
				drawAward(task[i][2]);				
				break;
			case 4:
				drawText(GameUtil.getPos(task[i][6], task[i][8], task[i][10], task[i][11]),
						GameUtil.getPos(task[i][7], task[i][9], task[i][10], task[i][11]),
						task[i][3], task[i][12]);				
				break;
			case 5:
				if (task[i][6] == 0) {					
					String s = Integer.toString(task[i][2]);					
					// A multiplier above 1 shows the product, e.g. "350 X 2 = 700".
					if (task[i][8] > 1) {
						s += " X " + Integer.toString(task[i][8]);
						s += " = " + Integer.toString(task[i][2] * task[i][8]);
					}
					Game.imgFnt[1].drawString(s, task[i][3], task[i][4], 3);
				}
				break;
			case 6:				
				// Each direction set uses four frames: task[2] of 1 selects frames 4 to 7.
				int d = task[i][2] << 2;
				int dx = task[i][3] - pathX[task[i][9]];
				// flames reflect off the board edges
				if (dx < boardX) {
					dx = boardX + (boardX - dx);
				}
				Loader.drawAnimation(23, d, dx, task[i][4]);
				Loader.drawAnimation(23, d + 1, task[i][3], task[i][4] - pathY[task[i][9]]);
				dx = task[i][3] + pathX[task[i][9]];
				// The right edge is the last item column. An overshoot of 6 past it is drawn 6
				// inside it. Vertical offsets are not reflected.
				if (dx > (boardX + boardWidth) - itemSize) {
					dx = (boardX + boardWidth) - itemSize - (dx - ((boardX + boardWidth) - itemSize));
				}
				Loader.drawAnimation(23, d + 2, dx, task[i][4]);
				Loader.drawAnimation(23, d + 3, task[i][3], task[i][4] + pathY[task[i][9]]);				
				break;
			case 7:				
				Loader.drawAnimation(task[i][2], task[i][5], task[i][3], task[i][4]);								
				break;
			case 8:
				d = task[i][2];
				if (d == 0) {
					// The two frames of a direction alternate every 2^frameDiv frames, e.g. every
					// 4 ticks when frameDiv is 2.
					Loader.drawAnimation(25, (d << 1) + (frame >> frameDiv & 1), task[i][3] - task[i][9], task[i][4]);
				} else if (d == 1) {
					Loader.drawAnimation(25, (d << 1) + (frame >> frameDiv & 1), task[i][3], task[i][4] - task[i][9]);
				} else if (d == 2) {
					Loader.drawAnimation(25, (d << 1) + (frame >> frameDiv & 1), task[i][3] + task[i][9], task[i][4]);
				} else if (d == 3) {
					Loader.drawAnimation(25, (d << 1) + (frame >> frameDiv & 1), task[i][3], task[i][4] + task[i][9]);
				}
				break;
			case 9:
				if (task[i][4] == 0) {
					Loader.drawAnimation(26, task[i][5], task[i][2], task[i][3]);					
				}
				break;
			case 10:
				// Trail length comes from task[16] here. The other trail types always draw 5.
				for (int k = 0; k < task[i][16]; k++) {
					x2 = GameUtil.getPos(task[i][3], task[i][5], task[i][9], task[i][10 + k]);
					y2 = GameUtil.getPos(task[i][4], task[i][6], task[i][9], task[i][10 + k]);
					Loader.drawAnimation(20, task[i][8] & 7, x2, y2);
				}				
				break;
			case 11:
				for (int k = 0; k < 5; k++) {
					x2 = GameUtil.getPos(task[i][3], task[i][5], task[i][9], task[i][10 + k]);
					y2 = GameUtil.getPos(task[i][4], task[i][6], task[i][9], task[i][10 + k]);
					Loader.drawAnimation(task[i][2], task[i][8] & 7, x2, y2);
				}				
				break;
			case 12:				
				x2 = GameUtil.getPos(task[i][3], task[i][5], task[i][9], task[i][10]);
				y2 = GameUtil.getPos(task[i][4], task[i][6], task[i][9], task[i][10]);
				if (task[i][9] != task[i][10]) {
					Loader.drawAnimation(task[i][2], task[i][8], x2, y2);
				}				
				for (int k = 0; k < 5; k++) {
					x2 = GameUtil.getPos(task[i][3], task[i][5], task[i][9], task[i][10 + k]);
					y2 = GameUtil.getPos(task[i][4], task[i][6], task[i][9], task[i][10 + k]);
					Loader.drawAnimation(task[i][2], 2, x2, y2);
				}				
				break;
			case 13:
				x2 = GameUtil.getPos(task[i][3], task[i][5], task[i][9], task[i][10]);
				y2 = GameUtil.getPos(task[i][4], task[i][6], task[i][9], task[i][10]);
				Loader.drawAnimation(31, frame >> frameDiv & 1, x2, y2);
				Loader.drawAnimation(task[i][2], task[i][8], x2, y2);
				for (int k = 1; k < 5; k++) {
					if (task[i][9] != task[i][10 + k]) {
						int x3 = GameUtil.getPos(task[i][3], task[i][5], task[i][9], task[i][10 + k]);						
						int y3 = GameUtil.getPos(task[i][4], task[i][6], task[i][9], task[i][10 + k]);
						Loader.drawAnimation(31, 2, x3, y3);
					}
				}				
				break;
			case 14:				
				x2 = GameUtil.getPos(task[i][3], task[i][5], task[i][9], task[i][10]);
				y2 = GameUtil.getPos(task[i][4], task[i][6], task[i][9], task[i][10]);				
				if (task[i][9] != task[i][10]) {
					Loader.drawAnimation(task[i][2], task[i][8], x2, y2);
				}				
				for (int k = 0; k < 5; k++) {
					x2 = GameUtil.getPos(task[i][3], task[i][5], task[i][9], task[i][10 + k]);
					y2 = GameUtil.getPos(task[i][4], task[i][6], task[i][9], task[i][10 + k]);
					Loader.drawAnimation(task[i][2], 2, x2, y2);
				}				
				break;
			default:
				break;
			}			
		}
	}
	private void initAction() {
		// Marks the task as started, so drawAction stops skipping it.
		currentTask[1] = 1;
		switch (currentTask[0]) {
		case 0:
			// Straight-line distance from start to end. The later slots count progress toward it
			// and start at zero.
			currentTask[8] = GameUtil.sqrt((currentTask[6] - currentTask[3]) * (currentTask[6] - currentTask[3])
					+ (currentTask[7] - currentTask[4]) * (currentTask[7] - currentTask[4]));
			for (int k = 0; k < 5; k++) {
				currentTask[9 + k] = 0;
			}
			currentTask[14] = 0;
			break;
		case 1:
			// The totem at index task[2] stays hidden from this point on.
			hideTotem[currentTask[2]] = true;
			currentTask[9] = GameUtil.sqrt((currentTask[5] - currentTask[3]) * (currentTask[5] - currentTask[3])
					+ (currentTask[6] - currentTask[4]) * (currentTask[6] - currentTask[4]));
			currentTask[10] = 0;
			break;
		case 2:
			currentTask[3] = 0;
			currentTask[4] = dConst.var(25);
			currentTask[5] = -1;
			break;
		case 3:
			currentTask[4] = 0;
			break;
		case 4:
			currentTask[5] = 0;
			currentTask[10] = GameUtil.sqrt((currentTask[8] - currentTask[6]) * (currentTask[8] - currentTask[6])
					+ (currentTask[9] - currentTask[7]) * (currentTask[9] - currentTask[7]));
			currentTask[11] = 0;
			currentTask[12] = dConst.var(26);
			currentTask[13] = 1;			
			break;
		case 5:
			currentTask[7] = 0;
			break;
		case 6:
			currentTask[7] = 0;
			currentTask[8] = 2;
			currentTask[9] = 0;
			break;
		case 7:
			currentTask[5] = 0;
			currentTask[6] = 0;
			currentTask[7] = 0;			
			break;
		case 8:
			// Starts at the board edge in direction d: 0 left, 1 top, 2 right, 3 bottom. The board
			// is treated as square, so the bottom edge also uses boardWidth.
			int d = currentTask[2];
			if (d == 0) {
				currentTask[6] = boardX;
				currentTask[7] = currentTask[4];
			} else if (d == 1) {
				currentTask[6] = currentTask[3];
				currentTask[7] = boardY;
			} else if (d == 2) {
				currentTask[6] = (boardX + boardWidth) - itemSize;
				currentTask[7] = currentTask[4];
			} else if (d == 3) {
				currentTask[6] = currentTask[3];
				currentTask[7] = (boardY + boardWidth) - itemSize;
			}
			currentTask[8] = boardWidth;
			currentTask[9] = 0;
			break;
		case 9:
			currentTask[5] = 0;
			currentTask[6] = 0;
			break;
		case 10:
			currentTask[8] = 0;
			currentTask[9] = GameUtil.sqrt((currentTask[5] - currentTask[3]) * (currentTask[5] - currentTask[3])
					+ (currentTask[6] - currentTask[4]) * (currentTask[6] - currentTask[4]));
			// currentTask[16] must not exceed 6, or this loop overwrites the count itself.
			for (int k = 0; k < currentTask[16]; k++) {
				currentTask[10 + k] = 0;
			}
			break;
		case 11:
			currentTask[8] = 0;
			currentTask[9] = GameUtil.sqrt((currentTask[5] - currentTask[3]) * (currentTask[5] - currentTask[3])
					+ (currentTask[6] - currentTask[4]) * (currentTask[6] - currentTask[4]));
			for (int k = 0; k < 5; k++) {
				currentTask[10 + k] = 0;
			}
			break;
		case 12:
			currentTask[8] = 0;
			currentTask[9] = GameUtil.sqrt((currentTask[5] - currentTask[3]) * (currentTask[5] - currentTask[3])
					+ (currentTask[6] - currentTask[4]) * (currentTask[6] - currentTask[4]));
			for (int k = 0; k < 5; k++) {
				currentTask[10 + k] = 0;
			}
			break;
		case 13:
			currentTask[9] = GameUtil.sqrt((currentTask[5] - currentTask[3]) * (currentTask[5] - currentTask[3])
					+ (currentTask[6] - currentTask[4]) * (currentTask[6] - currentTask[4]));
			for (int k = 0; k < 5; k++) {
				currentTask[10 + k] = 0;
			}
			break;
		case 14:
			currentTask[8] = 0;
			currentTask[9] = GameUtil.sqrt((currentTask[5] - currentTask[3]) * (currentTask[5] - currentTask[3])
					+ (currentTask[6] - currentTask[4]) * (currentTask[6] - currentTask[4]));
			for (int k = 0; k < 5; k++) {
				currentTask[10 + k] = 0;
			}
			break;
		default:
			break;
		}
	}		
}

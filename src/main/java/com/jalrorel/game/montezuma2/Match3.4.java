package com.jalrorel.game.montezuma2;

public class Match3 extends GameScreen implements Golovo {
	
	private static int iii = 0;
	
	public Town town;
	
	private Match3Board mb;
	private boolean autoHint;
	private byte[] awards;
	
	public int usedTotem;
	public int level;
	public String levelString;
	public String timeString;
	private String scoreString;
	
	public int score;
	public int globalScore;
	private int scoreAdd;
	private int scoreX;
	private int scoreY;
	private int superProgress;
	private boolean superMode;
	private int superAdd;
	private int superBarX;
	private int superBarY;
	private int taskN;
	
	//totem
	private int currentTotem;
	private int totemCombination;
	private boolean forbidTotem;
	public int totemX;//left border
	public int totemY;//top border
	public int[][] totemPos;
	
	public int boardX;
	public int boardY;
	public int itemNum;
	public int[] itemList;
	public int bonusNum;
	public int[] bonusList;
	private int[] tmpList;
	
	
	private int[] awardParam;
	
	
	public int bonusSize;
	public int clockCenterX;
	public int clockCenterY;
	
	
	private int lightingOffs;
	private int hint;
	private int hintCount;
	private int hintTime;
	private int hintInterval;
	private int hintIntervalMax;
	
	public long comboTime;
	
	public int crystals;
	private int crystalsCount;
	public int maxCrystals;
	
	public int gameTime;
	private int goldTime;
	private int silverTime;
	private int minutes;
	private int seconds;
	private int millis;
	
	private void testAwards_() {
		int n = awards.length;
		iii ++;
		if(iii >= n) {iii = 0;}
		Awards.awards[iii][0] = 1;
		Awards.awards[iii][1] = Awards.AWARDS[iii][0];
		addTask(new int[] {3, iii, 2500});
	}
	
	
	
	public void startMove() {
		comboTime = 0L;
	}
	
	
	public boolean showHint(int hintCount, int hintTime, int hintInterval, boolean autoHint) {
		this.autoHint = autoHint;		
		this.hintTime = hintTime;
		this.hintInterval = hintInterval;
		// hintIntervalMax is taken from the first call that finds it still 0.
		if (hintIntervalMax == 0) hintIntervalMax = hintInterval;
		// Only entries with a non-negative first value count as moves. The total is capped at the
		// requested hintCount.
		boolean res = mb.getMoves();
		if (res) {
			int a = mb.moves.length;
			this.hintCount = 0;
			for (int i = 0; i < a; i++) {
				if (mb.moves[i][0] >= 0) this.hintCount++;
			}
			if (this.hintCount > hintCount) this.hintCount = hintCount;
			hint = 0;
			
			playSound(11);
		} else if (!autoHint) {
			// With no move found and auto hint off, hints stop repeating.
			this.hintInterval = 0;
		}
		return res;
	}
	
	private void undo() {
		mb.undo();
		// The crystal count is rebuilt from the restored board rather than kept, and super
		// progress is dropped.
		crystals = maxCrystals - mb.getCrystals();
		crystalsCount = crystals;
		taskN = 0;
		superMode = false;
		superProgress = 0;
		superAdd = 0;
		initCrystalBar();
		scoreString = Integer.toString(score + globalScore);
	}

	private void pushAwards() {
		int n = awards.length;
		for (int i = 0; i < n; i++) {
			awards[i] = (byte)(Awards.awards[i][0]);
		}
	}
	
	/**
	 * Compares against the snapshot taken by pushAwards and queues a notice task for every award
	 * whose state changed since then.
	 */
	private void testAwards() {
		int n = awards.length;
		int[][] awards1 = Awards.awards;
		for (int i = 0; i < n; i++) {
			if (awards[i] != awards1[i][0]) {
				addTask(new int[] {3, i, 2500});
			}
		}
	}
	
	public void selectTotem(int n) {
		// Totems are disabled in game mode 2. A totem whose town level is below 1 is treated like
		// a deselect (n = -1).
		if(Game.gameMode==2) return;
		int x = totemX;
		int y = totemY;
		if(((n>=0)&&(town.totem[n]<1))){n=-1;}
		if (n < 0) {
			if (currentTotem >= 0) {
				// Row n + 7 of totemPos is the raised position and row n the resting one. This
				// task slides the current totem back down.
				addTask(new int[] {1, currentTotem, x + totemPos[currentTotem + 7][0], y + totemPos[currentTotem + 7][1],
						x + totemPos[currentTotem][0], y + totemPos[currentTotem][1], 300, 0});
				currentTotem = -1;
			}
		} else if (currentTotem == n) {
			int t = town.totem[n];
			totemCombination++;
			if (t < 3) {
				addTask(new int[] {1, currentTotem, x + totemPos[currentTotem + 7][0], y + totemPos[currentTotem + 7][1],
						x + totemPos[currentTotem][0], y + totemPos[currentTotem][1], 300, 0});
				currentTotem = -1;
			} else {
				if (totemCombination > 2) {
					addTask(new int[] {1, currentTotem, x + totemPos[currentTotem + 7][0], y + totemPos[currentTotem + 7][1],
							x + totemPos[currentTotem][0], y + totemPos[currentTotem][1], 300, 0});
					currentTotem = -1;
				}
			}
			
			// activateTotem gets the count after the increment, so the first activation passes cb
			// = 2. A level 3+ totem stays raised after that and drops only after the cb = 3
			// activation.
			activateTotem(n, totemCombination);
		} else {
			if (currentTotem >= 0) {
				addTask(new int[] {1, currentTotem, x + totemPos[currentTotem + 7][0], y + totemPos[currentTotem + 7][1],
						x + totemPos[currentTotem][0], y + totemPos[currentTotem][1], 300, 0});
				currentTotem = -1;
			}
			if (!forbidTotem) {
				addTask(new int[] {1, n, x + totemPos[n][0], y + totemPos[n][1],
						x + totemPos[n + 7][0], y + totemPos[n + 7][1], 300, 1});
				totemCombination = 1;
				playSound(16);
			}
		}
	}
	
	/**
	 * b is the town level of totem n. It must be at least 1, which selectTotem ensures, because
	 * totemParam is indexed with b - 1.
	 */
	private void activateTotem(int n, int cb) {
		int t1_ = n + 30;
		int b = town.totem[n];
		usedTotem++;
		switch(n) {
			case 0:
				// The steel shield needs level 3+ and the second repeat (cb == 3). Any other call
				// destroys items instead.
				if (b >= 3 && cb == 3) {
					//steel mode
					mb.steelShield = true;
				} else {
					int n1 = mb.killItemsType(7, t1_, tmpList);
					for (int i0 = 0; i0 < n1; i0++) {
						Match3Item ti = mb.items[tmpList[i0]];
						
						addTask(new int[] {12, 28,
								totemX + totemPos[n + 7][0], totemY + totemPos[n + 7][1],
								ti.x + boardX, ti.y + boardY, 500});
					}
					if (b >= 2) {
						n1 = mb.killItemsType(79, t1_, tmpList);
						for (int i0 = 0; i0 < n1; i0++) {
							Match3Item ti = mb.items[tmpList[i0]];
							
							addTask(new int[] {12, 28,
									totemX + totemPos[n + 7][0], totemY + totemPos[n + 7][1],
									ti.x + boardX, ti.y + boardY, 500});
						}
					}
				}
				break;
			case 1://freeze
				int f = 0;
				int u;
				// For levels 2 to 4, u + f always equals 4. At level 3, f is getRandom(4) + 1 and
				// u is what is left of 4. Any other level gives 2 items with u only.
				if (b == 2) {
					u = 4;
				} else if (b == 3) {
					f = GameUtil.getRandom(4) + 1;
					u = 4 - f;
				} else if (b == 4) {
					f = 4;
					u = 0;
				} else {
					u = 2;
				}

				if (u > 0) {
					int n1 = mb.getItems(u, tmpList);
					for (int i0 = 0; i0 < n1; i0++) {
						Match3Item ti = mb.items[tmpList[i0]];
						
						ti.sleep();
						addTask(new int[] {14, tmpList[i0], 0, 29,
								totemX + totemPos[n + 7][0], totemY + totemPos[n + 7][1],
								ti.x + boardX, ti.y + boardY, 500});
					}
				}
				if (f > 0) {
					int n1 = mb.getItems(f, tmpList);
					for (int i0 = 0; i0 < n1; i0++) {
						Match3Item ti = mb.items[tmpList[i0]];
						
						ti.sleep();
						addTask(new int[] {14, tmpList[i0], 1, 28,
								totemX + totemPos[n + 7][0], totemY + totemPos[n + 7][1],
								ti.x + boardX, ti.y + boardY, 500});
					}
				}
				break;
			case 2://time
				int dt = 0;

				if (b == 1) dt = 15;
				else if (b == 2) dt = 20;
				else if (b == 3) {
					if (cb == 2) dt = 45;
					else if (cb == 3) dt = 60;
				} else if (b == 4) { 
					if (cb == 2) dt = 60;
					else if (cb == 3) dt = 90;
				}
			
				playSound(12);
				int nc = 3;
				int so = bonusSize;
				// Shifting by half of bonusSize centres the flying bonus on the clock. For
				// example, clockCenterX 100 with bonusSize 30 gives 85.
				int bmx = clockCenterX - (so >> 1);
				int bmy = clockCenterY - (so >> 1);
				addTask(new int[] {10, dt,
						totemX + totemPos[n + 7][0], totemY + totemPos[n + 7][1],
						bmx, bmy, 450, nc, 25});
				break;
			case 3://lighting
				int y = Town.totemParam[n][b - 1];
				// The type is stored shifted left by one, and the task recovers it with lt >> 1.
				int lt = itemList[GameUtil.getRandom(itemNum)] << 1;
				if (y > 0) {
					y = mb.getItems(y, tmpList);
				}
				for (int i = 0; i < y; i++) {
					Match3Item ti = mb.items[tmpList[i]];
					
					ti.sleep();
					addTask(new int[] {13, tmpList[i], lt, 30, (lt >> 1), 
							totemX + totemPos[n + 7][0], totemY + totemPos[n + 7][1],
							ti.x + lightingOffs + boardX, ti.y + lightingOffs + boardY, 1000});
				}
				break;
			case 4:
				int n1 = mb.killItemsType(47, t1_, tmpList);
				for (int i0 = 0; i0 < n1; i0++) {
					Match3Item ti = mb.items[tmpList[i0]];
					
					addTask(new int[] {12, 28,
							totemX + totemPos[n + 7][0], totemY + totemPos[n + 7][1],
							ti.x + boardX, ti.y + boardY, 500});
				}
				mb.killFrozen(tmpList);
				int y1 = Town.totemParam[n][b - 1];
				if (y1 > 0) {
					y1 = mb.getItems(y1, tmpList);
				}
				for (int i = 0; i < y1; i++) {
					Match3Item ti = mb.items[tmpList[i]];
					ti.sleep();
					addTask(new int[] {13, tmpList[i], ti.type | 1, 5, (ti.type >> 1),
							totemX + totemPos[n + 7][0], totemY + totemPos[n + 7][1],
							ti.x + boardX + lightingOffs, ti.y + boardY + lightingOffs, 1000});
				}
				
				break;
			case 5://score
				scoreAdd += Town.totemParam[n][b - 1];
				addTask(new int[] {12, 28,
						totemX + totemPos[n + 7][0], totemY + totemPos[n + 7][1],
						scoreX, scoreY, 300});
				// Super bar progress is granted only from level 2 up, and never while super mode
				// is on.
				if (b > 1 && !superMode) {
					superAdd = 100;
					addTask(new int[] {12, 28,
							totemX + totemPos[n + 7][0], totemY + totemPos[n + 7][1],
							superBarX, superBarY, 300});
					
				}
				
				break;
			case 6://bonus
				if (b == 1) {
					
					int bt = selBonus(true);
					addBonus(n, bt, town.bonus[bt] - 1);
				} else if (b == 2) {
					int bt = selBonus(true);
					addBonus(n, bt, town.bonus[bt] - 1);
					bt = selBonus(true);
					addBonus(n, bt, town.bonus[bt] - 1);
				} else if (b == 3) {
					if (cb == 2) {
						int bt = selBonus(true);
						addBonus(n, bt, town.bonus[bt] - 1);
						bt = selBonus(true);
						addBonus(n, bt, town.bonus[bt] - 1);
					} else if (cb == 3) {
						int bt = selBonus(true);
						addBonus(n, bt, town.bonus[bt] - 1);
						bt = selBonus(false);
						addBonus(n, bt, town.bonus[bt] - 1);
					}
				} else if (b == 4) {
					int bt = selBonus(true);
					addBonus(n, bt, town.bonus[bt] - 1);
					bt = selBonus(false);
					addBonus(n, bt, town.bonus[bt] - 1);
				}
				
				break;
		}
		awardParam[0] = 1;
		Awards.checkAward(16, awardParam);
		
	}
	
	/**
	 * Bonus types 0, 1 and 3 form one group and 2, 4 and 5 the other. reversed picks from the
	 * first group. If either group is empty, any listed bonus can come back. bonusNum must be
	 * above 0.
	 */
	public int selBonus(boolean reversed) {
		int indActive = 0;
		int indPassive = 0;
		int a;
		for (int i = 0; i < bonusNum; i++) {
			a = bonusList[i];
			if (a == 0 || a == 1 || a == 3) indActive++;
			if (a == 2 || a == 4 || a == 5) indPassive++;
		}
		if (indPassive == 0 || indActive == 0)
			return bonusList[GameUtil.getRandom(bonusNum)];
		if (reversed) {
			int[] list = new int[indActive];
			indActive = 0;
			for (int n = 0; n < bonusNum; n++) {
				a = bonusList[n];
				if (a == 0 || a == 1 || a == 3) list[indActive++] = a;
			}
			return list[GameUtil.getRandom(indActive)];
		} else {
			int[] list = new int[indPassive];
			indPassive = 0;
			for (int n = 0; n < bonusNum; n++) {
				a = bonusList[n];
				if (a == 2 || a == 4 || a == 5) list[indPassive++] = a;
			}
			return list[GameUtil.getRandom(indPassive)];
		}
	}
	
	private void addBonus(int n, int bt, int chance) {
		mb.addBonus(bt, chance, tmpList);
		// A negative first entry means mb.addBonus placed nothing, so no flight task is added.
		if (tmpList[0] >= 0) {
			Match3Item ti = mb.items[tmpList[0]];
			
			addTask(new int[] {12, 28,
					totemX + totemPos[n + 7][0], totemY + totemPos[n + 7][1],
					ti.x + boardX, ti.y + boardY, 500});
		}
	}
	
	/**
	 * Subtracts dt seconds and clamps at zero. For example, 1:10 minus 25 gives 0:45. millis
	 * restarts so the new second starts whole.
	 */
	public void decTime(int dt) {
		dt = minutes * 60 + seconds - dt;
		if (dt < 0) dt = 0;
		minutes = dt / 60;
		seconds = dt % 60;
		gameTime = dt;
		initClock();
		updateTimeString();
		millis = 0;
	}
	
	private int gameTimeTotal;
	private int clockType;
	
	private void initClock() {
		if (Game.gameMode == 0) {
			// The gold threshold is checked before silver. In the last branch gameTimeTotal keeps
			// its previous value.
			if (gameTime < goldTime) {
				gameTimeTotal = goldTime;
				clockType = 2;
			} else if (gameTime < silverTime) {
				gameTimeTotal = silverTime;
				clockType = 1;
			} else {
				clockType = 0;
			}
		} else {
			clockType = 2;
		}
	}
	
	private void updateTimeString() {
		int dt = minutes * 60 + seconds;
		timeString = GameUtil.formatTimeString(dt);
	}
	
	private void updateLevelString() {
		if(Game.pokazPuzz) {
			levelString = StringManager.getProperty("T524") + " ";
		}else {
			levelString = StringManager.getProperty("T110") + " ";
		}
		if (Game.gameMode == 0) {
			int l = level;
			// Levels 40 and up and 80 and up are folded back into 0..39, eight levels per group.
			// For example, level 93 becomes 13 and shows "2-6".
			if (l >= 80) l -= 80; else if (l >= 40) l -= 40;
			levelString += Integer.toString((l >> 3) + 1) + "-";
			levelString += Integer.toString((l & 7) + 1);
		} else if (Game.gameMode == 2) {
			levelString += Integer.toString((level >> 3) + 1) + "-";
			levelString += Integer.toString((level & 7) + 1);
		} else {
			levelString += Integer.toString(level + 1);
		}
	}
	
	
	
	
}

package com.jalrorel.game.montezuma2;

public class Match3 extends GameScreen implements Golovo {
	public String levelString;
	public String timeString;

	public Town town;
	private Match3Board mb;

	// Clock
	public int gameTime;
	private int clockX, clockY;
	public int clockCenterX, clockCenterY;
	private int clockW, clockH;
	private Image clockBuf;
	private int rgbBuf[];
	private int goldTime, silverTime;
	private int clockType;
	private int textFrameWidth;
	private int textFrameHeight;

	// Totems pos
	public int totemPos[][];
	public int totemShakeX, totemShakeY;
	public int totemX, totemY;
	private boolean hideTotem[];
	private int currentTotem;
	private int bonusOffs;
	private int superBarX, superBarY, superBarW, superBarH;
	private int frame, frameDiv;
	public int boardX, boardY, boardWidth;
	private int cursorX, cursorY;
	private int gameFieldX, gameFieldY;
	private int hintCount;
	private int hint;
	private int itemSize;
	private String maxCrystalsString, crystalsCountString;
	private int crystalBarX, crystalBarY, crystalBarMax;
	private int crystalBlockX, crystalBlockY;
	private int crystalText1X, crystalText1Y, crystalText2X, crystalText2Y;
	private int crystalBarCurH;
	private boolean superMode;
	private int superProgress;
	public static int sTime[]=new int[30];
	public static int cTime=0;

	public static int forPokazPuzz;
	
	public static int nomXod=-1; 
	public static int puzzLevel;
	public static boolean nadoXodit;

	private void drawBoard() {
		int x = boardX;
		int y = boardY;
		if (!Game.isStaticDraw) {
			Loader.drawAnimation(11, 1, gameFieldX, gameFieldY);
		}
		
		if(Game.pokazPuzz){
			Loader.g.setColor(0xAAAAAA);
			Loader.g.setStrokeStyle(1);	

			// Guide lines are spaced 7 pixels apart across the board square.
			for(int i=boardY; i<boardY+boardWidth;i+=7){
				Loader.g.drawLine(boardX, i, boardWidth+boardX, i);
			}
			for(int i=boardX; i<boardX+boardWidth;i+=7){
				Loader.g.drawLine(i, boardY, i, boardWidth+boardY);
			}
		}

		drawSuperBar();

		Match3Item[] items = mb.items;
		int length = items.length;
		int fr = frame >> frameDiv;

		int selectedIndx = mb.selectedItem;

		for (int i = 0; i < length; i++) {
			Match3Item it = items[i];
			if (it != null) {
				int _x = it.x;
				int _y = it.y;
				if (!Game.isTouch) {
					// Without touch input, the selected item jitters slightly so it stands out
					// from the cursor.
					if (selectedIndx >= 0 && it == items[selectedIndx]) {
						_x += GameUtil.getRandom(3) - 1;
						_y += GameUtil.getRandom(3) - 1;
					}
				}
				int type = it.type;
				int cfr = it.frame >> frameDiv;
				if (it.bonus == 0) {
					// Drawing item
					Loader.drawAnimation(16, (((type>>1)<<3) | (cfr & 7)), x + _x + bonusOffs, y + _y + bonusOffs);
				} else {
					// Drawing item image
					Loader.drawAnimation(4, type, x + _x, y + _y);
				}

				if (it.bonus < 0 || it.bonus == 0) {
					if (it.frozen) {
						Loader.drawAnimation(4, 15, x + _x, y + _y);
					} else if ((type & 1) == 1) {
						Loader.drawAnimation(4, (cfr % 10)+16, x + _x, y + _y);
					}
				} else {
					// Draw bonus
					int bx = x + _x + bonusOffs;
					int by = y + _y + bonusOffs;
					if (it.bonus == 3) {
						Loader.drawAnimation(it.bonus + 16, cfr & 7, bx, by);
						Loader.drawAnimation(it.bonus + 16, 8 + it.bonusLevel, bx, by);
					} else {
						Loader.drawAnimation(it.bonus + 16, cfr & 7, bx, by);
						if (it.bonus == 1) {
							Loader.drawAnimation(it.bonus + 16, 8 + (it.bonusLevel << 1) + (cfr & 1), bx, by);
						}
					}
				}
				
				if (it.action == 4) {
					Loader.drawAnimation(22, (fr % 6), x + _x, y + _y);
				}
			}
		}
		// Masked only after the item loop, which needs the unmasked value for its six-frame action
		// animation.
		fr &= 3;
		// Hints
		if (hintCount > 0) {
			// With a single hint, the move at index hint is shown; otherwise the first hintCount
			// moves are shown. Column 1 gives x, column 0 gives y, and column 2 picks arrow sprite
			// 9 or 8.
			if (hintCount == 1) {
				Loader.drawAnimation(9 - mb.moves[hint][2], fr, x + mb.moves[hint][1]*itemSize, y + mb.moves[hint][0]*itemSize);
			} else {
				for (int i = 0; i < hintCount; i++) {
					Loader.drawAnimation(9 - mb.moves[i][2], fr, x + mb.moves[i][1]*itemSize, y + mb.moves[i][0]*itemSize);
				}
			}
		}

		if (Game.isTouch) {
			if (selectedIndx>=0){
				Match3Item selected =  items[selectedIndx];
				if(selected!=null){
					Loader.drawAnimation(6, fr, selected.x + x + bonusOffs, selected.y + y + bonusOffs);
				}
			}
		} else if (Game.pokazPuzz) {
			if (selectedIndx>=0){
				Match3Item selected =  items[selectedIndx];
				if(selected!=null){
					Loader.drawAnimation(6, fr, selected.x + x + bonusOffs, selected.y + y + bonusOffs);
				}
			}
  		} else {
			Loader.drawAnimation(6, fr, cursorX*itemSize + x + bonusOffs, cursorY*itemSize + y + bonusOffs);
		}

		if (Game.pokazPuzz && selectedIndx>=0 && items[selectedIndx]!=null && !nadoXodit) {
			// Offsets of the puzzle move arrow: isra along x, ffrr along y
			int isra=0, ffrr=0, uUp=0;
			// nomXod must be a valid move index here, since its default is -1. Directions 0 and 1
			// shift the arrow along x and use sprite 9; directions 2 and 3 shift it along y and
			// use sprite 8, matching the hint arrows.
			switch (xodi[puzzLevel][nomXod][2]){
			case 0:
				isra=-dConst.STRELKI_PUZZ_SDVIG;
				uUp=0;
				break;
			case 1:
				isra=-Match3Item.itemSize-dConst.STRELKI_PUZZ_SDVIG;
				uUp=0;
				break;				
			case 2:
				ffrr=-dConst.STRELKI_PUZZ_SDVIG;
				uUp=1;
				break;				
			case 3:
				ffrr=-Match3Item.itemSize-dConst.STRELKI_PUZZ_SDVIG;
				uUp=1;
				break;				
			}
			Loader.drawAnimation(9 - uUp, fr, xodi[puzzLevel][nomXod][0]*Match3Item.itemSize + x + isra, xodi[puzzLevel][nomXod][1]*Match3Item.itemSize + y + ffrr);
		}
	}

	private void drawSuperBar() {
		int x = superBarX;
		int y = superBarY;
		Loader.drawAnimation(11, 2, x, y);

		if(Game.pokazPuzz){
			if (dConst.var(81) == 0) {
				// superProgress is a percentage scaled by 1024, so 102400 means a full bar. With
				// superBarW 200 and superProgress 51200 the clip is 200*51200/100 >> 10 = 100
				// pixels.
				Loader.drawAnimationClip(11, 3 + ((frame >> frameDiv) & 1), x, y, (superBarW * 102400 / 100) >> 10, superBarH, -1);
			} else {
				int barH = (superBarH * 102400 / 100) >> 10;
				// The vertical bar grows upward, so the clip starts barH above the bar's bottom
				// edge.
				Loader.canvasClip(0, y + superBarH - barH, Width, barH);
				Loader.drawAnimation(11, 3 + ((frame >> frameDiv) & 1), x, y);
				Loader.canvasRestore();
			}

			switch (forPokazPuzz){
			case 0:
			case 1:
				Loader.g.setColor(0x5B4307);
				break;
			case 2:
			case 3:
				Loader.g.setColor(0xB88731);
				break;
			case 4:
			case 5:
				Loader.g.setColor(0xECB158);
				break;
			}
			Loader.g.drawRect(boardX,boardY,boardWidth-1,boardWidth-1);
			Loader.g.drawRect(boardX+1,boardY+1,boardWidth-3,boardWidth-3);
			Loader.g.drawRect(boardX+2,boardY+2,boardWidth-5,boardWidth-5);

			// The frame colour changes every two draws and cycles through six steps.
			forPokazPuzz++;
			if (forPokazPuzz>5) forPokazPuzz=0;
		} else if (superProgress > 0) {
			if (dConst.var(81) == 0) {
				if (superMode) {
					Loader.drawAnimationClip(11, 3 + ((frame >> frameDiv) & 1), x, y,  (superBarW * superProgress / 100) >> 10, superBarH, -1);
				} else {
					Loader.drawAnimationClip(11, 3, x, y, (superBarW * superProgress / 100) >> 10, superBarH, -1);
				}
			} else {
				int barH = ((superBarH * superProgress) / 100) >> 10;
				Loader.canvasClip(0, y + superBarH - barH, Width, barH);
				if (superMode) {
					Loader.drawAnimation(11, 3 + ((frame >> frameDiv) & 1), x, y);
				} else {
					Loader.drawAnimation(11, 4, x, y);
				}
				Loader.canvasRestore();
			}
		}
	}

	private void drawCrystalBarH() {
		int barH = crystalBarCurH;
		if (!Game.isStaticDraw) {
			Loader.drawAnimation(39, 1, crystalBlockX, crystalBlockY);
		}
		// The horizontal bar is revealed from its left edge to a width of crystalBarCurH.
		Loader.canvasClip(crystalBarX, 0, barH, Height);
		Loader.drawAnimation(39, 2, crystalBarX, crystalBarY);
		Loader.canvasRestore();
		Game.imgFnt[3].drawString(
				crystalsCountString, 
				crystalText1X, crystalText1Y, 
				3);
		Game.imgFnt[3].drawString(
				maxCrystalsString, 
				crystalText2X, crystalText2Y,
				3);
	}

	private void drawCrystalBarV() {
		int barH = crystalBarCurH;
		if (!Game.isStaticDraw) {
			Loader.drawAnimation(38, 1, crystalBlockX, crystalBlockY);
		}
		// The vertical bar is revealed upward from its bottom edge.
		Loader.canvasClip(0, crystalBarY + crystalBarMax - barH, Width, barH);
		Loader.drawAnimation(38, 2, crystalBarX, crystalBarY);
		Loader.canvasRestore();
		Game.imgFnt[3].drawString(
				crystalsCountString, 
				crystalText1X, crystalText1Y, 
				3);
		Game.imgFnt[3].drawString(
				maxCrystalsString, 
				crystalText2X, crystalText2Y,
				3);
	}

	private void drawSectorHi(int x, int y, int w, int h, int angle) {
		if (clockBuf == null) {
			// Created once and reused on every draw, so w and h passed in must equal clockW and
			// clockH or getRGB and drawRGB will not match the buffer.
			clockBuf = Image.createImage(clockW, clockH);
			rgbBuf = new int[clockW*clockH];
		}

		// Loader draws through Game's current Graphics, so the screen context is swapped out and
		// must be restored before drawRGB puts the result on screen.
		Graphics prevG = Game.getGraphics();
		Game.setGraphics(clockBuf.getGraphics());
		Loader.setColor(0xFFFF00FF);
		Loader.fillRect(0, 0, w, h);

		if (clockType == 0) {
			Loader.drawAnimation(10, 4, 0, 0);
		} else {
			Loader.drawAnimation(10, (clockType-1) << 1, 0, 0);
		}

		Loader.setColor(0xFFFF00FF);
		// MIDP arcs start at 90 (twelve o'clock) and run counterclockwise, so painting 360 - angle
		// degrees in the key colour leaves only the elapsed sector, measured clockwise, visible
		// after the pass below.
		Loader.fillArc(5, 5, w - 10, h - 10, 90, 360 - angle);
		clockBuf.getRGB(rgbBuf, 0, w, 0, 0, w, h);
		
		// Magenta pixels become transparent
		int rgbLen = rgbBuf.length;
		for (int i = 0; i < rgbLen; i++) {
			if (rgbBuf[i] == 0xFFFF00FF) {
				rgbBuf[i] = 0x0;
			}
		}
		Game.setGraphics(prevG);
		Loader.drawRGB(rgbBuf, 0, w, x, y, w, h, true);
	}

	private void drawClock() {
		int x = clockX;
		int y = clockY;
		Loader.drawAnimation(10, clockType << 1, x, y);

		int type = clockType;
		if (Game.gameMode == 0 && type > 0) {
			int sectorAngle;
			if (gameTime <= goldTime) {
				// Elapsed time fills the first ring up to goldTime and then the span from goldTime
				// to silverTime, so goldTime must be positive and silverTime greater than goldTime
				// whenever type > 0. With goldTime 60, silverTime 90 and gameTime 75, the angle is
				// 360*15/30 = 180.
				sectorAngle = 360* gameTime/goldTime;
			} else {
				sectorAngle = 360 * (gameTime - goldTime)/ (silverTime - goldTime);
			}

			if (dConst.HD) {
				drawSectorHi_(x, y, clockW, clockH, sectorAngle);
			} else {
				drawSectorHi(x, y, clockW, clockH, sectorAngle);
			}
		}

		Loader.drawAnimation(10, 6, x, y);
		Loader.drawAnimation(10, type + 7, x, y);
		Loader.drawAnimation(10, (type<<1) + 1, x, y);

		if (Game.gameMode == 2) {
			// Mode 2 shows the undo mark instead of the time text, and hides it while a puzzle
			// solution is being shown.
			if (mb.hasUndo()) {
				if (!Game.pokazPuzz) {
					Loader.drawAnimation(10, 10, x, y);
				}
			}
		} else {
			Game.imgFnt[3].drawString(
					timeString, 
					clockCenterX, clockCenterY,
					3);
		}
	}

	// Fills sTime with triangles (6 values each) covering the clock sector
	private void drawSectorHi_(int x, int y, int w, int h, int angle) {
		cTime=0;
		// Each 45 degree boundary meets a corner of the clock box; past it the edge point moves to
		// the next side and tan is taken from that side's axis. With w = h = 60 at 0,0 and angle
		// 30 the triangle is (30,0), (47,0), (30,30).
		if (angle<45){
			sTime[0]=(w>>1)+x;
			sTime[1]=y;
			sTime[2]=(int) ((h>>1)*Math.tan(Math.toRadians(angle)))+sTime[0];
			sTime[3]=y;
			sTime[4]=(w>>1)+x;
			sTime[5]=(h>>1)+y;
			cTime++;
		}
		else {
			sTime[0]=(w>>1)+x;
			sTime[1]=y;
			sTime[2]=w+x;
			sTime[3]=y;
			sTime[4]=(w>>1)+x;
			sTime[5]=(h>>1)+y;
			cTime++;
			if (angle<135){
				sTime[cTime*6]=w+x;
				sTime[cTime*6+1]=y;
				sTime[cTime*6+2]=w+x;
				sTime[cTime*6+3]=(int)((w>>1)*Math.tan(Math.toRadians(angle-90)))+((h>>1)+y);
				sTime[cTime*6+4]=(w>>1)+x;
				sTime[cTime*6+5]=(h>>1)+y;
				cTime++;
			}else{
				sTime[cTime*6]=w+x;
				sTime[cTime*6+1]=y;
				sTime[cTime*6+2]=w+x;
				sTime[cTime*6+3]=(h)+y;
				sTime[cTime*6+4]=(w>>1)+x;
				sTime[cTime*6+5]=(h>>1)+y;
				cTime++;
				if (angle<225){
					sTime[cTime*6]=w+x;
					sTime[cTime*6+1]=h+y;
					sTime[cTime*6+2]=((w>>1)+x)-(int)((h>>1)*Math.tan(Math.toRadians(angle-180)));
					sTime[cTime*6+3]=h+y;
					sTime[cTime*6+4]=(w>>1)+x;
					sTime[cTime*6+5]=(h>>1)+y;
					cTime++;
				}else{
					sTime[cTime*6]=w+x;
					sTime[cTime*6+1]=h+y;
					sTime[cTime*6+2]=x;
					sTime[cTime*6+3]=h+y;
					sTime[cTime*6+4]=(w>>1)+x;
					sTime[cTime*6+5]=(h>>1)+y;
					cTime++;
					if (angle<315){
						sTime[cTime*6]=x;
						sTime[cTime*6+1]=(h)+y;
						sTime[cTime*6+2]=x;
						sTime[cTime*6+3]=((h>>1)+y)-(int)((w>>1)*Math.tan(Math.toRadians(angle-270)));
						sTime[cTime*6+4]=(w>>1)+x;
						sTime[cTime*6+5]=(h>>1)+y;
						cTime++;
					}else{
						sTime[cTime*6]=x;
						sTime[cTime*6+1]=(h)+y;
						sTime[cTime*6+2]=x;
						sTime[cTime*6+3]=y;
						sTime[cTime*6+4]=(w>>1)+x;
						sTime[cTime*6+5]=(h>>1)+y;
						cTime++;
						if (angle<360){
							sTime[cTime*6]=x;
							sTime[cTime*6+1]=y;
							sTime[cTime*6+2]=((w>>1)+x)+(int)((h>>1)*Math.tan(Math.toRadians(angle-360)));
							sTime[cTime*6+3]=y;
							sTime[cTime*6+4]=(w>>1)+x;
							sTime[cTime*6+5]=(h>>1)+y;
							cTime++;
						}else{
							sTime[cTime*6]=x;
							sTime[cTime*6+1]=y;
							sTime[cTime*6+2]=(w>>1)+x;
							sTime[cTime*6+3]=y;
							sTime[cTime*6+4]=(w>>1)+x;
							sTime[cTime*6+5]=(h>>1)+y;
							cTime++;
						}
					}
				}
			}
		}
		
		
		if (cTime>0){
			if (clockType == 0) {
				Loader.drawAnimationHi(10, 4, x, y);
			} else {
				Loader.drawAnimationHi(10, (clockType-1) << 1, x, y);
			}
		}
		
	}

	private void drawTotems() {
		int x = totemX;
		int y = totemY;
		if (!Game.isStaticDraw) {
			Loader.drawAnimation(12, 1, x, y);
		}
		if (Game.gameMode == 2) {
			return;
		}
		// The current totem is skipped here and drawn last, so it sits on top. It takes its
		// position from the second half of totemPos, offset by the shake.
		for (int i = 0; i < 7; i++) {
			if (currentTotem != i && !hideTotem[i] && town.totem[i] > 0) {
				int[] arr = totemPos[i];
				Loader.drawAnimation(12, i + 2, arr[0] + x, arr[1] + y);
			}
		}
		if (currentTotem >= 0) {
			int[] arr = totemPos[currentTotem + 7];
			Loader.drawAnimation(12, currentTotem + 2, x + arr[0] + totemShakeX, y + arr[1] + totemShakeY);
		}
	}

	private void drawTotemsH() {
		int x = totemX;
		int y = totemY;
		// In mode 2 this returns before the background is drawn, while drawTotems draws the
		// background first.
		if (Game.gameMode == 2) {
			return;
		}
		if (!Game.isStaticDraw) {
			Loader.drawAnimation(36, 1, x, y);
		}
		for (int i = 0; i < 7; i++) {
			if (currentTotem != i && !hideTotem[i] && town.totem[i] > 0) {
				int[] arr = totemPos[i];
				Loader.drawAnimation(36, i + 2, arr[0] + x, arr[1] + y);
			}
		}
		if (currentTotem >= 0) {
			int[] arr = totemPos[currentTotem + 7];
			Loader.drawAnimation(36, currentTotem + 2, x + arr[0] + totemShakeX, y + arr[1] + totemShakeY);
		}
	}

	private void drawLevelNum(int addTracing) {
		// Level text
		int x = boardX + (boardWidth >> 1);
		int y = boardY + (boardWidth >> 1);
		// The font object is shared, so its tracing is saved and restored after a temporary
		// override.
		int tr = Game.imgFnt[0].tracing;
		if (addTracing > 0) {
			Game.imgFnt[0].tracing = addTracing;
		}
		Game.imgFnt[0].drawString(levelString, x, y, 3);
		Game.imgFnt[0].tracing = tr;
	}

	private void drawAward(int text) {
		int x = boardX + (boardWidth - textFrameWidth >> 1);
		int y = boardY + boardWidth - textFrameHeight - 10;
		int sx = boardX + (boardWidth >> 1);
		int sy = y + (textFrameHeight >> 1);
		Loader.drawAnimation(27, 1, x, y);
		// Award text keys are spaced two apart: text 2 reads "T129".
		String str = StringManager.getProperty("T" + ((text << 1) + 125));
		int textMaxWidh = textFrameWidth - dConst.AWARD_BOX_MINUS_KUB;
		// Shift the text up when it does not fit into one line
		int textY = Game.imgFnt[dConst.var(106)].stringWidth(str) > textMaxWidh ? 
				sy - (Game.imgFnt[dConst.var(106)].getHeight() >> 1) : sy;
		Loader.drawBlockText(str, dConst.var(106), sx + dConst.AWARD_BOX_SDVIG, textY, 3, textMaxWidh, 0);
	}

	private void drawText(int x, int y, int text, int addTracing) {
		int tr = Game.imgFnt[0].tracing;
		if (addTracing > 0) {
			Game.imgFnt[0].tracing = addTracing;
		}
		Game.imgFnt[0].drawString(StringManager.getProperty("T"+text), x, y, 3);
		Game.imgFnt[0].tracing = tr;
	}
}

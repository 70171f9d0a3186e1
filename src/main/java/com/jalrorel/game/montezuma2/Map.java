/*
 * Runs the level-selection map for the quest and puzzle modes. It keeps each level's best result
 * in levelTime and the bonus-level pass flags, draws up to five rows of eight cells on one of
 * three 40-level pages, and turns key or touch input into a requested cell in toGame. process()
 * then consumes toGame, checks locks and building requirements, and hands control to a new Match3
 * or BonusLevel through GameView.setCurrent. When a game ends, validate() reads its endGame code,
 * records the result, advances level, unlocks pages and modes, saves, and rebuilds the layout and
 * cursor points. State round-trips through getData() and the byte[] constructor in the same field
 * order, and a frame-stepped synchronization state machine in process() carries out the dialog
 * choices made in modalResult().
 */
package com.jalrorel.game.montezuma2;

public class Map extends GameScreen{
    /**
     * Rects of the row animation; only row[0][2] (row width) and row[0][3] (row height) are read,
     * to centre the rows and step between them.
     */
    private int[][] row;
    /**
     * Screen rects of 45 cells: 0..39 are ordinary cells in row order, and 40..44 are the bonus
     * cells of rows 0..4; filled once in loadData and used for both drawing and touch hit tests.
     */
    private int[][] mask;
    /**
     * Cursor target centres: slots 0..2 are the tab buttons, 3..42 the 40 cells of the current
     * page, and 43..47 the bonus cells when that column is shown; a null slot is a point the
     * cursor should not land on.
     */
    private int [][] cursorPoints;
    /**
     * level is the highest open level index (cells up to and including it are playable);
     * currentLevel is the level of the game being started or just finished.
     */
    public int level, currentLevel;
    public Match3 match3;
    /**
     * Serialized Match3 state restored by the byte[] constructor; continueGame rebuilds a Match3
     * from it only when no live match3 exists.
     */
    private byte[] match3Data;
    private BonusLevel bonusLevel;
    private byte[] bonusLevelData;
    private int mode; //0 - Classic; 1 - Endless; 2 - Puzzle;
    public int[] levelTime = new int[120];//-1 - not passed; 0... - best result
    public int[] bonusLevelTime = new int[5];//-1 - not passed; 0 - passed
    private int tab;//page of levels: 0 - levels 0..39 (with bonus levels); 1 - levels 40..79; 2 - levels 80..119
    /**
     * Error code from the last Game.proEr14 call; it picks the "er"+code message, and modalResult
     * checks it for 202.
     */
    private static int nError= 0;
    /**
     * rowX is the left edge that centres a row horizontally; rowH is the vertical step from one
     * row to the next.
     */
    private int rowX, rowH;
    /**
     * Cell index picked by input and waiting for process(); -1 means no request. On pages 1 and 2
     * it is relative to the page until process adds tab * 40.
     */
    private int toGame;
    /**
     * Building requirement of the chosen level (Levels.levels columns 12 and 13); the dependence
     * window shows it when the town building is too low.
     */
    private int buildingID;
    private int buildingLevel;
    public static final int WND_NEWMODE = 0;
    public static final int WND_CONTINUE = 2;
    public static final int WND_DEPENDENCE = 5;
    private static final int WND_VIP_REG = 8;
    private static final int WND_ERR_YCR = 9;
    private static final int WND_HINT = 6;
    private static final int WND_SEND_RESULT = 7;
    private static final int WND_XOTITE_SINX = 10;
    private static final int WND_ERR_SMS = 14;
    private static final int WND_SEND_SCORING = 15;
    private static final int WND_SYNC = 11;

    /** -1 - no synchronization, 0 - first step, 1 - second step, etc. */
    private int synchronizeStep = -1;
    private int kudaPosleGdite = 0;//what to do when the synchronization wait is over (1..5)
    private int currentLesson = -1;
    /**
     * Scratch argument array for Awards.checkAward; only slot 0 is ever written here.
     */
    private int[] awardParam = new int[10];
    /**
     * Shift used for the cursor blink: with 1, (frame >> 1 >> 1) & 1 flips every 4 frames.
     */
    private int frameDiv = 1;
    private int cursorPos;
    private int frame;
    private boolean hideCursor;
    /**
     * Set when a finished game reports endGame 4; validate then resumes that game directly,
     * paintUI draws nothing, and the next process() call only clears the flag.
     */
    private boolean forceContinue;

    /**
     * Fresh map for a mode: puzzle starts with level 7, so cells 0..7 (the whole first row) are
     * open at once, and every result starts at -1 (not passed).
     */
    public Map(int mode) {
        egoKod = "Map";
        this.mode = mode;
        if(mode == Game.GM_PUZZLE) level = 7;
        toGame = -1;
        tab = 0;
        int i;
        for(i=0; i<levelTime.length; i++) levelTime[i] = -1;
        for(i=0; i<bonusLevelTime.length; i++) bonusLevelTime[i] = -1;
    }

    /**
     * Restores a map from getData() output; the reads must follow the write order exactly (mode,
     * level, levelTime, bonusLevelTime, match3 bytes, bonus bytes). tab keeps its default and is
     * chosen in init().
     */
    public Map(byte m[]) {
        egoKod = "Map";
        toGame = -1;
        DataBuffer buf = new DataBuffer(m);
        // mode and level are stored as single bytes, which holds the largest level used here
        // (120).
        mode = buf.read();
        level = buf.read();
        levelTime = buf.readIntArray();
        bonusLevelTime = buf.readIntArray();
        match3Data = buf.readArray();
        bonusLevelData = buf.readArray();
    }

    public byte[] getData() {
        DataBuffer buf = new DataBuffer(8196);
        buf.write((byte)mode);
        buf.write((byte)level);
        buf.write(levelTime);
        buf.write(bonusLevelTime);
        // Only a live match3 is written; a null game is written as null.
        buf.write(match3 != null? match3.getData():null);
        // A running bonus level is stored only in quest mode.
        buf.write(mode == Game.GM_QUEST && bonusLevel != null? bonusLevel.getData():null);
        return buf.getData();
    }

    public void init() {
        // Cheat mode opens everything: all 120 quest levels or all 40 puzzle levels.
        if(Game.isCheatMode) {
            if (mode == Game.GM_QUEST)
                level = 120;
            else if (mode == Game.GM_PUZZLE)
                level = 40;
        }
        tab = 0;
        // Picks the page holding the current level; e.g. level 45 with bonus levels on and
        // bonusLevelTime[4] still -1 leaves tab 0, because page 1 stays shut until that bonus
        // level is passed.
        if (mode == Game.GM_QUEST) {
            if (level >= 80)
                tab = 2;
            else if (level >= 40 && (!Game.isBonusEnable || bonusLevelTime[4] >= 0))
                tab = 1;
        }
        if (mode == Game.GM_PUZZLE) {
            // Puts the cursor on the first cell of the level's row of eight: level 13 gives (13 &
            // 0xF8) + 3 = 8 + 3 = 11.
            cursorPos = (level & 0xF8) + 3;
        }
        start();
    }

    private void updateCursorPoints(){
        // 48 slots when the bonus column is shown on quest page 0 (3 tabs + 40 cells + 5 bonus
        // cells), otherwise 43.
        cursorPoints = new int[Game.gameMode == Game.GM_QUEST && tab == 0 && Game.isBonusEnable ? 48 : 43][];
        if (Game.gameMode == Game.GM_QUEST) {
            // the first three points are the tab buttons
            for (int i = 0 + 2; i < 3 + 2; i++) {
                // With dConst.var(41) == 1 only slot 0 is filled; paintUI then draws a single
                // caption with prev/next arrows instead of three tabs.
                if (dConst.var(41) == 1 && i - 2 > 0) break;
                boolean isOpenTab = true;
                switch (i - 2) {
                    case 1:
                        isOpenTab = Game.isBonusEnable ?
                                bonusLevelTime[4] >= 0 || Game.isCheatMode :
                                level >= 40;
                        break;
                    case 2:
                        isOpenTab = level >= 80;
                        break;
                }
                // A closed tab leaves its slot null.
                if (isOpenTab)
                    cursorPoints[i - 2] = new int[] {
                            touch[i][0] + ((touch[i][2] - touch[i][0]) >> 1) ,
                            touch[i][1] + ((touch[i][3] - touch[i][1]) >> 1)
                    };
            }
        }
        int cell, slot;
        // Cell c of the current page goes to slot c + 3 and is tested as absolute level tab * 40 +
        // c, so on page 1 cell 5 is level 45.
        for (cell = 0, slot = 3; cell < 40; cell++, slot++) {
            if (enabled(tab * 40 + cell))
                cursorPoints[slot] = new int[] {
                        mask[cell][0] + ((mask[cell][2] - mask[cell][0]) >> 1),
                        mask[cell][1] + ((mask[cell][3] - mask[cell][1]) >> 1)
                };
        }
        // Bonus cell k is reachable once level >> 3 > k: level 17 gives 2, so bonus cells 0 and 1
        // get points.
        if (Game.gameMode == Game.GM_QUEST && tab == 0 && Game.isBonusEnable)
            for (cell = 0; cell < 5; cell++, slot++) {
                if (level >> 3 > cell)
                    cursorPoints[slot] = new int[] {
                            mask[cell + 40][0] + ((mask[cell + 40][2] - mask[cell + 40][0]) >> 1),
                            mask[cell + 40][1] + ((mask[cell + 40][3] - mask[cell + 40][1]) >> 1)
                    };
            }
        // In quest mode the cursor follows the current level within its page, e.g. level 53 gives
        // 53 - 40 + 3 = 16.
        if (Game.gameMode == Game.GM_QUEST) {
            if (level >=  80) {
                cursorPos = level -  80 + 3;
            } else if (level >=  40) {
                cursorPos = level -  40 + 3;
            } else {
                cursorPos = level + 3;
            }
        }


        // Keeps the cursor inside the 40 cells: level 120 would give 120 - 80 + 3 = 43, which is
        // clamped to 42, the last cell.
        if (cursorPos > 42) {
            cursorPos = 42;
        }
        // The first cell of a row stays locked until the bonus level before it is passed, and a
        // locked cell has no point: the cursor then stays on the cell before it.
        if (Game.gameMode == Game.GM_QUEST && cursorPoints[cursorPos] == null) cursorPos--;
    }

    public void validate() {
        if(match3 != null) {
            // endGame 0..2 is a finished level ranked by result (lower is better), 3 drops the
            // game, 4 resumes it; any other value is ignored here.
            int m3eg = match3.endGame;
            if(m3eg >= 0 && m3eg < 3) {
                currentLevel = match3.level;
                if(Game.gameMode == Game.GM_QUEST) {
                    // Each result bumps its own mask counter: 0 green, 1 yellow, anything else
                    // blue.
                    if(m3eg == 0) {
                        Game.greenMask++;
                        // Award checks depend on the earlier result: a first pass (-1) checks 11,
                        // 13 and 28, and an improvement from a result above 0 checks 13 and 28.
                        int time = levelTime[currentLevel];
                        if (time < 0) {
                            Awards.checkAward(11, null);
                            Awards.checkAward(13, null);
                            Awards.checkAward(28, null);
                        } else if (time > 0) {
                            Awards.checkAward(13, null);
                            Awards.checkAward(28, null);
                        }
                    } else if(m3eg == 1) {
                        Game.yelloMask++;
                        int time = levelTime[currentLevel];
                        // A yellow result checks award 11 only on a first pass or when the earlier
                        // best was worse than 1.
                        if (time < 0 || time > 1) {
                            Awards.checkAward(11, null);
                        }
                    } else Game.blueMask++;
                    awardParam[0] = 1;
                    Awards.checkAward(9, awardParam);
                }
                int time = levelTime[currentLevel];
                // Keeps the best result: earlier 1 and now 0 stores 0, while earlier 0 and now 2
                // leaves 0.
                if(time < 0 || m3eg < time) levelTime[currentLevel] = m3eg;

                if(Game.gameMode == Game.GM_QUEST) {
                    Game.questScore += match3.score;
                    Game.records.addRecord(Game.gameMode, Game.questScore);
                    Game.town.gold += match3.gold;
                    // Only finishing the frontier level opens the next one; replaying an earlier
                    // level changes scores and gold but not level.
                    if (currentLevel == level) {
                        level++;
                        Game.questLevel = level;
                        Game.town.openBuildings(level);
                        // Without bonus levels, endless mode opens at level 8 and puzzle at level
                        // 16; with them, the bonus levels open these modes further down.
                        if(!Game.isBonusEnable) {
                            if(level == 8) {
                                Game.player.gameMode = Game.GM_ENDLESS;
                                showWindow(WND_NEWMODE);
                            } else if(level == 16) {
                                Game.player.gameMode = Game.GM_PUZZLE;
                                showWindow(WND_NEWMODE);
                            }
                        }
                        if(level == 40) {
                            Awards.checkAward(26, null);
                        }
                        if(level == 120) {
                            Awards.checkAward(27, null);
                        }
                        // The page follows the new level, but at 40..79 with bonus levels on it
                        // stays on page 0 until bonus cell 4 is passed.
                        if (level >= 80) {
                            tab = 2;
                        } else if (level >= 40) {
                            if (!Game.isBonusEnable || bonusLevelTime[4] >= 0) tab = 1;
                        } else tab = 0;
                    }
                    if (Game.questScore > 0) {
                        if(Game.isSmsScoring){
                            // Replaces the first %ss% with the quest score and the first %pp% with
                            // another text; tInd + 4 skips the four-character placeholder.
                            String m = StringManager.getProperty("SCR_SMS_QWE");
                            int tInd = m.indexOf("%ss%");
                            if(tInd != -1) m = m.substring(0, tInd) + Integer.toString(Game.questScore) + m.substring(tInd + 4);
                            tInd = m.indexOf("%pp%");
                            if(tInd != -1) m = m.substring(0, tInd) + StringManager.getProperty("SCR_SMS_PR") + m.substring(tInd + 4);
                            GameView.showModal(new Window(this, Width>>1, Height/3, StringManager.getProperty("T7"), m, new int[]{14, 15}, WND_SEND_SCORING));
                        }
                    }
                    if (Game.gpgs != null && Game.gpgs.isSignedIn()) {
                        Game.gpgs.processSave();
                    }
                } else if(Game.gameMode == Game.GM_PUZZLE) {
                    // Puzzle progress is recounted from the first 40 results: passed means >= 0,
                    // perfect means exactly 0.
                    int passedCount = 0;
                    int perfect = 0;
                    for(int i = 0; i < 40; i++) {
                        if(this.levelTime[i] >= 0) passedCount++;
                        if(this.levelTime[i] == 0) perfect++;
                    }
                    Game.puzzleLevel = passedCount;
                    Game.puzzleScore += match3.score;
                    Game.records.addRecord(Game.gameMode, Game.puzzleScore);
                    int prevLevel = level;
                    if(Game.isCheatMode) level = 40;
                    else level = ((passedCount & 0xf8) + 8) - 1 ;
                    if(level > 40) level = 40;
                    // The cursor moves to the start of the new row only when a row was actually
                    // unlocked.
                    if(level > prevLevel ) {
                        cursorPos = (level & 0xF8) + 3;
                    }
                    Awards.checkAward(20, null);
                    awardParam[0] = perfect;
                    Awards.checkAward(22, awardParam);
                    if (Game.gpgs != null && Game.gpgs.isSignedIn()) {
                        Game.gpgs.processSave();
                    }
                }
                // Clearing both the live game and its saved bytes stops WND_CONTINUE from offering
                // the finished game again.
                match3 = null;
                match3Data = null;
                Game.saveGame();
            } else if(m3eg == 3) {
                match3 = null;
                match3Data = null;
                Game.saveGame();
            } else if(m3eg == 4) {
                // The game is kept and the forceContinue branch below switches straight back into
                // it.
                forceContinue = true;
            }
        } else if (bonusLevel != null && bonusLevel.endGame >= 0) {
            // bonus level number -> index in bonusLevelTime
            int bonusCell = bonusLevel.level;
            // Turns the bonus level number into its cell index; this is the inverse of the table
            // in newGame (cell 1 starts bonus level 2, and bonus level 2 maps back to cell 1).
            switch (bonusCell) {
                case 0:
                    bonusCell = 4;
                    break;
                case 1:
                    bonusCell = 3;
                    break;
                case 2:
                    bonusCell = 1;
                    break;
                case 3:
                    bonusCell = 2;
                    break;
                case 4:
                    bonusCell = 0;
                    break;
            }
            if(!Game.isCheatMode) {
                // On a first pass, cell 0 unlocks endless mode and cell 1 puzzle mode, unless the
                // matching global flag is set or the player already has that mode.
                if(bonusCell == 0 && bonusLevelTime[0] < 0
                        && !HCLib.getGlobalProperty("byeEndl", false)
                        && Game.player.gameMode < 1) {
                    Game.player.gameMode = Game.GM_ENDLESS;
                    showWindow(WND_NEWMODE);
                } else if(bonusCell == 1 && bonusLevelTime[1] < 0
                        && !HCLib.getGlobalProperty("byePuzz", false)
                        && Game.player.gameMode < 2) {
                    Game.player.gameMode = Game.GM_PUZZLE;
                    showWindow(WND_NEWMODE);
                }
            }
            // Passing bonus cell 4 for the first time moves the view to page 1, which that same
            // pass opens in selectTab and init.
            if(bonusCell == 4 && bonusLevelTime[bonusCell] < 0) {
                tab = 1;
            }
            // Bonus results are only a passed flag, so 0 is stored whatever the play time; the
            // time goes only to award 10.
            bonusLevelTime[bonusCell] = 0;
            awardParam[0] = bonusLevel.gameTime;
            Awards.checkAward(10, awardParam);
            bonusLevel = null;
            bonusLevelData = null;
            Game.saveGame();
        }
        if(forceContinue) {
            continueGame();
        } else {
            // Layout is built once, when touch is still null, so later calls only reset the Loader
            // and frame styles.
            loadData();
            updateCursorPoints();
            // A game in progress, live or still as saved bytes, is offered through WND_CONTINUE,
            // whose answer goes to continueGame or killGame.
            if(match3 != null || match3Data != null){
                showWindow(WND_CONTINUE);
            } else if (bonusLevel != null || bonusLevelData != null) {
                showWindow(WND_CONTINUE);
            }
            Game.playMusic(Game.MUSIC_MAP);
        }
    }

    private void loadData() {
        Loader.init("/b.l", 3);
        if(touch == null) {
            touch = Loader.getAnimationRect(0, Game.stageTouch);
            // Button 0 is moved to the bottom-right corner and button 1 to the bottom-left, each
            // keeping its width and height.
            touch[0][0] = Width - (touch[0][2] - touch[0][0]);
            touch[0][1] = Height - (touch[0][3] - touch[0][1]);
            touch[0][3] = Height;
            touch[0][2] = Width;
            touch[1][0] = 0;
            touch[1][1] = Height - (touch[1][3] - touch[1][1]);
            touch[1][3] = Height;
            // Rects from index 2 on are shifted down by correctStageY, and by 10 less on stage 10
            // with a 360-pixel screen in puzzle mode.
            if(dConst.STAGE == 10 && GameView.Height == 360 && mode == Game.GM_PUZZLE) {
                GameUtil.correctRects(touch, 2, 0, Game.correctStageY - 10);
            } else {
                GameUtil.correctRects(touch, 2, 0, Game.correctStageY);
            }

            row = Loader.getAnimationRect(1, 1);
            // Centres the row: rowX = (Width - rowWidth) / 2.
            rowX = Width - row[0][2];
            rowX >>= 1;
            rowH = row[0][3];
            int rowMaskCellNum;
            int cellRects[][];
            // With bonus levels in quest mode each row has a ninth cell and uses a different rect
            // set.
            if(mode == Game.GM_QUEST && Game.isBonusEnable) {
                rowMaskCellNum = 8 + 1;
                cellRects = Loader.getAnimationRect(1, 0);
            } else {
                rowMaskCellNum = 8;
                cellRects = Loader.getAnimationRect(1, 2);
            }
            mask = new int[45][4];
            // Rows start at the bottom edge of the tab strip (touch[2]) and go down by rowH each.
            int y = touch[2][3];
            int n = 0;
            for(int j = 0; j < 5; j++) {
                for(int i = 0; i < rowMaskCellNum; i++) {
                    // the ninth cell of a row is the bonus level, kept after the 40 ordinary cells
                    int cell = n;
                    // The ninth cell of row j goes to mask[40 + j] while ordinary cells keep a
                    // running index n, e.g. row 2's bonus cell is mask[42] and its first ordinary
                    // cell is mask[16].
                    if(i == 8) cell = 40 + j;
                    else n++;
                    mask[cell][0] = rowX + cellRects[i][0];
                    mask[cell][1] = y + cellRects[i][1];
                    mask[cell][2] = rowX + cellRects[i][2];
                    mask[cell][3] = y + cellRects[i][3];
                }
                y += rowH;
            }
        }
        Loader.setFrameStyle(3);
        Loader.setFrameStyle(1, 7);
    }

    public void paintUI() {
        // Nothing is drawn while the map is only passing through to resume a game.
        if(forceContinue) return;
        if (dConst.STAGE == 12) {
            if (GameView.Height > 600) {
                if (Game.backImg != null) {
                    Loader.drawImage(Game.backImg, 0, 0, 0);
                }
            }
        }

        if (dConst.var(108) == 1) {
            Loader.drawImage(Game.backImg, 0, 0, 0);
        }
        Loader.drawAnimation(6, Game.stageTouch, 0, 0);
        int i, ind = 0, py, firstOpenedLev, x;
        if(Game.gameMode == Game.GM_QUEST) {
            // Tab strip frame equals the page index.
            Loader.drawAnimation(2, tab, touch[2][0], touch[2][1]);
            py = touch[5][1];

            // With var(41) == 0 three labelled tabs are drawn, with lock frame 22 over any closed
            // one; otherwise one caption for the current page and arrows to its neighbours.
            if (dConst.var(41) == 0) {
                if (!Game.isCheatMode) {
                    if (Game.isBonusEnable) {
                        if (bonusLevelTime[4] < 0) {
                            // With bonus levels the second tab locks on bonusLevelTime[4] rather
                            // than on level 40.
                            Loader.drawAnimation(2, 22, touch[3][0], touch[3][1]);
                        }
                    } else if (level < 40) {
                        Loader.drawAnimation(2, 22, touch[3][0], touch[3][1]);
                    }
                    if (level < 80) {
                        Loader.drawAnimation(2, 22, touch[4][0], touch[4][1]);
                    }
                }


                for (i = 0; i < 3; i++) {
                    x = touch[2 + i][0] + ((touch[2 + i][2] - touch[2 + i][0]) >> 1);
                    Game.imgFnt[1].drawString(StringManager.getProperty("T" + (106 + i)), x, py, 1);
                }
            } else {
                x = touch[2][0] + ((touch[2][2] - touch[2][0]) >> 1);

                Game.imgFnt[1].drawString(StringManager.getProperty("T" + (106 + tab)), x, py, 1);
                int frw = 0;
                if ((Game.isTouch || cursorPos == 0) && level >= 40) {
                    // Arrow wobble: var(43) scaled by a sine table entry / 1024 and moved through
                    // by frame; it runs when touch input is used or the cursor is on point 0, and
                    // only once level >= 40.
                    frw = dConst.var(43) * dConst.sin[frame % dConst.sin.length] / 1024;
                }
                boolean drawPrevArrow = false;
                boolean drawNextArrow = false;

                switch (tab) {
                    case 0:
                        if (level >= 40) {
                            drawNextArrow = true;
                        }
                        break;
                    case 1:
                        if (level >= 80) {
                            drawPrevArrow = true;
                            drawNextArrow = true;
                        } else {
                            drawPrevArrow = true;
                        }
                        break;
                    case 2:
                        drawPrevArrow = true;
                        break;
                }
                if (drawPrevArrow) {
                    Loader.drawAnimation(2, 23, touch[6][0] - frw, touch[6][1]);
                }
                if (drawNextArrow) {
                    Loader.drawAnimation(2, 24, touch[7][0] + frw, touch[7][1]);
                }
            }
        }
        firstOpenedLev = 0;
        switch(tab) {
            case 1:
                firstOpenedLev = 40;
                break;
            case 2:
                firstOpenedLev = 80;
                break;
        }
        int rowY = touch[2][3];
        int cellLevel = firstOpenedLev;
        int n = 0;
        for(int j = 0; j < 5; j++) {
            py = rowY;
            x = rowX;
            // Row background frame 3 or 4. On quest page 0 with bonus levels a row counts as done
            // when its bonus level is passed; otherwise row j counts when (level - firstOpenedLev)
            // / 8 > j, e.g. level 20 on page 0 marks rows 0 and 1.
            Loader.drawAnimation(2, (Game.isCheatMode || (tab == 0 &&mode == Game.GM_QUEST && Game.isBonusEnable ? bonusLevelTime[j] >= 0 : ((level - firstOpenedLev)/8) > j) ? 1 : 0) + 3, x, py);
            Loader.drawAnimation(2, j + 5, x, py);
            for(i = 0; i < 8; i++) {
                if(enabled(cellLevel)) {
                    // Cell frame: 11 for an open level with no result, 12 + best result (12, 13,
                    // 14) once passed, 10 when locked.
                    ind = levelTime[cellLevel];
                    if(ind < 0) ind = 11;
                    else ind +=12;
                    Loader.drawAnimation(2, ind, mask[n][0], mask[n][1]);
                } else Loader.drawAnimation(2, 10, mask[n][0], mask[n][1]);
                n++;
                if(tab > 0 && i == 8 && mode == Game.GM_QUEST) {}
                else cellLevel++;
            }
            // Bonus column: frame 15 + j when the row's bonus cell is open, with overlay 21 once
            // passed, else lock frame 20.
            if(tab == 0 &&mode == Game.GM_QUEST && Game.isBonusEnable) {
                if((level >> 3) > j) {
                    Loader.drawAnimation(2, 15 + j, x, py);
                    if(bonusLevelTime[j] >= 0) Loader.drawAnimation(2, 21, x, py);
                } else Loader.drawAnimation(2, 20, x, py);
            }
            rowY += rowH;
        }
        if (!Game.isTouch && !hideCursor) {
            // The cursor blinks between frames 0 and 1 of animation 8; it is hidden for touch
            // input and while a window is up.
            ind = (frame >> frameDiv >> 1) & 1;
            int[] p = cursorPoints[cursorPos];
            Loader.drawAnimation(8, ind, p[0], p[1]);
        }
        // Town button (quest only) and pause button are drawn pressed while their touch rect is
        // held.
        if(mode == Game.GM_QUEST) Loader.drawAnimation(5, selected == 1? 1: 0, touch[1][0], touch[1][1]);
        Loader.drawAnimation(4, selected == 0? 1: 0, touch[0][0], touch[0][1]);
    }
    /**
     * The arguments are not used; the town button is drawn at its own touch rect.
     */
    public void paintTownButt(int x, int y) {
        Loader.drawAnimation(5, 0, touch[1][0], touch[1][1]);
    }

    /**
     * The parameter is an absolute level index while this.level is the progress limit. Only page 0
     * treats 40..44 as bonus cells; other pages test the level alone.
     */
    private boolean enabled(int level) {
        switch(tab) {
            case 0:
                if(level >= 40) {
                    // Operator precedence makes this (level - 39) << 3: bonus cell 41 needs
                    // this.level >= 16, the same rule as level >> 3 > 1 in updateCursorPoints.
                    if(level -40 + 1 << 3 <= this.level && Game.isBonusEnable) return true;
                    else return false;
                }
                if(level > this.level) { return false;}

                if(((level == 8) || (level == 16) || (level == 24) || (level == 32)) && mode == Game.GM_QUEST) {
                    // The first cell of rows 1..4 also waits for the bonus level of the row above:
                    // level 16 needs bonusLevelTime[1] >= 0.
                    if(!Game.isCheatMode && Game.isBonusEnable) return bonusLevelTime[(level >> 3) - 1] >= 0;
                    else return true;
                }
                break;
            default:
                if(level > this.level) return false;
                break;
        }
        return true;
    }
    /**
     * Page 0 is always allowed; page 1 needs level >= 40 and bonus cell 4 passed (or cheat mode or
     * no bonus levels); page 2 needs level >= 80. A refused request leaves tab as it was.
     */
    private void selectTab(int tab){
        if(tab == 0) this.tab = tab;
        if(tab == 1 && level >= 40 && (bonusLevelTime[4] >= 0 || Game.isCheatMode || !Game.isBonusEnable)) {
            this.tab = tab;
        } else if(tab == 2 && level >= 80) this.tab= tab;

        if(!Game.isTouch) {
            // Key input rebuilds the points for the new page, then puts the cursor on the arrow
            // point (0) or on the first cell (3).
            updateCursorPoints();
            if (dConst.var(41) == 1) {
                cursorPos = 0;
            } else {
                cursorPos = 3;
            }
        }
    }

    public void process() {
        // Synchronization runs over frames: step 0 shows WND_SYNC (unless GameView.netWND reports
        // it) and advances, step 1 only advances, and step 2 resets to -1 and runs the action
        // chosen by kudaPosleGdite. While it runs, input requests wait and frame does not advance.
        if(synchronizeStep >= 0) {
            //--- WAITING message and WINDOW for synchronization
            Window.animate = false;
            if(synchronizeStep == 0) {
                if ( !GameView.netWND( WND_SYNC ) )
                {
                    showWindow(WND_SYNC);
                }
                synchronizeStep++;
            } else if(synchronizeStep >= 2) {
                synchronizeStep = -1;
                // Window animation is turned off while waiting and restored from var(78)
                // afterwards.
                Window.animate = dConst.var(78) == 1;
                if(kudaPosleGdite == 1) {
                    Game.neNadoVMenu = true;
                    nError = 0;
                    // The code returned by proEr14 picks the "er"+code message shown in
                    // WND_ERR_YCR; neNadoVMenu is set only around this call and the window.
                    nError = Game.proEr14( nError );



                    Window wnd = new Window( this, Width >> 1, Height/3, StringManager.getProperty("T502"), StringManager.getProperty("er"+nError), new int[]{104}, WND_ERR_YCR );
                    GameView.closeModal();
                    GameView.showModal(wnd);

                    Game.neNadoVMenu = false;
                }
                    else if(kudaPosleGdite == 2) {
                        Game.neNadoVMenu = true;
                        nError = 0;
                        nError = Game.proEr14( nError );
                        // Action 2 can start another synchronization: code 9191 goes on to action
                        // 3 and code 0 to action 5, each from step 0 again; any other code shows
                        // the error window.
                        if(nError == 9191 ) {
                            synchronizeStep = 0;
                            kudaPosleGdite = 3;
                            return;
                        }

                        if(nError == 0)
                        {
                            synchronizeStep = 0;
                            kudaPosleGdite = 5;
                            return;
                        }
                        Window wnd = new Window( this, Width >> 1, Height/3, StringManager.getProperty("T502"), StringManager.getProperty("er"+nError), new int[]{104}, WND_ERR_YCR );
                        GameView.closeModal();
                        GameView.showModal(wnd);
                        Game.neNadoVMenu = false;
                    }
                        else if(kudaPosleGdite == 3) {
                            Game.neNadoVMenu = true;
                            nError = 0;
                            nError = Game.proEr14( nError );

                            Window wnd = new Window( this, Width >> 1, Height/3, StringManager.getProperty("T502"), StringManager.getProperty("er"+nError), new int[]{104}, WND_ERR_YCR );
                            GameView.closeModal();
                            GameView.showModal(wnd);

                            Game.neNadoVMenu = false;
                        }
                            else if(kudaPosleGdite == 4) {
                                Game.neNadoVMenu = true;
                                nError = 0;
                                nError = Game.proEr14( nError );
                                Window wnd = new Window( this, Width >> 1, Height/3, StringManager.getProperty("T502"), StringManager.getProperty("er"+nError), new int[]{104}, WND_ERR_YCR );
                                GameView.closeModal();
                                GameView.showModal(wnd);
                                Game.neNadoVMenu = false;
                            }
            else if(kudaPosleGdite == 5) {
                                Game.neNadoVMenu = true;
                                nError = 0;
                                nError = Game.proEr14( nError );
                                Window wnd = new Window( this, Width >> 1, Height/3, StringManager.getProperty("T502"), StringManager.getProperty("er"+nError), new int[]{104}, WND_ERR_YCR );
                                GameView.closeModal();
                                GameView.showModal(wnd);
                                Game.neNadoVMenu = false;
                            }
            }
            else { ++synchronizeStep; }
            return;
        }
        // The frame after a forced continue is skipped so that no stale input starts a game.
        if(forceContinue) {
            forceContinue = false;
            return;
        }
        if(toGame >= 0) {
            // Page 0 checks locks with enabled(); indices 40..44 are bonus cells and start without
            // the demo or building checks.
            if(mode == 0) {//classic
                if(tab == 0) {
                    if(enabled(toGame)) {
                        if(toGame >= 40) {
                            newGame(toGame);
                        } else {
                            // Demo limit: the TRLPL property capped at 10, plus 6, so lockGame is
                            // 6..16. Levels at or past it call AppCtrl.demoEnd(), and with ECAP in
                            // a demo build exactly lockGame pauses the game and drops the request.
                            int lockGame = StringManager.getProperty("TRLPL", 0);
                            if(lockGame > 10) lockGame = 10;
                            lockGame += 6;
                            if(toGame >= lockGame) AppCtrl.demoEnd();
                            if(Game.ECAP && AppCtrl.isDemoVersion()) {
                                if(toGame == lockGame) {
                                    released = -1;
                                    toGame = -1;
                                    Game.pauseGame();
                                    return;
                                }
                            }
                            buildingID = Levels.levels[toGame][12];
                            buildingLevel  = Levels.levels[toGame][13];
                            // A negative building id means no town requirement; otherwise the
                            // building must be at least buildingLevel or the dependence window
                            // opens.
                            if (buildingID >= 0) {
                                if(Game.town.getItemLevel(buildingID) >= buildingLevel){
                                    newGame(toGame);
                                } else {
                                    showWindow(WND_DEPENDENCE);
                                }
                            } else {
                                newGame(toGame);
                            }
                        }
                    }
                } else {
                    // On pages 1 and 2 the page-relative cell becomes absolute: page 1 cell 5 is
                    // level 45, playable if <= level.
                    if(toGame + tab * 40 <= level) {
                        newGame(toGame += tab * 40);
                    }
                }
            } else if(mode == Game.GM_PUZZLE) {
                if(toGame <= level) {
                    newGame(toGame);
                }
            }
            // Each request is handled once, whether or not a game started.
            toGame = -1;
        }
        // released is kept for one frame only.
        released = -1;
        frame++;
    }

    private void newGame(int to) {
        currentLevel = to;
        // Old game objects are dropped before the new one is made, so at most one of match3 and
        // bonusLevel is set.
        match3 = null;
        bonusLevel = null;
        // Asks the VM to collect the old game before the new one is allocated.
        System.gc();
        GameScreen newGame;
        if(tab == 0) {
            if(currentLevel < 40) {
                match3 = new Match3(Game.town,  this.currentLevel);
                newGame = match3;
            } else {
                // cell index -> bonus level number
                int bl = currentLevel - 40;
                switch(bl) {
                    case 0: bl = 4; break;
                    case 1: bl = 2; break;
                    case 2: bl = 3; break;
                    case 3: bl = 1; break;
                    case 4: bl = 0; break;
                }
                newGame = bonusLevel = new BonusLevel(bl);
            }
        } else {
            match3 = new Match3(Game.town,  this.currentLevel);
            newGame = match3;
        }

        GameView.setCurrent(newGame);
    }

    private void continueGame() {
        // Priority: live match3, then a Match3 rebuilt from saved bytes, then a live bonus level,
        // then one rebuilt from its bytes; with none of them nothing changes.
        if(match3 != null) GameView.setCurrent(match3);
        else if(match3Data != null) GameView.setCurrent(match3 = new Match3(Game.town, match3Data));
        else if(bonusLevel != null) GameView.setCurrent(bonusLevel);
        else if(bonusLevelData != null) GameView.setCurrent(bonusLevel = new BonusLevel(bonusLevelData));
    }

    /**
     * Drops any game in progress and saves so that it is not offered again.
     */
    public void killGame() {
        match3 = null;
        match3Data = null;
        bonusLevel = null;
        bonusLevelData = null;

        Game.saveGame();
    }

    public void keyPressed(int key) {

        key = Gamelet.gameView.convertKey(key);
        // KEY_SOFTLEFT (town) works only in classic mode; KEY_BACK always returns to the menu.
        if(key == GameView.KEY_SOFTLEFT) {
            if (mode == Game.GM_QUEST) {
                Game.vibrate();
                Town.nadoPokaz++;
                GameView.setCurrent(Game.town);
            }
        } else if(key == GameView.KEY_BACK) {
            Game.vibrate();
            MainMenu.numMenu = MainMenu.MENU_MAIN;
            GameView.setCurrent(Game.menu);
        } else if (key == GameView.KEY_SELECT) {
            Game.vibrate();
            // On tab points in the three-tab layout SELECT switches page; otherwise the slot
            // becomes a cell, e.g. slot 45 gives 42, bonus cell 2 on page 0. In the arrow layout
            // slots 0..2 give a negative toGame, which process ignores.
            if (cursorPos < 3 && dConst.var(41) != 1) {
                selectTab(cursorPos);
            } else {
                toGame = cursorPos - 3;
            }
        } else if(key == GameView.KEY_LEFT || key == GameView.KEY_RIGHT || key == GameView.KEY_UP || key == GameView.KEY_DOWN) {
            // Arrow layout: on point 0, LEFT and RIGHT turn the page and DOWN moves into the
            // cells.
            if(dConst.var(41) == 1) {
                if(cursorPos == 0) {
                    if(key == GameView.KEY_LEFT && tab > 0) {
                        selectTab(tab - 1);
                        return;
                    }
                    if(key == GameView.KEY_RIGHT && tab < 2) {
                        selectTab(tab + 1);
                        return;
                    }
                    if  (key == GameView.KEY_DOWN) {
                        cursorPos = GameUtil.getNearPoint(cursorPos, key, cursorPoints, new int[] {1, 1, 1, 1});
                        // If moving away from tab point 0 leaves the cursor there, a second move
                        // with KEY_LEFT is tried.
                        if (cursorPos == 0) {
                            cursorPos = GameUtil.getNearPoint(cursorPos, GameView.KEY_LEFT, cursorPoints, new int[] {1, 1, 1, 1});
                        }
                    }
                } else if (cursorPos > 2 && cursorPos < 11 && key == GameView.KEY_UP) {
                    if (Game.gameMode == Game.GM_QUEST) {
                        cursorPos = 0;
                    }
                } else {
                    cursorPos = GameUtil.getNearPoint(cursorPos, key, cursorPoints, new int[] {1, 1, 1, 1});
                }
                return;
            } else if (dConst.STAGE == 6) {
                if (cursorPos <= 2) {
                    if (key == GameView.KEY_DOWN) {
                        cursorPos = 3;
                    } else if (key == GameView.KEY_RIGHT) {
                        if (cursorPos == 0 && level >= 40) {
                            cursorPos = 1;
                        } else if (cursorPos == 1 && level >= 80) {
                            cursorPos = 2;
                        }
                    } else if (key == GameView.KEY_LEFT) {
                        if (cursorPos > 0) {
                            cursorPos--;
                        }
                    }
                } else if (cursorPos <= 10 && key == GameView.KEY_UP) {
                    // UP from the first row lands on the current page's tab button.
                    cursorPos = tab;
                } else {
                    cursorPos = GameUtil.getNearPoint(cursorPos, key, cursorPoints, new int[] {1, 1, 1, 1});
                }
            } else {
                cursorPos = GameUtil.getNearPoint(cursorPos, key, cursorPoints, new int[] {1, 1, 1, 1});
            }
        }

    }

    public void pointerPressed(int x, int y) {
        // Cells are tested first; a hit on indices 40..44 is dropped on pages 1 and 2, where no
        // bonus cells are shown.
        toGame = Loader.downTouch(mask, x, y);
        if(tab > 0 && toGame >= 40) toGame = -1;
        // Only when no cell was hit are the buttons tested.
        if(toGame < 0) selected = Loader.downTouch(touch, x, y);
        if(selected >= 0) Game.vibrate();
        if(selected >= 0) Game.playSound(Game.SOUND_CLICK);
        if (dConst.var(41) == 0) {
            // In the tabbed layout hit 5 counts as 2 (the first tab); hits 2..4 pick pages 0..2 in
            // quest mode, and selected is cleared so the release does not act on it.
            if (selected == 5) {
                selected = 2;
            }
            if (((selected > 1) && (Game.gameMode == Game.GM_QUEST))) {
                int tab = selected - 2;
                selected = -1;
                selectTab(tab);
            }
        } else if (selected == 6 && dConst.var(41) == 1) {
            selectTab(tab - 1);
        } else if (selected == 7 && dConst.var(41) == 1) {
            selectTab(tab + 1);
        }
    }

    public void pointerReleased(int x, int y) {
        // A release acts only when it ends on the same button it started on: 0 pauses, 1 opens the
        // town in quest mode.
        released = Loader.downTouch(touch, x, y);
        if(released != selected) released = -1;
        if(released == 0) Game.pauseGame();
        else if(released == 1 && mode == Game.GM_QUEST) {
            Town.nadoPokaz++;
            GameView.setCurrent(Game.town);
        }
        selected = -1;
    }

    private void showWindow(int wndID) {
        // The cursor stays hidden until modalResult clears the flag.
        hideCursor = true;
        Window wnd;
        switch(wndID){
            case WND_NEWMODE:
                wnd = new Window( this, Width >> 1, Height/3, StringManager.getProperty("T102"), StringManager.getProperty("T103"), new int[]{104}, wndID );
                break;
            case WND_CONTINUE:
                wnd = new Window( this, Width >> 1, Height/3, StringManager.getProperty("T112"), StringManager.getProperty("T113"), new int[]{14, 15}, wndID );
                break;
            case WND_DEPENDENCE:
                wnd = new DependenceWnd( this, dConst.var(52), dConst.var(53), buildingID, buildingLevel, 1, wndID);
                break;
            case WND_SYNC:
                // The sync window is shown non-modal on top and returns early, so it is not passed
                // to showModal; unknown ids show nothing.
                wnd = new Window( this,
                        dConst.var( 101 ),
                        Height >> 2,
                        StringManager.getProperty( "T502" ), //- caption
                        StringManager.getProperty( "T314" ), //- text
                        0,
                        wndID );
                GameView.show( wnd, GameView.WM_STAY_ON_TOP );
                return;
            default :
                return;
        }
        GameView.showModal(wnd);
    }

    public void modalResult(Window wnd, int result) {
        // toGame is cleared so that input made while the window was up does not start a level.
        toGame = -1;
        hideCursor = false;
        int id = wnd.ID;
        GameView.closeModal();
        // The first switch answers the game dialogs; the second carries on the server dialogs,
        // each ending by opening another window or setting synchronizeStep = 0 with an action for
        // process().
        switch (id) {
            case WND_CONTINUE:
                if (result == 0) {
                    continueGame();
                } else {
                    killGame();
                }
                break;
            case WND_DEPENDENCE:
                // The dependence window shows lesson 10 while it is unseen and the quest level is
                // below 18; otherwise quest mode goes to the town with Town.nadoPokaz reset to 0.
                if (Game.lessons[10] == 0 && Game.questLevel < 18) {
                    showLesson(10);
                } else if (mode == Game.GM_QUEST) {
                    Town.nadoPokaz = 0;
                    GameView.setCurrent(Game.town);
                }
                break;
        }
        switch(id) {
            case WND_HINT:
                // The lesson is marked seen, so showLesson will not show it again.
                Game.lessons[currentLesson] = 1;
                currentLesson = -1;
                if(result == 110 && mode == Game.GM_QUEST) {
                    Town.nadoPokaz++;
                    GameView.setCurrent(Game.town);
                }
                break;
            case WND_SEND_RESULT:
                if(result == 0)
                {
                    // Unregistered players are first asked to register (WND_VIP_REG); registered
                    // ones go straight to synchronization action 1.
                    if ( ! Game.player.isReg )
                    {
                        GameView.showModal( new Window( this, Width >> 1, Height/3, StringManager.getProperty("T502"),
                                StringManager.getProperty("T514"), new int[]{14, 15}, WND_VIP_REG ));
                    }
                    else {	synchronizeStep = 0; kudaPosleGdite = 1;		}
                }break;
            case WND_VIP_REG:
                if ( result ==  0 )
                {
                    synchronizeStep = 0;
                    kudaPosleGdite = 2;
                }
                else if ( result == 1 )
                {
                    synchronizeStep = 0;
                    kudaPosleGdite = 3;
                }
                break;
            case WND_ERR_YCR:
                if ( result ==  0 )
                {
                    // Only error 202 for a registered player leads on to WND_XOTITE_SINX, whose
                    // confirmation starts action 4.
                    if ( Game.player.isReg && nError == 202 )
                    {
                        GameView.showModal(new Window( this, Width >> 1, Height/3, StringManager.getProperty("T502"),
                                StringManager.getProperty("T522"), new int[]{14, 15}, WND_XOTITE_SINX));
                    }
                }
                break;
            case WND_XOTITE_SINX:
                if ( result == 0 )
                {
                    synchronizeStep = 0;
                    kudaPosleGdite = 4;
                }
                break;
        }
    }

    private void showLesson(int lesson) {
        // No hint while paused; currentLesson is then left unchanged.
        if(Game.paused) return;
        currentLesson = lesson;
        if(lesson == 10 && Game.lessons[10] == 0) {
            // The hint points at the centre of the town button (touch[1]).
            int x = touch[1][0] + (touch[1][2] - touch[1][0]) / 2,
                    y = touch[1][1] + (touch[1][3] - touch[1][1]) / 2;
            Window hint = new HintWnd(this, x, y, dConst.var(95), dConst.var(96), Game.lessonsText[lesson], 9, -1, null, null, WND_HINT);
            hint.setScenePict(110);
            GameView.showModal(hint);
        }
    }

    public void otmenaHint()
    {
        // Clears the pending lesson without marking it seen, so it can be shown again.
        currentLesson = -1;
    }
}

package com.jalrorel.game.montezuma2;

/**
 * Screen for one match-3 level. It holds the board (mb), the clock, the crystal bar, the score,
 * the totems and a queue of timed tasks. One constructor starts a level from the level tables; the
 * other restores a level saved by getData().
 */
public class Match3 extends GameScreen implements Golovo {

    public static final int TASK_NONE = -1;
    public static final int TASK_ADD_CRYSTAL = 0;
    public static final int TASK_MOVE_TOTEM = 1;
    public static final int TASK_SHOW_LEVEL = 2;
    public static final int TASK_SHOW_AWARD = 3;
    public static final int TASK_SHOW_TEXT = 4;
    public static final int TASK_SHOW_SCORE = 5;
    public static final int TASK_EXPLOSION = 6;
    public static final int TASK_DETONATION = 7;
    public static final int TASK_FIREPOST = 8;
    public static final int TASK_SOLIDARITY = 9;
    public static final int TASK_DEC_TIME = 10;
    public static final int TASK_FLY_BONUS = 11;
    public static final int TASK_FLY_SNAKE = 12;
    public static final int TASK_CHANGE_ITEM = 13;
    public static final int TASK_FIREBALL = 14;
    private static final int TASK_SIZE = 20;
    public static final int TT_LEVEL = 0;
    public static final int TT_COMBO = 1;
    public static final int TT_SUPERMODE = 2;
    public static final int TT_NOMOVES = 3;
    private static final int WND_REPLAY = 1;
    private static final int WND_MENU = 2;
    private static final int WND_HINT = 3;
    private static final int WND_XOTITE_SINX = 8;
    private static final int WND_ERR_YCR = 7;
    private static final int WND_SEND_RESULT = 5;
    private static final int WND_VIP_REG = 6;
    private static final int WND_SYNC = 10;
    private static final int WND_RESULTS = 0;
    private int synchronizeStep = -1;
    private int kudaPosleGdite = 0;
    private final int comboTimeMax = 1100;
    private int mixCount = 2;
    private int hintFreeCount = 2;
    public static int proigr = -1;
    private static final int MAX_TASK = 200;
    public static int puzzLevel;
    public static int forPokazPuzz;
    private static int nError;
    private int superProgressInc = 5;
    private int hintCount;
    private int hintInterval;
    private int[] currentTask;
    private int currentTotem;
    private int taskN;
    private int gameTimeTotal;
    Match3Solution match3;
    public String levelString;
    public String timeString;
    private int superProgress;
    private boolean superMode;
    private int gameFieldX;
    private int gameFieldY;
    private int millis;
    private int minutes;
    private int seconds;
    public int gameTime;
    public int score;
    private int textFrameWidth;
    private int textFrameHeight;
    private long deltaT;
    private static boolean updateBackground;
    private Image clockBuf;
    private int[] rgbBuf;
    private int clockX;
    private int clockY;
    private int clockW;
    private int clockH;
    public int clockCenterX;
    public int clockCenterY;
    private int menuButtonX;
    private int menuButtonY;
    private int scoreX;
    private int scoreY;
    private String scoreString;
    private String crystalsCountString;
    private int crystalText1X;
    private int crystalText1Y;
    private int crystalText2X;
    private int crystalText2Y;
    public int maxCrystals;
    private String maxCrystalsString;
    private int[][] task;
    private int[][] taskTmp;
    public int boardWidth;
    private int itemSize;
    public int bonusSize;
    private int bonusOffs;
    private int explosionOffs;
    private int lightingOffs;
    public int boardX;
    public int boardY;
    private int combo;
    private int comboCrystals;
    private int comboItems;
    private int comboBonus;
    private int comboFrozen;
    public long comboTime;
    private int totemCombination;
    private boolean comboStart;
    private int scoreTmp;
    private int scoreAdd;
    private int frame;
    private int cursorFrame;
    private int crystalBarX;
    private int crystalBarY;
    private int crystalBarH;
    private int crystalBarMax;
    private int crystalBarCurH;
    private int crystalBarSpeed;
    private boolean checkCombo;
    public int bestCombo;
    private int hintTime;
    private int hintIntervalMax;
    private int goldTime;
    private int silverTime;
    public int level;
    public int gold;
    private int clockType;
    private int cursorX;
    private int cursorY;
    public int boardTouch;
    public int usedBonus;
    public static boolean nadoXodit = false;
    public int mask;
    public int usedTotem;
    public int globalScore;
    private int curSound;
    private int curMusic;
    private int superAdd;
    public int destroyed;
    public int endGame;
    public int moves;
    private boolean newLevel;
    private boolean showAward;
    private boolean showLevelNumber;
    public static int cTime = 0;
    public static int sTime[] = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private int superBarW;
    public int crystals;
    private int crystalsCount;
    private int crystalBlockX;
    private int crystalBlockY;
    public int totemX;
    public int totemY;
    private int[][] totemTouch;
    private int superBarX;
    private int superBarY;
    private int superBarH;
    public int totemShakeX;
    public int totemShakeY;
    public int[] hintButton;
    private int dust_out_speed;
    private boolean autoHint;
    public static int nomXod = -1;
    public static int kadrXod = -1;
    private static int iii = 0;
    private boolean forbidTotem;

    private static final int lessonCheckTimeMax = 500;
    public int minMoves;
    private int oldX;
    private int oldY;

    private byte awards[];
    private int[] awardParam = new int[10];
    private boolean[] hideTotem = new boolean[7];

    public int itemNum;
    public int itemList[] = new int[8];
    public int bonusNum;
    public int bonusList[] = new int[6];
    public int[][] totemPos;
    private int[] tmpList = new int[64];

    private int frameDiv = 1;
    private int hint = -1;
    private int[] pathX = {5, 10, 15, 20, 25, 30, 35, 40, 45, 50};
    private int[] pathY = {5, 10, 15, 20, 25, 30, 35, 40, 45, 50};
    private int[][] path = new int[16][10];
    public int currentLesson = -1;
    public Town town;

    private Match3Board mb;
    /**
     * Column 15 of the level row indexes both Levels.levelsData and Levels.bonusData. A negative
     * value means the level has no preset layout, so the board is built with null data. level is
     * used without clamping here, so it must be a valid row of Levels.levels.
     */
    private void initBoard() {
        int i = Levels.levels[level][15];
        if (i >= 0) {
            // One slot per cell of the 8x8 board; -1 marks a cell with no bonus.
            byte bonus[] = new byte[64];
            for (int j = 0; j < bonus.length; j++) {
                bonus[j] = -1;
            }
            // pairs of (cell = row << 3 | col, bonus id)
            byte bonusmap[] = Levels.bonusData[i];
            if (bonusmap != null) {
                // An odd trailing byte is ignored. Example: cell byte 19 gives row 2, col 3, which
                // is slot 19.
                int cnt = bonusmap.length >> 1;
                for (int j = 0; j < cnt; j++) {
                    int index = j << 1;
                    int pos = bonusmap[index];
                    int col = pos & 7;
                    int row = pos >> 3;
                    bonus[row * 8 + col] = bonusmap[index + 1];
                }
            }

            mb = new Match3Board(this, level, Levels.levelsData[i], bonus, Game.gameMode == 2);
        } else {
            mb = new Match3Board(this, level, null, null, false);
        }
    }

    /**
     * Same decoding as initBoard, but the index from column 15 is not checked. It must be
     * non-negative, or the bonusData lookup throws.
     */
    private void reinitBoard() {
        int i = Levels.levels[level][15];
        byte bonus[] = new byte[64];
        for (int j = 0; j < bonus.length; j++) {
            bonus[j] = -1;
        }
        byte bonusmap[] = Levels.bonusData[i];
        if (bonusmap != null) {
            int cnt = bonusmap.length >> 1;
            for (int j = 0; j < cnt; j++) {
                int index = j << 1;
                int pos = bonusmap[index];
                int col = pos & 7;
                int row = pos >> 3;
                bonus[row * 8 + col] = bonusmap[index + 1];
            }
        }

        mb.reinit(level, Levels.levelsData[i], bonus, Game.gameMode == 2);
    }

    private int lessonCheckTime = lessonCheckTimeMax;
    private int[] music = {2, 3, 4};

    /**
     * The write order and widths must match the byte[] constructor exactly: boolean, byte, byte,
     * short, board array, bonus array, short, byte, int. Narrowing casts drop high bits, so
     * mixCount and level must fit a byte and crystals must fit a short to survive a round trip.
     */
    public byte[] getData() {
        DataBuffer db = new DataBuffer(516);
        db.write(mb.steelShield);
        db.write((byte) mixCount);
        db.write((byte) level);
        db.write((short) crystals);
        db.write(mb.boardState);
        db.write(mb.bonusState);
        db.write((short) minutes);
        db.write((byte) seconds);
        db.write(score);
        return db.getData();
    }

    public Match3(Town t, int lvl) {
        egoKod = "Match3";
        town = t;
        boardTouch = -8;
        level = lvl;

        // Levels past the end of the table reuse the last row.
        int _level = level >= Levels.levels.length ? Levels.levels.length - 1 : level;

        dust_out_speed = Levels.levels[_level][11];

        initBoard();

        updateTimeString();

        // checkAward reads awardParam, so slot 0 is reset to 0 before each call.
        awardParam[0] = 0;
        Awards.checkAward(5, awardParam);
        awardParam[0] = 0;
        Awards.checkAward(16, awardParam);
    }

    public Match3(Town t, byte[] data) {
        egoKod = "Match3";
        town = t;
        boardTouch = -8;

        DataBuffer db = new DataBuffer(data);

        // Reads follow getData() field for field. Reordering either side corrupts every later
        // field.
        boolean booster = db.readBoolean();

        mixCount = db.read();

        level = db.read();

        // The bar's shown count starts at the saved crystal total, not at zero.
        crystalsCount = crystals = db.readShort();

        // Levels past the end of the table reuse the last row for table lookups. The board gets
        // this clamped index, while level keeps the saved value.
        int _level = level >= Levels.levels.length ? Levels.levels.length - 1 : level;

        dust_out_speed = Levels.levels[_level][11];

        byte[] boardState = db.readArray();

        byte[] bonusState = db.readArray();

        mb = new Match3Board(this, _level, boardState, bonusState, false);

        mb.steelShield = booster;

        minutes = db.readShort();
        seconds = db.readByte();

        // Seconds of play restored from the saved minutes and seconds. Example: 3 and 25 give 205.
        gameTime = minutes * 60 + (byte) seconds;

        score = db.readInt();

        updateTimeString();
    }

    @Override
    public void init() {
        curMusic = curSound = -1;

        // Mode 1 runs past the table. Each level beyond the last row needs one more crystal than
        // that row. Example: with 50 rows, level 52 needs row 49's count plus 3.
        if (Game.gameMode == 1) {
            int _level = level;
            if (_level > Levels.levels.length - 1) {
                _level = Levels.levels.length - 1;
            }
            maxCrystals = Levels.levels[_level][0];
            if (level > _level) {
                maxCrystals += level - _level;
            }

            // Medal times in seconds from minute and second columns. Example: 2 and 30 give 150.
            goldTime = Levels.levels[_level][4] * 60 + Levels.levels[_level][5];
            silverTime = Levels.levels[_level][7] * 60 + Levels.levels[_level][8];
        } else {
            maxCrystals = Levels.levels[level][0];
            goldTime = Levels.levels[level][4] * 60 + Levels.levels[level][5];
            silverTime = Levels.levels[level][7] * 60 + Levels.levels[level][8];
        }

        maxCrystalsString = Integer.toString(maxCrystals);

        int eA = 0;

        // upgrade[2] is a 1-based upgrade level; 0 means none and leaves eA at 0.
        if (town.upgrade[2] > 0) {
            eA = Town.upgradeParam[2][town.upgrade[2] - 1];
        }
        // eA is a percentage and integer division truncates. Example: 150 s with eA 20 gives 180
        // s, and 155 s gives 186 s.
        goldTime = goldTime + goldTime * eA / 100;
        silverTime = silverTime + silverTime * eA / 100;

        initClock();

        task = new int[MAX_TASK][];
        taskTmp = new int[MAX_TASK][];

        if (Game.gameMode == 1) {
            int _level = level;
            if (_level > Levels.levels.length - 1) {
                _level = Levels.levels.length - 1;
            }

            getItemList(_level);
        } else {
            getItemList(level);
        }

        int l = path.length;
        for (int k = 0; k < l; k++) {
            path[k][0] = -1;
        }

        currentTotem = -1;

        awards = new byte[Awards.awards.length];

        initScore();
        initBonus();

        showLevelNumber = true;

        newLevel = true;

        start();
    }

    /**
     * Lists, in id order, only the bonus types the town holds at least one of.
     */
    private void initBonus() {
        bonusNum = 0;
        for (int i = 0; i < 6; i++) {
            if (town.bonus[i] > 0) {
                bonusList[bonusNum++] = i;
            }
        }
    }

    /**
     * A set bit i in column 1 excludes item i from the level. Example: flags 5 (bits 0 and 2)
     * leave items 1, 3, 4, 5 and 6. At most 7 entries, so itemList's 8 slots suffice.
     */
    private void getItemList(int level) {
        int itemFlags = Levels.levels[level][1];
        itemNum = 0;
        for (int i = 0; i < 7; i++) {
            if ((itemFlags & 1) == 0) {
                itemList[itemNum++] = i;
            }
            itemFlags >>= 1;
        }
    }

    /**
     * The shown score is this level's score plus the mode's running total. Mode 1 starts that
     * total at 0; any other mode keeps the previous globalScore.
     */
    private void initScore() {
        if (Game.gameMode == 0) {
            globalScore = Game.questScore;
        } else if (Game.gameMode == 1) {
            globalScore = 0;
        } else if (Game.gameMode == 2) {
            globalScore = Game.puzzleScore;
        }

        scoreString = Integer.toString(score + globalScore);
    }

    /**
     * Scales the count to the bar length in pixels, truncating. Example: length 200, 7 of 20
     * crystals gives 70. maxCrystals must be non-zero, and init() must run before validate() calls
     * this.
     */
    private void initCrystalBar() {
        crystalBarH = crystalBarCurH = crystalBarMax * crystalsCount / maxCrystals;
        crystalsCountString = Integer.toString(crystalsCount);
    }

    @Override
    public void validate() {
        if (dConst.STAGE == 16 && (GameView.Width < 1280 || GameView.Height == 720) || dConst.STAGE == 12 && GameView.Height < 600) {
            Loader.init("/h.l", 5);
        } else {
            Loader.init("/e.l", 5);
        }

        updateBackground = true;

        // Layout is built only on the first validate(). Later calls, such as returning to this
        // screen, keep the rectangles, and the board is not refilled.
        if (touch == null) {
            if (Game.orientation == 0) {
                touch = Loader.getAnimationRect(0, dConst.STAGE == 16 && GameView.Width == 1280 && GameView.Height == 720 ? 0 : Game.stageTouch);
                if (dConst.STAGE == 12 && GameView.Height == 600) {
                    // Rectangles are x1, y1, x2, y2. Moving y1 and y2 by the same amount shifts a
                    // rectangle without resizing it.
                    touch[0][1] -= 20;
                    touch[2][1] -= 20;
                    touch[3][1] -= 20;
                    touch[7][1] -= 20;
                    touch[8][1] -= 20;
                    touch[0][3] -= 20;
                    touch[2][3] -= 20;
                    touch[3][3] -= 20;
                    touch[7][3] -= 20;
                    touch[8][3] -= 20;
                }
                if (dConst.STAGE == 12 && GameView.Height > 600) {
                    GameUtil.correctRects(touch, 0, 0, Game.correctStageY);
                }

                if (dConst.STAGE == 12 && GameView.Height < 600) {
                    // shift the layout up by the missing screen height
                    int dayw = 600 - GameView.Height;
                    touch[0][1] = touch[0][1] - dayw;
                    touch[0][3] = touch[0][3] - dayw;

                    touch[2][1] = touch[2][1] - dayw;
                    touch[2][3] = touch[2][3] - dayw;

                    touch[3][1] = touch[3][1] - dayw;
                    touch[3][3] = touch[3][3] - dayw;
                    touch[3][0] += 10;
                    touch[3][2] += 10;
                    touch[4][0] += 24;
                    touch[4][2] += 24;

                    touch[5][1] -= 40;
                    touch[5][3] -= 40;

                    // The clock rectangle (6) and its centre rectangle (9) always move together so
                    // the hands stay centred. Example: a top of 200 with dayw 120 would land at
                    // 80, so it is moved by 80 to land at 120.
                    if (touch[6][1] - dayw < 120) {
                        // keep the clock at least 120 pixels from the top
                        int clockShift = touch[6][1] - 120;
                        touch[6][1] -= clockShift;
                        touch[6][3] -= clockShift;
                        touch[9][1] -= clockShift;
                        touch[9][3] -= clockShift;
                    } else {
                        touch[6][1] = touch[6][1] - dayw;
                        touch[6][3] = touch[6][3] - dayw;
                        touch[9][1] = touch[9][1] - dayw;
                        touch[9][3] = touch[9][3] - dayw;

                    }
                    touch[7][1] = touch[7][1] - dayw;
                    touch[7][3] = touch[7][3] - dayw;
                    touch[8][1] = touch[8][1] - dayw;
                    touch[8][3] = touch[8][3] - dayw;
                    touch[8][0] -= 4;
                    touch[8][2] -= 4;
                }

                totemPos = Loader.getAnimationRect(12, 0);
            } else {
                touch = Loader.getAnimationRect(35, 0);
                totemPos = Loader.getAnimationRect(36, 0);
            }

            // Pins rectangles 0 and 7 to the real screen bottom while keeping their height from
            // the stage bottom.
            if (dConst.var(84) == 1) {
                int dif = GameView.stageHeight - touch[7][1];
                touch[0][1] = Height - dif;
                touch[0][3] = Height;
                touch[7][1] = Height - dif;
                touch[7][3] = Height;

                if (dConst.var(85) == 1) {
                    int touchShift = GameView.stageHeight - touch[8][1];
                    touch[8][1] = Height - touchShift;
                    touch[8][3] = Height;
                }

                touch[1][1] += Game.correctStageY;
                touch[10][1] += Game.correctStageY;
            }

            // The item size is static on Match3Board and Match3Item. It must be set before
            // mb.fillBoard() below.
            itemSize = Loader.getAnimationRect(15, 0)[0][2];
            Match3Board.itemSize = itemSize;
            Match3Item.itemSize = itemSize;

            Match3Item.maxSpeed = dConst.itemSpeed[dConst.STAGE];
            if (StringManager.uskor) {
                Match3Item.maxSpeed *= 4;
            }

            bonusSize = Loader.getAnimationRect(15, 1)[0][2];
            // Centres a smaller sprite in a cell. Example: item 64 and bonus 48 give an offset of
            // 8.
            bonusOffs = (itemSize - bonusSize) / 2;
            int w = Loader.getAnimationRect(15, 2)[0][2];
            explosionOffs = (itemSize - w) / 2;
            
            
            w = Loader.getAnimationRect(15, 4)[0][2];
            
            lightingOffs = (itemSize - w) / 2;
            
            boardWidth = itemSize * 8;

            int[][] boardFrames = Loader.getAnimationRect(11, 0);

            gameFieldX = touch[1][0];
            gameFieldY = touch[1][1];

            boardX = gameFieldX + boardFrames[0][0];
            boardY = gameFieldY + boardFrames[0][1];

            // Touch rectangle 1 is trimmed to exactly the 8x8 board so hit tests map to cells.
            touch[1][2] = boardX + boardWidth;
            touch[1][3] = boardY + boardWidth;

            boardTouch = -8;

            mb.boardX = boardX;
            mb.boardY = boardY;
            
            

            superBarX = gameFieldX + boardFrames[1][0];
            superBarY = gameFieldY + boardFrames[1][1];
            superBarW = boardFrames[1][2] - boardFrames[1][0];
            superBarH = boardFrames[1][3] - boardFrames[1][1];

            crystalBlockX = touch[10][0];
            crystalBlockY = touch[10][1];

            // var(32) chooses the bar layout. When it is 0 the bar grows vertically and its length
            // is the frame height; otherwise it grows horizontally and its length is the frame
            // width.
            boardFrames = Loader.getAnimationRect(dConst.var(32) + 38, 0);
            if (dConst.var(32) == 0) {
                crystalBarMax = boardFrames[0][3] - boardFrames[0][1];
            } else {
                crystalBarMax = boardFrames[0][2] - boardFrames[0][0];
            }
            crystalBarX = crystalBlockX + boardFrames[0][0];
            crystalBarY = crystalBlockY + boardFrames[0][1];

            crystalText1X = crystalBlockX + boardFrames[1][0] + ((boardFrames[1][2] - boardFrames[1][0]) >> 1);
            crystalText1Y = crystalBlockY + boardFrames[1][1] + ((boardFrames[1][3] - boardFrames[1][1]) >> 1);

            crystalText2X = crystalBlockX + boardFrames[2][0] + ((boardFrames[2][2] - boardFrames[2][0]) >> 1);
            crystalText2Y = crystalBlockY + boardFrames[2][1] + ((boardFrames[2][3] - boardFrames[2][1]) >> 1);

            initCrystalBar();

            clockX = touch[6][0];
            clockY = touch[6][1];

            clockCenterX = touch[9][0] + ((touch[9][2] - touch[9][0]) >> 1);
            clockCenterY = touch[9][1] + ((touch[9][3] - touch[9][1]) >> 1);

            clockW = touch[6][2] - touch[6][0];
            clockH = touch[6][3] - touch[6][1];

            hintButton = new int[]{touch[3][0], touch[3][1], touch[3][2], touch[3][3]};

            menuButtonX = touch[0][0] + ((touch[0][2] - touch[0][0]) >> 1);
            menuButtonY = touch[0][1] + ((touch[0][3] - touch[0][1]) >> 1);

            scoreX = touch[5][0] + ((touch[5][2] - touch[5][0]) >> 1);
            scoreY = touch[5][1] + ((touch[5][3] - touch[5][1]) >> 1);

            totemX = touch[8][0];
            totemY = touch[8][1];

            int totemCount = totemPos.length;
            // Totem positions are relative to the totem block, so they are offset into screen
            // coordinates for hit testing.
            totemTouch = new int[totemCount][4];
            for (int i = 0; i < totemCount; i++) {
                totemTouch[i][0] = totemPos[i][0] + totemX;
                totemTouch[i][1] = totemPos[i][1] + totemY;
                totemTouch[i][2] = totemPos[i][2] + totemX;
                totemTouch[i][3] = totemPos[i][3] + totemY;
            }

            boardFrames = Loader.getAnimationRect(27, 0);
            textFrameWidth = boardFrames[0][2];
            textFrameHeight = boardFrames[0][3];

            mb.fillBoard(Game.gameMode == 2);
        }
        updateLevelString();
        
        
            if (Game.gameMode == 1) {
                     // endlessLevel is one more than the 0-based level.
                     Game.endlessLevel = level+1;
                }
        
        
        
        

        Loader.setFrameStyle(2);
        Loader.setFrameStyle(1, 34);

        endGame = -1;
        // init() resets curMusic to -1, so a track is picked once per level and kept across later
        // validate() calls.
        if (curMusic < 0) {
            curMusic = music[GameUtil.getRandom(music.length)];
        }

        Game.playMusic(curMusic);

        // Both flags are set only by init(), so the sound and the level banner appear once per
        // level, not on every validate().
        if (newLevel) {
            newLevel = false;
            playSound(2);
        }
        if (showLevelNumber) {
            addTask(new int[]{TASK_SHOW_LEVEL, 3000});
            showLevelNumber = false;
        }

    }
}

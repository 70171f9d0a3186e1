/*
 * Runs one match-three level screen. It builds a Match3Board from the Levels tables or from saved
 * bytes. Each process() call advances the clock, scoring, combos, the super bar, hints and
 * lessons, and paintUI() draws either screen orientation. The constructors only store level data:
 * init() then sets mode limits and allocates the task arrays, and validate() loads layout
 * rectangles and places and fills the board, so frames and input rely on both. Effects and delayed
 * actions travel as int[] task records, which addTask() fills, taskAction() starts and steps,
 * drawAction() draws and deleteTask() compacts. Taps, drags and keys select items, mix, hint or
 * undo, and every window opened by showWindow() answers through modalResult().
 */
package com.jalrorel.game.montezuma2;

public class Match3 extends GameScreen implements Golovo {

    /**
     * Kinds stored in slot 0 of a task record. Each kind has its own slot layout, written by
     * addTask() and initAction(), stepped by processAction() and drawn by drawAction(). TASK_NONE
     * marks a finished record that deleteTask() moves behind the live ones.
     */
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
    /**
     * Length of every task record. The highest slots in use are 16 and 17, which hold an item
     * index and a target type, or a dot count and a spacing percentage, so the size must stay
     * above 17.
     */
    private static final int TASK_SIZE = 20;
    /**
     * Values for slot 2 of TASK_SHOW_TEXT. addTask() gives TT_COMBO and TT_SUPERMODE their own
     * start and end heights, and any other value slides from the top of the screen to mid height.
     */
    public static final int TT_LEVEL = 0;
    public static final int TT_COMBO = 1;
    public static final int TT_SUPERMODE = 2;
    public static final int TT_NOMOVES = 3;
    /**
     * Window ids for showWindow(), read back as wnd.ID in modalResult(). WND_MENU equals 2, which
     * is why some menu windows below are built with a literal 2 as their id.
     */
    private static final int WND_REPLAY = 1;
    private static final int WND_MENU = 2;
    private static final int WND_HINT = 3;
    private static final int WND_XOTITE_SINX = 8;
    private static final int WND_ERR_YCR = 7;
    private static final int WND_SEND_RESULT = 5;
    private static final int WND_VIP_REG = 6;
    private static final int WND_SYNC = 10;
    private static final int WND_RESULTS = 0;
    /**
     * Server sync state machine, -1 when idle. process() advances it from 0 to 2 on successive
     * frames while the WND_SYNC window shows, then acts on kudaPosleGdite and sets it back to -1;
     * nothing else in process() runs meanwhile.
     */
    private int synchronizeStep = -1;
    private int kudaPosleGdite = 0;
    /**
     * Milliseconds without a new match before process() closes the current combo chain.
     */
    private final int comboTimeMax = 1100;
    /**
     * Board shuffles left. restart() and clearCrystalBar() set it back to 2, mixPressed() spends
     * one only when mb.mixBoard() returns true, and getData() saves it as a byte.
     */
    private int mixCount = 2;
    private int hintFreeCount = 2;
    public static int proigr = -1;
    /**
     * Capacity of task and taskTmp. addTask() writes at index taskN, so fewer than 200 tasks may
     * be live at once.
     */
    private static final int MAX_TASK = 200;
    public static int puzzLevel;
    public static int forPokazPuzz;
    private static int nError;
    /**
     * Percent added to superProgress for each pending superAdd unit, before the shift left by 10.
     */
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
    /**
     * Super bar fill in percent shifted left by 10, so 102400 is a full bar. drawSuperBar() turns
     * it into pixels as size * superProgress / 100 >> 10. Example: a 120-pixel bar at 51200 draws
     * 60 pixels.
     */
    private int superProgress;
    private boolean superMode;
    private int gameFieldX;
    private int gameFieldY;
    /**
     * Play clock. process() adds each frame's deltaT to millis and carries one whole second into
     * seconds and then minutes; decTime() and the time cheats rebuild minutes and seconds from a
     * total.
     */
    private int millis;
    private int minutes;
    private int seconds;
    /**
     * Whole seconds played, compared with goldTime and silverTime for the clock tier, the clock
     * sector and the quest reward.
     */
    public int gameTime;
    public int score;
    private int textFrameWidth;
    private int textFrameHeight;
    private long deltaT;
    /**
     * Asks drawStatic() to redraw the backdrop, and validate() and modalResult() set it. On non-HD
     * builds drawStatic() clears it after one draw into the offscreen image; HD builds leave it
     * set and redraw every frame.
     */
    private static boolean updateBackground;
    /**
     * Offscreen image and pixel array for drawSectorHi(). Both are created on first use at clock
     * size and then reused every frame.
     */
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
    /**
     * Task records. Entries below taskN are live; entries above it are spare records that
     * addTask() reuses instead of allocating. taskTmp only serves deleteTask() as scratch while it
     * reorders.
     */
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
    /**
     * Milliseconds since the last match or move start. process() adds deltaT each frame,
     * calcScore() and startMove() set it to 0, and a value over comboTimeMax ends the chain.
     */
    public long comboTime;
    /**
     * Taps on the currently raised totem. selectTotem() sets it to 1 when a raise is queued, adds
     * one per further tap and hands it to activateTotem() as cb.
     */
    private int totemCombination;
    private boolean comboStart;
    /**
     * scoreAdd is score earned but not yet counted; process() moves it into score in steps.
     * scoreTmp sums those steps and goes to award check 21 when scoreAdd reaches 0.
     */
    private int scoreTmp;
    private int scoreAdd;
    private int frame;
    private int cursorFrame;
    private int crystalBarX;
    private int crystalBarY;
    private int crystalBarH;
    private int crystalBarMax;
    /**
     * crystalBarH is the target fill in pixels and crystalBarCurH the drawn fill. process() moves
     * the drawn fill up by crystalBarSpeed per frame, and reaching crystalBarMax ends the level
     * through gameOver().
     */
    private int crystalBarCurH;
    private int crystalBarSpeed;
    private boolean checkCombo;
    public int bestCombo;
    /**
     * hintTime is how long shown hints stay, hintInterval the remaining cooldown of the hint
     * button and hintIntervalMax the full cooldown used to draw its progress. All three are
     * milliseconds counted down in process().
     */
    private int hintTime;
    private int hintIntervalMax;
    private int goldTime;
    private int silverTime;
    public int level;
    public int gold;
    /**
     * Clock tier set by initClock(). In quest mode it is 2 before goldTime, 1 before silverTime
     * and 0 after; other modes always use 2. It picks the clock frames and whether a sector is
     * drawn.
     */
    private int clockType;
    private int cursorX;
    private int cursorY;
    /**
     * Touch index that pointerPressed() treats as a tap on the board; the constructors, validate()
     * and restart() all set it to -8.
     */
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
    /**
     * -1 while playing. gameOver() sets 0, 1 or 2 for the result tier. modalResult() sets 3 when
     * leaving from the replay window and 4 when leaving through the menu outside endless mode.
     */
    public int endGame;
    public int moves;
    private boolean newLevel;
    private boolean showAward;
    private boolean showLevelNumber;
    /**
     * drawSectorHi_() writes cTime triangles into sTime, six coordinates each. It produces at most
     * five triangles, so the 30 slots are enough.
     */
    public static int cTime = 0;
    public static int sTime[] = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private int superBarW;
    public int crystals;
    private int crystalsCount;
    private int crystalBlockX;
    private int crystalBlockY;
    public int totemX;
    public int totemY;
    /**
     * Screen rectangles for totem hits and lesson anchors, built in validate() by offsetting each
     * totemPos row by the panel origin. Rows 0 to 6 are resting totems, and rows 7 and up are
     * their raised positions.
     */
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
    /**
     * Last award shown by testAwards_(). It advances before use and wraps at the end of the list.
     */
    private static int cheatAwardIndex = 0;
    /**
     * True while a raise animation is queued, so selectTotem() starts no second raise. addTask()
     * sets it from the raise flag of each totem move, and processAction() clears it when a raise
     * lands.
     */
    private boolean forbidTotem;

    private static final int lessonCheckTimeMax = 500;
    public int minMoves;
    private int oldX;
    private int oldY;

    /**
     * Column 0 of Awards.awards, copied by pushAwards() at the start of each process() call.
     * testAwards() compares against it at the end and queues a banner for every entry that changed
     * during the frame.
     */
    private byte awards[];
    private int[] awardParam = new int[10];
    /**
     * Totems left out of the panel while a move task draws them in flight. initAction() sets the
     * flag and processAction() clears it on arrival.
     */
    private boolean[] hideTotem = new boolean[7];

    /**
     * Item kinds this level may use, built by getItemList() from the level's exclusion bits. The
     * lighting totem picks its target kind from this list.
     */
    public int itemNum;
    public int itemList[] = new int[8];
    public int bonusNum;
    public int bonusList[] = new int[6];
    /**
     * Totem rectangles relative to the panel origin: rows 0 to 6 at rest, and row n + 7 for totem
     * n raised.
     */
    public int[][] totemPos;
    /**
     * Shared output buffer for board queries that return item indexes. Each caller reads it right
     * after the call that fills it, and showLesson() reads the first entry left by the check in
     * checkLesson().
     */
    private int[] tmpList = new int[64];

    /**
     * Sprite frames advance once every 2 to the power frameDiv process() calls. With 1, frame
     * counter 10 shows sprite frame 5.
     */
    private int frameDiv = 1;
    /**
     * Row of mb.moves drawn when only one hint shows, or -1 when no hint is active.
     */
    private int hint = -1;
    /**
     * Per-step flame offsets for TASK_EXPLOSION. Slot 9 of the task indexes them and stops at the
     * last entry, so flames spread 50 pixels at most.
     */
    private int[] pathX = {5, 10, 15, 20, 25, 30, 35, 40, 45, 50};
    private int[] pathY = {5, 10, 15, 20, 25, 30, 35, 40, 45, 50};
    private int[][] path = new int[16][10];
    /**
     * -1 when no lesson window is open. checkLesson() only looks for a new lesson while it is -1.
     */
    public int currentLesson = -1;
    public Town town;

    private Match3Board mb;
    /**
     * Column 15 of the level row indexes both Levels.levelsData and Levels.bonusData. A negative
     * value means the level has no preset layout, so the board is built with null data. Levels
     * past the end of the table reuse the last row.
     */
    private void initBoard() {
        int i = Levels.levels[level >= Levels.levels.length ? Levels.levels.length - 1 : level][15];
        if (i >= 0) {
            // -1 marks a cell without a preset bonus; only cells named in bonusData get an id.
            byte bonus[] = new byte[64];
            for (int j = 0; j < bonus.length; j++) {
                bonus[j] = -1;
            }
            // pairs of (cell = row << 3 | col, bonus id)
            byte bonusmap[] = Levels.bonusData[i];
            if (bonusmap != null) {
                // Example: bonusmap {9, 2, 20, 0} holds two pairs. Cell 9 is row 1, column 1 with
                // bonus 2, and cell 20 is row 2, column 4 with bonus 0.
                int cnt = bonusmap.length >> 1;
                for (int j = 0; j < cnt; j++) {
                    int index = j << 1;
                    int pos = bonusmap[index];
                    int col = pos & 7;
                    int row = pos >> 3;
                    bonus[row * 8 + col] = bonusmap[index + 1];
                }
            }

            // The puzzle flag reaches the board only for levels with a preset layout; levels
            // without one always get false.
            mb = new Match3Board(this, level, Levels.levelsData[i], bonus, Game.gameMode == Game.GM_PUZZLE);
        } else {
            mb = new Match3Board(this, level, null, null, false);
        }
    }

    /**
     * Loads the preset layout again into the existing board through mb.reinit() instead of
     * building a new board. Unlike initBoard() it indexes Levels.levels without clamping and uses
     * column 15 directly, so level must be inside the table and have a preset row.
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

        mb.reinit(level, Levels.levelsData[i], bonus, Game.gameMode == Game.GM_PUZZLE);
    }

    /**
     * Milliseconds left until checkLesson() runs its next round of checks.
     */
    private int lessonCheckTime = lessonCheckTimeMax;
    /**
     * Tracks for this screen. validate() picks one at random when curMusic is negative.
     */
    private int[] music = {Game.MUSIC_GAME1, Game.MUSIC_GAME2, Game.MUSIC_GAME3};

    /**
     * Serialises the level for resuming. The order must stay in step with the Match3(Town, byte[])
     * constructor: shield flag, then mixCount and level as bytes, crystals as a short, the board
     * and bonus arrays, minutes as a short, seconds as a byte, and finally score.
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

    /**
     * Starts a fresh level. Screen positions stay unset until validate(), and a level past the end
     * of Levels.levels takes its dust speed from the last row.
     */
    public Match3(Town t, int lvl) {
        egoKod = "Match3";
        town = t;
        boardTouch = -8;
        level = lvl;

        int _level = level >= Levels.levels.length ? Levels.levels.length - 1 : level;

        dust_out_speed = Levels.levels[_level][11];

        initBoard();

        updateTimeString();

        awardParam[0] = 0;
        // Reports 0 to award checks 5 and 16 before any play starts.
        Awards.checkAward(5, awardParam);
        awardParam[0] = 0;
        Awards.checkAward(16, awardParam);
    }

    /**
     * Restores a level saved by getData(), reading fields in the same order. gameTime is rebuilt
     * from minutes and seconds. crystalsCount starts equal to crystals, so the bar appears filled
     * to that point once validate() calls initCrystalBar().
     */
    public Match3(Town t, byte[] data) {
        egoKod = "Match3";
        town = t;
        boardTouch = -8;

        DataBuffer db = new DataBuffer(data);

        boolean booster = db.readBoolean();

        mixCount = db.read();

        level = db.read();

        crystalsCount = crystals = db.readShort();

        int _level = level >= Levels.levels.length ? Levels.levels.length - 1 : level;

        dust_out_speed = Levels.levels[_level][11];

        byte[] boardState = db.readArray();

        byte[] bonusState = db.readArray();

        // The board receives the clamped level and the saved arrays, with the puzzle flag false.
        mb = new Match3Board(this, _level, boardState, bonusState, false);

        mb.steelShield = booster;

        minutes = db.readShort();
        seconds = db.readByte();

        gameTime = minutes * 60 + (byte) seconds;

        score = db.readInt();

        updateTimeString();
    }

    /**
     * Sets the crystal target and time limits for the mode, allocates the task arrays and resets
     * the per-screen flags. validate() then consumes showLevelNumber and newLevel once.
     */
    @Override
    public void init() {
        curMusic = curSound = -1;

        // Endless levels past the table reuse its last row and need one more crystal for each
        // level beyond it. Example: with 40 rows, level 42 uses row 39 and needs row 39's count
        // plus 3.
        if (Game.gameMode == Game.GM_ENDLESS) {
            int _level = level;
            if (_level > Levels.levels.length - 1) {
                _level = Levels.levels.length - 1;
            }
            maxCrystals = Levels.levels[_level][0];
            if (level > _level) {
                maxCrystals += level - _level;
            }

            // Columns 4 and 5 hold the gold limit as minutes and seconds, and 7 and 8 the silver
            // limit. Example: 2 and 30 give 150 seconds.
            goldTime = Levels.levels[_level][4] * 60 + Levels.levels[_level][5];
            silverTime = Levels.levels[_level][7] * 60 + Levels.levels[_level][8];
        } else {
            // Other modes index the table directly, so level must be inside it.
            maxCrystals = Levels.levels[level][0];
            goldTime = Levels.levels[level][4] * 60 + Levels.levels[level][5];
            silverTime = Levels.levels[level][7] * 60 + Levels.levels[level][8];
        }

        maxCrystalsString = Integer.toString(maxCrystals);

        int timeBonusPercent = 0;

        // upgrade[2] is a 1-based upgrade level; 0 means none and leaves timeBonusPercent at 0.
        if (town.upgrade[Town.UPGRADE_PRICELESS_TIME] > 0) {
            timeBonusPercent = Town.upgradeParam[Town.UPGRADE_PRICELESS_TIME][town.upgrade[Town.UPGRADE_PRICELESS_TIME] - 1];
        }
        // timeBonusPercent is a percentage and integer division truncates. Example: 150 s with
        // timeBonusPercent 20 gives 180 s, and 155 s gives 186 s.
        goldTime = goldTime + goldTime * timeBonusPercent / 100;
        silverTime = silverTime + silverTime * timeBonusPercent / 100;

        initClock();

        // Allocated here, so addTask() must not run before init().
        task = new int[MAX_TASK][];
        taskTmp = new int[MAX_TASK][];

        if (Game.gameMode == Game.GM_ENDLESS) {
            int _level = level;
            if (_level > Levels.levels.length - 1) {
                _level = Levels.levels.length - 1;
            }

            getItemList(_level);
        } else {
            getItemList(level);
        }

        // Marks every path row empty by setting its first value to -1.
        int l = path.length;
        for (int k = 0; k < l; k++) {
            path[k][0] = -1;
        }

        currentTotem = -1;

        // Sized to the live award table so pushAwards() and testAwards() compare entry for entry.
        awards = new byte[Awards.awards.length];

        initScore();
        initBonus();

        showLevelNumber = true;

        newLevel = true;

        start();
    }

    /**
     * Lists the bonus types 0 to 5 the town holds at least one of, in ascending order. selBonus()
     * picks only from this list.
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
     * Bit i of column 1 set excludes item kind i, one bit for each kind 0 to 6. Example: flags 65
     * (binary 1000001) exclude kinds 0 and 6, leaving kinds 1 to 5 and itemNum 5.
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
     * globalScore carries the quest or puzzle total from earlier levels, and scoreString shows
     * score plus it. Endless mode always starts from 0.
     */
    private void initScore() {
        if (Game.gameMode == Game.GM_QUEST) {
            globalScore = Game.questScore;
        } else if (Game.gameMode == Game.GM_ENDLESS) {
            globalScore = 0;
        } else if (Game.gameMode == Game.GM_PUZZLE) {
            globalScore = Game.puzzleScore;
        }

        scoreString = Integer.toString(score + globalScore);
    }

    /**
     * Sets the target and drawn fill together, with no growth animation. Example: crystalBarMax
     * 200 with 3 of 12 crystals gives 50 pixels. maxCrystals must not be 0.
     */
    private void initCrystalBar() {
        crystalBarH = crystalBarCurH = crystalBarMax * crystalsCount / maxCrystals;
        crystalsCountString = Integer.toString(crystalsCount);
    }

    /**
     * Loads the layout and derives every screen position from its rectangles. The large block runs
     * only while touch is null, so later calls refresh only the level text, music, frame styles
     * and the first-start banner.
     */
    @Override
    public void validate() {
        // Smaller screens on stages 16 and 12 load a different layout pack.
        if (dConst.STAGE == 16 && (GameView.Width < 1280 || GameView.Height == 720) || dConst.STAGE == 12 && GameView.Height < 600) {
            Loader.init("/h.l", 5);
        } else {
            Loader.init("/e.l", 5);
        }

        updateBackground = true;

        if (touch == null) {
            // Touch rows used below: 0 menu button area, 1 game field, 2 mix or restart, 3 hint or
            // undo, 4 the sprite drawn with Game.player.sex, 5 score, 6 clock, 7 menu button
            // image, 8 totem panel, 9 clock centre, 10 crystal block.
            if (Game.orientation == 0) {
                touch = Loader.getAnimationRect(0, dConst.STAGE == 16 && GameView.Width == 1280 && GameView.Height == 720 ? 0 : Game.stageTouch);
                if (dConst.STAGE == 12 && GameView.Height == 600) {
                    // Stage 12 at exactly 600 pixels high raises rows 0, 2, 3, 7 and 8 by 20
                    // pixels.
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
                    int missingHeight = 600 - GameView.Height;
                    touch[0][1] = touch[0][1] - missingHeight;
                    touch[0][3] = touch[0][3] - missingHeight;

                    touch[2][1] = touch[2][1] - missingHeight;
                    touch[2][3] = touch[2][3] - missingHeight;

                    touch[3][1] = touch[3][1] - missingHeight;
                    touch[3][3] = touch[3][3] - missingHeight;
                    // Besides moving up, the hint row shifts right 10 pixels and the sprite row
                    // 24. The score row rises a fixed 40 pixels rather than by missingHeight.
                    touch[3][0] += 10;
                    touch[3][2] += 10;
                    touch[4][0] += 24;
                    touch[4][2] += 24;

                    touch[5][1] -= 40;
                    touch[5][3] -= 40;

                    // The clock rectangle (6) and its centre rectangle (9) always move together so
                    // the hands stay centred. Example: a top of 200 with missingHeight 120 would land
                    // at 80, so it is moved by 80 to land at 120.
                    if (touch[6][1] - missingHeight < 120) {
                        // keep the clock at least 120 pixels from the top
                        int clockShift = touch[6][1] - 120;
                        touch[6][1] -= clockShift;
                        touch[6][3] -= clockShift;
                        touch[9][1] -= clockShift;
                        touch[9][3] -= clockShift;
                    } else {
                        touch[6][1] = touch[6][1] - missingHeight;
                        touch[6][3] = touch[6][3] - missingHeight;
                        touch[9][1] = touch[9][1] - missingHeight;
                        touch[9][3] = touch[9][3] - missingHeight;

                    }
                    touch[7][1] = touch[7][1] - missingHeight;
                    touch[7][3] = touch[7][3] - missingHeight;
                    touch[8][1] = touch[8][1] - missingHeight;
                    touch[8][3] = touch[8][3] - missingHeight;
                    touch[8][0] -= 4;
                    touch[8][2] -= 4;
                }

                // Totem positions for the landscape panel; portrait uses a different set.
                totemPos = Loader.getAnimationRect(12, 0);
            } else {
                touch = Loader.getAnimationRect(35, 0);
                totemPos = Loader.getAnimationRect(36, 0);
            }

            // Pins menu rows 0 and 7 to the real screen bottom, keeping row 7's distance from the
            // stage bottom. Example: stage height 480, row 7 top 440 and Height 540 put both tops
            // at 500. var(85) does the same for totem row 8.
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

            // Item size is read from getAnimationRect(15, 0) and shared through static fields with
            // Match3Board and Match3Item.
            itemSize = Loader.getAnimationRect(15, 0)[0][2];
            Match3Board.itemSize = itemSize;
            Match3Item.itemSize = itemSize;

            // Per-stage item speed, four times faster when StringManager.uskor is set.
            Match3Item.maxSpeed = dConst.itemSpeed[dConst.STAGE];
            if (StringManager.uskor) {
                Match3Item.maxSpeed *= 4;
            }

            bonusSize = Loader.getAnimationRect(15, 1)[0][2];
            // These offsets centre the smaller bonus, explosion and lighting sprites on a cell.
            // Example: itemSize 48 and bonus 40 give an offset of 4.
            bonusOffs = (itemSize - bonusSize) / 2;
            int w = Loader.getAnimationRect(15, 2)[0][2];
            explosionOffs = (itemSize - w) / 2;
            
            
            w = Loader.getAnimationRect(15, 4)[0][2];
            
            lightingOffs = (itemSize - w) / 2;
            
            // The board is 8 by 8 cells. Row 1 is then reset to exactly that square, so board hits
            // cover only the grid.
            boardWidth = itemSize * 8;

            int[][] boardFrames = Loader.getAnimationRect(11, 0);

            gameFieldX = touch[1][0];
            gameFieldY = touch[1][1];

            boardX = gameFieldX + boardFrames[0][0];
            boardY = gameFieldY + boardFrames[0][1];

            touch[1][2] = boardX + boardWidth;
            touch[1][3] = boardY + boardWidth;

            boardTouch = -8;

            // The board needs its screen origin before fillBoard() runs below.
            mb.boardX = boardX;
            mb.boardY = boardY;
            
            

            // Super bar rectangle relative to the game field, taken from rectangle 1 of
            // getAnimationRect(11, 0).
            superBarX = gameFieldX + boardFrames[1][0];
            superBarY = gameFieldY + boardFrames[1][1];
            superBarW = boardFrames[1][2] - boardFrames[1][0];
            superBarH = boardFrames[1][3] - boardFrames[1][1];

            crystalBlockX = touch[10][0];
            crystalBlockY = touch[10][1];

            // var(32) set to 0 picks the vertical crystal block (animation 38), whose bar length
            // is its height. Set to 1, it picks the horizontal one (animation 39), measured by
            // width.
            boardFrames = Loader.getAnimationRect(dConst.var(32) + 38, 0);
            if (dConst.var(32) == 0) {
                crystalBarMax = boardFrames[0][3] - boardFrames[0][1];
            } else {
                crystalBarMax = boardFrames[0][2] - boardFrames[0][0];
            }
            crystalBarX = crystalBlockX + boardFrames[0][0];
            crystalBarY = crystalBlockY + boardFrames[0][1];

            // Centres of rectangles 1 and 2 of the crystal block, where the current and target
            // counts are drawn.
            crystalText1X = crystalBlockX + boardFrames[1][0] + ((boardFrames[1][2] - boardFrames[1][0]) >> 1);
            crystalText1Y = crystalBlockY + boardFrames[1][1] + ((boardFrames[1][3] - boardFrames[1][1]) >> 1);

            crystalText2X = crystalBlockX + boardFrames[2][0] + ((boardFrames[2][2] - boardFrames[2][0]) >> 1);
            crystalText2Y = crystalBlockY + boardFrames[2][1] + ((boardFrames[2][3] - boardFrames[2][1]) >> 1);

            // Needs crystalBarMax from above, so it cannot move earlier.
            initCrystalBar();

            clockX = touch[6][0];
            clockY = touch[6][1];

            clockCenterX = touch[9][0] + ((touch[9][2] - touch[9][0]) >> 1);
            clockCenterY = touch[9][1] + ((touch[9][3] - touch[9][1]) >> 1);

            clockW = touch[6][2] - touch[6][0];
            clockH = touch[6][3] - touch[6][1];

            // Copy of the hint rectangle, used to place the ready marker.
            hintButton = new int[]{touch[3][0], touch[3][1], touch[3][2], touch[3][3]};

            menuButtonX = touch[0][0] + ((touch[0][2] - touch[0][0]) >> 1);
            menuButtonY = touch[0][1] + ((touch[0][3] - touch[0][1]) >> 1);

            scoreX = touch[5][0] + ((touch[5][2] - touch[5][0]) >> 1);
            scoreY = touch[5][1] + ((touch[5][3] - touch[5][1]) >> 1);

            totemX = touch[8][0];
            totemY = touch[8][1];

            // One totemTouch row per totemPos row, shifted by the panel origin.
            int totemCount = totemPos.length;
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

            // First fill of the board, done only after its origin and item size are known.
            mb.fillBoard(Game.gameMode == Game.GM_PUZZLE);
        }
        updateLevelString();
        
        
            // Endless mode keeps Game.endlessLevel as the level number counted from 1.
            if (Game.gameMode == Game.GM_ENDLESS) {
                     Game.endlessLevel = level+1;
                }
        
        
        
        

        Loader.setFrameStyle(2);
        Loader.setFrameStyle(1, 34);

        endGame = -1;
        // init() sets curMusic to -1, so a track is chosen once per screen and kept when
        // validate() runs again.
        if (curMusic < 0) {
            curMusic = music[GameUtil.getRandom(music.length)];
        }

        Game.playMusic(curMusic);

        // newLevel and showLevelNumber come from init(). Clearing them here keeps the start sound
        // and banner from repeating on later validate() calls.
        if (newLevel) {
            newLevel = false;
            playSound(Game.SOUND_LEVEL_START);
        }
        if (showLevelNumber) {
            addTask(new int[]{TASK_SHOW_LEVEL, 3000});
            showLevelNumber = false;
        }

    }

	/**
	 * Draws the field, the super bar, items with their overlays, hints, the cursor or selection
	 * frame and, during the puzzle demo, the arrow for the next stored move. Item x and y are
	 * board-relative, so boardX and boardY are added to each.
	 */
	private void drawBoard() {
		int x = boardX;
		int y = boardY;
		if (!Game.isStaticDraw) {
			Loader.drawAnimation(11, 1, gameFieldX, gameFieldY);
		}
		
		// The demo overlays a grey grid with 7-pixel spacing.
		if(Game.pokazPuzz){
			Loader.g.setColor(0xAAAAAA);
			Loader.g.setStrokeStyle(1);	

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
					// Without touch input, the selected item jitters by GameUtil.getRandom(3) - 1
					// pixels on each axis every frame.
					if (selectedIndx >= 0 && it == items[selectedIndx]) {
						_x += GameUtil.getRandom(3) - 1;
						_y += GameUtil.getRandom(3) - 1;
					}
				}
				int type = it.type;
				int cfr = it.frame >> frameDiv;
				// Plain items (bonus 0) use animation 16, where the kind type >> 1 picks a block
				// of 8 frames. Example: type 5 at frame 3 draws frame 19. Other items draw frame
				// type of animation 4.
				if (it.bonus == 0) {
					// Drawing item
					Loader.drawAnimation(16, (((type>>1)<<3) | (cfr & 7)), x + _x + bonusOffs, y + _y + bonusOffs);
				} else {
					// Drawing item image
					Loader.drawAnimation(4, type, x + _x, y + _y);
				}

				// Non-bonus items get the frozen overlay or, for odd types, a 10-frame overlay.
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
					// Bonus 3 draws a fixed level frame 8 + bonusLevel. Bonus 1 alternates two
					// frames per level, so bonusLevel 2 shows frames 12 and 13.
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
		// Hints and cursor use a 4-frame cycle.
		fr &= 3;
		// Hints
		if (hintCount > 0) {
			// With one hint, only the row picked by hint draws; otherwise the first hintCount rows
			// of mb.moves do. Rows hold row, column and direction, and 9 - direction picks
			// animation 9 or 8.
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
			// Keyboard cursor, in whole cells.
			Loader.drawAnimation(6, fr, cursorX*itemSize + x + bonusOffs, cursorY*itemSize + y + bonusOffs);
		}

		// Demo arrow for stored move nomXod of xodi, where columns 0 and 1 give the cell and 2 the
		// direction. Directions 0 and 1 use the horizontal frame set and 2 and 3 the vertical; 1
		// and 3 place the arrow one extra cell left or up. It draws only while nadoXodit is false,
		// between the two selections of a move.
		if (Game.pokazPuzz && selectedIndx>=0 && items[selectedIndx]!=null && !nadoXodit) {
			int arrowDx=0, arrowDy=0, arrowDir=0;
			switch (xodi[puzzLevel][nomXod][2]){
			case 0:
				arrowDx=-dConst.STRELKI_PUZZ_SDVIG;
				arrowDir=0;
				break;
			case 1:
				arrowDx=-Match3Item.itemSize-dConst.STRELKI_PUZZ_SDVIG;
				arrowDir=0;
				break;				
			case 2:
				arrowDy=-dConst.STRELKI_PUZZ_SDVIG;
				arrowDir=1;
				break;				
			case 3:
				arrowDy=-Match3Item.itemSize-dConst.STRELKI_PUZZ_SDVIG;
				arrowDir=1;
				break;				
			}
			Loader.drawAnimation(9 - arrowDir, fr, xodi[puzzLevel][nomXod][0]*Match3Item.itemSize + x + arrowDx, xodi[puzzLevel][nomXod][1]*Match3Item.itemSize + y + arrowDy);
		}
	}

	/**
	 * Draws the super bar fill. In the demo the bar shows full, using 102400 in place of
	 * superProgress, and the board border cycles through three colours, two frames each, driven by
	 * forPokazPuzz.
	 */
	private void drawSuperBar() {
		int x = superBarX;
		int y = superBarY;
		Loader.drawAnimation(11, 2, x, y);

		if(Game.pokazPuzz){
			// var(81) set to 0 clips the bar by width from the left. Otherwise it clips by height
			// from the bottom, so the bar rises.
			if (dConst.var(81) == 0) {
				Loader.drawAnimationClip(11, 3 + ((frame >> frameDiv) & 1), x, y, (superBarW * 102400 / 100) >> 10, superBarH, -1);
			} else {
				int barH = (superBarH * 102400 / 100) >> 10;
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

			forPokazPuzz++;
			if (forPokazPuzz>5) forPokazPuzz=0;
		} else if (superProgress > 0) {
			if (dConst.var(81) == 0) {
				if (superMode) {
					// Only super mode alternates frames 3 and 4.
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
					Loader.drawAnimation(11, 3, x, y);
				}
				Loader.canvasRestore();
			}
		}
	}

	/**
	 * Horizontal crystal bar: the clip shows crystalBarCurH pixels from the bar's left edge.
	 */
	private void drawCrystalBarH() {
		if (!Game.isStaticDraw) {
			Loader.drawAnimation(39, 1, crystalBlockX, crystalBlockY);
		}
		Loader.canvasClip(crystalBarX, 0, crystalBarCurH, Height);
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

	/**
	 * Vertical crystal bar: clipping from crystalBarY + crystalBarMax - barH shows the bottom barH
	 * pixels, so the bar fills upward.
	 */
	private void drawCrystalBarV() {
		int barH = crystalBarCurH;
		if (!Game.isStaticDraw) {
			Loader.drawAnimation(38, 1, crystalBlockX, crystalBlockY);
		}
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

	/**
	 * Draws the clock face with only the elapsed sector visible. The face goes into an offscreen
	 * image on a magenta ground, Loader.fillArc paints 360 - angle degrees from 90 in magenta, and
	 * magenta pixels become transparent before drawRGB. The arc box is inset by 5 pixels, so the
	 * outer ring of the face stays.
	 */
	private void drawSectorHi(int x, int y, int w, int h, int angle) {
		if (clockBuf == null) {
			clockBuf = Image.createImage(clockW, clockH);
			rgbBuf = new int[clockW*clockH];
		}

		Graphics prevG = Game.getGraphics();
		Game.setGraphics(clockBuf.getGraphics());
		Loader.setColor(0xFFFF00FF);
		Loader.fillRect(0, 0, w, h);

		// Clock type 0 uses frame 4, and types 1 and 2 use frames 0 and 2.
		if (clockType == 0) {
			Loader.drawAnimation(10, 4, 0, 0);
		} else {
			Loader.drawAnimation(10, (clockType-1) << 1, 0, 0);
		}

		Loader.setColor(0xFFFF00FF);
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

	/**
	 * Draws the clock. In quest mode with a tier left, the sector angle is the share of the
	 * current limit used: 360 * gameTime / goldTime before gold, otherwise the share of the span
	 * from gold to silver. Example: goldTime 150, silverTime 210 and gameTime 180 give 360 * 30 /
	 * 60 = 180 degrees.
	 */
	private void drawClock() {
		int x = clockX;
		int y = clockY;
		Loader.drawAnimation(10, clockType << 1, x, y);

		int type = clockType;
		if (Game.gameMode == Game.GM_QUEST && type > 0) {
			int sectorAngle;
			if (gameTime <= goldTime) {
				sectorAngle = 360* gameTime/goldTime;
			} else {
				sectorAngle = 360 * (gameTime - goldTime)/ (silverTime - goldTime);
			}

			// HD builds use the triangle version; others use the pixel mask.
			if (dConst.HD) {
				drawSectorHi_(x, y, clockW, clockH, sectorAngle);
			} else {
				drawSectorHi(x, y, clockW, clockH, sectorAngle);
			}
		}

		Loader.drawAnimation(10, 6, x, y);
		Loader.drawAnimation(10, type + 7, x, y);
		Loader.drawAnimation(10, (type<<1) + 1, x, y);

		// Puzzle mode shows an undo marker in place of the time, except during the demo.
		if (Game.gameMode == Game.GM_PUZZLE) {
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
		// Angle 0 points straight up and grows clockwise. Triangles from the centre cover segments
		// ending at 45, 135, 225, 315 and 360 degrees. Each full segment reaches the rectangle
		// corner, and the last ends where the tangent of the leftover angle meets the edge.
		// Example: a 100 by 100 box at the origin with angle 30 gives one triangle (50,0), (78,0),
		// (50,50), since 50 * tan 30 is 28.87.
		cTime=0;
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

	/**
	 * Landscape totem panel. Each owned totem that is neither raised nor in flight draws at rest,
	 * and the raised one draws at row currentTotem + 7 with the shake offset. In puzzle mode only
	 * the empty panel draws.
	 */
	private void drawTotems() {
		int x = totemX;
		int y = totemY;
		if (!Game.isStaticDraw) {
			Loader.drawAnimation(12, 1, x, y);
		}
		if (Game.gameMode == Game.GM_PUZZLE) {
			return;
		}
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

	/**
	 * Portrait totem panel, like drawTotems() but with animation 36. In puzzle mode not even the
	 * panel draws.
	 */
	private void drawTotemsH() {
		int x = totemX;
		int y = totemY;
		if (Game.gameMode == Game.GM_PUZZLE) {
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

	/**
	 * Draws the level banner at the board centre. Tracing comes from the pulsing TASK_SHOW_LEVEL
	 * slot and is restored afterwards, so other text keeps normal spacing; a value of 0 or less
	 * keeps the current tracing.
	 */
	private void drawLevelNum(int addTracing) {
		// Level text
		int x = boardX + (boardWidth >> 1);
		int y = boardY + (boardWidth >> 1);
		int tr = Game.imgFnt[0].tracing;
		if (addTracing > 0) {
			Game.imgFnt[0].tracing = addTracing;
		}
		Game.imgFnt[0].drawString(levelString, x, y, 3);
		Game.imgFnt[0].tracing = tr;
	}

	/**
	 * Draws an award banner near the board bottom. The text key is T followed by 2 * text + 125;
	 * example: award 3 reads T131.
	 */
	private void drawAward(int text) {
		int x = boardX + (boardWidth - textFrameWidth >> 1);
		int y = boardY + boardWidth - textFrameHeight - 10;
		int sx = boardX + (boardWidth >> 1);
		int sy = y + (textFrameHeight >> 1);
		Loader.drawAnimation(27, 1, x, y);
		String str = StringManager.getProperty("T" + ((text << 1) + 125));
		int textMaxWidh = textFrameWidth - dConst.AWARD_BOX_MINUS_KUB;
		// Shift the text up when it does not fit into one line
		int textY = Game.imgFnt[dConst.var(106)].stringWidth(str) > textMaxWidh ? 
				sy - (Game.imgFnt[dConst.var(106)].getHeight() >> 1) : sy;
		Loader.drawBlockText(str, dConst.var(106), sx + dConst.AWARD_BOX_SDVIG, textY, 3, textMaxWidh, 0);
	}

	/**
	 * Draws text key T plus text at x, y with a temporary tracing that is restored afterwards.
	 */
	private void drawText(int x, int y, int text, int addTracing) {
		int tr = Game.imgFnt[0].tracing;
		if (addTracing > 0) {
			Game.imgFnt[0].tracing = addTracing;
		}
		Game.imgFnt[0].drawString(StringManager.getProperty("T"+text), x, y, 3);
		Game.imgFnt[0].tracing = tr;
	}

    /**
     * Draws the mix and hint buttons in one of two panel styles chosen by var(51), then the menu
     * button. Hint cooldown progress covers the first w percent of the button; example:
     * hintIntervalMax 10000 with 2500 left gives w = 75.
     */
    private void drawGameButtons() {
        if (dConst.var(51) == 0) {
        
            int off = 0;
            // Frame 1 is the pressed state while touch row 2 is held.
            if (selected == 2) {
                off += 1;
            }
            //SELL
            int im = mixCount == 0 ? 0 : off;
            Loader.drawAnimation(7, im, touch[2][0], touch[2][1]);
            if (Game.gameMode == Game.GM_PUZZLE) {
                if (Game.isTouch) {
                    Loader.drawAnimation(7, 4, touch[2][0], touch[2][1]);
                }
            } else {
                // Extra frames mark the mixes left: frame 2 for one, frame 5 for two or more.
                if (mixCount > 0) {
                    if (mixCount == 1) {
                        Loader.drawAnimation(7, 2, touch[2][0], touch[2][1]);
                    } else {
                        Loader.drawAnimation(7, 5, touch[2][0], touch[2][1]);
                    }
                }
            }

            //HINT
            off = 0;
            if (Game.gameMode == Game.GM_PUZZLE) {
                Loader.drawAnimation(7, 0 + off, touch[3][0], touch[3][1]);

            } else {
                off += ((selected != 3 && hintInterval <= 0) ? 0 : 1);
                Loader.drawAnimation(7, off, touch[3][0], touch[3][1]);
                if (hintInterval > 0) {

                    int w = (hintIntervalMax - hintInterval) * 100 / hintIntervalMax;
                    Loader.drawAnimation(7, 0, touch[3][0], touch[3][1], w * (touch[3][2] - touch[3][0]) / 100, -1, -1);

                }
                if (hintInterval == 0) {
                    Loader.drawAnimation(7, 3, hintButton[0], hintButton[1]);
                }
            }
        } else { //new panel
            
            if (Game.gameMode == Game.GM_PUZZLE) {
               // Only the next line depends on this condition.
               if (Game.isTouch ||dConst.STAGE != 2 && dConst.STAGE != 3 && dConst.STAGE != 4 && dConst.STAGE != 5)
                Loader.drawAnimation(7, 6 , touch[2][0], touch[2][1]);
                if (Game.isTouch || (dConst.STAGE != 2 && dConst.STAGE != 3 && dConst.STAGE != 4)) {
                    Loader.drawAnimation(7, (!mb.hasUndo() || Game.pokazPuzz) ? 7 : 8, touch[3][0], touch[3][1]);
                }
            } else {
                //SELL
                if (mixCount > 0) {
                // New panel: frame 1 when a mix is usable now, plus 4 when two or more remain.
                int im = ((mixCount > 0 && !mb.isAnimation) ? 1 : 0) ;
                if (mixCount == 1) {
                    Loader.drawAnimation(7, im, touch[2][0], touch[2][1]);
                } else {
                    Loader.drawAnimation(7, im + 4 , touch[2][0], touch[2][1]);
                }
             }
                //HINT

                Loader.drawAnimation(7, 2 + ((hintInterval <= 0 && !mb.isAnimation) ? 1 : 0), touch[3][0], touch[3][1]);
                if (hintInterval > 0) {
                    int w = (hintIntervalMax - hintInterval) * 100 / hintIntervalMax;
                    Loader.drawAnimation(7, 3, touch[3][0], touch[3][1], w * (touch[3][2] - touch[3][0]) / 100, -1, -1);

                }
            }

        }
      //menubutton
           if (!Game.isStaticDraw) {
            // Static-draw builds already hold the menu button in the backdrop, so it is drawn here
            // only otherwise.
            Loader.drawAnimation(13, Game.orientation, touch[7][0], touch[7][1]);
            if (dConst.var(50) == 0) {
                Game.imgFnt[1].drawString(StringManager.getProperty("T201"), menuButtonX, menuButtonY, 3);
            }
          }
    }

 
    /**
     * Draws the backdrop layers. On non-HD builds they go once into the offscreen set by
     * Game.setOffscreen(), the graphics are set back, and each frame then copies that image
     * through Game.drawOffscreen(). HD builds redraw the layers directly each time.
     */
    private void drawStatic() {
        Graphics gStatic = Game.getGraphics();
        
        if (updateBackground) {
            
            if (!dConst.HD) {
                updateBackground = false;
                Game.setOffscreen();
            }
            if (dConst.STAGE == 12 && GameView.Height > 600  && Game.backImg != null)
                Loader.drawImage(Game.backImg, 0, 0, 0);
            if (dConst.var(108) == 1) {
                Loader.drawImage(Game.backImg, 0, 0, 0);
            }

            if (dConst.STAGE == 12 && GameView.Height < 600)
                Loader.drawImage(Game.backImg, 0, 0, 0);
            
            if (Game.orientation == 0) {
                Loader.drawAnimation(14, 0, 0, 0);
                Loader.drawAnimation(3, 0, touch[4][0], touch[4][1]);
                Loader.drawAnimation(3, Game.player.sex + 1, touch[4][0], touch[4][1]);
            } else {
                Loader.drawAnimation(41, 0, 0, 0);
                Loader.drawAnimation(40, 0, touch[4][0], touch[4][1]);
            }

            if (Game.orientation == 0) {
                Loader.drawAnimation(12,  1, totemX, totemY );
            } else {
                Loader.drawAnimation(36,  1, totemX, totemY );
            }

            Loader.drawAnimation(38 + dConst.var(32), 1, crystalBlockX, crystalBlockY);
            Loader.drawAnimation(11, 1, gameFieldX, gameFieldY);
            Loader.drawAnimation(11, 5, gameFieldX, gameFieldY);
            //MENUBUTTON
            Loader.drawAnimation(13, Game.orientation, touch[7][0], touch[7][1]);
            if (dConst.var(50) == 0) {
                Game.imgFnt[1].drawString(StringManager.getProperty("T201"), menuButtonX, menuButtonY, 3);
            }
            Game.setGraphics(gStatic);
        }
        
        if (!dConst.HD) {
            Game.drawOffscreen();
        }
    }
    
    /**
     * Landscape frame. Order matters: the board draws after the clock, and drawAction() runs last
     * so task effects appear over everything.
     */
    private void drawLandscape() {

        if (Game.isStaticDraw) {
            drawStatic();
        } else {
            //BACKGROUND
            if (dConst.STAGE == 12 && GameView.Height > 600  && Game.backImg != null)
                Loader.drawImage(Game.backImg, 0, 0, 0);
            
            if (dConst.var(108) == 1) {
                Loader.drawImage(Game.backImg, 0, 0, 0);
            }
            if (dConst.STAGE == 12 && GameView.Height < 600)
                Loader.drawImage(Game.backImg, 0, 0, 0);

            Loader.drawAnimation(14, 0, 0, 0);
            
            //PUZZZLE
            Loader.drawAnimation(3, 0, touch[4][0], touch[4][1]);
            Loader.drawAnimation(3, Game.player.sex + 1, touch[4][0], touch[4][1]);
        }
       // puzzle score
        Game.imgFnt[3].drawString(scoreString, scoreX, scoreY, 3);
        drawClock();
         drawBoard();

        if (dConst.var(32) == 0) {
            drawCrystalBarV();
        } else {
            drawCrystalBarH();
        }

        drawTotems();
 
        drawGameButtons();

        drawAction();
    }

    /**
     * Portrait frame. The clock is a horizontal bar, and the totem panel uses drawTotemsH().
     */
    private void drawPortrait() {

        if (Game.isStaticDraw) {
            drawStatic();
        } else {

             if (dConst.var(108) == 1) {
                Loader.drawImage(Game.backImg, 0, 0, 0);
            }
            if (dConst.STAGE == 12 && GameView.Height < 600)
                Loader.drawImage(Game.backImg, 0, 0, 0);

            Loader.drawAnimation(41, 0, 0, 0);

            Loader.drawAnimation(40, 0, touch[4][0], touch[4][1]);
        }
        ImageFont[] imgFnt = Game.imgFnt;
        // clock bar; in quest mode filled in proportion to the elapsed gold or silver time
        Loader.drawAnimation(37, clockType + 3, touch[9][0], touch[9][1]);
        if (Game.gameMode == Game.GM_QUEST && clockType > 0) {
            // Bar width follows the share of the current limit used. Example: a 200-pixel bar with
            // goldTime 150 and gameTime 75 gives 100 pixels.
            int width = gameTime <= goldTime ? gameTime * (touch[9][2] - touch[9][0]) / goldTime
                    : (gameTime - goldTime) * (touch[9][2] - touch[9][0]) / (silverTime - goldTime);
            Loader.drawAnimation(37, clockType - 1 + 3, touch[9][0], touch[9][1], width, -1, -1);
        }
        Loader.drawAnimation(37, clockType, clockX, clockY);
        Game.imgFnt[3].drawString(timeString, clockCenterX, clockCenterY, 3);
        // puzzle score
        imgFnt[3].drawString(scoreString, scoreX, scoreY, 3);
     

        if (dConst.var(32) == 0) {
            drawCrystalBarV();
        } else {
            drawCrystalBarH();
        }

        drawTotemsH();
  
        drawBoard();

        drawGameButtons();
        
        drawAction();
    }

    @Override
    public void paintUI() {
       
        if (Game.orientation == 0) {
            drawLandscape();
        } else {
            drawPortrait();
        }
    }

    /**
     * One frame of play. While synchronizeStep is set, only the sync machine runs. Otherwise, in
     * order: clock, award snapshot, board step, scoring, combo timeout, demo player, hint timers,
     * tasks, score counting, crystal bar, super bar, award banners, lessons, frame counter, then
     * the frame's chosen sound.
     */
    @Override
    public void process() {
        // synchronization with the server before leaving the game
        if (synchronizeStep >= 0) {
            Window.animate = false;
            // Step 0 opens the sync window unless GameView.netWND(WND_SYNC) reports it. Step 1
            // only lets a frame pass, and step 2 calls Game.proEr14(0) and branches on
            // kudaPosleGdite.
            if (synchronizeStep == 0) {
                if (!GameView.netWND(WND_SYNC)) {
                    showWindow(WND_SYNC);
                }
                synchronizeStep++;
            } else if (synchronizeStep >= 2) {
                synchronizeStep = -1;
                Window.animate = dConst.var(78) == 1;
                // Values 1, 3 and 5 record the score when the call returns 202, then show the
                // error window for nError. Value 2 restarts the machine with 5 on a result of 0
                // and with 3 on 9191, and shows the window otherwise. Value 4 only shows the
                // window.
                if (kudaPosleGdite == 1) {
                    Game.neNadoVMenu = true;
                    nError = 0;
                    if ((nError = Game.proEr14(0)) == 202) {
                        Game.records.addRecord(Game.gameMode, score);
                    }
                    GameView.closeModal();
                    showWindow(WND_ERR_YCR);
                    Game.neNadoVMenu = false;
                } else if (kudaPosleGdite == 2) {
                    Game.neNadoVMenu = true;
                    nError = 0;
                    int result = Game.proEr14(0);
                    nError = result;
                    if (result != 9191) {
                        if (result == 0) {
                            synchronizeStep = 0;
                            kudaPosleGdite = 5;
                            return;
                        }
                        GameView.closeModal();
                        showWindow(WND_ERR_YCR);
                        Game.neNadoVMenu = false;
                    } else {
                        synchronizeStep = 0;
                        kudaPosleGdite = 3;
                    }
                } else if (kudaPosleGdite == 3) {
                    Game.neNadoVMenu = true;
                    nError = 0;
                    if ((nError = Game.proEr14(0)) == 202) {
                        Game.records.addRecord(Game.gameMode, score);
                    }
                    GameView.closeModal();
                    showWindow(WND_ERR_YCR);
                    Game.neNadoVMenu = false;
                } else if (kudaPosleGdite == 4) {
                    Game.neNadoVMenu = true;
                    nError = 0;
                    nError = Game.proEr14(0);
                    GameView.closeModal();
                    showWindow(WND_ERR_YCR);
                    Game.neNadoVMenu = false;
                } else if (kudaPosleGdite == 5) {
                    Game.neNadoVMenu = true;
                    nError = 0;
                    if ((nError = Game.proEr14(0)) == 202) {
                        Game.records.addRecord(Game.gameMode, score);
                    }
                    GameView.closeModal();
                    showWindow(WND_ERR_YCR);
                    Game.neNadoVMenu = false;
                }
            } else {
                synchronizeStep++;
            }
            return;
        }

        //TIME
        deltaT = Game.deltaT;
        millis += deltaT;
        // Only one second carries per frame, so a frame longer than a second leaves the surplus
        // for later frames.
        if (millis >= 1000) {
            millis -= 1000;
            seconds++;
            gameTime++;
            if (Game.gameMode == Game.GM_QUEST) {
                Game.questTime++;
            } else if (Game.gameMode == Game.GM_PUZZLE) {
                Game.puzzleTime++;
            }
            // Passing the current limit moves the quest clock to the next tier.
            if (Game.gameMode == Game.GM_QUEST && gameTime > gameTimeTotal) {
                initClock();
            }
            Awards.checkAward(23, null);
            if (seconds >= 60) {
                seconds -= 60;
                minutes++;
            }
            updateTimeString();
        }
        if (cursorFrame > 0) {
            cursorFrame++;
        }
        pushAwards();
        // Opens the replay window when mb.next() returns 1, or on quest levels 40 and up once the
        // clock has passed silver.
        if (mb.next(deltaT) == 1 || Game.gameMode == Game.GM_QUEST && clockType == 0 && level >= 40) {
            showWindow(WND_REPLAY);
        }
        // Turns the board's match groups into score, tasks and combo state every frame.
        calcScore();

        //COMBO
        if (!Game.pokazPuzz) {
            // A chain ends after comboTimeMax ms without a match. Chains that reached 2 show text
            // 206 from 9 links, 205 from 6 and 204 from 4; shorter ones show nothing. The best
            // length is kept for the results.
            if (checkCombo && comboTime > comboTimeMax) {
                checkCombo = false;
                if (comboStart) {
                    if (combo >= 9) {
                        addTask(new int[]{TASK_SHOW_TEXT, TT_COMBO, 206, 3000});
                    } else if (combo >= 6) {
                        addTask(new int[]{TASK_SHOW_TEXT, TT_COMBO, 205, 3000});
                    } else if (combo >= 4) {
                        addTask(new int[]{TASK_SHOW_TEXT, TT_COMBO, 204, 3000});
                    }
                    if (combo > bestCombo) {
                        bestCombo = combo;
                    }
                }
                combo = 0;
                comboStart = false;
                comboItems = 0;
                comboCrystals = 0;
                comboBonus = 0;
                comboFrozen = 0;
                comboTime = 0L;
            }
            comboTime += deltaT;
        } else {
            checkCombo = false;
            combo = 0;
            comboStart = false;
            comboItems = 0;
            comboCrystals = 0;
            comboBonus = 0;
            comboFrozen = 0;
            comboTime = 0L;
        }
        // Hints vanish while the board animates.
        if (mb.isAnimation) {
            hint = -1;
            hintCount = 0;
        }

        // puzzle demo: plays the stored moves of xodi one after another
        if (Game.gameMode == Game.GM_PUZZLE && Game.pokazPuzz && (!mb.isAnimation || Game.isTouch && Game.puzzle.match3.level == 20)) {
            // Demo start: once the board is still and proigr is 0, playback begins at move 0 after
            // 10 ticks. On touch devices, level 20 plays row 40 of xodi.
            if (!mb.isAnimation && nomXod == -1 && proigr == 0) {
                proigr = 1;
                nomXod = 0;
                kadrXod = 10;
                puzzLevel = Game.isTouch && Game.puzzle.match3.level == 20 ? 40 : Game.puzzle.match3.level;
            }
            if (proigr == 1) {
                if (nomXod >= 0 && nomXod < xodi[puzzLevel].length) {
                    // Each stored move takes two selections. With nadoXodit set, the move's own
                    // cell is selected and 40 ticks follow. Otherwise the neighbour in the move's
                    // direction (0 right, 1 left, 2 down, 3 up) is selected, the move counter
                    // advances and 10 ticks follow. nadoXodit flips after each selection. The
                    // added 1 means mb.selectItem gets column * itemSize + 1.
                    if (kadrXod == 0) {
                        pX = Game.puzzle.match3.boardX + xodi[puzzLevel][nomXod][0] * Match3Item.itemSize + 1;
                        pY = Game.puzzle.match3.boardY + xodi[puzzLevel][nomXod][1] * Match3Item.itemSize + 1;
                        if (nadoXodit) {
                            kadrXod = 40;
                        } else {
                            kadrXod = 10;
                            switch (xodi[puzzLevel][nomXod][2]) {
                                case 0:
                                    pX += Match3Item.itemSize;
                                    break;
                                case 1:
                                    pX -= Match3Item.itemSize;
                                    break;
                                case 2:
                                    pY += Match3Item.itemSize;
                                    break;
                                case 3:
                                    pY -= Match3Item.itemSize;
                                    break;
                            }
                            // After the last move, proigr, nomXod and kadrXod return to -1 and
                            // playback stops.
                            if (++nomXod == xodi[puzzLevel].length) {
                                proigr = -1;
                                nomXod = -1;
                                kadrXod = -1;
                            }
                        }
                        nadoXodit = !nadoXodit;
                        cursorFrame = 2;
                        mb.selectItem(pX - boardX, pY - boardY);
                    } else {
                        kadrXod--;
                    }
                }
            }
        }

        //HINT
        if (hintTime > 0 && (hintTime -= deltaT) <= 0) {
            // Shown hints expire when hintTime runs out.
            hintTime = 0;
            hint = -1;
            hintCount = 0;
        }
        // When the cooldown ends, hintIntervalMax resets so the next press sets a new full length.
        if (hintInterval > 0 && (hintInterval -= deltaT) <= 0) {
            hintInterval = 0;
            hintIntervalMax = 0;
        }
        // Automatic hints come back, up to 100 at a time, while hintTime runs but none are shown,
        // for example after an animation cleared them.
        if (hintTime > 0 && hintCount == 0 && autoHint) {
            showHint(100, hintTime, hintInterval, true);
        }
        taskAction();

        //SCORE
        if (scoreAdd > 0) {
            // Example: scoreAdd 480 gives a step of 96, rounded to 100. scoreAdd 30 counts 10 per
            // frame, and the last step is cut to what is left.
            int step;
            if (scoreAdd > 50) {
                // a fifth of the rest, rounded to tens
                step = scoreAdd / 5;
                int rest = step % 10;
                if (rest > 0) {
                    if (rest >= 5) {
                        step = step - rest + 10;
                    } else {
                        step -= rest;
                    }
                }
                if (step < 10) {
                    step = 10;
                }
            } else {
                step = 10;
            }
            if (scoreAdd < step) {
                step = scoreAdd;
            }
            score += step;
            scoreTmp += step;
            scoreAdd -= step;
            // When the queued score is fully counted, the run's total goes to award check 21.
            if (scoreAdd <= 0) {
                awardParam[0] = scoreTmp;
                scoreTmp = 0;
                Awards.checkAward(21, awardParam);
            }
            scoreString = Integer.toString(score + globalScore);
        }
        // var(60) shakes the raised totem every frame.
        if (currentTotem >= 0 && dConst.var(60) == 1) {
            totemShakeX = GameUtil.getRandom(3) - 2;
            totemShakeY = GameUtil.getRandom(3) - 2;
        }

        //CRYSTAL BAR
        if (crystalBarCurH < crystalBarH) {
            // The drawn bar grows toward its target, and reaching crystalBarMax ends the level. A
            // full quest bar also calls gameOver() on later frames while GameView.inGame() holds.
            crystalBarCurH += crystalBarSpeed;
            if (crystalBarCurH >= crystalBarH) {
                crystalBarCurH = crystalBarH;
            }
            if (crystalBarCurH >= crystalBarMax) {
                gameOver();
            }
        } else if (crystalBarCurH >= crystalBarMax && Game.gameMode == Game.GM_QUEST && GameView.inGame()) {
            gameOver();
        }

        //SUPER MODE
        if (superAdd > 0 && !Game.pokazPuzz) {
            // Each pending superAdd unit adds superProgressInc percent, so with 5, twenty units
            // fill the bar from empty. A full bar drops the rest of superAdd, enters super mode
            // and queues text 203 with its sound.
            superProgress += superProgressInc << 10;
            superAdd--;
            if (superProgress >= 102400) {
                superProgress = 102400;
                superAdd = 0;
                superMode = true;
                awardParam[0] = 1;
                Awards.checkAward(5, awardParam);
                Awards.checkAward(17, null);
                addTask(new int[]{TASK_SHOW_TEXT, TT_SUPERMODE, 203, 3000});
                playSound(Game.SOUND_SUPERMODE);
            }
        } else if (superProgress > 0) {
            // In super mode the bar drains over a fixed time: 10000 ms, or the MERCY_OF_GODS
            // upgrade value. Example: deltaT 40 drains 40 * 102400 / 10000 = 409 per frame.
            // Outside super mode it drops by dust_out_speed each frame.
            if (superMode) {
                int upgrade = town.upgradeLevel[Town.UPGRADE_MERCY_OF_GODS];
                if (upgrade > 0) {
                    superProgress -= (int) (deltaT * 102400L / Town.upgradeParam[Town.UPGRADE_MERCY_OF_GODS][upgrade - 1]);
                } else {
                    superProgress -= (int) (deltaT * 102400L / 10000L);
                }
            } else {
                superProgress -= dust_out_speed;
            }
            if (superProgress <= 0) {
                if (superMode) {
                    superMode = false;
                }
                superProgress = 0;
            }
        }
        // Must follow all of this frame's work, so awards earned anywhere above get a banner.
        testAwards();
        checkLesson(deltaT);
        frame++;
        playSound();
    }

    /**
     * Cheat actions by touch row. Row 4 ends the level, and row 9 in quest mode moves the clock to
     * the gold limit, or to silver once gold has passed. A totem tap, or row 8 on stage 6, shows
     * the next test award. timeString catches up on the next whole second.
     */
    private void cheat() {
        if (selected == 4) {
            gameOver();
            selected = -1;
        } else if (selected == 9 && Game.gameMode == Game.GM_QUEST) {
            if (gameTime <= goldTime) {
                gameTime = goldTime;
                gameTimeTotal = goldTime;
            } else if (gameTime <= silverTime) {
                gameTime = silverTime;
                gameTimeTotal = silverTime;
            }
            minutes = gameTime / 60;
            seconds = gameTime % 60;
            selected = -1;
        }
        if (selected < 0 && dConst.STAGE != 6) {
            int totem = Loader.downTouch(totemTouch, pX, pY);
            if (totem >= 0 && totem < 7) {
                testAwards_();
            }
        }
        if (selected == 8 && dConst.STAGE == 6) {
            testAwards_();
        }
    }

	/**
	 * Cycles cheatAwardIndex through the award table, starting at 1 on the first call. It sets
	 * column 0 of that award to 1 and column 1 to its AWARDS value, then queues its banner.
	 */
	private void testAwards_() {
		int n = awards.length;
		cheatAwardIndex ++;
		if(cheatAwardIndex >= n) {cheatAwardIndex = 0;}
		Awards.awards[cheatAwardIndex][0] = 1;
		Awards.awards[cheatAwardIndex][1] = Awards.AWARDS[cheatAwardIndex][0];
		addTask(new int[] {TASK_SHOW_AWARD, cheatAwardIndex, 2500});
	}
	
	
	
	/**
	 * Resets the combo clock, so the comboTimeMax window counts from the start of a move.
	 */
	public void startMove() {
		comboTime = 0L;
	}
	
	
	/**
	 * Asks the board for moves and counts the rows whose first value is 0 or more, capped at
	 * hintCount, starting the display at row 0. hintIntervalMax keeps its first value until the
	 * cooldown ends, so the button's progress spans the whole wait. With no move on a manual
	 * request, the cooldown is cancelled so the button works again. Returns whether any move
	 * exists.
	 */
	public boolean showHint(int hintCount, int hintTime, int hintInterval, boolean autoHint) {
		this.autoHint = autoHint;		
		this.hintTime = hintTime;
		this.hintInterval = hintInterval;
		if (hintIntervalMax == 0) hintIntervalMax = hintInterval;
		boolean res = mb.getMoves();
		if (res) {
			int a = mb.moves.length;
			this.hintCount = 0;
			for (int i = 0; i < a; i++) {
				if (mb.moves[i][0] >= 0) this.hintCount++;
			}
			if (this.hintCount > hintCount) this.hintCount = hintCount;
			hint = 0;
			
			playSound(Game.SOUND_ADDGEM_HINT);
		} else if (!autoHint) {
			this.hintInterval = 0;
		}
		return res;
	}
	
	/**
	 * Rolls the board back and rebuilds the crystal count as crystals = maxCrystals -
	 * mb.getCrystals(); example: 12 needed and 5 reported gives 7. Queued score, tasks and super
	 * state are dropped, but score itself stays.
	 */
	private void undo() {
		mb.undo();
		scoreAdd = 0;
		crystals = maxCrystals - mb.getCrystals();
		crystalsCount = crystals;
		taskN = 0;
		superMode = false;
		superProgress = 0;
		superAdd = 0;
		initCrystalBar();
		scoreString = Integer.toString(score + globalScore);
	}

	/**
	 * Snapshot taken before the frame's work, for testAwards().
	 */
	private void pushAwards() {
		int n = awards.length;
		for (int i = 0; i < n; i++) {
			awards[i] = (byte)(Awards.awards[i][0]);
		}
	}
	
	private void testAwards() {
		int n = awards.length;
		int[][] liveAwards = Awards.awards;
		for (int i = 0; i < n; i++) {
			if (awards[i] != liveAwards[i][0]) {
				addTask(new int[] {TASK_SHOW_AWARD, i, 2500});
			}
		}
	}
	
	/**
	 * Handles a tap on totem n; an unowned totem counts as -1 and just lowers the raised one.
	 * Tapping the raised totem adds to totemCombination and fires it. Below level 3 it fires with
	 * cb 2 and returns; from level 3 it fires with cb 2 and stays up, then fires with cb 3 and
	 * returns. Tapping another totem lowers the raised one and raises n unless forbidTotem is set.
	 * Puzzle mode ignores totems.
	 */
	public void selectTotem(int n) {
		if(Game.gameMode==Game.GM_PUZZLE) return;
		int x = totemX;
		int y = totemY;
		if(((n>=0)&&(town.totem[n]<1))){n=-1;}
		if (n < 0) {
			if (currentTotem >= 0) {
				// Move record: totem, from x and y, to x and y, 300 ms, then 1 for a raise or 0
				// for a return.
				addTask(new int[] {TASK_MOVE_TOTEM, currentTotem, x + totemPos[currentTotem + 7][0], y + totemPos[currentTotem + 7][1],
						x + totemPos[currentTotem][0], y + totemPos[currentTotem][1], 300, 0});
				currentTotem = -1;
			}
		} else if (currentTotem == n) {
			int t = town.totem[n];
			totemCombination++;
			if (t < 3) {
				addTask(new int[] {TASK_MOVE_TOTEM, currentTotem, x + totemPos[currentTotem + 7][0], y + totemPos[currentTotem + 7][1],
						x + totemPos[currentTotem][0], y + totemPos[currentTotem][1], 300, 0});
				currentTotem = -1;
			} else {
				if (totemCombination > 2) {
					addTask(new int[] {TASK_MOVE_TOTEM, currentTotem, x + totemPos[currentTotem + 7][0], y + totemPos[currentTotem + 7][1],
							x + totemPos[currentTotem][0], y + totemPos[currentTotem][1], 300, 0});
					currentTotem = -1;
				}
			}
			
			activateTotem(n, totemCombination);
		} else {
			if (currentTotem >= 0) {
				addTask(new int[] {TASK_MOVE_TOTEM, currentTotem, x + totemPos[currentTotem + 7][0], y + totemPos[currentTotem + 7][1],
						x + totemPos[currentTotem][0], y + totemPos[currentTotem][1], 300, 0});
				currentTotem = -1;
			}
			if (!forbidTotem) {
				addTask(new int[] {TASK_MOVE_TOTEM, n, x + totemPos[n][0], y + totemPos[n][1],
						x + totemPos[n + 7][0], y + totemPos[n + 7][1], 300, 1});
				totemCombination = 1;
				playSound(Game.SOUND_SELECT_TOTEM);
			}
		}
	}
	
	/**
	 * Applies totem n at town level b with tap count cb. Effects fly from the raised position as
	 * tasks. Items hit by delayed effects get ti.sleep() first, and the matching task acts on the
	 * item index when it lands. Every activation also counts toward usedTotem and award check 16.
	 */
	private void activateTotem(int n, int cb) {
		int killAnim = n + 30;
		int b = town.totem[n];
		usedTotem++;
		switch(n) {
			case 0:
				// Totem 0 at level 3 on the third tap sets the steel shield. Otherwise it kills
				// the killItemsType(7) items and, from level 2, the killItemsType(79) items too,
				// with a snake flying to each.
				if (b >= 3 && cb == 3) {
					//steel mode
					mb.steelShield = true;
				} else {
					int n1 = mb.killItemsType(7, killAnim, tmpList);
					for (int i0 = 0; i0 < n1; i0++) {
						Match3Item ti = mb.items[tmpList[i0]];
						
						addTask(new int[] {TASK_FLY_SNAKE, 28,
								totemX + totemPos[n + 7][0], totemY + totemPos[n + 7][1],
								ti.x + boardX, ti.y + boardY, 500});
					}
					if (b >= 2) {
						n1 = mb.killItemsType(79, killAnim, tmpList);
						for (int i0 = 0; i0 < n1; i0++) {
							Match3Item ti = mb.items[tmpList[i0]];
							
							addTask(new int[] {TASK_FLY_SNAKE, 28,
									totemX + totemPos[n + 7][0], totemY + totemPos[n + 7][1],
									ti.x + boardX, ti.y + boardY, 500});
						}
					}
				}
				break;
			// Totem 1 sends fireballs. Level 1 sends 2 of kind 0 and level 2 sends 4. Level 3
			// splits 4, with f = GameUtil.getRandom(4) + 1 of kind 1 and the rest kind 0, and
			// level 4 sends 4 of kind 1. The kind reaches mb.detonate() when each fireball lands.
			case 1://freeze
				int f = 0;
				int u;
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
						addTask(new int[] {TASK_FIREBALL, tmpList[i0], 0, 29,
								totemX + totemPos[n + 7][0], totemY + totemPos[n + 7][1],
								ti.x + boardX, ti.y + boardY, 500});
					}
				}
				if (f > 0) {
					int n1 = mb.getItems(f, tmpList);
					for (int i0 = 0; i0 < n1; i0++) {
						Match3Item ti = mb.items[tmpList[i0]];
						
						ti.sleep();
						addTask(new int[] {TASK_FIREBALL, tmpList[i0], 1, 28,
								totemX + totemPos[n + 7][0], totemY + totemPos[n + 7][1],
								ti.x + boardX, ti.y + boardY, 500});
					}
				}
				break;
			// Totem 2 takes seconds off the clock: 15 at level 1 and 20 at level 2. Level 3 takes
			// 45 or 60 and level 4 takes 60 or 90, for tap counts 2 and 3. Three dots fly to the
			// clock centre over 450 ms, spaced 25 percent apart, and decTime() runs when all
			// arrive.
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
			
				playSound(Game.SOUND_BONUS_TIME);
				int nc = 3;
				int so = bonusSize;
				int bmx = clockCenterX - (so >> 1);
				int bmy = clockCenterY - (so >> 1);
				addTask(new int[] {TASK_DEC_TIME, dt,
						totemX + totemPos[n + 7][0], totemY + totemPos[n + 7][1],
						bmx, bmy, 450, nc, 25});
				break;
			// Totem 3 turns up to totemParam[3][b - 1] items into one kind drawn from itemList. lt
			// is that kind shifted left once, which is its even type.
			case 3://lighting
				int changeCount = Town.totemParam[n][b - 1];
				int lt = itemList[GameUtil.getRandom(itemNum)] << 1;
				if (changeCount > 0) {
					changeCount = mb.getItems(changeCount, tmpList);
				}
				for (int i = 0; i < changeCount; i++) {
					Match3Item ti = mb.items[tmpList[i]];
					
					ti.sleep();
					addTask(new int[] {TASK_CHANGE_ITEM, tmpList[i], lt, 30, (lt >> 1), 
							totemX + totemPos[n + 7][0], totemY + totemPos[n + 7][1],
							ti.x + lightingOffs + boardX, ti.y + lightingOffs + boardY, 1000});
				}
				break;
			// Totem 4 kills the killItemsType(47) items and the frozen items. It then turns up to
			// totemParam[4][b - 1] items into the odd type of their own kind (type | 1).
			case 4:
				int n1 = mb.killItemsType(47, killAnim, tmpList);
				for (int i0 = 0; i0 < n1; i0++) {
					Match3Item ti = mb.items[tmpList[i0]];
					
					addTask(new int[] {TASK_FLY_SNAKE, 28,
							totemX + totemPos[n + 7][0], totemY + totemPos[n + 7][1],
							ti.x + boardX, ti.y + boardY, 500});
				}
				mb.killFrozen(tmpList);
				int crystalCount = Town.totemParam[n][b - 1];
				if (crystalCount > 0) {
					crystalCount = mb.getItems(crystalCount, tmpList);
				}
				for (int i = 0; i < crystalCount; i++) {
					Match3Item ti = mb.items[tmpList[i]];
					ti.sleep();
					addTask(new int[] {TASK_CHANGE_ITEM, tmpList[i], ti.type | 1, 5, (ti.type >> 1),
							totemX + totemPos[n + 7][0], totemY + totemPos[n + 7][1],
							ti.x + boardX + lightingOffs, ti.y + boardY + lightingOffs, 1000});
				}
				
				break;
			// Totem 5 queues totemParam[5][b - 1] score. From level 2, outside super mode, it sets
			// superAdd to 100, more than the 20 units that fill the bar.
			case 5://score
				scoreAdd += Town.totemParam[n][b - 1];
				addTask(new int[] {TASK_FLY_SNAKE, 28,
						totemX + totemPos[n + 7][0], totemY + totemPos[n + 7][1],
						scoreX, scoreY, 300});
				if (b > 1 && !superMode) {
					superAdd = 100;
					addTask(new int[] {TASK_FLY_SNAKE, 28,
							totemX + totemPos[n + 7][0], totemY + totemPos[n + 7][1],
							superBarX, superBarY, 300});
					
				}
				
				break;
			// Totem 6 places bonuses on the board. Level 1 places one from the active group and
			// level 2 places two. Level 3 places two active, or one active and one passive, for
			// tap counts 2 and 3, and level 4 places one of each. The chance passed is the town's
			// count of that bonus minus 1.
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
	 * Bonus types 0, 1 and 3 form one group and 2, 4 and 5 the other. active picks from the
	 * first group. If either group is empty, any listed bonus can come back. bonusNum must be
	 * above 0.
	 */
	public int selBonus(boolean active) {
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
		if (active) {
			// Example: bonusList {0, 2, 3} with active true picks from {0, 3}, and with false
			// returns 2.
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
	
	/**
	 * A negative tmpList[0] after mb.addBonus() means no snake flies.
	 */
	private void addBonus(int n, int bt, int chance) {
		mb.addBonus(bt, chance, tmpList);
		if (tmpList[0] >= 0) {
			Match3Item ti = mb.items[tmpList[0]];
			
			addTask(new int[] {TASK_FLY_SNAKE, 28,
					totemX + totemPos[n + 7][0], totemY + totemPos[n + 7][1],
					ti.x + boardX, ti.y + boardY, 500});
		}
	}
	
	/**
	 * Subtracts dt seconds from the elapsed time, never going below 0; example: 2:10 minus 45
	 * gives 85 s, shown as 1:25. initClock() runs again, so a quest clock past gold can return to
	 * the gold tier, and millis restarts at 0.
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
	/**
	 * Sets the clock tier and gameTimeTotal, the limit at which process() checks the tier again.
	 * process() tests gameTime > gameTimeTotal, so with goldTime 150 the switch to silver happens
	 * at 151 s.
	 */
	private void initClock() {
		if (Game.gameMode == Game.GM_QUEST) {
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
		timeString = GameUtil.formatTimeString(minutes * 60 + seconds);
	}
	
	/**
	 * Quest levels 40 to 79, and 80 and up, fold to 0 to 39 and then show chapter-stage as (l / 8
	 * + 1)-(l % 8 + 1); example: level 53 folds to 13 and reads 2-6. Puzzle levels use the same
	 * form without folding, and endless mode shows a plain number counted from 1.
	 */
	private void updateLevelString() {
		if(Game.pokazPuzz) {
			levelString = StringManager.getProperty("T524") + " ";
		}else {
			levelString = StringManager.getProperty("T110") + " ";
		}
		if (Game.gameMode == Game.GM_QUEST) {
			int l = level;
			if (l >= 80) l -= 80; else if (l >= 40) l -= 40;
			levelString += Integer.toString((l >> 3) + 1) + "-";
			levelString += Integer.toString((l & 7) + 1);
		} else if (Game.gameMode == Game.GM_PUZZLE) {
			levelString += Integer.toString((level >> 3) + 1) + "-";
			levelString += Integer.toString((level & 7) + 1);
		} else {
			levelString += Integer.toString(level + 1);
		}
	}

	/**
	 * Queues points; process() counts them into score over the next frames.
	 */
	public void addScore(int score) {
		scoreAdd += score;		
	}
	/**
	 * Resets the level to its start. In the demo the preset layout reloads into the same board;
	 * otherwise a new board replaces it. Board origin and item size are set again before
	 * fillBoard(). A TASK_SHOW_LEVEL banner is queued after taskN has dropped every running task.
	 */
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
		mb.boardX = boardX;
		mb.boardY = boardY;
		Match3Board.itemSize = itemSize;
		mb.fillBoard((Game.gameMode == Game.GM_PUZZLE));
		moves = 0;
		initScore();
		
		addTask(new int[] {TASK_SHOW_LEVEL, 3000});
		playSound(Game.SOUND_LEVEL_START);
	}
	/**
	 * Ends a level. In endless mode a wave completes and play goes on: the score is recorded and
	 * saved and crystals are cleared. The level then advances, its building opens when column 12
	 * is 0 or more, item kinds and board parameters reload and the crystal target rises. Quest and
	 * puzzle modes pick a result tier and open the results window.
	 */
	private void gameOver() {
		if (Game.gameMode == Game.GM_ENDLESS) {
			awardParam[0] = 1;
			Awards.checkAward(25, awardParam);
			Game.endlessScore = score;
			crystals = 0;
			crystalsCount = 0;
			initCrystalBar();			
			// level rises first, so endlessLevel is the new level counted from 1.
			Game.endlessLevel = ++level + 1;			
			int l = level;			
			if (l > Levels.levels.length - 1) {
				l = Levels.levels.length - 1;
			}			
			int building = Levels.levels[l][12];
			if (building >= 0) {
				town.openBuilding(building, Levels.levels[l][13]);
			}		
			initBonus();
			Game.records.addRecord(Game.gameMode, Game.endlessScore);			
			Game.saveGame();

			getItemList(l);
			mb.initLevelParams(l);
			maxCrystals = Levels.levels[l][0];
			// past the last level each wave needs one more crystal
			if (level > l) {
				maxCrystals += level - l;
			}
			maxCrystalsString = Integer.toString(maxCrystals);
			updateLevelString();
			
			addTask(new int[] {TASK_SHOW_LEVEL, 3000});
		} else if (Game.gameMode == Game.GM_QUEST) {
			Game.saveGame();
			playSound(Game.SOUND_LEVEL_END);
			// Example: goldTime 150, silverTime 210 and 180 seconds pay column 9 and set tier 1.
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
			showWindow(WND_RESULTS);			  		  			
		} else if (Game.gameMode == Game.GM_PUZZLE) {						
			playSound(Game.SOUND_LEVEL_END);
			minMoves = Levels.levels[level][14];
			if (!Game.pokazPuzz) {
				// Share of items cleared; example: 64 items with 16 left gives 75. More moves than
				// minMoves gives tier 1, and a negative minMoves never does.
				destroyed = (mb.maxItems - mb.getItemsLast()) * 100 / mb.maxItems;				
				if (moves > minMoves && minMoves >= 0) {
					mask = 1;					
					endGame = 1;					
				} else {
					mask = 0;					
					endGame = 0;					
				}				
			}
			showWindow(WND_RESULTS);			  		  			
		}
	}
	/**
	 * Scores each row of mb.group whose column 0 is 0 or more. A group earns 50 below 3 items,
	 * else 100 per item beyond 2. It adds 50 per crystal, 50 per bonus when there is more than
	 * one, and 100 per combo link beyond the first. The total doubles in super mode and is
	 * multiplied by column 3. Example: 5 items, 1 crystal, combo 3 and no super mode give 300 + 50
	 * + 200 = 550.
	 */
	private void calcScore() {		
		int[][] m = mb.group;
		int len = m.length;
		int matchedItems = 0;
		int matchedCrystals = 0;
		for (int i = 0; i < len; i ++ ) {
			if (m[i][0] < 0) {
				continue;
			}
			int count = m[i][1];
			matchedItems += count;
			int crystal = m[i][2];
			matchedCrystals += crystal;			
			comboItems += count;
			comboCrystals += crystal;		
			int bonus = m[i][4];
			comboBonus += bonus;			
			comboFrozen += m[i][5];
			int iScore = 0;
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
			addTask(new int[] {TASK_SHOW_SCORE, iScore, m[i][3], m[i][6], m[i][7], 1500, 1});
			this.awardParam[0] = m[i][1];
			Awards.checkAward(6, this.awardParam);			
		}
		// A frame with any match adds one link outside puzzle mode, so puzzle scores never get the
		// combo term. The matched items also feed superAdd unless super mode is on, and the frame
		// and chain totals go to their award checks.
		if (matchedItems > 0 && !Game.pokazPuzz) {
			if (Game.gameMode != Game.GM_PUZZLE) {
				combo += 1;
			}
			if (combo >= 2 && !comboStart) {
				comboStart = true;
			}
			checkCombo = true;			
			comboTime = 0;			
			if (!superMode) {
				superAdd += matchedItems;
			}			
			awardParam[0] = matchedItems;
			Awards.checkAward(3, awardParam);
			Awards.checkAward(18, awardParam);
			if (matchedCrystals > 0) {
				awardParam[0] = matchedCrystals;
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
	/**
	 * Draws each started task by kind; initAction() sets slot 1 when a task starts. Paths go
	 * through GameUtil.getPos() with the start and end coordinate, the length from initAction()
	 * and the distance travelled. Trailing dots use their own, smaller distances.
	 */
	private void drawAction() {		
		if (taskN == 0) {
			return;
		}
		for (int i = 0; i < taskN; i++) {
			if (task[i][1] == 0) {				
				continue;
			}
			switch (task[i][0]) {
			case TASK_ADD_CRYSTAL:
				// Four trail dots in slots 10 to 13 draw until they arrive, then the crystal head
				// at slot 9 draws with frame slot 2.
				for (byte k = 1; k < 5; k++) {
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
			case TASK_MOVE_TOTEM:
				int x2 = GameUtil.getPos(task[i][3], task[i][5], task[i][9], task[i][10]);
				int y2 = GameUtil.getPos(task[i][4], task[i][6], task[i][9], task[i][10]);
				if (Game.orientation == 0) {
					Loader.drawAnimation(12, task[i][2] + 2, x2, y2);
				} else {
					Loader.drawAnimation(36, task[i][2] + 2, x2, y2);
				}
				break;
			case TASK_SHOW_LEVEL:				
				drawLevelNum(task[i][4]);				
				break;
			case TASK_SHOW_AWARD:
				drawAward(task[i][2]);				
				break;
			case TASK_SHOW_TEXT:
				drawText(GameUtil.getPos(task[i][6], task[i][8], task[i][10], task[i][11]),
						GameUtil.getPos(task[i][7], task[i][9], task[i][10], task[i][11]),
						task[i][3], task[i][12]);				
				break;
			case TASK_SHOW_SCORE:
				// Waits out the delay in slot 6. With a multiplier over 1 the text reads like 150
				// X 2 = 300.
				if (task[i][6] == 0) {					
					String s = Integer.toString(task[i][2]);					
					if (task[i][8] > 1) {
						s += " X " + Integer.toString(task[i][8]);
						s += " = " + Integer.toString(task[i][2] * task[i][8]);
					}
					Game.imgFnt[1].drawString(s, task[i][3], task[i][4], 3);
				}
				break;
			case TASK_EXPLOSION:				
				// Four flames per explosion, using frames kind * 4 to kind * 4 + 3. Left and right
				// flames fold back at the board edges; example: with boardX 20, a left flame at 12
				// draws at 28.
				int d = task[i][2] << 2;
				int dx = task[i][3] - pathX[task[i][9]];
				// flames reflect off the board edges
				if (dx < boardX) {
					dx = boardX + (boardX - dx);
				}
				Loader.drawAnimation(23, d, dx, task[i][4]);
				Loader.drawAnimation(23, d + 1, task[i][3], task[i][4] - pathY[task[i][9]]);
				dx = task[i][3] + pathX[task[i][9]];
				if (dx > (boardX + boardWidth) - itemSize) {
					dx = (boardX + boardWidth) - itemSize - (dx - ((boardX + boardWidth) - itemSize));
				}
				Loader.drawAnimation(23, d + 2, dx, task[i][4]);
				Loader.drawAnimation(23, d + 3, task[i][3], task[i][4] + pathY[task[i][9]]);				
				break;
			case TASK_DETONATION:				
				Loader.drawAnimation(task[i][2], task[i][5], task[i][3], task[i][4]);								
				break;
			case TASK_FIREPOST:
				d = task[i][2];
				if (d == 0) {
					// Slot 9 is the distance travelled from the start cell in the task's
					// direction.
					Loader.drawAnimation(25, (d << 1) + (frame >> frameDiv & 1), task[i][3] - task[i][9], task[i][4]);
				} else if (d == 1) {
					Loader.drawAnimation(25, (d << 1) + (frame >> frameDiv & 1), task[i][3], task[i][4] - task[i][9]);
				} else if (d == 2) {
					Loader.drawAnimation(25, (d << 1) + (frame >> frameDiv & 1), task[i][3] + task[i][9], task[i][4]);
				} else if (d == 3) {
					Loader.drawAnimation(25, (d << 1) + (frame >> frameDiv & 1), task[i][3], task[i][4] + task[i][9]);
				}
				break;
			case TASK_SOLIDARITY:
				// Draws only after the delay in slot 4 has counted down.
				if (task[i][4] == 0) {
					Loader.drawAnimation(26, task[i][5], task[i][2], task[i][3]);					
				}
				break;
			case TASK_DEC_TIME:
				// Slot 16 holds the dot count for this kind.
				for (int k = 0; k < task[i][16]; k++) {
					x2 = GameUtil.getPos(task[i][3], task[i][5], task[i][9], task[i][10 + k]);
					y2 = GameUtil.getPos(task[i][4], task[i][6], task[i][9], task[i][10 + k]);
					Loader.drawAnimation(20, task[i][8] & 7, x2, y2);
				}				
				break;
			case TASK_FLY_BONUS:
				for (int k = 0; k < 5; k++) {
					x2 = GameUtil.getPos(task[i][3], task[i][5], task[i][9], task[i][10 + k]);
					y2 = GameUtil.getPos(task[i][4], task[i][6], task[i][9], task[i][10 + k]);
					Loader.drawAnimation(task[i][2], task[i][8] & 7, x2, y2);
				}				
				break;
			case TASK_FLY_SNAKE:				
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
			case TASK_CHANGE_ITEM:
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
			case TASK_FIREBALL:				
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
	/**
	 * First frame of a task: marks it started in slot 1 and sets the per-kind progress slots. Path
	 * lengths use GameUtil.sqrt of the squared distance, so a length of 0 means start and end
	 * coincide.
	 */
	private void initAction() {
		currentTask[1] = 1;
		switch (currentTask[0]) {
		case TASK_ADD_CRYSTAL:
			currentTask[8] = GameUtil.sqrt((currentTask[6] - currentTask[3]) * (currentTask[6] - currentTask[3])
					+ (currentTask[7] - currentTask[4]) * (currentTask[7] - currentTask[4]));
			for (int k = 0; k < 5; k++) {
				currentTask[9 + k] = 0;
			}
			// Slot 14 records whether the crystal has been counted on arrival.
			currentTask[14] = 0;
			break;
		case TASK_MOVE_TOTEM:
			// Hides the totem in the panel while the task draws it moving.
			hideTotem[currentTask[2]] = true;
			currentTask[9] = GameUtil.sqrt((currentTask[5] - currentTask[3]) * (currentTask[5] - currentTask[3])
					+ (currentTask[6] - currentTask[4]) * (currentTask[6] - currentTask[4]));
			currentTask[10] = 0;
			break;
		case TASK_SHOW_LEVEL:
			// Slot 3 is elapsed time, slot 4 the pulsing tracing starting at var(25), and slot 5
			// its step.
			currentTask[3] = 0;
			currentTask[4] = dConst.var(25);
			currentTask[5] = -1;
			break;
		case TASK_SHOW_AWARD:
			currentTask[4] = 0;
			break;
		case TASK_SHOW_TEXT:
			currentTask[5] = 0;
			currentTask[10] = GameUtil.sqrt((currentTask[8] - currentTask[6]) * (currentTask[8] - currentTask[6])
					+ (currentTask[9] - currentTask[7]) * (currentTask[9] - currentTask[7]));
			currentTask[11] = 0;
			currentTask[12] = dConst.var(26);
			currentTask[13] = 1;			
			break;
		case TASK_SHOW_SCORE:
			currentTask[7] = 0;
			break;
		case TASK_EXPLOSION:
			// Slot 8 is the fall speed, starting at 2, and slot 9 the pathX index.
			currentTask[7] = 0;
			currentTask[8] = 2;
			currentTask[9] = 0;
			break;
		case TASK_DETONATION:
			currentTask[5] = 0;
			currentTask[6] = 0;
			currentTask[7] = 0;			
			break;
		case TASK_FIREPOST:
			int d = currentTask[2];
			// Slots 6 and 7 hold the board-edge cell where the post stops, for directions 0 left,
			// 1 top, 2 right and 3 bottom. Slot 8 caps travel at the board width.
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
		case TASK_SOLIDARITY:
			currentTask[5] = 0;
			currentTask[6] = 0;
			break;
		case TASK_DEC_TIME:
			currentTask[8] = 0;
			currentTask[9] = GameUtil.sqrt((currentTask[5] - currentTask[3]) * (currentTask[5] - currentTask[3])
					+ (currentTask[6] - currentTask[4]) * (currentTask[6] - currentTask[4]));
			for (int k = 0; k < currentTask[16]; k++) {
				currentTask[10 + k] = 0;
			}
			break;
		case TASK_FLY_BONUS:
			currentTask[8] = 0;
			currentTask[9] = GameUtil.sqrt((currentTask[5] - currentTask[3]) * (currentTask[5] - currentTask[3])
					+ (currentTask[6] - currentTask[4]) * (currentTask[6] - currentTask[4]));
			for (int k = 0; k < 5; k++) {
				currentTask[10 + k] = 0;
			}
			break;
		case TASK_FLY_SNAKE:
			currentTask[8] = 0;
			currentTask[9] = GameUtil.sqrt((currentTask[5] - currentTask[3]) * (currentTask[5] - currentTask[3])
					+ (currentTask[6] - currentTask[4]) * (currentTask[6] - currentTask[4]));
			for (int k = 0; k < 5; k++) {
				currentTask[10 + k] = 0;
			}
			break;
		case TASK_CHANGE_ITEM:
			currentTask[9] = GameUtil.sqrt((currentTask[5] - currentTask[3]) * (currentTask[5] - currentTask[3])
					+ (currentTask[6] - currentTask[4]) * (currentTask[6] - currentTask[4]));
			for (int k = 0; k < 5; k++) {
				currentTask[10 + k] = 0;
			}
			break;
		case TASK_FIREBALL:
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

	/**
	 * Steps the current task one frame. Speeds are length * deltaT / duration, at least 1 pixel,
	 * so every path ends. Trail dots move 10 to 40 percent slower, and the task ends when all have
	 * arrived. Example: length 300, duration 500 and deltaT 40 give 24 for the head and 22, 20, 17
	 * and 15 for the dots.
	 */
	private void processAction() {
		int delta;
		switch (currentTask[0]) {
			case TASK_ADD_CRYSTAL:
				delta = (int)(deltaT * currentTask[8] / currentTask[5]);
				if (delta == 0) {
					delta = 1;
				}
				currentTask[9] += delta;
				int i = 10;
				currentTask[i++] += delta - delta * 10 / 100;
				currentTask[i++] += delta - delta * 20 / 100;
				currentTask[i++] += delta - delta * 30 / 100;
				currentTask[i++] += delta - delta * 40 / 100;
				boolean done = true;
				for (i = 0; i < 5; i++) {
					if (currentTask[9 + i] >= currentTask[8]) {
						currentTask[9 + i] = currentTask[8];
					} else {
						done = false;
					}
				}
				// The crystal counts once, when the head arrives. crystalsCount and the bar target
				// rise, and the bar speed is set to close the gap in about 1000 ms; example: a
				// 50-pixel gap at deltaT 40 gives 2 pixels per frame for 25 frames.
				if (currentTask[9] == currentTask[8]) {
					if (currentTask[14] == 0) {
						currentTask[14] = 1;
						crystalsCount++;
						crystalsCountString = Integer.toString(crystalsCount);
						awardParam[0] = 1;
						Awards.checkAward(19, awardParam);
						crystalBarH = crystalBarMax * crystalsCount / maxCrystals;
						crystalBarSpeed = (int)(deltaT * (crystalBarH - crystalBarCurH) / 1000);
						if (crystalBarSpeed < 1) {
							crystalBarSpeed = 1;
						}
						playSound(Game.SOUND_ADDGEM_HINT);
					}
				}
				if (done) {
					currentTask[0] = TASK_NONE;
				}
				break;
			case TASK_MOVE_TOTEM:
				delta = (int)(deltaT * currentTask[9] / currentTask[7]);
				if (delta == 0) {
					delta = 1;
				}
				currentTask[10] += delta;
				if (currentTask[10] >= currentTask[9]) {
					currentTask[0] = TASK_NONE;
					// A raise sets currentTotem and clears forbidTotem when it lands. Both raises
					// and returns unhide the totem.
					if (currentTask[8] == 1) {
						currentTotem = currentTask[2];
						forbidTotem = false;
					}
					hideTotem[currentTask[2]] = false;
				}
				break;
			case TASK_SHOW_LEVEL:
				// blinking during show
				currentTask[3] += (int)(deltaT);
				if (currentTask[3] >= currentTask[2]) {
					currentTask[0] = TASK_NONE;
				}
				// Tracing moves between the font's own value and var(25), reversing at each end.
				currentTask[4] += currentTask[5];
				if (currentTask[4] < Game.imgFnt[0].tracing) {
					currentTask[4] = Game.imgFnt[0].tracing;
					currentTask[5] = 1;
				} else if (currentTask[4] > dConst.var(25)) {
					currentTask[5] = -1;
				}
				break;
			case TASK_SHOW_AWARD:
				currentTask[4] += deltaT;
				// showAward lets checkLesson() show the awards lesson.
				showAward = true;
				if (currentTask[4] >= currentTask[3]) {
					currentTask[0] = TASK_NONE;
				}
				break;
			case TASK_SHOW_TEXT:
				int speed;
				currentTask[5] += deltaT;
				if (currentTask[5] >= currentTask[4]) {
					currentTask[0] = TASK_NONE;
				}
				// The text slides in over a fifth of its duration, after which its tracing pulses
				// like the level banner; example: 3000 ms gives 600 ms of travel.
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
			case TASK_SHOW_SCORE:
				// Slot 6 delays the start by a number of frames. After that the number rises 2
				// pixels per frame until slot 5 ms have passed.
				if (currentTask[6] > 0) {
					currentTask[6]--;
					break;
				}
				currentTask[7] += deltaT;
				currentTask[4] -= 2;
				if (currentTask[7] >= currentTask[5]) {
					currentTask[0] = TASK_NONE;
				}
				break;
			case TASK_EXPLOSION:
				// Fall speed grows by 4 each frame (2, 6, 10 pixels and so on) until the flame
				// passes Height.
				currentTask[4] += currentTask[8];
				currentTask[8] += 4;
				if (currentTask[9] < pathX.length - 1) {
					currentTask[9]++;
				}
				if (currentTask[4] >= currentTask[6]) {
					currentTask[0] = TASK_NONE;
				}
				break;
			case TASK_DETONATION:
				// One sprite frame every two ticks, ending after frame 7.
				currentTask[7]++;
				if ((currentTask[7] & 1) == 0) {
					currentTask[5]++;
					if (currentTask[5] > 7) {
						currentTask[5] = 7;
						currentTask[0] = TASK_NONE;
					}
				}
				break;
			case TASK_FIREPOST:
				// Ends after travelling the board width or passing the edge cell set in
				// initAction().
				speed = (int)(deltaT * currentTask[8] / currentTask[5]);
				if (speed < 1) {
					speed = 1;
				}
				currentTask[9] += speed;
				if (currentTask[9] >= currentTask[8]) {
					currentTask[0] = TASK_NONE;
				}
				if (currentTask[2] == 0) {
					if (currentTask[3] - currentTask[9] <
					    currentTask[6]) {
						currentTask[0] = TASK_NONE;
					}
				} else if (currentTask[2] == 1) {
					if (currentTask[4] - currentTask[9] < currentTask[7]) {
						currentTask[0] = TASK_NONE;
					}
				} else if (currentTask[2] == 2) {
					if (currentTask[3] + currentTask[9] >
					    currentTask[6]) {
						currentTask[0] = TASK_NONE;
					}
				} else if (currentTask[2] == 3) {
					if (currentTask[4] + currentTask[9] >
					    currentTask[7]) {
						currentTask[0] = TASK_NONE;
					}
				}
				break;
			case TASK_SOLIDARITY:
				// Slot 4 counts the delay down every second tick, then the 8 frames play at that
				// rate.
				currentTask[6]++;
				if ((currentTask[6] & 1) == 0) {
					if (currentTask[4] > 0) {
						currentTask[4]--;
					} else {
						currentTask[5]++;
						if (currentTask[5] > 7) {
							currentTask[5] = 7;
							currentTask[0] = TASK_NONE;
						}
					}
				}
				break;
			case TASK_DEC_TIME:
				// Dot i moves slot 17 percent of delta times i slower; example: delta 20 and
				// spacing 25 give 20, 15 and 10. When all dots arrive, the time comes off through
				// decTime().
				currentTask[8]++;
				delta = (int)(deltaT * currentTask[9] / currentTask[7]);
				if (delta == 0) {
					delta = 1;
				}
				done = true;
				for (i = 0; i < currentTask[16]; i++) {
					if (currentTask[10 + i] < currentTask[9]) {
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
					currentTask[0] = TASK_NONE;
					decTime(currentTask[2]);
				}
				break;
			case TASK_FLY_BONUS:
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
					currentTask[0] = TASK_NONE;
				}

				break;
			case TASK_FLY_SNAKE:
				// Slot 8 alternates the head sprite between frames 0 and 1.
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
					currentTask[0] = TASK_NONE;
				}
				break;
			case TASK_CHANGE_ITEM:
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
				// On arrival, the item at index slot 16 changes to the type in slot 17, with the
				// gem sound for an odd type.
				if (done) {
					currentTask[0] = TASK_NONE;
					mb.items[currentTask[16]].changeType(currentTask[17]);
					if ((currentTask[17] & 1) == 1) {
						playSound(Game.SOUND_FLY_GEM);
					}
				}
				break;
			case TASK_FIREBALL:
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
					currentTask[0] = TASK_NONE;
					// Detonates only if the item still exists and is on the board (y is 0 or
					// more). It must also be unfrozen, carry no bonus, not be type 14 and have an
					// even type.
					Match3Item item = mb.items[currentTask[16]];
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

	/**
	 * Starts each record with initAction() and steps it with processAction() on later frames, so a
	 * task does not move on the frame it starts. The loop rereads taskN, so tasks added during it
	 * start this same frame. Records seen finished are compacted after the loop.
	 */
	private void taskAction() {
		if (taskN == 0) {
			return;
		}
		boolean deleteTask = false;
		for (int i = 0; i < taskN; i++) {
			currentTask = task[i];
			if (currentTask[0] == TASK_NONE) {
				deleteTask = true;
				continue;
			}
			if (currentTask[1] == 0) {
				initAction();
			} else if (currentTask[1] == 1) {
				processAction();
			}
		}
		if (deleteTask) {
			deleteTask();
		}
	}

	/**
	 * Copies par into the record at taskN, reusing its array. par[0] is the kind and the rest
	 * follow the order each case reads, with boardX and boardY added to board-relative positions.
	 * The record becomes live only at the end, so the early return when every crystal is already
	 * launched adds nothing.
	 */
	public void addTask(int[] par) {
		int[] t = task[taskN];
		if (t == null) {
			t = new int[TASK_SIZE];
			task[taskN] = t;
		}
		t[0] = TASK_NONE;
		int i = 1;
		switch (par[0]) {
			case TASK_ADD_CRYSTAL:
				// crystals counts launched crystals and is capped at maxCrystals; crystalsCount
				// rises only as each one lands.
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
			case TASK_MOVE_TOTEM:
				t[2] = par[i++];
				t[3] = par[i++];
				t[4] = par[i++];
				t[5] = par[i++];
				t[6] = par[i++];
				t[7] = par[i++];
				t[8] = par[i++];
				// A raise sets forbidTotem and a return clears it, so selectTotem() can lower one
				// totem and raise another in the same tap.
				forbidTotem = (t[8] == 1);
				break;
			case TASK_SHOW_LEVEL:
				t[2] = par[i++];
				break;
			case TASK_SHOW_AWARD:
				t[2] = par[i++];
				t[3] = par[i++];
				break;
			case TASK_SHOW_TEXT:
				t[2] = par[i++];
				t[3] = par[i++];
				t[4] = par[i++];
				// The text ends at the board's horizontal centre. Combo text drops from the top to
				// one font height above mid screen. Super mode text rises from the bottom to one
				// and a half font heights below mid screen, and other text drops from the top to
				// mid screen.
				int bx = boardX + (boardWidth >> 1);
				int fnty = Game.imgFnt[0].getHeight();
				int by = (Height - fnty) >> 1;
				int sty = 0;
				if (t[2] == TT_COMBO) {
					sty = 0;
					by -= fnty;
				} else if (t[2] == TT_SUPERMODE) {
					sty = 0 + Height;
					by += fnty + (fnty >> 1);
				}
				t[6] = bx;
				t[7] = sty;
				t[8] = bx;
				t[9] = by;
				break;
			case TASK_SHOW_SCORE:
				// par order: value, multiplier, cell x, cell y, duration in ms, delay in frames.
				// The position is moved to the cell centre.
				t[2] = par[i++];
				t[8] = par[i++];
				t[3] = par[i++] + boardX + (itemSize >> 1);
				t[4] = par[i++] + boardY + (itemSize >> 1);
				t[5] = par[i++];
				t[6] = par[i++];
				break;
			case TASK_EXPLOSION:
				t[2] = par[i++];
				t[3] = par[i++] + boardX;
				t[4] = par[i++] + boardY;
				t[5] = par[i++];
				// Explosions fall until they pass the screen height.
				t[6] = Height;
				break;
			case TASK_DETONATION:
				t[2] = par[i++];
				t[3] = par[i++] + explosionOffs + boardX;
				t[4] = par[i++] + explosionOffs + boardY;
				break;
			case TASK_FIREPOST:
				t[3] = par[i++] + bonusOffs + boardX;
				t[4] = par[i++] + bonusOffs + boardY;
				t[2] = par[i++];
				t[5] = par[i++];
				break;
			case TASK_SOLIDARITY:
				t[2] = par[i++] + explosionOffs + boardX;
				t[3] = par[i++] + explosionOffs + boardY;
				t[4] = par[i++];
				break;
			case TASK_DEC_TIME:
				t[2] = par[i++];
				t[3] = par[i++];
				t[4] = par[i++];
				t[5] = par[i++];
				t[6] = par[i++];
				t[7] = par[i++];
				t[16] = par[i++];
				t[17] = par[i++];
				break;
			case TASK_FLY_BONUS:
				t[2] = par[i++];
				t[3] = par[i++];
				t[4] = par[i++];
				t[5] = par[i++];
				t[6] = par[i++];
				t[7] = par[i++];
				break;
			case TASK_FLY_SNAKE:
				t[2] = par[i++];
				t[3] = par[i++];
				t[4] = par[i++];
				t[5] = par[i++];
				t[6] = par[i++];
				t[7] = par[i++];
				break;
			case TASK_CHANGE_ITEM:
				// par order: item index, target type, animation, frame, then start x and y, end x
				// and y, and duration.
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
			case TASK_FIREBALL:
				// par order: item index, fireball kind, animation, then start x and y, end x and
				// y, and duration.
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
		t[0] = par[0];
		t[1] = 0;
		taskN++;
	}

	private void deleteTask() {
		if (taskN == 0) {
			return;
		}
		int i, ti;
		// Example: records [A, done, B] become [A, B, done] with taskN 2.
		int count = taskN;
		ti = 0;
		// active tasks first, finished ones after them
		for (i = 0; i < count; i++) {
			if (task[i][0] != TASK_NONE) {
				taskTmp[ti++] = task[i];
			}
		}
		taskN = ti;
		for (i = 0; i < count; i++) {
			if (task[i][0] == TASK_NONE) {
				taskTmp[ti++] = task[i];
			}
		}
		// Both arrays must hold at least MAX_TASK slots, since every slot is copied; finished arrays
		// stay after taskN so addTask can reuse them without allocating.
		for (i = 0; i < MAX_TASK; i++) {
			task[i] = taskTmp[i];
		}
	}

	/**
	 * Keeps only the highest-priority sound requested this frame; on a tie the first one stays.
	 */
	public void playSound(int id) {
		if (curSound >= 0) {
			if (Game.soundPriority[id] > Game.soundPriority[curSound]) {
				curSound = id;
			}
		} else {
			curSound = id;
		}
	}

	/**
	 * Plays the chosen sound at the end of process() and clears the choice.
	 */
	public void playSound() {
		if (curSound >= 0) {
			Game.playSound(curSound);
			curSound = -1;
		}
	}

	/**
	 * Finds the touched row: 0 menu, 2 mix (restart in puzzle mode), 3 hint (undo in puzzle mode
	 * on stage 5), or the board. Cheats, when on and the demo is off, run cheat() in place of the
	 * button vibration. In the demo, row 2 restarts playback from the first move and board taps
	 * are ignored.
	 */
	@Override
	public void pointerPressed(int x, int y) {
		selected = Loader.downTouch(touch, x, y);
		// cheats
		if (Game.isCheat && !Game.pokazPuzz) {
			cheat();
		} else {
			if (selected != boardTouch) {
				if ((selected == 0) || (selected == 2) ||
				    (selected == 3)) {
					Game.vibrate();
				}
			}
		}
		if (selected == 2) {
			if (Game.gameMode == Game.GM_PUZZLE) {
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
			if (Game.gameMode == Game.GM_PUZZLE) {
				if (dConst.STAGE == 5 && mb.hasUndo() && !Game.pokazPuzz) {
					undo();
					Game.playSound(Game.SOUND_CLICK);
				}
			} else {
				if (hintPressed()) {
					// achievements
					awardParam[0] = 0;
					Awards.checkAward(9, awardParam);
				}
			}
		}
		if (Game.pokazPuzz) {
			return;
		}
		// A board tap selects a cell and, when an item ends up selected, stores the press as the
		// drag origin.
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
			// A press elsewhere while an item is selected also moves the drag origin.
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
			if (mb.mixBoard()) {
				mixCount--;
				playSound(Game.SOUND_BUY_MIX_ADDHINT);
			}
		}
	}

	private boolean hintPressed() {
		if ((Game.gameMode != Game.GM_PUZZLE) && (hintInterval == 0)) {
			return showHint(1, 5000, 10000, false);
		}
		return false;
	}

	/**
	 * Once the drag passes half a cell on either axis, the longer axis wins, and the neighbour one
	 * cell that way is passed to mb.selectItem(). Example: itemSize 48 and a drag of (30, 10) pick
	 * the right neighbour.
	 */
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
				int halfItemSize = itemSize >> 1;
				if ((GameUtil.abs(dx) >= halfItemSize) ||
				    (GameUtil.abs(dy) >= halfItemSize)) {
					if (GameUtil.abs(dx) > GameUtil.abs(dy)) {
						int nx = items[sel].x + halfItemSize +
							GameUtil.sign(dx) * itemSize;
						if (dx != 0) {
							mb.selectItem(nx,
									 items[sel].y + halfItemSize);
						}
					} else {
						int ny = items[sel].y + halfItemSize +
							GameUtil.sign(dy) * itemSize;
						if (dy != 0) {
							mb.selectItem(items[sel].x + halfItemSize,
									 ny);
						}
					}
				}
			}
		}
	}

	/**
	 * Acts only when release and press hit the same row. Row 0 opens the menu, and row 9 undoes on
	 * puzzle stages other than 5; stage 5 undoes on a press of row 3.
	 */
	@Override
	public void pointerReleased(int x, int y) {
		released = Loader.downTouch(touch, x, y);
		if (released != selected) {
			released = -1;
		}
		if (released == 0) {
			showWindow(WND_MENU);
		} else if (released == 9) {
			if (!Game.pokazPuzz && (Game.gameMode == Game.GM_PUZZLE) && (dConst.STAGE != 5) && mb.hasUndo()) {
				undo();
				Game.playSound(Game.SOUND_CLICK);
			}
		}
		selected = -1;
	}

	/**
	 * Keyboard play: cheat keys come first, then menu, mix or undo, hint, select and cursor moves.
	 * With an item selected, a cursor move first passes the target cell to mb.selectItem(). The
	 * cursor stays within columns and rows 0 to 7.
	 */
	@Override
	public void keyPressed(int keyCode) {

		if (keyCode == 0)
			return;

        int selCell = mb.selectedItem;
        Match3Item[] board = mb.items;
        int halfItemSize = itemSize>>1;

        int key = Gamelet.gameView.convertKey( keyCode );

//******** cheat - game over ************
		if( key == GameView.KEY_CHEAT && Game.isCheat ) {
			// Cheat: ends the level at once.
			gameOver();
			return;
		}
		
//******** cheat - set gold limit ************
		if( key == GameView.KEY_CHEAT_TIME && Game.isCheat ) {
			// Cheat: the same clock jump as touch row 9 in cheat().
			if (gameTime<=goldTime){
				gameTime=goldTime;
				gameTimeTotal=goldTime;
			} else
				if (gameTime<=silverTime){
					gameTime=silverTime;
					gameTimeTotal=silverTime;
				}
			minutes = gameTime/60;
			seconds = gameTime%60;
			return;
		}		
		
//******** cheat - test awards ************
		if( key == GameView.KEY_CHEAT_AWARD && Game.isCheat ) {
			testAwards_();
			return;
		}
//**************************************		
		
		if ((key == GameView.KEY_BACK || key == GameView.KEY_SOFTLEFT)) {
			Game.vibrate();
    		showWindow( WND_MENU );
        } else
            // mix board
            if( key == GameView.KEY_MIX && (Game.gameMode == Game.GM_ENDLESS || Game.gameMode == Game.GM_QUEST )) {
            	Game.vibrate();
            	mixPressed();
          // undo
        } else if( key == GameView.KEY_MIX && Game.gameMode == Game.GM_PUZZLE && mb.hasUndo() && !mb.isAnimation) {
        	Game.vibrate();
        	undo();
          // hint
        } else if (key == GameView.KEY_HINT && (Game.gameMode == Game.GM_ENDLESS
                || Game.gameMode == Game.GM_QUEST) ) {
        	if (hintPressed()){
				Game.vibrate();
				awardParam[0]=0;
				Awards.checkAward(9, awardParam);
			}
        } else
//*************************************			
            if( key == GameView.KEY_SELECT ) {
            Game.vibrate();
            mb.selectItem( cursorX * itemSize + halfItemSize, cursorY * itemSize + halfItemSize );
            // Selecting the already selected cell clears the selection.
            if( selCell == mb.selectedItem ) {
                mb.selectedItem = -1;
            }
        } else
			if( key == GameView.KEY_LEFT ) {
            if( cursorX > 0 ) {
	            if( selCell >= 0 && board[ selCell ] != null ) {
	                mb.selectItem( (cursorX - 1) * itemSize + halfItemSize, cursorY * itemSize + halfItemSize );
		        }
		        cursorX--;
            }
        } else if( key == GameView.KEY_RIGHT ) {
            if( cursorX < 7 ) {
	            if( selCell >= 0 && board[ selCell ] != null ) {
	                mb.selectItem( (cursorX + 1) * itemSize + halfItemSize, cursorY * itemSize + halfItemSize );
	            }
	            cursorX++;
            }
        } else if( key == GameView.KEY_UP ) {
            if( cursorY > 0 ) {
	            if( selCell >= 0 && board[ selCell ] != null ) {
	                mb.selectItem( cursorX * itemSize + halfItemSize, (cursorY - 1) * itemSize + halfItemSize );
	            }
	            cursorY--;
            }
        } else if( key == GameView.KEY_DOWN ) {
            if( cursorY < 7 ) {
	            if( selCell >= 0 && board[ selCell ] != null ) {
	                mb.selectItem( cursorX * itemSize + halfItemSize, (cursorY + 1) * itemSize + halfItemSize );
	            }
	            cursorY++;
            }
        }
    }

	/**
	 * Builds and shows a window by id. For WND_MENU, the result ids given here are what
	 * modalResult() acts on: 0 closes, 1 restarts, 2 calls Game.pauseGame(4), 3 leaves, 4 mixes, 5
	 * hints, 6 undoes, 11 starts the demo, 12 opens the market page and 13 stops the demo.
	 */
	private void showWindow( int windowId ) {
        selected = -1;

//******* GAME OVER **********************************
        if( windowId == WND_RESULTS ) {
        	GameView.showModal( new ResultWnd(this, 0, WND_RESULTS));
        } else
        if( windowId == WND_REPLAY ) {
        	if( Game.gameMode == Game.GM_QUEST ){
				String title = StringManager.getProperty("T283");
        		GameView.showModal( new Window( this, Width >> 1, Height / 3, title, StringManager.getProperty("T284"), new int[] {117, 285}, WND_REPLAY));
			} else {
				String title = StringManager.getProperty("T202");
        		GameView.showModal( new Window( this, dConst.var(80), Height / 3, title, StringManager.getProperty("T261"), new int[] {117, 285, 262}, dConst.var(67), WND_REPLAY));
            }
//******** MENU / PAUSE ****************************
		} else
		if( windowId == WND_MENU ) {
			// Touch menus list fixed entries per mode. Puzzle mode adds 529 (result 12) or 524
			// (result 11), depending on the level's purchase flags.
			if (Game.isTouch){
				if (Game.gameMode==Game.GM_ENDLESS) {
					GameView.showModal( new Window(this,new int[] {
	                        116, 5, 201
	                    }, new int[] {
	                        	0,2,3
	                        }, new int[] {
	                        		0,0,0
	                        }, 1, 1, WND_MENU ));
				} else 
				if (Game.gameMode==Game.GM_QUEST) {
					GameView.showModal( new Window(this,new int[] {
                        116, 117, 5, 201
                    }, new int[] {
                        	0,1,2,3
                        }, new int[] {
                        		0,0,0,0
                        }, 1, 1, WND_MENU ));
				} else {
					if ((Game.pokazPuzz)){
	                    GameView.showModal( new Window(this,new int[] {
	                            116, 526, 525, 201
	                        }, new int[] {
	                            	0,1,13,3
	                            }, new int[] {
	                            		0,0,0,0
	                            }, 1, 1, WND_MENU ));
	                } else
					if ((!Game.pokupPuzzleLevels[level] && !Game.isCheatPokupPuzz)){
						if (Game.monaPokupGol)
							GameView.showModal( new Window(this,new int[] {
		                            116, 117, 5, 529, 201
		                        }, new int[] {
		                            	0,1,2,12,3
		                            }, new int[] {
		                            		0,0,0,0,0
		                            }, 1, 1, 2 ));
						else
						GameView.showModal( new Window(this,new int[] {
	                            116, 117, 5, 201
	                        }, new int[] {
	                            	0,1,2,3
	                            }, new int[] {
	                            		0,0,0,0
	                            }, 1, 1, 2 ));
					} else {
	                    GameView.showModal( new Window(this,new int[] {
	                            116, 117, 5, 524, 201
	                        }, new int[] {
	                            	0,1,2,11,3
	                            }, new int[] {
	                            		0,0,0,0,0
	                            }, 1, 1, 2 ));
	                }
				}
			} else {
				
				// Keyboard menus offer only the actions usable now, so k counts the entries added
				// below and must match them. Example: endless mode with a mix and a hint ready
				// gives k 5: 116, 289, 290, 5, 201.
				int k;
				if( Game.gameMode == Game.GM_ENDLESS ) {
			         k = mixCount > 0 && !mb.isAnimation ? 4 : 3;
			         if( hintInterval == 0 && !mb.isAnimation ) {
                     k++;
					 }
				} else if( Game.gameMode == Game.GM_QUEST ) {
			         k = mixCount > 0 && !mb.isAnimation ? 5 : 4;
			         if( hintInterval == 0 && !mb.isAnimation ) {
                     k++;
					 }
				} else if (Game.pokazPuzz){
					k=4;
				} else {
					k = mb.hasUndo() && !mb.isAnimation ? 5 : 4;
					if (Game.pokupPuzzleLevels[level] || Game.monaPokupGol || Game.isCheatPokupPuzz){
						k++;
					}
				}
				
			         int[] strIds = new int[ k ];
			         int[] modResults = new int[ k ];
			         int[] ord = new int[ k ];
			                 
			         strIds[0] = 116;
			         modResults[0] = 0;
			         ord[0] = 0;
			         int j;
			         // Modes other than endless and quest offer undo here; endless and quest offer
			         // mix and hint.
			         if( Game.gameMode != Game.GM_ENDLESS && Game.gameMode != Game.GM_QUEST ) {
			        	if (mb.hasUndo() && !mb.isAnimation && !Game.pokazPuzz){
			        		 strIds[1] = 523;
			                 modResults[1] = 6;
			                 ord[1] = 1;
			                 j=2;
			        	} else
			        		j=1;
			         } else {
			             if( mixCount > 0 && !mb.isAnimation ) {
			                 strIds[1] = 289;
			                 modResults[1] = 4;
			                 ord[1] = 1;
			                 j=2;
			             } else
			            	 j=1;
			             if( hintInterval == 0 && !mb.isAnimation ) {
                             strIds[j] = 290;
                             modResults[j] = 5;
                             ord[j] = 1;
                             j++;
			             }
			         }
			         
			         if (Game.gameMode == Game.GM_QUEST || Game.gameMode == Game.GM_PUZZLE){
			             strIds[j] = 117;
	                     modResults[j] = 1;
	                     j++;
					 }
			         if( !Game.pokazPuzz ){
			         strIds[j] = 5;
	                 modResults[j] = 2;
	                 j++;	                 
			         }
			         if (Game.gameMode == Game.GM_PUZZLE && Game.pokazPuzz){
			        	strIds[j] = 525;
	                    modResults[j] = 13;
	                    j++;
			         }
					if (Game.gameMode == 2 && (Game.pokupPuzzleLevels[level] || Game.isCheatPokupPuzz) && !Game.pokazPuzz){
						strIds[j] = 524;
	                    modResults[j] = 11;
	                    j++;
				    }
					if (Game.gameMode == 2 && !Game.pokupPuzzleLevels[level] && !Game.isCheatPokupPuzz && Game.monaPokupGol
							&& !Game.pokazPuzz){
						strIds[j] = 18;
	                    modResults[j] = 12;
	                    j++;
				    }

			         strIds[j] = 201;
			         modResults[j] = 3;
			         GameView.showModal( new Window( this, strIds, modResults, ord, 1, 1, 2) );
		
			}
        } else if( windowId == WND_SEND_RESULT ) {
        	if (Game.gameMode == Game.GM_ENDLESS){
        	String mes = StringManager.getProperty( "T515" );
        	// The first %ss% in text T515 is replaced by the score.
        	int pos = mes.indexOf( "%ss%" );
        	if( pos != -1 )
            mes  = mes.substring( 0, pos ) + score + mes.substring( pos + 4 );
        	GameView.showModal( new Window( this, Width >> 1, Height / 3, StringManager.getProperty("T7"), mes, new int[] {14, 15}, windowId ) );
        	}
		} else
//************ GAME OVER - SYNCRO **************************
        if (windowId == WND_ERR_YCR){
        	String title = StringManager.getProperty("T502");
        	// The message key is er followed by nError from the last sync call.
        	GameView.showModal( new Window( this, Width >> 1, Height / 3, title, StringManager.getProperty("er"+nError), new int[] {104}, windowId ) );
        } else
        if (windowId == WND_VIP_REG){
        	String title = StringManager.getProperty("T502");
			GameView.showModal( new Window( this, Width >> 1, Height / 3, title, StringManager.getProperty("T514"), new int[] {14, 15}, windowId ) );
        } else
        if (windowId == WND_XOTITE_SINX){
        	String title = StringManager.getProperty("T502");
			GameView.showModal( new Window( this, Width >> 1, Height / 3, title, StringManager.getProperty("T522"), new int[] {14, 15}, windowId ) );
        } else if( windowId == WND_SYNC ) {
        	// Shown without a modal, and kept on top while process() runs the sync steps.
        	GameView.show( new Window( this, dConst.var(101), Height >> 2, StringManager.getProperty("T502"), StringManager.getProperty("T314"), 0, WND_SYNC), GameView.WM_STAY_ON_TOP);
		} 
	}
	
	/**
	 * Handles window results by id. 1048560 is treated like result 0 in the results, replay and
	 * menu windows.
	 */
	@Override
	public void modalResult(Window wnd, int res) {
		updateBackground = true;
		if( wnd.ID == WND_RESULTS ) {
//************ game over result window *************************
			if (res == 0 || res == 1048560 ) {
				// Leaving the demo restores the player's board: undo() when Game.undoPos is above
				// 0, otherwise a restart.
				if (Game.pokazPuzz){
					Game.pokazPuzz=false;
					updateLevelString();
					GameView.closeModal();
			    	mb.undoPos=Game.undoPos;
			    	   if (mb.undoPos>0)
							undo();
							else
								restart();
			    	mb.selectedItem = -1;	
				} else {
				Game.endGame();
				}
			} else if (res == 1 ) {
				restart();
				GameView.closeModal();
			}
        } else if( wnd.ID == WND_REPLAY ) {
            if( res == 0 ) {
                restart();
                GameView.closeModal();
            } else
            if( res == 1 || res == 1048560 ) {
                // Leaving from the replay window sets endGame to 3. Result 2 in puzzle mode undoes
                // the last move instead.
                endGame = 3;
                Game.endGame();
        } else
        if( res == 2 && Game.gameMode == Game.GM_PUZZLE ) {
            undo();
            GameView.closeModal();
        }
        } else if( wnd.ID == WND_MENU ) {
        	if( res == 0 || res == 1048560 ) {
				GameView.closeModal();
			} else
			if( res == 1 ) {
				if (Game.pokazPuzz){
					restart();
					proigr=0;
					nomXod=-1;
					kadrXod=-1;
					nadoXodit=true;
				} else {
				restart();
				}
				GameView.closeModal();
			} else
			if( res == 2 ) {
				// Endless mode leaves endGame unchanged when paused from the menu.
				if( Game.gameMode != Game.GM_ENDLESS ) {
                    endGame = 4;
				}
				Game.pauseGame(4);
			} else
			if( res == 3 ) {
				// Result 3 leaves the level. Endless mode reports 0 to award check 25 and pauses,
				// and the demo returns to the player's board and the main menu. Other modes just
				// pause.
				if( Game.gameMode == Game.GM_ENDLESS ) {
					awardParam[0]=0;
					Awards.checkAward(25, awardParam);
					GameView.closeModal();
					Game.pauseGame();
				} else if (Game.pokazPuzz){
					Game.pokazPuzz=false;
					updateLevelString();
					proigr=-1;
					nomXod=-1;
					kadrXod=-1;
					nadoXodit=false;
			    	mb.undoPos=Game.undoPos;
			     	if (mb.undoPos>0)
					undo();
					else
					restart();
			    	mb.selectedItem = -1;
			    	MainMenu.numMenu=2;
			    	GameView.setCurrent(Game.menu);
				} else {
					Game.pauseGame();
				}
          // mix board
			} else
					if( res == 4) {
                mixPressed();
                GameView.closeModal();
            } else if( res == 5 ) {
					if (hintPressed()){
						awardParam[0]=0;
						Awards.checkAward(9, awardParam);
					}
					GameView.closeModal();
			} else
					if (res == 6) {
					undo();
					GameView.closeModal();
			} else
				if (res == 11 && !Game.pokazPuzz){
					// Starts the demo. The board is saved if it is still, so undo can return to
					// it, and the game is saved. The undo position is kept in Game.undoPos, then
					// the preset layout restarts with playback armed (proigr 0, nadoXodit true).
					mb.selectedItem = -1;
					if (!mb.isAnimation){
						// keep the board so that undo still works
						mb.saveBoard();
					}
					Game.saveGame();
				    Game.undoPos=mb.undoPos;
				    Game.pokazPuzz=true;
					updateLevelString();
					restart();
					proigr=0;
					nomXod=-1;
					kadrXod=-1;
					nadoXodit=true;
					GameView.closeModal();
			} else
				if (res == 13 && Game.pokazPuzz){
					Game.pokazPuzz=false;
					proigr=-1;
					nomXod=-1;
					kadrXod=-1;
					nadoXodit=false;
					updateLevelString();
			    	mb.undoPos=Game.undoPos;
			    	if (mb.undoPos>0)
						undo();
					else
						restart();
			    	mb.selectedItem = -1;
					GameView.closeModal();
			} else
				if (res == 12 && !Game.pokazPuzz && Game.androidMarket != null) {
				    Game.androidMarketShop(level + 100);
					GameView.closeModal();
           }
        } else
        if( wnd.ID == WND_HINT ) {
			GameView.closeModal();
			// Closing a lesson marks it seen. Lesson 0 leads to lesson 23 on keyboard devices if
			// 23 is unseen, and result 1 pauses the game.
			if( currentLesson >= 0 && currentLesson < Game.lessons.length ) {
                Game.lessons[ currentLesson ] = 1;
                if( currentLesson == 0 && !Game.isTouch && Game.lessons[23] == 0 && !Game.pokazPuzz ) {
					showLesson( 23 );
				} else
			     {
					currentLesson = -1;
				}
                if( res == 1) {
                	Game.pauseGame();
                }
            }
        } else
//***** sending the score to the server *****
        if( wnd.ID == WND_SEND_RESULT ) {
        	GameView.closeModal();
        	// Registered players start sync path 1; others are asked to register first.
        	if( res == 0) {
                    if (Game.player.isReg) {
                            synchronizeStep = 0;
                            kudaPosleGdite = 1;
                    } else{
                    	showWindow (WND_VIP_REG);
                    	}
            } else if( res == 1) {
                    Game.pauseGame();
            }
        } else if( wnd.ID == WND_VIP_REG ) {
        	GameView.closeModal();
        	// Both answers start sync, as path 2 or path 3, which process() handles.
        	if( res == 0 ) {
                    synchronizeStep = 0;
                    kudaPosleGdite = 2;
            } else if (res == 1) {
                    synchronizeStep = 0;
                    kudaPosleGdite = 3;
            }
        } else if( wnd.ID == WND_ERR_YCR ) {
        	GameView.closeModal();
            Game.pauseGame();
        } else if( wnd.ID == WND_XOTITE_SINX ) {
        	GameView.closeModal();
        	if( res == 0) {
                synchronizeStep = 0;
                kudaPosleGdite = 4;
            } else {
                Game.pauseGame();
            }
        }
		
	}

	// Checks whether the cell (i, j) would complete a line of three items of the given kind;
	// flip selects which neighbours are examined.
	private boolean isLine(int flip, int i, int j, int kind) {

		// Kinds compare as (type & 0xf) >> 1, and negative board entries never match. flip 0
		// checks the pair to the right and the three vertical pairs, and flip 1 the pair below and
		// the three horizontal pairs. flip 2 checks the pair to the left and the vertical pairs,
		// and flip 3 the pair above and the horizontal pairs.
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

	/**
	 * Searches the board's moves for one that lines up three items of kind 2 and keeps it as the
	 * only hint. Move rows hold row, column and direction; direction 0 swaps with the cell to the
	 * right and 1 with the cell below. If the moved item is kind 2, its new cell is tested with
	 * flip 0 or 1; if the neighbour is, the original cell is tested with flip 2 or 3.
	 */
	private boolean showRedHint() {
		if (!mb.getMoves()) {
			return false;
		}
		int moveCount = 0;
		int tempHint[][] = mb.moves;
		for (int i = 0; i < tempHint.length; i++) {
			if (tempHint[i][0] >= 0) {
				moveCount++;
			}
		}
		if (moveCount > 0) {
			int kind = 2;
			for (int i = 0; i < moveCount; i++) {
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

	/**
	 * Looks for one lesson to show. The award lesson fires as soon as an award banner has run. The
	 * other checks run every lessonCheckTimeMax ms, and only with no task running, no lesson open,
	 * the demo off and Game.questLevel below 18. Quest lessons chain: 0 needs a hint and 1 waits
	 * for 0. Lessons 2 to 4 follow in turn below level 2, with 3 and 4 on touch only, and 15 to 22
	 * each wait for a matching item.
	 */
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

		lessonCheckTime -= delta;
		if (lessonCheckTime > 0) {
			return;
		}

		lessonCheckTime = lessonCheckTimeMax;

		if (taskN > 0) {
			return;
		}

		if (Game.gameMode == Game.GM_QUEST) {
			boolean noLesson = true;
			if (level == 0 && !mb.isAnimation && lessons[0] == 0) {
				// Lesson 0 points at a real move, so a 5-second hint is requested first.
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
				// Lessons 2 and 3 hold the next check back by 20 seconds.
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
			// 51200 is half the super bar.
			if (noLesson && lessons[5] == 0 && superProgress >= 400 * 128) {
				showLesson(5);
				noLesson = false;
			}
			if (noLesson && level == 2) {
				// Lesson 7 needs totem 1 raised and a kind 2 line available, and it marks lesson 6
				// as seen too.
				if (lessons[7] == 0 && !mb.isAnimation && currentTotem == 1) {
					if (showRedHint()) {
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
				if (mb.getItemsByMask(191, tmpList) > 0) {
					showLesson(22);
				}
			}
		} else if (Game.gameMode == Game.GM_PUZZLE) {
			// Puzzle lessons 8 and then 9 show on level 0 with touch input; lesson 9 waits until
			// undo is available.
			if (level == 0 && !mb.isAnimation && lessons[8] == 0 && Game.isTouch) {
				showLesson(8);
			} else if (level == 0 && !mb.isAnimation && lessons[9] == 0 && mb.hasUndo() && Game.isTouch) {
				showLesson(9);
			}
		}
	}


	/**
	 * Places the lesson window at its subject: the hint cell, the first item of tmpList, or a bar
	 * or button centre. Lessons 12 and 13 open a two-button window at the award banner spot and
	 * return. Other ids without a case return without a window, and nothing opens while the game
	 * is paused.
	 */
	private void showLesson(int lesson) {
		if (Game.paused) {
			return;
		}
		currentLesson = lesson;

		int x = 0;
		int y = 0;

		switch (currentLesson) {
			case 0:
			case 23:
				// Needs hint to be set by showHint() or showRedHint().
				x = mb.moves[hint][1] * itemSize + itemSize / 2 + boardX;
				y = mb.moves[hint][0] * itemSize + itemSize / 2 + boardY;
				break;
			case 1:
				x = mb.items[tmpList[0]].x + itemSize / 2 + boardX;
				y = mb.items[tmpList[0]].y + itemSize / 2 + boardY;
				break;
			case 2:
				x = crystalText2X;
				y = crystalText2Y;
				break;
			case 3:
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
				// Row 8 of totemTouch is totem 1 raised (1 + 7), the totem lesson 7 waits for.
				x = totemTouch[8][0] + (totemTouch[8][2] - totemTouch[8][0]) / 2;
				y = totemTouch[8][1] + (totemTouch[8][3] - totemTouch[8][1]) / 2;
				break;
			case 8:
				x = touch[2][0] + (touch[2][2] - touch[2][0]) / 2;
				y = touch[2][1] + (touch[2][3] - touch[2][1]) / 2;
				break;
			case 9:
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
				x = boardX + (boardWidth - textFrameWidth >> 1) + (boardWidth >> 1);
				y = boardY + boardWidth - textFrameHeight - 10 + (textFrameHeight >> 1);
				GameView.showModal(new HintWnd(this, x, y, dConst.var(95), dConst.var(96), Game.lessonsText[currentLesson], 42, currentLesson == 12 ? 43 : -1,
						new int[]{201, 105}, // buttons_names
						new int[]{1, 0}, // buttons_id
						WND_HINT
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
				WND_HINT
		));
	}

	/**
	 * Empties the crystals, drops tasks and super state, restores two mixes and two hints, and
	 * sets the bar to empty at once. Score and board stay.
	 */
	public void clearCrystalBar() {
		crystalsCount = 0;
		crystals = 0;
		taskN = 0;
		superMode = false;
		superProgress = 0;
		superAdd = 0;
		initCrystalBar();
		crystalBarCurH = crystalBarH = crystalBarMax * crystalsCount / maxCrystals;
		mixCount = 2;
		hintFreeCount = 2;
		currentTotem = -1;
	}

	public void toMenu() {
		showWindow(WND_MENU);
	}

	/**
	 * Clears currentLesson so checkLesson() can pick the next lesson.
	 */
	@Override
	public void otmenaHint() {
		currentLesson = -1;
	}

	/**
	 * Returns from the demo to the player's board the same way modalResult() does.
	 */
	public void otmenaPokazPuzz() {
		mb.undoPos = Game.undoPos;
		if (mb.undoPos > 0) {
			undo();
		} else {
			restart();
		}
		mb.selectedItem = -1;
	}
}

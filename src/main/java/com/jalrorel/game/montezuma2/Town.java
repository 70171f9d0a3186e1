/*
 * Runs the town screen, where the player spends gold on 16 items: 7 totems, 6 bonuses and 3
 * upgrades, each with up to four levels. Every item has a bought level and an unlocked level.
 * openBuildings raises the unlocked level when the player reaches a level listed in the dependence
 * tables, and an item can be bought while its unlocked level is above its bought level. The screen
 * has two layouts chosen in init: type 0 is a town picture with buildings and icons, and type 1 is
 * a scrollable list ordered by sort. Touches and keys lead to processSelected, which opens a
 * BuyWnd modal; modalResult acts on its answer, and buyBuilding takes the gold and saves. Both
 * levels of an item are packed into one int by getData and unpacked by the byte[] constructor.
 */
package com.jalrorel.game.montezuma2;

/**
 * Items are addressed by a global index: 0–6 are totems, 7–12 are bonuses (subtract 7) and 13–15
 * are upgrades (subtract 13). In the town view touch[0] is the back button, so touch rect i+1
 * belongs to item i.
 */
public class Town extends GameScreen {

    /**
     * These constants are indexes within one group, so each one must be used with the matching
     * per-group array, not with the global item index.
     */
    public static final int
        TOTEM_BLUE   = 0,
        TOTEM_RED    = 1,
        TOTEM_ORANGE = 2,
        TOTEM_WHITE  = 3,
        TOTEM_GREEN  = 4,
        TOTEM_YELLO  = 5,
        TOTEM_VIOLET = 6,

        BONUS_DETONATION  = 0,
        BONUS_FIREPOST    = 1,
        BONUS_SOLIDARITY  = 2,
        BONUS_MULTIPLIER  = 3,
        BONUS_TIME_DESCREASE  = 4,
        BONUS_HINT = 5,

        UPGRADE_TREASURES = 0,
        UPGRADE_MERCY_OF_GODS = 1,
        UPGRADE_PRICELESS_TIME   = 2;

    /**
     * There is one row per item of a group and one column per bought level. The price of the next
     * level is row[bought], so column 0 is the price of level 1; for example, totem 2 at level 1
     * costs totemPrice[2][1] = 120 to raise. These tables are not final, so their values can
     * change while the game runs.
     */
    public static int[][]
            totemPrice  = {{80, 120, 200, 300}, {80, 120, 200, 300}, {80, 120, 200, 300}, {80, 120, 200, 300}, {80, 120, 200, 300}, {80, 120, 200, 300}, {80, 120, 200, 300}},
            bonusPrice  = {{80, 120, 200, 300}, {80, 120, 200, 300}, {80, 120, 200, 300}, {80, 120, 200, 300}, {80, 120, 200, 300}, {80, 120, 200, 300}},
        upgradePrice = {{80, 120, 200, 300}, {80, 120, 200, 300}, {80, 120, 200, 300}};

    /**
     * These tables have the same shape as the price tables: one row per item and one column per
     * level, from level 1 to level 4.
     */
    public static final int[][]
        totemParam =
        {
            {0  , 0  , 0   , 0    },
            {0  , 0  , 0   , 0    },
            {0  , 0  , 0   , 0    },
            {6  , 9  , 12  , 15   },
            {0  , 3  , 7   , 10   },
            {1000, 1500, 2500, 3000},
            {9  , 36  , 56  , 83       },
        },
        bonusParam =
        {
            {0  , 0  , 0   , 0    },
            {0  , 0  , 0   , 0    },
            {0  , 0  , 0   , 0    },
            {3  , 5  , 7   , 10   },
            {10 , 15 , 20  , 25   },
            {15000, 20000, 25000, 30000},
        },
        upgradeParam =
        {
            {5   , 6  , 7   , 8    },
            {15000 , 20000  , 25000  , 30000  },
            {10  , 15  , 50  , 60  },
        };

    // level numbers that unlock each of the four item levels
    public static final int[][] 
            totemDependence =
        {
        {25,41,70,96},
        {2,23,27,77},
        {7,17,47,81},
        {24,33,63,85},
        {9,20,38,76},
        {21,30,58,87},
        {9,36,56,83}
        },
        bonusDependence =
        {
        {1,8,29,60},
        {12,21,43,91},
        {3,16,45,80},
        {14,35,68,90},
        {6,26,66,88},
        {14,49,74,93}
        },
        upgradeDependence =
        {
        {2,12,22,32},
        {5,15,25,35},
        {3,13,23,33},
        };
    
    /**
     * These are the window IDs passed to BuyWnd and Window and read back as wnd.ID in modalResult.
     * WND_HINT tags the tutorial popups.
     */
    private static final int
        WND_INFO = 0,
        WND_BUY  = 1,
        WND_BUY_DISABLED = 2,
        WND_NOTAVAILABLE = 3,
        
        WND_HINT = 5;

    /**
     * Holds the bought level of each item, from 0 to 4. The buy methods stop at 4, which keeps the
     * value inside the low 4 bits used by the save format.
     */
    public int[] totem = new int[7], bonus = new int[6], upgrade = new int[3];
    /**
     * Holds the unlocked level of each item. An item can be bought exactly when this value is
     * greater than the matching bought level.
     */
    public int[] totemLevel = new int[7], bonusLevel = new int[6], upgradeLevel = new int[3];
    // display order of the 16 items
    private static int[] sort = {13,14,5,6,10,11,3,0,12,2,8,9,1,15,4,7};
    /**
     * Sets how far frame is shifted before it drives animations, so the animations advance once
     * every 2^frameDiv frames.
     */
    private int frameDiv = 1;
    /**
     * Goes up by one on each process() call and drives the icon, cursor and sparkle animations.
     */
    private int frame;

    /**
     * Gold is static, so it is shared by every Town instance and keeps its value when a new Town
     * is built.
     */
    public static int gold;
    /**
     * Counts purchases: each successful buy adds one. drawProgress turns this count into the
     * progress bar.
     */
    public int level;
    /**
     * goldTmp is the gold value shown on screen, and it counts down towards gold. goldAdd is the
     * amount still to be taken off the shown value. goldX and goldY give the position of the gold
     * label.
     */
    private int goldTmp, goldAdd, goldX, goldY;
    /**
     * buildingY is the vertical offset of each building while it falls; a negative value means it
     * is still above its place. fallingSpeed is measured in pixels per second.
     */
    private int[] buildingY, fallingSpeed;

    /**
     * Holds the keyboard targets in the town view as {x, y} centres. Entries from 0 are item icons
     * and the entries after them are level markers. A null entry is a target that cannot be
     * chosen.
     */
    private int[][] cursorPoints;
    /**
     * cursorPos indexes cursorPoints in the town view and a row position of sort in the list view.
     * sY is the latest pointer y and oldY the last y already consumed. toBuy is the item of the
     * open window. oldDy is the last non-zero drag step, and it picks the snap direction. speed is
     * the current snap step.
     */
    private int cursorPos, sY, oldY, toBuy, oldDy, speed;
    /**
     * fScroll is set while a press that began inside the list box is held. isScroll is set once
     * the drag has moved more than 10 pixels. needSelect is set when a tap with no drag should
     * open its row on release.
     */
    private boolean fScroll, needSelect, isScroll;
    /**
     * Holds the left, top, right and bottom edges of the visible list rows.
     */
    private int[] scrollBox;
    /**
     * Holds the list geometry taken from the rectangles of animation 25 in validate. In the town
     * view lx and ly are instead half the width and half the height of a level marker.
     */
    private int tableX, rows, rowX, rowY, rowW, rowH, iconY, iconW, iconH, textX, textY, textW, lx, ly;
    /**
     * scrollMax is (16 - rows) * rowH, the furthest the list can scroll. scrollHeight is the track
     * length that the scroller thumb moves along.
     */
    private int scrollMax, scrollerX, scrollerSize, scrollHeight, scrollY;
    /**
     * building holds the picture rectangle of each item, and levelPos holds the rectangle of the
     * level marker drawn beside it.
     */
    private int[][] building, levelPos;
    /**
     * Is set while a window opened by showWindow is up. While it is set, the keyboard cursor and
     * the back button are not drawn.
     */
    public  static boolean hideCursor;

    /**
     * Goes up on about half of all frames; bit 2 of it drives the blinking of the quest target.
     * For example, with frameDiv 1, counter rises on frames 2, 3, 6, 7 and so on, so the blink
     * changes phase roughly every 8 frames.
     */
    private int counter = 0;
    /**
     * Holds the lesson shown at the moment, or -1 if none. While it is not -1, drawTown stops
     * pulsing the quest target icon.
     */
    public  int currentLesson = -1;
    /**
     * Is loaded once, by validate, and only for the town layout.
     */
    public  Image backImg;
    /**
     * Copies frame and counter when a lesson opens. paintBonus0 then advances these copies on its
     * own.
     */
    private int frameTut, counterTut = 0;

    /**
     * 0 selects the town picture and 1 selects the scrollable list.
     */
    public int type;
    /**
     * curWnd is the ID of the last window opened by showWindow; it starts at -1.
     */
    private int curWnd = -1;
    private int oldWnd;

    /**
     * Starts a new town with nothing bought and nothing unlocked. Gold is static, so this
     * constructor leaves it as it is.
     */
    public Town()
    {
        egoKod = "Town";
        level = 0;
        for (int i=0; i < 7; i++)
        {
            totem[i] = totemLevel[i] = 0;
        }
        for (int i=0; i < 6; i++)
        {
            bonus[i] = bonusLevel[i] = 0;
        }
        for (int i=0; i < 3; i++)
        {
            upgrade[i] = upgradeLevel[i] = 0;
        }
    }

    /**
     * Reads a buffer in the order getData writes it: gold, level, then the totem, bonus and
     * upgrade arrays. The level arrays keep their fixed sizes of 7, 6 and 3, and the loops below
     * index only that many entries.
     */
    public Town(byte[] buffer)
    {
        egoKod = "Town";
        int i;
        DataBuffer db = new DataBuffer(buffer);
        gold = db.readInt();
        level = db.readInt();
        totem = db.readIntArray();
        bonus = db.readIntArray();
        upgrade = db.readIntArray();

        // low 4 bits hold the bought level, the rest the available level
        for (i=0; i < 7; i++)
        {
            // A negative stored value is treated as nothing bought and nothing unlocked.
            if (totem[i] < 0) totem[i] = 0;
            // For example, a stored 50 (0x32) unpacks to unlocked level 3 and bought level 2.
            totemLevel[i] = totem[i] >> 4;
            totem[i] &= 0xF;
            // Raises the unlocked level to at least the bought level. For example, a stored 4
            // gives unlocked 0 and bought 4, and this line lifts unlocked to 4.
            if (totemLevel[i] < totem[i]) totemLevel[i] = totem[i];
        }
        for (i=0; i < 6; i++)
        {
            if (bonus[i] < 0) bonus[i] = 0;
            bonusLevel[i] = bonus[i] >> 4;
            bonus[i] &= 0xF;
            if (bonusLevel[i] < bonus[i]) bonusLevel[i] = bonus[i];
        }
        for (i=0; i < 3; i++)
        {
            if (upgrade[i] < 0) upgrade[i] = 0;
            upgradeLevel[i] = upgrade[i] >> 4;
            upgrade[i] &= 0xF;
            if (upgradeLevel[i] < upgrade[i]) upgradeLevel[i] = upgrade[i];
        }
    }

    /**
     * Packs each item into one int: the bought level in the low 4 bits and the unlocked level
     * above them. Both are written after gold and level, and the masks at the end put the arrays
     * back to plain bought levels.
     */
    public byte[] getData()
    {
        int i;
        DataBuffer db = new DataBuffer(512);
        for (i=0; i < 7; i++)
        {
            // For example, bought 2 and unlocked 3 pack into 2 | 48 = 50.
            totem[i] |= totemLevel[i] << 4;
        }
        for (i=0; i < 6; i++)
        {
            bonus[i] |= bonusLevel[i] << 4;
        }
        for (i=0; i < 3; i++)
        {
            upgrade[i] |= upgradeLevel[i] << 4;
        }
        db.write(gold);
        db.write(level);
        db.write(totem);
        db.write(bonus);
        db.write(upgrade);
        // Strips the unlocked level back out, because the rest of the class reads these arrays as
        // plain bought levels.
        for (i=0; i < 7; i++)
        {
            totem[i] &= 0xF;
        }
        for (i=0; i < 6; i++)
        {
            bonus[i] &= 0xF;
        }
        for (i=0; i < 3; i++)
        {
            upgrade[i] &= 0xF;
        }
        return db.getData();
    }

    /**
     * Chooses the layout: dConst.var(58) gives the default, and townList forces the list. It
     * allocates the building fall arrays that validate and process index, so it must run before
     * them. In cheat mode it sets gold to 20000 and unlocks all four levels of every item without
     * buying any.
     */
    public void init()
    {
        type = dConst.var(58);
        if (Game.townList) type = 1;
        buildingY = new int[16];
        fallingSpeed = new int[16];

        if (Game.isCheatMode)
        {
            gold = 20000;
            for (int i=0; i < 7; i++) totemLevel[i] = 4;
            for (int i=0; i < 6; i++) bonusLevel[i] = 4;
            for (int i=0; i < 3; i++) upgradeLevel[i] = 4;
        }
        start();
    }

    /**
     * Rebuilds the keyboard targets. The first loop adds the centre of each buyable item's icon;
     * touch starts at 1 so the back button is skipped. The second loop adds a level marker for
     * each item that is bought and has nothing more unlocked. Finally the cursor moves to the
     * first non-null target, or to -1 if there is none.
     */
    private void updateCursorPoints()
    {
        final int LEN1 = touch.length, LEN2 = building.length,
        TOTEM_LEN = 7, BONUS_LEN = TOTEM_LEN+6;

        cursorPoints = new int[LEN1 - 1 + LEN2][];
        int i, j, len = LEN1 - 1 + LEN2;
        boolean fl;
        for (i = 1, j=0; i < LEN1; i++, j++)
        {
            if (j < TOTEM_LEN) fl = (totemLevel[j] > totem[j]);
            else if (j < BONUS_LEN) fl = (bonusLevel[j - TOTEM_LEN] > bonus[j - TOTEM_LEN]);
            else fl = (upgradeLevel[j - BONUS_LEN] > upgrade[j - BONUS_LEN]);
            // Takes the centre of the rect. Subtraction binds tighter than >>, so the offset is
            // half the width; for example, a rect from 100 to 160 gives 100 + 30 = 130.
            if (fl) cursorPoints[j] = new int[] {touch[i][0] + (touch[i][2] - touch[i][0] >> 1), touch[i][1] + (touch[i][3] - touch[i][1] >> 1)};
        }
        for (i = 0; i < LEN2; i++, j++)
        {
            // A marker is a target only when its item is owned and cannot be bought further; while
            // the item is still buyable, its icon is the target instead.
            if (i < TOTEM_LEN) fl = (totem[i] > 0 && totemLevel[i] <= totem[i]);
            else if (i < BONUS_LEN) fl = (bonus[i - TOTEM_LEN] > 0 && bonusLevel[i - TOTEM_LEN] <= bonus[i - TOTEM_LEN]);
            else fl = (upgrade[i - BONUS_LEN] > 0 && upgradeLevel[i - BONUS_LEN] <= upgrade[i - BONUS_LEN]);
            if (fl) cursorPoints[j] = new int[] {levelPos[i][0] + (levelPos[i][2] - levelPos[i][0] >> 1), levelPos[i][1] + (levelPos[i][3] - levelPos[i][1] >> 1)};
        }
        // A value of -1 means there is no target, and drawTown then draws no cursor.
        cursorPos = -1;
        for (i = 0; i < len; i++)
        {
            if (cursorPoints[i] != null)
            {
                cursorPos = i;
                break;
            }
        }
    }

    /**
     * The first time it runs (touch == null) it loads and adjusts every rectangle and the layout
     * geometry. On each run it resets the scroll state, the gold display, the building offsets,
     * the cursor and the tutorial pulse, and it may open a window.
     */
    public void validate()
    {
        int i;
        Loader.init("/a.l", 4);
        if (touch == null)
        {
            // If the touch set for this stage is empty, it falls back to stage set 0.
            touch = Loader.getAnimationRect(0, Game.stageTouch);
            if (touch.length == 0 && Game.stageTouch == 1)
                touch = Loader.getAnimationRect(0, 0);
            
            // Pins the back button to the bottom-right corner and keeps its size. For example,
            // with Width 800 and a button 80 wide, it spans x 720 to 800.
            touch[0][0] = Width  - (touch[0][2] - touch[0][0]);
            touch[0][1] = Height - (touch[0][3] - touch[0][1]);
            touch[0][3] = Height;
            touch[0][2] = Width;

            if (type == 0)
            {
                // On stage 12 with a screen taller than 600 the vertical offset is the screen
                // height minus the stage height; otherwise it is Game.correctStageY. building and
                // levelPos below use the same rule.
                if ((dConst.STAGE == 12) && GameView.Height > 600) GameUtil.correctRects(touch, 1, 0,  GameView.Height - GameView.stageHeight);
                else GameUtil.correctRects(touch, 1, 0, Game.correctStageY);

                building = Loader.getAnimationRect(0, Game.stageTouch + 2);
                // Keeps the unadjusted top of building 14 so the check below can put it back.
                int building14Y = building[14][1];
                if ((dConst.STAGE == 12) && GameView.Height > 600) GameUtil.correctRects(building, 0, 0, GameView.Height - GameView.stageHeight);
                else GameUtil.correctRects(building, 0, 0, Game.correctStageY);

                // building 14 keeps its uncorrected position here
                if (dConst.STAGE == 16 &&
                    (GameView.Width < 1280 ||
                     GameView.Height == 720)
                   )
                    building[14][1] = building14Y;

                levelPos = Loader.getAnimationRect(0, Game.stageTouch + 4);
                // Without touch input on stage 5, level marker 12 moves 23 pixels to the right.
                if (!Game.isTouch && dConst.STAGE == 5)
                {
                    levelPos[12][0] += 23;
                    levelPos[12][2] += 23;
                }
                if ((dConst.STAGE == 12) && GameView.Height > 600) GameUtil.correctRects(levelPos, 0, 0, GameView.Height - GameView.stageHeight);
                else GameUtil.correctRects(levelPos, 0, 0, Game.correctStageY);
                
                // On stage 12 with a screen under 600 pixels, some rects are lifted by the amount
                // the shortfall passes each threshold. For example, Height 540 gives mv 60: items
                // 1 and 15 rise by 10, item 4 rises by 20, and the icon of item 15 rises by 45 and
                // moves 70 to the right.
                if (dConst.STAGE == 12 && GameView.Height < 600)
                {
                    int mv = 600-GameView.Height;
                    if (mv > 50)
                    {
                        building[15][1]-=(mv-50);
                        levelPos[15][1]-=(mv-50);
                        levelPos[15][3]-=(mv-50);
                        touch[2][1]   -=(mv-50);
                        touch[2][3]   -=(mv-50);
                        building[1][1]-=(mv-50);
                        levelPos[1][1]-=(mv-50);
                        levelPos[1][3]-=(mv-50);
                    }
                    if (mv > 40)
                    {
                        touch[5][1]-=(mv-40);
                        touch[5][3]-=(mv-40);
                        building[4][1]-=(mv-40);
                        levelPos[4][1]-=(mv-40);
                        levelPos[4][3]-=(mv-40);

                    }
                    if (mv > 15)
                    {
                        touch[16][1]-=(mv-15);
                        touch[16][3]-=(mv-15);
                        touch[16][0]+=70;
                        touch[16][2]+=70;
                    }
                }
                
                // Half the size of marker 0, so each level number can be centred on its marker.
                lx = levelPos[0][2] - levelPos[0][0] >> 1;
                ly = levelPos[0][3] - levelPos[0][1] >> 1;
                if (Game.townList)
                {
                    goldX = 42; goldY = 17;
                }
                else
                {
                    goldX = dConst.var(6); goldY = dConst.var(7);
                }
                if (dConst.HD)
                {
                    building[10][0]+=23;
                    levelPos[10][0]+=23;
                    levelPos[10][2]+=23;
                }
            }
            else
            {
                // List layout: touch[1] is pinned to the bottom-left, and the table in touch[2] is
                // shifted by correctStageY.
                touch[1][0] = 0;
                touch[1][1] = Height - (touch[1][3] - touch[1][1]);
                touch[1][3] = Height;
                
                touch[2][1] += Game.correctStageY;
                touch[2][3] += Game.correctStageY;
                // Keeps the gold panel the same distance from the screen bottom as from the stage
                // bottom. For example, with stageHeight 480, Height 600 and a top of 440, the new
                // top is 560.
                touch[3][1] = Height - (GameView.stageHeight - touch[3][1]);
                touch[3][3] = Height - (GameView.stageHeight - touch[3][3]);
                
                // Frame 0 of animation 25 gives the rects of the row (0), the icon (1), the level
                // marker (2) and the text (3), and all of them are read relative to the row rect.
                int[][] rects = Loader.getAnimationRect(25, 0);
                tableX = touch[2][0];
                rows = dConst.var(64);
                if (Game.townList) rows = 8;
                // The assignments inside the array also set rowX, rowY, rowW and rowH. The bottom
                // edge is rowY + rowH * rows.
                this.scrollBox = new int[] {
                    rowX = tableX + rects[0][0],
                    rowY = touch[2][1] + rects[0][1],
                    rowX + (rowW = rects[0][2] - rects[0][0]),
                    rowY + (rowH = rects[0][3] - rects[0][1]) * rows};
                iconY = rects[1][1] - rects[0][1];
                iconW = rects[1][2] - rects[1][0];
                iconH = rects[1][3] - rects[1][1];
                // In this layout lx and ly are the centre of the level marker, measured from the
                // row's origin.
                lx = rects[2][0] - rects[0][0] + (rects[2][2] - rects[2][0] >> 1);
                ly = rects[2][1] - rects[0][1] + (rects[2][3] - rects[2][1] >> 1);
                textX = tableX + rects[3][0];
                textY = rects[3][1] - rects[0][1];
                textW = rects[2][0] - rects[3][0];
                // For example, 4 rows of 60 pixels give a scrollMax of 12 * 60 = 720. If 16 or
                // more rows fit, the value is 0 or less, and drawList draws no scroller.
                scrollMax = (16 - rows) * rowH;

                rects = Loader.getAnimationRect(25, 3);
                scrollerX = tableX + rects[0][0];
                scrollerSize = rects[0][3] - rects[0][1];
                scrollHeight = scrollBox[3] - scrollBox[1] - scrollerSize;

                // A var(91) of 0 places the gold label from the top-left corner of the gold panel;
                // any other value places it from the panel's centre. drawList picks a matching
                // text anchor.
                if (dConst.var(91) == 0)
                {
                    if (Game.townList)
                    {
                        goldX = touch[3][0] + 42; goldY = touch[3][1] + 17;
                    }
                    else
                    {
                        goldX = touch[3][0] + dConst.var(6); goldY = touch[3][1] + dConst.var(7);
                    }
                }
                else
                if (Game.townList)
                {
                    goldX = touch[3][0] + (touch[3][2] - touch[3][0] >> 1) + 42;
                    goldY = touch[3][1] + (touch[3][3] - touch[3][1] >> 1) + 17;
                }
                else
                {
                    goldX = touch[3][0] + (touch[3][2] - touch[3][0] >> 1) + dConst.var(6);
                    goldY = touch[3][1] + (touch[3][3] - touch[3][1] >> 1) + dConst.var(7);
                }
            }
        }
        // Drag and snap state is cleared on every validate, so the list always reopens at the top.
        fScroll = isScroll = false;
        scrollY = speed = 0;
        // The background is loaded only once. The taller image is used on stage 12 screens over
        // 600 pixels, and exceptions while loading are caught here.
        if (type == 0 && backImg == null) try
        {
            backImg = Image.createImage((dConst.STAGE == 12 && GameView.Height > 600)? "/img/b1_.png":"/img/b1.png");
        }
        catch (Exception e) {}

        // Buildings start in place and the shown gold jumps straight to the real value.
        for (i=0; i < 16; i++) buildingY[i] = 0;
        goldTmp = gold;
        goldAdd = 0;

        // On quest levels 9, 17, 25, 28 and 31, if the quest's target item (column 12 of Levels)
        // equals the fixed index for that level and is still below the required level (column 13),
        // the cursor starts on that item's icon. For example, on level 17 with target 9, cursorPos
        // becomes 9.
        if (type == 0)
        {
            updateCursorPoints();
            int lvl = Game.quest.level;
            if (lvl == 9 || lvl == 17 || lvl == 25 || lvl == 28 || lvl == 31)
            {
                int ls = Levels.levels[lvl][12], ln = Levels.levels[lvl][13], nn = 0;
                if (lvl == 9 || lvl == 31) nn = 7;
                else if (lvl == 17) nn = 9;
                else if (lvl == 25) nn = 3;
                else if (lvl == 28) nn = 11;
                if (ls >= 0)
                    if (ls == nn && getItemLevel(ls) < ln)
                    cursorPos = nn;
            }
        }
        else
        {
            // The list cursor starts on the first row, and sortListMy then decides which item that
            // row holds.
            cursorPos = 0;
            sortListMy();
        }

        Loader.setFrameStyle(1);
        Loader.setFrameStyle(1, 22);
        
        // Lesson 11 shows the first time bonus 0 (item 7) can be bought.
        if (Game.lessons[11] == 0 && bonusLevel[0] > bonus[0]) showLesson(11);
        
        // Resets the target pulse. razmer is the scale in tenths, growing from 10 to 22 while
        // rasteet is set. ono pauses the pulse for onoStep frames, and voshli counts the pulses
        // finished.
        rasteet = true;
        razmer = 10;
        ono = false;
        onoStep = 33;
        voshli = 0;
        
        // When no quest target is pending and nadoPokaz has reached 3, the counter resets and the
        // window for a random item below level 4 opens; the +1 turns the item index into a 1-based
        // selection.
        if (!testIcons() && nadoPokaz >= 3)
        {
            int newItemId = getPokazId();
            if (newItemId != -1)
            {
                nadoPokaz = 0;
                processSelected(newItemId+1);
            }
        }
    }
    
    /**
     * nadoPokaz is static, so it keeps its count across Town instances. It is compared with 3 in
     * validate.
     */
    public static int nadoPokaz = 0;
    
    /**
     * Fills sort in three passes: first items that can be bought, then owned items with nothing
     * more unlocked, then items with both levels at 0. As long as no level is negative, each item
     * passes exactly one test, so sort ends as an ordering of all of 0–15.
     */
    private void sortList()
    {
        int l1 = 16;
        int i, j = 0;
        // items that can be bought first
        for (i=0; i < l1; i++)
        {
            if (i < 7)
            {
                if (totemLevel[i] > totem[i])
                    sort[j++] = i;
            }
            else if (i < 13)
            {
                if (bonusLevel[i - 7] > bonus[i - 7])
                    sort[j++] = i;
            }
            else
            {
                if (upgradeLevel[i - 13] > upgrade[i - 13])
                    sort[j++] = i;
            }
        }
        // then items already bought
        if (j < l1)
        {
            for (i=0; i < l1; i++)
            {
                if (i < 7)
                {
                    if (totemLevel[i] > totem[i])
                        continue;
                    else if (totem[i] > 0)
                        sort[j++] = i;
                }
                else if (i < 13)
                {
                    if (bonusLevel[i - 7] > bonus[i - 7])
                        continue;
                    else if (bonus[i - 7] > 0)
                        sort[j++] = i;
                }
                else
                {
                    if (upgradeLevel[i - 13] > upgrade[i - 13])
                        continue;
                    else if (upgrade[i - 13] > 0)
                        sort[j++] = i;
                }
            }
        }
        // then items not opened yet
        if (j < l1)
            for (i=0; i < l1; i++)
        {
            if (i < 7)
            {
                if (totemLevel[i] < 1 && totem[i] < 1)
                    sort[j++] = i;
            }
            else if (i < 13)
            {
                if (bonusLevel[i - 7] < 1 && bonus[i - 7] < 1)
                    sort[j++] = i;
            }
            else
            {
                if (upgradeLevel[i - 13] < 1 && upgrade[i - 13] < 1)
                    sort[j++] = i;
            }
        }
    }

    /**
     * Draws the background, then each owned building in sort order with its level marker and
     * number, then the icons, the overlay, the gold and the cursor. Buildings at level 0 are not
     * drawn.
     */
    private void drawTown()
    {
        int i, j, k;
        int imgWidth = backImg.getWidth(), imgHeight = backImg.getHeight();
        int var = dConst.var(27);

        int x = 0, y = 0;
        // Bits of var(27) set the background's position: 1 centres it across, 2 centres it down, 8
        // aligns it right and 0x20 aligns it to the bottom; later tests override earlier ones. For
        // example, Width 800 with a 720 image centred gives x = 40.
        if ((var & 1) == 1) x = (Width - imgWidth) >> 1;
        if ((var & 2) == 2) y = (Height - imgHeight) >> 1;
        if ((var & 8) == 8) x = Width - imgWidth;
        if ((var & 0x20) == 0x20) y = Height - imgHeight;
        if (dConst.STAGE == 12 && GameView.Height > 600) y = Height - imgHeight;
        Loader.drawImage(backImg, x, y, 0);
        ImageFont fTown = Game.imgFnt[dConst.var(16)];
        String s;

        for (i=0; i < 16; i++)
        {
            j = sort[i];
            x = building[j][0];
            y = building[j][1];
            if (j < 7)
            {
                k = totem[j];
                if (k > 0)
                {
                    // Each totem uses animation j+4, bonuses use 11–16 and upgrades use 17–19, and
                    // the frame is the bought level. Only totems and bonuses add the falling
                    // offset.
                    Loader.drawAnimation(j+4, k, x, y + buildingY[j]);
                    Loader.drawAnimation(3, 47, levelPos[j][0], levelPos[j][1]);
                    s = Integer.toString(totem[j]);
                    fTown.drawString(s, levelPos[j][0] + lx, levelPos[j][1] + ly, 3);
                }
            }
            else if (j < 13)
            {
                k = bonus[j-7];
                if (k > 0)
                {
                    Loader.drawAnimation(j+11-7, k, x, y + buildingY[j]);
                    Loader.drawAnimation(3, 47, levelPos[j][0], levelPos[j][1]);
                    s = Integer.toString(bonus[j-7]);
                    fTown.drawString(s, levelPos[j][0] + lx, levelPos[j][1] + ly, 3);
                }
            }
            else
            {
                k = upgrade[j-13];
                if (k > 0)
                {
                    Loader.drawAnimation(j+17-13, k, x, y);
                    Loader.drawAnimation(3, 47, levelPos[j][0], levelPos[j][1]);
                    s = Integer.toString(upgrade[j-13]);
                    fTown.drawString(s, levelPos[j][0] + lx, levelPos[j][1] + ly, 3);
                }
            }
        }

        // On stage 5, totem 4 at level 4 is drawn a second time after all the others, so it lies
        // on top of them.
        if (dConst.STAGE == 5) for (i=0; i < 16; i++)
        {
            j = sort[i];
            x = building[j][0];
            y = building[j][1];
            if (j == 4)
            {
                k = totem[j];
                if (k == 4)
                {
                    Loader.drawAnimation(j+4, k, x, y + buildingY[j]);
                    Loader.drawAnimation(3, 47, levelPos[j][0], levelPos[j][1]);
                    s = Integer.toString(totem[j]);
                    fTown.drawString(s, levelPos[j][0] + lx, levelPos[j][1] + ly, 3);
                }
            }
        }

        // When a quest target is pending, icons are drawn in two passes so the enlarged target
        // lies above the rest. The pulse only moves while no lesson is shown.
        if (testIcons())
        {
            for (i=0; i < 16; i++) drawIcon(touch[i+1][0],touch[i+1][1],i,1); // all icons except the quest's target
            if (currentLesson == -1)
            {
                for (i=0; i < 16; i++) drawIcon(touch[i+1][0],touch[i+1][1],i,2); // pulsing target icon
                
                // razmer grows from 10 to 22 and back by one step per frame. After the third
                // return to 10, and after every return that follows (voshli is reset only in
                // validate), ono holds the icon for 34 frames while onoStep counts down from 33 to
                // -1.
                if (ono)
                {
                    if ((--onoStep) < 0) ono = false;
                }
                else
                {
                    if (rasteet)
                    {
                        if ((++razmer) > 22) {rasteet = false;razmer = 22;}
                    }
                    else
                    {
                        if ((--razmer) < 10) {rasteet = true; razmer = 10;if (voshli >= 2) {ono = true;onoStep = 33;} else voshli++;}
                    }
                }
            }
        }
        else
        {
            for (i=0; i < 16; i++) drawIcon(touch[i+1][0],touch[i+1][1],i,0);
        }
        
        // Drawn after the buildings and icons, so it covers them.
        Loader.drawAnimation(20, 0, 0, 0);
        
        fTown = Game.imgFnt[dConst.var(17)];
        // Shows goldTmp rather than gold, so a purchase is seen counting down.
        fTown.drawString(Integer.toString(goldTmp), goldX, goldY, 2);

        if (!Game.isTouch && !hideCursor)
        {
            if (cursorPos >= 0)
            {
                // The cursor frame flips every 4 frames when frameDiv is 1.
                Loader.drawAnimation(24, (frame >> frameDiv >> 1) & 1, 
                    cursorPoints[cursorPos][0], cursorPoints[cursorPos][1]);
            }
        }
    }

    /**
     * This pulse state is static, so every Town instance shares it; validate resets it.
     */
    static int razmer = 10;
    static boolean rasteet = true, ono;
    static int onoStep = 44, voshli;
    
    /**
     * Returns true only when the current quest level names a target item in 0–15 (column 12 of
     * Levels) whose bought level is still below the required level (column 13).
     */
    public boolean testIcons()
    {
        int key, level = Game.quest.level;
        if (level >= 0 && level < Levels.levels.length)
        {
            key = Levels.levels[level][12];
            int ln = Levels.levels[level][13];
            for (int j=0; j < 16; j++)
            {
                if (key >= 0)
                {
                    if (key == j && getItemLevel(key) < ln)
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }
    
    /**
     * param 0 draws every icon normally. param 1 draws every icon except the quest target, with no
     * blink. param 2 draws only the target, scaled by razmer/10 around its centre. In the town
     * layout only buyable items get an icon; in the list layout every item is drawn at its bought
     * level.
     */
    public void drawIcon(int x, int y, int j, int param)
    {
        // Cycles through sparkle frames 0 to 10.
        int animFrame = (frame >> frameDiv) % 11;
        int key, ln, nn = 0, k;
        boolean pokaz = false;
        int level = Game.quest.level;
        if (level >= 0 && level < Levels.levels.length)
        {
            key = Levels.levels[level][12];
            ln = Levels.levels[level][13];
            for (int iii=0; iii < 16; iii++)
            {
                if (key >= 0)
                {
                    if (key == j && getItemLevel(key) < ln)
                    {
                        pokaz = true;
                        break;
                    }
                }
            }
            // For the target icon nn alternates between 0 and 1 with bit 2 of counter, which picks
            // the highlighted background frame.
            nn = pokaz ? (counter>>2&1) : 0;
        }
        
        // pass 1 skips the target icon, pass 2 draws only the target icon
        if ((pokaz == true && param == 1)
           ||
            (pokaz == false && param == 2)) return;
        
        // Half of the growth in size, so shifting by it keeps the scaled icon centred. For
        // example, width 60 at razmer 16 grows to 96, giving deltax = 18.
        int deltax = ((touch[j+1][2] - touch[j+1][0]) *  razmer / 10 - (touch[j+1][2] - touch[j+1][0])) / 2,
            deltay = ((touch[j+1][3] - touch[j+1][1]) *  razmer / 10 - (touch[j+1][3] - touch[j+1][1])) / 2;

        if (type == 0)
        {
            if (j < 7)
            {
                if (totemLevel[j] > totem[j])
                {
                    if (param == 0)
                    {
                        Loader.drawAnimation(3, nn==0 ? 1 : 48, x, y);
                        Loader.drawAnimation(3, 1    , x, y);
                        Loader.drawAnimation(3, (j<<1) + 8, x, y);
                        Loader.drawAnimation(23, animFrame, x, y);
                    }
                    else
                    if (param == 1)
                    {
                        if (pokaz == false)
                        {
                            Loader.drawAnimation(3, 1    , x, y);
                            Loader.drawAnimation(3, (j<<1) + 8, x, y);
                        }
                    }
                    else
                    if (param == 2)
                    {
                        if (pokaz == true)
                        {
                            int dx = x - deltax;
                            int dy = y - deltay;
                            Loader.drawAnimationWithScale(3, nn==0 ? 1 : 48, dx, dy, razmer);
                            Loader.drawAnimationWithScale(3, (j<<1) + 8, dx, dy, razmer);
                            Loader.drawAnimationWithScale(23, animFrame, dx, dy, razmer);
                        }
                    }
                }
                
            }
            else if (j < 13)
            {
                k = j - 7;
                if (bonusLevel[k] > bonus[k])
                {
                    if (param == 0)
                    {
                        Loader.drawAnimation(3, nn==0 ? 3 : 49, x, y);
                        // Bonus 3 uses a picture frame that follows its bought level (39 + level),
                        // and bonus 1 adds an overlay of 43 + level.
                        if (k == 3)
                            Loader.drawAnimation(3, bonus[k] + 39, x, y);
                        else
                            Loader.drawAnimation(3, (k<<1) + 22, x, y);
                        if (k == 1) Loader.drawAnimation(3, bonus[k] + 43, x, y);
                        Loader.drawAnimation(23, animFrame, x, y);
                    }
                    else
                    if (param == 1)
                    {
                        if (pokaz == false)
                        {
                            Loader.drawAnimation(3, 3, x, y);
                            if (k == 3)
                                Loader.drawAnimation(3, bonus[k] + 39, x, y);
                            else
                                Loader.drawAnimation(3, (k<<1) + 22, x, y);
                            if (k == 1) Loader.drawAnimation(3, bonus[k] + 43, x, y);
                        }
                    }
                    else 
                    if (param == 2)
                    {
                        if (pokaz == true)
                        {
                            int dx = x - deltax;
                            int dy = y - deltay;
                            Loader.drawAnimationWithScale(3, nn==0 ? 3 : 49, dx, dy, razmer);
                            if (k == 3)
                                Loader.drawAnimationWithScale(3, bonus[k] + 39, dx, dy, razmer);
                            else
                                Loader.drawAnimationWithScale(3, (k<<1) + 22, dx, dy, razmer);
                            if (k == 1) Loader.drawAnimationWithScale(3, bonus[k] + 43, dx, dy, razmer);
                            Loader.drawAnimationWithScale(23, animFrame, dx, dy, razmer);
                        }
                    }
                }
            }
            else
            {
                k = j - 13;
                if (upgradeLevel[k] > upgrade[k])
                {                    
                    if (param == 0)
                    {
                        Loader.drawAnimation(3, nn==0 ? 5 : 50, x, y);
                        Loader.drawAnimation(3, 5, x, y);
                        Loader.drawAnimation(3, (k<<1) + 34, x, y);
                        Loader.drawAnimation(23, animFrame, x, y);
                    }
                    else if (param == 1)
                    {
                        if (pokaz == false)
                        {
                            Loader.drawAnimation(3, 5, x, y);
                            Loader.drawAnimation(3, (k<<1) + 34, x, y);
                        }
                    }
                    else if (param == 2)
                    {
                        if (pokaz == true)
                        {
                            int dx = x - deltax;
                            int dy = y - deltay;

                            Loader.drawAnimationWithScale(3, nn==0 ? 5 : 50, dx, dy, razmer);
                            Loader.drawAnimationWithScale(3, (k<<1) + 34, dx, dy, razmer);
                            Loader.drawAnimationWithScale(23, animFrame, dx, dy, razmer);
                        }
                    }
                }
            }
        }
        else
        {
            // List icons: items with nothing bought use the first animation of their group, at
            // frame 0.
            if (j < 7)
            {
                k = totem[j];
                if (k > 0) Loader.drawAnimation(j+4, k, x, y);
                else Loader.drawAnimation(4, k, x, y);
                if (totemLevel[j] > totem[j]) Loader.drawAnimation(23, animFrame, x, y);
            }
            else if (j < 13)
            {
                k = j - 7;
                if (bonus[k] > 0) Loader.drawAnimation(k+11, bonus[k], x, y);
                else Loader.drawAnimation(11, bonus[k], x, y);
                if (bonusLevel[k] > bonus[k]) Loader.drawAnimation(23, animFrame, x, y);
            }
            else
            {
                k = j - 13;
                Loader.drawAnimation(k+17, upgrade[k], x, y);
                if (upgradeLevel[k] > upgrade[k]) Loader.drawAnimation(23, animFrame, x, y);
            }
        }
    }

    /**
     * Draws the backdrop, the table, the visible rows clipped to scrollBox, the scroller thumb,
     * the gold panel and the soft-key button, which is highlighted while selected is 1.
     */
    private void drawList()
    {
        int k;
        String s;
        if (Game.townList) Loader.drawAnimation(26, 0, 0, (Height-400) / 2);
        else Loader.drawAnimation(26, 0, 0, (Height-dConst.var(65)) / 2);
        Loader.drawAnimation(25, 5, touch[2][0], touch[2][1]);
        ImageFont f = Game.imgFnt[dConst.var(16)];
        int var = dConst.var(59);
        if (Game.townList) var = 1;
        ImageFont f1 = Game.imgFnt[var];
        int offset = scrollY / rowH, len = 16;
        // one extra row is visible while scrolled between rows
        int max = offset + ((scrollY % rowH) != 0 ? rows + 1 : rows);
        int i = offset, j, k2, dy;
        // The top of the first row drawn, lifted by the part of a row already scrolled past. For
        // example, rowH 60 and scrollY 90 give offset 1, k = rowY - 30, and rows + 1 rows are
        // drawn.
        k = rowY - (scrollY % rowH);
        Loader.canvasClip(scrollBox[0], scrollBox[1], scrollBox[2] - scrollBox[0], scrollBox[3] - scrollBox[1]);
        k2 = rowX;
        int lvl = Game.quest.level, key, ln, nn2, k3, animFrame = (frame >> frameDiv) % 11;
        for (; i < max; i++, k += rowH)
        {
            if (i > len) break;
            // The row under the cursor gets the highlighted frame.
            j = (i == cursorPos) ? 2 : 1;
            Loader.drawAnimation(25, j, k2, k);
            dy = k + iconY;
            // From here on, j is the item shown in this row, not the row position.
            j = sort[i];
            
            nn2 = 0;
            if (lvl >= 0 && lvl < Levels.levels.length)
            {
                key = Levels.levels[lvl][12];
                ln = Levels.levels[lvl][13];
                // blink the quest's target item
                nn2 = (key >= 0 && key == j && getItemLevel(key) < ln) ? (counter>>2&1) : 0;
            }

            if (j < 7)
            {
                // An unlocked or owned totem gets a backing frame; a totem with both levels at 0
                // is drawn as animation 4, frame 0.
                if (totemLevel[j]!=0||totem[j]!=0)
                {
                    Loader.drawAnimation(29, nn2, k2, dy);
                    // While the totem can be bought, its picture shows the unlocked level and a
                    // sparkle.
                    if ( (totemLevel[j]) > (totem[j]))
                    {
                        Loader.drawAnimation(j+4, totemLevel[j], k2, dy);
                        Loader.drawAnimation(23, animFrame, k2, dy);
                    }
                    else
                    {
                        Loader.drawAnimation(j+4, totem[j], k2, dy);
                    }
                    if (totem[j] > 0)
                    {
                        s = Integer.toString(totem[j]);
                        f.drawString(s, k2 + lx, k + ly, 3);
                    }
                }
                else
                {
                    Loader.drawAnimation(4, totem[j], k2, dy);
                }
            }
            else if (j < 13)
            {
                k3=j-7;
                
                if (bonusLevel[k3]==0 && bonus[k3]==0)
                {
                    Loader.drawAnimation(11, bonus[k3], k2, dy);
                }
                else
                {
                    Loader.drawAnimation(29, nn2+2, k2, dy);
                    if ((bonusLevel[k3]) > bonus[k3])
                    {
                        Loader.drawAnimation(k3+11, bonusLevel[k3], k2, dy);
                        Loader.drawAnimation(23, animFrame, k2, dy);
                    }
                    else
                    {
                        Loader.drawAnimation(k3+11, bonus[k3], k2, dy);
                    }
                    if (bonus[k3] > 0)
                    {
                        s = Integer.toString(bonus[k3]);
                        f.drawString(s, k2 + lx, k + ly, 3);
                    }
                }
            }
            else
            {
                k3=j-13;
                // An upgrade gets a backing frame and a number only once it is bought. A buyable
                // upgrade also shows frame 1 and a sparkle.
                if (upgrade[k3] > 0)
                {
                    Loader.drawAnimation(29, 4, k2, dy);
                    Loader.drawAnimation((k3)+17, upgrade[k3], k2, dy);
                    s = Integer.toString(upgrade[k3]);
                    f.drawString(s, k2 + lx, k + ly, 3);
                }
                else
                {
                    Loader.drawAnimation((k3)+17, upgrade[k3], k2, dy);
                }
                if (upgradeLevel[k3] > upgrade[k3])
                {
                    Loader.drawAnimation(k3+17, 1, k2, dy);
                    Loader.drawAnimation(23, animFrame, k2, dy);
                }
            }
            // The name key is "T" + (20 + 5 * item); for example, item 3 uses T35.
            s = StringManager.getProperty("T" + (4 + j * 5 + 16));
            // Centres the text down the row, taking the block text height times the font height as
            // the text's height.
            dy = k + ((rowH - (Loader.getBlockTextHeight(s, var, textX, 0, 0, textW, 0) * f1.getHeight())) >> 1);
            
            Loader.drawBlockText(StringManager.getProperty("T" +
                    (4 + j * 5 + 16)), var, textX, dy, 0, textW, 0);
        }
        // The clip is removed before the scroller and panels are drawn outside the row box.
        Loader.canvasRestore();
        if (scrollMax > 0)
        {
            // The thumb moves in step with the scroll. For example, scrollHeight 200, scrollY 360
            // and scrollMax 720 put it 100 pixels below the top.
            Loader.drawAnimation(25, 4, scrollerX, scrollBox[1] + (scrollHeight * scrollY / scrollMax));
        }
        Loader.drawAnimation(20, 0, touch[3][0], touch[3][1]);
        
        // The text anchor follows var(91), in line with the position validate chose for the gold
        // label.
        if (dConst.var(91) != 1) j = 2;
        else j = 3;
        Game.imgFnt[dConst.var(17)].drawString(Integer.toString(goldTmp), goldX, goldY, j);
        Loader.drawAnimation(27, selected == 1 ? 1 : 0, touch[1][0], touch[1][1]);
    }

    /**
     * Draws the active layout, then the progress bar, then the back button, which is highlighted
     * while selected is 0 and hidden with the cursor.
     */
    public void paintUI()
    {
        if (type == 0)
            drawTown();
        else
            drawList();
        drawProgress();
        if (!hideCursor)
            Loader.drawAnimation(2, selected == 0 ? 1 : 0, touch[0][0], touch[0][1]);
    }

    /**
     * Draws three bar segments whose widths grow with level: the first over levels 1–16, the
     * second over 17–32 and the third over 33–64, each scaled to the width b. Then it draws a
     * marker frame chosen by the range level falls in. For example, level 8 with b = 100 makes the
     * first segment 7 * 100 / 14 = 50 wide.
     */
    private void drawProgress()
    {
        int x, y;
        if (type == 0)
        {
            x = Width - dConst.var(20);
            y = 0;
        }
        else
        {
            x = touch[4][0];
            y = touch[4][1];
        }
        Loader.drawAnimation(21, 0, x, y);
        int a, b = dConst.var(21);
        if (dConst.STAGE == 5 && type == 1)
            b = 40;
        if (level > 0)
        {
            if ((a = level - 1) > 14) Loader.drawAnimation(21, 1, x, y, b, -1, -1);
            else Loader.drawAnimation(21, 1, x, y, a * b / 14, -1, -1);
        }
        if (level > 16)
        {
            if ((a = level - 17) > 14) Loader.drawAnimation(21, 2, x, y, b, -1, -1);
            else Loader.drawAnimation(21, 2, x, y, a * b / 14, -1, -1);
        }
        if (level > 32)
        {
            if ((a = level - 33) > 30) Loader.drawAnimation(21, 3, x, y, b, -1, -1);
            else Loader.drawAnimation(21, 3, x, y, b * a / 30, -1, -1);
        }
        // Marker frames: 4 for level 0, 5 for 1–15, 6 for 16–31, 7 for 32–63 and 8 from 64 on. A
        // new game allows at most 16 items × 4 levels = 64 purchases.
        if (level == 0)
        {
            Loader.drawAnimation(21, 4, x, y);
        }
        else if (level < 16)
        {
            Loader.drawAnimation(21, 5, x, y);
        }
        else if (level < 32)
        {
            Loader.drawAnimation(21, 6, x, y);
        }
        else if (level < 64)
        {
            Loader.drawAnimation(21, 7, x, y);
        }
        else
        {
            Loader.drawAnimation(21, 8, x, y);
        }
    }

    /**
     * Runs once per frame. It advances the animation counters; in the town it moves falling
     * buildings, and in the list it follows a drag or snaps to a whole row. In both layouts it
     * moves the shown gold towards the real value.
     */
    public void process()
    {
        int i;

        // With frameDiv 1, (frame >> 1) & 1 is 1 on frames 2, 3, 6, 7 and so on, so counter rises
        // on those frames.
        counter+=((++frame) >> frameDiv) & 1;
        
        if (type == 0)
        {
            long dt = Game.deltaT;
            // bought buildings drop into place
            for (i=0; i < 16; i++)
            {
                if (buildingY[i] < 0)
                {
                    // Uses Game.deltaT in milliseconds: the speed is in pixels per second and the
                    // fall speeds up by 4 × Height pixels per second squared. For example, a speed
                    // of 1000 over 20 ms moves the building 20 pixels.
                    buildingY[i] += fallingSpeed[i] * dt / 1000L;
                    fallingSpeed[i] += Height * 4 * dt / 1000L;
                    // On landing the offset snaps to exactly 0 and the speed is reset, so the next
                    // purchase starts a fresh fall.
                    if (buildingY[i] >= 0)
                    {
                        buildingY[i] = 0;
                        fallingSpeed[i] = 1;
                    }
                }
            }
        }
        else if (fScroll)
        {
            // Moving the finger up gives a positive dy, which scrolls the list forward.
            int dy = oldY - sY;

            if (dy != 0) oldDy = dy;
            // A 10-pixel threshold separates a tap from a drag; once it is passed, releasing no
            // longer opens the row.
            if (!isScroll && GameUtil.abs(dy) > 10)
            {
                isScroll = true;
                needSelect = false;
                oldY = sY;
            }
            if (isScroll)
            {
                scrollY += dy;
                if (scrollY < 0) scrollY = 0;
                else if (scrollY >= scrollMax) scrollY = scrollMax;
                oldY = sY;
            }
        }
        else
        {
            // snap the list to whole rows
            if ((i = scrollY % rowH) == 0)
            {
                // Once aligned, the snap stops and the cursor is kept between the top visible row
                // and 3 rows below it (7 in townList). For example, scrollY 120 with rowH 60
                // allows rows 2 to 5.
                speed = 0;
                i = scrollY / rowH;
                int max = Game.townList ? 7 : 3;
                int min = i + max;
                if (cursorPos < i) cursorPos = i;
                else if (cursorPos > min) cursorPos = min;
            }
            else
            {
                // The snap direction comes from the last drag step, and the step doubles each
                // frame until it would cross a row edge; then it lands exactly on that edge. For
                // example, with offset 10, step 4 and rowH 60, the offset goes 14, 22, 38, and
                // then lands on the next row.
                if (speed == 0) speed = oldDy;
                if (speed != 0)
                {
                    if ((i + speed) <= 0)
                    {
                        scrollY -= i;
                        speed = 0;
                    }
                    else if ((i + speed) >= rowH)
                    {
                        scrollY += (rowH - i);
                        speed = 0;
                    }
                    else scrollY += speed;
                    if (scrollY < 0)
                        scrollY = 0;
                    else if (scrollY >= scrollMax)
                        scrollY = scrollMax;
                    if (speed != 0) speed = speed << 1;
                }
            }
        }

        // The shown gold falls by 10 per frame, or by 50 while more than 50 is left, and never by
        // more than what is left. For example, 120 falls as 50, 50, 10, 10.
        if (goldAdd > 0)
        {
            int min = 10;
            if (goldAdd > 50) min = 50;
            if (goldAdd < min) min = goldAdd;
            goldTmp -= min;
            if ((goldAdd -= min) <= 0) goldAdd = 0;
        }        
    }

    /**
     * In the town the size comes from the item's touch rect; in the list every icon has the same
     * size.
     */
    public int[] getIconSize(int i)
    {
        int[] sz = new int[2];
        if (type == 0)
        {
            sz[0] = touch[i+1][2] - touch[i+1][0];
            sz[1] = touch[i+1][3] - touch[i+1][1];
        }
        else
        {
            sz[0] = iconW;
            sz[1] = iconH;
        }
        return sz;
    }

    /**
     * Takes a global item index and its current bought level j, and returns the price of level j +
     * 1; j must be 0 to 3.
     */
    public static int getItemPrice(int i, int j)
    {
        if (i < 7) return totemPrice[i][j];
        else if (i < 13) return bonusPrice[i-7][j];
        else return upgradePrice[i-13][j];
    }

    /**
     * Maps a global item index to its bought level.
     */
    public int getItemLevel(int i)
    {
        if (i < 7) return totem[i];
        else if (i < 13) return bonus[i-7];
        else return upgrade[i-13];
    }
    
    /**
     * Raises an item's bought level to lvl and never lowers it. It takes no gold and does not
     * change level.
     */
    public void openBuilding(int i, int lvl)
    {
        if (i < 7)
        {
            if (totem[i] < lvl) totem[i] = lvl;
        }
        else if (i < 13)
        {
            if (bonus[i-7] < lvl) bonus[i-7] = lvl;
        }
        else
        {
            if (upgrade[i-13] < lvl) upgrade[i-13] = lvl;
        }
    }
    
    /**
     * For each item, the first column of its dependence row equal to level sets the unlocked level
     * to that column + 1 if that is higher. For example, totem 1 reaching level 27 is unlocked to
     * at least 3. Several items can unlock on the same level, as totems 4 and 6 both list 9.
     */
    public void openBuildings(int level)
    {
        int i,j;

        for (j=0; j < 7; j++)
        {
            for (i = 0; i < 4; i++)
            {
                if (totemDependence[j][i] != level) continue;
                if (totemLevel[j] < (i+1)) totemLevel[j] = i + 1;
                break;
            }
        }
        
        for (j=0; j < 6; j++)
        {
            for (i = 0; i < 4; i++)
            {
                if (bonusDependence[j][i] != level) continue;
                if (bonusLevel[j] < (i+1)) bonusLevel[j] = i + 1;
                break;
            }
        }
        
        for (j=0; j < 3; j++)
        {
            for (i = 0; i < 4; i++)
            {
                if (upgradeDependence[j][i] != level) continue;
                if (upgradeLevel[j] < (i+1)) upgradeLevel[j] = i + 1;
                break;
            }
        }
    }

    /**
     * Gives a snapshot of all 16 bought levels for award 24.
     */
    private int[] getAllLevels()
    {
        int[] lvls = new int[16];
        for (int i=0; i < 16; i++)
            lvls[i] = getItemLevel(i);
        return lvls;
    }
    
    /**
     * Buys one level of the global item i. The town then drops the building and rebuilds the
     * cursor targets, while the list re-sorts; after that it plays the sound and saves, and also
     * saves to the cloud when signed in.
     */
    private void buyBuilding(int i)
    {
        if (i < 7) buyTotem(i);
        else if (i < 13) buyBonus(i - 7);
        else buyUpgrade(i - 13);
        if (type == 0)
        {
            // Shifts the building up by its rect's bottom y, so its bottom edge starts at the top
            // of the screen.
            buildingY[i] = -building[i][3];
            fallingSpeed[i] = 1;
            int j = cursorPos;
            updateCursorPoints();
            // move the cursor to the level marker of the bought building
            if (j < 16 && cursorPoints[j] == null) j += 16;
            cursorPos = j;
        }
        else
        {
            sortList();
        }
        Game.playSound(Game.SOUND_BUY_MIX_ADDHINT);
        Game.saveGame();
        if (Game.gpgs != null && Game.gpgs.isSignedIn())
            Game.gpgs.processSave();
    }

    /**
     * Does nothing at level 4. It takes the price at once but adds it to goldAdd, so the shown
     * gold counts down over several frames. Gold is not checked here; processSelected offers
     * WND_BUY only when gold covers the price. It also marks lesson 10 as done.
     */
    private void buyTotem(int i)
    {
        if (totem[i] < 4)
        {
            int price = totemPrice[i][totem[i]];
            gold -= price;
            goldAdd += price;
            totem[i]++;
            level++;
            Game.lessons[10] = 1;
            Awards.checkAward(15, totem);
            Awards.checkAward(24, getAllLevels());
        }
    }
    
    /**
     * Works like buyTotem, for bonus i, with award 14.
     */
    private void buyBonus(int i)
    {
        if (bonus[i] < 4)
        {
            int price = bonusPrice[i][bonus[i]];
            gold -= price;
            goldAdd += price;
            bonus[i]++;
            level++;
            Game.lessons[10] = 1;
            Awards.checkAward(14, bonus);
            Awards.checkAward(24, getAllLevels());
        }
    }
    
    /**
     * Works like buyTotem, for upgrade i, with award 12.
     */
    private void buyUpgrade(int i)
    {
        if (upgrade[i] < 4)
        {
            int price = upgradePrice[i][upgrade[i]];
            gold -= price;
            goldAdd += price;
            upgrade[i]++;
            level++;
            Game.lessons[10] = 1;
            Awards.checkAward(12, upgrade);
            Awards.checkAward(24, getAllLevels());
        }
    }

    /**
     * Takes a 1-based selection, 1 to 16 for item icons or a number above touch.length for a
     * building hit, and must be at least 1. It opens WND_INFO for owned items that cannot be
     * bought further or for markers of owned items, WND_BUY when gold covers the next price, and
     * WND_BUY_DISABLED when it does not. Items with both levels at 0 open nothing.
     */
    private void processSelected(int i)
    {
        int ret = -1;
        toBuy = -1;
        // a level marker of a building was touched
        boolean present = false;
        // Building hits arrive offset past touch.length, so subtracting it gives the 1-based item.
        // For example, with 17 touch rects, building 3 arrives as 21 and becomes 4, which is totem
        // 3.
        if (type == 0 && i > touch.length)
        {
            i -= touch.length;
            present = true;
        }
        if (i < 8)
        {
            // Tapping an owned item's building or marker shows its info even if a higher level can
            // be bought.
            if (present && totem[i - 1] > 0)
            {
                ret = WND_INFO;
            }
            else
            {
                // An item with nothing more unlocked opens info if owned; otherwise ret stays -1
                // and nothing opens.
                if (totemLevel[i - 1] <= totem[i - 1])
                {
                    if (totem[i - 1] > 0) ret = WND_INFO;
                }
                else if (gold < totemPrice[i - 1][totem[i - 1]])
                {
                    ret = WND_BUY_DISABLED;
                }
                else ret = WND_BUY;
            }
        }
        else if (i < 14)
        {
            if (present && bonus[i - 8] > 0)
            {
                ret = WND_INFO;
            }
            else
            {
                if (bonusLevel[i - 8] <= bonus[i - 8])
                {
                    if (bonus[i - 8] > 0) ret = WND_INFO;
                }
                else if (gold < bonusPrice[i - 8][bonus[i - 8]])
                {
                    ret = WND_BUY_DISABLED;
                }
                else ret = WND_BUY;
            }
        }
        else
        {
            if (present && upgrade[i - 14] > 0)
            {
                ret = WND_INFO;
            }
            else
            {
                if (upgradeLevel[i - 14] <= upgrade[i - 14])
                {
                    if (upgrade[i - 14] > 0) ret = WND_INFO;
                }
                else if (gold < upgradePrice[i - 14][upgrade[i - 14]])
                {
                    ret = WND_BUY_DISABLED;
                }
                else ret = WND_BUY;
            }
        }
        if (ret >= 0)
        {
            Game.vibrate();
            Game.playSound(Game.SOUND_CLICK);
            // toBuy is the 0-based global item that the window and toMarket act on.
            toBuy = i - 1;
            showWindow(ret);
        }
    }

    public void keyRepeated(int keyCode)
    {
        if (type == 1)
        {
            _keyPressed(keyCode);
        }
    }

    /**
     * KEY_BACK returns to the quest screen. Select, or the left soft key in the list, turns the
     * cursor into a selection: a town icon i gives i + 1, a list row gives sort[i] + 1, and a
     * marker target m gives m - 16 + 1 + touch.length, the same offset pointerPressed uses.
     */
    public void keyPressed(int keyCode)
    {
        keyCode = Gamelet.gameView.convertKey(keyCode);
        int i;
        if (keyCode == GameView.KEY_BACK)
        {
            Game.vibrate();
            GameView.setCurrent(Game.quest);
        }
        else if (keyCode == GameView.KEY_SELECT || (keyCode == GameView.KEY_SOFTLEFT && type != 0))
        {
            // With no target (cursorPos -1), selected becomes 0 and nothing opens.
            if ((i=cursorPos) < 16)
            {
                if (type == 0) selected = i + 1;
                else selected = sort[i] + 1;
            }
            else selected = (i - 16) + 1 + touch.length;
            if (selected > 0) processSelected(selected);
        }
        else
        {
            if (type == 0)
            {
                if (keyCode == GameView.KEY_LEFT || keyCode == GameView.KEY_RIGHT || keyCode == GameView.KEY_UP || keyCode == GameView.KEY_DOWN)
                {
                    // Arrow keys jump to the nearest non-null target in that direction.
                    cursorPos = GameUtil.getNearPoint(cursorPos, keyCode, cursorPoints, new int[] {1, 1, 1, 1});
                }
            }
            else
            {
                // Up and down move the row cursor only while no snap is running. Stepping past
                // the visible rows nudges scrollY by rowH/16 and sets oldDy, so process() finishes
                // the scroll to the next row.
                if (keyCode == GameView.KEY_UP && (i=cursorPos) > 0 && speed == 0)
                {
                    if ((cursorPos = i - 1) < (scrollY / rowH))
                    {
                        oldDy = -4;
                        // With rowH 60 the nudge is 3 pixels, which is enough to leave scrollY off
                        // a row edge so that process() starts the snap.
                        if ((scrollY -= (rowH >> 4)) < 0) scrollY = 0;
                    }
                }
                if (keyCode == GameView.KEY_DOWN && (i=cursorPos) < 15 && speed == 0)
                {
                    if ((cursorPos = i + 1) >= ((scrollY / rowH) + rows))
                    {
                        oldDy = 4;
                        if ((scrollY += (rowH >> 4)) >= scrollMax) scrollY = scrollMax;
                    }
                }
            }
        }
    }

    private boolean inScrollBox(int x, int y)
    {
        // Points on the edges count as inside, except the bottom edge, which is the first pixel
        // below the last row.
        return x >= scrollBox[0] & y >= scrollBox[1] & x <= scrollBox[2] & y < scrollBox[3];
    }

    /**
     * In the town, rects are tested on press: touch rects first (the back button plays a click),
     * then buildings, mapped past touch.length; any item hit opens its window at once. In the list
     * the press is kept for release, and a press on the table that lands inside the row box starts
     * a drag and moves the cursor to the row under the finger.
     */
    public void pointerPressed(int x, int y)
    {
        if (type == 0)
        {
            if ((selected = Loader.downTouch(touch, x, y)) == 0)
            {
                Game.vibrate();
                Game.playSound(Game.SOUND_CLICK);
            }
            if (selected < 0)
            {
                selected = Loader.downTouch(building, x, y);
                if (selected >= 0)
                {
                    // For example, with 17 touch rects, building 3 becomes 21, which
                    // processSelected maps back to item 3.
                    selected += touch.length + 1;
                }
            }
            if (selected > 0)
            {
                processSelected(selected);
            }
        }
        else
        {
            if ((selected = Loader.downTouch(touch, x, y)) == 0)
            {
                Game.vibrate();
                Game.playSound(Game.SOUND_CLICK);
            }
            speed = 0;
            
            if (selected == 2)
            {
                if ((fScroll = inScrollBox(x, y)))
                {
                    needSelect = true;
                    // For example, scrollY 90 and a finger 40 pixels below the top with rowH 60
                    // give row (90 + 40) / 60 = 2.
                    cursorPos = (scrollY + y - scrollBox[1]) / rowH;
                }
                // Both values start equal, so the first process() step sees no movement.
                oldY = (sY = y);
                Game.vibrate();
                if (!fScroll) Game.playSound(Game.SOUND_CLICK);
            }
        }
    }

    /**
     * Moving out of the row box ends the drag; process() then snaps the list to a whole row.
     */
    public void pointerDragged(int x, int y)
    {
        if (fScroll)
        {
            if (!(fScroll = inScrollBox(x, y))) isScroll = false;
            sY = y;
        }
    }

    /**
     * A release counts only on the same rect that was pressed, and releasing on the back button
     * returns to the quest. In the list, releasing on touch[1], or ending a tap that never became
     * a drag, opens the item in the cursor row.
     */
    public void pointerReleased(int x, int y)
    {
        released = Loader.downTouch(touch, x, y);
        if (released != selected) released = -1;
        if (released == 0) GameView.setCurrent(Game.quest);
        if (type == 1)
        {
            if (fScroll)
            {
                sY = y;
                fScroll = isScroll = false;
            }
            if (released == 1 || needSelect) processSelected(sort[cursorPos] + 1);
        }
        selected = -1;
        needSelect = false;
    }

    /**
     * Hides the cursor and opens the modal for wndId; the three buy windows get toBuy as their
     * item.
     */
    private void showWindow(int wndId)
    {
        hideCursor = true;
        oldWnd = curWnd;
        if (wndId == WND_INFO) GameView.showModal(new BuyWnd(this, WND_INFO,
                dConst.var(22), dConst.var(23), toBuy, 1, WND_INFO));
        else if (wndId == WND_BUY) GameView.showModal(new BuyWnd(this, WND_BUY,
                dConst.var(22), dConst.var(23), toBuy, 1, WND_BUY));
        else if (wndId == WND_BUY_DISABLED) GameView.showModal(new BuyWnd(this, WND_BUY_DISABLED,
                dConst.var(22), dConst.var(23), toBuy, 1, WND_BUY_DISABLED));
        else if (wndId == WND_NOTAVAILABLE) GameView.showModal(new Window(this, Width >> 1, Height / 3, StringManager.getProperty("T16"),
                StringManager.getProperty("T17"), new int[] {104},
                WND_NOTAVAILABLE));
        curWnd = wndId;
    }

    
    /**
     * INFO with answer 2 goes to the market. BUY with 1 buys and with 2 goes to the market.
     * BUY_DISABLED with 1 shows the not-available notice and with 2 goes to the market. Closing
     * the notice reopens BUY_DISABLED. A hint marks its lesson seen; lesson 11 leads to lesson 14,
     * and lesson 14 then opens the window for item 7.
     */
    public void modalResult(Window wnd, int ret)
    {
        System.out.println("!!! modalResult(" + wnd.ID + ", " + ret + ")");
        hideCursor = false;
        int id = wnd.ID;
        // The modal is closed before the follow-up actions, some of which open another modal.
        GameView.closeModal();
        switch (id)
        {
            case WND_INFO:
            {
                if (ret == 2) toMarket();
            }
            break;
            case WND_BUY:
            {
                if (ret == 1) buyBuilding(toBuy);
                else if (ret == 2) toMarket();
            }
            break;
            case WND_BUY_DISABLED:
            {
                if (ret == 1) showWindow(WND_NOTAVAILABLE);
                else if (ret == 2) toMarket();
            }
            break;
            case WND_NOTAVAILABLE:
            {
                showWindow(WND_BUY_DISABLED);
            }
            break;
            case WND_HINT:
            {
                Game.lessons[currentLesson] = 1;
                if (currentLesson == 11)  showLesson(14);
                else if (currentLesson == 14)
                {
                    currentLesson = -1;
                    processSelected(8);
                }
                else
                {
                    currentLesson = -1;
                }
            }
            break;
            default:
        }
    }

    /**
     * Does nothing while paused. currentLesson is set before the checks, so it keeps indx even
     * when that lesson was already seen and nothing is shown. Lessons 11 and 14 point at the first
     * list row or, in the town, at the centre of touch[8], the icon of bonus 0.
     */
    public void showLesson(int indx)
    {
        if (Game.paused) return;
        currentLesson = indx;
        Window modal;
        int x, y, k;
        
        if (indx == 11 && Game.lessons[11] == 0)
        {
            if (type != 0)
            {
                x = rowX + (iconW / 2);
                y = rowY + (iconH / 2);
            }
            else 
            {
                x = touch[8][0] + ((touch[8][2] - touch[8][0]) / 2);
                y = touch[8][1] + ((touch[8][3] - touch[8][1]) / 2);
            }
        }
        else if (indx == 14 && Game.lessons[14] == 0)
        {
            if (type != 0)
            {
                x = rowX + (iconW / 2);
                y = rowY + (iconH / 2);
            }
            else 
            {
                x = touch[8][0] + ((touch[8][2] - touch[8][0]) / 2);
                y = touch[8][1] + ((touch[8][3] - touch[8][1]) / 2);
            }
        }
        else return;
        
        k = type == 0 ? 25 : 28;
        
        if (indx == 11)
        {
            
            // Copies the counters, so paintBonus0 continues the blink and sparkle from the current
            // phase.
            frameTut = frame;
            counterTut = counter;
            HintWnd hw = new HintWnd(this, x, y, dConst.var(95), dConst.var(96),
                    Game.lessonsText[indx], k, -1, null, null, WND_HINT);
            hw.setScenePict(111);
            modal = hw;
        }
        else if (indx == 14)
        {
            
            frameTut = frame;
            counterTut = counter;
            HintWnd hw = new HintWnd(this, x, y, dConst.var(95), dConst.var(96),
                    Game.lessonsText[indx], k, -1, null, null, WND_HINT);
            hw.setScenePict(114);
            modal = hw;
        }
        else
            modal = new HintWnd(this, x, y, dConst.var(95), dConst.var(96), Game.lessonsText[indx], k, WND_HINT);
        GameView.showModal(modal);
    }
    
    /**
     * Works like sortList, except for the order of buyable items. On quest levels 9, 17, 28 and 31
     * buyable bonuses come first, then totems, then upgrades. On level 25 buyable totems come
     * first in reverse order, from 6 down to 0. Owned and locked items follow as in sortList, and
     * the list cursor starts on row 0.
     */
    private void sortListMy()
    {
        int tempLevel = Game.quest.level;
        int j = 0, i;
        if (tempLevel == 9 || tempLevel == 17 || tempLevel == 28 || tempLevel == 31)
        {
            for (i=7; i < 13; i++)
            {
                if (bonusLevel[i - 7] > bonus[i - 7]) sort[j++] = i;
            }
            for (i=0; i < 7; i++)
            {
                if (totemLevel[i] > totem[i]) sort[j++] = i;
            }
            for (i=13; i < 16; i++)
            {
                if (upgradeLevel[i - 13] > upgrade[i - 13]) sort[j++] = i;
            }
        }
        else if (tempLevel == 25)
        {
            for (i=6; i >= 0; i--)
            {
                if (totemLevel[i] > totem[i]) sort[j++] = i;
            }
            for (i=7; i < 13; i++)
            {
                if (bonusLevel[i - 7] > bonus[i - 7]) sort[j++] = i;
            }
            for (i=13; i < 16; i++)
            {
                if (upgradeLevel[i - 13] > upgrade[i - 13]) sort[j++] = i;
            }
        }
        else
        {
            for (i=0; i < 16; i++)
            {
                if (i < 7)
                {
                    if (totemLevel[i] > totem[i])
                        sort[j++] = i;
                }
                else if (i < 13)
                {
                    if (bonusLevel[i - 7] > bonus[i - 7])
                        sort[j++] = i;
                }
                else
                {
                    if (upgradeLevel[i - 13] > upgrade[i - 13])
                        sort[j++] = i;
                }
            }
        }
        if (j < 16)
        {
            for (i=0; i < 16; i++)
            {
                if (i < 7)
                {
                    if (totemLevel[i] > totem[i])
                        continue;
                    else if (totem[i] > 0)
                        sort[j++] = i;
                }
                else if (i < 13)
                {
                    if (bonusLevel[i - 7] > bonus[i - 7])
                        continue;
                    else if (bonus[i - 7] > 0)
                        sort[j++] = i;
                }
                else
                {
                    if (upgradeLevel[i - 13] > upgrade[i - 13])
                        continue;
                    else if (upgrade[i - 13] > 0)
                        sort[j++] = i;
                }
            }
        }
        if (j < 16)
        {
            for (i=0; i < 16; i++)
            {
                if (i < 7)
                {
                    if (totemLevel[i] < 1 && totem[i] < 1)
                        sort[j++] = i;
                }
                else if (i < 13)
                {
                    if (bonusLevel[i - 7] < 1 && bonus[i - 7] < 1)
                        sort[j++] = i;
                }
                else
                {
                    if (upgradeLevel[i - 13] < 1 && upgrade[i - 13] < 1)
                        sort[j++] = i;
                }
            }
        }
    }

    /**
     * Clears the current lesson, which lets the target pulse in drawTown run again.
     */
    public void otmenaHint()
    {
        currentLesson = -1;
    }
    
    /**
     * A static buffer reused to collect candidate items for getPokazId.
     */
    private static int[] veschi;
  
    /**
     * While a quest target is pending it resets nadoPokaz and returns -1. Otherwise it returns a
     * random item below level 4, picked from the items in sort order, or -1 when every item is at
     * level 4.
     */
    private int getPokazId()
    {
        int key, level = Game.quest.level;
        if (level >= 0 && level < Levels.levels.length)
        {
            key = Levels.levels[level][12];
            int ln = Levels.levels[level][13];
            
            if (key >= 0)
            {
                if (getItemLevel(key) < ln)
                {
                    nadoPokaz = 0;
                    return -1;
                }
            }
        }
        
        if (veschi == null) veschi = new int[16];
        
        // pick a random item that is not fully upgraded
        int j = 0;
        for (int i=0; i < 16; i++)
        {
            int ssort = sort[i];
            if (ssort < 7)
            {
                if (totem[ssort ] >= 4)
                {
                    continue;
                }
                veschi[j++] = ssort;
            }
            else if (ssort < 13)
            {
                if (bonus[ssort - 7] >= 4)
                {
                    continue;
                }
                veschi[j++] = ssort;
            }
            else
            {
                if (upgrade[ssort - 13] >= 4)
                {
                    continue;
                }
                veschi[j++] = ssort;                          
            }
        }

        if (j < 1) return -1;

        return veschi[GameUtil.getRandom(j)];
    }
    
    /**
     * Draws the bonus 0 icon at touch[8] for the hint window, blinking its background only when x
     * is not 0, and advances the tutorial counters the same way process() advances frame and
     * counter.
     */
    public void paintBonus0(int x)
    {
        int j = 8;
        int animFrame = (frameTut >> frameDiv) % 11;
        // The x parameter is reused as the background frame: 3 normally, or 49 on the blink phase.
        x = ((x==0 ? 0 : (counterTut>>2&1)))==0 ? 3 : 3+46; 
        Loader.drawAnimation(3, x, touch[j][0], touch[j][1]);
        Loader.drawAnimation(3, 22, touch[j][0], touch[j][1]);
        Loader.drawAnimation(23, animFrame, touch[j][0], touch[j][1]);
        ++frameTut;
        counterTut+=((frameTut) >> frameDiv) & 1;
    }
    
    /**
     * Does nothing unless Game.androidMarket is set; when it is set, it opens the shop for toBuy,
     * then clears toBuy and shows the cursor again.
     */
    private void toMarket()
    {
        if (Game.androidMarket != null)
        {
            Game.androidMarketShop(toBuy);
            toBuy = -1;
            hideCursor = false;
        }
    }
}
